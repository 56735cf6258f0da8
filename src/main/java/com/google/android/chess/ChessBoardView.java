/*
 * Implements a custom Android view that draws a chess board with its pieces, highlights, cursor,
 * move list and status text. It also coordinates user input, a ChessEngine and a ChessClock.
 * Touches, cursor moves and key codes go into handleInput, which builds a move square by square,
 * has the engine validate it, and then plays it or starts a search. Engine replies arrive through
 * handleMove into the same method, and afterMove then sets the game state, status, clocks and next
 * search. Board, flags and ply counters are mirrored from the engine by syncFromEngine, and the
 * stored six-character move codes and setup FEN become UCI or XBoard command text. The view also
 * runs engine tournaments and gauntlets, saves and restores games and settings through
 * SharedPreferences, and exports games as PGN, FEN or unicode text; toasts and dialogs requested
 * along the way are shown at the next draw.
 */
package com.google.android.chess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Custom view to render the chess board PLUS all controls.
public final class ChessBoardView extends View {

  private final Context context;
  /**
   * Null whenever speech is off; toggleSpeech and saveState read on/off from whether this is null.
   */
  private SpeechAnnouncer speech;
  /**
   * Starts true; the constructor replaces it with the result of the package-name check, and
   * checkLicense can only clear it.
   */
  private boolean licensed = true;
  /**
   * Counts draws while unlicensed; the warning text appears only once this has passed 100.
   */
  private int illegalCopyCount = 0;

  // Board orientation and options.
  private boolean whiteAtBottom, autoRotate, fullMode;
  /**
   * hidePv cuts engine output at its first double space; ponder selects hard or easy for XBoard
   * engines and enables buildPonderCommand for UCI ones.
   */
  private boolean showHints, showStartPrompt, hidePv, ponder;
  /**
   * When true, the next stage-2 engine load keeps the saved match scores instead of zeroing them.
   */
  private boolean resumingTour, useBook;
  /**
   * engineWhite is the side the engine played in a normal game and picks the PGN player names;
   * engineOneWhite tells which tournament engine has white in the current game.
   */
  private boolean engineWhite, engineOneWhite;
  /**
   * Set by onFlagFall while the engine searches; the next engine reply is then turned into a loss
   * on time. setClock clears it.
   */
  private boolean engineOutOfTime;
  /**
   * boardColor is 0 to 8 (0 is the wood texture) and pieceSet 0 to 6, both clamped by setColors
   * and setPieces.
   */
  private int boardColor, pieceSet;

  // Players, moves/comments, other game details, player clocks, etc.
  private String whitePlayer, blackPlayer;
  /**
   * Indexed by ply from 0; entries from startPly to maxPly are filled, and the array grows in
   * appendMove when a ply reaches its length.
   */
  protected String[] moveNames;
  /**
   * Parallel to moveNames; a non-null entry is written into the PGN in braces after that move.
   */
  private String[] moveComments;
  private String setupFen;
  /**
   * Non-null only after a resignation or time loss; buildPgnRecord then writes it as a comment
   * instead of a mate sign.
   */
  private String resignReason;
  /**
   * Start time of the current tournament move, used to write each move's thinking seconds into its
   * comment.
   */
  private long moveStartTime;

  // Enumerate internal states.
  private static final int ST_COMPUTER_NORMAL = 0;
  private static final int ST_COMPUTER_CALC = 1;
  private static final int ST_PROMOTION = 2; // Waiting for a promotion choice.
  private static final int ST_WHITE_WINS = 3;
  private static final int ST_BLACK_WINS = 4;
  private static final int ST_COMPUTER_DRAW = 5;
  /**
   * One of the ST_ values above; ST_COMPUTER_CALC means a search is running, so most user input is
   * refused or postponed.
   */
  private int gameState;
  /**
   * Action queued while the engine stops: 1 new game, 2 undo, 3 or more loads slot pendingAction -
   * 3. handleInput runs it when the engine's reply arrives.
   */
  private int pendingAction;

  // Internal model data.
  private byte[] boardSquares;
  /**
   * Copied from the engine: bit 0x100 is set when black is to move, bits 0x10 to 0x80 are the K,
   * Q, k, q castling rights, and the low four bits hold the en passant file, 15 meaning none.
   */
  private int boardFlags;
  /**
   * Plies played from the game's start; startPly is the ply of the setup position.
   */
  private int plyCount;
  protected int startPly;
  /**
   * Highest ply reached, kept after stepping back so moves can be replayed forward; it only grows
   * in syncFromEngine and is cut in truncateHistory.
   */
  private int maxPly;
  private int halfMoveClock;
  /**
   * Index into thinkTimesMs; level 0 has the engine play itself, 1 is free play with no engine
   * reply, and 2 uses the chess clock.
   */
  private int level;
  /**
   * Indices into controlMoves, timeBaseSeconds, incrementSeconds and delayMillis; setLevel resets
   * any that is out of range to 0.
   */
  protected int controlIndex, timeIndex, incrementIndex;
  protected int delayIndex;
  /**
   * Think time in milliseconds per level; with level 2 the clock decides instead, and levels 5 to
   * 12 match the 1/N seconds written as the PGN TimeControl.
   */
  private static final int[] thinkTimesMs =
    {500, 500, 1, 0, 500, 1000, 5000, 10000, 15000, 30000, 60000, 90000, 180000};
  /**
   * Moves per time control period; 0 means the base time covers the whole game.
   */
  private static final int[] controlMoves =
    {0, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};
  /**
   * Base clock time per timeIndex, from one minute up to two hours.
   */
  private static final int[] timeBaseSeconds =
    {60, 2*60, 3*60, 4*60, 5*60, 6*60, 7*60, 8*60, 9*60, 10*60, 15*60, 20*60,
     30*60, 40*60, 50*60, 1*60*60, 90*60, 2*60*60};
  private static final int[] incrementSeconds =
    {0, 1, 2, 5, 10, 15, 30, 60, 90};
  /**
   * Per-move delay in milliseconds per delayIndex, given to the clock of the side about to move.
   */
  private static final int[] delayMillis =
    {0, 10, 20, 50, 100, 250};

  // Image resources.
  private Drawable boardTexture; // Only used if board not flat color
  private Drawable whitePawn, whiteKnight, whiteBishop, whiteRook, whiteQueen, whiteKing;
  private Drawable blackPawn, blackKnight, blackBishop, blackRook, blackQueen, blackKing;

  // Paint items.
  private final Paint greyPaint, whitePaint, blackPaint, greenPaint, darkGreenPaint;
  private final Paint lightSquare, darkSquare, redPaint, highlightPaint;
  /**
   * Height of one text line in pixels; onSizeChanged recomputes it from the view size.
   */
  private int textStep;

  // UI elements.
  private TextView statusView;
  private TextView secondaryView;
  /**
   * Shared buffer; buildEngineCommand and buildPonderCommand each clear it before building their
   * command.
   */
  private StringBuilder engineCommand;
  /**
   * Names of the eight save slots, shown in the save and load dialogs; ensureSlotNames fills empty
   * ones.
   */
  private String[] slotNames;
  /**
   * Progress of move entry: 0 expects the from file, 1 the from rank, 2 the to file, 3 the to
   * rank.
   */
  private int inputStage;
  /**
   * fromSquare and toSquare use the 120-entry board layout: file + 21 + 10 * rank, so a1 is 21 and
   * h8 is 98.
   */
  private int fromSquare;
  private int toSquare;
  /**
   * Squares of the last move as the engine reports them: low four bits are the file and bits from
   * 8 up the rank; both 0 means none to show.
   */
  private int lastMoveFrom;
  private int lastMoveTo;
  /**
   * Last ply sent to the primary and secondary engine: -2 forces a UCI ucinewgame, -1 forces a
   * full XBoard setup, and other values allow an incremental update.
   */
  private int lastPlyMain = -2;
  private int lastPlyAlt = -2;

  private final ChessEngine engine;
  private final ChessClock clock;

  // Used for tournaments and gauntlets.
  private String[] enginePaths;
  /**
   * True for a round robin (every pair plays), false for a gauntlet (engine 0 against each other
   * one).
   */
  private boolean isTournament;
  /**
   * Indices into enginePaths of the current pairing; engineOneIndex is never greater than
   * engineTwoIndex.
   */
  private int engineTwoIndex, engineOneIndex;
  private int tourSize, gamesPlayed;
  /**
   * One line per engine, built up as each pairing's match completes and shown by
   * showTournamentResults.
   */
  private String[] tourResults;
  private int matchLength;
  private int matchGamesPlayed;
  /**
   * Match scores in half points: a win adds 2 and a draw 1 to each side.
   */
  private int scoreOne, scoreTwo;
  private String playerOneName, playerOneLabel;
  private String playerTwoName, playerTwoLabel;
  private String gameTitle;
  private String openingSuite;
  /**
   * Parallel lists of the opening suite; entry i is played by games 2i+1 and 2i+2 of each match.
   */
  private ArrayList<String> openingMoves, openingFens;

  // File names, move text, game status and message text, etc.
  private String gamesFile = "games.pgn";
  private String toursFile = "tour.pgn";
  /**
   * The moves of the game from startPly, each ply taking exactly six characters, so ply p starts
   * at (p - startPly) * 6.
   */
  private StringBuilder moveText;
  private String status;
  /**
   * Legal targets of the selected square, same encoding as lastMoveFrom, ending at the first
   * negative entry.
   */
  private int[] targetSquares;
  /**
   * Position and moves waiting for loadFromSlot codes 49 and 50.
   */
  private String pendingMoves, pendingFen;
  /**
   * String resource id shown as a toast at the next draw, then reset to 0.
   */
  private int pendingMessage;
  /**
   * Dialog shown and cleared at the next draw, so code running outside the UI thread only has to
   * store it.
   */
  private AlertDialog.Builder pendingDialog;

  // Miscellaneous.
  private float cursorX, cursorY;
  /**
   * Current piece rotation in degrees; draw animates it toward 0 or 180 when auto rotation is on.
   */
  private int rotation;

  // Start up.
  public ChessBoardView(Context context, AttributeSet attrs, int defStyle,
                        SharedPreferences settings) {
    // Paints and arrays must exist before restoreState, which replays moves into them and may
    // start an engine search.
    super(context, attrs, defStyle);

    // Store reference to application context.
    this.context = context;

    // Create all the paint items.
    blackPaint = new Paint();
    blackPaint.setAntiAlias(true);
    blackPaint.setARGB(255, 0, 0, 0);

    whitePaint = new Paint();
    whitePaint.setAntiAlias(true);
    whitePaint.setARGB(255, 255, 255, 255);

    greyPaint = new Paint();
    greyPaint.setAntiAlias(true);
    greyPaint.setARGB(255, 110, 110, 110);

    redPaint = new Paint();
    redPaint.setAntiAlias(true);
    redPaint.setARGB(255, 255, 0, 0);
    redPaint.setStyle(Paint.Style.STROKE);
    redPaint.setStrokeWidth(5);

    lightSquare = new Paint();
    lightSquare.setAntiAlias(true);
    lightSquare.setARGB(255, 251, 215, 174);

    darkSquare = new Paint();
    darkSquare.setAntiAlias(true);
    darkSquare.setARGB(255, 0, 0, 0);

    greenPaint = new Paint();
    greenPaint.setAntiAlias(true);
    greenPaint.setARGB(255, 0, 255, 0);

    darkGreenPaint = new Paint();
    darkGreenPaint.setAntiAlias(true);
    darkGreenPaint.setARGB(255, 20, 120, 20);

    highlightPaint = new Paint();
    highlightPaint.setAntiAlias(true);
    highlightPaint.setARGB(255, 0, 0, 0);
    highlightPaint.setStyle(Paint.Style.STROKE);
    highlightPaint.setStrokeWidth(5);
    // Temporary line height; onSizeChanged replaces it once the view has a size.
    textStep = 12;

    // Check for pirates...
    String p = context.getPackageName();
    // Sums the character codes of the package name; licensed stays true only for a sum of 2365.
    int total = 0;
    for (int i = 0; i < p.length(); i++) {
      total += p.charAt(i);
    }
    licensed = (total == 2365);

    // Create chess engine and clock.
    engine = new ChessEngine(context, this);
    // The engine is started before the clock because the clock is built on the engine's handler.
    engine.start();
    clock = new ChessClock(engine.handler, this);

    // Create arrays and some fields.
    moveText = new StringBuilder(100);
    // The move arrays start at 100 plies and grow in appendMove or resetMoveArrays; the board copy
    // has 120 entries like the engine's.
    engineCommand = new StringBuilder(100);
    slotNames = new String[8];
    moveNames = new String[100];
    moveComments = new String[100];
    boardSquares = new byte[120];
    targetSquares = new int[100];

    // Try to restore last session.
    if (!restoreState(settings, true)) {
      // Not able, so use default settings.
      setLevel(5);
      ponder = false;
      hidePv = false;
      showHints = true;
      whiteAtBottom = true;
      autoRotate = false;
      fullMode = false;
      showStartPrompt = true;
      useBook = true;
      boardColor = 0;
      pieceSet = 0;
      // The -1 opening argument is the one used for an ordinary new game; true lets afterMove
      // start analysis.
      resetGame(-1, true);
    }

    // Set colors and pieces.
    setColors(boardColor);
    // Colors and pieces are applied after restoreState so restored boardColor and pieceSet take
    // effect, with out-of-range values clamped to 0.
    setPieces(pieceSet);

    // Initialize fields related to drawing the board.
    rotation = 0;
    // Negative cursor coordinates keep the cursor off the board until it is first moved.
    cursorX = -10;
    cursorY = -10;
    pendingAction = 0;
    pendingMessage = 0;
    // A null enginePaths is the sign that no tournament is running.
    enginePaths = null;
  }

  // ---- Helper functions ----

  // Loads the next game in our current tournament.
  private final boolean nextTournamentGame() {
    // Advances the pairing: engine two runs through the later indices, and in a round robin engine
    // one then steps up. With four engines the order is (0,1), (0,2), (0,3), (1,2), (1,3), (2,3);
    // a gauntlet stops after (0,3).
    boolean result;
    if (++engineTwoIndex < tourSize) {
      result = true;
      resumingTour = false;
      launchCurrentEngine();
    } else if (isTournament && ++engineOneIndex < tourSize) {
      engineTwoIndex = engineOneIndex;
      // engineTwoIndex equals engineOneIndex here, so the recursive call pairs it with the next
      // index or ends the tournament.
      result = nextTournamentGame();
    } else {
      result = false;
    }
    return result;
  }

  // Starts up the first engine of the current pairing.
  private final void launchCurrentEngine() {
    // Both engines are unloaded before the pairing's first engine is loaded; loading continues in
    // onEngineLoaded stage 1.
    engine.unloadEngine(false);
    System.gc();
    String path = enginePaths[engineOneIndex];
    // The path "CfA" loads nothing and goes straight to stage 2 preparation, and "socket" connects
    // through the saved network settings.
    if (path.equals("CfA")) {
      onEngineLoaded(1);
    } else if (path.equals("socket")) {
      NetworkDialog.connectSaved(context, engine, 1);
    } else {
      engine.loadEngine(path, 1, null, 0);
    }
  }

