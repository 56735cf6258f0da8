/*
 * Runs the engine's timed search from a live Chess activity. answer sets a think time, starts
 * think(false) and waits for the ply to advance, while await keeps idling the main looper so that
 * work posted to it can run. The tests cover the time limit, stopThinking, positions with no move,
 * mates in one and two, automatic play to mate, a draw reached by the user's own move, and a book
 * reply to 1. e4.
 */
package com.google.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessEngineSearchTest {
  private Chess chess;
  private ChessBoardView view;
  private ChessEngine engine;

  @Before public void setUp() throws Exception {
    chess = Robolectric.buildActivity(Chess.class).create().start().resume().get();
    view = (ChessBoardView) ((ViewGroup) chess.findViewById(R.id.MainView)).getChildAt(0);
    Field f = ChessBoardView.class.getDeclaredField("engine");
    f.setAccessible(true);
    engine = (ChessEngine) f.get(view);
  }

  // Idles the main looper while the worker searches; returns the milliseconds it took.
  private static long await(BooleanSupplier done, long ms) throws InterruptedException {
    long start = System.currentTimeMillis();
    while (!done.getAsBoolean() && System.currentTimeMillis() - start < ms) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A timeout fails here instead of returning an elapsed time.
    assertTrue(done.getAsBoolean());
    return System.currentTimeMillis() - start;
  }

  // Lets the engine move from the current position and waits for the move.
  private long answer(int ms) throws InterruptedException {
    int ply = engine.ply;
    engine.setThinkTime(ms);
    engine.think(false);
    // The search gets 5000 ms beyond its own limit before the wait fails.
    return await(() -> engine.ply == ply + 1, ms + 5000);
  }

  @Test public void answersALegalMoveWithinItsTime() throws Exception {
    String kiwi = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1";
    assertTrue(engine.setFen(kiwi));
    assertTrue(answer(500) < 2500);
    // Bit 0x100 of flags is set once the engine has moved from this white-to-move position, and
    // moveCode holds a six-character coordinate move.
    assertEquals(0x100, engine.flags & 0x100);
    assertEquals(6, engine.moveCode.length());
    // stopThinking answers at once with the best move so far.
    engine.setThinkTime(60000);
    engine.think(false);
    Thread.sleep(300);
    engine.stopThinking();
    // Stopped after 300 ms of a 60-second budget, the move must still arrive within two seconds.
    assertTrue(await(() -> engine.ply == 2, 10000) < 2000);
    // With no legal move, think answers without a move.
    assertTrue(engine.setFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"));
    engine.think(false);
    shadowOf(Looper.getMainLooper()).idle();
    // A black-to-move FEN starts at ply 1, and the ply stays there because the mate leaves no
    // move.
    assertEquals(1, engine.ply);
  }

  @Test public void findsMateInOne() throws Exception {
    assertTrue(engine.setFen("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1"));
    answer(0);
    assertEquals(1, engine.gameStatus());
    assertEquals(" d1d8 ", engine.moveCode);
  }

  @Test public void findsMateInTwo() throws Exception {
    String fen = "7k/8/8/8/8/8/1R6/R5K1 w - - 0 1";
    assertTrue(engine.setFen(fen));
    answer(1000);
    int[] out = new int[100];
    // Square 98 is h8 (21 + 7 * 10 + 7), where the black king, Black's only piece, stands, so its
    // targets are every defence.
    engine.legalTargets(98, out);
    assertTrue(out[0] >= 0);
    // Every defence is mated next move.
    for (int i = 0; out[i] >= 0; i++) {
      // Rewinding to ply 1 keeps the engine's first move and drops the previous defence and its
      // reply.
      assertTrue(engine.gotoPly(1, fen));
      assertTrue(engine.makeMove(98, 21 + (out[i] >> 8) * 10 + (out[i] & 15), 0) != null);
      answer(1000);
      assertEquals(1, engine.gameStatus());
    }
  }

  @Test public void autoPlayRunsAGameToItsEnd() throws Exception {
    ((ClipboardManager) chess.getSystemService(Context.CLIPBOARD_SERVICE))
        .setText("7k/8/8/8/8/8/1R6/R5K1 w - - 0 1");
    // The clipboard FEN is pasted in; after menu choices 14 and 2 the engine plays until mate, and
    // the PGN ends with the mate sign and 1-0.
    Host.context(chess, 2, 5);
    Host.menu(chess, 14);
    Host.menu(chess, 2);
    await(() -> engine.gameStatus() == 1, 20000);
    Host.settle();
    assertTrue(Host.copy(chess, 0).trim().endsWith("# 1-0"));
  }

  @Test public void aDrawMadeByTheUsersMoveGetsNoReply() throws Exception {
    ((ClipboardManager) chess.getSystemService(Context.CLIPBOARD_SERVICE))
        .setText("k7/8/8/8/8/8/1R6/K7 w - - 99 80");
    Host.context(chess, 2, 5);
    Host.menu(chess, 17); // instant
    // Typing b2h2 plays Rh2, which takes the halfmove clock from 99 to 100 and the status to 3.
    for (int key : new int[] {KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_H,
                              KeyEvent.KEYCODE_2}) {
      chess.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }
    Host.pass(1);
    assertEquals(3, engine.gameStatus());
    // The PGN ends with Rh2 and the drawn result, with no black move after it.
    assertTrue(Host.copy(chess, 0).trim().endsWith("1. Rh2 1/2-1/2"));
  }

  @Test public void bookAnswersKingsPawnWithABookReply() throws Exception {
    Field f = OpeningBook.class.getDeclaredField("openingLines");
    f.setAccessible(true);
    Set<String> replies = new HashSet<>();
    for (String[] line : (String[][]) f.get(null)) {
      // Collects every book reply to 1. e4.
      if (line[0].equals("e4")) replies.add(line[1]);
    }
    for (int key : new int[] {KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_E,
                              KeyEvent.KEYCODE_4}) {
      chess.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }
    // The user's move is named at once; the reply arrives later from the book.
    assertEquals("e4", view.moveNames[0]);
    await(() -> view.moveNames[1] != null, 5000);
    assertTrue(view.moveNames[1], replies.contains(view.moveNames[1]));
    assertEquals(2, engine.ply);
  }
}
