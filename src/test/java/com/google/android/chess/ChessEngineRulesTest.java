/*
 * Checks the engine's move rules through the board view of a started Chess activity: move
 * generation by perft counts, writing and reading SAN, game status, FEN loading and stepping
 * through history. setUp pulls the private engine field out of the view by reflection, so every
 * test drives the same engine the screen uses. Squares are mailbox indices, 21 + rank * 10 + file.
 * legalTargets and the last-move fields pack the rank from bit 8 up and the file in the low four
 * bits, and the tests convert between the two forms.
 */
package com.google.android.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessEngineRulesTest {
  private static final String KIWI = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -";
  private ChessBoardView view;
  private ChessEngine engine;

  @Before public void setUp() throws Exception {
    Chess chess = Robolectric.buildActivity(Chess.class).create().start().resume().get();
    view = (ChessBoardView) ((ViewGroup) chess.findViewById(R.id.MainView)).getChildAt(0);
    Field f = ChessBoardView.class.getDeclaredField("engine");
    f.setAccessible(true);
    engine = (ChessEngine) f.get(view);
  }

  /**
   * Maps algebraic text to the mailbox index: "e2" gives 21 + 1 * 10 + 4 = 35.
   */
  private static int square(String s) {
    return 21 + (s.charAt(1) - '1') * 10 + (s.charAt(0) - 'a');
  }

  // Counts leaf positions through legalTargets, makeMove and gotoPly.
  private long perft(String fen, int depth) {
    if (depth == 0) return 1;
    long n = 0;
    // at is the ply to rewind to after each trial move; bit 0x100 of flags picks 0x20 or 0x10 as
    // the mask that marks the mover's pieces.
    int at = engine.ply, own = (engine.flags & 0x100) != 0 ? 0x20 : 0x10;
    int[] out = new int[100];
    for (int s = 21; s <= 98; s++) {
      // Squares without the mover's mask are skipped, and so are board values above 40.
      if ((engine.board[s] & own) == 0 || engine.board[s] > 40) continue;
      engine.legalTargets(s, out);
      // legalTargets ends its list with a negative entry, so the loop stops there; each entry
      // holds the rank from bit 8 up and the file in the low four bits.
      for (int i = 0; out[i] >= 0; i++) {
        int to = 21 + (out[i] >> 8) * 10 + (out[i] & 15);
        // A move that needs a promotion piece returns the shared promotionMove object instead of a
        // name, and is then counted once for each of four piece codes.
        if (engine.makeMove(s, to, 0) != engine.promotionMove) {
          n += perft(fen, depth - 1);
          // Rebuilding ply at from the starting FEN undoes the move, so the next sibling is tried
          // from the same position.
          assertTrue(engine.gotoPly(at, fen));
        } else {
          for (int piece : new int[] {22, 20, 18, 17}) {
            // Adding own - 0x10 raises the four codes by 16 for the 0x20 side and leaves them as
            // they are for the 0x10 side.
            assertTrue(engine.makeMove(s, to, piece + own - 0x10) != null);
            n += perft(fen, depth - 1);
            assertTrue(engine.gotoPly(at, fen));
          }
        }
      }
    }
    return n;
  }

  private long perftFrom(String fen, int depth) {
    assertTrue(engine.setFen(fen));
    return perft(fen, depth);
  }

  @Test public void perftCountsMatchKnownValues() {
    // Standard perft totals for the start position, the kiwi position and a sparse rook-and-pawn
    // position; any wrong castling, en passant or promotion rule changes them.
    assertEquals(8902, perftFrom(ChessEngine.START, 3));
    assertEquals(2039, perftFrom(KIWI, 2));
    assertEquals(2812, perftFrom("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - -", 3));
  }

  @Test public void everyBookLineIsReplayedByTheBook() throws Exception {
    Field f = OpeningBook.class.getDeclaredField("openingLines");
    f.setAccessible(true);
    String[][] lines = (String[][]) f.get(null);
    int entries = 0;
    for (int i = 0; i < lines.length; i++) {
      // newGame is given the line's index. At each ply, the move made by think(true) must land
      // once the main looper idles; it is then unmade and made again with makeMove to get its SAN.
      engine.newGame(i);
      for (int k = 0; k < lines[i].length; k++, entries++) {
        engine.think(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(k + 1, engine.ply);
        int from = 21 + (engine.lastFrom >> 8) * 10 + (engine.lastFrom & 15);
        int to = 21 + (engine.lastTo >> 8) * 10 + (engine.lastTo & 15);
        assertTrue(engine.gotoPly(k, null));
        view.moveNames[k] = engine.makeMove(from, to, 0);
        assertEquals("line " + i, lines[i][k], view.moveNames[k]);
      }
    }
    // The sum of all line lengths, so a line dropped from the table also fails here.
    assertEquals(1243, entries);
  }

  @Test public void writesSanAsTheBookDoes() {
    // Cases: castling, disambiguation by file (two rooks on rank 1) and by rank (two rooks on the
    // a-file), a check suffix, and en passant.
    String[][] cases = {
      {"3k4/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1", "g1", "O-O"},
      {"7k/8/8/8/8/8/8/R4RK1 w - - 0 1", "a1", "c1", "Rac1"},
      {"7k/8/8/R7/8/8/8/R5K1 w - - 0 1", "a1", "a3", "R1a3"},
      {"k7/8/1K6/8/8/8/8/7R w - - 0 1", "h1", "h8", "Rh8+"},
      {"4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1", "e5", "d6", "exd6"},
    };
    for (String[] c : cases) {
      assertTrue(engine.setFen(c[0]));
      assertEquals(c[3], engine.makeMove(square(c[1]), square(c[2]), 0));
    }
    // After exd6 the captured pawn on d5 is gone as well.
    assertEquals(0, engine.board[square("d5")]);
    assertTrue(engine.setFen("k7/2P5/1K6/8/8/8/8/8 w - - 0 1"));
    // Without a piece code, a promotion answers with the promotionMove object itself; with a code
    // but an illegal target, it answers null.
    assertSame(engine.promotionMove, engine.makeMove(square("c7"), square("c8"), 0));
    assertNull(engine.makeMove(square("c7"), square("d8"), 22));
    assertEquals("c8=Q+", engine.makeMove(square("c7"), square("c8"), 22));
    // moveCode frames the coordinate move in spaces and ends a promotion with the lowercase piece
    // letter.
    assertEquals(" c7c8q", engine.moveCode);
  }

  @Test public void readsSanAndCoordinates() {
    // Coordinate moves, short and long SAN, and zeros for castling are mixed here; all of them are
    // stored back as SAN.
    String[] in = {"e2e4", "e5", "Ng1f3", "Nc6", "Bb5", "a7a6", "Bxc6", "dxc6", "0-0", "Bg4"};
    StringBuilder text = new StringBuilder();
    assertTrue(engine.playMoves(in, text));
    assertArrayEquals(new String[] {"e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Bxc6", "dxc6", "O-O",
        "Bg4"}, Arrays.copyOf(view.moveNames, 10));
    assertEquals(" e2e4  e7e5  g1f3 ", text.substring(0, 18));
    // Each move takes six characters, as in " e2e4 ", so the ninth move, castling, starts at 8 * 6
    // = 48.
    assertTrue(text.indexOf(" e1g1 ") == 48);
    // Each of these three spellings of the promotion, even the one with a wrong mate sign, is read
    // as the same move.
    for (String promo : new String[] {"c8Q", "c8=Q#", "c7c8q"}) {
      assertTrue(engine.setFen("k7/2P5/1K6/8/8/8/8/8 w - - 0 1"));
      assertTrue(engine.playMoves(new String[] {"", promo}, new StringBuilder()));
      assertEquals("c8=Q+", view.moveNames[0]);
    }
    assertTrue(engine.setFen("7k/8/8/8/8/8/8/R4RK1 w - - 0 1"));
    // Rc1 fits both rooks and Rb8 fits neither, so both are refused. applyMove names only the
    // first coordinate move of the engine line, adding the file that tells the rooks apart.
    assertFalse(engine.playMoves(new String[] {"Rc1"}, new StringBuilder()));
    assertFalse(engine.playMoves(new String[] {"Rb8"}, new StringBuilder()));
    assertEquals("Rfc1", engine.applyMove("f1c1 ponder a8b7"));
  }

  @Test public void reportsEachGameStatus() {
    // The fixtures are in the order of the status each must report: play on, checkmate, stalemate,
    // halfmove clock at 100, and bishops on same-coloured squares.
    String[] fens = {ChessEngine.START,
      "rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3",
      "7k/5Q2/6K1/8/8/8/8/8 b - - 0 1", "7k/8/6K1/8/8/8/8/R7 b - - 100 80",
      "7k/8/6K1/8/8/8/8/B1b5 b - - 0 1"};
    for (int i = 0; i < fens.length; i++) {
      assertTrue(engine.setFen(fens[i]));
      assertEquals(i, engine.gameStatus());
    }
    engine.newGame(-1);
    // After these seven knight moves the start position has occurred twice; Ng8 brings its third
    // occurrence and status 5.
    assertTrue(engine.playMoves("Nf3 Nf6 Ng1 Ng8 Nf3 Nf6 Ng1".split(" "), new StringBuilder()));
    assertEquals(0, engine.gameStatus());
    assertTrue(engine.playMoves(new String[] {"Ng8"}, new StringBuilder()));
    assertEquals(5, engine.gameStatus());
  }

  @Test public void setsFenAndStepsThroughHistory() {
    // A black-to-move FEN begins history at ply 1, and the view's startPly follows it.
    assertTrue(engine.setFen("4k3/8/8/8/8/8/8/R3K2R b K - 3 40"));
    assertEquals(1, engine.ply);
    assertEquals(1, view.startPly);
    assertEquals(0x11f, engine.flags);
    assertEquals(3, engine.halfMoveClock);
    assertEquals(20, engine.board[square("a1")]);
    // isFen rejects PGN text and a board with no kings, and a failed setFen keeps the ply it had.
    assertFalse(ChessEngine.isFen("[Event \"x\"]\n1. e4 e5 *"));
    assertFalse(ChessEngine.isFen("8/8/8/8/8/8/8/8 w - - 0 1"));
    assertTrue(ChessEngine.isFen(ChessEngine.START));
    assertFalse(engine.setFen("1. e4 e5"));
    assertEquals(1, engine.ply);

    engine.newGame(-1);
    assertTrue(engine.playMoves("e4 e5 Nf3 Nc6".split(" "), new StringBuilder()));
    assertEquals(0xff, engine.flags);
    assertTrue(engine.gotoPly(2, null));
    assertEquals(0xf4, engine.flags);
    assertTrue(engine.gotoPly(4, null));
    // Only plies that were played can be reached: four moves exist, so ply 5 fails.
    assertFalse(engine.gotoPly(5, null));
    assertTrue(engine.gotoPly(1, null));
    engine.newGame(-1);
    // replayMoves takes a count and the space-framed coordinate text that playMoves writes; it
    // replays the first three moves and names them in SAN.
    assertTrue(engine.replayMoves(3, " e2e4  e7e5  g1f3  b8c6 "));
    assertEquals(3, engine.ply);
    assertEquals("Nf3", view.moveNames[2]);
  }
}
