/*
 * Wraps a raw mesh advertisement payload and decodes its fields at fixed offsets on demand.
 * fromAdvertisementData returns null unless the array has at least 12 bytes and starts with 0x03,
 * which keeps every getter up to index 11 in range. The array is kept as given, not copied.
 */
package io.solrotro.solrotro_dart_sdk.model;

public class SolroTroMeshBroadcast {

    private byte[] advertisementData;

    public static SolroTroMeshBroadcast fromAdvertisementData(byte[] data) {
        if(data == null || data.length < 12 || data[0] != 0x03) {
            return null;
        }

        SolroTroMeshBroadcast broadcast = new SolroTroMeshBroadcast();
        broadcast.advertisementData = data;

        return broadcast;
    }

    byte[] getAdvertisementData() {
        return advertisementData;
    }

    //Getters
    public int getNetworkId() {
        // Little-endian 16-bit value from bytes 2 and 3.
        return (advertisementData[2] & 0xff) | ((advertisementData[3] & 0xff) << 8);
    }
    public int getSerialIndex() {
        // Little-endian 32-bit value from bytes 5 to 8; a top byte of 0x80 or more makes the int
        // negative.
        return (advertisementData[5] & 0xff) | ((advertisementData[6] & 0xff) << 8) | ((advertisementData[7] & 0xff) << 16) | ((advertisementData[8] & 0xff) << 24);
    }
    public boolean isEnrolled(){
        // Byte 4 is a flags byte, and each of these getters tests one bit of it.
        return (advertisementData[4] & 0x01) != 0;
    }
    public boolean isSink() {
        return (advertisementData[4] & 0x02) != 0;
    }
    public boolean isZeroKeyConnectable() {
        return (advertisementData[4] & 0x04) != 0;
    }
    public boolean isConnectable() {
        return (advertisementData[4] & 0x08) != 0;
    }
    public boolean isInterestedInConnection() {
        return (advertisementData[4] & 0x10) != 0;
    }
    public int getModuleId0() {
        // Returned as a signed byte, so values from 0x80 up come out negative.
        return advertisementData[9];
    }
    public int getModuleId1() {
        return advertisementData[10];
    }
    public int getModuleId2() {
        return advertisementData[11];
    }
    public Byte getDeviceType() {
        // Null when the payload is exactly 12 bytes long.
        return (advertisementData.length > 12 ? Byte.valueOf(advertisementData[12]) : null);
    }
}
