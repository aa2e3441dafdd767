/*
 * Filters input events from captured devices and forwards them to a sink, with an Engine choosing
 * which devices to capture for the selected USB or Bluetooth transport. reconcile classifies
 * discovered devices with eligible and transport, opens a Backend session for each new path and
 * stops sessions whose device vanished or changed identity. Backend callbacks are wrapped in
 * Runnables and posted to the Dispatcher, and accept and fail run when the dispatcher runs them. A
 * single Ledger is shared by all sessions, so a key held through two devices yields one press and
 * one release. Open failures schedule per-path retries with backoff; a sink failure blocks capture
 * until select, and a close failure sets a flag that select does not clear.
 */
package com.belnevio.connectivity.input;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Transport selection, key ownership and event-lifetime logic for captured
 * input devices.
 */
public final class InputCore {
    /**
     * Transport codes returned by transport and taken by select; ADAPTER means no device is
     * captured.
     */
    public static final int ADAPTER = 0;
    public static final int USB = 1;
    public static final int BLUETOOTH = 2;

    public static final int EV_SYN = 0;
    public static final int EV_KEY = 1;
    public static final int EV_REL = 2;
    /**
     * 0x110 is 272; mouse buttons 272 to 276 inclusive pass the Ledger and parserBatches filters.
     */
    public static final int BTN_LEFT = 0x110;
    public static final int BTN_TASK = 0x117;
    /**
     * An EV_SYN event with this code in a batch makes Engine.accept fail the registration instead
     * of forwarding the batch.
     */
    public static final int SYN_DROPPED = 3;
    /**
     * Batch size used by parserBatches; for example, 100 accepted events split into batches of 42,
     * 42 and 16.
     */
    public static final int MAX_PARSER_EVENTS = 42;

    /**
     * Engine never handles backend callbacks inline; it wraps them in Runnables and hands them to
     * post, so the thread and order they run on depend on the dispatcher.
     */
    public interface Dispatcher { void post(Runnable work); }

    public interface Session { void close() throws Exception; }

    /**
     * events may receive null, which is posted as an empty list; error records the message on the
     * registration at once, before posting.
     */
    public interface Callbacks {
        void events(List<Event> values);
        void error(String message);
    }

    /**
     * A null session or an error reported during open is treated as a failed open and goes to the
     * retry backoff.
     */
    public interface Backend {
        Session open(Device device, Callbacks callbacks) throws Exception;
    }

    /**
     * If emit throws for forwarded input the engine blocks; if it throws while delivering key
     * releases, only the error text is set.
     */
    public interface Sink { void emit(List<Event> values) throws Exception; }

    /**
     * Event type, code and value, printed as "type:code:value", for example 1:30:1 for a key
     * press.
     */
    public static final class Event {
        public final int type;
        public final int code;
        public final int value;

        public Event(int type, int code, int value) {
            this.type = type;
            this.code = code;
            this.value = value;
        }

        @Override public String toString() {
            return type + ":" + code + ":" + value;
        }
    }

    /**
     * path must match /dev/input/eventN to be eligible; identity is compared to notice a different
     * device appearing at the same path; kernelPath is classified by transport.
     */
    public static final class Device {
        public final String path;
        public final String identity;
        public final String kernelPath;
        public final String name;
        public final int bus;
        public final boolean keyboard;
        public final boolean mouse;
        public final boolean directTouch;
        public final boolean virtual;

        public Device(String path, String identity, String kernelPath, String name,
                int bus, boolean keyboard, boolean mouse, boolean directTouch, boolean virtual) {
            this.path = path;
            this.identity = identity;
            this.kernelPath = kernelPath;
            this.name = name;
            this.bus = bus;
            this.keyboard = keyboard;
            this.mouse = mouse;
            this.directTouch = directTouch;
            this.virtual = virtual;
        }
    }

