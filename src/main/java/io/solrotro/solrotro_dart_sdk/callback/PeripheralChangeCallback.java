/*
 * Listener for Peripheral changes; Peripheral.connect forwards received bytes via onDataReceived
 * and failed connections via onPeripheralConnectionError.
 */
package io.solrotro.solrotro_dart_sdk.callback;

import io.solrotro.solrotro_dart_sdk.model.Peripheral;

public interface PeripheralChangeCallback {
    void onPeripheralAdd(Peripheral peripheral);
    void onPeripheralUpdate(Peripheral peripheral);
    void onPeripheralDelete(Peripheral peripheral);
    void onPeripheralStatusChanged(Peripheral peripheral);
    void onDataReceived(Peripheral peripheral, byte[] data);
    void onPeripheralConnectionError(Peripheral peripheral, int error);
}
