/*
 * Feeds advertisements, scan failures, adapter broadcasts and clock steps into a running scan and
 * checks what reaches Dart. It also drives SolroTroBleManager directly to check when it pauses and
 * continues. Most tests begin with startScanning, so states opens with Scanning and one scan
 * callback is registered.
 */
package com.example.salvia_control_app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import io.solrotro.solrotro_dart_sdk.SolroTroBleManager;
import io.solrotro.solrotro_dart_sdk.model.Peripheral;
import io.solrotro.solrotro_dart_sdk.model.SolroTroMeshBroadcast;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/** Jobs 6, 11 and 16, and peripheral expiry (job 3). */
public class ScanTest extends AppTest {
    static final String ADVERTISEMENT = "BRAdvertisementReceived";

    @Test
    public void advertisementsReachDartAndMakePeripherals() {
        startScanning();
        // Expected flow: a new serial index gives BRPeripheralGetAvailable, then the
        // advertisement; a known one gives BRPeripheralChanged, then the advertisement. The
        // 11-byte mesh data is passed on but changes no peripheral, and Eddystone data goes out
        // under its own method.
        advertise(A, -60, MESH, mesh(31, 0x08, 7));
        advertise(B, -50, MESH, mesh(40, 0));
        advertise(A, -70, MESH, mesh(31, 0x08));
        advertise(B, -40, MESH, new byte[11]);
        advertise(B, -40, EDDYSTONE, new byte[]{0x10, 1});
        assertEquals(List.of("BRPeripheralGetAvailable", ADVERTISEMENT, "BRPeripheralGetAvailable", ADVERTISEMENT,
                "BRPeripheralChanged", ADVERTISEMENT, ADVERTISEMENT, "BREddystoneAdvertisementReceived"), sentMethods());
        // Only the four mesh advertisements are numbered, from 0; the Eddystone one carries no
        // sequentialNumber.
        assertEquals(List.of(0, 1, 2, 3), field(ADVERTISEMENT, "sequentialNumber"));
        Map<String, Object> first = this.<Map<String, Object>>sent(ADVERTISEMENT).get(0);
        assertEquals(asList(-60, A, true), asList(first.get("rssi"), first.get("identifier"), first.get("connectable")));
        assertArrayEquals(mesh(31, 0x08, 7), (byte[]) first.get("advertisementData"));
        assertEquals(List.of(31, 40), field("BRPeripheralGetAvailable", "serialIndex"));

        Map<String, Object> changed = this.<Map<String, Object>>sent("BRPeripheralChanged").get(0);
        assertArrayEquals(mesh(31, 0x08), (byte[]) changed.remove("advertisementData"));
        // The status of a peripheral that was never connected is Disconnected.
        assertEquals(args("connectionStatus", "Disconnected", "smoothedRssi", -70, "serialIndex", 31, "rssi", -70,
                "identifier", A, "connectable", true, "sequentialNumber", 2), changed);

        Map<String, Object> eddystone = this.<Map<String, Object>>sent("BREddystoneAdvertisementReceived").get(0);
        assertArrayEquals(new byte[]{0x10, 1}, (byte[]) eddystone.remove("advertisementData"));
        assertEquals(args("rssi", -40, "identifier", B, "connectable", true), eddystone);
    }

    @Test
    public void smoothedRssiDropsTheExtremesOfTheLastFive() {
        startScanning();
        // The first advertisement creates the peripheral, so the five later ones give the five
        // values. Traced: two readings give the latest, -80; three drop -90 and -70 and leave -80;
        // four leave (-80 - 70) / 2 = -75; five leave -215 / 3 = -71; the last five leave (-70 -
        // 65 - 60) / 3 = -65.
        for (int rssi : new int[]{-90, -80, -70, -65, -60, -50}) {
            advertise(A, rssi, MESH, mesh(31, 0));
        }
        assertEquals(List.of(-80, -80, -75, -71, -65), field("BRPeripheralChanged", "smoothedRssi"));
    }

    void failScan(int times) {
        for (int i = 0; i < times; i++) {
            // Copied because a failure handler may restart the scan and swap the callbacks; the
            // idle lets the plugin react to each round.
            for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            idle();
        }
    }

    @Test
    public void fiveScanFailuresInARowAreABluetoothError() {
        startScanning();
        // Four failures, then an off/on cycle, which resets the count: the idleFor(8000) lets the
        // restarted scan begin, and four more failures are no error. Only the fifth in a row gives
        // BluetoothError.
        failScan(4);
        adapterState(BluetoothAdapter.STATE_OFF);
        adapterState(BluetoothAdapter.STATE_ON);
        idleFor(8000);
        failScan(4);
        assertEquals(List.of("Scanning", "BluetoothOff", "ReadyForScanning", "Scanning"), states);
        failScan(2);
        assertEquals(List.of("Scanning", "BluetoothOff", "ReadyForScanning", "Scanning", "BluetoothError"), states);
    }

