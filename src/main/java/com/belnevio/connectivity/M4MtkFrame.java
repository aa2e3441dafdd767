/*
 * Unpacks an MTK touch report into per-contact callbacks. decode reads the type byte at index 1,
 * which selects five or six three-byte contact records after it. It then passes each slot's index,
 * active state and 12-bit coordinates to a ContactConsumer in slot order.
 */
package com.belnevio.connectivity;

/** MTK frames carry five fixed 12-bit X/Y contacts, followed by a sixth on the full frame. */
final class M4MtkFrame {
    private static final int COMPACT_TYPE = 0x07;
    private static final int FULL_TYPE = 0x13;
    private static final int UNUSED_X = 0x0FFF;

    private M4MtkFrame() {}

    static boolean decode(byte[] payload, ContactConsumer consumer) {
        if (payload == null || payload.length < 2) return false;

        final int contacts;
        final int type = payload[1] & 0xFF;
        if (type == COMPACT_TYPE) {
            contacts = 5;
        } else if (type == FULL_TYPE) {
            contacts = 6;
        } else {
            return false;
        }
        // Needs 17 bytes for the compact type and 20 for the full one, so a short payload is
        // rejected before any contact is reported.
        if (payload.length < 2 + contacts * 3) return false;

        for (int contact = 0; contact < contacts; contact++) {
            final int offset = 2 + contact * 3;
            final int high = payload[offset + 1] & 0xFF;
            // X is the first byte plus the low nibble of the second, and Y is the third byte
            // shifted up plus the high nibble; bytes 0x34, 0xA2, 0x5B give X 0x234 = 564 and Y
            // 0x5BA = 1466.
            final int x = (payload[offset] & 0xFF) | ((high & 0x0F) << 8);
            final int y = ((payload[offset + 2] & 0xFF) << 4) | (high >>> 4);
            // An X of 0xFFF marks an empty slot, which is reported as inactive with zeroed
            // coordinates.
            final boolean active = x != UNUSED_X;
            consumer.accept(contact, active, active ? x : 0, active ? y : 0);
        }
        return true;
    }

    interface ContactConsumer {
        void accept(int contact, boolean active, int x, int y);
    }
}
