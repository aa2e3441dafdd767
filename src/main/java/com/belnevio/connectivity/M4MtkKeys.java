/*
 * Turns per-contact key lookups into press and release events, keeping a hold count per key so
 * that a key held by several contacts is pressed once and released when the last one lets go. A
 * slot keeps the value chosen when its contact became active until the contact lifts. A
 * left-button release is deferred until finishFrame, and a new left press before then cancels the
 * deferred release instead of sending a press.
 */
package com.belnevio.connectivity;

/** Tracks one key identifier per contact slot and a hold count per key. */
final class M4MtkKeys {
    /**
     * Marks a contact that touched no key; it stays unmapped until lifted, even if it moves onto a
     * key.
     */
    private static final int RAW_CONTACT = -1;
    /**
     * Marks a contact whose press the sink refused, or whose left button was forced up; it stays
     * consumed until lifted and sends nothing.
     */
    private static final int BLOCKED_KEY = -2;

    private final int[] slots = new int[6];
    private final int[] held = new int[256];
    private boolean leftReleasePending;

    /**
     * Returns whether the contact belongs to a key or a blocked slot, including on the frame where
     * it lifts.
     */
    boolean handle(int contact, boolean active, int identifier, Sink sink) {
        int slotKey = slots[contact];
        if (!active) {
            release(contact, sink);
            return consumes(slotKey);
        }
        if (slotKey != 0) return consumes(slotKey);
        if (identifier == 0) {
            slots[contact] = RAW_CONTACT;
            return false;
        }
        if (held[identifier] == 0) {
            if (identifier == M4MtkKeyMap.MOUSE_LEFT && leftReleasePending) {
                leftReleasePending = false;
            } else if (!sink.send(identifier, true)) {
                slots[contact] = BLOCKED_KEY;
                return true;
            }
        }
        slots[contact] = identifier;
        held[identifier]++;
        return true;
    }

    private boolean consumes(int slotKey) {
        return slotKey > 0 || slotKey == BLOCKED_KEY;
    }

    boolean isMapped(int contact) {
        return consumes(slots[contact]);
    }

    int heldKey(int contact) {
        return Math.max(0, slots[contact]);
    }

    boolean isLeftHeld() {
        return held[M4MtkKeyMap.MOUSE_LEFT] > 0;
    }

    void finishFrame(Sink sink) {
        if (!leftReleasePending) return;
        leftReleasePending = false;
        sink.send(M4MtkKeyMap.MOUSE_LEFT, false);
    }

    /**
     * Contacts holding the left button become blocked, its hold count is zeroed and any deferred
     * release is sent now, so their later lifts send nothing.
     */
    void releaseLeftUntilUp(Sink sink) {
        for (int contact = 0; contact < slots.length; contact++) {
            if (slots[contact] != M4MtkKeyMap.MOUSE_LEFT) continue;
            slots[contact] = BLOCKED_KEY;
            leftReleasePending = true;
        }
        held[M4MtkKeyMap.MOUSE_LEFT] = 0;
        finishFrame(sink);
    }

    void clear(Sink sink) {
        for (int contact = 0; contact < slots.length; contact++) release(contact, sink);
        finishFrame(sink);
    }

    private void release(int contact, Sink sink) {
        final int identifier = slots[contact];
        slots[contact] = 0;
        if (identifier <= 0 || --held[identifier] != 0) return;
        if (identifier == M4MtkKeyMap.MOUSE_LEFT) {
            leftReleasePending = true;
        } else {
            sink.send(identifier, false);
        }
    }

    interface Sink {
        boolean send(int identifier, boolean pressed);
    }
}
