/*
 * Talks to the license server configured by the gasp-license.json asset. Each operation first
 * fetches a one-time nonce from /v1/challenge. It then signs a newline-joined message of protocol
 * label, nonce, operation, key or id, and device claim with the DeviceKey, and posts it along with
 * the public key. authorize also verifies the returned lease through LicenseProof against the
 * configured public key, app id, key fingerprint and nonce. It turns the lease's offline window
 * into a deadline on the elapsed-realtime clock. Local and server errors surface as Failure with a
 * short code.
 */
package com.rallatix.license;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LicenseClient {
  /**
   * Holds a verified lease. deadline and base are SystemClock.elapsedRealtime milliseconds, not
   * wall-clock time, while licenseExpiry is copied from the lease unchanged.
   */
  public static final class Result {
    public final String id;
    public final long deadline;
    public final long licenseExpiry;
    public final long base;
    public final String lease;
    public final String nonce;
    Result(String id, long deadline, long licenseExpiry, long base, String lease, String nonce) {
      this.id = id; this.deadline = deadline; this.licenseExpiry = licenseExpiry;
      this.base = base; this.lease = lease; this.nonce = nonce;
    }
  }
  /**
   * Carries either a server error string or a local code such as NETWORK or KEY_REQUIRED, so
   * callers can branch on code.
   */
  public static final class Failure extends IOException {
    public final String code;
    public Failure(String code) { super(code); this.code = code; }
  }

  private final Context context;
  private final JSONObject config;

  public LicenseClient(Context context) throws Exception {
    this.context = context;
    try (InputStream stream = context.getAssets().open("gasp-license.json")) {
      this.config = new JSONObject(read(stream, 8192));
    }
    String url = config.optString("url");
    String publicKey = config.optString("publicKey");
    // A missing url or key reports NOT_CONFIGURED, as does a url with credentials, a query or a
    // fragment below.
    if (url.isEmpty() || publicKey.isEmpty()) throw new Failure("NOT_CONFIGURED");
    URL parsed = new URL(url);
    boolean localDebug = (context.getApplicationInfo().flags
        & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        && parsed.getProtocol().equals("http")
        && "127.0.0.1".equals(parsed.getHost());
    if (!(parsed.getProtocol().equals("https") || localDebug)) throw new Failure("HTTPS_REQUIRED");
    // post appends paths to the url as plain text. With a query or fragment present, the path
    // would land inside it, for example ?a=b/v1/challenge.
    if (parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null)
      throw new Failure("NOT_CONFIGURED");
  }

  /**
   * Reads the whole stream and throws as soon as the total would pass limit. With limit 8192, four
   * full 2048-byte reads fill it exactly, and a fifth non-empty read throws.
   */
  private static String read(InputStream stream, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] data = new byte[2048]; int read;
    while ((read = stream.read(data)) != -1) {
      if (out.size() + read > limit) throw new IOException("Response too large");
      out.write(data, 0, read);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private JSONObject post(String path, JSONObject payload) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(config.getString("url") + path).openConnection();
    // A redirect is not followed, so a 3xx response fails here instead of sending the signed body
    // to another host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6000); connection.setReadTimeout(6000);
    connection.setRequestMethod("POST"); connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    // Fixed-length streaming sends the exact body size up front and avoids buffering the body a
    // second time.
    connection.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream out = connection.getOutputStream()) { out.write(body); }
      int code = connection.getResponseCode();
      // Non-2xx bodies are still parsed, so the server's error field becomes the Failure code. A
      // 2xx other than 200 also fails, with NETWORK unless the body names an error.
      InputStream stream = code >= 200 && code < 300
          ? connection.getInputStream() : connection.getErrorStream();
      if (stream == null) throw new Failure("NETWORK");
      JSONObject response;
      try (InputStream input = stream) {
        response = new JSONObject(read(input, 16384));
      }
      if (code != 200) throw new Failure(response.optString("error", "NETWORK"));
      return response;
    } finally {
      connection.disconnect();
    }
  }

  public Result authorize(String requestedKey, String requestedId) throws Exception {
    DeviceKey key = new DeviceKey();
    // An empty key means renewal by license id; otherwise the normalized key is used for
    // activation.
    String mode = requestedKey.isEmpty() ? "renew" : "activate";
    String identity = requestedKey.isEmpty() ? requestedId : LicenseProof.normalize(requestedKey);
    // The check runs before any network call, so an empty identity fails with KEY_REQUIRED without
    // contacting the server.
    if (identity.isEmpty()) throw new Failure("KEY_REQUIRED");
    String device = DeviceClaim.read(context);
    String nonce = post("/v1/challenge", new JSONObject()).getString("nonce");
    String signed = "GASP-LICENSE-2\n" + nonce + "\n" + mode + "\n"
        + identity + "\n" + device;
    JSONObject request = new JSONObject()
        .put("nonce", nonce).put("publicKey", key.publicKey()).put("protocol", 2)
        .put("deviceClaim", device).put("signature", key.sign(signed))
        .put(requestedKey.isEmpty() ? "licenseId" : "key", identity);
    // base is read before the request, so the window is counted from no later than the server's
    // issue time. This errs toward a shorter deadline.
    long base = SystemClock.elapsedRealtime();
    JSONObject response = post("/v1/" + mode, request);
    JSONObject proof = LicenseProof.verify(response.getString("lease"),
        config.getString("publicKey"), config.getString("appId"),
        key.fingerprint(), nonce);
    // For example, iat 1000 and offlineExp 4600 give 3600 s, so the deadline is base + 3,600,000
    // ms. Without offlineExp, the lease exp is used instead.
    long deadline = base + (proof.optLong("offlineExp", proof.getLong("exp"))
        - proof.getLong("iat")) * 1000L;
    // A window that has already run out by the time the response is processed is reported as
    // NETWORK, not returned.
    if (deadline <= SystemClock.elapsedRealtime()) throw new Failure("NETWORK");
    return new Result(proof.getString("sub"), deadline, proof.getLong("licenseExp"), base,
        response.getString("lease"), nonce);
  }

  public String requestRecovery(String requestedKey) throws Exception {
    String identity = LicenseProof.normalize(requestedKey.trim());
    if (identity.isEmpty()) throw new Failure("KEY_REQUIRED");
    DeviceKey key = new DeviceKey();
    String device = DeviceClaim.read(context);
    String nonce = post("/v1/challenge", new JSONObject()).getString("nonce");
    String signed = "GASP-LICENSE-2\n" + nonce + "\nrecover\n" + identity + "\n" + device;
    JSONObject response = post("/v1/recovery-request", new JSONObject()
        .put("protocol", 2).put("nonce", nonce).put("key", identity)
        .put("deviceClaim", device).put("publicKey", key.publicKey())
        .put("signature", key.sign(signed)));
    String id = response.getString("requestId");
    // The request id must be exactly 24 letters, digits, underscores or hyphens, or the response
    // is rejected as NETWORK.
    if (!id.matches("[A-Za-z0-9_-]{24}")) throw new Failure("NETWORK");
    return id;
  }

  public boolean transferAvailable(String requestedKey) throws Exception {
    String identity = LicenseProof.normalize(requestedKey.trim());
    if (identity.isEmpty()) return false;
    DeviceKey key = new DeviceKey();
    String device = DeviceClaim.read(context);
    String nonce = post("/v1/challenge", new JSONObject()).getString("nonce");
    JSONObject response = post("/v1/transfer-status", new JSONObject()
        .put("protocol", 2).put("nonce", nonce).put("key", identity)
        .put("deviceClaim", device).put("publicKey", key.publicKey())
        .put("signature", key.sign("GASP-LICENSE-2\n" + nonce
            + "\ntransfer-status\n" + identity + "\n" + device)));
    // A missing or non-boolean available field counts as not available.
    return response.optBoolean("available", false);
  }

  /**
   * Returns the raw response for the caller to interpret. Unlike the other calls, it signs the
   * request id instead of a license key and performs no empty check.
   */
  public JSONObject recoveryStatus(String requestId) throws Exception {
    DeviceKey key = new DeviceKey();
    String device = DeviceClaim.read(context);
    String nonce = post("/v1/challenge", new JSONObject()).getString("nonce");
    return post("/v1/recovery-status", new JSONObject().put("protocol", 2)
        .put("nonce", nonce).put("requestId", requestId).put("deviceClaim", device)
        .put("publicKey", key.publicKey())
        .put("signature", key.sign("GASP-LICENSE-2\n" + nonce
            + "\nrecovery-status\n" + requestId + "\n" + device)));
  }
}
