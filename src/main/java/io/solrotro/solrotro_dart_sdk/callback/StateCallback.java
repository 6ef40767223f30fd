/*
 * Single-method listener that receives a Bluetooth state value as an int.
 */
package io.solrotro.solrotro_dart_sdk.callback;

public interface StateCallback {
    void onBluetoothStateChanged(int state);
}
