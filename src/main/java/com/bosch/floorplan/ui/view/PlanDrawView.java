/*
 * Turns touch sequences on a floor-plan view into editing actions: drawing walls as lines,
 * rectangles or polygons, dragging walls, wall points, notes, plan objects and measure lines,
 * tapping to select or create items, panning and pinch zoom. dispatchTouchEvent classifies each
 * sequence, gestureRecognizerShouldBegin decides which of four recognizers may run, and
 * handleGesture feeds Began, Changed and Ended states to the matching handlers. The handlers share
 * the touch start in plan coordinates, the drag start, the dragged point or wall and the
 * split-wall targets as fields. Moves are applied with undo registration off, then replayed once
 * inside an undo group, and selection or drag progress is reported to registered delegates.
 */
package com.bosch.floorplan.ui.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.LineTouchPos;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.enums.UIGestureRecognizerState;
import com.bosch.floorplan.enums.WallDrawMode;
import com.bosch.floorplan.enums.WallTouchPos;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.CGVector;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.PointModel;
import com.bosch.floorplan.model.WallAngleModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on state it reads without declaring here, such as plan, actionMode, measureMode,
 * wallDrawMode, the selected items, dragPoint, dragWall, dragMeasureLine and the translation
 * getters. Public select and deselect methods keep only one kind of item selected at a time and
 * report every change to the delegates.
 */
public class PlanDrawView extends PlanBaseView {

    private static final String TAG = "PlanDrawView";

    private static final boolean IS_CIRCULAR_MODE = false;
    /**
     * Ids passed to gestureRecognizerShouldBegin to pick one of its four branches. Only their
     * being distinct matters; they are never stored.
     */
    private final static int DRAW_RECOGNIZER = 1;
    private final static int DRAG_RECOGNIZER =2;
    private final static int TAP_RECOGNIZER = 3;
    private final static int DRAG_PLAN_RECOGNIZER = 4;
    /**
     * Recognizer state for the current touch sequence: Start after ACTION_DOWN, Began on the
     * single event that classifies the gesture, Changed for every later event, and Ended on
     * ACTION_UP or ACTION_CANCEL.
     */
    private UIGestureRecognizerState recognizerState;
    /**
     * These enabled flags are recomputed on every setActionMode call and gate the branches of
     * gestureRecognizerShouldBegin. A recognizer that is disabled for the current mode can never
     * start, whatever the touch hits.
     */
    private boolean drawRecognizerEnabled;
    private boolean dragRecognizerEnabled;
    private boolean tapRecognizerEnabled;
    private boolean dragPlanRecognizerEnabled;
    private boolean scalePlanRecognizerEnabled;
    /**
     * Started flags are reset on each ACTION_DOWN and set once, when the sequence is classified.
     * More than one can be true at the same time, and handleGesture calls every started handler in
     * the order draw, drag, tap, plan drag.
     */
    private boolean tapRecognizerStarted;
    private boolean drawRecognizerStarted;
    private boolean dragRecognizerStarted;
    private boolean dragPlanRecognizerStarted;

    /**
     * Receives events directly from dispatchTouchEvent, outside the recognizer state machine, so
     * pinch zoom can run alongside whichever handler started.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Part of the measure line grabbed by the current drag. It is chosen during the hit test, or
     * set to End when a new line is drawn, and is read on every Changed and Ended step.
     */
    private LineTouchPos touchLineLocation;
    /**
     * Part of the wall grabbed by the current drag. Wall moves the whole wall through its center,
     * Start or End moves a single wall point, and None means no wall was hit.
     */
    private WallTouchPos touchWallLocation;
    /**
     * Color passed to every wall created in this view. It is set once in init from
     * WallModel.getDefaultWallColor().
     */
    private int currentColor;
    /**
     * Taken from the plan in setPlan and used to open and close the undo groups that commit edits.
     * Undo registration during a drag is switched through plan.getUndoManager() instead.
     */
    private UndoManager undoManager;
    /**
     * Looked up by id among the parent's children in setPlan. It stays null when there is no
     * ViewGroup parent or no such child, and every use checks for null.
     */
    private MagnifierView magnifierView;
    /**
     * When true, dispatchTouchEvent returns false at once, so no recognizer and no pinch zoom sees
     * the event.
     */
    private boolean isTouchInterceptDisabled;

    /**
     * Listeners notified in the order they were added. addDrawPlanViewDelegate rejects an entry
     * the list already contains.
     */
    private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
    /**
     * In polygon drawing, the point the next wall starts from; null means the next tap or drag
     * begins a new polygon. Every setActionMode call clears it, even when the mode stays the same.
     */
    private PointModel polygonLastPoint;

    /**
     * Screen position of ACTION_DOWN. Plan dragging measures finger movement from it, and the
     * first draw step places the magnifier there.
     */
    private CGPoint touchStart;
    /**
     * The ACTION_DOWN position in plan coordinates, clamped by verifyPosition and rounded in
     * metric units. Every hit test uses it, and handleDrawGesture may move it onto a wall or an
     * existing point.
     */
    private CGPoint translatedStart;
    /**
     * Current finger position in plan coordinates while drawing; the same object is updated on
     * each Changed step.
     */
    private CGPoint translatedPosition;
    /**
     * Walls the new wall's start or end landed on; they are passed to plan.addWall, and
     * endSplitWall also to plan.splitWall after a point drag. Both are cleared at the end of every
     * draw, and endSplitWall at the end of every wall drag.
     */
    private WallModel startSplitWall;
    private WallModel endSplitWall;
    /**
     * Plan position of the dragged item when the drag began; it starts equal to translatedStart.
     * Its difference from translatedStart is the grab offset that stops the item jumping under the
     * finger, and on Ended the item is reset to it before the final move is replayed for undo.
     */
    private CGPoint translatedDragStart;
    /**
     * View translation (dx, dy) when a plan drag began. Each Changed step adds the finger's screen
     * movement to it.
     */
    private CGPoint translationDragStart;
    /**
     * Scratch objects reused by the angle hit test in handleTapGesture, so no new ones are
     * allocated for each wall that is tested.
     */
    private RectF rect;
    private Path path;


    /**
     * Each constructor calls the superclass and then init, which skips its setup when the view is
     * shown in the layout editor.
     */
    public PlanDrawView(Context context) {
        super(context);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /*************************************** PUBLIC METHODS ***************************************/
    public void addDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        // contains compares with equals, so adding the same delegate twice still produces only one
        // notification per event.
        if (!drawPlanViewDelegates.contains(delegate)) {
            drawPlanViewDelegates.add(delegate);
        }
    }

    /**
     * True when a wall, note, plan object or measure line is selected. A selected wall angle does
     * not count.
     */
    public boolean canDelete() {
        return selectedWall != null || selectedNote != null || selectedPlanObject != null|| selectedMeasureLine != null;
    }

    /**
     * Delegates are notified, with null as the new line, only when a line was actually selected.
     */
    public void deselectMeasureLine() {
        if (selectedMeasureLine != null) {
            selectedMeasureLine = null;
            delegateOnSelectedMeasureLineChanged(selectedMeasureLine);
            invalidate();
        }
    }

    /**
     * The note has no selected flag of its own to clear, unlike a wall. Delegates receive null and
     * the note that was selected.
     */
    public void deselectNote() {
        if (selectedNote != null) {
            NoteModel prevSelectedNote = selectedNote;
            selectedNote = null;
            invalidate();
            delegateOnSelectedNoteChanged(selectedNote, prevSelectedNote);
        }
    }

    /**
     * Goes through selectPlanObject(null) so delegates get the same callback, with null and the
     * previous object, as on any other change.
     */
    public void deselectPlanObject() {
        if (selectedPlanObject != null) {
            selectPlanObject(null);
        }
    }

    /**
     * Clears the wall's own selected flag before dropping the reference, so the wall stops drawing
     * as selected, then notifies delegates with null and the old wall.
     */
    public void deselectWall() {
        if (selectedWall != null) {
            WallModel prevSelectedWall = selectedWall;
            selectedWall.setSelected(false);
            selectedWall = null;
            invalidate();
            delegateOnSelectedWallChanged(selectedWall, prevSelectedWall);
        }
    }

    /**
     * The selected angle is a single object that is reused rather than replaced. It counts as
     * selected while getWall() is non-null, and clear() empties it.
     */
    public void deselectWallAngle() {
        WallAngleModel wallAngle = getSelectedWallAngle();
        if (wallAngle.getWall() != null) {
            wallAngle.clear();
            delegateOnSelectedWallAngleChanged(null);
            invalidate();
        }
    }

