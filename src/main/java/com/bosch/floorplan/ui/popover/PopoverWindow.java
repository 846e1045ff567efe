/*
 * Shows an inflated layout, with a title view and a content frame, in an Android PopupWindow at
 * absolute coordinates over an anchor view, and lets the user drag it or tap it. The constructor
 * inflates the root, attaches it to the window and reads the touch slop. After that, show,
 * showPopupAtPosition and moveTo place the window and keep the stored position in step with it.
 * Touches on the root go to onTouch, which moves the window once a motion passes the touch slop
 * and reports a tap otherwise. Selection setters store the chosen model and pass it on to an
 * optional MenuItemView. Every inflation and resource lookup uses the anchor's context, so the
 * anchor must not be null.
 */
package com.bosch.floorplan.ui.popover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.ui.view.Motion;

public class PopoverWindow implements PopupWindow.OnDismissListener, View.OnTouchListener {

	/**
	 * Supplies the context for every lookup, and the parent window for showAtLocation.
	 */
	protected final View anchor;
	protected final PopupWindow window;
	protected final WindowManager windowManager;

	private View root;
	private ViewGroup frame;
	private TextView titleView;

	private PopupWindow.OnDismissListener onDismissListener;
	protected View.OnClickListener mOnClickListener;

	/**
	 * Passed to the PopupWindow on every show; this class never changes them from WRAP_CONTENT.
	 */
	protected int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	private boolean autoCommit;
	private float measureValue;
	private int dx, dy;

	protected WallModel selectedWall;
	protected WallObjectModel selectedWallObject;
	protected NoteModel selectedNote;
	protected MeasureLineModel selectedMeasureLine;
	private MenuItemView menuItemView;

	private Motion mInitialMotion;
	private Motion mMotion;
	private final int mMinimumFlingVelocity;
	private final int mTouchSlop;

	/**
	 * Last requested window position, in pixels; show() with no arguments reuses it, so a first
	 * show without coordinates opens at 200,200.
	 */
	private int mXPos = 200, mYPos = 200;

	private Rect viewRect;
	private int mXStart;
	private int mYStart;

	public PopoverWindow(View anchor) {
		this(anchor, R.layout.popover_title);
	}

	/**
	 * The window must exist before setRootView runs, because setRootView hands the inflated root
	 * to window.setContentView.
	 */
	public PopoverWindow(View anchor, int rootViewId) {
		this.anchor = anchor;
		this.window = new PopupWindow(getContext());
		window.setOnDismissListener(this);
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		setRootView(rootViewId);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mMinimumFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mTouchSlop = vc.getScaledTouchSlop();
	}

	/**
	 * The menu view is added to the frame of the root that the delegated constructor inflated; it
	 * stays referenced so the setters below can forward state to it.
	 */
	public PopoverWindow(View anchor, int titleResId, MenuItemView menuItemView) {
		this(anchor);
		this.menuItemView = menuItemView;
		setTitle(titleResId);
		setContentView(menuItemView);
	}

	/**
	 * PopupWindow消失
	 */
	public void dismiss() {
		window.dismiss();
	}

	/**
	 * The position comes from the stored coordinates and the size from the root's last layout, so
	 * the size is 0 before the first layout; for example position 200,200 with a 300x120 root
	 * gives 200,200,500,320.
	 */
	public void getGlobalVisibleRect(Rect r) {
		r.left = getXPos();
		r.top = getYPos();
		r.right = r.left + getWidth();
		r.bottom = r.top + getHeight();
	}

