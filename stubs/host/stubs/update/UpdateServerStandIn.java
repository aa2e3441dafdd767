/*
 * Stand-in for the app's update server (tests and the start command). It listens on 127.0.0.1 at
 * the port of "updateUrl" in src/main/assets/server.json and answers from a small data file,
 * read on every request: stubs/host/stubs/update/update.properties, or the file named by the
 * system property "stubs.update.data" (a JVM-wide setting, so it holds across Robolectric sandboxes).
 *   GET /app?versionCode=N&package=P  -> {requiresUpdate, versionCode, forced, content, message, downloadUrl}
 *   GET /firmware?type=T&major=M&minor=m[&package=P]
 *                                     -> {updateAvailable, mandatory, message, major, minor, downloadUrl}
 *   GET /firmware.bin?type=T          -> the image: "WZFW", type, major, minor, then filler, 2 KB in all
 *   GET /message                      -> {title, msg}: the announcement (blank msg: none)
 * An update is offered while the version asked about is older than the data file's. With
 * "reachable=false" in the data file every request is dropped unanswered, as a server that is down.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public final class UpdateServerStandIn {
  public static final String DATA = "stubs.update.data";
  private static HttpServer server;

  private UpdateServerStandIn() {}

  /** Starts the server once per JVM; a port already in use counts as already running. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    String url = new JSONObject(Files.readString(Path.of("src/main/assets/server.json"))).getString("updateUrl");
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), URI.create(url).getPort()), 0);
      server.createContext("/", UpdateServerStandIn::handle);
      server.start();
    } catch (BindException alreadyRunning) {
      // Another class loader serves the port; the data file is the same.
    }
  }

  /** The firmware image the server hands out for a device type and version. */
  public static byte[] image(int type, int major, int minor) {
    byte[] image = new byte[2048];
    byte[] head = {'W', 'Z', 'F', 'W', (byte) type, (byte) major, (byte) minor};
    System.arraycopy(head, 0, image, 0, head.length);
    for (int i = head.length; i < image.length; i++) image[i] = (byte) (i * 31 + type);
    return image;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    byte[] body;
    int status = 200;
    try {
      Properties data = new Properties();
      try (Reader in = Files.newBufferedReader(Path.of(System.getProperty(DATA, "stubs/host/stubs/update/update.properties")))) {
        data.load(in);
      }
      if ("false".equals(data.getProperty("reachable"))) {
        exchange.close();
        return;
      }
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
      boolean forced = Boolean.parseBoolean(data.getProperty("forced"));
      int firmware = Integer.parseInt(data.getProperty("firmware"));
      int type = Integer.parseInt(query.getOrDefault("type", "0"));
      switch (exchange.getRequestURI().getPath()) {
        case "/app": {
          int latest = Integer.parseInt(data.getProperty("versionCode"));
          body = new JSONObject()
              .put("requiresUpdate", Integer.parseInt(query.get("versionCode")) < latest)
              .put("versionCode", latest).put("forced", forced)
              .put("content", data.getProperty("content")).put("message", data.getProperty("message"))
              .put("downloadUrl", base + "/app.apk").toString().getBytes(StandardCharsets.UTF_8);
          break;
        }
        case "/firmware": {
          int have = Integer.parseInt(query.get("major")) * 100 + Integer.parseInt(query.get("minor"));
          body = new JSONObject()
              .put("updateAvailable", have < firmware).put("mandatory", forced)
              .put("message", data.getProperty("message"))
              .put("major", firmware / 100).put("minor", firmware % 100)
              .put("downloadUrl", base + "/firmware.bin?type=" + type).toString().getBytes(StandardCharsets.UTF_8);
          break;
        }
        case "/message":
          body = new JSONObject().put("title", data.getProperty("messageTitle", ""))
              .put("msg", data.getProperty("messageText", "")).toString().getBytes(StandardCharsets.UTF_8);
          break;
        case "/firmware.bin":
          body = image(type, firmware / 100, firmware % 100);
          break;
        default:
          status = 404;
          body = new byte[0];
      }
    } catch (Exception e) {
      status = 400;
      body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
    }
    boolean json = !exchange.getRequestURI().getPath().endsWith(".bin");
    exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "application/octet-stream");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return query;
  }
}
