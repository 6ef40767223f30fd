package com.example.salvia_control_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Job 12. Android creates the manifest's InitializationProvider as the process starts, and that
 * starts ProcessLifecycleOwner; it is one for the process, so this class runs alone in its JVM.
 */
public class LifecycleTest extends AppTest {
    @Test
    public void pauseStopsScanningAndDropsPeripheralsResumeScansAgain() throws InterruptedException {
        Robolectric.setupContentProvider(InitializationProvider.class, BuildConfig.APPLICATION_ID + ".androidx-startup");
        start(true, true, true);
        Lifecycle process = ProcessLifecycleOwner.get().getLifecycle();
        assertEquals(Lifecycle.State.RESUMED, process.getCurrentState());
        call("startScan", null);
        advertise(A, -60, MESH, mesh(31, 0));
        advertise(B, -60, MESH, mesh(32, 0));
        // 32 is the first peripheral the list iterates; its disconnect removes it from the list.
        call("BRConnectPeripheral", 32);
        answerConnect(B);

        controller.pause();
        idleFor(1000);
        settle(300);
        assertEquals(Lifecycle.State.STARTED, process.getCurrentState());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(List.of("Connecting", "Connected", "Disconnected"), field("BRPeripheralConnectionStatusChanged", "connectionStatus"));
        assertEquals(List.of(32, 31), field("BRPeripheralNotAvailable", "serialIndex"));

        controller.resume();
        // The restart waits out the 8 s block that the scan's start set.
        idleFor(7000);
        assertEquals(Lifecycle.State.RESUMED, process.getCurrentState());
        assertEquals(1, scanner().getScanCallbacks().size());
    }
}
