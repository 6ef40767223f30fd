/*
 * Checks what the plugin answers once MainActivity has started with Bluetooth LE present, varying
 * the adapter and the permissions per test. It also checks what an engine answers when no activity
 * is attached. Queries, the adapter switch and an unknown method are each answered over the method
 * channel.
 */
package com.example.salvia_control_app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Test;

import java.util.List;

/** Jobs 1, 2, 4 and 13: the start, the queries, setBleOn and an unknown method. */
public class StartTest extends AppTest {

    @Test
    public void startRegistersAndAttachesThePlugin() {
        start(true, true, true);
        List<Object> status = call("getBleStatus", null);
        // Prints the reply and the recorded states to the run's output; the asserts do not depend
        // on it.
        System.out.println("Dart side: getBleStatus answers " + status + "; the state channel sent " + states);
        assertEquals(List.of("ReadyForScanning"), status);
        assertTrue(messenger.listenFromDart(STATE, null, states::add));
    }

    @Test
    public void anEngineThatNoActivityAttachesDetachesCleanly() {
        // start is not called here, so messenger is pointed at this engine's executor; after
        // destroy, getBleStatus answers notImplemented.
        FlutterEngine engine = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(engine);
        engine.destroy();
        messenger = engine.getDartExecutor();
        assertEquals(List.of("notImplemented"), call("getBleStatus", null));
    }

    @Test
    public void bluetoothOffAtStartIsTurnedOnAgain() {
        // The adapter starts off, is on again once startup finishes, and the status is then
        // ReadyForScanning.
        start(true, false, true);
        assertTrue(adapter.isEnabled());
        assertEquals(List.of("ReadyForScanning"), call("getBleStatus", null));
    }

    @Test
    public void queriesNeedNoPermission() {
        start(true, true, false);
        assertEquals(List.of(true), call("isBleAvailable", null));
        assertEquals(List.of(true), call("isBleOn", null));
        assertEquals(List.of(false), call("isPermissionGranted", null));
        // The status follows the adapter's state: TURNING_ON gives Initializing and OFF gives
        // BluetoothOff.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(List.of("Initializing"), call("getBleStatus", null));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of(false), call("isBleOn", null));
        assertEquals(List.of("BluetoothOff"), call("getBleStatus", null));
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertEquals(List.of(true), call("isPermissionGranted", null));
        // None of these queries sends a state event.
        assertEquals(List.of(), states);
    }

    @Test
    public void setBleOnTurnsTheAdapterOn() {
        start(true, true, true);
        // The adapter is switched off after startup, so only setBleOn can turn it back on; its
        // reply is null.
        shadowOf(adapter).setEnabled(false);
        assertEquals(asList((Object) null), call("setBleOn", null));
        assertTrue(adapter.isEnabled());
        assertEquals(List.of("ReadyForScanning"), call("getBleStatus", null));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        start(true, true, true);
        // A name the plugin does not handle gets notImplemented, whatever its arguments.
        assertEquals(List.of("notImplemented"), call("openValve", 3));
    }
}
