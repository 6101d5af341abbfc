/*
 * Holds a worker's id, name, blocked flag, password hash and email, plus a set of delegate users
 * and a list of MasterUser bosses.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.master_user.MasterUser;

/** A user who works on tasks. */
public class FieldUser implements Serializable {

    private Long id;
    private String name;
    /**
     * A primitive, so it defaults to false and can never be null.
     */
    private boolean blocked;
    /**
     * FieldUser does not override equals or hashCode, so delegates are told apart by identity.
     * There is no setter, so the set is changed through the getter.
     */
    private Set<FieldUser> delegates = new HashSet<>();
    private String passwordHash;
    private String email;
    /**
     * Neither this list nor MasterUser.accessedUser is updated by the other, so the two links are
     * kept in step by callers.
     */
    private List<MasterUser> bosses = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Set<FieldUser> getDelegates() {
        return delegates;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<MasterUser> getBosses() {
        return bosses;
    }

    /** The user's name, as the document footer's "ФИО" column shows it. */
    @Override
    public String toString() {
        return name;
    }
}
