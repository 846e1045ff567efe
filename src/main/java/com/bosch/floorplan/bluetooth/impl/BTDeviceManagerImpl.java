/*
 * Acts as a broadcast receiver and connection observer that finds nearby Bluetooth devices whose
 * names pass a name and version filter, pairs with them and connects to them, and passes each
 * event on to registered listeners. The constructor registers the receiver, and unregister tears
 * everything down in a fixed order. `connect` opens a BluetoothConnection to a bonded device. For
 * an unbonded device it first starts pairing, and the later bond broadcast calls `connect` again.
 * Each state change from the connection rebuilds a GLMDeviceController, whose message handler
 * forwards measurements to the listeners. An optional background thread retries the connection
 * every fifteen seconds until it is stopped.
 */
package com.bosch.floorplan.bluetooth.impl;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bosch.floorplan.BuildConfig;
import com.bosch.floorplan.R;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.OnDeviceMessageHandler;
import com.bosch.floorplan.bluetooth.old.BluetoothConnection;
import com.bosch.floorplan.bluetooth.old.BluetoothNotSupportedException;
import com.bosch.floorplan.bluetooth.old.DeviceSettings;
import com.bosch.floorplan.bluetooth.old.MTSyncContainer;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The implementation class used to manage bluetooth connectivity with a discovered glm device
 */
public class BTDeviceManagerImpl extends BroadcastReceiver implements MtAsyncConnection.MTAsyncConnectionObserver, IBTDeviceManager {
    private static final String TAG = "BTDeviceManager";

    /**
     * Callbacks run on whatever thread delivers the triggering broadcast, connection callback or
     * measurement, in the order the listeners were added.
     */
    public interface OnBTDeviceListener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        /**
         * The value here comes from two sources: the connection state from getConnectionState
         * (Integer.MIN_VALUE when there is no connection), or the adapter's EXTRA_STATE from
         * ACTION_STATE_CHANGED.
         */
        void connectivityStatusChanged(int state);

        /**
         * The argument is the live deviceList field itself, so it changes as later devices are
         * found.
         */
        void onDeviceListChanged(ArrayList<BluetoothDevice> devices);

        /**
         * Fired only for a measurement whose result type is 1 and whose value is above zero, and
         * always before didReceiveMeasurement.
         */
        void onMeasurementResult(float result);

