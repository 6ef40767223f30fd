/*
 * Holds the shared keys, numbers and identifiers for the Flutter plugin: the string keys of the
 * argument maps sent to Flutter, the permission-check method name, timing values, UUIDs, and the
 * BleStatus values whose names become the state strings Flutter receives.
 */
package io.solrotro.solrotro_dart_sdk;

import java.util.UUID;

public class Constants {

    /**
     * Map keys in the payloads passed to Flutter over the method channel; the Dart side reads the
     * same strings, so renaming one changes the message format.
     */
    public static final String ARGUMENT_SMOOTHED_RSSI = "smoothedRssi";
    public static final String ARGUMENT_RSSI = "rssi";
    public static final String ARGUMENT_DATA = "data";
    public static final String ARGUMENT_SERIAL_INDEX = "serialIndex";
    public static final String ARGUMENT_IDENTIFIER = "identifier";
    public static final String ARGUMENT_CONNECTION_STATUS = "connectionStatus";
    public static final String ARGUMENT_ADVERTISEMENT_DATA = "advertisementData";
    public static final String ARGUMENT_CONNECTABLE = "connectable";
    public static final String ARGUMENT_SEQUENTIAL_NUMBER = "sequentialNumber";
    /**
     * Answered without a permission check, because the plugin routes this call to its
     * permission-free path.
     */
    public static final String METHOD_CALL_CHECK_PERMISSION = "isPermissionGranted";
    public static final int DELAY_EXPIRE_CHECK = 1000;
    public static final long DELAY_BLE_1S = 1000;
    public static final int DELAY_BLE_SCANNER = 8000;
    public static final int DELAY_BLE_SCANNER_RESTART_TIMEOUT = 10000;
    public static final UUID BASE_CONNECTION_UUID = UUID.fromString("00000001-acce-423c-93fd-0c07a0051858");
    public static final UUID WRITE_CONNECTION_UUID = UUID.fromString("00000002-acce-423c-93fd-0c07a0051858");
    public static final UUID READ_CONNECTION_UUID = UUID.fromString("00000003-acce-423c-93fd-0c07a0051858");
    /**
     * Kept as strings and parsed into ParcelUuid on each scan result to look up service data by
     * this key.
     */
    public static final String SERVICE_UUID = "0000fe12-0000-1000-8000-00805f9b34fb";
    public static final String EDDYSTONE_UUID = "0000feaa-0000-1000-8000-00805f9b34fb";

    /**
     * Status of the bluetooth on Android
     */

    enum BleStatus {
        /**
         * parseState sends name() of these constants, so the identifiers themselves are the wire
         * values.
         */
        Unknown,
        Initializing,
        BluetoothUnsupported,
        AccessDenied,
        BluetoothOff,
        Scanning,
        ReadyForScanning,
        PermissionGranted,
        PermissionRequested,
        BluetoothError
    }
}
