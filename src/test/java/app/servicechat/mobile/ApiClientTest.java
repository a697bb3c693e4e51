/*
 * Tests ApiClient against a fresh TestServer on loopback, with the client built from that server's
 * origin and the token "tok". Each test registers answers per path with server.on, then calls
 * ApiClient.origin, client.json or client.chat and checks the value returned or the exception and
 * its message. The server is stopped after every test so no answers carry over.
 */
package app.servicechat.mobile;

import static app.servicechat.mobile.TestServer.reply;
import static app.servicechat.mobile.TestServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ApiClientTest {
  private TestServer server;
  private ApiClient client;

  @Before
  public void setUp() throws IOException {
    server = new TestServer();
    client = new ApiClient(server.origin(), "tok");
  }

  @After
  public void tearDown() {
    server.close();
  }

  @Test
  public void originIsNormalizedOrRefused() throws Exception {
    // Normalizing trims spaces, lowercases the scheme, drops the scheme's default port (443 for
    // https, 80 for http) and removes a trailing slash, while a non-default port is kept.
    assertEquals("https://example.com", ApiClient.origin(" HTTPS://example.com:443/ "));
    assertEquals("https://example.com:8443", ApiClient.origin("https://example.com:8443"));
    assertEquals("http://127.0.0.1", ApiClient.origin("http://127.0.0.1:80/"));
    assertEquals("http://127.0.0.1:8080", ApiClient.origin("http://127.0.0.1:8080"));
    // Each string is refused with URISyntaxException: a path, query, fragment or user info, port 0
    // or above 65535, plain http on a host that is not loopback, and text with no scheme.
    for (String refused : new String[] {"https://example.com/api", "https://example.com?a=1",
        "https://example.com#top", "https://me@example.com", "https://example.com:0",
        "https://example.com:65536", "http://example.com", "example.com"}) {
      assertThrows(refused, URISyntaxException.class, () -> ApiClient.origin(refused));
    }
  }

  @Test
  public void jsonResponseIsCappedAt65536Characters() throws Exception {
    // The body is exactly at the cap: 6 characters before the run, 65528 x's and 2 after make
    // 65536. Adding one space makes 65537, which must fail.
    String largest = "{\"a\":\"" + "x".repeat(65528) + "\"}";
    server.on("/largest", reply(200, largest));
    server.on("/larger", reply(200, largest + " "));
    assertEquals(65528, client.json("GET", "/largest", null, 200).getString("a").length());
    assertEquals("Backend JSON response is too large.",
        assertThrows(IOException.class, () -> client.json("GET", "/larger", null, 200)).getMessage());
  }

  @Test
  public void rejectionReadsErrorAndCodeFromBody() {
    // A 403 where 200 is expected raises Rejected. The message comes from the "error" field, and
    // sessionFailure maps ACCOUNT_DISABLED whether it appears in "code" or, when "code" is absent,
    // in "error".
    server.on("/code", reply(403, "{\"error\":\"Blocked.\",\"code\":\"ACCOUNT_DISABLED\"}"));
    server.on("/error", reply(403, "{\"error\":\"ACCOUNT_DISABLED\"}"));
    server.on("/plain", reply(403, "Forbidden"));
    ApiClient.Rejected rejected = assertThrows(ApiClient.Rejected.class, () -> client.json("GET", "/code", null, 200));
    assertEquals("Blocked.", rejected.getMessage());
    assertEquals("This account is disabled.", rejected.sessionFailure());
    rejected = assertThrows(ApiClient.Rejected.class, () -> client.json("GET", "/error", null, 200));
    assertEquals("This account is disabled.", rejected.sessionFailure());
    // A body that is not JSON falls back to a message built from the status and gives no session
    // failure.
    rejected = assertThrows(ApiClient.Rejected.class, () -> client.json("GET", "/plain", null, 200));
    assertEquals("Backend returned HTTP 403.", rejected.getMessage());
    assertNull(rejected.sessionFailure());
  }

  @Test
  public void chatStreamNeedsNdjsonDeltasAndDoneFrame() throws Exception {
    JSONObject body = new JSONObject();
    // A complete done frame is still refused when the content type is application/json instead of
    // NDJSON.
    server.on("/api/chat", exchange -> send(exchange, 200, "application/json", "{\"done\":true}\n"));
    assertEquals("The backend did not return a chat stream.",
        assertThrows(IOException.class, () -> client.chat(body, delta -> {})).getMessage());
    // An error frame after a delta ends the call with that frame's text as the exception message.
    stream("{\"delta\":\"a\"}\n{\"error\":\"Quota reached.\"}\n");
    assertEquals("Quota reached.", assertThrows(IOException.class, () -> client.chat(body, delta -> {})).getMessage());
    // A frame with neither delta, error nor done fails JSON parsing instead of being skipped.
    stream("{\"delta\":\"a\"}\n{\"text\":\"b\"}\n{\"done\":true}\n");
    assertThrows(JSONException.class, () -> client.chat(body, delta -> {}));
    stream("{\"delta\":\"a\"}\n");
    assertEquals("The chat stream ended before the reply was complete.",
        assertThrows(IOException.class, () -> client.chat(body, delta -> {})).getMessage());
    // A charset parameter on the type is accepted, the blank line is skipped, and the deltas "a"
    // and "b" are joined into the returned "ab".
    server.on("/api/chat", exchange -> send(exchange, 200, "application/x-ndjson; charset=utf-8",
        "{\"delta\":\"a\"}\n\n{\"delta\":\"b\"}\n{\"done\":true}\n"));
    assertEquals("ab", client.chat(body, delta -> {}));
  }

  /**
   * Replaces the /api/chat answer, because a later on() for the same path overwrites the earlier
   * one.
   */
  private void stream(String frames) {
    server.on("/api/chat", exchange -> send(exchange, 200, "application/x-ndjson", frames));
  }
}
