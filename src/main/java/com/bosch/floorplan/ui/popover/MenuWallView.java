/*
 * Lays out a center widget and two satellite widgets, all supplied by subclasses, around the
 * selected wall's arc. onMeasure places the satellites on opposite sides of the center widget
 * along a flattened circle turned by the arc while not editing. While editing, it instead sets
 * padded top-left default centers. onLayout then places the widgets, animating the edited field
 * once from its ring position to the corner and once back. mIsEditing, mEditingField and
 * mIsEditingFieldMoved carry that state across layout passes.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.widgets.CenterableWidget;

public abstract class MenuWallView extends MenuValueView {

    /**
     * Set before the base class's edit methods run, so any measure or layout they trigger sees the
     * new state.
     */
    private boolean mIsEditing;
    private MenuValueField mEditingField;
    /**
     * True once the edited field has been animated to the corner and has not yet been animated
     * back.
     */
    private boolean mIsEditingFieldMoved;

    public MenuWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuWallView(Context context, String title) {
        super(context, title);
    }

    protected abstract CenterableWidget getCenterWidget();

    protected abstract CenterableWidget getSateliteWidget1();

    protected abstract CenterableWidget getSateliteWidget2();

    /**
     * Returning 0 removes the base class's container padding and makes its edit target (0, 0).
     */
    @Override
    protected int getValuesPadding() {
        return 0;
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        mIsEditingFieldMoved = false;
        mEditingField = null;
        mIsEditing = false;
    }

    @Override
    protected void onEndEditing() {
        mIsEditing = false;
        super.onEndEditing();
    }

    @Override
    protected void onStartEditing(int index) {
        mIsEditing = true;
        // Is null if no field has this index, and then no animation is tied to it.
        mEditingField = getValueField(index);
        super.onStartEditing(index);
    }

    @Override
    public void setSelectedWall(WallModel _selectedWall) {
        // A new wall can change the arc, so measure and layout must run again.
        super.setSelectedWall(_selectedWall);
        requestLayout();
    }

    /**
     * Sets the center so the widget's top-left is 4 dp from the corner. For example, a 100×40 px
     * widget at 4 px gives the center (54, 24).
     */
    private void setDefaultCenter(CenterableWidget widget) {
        float halfWidth = widget.view().getMeasuredWidth() / 2.0F;
        float halfHeight = widget.view().getMeasuredHeight() / 2.0F;
        int valuesPadding = Screen.dip2px(4.0F);
        widget.setDefaultCenter(valuesPadding + halfWidth, valuesPadding + halfHeight);
    }

    /**
     * Turns centers into top-left positions. The first layout after editing starts animates the
     * edited field to its default, and the first after editing ends animates it back and forgets
     * it. Other widgets are placed directly, and in any other state the edited field is left
     * alone.
     */
    private void positionChild(CenterableWidget widget) {
        float halfWidth = widget.view().getMeasuredWidth() / 2.0F;
        float halfHeight = widget.view().getMeasuredHeight() / 2.0F;
        float currentLeft = widget.getCenter().x - halfWidth;
        float currentTop = widget.getCenter().y - halfHeight;
        float targetLeft = widget.getDefaultCenter().x - halfWidth;
        float targetTop = widget.getDefaultCenter().y - halfHeight;

        if (mIsEditing && !mIsEditingFieldMoved && widget == mEditingField) {
            mIsEditingFieldMoved = true;
            translate(widget, currentLeft, currentTop, targetLeft, targetTop);
        } else if (!mIsEditing && mIsEditingFieldMoved && widget == mEditingField) {
            translate(widget, targetLeft, targetTop, currentLeft, currentTop);
            mIsEditingFieldMoved = false;
            mEditingField = null;
        } else if (widget != mEditingField) {
            widget.view().setX(currentLeft);
            widget.view().setY(currentTop);
        }
    }

    /**
     * Jumps to the start point first, so the animation does not start from wherever the view
     * happens to be.
     */
    private void translate(CenterableWidget widget, float startLeft, float startTop, float targetLeft, float targetTop) {
        widget.view().setX(startLeft);
        widget.view().setY(startTop);
        widget.view().animate().setDuration(TRANSLATE_DURATION).setInterpolator(TRANSLATE_INTERPOLATOR).x(targetLeft).y(targetTop);
    }

    /**
     * The larger of the two satellite sizes is used to space and bound both satellites.
     */
    private int getWidthFields(){
        final int sateliteWidth1 = getSateliteWidget1().view().getMeasuredWidth();
        final int sateliteWidth2 = getSateliteWidget2().view().getMeasuredWidth();
        return Math.max(sateliteWidth1, sateliteWidth2);
    }

    /**
     * The same larger-of-two rule as for widths, applied to the satellites' measured heights.
     */
    private int getHeightFields(){
        final int sateliteHeight1 = getSateliteWidget1().view().getMeasuredHeight();
        final int sateliteHeight2 = getSateliteWidget2().view().getMeasuredHeight();
        return Math.max(sateliteHeight1, sateliteHeight2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A 0 spec is UNSPECIFIED, so children report their natural size before positions are
        // computed. The positions set after super's layout override it.
        measureChildren(0, 0);
        super.onLayout(changed, l, t, r, b);
        positionChild(getCenterWidget());
        positionChild(getSateliteWidget1());
        positionChild(getSateliteWidget2());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked example with 1 px per dp: satellites 100×40 and a wall 200×30 give a radius of
        // 62. With arc 0, x = 0 and y = 49.6, so the size is 200×139. The centers are then (100,
        // 69.6), (100, 20) and (100, 119.2), with the first satellite's top edge at 0.
        measureChildren(0, 0);

        final float widthWall = getCenterWidget().view().getMeasuredWidth();
        final float heightWall = getCenterWidget().view().getMeasuredHeight();
        final float widthFields = getWidthFields();
        final float heightFields = getHeightFields();

        // satellites sit on opposite sides of the wall, rotated by the wall's arc
        final float radius = widthFields/2 + Screen.dip2px(12);
        // Without a selected wall the arc is 0, so the satellites sit above and below the center
        // widget.
        double wallArc = 0;
        if(getSelectedWall()!=null){
            wallArc = getSelectedWall().getWallArc();
        }
        float x = (float) Math.sin(wallArc) * radius;
        // Scaling y by 0.8 flattens the circle into an ellipse, bringing the top and bottom
        // satellites closer than the side ones.
        float y = (float) Math.cos(wallArc) * radius * 0.8f;
        // Half of the size must hold either a satellite's offset plus half its size or half the
        // center widget, whichever is larger.
        float width = Math.max(Math.abs(x)+widthFields/2, widthWall/2);
        float height = Math.max(Math.abs(y)+heightFields/2, heightWall/2);
        final int m = Math.round(2 * width);
        final int n = Math.round(2 * height);
        // Ring positions are updated only while not editing, so an open edit does not move the
        // widgets.
        if(!mIsEditing){
            getCenterWidget().setCenter(width, height);
            getSateliteWidget1().setCenter(width+x, height-y);
            getSateliteWidget2().setCenter(width-x, height+y);
        }else{
            setDefaultCenter(getCenterWidget());
            setDefaultCenter(getSateliteWidget1());
            setDefaultCenter(getSateliteWidget2());
        }

        // The width is capped at the computed size, and the height is left unconstrained at its
        // computed value.
        super.onMeasure(MeasureSpec.makeMeasureSpec(m, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(n, MeasureSpec.UNSPECIFIED));
    }
}
