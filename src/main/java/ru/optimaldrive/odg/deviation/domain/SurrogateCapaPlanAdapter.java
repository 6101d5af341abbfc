/*
 * Serializable link from a source process to a target process. It carries the plan and the Capa
 * chosen from the source, plus the extra Capa created alongside them. Both lists start empty, have
 * no setters and are returned live, so callers fill them through the getters.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;

/** Links a process to a CAPA plan of a source process. */
public class SurrogateCapaPlanAdapter implements Serializable {

    private Long id;
    private ProcessInstance sourceProcessInstance;
    private ProcessInstance targetProcessInstance;
    /**
     * selectedCapa and selectedCapas are set separately; nothing here keeps the single choice
     * inside the list or makes the list hold only Capa from selectedCapaPlan.
     */
    private Capa selectedCapa;
    private CapaPlan selectedCapaPlan;
    private List<Capa> selectedCapas = new ArrayList<>();
    private List<Capa> additionallyCreatedCapa = new ArrayList<>();

    public SurrogateCapaPlanAdapter() {
    }

    /**
     * Copies every field except id, which stays null. The two lists are new ArrayLists over the
     * same Capa objects, so adding or removing in the copy leaves the source's lists as they were.
     * selectedCapa, selectedCapaPlan and both processes remain shared objects.
     */
    public SurrogateCapaPlanAdapter(SurrogateCapaPlanAdapter source) {
        this.sourceProcessInstance = source.sourceProcessInstance;
        this.targetProcessInstance = source.targetProcessInstance;
        this.selectedCapa = source.selectedCapa;
        this.selectedCapaPlan = source.selectedCapaPlan;
        this.selectedCapas = new ArrayList<>(source.selectedCapas);
        this.additionallyCreatedCapa = new ArrayList<>(source.additionallyCreatedCapa);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessInstance getSourceProcessInstance() {
        return sourceProcessInstance;
    }

    public void setSourceProcessInstance(ProcessInstance sourceProcessInstance) {
        this.sourceProcessInstance = sourceProcessInstance;
    }

    public ProcessInstance getTargetProcessInstance() {
        return targetProcessInstance;
    }

    public void setTargetProcessInstance(ProcessInstance targetProcessInstance) {
        this.targetProcessInstance = targetProcessInstance;
    }

    public Capa getSelectedCapa() {
        return selectedCapa;
    }

    public void setSelectedCapa(Capa selectedCapa) {
        this.selectedCapa = selectedCapa;
    }

    public CapaPlan getSelectedCapaPlan() {
        return selectedCapaPlan;
    }

    public void setSelectedCapaPlan(CapaPlan selectedCapaPlan) {
        this.selectedCapaPlan = selectedCapaPlan;
    }

    public List<Capa> getSelectedCapas() {
        return selectedCapas;
    }

    public List<Capa> getAdditionallyCreatedCapa() {
        return additionallyCreatedCapa;
    }
}
