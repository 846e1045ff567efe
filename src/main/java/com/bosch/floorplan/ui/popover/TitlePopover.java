/*
 * Draws a popover inside the app's own layout, as a FrameLayout added to a parent ViewGroup,
 * instead of as a separate window. It is shown and hidden by changing visibility. Its position is
 * stored as the left and top margins of its layout params and is clamped to the parent's visible
 * rectangle with a 4 dp margin. Dragging and tapping work as in PopoverWindow, and a drag also
 * clears fixedCenter. After each layout change the view is measured again, and 100 ms later its
 * position is clamped again.
 */
package com.bosch.floorplan.ui.popover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.view.Motion;

public class TitlePopover extends FrameLayout implements PopupWindow.OnDismissListener,
		View.OnTouchListener {

	/**
	 * The inflated layout, added as this view's only child; the title and the content frame are
	 * looked up inside it.
	 */
	private ViewGroup root;
	private ViewGroup frame;
	private TextView titleView;

	private PopupWindow.OnDismissListener onDismissListener;
	protected View.OnClickListener mOnClickListener;

	protected int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	private boolean autoCommit;

	protected WallModel selectedWall;
	protected WallObjectModel selectedWallObject;
	protected NoteModel selectedNote;
	protected MeasureLineModel selectedMeasureLine;
	private MenuItemView menuItemView;

	protected WallSideModel selectedWallSide;
	private PlanObjectModel selectedPlanObject;

	private Motion mInitialMotion;
	private Motion mMotion;
	private int mTouchSlop;

	/**
	 * Left and top margins in pixels inside the parent, kept after clamping by setPosition.
	 */
	private int mXPos = 200, mYPos = 200;

	/**
	 * When true, showPopupAtPosition moves an already visible popover; a drag clears it, so later
	 * requests leave the popover where the user dropped it.
	 */
	private boolean fixedCenter;

	/**
	 * The parent's global visible rectangle, computed on first use and kept once it is not empty.
	 */
	private Rect parentRect;

	public TitlePopover(Context context) {
		super(context);
		init(context);
	}

	public TitlePopover(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TitlePopover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TitlePopover(ViewGroup parent) {
		this(parent, R.layout.popover_title);
	}

	public TitlePopover(ViewGroup parent, int rootResId) {
		this(parent.getContext());

		// A newly built view has no parent, so this adds the popover as the last child of the
		// given parent, hidden until show.
		if (getParent() == null) {
			parent.addView(this);
		}
		setVisibility(View.GONE);
		setRootView(rootResId);
	}

	public TitlePopover(ViewGroup parent, int titleResId, MenuItemView _view) {
		this(parent);
		setTitle(titleResId);

		if (_view != null) {
			setContentView(_view);
			this.menuItemView = _view;
			// Gives the menu view a reference back to this popover.
			this.menuItemView.setPopover(this);
		}
	}

	/**
	 * PopupWindow消失
	 */
	public void dismiss() {
		hidePopup();
	}

	@Override
	public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
		// Reports the inflated root's area rather than this container's, which can differ because
		// the container's position comes from its margins.
		if (root != null) {
			return root.getGlobalVisibleRect(r, globalOffset);
		} else {
			return super.getGlobalVisibleRect(r, globalOffset);
		}
	}

	public MeasureLineModel getSelectedMeasureLine() {
		return selectedMeasureLine;
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	public WallObjectModel getSelectedObject() {
		return this.selectedWallObject;
	}

	public PlanObjectModel getSelectedPlanObject() {
		return selectedPlanObject;
	}

	public WallModel getSelectedWall() {
		return this.selectedWall;
	}

	public int getXPos() {
		return mXPos;
	}

	public int getYPos() {
		return mYPos;
	}

	public void hidePopup() {
		// Only hides the view; the dismiss listener is not called from here.
		setVisibility(View.GONE);
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public boolean isFixedCenter() {
		return this.fixedCenter;
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public boolean isVisible() {
		return isShowing();
	}

	public void moveTo(int xPos, int yPos) {
		setPosition(xPos, yPos);
	}

	public void moveTo(Motion motion) {
		// Adds the drag distance, truncated to whole pixels, to the stored position and lets
		// setPosition clamp the result.
		setPosition(this.mXPos + (int) motion.distanceX,
				this.mYPos + (int) motion.distanceY);
	}

	@Override
	public void onDismiss() {
		if (onDismissListener != null) {
			onDismissListener.onDismiss();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Tap and drag are told apart against the touch slop as in PopoverWindow, with the move
		// baseline updated only for accepted moves.
		boolean consumed = true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.mInitialMotion = Motion.raw(event);
			this.mMotion = mInitialMotion;
			break;
		case MotionEvent.ACTION_MOVE:
			Motion motion = this.mMotion.delta(event);
			if (this.isSwipeMotion(motion)) {
				this.mMotion = motion;
				moveTo(motion);
				fixedCenter = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			motion = mInitialMotion.delta(event);
			if (!this.isSwipeMotion(motion)) {
				// View.performClick runs first, then the listener stored by the overridden
				// setOnClickListener is called with this popover.
				performClick();
				if (mOnClickListener != null) {
					mOnClickListener.onClick(this);
				}
			}
			break;
		default:
			consumed = false;
			break;
		}
		return consumed;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
		if (this.menuItemView != null) {
			this.menuItemView.setAutoCommit(autoCommit);
		}
	}

	public View setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflator.inflate(layoutResID, frame);
	}

	public void setContentView(View contentView) {
		if (frame != null) {
			this.frame.addView(contentView);
		}
	}

	public void setFixedCenter(boolean fixed) {
		this.fixedCenter = fixed;
	}

	public void setGlobalVisibleRect(Rect r) {
		showPopupAtPosition(r.left, r.top);
		if (root != null) {
			root.getLayoutParams().width = r.width();
			root.getLayoutParams().height = r.height();
			root.forceLayout();
		}
	}

	public void setHeight(int height) {
		if (root != null) {
			// The root was added through addView, so it always has layout params here.
			root.getLayoutParams().height = height;
			root.forceLayout();
		}
	}

	public void setMeasureValue(float value) {
		if (this.menuItemView != null) {
			this.menuItemView.setMeasureValue(value);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine) {
		this.selectedMeasureLine = selectedMeasureLine;
		if (this.menuItemView != null && selectedMeasureLine != null) {
			this.menuItemView.setSelectedMeasureLine(selectedMeasureLine);
		}
	}

	public void setSelectedNote(NoteModel selectedNote) {
		this.selectedNote = selectedNote;
		if (this.menuItemView != null && selectedNote != null) {
			this.menuItemView.setSelectedNote(selectedNote);
		}
	}

	public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
		this.selectedPlanObject = selectedPlanObject;
		if (this.menuItemView != null && selectedPlanObject != null) {
			this.menuItemView.setSelectedPlanObject(selectedPlanObject);
		}
	}

	public void setSelectedWall(WallModel selectedWall) {
		this.selectedWall = selectedWall;
		if (this.menuItemView != null && selectedWall != null) {
			this.menuItemView.setSelectedWall(selectedWall);
		}
	}

	public void setSelectedWallObject(WallObjectModel selectedWallObject) {
		this.selectedWallObject = selectedWallObject;
		if (selectedWallObject != null) {
			final String name = selectedWallObject
					.getObjectTypeName(getContext());
			if (!TextUtils.isEmpty(name)) {
				setTitle(name);
			}

			if (this.menuItemView != null) {
				this.menuItemView.setSelectedWallObject(selectedWallObject);
			}
		}
	}

	public void setSelectedWallSide(WallSideModel _selectedWallSide) {
		// Unlike the other selection setters, a null wall side is also forwarded to the menu view.
		if (selectedWallSide != _selectedWallSide) {
			selectedWallSide = _selectedWallSide;
		}

		if (this.menuItemView != null) {
			this.menuItemView.setSelectedWallSide(selectedWallSide);
		}
	}

	public void setTitle(int resid) {
		setTitle(getContext().getString(resid));
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setWidth(int width) {
		if (root != null) {
			root.getLayoutParams().width = width;
			root.forceLayout();
		}
	}

	public void show() {
		show(mXPos, mYPos);
	}

	public void show(int xPos, int yPos) {
		if (root == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		// The popover must be visible before measuring. Measuring installs params at the old
		// position, and setPosition then clamps the new position using the measured size.
		setVisibility(View.VISIBLE);
		measure();
		setPosition(xPos, yPos);
	}

	public void showPopupAtPosition(CGPoint pos) {
		showPopupAtPosition((int) pos.x, (int) pos.y);
	}

	public void showPopupAtPosition(int xPos, int yPos) {
		// When visible and not fixed, the request is ignored and the popover stays where it is.
		if (isShowing()) {
			if (fixedCenter == true) {
				moveTo(xPos, yPos);
			}

		} else {
			show(xPos, yPos);
		}
	}

	/**
	 * The size used for clamping comes from the last measure and is 0 before the first one.
	 */
	private int getWindowHeight() {
		return getMeasuredHeight();
	}

	private int getWindowWidth() {
		return getMeasuredWidth();
	}

	private void init(Context context) {
		// Reads the configuration from the view's own context, which the super constructor has
		// already set.
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mTouchSlop = vc.getScaledTouchSlop();

	}

	private boolean isSwipeMotion(Motion motion) {
		return Math.abs(motion.distance) > mTouchSlop;
	}

	private void setRootView(int resource) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = (ViewGroup) inflater.inflate(resource, null);
		frame = (ViewGroup) root.findViewById(R.id.frame);

		titleView = (TextView) root.findViewById(R.id.title);
		root.setOnTouchListener(this);
		addView(root);
	}

	protected void afterLayout() {
		measure();
		// Runs the clamp again after 100 ms, so it uses the size from this latest measure.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePosition();
			}
		}, 100);
	}

	protected Rect getParentRect() {
		// Computed once the popover has a parent; an empty result is computed again on the next
		// call, but a non-empty one is never refreshed.
		if ((parentRect == null || parentRect.isEmpty()) && getParent() != null) {
			parentRect = new Rect();
			((ViewGroup) getParent()).getGlobalVisibleRect(parentRect);
		}
		return parentRect;
	}

	protected void measure() {
		// New params are installed on every call. They keep the stored position as the left and
		// top margins.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(mXPos, mYPos, 0, 0);
		setLayoutParams(lp);
		measure(lp.width, lp.height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			// Only layout passes that changed this view's bounds trigger a new measure and clamp.
			afterLayout();
		}
	}

	// Keeps the popover inside the parent's bounds with a small margin.
	protected void setPosition(int xPos, int yPos) {
		// The cast needs FrameLayout params, which measure() installs; show calls measure before
		// setPosition for this reason.
		FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();

		int marginX = Screen.dip2px(4), marginY = Screen.dip2px(4);
		if (getParentRect() != null && !parentRect.isEmpty()) {
			// For example, if the margin is 12 px, the parent 1080 px wide and the popover 300 px
			// wide, then xPos 900 becomes min(768, 900) = 768. If the popover is wider than the
			// parent, the outer max wins and the popover sits at the margin.
			mXPos = Math.max(marginX, Math.min(parentRect.width()
					- this.getWindowWidth() - marginX, xPos));
			mYPos = Math.max(marginY, Math.min(parentRect.height()
					- this.getWindowHeight() - marginY, yPos));
		} else {
			// Without a parent rectangle only the top-left margin is enforced, so the popover can
			// extend past the right and bottom edges.
			mXPos = Math.max(marginX, xPos);
			mYPos = Math.max(marginY, yPos);
		}

		lp.setMargins(mXPos, mYPos, 0, 0);
		requestLayout();
	}

	protected void updatePosition() {
		// Clamps the stored position again against the current measured size and parent rectangle.
		setPosition(mXPos, mYPos);
	}

}
