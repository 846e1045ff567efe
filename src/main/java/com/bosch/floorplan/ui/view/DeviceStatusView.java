/*
 * Status strip that shows the Bluetooth link to the measuring device in one label and briefly
 * replaces it with prompts or warnings. Device manager callbacks and visibility changes feed
 * connectivityStatusChanged, which picks a message and stores it. A shared Runnable posted to the
 * view's queue then writes the stored message into the label. Temporary messages cancel that
 * Runnable and post it again after eight seconds, so the status comes back. The view listens to
 * the manager only while it is visible and attached.
 */
package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.Measurement;

import java.util.ArrayList;

public class DeviceStatusView extends FrameLayout implements BTDeviceManagerImpl.OnBTDeviceListener {

    private int boschBlueColor;

    private TextView label;
    private IBTDeviceManager btManager;
    private String statusMessage;

    private Runnable showCurrentStatus;

    public DeviceStatusView(Context context) {
        super(context);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void connectivityStatusChanged(int status) {
        // Checks run in priority order: a missing manager or no support first, then the adapter
        // being off, then an active connection, and only then the reported adapter state.
        if (btManager != null && btManager.isBluetoothSupported()) {
            if (!btManager.isBluetoothEnabled()) {
                setMainStatus(R.string.bluetooth_is_powered_off);
            } else if (btManager.isConnected()) {
                setMainStatus(getContext().getString(R.string.tablet_connected_to, btManager.getConnectedDeviceName()));
            } else {
                switch (status) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_TURNING_ON:
                    setMainStatus(R.string.bluetooth_hardware_is_resetting);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    setMainStatus(R.string.bluetooth_is_powered_off);
                    break;
                case BluetoothAdapter.ERROR:
                    setMainStatus(R.string.bluetooth_state_is_unknown);
                    break;
                // This includes STATE_ON, which init and onVisibilityChanged pass in order to get
                // the not-connected message when Bluetooth is enabled but no device is linked.
                default:
                    setMainStatus(R.string.tablet_not_connected_to_glm);
                }
            }
        } else {
            setMainStatus(R.string.no_bluetooth_support_for_this_platform);
        }
    }

    @Override
    public void didReceiveMeasurement(Measurement pm) {

    }

    @Override
    public void onDeviceConnected() {
        if (btManager.isConnected()) {
            setMainStatus(getContext().getString(R.string.tablet_connected_to, btManager.getConnectedDeviceName()));
        }
    }

    @Override
    public void onDeviceDisconnected() {
        setMainStatus(R.string.tablet_not_connected_to_glm);
    }

    @Override
    public void onDeviceListChanged(ArrayList<BluetoothDevice> deviceList) {
    }

    @Override
    public void onMeasurementResult(float uiMeasurement) {
    }

    public void showMessage_MeasureReceived() {
        showMessageAnimated(R.string.measurement_value_received, R.drawable.ic_status_remote_measurement,
                0xFF555555);
    }

    public void showMessage_SelectWallSide() {
        showMessageAnimated(R.string.please_select_wall_side_to_measure, R.drawable.ic_status_remote_measurement,
                0xFF555555);
    }

    public void showWarning_WrongMode() {
        showMessageAnimated(R.string.please_switch_to_distance_measure_mode_on_your_glm,
                R.drawable.ic_status_warning, 0xFFFF0000);
    }

    private void animateMessage(String message, int iconId, int color) {
        label.setText(message);
        // The icon goes to the left of the text; the zeros leave the other sides empty.
        label.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        label.setTextColor(color);
    }

    private void init(Context context) {
        // The manager is obtained only from an Activity context; otherwise it stays null and the
        // view shows the no-support message.
        if (context instanceof Activity) {
            btManager = FloorPlanApp.getBTDeviceManager((Activity) context);
        }

        boschBlueColor = context.getResources().getColor(R.color.boschBlueColor);
        setBackgroundColor(0xffd4e3ee);

        setClipChildren(true);

        LayoutInflater.from(context).inflate(R.layout.status_view, this);
        label = (TextView) findViewById(R.id.text_bt_status);

        // Created before the first connectivityStatusChanged call because setMainStatus posts it.
        // It reads statusMessage when it runs, so the latest stored text wins.
        showCurrentStatus = new Runnable() {
            @Override
            public void run() {
                animateMessage(statusMessage, R.drawable.ic_status_bluetooth, boschBlueColor);
            }
        };
        connectivityStatusChanged(BluetoothAdapter.STATE_ON);
    }

    private void setMainStatus(int id) {
        setMainStatus(getContext().getString(id));
    }

    private void setMainStatus(String text) {
        // Posting keeps label updates on the UI thread. If a temporary message is showing, this
        // replaces it at once, and the delayed post still fires later.
        statusMessage = text;
        post(showCurrentStatus);
    }

    private void showMessageAnimated(int id, int iconId, int color) {
        // Cancels any pending status refresh so the temporary message stays for the full 8000 ms
        // before the stored status is shown again.
        removeCallbacks(showCurrentStatus);
        animateMessage(getContext().getString(id), iconId, color);
        postDelayed(showCurrentStatus, 8000);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // On becoming visible the status is refreshed, because changes may have gone unheard while
        // the listener was removed.
        if (visibility == View.VISIBLE) {
            if (btManager != null)
                btManager.addOnBTDeviceListener(this);
            connectivityStatusChanged(BluetoothAdapter.STATE_ON);
        } else {
            if (btManager != null)
                btManager.removeOnBTDeviceListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so the manager stops calling into a detached view.
        if (btManager != null)
            btManager.removeOnBTDeviceListener(this);
        super.onDetachedFromWindow();
    }
}
