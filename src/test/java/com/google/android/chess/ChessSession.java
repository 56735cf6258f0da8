/*
 * Robolectric runs this class as an interactive session rather than as a check. It restores the
 * saved preferences, points external storage at the storage folder and registers a FEN picker. It
 * then starts Chess with the intent that givenIntent builds from the chess.given property. Each
 * line read from standard input goes through act(), and show() runs after every action and once at
 * the start. The fields shownToast, copied, request, speech and spoken carry state between the
 * show() calls, so that each toast, copy, started activity and spoken line is printed once. On
 * quit or at the end of input the activity is paused so that Chess saves, and only then are the
 * preferences copied back.
 */
package com.google.android.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The host's part of a session (not a test: Launcher runs it): hands the user's actions to Chess,
 * one a line from standard input (see README), then writes the screen as target/screen.png and
 * prints the dialog or toast that shows and what Chess handed to the phone. The phone keeps the
 * app's preferences and its storage in target/shared_prefs and target/sdcard between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChessSession.SmsService.class)
public final class ChessSession {
  /**
   * The index given in "button N" picks from this array, so "button 5" clicks Button5.
   */
  private static final int[] BUTTONS = {R.id.Button0, R.id.Button1, R.id.Button2,
                                        R.id.Button3, R.id.Button4, R.id.Button5};
  private static final File PREFERENCES = new File("target", "shared_prefs");
  private static final File STORAGE = new File("target", "sdcard");
  /**
   * shownToast is the last toast already printed. copied is text that Chess put on the clipboard
   * and that has not yet been printed. request is the last activity that Chess started, which
   * "pick" answers. speech is the speech engine now followed, and spoken counts its lines already
   * printed.
   */
  private Chess chess;
  private Toast shownToast;
  private ClipboardManager clipboard;
  private String copied;
  private Intent request;
  private TextToSpeech speech;
  private int spoken;

  @Test public void run() throws Exception {
    STORAGE.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(STORAGE.getAbsoluteFile().toPath());
    // The preferences folder is found as the parent of the path of a preferences file. Copying
    // into it before Host.start lets Chess read the saved settings when it is created.
    File preferences = RuntimeEnvironment.getApplication().getSharedPreferencesPath("Chess")
        .getParentFile();
    copyFiles(PREFERENCES, preferences);
    // A FEN picker app is installed, as on a phone with one.
    ResolveInfo picker = new ResolveInfo();
    picker.activityInfo = new ActivityInfo();
    picker.activityInfo.packageName = "org.example.fens";
    picker.activityInfo.name = "Picker";
    // The picker is registered so that a GET_CONTENT request for the FEN type resolves to an
    // activity instead of finding none.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-chess-fen"), picker);
    ActivityController<Chess> controller =
        Host.start(givenIntent(System.getProperty("chess.given", "")));
    chess = controller.get();
    clipboard = (ClipboardManager) chess.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.addPrimaryClipChangedListener(
        () -> copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    show();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      // The line is split into at most three words, so the third word keeps the rest of the line
      // with its spaces. For example, "dialog name two words" gives [dialog, name, "two words"].
      String[] w = line.trim().split("\\s+", 3);
      if (w[0].equals("quit")) {
        break;
      }
      try {
        act(w);
      } catch (Exception e) {
        System.out.println("not done: " + e);
      }
      show();
    }
    // The pause comes first so that Chess writes its preferences before they are copied back.
    controller.pause();
    copyFiles(preferences, PREFERENCES);
  }

