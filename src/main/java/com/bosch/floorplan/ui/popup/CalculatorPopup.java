/*
 * A floating calculator panel that the user can drag around inside its parent. Keyboard output is
 * echoed into the value text. Touches on the inflated content drag the panel once they pass the
 * touch slop, and otherwise count as a click. The position is kept in mXPos and mYPos and applied
 * as the top-left margins of the FrameLayout params, clamped to the parent's visible rectangle.
 * The first showPopup call that can read the parent places the panel near the parent's horizontal
 * centre.
 */
package com.bosch.floorplan.ui.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.view.Motion;
import com.bosch.floorplan.ui.widgets.CalculatorKeyboard;

public class CalculatorPopup extends FrameLayout implements View.OnClickListener, View.OnTouchListener, CalculatorKeyboard.OnValueChangeListener {

    private View iconClose;
    private TextView editValue;
    private CalculatorKeyboard keyboard;

    private Rect parentRect;

    private Motion mMotion;
    private Motion mInitialMotion;
    /**
     * -1 marks that the panel is not placed yet; showPopup uses it to choose the start position.
     */
    private int mXPos = -1;
    private int mYPos = -1;
    /**
     * Movement at or under this many pixels counts as a tap, not a drag.
     */
    private int mTouchSlop; // for dragging

    public CalculatorPopup(Context context) {
        super(context);

        init(context);
    }

    public CalculatorPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CalculatorPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public void moveTo(Motion motion) {
        // Shifts the current position by the motion's distance, and setPosition then clamps it.
        setPosition(mXPos + (int)motion.distanceX, mYPos + (int)motion.distanceY);
    }

    @Override
    public void onClick(View v) {
        if (v == iconClose)
            showPopup(false);
    }

    @Override
    public void onEnter() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = true;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down motion is kept twice: as the moving reference, and as the start point
                // for tap detection on release.
                mMotion = mInitialMotion = Motion.raw(event);
                break;

            case MotionEvent.ACTION_MOVE:
                Motion motion = mMotion.delta(event);
                // Small moves are ignored and leave the reference unchanged, so they add up until
                // the slop is passed. Then the panel moves and the accepted motion becomes the new
                // reference.
                if (isSwipeMotion(motion)) {
                    mMotion = motion;
                    moveTo(motion);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Measured from the down point rather than the last step, so a drag that ends near
                // its start still counts as a click on release.
                motion = mInitialMotion.delta(event);
                if (!isSwipeMotion(motion)) {
                    performClick();
                }
                break;

            default:
                // Unhandled actions return false so that other handlers may consume them.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onValueChange(String displayValue) {
        editValue.setText(displayValue);
    }


    public void showPopup(boolean show) {
        // Runs only before the first placement and only once a parent rectangle can be read; later
        // calls keep the dragged position.
        if (mXPos < 0 && getParentRect() != null) {
            // Example at density 1 with a parent 1000 px wide: x = 500 - 160 = 340 and y = 50.
            mXPos = parentRect.width() / 2 - Screen.dip2px(160.0f);
            mYPos = Screen.dip2px(50.0f);
            updatePosition();
        }
        setVisibility(show ? VISIBLE : GONE);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.popup_calculator, this, false);

        iconClose = view.findViewById(R.id.icon_close);
        iconClose.setOnClickListener(this);

        editValue = (TextView) view.findViewById(R.id.text_value);

        keyboard = (CalculatorKeyboard) view.findViewById(R.id.keyboard_calculator);
        keyboard.setOnValueChangeListener(this);

        view.setOnTouchListener(this);

        addView(view);
    }

    private boolean isSwipeMotion(Motion motion) {
        return Math.abs(motion.distance) > mTouchSlop;
    }

    protected Rect getParentRect() {
        // The rectangle is computed once, on the first call after the view has a parent, and
        // reused afterwards.
        if (parentRect == null && getParent() != null) {
            parentRect = new Rect();
            ((ViewGroup) getParent()).getGlobalVisibleRect(parentRect);
        }
        return parentRect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    protected void setPosition(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int padding = Screen.dip2px(4.0f);
        if (getParentRect() != null) {
            // Clamps x into [padding, parentWidth - measuredWidth - padding]. For example, with
            // padding 4, a parent 1000 wide and a panel 300 wide the range is 4 to 696, so x = 900
            // becomes 696 and x = -20 becomes 4.
            mXPos = Math.max(padding, Math.min(parentRect.width() - getMeasuredWidth() - padding, x));
            mYPos = Math.max(padding, Math.min(parentRect.height() - getMeasuredHeight() - padding, y));
        } else {
            // Without a parent rectangle only the lower bound applies.
            mXPos = Math.max(padding, x);
            mYPos = Math.max(padding, y);
        }
        // The margins take effect on the layout pass that requestLayout triggers.
        params.setMargins(mXPos, mYPos, 0, 0);
        requestLayout();
    }

    protected void updatePosition() {
        setPosition(mXPos, mYPos);
    }
}
