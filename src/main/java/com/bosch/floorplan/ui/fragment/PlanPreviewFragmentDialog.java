/*
 * Shows a floor plan as a frameless, transparent popup sized from the screen height and closed by
 * tapping its close icon. setPlan can be called before or after the view exists: it always keeps
 * the plan but hands it to the plan view, in preview mode, only once that view has been inflated,
 * which is why onCreateView calls it again. onResume sizes the plan view from the display metrics
 * and sets its translation and scale from the plan's bounds, so a plan must be set before the
 * dialog resumes.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.view.PlanBaseView;

/**
 * DialogFragment controller for floor plan preview popup.
 */
public class PlanPreviewFragmentDialog extends DialogFragment implements View.OnClickListener {

    // layout
    private FrameLayout content;

    // views
    private PlanBaseView planView;

    private PlanModel plan;
    private View iconClose;
    private int height;
    private int width;

    
    
    public static PlanPreviewFragmentDialog newInstance(Context context) {
        return new PlanPreviewFragmentDialog();
    }

    @Override
    public void onClick(View v) {
        // Only the close icon registers this listener, so any click arriving here dismisses the
        // popup.
        dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        content.getMeasuredHeight();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        View view = inflater.inflate(R.layout.fragment_dialog_plan_preview, container);

        // transparent dialog without title bar
        Window window = getDialog().getWindow();
        // Requested while the view is being built, before the dialog receives its content, because
        // window features cannot be requested after content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // fetch relevant views
        content = (FrameLayout) view.findViewById(R.id.dialog_content);
        planView = (PlanBaseView) view.findViewById(R.id.plan_base_view);
        iconClose = view.findViewById(R.id.icon_close);
        iconClose.setOnClickListener(this);

        setPlan(plan);
        return view;
    }

    @Override
    public void onResume() {

        DisplayMetrics metrics = content.getResources().getDisplayMetrics();
        // Height is the display height minus twice Screen.dip2px(40); e.g. if that returns 80 px,
        // a 1200 px tall display gives 1200 - 160 = 1040.
        height = metrics.heightPixels - Screen.dip2px(40.0f) * 2;
        // width from height with a 1 : sqrt(2) aspect ratio
        width = (int) Math.ceil(height / 0.7071067811865476);

        // With height 1040 the width is ceil(1040 / 0.7071...) = ceil(1470.8) = 1471, so the
        // preview is wider than it is tall.
        planView.getLayoutParams().height = height;
        planView.getLayoutParams().width = width;

        RectF planBounds = plan.getBounds();
        // The scale fits the plan's bounds width to the view width, and left/top move the bounds'
        // top-left corner to the origin; e.g. bounds from x=50 to x=785 in a 1471 px view give a
        // scale of about 2 and left of about -100.
        float initScale = width / planBounds.width();
        float left = -planBounds.left * initScale;
        float top = -planBounds.top * initScale;
        final float topOffset = 15;
        // The constant 15 is multiplied by the same scale before being passed along with the two
        // offsets.
        planView.setTranslation(topOffset * initScale, left, top); 
        super.onResume();
    }
    
    public void setPlan(PlanModel plan) {
        this.plan = plan;
        if (planView != null && plan != null) {
            planView.setDisplayMode(DisplayMode.Preview);
            planView.setPlan(plan);
        }
    }

    public void show(FragmentManager fragmentManager, String string) {
        super.show(fragmentManager, string);

    }

}
