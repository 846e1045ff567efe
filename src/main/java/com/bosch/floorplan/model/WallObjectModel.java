/*
 * Models one object placed on a wall (a door, window, energy point or another type): its type, the
 * wall side its opening direction is stored relative to, the opening subtype, its center position,
 * its effective size and optional measured dimensions. Instances come either from fromJSON or from
 * the position constructor, and both build on the base constructor, which fills a fixed default
 * size per type. Each setter skips unchanged values and, when the undo manager allows it,
 * registers an UndoEntry holding the old value before assigning. Undoing replays through those
 * same setters, so the door rule that keeps y at half the height is applied again.
 */
package com.bosch.floorplan.model;

import android.content.Context;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WallObjectModel {

    /**
     * Read from JSON or generated in the position constructor; the base constructor alone leaves
     * it null.
     */
    private String identifier;
    WallObjectType objectType;
    /**
     * Side the stored objectSubType refers to; the side-aware getter and setter mirror the subtype
     * when another side is given.
     */
    WallSideSelection wallSide;
    WallObjectSubType objectSubType;
    /**
     * Mutated in place by the setters and handed out directly by getPosition, so callers that
     * change the returned point bypass undo registration.
     */
    private CGPoint position = new CGPoint(); // center point of the object
    /**
     * Effective size: each axis is the matching measure when it is positive, otherwise the
     * default.
     */
    private final CGSize size; // absolute size of the object
    /**
     * Fixed per object type by the base constructor; it is the fallback whenever a measure is zero
     * or negative.
     */
    private final CGSize defaultSize; // default size of the object

    /**
     * Measured dimensions, where zero means not measured; toJSON writes the top, bottom, left and
     * right measures only when they are positive.
     */
    private float measureWidth;
    private float measureHeight;
    private float measureTop;
    private float measureBottom;
    private float measureLeft1;
    private float measureRight1;
    private float measureLeft2;
    private float measureRight2;

    /**
     * Consulted by every setter before registering, so it must not be null once setters are used.
     */
    private final UndoManager undoManager;


    /**
     * Returns null for null input, or when objectType, identifier, wallSide or objectSubType is
     * missing, because getInt and getString throw JSONException. Position and measures are
     * optional and default to 0.
     */
    public static WallObjectModel fromJSON(JSONObject jsonObj, UndoManager undoManager, int appVersion) {
        if (jsonObj == null) {
            return null;
        }

        try {
            WallObjectModel response;
            // The type is read first because the base constructor picks the default size from it.
            final WallObjectType objectType = WallObjectType.fromValue(jsonObj.getInt("objectType"));

            response = new WallObjectModel(undoManager, objectType);
            response.identifier = jsonObj.getString("identifier");
            response.wallSide = WallSideSelection.fromValue(jsonObj.getInt("wallSide"));
            response.objectSubType = WallObjectSubType.fromValue(jsonObj.getInt("objectSubType"));
            response.position.x = (float) jsonObj.optDouble("position.x", 0.0);
            response.position.y = (float) jsonObj.optDouble("position.y", 0.0);

            response.measureWidth = (float) jsonObj.optDouble("size.width", 0.0);
            response.measureHeight = (float) jsonObj.optDouble("size.height", 0.0);
            response.measureTop = (float) jsonObj.optDouble("top", 0.0);
            response.measureBottom = (float) jsonObj.optDouble("bottom", 0.0);
            response.measureLeft1 = (float) jsonObj.optDouble("left1", 0.0);
            response.measureRight1 = (float) jsonObj.optDouble("right1", 0.0);
            response.measureLeft2 = (float) jsonObj.optDouble("left2", 0.0);
            response.measureRight2 = (float) jsonObj.optDouble("right2", 0.0);

            // Normalizes the loaded values per type: doors and windows without a subtype open
            // RightUp, a door's bottom measure is forced to 0, an energy object ignores any stored
            // width and height, and unlisted types lose their subtype.
            switch (objectType) {
                case Door:
                    if (response.objectSubType == WallObjectSubType.None) {
                        response.objectSubType = WallObjectSubType.RightUp;
                    }
                    response.defaultSize.set(900.0, 1900.0);
                    response.measureBottom = 0.0f;
                    break;

                case Window:
                    if (response.objectSubType == WallObjectSubType.None) {
                        response.objectSubType = WallObjectSubType.RightUp;
                    }
                    response.defaultSize.set(1000.0, 1000.0);
                    break;

                case Energy:
                    response.defaultSize.set(70.0, 70.0);
                    response.objectSubType = WallObjectSubType.None;
                    response.measureWidth = 0.0f;
                    response.measureHeight = 0.0f;
                    break;

                default:
                    response.defaultSize.set(0.0, 0.0);
                    response.objectSubType = WallObjectSubType.None;
                    break;
            }

            // Example: a door with size.width 800 and no size.height gets an effective size of 800
            // x 1900.
            response.size.setWidth((response.measureWidth > 0) ? response.measureWidth : response.defaultSize.getWidth());
            response.size.setHeight((response.measureHeight > 0) ? response.measureHeight : response.defaultSize.getHeight());

            return response;
        } catch (JSONException e) {
            // The error is only printed; callers must check for a null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a new object at the given point with default size and a fresh identifier. A door is
     * lifted so its center sits at half its default height, and doors and windows start with a
     * RightUp opening.
     */
    public WallObjectModel(CGPoint position,
                           WallObjectType objectType,
                           WallSideSelection wallSide,
                           UndoManager undoManager) {
        this(undoManager, objectType);

        this.position.set(position);
        this.wallSide = wallSide;

        switch (objectType) {
            case Door:
                // Example: the door default height of 1900 gives y = 950, whatever y was passed
                // in.
                this.position.y = (float) (this.defaultSize.getHeight() / 2.0);
                this.objectSubType = WallObjectSubType.RightUp;
                break;
            case Window:
                this.objectSubType = WallObjectSubType.RightUp;
                break;
            case Energy:
                this.objectSubType = WallObjectSubType.None;
                break;
            default:
                this.objectSubType = WallObjectSubType.None;
                break;
        }

        this.size.set(this.defaultSize);
        this.identifier = JsonUtils.createIdentifier();
    }

    /**
     * Sets only the type and its default size; identifier, wallSide and objectSubType stay unset,
     * and size and all measures stay zero until a caller fills them.
     */
    public WallObjectModel(UndoManager undoManager, WallObjectType objectType) {
        this.undoManager = undoManager;
        this.objectType = objectType;
        this.position = new CGPoint();
        this.size = new CGSize();
        this.defaultSize = new CGSize();

        switch (objectType) {
            case Door:
                this.defaultSize.set(900.0, 1900.0);
                break;
            case Window:
                this.defaultSize.set(1000.0, 1000.0);
                break;
            case Energy:
                this.defaultSize.set(70.0, 70.0);
                break;

            default:
                this.defaultSize.set(0.0, 0.0);
                break;
        }
    }

    public double getHeight() {
        return size.getHeight();
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Maps a subtype to a drawable id and returns 0 for any subtype not listed. Only Breakthrough
     * depends on the model, showing the door icon for doors and the window icon for every other
     * type.
     */
    public int getImageForObjectSubType(WallObjectSubType _objectSubType) {
        int image = 0;

        switch (_objectSubType) {
            case LeftUp:
                image = R.drawable.ic_pop_opening_left_up;
                break;

            case RightDown:
                image = R.drawable.ic_pop_opening_right_down;
                break;

            case WingUp:
                image = R.drawable.ic_pop_opening_wing_up;
                break;

            case WingDown:
                image = R.drawable.ic_pop_opening_wing_down;
                break;

            case RightUp:
                image = R.drawable.ic_pop_opening_right_up;
                break;

            case LeftDown:
                image = R.drawable.ic_pop_opening_left_down;
                break;

            case Breakthrough:
                if (objectType == WallObjectType.Door) {
                    image = R.drawable.ic_pop_door_breakthrough;
                } else {
                    image = R.drawable.ic_pop_window_breakthrough;
                }
                break;
        }

        return image;
    }

    public float getMeasureBottom() {
        return measureBottom;
    }

    public float getMeasureHeight() {
        return measureHeight;
    }

    public float getMeasureLeft1() {
        return measureLeft1;
    }

    public float getMeasureLeft2() {
        return measureLeft2;
    }

    public float getMeasureRight1() {
        return measureRight1;
    }

    public float getMeasureRight2() {
        return measureRight2;
    }

    public float getMeasureTop() {
        return measureTop;
    }

    public float getMeasureWidth() {
        return measureWidth;
    }

    /**
     * Translates the stored subtype into the frame of another wall side: LeftUp and RightDown
     * swap, as do WingUp and WingDown, and RightUp and LeftDown. Other subtypes stay unchanged.
     * Example: stored RightUp viewed from the other side gives LeftDown. Because the mapping is
     * its own inverse, it undoes what the two-argument setObjectSubType applied.
     */
    public WallObjectSubType getObjectSubTypeForWallSide(WallSideSelection _wallSide) {
        WallObjectSubType _objectSubType = objectSubType;

        if (_wallSide != wallSide) {
            switch (_objectSubType) {
                case LeftUp:
                    _objectSubType = WallObjectSubType.RightDown;
                    break;
                case RightDown:
                    _objectSubType = WallObjectSubType.LeftUp;
                    break;
                case WingUp:
                    _objectSubType = WallObjectSubType.WingDown;
                    break;
                case WingDown:
                    _objectSubType = WallObjectSubType.WingUp;
                    break;
                case RightUp:
                    _objectSubType = WallObjectSubType.LeftDown;
                    break;
                case LeftDown:
                    _objectSubType = WallObjectSubType.RightUp;
                    break;
                default:
                    break;
            }
        }

        return _objectSubType;
    }

    public WallObjectType getObjectType() {
        return objectType;
    }

    /**
     * Returns null for any type other than Door, Window or Energy.
     */
    public String getObjectTypeName(Context context) {
        String name = null;

        switch (objectType) {
            case Door:
                name = context.getString(R.string.door);
                break;
            case Window:
                name = context.getString(R.string.window);
                break;

            case Energy:
                name = context.getString(R.string.energy);
                break;
        }

        return name;
    }

    public CGPoint getPosition() {
        return position;
    }

    /**
     * Returns the live size object, so changes made through it are not registered for undo.
     */
    public CGSize getSize() {
        return size;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public double getWidth() {
        return size.getWidth();
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    /**
     * Same pattern as the other measure setters: an equal value registers nothing. The old float
     * is boxed to a Float, which UndoEntry casts back.
     */
    public void setMeasureBottom(float _measureBottom) {
        if (measureBottom != _measureBottom) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure bottom", UndoEntry.setMeasureBottom, measureBottom));
            }
            measureBottom = _measureBottom;
        }
    }

    /**
     * Also recomputes the effective height and, for doors, recenters y. Example: a door measured
     * at 2100 gets height 2100 and y 1050; setting 0 restores 1900 and y 950. Only the old measure
     * is registered, and undoing it recenters the door again.
     */
    public void setMeasureHeight(float _measureHeight) {
        if (measureHeight != _measureHeight) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object height", UndoEntry.setMeasureHeight, measureHeight));
            }
            measureHeight = _measureHeight;
            size.setHeight((measureHeight > 0) ? measureHeight : defaultSize.getHeight());

            if (objectType == WallObjectType.Door) {
                position.y = (float) (size.getHeight() / 2.0);
            }
        }
    }

    public void setMeasureLeft1(float _measureLeft1) {
        if (measureLeft1 != _measureLeft1) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure left1", UndoEntry.setMeasureLeft1, measureLeft1));
            }
            measureLeft1 = _measureLeft1;
        }
    }

    public void setMeasureLeft2(float _measureLeft2) {
        if (measureLeft2 != _measureLeft2) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure left2", UndoEntry.setMeasureLeft2, measureLeft2));
            }
            measureLeft2 = _measureLeft2;
        }
    }

    public void setMeasureRight1(float _measureRight1) {
        if (measureRight1 != _measureRight1) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure right1", UndoEntry.setMeasureRight1, measureRight1));
            }
            measureRight1 = _measureRight1;
        }
    }

    public void setMeasureRight2(float _measureRight2) {
        if (measureRight2 != _measureRight2) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure right2", UndoEntry.setMeasureRight2, measureRight2));
            }
            measureRight2 = _measureRight2;
        }
    }

    public void setMeasureTop(float _measureTop) {
        if (measureTop != _measureTop) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measure top", UndoEntry.setMeasureTop, measureTop));
            }
            measureTop = _measureTop;
        }
    }

    /**
     * A zero or negative width falls back to the default width, as setMeasureHeight does for
     * height.
     */
    public void setMeasureWidth(float _measureWidth) {
        if (measureWidth != _measureWidth) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object width", UndoEntry.setMeasureWidth, measureWidth));
            }
            measureWidth = _measureWidth;
            size.setWidth((measureWidth > 0) ? measureWidth : defaultSize.getWidth());
        }
    }

    /**
     * Stores the subtype as given, in the frame of the stored wall side; the old subtype is
     * registered for undo.
     */
    public void setObjectSubType(WallObjectSubType _objectSubType) {
        if (objectSubType != _objectSubType) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object subtype", UndoEntry.setObjectSubType, objectSubType));
            }
            objectSubType = _objectSubType;
        }
    }

    /**
     * Takes a subtype chosen as seen from _wallSide and mirrors it into the stored side's frame
     * with the same swaps as getObjectSubTypeForWallSide. It then delegates, so a single undo
     * entry is recorded.
     */
    public void setObjectSubType(WallObjectSubType _objectSubType, WallSideSelection _wallSide) {
        if (_wallSide != wallSide) {
            switch (_objectSubType) {
                case LeftUp:
                    _objectSubType = WallObjectSubType.RightDown;
                    break;
                case RightDown:
                    _objectSubType = WallObjectSubType.LeftUp;
                    break;
                case WingUp:
                    _objectSubType = WallObjectSubType.WingDown;
                    break;
                case WingDown:
                    _objectSubType = WallObjectSubType.WingUp;
                    break;
                case RightUp:
                    _objectSubType = WallObjectSubType.LeftDown;
                    break;
                case LeftDown:
                    _objectSubType = WallObjectSubType.RightUp;
                    break;
                default:
                    break;
            }
        }

        setObjectSubType(_objectSubType);
    }

    /**
     * Delegates so the door rule and undo registration apply.
     */
    public void setPosition(CGPoint _position) {
        setPosition(_position.x, _position.y);
    }

    /**
     * A door's posY is replaced by half its current height, so only horizontal movement takes
     * effect for doors.
     */
    public void setPosition(float posX, float posY) {
        if (objectType == WallObjectType.Door) {
            posY = (float) (size.getHeight() / 2.0);
        }

        if (!MathUtils.CGPointEqualToPoint(position, posX, posY)) {
            if (undoManager.isUndoRegistrationEnabled()) {
                // A copy is registered because position.set below changes the same object; without
                // it, the entry would hold the new coordinates.
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move object position", UndoEntry.setPosition, position.copy()));
            }
            position.set(posX, posY);
        }
    }

    /**
     * Compares against the current effective size and leaves the measure fields untouched, so
     * toJSON still writes the measures. A later setMeasureWidth or setMeasureHeight rebuilds that
     * axis from its measure or the default.
     */
    public void setSize(double width, double height) {
        if ((getWidth() != width) || (getHeight() != height)) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object size", UndoEntry.setSize, size.copy()));
            }

            // Door centering uses the new height before the size is assigned.
            if (objectType == WallObjectType.Door) {
                position.y = (float) (height / 2.0);
            }

            size.setWidth(width);
            size.setHeight(height);
        }
    }

    /**
     * Writes the measures rather than the effective size, so an object on its default size saves 0
     * and fromJSON falls back to the default again. wallSide and objectSubType must be set before
     * calling. Returns null if a put fails.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("identifier", identifier);
            jsonObj.put("objectType", objectType.getValue());
            jsonObj.put("wallSide", wallSide.getValue());
            jsonObj.put("objectSubType", objectSubType.getValue());
            jsonObj.put("size.width", measureWidth);
            jsonObj.put("size.height", measureHeight);
            jsonObj.put("position.x", position.x);
            jsonObj.put("position.y", position.y);
            // Omitted side measures read back as 0 in fromJSON, so skipping non-positive values
            // does not change the round trip.
            if (measureTop > 0) {
                jsonObj.put("top", measureTop);
            }
            if (measureBottom > 0) {
                jsonObj.put("bottom", measureBottom);
            }
            if (measureLeft1 > 0) {
                jsonObj.put("left1", measureLeft1);
            }
            if (measureRight1 > 0) {
                jsonObj.put("right1", measureRight1);
            }
            if (measureLeft2 > 0) {
                jsonObj.put("left2", measureLeft2);
            }
            if (measureRight2 > 0) {
                jsonObj.put("right2", measureRight2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }

    @Override
    public String toString() {
        return String.format("<BPTObjectModel: %s %s type:%s side:%s>",
                identifier,
                MathUtils.StringFromCGPoint(position),
                objectType,
                wallSide);
    }

    /**
     * Records one setter and the value it replaced. execute replays it through the same public
     * setter on the target, which registers its own entry if the undo manager has registration
     * enabled at that moment.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        /**
         * Action codes only need to be distinct; execute matches on them.
         */
        public static final int setMeasureHeight = 1;
        public static final int setMeasureWidth = 2;
        public static final int setObjectSubType = 3;
        public static final int setPosition = 4;
        public static final int setSize = 5;
        public static final int setMeasureBottom = 6;
        public static final int setMeasureLeft1 = 7;
        public static final int setMeasureLeft2 = 8;
        public static final int setMeasureRight1 = 9;
        public static final int setMeasureRight2 = 10;
        public static final int setMeasureTop = 11;

        private final WallObjectModel target;
        private final String actionName;
        private final int action;
        /**
         * The runtime type must match the cast for the action: Float for measures,
         * WallObjectSubType, CGPoint for position and CGSize for size.
         */
        private final Object data;

        public UndoEntry(WallObjectModel target, String actionName, int action, Object data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            // An unmatched action code does nothing.
            switch (action) {
                case setMeasureBottom:
                    target.setMeasureBottom((Float) data);
                    break;

                case setMeasureHeight:
                    target.setMeasureHeight((Float) data);
                    break;

                case setMeasureLeft1:
                    target.setMeasureLeft1((Float) data);
                    break;

                case setMeasureLeft2:
                    target.setMeasureLeft2((Float) data);
                    break;

                case setMeasureRight1:
                    target.setMeasureRight1((Float) data);
                    break;

                case setMeasureRight2:
                    target.setMeasureRight2((Float) data);
                    break;

                case setMeasureTop:
                    target.setMeasureTop((Float) data);
                    break;

                case setMeasureWidth:
                    target.setMeasureWidth((Float) data);
                    break;

                case setObjectSubType:
                    target.setObjectSubType((WallObjectSubType) data);
                    break;

                // Going through setPosition reapplies the door's half-height rule to the restored
                // point.
                case setPosition:
                    target.setPosition((CGPoint) data);
                    break;

                // setSize recenters a door on the restored height.
                case setSize:
                    CGSize size = (CGSize) data;
                    target.setSize(size.getWidth(), size.getHeight());
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

}
