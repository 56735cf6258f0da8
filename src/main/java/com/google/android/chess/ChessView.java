package com.google.android.chess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view showing the board and the game. Implements a simple state machine
 * that reacts to user actions and the reply from the helper thread.
 */
public class ChessView extends View {

    /** States of main state machine. */
    private static final int USER = 0;
    private static final int ENGINE = 1;
    private static final int PROMOTE = 2;
    private static final int GAMEOVER = 3;

    /** Author name. */
    public final String author;

    /** Input position of state machine. */
    private int inputPos;

    /** From/to squares. */
    private int from, to;

    /** Last move squares. */
    private int cf, ct;

    /** General game statistics. */
    private int wk, bk, plycnt, r50cnt;

    /** Current engine state (mirror). */
    private int estat;

    /** Current state of main state machine. */
    private int state;

    /** Status line and current position context. */
    private String stats;

    /** Games ply list. */
    private String plyList[];

    /** Mirror of the board. */
    private int mirrorBoard[];

    /** Move destination squares. */
    private int destSq[];

    /** Paint used to draw white pixels. */
    private Paint whitePaint;

    /** Paint used to draw black pixels. */
    private Paint blackPaint;

    /** Paint used to draw grey pixels. */
    private Paint greyPaint;

    /** Paint used to draw first wood pixels. */
    private Paint wood1Paint;

    /** Paint used to draw second wood pixels. */
    private Paint wood2Paint;

    /** Paint used to draw green highlighted pixels. */
    private Paint greenPaint;

    /** Paint used to draw source squre. */
    private Paint srcPaint;

    /** Paint used to outline the square under the trackball. */
    private Paint ballPaint;

    /** Paint used to draw text. */
    private Paint txtPaint;

    /** Game engine. */
    private ChessEngine engine;

    /** Undo (2) or new game (1) waiting for the engine's reply. */
    private int pendingAction;

    /** Image for white pawn. */
    private Drawable wPawn;

    /** Image for black pawn. */
    private Drawable bPawn;

    /** Image for white knight. */
    private Drawable wKnight;

    /** Image for black knight. */
    private Drawable bKnight;

    /** Image for white bishop. */
    private Drawable wBishop;

    /** Image for black bishop. */
    private Drawable bBishop;

    /** Image for white rook. */
    private Drawable wRook;

    /** Image for black rook. */
    private Drawable bRook;

    /** Image for white queen. */
    private Drawable wQueen;

    /** Image for black queen. */
    private Drawable bQueen;

    /** Image for white king. */
    private Drawable wKing;

    /** Image for black king. */
    private Drawable bKing;

    /** Rotation view. */
    private boolean showWhite;

    /** Valid moves view. */
    private boolean showValid;

    /** Wood layout view. */
    private boolean showWood;

    /** Full screen view. */
    private boolean showFull;

    /** User's level. */
    private int mLevel;

    /** User's piece set. */
    private int mSet;

    /** Current trackball x. */
    private float tx;

    /** Current trackball y. */
    private float ty;

    /** Current context (reference for access to resources). */
    private Context mycontext;

    /** Max text height (used to fit text area). */
    private int tti;

    /**
     * Creates a chess view in the current application context.
     * 
     * @param context The application context of the current running application.
     */
    public ChessView(Context context, SharedPreferences prefs) {
        super(context);
        author = "Jane Example";
        // Remember context.
        mycontext = context;
        // Initialize drawing helpers.
        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setARGB(255, 0, 0, 0);
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setARGB(255, 255, 255, 255);
        greyPaint = new Paint();
        greyPaint.setAntiAlias(true);
        greyPaint.setARGB(255, 90, 90, 90);
        wood1Paint = new Paint();
        wood1Paint.setAntiAlias(true);
        wood1Paint.setARGB(255, 92, 64, 51);
        wood2Paint = new Paint();
        wood2Paint.setAntiAlias(true);
        wood2Paint.setARGB(255, 235, 199, 158);
        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setARGB(255, 0, 255, 0);
        srcPaint = new Paint();
        srcPaint.setAntiAlias(true);
        srcPaint.setARGB(255, 20, 120, 20);
        txtPaint = new Paint();
        txtPaint.setAntiAlias(true);
        txtPaint.setARGB(255, 250, 250, 250);
        txtPaint.setTypeface(Typeface.MONOSPACE);
        ballPaint = new Paint();
        ballPaint.setAntiAlias(true);
        ballPaint.setARGB(255, 0, 0, 0);
        ballPaint.setStyle(Paint.Style.STROKE);
        ballPaint.setStrokeWidth(5);
        float scale = context.getResources().getDisplayMetrics().density;
        if (scale > 0) {
            float ttf = 12 * scale;
            blackPaint.setTextSize(ttf);
            whitePaint.setTextSize(ttf);
            greyPaint.setTextSize(ttf);
            greenPaint.setTextSize(ttf);
            txtPaint.setTextSize(ttf);
            // Line height is the text size plus 3 px. For example, density 1.5 gives 18 + 3 = 21.
            // 15 is used when density is not positive.
            tti = (int) ttf + 3;
        } else {
            tti = 15;
        }
        // Create engine.
        engine = new ChessEngine(this);
        engine.start();
        // Initialize ply list.
        plyList = new String[100];
        // Initialize mirror board.
        mirrorBoard = new int[120];
        // Initialize destination squares.
        destSq = new int[100];
        // Initialize statistics.
        stats = null;
        // Try to restore a saved game.
        // If restore fails, start a new game.
        if (!Restore(prefs)) {
            // Restore needs the engine and arrays created above. If it fails it may already have
            // changed fields; newGame resets the game ones, and these lines reset the options.
            mLevel = 4;
            mSet = 0;
            showValid = true;
            showWhite = true;
            showWood = true;
            showFull = false;
            newGame();
        }
        // Load graphics.
        LoadGraphics(mSet);
        // Initialize remaining state.
        tx = -10;
        // The trackball marker starts off the view, so nothing visible is drawn until the
        // trackball moves.
        ty = -10;
        pendingAction = 0;
    }

