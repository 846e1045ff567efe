/*
 * Holds one floor plan's editable state: walls keyed by identifier and their shared end points,
 * notes, plan objects, measure lines, an optional draft background image and the saved view
 * settings. It reads and writes all of this as JSON. The methods that add, remove or replace items
 * push an inverse UndoEntry onto the plan's lazily created UndoManager while registration is
 * enabled. Compound edits such as split, merge, wall removal and setting a measured length run
 * their steps inside one undo group. The walls map and the insert-walls list are handed to a
 * WallsContainer, which resolves the wall identifiers that points hold and runs room detection;
 * its result is cached until the undo stack changes.
 */
package com.bosch.floorplan.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bosch.floorplan.enums.LineTouchPos;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.enums.WallTouchPos;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.formatters.ImageFormatter;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plans sort by name through compareTo. The plan also registers itself with its own UndoManager to
 * stamp undo dates when a group closes and to drop the room cache when the stack changes.
 */
public class PlanModel implements Comparable<PlanModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {

    /**
     * toJSON always writes this number. fromJSON first passes the file's own version to every
     * child parser, then overwrites the plan's version with this value once parsing ends.
     */
    private final static int CONST_PLAN_DATA_VERSION = 1;
    /**
     * Final and changed in place through set(), so callers holding the object from
     * getDraftPosition see every later move.
     */
    private final CGPoint draftPosition = new CGPoint();
    /**
     * Filled lazily from the image file by getDraftImageSize and zeroed by resetDraftImageSize;
     * draftSizeDetermined says whether it is current.
     */
    private final CGSize draftSize = new CGSize();
    private String identifier;
    private int version;
    private String projectIdentifier;
    private String name;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * Walls still being drawn. They are shared with wallsContainer and their end points appear in
     * getAllPoints, but toJSON does not write them.
     */
    private final List<WallModel> insertWalls;
    private MeasureLineModel insertMeasureLine;
    /**
     * Insertion-ordered map from wall identifier to wall, so iteration order in hit tests, bounds
     * and JSON output stays stable. The same instance is shared with wallsContainer.
     */
    private final LinkedHashMap<String, WallModel> allWalls;
    private final List<MeasureLineModel> allMeasureLines;
    private final WallsContainer wallsContainer;
    private final List<NoteModel> allNotes;
    private final List<PlanObjectModel> allPlanObjects;
    private float draftScale;
    private float draftVisibility;
    private String draftImageIdentifier;
    private boolean gridVisible;
    private float zoomScale;
    private float contentWidth;
    private float contentHeight;
    private CGPoint contentOffset;
    private File imagesFolder;
    private Bitmap thumbImage;
    /**
     * Created on the first getUndoManager call. Several methods use this field directly rather
     * than the getter, so they expect the manager to exist already.
     */
    private UndoManager undoManager;
    private boolean isDeleted;
    private boolean modified;
    /**
     * False until the draft image's pixel size has been read from disk; reset whenever the image
     * changes.
     */
    private boolean draftSizeDetermined;
    /**
     * Rooms found by wallsContainer; null means they must be computed again on the next
     * getAllDetectedRooms call.
     */
    private List<RoomModel> allDetectedRooms;
    /**
     * Timestamp that moves with the undo history. Each closed undo group records the previous
     * value so undoing restores it.
     */
    private Date undoDate;
    private boolean dontShowBracketsMessage;
    /**
     * Supplies AppSettings to setMeasureLength and receives the brackets and unlock notifications.
     * When it is null those settings and notifications are skipped.
     */
    private ShowBracketsNotificationListener showBracketsNotificationListener;

    /**
     * Builds a plan from its JSON form and returns null for a null object or on any JSONException,
     * for example when "identifier" is missing. Child models are parsed in a fixed order: points,
     * walls, view state, draft image, notes, objects and measure lines.
     */
    public static PlanModel fromJSON(JSONObject jsonObj, float screenScale, File _imagesFolder) {
        PlanModel plan = null;
        if (jsonObj != null) {
            try {
                plan = new PlanModel();
                plan.imagesFolder = _imagesFolder;
                UndoManager undoManager = plan.getUndoManager();
                // Undo registration is off while the models are built, so loading a file leaves
                // nothing to undo. It is turned back on once every section has been read.
                undoManager.disableUndoRegistration();
                plan.identifier = jsonObj.getString("identifier");
                plan.version = jsonObj.optInt("version", 1);
                plan.name = jsonObj.optString("name");
                plan.createdDate = JsonUtils.dateFromRfc3339(jsonObj.optString("createdDate"));
                plan.modifiedDate = JsonUtils.dateFromRfc3339(jsonObj.optString("modifiedDate"));
                // undoDate starts equal to modifiedDate, the same pairing that newInstance and
                // clearUndoStack set up.
                plan.undoDate = plan.modifiedDate;
                plan.setModifiedDate(plan.modifiedDate);
                // Points are read before walls and collected by identifier. The map is passed to
                // WallModel.fromJSON so walls are built against the point objects already created.
                JSONArray points = jsonObj.optJSONArray("points");
                HashMap<String, PointModel> allPoints = new HashMap<>();
                if (points != null) {
                    for (int i = 0; i < points.length(); i++) {
                        JSONObject pointObj = points.optJSONObject(i);
                        PointModel point = PointModel.fromJSON(pointObj, undoManager, plan.version);
                        // Entries the point parser rejects (null) are skipped rather than failing
                        // the whole load.
                        if (point != null) {
                            allPoints.put(point.getIdentifier(), point);
                        }
                    }
                }
                JSONArray walls = jsonObj.optJSONArray("walls");
                if (walls != null) {
                    for (int i = 0; i < walls.length(); i++) {
                        JSONObject wallObj = walls.optJSONObject(i);
                        WallModel wall = WallModel.fromJSON(wallObj, undoManager, plan.version, allPoints, plan.wallsContainer, _imagesFolder);
                        plan.allWalls.put(wall.getIdentifier(), wall);
                    }
                }
                plan.gridVisible = jsonObj.optBoolean("gridVisible", false);
                plan.zoomScale = (float) jsonObj.optDouble("zoomScale", 1.0);
                // The content offset is stored as a string, while the draft position below is
                // stored as a JSON object; each uses its matching JsonUtils helper.
                plan.contentOffset = JsonUtils.CGPointFromString(jsonObj.optString("contentOffset"));
                JSONObject contentSize = jsonObj.optJSONObject("contentSize");
                if (contentSize != null) {
                    plan.contentWidth = (float) contentSize.optDouble("width", 0.0);
                    plan.contentHeight = (float) contentSize.optDouble("height", 0.0);
                }
                plan.draftImageIdentifier = jsonObj.optString("draftImageIdentifier");
                // optString returns an empty string for a missing key, so the draft settings are
                // read only when the file names a draft image.
                if (!TextUtils.isEmpty(plan.draftImageIdentifier)) {
                    plan.draftVisibility = (float) jsonObj.optDouble("draftVisibility", 0.0);
                    plan.draftScale = (float) jsonObj.optDouble("draftScale", 1.0);
                    // draftPosition wins when present. A file with only draftOffset has that
                    // offset converted to a position, which needs draftScale to be assigned first,
                    // as it is on the line above.
                    if (jsonObj.has("draftPosition") || !jsonObj.has("draftOffset")) {
                        CGPoint position = JsonUtils.CGPointFromJson(jsonObj.optJSONObject("draftPosition"));
                        plan.setDraftPosition(position);
                    } else {
                        CGPoint offset = JsonUtils.CGPointFromJson(jsonObj.optJSONObject("draftOffset"));
                        plan.setDraftPosition(plan.convertOffsetToPosition(offset, screenScale));
                    }
                }
                JSONArray jsonAllNotes = jsonObj.optJSONArray("notes");
                if (jsonAllNotes != null) {
                    for (int i = 0; i < jsonAllNotes.length(); i++) {
                        JSONObject noteObj = jsonAllNotes.optJSONObject(i);
                        NoteModel noteObject = NoteModel.fromJSON(noteObj, undoManager, plan.version, _imagesFolder);
                        if (noteObject != null) {
                            plan.allNotes.add(noteObject);
                        }
                    }
                }
                JSONArray jsonObjects = jsonObj.optJSONArray("objects");
                if (jsonObjects != null) {
                    for (int i = 0; i < jsonObjects.length(); i++) {
                        JSONObject objectObj = jsonObjects.optJSONObject(i);
                        PlanObjectModel planObject = PlanObjectModel.fromJSON(objectObj, undoManager, plan.version);
                        if (planObject != null) {
                            plan.allPlanObjects.add(planObject);
                        }
                    }
                }
                JSONArray jsonMeasureLines = jsonObj.optJSONArray("measureLines");
                if (jsonMeasureLines != null) {
                    for (int i = 0; i < jsonMeasureLines.length(); i++) {
                        JSONObject measureLineObj = jsonMeasureLines.optJSONObject(i);
                        MeasureLineModel measureLine = MeasureLineModel.fromJSON(measureLineObj, undoManager, plan.version);
                        if (measureLine != null) {
                            plan.allMeasureLines.add(measureLine);
                        }
                    }
                }
                undoManager.enableUndoRegistration();
                // After loading, the plan reports the current data version, so a later save writes
                // the current format.
                plan.version = CONST_PLAN_DATA_VERSION;
                plan.dontShowBracketsMessage = jsonObj.optBoolean("dontShowBracketsMessage");
            } catch (JSONException e) {
                e.printStackTrace();
                plan = null;
            }
        }
        return plan;
    }

    /**
     * setModified(true) stamps modifiedDate with the current time, which is then copied to
     * createdDate, so a new plan starts with equal created, modified and undo dates.
     */
    public static PlanModel newInstance(String name) {
        PlanModel plan = new PlanModel();
        plan.setName(name);
        plan.setModified(true);
        plan.setCreatedDate(plan.getModifiedDate());
        plan.setContentOffset(new CGPoint(1443, 1020));
        plan.undoDate = plan.modifiedDate;
        return plan;
    }

