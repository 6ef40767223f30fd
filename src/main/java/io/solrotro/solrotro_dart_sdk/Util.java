/*
 * Stateless static helpers that convert between hex strings and bytes, read and write
 * little-endian unsigned fields and bit flags at fixed offsets in byte arrays, copy UUIDs in and
 * out of arrays, turn scanner results into nested maps keyed by the string constants below, and
 * format serial indices as short codes. For in-range values each get and set pair are inverses, so
 * a field written with setInt, setShort or setUnsignedChar reads back unchanged. The only shared
 * state is constants.
 */
package io.solrotro.solrotro_dart_sdk;

import android.content.res.Resources;
import android.os.ParcelUuid;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class Util {

    /**
     * Map keys for mapScanResult; the scan record itself is nested under the scan_record key.
     */
    private static final String ARGUMENT_SCANRESULT_DEVICE_ADDRESS = "device_address";
    private static final String ARGUMENT_SCANRESULT_RSSI = "rssi";
    private static final String ARGUMENT_SCANRESULT_TIMESTAMP = "timestampNanos";
    private static final String ARGUMENT_SCANRESULT_PRIMARY_PHY = "primaryPhy";
    private static final String ARGUMENT_SCANRESULT_SECONDARY_PHY = "secondaryPhy";
    private static final String ARGUMENT_SCANRESULT_ADVERTISING_SID = "advertisingSid";
    private static final String ARGUMENT_SCANRESULT_TX_POWER = "txPower";
    private static final String ARGUMENT_SCANRESULT_ADVINTERVAL = "periodicAdvertisingInterval";

    private static final String ARGUMENT_SCANRESULT_SCANRECORD = "scan_record";

    /**
     * Map keys for the nested map built by mapScanRecord.
     */
    private static final String ARGUMENT_SCANRECORD_DEVICE_NAME = "device_name";
    private static final String ARGUMENT_SCANRECORD_SERVICE_UUIDS = "service_uuids";
    private static final String ARGUMENT_SCANRECORD_MANUFACTURER = "manufacturer";
    private static final String ARGUMENT_SCANRECORD_SERVICE_DATA = "service_data";
    private static final String ARGUMENT_SCANRECORD_BYTES = "bytes";
    private static final String ARGUMENT_SCANRECORD_TX_POWER_LEVEL = "tx_power_level";
    private static final String ARGUMENT_SCANRECORD_ADV_FLAGS = "adv_flags";

    /**
     * Five characters of the 30-letter alphabet cover 30^5 = 24300000 indices, which is why
     * indices from 24300000 upward switch to seven characters.
     */
    private static final int _SERIAL_NUMBER_LENGTH_STANDARD = 5;
    private static final int _SERIAL_NUMBER_EXTENDED_RANGE_INDEX = 24300000;
    private static final int _SERIAL_NUMBER_LENGTH_EXTENDED = 7;
    private static final String _ALPHABET = "BCDFGHJKLMNPQRSTVWXYZ123456789";
    private static final int _ALPHABET_LENGTH = _ALPHABET.length();

    /**
     * Scales by the system display density and truncates toward zero; with density 2.75, 10 dp
     * gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first; masking with 0xFF keeps negative bytes
     * from giving a negative index, so {0x0A, (byte) 0xFF} becomes "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte, high nibble first, so "0a1F" gives {0x0A, 0x1F}; an odd
     * length makes the last charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Removes every "0x" and ":" anywhere in the string, so "0x0A:1B" becomes "0A1B"; neither
     * pattern contains a regex metacharacter.
     */
    public static String trimHex(String hex) {
        return hex.replaceAll("0x", "").replaceAll(":", "");
    }

    /**
     * XORs the first length bytes of aFile into bFile in place; both arrays need at least length
     * bytes, and aFile is left unchanged.
     */
    public static void xorFile(byte[] aFile, byte[] bFile, int length) {
        for (int i = 0; i < length; i += 1) {
            bFile[i] = (byte) (bFile[i] ^ aFile[i]);
        }
    }


    //Methods for C-struct mapping
    public static long getInt(byte[] bytes, int offset) {
        // Copies the 4 bytes at offset, read little-endian, and returns them as an unsigned 32-bit
        // value in a long; bytes FF FF FF FF give 4294967295 rather than -1.
        return toUnsignedInt(Arrays.copyOfRange(bytes, offset, offset + 4));
    }

    private static long toUnsignedInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Appending four zero bytes fills the upper half of the little-endian long, so the result
        // never sign-extends.
        buffer.put(bytes).put(new byte[]{0, 0, 0, 0});
        ((Buffer) buffer).position(0);
        return buffer.getLong();
    }

    public static void setInt(byte[] bytes, int offset, long v) {
        // Writes the low 32 bits of v little-endian; higher bits are dropped, so 0x01020304 is
        // stored as 04 03 02 01.
        byte[] v_bytes = fromUnsignedInt(v);
        bytes[offset] = v_bytes[0];
        bytes[offset + 1] = v_bytes[1];
        bytes[offset + 2] = v_bytes[2];
        bytes[offset + 3] = v_bytes[3];
    }

    private static byte[] fromUnsignedInt(long v) {
        byte[] bytes = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(v);
        // In little-endian order the first four bytes of the long are its low 32 bits.
        return Arrays.copyOfRange(bytes, 0, 4);
    }

    /**
     * Unsigned little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234 = 4660 and FF FF give
     * 65535, never a negative number.
     */
    public static int getShort(byte[] bytes, int offset) {
        int v = 0;
        v |= bytes[offset] & 0xff;
        v |= (bytes[offset + 1] & 0xff) << 8;
        // The cast binds before the mask, so this re-masks to 0..65535 and leaves v as it was.
        v = (short) v & 0xFFFF;
        return v;
    }

    public static void setShort(byte[] bytes, int offset, int v) {
        // Low byte first, matching getShort; bits above 16 are dropped.
        bytes[offset] = (byte) (v & 0xff);
        bytes[offset + 1] =  (byte) ((v >> 8) & 0xff);
    }

    public static int getUnsignedChar(byte[] bytes, int offset) {
        int v = 0;
        // Masking yields 0..255 instead of Java's signed -128..127.
        v |= bytes[offset] & 0xff;
        return v;
    }

    public static void setUnsignedChar(byte[] bytes, int offset, int v) {
        bytes[offset] = (byte) (v & 0xff);
    }

    public static boolean isBitSet(byte[] flags, int offset, int bitPos) {
        // The byte is sign-extended before the AND, but the masked result is still a non-negative
        // int, so testing > 0 works for bit 7 too: (byte) 0x80 & (1 << 7) is 128.
        return (flags[offset] & (1 << bitPos)) > 0;
    }

    /**
     * Sets or clears one bit and leaves the other bits of the byte as they were.
     */
    public static void setBit(byte[] flags, int offset, int bitPos, boolean val) {
        if(val) {
            flags[offset] = (byte) (flags[offset] | (1 << bitPos));
        } else {
            flags[offset] = (byte) (flags[offset] & ~(1 << bitPos));
        }
    }

    public static void setTunnelType(byte[] flags, int offset, int val) {
        // Overwrites the whole byte with only the low two bits of val, so any other bits at that
        // offset are cleared; 6 is stored as 2.
        flags[offset] = (byte) (val & 3);
    }

    public static int getMessageType(byte[] bytes) {
        // Message type is the first byte, read unsigned.
        return Util.getUnsignedChar(bytes, 0);
    }

    public static void setUUID(byte[] bytes, int offset, UUID uuid) {
        // ByteBuffer defaults to big-endian, so the most significant byte of the UUID lands first,
        // unlike the little-endian integer fields.
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.putLong(uuid.getMostSignificantBits());
        b.putLong(uuid.getLeastSignificantBits());
        // Copies fewer than 16 bytes when the array ends early, truncating instead of throwing.
        System.arraycopy(b.array(), 0, bytes, offset, Math.min(16, bytes.length - offset));
    }

    public static UUID getUUID(byte[] bytes, int offset) {
        // Reads 16 big-endian bytes from offset, mirroring setUUID; wrap throws
        // IndexOutOfBoundsException if fewer than 16 bytes follow offset.
        ByteBuffer b = ByteBuffer.wrap(bytes, offset, 16);
        long high = b.getLong();
        long low = b.getLong();
        return new UUID(high, low);
    }

    public static int hexToDecimal(String hex) {
        // Upper-casing lets lowercase digits match; each character's position in the digit string
        // is its value, so "1a" gives 16*1 + 10 = 26.
        hex = hex.toUpperCase();
        int val = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = "0123456789ABCDEF".indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    public static HashMap mapScanResult(ScanResult scanResult) {
        // Raw HashMap of the scan's fields; the device address comes from the scan's
        // BluetoothDevice.
        HashMap devMap = new HashMap();

        devMap.put(ARGUMENT_SCANRESULT_RSSI, scanResult.getRssi());
        devMap.put(ARGUMENT_SCANRESULT_TIMESTAMP, scanResult.getTimestampNanos());
        devMap.put(ARGUMENT_SCANRESULT_PRIMARY_PHY, scanResult.getPrimaryPhy());
        devMap.put(ARGUMENT_SCANRESULT_SECONDARY_PHY, scanResult.getSecondaryPhy());
        devMap.put(ARGUMENT_SCANRESULT_ADVERTISING_SID, scanResult.getAdvertisingSid());
        devMap.put(ARGUMENT_SCANRESULT_TX_POWER, scanResult.getTxPower());
        devMap.put(ARGUMENT_SCANRESULT_ADVINTERVAL, scanResult.getPeriodicAdvertisingInterval());
        devMap.put(ARGUMENT_SCANRESULT_DEVICE_ADDRESS, scanResult.getDevice().getAddress());

        // When there is no scan record the scan_record key is left out rather than mapped to null.
        if(scanResult.getScanRecord() != null) {
            devMap.put(ARGUMENT_SCANRESULT_SCANRECORD, mapScanRecord(scanResult.getScanRecord()));
        }

        return devMap;
    }

    public static HashMap mapScanRecord(ScanRecord scanRecord) {
        //Scan Record
        HashMap scanRecordMap = new HashMap();
        scanRecordMap.put(ARGUMENT_SCANRECORD_DEVICE_NAME, scanRecord.getDeviceName());
        scanRecordMap.put(ARGUMENT_SCANRECORD_ADV_FLAGS, scanRecord.getAdvertiseFlags());
        // Manufacturer data and the raw bytes are stored as the scanner returns them, without
        // conversion.
        scanRecordMap.put(ARGUMENT_SCANRECORD_MANUFACTURER, scanRecord.getManufacturerSpecificData());
        scanRecordMap.put(ARGUMENT_SCANRECORD_BYTES, scanRecord.getBytes());
        scanRecordMap.put(ARGUMENT_SCANRECORD_TX_POWER_LEVEL, scanRecord.getTxPowerLevel());

        // The service UUID and service data keys are present only when the record has them, with
        // ParcelUuid values turned into strings.
        if(scanRecord.getServiceUuids() != null) {
            scanRecordMap.put(ARGUMENT_SCANRECORD_SERVICE_UUIDS, mapServiceUuids(scanRecord.getServiceUuids()));
        }
        if(scanRecord.getServiceData() != null) {
            scanRecordMap.put(ARGUMENT_SCANRECORD_SERVICE_DATA, mapServiceData(scanRecord.getServiceData()));
        }

        return scanRecordMap;
    }

    public static List<String> mapServiceUuids(List<ParcelUuid> serviceUuids) {
        List<String> services = new ArrayList<>();
        for(ParcelUuid uuid : serviceUuids) {
            // ParcelUuid.toString gives the UUID's standard text form.
            services.add(uuid.toString());
        }
        return services;
    }

    public static HashMap<String, byte[]> mapServiceData(Map<ParcelUuid, byte[]> serviceData) {
        HashMap<String, byte[]> data = new HashMap<>();
        for(Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
            // The byte arrays are shared with the source map, not copied.
            data.put(entry.getKey().toString(), entry.getValue());
        }

        return data;
    }

    public static String serialToSerialNumber(Integer serialIndex) {
        String serialNumber = "";
        // Indices outside 0..134217727 return the empty string, including negative values from a
        // serial index whose top byte has its high bit set; a null Integer throws on unboxing.
        if (serialIndex < 0 || serialIndex > 134217727) {
            return serialNumber;
        } //avoid invalid indices
        int serialNumberLength;
        if (serialIndex < _SERIAL_NUMBER_EXTENDED_RANGE_INDEX) {
            serialNumberLength = _SERIAL_NUMBER_LENGTH_STANDARD;
        } else {
            serialNumberLength = _SERIAL_NUMBER_LENGTH_EXTENDED;
        }

        // Builds the code right to left as base-30 digits in the alphabet, padded with its first
        // letter: 0 gives "BBBBB", and 31 gives "BBBCC" (31 % 30 = 1 is "C", then 31 / 30 = 1 is
        // "C" again).
        while (serialNumber.length() < serialNumberLength) {
            serialNumber = _ALPHABET.substring(serialIndex % _ALPHABET_LENGTH, serialIndex % _ALPHABET_LENGTH + 1) + serialNumber;
            serialIndex = serialIndex / _ALPHABET_LENGTH;
        }
        return serialNumber;
    }

    public static long incrementUnsignedInt(long counter) {
        // Keeps the counter in unsigned 32-bit range by wrapping 4294967295 to 0; 7 gives 8.
        if(counter == 0xFFFFFFFFL) {
            return 0;
        }
        else {
            return counter + 1;
        }
    }
}
