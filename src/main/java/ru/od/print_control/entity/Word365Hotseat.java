/*
 * Serializable record of a Word working copy: remote and local names, a local path, edit and
 * read-only share links, and the owning process. Most fields are public, and the copy constructor
 * reads them directly.
 */
package ru.od.print_control.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;

/** The process's working copy of a Word document in Office 365. */
public class Word365Hotseat implements Serializable {

    private Long id;
    public String remoteName;
    public String localName;
    public String fullLocalHardDrivePath;
    public String shareLink;
    public String readOnlyShareLink;
    public ProcessInstance processInstance;
    /**
     * Starts empty and has no setter; callers change it through the live list that
     * getWord365HotseatList returns.
     */
    private List<Word365Hotseat> word365HotseatList = new ArrayList<>();

    public Word365Hotseat() {
    }

    /**
     * Copies every field except id, which stays null. The list is a new ArrayList, so adding to
     * the copy's list leaves the source's list unchanged, but the listed objects and
     * processInstance are shared.
     */
    public Word365Hotseat(Word365Hotseat source) {
        this.remoteName = source.remoteName;
        this.localName = source.localName;
        this.fullLocalHardDrivePath = source.fullLocalHardDrivePath;
        this.shareLink = source.shareLink;
        this.readOnlyShareLink = source.readOnlyShareLink;
        this.processInstance = source.processInstance;
        this.word365HotseatList = new ArrayList<>(source.word365HotseatList);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Word365Hotseat> getWord365HotseatList() {
        return word365HotseatList;
    }

    public String getShareLink() {
        return shareLink;
    }
}
