/*
 * Runs the plugin without its permissions and answers the activity's request by hand, calling
 * onRequestPermissionsResult with request code 3232. Calls made while the request is open wait in
 * their answer lists, and the asserts check their replies once the result comes in.
 */
package com.example.salvia_control_app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Job 5: a call that needs permissions is parked, the dialog asked for once, then run or refused. */
public class PermissionTest extends AppTest {
    /**
     * 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, one per requested
     * permission.
     */
    static final int[] GRANTED = {0, 0, 0, 0};
    static final int[] DENIED = {-1, -1, -1, -1};

    @Test
    public void grantedRunsTheParkedCall() {
        start(true, true, false);
        List<Object> connect = call("BRConnectPeripheral", 99);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3232, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // A second call that needs permissions also waits, and no new dialog opens: the last
        // request stays the same object.
        List<Object> scan = call("startScan", null);
        // A query answers at once while the request is open.
        assertEquals(List.of(true), call("isBleOn", null));
        assertEquals(List.of(), scan);
        assertEquals(List.of("PermissionRequested"), states);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // The permissions are granted in the shadow as well, so checks made after the result see
        // them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(3232, PERMISSIONS, GRANTED);
        idle();
        assertEquals(List.of("PermissionRequested", "PermissionGranted", "Scanning"), states);
        assertEquals(asList((Object) null), scan);
        // The waiting connect then runs, and answers false because no peripheral 99 exists.
        assertEquals(List.of(false), connect);
        assertEquals(1, scanner().getScanCallbacks().size());
        // Once the activity detaches for a configuration change, a call still checks the permissions.
        SolrotroDartSdkPlugin.getInstance().onDetachedFromActivityForConfigChanges();
        // The call answers false at once instead of waiting for a dialog.
        assertEquals(List.of(false), call("BRConnectPeripheral", 99));
    }

    @Test
    public void refusedDeniesAccessAndStopsScanning() {
        start(true, true, true);
        call("startScan", null);
        // Revoking while scanning makes the next startScan ask again.
        shadowOf(app).denyPermissions(PERMISSIONS);
        List<Object> parked = call("startScan", null);
        assertEquals(3232, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3232, PERMISSIONS, DENIED);
        idle();
        assertEquals(List.of("Scanning", "PermissionRequested", "AccessDenied", "ReadyForScanning"), states);
        assertEquals(List.of("error:errorPermissionDeclined"), parked);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // A result under another request code changes nothing: states keeps its four entries.
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertEquals(4, states.size());

        // An interrupted request answers with empty arrays: a refusal too.
        parked = call("startScan", null);
        activity.onRequestPermissionsResult(3232, new String[0], new int[0]);
        idle();
        assertEquals(List.of("PermissionRequested", "AccessDenied"), states.subList(4, states.size()));
        assertEquals(List.of("error:errorPermissionDeclined"), parked);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }
}
