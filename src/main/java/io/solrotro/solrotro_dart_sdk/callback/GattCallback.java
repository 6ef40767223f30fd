/*
 * Connection and data events that Peripheral.connect implements for its PeripheralBleManager.
 */
package io.solrotro.solrotro_dart_sdk.callback;

public interface GattCallback {
    void onDeviceReady();
    void onDeviceDisconnected();
    void onDeviceConnectionFailed(int error);
    void onDataReceived(byte[] data);
    void onInvalidDataReceived();
    void onConnectionCancelled();
}
