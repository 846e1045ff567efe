/*
 * Shows a dialog where the user picks a Bluetooth device from a discovered list and connects to
 * it, or skips. onCreated binds the views and reads the mode. onResume registers this fragment as
 * a device listener, checks location permission and asks the manager to enable Bluetooth.
 * onBluetoothEnabled then either auto-connects to the remembered device or starts discovery. Each
 * discovery update rebuilds the checkbox list through onDeviceListChanged, and updateViewStates
 * keeps the check marks in line with selectedDevice. The connected callback saves the chosen
 * device and closes the dialog, and onPause unregisters the listener and cancels discovery.
 */
package com.bosch.floorplan.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.BluetoothNotSupportedException;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.settings.AppSettings;

import java.util.ArrayList;

public class ConnectionDialogFragment extends AbstractDialogFragment implements View.OnClickListener,
		BTDeviceManagerImpl.OnBTDeviceListener, CompoundButton.OnCheckedChangeListener {
	//request codes
	public static final int REQUEST_CODE_ASK_PERMISSIONS_LOCATION = 41;

	private static final String KEY_TITLE = "title";
	private static final String KEY_MODE = "mode";
	/**
	 * In MODE_AUTO a remembered device is auto-connected and the cancel button reads "skip".
	 * MODE_MANUAL stops any auto-connect and always shows the list.
	 */
	public static int MODE_AUTO = 0;
	public static int MODE_MANUAL = 1;

	/**
	 * The context is kept in a field, not in the arguments. A fragment recreated by the system has
	 * a null mContext, and onResume then dismisses it.
	 */
	public static ConnectionDialogFragment newInstance(Context context,
			int mode) {
		final ConnectionDialogFragment f = new ConnectionDialogFragment();
		final Bundle args = new Bundle();
		args.putString(KEY_TITLE, context.getString(R.string.connection));
		args.putInt("content", R.layout.include_connection);
		args.putInt(KEY_MODE, mode);
		f.mContext = context;
		f.setArguments(args);
		return f;
	}

	private ViewGroup deviceListLayout;
	private Button buttonConnect;
	private Button buttonCancel;
	private BluetoothDevice selectedDevice;
	private AlphaAnimation alphaAnimation;
	private View magnifierView;
	private View connectionView;
	private View textActivate;
	private View textSelect;
	private CheckBox checkRemember;
	private AppSettings appSettings;
	private int mode;
	private Context mContext;
	/**
	 * Set true only by deviceConnected when a device was selected, and reset to false at each
	 * connect attempt.
	 */
	private boolean connected;
	private IBTDeviceManager btDeviceMgr;

	@Override
	public void connectivityStatusChanged(int state) {
	}

	@Override
	public void didReceiveMeasurement(Measurement measurement) {
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 3 is handled. RESULT_OK continues with auto-connect or discovery, and
		// any other result closes the dialog.
		if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				onBluetoothEnabled();
			} else {
				dismiss();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking does not clear selectedDevice, so updateViewStates re-checks the row whose
		// address still matches. The user can move the selection but cannot clear it.
		if (isChecked) {
			selectedDevice = (BluetoothDevice) buttonView.getTag();
		}
		updateViewStates();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			dismiss();
			break;
		case R.id.button_connect:
			onConnect();

			break;
		default:
			break;
		}
	}

	@Override
	public void onDeviceConnected() {
		// The callback may arrive off the UI thread, and deviceConnected touches views and
		// dismisses, so it is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				deviceConnected();
			}
		});
	}

	@Override
	public void onDeviceDisconnected() {
	}

	@Override
	public void onDeviceListChanged(ArrayList<BluetoothDevice> deviceList) {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// This is null until onCreated has bound the views; updates arriving earlier are dropped.
		// The list is rebuilt from scratch each time, with the BluetoothDevice kept as each row's
		// tag.
		if (deviceListLayout != null) {
			deviceListLayout.removeAllViews();
			for (BluetoothDevice device : deviceList) {
				final CheckBox child = (CheckBox) inflater.inflate(
						R.layout.device_list_item, null);
				child.setText(device.getName());
				child.setTag(device);
				child.setOnCheckedChangeListener(this);
				deviceListLayout.addView(child);
			}
			updateViewStates();
		}
	}

	@Override
	public void onMeasurementResult(float meterValue) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with addOnBTDeviceListener in onResume, so callbacks stop while the dialog is
		// not in front.
		btDeviceMgr.removeOnBTDeviceListener(this);
		btDeviceMgr.cancelDiscovery();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Both are fetched before the mContext check so that onPause, which always follows, has a
		// non-null btDeviceMgr even when this call dismisses.
		appSettings = FloorPlanApp.getSettingsManager(getActivity())
				.getAppSettings();
		btDeviceMgr = FloorPlanApp.getBTDeviceManager(getActivity());
		if (mContext == null) {
			dismiss();
			return;
		}
		btDeviceMgr.addOnBTDeviceListener(this);
		if (mode == MODE_MANUAL)
			btDeviceMgr.stopAutoConnect();
		checkRemember.setChecked(appSettings.isSaveConnectedDevice());
		// Check if user has given LOCATION permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without coarse location on API 23+, the permission is requested and this call
			// returns early. Bluetooth enabling then continues in onRequestPermissionsResult.
			int locationPermission = getActivity().checkSelfPermission(
					android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if (locationPermission != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermission();
				return;
			}
		}
		try {
			// A true result continues at once. Otherwise onBluetoothEnabled is left to the
			// RESULT_OK branch of onActivityResult.
			if (btDeviceMgr.enableBuethooth(this)) {
				onBluetoothEnabled();
			}
		} catch (BluetoothNotSupportedException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
		updateViewStates();
	}

	private void deviceConnected() {
		// A connection made without a selection, such as auto-connect, still closes the dialog but
		// saves nothing and leaves connected false.
		if (selectedDevice != null) {
			appSettings.setConnectedDevice(selectedDevice.getAddress(), selectedDevice.getName());
			appSettings.setSaveConnectedDevice(checkRemember.isChecked());
			connected = true;
		}
		dismiss();
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission() {
		// When the rationale flag is false, an OK/Cancel dialog comes first and only OK sends the
		// request. Cancel leaves the dialog with an empty list. When the flag is true, the request
		// is sent at once.
		if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showMessageOKCancel(getString(
					R.string.request_location_permission),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(
									new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
									REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
						}
					});
			return;
		}

		requestPermissions(
				new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
				REQUEST_CODE_ASK_PERMISSIONS_LOCATION);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS_LOCATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					if (btDeviceMgr.enableBuethooth(this)) {
						onBluetoothEnabled();
					}
				} catch (BluetoothNotSupportedException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.location_permission_denied),
						Toast.LENGTH_SHORT).show();

			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null).create()
				.show();
	}

	private void onBluetoothEnabled() {
		try {
			// If auto-connect starts, the dialog closes without discovery. If it returns false,
			// discovery runs as the fallback. A BluetoothNotSupportedException here is only
			// logged.
			if (mode == MODE_AUTO && appSettings.isSaveConnectedDevice()) {
				if (btDeviceMgr.startAutoConnect(appSettings.getConnectedDeviceUuid())) {
					dismiss();
					return;
				}
			}
			btDeviceMgr.startDiscovery();
		} catch (BluetoothNotSupportedException e) {
			e.printStackTrace();
		}
	}

	private void onConnect() {

		if (selectedDevice != null) {
			try {
				// The flag is cleared first so that a true left from an earlier session is not
				// read while this attempt is pending.
				connected = false;
				btDeviceMgr.connect(selectedDevice);
			} catch (BluetoothNotSupportedException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), e.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * With rows A, B, C and selectedDevice = B, only B is checked. If selectedDevice is null or no
	 * row has its address, row A is checked and becomes selectedDevice. With no rows, the activate
	 * hint and pulsing magnifier show and connect is disabled.
	 */
	private void updateViewStates() {
		if (deviceListLayout != null) {
			final int count = deviceListLayout.getChildCount();
			final boolean empty = count == 0;
			boolean selectedFound = false;
			if (selectedDevice != null && !empty) {
				for (int i = 0; i < count; i++) {
					CheckBox child = (CheckBox) deviceListLayout.getChildAt(i);
					BluetoothDevice device = (BluetoothDevice) child.getTag();
					final boolean selected = selectedDevice.getAddress().equals(
							device.getAddress());
					selectedFound = selectedFound || selected;
					// setChecked re-enters onCheckedChanged, which calls this method again. The
					// nested pass finds the same state and changes nothing more.
					child.setChecked(selected);
				}
			}
			if (!selectedFound && !empty) {
				CheckBox child = (CheckBox) deviceListLayout.getChildAt(0);
				child.setChecked(true);
				selectedDevice = (BluetoothDevice) child.getTag();
			}
			textActivate.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
			textSelect.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
			checkRemember.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
			buttonConnect.setEnabled(!empty);
			magnifierView.setVisibility(empty ? View.VISIBLE
					: View.INVISIBLE);
			connectionView
					.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
			// There is one shared pulse animation, so it is cleared from one view and started on
			// the other.
			if(empty) {
				connectionView.clearAnimation(); 
				magnifierView.startAnimation(alphaAnimation);
			} else {
				magnifierView.clearAnimation();
				connectionView.startAnimation(alphaAnimation);
			}
			
		}
	}

	@Override
	void onCreated() {
		mode = getArguments().getInt(KEY_MODE);
		// The alpha goes from 1.0 to 0.3 in 500 ms, then back, repeating forever, for a one-second
		// pulse.
		alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);

		deviceListLayout = (ViewGroup) findViewById(R.id.layout_device_list);
		buttonConnect = (Button) findViewById(R.id.button_connect);
		buttonCancel = (Button) findViewById(R.id.button_cancel);
		magnifierView = findViewById(R.id.devices_connect_magnifier);
		connectionView = findViewById(R.id.devices_connect_connection);
		textActivate = findViewById(R.id.text_activate_device);
		textSelect = findViewById(R.id.text_select_device);
		checkRemember = (CheckBox) findViewById(R.id.check_remember_glm);
		buttonCancel.setOnClickListener(this);
		// Auto mode shows "skip", manual mode "cancel"; both just dismiss.
		buttonCancel.setText(mode == MODE_AUTO ? R.string.skip : R.string.cancel);
		buttonConnect.setOnClickListener(this);

	}

}
