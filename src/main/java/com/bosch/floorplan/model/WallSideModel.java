package com.bosch.floorplan.model;

import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

/**
 * The class to encapsulate one side of a {@link WallModel}
 */
public class WallSideModel {

    /** {@hide} constant height of a wall side */
    public static final float constWallSideHeight = 2450.f;

    /** {@hide} constant max height of a wall side */
    public static final float constMaxWallSideHeight = 6000.f;

    /**
     * plan, wall and wallSide are set at construction; the length and offsets below are copied
     * from the wall once and are not recomputed by setWall or setWallSide.
     */
    private PlanModel plan;
    private WallModel wall;
    private WallSideSelection wallSide;
    private boolean hasObjects;
    private double wallSideLength;
    private double wallSideLeftOffset;
    private double wallSideRightOffset;
    private double wallSideLeftOffset2;
    private double wallSideRightOffset2;

    /**
     * Gets the wall side model for plan.
     *
     * @param plan
     *            plan
     * @param wall
     *            wall
     * @param wallSide
     *            wall side
     * @return the wall side model
     */
    public static WallSideModel createWithPlan(PlanModel plan, WallModel wall,
            WallSideSelection wallSide) {
        return new WallSideModel(plan, wall, wallSide);
    }

    public WallSideModel(PlanModel plan, WallModel wall, WallSideSelection wallSide) {
        this.plan = plan;
        this.wall = wall;
        this.wallSide = wallSide;

        // Snapshot of the wall geometry for this side; if the wall changes later, these values
        // only change through their setters.
        wallSideLength = wall.getWallSideLength(wallSide);
        wallSideLeftOffset = wall.getWallSideLeftOffset(wallSide);
        wallSideRightOffset = wall.getWallSideRightOffset(wallSide);

        // The second offsets come from the opposite side with left and right swapped, because that
        // side is seen from the other face of the wall.
        WallSideSelection sidei2 = wallSide == WallSideSelection.First
                ? WallSideSelection.Second
                : WallSideSelection.First;
        wallSideLeftOffset2 = wall.getWallSideRightOffset(sidei2);
        wallSideRightOffset2 = wall.getWallSideLeftOffset(sidei2);
    }

    /**
     * Create a note ({@link NoteModel}) at the given position with the type
     *
     * @param position
     *            position to check for note
     * @param type
     *            note type
     */
    public NoteModel createNoteAtPosition(CGPoint position, NoteType type) {
        CGPoint notePosition = positionToNotes(position);

        // Uses plan.getImagesFolder(), so plan must be set before a note is created.
        NoteModel note = new NoteModel(notePosition, type, getUndoManager(), plan.getImagesFolder());
        note.setWallIdentifier(wall.getIdentifier());
        note.setWallSide(wallSide);

        return note;

    }

    /**
     * Creates an object ({@link WallObjectModel}) at the given position with the type
     *
     * @param position
     *            position to check for object
     * @param type
     *            object type
     */
    public WallObjectModel createObjectAtPosition(CGPoint position, WallObjectType type) {
        CGPoint notePosition = positionToNotes(position);
        WallObjectModel object = new WallObjectModel(notePosition, type, wallSide,
                getUndoManager());

        // Only the initial placement is kept out of undo registration. setPosition is given the
        // absolute position, not the converted one.
        getUndoManager().disableUndoRegistration();
        this.setPosition(position, object);
        getUndoManager().enableUndoRegistration();

        return object;
    }

    /**
     *
     * Returns the measure bottom from the wall object
     *
     * @param object
     *            object to be used
     * @return the y-bottom value of the wallobject
     */
    public float getMeasureBottomFromObject(WallObjectModel object) {
        return object.getMeasureBottom();
    }

    /**
     *
     * Get the height of the given wall side
     *
     * @return the height of the given wallside
     */
    public double getMeasureHeight() {
        double height = 0.0;
        if (wallSide == WallSideSelection.First) {
            height = wall.getMeasureHeight1();
        } else {
            height = wall.getMeasureHeight2();
        }

        // No height set, use the default constWallSideHeight (2450)
        return height <= 0.0 ? constWallSideHeight : height;
    }

