/*
 * Builds a tree of execution nodes linked by parent id and computes each node's hop distance from
 * one chosen node. recalculateDistance first prints the tree from every root through
 * drawChildNodes and reports nodes no root reaches. It then sets the chosen node to 0, climbs its
 * ancestors one step at a time, and lets processDown push smaller distances to their descendants.
 * The distance fields are changed in place in the shared map, and a final pass prints the tree
 * with the new values.
 */
package ru.od.bpmn.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CamundaNode {
    public final String executionId;
    public String value;
    public final String parentExecution;
    public final Set<String> childExecutions = new HashSet<>();
    /**
     * Starts at 10000 as an "unreached" value; processDown only ever lowers it and nothing here
     * resets it, so a smaller value from an earlier call stays.
     */
    public int distance = 10000;

    public CamundaNode(String executionId, String parentExecution) {
        this.executionId = executionId;
        this.parentExecution = parentExecution;
    }

    public static void recalculateDistance(Map<String, CamundaNode> executionsNodes, CamundaNode camundaNode) {
        System.out.println("Get data for distance to node " + camundaNode.executionId);
        int level = 0;
        // Every node that a root's subtree prints is removed from this set, so whatever remains
        // has a parent id that no root reaches.
        Set<CamundaNode> leftNodes = new HashSet<>(executionsNodes.values());
        executionsNodes.values().stream().filter(node -> node.parentExecution == null).forEach(node ->
        {
            System.out.println("!!!!!!++++++++++++++++++++++++++" + node.executionId + node.distance);
            drawChildNodes(node, executionsNodes, level, leftNodes);
            leftNodes.remove(node);
        });
        for (CamundaNode leftNode : leftNodes)
            System.out.println("IT is left nodes it is unacceptable {} " + leftNode.executionId);
        // Worked example for chain A→B→C with chosen node C: C=0 and C's children get 1; B=1, and
        // C keeps 0 because min(2,0)=0; A=2.
        camundaNode.distance = 0;
        int currentDistanceUp = 0;
        processDown(executionsNodes, camundaNode, currentDistanceUp);
        while (camundaNode.parentExecution != null) {
            // If parentExecution names an id missing from the map, get returns null and the next
            // line throws.
            camundaNode = executionsNodes.get(camundaNode.parentExecution);
            camundaNode.distance = ++currentDistanceUp;
            processDown(executionsNodes, camundaNode, currentDistanceUp);
        }
        executionsNodes.values().stream().filter(node -> node.parentExecution == null).forEach(node ->
        {
            System.out.println("!!!!!!++++++++++++++++++++++++++" + node.executionId + node.distance);
            // leftNodes is reused here only to satisfy the signature; the pass just prints the
            // recalculated distances.
            drawChildNodes(node, executionsNodes, 0, leftNodes);
        });
    }

    /**
     * Prints each child indented by one '+' per level and recurses; the level < 100 guard bounds
     * recursion, so a parent cycle stops at depth 100. Roots themselves are printed by the caller,
     * not here.
     */
    private static void drawChildNodes(CamundaNode parent, Map<String, CamundaNode> executionsNodes, int level, Set<CamundaNode> leftNodes) {
        int childLevel = level + 1;
        if (level < 100)
            executionsNodes.values().stream().filter(child -> parent.executionId.equals(child.parentExecution)).forEach(data ->
            {
                leftNodes.remove(data);
                for (int i = 0; i < level; i++) {
                    System.out.print("+");
                }
                System.out.println(data.executionId + " " + data.distance + "===" + data.value);
                drawChildNodes(data, executionsNodes, childLevel, leftNodes);
            });
    }

    /**
     * Gives each child min(currentDistanceUp + 1, its current distance) and recurses below it,
     * stopping once currentDistanceUp reaches 99.
     */
    private static void processDown(Map<String, CamundaNode> executionsNodes, CamundaNode camundaNode, int currentDistanceUp) {
        int currentDistance;
        currentDistance = currentDistanceUp + 1;
        executionsNodes.values().stream().filter(cn -> camundaNode.executionId.equals(cn.parentExecution)).forEach(cn ->
        {
            cn.distance = currentDistance < cn.distance ? currentDistance : cn.distance;
            if (currentDistanceUp < 99)
                processDown(executionsNodes, cn, currentDistance);
        });
    }
}
