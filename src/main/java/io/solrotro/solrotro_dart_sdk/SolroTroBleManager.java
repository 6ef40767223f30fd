package io.solrotro.solrotro_dart_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.solrotro.solrotro_dart_sdk.callback.StateCallback;
import io.solrotro.solrotro_dart_sdk.model.Peripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.ble.BleServerManager;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class SolroTroBleManager implements LifecycleObserver {

    /**
     * The log tag used by the ble related classes.
     */
    private static final String TAG = "BRBleManager";

    /**
     * Static, so every manager instance shares the adapter, and the most recent successful init
     * call sets it. It stays null when init finds no BLE support.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    private final StateCallback stateCallback;
    private BroadcastReceiver mBroadCastReceiver;
    private HashMap<Number, Peripheral> mConnectingPeripherals;
    private boolean isScannerBlocked;
    private boolean mScannerQueue;

    private BleServerManager mBleServerManager;

    private boolean isScanEnabled;

    /**
     * The reference to ble service platform wide scanner type.
     */
    private BluetoothLeScannerCompat mScanner;
    /**
     * List of all ble scan filters set with this ble manager instance.
     */
    private List<ScanFilter> mScanFilterList;

    /**
     * The current ble scan settings.
     */
    private ScanSettings mScanSettings;

    /**
     * The scan callback we assigned to this manager instance.
     */
    private ScanCallback mScanCallback;

    /**
     * Indicates whether this device supports Bluetooth and BLE.
     * <p>
     * Set by {@link SolroTroBleManager#init(Context)} after checking the system features.
     */
    private boolean mBleAvailable;

    /**
     * The handler and runnable for reset the BLE when scan result running timeout.
     */
    private final Handler mScanResultHandler = new Handler();
    /**
     * One Runnable instance is kept so that removeCallbacks in doStopScan and in the scan callback
     * cancels the exact task that doStartScan posted.
     */
    private final Runnable mScanResultRunnable = this::resetBle;

    public SolroTroBleManager(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
        this.mConnectingPeripherals = new HashMap<>();
    }

    /**
     * Get the bluetooth adapter according to the current Android platform settings.
     *
     * @return The bluetooth adapter current Android system supports.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Check BLE support, observe the app lifecycle and register the adapter state receiver.
     */
    public void init(Context context) {
        // Run critical test on BLE support
        PackageManager packageManager = context.getPackageManager();
        mBleAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Without BLE, init returns before adding the lifecycle observer, fetching the adapter or
        // registering the receiver. The other methods therefore check mBleAvailable before they
        // touch mBluetoothAdapter.
        if (!mBleAvailable) {
            stateCallback.onBluetoothStateChanged(SolrotroDartSdkPlugin.STATE_BLUETOOTH_UNSUPPORTED);
            return;
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                if (isScanEnabled) {
                    restartScan();
                }
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                // Pausing stops the scan but leaves isScanEnabled set, so onResume can start it
                // again.
                doStopScan();
            }
        });

        // Get the platform default bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBroadCastReceiver == null) {
            // Receiver for state change of bluetooth adapter.
            mBroadCastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            if (stateCallback != null) {
                                stateCallback.onBluetoothStateChanged(state);
                            }
                            switch (state) {
                                case BluetoothAdapter.STATE_ON:
                                    Log.i(TAG, "BluetoothAdapter State restarted scanning");
                                    if (isScanEnabled) {
                                        restartScan();
                                    }
                                    break;
                                // Turning off only stops the scan and keeps isScanEnabled, so the
                                // STATE_ON case above resumes scanning once the adapter is back.
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                case BluetoothAdapter.STATE_OFF:
                                    doStopScan();
                                    break;
                            }
                        }

                    }
                }
            };
        }
        // Listen for bluetooth adapter state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBroadCastReceiver, filter);
    }

    /**
     * Whether ble service runs correctly.
     * <p>
     * Will be set to false as default state.
     *
     * @return True for both of the BLE service and the BLE hardware are available on this device.
     */
    public boolean isBleAvailable() {
        return mBleAvailable;
    }

    private void restartScan() {
        Log.i(TAG, "Restart Scanning initiated. isScannerBlocked: " + isScannerBlocked);
        // While blocked, the request is only recorded. The delayed task from
        // setScannerStartHandler picks it up when the block ends.
        if (!isScannerBlocked) {
            setScannerStartHandler();
            doStartScan();
        } else {
            mScannerQueue = true;
        }
    }

    /**
     * 使用空值可使用默认参数
     * Start BLE scan related work.
     *
     * @param scanFilterList The filters for target peripherals need to discover.
     * @param scanSettings   The global settings of scanning.
     * @param scanCallback   The scan callback receives all scan results and running state information.
     */
    public void startScan(List<ScanFilter> scanFilterList, ScanSettings scanSettings, ScanCallback scanCallback) {
        // A running scan is stopped while its callback is still known, before a new one replaces
        // it.
        doStopScan();
        isScanEnabled = true;
        // If filters or settings are null, the defaults below are used. The given callback is
        // always wrapped so that the scan reset timeout can be cancelled.
        mScanFilterList = scanFilterList == null ? getDefaultFilter() : scanFilterList;
        mScanSettings = scanSettings == null ? getDefaultSettings() : scanSettings;
        mScanCallback = getScanCallback(scanCallback);

        if (!isScannerBlocked) {
            setScannerStartHandler();
            doStartScan();
        } else {
            mScannerQueue = true;
        }
    }

    private List<ScanFilter> getDefaultFilter() {
        // The scanner matches a result against any filter in the list, so either service UUID is
        // enough.
        List<ScanFilter> filterList = new ArrayList<>();
        ScanFilter filterService = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(Constants.SERVICE_UUID))
                .build();
        ScanFilter filterEddystone = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(Constants.EDDYSTONE_UUID))
                .build();
        filterList.add(filterService);
        filterList.add(filterEddystone);
        return filterList;
    }

    private ScanSettings getDefaultSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareFilteringIfSupported(true)
                .build();
    }

    /**
     * Start the ble scan work with current settings.
     */
    private void doStartScan() {
        // Stopping first removes any pending timeout, so calling this repeatedly never stacks
        // timeouts or scans.
        doStopScan();
        if (stateCallback != null) {
            stateCallback.onBluetoothStateChanged(SolrotroDartSdkPlugin.STATE_SCANNING);
        }
        // The state callback is reported even when no scan starts here.
        if (!isScanEnabled || mScanCallback == null) {
            return;
        }
        initScanner();
        try {
            mScanner.startScan(mScanFilterList, mScanSettings, mScanCallback);
        } catch (IllegalStateException e) {
            // With mScanner cleared, the next initScanner call fetches the scanner again. The
            // timeout below is still posted, so a retry happens after 10 s.
            mScanner = null;
            Log.e(TAG, "BT le scanner not available");
        }
        // set the timeout for scan reset.
        mScanResultHandler.postDelayed(mScanResultRunnable, Constants.DELAY_BLE_SCANNER_RESTART_TIMEOUT);
    }

    /**
     * Initialize {@link BluetoothLeScannerCompat mScanner}.
     */
    private void initScanner() {
        if (mScanner == null) {
            mScanner = BluetoothLeScannerCompat.getScanner();
        }
    }

    /**
     * Flushes pending scan results and stops scanning.
     */
    public void pauseScan() {
        // run flush pending scan results if it can before stopping them
        if ((mScanner != null) && (mScanCallback != null)) {
            try {
                // Flushing first delivers any batched results before the scan stops. Scanning
                // stays enabled, so lifecycle and adapter events can restart it.
                mScanner.flushPendingScanResults(mScanCallback);
            } catch (Exception e) {
                // just catch the exception and ignore it
            }
        }
        doStopScan();
    }

    /**
     * Continue ble scan task when no peripheral is connecting.
     */
    public void continueScan() {
        // A duplicate serial index replaces the earlier entry, so one stop call clears it.
        if (mConnectingPeripherals.isEmpty()) {
            doStartScan();
        }
    }

    public void continueScanWithDelay() {
        if (mConnectingPeripherals.isEmpty()) {
            setScannerStartHandler();
            doStartScan();
        }
    }

    /**
     * Stop the ble scan task of bluetooth le plugin.
     */
    public void stopScan() {
        // A second call does nothing. The state callback fires only when an enabled scan is turned
        // off.
        if (isScanEnabled) {
            isScanEnabled = false;

            doStopScan();

            // Clear out scan callback, scan filter list and scan settings
            mScanCallback = null;
            mScanFilterList = null;
            mScanSettings = null;
            // Clearing the scanner makes initScanner fetch it again on the next start.
            mScanner = null;

            stateCallback.onBluetoothStateChanged(BluetoothAdapter.STATE_ON);
        }
    }

    /**
     * Detail implementation for exiting the current ble scan according to the current settings.
     */
    private void doStopScan() {
        mScanResultHandler.removeCallbacks(mScanResultRunnable);
        if ((mScanCallback != null) && (mScanner != null)) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                // just catch the exception and ignore it
            }
        }
    }


    /**
     * Restarts scanning when no scan result arrived before the timeout.
     */
    private void resetBle() {
        doStartScan();
    }

    private void setScannerStartHandler() {
        Handler startScannerHandler = new Handler();
        isScannerBlocked = true;
        // After 8000 ms the block lifts, and one queued restart request, if any, runs. Several
        // requests made while blocked collapse into that single restart.
        startScannerHandler.postDelayed(() -> {
            isScannerBlocked = false;
            if (mScannerQueue) {
                mScannerQueue = false;
                restartScan();
            }
        }, Constants.DELAY_BLE_SCANNER);
    }

    /**
     * Advanced scanCallback for mScanCallback to access state of ble works.
     *
     * @param pluginCallBack The current callback we got from plugin.
     * @return The callback requires state detection as a result.
     */
    private ScanCallback getScanCallback(ScanCallback pluginCallBack) {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results arrived, cancel the scan reset timeout.
                mScanResultHandler.removeCallbacks(mScanResultRunnable);
                pluginCallBack.onScanResult(callbackType, result);
            }

            @Override
            public void onBatchScanResults(@NonNull List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Results arrived, cancel the scan reset timeout.
                mScanResultHandler.removeCallbacks(mScanResultRunnable);
                pluginCallBack.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                pluginCallBack.onScanFailed(errorCode);
            }
        };
    }

    public int getBluetoothState() {
        // Returns BluetoothAdapter.ERROR instead of touching the adapter, which is null when BLE
        // is unavailable.
        return mBleAvailable ? mBluetoothAdapter.getState() : BluetoothAdapter.ERROR;
    }

    public boolean isBleEnabled() {
        return mBleAvailable && mBluetoothAdapter.isEnabled();
    }

    public boolean enableBluetooth() {
        // The short-circuit means the adapter is never asked to enable when BLE support is
        // missing.
        return mBleAvailable && mBluetoothAdapter.enable();
    }

    public void onStartConnectingPeripheral(Peripheral peripheral) {
        mConnectingPeripherals.put(peripheral.getSerialIndex(), peripheral);
    }

    public void onStopConnectingPeripheral(Peripheral peripheral) {
        mConnectingPeripherals.remove(peripheral.getSerialIndex());
    }
}