    /**
     *
     * Get the measure left for the {@link WallObjectModel}
     *
     * @param object
     *            {@link WallObjectModel} to get the left measure from
     * @return the measure left value
     */
    public float getMeasureLeftFromObject(WallObjectModel object) {
        float left = 0.0f;
        // An object keeps two sets of measures: set 1 when viewed from the side it belongs to, set
        // 2 when viewed from the opposite side.
        if (this.wallSide == object.getWallSide()) {
            left = object.getMeasureLeft1();
        } else {
            left = object.getMeasureLeft2();
        }
        return left;
    }

    /**
     *
     * Get the Side length
     *
     * @return the wall side length
     */
    public double getMeasureLength() {
        double length = 0.0;
        if (this.wallSide == WallSideSelection.First) {
            length = wall.getMeasureLength1();
        } else {
            length = wall.getMeasureLength2();
        }
        return length;

    }

    /**
     *
     * Returns the measure right from a given walobject
     *
     * @param object
     * @return the right measure of the wall object
     */
    public float getMeasureRightFromObject(WallObjectModel object) {
        float right = 0.0f;
        if (wallSide == object.wallSide) {
            right = object.getMeasureRight1();
        } else {
            right = object.getMeasureRight2();
        }
        return right;

    }

    /**
     *
     * Returns the measure top from a given WallObject
     *
     * @param object
     * @return the top measure of a wallobject
     */
    public float getMeasureTopFromObject(WallObjectModel object) {
        return object.getMeasureTop();
    }

    /**
     * Get the object thumbnail path for the side
     *
     * @return the path for the wall side planning, null if it is empty
     * @param inputPath
     */
    public Path getObjectsThumbnailPath(Path inputPath) {
        // The caller's path is rewound and reused. If nothing is added, null is returned and the
        // caller's path is left empty.
        Path objectsPath = inputPath;
        objectsPath.rewind();

        for (WallObjectModel object : wall.getAllWallObjects()) {
            // Energy objects are drawn only on their own side; all other object types appear from
            // both sides.
            if (object.getObjectType() == WallObjectType.Energy
                    && object.getWallSide() != wallSide) {
                continue;
            }
            RectF rectObject = rectFromObject(object);
            if (object.objectType != WallObjectType.Energy) {
                objectsPath.addRect(rectObject, Path.Direction.CW);
            } else {
                // Energy objects are drawn as ovals, everything else as rectangles.
                objectsPath.addOval(rectObject, Path.Direction.CW);
            }
        }

        if (objectsPath.isEmpty()) {
            objectsPath = null;
        }

        return objectsPath;
    }

    public PlanModel getPlan() {
        return plan;
    }

    /**
     *
     * Gives back a rectangle path covering the wall side
     *
     * @param inputPath
     *            to edit
     * @return a {@link Path} object
     */
    public Path getThumbnailPath(Path inputPath) {
        Path path = inputPath;
        path.rewind();
        // Spans the side length and the effective height, which falls back to 2450 when no height
        // is set.
        path.addRect(0.0f, 0.0f, (float) wallSideLength, (float) getMeasureHeight(), Path.Direction.CW);
        return path;
    }

    public UndoManager getUndoManager() {
        // Null when no wall is set.
        return wall != null ? wall.getUndoManager() : null;
    }

