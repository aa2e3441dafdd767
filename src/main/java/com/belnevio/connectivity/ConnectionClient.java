package com.belnevio.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belnevio.connectivity.input.InputCore;
import com.belnevio.connectivity.receiver.BaselineInputReceiver;
import com.belnevio.connectivity.receiver.FrameRules;
import com.pelnotro.jyandroid.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selected connection mode (0 vendor adapter, 1 USB hub, 2 Bluetooth) and the activated
 * helper's input pipe. Pipe frames are [type][length][payload]. The helper sends the generic
 * frames of BaselineInputReceiver and these: STATUS (int32 session, accept flag), DEVICES (one
 * "path\tidentity\tkernelPath\tname\tbus\tflags" line per input device, flags k/m/t/v) and EVENTS
 * (device index, then type u8, code u16, value int32 records, big-endian). The app sends OPEN and
 * CLOSE with a device path, and STATUS_REQUEST. InputCore.Engine captures the devices of the
 * selected transport; its output goes back through BaselineInputReceiver as generic frames.
 * Listeners and the engine run on the main thread.
 */
public final class ConnectionClient {
    public interface Listener { void onConnectionChanged(ConnectionState state); }

    static final int STATUS = 166, DEVICES = 167, EVENTS = 168;
    static final int OPEN = 1, CLOSE = 2, STATUS_REQUEST = 3;
    /** Linux key codes 1..127 by HID usage, from usage 4 on, then the modifiers 0xE0..0xE7. */
    private static final int[] LINUX_BY_HID = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38,
            50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            28, 1, 14, 15, 57, 12, 13, 26, 27, 43, 43, 39, 40, 41, 51, 52, 53, 58, 59, 60, 61, 62,
            63, 64, 65, 66, 67, 68, 87, 88, 99, 70, 119, 110, 102, 104, 111, 107, 109, 106, 105,
            108, 103, 69, 98, 55, 74, 78, 96, 79, 80, 81, 75, 76, 77, 71, 72, 73, 82, 83, 86, 127};
    private static final int[] MODIFIERS = {29, 42, 56, 125, 97, 54, 100, 126};
    /** Mapper codes of BTN_LEFT, RIGHT, MIDDLE, SIDE, EXTRA. */
    private static final int[] BUTTONS = {0xFFFE, 0xFFFF, 0xFFFD, 0xFFFB, 0xFFFC};
    private static final int[] HID = new int[128];

    static {
        for (int i = LINUX_BY_HID.length - 1; i >= 0; i--) HID[LINUX_BY_HID[i]] = i + 4;
        for (int i = 0; i < MODIFIERS.length; i++) HID[MODIFIERS[i]] = 0xE0 + i;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, InputCore.Callbacks> CAPTURED = new ConcurrentHashMap<>();
    private static Context context;
    private static InputCore.Engine engine;
    private static int mode;
    private static volatile Object pipe;
    private static OutputStream toHelper;
    private static volatile long session;
    private static volatile boolean accept;
    private static volatile boolean ipcReady;
    private static volatile boolean delivered;
    private static volatile List<InputCore.Device> devices = Collections.emptyList();
    private static volatile ConnectionState state = new ConnectionState(0, "", false, 0, 0);
    private static String shown = "";

    private ConnectionClient() {}

    public static synchronized void initialize(Context c) {
        if (context != null) return;
        context = c.getApplicationContext();
        mode = prefs().getInt("mode", 0);
        engine = new InputCore.Engine(ConnectionClient::openDevice, ConnectionClient::emit, MAIN::post);
        engine.select(mode);
        state = new ConnectionState(mode, "", false, 0, 0);
    }

    private static void ensure() {
        if (context == null && App.getAppContext() != null) initialize(App.getAppContext());
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("connection", Context.MODE_PRIVATE);
    }

    public static int selectedMode() {
        ensure();
        return mode;
    }

    /** Saves the mode and moves capture to it, releasing every held key on the way. */
    public static void select(Context c, int requested) {
        initialize(c);
        if (requested == mode) return;
        mode = requested;
        prefs().edit().putInt("mode", requested).apply();
        engine.transition(requested, BaselineInputReceiver::releasePressed);
        reconcile();
    }

    public static void addListener(Listener listener) {
        if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static ConnectionState current() {
        ensure();
        return state;
    }

    /** True once input from the captured devices reached the mapper; both asks for a keyboard and a mouse. */
    public static boolean readyForGate(boolean both) {
        if (!ipcReady || engine == null) return false;
        if (delivered) return true;
        InputCore.Status status = engine.status();
        return both ? status.hasMouseAndKeyboard() && status.observedKeyboards > 0 && status.observedMice > 0
                : status.captureActive() && status.observedDevices > 0;
    }

    public static boolean isCurrentInputPipe(Object owner) {
        return owner != null && owner == pipe;
    }

    public static long currentInputSession(Object owner) {
        return isCurrentInputPipe(owner) ? session : 0L;
    }

    public static boolean acceptGenericFrames() {
        return ipcReady && accept;
    }

    public static long inputClockMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static void requestInputStatus() {
        send(STATUS_REQUEST, new byte[0]);
    }

    /** The helper changed transport; nextSession is the session that follows the barrier. */
    public static void onModeBarrier(int previous, int nextSession) {
        session = nextSession;
        MAIN.post(ConnectionClient::publish);
    }

    /** Takes the activated helper's pipe; the previous one is dropped. */
    public static void attachPipe(InputStream in, OutputStream out) {
        ensure();
        final Object owner = new Object();
        synchronized (ConnectionClient.class) {
            pipe = owner;
            toHelper = out;
            session = 0;
            accept = false;
            delivered = false;
            ipcReady = true;
        }
        MAIN.post(ConnectionClient::reconcile);
        Thread reader = new Thread(() -> read(owner, in), "input-pipe");
        reader.setDaemon(true);
        reader.start();
    }

    private static void read(Object owner, InputStream stream) {
        DataInputStream in = new DataInputStream(stream);
        try {
            for (int type; pipe == owner && (type = in.read()) >= 0; ) {
                byte[] payload = BaselineInputReceiver.readPayload(in);
                if (BaselineInputReceiver.handle(owner, type, payload)) {
                    if (FrameRules.isGeneric(type) && acceptGenericFrames() && !delivered) {
                        delivered = true;
                        MAIN.post(ConnectionClient::publish);
                    }
                } else if (type == STATUS && payload.length >= 5) {
                    session = FrameRules.bigEndianInt(payload, 0);
                    boolean was = accept;
                    accept = payload[4] != 0;
                    if (accept && !was) BaselineInputReceiver.drainPending();
                    MAIN.post(ConnectionClient::reconcile);
                } else if (type == DEVICES) {
                    devices = parseDevices(new String(payload, StandardCharsets.UTF_8));
                    MAIN.post(ConnectionClient::reconcile);
                } else if (type == EVENTS && payload.length > 0) {
                    List<InputCore.Device> known = devices;
                    int index = payload[0] & 0xFF;
                    InputCore.Callbacks callbacks = index < known.size() ? CAPTURED.get(known.get(index).path) : null;
                    if (callbacks == null) continue;
                    List<InputCore.Event> events = new ArrayList<>();
                    for (int i = 1; i + 7 <= payload.length; i += 7) {
                        events.add(new InputCore.Event(payload[i] & 0xFF,
                                (payload[i + 1] & 0xFF) << 8 | payload[i + 2] & 0xFF,
                                FrameRules.bigEndianInt(payload, i + 3)));
                    }
                    callbacks.events(events);
                    MAIN.post(ConnectionClient::publish);
                }
            }
        } catch (IOException ignored) {
            // A closed pipe ends the session below.
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            synchronized (ConnectionClient.class) {
                if (pipe == owner) {
                    pipe = null;
                    toHelper = null;
                    ipcReady = false;
                    accept = false;
                    session = 0;
                    devices = Collections.emptyList();
                }
            }
            BaselineInputReceiver.releasePressed();
            MAIN.post(ConnectionClient::reconcile);
        }
    }

    private static List<InputCore.Device> parseDevices(String text) {
        List<InputCore.Device> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] fields = line.split("\t", -1);
            if (fields.length < 6) continue;
            int bus;
            try {
                bus = Integer.parseInt(fields[4]);
            } catch (NumberFormatException e) {
                bus = -1;
            }
            list.add(new InputCore.Device(fields[0], fields[1], fields[2], fields[3], bus, fields[5].contains("k"),
                    fields[5].contains("m"), fields[5].contains("t"), fields[5].contains("v")));
        }
        return list;
    }

    private static void reconcile() {
        if (engine == null) return;
        if (pipe != null || ipcReady || !devices.isEmpty() || !CAPTURED.isEmpty())
            engine.reconcile(devices, ipcReady, SystemClock.elapsedRealtime());
        publish();
    }

    /** Tells listeners when what they show changed. */
    private static void publish() {
        InputCore.Status status = engine == null ? null : engine.status();
        String error = status != null && !status.error.isEmpty() ? status.error : BaselineInputReceiver.getLastError();
        ConnectionState next = new ConnectionState(mode, error, ipcReady,
                status == null ? 0 : status.keyboards, status == null ? 0 : status.mice);
        String key = next.mode + "|" + next.error + "|" + next.ipcReady + "|" + next.keyboards
                + "|" + next.mice + "|" + readyForGate(false);
        state = next;
        if (key.equals(shown)) return;
        shown = key;
        for (Listener listener : LISTENERS) listener.onConnectionChanged(next);
    }

    private static boolean send(int type, byte[] payload) {
        synchronized (ConnectionClient.class) {
            OutputStream out = toHelper;
            if (out == null) return false;
            try {
                out.write(type);
                out.write(payload.length);
                out.write(payload);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static InputCore.Session openDevice(InputCore.Device device, InputCore.Callbacks callbacks) throws IOException {
        byte[] path = device.path.getBytes(StandardCharsets.UTF_8);
        CAPTURED.put(device.path, callbacks);
        if (!send(OPEN, path)) {
            CAPTURED.remove(device.path);
            throw new IOException("Input pipe closed");
        }
        // A pipe that is already gone has nothing left to close.
        return () -> {
            CAPTURED.remove(device.path, callbacks);
            send(CLOSE, path);
        };
    }

    /** Turns the engine's evdev output into generic pipe frames for the mapper. */
    private static void emit(List<InputCore.Event> events) {
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        int dx = 0, dy = 0, wheel = 0;
        for (InputCore.Event e : events) {
            if (e.type == InputCore.EV_KEY && e.code > 0 && e.code < 128 && HID[e.code] != 0) {
                key(keys, 0, (byte) HID[e.code], e.value);
            } else if (e.type == InputCore.EV_KEY && e.code >= InputCore.BTN_LEFT && e.code < InputCore.BTN_LEFT + 5) {
                key(keys, 1, BUTTONS[e.code - InputCore.BTN_LEFT], e.value);
            } else if (e.type == InputCore.EV_REL) {
                if (e.code == 0) dx += e.value;
                else if (e.code == 1) dy += e.value;
                else if (e.code == 8) wheel += e.value;
            }
        }
        Object owner = pipe;
        if (dx != 0 || dy != 0) BaselineInputReceiver.handle(owner, FrameRules.MOUSE, ints(dx, dy));
        byte[] all = keys.toByteArray();
        for (int i = 0; i < all.length; i += 252) {
            byte[] part = new byte[Math.min(252, all.length - i)];
            System.arraycopy(all, i, part, 0, part.length);
            BaselineInputReceiver.handle(owner, FrameRules.KEYS, part);
        }
        if (wheel != 0) BaselineInputReceiver.handle(owner, FrameRules.WHEEL, ints(wheel));
    }

    private static void key(ByteArrayOutputStream out, int source, int usage, int value) {
        out.write(source);
        out.write(ints(usage), 0, 4);
        out.write(value != 0 ? 1 : 0);
    }

    private static byte[] ints(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) bytes[i * 4 + b] = (byte) (values[i] >> (24 - 8 * b));
        }
        return bytes;
    }
}