    /** Key edges are mutually exclusive across live sessions. */
    public static final class Ledger {
        /**
         * Codes currently pressed per session token; a LinkedHashSet, so release emits codes in
         * the order they were pressed.
         */
        private final Map<String, Set<Integer>> held = new HashMap<>();
        /**
         * Number of sessions holding each code; a code is absent when no session holds it.
         */
        private final Map<Integer, Integer> owners = new HashMap<>();

        /**
         * Filters one session's batch and returns only events that change the merged key state.
         * Example: session A presses code 30, count 0 to 1, press emitted; B presses 30, count 2,
         * nothing emitted; A releases, count 1, nothing emitted; B releases, entry removed,
         * release emitted.
         */
        public List<Event> accept(String session, Device device, List<Event> input) {
            Set<Integer> own = held.get(session);
            // The set is created even for a null or empty batch, so release later finds this
            // session.
            if (own == null) {
                own = new LinkedHashSet<>();
                held.put(session, own);
            }
            List<Event> out = new ArrayList<>();
            if (input == null) return out;
            for (Event event : input) {
                if (event == null) continue;
                if (event.type == EV_KEY) {
                    // Keyboards contribute codes 1 to 127 and mice contribute buttons 272 to 276;
                    // a device with both flags may contribute both ranges.
                    boolean keyboardKey = device.keyboard && event.code > 0 && event.code < 128;
                    boolean mouseButton = device.mouse && event.code >= BTN_LEFT && event.code <= 276;
                    if (!keyboardKey && !mouseButton) continue;
                    // Only values 0 and 1 pass, so key repeats such as value 2 are dropped.
                    if (event.value != 0 && event.value != 1) continue;
                    int count = owners.containsKey(event.code) ? owners.get(event.code) : 0;
                    if (event.value == 1) {
                        // add returns false for a repeated press from the same session, which then
                        // leaves the count unchanged.
                        if (own.add(event.code)) {
                            owners.put(event.code, count + 1);
                            if (count == 0) out.add(event);
                        }
                    } else if (own.remove(event.code)) {
                        if (count <= 1) {
                            owners.remove(event.code);
                            out.add(event);
                        } else {
                            owners.put(event.code, count - 1);
                        }
                    }
                } else if (event.type == EV_REL && device.mouse
                        && (event.code == 0 || event.code == 1 || event.code == 8)) {
                    out.add(event);
                }
            }
            // Any non-empty output ends with a 0:0:0 sync event; an empty output gets none.
            if (!out.isEmpty()) out.add(new Event(EV_SYN, 0, 0));
            return out;
        }

        /**
         * Drops the session and returns releases only for codes no other session still holds;
         * shared codes are just decremented, so they stay pressed downstream.
         */
        public List<Event> release(String session) {
            List<Event> out = new ArrayList<>();
            Set<Integer> own = held.remove(session);
            if (own == null) return out;
            for (Integer code : own) {
                int count = owners.containsKey(code) ? owners.get(code) : 0;
                if (count <= 1) {
                    owners.remove(code);
                    out.add(new Event(EV_KEY, code, 0));
                } else {
                    owners.put(code, count - 1);
                }
            }
            if (!out.isEmpty()) out.add(new Event(EV_SYN, 0, 0));
            return out;
        }
    }

    /**
     * Snapshot built by Engine.status; observed counts cover only live registrations whose emitted
     * input included keys or mouse events.
     */
    public static final class Status {
        public final int mode;
        public final int devices;
        public final int keyboards;
        public final int mice;
        /** Captured devices that produced accepted mapper-visible input. */
        public final int observedDevices;
        public final int observedKeyboards;
        public final int observedMice;
        public final long observedFrames;
        public final String state;
        public final String error;

        /**
         * Leaves all observed counts at zero.
         */
        Status(int mode, int devices, int keyboards, int mice, long frames, String state, String error) {
            this(mode, devices, keyboards, mice, frames, 0, 0, 0, state, error);
        }

        Status(int mode, int devices, int keyboards, int mice, long frames,
                int observedDevices, int observedKeyboards, int observedMice,
                String state, String error) {
            this.mode = mode;
            this.devices = devices;
            this.keyboards = keyboards;
            this.mice = mice;
            this.observedDevices = observedDevices;
            this.observedKeyboards = observedKeyboards;
            this.observedMice = observedMice;
            this.observedFrames = frames;
            this.state = state;
            this.error = error;
        }

