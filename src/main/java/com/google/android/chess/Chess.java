/*
 * Main chess activity: it builds a board view from the activity's private preferences, places it
 * in the main layout above six buttons, and routes every input to methods on that board. Inputs
 * include the options menu, the context menu, an options dialog, the buttons, keys, the trackball
 * and incoming intents. handleOptionId is the shared dispatcher for options menu item ids; the
 * dialog maps each of its controls to the same ids, and level ids are 14 plus the level index.
 * onCreate must create the board before attachBoardView, setFullScreen or intent handling, because
 * all of them use the board field. State is saved on pause, and onStop ends the process unless a
 * content pick is pending.
 */
package com.google.android.chess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * The main activity of the chess program.
 * Hosts the chessboard view and provides the options
 * and context menus.
 */
public final class Chess extends Activity implements View.OnClickListener {

  // The board view.
  private ChessBoardView board;

  // Availability of GET_CONTENT intent.
  private boolean hasFenPicker;

  // Whether in the process of getting content.
  private boolean awaitingImport;

  // Passes the character sum of the name string to the board.
  private final void seedFromName(String name) {
    // Adds up the UTF-16 char values of the name; for "ab" that is 97 + 98 = 195.
    int p = 0;
    for (int i = 0; i < name.length(); i++) {
      p += name.charAt(i);
    }
    // The sum and the fixed 967 go to the board, and the returned value is discarded here.
    board.checkLicense(p, 967);
  }

  // Enables or disables full-screen mode; the screen is kept on either way.
  private final void setFullScreen(boolean on) {
    Window w = getWindow();
    // Both branches add FLAG_KEEP_SCREEN_ON, and each clears the opposite fullscreen flag so the
    // two never stay set together.
    if (on) {
      w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | 
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    // Asks the board to measure again, since the usable window area changes with the status bar.
    board.requestLayout();
  }

  // Handles menu selections (either Options menu or options dialog).
  private final boolean handleOptionId(int id) {
    // Ids 0 to 2 (new_game, undo, switch_side items) are passed to handleMove as if they were
    // keystrokes. Ids with no case, such as the submenu headers 3 and 13, do nothing.
    switch (id) {
    case 0:
      board.handleMove(KeyEvent.KEYCODE_SPACE, null, null);
      break;
    case 1:
      board.handleMove(KeyEvent.KEYCODE_U, null, null);
      break;
    case 2:
      board.handleMove(KeyEvent.KEYCODE_AT, null, null);
      break;
    // Passing true is the selection path. Elsewhere, calls with false are used only to read the
    // current state for check marks.
    case 4:
      board.toggleHints(true);
      break;
    case 5:
      board.toggleBoardRotated(true);
      break;
    case 6:
      board.toggleAutoRotate(true);
      break;
    case 7:
      // The mode returned by toggleFullMode drives setFullScreen, so the window flags follow the
      // board's new setting.
      setFullScreen(board.toggleFullMode(true));
      break;
    case 8:
      board.toggleStartPrompt(true);
      break;
    case 9:
      board.toggleBook(true);
      break;
    case 10:
      board.toggleSpeech(true);
      break;
    case 11:
      board.showColorDialog();
      break;
    case 12:
      board.showPieceDialog();
      break;
    // Level items carry ids 14 to 26, which is 14 plus the index in level_choice, so up to 13
    // levels are accepted.
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
      // For example, id 16 gives level 2, and only that level also opens the time control dialog.
      id -= 14;
      board.setLevel(id);
      if (id == 2) {
        TimeControlDialog tc = new TimeControlDialog(this, board);
        tc.show();
      }
      break;
    case 27:
      Uri website =
          Uri.parse("http://www.chess-author.example/MISC/android.html");
      startActivity(new Intent(Intent.ACTION_VIEW, website));
      break;
    case 28:
      board.togglePonder(true);
      break;
    case 29:
      board.toggleHidePv(true);
      break;
    }
    // True is returned for every id, handled or not, so the menu treats each selection as
    // consumed.
    return true;
  }

  // Check whether an app started us by Intent.
  private final boolean handleIncomingIntent() {
    // There are three routes. With no data URI, a game comes from the stream extra or the text
    // extra. A URI without a mime type must use the pgn or fen scheme. A URI with a mime type is
    // read by its scheme. The boolean passed to PgnLoader is true when the string argument is the
    // game text itself and false for a stream, file path or content URI.
    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      String mimeType = intent.getType();
      Uri data = intent.getData();
      if (data == null) {
        if (mimeType != null &&
           (mimeType.equals("application/x-chess-fen") ||
            mimeType.equals("application/x-chess-pgn") ||
            mimeType.equals("text/plain"))) {
          String content = intent.getStringExtra(Intent.EXTRA_TEXT);
          Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          // A stream extra wins over EXTRA_TEXT when both are present.
          if (stream != null) {
            new PgnLoader(this, board, false, null, (Uri) stream, null, 0);
            return true;
          } else if (content != null) {
            new PgnLoader(this, board, true, content, null, null, 0);
            return true;
          }
        }
      } else {
        String scheme = data.getScheme();
        String authority = data.getAuthority();
        String path = data.getPath();
        if (mimeType == null) {
          // Custom URI schemes: 
          //   pgn://  game-in-url
          //   fen://  fen-in-url
          if (authority != null && scheme != null &&
             (scheme.equals("pgn") || scheme.equals("fen"))) {
            new PgnLoader(this, board, true, authority, null, null, 0);
            return true;
          }
        } else {
          if ((mimeType.equals("application/x-chess-fen") ||
               mimeType.equals("application/x-chess-pgn") ||
               mimeType.equals("text/plain")) && path != null) {
            if (scheme == null) {
              // Without a scheme, the path itself is the game text.
              new PgnLoader(this, board, true, path, null, null, 0);
              return true;
            } else if (scheme.equals("file")) {
              new PgnLoader(this, board, false, path, null, null, 0);
              return true;
            } else if (scheme.equals("content")) {
              new PgnLoader(this, board, false, mimeType, data, null, 0);
              return true;
            }
          }
        }
      }
    }
    // A false result makes onCreate show the board's pending prompt instead.
    return false; // nothing special
  }

