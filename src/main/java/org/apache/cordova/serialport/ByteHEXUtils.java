/*
 * Stateless conversions between hex text and byte arrays; each call builds and returns a new
 * result.
 */
package org.apache.cordova.serialport;

/**
 * Converts between hex text and bytes.
 */
public class ByteHEXUtils {

    /**
     * Reads hex digits two to a byte, so "11" gives 0x11. A character that is not a hex digit
     * throws NumberFormatException.
     */
    public byte[] hexToByte(String hex) {
        // An odd length drops the last digit, because length / 2 rounds down: "abc" gives one byte
        // from "ab".
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("not hex: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * Two hex digits a byte: {0x1D, 0x0A} gives "1d0a".
     */
    public String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking after the shift undoes sign extension, so 0xAB gives "ab" rather than a
            // negative digit; forDigit gives lowercase letters.
            hex.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return hex.toString();
    }
}
