/*
 * Holds one mixture choice together with the tech process stage, the producers and a list of
 * division references, as a serializable bean. A copy constructor builds a new selection from an
 * existing one.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.specifications.DivisionReferences;

/** A mixture selection stored for a result. */
public class DesktopSweepMixture implements Serializable {

    private Long id;
    private Mixture mixture;
    private TechProcessStage techProcessStage;
    private Producers producers;
    /**
     * Starts as an empty list; setDivisionReferences stores the list it is given rather than a
     * copy.
     */
    private List<DivisionReferences> divisionReferences = new ArrayList<>();

    public DesktopSweepMixture() {
    }

    /**
     * Copies every field except id, so the copy has no id yet. The reference list is a new list
     * over the same elements, while mixture, stage and producers are shared with the source.
     */
    public DesktopSweepMixture(DesktopSweepMixture source) {
        this.mixture = source.mixture;
        this.techProcessStage = source.techProcessStage;
        this.producers = source.producers;
        this.divisionReferences = new ArrayList<>(source.divisionReferences);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public TechProcessStage getTechProcessStage() {
        return techProcessStage;
    }

    public void setTechProcessStage(TechProcessStage techProcessStage) {
        this.techProcessStage = techProcessStage;
    }

    public Producers getProducers() {
        return producers;
    }

    public void setProducers(Producers producers) {
        this.producers = producers;
    }

    public List<DivisionReferences> getDivisionReferences() {
        return divisionReferences;
    }

    public void setDivisionReferences(List<DivisionReferences> divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    @Override
    public String toString() {
        // Returns the mixture's name, or an empty string when no mixture is set.
        return mixture != null ? mixture.getName() : "";
    }
}
