package com.bosch.floorplan.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import com.bosch.floorplan.R;

/**
 * Shows information about the region choice. It is closed by touching outside or going back.
 */
public class RegionInfoDialogFragment extends AbstractDialogFragment {

	public RegionInfoDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new region information dialog.
	 *
	 * @return a new fragment showing the region information
	 */
	public static RegionInfoDialogFragment newInstance(Context context) {
		RegionInfoDialogFragment frag = new RegionInfoDialogFragment();

		Bundle args = new Bundle();
		if (context != null) {
			args.putString("title",
					context.getString(R.string.information_title));
		}
		args.putInt("content", R.layout.fragment_dialog_region_info);

		frag.setArguments(args);
		return frag;
	}

	@Override
	void onCreated() {
	}
}
