/*
 * Drives MainActivity through Launcher's taps and typing against a TestServer, with the "session"
 * preferences (origin, token, email) written before each start. After each tap that starts a
 * request, Launcher.settle idles the main looper until Send is enabled again. Tests then compare
 * Launcher.screen lines and the server's recorded requests, whose format is "METHOD path
 * Authorization body". Indexes into server.requests count the /api/me check made on start as the
 * first entry.
 */
package app.servicechat.mobile;

import static android.os.Looper.getMainLooper;
import static app.servicechat.mobile.TestServer.reply;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  private TestServer server;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws IOException {
    server = new TestServer();
    // A default /api/me answer so a saved token is resumed; individual tests override it for
    // expired or disabled sessions.
    server.on("/api/me", reply(200, "{\"email\":\"me@example.com\"}"));
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** Starts the app with the test server saved as its backend, signed in when a token is given. */
  private Activity start(String token) throws InterruptedException {
    // Preferences are written before the activity is built so its startup reads them. An empty
    // token is paired with an empty email, which starts the app signed out.
    prefs.edit().putString("origin", server.origin()).putString("token", token)
        .putString("email", token.isEmpty() ? "" : "saved@example.com").apply();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits for the startup request; settle returns once Send is enabled or its timeout passes.
    Launcher.settle(activity);
    return activity;
  }

  private static void assertShows(Activity activity, String... lines) {
    String screen = Launcher.screen(activity);
    // Each expected string must match a whole screen line, in any order.
    assertTrue(screen, Arrays.asList(screen.split("\n")).containsAll(Arrays.asList(lines)));
  }

  @Test
  public void firstLaunchAsksForBackend() {
    // Nothing is saved in preferences here, so there is no backend and every sign-in control is
    // disabled.
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertShows(activity, "Open Settings to enter a backend URL.", "[Email: ] disabled",
        "(Request code) disabled", "[Verification code: ] disabled", "(Verify code) disabled");
  }

  @Test
  public void settingsSaveNormalizedOrigin() throws Exception {
    Activity activity = start("tok");
    Launcher.click(activity, "Settings");
    Launcher.type(activity, "Backend URL", "https://example.com/api");
    Launcher.click(activity, "Save");
    // An origin with a path is refused: the error is shown on the field and the settings dialog
    // stays open.
    assertShows(activity, "Backend settings", "[Backend URL: https://example.com/api] ! "
        + "Use an HTTPS origin, or the allowed loopback origin in the test build.");
    // The same origin with a trailing slash is accepted, so the token is kept and /api/me is asked
    // again, which now shows the server's email instead of the saved one.
    Launcher.type(activity, "Backend URL", server.origin() + "/");
    Launcher.click(activity, "Save");
    assertFalse(Launcher.screen(activity).contains("Backend settings"));
    assertEquals("tok", prefs.getString("token", ""));
    assertShows(activity, "me@example.com", "(Sign out)");

    Launcher.click(activity, "Settings");
    // A different origin removes the saved token, which returns the app to the sign-in screen.
    Launcher.type(activity, "Backend URL", " HTTPS://example.com:443 ");
    Launcher.click(activity, "Save");
    assertEquals("https://example.com", prefs.getString("origin", ""));
    assertFalse(prefs.contains("token"));
    assertShows(activity, "Backend saved. Request a code to sign in.", "[Email: ]", "(Request code)");
  }

  @Test
  public void requestCodeShowsServerMessage() throws Exception {
    server.on("/api/auth/request", reply(202, "{\"message\":\"Code sent.\"}"));
    Activity activity = start("");
    Launcher.type(activity, "Email", "me@example");
    Launcher.click(activity, "Request code");
    // The email check runs before any request, which is why the server has recorded nothing.
    assertShows(activity, "[Email: me@example] ! Enter a valid email address.");
    assertTrue(server.requests.isEmpty());

    Launcher.type(activity, "Email", " me@example.com ");
    Launcher.click(activity, "Request code");
    Launcher.settle(activity);
    // Spaces around the email are trimmed, and Authorization is recorded as null because no token
    // is sent while signed out.
    assertEquals(List.of("POST /api/auth/request null {\"email\":\"me@example.com\"}"), server.requests);
    assertShows(activity, "Code sent.");
  }

  @Test
  public void verifyCodeOpensChatWithServerEmail() throws Exception {
    server.on("/api/auth/verify", reply(200, "{\"token\":\"new\",\"email\":\"Server@example.com\"}"));
    Activity activity = start("");
    Launcher.type(activity, "Email", "me@example.com");
    Launcher.click(activity, "Verify code");
    // An empty code is refused locally, without a request.
    assertShows(activity, "[Verification code: ] ! Enter the code from your email.");

    Launcher.type(activity, "Verification code", "123456");
    Launcher.click(activity, "Verify code");
    Launcher.settle(activity);
    assertEquals(List.of("POST /api/auth/verify null {\"email\":\"me@example.com\",\"code\":\"123456\"}"),
        server.requests);
    // The email returned by the server replaces the one typed, and the returned token is stored.
    assertShows(activity, "Server@example.com", "(Sign out)");
    assertEquals("new", prefs.getString("token", ""));
  }

  @Test
  public void savedSessionIsResumedOrEndedByServer() throws Exception {
    assertShows(start("tok"), "me@example.com", "(Sign out)");
    // The trailing space is the empty GET body after the "Bearer tok" header.
    assertEquals(List.of("GET /api/me Bearer tok "), server.requests);

    server.on("/api/me", reply(401, "{\"error\":\"Unknown session.\"}"));
    // A 401 ends the saved session and removes the token.
    assertShows(start("tok"), "Session expired. Request a new sign-in code.", "[Email: ]");
    assertFalse(prefs.contains("token"));

    server.on("/api/me", reply(403, "{\"code\":\"ACCOUNT_DISABLED\"}"));
    assertShows(start("tok"), "This account is disabled.", "[Email: ]");
  }

  @Test
  public void chatStreamsReplyAndResendsHistory() throws Exception {
    // The latch keeps the stream open after the first delta, so the partial reply "Hel" can be
    // seen on screen before the rest arrives.
    CountDownLatch finish = new CountDownLatch(1);
    server.on("/api/chat", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
      exchange.sendResponseHeaders(200, 0);
      OutputStream stream = exchange.getResponseBody();
      stream.write("{\"delta\":\"Hel\"}\n".getBytes(StandardCharsets.UTF_8));
      stream.flush();
      finish.await(60, SECONDS);
      stream.write("{\"delta\":\"lo\"}\n{\"done\":true}\n".getBytes(StandardCharsets.UTF_8));
      stream.close();
    });
    Activity activity = start("tok");
    Launcher.type(activity, "Message", "Hi");
    Launcher.click(activity, "Send");
    // Idles the looper until the partial reply shows or 60 seconds pass, since the stream is read
    // off the main thread.
    for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end
        && !Launcher.screen(activity).contains("You\nHi\n\nAssistant\nHel\n"); Thread.sleep(5)) {
      shadowOf(getMainLooper()).idle();
    }
    assertTrue(Launcher.screen(activity).contains("You\nHi\n\nAssistant\nHel\n"));
    // Releases the answer so "lo" and the done frame are sent and the request completes.
    finish.countDown();
    Launcher.settle(activity);

    Launcher.type(activity, "Message", "Again");
    Launcher.click(activity, "Send");
    Launcher.settle(activity);
    // Entry 0 is /api/me, 1 the first chat and 2 the second. Splitting on spaces with limit 5
    // gives method, path, "Bearer", "tok" and the whole body, keeping any spaces inside the JSON.
    JSONArray messages = new JSONObject(server.requests.get(2).split(" ", 5)[4]).getJSONArray("messages");
    StringBuilder sent = new StringBuilder();
    for (int i = 0; i < messages.length(); i++) {
      sent.append(messages.getJSONObject(i).getString("role")).append(':')
          .append(messages.getJSONObject(i).getString("content")).append(' ');
    }
    // The second request resends the whole history, including the joined assistant reply "Hello".
    assertEquals("user:Hi assistant:Hello user:Again ", sent.toString());
    // The latch is already released, so the second answer streams "Hello" at once.
    assertTrue(Launcher.screen(activity).contains("You\nHi\n\nAssistant\nHello\n\nYou\nAgain\n\nAssistant\nHello\n"));
  }

  @Test
  public void failedChatPutsTypedTextBack() throws Exception {
    server.on("/api/chat", exchange -> TestServer.send(exchange, 200, "application/x-ndjson",
        "{\"delta\":\"Part\"}\n{\"error\":\"Model unavailable.\"}\n"));
    Activity activity = start("tok");
    Launcher.type(activity, "Message", "Hi");
    Launcher.click(activity, "Send");
    Launcher.settle(activity);
    // After an error following a partial delta, the typed text returns to the field and no
    // assistant entry is kept.
    assertShows(activity, "Model unavailable.", "[Message: Hi]", "(Send)");
    assertFalse(Launcher.screen(activity).contains("Assistant"));
  }

  @Test
  public void signOutSendsOldTokenAndReportsServerAnswer() throws Exception {
    server.on("/api/auth/logout", reply(204, ""));
    Activity activity = start("tok");
    Launcher.click(activity, "Sign out");
    // The token is removed as soon as Sign out is tapped, before the server answers.
    assertFalse(prefs.contains("token"));
    Launcher.settle(activity);
    // The logout request carries the old token.
    assertEquals("POST /api/auth/logout Bearer tok ", server.requests.get(1));
    assertShows(activity, "Signed out.", "[Email: ]");

    server.on("/api/auth/logout", reply(500, "{\"error\":\"Server down.\"}"));
    activity = start("tok");
    Launcher.click(activity, "Sign out");
    Launcher.settle(activity);
    // A server failure still signs out locally and reports the server's error text.
    assertShows(activity, "Signed out on this device. Server sign-out failed: Server down.", "[Email: ]");
  }
}