        /**
         * True only when at least one session is open and status chose the "capturing" state.
         */
        public boolean captureActive() {
            return devices > 0 && "capturing".equals(state);
        }

        public boolean hasMouseAndKeyboard() {
            return captureActive() && keyboards > 0 && mice > 0;
        }
    }

    public static final class Engine {
        private final Backend backend;
        private final Sink sink;
        private final Dispatcher dispatcher;
        private final Ledger ledger = new Ledger();
        /**
         * One registration per device path, in insertion order; a registration counts as open only
         * once session is set and no initial error was seen.
         */
        private final Map<String, Registration> live = new LinkedHashMap<>();
        /**
         * Backoff per device path; kept after a session stops so the next reconcile can wait
         * before reopening.
         */
        private final Map<String, Retry> retries = new HashMap<>();
        private int mode;
        private long frames;
        /**
         * Incremented per open attempt, so a device reopened at the same path gets a fresh ledger
         * token.
         */
        private long serial;
        /**
         * Timestamp of the latest reconcile; retry deadlines and delays are computed against it.
         */
        private long now;
        private String error = "";
        /**
         * Non-empty makes status report "blocked".
         */
        private String blocking = "";
        private boolean fatalOutputFailure;
        private boolean fatalCloseFailure;

        public Engine(Backend backend, Sink sink, Dispatcher dispatcher) {
            if (backend == null || sink == null || dispatcher == null) throw new NullPointerException();
            this.backend = backend;
            this.sink = sink;
            this.dispatcher = dispatcher;
        }

        /**
         * A repeated mode is a no-op. Otherwise every session is stopped, releasing held keys,
         * before retries, frame count and the output-failure flag are reset; error and blocking
         * text survive while a close failure is latched.
         */
        public void select(int requested) {
            if (requested < ADAPTER || requested > BLUETOOTH)
                throw new IllegalArgumentException("transport");
            if (mode == requested) return;
            stopAll();
            mode = requested;
            retries.clear();
            frames = 0;
            fatalOutputFailure = false;
            if (!fatalCloseFailure) {
                error = "";
                blocking = "";
            }
        }

        /**
         * Drops to adapter mode, releasing every captured device, runs the
         * given work, then selects the requested transport.
         */
        public void transition(int requested, Runnable work) {
            // Validated before switching to ADAPTER so a bad value throws without tearing down
            // live sessions.
            if (requested < ADAPTER || requested > BLUETOOTH)
                throw new IllegalArgumentException("transport");
            select(ADAPTER);
            if (work != null) work.run();
            // With requested ADAPTER this call is a no-op, leaving the engine in adapter mode.
            select(requested);
        }

        /**
         * The reason stays in effect until a reconcile with elevated true clears blocking.
         */
        public void block(String reason) {
            stopAll();
            blocking = reason;
            error = reason;
        }