        void didReceiveMeasurement(Measurement measurement);

    }

    /**
     * Request code passed to startActivityForResult by enableBuethooth; the fragment gets it back
     * in its activity result.
     */
    public static final int REQUEST_ENABLE_BT = 3;

    public static IBTDeviceManager newInstance(Context ctxt) {
        return new BTDeviceManagerImpl(ctxt);
    }

    /**
     * Holds only devices accepted by isValidDevice. That check rejects a device already in the
     * list, so entries are unique. The list is cleared each time a new scan starts.
     */
    private final ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
    private AutoConnectThread autoConnectThread;
    private Context context;
    /**
     * While true, each ACTION_DISCOVERY_FINISHED starts a new scan, so scanning runs until
     * cancelDiscovery clears the flag.
     */
    private boolean discoverDevices;
    private BluetoothDevice currentDevice;
    /**
     * Set by connect before any bonding, so later bond and ACL broadcasts can be matched to the
     * target device; only disconnect clears it, and only when a connection exists.
     */
    private String currentAddress;
    private BluetoothConnection connection;
    private GLMDeviceController deviceController;
    /**
     * Created on first add; copy-on-write lets listeners be added or removed while a notification
     * loop is iterating.
     */
    private CopyOnWriteArrayList<OnBTDeviceListener> onBTDeviceListeners;

    /**
     * Registration stores the context, and every string lookup and the connection callback need
     * that context.
     */
    public BTDeviceManagerImpl(Context ctxt) {
        this.register(ctxt);
    }

    @Override
    public void addOnBTDeviceListener(OnBTDeviceListener listener) {
        if (onBTDeviceListeners == null) {
            onBTDeviceListeners = new CopyOnWriteArrayList<>();
        }

        onBTDeviceListeners.add(listener);
    }

    @Override
    public void cancelDiscovery() {
        // Clearing the flag before cancelling stops the DISCOVERY_FINISHED handler from starting
        // the scan again; a missing adapter is only logged.
        discoverDevices = false;

        try {
            this.getBluetoothAdapter().cancelDiscovery();
        } catch (BluetoothNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean connect(BluetoothDevice device) throws BluetoothNotSupportedException {
        // disconnect must run before the target is recorded, because it nulls currentAddress and
        // currentDevice. A BOND_BONDING device returns false but stays recorded as the target.
        this.disconnect();
        this.cancelDiscovery();
        currentAddress = device.getAddress();
        currentDevice = device;

        int state = device.getBondState();
        boolean result = (state == BluetoothDevice.BOND_BONDED);
        if (result) {
            connection = new BluetoothConnection(device);
            // The observer is added before opening so that state changes raised by the open reach
            // onConnectionStateChanged.
            connection.addObserver(this);
            connection.openConnection();
        } else if (state == BluetoothDevice.BOND_NONE) {
            // On success pairing has only started; the BOND_BONDED broadcast later calls connect
            // again, and that call takes the bonded branch.
            result = this.pairDevice(device);
        }

        return result;
    }

    @Override
    public void disconnect() {
        // Does nothing when no connection exists, so a target recorded for a pending pairing is
        // kept.
        if (connection != null) {
            connection.closeConnection();
            connection.removeObserver(this);
            connection = null;
            currentDevice = null;
            currentAddress = null;
        }
    }

    @Override
    public boolean enableBuethooth(Fragment fragment) throws BluetoothNotSupportedException {
        BluetoothAdapter btAdapter = this.getBluetoothAdapter();
        boolean success = btAdapter.isEnabled();
        if (!success) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        return success;
    }

    @Override
    public Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException {
        BluetoothAdapter btAdapter = this.getBluetoothAdapter();
        return btAdapter.getBondedDevices();
    }

    @Override
    public String getConnectedDeviceName() {
        // Gives an empty string rather than null when not connected or no device is known.
        return (this.isConnected() && currentDevice != null) ? currentDevice.getName() : "";
    }

    public BluetoothConnection getConnection() {
        return connection;
    }

    @Override
    public int getConnectionState() {
        // Integer.MIN_VALUE marks "no connection" and cannot be confused with a real state value.
        return (connection != null) ? connection.getState() : Integer.MIN_VALUE;
    }

    @Override
    public ArrayList<BluetoothDevice> getDeviceList() {
        // The live list is returned, so callers see later additions and clears.
        return deviceList;
    }

    @Override
    public String getStatusText() {
        // Checks run in priority order: adapter off, then not connected, then connected with the
        // device name formatted into the resource string.
        String text;
        try {
            BluetoothAdapter btAdapter = this.getBluetoothAdapter();
            if (!btAdapter.isEnabled()) {
                text = context.getString(R.string.bluetooth_is_powered_off);
            } else if (!this.isConnected()) {
                text = context.getString(R.string.tablet_not_connected_to_glm);
            } else {
                text = context.getString(R.string.tablet_connected_to);
                text = String.format(text, getConnectedDeviceName());
            }
        } catch (BluetoothNotSupportedException e) {
            e.printStackTrace();
            text = context.getString(R.string.no_bluetooth_support_for_this_platform);
        }

        return text;
    }

    @Override
    public boolean isBluetoothEnabled() {
        // Also gives false when the platform has no adapter, because the exception is swallowed.
        boolean enabled = false;
        try {
            enabled = this.getBluetoothAdapter().isEnabled();
        } catch (BluetoothNotSupportedException e) {
        }

        return enabled;
    }

    @Override
    public boolean isBluetoothSupported() {
        // Checks the adapter directly so it can return false instead of throwing as
        // getBluetoothAdapter does.
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    @Override
    public boolean isConnected() {
        // connection state 2 means connected
        return (connection != null && connection.getState() == 2);
    }

    @Override
    public void onConnectionStateChanged(MtAsyncConnection connection) {
        if (this.context != null && connection != null) {
            int connectionStatus = connection.getState();
            switch (connectionStatus) {
                case 0:
                case 2:
                case 3:
                    this.setupDeviceController();
                    this.onConnectionStateChanged((connectionStatus == 2));
                    break;
            }

            if (onBTDeviceListeners != null) {
                for (OnBTDeviceListener listener : onBTDeviceListeners) {
                    // Reports the state of the stored connection field, not the parameter, so it
                    // gives Integer.MIN_VALUE once disconnect has cleared that field.
                    listener.connectivityStatusChanged(this.getConnectionState());
                }
            }

            Log.d(TAG, "onConnectionStateChanged: " + connection.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    String name = device.getName();
                    Log.d(TAG, "Device found: " + name);
                    // addDevice applies the name filter and de-duplication, so a device found
                    // again is not listed twice.
                    this.addDevice(device);
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (discoverDevices) {
                        try {
                            // Restarting here keeps discovery running in repeated rounds while
                            // discoverDevices is true.
                            this.getBluetoothAdapter().startDiscovery();
                        } catch (BluetoothNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    int state = device.getBondState();
                    // Only the device connect was called for matters; reaching BOND_BONDED
                    // triggers the second connect that opens the connection.
                    if (currentAddress != null && currentAddress.equals(device.getAddress()) && state == BluetoothDevice.BOND_BONDED) {
                        try {
                            this.connect(device);
                        } catch (BluetoothNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // An ACL connection or disconnect is acted on only for the stored address.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    if (device != null && device.getAddress().equals(currentAddress)) {
                        currentDevice = device;
                        if (onBTDeviceListeners != null) {
                            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                                listener.onDeviceConnected();
                            }
                        }
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (device != null && device.getAddress().equals(currentAddress)) {
                        currentDevice = null;
                        if (onBTDeviceListeners != null) {
                            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                                listener.onDeviceDisconnected();
                            }
                        }
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The state variable is reused for the adapter state, which is
                    // Integer.MIN_VALUE when the extra is absent.
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (onBTDeviceListeners != null) {
                        for (OnBTDeviceListener listener : onBTDeviceListeners) {
                            listener.connectivityStatusChanged(state);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Binds this Android device to the given Bluetooth device.
     */
    @Override
    public boolean pairDevice(BluetoothDevice device) {
        // Calls createBond by reflection. Any exception, or a null result, gives false. True means
        // bonding has started, and its completion arrives later as ACTION_BOND_STATE_CHANGED.
        Boolean returnValue = null;
        try {
            Log.d("pairDevice()", "Start Pairing...");
            Method createBondMethod = device.getClass().getMethod("createBond");
            returnValue = (Boolean) createBondMethod.invoke(device);
            Log.d("pairDevice()", "Pairing finished.");
        } catch (Exception e) {
            Log.e("pairDevice()", "Pairing failed.", e);
        }
        return (returnValue != null) ? returnValue : false;
    }

    public void register(Context context) {
        // Unregistering first stops auto-connect, discovery and the connection. On the first call
        // the context is still null, so no receiver is removed.
        this.unregister();

        this.context = context;

        // Each action gets its own registration of the same receiver, and the single
        // unregisterReceiver call in unregister removes them all.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(this, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(this, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(this, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(this, filter);

        /**
         * Broadcast Action: Indicates a request to disconnect a bond connection to a remote device.
         */
        filter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        context.registerReceiver(this, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(this, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void removeOnBTDeviceListener(OnBTDeviceListener listener) {
        if (onBTDeviceListeners != null) {
            onBTDeviceListeners.remove(listener);
        }
    }

    @Override
    public boolean startAutoConnect(String deviceAddress) throws BluetoothNotSupportedException {
        // Any earlier retry thread is told to stop first, so at most one thread keeps
        // reconnecting.
        this.stopAutoConnect();
        boolean success = false;
        // Only a bonded device that is already listed or passes isValidDevice can be
        // auto-connected. A null or empty address gives false.
        BluetoothDevice device = this.findBondedDevice(deviceAddress);
        if (device != null) {
            autoConnectThread = new AutoConnectThread(device);
            autoConnectThread.start();
            success = true;
        }

        return success;
    }

    @Override
    public boolean startDiscovery() throws BluetoothNotSupportedException {
        // The flag is set even when a scan is already running, and in that case the result is true
        // without starting anything.
        discoverDevices = true;
        boolean result = true;

        if (!this.getBluetoothAdapter().isDiscovering()) {
            deviceList.clear();
            // After clearing, the current device is offered again so it can reappear; a null
            // current device is rejected by isValidDevice and adds nothing.
            this.addDevice(currentDevice);
            result = this.getBluetoothAdapter().startDiscovery();
        }

        return result;
    }

    @Override
    public synchronized void stopAutoConnect() {
        if (autoConnectThread != null) {
            autoConnectThread.setReconnect(false);
            autoConnectThread = null;
        }
    }

    @Override
    public void unpairDevice(BluetoothDevice device) {
        // Calls removeBond by reflection; any failure is only logged and nothing is reported to
        // the caller.
        try {
            Log.d("unpairDevice()", "Start Un-Pairing...");
            Method m = device.getClass()
                    .getMethod("removeBond");
            m.invoke(device);
            Log.d("unpairDevice()", "Un-Pairing finished.");
        } catch (Exception e) {
            Log.e("unpairDevice()", "Un-Pairing failed.", e);
        }
    }

    @Override
    public void unregister() {
        // Auto-connect stops first so the thread cannot reopen the connection that is about to be
        // closed.
        this.stopAutoConnect();
        this.cancelDiscovery();
        this.disconnect();

        if (context != null) {
            // The context is nulled afterwards, so a second unregister skips this step and later
            // connection callbacks are ignored.
            context.unregisterReceiver(this);
            context = null;
        }
    }

    private void addDevice(BluetoothDevice bluetoothDevice) {
        if (this.isValidDevice(bluetoothDevice)) {
            this.deviceList.add(bluetoothDevice);
            // Listeners hear only about additions; clearing the list in startDiscovery sends no
            // notification.
            if (onBTDeviceListeners != null) {
                for (OnBTDeviceListener listener : onBTDeviceListeners) {
                    listener.onDeviceListChanged(deviceList);
                }
            }
        }
    }

    private boolean containsVersion(String name) {
        // The list is built once from BuildConfig flags, and a flag that is missing or false keeps
        // its version. Example: if NOT_USE_GLM_50 is true and NOT_USE_GLM_100 is absent, the list
        // is ["100"], and an uppercased name containing "100" matches.
        if (glmVersions == null) {
            glmVersions = new ArrayList<>();
            if (!this.isDeclaredField("NOT_USE_GLM_50")) {
                glmVersions.add("50");
            }

            if (!this.isDeclaredField("NOT_USE_GLM_100")) {
                glmVersions.add("100");
            }
        }

        boolean found = false;

        for (String version : glmVersions) {
            // A plain substring test on the uppercased name, stopping at the first version that
            // matches.
            if (name.contains(version)) {
                found = true;
                break;
            }
        }

        return found;
    }

    private void destroyDeviceController() {
        if (deviceController != null) {
            deviceController.destroy();
            deviceController = null;
        }
    }

    private BluetoothDevice findBondedDevice(String deviceAddress) throws BluetoothNotSupportedException {
        BluetoothDevice result = null;
        // A null or empty address returns null without querying the adapter.
        if (deviceAddress != null && deviceAddress.length() > 0) {
            Set<BluetoothDevice> devices = this.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    if ((deviceList.contains(device) || this.isValidDevice(device)) && deviceAddress.equals(device.getAddress())) {
                        result = device;
                        break;
                    }
                }

            }
        }
        return result;
    }

    private BluetoothAdapter getBluetoothAdapter() throws BluetoothNotSupportedException {
        // Each Bluetooth operation here gets the adapter through this method, so a platform
        // without Bluetooth surfaces as BluetoothNotSupportedException.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            throw new BluetoothNotSupportedException();
        }

        return btAdapter;
    }

    private ArrayList<String> glmVersions;

    /**
     * Returns the value of the named static boolean in BuildConfig, not just whether the field
     * exists; a missing or unreadable field gives false.
     */
    private boolean isDeclaredField(String fieldName) {
        boolean value;
        try {
            Field field = BuildConfig.class.getDeclaredField(fieldName);
            value = field.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
            value = false;
        }
        return value;
    }

    private boolean isValidDevice(BluetoothDevice device) {
        boolean isValid = false;
        // A device is accepted only if it has a name that, uppercased with Locale.US, contains
        // both fixed tokens, it is not already listed, and it contains an enabled version.
        if (device != null) {
            String name = device.getName();
            Log.d(TAG, "Device found: " + name);
            String upperName = (name != null) ? name.toUpperCase(Locale.US) : null;
            isValid = (upperName != null) && upperName.contains("BOSCH") && upperName.contains("GLM") && !deviceList.contains(device) && containsVersion(upperName);
        }

        return isValid;
    }

    /**
     * Sends every listener either connected or disconnected, depending on the flag.
     */
    private void onConnectionStateChanged(boolean connected) {
        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                if (connected) {
                    listener.onDeviceConnected();
                } else {
                    listener.onDeviceDisconnected();
                }
            }
        }
    }

    private void setupDeviceController() {
        // While connected, each call ends with a new controller: an existing one is destroyed, and
        // the single recursive call then creates a new one, because the field is null by then.
        if (this.isConnected()) {
            if (deviceController == null) {
                // The handler passed here is how measurements reach the listeners.
                deviceController = new GLMDeviceController(context, new BTDeviceMessageHandler());
                deviceController.init(this.getConnection(), currentDevice);
            } else {
                this.destroyDeviceController();
                this.setupDeviceController();
            }
        } else {
            this.destroyDeviceController();
        }
    }

    private class AutoConnectThread extends Thread {
        /**
         * 15 × 1000 = 15000 ms between connection attempts.
         */
        private static final long AUTO_CONNECT_DELAY = 15 * 1000L;

        private final BluetoothDevice device;
        private final String address;
        /**
         * Volatile so a stop request from another thread is seen by the run loop and by connect.
         */
        volatile boolean reconnect;

        public AutoConnectThread(BluetoothDevice device) {
            this.device = device;
            this.address = device.getAddress();
            this.reconnect = true;
        }

        public void run() {
            try {
                // Each loop makes one attempt, then sleeps, then checks the flag again; an
                // interrupt ends the loop at once.
                while (reconnect) {
                    this.connect();
                    // sleep is static, so it pauses the current thread, which is this one inside
                    // run.
                    this.sleep(AUTO_CONNECT_DELAY);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void setReconnect(boolean reconnect) {
            this.reconnect = reconnect;
        }

        private void connect() {
            try {
                // When Bluetooth is unsupported or off, the attempt is skipped but the loop keeps
                // running, so connecting resumes once the adapter is on.
                if (device != null && address != null && BTDeviceManagerImpl.this.isBluetoothSupported() && BTDeviceManagerImpl.this.isBluetoothEnabled()) {
                    synchronized (BTDeviceManagerImpl.this) {
                        boolean alreadyConnected = BTDeviceManagerImpl.this.isConnected() && address.equals(BTDeviceManagerImpl.this.currentAddress);
                        // reconnect is checked again under the lock, so a stopAutoConnect that ran
                        // after the outer checks still prevents the connect.
                        if (!alreadyConnected && reconnect) {
                            BTDeviceManagerImpl.this.connect(device);
                        }
                    }
                }
            } catch (BluetoothNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only measurement creation is forwarded; every other device message is ignored.
     */
    private class BTDeviceMessageHandler implements OnDeviceMessageHandler {
        @Override
        public void onDownloadStatusChanged(int downloadStatus) {

        }

        @Override
        public void onError(String message) {

        }

        @Override
        public void onMeasurementCreated(Measurement measurement) {
            float result = measurement.getResultValue();
            int measurementType = measurement.getResultType();
            // Example: type 1 with value 2.5 fires onMeasurementResult(2.5) and then
            // didReceiveMeasurement; type 1 with value 0, or any other type, fires only
            // didReceiveMeasurement.
            boolean hasResult = (measurementType == 1 && result > 0f);

            if (onBTDeviceListeners != null) {
                for (OnBTDeviceListener listener : onBTDeviceListeners) {
                    if (hasResult) {
                        listener.onMeasurementResult(result);
                    }

                    listener.didReceiveMeasurement(measurement);
                }
            }
        }

        @Override
        public void onSettingsReceived(DeviceSettings deviceSettings) {

        }

        @Override
        public void onSettingsUpdated(SimpleMessage simpleMessage) {

        }

        @Override
        public void onSyncContainerReceived(MTSyncContainer mtSyncContainer) {

        }

        @Override
        public void onSyncHistoryProgress(int index, int lastMeasurementIndex, int status) {

        }
    }


}
