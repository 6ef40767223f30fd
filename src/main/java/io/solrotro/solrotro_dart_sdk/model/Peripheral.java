/*
 * Tracks one advertising mesh device found by scanning: its address, latest broadcast, a short
 * RSSI history and its connection status. Repeated sightings are folded in with update, which
 * replaces the broadcast and smooths the RSSI. connect creates a PeripheralBleManager with a
 * GattCallback whose events move the status between Connecting, Connected, Disconnected and
 * ConnectionFailed, closing the manager on failure, cancellation or loss of the link and reporting
 * to SolroTroBleManager and the PeripheralChangeCallback. Every status change is pushed to the
 * SolrotroDartSdkPlugin singleton, and toMap exports the state as a map.
 */
package io.solrotro.solrotro_dart_sdk.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import io.solrotro.solrotro_dart_sdk.Constants;
import io.solrotro.solrotro_dart_sdk.SolroTroBleManager;
import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;
import io.solrotro.solrotro_dart_sdk.Util;
import io.solrotro.solrotro_dart_sdk.callback.GattCallback;
import io.solrotro.solrotro_dart_sdk.callback.PeripheralChangeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Peripheral {
    private static final String TAG = "BRPeripheral";

    private final String deviceAddress;
    private SolroTroMeshBroadcast meshAdvertisement;
    private boolean isConnectable;
    private int smoothedRssi;
    /**
     * Newest reading last; holds at most five values after each update and is never empty, since
     * the constructor adds the first.
     */
    private final List<Integer> rssi;
    private long timeStampMillis;
    private int sequentialNumber;

    /**
     * Non-null from connect until failure, cancellation, loss of an established link or
     * disconnect; canTimeout and send depend on it.
     */
    private PeripheralBleManager mBleManager;
    private BrConnectionStatus connectionStatus;

    public enum BrConnectionStatus {
        Disconnected,
        Connecting,
        Connected,
        ConnectionFailed
    }

    public Peripheral(String deviceAddress, SolroTroMeshBroadcast meshAdvertisement, int rssi, boolean isConnectable, int sequentialNumberFromAdvertisement) {
        this.deviceAddress = deviceAddress;
        this.meshAdvertisement = meshAdvertisement;
        // Connectable if the scan said so or if the broadcast's own connectable flag is set.
        this.isConnectable = isConnectable || meshAdvertisement.isConnectable();

        this.rssi = new ArrayList<>();
        this.rssi.add(rssi);
        this.smoothedRssi = rssi;

        this.timeStampMillis = System.currentTimeMillis();

        this.sequentialNumber = sequentialNumberFromAdvertisement;

        this.connectionStatus = BrConnectionStatus.Disconnected;
    }

    /**
     * Takes the newer sighting's values; its isConnectable already includes the broadcast flag,
     * and its single RSSI reading is appended to this history rather than replacing it.
     */
    public void update(Peripheral advertisement) {
        this.meshAdvertisement = advertisement.meshAdvertisement;
        this.isConnectable = advertisement.isConnectable();
        this.setCurrentRssi(advertisement.getCurrentRssi());
        this.timeStampMillis = advertisement.getTimeStampMillis();
        this.sequentialNumber = advertisement.sequentialNumber;
    }

    public boolean canTimeout() {
        // True only while no BLE manager exists, that is before connect or after the manager has
        // been dropped.
        return mBleManager == null;
    }

    //Connection handling
    public void connect(final Context context, final PeripheralChangeCallback callback, final SolroTroBleManager brBleManager) {
        // SolroTroBleManager is told before the status becomes Connecting; readiness, failure,
        // cancellation and loss of an established link each call onStopConnectingPeripheral to
        // balance it.
        brBleManager.onStartConnectingPeripheral(this);
        setConnectionStatus(BrConnectionStatus.Connecting);

        GattCallback gattCallback = new GattCallback() {
            @Override
            public void onDeviceReady() {
                setConnectionStatus(BrConnectionStatus.Connected);
                brBleManager.onStopConnectingPeripheral(getPeripheral());
            }

            @Override
            public void onDeviceDisconnected() {
                //If we were connected, we got disconnected
                if (getConnectionStatus() == BrConnectionStatus.Connected) {
                    // The manager can already be null here when disconnect ran first; then only
                    // the status update and notification remain.
                    if (mBleManager != null) {
                        mBleManager.close();
                        mBleManager = null;
                    }
                    setConnectionStatus(BrConnectionStatus.Disconnected);

                    brBleManager.onStopConnectingPeripheral(getPeripheral());
                }
            }

            @Override
            public void onDeviceConnectionFailed(int error) {
                if (mBleManager != null) {
                    mBleManager.close();
                    mBleManager = null;
                }
                setConnectionStatus(BrConnectionStatus.ConnectionFailed);
                brBleManager.onStopConnectingPeripheral(getPeripheral());
                // Only this path reports to the change callback; the status change itself has
                // already reached the plugin via setConnectionStatus.
                callback.onPeripheralConnectionError(getPeripheral(), error);
            }

            @Override
            public void onDataReceived(byte[] data) {
                callback.onDataReceived(getPeripheral(), data);
            }

            @Override
            public void onInvalidDataReceived() {
                // Invalid data tears the link down through disconnect instead of passing the bytes
                // on.
                disconnect();
            }

            @Override
            public void onConnectionCancelled() {
                if (mBleManager != null) {
                    mBleManager.close();
                    mBleManager = null;
                }
                setConnectionStatus(BrConnectionStatus.Disconnected);
                brBleManager.onStopConnectingPeripheral(getPeripheral());
            }
        };

        // The manager is built after the callback so the callback can be passed in, and
        // connectDevice is given this Peripheral as the target.
        mBleManager = new PeripheralBleManager(context, gattCallback);
        mBleManager.connectDevice(this);
    }

    public void send(byte[] data) {
        if(mBleManager != null) {
            // Without a manager the data is dropped and only an error is logged.
            mBleManager.writeData(data);
        }
        else {
            Log.e(TAG, "Could not send data - " + getSerialNumber());
        }
    }

    public void disconnect() {
        if (mBleManager != null) {
            // mBleManager is cleared before disconnectDevice, so callbacks that follow find no
            // manager to close and send no longer writes.
            PeripheralBleManager bleManager = mBleManager;
            mBleManager = null;
            bleManager.disconnectDevice();
        }
    }

    //export
    public Map<String, Object> toMap() {
        // Keys come from Constants; the advertisement entry is the broadcast's raw bytes and the
        // identifier is the device address.
        Map<String, Object> data = new HashMap<>();
        data.put(Constants.ARGUMENT_CONNECTION_STATUS, getConnectionStatusString());
        data.put(Constants.ARGUMENT_SMOOTHED_RSSI, getSmoothedRssi());
        data.put(Constants.ARGUMENT_SERIAL_INDEX, getSerialIndex());
        data.put(Constants.ARGUMENT_RSSI, getCurrentRssi());
        data.put(Constants.ARGUMENT_ADVERTISEMENT_DATA, meshAdvertisement.getAdvertisementData());
        data.put(Constants.ARGUMENT_IDENTIFIER, getDeviceAddress());
        data.put(Constants.ARGUMENT_CONNECTABLE, isConnectable());
        data.put(Constants.ARGUMENT_SEQUENTIAL_NUMBER, sequentialNumber);
        return data;
    }

    //Getters / Setters
    public int getSerialIndex() {
        return meshAdvertisement.getSerialIndex();
    }

    public String getSerialNumber() {
        // A serial index with its top bit set is negative here and formats as the empty string.
        return Util.serialToSerialNumber(meshAdvertisement.getSerialIndex());
    }

    private void setConnectionStatus(final BrConnectionStatus newStatus) {
        // Setting the current status again is ignored, so the plugin only hears about real
        // transitions.
        if(this.connectionStatus != newStatus) {
            Log.i(TAG, "setConnectionStatus(" + getSerialNumber() + ", " + newStatus.name() + ")");
            this.connectionStatus = newStatus;
            SolrotroDartSdkPlugin.getInstance().onPeripheralStatusChanged(this);
        }
    }

    public BrConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
    public String getConnectionStatusString() {
        return connectionStatus.name();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    private int getSmoothedRssi() {
        return smoothedRssi;
    }

    /**
     * Appends, drops the oldest beyond five, and with at least three samples stores the integer
     * mean without the lowest and highest: [-60, -70, -65, -80, -62] sorts to [-80, -70, -65, -62,
     * -60], the middle three sum to -197, and -197 / 3 truncates to -65. With one or two samples
     * the smoothed value is just the newest.
     */
    private void setCurrentRssi(int newRssi) {
        rssi.add(newRssi);
        while(rssi.size() > 5) {
            rssi.remove(0);
        }

        if(rssi.size() >= 3) {
            //Average the values without the lowest and the highest one
            List<Integer> sortedRssi = new ArrayList<>(this.rssi);
            Collections.sort(sortedRssi);
            int sum = 0;
            for(int i = 1; i < sortedRssi.size() -1; i++) {
                sum += sortedRssi.get(i);
            }
            smoothedRssi = sum / (sortedRssi.size() - 2);
        }
        else {
            smoothedRssi = newRssi;
        }
    }

    public int getCurrentRssi() {
        // The list is never empty, so this is always the newest reading.
        return rssi.get(rssi.size()-1);
    }

    public long getTimeStampMillis() {
        return timeStampMillis;
    }

    public BluetoothDevice getBluetoothDevice() {
        // Looks the device up through the adapter by address on every call.
        return SolroTroBleManager.getBluetoothAdapter().getRemoteDevice(getDeviceAddress());
    }

    /**
     * Returns the outer instance; inside the anonymous GattCallback, this would refer to the
     * callback instead.
     */
    public Peripheral getPeripheral() {
        return this;
    }


}
