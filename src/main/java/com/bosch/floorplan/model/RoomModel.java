/*
 * Computes a room's floor area, centroid and winding from an ordered loop of corner points. A
 * single shoelace pass gives the signed outline area and the centroid. Wall thickness is then
 * removed in two steps: for every loop edge that has a wall, the wall half lying inside the room
 * is subtracted; for every unused wall, its whole six-point outline is subtracted. All results are
 * fixed at construction from the point positions at that time.
 */
package com.bosch.floorplan.model;

import com.bosch.floorplan.ui.utils.MathUtils;

import java.util.List;

public class RoomModel {
    public static RoomModel createWithPoints(List<PointModel> points, WallsContainer wallsContainer, List<WallModel> unusedWalls) {
        return new RoomModel(points, wallsContainer, unusedWalls);
    }

    /**
     * Calculates the area of the quadrangle described by the polygon between the four given positions.
     */
    private static double calcSurface(CGPoint pt1, CGPoint pt2, CGPoint pt3, CGPoint pt4) {
        // Shoelace formula. For the unit square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and
        // 0, and (0+1+1+0)/2 gives 1.
        double
            ai1 = pt1.x * pt2.y - pt2.x * pt1.y,
            ai2 = pt2.x * pt3.y - pt3.x * pt2.y,
            ai3 = pt3.x * pt4.y - pt4.x * pt3.y,
            ai4 = pt4.x * pt1.y - pt1.x * pt4.y,
            surface = (ai1 + ai2 + ai3 + ai4) / 2.0;

        return Math.abs(surface);
    }

    /**
     * Same shoelace formula over six vertices. The constructor passes a wall's full outline in the
     * order ps1, pe1, end, pe2, ps2, start.
     */
    private static double calcSurface2(CGPoint pt1, CGPoint pt2, CGPoint pt3, CGPoint pt4, CGPoint pt5, CGPoint pt6) {
        double
            ai1 = pt1.x * pt2.y - pt2.x * pt1.y,
            ai2 = pt2.x * pt3.y - pt3.x * pt2.y,
            ai3 = pt3.x * pt4.y - pt4.x * pt3.y,
            ai4 = pt4.x * pt5.y - pt5.x * pt4.y,
            ai5 = pt5.x * pt6.y - pt6.x * pt5.y,
            ai6 = pt6.x * pt1.y - pt1.x * pt6.y,
            surface = (ai1 + ai2 + ai3 + ai4 + ai5 + ai6) / 2.0;

        return Math.abs(surface);
    }

    private final CGPoint centerPosition;
    private final boolean clockwise;
    private final List<WallModel> unusedWalls;
    private final List<PointModel> points;
    private double surface;

    public RoomModel(List<PointModel> points, WallsContainer wallsContainer, List<WallModel> unusedWalls) {
        this.points = points;
        this.unusedWalls = unusedWalls;

        // Worked example for the square (0,0),(2,0),(2,2),(0,2): atmp = 0+4+4+0 = 8 and xtmp =
        // ytmp = 24. That gives center (24/24, 24/24) = (1,1), surface 4 and clockwise true.
        double
            atmp = 0,
            xtmp = 0,
            ytmp = 0;
        int count = points.size();
        for (int i = 0; i < count; i++) {
            CGPoint
                    pt1 = points.get(i).getPosition(),
                    pt2 = points.get((i + 1) % count).getPosition();
            double ai = pt1.x * pt2.y - pt2.x * pt1.y;
            atmp += ai;
            xtmp += (pt1.x + pt2.x) * ai;
            ytmp += (pt1.y + pt2.y) * ai;
        }

        // With fewer than three points, or collinear points, atmp is 0 and the center coordinates
        // become NaN or infinite.
        this.centerPosition = CGPoint.Make(xtmp / (3 * atmp), ytmp / (3 * atmp));
        this.clockwise = atmp > 0;
        this.surface = Math.abs(atmp / 2.0);
        if (this.surface < 0) {
            this.surface = -this.surface;
        }
        double subSurface = 0;
        for (int i = 0; i < count; i++) {
            PointModel point1 = points.get(i);
            PointModel point2 = points.get((i + 1) % count);
            // ps1 lying inside the outline means the ps1/pe1 side of the wall faces into the room.
            // Only the strip between that side and the wall's centre line is removed.
            WallModel wall = wallsContainer.wallBetweenPoints(point1, point2);
            if (wall != null) {
                if (isPointInside(wall.getPs1())) {
                    subSurface += calcSurface(wall.getPs1(), wall.getPe1(), wall.getEndPosition(), wall.getStartPosition());
                } else {
                    subSurface += calcSurface(wall.getPs2(), wall.getPe2(), wall.getEndPosition(), wall.getStartPosition());
                }
            }
        }
        this.surface -= subSurface;

        subSurface = 0;
        for (WallModel wall : this.unusedWalls) {
            subSurface += calcSurface2(wall.getPs1(), wall.getPe1(), wall.getEndPosition(), wall.getPe2(), wall.getPs2(), wall.getStartPosition());
        }
        this.surface -= subSurface;
    }

    public CGPoint getCenterPosition() {
            return this.centerPosition;
    }

    public List<PointModel> getPoints() {
            return this.points;
    }

    public double getSurface() {
            return this.surface;
    }

    public boolean isClockwise() {
            return this.clockwise;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (PointModel point : this.points) {
            if (buffer.length() != 0) {
                buffer.append(",");
            }
            buffer.append(MathUtils.StringFromCGPoint(point.getPosition()));
        }
        // Surface is divided by 1000 twice before formatting.
        return String.format("<BPTRoomModel Surface: %.03fm, Clockwise: %s [%s]>", this.surface / 1000 / 1000, this.clockwise ? "true" : "false", buffer.toString());
    }

    /**
     * Even-odd ray test. Each edge crossing the horizontal line through the point flips the
     * result. A point equal to a vertex counts as inside at once.
     */
    private boolean isPointInside(CGPoint point) {
        boolean ret = false;
        int count = this.points.size();
        for (int i = 0; i < count; i++) {
            PointModel point1 = this.points.get(i);
            PointModel point2 = this.points.get((i + 1) % count);
            CGPoint
                    pt1 = point1.getPosition(),
                    pt2 = point2.getPosition();
            if (MathUtils.CGPointEqualToPoint(point, pt1)) {
                ret = true;
                break;
            } else {
                if ((pt1.y >= point.y) != (pt2.y >= point.y)) {
                    double
                        dx1 = point.x - pt1.x,
                        dy1 = point.y - pt1.y,
                        dx2 = pt2.x - pt1.x,
                        dy2 = pt2.y - pt1.y;
                    // The straddle test above guarantees pt1.y != pt2.y, so dy2 is never zero
                    // here. The comparison asks whether the point lies left of, or on, the edge at
                    // that height.
                    if (dx1 <= (dy1 * dx2 / dy2)) {
                        ret = !ret ? true : false;
                    }
                }
            }
        }
        return ret;
    }
}