  // Total number of games in the current tournament or gauntlet.
  private final int totalGameCount() {
    // Round robin: pairs times match length, so 4 engines with 10-game matches give 6 * 10 = 60
    // games; a gauntlet of 4 gives 3 * 10 = 30.
    return isTournament ? (tourSize * (tourSize - 1) >> 1) * matchLength
                        : (tourSize - 1) * matchLength;
  }

  // Appends the clock part of a UCI "go" command.
  private final void buildEngineCommandClock(boolean afterMove) {
    // Only level 2 reports the clocks; every other level asks for a fixed movetime from
    // thinkTimesMs.
    if (this.level == 2) {
      long w = clock.getTime(true), b = clock.getTime(false);
      engineCommand.append("wtime ");
      engineCommand.append(w);
      engineCommand.append(" btime ");
      engineCommand.append(b);
      // Increments are stored in seconds but UCI expects milliseconds, so 5 becomes 5000.
      long inc = incrementSeconds[incrementIndex] * 1000L;
      if (inc > 0) {
        engineCommand.append(" winc ");
        engineCommand.append(inc);
        engineCommand.append(" binc ");
        engineCommand.append(inc);
      }
      // movestogo is left out when the whole game is one period.
      int mtg = movesToGo(afterMove);
      if (mtg > 0) {
        engineCommand.append(" movestogo ");
        engineCommand.append(mtg);
      }
    } else {
      engineCommand.append("movetime ");
      engineCommand.append(thinkTimesMs[this.level]);
    }
  }

  // Appends the clock part of an XBoard command sequence.
  private final void appendXboardTime() {
    // XBoard time and otim are in centiseconds, hence the division of the millisecond clock values
    // by 10.
    boolean white = (boardFlags & 0x100) == 0;
    long own = clock.getTime(white) / 10L;
    long other = clock.getTime(!white) / 10L;
    engineCommand.append("time ");
    engineCommand.append(own);
    engineCommand.append("\notim ");
    engineCommand.append(other);
    engineCommand.append('\n');
  }

  // Jumps back or forward to specified ply in the current game.
  private final boolean jumpToPly(int ply) {
    boolean result;
    // Only when the engine accepts the ply is local state resynced; a refused ply leaves the view
    // untouched.
    if (this.engine.gotoPly(ply, this.setupFen)) {
      this.gameState = ST_COMPUTER_NORMAL;
      this.syncFromEngine();
      this.afterMove("", true);
      // No last-move arrow is shown after a jump, and any half-entered move is dropped.
      lastMoveTo = 0;
      lastMoveFrom = 0;
      this.inputStage = 0;
      result = true;
    } else
      result = false;
    return result;
  }

