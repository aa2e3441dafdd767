/*
 * Reassembles frames that start with a 0xff byte and a type byte from notifications that may split
 * them anywhere, keeping parse state in fields between accept calls. The type fixes how the body
 * length is known: a fixed size, a one-byte length, or for type 3 a two-byte length whose body
 * goes into its own array. Finished frames go by type to the key-map, touch or raw consumer, and
 * reset runs before that dispatch.
 */
package com.belnevio.connectivity;

import java.util.function.BiConsumer;

/** Incrementally splits MTK notifications into frames. */
final class M4MtkStream {
    /**
     * Header and body of the current frame, capped at 20 bytes; consumers receive this same array,
     * which the next frame overwrites.
     */
    private final byte[] packet = new byte[20];
    private byte[] keyMap;
    private int keyMapLengthLow;
    /**
     * Bytes consumed in the current frame including the header; 0 means searching for the 0xff
     * start byte.
     */
    private int length;
    /**
     * Body bytes still expected; -1 means a one-byte length comes next, -2 a two-byte length.
     */
    private int remaining;
    private int type;

    void accept(byte[] bytes, M4MtkFrame.ContactConsumer contactConsumer) {
        accept(bytes, contactConsumer, null);
    }

    void accept(byte[] bytes, M4MtkFrame.ContactConsumer contactConsumer, BiConsumer<Integer, byte[]> rawConsumer) {
        accept(bytes, contactConsumer, rawConsumer, null);
    }

    void accept(byte[] bytes, M4MtkFrame.ContactConsumer contactConsumer,
                BiConsumer<Integer, byte[]> rawConsumer, BiConsumer<Integer, byte[]> keyMapConsumer) {
        accept(bytes, contactConsumer, rawConsumer, keyMapConsumer, null);
    }

    void accept(byte[] bytes, M4MtkFrame.ContactConsumer contactConsumer,
                BiConsumer<Integer, byte[]> rawConsumer, BiConsumer<Integer, byte[]> keyMapConsumer,
                Runnable touchFrameEnd) {
        for (byte rawValue : bytes) {
            int value = rawValue & 0xff;
            if (length == 0) {
                // Bytes before a 0xff start byte are discarded, which resynchronises after noise.
                if (value == 0xff) packet[length++] = rawValue;
                continue;
            }
            if (length == 1) {
                type = value;
                packet[length++] = rawValue;
                // Types 1 and 2 carry one body byte, 7 carries 15 and 19 carries 18, so a type 19
                // frame fills all 20 packet bytes.
                remaining = type == 1 || type == 2 ? 1
                        : type == 3 ? -2
                        : type == 7 ? 15 : type == 19 ? 18 : -1;
                continue;
            }
            // Key-map frames carry a two-byte little-endian length.
            if (remaining == -2 && length == 2) {
                keyMapLengthLow = value;
                length++;
                continue;
            }
            if (remaining < 0) {
                if (remaining == -2) value = (value << 8) | keyMapLengthLow;
                remaining = value;
                // The key-map array is made only for a consumer and a positive multiple of the row
                // size within MAX_BYTES; otherwise the body is counted but not stored.
                if (type == 3 && keyMapConsumer != null && remaining > 0 && remaining <= M4MtkKeyMap.MAX_BYTES
                        && remaining % M4MtkKeyMap.ROW_BYTES == 0) keyMap = new byte[remaining];
                if (type == 4 || type == 5 || type == 6) packet[length] = rawValue;
                length++;
                // A zero-length body ends the frame with no dispatch.
                if (remaining == 0) reset();
                continue;
            }
            if ((type == 4 || type == 5 || type == 6 || type == 7 || type == 19) && length < packet.length) {
                packet[length] = rawValue;
            }
            // A type 3 body starts after four header bytes, 0xff, type and two length bytes, hence
            // the offset of 4.
            if (keyMap != null) keyMap[length - 4] = rawValue;
            length++;
            if (--remaining == 0) {
                boolean touchFrame = type == 7 || type == 19;
                int completedType = type;
                int completedLength = length;
                byte[] completedKeyMap = keyMap;
                // reset clears only the counters, so packet still holds the finished frame.
                reset();
                if (completedKeyMap != null) keyMapConsumer.accept(3, completedKeyMap);
                else if (completedType == 4 && completedLength >= 12 && keyMapConsumer != null) {
                    keyMapConsumer.accept(4, packet);
                } else if (touchFrame) {
                    if (M4MtkFrame.decode(packet, contactConsumer) && touchFrameEnd != null) {
                        touchFrameEnd.run();
                    }
                } else if (rawConsumer != null && (completedType == 5 || completedType == 6)
                        && completedLength <= packet.length) {
                    rawConsumer.accept(completedLength, packet);
                }
            }
        }
    }

    void reset() { length = 0; remaining = 0; type = 0; keyMapLengthLow = 0; keyMap = null; }
}
