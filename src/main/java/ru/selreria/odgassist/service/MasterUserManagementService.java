/*
 * Holds accounts, roles and deviation-module users in three id-keyed maps, each record getting its
 * id from DefaultService.idFor on save. Accounts are found by nick name (equality) or by the field
 * user they access (reference). Deviation users are found by the account they belong to
 * (reference). Each of these lookups returns the first match in ascending id order, or null. The
 * list getters return new lists, so callers can change them without touching the stored maps.
 */
package ru.selreria.odgassist.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * Accounts (master users, login = nick name), their roles and their deviation-module users,
 * kept in memory.
 */
public class MasterUserManagementService {
    private final Map<Long, MasterUser> masterUsers = new ConcurrentSkipListMap<>();
    private final Map<Long, MasterUserRole> roles = new ConcurrentSkipListMap<>();
    private final Map<Long, UserForDev> usersForDev = new ConcurrentSkipListMap<>();

    public void save(MasterUser masterUser) {
        masterUser.setId(DefaultService.idFor(masterUser.getId()));
        masterUsers.put(masterUser.getId(), masterUser);
    }

    public void save(MasterUserRole role) {
        role.setId(DefaultService.idFor(role.getId()));
        roles.put(role.getId(), role);
    }

    public void save(UserForDev userForDev) {
        userForDev.setId(DefaultService.idFor(userForDev.getId()));
        usersForDev.put(userForDev.getId(), userForDev);
    }

    public List<MasterUser> getMasterUsers() {
        // A fresh ArrayList of the current values; the account objects themselves are shared with
        // the map.
        return new ArrayList<>(masterUsers.values());
    }

    public List<MasterUserRole> getMasterUserRoles() {
        return new ArrayList<>(roles.values());
    }

    public MasterUser getMasterUser(Long id) {
        return id == null ? null : masterUsers.get(id);
    }

    /**
     * The account whose login (nick name) is the given name, or null.
     */
    public MasterUser getMasterUser(String loginName) {
        // Gives the same result as findByLoginName.
        return findByLoginName(loginName);
    }

    public MasterUser findByLoginName(String loginName) {
        // A null login returns null before the scan, so it cannot match an account whose nick name
        // is null.
        if (loginName == null) {
            return null;
        }
        // If several accounts share a nick name, the one with the lowest id is returned.
        return masterUsers.values().stream()
                .filter(u -> Objects.equals(u.getNickName(), loginName))
                .findFirst().orElse(null);
    }

    /**
     * The account whose accessed user is this field user, or null.
     */
    public MasterUser getMasterUser(FieldUser fieldUser) {
        if (fieldUser == null) {
            return null;
        }
        // Reference match: an equal but distinct FieldUser object finds no account.
        return masterUsers.values().stream()
                .filter(u -> u.getAccessedUser() == fieldUser)
                .findFirst().orElse(null);
    }

    /**
     * The bosses of the field user (may be empty).
     */
    public List<MasterUser> getFieldUserBoss(FieldUser fieldUser) {
        if (fieldUser == null) {
            return new ArrayList<>();
        }
        // Returns a copy of the boss collection, so adding to or removing from the result leaves
        // the field user unchanged.
        return new ArrayList<>(fieldUser.getBosses());
    }

    public UserForDev findUserForDevByMasterUser(MasterUser masterUser) {
        if (masterUser == null) {
            return null;
        }
        // Matched by reference to the account; if several deviation users point at it, the one
        // with the lowest id wins.
        return usersForDev.values().stream()
                .filter(u -> u.getMasterUser() == masterUser)
                .findFirst().orElse(null);
    }
}
