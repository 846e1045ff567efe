/*
 * Draws a floor plan model onto an Android Canvas as a custom View, for interactive drawing, a
 * magnifier, a background layer and export. onDraw calls drawPlan, which applies the view's pan
 * and zoom and then paints layers in a fixed order: stairs, draft image, detected rooms, wall
 * angles, helper lines, wall outlines, wall fills with wall objects, length labels, point circles,
 * room areas, measure lines, notes or export badges, and drag cross-hairs. displayMode, actionMode
 * and measureMode decide which layers appear. Plan coordinates are divided by constScreenScale
 * through screenTransform, and all layers reuse the same scratch Paths, Matrices, RectF and
 * Paints, so each step resets what it uses. setPlan must run before a plan is drawn, and while
 * attached the view redraws on every settings change.
 */
package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.enums.WallDrawMode;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.PointModel;
import com.bosch.floorplan.model.RoomModel;
import com.bosch.floorplan.model.WallAngleModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.MathUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanBaseView extends View implements AppSettings.OnSettingsChangedListener {
    private static final String TAG = PlanBaseView.class.getName();

    /**
     * Set to false by init and to true by setPlan.
     */
    protected boolean userInteractionEnabled;

    /**
     * Colors are packed ARGB ints, with alpha in the top byte. Values with a top byte below 0xFF,
     * such as HIGHLIGHTED_COLOR, HELPER_COLOR or SELECTED2_COLOR, blend with the layers painted
     * before them.
     */
    public static final int ALIGNED_COLOR = 0xFF20A020;
    public static final int HIGHLIGHTED_COLOR = 0x80285072;
    public static final int CYCLE_COLOR = 0xFF285072;
    public static final int HELPER_COLOR = 0x30000000;
    public static final int POSITION_COLOR = 0xB03AB6FC;
    public static final int WALL_COLOR = 0xFFFFFFFF;
    public static final int WALL_FILL_COLOR = 0xFFE8E8E8;
    public static final int OBJECT_FILL_COLOR = 0xFFFFFFFF;
    public static final int STEPS_FILL_COLOR = 0xFFFFFFFF;
    public static final int STEPS_STROKE_COLOR = 0xFF303030;
    public static final int SELECTED_COLOR = 0xFF2898FC;
    public static final int SELECTED2_COLOR = 0x402898FC;
    public static final int MOVING_COLOR = 0xFFD0D0D0;
    public static final int ROOM_COLOR = 0x403AB6FC;
    public static final int MEASURE_COLOR = 0xFF2040D0;
    public static final int LENGTH_COLOR = 0xFF505050;
    public static final int WINDOW_FILL_COLOR = 0xFFF0F5FD;
    public static final int WALL_PATTERN_COLOR = 0xFF181818;
    public static final int LOCK_ERROR_COLOR = 0xFFB00000;

    /**
     * Base label size in canvas units, scaled by devicePixelFactor in drawPlan. A factor of 0.5
     * gives 7 units, and the canvas zoom scales that again to screen pixels.
     */
    private static final float MEASURE_FONT_SIZE = 14;

    protected NoteType noteType;
    private ExportSettings exportSettings;
    protected AppSettings appSettings;
    /**
     * Kept by setScreenScale(float, float) and reused as the page count by the one-argument
     * setScreenScale.
     */
    private float screenPages = 4.0f;
    /**
     * Number of plan units per canvas unit, so screenTransform maps a plan coordinate of 300 to 20
     * at the default of 15. Label offsets in the draw helpers divide plan positions by it
     * directly.
     */
    protected float constScreenScale = 15.0f;
    /**
     * These initializers run in declaration order, so they use the starting constScreenScale of 15
     * (16 * 15 = 240 for the circle radius). setScreenScale recomputes them whenever the scale
     * changes.
     */
    protected float constCycleRadius = 16.0f * constScreenScale;
    protected int constWallPatternWidth = 4;
    protected float constMaxDistance = 18.0f * constScreenScale;
    protected float constMaxAlignDistance = 12.0f * constScreenScale;

    protected PlanModel plan;
    protected PlanActionMode actionMode;
    protected MeasureMode measureMode;
    protected WallDrawMode wallDrawMode;
    protected DisplayMode displayMode;

    /**
     * Pan and zoom that drawPlan applies to the canvas before drawing anything else.
     * setTranslation sets them, and setPlan seeds them from the plan's stored zoom and negated
     * content offset.
     */
    private float translationDx;
    private float translationDy;
    private float translationScale;

    private CGSize size;
    /**
     * Rebuilt each time wall angles are drawn, so its settings come from the default locale at
     * that moment.
     */
    private NumberFormat angleFormater;
    /**
     * Optional clip in view pixels. It is applied before the pan and zoom, so it does not move
     * with the plan.
     */
    private Path clipPath;

    /**
     * Scratch matrices reset before each use. screenTransform is the exception: it stays a fixed
     * 1/constScreenScale scale from plan units to canvas units and is only replaced by
     * setScreenScale.
     */
    private Matrix transform;
    private Matrix screenTransform;
    private Matrix rotateTransform;
    private Matrix rotate2Transform;

    /**
     * Names the wall and end whose angle is painted as a highlighted wedge. It is created lazily
     * by getSelectedWallAngle.
     */
    private WallAngleModel selectedWallAngle;
    /**
     * Scratch rectangle shared by every layer and helper, so its contents are only valid until the
     * next drawing step.
     */
    private RectF wallRect;
    private Path strokePath;
    private Path fillPath;
    private Path selectedPath;
    private Rect rec;

    private Paint posLinePaint;
    private Paint objFillPaint;
    private Paint fillColorPaint;
    private Paint wallLinePaint;
    private Paint wallHelpPaint;
    private TextPaint textPaint;
    private TextPaint lockPaint;
    private Typeface lockIconFont;

    protected WallModel selectedWall;
    protected PlanObjectModel selectedPlanObject;
    protected NoteModel selectedNote;
    protected MeasureLineModel selectedMeasureLine;
    protected MeasureLineModel dragMeasureLine;
    protected WallModel dragWall;
    protected PointModel dragPoint;

    /**
     * When set, this point is left out of the normal circle pass and is always drawn both filled
     * and ringed.
     */
    private PointModel polygonLastPoint;
    private long startTimestamp;
    /**
     * 0 means unset. When positive, drawPlan multiplies the draft image scale by deviceScreenScale
     * / constScreenScale.
     */
    private float deviceScreenScale = 0.0f;

    private int boschPictureNoteColor;
    private int boschTodoNoteColor;
    private int boschTextNoteColor;
    private int boschBlueColor;
    /**
     * Cache of decoded bitmaps keyed by drawable id, created on first use by getImage.
     */
    private SparseArray<Bitmap> imageMap;

    /**
     * Every constructor finishes with init, so the paints, matrices and modes exist however the
     * view is created.
     */
    public PlanBaseView(Context context) {
        super(context);
        init(context);
    }

    public PlanBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Paints the whole plan in layer order; later layers cover earlier ones. Scratch paths and
     * paint widths and colors carry over between steps, so each step sets the ones it reads before
     * drawing.
     */
    public void drawPlan(Canvas canvas) {
        // With no plan, nothing is drawn and the canvas gets no clip or transform.
        if (plan != null) {
            // Walls still being inserted are appended so they are sorted and drawn along with the
            // committed walls.
            List<WallModel> arModels = plan.getAllWalls();
            List<WallModel> insertWalls = plan.getInsertWalls();

            if (insertWalls.size() > 0) {
                arModels.addAll(insertWalls);
            }

            // Sorted by WallModel's natural order, which fixes which wall paints over another
            // where they overlap.
            Collections.sort(arModels);
            wallLinePaint.setStrokeWidth(1f);

            // The clip is set before translate and scale, so clipPath is read in view pixels.
            if (clipPath != null) {
                canvas.clipPath(clipPath);
            }

            // A canvas point p ends at dx + scale * p. Combined with screenTransform, a plan x of
            // 300 at scale 2, dx 10 and constScreenScale 15 becomes 300/15 = 20, then 2 * 20 + 10
            // = 50 pixels.
            canvas.translate(translationDx, translationDy);
            canvas.scale(translationScale, translationScale);

            float devicePixelFactor;
            // devicePixelFactor partly cancels zoom so labels and strokes stay readable. For
            // export it takes the larger of 1.1/sqrt(scale) and 1.1/scale. At scale 0.25 that is
            // max(2.2, 4.4) = 4.4, which keeps on-screen text size fixed. At scale 4 it is
            // max(0.55, 0.275) = 0.55.
            if (displayMode == DisplayMode.Export) {
                devicePixelFactor = Math.max((float) (1.1 / Math.sqrt(translationScale)), 1.1f / translationScale);
            }
            else {
                devicePixelFactor = (float) (1.0 / Math.sqrt(translationScale));
            }

            // Enlarges everything when constScreenScale is below 15, e.g. 10 gives a factor of
            // 1.5. At 15 or above the factor is unchanged.
            devicePixelFactor *= Math.max(1.0f, 15f / constScreenScale);

            float fontSize = devicePixelFactor * MEASURE_FONT_SIZE;
            // Loaded lazily and shared by the angle layer and the point-circle layer, so the plan
            // is asked for all points at most once per frame.
            List<PointModel> arPoints = null;

            // draw stairs
            for (PlanObjectModel planObject : plan.getAllPlanObjects()) {
                // Only stairs are drawn from the plan objects here; other object types are
                // skipped.
                if (PlanObjectType.Stairs.equals(planObject.getPlanObjectType())) {
                    rotateTransform.reset();
                    // getDirection is in degrees. Converting to radians and straight back with
                    // toDegrees leaves the same degree value for setRotate.
                    rotateTransform.setRotate((float) Math.toDegrees((planObject.getDirection() * Math.PI) / 180.0));

                    // The rectangle is built centred on the origin, rotated, moved to the object
                    // position, then scaled to canvas units. Translating before rotating would
                    // swing the stairs around the plan origin instead of their centre.
                    transform.reset();
                    transform.setTranslate(planObject.getPosition().x, planObject.getPosition().y);

                    MathUtils.CGRectMake(wallRect, -planObject.getSize().getWidth() / 2.0, -planObject.getSize().getHeight() / 2.0,
                            planObject.getSize().getWidth(), planObject.getSize().getHeight());

                    fillPath.reset();
                    fillPath.addRect(wallRect, Path.Direction.CW);
                    fillPath.transform(rotateTransform);
                    fillPath.transform(transform);
                    fillPath.transform(screenTransform);

                    fillColorPaint.setColor(STEPS_FILL_COLOR);
                    canvas.drawPath(fillPath, fillColorPaint);

                    // Draws stages - 1 step lines spread evenly over the height, then a V from
                    // both bottom corners to the top edge's centre. For example, height 3000 with
                    // 4 stages gives inc 750 and lines at top + 750, 1500 and 2250.
                    if (planObject.getStages() > 1) {
                        strokePath.reset();
                        float inc = (float) (planObject.getSize().getHeight() / planObject.getStages());
                        for (int i = 1; i < planObject.getStages(); i++) {
                            strokePath.moveTo(wallRect.left, wallRect.top + i * inc);
                            strokePath.lineTo(wallRect.right, wallRect.top + i * inc);
                        }

                        strokePath.moveTo(wallRect.left, wallRect.bottom);
                        strokePath.lineTo(0.0F, wallRect.top);
                        strokePath.moveTo(0.0F, wallRect.top);
                        strokePath.lineTo(wallRect.right, wallRect.bottom);

                        // The step lines are still in the unrotated local frame of wallRect, so
                        // they need the same three transforms as the outline.
                        strokePath.transform(rotateTransform);
                        strokePath.transform(transform);
                        strokePath.transform(screenTransform);

                        wallLinePaint.setColor(STEPS_STROKE_COLOR);
                        // Thin step lines; the width is set back to 1.0 for the outline drawn
                        // after the labels.
                        wallLinePaint.setStrokeWidth(0.5f);
                        canvas.drawPath(strokePath, wallLinePaint);
                    }

                    // Labels are drawn only at zoom above 0.6 or on export, and never in the
                    // background mode.
                    if (displayMode != DisplayMode.Background && (translationScale > 0.6 || displayMode == DisplayMode.Export)) {
                        canvas.save();
                        // Clipping to the stair outline keeps the labels from spilling outside the
                        // stairs.
                        canvas.clipPath(fillPath);

                        // gapLength insets each label from an edge. xOffset = gap - height/2 is a
                        // negative y that puts the width label just inside the top edge of the
                        // local frame. yOffset does the same along x for the height label.
                        float gapLength = 0.8f * fontSize * constScreenScale;
                        float xOffset = (float) (gapLength - planObject.getSize().getHeight() / 2.0);
                        float yOffset = (float) (gapLength - planObject.getSize().getWidth() / 2.0);
                        double rotation = (planObject.getDirection() * Math.PI) / 180.0;
                        // Java's % keeps the sign, so a negative direction stays negative here and
                        // none of the range checks below match it.
                        rotation = rotation % (Math.PI * 2.0);

                        // The literals are π/4, 5π/4, 3π/4 and 7π/4. For rotations in (π/4, 5π/4]
                        // the width label moves to the opposite edge, and for (3π/4, 7π/4] the
                        // height label does.
                        if (rotation > 0.7853981633974483 && rotation <= 3.9269908169872414) {
                            xOffset = -xOffset;
                        }
                        if (rotation > 2.356194490192345 && rotation <= 5.497787143782138) {
                            yOffset = -yOffset;
                        }

                        // A text angle in [π/2, 3π/2) would read upside down, so it is turned half
                        // a turn. A direction of 180° gives rotation π, which becomes 0.
                        if (rotation >= Math.PI / 2 && rotation < Math.PI * 3.0 / 2.0) {
                            rotation = (float) ((Math.PI + rotation) % (Math.PI * 2.0));
                        }

                        // The offset goes through rotateTransform only, which has no translation.
                        // It becomes a vector in the stairs' orientation, and the object position
                        // is added to it.
                        float[] pts = new float[2];
                        pts[0] = 0;
                        pts[1] = xOffset;
                        rotateTransform.mapPoints(pts);

                        float posX = planObject.getPosition().x + pts[0];
                        float posY = planObject.getPosition().y + pts[1];
                        drawStairsMeasures(canvas, fontSize, posX, posY, rotation, planObject.getSize().getWidth(), false);

                        // The height label runs a quarter turn from the width label and is flipped
                        // if it would read upside down. Starting from 0 it becomes π/2, falls in
                        // the flip range, and wraps to 3π/2, so it reads bottom to top.
                        rotation += Math.PI / 2;
                        if (rotation >= Math.PI / 2 && rotation < Math.PI * 3.0 / 2.0) {
                            rotation += Math.PI;
                        }
                        rotation = (float) (rotation % (Math.PI * 2.0));
                        pts[0] = yOffset;
                        pts[1] = 0.0f;
                        rotateTransform.mapPoints(pts);
                        posX = planObject.getPosition().x + pts[0];
                        posY = planObject.getPosition().y + pts[1];
                        drawStairsMeasures(canvas, fontSize, posX, posY, rotation, planObject.getSize().getHeight(), false);

                        // Without export settings, areas are not forced on.
                        boolean exportAreas = exportSettings != null ? exportSettings.isExportAreas() : false;
                        // The area label shows while exporting in area-measure mode, or whenever
                        // export settings ask for areas, whatever the display mode.
                        if ((MeasureMode.Area.equals(measureMode)
                                && PlanActionMode.Measure.equals(actionMode)
                                && DisplayMode.Export.equals(displayMode))
                                || exportAreas) {
                            // Quarter turns are removed until the angle is at most π/4 (or at
                            // least 7π/4), keeping area text near horizontal. For example 3π/2
                            // goes to π, then π/2, then 0.
                            while (rotation > 0.7853981633974483 && rotation < 5.497787143782138) {
                                rotation -= Math.PI / 2;
                            }

                            posX = planObject.getPosition().x;
                            posY = planObject.getPosition().y;

                            // Width times height in squared plan units; the true last argument
                            // below formats it as an area.
                            double area = planObject.getSize().getWidth()
                                    * planObject.getSize().getHeight();

                            drawStairsMeasures(canvas, fontSize, posX, posY, rotation, area, true);
                        }

                        // Restoring removes the label clip so the outline below is stroked
                        // unclipped.
                        canvas.restore();
                    }

                    // The outline is drawn last and uses the selection color when this object is
                    // the selected one.
                    wallLinePaint.setColor(planObject == selectedPlanObject ? SELECTED_COLOR : STEPS_STROKE_COLOR);
                    wallLinePaint.setStrokeWidth(1.0f);
                    canvas.drawPath(fillPath, wallLinePaint);
                }
            }

            // walls and objects
            if (arModels.size() > 0) {
                // draw floor plan image
                if ((displayMode == DisplayMode.Export || displayMode == DisplayMode.Magnifier)
                        && plan.hasDraftImage()) {
                    // The draft image is drawn only when the plan has walls. Its opacity is 0.8 *
                    // (1 - visibility), with negative visibility treated as 0. Visibility 0.25
                    // gives 0.6, which is alpha 153; visibility of 1 or more gives 0 or less and
                    // skips the image.
                    double ast = 0.8 * (1.0 - Math.max(plan.getDraftVisibility(), 0.0F));
                    if (ast > 0.0) {
                        CGPoint offs = plan.getDraftPosition();
                        CGSize size = plan.getDraftImageSize();
                        float scale = plan.getDraftScale();
                        // Adjusts the draft scale for the device when a device screen scale has
                        // been set.
                        if (deviceScreenScale > 0) {
                            scale = scale * (deviceScreenScale / constScreenScale);
                        }

                        float width = (float) (size.getWidth() * scale);
                        float height = (float) (size.getHeight() * scale);

                        // Only the top-left corner goes through screenTransform. The width and
                        // height come straight from the image size times the draft scale.
                        float[] pts = new float[2];
                        pts[0] = offs.x;
                        pts[1] = offs.y;
                        screenTransform.mapPoints(pts);

                        MathUtils.CGRectMake(wallRect, pts[0], pts[1], width, height);

                        Bitmap bitmap = getImage(plan.getDraftImageFile());
                        // Sets the alpha on the shared objFillPaint; the wall-object step later
                        // sets it back to 0xFF before use.
                        objFillPaint.setAlpha((int) (ast * 0xFF));

                        canvas.drawBitmap(bitmap, null, wallRect, objFillPaint);
                    }
                }

                // draw rooms
                if (displayMode == DisplayMode.Drawing && actionMode == PlanActionMode.Measure
                        && measureMode == MeasureMode.Area) {
                    // Rooms are filled and outlined only while drawing in area-measure mode. The
                    // outline width 0.5/sqrt(scale) thins as the zoom grows.
                    float paintStrokeWidth = (float) (0.5 / Math.sqrt(translationScale));
                    wallLinePaint.setStrokeWidth(paintStrokeWidth);
                    List<RoomModel> rooms = plan.getAllDetectedRooms();

                    for (RoomModel room : rooms) {
                        // The first point starts the outline and each later point extends it;
                        // close joins back to the start. A room with no points adds nothing.
                        boolean first = true;
                        strokePath.rewind();
                        for (PointModel point : room.getPoints()) {
                            if (first) {
                                strokePath.moveTo(point.getX(), point.getY());
                                first = false;
                            }
                            else {
                                strokePath.lineTo(point.getX(), point.getY());
                            }
                        }
                        strokePath.close();

                        strokePath.transform(screenTransform);
                        wallLinePaint.setColor(CYCLE_COLOR);

                        fillColorPaint.setColor(ROOM_COLOR);
                        canvas.drawPath(strokePath, fillColorPaint);
                        canvas.drawPath(strokePath, wallLinePaint);
                    }
                }

                // show inner angle of connected walls
                if ((displayMode == DisplayMode.Drawing
                        || displayMode == DisplayMode.Magnifier)
                        && (actionMode == PlanActionMode.Select
                        || actionMode == PlanActionMode.Draw
                        || (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle))
                        && translationScale > 0.6
                        || displayMode == DisplayMode.Export && exportSettings != null && exportSettings.isExportAngles()) {
                    // Because && binds tighter than ||, the export branch of the condition above
                    // applies on its own, whatever the zoom or action mode.
                    if (arPoints == null) {
                        arPoints = plan.getAllPoints();
                    }

                    List<PointModel> anglePoints = arPoints;

                    // In select or draw mode on screen, angles are limited to the selected wall's
                    // two ends, or to connected points while a point is dragged. Otherwise the
                    // list stays empty and no angles are drawn.
                    if ((actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw)
                            && displayMode != DisplayMode.Export) {
                        ArrayList<PointModel> list = new ArrayList<PointModel>();

                        if (selectedWall != null) {
                            list.add(selectedWall.getStartPoint());
                            list.add(selectedWall.getEndPoint());
                        }
                        else if (dragPoint != null) {
                            // add all connected points
                            for (PointModel item : arPoints) {
                                if (item.isConnected()) {
                                    list.add(item);
                                }
                            }
                        }

                        anglePoints = list;
                    }

                    if (anglePoints.size() > 0) {
                        // No grouping and at most one decimal, so 89.96 prints as "90" and 120.46
                        // as "120.5".
                        angleFormater = NumberFormat.getInstance();
                        angleFormater.setGroupingUsed(false);
                        angleFormater.setMinimumIntegerDigits(1);
                        angleFormater.setMinimumFractionDigits(0);
                        angleFormater.setMaximumFractionDigits(1);

                        // The radius is given in screen-sized units multiplied by
                        // constScreenScale, so after screenTransform the arc scales with
                        // devicePixelFactor. The text sits at 70% of the arc radius.
                        float radius = 46 * devicePixelFactor * constScreenScale;
                        float textRadius = (float) (radius * 0.7);
                        float stroke = (float) (0.5 * devicePixelFactor);
                        float fontSize2 = 10f * devicePixelFactor;
                        textPaint.setTextSize(fontSize2);
                        float txtHeight = 11f * devicePixelFactor;

                        strokePath.rewind();
                        wallLinePaint.setStrokeWidth(stroke);

                        for (PointModel item : anglePoints) {
                            // Only points shared by at least two walls form an angle.
                            if (item.getWallIdentifiers().size() > 1) {
                                List<WallModel> wallModels = plan.getConnectedWallsForPoint(item, null);
                                for (WallModel wall : wallModels) {
                                    wall.drawWallFillPath(null, null);

                                    float length;
                                    CGPoint pos;
                                    double ast, at, aa, faa;
                                    pos = wall.getPs1();
                                    ast = wall.getStartArc();
                                    at = wall.getWallArc();
                                    faa = wall.getMeasureStartArc();

                                    // At the wall's end point, the corner pe2 and the end arc are
                                    // used, and the wall heading is turned half a turn so the arc
                                    // starts from the direction leaving that point. For example
                                    // π/4 becomes 5π/4, and 3π/2 becomes π/2.
                                    boolean startAngle = wall.getStartPoint() == item;
                                    if (!startAngle) {
                                        pos = wall.getPe2();
                                        ast = wall.getEndArc();
                                        at = wall.getWallArc();
                                        at = (at < Math.PI ? at + Math.PI : at - Math.PI);
                                        faa = wall.getMeasureEndArc();
                                    }

                                    length = textRadius;
                                    aa = ast;

                                    // Angles of 0.1 rad (about 5.7°) or less are skipped.
                                    if (ast > 0.1) {
                                        // The selected angle is drawn as a filled wedge at 1.1
                                        // times the radius, with its label pushed 5% further out.
                                        if (selectedWallAngle != null && selectedWallAngle.getWall() == wall
                                                && selectedWallAngle.useStartAngle() == startAngle) {
                                            length = textRadius * 1.05f;
                                            final float r = radius * 1.1f;
                                            wallRect.set(pos.x - r, pos.y - r, pos.x + r, pos.y + r);

                                            fillPath.rewind();
                                            // The sweep is -ast degrees from the wall heading.
                                            // lineTo to the centre plus close turns the arc into a
                                            // pie slice.
                                            fillPath.addArc(wallRect, (float) Math.toDegrees(at), (float) Math.toDegrees(-ast));
                                            fillPath.lineTo(wallRect.centerX(), wallRect.centerY());
                                            fillPath.close();
                                            fillPath.transform(screenTransform);

                                            wallLinePaint.setStrokeWidth(stroke * 2);
                                            wallLinePaint.setColor(SELECTED_COLOR);
                                            fillColorPaint.setColor(SELECTED2_COLOR);

                                            canvas.drawPath(fillPath, wallLinePaint);
                                            canvas.drawPath(fillPath, fillColorPaint);

                                            // The stroke width goes back to normal because the
                                            // unselected arcs collected in strokePath are stroked
                                            // with it later.
                                            wallLinePaint.setStrokeWidth(stroke);
                                        }
                                        else {
                                            wallRect.set(pos.x - radius, pos.y - radius, pos.x + radius, pos.y + radius);
                                            // Unselected arcs are gathered into one path and
                                            // stroked together after the loop.
                                            strokePath.addArc(wallRect, (float) Math.toDegrees(at), (float) Math.toDegrees(-ast));
                                        }

                                        // show inner measured angle instead of inner angle
                                        textPaint.setColor(faa > 0 ? MEASURE_COLOR : LENGTH_COLOR);
                                        // The measured angle replaces the geometric one when
                                        // positive. It is shown in parentheses when the two differ
                                        // by 0.002 rad or more. With ast 1.5708 and faa 1.5 the
                                        // label is "(85.9°)".
                                        String faas = angleFormater.format((faa > 0 ? faa : aa) * 180.0 / Math.PI);
                                        faas = String.format((faa > 0 && !(Math.abs(ast - faa) < 0.002)) ? "(%s°)" : "%s°", faas);

                                        // The label sits on the angle's bisector, half the sweep
                                        // back from the wall heading.
                                        aa = at - ast / 2;

                                        float dx = pos.x + (float) Math.cos(aa) * length;
                                        float dy = pos.y + (float) Math.sin(aa) * length;

                                        // A zero-size rectangle is mapped just to carry one point
                                        // through screenTransform.
                                        wallRect.set(dx, dy, dx, dy);
                                        screenTransform.mapRect(wallRect);

                                        // Raises the baseline by half the gap between the line
                                        // height (11) and the font size (10), both scaled by
                                        // devicePixelFactor.
                                        float textYPosition = wallRect.top - (txtHeight - fontSize2) / 2.0f;
                                        canvas.drawText(faas, wallRect.left, textYPosition, textPaint);
                                    }
                                }
                            }
                        }

                        if (!strokePath.isEmpty()) {
                            strokePath.transform(screenTransform);
                            wallLinePaint.setColor(LENGTH_COLOR);
                            canvas.drawPath(strokePath, wallLinePaint);
                        }
                    }
                }

                // walls helper area
                if (displayMode == DisplayMode.Drawing && actionMode == PlanActionMode.Draw
                        || actionMode == PlanActionMode.Select) {
                    // By operator precedence, select mode shows help lines in every display mode,
                    // while draw mode shows them only in Drawing.
                    strokePath.rewind();

                    for (WallModel wall : arModels) {
                        // Below zoom 0.6, only selected walls contribute help lines.
                        if (translationScale >= 0.6
                                || wall.isSelected()) {
                            wall.drawHelpLinesToPath(strokePath);
                        }
                    }

                    if (!strokePath.isEmpty()) {
                        strokePath.transform(screenTransform);
                        wallHelpPaint.setStrokeWidth(1.5f / getTranslationScale());
                        canvas.drawPath(strokePath, wallHelpPaint);
                    }
                }

                // walls stroke lines
                wallLinePaint.setStrokeWidth(1.0f);
                // Each wall outline is stroked in the wall's own color, one path per wall, because
                // colors differ.
                for (WallModel wall : arModels) {
                    strokePath.rewind();
                    wall.drawWallFillPath(null, strokePath);
                    strokePath.transform(screenTransform);

                    int paintColor = wall.getWallColor();
                    wallLinePaint.setColor(paintColor);
                    canvas.drawPath(strokePath, wallLinePaint);
                }
            }

            // walls fill area
            for (WallModel wall : arModels) {
                // Fill color priority, skipping the first three on export: connected and aligned,
                // then connected and not selected, then selected, then the wall's own color in
                // navigator mode, else the default fill.
                fillPath.rewind();
                wall.drawWallFillPath(fillPath, null);
                fillPath.transform(screenTransform);
                int paintColor;

                if (wall.isConnected() && wall.isAligned() && displayMode != DisplayMode.Export) {
                    paintColor = ALIGNED_COLOR;
                }
                else if (wall.isConnected() && !wall.isSelected() && displayMode != DisplayMode.Export) {
                    paintColor = MOVING_COLOR;
                }
                else if (wall.isSelected() && displayMode != DisplayMode.Export) {
                    paintColor = SELECTED_COLOR;
                }
                else if (actionMode == PlanActionMode.Navigator) {
                    paintColor = wall.getWallColor();
                }
                else {
                    paintColor = WALL_FILL_COLOR;
                }

                fillColorPaint.setColor(paintColor);
                canvas.drawPath(fillPath, fillColorPaint);

                // draw objects
                List<WallObjectModel> arObjects = wall.getAllWallObjects();
                // Wall objects are clipped to the wall's fill shape so they cannot paint outside
                // the wall.
                if (arObjects.size() > 0) {
                    canvas.save();
                    canvas.clipPath(fillPath);
                    objFillPaint.setAlpha(0xFF);
                    wallLinePaint.setAlpha(0xFF);
                    wallLinePaint.setColor(WALL_PATTERN_COLOR);
                    wallLinePaint.setStrokeWidth(0.25f);
                    // transform maps wall-local coordinates (x along the wall from its start
                    // point, y across it) into plan coordinates. rotate2Transform holds the
                    // oriented angle used for breakthrough icons.
                    rotateTransform.reset();
                    rotateTransform.preRotate((float) Math.toDegrees(wall.getWallArc()));
                    rotate2Transform.reset();
                    rotate2Transform.preRotate((float) Math.toDegrees(wall.getOrientedArc()));
                    transform.reset();
                    transform.preTranslate(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                    transform.preConcat(rotateTransform);

                    for (WallObjectModel object : arObjects) {
                        // Energy objects are not drawn in this step.
                        if (object.getObjectType() != WallObjectType.Energy) {
                            objFillPaint.setColor(object.getObjectType() == WallObjectType.Window ? WINDOW_FILL_COLOR : OBJECT_FILL_COLOR);

                            WallObjectSubType objectSubType = object.getObjectSubTypeForWallSide(WallSideSelection.Second);
                            // On the second side, the position is measured from the start.
                            // Otherwise it is mirrored from the other end: in a 4000 long wall,
                            // position 1000 becomes 3000.
                            float dpos = (float) (object.getWallSide() == WallSideSelection.Second ?
                                            object.getPosition().x : wall.getWallLength() - object.getPosition().x);

                            final RectF rc = wallRect;
                            // The object rectangle spans the object's width around dpos and the
                            // full wall thickness centred on the wall axis.
                            MathUtils.CGRectMake(rc, (float) (dpos - object.getSize().getWidth() / 2.0),
                                    (float) (-wall.getWallThickness() / 2.0), (float) object.getSize().getWidth(), (float) wall.getWallThickness());

                            fillPath.rewind();
                            fillPath.addRect(rc, Path.Direction.CW);
                            fillPath.transform(transform);
                            fillPath.transform(screenTransform);
                            canvas.drawPath(fillPath, objFillPaint);

                            // Two short lines across the wall mark the object's ends.
                            strokePath.rewind();
                            strokePath.moveTo(rc.left, rc.top);
                            strokePath.lineTo(rc.left, rc.bottom);
                            strokePath.moveTo(rc.right, rc.top);
                            strokePath.lineTo(rc.right, rc.bottom);
                            strokePath.transform(transform);
                            strokePath.transform(screenTransform);
                            canvas.drawPath(strokePath, wallLinePaint);

                            // The icon is placed at the object's centre, turned to the wall,
                            // scaled to 30% and centred on that point. Breakthroughs use the
                            // oriented angle instead of the wall angle.
                            int subTypeImg = object.getImageForObjectSubType(objectSubType);
                            Bitmap bitmap = getImage(subTypeImg);
                            canvas.save();
                            float[] pts = new float[2];
                            pts[0] = dpos;
                            pts[1] = 0;
                            transform.mapPoints(pts);
                            screenTransform.mapPoints(pts);
                            canvas.translate(pts[0], pts[1]);
                            canvas.concat(objectSubType != WallObjectSubType.Breakthrough ? rotateTransform : rotate2Transform);
                            canvas.scale(0.3f, 0.3f);
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight() / 2, fillColorPaint);
                            canvas.restore();
                        }
                    }

                    canvas.restore();
                }
            }

            // draw wall measures
            if (((displayMode == DisplayMode.Drawing
                    || displayMode == DisplayMode.Magnifier
                    || displayMode == DisplayMode.Export)
                    && (actionMode == PlanActionMode.Draw
                    || actionMode == PlanActionMode.Select
                    || actionMode == PlanActionMode.Note
                    || (actionMode == PlanActionMode.Measure && measureMode != MeasureMode.Angle)))
                    && (translationScale > 0.6 || displayMode == DisplayMode.Export)) {
                // While a point or wall is dragged, bracketed labels show both the live length and
                // the measured one.
                boolean dragging = dragPoint != null || dragWall != null;

                for (WallModel wall : arModels) {
                    if (wall.isValid()) {
                        boolean selected = wall.isSelected() && displayMode != DisplayMode.Export;
                        // Selected walls get 20% larger labels: a factor of 0.5 gives size 0.6 and
                        // font 8.4 instead of 7.
                        float size = selected ? devicePixelFactor * 1.2f : devicePixelFactor;
                        float fSize = selected ? MEASURE_FONT_SIZE * size : fontSize;

                        // On export, a side is skipped only when it has no measured length and
                        // export settings ask for self-measured values only. exportSettings is
                        // read only after the first two checks fail.
                        if (displayMode != DisplayMode.Export || wall.getMeasureLength1() > 0 || !exportSettings.isExportOnlySelfMeasured()) {
                            drawMeasureValue(canvas, size, fSize, wall, true, dragging, exportSettings);
                        }

                        if (displayMode != DisplayMode.Export || wall.getMeasureLength2() > 0 || !exportSettings.isExportOnlySelfMeasured()) {
                            drawMeasureValue(canvas, size, fSize, wall, false, dragging, exportSettings);
                        }
                    }
                }
            }

            // draw position cycles
            if ((displayMode == DisplayMode.Drawing
                    || displayMode == DisplayMode.Magnifier)
                    && actionMode == PlanActionMode.Draw
                    || actionMode == PlanActionMode.Select) {
                // The radius is in plan units divided by the zoom, so the rings keep a fixed
                // screen size. With 240: at zoom 2 it is 120 plan units, 8 canvas units, and 16
                // pixels.
                strokePath.rewind();
                selectedPath.rewind();
                fillPath.rewind();

                float paintStrokeWidth = (float) (1.0 / Math.sqrt(translationScale));
                float radius = constCycleRadius / translationScale;
                wallLinePaint.setStrokeWidth(paintStrokeWidth);

                if (arPoints == null) {
                    arPoints = plan.getAllPoints();
                }

                for (PointModel point : arPoints) {
                    // The last polygon point is left out here and drawn after the loop.
                    if (point == polygonLastPoint
                            && actionMode == PlanActionMode.Draw
                            && wallDrawMode == WallDrawMode.Polygon) {
                    }
                    else {
                        // Highlighted points are filled. Selected, connected, highlighted or
                        // nearby points get a strong ring. Other points get a faint ring only at
                        // zoom 0.6 or more, in select mode with no drag or in polygon drawing.
                        if (point.isHighlighted()) {
                            fillPath.addCircle(point.getX(), point.getY(), radius, Path.Direction.CW);
                        }

                        if (point.isSelected() || point.isConnected()
                                || point.isHighlighted() || point.isNearby()) {
                            selectedPath.addCircle(point.getX(), point.getY(), radius, Path.Direction.CW);
                        }
                        else {
                            if (translationScale >= 0.6f && actionMode == PlanActionMode.Select
                                    && dragPoint == null) {
                                strokePath.addCircle(point.getX(), point.getY(), radius, Path.Direction.CW);
                            }
                            else if (translationScale >= 0.6f && actionMode == PlanActionMode.Draw
                                    && wallDrawMode == WallDrawMode.Polygon) {
                                strokePath.addCircle(point.getX(), point.getY(), radius, Path.Direction.CW);
                            }
                        }
                    }
                }

                // A set last polygon point is always drawn both filled and ringed.
                if (polygonLastPoint != null) {
                    fillPath.addCircle(polygonLastPoint.getX(), polygonLastPoint.getY(), radius,
                            Path.Direction.CW);
                    selectedPath.addCircle(polygonLastPoint.getX(), polygonLastPoint.getY(), radius,
                            Path.Direction.CW);
                }

                // Fills are painted first, then faint rings, then strong rings on top.
                if (!fillPath.isEmpty()) {
                    fillPath.transform(screenTransform);
                    fillColorPaint.setColor(HIGHLIGHTED_COLOR);
                    canvas.drawPath(fillPath, fillColorPaint);
                }

                if (!strokePath.isEmpty()) {
                    strokePath.transform(screenTransform);
                    wallLinePaint.setColor(HELPER_COLOR);
                    canvas.drawPath(strokePath, wallLinePaint);
                }

                if (!selectedPath.isEmpty()) {
                    selectedPath.transform(screenTransform);
                    wallLinePaint.setColor(CYCLE_COLOR);
                    canvas.drawPath(selectedPath, wallLinePaint);
                }
            }

            // draw room area
            if ((displayMode == DisplayMode.Drawing
                    && actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area)
                    || (displayMode == DisplayMode.Export
                    && exportSettings != null && exportSettings.isExportAreas())) {
                // Labels are centred on each room's centre, and the baseline drops by half of
                // txtHeight so the text sits around that point.
                float size = (float) (1.0 / Math.sqrt(translationScale));
                float txtHeight = size * 16;
                List<RoomModel> rooms = plan.getAllDetectedRooms();

                for (RoomModel room : rooms) {
                    textPaint.setColor(MEASURE_COLOR);
                    textPaint.setTextSize(15 * size);
                    String areaValue;
                    // With export settings, unit and decimal places come from them; otherwise the
                    // app settings' own call formats the area.
                    if (exportSettings != null) {
                        areaValue = appSettings.getFormattedUnitValue(room.getSurface(), true, false, exportSettings.getUnit(), exportSettings.getDecimalPlaces(), true);
                    }
                    else {
                        areaValue = appSettings.getFormattedUnitValue(room.getSurface(), true, false, true);
                    }
                    float[] pts = new float[2];
                    CGPoint rc = room.getCenterPosition();
                    pts[0] = rc.x;
                    pts[1] = rc.y;
                    screenTransform.mapPoints(pts);
                    float textX = pts[0];
                    float textY = pts[1];
                    textY = textY + (txtHeight / 2.0F);

                    textPaint.setTextSize(fontSize);
                    canvas.drawText(areaValue, textX, textY, textPaint);
                }
            }

            // draw measure line model
            if (((displayMode == DisplayMode.Drawing
                    || displayMode == DisplayMode.Magnifier)
                    && (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point
                    || actionMode == PlanActionMode.Select))
                    || (displayMode == DisplayMode.Export && exportSettings != null)) {
                // Copies the list so the line being inserted can be added without changing the
                // plan's list.
                List<MeasureLineModel> list = new ArrayList<MeasureLineModel>(plan.getAllMeasureLines());
                if (plan.getInsertMeasureLine() != null) {
                    list.add(plan.getInsertMeasureLine());
                }

                for (MeasureLineModel measureLineModel : list) {
                    // On export, a line with no measured length is skipped when only self-measured
                    // values are wanted.
                    if (displayMode != DisplayMode.Export || measureLineModel.getMeasureLength() != 0.0f || !exportSettings.isExportOnlySelfMeasured()) {
                        boolean dragging = dragMeasureLine == measureLineModel;
                        boolean selected = displayMode != DisplayMode.Export && (measureLineModel == selectedMeasureLine || measureLineModel == dragMeasureLine);

                        float size = selected ? devicePixelFactor * 1.2f : devicePixelFactor;
                        float fSize = selected ? MEASURE_FONT_SIZE * size : fontSize;
                        drawMeasureLine(canvas, size, fSize, measureLineModel, selected, dragging, exportSettings);

                        // The selected or dragged line gets rings at both ends, the same screen
                        // size as point rings.
                        if (selected) {
                            strokePath.rewind();
                            float stroke = (float) (1.0 / Math.sqrt(translationScale));
                            float radius = constCycleRadius / translationScale;

                            CGPoint pt = measureLineModel.getStartPoint();
                            strokePath.addCircle(pt.x, pt.y, radius, Path.Direction.CW);

                            pt = measureLineModel.getEndPoint();
                            strokePath.addCircle(pt.x, pt.y, radius, Path.Direction.CW);
                            strokePath.transform(screenTransform);
                            wallLinePaint.setStrokeWidth(stroke);
                            wallLinePaint.setColor(CYCLE_COLOR);

                            canvas.drawPath(strokePath, wallLinePaint);
                        }
                    }
                }
            }

            // draw notes
            if (displayMode == DisplayMode.Drawing && (actionMode == PlanActionMode.Select
                    || actionMode == PlanActionMode.Note) && translationScale > 0.6) {
                // dSize is 5 screen pixels in canvas units and pads the oval around each note
                // icon.
                float dSize = 5 / translationScale;
                wallLinePaint.setStrokeWidth(1.3f / translationScale);
                fillColorPaint.setColor(0xFFEAF2FC);

                for (NoteModel note : plan.getAllNotes()) {
                    boolean selected = selectedNote == note;
                    // The icon depends on the note type, with an active variant for the selected
                    // note.
                    int noteResource = selected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
                    if (note.getNoteType() == NoteType.Image) {
                        noteResource = selected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
                    }
                    else if (note.getNoteType() == NoteType.Todos) {
                        noteResource = selected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
                    }

                    Bitmap bitmap = getImage(noteResource);

                    if (selectedNote == note) {
                        wallLinePaint.setColor(SELECTED_COLOR);
                    }
                    else {
                        wallLinePaint.setColor(boschBlueColor);
                    }

                    float[] pts = new float[2];
                    CGPoint pt = note.getPosition();
                    pts[0] = pt.x;
                    pts[1] = pt.y;
                    screenTransform.mapPoints(pts);

                    // Dividing by the zoom keeps each icon at its bitmap's pixel size on screen.
                    float width = bitmap.getWidth() / translationScale;
                    float height = bitmap.getHeight() / translationScale;

                    wallRect.set(pts[0] - width / 2, pts[1] - height / 2, pts[0] + width / 2, pts[1] + height / 2);
                    fillPath.rewind();
                    // The rectangle grows by dSize for the oval, then shrinks back to the icon's
                    // bounds for the bitmap.
                    wallRect.inset(-dSize, -dSize);

                    fillPath.addOval(wallRect, Path.Direction.CW);
                    wallRect.inset(dSize, dSize);

                    canvas.drawPath(fillPath, fillColorPaint);
                    canvas.drawPath(fillPath, wallLinePaint);
                    canvas.drawBitmap(bitmap, null, wallRect, null);
                }
            }
            else if (displayMode == DisplayMode.Export && exportSettings != null) {
                // Badges are 1/70 of the view height on screen, e.g. 20 pixels for a height of
                // 1400. Each note type has its own counter, which counts up in plan order and only
                // over the types being exported.
                float radius = getMeasuredHeight() / 70f / getTranslationScale();
                int noteCounter = 1;
                int todoCounter = 1;
                int pictureCounter = 1;

                for (NoteModel note : plan.getAllNotes()) {
                    if ((note.getNoteType() == NoteType.Image) && exportSettings.isExportPictures()) {
                        drawBadge(canvas, pictureCounter++, radius, boschPictureNoteColor, note.getPosition(), Paint.Align.CENTER);
                    }
                    else if ((note.getNoteType() == NoteType.Todos) && exportSettings.isExportTodos()) {
                        drawBadge(canvas, todoCounter++, radius, boschTodoNoteColor, note.getPosition(), Paint.Align.CENTER);
                    }
                    else if ((note.getNoteType() == NoteType.Text) && exportSettings.isExportNotes()) {
                        drawBadge(canvas, noteCounter++, radius, boschTextNoteColor, note.getPosition(), Paint.Align.CENTER);
                    }
                }
            }

            // draw helper cross lines
            if (displayMode == DisplayMode.Drawing
                    && (actionMode == PlanActionMode.Draw
                    || actionMode == PlanActionMode.Select
                    || actionMode == PlanActionMode.Note)
                    && (dragWall != null || dragPoint != null)) {
                strokePath.rewind();

                // Cross lines go through both ends of a dragged wall, or else through the dragged
                // point.
                if (dragWall != null) {
                    drawCrossToPath(strokePath, dragWall.getStartPoint());
                    drawCrossToPath(strokePath, dragWall.getEndPoint());
                }
                else {
                    drawCrossToPath(strokePath, dragPoint);
                }

                // 1.5 pixels wide on screen at any zoom.
                posLinePaint.setStrokeWidth(1.5f / translationScale);
                canvas.drawPath(strokePath, posLinePaint);
            }
        }
    }

    public PlanActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Decodes a drawable once and returns the same Bitmap on later calls with that id. A failed
     * decode stores null, so the next call tries again.
     */
    public Bitmap getImage(int imageId) {
        if (imageMap == null) {
            imageMap = new SparseArray<Bitmap>();
        }

        Bitmap bm = imageMap.get(imageId);

        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), imageId);
            imageMap.put(imageId, bm);
        }

        return bm;
    }

    /**
     * Screen pixels per plan unit. At zoom 3 with constScreenScale 15 this is 0.2, so
     * millimeterToPixel(1000) is 200, and pixelToMillimeter inverts it.
     */
    public float getPlanScale() {
        return translationScale / constScreenScale;
    }

    public float getScreenScale() {
        return constScreenScale;
    }

    public MeasureLineModel getSelectedMeasureLine() {
        return selectedMeasureLine;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    /**
     * Never returns null. Callers set the returned object's wall and end to choose the highlighted
     * angle.
     */
    public WallAngleModel getSelectedWallAngle() {
        if (selectedWallAngle == null) {
            selectedWallAngle = new WallAngleModel();
        }
        return selectedWallAngle;
    }

    public float getTranslationDx() {
        return translationDx;
    }

    public float getTranslationDy() {
        return translationDy;
    }

    public float getTranslationScale() {
        return translationScale;
    }

    public float millimeterToPixel(float mm) {
        return getPlanScale() * mm;
    }

    /**
     * Redraws so the unit formatting and other setting-driven output follow the new settings.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        invalidate();
    }

    public float pixelToMillimeter(float pixel) {
        return pixel / getPlanScale();
    }

    public void setActionMode(PlanActionMode mode) {
        // actionMode starts as None in init, so equals has a receiver. The view redraws only when
        // the mode changes.
        if (actionMode.equals(mode) == false) {
            actionMode = mode;
            invalidate();
        }
    }

    /**
     * No redraw here; the clip is used on the next drawPlan.
     */
    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
    }

    /**
     * No redraw here; only the draft image size uses this value.
     */
    public void setDeviceScreenScale(float scale) {
        deviceScreenScale = scale;
    }

    public void setDisplayMode(DisplayMode mode) {
        // Redraws only when the mode changes.
        if (displayMode != mode) {
            displayMode = mode;
            invalidate();
        }
    }

    public void setExportSettings(ExportSettings exportSettings) {
        this.exportSettings = exportSettings;
    }

    public void setMeasureMode(MeasureMode measureMode) {
        this.measureMode = measureMode;
        invalidate();
    }

    public void setNoteType(NoteType noteType) {
        this.noteType = noteType;
        invalidate();
    }

    public void setPlan(PlanModel plan) {
        this.plan = plan;
        // plan must not be null, since its offset and zoom are read at once. An offset of (100,
        // 50) becomes a pan of (-100, -50).
        CGPoint contentOffset = plan.getContentOffset();
        float zoomScale = plan.getZoomScale();

        userInteractionEnabled = true;
        setTranslation(zoomScale, -contentOffset.x, -contentOffset.y);
        invalidate();
    }

    public void setScreenScale(float screenScale) {
        setScreenScale(screenScale, screenPages);
    }

    /**
     * Replaces screenTransform with a new 1/screenScale scale and recomputes the derived radius
     * and distances. It does not redraw.
     */
    public void setScreenScale(float screenScale, float pages) {
        screenPages = pages;
        constScreenScale = screenScale;
        constCycleRadius = 16.0f * constScreenScale;
        constWallPatternWidth = 4;
        constMaxDistance = 18.0f * constScreenScale;
        constMaxAlignDistance = 10.0f * constScreenScale;
        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
    }

    public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine) {
        this.selectedMeasureLine = selectedMeasureLine;
    }

    public void setSize(CGSize size) {
        // Sets the measured size directly, truncating fractions. The cross lines and export badges
        // use these measured values.
        setMeasuredDimension((int) size.getWidth(), (int) size.getHeight());
    }

    public void setSize(float width, float height) {
        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * Any pan or zoom change redraws.
     */
    public void setTranslation(float scale, float dx, float dy) {
        translationScale = scale;
        translationDx = dx;
        translationDy = dy;
        invalidate();
    }

    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        this.wallDrawMode = wallDrawMode;
    }

    private void drawBadge(Canvas canvas, int index, float radius, int color, CGPoint position, Paint.Align align) {
        // The pill is at least radius wide, or the text width plus half the radius. For radius 20
        // and text measuring 22 that is 32. It is radius tall with corners of radius/2, so the
        // ends are round.
        String s = String.format("%d", index);
        textPaint.setTextSize(radius);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
        float w = textPaint.measureText(s);
        w = Math.max(radius, w + (radius / 2f));
        float[] pts = new float[] {
                position.x,
                position.y
        };
        screenTransform.mapPoints(pts);
        MathUtils.CGRectMake(wallRect, pts[0] - w / 2f,
                pts[1] - radius / 2f, w, radius);
        float corner = radius / 2f;
        fillColorPaint.setColor(color);
        fillColorPaint.setStrokeWidth(2);

        canvas.drawRoundRect(wallRect, corner, corner, fillColorPaint);
        // The baseline 0.4 * radius below the centre roughly centres the white digits vertically.
        canvas.drawText(s, pts[0], pts[1] + (0.8f * radius)/2f, textPaint);
    }

    private void drawCrossToPath(Path crossPath, PointModel crossCenter) {
        // The point is divided by constScreenScale here, so the path needs no screenTransform.
        // Each line spans the visible area by undoing the pan and zoom on the view edges: dx -100,
        // zoom 2 and width 800 give x from 50 to 450.
        float x = crossCenter.getX() / constScreenScale;
        float y = crossCenter.getY() / constScreenScale;
        crossPath.moveTo(-translationDx / translationScale, y);
        crossPath.lineTo((getMeasuredWidth() - translationDx) / translationScale, y);
        crossPath.moveTo(x, -translationDy / translationScale);
        crossPath.lineTo(x, (getMeasuredHeight() - translationDy) / translationScale);
    }

    private void drawMeasureLine(Canvas canvas, float size, float fSize, MeasureLineModel measureLine, boolean selected, boolean dragging, ExportSettings exportSettings) {
        // The canvas is moved to the line's centre and turned along the line, so text and ticks
        // are drawn in a frame where the line lies on the x axis.
        double arcValue = measureLine.getOrientedArc();

        CGPoint centerPoint = measureLine.getCenterPoint();
        double lineLength = measureLine.getLineLength();
        float measureLength = measureLine.getMeasureLength();
        float bsize = size * 3.0f;
        // Full line length in canvas units; the end ticks sit at plus and minus half of it.
        float txtOffset = (float) (lineLength / constScreenScale);
        String lineValue = appSettings.getFormattedUnitValue(lineLength, true, true, exportSettings);

        // A positive measured length replaces the drawn length. With brackets it shows as "[B]",
        // and while dragging as "A [B]", where A is the drawn and B the measured length.
        if (measureLength > 0.0f) {
            lineValue = appSettings.getFormattedUnitValue(measureLength, true, true, exportSettings);

            if (measureLine.isShowBrackets()) {
                if (dragging) {
                    String lineValueMeasured = appSettings.getFormattedUnitValue(lineLength, true, true, exportSettings);
                    lineValue = String.format("%s [%s]", lineValueMeasured, lineValue);
                }
                else {
                    lineValue = String.format("[%s]", lineValue);
                }
            }
        }

        textPaint.setTextSize(fSize);
        float textWidth = textPaint.measureText(lineValue);
        // Four units of padding keep the dimension line from touching the text.
        textWidth = textWidth + 4.0F;

        canvas.save();
        canvas.translate(centerPoint.x / constScreenScale, centerPoint.y / constScreenScale);
        canvas.rotate((float) Math.toDegrees(arcValue));
        wallLinePaint.setColor(measureLength > 0.0f ? MEASURE_COLOR : LENGTH_COLOR);
        textPaint.setColor(measureLength > 0.0f ? MEASURE_COLOR : LENGTH_COLOR);
        canvas.drawText(lineValue, 2.0f, 2.0f, textPaint);
        wallLinePaint.setColor(selected ? SELECTED_COLOR : LENGTH_COLOR);
        wallLinePaint.setStrokeWidth(0.6f * size);
        canvas.drawLine(-txtOffset / 2.0f, -bsize, -txtOffset / 2.0f, bsize, wallLinePaint);

        // The dimension line is split around the text only when the line is more than 8 units
        // longer than the padded text; otherwise only the end ticks are drawn.
        if (((double)txtOffset - textWidth) > 8.0f) {
            canvas.drawLine(-txtOffset / 2.0f, 0.0f, -textWidth / 2.0f, 0.0f, wallLinePaint);
            canvas.drawLine(textWidth / 2.0f, 0.0f, txtOffset / 2.0f, 0.0f, wallLinePaint);
        }

        canvas.drawLine(txtOffset / 2.0f, -bsize, txtOffset / 2.0f, bsize, wallLinePaint);
        canvas.restore();
    }

    private void drawMeasureValue(Canvas canvas, float size, float fSize, WallModel wallModel, boolean sideOne, boolean dragging, ExportSettings exportSettings) {
        // Offsets scale with the font: at size 1 the values are 2.24, 20.16, 7.84 and 12.46 units.
        float osize = MEASURE_FONT_SIZE * size * 0.16F;
        float bsize = MEASURE_FONT_SIZE * size * 1.44F;
        float tsize = MEASURE_FONT_SIZE * size * 0.56F;
        float tsize2 = MEASURE_FONT_SIZE * size * 0.89F;
        double arcValue = wallModel.getOrientedArc();

        CGPoint centerPoint = wallModel.getWallSideCenter(sideOne ? WallSideSelection.First : WallSideSelection.Second);
        double lineLength = wallModel.getWallSideLength(sideOne ? WallSideSelection.First : WallSideSelection.Second);
        double measuredLineLength = sideOne ? wallModel.getMeasureLength1() : wallModel.getMeasureLength2();

        // The label goes on the negative side when sideOne matches whether the oriented angle
        // equals the wall angle. With a negative offset, the baseline -20.16 + 14 = -6.16 sits on
        // one side; otherwise 2.24 + 14 = 16.24 sits on the other.
        float txtOffset = sideOne == (arcValue == wallModel.getWallArc()) ? -(bsize) : osize;
        float txtOffset2 = sideOne == (arcValue == wallModel.getWallArc()) ? -(tsize) : tsize;
        float txtOffset3 = sideOne == (arcValue == wallModel.getWallArc()) ? -(tsize2) : tsize2;
        float riseValue = (float) (lineLength / constScreenScale);

        boolean lock = sideOne ? wallModel.isMeasureLock1() : wallModel.isMeasureLock2();
        int textColor = measuredLineLength > 0.0 ? MEASURE_COLOR : LENGTH_COLOR;
        boolean showBrackets = sideOne ? wallModel.isShowBrackets1() : wallModel.isShowBrackets2();
        // The caller's stroke width is saved and put back at the end, because the other wall
        // labels in the caller's loop reuse this paint.
        float sw = wallLinePaint.getStrokeWidth();
        wallLinePaint.setStrokeWidth(0.5f * size);

        wallLinePaint.setColor(HELPER_COLOR);
        String lineValue = appSettings.getFormattedUnitValue(lineLength, true, true, exportSettings);

        if (measuredLineLength > 0) {
            lineValue = appSettings.getFormattedUnitValue(measuredLineLength, true, true, exportSettings);
            if (showBrackets) {
                if (dragging) {
                    String lineValueMeasured = appSettings.getFormattedUnitValue(lineLength, true, true, exportSettings);
                    lineValue = String.format("%s [%s]", lineValueMeasured, lineValue);
                }
                else {
                    lineValue = String.format("[%s]", lineValue);
                }
            }
        }
        if (lock) {
            // leave room for the lock icon in front of the value
            lineValue = "    " + lineValue;
            // The lock glyph uses the label size and turns the error color when brackets are
            // shown.
            lockPaint.setTextSize(fSize);
            lockPaint.setColor(showBrackets ? LOCK_ERROR_COLOR : textColor);
        }

        textPaint.setTextSize(fSize);
        float textWidth = textPaint.measureText(lineValue);
        textWidth = textWidth + 4.0f;

        canvas.save();
        canvas.translate(centerPoint.x / constScreenScale, centerPoint.y / constScreenScale);
        canvas.rotate((float) Math.toDegrees(arcValue));
        wallLinePaint.setColor(textColor);
        textPaint.setColor(textColor);

        // End ticks run out to txtOffset3, and the dimension line at txtOffset2 leaves a gap for
        // the text. They are drawn only when the side is more than 8 units longer than the padded
        // text.
        if (((double)riseValue - textWidth) > 8.0f) {
            canvas.drawLine(-riseValue / 2.0f, 0.0f, -riseValue / 2.0f, txtOffset3, wallLinePaint);
            canvas.drawLine(-riseValue / 2.0f, txtOffset2, -textWidth / 2.0f, txtOffset2, wallLinePaint);
            canvas.drawLine(textWidth / 2.0f, txtOffset2, riseValue / 2.0f, txtOffset2, wallLinePaint);
            canvas.drawLine(riseValue / 2.0f, 0.0f, riseValue / 2.0f, txtOffset3, wallLinePaint);
        }

        canvas.drawText(lineValue, 0.0f, txtOffset + fSize, textPaint);

        if (lock) {
            // The lock glyph is drawn left-aligned in the padding spaces added at the front of the
            // value.
            canvas.drawText(getContext().getString(R.string.lock_closed), -(textWidth / 2.0f) + 2.0f, txtOffset + fSize, lockPaint);
        }

        wallLinePaint.setStrokeWidth(sw);

        canvas.restore();
    }

    private void drawStairsMeasures(Canvas canvas, float fontSize, float x, float y, double arcValue, double length, boolean squareMeters) {
        // With export settings, unit and decimals come from them; squareMeters switches between
        // length and area formatting.
        String stepsValue;
        if (exportSettings != null) {
            stepsValue = appSettings.getFormattedUnitValue(length, true, true, exportSettings.getUnit(), exportSettings.getDecimalPlaces(), squareMeters);
        }
        else {
            stepsValue = appSettings.getFormattedUnitValue(length, true, true, squareMeters);
        }

        float txtHeight = fontSize;
        canvas.save();
        canvas.translate(x / constScreenScale, y / constScreenScale);
        canvas.rotate((float) Math.toDegrees(arcValue));
        fillColorPaint.setColor(0xFFFFFFFF);
        // A white box 50 canvas units wide sits behind the centred text, whatever the text length.
        MathUtils.CGRectMake(wallRect, -25.0F, -txtHeight / 2.0F - 1.0F, 50.0F, txtHeight);

        canvas.drawRect(wallRect, fillColorPaint);
        textPaint.setTextSize(txtHeight);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(LENGTH_COLOR);
        canvas.drawText(stepsValue, 0.0f, 1.5F, textPaint);
        canvas.restore();
    }

    private Bitmap getImage(File file) {
        if (imageMap == null) {
            imageMap = new SparseArray<Bitmap>();
        }

        // The draft image is loaded from the file on each call, so drawPlan loads it on every
        // frame that shows it.
        Bitmap bm = BitmapUtils.loadImageAsBitmap(file);

        if (bm == null) {
            imageMap.put(file.hashCode(), bm);
        }

        return bm;
    }

    private void init(Context context) {
        // Software rendering lets the many canvas.clipPath calls in drawPlan work whatever
        // hardware acceleration the device has.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // init control vars
        userInteractionEnabled = false;
        // appSettings stays null for contexts that are not an Activity; isMetricUnit and
        // isSnapToAngle fall back to defaults then.
        if (context instanceof Activity) {
            appSettings = FloorPlanApp.getSettingsManager((Activity) context).getAppSettings();
        }

        boschBlueColor = getResources().getColor(R.color.boschBlueColor);
        boschPictureNoteColor = context.getResources().getColor(R.color.boschPictureNoteColor);
        boschTodoNoteColor = context.getResources().getColor(R.color.boschTodoNoteColor);
        boschTextNoteColor = context.getResources().getColor(R.color.boschTextNoteColor);

        // With every mode at None, no mode-specific layer appears until the modes are set.
        // measureMode stays null until setMeasureMode.
        actionMode = PlanActionMode.None;
        wallDrawMode = WallDrawMode.None;
        displayMode = DisplayMode.None;

        // creating temp. objects
        rotateTransform = new Matrix();
        rotate2Transform = new Matrix();
        transform = new Matrix();
        screenTransform = new Matrix();
        // Uses the starting constScreenScale of 15 until setScreenScale replaces the matrix.
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        wallRect = new RectF();
        strokePath = new Path();
        fillPath = new Path();
        selectedPath = new Path();
        rec = new Rect();
        size = new CGSize();

        // creating paint objects
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text is centred on its x position; drawBadge and drawStairsMeasures also set centre
        // before drawing.
        textPaint.setTextAlign(Paint.Align.CENTER);

        lockIconFont = Typeface.createFromAsset(context.getAssets(), "fonts/lockicons.ttf");
        lockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Left-aligned so the lock glyph starts at the x given for the front of a wall label.
        lockPaint.setTextAlign(Paint.Align.LEFT);
        lockPaint.setTypeface(lockIconFont);

        // creating paint objects
        wallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallLinePaint.setStyle(Paint.Style.STROKE);
        wallLinePaint.setColor(WALL_PATTERN_COLOR);
        wallLinePaint.setStrokeWidth(1.0f);
        wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
        wallLinePaint.setStrokeJoin(Paint.Join.ROUND);

        fillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorPaint.setColor(WALL_FILL_COLOR);
        fillColorPaint.setFilterBitmap(true);
        fillColorPaint.setDither(true);

        objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        objFillPaint.setStyle(Paint.Style.FILL);
        objFillPaint.setAlpha(0xE5);
        objFillPaint.setColor(OBJECT_FILL_COLOR);

        posLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        posLinePaint.setStyle(Paint.Style.STROKE);
        posLinePaint.setColor(POSITION_COLOR);
        // These widths are set again in drawPlan before either paint is used.
        posLinePaint.setStrokeWidth((float) (1.5 / translationScale));
        posLinePaint.setStrokeCap(Paint.Cap.BUTT);
        posLinePaint.setStrokeJoin(Paint.Join.BEVEL);

        wallHelpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallHelpPaint.setStyle(Paint.Style.STROKE);
        wallHelpPaint.setColor(HELPER_COLOR);
        wallHelpPaint.setStrokeWidth((float) (1.5 / translationScale));
        wallHelpPaint.setStrokeCap(Paint.Cap.BUTT);
        wallHelpPaint.setStrokeJoin(Paint.Join.BEVEL);
    }

    protected int colorWithAlphaComponent(int colorValue, double a) {
        // Replaces the alpha byte with a times 255, truncated: 0.5 gives 127 (0x7F) over the
        // color's RGB. a is meant to be in 0 to 1; larger values lose high bits in the shift.
        int alpha = (int) (0xFF * a);
        alpha = alpha << 24;
        alpha = alpha | (colorValue & 0x00FFFFFF);
        return alpha;
    }

    protected boolean isMetricUnit() {
        // Metric is assumed when no settings are available.
        return appSettings == null ? true : AppSettings.isMetricUnit(appSettings.getUnit());
    }

    protected boolean isSnapToAngle() {
        // Without settings, snapping is off.
        return appSettings != null && appSettings.isSnapToAngle();
    }

    /**
     * Registering here and removing in onDetachedFromWindow means settings changes redraw the view
     * only while it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * All drawing goes through drawPlan, which other callers can also use on their own canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawPlan(canvas);
    }

    /**
     * Uses the default View measuring; setSize can override the measured size directly.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