  // Displays the current tournament results.
  private final void showTournamentResults(boolean finished) {
    // The dialog is only built here; draw shows it through pendingDialog.
    StringBuilder temp = new StringBuilder(256);
    int ttl = 0;
    if (!finished) {
      ttl = R.string.tour2;
      temp.append(context.getString(R.string.results_sofar));
      temp.append(':');
      temp.append('\n');
    } else {
      ttl = R.string.tour1;
      temp.append(context.getString(R.string.games_played));
      temp.append(':');
      temp.append(' ');
      temp.append(gamesPlayed);
      temp.append('\n');
    }
    for (int i = 0; i < tourSize; i++) {
      if (tourResults[i] != null) {
        temp.append('\n');
        temp.append(tourResults[i]);
      }
    }
    // Stored rather than shown so it appears on the UI thread at the next draw.
    pendingDialog = new AlertDialog.Builder(this.context);
    pendingDialog.setTitle(ttl).
      setMessage(temp.toString()).setPositiveButton(R.string.okay,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
          } // do nothing.
        });
  }

  /**
   * Choosing a slot saves at once into that slot's own preferences file.
   */
  private final void showSaveDialog() {
    new AlertDialog.Builder(this.context).setTitle(R.string.save_game_mem).
      setItems(this.slotNames,
         new DialogInterface.OnClickListener() {
           @Override public void onClick(DialogInterface dialog, int which) {
             // Guards against indexes outside the eight slots.
             if ((which >= 0) && (which < slotNames.length)) {
               Toast.makeText(context, R.string.saving, Toast.LENGTH_SHORT).show();
               saveToSlot(which);
             }
           }
         }).show();
  }

  /**
   * Loading goes through loadFromSlot, which postpones the load if the engine is searching.
   */
  private final void showLoadDialog() {
    new AlertDialog.Builder(this.context).setTitle(R.string.load_game_mem).
      setItems(this.slotNames,
         new DialogInterface.OnClickListener() {
           @Override public void onClick(DialogInterface dialog, int which) {
             if ((which >= 0) && (which < slotNames.length)) {
               Toast.makeText(context, R.string.loading, Toast.LENGTH_SHORT).show();
               loadFromSlot(which);
             }
           }
         }).show();
  }

  /**
   * Both menus run only when ensureSlotNames succeeds, so every slot has a label.
   */
  public final void showSaveMenu() {
    if (this.ensureSlotNames()) {
      this.showSaveDialog();
    }
  }

  public final void showLoadMenu() {
    if (this.ensureSlotNames()) {
      this.showLoadDialog();
    }
  }

  /**
   * boardColor is read under the view's lock; the dialog itself is built outside it.
   */
  public final void showColorDialog() {
    int current;
    synchronized (this) {
      current = this.boardColor;
    }
    new AlertDialog.Builder(this.context).setTitle(R.string.board_color).
      setSingleChoiceItems(R.array.color_choice, current,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The choice takes effect immediately, before the dialog closes.
            setColors(which);
            postInvalidate();
          }
        }).show();
  }

  // Displays the piece set selection dialog.
  public final void showPieceDialog() {
    int current;
    synchronized (this) {
      current = this.pieceSet;
    }
    new AlertDialog.Builder(this.context).setTitle(R.string.piece_set).
      setSingleChoiceItems(R.array.piece_choice, current,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            setPieces(which);
            postInvalidate();
          }
        }).show();
  }

  /**
   * Choices 0 and 1 start 10- or 100-game matches, 2 opens the engine chooser in mode -4, and any
   * later choice resumes a saved tournament.
   */
  public final void showTourDialog() {
    new AlertDialog.Builder(this.context).setTitle(R.string.eng_tour).
      setItems(R.array.tour_choice,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (which <= 1)
              startEngineMatch(which);
            else if (which == 2)
              new EngineChooser(context, ChessBoardView.this, engine, -4);
            else
              resumeTournament();
          }
        }).show();
  }

  // Formats a score counted in half points.
  private final String scoreText(int halfPoints) {
    // Converts half points: 7 gives "3½", 1 gives "½", and 6 gives "3".
    int wholePoints = halfPoints >> 1;
    String result;
    if ((halfPoints & 1) == 0)
      result = "" + wholePoints;
    else if (wholePoints > 0)
      result = wholePoints + "\u00bd";
    else
      result = "\u00bd";
    return result;
  }

  // Tells the user about the opening prompt, with an option to disable it.
  private final void showOpeningPrompt() {
    // Choosing the negative button turns the start prompt off through toggleStartPrompt.
    new AlertDialog.Builder(this.context).
      setMessage(R.string.opening).setPositiveButton(R.string.show_yes,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) { }
        }).setNegativeButton(R.string.show_no,
           new DialogInterface.OnClickListener() {
             @Override public void onClick(DialogInterface dialog, int which) {
               toggleStartPrompt(true);
             }
           }).show();
  }

  // Updates the cumulative match scores.
  private final void updateScore() {
    // Runs after each engine reply in a tournament; only finished games change the score and start
    // the next game.
    switch (this.gameState) {
    case ST_WHITE_WINS:
      // A win counts 2 half points for whichever engine had that color in this game.
      if (this.engineOneWhite)
        scoreOne += 2;
      else
        scoreTwo += 2;
      this.finishGame(true);
      break;
    case ST_BLACK_WINS:
      if (this.engineOneWhite)
        scoreTwo += 2;
      else
        scoreOne += 2;
      this.finishGame(true);
      break;
    case ST_COMPUTER_DRAW:
      scoreOne++;
      scoreTwo++;
      this.finishGame(true);
      break;
    default:
      break;
    }
  }

  // Copies the board, flags and ply information from the engine.
  private final void syncFromEngine() {
    // Copies the engine's whole 120-entry board so drawing and FEN building never read the engine
    // directly.
    boardFlags = engine.flags;
    plyCount = engine.ply;
    halfMoveClock = engine.halfMoveClock;
    for (int i = 0; i < 120; i++) {
      boardSquares[i] = engine.board[i];
    }
    // maxPly only grows here, so stepping back keeps later moves available for redo.
    if (plyCount > maxPly) {
      maxPly = plyCount;
    }
  }

  // Returns the current date, optionally with time.
  @SuppressLint("SimpleDateFormat")
  private final String formatDate(boolean includeTime) {
    // Dots separate the date parts as PGN Date tags expect; the time is added only for slot
    // labels.
    return new SimpleDateFormat(includeTime ? "yyyy.MM.dd HH:mm:ss" :
                                "yyyy.MM.dd").format(new Date());
  }

  // Returns the display name of the current country.
  private final String getLocaleCountry() {
    // Used as the PGN Site tag, with "?" when there is no default locale.
    Locale locale = Locale.getDefault();
    return (locale != null) ? locale.getDisplayCountry() : "?";
  }

  // ---- Handles file menu items ----
  private final void confirmNewGame() {
    // Confirming sends KEYCODE_PLUS through handleInput, so a running search is stopped before the
    // reset.
    new AlertDialog.Builder(this.context).setMessage(R.string.new_query).
      setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (handleInput(KeyEvent.KEYCODE_PLUS, -1, null, null))
              postInvalidate();
          }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { }
          }).show();
  }

  public final void showFilesDialog() {
    // The dialog shows itself in its constructor and writes the file names back when it stops.
    new FileNamesDialog(context);
  }

  // Builds a complete PGN record of the current game.
  private final StringBuilder buildPgnRecord(String event, int round,
                                             String white, String black) {
    // Writes the seven-tag roster plus PlyCount, TimeControl, Device and, for set-up games, SetUp
    // and FEN tags, then the movetext.
    StringBuilder builder = new StringBuilder(1024);
    builder.append("[Event \"");
    builder.append(event);
    builder.append("\"]\n[Site \"");
    builder.append(getLocaleCountry());
    builder.append("\"]\n[Date \"");
    builder.append(formatDate(false));
    builder.append("\"]\n[Round \"");
    // Round 0 or less is written as "?".
    if (round > 0)
      builder.append(round);
    else
      builder.append('?');
    builder.append("\"]\n[White \"");
    builder.append(white);
    builder.append("\"]\n[Black \"");
    builder.append(black);
    builder.append("\"]\n[Result \"");
    switch (gameState) {
    case ST_WHITE_WINS:
      builder.append("1-0");
      break;
    case ST_BLACK_WINS:
      builder.append("0-1");
      break;
    case ST_COMPUTER_DRAW:
      builder.append("1/2-1/2");
      break;
    default:
      builder.append('*');
      break;
    }
    builder.append("\"]\n[PlyCount \"");
    builder.append(plyCount);
    builder.append("\"]\n[TimeControl \"");
    // Levels 5 to 12 write the fixed seconds per move of thinkTimesMs as 1/N; level 2 writes the
    // clock settings.
    switch (level) {
    case 0:
    case 1:
      builder.append("-");
      break;
    case 2:
      appendTimeControl(builder);
      break;
    case 3:
    case 4:
      builder.append("-");
      break;
    case 5:
      builder.append("1/1");
      break;
    case 6:
      builder.append("1/5");
      break;
    case 7:
      builder.append("1/10");
      break;
    case 8:
      builder.append("1/15");
      break;
    case 9:
      builder.append("1/30");
      break;
    case 10:
      builder.append("1/60");
      break;
    case 11:
      builder.append("1/90");
      break;
    case 12:
      builder.append("1/180");
      break;
    default:
      builder.append('?');
      break;
    }
    builder.append("\"]\n[Device \"");
    builder.append(Build.MODEL);
    builder.append("\"]\n");
    // A game started from a FEN needs the Setup and FEN tags for other programs to replay its
    // moves.
    if (setupFen != null && setupFen.length() > 0) {
      builder.append("[Setup \"1\"]\n[FEN \"");
      builder.append(setupFen);
      builder.append("\"]\n");
    }
    int moveNum;
    // A game set up with black to move at ply 1 starts its movetext with "1... " and the next
    // white move is number 2.
    if (startPly == 1) {
      builder.append('\n');
      moveNum = 2;
      builder.append(1);
      builder.append("... ");
    } else {
      moveNum = 1;
    }
    // Even plies are white moves and start a new line with the move number; odd plies follow on
    // the same line.
    for (int ply = startPly; ply < plyCount; ply++) {
      if ((ply & 1) == 0) {
        builder.append('\n');
        builder.append(moveNum);
        builder.append(". ");
        builder.append(moveNames[ply]);
        moveNum++;
      } else {
        builder.append(' ');
        builder.append(moveNames[ply]);
      }
      // Tournament games carry the engine status and thinking seconds here, written as a brace
      // comment.
      String comment = moveComments[ply];
      if (comment != null) {
        builder.append(' ');
        builder.append('{');
        builder.append(comment);
        builder.append('}');
      }
    }
    switch (gameState) {
    case ST_WHITE_WINS:
      if (resignReason != null) {
        builder.append(" 1-0\n  {black resigned:");
        builder.append(resignReason);
        builder.append('}');
      } else if (startPly == plyCount) {
        builder.append(" 1-0\n  {no game history}");
      } else {
        // Drops the last character written and appends '#' to mark mate before the result.
        builder.setLength(builder.length() - 1);
        builder.append("# 1-0");
      }
      break;
    case ST_BLACK_WINS:
      if (resignReason != null) {
        builder.append(" 0-1\n  {white resigned:");
        builder.append(resignReason);
        builder.append('}');
      } else if (startPly == plyCount) {
        builder.append(" 0-1\n  {no game history}");
      } else {
        builder.setLength(builder.length() - 1);
        builder.append("# 0-1");
      }
      break;
    case ST_COMPUTER_DRAW:
      builder.append(" 1/2-1/2");
      break;
    default:
      // An empty game puts the unfinished marker on its own line.
      builder.append(plyCount == 0 ? "\n*" : " *");
      break;
    }
    // The trailing blank line separates games when several records are appended to one file.
    return builder.append("\n\n");
  }

  // Appends the PGN time control of the current clock settings.
  private final void appendTimeControl(StringBuilder builder) {
    // With controlIndex 4, timeIndex 4 and incrementIndex 3 this writes "30/300+5"; a zero control
    // or increment drops that part.
    if (controlIndex > 0) {
      builder.append(controlMoves[controlIndex]);
      builder.append('/');
    }
    builder.append(timeBaseSeconds[timeIndex]);
    if (incrementIndex > 0) {
      builder.append('+');
      builder.append(incrementSeconds[incrementIndex]);
    }
  }

  // Handles keyboard and touch-screen events.
  private final synchronized boolean handleInput(int c, int f, String moveOpt,
                                                 String message) {
    // Called with a key code or square key pair (f), an engine reply (message non-null) or a menu
    // code; returns false when the input had no effect.
    boolean achieved = true;

    // During a tournament a user key with no engine message either shows the standings (Y) or ends
    // the tournament.
    if ((message == null) && (enginePaths != null)) {
      if (c == KeyEvent.KEYCODE_Y)
        this.showTournamentResults(false);
      else {
        pendingMessage = R.string.tour_term; this.clearTournament();
      }
    } else {

      // If an action was postponed while the engine was calculating, do it now.
      if ((gameState == ST_COMPUTER_CALC) &&
          (message != null) && (pendingAction > 0)) {
        // The engine has answered the stop request, so the queued action now runs in its place.
        gameState = ST_COMPUTER_NORMAL;
        // Values of 3 or more are slot loads; the load is done here and the engine's reply is
        // discarded.
        if (pendingAction >= 3) {
          loadFromSlot(pendingAction - 3);
          pendingAction = 0;
          return true;
        } else if (pendingAction == 2)
          c = KeyEvent.KEYCODE_U;
        else
          c = KeyEvent.KEYCODE_PLUS;
        pendingAction = 0;
      }

      // From here on, a message means the code is the engine's reply to a search.
      if ((this.gameState == ST_COMPUTER_CALC) && (message != null)) {

        // Set by onFlagFall: the engine ran out of time. Its board is rewound to plyCount, which
        // discards its move, and the reply is turned into a resignation (code 0xffff).
        if (engineOutOfTime) {
          this.engine.gotoPly(this.plyCount, this.setupFen);
          moveOpt = null;
          c = 0xffff;
          // Builds the resignation text from the time control string and both player names,
          // followed by the engine's message in parentheses.
          message = this.context.getString(R.string.time_control) +
                    " " + whitePlayer + " vs. " + blackPlayer + " (" + message + ")";
          engineOutOfTime = false;
        }
        else if (showHints) {
          // High bits of the reply code flag a castling or en passant move, which get a one-time
          // explanation toast.
          if ((c & 0x40000000) != 0)
            pendingMessage = R.string.explain_castling;
          else if ((c & 0x80000000) != 0)
            pendingMessage = R.string.explain_ep;
        }

        // A non-null move option is the engine's move, already played on the engine's board.
        if (moveOpt != null) {
          // The engine's move has been made, so black to move means the engine played white.
          this.engineWhite = (this.engine.flags & 0x100) != 0;
          this.lastMoveFrom = this.engine.lastFrom;
          this.lastMoveTo = this.engine.lastTo;
          this.appendMove(moveOpt);
          this.syncFromEngine();

          this.afterMove(message, true);
          // Compares references: the status text is replaced only when afterMove left the engine
          // message itself as the status.
          if (hidePv && (status == message)) {
            status = context.getString(R.string.eng_replied);
          }
        } else { // Engine made no move.
          // With no move, the engine is the side still to move.
          this.engineWhite = (this.engine.flags & 0x100) == 0;
          // Code 0xffff means the engine resigned, including the time loss set up above.
          if (c == 0xffff) {
            this.endByResign(this.engineWhite, message);
            clock.pause();
          } else
            this.afterMove(message, true);
        }
        // In a tournament every reply is checked for a finished game, which updates the scores and
        // starts the next one.
        if (enginePaths != null) {
          updateScore();
        }
      } else if (c == KeyEvent.KEYCODE_U) {
        // Undo: while searching it stops the engine and queues action 2.
        inputStage = 0;
        if (this.gameState == ST_COMPUTER_CALC) {
          pendingAction = 2; this.engine.stopThinking();
          status = context.getString(R.string.stopping);
        } else {
          pendingAction = 0;
          // Undo is refused at the setup position; the history is cut so the undone move can't be
          // replayed forward.
          if ((plyCount > startPly) &&
              engine.gotoPly(plyCount - 1, setupFen)) {
            // clearAnalysis(true) also resets the clocks to an inactive base time.
            this.clearAnalysis(true);
            this.truncateHistory(plyCount - 1, 0);
            this.syncFromEngine();
            this.afterMove(context.getString(R.string.undid), true);
            lastMoveFrom = 0;
            lastMoveTo = 0;
          } else
            status = context.getString(R.string.at_start);
        }
      } else if (c == KeyEvent.KEYCODE_SPACE)
        this.confirmNewGame();
      else if (c == KeyEvent.KEYCODE_PLUS) {
        // New game: while searching it only queues action 1 until the engine stops.
        inputStage = 0;
        if (this.gameState == ST_COMPUTER_CALC) {
          pendingAction = 1; this.engine.stopThinking();
          status = context.getString(R.string.stopping);
        } else
          this.resetGame(-1, true);
      } else if (c == KeyEvent.KEYCODE_V) {
        // V jumps back to the setup position; it is refused during a search or when already there.
        if ((this.gameState != ST_COMPUTER_CALC) && (plyCount > startPly)) {
          this.clearAnalysis(true);
          return(this.jumpToPly(startPly));
        }
        achieved = false;
      } else if (c == KeyEvent.KEYCODE_W) {
        // W steps back one ply.
        if ((this.gameState != ST_COMPUTER_CALC) && (plyCount > startPly)) {
          this.clearAnalysis(true);
          return(this.jumpToPly(plyCount - 1));
        }
        achieved = false;
      } else if (c == KeyEvent.KEYCODE_X) {
        // X means "move now" during a search, a step forward when later plies exist, and otherwise
        // asks the engine to move for the side to move.
        if (this.gameState == ST_COMPUTER_CALC) {
          status = context.getString(R.string.move_now);
          this.engine.stopThinking();
          return true;
        }
        if (plyCount < maxPly) {
          this.clearAnalysis(true);
          return(this.jumpToPly(plyCount + 1));
        }
        if (this.gameState == ST_COMPUTER_NORMAL) {
          if (plyCount == startPly) {
            // When the engine plays the very first move, the clock is started for that side.
            clock.switchSide((boardFlags & 0x100) == 0);
          }
          this.showTurnToast((this.engine.flags & 0x100) == 0);
          this.gameState = ST_COMPUTER_CALC;
          status = context.getString(R.string.thinking);
          this.updateEngineTime();
          this.engine.think(useBook);
          return true;
        }
        achieved = false;
      } else if (c == KeyEvent.KEYCODE_Y) {
        // Y jumps forward to the last recorded ply.
        if ((this.gameState != ST_COMPUTER_CALC) &&
            (plyCount < maxPly)) {
          this.clearAnalysis(true);
          return(this.jumpToPly(maxPly));
        }
        achieved = false;
      } else if (this.gameState == ST_COMPUTER_NORMAL) {
        if (c == KeyEvent.KEYCODE_DEL) {
          // DEL clears a half-entered move.
          status = "";
          inputStage = 0;
        } else if (c == KeyEvent.KEYCODE_AT) {
          // AT asks the engine to play the current side at once.
          this.showTurnToast((this.engine.flags & 0x100) == 0);
          this.gameState = ST_COMPUTER_CALC;
          status = context.getString(R.string.thinking);
          this.updateEngineTime();
          this.engine.think(useBook);
        } else if (f >= 0) {
          // A square pair arrives as file and rank keys together, so a half-entered square (stage
          // 1 or 3) is dropped first.
          if ((inputStage != 0) && (inputStage != 2)) {
            status = ""; inputStage = 0;
          }
          // The file key is handled before the rank key, in the same order as typed input.
          if (!handleKeyInput(c) ||
              !handleKeyInput(f))
            achieved = false;
        } else
          achieved = handleKeyInput(c);
      } else if (this.gameState == ST_PROMOTION) {
        // Maps the promotion key to the white piece code used in the board array; black pieces are
        // 16 higher, so a knight is 17 or 33.
        int kt = 0;
        switch (c) {
        case KeyEvent.KEYCODE_B: kt = 18; break;
        case KeyEvent.KEYCODE_N: kt = 17; break;
        case KeyEvent.KEYCODE_Q: kt = 22; break;
        case KeyEvent.KEYCODE_R: kt = 20; break;
        }
        if (kt != 0) {
          // Black is to move when flag 0x100 is set, which selects the black piece.
          if ((this.engine.flags & 0x100) != 0)
            kt += 16;
          this.playUserMove(this.engine.makeMove(fromSquare, toSquare, kt));
        } else
          achieved = false;
      } else
        achieved = false;
    }
    return achieved;
  }

  // Starts a new game from the given opening.
  private final void resetGame(int opening, boolean autoStart) {
    // Clears the last-sent plies so the next engine command starts with ucinewgame or a fresh
    // XBoard setup.
    this.resetAnalysisState();
    pendingAction = 0; setupFen = null;
    this.gameState = ST_COMPUTER_NORMAL;
    status = null;
    resignReason = null;
    this.inputStage = 0;
    lastMoveFrom = 0;
    lastMoveTo = 0;
    startPly = 0;
    maxPly = 0;
    engineWhite = false;
    moveText.setLength(0);
    for (int i = 0; i < moveNames.length; i++) {
      moveNames[i] = null;
      moveComments[i] = null;
    }
    // The engine resets first, syncFromEngine then copies its board, and afterMove sets the state;
    // autoStart false lets callers load moves before anything starts.
    engine.newGame(opening); this.syncFromEngine(); this.afterMove(null, autoStart);
    // The clock runs from the start only for level 2 with autoStart.
    setClock((level == 2) && autoStart);
  }

  // Drops all moves from the specified ply on, keeping room for extra moves.
  private final void truncateHistory(int ply, int extra) {
    // Keeps six characters per remaining ply: with startPly 0 and ply 4 the move text is cut to 24
    // characters.
    moveText.setLength((ply - startPly) * 6);
    for (int i = ply; i < maxPly; i++) {
      moveNames[i] = null;
      moveComments[i] = null;
    }
    // extra reserves plies just about to be added, so appendMove passes 1 and maxPly becomes the
    // new move's ply plus one.
    maxPly = ply + extra;
  }

  // Makes sure the move lists can hold the given number of moves and clears them.
  private final void resetMoveArrays(int size) {
    // Grows both arrays with 100 spare entries when a stored game is longer, then clears every
    // entry.
    if (size > moveNames.length) {
      moveNames = new String[size + 100];
      moveComments = new String[size + 100];
    }
    for (int i = 0; i < moveNames.length; i++) {
      moveNames[i] = null;
      moveComments[i] = null;
    }
  }

  // Loads a new FEN and starts a new game (if possible).
  private final void loadFen(String fen) {
    // The reset runs without autostart so nothing starts before the FEN is applied.
    this.resetGame(-1, false);
    if (this.setFen(fen)) {
      this.afterMove(context.getString(R.string.from_fen), true);
      setClock(level == 2);
    } else {
      // A bad FEN falls back to a normal new game and a loading error toast.
      this.resetGame(-1, true); pendingMessage = R.string.loading_error;
    }
  }

  // Sets up the board from the given FEN, or the start position if empty.
  private final boolean setFen(String fen) {
    // Null, empty or blank text means the standard start position, with setupFen left null.
    boolean result = true;
    if (fen != null) {
      fen = fen.trim();
    }
    if (fen != null && fen.length() != 0) {
      if (engine.setFen(fen)) {
        this.syncFromEngine();
        // setupFen is rebuilt from the synced board, so it is normalized and matches what buildFen
        // exports.
        setupFen = buildFen().toString();
      } else {
        result = false;
      }
    } else {
      engine.newGame(-1);
      setupFen = null;
    }
    return result;
  }

  // Sets the board and enters the specified moves (if possible).
  private final boolean setFenAndMoves(String moves, String fen,
                                       boolean engCompare) {
    boolean result;
    // The move string is split on whitespace; resetMoveArrays sizes the arrays for that many plies
    // before any are played.
    this.resetGame(-1, false);
    String[] aElem = moves.split("\\s+");
    this.resetMoveArrays(aElem.length);
    if (this.setFen(fen) && engine.playMoves(aElem, moveText)) {
      this.syncFromEngine();
      // In a tournament a suite position with black to move reselects the engine, because the
      // opening's side to move may differ from the first game's.
      if (engCompare && (boardFlags & 0x100) != 0) {
        engine.selectEngine(engineOneWhite);
      }
      this.afterMove(context.getString(R.string.from_pgn), true);
      setClock(level == 2);
      result = true;
    } else {
      // A failed load ends any tournament, since enginePaths is cleared before the reset.
      enginePaths = null;
      this.resetGame(-1, true);
      result = false;
    }
    return result;
  }

  public final void dragBy(float dx, float dy) {
    // The cursor moves one square per step on the board and 16 pixels per step elsewhere.
    int width = getWidth();
    int height = getHeight();
    int square = ((width < height) ? width : height) >>> 3;
    int board = square << 3;
    int step = (0.0f <= cursorX) && (cursorX < board) &&
               (0.0f <= cursorY) && (cursorY < board) ? square : 16;
    synchronized (this) {
      cursorX += step * dx;
      cursorY += step * dy;
      // Keeps the cursor inside the view; cursorX ends between 0 and width - 1.
      if (cursorX < 0.0f)
        cursorX = 0.0f;
      else if (cursorX >= width)
        cursorX = width - 1;
      if (cursorY < 0.0f)
        cursorY = 0.0f;
      else if (cursorY >= height)
        cursorY = height - 1;
    }
    this.postInvalidate();
  }

  // Gives every empty save slot a default name.
  private final synchronized boolean ensureSlotNames() {
    // Gives each unnamed slot a label such as "3:"; it returns false only for an empty slot array.
    boolean result;
    if (slotNames.length > 0) {
      for (int i = 0; i < 8; i++)
        if (slotNames[i] == null)
          slotNames[i] = i + ":";
      result = true;
    } else
      result = false;
    return result;
  }

  /**
   * Starts itself in its constructor; it is used when a restored game expects an engine search
   * while an external engine is still loading.
   */
  private class EngineWaitThread extends Thread {
    EngineWaitThread() {
      super();
      this.start();
    }

    @Override public void run() {
      // Wait up to two seconds for the external engine to become ready.
      for (int i = 0; i < 10; i++) {
        // Polls every 200 ms, ten times at most; exceptions are ignored and the loop keeps
        // waiting.
        try {
          UciEngine info = engine.currentEngine();
          if ((info != null) && info.isReady())
            break;
          Thread.sleep(200);
        } catch (Exception ex) { }
      }
      // The search is requested after the wait even if the engine never reported ready.
      engine.think(useBook);
    }
  }

  // Copies PGN, FEN, a unicode board or the engine analysis to the clipboard.
  public final synchronized void copyToClipboard(int type) {
    // Types 0 to 3 copy PGN, FEN, unicode board or the last analysis line; nothing is copied when
    // there is no text.
    int toastID = 0; String copyData = null;
    switch (type) {
    case 0:
      toastID = R.string.copying_pgn;
      copyData = buildPgnText();
      break;
    case 1:
      toastID = R.string.copying_fen;
      copyData = buildFen().toString();
      break;
    case 2:
      toastID = R.string.copying_uni;
      copyData = buildUnicodeBoard();
      break;
    case 3:
      toastID = R.string.copying_analysis;
      UciEngine e = engine.currentEngine();
      // Analysis can only be copied from a current UCI engine.
      if (e != null)
        copyData = e.getLastInfo();
      break;
    }
    // No toast appears when there is nothing to copy or no clipboard service.
    if (copyData != null) {
      ClipboardManager clipboard = (ClipboardManager)
                            this.context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        Toast.makeText(context, toastID, Toast.LENGTH_SHORT).show();
        clipboard.setText(copyData);
      }
    }
  }

  // Returns the PGN, FEN, unicode board or engine analysis text.
  private final String exportText(int type) {
    // Same choices as copyToClipboard, returning null for an unknown type or no analysis.
    String text;
    switch (type) {
    case 0:
      text = buildPgnText();
      break;
    case 1:
      text = buildFen().toString();
      break;
    case 2:
      text = buildUnicodeBoard();
      break;
    case 3:
      UciEngine e = engine.currentEngine();
      text = (e != null) ? e.getLastInfo() : null;
      break;
    default:
      text = null;
      break;
    }
    return text;
  }

  // Saves the current game in the specified slot.
  private final synchronized void saveToSlot(int which) {
    // Each slot has its own preferences file, "file0" to "file7", holding a game without settings.
    SharedPreferences settings =
      context.getSharedPreferences("file" + which, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // commit writes synchronously; the slot label is set only after the write.
    this.saveState(editor, false); editor.commit();
    slotNames[which] = which + ": " + formatDate(true);
  }

  // Loads a game from the specified slot (0-7), the pending FEN (49), the
  // pending moves and FEN (50), or the clipboard as PGN (51) or FEN (52).
  public final synchronized void loadFromSlot(int which) {
    // During a search the load is queued as pendingAction which + 3 and replayed when the engine
    // answers.
    if (this.gameState == ST_COMPUTER_CALC) {
      inputStage = 0;
      pendingAction = which + 3;
      engine.stopThinking();
      status = context.getString(R.string.stopping);
    } else if (which == 49) {
      // 49 loads only pendingFen, 50 loads pendingMoves from pendingFen.
      loadFen(pendingFen);
    } else if (which == 50) {
      if (!setFenAndMoves(pendingMoves, pendingFen, false)) {
        pendingMessage = R.string.loading_error;
      }
    } else if (which >= 51) {
      // 51 parses the clipboard as PGN and 52 as FEN; an empty clipboard does nothing.
      ClipboardManager clipboard = (ClipboardManager)
        context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null && clipboard.hasText()) {
        if (which == 51) {
          // PgnLoader does its own loading, so the method returns before the redraw.
          new PgnLoader(context, this, true, clipboard.getText().toString(),
                        null, null, 0);
          return;
        }
        if (which == 52) {
          loadFen(clipboard.getText().toString());
        }
      }
    } else {
      // Try to restore state from slot (but leave settings unchanged).
      SharedPreferences settings = context.getSharedPreferences("file" + which, Context.MODE_PRIVATE);
      // A slot that fails to restore, including an empty or old-format one, leaves a fresh game
      // and an error toast.
      if (!restoreState(settings, false)) {
        this.resetGame(-1, true); pendingMessage = R.string.loading_error;
      }
    }
    this.postInvalidate();
  }

  // Returns (if possible) the short name (0), full name (1) or command (2) of the current engine.
  private String getEngineName(int type) {
    // With no UCI engine current, types 0 and 1 return fixed names and type 2 returns null.
    UciEngine uci = this.engine.currentEngine();
    return (uci == null) ?
            (type == 0 ? "CfA" : (type == 1 ? "Chess for Android" : null)) :
            uci.getInfo(type);
  }

  // ------- Tournament stuff -------

  // Sets up a match of 10 or 100 games.
  private final synchronized void startEngineMatch(int choice) {
    // Choice 0 gives 10-game matches and any other choice 100.
    this.matchLength = (choice == 0) ? 10 : 100;
    new EngineChooser(context, this, engine, 3);
  }

  // Stores (or clears) the tournament state.
  private final void saveTournament(boolean backup) {
    // The tour file is cleared first, so saving with backup false erases a saved tournament.
    SharedPreferences settings = context.getSharedPreferences("tour", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.clear();
    if (backup) {
      editor.putInt("mt", tourSize);
      editor.putInt("tc", gamesPlayed);
      editor.putInt("t1", engineOneIndex);
      editor.putInt("t2", engineTwoIndex);
      for (int i = 0; i < tourSize; i++) {
        // Engine paths and result lines are stored per index, so loadTournament rebuilds the
        // arrays from tourSize.
        editor.putString("dpath" + i, enginePaths[i]);
        editor.putString("repos" + i, tourResults[i]);
      }
      editor.putInt("maE", matchLength);
      editor.putInt("maC", matchGamesPlayed);
      editor.putBoolean("maF", isTournament);
      editor.putInt("sco1", scoreOne);
      editor.putInt("sco2", scoreTwo);
      editor.putString("suite", openingSuite);
    }
    editor.commit();
  }

  /**
   * Lets the user edit the games and tournament file names; they are written back when the dialog
   * stops.
   */
  private class FileNamesDialog extends Dialog implements View.OnClickListener {
    private EditText gamesInput;
    private EditText toursInput;

    public FileNamesDialog(Context context) {
      super(context);
      // Showing the dialog triggers onCreate, which fills both fields with the current names.
      this.show();
    }

    @Override public void onClick(View v) {
      switch (v.getId()) {
      case R.id.f_done:
        dismiss();
        break;
      default:
        break;
      }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(R.layout.files);
      gamesInput = (EditText) findViewById(R.id.f_games);
      toursInput = (EditText) findViewById(R.id.f_tours);
      gamesInput.setText(gamesFile);
      toursInput.setText(toursFile);
      ((Button) findViewById(R.id.f_done)).setOnClickListener(this);
    }

    /**
     * The fields are null until onCreate has run; only then are the names copied back.
     */
    @Override public void onStop() {
      if ((gamesInput != null) && (toursInput != null)) {
        gamesFile = gamesInput.getText().toString();
        toursFile = toursInput.getText().toString();
      }
    }
  }

  // Plays the next game in the match (e.g. after finishing the previous one).
  private final void finishGame(boolean gameEnded) {
    // gameEnded is true after a finished game and false when the first game of a pairing is about
    // to start.
    if (gameEnded) {
      try {
        String header, tour;
        if (this.isTournament)
          header = "Chess for Android Tournament";
        else
          header = "Chess for Android Gauntlet";
        // The names are ordered by color so the PGN White and Black tags are correct.
        if (this.engineOneWhite) // Normal order.
          tour = buildPgnRecord(header, this.gamesPlayed,
                               playerOneName, playerTwoName).toString();
        else
          tour = buildPgnRecord(header, this.gamesPlayed,
                               playerTwoName, playerOneName).toString();
        // The tournament record is appended to the tours file; any write error is ignored.
        File file = new File(Environment.getExternalStorageDirectory(),
                             this.toursFile);
        try (FileOutputStream saver = new FileOutputStream(file, true)) {
          saver.write(tour.getBytes());
        }
      } catch (Exception e) { }
      // When the pairing's last game is done, both engines' result lines get the match score.
      if (matchGamesPlayed == matchLength) {
        if (tourResults[engineOneIndex] == null)
          tourResults[engineOneIndex] = playerOneName;
        if (tourResults[engineTwoIndex] == null)
          tourResults[engineTwoIndex] = playerTwoName;
        // Adds " *" to engine one's line on its first pairing of a round.
        if (engineOneIndex + 1 == engineTwoIndex) {
          tourResults[engineOneIndex] += " *";
        }
        // For example, a 10-game match won 6 to 4 appends " 6" and " 4".
        tourResults[engineOneIndex] += " " + this.scoreText(scoreOne);
        tourResults[engineTwoIndex]    += " " + this.scoreText(scoreTwo);
      }
      // The state is saved after every game, so resumeTournament can continue from here.
      this.saveTournament(true);
      // Each engine is selected and its name compared with the recorded one; a mismatch ends the
      // tournament.
      engine.selectEngine(true);
      if ((playerOneName == null) ||
          !playerOneName.equals(this.getEngineName(1))) {
        status = context.getString(R.string.lost_eng1); this.clearTournament();
        this.postInvalidate();
        // Posts message 4000 to the engine handler half a second later.
        engine.handler.sendMessageDelayed(engine.handler.obtainMessage
                                          (4000, null), 500);
        return;
      }
      engine.selectEngine(false);
      if ((playerTwoName == null) ||
          !playerTwoName.equals(this.getEngineName(1))) {
        status = context.getString(R.string.lost_eng2); this.clearTournament();
        this.postInvalidate();
        engine.handler.sendMessageDelayed(engine.handler.obtainMessage
                                          (4000, null), 500);
        return;
      }
    }
    // Another game of the same pairing: the counters advance before the title is built.
    if (matchGamesPlayed < matchLength) {
      gamesPlayed++;
      matchGamesPlayed++;
      // A title looks like "A=3½ B=2½ 7/60": both labels with scores, then games played over the
      // total.
      this.gameTitle = playerOneLabel + "=" +
        this.scoreText(scoreOne) + " " + playerTwoLabel + "=" +
        this.scoreText(scoreTwo) + " " + gamesPlayed + "/" + totalGameCount();
      // Odd-numbered games give engine one white, so colors alternate.
      engineOneWhite = (matchGamesPlayed & 1) != 0;
      engine.selectEngine(!engineOneWhite); moveStartTime = System.currentTimeMillis();
      if (openingMoves != null) {
        // Games 1 and 2 use opening 0, games 3 and 4 opening 1, so each opening is played once
        // with each color.
        int index = ((matchGamesPlayed - 1) >> 1);
        // The suite is abandoned if it runs out, fails to load, or the loaded position is already
        // finished, because then no search is running.
        if ((index >= openingMoves.size()) ||
            (index >= openingFens.size()) ||
            !this.setFenAndMoves(openingMoves.get(index), openingFens.get(index),
                                 true) ||
            (this.gameState != ST_COMPUTER_CALC)) {
          status = context.getString(R.string.suite_error); this.clearTournament();
          this.postInvalidate();
          return;
        }
        // The clock starts for whichever side is to move in the suite position.
        boolean blackToMove = (boardFlags & 0x100) != 0;
        clock.switchSide(!blackToMove);
      } else {
        // 10-game matches use the normal start; longer matches pass opening number ((game - 1) /
        // 2) * 3, so each value is used for two games.
        this.resetGame((matchLength == 10) ? -1 :
                      (((matchGamesPlayed - 1) >> 1) * 3), true);
        clock.switchSide(true);
      }
    } else
      if (!this.nextTournamentGame()) {
        // The pairing was the last one: the saved state is erased, the final standings shown and
        // the tournament cleared.
        this.saveTournament(false); tourResults[engineTwoIndex - 1] += " *";
        this.showTournamentResults(true); this.clearTournament();
      }
    this.postInvalidate();
  }

  // Shows a toast naming the side to move, except in auto and free play.
  private final void showTurnToast(boolean whiteTurn) {
    // Levels 0 and 1 show no toast.
    if (this.level > 1) {
      if (whiteTurn)
        Toast.makeText(context, whiteAtBottom ? R.string.white1 : R.string.white2,
                       Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(context, whiteAtBottom ? R.string.black1 : R.string.black2,
                       Toast.LENGTH_SHORT).show();
    }
  }

  // Loads tournament state (if any): 0 none, 1 loaded, 2 loading an opening suite.
  private final int loadTournament() {
    // Returns 0 when nothing is saved, 1 when the tournament is loaded, and 2 when a saved opening
    // suite is being loaded.
    int result = 0;
    SharedPreferences settings = context.getSharedPreferences("tour", Context.MODE_PRIVATE);
    if (settings != null) {
      tourSize = settings.getInt("mt", 0);
      if (tourSize > 0) {
        gamesPlayed = settings.getInt("tc", 0);
        engineOneIndex = settings.getInt("t1", 0);
        engineTwoIndex = settings.getInt("t2", 0);
        enginePaths = new String[tourSize];
        tourResults = new String[tourSize];
        for (int i = 0; i < tourSize; i++) {
          enginePaths[i] = settings.getString("dpath" + i, null);
          tourResults[i] = settings.getString("repos" + i, null);
        }
        matchLength = settings.getInt("maE", 0);
        matchGamesPlayed = settings.getInt("maC", 0);
        isTournament = settings.getBoolean("maF", true);
        scoreOne = settings.getInt("sco1", 0);
        scoreTwo = settings.getInt("sco2", 0);
        openingSuite = settings.getString("suite", null);
        // The suite is loaded in the background with a progress dialog; resumeTournament launches
        // nothing for result 2.
        if (openingSuite != null) {
          ProgressDialog pd = ProgressDialog.show(context, openingSuite,
                                                  "Loading....", true, false);
          new PgnLoader(context, this, false, openingSuite, null, pd, -5);
          result = 2;
        } else
          result = 1;
      }
    }
    return result;
  }

  // Resumes previously saved tournament.
  public final synchronized void resumeTournament() {
    // A tournament is not resumed during a search; the user gets a toast instead.
    if (this.gameState == ST_COMPUTER_CALC) {
      pendingMessage = R.string.tour_term; this.postInvalidate();
    } else {
      if (loadTournament() == 1) {
        // resumingTour keeps the loaded match scores when the engines finish loading.
        resumingTour = true;
        launchCurrentEngine();
      }
    }
  }

  // Clears tournament data.
  private final void clearTournament() {
    // Clearing enginePaths is what ends tournament mode everywhere else in the view.
    this.enginePaths = null;
    this.playerOneLabel = this.playerTwoLabel = null;
    this.playerOneName = this.playerTwoName = null;
    this.gameTitle = null;
    this.openingSuite = null;
    this.openingFens = this.openingMoves = null;
    engine.unloadEngine(false);
  }

  // ------- Extra stuff -------

  public final synchronized int getLevel() {
    return this.level;
  }

  /**
   * Each toggle flips only when flipit is true and always returns the current value, so passing
   * false just reads it.
   */
  public final synchronized boolean toggleHints(boolean flipit) {
    if (flipit) {
      this.showHints = !this.showHints; this.postInvalidate();
    }
    return this.showHints;
  }

  // Toggle whether to speak moves and other game-status events.
  public final synchronized boolean toggleSpeech(boolean flipit) {
    // Speech is on exactly when an announcer exists; flipping creates or shuts one down.
    boolean result = speech != null;
    if (flipit) {
      result = !result; setSpeak(result);
    }
    return result;
  }

  // Toggles auto rotation.
  public final synchronized boolean toggleAutoRotate(boolean flipit) {
    if (flipit) {
      autoRotate = !autoRotate;
      this.postInvalidate();
    }
    return autoRotate;
  }

  // Toggles whether to show the opening dialog or not.
  public final synchronized boolean toggleStartPrompt(boolean flipit) {
    if (flipit) showStartPrompt = !showStartPrompt;
    return showStartPrompt;
  }

  // Toggles whether to use the opening book or not.
  public final synchronized boolean toggleBook(boolean flipit) {
    if (flipit) useBook = !useBook;
    return useBook;
  }

  // Toggles the full mode setting.
  public final synchronized boolean toggleFullMode(boolean flipit) {
    if (flipit) fullMode = !fullMode;
    return fullMode;
  }

  // Toggles whether principal variations are shown or hidden.
  public final synchronized boolean toggleHidePv(boolean flipit) {
    if (flipit) hidePv = !hidePv;
    return hidePv;
  }

  // Toggles pondering.
  public final synchronized boolean togglePonder(boolean flipit) {
    if (flipit) {
      ponder = !ponder;
      // Pondering changes the commands sent to engines, so they are resent in full.
      this.clearAnalysis(false);
    }
    return ponder;
  }

  // Toggles board orientation (without resetting, etc).
  public final synchronized boolean toggleBoardRotated(boolean flipit) {
    if (flipit) {
      whiteAtBottom = !whiteAtBottom;
      Toast.makeText(context, R.string.rotated, Toast.LENGTH_SHORT).show();
      this.postInvalidate();
    }
    return whiteAtBottom;
  }

  // Handles selection of a square on the board area.
  private final synchronized boolean selectSquare(float x, float y) {
    // Touches are ignored during a search and outside the square board area, whose side is the
    // smaller view dimension.
    int width = getWidth();
    int height = getHeight();
    int w = ((width >= height) ? height : width) >>> 3;
    int board = w << 3;
    if ((this.gameState != ST_COMPUTER_CALC) &&
        (0.0f <= x) && (x < board) && (0.0f <= y) && (y < board)) {
      // With whiteAtBottom false, both axes are mirrored so rank 1 is at the top.
      int col = (int) x / w, row = (int) y / w;
      // Example with white at the bottom: column 4 and row 6 become KEYCODE_E and KEYCODE_2, that
      // is e2.
      if ((col >= 0) && (col < 8) &&
          (row >= 0) && (row < 8)) {
        if (!whiteAtBottom) {
          col = 7 - col;
          row = 7 - row;
        }
        // Squares are entered as a file letter key followed by a rank digit key.
        return this.handleInput(KeyEvent.KEYCODE_A + col,
                                KeyEvent.KEYCODE_8 - row, null, null);
      }
    }
    return false;
  }

  // Overridable check; marks the copy as unlicensed when the values differ.
  public boolean checkLicense(int k, int m) {
    if (k != m) licensed = false;

    // Always accept.
    return true;
  }

  /**
   * The user's move is recorded and synced before any reply is requested.
   */
  private final void playUserMove(String move) {

    // User entered a move, make sure it's added to our list.
    this.appendMove(move); this.syncFromEngine();
    // Free play gives no engine reply; every other level starts a search.
    if (level == 1)
      this.afterMove(context.getString(R.string.free), true);
    else {
      gameState = ST_COMPUTER_CALC;
      status = context.getString(R.string.thinking);
      this.updateEngineTime();
      engine.think(useBook);
    }
  }

  // Method called after each move to make sure game state, status, clocks
  // and announcements are updated properly.
  private final void afterMove(String status, boolean autoStart) {
    // Game status 0 is in progress, 1 checkmate, and 2 to 5 are the draw reasons listed below.
    int result = engine.gameStatus();
    if (result == 0) {
      // In a tournament a search always runs, and with autoStart the previous move gets its status
      // and thinking seconds as a comment.
      if (enginePaths != null) {
        this.gameState = ST_COMPUTER_CALC;
        this.status = gameTitle;
        if (autoStart) {
          long now = System.currentTimeMillis();
          // For example, a status "+0.35 d12" and a 4.2-second move give the comment "+0.35 d12
          // 4.2".
          if (plyCount > 0)
            moveComments[plyCount - 1] = status + " " +
                (now - moveStartTime) / 1000.0;
          moveStartTime = now; updateEngineTime();
          this.engine.think(useBook);
        }
      } else if (level == 0) {
        // Level 0 has the engine play both sides, so a new search starts after every move.
        this.gameState = ST_COMPUTER_CALC;
        this.status = "auto " + status;
        updateEngineTime();
        this.engine.think(useBook);
      } else {
        // User's turn: the state is reset and, with autoStart, background analysis is started or
        // stopped.
        this.gameState = ST_COMPUTER_NORMAL;
        this.status = status;
        inputStage = 0;
        if (autoStart) {
          this.updateAnalysis();
        }
      }
    } else if (result == 1) { // Checkmate.
      String winner;
      // Black to move and mated means white won, which is recorded as ST_WHITE_WINS (1-0).
      if ((boardFlags & 0x100) != 0) {
        this.gameState = ST_WHITE_WINS;
        this.status = context.getString(R.string.checkmate10);
        resignReason = null;
        winner = context.getString(R.string.white_wins);
      } else {
        this.gameState = ST_BLACK_WINS;
        this.status = context.getString(R.string.checkmate01);
        resignReason = null;
        winner = context.getString(R.string.black_wins);
      }
      // The winner is announced and the clock paused because the game is over.
      this.speakStatus(winner, false);
      clock.pause();
      this.updateAnalysis();
    } else { // 2-5 are draw cases.
      // Draw reasons: 2 stalemate, 3 fifty-move rule, 4 insufficient material, 5 threefold
      // repetition.
      this.gameState = ST_COMPUTER_DRAW;
      switch (result) {
        case 2: this.status = context.getString(R.string.stalemate); break;
        case 3: this.status = context.getString(R.string.rule_50); break;
        case 4: this.status = context.getString(R.string.material); break;
        case 5: this.status = context.getString(R.string.threefold_rep); break;
        default: break;
      }
      this.speakStatus(context.getString(R.string.game_draws), false);
      clock.pause();
      this.updateAnalysis();
    }
  }

  // Handles resignations.
  private final void endByResign(boolean whiteResigned, String reason) {
    String winner;
    if (whiteResigned) {
      gameState = ST_BLACK_WINS;
      status = context.getString(R.string.white_resigned);
      winner = context.getString(R.string.black_wins);
    } else {
      gameState = ST_WHITE_WINS;
      status = context.getString(R.string.black_resigned);
      winner = context.getString(R.string.white_wins);
    }
    this.resignReason = reason;
    this.speakStatus(winner, false);
  }

  // Maps a file letter key to 'a'-'h', or 0.
  private final char columnLetter(int key) {
    // Depends on KEYCODE_A to KEYCODE_H being consecutive; any other key yields 0.
    return (key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_H) ?
           (char) ('a' + key - KeyEvent.KEYCODE_A) : 0;
  }

  // Maps a rank digit key to '1'-'8', or 0.
  private final char rowDigit(int key) {
    return (key >= KeyEvent.KEYCODE_1 && key <= KeyEvent.KEYCODE_8) ?
           (char) ('1' + key - KeyEvent.KEYCODE_1) : 0;
  }

  // Moves left in the current time control period.
  private final int movesToGo(boolean afterMove) {
    // With 40-move periods and plyCount 10 this gives 40 - 5 = 35; before a move it counts the
    // move being made, so plyCount 12 gives 40 - 6 = 34.
    int moves = controlMoves[controlIndex];
    return moves > 0 ? moves - ((afterMove ? plyCount : plyCount + 1) >>> 1) % moves : 0;
  }

  // Handles the file letter and rank digit keys that enter a move square by square.
  private final boolean handleKeyInput(int c) {
    // Returns false for a key that does not fit the current stage; only the default case also
    // resets the stage.
    boolean result = true;
    switch (inputStage) {
    // Any unexpected stage is reset to the start of move entry.
    default:
      status = ""; inputStage = 0;
      result = false;
      break;

    case 0: // Selecting from square.
      char cCol = this.columnLetter(c);
      if (cCol != 0) {
        lastMoveFrom = 0;
        lastMoveTo = 0;
        status = "" + cCol;
        // The square is built in two steps: file e gives 4 + 21 = 25, and rank 2 later adds 10,
        // giving 35.
        inputStage = 1; fromSquare = cCol - 'a' + 21;
      } else
        result = false;
      break;

    case 1: // Selecting from rank.
      char cRank = this.rowDigit(c);
      if (cRank != 0) {
        status += cRank; inputStage = 2;
        fromSquare += 10 * (cRank - '1');
        // The engine fills targetSquares so draw can highlight the legal destinations.
        this.engine.legalTargets(fromSquare, targetSquares);
      } else
        result = false;
      break;

    case 2: // Selecting to square.
      char tCol = this.columnLetter(c);
      if (tCol != 0) {
        status += tCol; inputStage = 3;
        toSquare = tCol - 'a' + 21;
      } else
        result = false;
      break;

    case 3: // Selecting to rank.
      char tRank = this.rowDigit(c);
      if (tRank != 0) {
        status += tRank;
        toSquare += 10 * (tRank - '1');

        // Verify move if possible.
        String moveOption = this.engine.makeMove(fromSquare, toSquare, 0);
        // This is a reference comparison with the engine's promotion marker: the move waits in
        // ST_PROMOTION until a piece is chosen.
        if (moveOption == engine.promotionMove) {
          // The status shows the piece letters while the dialog waits for a choice.
          this.gameState = ST_PROMOTION;
          this.status = "QRBN?";
          this.choosePromotion();
        } else if (moveOption != null) {
          this.playUserMove(moveOption);
        } else {
          // An illegal move silently resets move entry.
          status = ""; inputStage = 0;
        }
      } else
        result = false;
      break;
    }
    return result;
  }

  // Asks the user which piece to promote to.
  private final void choosePromotion() {
    // The dialog can't be cancelled, so the game never stays in ST_PROMOTION without a choice.
    new AlertDialog.Builder(this.context).setTitle(R.string.promote).
      setCancelable(false).setItems(R.array.promo_choice,
         new DialogInterface.OnClickListener() {
           @Override public void onClick(DialogInterface dialog, int which) {
             // Choices 0 to 3 send the Q, R, B and N keys, which handleInput maps to pieces.
             if (((which == 0) && handleInput(KeyEvent.KEYCODE_Q, -1, null, null)) ||
                 ((which == 1) && handleInput(KeyEvent.KEYCODE_R, -1, null, null)) ||
                 ((which == 2) && handleInput(KeyEvent.KEYCODE_B, -1, null, null)) ||
                 ((which == 3) && handleInput(KeyEvent.KEYCODE_N, -1, null, null))) {
               postInvalidate();
             }
           }
         }).show();
  }

  // Returns the king of the side to move if the last move gave check.
  private final Drawable getCheckedKing() {
    // Check is read from a trailing '+' on the last move name; the king of the side now to move is
    // returned.
    if (showHints && (plyCount > 0)) {
      String lastMove = moveNames[plyCount - 1];
      if (lastMove != null) {
        int len = lastMove.length();
        if ((len > 0) && (lastMove.charAt(len - 1) == '+'))
          return (boardFlags & 0x100) == 0 ?
                  whiteKing : blackKing;
      }
    }
    return null;
  }

  // Sets the engine think time for the move about to be searched.
  private final void updateEngineTime() {
    // For example, 300000 ms left with 35 moves to go gives 8571 ms, minus a 250 ms margin is
    // 8321; results of 350 or less become 100.
    if (level == 2) {
      int moves = movesToGo(true);
      // When the whole game is one period, the remaining time is spread as if 20 moves were left.
      int divisor = (moves == 0) ? 20 : moves;
      boolean white = (boardFlags & 0x100) == 0;
      int time = (int) (clock.getTime(white) / divisor);
      if (time > 350)
        time -= 250;
      else
        time = 100;
      engine.setThinkTime(time);
    }
  }

  // Updates the clocks after a move (delay, side switch and increment).
  private final void updateClocksAfterMove() {
    boolean white = (boardFlags & 0x100) == 0;
    // The switch charges the mover's last interval with its own delay, so the opponent's delay is
    // set after it.
    clock.switchSide(!white);
    // A delay is given only to the side now to move.
    int delay = delayMillis[delayIndex];
    if (delay > 0) {
      clock.setDelay(!white, delay);
    }
    int seconds = incrementSeconds[incrementIndex];
    int moves = controlMoves[controlIndex];
    // plyCount still counts the plies before this move, so (plyCount / 2) + 1 is the mover's move
    // number; with 40-move periods white's move at ply 78 and black's at ply 79 both earn the base
    // time again.
    if (moves > 0 && ((plyCount >>> 1) + 1) % moves == 0) {
      seconds += timeBaseSeconds[timeIndex];
    }
    if (seconds > 0) {
      clock.addTime(white, seconds * 1000L);
    }
  }

  // Builds the PGN of the current game with player names.
  private final String buildPgnText() {
    // The engine's full name fills the engine's color; the user is "Self", and level 0 names the
    // engine for both sides.
    String white, black;
    if (level == 0) {
      black = getEngineName(1);
      white = black;
    } else if (level == 1) {
      black = "Self";
      white = "Self";
    } else if (engineWhite) {
      white = getEngineName(1);
      black = "Self";
    } else {
      white = "Self";
      black = getEngineName(1);
    }
    return buildPgnRecord("Chess for Android Game", 0, white, black).toString();
  }

  // Builds the FEN of the current position.
  private final StringBuilder buildFen() {
    // Walks the ranks from 8 down to 1; base 91 is a8 in the 120-entry board and each rank is 10
    // entries lower.
    StringBuilder builder = new StringBuilder(128);
    for (int row = 0, base = 91; row < 8; row++, base -= 10) {
      int empty = 0;
      for (int col = 0; col < 8; col++) {
        char piece;
        // White pieces are codes 16 to 24 and black ones 32 to 40; any other code is an empty
        // square.
        switch (boardSquares[base + col]) {
        case 16: piece = 'P'; break;
        case 17: piece = 'N'; break;
        case 18: piece = 'B'; break;
        case 20: piece = 'R'; break;
        case 22: piece = 'Q'; break;
        case 24: piece = 'K'; break;
        case 32: piece = 'p'; break;
        case 33: piece = 'n'; break;
        case 34: piece = 'b'; break;
        case 36: piece = 'r'; break;
        case 38: piece = 'q'; break;
        case 40: piece = 'k'; break;
        default: piece = 0; break;
        }
        if (piece == 0) {
          empty++;
        } else {
          if (empty > 0) {
            // Runs of empty squares become one digit, at most 8.
            builder.append((char) ('0' + empty));
          }
          builder.append(piece);
          empty = 0;
        }
      }
      if (empty > 0) {
        builder.append((char) ('0' + empty));
      }
      if (row != 7) {
        builder.append('/');
      }
    }
    builder.append(' ');
    builder.append((boardFlags & 0x100) == 0 ? 'w' : 'b');
    builder.append(' ');
    if ((boardFlags & 0x10) != 0) builder.append('K');
    if ((boardFlags & 0x20) != 0) builder.append('Q');
    if ((boardFlags & 0x40) != 0) builder.append('k');
    if ((boardFlags & 0x80) != 0) builder.append('q');
    // "-" is written only when no castling bit is set.
    if ((boardFlags & 0xf0) == 0) builder.append('-');
    builder.append(' ');
    // The en passant square is on rank 3 when black is to move and on rank 6 when white is.
    int epFile = boardFlags & 0xf;
    if (epFile != 15) {
      builder.append((char) ('a' + epFile));
      builder.append((boardFlags & 0x100) != 0 ? '3' : '6');
    } else {
      builder.append('-');
    }
    // The fullmove number is plyCount / 2 + 1, so plyCount 3 gives move 2.
    return builder.append(' ').append(halfMoveClock).append(' ').append((plyCount >>> 1) + 1);
  }

  // Draws the current position with unicode chess symbols.
  private final String buildUnicodeBoard() {
    StringBuilder builder = new StringBuilder(90);
    for (int row = 0, base = 91; row < 8; row++, base -= 10) {
      for (int col = 0; col < 8; col++) {
        switch (boardSquares[base + col]) {
        case 16: builder.append('\u2659'); break;
        case 17: builder.append('\u2658'); break;
        case 18: builder.append('\u2657'); break;
        case 20: builder.append('\u2656'); break;
        case 22: builder.append('\u2655'); break;
        case 24: builder.append('\u2654'); break;
        case 32: builder.append('\u265f'); break;
        case 33: builder.append('\u265e'); break;
        case 34: builder.append('\u265d'); break;
        case 36: builder.append('\u265c'); break;
        case 38: builder.append('\u265b'); break;
        case 40: builder.append('\u265a'); break;
        default:
          // Empty light squares get three spaces and dark squares a shaded block; a8 counts as
          // light.
          builder.append((((row & 1) + (col & 1)) & 1) == 0 ? "   " : "\u25a7");
          break;
        }
      }
      builder.append('\n');
    }
    return builder.toString();
  }

  // Builds the command sequence that brings a UCI or XBoard engine up to date.
  public final String buildEngineCommand(boolean analyze, boolean uci, boolean primary) {
    // Builds the text for the primary or secondary engine and records the ply sent, so later calls
    // can send only what changed.
    engineCommand.setLength(0);
    int lastPly = primary ? lastPlyMain : lastPlyAlt;
    if (uci) {
      // -2 comes only from resetAnalysisState, which is what triggers ucinewgame.
      if (lastPly < -1) {
        engineCommand.append("ucinewgame\n");
      }
      if (setupFen != null && setupFen.length() != 0) {
        engineCommand.append("position fen ");
        engineCommand.append(setupFen);
      } else {
        engineCommand.append("position startpos");
      }
      if (plyCount > startPly) {
        engineCommand.append(" moves");
        // The move text is copied up to the last slot's final character; with two plies that is 11
        // characters, and the twelfth is added only when it isn't a space.
        int end = (plyCount - startPly) * 6 - 1;
        engineCommand.append(moveText, 0, end);
        char last = moveText.charAt(end);
        if (last != ' ') {
          engineCommand.append(last);
        }
      }
      // Analysis runs without limit; a normal search adds the clock or movetime part.
      if (analyze) {
        engineCommand.append("\ngo infinite\n");
      } else {
        engineCommand.append("\ngo ");
        buildEngineCommandClock(true);
        engineCommand.append('\n');
      }
      if (primary)
        lastPlyMain = plyCount;
      else
        lastPlyAlt = plyCount;
    } else {
      int end, begin;
      // A negative last ply means the XBoard engine is set up from scratch: new, pondering mode,
      // post, time control and position.
      if (lastPly < 0) {
        engineCommand.append("new\n");
        // "easy" turns pondering off; "hard" alone leaves it on.
        if (ponder)
          engineCommand.append("hard\n");
        else
          engineCommand.append("hard\neasy\n");
        engineCommand.append("post\n");
        // XBoard level takes moves per period, base time in whole minutes and increment in
        // seconds, such as "level 40 5 0".
        if (level == 2) {
          engineCommand.append("level ");
          engineCommand.append(controlMoves[controlIndex]);
          engineCommand.append(' ');
          engineCommand.append(timeBaseSeconds[timeIndex] / 60);
          engineCommand.append(' ');
          engineCommand.append(incrementSeconds[incrementIndex]);
          engineCommand.append('\n');
        } else if (thinkTimesMs[level] > 1000) {
          engineCommand.append("st ");
          engineCommand.append(thinkTimesMs[level] / 1000);
          engineCommand.append('\n');
        } else {
          engineCommand.append("st 1\n");
        }
        if (setupFen != null && setupFen.length() != 0) {
          engineCommand.append("setboard ");
          engineCommand.append(setupFen);
          engineCommand.append('\n');
        }
        if (plyCount > startPly) {
          end = (plyCount - startPly) * 6;
          begin = 0;
        } else {
          end = 0;
          begin = 0;
        }
      } else if (plyCount > startPly) {
        // Only plies since the last update are sent: plyCount 10, startPly 0 and lastPly 9 give
        // end 60 and begin 54, one move.
        end = (plyCount - startPly) * 6;
        begin = end - (plyCount - lastPly) * 6;
      } else {
        end = 0;
        begin = 0;
      }
      // Level 2 sends both clocks before every update.
      if (level == 2) {
        appendXboardTime();
      }
      if (begin < end) {
        // force keeps the engine from replying while the moves of a new setup or an analysis
        // update are fed in.
        if (lastPly < 0 || analyze) {
          engineCommand.append("force\n");
        }
        // Moves are stored in fixed-width slots; send one per line.
        boolean inMove = false;
        // Each run of non-space characters in the six-character slots is sent on its own line.
        for (int i = begin; i < end; i++) {
          char ch = moveText.charAt(i);
          if (ch != ' ') {
            engineCommand.append(ch);
            inMove = true;
          } else if (inMove) {
            engineCommand.append('\n');
            inMove = false;
          }
        }
        if (inMove) {
          engineCommand.append('\n');
        }
      }
      // The recorded ply counts the engine's coming reply, except in analysis where no reply is
      // made.
      int nextPly = plyCount + 1;
      // go is sent after a full setup or when no moves were sent; otherwise the sent move itself
      // makes the engine reply.
      if (analyze) {
        engineCommand.append("analyze\n");
        nextPly--;
      } else if (end == begin || lastPly < 0) {
        engineCommand.append("go\n");
      }
      if (primary)
        lastPlyMain = nextPly;
      else
        lastPlyAlt = nextPly;
    }
    return engineCommand.toString();
  }

  // Builds the UCI ponder command for the given move pair, if pondering.
  public final String buildPonderCommand(String move, String ponderMove) {
    // Builds the position after the engine's move and expected reply, so a UCI engine can think on
    // the opponent's time.
    String result;
    if (ponder) {
      engineCommand.setLength(0);
      if (setupFen != null && setupFen.length() != 0) {
        engineCommand.append("position fen ");
        engineCommand.append(setupFen);
      } else {
        engineCommand.append("position startpos");
      }
      engineCommand.append(" moves");
      // Unlike buildEngineCommand, all six characters of every slot are copied before the two
      // extra moves.
      int end = (plyCount - startPly) * 6;
      engineCommand.append(moveText, 0, end);
      engineCommand.append(' ');
      engineCommand.append(move);
      engineCommand.append(' ');
      engineCommand.append(ponderMove);
      engineCommand.append("\ngo ponder ");
      // false makes movestogo count the move still to be played.
      buildEngineCommandClock(false);
      engineCommand.append('\n');
      result = engineCommand.toString();
    } else {
      result = null;
    }
    return result;
  }

  public final synchronized void resetAnalysisState() {
    // -2 makes the next UCI command begin with ucinewgame.
    lastPlyAlt = -2;
    lastPlyMain = -2;
  }

  public final synchronized void clearAnalysis(boolean clearResign) {
    // -1 makes both engines get the full position again without ucinewgame.
    lastPlyAlt = -1;
    lastPlyMain = -1;
    if (clearResign) {
      resignReason = null;
      // With clearResign the clocks are also reset to an inactive base time.
      this.setClock(false);
    }
  }

  @Override public synchronized void draw(Canvas canvas) {
    super.draw(canvas);

    // Calculate values used to draw the background, board, pieces, hints,
    // highlights and text.
    int width = getWidth();
    int height = getHeight();
    // The board is square, sized by the smaller dimension, and split into eight columns of whole
    // pixels.
    int sw = (width < height ? width : height) >>> 3;
    int board = sw << 3;
    int step = textStep;
    int third = step / 3;
    int statusX, statusY, listX, listY;
    // Portrait puts the status and move list below the board; landscape puts them to its right.
    if (width < height) {
      statusX = board - step * 11;
      listY = statusY = board + step;
      listX = 2;
    } else {
      statusX = board + 2;
      statusY = board - third;
      listY = step;
      listX = statusX;
    }
    // The white and black move columns start two and seven text steps right of the move numbers.
    int cl = listX + step * 2;
    int cr = listX + step * 7;

    // Fill the entire canvas (not only the board), and draw board.
    canvas.drawPaint(blackPaint);
    Paint white;
    // Board color 0 draws the wood texture under the light squares; the others fill a dark color
    // first.
    if (boardColor == 0) { // Board with wood texture.
      white = this.lightSquare;
      boardTexture.setBounds(0, 0, board, board);
      boardTexture.draw(canvas);
    } else {
      white = this.whitePaint;
      canvas.drawRect(0, 0, board, board, this.darkSquare);
    }
    // Light squares are those where the x and y indices add to an even number, so the top-left
    // square is light.
    for (int row = 0; row < 8; row++) {
      int x = row * sw;
      for (int col = row & 1; col < 8; col += 2) {
        int y = col * sw;
        canvas.drawRect(x, y, x + sw, y + sw, white);
      }
    }

    // Add highlights for current selection.
    if ((gameState == ST_COMPUTER_NORMAL) && (status != null) && (inputStage >= 2)) {
      // The status holds the typed from square, such as "e2", so its letters give the column and
      // its digit the row from the top.
      this.drawSquare(canvas, sw, status.charAt(0) - 'a', '8' - status.charAt(1),
                      this.darkGreenPaint);
      if (showHints) { // Show possible targets as well.
        // The list ends at the first negative entry; the low four bits are the file and bits from
        // 8 up the rank.
        for (int i = 0; i < 100; i++) {
          if (targetSquares[i] < 0)
            break;
          this.drawSquare(canvas, sw, targetSquares[i] & 0xf,
                          7 - (targetSquares[i] >>> 8), this.greenPaint);
        }
      }
    }

    // Highlight the last move (if any).
    if (showHints && ((lastMoveFrom != 0) || (lastMoveTo != 0))) {
      // Ranks are flipped with 7 - rank because row 0 is drawn at the top.
      int xFrom = lastMoveFrom & 0xf, yFrom = 7 - (lastMoveFrom >>> 8);
      int xTo = lastMoveTo & 0xf, yTo = 7 - (lastMoveTo >>> 8);
      this.drawSquare(canvas, sw, xFrom, yFrom, this.darkGreenPaint);
      this.drawSquare(canvas, sw, xTo, yTo, this.greenPaint);
      this.drawArrow(canvas, xFrom, yFrom, xTo, yTo, sw);
    }

    // Calculate whether we should rotate the pieces.
    boolean rotate;
    // Pieces face the player whose turn it is: 0 degrees when that side is at the bottom, 180
    // otherwise.
    if (autoRotate) {
      boolean whiteToMove = (boardFlags & 0x100) == 0;
      int degrees = (whiteToMove == whiteAtBottom) ? 0 : 180;
      if (rotation != degrees) {
        // The rotation moves 20 degrees every 50 ms, so a half turn takes 9 redraws.
        rotation += (rotation < degrees) ? 20 : -20;
        postInvalidateDelayed(50);
      }
      rotate = (rotation != 0);
    } else
      rotate = false;
    // The same drawable object is used for every piece of a kind, so comparing references finds
    // the checked king.
    Drawable checkedKing = this.getCheckedKing();

    // Draw pieces
    for (int row = 0, base = 91; row < 8; row++, base -= 10) {
      // Reads ranks 8 to 1 from the 120-entry board, same layout as buildFen.
      for (int col = 0; col < 8; col++) {
        Drawable drawable;
        switch (boardSquares[base + col]) {
        case 16:
          drawable = this.whitePawn;
          break;
        case 17:
          drawable = whiteKnight;
          break;
        case 18:
          drawable = whiteBishop;
          break;
        case 20:
          drawable = whiteRook;
          break;
        case 22:
          drawable = whiteQueen;
          break;
        case 24:
          drawable = whiteKing;
          break;
        case 32:
          drawable = blackPawn;
          break;
        case 33:
          drawable = blackKnight;
          break;
        case 34:
          drawable = blackBishop;
          break;
        case 36:
          drawable = blackRook;
          break;
        case 38:
          drawable = blackQueen;
          break;
        case 40:
          drawable = blackKing;
          break;
        default:
          drawable = null;
          break;
        }

        // If piece found, draw it.
        if (drawable != null) {
          int xLoc, yLoc;
          // With black at the bottom both axes are mirrored.
          if (whiteAtBottom) {
            xLoc = sw * col; yLoc = sw * row;
          } else {
            xLoc = sw * (7 - col); yLoc = (7 - row) * sw;
          }
          int halfLen = sw >>> 1;
          if (drawable == checkedKing) {
            canvas.drawCircle(xLoc + halfLen, yLoc + halfLen, halfLen, redPaint);
          }
          if (rotate) {
            // Each piece is rotated around its own square's center.
            canvas.save(); canvas.rotate(rotation, xLoc + halfLen, yLoc + halfLen);
          }
          // Pieces are inset two pixels from the square edges.
          drawable.setBounds(xLoc + 2, yLoc + 2, xLoc + sw - 2, yLoc + sw - 2);
          drawable.draw(canvas);
          if (rotate) {
            canvas.restore();
          }
        }
      }
    }

    // Draw names and move list.
    if ((whitePlayer != null) && (blackPlayer != null)) {
      // The player names head the white and black move columns.
      canvas.drawText(whitePlayer, cl, listY, this.whitePaint);
      canvas.drawText(blackPlayer, cr, listY, this.whitePaint);
      listY += step;
    }
    if (status != null) {
      canvas.drawText(status, statusX, statusY, this.greenPaint);
      // Counts how many text lines fit below the list start; each line shows two plies.
      int lines = (height - listY - ((width > height) ? step : 0)) / step;
      int shown = (lines > 0) ? (lines << 1) : 2;
      int count = 0;
      // The list starts on a white move: plyCount 25 with room for 20 plies starts at ply 6,
      // numbered move 4.
      int moveStart = plyCount - shown;

      // Create list with latest moves.
      if (moveStart < 0)
        moveStart = 0;
      else
        if ((moveStart & 1) != 0)
          moveStart++;
      int moveNum = (moveStart >>> 1) + 1;
      // Plies after plyCount are drawn grey because they were undone but can be replayed.
      for (int i = moveStart; i < maxPly; i++) {
        Paint fill = (i < plyCount) ?
                      this.whitePaint : this.greyPaint;
        String move = moveNames[i];
        if (move == null) move = "....";
        if ((i & 1) == 0) { // White's move.
          canvas.drawText("" + moveNum, listX, listY, fill);
          canvas.drawText(move, cl, listY, fill);
        } else { // Black's move.
          canvas.drawText(move, cr, listY, fill);
          listY += step;
          moveNum++;
        }
        // Stops after a couple more lines than fit, since later lines fall off the view.
        if (count > shown + 2)
          break;
        count++;
      }
    } else {
      canvas.drawText("Chess for Android", listX, listY, this.whitePaint);
      canvas.drawText("Pat Doe", listX, listY + step, this.whitePaint);
    }

    // Draw pirate warning if raised.
    if (!licensed && (illegalCopyCount++ >= 100)) {
      redPaint.setTextSize(80);
      canvas.drawText("t h i s   i s   a n", 25, 100, redPaint);
      canvas.drawText("i l l e g a l   c o p y", 25, 200, redPaint);
      canvas.drawText("o f   C h e s s   f o r", 25, 300, redPaint);
      canvas.drawText("        A n d r o i d", 25, 400, redPaint);
      canvas.drawText("b y  P a t  D o e", 25, 500, redPaint);
    }

    // Draw the cursor as a square on the board, or as a dot elsewhere.
    boolean onBoard = false;
    if ((0.0f <= cursorX) && (cursorX < board) &&
        (0.0f <= cursorY) && (cursorY < board)) {
      // On the board the cursor outlines a whole square; elsewhere a dot is drawn.
      int col = (int) cursorX / sw, row = (int) cursorY / sw;
      if ((col >= 0) && (col < 8) &&
          (row >= 0) && (row < 8)) {
        int x = col * sw, y = row * sw;
        canvas.drawRect(x, y, x + sw, y + sw, this.highlightPaint);
        onBoard = true;
      }
    }
    if (!onBoard) {
      canvas.drawCircle(cursorX, cursorY, 5, this.whitePaint);
      canvas.drawCircle(cursorX, cursorY, 3, this.blackPaint);
    }
    // Toasts and dialogs queued by other code are shown here on the UI thread and then cleared.
    if (pendingMessage != 0) {
      Toast.makeText(context, pendingMessage, Toast.LENGTH_SHORT).show();
      pendingMessage = 0;
    }
    if (pendingDialog != null) {
      pendingDialog.show();
      pendingDialog = null;
    }
  }

  @Override protected synchronized void onSizeChanged(int newWidth, int newHeight,
                                                      int oldWidth, int oldHeight) {
    // Text size is a 24th of the smaller side, and in landscape no more than a 12th of the space
    // beside the board: 1280 by 720 gives 30, so textStep is 31.
    int min = (newWidth < newHeight) ? newWidth : newHeight;
    float size = min / 24;
    if (newWidth > newHeight) {
      float side = (newWidth - min) / 12;
      if (side < size)
        size = side;
    }
    whitePaint.setTextSize(size);
    greenPaint.setTextSize(size);
    greyPaint.setTextSize(size);
    textStep = (int) size + 1;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // Only the press selects a square; every event is still passed to the base class.
    float x = event.getX(), y = event.getY();
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      if (selectSquare(x, y))
        this.postInvalidate();
      break;

    default:
      break;
    }
    return super.onTouchEvent(event);
  }

  // Selects a given level and validates the clock settings.
  public final synchronized void setLevel(int newLevel) {
    // Levels outside the table become 5, and invalid clock indices become 0, so later array
    // lookups stay in range.
    if ((newLevel < 0) || (newLevel >= thinkTimesMs.length))
      newLevel = 5;
    if ((controlIndex < 0) || (controlIndex >= controlMoves.length))
      controlIndex = 0;
    if ((timeIndex < 0) || (timeIndex >= timeBaseSeconds.length))
      timeIndex = 0;
    if ((incrementIndex < 0) || (incrementIndex >= incrementSeconds.length))
      incrementIndex = 0;
    if ((delayIndex < 0) || (delayIndex >= delayMillis.length))
      delayIndex = 0;
    level = newLevel;
    // The think time is always set from the table, even for level 2, where updateEngineTime then
    // overrides it per move.
    engine.setThinkTime(thinkTimesMs[level]);
    this.setClock(level == 2);
    this.clearAnalysis(false);
    this.updateAnalysis();
  }

  /**
   * Stored for the next draw, which shows it on the UI thread.
   */
  public final synchronized void setPendingDialog(AlertDialog.Builder builder) {
    this.pendingDialog = builder;
    this.postInvalidate();
  }

  // Saves the current state to the specified file; includes settings
  // only if requested (not for save slots but for future restart).
  public final synchronized void saveState
         (SharedPreferences.Editor editor, boolean includeSettings) {
    // Format 55 marks the layout; restoreState rejects any other. clear drops keys from earlier
    // saves.
    editor.clear(); editor.putInt("format", 55);
    editor.putString("stats", status); editor.putString("resign", resignReason);
    editor.putString("sfen", setupFen); editor.putInt("state", gameState);
    editor.putInt("ip", inputStage); editor.putInt("from", fromSquare);
    editor.putInt("to", toSquare); editor.putInt("cf", lastMoveFrom);
    editor.putInt("ct", lastMoveTo); editor.putInt("ply", plyCount);
    editor.putInt("plybegin", startPly); editor.putInt("plyend", maxPly);
    editor.putBoolean("ewhite", engineWhite);
    // Settings are saved only for the app's own state, not for game slots.
    if (includeSettings) {
      editor.putInt("level", level); editor.putInt("level1", controlIndex);
      editor.putInt("level2", timeIndex); editor.putInt("level3", incrementIndex);
      editor.putInt("level4", delayIndex); editor.putBoolean("eponder", ponder);
      editor.putBoolean("ehidepv", hidePv); editor.putBoolean("sv", showHints);
      editor.putBoolean("rot", whiteAtBottom); editor.putBoolean("autor", autoRotate);
      editor.putBoolean("full", fullMode); editor.putBoolean("start", showStartPrompt);
      editor.putBoolean("book", useBook); editor.putBoolean("speak", (speech != null));
      editor.putInt("color", boardColor); editor.putInt("pieces", pieceSet);
      for (int i = 0; i < 8; i++) {
        editor.putString("f" + i, slotNames[i]);
      }
      // The current engine command is saved only outside tournaments and not for socket engines.
      if (enginePaths == null) {
        String e = getEngineName(2);
        if ((e != null) && !e.equals("socket"))
          editor.putString("ebin", e);
      }
      editor.putString("kgames", gamesFile); editor.putString("ktours", toursFile);
    }
    // The move text and the clock state are saved last, along with everything else.
    editor.putString("moves", moveText.toString()); clock.save(editor);
  }

  private final synchronized boolean restoreState(SharedPreferences sp, boolean loadSettings) {
    // Returns true only when the stored format matches and all stored moves replay; on false the
    // caller resets the game.
    String ebin = null;
    boolean restored = false;
    if (sp != null) {
      try {
        // The clock is stopped first so no side's time runs while the game is rebuilt.
        setClock(false);
        if (sp.getInt("format", 0) == 55) {
          status = sp.getString("stats", null); resignReason = sp.getString("resign", null);
          setupFen = sp.getString("sfen", null); gameState = sp.getInt("state", 0);
          inputStage = sp.getInt("ip", 0); fromSquare = sp.getInt("from", 0);
          toSquare = sp.getInt("to", 0); lastMoveFrom = sp.getInt("cf", 0);
          lastMoveTo = sp.getInt("ct", 0);
          plyCount = sp.getInt("ply", 0); startPly = sp.getInt("plybegin", 0);
          maxPly = sp.getInt("plyend", 0);
          // maxPly is at least plyCount, so the replay covers every ply to restore.
          if (maxPly < plyCount) maxPly = plyCount;
          engineWhite = sp.getBoolean("ewhite", false);
          if (loadSettings) {
            level = sp.getInt("level", 5);
            controlIndex = sp.getInt("level1", 0); timeIndex = sp.getInt("level2", 0);
            incrementIndex = sp.getInt("level3", 0); delayIndex = sp.getInt("level4", 0);
            ponder = sp.getBoolean("eponder", false); hidePv = sp.getBoolean("ehidepv", false);
            showHints = sp.getBoolean("sv", true); whiteAtBottom = sp.getBoolean("rot", true);
            autoRotate = sp.getBoolean("autor", false); fullMode = sp.getBoolean("full", false);
            showStartPrompt = sp.getBoolean("start", true); useBook = sp.getBoolean("book", true);
            setSpeak(sp.getBoolean("speak", false));
            boardColor = sp.getInt("color", 0); pieceSet = sp.getInt("pieces", 0);
            for (int i = 0; i < 8; i++) {
              slotNames[i] = sp.getString("f" + i, null);
            }
            ebin = sp.getString("ebin", null); gamesFile = sp.getString("kgames", "games.pgn");
            toursFile = sp.getString("ktours", "tour.pgn");
          }
          // The arrays are sized for maxPly before any move is replayed.
          this.resetMoveArrays(maxPly); String preMadeMoves = sp.getString("moves", null);
          if (preMadeMoves != null) {
            moveText.setLength(0); moveText.append(preMadeMoves);
            // All stored moves are replayed and the engine then steps back to plyCount, so moves
            // undone before saving can still be replayed forward. setFen syncs plyCount to the
            // setup's ply, so the restored ply is kept aside.
            int ply = plyCount;
            if (setFen(setupFen) && engine.replayMoves(maxPly, preMadeMoves)) {
              if (ply < maxPly) engine.gotoPly(ply, setupFen);
              syncFromEngine(); engine.gameStatus();
              // A half-entered move gets its target highlights back.
              if (inputStage >= 2) this.engine.legalTargets(fromSquare, targetSquares);
              // setLevel validates the restored indices and resets the clock, so clock.restore
              // must come after it to bring back the saved times.
              setLevel(level); clock.restore(sp);
              // The saved external engine is reloaded when settings are restored.
              if (ebin != null)
                engine.loadEngine(ebin, 0, null, 0);
              if (gameState == ST_COMPUTER_CALC) {
                status = context.getString(R.string.thinking);
                updateEngineTime();
                // With an external engine still loading, the search waits in EngineWaitThread
                // instead of starting now.
                if (ebin == null)
                  engine.think(useBook);
                else
                  new EngineWaitThread();
              }
              restored = true;
            }
          }
        }
      } catch (ClassCastException ex) { }
    }
    return restored;
  }

  // Sets the views used to display engine output.
  public final void setStatusViews(TextView tv1, TextView tv2) {
    this.statusView = tv1; this.secondaryView = tv2;
  }

  // Displays the message for a newly installed engine.
  public final void showInstalledMessage(String key) {
    this.pendingMessage = R.string.installed_eng; this.postInvalidate();
  }

  // Shows engine output in the first (line <= 1) or second view, or hides it.
  public final void showEngineOutput(String text, int line) {
    // Null text hides the view and clears it.
    TextView view = (line <= 1) ? this.statusView : this.secondaryView;
    if (view != null) {
      if (text != null) {
        if (hidePv) {
          // Hidden principal variations are cut at the first double space; a double space at index
          // 0 cuts nothing.
          int index = text.indexOf("  ", 0);
          if (index > 0) {
            text = text.substring(0, index);
          }
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
      } else {
        view.setText(null);
        view.setVisibility(View.GONE);
      }
    }
  }

  public final void setPlayerNames(String white, String black) {
    this.whitePlayer = white;
    this.blackPlayer = black;
    this.postInvalidate();
  }

  // Installs an opening suite for the next match.
  public final synchronized void startOpeningSuite(String name, ArrayList<String> moves,
                                                 ArrayList<String> fens, boolean ask) {
    // Each opening is played twice, once with each color, so the match length is twice the suite
    // size; an empty suite changes nothing.
    int size = moves.size();
    if (size > 0) {
      this.openingSuite = name;
      this.openingMoves = moves;
      this.openingFens = fens;
      matchLength = size * 2;
      // When asked, a confirmation dialog leads to the engine chooser; otherwise a resumed
      // tournament launches at once.
      if (ask) {
        pendingDialog = new AlertDialog.Builder(context);
        pendingDialog.setTitle(R.string.opening_suite).setMessage(name + " : " + size)
          .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              new EngineChooser(context, ChessBoardView.this, engine, 3);
            }
          });
        this.postInvalidate();
      } else {
        resumingTour = true;
        launchCurrentEngine();
      }
    }
  }

  // Starts a tournament or gauntlet between the given engines.
  public final synchronized void startTournament(String[] paths, int size,
                                                 boolean tournament) {
    // A tournament can't start during a search; the user gets a termination toast instead.
    if (gameState != ST_COMPUTER_CALC) {
      this.enginePaths = paths;
      tourResults = new String[size];
      this.tourSize = size;
      gamesPlayed = 0;
      engineOneIndex = 0;
      engineTwoIndex = 0;
      this.isTournament = tournament;
      playerOneLabel = null;
      playerOneName = null;
      playerTwoLabel = null;
      playerTwoName = null;
      // The first nextTournamentGame call pairs index 0 with index 1; with fewer than two engines
      // it fails and the state is cleared.
      if (!nextTournamentGame()) {
        clearTournament();
      }
    } else {
      pendingMessage = R.string.tour_term;
      clearTournament();
      this.postInvalidate();
    }
  }

  // Handles an engine reply, a key or a menu command.
  public final boolean handleMove(int code, String move, String message) {
    boolean result;
    // The view is redrawn only when handleInput reports a change.
    if (handleInput(code, -1, move, message)) {
      this.postInvalidate();
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  // Called when the clock of the given side runs out.
  public final synchronized boolean onFlagFall(boolean white) {
    boolean whiteToMove = (boardFlags & 0x100) == 0;
    // Only the clock of the side to move can run out. A human loses at once, and an engine's loss
    // is handled when its reply arrives (engineOutOfTime).
    if (whiteToMove == white) {
      if (gameState == ST_COMPUTER_NORMAL) {
        endByResign(whiteToMove, context.getString(R.string.time_control) + " " +
                    whitePlayer + " vs. " + blackPlayer);
        return true;
      }
      if (gameState == ST_COMPUTER_CALC) {
        engineOutOfTime = true;
        engine.stopThinking();
        return true;
      }
    }
    return false;
  }

  // Shows the promotion or opening dialog if one is due.
  public final synchronized void showPendingPrompt() {
    // A pending promotion reopens its dialog; otherwise the start prompt is shown only while no
    // status is set.
    if (gameState == ST_PROMOTION) {
      choosePromotion();
    } else if (showStartPrompt && status == null) {
      showOpeningPrompt();
    }
  }

  // Sends the PGN, FEN, unicode board or analysis by SMS.
  public final synchronized void sendSms(String number, int type) {
    // Nothing is sent for a malformed address or missing text.
    String text = exportText(type);
    if (text != null) {
      try {
        if (PhoneNumberUtils.isWellFormedSmsAddress(number)) {
          SmsManager manager = SmsManager.getDefault();
          PendingIntent sent = PendingIntent.getActivity(context, 0,
                                 new Intent(context, SmsManager.class), 0);
          Toast.makeText(context, R.string.sms_sending, Toast.LENGTH_SHORT).show();
          int length = text.length();
          // Long text is split into 67-character parts: 150 characters go as 67, 67 and 16.
          if (length <= 67) {
            manager.sendTextMessage(number, null, text, sent, null);
          } else {
            // Split long texts into parts of 67 characters.
            for (int i = 0; i < length; i += 67) {
              manager.sendTextMessage(number, null,
                  text.substring(i, i + 67 > length ? length : i + 67), sent, null);
            }
          }
        }
      } catch (Exception e) {
        Toast.makeText(context, R.string.sms_error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public final synchronized void shareGame() {
    // The PGN is offered to other apps with the PGN MIME type.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, buildPgnText());
    intent.setType("application/x-chess-pgn");
    context.startActivity(intent);
  }

  public final void showEngineChooser(int type) {
    new EngineChooser(context, this, engine, type);
  }

  // Loads the given moves from the given FEN, or only the FEN if no moves.
  public final synchronized void queuePendingLoad(String moves, String fen) {
    // Goes through loadFromSlot so a running search is stopped before the load.
    this.pendingMoves = moves;
    this.pendingFen = fen;
    loadFromSlot(this.pendingMoves == null ? 49 : 50);
  }

  // Appends the current game to the games file.
  public final synchronized void savePgnToFile() {
    try {
      // Appends to the games file on external storage; any failure shows an error toast.
      File file = new File(Environment.getExternalStorageDirectory(), gamesFile);
      Toast.makeText(context, R.string.saving, Toast.LENGTH_SHORT).show();
      try (FileOutputStream saver = new FileOutputStream(file, true)) {
        saver.write(buildPgnText().getBytes());
      }
    } catch (Exception e) {
      Toast.makeText(context, R.string.saving_error, Toast.LENGTH_SHORT).show();
    }
  }

  // Called when an engine of the current pairing is loaded (stage 1 or 2).
  public final synchronized void onEngineLoaded(int stage) {
    // Two-stage loading: stage 1 means the first engine is ready, so the opponent
    // (enginePaths[engineTwoIndex]) is loaded as stage 2. Stage 2 records both names and starts play.
    if (gameState != ST_COMPUTER_CALC) {
      if (stage == 1) {
        String path = enginePaths[engineTwoIndex];
        if (path.equals("CfA")) {
          onEngineLoaded(2);
        } else if (path.equals("socket")) {
          NetworkDialog.connectSaved(context, engine, 2);
        } else {
          engine.loadEngine(path, 2, null, 0);
        }
      } else if (stage == 2) {
        // Each engine is selected in turn to record its full name and short label.
        engine.selectEngine(true);
        playerOneName = getEngineName(1);
        playerOneLabel = getEngineName(0);
        engine.selectEngine(false);
        playerTwoName = getEngineName(1);
        playerTwoLabel = getEngineName(0);
        // When resuming (resumingTour), the saved match scores are kept.
        if (!resumingTour) {
          matchGamesPlayed = 0;
          scoreOne = 0;
          scoreTwo = 0;
          // A new pairing starts its match from zero and is saved right away.
          saveTournament(true);
        }
        // false starts the first game of the pairing without recording a game.
        finishGame(false);
      }
    } else {
      // An engine finishing its load during a search ends the tournament.
      pendingMessage = R.string.tour_term;
      clearTournament();
      this.postInvalidate();
    }
  }

  public final synchronized void showPositionDialog() {
    // The setup dialog gets the synced board, flags and half-move clock.
    new ChessSetupDialog(context, this, boardSquares, boardFlags, halfMoveClock);
  }

  /**
   * selectSquare is taken under the lock; the redraw request is made after releasing it.
   */
  public final void selectAtCursor() {
    boolean selected;
    synchronized (this) {
      selected = selectSquare(cursorX, cursorY);
    }
    if (selected) {
      this.postInvalidate();
    }
  }

  // Starts analysis while it is the user's turn in free play, and stops it otherwise.
  public final synchronized void updateAnalysis() {
    // Outside tournaments, free play requests analysis mode 1, and other cases request mode 2 when
    // not searching.
    if (enginePaths == null) {
      if (gameState == ST_COMPUTER_NORMAL) {
        if (level == 1) {
          engine.requestAnalysis(1);
        } else if (lastPlyMain < 0 && lastPlyAlt < 0) {
          engine.requestAnalysis(2);
        }
      } else if (gameState != ST_COMPUTER_CALC) {
        engine.requestAnalysis(2);
      }
    }
  }

  public final void stopSpeaking() {
    if (speech != null) {
      speech.stop();
    }
  }

  private final synchronized void setColors(int index) {
    // Any index outside 0 to 8 falls back to the wood board.
    if ((index >= 0) && (index <= 8))
      boardColor = index;
    else
      boardColor = 0;
    switch (boardColor) {
      case 0:
        // The texture is loaded only once, on first use.
        if (boardTexture == null)
          boardTexture = context.getResources().getDrawable(R.drawable.awood);
        break;
      case 1: darkSquare.setARGB(255, 102, 205, 170); break;
      case 2: darkSquare.setARGB(255, 69, 139, 116); break;
      case 3: darkSquare.setARGB(255, 30, 144, 255); break;
      case 4: darkSquare.setARGB(255, 142, 107, 35); break;
      case 5: darkSquare.setARGB(255, 249, 208, 16); break;
      case 6: darkSquare.setARGB(255, 206, 32, 41); break;
      case 7: darkSquare.setARGB(255, 108, 123, 139); break;
      case 8: darkSquare.setARGB(255, 204, 204, 204); break;
      default: break;
    }
  }

  private final synchronized void setPieces(int index) {
    // Indices outside 0 to 6 fall back to 0, and values without a case of their own use the
    // default set.
    if ((index >= 0) && (index <= 6))
      pieceSet = index;
    else
      pieceSet = 0;
    Resources resources = context.getResources();
    switch (pieceSet) {
      case 1:
        whitePawn = resources.getDrawable(R.drawable.pawnw);
        blackPawn = resources.getDrawable(R.drawable.pawnb);
        whiteKnight = resources.getDrawable(R.drawable.knightw);
        blackKnight = resources.getDrawable(R.drawable.knightb);
        whiteBishop = resources.getDrawable(R.drawable.bishopw);
        blackBishop = resources.getDrawable(R.drawable.bishopb);
        whiteRook = resources.getDrawable(R.drawable.rookw);
        blackRook = resources.getDrawable(R.drawable.rookb);
        whiteQueen = resources.getDrawable(R.drawable.queenw);
        blackQueen = resources.getDrawable(R.drawable.queenb);
        whiteKing = resources.getDrawable(R.drawable.kingw);
        blackKing = resources.getDrawable(R.drawable.kingb);
        break;
      case 2:
        whitePawn = resources.getDrawable(R.drawable.pawnwhite);
        blackPawn = resources.getDrawable(R.drawable.pawnblack);
        whiteKnight = resources.getDrawable(R.drawable.knightwhite);
        blackKnight = resources.getDrawable(R.drawable.knightblack);
        whiteBishop = resources.getDrawable(R.drawable.bishopwhite);
        blackBishop = resources.getDrawable(R.drawable.bishopblack);
        whiteRook = resources.getDrawable(R.drawable.rookwhite);
        blackRook = resources.getDrawable(R.drawable.rookblack);
        whiteQueen = resources.getDrawable(R.drawable.queenwhite);
        blackQueen = resources.getDrawable(R.drawable.queenblack);
        whiteKing = resources.getDrawable(R.drawable.kingwhite);
        blackKing = resources.getDrawable(R.drawable.kingblack);
        break;
      case 3:
        whitePawn = resources.getDrawable(R.drawable.modern_wpawn);
        blackPawn = resources.getDrawable(R.drawable.modern_bpawn);
        whiteKnight = resources.getDrawable(R.drawable.modern_wknight);
        blackKnight = resources.getDrawable(R.drawable.modern_bknight);
        whiteBishop = resources.getDrawable(R.drawable.modern_wbishop);
        blackBishop = resources.getDrawable(R.drawable.modern_bbishop);
        whiteRook = resources.getDrawable(R.drawable.modern_wrook);
        blackRook = resources.getDrawable(R.drawable.modern_brook);
        whiteQueen = resources.getDrawable(R.drawable.modern_wqueen);
        blackQueen = resources.getDrawable(R.drawable.modern_bqueen);
        whiteKing = resources.getDrawable(R.drawable.modern_wking);
        blackKing = resources.getDrawable(R.drawable.modern_bking);
        break;
      case 4:
        whitePawn = resources.getDrawable(R.drawable.russian_wpawn);
        blackPawn = resources.getDrawable(R.drawable.russian_bpawn);
        whiteKnight = resources.getDrawable(R.drawable.russian_wknight);
        blackKnight = resources.getDrawable(R.drawable.russian_bknight);
        whiteBishop = resources.getDrawable(R.drawable.russian_wbishop);
        blackBishop = resources.getDrawable(R.drawable.russian_bbishop);
        whiteRook = resources.getDrawable(R.drawable.russian_wrook);
        blackRook = resources.getDrawable(R.drawable.russian_brook);
        whiteQueen = resources.getDrawable(R.drawable.russian_wqueen);
        blackQueen = resources.getDrawable(R.drawable.russian_bqueen);
        whiteKing = resources.getDrawable(R.drawable.russian_wking);
        blackKing = resources.getDrawable(R.drawable.russian_bking);
        break;
      default:
        whitePawn = resources.getDrawable(R.drawable.pawn_nw);
        blackPawn = resources.getDrawable(R.drawable.pawn_nb);
        whiteKnight = resources.getDrawable(R.drawable.knight_nw);
        blackKnight = resources.getDrawable(R.drawable.knight_nb);
        whiteBishop = resources.getDrawable(R.drawable.bishop_nw);
        blackBishop = resources.getDrawable(R.drawable.bishop_nb);
        whiteRook = resources.getDrawable(R.drawable.rook_nw);
        blackRook = resources.getDrawable(R.drawable.rook_nb);
        whiteQueen = resources.getDrawable(R.drawable.queen_nw);
        blackQueen = resources.getDrawable(R.drawable.queen_nb);
        whiteKing = resources.getDrawable(R.drawable.king_nw);
        blackKing = resources.getDrawable(R.drawable.king_nb);
        break;
    }
  }

  private final void setSpeak(boolean turnOn) {
    // Turning speech on always creates a new announcer; turning it off shuts down an existing one.
    if (turnOn)
      speech = new SpeechAnnouncer(context);
    else if (speech != null) {
      speech.shutdown(); speech = null;
    }
  }

  // Shuts down the engine and speech.
  public final void stopEngine() {
    // Unloads the engine and shuts down speech.
    engine.unloadEngine(true);
    if (speech != null) {
      speech.shutdown(); speech = null;
    }
  }

  // Sets the initial values for the player clock.
  private final void setClock(boolean initiallyActive) {
    // Clears any pending time loss, since the clocks start over from the base time.
    engineOutOfTime = false;
    clock.setInitialTime(timeBaseSeconds[timeIndex] * 1000L, initiallyActive);
  }

  // Speaks the specified text, if speech is enabled.
  private final void speakStatus(String text, boolean isMove) {
    // Speaks only when speech is on; isMove marks a move rather than a game result.
    if (speech != null) {
      speech.speak(text, isMove);
    }
  }

  // Adds a move to our list, growing the lists if needed.
  private final void appendMove(String move) {
    // Records the move at plyCount, cutting off any redo history, and updates clocks and speech.
    int lenold = this.moveNames.length;

    // First expand arrays if too short.
    if (plyCount >= lenold) {
      // The arrays grow to plyCount + 100, so ply 100 in a 100-entry array gives 200 entries.
      String[] names = new String[plyCount + 100];
      String[] comments = new String[plyCount + 100];
      for (int i = 0; i < lenold; i++) {
        names[i] = moveNames[i]; comments[i] = moveComments[i];
      }
      moveNames = names; moveComments = comments;
    } else if (plyCount < 0)
      plyCount = 0;

    // Then store the move data.
    truncateHistory(plyCount, 1);
    // plyCount is still the ply of this move because syncFromEngine has not run yet.
    moveNames[plyCount] = move;
    moveComments[plyCount] = null;
    // The engine's move code must be six characters, the slot width that truncateHistory and the
    // engine commands depend on.
    moveText.append(engine.moveCode);
    // This must run before syncFromEngine: updateClocksAfterMove reads boardFlags and plyCount, which
    // must still describe the position before this move, so the increment and period bonus go to
    // the side that just moved.
    this.updateClocksAfterMove();
    // Moves are spoken as they are recorded.
    this.speakStatus(move, true);
  }

  // Draws a line from one square to a circle around the other.
  private final void drawArrow(Canvas canvas, int x, int y, int x2, int y2,
                               int sw) {
    // Coordinates are mirrored like the pieces when black is at the bottom.
    if (!whiteAtBottom) {
      x = 7 - x; y = 7 - y; x2 = 7 - x2; y2 = 7 - y2;
    }
    int hs = sw >>> 1;
    canvas.drawLine(x * sw + hs, y * sw + hs, x2 * sw + hs, y2 * sw + hs,
                    this.highlightPaint);
    // The circle marks the destination square.
    canvas.drawCircle(x2 * sw + hs, y2 * sw + hs, hs, this.highlightPaint);
  }

  // Highlights the specified square.
  private final void drawSquare(Canvas canvas, int sw, int col, int row,
                                Paint paint) {
    // The highlight is inset one pixel inside a black border.
    int left, top;
    if (whiteAtBottom) {
      left = sw * col; top = sw * row;
    } else {
      left = sw * (7 - col); top = sw * (7 - row);
    }
    canvas.drawRect(left, top, left + sw, top + sw, blackPaint);
    canvas.drawRect(left + 1, top + 1, left + sw - 1, top + sw - 1, paint);
  }
}
