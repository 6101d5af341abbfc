/*
 * Serializable deviation-module user: an id and the MasterUser it wraps. Capa uses it for both the
 * responsible and the creating user, and either field may be null.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;

import ru.selreria.odgassist.model.master_user.MasterUser;

/** The deviation-module side of a user. */
public class UserForDev implements Serializable {

    private Long id;
    private MasterUser masterUser;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
