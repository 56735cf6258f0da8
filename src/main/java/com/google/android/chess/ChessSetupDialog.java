/*
 * Edits a chess position in a dialog and hands it back as a FEN string when the dialog stops. The
 * constructor copies the caller's board and flags into a 64-square array and calls show(), and
 * onCreate then builds the views through initViews. Palette buttons choose pieceToPlace, and taps
 * on BoardView drop or lift pieces. Check boxes and text fields edit flags and rule50. Drawing and
 * touch handling lock the dialog's monitor, the same one every synchronized method holds, around
 * their use of board.
 */
package com.google.android.chess;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chessboard setup dialog
 */
public final class ChessSetupDialog extends Dialog implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    /**
     * Draws the board as 8 equal squares across the view's shorter side, centered horizontally and
     * pinned to the top, and turns taps into edits of board; draw and onTouchEvent compute the
     * same geometry, so a tap lands on the square drawn under it.
     */
    private class BoardView extends View {

        private Paint fillPaint = new Paint();
        private Paint lightSquarePaint;

        //
        // Constructor
        //
        public BoardView(Context context) {
            super(context);

            // Solid gray for the background and solid white for the light squares
            fillPaint.setAntiAlias(true);
            // Gray 0xd0 matches NORMAL_COLOR, so the dark squares and the unselected palette
            // buttons share one shade.
            fillPaint.setARGB(255, 0xd0, 0xd0, 0xd0);
            lightSquarePaint = new Paint();
            lightSquarePaint.setAntiAlias(true);
            lightSquarePaint.setARGB(255, 255, 255, 255);
        }

        //
        // Draw the board
        //
        @Override
        public void draw(Canvas canvas) {

            super.draw(canvas);

            // Build a squared drawn area for the board
            int h = getWidth();
            int v = getHeight();
            if (h < v) v = h;

            // Board drawn using 8x8 fixed size squares
            int sq = v >>> 3;
            // Dividing by 8 can leave up to 7 spare pixels; bx centers the board horizontally
            // while by keeps it at the top. Example: a 600x400 view gives v = 400, sq = 50, a
            // 400-pixel board and bx = (600 - 400) / 2 = 100.
            int bx = (getWidth() - (sq << 3)) >>> 1;
            int by = 0;

            // Draw the checkered squares
            canvas.drawPaint(fillPaint);
            for (int x = 0; x < 8; x++) {
                int ax = bx + x * sq;
                // Only light squares are painted over the gray fill; starting y at x & 1 makes
                // column 0 light on the top row and alternates down each column, so column 1
                // paints rows 1, 3, 5 and 7.
                for (int y = x & 1; y < 8; y += 2) {
                    int ay = by + y * sq;
                    canvas.drawRect(ax, ay, ax + sq, ay + sq, lightSquarePaint);
                }
            }

            // Draw pieces, top row first
            synchronized (ChessSetupDialog.this) {
                // Screen row 0 shows board indices 56 to 63 and each lower row subtracts 8, so
                // index 0 lands in the bottom-left corner; the lock is the dialog's monitor,
                // shared with its synchronized methods.
                for (int y = 0, o = 56; y < 8; y++, o -= 8) {
                    for (int x = 0; x < 8; x++) {
                        Drawable dr = null;
                        // Codes not listed, including 0 for an empty square, leave dr null, so
                        // nothing is drawn there.
                        switch (board[o + x]) {
                            case 24:
                                dr = kingWhite;
                                break;
                            case 22:
                                dr = queenWhite;
                                break;
                            case 20:
                                dr = rookWhite;
                                break;
                            case 18:
                                dr = bishopWhite;
                                break;
                            case 17:
                                dr = knightWhite;
                                break;
                            case 16:
                                dr = pawnWhite;
                                break;
                            case 40:
                                dr = kingBlack;
                                break;
                            case 38:
                                dr = queenBlack;
                                break;
                            case 36:
                                dr = rookBlack;
                                break;
                            case 34:
                                dr = bishopBlack;
                                break;
                            case 33:
                                dr = knightBlack;
                                break;
                            case 32:
                                dr = pawnBlack;
                                break;
                        }
                        if (null != dr) {
                            int ax = bx + x * sq;
                            int ay = by + y * sq;
                            // Each image is inset 2 pixels on every side of its square.
                            dr.setBounds(ax + 2, ay + 2, ax + sq - 2, ay + sq - 2);
                            dr.draw(canvas);
                        }
                    }
                }
            }
        }

        //
        // Detect touch events delivered to the view
        //
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Only the initial press acts; moves and releases go to the default handler.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                int x = (int) (event.getX());
                int y = (int) (event.getY());

                int h = getWidth();
                int v = getHeight();
                if (h < v) v = h;

                int sq = v >>> 3;
                int bs = sq << 3;
                int bx = (getWidth() - bs) >>> 1;
                int by = 0;
                // Taps outside the square board area, such as the side margins left by centering,
                // fall through to the default handler.
                if (bx <= x && x < bx + bs && by <= y && y < by + bs) {
                    int r = (y - by) / sq;
                    // Screen row r counts from the top, so it is flipped to a board rank. Example:
                    // a tap in the top-left square gives r = 0, rn = 56 and square = 56.
                    int rn = (7 - r) << 3;
                    int f = (x - bx) / sq;
                    int square = f + rn;
                    if (square >= 0 && square < 64) {
                        synchronized (ChessSetupDialog.this) {
                            // Tapping an empty square places the selected piece, except that a
                            // pawn code (16 or 32) is refused on the top and bottom screen rows.
                            // Tapping an occupied square lifts its piece into the selection and
                            // empties the square, so a piece is moved by tapping it and then its
                            // target.
                            if (board[square] == 0) {
                                if (pieceToPlace != 16 && pieceToPlace != 32
                                        || r != 0 && r != 7)
                                    board[square] = pieceToPlace;
                            } else {
                                selectPiece(board[square]);
                                board[square] = 0;
                            }
                        }
                        // postInvalidate schedules a redraw and may be called from any thread;
                        // returning true consumes the press.
                        postInvalidate();
                        return true;
                    }
                }

            }

            // Fall back on deaults
            return super.onTouchEvent(event);
        }

    }

    // Position status
    private byte[] board;
    /**
     * Bit layout used throughout: 0x1, 0x2, 0x4 and 0x8 are the castling rights behind castwk,
     * castwq, castbk and castbq (FEN K, Q, k, q), 0x10 is white to move, and bits 8 to 11 hold the
     * en passant file plus one, with 0 meaning none. The default 0x0010 is white to move with no
     * rights.
     */
    private int flags = 0x0010;
    /**
     * Half-move count written into the FEN; it is edited through the r50 field and reset to 0 by
     * clearBoard.
     */
    private int rule50 = 0;

    // Owner view
    private ChessBoardView host;

    // ID of current piece to place
    private byte pieceToPlace = 0x10;

    // Chess board view
    private View boardView;

    // Bitmap cache
    private Drawable pawnWhite;
    private Drawable pawnBlack;
    private Drawable knightWhite;
    private Drawable knightBlack;
    private Drawable bishopWhite;
    private Drawable bishopBlack;
    private Drawable rookWhite;
    private Drawable rookBlack;
    private Drawable queenWhite;
    private Drawable queenBlack;
    private Drawable kingWhite;
    private Drawable kingBlack;

    //
    // Constructor
    //
    public ChessSetupDialog(Context context, ChessBoardView host, byte[] currentBoard,
            int currentFlags, int rule50) {
        super(context);

        // Basic arg check
        if (host == null || currentBoard == null)
            return;

        // Allocate the board
        this.board = new byte[64];
        if (this.board == null)
            return;

        // Introduce the current setup
        clearBoard();
        // currentBoard uses 10 entries per rank: source indices 91 to 98 fill board indices 56 to
        // 63, and each step goes down 10 in the source and 8 here, so r = 7 copies 21 to 28 into 0
        // to 7. The clearBoard call also resets rule50 and flags, which are set again below.
        for (int sr = 91, dr = 56, r = 0; r < 8; r++, sr -= 10, dr -= 8)
            for (int c = 0; c < 8; c++)
                board[dr + c] = currentBoard[sr + c];
        // Translates the caller's flag layout into this class's: bit 0x0100 clear means white to
        // move, and bits 0x10, 0x20, 0x40 and 0x80 become castling bits 0x1, 0x2, 0x4 and 0x8.
        flags = 0;
        if (0 == (currentFlags & 0x0100))
            flags |= 16;
        if (0 != (currentFlags & 0x0010))
            flags |= 1;
        if (0 != (currentFlags & 0x0020))
            flags |= 2;
        if (0 != (currentFlags & 0x0040))
            flags |= 4;
        if (0 != (currentFlags & 0x0080))
            flags |= 8;
        int ep = currentFlags & 0x000f;
        // The low nibble is a file index, with 0x0F meaning none, and it is stored plus one so
        // that 0 can mean none. Example: ep = 4 stores (4 + 1) << 8 = 0x500, which refreshControls
        // shows as 'e'.
        if (ep != 0x0F)
            flags |= (ep + 1) << 8;
        this.rule50 = rule50;

        // Load bitmap resources
        Resources r = context.getResources();
        // If resources are unavailable, the constructor returns before host and boardView are set
        // and before show(), so the dialog is never displayed; a null host or currentBoard returns
        // earlier in the same way.
        if (null == r)
            return;

        this.pawnWhite = r.getDrawable(R.drawable.pawn_nw);
        this.pawnBlack = r.getDrawable(R.drawable.pawn_nb);
        this.knightWhite = r.getDrawable(R.drawable.knight_nw);
        this.knightBlack = r.getDrawable(R.drawable.knight_nb);
        this.bishopWhite = r.getDrawable(R.drawable.bishop_nw);
        this.bishopBlack = r.getDrawable(R.drawable.bishop_nb);
        this.rookWhite = r.getDrawable(R.drawable.rook_nw);
        this.rookBlack = r.getDrawable(R.drawable.rook_nb);
        this.queenWhite = r.getDrawable(R.drawable.queen_nw);
        this.queenBlack = r.getDrawable(R.drawable.queen_nb);
        this.kingWhite = r.getDrawable(R.drawable.king_nw);
        this.kingBlack = r.getDrawable(R.drawable.king_nb);
        
        // Save the owner view
        this.host = host;
        // boardView is created once here and reused; initViews attaches it each time the content
        // view is built.
        boardView = new BoardView(context);

        // Everything is ready - show the dialog
        show();
    }

    //
    // One time views initialization
    //
    private final synchronized void initViews() {

        // Load dialog UI
        setContentView(R.layout.setup);

        // Control its size if we are running under a large screen
        Window w = getWindow();
        if (w != null) {
            // Sizing follows the host's shorter side v. Up to 500 pixels the window is v by v;
            // above that its height is 85% of v and the anchor gets a minimum height of 60% of v,
            // so a 720x1200 host gives a 720x612 window and a 432-pixel anchor. If the host is not
            // laid out yet (v is 0), the window fills the host's longer direction and wraps the
            // other.
            int v = Math.min(host.getWidth(), host.getHeight());
            if (v > 0) {
                int h1 = v;
                if (v <= 500)
                    h1 = v;
                else
                    h1 = (int) (0.85f * v);
                w.setLayout(v, h1);
                if (v > 500) {
                    findViewById(R.id.anchor)
                            .setMinimumHeight((int) (0.6f * v));
                }
            } else
                if (host.getWidth() < host.getHeight())
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Hook up events
        findViewById(R.id.Init).setOnClickListener(this);
        findViewById(R.id.Clear).setOnClickListener(this);
        findViewById(R.id.w1).setOnClickListener(this);
        findViewById(R.id.w2).setOnClickListener(this);
        findViewById(R.id.w3).setOnClickListener(this);
        findViewById(R.id.w4).setOnClickListener(this);
        findViewById(R.id.w5).setOnClickListener(this);
        findViewById(R.id.w6).setOnClickListener(this);
        findViewById(R.id.b1).setOnClickListener(this);
        findViewById(R.id.b2).setOnClickListener(this);
        findViewById(R.id.b3).setOnClickListener(this);
        findViewById(R.id.b4).setOnClickListener(this);
        findViewById(R.id.b5).setOnClickListener(this);
        findViewById(R.id.b6).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.castwk)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.castwq)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.castbk)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.castbq)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.wtm)).setOnCheckedChangeListener(this);
        ((EditText) findViewById(R.id.enp)).setOnEditorActionListener(this);
        ((EditText) findViewById(R.id.r50)).setOnEditorActionListener(this);
        findViewById(R.id.pdone).setOnClickListener(this);

        // Add the board view in
        ViewParent p = boardView.getParent();
        // A View can have only one parent, so boardView is detached from any earlier layout first;
        // otherwise addView would throw IllegalStateException.
        if (p != null) {
            ((LinearLayout)p).removeView(boardView);
        }
        LinearLayout l = (LinearLayout) findViewById(R.id.SetupView);
        l.addView(boardView);

        // Highlight selection
        setPieceHighlight(true);

        // Set the initial state
        refreshControls();
    }

    //
    // Select the piece to place
    //
    private final synchronized void selectPiece(byte pid) {
        // The old button must be unhighlighted before pieceToPlace changes, since
        // setPieceHighlight finds the button from the current value.
        setPieceHighlight(false);
        pieceToPlace = pid;
        setPieceHighlight(true);
    }

    /**
     * Maps each piece code to its palette button (w1 to w6 for white king, queen, rook, bishop,
     * knight and pawn, b1 to b6 likewise for black) and sets its background; a code with no
     * button, such as 0, changes nothing.
     */
    private final synchronized void setPieceHighlight(boolean active) {
        int color;
        if (active)
            color = SELECTION_COLOR;
        else
            color = NORMAL_COLOR;
        switch (pieceToPlace) {
            case 0x18:
                ((ImageView) findViewById(R.id.w1)).setBackgroundColor(color);
                break;
            case 0x16:
                ((ImageView) findViewById(R.id.w2)).setBackgroundColor(color);
                break;
            case 0x14:
                ((ImageView) findViewById(R.id.w3)).setBackgroundColor(color);
                break;
            case 0x12:
                ((ImageView) findViewById(R.id.w4)).setBackgroundColor(color);
                break;
            case 0x11:
                ((ImageView) findViewById(R.id.w5)).setBackgroundColor(color);
                break;
            case 0x10:
                ((ImageView) findViewById(R.id.w6)).setBackgroundColor(color);
                break;
            case 0x28:
                ((ImageView) findViewById(R.id.b1)).setBackgroundColor(color);
                break;
            case 0x26:
                ((ImageView) findViewById(R.id.b2)).setBackgroundColor(color);
                break;
            case 0x24:
                ((ImageView) findViewById(R.id.b3)).setBackgroundColor(color);
                break;
            case 0x22:
                ((ImageView) findViewById(R.id.b4)).setBackgroundColor(color);
                break;
            case 0x21:
                ((ImageView) findViewById(R.id.b5)).setBackgroundColor(color);
                break;
            case 0x20:
                ((ImageView) findViewById(R.id.b6)).setBackgroundColor(color);
                break;
        }
    }

    /**
     * Pushes flags and rule50 into the widgets and requests a redraw. The check box listeners are
     * attached before the first call, so setChecked can trigger onCheckedChanged, which writes the
     * same bit back.
     */
    private final synchronized void refreshControls() {
        ((CheckBox) findViewById(R.id.castwk)).setChecked(0 != (flags & 0x0001));
        ((CheckBox) findViewById(R.id.castwq)).setChecked(0 != (flags & 0x0002));
        ((CheckBox) findViewById(R.id.castbk)).setChecked(0 != (flags & 0x0004));
        ((CheckBox) findViewById(R.id.castbq)).setChecked(0 != (flags & 0x0008));
        ((CheckBox) findViewById(R.id.wtm)).setChecked(0 != (flags & 0x0010));
        // Bits 8 to 11 hold the file plus one: 0 shows '-', 1 shows 'a' and 8 shows 'h'.
        int ep = (flags & 0x0f00) >>> 8;
        ((EditText) findViewById(R.id.enp)).setText(Character
                .toString((char) ((0 == ep) ? '-' : ep + 'a' - 1)));
        ((EditText) findViewById(R.id.r50)).setText(Integer.toString(rule50));

        // Reflect changes to the board
        boardView.postInvalidate();
    }

    /**
     * Clearing also drops castling rights, the en passant file and the move count, and leaves only
     * white to move.
     */
    private final synchronized void clearBoard() {
        for (int i = 0; i < 64; i++)
            board[i] = 0;
        rule50 = 0;
        flags = 0x0010;
    }

    /**
     * Index 0 is a1 and 56 is a8, as draw and toFen read them. White fills 0 to 15 and black 48 to
     * 63, and flags 0x001f grants all four castling rights with white to move.
     */
    private final synchronized void resetBoard() {
        clearBoard();
        board[0] = 0x14;
        board[56] = 0x24;
        board[1] = 0x11;
        board[57] = 0x21;
        board[2] = 0x12;
        board[58] = 0x22;
        board[3] = 0x16;
        board[59] = 0x26;
        board[4] = 0x18;
        board[60] = 0x28;
        board[5] = 0x12;
        board[61] = 0x22;
        board[6] = 0x11;
        board[62] = 0x21;
        board[7] = 0x14;
        board[63] = 0x24;
        board[8] = 0x10;
        board[48] = 0x20;
        board[9] = 0x10;
        board[49] = 0x20;
        board[10] = 0x10;
        board[50] = 0x20;
        board[11] = 0x10;
        board[51] = 0x20;
        board[12] = 0x10;
        board[52] = 0x20;
        board[13] = 0x10;
        board[53] = 0x20;
        board[14] = 0x10;
        board[54] = 0x20;
        board[15] = 0x10;
        board[55] = 0x20;
        flags = 0x001f;
    }

    /**
     * Returns a copy of flags with castling rights removed where the king or rook is off its
     * starting index; flags itself is unchanged, so the check boxes keep the user's choice.
     * Example: a white king on 4 with no rook on 7 clears only 0x1, while no king on 4 clears both
     * white rights.
     */
    private final synchronized int validateCastling() {
        int updated = flags;
        if (board[4] != 0x18) {
            updated &= ~0x0003;
        } else {
            if (board[0] != 0x14)
                updated &= ~0x0002;
            if (board[7] != 0x14)
                updated &= ~0x0001;
        }
        if (board[60] != 0x28) {
            updated &= ~0x000c;
        } else {
            if (board[56] != 0x24)
                updated &= ~0x0008;
            if (board[63] != 0x24)
                updated &= ~0x0004;
        }
        return updated;
    }

    /**
     * Builds the FEN from board, starting with indices 56 to 63 so that rank 8 comes first, then
     * appends side to move, castling, en passant, rule50 and the move number.
     */
    private final synchronized String toFen() {

        // Export board configuration using FEN notation
        StringBuilder fen = new StringBuilder(80);
        fen.setLength(0);
        for (int i = 56, y = 0; y < 8; y++, i -= 8) {
            // ns counts consecutive empty squares and is written as a digit before the next piece
            // or at the end of the rank; any code not listed counts as empty. Example: a rook, six
            // empty squares and a king give R6K.
            int ns = 0;
            for (int x = 0; x < 8; x++) {
                switch (board[i + x]) {
                    default:
                        ns++;
                        break;
                    case 0x18:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('K');
                        ns = 0;
                        break;
                    case 0x16:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('Q');
                        ns = 0;
                        break;
                    case 0x14:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('R');
                        ns = 0;
                        break;
                    case 0x12:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('B');
                        ns = 0;
                        break;
                    case 0x11:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('N');
                        ns = 0;
                        break;
                    case 0x10:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('P');
                        ns = 0;
                        break;
                    case 0x28:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('k');
                        ns = 0;
                        break;
                    case 0x26:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('q');
                        ns = 0;
                        break;
                    case 0x24:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('r');
                        ns = 0;
                        break;
                    case 0x22:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('b');
                        ns = 0;
                        break;
                    case 0x21:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('n');
                        ns = 0;
                        break;
                    case 0x20:
                        if (ns > 0)
                            fen.append((char) ('0' + ns));
                        fen.append('p');
                        ns = 0;
                        break;
                }
            }
            if (ns > 0)
                fen.append((char) ('0' + ns));
            if (y != 7)
                fen.append('/');
        }

        // Add header information
        int header = validateCastling();
        // Castling letters come from validateCastling, not from flags directly, so rights the
        // piece placement rules out are left out of the FEN.
        boolean wtm = (0 != (header & 0x0010));
        int ep = (header & 0x0f00) >>> 8;
        fen.append(' ').append(wtm ? 'w' : 'b').append(' ');
        if (0 != (header & 0x0001))
            fen.append('K');
        if (0 != (header & 0x0002))
            fen.append('Q');
        if (0 != (header & 0x0004))
            fen.append('k');
        if (0 != (header & 0x0008))
            fen.append('q');
        if (0 == (header & 0x000f))
            fen.append('-');
        fen.append(' ');
        // The en passant target rank follows the side to move: '6' when white moves and '3' when
        // black moves, so file 5 with white to move gives e6.
        if (ep != 0)
            fen.append((char) ('a' + ep - 1)).append(wtm ? '6' : '3');
        else
            fen.append('-');
        // The half-move field is rule50, and the full-move number is always 1.
        fen.append(' ').append(rule50).append(' ').append('1');

        // Done assembling the FEN
        return fen.toString();
    }

    //
    // Check box change
    //
    @Override
    public final synchronized void onCheckedChanged(CompoundButton button,
            boolean checked) {
        // Each check box sets or clears only its own bit of flags; nothing is redrawn, since these
        // bits do not affect drawing.
        switch (button.getId()) {
            case R.id.castwk:
                if (checked)
                    flags |= 0x0001;
                else
                    flags &= ~0x0001;
                break;
            case R.id.castwq:
                if (checked)
                    flags |= 0x0002;
                else
                    flags &= ~0x0002;
                break;
            case R.id.castbk:
                if (checked)
                    flags |= 0x0004;
                else
                    flags &= ~0x0004;
                break;
            case R.id.castbq:
                if (checked)
                    flags |= 0x0008;
                else
                    flags &= ~0x0008;
                break;
            case R.id.wtm:
                if (checked)
                    flags |= 0x0010;
                else
                    flags &= ~0x0010;
                break;
        }
    }

    //
    // Push buttons events
    //
    @Override
    public final synchronized void onClick(View v) {
        // Palette buttons choose the code placed by the next tap on an empty square. Init and
        // Clear rebuild the position, and refreshControls then syncs the widgets and redraws.
        // pdone only dismisses; the position is returned by onStop.
        switch (v.getId()) {
            case R.id.b1:
                selectPiece((byte) 0x28);
                break;
            case R.id.b2:
                selectPiece((byte) 0x26);
                break;
            case R.id.b3:
                selectPiece((byte) 0x24);
                break;
            case R.id.b4:
                selectPiece((byte) 0x22);
                break;
            case R.id.b5:
                selectPiece((byte) 0x21);
                break;
            case R.id.b6:
                selectPiece((byte) 0x20);
                break;
            case R.id.w1:
                selectPiece((byte) 0x18);
                break;
            case R.id.w2:
                selectPiece((byte) 0x16);
                break;
            case R.id.w3:
                selectPiece((byte) 0x14);
                break;
            case R.id.w4:
                selectPiece((byte) 0x12);
                break;
            case R.id.w5:
                selectPiece((byte) 0x11);
                break;
            case R.id.w6:
                selectPiece((byte) 0x10);
                break;
            case R.id.pdone:
                dismiss();
                break;
            case R.id.Init:
                resetBoard();
                refreshControls();
                break;
            case R.id.Clear:
                clearBoard();
                refreshControls();
                break;
        }
    }

    //
    // On startup, add board view
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which initViews calls, because
        // Android rejects it once content has been added.
        super.onCreate(savedInstanceState);

        // Never show a title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // One time views init
        initViews();

    }

    //
    // Handle return events
    //
    @Override
    public final synchronized boolean onEditorAction(TextView v, int actionId,
            KeyEvent event) {
        // Values are applied only when a field's editor action fires, not as text is typed.
        if (v.getId() == R.id.enp) {
            CharSequence cs = v.getText();
            // Only the first character counts. a to h in either case store the file index plus one
            // in bits 8 to 11, and an empty field leaves no en passant. Any other character clears
            // it, and refreshControls rewrites the field as '-'.
            flags &= ~0x0f00;
            if (cs.length() > 0)
                switch (cs.charAt(0)) {
                    case 'A':
                    case 'a':
                        flags |= (0 + 1) << 8;
                        break;
                    case 'B':
                    case 'b':
                        flags |= (1 + 1) << 8;
                        break;
                    case 'C':
                    case 'c':
                        flags |= (2 + 1) << 8;
                        break;
                    case 'D':
                    case 'd':
                        flags |= (3 + 1) << 8;
                        break;
                    case 'E':
                    case 'e':
                        flags |= (4 + 1) << 8;
                        break;
                    case 'F':
                    case 'f':
                        flags |= (5 + 1) << 8;
                        break;
                    case 'G':
                    case 'g':
                        flags |= (6 + 1) << 8;
                        break;
                    case 'H':
                    case 'h':
                        flags |= (7 + 1) << 8;
                        break;
                    default:
                        refreshControls();
                        break;
                }
        } else
            if (v.getId() == R.id.r50) {
            // If parsing fails, the previous rule50 is kept and refreshControls puts it back in
            // the field.
            try {
                rule50 = Integer.valueOf(v.getText().toString());
            } catch (Exception e) {
                refreshControls();
            }
        }
        // Returning false lets the default editor action run as well.
        return false;
    }

    //
    // Stop event: notify host
    //
    @Override
    public void onStop() {
        // onStop runs when the dialog is dismissed, so the FEN is passed to host after Done and
        // after any other dismissal.
        super.onStop();
        host.queuePendingLoad(null, toFen());
    }

    //
    // Normal and selection background color
    //
    private static final int SELECTION_COLOR = 0xFFF0F0FF;
    /**
     * NORMAL_COLOR matches the gray of fillPaint; SELECTION_COLOR marks the palette button for
     * pieceToPlace.
     */
    private static final int NORMAL_COLOR = 0xFFd0d0d0;
}
