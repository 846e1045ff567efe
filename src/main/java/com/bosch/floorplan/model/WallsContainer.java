package com.bosch.floorplan.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class used in rooms detection to encapsulate all plan (wall-node) information without creating a
 * model for it.
 */
public class WallsContainer {
    /** A map containing all the walls from the plan */
    private final HashMap<String, WallModel> allWalls;

    /** A list containing walls which are temporary collected while creating insert */
    private final List<WallModel> insertWalls;

    /**
     * Container initializer
     *
     * @param allWallsList
     *            map of all available walls
     * @param temporaryWalls
     *            walls which are collected while creating an insert
     */
    public WallsContainer(HashMap<String, WallModel> allWallsList,
            List<WallModel> temporaryWalls) {
        // The given map and list are held as they are, so later changes to them are seen here.
        this.allWalls = allWallsList;
        this.insertWalls = temporaryWalls;
    }

    /**
     * Returns the wall with the given identifier.
     * 
     * @param identifier
     *            {@link String} identifier of the wall
     * @return matching wall or null
     */
    public WallModel getWallWithIdentifier(String identifier) {
        WallModel matchingWall;
        // Insert walls take precedence over plan walls that have the same identifier.
        if (insertWalls != null && insertWalls.size() > 0) {
            for (WallModel wall : insertWalls) {
                if (wall.getIdentifier().equals(identifier)) {
                    matchingWall = wall;
                    return matchingWall;
                }
            }
        }

        // Null if the identifier is in neither collection.
        matchingWall = allWalls.get(identifier);
        return matchingWall;
    }

    /**
     * Detects the rooms enclosed by the walls of the plan
     * 
     * @return a list of room models
     */
    public List<RoomModel> roomDetection() {

        Collection<WallModel> planWalls = allWalls.values();
        ArrayList<RoomModel> rooms = new ArrayList<>();

        // Nothing to detect without walls
        if (planWalls.size() > 0) {

            // Create MeshNodes for the wall end points
            HashMap<String, MeshNode> allNodes = new HashMap<>();
            MeshNode startNode, endNode;
            for (WallModel wall : allWalls.values()) {
                wall.drawWallFillPath(null, null);
                // Get MeshNodes for the wall
                startNode = allNodes.get(wall.getStartPoint().getIdentifier());
                if (startNode == null) {
                    startNode = MeshNode.meshNodeWithPoint(wall.getStartPoint(), allNodes);
                }
                endNode = allNodes.get(wall.getEndPoint().getIdentifier());
                if (endNode == null) {
                    endNode = MeshNode.meshNodeWithPoint(wall.getEndPoint(), allNodes);
                }

                // Update node connection with the wall
                startNode.addConnectedNode(endNode, wall);
                endNode.addConnectedNode(startNode, wall);
            }

            // Calculate all rooms in the plan
            for (MeshNode firstNode : allNodes.values()) {

                // Skipping nodes that are already used keeps a connected group of walls from being
                // meshed, and its rooms created, more than once.
                if (!firstNode.isUsedInMesh()) {
                    Mesh mesh = Mesh.meshWithStartNode(firstNode);
                    // A null mesh yields no rooms for that start node.
                    if (mesh != null) {
                        List<MeshFacet> facets = mesh.findAllFacets();

                        // Every facet of the mesh becomes a room
                        for (MeshFacet facet : facets) {
                            RoomModel room = RoomModel.createWithPoints(facet.getPoints(),
                                    this, facet.getUnusedWalls());
                            rooms.add(room);
                        }
                    }
                }
            }

            // Clean up original mesh data
            for (MeshNode node : allNodes.values()) {
                // Node links are cleared once detection is done, so the wall connections do not
                // outlive this call.
                node.clearConnectedNodes();
            }

            allNodes.clear();
        }

        return rooms;

    }

    /**
     * Gets the wall between points. Will check if both points have same wall using there connected
     * walls
     *
     * @param view1
     *            point to be compared
     * @param view2
     *            point to be compared
     * @return wall common to the points or returns null
     */
    public WallModel wallBetweenPoints(PointModel view1, PointModel view2) {

        List<String> wallIds1 = view1.getWallIdentifiers();
        List<String> wallIds2 = view2.getWallIdentifiers();

        WallModel wall = null;
        // The first shared identifier that resolves to a wall wins; shared identifiers with no
        // wall are skipped. The result is null if none match.
        for (String identifier1 : wallIds1) {
            if (wallIds2.contains(identifier1)) {
                wall = getWallWithIdentifier(identifier1);
                if (wall != null) {
                    break;
                }
            }
        }

        return wall;
    }

}
