package com.example.salvia_control_app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** Job 2 on a phone without Bluetooth LE, in a process of its own as the app would have. */
public class WithoutBluetoothLeTest extends AppTest {

    @Test
    public void theAppStartsAndEveryCallAnswersNotAvailable() {
        start(false, true, true);
        for (String method : asList("getBleStatus", "isBleAvailable", "isBleOn", "startScan", "BRConnectPeripheral", "unknown")) {
            assertEquals(method, List.of("error:errorBleNotAvailable"), call(method, 1));
        }
    }
}