    /**
     * Runs a small state machine over one touch sequence. super.dispatchTouchEvent is never
     * called, so ordinary View touch listeners and onTouchEvent are bypassed. ACTION_DOWN only
     * records the start. Later events classify the sequence once, then every event goes to the
     * started handlers.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Starting each sequence from a clean state means a gesture left unfinished by an earlier
        // sequence cannot carry its started flags into this one.
        if (!isTouchInterceptDisabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tapRecognizerStarted = false;
                drawRecognizerStarted = false;
                dragRecognizerStarted = false;
                dragPlanRecognizerStarted = false;
                recognizerState = UIGestureRecognizerState.Start;
                touchStart = new CGPoint(event.getX(), event.getY());
                translatedStart = new CGPoint();
                translatedPosition = new CGPoint();
                translatedDragStart = new CGPoint();
                translationDragStart = new CGPoint();
                // Screen to plan conversion: remove the pan offset, undo the zoom, then apply
                // constScreenScale. Example: with dx 100, scale 2 and constScreenScale 10, a touch
                // at x 300 maps to (300 - 100) / 2 * 10 = 1000.
                translatedStart.x = (touchStart.x - getTranslationDx()) / getTranslationScale() * constScreenScale;
                translatedStart.y = (touchStart.y - getTranslationDy()) / getTranslationScale() * constScreenScale;

                // Clamps the start into the drawing bounds, so a touch near the edge hit-tests and
                // draws from a position inside them.
                verifyPosition(translatedStart);

                // Rounding here matches the rounding applied to every later move, so start and
                // move positions in metric units are always whole numbers.
                if (isMetricUnit()) {
                    translatedStart.x = Math.round(translatedStart.x);
                    translatedStart.y = Math.round(translatedStart.y);
                }

                // The drag start begins equal to the touch start, which makes the grab offset zero
                // until a drag handler moves it onto the grabbed item.
                translatedDragStart.set(translatedStart);
            } else {
                if (recognizerState == UIGestureRecognizerState.Start) {

                    // Movement below 20 pixels on both axes keeps the state at Start, so small
                    // jitter never starts a draw or drag, and a later ACTION_UP still counts as a
                    // tap.
                    float dx = Math.abs(event.getX() - touchStart.x);
                    float dy = Math.abs(event.getY() - touchStart.y);
                    // Any action other than a move classifies the sequence as a tap, including a
                    // second finger going down; the tap branch then rejects it because more than
                    // one pointer is down.
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        recognizerState = UIGestureRecognizerState.Began;
                        tapRecognizerStarted = gestureRecognizerShouldBegin(event, TAP_RECOGNIZER);
                    } else if (dx >= 20.0f || dy >= 20.0f) {
                        recognizerState = UIGestureRecognizerState.Began;
                        drawRecognizerStarted = gestureRecognizerShouldBegin(event, DRAW_RECOGNIZER);
                        dragRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_RECOGNIZER);
                        // Must come after the drag decision: the plan-drag branch reads
                        // dragRecognizerStarted, so panning starts only when no item drag did.
                        dragPlanRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_PLAN_RECOGNIZER);

                    }
                }
                // While the state is still Start no started flag is set, so this call does
                // nothing. On the classifying event the handlers get Began.
                handleGesture(recognizerState, event);

                // On up or cancel the handlers get a second call with Ended on the same event. A
                // tap classified by ACTION_UP therefore sees Began and then Ended together.
                if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                    recognizerState = UIGestureRecognizerState.Ended;
                    handleGesture(recognizerState, event);
                }

                // Began lasts for exactly one event; the next event is delivered as Changed.
                if (recognizerState == UIGestureRecognizerState.Began) {
                    recognizerState = UIGestureRecognizerState.Changed;
                }
            }

            // The detector sees every event of the sequence, including ACTION_DOWN, so it can
            // track the pinch while other handlers are running.
            if (scalePlanRecognizerEnabled) {
                scaleDetector.onTouchEvent(event);
            }

            // Consuming every event keeps the rest of the sequence coming to this view.
            return true;
        }

        // With interception disabled nothing is recorded, so a sequence that starts while disabled
        // has no touchStart for later events.
        return false;
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }
    public boolean isInterceptTouchDisabled()
    {
        return this.isTouchInterceptDisabled;
    }

    public void removeDrawPlanViewDelegate(DrawPlanViewDelegate delegate) {
        drawPlanViewDelegates.remove(delegate);
    }

    /**
     * A non-null note first clears the selected wall and plan object; null just clears the note.
     * Delegates are notified even when the same note is selected again.
     */
    public void selectNote(NoteModel note) {
        if (note != null) {
            // deselect wall and plan object if selected
            if (selectedWall != null) {
                deselectWall();
            }
            if (selectedPlanObject != null) {
                deselectPlanObject();
            }
        }

        NoteModel prevSelectedNote = selectedNote;
        if (selectedNote != note) {
            selectedNote = note;
            invalidate();
        }
        delegateOnSelectedNoteChanged(selectedNote, prevSelectedNote);
    }

    /**
     * Any call drops an unfinished polygon. The superclass and the magnifier are updated only when
     * the mode really changes, but the enabled flags are always recomputed from the resulting
     * mode.
     */
    @Override
    public void setActionMode(PlanActionMode actionMode) {
        if (polygonLastPoint != null) {
            polygonLastPoint = null;
            invalidate();
        }

        if (this.actionMode != actionMode) {
            super.setActionMode(actionMode);
            if (magnifierView != null) {
                magnifierView.setActionMode(actionMode);
            }
        }

        // Draw enables drawing and disables plan panning; every mode other than None enables item
        // drag, tap and zoom. In None only plan panning stays enabled.
        drawRecognizerEnabled = this.actionMode == PlanActionMode.Draw;
        dragRecognizerEnabled = this.actionMode != PlanActionMode.None;
        tapRecognizerEnabled = this.actionMode != PlanActionMode.None;
        dragPlanRecognizerEnabled = this.actionMode != PlanActionMode.Draw;
        scalePlanRecognizerEnabled = this.actionMode != PlanActionMode.None;
    }

    public void setInterceptTouchDisabled(boolean value)
    {
        this.isTouchInterceptDisabled = value;
    }

    @Override
    public void setMeasureMode(MeasureMode measureMode) {
        super.setMeasureMode(measureMode);
        if (magnifierView != null) {
            magnifierView.setMeasureMode(measureMode);
        }
    }

    /**
     * The plan must not be null, since its undo manager is read right away.
     */
    @Override
    public void setPlan(PlanModel plan) {
        super.setPlan(plan);

        // Caching the manager here means a plan swapped in later brings its own undo history with
        // it.
        this.undoManager = plan.getUndoManager();

        // The magnifier is searched in the parent, so setPlan must run after the view has been
        // added to its parent; otherwise magnifier display is skipped for this plan.
        if (getParent() instanceof ViewGroup) {
            magnifierView = (MagnifierView) ((ViewGroup) getParent()).findViewById(R.id.magnifier_view);
        }

        if (magnifierView != null) {
            magnifierView.setPlan(plan);
        }
    }

    public void setPolygonLastPoint(PointModel polygonLastPoint)
    {
        this.polygonLastPoint = polygonLastPoint;
    }

    /**
     * Clamps panning so the visible part stays inside the fixed drawing area, then passes scale
     * and offset on. The clamp is skipped until the view has a width.
     */
    @Override
    public void setTranslation(float scale, float dx, float dy) {

        if (getWidth() > 0) {
            // keep the view inside the drawing area
            float maxWidthPixel = millimeterToPixel(57720);
            float maxWidth = (maxWidthPixel - this.getWidth());
            float maxHeightPixel = millimeterToPixel(40800);
            float maxHeight = (maxHeightPixel - this.getHeight());
            // dx and dy are non-positive offsets: -dx is held between 0 and the area width minus
            // the view width. Example: with an area 5000 pixels wide and a view 1000 wide, dx 200
            // becomes 0 and dx -4500 becomes -4000. A view wider than the area pins dx to 0.
            dx = -Math.max(0, Math.min(maxWidth, -dx));
            dy = -Math.max(0, Math.min(maxHeight, -dy));
        }

        super.setTranslation(scale, dx, dy);
        // The clamped offset, as positive numbers, and the scale are mirrored into the plan's
        // content offset and zoom scale.
        plan.getContentOffset().x = -dx;
        plan.getContentOffset().y = -dy;
        plan.setZoomScale(scale);
    }

