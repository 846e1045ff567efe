/*
 * An overview map of a plan. It shows the plan in Navigator display mode, with a focus rectangle
 * marking a region, and turns drags on the plan frame into a movement in plan units. Drags are
 * reported to a NavigatorHandler through start, move and end calls, and the handler reads the
 * current offset with getMove. initWithPlan must supply a plan before invalidate runs. onMeasure
 * rescales the plan view and reapplies the stored focus rectangle on every measure pass.
 */
package com.bosch.floorplan.ui.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;
import com.bosch.floorplan.ui.view.PlanBaseView;

public class PlanNavigatorPopup extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
	public interface NavigatorHandler {
		void dragNavigator();
        void dragNavigatorEnd();
        void dragNavigatorStart();

        void hideNavigatorPopup();
	}

	private View iconClose;
	private TextView titleView;
    private FrameLayout focusView;
    private FrameLayout planFrame;
    private PlanBaseView planView;

    /**
     * The offset of the current drag from its down point, in plan units; it is overwritten on each
     * event, not accumulated.
     */
    private CGSize move;
    private CGPoint startPan;

    /**
     * Kept in plan coordinates so that it can be rescaled after each measure.
     */
    private RectF focusRect;

    private NavigatorHandler navigatorHandler;

    private PlanModel plan;

	public PlanNavigatorPopup(Context context) {
		super(context);
		init(context);
	}

	public PlanNavigatorPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlanNavigatorPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    public CGSize getMove() {
        return move;
    }

    public void initWithPlan(PlanModel _plan) {
        plan = _plan;
        planView.setDisplayMode(DisplayMode.Navigator);
        planView.setPlan(_plan);
    }

	@Override
	public void invalidate() {
		super.invalidate();

		titleView.setText(plan.getName());
		planView.invalidate();
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		if (view == iconClose) {
			// When a handler is set, it decides how the popup is hidden; otherwise the popup hides
			// itself.
			if (navigatorHandler != null)
				navigatorHandler.hideNavigatorPopup();
			else
				showPopup(false);
		}
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Without a handler, touches are not consumed.
        if (navigatorHandler == null)
            return false;
        // Converts screen pixels to plan units; for example, with planScale 0.5 a 20 px drag
        // becomes a move of 40.
        float planScale = planView.getTranslationScale() / planView.getScreenScale();
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPan.set(ev.getX(), ev.getY());
                move.set(0.0, 0.0);
                navigatorHandler.dragNavigatorStart();
                break;
            case MotionEvent.ACTION_MOVE:
                move.set((ev.getX() - startPan.x) / planScale, (ev.getY() - startPan.y) / planScale);
                navigatorHandler.dragNavigator();
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the drag the same way as a release, using the last
            // position.
            case MotionEvent.ACTION_CANCEL:
                move.set((ev.getX() - startPan.x) / planScale, (ev.getY() - startPan.y) / planScale);
                navigatorHandler.dragNavigatorEnd();
                break;
            default:
                break;
        }
        // Every event is consumed once a handler exists, so the frame keeps receiving the move and
        // up events.
        return true;
    }

    public void setFocusRect(float x, float y, float width, float height) {
        focusRect.set(x, y, x + width, y + height);
        float planScale = planView.getPlanScale();

        if (focusView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (LayoutParams) focusView.getLayoutParams();
            // The margins place the focus view at the rectangle's origin, scaled into the view's
            // pixels.
            params.setMargins((int) (x * planScale), (int) (y * planScale), 0, 0);
            // Shrinks the size by 4 px with a 4 px floor. For example, width 100 at scale 0.3
            // gives 30 - 4 = 26, and width 10 gives 3 - 4 = -1, which becomes 4.
            params.width = Math.max(4, (int)(width * planScale) - 4);
			params.height = Math.max(4, (int)(height * planScale) - 4);
			// Once the popup is laid out, the focus view is capped to the popup's own size.
			if (getWidth() > 0) {
				params.width = Math.min(getWidth(), params.width);
				params.height = Math.min(getHeight(), params.height);
			}
            focusView.requestLayout();
        }
    }

    public void setNavigatorHandler(NavigatorHandler navigatorHandler) {
        this.navigatorHandler = navigatorHandler;
    }

    public void showPopup(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
	}

	private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Created before inflation and reused for every gesture and every focus update.
        move = new CGSize();
        startPan = new CGPoint();
        focusRect = new RectF();

        LayoutInflater from = LayoutInflater.from(context);
		from.inflate(R.layout.popup_plan_navigator, this);

		titleView = (TextView) findViewById(R.id.title);
        planFrame = (FrameLayout) findViewById(R.id.frame);
        planFrame.setOnTouchListener(this);
        planView = (PlanBaseView) findViewById(R.id.plan_base_view);

        focusView = (FrameLayout) findViewById(R.id.focus_view);

		iconClose = findViewById(R.id.icon_close);
		iconClose.setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Resets the plan view to scale 1 at the origin, then derives the screen scale from the
		// plan view's measured height.
		planView.setTranslation(1.0f, 0, 0);
		float newPlanSize = planView.getMeasuredHeight();
		float screenScale = AbstractBaseActivity.getDynamicScreenScale(newPlanSize, 1.0f);
		planView.setScreenScale(screenScale, 1.0f);

		// Reapplies the stored rectangle because the plan scale may have changed.
		setFocusRect(focusRect.left, focusRect.top, focusRect.width(), focusRect.height());

	}

}
