/*
 * Runs a demo measurement on a four-sided figure after a device connects. newInstance registers
 * the fragment as a device listener, and onCreateView hides all measure lines, value texts and the
 * continue button. Tapping a side calls selectLine, which uses selectedLineId and the four
 * measured flags to reset unmeasured sides and highlight the chosen one. A measurement callback is
 * posted to the UI thread, where setMeasurment writes the formatted value into the selected side
 * and reveals continue. setSkipDemoMeasure can be called before the view exists; its value is kept
 * in skipDemoChecked and applied in onCreateView.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;

import java.util.ArrayList;

/**
 * Demo measurement dialog with four lines (top, left, right, bottom). A measurement received from
 * the device is written to the line selected at that moment. It registers as a listener at
 * creation and unregisters in dismiss or onDestroy.
 */
public class ConnectionTestDialogFragment extends DialogFragment implements View.OnClickListener, BTDeviceManagerImpl.OnBTDeviceListener {
	
	
	
	/**
	 * Zero matches the default selectedLineId. setActive and setVisible ignore ids of zero or
	 * below, so this selection highlights nothing.
	 */
	private static final int LINE_NONE = 0;
	private LinearLayout content;
	private CheckBox checkSkipDemo;
	private TextView labelSelectLine;
	private int selectedLineId;
	/**
	 * Once a side's flag is true, selectLine never resets that side, so its value and highlight
	 * stay on screen.
	 */
	private boolean topMeasured,leftMeasured,rightMeasured,bottomMeasured;
	private boolean skipDemoChecked;
	private AlphaAnimation alphaAnimation;
	private DialogInterface.OnDismissListener onDismissListener;
	private IBTDeviceManager btDeviceManager;

	public static ConnectionTestDialogFragment newInstance(Activity context) {
		final ConnectionTestDialogFragment f = new ConnectionTestDialogFragment();
		// Registration happens before any view exists, so a measurement can arrive before
		// onCreateView.
		f.btDeviceManager = FloorPlanApp.getBTDeviceManager(context);
		f.btDeviceManager.addOnBTDeviceListener(f);
		return f;
	}
	
	

	@Override
	public void connectivityStatusChanged(int state) {
		
	}



	@Override
	public void didReceiveMeasurement(Measurement measurement) {
		
	}



	@Override
	public void dismiss() {
		// The listener is told before super.dismiss, while getDialog still returns the dialog.
		if (onDismissListener != null) {
			onDismissListener.onDismiss(getDialog());
		}
		if (btDeviceManager != null) {
			btDeviceManager.removeOnBTDeviceListener(this);
		}
		super.dismiss();
	}