	public int getHeight() {
		return root != null ? root.getHeight() : 0;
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

	public WallModel getSelectedWall() {
		return this.selectedWall;
	}

	public int getWidth() {
		return root != null ? root.getWidth() : 0;
	}

	public int getXPos() {
		return mXPos;
	}

	public int getYPos() {
		return mYPos;
	}

	public void hidePopup() {
		dismiss();
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public boolean isVisible() {
		return isShowing();
	}

	public void moveTo(int xPos, int yPos) {
		this.mXPos = xPos;
		this.mYPos = yPos;

		// Passing -1 for width and height keeps the current size, and true forces the update even
		// if nothing seems to have changed.
		window.update(xPos, yPos, -1, -1, true);
	}

	public void moveTo(Motion motion) {
		// The fractional part of the drag distance is cut off, so a distanceX of 3.7 moves the
		// window by 3 pixels.
		this.mXPos += (int) motion.distanceX;
		this.mYPos += (int) motion.distanceY;

		window.update(mXPos, mYPos, -1, -1, true);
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
		boolean consumed = true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.mInitialMotion = Motion.raw(event);
			this.mMotion = mInitialMotion;
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is taken from the last accepted motion, so small moves add up until
			// together they pass the slop, and only then does the window jump and the baseline
			// move.
			Motion motion = this.mMotion.delta(event);
			if (this.isSwipeMotion(motion)) {
				this.mMotion = motion;
				moveTo(motion);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The tap test uses the total travel since ACTION_DOWN, so a drag that returns to its
			// start still counts as a tap.
			motion = mInitialMotion.delta(event);
			if (!this.isSwipeMotion(motion)) {
				performClick();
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

	/**
	 * With a non-null parent, LayoutInflater.inflate attaches the layout and returns the frame
	 * itself, not the inflated layout; without a frame it returns the detached inflated view.
	 */
	public View setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(layoutResID, frame);
		return view;
	}

	/**
	 * Ignored when the root layout has no view with the frame id.
	 */
	public void setContentView(View contentView) {
		if (frame != null) {
			this.frame.addView(contentView);
		}
	}

	public void setFixedCenter(CGPoint point) {
	}

	public void setFocusRect(RectF rect) {
	}

	/**
	 * The window is placed at the rectangle's top-left corner first, and the root is then resized
	 * to the rectangle's width and height.
	 */
	public void setGlobalVisibleRect(Rect r) {
		showPopupAtPosition(r.left, r.top);
		if (root != null) {
			root.getLayoutParams().width = r.width();
			root.getLayoutParams().height = r.height();
			root.forceLayout();
		}
	}

	public void setHeight(int height) {
		if (root != null && root.getLayoutParams() != null) {
			root.getLayoutParams().height = height;
			root.forceLayout();
		}
	}

	public void setMeasureValue(float value) {
		this.measureValue = value;

		if (this.menuItemView != null) {
			this.menuItemView.setMeasureValue(measureValue);
		}
	}

	public void setOnClickListener(View.OnClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	/**
	 * A null selection is stored, but it is not forwarded, so the menu view keeps its previous
	 * measure line.
	 */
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

	public void setSelectedWall(WallModel selectedWall) {
		this.selectedWall = selectedWall;
		if (this.menuItemView != null && selectedWall != null) {
			this.menuItemView.setSelectedWall(selectedWall);
		}
	}

	/**
	 * A non-empty type name replaces the title, while null leaves both the title and the menu view
	 * unchanged.
	 */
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

	public void setTitle(int resid) {
		setTitle(getContext().getString(resid));
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setWidth(int width) {
		if (root != null && root.getLayoutParams() != null) {
			root.getLayoutParams().width = width;
			root.forceLayout();
		}
	}

	public void show() {
		show(mXPos, mYPos);
	}

	public void show(int xPos, int yPos) {
		// The root is set in the constructor, so this only throws if inflation produced no view.
		if (root == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		mXPos = xPos;
		mYPos = yPos;

		window.setWidth(mWidth);
		window.setHeight(mHeight);
		window.setTouchable(true);
		window.setFocusable(true);
		Drawable d = getContext().getResources().getDrawable(
				R.drawable.bg_popover_box);
		window.setBackgroundDrawable(d);
		window.setContentView(root);
		window.getContentView().invalidate();
		window.getContentView().setVisibility(View.VISIBLE);
		window.setAnimationStyle(R.style.Animations_PopUpMenu_CenterVertical);

		// Fresh WRAP_CONTENT params replace any width or height set earlier through setWidth,
		// setHeight or setGlobalVisibleRect.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(lp);
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		viewRect = new Rect(root.getLeft(), root.getTop(), root.getRight(),
				root.getBottom());

		// With NO_GRAVITY the coordinates are offsets from the top-left of the anchor's window.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos); // 显示到屏幕的任意位置
	}

	public void showPopupAtPosition(CGPoint pos) {
		showPopupAtPosition((int) pos.x, (int) pos.y);
	}

	/**
	 * An open window is only moved; a closed one goes through the full show setup again.
	 */
	public void showPopupAtPosition(int xPos, int yPos) {
		if (isShowing()) {
			moveTo(xPos, yPos);
		} else {
			show(xPos, yPos);
		}
	}

	private boolean isSwipeMotion(Motion motion) {
		// Compares the size of the motion with the platform touch slop, both in pixels.
		return Math.abs(motion.distance) > mTouchSlop;
	}

	private void performClick() {
		if (mOnClickListener != null) {
			// The listener receives the root view, not the anchor.
			mOnClickListener.onClick(root);
		}
	}

	private void setRootView(int resource) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout params stay null until show installs
		// some, and setWidth and setHeight do nothing before then.
		root = inflater.inflate(resource, null);
		// Both lookups may return null if the layout lacks the id; setContentView and setTitle
		// check for that.
		frame = (ViewGroup) root.findViewById(R.id.frame);

		titleView = (TextView) root.findViewById(R.id.title);
		root.setOnTouchListener(this);
		window.setContentView(root);
	}

	protected Context getContext() {
		return this.anchor != null ? this.anchor.getContext() : null;
	}
}
