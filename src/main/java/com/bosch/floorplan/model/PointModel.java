/*
 * Models one corner of a floor plan: a mutable position, a generated or loaded identifier, four
 * display flags and the set of walls attached to it. Attached walls are both recorded by
 * identifier and registered as change listeners, so a position change is pushed straight to every
 * wall that uses the point. Each real move first hands the undo manager an entry that holds a copy
 * of the old position. Running that entry calls setPosition again, so an undo goes through the
 * same path and notifies the walls too. fromJSON and toJSON read and write the identifier and the
 * coordinates under flat "position.x" and "position.y" keys.
 */
package com.bosch.floorplan.model;

import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointModel {
    /**
     * attachWall passes a WallModel into the listener list, so WallModel implements this
     * interface. Walls hear about corner invalidation and moves through these two callbacks.
     */
    public static interface OnPointChangeListener {
        void onInvalidateCorners(PointModel point);

        void onPositionChanged(PointModel point);
    }

    /**
     * Undo record for a point change. Only the setPosition action code does anything in execute;
     * any other code is silently ignored. The data object must match the action: a CGPoint for
     * setPosition.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        public static final int setPosition = 1;

        private final int action;
        private final String actionName;
        private final Object data;
        private final PointModel target;

        public UndoEntry(PointModel target, String actionName, int action, Object data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (this.action)
            {
                case setPosition:
                    // Goes through the notifying overload, so walls recompute after an undo. If
                    // registration is enabled at that moment, this also queues a new entry holding
                    // the position being replaced.
                    target.setPosition((CGPoint)this.data);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getActionName() {
            return this.actionName;
        }
    }

    /**
     * Returns null for null input, and for a missing "identifier", because getString throws.
     * Missing coordinates default to 0. Fields are assigned directly, so loading registers no undo
     * entries and posts no notifications.
     */
    public static PointModel fromJSON(JSONObject jsonObj, UndoManager undoManager, int version) {
        PointModel model;
        if (jsonObj == null) {
            model = null;
        } else {
            try {
                model = new PointModel(undoManager);
                model.identifier =jsonObj.getString("identifier");

                model.position = new CGPoint();
                model.position.x = (float)jsonObj.optDouble("position.x", 0.0);
                model.position.y = (float)jsonObj.optDouble("position.y", 0.0);
                // positions of version 0 use a different scale
                if (version == 0) {
                    // Worked example: a version-0 value of 2.0 is stored as 30.0.
                    model.position.x = (float) (model.position.x * 15.0);
                    model.position.y = (float) (model.position.y * 15.0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                model = null;
            }
        }
        return model;
    }

    private CGPoint position;
    private String identifier;
    private final UndoManager undoManager;
    private boolean highlighted;
    private boolean connected;
    private boolean selected;
    private boolean nearby;

    /**
     * In the shown code, only walls added through attachWall enter this list. Both post methods
     * iterate over it in insertion order.
     */
    private final ArrayList<OnPointChangeListener> mOnPointChangeListeners;
    /**
     * Kept in step with the listener list. It is also the only data hasWallToPoint consults.
     */
    private final List<String> wallIdentifiers;

    /**
     * Wraps the given position in a new CGPoint rather than keeping the caller's object, and
     * assigns a fresh identifier.
     */
    public PointModel(CGPoint position, UndoManager undoManager) {
        this(undoManager);
        this.position = new CGPoint(position);
        this.identifier = JsonUtils.createIdentifier();
    }

    /**
     * Leaves position and identifier null. Callers must set both before any getter, distance or
     * setPosition call; fromJSON does this.
     */
    public PointModel(UndoManager undoManager) {
        this.undoManager = undoManager;
        this.highlighted = false;
        this.connected = false;
        this.selected = false;
        this.nearby = false;

        this.mOnPointChangeListeners = new ArrayList<>();
        this.wallIdentifiers = new ArrayList<>();
    }

    /**
     * A second attach of a wall with the same identifier is ignored, so the wall is never notified
     * twice per change.
     */
    public void attachWall(WallModel wall) {
        if (wall != null && !this.wallIdentifiers.contains(wall.getIdentifier())) {
            this.wallIdentifiers.add(wall.getIdentifier());
            this.mOnPointChangeListeners.add(wall);
        }
    }

    /**
     * The copy gets a new identifier and no walls, and all its flags are false.
     */
    public PointModel copy() {
        return new PointModel(this.position, this.undoManager);
    }

    /**
     * When the last wall is detached, all four flags are cleared, so a free-standing point never
     * stays selected or highlighted.
     */
    public void detachWall(WallModel wall) {
        if (wall != null && this.wallIdentifiers.contains(wall.getIdentifier())) {
            this.wallIdentifiers.remove(wall.getIdentifier());
            this.mOnPointChangeListeners.remove(wall);
            if (this.wallIdentifiers.size() == 0) {
                resetFlags();
            }
        }
    }

    public double distanceToPoint(PointModel point) {
        return MathUtils.DistanceBetweenPoints(this.position, point.position);
    }

    public double distanceToPosition(CGPoint point) {
        return MathUtils.DistanceBetweenPoints(this.position, point);
    }

    public double distanceToPosition(float x, float y) {
        return MathUtils.DistanceBetweenPoints(this.position.x, this.position.y, x, y);
    }

    public String getDescription() {
        return String.format("<BPTPointModel: %s %s>", this.identifier, MathUtils.StringFromCGPoint(this.position));
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public CGPoint getPosition() {
        return this.position;
    }

    public List<String> getWallIdentifiers() {
        return this.wallIdentifiers;
    }

    public float getX() {
        return this.position.x;
    }

    public float getY() {
        return this.position.y;
    }

    /**
     * True when the two points share at least one wall identifier; a null point gives false. Each
     * of the other point's identifiers is checked against this point's list.
     */
    public boolean hasWallToPoint(PointModel point) {
        if (point != null) {
            for (String wallId : point.wallIdentifiers) {
                if (this.wallIdentifiers.contains(wallId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public boolean isNearby() {
        return this.nearby;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void postInvalidateCornersNotification() {
        for (OnPointChangeListener listener : this.mOnPointChangeListeners) {
            listener.onInvalidateCorners(this);
        }
    }

    public void postPositionChangedNotification() {
        for (OnPointChangeListener listener : this.mOnPointChangeListeners) {
            listener.onPositionChanged(this);
        }
    }

    public void resetFlags() {
        this.selected = false;
        this.connected = false;
        this.highlighted = false;
        this.nearby = false;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public void setPosition(CGPoint position) {
        setPosition(position, true);
    }

    public void setPosition(CGPoint position, boolean postNotification) {
        setPosition(position.x, position.y, postNotification);
    }

    public void setPosition(float x, float y) {
        setPosition(x, y, true);
    }

    /**
     * Nothing happens when the coordinates are unchanged, so repeated calls with the same value
     * add no undo entries. The old position is copied before set() because set() changes the same
     * CGPoint object that getPosition hands out. For example, a move from (10,20) to (15,20)
     * queues an entry holding (10,20).
     */
    public void setPosition(float x, float y, boolean postNotification) {
        if (this.position.x != x || this.position.y != y) {
            if (this.undoManager.isUndoRegistrationEnabled()) {
                this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move position", UndoEntry.setPosition, this.position.copy()));
            }
            this.position.set(x, y);
            // Passing false moves the point silently, and attached walls are not told.
            if (postNotification) {
                postPositionChangedNotification();
            }
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Uses the same keys fromJSON reads, but writes no version. A reader must supply the version,
     * and only 0 triggers rescaling.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("identifier", identifier);
            jsonObj.put("position.x", position.x);
            jsonObj.put("position.y", position.y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
