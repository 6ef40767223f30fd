/*
 * Connects to peripherals found in mesh advertisements, writes to them, receives notifications
 * from them and disconnects them, checking the calls sent towards Dart and the bytes written on
 * the shadow GATT objects. startAndSee starts scanning and advertises address i with serial index
 * 31 + i, so A, B and C become 31, 32 and 33, and every call here addresses peripherals by those
 * indexes.
 */
package com.example.salvia_control_app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Jobs 7 to 10 and the connection timeout of job 3, on two devices at once; connected ones never expire. */
public class ConnectionTest extends AppTest {
    static final String STATUS = "BRPeripheralConnectionStatusChanged";

    /**
     * Built with args, so it equals the HashMap the plugin sends whatever the key order.
     */
    static Map<String, Object> status(int serialIndex, String connectionStatus) {
        return args("serialIndex", serialIndex, "connectionStatus", connectionStatus);
    }

    void startAndSee(String... addresses) {
        startScanning();
        for (int i = 0; i < addresses.length; i++) {
            advertise(addresses[i], -60, MESH, mesh(31 + i, 0));
        }
    }

    @Test
    public void connectWriteReceiveAndDisconnectTwoDevices() throws InterruptedException {
        startAndSee(A, B, C);
        // 99 matches no seen peripheral, so the answer is false; asking again for 31 while it
        // connects is also false.
        assertEquals(List.of(false), call("BRConnectPeripheral", 99));
        assertEquals(List.of(true), call("BRConnectPeripheral", 31));
        assertEquals(List.of(false), call("BRConnectPeripheral", 31));
        assertEquals(List.of(true), call("BRConnectPeripheral", 32));
        BluetoothGattCharacteristic readA = answerConnect(A);
        BluetoothGattCharacteristic readB = answerConnect(B);
        assertEquals(List.of(status(31, "Connecting"), status(32, "Connecting"), status(31, "Connected"), status(32, "Connected")), sent(STATUS));
        // A peripheral that is already connected refuses a second connect.
        assertEquals(List.of(false), call("BRConnectPeripheral", 32));
        // With a 1 s peripheral timeout, real time for the wall-clock check plus looper time for
        // the scheduled check lets only C (33) expire; the connected A and B stay.
        call("setPeripheralTimeout", 1);
        settle(1100);
        idleFor(1000);
        assertEquals(List.of(33), field("BRPeripheralNotAvailable", "serialIndex"));

        assertEquals(List.of(true), call("BRPeripheralTx", args("serialIndex", 31, "data", new byte[]{1, 2})));
        // Settling between writes lets each one reach its GATT before the next call, so each
        // device's latest written bytes are its own.
        settle(100);
        assertEquals(List.of(true), call("BRPeripheralTx", args("serialIndex", 32, "data", new byte[]{3})));
        settle(100);
        assertEquals(List.of(false), call("BRPeripheralTx", args("serialIndex", 99, "data", new byte[]{4})));
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt(A)).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{3}, shadowOf(gatt(B)).getLatestWrittenBytes());
        BluetoothGattCharacteristic write = gatt(A).getService(BASE).getCharacteristic(WRITE);
        // The write characteristic is expected to use write without response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, write.getWriteType());

        // B notifies before A, so the two BRPeripheralRx calls come in the order 32 then 31.
        notify(gatt(B), readB, new byte[]{7});
        notify(gatt(A), readA, new byte[]{8, 9});
        List<Map<String, Object>> rx = sent("BRPeripheralRx");
        assertEquals(asList(32, 31), asList(rx.get(0).get("serialIndex"), rx.get(1).get("serialIndex")));
        assertArrayEquals(new byte[]{7}, (byte[]) rx.get(0).get("data"));
        assertArrayEquals(new byte[]{8, 9}, (byte[]) rx.get(1).get("data"));

        // Clearing makes the next asserts see only what the disconnect sends.
        toDart.clear();
        assertEquals(List.of(false), call("BRDisconnectPeripheral", 99));
        assertEquals(List.of(true), call("BRDisconnectPeripheral", 31));
        settle(300);
        assertEquals(List.of(status(31, "Disconnected")), sent(STATUS));
        // A disconnected peripheral is also reported as no longer available, and writing to it now
        // answers false.
        assertEquals(List.of(31), field("BRPeripheralNotAvailable", "serialIndex"));
        assertEquals(List.of(false), call("BRPeripheralTx", args("serialIndex", 31, "data", new byte[]{4})));
    }

    void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) throws InterruptedException {
        // Calls the GATT callback directly as a device notification would, using the
        // three-argument form that passes the value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        settle(100);
    }

    @Test
    public void disconnectWhileConnectingCancelsTheAttempt() throws InterruptedException {
        startAndSee(A);
        call("BRConnectPeripheral", 31);
        // A disconnect during the connect still answers true, gives the status Disconnected and
        // closes the GATT.
        assertEquals(List.of(true), call("BRDisconnectPeripheral", 31));
        settle(300);
        assertEquals(List.of(status(31, "Connecting"), status(31, "Disconnected")), sent(STATUS));
        assertEquals(List.of("BRPeripheralGetAvailable", "BRAdvertisementReceived", STATUS, STATUS, "BRPeripheralNotAvailable"), sentMethods());
        assertTrue(shadowOf(gatt(A)).isClosed());
    }

    @Test
    public void anUnansweredConnectionFailsAfterTheConnectionTimeout() throws InterruptedException {
        startAndSee(A);
        // The connection timeout is given in seconds: 2 here.
        assertEquals(asList((Object) null), call("setConnectionTimeout", 2));
        call("BRConnectPeripheral", 31);
        // At about 1.5 s only Connecting has been sent; by about 2.3 s the attempt has failed, the
        // peripheral has been dropped, and connecting to 31 again answers false.
        settle(1500);
        assertEquals(List.of(status(31, "Connecting")), sent(STATUS));
        settle(800);
        assertEquals(List.of(status(31, "Connecting"), status(31, "ConnectionFailed")), sent(STATUS));
        assertEquals(List.of(31), field("BRPeripheralNotAvailable", "serialIndex"));
        assertEquals(List.of(false), call("BRConnectPeripheral", 31));
    }
}