    /**
     * Loads new graphics.
     */
    private void LoadGraphics(int set) {
        if (set == 1) {
            wPawn = mycontext.getResources().getDrawable(R.drawable.pawnw);
            bPawn = mycontext.getResources().getDrawable(R.drawable.pawnb);
            wKnight = mycontext.getResources().getDrawable(R.drawable.knightw);
            bKnight = mycontext.getResources().getDrawable(R.drawable.knightb);
            wBishop = mycontext.getResources().getDrawable(R.drawable.bishopw);
            bBishop = mycontext.getResources().getDrawable(R.drawable.bishopb);
            wRook = mycontext.getResources().getDrawable(R.drawable.rookw);
            bRook = mycontext.getResources().getDrawable(R.drawable.rookb);
            wQueen = mycontext.getResources().getDrawable(R.drawable.queenw);
            bQueen = mycontext.getResources().getDrawable(R.drawable.queenb);
            wKing = mycontext.getResources().getDrawable(R.drawable.kingw);
            bKing = mycontext.getResources().getDrawable(R.drawable.kingb);
        } else {
            wPawn = mycontext.getResources().getDrawable(R.drawable.pawnwhite);
            bPawn = mycontext.getResources().getDrawable(R.drawable.pawnblack);
            wKnight = mycontext.getResources().getDrawable(R.drawable.knightwhite);
            bKnight = mycontext.getResources().getDrawable(R.drawable.knightblack);
            wBishop = mycontext.getResources().getDrawable(R.drawable.bishopwhite);
            bBishop = mycontext.getResources().getDrawable(R.drawable.bishopblack);
            wRook = mycontext.getResources().getDrawable(R.drawable.rookwhite);
            bRook = mycontext.getResources().getDrawable(R.drawable.rookblack);
            wQueen = mycontext.getResources().getDrawable(R.drawable.queenwhite);
            bQueen = mycontext.getResources().getDrawable(R.drawable.queenblack);
            wKing = mycontext.getResources().getDrawable(R.drawable.kingwhite);
            bKing = mycontext.getResources().getDrawable(R.drawable.kingblack);
        }
    }

