/*
 * Stand-in for the licence server (tests only). It speaks the client's protocol on
 * http://127.0.0.1:18471 (the url in assets/gasp-license.json) and ALWAYS REFUSES: it never
 * issues a lease and never answers with a transient code. It hands out nonces, checks that each
 * operation request is complete and correctly signed by the sent device key, and then refuses
 * (KEY_INVALID, KEY_REVOKED, RECOVERY_DENIED, available:false, status:denied). An incomplete or
 * badly signed request gets 400 VERIFICATION_REQUIRED; any other path 404 NOT_CONFIGURED.
 * Each request is appended as "path<TAB>body" to target/license-stand-in/requests.log, so a test
 * sees it even when another class loader (another Robolectric sandbox) runs the server.
 */
package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class LicenseServerStandIn {
  public static final int PORT = 18471;
  public static final File LOG = new File("target/license-stand-in/requests.log");
  /** Path -> {signed operation name, identity field}. */
  private static final Map<String, String[]> OPERATIONS = Map.of(
      "/v1/activate", new String[] {"activate", "key"},
      "/v1/renew", new String[] {"renew", "licenseId"},
      "/v1/recovery-request", new String[] {"recover", "key"},
      "/v1/transfer-status", new String[] {"transfer-status", "key"},
      "/v1/recovery-status", new String[] {"recovery-status", "requestId"});
  private static LicenseServerStandIn running;

  private final Set<String> nonces = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();

  private LicenseServerStandIn() {}

  /** Starts the server once per JVM; a port already in use counts as already running. */
  public static synchronized LicenseServerStandIn start() throws IOException {
    if (running != null) return running;
    LicenseServerStandIn standIn = new LicenseServerStandIn();
    try {
      HttpServer server = HttpServer.create(
          new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
      server.createContext("/", standIn::handle);
      server.start();
    } catch (BindException alreadyRunning) {
      // Another class loader (or process) serves the port; the log file is shared.
    }
    return running = standIn;
  }

  /** Paths requested so far, oldest first, read from the shared log. */
  public static synchronized List<String> paths() throws IOException {
    List<String> paths = new ArrayList<>();
    for (String line : lines()) paths.add(line.substring(0, line.indexOf('\t')));
    return paths;
  }

  /** Body of the last request to path, or null. */
  public static synchronized JSONObject lastBody(String path) throws Exception {
    String body = null;
    for (String line : lines()) if (line.startsWith(path + "\t")) body = line.substring(path.length() + 1);
    return body == null ? null : new JSONObject(body);
  }

  private static List<String> lines() throws IOException {
    return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
  }

  private static synchronized void record(String path, String body) throws IOException {
    LOG.getParentFile().mkdirs();
    Files.write(LOG.toPath(), (path + "\t" + body.replaceAll("[\r\n]", " ") + "\n")
        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    record(path, body);
    String[] operation = OPERATIONS.get(path);
    boolean post = "POST".equals(exchange.getRequestMethod());
    if (post && path.equals("/v1/challenge")) {
      byte[] bytes = new byte[24];
      random.nextBytes(bytes);
      String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      nonces.add(nonce);
      reply(exchange, 200, "{\"nonce\":\"" + nonce + "\"}");
    } else if (!post || operation == null) {
      reply(exchange, 404, "{\"error\":\"NOT_CONFIGURED\"}");
    } else if (!verified(body, operation[0], operation[1])) {
      reply(exchange, 400, "{\"error\":\"VERIFICATION_REQUIRED\"}");
    } else {
      switch (path) {
        case "/v1/activate": reply(exchange, 403, "{\"error\":\"KEY_INVALID\"}"); break;
        case "/v1/renew": reply(exchange, 403, "{\"error\":\"KEY_REVOKED\"}"); break;
        case "/v1/recovery-request": reply(exchange, 403, "{\"error\":\"RECOVERY_DENIED\"}"); break;
        case "/v1/transfer-status": reply(exchange, 200, "{\"available\":false}"); break;
        default: reply(exchange, 200, "{\"status\":\"denied\"}");
      }
    }
  }

  /** Complete request, a nonce this server issued (used once), and a valid device signature. */
  private boolean verified(String body, String op, String identField) {
    try {
      JSONObject request = new JSONObject(body);
      String nonce = request.getString("nonce");
      String ident = request.getString(identField);
      String claim = request.getString("deviceClaim");
      if (request.getInt("protocol") != 2 || ident.isEmpty() || claim.isEmpty()
          || !nonces.remove(nonce)) return false;
      Base64.Decoder decoder = Base64.getUrlDecoder();
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(decoder.decode(request.getString("publicKey")))));
      signature.update(("GASP-LICENSE-2\n" + nonce + "\n" + op + "\n" + ident + "\n" + claim)
          .getBytes(StandardCharsets.UTF_8));
      return signature.verify(decoder.decode(request.getString("signature")));
    } catch (Exception invalid) {
      return false;
    }
  }

  private static void reply(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
