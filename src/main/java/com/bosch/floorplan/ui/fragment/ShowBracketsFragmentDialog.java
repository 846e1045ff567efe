/*
 * Shows a frameless info dialog with a message, an OK button and a "don't show again" checkbox
 * whose state is stored in the PlanModel. newInstance records the context and plan, and
 * setInfoText works before or after the view exists because onCreateView applies the stored text.
 * onResume loads the checkbox from the plan and onPause writes it back, so the choice is saved
 * each time the dialog leaves the foreground, including when OK dismisses it.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.PlanModel;

/**
 * Shows an information message about brackets with a "don't show again" option
 */
public class ShowBracketsFragmentDialog extends DialogFragment implements View.OnClickListener {

	private Context mContext;
	private TextView textInfo;
	private View buttonOk;
	private String infoText;
	/**
	 * Optional; when it is null the checkbox shows unchecked and nothing is saved.
	 */
	private PlanModel plan;
	private CheckBox checkDontShowAgain;

	public static ShowBracketsFragmentDialog newInstance(final Context context, final PlanModel plan) {
		final ShowBracketsFragmentDialog frag = new ShowBracketsFragmentDialog();
		frag.mContext = context;
		frag.setPlan(plan);
		return frag;
	}

	@Override
	public void onClick(final View v) {
		dismiss();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		final View view = inflater.inflate(R.layout.fragment_dialog_info, container);
		// The window's title feature is removed so only the inflated layout appears.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		textInfo = (TextView) view.findViewById(R.id.text_info);
		textInfo.setText(infoText);
		buttonOk = view.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(this);

		checkDontShowAgain = (CheckBox) view.findViewById(R.id.check_dont_show_again);

		// A transparent window background leaves only the layout's own background visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return view;
	}

	@Override
	public void onPause() {
		if (plan != null) {
			// Writes the checkbox state on every pause, which includes the dismiss from OK.
			plan.setDontShowBracketsMessage(checkDontShowAgain.isChecked());
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a context from newInstance, the dialog closes itself.
		if (mContext == null) {
			dismiss();
		}

		// A null plan leaves the checkbox unchecked.
		checkDontShowAgain.setChecked(plan != null && plan.isDontShowBracketsMessage());
	}

	public void setInfoText(final String infoText) {
		// Stored for onCreateView and also applied at once if the view already exists.
		this.infoText = infoText;
		if (textInfo != null) {
			textInfo.setText(infoText);
		}
	}

	public void setPlan(final PlanModel plan) {
		this.plan = plan;
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		super.show(manager, tag);
	}

}
