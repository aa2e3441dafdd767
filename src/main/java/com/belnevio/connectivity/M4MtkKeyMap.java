/*
 * Parses a key configuration into a lookup from touch coordinates to key identifiers. decode makes
 * two passes over the 14-byte rows. The first rejects every identifier that appears in any
 * non-plain row and counts how often each in-bounds position occurs across the rows' slots. The
 * second keeps primary positions seen exactly once for identifiers not rejected. The instance
 * holds every counted position, with identifier 0 where nothing was kept, so keyAt can refuse
 * touches near ambiguous positions. The static helpers classify row flags and compare a readback
 * with what was written.
 */
package com.belnevio.connectivity;

import java.util.HashMap;
import java.util.Map;

/** Decodes a Scorpion key configuration made of 14-byte rows. */
final class M4MtkKeyMap {
    /**
     * 1792 bytes, so at most 128 rows.
     */
    static final int MAX_BYTES = 256 * 7;
    static final int ROW_BYTES = 14;
    static final int MOUSE_LEFT = 0x00F0;
    static final int MOUSE_RIGHT = 0x00F2;
    static final int MOUSE_EXTRA = 0x00F6;
    static final int MOUSE_SIDE = 0x00F5;
    static final int WHEEL_UP = 0x00FA;
    static final int WHEEL_DOWN = 0x00FB;
    /**
     * Largest distance on each axis between a touch and a stored position for keyAt to treat them
     * as matching.
     */
    private static final int CONTACT_TOLERANCE = 6;

    private final int[] positions;
    private final int[] identifiers;
    private final boolean[] mouseRelatedKeys;

    /**
     * Positions come from the count map rather than the kept map, so every counted position is
     * present and those not kept get identifier 0; HashMap order is unspecified, which keyAt
     * tolerates because it checks every entry.
     */
    private M4MtkKeyMap(Map<Integer, Integer> contacts, Map<Integer, Integer> keys,
            boolean[] mouseRelatedKeys) {
        positions = new int[contacts.size()];
        identifiers = new int[positions.length];
        this.mouseRelatedKeys = mouseRelatedKeys;
        int index = 0;
        for (int position : contacts.keySet()) {
            positions[index] = position;
            identifiers[index] = keys.getOrDefault(position, 0);
            index++;
        }
    }

    static M4MtkKeyMap decode(byte[] bytes) {
        // An empty, oversized or ragged buffer gives null, and so does a configuration where no
        // row survives both passes.
        if (bytes.length == 0 || bytes.length > MAX_BYTES
                || bytes.length % ROW_BYTES != 0) return null;
        final boolean[] invalidIdentifiers = new boolean[256];
        final boolean[] mouseRelatedKeys = new boolean[256];
        final Map<Integer, Integer> contactCounts = new HashMap<>();
        for (int offset = 0; offset < bytes.length; offset += ROW_BYTES) {
            final int identifier = bytes[offset + 12] & 0xFF;
            // The |= means one non-plain row disqualifies the identifier for every row that
            // carries it.
            invalidIdentifiers[identifier] |= !isPlainKey(bytes, offset, identifier);
            for (int slot = 0; slot < 6; slot += 2) {
                // With the coordinate flag, the short at offset 10 holds a group number rather
                // than the third slot's Y, so that slot is not a position.
                if (slot == 4 && hasCoordinateFlag(bytes, offset)) continue;
                final int x = shortAt(bytes, offset + slot);
                final int y = shortAt(bytes, offset + slot + 6);
                // Zero coordinates mark an unused secondary slot, while the primary slot counts
                // even at 0,0.
                if (slot != 0 && x == 0 && y == 0) continue;
                if (!inBounds(x, y)) continue;
                final int position = position(x, y);
                contactCounts.put(position, contactCounts.getOrDefault(position, 0) + 1);
            }
        }

        final Map<Integer, Integer> contacts = new HashMap<>();
        for (int offset = 0; offset < bytes.length; offset += ROW_BYTES) {
            final int identifier = bytes[offset + 12] & 0xFF;
            final int x = shortAt(bytes, offset);
            final int y = shortAt(bytes, offset + 6);
            if (invalidIdentifiers[identifier]) continue;
            final int position = position(x, y);
            // Rows reaching here passed isPlainKey's bounds check, so the first pass counted their
            // position; a count above 1 means another row or slot shares it, and it stays
            // unmapped.
            if (contactCounts.get(position) == 1) {
                contacts.put(position(x, y), identifier);
                mouseRelatedKeys[identifier] |= hasAltModeFlag(bytes, offset);
            }
        }
        return contacts.isEmpty() ? null : new M4MtkKeyMap(contactCounts, contacts, mouseRelatedKeys);
    }

    /** True when a row mapping this key carries the Alt-mode flag. */
    boolean carriesMouseMotion(int identifier) {
        return mouseRelatedKeys[identifier];
    }

    /**
     * Every stored position within the tolerance box is checked; an unmapped one or two different
     * keys nearby give 0. Example: positions 100,200 and 104,203 both mapped to 0x04, so a touch
     * at 102,201 gives 0x04.
     */
    int keyAt(int x, int y) {
        if (!inBounds(x, y)) return 0;
        int selected = 0;
        for (int i = 0; i < positions.length; i++) {
            final int contactX = positions[i] >>> 12;
            final int contactY = positions[i] & 0x0FFF;
            if (Math.abs(contactX - x) <= CONTACT_TOLERANCE
                    && Math.abs(contactY - y) <= CONTACT_TOLERANCE) {
                final int identifier = identifiers[i];
                if (identifier == 0 || (selected != 0 && selected != identifier)) return 0;
                selected = identifier;
            }
        }
        return selected;
    }

