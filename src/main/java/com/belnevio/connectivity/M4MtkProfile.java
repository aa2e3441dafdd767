/*
 * Checks and rewrites a table of 14-byte M4 rows so that each required key ends up with a row
 * whose first contact point decodes to that key across a small surrounding square. sourceKeys
 * walks a nested map and list layout under depth and size limits and collects vendor key numbers
 * from binding fields; prepareWheel instead requires only the two wheel keys. The private prepare
 * sorts required keys into stable and masked, drops the extra rows of masked keys, and gives each
 * masked key one marker row at a free grid point away from every retained contact. verify
 * re-decodes the rewritten table before a changed Plan is returned.
 */
package com.belnevio.connectivity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Prepares a stock M4 profile, then proves the result decodes intact. */
final class M4MtkProfile {
    /**
     * Shared budget for the number of values collect visits in one sourceKeys call, counting maps,
     * lists and leaves alike; running out rejects the layout.
     */
    private static final int MAX_VALUES = 16_384;
    /**
     * Deepest nesting collect will follow; the top component list is visited at depth 0.
     */
    private static final int MAX_NESTING = 24;
    /**
     * Half-width of the sampling square: stableContact checks a 13 by 13 block around a contact,
     * and clear keeps new markers more than twice this from reserved points.
     */
    private static final int CONTACT_TOLERANCE = 6;
    /**
     * Bytes per row: little-endian x coordinates at offsets 0, 2 and 4, y coordinates at 6, 8 and
     * 10, and the key number at offset 12.
     */
    private static final int ROW = 14;
    private M4MtkProfile() {}