    /**
     * Restores a previous board.
     */
    private synchronized boolean Restore(SharedPreferences prefs) {
        // Start new game if nothing to be restored.
        if (prefs == null) {
            return false;
        }
        try {
            // If the format is not recognized, return false.
            if (prefs.getInt("format", 0) != 32) {
                return false;
            }
            // Read all parameters from storage.
            stats = prefs.getString("stats", null);
            state = prefs.getInt("state", USER);
            inputPos = prefs.getInt("ip", 0);
            from = prefs.getInt("from", 0);
            to = prefs.getInt("to", 0);
            cf = prefs.getInt("cf", 0);
            ct = prefs.getInt("ct", 0);
            estat = prefs.getInt("estat", 0);
            plycnt = prefs.getInt("ply", 0);
            r50cnt = prefs.getInt("r50", 0);
            wk = prefs.getInt("wk", 0);
            bk = prefs.getInt("bk", 0);
            mLevel = prefs.getInt("level", 4);
            mSet = prefs.getInt("set", 0);
            showValid = prefs.getBoolean("sv", true);
            showWhite = prefs.getBoolean("rot", true);
            showWood = prefs.getBoolean("wood", true);
            showFull = prefs.getBoolean("full", false);
            // Restore ply list
            if (plycnt > plyList.length) {
                plyList = new String[plycnt + 100];
            }
            for (int i = 0; i < plycnt; i++) {
                plyList[i] = prefs.getString("p" + i, null);
            }
            // Restore board
            String x = prefs.getString("board", null);
            // Exactly 120 characters are needed, one per board cell, each stored as the cell value
            // plus 48 (see Save). Any other length abandons the restore.
            if (x != null && x.length() == 120) {
                for (int i = 0; i < 120; i++) {
                    mirrorBoard[i] = (((int) x.charAt(i)) - 48);
                }
                // Restore level and engine
                setLevel(mLevel);
                // The engine thread is already running (started in the constructor). Its board and
                // counters are overwritten while holding its monitor, and then its user moves are
                // recomputed from them.
                synchronized (engine) {
                    engine.histoPRestore(prefs);
                    for (int i = 0; i < 120; i++) {
                        engine.board[i] = mirrorBoard[i];
                    }
                    engine.state = estat;
                    engine.plycnt = plycnt;
                    engine.r50cnt = r50cnt;
                    engine.wk = wk;
                    engine.bk = bk;
                    engine.userMoves();
                }
                // Fill the destination square list for game
                // restored in the middle of a move.
                if (inputPos >= 2) {
                    engine.fillDests(from, destSq);
                }
                // Activate worker engine, if we were in a
                // state where it was working.
                if (state == ENGINE) {
                    engine.postWork();
                }
            } else {
                return false;
            }
        } catch (ClassCastException e) {
            // A key stored with a different type counts as no usable saved game.
            return false;
        }
        return true;
    }

    /**
     * Saves the current board.
     */
    public synchronized void Save(SharedPreferences.Editor editor) {
        // Format version 32.
        editor.putInt("format", 32);
        // Write all parameters to storage.
        editor.putString("stats", stats);
        editor.putInt("new", 2);
        editor.putInt("state", state);
        editor.putInt("ip", inputPos);
        editor.putInt("from", from);
        editor.putInt("to", to);
        editor.putInt("cf", cf);
        editor.putInt("ct", ct);
        editor.putInt("estat", estat);
        editor.putInt("ply", plycnt);
        editor.putInt("r50", r50cnt);
        editor.putInt("wk", wk);
        editor.putInt("bk", bk);
        editor.putInt("level", mLevel);
        editor.putInt("set", mSet);
        editor.putBoolean("sv", showValid);
        editor.putBoolean("rot", showWhite);
        editor.putBoolean("wood", showWood);
        editor.putBoolean("full", showFull);
        // Only plies 0..plycnt-1 are written. Restore reads the same range, so keys left over from
        // a longer game are never read.
        for (int i = 0; i < plycnt; i++) {
            editor.putString("p" + i, plyList[i]);
        }
        // Write board
        String x = "";
        for (int i = 0; i < 120; i++) {
            // Each cell becomes one character, its value plus 48, so a value of 40 is stored as
            // char code 88. Restore subtracts 48.
            x += (char) (mirrorBoard[i] + 48);
        }
        editor.putString("board", x);
        engine.histoPSave(editor);
    }

    /**
     * New game: clears the board and sets up the position.
     */
    private final void newGame() {
        // Clear all variables.
        pendingAction = 0;
        state = USER;
        stats = null;
        inputPos = 0;
        cf = 0;
        ct = 0;
        for (int i = 0; i < plyList.length; i++) {
            plyList[i] = null;
        }
        // Start new game, and save state of engine and board.
        engine.setupBoard();
        // The counters are taken from the freshly set-up engine before its board is mirrored, so
        // view and engine start equal.
        saveEngineState();
        for (int i = 0; i < 120; i++) {
            mirrorBoard[i] = engine.board[i];
        }
        // Ask engine to compute user moves.
        engine.userMoves();
    }

    /**
     * Synchronizes some engine's state with view.
     */
    private final void saveEngineState() {
        estat = engine.state;
        plycnt = engine.plycnt;
        r50cnt = engine.r50cnt;
        wk = engine.wk;
        bk = engine.bk;
    }

    private final void drawSquare(Canvas canvas, int sq, int x, int y, Paint paint) {
        int xx, yy;
        if (showWhite) {
            xx = x * sq;
            yy = y * sq;
        } else {
            // When the board is turned, both axes are mirrored, so a8 lands in the lower right.
            xx = (7 - x) * sq;
            yy = (7 - y) * sq;
        }
        // The black rectangle with the 1 px inset below leaves a thin outline around the
        // highlight.
        canvas.drawRect(xx, yy, xx + sq, yy + sq, blackPaint);
        canvas.drawRect(xx + 1, yy + 1, xx + sq - 1, yy + sq - 1, paint);
    }

