package com.bosch.floorplan.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.utils.Range;
import com.bosch.floorplan.ui.view.Motion;

/**
 * A custom layout extending {@link FrameLayout} supporting overflow gesture
 * interactions. Overwritten {@link android.view.View#onTouchEvent(android.view.MotionEvent)} and
 * {@link android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)} enables gesture
 * detections and facilitates the triggering of a slide behaviour which exposes the drawer.
 *
 * @see {@link android.widget.FrameLayout}
 */
public class SwipeFrameLayout extends FrameLayout {

    /**
     * Interface definition for a callback to be invoked when the drawer expansion state
     * changes.
     */
    public interface OnDrawerListener {
        /**
         * Callback invoked once the drawer expansion state changed.
         *
         * @param swipeFrameLayout {@link com.bosch.floorplan.ui.widgets.SwipeFrameLayout}
         *                         hosting the drawer of interest.
         * @param open             The new state of the drawer.
         */
        void onDrawerExpansionChanged(SwipeFrameLayout swipeFrameLayout, boolean open);
    }

    /**
     * Duration in ms for the slide action to be performed.
     */
    private static final long DURATION_SLIDE_MS = 400;

    /**
     * Drawer threshold fraction at which auto opening should be triggered.
     */
    private static final float DRAWER_OPEN_FACTOR = 0.3f;

    /**
     * Drawer threshold fraction at which auto closing should be triggered.
     */
    private static final float DRAWER_CLOSE_FACTOR = 0.7f;

    /**
     * The absolute value of how far the drawer has been offset from its resting position.
     */
    private int mOffset;

    /**
     * The drawer threshold at which auto opening should be triggered.
     */
    private float mDrawerOpenThreshold;

    /**
     * The drawer threshold at which auto closing should be triggered.
     */
    private float mDrawerCloseThreshold;

    /**
     * The scaled maximum value by which the drawer can be extended.
     */
    private int mDrawerMaxOffset;

    /**
     * A {@link android.animation.ValueAnimator} that animates the drawer offset.
     */
    private final ValueAnimator mAnimator;

    /**
     * The minimum velocity required for a fling action to be performed.
     */
    private final int mMinimumFlingVelocity;

    /**
     * The distance in pixels a touch can wander before we think the user is scrolling.
     */
    private final int mTouchSlop;

    /**
     * Tracks the drawer expansion state.
     */
    private boolean mIsDrawerExpanded;

    /**
     * Tracks the user gesture motion.
     */
    private Motion mMotion;

    /**
     * The listener callback that has to be invoked in case of a drawer state change.
     */
    private OnDrawerListener mListener;

    /* Constructors */

    public SwipeFrameLayout(final Context context) {
        this(context, null);
    }

    public SwipeFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinimumFlingVelocity = vc.getScaledMinimumFlingVelocity();

