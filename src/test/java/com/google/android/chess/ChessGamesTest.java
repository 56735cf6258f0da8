/*
 * Drives the board's context menu and incoming intents end to end through Host and Robolectric
 * shadows of the files, clipboard, toasts and SMS manager they touch. Results are checked by the
 * PGN, FEN or board text that Host.copy reads back. start opens free play so taps move both sides.
 * dialog, type and click act on whichever dialog was shown last, so each must run while the
 * intended dialog is on top. Loads of pasted PGN, files and intents are awaited with Host.waitFor,
 * while FEN pastes and slot loads are checked at once.
 */
package com.google.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Games, positions and sharing (jobs 12 to 19): the board's context menu and the intents other
 * apps hand in, each run from Chess as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChessGamesTest {
  /**
   * The position after 1. e4 e5 with e6 as the en passant square, which most loads here must
   * produce.
   */
  private static final String E4E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";

  private static Chess start() {
    Chess chess = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    Host.menu(chess, 15); // free play: the user moves both sides
    return chess;
  }

  private static void play(Chess chess, String... squares) {
    for (String s : squares) {
      // Squares are tapped in from-to pairs, one move per pair.
      Host.tap(chess, s);
    }
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  private static void type(int id, String text) {
    ((EditText) dialog().findViewById(id)).setText(text);
  }

  private static void click(int id) {
    dialog().findViewById(id).performClick();
    // Settling after the click lets the work started by the dialog's button finish before the next
    // check.
    Host.settle();
  }

  @Test public void savesGamesToStorageAndLoadsOneOrPicksFromSeveral() throws Exception {
    Chess chess = start();
    play(chess, "e2", "e4", "e7", "e5");
    // Saving appends the game to games.pgn in external storage, which shows in the file as the
    // move text with an open result.
    Host.context(chess, 1, 0);
    File games = new File(Environment.getExternalStorageDirectory(), "games.pgn");
    String pgn = new String(Files.readAllBytes(games.toPath()));
    assertTrue(pgn, pgn.contains("\n1. e4 e5 *"));

    // Menu 0 with the positive button starts a new game, so the load below must really restore the
    // moves.
    Host.menu(chess, 0);
    ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.settle();
    assertEquals(ChessEngine.START, Host.copy(chess, 1));
    Host.context(chess, 1, 1);
    Host.pick("games.pgn");
    // A file holding one game loads it directly.
    assertTrue(Host.waitFor(chess, () -> E4E5.equals(Host.copy(chess, 1)), 10));

    play(chess, "g1", "f3");
    Host.context(chess, 1, 0); // a second game in the file: loading now offers a list
    Host.context(chess, 1, 1);
    Host.pick("games.pgn");
    // With two games in the file, loading shows a list; its second entry, labelled by number,
    // players and result, is the e4 e5 Nf3 game.
    assertTrue(Host.waitFor(chess, () -> dialog() instanceof AlertDialog && dialog().isShowing()
        && shadowOf((AlertDialog) dialog()).getItems().length == 2, 10));
    Host.pick("2.Self-Self *");
    // After Nf3, Black is to move with a halfmove clock of 1 and no en passant square.
    assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2",
                 Host.copy(chess, 1));
  }

  @Test public void filtersGamesFromStorageByTagsResultAndElo() throws Exception {
    Chess chess = start();
    File folder = new File(Environment.getExternalStorageDirectory(), "club");
    folder.mkdir();
    // Three games: the name filtered on below is White in the first and third games and Black in
    // the second.
    Files.write(new File(folder, "club.pgn").toPath(), (
        "[Event \"Club\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n[Result \"1-0\"]\n[WhiteElo \"2100\"]\n"
        + "[BlackElo \"2000\"]\n[ECO \"C20\"]\n\n1. e4 e5 1-0\n\n"
        + "[Event \"Club\"]\n[White \"Carl\"]\n[Black \"Anna\"]\n[Result \"0-1\"]\n"
        + "[WhiteElo \"1900\"]\n[BlackElo \"2150\"]\n[ECO \"B20\"]\n\n1. e4 c5 0-1\n\n"
        + "[Event \"Open\"]\n[White \"Anna\"]\n[Black \"Dora\"]\n[Result \"1/2-1/2\"]\n"
        + "[WhiteElo \"2200\"]\n[BlackElo \"2300\"]\n[ECO \"A00\"]\n\n1. a3 1/2-1/2\n").getBytes());
    Host.context(chess, 1, 2);
    // The folder is listed as <club> in the picker, before its file.
    Host.pick("<club>");
    Host.pick("club.pgn");
    type(R.id.p_white, "Anna");
    click(R.id.p_filter);
    assertTrue(Host.waitFor(chess,
        () -> dialog() instanceof AlertDialog && dialog().isShowing(), 10));
    CharSequence[] items = shadowOf((AlertDialog) dialog()).getItems();
    // Only the White tag is matched, so game 2 is left out. Each entry shows the number, players
    // with Elo, result, event and ECO.
    assertEquals("1.Anna(2100)-Ben(2000) 1-0 Club C20", items[0].toString());
    assertEquals("3.Anna(2200)-Dora(2300) 1/2-1/2 Open A00", items[1].toString());
    assertEquals(2, items.length);

    Host.context(chess, 1, 2);
    Host.pick("<club>");
    Host.pick("club.pgn");
    type(R.id.p_event, "Club");
    // ECO C2 matches C20 by prefix. The Elo range 2000 to 2100 includes both of game 1's ratings
    // at its bounds, while game 3's 2200 and 2300 fall outside. The single match loads directly
    // instead of being listed.
    type(R.id.p_eco, "C2");
    ((RadioButton) dialog().findViewById(R.id.p_res1)).setChecked(true);
    type(R.id.p_elo1, "2000");
    type(R.id.p_elo2, "2100");
    click(R.id.p_filter);
    assertTrue(Host.waitFor(chess, () -> E4E5.equals(Host.copy(chess, 1)), 10));
  }

  @Test public void savesInMemorySlotsAndLoadsBackAndRenamesTheGamesFile() throws Exception {
    Chess chess = start();
    play(chess, "e2", "e4", "e7", "e5");
    // Slot 0 takes the game; a new game is then started so the slot load can be seen.
    Host.context(chess, 1, 3);
    Host.pick("0:");
    Host.menu(chess, 0);
    ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.settle();
    Host.context(chess, 1, 4);
    CharSequence[] slots = shadowOf((AlertDialog) dialog()).getItems();
    assertEquals(8, slots.length);
    // A used slot shows its number and a stamp of digits; an unused slot shows only its number.
    assertTrue(slots[0].toString(), slots[0].toString().matches("0: \\d{4}\\.\\d\\d\\.\\d\\d .*"));
    assertEquals("1:", slots[1].toString());
    Host.pick("0:");
    // A slot load applies at once, with no wait.
    assertEquals(E4E5, Host.copy(chess, 1));

    Host.context(chess, 1, 5);
    // The games-file dialog starts with the current name; after the change, saving writes to
    // mine.pgn.
    assertEquals("games.pgn", ((EditText) dialog().findViewById(R.id.f_games)).getText().toString());
    type(R.id.f_games, "mine.pgn");
    click(R.id.f_done);
    Host.context(chess, 1, 0);
    File mine = new File(Environment.getExternalStorageDirectory(), "mine.pgn");
    assertTrue(new String(Files.readAllBytes(mine.toPath())).contains("\n1. e4 e5 *"));
  }

  @Test public void setupDialogPlacesAndLiftsPiecesAndLoadsItsPosition() throws Exception {
    Chess chess = start();
    Host.context(chess, 0, 1);
    Dialog setup = dialog();
    View decor = setup.getWindow().getDecorView();
    View board = ((ViewGroup) setup.findViewById(R.id.SetupView)).getChildAt(0);
    // Laid out at the size the dialog gives itself on this small screen: the board stays large.
    int w = setup.getWindow().getAttributes().width, h = setup.getWindow().getAttributes().height;
    // The decor view is measured exactly at the window's width and height, as the dialog would lay
    // itself out.
    decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, w, h);
    assertTrue(Math.min(board.getWidth(), board.getHeight()) >= w / 2);
    click(R.id.Clear);
    // The expected FEN shows what each button places: w1 the white king, tapped on d1 twice so it
    // is lifted again and then placed on e1, w3 a rook, w6 a pawn and b1 Black's king.
    click(R.id.w1);
    Host.touch(board, "d1");
    Host.touch(board, "d1"); // lifts the king again
    Host.touch(board, "e1");
    click(R.id.w3);
    Host.touch(board, "h1");
    click(R.id.w6);
    Host.touch(board, "e8"); // no pawn on the last rank
    Host.touch(board, "e4");
    click(R.id.b1);
    Host.touch(board, "e8");
    ((CheckBox) setup.findViewById(R.id.castwk)).setChecked(true);
    ((CheckBox) setup.findViewById(R.id.castbq)).setChecked(true); // no black rook: dropped
    ((CheckBox) setup.findViewById(R.id.wtm)).setChecked(false);
    EditText enp = (EditText) setup.findViewById(R.id.enp);
    // The en passant file is given as a letter; with White's pawn on e4 and Black to move, the FEN
    // shows e3.
    enp.setText("e");
    enp.onEditorAction(EditorInfo.IME_ACTION_DONE);
    EditText r50 = (EditText) setup.findViewById(R.id.r50);
    r50.setText("3");
    r50.onEditorAction(EditorInfo.IME_ACTION_DONE);
    click(R.id.pdone);
    // White's kingside right stays, Black's queenside right is dropped, the clock is 3 and the
    // move number is 1.
    assertEquals("4k3/8/8/8/4P3/8/8/4K2R b K e3 3 1", Host.copy(chess, 1));

    Host.context(chess, 0, 1);
    // Init restores the start position.
    click(R.id.Init);
    click(R.id.pdone);
    assertEquals(ChessEngine.START, Host.copy(chess, 1));
  }

  private static ClipboardManager clipboard(Chess chess) {
    return (ClipboardManager) chess.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Test public void copiesAndPastesPgnFenAndUnicodeBoard() throws Exception {
    Chess chess = start();
    play(chess, "e2", "e4", "e7", "e5");
    // copy(0) is PGN with Self for both players, copy(1) is the FEN, and copy(2) is eight rows of
    // Unicode chess symbols with Black's back rank first.
    assertTrue(Host.copy(chess, 0).contains("[White \"Self\"]\n[Black \"Self\"]"));
    assertTrue(Host.copy(chess, 0).endsWith("\n1. e4 e5 *\n\n"));
    assertEquals(E4E5, Host.copy(chess, 1));
    String board = Host.copy(chess, 2);
    assertEquals(8, board.split("\n").length);
    assertTrue(board, board.startsWith("\u265c\u265e\u265d\u265b\u265a\u265d\u265e\u265c\n"));
    assertTrue(board, board.endsWith("\u2656\u2658\u2657\u2655\u2654\u2657\u2658\u2656\n"));

    clipboard(chess).setText("1. d4 d5 2. c4 dxc4");
    // PGN pasted from the clipboard loads after a wait, while the FEN paste below loads at once.
    Host.context(chess, 2, 4);
    assertTrue(Host.waitFor(chess,
        () -> "rnbqkbnr/ppp1pppp/8/8/2pP4/8/PP2PPPP/RNBQKBNR w KQkq - 0 3"
        .equals(Host.copy(chess, 1)), 10));
    clipboard(chess).setText("8/8/8/8/8/4k3/8/4K2R w K - 0 1");
    Host.context(chess, 2, 5);
    assertEquals("8/8/8/8/8/4k3/8/4K2R w K - 0 1", Host.copy(chess, 1));
  }

  @Test public void copiesTheAnalysisOfAnImportedEngine() throws Exception {
    // An engine binary from the host is copied into the app's eng folder and made executable; the
    // finally block deletes it so other tests don't find it.
    File engine = new File("/data/data/com.google.android.chess/eng/sf-analysis");
    engine.getParentFile().mkdirs();
    Files.copy(new File("/usr/games/stockfish").toPath(), engine.toPath(),
               StandardCopyOption.REPLACE_EXISTING);
    engine.setExecutable(true);
    try {
      Chess chess = start();
      play(chess, "e2", "e4");
      Host.context(chess, 3, 3);
      Host.pick("sf-analysis");
      assertTrue(Host.waitFor(chess,
          () -> dialog() instanceof AlertDialog && dialog().isShowing(), 10));
      // The imported engine runs as UCI; after its dialog closes, each new position reached in
      // free play is analysed.
      Host.pick("UCI");
      assertTrue(Host.waitFor(chess, () -> dialog().findViewById(R.id.UDone) != null, 10));
      click(R.id.UDone);
      Host.pass(1);
      play(chess, "e7", "e5"); // free play: the engine analyses the new position
      // The clipboard is emptied so the awaited text can only come from a fresh copy(3).
      clipboard(chess).setText("");
      assertTrue(Host.waitFor(chess, () -> Host.copy(chess, 3).contains("KNs"), 10));
    } finally {
      engine.delete();
    }
  }

  @Test public void aBadPasteShowsTheLoadingErrorAndLeavesANewGame() throws Exception {
    Chess chess = start();
    play(chess, "e2", "e4");
    clipboard(chess).setText("8/8/8 w - - 0 1");
    Host.context(chess, 2, 5);
    // A malformed FEN shows the loading_error toast and leaves the start position, not the played
    // e4.
    Host.draw(chess);
    assertEquals(chess.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
    assertEquals(ChessEngine.START, Host.copy(chess, 1));
    play(chess, "e2", "e4");
    // Resetting the toasts keeps the earlier message from satisfying the wait below; Qxh7 is not a
    // legal second move, so this PGN paste fails the same way.
    ShadowToast.reset();
    clipboard(chess).setText("1. e4 Ke7 Qxh7");
    Host.context(chess, 2, 4);
    assertTrue(Host.waitFor(chess, () -> chess.getString(R.string.loading_error)
        .equals(ShadowToast.getTextOfLatestToast()), 10));
    assertEquals(ChessEngine.START, Host.copy(chess, 1));
  }

  @Test public void sharesTheGameAndSendsItBySmsInParts() throws Exception {
    Chess chess = start();
    play(chess, "e2", "e4", "e7", "e5");
    String pgn = Host.copy(chess, 0);
    // Sharing sends the PGN text with the chess PGN MIME type.
    Host.context(chess, 0, 3);
    Intent sent = shadowOf(chess).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("application/x-chess-pgn", sent.getType());
    assertEquals(pgn, sent.getStringExtra(Intent.EXTRA_TEXT));

    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    Host.context(chess, 0, 4);
    type(R.id.sms_phone_id, "5551234");
    click(R.id.sms_send);
    assertTrue(pgn.length() > 67);
    assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
    // The PGN goes out in 67-character parts, and the last part starts at (length - 1) / 67 * 67.
    // With 150 characters that is 134; with exactly 134 it is 67, so the last part is never empty.
    assertEquals(pgn.substring((pgn.length() - 1) / 67 * 67),
                 sms.getLastSentTextMessageParams().getText());

    Host.context(chess, 0, 4);
    // The dialog keeps the last number, and choosing sms_fen sends the FEN instead of the PGN.
    assertEquals("5551234", ((EditText) dialog().findViewById(R.id.sms_phone_id)).getText()
                                .toString());
    ((RadioButton) dialog().findViewById(R.id.sms_fen)).setChecked(true);
    click(R.id.sms_send);
    assertEquals(E4E5, sms.getLastSentTextMessageParams().getText());

    sms.clearLastSentTextMessageParams();
    Host.context(chess, 0, 4);
    type(R.id.sms_phone_id, "Bob");
    click(R.id.sms_send);
    // A destination made of letters sends nothing.
    assertEquals(null, sms.getLastSentTextMessageParams());
  }

  @Test public void retrievesAPositionThroughAFenPicker() throws Exception {
    Chess plain = start();
    // Without an app for the FEN GET_CONTENT intent the retrieve item is hidden; registering one
    // makes a newly started Chess show it.
    assertFalse(retrieveItem(plain).isVisible());

    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-chess-fen");
    ResolveInfo picker = new ResolveInfo();
    picker.activityInfo = new ActivityInfo();
    picker.activityInfo.packageName = "org.example.fens";
    picker.activityInfo.name = "Picker";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(pick, picker);
    Chess chess = start();
    assertTrue(retrieveItem(chess).isVisible());
    Host.context(chess, 0, 5);
    ShadowActivity.IntentForResult request = shadowOf(chess).getNextStartedActivityForResult();
    // Retrieve asks for a result with request code 1000, and the FEN in the returned EXTRA_TEXT is
    // loaded.
    assertEquals(1000, request.requestCode);
    assertEquals("application/x-chess-fen", request.intent.getType());
    shadowOf(chess).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().putExtra(Intent.EXTRA_TEXT, "4k3/8/8/8/8/8/8/R3K3 w Q - 0 1"));
    assertTrue(Host.waitFor(chess,
        () -> "4k3/8/8/8/8/8/8/R3K3 w Q - 0 1".equals(Host.copy(chess, 1)), 10));
  }

  private static MenuItem retrieveItem(Chess chess) {
    // Builds the board's context menu as the activity would and returns item 5 of group 0.
    ContextMenuBuilder menu = new ContextMenuBuilder(chess);
    chess.onCreateContextMenu(menu, Host.board(chess), null);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == 0 && menu.getItem(i).getItemId() == 5) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no retrieve item");
  }

  private static String fenOf(Intent intent) throws Exception {
    Chess chess = Host.start(intent).get();
    // Waits until the position leaves the start, so every handed-in game must change it.
    assertTrue(Host.waitFor(chess, () -> !ChessEngine.START.equals(Host.copy(chess, 1)), 10));
    return Host.copy(chess, 1);
  }

  @Test public void opensGamesAndPositionsHandedInByOtherApps() throws Exception {
    String fen = "4k3/8/8/8/8/8/8/4K2R w K - 0 1";
    assertEquals(E4E5, fenOf(new Intent(Intent.ACTION_VIEW, Uri.parse("pgn://1. e4 e5"))));
    assertEquals(fen, fenOf(new Intent(Intent.ACTION_VIEW, Uri.parse("fen://" + Uri.encode(fen)))));
    assertEquals(E4E5, fenOf(new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn")
                                 .putExtra(Intent.EXTRA_TEXT, "1. e4 e5")));
    File file = new File(Environment.getExternalStorageDirectory(), "hand.fen");
    Files.write(file.toPath(), fen.getBytes());
    assertEquals(fen, fenOf(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.fromFile(file), "application/x-chess-fen")));
    // The shadow resolver serves the registered stream for this content URI.
    Uri content = Uri.parse("content://org.example.games/1");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(content, new ByteArrayInputStream("1. e4 e5 *".getBytes()));
    assertEquals(E4E5, fenOf(new Intent(Intent.ACTION_VIEW)
                                 .setDataAndType(content, "application/x-chess-pgn")));
    Uri stream = Uri.parse("content://org.example.games/2");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(stream, new ByteArrayInputStream(fen.getBytes()));
    assertEquals(fen, fenOf(new Intent(Intent.ACTION_SEND).setType("application/x-chess-fen")
                                .putExtra(Intent.EXTRA_STREAM, stream)));
  }
}