    /**
     * Draws this game view.
     * 
     * @param canvas The canvas to draw the game view on.
     */
    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
        // Determine board size.
        int w = getWidth();
        int h = getHeight();
        // Determine base coordinates for coordinates and PLY list.
        int se, x1, y1, x2, y2;
        // The board fills the shorter side. In portrait the text goes below it; in landscape it
        // goes to its right.
        if (w < h) {
            // Portrait mode (vertical PLY list).
            se = w;
            x1 = 5;
            y1 = se + tti;
            x2 = se - tti * 10;
            y2 = se + tti;
        } else {
            // Landscape (horizontal PLY list).
            se = h;
            x1 = se + 5;
            y1 = tti;
            x2 = se + 5;
            y2 = se - tti * 3;
        }
        // Determine square size.
        int sq = se >> 3;
        // The square size is rounded down to whole pixels. For example, se 470 gives sq 58 and
        // board 464, leaving a 6 px strip.
        int s = sq << 3;
        // Determine colors.
		Paint ws, bs;
		if (showWood) {
			ws = wood2Paint;
			bs = wood1Paint;
		} else {
			ws = whitePaint;
			bs = greyPaint;
		}
        // Draw background.
        canvas.drawPaint(blackPaint);
        canvas.drawRect(0, 0, s, s, bs);
        // Draw all squares.
        for (int i = 0, k = 0; i < 8; i++, k += sq) {
            // Light squares are where column + row is even, so the top-left square is light. The
            // dark ones come from the fill above.
            for (int j = i & 1, l = j * sq; j < 8; j += 2, l += 2 * sq) {
                canvas.drawRect(k, l, k + sq, l + sq, ws);
            }
        }
        // Mark source square and all valid moves in green.
        if (state == USER && stats != null && inputPos >= 2) {
            // stats holds the typed source square, and inputPos >= 2 guarantees at least two
            // characters. For example, "e2" gives column 'e' - 97 = 4 and row 56 - '2' = 6,
            // counted from the top.
            drawSquare(canvas, sq, stats.charAt(0) - 97, 56 - stats.charAt(1), srcPaint);
            if (showValid) {
                for (int k = 0; k < 100; k++) {
                    // A negative entry ends the destination list. The list holds at most 100
                    // entries.
                    if (destSq[k] < 0) {
                        break;
                    }
                    drawSquare(canvas, sq, destSq[k] & 15, 7 - (destSq[k] >> 8), greenPaint);
                }
            }
        }
        // Mark from and to squares in green.
        if (showValid) {
            // Mark last played move (if any).
            if (cf != 0) {
                drawSquare(canvas, sq, cf & 15, 7 - (cf >> 8), srcPaint);
            }
            if (ct != 0) {
                drawSquare(canvas, sq, ct & 15, 7 - (ct >> 8), greenPaint);
            }
        }
        // Draw all chess pieces.
        for (int i = 0, k = 91; i < 8; i++, k -= 10) {
            for (int j = 0; j < 8; j++) {
                Drawable piece = null;
                // Screen row i reads board entries 91 - 10 * i + j. Row 0 is 91..98 (rank 8) and
                // row 7 is 21..28 (rank 1), matching from/to = file + 21 + 10 * (rank - 1). Codes
                // 16.. are white and 32.. are black; any other value draws nothing.
                switch (mirrorBoard[k + j]) {
                case 16: // white pawn
                    piece = wPawn;
                    break;
                case 17: // white knight
                    piece = wKnight;
                    break;
                case 18: // white bishop
                    piece = wBishop;
                    break;
                case 20: // white rook
                    piece = wRook;
                    break;
                case 22: // white queen
                    piece = wQueen;
                    break;
                case 24: // white king
                    piece = wKing;
                    break;
                case 32: // black pawn
                    piece = bPawn;
                    break;
                case 33: // black knight
                    piece = bKnight;
                    break;
                case 34: // black bishop
                    piece = bBishop;
                    break;
                case 36: // black rook
                    piece = bRook;
                    break;
                case 38: // black queen
                    piece = bQueen;
                    break;
                case 40: // black king
                    piece = bKing;
                    break;
                }
                // Draw piece image.
                if (piece != null) {
                    int x, y;
                    if (showWhite) {
                        x = j * sq;
                        y = i * sq;
                    } else {
                        x = (7 - j) * sq;
                        y = (7 - i) * sq;
                    }
                    piece.setBounds(x + 2, y + 2, x + sq - 2, y + sq - 2);
                    piece.draw(canvas);
                }
            }
        }
        // Print statistics text and PLY list.
        if (stats == null) {
            canvas.drawText("Chess for Android", x1, y1, whitePaint);
            canvas.drawText("by Jane Example", x1, y1 + tti, whitePaint);
            if (se > 240) { // large enough?
                canvas.drawText("Use touch screen, trackball,", x1, y1 + 3 * tti, greenPaint);
                canvas.drawText("or keyboard to make your move.", x1, y1 + 4 * tti, greenPaint);
                canvas.drawText("Press MENU for all other options.", x1, y1 + 5 * tti, greenPaint);
            }
        } else {
            int pliesShown;
            int c0, c1, c2;
            canvas.drawText(stats, x2, y2, greenPaint);
            if (se <= 240) { // small?
                if (w > h) { // show previous 10 ply moves (landscape)
                    pliesShown = 20;
                } else { // show previous 4 ply moves (portrait)
                    pliesShown = 8;
                }
                c0 = x1 - 5;
                c1 = c0 + 18;
                c2 = c1 + 42;
            } else {
                if (w > h) { // show previous 14 ply moves (landscape)
                    pliesShown = 28;
                } else { // show previous 7 ply moves (portrait)
                    pliesShown = 16;
                }
                c0 = x1 - 2;
                c1 = c0 + 2 * tti;
                c2 = c1 + 4 * tti + 8;
            }
            // The start is rounded up to an even index so each row begins with White's ply. For
            // example, plycnt 25 and pliesShown 16 give 9, then 10, and the list starts at move
            // number 6.
            int i = plycnt - pliesShown;
            if (i < 0) {
                i = 0;
            } else if ((i & 1) != 0) {
                i++;
            }
            int n = (i >> 1) + 1;
            for (int yy = y1; i < plycnt; i++) {
                String pl = plyList[i];
                // Slots can be empty, for example after a restore whose ply key was missing, so
                // "?" is shown instead.
                if (pl == null) {
                    pl = "?";
                }
                if ((i & 1) == 0) {
                    canvas.drawText(new StringBuilder(String.valueOf(n++)).toString(), c0, yy, txtPaint);
                    canvas.drawText(pl, c1, yy, txtPaint);
                } else {
                    canvas.drawText(pl, c2, yy, txtPaint);
                    yy += tti;
                }
            }
        }
        // Show special buttons at lower right corner.
        canvas.drawRect(w - 7 * tti, h - 2 * tti - 6, w - 2, h - 2, bs);
        // The outer box above and this inner box cover the area that touchToSquare treats as UNDO.
        canvas.drawRect(w - 7 * tti + 3, h - 2 * tti - 3, w - 5, h - 5, ws);
        canvas.drawText("UNDO", w - 5 * tti + 2, h - tti, engine.histoEnabled() ? blackPaint : greyPaint);
        // Indicate current trackball position.
        boolean trackSeen = false;
        if (0 <= tx && tx < s && 0 <= ty && ty < s) {
            int i = ((int) tx) / sq;
            int j = ((int) ty) / sq;
            if (i >= 0 && i < 8 && j >= 0 && j < 8) {
                i *= sq;
                j *= sq;
                canvas.drawRect(i, j, i + sq, j + sq, ballPaint);
                trackSeen = true;
            }
        }
        if (!trackSeen) {
            canvas.drawCircle(tx, ty, 5, whitePaint);
            canvas.drawCircle(tx, ty, 3, blackPaint);
        }
    }

    /** Adds ply to current list. */
    private final void addPly(String ply) {
        // This grows the list to 100 slots past plycnt, keeping old entries. plycnt itself is not
        // advanced here; the engine's count is copied in afterwards.
        if (plycnt >= plyList.length) {
            String[] larger = new String[plycnt + 100];
            for (int i = 0; i < plycnt; i++) {
                larger[i] = plyList[i];
            }
            plyList = larger;
        } else if (plycnt < 0) {
            plycnt = 0;
        }
        plyList[plycnt] = ply;
    }

    /** Get statistics and moves after ply for user or engine. */
    private void getNextMoves(String inputStats) {
        // A positive count means play goes on. A negative count is mate and zero is a draw.
        int mu = engine.userMoves();
        if (mu > 0) {
            // Level 0 hands every position straight back to the engine, so both sides are played
            // automatically.
            if (mLevel == 0) { // auto-play
                state = ENGINE;
                stats = inputStats + " [AUTO]";
                engine.postWork();
            } else { // input
                state = USER;
                stats = inputStats;
                inputPos = 0;
            }
        } else {
            state = GAMEOVER;
            stats = (mu < 0) ? "GAME OVER: MATE" : "GAME OVER: DRAW";
        }
    }

    /**
     * Handles user's move.
     * 
     * @param ply A ply from the ply list, or null.
     */
    private final void userMove(String ply) {
        // addPly runs before saveEngineState, so plycnt still holds the count from before this
        // move, and that count is the slot the new ply goes into. Swapping the two calls would
        // leave a gap in the list.
        addPly(ply);
        saveEngineState();
        for (int i = 0; i < 120; i++) {
            mirrorBoard[i] = engine.board[i];
        }
        // At level 1 the engine never replies, and the user moves both sides.
        if (mLevel == 1) { // free-play human
            getNextMoves("[FREE]");
        } else { // compute engine reply
            state = ENGINE;
            stats = "THINKING....";
            engine.postWork();
        }
    }

    /** Translates key to file letter. */
    private final char getFile(int key) {
        switch (key) {
        case KeyEvent.KEYCODE_A:
            return 'a';
        case KeyEvent.KEYCODE_B:
            return 'b';
        case KeyEvent.KEYCODE_C:
            return 'c';
        case KeyEvent.KEYCODE_D:
            return 'd';
        case KeyEvent.KEYCODE_E:
            return 'e';
        case KeyEvent.KEYCODE_F:
            return 'f';
        case KeyEvent.KEYCODE_G:
            return 'g';
        case KeyEvent.KEYCODE_H:
            return 'h';
        }
        return 0;
    }

    /** Translates key to rank number. */
    private final char getRank(int key) {
        switch (key) {
        case KeyEvent.KEYCODE_1:
            return '1';
        case KeyEvent.KEYCODE_2:
            return '2';
        case KeyEvent.KEYCODE_3:
            return '3';
        case KeyEvent.KEYCODE_4:
            return '4';
        case KeyEvent.KEYCODE_5:
            return '5';
        case KeyEvent.KEYCODE_6:
            return '6';
        case KeyEvent.KEYCODE_7:
            return '7';
        case KeyEvent.KEYCODE_8:
            return '8';
        }
        return 0;
    }

    /**
     * Adds key to input buffer.
     * 
     * @return true if the key was accepted.
     */
    private final boolean addKey(int key) {
        char v;
        switch (inputPos) {
        case 0: // enter file of source square
            if ((v = getFile(key)) != 0) {
                // Starting a new input removes the highlight of the last move.
                cf = ct = 0;
                stats = "" + v;
                inputPos = 1;
                // Board index of the file on rank 1: 'a' is 21 and 'e' is 25. Case 1 adds 10 per
                // rank, so e2 is 35.
                from = v - 'a' + 21;
                return true;
            }
            break;
        case 1: // enter rank of source square
            if ((v = getRank(key)) != 0) {
                stats += v;
                inputPos = 2;
                from += 10 * (v - '1');
                // Destinations can be computed only once both parts of the source square are
                // known. draw shows them from inputPos 2 on.
                engine.fillDests(from, destSq);
                return true;
            }
            break;
        case 2: // enter file of destination square
            if ((v = getFile(key)) != 0) {
                stats += v;
                inputPos = 3;
                to = v - 'a' + 21;
                return true;
            }
            break;
        case 3: // enter rank of destination square
            if ((v = getRank(key)) != 0) {
                stats += v;
                to += 10 * (v - '1');
                String ply = engine.acceptMove(from, to, 0);
                // This compares references, not contents, so only the engine's own promotion
                // marker objects send the move to the PROMOTE state.
                if (ply == engine.wpromoting || ply == engine.bpromoting) {
                    state = PROMOTE;
                    stats = "QRBN?";
                    sayPromotion();
                } else if (ply != null) {
                    userMove(ply);
                } else {
                    stats = "";
                    inputPos = 0;
                }
                return true;
            }
            break;
        default:
            stats = "";
            inputPos = 0;
            break;
        }
        return false;
    }

    /** Updates view for enter key and the subsequently returned ply. */
    private synchronized boolean updateView(int key, int rankKey, String ply, String inputStats) {
        boolean worked;
        // Postponed A button processing.
        if (state == ENGINE && inputStats != null && pendingAction > 0) {
            if (pendingAction == 2) {
                key = KeyEvent.KEYCODE_U;
            } else {
                key = KeyEvent.KEYCODE_PLUS;
            }
            state = USER;
            setLevel(mLevel);
            pendingAction = 0;
        }
        // Main processing.
        if (key == KeyEvent.KEYCODE_U) { // undo
            inputPos = 0;
            if (state == ENGINE) {
                pendingAction = 2;
                // A think time of 1 asks the running search to end soon. The undo itself waits in
                // pendingAction until the reply arrives.
                engine.thinkTime = 1;
                stats = "stopping....";
                worked = true;
            } else {
                pendingAction = 0;
                if (engine.histoEnabled()) {
                    engine.histoRestore();
                    saveEngineState();
                    for (int i = 0; i < 120; i++) {
                        mirrorBoard[i] = engine.board[i];
                    }
                    getNextMoves("undid ply");
                    cf = ct = 0;
                    worked = true;
                } else {
                    stats = "no more undo";
                    worked = true;
                }
            }
        } else if (key == KeyEvent.KEYCODE_SPACE) { // ask to start a new game
            sayYes();
            worked = true;
        } else if (key == KeyEvent.KEYCODE_PLUS) { // new game
            inputPos = 0;
            if (state == ENGINE) {
                pendingAction = 1;
                engine.thinkTime = 1;
                stats = "stopping....";
                worked = true;
            } else {
                newGame();
                worked = true;
            }
        } else if (state == USER) {
            if (key == KeyEvent.KEYCODE_DEL) { // cancel
                stats = "";
                inputPos = 0;
                worked = true;
            } else if (key == KeyEvent.KEYCODE_AT) { // engine move
                // Bit 0x100 of the engine state picks the board rotation here and the black pieces
                // at promotion.
                showWhite = (engine.state & 0x100) != 0;
                state = ENGINE;
                stats = "THINKING";
                engine.postWork();
                worked = true;
            } else if (rankKey >= 0) { // file and rank pair
                // A touch supplies a file and a rank together, so it must start at inputPos 0 or
                // 2. A half-typed square (1 or 3) is dropped first.
                if (inputPos != 0 && inputPos != 2) {
                    stats = "";
                    inputPos = 0;
                }
                // The && skips the rank when the file was not taken.
                worked = addKey(key) && addKey(rankKey);
            } else {
                worked = addKey(key);
            }
        } else if (state == PROMOTE) {
            worked = false;
            int p = 0;
            switch (key) {
            case KeyEvent.KEYCODE_Q:
                p = 22; // white queen
                break;
            case KeyEvent.KEYCODE_R:
                p = 20; // white rook
                break;
            case KeyEvent.KEYCODE_B:
                p = 18; // white bishop
                break;
            case KeyEvent.KEYCODE_N:
                p = 17; // white knight
                break;
            }
            if (p != 0) {
                // Turn into the black piece when the engine state says so.
                if ((engine.state & 0x100) != 0) {
                    p += 16;
                }
                userMove(engine.acceptMove(from, to, p));
                worked = true;
            }
        } else if (state == ENGINE && inputStats != null) {
            // A null ply means the engine returned no move, so only the next-move state is
            // refreshed.
            if (ply != null) {
                cf = engine.cf;
                ct = engine.ct;
                addPly(ply);
                saveEngineState();
                engine.histoCommit();
                for (int i = 0; i < 120; i++) {
                    mirrorBoard[i] = engine.board[i];
                }
            }
            getNextMoves(inputStats);
            worked = true;
        } else {
            worked = false;
        }
        return worked;
    }

    /** New game yes/no dialog. */
    private final void sayYes() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mycontext);
        dialog.setMessage("Start a new game?").setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (updateView(KeyEvent.KEYCODE_PLUS, -1, null, null)) {
                            postInvalidate();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.show();
    }

    /** Promotion dialog. */
    private final void sayPromotion() {
        CharSequence[] x = { "Queen", "Rook", "Bishop", "Knight" };
        AlertDialog.Builder dialog = new AlertDialog.Builder(mycontext);
        dialog.setTitle("Promote pawn into").setCancelable(false).setItems(x, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if ((id == 0 && updateView(KeyEvent.KEYCODE_Q, -1, null, null))
                        || (id == 1 && updateView(KeyEvent.KEYCODE_R, -1, null, null))
                        || (id == 2 && updateView(KeyEvent.KEYCODE_B, -1, null, null))
                        || (id == 3 && updateView(KeyEvent.KEYCODE_N, -1, null, null))) {
                    postInvalidate();
                }
            }
        });
        dialog.show();
    }

    /** Updates view for touch at given coordinates. */
    private synchronized boolean touchToSquare(float x, float y) {
        // Determine size of square.
        int w = getWidth();
        int h = getHeight();
        int se;
        if (w < h) {
            // Portrait mode.
            se = w;
        } else {
            // Landscape.
            se = h;
        }
        int sq = se >> 3;
        int s = sq << 3;
        // Check touch area.
        if (state != ENGINE) {
            // Board touches are ignored while the engine is working.
            if (0 <= x && x < s && 0 <= y && y < s) {
                // Convert touch position to square.
                int i = ((int) x) / sq;
                int j = ((int) y) / sq;
                if (i >= 0 && i < 8 && j >= 0 && j < 8) {
                    if (!showWhite) {
                        i = 7 - i;
                        j = 7 - j;
                    }
                    // This relies on KEYCODE_A..H and KEYCODE_1..8 being consecutive. Top screen
                    // row j = 0 gives KEYCODE_8, which is rank 8 when the board is not turned;
                    // turned boards were mirrored just above.
                    return updateView(i + KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_8 - j, null, null);
                }
            }
        }
        // Check special buttons.
        if (w - 7 * tti <= x && h - 2 * tti - 6 <= y) {
            // This is the same lower-right region that draw paints as the UNDO box. Keep the two
            // in step. It is tested even while the engine thinks, so undo can be queued then.
            return updateView(KeyEvent.KEYCODE_U, -1, null, null);
        }
        return false;
    }

    /** Handles touch. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchToSquare(event.getX(), event.getY())) {
                postInvalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Sends trackball event. */
    public boolean sendBall(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean b = false;
            synchronized (this) {
                b = touchToSquare(tx, ty);
            }
            if (b) {
                postInvalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Determine size of square.
            int w = getWidth();
            int h = getHeight();
            int se;
            if (w < h) {
                // Portrait mode.
                se = w;
            } else {
                // Landscape.
                se = h;
            }
            int sq = se >> 3;
            int s = sq << 3;
            // Inside the board one trackball unit moves one square; outside it moves 16 px.
            int speed = (0 <= tx && tx < s && 0 <= ty && ty < s) ? sq : 16;

            // Move trackball position, clamped to the view.
            synchronized (this) {
                tx += event.getX() * speed;
                ty += event.getY() * speed;
                // The position is clamped to the view so the marker cannot leave it.
                if (tx < 0) {
                    tx = 0;
                } else if (tx >= w) {
                    tx = w - 1;
                }
                if (ty < 0) {
                    ty = 0;
                } else if (ty >= h) {
                    ty = h - 1;
                }
            }

            postInvalidate();
            return true;
        }
        return false;
    }

    /** Sends reply from engine. */
    public boolean sendReply(int key, String ply, String inputStats) {
        // updateView takes the view's lock. postInvalidate can be called off the UI thread.
        if (updateView(key, -1, ply, inputStats)) {
            postInvalidate();
            return true;
        }
        return false;
    }

    /** Toggles show valid moves. */
    public synchronized boolean toggleCoach(boolean set) {
        if (set) {
            showValid = !showValid;
            postInvalidate();
        }
        return showValid;
    }

    /** Toggles black/white side. */
    public synchronized boolean toggleWhite(boolean set) {
        if (set) {
            showWhite = !showWhite;
            postInvalidate();
        }
        return showWhite;
    }

    /** Toggles wood board. */
    public synchronized boolean toggleWood(boolean set) {
        if (set) {
            showWood = !showWood;
            postInvalidate();
        }
        return showWood;
    }

    /** Toggles full screen. */
    public synchronized boolean toggleFull(boolean set) {
        if (set) {
            showFull = !showFull;
        }
        return showFull;
    }

    /** Gets user's piece set. */
    public synchronized int getPieceSet() {
        return mSet;
    }

    /** Sets user's piece set. */
    public synchronized void setPieceSet(int set) {
        if (mSet != set) {
            mSet = set;
            LoadGraphics(set);
            postInvalidate();
        }
    }

    /** Gets user's level. */
    public synchronized int getLevel() {
        return mLevel;
    }

    /** Sets user's level. */
    public synchronized void setLevel(int level) {
        int time = 1000; // default
        switch (level) {
        case 0: // auto-play
            time = 300;
            break;
        case 1: // free-play human
            // Level 1 sets -1, and level 2 sets 0.
            time = -1;
            break;
        case 2: // real-time blitz
            time = 0;
            break;
        case 3: // quick
            time = 100;
            break;
        case 4: // easy
            time = 1000;
            break;
        case 5: // normal
            time = 5000;
            break;
        case 6: // hard
            time = 10000;
            break;
        case 7: // tough
            time = 30000;
            break;
        default: // invalid level
            // Unknown levels fall back to 4, whose time equals the 1000 default.
            level = 4;
            break;
        }
        engine.thinkTime = time;
        mLevel = level;
    }
}
