/*
 * Exercises the static helpers of Util under Robolectric, so Android classes such as the Bluetooth
 * adapter and display metrics resolve in a plain JVM test. Each test pins one family of helpers:
 * hex text, little-endian unsigned fields, bit flags, UUIDs and counters, serial-number text,
 * density scaling, and the mapping of Nordic scan results into maps keyed for Dart. The expected
 * values are fixed numbers, so a change to any byte order, width or key name shows up here.
 */
package io.solrotro.solrotro_dart_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Job 14: the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void hexConversions() {
        // Bytes print as upper-case pairs, and parsing accepts lower case, so 0A FF round-trips.
        assertEquals("0AFF", Util.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, Util.hexStringToByteArray("0aff"));
        // The 0x prefix and the colon separator are dropped, leaving only hex digits.
        assertEquals("ABCD", Util.trimHex("0xAB:CD"));
        assertEquals(255, Util.hexToDecimal("ff"));
        // Eight F digits land in the int sign bit, so the result is -1, not 4294967295.
        assertEquals(-1, Util.hexToDecimal("FFFFFFFF"));
        byte[] b = {1, 2, 3};
        // Only the first 2 bytes are XORed with the key bytes 3,3: 1^3=2 and 2^3=1, while the
        // third byte 3 is untouched.
        Util.xorFile(new byte[]{3, 3}, b, 2);
        assertArrayEquals(new byte[]{2, 1, 3}, b);
    }

    @Test
    public void littleEndianFieldsAreUnsignedAndKeepTheirWidth() {
        byte[] b = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x34, 0x12};
        // Four 0xFF bytes read as 4294967295 in a long, so getInt is unsigned; bytes 0x34,0x12 at
        // index 4 read as 0x1234, low byte first.
        assertEquals(4294967295L, Util.getInt(b, 0));
        assertEquals(0x1234, Util.getShort(b, 4));
        assertEquals(65535, Util.getShort(b, 0));
        assertEquals(255, Util.getUnsignedChar(b, 0));
        // Only the low 32 bits are written, low byte first: 0x100000002 puts 2,0,0,0 at indexes 1
        // to 4, the 1 above bit 31 is lost, and indexes 0 and 5 keep their bytes.
        Util.setInt(b, 1, 0x100000002L);
        assertArrayEquals(new byte[]{(byte) 0xFF, 2, 0, 0, 0, 0x12}, b);
        // The narrower setters truncate too: 0x1ABCD is stored as CD,AB and 0x1FE as FE.
        Util.setShort(b, 4, 0x1ABCD);
        Util.setUnsignedChar(b, 0, 0x1FE);
        assertArrayEquals(new byte[]{(byte) 0xFE, 2, 0, 0, (byte) 0xCD, (byte) 0xAB}, b);
        // Byte 0 is read unsigned, giving 0xFE rather than -2.
        assertEquals(0xFE, Util.getMessageType(b));
    }

    @Test
    public void bitsAndTunnelType() {
        byte[] flags = {(byte) 0x80, 0};
        // Bit 7 is 0x80, so bit numbers count up from the least significant bit.
        assertTrue(Util.isBitSet(flags, 0, 7));
        assertFalse(Util.isBitSet(flags, 0, 6));
        Util.setBit(flags, 1, 3, true);
        Util.setBit(flags, 0, 7, false);
        assertArrayEquals(new byte[]{0, 8}, flags);
        // Writing type 7 into a byte that holds 8 leaves 3: the earlier bit 3 does not survive
        // this call.
        Util.setTunnelType(flags, 1, 7);
        assertEquals(3, flags[1]);
    }

    @Test
    public void uuidsRoundTripBigEndianAndCountersWrap() {
        UUID uuid = UUID.fromString("00000001-acce-423c-93fd-0c07a0051858");
        byte[] b = new byte[18];
        Util.setUUID(b, 2, uuid);
        // UUIDs are stored most significant byte first, so the 01 that ends the first group sits
        // at offset 2+3.
        assertEquals(0x01, b[5]);
        assertEquals(uuid, Util.getUUID(b, 2));
        byte[] shortArray = new byte[4];
        // A UUID that would run past the end of the array leaves the array unchanged, and no
        // exception is thrown.
        Util.setUUID(shortArray, 1, uuid);
        assertArrayEquals(new byte[]{0, 0, 0, 0}, shortArray);
        // The counter wraps from 0xFFFFFFFF to 0 and otherwise adds one within 32 bits.
        assertEquals(0, Util.incrementUnsignedInt(0xFFFFFFFFL));
        assertEquals(0x100000000L - 1, Util.incrementUnsignedInt(0xFFFFFFFEL));
    }

    @Test
    public void serialNumbersAreBase30() {
        // Digit 0 prints as B, 1 as C and 29 as 9. Five characters cover 0 to 30^5-1 = 24299999,
        // and 24300000 already takes seven.
        assertEquals("BBBBB", Util.serialToSerialNumber(0));
        assertEquals("BBBCC", Util.serialToSerialNumber(31));
        assertEquals("99999", Util.serialToSerialNumber(24299999));
        assertEquals("BCBBBBB", Util.serialToSerialNumber(24300000));
        // Values below 0, or from 2^27 = 134217728 up, give an empty string.
        assertEquals("", Util.serialToSerialNumber(-1));
        assertEquals("", Util.serialToSerialNumber(134217728));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPxUsesTheDisplayDensity() {
        // xxhdpi means a density of 3, so 10 dp is 30 px.
        assertEquals(30, Util.dpToPx(10));
    }

    @Test
    public void scanResultsMapToDartKeys() throws Exception {
        // Reflection reaches the static parser, so a record can be built from raw advertising
        // bytes.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        // There are three AD structures, each written as length then type: a complete 16-bit
        // service list with 0xFE12, service data for 0xFE12 with payload 9, and the complete local
        // name abc.
        byte[] bytes = {3, 0x03, 0x12, (byte) 0xFE, 4, 0x16, 0x12, (byte) 0xFE, 9, 4, 0x09, 'a', 'b', 'c'};
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) bytes);
        // The arguments are the event type, primary and secondary PHY, advertising SID, TX power,
        // RSSI, periodic interval, record and timestamp, and each value is distinct so that the
        // assertion below can pair it with its Dart key.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"), 0x1B, 1, 2, 3, 4, -60, 5, record, 77);
        Map<String, Object> map = Util.mapScanResult(result);
        assertEquals(List.of(-60, 77L, 1, 2, 3, 4, 5, "AA:BB:CC:DD:EE:01"), List.of(map.get("rssi"), map.get("timestampNanos"), map.get("primaryPhy"),
                map.get("secondaryPhy"), map.get("advertisingSid"), map.get("txPower"), map.get("periodicAdvertisingInterval"), map.get("device_address")));
        Map<String, Object> scanRecord = (Map<String, Object>) map.get("scan_record");
        assertEquals("abc", scanRecord.get("device_name"));
        assertArrayEquals(bytes, (byte[]) scanRecord.get("bytes"));
        // The 16-bit UUID 0xFE12 is expanded onto the Bluetooth base UUID and keyed as lower-case
        // text.
        assertEquals(List.of("0000fe12-0000-1000-8000-00805f9b34fb"), scanRecord.get("service_uuids"));
        assertArrayEquals(new byte[]{9}, ((Map<String, byte[]>) scanRecord.get("service_data")).get("0000fe12-0000-1000-8000-00805f9b34fb"));
        // A result with no record leaves out the scan_record key, and a record holding only a
        // flags field leaves out service_uuids.
        assertFalse(Util.mapScanResult(new ScanResult(result.getDevice(), null, -1, 0)).containsKey("scan_record"));
        assertFalse(Util.mapScanRecord((ScanRecord) parse.invoke(null, (Object) new byte[]{2, 0x01, 6})).containsKey("service_uuids"));
    }
}
