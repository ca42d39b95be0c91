/*
 * Computes the two checksum bytes appended to each serial command, keeping no state between calls.
 */
package org.apache.cordova.serialport;

/**
 * Modbus RTU CRC-16 for the commands sent on RS-485.
 */
public class CRC16Util {

    /**
     * Starts at 0xFFFF and uses the reflected polynomial 0xA001. Returns the two CRC bytes low byte
     * first, as Modbus sends them: "01 03 00 00 00 01" gives 84 0A.
     */
    public static byte[] calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // The & 0xFF keeps a negative byte from sign-extending into the high bits of crc.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        // Each cast keeps only the low eight bits, so the first element is crc's low byte.
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }
}
