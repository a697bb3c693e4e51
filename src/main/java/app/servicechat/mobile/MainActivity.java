/*
 * Runs the whole app: it keeps the backend origin, token and account in the "session" preferences
 * and the conversation in memory. Every network call goes through request(), which runs a Call on
 * a worker thread and posts the outcome back to the UI thread through complete(). complete() drops
 * any outcome whose revision is stale, and cancelRequest() bumps the revision, so changing the
 * backend, signing out or destroying the activity must call it before changing state. history
 * holds only completed user and assistant turns and is resent in full with every chat request,
 * while transcript is the matching text shown on screen.
 */
package app.servicechat.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Work run on the worker thread with a prepared client; its checked failures are turned into
   * messages by request().
   */
  private interface Call<T> {
    T run(ApiClient client) throws IOException, JSONException;
  }

  private final ExecutorService worker = Executors.newCachedThreadPool();
  /**
   * Pairs are added only after a reply completes, so a failed send leaves the conversation
   * unchanged.
   */
  private final List<JSONObject> history = new ArrayList<>();
  private final StringBuilder transcript = new StringBuilder();
  private SharedPreferences prefs;
  private ChatScreen screen;
  private String origin, token, account;
  /**
   * Only the latest request is tracked; the busy flag disables the controls, so requests normally
   * do not overlap.
   */
  private Future<?> inFlight;
  private boolean busy;
  /**
   * Each request records this value when it starts, and its result is applied only if the value is
   * still the same.
   */
  private int revision;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences("session", MODE_PRIVATE);
    origin = prefs.getString("origin", "");
    token = prefs.getString("token", "");
    account = prefs.getString("email", "");
    screen = new ChatScreen(this);
    screen.settings.setOnClickListener(button -> settings());
    screen.request.setOnClickListener(button -> authenticate(false));
    screen.verify.setOnClickListener(button -> authenticate(true));
    screen.logout.setOnClickListener(button -> signOut());
    screen.send.setOnClickListener(button -> send());
    if (origin.isEmpty()) screen.status("Open Settings to enter a backend URL.");
    else if (!token.isEmpty()) {
      // A saved token is checked against /api/me. Marking the call as validating the stored
      // session makes a 401, or a 403 for a disabled account, clear the saved session, and on
      // success the server's email replaces the stored one.
      request(new ApiClient(origin, token), true, "Checking session...",
          client -> required(client.json("GET", "/api/me", null, HttpURLConnection.HTTP_OK), "email"),
          email -> {
            saveSession(token, email);
            screen.status("");
          },
          screen::status);
    }
    // This also runs after request() has refreshed, which is harmless because busy is already set.
    refresh();
  }

  private void settings() {
    LinearLayout content = screen.column();
    content.setPadding(screen.dp(24), 0, screen.dp(24), 0);
    EditText input = screen.field(content, "Backend URL", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_URI);
    input.setText(origin);
    input.setSelection(input.length());
    AlertDialog dialog = new AlertDialog.Builder(this)
                             .setTitle("Backend settings")
                             .setMessage("Enter the server origin, with no path. Changing it signs you out and clears this chat.")
                             .setView(content)
                             .setNegativeButton("Cancel", null)
                             .setPositiveButton("Save", null)
                             .create();
    // The Save handler is attached after the dialog is shown, replacing the default one that would
    // close the dialog, so invalid input can show an error while the dialog stays open.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      try {
        String saved = ApiClient.origin(input.getText().toString());
        // Both values are normalized origins, so saving the same backend again only closes the
        // dialog and keeps the session.
        if (!saved.equals(origin)) {
          // Cancelling first makes any reply still coming from the old backend be dropped by the
          // revision check.
          cancelRequest();
          origin = saved;
          prefs.edit().putString("origin", origin).remove("token").remove("email").apply();
          resetSession();
          screen.status("Backend saved. Request a code to sign in.");
          refresh();
        }
        dialog.dismiss();
      } catch (URISyntaxException error) {
        input.setError("Use an HTTPS origin, or the allowed loopback origin in the test build.");
      }
    }));
    input.requestFocus();
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    dialog.show();
  }

  /**
   * Requests a code when verify is false and exchanges email plus code for a session when it is
   * true. The empty token sends no Authorization header. Because the call is not marked as
   * validating the stored session, a 401 here shows the server's message instead of clearing
   * state.
   */
  private void authenticate(boolean verify) {
    String email = screen.email.getText().toString().trim();
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      screen.email.setError("Enter a valid email address.");
      return;
    }
    String verificationCode = screen.code.getText().toString().trim();
    if (verify && verificationCode.isEmpty()) {
      screen.code.setError("Enter the code from your email.");
      return;
    }
    request(new ApiClient(origin, ""), false, verify ? "Verifying code..." : "Requesting code...",
        client -> {
          JSONObject payload = new JSONObject().put("email", email);
          if (verify) {
            JSONObject response = client.json(
                "POST", "/api/auth/verify", payload.put("code", verificationCode), HttpURLConnection.HTTP_OK);
            // The session is saved with the email the server returns, not the one typed, and both
            // must be non-blank.
            return new String[] {required(response, "token"), required(response, "email")};
          }
          JSONObject response = client.json(
              "POST", "/api/auth/request", payload, HttpURLConnection.HTTP_ACCEPTED);
          // A code request must answer 202 with a message, which then becomes the status line.
          return new String[] {required(response, "message")};
        },
        values -> {
          if (verify) {
            saveSession(values[0], values[1]);
            screen.code.setText("");
            screen.status("");
          } else {
            screen.code.setText("");
            screen.code.requestFocus();
            screen.status(values[0]);
          }
        },
        screen::status);
  }

  /**
   * Sends the full history plus the new user turn and shows the partial reply while it streams.
   * The delta callback does its own revision check because deltas reach the screen directly rather
   * than through complete().
   */
  private void send() {
    String content = screen.message.getText().toString().trim();
    if (content.isEmpty()) return;
    JSONObject user = turn("user", content);
    // The new turn goes only into this request array; history itself grows only in the success
    // handler below.
    JSONArray messages = new JSONArray(history).put(user);
    String submittedTranscript = "You\n" + content + "\n\nAssistant\n";
    String streamingTranscript = transcript + submittedTranscript;
    screen.hideKeyboard();
    screen.message.setText("");
    screen.transcript(streamingTranscript);
    int activeRevision = revision;
    request(new ApiClient(origin, token), true, "Waiting for reply...",
        client -> client.chat(new JSONObject().put("messages", messages), delta -> runOnUiThread(() -> {
          if (activeRevision == revision) screen.transcript(streamingTranscript + delta);
        })),
        reply -> {
          history.add(user);
          history.add(turn("assistant", reply));
          transcript.append(submittedTranscript).append(reply).append("\n\n");
          screen.transcript(transcript.toString());
          screen.status("");
        },
        failure -> {
          // On failure the typed text is put back and the partial reply is removed by redrawing
          // the committed transcript.
          screen.message.setText(content);
          screen.transcript(transcript.toString());
          screen.status(failure);
        });
  }

  private void signOut() {
    // The client is built before forgetSession() clears the token, so the logout call still
    // carries the old session.
    ApiClient client = new ApiClient(origin, token);
    cancelRequest();
    // The local session is cleared first, so the device is signed out whatever the server answers.
    forgetSession();
    request(client, false, "Signing out...",
        c -> c.json("POST", "/api/auth/logout", null, HttpURLConnection.HTTP_NO_CONTENT),
        value -> screen.status("Signed out."),
        failure -> screen.status("Signed out on this device. Server sign-out failed: " + failure));
  }

  private void saveSession(String sessionToken, String email) {
    token = sessionToken;
    account = email;
    prefs.edit().putString("token", token).putString("email", account).apply();
  }

  /**
   * Clears the stored copy as well; resetSession() alone changes only memory and the screen.
   */
  private void forgetSession() {
    prefs.edit().remove("token").remove("email").apply();
    resetSession();
  }

  private void resetSession() {
    token = "";
    account = "";
    history.clear();
    transcript.setLength(0);
    screen.transcript("");
    screen.message.setText("");
    screen.email.setText("");
    screen.code.setText("");
  }

  private void refresh() {
    screen.state(!origin.isEmpty(), account, busy);
  }

  /**
   * The revision bump makes pending completions and queued deltas no-ops. cancel(true) interrupts
   * the worker, and chat() checks for that between stream lines.
   */
  private void cancelRequest() {
    revision++;
    if (inFlight != null) inFlight.cancel(true);
    inFlight = null;
    busy = false;
  }

  @Override
  protected void onDestroy() {
    cancelRequest();
    // Interrupts any task still running so none outlives the activity.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * The pending text is shown and the controls are locked before submitting. On failure, session
   * errors from calls marked as validating the stored session clear the session, and otherwise a
   * JSONException becomes a generic message and an IOException uses its own message or a fallback.
   */
  private <T> void request(ApiClient client, boolean validatesStoredSession, String pending, Call<T> call,
      Consumer<T> success, Consumer<String> failure) {
    int activeRevision = revision;
    busy = true;
    screen.status(pending);
    refresh();
    inFlight = worker.submit(() -> {
      try {
        T result = call.run(client);
        runOnUiThread(() -> complete(activeRevision, () -> success.accept(result)));
      } catch (IOException | JSONException error) {
        runOnUiThread(() -> complete(activeRevision, () -> {
          // For example, a 401 on a chat request gives "Session expired. Request a new sign-in
          // code." and signs out locally, while the same 401 during sign-out goes to the caller's
          // failure handler.
          String sessionFailure = validatesStoredSession && error instanceof ApiClient.Rejected
              ? ((ApiClient.Rejected) error).sessionFailure() : null;
          if (sessionFailure != null) {
            forgetSession();
            screen.status(sessionFailure);
          } else if (error instanceof JSONException) failure.accept("The backend sent an invalid response.");
          else {
            String message = error.getMessage();
            failure.accept(message == null || message.isEmpty() ? "Could not reach the backend." : message);
          }
        }));
      }
    });
  }

  // Results of requests canceled or superseded since they started are dropped.
  private void complete(int activeRevision, Runnable update) {
    if (activeRevision != revision) return;
    // busy is cleared before the update, and refresh() runs after it so the controls reflect any
    // account the update saved or forgot.
    inFlight = null;
    busy = false;
    update.run();
    refresh();
  }

  /**
   * Anything that is not a non-blank string becomes a JSONException, which request() reports as an
   * invalid response; the value is returned untrimmed.
   */
  private static String required(JSONObject value, String name) throws JSONException {
    Object raw = value.opt(name);
    if (raw instanceof String && !((String) raw).trim().isEmpty()) return (String) raw;
    throw new JSONException("Missing " + name);
  }

  /**
   * Builds one chat turn as a JSON object with role and content keys, the shape sent in the
   * messages array.
   */
  private static JSONObject turn(String role, String content) {
    Map<String, String> values = new HashMap<>();
    values.put("role", role);
    values.put("content", content);
    return new JSONObject(values);
  }
}
