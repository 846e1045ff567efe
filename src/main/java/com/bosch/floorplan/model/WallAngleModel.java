/*
 * Pairs a wall with one of its points for angle display. It also owns a corner point and a text
 * position that are created once and mutated in place through their getters. Two instances are
 * equal only when both references are the same objects. clear and set retarget an instance so it
 * can be reused.
 */
package com.bosch.floorplan.model;

public class WallAngleModel {
    private final CGPoint corner;
    private PointModel point;
    private final CGPoint textPos;
    private WallModel wall;

    public WallAngleModel() {
        this.wall = null;
        this.point = null;

        this.corner = new CGPoint();
        this.textPos = new CGPoint();
    }

    public void clear() {
        this.wall = null;
        this.point = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof WallAngleModel){
            WallAngleModel other = (WallAngleModel) o;
            return (other.wall == this.wall && other.point == this.point);
        } else {
            return false;
        }
    }

    public CGPoint getCorner() {
        return this.corner;
    }

    public PointModel getPoint() {
            return this.point;
    }

    public CGPoint getTextPos() {
        return this.textPos;
    }

    public WallModel getWall() {
        return this.wall;
    }

    public void set(WallModel wall, PointModel point) {
        this.wall = wall;
        this.point = point;
    }

    /**
     * Requires a wall. True only when the point is the same object as the wall's start point.
     */
    public boolean useStartAngle() {
        return this.wall.getStartPoint() == this.point;
    }
}
