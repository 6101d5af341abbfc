/*
 * Grants division-task access to master users whose roles satisfy a Groovy boolean expression. run
 * stores the expression, then for each user prepareScript swaps every <{RoleName}> placeholder for
 * true or false using hasRole, and the result is evaluated. The FieldUsers linked to users who
 * pass are added to the DivisionTask's accessed users.
 */
package ru.od.bpmn;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.DivisionTask;

public class RoleChecker {

    private static final Logger logger = LoggerFactory.getLogger(RoleChecker.class);

    private final Set<MasterUser> users;
    private final Map<String, MasterUserRole> stringRoles;
    private final DivisionTask divisionTask;
    private String groovyScript;

    public RoleChecker(Set<MasterUser> users, Map<String, MasterUserRole> stringRoles, DivisionTask divisionTask) {
        this.users = users;
        this.stringRoles = stringRoles;
        this.divisionTask = divisionTask;
    }

    public void run(String groovyString) {
        // role placeholders look like <{RoleName}> and are replaced by true/false per user
        Set<MasterUser> accessedUsers = new HashSet<>();
        // prepareScript reads this field, so it must be set before the loop; each call to run
        // replaces the expression used for later users.
        this.groovyScript = groovyString;

        for (MasterUser user : users) {
            String script = prepareScript(user);
            Binding binding = new Binding();
            // A new shell and binding per user keep the variable a from one evaluation out of the
            // next. Example: for "<{Admin}> || <{Manager}>" and a user whose main role is the
            // Manager role and who lacks Admin, the script becomes "a=false || true;return
            // (boolean)a;" and evaluates to true.
            GroovyShell shell = new GroovyShell(binding);
            script = "a=" + script + ";return (boolean)a;";
            if ((Boolean) shell.evaluate(script) && !accessedUsers.contains(user)) {
                accessedUsers.add(user);
            }
        }
        if (!accessedUsers.isEmpty()) {
            // Users without a linked FieldUser are dropped, and a FieldUser already in the task's
            // list is not added again. The adds reach the task only if getAccessedUsers returns
            // its own modifiable collection.
            Set<FieldUser> collect = accessedUsers
                    .stream()
                    .map(masterUser -> masterUser.getAccessedUser())
                    .filter(accessedUser -> accessedUser != null)
                    .collect(Collectors.toSet());
            collect
                    .stream()
                    .filter(fieldUser -> !divisionTask.getAccessedUsers().contains(fieldUser))
                    .forEach(fieldUser -> divisionTask.getAccessedUsers().add(fieldUser));

        }
    }


    /**
     * Each pass takes the first "<{" and the next "}>" after it, then replaces every copy of that
     * placeholder at once, so the loop ends when none remain. Every "<{" must be followed by a
     * "}>". Role names are trimmed and looked up in stringRoles.
     */
    private String prepareScript(MasterUser masterUser) {
        String groovyScript = this.groovyScript;
        for (int startIndex = groovyScript.indexOf("<{");
             startIndex != -1;
             startIndex = groovyScript.indexOf("<{")) {
            int stopIndex = groovyScript.indexOf("}>", startIndex + "<{".length());
            String element = groovyScript.substring(startIndex, stopIndex + 2);
            String roleName = element.replace("<{", " ").replace("}>", " ").trim();
            groovyScript = groovyScript.replace(element, String.format("%s", "" + hasRole(masterUser, stringRoles.get(roleName))));
        }
        return groovyScript;
    }

    /**
     * True when the role equals the user's main role or is in the sub-role list; a null main role
     * or a null list counts as no match.
     */
    private boolean hasRole(MasterUser user, MasterUserRole role) {
        if (user.getRole() != null && user.getRole().equals(role)) {
            return true;
        } else if (user.getUserSubRolesList() != null && user.getUserSubRolesList().contains(role)) {
            return true;
        }
        return false;
    }
}
