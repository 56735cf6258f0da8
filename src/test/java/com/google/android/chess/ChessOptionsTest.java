/*
 * Robolectric tests that drive the Chess activity through its options menu, the options dialog
 * opened by Button5, the six main buttons, typed keys, the D-pad and the trackball. They check the
 * results on the game's FEN, the menu's check marks, the window's flags, drawn pixels, spoken text
 * and saved preferences. Every test begins with start() or Host.start(), and the activity's
 * controller is kept in a field so that a later step can pause the activity and start a fresh one
 * that reads what the pause saved. Each action that can post work is followed by Host.settle() or
 * Host.pass() before any state is read.
 */
package com.google.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The options menu, the options dialog, the main buttons, keys, D-pad and trackball. */
@RunWith(RobolectricTestRunner.class)
public class ChessOptionsTest {
  /**
   * START is the standard initial position. E4 is the position after 1.e4: black to move, with e3
   * as the en passant square.
   */
  private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
  private static final String E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
  /**
   * The checkable option items, in the same order as the option dialog's boxes in
   * optionsDialogBoxesStartFromTheBoardAndFlipIt, so OPTIONS[i] pairs with boxes[i]. For example,
   * index 3 pairs item 7 with o_full, the full-screen option.
   */
  private static final int[] OPTIONS = {4, 5, 6, 7, 8, 9, 10};

  /**
   * Set by start() and by the tests that restart the app, so that pause() always reaches the
   * activity that was started last.
   */
  private ActivityController<Chess> controller;

  // Starts the app as the launcher does and closes the opening prompt.
  private Chess start() {
    controller = Host.start(new Intent(Intent.ACTION_MAIN));
    Chess chess = controller.get();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    // The button is only clicked when a prompt is actually showing, because a saved "don't show
    // again" leaves no dialog at all.
    if (prompt != null && prompt.isShowing()) {
      prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Host.settle();
    }
    return chess;
  }

  private static String fen(Chess chess) {
    // The assertions compare this result to FEN strings. Host.copy with 0, used in the last test,
    // instead gives text that contains the PGN result tag.
    return Host.copy(chess, 1);
  }

  private static void keys(Chess chess, String keys) {
    // Each character is sent as its own key, so "E2E4" types four keys: the file and rank of the
    // from-square, then those of the to-square.
    for (char c : keys.toCharArray()) {
      Host.key(chess, String.valueOf(c));
    }
  }

