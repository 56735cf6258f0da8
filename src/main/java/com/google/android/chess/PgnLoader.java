/*
 * Parses PGN game text, taken either from a string or from a file path or content URI, on a
 * background thread into three parallel lists: a one-line summary per game, its moves separated by
 * spaces, and its FEN start position. readChar feeds nextToken, which returns small integer token
 * codes; parseGames collects tags and moves into builders and addGame flushes them into the lists
 * as each game ends. With mode -3 a filter dialog runs first and its onStop starts the thread, so
 * the filters are set before parsing; any other mode starts parsing at once. When parsing ends,
 * run hands the lists to the ChessBoardView: as an opening suite for mode -4 and below, as a
 * direct load for one entry, or as a list dialog whose clicks load the chosen entry.
 */
package com.google.android.chess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class PgnLoader extends Thread implements DialogInterface.OnClickListener {
    private ChessBoardView listener;
    private Context context;
    private boolean fromText;
    private String source;
    private Uri uri;
    /**
     * Indexes match across these three lists, so entry i of gameLines, moveLists and fenLists all
     * describe the same game.
     */
    private ArrayList<String> gameLines;
    private ArrayList<String> moveLists;
    private ArrayList<String> fenLists;
    private StringBuilder tagBuilder;
    private StringBuilder fenBuilder;
    private StringBuilder moveBuilder;
    /**
     * Only -3 (show the filter dialog first) and values of -4 and below (opening suite, no
     * bare-FEN probe) have special meaning in the shown code.
     */
    private int mode;
    private ProgressDialog progressDialog;
    
    private int textPos;
    private int textLength;
    /**
     * True only when the filter dialog was shown, and only then does addGame consult
     * matchesFilter.
     */
    private boolean dialogMode;
    private BufferedInputStream inputStream;
    private String event;
    private String date;
    private String round;
    private String eco;
    private String white;
    private String black;
    private String result;
    private int whiteElo;
    private int blackElo;
        
    /**
     * A one-character pushback slot, which lets nextToken end a symbol on the first non-symbol
     * character and still see that character on the next read.
     */
    private char pushedChar;
    /**
     * Tracks whether the last character read was a newline, and prevWasNewline tracks the one
     * before it, so a '%' escape line can be recognized only at the start of a line.
     */
    private boolean lastWasNewline;
    private boolean prevWasNewline;
    private boolean hasPushedChar;
    
    /**
     * Null means no filter on that field, and 0 means no Elo bound.
     */
    private String eventFilter = null;
    private String ecoFilter = null;
    private String whiteFilter = null;
    private String blackFilter = null;
    private String resultFilter = null;
    private int minElo = 0;
    private int maxElo = 0;

    
    
    /**
     * The thread is started here or by the filter dialog's onStop, never by both, since mode -3
     * takes only the dialog path.
     */
    public PgnLoader(Context ctx, ChessBoardView listener, 
           boolean fromText, String source, Uri uri,
           ProgressDialog pd, int mode) {
        this.context = ctx;
        this.listener = listener;
        this.progressDialog = pd;
        this.fromText = fromText;
        this.source = source;
        this.uri = uri;
        this.mode = mode;
        
        if (mode == -3) {
            dialogMode = true;
            new FilterDialog(ctx);
        } else {
            dialogMode = false;
            start();
        }
    }
    
    /**
     * Dialog.show() in the constructor triggers onCreate, which inflates the filter form.
     */
    private class FilterDialog extends Dialog implements View.OnClickListener {
        public FilterDialog(Context ctx) {
            super(ctx);
            this.show();
        }
        
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.p_filter:
                dismiss();
                break;
            }
        }
        
        
        public void onCreate(Bundle b) {
            super.onCreate(b);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.pgn);
            
            Button b1 = (Button) findViewById(R.id.p_filter);
            b1.setOnClickListener(this);
        }
        
        /**
         * onStop, not the button handler, reads the form and starts parsing, so parsing also
         * starts if the dialog is closed some other way.
         */
        public void onStop() {
            Editable t = ((EditText) findViewById(R.id.p_white)).getText();
            if (t.length() > 0) whiteFilter = t.toString();
            t = ((EditText) findViewById(R.id.p_black)).getText();
            if (t.length() > 0) blackFilter = t.toString();
            
            t = ((EditText) findViewById(R.id.p_event)).getText();
            if (t.length() > 0) eventFilter = t.toString();

            t = ((EditText) findViewById(R.id.p_eco)).getText();
            if (t.length() > 0) ecoFilter = t.toString();

            // If no result button is checked, resultFilter stays null and games are not filtered
            // by result.
            if (((RadioButton)findViewById(R.id.p_res1)).isChecked()) {
                resultFilter = "1-0";
            } else if (((RadioButton)findViewById(R.id.p_res0)).isChecked()) {
                resultFilter = "0-1";
            } else if (((RadioButton)findViewById(R.id.p_resd)).isChecked()) {
                resultFilter = "1/2-1/2";
            } else if (((RadioButton)findViewById(R.id.p_resn)).isChecked()) {
                resultFilter = "*";
            }
            
            Editable t1 = ((EditText) findViewById(R.id.p_elo1)).getText();
            Editable t2 = ((EditText) findViewById(R.id.p_elo2)).getText();
            // Empty or non-numeric Elo fields become 0, which matchesFilter treats as no bound.
            minElo = t1.length() == 0 ? 0 : parseElo(t1.toString());
            maxElo = t2.length() == 0 ? 0 : parseElo(t2.toString());
            
            start();
        }
        
    }
    
    /**
     * Returns 0 when the text is not an integer, so a tag like "WhiteElo" "-" counts as an unknown
     * rating.
     */
    private final int parseElo(String s) {
        int res = 0;
        if (s.length() > 0) {
            try {
                res = Integer.valueOf(s);
            } catch (Exception e) {}
        }
        return res;
    }
    
    private final void parseText() {
        this.textLength = this.source.length();
        this.textPos = 0;
        this.inputStream = null;
        parseGames();
    }

    /**
     * The game number is passed in even for games the filter rejects, so numbers in the list keep
     * each game's position in the input.
     */
    private final void addGame(int gameNumber) {
        if (!dialogMode || matchesFilter()) {
            this.tagBuilder.setLength(0);
            // For game 3 with white "W" rated 2500, black "B" unrated, result "1-0" and event
            // "Open", the line becomes "3.W(2500)-B 1-0 Open".
            this.tagBuilder.append(gameNumber).append('.');
            this.tagBuilder.append(this.white);
            if (this.whiteElo > 0) {
                this.tagBuilder.append('(').append(this.whiteElo).append(')');
            }
            this.tagBuilder.append('-').append(this.black);
            if (this.blackElo > 0) {
                this.tagBuilder.append('(').append(this.blackElo).append(')');
            }
            this.tagBuilder.append(' ').append(this.result);
            if (this.event != null) this.tagBuilder.append(' ').append(this.event);
            if (this.date != null) this.tagBuilder.append(' ').append(this.date);
            if (this.round != null) this.tagBuilder.append(' ').append(this.round);
            if (this.eco != null) this.tagBuilder.append(' ').append(this.eco);
            this.gameLines.add(this.tagBuilder.toString());
    
            // a trailing mate sign is stored as a check sign
            int index = moveBuilder.length();
            // Only the final move is checked: "e4 e5 Qxf7#" is stored as "e4 e5 Qxf7+".
            if (index > 0 && moveBuilder.charAt(index - 1) == '#') {
                moveBuilder.setCharAt(index - 1, '+');
            }
            this.moveLists.add(moveBuilder.toString());
            this.fenLists.add(this.fenBuilder.toString());
        }
        // Runs even when the filter rejects the game, so the next game's tags start from the
        // defaults.
        resetGame();
    }
    
    /**
     * Only a letter or digit can start a symbol token; isSymbolChar decides which characters may
     * continue it.
     */
    private final boolean isTokenChar(char ch) {
        return ('a' <= ch && ch <= 'z') ||
               ('A' <= ch && ch <= 'Z') ||
               ('0' <= ch && ch <= '9');
    }

    /**
     * Exceptions are swallowed, so an unreadable source leaves whatever games were collected
     * before the failure.
     */
    private final void parseFile() {
        try {
            this.textPos = this.textLength = 0;
            InputStream iStream;
            if (uri == null) {
                iStream = new FileInputStream(source);
            } else {
                iStream = context.getContentResolver().openInputStream(uri);
            }
            // BufferedInputStream supports mark and reset, which the bare-FEN probe in parseGames
            // depends on.
            this.inputStream = new BufferedInputStream(iStream, 128 * 1024);
            parseGames();
            this.inputStream.close();
        } catch (Exception e) {}
    }
    
    /**
     * The extra characters let one token hold a whole move such as "e8=Q+", "O-O-O" or a result
     * such as "1/2-1/2".
     */
    private final boolean isSymbolChar(char ch) {
        return (('a' <= ch && ch <= 'z') ||
            ('A' <= ch && ch <= 'Z') ||
            ('0' <= ch && ch <= '9')) ||
               (ch == '_') ||
               (ch == '+') ||
               (ch == '#') ||
               (ch == '=') ||
               (ch == ':') ||
               (ch == '-') ||
               (ch == '/');
    }
    
    /**
     * Unknown players and result default to "?", while event, date, round and ECO default to null
     * and are then left out of the summary line.
     */
    private final void resetGame() {
        this.eco = this.round = this.date = this.event = null;
        this.result = this.black = this.white = "?";
        this.whiteElo = this.blackElo = 0;
        this.tagBuilder.setLength(0);
        this.fenBuilder.setLength(0);
        this.moveBuilder.setLength(0);
    }

    private final void pushBack(char ch) {
        this.hasPushedChar = true;
        this.pushedChar = ch;
    }

    /**
     * Returns 0 at end of input or after a read error; a NUL character in the input reads the
     * same, so callers treat 0 as end of input.
     */
    private final char readChar() {
        char ch = 0;
        // A pushed-back character clears prevWasNewline, so a '%' reread from the pushback slot is
        // never taken as a line start.
        if (this.hasPushedChar) {
            ch = this.pushedChar;
            this.hasPushedChar = false;
            prevWasNewline = false;
            lastWasNewline = (ch == '\n');
        } else if (this.fromText) {
            if (this.textPos < this.textLength) {
                ch = this.source.charAt(this.textPos++);
                prevWasNewline = lastWasNewline;
                lastWasNewline = (ch == '\n');
            }
        } else {
            try {
                int b = this.inputStream.read();
                if (b != -1) {
                    ch = (char) b;
                    prevWasNewline = lastWasNewline;
                    lastWasNewline = (ch == '\n');
                }
            } catch (IOException e) {}
        }
        return ch;
    }

    /**
     * Token codes are 0 end, 1 '(', 2 ')', 3 '[', 4 ']', 5 quoted string, 6 '*' or '.', and 7
     * symbol; the string or symbol text is left in tagBuilder.
     */
    private final int nextToken() {
        char ch;
        for (;;) {
            ch = readChar();
            switch (ch) {
            case '(':
                return 1;
            case ')':
                return 2;
            case '[':
                return 3;
            case ']':
                return 4;
            case '*':
            case '.':
                return 6;
            case ' ':
            case '>':
            case '<':
            case '\n':
            case '\t':
                continue;
            case 0:
                return 0;
            // An unclosed string ends at the newline or at end of input and still returns code 5;
            // a backslash and the character after it are both kept.
            case '"':
                this.tagBuilder.setLength(0);
                for (;;) {
                    ch = readChar();
                    if (ch == '"' || ch == '\n' || ch == 0) {
                        return 5;
                    }
                    tagBuilder.append(ch);
                    if (ch == '\\') {
                        ch = readChar();
                        if (ch == '\n' || ch == 0) {
                            return 5;
                        }
                        tagBuilder.append(ch);
                    }
                }
            case '{':
                // comment
                for (;;) {
                    ch = readChar();
                    if (ch == '}' || ch == 0) {
                        break;
                    }
                }
                break;
            case ';':
                // comment
                for (;;) {
                    ch = readChar();
                    if (ch == '\n' || ch == 0) {
                        break;
                    }
                }
                break;
            // '%' skips the line only when it is the first character of a line; anywhere else it
            // is dropped as a single character.
            case '%':
                if (prevWasNewline) {
                    for (;;) {
                        ch = readChar();
                        if (ch == '\n' || ch == 0) {
                            break;
                        }
                    }
                }
                break;
            // A numeric annotation such as "$14" is dropped, and the first non-digit is pushed
            // back so it still gets tokenized.
            case '$':
                for (;;) {
                    ch = readChar();
                    if (!('0' <= ch && ch <= '9')) {
                        break;
                    }
                }
                pushBack(ch);
                break;
            // Characters that cannot start a token, such as '!' and '?' after a move, are skipped
            // one at a time.
            default:
                if (!isTokenChar(ch)) {
                    break;
                }
                this.tagBuilder.setLength(0);
                for (;;) {
                    tagBuilder.append(ch);
                    ch = readChar();
                    if (!isSymbolChar(ch)) {
                        break;
                    }
                }
                pushBack(ch);
                return 7;
            }
        }
    }

    /**
     * Expects symbol, quoted string, then ']'; on any other shape it returns early and the
     * unexpected token is consumed.
     */
    private final void parseTag()
    {
        int tagEnum = 0;
        if (nextToken() != 7) {
            return;
        }
        String tagName = tagBuilder.toString();
        if (tagName.equals("Event")) {
            tagEnum = 1;
        } else if (tagName.equals("Date")) {
            tagEnum = 2;
        } else if (tagName.equals("Round")) {
            tagEnum = 3;
        } else if (tagName.equals("ECO")) {
            tagEnum = 4;
        } else if (tagName.equals("White")) {
            tagEnum = 5;
        } else if (tagName.equals("Black")) {
            tagEnum = 6;
        } else if (tagName.equals("Result")) {
            tagEnum = 7;
        } else if (tagName.equals("FEN")) {
            tagEnum = 8;
        } else if (tagName.equals("WhiteElo")) {
            tagEnum = 9;
        } else if (tagName.equals("BlackElo")) {
            tagEnum = 10;
        }
        // Values of unrecognized tags are read here but discarded because tagEnum stays 0.
        if (nextToken() != 5) {
            return;
        }
        switch (tagEnum) {
        case 1:
            this.event = tagBuilder.toString();
            break;
        case 2:
            this.date = tagBuilder.toString();
            break;
        case 3:
            this.round = tagBuilder.toString();
            break;
        case 4:
            this.eco = tagBuilder.toString();
            break;
        case 5:
            this.white = tagBuilder.toString();
            break;
        case 6:
            this.black = tagBuilder.toString();
            break;
        case 7:
            this.result = tagBuilder.toString();
            break;
        case 8:
            this.fenBuilder.setLength(0);
            this.fenBuilder.append(tagBuilder);
            break;
        case 9:
            this.whiteElo = parseElo(tagBuilder.toString());
            break;
        case 10:
            this.blackElo = parseElo(tagBuilder.toString());
            break;
        }
        // A missing ']' leaves the token already consumed; parseGames carries on from the next
        // token.
        if (nextToken() != 4) {
            return;
        }
    }

    /**
     * Called after '(' has been read; counts nesting so "(1... e5 (1... c5) 2. Nf3)" is skipped as
     * one unit, and it stops early at end of input.
     */
    private final void skipVariation()
    {
        int levels = 1;
        for (;;) {
            int tok = nextToken();
            if (tok == 1) {
                ++levels;
            } else if (tok == 2) {
                if (--levels == 0) {
                    return;
                }
            } else if (tok == 0) {
                return;
            }
        }
    }

    
    private final boolean matchesFilter() {
        // Text filters match substrings and the result filter must match exactly; with minElo
        // 2000, a game with white 2100 and black unrated (0) fails, and a max bound also rejects
        // any game with an unrated player.
        return (eventFilter == null || (event != null && event.contains(eventFilter))) &&
               (ecoFilter == null || (eco != null && eco.contains(ecoFilter))) &&
                (whiteFilter == null || white.contains(whiteFilter)) && 
                    (blackFilter == null || black.contains(blackFilter)) &&
                     (resultFilter == null || result.equals(resultFilter)) && 
                       (minElo <= 0 || (whiteElo >= minElo && blackElo >= minElo)) &&
                         (maxElo <= 0 || ((whiteElo != 0 && whiteElo <= maxElo) && (blackElo != 0 && blackElo <= maxElo)));
        
    }

    /**
     * A game ends when a '[' follows movetext or when input ends after movetext; a '.' or '*'
     * alone also counts as movetext.
     */
    private final void parseGames()
    {
        int lastGameNumber = 0;
        boolean hasMovetext = false;
        // Opening-suite modes skip this probe and always parse the input as PGN.
        if (mode > -4) {
            // check whether the input starts with a bare FEN position
            String probe = null;
            if (fromText) {
                probe = this.source;
            } else if (this.inputStream.markSupported()) {
                try {
                    // The mark limit matches the 100-byte probe, so reset can still rewind after a
                    // full read.
                    this.inputStream.mark(100);
                    byte[] buf = new byte[100];
                    probe = null;
                    int len = this.inputStream.read(buf);
                    if (len > 0) {
                        probe = new String(buf, 0, len);
                    }
                    this.inputStream.reset();
                } catch (Exception e) {}
            }
            if (probe != null) {
                probe = probe.trim();
                    // A bare FEN yields one entry with a null summary and null moves, and no PGN
                    // parsing is done.
                    if (ChessEngine.isFen(probe)) {
                    this.gameLines.add(null);
                    this.moveLists.add(null);
                    this.fenLists.add(probe);
                    return;
                }
            }
        }
        resetGame();
        for (;;) {
            switch (nextToken()) {
            case 0:
                if (hasMovetext) {
                    addGame(lastGameNumber + 1);
                }
                return;
            case 7:
                // Tokens starting with a digit are move numbers such as "12" or results such as
                // "1-0" and "1/2-1/2", and they are dropped.
                char ch = tagBuilder.charAt(0);
                if ('0' <= ch && ch <= '9') {
                    if (ch == '0') {
                        // castling written with zeros (0-0, 0-0-0, 0-0+, 0-0-0+)
                        String t = tagBuilder.toString();
                        if (t.equals("0-0") || t.equals("0-0-0") ||
                            t.equals("0-0+") || t.equals("0-0-0+")) {
                            if (moveBuilder.length() > 0) {
                                moveBuilder.append(' ');
                            }
                            // "0-0-0+" becomes "O-O-O+", the letter form used by the other moves.
                            t = t.replace("0", "O");
                            moveBuilder.append(t);
                        }
                    }
                    hasMovetext = true;
                    break;
                }
                if (moveBuilder.length() > 0) {
                    moveBuilder.append(' ');
                }
                moveBuilder.append(tagBuilder);
                hasMovetext = true;
                break;
            case 6:
                hasMovetext = true;
                break;
            // A header after movetext closes the previous game; headers with no moves between them
            // add to one game's tags.
            case 3:
                if (hasMovetext) {
                    ++lastGameNumber;
                    addGame(lastGameNumber);
                    hasMovetext = false;
                }
                parseTag();
                break;
            // Variations are skipped, so only the main line reaches moveLists.
            case 1:
                skipVariation();
                break;
            }
        }
    }

    /**
     * which is the position in the list, so it indexes all three lists.
     */
    public void onClick(DialogInterface dialog, int which) {
        // The summary line is only for display; loading needs just the moves and the FEN.
        this.listener.queuePendingLoad(moveLists.get(which), fenLists.get(which));
    }


    /**
     * The lists and builders are created here rather than in the constructor, so they exist before
     * any parse method runs on this thread.
     */
    public void run() {
        this.gameLines = new ArrayList<String>(32);
        this.moveLists = new ArrayList<String>(32);
        this.fenLists = new ArrayList<String>(32);
        this.tagBuilder = new StringBuilder(64);
        this.fenBuilder = new StringBuilder(128);
        this.moveBuilder = new StringBuilder(128);
        this.pushedChar = '\n';
        // Starting as if after a newline lets a '%' on the very first line count as a line start.
        this.lastWasNewline = true;
        this.prevWasNewline = false;
        this.hasPushedChar = false;
        String title;
        if (this.fromText) {
            title = "external";
            parseText();
        } else {
            title = this.source;
            parseFile();
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        // The flag passed on is true only for mode -4, so -4 and lower modes can be told apart.
        if (this.mode <= -4) {
            this.listener.startOpeningSuite(this.source, this.moveLists, this.fenLists, this.mode == -4);
        } else if (this.gameLines.size() == 1) {
            this.listener.queuePendingLoad(this.moveLists.get(0), this.fenLists.get(0));
        } else if (this.gameLines.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(title);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.context, R.layout.list_item, this.gameLines);
            // This loader is the click listener, so the chosen index goes to onClick and selects
            // from moveLists and fenLists.
            builder.setAdapter(arrayAdapter, this);
            this.listener.setPendingDialog(builder);
        }
    }
}
