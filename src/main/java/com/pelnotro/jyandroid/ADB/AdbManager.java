package com.pelnotro.jyandroid.ADB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnevio.connectivity.ConnectionClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activation of the elevated helper: over ADB (wired, or wireless once paired) or Shizuku, at the
 * address in assets/adb.json. ADB: CNXN, then an OPEN "shell:" stream for the helper whose WRTE
 * data is the input pipe. Shizuku: the line "BIND package", answered "OK", then the socket is the
 * pipe. The state is CONNECTED while the pipe is open.
 */
public final class AdbManager {
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    public interface Listener { void onAdbState(State state, String message); }

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final AdbManager INSTANCE = new AdbManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISCONNECTED;
    private volatile String message = "";
    private Socket socket;

    private AdbManager() {}

    public static AdbManager getInstance() {
        return INSTANCE;
    }

    public State getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The helper's address: host, adbPort, shizukuPort, helper (the shell command). */
    public static JSONObject settings(Context context) {
        try (InputStream in = context.getAssets().open("adb.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** Starts the helper unless it runs or is starting; the result comes to the listeners. */
    public synchronized void connect(Context context, boolean shizuku) {
        if (state == State.CONNECTING || state == State.CONNECTED) return;
        set(State.CONNECTING, "Bağlanılıyor…");
        JSONObject settings = settings(context.getApplicationContext());
        String pkg = context.getPackageName();
        new Thread(() -> {
            Socket s = new Socket();
            try {
                synchronized (this) {
                    socket = s;
                }
                s.connect(new InetSocketAddress(settings.optString("host", "127.0.0.1"),
                        settings.optInt(shizuku ? "shizukuPort" : "adbPort")), 5000);
                if (shizuku) shizuku(s, pkg);
                else adb(s, settings.optString("helper"));
            } catch (IOException e) {
                close(s);
                if (socket == s) set(State.FAILED, shizuku ? "Shizuku bağlantısı kurulamadı" : "ADB bağlantısı kurulamadı");
            }
        }, "adb-connect").start();
    }

    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        close(s);
        set(State.DISCONNECTED, "");
    }

    private void shizuku(Socket s, String pkg) throws IOException {
        s.getOutputStream().write(("BIND " + pkg + "\n").getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
        StringBuilder line = new StringBuilder();
        for (int c; (c = s.getInputStream().read()) != '\n'; line.append((char) c)) {
            if (c < 0) throw new IOException("closed");
        }
        if (!"OK".contentEquals(line)) {
            close(s);
            set(State.FAILED, "Shizuku izni verilmedi");
            return;
        }
        attach(s, s.getInputStream(), s.getOutputStream());
    }

    private void adb(Socket s, String helper) throws IOException {
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        write(out, CNXN, 0x01000000, 4096, "host::\0");
        int[] head = new int[6];
        read(in, head);
        if (head[0] == AUTH) {
            close(s);
            set(State.FAILED, "ADB yetkilendirmesi reddedildi");
            return;
        }
        if (head[0] != CNXN) throw new IOException("no CNXN");
        write(out, OPEN, 1, 0, "shell:" + helper + "\0");
        read(in, head);
        if (head[0] != OKAY) {
            close(s);
            set(State.FAILED, "Yardımcı hizmet başlatılamadı");
            return;
        }
        s.setSoTimeout(0);
        int remote = head[1];
        attach(s, new AdbStream(in, out, remote), new ByteArrayOutputStream() {
            @Override public void flush() throws IOException {
                synchronized (out) {
                    if (count > 0) AdbManager.write(out, WRTE, 1, remote, toByteArray());
                    reset();
                }
            }
        });
    }

    private void attach(Socket s, InputStream in, OutputStream out) {
        InputStream pipe = new java.io.FilterInputStream(in) {
            @Override public void close() {
                AdbManager.close(s);
                synchronized (AdbManager.this) {
                    if (socket != s) return;
                    socket = null;
                }
                set(State.DISCONNECTED, "Yardımcı hizmetin bağlantısı kesildi");
            }
        };
        set(State.CONNECTED, "Etkinleştirildi");
        ConnectionClient.attachPipe(pipe, out);
    }

    private void set(State next, String text) {
        state = next;
        message = text;
        main.post(() -> {
            for (Listener listener : listeners) listener.onAdbState(next, text);
        });
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    static void write(OutputStream out, int command, int arg0, int arg1, Object data) throws IOException {
        byte[] bytes = data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data;
        int sum = 0;
        for (byte b : bytes) sum += b & 0xFF;
        ByteBuffer message = ByteBuffer.allocate(24 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(bytes.length).putInt(sum)
                .putInt(~command).put(bytes);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }

    /** Reads one message header into head and returns its data. */
    static byte[] read(DataInputStream in, int[] head) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) head[i] = header.getInt();
        if (head[5] != ~head[0] || head[3] < 0 || head[3] > 1 << 20) throw new IOException("bad ADB message");
        byte[] data = new byte[head[3]];
        in.readFully(data);
        return data;
    }

    /** The data of the helper's stream; each WRTE is acknowledged, CLSE ends it. */
    private static final class AdbStream extends InputStream {
        private final DataInputStream in;
        private final OutputStream out;
        private final int remote;
        private byte[] data = new byte[0];
        private int position;

        AdbStream(DataInputStream in, OutputStream out, int remote) {
            this.in = in;
            this.out = out;
            this.remote = remote;
        }

        @Override public int read() throws IOException {
            int[] head = new int[6];
            while (position == data.length) {
                byte[] next = AdbManager.read(in, head);
                if (head[0] == CLSE) return -1;
                if (head[0] != WRTE) continue;
                AdbManager.write(out, OKAY, 1, remote, new byte[0]);
                data = next;
                position = 0;
            }
            return data[position++] & 0xFF;
        }
    }
}