    public WallModel getWall() {
        return wall;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    /**
     * @return the wallSideLeftOffset
     */
    public double getWallSideLeftOffset() {
        return wallSideLeftOffset;
    }

    /**
     * @return the wallSideLeftOffset2
     */
    public double getWallSideLeftOffset2() {
        return wallSideLeftOffset2;
    }

    /**
     * @return the wallSideLength
     */
    public double getWallSideLength() {
        return wallSideLength;
    }

    /**
     * @return the wallSideRightOffset
     */
    public double getWallSideRightOffset() {
        return wallSideRightOffset;
    }

    /**
     * @return the wallSideRightOffset2
     */
    public double getWallSideRightOffset2() {
        return wallSideRightOffset2;
    }

    public boolean hasNotes() {
        return this.wall.hasNotesOnWallSide(wallSide);
    }

    public boolean hasObjects() {

        return this.wall.hasObjectsOnWallSide(this.wallSide);
    }

    /**
     * @return the hasObjects
     */
    public boolean isHasObjects() {
        // Returns the stored flag only, which changes through setHasObjects alone; hasObjects()
        // asks the wall instead.
        return hasObjects;
    }

    public boolean isPosition(CGPoint position, NoteModel note, float radius) {
        CGPoint positionInMeter = positionToNotes(position);
        return note.hitTest(positionInMeter, radius);
    }

    /**
     * Tests if the given cgpoint is inside the object
     *
     * @param point
     *            the cgpoint to check
     */
    public boolean isPosition(CGPoint point, WallObjectModel object) {
        boolean found = false;

        // Energy objects on the other side cannot be hit; other objects are tested from either
        // side.
        if (object.objectType != WallObjectType.Energy || object.wallSide == wallSide) {
            RectF rectObject = rectFromObject(object);
            found = rectObject.contains(point.x, point.y);
        }

        return found;
    }

    /**
     * Simple method to check if the given position is inside the walls ({@link WallModel}) area or
     * not.
     *
     * @param position
     *            position to check for
     * @return true if the point lies inside the wall
     */
    public boolean isPositionInside(CGPoint position) {

        // Bounds are inclusive and use the side length, not the wall length.
        if (position.x >= 0.0f && position.x <= wallSideLength && position.y >= 0.0f
                && position.y <= this.getMeasureHeight()) {
            return true;
        }

        return false;
    }

    /**
     * creates a notePoint from the given point and searches the wall for an note to fit the point
     *
     * @param position
     *            the cgpoint to the note
     * @param tolerance
     * @return the note or null
     */
    public NoteModel noteFromPosition(CGPoint position, float tolerance) {
        CGPoint note = positionToNotes(position);
        return wall.hitNoteTest(note, tolerance, wallSide);
    }

    /**
     * Return the object at the given position returns the found object, null if not found
     *
     * @param position
     *            to check for the object
     */
    public WallObjectModel objectFromPosition(CGPoint position) {
        WallObjectModel object = null;

        // The first hit in the wall's list order wins when objects overlap.
        for (WallObjectModel testobject : wall.getAllWallObjects()) {
            if (this.isPosition(position, testobject)) {
                object = testobject;
                break;
            }
        }

        return object;
    }

    /**
     * Calculate the absolute position of a note
     *
     * @param note
     * @return the absolute position
     */
    public CGPoint positionFromNote(NoteModel note) {
        // Note y is measured upward from the floor, while drawing y grows downward. With height
        // 2450 and note y 500, the drawing y is 1950.
        CGPoint position = CGPoint.Make((float) (wallSideLeftOffset + note.getPosition().x),
                (float) (this.getMeasureHeight() - note.getPosition().y));
        return position;
    }

    /**
     * Calculate the absolute position of a object
     *
     * @param object
     * @return the absolute position from a wallobject
     */
    public CGPoint positionFromObject(WallObjectModel object) {
        // The object's y is measured from the floor, so it is flipped against the effective
        // height.
        CGPoint position = new CGPoint(0.f, (float) (this.getMeasureHeight() - object.getY()));

        if (this.wallSide == object.getWallSide()) {
            position.x = (float) (wallSideLeftOffset + object.getX());
        } else {
            // Objects from the opposite side are mirrored along the wall. With offset 100, wall
            // length 4000 and object x 1000, the result is 100 + 4000 - 1000 = 3100.
            position.x = (float) (wallSideLeftOffset + wall.getWallLength() - object.getX());
        }
        return position;
    }

    /**
     * Calculate the relative position of an cgpoint on a wallside
     *
     * @param position
     *            to calculate
     * @return the relative position
     */
    public CGPoint positionToNotes(CGPoint position) {
        CGPoint point = CGPoint.Make((float) (position.x - wallSideLeftOffset),
                (float) (this.getMeasureHeight() - position.y));

        // Notes are kept 80 units inside the wall length and height. With height 2450, y stays in
        // [80, 2370]. If the wall is shorter than 160, max wins and the value is 80.
        point.x = (float) Math.max(80, Math.min(wall.getWallLength() - 80, point.x));
        point.y = (float) Math.max(80, Math.min(this.getMeasureHeight() - 80, point.y));

        return point;
    }

    /**
     *
     * Calculate the rect of an wallobject
     *
     * @param object
     *            for calculation
     * @return the rect of the object
     */
    public RectF rectFromObject(WallObjectModel object) {
        CGSize size;

        if (object.getObjectType() != WallObjectType.Energy) {
            size = object.getSize();
        } else {
            // Energy objects always use a fixed 120 x 120 box, whatever their own size is.
            size = new CGSize(120.0, 120.0);
        }

        CGPoint objectPosition = positionFromObject(object);

        // The rectangle is centred on the object's position.
        RectF rectObject = MathUtils.CGRectMake(
                objectPosition.x - size.getWidth() / 2.0,
                objectPosition.y - size.getHeight() / 2.0,
                size.getWidth(),
                size.getHeight());

        return rectObject;
    }

    public void setHasObjects(boolean hasObjects) {
        this.hasObjects = hasObjects;
    }

    public void setMeasureBottom(float measure, WallObjectModel object) {
        // Groups the measure change and the move so they undo as one step. A measure of 0 or less
        // is stored without moving the object.
        this.getUndoManager().beginUndoGrouping();

        object.setMeasureBottom(measure);
        if (measure > 0) {
            CGPoint absPosition = positionFromObject(object);
            // The measure is the gap between the floor and the object's bottom. With height 2450,
            // measure 900 and object height 1200, the centre is 1500 above the floor, so the
            // drawing y is 950.
            absPosition.y = (float) (this.getMeasureHeight() - (measure + object.getHeight() / 2.0));

            this.setPosition(absPosition, object);
        }
        this.getUndoManager().endUndoGrouping();
    }

    public void setMeasureHeight(double newHeight) {
        // Negative values and exactly 2450 are stored as 0, which getMeasureHeight reads back as
        // the default. A value of 0 therefore means "not set".
        if (newHeight < 0.0 || newHeight == constWallSideHeight) {
            newHeight = 0.0;
        }
        // Height is limited to 6000.0
        newHeight = newHeight > constMaxWallSideHeight ? constMaxWallSideHeight : newHeight;

        if (this.wallSide == WallSideSelection.First) {
            wall.setMeasureHeight1(newHeight);
        } else {
            wall.setMeasureHeight2(newHeight);
        }

    }

    public void setMeasureLeft(float left, WallObjectModel object) {

        this.getUndoManager().beginUndoGrouping();

        if (this.wallSide == object.wallSide) {
            object.setMeasureLeft1(left);
        } else {
            object.setMeasureLeft2(left);
        }

        if (left > 0.0) {
            CGPoint absolutePoint = this.positionFromObject(object);
            // The centre is placed half a width past the left measure. With left 300 and width
            // 800, x is 700.
            absolutePoint.x = (float) (left + object.getWidth() / 2.0);

            this.setPosition(absolutePoint, object);
        }
        this.getUndoManager().endUndoGrouping();
    }

    public void setMeasureRight(float right, WallObjectModel object) {

        this.getUndoManager().beginUndoGrouping();

        if (this.wallSide == object.wallSide) {
            object.setMeasureRight1(right);
        } else {
            object.setMeasureRight2(right);
        }

        if (right > 0.0) {
            CGPoint absPoint = this.positionFromObject(object);
            // The right measure counts back from the side length. With length 4000, right 300 and
            // width 800, x is 4000 - 700 = 3300.
            absPoint.x = (float) (wallSideLength - (right + object.getWidth() / 2.0));

            this.setPosition(absPoint, object);
        }

        this.getUndoManager().endUndoGrouping();
    }

    public void setMeasureTop(float measure, WallObjectModel object) {
        this.getUndoManager().beginUndoGrouping();

        object.setMeasureTop(measure);

        if (measure > 0.0) {
            CGPoint absPosition = this.positionFromObject(object);
            // The top measure is counted down from the top of the side. With measure 200 and
            // height 1000, the drawing y is 700.
            absPosition.y = (float) (measure + object.getHeight() / 2.0);

            this.setPosition(absPosition, object);
        }

        this.getUndoManager().endUndoGrouping();
    }

    public void setPlan(PlanModel plan) {
        this.plan = plan;
    }

    /**
     * Calculate the relative positon of an cgpoint
     *
     * @param position
     *            to set for the cgpoint
     * @param note
     *            the note which will be moved
     */
    public void setPosition(CGPoint position, NoteModel note) {
        CGPoint point = positionToNotes(position);
        note.setPosition(point);
    }

    /**
     * Set absolute position of a object
     *
     * @param position
     * @param object
     */
    public void setPosition(CGPoint position, WallObjectModel object) {

        float absoluteX = position.x;
        // Converts drawing y back to height above the floor.
        float absoluteY = (float) (this.getMeasureHeight() - position.y);
        float normalizedX;
        float normalizedY;

        if (wallSide == object.wallSide) {
            normalizedX = (float) (position.x - wallSideLeftOffset);
        } else {
            // Inverse of the mirroring in positionFromObject for objects of the opposite side.
            normalizedX = (float) (wallSideLeftOffset + wall.getWallLength() - position.x);
        }

        // Energy objects are not kept inside the wall length
        if (object.objectType != WallObjectType.Energy) {
            // Keeps the whole object within the wall length. With width 800 and length 4000, x
            // stays in [400, 3600].
            normalizedX = (float) Math.max(object.getWidth() / 2.0,
                    Math.min(wall.getWallLength() - object.getWidth() / 2.0, normalizedX));

        }

        // Keeps the whole object between floor and top of the side. With height 1000 on a side of
        // 2450, y stays in [500, 1950].
        if (object.objectType != WallObjectType.Door) {
            normalizedY = (float) Math.max(object.getHeight() / 2.0,
                    Math.min(getMeasureHeight() - object.getHeight() / 2.0, absoluteY));
        } else {
            // Doors always stand on the floor
            normalizedY = (float) (object.getHeight() / 2.0);
        }

        // Stored coordinates are relative to the object's own side, with y measured up from the
        // floor.
        object.setPosition(normalizedX, normalizedY);
    }

    public void setWall(WallModel wall) {
        this.wall = wall;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    /**
     * @param wallSideLeftOffset
     *            the wallSideLeftOffset to set
     */
    public void setWallSideLeftOffset(double wallSideLeftOffset) {
        this.wallSideLeftOffset = wallSideLeftOffset;
    }

    /**
     * @param wallSideLeftOffset2
     *            the wallSideLeftOffset2 to set
     */
    public void setWallSideLeftOffset2(double wallSideLeftOffset2) {
        this.wallSideLeftOffset2 = wallSideLeftOffset2;
    }

    /**
     * @param wallSideLength
     *            the wallSideLength to set
     */
    public void setWallSideLength(double wallSideLength) {
        this.wallSideLength = wallSideLength;
    }

    /**
     * @param wallSideRightOffset
     *            the wallSideRightOffset to set
     */
    public void setWallSideRightOffset(double wallSideRightOffset) {
        this.wallSideRightOffset = wallSideRightOffset;
    }

    /**
     * @param wallSideRightOffset2
     *            the wallSideRightOffset2 to set
     */
    public void setWallSideRightOffset2(double wallSideRightOffset2) {
        this.wallSideRightOffset2 = wallSideRightOffset2;
    }

}
