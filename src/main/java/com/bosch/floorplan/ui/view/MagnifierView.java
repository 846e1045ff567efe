/*
 * Floating circular magnifier that hosts a plan view in magnifier display mode and moves itself
 * beside the touch point. setPosition sizes the circular clip to half the view width and chooses
 * an offset from the touch point of radius plus 60 pixels. That offset keeps the circle clear of
 * the top and left edges, and the view is placed through its margins. setTranslation aligns the
 * plan inside, and onDraw fills the circle before the children draw.
 */
package com.bosch.floorplan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.model.CGVector;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.ui.utils.MathUtils;

public class MagnifierView extends FrameLayout {

    PlanBaseView planView;

    PlanModel plan;

    private Paint paint;

    private Path clipPath;

    private float lastRadius;

    public MagnifierView(Context context) {
        super(context);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setActionMode(PlanActionMode _actionMode) {
        planView.setActionMode(_actionMode);
    }

    public void setMeasureMode(MeasureMode _measureMode) {
        planView.setMeasureMode(_measureMode);
    }

    public void setPlan(PlanModel _plan) {
        plan = _plan;
        planView.setPlan(_plan);
        planView.setDisplayMode(DisplayMode.Magnifier);
    }

    public void setPosition(float cx, float cy) {
        // getWidth() / 2 is integer division, so an odd width rounds down. distWand is the length
        // of the offset from the touch point to the magnifier centre, and safe is its component at
        // 45 degrees.
        float radius = getWidth() / 2;
        float distWand = radius + 60;
        float distWand2 = distWand * distWand;
        float safe = (float) (distWand * Math.sqrt(0.5));
        updateClipPath(radius);

        // offset for the status bar
        int statusBarSize = 0;
        if (statusBarSize < 0) {
            statusBarSize = 0;
        }
        cy -= statusBarSize;

        // clip rect to visible plan rectangle
        float dx = 0;
        // With width 200, radius is 100, distWand 160 and safe about 113.1. A touch at (500,400)
        // gives dy=113.1 and dx≈113.1, for a centre at (386,286). A touch at (500,150) gives dy=50
        // and dx=√(25600−2500)≈152, for a centre at (348,100), just clear of the top.
        float dy = cy - radius < safe ? cy - radius : safe;
        dx = (float) (dy > 0 ? Math.sqrt(distWand2 - dy * dy) : distWand);
        // Too close to the left edge: the x offset shrinks so the centre stays radius from the
        // left, and dy grows to keep the offset length at distWand.
        if (cx - dx < radius) {
            dx = cx - radius;
            dy = (float) (dx > 0 ? Math.sqrt(distWand2 - dx * dx) : distWand);

            // Near the top-left corner both limits cannot hold. The offset then follows the vector
            // from point (radius, radius) to the touch, handed to MathUtils.CGVectorWithLength
            // with distWand, or uses the diagonal (safe, safe) when the touch sits exactly on that
            // point.
            if (cy - dy < radius) {
                CGVector p = CGVector.Make(cx - radius, cy - radius);
                if (p.dx == 0 && p.dy == 0) {
                    p = CGVector.Make(safe, safe);
                } else {
                    MathUtils.CGVectorWithLength(p, distWand);
                }
                dx = (float) p.dx;
                dy = (float) p.dy;
            }
        }

        // statusBarSize is added back here, so it shifts only the edge checks and not the final
        // centre.
        setCenter((int) (cx - dx), (int) (cy - dy + statusBarSize));

    }

    public void setTranslation(float screenScale, float scale, float x, float y) {
        // x and y are offset by half the width, the magnifier's centre in its own coordinates.
        float halfSize = getWidth() / 2;
        planView.setScreenScale(screenScale, 4);
        planView.setTranslation(scale, x + halfSize, y + halfSize);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe0ebf7);

        LayoutInflater.from(context).inflate(R.layout.magnifier, this);

        planView = (PlanBaseView) findViewById(R.id.plan_base_view);

        setWillNotDraw(false);
    }

    private void setCenter(int cx, int cy) {
        // Moves the view by its left and top margins so its centre lands on (cx, cy); with any
        // other layout params the call does nothing.
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
            p.setMargins(cx - getWidth() / 2, cy - getHeight() / 2, 0, 0);
            requestLayout();
        }
    }

    private void updateClipPath(float radius) {
        // Rebuilds only when the radius changes, since setPosition calls this on every move. The
        // circle is inset by 7 pixels, and the same Path object is handed to the plan view.
        if (lastRadius != radius) {
            lastRadius = radius;
            clipPath.rewind();
            clipPath.addCircle(radius, radius, radius - 7, Path.Direction.CW);
            clipPath.close();
            planView.setClipPath(clipPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill is drawn before super.onDraw so the plan view draws on top of the circular
        // background.
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }
}
