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
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.settings.ISettingsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Shows a dialog with FAQ information, it loads HTML using WebView
 */
public class FaqFragmentDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Only used to detect an instance not created through newInstance; such an instance is
	 * dismissed on resume.
	 */
	private Context mContext;

	private View iconClose;
	private WebView webView;

	public FaqFragmentDialog() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new FAQ dialog.
	 *
	 * @return a new fragment with the given information
	 */
	public static FaqFragmentDialog newInstance(Context context) {
		FaqFragmentDialog frag = new FaqFragmentDialog();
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
				R.layout.fragment_dialog_faq, container);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		iconClose = view.findViewById(R.id.icon_close);
		iconClose.setOnClickListener(this);

		webView = (WebView) view.findViewById(R.id.web_view);

		/* the window background is transparent, so the WebView is as well */
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);

		/*
		 * In order to access local resources from within the webpage, you should create the WebView
		 * content by loading the data as a String using loadDataWithBaseURL(); and provide a valid
		 * base URL in the baseUrl parameter.
		 */
		Locale locale = Locale.getDefault();
		// The app's language setting overrides the device locale when the settings manager is
		// available.
		ISettingsManager settings = FloorPlanApp.getSettingsManager(getActivity());
		if (settings != null) {
			locale = settings.getAppSettings().getLocale();
		}

		/* Load HTML and images from Assets folder */
		String filename = getFilename(locale);
		// A missing asset makes readFile return an empty string, which triggers the English
		// fallback. If that file is missing too, an empty page is loaded.
		String data = readFile("faq/" + filename);
		if (data.isEmpty()) {
			filename = getFilename(null);
			data = readFile("faq/" + filename);
		}
		// The base URL points into assets/faq, so relative image links in the HTML resolve against
		// that folder.
		webView.loadDataWithBaseURL("file:///android_asset/faq/", data, null,
				"UTF-8", null);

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

	/**
	 * Get the filename for the HTML file containing the FAQ
	 *
	 * @param locale The current language to be used
	 *
	 * @return the HTML filename
	 */
	private String getFilename(Locale locale) {
		// Uses the full locale string in lower case, so a locale of de_DE gives "de_de/FAQ GLM
		// floor plan.html". A null locale gives the "en" folder.
		String lang = "en";
		if (locale != null) {
			lang = locale.toString().toLowerCase(Locale.US);
		}

		return String.format("%s/FAQ GLM floor plan.html", lang);
	}

	private String readFile(String filePath) {

		StringBuilder buf = new StringBuilder();
		try {
			InputStream instr = getActivity().getAssets().open(
					filePath);
			BufferedReader in = new BufferedReader(new InputStreamReader(instr,
					"UTF-8"));
			String str;
			// readLine drops line endings, so the lines are joined without separators.
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}
}
