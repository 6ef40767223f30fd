/*
 * Runs MainActivity under Robolectric with the Bluetooth features, adapter state and permissions
 * that each test picks, then plays the Dart side of the plugin's two channels. start must come
 * first, because it fills controller, activity and messenger and hooks the recorders: states
 * collects what arrives on the state channel and toDart collects each method call the plugin sends
 * towards Dart. call sends a method and idles the main looper so that posted replies land before
 * the answer list is read. sent, field and sentMethods filter what was recorded. advertise,
 * answerConnect and adapterState inject scan results, GATT connections and adapter broadcasts
 * through the shadows.
 */
package com.example.salvia_control_app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Starts the app as it runs: MainActivity, the engine stand-in, the plugin; the test plays the Dart
 * side on the engine's messenger, the phone and the devices through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * call and start address these two exact channel names, one for method calls in both
     * directions and one for state events.
     */
    static final String METHODS = "plugins.solrotro.io/solrotro_dart_sdk/methods";
    static final String STATE = "plugins.solrotro.io/solrotro_dart_sdk/state";
    /**
     * The order matters: PermissionTest compares this array element by element with the
     * permissions the activity requested.
     */
    static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT};
    /**
     * The service and its two characteristics that answerConnect offers; ConnectionTest finds the
     * written bytes on WRITE and sends notifications from READ.
     */
    static final UUID BASE = UUID.fromString("00000001-acce-423c-93fd-0c07a0051858");
    static final UUID WRITE = UUID.fromString("00000002-acce-423c-93fd-0c07a0051858");
    static final UUID READ = UUID.fromString("00000003-acce-423c-93fd-0c07a0051858");
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which a central writes
     * to turn notifications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Three remote devices; ConnectionTest gives them serial indexes 31, 32 and 33 in this order.
     */
    static final String A = "AA:BB:CC:DD:EE:01";
    static final String B = "AA:BB:CC:DD:EE:02";
    static final String C = "AA:BB:CC:DD:EE:03";
    /**
     * 16-bit service UUIDs for advertise; 0xFEAA is the Eddystone UUID, and ScanTest expects its
     * data to go out under a separate method name.
     */
    static final int MESH = 0xFE12;
    static final int EDDYSTONE = 0xFEAA;

    /**
     * adapter is the one instance whose shadow start, StartTest and scanner() adjust.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Neither list is reset by the helpers; a test that wants only later calls clears toDart
     * itself.
     */
    final List<Object> states = new ArrayList<>();
    final List<MethodCall> toDart = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BinaryMessenger messenger;

    /**
     * Every setting has to be in place before setup(), which takes the activity through create,
     * start and resume; FEATURE_BLUETOOTH and FEATURE_BLUETOOTH_LE are both set from the one flag.
     */
    void start(boolean bluetoothLe, boolean on, boolean permitted) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, bluetoothLe);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(adapter).setEnabled(on);
        if (permitted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor();
        // Each event on STATE goes into states and each plugin call on METHODS goes into toDart,
        // in arrival order.
        messenger.listenFromDart(STATE, null, states::add);
        messenger.setDartListener(METHODS, toDart::add);
    }

    void startScanning() {
        start(true, true, true);
        // List.of cannot hold null, so asList builds the expected one-element list for a reply of
        // null.
        assertEquals(asList((Object) null), call("startScan", null));
        assertEquals(List.of("Scanning"), states);
    }

    /**
     * Dart's call on the method channel. The list gets the answer: the value, "error:" and its
     * code, or "notImplemented"; it stays empty while the call is parked.
     */
    List<Object> call(String method, Object arguments) {
        List<Object> answer = new ArrayList<>();
        messenger.callFromDart(METHODS, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.add("error:" + errorCode);
            }

            @Override
            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        // Without this idle, replies posted to the main looper would not yet be in the list when
        // it is returned.
        idle();
        return answer;
    }

    /** The arguments of each call of this name that the plugin made towards Dart. */
    @SuppressWarnings("unchecked")
    <T> List<T> sent(String method) {
        // The cast is unchecked: a wrong T only fails, with a ClassCastException, where an element
        // is used.
        return toDart.stream().filter(c -> c.method.equals(method)).map(c -> (T) c.arguments).collect(Collectors.toList());
    }

    /** One key of each map sent towards Dart under this method name. */
    List<Object> field(String method, String key) {
        // A map that lacks the key contributes null, so the list length still equals the number of
        // calls.
        return this.<Map<String, Object>>sent(method).stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    List<Object> sentMethods() {
        // Names of all recorded calls in the order sent, used to assert the exact sequence.
        return toDart.stream().map(c -> c.method).collect(Collectors.toList());
    }

    void idle() {
        // Runs only the tasks already due on the paused main looper and leaves its clock where it
        // is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long millis) {
        // Moves the main looper's clock forward and runs each task that comes due on the way, with
        // no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The BLE library and the expiry check go by the wall clock: sleep between idles of the main looper. */
    void settle(long millis) throws InterruptedException {
        // Idling every 20 ms of real time lets work posted from other threads reach the main
        // looper while it is still running; the final idle picks up whatever arrived during the
        // last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    ShadowBluetoothLeScanner scanner() {
        // Tests count getScanCallbacks() to tell whether a scan is running: one callback while
        // scanning, none after a stop.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    void adapterState(int state) {
        // Sends the broadcast the system sends on an adapter change; the idle delivers it to
        // receivers registered on the main looper.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /** 12 bytes of mesh broadcast (byte 0 = 0x03), with the serial index and flags, then extra bytes. */
    public static byte[] mesh(int serialIndex, int flags, int... extra) {
        // Twelve fixed bytes come first, so mesh(31, 0x08, 7) is 13 bytes long.
        byte[] data = new byte[12 + extra.length];
        data[0] = 0x03;
        data[2] = 0x34;
        data[3] = 0x12;
        data[4] = (byte) flags;
        for (int i = 0; i < 4; i++) {
            // Serial index little-endian in bytes 5 to 8: 31 gives 1F 00 00 00.
            data[5 + i] = (byte) (serialIndex >> (8 * i));
        }
        data[9] = 1;
        data[10] = 2;
        data[11] = -3;
        for (int i = 0; i < extra.length; i++) {
            // Only the low byte of each extra value is kept.
            data[12 + i] = (byte) extra[i];
        }
        return data;
    }

    /** One advertisement reaching every scan callback: the service's 16-bit UUID and its service data. */
    void advertise(String address, int rssi, int service, byte[] data) {
        // Two AD structures: type 0x03 (complete list of 16-bit service UUIDs) holding the UUID,
        // then type 0x16 (16-bit service data) holding the UUID and the data, both UUIDs
        // little-endian.
        byte[] record = new byte[8 + data.length];
        // The second length byte counts the type byte, the two UUID bytes and the data: 12 bytes
        // of mesh data give 15, and the record is 20 bytes long.
        byte[] head = {3, 0x03, (byte) service, (byte) (service >> 8), (byte) (data.length + 3), 0x16, (byte) service, (byte) (service >> 8)};
        System.arraycopy(head, 0, record, 0, 8);
        System.arraycopy(data, 0, record, 8, data.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        // The callbacks are copied first because a callback can stop or restart the scan, which
        // changes the scanner's set during the loop.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // The most recent GATT is taken because each connect attempt to the address adds another
        // one.
        return gatts.get(gatts.size() - 1);
    }

    /** The device answers the connect: its service with the write and notify characteristics. */
    BluetoothGattCharacteristic answerConnect(String address) throws InterruptedException {
        // Builds the device's GATT table: WRITE accepts writes without response, READ can notify
        // and carries the CCCD, and notifications on READ are allowed before the connection is
        // signalled.
        BluetoothGatt gatt = gatt(address);
        BluetoothGattService service = new BluetoothGattService(BASE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).notifyConnection(address);
        // Gives the plugin real time to finish its post-connection work; ConnectionTest expects
        // Connected for both devices after these calls.
        settle(800);
        return read;
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value. A HashMap compares equal to any map with the same
     * entries, so the result can be checked against maps the plugin sent.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