  // Check whether an action to load a fen file is available.
  private final void checkFenPickerAvailable() {
    // The result only sets the visibility of the retrieve_pos context item, which is read each
    // time the context menu is built.
    PackageManager pm = getPackageManager();
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("application/x-chess-fen");
    List<ResolveInfo> acts = pm.queryIntentActivities(intent, 0);
    hasFenPicker = acts != null && acts.size() > 0;
  }

  // Sets the content view and (re-)attaches the board view.
  private final void attachBoardView() {
    // The same board object survives configuration changes, so it is detached from its old
    // LinearLayout first; a view that still has a parent cannot be added to another.
    ViewParent vp = board.getParent();
    if (vp != null) {
      LinearLayout layout = (LinearLayout) vp;
      layout.removeView(board);
    }
    setContentView(R.layout.main);
    LinearLayout mainView = (LinearLayout) findViewById(R.id.MainView);
    mainView.addView(board);
    // onClick maps Button0 to Button4 to the key codes U, V, W, X and Y, and Button5 opens the
    // options dialog.
    ImageButton undo = (ImageButton) findViewById(R.id.Button0);
    ImageButton toStart = (ImageButton) findViewById(R.id.Button1);
    ImageButton back = (ImageButton) findViewById(R.id.Button2);
    ImageButton forward = (ImageButton) findViewById(R.id.Button3);
    ImageButton toEnd = (ImageButton) findViewById(R.id.Button4);
    ImageButton opts = (ImageButton) findViewById(R.id.Button5);
    // Buttons are made non-focusable so key focus stays with the board, which claims it at the
    // end.
    undo.setOnClickListener(this);
    undo.setFocusable(false);
    toStart.setOnClickListener(this);
    toStart.setFocusable(false);
    back.setOnClickListener(this);
    back.setFocusable(false);
    forward.setOnClickListener(this);
    forward.setFocusable(false);
    toEnd.setOnClickListener(this);
    toEnd.setFocusable(false);
    opts.setOnClickListener(this);
    opts.setFocusable(false);
    // The status text views are looked up in the freshly inflated layout, so the board gets the
    // current instances after every reattach.
    board.setStatusViews(
        (TextView) findViewById(R.id.ExtraView1),
        (TextView) findViewById(R.id.ExtraView2));
    board.requestFocus();
  }

  // Shows the options dialog.
  public final void showOptionsDialog() {
    OptionsDialog opts = new OptionsDialog(this);
    opts.show();
  }