	public boolean isSkipDemoMeasure() {
		// This reads only the checkbox, so it returns false before onCreateView even if
		// setSkipDemoMeasure(true) was called.
		return checkSkipDemo != null && checkSkipDemo.isChecked();
	}



	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel from back or an outside touch goes through dismiss too, so the dismiss listener
		// fires and the device listener is removed.
		dismiss();
	}


	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_top:
            case R.id.line_left:
            case R.id.line_right:
            case R.id.line_bottom:
                selectLine(v.getId());
                break;
            case R.id.button_continue:
				dismiss();
                break;
            default:
                break;
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		 setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		View view = inflater.inflate(R.layout.fragment_dialog_connection_test,container);
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A colour value of 0 is fully transparent, so only the inflated layout is seen.
        window.setBackgroundDrawable(new ColorDrawable(0));
       
		content = (LinearLayout) view.findViewById(R.id.dialog_content);
		checkSkipDemo = (CheckBox) content.findViewById(R.id.check_skip_demo);
		checkSkipDemo.setChecked(skipDemoChecked);
		labelSelectLine = (TextView) content.findViewById(R.id.label_select_line);
		 content.findViewById(R.id.line_top).setOnClickListener(this);
	        content.findViewById(R.id.line_left).setOnClickListener(this);
	        content.findViewById(R.id.line_right).setOnClickListener(this);
	        content.findViewById(R.id.line_bottom).setOnClickListener(this);
			content.findViewById(R.id.button_continue).setOnClickListener(this);
			// These are hidden without animation, since the dialog is not yet on screen.
			setVisible(R.id.measure_line_top, false);
			setVisible(R.id.measure_line_left, false);
			setVisible(R.id.measure_line_right, false);
			setVisible(R.id.measure_line_bottom, false);
			setVisible(R.id.text_measurement_top, false);
			setVisible(R.id.text_measurement_left, false);
			setVisible(R.id.text_measurement_right, false);
			setVisible(R.id.text_measurement_bottom, false);
			setVisible(R.id.button_continue, false);
		// selectedLineId starts at 0, equal to LINE_NONE, so this call returns at its first check
		// and changes nothing.
		selectLine(LINE_NONE);
		return view;
	}



	@Override
	public void onDestroy() {
		if (btDeviceManager != null) {
			btDeviceManager.removeOnBTDeviceListener(this);
		}
		super.onDestroy();
	}



	@Override
	public void onDeviceConnected() {
		
	}



	@Override
	public void onDeviceDisconnected() {
		
	}



	@Override
	public void onDeviceListChanged(ArrayList<BluetoothDevice> deviceList) {
			
	}



	@Override
	public void onMeasurementResult(float meterValue) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setMeasurment(meterValue);
			}
		});
	}



	@Override
	public void onResume() {
		super.onResume();
	}


	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}


	public void setSkipDemoMeasure(boolean skipDemoMeasure) {
		if (checkSkipDemo != null) {
			checkSkipDemo.setChecked(skipDemoMeasure);
		}
		// The value is stored as well, because the checkbox may not exist yet.
		this.skipDemoChecked = skipDemoMeasure;
	}

	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		}

	private void selectLine(int lineResId) {
		// Selecting the side that is already selected does nothing.
		if (selectedLineId != lineResId) {
			selectedLineId = lineResId;
			// Each unmeasured side is dimmed and its line and value hidden. A corner is shared by
			// two sides and is cleared only if the neighbouring side is also unmeasured. For
			// example, with left measured, moving from top to bottom keeps corner_top_left active.
			if (!topMeasured) {
				setActive(R.id.line_top, false);
				setVisible(R.id.text_measurement_top, false, true);
				showAnimated(R.id.measure_line_top, false);
				if (!leftMeasured)  setActive(R.id.corner_top_left, false); 
				if (!rightMeasured)  setActive(R.id.corner_top_right, false); 
				       
			}
			if (!bottomMeasured) {
				setActive(R.id.line_bottom, false);
				setVisible(R.id.text_measurement_bottom, false, true);
				showAnimated(R.id.measure_line_bottom, false);
				if (!leftMeasured)  setActive(R.id.corner_bottom_left, false); 
				if (!rightMeasured)  setActive(R.id.corner_bottom_right, false); 
			}
			if (!leftMeasured) {
				setActive(R.id.line_left, false);
				setVisible(R.id.text_measurement_left, false, true);
				  showAnimated(R.id.measure_line_left, false); 
			}
			if (!rightMeasured) {
				setActive(R.id.line_right, false);
				setVisible(R.id.text_measurement_right, false, true);
				showAnimated(R.id.measure_line_right, false);
			}
			switch (lineResId) {
			case R.id.line_top:
				setActive(R.id.corner_top_left, true); 
				setActive(R.id.corner_top_right, true); 
				showAnimated(R.id.measure_line_top, true);
				setVisible(R.id.text_measurement_top, true, true);
				break;

			case R.id.line_left:
				setActive(R.id.corner_top_left, true); 
				setActive(R.id.corner_bottom_left, true); 
				showAnimated(R.id.measure_line_left, true);
				setVisible(R.id.text_measurement_left, true, true);
				break;

			case R.id.line_right:
				setActive(R.id.corner_top_right, true); 
				setActive(R.id.corner_bottom_right, true); 
				showAnimated(R.id.measure_line_right, true); 
				setVisible(R.id.text_measurement_right, true, true);
				break;

			case R.id.line_bottom:
				setActive(R.id.corner_bottom_left, true); 
				setActive(R.id.corner_bottom_right, true);
				showAnimated(R.id.measure_line_bottom, true); 
				setVisible(R.id.text_measurement_bottom, true, true);
				break;

			default:
				break;
			}
			// The tapped side itself is activated; LINE_NONE is ignored by setActive.
			setActive(lineResId, true);
			// The help magnifier appears only while no side has a reading.
			if (lineResId != LINE_NONE && !topMeasured && !leftMeasured && !rightMeasured && !bottomMeasured) {
				showHelpImg();
			}
		}
	}

	private void setActive(int resId, boolean activated) {
		if (resId > 0) {
			View v = content.findViewById(resId);
			if (v != null) {
				v.setActivated(activated);
			}
		}
	}
	
	private void setMeasurment(float meterValue) {
		// A reading goes to the selected side and overwrites any earlier value there. With
		// LINE_NONE selected it is dropped and nothing on screen changes.
		switch (selectedLineId) {
		case R.id.line_top:
			topMeasured = true;
			setMeasurmentText(R.id.text_measurement_top, meterValue);
			break;
		case R.id.line_left:
			leftMeasured = true;
			setMeasurmentText(R.id.text_measurement_left, meterValue);
			break;
		case R.id.line_right:
			rightMeasured = true;
			setMeasurmentText(R.id.text_measurement_right, meterValue);
			break;
		case R.id.line_bottom:
			bottomMeasured = true;
			setMeasurmentText(R.id.text_measurement_bottom, meterValue);
			break;
		default:
			break;
		}
		// The first reading on any side hides the help, shows the completion label and continue
		// button, and replaces the prompt with the congratulation text.
		if(selectedLineId != LINE_NONE) {
			setVisible(R.id.button_continue, true);
			setVisible(R.id.frame_measure_help, false);
			setVisible(R.id.label_complete_measurement, true);
			labelSelectLine.setText(getText(R.string.congratulation));
		}
	}
	
	
	private void setMeasurmentText(int resId, float meterValue) {
		// Meters are converted to millimetres before formatting, so 2.345 m becomes 2345 mm, shown
		// in the unit set in AppSettings.
		final float millimeterValue = meterValue * 1000;
		if (resId > 0) {
			View v = content.findViewById(resId);
			if (v instanceof TextView) {
				AppSettings appSettings = FloorPlanApp.getSettingsManager(getActivity()).getAppSettings();
				((TextView) v).setText(appSettings.getFormattedUnitValue(millimeterValue, true, false, null));
			}
		}
	}
	
	private void setVisible(int resId, boolean visible) {
		setVisible(resId, visible, false);
	}
	
	/**
	 * The view is touched only when its visibility actually changes. Hiding uses INVISIBLE, so the
	 * layout keeps its space.
	 */
	private void setVisible(int resId, boolean visible, boolean animated) {
		if (resId > 0) {
			View v = content.findViewById(resId);
			if (v != null) {
				boolean vis = v.getVisibility() == View.VISIBLE;
				if (vis != visible) {
					if (animated) {
						AbstractBaseActivity.showViewAnimated(v, visible);
					} else {
						v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * A view wider than tall scales in X from 0.2 to 1, around its horizontal centre and bottom
	 * edge; otherwise it scales in Y around its right edge and vertical centre. A 300×10 line
	 * grows from 60 px wide. Before layout both sizes are 0, which takes the Y branch.
	 */
	private void showAnimated(int resId, final boolean show) {
		if (resId > 0) {
			final View v = content.findViewById(resId);
			if (v != null) {
				boolean vis = v.getVisibility() == View.VISIBLE;
				if (vis != show) {
					final int width = v.getWidth();
					final int height = v.getHeight();
					Animation a;
					if (width > height) {
						a = new ScaleAnimation(show ? 0.2f : 1, show ? 1 : 0.2f, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
					} else {
						a = new ScaleAnimation(1, 1, show ? 0.2f : 1, show ? 1 : 0.2f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
					}
					a.setDuration(500);
					a.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Hiding waits for the shrink to finish, or it would not be seen.
							if (!show) {
								v.setVisibility(View.INVISIBLE);
							}
						}
					});
					v.clearAnimation();
					if (show) {
						// The view is made visible before starting, so growth from 20% is drawn.
						v.setVisibility(View.VISIBLE);
					}
					v.startAnimation(a);
				}
			}
		}
	}

	private void showHelpImg() {
		// Built once and reused, so repeated help displays share one pulse.
		if (alphaAnimation == null) {
			alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
		}
		
		setVisible(R.id.frame_measure_help, true);
		final View v = content.findViewById(R.id.img_measure_help_magnifier);
		if (v != null) {
			v.startAnimation(alphaAnimation);
		}
	}
    
    
}
