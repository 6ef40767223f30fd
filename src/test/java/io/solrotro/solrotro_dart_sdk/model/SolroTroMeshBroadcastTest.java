/*
 * Checks how SolroTroMeshBroadcast parses a mesh advertisement payload: its length and first-byte
 * checks, its little-endian fields, an optional device-type byte and five single-bit flags.
 * Payloads come from a shared mesh(serial, flags[, type]) builder, so the indexes changed here
 * follow that builder's layout.
 */
package io.solrotro.solrotro_dart_sdk.model;

import static com.example.salvia_control_app.AppTest.mesh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

/** Job 15: the mesh broadcast parser. */
public class SolroTroMeshBroadcastTest {
    /**
     * All four serial bytes differ, so any byte-order mistake changes the parsed value.
     */
    static final int SERIAL_INDEX = 0x12345678;

    @Test
    public void onlyTwelveBytesOrMoreStartingWith0x03Parse() {
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(null));
        // Eleven bytes is one byte short, and a first byte other than 0x03 is rejected. A payload
        // that parses hands its input back from getAdvertisementData.
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(Arrays.copyOf(mesh(SERIAL_INDEX, 0), 11)));
        byte[] wrongType = mesh(SERIAL_INDEX, 0);
        wrongType[0] = 0x02;
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(wrongType));
        byte[] data = mesh(SERIAL_INDEX, 0);
        assertArrayEquals(data, SolroTroMeshBroadcast.fromAdvertisementData(data).getAdvertisementData());
    }

    @Test
    public void fieldsAreLittleEndianAndTheDeviceTypeIsOptional() {
        SolroTroMeshBroadcast twelve = SolroTroMeshBroadcast.fromAdvertisementData(mesh(SERIAL_INDEX, 0));
        assertEquals(0x1234, twelve.getNetworkId());
        assertEquals(0x12345678, twelve.getSerialIndex());
        assertEquals(1, twelve.getModuleId0());
        assertEquals(2, twelve.getModuleId1());
        // Module id 2 comes back as -3, so that field is read as a signed byte.
        assertEquals(-3, twelve.getModuleId2());
        assertNull(twelve.getDeviceType());

        byte[] thirteen = mesh(SERIAL_INDEX, 0, 7);
        // Setting byte 8 to 0x80 turns the serial into 0x80345678, a negative int, so index 8
        // holds the serial's high byte.
        thirteen[8] = (byte) 0x80;
        SolroTroMeshBroadcast withType = SolroTroMeshBroadcast.fromAdvertisementData(thirteen);
        assertEquals(Byte.valueOf((byte) 7), withType.getDeviceType());
        assertEquals(0x80345678, withType.getSerialIndex());
    }

    @Test
    public void eachFlagIsItsOwnBit() {
        // The bits 0x01 to 0x10 map in order to enrolled, sink, zero-key connectable, connectable
        // and interested, and each payload must raise only its own flag.
        int[] bits = {0x01, 0x02, 0x04, 0x08, 0x10};
        for (int i = 0; i < bits.length; i++) {
            SolroTroMeshBroadcast b = SolroTroMeshBroadcast.fromAdvertisementData(mesh(SERIAL_INDEX, bits[i]));
            boolean[] flags = {b.isEnrolled(), b.isSink(), b.isZeroKeyConnectable(), b.isConnectable(), b.isInterestedInConnection()};
            for (int j = 0; j < flags.length; j++) {
                assertEquals("flag " + j + " with bit " + bits[i], i == j, flags[j]);
            }
        }
        // 0xE0 sets only the three upper bits, which belong to no flag.
        SolroTroMeshBroadcast none = SolroTroMeshBroadcast.fromAdvertisementData(mesh(SERIAL_INDEX, 0xE0));
        assertFalse(none.isEnrolled() || none.isSink() || none.isZeroKeyConnectable() || none.isConnectable() || none.isInterestedInConnection());
    }
}
