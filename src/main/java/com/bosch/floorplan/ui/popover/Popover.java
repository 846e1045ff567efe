/*
 * A popup window that wraps a content view in a frame with four optional arrow images and places
 * itself next to an anchor view. show() measures the root and records the anchor's screen rect and
 * the visible display frame. It then calls showVertical or showHorizontal, chosen by mOrientation
 * where 1 means vertical. Each picks the side of the anchor with more room, clamps the popup to
 * the screen, shrinks the frame when it does not fit, places one arrow and picks an animation
 * before showing at absolute coordinates. Subclasses add content through setContentView, which
 * fills the frame rather than replacing the root.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.floorplan.R;

public class Popover extends CustomPopupWindow {

    /**
     * Values for animStyle, read by setAnimationStyle. ANIM_AUTO, the default, chooses from the
     * arrow's place on screen.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER_VERTICAL = 3;
    public static final int ANIM_GROW_FROM_CENTER_HORIZONTAL = 4;
    public static final int ANIM_REFLECT = 5;
    public static final int ANIM_AUTO = 6;
    public static final int ANIM_GROW_FROM_TOP = 7;

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final ImageView mArrowDown;
    protected final ImageView mArrowLeft;
    protected final ImageView mArrowRight;
    protected final ImageView mArrowUp;
    protected final ViewGroup mRoot;

    private View mContentView;
    private Object mTag;
    protected ViewGroup mFrame;

    /**
     * mAnchorRect and mScreenRect are rebuilt on every show(); mRootWidth and mRootHeight hold the
     * size used for placement.
     */
    protected Rect mAnchorRect;
    protected int animStyle;
    protected int mOrientation;
    protected Rect mScreenRect;
    protected int mRootWidth;
    protected int mRootHeight;
    private boolean mShowArrow;
    /**
     * Room on the side chosen by showVertical. It stays 0 until then, and getMaxHeight falls back
     * to the root height.
     */
    private int mMaxHeight;

    public Popover(View anchor) {
        this(anchor, R.layout.popover);
    }

    /**
     * Arrow lookups can return null for a layout that lacks them, so every arrow use is
     * null-checked. super.setContentView installs mRoot as the window content, since this class's
     * own override adds views into mFrame instead.
     */
    public Popover(View anchor, int layoutId) {
        super(anchor);

        mOrientation = 1;

        mContext = anchor.getContext();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRoot = (ViewGroup) mInflater.inflate(layoutId, null);

        mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
        mArrowLeft = (ImageView) mRoot.findViewById(R.id.arrow_left);
        mArrowRight = (ImageView) mRoot.findViewById(R.id.arrow_right);

        mShowArrow = true;

        mFrame = (ViewGroup) mRoot.findViewById(R.id.frame);

        animStyle = ANIM_AUTO;

        super.setContentView(mRoot);
    }

    public View getContentView() {
        return mContentView;
    }

    public Context getContext() {
        return mContext;
    }

    public int getHeight() {
        return this.mRootHeight;
    }

    public int getMaxHeight() {
        return mMaxHeight > 0 ? mMaxHeight : mRootHeight;
    }

    public ViewGroup getRootView() {
        return mRoot;
    }

    public Object getTag() {
        return mTag;
    }

    public int getWidth() {
        return this.mRootWidth;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void setArrowUpResource(int res) {
        if (mArrowUp != null) {
            mArrowUp.setImageResource(res);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        mFrame.setBackgroundDrawable(background);
    }

    public void setBackgroundResource(int resId) {
        mFrame.setBackgroundResource(resId);
    }

    /**
     * The inflated view goes into the frame through setContentView(View).
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(mInflater.inflate(layoutResID, null));
    }

    /**
     * Each call adds one more child to mFrame without removing earlier ones.
     */
    @Override
    public void setContentView(View root) {
        mContentView = root;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        mFrame.addView(mContentView);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setShowArrow(boolean showArrow) {
        this.mShowArrow = showArrow;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    /**
     * preShow runs first. Positive mWidth or mHeight override the measured size in that dimension.
     * mScreenRect is the window's visible display frame, the bounds the show methods clamp to.
     */
    public void show() {
        preShow();

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        mAnchorRect = new Rect(
                location[0],
                location[1],
                location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        mRoot.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRootHeight = mHeight > 0 ? mHeight : mRoot.getMeasuredHeight();
        mRootWidth = mWidth > 0 ? mWidth : mRoot.getMeasuredWidth();

        mScreenRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(mScreenRect);

        if (mOrientation == 1) {
            showVertical();
        } else {
            showHorizontal();
        }

        onShowed();
    }

    /**
     * arrowPos is the requested position less half the up arrow's width. With ANIM_AUTO, the
     * screen length along the orientation is split into quarters. For a 1080 px width, a quarter
     * is 270: arrowPos up to 270 grows from the left, 271 to 809 from the centre, and 810 or more
     * from the right. onTopLeft selects between the PopUp and PopDown style variants.
     */
    protected void setAnimationStyle(int requestedPos, boolean onTopLeft) {
        int arrowPos = requestedPos - ((mArrowUp != null) ? mArrowUp.getMeasuredWidth() / 2 : 0);

        int screenSize = mOrientation == 1 ? mScreenRect.width() : mScreenRect.height();

        switch (animStyle) {
            case ANIM_GROW_FROM_LEFT:
                window.setAnimationStyle(
                        onTopLeft ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                window.setAnimationStyle(
                        onTopLeft ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER_VERTICAL:
                window.setAnimationStyle(
                        onTopLeft ? R.style.Animations_PopUpMenu_CenterVertical : R.style.Animations_PopDownMenu_CenterVertical);
                break;

            case ANIM_GROW_FROM_CENTER_HORIZONTAL:
                window.setAnimationStyle(
                        onTopLeft ? R.style.Animations_PopUpMenu_CenterHorizontal : R.style.Animations_PopDownMenu_CenterHorizontal);
                break;

            case ANIM_REFLECT:
                window.setAnimationStyle(
                        onTopLeft ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;

            case ANIM_AUTO:
                if (mOrientation == 1) {
                    if (arrowPos <= screenSize / 4) {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                    } else if (arrowPos > screenSize / 4 && arrowPos < screenSize / 4 * 3) {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopUpMenu_CenterVertical : R.style.Animations_PopDownMenu_CenterVertical);
                    } else {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                    }
                } else {
                    if (arrowPos <= screenSize / 4) {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopDownMenu_Left);
                    } else if (arrowPos > screenSize / 4 && arrowPos < screenSize / 4 * 3) {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopUpMenu_CenterHorizontal : R.style.Animations_PopDownMenu_CenterHorizontal);
                    } else {
                        window.setAnimationStyle(
                                onTopLeft ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopUpMenu_Left);
                    }
                }
                break;

            case ANIM_GROW_FROM_TOP:
                window.setAnimationStyle(onTopLeft ? R.style.Animations_PopUpMenu_Top : R.style.Animations_PopDownMenu_Top);

                break;
        }
    }

    /**
     * All four arrows are hidden first, so at most one is visible afterwards. The up and down
     * arrows are centred on requestedPos by left margin with a 12 px minimum: position 20 with a
     * 30 px arrow gives 5, raised to 12. The left and right arrows use a top margin, pinned 12 px
     * above the root's bottom when it would run past the screen height and the root fits. Without
     * arrows, the root padding is cleared.
     */
    protected void showArrow(int whichArrow, int requestedPos) {
        if (mArrowLeft != null) {
            mArrowLeft.setVisibility(View.GONE);
        }

        if (mArrowRight != null) {
            mArrowRight.setVisibility(View.GONE);
        }

        if (mArrowUp != null) {
            mArrowUp.setVisibility(View.GONE);
        }

        if (mArrowDown != null) {
            mArrowDown.setVisibility(View.GONE);
        }

        // show arrow
        if (mShowArrow) {
            if ((whichArrow == R.id.arrow_up) || (whichArrow == R.id.arrow_down)) {
                View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
                int arrowWidth = (mArrowUp != null) ? mArrowUp.getMeasuredWidth() : 0;
                if (showArrow != null) {
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

                    param.leftMargin = requestedPos - arrowWidth / 2;
                    if (param.leftMargin < 12) param.leftMargin = 12;

                    showArrow.setVisibility(View.VISIBLE);
                }
            } else {
                View showArrow = (whichArrow == R.id.arrow_left) ? mArrowLeft : mArrowRight;
                int arrowHeight = mArrowLeft != null ? mArrowLeft.getMeasuredHeight() : 0;
                if (showArrow != null) {
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

                    param.topMargin = requestedPos - arrowHeight / 2;
                    if (param.topMargin + requestedPos > mScreenRect.height() && mRootHeight < mScreenRect.height()) {
                        param.topMargin = mRootHeight - arrowHeight - 12;
                    }

                    showArrow.setVisibility(View.VISIBLE);
                }
            }
        }

        //hide arrow
        else {
            mRoot.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The popup is centred vertically on the anchor and clamped to the screen. It goes on the left
     * when more room lies left of the anchor. If it is too wide, it starts at x 0 and the frame
     * width becomes that room minus the anchor width. On the right, the frame width is capped at
     * the room there. mRootWidth keeps its measured value either way. The arrow offset is measured
     * from the popup's top.
     */
    protected void showHorizontal() {
        int xPos, yPos, arrowPos;

        int yAnchorY = mAnchorRect.centerY() - mRootHeight / 2;
        if (yAnchorY < mScreenRect.top) {
            yAnchorY = mScreenRect.top;
        } else if (yAnchorY + mRootHeight > mScreenRect.bottom) {
            yAnchorY = mScreenRect.bottom - mRootHeight;
        }
        yPos = yAnchorY;

        int dyLeft = mAnchorRect.left;
        int dyRight = mScreenRect.width() - mAnchorRect.right;
        boolean onLeft = dyLeft > dyRight;
        if (onLeft) {
            if (mRootWidth > dyLeft) {
                xPos = 0;
                ViewGroup.LayoutParams params = mFrame.getLayoutParams();
                params.width = dyLeft - anchor.getWidth();
            } else {
                xPos = mAnchorRect.left - mRootWidth;
            }
            arrowPos = R.id.arrow_right;

        } else {
            xPos = mAnchorRect.right;
            if (mRootWidth > dyRight) {
                ViewGroup.LayoutParams params = mFrame.getLayoutParams();
                params.width = dyRight;
            }
            arrowPos = R.id.arrow_left;
        }

        showArrow(arrowPos, mAnchorRect.centerY() - yAnchorY);
        setAnimationStyle(mAnchorRect.centerY(), onLeft);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Example: anchor centre x 100 and root width 400 give x -100, clamped to the screen's left
     * edge; the arrow then sits 100 px into the popup. With anchor top 900, anchor bottom 1000 and
     * screen bottom 1800, dyTop is 900 and dyBottom 800, so the popup goes above. If the root is
     * 1000 high, it starts at the screen top and the frame height becomes 900 minus that top.
     */
    protected void showVertical() {
        int xPos, yPos, arrowPos;

        int xAnchorX = mAnchorRect.centerX() - mRootWidth / 2;
        if (xAnchorX < mScreenRect.left) {
            xAnchorX = mScreenRect.left;
        } else if (xAnchorX + mRootWidth > mScreenRect.right) {
            xAnchorX = mScreenRect.right - mRootWidth;
        }
        xPos = xAnchorX;

        int dyTop = mAnchorRect.top;
        int dyBottom = mScreenRect.bottom - mAnchorRect.bottom;
        boolean onTop = dyTop > dyBottom;

        if (onTop) {
            mMaxHeight = dyTop;
            if (mRootHeight > dyTop) {
                yPos = mScreenRect.top;
                ViewGroup.LayoutParams params = mFrame.getLayoutParams();
                params.height = dyTop - yPos;
            } else {
                yPos = mAnchorRect.top - mRootHeight;
            }
            arrowPos = R.id.arrow_down;
        } else {
            yPos = mAnchorRect.bottom;
            mMaxHeight = dyBottom;

            if (mRootHeight > dyBottom) {
                ViewGroup.LayoutParams params = mFrame.getLayoutParams();
                params.height = dyBottom;
            }

            arrowPos = R.id.arrow_up;
        }

        showArrow(arrowPos, mAnchorRect.centerX() - xAnchorX);

        setAnimationStyle(mAnchorRect.centerX(), onTop);

        window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