    @Test
    public void aScanWithoutResultsRestartsAfterTenSeconds() {
        startScanning();
        Set<ScanCallback> first = new HashSet<>(scanner().getScanCallbacks());
        // At 9990 ms the same callback is registered; 20 ms later it has been replaced. Once a
        // result has arrived, 20 s pass with no replacement.
        idleFor(9990);
        assertEquals(first, scanner().getScanCallbacks());
        idleFor(20);
        Set<ScanCallback> second = new HashSet<>(scanner().getScanCallbacks());
        assertNotEquals(first, second);
        advertise(A, -60, MESH, mesh(31, 0));
        idleFor(20000);
        assertEquals(second, scanner().getScanCallbacks());
    }

    @Test
    public void silentPeripheralsExpireUnlessTheTimeoutIsZero() throws InterruptedException {
        startScanning();
        // Timeout of 1 s: A is heard 0.6 s before B, so after the first wait only 31 has expired
        // and B follows in the next. A timeout of 0 lets A stay past 4 s.
        assertEquals(asList((Object) null), call("setPeripheralTimeout", 1));
        advertise(A, -60, MESH, mesh(31, 0));
        settle(600);
        advertise(B, -60, MESH, mesh(40, 0));
        settle(600);
        idleFor(1000);
        assertEquals(List.of(31), field("BRPeripheralNotAvailable", "serialIndex"));
        settle(600);
        idleFor(1000);
        assertEquals(List.of(31, 40), field("BRPeripheralNotAvailable", "serialIndex"));

        call("setPeripheralTimeout", 0);
        advertise(A, -60, MESH, mesh(31, 0));
        settle(1200);
        idleFor(3000);
        assertEquals(List.of(31, 40), field("BRPeripheralNotAvailable", "serialIndex"));
    }

    @Test
    public void adapterStatesReachDartOnceAndRestartTheScan() {
        startScanning();
        advertise(A, -60, MESH, mesh(31, 0));
        // Dropping to TURNING_OFF already reports 31 as no longer available, and OFF removes the
        // scan.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(List.of(31), field("BRPeripheralNotAvailable", "serialIndex"));
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        adapterState(BluetoothAdapter.STATE_OFF);
        adapterState(BluetoothAdapter.STATE_TURNING_ON);
        adapterState(BluetoothAdapter.STATE_ON);
        // Within 8 s of the scan's start, the restart waits for the block to lift.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        idleFor(8000);
        // The five broadcasts give four state events; the final Scanning comes from the scan
        // restart.
        assertEquals(List.of("Scanning", "BluetoothOff", "BluetoothOff", "Initializing", "ReadyForScanning", "Scanning"), states);
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void aSecondStartScanReplacesTheRunningScan() {
        startScanning();
        // The second startScan stops the first scan at once, and the replacement only registers
        // once the 8 s block has passed.
        call("startScan", null);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        idleFor(8000);
        assertEquals(1, scanner().getScanCallbacks().size());
        advertise(A, -60, MESH, mesh(31, 0));
        assertEquals(List.of(0), field(ADVERTISEMENT, "sequentialNumber"));
    }

    @Test
    public void theManagerPausesAndContinuesOnlyWhileNoPeripheralConnects() {
        start(true, true, true);
        List<Integer> codes = new ArrayList<>();
        List<ScanResult> batch = new ArrayList<>();
        // codes records each number the manager reports; the sequence expected at the end is
        // asserted as recorded, in order.
        SolroTroBleManager manager = new SolroTroBleManager(codes::add);
        manager.init(app);
        // A 5 s report delay with hardware batching off holds results for batches; the assert
        // after pauseScan expects the held result for A to have been delivered by then.
        manager.startScan(null, new ScanSettings.Builder().setReportDelay(5000).setUseHardwareBatchingIfSupported(false).build(),
                new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        batch.addAll(results);
                    }
                });
        assertEquals(1, scanner().getScanCallbacks().size());
        advertise(A, -60, MESH, mesh(31, 0));
        manager.pauseScan();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(List.of(A), batch.stream().map(r -> r.getDevice().getAddress()).collect(Collectors.toList()));
        manager.continueScan();
        assertEquals(1, scanner().getScanCallbacks().size());

        Peripheral peripheral = new Peripheral(A, SolroTroMeshBroadcast.fromAdvertisementData(mesh(31, 0)), -60, true, 0);
        // While a peripheral is connecting, none of pause, continue or continue-with-delay leaves
        // a scan running; once it stops connecting, continueScanWithDelay registers one again.
        manager.onStartConnectingPeripheral(peripheral);
        manager.pauseScan();
        manager.continueScan();
        manager.continueScanWithDelay();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        manager.onStopConnectingPeripheral(peripheral);
        manager.continueScanWithDelay();
        assertEquals(1, scanner().getScanCallbacks().size());

        // A repeated stopScan is accepted, and continueScan after a stop starts nothing.
        manager.stopScan();
        manager.stopScan();
        manager.continueScan();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(List.of(34, 34, 34, 12, 34), codes);
    }
}
