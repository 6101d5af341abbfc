/*
 * Turns a JSON object into a parameter name and a map from parameter values to lists of user
 * strings. It returns null instead of throwing when the input does not fit.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Settings of a $parameter_based_* assignee directive, read from JSON. */
public class BpmTaskAssignmentProperties implements Serializable {

    /**
     * One shared mapper, which is thread-safe once configured. Unknown JSON keys are ignored
     * rather than failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String parameterName;
    private Map<String, List<String>> valueToUsersMap = new LinkedHashMap<>();

    public static BpmTaskAssignmentProperties read(String json) {
        try {
            JsonNode node = MAPPER.readTree(json);
            // Rejects input that is not an object, or whose valueToUsersMap key is absent or not
            // an object; path gives a missing node that is not an object. For example, an object
            // holding only parameterName yields null.
            if (node == null || !node.isObject() || !node.path("valueToUsersMap").isObject()) {
                return null;
            }
            return MAPPER.treeToValue(node, BpmTaskAssignmentProperties.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public Map<String, List<String>> getValueToUsersMap() {
        return valueToUsersMap;
    }

    public void setValueToUsersMap(Map<String, List<String>> valueToUsersMap) {
        this.valueToUsersMap = valueToUsersMap;
    }
}