    /**
     * Private, so plans come only from newInstance or fromJSON. wallsContainer receives the very
     * map and list this plan mutates, so it sees every later wall change without being told.
     */
    private PlanModel() {
        identifier = JsonUtils.createIdentifier();
        allWalls = new LinkedHashMap<>();
        allNotes = new ArrayList<>();
        allMeasureLines = new ArrayList<>();
        allPlanObjects = new ArrayList<>();
        insertWalls = new ArrayList<>();
        wallsContainer = new WallsContainer(allWalls, insertWalls);

        gridVisible = false;
        zoomScale = 1.0f;
        contentOffset = new CGPoint();
        draftVisibility = 0;
    }

    /**
     * Does nothing when the line is already present, as tested by equals. The inverse
     * removeMeasureLine entry is registered before the list changes.
     */
    public void addMeasureLine(MeasureLineModel measureLine) {
        if (!allMeasureLines.contains(measureLine)) {
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Add measure line", UndoEntry.removeMeasureLine, measureLine));
            }
            allMeasureLines.add(measureLine);
        }
    }

    /**
     * The delete flag is cleared here and set again by removeNote, so a note restored by undo is
     * no longer marked deleted.
     */
    public void addNote(NoteModel note) {
        if (!allNotes.contains(note)) {
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Add note", UndoEntry.removeNote, note));
            }
            note.setDeleteFlag(false);
            allNotes.add(note);
        }
    }

    /**
     * Same body as addWall(WallModel) but with a different inverse: undo here calls
     * removeOnlyWall, which only detaches the wall. Undo of addWall calls removeWall, which may
     * also merge neighbours. attachWallToPoints registers the wall with its end points so that the
     * connected-wall lookups find it.
     */
    public void addOnlyWall(WallModel wall) {
        if (!allWalls.containsKey(wall.getIdentifier())) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Add only wall", UndoEntry.removeOnlyWall, wall));
            }
            wall.setDeleteFlag(false);
            wall.attachWallToPoints();
            allWalls.put(wall.getIdentifier(), wall);
        }
    }

    public void addPlanObject(PlanObjectModel planObject) {
        if (!allPlanObjects.contains(planObject)) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Add object", UndoEntry.removePlanObject, planObject));
            }
            allPlanObjects.add(planObject);
        }
    }

    public void addWall(WallModel wall) {
        if (!allWalls.containsKey(wall.getIdentifier())) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Add wall", UndoEntry.removeWall, wall));
            }
            wall.setDeleteFlag(false);
            wall.attachWallToPoints();
            allWalls.put(wall.getIdentifier(), wall);
        }
    }

    /**
     * Both splits and the add share one undo group, so a single undo reverts all three. splitWall
     * ignores a null wall or a point that is already that wall's end, so either split wall may be
     * null. Nothing happens when the wall's identifier is already in the plan.
     */
    public void addWall(WallModel wall, WallModel startSplitWall, WallModel endSplitWall) {
        if (allWalls.get(wall.getIdentifier()) == null) {
            undoManager.beginUndoGrouping();
            splitWall(startSplitWall, wall.getStartPoint());
            splitWall(endSplitWall, wall.getEndPoint());
            addOnlyWall(wall);
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.setActionName("Add wall and split");
            }
            undoManager.endUndoGrouping();
        }
    }

    public void calculateAllWallCorners() {
        Collection<WallModel> walls = allWalls.values();
        for (WallModel wall : walls) {
            wall.calculatePath();
        }
    }

    /**
     * Empties the undo history. Registration is switched off around setUndoDate so that no new
     * entry lands on the emptied stack.
     */
    public void clearUndoStack() {
        if (undoManager != null) {
            undoManager.removeAllActions();
            undoManager.disableUndoRegistration();
            setUndoDate(modifiedDate);
            undoManager.enableUndoRegistration();
        }
    }

    @Override
    public int compareTo(PlanModel another) {
        // A null argument sorts before this plan.
        return another != null ? name.compareTo(another.name) : 1;
    }

    public MeasureLineModel createMeasureLineWithStartPoint(CGPoint startPoint, CGPoint endPoint) {
        return new MeasureLineModel(startPoint, endPoint, getUndoManager());
    }

    public NoteModel createNoteAtPosition(CGPoint position, NoteType noteType) {
        return new NoteModel(position, noteType, getUndoManager(), imagesFolder);
    }

    public PlanObjectModel createPlanObjectAtPosition(CGPoint position, PlanObjectType objectType) {
        return new PlanObjectModel(position, objectType, undoManager);
    }

    public PointModel createPointWithPosition(CGPoint position) {
        return new PointModel(position, getUndoManager());
    }

    /**
     * The bounds come back padded and widened to a width-to-height ratio of about the square root
     * of two, matching the bitmap. For thumbImageSize 200 the bitmap is 200 by 141, since 200 /
     * 1.414 is truncated to an int. The path is moved so the bounds' top-left sits at the origin,
     * then scaled so the bounds' width fills the bitmap.
     */
    public Bitmap createThumbImage(float thumbImageSize) {
        Path path = new Path();
        RectF bounds = calculateBoundsAndPath(path, true);
        float w = thumbImageSize;
        float h = w / 1.414f;
        float scale = thumbImageSize / bounds.width();
        Matrix transform = new Matrix();
        // preScale followed by preTranslate makes the matrix scale times translate, so each point
        // is first translated and then scaled.
        transform.preScale(scale, scale);
        transform.preTranslate(-bounds.left, -bounds.top);
        path.transform(transform);
        Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF202020);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * The wall is built against this plan's container but not added to it; the caller still has to
     * pass it to addWall or addOnlyWall. It starts selected and connected, with the given colour
     * and thickness.
     */
    public WallModel createWallWithStartPoint(PointModel startPoint, PointModel endPoint, boolean circular, int color, float wallThickness) {
        WallModel wall = new WallModel(startPoint, endPoint, circular, getUndoManager(), wallsContainer);
        wall.setSelected(true);
        wall.setConnected(true);
        wall.setWallColor(color);
        wall.setWallThickness(wallThickness);
        return wall;
    }

    /**
     * The draft identifier is cleared and the cached size reset even when there is no images
     * folder and no file is deleted.
     */
    public void deleteDraftImageFile() {
        if (imagesFolder != null) {
            if (!TextUtils.isEmpty(draftImageIdentifier)) {
                File imageFile = getDraftImageFile();
                BitmapUtils.deleteImageFiles(imageFile);
            }
        }
        draftImageIdentifier = null;
        resetDraftImageSize();
    }

    /**
     * Loading is handed to ImageFormatter, which uses the images folder and current draft
     * identifier; listener receives that loader's callbacks.
     */
    public void displayDraftImage(ImageView imageView, ImageLoadingListener listener) {
        ImageFormatter.displayImage(imagesFolder, draftImageIdentifier, imageView, listener);
    }

    /**
     * The connected walls are collected before any change, so the loop works on a fixed snapshot.
     * A wall whose isValid check fails after the swap is removed through removeWall, which may
     * merge its neighbours. All of it forms one undo group. Nothing happens when both points are
     * the same or the replacement is null.
     */
    public void exchangeAllPoints(PointModel point, PointModel withPoint) {
        if (point != withPoint && withPoint != null) {
            UndoManager undoManager = getUndoManager();
            undoManager.beginUndoGrouping();
            List<WallModel> connectedWalls = getConnectedWallsForPoint(point, null);
            for (WallModel wall : connectedWalls) {
                wall.exchangeAllPoints(point, withPoint);
                if (!wall.isValid()) {
                    removeWall(wall);
                }
            }
            undoManager.endUndoGrouping();
        }
    }

    public PointModel findNearestPoint(CGPoint position, float maxDistance, PointModel ignorePoint) {
        return findNearestPoint(position.x, position.y, maxDistance, ignorePoint);
    }

    /**
     * Only end points of walls in the plan are searched; points of insert walls are not. The
     * search starts at maxDistance + 1 and the final test is <=, so a point exactly at the limit
     * is still returned. With maxDistance 10, a point at distance 10 passes 10 < 11 and then 10 <=
     * 10. A point shared by several walls is measured once per wall, which does not change the
     * result.
     */
    public PointModel findNearestPoint(float x, float y, float maxDistance, PointModel ignorePoint) {
        double nearestDistance = 1 + maxDistance;
        PointModel nearestPoint = null;
        for (WallModel wall : allWalls.values()) {
            if (wall.getStartPoint() != ignorePoint) {
                double dist1 = wall.getStartPoint().distanceToPosition(x, y);
                if (dist1 < nearestDistance) {
                    nearestDistance = dist1;
                    nearestPoint = wall.getStartPoint();
                }
            }
            if (wall.getEndPoint() != ignorePoint) {
                double dist2 = wall.getEndPoint().distanceToPosition(x, y);
                if (dist2 < nearestDistance) {
                    nearestDistance = dist2;
                    nearestPoint = wall.getEndPoint();
                }
            }
        }
        if (nearestDistance <= maxDistance) {
            return nearestPoint;
        }
        return null;
    }

    public WallModel findNearestWall(CGPoint position, float maxDistance, PointModel ignorePoint) {
        return findNearestWall(position.x, position.y, maxDistance, ignorePoint);
    }

    /**
     * Unlike findNearestPoint, the limit is strict, so a wall exactly maxDistance away is not
     * returned. With an ignorePoint, every wall that touches a wall attached to that point is
     * skipped as well. With a null ignorePoint, all walls are considered.
     */
    public WallModel findNearestWall(float x, float y, float maxDistance, PointModel ignorePoint) {
        double nearestDistance = maxDistance;
        WallModel nearestWall = null;
        List<WallModel> dependedWalls = dependedWallsForPoint(ignorePoint);
        for (WallModel wall : allWalls.values()) {
            if (dependedWalls != null && dependedWalls.contains(wall)) {
                continue;
            }
            double distance = wall.getDistanceFromPoint(x, y);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestWall = wall;
            }
        }
        return nearestWall;
    }

    /**
     * Room detection runs at most once per undo-stack change; undoStackChangedNotification clears
     * the cache.
     */
    public List<RoomModel> getAllDetectedRooms() {
        if (allDetectedRooms == null) {
            allDetectedRooms = wallsContainer.roomDetection();
        }
        return allDetectedRooms;
    }

    public List<MeasureLineModel> getAllMeasureLines() {
        // Returns the backing list itself, so items added or removed through it skip undo
        // registration.
        return allMeasureLines;
    }

    public List<NoteModel> getAllNotes() {
        return allNotes;
    }

    public List<NoteTodoModel> getAllOpenTodos() {
        List<NoteTodoModel> todos = new ArrayList<>();
        for (NoteModel note : allNotes) {
            todos.addAll(note.getAllOpenTodos());
        }
        Collection<WallModel> allWalls = this.allWalls.values();
        for (WallModel wall : allWalls) {
            todos.addAll(wall.getAllOpenTodos());
        }
        return todos;
    }

    public List<PlanObjectModel> getAllPlanObjects() {
        return allPlanObjects;
    }

    /**
     * End points of insert walls and of placed walls are merged by identifier, so a point shared
     * by several walls appears once. HashMap.values() is not a List, so the result is always a
     * fresh ArrayList in hash order.
     */
    public List<PointModel> getAllPoints() {
        HashMap<String, PointModel> allPoints = new HashMap<>();
        PointModel point;
        for (WallModel wall : insertWalls) {
            point = wall.getStartPoint();
            allPoints.put(point.getIdentifier(), point);
            point = wall.getEndPoint();
            allPoints.put(point.getIdentifier(), point);
        }
        Collection<WallModel> walls = allWalls.values();
        for (WallModel wall : walls) {
            point = wall.getStartPoint();
            allPoints.put(point.getIdentifier(), point);
            point = wall.getEndPoint();
            allPoints.put(point.getIdentifier(), point);
        }
        Collection<PointModel> coll = allPoints.values();
        return coll instanceof List ? (List<PointModel>) coll : new ArrayList<>(coll);
    }

    public List<NoteTodoModel> getAllTodos() {
        List<NoteTodoModel> todos = new ArrayList<>();
        for (NoteModel note : allNotes) {
            if (note.getNoteType() == NoteType.Todos) {
                todos.addAll(note.getTodos());
            }
        }
        Collection<WallModel> allWalls = this.allWalls.values();
        for (WallModel wall : allWalls) {
            todos.addAll(wall.getAllTodos());
        }
        return todos;
    }

    public List<WallModel> getAllWalls() {
        Collection<WallModel> coll = allWalls.values();
        // LinkedHashMap values are not a List either, so callers always get a copy in insertion
        // order. That copy can be iterated while walls are added or removed.
        return coll instanceof List ? (List<WallModel>) coll : new ArrayList<>(coll);
    }

    public RectF getBounds() {
        // Same padded, square-root-of-two box as the thumbnail, but built from the wall fill
        // outlines; the temporary path is thrown away.
        return calculateBoundsAndPath(null, false);
    }

    /**
     * Unions three things: the unpadded wall bounds, the rotated footprint of every Stairs object,
     * and a 50 by 50 square centred on each note whose type the export settings include. The rect
     * serves first as scratch space and finally as the result.
     */
    public RectF getBoundsWithExportSettings(ExportSettings exportSettings) {
        Path path = new Path();
        RectF rect = new RectF();
        path.addRect(getPlainBounds(), Path.Direction.CW);
        for (PlanObjectModel object : allPlanObjects) {
            if (object.getPlanObjectType() == PlanObjectType.Stairs) {
                Matrix rotation = new Matrix();
                // direction is multiplied by PI / 180 and then passed back through toDegrees, so a
                // direction of 90 gives a 90-degree rotation.
                rotation.setRotate((float) Math.toDegrees((object.getDirection() * Math.PI) / 180.0));
                Matrix translation = new Matrix();
                translation.setTranslate(object.getPosition().x, object.getPosition().y);
                CGSize size = object.getSize();
                // The footprint is built centred on the origin, so the rotation turns it about its
                // own centre before the translation moves it to the object's position.
                MathUtils.CGRectMake(rect, -size.getWidth() / 2.0, -size.getHeight() / 2.0, size.getWidth(), size.getHeight());
                Path fillPath = new Path();
                fillPath.addRect(rect, Path.Direction.CW);
                fillPath.transform(rotation);
                fillPath.transform(translation);
                path.addPath(fillPath);
            }
        }
        for (NoteModel note : allNotes) {
            // && binds tighter than ||, so each note type is tested only against its own export
            // switch.
            if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures() ||
                    note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos() ||
                    note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()) {
                MathUtils.CGRectMake(rect, note.getPosition().x - 25, note.getPosition().y - 25, 50.0f, 50.0f);
                path.addRect(rect, Path.Direction.CW);
            }
        }
        path.computeBounds(rect, true);
        return rect;
    }

    /**
     * Wall identifiers held by the point are resolved through wallsContainer; identifiers it
     * cannot resolve, and the ignoreWall, are left out.
     */
    public List<WallModel> getConnectedWallsForPoint(PointModel point, WallModel ignoreWall) {
        List<WallModel> connectedWalls = new ArrayList<>();
        List<String> identifiers = point.getWallIdentifiers();
        for (String _identifier : identifiers) {
            if (ignoreWall != null && ignoreWall.getIdentifier().equals(_identifier)) {
                continue;
            }
            WallModel wall = wallsContainer.getWallWithIdentifier(_identifier);
            if (wall != null) {
                connectedWalls.add(wall);
            }
        }
        return connectedWalls;
    }

    /**
     * Neighbours at both ends are gathered in a map keyed by identifier, so a wall touching both
     * ends is listed once. The wall itself is excluded.
     */
    public List<WallModel> getConnectedWallsForWall(WallModel wall) {
        HashMap<String, String> connectedWallIdentifiers = new HashMap<>();
        List<String> identifiers = wall.getStartPoint().getWallIdentifiers();
        for (String _identifier : identifiers) {
            if (!_identifier.equals(wall.getIdentifier())) {
                connectedWallIdentifiers.put(_identifier, _identifier);
            }
        }
        identifiers = wall.getEndPoint().getWallIdentifiers();
        for (String _identifier : identifiers) {
            if (!_identifier.equals(wall.getIdentifier())) {
                connectedWallIdentifiers.put(_identifier, _identifier);
            }
        }
        identifiers = new ArrayList<>(connectedWallIdentifiers.values());
        ArrayList<WallModel> connectedWalls = new ArrayList<>();
        for (String _identifier : identifiers) {
            WallModel w = wallsContainer.getWallWithIdentifier(_identifier);
            if (w != null) {
                connectedWalls.add(w);
            }
        }
        return connectedWalls;
    }

    public CGPoint getContentOffset() {
        return contentOffset;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * When no identifier exists, one is generated and kept. So hasDraftImage and
     * getDraftImageFilename also assign an identifier, and from then on draftImageIdentifier
     * counts as non-empty.
     */
    public File getDraftImageFile() {
        if (TextUtils.isEmpty(draftImageIdentifier)) {
            draftImageIdentifier = JsonUtils.createIdentifier();
        }
        return new File(imagesFolder, draftImageIdentifier + ".jpg");
    }

    public String getDraftImageFilename() {
        File imageFile = getDraftImageFile();
        return imageFile.getAbsolutePath();
    }

    /**
     * The size is read from the file at most once per image and reused until resetDraftImageSize.
     * Without an image file, whatever draftSize holds is returned; after a reset that is zero by
     * zero.
     */
    public CGSize getDraftImageSize() {
        if (hasDraftImage() && !draftSizeDetermined) {
            BitmapUtils.getImageSize(draftSize, getDraftImageFilename());
            draftSizeDetermined = true;
        }
        return draftSize;
    }

    public CGPoint getDraftPosition() {
        return draftPosition;
    }

    public float getDraftScale() {
        return draftScale;
    }

    public float getDraftVisibility() {
        return draftVisibility;
    }

    public String getIdentifier() {
        return identifier;
    }

    public File getImagesFolder() {
        return imagesFolder;
    }

    public MeasureLineModel getInsertMeasureLine() {
        return insertMeasureLine;
    }

    public List<WallModel> getInsertWalls() {
        return insertWalls;
    }

    /**
     * Each entry is a pair of wall identifier and side number, 1 or 2, for a side whose measured
     * length is positive, locked and showing brackets. setMeasureLength uses the count;
     * validateMeasureLocks casts the elements back to String and Integer.
     */
    public List<Object[]> getLockedMeasureBrackets() {
        List<Object[]> lockedMeasureBrackets = new ArrayList<>();
        Collection<WallModel> walls = allWalls.values();
        for (WallModel wall : walls) {
            if (wall.getMeasureLength1() > 0) {
                if (wall.isMeasureLock1()) {
                    if (wall.isShowBrackets1()) {
                        lockedMeasureBrackets.add(new Object[]{wall.getIdentifier(), 1});
                    }
                }
            }
            if (wall.getMeasureLength2() > 0) {
                if (wall.isMeasureLock2()) {
                    if (wall.isShowBrackets2()) {
                        lockedMeasureBrackets.add(new Object[]{wall.getIdentifier(), 2});
                    }
                }
            }
        }
        return lockedMeasureBrackets;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        // A null name is reported as an empty string, which toString also returns.
        return name != null ? name : "";
    }

    public NoteModel getNoteById(String id) {
        // A null or empty id returns null without scanning; otherwise the first note with an equal
        // identifier wins.
        if (!TextUtils.isEmpty(id))
            for (NoteModel model : allNotes) {
                if (id.equals(model.getIdentifier())) {
                    return model;
                }
            }
        return null;
    }

    /**
     * Bounds of the wall fill outlines with no margin and no aspect adjustment, unlike getBounds.
     */
    public RectF getPlainBounds() {
        Path path = new Path();
        for (WallModel model : getAllWalls()) {
            model.drawWallFillPath(path, null);
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public CGPoint getSnapPosition(CGPoint point, float maxDistance, PointModel dragPoint, WallModel ignoreWall, boolean snapToAngle, WallModel snapToWall) {
        return getSnapPosition(point.x, point.y, maxDistance, dragPoint, ignoreWall, snapToAngle, snapToWall);
    }

    /**
     * Snaps the drag position to guides through the far end of each wall connected to dragPoint: a
     * horizontal line, a vertical line, or one of the two diagonals. For each kind, the nearest
     * candidate within maxDistance wins across all walls. With snapToWall, distances are measured
     * to where the guide crosses that wall's line, so the result stays on the wall. Without
     * snapToAngle, (x, y) comes back unchanged unless snapToWall is set, in which case it is
     * dropped perpendicularly onto that wall.
     */
    public CGPoint getSnapPosition(float x, float y, float maxDistance, PointModel dragPoint, WallModel ignoreWall, boolean snapToAngle, WallModel snapToWall) {
        CGVector vector0 = new CGVector(1.0, 0.0);
        CGVector vector90 = new CGVector(0.0, 1.0);
        // Unit diagonals: vector45 points along (-1, 1) and vector135 along (1, 1), each component
        // being one over the square root of two.
        CGVector vector45 = new CGVector(-0.7071067690849304, 0.7071067690849304);
        CGVector vector135 = new CGVector(0.7071067690849304, 0.7071067690849304);
        boolean snap0 = false;
        boolean snap45 = false;
        boolean snap90 = false;
        boolean snap135 = false;
        CGPoint origin45 = new CGPoint();
        CGPoint origin135 = new CGPoint();
        CGPoint snapPosition = new CGPoint(x, y);
        if (snapToAngle) {
            double nearestDistanceX = maxDistance;
            double nearestDistanceY = maxDistance;
            double nearestDistance45 = maxDistance;
            double nearestDistance135 = maxDistance;
            List<WallModel> connectedWalls = getConnectedWallsForPoint(dragPoint, ignoreWall);
            for (WallModel wall : connectedWalls) {
                PointModel otherPoint;
                // The reference point is whichever end of the connected wall is not the one being
                // dragged.
                if (dragPoint != wall.getStartPoint()) {
                    otherPoint = wall.getStartPoint();
                } else {
                    otherPoint = wall.getEndPoint();
                }
                double dy = (y - otherPoint.getY());
                double absDy = Math.abs(dy);
                // A zero difference counts as positive, so a point straight in line along one axis
                // falls in the same-sign diagonal case.
                double signDy = dy < 0 ? -1 : 1;
                double dx = (x - otherPoint.getX());
                double absDx = Math.abs(dx);
                double signDx = dx < 0 ? -1 : 1;

                // Find Y parallel
                if (absDy < nearestDistanceY) {
                    // When bound to a wall, the distance that counts is from (x, y) to where the
                    // horizontal through the reference point crosses that wall, not the raw
                    // vertical gap.
                    if (snapToWall != null) {
                        CGPoint point = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), x, otherPoint.getY(), vector0);
                        double dxh = Math.abs(point.x - x);
                        double dyh = Math.abs(point.y - y);
                        absDy = Math.sqrt((dxh * dxh) + (dyh * dyh));
                    }
                }
                if (absDy < nearestDistanceY) {
                    snap0 = true;
                    nearestDistanceY = absDy;
                    snapPosition.y = otherPoint.getY();
                }

                // Find X parallel
                if (absDx < nearestDistanceX) {
                    if (snapToWall != null) {
                        CGPoint point = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), otherPoint.getX(), y, vector90);
                        double dxv = Math.abs(point.x - x);
                        double dyv = Math.abs(point.y - y);
                        absDx = Math.sqrt((dxv * dxv) + (dyv * dyv));
                    }
                }
                if (absDx < nearestDistanceX) {
                    snap90 = true;
                    nearestDistanceX = absDx;
                    snapPosition.x = otherPoint.getX();
                }

                // For a point on a diagonal through the reference, |dx| equals |dy|, so this
                // difference measures how far it is from that diagonal. Opposite signs of dx and
                // dy select the vector45 diagonal; equal signs select vector135.
                double dist = Math.abs(Math.abs(dx) - Math.abs(dy));
                if (snapToWall != null) {
                    double nearestDistance;
                    if (signDx != signDy) {
                        nearestDistance = nearestDistance45;
                    } else {
                        nearestDistance = nearestDistance135;
                    }
                    if (dist < nearestDistance) {
                        CGVector vector = signDx != signDy ? vector45 : vector135;
                        CGPoint point = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), otherPoint.getPosition(), vector);
                        double dxd = Math.abs(point.x - x);
                        double dyd = Math.abs(point.y - y);
                        dist = Math.sqrt((dxd * dxd) + (dyd * dyd));
                    }
                }
                // Find 45
                if (signDx != signDy && dist < nearestDistance45) {
                    snap45 = true;
                    nearestDistance45 = dist;
                    origin45.set(otherPoint.getPosition());
                    continue;
                }
                // Find 135
                if (signDx == signDy && dist < nearestDistance135) {
                    snap135 = true;
                    nearestDistance135 = dist;
                    origin135.set(otherPoint.getPosition());
                }
            }
        }
        // With a wall, only one guide is used, in the order horizontal, vertical, 45, 135. If no
        // guide matched, the point is projected onto the wall along the wall's perpendicular.
        if (snapToWall != null) {
            if (snap0) {
                snapPosition = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), snapPosition, vector0);
            } else if (snap90) {
                snapPosition = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), snapPosition, vector90);
            } else if (snap45) {
                snapPosition = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), origin45, vector45);
            } else if (snap135) {
                snapPosition = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), origin135, vector135);
            } else {
                snapPosition = MathUtils.CGPointLineLineIntersection(snapToWall.getStartPoint().getPosition(), snapToWall.getNormalizedVector(), snapPosition, MathUtils.CGVectorCrossProduct(snapToWall.getNormalizedVector()));
            }
        } else {
            // Without a wall, a horizontal or vertical snap has already set one coordinate. A
            // diagonal snap is then either crossed with that single axis, crossed with the other
            // diagonal, or reached by moving along the perpendicular diagonal. When both axes
            // snapped, the axis result yields to the diagonal combination.
            if (snap45) {
                if (snap0 && !snap90) {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin45, vector45, snapPosition, vector0);
                } else if (!snap0 && snap90) {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin45, vector45, snapPosition, vector90);
                } else if (snap135) {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin45, vector45, origin135, vector135);
                } else {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin45, vector45, x, y, vector135);
                }
            } else if (snap135) {
                if (snap0 && !snap90) {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin135, vector135, snapPosition, vector0);
                } else if (!snap0 && snap90) {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin135, vector135, snapPosition, vector90);
                } else {
                    snapPosition = MathUtils.CGPointLineLineIntersection(origin135, vector135, x, y, vector45);
                }
            }
        }
        return snapPosition;
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * rewind clears the path but keeps its allocated storage for the next redraw.
     */
    public void getThumbnailPath(Path path) {
        path.rewind();
        for (WallModel wall : getAllWalls()) {
            wall.drawThumbnailToPath(path);
        }
    }

    /**
     * The manager is created once, and this plan registers for both of its notifications at that
     * moment. Later calls return the same instance.
     */
    public UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public int getVersion() {
        return version;
    }

    public WallModel getWallById(String wallId) {
        return allWalls.get(wallId);
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public boolean hasDraftImage() {
        // Checks whether the file exists on disk. It goes through getDraftImageFile, so it can
        // assign a draft identifier as a side effect.
        return getDraftImageFile().exists();
    }

    public boolean hasNotes() {
        return allNotes != null && allNotes.size() > 0;
    }

    /**
     * True as soon as any wall has either side measured. setMeasureLength uses this to choose
     * between scaling the whole plan and stretching along one wall.
     */
    public boolean hasWallMeasureLength() {
        Collection<WallModel> allWalls = this.allWalls.values();
        for (WallModel wall : allWalls) {
            if ((wall.getMeasureLength1() > 0) || (wall.getMeasureLength2() > 0)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWalls() {
        return allWalls != null && allWalls.size() > 0;
    }

    /**
     * With checkPointsFirst, the first pass calls each line's hitTest with true and takes any hit,
     * so it wins over a body hit on an earlier line. The second pass calls hitTest with false and
     * accepts only a Center hit. In every pass the first match in list order wins.
     */
    public MeasureLineModel hitMeasureLineTest(CGPoint pt, float maxDistance, boolean checkPointsFirst) {
        if (checkPointsFirst) {
            for (MeasureLineModel model : allMeasureLines) {
                LineTouchPos pos = model.hitTest(pt, maxDistance, true);
                if (pos != LineTouchPos.None) {
                    return model;
                }
            }
            for (MeasureLineModel model : allMeasureLines) {
                LineTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos == LineTouchPos.Center) {
                    return model;
                }
            }
        } else {
            for (MeasureLineModel model : allMeasureLines) {
                LineTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos != LineTouchPos.None) {
                    return model;
                }
            }
        }
        return null;
    }

    public NoteModel hitNoteTest(CGPoint pt, float maxDistance) {
        for (NoteModel model : allNotes) {
            if (model.hitTest(pt, maxDistance)) {
                return model;
            }
        }
        return null;
    }

    public PlanObjectModel hitPlanObjectTest(CGPoint pt, float maxDistance) {
        for (PlanObjectModel model : allPlanObjects) {
            if (model.hitTest(pt, maxDistance)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Same search as hitNoteTest: the first note in list order whose own hitTest succeeds.
     */
    public NoteModel hitTest(CGPoint pt, float maxDistance) {
        for (NoteModel model : allNotes) {
            if (model.hitTest(pt, maxDistance)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Same two-pass scheme as hitMeasureLineTest, applied to walls in map order; in the second
     * pass only a Wall hit counts.
     */
    public WallModel hitTest(CGPoint pt, float maxDistance, boolean checkPointsFirst) {
        if (checkPointsFirst) {
            for (WallModel model : allWalls.values()) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, true);
                if (pos != WallTouchPos.None) {
                    return model;
                }
            }
            for (WallModel model : allWalls.values()) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos == WallTouchPos.Wall) {
                    return model;
                }
            }
        } else {
            for (WallModel model : allWalls.values()) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos != WallTouchPos.None) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Same result as hitTest(CGPoint, float, boolean), with the values collection read once up
     * front.
     */
    public WallModel hitWallTest(CGPoint pt, float maxDistance, boolean checkPointsFirst) {
        Collection<WallModel> walls = allWalls.values();
        if (checkPointsFirst) {
            for (WallModel model : walls) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, true);
                if (pos != WallTouchPos.None) {
                    return model;
                }
            }
            for (WallModel model : walls) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos == WallTouchPos.Wall) {
                    return model;
                }
            }
        } else {
            for (WallModel model : walls) {
                WallTouchPos pos = model.hitTest(pt, maxDistance, false);
                if (pos != WallTouchPos.None) {
                    return model;
                }
            }
        }
        return null;
    }

    public void invalidateAllWallCorners() {
        Collection<WallModel> walls = allWalls.values();
        for (WallModel wall : walls) {
            wall.invalidateCorners();
        }
    }

    /**
     * Only a flag kept for callers; no method here reads it.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isDontShowBracketsMessage() {
        return dontShowBracketsMessage;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public boolean isModified() {
        return modified;
    }

    public MeasureLineModel measureLineWithIdentifier(String _identifier) {
        for (MeasureLineModel model : allMeasureLines) {
            if (model.getIdentifier().equals(_identifier)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Extends wall over otherWall by moving wall's end point to otherWall's end, so otherWall must
     * start where wall ends, as removeWall checks before calling. Both measured lengths are
     * cleared because the length changes. Attached objects and notes are moved across with their
     * positions adjusted, and otherWall is then removed, all in one undo group.
     */
    public void mergeWall(WallModel wall, WallModel otherWall) {
        if ((wall != null) && (otherWall != null) && (wall != otherWall)) {
            undoManager.beginUndoGrouping();
            List<WallObjectModel> _allObjects;
            double prevWallLength = wall.getWallLength();
            wall.setMeasureLength1(0);
            wall.setMeasureLength2(0);
            wall.setEndPoint(otherWall.getEndPoint());
            double wallLength = wall.getWallLength();
            // Despite its name, this is the length the wall gained. Example: a 300-long wall
            // merged so its new length is 500 gives 200, and a first-side item at 50 on wall moves
            // to 250.
            double removingWallLength = wallLength - prevWallLength;
            _allObjects = wall.getAllWallObjects();
            for (WallObjectModel wallObject : _allObjects) {
                WallSideSelection wallSide = wallObject.wallSide;
                if (wallSide == WallSideSelection.First) {
                    wallObject.setMeasureLeft1(0);
                    wallObject.setMeasureRight2(0);
                    float posX = wallObject.getPosition().x;
                    posX += removingWallLength;
                    wallObject.setPosition(posX, wallObject.getPosition().y);
                } else if (wallSide == WallSideSelection.Second) {
                    wallObject.setMeasureLeft2(0);
                    wallObject.setMeasureRight1(0);
                }
            }
            _allObjects = otherWall.getAllWallObjects();
            for (WallObjectModel wallObject : _allObjects) {
                WallSideSelection wallSide = wallObject.wallSide;
                // otherWall's first-side objects keep their position, so that side is measured
                // from the far end they share. Second-side objects shift by wall's old length: an
                // object at 50 on otherWall becomes 350 when wall was 300 long.
                if (wallSide == WallSideSelection.First) {
                    wallObject.setMeasureLeft2(0);
                    wallObject.setMeasureRight1(0);
                    otherWall.moveObject(wallObject, wall);
                } else if (wallSide == WallSideSelection.Second) {
                    wallObject.setMeasureLeft1(0);
                    wallObject.setMeasureRight2(0);
                    float posX = wallObject.getPosition().x;
                    posX += prevWallLength;
                    wallObject.setPosition(posX, wallObject.getPosition().y);
                    otherWall.moveObject(wallObject, wall);
                }
            }
            ArrayList<NoteModel> _allNotes = wall.getAllNotes();
            for (NoteModel noteObject : _allNotes) {
                WallSideSelection wallSide = noteObject.getWallSide();
                if (wallSide == WallSideSelection.First) {
                    float posX = noteObject.getPosition().x;
                    posX += removingWallLength;
                    noteObject.setPosition(posX, noteObject.getPosition().y);
                }
            }
            // Every note of otherWall moves to wall, but only second-side notes are shifted by the
            // old length, matching the object rule above.
            _allNotes = otherWall.getAllNotes();
            for (NoteModel noteObject : _allNotes) {
                if (noteObject.getWallSide() == WallSideSelection.Second) {
                    float posX = noteObject.getPosition().x;
                    posX += prevWallLength;
                    noteObject.setPosition(posX, noteObject.getPosition().y);
                }
                otherWall.moveNote(noteObject, wall);
            }
            removeOnlyWall(otherWall);
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.setActionName("Merge wall");
            }
            undoManager.endUndoGrouping();
        }
    }

    public PlanObjectModel planObjectWithIdentifier(String _identifier) {
        for (PlanObjectModel model : allPlanObjects) {
            if (model.getIdentifier().equals(_identifier)) {
                return model;
            }
        }
        return null;
    }

    public void removeAllWalls() {
        // Goes through replaceAllWalls with an empty list, so one undo entry restores every
        // previous wall. When there are no walls nothing is recorded.
        if (allWalls.size() != 0) {
            List<WallModel> insertWalls = new ArrayList<>();
            replaceAllWalls(insertWalls);
        }
    }

    public void removeMeasureLine(MeasureLineModel measureLine) {
        if (allMeasureLines.contains(measureLine)) {
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove measure line", UndoEntry.addMeasureLine, measureLine));
            }
            allMeasureLines.remove(measureLine);
        }
    }

    /**
     * The note is marked deleted as well as removed from the list; addNote clears the mark when
     * undo brings it back.
     */
    public void removeNote(NoteModel note) {
        if (allNotes.contains(note)) {
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove note", UndoEntry.addNote, note));
            }
            note.setDeleteFlag(true);
            allNotes.remove(note);
        }
    }

    /**
     * Inverse of addOnlyWall. Both end points post a corner-invalidation notice before the wall
     * detaches, so neighbouring walls recompute their joins. The points themselves stay attached
     * to any other walls.
     */
    public void removeOnlyWall(WallModel wall) {
        if (allWalls.containsKey(wall.getIdentifier())) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove only wall", UndoEntry.addOnlyWall, wall));
            }
            wall.setDeleteFlag(true);
            wall.getEndPoint().postInvalidateCornersNotification();
            wall.getStartPoint().postInvalidateCornersNotification();
            wall.resetFlags();
            wall.detachWallFromPoints();
            allWalls.remove(wall.getIdentifier());
        }
    }

    public void removePlanObject(PlanObjectModel planObject) {
        if (allPlanObjects.contains(planObject)) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove object", UndoEntry.addPlanObject, planObject));
            }
            allPlanObjects.remove(planObject);
        }
    }

    /**
     * When an end point is shared by exactly three walls, removing this one would leave two walls
     * meeting there alone. If those two match in colour, thickness and arc (within 0.01) and chain
     * end-to-start through that point, they are merged into one wall. Merging happens before this
     * wall detaches, and everything forms one undo group.
     */
    public void removeWall(WallModel wall) {
        if (allWalls.containsKey(wall.getIdentifier())) {
            List<WallModel> walls;
            WallModel wall1, wall2;
            undoManager.beginUndoGrouping();
            if (wall.getStartPoint().getWallIdentifiers().size() == 3) {
                walls = getConnectedWallsForPoint(wall.getStartPoint(), wall);
                // The list excludes the wall being removed, so it normally holds the other two. If
                // only one resolves, wall1 equals wall2 and no merge happens.
                wall1 = walls.get(0);
                wall2 = walls.get(walls.size() - 1);
                if ((wall1 != wall2) && (wall2 != null)) {
                    if ((wall1.getWallColor() == wall2.getWallColor()) &&
                            (wall1.getWallThickness() == wall2.getWallThickness()) &&
                            (Math.abs(wall1.getWallArc() - wall2.getWallArc()) < 0.01)) {
                        if ((wall1.getEndPoint() == wall.getStartPoint()) && (wall2.getStartPoint() == wall.getStartPoint())) {
                            mergeWall(wall1, wall2);
                        } else if ((wall2.getEndPoint() == wall.getStartPoint()) && (wall1.getStartPoint() == wall.getStartPoint())) {
                            mergeWall(wall2, wall1);
                        }
                    }
                }
            }
            if (wall.getEndPoint().getWallIdentifiers().size() == 3) {
                walls = getConnectedWallsForPoint(wall.getEndPoint(), wall);
                wall1 = walls.get(0);
                wall2 = walls.get(walls.size() - 1);
                if ((wall1 != wall2) && (wall2 != null)) {
                    if ((wall1.getWallColor() == wall2.getWallColor()) &&
                            (wall1.getWallThickness() == wall2.getWallThickness()) &&
                            (Math.abs(wall1.getWallArc() - wall2.getWallArc()) < 0.01)) {
                        if ((wall1.getEndPoint() == wall.getEndPoint()) && (wall2.getStartPoint() == wall.getEndPoint())) {
                            mergeWall(wall1, wall2);
                        } else if ((wall2.getEndPoint() == wall.getEndPoint()) && (wall1.getStartPoint() == wall.getEndPoint())) {
                            mergeWall(wall2, wall1);
                        }
                    }
                }
            }
            // The point's identifier count of three included this wall, so the wall is detached
            // only after both merge checks.
            removeOnlyWall(wall);
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.setActionName("Remove wall and merge connected walls");
            }
            undoManager.endUndoGrouping();
        }
    }

    public void resetFlags() {
        Collection<WallModel> allWalls = this.allWalls.values();
        for (WallModel wall : allWalls) {
            wall.resetFlags();
        }
    }

    /**
     * Scales every point, note and plan object by resizeFactor about the centre of the padded wall
     * bounds and rounds to whole units. Example: factor 2 with centre (100, 50) gives dx 100 and
     * dy 50, so (120, 60) becomes (140, 70) and the centre stays put. Nothing moves when there are
     * no walls. Points of insert walls are included through getAllPoints.
     */
    public void resizePlan(double resizeFactor) {

        if (hasWalls()) {
            RectF bounds = getBounds();
            CGPoint center = new CGPoint(bounds.centerX(), bounds.centerY());

            double dx = Math.round((resizeFactor - 1) * center.x);
            double dy = Math.round((resizeFactor - 1) * center.y);
            CGPoint pt = new CGPoint();

            List<PointModel> allPoints = this.getAllPoints();
            for (PointModel point : allPoints) {
                CGPoint pos = point.getPosition();
                pt.x = Math.round((pos.x * resizeFactor) - dx);
                pt.y = Math.round((pos.y * resizeFactor) - dy);
                point.setPosition(pt);
            }
            for (NoteModel note : allNotes) {
                CGPoint pos = note.getPosition();
                pt.x = Math.round((pos.x * resizeFactor) - dx);
                pt.y = Math.round((pos.y * resizeFactor) - dy);
                note.setPosition(pt);
            }
            for (PlanObjectModel object : allPlanObjects) {
                CGPoint pos = object.position;
                pt.x = Math.round((pos.x * resizeFactor) - dx);
                pt.y = Math.round((pos.y * resizeFactor) - dy);
                object.setPosition(pt.x, pt.y);
            }
            // The draft image's position gets its own unrounded shift, using a fifteenth of the
            // offset, and its scale is multiplied by the same factor so it stays in step with the
            // walls.
            if (!TextUtils.isEmpty(draftImageIdentifier)) {
                CGPoint pos = draftPosition;
                pt.x = (float) ((pos.x * resizeFactor) - (dx / 15.0));
                pt.y = (float) ((pos.y * resizeFactor) - (dy / 15.0));
                draftPosition.set(pt);

                draftScale = (float) (draftScale * resizeFactor);
            }
        }
    }

    public void setContentOffset(CGPoint contentOffset) {
        // The offset is copied, so later changes to the caller's point do not affect the plan.
        this.contentOffset = contentOffset != null ? contentOffset.copy() : null;
    }

    public void setContentSize(float width, float height) {
        contentWidth = width;
        contentHeight = height;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDontShowBracketsMessage(boolean dontShowBracketsMessage) {
        this.dontShowBracketsMessage = dontShowBracketsMessage;
    }

    /**
     * Any existing draft file is deleted first, which clears the identifier. getDraftImageFile
     * then creates a fresh identifier for the copy. A null uri therefore just removes the draft.
     * closeQuietly ignores null streams, so the finally block is fine even when opening failed.
     */
    public void setDraftImage(Context context, Uri uri) {
        deleteDraftImageFile();
        if (uri != null) {
            OutputStream fos = null;
            InputStream in = null;
            File imageFile = getDraftImageFile();
            ContentResolver contentResolver = context.getContentResolver();
            try {
                in = contentResolver.openInputStream(uri);
                fos = new FileOutputStream(imageFile);
                IOUtils.copy(in, fos);
                // The new image may differ in size, so its dimensions are re-read on the next
                // getDraftImageSize.
                resetDraftImageSize();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(fos);
            }
        }
    }

    public void setDraftPosition(CGPoint draftPosition) {
        this.draftPosition.set(draftPosition);
    }

    public void setDraftPosition(float x, float y) {
        draftPosition.set(x, y);
    }

    public void setDraftScale(float draftScale) {
        this.draftScale = draftScale;
    }

    public void setDraftVisibility(float draftVisibility) {
        this.draftVisibility = draftVisibility;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImagesFolder(File folder) {
        // The new folder is also passed to every current note, which resolves its images against
        // it.
        imagesFolder = folder;
        for (NoteModel note : allNotes) {
            note.setImagesFolder(imagesFolder);
        }
    }

    public void setInsertMeasureLine(MeasureLineModel insertMeasureLine) {
        this.insertMeasureLine = insertMeasureLine;
    }

    public void setInsertWalls(WallModel... walls) {
        // The list is refilled in place rather than replaced, because wallsContainer holds this
        // same instance.
        insertWalls.clear();
        insertWalls.addAll(Arrays.asList(walls));
    }

    /**
     * Sets a measured length on one side of a wall. When no wall has a measure yet, the whole plan
     * is scaled. Otherwise the plan is stretched along this wall: nothing moves behind its start,
     * points past its end move by the full change, and points in between move proportionally. If
     * other locked, bracketed measures would be disturbed, the stretch is undone and the value is
     * stored unlocked instead.
     */
    public void setMeasureLength(float measureValue, WallModel wall, boolean firstMeasureLength) {
        double length;
        if (firstMeasureLength) {
            // The measured side's current length, taken between that side's own start and end
            // points rather than along the wall's centre line.
            length = MathUtils.DistanceBetweenPoints(wall.getPs1(), wall.getPe1());
        } else {
            length = MathUtils.DistanceBetweenPoints(wall.getPs2(), wall.getPe2());
        }
        AppSettings appSettings = getAppSettings();
        UndoManager undoManager = getUndoManager();
        if (!hasWallMeasureLength()) {
            double diff, resizeFactor;
            undoManager.beginUndoGrouping();
            // diff is the side length minus the centre length. Example: centre 400, side 390,
            // value 500 gives a factor of (500 + 10) / 400 = 1.275. The centre becomes 510, so the
            // side reaches 500 if it stays 10 shorter.
            diff = length - wall.getWallLength();
            resizeFactor = (measureValue - diff) / wall.getWallLength();
            resizePlan(resizeFactor);
            if (firstMeasureLength) {
                wall.setMeasureLength1(measureValue);
                wall.setMeasureLock1(true);
            } else {
                wall.setMeasureLength2(measureValue);
                wall.setMeasureLock2(true);
            }
            calculateAllWallCorners();
            // Optionally copies the value to every unmeasured side of a parallel wall, meaning
            // equal arc modulo PI within 0.00001, whose side length is within 0.1 of this side's
            // length.
            if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength()) {
                double wallArc;
                double wallSideLength = wall.getWallSideLength(firstMeasureLength ? WallSideSelection.First : WallSideSelection.Second);
                wallArc = wall.getWallArc() % Math.PI;
                Collection<WallModel> walls = allWalls.values();
                for (WallModel item : walls) {
                    double otherWallArc = item.getWallArc() % Math.PI;
                    if (Math.abs(otherWallArc - wallArc) > 0.00001) continue;
                    double wallSideLength1 = item.getWallSideLength(WallSideSelection.First);
                    double wallSideLength2 = item.getWallSideLength(WallSideSelection.Second);
                    if (item.getMeasureLength1() <= 0 && Math.abs(wallSideLength - wallSideLength1) < 0.1) {
                        item.setMeasureLength1(measureValue);
                        item.setMeasureLock1(true);
                    }
                    if (item.getMeasureLength2() <= 0 && Math.abs(wallSideLength - wallSideLength2) < 0.1) {
                        item.setMeasureLength2(measureValue);
                        item.setMeasureLock2(true);
                    }
                }
            }
            undoManager.endUndoGrouping();
            // Corners are invalidated after the undo group closes so they are rebuilt from the
            // scaled points.
            invalidateAllWallCorners();
        } else {
            double wallLength, resizeLength;
            PointModel point1, point2;
            CGVector wallVector;
            double wallArc;
            wallLength = wall.getWallLength();
            resizeLength = measureValue - length;
            point1 = wall.getStartPoint();
            point2 = wall.getEndPoint();
            wallVector = wall.getWallVector();
            wallArc = wall.getWallArc();
            // Rotate the plan so that the wall runs along the x axis starting at point1
            if (wallArc > (Math.PI / 2 + Math.PI / 4) && wallArc < (3 * Math.PI / 2 + Math.PI / 4)) {
                point1 = wall.getEndPoint();
                point2 = wall.getStartPoint();
                wallVector = CGVector.Make(-wallVector.dx, -wallVector.dy);
                wallArc -= Math.PI;
            }

            // preRotate followed by preTranslate gives rotate times translate: each point is first
            // moved so point1 is the origin, then rotated so the wall lies on the positive x axis.
            // pos2 ends up holding point2's distance along that axis.
            Matrix transform = new Matrix();
            transform.preRotate((float) Math.toDegrees(-wallArc));
            transform.preTranslate(-point1.getX(), -point1.getY());
            float pos2[] = new float[2];
            pos2[0] = point2.getX();
            pos2[1] = point2.getY();
            transform.mapPoints(pos2);

            CGVector normalizedVector = new CGVector(wallVector);
            MathUtils.CGVectorNormalize(normalizedVector);
            CGVector resizeVector = new CGVector(normalizedVector);
            MathUtils.CGVectorMultiply(resizeVector, resizeLength);
            List<PointModel> allPoints = getAllPoints();
            undoManager.beginUndoGrouping();
            boolean updatePoints = true;
            for (PointModel point : allPoints) {
                if (point == point1) continue;
                float pos[] = new float[2];
                pos[0] = point.getX();
                pos[1] = point.getY();
                transform.mapPoints(pos);
                // A point with negative x lies behind the wall's start and stays fixed.
                if (pos[0] < 0) continue;
                CGVector resize = resizeVector;
                // Points between the ends move by their share of the change. Example: wallLength
                // 400 and resizeLength 50 move a point at x 200 by 25, while a point at x 600 or
                // point2 itself moves 50.
                if ((point != point2) && (pos[0] < pos2[0])) {
                    resize = new CGVector(normalizedVector);
                    MathUtils.CGVectorMultiply(resize, (pos[0] / wallLength) * resizeLength);
                }
                float x = Math.round((point.getX() + resize.dx));
                float y = Math.round((point.getY() + resize.dy));

                point.setPosition(x, y);
            }
            for (NoteModel note : allNotes) {
                float pos[] = new float[2];
                pos[0] = note.getPosition().x;
                pos[1] = note.getPosition().y;
                transform.mapPoints(pos);
                if (pos[0] < 0) continue;

                CGVector resize = resizeVector;
                if (pos[0] < pos2[0]) {
                    resize = new CGVector(normalizedVector);
                    MathUtils.CGVectorMultiply(resize, (pos[0] / wallLength) * resizeLength);
                }
                float x = Math.round((note.getPosition().x + resize.dx));
                float y = Math.round((note.getPosition().y + resize.dy));
                note.setPosition(x, y);
            }

            for (PlanObjectModel planObject : allPlanObjects) {
                float pos[] = new float[2];
                pos[0] = planObject.getPosition().x;
                pos[1] = planObject.getPosition().y;
                transform.mapPoints(pos);
                if (pos[0] < 0) continue;

                CGVector resize = resizeVector;
                if (pos[0] < pos2[0]) {
                    resize = new CGVector(normalizedVector);
                    MathUtils.CGVectorMultiply(resize, (pos[0] / wallLength) * resizeLength);
                }
                float x = Math.round((planObject.getPosition().x + resize.dx));
                float y = Math.round((planObject.getPosition().y + resize.dy));
                planObject.setPosition(x, y);
            }
            if (firstMeasureLength) {
                wall.setMeasureLength1(measureValue);
                wall.setMeasureLock1(true);
            } else {
                wall.setMeasureLength2(measureValue);
                wall.setMeasureLock2(true);
            }
            calculateAllWallCorners();
            // One locked bracket that belongs to this very side is not treated as a conflict. The
            // new lock is simply released, and no rollback or parallel propagation happens.
            List<Object[]> measureBracketsAfter = getLockedMeasureBrackets();
            if (measureBracketsAfter != null && measureBracketsAfter.size() == 1) {
                boolean showBrackets = false;
                if (firstMeasureLength) {
                    showBrackets = wall.isShowBrackets1();
                } else {
                    showBrackets = wall.isShowBrackets2();
                }
                if (showBrackets) {
                    updatePoints = false;
                    if (firstMeasureLength) {
                        wall.setMeasureLock1(false);
                    } else {
                        wall.setMeasureLock2(false);
                    }
                    measureBracketsAfter = null;
                    invalidateAllWallCorners();
                }
            }
            // Any remaining locked brackets mean the stretch clashes with earlier fixed measures.
            // The open group is closed and undone, a new group records the value unlocked, and the
            // listener is told unless the user turned that message off.
            if (measureBracketsAfter != null && measureBracketsAfter.size() > 0) {
                this.undoManager.endUndoGrouping();
                this.undoManager.undo();
                this.undoManager.beginUndoGrouping();
                if (firstMeasureLength) {
                    wall.setMeasureLength1(measureValue);
                    wall.setMeasureLock1(false);
                } else {
                    wall.setMeasureLength2(measureValue);
                    wall.setMeasureLock2(false);
                }

                updatePoints = false;
                invalidateAllWallCorners();
                if (!dontShowBracketsMessage) {
                    sendShowBracketsNotificationForValue(measureValue);
                }
            }
            if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength() && updatePoints) {
                double wallSideLength = wall.getWallSideLength(firstMeasureLength ? WallSideSelection.First : WallSideSelection.Second);
                wallArc = wall.getWallArc() % Math.PI;
                Collection<WallModel> walls = this.allWalls.values();
                for (WallModel item : walls) {
                    double otherWallArc = item.getWallArc() % Math.PI;
                    if (Math.abs(otherWallArc - wallArc) > 0.00001) continue;
                    double wallSideLength1 = item.getWallSideLength(WallSideSelection.First);
                    double wallSideLength2 = item.getWallSideLength(WallSideSelection.Second);
                    if ((item.getMeasureLength1() <= 0) && (Math.abs(wallSideLength - wallSideLength1) < 0.1)) {
                        item.setMeasureLength1(measureValue);
                        item.setMeasureLock1(true);
                    }
                    if ((item.getMeasureLength2() <= 0) && (Math.abs(wallSideLength - wallSideLength2) < 0.1)) {
                        item.setMeasureLength2(measureValue);
                        item.setMeasureLock2(true);
                    }
                }
            }
            // Closes whichever group is open: the original one, or the one reopened after the
            // rollback.
            undoManager.endUndoGrouping();
        }
    }

    /**
     * Setting true stamps modifiedDate with the current time; setting false leaves the date alone.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
        }
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public void setShowBracketsNotificationListener(ShowBracketsNotificationListener showBracketsNotificationListener) {
        this.showBracketsNotificationListener = showBracketsNotificationListener;
    }

    /**
     * The previous bitmap is recycled unless it is the same instance, so nobody may keep drawing
     * an old thumbnail after it is replaced.
     */
    public void setThumbImage(Bitmap thumbImage) {
        if (this.thumbImage != null && this.thumbImage != thumbImage) {
            this.thumbImage.recycle();
            this.thumbImage = null;
        }
        this.thumbImage = thumbImage;
    }

    /**
     * The previous undoDate becomes the inverse entry, so undoing passes it back through this same
     * method. The check compares references, not date values.
     */
    public void setUndoDate(Date _undoDate) {
        UndoManager undoManager = getUndoManager();
        if (undoDate != _undoDate) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, undoDate));
                undoDate = _undoDate;
            }
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
    }

    /**
     * Cuts wall at atPoint. A new straight wall with the same colour and thickness runs from
     * atPoint to the old end, and the original now ends at atPoint. Attached objects and notes are
     * shared out by position. All of it is one undo group, and nothing happens when atPoint is
     * null or already an end of the wall.
     */
    public void splitWall(WallModel wall, PointModel atPoint) {
        if ((wall != null) && (atPoint != null) && (atPoint != wall.getStartPoint()) && (atPoint != wall.getEndPoint())) {
            undoManager.beginUndoGrouping();
            double prevWallLength = wall.getWallLength();
            WallModel newWall = new WallModel(atPoint, wall.getEndPoint(), false, undoManager, wallsContainer);
            newWall.setWallColor(wall.getWallColor());
            newWall.setWallThickness(wall.getWallThickness());
            addOnlyWall(newWall);
            wall.setMeasureLength1(0);
            wall.setMeasureLength2(0);
            wall.setEndPoint(atPoint);
            double wallLength = wall.getWallLength();
            double newWallLength = prevWallLength - wallLength;
            // Copied because moveObject takes objects off this wall's own list while the loop
            // runs.
            List<WallObjectModel> _allObjects = new ArrayList<>(wall.getAllWallObjects());
            for (WallObjectModel wallObject : _allObjects) {
                float posX = wallObject.getPosition().x;
                float posY = wallObject.getPosition().y;
                WallSideSelection wallSide = wallObject.getWallSide();
                // Example: a 500-long wall split so the first part is 300 leaves newWallLength
                // 200. A first-side object at 250 stays on wall at 50, while one at 150 moves to
                // the new wall unchanged. A second-side object at 350 moves to the new wall at 50,
                // while one at 100 stays.
                if (wallSide == WallSideSelection.First) {
                    if (posX > newWallLength) {
                        wallObject.setMeasureLeft1(0);
                        wallObject.setMeasureRight2(0);
                        posX -= newWallLength;
                        wallObject.setPosition(posX, posY);
                    } else {
                        wallObject.setMeasureLeft2(0);
                        wallObject.setMeasureRight1(0);
                        wall.moveObject(wallObject, newWall);
                    }
                } else if (wallSide == WallSideSelection.Second) {
                    if (posX > wallLength) {
                        wallObject.setMeasureLeft1(0);
                        wallObject.setMeasureRight2(0);
                        posX -= wallLength;
                        wallObject.setPosition(posX, posY);
                        wall.moveObject(wallObject, newWall);
                    } else {
                        wallObject.setMeasureLeft2(0);
                        wallObject.setMeasureRight1(0);
                    }
                }
            }
            ArrayList<NoteModel> _allNotes = new ArrayList<>(wall.getAllNotes());
            for (NoteModel note : _allNotes) {
                float posX = note.getPosition().x;
                float posY = note.getPosition().y;
                WallSideSelection wallSide = note.getWallSide();
                if (wallSide == WallSideSelection.First) {
                    if (posX > newWallLength) {
                        posX -= newWallLength;
                        note.setPosition(posX, posY);
                    } else {
                        wall.moveNote(note, newWall);
                    }
                } else if (wallSide == WallSideSelection.Second) {
                    // Second-side notes at or before the split stay on the original wall
                    // unchanged.
                    if (posX > wallLength) {
                        posX -= wallLength;
                        note.setPosition(posX, posY);
                        wall.moveNote(note, newWall);
                    }
                }
            }
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.setActionName("Split wall");
            }
            undoManager.endUndoGrouping();
        }
    }

    /**
     * Points are collected from placed walls only, so each shared point is written once and insert
     * walls are left out. Empty or default sections are omitted, which fromJSON reads back through
     * its defaults. A JSONException only prints a trace, so the object returned may be partly
     * filled.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        JSONArray walls = new JSONArray();
        JSONArray points = new JSONArray();
        HashMap<String, PointModel> allPoints = new HashMap<>();
        Collection<WallModel> collWalls = allWalls.values();
        for (WallModel wall : collWalls) {
            PointModel pt = wall.getStartPoint();
            allPoints.put(pt.getIdentifier(), pt);
            pt = wall.getEndPoint();
            allPoints.put(pt.getIdentifier(), pt);
            walls.put(wall.toJSON());
        }
        Collection<PointModel> collPoints = allPoints.values();
        for (PointModel pt : collPoints) {
            points.put(pt.toJSON());
        }

        try {
            jsonObj.put("version", CONST_PLAN_DATA_VERSION);
            jsonObj.put("identifier", identifier);
            jsonObj.put("name", name);
            jsonObj.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            jsonObj.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            jsonObj.put("walls", walls);
            jsonObj.put("points", points);
            jsonObj.put("gridVisible", gridVisible);
            jsonObj.put("zoomScale", zoomScale);
            jsonObj.put("contentOffset", JsonUtils.pointToString(contentOffset));
            // The content size is written only when both sides are positive; otherwise fromJSON
            // leaves both at zero.
            if (contentWidth > 0 && contentHeight > 0) {
                JSONObject sizeObj = new JSONObject();
                sizeObj.put("width", contentWidth);
                sizeObj.put("height", contentHeight);
                jsonObj.put("contentSize", sizeObj);
            }
            if (!TextUtils.isEmpty(draftImageIdentifier)) {
                jsonObj.put("draftImageIdentifier", draftImageIdentifier);
                jsonObj.put("draftVisibility", draftVisibility);
                jsonObj.put("draftScale", draftScale);
                jsonObj.put("draftPosition", JsonUtils.pointToJson(draftPosition));
            }
            if (allNotes.size() > 0) {
                JSONArray array = new JSONArray();
                for (NoteModel note : allNotes) {
                    array.put(note.toJSON());
                }
                jsonObj.put("notes", array);
            }
            if (allPlanObjects.size() > 0) {
                JSONArray array = new JSONArray();
                for (PlanObjectModel planObject : allPlanObjects) {
                    array.put(planObject.toJSON());
                }
                jsonObj.put("objects", array);
            }
            if (allMeasureLines.size() > 0) {
                JSONArray array = new JSONArray();
                for (MeasureLineModel line : allMeasureLines) {
                    array.put(line.toJSON());
                }
                jsonObj.put("measureLines", array);
            }
            if (dontShowBracketsMessage) {
                jsonObj.put("dontShowBracketsMessage", dontShowBracketsMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Runs as each undo group closes. It records the old undoDate inside that group and then
     * stamps the current time, so undoing a group also steps the date back.
     */
    public void undoManagerWillCloseUndoGroupNotification() {
        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, undoDate));
            undoDate = new Date();
        }
    }

    /**
     * Any undo-stack change may have changed walls, so cached rooms are dropped and detected again
     * on demand.
     */
    public void undoStackChangedNotification() {
        if (this.allDetectedRooms != null) {
            allDetectedRooms.clear();
            allDetectedRooms = null;
        }
    }

    /**
     * Unlocks every locked side that shows brackets and sends one unlock notification if anything
     * changed. Each listed wall is assumed to resolve through wallsContainer.
     */
    public boolean validateMeasureLocks() {
        boolean measureLockRemoved = false;
        WallSideSelection wallSide;
        List<Object[]> measureBracketsAfter = getLockedMeasureBrackets();
        for (Object[] item : measureBracketsAfter) {
            boolean firstSide = false;
            String wallIdentifier = (String) item[0];
            int _side = (Integer) item[1];
            wallSide = (_side == 1 ? WallSideSelection.First : WallSideSelection.Second);
            firstSide = wallSide == WallSideSelection.First;
            WallModel wall = wallsContainer.getWallWithIdentifier(wallIdentifier);
            if (firstSide) {
                if (wall.isMeasureLock1() && wall.isShowBrackets1()) {
                    wall.setMeasureLock1(false);
                    measureLockRemoved = true;
                }
            } else {
                if (wall.isMeasureLock2() && wall.isShowBrackets2()) {
                    wall.setMeasureLock2(false);
                    measureLockRemoved = true;
                }
            }
        }
        if (measureLockRemoved) {
            sendShowUnlockNotification();
        }
        return measureLockRemoved;
    }

    /**
     * Draws either thumbnail or fill outlines into path, reusing the caller's path so
     * createThumbImage can draw it. It pads the bounds by 2 percent plus 5 per side, then grows
     * the short side until width over height is about the square root of two. Example: a 100 by
     * 100 box pads to 114 by 114, then widens to about 161.2, shifting left by about 23.6. With no
     * walls the box pads from zero to 10 by 10, so the ratio never divides by zero.
     */
    private RectF calculateBoundsAndPath(Path path, boolean drawThumbImage) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        if (drawThumbImage) {
            for (WallModel wall : getAllWalls()) {
                wall.drawThumbnailToPath(path);
            }
        } else {
            for (WallModel model : getAllWalls()) {
                model.drawWallFillPath(path, null);
            }
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        bounds.inset(-((bounds.width() * 0.02f) + 5f), -((bounds.height() * 0.02f) + 5f)); // margin of 2% of the size plus 5

        float newHeight, height;
        float newWidth, width;
        float w2hBounds = bounds.width() / bounds.height();
        // Too wide: the height grows to width divided by the square root of two, centred on the
        // old box. Too tall: the width grows to height times that ratio.
        if (1.4142135f < w2hBounds) {
            height = bounds.height();
            newHeight = height * w2hBounds / 1.4142135f;
            bounds.top -= (newHeight - height) / 2f;
            bounds.bottom = bounds.top + newHeight;
        } else if (1.4142135f > w2hBounds) {
            width = bounds.width();
            newWidth = width * 1.4142135f / w2hBounds;
            bounds.left -= (newWidth - width) / 2f;
            bounds.right = bounds.left + newWidth;
        }
        return bounds;
    }

    /**
     * Changes and returns the point passed in. Example: offset (10, 20) with draftScale 2 and
     * screenScale 1.5 becomes (30, 60).
     */
    private CGPoint convertOffsetToPosition(CGPoint offset, float screenScale) {
        float x = offset.x * draftScale;
        float y = offset.y * draftScale;
        offset.x = x * screenScale;
        offset.y = y * screenScale;
        return offset;
    }

    /**
     * Returns null for a null point, which makes findNearestWall consider every wall. Otherwise it
     * gathers every wall touching either end of any wall attached to the point, including those
     * attached walls, each listed once.
     */
    private List<WallModel> dependedWallsForPoint(PointModel point) {
        if (point == null) return null;
        HashMap<String, String> connectedWallIdentifiers = new HashMap<>();
        List<WallModel> connectedWalls;
        List<String> identifiers = point.getWallIdentifiers();
        for (String _identifier : identifiers) {
            WallModel wall = wallsContainer.getWallWithIdentifier(_identifier);
            if (wall != null) {
                List<String> wallIdentifiers = wall.getStartPoint().getWallIdentifiers();
                for (String identifier : wallIdentifiers) {
                    connectedWallIdentifiers.put(identifier, identifier);
                }
                wallIdentifiers = wall.getEndPoint().getWallIdentifiers();
                for (String identifier : wallIdentifiers) {
                    connectedWallIdentifiers.put(identifier, identifier);
                }
            }
        }
        identifiers = new ArrayList<>(connectedWallIdentifiers.values());
        connectedWalls = new ArrayList<>();
        for (String idf : identifiers) {
            WallModel wall = wallsContainer.getWallWithIdentifier(idf);
            if (wall != null) {
                connectedWalls.add(wall);
            }
        }
        return connectedWalls;
    }

    private AppSettings getAppSettings() {
        // Without a listener there are no settings, so setMeasureLength skips copying measures to
        // parallel walls.
        return showBracketsNotificationListener != null ? showBracketsNotificationListener.getAppSettings() : null;
    }

    /**
     * The previous walls are recorded as the inverse entry, so undo calls this same method to put
     * them back. Old walls are detached from their points before the new ones attach, so no point
     * keeps identifiers of walls that are gone.
     */
    private void replaceAllWalls(List<WallModel> replaceWalls) {
        List<WallModel> prevWalls = new ArrayList<>(allWalls.values());
        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Replace all walls", UndoEntry.replaceAllWalls, prevWalls));
        }
        for (WallModel prevWall : prevWalls) {
            prevWall.resetFlags();
            prevWall.detachWallFromPoints();
        }
        allWalls.clear();
        for (WallModel wall : replaceWalls) {
            wall.attachWallToPoints();
            allWalls.put(wall.getIdentifier(), wall);
        }
    }

    private void resetDraftImageSize() {
        // Marks the cached size stale and zeroes it until the next getDraftImageSize reads the
        // file.
        draftSizeDetermined = false;
        draftSize.set(0, 0);
    }

    private void sendShowBracketsNotificationForValue(float measureValue) {
        if (showBracketsNotificationListener != null) {
            showBracketsNotificationListener.onShowBracketsNotification(measureValue);
        }
    }

    private void sendShowUnlockNotification() {
        if (showBracketsNotificationListener != null) {
            showBracketsNotificationListener.onShowUnlockNotification();
        }
    }

    /**
     * Implemented by the screen that hosts the plan. It provides AppSettings and shows the
     * messages setMeasureLength and validateMeasureLocks ask for.
     */
    public interface ShowBracketsNotificationListener {
        void onShowBracketsNotification(float measureValue);
        void onShowUnlockNotification();
        AppSettings getAppSettings();
    }

    /**
     * One inverse step for the UndoManager. action picks a public method of target, and data holds
     * its single argument. Because each called method registers its own opposite entry while
     * registration is enabled, running an entry records the step that reverses it again.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        public static final int removeMeasureLine = 1;
        public static final int removeNote = 2;
        public static final int removeWall = 3;
        public static final int addMeasureLine = 4;
        public static final int addNote = 5;
        public static final int replaceAllWalls = 7;
        public static final int setUndoDate = 8;
        public static final int removePlanObject = 9;
        public static final int addPlanObject = 10;
        public static final int removeOnlyWall = 11;
        public static final int addOnlyWall = 12;
        private final int action;
        private final String actionName;
        private final PlanModel target;
        private final Object[] data;

        public UndoEntry(PlanModel target, String actionName, int action, Object... data) {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        /**
         * Casts data[0] to the type the chosen method expects. For replaceAllWalls it is the whole
         * list of previous walls, passed as one element.
         */
        public void execute() {
            switch (action) {
                case removePlanObject:
                    target.removePlanObject((PlanObjectModel) data[0]);
                    break;
                case addPlanObject:
                    target.addPlanObject((PlanObjectModel) data[0]);
                    break;
                case addMeasureLine:
                    target.addMeasureLine((MeasureLineModel) data[0]);
                    break;
                case removeNote:
                    target.removeNote((NoteModel) data[0]);
                    break;
                case addNote:
                    target.addNote((NoteModel) data[0]);
                    break;
                case removeWall:
                    target.removeWall((WallModel) data[0]);
                    break;
                case removeOnlyWall:
                    target.removeOnlyWall((WallModel) data[0]);
                    break;
                case addOnlyWall:
                    target.addOnlyWall((WallModel) data[0]);
                    break;
                case removeMeasureLine:
                    target.removeMeasureLine((MeasureLineModel) data[0]);
                    break;
                case replaceAllWalls:
                    target.replaceAllWalls((List<WallModel>) data[0]);
                    break;
                case setUndoDate:
                    target.setUndoDate((Date) data[0]);
                    break;
            }
        }

        public String getActionName() {
            return this.actionName;
        }
    }
}
