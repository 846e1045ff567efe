/*
 * A panel for a plan's draft background image that lets the user import it from the gallery,
 * delete it, toggle a move mode and set its visibility with a slider. User actions update the
 * local state and are reported to an OnDraftImageListener. Which controls are shown follows from
 * whether the current plan reports a draft image. setPlan syncs the panel to a plan, and
 * setActivate turns move mode on only when that plan has a draft image.
 */
package com.bosch.floorplan.ui.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;
import com.bosch.floorplan.ui.utils.FileNameUtil;
import com.bosch.floorplan.ui.utils.Range;
import com.bosch.floorplan.ui.view.PlanBaseView;

public class PlanDraftPopup extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AbstractBaseActivity.ImageImporter  {
	private PlanModel plan;

	private float draftAlpha;
	private boolean activate;

	private TextView titleView;
	private View iconClose;
	private View iconDelete;
	private View buttonImport;
	private View buttonMove;
	private View buttonSave;

	private PlanBaseView planView;
	private SeekBar draftSlider;

	private OnDraftImageListener listener;

	private Bitmap draftImage;

	public interface OnDraftImageListener {
		void onDraftImageChanged(Uri uri, float visibility);

		void onDraftVisibilityChanged(float visibility);

		void onDraftActivationChanged(boolean visibility);
	}

	/**
	 * Maps visibility from -1..1 to progress from -5..195; for example, 0.8 gives 175.
	 */
	private static int alphaToValue(float alpha) {
		return Math.round(95 + 100.0f * alpha);
	}

	/**
	 * The inverse of alphaToValue: progress 175 gives 0.8.
	 */
	private static float valueToAlpha(int value) {
		return (value - 95) / 100.0f;
	}

	public PlanDraftPopup(Context context) {
			super(context);
			init(context);
	}

	public PlanDraftPopup(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
	}

	public PlanDraftPopup(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
	}

	public int getCenterX() {
		return 100;
	}

	public float getDraftVisibility() {
		return draftAlpha;
	}

	@Override
	public void importFileFromContentUri(Intent data) {
		Uri uri = FileNameUtil.getUri(data);
		setDraftImage(uri);
	}

	@Override
	public void importFileFromPath(String path) {
	}

