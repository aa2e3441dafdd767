/*
 * Stand-in for adbd (wired and wireless debugging) and for the helper that the app starts through
 * it. start() listens on 127.0.0.1 at "adbPort" of src/main/assets/adb.json. A connection must
 * begin with CNXN "host::" (magic and checksum checked), is answered with CNXN, and its OPEN of a
 * "shell:" stream with OKAY; any other first message closes it. The stream then plays the helper:
 * send() writes input-pipe frames as WRTE, the app's WRTE data (its commands) is kept for
 * commands(), and each WRTE is answered with OKAY.
 * pairing(code) opens the "pair with code" service on a free port, which it returns: it sends a
 * 16-byte nonce and answers 1 only to HMAC-SHA256(code, nonce), else 0.
 */
package stubs.adb;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdbdStandIn {
  static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257;
  private static ServerSocket adb, pairing;
  private static OutputStream stream;
  private static Socket client;
  private static int remote;
  private static final ByteArrayOutputStream commands = new ByteArrayOutputStream();
  private static volatile boolean paired;

  private AdbdStandIn() {}

  static int port(String key) throws IOException {
    try {
      return new JSONObject(Files.readString(Path.of("src/main/assets/adb.json"))).getInt(key);
    } catch (org.json.JSONException e) {
      throw new IOException(e);
    }
  }

  public static synchronized void start() throws IOException {
    if (adb != null) return;
    adb = new ServerSocket(port("adbPort"), 4, InetAddress.getByName("127.0.0.1"));
    serve(adb, AdbdStandIn::session);
  }

  public static synchronized void stop() throws IOException {
    for (ServerSocket s : new ServerSocket[] {adb, pairing}) if (s != null) s.close();
    if (client != null) client.close();
    adb = pairing = null;
    client = null;
    stream = null;
    paired = false;
    commands.reset();
  }

  /** Opens the pairing service for code; returns its port. */
  public static synchronized int pairing(String code) throws IOException {
    if (pairing != null) pairing.close();
    pairing = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
    serve(pairing, socket -> {
      byte[] nonce = new byte[16];
      new SecureRandom().nextBytes(nonce);
      socket.getOutputStream().write(nonce);
      byte[] answer = new byte[32];
      new DataInputStream(socket.getInputStream()).readFully(answer);
      boolean ok;
      try {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        ok = MessageDigest.isEqual(mac.doFinal(nonce), answer);
      } catch (java.security.GeneralSecurityException e) {
        ok = false;
      }
      paired |= ok;
      socket.getOutputStream().write(ok ? 1 : 0);
      socket.close();
    });
    return pairing.getLocalPort();
  }

  public static boolean paired() {
    return paired;
  }

  /** True while the app holds the helper's stream; stop() ends it. */
  public static synchronized boolean connected() {
    return stream != null;
  }

  /** Writes one input-pipe frame [type][length][payload] to the app. */
  public static void send(int type, byte[] payload) throws IOException {
    byte[] frame = new byte[payload.length + 2];
    frame[0] = (byte) type;
    frame[1] = (byte) payload.length;
    System.arraycopy(payload, 0, frame, 2, payload.length);
    OutputStream out;
    synchronized (AdbdStandIn.class) {
      out = stream;
    }
    if (out == null) throw new IOException("no helper stream");
    write(out, WRTE, 1, remote, frame);
  }

  /** The bytes of the app's commands so far. */
  public static byte[] commands() {
    synchronized (commands) {
      return commands.toByteArray();
    }
  }

  private static void session(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();
    int[] head = new int[6];
    byte[] data = read(in, head);
    if (head[0] != CNXN || !new String(data, StandardCharsets.UTF_8).startsWith("host::")) {
      socket.close();
      return;
    }
    write(out, CNXN, 0x01000000, 4096, "device::ro.product.name=standin;\0".getBytes(StandardCharsets.UTF_8));
    data = read(in, head);
    if (head[0] != OPEN || !new String(data, StandardCharsets.UTF_8).startsWith("shell:")) {
      socket.close();
      return;
    }
    synchronized (AdbdStandIn.class) {
      remote = head[1];
      write(out, OKAY, 1, remote, new byte[0]);
      stream = out;
      client = socket;
    }
    try {
      while (true) {
        data = read(in, head);
        if (head[0] != WRTE) continue;
        synchronized (commands) {
          commands.write(data);
        }
        write(out, OKAY, 1, remote, new byte[0]);
      }
    } finally {
      synchronized (AdbdStandIn.class) {
        if (stream == out) stream = null;
      }
    }
  }

  static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
    int sum = 0;
    for (byte b : data) sum += b & 0xFF;
    ByteBuffer m = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    m.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
    synchronized (out) {
      out.write(m.array());
      out.flush();
    }
  }

  static byte[] read(DataInputStream in, int[] head) throws IOException {
    byte[] raw = new byte[24];
    in.readFully(raw);
    ByteBuffer h = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 6; i++) head[i] = h.getInt();
    if (head[5] != ~head[0] || head[3] < 0 || head[3] > 1 << 20) throw new IOException("bad message");
    byte[] data = new byte[head[3]];
    in.readFully(data);
    int sum = 0;
    for (byte b : data) sum += b & 0xFF;
    if (sum != head[4]) throw new IOException("bad checksum " + Arrays.toString(head));
    return data;
  }

  interface Handler {
    void handle(Socket socket) throws IOException;
  }

  /** Accepts on a daemon thread; each connection gets its own. */
  static void serve(ServerSocket server, Handler handler) {
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          Thread t = new Thread(() -> {
            try (socket) {
              handler.handle(socket);
            } catch (IOException ignored) {
              // The app closed the connection.
            }
          }, "stand-in-connection");
          t.setDaemon(true);
          t.start();
        } catch (IOException closed) {
          return;
        }
      }
    }, "stand-in-accept");
    accept.setDaemon(true);
    accept.start();
  }
}
