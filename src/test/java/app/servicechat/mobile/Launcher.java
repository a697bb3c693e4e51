/*
 * The app's start: runs MainActivity in its host, Robolectric, the way Android starts an app, and
 * prints what the screen shows. Each line read from the console then taps the button with that text
 * ("Settings", "Save", "Request code") or types into the field with that hint ("Email=a@b.c"), and
 * the screen is printed again once no request is running. "restart" closes the app and starts it
 * again with what it saved; an empty line or the end of input quits.
 * The tests work the app through the same taps and typing.
 */
package app.servicechat.mobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = "?"; line != null && !line.isEmpty(); line = input.readLine()) {
      int equals = line.indexOf('=');
      if (line.equals("restart")) {
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
      } else if (equals > 0) type(app.get(), line.substring(0, equals), line.substring(equals + 1));
      else if (!line.equals("?")) click(app.get(), line);
      settle(app.get());
      System.out.println(screen(app.get()));
    }
  }

  static void type(Activity activity, String hint, String text) {
    find(activity, EditText.class, hint).setText(text);
  }

  static void click(Activity activity, String text) {
    find(activity, Button.class, text).performClick();
    shadowOf(getMainLooper()).idle();
  }

  /** Runs the main looper until the running request, if any, has completed: Send is then enabled. */
  static void settle(Activity activity) throws InterruptedException {
    Button send = find(activity, Button.class, "Send");
    for (long end = System.nanoTime() + 70_000_000_000L; ; Thread.sleep(5)) {
      shadowOf(getMainLooper()).idle();
      if (send.isEnabled() || System.nanoTime() > end) return;
    }
  }

  /** Every shown text but a field's label, one line each: (Button), [Field: text], an error after "!". */
  static String screen(Activity activity) {
    StringBuilder screen = new StringBuilder();
    for (TextView view : views(activity)) {
      if (!view.isShown() || view.getLabelFor() != View.NO_ID
          || !(view instanceof EditText) && view.getText().length() == 0) continue;
      if (view instanceof Button) screen.append('(').append(view.getText()).append(view.isEnabled() ? ")" : ") disabled");
      else if (view instanceof EditText) screen.append('[').append(view.getHint()).append(": ").append(view.getText())
          .append(view.isEnabled() ? "]" : "] disabled");
      else screen.append(view.getText());
      if (view.getError() != null) screen.append(" ! ").append(view.getError());
      screen.append('\n');
    }
    return screen.toString();
  }

  static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
    for (TextView view : views(activity)) {
      if (type.isInstance(view) && (text.equals(view.getText().toString())
          || view.getHint() != null && text.equals(view.getHint().toString()))) return type.cast(view);
    }
    throw new IllegalArgumentException("Nothing on the screen is called " + text);
  }

  /** The text views of the activity's window and of the dialog showing over it. */
  private static List<TextView> views(Activity activity) {
    List<TextView> views = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), views);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
    return views;
  }

  private static void collect(View view, List<TextView> views) {
    if (view instanceof TextView) views.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }
  }
}
