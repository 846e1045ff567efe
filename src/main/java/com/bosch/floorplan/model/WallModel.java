/*
 * Models one straight wall between two shared PointModel vertices of a floor plan. It holds
 * persisted measurements, color, thickness, wall objects and notes, and derives geometry from its
 * points: center, vector, length, angle and four corner points, which become Android Paths for
 * drawing. fromJSON resolves point identifiers through a map, attaches the wall to both points and
 * computes internals, and toJSON writes the same keys back. Geometry flows from calculateInternals
 * to invalidateCorners, which sets square corners, and then to calculatePath, which trims corners
 * against neighbouring walls found through the points' wall identifiers and the WallsContainer.
 * Most mutators register an UndoEntry whose execute calls the matching setter with the old value.
 */
package com.bosch.floorplan.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.enums.WallTouchPos;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Point moves reach the wall through the PointModel listener callbacks below. compareTo orders
 * walls by getZOrder, so selected walls sort after connected ones, which sort after plain ones.
 */
public class WallModel implements PointModel.OnPointChangeListener, Comparable<WallModel> {
	private static final String TAG = "WallModel";

	/**
	 * The palette comes from Colors.array(), and its first entry serves as the default for new
	 * walls and for JSON without a color.
	 */
	public final static int[] wallColors = Colors.array();
	public static int getDefaultWallColor() {
		return wallColors[0];
	}

	// Instance fields //////////////////////////////////////////////////////////////////////////////

	final private UndoManager undoManager;


	// persistent data
	private String identifier;
	/**
	 * Both end points are shared PointModel instances; the wall registers itself with attachWall
	 * so the point's wall identifiers list it, which getWallsAtPoint relies on.
	 */
	private PointModel startPoint;
	private PointModel endPoint;
	private double thickness;
	/**
	 * Measured lengths of side 1 (ps1 to pe1) and side 2 (ps2 to pe2). Zero means unset; toJSON
	 * omits values that are not positive, and they are stored under the keys measureValue1 and
	 * measureValue2.
	 */
	private double measureLength1;
	private double measureLength2;
	private double measureStartArc;
	private double measureEndArc;
	/**
	 * A lock only takes effect while the matching length is positive, as isMeasureLock1 and
	 * isMeasureLock2 check.
	 */
	private boolean measureLock1;
	private boolean measureLock2;
	private double measureHeight1;
	private double measureHeight2;
	private boolean circular;
	private int color;

	private final ArrayList<WallObjectModel> allWallObjects;
	private final ArrayList<NoteModel> allNotes;


	// flags
	private boolean selected;
	private boolean connected;
	private boolean deleteFlag;


	// miscellaneous
	private CGPoint ps1, ps2, pe1, pe2;
	private CGPoint centerPoint;
	private double wallLength;
	/**
	 * wallArc is the direction of the start-to-end vector. orientedArc equals it except when
	 * wallArc lies in [π/2, 3π/2), where calculateInternals shifts it by π.
	 */
	private double wallArc;
	private double orientedArc;
	private CGVector wallVector;
	private CGVector normalizedVector;
	/**
	 * Angles between this wall and its neighbour at each end, set by calculatePath and reset to 0
	 * by invalidateCorners.
	 */
	private double endArc, startArc;
	/**
	 * Resolves neighbour identifiers in getWallsAtPoint; it is only set by the first constructor
	 * or by fromJSON.
	 */
	private WallsContainer wallsContainer;

	/**
	 * Cached drawing paths. They are rewound by invalidateCorners, and drawWallFillPath treats an
	 * empty fillPath as stale and rebuilds both.
	 */
	private final Path fillPath;
	private final Path strokePath;

	// Create//////////////////////////////////////////////////////////////////////////////////////

