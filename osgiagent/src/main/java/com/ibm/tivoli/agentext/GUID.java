/*
 * Builds and wraps 16-byte identifiers made of four host-address bytes, an 8-byte big-endian
 * millisecond time and a 4-byte big-endian counter. nextGUID writes these fields with memcpy,
 * longToBytes and intToBytes. toString reads the data back as two longs through bytesToLong. The
 * static counter is shared by every caller and is incremented once per generated identifier.
 */
package com.ibm.tivoli.agentext;

import java.net.InetAddress;

public class GUID {

    /**
     * These are bit shifts per byte position; reading them from index 7-i or 3-i puts the most
     * significant byte first.
     */
    static byte[] shiftab = {0, 8, 16, 24, 32, 40, 48, 56};
    static int counter = 0;

    /**
     * Builds new GUID data: 4 bytes of the local host address, 8 bytes of
     * the current time and 4 bytes of a running counter.
     */
    public static byte[] nextGUID() {

        InetAddress local = null;
        try {
            local = InetAddress.getLocalHost();
        } catch (Exception e) {
            try {
                // this returns the local (loopback) address
                local = InetAddress.getByName(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        byte[] host = local.getAddress();
        ++counter;
        long time = System.currentTimeMillis();

        byte[] retVal = new byte[16];
        // Only the first four address bytes are copied, so the rest of a longer IPv6 address is
        // dropped.
        memcpy(retVal, host, 0, 0, 4);
        longToBytes(time, retVal, 4);
        intToBytes(counter, retVal, 12);
        return retVal;
    }

    /**
     * The 16 bytes of GUID data.
     */
    byte[] guts;

// ----------------------------------------------------------

    public GUID() {
        guts = nextGUID();
    }

    public GUID(byte[] data) throws IllegalArgumentException {

        if (data == null || data.length != 16) {
            throw new IllegalArgumentException();
        }
        // The caller's array is kept, not copied, so later writes to it change this identifier and
        // its hash.
        guts = data;

    }

    public boolean equals(Object o) {
        if (!(o instanceof GUID)) {
            return false;
        }
        if (this != o) {
            for (int i = 0; i < 16; i++) {
                if (((GUID) o).guts[i] != this.guts[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(guts);
    }

    public String toString() {
        // Each long is padded to 16 hex digits, so the text is always 32 characters long.
        return String.format("%016X%016X", bytesToLong(guts, 0), bytesToLong(guts, 8));
    }

    public byte[] getData() {
        return guts;
    }

    public static final void memcpy(
            byte[] b1,
            byte[] b2,
            int pos,
            int pos2,
            int len) throws IllegalArgumentException {
        if (b1 == null || b2 == null) {
            throw new IllegalArgumentException();
        }
        // The pre-decrement copies exactly len bytes, and a len of zero or less copies nothing.
        while (--len >= 0) {
            b1[pos++] = b2[pos2++];
        }
    }

    public static void longToBytes(
            long l,
            byte[] b,
            int offset) throws IllegalArgumentException {

        if (b == null) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < 8; i++) {
            // For example, 0x0102030405060708 is written as the bytes 01 through 08, with
            // b[offset] = 0x01.
            b[offset + i] = (byte) (((l >>> shiftab[7 - i]) & 0xff));
        }
    }

    public static void intToBytes(
            int l,
            byte[] b,
            int offset) throws IllegalArgumentException {

        if (b == null) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (((l >>> shiftab[3 - i]) & 0xff));
        }
    }

    public static long bytesToLong(
            byte[] b,
            int offset) throws IllegalArgumentException {

        if (b == null) {
            throw new IllegalArgumentException();
        }

        long l = 0;

        for (int i = 0; i < 8; i++) {
            // The mask removes the sign extension of negative bytes, so byte 0xFF contributes 0xFF
            // and not -1.
            l |= ((long) b[offset + (7 - i)] << shiftab[i] & (0xffL << shiftab[i]));

        }

        return l;
    }
}