        /**
         * Brings live sessions in line with the discovered list at the given time. Adapter mode
         * stops all, a latched failure freezes everything, and without elevation the engine
         * blocks; otherwise stale sessions are stopped and new eligible paths opened unless their
         * retry is pending.
         */
        public void reconcile(List<Device> discovered, boolean elevated, long timestamp) {
            now = timestamp;
            if (mode == ADAPTER) {
                stopAll();
                return;
            }
            // Returns before clearing blocking, so a latched failure keeps status "blocked".
            if (fatalOutputFailure || fatalCloseFailure) return;
            if (!elevated) {
                block("Existing elevated input service is not active");
                return;
            }
            blocking = "";
            Map<String, Device> eligible = new LinkedHashMap<>();
            // Keyed by path, so a later device with a duplicate path replaces an earlier one.
            for (Device device : discovered) if (eligible(device, mode)) eligible.put(device.path, device);
            for (Registration registration : new ArrayList<>(live.values())) {
                Device current = eligible.get(registration.device.path);
                // A different identity at the same path counts as a new device: the old session is
                // stopped and the new one opened below.
                if (current == null || !current.identity.equals(registration.device.identity))
                    stop(registration);
            }
            // A close failure during the stops above stops every remaining session and skips
            // opening.
            if (fatalCloseFailure) {
                stopAll();
                return;
            }
            for (Device device : eligible.values()) {
                if (fatalCloseFailure) return;
                if (live.containsKey(device.path)) continue;
                Retry retry = retries.get(device.path);
                // The wait applies only to the same identity; a different device at the path is
                // tried at once.
                if (retry != null && retry.identity.equals(device.identity) && now < retry.at) continue;
                Registration registration = new Registration(device, ++serial);
                // Registered before open so callbacks fired during open find it live and are not
                // discarded.
                live.put(device.path, registration);
                try {
                    registration.session = backend.open(device, new Callbacks() {
                        @Override public void events(final List<Event> values) {
                            final List<Event> stable = values == null
                                    ? Collections.<Event>emptyList() : new ArrayList<>(values);
                            dispatcher.post(new Runnable() { @Override public void run() {
                                accept(registration, stable);
                            }});
                        }
                        @Override public void error(final String value) {
                            // Set synchronously so an error reported inside open is seen right
                            // after open returns; volatile because the backend may call from
                            // another thread.
                            registration.initialError = value == null ? "Native input error" : value;
                            dispatcher.post(new Runnable() { @Override public void run() {
                                fail(registration, registration.initialError);
                            }});
                        }
                    });
                    if (registration.session == null)
                        throw new IllegalStateException("Capture returned no real session");
                    if (registration.initialError != null)
                        throw new IllegalStateException(registration.initialError);
                    // A successful open clears the backoff, so the next failure starts again at
                    // one.
                    retries.remove(device.path);
                } catch (Exception exception) {
                    // The message joins the simple exception class name and message, for example
                    // "IllegalStateException: Capture returned no real session".
                    fail(registration, exception.getClass().getSimpleName() + ": " + exception.getMessage());
                }
            }
        }

        private void accept(Registration registration, List<Event> input) {
            // Work queued for a registration that was stopped or replaced at its path is ignored,
            // as is input arriving before open finished.
            if (fatalOutputFailure || fatalCloseFailure
                    || live.get(registration.device.path) != registration
                    || registration.session == null || registration.initialError != null) return;
            for (Event event : input) if (event != null && event.type == EV_SYN
                    && event.code == SYN_DROPPED) {
                fail(registration, "Input overflow; release held keys before retrying");
                return;
            }
            // The token is unique per registration, so keys held by a replaced session are tracked
            // apart.
            List<Event> output = ledger.accept(registration.token, registration.device, input);
            if (output.isEmpty()) return;
            try {
                sink.emit(output);
                // Counts emitted batches, not individual events.
                frames++;
                for (Event event : output) {
                    // Codes below 128 mark keyboard activity; relative motion and codes from 272
                    // mark mouse activity; the trailing sync event marks neither.
                    if (event.type == EV_KEY && event.code < 128) {
                        registration.observedKeyboard = true;
                    } else if (event.type == EV_REL
                            || (event.type == EV_KEY && event.code >= BTN_LEFT)) {
                        registration.observedMouse = true;
                    }
                }
            }
            catch (Exception exception) {
                // Blocks until select changes mode, because reconcile returns early while this
                // flag is set.
                fatalOutputFailure = true;
                block("Mapper output failed: " + exception.getClass().getSimpleName());
            }
        }

        /**
         * Stops the registration and schedules a retry at now plus a delay of min(30000, 500 <<
         * min(failures, 6)). Failures 1, 2, 3 and 5 give 1000, 2000, 4000 and 16000; 6 gives
         * 32000, capped to 30000. A different identity resets failures to 1.
         */
        private void fail(Registration registration, String message) {
            if (live.get(registration.device.path) != registration) return;
            Retry previous = retries.get(registration.device.path);
            int failures = previous != null && previous.identity.equals(registration.device.identity)
                    ? previous.failures + 1 : 1;
            long delay = Math.min(30_000L, 500L << Math.min(failures, 6));
            stop(registration);
            // A close failure here replaces the retry with stopping every session.
            if (fatalCloseFailure) {
                stopAll();
                return;
            }
            retries.put(registration.device.path, new Retry(
                    registration.device.identity, now + delay, failures));
            error = message;
        }

