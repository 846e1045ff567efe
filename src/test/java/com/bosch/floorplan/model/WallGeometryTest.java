/*
 * Builds small plans from point lists with a chosen wall thickness and checks the geometry the
 * plan model derives from them: mitred or square wall ends from the corner calculation, side
 * length, detected room area, and distance and nearest-wall lookup for a point beyond a wall's
 * end.
 */
package com.bosch.floorplan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bosch.floorplan.enums.WallSideSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallGeometryTest {

	/** Draws walls through the points the way the plan editor ends a drawing: add, then corners. */
	private static PlanModel plan(float thickness, float... xy) {
		PlanModel plan = PlanModel.newInstance("Plan");
		PointModel first = plan.createPointWithPosition(new CGPoint(xy[0], xy[1]));
		PointModel last = first;
		for (int i = 2; i < xy.length; i += 2) {
			CGPoint p = new CGPoint(xy[i], xy[i + 1]);
			// A point equal to the first one reuses that PointModel, so a closed outline ends on
			// the same point it starts from instead of on a second point at the same spot.
			PointModel next = p.equals(first.getPosition()) ? first : plan.createPointWithPosition(p);
			plan.addWall(plan.createWallWithStartPoint(last, next, false, WallModel.getDefaultWallColor(), thickness));
			last = next;
		}
		plan.calculateAllWallCorners();
		return plan;
	}

	/**
	 * Accepts the two end corners in either order, since the tests only need both expected points
	 * to be present, each within 0.01.
	 */
	private static void assertCorners(WallModel wall, float x1, float y1, float x2, float y2) {
		CGPoint a = wall.getPe1();
		CGPoint b = wall.getPe2();
		boolean direct = near(a, x1, y1) && near(b, x2, y2);
		boolean swapped = near(a, x2, y2) && near(b, x1, y1);
		assertTrue("end corners " + a + " " + b, direct || swapped);
	}

	private static boolean near(CGPoint p, float x, float y) {
		return Math.abs(p.x - x) < 0.01 && Math.abs(p.y - y) < 0.01;
	}

	@Test
	public void wallsMeetingAtACornerAreMitredWhereTheirSidesCross() {
		List<WallModel> walls = plan(200, 0, 0, 1000, 0, 1000, 1000).getAllWalls();
		// The outer sides (y = -100, x = 1100) and the inner sides (y = 100, x = 900) cross.
		assertCorners(walls.get(0), 1100, -100, 900, 100);
	}

	@Test
	public void wallsInOneLineKeepSquareEnds() {
		// With both walls on y = 0 there is no angle to mitre, so the joint at x = 1000 stays
		// square at y = ±100, half the 200 thickness, and the second wall's side keeps its full
		// 1000 length.
		List<WallModel> walls = plan(200, 0, 0, 1000, 0, 2000, 0).getAllWalls();
		assertCorners(walls.get(0), 1000, -100, 1000, 100);
		assertEquals(1000, walls.get(1).getWallSideLength(WallSideSelection.First), 0.01);
	}

	@Test
	public void roomFromFourWallsReportsItsInnerArea() {
		PlanModel plan = plan(200, 0, 0, 4000, 0, 4000, 3000, 0, 3000, 0, 0);
		List<RoomModel> rooms = plan.getAllDetectedRooms();
		assertEquals(1, rooms.size());
		// The centre lines enclose 4000 × 3000; taking 100 off each side leaves 3800 × 2800 =
		// 10,640,000.
		assertEquals(3800.0 * 2800.0, rooms.get(0).getSurface(), 1.0);
	}

	@Test
	public void aPointPastAWallsEndIsAsFarAsThatEndAndSnapsToTheWall() {
		PlanModel plan = plan(200, 0, 0, 4000, 0);
		WallModel wall = plan.getAllWalls().get(0);
		// Past either end the distance is measured to that end: (4100, 0) and (-100, 0) are each
		// 100 from the nearest end point.
		assertEquals(100, wall.getDistanceFromPoint(4100, 0), 0.01);
		assertEquals(100, wall.getDistanceFromPoint(-100, 0), 0.01);
		assertEquals(wall, plan.findNearestWall(4100, 0, 150, null));
	}
}
