/*
 * Stand-in for Shizuku, for tests and the start command. start() listens on 127.0.0.1 at
 * "shizukuPort" of src/main/assets/adb.json. The app sends "BIND <package>\n"; the app's own package
 * gets "OK\n", any other "DENIED\n" and the socket closes. The
 * socket then plays the helper's input pipe: send() writes frames, commands() holds what the app
 * wrote. stop() closes the port.
 */
package stubs.adb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public final class ShizukuStandIn {
  private static ServerSocket server;
  private static OutputStream pipe;
  private static final String granted = "com.pelnotro.jyandroid";
  private static final ByteArrayOutputStream commands = new ByteArrayOutputStream();

  private ShizukuStandIn() {}

  public static synchronized void start() throws IOException {
    if (server != null) return;
    server = new ServerSocket(AdbdStandIn.port("shizukuPort"), 4, InetAddress.getByName("127.0.0.1"));
    AdbdStandIn.serve(server, socket -> {
      InputStream in = socket.getInputStream();
      StringBuilder line = new StringBuilder();
      for (int c; (c = in.read()) != '\n'; line.append((char) c)) if (c < 0) return;
      boolean ok = line.toString().equals("BIND " + granted);
      socket.getOutputStream().write((ok ? "OK\n" : "DENIED\n").getBytes(StandardCharsets.UTF_8));
      if (!ok) return;
      synchronized (ShizukuStandIn.class) {
        pipe = socket.getOutputStream();
      }
      byte[] buffer = new byte[256];
      for (int n; (n = in.read(buffer)) > 0; ) {
        synchronized (commands) {
          commands.write(buffer, 0, n);
        }
      }
    });
  }

  /** Shizuku stops running: connections are refused until the next start(). */
  public static synchronized void stop() throws IOException {
    if (server != null) server.close();
    server = null;
  }

  public static synchronized boolean connected() {
    return pipe != null;
  }

  public static synchronized void send(int type, byte[] payload) throws IOException {
    if (pipe == null) throw new IOException("not bound");
    pipe.write(type);
    pipe.write(payload.length);
    pipe.write(payload);
    pipe.flush();
  }

  public static byte[] commands() {
    synchronized (commands) {
      return commands.toByteArray();
    }
  }
}
