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
import android.webkit.WebView;

import com.bosch.floorplan.R;

/**
 * Shows a dialog with legal Imprint info, it loads HTML using WebView
 */
public class ImprintFragmentDialog extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Only checked in onResume: an instance recreated by the system has no context and is closed
	 * there.
	 */
	private Context mContext;

	private View iconClose;
	private WebView webView;

	public ImprintFragmentDialog() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new imprint dialog.
	 *
	 * @return a new fragment with the given information
	 */
	public static ImprintFragmentDialog newInstance(Context context) {
		ImprintFragmentDialog frag = new ImprintFragmentDialog();
		frag.mContext = context;

		return frag;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

		View view = inflater.inflate(
				R.layout.fragment_dialog_imprint, container);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		iconClose = view.findViewById(R.id.icon_close);
		iconClose.setOnClickListener(this);

		webView = (WebView) view.findViewById(R.id.web_view);

		/* the window background is transparent, so the WebView is as well */
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Loaded straight from the app's assets; no locale-specific variant is chosen.
		webView.loadUrl("file:///android_asset/imprint.html");

		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mContext == null) {
			dismiss();
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

}
