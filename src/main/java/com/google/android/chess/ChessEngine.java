/*
 * Keeps the game's position and move history, checks and names moves, and finds replies from the
 * opening book, an external engine or a built-in search that runs on this thread. Positions live
 * in Pos, a 10x12 board with an incrementally updated hash and an undo stack. Search walks its own
 * Pos copy with make and unmake. think hands a Job to the worker under jobLock, and the answer
 * returns through reply as a Runnable on the main looper. There it is played only if no newer job
 * started and the game hash is unchanged. Every read or change of the game position is
 * synchronized on game.
 */
package com.google.android.chess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Random;

// The rules, the game history and the built-in engine, which searches on this thread. It also
// drives the external engines (UciEngine), whose messages arrive on the handler.
public final class ChessEngine extends Thread {

  // Square contents: white = 0x10 | type, black = 0x20 | type, OFF outside the 8x8 board.
  static final int OFF = 0x40, WHITE = 0x10, BLACK = 0x20;
  /**
   * The type values index the strings "PNB?R?Q?K" and "nb?r?q" and the VALUE and TABLE arrays.
   * Because PAWN is 0, the colour bit alone equals a pawn of that colour, and attacked compares
   * against WHITE and BLACK directly for pawns.
   */
  static final int PAWN = 0, KNIGHT = 1, BISHOP = 2, ROOK = 4, QUEEN = 6, KING = 8;

  // Move: from | to << 7 | promotion type << 14 | kind bits.
  static final int CAPTURE = 1 << 18, EP = 1 << 19, CASTLE = 1 << 20, DOUBLE = 1 << 21;

  /**
   * Parsed by the constructor and newGame, and used by gotoPly when no setup FEN is given.
   */
  static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

  /**
   * Offsets on the 10x12 board: a rank is 10 and a file is 1, so 21 is two ranks up and one file
   * right. The two padding ranks keep s±21 inside 0..119 from any board square, and any step off
   * the board lands on OFF.
   */
  private static final int[] KNIGHT_STEPS = {21, 19, 12, 8, -8, -12, -19, -21};
  private static final int[] BISHOP_STEPS = {11, 9, -9, -11};
  private static final int[] ROOK_STEPS = {10, 1, -1, -10};
  /**
   * The first four directions are orthogonal and the last four diagonal; attacked depends on this
   * order to tell rook rays (i < 4) from bishop rays.
   */
  private static final int[] QUEEN_STEPS = {10, 1, -1, -10, 11, 9, -9, -11};

  // Castling rights lost when a move leaves or lands on the square.
  private static final int[] RIGHTS = new int[120];

  // Zobrist keys: pieces, castling rights, en-passant file (15 = none), side.
  private static final long[][] PIECE_KEYS = new long[41][120];
  /**
   * Indexed by the four castling bits, (flags >> 4) & 15.
   */
  private static final long[] CASTLE_KEYS = new long[16];
  /**
   * Indexed by the en-passant file from flags & 15.
   */
  private static final long[] EP_KEYS = new long[16];
  private static final long SIDE_KEY;

  static {
    // Rights bits come from "KQkq": K 0x10, Q 0x20, k 0x40, q 0x80. e1 (25) clears both white
    // rights, h1 (28) only K and a1 (21) only Q, and e8, h8 and a8 do the same for black. make
    // clears them whether a piece leaves the square or is captured on it.
    RIGHTS[25] = 0x30; RIGHTS[28] = 0x10; RIGHTS[21] = 0x20;
    RIGHTS[95] = 0xc0; RIGHTS[98] = 0x40; RIGHTS[91] = 0x80;
    // The fixed seed and the order of the nextLong calls fix every key, so hashes are the same on
    // every run; reordering these loops changes all keys.
    Random r = new Random(0x5eed1234L);
    // 41 rows cover every piece byte up to BLACK | KING = 0x28 = 40; the other rows are simply
    // unused.
    for (int p = 0; p < 41; p++)
      for (int s = 0; s < 120; s++)
        PIECE_KEYS[p][s] = r.nextLong();
    for (int i = 0; i < 16; i++) {
      CASTLE_KEYS[i] = r.nextLong();
      // The "no en passant" index 15 has a zero key, so it adds nothing to the hash.
      EP_KEYS[i] = i == 15 ? 0 : r.nextLong();
    }
    // Toggled by every real or null move; it is present in the hash when black is to move.
    SIDE_KEY = r.nextLong();
  }

  /**
   * Bound to the main looper, so dispatch and the Runnables posted by reply run on the UI thread.
   */
  public final Handler handler;
  /**
   * This is the game's own square array, not a copy, so it always holds the current position; it
   * is only written inside synchronized (game).
   */
  public final byte[] board;
  /**
   * Copies of game's fields, refreshed by sync after every change of the game position.
   */
  public int flags, ply, halfMoveClock;
  // Last move as (rank << 8) | file, and its 6-character slot, e.g. " e2e4 ".
  public int lastFrom, lastTo;
  /**
   * Six characters: a space, from, to, and the promotion letter or a space, as built by noteMove;
   * replayMoves reads slots in this layout.
   */
  public String moveCode = "      ";
  // makeMove returns this very object when a promotion piece must still be chosen.
  public final String promotionMove = new String("=?");

  private final Context context;
  private final ChessBoardView view;
  /**
   * Seeded unpredictably, so book choices can vary from game to game.
   */
  private final OpeningBook book = new OpeningBook(new Random());

  // The game: its position, the moves from the setup position and the setup's ply.
  private final Pos game = new Pos();
  /**
   * Holds moves counted from the setup position at index game.ply - setupPly. After gotoPly steps
   * back, historyLen can stay larger than the current index, which keeps the later moves for
   * stepping forward again.
   */
  private int[] history = new int[256];
  private int historyLen;
  private int setupPly;
  /**
   * The book is consulted only when the game began from START, since book move indices assume that
   * line.
   */
  private boolean fromStart;

  // External engines: one (stages 0 and 1) and two (stage 2); in a match each think switches.
  private UciEngine engineOne, engineTwo;
  /**
   * useTwo selects engineTwo for the next think. In a match, think flips it first, so the engines
   * alternate.
   */
  private boolean useTwo, matchMode;
  /**
   * The engine that is thinking now. stopThinking routes to it, and messages 2000 and 3000 or a
   * refused request clear it.
   */
  private volatile UciEngine external;
  /**
   * Written by applyMove and read when message 3000 reports that move to the view.
   */
  private volatile int replyCode;
  private volatile String replySan;

  // Built-in search: the worker takes the pending job; replies older than jobId are dropped.
  private final Object jobLock = new Object();
  /**
   * Only the worker thread runs searches with it; other threads write only its stop flag, under
   * jobLock.
   */
  private final Search search = new Search();
  /**
   * At most one waiting job; a newer think replaces one the worker has not yet taken.
   */
  private Job pending;
  /**
   * Incremented by every think; reply drops answers whose job id no longer matches.
   */
  private volatile int jobId;
  private boolean running = true;
  /**
   * Read by think when it builds a job. A value of 0 or less makes the search go exactly two plies
   * with no deadline.
   */
  private volatile int thinkTime = 1000;

  /**
   * A snapshot of one request. pos is a private copy, so the search never touches game. hash lets
   * reply confirm that the game is still in the position that was searched.
   */
  private static final class Job {
    int id, time;
    long start, hash;
    Pos pos;
    boolean stop;
  }

