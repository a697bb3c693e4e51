/*
 * Builds the whole interface in code, with no layout resources: a title bar with Settings, a
 * status line, a scrolling sign-in form and a chat area holding the transcript and composer.
 * MainActivity attaches listeners to the exposed buttons and fields, and moves between screens
 * only through state(), status() and transcript(). The helpers field(), column() and dp() are also
 * used to build the settings dialog. Because the constructor calls setContentView, it must run
 * after the activity is created and before anything else touches the views.
 */
package app.servicechat.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ChatScreen {
  /**
   * These are package-visible so MainActivity can attach click listeners and read the text the
   * user typed.
   */
  final Button settings, request, verify, logout, send;
  final EditText email, code, message;
  private final Activity activity;
  private final ScrollView signIn, transcript;
  private final LinearLayout chat;
  private final TextView status, identity, turns;

  ChatScreen(Activity activity) {
    this.activity = activity;
    LinearLayout root = column();
    root.setPadding(dp(16), dp(8), dp(16), dp(8));
    LinearLayout topBar = new LinearLayout(activity);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(topBar);
    TextView title = label("Chatterbox");
    title.setTextSize(21);
    title.setTypeface(null, Typeface.BOLD);
    // A zero width with weight 1 lets the title take the leftover width, which pushes Settings to
    // the right edge.
    topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    settings = button(topBar, "Settings");
    status = label("");
    // A polite live region lets accessibility services announce each status change without
    // interrupting.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    LinearLayout authContent = column();
    signIn = new ScrollView(activity);
    signIn.addView(authContent);
    // The sign-in area and the chat area both claim the remaining height with weight 1; state()
    // shows only one at a time, so it fills the space.
    root.addView(signIn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    authContent.addView(label("Sign in or register with an email code"));
    email = field(authContent, "Email", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    request = button(authContent, "Request code");
    // A numeric password variation keeps the code masked and brings up a number pad.
    code = field(authContent, "Verification code", InputType.TYPE_CLASS_NUMBER |
        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    code.setImeOptions(EditorInfo.IME_ACTION_DONE);
    verify = button(authContent, "Verify code");
    chat = column();
    root.addView(chat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout chatHeader = new LinearLayout(activity);
    chatHeader.setGravity(Gravity.CENTER_VERTICAL);
    chat.addView(chatHeader);
    identity = label("");
    chatHeader.addView(identity, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    logout = button(chatHeader, "Sign out");
    transcript = new ScrollView(activity);
    chat.addView(transcript, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    turns = label("");
    // Selectable text lets the user copy parts of the conversation.
    turns.setTextIsSelectable(true);
    transcript.addView(turns);
    LinearLayout composer = new LinearLayout(activity);
    composer.setGravity(Gravity.BOTTOM);
    chat.addView(composer);
    message = new EditText(activity);
    message.setHint("Message");
    message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    // The message field grows to three lines and then scrolls inside itself.
    message.setMaxLines(3);
    composer.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    send = button(composer, "Send");
    // A focusable root takes the first focus, so the keyboard does not open for the email field at
    // launch.
    root.setFocusableInTouchMode(true);
    activity.setContentView(root);
    root.requestFocus();
  }

  /**
   * Signed in means a non-empty account. The sign-in controls need a backend and no running
   * request, while send and message depend only on busy. For example, with no backend and no
   * account the form is shown but all four of its controls are disabled.
   */
  void state(boolean hasBackend, String account, boolean busy) {
    boolean signedIn = !account.isEmpty();
    chat.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    signIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
    identity.setText(account);
    request.setEnabled(hasBackend && !busy);
    verify.setEnabled(hasBackend && !busy);
    email.setEnabled(hasBackend && !busy);
    code.setEnabled(hasBackend && !busy);
    send.setEnabled(!busy);
    message.setEnabled(!busy);
  }

  void status(String value) {
    status.setText(value);
    // An empty string hides the line, so status("") clears it without leaving a blank gap.
    status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  void transcript(String value) {
    turns.setText(value);
    // The scroll is posted so it runs after the new text is laid out, which makes it reach the
    // real bottom.
    transcript.post(() -> transcript.fullScroll(View.FOCUS_DOWN));
  }

  /**
   * Does nothing when no view has focus, since there is then no window token to pass.
   */
  void hideKeyboard() {
    View focus = activity.getCurrentFocus();
    if (focus != null) {
      activity.getSystemService(InputMethodManager.class)
          .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  /**
   * The generated id lets setLabelFor tie the visible label to the field for accessibility; the
   * hint text serves as both the label and the hint.
   */
  EditText field(LinearLayout parent, String hint, int type) {
    EditText field = new EditText(activity);
    field.setId(View.generateViewId());
    field.setSingleLine(true);
    field.setInputType(type);
    field.setHint(hint);
    TextView label = label(hint);
    label.setLabelFor(field.getId());
    parent.addView(label);
    parent.addView(field, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return field;
  }

  LinearLayout column() {
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  private TextView label(String text) {
    TextView label = new TextView(activity);
    label.setText(text);
    label.setTextSize(16);
    return label;
  }

  private Button button(LinearLayout parent, String text) {
    Button button = new Button(activity);
    button.setText(text);
    button.setAllCaps(false);
    parent.addView(button, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return button;
  }

  /**
   * Converts density-independent units to pixels, for example 16 at density 2.0 gives 32.
   */
  int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