    /**
     * Returns the key at the contact; when the flag is set, non-wheel keys are suppressed if the
     * contact is below two or the key is the left or right mouse button.
     */
    int sourceKeyAt(int contact, int x, int y, boolean pointerMode) {
        final int key = keyAt(x, y);
        if (pointerMode && wheelDelta(key) == 0 && (contact < 2 || key == MOUSE_LEFT
                || key == MOUSE_RIGHT)) return 0;
        return key;
    }

    private static boolean isPlainKey(byte[] bytes, int offset, int identifier) {
        final int x = shortAt(bytes, offset);
        final int y = shortAt(bytes, offset + 6);
        // Accepted identifiers are 0x04–0x73, 0xE0–0xE7, the four mouse buttons and the two wheel
        // values.
        final boolean plainIdentifier = (identifier >= 0x04 && identifier <= 0x73)
                || (identifier >= 0xE0 && identifier <= 0xE7) || isMouseButton(identifier)
                || wheelDelta(identifier) != 0;
        // The other slots must be empty, except that offset 10 may hold the coordinate flag's
        // group.
        return plainIdentifier
                && (bytes[offset + 13] == 0 || hasAltModeFlag(bytes, offset))
                && inBounds(x, y)
                && shortAt(bytes, offset + 2) == 0 && shortAt(bytes, offset + 4) == 0
                && shortAt(bytes, offset + 8) == 0
                && (shortAt(bytes, offset + 10) == 0 || hasCoordinateFlag(bytes, offset));
    }

    private static boolean hasCoordinateFlag(byte[] bytes, int offset) {
        final int identifier = bytes[offset + 12] & 0xFF;
        final int group = shortAt(bytes, offset + 10);
        // Group 1 must pair with a wheel identifier and group 2 with identifier 0x09, with flag
        // byte 0 and the other slots empty.
        return bytes[offset + 13] == 0 && hasSinglePosition(bytes, offset)
                && ((wheelDelta(identifier) != 0 && group == 1)
                || (identifier == 0x09 && group == 2));
    }

    static boolean hasKeyboardSequenceFlag(byte[] bytes, int offset) {
        // Wheel identifiers are excluded here, so only identifier 0x09 with group 2 passes.
        return wheelDelta(bytes[offset + 12] & 0xFF) == 0 && hasCoordinateFlag(bytes, offset);
    }

    private static boolean hasAltModeFlag(byte[] bytes, int offset) {
        return (bytes[offset + 12] & 0xFF) == 0xE2 && bytes[offset + 13] == 3
                && hasSinglePosition(bytes, offset) && shortAt(bytes, offset + 10) == 0;
    }

    private static boolean hasSinglePosition(byte[] bytes, int offset) {
        return shortAt(bytes, offset + 2) == 0 && shortAt(bytes, offset + 4) == 0
                && shortAt(bytes, offset + 8) == 0;
    }

    static boolean matchesReadback(byte[] readback, byte[] expected) {
        if (readback.length != expected.length || expected.length % ROW_BYTES != 0) return false;
        for (int byteIndex = 0; byteIndex < expected.length; byteIndex++) {
            if (readback[byteIndex] == expected[byteIndex]) continue;
            final int row = byteIndex - byteIndex % ROW_BYTES;
            // A mismatch passes only when the readback holds 0 where the expected row had the
            // group byte of a coordinate-flag row or the flag byte of an Alt-mode row; for
            // example, an 0xE2 row that expected 3 at offset 13 and read back 0 still matches.
            final boolean normalizedFlags = (byteIndex == row + 10
                    && hasCoordinateFlag(expected, row))
                    || (byteIndex == row + 13 && hasAltModeFlag(expected, row));
            if (readback[byteIndex] != 0 || !normalizedFlags) return false;
        }
        return true;
    }

    static boolean isMouseButton(int identifier) {
        return scorpionMouseButton(identifier) != 0;
    }

    static int scorpionMouseButton(int identifier) {
        switch (identifier) {
            case MOUSE_LEFT:
                return 0xFFFE;
            case MOUSE_RIGHT:
                return 0xFFFF;
            case MOUSE_SIDE:
                return 0xFFFB;
            case MOUSE_EXTRA:
                return 0xFFFC;
            default:
                return 0;
        }
    }

    /** Returns +1 for wheel up, -1 for wheel down, 0 otherwise. */
    static int wheelDelta(int identifier) {
        switch (identifier) {
            case WHEEL_UP:
                return 1;
            case WHEEL_DOWN:
                return -1;
            default:
                return 0;
        }
    }

    private static int shortAt(byte[] bytes, int offset) {
        // Little-endian and sign-extended, so a high byte of 0x80 or more gives a negative value
        // that inBounds rejects; bytes 0x10, 0x04 give 0x0410 = 1040.
        return (short) ((bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8));
    }

    private static boolean inBounds(int x, int y) {
        return x >= 0 && x <= 1200 && y >= 0 && y <= 2200;
    }

    private static int position(int x, int y) {
        // inBounds caps Y at 2200, which keeps it within 12 bits, so keyAt can split the value
        // back; x=100, y=2000 gives 409600 + 2000 = 411600.
        return (x << 12) | y;
    }
}