  // Used to receive answer from get-content intent.
  @Override
  public void onActivityResult(int request, int code, Intent extra) {
    // The flag is cleared for every result, so onStop may again stop the engine and exit.
    awaitingImport = false;
    // 1000 matches the request started by context item 5. The returned EXTRA_TEXT is loaded as
    // game text.
    if (request == 1000) {
      if (code == Activity.RESULT_OK) {
        String path = extra.getStringExtra(Intent.EXTRA_TEXT);
        if (path != null) {
          new PgnLoader(this, board, true, path, null, null, 0);
        }
      }
    }
  }

  // Handles button click.
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    // Button0 sends the same KEYCODE_U as the undo option, id 1.
    case R.id.Button0:
      board.handleMove(KeyEvent.KEYCODE_U, null, null);
      break;
    case R.id.Button1:
      board.handleMove(KeyEvent.KEYCODE_V, null, null);
      break;
    case R.id.Button2:
      board.handleMove(KeyEvent.KEYCODE_W, null, null);
      break;
    case R.id.Button3:
      board.handleMove(KeyEvent.KEYCODE_X, null, null);
      break;
    case R.id.Button4:
      board.handleMove(KeyEvent.KEYCODE_Y, null, null);
      break;
    case R.id.Button5:
      showOptionsDialog();
      break;
    }
  }

  // Handles configuration changes.
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The layout is inflated again under the new configuration, while the board and its game carry
    // over.
    super.onConfigurationChanged(newConfig);
    attachBoardView();
  }

  // Handles context menu selection.
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids repeat across submenus, so the group id picks the submenu first. Group 0 is the top
    // level, and groups 1, 2 and 3 are the storage, clipboard and engine submenus built in
    // onCreateContextMenu.
    int gid = item.getGroupId();
    int iid = item.getItemId();
    switch (gid) {
    case 0:
      switch (iid) {
      case 1:
        board.showPositionDialog();
        return true;
      case 3:
        board.shareGame();
        return true;
      case 4:
        new SmsDialog(this, board);
        return true;
      case 5:
        // Marking the import as pending before this activity stops keeps onStop from ending the
        // process while the picker is open.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/x-chess-fen");
        startActivityForResult(intent, 1000);
        awaitingImport = true;
        return true;
      }
      break;
    case 1:
      switch (iid) {
      case 0:
        board.savePgnToFile();
        return true;
      case 1:
        // The board's engine chooser also serves the storage items through the codes -2 and -3.
        // The engine submenu passes -1, 1, 2, 0 and 4, and the board decides what each code
        // selects.
        board.showEngineChooser(-2);
        return true;
      case 2:
        board.showEngineChooser(-3);
        return true;
      case 3:
        board.showSaveMenu();
        return true;
      case 4:
        board.showLoadMenu();
        return true;
      case 5:
        board.showFilesDialog();
        return true;
      }
      break;
    case 2:
      switch (iid) {
      case 0:
        // The format index equals the item id: 0 PGN, 1 FEN, 2 the uni form, 3 analysis. The paste
        // items read slots 51 and 52.
        board.copyToClipboard(0);
        return true;
      case 1:
        board.copyToClipboard(1);
        return true;
      case 2:
        board.copyToClipboard(2);
        return true;
      case 3:
        board.copyToClipboard(3);
        return true;
      case 4:
        board.loadFromSlot(51);
        return true;
      case 5:
        board.loadFromSlot(52);
        return true;
      }
      break;
    case 3:
      switch (iid) {
      case 0:
        board.showEngineChooser(-1);
        return true;
      case 1:
        board.showEngineChooser(1);
        return true;
      case 2:
        board.showEngineChooser(2);
        return true;
      case 3:
        board.showEngineChooser(0);
        return true;
      case 4:
        board.showTourDialog();
        return true;
      case 5:
        // The check mark shows the state returned after the toggle.
        item.setChecked(board.togglePonder(true));
        return true;
      case 6:
        item.setChecked(board.toggleHidePv(true));
        return true;
      case 7:
        board.showEngineChooser(4);
        return true;
      case 8:
        // Each command goes through sh -c so the * patterns are expanded by the shell. exec does
        // not wait for the process, and any exception is dropped, with the item still reported as
        // handled.
        try {
          Runtime r = Runtime.getRuntime();
          String[] cmd1 = { "sh", "-c", "rm /data/data/com.google.android.chess/eng/game.*" };
          r.exec(cmd1);
          String[] cmd2 = { "sh", "-c", "rm /data/data/com.google.android.chess/eng/log.*" };
          r.exec(cmd2);
        } catch (Exception e) {
        }
        return true;
      }
      break;
    }
    // Submenu header items and unlisted ids reach the superclass.
    return super.onContextItemSelected(item);
  }

  // Creates options dialog.
  private class OptionsDialog extends Dialog implements View.OnClickListener, 
              AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The dialog mirrors the options submenu, and each control calls handleOptionId with the id of
     * the matching menu item.
     */
    public OptionsDialog(final Context context) {
      super(context);
    }
    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
      // The listeners are attached only after each box is set from the board, so setting the
      // initial states toggles nothing. Each change then flips the board's setting once, which
      // keeps box and board in step.
      switch (b.getId()) {
      case R.id.o_coach:
        handleOptionId(4);
        break;
      case R.id.o_from_white:
        handleOptionId(5);
        break;
      case R.id.o_rotate:
        handleOptionId(6);
        break;
      case R.id.o_full:
        handleOptionId(7);
        break;
      case R.id.o_start:
        handleOptionId(8);
        break;
      case R.id.o_book:
        handleOptionId(9);
        break;
      case R.id.o_spoken:
        handleOptionId(10);
        break;
      case R.id.o_ponder:
        handleOptionId(28);
        break;
      case R.id.o_pv:
        handleOptionId(29);
        break;
      }
    }
    @Override
    public void onClick(View v) {
      // The dialog is dismissed before the action so it is not left on screen under whatever the
      // action opens.
      switch (v.getId()) {
      case R.id.o_new:
        dismiss();
        handleOptionId(0);
        break;
      case R.id.o_undo:
        dismiss();
        handleOptionId(1);
        break;
      case R.id.o_switch:
        dismiss();
        handleOptionId(2);
        break;
      case R.id.o_color:
        dismiss();
        handleOptionId(11);
        break;
      case R.id.o_piece:
        dismiss();
        handleOptionId(12);
        break;
      case R.id.o_web:
        dismiss();
        handleOptionId(27);
        break;
      case R.id.o_done:
        dismiss();
        break;
      }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The window feature has to be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.options);
      findViewById(R.id.o_new).setOnClickListener(this);
      findViewById(R.id.o_undo).setOnClickListener(this);
      findViewById(R.id.o_switch).setOnClickListener(this);
      findViewById(R.id.o_color).setOnClickListener(this);
      findViewById(R.id.o_piece).setOnClickListener(this);
      findViewById(R.id.o_web).setOnClickListener(this);
      findViewById(R.id.o_done).setOnClickListener(this);
      // The check state is read from the board with false before the listener is set; reversing
      // that order would flip the setting as the dialog opens.
      CheckBox coach = (CheckBox) findViewById(R.id.o_coach);
      coach.setChecked(board.toggleHints(false));
      coach.setOnCheckedChangeListener(this);
      CheckBox turn = (CheckBox) findViewById(R.id.o_from_white);
      turn.setChecked(board.toggleBoardRotated(false));
      turn.setOnCheckedChangeListener(this);
      CheckBox rote = (CheckBox) findViewById(R.id.o_rotate);
      rote.setChecked(board.toggleAutoRotate(false));
      rote.setOnCheckedChangeListener(this);
      CheckBox full = (CheckBox) findViewById(R.id.o_full);
      full.setChecked(board.toggleFullMode(false));
      full.setOnCheckedChangeListener(this);
      CheckBox start = (CheckBox) findViewById(R.id.o_start);
      start.setChecked(board.toggleStartPrompt(false));
      start.setOnCheckedChangeListener(this);
      CheckBox book = (CheckBox) findViewById(R.id.o_book);
      book.setChecked(board.toggleBook(false));
      book.setOnCheckedChangeListener(this);
      CheckBox talk = (CheckBox) findViewById(R.id.o_spoken);
      talk.setChecked(board.toggleSpeech(false));
      talk.setOnCheckedChangeListener(this);
      CheckBox ponder = (CheckBox) findViewById(R.id.o_ponder);
      ponder.setChecked(board.togglePonder(false));
      ponder.setOnCheckedChangeListener(this);
      CheckBox pv = (CheckBox) findViewById(R.id.o_pv);
      pv.setChecked(board.toggleHidePv(false));
      pv.setOnCheckedChangeListener(this);
      // Grab level spinner.
      Resources res = Chess.this.getResources();
      // The spinner uses the same level_choice array as the level submenu, so position i is level
      // i.
      String[] level_names = res.getStringArray(R.array.level_choice);
      Spinner spinner = (Spinner)findViewById(R.id.o_level);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(Chess.this,
          android.R.layout.simple_spinner_item, level_names);
      spinner.setAdapter(adapter);
      // Selected before the listener is attached; the spinner still reports this selection at its
      // first layout, which onItemSelected ignores.
      spinner.setSelection(board.getLevel());
      spinner.setOnItemSelectedListener(this);
    }
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
      // Spinner position 0 maps to id 14, the same offset the level submenu uses. The current level
      // is not chosen again: at level 2 that would reset the clocks and open the time dialog.
      if (pos != board.getLevel()) {
        handleOptionId(pos + 14);
      }
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
      // ignore
    }
  }

  // Creates options menu.
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Menu ids: 0, 1, 2 and 27 are plain items, 3 and 13 are submenu headers, 4 to 12 are options,
    // and 14 upward are levels. Each order argument equals its id.
    super.onCreateOptionsMenu(menu);
    menu.add(0, 0, 0, R.string.new_game);
    menu.add(0, 1, 1, R.string.undo);
    menu.add(0, 2, 2, R.string.switch_side);
    SubMenu sub = menu.addSubMenu(3, 3, 3, R.string.options);
    sub.add(3, 4, 4, R.string.move_coach).setCheckable(true);
    sub.add(3, 5, 5, R.string.view_from_white).setCheckable(true);
    sub.add(3, 6, 6, R.string.auto_rotate_pieces).setCheckable(true);
    sub.add(3, 7, 7, R.string.full_screen).setCheckable(true);
    sub.add(3, 8, 8, R.string.start_screen).setCheckable(true);
    sub.add(3, 9, 9, R.string.use_book).setCheckable(true);
    sub.add(3, 10, 10, R.string.spoken_moves).setCheckable(true);
    sub.add(3, 11, 11, R.string.board_color);
    sub.add(3, 12, 12, R.string.piece_set);
    SubMenu level = menu.addSubMenu(13, 13, 13, R.string.level);
    Resources res = getResources();
    String[] level_names = res.getStringArray(R.array.level_choice);
    for (int i = 0; i < level_names.length; i++) {
      // For example, the third name gets id 16, which handleOptionId turns into level 2.
      level.add(13, i + 14, i + 14, level_names[i]);
    }
    // With exclusive checking in group 13, only one level shows as checked.
    level.setGroupCheckable(13, true, true);
    menu.add(0, 27, 27, R.string.website);
    // Six top-level entries are added here: three items, two submenus and the website item. The
    // returned boolean decides whether the menu is shown.
    return board.checkLicense(menu.size(), 6);
  }

  // Selects one of the options.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return handleOptionId(item.getItemId());
  }

  // Updates options menu before showing it.
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Check marks are refreshed on every opening because the dialog, keys or context menu may have
    // changed the settings. Items 11 and 12 are not checkable.
    menu.findItem(4).setChecked(board.toggleHints(false));
    menu.findItem(5).setChecked(board.toggleBoardRotated(false));
    menu.findItem(6).setChecked(board.toggleAutoRotate(false));
    menu.findItem(7).setChecked(board.toggleFullMode(false));
    menu.findItem(8).setChecked(board.toggleStartPrompt(false));
    menu.findItem(9).setChecked(board.toggleBook(false));
    menu.findItem(10).setChecked(board.toggleSpeech(false));
    // The level item id is 14 plus the level, matching the ids added in onCreateOptionsMenu.
    menu.findItem(14 + board.getLevel()).setChecked(true);
    return true;
  }

  // Creates context menu.
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Top-level entries use group 0 with ids 0 to 6, and submenu entries use groups 1, 2 and 3,
    // the groups onContextItemSelected checks.
    SubMenu sub0 = menu.addSubMenu(0, 0, Menu.NONE, R.string.game_storage);
    sub0.add(1, 0, Menu.NONE, R.string.save_game_sd);
    sub0.add(1, 1, 1, R.string.load_game_sd);
    sub0.add(1, 2, 2, R.string.filter_game_sd);
    sub0.add(1, 3, 3, R.string.save_game_mem);
    sub0.add(1, 4, 4, R.string.load_game_mem);
    sub0.add(1, 5, 5, R.string.change_pathnames);
    menu.add(0, 1, 1, R.string.setup_position);
    SubMenu sub1 = menu.addSubMenu(0, 2, 2, R.string.clipboard);
    sub1.add(2, 0, Menu.NONE, R.string.copy_as_pgn);
    sub1.add(2, 1, 1, R.string.copy_as_fen);
    sub1.add(2, 2, 2, R.string.copy_as_uni);
    sub1.add(2, 3, 3, R.string.copy_analysis);
    sub1.add(2, 4, 4, R.string.paste_from_pgn);
    sub1.add(2, 5, 5, R.string.paste_from_fen);
    menu.add(0, 3, 3, R.string.share_game);
    menu.add(0, 4, 4, R.string.sms_send);
    // Shown only when checkFenPickerAvailable found an activity for the fen GET_CONTENT intent.
    menu.add(0, 5, 5, R.string.retrieve_pos).setVisible(hasFenPicker);
    SubMenu sub2 = menu.addSubMenu(0, 6, 6, R.string.uci_and_xb);
    sub2.add(3, 0, Menu.NONE, R.string.install_eng);
    sub2.add(3, 1, 1, R.string.uninstall_eng);
    sub2.add(3, 2, 2, R.string.clear_options);
    sub2.add(3, 3, 3, R.string.import_eng);
    sub2.add(3, 4, 4, R.string.eng_tour);
    sub2.add(3, 5, 5, R.string.pondering).setCheckable(true).
                                          setChecked(board.togglePonder(false));
    sub2.add(3, 6, 6, R.string.hide_eng_pv).setCheckable(true).
                                            setChecked(board.toggleHidePv(false));
    // Hidden, though onContextItemSelected still handles its id 7.
    sub2.add(3, 7, 7, R.string.bulk_install).setVisible(false);
    sub2.add(3, 8, 8, R.string.cleanup_logs);
  }

  // Handle key down events.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // Each D-pad press moves the board cursor one unit through dragBy, and the center key selects.
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_DOWN:
      board.dragBy(0.0f, +1.0f);
      return true;
    case KeyEvent.KEYCODE_DPAD_UP:
      board.dragBy(0.0f, -1.0f);
      return true;
    case KeyEvent.KEYCODE_DPAD_LEFT:
      board.dragBy(-1.0f, 0.0f);
      return true;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      board.dragBy(+1.0f, 0.0f);
      return true;
    case KeyEvent.KEYCODE_DPAD_CENTER:
      board.selectAtCursor();
      return true;
    default:
      // Keys that handleMove rejects go on to the superclass, so system keys keep working.
      if (board.handleMove(keyCode, null, null)) {
        return true;
      }
      break;
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  // Handle trackball.
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    // Trackball motion reports relative offsets, which feed the same dragBy as the D-pad. A press
    // selects at the cursor.
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      board.selectAtCursor();
      return true;
    case MotionEvent.ACTION_MOVE:
      board.dragBy(event.getX(), event.getY());
      return true;
    }
    return super.onTrackballEvent(event);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    board.stopEngine();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // commit writes synchronously, so the state is stored before onStop can end the process.
    board.stopSpeaking();
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit(); 
    board.saveState(edit, true);
    edit.commit();
  }

  /**
   * onRestart, onResume and onStart only call the superclass. The state work is done in onCreate,
   * onPause and onStop.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Leaving the activity stops the engine and ends the whole process. This is skipped during a
    // fen pick so the result returns to this instance with its board intact.
    if (!awaitingImport) {
      board.stopEngine();
      System.exit(0); 
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Log.d("EXAMPLE","Chess for Android");
    Log.d("EXAMPLE","Robin Example");
    // The board is given the same private preferences that onPause fills through saveState.
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    board = new ChessBoardView(this, null, 0, pref);
    // A fixed string is summed by seedFromName and handed to the board before any view is
    // attached.
    final String author = "Robin Example";
    seedFromName(author);
    // A long press on the board opens the context menu built in onCreateContextMenu.
    registerForContextMenu(board);
    attachBoardView();
    // Calling with false only reads the stored full-screen mode, and the window is set to match.
    setFullScreen(board.toggleFullMode(false));
    // Load a game passed by intent; otherwise let the board start up normally.
    if (!handleIncomingIntent()) {
      board.showPendingPrompt();
    }
    // Runs on every creation, so hasFenPicker is set before any context menu can be built.
    checkFenPickerAvailable();
    // Starts with no import pending, so leaving the activity ends the process until a pick is
    // started.
    awaitingImport = false;
  }
}
