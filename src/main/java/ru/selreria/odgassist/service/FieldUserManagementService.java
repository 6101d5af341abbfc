/*
 * Stores field users under the id DefaultService.idFor gives them on save; getUser returns null
 * for a null or unknown id.
 */
package ru.selreria.odgassist.service;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.selreria.odgassist.model.FieldUser;

/**
 * Field users (the people who fill in blocks), kept in memory.
 */
public class FieldUserManagementService {
    private final Map<Long, FieldUser> users = new ConcurrentSkipListMap<>();

    public void save(FieldUser fieldUser) {
        fieldUser.setId(DefaultService.idFor(fieldUser.getId()));
        users.put(fieldUser.getId(), fieldUser);
    }

    public FieldUser getUser(Long id) {
        return id == null ? null : users.get(id);
    }
}