	@Override
	public void invalidate() {
		super.invalidate();
		if (planView != null)
			planView.invalidate();
		if (plan != null)
			titleView.setText(plan.getName());
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		if (view == iconClose) {
			setActivate(false);
			showPopup(false);
		} else if (view == buttonImport) {
			importImage();
		} else if (view == iconDelete) {
			setActivate(false);
			setDraftImage((Uri)null);
		} else if (view == buttonMove) {
			setActivate(true);
		} else if (view == buttonSave) {
			setActivate(false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A programmatic setProgress from setDraftVisibility arrives with fromUser false and is
		// skipped, so the listener is not told twice.
		if (fromUser) {
			float alpha = valueToAlpha(progress);
			if (alpha != draftAlpha) {
				draftAlpha = alpha;
				onDraftVisibilityChanged(alpha);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void setActivate(boolean activate) {
		// Move mode is forced off when there is no plan or the plan has no draft image.
		activate = activate && plan != null && plan.hasDraftImage();
		// Buttons and the listener are touched only on a real change, so repeated calls do
		// nothing.
		if (activate != this.activate) {
			this.activate = activate;
			if (this.activate) {
				buttonMove.setVisibility(View.GONE);
				buttonSave.setVisibility(View.VISIBLE);
			} else {
				buttonMove.setVisibility(View.VISIBLE);
				buttonSave.setVisibility(View.GONE);
			}
			onDraftActivationChanged(activate);
		}
	}

	public void setDraftImage(Uri uri) {
		// A new or removed image always starts at visibility 0.8. The listener hears this through
		// setDraftVisibility if the value changed, and then again together with the Uri.
		setDraftVisibility((float)0.8);
		onDraftImageChanged(uri, getDraftVisibility());
		// Controls are refreshed after the listener has run, so hasDraftImage is read after the
		// listener has handled the Uri. A null Uri resets the controls to the no-image state.
		setDraftImage(uri != null ? plan : null);
	}

	public void setDraftVisibility(float value) {
		// Out-of-range values are clamped; an equal value changes nothing and notifies no one.
		value = Range.clamp(value, -1.0f, 1.0f);
		if (value != draftAlpha) {
			draftAlpha = value;
			draftSlider.setProgress(alphaToValue(value));
			onDraftVisibilityChanged(value);
		}
	}

	public void setOnDraftImageListener(OnDraftImageListener listener) {
		this.listener = listener;
	}

	public void setPlan(PlanModel plan) {
		if (plan != this.plan) {
			this.plan = plan;
			// Controls are refreshed before the plan's stored visibility is applied to the slider.
			setDraftImage(plan);
			setDraftVisibility(plan.getDraftVisibility());
		}
	}

	public void showPopup(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
	}

	private AbstractBaseActivity getActivity() {
		Context context = getContext();
		// Returns null when the context is not an AbstractBaseActivity, and then importImage does
		// nothing.
		return (context instanceof AbstractBaseActivity) ? (AbstractBaseActivity)context : null;
	}

	// import image from gallery
	private void importImage() {
		AbstractBaseActivity activity = getActivity();
		if (activity != null) {
			// The request is tagged with a draft type and the plan's identifier, or with an empty
			// string when there is no plan. importFileFromContentUri turns an intent into a Uri
			// and applies it as the draft image.
			activity.requestImageFromGallery("IMAGE_TYPE_DRAFT", plan != null ? plan.getIdentifier() : "");
		}
	}

	private void init(Context context) {
		inflate(context, R.layout.popup_plan_draft, this);

		titleView = (TextView) findViewById(R.id.title);

		iconClose = findViewById(R.id.icon_close);
		iconClose.setOnClickListener(this);

		iconDelete = findViewById(R.id.icon_delete);
		// Starts in the no-image state: only import is offered, and the slider stays disabled and
		// dimmed until setDraftImage(PlanModel) finds an image.
		iconDelete.setVisibility(View.GONE);
		iconDelete.setOnClickListener(this);

		buttonImport = findViewById(R.id.button_import_background);
		buttonImport.setOnClickListener(this);

		buttonMove = findViewById(R.id.button_move_background);
		buttonMove.setVisibility(View.GONE);
		buttonMove.setOnClickListener(this);

		buttonSave = findViewById(R.id.button_save);
		buttonSave.setVisibility(View.GONE);
		buttonSave.setOnClickListener(this);

		draftSlider = (SeekBar) findViewById(R.id.draftSlider);
		draftSlider.setOnSeekBarChangeListener(this);
		draftSlider.setEnabled(false);
		draftSlider.setAlpha((float)0.6);
	}

	private void onDraftActivationChanged(boolean visible) {
		if (listener != null)
			listener.onDraftActivationChanged(visible);
	}

	private void onDraftImageChanged(Uri uri, float visibility) {
		if (listener != null)
			listener.onDraftImageChanged(uri, visibility);
	}

	private void onDraftVisibilityChanged(float visibility) {
		if (listener != null)
			listener.onDraftVisibilityChanged(visibility);
	}

	private void setDraftImage(PlanModel plan) {
		// With an image, the panel offers delete and move in place of import, and the slider
		// becomes fully opaque and usable.
		boolean hasImage = plan != null && plan.hasDraftImage();
		draftSlider.setEnabled(hasImage);
		draftSlider.setAlpha(hasImage ? (float)1 : (float)0.6);
		if (hasImage) {
			buttonImport.setVisibility(GONE);
			iconDelete.setVisibility(VISIBLE);
			buttonMove.setVisibility(VISIBLE);
		} else {
			buttonImport.setVisibility(VISIBLE);
			iconDelete.setVisibility(GONE);
			buttonMove.setVisibility(GONE);
		}
	}
}
