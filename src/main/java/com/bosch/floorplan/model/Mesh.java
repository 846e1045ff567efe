/*
 * Collects every node reachable from a start node into one mesh, then repeatedly prunes nodes with
 * one or no connection so only the looped part of the graph remains, keeping the walls of pruned
 * dead ends as unused walls. findAllFacets then asks MeshFacet for closed facets around each
 * remaining node. The used-in-mesh flag on the nodes is shared state that stops a node from
 * joining two meshes.
 */
package com.bosch.floorplan.model;

import java.util.ArrayList;
import java.util.List;

public class Mesh {
    private final ArrayList<MeshNode> nodes = new ArrayList<>();
    private final ArrayList<WallModel> unusedWalls = new ArrayList<>();

    /**
     * Returns null when the start node already belongs to a mesh or when pruning leaves fewer than
     * three nodes.
     */
    public static Mesh meshWithStartNode(MeshNode startNode) {
        Mesh mesh = null;

        if (!startNode.isUsedInMesh()) {
            mesh = new Mesh(startNode);
            if (mesh.nodes.size() < 3) {
                mesh = null;
            }
        }
        return mesh;
    }

    public Mesh(MeshNode startNode) {
        setNodeUsed(startNode);

        //Remove all nodes with at most one connection
        boolean rescan = true;
        while (rescan) {
            rescan = false;
            // Each removal restarts the scan with break, because removing from nodes inside the
            // for-each would throw ConcurrentModificationException. A dangling chain is peeled one
            // node per pass: triangle A-B-C with tail C-D-E loses E, then D, keeping three nodes,
            // and the walls D-E and C-D become unused.
            for (MeshNode meshNode : nodes) {
                if (meshNode.getConnectedNodes().size() <= 1) {
                    if (meshNode.getConnectedNodes().size() == 1) {
                        for (WallModel wall : meshNode.getConnectionWalls().values()) {
                            if (wall != null)
                                unusedWalls.add(wall);
                            break;
                        }
                        // The break right after the call matters: removeConnectedNode also deletes
                        // the entry from this node's own map, which this loop is iterating.
                        for (MeshNode connectedNode : meshNode.getConnectedNodes().values()) {
                            connectedNode.removeConnectedNode(meshNode);
                            break;
                        }
                    }
                    nodes.remove(meshNode);
                    rescan = true;
                    break;
                }
            }
        }
    }

    public List<MeshFacet> findAllFacets() {
        ArrayList<MeshFacet> allFacets = new ArrayList<>();

        for (MeshNode nextNode : nodes) {
            // Each found facet raises the facet count of its nodes, so the loop ends once this
            // node's facets match its connections or no new facet exists.
            while (nextNode.getFacetCount() < nextNode.getConnectedNodes().size()) {
                MeshFacet meshFacet = MeshFacet.meshFacetWithStartNode(nextNode, allFacets, unusedWalls);
                if (meshFacet != null) {
                    allFacets.add(meshFacet);
                } else {
                    break;
                }
            }
        }
        return allFacets;
    }

    /**
     * Depth-first flood fill; the flag is set before recursing so cycles don't revisit nodes.
     */
    private void setNodeUsed(MeshNode meshNode) {
        nodes.add(meshNode);
        meshNode.setUsedInMesh(true);

        for (MeshNode connectedNode : meshNode.getConnectedNodes().values()) {
            if (!connectedNode.isUsedInMesh()) {
                setNodeUsed(connectedNode);
            }
        }
    }
}
