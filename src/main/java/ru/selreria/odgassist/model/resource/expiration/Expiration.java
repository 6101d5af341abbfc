/*
 * Serializable id plus one fixed date; ResourceInstallation treats a null fixed date, like a null
 * Expiration, as never expiring.
 */
package ru.selreria.odgassist.model.resource.expiration;

import java.io.Serializable;
import java.util.Date;

public class Expiration implements Serializable {

    private Long id;
    private Date fixedDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getFixedDate() {
        return fixedDate;
    }

    public void setFixedDate(Date fixedDate) {
        this.fixedDate = fixedDate;
    }
}
