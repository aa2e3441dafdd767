/*
 * Defines the wire codes for generic mouse, wheel and key frames and the mode barrier, and checks
 * payload shapes before decoding; every type is compared on its low 8 bits only.
 */
package com.belnevio.connectivity.receiver;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameRules {
    public static final int MOUSE = 162;
    public static final int WHEEL = 163;
    public static final int KEYS = 164;
    public static final int BARRIER = 165;

    private FrameRules() {}

    public static boolean isGeneric(int type) {
        int wire = type & 0xFF;
        return wire == MOUSE || wire == WHEEL || wire == KEYS;
    }

    /**
     * Records are 8 bytes for mouse, 4 for wheel and 6 for keys, and a payload holds 1 to 255
     * bytes of whole records, so a 12-byte key payload is two records and 10 bytes is rejected.
     */
    public static boolean valid(int type, byte[] payload) {
        if (!isGeneric(type) || payload == null || payload.length == 0
                || payload.length > 255) return false;
        int wire = type & 0xFF;
        int record;
        if (wire == MOUSE) record = 8;
        else if (wire == WHEEL) record = 4;
        else record = 6;
        if (payload.length % record != 0) return false;
        if (wire == KEYS) {
            for (int i = 0; i < payload.length; i += record) {
                // Byte 0 of a key record is its source and byte 5 its pressed flag; each must be 0
                // or 1.
                int source = payload[i] & 0xFF;
                int pressedFlag = payload[i + 5] & 0xFF;
                if (source > 1 || pressedFlag > 1) return false;
            }
        }
        return true;
    }

    public static byte[] readPayload(DataInputStream in) throws IOException {
        if (in == null) throw new NullPointerException("stream");
        // A one-byte length, 0 to 255, precedes the payload; readFully throws EOFException if the
        // stream ends first.
        int length = in.readUnsignedByte();
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    /**
     * Reads four bytes high first, so 00 00 01 02 gives 258; the caller must ensure four bytes
     * exist from offset.
     */
    public static int bigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    public static boolean validBarrier(byte[] payload) {
        if (payload == null || payload.length != 8) return false;
        int previous = bigEndianInt(payload, 0);
        int next = bigEndianInt(payload, 4);
        // The first value must be 0 to 2 and the second positive.
        return previous >= 0 && previous <= 2 && next > 0;
    }
}