    /**
     * Accepts the component list itself, a map holding it under components, or a map whose layout
     * entry is such a map; the result is sorted and read-only.
     */
    static Set<Integer> sourceKeys(Object scorpionLayout) {
        Object layout = scorpionLayout;
        if (layout instanceof Map<?, ?>) {
            Object nested = ((Map<?, ?>) layout).get("layout");
            if (nested instanceof Map<?, ?>) layout = nested;
            layout = ((Map<?, ?>) layout).get("components");
        }
        if (!(layout instanceof List<?>) && !(layout instanceof Object[])) {
            throw new IllegalArgumentException("Scorpion layout has no component list");
        }
        Set<Integer> result = new TreeSet<>();
        // A one-element array lets every recursive call decrement the same counter.
        collect(layout, false, 0, new int[]{MAX_VALUES}, result);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Numbers count only below a binding-field key; bound is inherited downward, so lists or
     * arrays of codes under such a key are all included, while non-string keys never set bound.
     */
    private static void collect(Object value, boolean bound, int depth, int[] budget, Set<Integer> result) {
        if (depth > MAX_NESTING || --budget[0] < 0) {
            throw new IllegalArgumentException("Scorpion layout exceeds inspection limits");
        }
        if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object raw = entry.getKey();
                String key = raw instanceof String ? (String) raw : null;
                // Skips a joystick direction field that still holds its default code, so an
                // untouched joystick adds no required keys.
                if (key != null && isDefaultJoystickDirection(map, key, entry.getValue())) continue;
                collect(entry.getValue(), bound || key != null && isBindingField(key), depth + 1, budget, result);
            }
        } else if (value instanceof List<?>) {
            for (Object item : (List<?>) value) collect(item, bound, depth + 1, budget, result);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) collect(Array.get(value, i), bound, depth + 1, budget, result);
        } else if (bound && value instanceof Number) {
            Number number = (Number) value;
            int code = number.intValue();
            // Drops fractional values: 4.5 truncates to 4, but 4.5 != 4.
            if (number.doubleValue() == code) {
                int key = vendorKey(code);
                if (key != 0) result.add(key);
            }
        }
    }

    private static boolean isDefaultJoystickDirection(Map<?, ?> map, String field, Object value) {
        if (!"com.pelnotro.app:joystick".equals(map.get("base:componentIdentifier")) || !(value instanceof Number)) return false;
        int code = ((Number) value).intValue();
        switch (field) {
            case "joystick:northKeyCode": return code == 26;
            case "joystick:eastKeyCode": return code == 7;
            case "joystick:southKeyCode": return code == 22;
            case "joystick:westKeyCode": return code == 4;
            default: return false;
        }
    }

    private static boolean isBindingField(String field) {
        String name = field.toLowerCase(Locale.ROOT);
        return name.equals("singlehotkeyproperty:first")
                || name.equals("singlehotkeyproperty:second")
                || name.equals("hotkeyproperty:hotkeys")
                || name.endsWith("hotkey")
                || name.endsWith("keycode")
                || name.endsWith("keycodearray");
    }

    /**
     * Returns the one-byte key number for a layout code, or 0 when unsupported. Codes -32 to -25
     * fold through the low byte, e.g. -32 & 0xff = 224; codes 4 to 115 and 224 to 231 pass
     * through; six fixed values map to mouse and wheel constants.
     */
    private static int vendorKey(int code) {
        if (code >= -32 && code <= -25) return code & 0xff;
        if ((code >= 4 && code <= 115) || (code >= 224 && code <= 231)) return code;
        switch (code) {
            case 65532: return M4MtkKeyMap.MOUSE_EXTRA; case 65531: return M4MtkKeyMap.MOUSE_SIDE; case 65534: return M4MtkKeyMap.MOUSE_LEFT;
            case 65535: return M4MtkKeyMap.MOUSE_RIGHT; case 65528: return M4MtkKeyMap.WHEEL_DOWN; case 65527: return M4MtkKeyMap.WHEEL_UP;
            default: return 0;
        }
    }

    static Plan prepare(byte[] records, Object scorpionLayout) { return prepare(records, sourceKeys(scorpionLayout)); }

    /** Requires rows for the two wheel keys only. */
    static Plan prepareWheel(byte[] records) {
        Set<Integer> required = new TreeSet<>();
        required.add(M4MtkKeyMap.WHEEL_UP);
        required.add(M4MtkKeyMap.WHEEL_DOWN);
        return prepare(records, required);
    }

    /**
     * Length is checked first because every loop below reads byte 12 and the coordinates of each
     * 14-byte row without further bounds checks.
     */
    private static Plan prepare(byte[] records, Set<Integer> required) {
        if (records == null || records.length == 0 || records.length > M4MtkKeyMap.MAX_BYTES
                || records.length % ROW != 0) {
            throw new IllegalArgumentException("Invalid M4 profile row length");
        }
        M4MtkKeyMap keyMap = M4MtkKeyMap.decode(records);
        Set<Integer> masked = new TreeSet<>(required);
        Set<Integer> stable = new TreeSet<>();
        Set<Integer> conflicting = new TreeSet<>();
        // Row counts per key let the next loop tell a duplicated key from a single row.
        Map<Integer, Integer> sourceCounts = new HashMap<>();
        for (int start = 0; start < records.length; start += ROW) {
            int key = records[start + 12] & 0xff;
            sourceCounts.put(key, sourceCounts.getOrDefault(key, 0) + 1);
        }
        for (int start = 0; start < records.length; start += ROW) {
            int key = records[start + 12] & 0xff;
            if (!required.contains(key)) continue;
            // A key stays stable only if none of its rows fails: a row fails when its key has
            // several rows and this one has the keyboard-sequence flag, when the table does not
            // decode, or when its first contact is not stable.
            stable.add(key);
            if ((sourceCounts.get(key) > 1 && M4MtkKeyMap.hasKeyboardSequenceFlag(records, start)) || keyMap == null
                    || !stableContact(keyMap, key, shortAt(records, start), shortAt(records, start + 6))) {
                conflicting.add(key);
            }
        }
        stable.removeAll(conflicting);
        // masked now holds required keys with no row plus those with any failing row; each gets
        // one marker row.
        masked.removeAll(stable);
        // Nothing to replace: a copy of the input with an empty key set, so changed() is false.
        if (masked.isEmpty()) return new Plan(records.clone(), masked);

        List<Integer> reserved = new ArrayList<>();
        int retained = 0;
        for (int start = 0; start < records.length; start += ROW) {
            if (masked.contains(records[start + 12] & 0xff)) continue;
            retained++;
            // Reserves the three contact points of each retained row; the first is kept whenever
            // it is in bounds, the others only when not (0, 0).
            for (int point = 0; point < 6; point += 2) {
                int x = shortAt(records, start + point);
                int y = shortAt(records, start + point + 6);
                if (inBounds(x, y) && (point == 0 || x != 0 || y != 0)) reserved.add(encode(x, y));
            }
        }
        // One row per retained row plus one marker per masked key, e.g. 10 retained rows and 2
        // masked keys give 168 bytes.
        int length = (retained + masked.size()) * ROW;
        if (length > M4MtkKeyMap.MAX_BYTES) throw new IllegalArgumentException("Active Scorpion layout exceeds M4 row capacity");
        Map<Integer, Integer> markers = new HashMap<>();
        for (int key : masked) {
            int marker = reserveMarker(reserved);
            markers.put(key, marker);
            // Adding each marker to reserved keeps later markers the same distance from it.
            reserved.add(marker);
        }

        byte[] prepared = new byte[length];
        int output = 0;
        for (int start = 0; start < records.length; start += ROW) {
            int key = records[start + 12] & 0xff;
            if (!masked.contains(key)) {
                System.arraycopy(records, start, prepared, output, ROW);
                output += ROW;
            } else if (markers.containsKey(key)) {
                // The first row of a masked key becomes its marker in place; remove makes later
                // rows of that key fall through and be dropped.
                putMarker(prepared, output, key, markers.remove(key));
                output += ROW;
            }
        }
        // Masked keys that had no row at all are appended after the copied rows.
        for (int key : masked) {
            if (markers.containsKey(key)) {
                putMarker(prepared, output, key, markers.get(key));
                output += ROW;
            }
        }
        verify(prepared, required);
        return new Plan(prepared, masked);
    }

    /**
     * Every row of a required key must pass stableContact against the new decoding, and each
     * required key needs at least one row; any failure rejects the preparation.
     */
    private static void verify(byte[] prepared, Set<Integer> required) {
        M4MtkKeyMap keyMap = M4MtkKeyMap.decode(prepared);
        if (keyMap == null) {
            throw new IllegalArgumentException("Prepared M4 profile has no readable bindings");
        }
        Set<Integer> available = new TreeSet<>();
        for (int start = 0; start < prepared.length; start += ROW) {
            int key = prepared[start + 12] & 0xff;
            if (!required.contains(key)) continue;
            if (!stableContact(keyMap, key, shortAt(prepared, start), shortAt(prepared, start + 6))) {
                throw new IllegalArgumentException("Prepared M4 profile contains an ambiguous source");
            }
            available.add(key);
        }
        if (!available.equals(required)) {
            throw new IllegalArgumentException("Prepared M4 profile is incomplete");
        }
    }

    /**
     * Scans x from 850 to 1,150 and y from 500 to 2,100 in steps of 26, column by column,
     * returning the first free point, so the first marker is (850, 500) unless that spot is
     * blocked.
     */
    private static int reserveMarker(List<Integer> reserved) {
        for (int x = 850; x <= 1_150; x += 26) {
            for (int y = 500; y <= 2_100; y += 26) {
                if (clear(reserved, x, y)) return encode(x, y);
            }
        }
        throw new IllegalArgumentException("No unambiguous M4 marker positions remain");
    }

    /**
     * A point is blocked when it lies within 12 of a reserved position in both x and y; beyond
     * that, their plus-or-minus 6 sampling squares cannot overlap.
     */
    private static boolean clear(List<Integer> reserved, int x, int y) {
        for (int position : reserved) {
            if (Math.abs((position >>> 12) - x) <= CONTACT_TOLERANCE * 2
                    && Math.abs((position & 0xfff) - y) <= CONTACT_TOLERANCE * 2) return false;
        }
        return true;
    }

    /**
     * Sampled points that fall outside the panel are skipped, not counted as mismatches, so a
     * contact near an edge is checked only on the in-bounds part of its square.
     */
    private static boolean stableContact(M4MtkKeyMap keyMap, int expectedKey, int x, int y) {
        if (!inBounds(x, y)) return false;
        for (int dx = -CONTACT_TOLERANCE; dx <= CONTACT_TOLERANCE; dx++) {
            for (int dy = -CONTACT_TOLERANCE; dy <= CONTACT_TOLERANCE; dy++) {
                int px = x + dx;
                int py = y + dy;
                if (inBounds(px, py) && keyMap.keyAt(px, py) != expectedKey) return false;
            }
        }
        return true;
    }

    private static int shortAt(byte[] bytes, int offset) {
        // Reads a signed little-endian 16-bit value, so bytes 0xff 0xff give -1, which inBounds
        // rejects.
        return (short) ((bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8));
    }

    private static boolean inBounds(int x, int y) {
        return x >= 0 && x <= 1_200 && y >= 0 && y <= 2_200;
    }

    /**
     * Puts x above 12 bits of y, which holds because y is at most 2,200; (850, 500) becomes 850 *
     * 4,096 + 500 = 3,482,100.
     */
    private static int encode(int x, int y) { return (x << 12) | y; }

    /**
     * Writes only the first contact point and the key byte; the other bytes of the new array stay
     * zero, so the second and third points read as (0, 0).
     */
    private static void putMarker(byte[] records, int offset, int key, int marker) {
        int x = marker >>> 12, y = marker & 0xfff;
        records[offset] = (byte) x;
        records[offset + 1] = (byte) (x >>> 8);
        records[offset + 6] = (byte) y;
        records[offset + 7] = (byte) (y >>> 8);
        records[offset + 12] = (byte) key;
    }

    /**
     * The table to write, plus the required keys that were given marker rows.
     */
    static final class Plan {
        final byte[] records;
        final Set<Integer> replacedKeys;

        private Plan(byte[] records, Set<Integer> replacedKeys) {
            this.records = records;
            this.replacedKeys = Collections.unmodifiableSet(replacedKeys);
        }

        boolean changed() { return !replacedKeys.isEmpty(); }
    }
}
