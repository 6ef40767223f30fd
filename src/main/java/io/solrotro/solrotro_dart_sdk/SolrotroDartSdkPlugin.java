/*
 * Bridges Flutter and the Android BLE stack: calls from Flutter arrive on a method channel, and
 * state changes go back on an event channel. onMethodCall answers simple queries at once. It
 * rejects all calls while the BLE manager is missing or unavailable, and parks the rest until the
 * runtime permission dialog is answered. Scan results become Peripheral entries in a
 * PeripheralList and are also sent to Flutter as advertisement maps. Peripheral callbacks are
 * forwarded the same way through invokeMethod. Adapter and permission states pass through
 * sendState, which drops repeats and turns each int into a BleStatus name. onAttachedToEngine must
 * run before onAttachedToActivity, which creates the channels, the list and the manager.
 */
package io.solrotro.solrotro_dart_sdk;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_ADVERTISEMENT_DATA;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_CONNECTABLE;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_CONNECTION_STATUS;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_DATA;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_IDENTIFIER;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_RSSI;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_SEQUENTIAL_NUMBER;
import static io.solrotro.solrotro_dart_sdk.Constants.ARGUMENT_SERIAL_INDEX;
import static io.solrotro.solrotro_dart_sdk.Constants.METHOD_CALL_CHECK_PERMISSION;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.solrotro.solrotro_dart_sdk.Constants.BleStatus;
import io.solrotro.solrotro_dart_sdk.callback.PeripheralChangeCallback;
import io.solrotro.solrotro_dart_sdk.model.SolroTroMeshBroadcast;
import io.solrotro.solrotro_dart_sdk.model.Peripheral;
import io.solrotro.solrotro_dart_sdk.model.Peripheral.BrConnectionStatus;
import io.solrotro.solrotro_dart_sdk.model.PeripheralList;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * The constructor stores each new instance in the static mInstance, so getInstance returns the
 * most recently constructed plugin.
 */
public class SolrotroDartSdkPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, LifecycleObserver, PluginRegistry.RequestPermissionsResultListener, PeripheralChangeCallback {

    /**
     * The MethodChannel that will the communication between Flutter and native Android
     * <p>
     * This local reference serves to register the plugin with the Flutter Engine and unregister it
     * when the Flutter Engine is detached from the Activity
     */
    private MethodChannel mMethodChannel;

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine; onAttachedToActivity,
     * initSolroTroBluetoothManager and isPermissionGranted dereference it without a null check, so
     * they rely on an engine being attached.
     */
    @Nullable
    private FlutterPluginBinding mPluginBinding;
    @Nullable
    private ActivityPluginBinding mActivityPluginBinding;
    /**
     * While null, invokeMethod and sendState deliver from the calling thread, and
     * requestPermission and reEnableBle do nothing.
     */
    @Nullable
    private Activity mActivity;
    /**
     * Created together with mMethodChannel in onAttachedToActivity, so onDetachedFromEngine treats
     * both as present whenever the method channel is.
     */
    private EventChannel mStateChannel;
    private static SolrotroDartSdkPlugin mInstance;
    /**
     * Stays null until the first activity attach, and onMethodCall reports BLE as not available
     * until then.
     */
    private SolroTroBleManager mSolroTroBluetoothManager;
    private PeripheralList peripheralList;
    /**
     * Non-null only while Flutter listens on the state channel; sendState drops states while it is
     * null.
     */
    private EventChannel.EventSink mStateSink;
    /**
     * Keeps a second permission dialog from opening while one is showing; it resets only when a
     * result with REQUEST_CODE arrives.
     */
    private boolean isPermissionRequestPending;
    /**
     * Calls and their Results are parked, in order, while the permission dialog is open and
     * answered in onRequestPermissionsResult.
     */
    private final Map<MethodCall, Result> mParkedCalls = new LinkedHashMap<>();

    /**
     * Holds the one sink currently listening; a new listener replaces the old sink, and cancelling
     * clears it.
     */
    EventChannel.StreamHandler stateHandler = new EventChannel.StreamHandler() {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink sink) {
            mStateSink = sink;
        }

