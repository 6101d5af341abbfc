/*
 * Holds a login account: its nickname, the FieldUser it gives access to, a main role, a list of
 * sub-roles and a blocked flag.
 */
package ru.selreria.odgassist.model.master_user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.FieldUser;

/** The account (login) side of a user; nickName is the login name. */
public class MasterUser implements Serializable {

    private Long id;
    private String nickName;
    /**
     * FieldUser.bosses is not updated when this is set, so both sides of the link are kept in step
     * by callers.
     */
    private FieldUser accessedUser;
    private MasterUserRole role;
    /**
     * There is no setter, so sub-roles are changed through the returned list, which starts empty.
     */
    private List<MasterUserRole> userSubRolesList = new ArrayList<>();
    /**
     * A primitive flag, default false, kept separately from FieldUser's own blocked flag.
     */
    private boolean blocked;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public FieldUser getAccessedUser() {
        return accessedUser;
    }

    public void setAccessedUser(FieldUser accessedUser) {
        this.accessedUser = accessedUser;
    }

    public MasterUserRole getRole() {
        return role;
    }

    public void setRole(MasterUserRole role) {
        this.role = role;
    }

    public List<MasterUserRole> getUserSubRolesList() {
        return userSubRolesList;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public String toString() {
        // Returns nickName as is, or null when it is unset.
        return nickName;
    }
}
