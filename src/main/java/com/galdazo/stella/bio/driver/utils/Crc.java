/*
 * Computes the one-byte checksum over the start of a frame buffer, bit by bit, with no lookup
 * table.
 */
package com.galdazo.stella.bio.driver.utils;

/**
 * CRC-8 of the device frames: polynomial 0x07, initial value 0, no reflection.
 */
public class Crc {

    private static final int POLYNOMIAL = 0x07;

    /**
     * CRC over data[0..length), unsigned 0-255.
     */
    public static int calculate(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Example: the single byte 1 shifts up to 0x80 after seven bits, and the eighth
                // bit gives 0x07. The mask drops the bit shifted past eight.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }
}
