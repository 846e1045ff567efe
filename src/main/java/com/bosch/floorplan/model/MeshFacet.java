/*
 * Finds one closed facet of the mesh graph by depth-first search from a start node: the search
 * walks connections until it meets a node already on its path, and the loop from that node becomes
 * a candidate. Candidates with the same node set as an earlier facet, or that enclose another
 * facet or a connected node, are rejected and the search goes on. An accepted facet raises the
 * facet count of each of its nodes, which later searches use to skip fully enclosed nodes. The
 * facet then keeps its points and the unused walls lying inside it.
 */
package com.bosch.floorplan.model;

import com.bosch.floorplan.ui.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class MeshFacet {
    private ArrayList<MeshNode> nodes = new ArrayList<>();
    private ArrayList<PointModel> points;
    private ArrayList<WallModel> unusedWalls;

    public static MeshFacet meshFacetWithStartNode(MeshNode startNode, List<MeshFacet> allFacets, ArrayList<WallModel> allUnusedWalls) {
        MeshFacet meshFacet = new MeshFacet();
        // A null previous node lets the search try every connection of the start node.
        if (!meshFacet.findFacetWithNode(startNode, null, allFacets)) {
            meshFacet = null;
        } else {
            ArrayList<PointModel> points = new ArrayList<>();
            for (MeshNode meshNode : meshFacet.nodes) {
                points.add(meshNode.getPoint());
            }
            meshFacet.points = points;

            //Find one facet holes
            ArrayList<WallModel> unusedWalls = new ArrayList<>();
            // A wall is kept only when both endpoints pass the point-in-polygon test; an endpoint
            // on a facet corner counts as inside.
            for (WallModel wall : allUnusedWalls) {
                if (isPointInside(wall.getStartPosition(), meshFacet.nodes)) {
                    if (isPointInside(wall.getEndPosition(), meshFacet.nodes)) {
                        unusedWalls.add(wall);
                    }
                }
            }
            meshFacet.unusedWalls = unusedWalls;
        }
        return meshFacet;
    }

    //
    // Private class methods
    //

    private static boolean areNodesClockwise(List<MeshNode> facetNodes) {
        // Shoelace sum, twice the signed area. For (0,0),(1,0),(1,1) the terms are 0, 1 and 0, so
        // the sum is 1 and the result is true; a zero-area polygon gives false. Callers only
        // compare two results, so only a consistent sign matters.
        double atmp = 0;

        int count = facetNodes.size();
        for (int i = 0; i < count; i++) {
            CGPoint pt1 = facetNodes.get(i).getPoint().getPosition();
            CGPoint pt2 = facetNodes.get((i + 1) % count).getPoint().getPosition();
            double ai = pt1.x * pt2.y - pt2.x * pt1.y;
            atmp += ai;
        }
        return (atmp > 0) ? true : false;
    }

    private static boolean facetConainsOtherFacets(List<MeshNode> facetNodes) {
        // Check for each node if they're own connections lead to a sub facet
        int count = facetNodes.size();
        boolean clockwise = areNodesClockwise(facetNodes);
        for (int i = 0; i < count; i++) {
            MeshNode subNode = facetNodes.get(i);

            if (subNode.getConnectedNodes().size() > 2) {
                for (MeshNode connectedNode : subNode.getConnectedNodes().values()) {
                    int index = facetNodes.indexOf(connectedNode);
                    if (index != -1) {
                        //Only look if there are connections which are later on the list and not neighbors
                        if ((index >= i) && (((index + 1) % count) != i) && (((i + 1) % count) != index)) {
                            List<MeshNode> subNodes = facetNodes.subList(0, i + 1);
                            List<MeshNode> subNodes1 = new ArrayList<MeshNode>(subNodes);
                            subNodes1.addAll(facetNodes.subList(index, count));
                            boolean subClockwise = areNodesClockwise(subNodes1);
                            //Check if they have the same clockwise
                            //Only them we have a sub facet
                            if (clockwise == subClockwise) {
                                //OK one thing to go - the next node is not inside the sub facet
                                MeshNode nextNode = facetNodes.get((i + 1) % count);
                                if (!isPointInside(nextNode.getPoint().getPosition(), subNodes1)) {
                                    return true;
                                }
                            }
                        }
                    } else {
                        //Check if the node lays inside the facet
                        if (isPointInside(connectedNode.getPoint().getPosition(), facetNodes)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean facetWithNodesExistsAlready(List<MeshNode> facetNodes, List<MeshFacet> allFacets) {
        // Order and direction are ignored, so the same loop found from another node or walked the
        // other way counts as existing.
        for (MeshFacet facet : allFacets) {
            if (isLikeArray(facet.getNodes(), facetNodes)) {
                return true;
            }
        }
        return false;
    }

    /*  Compares to Arrays
     *
     *  return
     *      true if equal, else false
     */
    private static boolean isLikeArray(ArrayList<MeshNode> a1, List<MeshNode> a2) {
        // Compares as sets of references: equal sizes and every node of a1 contained in a2.
        if (a1.size() == a2.size()) {
            for (MeshNode node : a1) {
                if (!a2.contains(node)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private static boolean isPointInside(CGPoint point, List<MeshNode> facetNodes) {
        boolean ret = false;
        // Even-odd ray casting: each edge crossing the horizontal line through the point, at or
        // right of it, flips the result, and a point equal to a vertex returns true at once. For
        // square (0,0),(2,0),(2,2),(0,2) and point (1,1) only the right edge flips, giving true.
        for (int i = 0; i < facetNodes.size(); i++) {
            CGPoint pt1 = facetNodes.get(i).getPoint().getPosition();
            CGPoint pt2 = facetNodes.get(((i + 1) % facetNodes.size())).getPoint().getPosition();
            if (MathUtils.CGPointEqualToPoint(point, pt1)) {
                ret = true;
                break;
            } else if (((pt1.y >= point.y) != (pt2.y >= point.y))) {
                // dy2 is never zero here because the edge endpoints lie on different sides of
                // point.y.
                double dx1 = point.x - pt1.x;
                double dy1 = point.y - pt1.y;
                double dx2 = pt2.x - pt1.x;
                double dy2 = pt2.y - pt1.y;
                if (dx1 <= dy1 * dx2 / dy2) {
                    if (!ret) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    public ArrayList<MeshNode> getNodes() {
        return nodes;
    }

    public ArrayList<PointModel> getPoints() {
        return points;
    }

    public ArrayList<WallModel> getUnusedWalls() {
        return unusedWalls;
    }

    /**
     * Backtracking search on the nodes path; neighbours are tried in HashMap iteration order, so
     * which loop is found first depends on identifier hashing.
     */
    private boolean findFacetWithNode(MeshNode meshNode, MeshNode prevNode, List<MeshFacet> allFacets) {
        nodes.add(meshNode);

        for (MeshNode connectedNode : meshNode.getConnectedNodes().values()) {
            if (connectedNode == prevNode) {
                continue;
            }
            // Neighbours whose facet count has reached their connection count are enclosed on
            // every side and skipped.
            if (connectedNode.getFacetCount() < connectedNode.getConnectedNodes().size()) {
                int index = nodes.indexOf(connectedNode);
                if (index != -1) {
                    // A view of the path from the first visit of connectedNode to the current
                    // node, that is, the loop just closed.
                    List<MeshNode> facetNodes = nodes.subList(index, nodes.size());
                    if (facetWithNodesExistsAlready(facetNodes, allFacets)) {
                        continue;
                    }
                    //Check for sub-facets in this facet
                    if (facetConainsOtherFacets(facetNodes)) {
                        continue;
                    }
                    // Copying the view drops the path before the loop; the enclosing recursive
                    // calls then return true without touching nodes again.
                    nodes = new ArrayList<>(facetNodes);
                    for (MeshNode node : nodes) {
                        node.incFacetCount();
                    }
                    return true;
                } else {
                    if (findFacetWithNode(connectedNode, meshNode, allFacets)) {
                        return true;
                    }
                }
            }
        }

        // Backtrack; the node is on the path only once, since revisits are caught by indexOf
        // above.
        nodes.remove(meshNode);
        return false;
    }
}
