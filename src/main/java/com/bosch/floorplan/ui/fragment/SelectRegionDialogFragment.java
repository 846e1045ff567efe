/*
 * Presents a dialog with two region choices, a cancel button and an info icon; each region choice
 * opens the store listing for one of two package names and then closes the dialog. The factory
 * keeps the context and puts the title string and content layout id into the arguments under
 * "title" and "content", and onCreated wires the buttons to this fragment's onClick. Every close
 * passes through onDismiss, which calls the optional listener.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.floorplan.R;

/**
 * Shows Dialog box for user to choose flavors of App depending on Region
 */
public class SelectRegionDialogFragment extends AbstractDialogFragment implements View.OnClickListener {

	/**
	 * Set only by newInstance, so it is null whenever the fragment is built another way; onCreated
	 * then calls dismiss.
	 */
	private Context mContext;
	/**
	 * Optional; while it is null, dismissals go unreported.
	 */
	private RegionDialogListener listener;

	public interface RegionDialogListener {
		void onSelectRegionDialogDismiss();
	}

	/**
	 * A null context leaves out the title argument but still sets the content layout, and is
	 * stored so that onCreated dismisses the dialog.
	 */
	public static SelectRegionDialogFragment newInstance(final Context context) {
		final SelectRegionDialogFragment frag = new SelectRegionDialogFragment();
		final Bundle args = new Bundle();
		if (context != null) {
			args.putString("title", context.getString(R.string.select_region_title));
		}
		args.putInt("content", R.layout.fragment_dialog_select_region);
		frag.mContext = context;
		frag.setArguments(args);
		return frag;
	}

	@Override
	void onCreated() {
		if (mContext == null) {
			dismiss();
		}

		final TextView buttonRegion1 = (TextView) findViewById(R.id.region1);
		final TextView buttonRegion2 = (TextView) findViewById(R.id.region2);
		final TextView btn_cancel = (TextView) findViewById(R.id.button_txt_region_cancel);
		final ImageView info = (ImageView) findViewById(R.id.info_popup);

		buttonRegion1.setOnClickListener(this);
		buttonRegion2.setOnClickListener(this);
		info.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		info.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Both region buttons work the same way: open that flavor's store page, then dismiss.
		// onDismiss notifies the listener, once for every way out.
		case R.id.region1:
			showAppInPlayStore("com.bosch.measuringmaster");
			dismiss();
			break;
		case R.id.region2:
			showAppInPlayStore("com.bosch.boschmeasureon");
			dismiss();
			break;
		case R.id.button_txt_region_cancel:
			dismiss();
			break;
		case R.id.info_popup:
			// The info dialog opens on top of this one, which stays open.
			showInfoPopup();
		default:
			break;
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onSelectRegionDialogDismiss();
		}
	};

	/**
	 * Shows the given app flavour in the google play store
	 *
	 * @param appPackageName
	 */
	private void showAppInPlayStore(final String appPackageName) {
		try {
			final Uri uri = Uri.parse("market://details?id=" + appPackageName);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			final Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private void showInfoPopup() {
		final RegionInfoDialogFragment dialog = RegionInfoDialogFragment.newInstance(getActivity());
		// The info dialog is tagged with this class's name, not its own, in the same fragment
		// manager.
		final String tag = SelectRegionDialogFragment.class.getName();
		dialog.show(getFragmentManager(), tag);

	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		super.show(manager, tag);
	}

	public RegionDialogListener getListener() {
		return listener;
	}

	public void setListener(final RegionDialogListener listener) {
		this.listener = listener;
	}

}
