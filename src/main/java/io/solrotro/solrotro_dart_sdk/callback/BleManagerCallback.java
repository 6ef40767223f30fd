/*
 * Merges the BLE library's ProfileDataCallback and DataSentCallback into one listener, redeclaring
 * their received, invalid and sent data methods for a single implementer.
 */
package io.solrotro.solrotro_dart_sdk.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public interface BleManagerCallback extends ProfileDataCallback, DataSentCallback {
    @Override
    void onDataReceived(BluetoothDevice device, Data data);

    @Override
    void onInvalidDataReceived(BluetoothDevice device, Data data);

    @Override
    void onDataSent(BluetoothDevice device, Data data);
}