        /**
         * Removes the entry first, then emits releases for keys only this session held, then
         * closes the session in finally so close runs even when release delivery throws. A null
         * session, as after a failed open, is not closed.
         */
        private void stop(Registration registration) {
            if (live.get(registration.device.path) != registration) return;
            live.remove(registration.device.path);
            try {
                List<Event> releases = ledger.release(registration.token);
                if (!releases.isEmpty()) sink.emit(releases);
            } catch (Exception exception) {
                error = "Key release delivery failed: " + exception.getClass().getSimpleName();
            } finally {
                if (registration.session != null) {
                    try {
                        registration.session.close();
                    } catch (Exception exception) {
                        // Latched: reconcile stops doing work, and select does not reset this flag
                        // or the text while it is set.
                        fatalCloseFailure = true;
                        blocking = "Capture close failed; restart the activated input service";
                        error = blocking + ": " + exception.getClass().getSimpleName();
                    }
                }
            }
        }

        private void stopAll() {
            for (Registration registration : new ArrayList<>(live.values())) stop(registration);
        }

        /**
         * Only registrations with an open session and no initial error are counted. State
         * precedence is adapter, blocked, capturing, error, then waiting; for example, one open
         * device with an old error still reads "capturing".
         */
        public Status status() {
            int devices = 0;
            int keyboards = 0;
            int pointers = 0;
            int observed = 0;
            int observedKeyboards = 0;
            int observedPointers = 0;
            for (Registration registration : live.values()) {
                if (registration.session == null || registration.initialError != null) continue;
                devices++;
                if (registration.device.keyboard) keyboards++;
                if (registration.device.mouse) pointers++;
                if (registration.observedKeyboard || registration.observedMouse) observed++;
                if (registration.observedKeyboard) observedKeyboards++;
                if (registration.observedMouse) observedPointers++;
            }
            String state = mode == ADAPTER ? "adapter"
                    : !blocking.isEmpty() ? "blocked"
                    : devices > 0 ? "capturing"
                    : !error.isEmpty() ? "error" : "waiting_for_input";
            return new Status(mode, devices, keyboards, pointers, frames,
                    observed, observedKeyboards, observedPointers, state, error);
        }

        /**
         * token is the path and serial, for example "/dev/input/event3#7".
         */
        private static final class Registration {
            final Device device;
            final String token;
            Session session;
            volatile String initialError;
            boolean observedKeyboard;
            boolean observedMouse;

            Registration(Device device, long serial) {
                this.device = device;
                token = device.path + "#" + serial;
            }
        }

        /**
         * at is an absolute time in the units of reconcile timestamps; failures feeds the next
         * backoff.
         */
        private static final class Retry {
            final String identity;
            final long at;
            final int failures;

            Retry(String identity, long at, int failures) {
                this.identity = identity;
                this.at = at;
                this.failures = failures;
            }
        }
    }

