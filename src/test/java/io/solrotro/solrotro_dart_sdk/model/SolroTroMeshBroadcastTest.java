package io.solrotro.solrotro_dart_sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 15: the mesh broadcast parser. */
public class SolroTroMeshBroadcastTest {
    static byte[] broadcast(int length, int flags) {
        byte[] data = new byte[length];
        byte[] head = {0x03, 0, 0x34, 0x12, (byte) flags, 0x78, 0x56, 0x34, 0x12, 1, 2, -3};
        System.arraycopy(head, 0, data, 0, Math.min(length, 12));
        return data;
    }

    @Test
    public void onlyTwelveBytesOrMoreStartingWith0x03Parse() {
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(null));
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(broadcast(11, 0)));
        byte[] wrongType = broadcast(12, 0);
        wrongType[0] = 0x02;
        assertNull(SolroTroMeshBroadcast.fromAdvertisementData(wrongType));
        byte[] data = broadcast(12, 0);
        assertArrayEquals(data, SolroTroMeshBroadcast.fromAdvertisementData(data).getAdvertisementData());
    }

    @Test
    public void fieldsAreLittleEndianAndTheDeviceTypeIsOptional() {
        SolroTroMeshBroadcast twelve = SolroTroMeshBroadcast.fromAdvertisementData(broadcast(12, 0));
        assertEquals(0x1234, twelve.getNetworkId());
        assertEquals(0x12345678, twelve.getSerialIndex());
        assertEquals(1, twelve.getModuleId0());
        assertEquals(2, twelve.getModuleId1());
        assertEquals(-3, twelve.getModuleId2());
        assertNull(twelve.getDeviceType());

        byte[] thirteen = broadcast(13, 0);
        thirteen[12] = 7;
        thirteen[8] = (byte) 0x80;
        SolroTroMeshBroadcast withType = SolroTroMeshBroadcast.fromAdvertisementData(thirteen);
        assertEquals(Byte.valueOf((byte) 7), withType.getDeviceType());
        assertEquals(0x80345678, withType.getSerialIndex());
    }

    @Test
    public void eachFlagIsItsOwnBit() {
        int[] bits = {0x01, 0x02, 0x04, 0x08, 0x10};
        for (int i = 0; i < bits.length; i++) {
            SolroTroMeshBroadcast b = SolroTroMeshBroadcast.fromAdvertisementData(broadcast(12, bits[i]));
            boolean[] flags = {b.isEnrolled(), b.isSink(), b.isZeroKeyConnectable(), b.isConnectable(), b.isInterestedInConnection()};
            for (int j = 0; j < flags.length; j++) {
                assertEquals("flag " + j + " with bit " + bits[i], i == j, flags[j]);
            }
        }
        SolroTroMeshBroadcast none = SolroTroMeshBroadcast.fromAdvertisementData(broadcast(12, 0xE0));
        assertFalse(none.isEnrolled() || none.isSink() || none.isZeroKeyConnectable() || none.isConnectable() || none.isInterestedInConnection());
    }
}
