/*
 * Receives input frames from a connection pipe, checks their shape, decodes generic mouse, wheel
 * and key frames into input events and passes them to the touch dispatcher, all under one static
 * lock. Frames from a pipe that is not the current input pipe are consumed without effect. While
 * the client does not yet accept generic frames, frames for a known session are queued under age
 * and count limits and replayed in order once acceptance begins, and a change of owner or session
 * drops that queue. Pressed keys are tracked so duplicate presses and unmatched releases are
 * dropped, and release of held keys is attempted on errors, barriers and releasePressed. handle
 * returns false only for valid legacy frames and non-generic types, which are left to the caller.
 */
package com.belnevio.connectivity.receiver;

import app.event.InputEvent;
import app.event.KeyInputEvent;

import codec.KeymapRepository;
import codec.MouseCodec;
import codec.WheelCodec;

import app.core.TouchDispatcher;

import com.belnevio.connectivity.ConnectionClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class BaselineInputReceiver {
    /**
     * Reaching this count drops the whole queue and blocks further queuing, rather than dropping
     * only the newest frame.
     */
    private static final int MAX_PENDING_FRAMES = 64;
    /**
     * Measured from the oldest queued frame: a first frame queued at 1000 ms on the input clock
     * expires at 3500 ms.
     */
    private static final long MAX_PENDING_AGE_MS = 2500L;
    /**
     * Checked on the held set after a key batch; exceeding it makes dispatchKeys throw, so that
     * batch is not forwarded.
     */
    private static final int MAX_HELD_KEYS = 512;
    /**
     * Guards HELD, PENDING and the session fields; lastError is volatile and may be read without
     * it.
     */
    private static final Object LOCK = new Object();
    /**
     * Keys whose press was forwarded and whose release was not, keyed by key(source, usage);
     * insertion order sets the order of synthesized releases.
     */
    private static final Map<Long, HeldKey> HELD = new LinkedHashMap<>();
    private static volatile String lastError = "";
    /**
     * Generic frames received while acceptGenericFrames is false, oldest first.
     */
    private static final LinkedList<PendingFrame> PENDING = new LinkedList<>();
    private static Object sessionToken;
    private static long sessionId;
    /**
     * Once true, queuePendingLocked ignores frames until clearSessionLocked resets it, so nothing
     * is queued behind a frame that was dispatched directly or after the queue was abandoned.
     */
    private static boolean pendingBlocked;

    private BaselineInputReceiver() {}

    /**
     * Delegates without taking the lock.
     */
    public static byte[] readPayload(DataInputStream in) throws IOException {
        return FrameRules.readPayload(in);
    }

    public static String getLastError() {
        return lastError;
    }

    public static boolean handle(Object owner, int type, byte[] payload) {
        synchronized (LOCK) {
            // A stale pipe's frames change no state.
            if (!ConnectionClient.isCurrentInputPipe(owner)) return true;
            int wire = type & 0xFF;
            // Legacy frames (160, 161) are only validated here; valid ones are left to the caller.
            if (wire == 160 || wire == 161) {
                // Type 160 accepts lengths 4 to 252 in steps of 4 (255 is not a multiple of 4),
                // and 161 needs exactly 20 bytes.
                boolean valid = payload != null
                        && (wire == 160
                        ? payload.length >= 4 && payload.length <= 255
                        && payload.length % 4 == 0
                        : payload.length == 20);
                if (!valid) {
                    lastError = "Malformed legacy input frame";
                    abandonCurrentSessionLocked(owner);
                }
                return !valid;
            }
            if (wire == FrameRules.BARRIER) {
                if (!FrameRules.validBarrier(payload)) {
                    lastError = "Malformed input mode barrier";
                    abandonCurrentSessionLocked(owner);
                    releaseLocked();
                    return true;
                }
                // The barrier ends the session, so queued frames are dropped and queuing is
                // unblocked before held keys are released.
                clearSessionLocked();
                releaseLocked();
                // Keys remain held only if the release above was rejected or threw; the mode
                // callback is then skipped.
                if (!HELD.isEmpty()) return true;
                try {
                    ConnectionClient.onModeBarrier(
                            FrameRules.bigEndianInt(payload, 0),
                            FrameRules.bigEndianInt(payload, 4));
                    // Observing the session after the callback ties later queued frames to
                    // whichever session is then current.
                    long ambientSession = ConnectionClient.currentInputSession(owner);
                    if (ambientSession != 0) observeSessionLocked(owner, ambientSession);
                } catch (RuntimeException ignored) {
                    lastError = "Mode barrier callback failed";
                } catch (LinkageError ignored) {
                    lastError = "Mode barrier ABI unavailable";
                }
                return true;
            }
            if (!FrameRules.isGeneric(type)) return false;

            // Observed before validation so that a new session drops the previous session's queue
            // even when this frame is malformed.
            long ambientSession = ConnectionClient.currentInputSession(owner);
            if (ambientSession != 0) observeSessionLocked(owner, ambientSession);
            if (!FrameRules.valid(type, payload)) {
                lastError = "Malformed generic input frame";
                abandonPendingLocked();
                releaseLocked();
                return true;
            }
            if (!ConnectionClient.acceptGenericFrames()) {
                releaseLocked();
                // Queuing also requires no held keys, so a frame never waits behind a press whose
                // release was not delivered.
                if (ambientSession != 0 && HELD.isEmpty()) {
                    queuePendingLocked(type, payload);
                } else {
                    abandonPendingLocked();
                }
                return true;
            }
            // Queued frames go first to keep order; if draining fails, this frame is discarded.
            if (!drainPendingLocked()) return true;
            // Draining dispatches events and queries the client, so the pipe and acceptance are
            // checked again.
            if (!ConnectionClient.isCurrentInputPipe(owner)
                    || !ConnectionClient.acceptGenericFrames()) {
                abandonPendingLocked();
                releaseLocked();
                return true;
            }
            // Set before dispatch so no later frame of this session is queued behind one already
            // delivered.
            pendingBlocked = true;
            dispatchFrameLocked(type, payload);
            return true;
        }
    }

    private static void observeSessionLocked(Object owner, long session) {
        // Same owner and session keep the queue; any difference drops it and adopts the new pair.
        if (sessionToken == owner && sessionId == session) return;
        clearSessionLocked();
        sessionToken = owner;
        sessionId = session;
    }

    private static void clearSessionLocked() {
        PENDING.clear();
        sessionToken = null;
        sessionId = 0L;
        pendingBlocked = false;
    }

    private static void abandonPendingLocked() {
        PENDING.clear();
        pendingBlocked = true;
    }

    /**
     * Observing first makes the block apply to the current session; otherwise a later frame naming
     * that session would clear the block.
     */
    private static void abandonCurrentSessionLocked(Object owner) {
        long current = ConnectionClient.currentInputSession(owner);
        if (current != 0) observeSessionLocked(owner, current);
        abandonPendingLocked();
    }

    private static boolean pendingExpiredLocked(long now) {
        if (PENDING.isEmpty()) return false;
        long received = PENDING.getFirst().receivedAt;
        // A clock reading earlier than the oldest frame also counts as expired.
        return now < received || now - received >= MAX_PENDING_AGE_MS;
    }

    private static void queuePendingLocked(int type, byte[] payload) {
        if (pendingBlocked) return;
        long now = ConnectionClient.inputClockMillis();
        if (pendingExpiredLocked(now)) {
            lastError = "Startup input expired";
            abandonPendingLocked();
            return;
        }
        if (PENDING.size() >= MAX_PENDING_FRAMES) {
            lastError = "Startup input queue overflow";
            abandonPendingLocked();
            return;
        }
        PENDING.addLast(new PendingFrame(type, payload, now));
        ConnectionClient.requestInputStatus();
    }

    public static void drainPending() {
        synchronized (LOCK) {
            drainPendingLocked();
        }
    }

    /**
     * Returns true when handle may go on to dispatch its own frame, false when that frame must be
     * dropped.
     */
    private static boolean drainPendingLocked() {
        if (PENDING.isEmpty()) {
            // With nothing queued and acceptance open, queuing is blocked because frames now go
            // straight to dispatch.
            if (sessionId != 0
                    && ConnectionClient.currentInputSession(sessionToken) == sessionId
                    && ConnectionClient.acceptGenericFrames()) {
                pendingBlocked = true;
            }
            return true;
        }
        // A queue with no session or a stale one is dropped, and false tells handle to discard its
        // frame too.
        if (sessionId == 0
                || ConnectionClient.currentInputSession(sessionToken) != sessionId) {
            abandonPendingLocked();
            releaseLocked();
            return false;
        }
        long now = ConnectionClient.inputClockMillis();
        if (pendingExpiredLocked(now)) {
            lastError = "Startup input expired";
            abandonPendingLocked();
            // Returns true so handle still dispatches its current frame directly even though the
            // queued frames were lost.
            return true;
        }
        // In handle this runs only after acceptance was seen as true, so false here means it
        // changed meanwhile; the queue is kept.
        if (!ConnectionClient.acceptGenericFrames()) return false;
        // Age, session and acceptance are rechecked per frame because each dispatch can change
        // client state.
        while (!PENDING.isEmpty()) {
            now = ConnectionClient.inputClockMillis();
            if (pendingExpiredLocked(now)) {
                lastError = "Startup input expired";
                abandonPendingLocked();
                releaseLocked();
                return false;
            }
            if (ConnectionClient.currentInputSession(sessionToken) != sessionId
                    || !ConnectionClient.acceptGenericFrames()) {
                abandonPendingLocked();
                releaseLocked();
                return false;
            }
            PendingFrame frame = PENDING.removeFirst();
            // On failure dispatchFrameLocked has already dropped the queue and attempted key
            // release.
            if (!dispatchFrameLocked(frame.type, frame.payload)) {
                return false;
            }
        }
        pendingBlocked = true;
        return true;
    }

    /**
     * Any frame that is neither keys nor mouse is decoded as wheel; an empty or null decode result
     * counts as success.
     */
    private static boolean dispatchFrameLocked(int type, byte[] payload) {
        int wire = type & 0xFF;
        try {
            LinkedList<InputEvent> events = wire == FrameRules.KEYS
                    ? KeymapRepository.decode(payload)
                    : wire == FrameRules.MOUSE
                    ? MouseCodec.decode(payload)
                    : WheelCodec.decode(payload);
            if (events == null || events.isEmpty()) return true;
            if (wire == FrameRules.KEYS) dispatchKeys(events);
            else dispatch(events);
            return true;
        } catch (RuntimeException e) {
            lastError = "Input decode/dispatch failed: " + e.getClass().getSimpleName();
        } catch (LinkageError ignored) {
            lastError = "Baseline input ABI unavailable";
        }
        abandonPendingLocked();
        releaseLocked();
        return false;
    }

    private static long key(KeyInputEvent.Source source, int usage) {
        // Source ordinal goes in the high 32 bits and usage in the low 32, masked so a negative
        // usage cannot overwrite the source bits; ordinal 1 with usage 4 gives 0x100000004.
        return (long) source.ordinal() << 32 | usage & 0xFFFFFFFFL;
    }

    private static void dispatchKeys(LinkedList<InputEvent> events) {
        // Works on a copy so HELD changes only after the dispatcher accepts the batch; a throw
        // leaves HELD unchanged.
        Map<Long, HeldKey> held = new LinkedHashMap<>(HELD);
        LinkedList<InputEvent> forwarded = new LinkedList<>();
        for (InputEvent event : events) {
            if (!(event instanceof KeyInputEvent)) {
                throw new IllegalArgumentException("Wrong key codec result");
            }
            KeyInputEvent key = (KeyInputEvent) event;
            if (key.source != KeyInputEvent.Source.KEYBOARD
                    && key.source != KeyInputEvent.Source.MOUSE) {
                throw new IllegalArgumentException("Unsupported key source");
            }
            long id = key(key.source, key.usage);
            // Press A, press A, release A, release A forwards one press and one release.
            if (key.pressed) {
                if (!held.containsKey(id)) {
                    held.put(id, new HeldKey(key.source, key.usage));
                    forwarded.add(key);
                }
            } else if (held.remove(id) != null) {
                forwarded.add(key);
            }
        }
        // Checked after the whole batch, so keys pressed and released within one batch do not
        // count.
        if (held.size() > MAX_HELD_KEYS) {
            throw new IllegalStateException("Too many held generic keys");
        }
        if (forwarded.isEmpty()) return;
        dispatch(forwarded);
        HELD.clear();
        HELD.putAll(held);
    }

    private static void dispatch(LinkedList<InputEvent> events) {
        // Rejection throws so dispatchFrameLocked records the error, drops the queue and releases
        // held keys.
        if (!TouchDispatcher.getInstance().handleEvents(events)) {
            throw new IllegalStateException("Mapper queue rejected input");
        }
        lastError = "";
    }

    public static void releasePressed() {
        synchronized (LOCK) {
            abandonPendingLocked();
            releaseLocked();
        }
    }

    /**
     * HELD is cleared only when the dispatcher accepts the releases, so a failed release is
     * retried on the next call.
     */
    private static void releaseLocked() {
        if (HELD.isEmpty()) return;
        LinkedList<InputEvent> releases = new LinkedList<>();
        for (HeldKey key : HELD.values()) {
            releases.add(new KeyInputEvent(key.source, key.usage, false));
        }
        try {
            if (!TouchDispatcher.getInstance().handleEvents(releases)) {
                lastError = "Mapper queue rejected key release";
                return;
            }
            HELD.clear();
        } catch (RuntimeException e) {
            lastError = "Key release pending: " + e.getClass().getSimpleName();
        } catch (LinkageError ignored) {
            lastError = "Key release pending: baseline ABI unavailable";
        }
    }

    private static final class HeldKey {
        final KeyInputEvent.Source source;
        final int usage;

        HeldKey(KeyInputEvent.Source source, int usage) {
            this.source = source;
            this.usage = usage;
        }
    }

    private static final class PendingFrame {
        final int type;
        final byte[] payload;
        final long receivedAt;

        PendingFrame(int type, byte[] payload, long receivedAt) {
            this.type = type;
            // The copy keeps later writes to the caller's array out of the queued frame.
            this.payload = payload.clone();
            this.receivedAt = receivedAt;
        }
    }
}
