/*
 * Drives the engine features through the board's long-press menu and checks each result where the
 * app leaves it: toasts, the shared preferences "engs" and "prot" keyed by binary path, the info
 * text view, the clipboard's FEN and PGN, and files on storage. setUp builds a fresh activity for
 * each test and creates the eng directory. tearDown stops the board's engine and lets 0.3 s pass
 * so no engine process is left for the next test. importEngine answers the protocol list and, for
 * UCI, the options dialog; every engine must go through it before it can move.
 */
package com.google.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * External engines as a user meets them (context menu group 3): real UCI and XBoard programs from
 * Debian, one served on a loopback port, a short engine match, and small fake engines that
 * misbehave.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalEngineTest {
  /**
   * The app's private engine directory. Tests put binaries, scripts, logs and games here and check
   * that the app adds or removes files in it.
   */
  private static final File ENG = new File("/data/data/com.google.android.chess/eng");
  private Chess chess;

  @Before public void setUp() {
    chess = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    ENG.mkdirs();
  }

  @After public void tearDown() {
    Host.board(chess).stopEngine();
    Host.pass(0.3);
  }

  @Test public void installsImportsPlaysAndUninstallsStockfish() throws IOException {
    File bin = new File(ENG, "stockfish");
    // Deleting any earlier copy first means the executable and length checks below can only pass
    // after a new install.
    bin.delete();
    // The user's copy of the engine on storage.
    Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "stockfish")
                             .toPath(), new File("/usr/games/stockfish").toPath());
    // Install lists files on external storage. The toast and the executable bit are polled rather
    // than asserted at once because they do not appear straight after the pick.
    Host.context(chess, 3, 0);
    Host.pick("stockfish");
    assertTrue(Host.waitFor(chess, () -> "Engine installed".equals(toast()), 30));
    assertTrue(Host.waitFor(chess, bin::canExecute, 5));
    // Equal lengths show the whole engine was copied into the engine directory.
    assertEquals(new File("/usr/games/stockfish").length(), bin.length());

    // Spinner position 6 is expected to be saved as the line "setoption name Hash value 32" in
    // engs. The protocol is stored in prot, 1 for UCI (the XBoard test below expects 2).
    importEngine("stockfish", "UCI", 6);
    String path = bin.getPath();
    assertEquals(1, prefs("prot").getInt(path, 0));
    assertTrue(prefs("engs").getString(path, "").contains("setoption name Hash value 32\n"));
    Host.menu(chess, 9); // no book: the engine answers
    Host.context(chess, 3, 5); // pondering
    Host.tap(chess, "e2");
    Host.tap(chess, "e4");
    // After the engine replies to e4 it is white's turn again, which shows as " w " in the FEN's
    // side-to-move field.
    assertTrue(Host.waitFor(chess, () -> fen().contains(" w "), 20));
    // While pondering, the output names the reply it expects: "stoc: 12/15  31  950KNs [g1f3] ..."
    assertTrue(Host.waitFor(chess,
        () -> extra(R.id.ExtraView1).matches("stoc: .*KNs \\[[a-h][1-8].*"), 5));

    // Hide PV keeps the output line up to its first double space.
    Host.context(chess, 3, 6);
    Host.tap(chess, "d2");
    Host.tap(chess, "d4");
    assertTrue(Host.waitFor(chess, () -> fen().contains(" w "), 20));
    assertFalse(extra(R.id.ExtraView1).contains("  "));

    // Free play: the engine analyses the position and makes no move.
    Host.context(chess, 3, 6);
    // The second pick of the Hide PV item just above turns it off again, so the analysis line
    // checked below shows moves after the speed.
    Host.menu(chess, 15);
    Host.tap(chess, "g1");
    Host.tap(chess, "f3");
    // Black is analysing after g1f3. The first PV move must start on rank 7 or 8, for example e7,
    // which fits a black reply.
    assertTrue(Host.waitFor(chess, () -> extra(R.id.ExtraView1).matches(".*KNs +[a-h][78].*"), 10));
    // After 1.5 s it is still black to move, so in this mode the engine analysed without playing.
    Host.pass(1.5);
    assertTrue(fen().contains(" b "));

    Host.context(chess, 3, 1);
    // This list offers no Network Socket entry, unlike the import list checked in a later test.
    assertFalse(items().contains("Network Socket"));
    Host.pick("stockfish");
    // Picking the engine opens a further dialog, which is cancelled. The binary and its entries in
    // both preference files must still be gone afterwards.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    Host.settle();
    assertTrue(Host.waitFor(chess, () -> !bin.exists(), 5));
    assertFalse(prefs("engs").contains(path));
    assertFalse(prefs("prot").contains(path));
  }

  @Test public void xboardEngineImportedMidGameMovesAndClearedOptionsAskTheProtocolAgain()
      throws IOException {
    File bin = new File(ENG, "fairymax");
    // Both binaries are copied straight into the engine directory and made executable, so this
    // test skips install and starts at import.
    for (String name : new String[] {"fairymax", "stockfish"}) {
      Files.copy(new File("/usr/games/" + name).toPath(), new File(ENG, name).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
      new File(ENG, name).setExecutable(true);
    }
    // A hash of -1 leaves the options dialog at its defaults.
    importEngine("stockfish", "UCI", -1);
    Host.menu(chess, 9);
    Host.tap(chess, "e2");
    Host.tap(chess, "e4");
    assertTrue(Host.waitFor(chess, () -> fen().contains(" w "), 20));
    // The engine imported now gets a new game with the moves so far.
    importEngine("fairymax", "XBoard", -1);
    // XBoard is stored as protocol 2.
    assertEquals(2, prefs("prot").getInt(bin.getPath(), 0));
    Host.tap(chess, "d2");
    Host.tap(chess, "d4");
    assertTrue(Host.waitFor(chess, () -> fen().contains(" w "), 20));
    String pgn = Host.copy(chess, 0);
    // Both white moves in the PGN show that each engine answered: the first after its own import,
    // the second after being imported mid-game.
    assertTrue(pgn, pgn.contains("1. e4 ") && pgn.contains("2. d4 "));

    // This list also offers the built-in engine by name. Picking fairymax and cancelling the
    // follow-up removes its protocol entry, so importing it again must ask the protocol again.
    Host.context(chess, 3, 2);
    assertTrue(items().contains("Chess for Android"));
    Host.pick("fairymax");
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    Host.settle();
    assertFalse(prefs("prot").contains(bin.getPath()));
    Host.context(chess, 3, 3);
    Host.pick("fairymax");
    // The dialog titled with the engine's name is the protocol question.
    assertEquals("fairymax", title());
  }

  @Test public void anAppWhoseEngineListFailsLeavesTheImportListShowing() throws Exception {
    // An installed app announces an engine list that can't be read.
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.packageName = "org.example.gone";
    info.activityInfo.applicationInfo.packageName = "org.example.gone";
    info.activityInfo.metaData = new Bundle();
    info.activityInfo.metaData.putInt("chessbase.ucimeta.metafile", 1);
    // Registering the info for the PROVIDE_UCIMETA intent makes the shadowed package manager
    // report this app whenever that intent is queried.
    shadowOf(chess.getPackageManager()).addResolveInfoForIntent(
        new Intent("chessbase.ucimeta.intent.PROVIDE_UCIMETA"), info);
    // As in a new process, the installed apps are scanned again.
    Field names = EngineChooser.class.getDeclaredField("engineNames");
    names.setAccessible(true);
    // The field is static, so null is set with no instance. The list below must still open with
    // its own title and the Network Socket entry even though this app fails.
    names.set(null, null);
    Host.context(chess, 3, 3);
    assertEquals(chess.getString(R.string.import_eng), title());
    assertTrue(items().contains("Network Socket"));
  }

  @Test public void socketEngineOnALoopbackPort() throws Exception {
    int port;
    // Binding port 0 on loopback lets the system choose a free port. The probe is closed before
    // socat binds that port itself with reuseaddr.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = probe.getLocalPort();
    }
    // With fork, socat starts a new stockfish for every TCP connection, so the readiness probe and
    // the app each get their own engine process.
    Process socat = new ProcessBuilder("socat", "TCP-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,fork",
                                       "EXEC:/usr/games/stockfish").start();
    try {
      // Polls for up to 5 s until a connection succeeds, since socat needs a moment to start
      // listening.
      assertTrue(Host.waitFor(chess, () -> {
        try (Socket s = new Socket("127.0.0.1", port)) {
          return true;
        } catch (IOException e) {
          return false;
        }
      }, 5));
      Host.context(chess, 3, 3);
      Host.pick("Network Socket");
      Dialog network = ShadowDialog.getLatestDialog();
      ((EditText) network.findViewById(R.id.nw_host)).setText("127.0.0.1");
      ((EditText) network.findViewById(R.id.nw_port)).setText("" + port);
      network.findViewById(R.id.nw_connect).performClick();
      Host.settle();
      // Connect closes the dialog and leads to a list titled "network socket" that asks for the
      // protocol.
      assertFalse(network.isShowing());
      assertEquals("network socket", title());
      Host.pick("UCI");
      assertTrue(Host.waitFor(chess,
          () -> ShadowDialog.getLatestDialog() instanceof EngineOptionsDialog, 10));
      ShadowDialog.getLatestDialog().findViewById(R.id.UDone).performClick();
      Host.menu(chess, 9);
      Host.tap(chess, "e2");
      Host.tap(chess, "e4");
      assertTrue(Host.waitFor(chess, () -> fen().contains(" w "), 20));
      // The info line starts with the first four letters of the engine's name, here "network
      // socket", as "stoc: " did for stockfish.
      assertTrue(extra(R.id.ExtraView1).startsWith("netw: "));

      // The saved host and port fill the dialog the next time.
      Host.context(chess, 3, 3);
      Host.pick("Network Socket");
      network = ShadowDialog.getLatestDialog();
      assertEquals("127.0.0.1", ((EditText) network.findViewById(R.id.nw_host)).getText().toString());
      assertEquals("" + port, ((EditText) network.findViewById(R.id.nw_port)).getText().toString());
      network.dismiss();
    } finally {
      // destroy in the finally ends socat even when an assertion fails, and waitFor keeps the
      // process from outliving the test.
      socat.destroy();
      socat.waitFor();
    }
  }

  @Test public void twoGameMatchFromAnOpeningSuiteWritesPgnAndResults() throws Exception {
    File bin = new File(ENG, "stockfish");
    Files.copy(new File("/usr/games/stockfish").toPath(), bin.toPath(),
               StandardCopyOption.REPLACE_EXISTING);
    bin.setExecutable(true);
    File storage = Environment.getExternalStorageDirectory();
    // One opening, so the match has two games, one with each colour: mate in two for white.
    write(new File(storage, "suite.pgn"),
          "[Event \"suite\"]\n[SetUp \"1\"]\n[FEN \"k7/8/2K5/8/8/8/8/7R w - - 0 1\"]\n\n"
          + "1. Rh2 Kb8 *\n");
    Host.menu(chess, 18); // level 4: half a second a move
    Host.context(chess, 3, 4);
    Host.pick("Opening suite");
    Host.pick("suite.pgn");
    // The suite dialog does not appear straight after the file pick. Each round draws the screen
    // so it can show, and the wait is on its title.
    assertTrue(Host.waitFor(chess, () -> {
      Host.draw(chess);
      return "Opening suite".equals(title());
    }, 10));
    // Confirming the suite is followed by choosing the two players: the built-in engine, then
    // stockfish (whose follow-up dialog is cancelled), then UCI and the options dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    Host.settle();
    Host.pick("Chess for Android");
    Host.pick("stockfish");
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    Host.settle();
    Host.pick("UCI");
    assertTrue(Host.waitFor(chess,
        () -> ShadowDialog.getLatestDialog() instanceof EngineOptionsDialog, 10));
    ShadowDialog.getLatestDialog().findViewById(R.id.UDone).performClick();

    File tour = new File(storage, "tour.pgn");
    // Waits up to 60 s until tour.pgn holds a game header, so the match has written something
    // before the key interrupts it.
    assertTrue(Host.waitFor(chess, () -> read(tour).contains("[Event "), 60));
    // A key during the match ends it; resume picks it up at the stored game.
    Host.key(chess, "D");
    Host.pass(2);
    Host.context(chess, 3, 4);
    Host.pick("Resume tournament");
    assertTrue(Host.waitFor(chess, () -> {
      Host.draw(chess);
      return "Tournament finished".equals(title());
    }, 60));
    String results = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // Two games from the single opening: one with each colour.
    assertTrue(results, results.startsWith("Games played: 2\n"));
    String games = read(tour);
    // split keeps a leading empty string, so a file that starts with "[Event " and holds two games
    // gives exactly three parts.
    String[] parts = games.split("\\[Event ");
    assertEquals(games, 3, parts.length);
    // Game one has the built-in engine as white and stockfish as black; game two swaps the
    // colours. Game one starts from the suite's FEN.
    assertTrue(games, parts[1].contains("[White \"Chess for Android\"]\n[Black \"Stockfish"));
    assertTrue(games, parts[2].contains("[White \"Stockfish") && parts[2].contains(
        "[Black \"Chess for Android\"]"));
    assertTrue(games, parts[1].contains("[FEN \"k7/8/2K5/8/8/8/8/7R w - - 0 1\"]"));
  }

  @Test public void illegalResigningAndHangingEnginesLoseTheGame() throws IOException {
    fake("illegal");
    importEngine("fake-illegal", "UCI", -1);
    Host.menu(chess, 9);
    Host.tap(chess, "e2");
    Host.tap(chess, "e4");
    // The result is polled by copying the PGN through the clipboard each round.
    assertTrue(Host.waitFor(chess, () -> Host.copy(chess, 0).contains("1-0"), 10));
    // The PGN comment gives the reason, including the e7e4 that the script answers to go.
    assertTrue(Host.copy(chess, 0).contains("{black resigned:illegal move e7e4}"));

    fake("resign");
    importEngine("fake-resign", "XBoard", -1);
    // The first game is over, so a new one is started before the next engine plays.
    newGame();
    Host.tap(chess, "d2");
    Host.tap(chess, "d4");
    assertTrue(Host.waitFor(chess, () -> Host.copy(chess, 0).contains("1-0"), 10));
    assertTrue(Host.copy(chess, 0).contains("{black resigned:resign}"));

    fake("hang");
    importEngine("fake-hang", "UCI", -1);
    newGame();
    Host.tap(chess, "c2");
    Host.tap(chess, "c4");
    // The hang script never answers go. Forcing a move leaves the engine silent, and the app
    // scores that as black resigning.
    chess.findViewById(R.id.Button3).performClick(); // move now
    assertTrue(Host.waitFor(chess, () -> Host.copy(chess, 0).contains("1-0"), 10));
    assertTrue(Host.copy(chess, 0).contains("{black resigned:engine hangs on move}"));
  }

  @Test public void cleanupRemovesEngineLogsAndGames() throws IOException {
    // Files with these names in the engine directory are what the cleanup item is expected to
    // delete.
    File log = new File(ENG, "log.test"), game = new File(ENG, "game.test");
    write(log, "x");
    write(game, "x");
    Host.context(chess, 3, 8);
    assertTrue(Host.waitFor(chess, () -> !log.exists() && !game.exists(), 5));
  }

  // A fake engine: answers the handshake, then on its move an illegal move, a resignation, or
  // nothing at all, after its file name.
  private static void fake(String kind) throws IOException {
    File f = new File(ENG, "fake-" + kind);
    // The script answers the uci and isready handshake and exits on quit. On any line starting
    // with go it checks its own path $0, so the file's suffix chooses the reply. "hang" matches
    // neither case and stays silent, and every other line gets no answer.
    write(f, "#!/bin/sh\nwhile read l; do case \"$l\" in\n"
          + " uci) echo 'id name Fake'; echo uciok;;\n isready) echo readyok;;\n"
          + " quit) exit 0;;\n go*) case \"$0\" in\n"
          + "  *illegal) echo 'bestmove e7e4';;\n  *resign) echo resign;;\n  esac;;\n"
          + "esac; done\n");
    // Executable, so the app can run the script directly through its #!/bin/sh line.
    f.setExecutable(true);
  }

  // Imports an engine from the list and answers the protocol and (UCI) options dialogs; a hash
  // position >= 0 is chosen in the options dialog.
  private void importEngine(String name, String protocol, int hash) {
    Host.context(chess, 3, 3);
    Host.pick(name);
    Host.pick(protocol);
    // Only UCI engines get the options dialog, and it may take up to 10 s to appear after the
    // protocol pick.
    if (protocol.equals("UCI")) {
      assertTrue(Host.waitFor(chess,
          () -> ShadowDialog.getLatestDialog() instanceof EngineOptionsDialog, 10));
      Dialog options = ShadowDialog.getLatestDialog();
      if (hash >= 0) {
        ((Spinner) options.findViewById(R.id.Hash)).setSelection(hash);
        // settle runs what the spinner change posts before Done is clicked.
        Host.settle();
      }
      options.findViewById(R.id.UDone).performClick();
    }
    Host.settle();
  }

  private void newGame() {
    Host.menu(chess, 0);
    // The menu item asks for confirmation, and the positive button starts the new game.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    Host.settle();
  }

  private static String title() {
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no alert dialog has been shown. A dialog without a title gives the string
    // "null", because String.valueOf is given a null object.
    return alert == null ? null : String.valueOf(shadowOf(alert).getTitle());
  }

  private static List<String> items() {
    List<String> list = new ArrayList<>();
    // Reads the labels of the newest alert dialog's list, so a dialog must already be showing.
    for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
      list.add(item.toString());
    }
    return list;
  }

  private String fen() {
    // Item 1 of the copy group gives the FEN, as ChessStartTest checks.
    return Host.copy(chess, 1);
  }

  private String extra(int id) {
    return String.valueOf(((TextView) chess.findViewById(id)).getText());
  }

  private String toast() {
    // Drawing first lets a pending toast be shown before the latest one is read.
    Host.draw(chess);
    return ShadowToast.getTextOfLatestToast();
  }

  private SharedPreferences prefs(String name) {
    return chess.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  private static void write(File file, String text) throws IOException {
    try (FileWriter out = new FileWriter(file)) {
      out.write(text);
    }
  }

  private static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing or unreadable file reads as empty, so polling tour.pgn before it exists simply
      // returns false.
      return "";
    }
  }
}