  // The intent another app starts Chess with: a URI to view, or "send" with a text or a
  // content:// URI. That app serves a content:// URI from the storage's file of the URI's path.
  private static Intent givenIntent(String given) throws IOException {
    // An empty property means a plain launch, as from the launcher.
    if (given.isEmpty()) {
      return new Intent(Intent.ACTION_MAIN);
    }
    boolean send = given.startsWith("send ");
    String text = send ? given.substring(5) : given;
    Uri uri = Uri.parse(text);
    String scheme = uri.getScheme();
    // The type follows the file's ending: anything not ending in .fen is treated as PGN.
    String type = text.endsWith(".fen") ? "application/x-chess-fen" : "application/x-chess-pgn";
    if ("content".equals(scheme)) {
      shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
          .registerInputStream(uri, new FileInputStream(new File(STORAGE, uri.getPath())));
    }
    if (send && "content".equals(scheme)) {
      return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    } else if (send) {
      return new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text);
    } else if ("pgn".equals(scheme) || "fen".equals(scheme)) {
      return new Intent(Intent.ACTION_VIEW, uri);
    }
    return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
  }

  // Copies the files of one folder into another (made if missing).
  private static void copyFiles(File from, File to) throws IOException {
    // The target is created even when the source is missing. In that case listFiles gives null and
    // nothing is copied, which is the first run's case.
    to.mkdirs();
    File[] files = from.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private void act(String[] w) {
    switch (w[0]) {
      case "tap":
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the setup dialog shows, taps go to the first child of its SetupView instead of the
        // board.
        if (dialog instanceof ChessSetupDialog && dialog.isShowing()) {
          Host.touch(((ViewGroup) dialog.findViewById(R.id.SetupView)).getChildAt(0), w[1]);
        } else {
          Host.tap(chess, w[1]);
        }
        break;
      case "key":
        Host.key(chess, w[1]);
        break;
      case "menu":
        Host.menu(chess, Integer.parseInt(w[1]));
        break;
      case "context":
        Host.context(chess, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        break;
      case "button":
        chess.findViewById(BUTTONS[Integer.parseInt(w[1])]).performClick();
        break;
      case "dialog":
        clickDialog(w);
        break;
      case "wait":
        Host.pass(Double.parseDouble(w[1]));
        break;
      case "ball":
        trackball(w);
        break;
      case "clip":
        clipboard.setText(text(w));
        // Cleared so that the user's own text is not reported as something Chess copied.
        copied = null;
        break;
      case "pick":
        // The FEN picker answers the app's last request with the user's text.
        shadowOf(chess).receiveResult(request, Activity.RESULT_OK,
                                      new Intent().putExtra(Intent.EXTRA_TEXT, text(w)));
        break;
      default:
        System.out.println("actions: tap e2 | key E | menu ID | context GROUP ID | button N |"
                           + " dialog N|yes|no|ok|cancel|VIEW_ID [TEXT] | wait SECONDS |"
                           + " ball DX DY|press | clip TEXT | pick TEXT | quit");
    }
  }

  // The rest of the action's line: the user's text.
  private static String text(String[] w) {
    // The two parts are joined again: ["clip", "a", "b c"] gives "a b c".
    return w.length < 3 ? w[1] : w[1] + " " + w[2];
  }

  // Rolls the trackball by squares, or presses it.
  private void trackball(String[] w) {
    if (w[1].equals("press")) {
      // A press is sent as a down event followed by an up event.
      chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
      chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    } else {
      // The two numbers are the roll's x and y. Later lines in the options test show a roll of -3
      // in y as three squares up.
      chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
          Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0));
    }
  }

  private static void clickDialog(String[] w) {
    // The first word is tried in order: "cancel", then a list index for an alert, then yes/ok/no
    // for an alert's buttons. Anything else is taken as the name of a view in the app's package.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (w[1].equals("cancel")) {
      dialog.cancel();
    } else if (w[1].matches("\\d+") && dialog instanceof AlertDialog) {
      shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(w[1]));
    } else if (w[1].matches("yes|ok|no") && dialog instanceof AlertDialog) {
      ((AlertDialog) dialog).getButton(w[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE
                                       : DialogInterface.BUTTON_POSITIVE).performClick();
    } else {
      View v = dialog.findViewById(dialog.getContext().getResources()
                                   .getIdentifier(w[1], "id", "com.google.android.chess"));
      // With no text the view is clicked. With text, a spinner gets the number as its selected
      // position, and any other view is treated as a text field.
      if (w.length < 3) {
        v.performClick();
      } else if (v instanceof Spinner) {
        ((Spinner) v).setSelection(Integer.parseInt(w[2]));
      } else {
        // Typed as on a phone's keyboard, which ends with its action key.
        ((EditText) v).setText(w[2]);
        ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
      }
    }
  }

  // Draws the screen with the dialog that shows, and prints the dialog's or a new toast's text.
  private void show() throws Exception {
    // Pending work is settled first, so the picture and the printed text reflect the action just
    // done.
    Host.settle();
    Bitmap bitmap = Host.draw(chess);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View dv = dialog.getWindow().getDecorView();
      // A dialog window with no width yet is measured within the screen's size and laid out, so
      // that it has a size to draw at.
      if (dv.getWidth() == 0) {
        dv.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.AT_MOST),
                   View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
        dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
      }
      Canvas canvas = new Canvas(bitmap);
      // The dialog is centred on the screen. For example, a 400 px wide dialog on a 480 px screen
      // is drawn 40 px from the left edge.
      canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f,
                       (bitmap.getHeight() - dv.getHeight()) / 2f);
      dv.draw(canvas);
      StringBuilder text = new StringBuilder("dialog:");
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;
        text.append(' ').append(shadowOf(alert).getTitle())
            .append(' ').append(shadowOf(alert).getMessage());
        // Only list dialogs have items to print, and each item is printed with the index that
        // "dialog N" takes.
        CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
          text.append(" [").append(i).append("] ").append(items[i]);
        }
      } else {
        describe(dv, text);
      }
      System.out.println(text);
    }
    try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Toast toast = ShadowToast.getLatestToast();
    // Toasts are compared by identity, so the same toast is not printed again after later actions.
    if (toast != null && toast != shownToast) {
      shownToast = toast;
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    printHandedOver();
  }

  // Prints what Chess handed to the phone: started activities, text put on the clipboard and
  // spoken text, after answering a new speech engine's start as the phone's service does.
  private void printHandedOver() {
    // Every started activity is printed, and request is left holding the last one, which a later
    // "pick" answers.
    for (Intent started; (started = shadowOf(chess).getNextStartedActivity()) != null;
         request = started) {
      System.out.println("activity: " + started.getAction() + " type " + started.getType()
                         + " data " + started.getData() + " text "
                         + started.getStringExtra(Intent.EXTRA_TEXT));
    }
    if (copied != null) {
      System.out.println("clipboard: " + copied);
      copied = null;
    }
    TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // A new speech engine is answered as ready once, and its printed count starts again from zero.
    if (last != null && last != speech) {
      speech = last;
      spoken = 0;
      shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    List<String> said = speech == null ? List.of() : shadowOf(speech).getSpokenTextList();
    // Only the lines added since the last call are printed.
    for (; spoken < said.size(); spoken++) {
      System.out.println("spoken: " + said.get(spoken));
    }
  }

  // The phone's SMS service: prints each part Chess sends.
  @Implements(SmsManager.class)
  public static class SmsService extends ShadowSmsManager {
    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
      // Calling super keeps the shadow's own record of the message. The session only adds the
      // printing.
      super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
      System.out.println("sms to " + destinationAddress + ": " + text);
    }
  }

  // Lists a custom dialog's named views with their text, so the user knows what to click.
  private static void describe(View v, StringBuilder text) {
    // App resource IDs have 0x7f as their package byte, so only views with IDs from the app are
    // listed, and framework or unnamed views are skipped. A check box also counts as a TextView,
    // so its state is followed by its text.
    if (v.getId() > 0 && v.getId() >>> 24 == 0x7f) {
      text.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
      if (v instanceof CompoundButton) {
        text.append(((CompoundButton) v).isChecked() ? "[x]" : "[ ]");
      }
      if (v instanceof TextView) {
        text.append("=\"").append(((TextView) v).getText()).append('"');
      } else if (v instanceof Spinner) {
        text.append("=").append(((Spinner) v).getSelectedItem());
      }
    }
    // The walk covers the whole view tree, depth first, so nested views appear in layout order.
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        describe(((ViewGroup) v).getChildAt(i), text);
      }
    }
  }
}