    /** Classifies a device as USB, Bluetooth, or neither (adapter) from its bus and sysfs path. */
    static int transport(int bus, String sysfs, boolean virtual) {
        // Lowercased so the hex and path patterns below match regardless of case.
        String path = sysfs == null ? "" : sysfs.toLowerCase(Locale.ROOT);
        boolean kernel = path.startsWith("/sys/devices/");
        // Anything outside /sys/devices, including a null path, is never captured.
        if (!kernel) return ADAPTER;
        // Bluetooth-style paths: uhid, bluetooth nodes, or HID ids on bus 0005.
        boolean uhid = kernel && (path.contains("/uhid/") || path.contains("/bluetooth/")
                || path.matches(".*/bluetooth[0-9]+/.*") || path.matches(".*/0005:[0-9a-f]+:[0-9a-f]+\\.[0-9a-f]+/.*"));
        boolean usb = kernel && (path.matches(".*/usb[0-9]+/.*") || path.matches(".*/0003:[0-9a-f]+:[0-9a-f]+\\.[0-9a-f]+/.*"));
        boolean virtualPath = virtual || path.contains("/virtual/");
        // uinput nodes are rejected even when other patterns match.
        if (path.matches(".*/uinput(?:[0-9]+)?(?:/.*)?")) return ADAPTER;
        // Virtual devices are accepted only when they look Bluetooth-backed.
        if (virtualPath && !uhid) return ADAPTER;
        // Only bus values -1, 0, 3 and 5 continue; -1 and 0 defer to the path patterns.
        if (bus != -1 && bus != 0 && bus != 3 && bus != 5) return ADAPTER;
        // A USB bus with a Bluetooth-style path is contradictory and rejected.
        if (bus == 3 && uhid) return ADAPTER;
        boolean bluetooth = bus == 5 || uhid;
        // Example: bus 3 with a path under usb1 gives USB; bus 0 with a path containing /uhid/
        // gives BLUETOOTH.
        boolean usbHardware = !bluetooth && !virtualPath && (bus == 3 || usb);
        return bluetooth ? BLUETOOTH : usbHardware ? USB : ADAPTER;
    }

    public static boolean eligible(Device device, int transport) {
        // ADAPTER is never eligible, so adapter mode captures nothing; touchscreens and devices
        // that are neither keyboard nor mouse are excluded.
        return device != null && device.path != null && device.path.matches("/dev/input/event[0-9]+")
                && device.identity != null
                && device.kernelPath != null && !device.directTouch && (device.keyboard || device.mouse)
                && (transport == USB || transport == BLUETOOTH)
                && transport(device.bus, device.kernelPath, device.virtual) == transport;
    }

    /**
     * Parses whitespace-separated hex words, first word most significant, each shifted by the word
     * size. Example: "1 0" with 64 bits is 2 to the 64th. Null or blank text gives zero.
     */
    public static BigInteger bitmap(String text, int bits) {
        if (bits != 32 && bits != 64) throw new IllegalArgumentException("word size");
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return BigInteger.ZERO;
        BigInteger result = BigInteger.ZERO;
        for (String word : value.split("\\s+")) {
            // A word longer than bits / 4 digits would overlap its neighbour, so it is rejected.
            if (!word.matches("[0-9a-fA-F]+") || word.length() > bits / 4) {
                throw new IllegalArgumentException("invalid kernel capability bitmap");
            }
            result = result.shiftLeft(bits).or(new BigInteger(word, 16));
        }
        return result;
    }

    /**
     * Keeps only the key or mouse codes the mapper consumes and splits them
     * into batches of at most MAX_PARSER_EVENTS events.
     */
    public static List<List<Event>> parserBatches(List<Event> input, boolean keyboardOwner) {
        List<List<Event>> output = new ArrayList<>();
        List<Event> current = new ArrayList<>();
        if (input == null) return output;
        for (Event event : input) {
            if (event == null) continue;
            // A keyboard owner keeps key codes 1 to 127; otherwise mouse buttons 272 to 276 and
            // relative codes 0, 1 and 8 are kept. Values are not filtered and no sync events are
            // added.
            boolean accepted = keyboardOwner
                    ? event.type == EV_KEY && event.code > 0 && event.code < 128
                    : (event.type == EV_KEY && event.code >= BTN_LEFT && event.code <= 276)
                    || (event.type == EV_REL && (event.code == 0 || event.code == 1 || event.code == 8));
            if (!accepted) continue;
            current.add(event);
            // Full batches are cut at once, so no batch exceeds the limit and only the last can be
            // shorter.
            if (current.size() == MAX_PARSER_EVENTS) {
                output.add(current);
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) output.add(current);
        return output;
    }

    /**
     * Holds only static helpers and nested types, so it has no instances.
     */
    private InputCore() {}
}