  /**
   * Sets up the start position and the UI-thread handler. As a daemon thread, the worker does not
   * keep the process alive.
   */
  public ChessEngine(Context context, ChessBoardView view) {
    super("ChessEngine");
    setDaemon(true);
    this.context = context;
    this.view = view;
    game.parseFen(START);
    fromStart = true;
    board = game.sq;
    sync();
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        dispatch(msg);
      }
    };
  }

  // ---- Rules and history ----

  public static boolean isFen(String text) {
    // Parses into a throwaway Pos, so checking a string never changes the game.
    return new Pos().parseFen(text);
  }

  /**
   * Resets the position, history and last move under the game lock, then restarts the book for the
   * chosen opening.
   */
  public final void newGame(int opening) {
    synchronized (game) {
      game.parseFen(START);
      setupPly = 0;
      historyLen = 0;
      fromStart = true;
      clearLastMove();
      sync();
    }
    book.start(opening);
    view.startPly = 0;
  }

  public final boolean setFen(String fen) {
    // Parses into a fresh Pos first, because parseFen overwrites squares before it can fail; a bad
    // FEN leaves the game untouched.
    Pos p = new Pos();
    if (!p.parseFen(fen))
      return false;
    synchronized (game) {
      game.load(p);
      // p.ply is 0 or 1 (the side to move), so history indices start from this ply.
      setupPly = p.ply;
      historyLen = 0;
      fromStart = false;
      clearLastMove();
      sync();
    }
    view.startPly = p.ply;
    return true;
  }

  // The user's move: its name, promotionMove when a piece must be chosen, or null if illegal.
  public final String makeMove(int from, int to, int promo) {
    // from and to are 10x12 square indices, compared directly with the low 14 bits of each legal
    // move.
    synchronized (game) {
      int[] list = new int[256];
      int cnt = game.legal(list);
      for (int i = 0; i < cnt; i++) {
        int m = list[i];
        if ((m & 127) != from || ((m >>> 7) & 127) != to)
          continue;
        int type = (m >>> 14) & 15;
        // A promotion comes as four moves with the same squares. Without a chosen piece the
        // sentinel is returned. Otherwise promo & 15 drops any colour bits and only the matching
        // type is played.
        if (type != 0) {
          if (promo == 0)
            return promotionMove;
          if (type != (promo & 15))
            continue;
        }
        return play(m, list, cnt);
      }
    }
    return null;
  }

  // Fills out with the targets of the legal moves from a square, ended by -1.
  public final void legalTargets(int from, int[] out) {
    // The loop stops one short of out.length to leave room for the -1 end mark. The inner scan
    // removes duplicates, since the four promotion moves share one target.
    int k = 0;
    synchronized (game) {
      int[] list = new int[256];
      int cnt = game.legal(list);
      for (int i = 0; i < cnt && k < out.length - 1; i++) {
        if ((list[i] & 127) != from)
          continue;
        int t = squareCode((list[i] >>> 7) & 127), j = 0;
        while (j < k && out[j] != t)
          j++;
        if (j == k)
          out[k++] = t;
      }
    }
    if (k < out.length)
      out[k] = -1;
  }

  // 0 on, 1 checkmate, 2 stalemate, 3 fifty moves, 4 insufficient material, 5 threefold.
  public final int gameStatus() {
    synchronized (game) {
      // See Pos.status for the order of the checks.
      return game.status();
    }
  }

  // Rebuilds the position after the given ply from the setup FEN (null = start position).
  public final boolean gotoPly(int target, String fen) {
    // A null or blank FEN means the game began at START, and fromStart is set to match.
    boolean start = fen == null || fen.trim().length() == 0;
    Pos p = new Pos();
    if (!p.parseFen(start ? START : fen))
      return false;
    synchronized (game) {
      // k is the number of recorded moves to replay. For example, a setup at ply 1 and target 5
      // give k = 4, which replays history[0..3]. A target before the setup or past the recorded
      // moves is refused.
      int k = target - p.ply;
      if (k < 0 || k > historyLen)
        return false;
      int[] list = new int[256];
      for (int i = 0; i < k; i++) {
        // Every stored move is checked against the rebuilt position before it is made, so a
        // history that does not fit the given FEN fails without changing game.
        if (!contains(list, p.legal(list), history[i]))
          return false;
        p.make(history[i]);
      }
      // history and historyLen are left as they were, so a later gotoPly can step forward again.
      game.load(p);
      setupPly = target - k;
      fromStart = start;
      // The move that led here is shown as the last move; at the setup position there is none.
      if (k > 0)
        noteMove(history[k - 1]);
      else
        clearLastMove();
      sync();
    }
    return true;
  }

  // Plays PGN move tokens, appending each slot to moveText and naming the moves.
  public final boolean playMoves(String[] moves, StringBuilder moveText) {
    synchronized (game) {
      int[] list = new int[256];
      for (String s : moves) {
        // Null or blank tokens are skipped rather than rejected.
        if (s == null || s.trim().length() == 0)
          continue;
        int cnt = game.legal(list);
        int m = game.parse(s, list, cnt);
        if (m == 0)
          return false;
        // The name is stored at the ply before the move, which is the index moveNames uses for
        // that move.
        int at = game.ply;
        nameMove(at, play(m, list, cnt));
        moveText.append(moveCode);
      }
    }
    return true;
  }

  // Replays saved 6-character slots up to maxPly and names the moves.
  public final boolean replayMoves(int maxPly, String slots) {
    synchronized (game) {
      int[] list = new int[256];
      // Each slot is six characters. The leading space is skipped, and parse trims the trailing
      // space, so " e2e4 " reads as e2e4. Replay also stops at maxPly or at the first incomplete
      // slot.
      for (int i = 0; game.ply < maxPly && i + 6 <= slots.length(); i += 6) {
        int cnt = game.legal(list);
        int m = game.parse(slots.substring(i + 1, i + 6), list, cnt);
        if (m == 0)
          return false;
        int at = game.ply;
        nameMove(at, play(m, list, cnt));
      }
    }
    return true;
  }

  // ---- Thinking ----

  public final void setThinkTime(int ms) {
    thinkTime = ms;
  }

  // Starts finding a move for the side to move and returns at once.
  public final void think(boolean useBook) {
    Job job = new Job();
    int bookMove = 0, cnt;
    synchronized (jobLock) {
      // Taking a new id first makes any reply still on its way from an older job stale.
      job.id = ++jobId;
    }
    // In a match, each request hands the move to the other engine.
    if (matchMode)
      useTwo = !useTwo;
    synchronized (game) {
      int[] list = new int[256];
      // A finished game (mate, stalemate or a draw) is answered with no move.
      cnt = game.status() == 0 ? game.legal(list) : 0;
      // Book index k refers to the order Pos.legal produces, so it is bounds-checked against cnt
      // before use.
      if (cnt > 0 && useBook && fromStart) {
        int k = book.pickMove(view.moveNames, game.ply);
        if (k >= 0 && k < cnt)
          bookMove = list[k];
      }
      // Hash and copy are taken under the lock, so they describe the same position.
      job.hash = game.hash;
      job.pos = new Pos();
      job.pos.load(game);
    }
    if (cnt == 0) {
      reply(job, 0, "");
      return;
    }
    if (bookMove != 0) {
      reply(job, bookMove, "book");
      return;
    }
    UciEngine e = currentEngine();
    external = e;
    if (e != null) {
      // The engine is told the last move only when a move has been played since the setup
      // position.
      String last = ply > setupPly ? moveCode.trim() : null;
      if (!e.request(0, last)) {
        // A refused request in a match forfeits, else the board leaves thinking.
        external = null;
        reply(job, matchMode ? -1 : 0, e.getInfo(1));
      }
      return;
    }
    // start is stamped here, so time spent waiting for the worker counts against the think time.
    job.time = thinkTime;
    job.start = System.currentTimeMillis();
    synchronized (jobLock) {
      pending = job;
      // Setting stop aborts a search still running for an older job. run then sets stop again from
      // the new job's own flag.
      search.stop = true;
      jobLock.notify();
    }
  }

  // Makes the running search answer now.
  public final void stopThinking() {
    // An external engine that is thinking is asked to stop. Otherwise the built-in search is
    // stopped.
    UciEngine e = external;
    if (e != null) {
      e.stopThinking(true);
      return;
    }
    synchronized (jobLock) {
      // A job not yet taken carries its own stop flag, because run overwrites search.stop from it.
      // Even a stopped search finishes depth 1, since checkTime ignores stop during the first
      // iteration.
      if (pending != null)
        pending.stop = true;
      search.stop = true;
    }
  }

  @Override
  public void run() {
    for (;;) {
      Job job;
      synchronized (jobLock) {
        // Waits until a job arrives or unloadEngine clears running. An interrupt ends the thread.
        while (running && pending == null) {
          try {
            jobLock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (!running)
          return;
        job = pending;
        pending = null;
        // This clears the stop that think set to end the previous search, unless this job was
        // itself stopped.
        search.stop = job.stop;
      }
      int m = search.go(job.pos, job.time, job.start);
      // The answer always goes through reply, which drops it if a newer think has started
      // meanwhile.
      reply(job, m, search.status());
    }
  }

  // Posts the answer to the UI thread, making the move there first. move -1 resigns.
  private final void reply(final Job job, final int move, final String message) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // A job id that no longer matches means a newer think or a later request has superseded
        // this answer.
        if (job.id != jobId)
          return;
        // 0xffff stands for a resignation, 0 for no move. A move is played only if the game still
        // has the searched hash and the move is legal there.
        int code = move < 0 ? 0xffff : 0;
        String san = null;
        synchronized (game) {
          if (move > 0 && game.hash == job.hash) {
            int[] list = new int[256];
            int cnt = game.legal(list);
            if (contains(list, cnt, move)) {
              // Castling and en-passant flags are passed on with the move, as replyFlags encodes
              // them.
              code = replyFlags(move);
              san = play(move, list, cnt);
            }
          }
        }
        view.handleMove(code, san, message);
      }
    });
  }

  // ---- External engines ----

  public final void loadEngine(String path, int stage, String host, int port) {
    // Stage 2 fills the second slot, and any other stage the first. The engine replaced in that
    // slot is quit.
    UciEngine e = new UciEngine(context, this, handler, path, stage, host, port);
    UciEngine old;
    if (stage == 2) {
      old = engineTwo;
      engineTwo = e;
    } else {
      old = engineOne;
      engineOne = e;
    }
    if (old != null)
      old.quit();
    // Any stage other than 0 is a match; leaving match mode goes back to the first engine.
    matchMode = stage != 0;
    if (!matchMode)
      useTwo = false;
    // The new engine gets a new game and the whole game so far.
    view.resetAnalysisState();
    e.begin();
  }

  // Quits the external engines; exiting also ends the built-in engine's thread.
  public final void unloadEngine(boolean exiting) {
    // The fields are cleared before the engines are quit, so think and stopThinking stop using
    // them at once.
    UciEngine one = engineOne, two = engineTwo;
    engineOne = engineTwo = null;
    useTwo = matchMode = false;
    external = null;
    if (one != null)
      one.quit();
    if (two != null)
      two.quit();
    if (exiting) {
      // The worker sees running false once it wakes, and stop aborts any search in progress.
      synchronized (jobLock) {
        running = false;
        search.stop = true;
        jobLock.notify();
      }
    }
  }

  public final UciEngine currentEngine() {
    return useTwo ? engineTwo : engineOne;
  }

  public final void selectEngine(boolean one) {
    useTwo = !one;
  }

  // 1 starts analysis in free play, 2 cancels it.
  public final void requestAnalysis(int type) {
    // Does nothing when no engine is loaded in the selected slot.
    UciEngine e = currentEngine();
    if (e != null)
      e.request(type, null);
  }

  // Called by UciEngine with the engine's move (coordinates or SAN); returns its name.
  public final String applyMove(String move) {
    // A UCI reply comes without "bestmove", as "e2e4 ponder e7e5": the first word is the move.
    String[] words = move.trim().split("\\s+");
    // Only the first word is parsed, so anything after it, such as a ponder move, is ignored. An
    // illegal move returns null and leaves replyCode and replySan as they were.
    synchronized (game) {
      int[] list = new int[256];
      int cnt = game.legal(list);
      int m = game.parse(words[0], list, cnt);
      if (m == 0)
        return null;
      // Saved for message 3000, which hands this move and its flags to the view.
      replyCode = replyFlags(m);
      String san = play(m, list, cnt);
      replySan = san;
      return san;
    }
  }

  public final String getSearchCommand(boolean analyze, boolean uci) {
    return view.buildEngineCommand(analyze, uci, !useTwo);
  }

  public final String getPonderCommand(String move, String ponder) {
    return view.buildPonderCommand(move, ponder);
  }

  /**
   * 101 and 102 report engine 1 or 2 as loaded, 1000 to 1002 pass output with channel 0 to 2, 22
   * shows a toast, 2000 ends thinking with the resign code 0xffff, 3000 delivers the move stored
   * by applyMove, and 4000 reports no move.
   */
  private final void dispatch(Message msg) {
    int what = msg.what;
    String text = msg.obj instanceof String ? (String) msg.obj : null;
    if (what == 101 || what == 102) {
      view.onEngineLoaded(what - 100);
    } else if (what >= 1000 && what <= 1002) {
      view.showEngineOutput(text, what - 1000);
    } else if (what == 22) {
      if (text != null)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    } else if (what == 2000) {
      external = null;
      view.handleMove(0xffff, null, text != null ? text : "");
    } else if (what == 3000) {
      external = null;
      view.handleMove(replyCode, replySan, text != null ? text : "");
    } else if (what == 4000) {
      view.handleMove(0, null, "");
    }
  }

  // ---- Helpers ----

  // Makes a legal move on the game board, records it and returns its name.
  private final String play(int m, int[] list, int cnt) {
    // The name is built before make, because SAN needs the position the move is played from.
    String san = game.san(m, list, cnt);
    int idx = game.ply - setupPly;
    // Growth doubles the array: idx equals history.length here, so the new size is twice the old.
    if (idx >= history.length) {
      int[] h = new int[idx * 2];
      System.arraycopy(history, 0, h, 0, history.length);
      history = h;
    }
    // Replaying the recorded move keeps the later history. For example, after going back to index
    // 3 with historyLen 6, the same move keeps 6, while a different move cuts it to 4.
    if (idx >= historyLen || history[idx] != m)
      historyLen = idx + 1;
    history[idx] = m;
    game.make(m);
    noteMove(m);
    sync();
    return san;
  }

  /**
   * Out-of-range plies and a missing name array are ignored.
   */
  private final void nameMove(int at, String name) {
    String[] names = view.moveNames;
    if (names != null && at >= 0 && at < names.length)
      names[at] = name;
  }

  private final void noteMove(int m) {
    // Example: a queen promotion from e7 (85) to e8 (95) has type 6; "nb?r?q".charAt(5) is 'q',
    // giving " e7e8q".
    int from = m & 127, to = (m >>> 7) & 127, type = (m >>> 14) & 15;
    lastFrom = squareCode(from);
    lastTo = squareCode(to);
    moveCode = " " + squareName(from) + squareName(to) + (type != 0 ? "nb?r?q".charAt(type - 1) : ' ');
  }

  private final void clearLastMove() {
    lastFrom = lastTo = 0;
    moveCode = "      ";
  }

  /**
   * Must follow every change of game, or the public copies go stale.
   */
  private final void sync() {
    flags = game.flags;
    ply = game.ply;
    halfMoveClock = game.half;
  }

  private static int replyFlags(int m) {
    // Castling gives 0x40000000 and en passant gives 0x80000000, which is negative as an int; all
    // other moves give 0.
    return (m & CASTLE) != 0 ? 0x40000000 : (m & EP) != 0 ? 0x80000000 : 0;
  }

  private static boolean contains(int[] list, int cnt, int m) {
    for (int i = 0; i < cnt; i++)
      if (list[i] == m)
        return true;
    return false;
  }

  // 10x12 square to (rank << 8) | file.
  private static int squareCode(int s) {
    // Example: e4 is square 55; rank 55 / 10 - 2 = 3 and file 55 % 10 - 1 = 4 give 0x304.
    return ((s / 10 - 2) << 8) | (s % 10 - 1);
  }

  static String squareName(int s) {
    // Example: 55 gives 'a' + 4 = 'e' and '1' + 3 = '4', so "e4".
    return "" + (char) ('a' + s % 10 - 1) + (char) ('1' + s / 10 - 2);
  }

  // ---- Position: board, move generation, make/unmake, notation ----

  static final class Pos {
    /**
     * Board square = 21 + rank * 10 + file, so a1 is 21 and h8 is 98. Rows 0, 1, 10 and 11 and
     * columns 0 and 9 hold OFF.
     */
    final byte[] sq = new byte[120];
    /**
     * flags: bits 0 to 3 hold the en-passant file (15 = none), bits 4 to 7 the castling rights,
     * and 0x100 is set when black is to move. half is the fifty-move clock in plies.
     */
    int flags, half, ply;
    long hash;
    /**
     * Index 0 is the white king's square and index 1 the black king's; make and unmake keep them
     * current.
     */
    final int[] kings = new int[2];
    // hashes[i] is the position before move i; undo holds what unmake needs.
    int n;
    /**
     * Both stacks hold n entries; make doubles them when they are full.
     */
    long[] hashes = new long[512];
    /**
     * Each entry packs the captured piece in the low byte, flags from bit 8 and half from bit 20.
     */
    long[] undo = new long[512];

    // Copies another position, with the positions before it for repetitions.
    void load(Pos o) {
      // Only hashes is copied, not undo, so the copy can only unmake moves made on it after this
      // load.
      System.arraycopy(o.sq, 0, sq, 0, 120);
      flags = o.flags;
      half = o.half;
      ply = o.ply;
      hash = o.hash;
      kings[0] = o.kings[0];
      kings[1] = o.kings[1];
      n = o.n;
      // Makes sure at least 256 more plies fit before make has to grow the arrays.
      if (hashes.length < n + 256) {
        hashes = new long[n + 512];
        undo = new long[n + 512];
      }
      System.arraycopy(o.hashes, 0, hashes, 0, n);
    }

    boolean parseFen(String fen) {
      if (fen == null)
        return false;
      // Between two and six fields are accepted. Missing castling and en-passant fields mean none,
      // and a missing clock means 0.
      String[] f = fen.trim().split("\\s+");
      if (f.length < 2 || f.length > 6)
        return false;
      // Every square is reset first: inner squares to empty, the border to OFF.
      for (int i = 0; i < 120; i++) {
        int r = i / 10, c = i % 10;
        sq[i] = (byte) (r >= 2 && r <= 9 && c >= 1 && c <= 8 ? 0 : OFF);
      }
      // The FEN lists ranks from the eighth down, so rank starts at 7 and each '/' must close a
      // full rank of 8.
      int rank = 7, file = 0, wk = 0, bk = 0;
      for (int i = 0; i < f[0].length(); i++) {
        char ch = f[0].charAt(i);
        if (ch == '/') {
          if (file != 8 || rank == 0)
            return false;
          rank--;
          file = 0;
        } else if (ch >= '1' && ch <= '8') {
          file += ch - '0';
          if (file > 8)
            return false;
        } else {
          // The index in this string is the type constant itself. The '?' entries are rejected, so
          // a literal '?' is not a piece.
          int type = "PNB?R?Q?K".indexOf(Character.toUpperCase(ch));
          if (type < 0 || ch == '?' || file >= 8)
            return false;
          int color = Character.isUpperCase(ch) ? WHITE : BLACK;
          if (type == PAWN && (rank == 0 || rank == 7))
            return false;
          // Example: a piece in FEN rank 0 at file 4 lands on 21 + 0 + 4 = 25, e1.
          int s = 21 + rank * 10 + file++;
          sq[s] = (byte) (color | type);
          if (type == KING) {
            if (color == WHITE) {
              wk++;
              kings[0] = s;
            } else {
              bk++;
              kings[1] = s;
            }
          }
        }
      }
      // After the last rank, all 8 files must be filled, with exactly one king per side.
      if (rank != 0 || file != 8 || wk != 1 || bk != 1)
        return false;
      if (f[1].equals("w"))
        flags = 0;
      else if (f[1].equals("b"))
        flags = 0x100;
      else
        return false;
      if (f.length > 2 && !f[2].equals("-")) {
        for (int i = 0; i < f[2].length(); i++) {
          int k = "KQkq".indexOf(f[2].charAt(i));
          if (k < 0)
            return false;
          // The letter's index in "KQkq" gives the bit; for example 'q' is index 3, giving 0x80.
          flags |= 0x10 << k;
        }
      }
      // Rights need the king and rook on their squares.
      if (sq[25] != (WHITE | KING))
        flags &= ~0x30;
      // Each right also needs its rook at home, in addition to the king check above.
      if (sq[28] != (WHITE | ROOK))
        flags &= ~0x10;
      if (sq[21] != (WHITE | ROOK))
        flags &= ~0x20;
      if (sq[95] != (BLACK | KING))
        flags &= ~0xc0;
      if (sq[98] != (BLACK | ROOK))
        flags &= ~0x40;
      if (sq[91] != (BLACK | ROOK))
        flags &= ~0x80;
      boolean white = (flags & 0x100) == 0;
      int ep = 15;
      if (f.length > 3 && !f[3].equals("-")) {
        String e = f[3];
        if (e.length() != 2 || e.charAt(0) < 'a' || e.charAt(0) > 'h' ||
            e.charAt(1) < '1' || e.charAt(1) > '8')
          return false;
        // Example: white to move with "d6" gives pawnSq 64 (d5). The square is kept only if a
        // black pawn is on d5 and d6 is empty; otherwise it is dropped without failing.
        int file2 = e.charAt(0) - 'a', pawnSq = (white ? 61 : 51) + file2;
        // Kept when the pawn that moved two squares is there.
        if (e.charAt(1) == (white ? '6' : '3') && sq[pawnSq] == ((white ? BLACK : WHITE) | PAWN) &&
            sq[pawnSq + (white ? 10 : -10)] == 0)
          ep = file2;
      }
      flags |= ep;
      half = 0;
      try {
        if (f.length > 4)
          half = Integer.parseInt(f[4]);
        // The full-move number must be numeric but is otherwise unused; ply only records the side
        // to move.
        if (f.length > 5)
          Integer.parseInt(f[5]);
      } catch (NumberFormatException ex) {
        return false;
      }
      if (half < 0)
        return false;
      // ply starts at 0 or 1, so its parity always matches the side to move.
      ply = white ? 0 : 1;
      n = 0;
      // The side that just moved must not be in check.
      if (attacked(kings[white ? 1 : 0], white ? WHITE : BLACK))
        return false;
      // The hash is computed last, after flags have their final en-passant and castling bits.
      hash = computeHash();
      return true;
    }

    long computeHash() {
      long h = 0;
      for (int s = 21; s <= 98; s++)
        if (sq[s] != 0 && sq[s] != OFF)
          h ^= PIECE_KEYS[sq[s]][s];
      // epKey reads flags, so it only works once the side and en-passant file are set.
      h ^= CASTLE_KEYS[(flags >> 4) & 15] ^ epKey();
      return (flags & 0x100) != 0 ? h ^ SIDE_KEY : h;
    }

    // The en-passant file counts for repetitions only when a pawn can take.
    long epKey() {
      // Without an own pawn beside the double-pushed pawn, two positions that differ only in the
      // en-passant file get the same hash, which keeps repetition counting correct.
      int f = flags & 15;
      if (f == 15)
        return 0;
      boolean white = (flags & 0x100) == 0;
      // Example: white to move with file 4 looks at the black pawn square 65 (e5) and counts only
      // if a white pawn stands on 64 or 66.
      int s = (white ? 61 : 51) + f, own = white ? WHITE | PAWN : BLACK | PAWN;
      return sq[s - 1] == own || sq[s + 1] == own ? EP_KEYS[f] : 0;
    }

    // True when square s is attacked by the given colour.
    boolean attacked(int s, int by) {
      byte[] b = sq;
      if (by == WHITE) {
        // White pawns that attack s stand one rank lower, at s-9 or s-11, and PAWN being 0 makes
        // the piece byte equal WHITE. Black pawns stand at s+9 or s+11.
        if (b[s - 9] == WHITE || b[s - 11] == WHITE)
          return true;
      } else if (b[s + 9] == BLACK || b[s + 11] == BLACK) {
        return true;
      }
      int knight = by | KNIGHT, king = by | KING;
      for (int i = 0; i < 8; i++) {
        // The first eight queen steps are also the eight king neighbours.
        if (b[s + KNIGHT_STEPS[i]] == knight || b[s + QUEEN_STEPS[i]] == king)
          return true;
      }
      int queen = by | QUEEN;
      for (int i = 0; i < 8; i++) {
        int d = QUEEN_STEPS[i], t = s + d;
        // A ray stops at the first non-empty byte, and OFF is non-empty, so rays never leave the
        // board.
        while (b[t] == 0)
          t += d;
        int p = b[t];
        // The first piece on a ray attacks if it is a queen, or a rook on the orthogonal rays (i <
        // 4), or a bishop on the diagonal ones.
        if (p == queen || p == (by | (i < 4 ? ROOK : BISHOP)))
          return true;
      }
      return false;
    }

    boolean inCheck() {
      boolean white = (flags & 0x100) == 0;
      return attacked(kings[white ? 0 : 1], white ? BLACK : WHITE);
    }

    // Pseudo-legal moves in scan order (h8 down to a1); quiet false gives captures and
    // promotions only.
    int gen(int[] list, int cnt, boolean quiet) {
      byte[] b = sq;
      boolean white = (flags & 0x100) == 0;
      int own = white ? WHITE : BLACK, opp = white ? BLACK : WHITE;
      // The en-passant target is on the sixth rank for white (71 = a6) or the third for black (41
      // = a3). For example, file 4 gives 75, e6.
      int ep = (flags & 15) == 15 ? -1 : (white ? 71 : 41) + (flags & 15);
      for (int s = 98; s >= 21; s--) {
        int p = b[s];
        if ((p & own) == 0)
          continue;
        switch (p & 15) {
        case PAWN: {
          int fwd = white ? 10 : -10, t = s + fwd;
          // White pawns promote on arrival at 91..98 and black pawns at 21..28, giving four moves
          // each.
          boolean promo = white ? t >= 91 : t <= 28;
          if (b[t] == 0) {
            // Only pawns on their home rank (31..38 for white, 81..88 for black) move two squares,
            // and both squares ahead must be empty.
            if (quiet && (white ? s <= 38 : s >= 81) && b[t + fwd] == 0)
              list[cnt++] = s | (t + fwd) << 7 | DOUBLE;
            if (promo)
              cnt = promotions(list, cnt, s | t << 7);
            else if (quiet)
              list[cnt++] = s | t << 7;
          }
          // The capture toward the h-file first.
          for (int c = t + 1; c >= t - 1; c -= 2) {
            // OFF and own pieces lack the opponent's colour bit, so only real captures pass; an
            // empty en-passant target is handled separately.
            if ((b[c] & opp) != 0) {
              if (promo)
                cnt = promotions(list, cnt, s | c << 7 | CAPTURE);
              else
                list[cnt++] = s | c << 7 | CAPTURE;
            } else if (c == ep) {
              list[cnt++] = s | c << 7 | CAPTURE | EP;
            }
          }
          break;
        }
        case KNIGHT:
          cnt = steps(list, cnt, s, KNIGHT_STEPS, opp, quiet);
          break;
        case BISHOP:
          cnt = slides(list, cnt, s, BISHOP_STEPS, opp, quiet);
          break;
        case ROOK:
          cnt = slides(list, cnt, s, ROOK_STEPS, opp, quiet);
          break;
        case QUEEN:
          cnt = slides(list, cnt, s, QUEEN_STEPS, opp, quiet);
          break;
        case KING:
          // Castling needs the king on its home square, a right for this side, and no check. Each
          // wing also needs the rook present, the squares between empty, and the two squares the
          // king crosses unattacked.
          if (quiet && s == (white ? 25 : 95) && (flags & (white ? 0x30 : 0xc0)) != 0 &&
              !attacked(s, opp)) {
            int rook = own | ROOK, kside = white ? 0x10 : 0x40;
            if ((flags & kside) != 0 && b[s + 1] == 0 && b[s + 2] == 0 && b[s + 3] == rook &&
                !attacked(s + 1, opp) && !attacked(s + 2, opp))
              list[cnt++] = s | (s + 2) << 7 | CASTLE;
            if ((flags & (kside << 1)) != 0 && b[s - 1] == 0 && b[s - 2] == 0 && b[s - 3] == 0 &&
                b[s - 4] == rook && !attacked(s - 1, opp) && !attacked(s - 2, opp))
              list[cnt++] = s | (s - 2) << 7 | CASTLE;
          }
          cnt = steps(list, cnt, s, QUEEN_STEPS, opp, quiet);
          break;
        default:
          break;
        }
      }
      return cnt;
    }

    private int promotions(int[] list, int cnt, int m) {
      // The queen comes first, so when scores tie, the queen promotion is searched and listed
      // first.
      list[cnt++] = m | QUEEN << 14;
      list[cnt++] = m | ROOK << 14;
      list[cnt++] = m | BISHOP << 14;
      list[cnt++] = m | KNIGHT << 14;
      return cnt;
    }

    private int steps(int[] list, int cnt, int s, int[] dirs, int opp, boolean quiet) {
      for (int d : dirs) {
        // OFF bytes are neither empty nor the opponent's, so off-board steps are skipped.
        int t = s + d, q = sq[t];
        if (q == 0) {
          if (quiet)
            list[cnt++] = s | t << 7;
        } else if ((q & opp) != 0) {
          list[cnt++] = s | t << 7 | CAPTURE;
        }
      }
      return cnt;
    }

    // Each ray farthest first: the capture that ends it, then the empty squares back to s.
    private int slides(int[] list, int cnt, int s, int[] dirs, int opp, boolean quiet) {
      for (int d : dirs) {
        // t ends on the first occupied or OFF square, and the quiet moves are the empty squares
        // walked back from there.
        int t = s + d;
        while (sq[t] == 0)
          t += d;
        if ((sq[t] & opp) != 0)
          list[cnt++] = s | t << 7 | CAPTURE;
        if (quiet)
          for (int u = t - d; u != s; u -= d)
            list[cnt++] = s | u << 7;
      }
      return cnt;
    }

    // Legal moves in book order: captures, then quiet checks, then the rest.
    int legal(int[] out) {
      // Each pseudo-legal move is made and unmade to test king safety and check. The three groups
      // keep generation order, and OpeningBook indices refer into this order, so changing it
      // changes what a book index picks. Callers pass arrays of 256.
      int[] all = new int[320];
      int cnt = gen(all, 0, true);
      int[] checks = new int[cnt], rest = new int[cnt];
      int k = 0, c = 0, r = 0;
      boolean white = (flags & 0x100) == 0;
      int side = white ? 0 : 1, opp = white ? BLACK : WHITE;
      for (int i = 0; i < cnt; i++) {
        int m = all[i];
        make(m);
        boolean ok = !attacked(kings[side], opp);
        // Check is tested while the move is still on the board, with the opponent to move.
        boolean check = ok && inCheck();
        unmake(m);
        if (!ok)
          continue;
        if ((m & CAPTURE) != 0)
          out[k++] = m;
        else if (check)
          checks[c++] = m;
        else
          rest[r++] = m;
      }
      System.arraycopy(checks, 0, out, k, c);
      System.arraycopy(rest, 0, out, k + c, r);
      return k + c + r;
    }

    void make(int m) {
      int from = m & 127, to = (m >>> 7) & 127;
      if (n == hashes.length) {
        hashes = Arrays.copyOf(hashes, n * 2);
        undo = Arrays.copyOf(undo, n * 2);
      }
      boolean white = (flags & 0x100) == 0;
      // En passant removes the pawn behind the target (to - 10 for white), not a piece on the
      // target, which is empty.
      int p = sq[from], capSq = (m & EP) != 0 ? to + (white ? -10 : 10) : to, cap = sq[capSq];
      // The hash and undo data are pushed before anything changes, so unmake and repeats can
      // restore and compare them.
      hashes[n] = hash;
      undo[n++] = cap | (long) flags << 8 | (long) half << 20;
      // The old en-passant key comes out now and the new one goes in at the end, because epKey
      // reads both the board and flags.
      long h = hash ^ PIECE_KEYS[p][from] ^ epKey();
      if (cap != 0) {
        h ^= PIECE_KEYS[cap][capSq];
        sq[capSq] = 0;
      }
      sq[from] = 0;
      int promo = (m >>> 14) & 15, np = promo != 0 ? (p & 0x30) | promo : p;
      sq[to] = (byte) np;
      h ^= PIECE_KEYS[np][to];
      if ((m & CASTLE) != 0) {
        // Example: white O-O moves the king 25 to 27 and the rook 28 to 26; O-O-O moves the king
        // 25 to 23 and the rook 21 to 24.
        int rf = to > from ? from + 3 : from - 4, rt = to > from ? from + 1 : from - 1;
        int rook = sq[rf];
        sq[rf] = 0;
        sq[rt] = (byte) rook;
        h ^= PIECE_KEYS[rook][rf] ^ PIECE_KEYS[rook][rt];
      }
      if ((p & 15) == KING)
        kings[white ? 0 : 1] = to;
      int epFile = (m & DOUBLE) != 0 ? to % 10 - 1 : 15;
      // The old side bit and en-passant file are dropped, and rights are cleared by either square.
      // Example: a white rook leaving h1 clears 0x10, and black is now to move (0x100).
      int nf = (flags & 0xf0 & ~(RIGHTS[from] | RIGHTS[to])) | epFile | (white ? 0x100 : 0);
      h ^= CASTLE_KEYS[(flags >> 4) & 15] ^ CASTLE_KEYS[(nf >> 4) & 15] ^ SIDE_KEY;
      flags = nf;
      // Adds the new en-passant key only when an opponent pawn can actually take.
      hash = h ^ epKey();
      // Captures and pawn moves reset the fifty-move clock to 0.
      half = (cap != 0 || (p & 15) == PAWN) ? 0 : half + 1;
      ply++;
    }

    void unmake(int m) {
      int from = m & 127, to = (m >>> 7) & 127;
      long u = undo[--n];
      hash = hashes[n];
      flags = (int) (u >>> 8) & 0x1ff;
      half = (int) (u >>> 20);
      ply--;
      boolean white = (flags & 0x100) == 0;
      int p = sq[to];
      // A promoted piece goes back as a pawn of its colour, since 0x30 keeps only the colour bits.
      if (((m >>> 14) & 15) != 0)
        p &= 0x30;
      sq[from] = (byte) p;
      int cap = (int) (u & 0xff);
      if ((m & EP) != 0) {
        sq[to] = 0;
        // For en passant, the captured pawn returns behind the target square, and the target is
        // emptied.
        sq[to + (white ? -10 : 10)] = (byte) cap;
      } else {
        sq[to] = (byte) cap;
      }
      if ((m & CASTLE) != 0) {
        int rf = to > from ? from + 3 : from - 4, rt = to > from ? from + 1 : from - 1;
        sq[rf] = sq[rt];
        sq[rt] = 0;
      }
      if ((p & 15) == KING)
        kings[white ? 0 : 1] = from;
    }

    /**
     * The en-passant key is removed before flags change. Setting half to 0 stops repeats from
     * matching any position across the null move.
     */
    void makeNull() {
      hashes[n] = hash;
      undo[n++] = (long) flags << 8 | (long) half << 20;
      hash ^= SIDE_KEY ^ epKey();
      // Flips the side to move and clears en passant; castling rights stay, so their key is
      // untouched.
      flags = (flags ^ 0x100) | 15;
      half = 0;
      ply++;
    }

    void unmakeNull() {
      // Restores the hash and flags saved by makeNull; the board was never changed.
      long u = undo[--n];
      hash = hashes[n];
      flags = (int) (u >>> 8) & 0x1ff;
      half = (int) (u >>> 20);
      ply--;
    }

    // How often the position occurred before, since the last capture or pawn move.
    int repeats() {
      // Only positions with the same side to move are compared, stepping back two at a time, and
      // no earlier than the last reset of half. Example: n 10 and half 6 compare indices 8, 6 and
      // 4.
      int c = 0;
      for (int i = n - 2; i >= 0 && i >= n - half; i -= 2)
        if (hashes[i] == hash)
          c++;
      return c;
    }

    boolean insufficient() {
      // Knights and bishops are counted; any pawn, rook or queen means mate is still possible.
      int knights = 0, light = 0, dark = 0;
      for (int s = 21; s <= 98; s++) {
        int p = sq[s];
        if (p == 0 || p == OFF || (p & 15) == KING)
          continue;
        if ((p & 15) == KNIGHT)
          knights++;
        else if ((p & 15) == BISHOP) {
          // The square-colour parity of rank plus file splits bishops by the colour they move on.
          if (((s / 10 + s % 10) & 1) != 0)
            light++;
          else
            dark++;
        } else
          return false;
      }
      // Draw when at most one minor piece is left, or when only bishops remain and all are on one
      // colour. Two knights are not a draw here.
      return knights + light + dark <= 1 || (knights == 0 && (light == 0 || dark == 0));
    }

    int status() {
      // No legal move is checked before the fifty-move rule, so a mate on the hundredth half-move
      // still counts as mate.
      if (legal(new int[256]) == 0)
        return inCheck() ? 1 : 2;
      if (half >= 100)
        return 3;
      if (insufficient())
        return 4;
      return repeats() >= 2 ? 5 : 0;
    }

    // SAN as the opening book writes it, with '+' after every check.
    String san(int m, int[] list, int cnt) {
      // list and cnt must be the legal moves of this position, because they are used to find the
      // other pieces that could reach the same target.
      StringBuilder sb = new StringBuilder(8);
      int from = m & 127, to = (m >>> 7) & 127, type = sq[from] & 15, promo = (m >>> 14) & 15;
      if ((m & CASTLE) != 0) {
        sb.append(to > from ? "O-O" : "O-O-O");
      } else {
        if (type == PAWN) {
          if ((m & CAPTURE) != 0)
            sb.append(squareName(from).charAt(0)).append('x');
        } else {
          sb.append("PNB?R?Q?K".charAt(type));
          boolean ambiguous = false, sameFile = false, sameRank = false;
          for (int i = 0; i < cnt; i++) {
            int o = list[i] & 127;
            // A rival is another square holding the same coloured piece type that has a legal move
            // to the same target.
            if (o != from && ((list[i] >>> 7) & 127) == to && sq[o] == sq[from]) {
              ambiguous = true;
              sameFile |= o % 10 == from % 10;
              sameRank |= o / 10 == from / 10;
            }
          }
          // File first, then rank, then both. For example, rooks on a1 and h1 to d1 give "Rad1",
          // and rooks on a1 and a5 to a3 give "R1a3".
          if (ambiguous) {
            if (!sameFile)
              sb.append(squareName(from).charAt(0));
            else if (!sameRank)
              sb.append(squareName(from).charAt(1));
            else
              sb.append(squareName(from));
          }
          if ((m & CAPTURE) != 0)
            sb.append('x');
        }
        sb.append(squareName(to));
        if (promo != 0)
          sb.append('=').append("PNB?R?Q".charAt(promo));
      }
      // Made and unmade only to test for check; every check gets '+', including mate.
      make(m);
      if (inCheck())
        sb.append('+');
      unmake(m);
      return sb.toString();
    }

    // Reads SAN (Nbd7, exd5, e8=Q, e8Q, O-O, 0-0, with +/# marks) or coordinates (e2e4,
    // e7e8q); returns the legal move or 0.
    int parse(String text, int[] list, int cnt) {
      String s = text.trim();
      int e = s.length();
      // Trailing check and comment marks are dropped before matching.
      while (e > 0 && "+#!?".indexOf(s.charAt(e - 1)) >= 0)
        e--;
      s = s.substring(0, e);
      // Case and zero-or-O are ignored only for castling. The three-character form means the king
      // moves to a higher square.
      String c = s.replace('0', 'O').toUpperCase();
      if (c.equals("O-O") || c.equals("O-O-O")) {
        for (int i = 0; i < cnt; i++) {
          int m = list[i];
          if ((m & CASTLE) != 0 && ((((m >>> 7) & 127) > (m & 127)) == (c.length() == 3)))
            return m;
        }
        return 0;
      }
      StringBuilder t = new StringBuilder(8);
      // Dropping separators turns "exd5" into "ed5", "e8=Q" into "e8Q" and "e2-e4" into "e2e4".
      for (int i = 0; i < s.length(); i++)
        if ("-x:=".indexOf(s.charAt(i)) < 0)
          t.append(s.charAt(i));
      int len = t.length(), promo = 0;
      // A trailing piece letter of either case is a promotion: n gives 1, b 2, r 4 and q 6,
      // matching the type constants.
      if (len >= 3) {
        int k = "nb?r?q".indexOf(Character.toLowerCase(t.charAt(len - 1)));
        if (k >= 0 && t.charAt(len - 1) != '?') {
          promo = k + 1;
          len--;
        }
      }
      if (len < 2)
        return 0;
      int type = PAWN, first = 0, fromFile = -1, fromRank = -1;
      // Four characters shaped file-rank-file-rank are coordinates and match any piece type.
      if (len == 4 && isFile(t.charAt(0)) && isRank(t.charAt(1)) && isFile(t.charAt(2)) &&
          isRank(t.charAt(3))) {
        type = -1;
        fromFile = t.charAt(0) - 'a';
        fromRank = t.charAt(1) - '1';
      } else {
        // Only uppercase letters name pieces, so a lowercase 'b' stays a file.
        int k = "PNB?R?Q?K".indexOf(t.charAt(0));
        if (k >= 0 && t.charAt(0) != '?') {
          type = k;
          first = 1;
        }
        if (len - first < 2 || len - first > 4)
          return 0;
        // Characters between the piece letter and the target are disambiguating files or ranks.
        // Example: "ed5" gives fromFile 4 for an exd5 pawn capture.
        for (int i = first; i < len - 2; i++) {
          char ch = t.charAt(i);
          if (isFile(ch))
            fromFile = ch - 'a';
          else if (isRank(ch))
            fromRank = ch - '1';
          else
            return 0;
        }
      }
      char tf = t.charAt(len - 2), tr = t.charAt(len - 1);
      if (!isFile(tf) || !isRank(tr))
        return 0;
      int to = 21 + (tr - '1') * 10 + (tf - 'a'), found = 0;
      for (int i = 0; i < cnt; i++) {
        int m = list[i], from = m & 127, mp = (m >>> 14) & 15;
        if (((m >>> 7) & 127) != to || (type >= 0 && (sq[from] & 15) != type))
          continue;
        // Without a given file, a pawn must stay on its own file, so "d5" never matches a capture
        // onto d5.
        if (fromFile >= 0 ? from % 10 - 1 != fromFile :
            type == PAWN && from % 10 != to % 10)
          continue;
        if (fromRank >= 0 && from / 10 - 2 != fromRank)
          continue;
        // A promotion without a named piece matches only the queen promotion.
        if (mp != (promo == 0 && mp != 0 ? QUEEN : promo))
          continue;
        // A second match makes the text ambiguous, and 0 is returned.
        if (found != 0)
          return 0;
        found = m;
      }
      return found;
    }

    private static boolean isFile(char c) {
      return c >= 'a' && c <= 'h';
    }

    private static boolean isRank(char c) {
      return c >= '1' && c <= '8';
    }
  }

  // ---- Search: iterative deepening alpha-beta with quiescence ----

  static final class Search {
    /**
     * Scores within MAX_PLY of MATE are mate scores, and MATE - score is the number of plies to
     * mate.
     */
    static final int MATE = 30000, INF = 32000, MAX_PLY = 64;
    /**
     * Indexed by type constant; the king has value 0 and is scored by the king tables.
     */
    private static final int[] VALUE = {100, 320, 330, 0, 500, 0, 900, 0, 0};
    // Piece-square tables by type, indexed rank * 8 + file from the piece's own side.
    private static final int[][] TABLE = new int[9][64];
    /**
     * Kings are scored from these two tables, blended by phase in evaluate.
     */
    private static final int[] KING_MIDDLE = new int[64], KING_END = new int[64];
    /**
     * Equals the non-pawn material of the start position: 2 × (640 + 660 + 1000 + 900).
     */
    private static final int FULL_PHASE = 6400;

    static {
      for (int r = 0; r < 8; r++) {
        for (int f = 0; f < 8; f++) {
          // cf and cr are the distances to the nearest side file and to the nearest back rank, and
          // c is their sum.
          int i = r * 8 + f, cf = Math.min(f, 7 - f), cr = Math.min(r, 7 - r), c = cf + cr;
          // Example: a pawn on its sixth-rank index (r 6) gets 6 × 5 + 30 = 60; a d-file pawn at r
          // 3 gets 18 + 12 = 30; one still on d2 gets -10.
          TABLE[PAWN][i] = r == 0 || r == 7 ? 0 : 6 * (r - 1) + (r == 6 ? 30 : 0) +
              (r >= 2 && r <= 4 ? (cf == 3 ? 12 : cf == 2 ? 5 : 0) : 0) + (r == 1 && cf == 3 ? -10 : 0);
          // Ranges from -15 in a corner to 15 on the four centre squares.
          TABLE[KNIGHT][i] = 5 * c - 15;
          TABLE[BISHOP][i] = 3 * c - 8;
          TABLE[ROOK][i] = (r == 6 ? 15 : 0) + (cf == 3 ? 4 : 0);
          TABLE[QUEEN][i] = 2 * c - 5;
          // In the middle game the king is best on the b or g file of its back rank (25), and
          // every rank forward costs 12.
          KING_MIDDLE[i] = r == 0 ? (cf == 1 ? 25 : cf == 0 ? 15 : cf == 2 ? 10 : 0) : -12 * r;
          KING_END[i] = 7 * c - 20;
        }
      }
    }

    /**
     * The table size is a power of two, so the slot is the hash's low 17 bits. Every store
     * replaces what was in the slot.
     */
    private static final int TT_SIZE = 1 << 17, EXACT = 0, LOWER = 1, UPPER = 2;
    /**
     * The full hash is kept and compared, so a slot collision is never taken as a hit.
     */
    private final long[] ttKey = new long[TT_SIZE];
    /**
     * Packs the move in bits 0 to 21 (DOUBLE is the highest move bit), depth capped at 127 in bits
     * 22 to 28, and the bound from bit 29.
     */
    private final int[] ttData = new int[TT_SIZE];
    /**
     * Scores stay within ±32000, which fits a short.
     */
    private final short[] ttScore = new short[TT_SIZE];

    /**
     * One move list and one score list per ply, so the recursion never shares arrays between
     * levels.
     */
    private final int[][] moves = new int[MAX_PLY + 1][320];
    private final int[][] order = new int[MAX_PLY + 1][320];
    private final int[][] killers = new int[MAX_PLY + 1][2];
    /**
     * Indexed by piece byte × 120 + target square.
     */
    private final int[] historyScore = new int[41 * 120];

    /**
     * Written by other threads; checkTime reads it every 1024 nodes.
     */
    volatile boolean stop;
    private Pos pos;
    private long deadline;
    private boolean timed, aborted;
    private int nodes, iteration;
    /**
     * Read after go returns: the best move and the score and depth of the last completed
     * iteration.
     */
    int bestMove, bestScore, depth;

    // Searches for about timeMs from start (0: two plies at once); returns the best move.
    int go(Pos p, int timeMs, long start) {
      // The Pos is searched in place and left as it was given.
      pos = p;
      nodes = 0;
      aborted = false;
      timed = timeMs > 0;
      deadline = start + timeMs;
      bestMove = 0;
      bestScore = 0;
      depth = 0;
      for (int[] k : killers)
        k[0] = k[1] = 0;
      // History scores are reduced to a quarter at the start of each search rather than cleared,
      // so older scores fade.
      for (int i = 0; i < historyScore.length; i++)
        historyScore[i] >>= 2;
      // Only the count of legal root moves is needed, to stop early when there is one or none.
      int roots = p.legal(new int[256]);
      // Without a time limit the search goes exactly two plies.
      int maxDepth = timed ? MAX_PLY - 4 : 2;
      for (int d = 1; d <= maxDepth; d++) {
        iteration = d;
        int s = alphaBeta(d, -INF, INF, 0);
        // An aborted iteration is thrown away; bestMove holds only root moves whose search
        // finished before the abort.
        if (aborted)
          break;
        bestScore = s;
        depth = d;
        // Stops when there is no choice, or when a forced mate fits within the searched depth.
        if (roots <= 1 || (Math.abs(s) > MATE - MAX_PLY && MATE - Math.abs(s) <= d))
          break;
        // Past half the time, another iteration is unlikely to finish. Example: with 1000 ms, no
        // new depth starts after 500 ms.
        if (timed && System.currentTimeMillis() - start > timeMs / 2)
          break;
      }
      return bestMove;
    }

    // Depth and score for the status line, e.g. "[6]35" or "[5]mate:2".
    String status() {
      // Example: 29997 (mate in 3 plies) gives (3 + 1) / 2 = 2, "mate:2"; -29996 gives "mate:-2".
      String score = Math.abs(bestScore) > MATE - MAX_PLY ?
          "mate:" + (bestScore > 0 ? (MATE - bestScore + 1) / 2 : -(MATE + bestScore) / 2) :
          Integer.toString(bestScore);
      return "[" + depth + "]" + score;
    }

    private void checkTime() {
      // Never aborts during depth 1, so go always has a complete first iteration and a move to
      // return.
      if (iteration > 1 && (stop || (timed && System.currentTimeMillis() >= deadline)))
        aborted = true;
    }

    private int alphaBeta(int depth, int alpha, int beta, int ply) {
      Pos p = pos;
      if (ply > 0) {
        // Below the root, any single earlier occurrence, including one from the game before the
        // search, scores as a draw.
        if (p.half >= 100 || p.repeats() > 0)
          return 0;
        if (ply >= MAX_PLY)
          return evaluate(p);
        // Mate-distance bounds: no mate can be shorter than the current ply, so a window that
        // closes returns at once.
        alpha = Math.max(alpha, -MATE + ply);
        beta = Math.min(beta, MATE - ply - 1);
        if (alpha >= beta)
          return alpha;
      }
      boolean white = (p.flags & 0x100) == 0, inCheck = p.inCheck();
      // Checks are extended by one ply, so a position in check never drops straight into quiesce.
      if (inCheck)
        depth++;
      if (depth <= 0)
        return quiesce(alpha, beta, ply);
      if ((++nodes & 1023) == 0)
        checkTime();
      if (aborted)
        return 0;
      // Even when the stored depth is too shallow for a cutoff, the stored move is still tried
      // first.
      int slot = (int) p.hash & (TT_SIZE - 1), ttMove = 0;
      if (ttKey[slot] == p.hash) {
        int data = ttData[slot], bound = data >>> 29;
        ttMove = data & ((1 << 22) - 1);
        if (ply > 0 && ((data >>> 22) & 127) >= depth) {
          int s = ttScore[slot];
          // Mate scores are stored relative to the node and converted back using the current ply.
          // Example: a stored MATE - 5 read at ply 7 becomes MATE - 12.
          s = s > MATE - MAX_PLY ? s - ply : s < -MATE + MAX_PLY ? s + ply : s;
          if (bound == EXACT || (bound == LOWER && s >= beta) || (bound == UPPER && s <= alpha))
            return s;
        }
      }
      // At the root, the previous iteration's best move is searched first.
      if (ply == 0 && bestMove != 0)
        ttMove = bestMove;
      // Null move, when the side to move has more than pawns.
      if (beta - alpha == 1 && !inCheck && depth >= 3 && hasPieces(p, white ? WHITE : BLACK) &&
          evaluate(p) >= beta) {
        // Null move, only in a null window, not in check, at depth 3 or more, with pieces besides
        // pawns, and when the static score already reaches beta. The reply is searched three plies
        // shallower.
        p.makeNull();
        int s = -alphaBeta(depth - 3, -beta, -beta + 1, ply + 1);
        p.unmakeNull();
        if (aborted)
          return 0;
        // A mate score found after a null move is not trusted, so beta is returned in its place.
        if (s >= beta)
          return s > MATE - MAX_PLY ? beta : s;
      }
      int[] list = moves[ply], sc = order[ply];
      int cnt = p.gen(list, 0, true);
      for (int i = 0; i < cnt; i++) {
        int m = list[i];
        // Order tiers: the hash or previous best move (1 << 28), then captures and promotions
        // (above 1 << 24), then the two killers, then history scores capped at 1 << 20.
        sc[i] = m == ttMove ? 1 << 28 : (m & (CAPTURE | 15 << 14)) != 0 ? captureScore(p, m) :
            m == killers[ply][0] ? 1 << 22 : m == killers[ply][1] ? (1 << 22) - 1 :
            historyScore[p.sq[m & 127] * 120 + ((m >>> 7) & 127)];
      }
      int best = -INF, bestM = 0, legal = 0, oldAlpha = alpha;
      int side = white ? 0 : 1, opp = white ? BLACK : WHITE;
      for (int i = 0; i < cnt; i++) {
        // Picks the best remaining move lazily, so a cutoff saves sorting the rest.
        int m = pick(list, sc, i, cnt);
        p.make(m);
        // gen is pseudo-legal; moves that leave the own king attacked are undone and skipped.
        if (p.attacked(p.kings[side], opp)) {
          p.unmake(m);
          continue;
        }
        legal++;
        int s;
        // The first legal move gets the full window. The rest get a null window and are searched
        // again with the full window only if they land inside it.
        if (legal == 1) {
          s = -alphaBeta(depth - 1, -beta, -alpha, ply + 1);
        } else {
          s = -alphaBeta(depth - 1, -alpha - 1, -alpha, ply + 1);
          if (s > alpha && s < beta)
            s = -alphaBeta(depth - 1, -beta, -alpha, ply + 1);
        }
        p.unmake(m);
        if (aborted)
          return 0;
        if (s > best) {
          best = s;
          bestM = m;
          // The root's best move is updated as soon as a root move finishes, which lets an aborted
          // iteration still return it.
          if (ply == 0)
            bestMove = m;
          if (s > alpha) {
            alpha = s;
            if (s >= beta) {
              // Only quiet moves that cause a cutoff become killers and gain history weight (depth
              // squared). Index by the piece now back on its from square.
              if ((m & (CAPTURE | 15 << 14)) == 0) {
                if (killers[ply][0] != m) {
                  killers[ply][1] = killers[ply][0];
                  killers[ply][0] = m;
                }
                int h = p.sq[m & 127] * 120 + ((m >>> 7) & 127);
                historyScore[h] = Math.min(historyScore[h] + depth * depth, 1 << 20);
              }
              break;
            }
          }
        }
      }
      // With no legal move, a position in check is mated at this ply, and one not in check is
      // stalemate.
      if (legal == 0)
        return inCheck ? -MATE + ply : 0;
      int bound = best >= beta ? LOWER : best > oldAlpha ? EXACT : UPPER;
      // Converted to a score relative to this node before storing, the reverse of the conversion
      // on lookup.
      int s = best > MATE - MAX_PLY ? best + ply : best < -MATE + MAX_PLY ? best - ply : best;
      ttKey[slot] = p.hash;
      ttData[slot] = bestM | Math.min(depth, 127) << 22 | bound << 29;
      ttScore[slot] = (short) s;
      return best;
    }

    private int quiesce(int alpha, int beta, int ply) {
      if ((++nodes & 1023) == 0)
        checkTime();
      if (aborted)
        return 0;
      Pos p = pos;
      // Stand pat: the static score is a lower bound, since the side to move may decline every
      // capture.
      int stand = evaluate(p);
      if (stand >= beta || ply >= MAX_PLY)
        return stand;
      if (stand > alpha)
        alpha = stand;
      int[] list = moves[ply], sc = order[ply];
      // Only captures and promotions are searched, and the ply limit above keeps the moves array
      // in range.
      int cnt = p.gen(list, 0, false);
      for (int i = 0; i < cnt; i++)
        sc[i] = captureScore(p, list[i]);
      boolean white = (p.flags & 0x100) == 0;
      int side = white ? 0 : 1, opp = white ? BLACK : WHITE, best = stand;
      for (int i = 0; i < cnt; i++) {
        int m = pick(list, sc, i, cnt);
        p.make(m);
        if (p.attacked(p.kings[side], opp)) {
          p.unmake(m);
          continue;
        }
        int s = -quiesce(-beta, -alpha, ply + 1);
        p.unmake(m);
        if (aborted)
          return 0;
        if (s > best) {
          best = s;
          if (s > alpha) {
            alpha = s;
            if (s >= beta)
              break;
          }
        }
      }
      return best;
    }

    // Most valuable victim first, then least valuable attacker; promotions count the new piece.
    private static int captureScore(Pos p, int m) {
      // Example: a pawn takes a queen, giving (1 << 24) + 900 × 16 - 10; a queen takes a pawn,
      // giving (1 << 24) + 1600 - 90. A queen promotion adds 900 × 6 / 6 × 16 = 14400.
      int victim = (m & EP) != 0 ? PAWN : p.sq[(m >>> 7) & 127] & 15;
      int s = (1 << 24) + ((m & CAPTURE) != 0 ? VALUE[victim] * 16 : 0) +
          VALUE[(m >>> 14) & 15] * ((m >>> 14) & 15) / 6 * 16;
      // The attacker's value is divided by 10, so the victim always outweighs the attacker; the
      // king counts 0.
      return s - VALUE[p.sq[m & 127] & 15] / 10;
    }

    // Moves the best remaining move to index i and returns it.
    private static int pick(int[] list, int[] sc, int i, int cnt) {
      // One step of a selection sort: swaps the best-scoring move into slot i along with its
      // score.
      int b = i;
      for (int j = i + 1; j < cnt; j++)
        if (sc[j] > sc[b])
          b = j;
      int m = list[b], s = sc[b];
      list[b] = list[i];
      sc[b] = sc[i];
      list[i] = m;
      sc[i] = s;
      return m;
    }

    /**
     * Kings and pawns do not count, which keeps the null move out of pawn endings where zugzwang
     * is common.
     */
    private static boolean hasPieces(Pos p, int color) {
      for (int s = 21; s <= 98; s++) {
        int q = p.sq[s];
        if ((q & color) != 0 && (q & 15) != PAWN && (q & 15) != KING)
          return true;
      }
      return false;
    }

    // Material and piece squares, from the side to move's view.
    static int evaluate(Pos p) {
      // Scores from white's view while scanning, then flipped for black to move at the end.
      int score = 0, phase = 0, whiteKing = 0, blackKing = 0, whiteBishops = 0, blackBishops = 0;
      for (int s = 21; s <= 98; s++) {
        int q = p.sq[s];
        if (q == 0 || q == OFF)
          continue;
        int type = q & 15, rank = s / 10 - 2, file = s % 10 - 1;
        boolean white = (q & WHITE) != 0;
        // Black pieces read the tables with the rank mirrored, so each table is written from its
        // own side's view.
        int i = (white ? rank : 7 - rank) * 8 + file;
        if (type == KING) {
          if (white)
            whiteKing = i;
          else
            blackKing = i;
          continue;
        }
        // phase is the total non-pawn material of both sides, capped at FULL_PHASE.
        if (type != PAWN)
          phase += VALUE[type];
        if (type == BISHOP) {
          if (white)
            whiteBishops++;
          else
            blackBishops++;
        }
        int v = VALUE[type] + TABLE[type][i];
        score += white ? v : -v;
      }
      phase = Math.min(phase, FULL_PHASE);
      // The king terms blend by phase. At 6400 only KING_MIDDLE counts; with only kings and pawns
      // left only KING_END counts.
      score += ((KING_MIDDLE[whiteKing] - KING_MIDDLE[blackKing]) * phase +
                (KING_END[whiteKing] - KING_END[blackKing]) * (FULL_PHASE - phase)) / FULL_PHASE;
      if (whiteBishops >= 2)
        score += 30;
      if (blackBishops >= 2)
        score -= 30;
      return (p.flags & 0x100) == 0 ? score : -score;
    }
  }
}
