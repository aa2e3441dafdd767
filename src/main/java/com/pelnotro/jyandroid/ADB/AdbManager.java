package com.pelnotro.jyandroid.ADB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnevio.connectivity.ConnectionClient;

import org.json.JSONException;
import org.json.JSONObject;

import dadb.AdbKeyPair;
import dadb.AdbStream;
import dadb.Dadb;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activation of the elevated helper: over ADB (wired, or wireless once paired) or Shizuku, at the
 * address in assets/adb.json. ADB: a connection authenticated with the app's own key, then a
 * "shell:" stream for the helper that is the input pipe. Shizuku: the line "BIND package",
 * answered "OK", then the socket is the pipe. The state is CONNECTED while the pipe is open.
 */
public final class AdbManager {
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    public interface Listener { void onAdbState(State state, String message); }

    private static final AdbManager INSTANCE = new AdbManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISCONNECTED;
    private volatile String message = "";
    private AutoCloseable socket;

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
        File files = context.getFilesDir();
        new Thread(() -> {
            String host = settings.optString("host", "127.0.0.1");
            if (!shizuku) {
                adb(host, settings.optInt("adbPort"), settings.optString("helper"), files);
                return;
            }
            Socket s = new Socket();
            try {
                synchronized (this) {
                    socket = s;
                }
                s.connect(new InetSocketAddress(host, settings.optInt("shizukuPort")), 5000);
                shizuku(s, pkg);
            } catch (IOException e) {
                close(s);
                if (socket == s) set(State.FAILED, "Shizuku bağlantısı kurulamadı");
            }
        }, "adb-connect").start();
    }

    public void disconnect() {
        AutoCloseable s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        close(s);
        set(State.DISCONNECTED, "");
    }

    private void shizuku(Socket s, String pkg) throws IOException {
        // A plain stand-in for Shizuku's binder API, which no served package offers.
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

    /**
     * ADB through dadb with the app's own key (files/adbkey, made once): adbd's AUTH token is
     * signed, and when adbd refuses the signature the public key is offered for the user to accept.
     * Then the "shell:" stream of the helper is the input pipe.
     */
    private void adb(String host, int port, String helper, File files) {
        Dadb dadb = null;
        String failure = "ADB bağlantısı kurulamadı";
        try {
            File key = new File(files, "adbkey"), pub = new File(files, "adbkey.pub");
            if (!key.exists()) AdbKeyPair.generate(key, pub);
            dadb = Dadb.create(host, port, AdbKeyPair.read(key, pub), 5000, 0);
            synchronized (this) {
                socket = dadb;
            }
            try {
                dadb.supportsFeature("shell_v2"); // connects: CNXN, AUTH, CNXN
            } catch (Exception e) {
                if (!(e instanceof ConnectException)) failure = "ADB yetkilendirmesi reddedildi";
                throw e;
            }
            failure = "Yardımcı hizmet başlatılamadı";
            AdbStream stream = dadb.open("shell:" + helper);
            // Once closed, dadb's streams throw IllegalStateException where the pipe expects IOException.
            attach(dadb, new FilterInputStream(stream.getSource().inputStream()) {
                @Override public int read() throws IOException {
                    try {
                        return super.read();
                    } catch (IllegalStateException e) {
                        throw new IOException(e);
                    }
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        return super.read(b, off, len);
                    } catch (IllegalStateException e) {
                        throw new IOException(e);
                    }
                }
            }, new FilterOutputStream(stream.getSink().outputStream()) {
                @Override public void write(int b) throws IOException {
                    try {
                        super.write(b);
                    } catch (IllegalStateException e) {
                        throw new IOException(e);
                    }
                }

                @Override public void flush() throws IOException {
                    try {
                        super.flush();
                    } catch (IllegalStateException e) {
                        throw new IOException(e);
                    }
                }
            });
        } catch (Exception e) {
            close(dadb);
            if (socket == dadb) set(State.FAILED, failure);
        }
    }

    private void attach(AutoCloseable s, InputStream in, OutputStream out) {
        InputStream pipe = new FilterInputStream(in) {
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

    private static void close(AutoCloseable s) {
        try {
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
    }
}