        mAnimator = new ValueAnimator();
        mAnimator.setDuration(DURATION_SLIDE_MS);
        mAnimator.addUpdateListener(new DrawerUpdateListener());
    }

    /* FrameLayout overrides */

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        boolean result = false;
        final int action = event.getActionMasked();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mMotion = null;
                if (!isListViewAtPosition(this, y)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mMotion = new Motion(event);
                }
                // The down itself is never claimed here, so children still receive it and can
                // handle taps.
                result = super.onInterceptTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    // The delta is taken against the stored motion. Once its vertical distance
                    // passes the touch slop, the rest of the gesture is taken from the children
                    // and delivered to onTouchEvent.
                    final Motion delta = mMotion.delta(event);
                    if (isSwipeMotion(delta)) {
                        result = true;
                    }
                } else {
                    result = super.onInterceptTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Parent interception is allowed again at gesture end, whether or not a swipe was
                // taken over.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                result = super.onInterceptTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Tracked gestures are always consumed. Untracked ones fall through to the FrameLayout
        // handling.
        boolean result = true;
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A tracked gesture was started in onInterceptTouchEvent(MotionEvent).
                if (mMotion == null) {
                    result = super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    //noinspection ObjectAllocationInLoop
                    mMotion = mMotion.delta(event);
                    translateDrawerPosition(mMotion);
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMotion != null) {
                    // The motion is cleared on release, so the next down stays untracked unless
                    // onInterceptTouchEvent stores a new one.
                    evaluateMotion(mMotion);
                    mMotion = null;
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width comes from the popover dimension and height from calculateDesiredHeight(). Both
        // are passed as EXACTLY, so the parent's measure specs are ignored.
        final int width = getContext().getResources().getDimensionPixelSize(
                R.dimen.popover_view_width);
        final int height = calculateDesiredHeight();

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (getChildCount() > 1) {
            // The maximum offset is the layout height minus the handle (child 1). Example: height
            // 600 and handle 100 give max 500, an open threshold of 350 (500 - 150) and a close
            // threshold of 150 (500 - 350).
            mDrawerMaxOffset = getMeasuredHeight() - getChildAt(1).getMeasuredHeight();
            mDrawerOpenThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_OPEN_FACTOR);
            mDrawerCloseThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_CLOSE_FACTOR);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        // Child 0 sits above the handle (child 1) and child 2 below it, outside the bounds, with
        // all three shifted up by mOffset. Example: height 600, handle 100, offset 0 gives tops 0,
        // 500, 600, with child 2 ending at 1100. At offset 500, child 2 spans 100..600.
        if (getChildCount() >= 3) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();

            final int handleHeight = getChildAt(1).getMeasuredHeight();
            final int childHeight = height - handleHeight;

            final int t1 = 0 - mOffset;
            final int t2 = childHeight - mOffset;
            final int t3 = height - mOffset;
            final int t4 = height + childHeight - mOffset;

            getChildAt(0).layout(0, t1, width, t2);
            getChildAt(1).layout(0, t2, width, t3);
            getChildAt(2).layout(0, t3, width, t4);
        }
    }

    /* Public */

    /**
     * Register a callback to be invoked once the drawer expansion state changed.
     *
     * @param cb The callback that will run in case of changing drawer expansion states.
     */
    public void setOnDrawerListener(final OnDrawerListener cb) {
        mListener = cb;
    }

    /* Private */

    /**
     * Animates the drawer position towards one of its final resting positions.
     *
     * @param dir The motion direction influencing the resulting final position.
     */
    private void animateDrawerPosition(final double dir) {
        // A running slide is cancelled first so its updates do not compete with the new target.
        mAnimator.cancel();
        // A negative direction slides to offset 0. Anything else, including 0, slides to
        // mDrawerMaxOffset.
        if (dir < 0) {
            mAnimator.setIntValues(mOffset, 0);
        } else {
            mAnimator.setIntValues(mOffset, mDrawerMaxOffset);
        }
        mAnimator.start();
    }

    /**
     * Determine the ideal height for the layout container.
     *
     * @return {@code int} reflecting the desired layout height.
     */
    private int calculateDesiredHeight() {
        final int result;

        // With fewer than three children the default popover height is used, otherwise the
        // height of the first two children.
        if (getChildCount() < 3) {
            result = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
        } else {
            // A spec of 0 is UNSPECIFIED, so children report their natural heights. The layout is
            // child 0 plus the handle tall, which leaves child 2 outside until the drawer is
            // pulled.
            measureChildren(0, 0);
            final View child0 = getChildAt(0);
            final View child1 = getChildAt(1);
            result = child0.getMeasuredHeight() + child1.getMeasuredHeight();
        }
        return result;
    }

    /**
     * Animates the drawer to a resting position depending on the fling velocity, the motion
     * direction and the current offset.
     *
     * @param motion {@link com.bosch.floorplan.ui.view.Motion} the {@link android.view.MotionEvent}
     *               data sequence.
     */
    private void evaluateMotion(final Motion motion) {
        // A fling decides by direction alone. distanceY is negated because a positive distance
        // lowers the offset (see translateDrawerPosition).
        if (Math.abs(motion.velocityY) >= mMinimumFlingVelocity) {
            animateDrawerPosition(-motion.distanceY);
        } else {
            // A slow drag snaps back unless it has passed the threshold for its direction. With
            // distanceY >= 0 it reaches 0 only below the open threshold, otherwise max. With
            // distanceY < 0 it reaches max only above the close threshold, otherwise 0.
            if (motion.distanceY >= 0 && mOffset < mDrawerOpenThreshold) {
                animateDrawerPosition(-1);
            } else if (motion.distanceY < 0 && mOffset > mDrawerCloseThreshold) {
                animateDrawerPosition(1);
            } else {
                animateDrawerPosition(motion.distanceY);
            }
        }
    }

    /**
     * Returns the {@link android.view.View} child of the provided view at the given position.
     * Offset is defined as any absolute pixel position relative to the calling parent view.
     *
     * @param view {@link android.view.ViewGroup} view hosting the child elements.
     * @param y    Elements position in the parent view.
     * @return {@link android.view.View} Found view on the given offset or {@code null} otherwise.
     */
    private View getChildAtPosition(final ViewGroup view, final float y) {
        View result = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            final View child = view.getChildAt(i);
            // Bounds are inclusive at both ends, so on a shared edge the earlier child wins. With
            // no match, the result is null.
            if ((y >= child.getTop() && y <= child.getBottom())) {
                result = child;
                break;
            }
        }
        return result;
    }

    /**
     * Searches the child hierarchy of the given parent for a {@link android.widget.ListView}
     * at the given position. Function works in recursion starting at the given parent.
     *
     * @param parent {@link android.view.ViewGroup} parent view in which the child elements
     *               have to be considered.
     * @param y      The absolute pixel position in the calling parent view.
     * @return {@code boolean} which indicated the absence or presence of a
     * {@link android.widget.ListView}.
     */
    private boolean isListViewAtPosition(final ViewGroup parent, final float y) {
        boolean result = false;
        final View child = getChildAtPosition(parent, y);
        if (child instanceof ListView) {
            result = true;
        } else if (child instanceof ViewGroup) {
            // y is converted into the child's coordinates before recursing. Recursion ends at a
            // ListView, at a view that is not a ViewGroup, or where no child covers y.
            result = isListViewAtPosition((ViewGroup) child, y - child.getTop());
        }
        return result;
    }

    /**
     * Evaluates whether the event belongs to a gesture action job.
     *
     * @param motion {@link com.bosch.floorplan.ui.view.Motion} the {@link android.view.MotionEvent}
     *               data sequence.
     * @return {@code boolean} reflecting the indication of an valid sliding motion.
     */
    private boolean isSwipeMotion(final Motion motion) {
        // Only vertical distance counts, so horizontal movement never starts a swipe.
        return Math.abs(motion.distanceY) > mTouchSlop;
    }

    /**
     * Updates the drawer expansion state and notifies the listener if it changed.
     *
     * @param expanded The new drawer expansion state.
     */
    private void onDrawerExpansionChanged(final boolean expanded) {
        // The listener fires only on an actual change, so repeated threshold crossings during a
        // drag or slide do not repeat the callback.
        if (expanded != mIsDrawerExpanded) {
            mIsDrawerExpanded = expanded;
            if (mListener != null) {
                mListener.onDrawerExpansionChanged(this, expanded);
            }
        }
    }

    /**
     * Sets the drawer offset, clamped to the valid range, and notifies expansion changes.
     *
     * @param offset The new offset.
     */
    private void setDrawerOffset(final int offset) {
        if (offset != mOffset) {
            // Notify an expansion change once the offset crosses the open or close threshold.
            if (offset > mOffset && offset > mDrawerOpenThreshold) {
                onDrawerExpansionChanged(true);
            } else if (offset < mOffset && offset < mDrawerCloseThreshold) {
                onDrawerExpansionChanged(false);
            }
            // The offset is kept within 0..mDrawerMaxOffset however far the finger moves.
            // requestLayout re-runs onLayout, which positions the children from mOffset.
            mOffset = Range.clamp(offset, 0, mDrawerMaxOffset);
            requestLayout();
        }
    }

    /**
     * Offsets the drawer accordingly to the movement represented by the provided motion object.
     *
     * @param motion {@link com.bosch.floorplan.ui.view.Motion} the current user motion.
     */
    private void translateDrawerPosition(final Motion motion) {
        // A positive distanceY lowers the offset. Cancelling the animator lets a drag take over
        // from a running slide.
        final int result = Math.round((float) mOffset - (float) motion.distanceY);
        setDrawerOffset(result);
        mAnimator.cancel();
    }

    /**
     * Value animator update listener class.
     */
    private class DrawerUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * Notification that a position change has updated.
         *
         * @param animation The {@link ValueAnimator} providing the animated offset.
         */
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // The value is an Integer because animateDrawerPosition uses setIntValues.
            final int value = (Integer) animation.getAnimatedValue();
            setDrawerOffset(value);
        }
    }
}