	public static WallModel fromJSON(final JSONObject jsonObj, final UndoManager undoManager, final int version, final HashMap<String, PointModel> allPoints, final WallsContainer wallsContainer, final File _imagesFolder) {
		// Returns null when jsonObj is null, when either point identifier is not in allPoints, or
		// when a getString key is missing and throws JSONException. Nothing is attached to the
		// points in those cases.
		WallModel wall = null;

		if (jsonObj != null) {
			try {
				wall = new WallModel(undoManager);

				wall.identifier = jsonObj.getString("identifier");
				// getString requires these keys, but an unknown identifier just gives null from
				// the map, which the check below handles.
				wall.startPoint = allPoints.get(jsonObj.getString("startPoint.identifier"));
				wall.endPoint = allPoints.get(jsonObj.getString("endPoint.identifier"));


				if (wall.startPoint == null || wall.endPoint == null) {
					wall = null;
				} else {
					// A missing color falls back to the default palette entry before Colors.opaque
					// is applied.
					wall.color = Colors.opaque(jsonObj.optInt("color", getDefaultWallColor()));

					// A missing thickness keeps the constructor default of 200.
					wall.thickness = jsonObj.optDouble("thickness", wall.thickness);
					wall.measureLength1 = jsonObj.optDouble("measureValue1", 0);
					wall.measureLength2 = jsonObj.optDouble("measureValue2", 0);
					wall.measureStartArc = jsonObj.optDouble("measureStartArc", 0);
					wall.measureEndArc = jsonObj.optDouble("measureEndArc", 0);
					wall.measureHeight1 = jsonObj.optDouble("measureHeight1", 0);
					wall.measureHeight2 = jsonObj.optDouble("measureHeight2", 0);
					wall.measureLock1 = jsonObj.optBoolean("measureLock1");
					wall.measureLock2 = jsonObj.optBoolean("measureLock2");
					wall.circular = jsonObj.optBoolean("circular");

					JSONArray jsonAllObjects = jsonObj.optJSONArray("objects");
					// Objects may be stored under either key; "objects" wins when both exist, and
					// it is the key toJSON writes.
					if (jsonAllObjects == null) {
						jsonAllObjects = jsonObj.optJSONArray("allObjects");
					}

					if (jsonAllObjects != null) {
						for (int i = 0; i < jsonAllObjects.length(); i++) {
							WallObjectModel object = WallObjectModel.fromJSON(jsonAllObjects.optJSONObject(i), undoManager, version);
							if (object != null) {
								wall.allWallObjects.add(object);
							}
						}
					}

					JSONArray jsonNotes = jsonObj.optJSONArray("notes");
					if (jsonNotes != null) {
						for (int i = 0; i < jsonNotes.length(); i++) {
							JSONObject subJson = jsonNotes.optJSONObject(i);
							NoteModel note = NoteModel.fromJSON(subJson, undoManager, version, _imagesFolder);
							if (note != null) {
								note.setWallIdentifier(wall.identifier);
								wall.allNotes.add(note);
								if (note.getNoteType() == NoteType.Todos) {
									for (NoteTodoModel todo : note.getTodos()) {
										todo.setWallIdentifier(wall.identifier);
									}
								}
							}
						}
					}

					// Version 0 data overrides any stored thickness with 200.
					if (version == 0) {
						wall.thickness = 200;
					}

					wall.wallsContainer = wallsContainer;
					// The wall is attached to its points only after both were resolved, so a
					// rejected wall never shows up in a point's identifier list.
					wall.startPoint.attachWall(wall);
					wall.endPoint.attachWall(wall);
					wall.calculateInternals();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				wall = null;
			}
		}

		return wall;
	}

	/**
	 * Create a new WallModel.
	 *
	 * @param startPoint first point of the wall
	 * @param endPoint   last point of the wall
	 * @param undoManager
	 */
	public WallModel(final PointModel startPoint, final PointModel endPoint, final boolean circular, final UndoManager undoManager, final WallsContainer wallsContainer) {
		// A null endPoint is replaced by a copy of startPoint, giving a zero-length wall:
		// calculateInternals then sets arc 0, and isValid stays false until a point moves.
		this(undoManager);

		identifier = JsonUtils.createIdentifier();
		this.startPoint = startPoint;
		this.startPoint.attachWall(this);
		this.endPoint = endPoint != null ? endPoint : startPoint.copy();
		this.endPoint.attachWall(this);
		this.wallsContainer = wallsContainer;
		calculateInternals();
	}

	/**
	 * Sets defaults only. identifier, points and container stay null, so geometry methods must not
	 * run until fromJSON or the other constructor fills them.
	 */
	public WallModel(final UndoManager undoManager) {

		this.undoManager = undoManager;

		this.thickness = 200;
		this.measureLength1 = 0.0;
		this.measureLength2 = 0.0;

		this.measureStartArc = 0.0;
		this.measureEndArc = 0.0;

		this.selected = false;
		this.connected = false;

		this.wallLength = 0.0;
		this.wallArc = 0.0;
		this.orientedArc = 0.0;
		this.normalizedVector = new CGVector(1.0, 0.0);

		this.endArc = 0.0;
		this.startArc = 0.0;

		this.fillPath = new Path();
		this.strokePath = new Path();

		this.color = getDefaultWallColor();

		this.allWallObjects = new ArrayList<>();
		this.allNotes = new ArrayList<>();
	}

	// Public////////////////////////////////////////////////////////////////////////////////////////

	public void addNote(final NoteModel note) {
		// Duplicates are ignored. The inverse entry removes the note again, and the delete flag is
		// cleared so a note re-added by undo counts as live.
		if (!allNotes.contains(note)) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Add note", UndoEntry.removeNote, note));
			}
			note.setDeleteFlag(false);
			allNotes.add(note);
		}
	}

	public void addObject(final WallObjectModel object) {
		if (!allWallObjects.contains(object)) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Add object", UndoEntry.removeObject, object));
			}
			allWallObjects.add(object);
		}
	}

	/**
	 * Gives the wall's direction as seen leaving the given point. Any point other than startPoint
	 * is treated as the end, and the angle is turned by π and kept below 2π: wallArc 0.5 gives
	 * 3.64 at the end, and wallArc 4.0 gives 0.86.
	 */
	public double arcFromPoint(final PointModel point) {
		double arc;

		if (point == startPoint) {
			arc = wallArc;
		} else {
			// Turn the endPoint of the wallSelection in the wall Arc +/- M_PI
			// starting point is always the start point of the wall!
			arc = wallArc + (wallArc < Math.PI ? Math.PI : -Math.PI);
		}

		return arc;
	}

	public void attachWallToPoints() {
		// Registers the wall with both points, so the points' wall identifiers include this one.
		startPoint.attachWall(this);
		endPoint.attachWall(this);
	}

	public void calculatePath() {
		// The paths are cleared first, so a zero-length wall ends with empty paths, and
		// drawWallFillPath will try again on the next draw.
		fillPath.rewind();
		strokePath.rewind();

		if (isValid()) {

			// At each end, minWall is the neighbour with the smallest angle from this wall's
			// outgoing direction and maxWall the one with the largest; both are null when the
			// point has no other wall.
			final WallModel[] minMaxStartWalls = getMinMaxWallsFromPoint(startPoint);
			final WallModel minStartWall = minMaxStartWalls[0];
			final WallModel maxStartWall = minMaxStartWalls[1];
			final WallModel[] minMaxEndWalls = getMinMaxWallsFromPoint(this.endPoint);
			final WallModel minEndWall = minMaxEndWalls[0];
			final WallModel maxEndWall = minMaxEndWalls[1];


										/*=========================*/
										/*recalculte the endpoints */
										/*=========================*/
			if (minStartWall != null && maxStartWall != null) {
				// Picks the neighbour's corner that faces this wall, which depends on whether the
				// neighbour starts or ends at the shared point.
				final CGPoint _ps1 = (startPoint == minStartWall.startPoint) ? minStartWall.ps1 : minStartWall.pe2;
				final CGPoint _ps2 = (startPoint == maxStartWall.startPoint) ? maxStartWall.ps2 : maxStartWall.pe1;
				// Each corner moves to where this wall's side line meets a neighbour's side line.
				// The square corners from invalidateCorners are the anchors, so calculateInternals
				// or invalidateCorners must run before this.
				this.ps1 = MathUtils.CGPointLineLineIntersection(this.ps1, normalizedVector, _ps2, maxStartWall.normalizedVector);
				this.ps2 = MathUtils.CGPointLineLineIntersection(this.ps2, normalizedVector, _ps1, minStartWall.normalizedVector);
				// startArc is wallArc minus the neighbour's direction leaving the shared point,
				// wrapped into [0, 2π). For example, wallArc 0 and a neighbour starting here at
				// 1.5 gives -1.5 + 2π ≈ 4.78.
				double arc = maxStartWall.wallArc;
				if (startPoint != maxStartWall.startPoint) {
					arc = (arc >= Math.PI) ? arc - Math.PI : arc + Math.PI;
				}
				this.startArc = this.wallArc - arc;
				if (this.startArc < 0.0) {
					this.startArc += Math.PI * 2.0;
				}
			}

			if (minEndWall != null && maxEndWall != null) {
				final CGPoint _pe2 = (endPoint == minEndWall.startPoint) ? minEndWall.ps1 : minEndWall.pe2;
				final CGPoint _pe1 = (endPoint == maxEndWall.startPoint) ? maxEndWall.ps2 : maxEndWall.pe1;

				this.pe1 = MathUtils.CGPointLineLineIntersection(this.pe1, normalizedVector, _pe2, minEndWall.normalizedVector);
				this.pe2 = MathUtils.CGPointLineLineIntersection(this.pe2, normalizedVector, _pe1, maxEndWall.normalizedVector);
				// At the end, the neighbour's arc is used as is when it also ends at this point;
				// otherwise it is turned by π.
				double arc = (endPoint == maxEndWall.endPoint) ? maxEndWall.wallArc : (maxEndWall.wallArc >= Math.PI) ? maxEndWall.wallArc - Math.PI : maxEndWall.wallArc + Math.PI;
				this.endArc = this.wallArc - arc;

				if (this.endArc < 0.0) {
					this.endArc += Math.PI * 2.0;
				}
			}


			// The fill polygon also passes through both centre-line end points, so it reads start,
			// ps1, pe1, end, pe2, ps2.
			fillPath.moveTo(startPoint.getX(), startPoint.getY());
			fillPath.lineTo(ps1.x, ps1.y);
			fillPath.lineTo(pe1.x, pe1.y);
			fillPath.lineTo(endPoint.getX(), endPoint.getY());
			fillPath.lineTo(pe2.x, pe2.y);
			fillPath.lineTo(ps2.x, ps2.y);
			fillPath.close();

			// The stroke draws side 1 and side 2. It closes across an end only when no neighbour
			// meets there; at a joint, moveTo leaves the edge open so adjoining walls merge
			// visually.
			strokePath.moveTo(ps1.x, ps1.y);
			strokePath.lineTo(this.pe1.x, this.pe1.y);
			if (minEndWall == null) {
				strokePath.lineTo(this.pe2.x, this.pe2.y);
			} else {
				strokePath.moveTo(this.pe2.x, this.pe2.y);
			}
			strokePath.lineTo(this.ps2.x, this.ps2.y);

			if (minStartWall == null) {
				strokePath.lineTo(ps1.x, ps1.y);
			}
		}
	}

	@Override
	public int compareTo(final WallModel rhs) {
		// Z order runs from 0 to 3, with higher values sorting later.
		final int l = getZOrder();
		final int r = rhs.getZOrder();
		return (l < r) ? -1 : (l == r) ? 0 : 1;
	}

	public void detachWallFromPoints() {
		startPoint.detachWall(this);
		endPoint.detachWall(this);
	}

	public void drawHelpLinesToPath(final Path path) {
	}

	public void drawThumbnailToPath(final Path path) {
		// Thumbnails use only the centre line, ignoring thickness and corners.
		path.moveTo(startPoint.getX(), startPoint.getY());
		path.lineTo(endPoint.getX(), endPoint.getY());
	}


	/**
	 * Appends the cached paths, rebuilding them first when empty. Either target may be null to
	 * skip it, and zero-length walls add nothing.
	 */
	public void drawWallFillPath(final Path fillPath, final Path strokePath) {
		if (isValid()) {
			if (this.fillPath.isEmpty()) {
				calculatePath();
			}
			if ( fillPath != null) {
				fillPath.addPath(this.fillPath);
			}
			if (strokePath != null) {
				strokePath.addPath(this.strokePath);
			}
		}
	}

	public void exchangeAllPoints(final PointModel point, final PointModel withPoint) {
		if (point != withPoint && withPoint != null) {
			// Grouping makes replacing both ends, when both are the same point, a single undo
			// step.
			undoManager.beginUndoGrouping();
			if (startPoint == point) {
				setStartPoint(withPoint);
			}
			if (endPoint == point) {
				setEndPoint(withPoint);
			}
			undoManager.endUndoGrouping();
		}
	}

	public PointModel findNearestPoint(final CGPoint position) {
		final double dist1 = startPoint.distanceToPosition(position);
		final double dist2 = endPoint.distanceToPosition(position);

		// Ties go to startPoint.
		return (dist1 <= dist2) ? startPoint : endPoint;
	}

	public ArrayList<NoteModel> getAllNotes () {
		// Returns the live list, so changes made through it bypass undo registration.
		return allNotes;
	}

	public List<NoteTodoModel> getAllOpenTodos() {
		final List<NoteTodoModel> todos = new ArrayList<>();
		for (NoteModel note : allNotes) {
			todos.addAll(note.getAllOpenTodos());
		}
		return todos;
	}

	public List<NoteTodoModel> getAllTodos() {
		final List<NoteTodoModel> todos = new ArrayList<>();
		for (NoteModel note : allNotes) {
			if (note.getNoteType() == NoteType.Todos){
				todos.addAll(note.getTodos());
			}
		}
		return todos;
	}

	public List<WallObjectModel> getAllWallObjects () {
		return allWallObjects;
	}

	public CGPoint getCenterPoint() {
		// setCenterPoint changes this object in place, so callers holding it see the new position.
		return centerPoint;
	}

	public double getDistanceFromPoint(final CGPoint point) {
		return getDistanceFromPoint(point.x, point.y);
	}

	public double getDistanceFromPoint(final float x, final float y) {
		// Perpendicular distance from the infinite line through both points. Its foot lies at l1
		// from the start, found by Pythagoras.
		final double distance = Math.abs(MathUtils.DistanceBetweenPointAndLine(x, y, startPoint.getPosition(), endPoint.getPosition()));

		final double distStart = startPoint.distanceToPosition(x, y);
		final double l1 = Math.sqrt(distStart * distStart - distance * distance);

		// beyond the end of the wall: distance to the end point
		if (l1 > wallLength) {
			return endPoint.distanceToPosition(x, y);
		}

		final double distEnd = endPoint.distanceToPosition(x, y);
		double l2 = Math.sqrt(distEnd * distEnd - distance * distance);
		// before the start of the wall: distance to the start point
		if (l2 > wallLength) {
			return distStart;
		}
		// Inside the wall's span the result is reduced by half the thickness and can be negative.
		// With wall (0,0)-(1000,0), thickness 200 and point (500,50), the distance is 50, l1 and
		// l2 are 500, and the result is 50 - 100 = -50. Point (1200,0) gives l1 = 1200 > 1000, so
		// it returns 200, the plain distance to the end.
		return distance - thickness / 2;
	}

	public double getEndArc() {
		return endArc;
	}

	public PointModel getEndPoint() {
		return endPoint;
	}

	public CGPoint getEndPosition() {
		return endPoint.getPosition();
	}

	public CGVector getEndVector() {
		// This vector runs from the centre to the end point, not from the start.
		return new CGVector(centerPoint, endPoint.getPosition());
	}

	public String getIdentifier() {
		return identifier;
	}

	public double getMeasureEndArc() {
		return this.measureEndArc;
	}

	public double getMeasureHeight1() {
		return measureHeight1;
	}

	public double getMeasureHeight2() {
		return measureHeight2;
	}

	public double getMeasureLength1() {
		return this.measureLength1;
	}

	public double getMeasureLength2() {
		return this.measureLength2;
	}

	public double getMeasureStartArc() {
		return this.measureStartArc;
	}

	public WallModel[] getMinMaxWallsFromPoint(final PointModel point) {
		// starting point is always the start point of the wall!
		final double arc = arcFromPoint(point);
		// Differences are wrapped into [0, 2π). Because of <= and >=, ties go to the wall later in
		// the list. With this wall at arc 0 and neighbours at 1.0 and 5.0, min is the 1.0 wall and
		// max the 5.0 wall. A single neighbour is returned as both min and max.
		double minDiffArc = Math.PI * 2.0;
		double maxDiffArc = 0.0;
		WallModel minWall = null;
		WallModel maxWall = null;

		final List<WallModel> walls = getWallsAtPoint(point);

		for (final WallModel wall : walls) {
			final double wArc = wall.arcFromPoint(point);
			double arcDiff = wArc - arc;
			if (arcDiff < 0.0) {
				arcDiff += Math.PI * 2.0;
			}
			if (arcDiff <= minDiffArc) {
				minWall = wall;
				minDiffArc = arcDiff;
			}
			if (arcDiff >= maxDiffArc) {
				maxWall = wall;
				maxDiffArc = arcDiff;
			}
		}

		return new WallModel[]{minWall, maxWall};
	}

	public CGVector getNormalizedVector() {
		return normalizedVector;
	}

	public NoteModel getNoteById(final String id) {
		// Null or empty ids return null without scanning.
		if (!TextUtils.isEmpty(id)) {
			for (NoteModel note : allNotes) {
				if (id.equals(note.getIdentifier())) {
					return note;
				}
			}
		}
		return null;
	}

	public double getOrientedArc() {
		return orientedArc;
	}

	public PointModel getOtherPoint(final PointModel point) {
		// Any point other than startPoint yields startPoint.
		return point == startPoint ? endPoint : startPoint;
	}

	public CGPoint getPe1() {
		return this.pe1;
	}

	public CGPoint getPe2() {
		return this.pe2;
	}

	public CGPoint getPs1() {
		return ps1;
	}

	public CGPoint getPs2() {
		return this.ps2;
	}

	public WallModel getRightmostWallFromPoint(final PointModel point) {

		WallModel rightmostWall = null;

		// Returns null unless the point lists more than one wall. The result is the neighbour with
		// the largest angle from this wall's direction, the same choice as maxWall in
		// getMinMaxWallsFromPoint.
		if (point.getWallIdentifiers().size() > 1) {
			final List<WallModel> walls = getWallsAtPoint(point);

			if (walls.size() == 1) {
				rightmostWall = walls.iterator().next();
			} else {
				final double arc = arcFromPoint(point);

				double maxDiffArc = 0.0;

				for (final WallModel wall : walls) {
					final double wArc = wall.arcFromPoint(point);
					double arcDiff = wArc - arc;
					if (arcDiff < 0.0) {
						arcDiff += Math.PI * 2.0;
					}
					if (arcDiff >= maxDiffArc) {
						rightmostWall = wall;
						maxDiffArc = arcDiff;
					}
				}
			}
		}

		return rightmostWall;
	}

	public double getStartArc() {
		return startArc;
	}

	public PointModel getStartPoint() {
		return startPoint;
	}

	public CGPoint getStartPosition() {
		return startPoint.getPosition();
	}

	public CGVector getStartVector() {
		return new CGVector(centerPoint, startPoint.getPosition());
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	public double getWallArc() {
		return wallArc;
	}

	public int getWallColor() {
		return color;
	}

	public double getWallLength() {
		return wallLength;
	}

	public List<WallModel> getWallsAtPoint(final PointModel point) {

		final ArrayList<WallModel> walls = new ArrayList<>();

		for (String wallIdentifier : point.getWallIdentifiers()) {
			// This wall is excluded by identifier, and identifiers the container cannot resolve
			// are skipped.
			if (!wallIdentifier.equals(identifier)) {
				final WallModel wall = wallsContainer.getWallWithIdentifier(wallIdentifier);
				if (wall != null) {
					walls.add(wall);
				}
			}
		}

		return walls;
	}

	public CGPoint getWallSideCenter(final WallSideSelection wallSide) {
		// Any side other than First or Second gives the wall's centre.
		return (wallSide == WallSideSelection.First) ? MathUtils.CGPointCenter(ps1, pe1) : (wallSide == WallSideSelection.Second) ? MathUtils.CGPointCenter(ps2, pe2) : centerPoint;
	}

	public double getWallSideLeftOffset(final WallSideSelection wallSide) {
		double offset = 0;

		if (wallSide == WallSideSelection.First) {
			// Maps pe1 into a frame whose origin is the end point, rotated by π - wallArc. The
			// negated x coordinate is then the corner's offset along the wall from that end.
			final Matrix transform = new Matrix();

			transform.preRotate((float) Math.toDegrees(-wallArc + Math.PI));
			transform.preTranslate(-this.getEndPoint().getX(), -this.getEndPoint().getY());

			float[] transformPt = new float[]{pe1.x,pe1.y};
			transform.mapPoints(transformPt);

			offset = -transformPt[0];
		} else if (wallSide == WallSideSelection.Second) {
			final Matrix transform = new Matrix();

			// Same as above for ps2, measured from the start point and rotated by -wallArc.
			transform.preRotate((float) Math.toDegrees(-wallArc));
			transform.preTranslate(-this.getStartPoint().getX(), -this.getStartPoint().getY());

			float[] transformPt = new float[]{ps2.x,ps2.y};
			transform.mapPoints(transformPt);

			offset = -transformPt[0];
		}

		return offset;
	}

	public double getWallSideLength(final WallSideSelection wallSide) {
		// Side lengths use the trimmed corners; other values give the centre-line length.
		return wallSide == WallSideSelection.First ? MathUtils.DistanceBetweenPoints(ps1, pe1) : wallSide == WallSideSelection.Second ? MathUtils.DistanceBetweenPoints(ps2, pe2) : wallLength;
	}

	public double getWallSideRightOffset(final WallSideSelection wallSide) {
		double offset = 0;

		if (wallSide == WallSideSelection.First) {
			final Matrix transform = new Matrix();

			// Offset of ps1 measured from the start point; side Second uses pe2 from the end
			// point, rotated by π.
			transform.preRotate((float) Math.toDegrees(-wallArc));
			transform.preTranslate(-this.getStartPoint().getX(), -this.getStartPoint().getY());

			float[] transformPt = new float[]{ps1.x,ps1.y};
			transform.mapPoints(transformPt);

			offset = -transformPt[0];
		} else if (wallSide == WallSideSelection.Second) {
			final Matrix transform = new Matrix();

			transform.preRotate((float) Math.toDegrees(-wallArc + Math.PI));
			transform.preTranslate(-this.getEndPoint().getX(), -this.getEndPoint().getY());

			float[] transformPt = new float[]{pe2.x,pe2.y};
			transform.mapPoints(transformPt);

			offset = -transformPt[0];
		}

		return offset;
	}

	public double getWallThickness() {
		return this.thickness;
	}

	public CGVector getWallVector() {
		return wallVector;
	}

	public boolean hasNotesOnWallSide(final WallSideSelection wallSide) {
		for (final NoteModel note : allNotes) {
			if (note.getWallSide() == wallSide) {
				return true;
			}
		}
		return false;
	}

	public boolean hasObjectsOnWallSide(final WallSideSelection wallSide) {
		for (final WallObjectModel object : allWallObjects) {
			// energy objects only count on their own side, all others on both sides
			if (object.objectType != WallObjectType.Energy || object.wallSide == wallSide) {
				return true;
			}
		}
		return false;
	}

	public NoteModel hitNoteTest(final CGPoint pt, final float maxDistance, final WallSideSelection wallSide) {
		for (NoteModel note : allNotes) {
			// Returns the first note on that side that reports a hit.
			if (note.getWallSide() == wallSide &&  note.hitTest(pt, maxDistance)) {
				return note;
			}
		}
		return null;
	}

	public WallTouchPos hitTest(final CGPoint pt, final float maxDistance, final boolean pointsOnly) {
		// Squared distances avoid a square root. The end point is tested before the start, so End
		// wins when both are within maxDistance.
		float dx = endPoint.getX() - pt.x;
		float dy = endPoint.getY() - pt.y;
		if (dx * dx + dy * dy <= maxDistance * maxDistance) {
			return WallTouchPos.End;
		} else {
			dx = startPoint.getX() - pt.x;
			dy = startPoint.getY() - pt.y;
			if (dx * dx + dy * dy <= maxDistance * maxDistance) {
				return WallTouchPos.Start;
			} else if (!pointsOnly) {
				// The body test uses getDistanceFromPoint, which subtracts half the thickness, so
				// any touch inside the drawn band counts as Wall.
				final double distance = getDistanceFromPoint(pt);
				if (distance <= maxDistance) {
					return WallTouchPos.Wall;
				}
			}
		}

		return WallTouchPos.None;
	}

	public void invalidateCorners() {
		fillPath.rewind();
		strokePath.rewind();
		// The perpendicular of wallVector is scaled to half the thickness (100 for the default
		// 200). It is added at each end for ps1 and pe1 and subtracted for ps2 and pe2, giving
		// square corners.
		final float dx = (float) (this.thickness / 2.0f);

		CGVector crossVector = MathUtils.CGVectorCrossProduct(wallVector);
		MathUtils.CGVectorWithLength(crossVector, dx);

		ps1 = MathUtils.CGPointFromPointAndVector(startPoint.getPosition(), crossVector);
		ps2 = MathUtils.CGPointFromPointSubVector(startPoint.getPosition(), crossVector);
		pe1 = MathUtils.CGPointFromPointAndVector(endPoint.getPosition(), crossVector);
		pe2 = MathUtils.CGPointFromPointSubVector(endPoint.getPosition(), crossVector);
		// Neighbour angles are cleared until calculatePath runs again.
		endArc = startArc = 0.0;
	}

	public boolean isAligned() {
		final float deltaX = Math.abs(startPoint.getX() - endPoint.getX());
		final float deltaY = Math.abs(startPoint.getY() - endPoint.getY());
		// Walls within 1 unit of horizontal or vertical count as aligned, and so do walls where
		// dx² - dy² is below 1. That catches exact diagonals like dx = dy = 300, but dx = 300, dy
		// = 299 gives 599 and does not count.
		boolean isAligned = deltaX < 1.0 || deltaY < 1.0;
		if (!isAligned) {
			isAligned = Math.abs(deltaX * deltaX - deltaY * deltaY) < 1.0;
		}
		return isAligned;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnectedWall(final WallModel otherWall) {
		// Compares PointModel identity, not positions, so two walls meeting at distinct points
		// with equal coordinates are not connected.
		return otherWall != null && (startPoint == otherWall.startPoint || startPoint == otherWall.endPoint ||
				endPoint == otherWall.startPoint || endPoint == otherWall.endPoint);
	}

	public boolean isMeasureLock1() {
		return measureLength1 > 0 && measureLock1;
	}

	public boolean isMeasureLock2() {
		return measureLength2 > 0 && measureLock2;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isShowBrackets1() {
		boolean showBrackets1 = false;
		// Brackets show when a measurement is set and differs from the drawn side by more than
		// 0.5. Measure 3000 against a side of 2999.2 differs by 0.8, so this returns true.
		if (measureLength1 != 0) {
			final double length = MathUtils.DistanceBetweenPoints(ps1, pe1);

			showBrackets1 = Math.abs(measureLength1 - length) > .5;
			if (showBrackets1) {
				Log.d(TAG, String.format("showBrackets1: measure:%f - length:%f", measureLength1, length));
			}
		}

		return showBrackets1;
	}

	public boolean isShowBrackets2() {
		boolean showBrackets2 = false;

		if (measureLength2 != 0) {
			final double length = MathUtils.DistanceBetweenPoints(ps2, pe2);
			showBrackets2 = Math.abs(measureLength2 - length) > .5;
			if (showBrackets2) {
				Log.d(TAG, String.format("showBrackets2: measure:%f - length:%f", measureLength2, length));
			}
		}

		return showBrackets2;
	}

	public boolean isValid() {
		// Only exact coincidence of the two positions makes a wall invalid.
		final boolean isEqual = startPoint.getPosition().equals(endPoint.getPosition());
		return !isEqual;
	}

	public void moveNote(final NoteModel note, final WallModel wall) {
		if (allNotes.contains(note) && wall != null) {
			// Registration is switched off so the target's addNote records no entry of its own. A
			// single moveNote entry on the target wall then moves the note back to this wall.
			undoManager.disableUndoRegistration();
			wall.addNote(note);
			undoManager.enableUndoRegistration();

			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(wall, "Move note", UndoEntry.moveNote, note, this));
			}
			// The note is taken out directly rather than through removeNote, so its delete flag is
			// not set.
			allNotes.remove(note);
		}
	}

	/**
	 * Mirrors moveNote for wall objects.
	 */
	public void moveObject(final WallObjectModel wallObject, final WallModel wall) {
		if (allWallObjects.contains(wallObject) && wall != null) {
			undoManager.disableUndoRegistration();
			wall.addObject(wallObject);
			undoManager.enableUndoRegistration();

			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(wall, "Move object", UndoEntry.moveObject, wallObject, this));
			}
			allWallObjects.remove(wallObject);
		}
	}

	public NoteModel noteWithIdentifier(final String _identifier) {
		for (NoteModel note : allNotes) {
			// Unlike getNoteById, there is no check for an empty id.
			if (note.getIdentifier().equals(_identifier)) {
				return note;
			}
		}
		return null;
	}

	@Override
	public void onInvalidateCorners(final PointModel point) {
		// Called when a shared point asks its walls to reset their corners, as setWallThickness
		// triggers.
		invalidateCorners();
	}

	@Override
	public void onPositionChanged(final PointModel point) {
		// Each position change of either point recomputes all derived geometry and resets the
		// corners.
		calculateInternals();
	}

	public CGVector orientedVector() {
		// Returns a copy of wallVector, reversed whenever orientedArc differs from wallArc.
		final CGVector orientedVector = new CGVector(wallVector);
		if (wallArc != orientedArc) {
			orientedVector.dx = -orientedVector.dx;
			orientedVector.dy = -orientedVector.dy;
		}
		return orientedVector;
	}

	public void removeNote(final NoteModel note) {
		if (allNotes.contains(note)) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove note", UndoEntry.addNote, note));
			}
			// Marks the note deleted before removing it; the undo entry re-adds it through
			// addNote, which clears the flag.
			note.setDeleteFlag(true);
			allNotes.remove(note);
		}
	}

	public void removeObject(final WallObjectModel wallObject) {
		if (allWallObjects.contains(wallObject)) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove object", UndoEntry.addObject, wallObject));
			}
			allWallObjects.remove(wallObject);
		}
	}

	public void resetFlags() {
		this.selected = false;
		this.connected = false;
		// Flags are cleared on both points too, which affects other walls sharing them.
		startPoint.resetFlags();
		endPoint.resetFlags();
	}

	public void setCenterPoint(final CGPoint _centerPoint) {
		setCenterPoint(_centerPoint.x, _centerPoint.y);
	}

	public void setCenterPoint(final float x, final float y) {
		this.centerPoint.set(x, y);

		undoManager.beginUndoGrouping();

		// The half-vector is kept, so the wall keeps its length and direction. Moving start (0,0)
		// and end (100,0) to centre (200,50) gives start (150,50) and end (250,50).
		final float dx = (endPoint.getX() - startPoint.getX()) / 2;
		final float dy = (endPoint.getY() - startPoint.getY()) / 2;
		startPoint.setPosition(centerPoint.x - dx, centerPoint.y - dy, false);
		endPoint.setPosition(centerPoint.x + dx, centerPoint.y + dy, false);
		// Notifications go out only after both positions are set, so listeners never see one point
		// moved and the other not.
		startPoint.postPositionChangedNotification();
		endPoint.postPositionChangedNotification();

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Move center point");
		}
		undoManager.endUndoGrouping();
	}

	public void setConnected(final boolean connected) {
		// Connection state is pushed to both points.
		this.connected = connected;
		startPoint.setConnected(connected);
		endPoint.setConnected(connected);
	}

	public void setDeleteFlag(final boolean deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public void setEndPoint(final PointModel point) {
		// The old point is kept for undo. When the old end equals the start point, it is not
		// detached, because the wall still uses it as its start.
		if (this.endPoint != point) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall endPoint", UndoEntry.setEndPoint, this.endPoint));
			}
			if (this.endPoint != startPoint) {
				this.endPoint.detachWall(this);
			}
			this.endPoint = point;
			this.endPoint.attachWall(this);
			calculateInternals();
		}
	}

	public void setMeasureEndArc(final double value) {
		if (value != measureEndArc) {
			if (undoManager.isUndoRegistrationEnabled()) {
				// The old value goes into the undo entry; the same pattern is used by the measure
				// setters below.
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureEndArc", UndoEntry.setMeasureEndArc, measureEndArc));
			}
			measureEndArc = value;
		}
	}

	public void setMeasureHeight1(final double _measureHeight1) {
		if (measureHeight1 != _measureHeight1) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureHeight1", UndoEntry.setMeasureHeight1, measureHeight1));
			}
			measureHeight1 = _measureHeight1;
		}
	}

	public void setMeasureHeight2(final double _measureHeight2) {
		if (measureHeight2 != _measureHeight2) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureHeight2", UndoEntry.setMeasureHeight2, measureHeight2));
			}
			measureHeight2 = _measureHeight2;
		}
	}

	public void setMeasureLength1(final double _measureLength1) {
		if (measureLength1 != _measureLength1) {
			// Grouping makes clearing the lock and changing the length a single undo step. A
			// length of 0 or less always clears the lock.
			undoManager.beginUndoGrouping();
			if (_measureLength1 <= 0) {
				setMeasureLock1(false);
			}
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, measureLength1));
			}
			measureLength1 = _measureLength1;
			undoManager.endUndoGrouping();
		}
	}

	public void setMeasureLength2(final double _measureLength2) {
		if (measureLength2 != _measureLength2) {
			undoManager.beginUndoGrouping();
			if (_measureLength2 <= 0) {
				setMeasureLock2(false);
			}
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength2", UndoEntry.setMeasureLength2, measureLength2));
			}
			measureLength2 = _measureLength2;
			undoManager.endUndoGrouping();
		}
	}

	public void setMeasureLock1(final boolean _measureLock1) {
		if (measureLock1 != _measureLock1) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLock1", UndoEntry.setMeasureLock1, measureLock1));
			}
			measureLock1 = _measureLock1;
		}
	}

	public void setMeasureLock2(final boolean _measureLock2) {
		if (measureLock2 != _measureLock2) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLock2", UndoEntry.setMeasureLock2, measureLock2));
			}
			measureLock2 = _measureLock2;
		}
	}

	public void setMeasureStartArc(final double value) {
		if (value != measureStartArc) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureStartArc, measureStartArc));
			}
			measureStartArc = value;
		}
	}

	public void setOrientedArc(final double orientedArc) {
		// Not undoable, and overwritten by the next calculateInternals.
		this.orientedArc = orientedArc;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
		this.startPoint.setSelected(selected);
		this.endPoint.setSelected(selected);
	}

	public void setStartPoint(final PointModel point) {
		if (this.startPoint != point) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall startPoint", UndoEntry.setStartPoint, this.startPoint));
			}
			if (this.startPoint != endPoint) {
				this.startPoint.detachWall(this);
			}
			this.startPoint = point;
			this.startPoint.attachWall(this);
			calculateInternals();
		}
	}

	public void setThickness(final double thickness) {
		// Unlike setWallThickness, this registers no undo and leaves corners and paths unchanged
		// until the next recompute.
		this.thickness = thickness;
	}

	public void setWallColor(final int color) {
		if (this.color != color) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color));
			}
			this.color = color;
		}
	}

	public void setWallThickness(final double _wallThickness) {
		if (this.thickness != _wallThickness) {
			if (undoManager.isUndoRegistrationEnabled()) {
				undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set wall thickness value", UndoEntry.setWallThickness, this.thickness));
			}
			this.thickness = _wallThickness;
			// Own geometry is recomputed first, then both points notify their listeners, so walls
			// sharing them reset their corners through onInvalidateCorners.
			calculateInternals();
			startPoint.postInvalidateCornersNotification();
			endPoint.postInvalidateCornersNotification();
		}
	}

	public JSONObject toJSON() {
		// Keys match those read by fromJSON. Values that are zero or negative, false flags, and
		// empty lists are left out, and the reader restores their defaults. A JSONException leaves
		// the object partly filled.
		final JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("identifier", identifier);
			jsonObj.put("startPoint.identifier", startPoint.getIdentifier());
			jsonObj.put("endPoint.identifier", endPoint.getIdentifier());
			jsonObj.put("color", color);

			jsonObj.put("thickness", thickness);

			if (measureLength1 > 0) {
				jsonObj.put("measureValue1", measureLength1);
			}
			if (measureLength2 > 0) {
				jsonObj.put("measureValue2", measureLength2);
			}

			if (measureHeight1 > 0) {
				jsonObj.put("measureHeight1", measureHeight1);
			}
			if (measureHeight2 > 0) {
				jsonObj.put("measureHeight2", measureHeight2);
			}


			if (measureLength1 > 0 && measureLock1) {
				jsonObj.put("measureLock1", true);
			}

			if (measureLength2 > 0 && measureLock2) {
				jsonObj.put("measureLock2", true);
			}
			jsonObj.put("measureStartArc", measureStartArc);
			jsonObj.put("measureEndArc", measureEndArc);

			if (circular) {
				jsonObj.put("circular", circular);
			}

			if (allWallObjects.size() > 0) {
				final JSONArray array = new JSONArray();
				for (WallObjectModel object : allWallObjects) {
					array.put(object.toJSON());
				}
				jsonObj.put("objects", array);
			}
			if (allNotes.size() > 0) {
				final JSONArray array = new JSONArray();
				for (NoteModel note : allNotes) {
					array.put(note.toJSON());
				}
				jsonObj.put("notes", array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	public String toString() {
		// The identifier is printed after a literal 0x prefix.
		return String.format("<WallModel: 0x%s %s - %s>", identifier, MathUtils.StringFromCGPoint(startPoint.getPosition()), MathUtils.StringFromCGPoint(endPoint.getPosition()));
	}

	// Private //////////////////////////////////////////////////////////////////////////////////////

	private void calculateInternals() {

		// Centre, vector and length come straight from the two points.
		centerPoint = new CGPoint((startPoint.getX() + endPoint.getX()) / 2.0f, (startPoint.getY() + endPoint.getY()) / 2.0f);
		wallVector = new CGVector(startPoint.getPosition(), endPoint.getPosition());
		wallLength = MathUtils.CGVectorLength(wallVector);
		// A zero-length wall gets arc 0 and a unit x vector, so normalisation never divides by
		// zero.
		if (wallLength <= 0.0) {
			wallArc = 0.0;
			orientedArc = 0.0;
			normalizedVector = new CGVector(1.0, 0.0);
		} else {
			normalizedVector = new CGVector(wallVector);
			MathUtils.CGVectorMultiply(this.normalizedVector, 1.0 / wallLength);

			orientedArc = wallArc = MathUtils.ArcFromVector(wallVector, wallLength);
			// For example, wallArc 2.0 gives orientedArc ≈ 5.14 and wallArc 4.0 gives ≈ 0.86;
			// other angles stay unchanged.
			if (orientedArc >= Math.PI / 2.0 && orientedArc < Math.PI) {
				orientedArc += Math.PI;
			} else if (wallArc >= Math.PI && wallArc < Math.PI * 1.5) {
				orientedArc -= Math.PI;
			}
		}
		// This resets corners and clears the paths, so the trimmed joints only come back once
		// calculatePath runs, which drawWallFillPath does lazily.
		invalidateCorners();
	}

	private int getZOrder() {
		// The order is 3 when selected, 2 when connected and aligned, 1 when only connected, and 0
		// otherwise.
		return isSelected() ? 3 : ((isConnected() && isAligned()) ? 2 : ((isConnected() && !isSelected()) ? 1 : 0));
	}

	//Private Class/////////////////////////////////////////////////////////////////////////////////

	private class UndoEntry implements UndoManager.IUndoEntry {
		/**
		 * The codes only need to be distinct, since each picks the setter that execute calls.
		 */
		public final static int setStartPoint = 9;
		public static final int setEndPoint = 8;
		public static final int removeObject = 5;
		public static final int removeNote = 4;
		public static final int addNote = 6;
		public static final int addObject = 7;
		public static final int setWallColor = 10;
		public final static int setMeasureEndArc = 12;
		public final static int setMeasureStartArc = 11;
		public static final int setMeasureHeight2 = 14;
		public static final int setMeasureHeight1 = 13;
		public static final int setMeasureLength1 = 1;
		public static final int setMeasureLength2 = 2;
		public static final int moveNote = 15;
		public static final int moveObject = 16;
		public static final int setWallThickness = 3;
		public static final int setMeasureLock1 = 17;
		public static final int setMeasureLock2 = 18;

		private final String actionName;
		private final int action;
		private final WallModel target;
		/**
		 * data[0] holds the old value or item. For move actions, data[1] is the wall to move it
		 * back to.
		 */
		private final Object[] data;

		public UndoEntry(final WallModel target, final String actionName, final int action, final Object... data) {
			this.target = target;
			this.actionName = actionName;
			this.action = action;
			this.data = data;
		}

		@Override
		public void execute() {
			// Execution goes through the public methods, so each applied entry registers its own
			// inverse whenever registration is enabled. An unknown code does nothing.
			switch (action) {
				case addNote:
					target.addNote((NoteModel) data[0]);
					break;
				case addObject:
					target.addObject((WallObjectModel) data[0]);
					break;
				case removeNote:
					target.removeNote((NoteModel) data[0]);
					break;
				case removeObject:
					target.removeObject((WallObjectModel) data[0]);
					break;
				case setStartPoint:
					target.setStartPoint((PointModel) data[0]);
					break;
				case setEndPoint:
					target.setEndPoint((PointModel) data[0]);
					break;
				case setWallColor:
					// Values were boxed by the varargs constructor, so they are unboxed from
					// Integer, Double or Boolean here.
					target.setWallColor((Integer) data[0]);
					break;
				case setMeasureStartArc:
					target.setMeasureStartArc((Double)data[0]);
					break;
				case setMeasureEndArc:
					target.setMeasureEndArc((Double)data[0]);
					break;
				case setMeasureHeight2:
					target.setMeasureHeight2((Double) data[0]);
					break;
				case setMeasureHeight1:
					target.setMeasureHeight1((Double) data[0]);
					break;
				case setMeasureLength1:
					target.setMeasureLength1((Double) data[0]);
					break;
				case setMeasureLength2:
					target.setMeasureLength2((Double) data[0]);
					break;
				case moveNote:
					// The target is the wall that received the item, so this moves it back to the
					// original wall.
					target.moveNote((NoteModel)data[0], (WallModel)data[1]);
					break;
				case moveObject:
					target.moveObject((WallObjectModel)data[0], (WallModel)data[1]);
					break;
				case setWallThickness:
					target.setWallThickness((Double)data[0]);
					break;
				case setMeasureLock1:
					target.setMeasureLock1((Boolean)data[0]);
					break;
				case setMeasureLock2:
					target.setMeasureLock2((Boolean)data[0]);
					break;
			}
		}

		@Override
		public String getActionName() {
			return actionName;
		}
	}
}