  // The options menu as Android prepares it before showing it.
  private static MenuBuilder menu(Chess chess) {
    // A fresh menu is built on every call, so its check marks always reflect the settings as they
    // are now.
    MenuBuilder menu = new MenuBuilder(chess);
    chess.onCreateOptionsMenu(menu);
    chess.onPrepareOptionsMenu(menu);
    return menu;
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  private static void click(Dialog dialog, int id) {
    dialog.findViewById(id).performClick();
    Host.settle();
  }

  private static void choose(int item) {
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    Host.settle();
  }

  private static boolean fullScreen(Chess chess) {
    return (chess.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }

  // The colour at a point of a square (fractions of the square) on the drawn screen.
  private static int pixel(Chess chess, Bitmap screen, String square, float fx, float fy) {
    // The drawn board is square with side min(width, height), and sw is one square's side. With no
    // mirroring, a1 at (0.5, 0.5) lands at x = left + 0.5*sw and y = top + 7.5*sw, the bottom left
    // corner.
    ChessBoardView board = Host.board(chess);
    int[] at = new int[2];
    board.getLocationInWindow(at);
    int sw = Math.min(board.getWidth(), board.getHeight()) / 8;
    int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
    // Passing false reads the flag without changing it, as the assertions elsewhere use it. When
    // it reports false, file and rank are mirrored, so a1 is found at the top right: x = left +
    // 7.5*sw, y = top + 0.5*sw.
    if (!board.toggleBoardRotated(false)) {
      file = 7 - file;
      rank = 7 - rank;
    }
    return screen.getPixel(at[0] + (int) ((file + fx) * sw), at[1] + (int) ((7 - rank + fy) * sw));
  }

  /**
   * Undo (item 1) returns to E4 and not to START, because the engine's book reply was made at once
   * and only that reply is taken back.
   */
  @Test public void menuPlaysNewGameUndoSwitchSideAndOpensTheWebsite() {
    Chess chess = start();
    Host.tap(chess, "e2");
    Host.tap(chess, "e4");
    assertEquals("w", fen(chess).split(" ")[1]); // the engine answered from its book
    Host.menu(chess, 1);
    assertEquals(E4, fen(chess));
    Host.menu(chess, 0);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(chess.getString(R.string.new_query), shadowOf(confirm).getMessage().toString());
    // Declining the new-game question must leave the game exactly as it was.
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.settle();
    assertEquals(E4, fen(chess));
    Host.menu(chess, 0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    Host.settle();
    assertEquals(START, fen(chess));
    // After a new game white is to move, so switching sides hands the move to the engine. Black to
    // move afterwards shows that it has played.
    Host.menu(chess, 2); // the engine takes white and moves now
    assertEquals("b", fen(chess).split(" ")[1]);
    Host.menu(chess, 27);
    Intent web = shadowOf(chess).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertTrue(web.getData().toString().startsWith("http"));
  }

  /**
   * Each option is flipped once through the menu, and its check mark must follow. After all seven
   * have been flipped, full screen is on, so item 7 turns it off again.
   */
  @Test public void optionsSubmenuFlipsEachSettingAndItsCheckMark() {
    Chess chess = start();
    for (int id : OPTIONS) {
      boolean before = menu(chess).findItem(id).isChecked();
      Host.menu(chess, id);
      assertEquals("option " + id, !before, menu(chess).findItem(id).isChecked());
    }
    assertTrue(fullScreen(chess));
    Host.menu(chess, 7);
    assertFalse(fullScreen(chess));
    assertEquals(chess.getString(R.string.rotated), ShadowToast.getTextOfLatestToast());
    // Passing false reads each board setting without changing it. These values are the ones left
    // after the loop has flipped every option once.
    assertFalse(Host.board(chess).toggleBoardRotated(false));
    assertFalse(Host.board(chess).toggleStartPrompt(false));
    assertFalse(Host.board(chess).toggleBook(false));
    assertTrue(Host.board(chess).toggleSpeech(false));
    // Item 11 lists nine board colours and item 12 lists five piece sets. The same counts are
    // checked in the options-dialog test and the drawing test.
    Host.menu(chess, 11);
    assertEquals(9, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    Host.menu(chess, 12);
    assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
  }

  /**
   * Level items run from 14 to 26, and picking item 14 + level must leave exactly that item
   * checked. The last level picked, 7, must also be the board's level.
   */
  @Test public void levelSubmenuChecksOneOfThirteenLevels() {
    Chess chess = start();
    MenuBuilder menu = menu(chess);
    assertEquals(13, menu.findItem(13).getSubMenu().size());
    for (int level : new int[] {0, 1, 3, 12, 7}) {
      Host.menu(chess, 14 + level);
      menu = menu(chess);
      for (int i = 0; i < 13; i++) {
        assertEquals(i == level, menu.findItem(14 + i).isChecked());
      }
    }
    assertEquals(7, Host.board(chess).getLevel());
    // Level 0 (item 14) and then switch side start the engine on both colours. After 1.5 s the
    // fullmove number, the sixth FEN field, must be past 2.
    Host.menu(chess, 14); // auto play: once started, the engine plays both sides
    Host.menu(chess, 2);
    Host.pass(1.5);
    assertTrue(Integer.parseInt(fen(chess).split(" ")[5]) > 2);
    Host.menu(chess, 15); // free play stops it after its current move
    Host.pass(0.7);
  }

  /**
   * Before any box is clicked, the dialog's boxes must match the menu's check marks, and pondering
   * (turned on through the context menu) must match too. The level spinner's position equals the
   * board's level, here 5.
   */
  @Test public void optionsDialogBoxesStartFromTheBoardAndFlipIt() {
    Chess chess = start();
    Host.menu(chess, 6);
    Host.context(chess, 3, 5); // pondering on
    chess.findViewById(R.id.Button5).performClick();
    Host.settle();
    Dialog options = dialog();
    int[] boxes = {R.id.o_coach, R.id.o_from_white, R.id.o_rotate, R.id.o_full, R.id.o_start,
                   R.id.o_book, R.id.o_spoken};
    MenuBuilder menu = menu(chess);
    for (int i = 0; i < boxes.length; i++) {
      assertEquals(menu.findItem(OPTIONS[i]).isChecked(),
                   ((CheckBox) options.findViewById(boxes[i])).isChecked());
    }
    assertTrue(((CheckBox) options.findViewById(R.id.o_ponder)).isChecked());
    assertFalse(((CheckBox) options.findViewById(R.id.o_pv)).isChecked());
    assertEquals(5, ((Spinner) options.findViewById(R.id.o_level)).getSelectedItemPosition());
    assertEquals(5, Host.board(chess).getLevel());
    // Every box is clicked once. The menu must then agree with the boxes again, proving that the
    // dialog writes through to the same settings.
    for (int i = 0; i < boxes.length; i++) {
      click(options, boxes[i]);
    }
    click(options, R.id.o_ponder);
    click(options, R.id.o_pv);
    menu = menu(chess);
    for (int i = 0; i < boxes.length; i++) {
      assertEquals(((CheckBox) options.findViewById(boxes[i])).isChecked(),
                   menu.findItem(OPTIONS[i]).isChecked());
    }
    assertTrue(fullScreen(chess));
    assertFalse(Host.board(chess).togglePonder(false));
    assertTrue(Host.board(chess).toggleHidePv(false));
    ((Spinner) options.findViewById(R.id.o_level)).setSelection(1);
    Host.settle();
    assertEquals(1, Host.board(chess).getLevel());
    click(options, R.id.o_done);
    assertFalse(options.isShowing());
  }

  /**
   * Each button of the options dialog must close the dialog and then run its menu item. The test
   * reopens the dialog for every button.
   */
  @Test public void optionsDialogButtonsRunTheirMenuItems() {
    Chess chess = start();
    Host.tap(chess, "e2");
    Host.tap(chess, "e4");
    int[] buttons = {R.id.o_undo, R.id.o_new, R.id.o_switch, R.id.o_color, R.id.o_piece,
                     R.id.o_web};
    for (int button : buttons) {
      chess.findViewById(R.id.Button5).performClick();
      Host.settle();
      Dialog options = dialog();
      click(options, button);
      assertFalse(options.isShowing());
      if (button == R.id.o_undo) {
        // Undo lands on E4 because the engine's book reply was the only move taken back.
        assertEquals(E4, fen(chess));
      } else if (button == R.id.o_new) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
        Host.settle();
        assertEquals(START, fen(chess));
      } else if (button == R.id.o_switch) {
        assertEquals("b", fen(chess).split(" ")[1]);
      } else if (button == R.id.o_web) {
        assertEquals(Intent.ACTION_VIEW, shadowOf(chess).getNextStartedActivity().getAction());
      } else {
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 11's colour list has nine entries and item 12's piece-set list has five.
        assertEquals(button == R.id.o_color ? 9 : 5, shadowOf(choice).getItems().length);
        choice.dismiss();
      }
    }
  }

  /**
   * Free play lets the keys make white's and black's moves. Traced: Button1 goes to START, Button3
   * goes one ply forward to E4, Button4 goes to the end and Button2 goes one ply back to e5.
   * Button0 then goes back to E4, and the final Button4 staying at E4 shows that Button0 dropped
   * the later moves.
   */
  @Test public void mainButtonsStepThroughTheGame() {
    Chess chess = start();
    Host.menu(chess, 15); // free play: the user moves both sides
    keys(chess, "E2E4E7E5G1F3");
    String end = fen(chess);
    int[] buttons = {R.id.Button1, R.id.Button3, R.id.Button4, R.id.Button2, R.id.Button0,
                     R.id.Button4};
    String e5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";
    String[] after = {START, E4, end, e5, E4, E4};
    for (int i = 0; i < buttons.length; i++) {
      chess.findViewById(buttons[i]).performClick();
      Host.settle();
      assertEquals("step " + i, after[i], fen(chess));
    }
    // At the end of the game with black to move, Button3 makes the engine answer, so white is to
    // move afterwards.
    Host.menu(chess, 19); // level 5: button 3 at the end makes the engine move now
    chess.findViewById(R.id.Button3).performClick();
    Host.settle();
    assertEquals("w", fen(chess).split(" ")[1]);
  }

  @Test public void dpadAndTrackballMoveTheCursorAndSelect() {
    Chess chess = start();
    Host.menu(chess, 15);
    // The cursor starts off the board; the first step brings it onto a8.
    Host.key(chess, "DPAD_DOWN");
    for (int i = 0; i < 4; i++) {
      Host.key(chess, "DPAD_RIGHT");
    }
    for (int i = 0; i < 6; i++) {
      Host.key(chess, "DPAD_DOWN");
    }
    Host.key(chess, "DPAD_CENTER");
    for (int i = 0; i < 2; i++) {
      Host.key(chess, "DPAD_UP");
    }
    Host.key(chess, "DPAD_CENTER");
    assertEquals(E4, fen(chess));
    // From e4 the trackball rolls 3 squares up to e7, and the press selects the pawn there. It
    // then rolls 2 squares down to e5, and the second press moves it, giving 1...e5.
    chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -3, 0));
    chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2, 0));
    chess.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    Host.settle();
    assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", fen(chess));
  }

  /**
   * The negative button on the opening prompt turns option 8 off. Resetting ShadowDialog before
   * the next start means a null latest dialog proves that the new start showed no prompt.
   */
  @Test public void openingPromptsDontShowAgainIsKeptForTheNextStart() {
    controller = Host.start(new Intent(Intent.ACTION_MAIN));
    Chess chess = controller.get();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.settle();
    assertFalse(menu(chess).findItem(8).isChecked());
    controller.pause();
    ShadowDialog.reset();
    Chess next = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(menu(next).findItem(8).isChecked());
  }

  /**
   * Each of the nine colours must give d4, a dark square, a colour of its own. The d5 check holds
   * the light squares to one colour per choice.
   */
  @Test public void boardColourAndPieceSetDialogsChangeTheDrawing() {
    Chess chess = start();
    Set<Integer> darks = new HashSet<>();
    for (int colour = 0; colour < 9; colour++) {
      Host.menu(chess, 11);
      choose(colour);
      Bitmap screen = Host.draw(chess);
      darks.add(pixel(chess, screen, "d4", 0.5f, 0.5f));
      // The wood board keeps cream light squares; the plain colours have white ones.
      assertEquals(colour == 0 ? Color.rgb(251, 215, 174) : Color.WHITE,
                   pixel(chess, screen, "d5", 0.5f, 0.5f));
    }
    assertEquals(9, darks.size());
    Set<String> sets = new HashSet<>();
    // The centres of a2 and a7 hold a white and a black pawn, and the pair of colours must differ
    // for each of the five sets.
    for (int set = 0; set < 5; set++) {
      Host.menu(chess, 12);
      choose(set);
      Bitmap screen = Host.draw(chess);
      sets.add(pixel(chess, screen, "a2", 0.5f, 0.5f) + "/" + pixel(chess, screen, "a7", 0.5f, 0.5f));
    }
    assertEquals(5, sets.size());
  }

  @Test public void rotationTurnsTheBoardAndAutoRotationThePieces() {
    Chess chess = start();
    Host.menu(chess, 15);
    Bitmap white = Host.draw(chess);
    // rook is a1's centre as seen from white's side, and corner is the top left square, a8, in
    // that same view.
    int rook = pixel(chess, white, "a1", 0.5f, 0.5f), corner = pixel(chess, white, "a8", 0.5f, 0.5f);
    Host.menu(chess, 5); // the view from black: h1 at the top left
    Bitmap black = Host.draw(chess);
    // Seen from black, pixel() still finds the white rook on a1. The top left square is now h1,
    // and it must differ from the a8 seen before.
    assertEquals(rook, pixel(chess, black, "a1", 0.5f, 0.5f));
    assertNotEquals(corner, pixel(chess, black, "h1", 0.5f, 0.5f));
    Host.menu(chess, 5);
    keys(chess, "E2E4");
    Bitmap upright = Host.draw(chess);
    Host.menu(chess, 6); // black to move: its pieces turn through 180 degrees, 20 a frame
    Bitmap turned = null;
    // At 20 degrees a frame, nine frames complete the 180-degree turn, so ten draws are enough to
    // finish it.
    for (int i = 0; i < 10; i++) {
      turned = Host.draw(chess);
    }
    // Where the upright knight differs from itself turned over, the turned one matches the latter.
    int same = 0, flipped = 0;
    // The loop samples a 9 by 9 grid inside g8. The point (1-f, 1-g) is the same point turned
    // through 180 degrees about the square's centre. Only points where the knight looks different
    // from its own turn are counted, so a symmetric part of the picture cannot decide the test.
    for (float f = 0.1f; f < 0.95f; f += 0.1f) {
      for (float g = 0.1f; g < 0.95f; g += 0.1f) {
        int p = pixel(chess, turned, "g8", f, g), up = pixel(chess, upright, "g8", f, g);
        int over = pixel(chess, upright, "g8", 1 - f, 1 - g);
        same += up != over && p == up ? 1 : 0;
        flipped += up != over && p == over ? 1 : 0;
      }
    }
    assertTrue(same + " " + flipped, flipped > 10 && flipped > 4 * same);
  }

  @Test public void spokenMovesSayEachMoveAndTheResult() {
    Chess chess = start();
    Host.menu(chess, 15);
    Host.menu(chess, 10);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The shadow engine never reports that it is ready by itself, so the test calls the init
    // listener with SUCCESS, as the phone would.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // These keys play 1.f3 e5 2.g4 Qh4, which is mate, so the last thing spoken must be the
    // result.
    keys(chess, "F2F3E7E5G2G4D8H4");
    assertEquals("[f3, e5, g4, queen h4 check, Black wins]",
                 shadowOf(tts).getSpokenTextList().toString());
  }

  @Test public void pauseSavesGameAndSettingsAndTheNextStartRestoresThem() {
    Chess chess = start();
    Host.menu(chess, 15);
    keys(chess, "E2E4E7E5");
    // The loop flips every option except rotation (5) and picks colour 4 and piece set 3. The
    // piece-set dialog is then dismissed so that none is open at the pause.
    for (int id : new int[] {4, 6, 7, 8, 9, 10}) {
      Host.menu(chess, id);
    }
    Host.menu(chess, 11);
    choose(4);
    Host.menu(chess, 12);
    choose(3);
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    String game = fen(chess);
    Bitmap screen = Host.draw(chess);
    controller.pause();
    controller = Host.start(new Intent(Intent.ACTION_MAIN));
    Chess next = controller.get();
    assertEquals(game, fen(next));
    MenuBuilder before = menu(chess), after = menu(next);
    // Only checkable items among 4 to 26 are compared, so options and levels are compared and
    // plain commands are skipped.
    for (int id = 4; id <= 26; id++) {
      if (after.findItem(id).isCheckable()) {
        assertEquals("item " + id, before.findItem(id).isChecked(), after.findItem(id).isChecked());
      }
    }
    assertTrue(after.findItem(15).isChecked());
    assertTrue(fullScreen(next));
    // The restored app must draw an identical screen, which covers the colour, the piece set and
    // the orientation together.
    assertTrue(screen.sameAs(Host.draw(next)));
    // Paused while the engine (1 s, no book) searches: the next start searches again and answers.
    Host.menu(next, 19);
    keys(next, "G1F3");
    controller.pause();
    Chess third = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    // The move was saved with black's search still running. The third start must still show black
    // to move and then answer within 2.5 s.
    assertEquals("b", fen(third).split(" ")[1]);
    Host.pass(2.5);
    assertEquals("w", fen(third).split(" ")[1]);
  }

  @Test public void aGameBegunFromAFenComesBackAtItsLastMove() {
    // The game starts from a fen: URI whose position is the URI-encoded E4.
    controller = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("fen://" + Uri.encode(E4))));
    Chess chess = controller.get();
    Host.menu(chess, 15);
    keys(chess, "E7E5G1F3");
    String game = fen(chess);
    controller.pause();
    assertEquals(game, fen(Host.start(new Intent(Intent.ACTION_MAIN)).get()));
  }

  /**
   * The time spinners are set to 5 moves in 1 minute. The engine's private thinkTime is then read
   * by reflection once black must move.
   */
  @Test public void theEngineAsBlackSharesItsTimeOverTheMovesLeftInThePeriod() throws Exception {
    Chess chess = start();
    Host.menu(chess, 16);
    Dialog time = dialog();
    ((Spinner) time.findViewById(R.id.time_inter)).setSelection(1); // 5 moves
    ((Spinner) time.findViewById(R.id.time_per)).setSelection(0); // in 1 minute
    Host.settle();
    click(time, R.id.time_done);
    keys(chess, "E2E4");
    Field engine = ChessBoardView.class.getDeclaredField("engine");
    engine.setAccessible(true);
    Field thinkTime = ChessEngine.class.getDeclaredField("thinkTime");
    thinkTime.setAccessible(true);
    // None of black's 5 moves is made yet: a fifth of its minute, less 250 ms.
    int ms = thinkTime.getInt(engine.get(Host.board(chess)));
    // 60000 / 5 = 12000, less 250 gives 11750. The bound down to 11500 allows for time that passes
    // before the field is read.
    assertTrue("" + ms, ms > 11500 && ms <= 11750);
  }

  @Test public void timeControlRunsTheClocksWithIncrementDelayAndFlag() throws Exception {
    Chess chess = start();
    Host.menu(chess, 16);
    Dialog time = dialog();
    // Item 16 must open the time-control dialog. Choosing a time control sets the level to 2.
    assertTrue(time instanceof TimeControlDialog);
    ((Spinner) time.findViewById(R.id.time_per)).setSelection(1); // 2 minutes
    ((Spinner) time.findViewById(R.id.time_inc)).setSelection(1); // 1 second
    ((Spinner) time.findViewById(R.id.time_lag)).setSelection(5); // 250 ms
    Host.settle();
    click(time, R.id.time_done);
    assertEquals(2, Host.board(chess).getLevel());
    Host.tap(chess, "e2");
    long begin = System.currentTimeMillis(); // the clocks count real time
    Host.tap(chess, "e4"); // black's clock runs until the book answers, then white's
    assertEquals("w", fen(chess).split(" ")[1]);
    Thread.sleep(1000);
    // The real sleep is what the clocks measure. The looper is then idled long enough for one
    // clock tick to charge white.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // a tick charges white
    long spent = System.currentTimeMillis() - begin;
    chess.findViewById(R.id.Button5).performClick(); // the options dialog leaves the clocks be
    Host.settle();
    assertFalse(dialog() instanceof TimeControlDialog);
    click(dialog(), R.id.o_done);
    controller.pause();
    SharedPreferences saved = chess.getPreferences(0);
    // Each side got 1 s after its move; black answered within its 250 ms delay, and white's
    // first 250 ms were free too.
    assertEquals(121000, saved.getLong("clock_bt", 0));
    long white = 121000 - saved.getLong("clock_wt", 0);
    // White is charged at least 1000 - 250 = 750 ms, and at most the real time spent less its free
    // 250 ms.
    assertTrue(white + " of " + spent, white >= 750 && white <= spent - 250);
    // Saved again with 0.3 s left for white: the next start runs white's clock down to its flag.
    saved.edit().putLong("clock_wt", 300).commit();
    Chess next = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    Host.pass(1);
    assertTrue(Host.copy(next, 0).contains("[Result \"0-1\"]"));
  }
}