        @Override
        public void onCancel(Object arguments) {
            mStateSink = null;
        }
    };
    /**
     * Counts scan failures and connection errors since the last reset. Reaching MAX_ERROR_VALUE
     * sends BluetoothError, and Connected or a Bluetooth-off state sets it back to 0.
     */
    private int mErrorCounter = 0;
    /**
     * Incremented once per scan record carrying SolroTro service data, whether or not it parses;
     * nothing in this class resets it.
     */
    private int mAdvertisingCounter = 0;
    /**
     * Starts at PERIPHERAL_TIMEOUT and is replaced by setPeripheralTimeout; startScan and that
     * call both pass it to setAutoExpire.
     */
    private Integer mPeripheralTimeout = PERIPHERAL_TIMEOUT;
    private Integer mConnectionTimeout = CONNECTION_TIMEOUT;
    /**
     * Last state sent to Flutter, used to drop repeats; -1 is the start value before any state has
     * been sent.
     */
    private int mState = -1;

    public SolrotroDartSdkPlugin() {
        mInstance = this;
    }

    public static SolrotroDartSdkPlugin getInstance() {
        return mInstance;
    }

    /**
     * Returns connection timeout
     */
    public Integer getConnectionTimeout() {
        // Stays CONNECTION_TIMEOUT until Flutter calls setConnectionTimeout, which stores the
        // given value unchecked.
        return mConnectionTimeout;
    }

    /**
     * Called when the Flutter Engine is attached to this plugin
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Only the binding is kept here; the channels are built in onAttachedToActivity, so no
        // method call reaches the plugin until an activity attaches.
        mPluginBinding = binding;
    }

    /**
     * Notice we will listen to the method call invocations from Flutter and act accordingly
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // This check comes first, so even permission-free queries fail with
        // ERROR_BLE_NOT_AVAILABLE before the first activity attach creates the manager.
        if (mSolroTroBluetoothManager == null || !mSolroTroBluetoothManager.isBleAvailable()) {
            result.error(ERROR_BLE_NOT_AVAILABLE, "Device does not support Bluetooth", null);
            return;
        }

        // Read-only queries and timeout setters run without a permission check;
        // isPermissionRequired decides which calls these are.
        if (!isPermissionRequired(call)) {
            performMethodWithoutPermission(call, result);
            return;
        }

        // If a dialog is already pending, or no activity is attached, requestPermission does
        // nothing; the call then stays parked until some later permission result arrives.
        if (!isPermissionListGranted(getRequiredPermission())) {
            mParkedCalls.put(call, result);
            requestPermission();
            return;
        }

        performMethod(call, result);
    }

    /**
     * Has cases only for the six names isPermissionRequired lets through; any other name never
     * reaches this switch.
     */
    private void performMethodWithoutPermission(MethodCall call, Result result) {
        switch (call.method) {
            case METHOD_CALL_IS_BLE_ON: {
                result.success(mSolroTroBluetoothManager.isBleEnabled());
                break;
            }
            case METHOD_CALL_IS_BLE_AVAILABLE: {
                result.success(mSolroTroBluetoothManager.isBleAvailable());
                break;
            }
            case METHOD_CALL_CHECK_PERMISSION: {
                result.success(isPermissionListGranted(getRequiredPermission()));
                break;
            }
            case METHOD_CALL_GET_STATE: {
                result.success(parseState(mSolroTroBluetoothManager.getBluetoothState()));
                break;
            }
            case METHOD_CALL_SET_PERIPHERAL_TIMEOUT: {
                // The new timeout is applied to the list at once, not only at the next startScan.
                mPeripheralTimeout = (Integer) call.arguments;
                peripheralList.setAutoExpire(mPeripheralTimeout);
                result.success(null);
                break;
            }
            case METHOD_CALL_SET_CONNECTION_TIMEOUT: {
                mConnectionTimeout = (Integer) call.arguments;
                result.success(null);
                break;
            }
        }
    }

    /**
     * Must name exactly the calls handled in performMethodWithoutPermission; a name added to that
     * switch but not here would go to performMethod and get notImplemented.
     */
    private boolean isPermissionRequired(MethodCall call) {
        if (call.method.equals(METHOD_CALL_IS_BLE_ON) || call.method.equals(METHOD_CALL_IS_BLE_AVAILABLE) || call.method.equals(METHOD_CALL_GET_STATE) || call.method.equals(METHOD_CALL_CHECK_PERMISSION) || call.method.equals(METHOD_CALL_SET_PERIPHERAL_TIMEOUT) || call.method.equals(METHOD_CALL_SET_CONNECTION_TIMEOUT)) {
            return false;
        }
        return true;
    }

    /**
     * Runs straight from onMethodCall when permissions are already granted, or later from
     * onRequestPermissionsResult for each parked call.
     */
    private void performMethod(MethodCall call, Result result) {
        switch (call.method) {
            case METHOD_CALL_SET_BLE_ON: {
                mSolroTroBluetoothManager.enableBluetooth();
                result.success(null);
                break;
            }
            case METHOD_CALL_START_SCAN: {
                startScan();
                result.success(null);
                break;
            }
            case METHOD_CALL_CONNECT_PERIPHERAL: {
                // The argument must be an integer serial index; Flutter receives true only if a
                // connection attempt was started.
                result.success(connectPeripheral((int) call.arguments));
                break;
            }
            case METHOD_CALL_DISCONNECT_PERIPHERAL: {
                result.success(disconnectPeripheral((int) call.arguments));
                break;
            }
            case METHOD_CALL_PERIPHERAL_TX: {
                // Expects a map with serialIndex and data keys; the boolean result is passed back
                // to Flutter.
                result.success(write((Map<String, Object>) call.arguments));
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }

    /**
     * Write the passed data to the given peripheral
     *
     * @param arguments Map with the key-value: serialIndex=serial-index of Peripheral, data=byte[] to send
     * @return success/failure
     */
    private boolean write(Map<String, Object> arguments) {
        // Returns false when the map is null, lacks serialIndex, or names an unknown peripheral.
        // True means only that send was called with the bytes under the data key.
        if (arguments != null && arguments.containsKey(ARGUMENT_SERIAL_INDEX)) {
            int serialIndex = (int) arguments.get(ARGUMENT_SERIAL_INDEX);
            Peripheral peripheral = peripheralList.get(serialIndex);
            if (peripheral != null) {
                peripheral.send((byte[]) arguments.get(ARGUMENT_DATA));
                return true;
            } else {
                Log.i(TAG, "write() -> Peripheral " + serialIndex + " not found");
            }
        }

        return false;
    }

    /**
     * Connect to the peripheral with the given serial index
     *
     * @param serialIndex of the peripheral to connect to
     * @return success/failure
     */
    private boolean connectPeripheral(int serialIndex) {
        // Returns false for an unknown index, a missing engine binding, or a peripheral already
        // Connecting or Connected. A second connect call therefore starts no second connection
        // attempt.
        Peripheral peripheral = peripheralList.get(serialIndex);
        if (peripheral != null && mPluginBinding != null && (peripheral.getConnectionStatus() != BrConnectionStatus.Connecting && peripheral.getConnectionStatus() != BrConnectionStatus.Connected)) {
            peripheral.connect(mPluginBinding.getApplicationContext(), this, mSolroTroBluetoothManager);
            return true;
        } else {
            Log.i(TAG, "connectPeripheral() -> Peripheral " + serialIndex + " not found");
        }
        return false;
    }

    /**
     * Disconnect from the given peripheral
     *
     * @param serialIndex Peripheral to disconnect to
     * @return success/failure
     */
    private boolean disconnectPeripheral(int serialIndex) {
        // Unlike connectPeripheral, there is no status check here; any known peripheral gets
        // disconnect called and the result is true.
        Peripheral peripheral = peripheralList.get(serialIndex);
        if (peripheral != null) {
            peripheral.disconnect();
            return true;
        } else {
            Log.i(TAG, "disconnectPeripheral() -> Peripheral " + serialIndex + " not found");
        }
        return false;
    }

    /**
     * Called only from the permission-declined branch of onRequestPermissionsResult.
     */
    private void stopScan() {
        Log.i(TAG, "Missing Permission stopped BLE Scanning");
        mSolroTroBluetoothManager.stopScan();
    }

    private void startScan() {
        // Applies the current peripheral timeout before each scan starts.
        peripheralList.setAutoExpire(mPeripheralTimeout);
        mSolroTroBluetoothManager.startScan(null, null, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results with no scan record are ignored, and so are records carrying neither
                // service UUID.
                ScanRecord scanRecord = result.getScanRecord();

                if (scanRecord != null) {
                    // SolroTro service data takes precedence. A record carrying both kinds of
                    // data is reported only as a SolroTro advertisement.
                    byte[] advertisementData = scanRecord.getServiceData(ParcelUuid.fromString(Constants.SERVICE_UUID));

                    if (advertisementData != null) {
                        // The value before the increment is the sequential number of this advertisement
                        int sequentialNumber = mAdvertisingCounter++;

                        // A null parse adds no peripheral, but the raw advertisement is still sent
                        // below, and its sequential number is already used.
                        SolroTroMeshBroadcast solroTroBroadcast = SolroTroMeshBroadcast.fromAdvertisementData(advertisementData);
                        if (solroTroBroadcast != null) {
                            // addOrUpdate receives a new Peripheral for every advertisement,
                            // carrying the device address, parsed broadcast, RSSI, connectable
                            // flag and sequential number.
                            Peripheral peripheral = new Peripheral(result.getDevice().getAddress(), solroTroBroadcast, result.getRssi(), result.isConnectable(), sequentialNumber);
                            peripheralList.addOrUpdate(peripheral);
                        }

                        HashMap<String, Object> map = new HashMap<>();
                        map.put(ARGUMENT_RSSI, result.getRssi());
                        map.put(ARGUMENT_ADVERTISEMENT_DATA, advertisementData);
                        map.put(ARGUMENT_IDENTIFIER, result.getDevice().getAddress());
                        map.put(ARGUMENT_CONNECTABLE, result.isConnectable());
                        map.put(ARGUMENT_SEQUENTIAL_NUMBER, sequentialNumber);
                        invokeMethod(METHOD_RESPONSE_RECEIVE_ADVERTISEMENT, map);
                    } else {
                        // Eddystone data is only forwarded to Flutter. It gets no sequential
                        // number and no peripheral entry.
                        advertisementData = scanRecord.getServiceData(ParcelUuid.fromString(Constants.EDDYSTONE_UUID));
                        if (advertisementData != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put(ARGUMENT_RSSI, result.getRssi());
                            map.put(ARGUMENT_ADVERTISEMENT_DATA, advertisementData);
                            map.put(ARGUMENT_IDENTIFIER, result.getDevice().getAddress());
                            map.put(ARGUMENT_CONNECTABLE, result.isConnectable());
                            invokeMethod(METHOD_RESPONSE_RECEIVE_EDDYSTONE_ADVERTISEMENT, map);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Each scan failure counts toward MAX_ERROR_VALUE, the same as a connection error.
                increaseErrorCounter();
            }
        });
    }

    /**
     * Toggles ble state from off to on to reset connections and availibility
     */
    private void reEnableBle() {
        // Turn off BLE and remove peripherals
        if (SolroTroBleManager.getBluetoothAdapter() != null && mActivity != null) {
            // Peripherals are disconnected and removed after disabling the adapter, so the list
            // does not keep entries for a radio that was turned off.
            SolroTroBleManager.getBluetoothAdapter().disable();
            peripheralList.disconnectPeripherals();
            peripheralList.removePeripherals();

            // Turn BLE on again and ask the user to enable it if it is still off
            SolroTroBleManager.getBluetoothAdapter().enable();

            // BluetoothAdapter.enable returns before the adapter is on, so this check can still
            // see it off. In that case the system enable dialog is opened from the activity.
            if (!SolroTroBleManager.getBluetoothAdapter().isEnabled()) {
                Intent intentBluetoothEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivity(intentBluetoothEnabled);
            }
        }
    }

    /**
     * Messages are posted to the UI thread when an activity is present, because scan and
     * peripheral callbacks can arrive on other threads and Flutter channels expect the platform
     * thread. With no method channel the message is dropped.
     */
    private void invokeMethod(String methodName, Object arguments) {
        if (mMethodChannel != null) {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    mMethodChannel.invokeMethod(methodName, arguments);
                });
            } else {
                mMethodChannel.invokeMethod(methodName, arguments);
            }
        }
    }

    /**
     * Does nothing if a dialog is pending, all permissions are granted, or no activity is
     * attached. Otherwise it sends PermissionRequested before opening the dialog.
     */
    protected void requestPermission() {
        String[] requiredPermission = getRequiredPermission();

        if (!isPermissionRequestPending && !isPermissionListGranted(requiredPermission) && mActivity != null) {
            isPermissionRequestPending = true;
            sendState(STATE_PERMISSION_REQUESTED);
            // The answer comes back through onRequestPermissionsResult with the same REQUEST_CODE.
            ActivityCompat.requestPermissions(mActivity, requiredPermission, REQUEST_CODE);
        }
    }

    /**
     * Location permissions are always listed, and scan and connect permissions are added from
     * Android 12 (S). For example, on API 30 the array has 2 entries and on API 31 it has 4.
     */
    private String[] getRequiredPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(BLUETOOTH_SCAN);
            permissions.add(BLUETOOTH_CONNECT);
        }

        return permissions.toArray(new String[0]);
    }

    /**
     * All-or-nothing check that stops at the first missing permission; an empty array counts as
     * granted.
     */
    protected boolean isPermissionListGranted(String[] permissionList) {
        boolean permissionState = true;

        for (String permission : permissionList) {
            if (!isPermissionGranted(permission)) {
                permissionState = false;
                break;
            }
        }
        return permissionState;
    }

    private boolean isPermissionGranted(String permission) {
        // Before Android 6 (M) permissions are granted at install time, so every one counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Permissions belong to the app, so this needs no attached activity.
        int state = mPluginBinding.getApplicationContext().checkSelfPermission(permission);
        return state == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called when the Flutter Engine is detached from this plugin
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Unregister the channel handlers
        mPluginBinding = null;
        // The channels exist only if an activity attached, as onAttachedToActivity creates them.
        if (mMethodChannel != null) {
            // Handlers are removed before the references are dropped, so the engine no longer
            // calls into this plugin.
            mMethodChannel.setMethodCallHandler(null);
            mMethodChannel = null;
            mStateChannel.setStreamHandler(null);
            mStateChannel = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        // Order matters: the activity and the permission listener are set first, then the channels
        // from the engine binding, and last the manager and list. The manager's first state can
        // then reach a channel that already exists.
        mActivityPluginBinding = activityPluginBinding;
        mActivity = mActivityPluginBinding.getActivity();
        mActivityPluginBinding.addRequestPermissionsResultListener(this);
        // The Dart side has to open channels with these same names, the namespace plus /methods
        // and /state.
        mMethodChannel = new MethodChannel(mPluginBinding.getBinaryMessenger(), SOLROTRO_NAMESPACE + "/methods");
        mMethodChannel.setMethodCallHandler(this);
        mStateChannel = new EventChannel(mPluginBinding.getBinaryMessenger(), SOLROTRO_NAMESPACE + "/state");
        mStateChannel.setStreamHandler(stateHandler);
        initSolroTroBluetoothManager();
    }

    private void initSolroTroBluetoothManager() {
        // peripheralList is null only before the first attach, since nothing in this class sets it
        // back to null; this tells a first attach from a reattach.
        boolean isFirstAttach = peripheralList == null;
        // Init peripheral List
        if (peripheralList == null) {
            peripheralList = new PeripheralList();
        }

        // Init bluetooth manager
        if (mSolroTroBluetoothManager == null) {
            // The manager reports states through sendState, so adapter changes reach Flutter
            // through the same deduplicating path.
            mSolroTroBluetoothManager = new SolroTroBleManager(this::sendState);
            mSolroTroBluetoothManager.init(mPluginBinding.getApplicationContext());
        }

        // This runs on every attach and reattach, so a reattach with Bluetooth off also toggles
        // the adapter and clears the peripherals.
        if (!mSolroTroBluetoothManager.isBleEnabled()) {
            reEnableBle();
        }

        // A reattach after a configuration change adds no second lifecycle observer.
        if (!isFirstAttach) {
            // Returning here means a reattach after a configuration change registers no second
            // lifecycle observer.
            return;
        }
        // Observe app lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // Resuming does nothing here; peripherals come back only through a new scan.
                DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                // Disconnect from all peripherals and remove peripheralList
                peripheralList.disconnectPeripherals();
                peripheralList.removePeripherals();
            }
        });
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Configuration changes reuse the normal detach and attach paths. The second attach finds
        // the list and manager already there, so only the channels, listener and activity are
        // replaced.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The channels, manager and peripherals are kept. Without an activity, messages go out
        // from the calling thread and no permission request can be made.
        mActivity = null;
        mActivityPluginBinding = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            isPermissionRequestPending = false;
            // Re-checks the current grant state of each required permission instead of reading
            // the arrays, which an interrupted request leaves empty.
            if (isPermissionListGranted(getRequiredPermission())) {
                // Parked calls are replayed in arrival order because mParkedCalls is a
                // LinkedHashMap, and each one is answered through its original Result.
                sendState(STATE_PERMISSION_GRANTED);
                // Answers each parked call through its original Result.
                for (Map.Entry<MethodCall, Result> parked : mParkedCalls.entrySet()) {
                    performMethod(parked.getKey(), parked.getValue());
                }
            } else {
                sendState(STATE_PERMISSION_DECLINED);
                // On refusal, any running scan is stopped and every parked call gets
                // ERROR_PERMISSION_DECLINED.
                stopScan();
                for (Result result : mParkedCalls.values()) {
                    result.error(ERROR_PERMISSION_DECLINED, "Permission declined", null);
                }
            }
            // Both branches clear the map afterwards, so each parked Result is answered once and a
            // later dialog does not replay it.
            mParkedCalls.clear();
        }
        return true;
    }

    private void sendState(int state) {
        // This check comes first, so while no Flutter listener exists a state neither clears
        // peripherals nor updates mState.
        if (mStateSink == null) {
            Log.e(TAG, "State cannot be passed");
            return;
        }

        // Clear peripherals when BLE goes off
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            peripheralList.removePeripherals();
            mErrorCounter = 0;
        }

        // Only a repeated int is dropped. STATE_TURNING_OFF followed by STATE_OFF are different
        // ints, so Flutter receives BluetoothOff twice.
        if (mState == state) {
            return;
        }
        mState = state;

        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                mStateSink.success(parseState(state));
            });
        } else {
            Log.d(TAG, "Activity is null");
            mStateSink.success(parseState(state));
        }
    }

    /**
     * Android adapter states are 10 to 13 and the plugin's own states are 31 to 36, so the two
     * sets don't overlap; any other value maps to Unknown.
     */
    private String parseState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BleStatus.BluetoothOff.name();
            case BluetoothAdapter.STATE_TURNING_ON:
                return BleStatus.Initializing.name();
            case BluetoothAdapter.STATE_ON:
                return BleStatus.ReadyForScanning.name();
            case STATE_PERMISSION_DECLINED:
                return BleStatus.AccessDenied.name();
            case STATE_PERMISSION_GRANTED:
                return BleStatus.PermissionGranted.name();
            case STATE_PERMISSION_REQUESTED:
                return BleStatus.PermissionRequested.name();
            case STATE_SCANNING:
                return BleStatus.Scanning.name();
            case STATE_BLUETOOTH_UNSUPPORTED:
                return BleStatus.BluetoothUnsupported.name();
            case STATE_BLUETOOTH_ERROR:
                return BleStatus.BluetoothError.name();
            default:
                return BleStatus.Unknown.name();
        }
    }

    @Override
    public void onPeripheralAdd(Peripheral peripheral) {
        // Added, updated and deleted peripherals reach Flutter as their full toMap payload under
        // different method names.
        invokeMethod(METHOD_RESPONSE_PERIPHERAL_GET_AVAILABLE, peripheral.toMap());
    }

    @Override
    public void onPeripheralUpdate(Peripheral peripheral) {
        invokeMethod(METHOD_RESPONSE_PERIPHERAL_CHANGED, peripheral.toMap());
    }

    @Override
    public void onPeripheralDelete(Peripheral peripheral) {
        invokeMethod(METHOD_RESPONSE_PERIPHERAL_NOT_AVAILABLE, peripheral.toMap());
    }

    @Override
    public void onPeripheralStatusChanged(Peripheral peripheral) {
        // Flutter gets the new status as a string, keyed by serial index.
        Map<String, Object> map = new HashMap<>();
        map.put(ARGUMENT_SERIAL_INDEX, peripheral.getSerialIndex());
        map.put(ARGUMENT_CONNECTION_STATUS, peripheral.getConnectionStatusString());
        invokeMethod(METHOD_RESPONSE_PERIPHERAL_STATUS_CHANGED, map);

        // A disconnected or failed peripheral is disconnected again and removed, so its serial
        // index no longer resolves for connect, write or disconnect.
        if (peripheral.getConnectionStatus() == BrConnectionStatus.Disconnected || peripheral.getConnectionStatus() == BrConnectionStatus.ConnectionFailed) {
            peripheral.disconnect();
            peripheralList.removePeripheral(peripheral.getSerialIndex());
        }

        // A successful connection resets the error count, so only errors with no connection
        // between them add up.
        if (peripheral.getConnectionStatus() == BrConnectionStatus.Connected) {
            mErrorCounter = 0;
        }
    }

    @Override
    public void onDataReceived(Peripheral peripheral, byte[] data) {
        Map<String, Object> map = new HashMap<>();
        map.put(ARGUMENT_SERIAL_INDEX, peripheral.getSerialIndex());
        map.put(ARGUMENT_DATA, data);
        // Received bytes are forwarded as-is, tagged with the peripheral's serial index.
        invokeMethod(METHOD_RESPONSE_PERIPHERAL_RX, map);
    }

    @Override
    public void onPeripheralConnectionError(Peripheral peripheral, int errorCode) {
        increaseErrorCounter();
    }

    private void increaseErrorCounter() {
        // Pre-increment counts this error first: the fifth error makes the count 5 and sends
        // BluetoothError. A sixth error sends it again, but sendState drops it as a repeat unless
        // another state came in between.
        if (++mErrorCounter >= MAX_ERROR_VALUE) {
            // Send BluetoothError after 5 errors in a row
            sendState(STATE_BLUETOOTH_ERROR);
        }
    }

    private static final String TAG = "BRDartSDK";
    private static final String SOLROTRO_NAMESPACE = "plugins.solrotro.io/solrotro_dart_sdk";
    /**
     * Default values used until Flutter sets its own through the timeout calls.
     */
    private static final int PERIPHERAL_TIMEOUT = 10;
    private static final int CONNECTION_TIMEOUT = 15;
    private static final int MAX_ERROR_VALUE = 5;
    /**
     * Marks this plugin's permission request, so results for other request codes are ignored.
     */
    private static final int REQUEST_CODE = 3232;
    /**
     * Plugin-specific state numbers kept apart from the adapter's 10 to 13; parseState maps each
     * one to a BleStatus name.
     */
    public static final int STATE_BLUETOOTH_UNSUPPORTED = 35;
    public static final int STATE_BLUETOOTH_ERROR = 36;
    private static final int STATE_PERMISSION_DECLINED = 31;
    private static final int STATE_PERMISSION_GRANTED = 32;
    private static final int STATE_PERMISSION_REQUESTED = 33;
    public static final int STATE_SCANNING = 34;
    /**
     * Error codes Flutter receives through Result.error.
     */
    private static final String ERROR_BLE_NOT_AVAILABLE = "errorBleNotAvailable";
    private static final String ERROR_PERMISSION_DECLINED = "errorPermissionDeclined";
    /**
     * Method names the plugin invokes on the Dart side; these must match the Dart handlers.
     */
    private static final String METHOD_RESPONSE_PERIPHERAL_CHANGED = "BRPeripheralChanged";
    private static final String METHOD_RESPONSE_PERIPHERAL_GET_AVAILABLE = "BRPeripheralGetAvailable";
    private static final String METHOD_RESPONSE_PERIPHERAL_NOT_AVAILABLE = "BRPeripheralNotAvailable";
    private static final String METHOD_RESPONSE_RECEIVE_ADVERTISEMENT = "BRAdvertisementReceived";
    private static final String METHOD_RESPONSE_RECEIVE_EDDYSTONE_ADVERTISEMENT = "BREddystoneAdvertisementReceived";
    private static final String METHOD_RESPONSE_PERIPHERAL_RX = "BRPeripheralRx";
    private static final String METHOD_RESPONSE_PERIPHERAL_STATUS_CHANGED = "BRPeripheralConnectionStatusChanged";
    /**
     * Method names accepted from Dart. The first two, getBleStatus and both timeout setters skip
     * the permission check, and the rest go through performMethod.
     */
    private static final String METHOD_CALL_IS_BLE_ON = "isBleOn";
    private static final String METHOD_CALL_IS_BLE_AVAILABLE = "isBleAvailable";
    private static final String METHOD_CALL_START_SCAN = "startScan";
    private static final String METHOD_CALL_CONNECT_PERIPHERAL = "BRConnectPeripheral";
    private static final String METHOD_CALL_DISCONNECT_PERIPHERAL = "BRDisconnectPeripheral";
    private static final String METHOD_CALL_SET_BLE_ON = "setBleOn";
    private static final String METHOD_CALL_PERIPHERAL_TX = "BRPeripheralTx";
    private static final String METHOD_CALL_GET_STATE = "getBleStatus";
    private static final String METHOD_CALL_SET_PERIPHERAL_TIMEOUT = "setPeripheralTimeout";
    private static final String METHOD_CALL_SET_CONNECTION_TIMEOUT = "setConnectionTimeout";
}
