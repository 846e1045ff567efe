/*
 * Holds one graph vertex for mesh building: a point, its neighbours and the wall of each link,
 * both maps keyed by the neighbour's point identifier, plus the facet count and used-in-mesh flag
 * that Mesh and MeshFacet update. Links are added one side at a time but removed from both sides.
 */
package com.bosch.floorplan.model;

import java.util.HashMap;

public class MeshNode {
    private final PointModel point;
    /**
     * Keyed by identifier, so a second link to a node with the same identifier replaces the first
     * instead of raising the size used as the node's degree.
     */
    private final HashMap<String, MeshNode> connectedNodes;
    /**
     * Same keys as connectedNodes; a value may be null, which Mesh checks before using it.
     */
    private final HashMap<String, WallModel> connectionWalls;
    /**
     * Number of accepted facets containing this node; facet search compares it with the connection
     * count.
     */
    private int facetCount;
    private boolean usedInMesh = false;

    //
    // public class methods
    //

    public static MeshNode meshNodeWithPoint(PointModel firstPoint, HashMap<String, MeshNode> allNodes) {
        // Registers the node under its identifier, replacing any node already stored under the
        // same identifier.
        MeshNode node = new MeshNode(firstPoint);
        allNodes.put(node.getIdentifier(), node);
        return node;
    }

    public MeshNode(PointModel point) {
        this.point = point;
        connectedNodes = new HashMap<>();
        connectionWalls = new HashMap<>();
    }

    /**
     * One-directional: the other node gets no link back unless called on it too. A null node is
     * ignored.
     */
    public void addConnectedNode(MeshNode connectedNode, WallModel wall) {
        if (connectedNode != null) {
            String connectedIdentifier = connectedNode.getIdentifier();
            connectedNodes.put(connectedIdentifier, connectedNode);
            connectionWalls.put(connectedIdentifier, wall);
        }
    }

    /**
     * Clears only this side; neighbours keep their links to this node.
     */
    public void clearConnectedNodes() {
        connectedNodes.clear();
        connectionWalls.clear();
    }

    /**
     * Returns the live map, so removals through removeConnectedNode show up in it, even during
     * iteration.
     */
    public HashMap<String, MeshNode> getConnectedNodes() {
        return connectedNodes;
    }

    public HashMap<String, WallModel> getConnectionWalls() {
        return connectionWalls;
    }


    public int getFacetCount() {
        return facetCount;
    }

    public String getIdentifier() {
        return point != null ? point.getIdentifier() : null;
    }

    public PointModel getPoint() {
        return point;
    }

    public void incFacetCount() {
        facetCount++;
    }

    public boolean isUsedInMesh() {
        return usedInMesh;
    }

    /**
     * Removes the link on both sides: after dropping its own entry it calls the other node, which
     * drops its entry and stops because this node no longer holds the link.
     */
    public void removeConnectedNode(MeshNode connectedNode) {
        if (connectedNode != null) {
            String connectedIdentifier = connectedNode.getIdentifier();
            connectedNodes.remove(connectedIdentifier);
            connectionWalls.remove(connectedIdentifier);
            if (connectedNode.connectedNodes.containsKey(getIdentifier())) {
                connectedNode.removeConnectedNode(this);
            }
        }
    }

    public void setUsedInMesh(boolean usedInMesh) {
        this.usedInMesh = usedInMesh;
    }

    @Override
    public String toString() {
        return String.format("<BPTMeshNode: %s %s>", getIdentifier(), point.toString());
    }
}
