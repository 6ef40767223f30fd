/*
 * Manages one peripheral's BLE link on top of the Nordic BleManager. connectDevice queues a
 * connect request with retries and a timeout. During setup the library calls
 * isRequiredServiceSupported to find the connection service and its read and write
 * characteristics, then initialize subscribes to notifications on the read characteristic.
 * Readiness, received bytes, invalidation, failures and cancellations go to the GattCallback given
 * at construction, and writeData sends bytes on the write characteristic. mConnectRequest is
 * non-null while a connect is pending, so disconnectDevice and the fail handler can tell a
 * cancelled connect from a failed one.
 */
package io.solrotro.solrotro_dart_sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import io.solrotro.solrotro_dart_sdk.Constants;
import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;
import io.solrotro.solrotro_dart_sdk.callback.BleManagerCallback;
import io.solrotro.solrotro_dart_sdk.callback.GattCallback;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;

/**
 * Peripheral BLE Manager, handling the bluetooth manager and its own callbacks
 */
class PeripheralBleManager extends BleManager {

    private final String TAG = "BRPeripheralBleManager";
    private BluetoothGattService mConnectionService;
    private BluetoothGattCharacteristic mConnectionReadCharacteristic, mConnectionWriteCharacteristic;
    /**
     * Set by connectDevice and cleared by its done or fail handler or by disconnectDevice;
     * non-null means a connect is still pending.
     */
    private ConnectRequest mConnectRequest;
    /**
     * Receives every event this manager reports upward.
     */
    private final GattCallback gattCallback;

    public PeripheralBleManager(final Context context, GattCallback gattCallback) {
        super(context);
        this.gattCallback = gattCallback;
    }

    @Override
    public void log(int priority, int messageRes, Object... params) {
        super.log(priority, messageRes, params);
    }

    @Override
    public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Data data, int writeType) {
        // Declared public here so code outside the manager can call it; it only delegates to the
        // library.
        return super.writeCharacteristic(characteristic, data, writeType);
    }


    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {

            @Override
            protected void onDeviceReady() {
                // Device ready is called when initialize is done
                Log.i(TAG, "onDeviceReady()");
                super.onDeviceReady();
                // Forwarded only after the library's own ready handling has run.
                gattCallback.onDeviceReady();
            }

            @Override
            protected void initialize() {
                // Reached only after isRequiredServiceSupported returned true, so the read
                // characteristic is set here.
                setNotificationCallback(mConnectionReadCharacteristic)
                        .with(new BleManagerCallback() {
                            @Override
                            public void onDataReceived(BluetoothDevice device, Data data) {
                                // Notifications whose value is null are dropped rather than
                                // forwarded.
                                if (data.getValue() != null) {
                                   gattCallback.onDataReceived(data.getValue());
                                }
                            }

                            @Override
                            public void onDataSent(BluetoothDevice device, Data data) {

                            }

                            @Override
                            public void onInvalidDataReceived(BluetoothDevice device, Data data) {
                                Log.i(TAG, "onInvalidDataReceived()");
                                gattCallback.onInvalidDataReceived();
                            }
                        });
                enableNotifications(mConnectionReadCharacteristic)
                        .enqueue();
            }

            @Override
            public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                boolean hasService = false;
                // Both characteristics must be present for a true result; the library treats a
                // false result as an unsupported device.
                mConnectionService = gatt.getService(Constants.BASE_CONNECTION_UUID);
                if (mConnectionService != null) {
                    mConnectionReadCharacteristic = mConnectionService.getCharacteristic(Constants.READ_CONNECTION_UUID);
                    mConnectionWriteCharacteristic = mConnectionService.getCharacteristic(Constants.WRITE_CONNECTION_UUID);
                }

                if (mConnectionReadCharacteristic != null && mConnectionWriteCharacteristic != null) {
                    hasService = true;
                }
                return hasService;
            }


            @Override
            protected void onServicesInvalidated() {
                Log.i(TAG, "onServicesInvalidated()");
                // Reported as a disconnection, then the references are cleared so the next service
                // discovery must find them again.
                gattCallback.onDeviceDisconnected();
                mConnectionReadCharacteristic = null;
                mConnectionWriteCharacteristic = null;
                mConnectionService = null;
            }
        };
    }

    public void writeData(byte[] data) {
        // A no-response write; a failure is only logged and the caller is not told.
        writeCharacteristic(mConnectionWriteCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .fail((device, status) -> {
                            Log.i(TAG, "Couldn't send Message");
                        }
                )
                .enqueue();
    }

    /**
     * With a connection timeout of 10, the request is bounded at 10 * 1000 = 10000 ms.
     */
    public void connectDevice(Peripheral peripheral) {
        // retry(2, 500) allows up to two more attempts, 500 ms apart, before fail runs. The
        // connection timeout (seconds) bounds the whole request.
        mConnectRequest = connect(peripheral.getBluetoothDevice())
                .retry(2, 500)
                .timeout(SolrotroDartSdkPlugin.getInstance().getConnectionTimeout() * 1000L)
                .done(device -> {
                    // Clearing marks the connect as finished, so a later disconnectDevice takes
                    // the disconnect path.
                    mConnectRequest = null;
                })
                .fail((device, status) -> {
                    // Non-null means the connect failed on its own; disconnectDevice sets the
                    // field to null before cancelling, which lands in the else branch.
                    if (mConnectRequest != null) {
                        Log.i(TAG, "Connection Failed");
                        // Refresh gatt cache if we failed connecting
                        refreshDeviceCache()
                                .enqueue();
                        gattCallback.onDeviceConnectionFailed(status);
                    } else {
                        gattCallback.onConnectionCancelled();
                        // Disconnection was called while connecting, no mConnectRequest
                    }
                    mConnectRequest = null;
                });
        mConnectRequest.enqueue();
    }

    public void disconnectDevice() {
        // A connect still pending is cancelled and the manager closed without sending a disconnect
        // request.
        if (mConnectRequest != null) {
            Log.i(TAG, "Cancel pending connection");
            mConnectRequest.cancelPendingConnection();
            mConnectRequest = null;
            close();
        } else {
            disconnect()
                    .done(device -> {
                        Log.i(TAG, "Disconnected device " + device.getAddress());
                        // close() runs whether the disconnect completes or fails, as the
                        // peripheral no longer holds this manager.
                        close();
                    })
                    .fail((device, status) -> {
                        Log.i(TAG, "Disconnection failed device " + device.getAddress());
                        close();
                    })
                    .enqueue();
        }
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // Returning true asks the library to refresh the GATT cache at every disconnection, so
        // services are rediscovered on the next connection.
        return true;
    }
}
