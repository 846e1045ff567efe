/*
 * Models an object placed on a floor plan, such as a staircase, with a position, a rotation in
 * degrees, optional measured width and length, and a stage count. init sets the per-type defaults.
 * The effective size takes each measure when it is positive and the default dimension otherwise.
 * Setters hand the UndoManager an UndoEntry with the old value before changing it, and the entry
 * replays through the same setters. hitTest maps a point into the object's rotated frame and
 * checks it against the size.
 */
package com.bosch.floorplan.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanObjectModel
{
    /**
     * Set by init from the object type; both constructors need it before they compute size.
     */
    CGSize defaultSize;
    float direction;
    /**
     * A value of 0 or less means no measure, and size then uses the default; measureLength drives
     * the height and measureWidth the width.
     */
    float measureLength;
    float measureWidth;
    /**
     * The public constructor stores the caller's point rather than a copy, and setPosition changes
     * it in place.
     */
    CGPoint position;
    PlanObjectType planObjectType;
    CGSize size;
    int stages;
    String identifier;
    UndoManager undoManager;
    /**
     * Reused across hitTest calls, so a test does not allocate a new matrix or rectangle.
     */
    private Matrix matrix;
    private RectF rect;

    /**
     * Returns null when the object type or identifier is missing, because the constructor then
     * throws.
     */
    public static PlanObjectModel fromJSON(JSONObject json, UndoManager _undoManager, int version)
    {
        PlanObjectModel model = null;
        try
        {
            model = new PlanObjectModel(json, _undoManager, version);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return model;
    }

    public PlanObjectModel(CGPoint _position, PlanObjectType _objectType, UndoManager _undoManager)
    {
        planObjectType = _objectType;
        position = _position;
        undoManager = _undoManager;
        identifier = JsonUtils.createIdentifier();
        direction = 0.0f;
        init();
        // own copy, so that changing the size leaves the default size untouched
        size = CGSize.Make(defaultSize.getWidth(), defaultSize.getHeight());
    }

    public PlanObjectModel(JSONObject json, UndoManager _undoManager, int version) throws JSONException
    {
        planObjectType = PlanObjectType.fromValue(json.getInt("objectType"));
        // init runs before the size is computed. The stages it sets are then replaced by the
        // stored value, when there is one.
        init();
        undoManager = _undoManager;
        identifier = json.getString("identifier");
        position = new CGPoint();
        // optDouble without a fallback gives NaN for a missing key. For the measures NaN > 0 is
        // false, so size falls back to the default and toJSON leaves them out; position and
        // direction keep NaN.
        position.x = (float) json.optDouble("position.x");
        position.y = (float) json.optDouble("position.y");
        measureWidth = (float) json.optDouble("measureWidth");
        measureLength = (float) json.optDouble("measureLength");
        direction = (float) json.optDouble("direction");
        stages = json.optInt("stages", stages);
        size = new CGSize();
        size.setWidth(measureWidth > 0 ? measureWidth : defaultSize.getWidth());
        size.setHeight(measureLength > 0 ? measureLength : defaultSize.getHeight());
        // A stored stage count below 1 becomes 1 here. A missing one keeps the default from init.
        if (stages <= 0)
        {
            stages = 1;
        }
    }

    public CGSize getDefaultSize()
    {
        return defaultSize;
    }

    public float getDirection()
    {
        return direction;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public float getMeasureLength()
    {
        return measureLength;
    }

    public float getMeasureWidth()
    {
        return measureWidth;
    }

    public PlanObjectType getPlanObjectType()
    {
        return planObjectType;
    }

    public CGPoint getPosition()
    {
        return position;
    }

    public CGSize getSize()
    {
        return size;
    }

    public int getStages()
    {
        return stages;
    }

    public boolean hitTest(CGPoint pt, float maxDistance)
    {
        if (matrix == null)
        {
            matrix = new Matrix();
        }
        else
        {
            matrix.reset();
        }
        // toDegrees of -direction * PI / 180 is just -direction, so direction is in degrees and
        // the point is turned back by it.
        matrix.setRotate((float) Math.toDegrees(-direction * Math.PI / 180));
        matrix.preTranslate(-position.x, -position.y); // Matrix operations
        // execute in reverse order
        float[] pts = new float[] { pt.x, pt.y };
        matrix.mapPoints(pts);

        // The translation runs first and moves position to the origin, then the rotation, so the
        // test treats position as the object's centre. The box grows by maxDistance in total, half
        // per side: size 800 x 1800 with maxDistance 20 gives the box from (-410, -910) to (410,
        // 910).
        double w = size.getWidth() + maxDistance;
        double h = size.getHeight() + maxDistance;
        if (rect == null)
        {
            rect = new RectF();
        }
        MathUtils.CGRectMake(rect, -w / 2, -h / 2, w, h);
        return rect.contains(pts[0], pts[1]);
    }

    public void setDirection(float _direction)
    {
        if (direction != _direction)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object direction", UndoEntry.setDirection, direction));
            }
            direction = _direction;
        }
    }

    public void setMeasureLength(float _measureLength)
    {
        if (measureLength != _measureLength)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object height", UndoEntry.setMeasureLength, measureLength));
            }
            measureLength = _measureLength;
            // A length of 0 or less restores the default height, for example 1800 for stairs.
            size.setHeight(measureLength > 0 ? measureLength : defaultSize.getHeight());
        }
    }

    public void setMeasureWidth(float _measureWidth)
    {
        if (measureWidth != _measureWidth)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object width", UndoEntry.setMeasureWidth, measureWidth));
            }
            measureWidth = _measureWidth;
            // A width of 0 or less restores the default width, for example 800 for stairs.
            size.setWidth(measureWidth > 0 ? measureWidth : defaultSize.getWidth());
        }
    }

    public void setPosition(float x, float y)
    {
        if (!MathUtils.CGPointEqualToPoint(position, x, y))
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                // The old x and y are boxed as Float, which execute unboxes back.
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move object position", UndoEntry.setPosition, position.x, position.y));
            }
            position.set(x, y);
        }
    }

    public void setStages(int _stages)
    {
        // Counts below 1 are ignored without an undo entry.
        if (stages != _stages && _stages >= 1)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object stages", UndoEntry.setStages, stages));
            }
            stages = _stages;
        }
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("identifier", identifier);
            // The type is stored through getValue and read back by PlanObjectType.fromValue.
            json.put("objectType", planObjectType.getValue());
            // Measures are written only when positive, so an unmeasured object reloads with its
            // default size.
            if (measureWidth > 0)
            {
                json.put("measureWidth", measureWidth);
            }
            if (measureLength > 0)
            {
                json.put("measureLength", measureLength);
            }
            json.put("position.x", position.x);
            json.put("position.y", position.y);
            json.put("direction", direction);
            json.put("stages", stages);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    private void init()
    {
        // Stairs start at 800 by 1800 with 12 stages; other types get a new CGSize and one stage.
        switch (planObjectType)
        {
        case Stairs:
            defaultSize = CGSize.Make(800, 1800);
            stages = 12;
            break;

        default:
            defaultSize = new CGSize();
            stages = 1;
            break;
        }
    }

    /**
     * Undo step for a plan object: action chooses the setter and data holds its old arguments;
     * replaying through the setter registers the reverse step.
     */
    private class UndoEntry implements UndoManager.IUndoEntry
    {
        public static final int setMeasureWidth = 2;
        public static final int setMeasureLength = 3;
        public static final int setDirection = 4;
        public static final int setStages = 5;
        public static final int setPosition = 1;
        private final String actionName;
        private final int action;
        private final PlanObjectModel target;
        private final Object[] data;

        public UndoEntry(PlanObjectModel target, String actionName, int action, Object... data)
        {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        @Override
        public void execute()
        {
            switch (action)
            {
            case setPosition:
                target.setPosition((Float) data[0], (Float) data[1]);
                break;
            case setMeasureWidth:
                target.setMeasureWidth((Float) data[0]);
                break;
            case setMeasureLength:
                target.setMeasureLength((Float) data[0]);
                break;
            case setDirection:
                target.setDirection((Float) data[0]);
                break;
            case setStages:
                target.setStages((Integer) data[0]);
                break;
            }
        }

        @Override
        public String getActionName()
        {
            return actionName;
        }

    }
}