    @Override
    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        // Passes the mode to the superclass only when it differs from the current one.
        if (this.wallDrawMode != wallDrawMode) {
            super.setWallDrawMode(wallDrawMode);
        }
    }


    /*************************************** PRIVATE METHODS ***************************************/

    private void delegateDoScrolling(float scale) {
        // Each delegate helper here forwards one event to every registered delegate in the order
        // they were added, and does nothing when the list is empty.
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.doScrolling(scale);
        }
    }

    private void delegateEndScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.endScrolling(scale);
        }
    }

    private void delegateOnDragEnded() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragEnded();
        }
    }

    private void delegateOnDragging() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragging();
        }
    }

    private void delegateOnDragStarted() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragStarted();
        }
    }

    private void delegateOnSelectedMeasureLineChanged(MeasureLineModel selectedMeasureLine) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedMeasureLineChanged(selectedMeasureLine);
        }
    }

    private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel prevSelectedNote) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedNoteChanged(selectedNote, prevSelectedNote);
        }
    }

    private void delegateOnSelectedPLanObjectChanged(PlanObjectModel selectedPlanObject, PlanObjectModel prevSelectedPlanObject) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedPlanObjectChanged(selectedPlanObject, prevSelectedPlanObject);
        }
    }

    private void delegateOnSelectedWallAngleChanged(WallAngleModel selectedWallAngle) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallAngleChanged(selectedWallAngle);
        }
    }

    private void delegateOnSelectedWallChanged(WallModel selectedWall, WallModel prevSelectedWall) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallChanged(selectedWall, prevSelectedWall);
        }
    }

    private void delegateOnSetPlanActionMode(PlanActionMode planActionMode) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.setPlanActionMode(planActionMode);
        }
    }

    /**
     * Decides whether one recognizer may start on the classifying event, and on the way prepares
     * for it: it may choose the measure line to drag, select a hit note or plan object, or
     * deselect others. Any recognizer that is disabled for the mode returns false.
     */
    private boolean gestureRecognizerShouldBegin(MotionEvent event, int gestureRecognizer) {
        boolean enabled = false;

        // Drawing needs one finger in Draw mode. A touch on the selected wall is left to the drag
        // recognizer; with no wall selected, Stairs mode blocks drawing because taps place stairs
        // there.
        if (drawRecognizerEnabled && gestureRecognizer == DRAW_RECOGNIZER) {
            // only a single finger starts drawing
            enabled = event.getPointerCount() == 1;

            // in draw mode - determine draw in case there is no selected wall or it is not hit
            if (enabled && actionMode == PlanActionMode.Draw) {
                // if selected wall exists and is hit - exclude draw
                if (selectedWall != null) {
                    // Did the touch hit the selected wall?
                    float maxDistance = constMaxDistance / getTranslationScale();
                    // Hit tolerances in plan units are divided by the zoom, so they keep the same
                    // size on screen. Example: with constMaxDistance 40, a zoom of 2 gives 20.
                    WallTouchPos wallTouchPos = selectedWall.hitTest(translatedStart, maxDistance, false);
                    enabled = wallTouchPos == WallTouchPos.None;
                } else {
                    // if no wall selected create new
                    // enabled depends of drawWallMode
                    enabled = !WallDrawMode.Stairs.equals(wallDrawMode);
                }
            } else {
                // Reached when more than one pointer is down or the mode is not Draw.
                enabled = false;
            }
        } else if (dragRecognizerEnabled && gestureRecognizer == DRAG_RECOGNIZER) {
            // get opportunity to translated editable items depend plan action mode
            enabled = event.getPointerCount() == 1;

            // A plan with no walls, notes or measure lines has nothing to drag, so the drag is
            // refused and the plan-drag branch can start panning instead.
            if (enabled && (plan.hasWalls() || plan.getAllNotes().size() != 0 || plan.getAllMeasureLines().size() != 0)) {
                if (actionMode == PlanActionMode.Measure) {
                    enabled = false;
                    // Only Point2Point measuring allows a drag. The selected line wins when hit,
                    // then any hit line; a miss still enables the drag, leaving dragMeasureLine as
                    // it was (null after any finished drag) so the drag handler draws a new line
                    // from the touch.
                    if (measureMode == MeasureMode.Point2Point) {
                        // Did the touch hit the selected line?
                        CGPoint position = translatedStart;
                        float distance = constMaxDistance / getTranslationScale();
                        touchLineLocation = LineTouchPos.None;
                        if (selectedMeasureLine != null) {
                            touchLineLocation = selectedMeasureLine.hitTest(position, distance, false);
                            if (touchLineLocation != LineTouchPos.None) {
                                dragMeasureLine = selectedMeasureLine;
                                enabled = true;
                            }
                        }
                        // The plan-level test picks the line, then the line's own hitTest says
                        // which part of it was touched.
                        if (!enabled) {
                            MeasureLineModel measureLine = plan.hitMeasureLineTest(position, distance, true);
                            enabled = true;
                            if (measureLine != null) {
                                // If we get here, the touch hit a measure line
                                dragMeasureLine = measureLine;
                                touchLineLocation = measureLine.hitTest(position, distance, false);
                            }
                        }
                    }
                } else {
                    // hit note?
                    float sizeFactor = (float) (1 / Math.sqrt(getTranslationScale()));
                    // Notes are hit within 300 / sqrt(zoom) plan units: 150 at zoom 4 and 600 at
                    // zoom 0.25. The target therefore grows on screen only with the square root of
                    // the zoom.
                    float distance = 300 * sizeFactor;
                    NoteModel note = plan.hitNoteTest(translatedStart, distance);
                    // A hit note is selected here, which also clears wall and plan-object
                    // selection, so the drag handler moves it through selectedNote.
                    if (note != null) {
                        //If we get here, the touch hit a note
                        if (selectedNote != note) {
                            selectNote(note);
                        }
                        enabled = true;
                    } else {
                        enabled = false;
                        // Note mode drags notes only. In other modes walls are tried next, then
                        // plan objects.
                        if (actionMode != PlanActionMode.Note) {
                            // hit any wall?
                            distance = constMaxDistance / getTranslationScale();
                            if (actionMode == PlanActionMode.Select) {
                                // In Select mode any wall hit enables the drag; the list is
                                // searched from its end. The loop only decides that a drag may
                                // start, and the drag handler finds the wall again.
                                List<WallModel> walls = plan.getAllWalls();
                                WallModel wall = null;
                                int i = walls.size() - 1;
                                while (i >= 0) {
                                    wall = walls.get(i);
                                    WallTouchPos wallTouchPos = wall.hitTest(translatedStart, distance, false);
                                    if (wallTouchPos != WallTouchPos.None) {
                                        enabled = true;
                                        break;
                                    }
                                    --i;
                                }

                                // Clearing note and plan object here keeps the drag handler from
                                // moving them instead of the wall.
                                if (enabled) {
                                    // If we get here, the touch hit a wall but no selected
                                    deselectPlanObject();
                                    deselectNote();
                                }
                            }

                            // hit selected wall?
                            if (!enabled && actionMode == PlanActionMode.Draw && selectedWall != null) {
                                // In Draw mode only the selected wall can be dragged; touches
                                // elsewhere are left to the draw recognizer.
                                WallTouchPos wallTouchPos = selectedWall.hitTest(translatedStart, distance, false);
                                if (wallTouchPos != WallTouchPos.None) {
                                    enabled = true;
                                    deselectPlanObject();
                                    deselectNote();
                                }
                            }

                            // hit plan object?
                            if (!enabled) {
                                // Checked last, in every mode except Note. A hit object is
                                // selected, which clears wall and note selection, so the drag
                                // handler moves it through selectedPlanObject.
                                PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, distance);
                                if (planObject != null) {
                                    //If we get here, the touch hit a plan object
                                    if (selectedPlanObject != planObject) {
                                        selectPlanObject(planObject);
                                    }
                                    enabled = true;
                                }
                            }
                        }
                    }
                }
            } else {
                enabled = false;
            }
        } else if (tapRecognizerEnabled && gestureRecognizer == TAP_RECOGNIZER) {
            // A tap needs exactly one pointer and something it could act on: always in Note mode
            // and in Stairs drawing, only when lines exist in Point2Point measuring, and otherwise
            // when the plan has any item or a polygon is being drawn.
            enabled = false;
            if (event.getPointerCount() == 1) {
                if (PlanActionMode.Note.equals(actionMode)) {
                    enabled = true;
                } else if (PlanActionMode.Measure.equals(actionMode) && MeasureMode.Point2Point.equals(measureMode)) {
                    enabled = plan.getAllMeasureLines().size() > 0;
                } else if (PlanActionMode.Draw.equals(actionMode) && WallDrawMode.Stairs.equals(wallDrawMode)) {
                    enabled = true;
                } else {
                    enabled = plan.hasWalls() || plan.getAllNotes().size() != 0
                            || plan.getAllPlanObjects().size() != 0
                            || (PlanActionMode.Draw.equals(actionMode) && WallDrawMode.Polygon.equals(wallDrawMode));
                }
            }
        } else if (dragPlanRecognizerEnabled && gestureRecognizer == DRAG_PLAN_RECOGNIZER) {
            // Panning needs one finger and gives way to an item drag decided just before.
            enabled = event.getPointerCount() == 1;
            if (enabled) {
                enabled = !dragRecognizerStarted;
            }
        }

        return enabled;
    }

    /**
     * Moves one item per drag: a measure line part, the selected note, the selected plan object, a
     * whole wall or one wall point. Began picks the item and stores its start in
     * translatedDragStart, Changed moves it with undo registration off and snaps walls and points,
     * and Ended resets it to the start and replays the final move in one undo group. A single undo
     * then restores the whole drag.
     */
    private boolean handleDragGesture(UIGestureRecognizerState state, MotionEvent event) {
        if (plan == null) {
            return false;
        }

        switch (state) {
            case Began: {
                // A null dragMeasureLine means the touch missed every line, so a zero-length line
                // is created at the touch and its end is dragged.
                if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) {
                    if (dragMeasureLine == null) {
                        deselectMeasureLine();
                        // The new line is held as the plan's insert line, not added, until Ended
                        // finds it valid.
                        MeasureLineModel measureLine = plan.createMeasureLineWithStartPoint(translatedStart, translatedStart);
                        plan.setInsertMeasureLine(measureLine);
                        dragMeasureLine = plan.getInsertMeasureLine();
                        touchLineLocation = LineTouchPos.End;
                    }

                    // A new point is created at the grabbed spot rather than using the line's own;
                    // its position becomes the drag start, so the grab offset lines the part up
                    // with the finger.
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragPoint = plan.createPointWithPosition(dragMeasureLine.getStartPoint());
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragPoint = plan.createPointWithPosition(dragMeasureLine.getEndPoint());
                    } else {
                        CGPoint measureLinePoint = dragMeasureLine.getCenterPoint();
                        dragPoint = plan.createPointWithPosition(measureLinePoint);
                    }
                    translatedDragStart.set(dragPoint.getPosition());

                    delegateOnDragStarted();
                } else if (selectedNote != null) {
                    // The note's current position becomes the drag start, so it keeps its offset
                    // from the finger.
                    translatedDragStart.set(selectedNote.getPosition());
                    delegateOnDragStarted();
                } else {
                    // In Select mode a selected wall is deselected before the drag, and delegates
                    // see the selection cleared.
                    if (actionMode == PlanActionMode.Select) {
                        if (selectedWall != null) {
                            deselectWall();
                        }
                    }

                    // Reset for every drag so a wall from an earlier drag is never moved by
                    // mistake.
                    dragWall = null;
                    touchWallLocation = WallTouchPos.None;
                    float distance = constMaxDistance / getTranslationScale();
                    // The plan-level test finds the wall, then the wall's own hitTest reports
                    // which part of it was touched.
                    WallModel wall = plan.hitTest(translatedStart, distance, true);
                    if (wall != null) {
                        touchWallLocation = wall.hitTest(translatedStart, distance, false);
                        // A hit on the body moves the whole wall: dragPoint is a new point at the
                        // wall's center, and the wall plus every wall connected to it are flagged
                        // as connected.
                        if (touchWallLocation == WallTouchPos.Wall) {
                            dragWall = wall;
                            dragWall.setSelected(true);
                            dragWall.setConnected(true);
                            dragPoint = plan.createPointWithPosition(wall.getCenterPoint());
                            translatedDragStart.set(dragPoint.getPosition());

                            // If we get here, the touch hit a wall
                            List<WallModel> connectedWalls = plan.getConnectedWallsForWall(dragWall);
                            for (WallModel connectedWall : connectedWalls) {
                                connectedWall.setConnected(true);
                            }
                        } else if (touchWallLocation != WallTouchPos.None) {
                            // A hit on an end drags the wall's own point object, not a copy; the
                            // walls connected to that point are flagged as connected.
                            if (touchWallLocation == WallTouchPos.Start) {
                                dragPoint = wall.getStartPoint();
                            } else if (touchWallLocation == WallTouchPos.End) {
                                dragPoint = wall.getEndPoint();
                            }
                            translatedDragStart.set(dragPoint.getPosition());

                            List<WallModel> connectedWalls = plan.getConnectedWallsForPoint(dragPoint, null);
                            for (WallModel connectedWall : connectedWalls) {
                                connectedWall.setConnected(true);
                            }
                        }
                    }

                    // Delegates hear that a drag started only when a wall or wall point was
                    // grabbed in this branch.
                    if (dragPoint != null) {
                        delegateOnDragStarted();
                    }
                }
                return true;
            }
            case Changed: {
                // The raw screen coordinates are kept for the magnifier, which is placed in screen
                // space.
                float dx = event.getX();
                float dy = event.getY();
                // Same screen-to-plan conversion as on ACTION_DOWN, but without clamping here.
                float x = (dx - getTranslationDx()) / getTranslationScale() * constScreenScale;
                float y = (dy - getTranslationDy()) / getTranslationScale() * constScreenScale;

                if (isMetricUnit()) {
                    x = Math.round(x);
                    y = Math.round(y);
                }
                // touch position on the plan without the drag offset
                float translatedX = x;
                float translatedY = y;
                // Adds the grab offset, drag start minus touch start. Example: a wall center at
                // 1000 grabbed with the finger at 1030 gives -30, so a finger at 1130 puts the
                // center at 1100. translatedX and translatedY keep the finger's own position.
                float ddx = translatedDragStart.x - translatedStart.x;
                float ddy = translatedDragStart.y - translatedStart.y;
                x += ddx;
                y += ddy;

                if (dragMeasureLine != null) {
                    // Intermediate positions are not recorded for undo; Ended records only the net
                    // move.
                    plan.getUndoManager().disableUndoRegistration();
                    dragPoint.setPosition(x, y);
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(x, y);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(x, y);
                    } else {
                        dragMeasureLine.setCenterPoint(x, y);
                    }
                    plan.getUndoManager().enableUndoRegistration();

                    // The magnifier follows only when an end is moved, not when the whole line is.
                    if (touchLineLocation == LineTouchPos.Start || touchLineLocation == LineTouchPos.End) {
                        CGPoint touch = new CGPoint(dx, dy);
                        showMagnifierAtPosition(touch);
                    }

                    invalidate();

                    delegateOnDragging();
                } else if (selectedNote != null) {
                    plan.getUndoManager().disableUndoRegistration();
                    selectedNote.setPosition(x, y);
                    plan.getUndoManager().enableUndoRegistration();
                    invalidate();
                    delegateOnDragging();
                } else if (selectedPlanObject != null) {
                    plan.getUndoManager().disableUndoRegistration();
                    selectedPlanObject.setPosition(x, y);
                    plan.getUndoManager().enableUndoRegistration();
                    invalidate();
                    delegateOnDragging();
                } else if (dragPoint != null) {
                    // Only wall drags from the Began branch reach here; measure lines, notes and
                    // plan objects were handled above.
                    PointModel nearestPoint = null;
                    WallModel snapToWall = null;
                    float distance;

                    // Whole-wall moves first keep both ends inside the bounds: the start is
                    // derived from the candidate center and sv, clamped, and the center derived
                    // back from it, then the same is done for the end with ev.
                    if (touchWallLocation == WallTouchPos.Wall) {
                        CGVector sv = dragWall.getStartVector(); // vector by wall center to start point
                        CGVector ev = dragWall.getEndVector(); // vector by wall center to end point
                        // Clamping each end in turn means a wall hitting the edge slides along it
                        // instead of stopping.
                        CGPoint newStartPosition = MathUtils.CGPointFromPointAndVector(x, y, sv);
                        verifyPosition(newStartPosition);
                        x = MathUtils.xFromXSubVector(newStartPosition.x, sv);
                        y = MathUtils.yFromYSubVector(newStartPosition.y, sv);
                        CGPoint newEndPosition = MathUtils.CGPointFromPointAndVector(x, y, ev);
                        verifyPosition(newEndPosition);
                        x = MathUtils.xFromXSubVector(newEndPosition.x, ev);
                        y = MathUtils.yFromYSubVector(newEndPosition.y, ev);

                        // set center point new center - that`s move wall for new position
                        // no undo registration while dragging
                        plan.getUndoManager().disableUndoRegistration();
                        // The wall is moved once before snapping, so the snap searches below use
                        // the new end positions.
                        dragWall.setCenterPoint(x,y);
                        dragPoint.setPosition(dragWall.getCenterPoint());
                        plan.getUndoManager().enableUndoRegistration();

                        // Point snap: if the start lies within constMaxDistance / zoom of another
                        // point, the center is shifted by the vector from the start to that point;
                        // otherwise the end is tried. The last argument keeps the wall's own point
                        // out of the search.
                        distance = constMaxDistance / getTranslationScale();// drag point 2 points snap
                        nearestPoint = plan.findNearestPoint(dragWall.getStartPosition(), distance, dragWall.getStartPoint());
                        if (nearestPoint != null) {
                            CGVector v = new CGVector(dragWall.getStartPosition(), nearestPoint.getPosition());
                            CGPoint c = dragWall.getCenterPoint();
                            x = MathUtils.xFromXAndVector(c.x, v);
                            y = MathUtils.yFromYAndVector(c.y, v);
                        } else {
                            nearestPoint = plan.findNearestPoint(dragWall.getEndPosition(), distance, dragWall.getEndPoint());
                            if (nearestPoint != null) {
                                CGVector v = new CGVector(dragWall.getEndPosition(), nearestPoint.getPosition());
                                CGPoint c = dragWall.getCenterPoint();
                                x = MathUtils.xFromXAndVector(c.x, v);
                                y = MathUtils.yFromYAndVector(c.y, v);
                            }
                        }

                        // Snapping could push an end out of bounds. The center is re-derived
                        // through both clamps, and if it moves by more than 0.1 the point snap is
                        // dropped and the clamped center used, leaving angle snapping below to
                        // try.
                        if (nearestPoint != null) {
                            // verify new center position
                            newStartPosition = MathUtils.CGPointFromPointAndVector(x, y, sv);
                            verifyPosition(newStartPosition);
                            CGPoint centerPosition = MathUtils.CGPointFromPointSubVector(newStartPosition, sv);
                            newEndPosition = MathUtils.CGPointFromPointAndVector(centerPosition, ev);
                            verifyPosition(newEndPosition);
                            newEndPosition= MathUtils.CGPointFromPointSubVector(newEndPosition, ev);
                            if (Math.abs(newEndPosition.x - x) > 0.1
                                    || Math.abs(newEndPosition.y - y) > 0.1) {
                                nearestPoint = null;
                                x = newEndPosition.x;
                                y = newEndPosition.y;
                            }
                        }

                        // With no point snap, highlights from the previous step are cleared; angle
                        // snapping then works on each end separately and applies one shared shift
                        // to the whole wall.
                        if (nearestPoint == null) {
                            // find snap to grid and to oder walls
                            dragWall.getStartPoint().setHighlighted(false);
                            dragWall.getEndPoint().setHighlighted(false);
                            hideSnapCycle();

                            if (isSnapToAngle()) {
                                distance = constMaxAlignDistance / getTranslationScale();
                                // local var to save current wall point position
                                CGVector v1, v2;
                                CGPoint position = plan.getSnapPosition(dragWall.getStartPosition(), distance, dragWall.getStartPoint(), dragWall, true, null);
                                // get snap vector
                                v1 = new CGVector(dragWall.getStartPosition(), position);
                                position = plan.getSnapPosition(dragWall.getEndPosition(), distance, dragWall.getEndPoint(), dragWall, true, null);
                                v2 = new CGVector(dragWall.getEndPosition(), position);
                                // For each axis the smaller non-zero shift of the two ends wins,
                                // and a zero shift takes the other end's. Example: a start shift
                                // of (0, 5) and an end shift of (3, 8) give (3, 5).
                                if (v1.dx == 0 || (v2.dx != 0 && Math.abs(v1.dx) > Math.abs(v2.dx))) {
                                    v1.dx = v2.dx;
                                }
                                if (v1.dy == 0 || (v2.dy != 0 && Math.abs(v1.dy) > Math.abs(v2.dy))) {
                                    v1.dy = v2.dy;
                                }
                                CGPoint centerPoint = dragWall.getCenterPoint();
                                x = MathUtils.xFromXAndVector(centerPoint.x, v1);
                                y = MathUtils.yFromYAndVector(centerPoint.y, v1);

                                // verify new center position
                                newStartPosition = MathUtils.CGPointFromPointAndVector(x, y, sv);
                                verifyPosition(newStartPosition);
                                CGPoint centerPosition = MathUtils.CGPointFromPointSubVector(newStartPosition, sv);
                                newEndPosition = MathUtils.CGPointFromPointAndVector(centerPosition, ev);
                                verifyPosition(newEndPosition);
                                newEndPosition = MathUtils.CGPointFromPointSubVector(newEndPosition, ev);

                                // Any change caused by clamping replaces the snapped center, so
                                // the wall never leaves the bounds.
                                if (!MathUtils.CGPointEqualToPoint(newEndPosition, x, y)) {
                                    x = newEndPosition.x;
                                    y = newEndPosition.y;
                                }
                            }
                        }

                        // Writes only when snapping or clamping changed the center, again outside
                        // undo registration.
                        if (!MathUtils.CGPointEqualToPoint(dragWall.getCenterPoint(), x, y)) {
                            plan.getUndoManager().disableUndoRegistration();
                            dragWall.setCenterPoint(x, y);
                            dragPoint.setPosition(x,y);
                            plan.getUndoManager().enableUndoRegistration();
                        }

                        // Only the end that coincides with the snapped point is highlighted.
                        if (nearestPoint != null) {
                            dragWall.getStartPoint().setHighlighted(
                                    MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), dragWall.getStartPosition()));
                            dragWall.getEndPoint().setHighlighted(
                                    MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), dragWall.getEndPosition()));
                            showSnapCycleAtPosition(nearestPoint.getPosition());
                        }
                    } else if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                        // A point drag clamps each coordinate, prefers snapping onto another point
                        // within constMaxDistance / zoom, and otherwise asks for a snapped
                        // position near any wall within the wider align distance.
                        x = verifyPositionX(x);
                        y = verifyPositionY(y);
                        distance = constMaxAlignDistance / getTranslationScale();
                        nearestPoint = plan.findNearestPoint(x, y, constMaxDistance / getTranslationScale(), dragPoint);
                        if (nearestPoint != null) {
                            x = nearestPoint.getX();
                            y = nearestPoint.getY();
                            // Landing on a point joins it rather than splitting a wall, so any
                            // split target is dropped.
                            endSplitWall = null;
                            showSnapCycleAtPosition(nearestPoint.getPosition());
                            dragPoint.setHighlighted(true);
                        } else {
                            // The wall search uses the finger's own position, without the grab
                            // offset; the wall found becomes endSplitWall so Ended can split it.
                            snapToWall = plan.findNearestWall(translatedX, translatedY, distance, dragPoint);

                            // find snap to grid and to oder walls
                            CGPoint position = plan.getSnapPosition(x, y, distance, dragPoint, null, isSnapToAngle(), snapToWall);
                            x = position.x;
                            y = position.y;

                            endSplitWall = snapToWall;
                            hideSnapCycle();
                            dragPoint.setHighlighted(snapToWall != null);
                        }

                        // The point is set once at the final snapped position, with undo
                        // registration off.
                        plan.getUndoManager().disableUndoRegistration();
                        dragPoint.setPosition(x,y);
                        plan.getUndoManager().enableUndoRegistration();
                    }

                    if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                        CGPoint touch = new CGPoint(dx, dy);
                        showMagnifierAtPosition(touch);
                    }

                    // Points within twice the hit distance of the dragged wall's ends, or of the
                    // dragged point, are marked as nearby, and connected points are asked to
                    // recompute their corners.
                    distance = constMaxDistance / getTranslationScale() * 2.0f;
                    List<PointModel> allPoints = plan.getAllPoints();
                    if (dragWall != null) {
                        for (PointModel k : allPoints) {
                            k.setNearby(k.distanceToPoint(dragWall.getStartPoint()) < distance || k.distanceToPoint(dragWall.getEndPoint()) < distance);
                            if (k.isConnected()) {
                                k.postInvalidateCornersNotification();
                            }
                        }
                    } else if (dragPoint != null) {
                        for (PointModel k : allPoints) {
                            k.setNearby(k.distanceToPoint(dragPoint) < distance);
                            if (k.isConnected()) {
                                k.postInvalidateCornersNotification();
                            }
                        }
                    }
                    invalidate();
                }
                return true;
            }
            case Ended: {
                // Validity is read before the line is reset, because it depends on the final
                // position. The line goes back to the drag start without undo, then to the final
                // spot inside one undo group, which also holds any add or remove.
                if (dragMeasureLine != null) {
                    CGPoint endPoint = dragPoint.getPosition();
                    // A new line is added only if valid; an existing line that the drag made
                    // invalid is removed.
                    boolean dragMeasureLineValid = false;
                    if (dragMeasureLine.isValid()) {
                        dragMeasureLineValid = true;
                    }

                    CGPoint prevPoint = translatedDragStart;
                    // Uses translatedDragStart, which Began set to the grabbed part's position, so
                    // the reset undoes exactly the part that moved.
                    plan.getUndoManager().disableUndoRegistration();
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(prevPoint);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(prevPoint);
                    } else {
                        dragMeasureLine.setCenterPoint(prevPoint);
                    }
                    plan.getUndoManager().enableUndoRegistration();
                    // One undo group covers the move plus the add or remove, so a single undo
                    // reverts both.
                    undoManager.beginUndoGrouping();
                    if (touchLineLocation == LineTouchPos.Start) {
                        dragMeasureLine.setStartPoint(endPoint);
                    } else if (touchLineLocation == LineTouchPos.End) {
                        dragMeasureLine.setEndPoint(endPoint);
                    } else {
                        dragMeasureLine.setCenterPoint(endPoint);
                    }
                    // A non-null insert line means this drag drew a new line; otherwise an
                    // existing line was moved.
                    if (plan.getInsertMeasureLine() != null) {
                        if (dragMeasureLineValid) {
                            plan.addMeasureLine(plan.getInsertMeasureLine());
                        }
                    } else if (!dragMeasureLineValid) {
                        plan.removeMeasureLine(dragMeasureLine);
                    }
                    undoManager.endUndoGrouping();

                    // Returns before the shared cleanup below, which only concerns walls.
                    dragMeasureLine = null;
                    dragPoint = null;
                    plan.setInsertMeasureLine(null);

                    if (magnifierView != null) {
                        magnifierView.setVisibility(View.GONE);
                    }

                    invalidate();

                    delegateOnDragEnded();
                    return true;
                } else if (selectedNote != null) {
                    // The same reset-and-replay pattern: the note goes back to its start silently
                    // and then to its final position under undo.
                    float prevX = selectedNote.getPosition().x;
                    float prevY = selectedNote.getPosition().y;
                    plan.getUndoManager().disableUndoRegistration();
                    selectedNote.setPosition(translatedDragStart);
                    plan.getUndoManager().enableUndoRegistration();
                    undoManager.beginUndoGrouping();
                    selectedNote.setPosition(prevX, prevY);
                    undoManager.endUndoGrouping();
                    invalidate();
                    delegateOnDragEnded();
                    return true;
                } else {
                    // Delegates hear that the drag ended before anything is committed, and also
                    // when nothing was dragged.
                    delegateOnDragEnded();

                    if (dragPoint != null) {
                        // The dragged wall keeps its selected look only if it is also the selected
                        // wall.
                        if (dragWall != null && dragWall != selectedWall) {
                            dragWall.setSelected(false);
                        }

                        if (touchWallLocation == WallTouchPos.Wall && dragWall != null) {
                            // Drag a wall
                            PointModel nearestStartPoint = plan.findNearestPoint(dragWall.getStartPosition(), 0, dragWall.getStartPoint());
                            // A tolerance of 0 finds only points exactly at an end, which are
                            // points the Changed step snapped to. Each such pair is passed to
                            // plan.exchangeAllPoints inside the undo group.
                            PointModel nearestEndPoint = plan.findNearestPoint(dragWall.getEndPosition(), 0, dragWall.getEndPoint());
                            float tempX = dragWall.getCenterPoint().x;
                            float tempY = dragWall.getCenterPoint().y;
                            // The center goes back to the drag start without undo, then to the
                            // final center under undo.
                            plan.getUndoManager().disableUndoRegistration();
                            dragWall.setCenterPoint(translatedDragStart);
                            plan.getUndoManager().enableUndoRegistration();
                            undoManager.beginUndoGrouping();
                            dragWall.setCenterPoint(tempX, tempY);
                            if (nearestStartPoint != null) {
                                plan.exchangeAllPoints(dragWall.getStartPoint(), nearestStartPoint);
                            }
                            if (nearestEndPoint != null) {
                                plan.exchangeAllPoints(dragWall.getEndPoint(), nearestEndPoint);
                            }
                            plan.calculateAllWallCorners();
                            plan.validateMeasureLocks();
                            undoManager.endUndoGrouping();
                        } else if (touchWallLocation == WallTouchPos.Start || touchWallLocation == WallTouchPos.End) {
                            // The nearest point is searched again at the final spot. With none
                            // there, the point keeps its place and plan.splitWall gets
                            // endSplitWall (null when no wall was near); otherwise the point is
                            // exchanged with the one found.
                            float tempX = dragPoint.getPosition().x;
                            float tempY = dragPoint.getPosition().y;
                            PointModel nearestEndPoint = plan.findNearestPoint(tempX, tempY, constMaxDistance / getTranslationScale(), dragPoint);
                            plan.getUndoManager().disableUndoRegistration();
                            dragPoint.setPosition(translatedDragStart);
                            plan.getUndoManager().enableUndoRegistration();
                            undoManager.beginUndoGrouping();
                            // Corners and measure locks are recalculated inside the same group, so
                            // undo restores them along with the point.
                            if (nearestEndPoint == null) {
                                dragPoint.setPosition(tempX, tempY);
                                plan.splitWall(endSplitWall, dragPoint);
                            } else {
                                plan.exchangeAllPoints(dragPoint, nearestEndPoint);
                            }
                            plan.calculateAllWallCorners();
                            plan.validateMeasureLocks();
                            undoManager.endUndoGrouping();
                        }
                    } else {
                        // nothing was dragged
                        return true;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Shared cleanup after a wall or point drag: clears the split target and the connected,
        // highlighted and nearby flags on every wall and its ends, hides the magnifier and forgets
        // the dragged wall and point.
        endSplitWall = null;
        List<WallModel> allWalls = plan.getAllWalls();
        for (WallModel k : allWalls) {
            k.setConnected(false);
            k.getStartPoint().setHighlighted(false);
            k.getStartPoint().setNearby(false);
            k.getEndPoint().setHighlighted(false);
            k.getEndPoint().setNearby(false);
            if (k.isSelected()) {
                k.setSelected(true);
            }
        }

        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
        }

        dragWall = null;
        dragPoint = null;

        // Corners are invalidated for every wall, not only the ones moved, because neighbouring
        // walls share corners.
        plan.invalidateAllWallCorners();

        invalidate();
        hideSnapCycle();

        return true;
    }

    private void handleDragPlanGesture(UIGestureRecognizerState state, MotionEvent event) {

        // A second finger stops panning for the rest of the sequence so pinch zoom can take over;
        // the Ended step, and its endScrolling call, are then not reached for this sequence.
        if (event.getPointerCount() > 1) {
            dragPlanRecognizerStarted = false;
            return;
        }
        switch (state) {
            case Began: {

                // Pans from the translation at the start of the drag, not from the previous step,
                // so errors do not add up.
                translationDragStart.set(getTranslationDx(), getTranslationDy());

                Log.d(TAG, "handleDragPlanGesture Began");
                return;
            }
            case Changed: {
                // New offset = start offset + finger movement. Example: a start of (-200, -100)
                // and a finger moved by (50, -30) gives (-150, -130), which setTranslation may
                // still clamp.
                float dx = event.getX() - touchStart.x;
                float dy = event.getY() - touchStart.y;
                dx += translationDragStart.x;
                dy += translationDragStart.y;
                setTranslation(getTranslationScale(), dx, dy);
                delegateDoScrolling(getTranslationScale());
                return;
            }
            case Ended: {
                Log.d(TAG, "handleDragPlanGesture Ended");
                // Only the end of a one-finger pan sends endScrolling; zoom steps send doScrolling
                // only.
                delegateEndScrolling(getTranslationScale());
                break;
            }
            default:
                break;
        }

        invalidate();
    }

    /**
     * Draws new walls by dragging. Began finds or creates the start point and builds temporary
     * insert walls: one for Line, four for Rect, one from the previous point for Polygon. Changed
     * moves the free end or corner with snapping, and Ended adds the walls in one undo group if
     * every one is valid, then clears the insert list and all highlights.
     */
    private boolean handleDrawGesture(UIGestureRecognizerState state, MotionEvent event) {
        if (plan == null) {
            return false;
        }

        // The list is read once, so all three states work on the walls that Began stored with
        // setInsertWalls.
        List<WallModel> insertWalls = plan.getInsertWalls();

        switch (state) {
            case Began: {
                // Delegates hear of the drag start before any wall is created.
                delegateOnDragStarted();

                deselectWall();

                // Polygon mode never reuses an existing point as its start; the other modes snap
                // the start onto a point within constMaxDistance / zoom.
                PointModel startPoint = null;
                if (wallDrawMode != WallDrawMode.Polygon) {
                    startPoint = plan.findNearestPoint(translatedStart, constMaxDistance / getTranslationScale(), null);
                }

                if (startPoint == null) {
                    // In Line mode a start on a wall body is projected perpendicularly onto the
                    // wall line, and that wall is kept as startSplitWall so addWall can split it.
                    if (wallDrawMode == WallDrawMode.Line) {

                        float distance = constMaxDistance / getTranslationScale();
                        WallModel wall = plan.hitTest(translatedStart, distance, true);
                        if (wall != null) {
                            WallTouchPos wallTouchPos = wall.hitTest(translatedStart, distance, false);
                            if (wallTouchPos == WallTouchPos.Wall) {
                                // The wall's direction and its cross product define two lines;
                                // their intersection is the foot of the perpendicular from the
                                // touch.
                                CGVector wallCenterVector = wall.getNormalizedVector();
                                CGVector wallPerpendicularVector = MathUtils.CGVectorCrossProduct(wallCenterVector);

                                translatedStart = MathUtils.PointLineLineIntersection(
                                        wall.getStartPosition(), wallCenterVector,
                                        translatedStart, wallPerpendicularVector);
                                startSplitWall = wall;
                            }
                        }
                    }
                    // A new point is made at the touch, or at its projection onto the wall.
                    startPoint = plan.createPointWithPosition(translatedStart);
                }

                // Rect corners in the Changed step take coordinates from translatedStart, so it
                // must equal the start point actually used.
                translatedStart.set(startPoint.getPosition());

                WallModel newWall = null;
                float wallThickness = appSettings.getWallThickness();
                // Only the start point is passed; the wall's end point, taken as dragPoint, is
                // what Changed moves.
                if (wallDrawMode == WallDrawMode.Line) {
                    plan.getUndoManager().disableUndoRegistration();
                    newWall = plan.createWallWithStartPoint(startPoint, null, false, currentColor, wallThickness);
                    plan.setInsertWalls(newWall);
                    dragPoint = newWall.getEndPoint();
                    plan.getUndoManager().enableUndoRegistration();
                } else if (wallDrawMode == WallDrawMode.Rect) {
                    // Four walls form a loop start, rect1, rect2, rect3 and back to start, all
                    // beginning at one spot. rect2, the corner opposite the start, is the drag
                    // point.
                    plan.getUndoManager().disableUndoRegistration();
                    PointModel rect1 = plan.createPointWithPosition(startPoint.getPosition());
                    PointModel rect2 = plan.createPointWithPosition(startPoint.getPosition());
                    PointModel rect3 = plan.createPointWithPosition(startPoint.getPosition());
                    WallModel w1 = plan.createWallWithStartPoint(startPoint, rect1, false, currentColor, wallThickness);
                    WallModel w2 = plan.createWallWithStartPoint(rect1, rect2, false, currentColor, wallThickness);
                    WallModel w3 = plan.createWallWithStartPoint(rect2, rect3, false, currentColor, wallThickness);
                    WallModel w4 = plan.createWallWithStartPoint(rect3, startPoint, false, currentColor, wallThickness);
                    plan.setInsertWalls(w1, w2, w3, w4);
                    // Undo registration stays off while building, so the temporary walls leave no
                    // undo entries unless Ended commits them.
                    dragPoint = w2.getEndPoint();
                    plan.getUndoManager().enableUndoRegistration();
                } else if (wallDrawMode == WallDrawMode.Polygon) {
                    // With a previous polygon point, a wall from it to the new point is built.
                    // Both dragPoint and polygonLastPoint become the new point, so the next
                    // polygon wall starts there.
                    if (polygonLastPoint != null) {
                        plan.getUndoManager().disableUndoRegistration();
                        newWall = plan.createWallWithStartPoint(polygonLastPoint, startPoint, false, currentColor, wallThickness);
                        plan.setInsertWalls(newWall);

                        plan.getUndoManager().enableUndoRegistration();
                    }
                    dragPoint = startPoint;
                    polygonLastPoint = dragPoint;
                }

                // Highlighting and showSnapCycleAtPosition are applied only outside polygon mode.
                if (dragPoint != null) {
                    showMagnifierAtPosition(touchStart);
                    if (wallDrawMode != WallDrawMode.Polygon && startPoint != null) {
                        dragPoint.setHighlighted(true);
                        showSnapCycleAtPosition(translatedStart);
                    }
                }
                return true;
            }
            case Changed: {
                float dx = event.getX();
                float dy = event.getY();
                // Same conversion as on ACTION_DOWN; the position is rounded in metric units and
                // clamped below.
                translatedPosition.set((dx - getTranslationDx()) / getTranslationScale() * constScreenScale, (dy - getTranslationDy()) / getTranslationScale() * constScreenScale);

                if (isMetricUnit()) {
                    translatedPosition.x = Math.round(translatedPosition.x);
                    translatedPosition.y = Math.round(translatedPosition.y);
                }
                // Clamping here keeps a dragged end inside the bounds even before any snapping.
                verifyPosition(translatedPosition);
                // use local vars to handle snap over source
                WallModel snapToWall = null;
                boolean snapToAngle = false;

                WallModel newWall = null;
                float distance = constMaxDistance / getTranslationScale();
                // An existing point near the finger takes priority over every other snap.
                PointModel alignPoint = plan.findNearestPoint(translatedPosition, distance, null);
                if (wallDrawMode == WallDrawMode.Line || wallDrawMode == WallDrawMode.Polygon) {
                    // Reset on each step, so only the wall found on the last step can be split.
                    endSplitWall = null;
                    if (insertWalls.size() > 0) {
                        newWall = insertWalls.get(0);
                    }

                    if (newWall != null) {
                        if (alignPoint != null) {
                            translatedPosition.set(alignPoint.getPosition());
                        } else if (newWall.getStartPoint().distanceToPosition(translatedPosition) < distance) {
                            // Coming back within range of the wall's own start snaps onto it,
                            // which gives a zero-length wall that Ended rejects as invalid.
                            translatedPosition.set(newWall.getStartPosition());
                        } else {
                            // Otherwise the end snaps to walls within the wider align distance
                            // and, when enabled, to angles; the wall found becomes endSplitWall.
                            distance = constMaxAlignDistance / getTranslationScale();
                            snapToWall = plan.findNearestWall(translatedPosition, distance, dragPoint);
                            snapToAngle = isSnapToAngle();
                            CGPoint snapPosition = plan.getSnapPosition(translatedPosition, distance, dragPoint, null, snapToAngle, snapToWall);

                            translatedPosition.set(snapPosition);
                            endSplitWall = snapToWall;
                        }
                        plan.getUndoManager().disableUndoRegistration();
                        // Only the end point moves; its corner notifications keep the joins with
                        // neighbouring walls up to date while drawing.
                        newWall.getEndPoint().setPosition(translatedPosition);
                        plan.getUndoManager().enableUndoRegistration();
                        newWall.getStartPoint().postInvalidateCornersNotification();
                        newWall.getEndPoint().postInvalidateCornersNotification();
                    } else if (polygonLastPoint != null) {
                        // First polygon point with no wall yet: the lone point just follows the
                        // finger.
                        if (alignPoint != null) {
                            translatedPosition.set(alignPoint.getPosition());
                        }

                        plan.getUndoManager().disableUndoRegistration();
                        polygonLastPoint.setPosition(translatedPosition);
                        plan.getUndoManager().enableUndoRegistration();
                    }
                } else if (wallDrawMode == WallDrawMode.Rect) {
                    // The opposite corner follows the finger and the two side corners take one
                    // coordinate from each. Example: a start of (0, 0) and a finger at (400, 300)
                    // put rect1 at (0, 300), rect2 at (400, 300) and rect3 at (400, 0).
                    WallModel line1 = null;
                    WallModel line2 = null;
                    WallModel line3 = null;

                    if (insertWalls.size() > 0) {
                        line1 = insertWalls.get(0);
                    }
                    if (insertWalls.size() > 1) {
                        line2 = insertWalls.get(1);
                    }
                    if (insertWalls.size() > 2) {
                        line3 = insertWalls.get(2);
                    }

                    // Snapping to an existing point wins; otherwise a finger back near the start
                    // snaps onto it, which collapses the rectangle.
                    if (alignPoint == null) {
                        if (line1.getStartPoint().distanceToPosition(translatedPosition) < distance) {
                            translatedPosition.set(line1.getStartPosition());
                        }
                    } else {
                        translatedPosition.set(alignPoint.getPosition());
                    }

                    plan.getUndoManager().disableUndoRegistration();
                    // New CGPoint objects are passed, so the corners never share translatedStart
                    // or translatedPosition.
                    line1.getEndPoint().setPosition( new CGPoint(translatedStart.x, translatedPosition.y));
                    line2.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                    line3.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                    plan.getUndoManager().enableUndoRegistration();

                    line1.getStartPoint().postInvalidateCornersNotification();
                    line1.getEndPoint().postInvalidateCornersNotification();

                    line2.getEndPoint().postInvalidateCornersNotification();

                    line3.getEndPoint().postInvalidateCornersNotification();
                }

                distance = constMaxDistance / getTranslationScale();
                if (dragPoint != null) {
                    showMagnifierAtPosition(new CGPoint(dx, dy));
                    if (alignPoint != null) {
                        dragPoint.setHighlighted(true);
                        showSnapCycleAtPosition(translatedPosition);
                    } else {
                        dragPoint.setHighlighted(false);
                        hideSnapCycle();
                    }

                    // Points within twice the hit distance of the drag point are marked as nearby
                    // for drawing.
                    distance *= 2.0f;
                    List<PointModel> allPoints = plan.getAllPoints();
                    for (PointModel k : allPoints) {
                        k.setNearby(k.distanceToPoint(dragPoint) < distance);
                    }
                }

                invalidate();
                return true;
            }
            case Ended: {
                delegateOnDragEnded();

                // Commits only if at least one insert wall exists and every insert wall is valid;
                // an empty list never commits.
                boolean createWall = false;
                if (insertWalls.size() > 0) {
                    createWall = true;
                }
                for (WallModel k : insertWalls) {
                    createWall = createWall && k.isValid();
                }

                if (!createWall) {
                    // Polygon with no wall to commit: a lone point lying exactly on an existing
                    // point is replaced by that point, so the next wall starts from it.
                    if (wallDrawMode == WallDrawMode.Polygon) {
                        if (polygonLastPoint != null) {
                            PointModel alignPoint = plan.findNearestPoint(polygonLastPoint.getPosition(), 0, null);
                            if (alignPoint != null) {
                                polygonLastPoint = alignPoint;
                            }
                        }
                    }
                    // Leaving through break runs the cleanup below, which clears the insert walls
                    // without adding them.
                    break;
                } else if (wallDrawMode == WallDrawMode.Line || wallDrawMode == WallDrawMode.Polygon) {
                    // align last walls (startPoint will be end point)
                    WallModel newWall = null;
                    if (insertWalls.size() > 0) {
                        newWall = insertWalls.get(0);
                    }

                    plan.getUndoManager().disableUndoRegistration();
                    // A tolerance of 0 finds only a point exactly at the new wall's end, which
                    // Changed snapped to. The wall takes that point as its end and polygon drawing
                    // stops.
                    PointModel alignPoint = plan.findNearestPoint(newWall.getEndPosition(), 0, null);
                    if (alignPoint != null) {
                        if (newWall != null) {
                            newWall.setEndPoint(alignPoint);
                            polygonLastPoint = null;
                        } else {
                            polygonLastPoint = alignPoint;
                        }
                    }
                    plan.getUndoManager().enableUndoRegistration();

                    if (newWall != null) {
                        newWall.getStartPoint().postInvalidateCornersNotification();
                        newWall.getEndPoint().postInvalidateCornersNotification();
                    }

                    // Adding the wall, recomputing corners and validating measure locks form one
                    // undo step; the split walls let addWall split the walls the ends landed on.
                    plan.getUndoManager().beginUndoGrouping();
                    plan.addWall(newWall, startSplitWall, endSplitWall);
                    plan.calculateAllWallCorners();
                    plan.validateMeasureLocks();
                    plan.getUndoManager().endUndoGrouping();
                } else if (wallDrawMode == WallDrawMode.Rect) {
                    WallModel line1 = null;
                    WallModel line2 = null;
                    WallModel line3 = null;

                    if (insertWalls.size() > 0) {
                        line1 = insertWalls.get(0);
                    }
                    if (insertWalls.size() > 1) {
                        line2 = insertWalls.get(1);
                    }
                    if (insertWalls.size() > 2) {
                        line3 = insertWalls.get(2);
                    }

                    plan.getUndoManager().disableUndoRegistration();
                    // If the far corner lands exactly on an existing point, that point replaces
                    // rect2 in both walls that share it.
                    PointModel pv = plan.findNearestPoint(line2.getEndPosition(), 0, null);
                    if (pv != null) {
                        // align start point
                        line2.setEndPoint(pv);
                        line3.setStartPoint(pv);
                    }
                    plan.getUndoManager().enableUndoRegistration();

                    line1.getStartPoint().postInvalidateCornersNotification();
                    line1.getEndPoint().postInvalidateCornersNotification();
                    line2.getEndPoint().postInvalidateCornersNotification();
                    line3.getEndPoint().postInvalidateCornersNotification();

                    // All four walls are added in one undo group, so one undo removes the whole
                    // rectangle.
                    undoManager.beginUndoGrouping();
                    for (WallModel k : insertWalls) {
                        plan.addWall(k);
                    }
                    plan.calculateAllWallCorners();
                    plan.validateMeasureLocks();
                    undoManager.endUndoGrouping();
                }

                break;
            }
            default:
                break;
        }

        // Runs after Ended: clears the split targets, selection, connection, highlight and nearby
        // flags, hides the magnifier and forgets the drag point.
        startSplitWall = null;
        endSplitWall = null;

        for (WallModel k : insertWalls) {
            k.setSelected(false);
        }
        List<WallModel> allWalls = plan.getAllWalls();
        for (WallModel k : allWalls) {
            k.setConnected(false);

            k.getStartPoint().setHighlighted(false);
            k.getEndPoint().setHighlighted(false);
            k.getStartPoint().setNearby(false);
            k.getEndPoint().setNearby(false);
        }

        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
        }

        dragPoint = null;
        // Clears the list obtained from plan.getInsertWalls(), so the next draw starts from an
        // empty insert list.
        insertWalls.clear();

        plan.invalidateAllWallCorners();
        invalidate();
        hideSnapCycle();

        return true;
    }

    /**
     * The started flags are independent, so several handlers can run on the same event; each one
     * works out for itself whether there is anything to do.
     */
    private void handleGesture(UIGestureRecognizerState state, MotionEvent event) {
        if (drawRecognizerStarted) {
            handleDrawGesture(state, event);
        }
        if (dragRecognizerStarted) {
            handleDragGesture(state, event);
        }
        if (tapRecognizerStarted) {
            handleTapGesture(state, event);
        }

        if (dragPlanRecognizerStarted) {
            handleDragPlanGesture(state, event);
        }
    }


    /**
     * Acts only on Ended. Checks in priority order: notes in Select or Note mode, plan objects in
     * Select mode or Stairs drawing, then by mode a wall angle, a measure line, or walls and
     * polygon drawing. The first case that handles the tap returns.
     */
    private void handleTapGesture(UIGestureRecognizerState state, MotionEvent event) {
        if (state == UIGestureRecognizerState.Ended) {
            PointModel alignPoint = null;

            // NOTE: prio 1 => always check - hit a note?
            if (actionMode == PlanActionMode.Select ||

                    actionMode == PlanActionMode.Note) {
                NoteModel note = null;
                float sizeFactor = (float) (1 / Math.sqrt(getTranslationScale()));
                // Tap radius is 23 * constScreenScale / sqrt(zoom). Tapping the already selected
                // note toggles it off.
                float distance = 23 * constScreenScale * sizeFactor;
                if (selectedNote != null) {
                    if (selectedNote.hitTest(translatedStart, distance)) {
                        // deselect associated note
                        deselectNote();
                        return;
                    }
                }

                // This two-argument plan.hitTest returns a note; the three-argument form used for
                // drags returns a wall.
                note = plan.hitTest(translatedStart, distance);
                // A miss in Note mode with no note selected creates a note and asks the delegates
                // to switch to Select. A miss while a note is selected only deselects it, so
                // creating a note then needs a second tap.
                if (note == null) {
                    if (selectedNote == null) {
                        if (actionMode == PlanActionMode.Note) {
                            note = plan.createNoteAtPosition(translatedStart, noteType);
                            plan.addNote(note);
                            delegateOnSetPlanActionMode(PlanActionMode.Select);
                        }
                    } else {
                        deselectNote();
                    }
                }

                if (note != null) {
                    selectNote(note);
                    return;
                }

                // In Note mode nothing besides notes reacts to a tap.
                if (actionMode == PlanActionMode.Note) {
                    return;
                }
            }

            //NOTE: prio 2 => always check - hit a plan object?
            if (actionMode == PlanActionMode.Select || (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Stairs)) {
                float sizeFactor = (float) (1 / Math.sqrt(getTranslationScale()));
                float distance = 23 * constScreenScale * sizeFactor;
                // Tapping the selected object selects it again, which only notifies the delegates
                // once more.
                if (selectedPlanObject != null) {
                    if (selectedPlanObject.hitTest(translatedStart, distance)) {
                        selectPlanObject(selectedPlanObject);
                        return;
                    }
                }

                // Uses the same radius as for notes, 23 * constScreenScale / sqrt(zoom).
                PlanObjectModel planObject = plan.hitPlanObjectTest(translatedStart, distance);
                if (planObject != null) {
                    // If we get here, the touch hit a plan object
                    selectPlanObject(planObject);
                    return;
                } else if (selectedPlanObject == null) {
                    // A miss with nothing selected, in Stairs drawing, places stairs at the tap,
                    // selects them and asks the delegates for Select mode. In Select mode the miss
                    // falls through to the checks below.
                    if (actionMode == PlanActionMode.Draw) {
                        planObject = plan.createPlanObjectAtPosition(translatedStart, PlanObjectType.Stairs);
                        plan.addPlanObject(planObject);
                        selectPlanObject(planObject);
                        // return to select mode
                        delegateOnSetPlanActionMode(PlanActionMode.Select);
                        return;
                    }
                } else {
                    // A miss while an object is selected only deselects it, even in Stairs
                    // drawing, so placing stairs then needs another tap.
                    deselectPlanObject();
                }

                // Stairs drawing stops here, so a tap never selects walls in that mode.
                if (actionMode == PlanActionMode.Draw) {
                    return;
                }
            }

            // select measured angle?
            if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle) {
                // Did the touch hit any wall angle?
                float sizeFactor = (float) (1 / Math.sqrt(getTranslationScale()));
                // Corner hit radius is 46 * constScreenScale / sqrt(zoom). Only points shared by
                // more than one wall have an angle.
                float radius = 46 * sizeFactor * constScreenScale;

                boolean hit = false;
                List<PointModel> allPoints = plan.getAllPoints();
                for (PointModel k : allPoints) {
                    // Checks each wall at each shared point until one sector contains the tap.
                    if (k.getWallIdentifiers().size() > 1) {
                        // get connected walls for point
                        List<WallModel> connectedWalls = plan.getConnectedWallsForPoint(k, null);

                        // find each wall from previous walls
                        for (WallModel wall : connectedWalls) {
                            // update wall fill path - use for angle touching
                            wall.drawWallFillPath(null, null);
                            // For a wall that ends at this point, its pe2 corner and end arc are
                            // used, and its direction is turned by π so the sector opens away from
                            // the corner.
                            CGPoint tempPs1 = wall.getPs1();
                            double startArc = wall.getStartArc();
                            double wallArc = wall.getWallArc();
                            if (wall.getStartPoint() != k) {
                                tempPs1 = wall.getPe2();
                                startArc = wall.getEndArc();
                                if (wallArc >= Math.PI) {
                                    wallArc -= Math.PI;
                                } else {
                                    wallArc += Math.PI;
                                }
                            }

                            // The sector is built as a path, but only its bounding box is tested,
                            // so a tap anywhere inside that box counts as a hit.
                            rect.set(tempPs1.x - radius, tempPs1.y - radius, tempPs1.x + radius, tempPs1.y + radius);
                            path.rewind();
                            path.addArc(rect, (float) Math.toDegrees(wallArc), (float) Math.toDegrees(-startArc));
                            path.lineTo(rect.centerX(), rect.centerY());
                            path.close();

                            // Overwrites the scratch rect with the path's bounds, which the next
                            // iteration replaces again.
                            path.computeBounds(rect, true);
                            if (rect.contains(translatedStart.x, translatedStart.y)) {
                                // The label sits 32 * constScreenScale / sqrt(zoom) from the
                                // corner, along the sector's middle direction wallArc - startArc /
                                // 2.
                                float textRadius = 32 * sizeFactor * constScreenScale;
                                float textArc = (float) (wallArc - startArc / 2);
                                float textPosX = (float) ((tempPs1.x + Math.cos(textArc) * textRadius));
                                float textPosY = (float) ((tempPs1.y + Math.sin(textArc) * textRadius));
                                // The selected angle object is filled in place. The first matching
                                // wall at the first matching point wins, and both loops stop
                                // there.
                                WallAngleModel wallAngle = getSelectedWallAngle();
                                wallAngle.set(wall, k);
                                wallAngle.getCorner().set(tempPs1);
                                wallAngle.getTextPos().set(textPosX, textPosY);
                                hit = true;
                                break;
                            }
                        }
                    }

                    if (hit) {
                        break;
                    }
                }

                // A miss clears any selected angle through deselectWallAngle, which notifies
                // delegates only if one was set.
                if (hit) {
                    delegateOnSelectedWallAngleChanged(getSelectedWallAngle());
                    invalidate();
                } else {
                    deselectWallAngle();
                }
                return;
            } else if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) {
                // Did the touch hit the selected line?
                float distance = constMaxDistance / getTranslationScale();

                // Point2Point: a tap on the selected line selects it again, otherwise any hit line
                // is selected, and a miss deselects.
                if (selectedMeasureLine != null) {
                    LineTouchPos touchLineLocation = getSelectedMeasureLine().hitTest(translatedStart, distance, false);
                    if (touchLineLocation != LineTouchPos.None) {
                        selectMeasureLine(getSelectedMeasureLine());
                        return;
                    }
                }

                MeasureLineModel measureLine = plan.hitMeasureLineTest(translatedStart, distance, true);
                if (measureLine != null) {
                    // If we get here, the touch hit a measure line
                    selectMeasureLine(measureLine);
                    return;
                } else {
                    deselectMeasureLine();
                }
            } else if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
                // nothing to select in area measure mode
            } else {
                // Walls and polygons: a tap on a wall end during polygon drawing yields that point
                // as alignPoint; otherwise a hit on a wall selects it.
                float distance = constMaxDistance / getTranslationScale();

                // Did the touch hit the selected wall?
                if (selectedWall != null) {
                    //If we get here, the touch hit a wall
                    WallTouchPos wallTouchPos = getSelectedWall().hitTest(translatedStart, distance, false);
                    if (wallTouchPos != WallTouchPos.None) {// Select existing wall in select mode or if wall has no start/end point
                        // In polygon drawing a tap on the selected wall's body does nothing and
                        // returns; a tap on one of its ends continues below with that point.
                        if (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                            if (wallTouchPos == WallTouchPos.Start) {
                                alignPoint = selectedWall.getStartPoint();
                            } else if (wallTouchPos == WallTouchPos.End) {
                                alignPoint = selectedWall.getEndPoint();
                            }
                            // When the last point already has a wall to the tapped point, the
                            // current polygon is dropped and a new one starts at the tapped point,
                            // which avoids a duplicate wall.
                            if (polygonLastPoint != null && polygonLastPoint.hasWallToPoint(alignPoint)) {
                                polygonLastPoint = null;
                            }
                        } else {
                            selectWall(selectedWall);
                        }

                        if (alignPoint == null) {
                            return;
                        }
                    }
                }

                if (alignPoint == null) {
                    // Tested only when the selected wall did not give an align point.
                    WallModel selWall = plan.hitWallTest(translatedStart, distance, true);
                    if (selWall != null) {
                        if (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                            WallTouchPos wallTouchPos = selWall.hitTest(translatedStart, distance, false);
                            if (wallTouchPos == WallTouchPos.Start) {
                                alignPoint = selWall.getStartPoint();
                            } else if (wallTouchPos == WallTouchPos.End) {
                                alignPoint = selWall.getEndPoint();
                            }
                            if (polygonLastPoint != null && polygonLastPoint.hasWallToPoint(alignPoint)) {
                                polygonLastPoint = null;
                            }
                        }

                        // A hit on a wall body, or any hit outside polygon drawing, ends the
                        // polygon and selects the wall.
                        if (alignPoint == null) {
                            // Deselect wall and polygon draw
                            polygonLastPoint = null;
                            selectWall(selWall);
                            return;
                        }
                    }
                }

                // If we get here, then we didn't hit anything at all
                if (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                    // Reached after a miss, or with alignPoint set to a wall end in polygon
                    // drawing.
                    deselectWall();

                    // complete is true only when an existing polygon continues onto an existing
                    // point: the closing wall is added and the polygon ends. Example: taps on
                    // empty spots A, B and C, then a tap that hits A as a wall end, add walls A-B,
                    // B-C and C-A and end the polygon.
                    boolean complete = false;
                    if (polygonLastPoint != null) {
                        complete = true;
                    }
                    // A tap on empty space creates a new point, which always continues the polygon
                    // rather than completing it.
                    if (alignPoint == null) {
                        alignPoint = plan.createPointWithPosition(translatedStart);
                        complete = false;
                    }

                    // Create polygon wall
                    if (polygonLastPoint != null && polygonLastPoint != alignPoint) {
                        // The check just above skips the wall when the tapped point is the last
                        // point itself, so no zero-length wall is made. The new wall is added with
                        // corner and measure updates in one undo group.
                        float wallThickness = appSettings.getWallThickness();
                        WallModel newWall = plan.createWallWithStartPoint(polygonLastPoint, alignPoint, false, currentColor, wallThickness);
                        newWall.setSelected(false);
                        newWall.setConnected(false);
                        undoManager.beginUndoGrouping();
                        plan.addWall(newWall);
                        plan.calculateAllWallCorners();
                        plan.validateMeasureLocks();
                        undoManager.endUndoGrouping();
                        plan.invalidateAllWallCorners();
                        delegateOnDragEnded();
                    }

                    // After completing, the next tap starts a new polygon; otherwise the tapped
                    // point becomes the start of the next wall.
                    if (complete) { // Complete polygon
                        polygonLastPoint = null;
                    } else {
                        polygonLastPoint = alignPoint;
                    }
                    invalidate();
                } else {
                    // Any other tap that reaches here clears the wall selection.
                    deselectWall();
                }
            }
        }
    }

    private void hideSnapCycle() {
    }

    private void init(Context context) {
        // In the layout editor the delegate list and scale detector stay null; the touch and
        // delegate code assumes they exist.
        if (!isInEditMode()) {
            touchWallLocation = WallTouchPos.None;
            touchLineLocation = LineTouchPos.None;

            currentColor = WallModel.getDefaultWallColor();

            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            drawPlanViewDelegates = new ArrayList<DrawPlanViewDelegate>();
            rect = new RectF();
            path = new Path();
        }
    }

    /**
     * Clears wall and note selection but leaves a selected plan object. Delegates are notified
     * even when the line did not change.
     */
    private void selectMeasureLine(MeasureLineModel measureLine) {
        if (measureLine != null) {
            // deselect wall and note if selected
            if (selectedWall != null) {
                deselectWall();
            }
            if (selectedNote != null) {
                deselectNote();
            }
        }

        if (selectedMeasureLine != measureLine) {
            selectedMeasureLine = measureLine;
            invalidate();
        }
        delegateOnSelectedMeasureLineChanged(selectedMeasureLine);
    }

    /**
     * null clears the selection; a non-null object first clears wall and note. Delegates always
     * get the new and the previous object.
     */
    private void selectPlanObject(PlanObjectModel planObject) {
        if (planObject != null) {
            // deselect wall and note if selected
            if (selectedWall != null) {
                deselectWall();
            }
            if (selectedNote != null) {
                deselectNote();
            }
        }

        PlanObjectModel prevSelectedPlanObject = selectedPlanObject;
        if (selectedPlanObject != planObject) {
            selectedPlanObject = planObject;
            invalidate();
        }
        delegateOnSelectedPLanObjectChanged(selectedPlanObject, prevSelectedPlanObject);
    }

    /**
     * Moves the selected flag from the old wall to the new one. A non-null wall first clears note
     * and plan-object selection, but a selected measure line is left.
     */
    private void selectWall(WallModel wall) {
        if (wall != null) {
            // deselect note and plan object if selected
            if (selectedNote != null) {
                deselectNote();
            }
            if (selectedPlanObject != null) {
                deselectPlanObject();
            }
        }

        WallModel prevSelectedWall = getSelectedWall();
        // Identity comparison: selecting the same wall again changes nothing but still notifies
        // the delegates.
        if (selectedWall != wall) {
            // deselect current selected wall
            if (selectedWall != null) {
                selectedWall.setSelected(false);
            }
            selectedWall = wall;
            if (selectedWall != null) {
                selectedWall.setSelected(true);
            }
            invalidate();
        }
        delegateOnSelectedWallChanged(selectedWall, prevSelectedWall);
    }

    private void showMagnifierAtPosition(CGPoint position) {
        showMagnifierAtPosition(position.x, position.y);
    }

    /**
     * Places the magnifier at the screen point and pans its content so the same plan spot shows at
     * 1.5 times the current zoom.
     */
    private void showMagnifierAtPosition(float x, float y) {
        if (magnifierView != null) {
            // Example: at zoom 2 the magnifier draws at 3.
            float mgScale = getTranslationScale() * 1.5f;
            magnifierView.setPosition(x, y);

            // set magnified drawSheetView translation to magnified drawing somewhere around drawingPosition
            CGSize offset = new CGSize(translatedDragStart.x - translatedStart.x, translatedDragStart.y - translatedStart.y);
            // The plan spot is computed without constScreenScale, so the grab offset is divided by
            // it to match; adding the offset centers the view on the dragged item rather than the
            // finger.
            CGPoint translatedPosition = CGPoint.Make((x - getTranslationDx()) / getTranslationScale() + offset.getWidth() / constScreenScale,
                    (y - getTranslationDy()) / getTranslationScale() + offset.getHeight() / constScreenScale);

            // Negative plan spot times the magnifier's scale puts that spot at the magnifier's
            // origin.
            magnifierView.setTranslation(constScreenScale, mgScale, -translatedPosition.x * mgScale, -translatedPosition.y * mgScale);
            magnifierView.setVisibility(View.VISIBLE);
        }
    }

    private void showSnapCycleAtPosition(CGPoint position) {
    }

    /**
     * Clamps in place to x within [20, 57700] and y within [20, 40780]; positions inside are not
     * changed. Example: (10, 50000) becomes (20, 40780).
     */
    private void verifyPosition(CGPoint position) {
        if (position.x > 57700.0 || position.x < 20.0f
                || position.y > 40780.0 || position.y < 20.0f) {
            position.x = (float) Math.max(20.0, Math.min(position.x, 57700.0));
            position.y = (float) Math.max(20.0, Math.min(position.y, 40780.0));
        }
    }

    /**
     * Same clamp as verifyPosition for x alone, returned instead of written back.
     */
    private float verifyPositionX(float position_x) {
        if (position_x > 57700.0 || position_x < 20.0f) {
            position_x = (float) Math.max(20.0, Math.min(position_x, 57700.0));
        }
        return position_x;
    }

    /**
     * Same clamp as verifyPosition for y alone, returned instead of written back.
     */
    private float verifyPositionY(float position_y) {
        if (position_y > 40780.0 || position_y < 20.0f) {
            position_y = (float) Math.max(20.0, Math.min(position_y, 40780.0));
        }

        return position_y;
    }

    /*************************************** PRIVATE CLASSES ***************************************/
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Zoom is held between 0.25 and 16.
         */
        public static final float MIN_ZOOM_SCALE = 0.25f;
        public static final float MAX_ZOOM_SCALE = 16f;

        /**
         * Zooms around the pinch focus: the focus's distance from the pan origin, in plan units,
         * is scaled by the change in zoom and added to the pan, so the plan point under the
         * fingers stays put. setTranslation may then clamp the pan.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = getTranslationScale();
            float dx = (getTranslationDx() - detector.getFocusX()) / scale;
            float dy = (getTranslationDy() - detector.getFocusY()) / scale;
            scale *= detector.getScaleFactor();
            scale = Math.max(MIN_ZOOM_SCALE, Math.min(scale, MAX_ZOOM_SCALE));
            // Example: zoom 1, dx 0, focus x 100, factor 2: the distance is (0 - 100) / 1 = -100
            // and dx becomes 0 + (-100) * (2 - 1) = -100. Plan point 100 then lands at 100 * 2 -
            // 100 = 100 on screen, where it was.
            dx = getTranslationDx() + dx * (scale - getTranslationScale());
            dy = getTranslationDy() + dy * (scale - getTranslationScale());

            // At a zoom limit the clamped scale equals the current one, so nothing is changed and
            // no delegate is called.
            if (getTranslationScale() != scale) {
                setTranslation(scale, dx, dy);
                delegateDoScrolling(scale);
            }
            return true;
        }
    }

    /**
     * Callbacks sent to listeners added with addDrawPlanViewDelegate. setPlanActionMode asks the
     * listener to change the mode after a note or stairs were created; the view does not switch
     * its own mode.
     */
    public static interface DrawPlanViewDelegate {

        /**
         * doScrolling follows every pan step and every zoom step with the current scale;
         * endScrolling comes only when a one-finger pan ends.
         */
        void doScrolling(float scale);

        void endScrolling(float scale);

        /**
         * Drag callbacks cover both drawing and dragging; onDragStarted fires only when there is
         * something to move, but onDragEnded fires on every end, even when nothing moved.
         */
        void onDragEnded();

        void onDragging();

        void onDragStarted();

        /**
         * Selection callbacks pass the new selection, null when cleared, and where given the
         * previous one. Several fire even when the selection did not change.
         */
        void onSelectedMeasureLineChanged(MeasureLineModel selectedMeasureLine);

        void onSelectedNoteChanged(NoteModel selectedNote, NoteModel prevSelectedNote);

        void onSelectedPlanObjectChanged(PlanObjectModel selectedPlanObject, PlanObjectModel prevSelectedPlanObject);

        void onSelectedWallAngleChanged(WallAngleModel selectedWallAngle);

        void onSelectedWallChanged(WallModel selectedWall, WallModel prevSelectedWall);

        /**
         * Called with Select after a tap creates a note or places stairs.
         */
        void setPlanActionMode(PlanActionMode planActionMode);

    }
}
