/*
 * Plays Android and the user around a Chess activity built by Robolectric. Each action helper
 * (tap, key, menu, context, pick) ends with settle, which drains the main looper repeatedly with
 * short sleeps. That way work that engine threads post to the main thread has run before the
 * caller asserts. pass and waitFor advance the shadow looper's clock and real time together,
 * because engine processes run on wall time. Squares become pixel coordinates from the view's
 * size. copy reads results back through the clipboard.
 */
package com.google.android.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Android's part, as the launcher and the tests play it: starts Chess, hands it taps, keys and
 * menu choices, lets time pass and draws the screen.
 */
final class Host {
  private Host() {
  }

  static ActivityController<Chess> start(Intent intent) {
    ActivityController<Chess> controller = Robolectric.buildActivity(Chess.class, intent).setup();
    settle();
    return controller;
  }

  static ChessBoardView board(Chess chess) {
    // Expects the board to be the first child of MainView; any other view there fails the cast.
    return (ChessBoardView) ((ViewGroup) chess.findViewById(R.id.MainView)).getChildAt(0);
  }

  static void tap(Chess chess, String square) {
    ChessBoardView board = board(chess);
    int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
    // If toggleBoardRotated(false) returns false, the square is mirrored (file 7-f, rank 7-r), so
    // e2 (file 4, rank 1) is touched where d7 would sit unmirrored.
    if (!board.toggleBoardRotated(false)) {
      file = 7 - file;
      rank = 7 - rank;
    }
    float sw = Math.min(board.getWidth(), board.getHeight()) / 8f;
    // Squares measure the smaller side over 8 and run from the top-left. On a 480-pixel board sw
    // is 60, and unmirrored e2 lands at x=(4+0.5)*60=270, y=(7.5-1)*60=390, the centre of its
    // square.
    float x = (file + 0.5f) * sw, y = (7.5f - rank) * sw;
    // A down and an up at the same point with zero times make a tap; settle then runs whatever the
    // board posts in response.
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    settle();
  }

  static void key(Chess chess, String name) {
    // keyCodeFromString takes the constant's full name, so "D" becomes KEYCODE_D.
    int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
    chess.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    chess.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    settle();
  }

  // Touches a square of the setup dialog's board (white at the bottom, top-aligned and centred).
  static void touch(View board, String square) {
    float sq = Math.min(board.getWidth(), board.getHeight()) / 8f;
    // bx centres eight whole squares horizontally. Worked example: width 500 and height 400 give
    // sq=50 and bx=50, so a1 is touched at x=75, y=('8'-'1'+0.5)*50=375.
    float bx = (board.getWidth() - 8 * (int) sq) / 2f;
    float x = bx + (square.charAt(0) - 'a' + 0.5f) * sq, y = ('8' - square.charAt(1) + 0.5f) * sq;
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
  }

  // Opens the options menu as Android does and chooses item id.
  static void menu(Chess chess, int id) {
    MenuBuilder menu = new MenuBuilder(chess);
    // An item is selected only when both create and prepare return true, the same condition under
    // which Android shows the menu. settle runs either way.
    if (chess.onCreateOptionsMenu(menu) && chess.onPrepareOptionsMenu(menu)) {
      chess.onOptionsItemSelected(menu.findItem(id));
    }
    settle();
  }

  // Opens the board's context menu (a long press) and chooses an item by group and id.
  static void context(Chess chess, int group, int id) {
    ContextMenuBuilder menu = new ContextMenuBuilder(chess);
    // The board is the view the menu is built for, and the menu info is null.
    chess.onCreateContextMenu(menu, board(chess), null);
    chess.onContextItemSelected(find(menu, group, id));
    settle();
  }

  // Finds a menu item by group and id; ids repeat across the context menu's groups.
  private static MenuItem find(Menu menu, int group, int id) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group && item.getItemId() == id) {
        return item;
      }
      // Searches depth-first into submenus, so the first match in menu order wins.
      MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), group, id) : null;
      if (sub != null) {
        return sub;
      }
    }
    return null;
  }

  // Runs what is posted to the main thread, giving background threads a moment.
  static void settle() {
    // Five rounds of idle plus 40 ms of sleep, about 200 ms in all, so that work posted by a
    // background thread after an early idle is still run.
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      sleep(40);
    }
  }

  // Lets the given time pass, on the main thread's clock and for the engine's threads.
  static void pass(double seconds) {
    // end is on the shadow clock, which only idleFor advances here. The loop therefore runs about
    // seconds*10 rounds, each also sleeping 100 ms of real time; pass(0.3) gives three.
    long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
    while (SystemClock.uptimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      sleep(100);
    }
  }

  // Lets time pass, drawing the screen as Android does, until the condition holds or the
  // seconds are up.
  static boolean waitFor(Chess chess, BooleanSupplier condition, double seconds) {
    // At most seconds*5 rounds of draw plus 0.2 s, so 10 s gives 50. The final check decides the
    // result, so a condition that becomes true during the last round still counts.
    for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
      draw(chess);
      pass(0.2);
    }
    return condition.getAsBoolean();
  }

  // Clicks the item of the latest list dialog whose label starts with text.
  static void pick(String text) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(dialog).getItems();
    for (int i = 0; i < items.length; i++) {
      // Prefix match, so the first label in list order that starts with the text wins, for example
      // "stockfish" for a longer label.
      if (items[i].toString().startsWith(text)) {
        shadowOf(dialog).clickOnItem(i);
        settle();
        return;
      }
    }
    // The failure lists every label offered, so a wrong name can be seen in the report.
    throw new AssertionError(text + " not in " + Arrays.toString(items));
  }

  // Draws the screen, which also shows the board's pending messages and dialogs.
  static Bitmap draw(Chess chess) {
    View root = chess.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                                        Bitmap.Config.ARGB_8888);
    // Draws the decor view into a bitmap of its own size. The idle that follows runs what the
    // drawing posted.
    root.draw(new Canvas(bitmap));
    shadowOf(Looper.getMainLooper()).idle();
    return bitmap;
  }

  // Copies the position or game through the context menu and returns the text.
  static String copy(Chess chess, int type) {
    // Group 2 holds the copy items. Type 0 gives the PGN and type 1 the FEN, as the tests read
    // them.
    context(chess, 2, type);
    return ((ClipboardManager) chess.getSystemService(Context.CLIPBOARD_SERVICE)).getText()
        .toString();
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag rather than dropping it, so code further up can still see the
      // interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
