/*
 * Tree node: each element points to the division task that contains it. Its children sit in a list
 * with no setter, so children are added through getChildrens.
 */
package ru.selreria.odgassist.model.investigations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.process.DivisionTask;

/** A node of a five-why tree. */
public class FiveWhyElement implements Serializable {

    private Long id;
    private DivisionTask container;
    private List<FiveWhyElement> childrens = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getContainer() {
        return container;
    }

    public void setContainer(DivisionTask container) {
        this.container = container;
    }

    public List<FiveWhyElement> getChildrens() {
        return childrens;
    }
}
