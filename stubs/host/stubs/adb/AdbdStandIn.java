/*
 * Stand-in for adbd (wired and wireless debugging) and for the helper that the app starts through
 * it. start() listens on 127.0.0.1 at "adbPort" of src/main/assets/adb.json. A connection must
 * begin with CNXN "host::" (magic checked); any other first message closes it. As adbd does since
 * Android 9, it checks no payload checksum of what it receives (its own messages carry one). As
 * adbd, it answers AUTH TOKEN with 20 fresh random bytes. AUTH SIGNATURE passes when it is the
 * token signed (RSA PKCS#1 v1.5 over the SHA-1 DigestInfo of the token) with an accepted key,
 * else a new token follows. AUTH RSAPUBLICKEY (Android's key format, base64 then " name" and NUL)
 * is the phone's "allow debugging" dialog: while allowKeys(true) (the default) the user accepts
 * and the key is kept for the next connections; after allowKeys(false) the user refuses and the
 * connection closes. Only then comes CNXN, and the OPEN of a "shell:" stream gets OKAY. The
 * stream then plays the helper:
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
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdbdStandIn {
  static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
      WRTE = 0x45545257, TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
  /** DER prefix of a SHA-1 DigestInfo, which the signed token completes. */
  private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
      0x04, 0x14};
  private static final List<PublicKey> keys = new CopyOnWriteArrayList<>();
  private static volatile boolean allowKeys = true;
  private static ServerSocket adb, pairing;
  private static OutputStream stream;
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

  /** What the user answers on the phone when a connection offers its public key. */
  public static void allowKeys(boolean allow) {
    allowKeys = allow;
  }

  /** How many public keys the user has accepted so far. */
  public static int keys() {
    return keys.size();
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

  /** True while the app holds the helper's stream. */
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
    if (!authenticated(in, out)) {
      socket.close();
      return;
    }
    String banner = "device::ro.product.name=standin;ro.product.model=standin;ro.product.device=standin;features=shell_v2\0";
    write(out, CNXN, 0x01000000, 4096, banner.getBytes(StandardCharsets.UTF_8));
    data = read(in, head);
    if (head[0] != OPEN || !new String(data, StandardCharsets.UTF_8).startsWith("shell:")) {
      socket.close();
      return;
    }
    synchronized (AdbdStandIn.class) {
      remote = head[1];
      write(out, OKAY, 1, remote, new byte[0]);
      stream = out;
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

  /** AUTH until a signature passes or the user accepts the offered key; false when refused. */
  private static boolean authenticated(DataInputStream in, OutputStream out) throws IOException {
    int[] head = new int[6];
    while (true) {
      byte[] token = new byte[20];
      new SecureRandom().nextBytes(token);
      write(out, AUTH, TOKEN, 0, token);
      byte[] data = read(in, head);
      if (head[0] != AUTH) return false;
      if (head[1] == RSAPUBLICKEY) {
        if (!allowKeys) return false;
        keys.add(publicKey(data));
        return true;
      }
      for (PublicKey key : keys) {
        if (head[1] == SIGNATURE && verifies(key, token, data)) return true;
      }
    }
  }

  private static boolean verifies(PublicKey key, byte[] token, byte[] signature) {
    try {
      Signature rsa = Signature.getInstance("NONEwithRSA");
      rsa.initVerify(key);
      rsa.update(SHA1_INFO);
      rsa.update(token);
      return rsa.verify(signature);
    } catch (java.security.GeneralSecurityException e) {
      return false;
    }
  }

  /** Android's key: base64 of little-endian words len, n0inv, n[len], rr[len], exponent. */
  private static PublicKey publicKey(byte[] line) throws IOException {
    String text = new String(line, StandardCharsets.US_ASCII);
    ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split("[ \0]")[0])).order(ByteOrder.LITTLE_ENDIAN);
    int words = b.getInt();
    b.getInt();
    byte[] n = new byte[words * 4 + 1];
    for (int i = n.length - 1; i > 0; i--) n[i] = b.get();
    b.position(b.position() + words * 4);
    try {
      return KeyFactory.getInstance("RSA").generatePublic(
          new RSAPublicKeySpec(new BigInteger(n), BigInteger.valueOf(b.getInt())));
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException(e);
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
