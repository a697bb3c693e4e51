/*
 * Sends the app's HTTP requests to one backend origin, adding a bearer token whenever a non-empty
 * one was given. Every request goes through open(), which writes any JSON body, then through
 * checkStatus(), which turns any unexpected status into a Rejected error. After that, json() reads
 * one size-capped JSON document and chat() reads a newline-delimited JSON stream frame by frame.
 * Both disconnect in a finally block, and origin() normalizes a typed backend address before it is
 * stored and used as the prefix for every path.
 */
package app.servicechat.mobile;

import android.security.NetworkSecurityPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
  /**
   * Keeps the HTTP status and the account-disabled flag that checkStatus() found in the error
   * body, so callers can tell session failures apart from other rejections.
   */
  static final class Rejected extends IOException {
    private final int status;
    private final boolean accountDisabled;

    Rejected(int status, String message, boolean accountDisabled) {
      super(message);
      this.status = status;
      this.accountDisabled = accountDisabled;
    }

    /**
     * Returns null for every other status, including a 403 without the flag, so the caller falls
     * back to its own message.
     */
    String sessionFailure() {
      if (status == HttpURLConnection.HTTP_FORBIDDEN && accountDisabled) return "This account is disabled.";
      return status == HttpURLConnection.HTTP_UNAUTHORIZED ? "Session expired. Request a new sign-in code." : null;
    }
  }

  private final String origin;
  private final String token;

  ApiClient(String origin, String token) {
    this.origin = origin;
    this.token = token;
  }

  static String origin(String value) throws URISyntaxException {
    URI uri = new URI(value.trim());
    String host = uri.getHost(), path = uri.getRawPath();
    boolean secure = "https".equalsIgnoreCase(uri.getScheme()),
        loopback = "http".equalsIgnoreCase(uri.getScheme()) && "127.0.0.1".equals(host)
            && NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host);
    int port = uri.getPort();
    // A URI without a port reports -1, which passes the range check; port 0 and values above 65535
    // are rejected.
    if (host == null || !secure && !loopback || uri.getRawUserInfo() != null
        || uri.getRawQuery() != null || uri.getRawFragment() != null
        || !path.isEmpty() && !path.equals("/")
        || port == 0 || port > 65535) throw new URISyntaxException(value, "Invalid backend origin");
    // Dropping the default port keeps stored origins comparable by plain string equality.
    if (secure && port == 443 || loopback && port == 80) port = -1;
    return new URI(secure ? "https" : "http", null, host, port, null, null, null).toASCIIString();
  }

  /**
   * Only the expected status is accepted. A 204 yields an empty object without reading the body,
   * and other bodies are limited to 65536 characters by readJson().
   */
  JSONObject json(String method, String path, JSONObject body, int status)
      throws IOException, JSONException {
    HttpURLConnection connection = open(method, path, body, "application/json");
    try {
      checkStatus(connection, status);
      return status == HttpURLConnection.HTTP_NO_CONTENT ? new JSONObject()
                                                         : new JSONObject(readJson(connection.getInputStream()));
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Each non-blank line is one JSON frame. An "error" string aborts, "done": true returns the text
   * built so far, and any other frame must carry a string "delta". onDelta runs on the reading
   * thread and receives the whole reply so far, not only the new piece.
   */
  String chat(JSONObject body, Consumer<String> onDelta) throws IOException, JSONException {
    HttpURLConnection connection = open("POST", "/api/chat", body, "application/x-ndjson");
    try {
      checkStatus(connection, HttpURLConnection.HTTP_OK);
      String type = connection.getContentType();
      // Parameters after ';' are ignored, so "application/x-ndjson; charset=utf-8" is accepted.
      if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/x-ndjson")) {
        throw new IOException("The backend did not return a chat stream.");
      }
      StringBuilder reply = new StringBuilder();
      long lastUpdate = 0;
      try (BufferedReader reader = reader(connection.getInputStream())) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Interruption is checked only between lines, so a cancel takes effect when the next
          // line arrives or the read times out.
          if (Thread.currentThread().isInterrupted()) throw new IOException("Request canceled.");
          if (line.trim().isEmpty()) continue;
          JSONObject frame = new JSONObject(line);
          if (frame.opt("error") instanceof String) throw new IOException(frame.getString("error"));
          if (Boolean.TRUE.equals(frame.opt("done"))) return reply.toString();
          if (!(frame.opt("delta") instanceof String)) throw new JSONException("Missing chat delta");
          reply.append(frame.getString("delta"));
          // Report partial replies at most every 50 ms.
          long now = System.nanoTime();
          // After each report, lastUpdate moves 50,000,000 ns ahead. Deltas that arrive sooner
          // only grow the reply and appear in a later report or in the returned result.
          if (now >= lastUpdate) {
            onDelta.accept(reply.toString());
            lastUpdate = now + 50_000_000L;
          }
        }
      }
      // Reaching end of stream without a done frame counts as a failure, even if some text
      // arrived.
      throw new IOException("The chat stream ended before the reply was complete.");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Redirects are not followed, so a 3xx response fails the status check. An empty token, as used
   * for sign-in calls, sends no Authorization header.
   */
  private HttpURLConnection open(String method, String path, JSONObject body, String accept)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestMethod(method);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(60_000);
    connection.setRequestProperty("Accept", accept);
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setDoOutput(true);
      // A fixed length makes the body go out with a Content-Length of its UTF-8 byte count.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(bytes);
      } catch (IOException error) {
        // The caller's finally block is not reached when open() throws, so the connection is
        // closed here before rethrowing.
        connection.disconnect();
        throw error;
      }
    }
    return connection;
  }

  /**
   * The error body is read on a best-effort basis: an "error" string replaces the generic message,
   * and ACCOUNT_DISABLED in "code" or "error" sets the flag. A missing or unparsable body leaves
   * "Backend returned HTTP 500." for a 500.
   */
  private static void checkStatus(HttpURLConnection connection, int expected) throws IOException {
    int status = connection.getResponseCode();
    if (status == expected) return;
    String message = "Backend returned HTTP " + status + ".";
    boolean accountDisabled = false;
    InputStream stream = connection.getErrorStream();
    if (stream != null) {
      try {
        JSONObject error = new JSONObject(readJson(stream));
        String value = error.optString("error").trim();
        accountDisabled = "ACCOUNT_DISABLED".equals(error.optString("code"))
            || "ACCOUNT_DISABLED".equals(value);
        if (!value.isEmpty()) message = value;
      } catch (IOException | JSONException ignored) {
      }
    }
    throw new Rejected(status, message, accountDisabled);
  }

  private static String readJson(InputStream stream) throws IOException {
    try (BufferedReader reader = reader(stream)) {
      StringBuilder value = new StringBuilder();
      char[] buffer = new char[2048];
      for (int read; (read = reader.read(buffer)) != -1;) {
        // The size is checked before appending, so exactly 65536 characters pass and one more is
        // rejected.
        if (value.length() + read > 1 << 16) throw new IOException("Backend JSON response is too large.");
        value.append(buffer, 0, read);
      }
      return value.toString();
    }
  }

  /**
   * Always decodes as UTF-8, whatever charset the response declares.
   */
  private static BufferedReader reader(InputStream stream) {
    return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
  }
}
