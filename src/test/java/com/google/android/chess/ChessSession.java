package com.google.android.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The host's part of a session (not a test: Launcher runs it): hands the user's actions to Chess,
 * one a line from standard input (see README), then writes the screen as target/screen.png and
 * prints the dialog or toast that shows.
 */
@RunWith(RobolectricTestRunner.class)
public final class ChessSession {
  private static final int[] BUTTONS = {R.id.Button0, R.id.Button1, R.id.Button2,
                                        R.id.Button3, R.id.Button4, R.id.Button5};
  private Chess chess;
  private Toast shownToast;

  @Test public void run() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    String given = System.getProperty("chess.uri", "");
    if (!given.isEmpty()) {
      Uri uri = Uri.parse(given);
      String scheme = uri.getScheme();
      intent = new Intent(Intent.ACTION_VIEW);
      if ("pgn".equals(scheme) || "fen".equals(scheme)) {
        intent.setData(uri);
      } else {
        intent.setDataAndType(uri, given.endsWith(".fen") ? "application/x-chess-fen"
                                                          : "application/x-chess-pgn");
      }
    }
    ActivityController<Chess> controller = Host.start(intent);
    chess = controller.get();
    show();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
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
    controller.pause();
  }

  private void act(String[] w) {
    switch (w[0]) {
      case "tap":
        Host.tap(chess, w[1]);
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
      default:
        System.out.println("actions: tap e2 | key E | menu ID | context GROUP ID | button N |"
                           + " dialog N|yes|no|ok|cancel|VIEW_ID [TEXT] | wait SECONDS | quit");
    }
  }

  private static void clickDialog(String[] w) {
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
      if (w.length < 3) {
        v.performClick();
      } else if (v instanceof Spinner) {
        ((Spinner) v).setSelection(Integer.parseInt(w[2]));
      } else {
        ((EditText) v).setText(w[2]);
      }
    }
  }

  // Draws the screen with the dialog that shows, and prints the dialog's or a new toast's text.
  private void show() throws Exception {
    Host.settle();
    Bitmap bitmap = Host.draw(chess);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View dv = dialog.getWindow().getDecorView();
      if (dv.getWidth() == 0) {
        dv.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.AT_MOST),
                   View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
        dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
      }
      Canvas canvas = new Canvas(bitmap);
      canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f,
                       (bitmap.getHeight() - dv.getHeight()) / 2f);
      dv.draw(canvas);
      StringBuilder text = new StringBuilder("dialog:");
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;
        text.append(' ').append(shadowOf(alert).getTitle())
            .append(' ').append(shadowOf(alert).getMessage());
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
    if (toast != null && toast != shownToast) {
      shownToast = toast;
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  // Lists a custom dialog's named views with their text, so the user knows what to click.
  private static void describe(View v, StringBuilder text) {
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
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        describe(((ViewGroup) v).getChildAt(i), text);
      }
    }
  }
}
