/*
 * Inflates a splash layout and, once its view exists, starts four one-shot horizontal slide
 * animations on the logo parts. The image and label slide in from the right to their layout
 * positions over one second, the image from further out, while the two light views drift in
 * opposite directions over two seconds. Each animation uses fillAfter, so the views stay at their
 * end offsets.
 */
package com.bosch.floorplan.ui.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.bosch.floorplan.R;

/**
 * Splash fragment animating the App logo.
 */
public class SplashFragment extends AbstractBaseFragment {

	private View logoLabel;
	private View logoImage;
	private View logoLightTop;
	private View logoLightBottom;

	public static SplashFragment newInstance() {
		return new SplashFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// No parent is passed, so layout params on the root are not applied during inflation.
		final View root = inflater.inflate(R.layout.fragment_splash, null);

		logoLabel = root.findViewById(R.id.logo_label);
		logoImage = root.findViewById(R.id.logo_image);
		logoLightTop = root.findViewById(R.id.logo_light_top);
		logoLightBottom = root.findViewById(R.id.logo_light_bottom);

		return root;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// The animations start here, after onCreateView has returned the view with its children
		// found.
		super.onViewCreated(view, savedInstanceState);

		// Offsets are pixels relative to the layout position: x goes from 1000 to 0 and y stays at
		// 0.
		TranslateAnimation anim = new TranslateAnimation(1000, 0, 0, 0);

		anim.setDuration(DateUtils.SECOND_IN_MILLIS);
		anim.setFillAfter(true);
		logoImage.startAnimation(anim);
		
		anim = new TranslateAnimation(500, 0, 0, 0);

		anim.setDuration(DateUtils.SECOND_IN_MILLIS);
		anim.setFillAfter(true);
		logoLabel.startAnimation(anim);
		
		// The top light moves from 50 px right to 50 px left of its position and stays there.
		anim = new TranslateAnimation(50, -50, 0, 0);

		anim.setDuration(DateUtils.SECOND_IN_MILLIS * 2);
		anim.setFillAfter(true);
		logoLightTop.startAnimation(anim);
		
		// The bottom light mirrors the top one, moving from 50 px left to 50 px right.
		anim = new TranslateAnimation(-50, 50, 0, 0);

		anim.setDuration(DateUtils.SECOND_IN_MILLIS * 2);
		anim.setFillAfter(true);
		logoLightBottom.startAnimation(anim);
	}

}
