/*
 * run starts the engine and sends the protocol's opening command. It then reads lines until the
 * engine ends. Search output becomes status text, best moves become calls on ChessEngine, and
 * other output becomes Handler messages. An integer state, changed under the object's lock by both
 * the reader thread and callers, orders the work. The startup handshake uses -2 (not begun), 0
 * (awaiting uciok), 1 (options dialog open), 2 (awaiting readyok) and 3 (ready). The search cycle
 * uses 4 (move search), 5 (quit after that search), 6 and 8 (searches whose best move is normally
 * dropped) and -1 (ended).
 */
package com.google.android.chess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// Drives a chess engine over the UCI or XBoard protocol, either as a local
// process or through a network socket, using simple byte IO streams.

public final class UciEngine extends Thread {

	private Process process;

	private InputStream input;
	private final byte[] readBuffer = new byte[1024];
	private OutputStream output;
	private Socket socket;

	private final String command;
	private final String host;
	private final int port;

	private final Handler handler;
	private final int messageBase;

	private final ChessEngine chessEngine;
	private final Context context;
	private int protocol;

	private int state = -2;
	/**
	 * The state adopted when the best move of a dropped search (state 6 or above) arrives.
	 * canSendMove then resets it to 7, which advanceState treats like ready.
	 */
	private int pendingState = 3;

	/**
	 * Scratch results of parseLimits, copied into the per-option fields right after each call.
	 */
	private int optionMin;
	private int optionDefault;
	private int optionMax;

	private String author = "-";
	private String depth = "";
	private String selDepth = null;
	private String timeText = "";

	private String nodes = "";
	private String score = "";
	private String principalVariation = "";
	private String tbHits = null;
	private String currentPonder = null;
	/**
	 * Caps forwarded engine text ("info string" and "tell" lines) at 10 for the engine's whole
	 * life; it is never reset.
	 */
	private int infoCount = 0;
	private final StringBuilder infoBuilder;

	/**
	 * True while stopThinking has queued hangCheck. canSendMove clears it when the move arrives in
	 * time.
	 */
	private boolean hangTimerSet;
	private final Runnable hangCheck = new Runnable() {
		@Override
		public void run() {
			checkHang();
		}
	};

	private int hashMin = 0;
	private int hashDefault = 0;
	private int hashMax = 0;
	private int cacheMin = 0;
	private int cacheDefault = 0;
	private int cacheMax = 0;
	private int eloMin = 0;
	private int eloDefault = 0;
	private int eloMax = 0;
	private int coresMin = 0;
	private int coresDefault = 0;
	private int coresMax = 0;
	private int cpuOptionStyle = 0;
	private int tablebaseMin = 0;
	private int tablebaseType = 0;
	private int tablebaseMax = 0;
	private int gaviotaOptionStyle = 0;
	private int bookOptionStyle = 0;
	private String bookPath = null;
	private String engineName = null;

	private final String shortName;

	private String lastInfo = null;
	private String expectedPonder = null;

	public UciEngine(Context context, ChessEngine chessEngine, Handler handler, String command, int messageBase, String host, int port) {
		this.context = context;
		this.chessEngine = chessEngine;
		this.handler = handler;
		this.command = command;
		this.messageBase = messageBase;
		this.host = host;
		this.port = port;
		infoBuilder = new StringBuilder(32);
		// extract the engine name from the command
		if (this.host==null) {
			// Example: "/x/libstockfish.so" gives "stockfish" and shortName "stoc". replaceFirst
			// drops the first "lib" wherever it appears.
			engineName = this.command.substring(this.command.lastIndexOf('/') + 1).replaceFirst("lib", "").replace(".so", "");
		} else {
			engineName = "network socket";
		}
		shortName = engineName.length() > 4 ? engineName.substring(0, 4) : engineName;
	}

	/**
	 * A start at or past the end gives "". Otherwise end is cut back to the length and the piece
	 * is trimmed.
	 */
	private static String substringSafe(String s, int start, int end) {
		int n = s.length();
		if (start < n) {
			if (end > n) {
				end = n;
			}
			return s.substring(start, end).trim();
		}
		return "";
	}

	private static String arrayAt(String[] array, int index, int len) {
		return (index < len ? array[index] : "");
	}

	/**
	 * Stores the guessed reply so a later request can match it for ponderhit, and enters state 8
	 * unless the engine has ended.
	 */
	private final synchronized void startPonder(String expect, String ponderCommand) {
		if (state != -1) {
			state = 8;
			expectedPonder = expect;
			write(ponderCommand);
		}
	}

	private final void saveProtocol(int protocol) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences("prot", Context.MODE_PRIVATE).edit();
		editor.putInt(command, protocol);
		editor.commit();
	}

	private final void sendToHandler(int type, String data) {
		handler.sendMessage(handler.obtainMessage(type, data));
	}

	/**
	 * Bytes use the platform default charset. IO errors are swallowed, so callers get no sign that
	 * a write failed.
	 */
	private final void write(String s) {
		try {
			output.write(s.getBytes());
			output.flush();
		} catch (Exception e) {
		}
	}

	// sets a new state unless the engine is terminated; returns the previous state
	private final synchronized int exchangeState(int newState) {
		int s = state;
		if (s != -1) {
			state = newState;
		}
		return s;
	}

	// returns 0 when a search command must be sent, 1 when the request is
	// already handled, 2 when it is refused
	private synchronized int advanceState(int type, String lastMove) {
		String expected;
		expected = expectedPonder;
		// Every call consumes the ponder guess, so only the first request after startPonder can
		// become a ponderhit.
		expectedPonder = null;
		int s = state;
		// States 3 and 7 are idle. Type 0 starts a move search (4). Type 1 starts an analysis (6)
		// that later falls back to 7. Type 2 just settles at 3.
		if ((s == 3) || (s == 7)) {
			switch (type) {
			case 0:
				state = 4;
				return 0;
			case 1:
				state = 6;
				pendingState = 7;
				return 0;
			case 2:
				state = 3;
				break;
			}
		} else if (s == 6) {
			// Under UCI, stop makes the analysing engine emit a best move. For type 0 the state
			// becomes 4 with no new search, so that move is played. For type 1 a new search is
			// sent, and pendingState 6 makes the stopped search's move be dropped while analysis
			// resumes.
			if (protocol == 1) {
				write("stop\n");
				switch (type) {
				case 0:
					state = 4;
					return 1;
				case 1:
					pendingState = 6;
					return 0;
				case 2:
					pendingState = 3;
					break;
				}
			} else {
				// XBoard leaves analysis with "exit", and a new search command follows for types 0
				// and 1.
				write("exit\n");
				switch (type) {
				case 0:
					state = 4;
					return 0;
				case 1:
					return 0;
				case 2:
					state = 3;
					break;
				}
			}
		} else if (s == 8) {
			// Example: pondering on e7e5 when e7e5 is played sends ponderhit, and the ponder
			// search becomes the real one (state 4). Any other move stops it. The state stays 8,
			// so canSendMove drops that search's move and switches to pendingState 4 for the new
			// search.
			if ((type == 0) && (expected != null) && (lastMove != null)
					&& expected.equals(lastMove.trim())) {
				write("ponderhit\n");
				state = 4;
				return 1;
			}
			write("stop\n");
			switch (type) {
			case 0:
				pendingState = 4;
				return 0;
			case 1:
				pendingState = 6;
				return 0;
			case 2:
				pendingState = 3;
				break;
			}
		}
		return 2;
	}

	/**
	 * Example: "Hash type spin default 16 min 1 max 1024" gives 1, 16 and 1024. A missing or
	 * non-numeric value leaves that limit at 0, as does a line without the keyword.
	 */
	private final void parseLimits(String s) {
		optionMin = 0;
		optionDefault = 0;
		optionMax = 0;
		String[] words = s.split("\\s+");
		for (int i = 0, len = words.length; i < len; i++) {
			try {
				if (words[i].equals("min")) {
					optionMin = Integer.parseInt(words[++i]);
				} else if (words[i].equals("default")) {
					optionDefault = Integer.parseInt(words[++i]);
				} else if (words[i].equals("max")) {
					optionMax = Integer.parseInt(words[++i]);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Example: "Book File type string default book.bin" returns "book.bin". Text without " default
	 * " after its first character gives null.
	 */
	private final String parseDefaultValue(String s) {
		int n = s.indexOf(" default ");
		return n > 0 ? s.substring(n + 9) : null;
	}

	/**
	 * Reads bytes until a newline, stopping at 1024 bytes, so a longer line is split over calls. A
	 * read result of zero or below ends the engine (state -1). It reports an error if a move
	 * search was running, or an exit message if the engine had started, and returns "" so run's
	 * loop stops.
	 */
	private final String readLine() {
		String s = "";
		try {
			int result;
			int bytesRead = 0;
			while (bytesRead < readBuffer.length) {
				if ((result = input.read()) <= 0) {
					int oldState = exchangeState(-1);
					if (oldState == 4) {
						reportError("engine terminates");
					} else if (oldState >= 0) {
						sendToHandler(messageBase + 1000, context.getString(R.string.eng_exit));
					}
					return "";
				}
				if (result == '\n') {
					break;
				}
				readBuffer[bytesRead++] = (byte) result;
			}
			s = new String(readBuffer, 0, bytesRead);
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Returns true when the line updated search data, which makes run call reportInfo.
	 */
	private final boolean handleLine(String s) {
		boolean dataSet = false;
		if (s.startsWith("info")) {
			String[] items = s.split("\\s+");
			for (int n = 0, len = items.length; n < len; n++) {
				if (items[n].equals("depth")) {
					depth = arrayAt(items, ++n, len);
				} else if (items[n].equals("seldepth")) {
					selDepth = arrayAt(items, ++n, len);
				} else if (items[n].equals("time")) {
					timeText = arrayAt(items, ++n, len);
				} else if (items[n].equals("nodes")) {
					nodes = arrayAt(items, ++n, len);
				} else if (items[n].equals("score")) {
					// Example: "score cp 35" gives "35"; "score mate 3" gives "mate 3".
					score = arrayAt(items, ++n, len);
					if (score.equals("cp")) {
						score = arrayAt(items, ++n, len);
					} else {
						score += " " + arrayAt(items, ++n, len);
					}
				} else if (items[n].equals("tbhits")) {
					tbHits = arrayAt(items, ++n, len);
				}
			}
			int n = s.indexOf(" pv ", 0);
			if (n > 0) {
				// Keeps at most 256 characters of the move list after " pv ".
				principalVariation = substringSafe(s, n + 4, n + 260);
			}
			if (infoCount < 10) {
				n = s.indexOf(" string ", 0);
				if (n > 0) {
					sendToHandler(22, s.substring(n + 8));
					++infoCount;
				}
			}
			dataSet = true;
		} else if (s.startsWith("id name ")) {
			synchronized (this) {
				engineName = s.substring(8);
			}
		} else if (s.startsWith("id author ")) {
			author = s.substring(10);
		} else if (s.startsWith("uciok")) {
			onUciOk();
		} else if (s.startsWith("readyok")) {
			if(onReadyOk()) {
				sendToHandler(messageBase + 100, null);
				dataSet = true;
			}
		} else if (s.startsWith("option name ")) {
			s = s.substring(12);
			if (s.startsWith("NalimovPath ")) {
				// Min, type and max all get the same code for the tablebase kind (1 to 5). The two
				// Gaviota spellings differ only in gaviotaOptionStyle.
				tablebaseMin = tablebaseType = tablebaseMax = 1;
			} else if (s.startsWith("GaviotaTbPath ")) {
				tablebaseMin = tablebaseType = tablebaseMax = 2;
				gaviotaOptionStyle = 0;
			} else if (s.startsWith("Gaviota tablebase path")) {
				tablebaseMin = tablebaseType = tablebaseMax = 2;
				gaviotaOptionStyle = 1;
			} else if (s.startsWith("Bitbases Path ")) {
				tablebaseMin = tablebaseType = tablebaseMax = 3;
			} else if (s.startsWith("RobboTotalBaseDirectory ")) {
				tablebaseMin = tablebaseType = tablebaseMax = 4;
			} else if (s.startsWith("SyzygyPath ")) {
				tablebaseMin = tablebaseType = tablebaseMax = 5;
			} else if (s.startsWith("Hash ")) {
				parseLimits(s);
				hashMin = optionMin;
				hashDefault = optionDefault;
				hashMax = optionMax;
			} else if (s.startsWith("NalimovCache ")
					|| s.startsWith("GaviotaTbCache ")
					|| s.startsWith("Gaviota tablebase cache size")
					|| s.startsWith("Bitbases Cache Size ")
					|| s.startsWith("RobboTotalBaseCacheSize ")) {
				parseLimits(s);
				cacheMin = optionMin;
				cacheDefault = optionDefault;
				cacheMax = optionMax;
			} else if (s.startsWith("UCI_Elo ")) {
				parseLimits(s);
				eloMin = optionMin;
				// The Elo default is always stored as 0, whatever the engine announces.
				eloDefault = 0;
				eloMax = optionMax;
			} else if (s.startsWith("Cores ")) {
				// cpuOptionStyle records which name the engine uses for its thread count (Cores 0,
				// Threads 1, Processors 2, CPUs 3). The limits are stored the same way for all
				// four.
				parseLimits(s);
				coresMin = optionMin;
				coresDefault = optionDefault;
				coresMax = optionMax;
				cpuOptionStyle = 0;
			} else if (s.startsWith("Threads ")) {
				parseLimits(s);
				coresMin = optionMin;
				coresDefault = optionDefault;
				coresMax = optionMax;
				cpuOptionStyle = 1;
			} else if (s.startsWith("Processors ")) {
				parseLimits(s);
				coresMin = optionMin;
				coresDefault = optionDefault;
				coresMax = optionMax;
				cpuOptionStyle = 2;
			} else if (s.startsWith("CPUs ")) {
				parseLimits(s);
				coresMin = optionMin;
				coresDefault = optionDefault;
				coresMax = optionMax;
				cpuOptionStyle = 3;
			} else if (s.startsWith("Book File ")) {
				bookOptionStyle = 0;
				bookPath = parseDefaultValue(s);
			} else if (s.startsWith("Book file 1 ")) {
				bookOptionStyle = 1;
				bookPath = parseDefaultValue(s);
			}
		} else if (s.startsWith("feature ")) {
		} else if (s.startsWith("tell")) {
			if (infoCount < 10) {
				sendToHandler(22, s.substring(4));
				++infoCount;
			}
		} else if ((protocol == 2) && s.matches("\\s*\\d+.*")) {
			// XBoard thinking line, for example "12 35 150 123456 e2e4 e7e5": depth 12, score 35,
			// time 150, nodes 123456. Up to 60 characters of moves follow from the first
			// occurrence of the fifth word.
			String[] items = s.trim().split("\\s+");
			if (items.length >= 5) {
				depth = items[0];
				score = items[1];
				timeText = items[2];
				nodes = items[3];
				int n = s.indexOf(items[4], 0);
				if (n > 0) {
					principalVariation = substringSafe(s, n, n + 60);
				}
			}
			dataSet = true;
		}
		return dataSet;
	}

	/**
	 * Discards up to five pending lines. It waits 100 ms before each and stops as soon as nothing
	 * is buffered.
	 */
	private final void drainInput() {
		try {
			for (int n = 0; n < 5; ++n) {
				Thread.sleep(100);
				if (input.available() == 0) {
					break;
				}
				readLine();
			}
		} catch (Exception ex) {
		}
	}

	private final void reportError(String s) {
		sendToHandler(2000, s);
	}

	/**
	 * Example: depth 12, seldepth 18, score "mate 3" and ponder e7e5 give "[12/18]mate:3/e7e5".
	 */
	private final String formatStatus(String ponder) {
		infoBuilder.setLength(0);
		infoBuilder.append('[');
		infoBuilder.append(depth);
		if (selDepth != null) {
			infoBuilder.append('/');
			infoBuilder.append(selDepth);
		}
		infoBuilder.append(']');
		infoBuilder.append(score.replaceAll(" ", ":"));
		if (ponder != null) {
			infoBuilder.append('/');
			infoBuilder.append(ponder);
		}
		return infoBuilder.toString();
	}

	private final void reportInfo() {
		// With no depth yet, only the engine name (or "terminated") is sent.
		if (depth.length() == 0) {
			sendToHandler(messageBase + 1000, getInfo(1));
		} else {
			long knps = 0;
			try {
				long nn = Long.parseLong(nodes);
				long ms = Long.parseLong(timeText);
				if (ms > 0) {
					// Nodes per millisecond equals thousands of nodes per second. XBoard times are
					// in centiseconds, hence ms * 10. Example: 500000 nodes in 250 ms gives 2000
					// KNs. Unparsable numbers leave 0.
					knps = nn / (protocol == 2 ? ms * 10 : ms);
				}
			} catch (Exception ex) {
			}
			infoBuilder.setLength(0);
			infoBuilder.append(shortName);
			infoBuilder.append(':');
			infoBuilder.append(' ');
			infoBuilder.append(depth);
			if (selDepth != null) {
				infoBuilder.append('/');
				infoBuilder.append(selDepth);
			}
			infoBuilder.append(' ');
			infoBuilder.append(' ');
			infoBuilder.append(score);
			infoBuilder.append(' ');
			infoBuilder.append(' ');
			infoBuilder.append(Long.toString(knps));
			infoBuilder.append("KNs");
			if ((tbHits != null) && !tbHits.equals("0")) {
				infoBuilder.append(" tb=");
				infoBuilder.append(tbHits);
			}
			infoBuilder.append(' ');
			if (currentPonder != null) {
				infoBuilder.append('[');
				infoBuilder.append(currentPonder);
				infoBuilder.append(']');
			}
			infoBuilder.append(' ');
			infoBuilder.append(principalVariation);
			String s = infoBuilder.toString();
			synchronized (this) {
				lastInfo = s;
			}
			sendToHandler(messageBase + 1000, s);
		}
	}

	/**
	 * Example: "e2e4 ponder e7e5" gives fromTo "e2e4" and ponder "e7e5". Pondering starts only
	 * when ChessEngine supplies a command, but the guess is returned for the status text either
	 * way.
	 */
	private final String handlePonder(String move) {
		String ponder = null;
		int n = move.indexOf(" ponder ", 0);
		if (n > 0) {
			String fromTo = move.substring(0, n);
			ponder = move.substring(n + 8).trim();
			String ponderCommand = chessEngine.getPonderCommand(fromTo, ponder);
			if (ponderCommand != null) {
				startPonder(ponder, ponderCommand);
				currentPonder = ponder;
			}
		}
		return ponder;
	}

	@SuppressLint("SdCardPath")
	private final boolean startProcess() {
		try {
			// A local engine runs with the app's eng directory as its working directory. Otherwise
			// it is reached over TCP at host and port.
			if (host == null) {
				File dir = new File("/data/data/com.google.android.chess/eng/");
				process = Runtime.getRuntime().exec(command, null, dir);
				socket = null;
				output = process.getOutputStream();
				input = process.getInputStream();
				state = 0;
			} else {
				process = null;
				socket = new Socket(host, port);
				output = socket.getOutputStream();
				input = socket.getInputStream();
				state = 0;
			}
			return true;
		} catch (Exception ex) {
			// A failed start leaves state -1, so the engine counts as ended and run returns
			// without reading.
			process = null;
			output = null;
			input = null;
			state = -1;
			sendToHandler(messageBase + 1000, "engine failed to start: " + ex.getMessage());
		}
		return false;
	}

	private final String loadOptionCommands() {
		SharedPreferences sharedPrefs = context
				.getSharedPreferences("engs", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			return sharedPrefs.getString(command, null);
		} else {
			return null;
		}
	}

	private final void handleBestMove(String bestmove) {
		currentPonder = null;
		// canSendMove decides from the state whether this move ends a move search. Only then is it
		// applied, and pondering on the reply starts only after the move is accepted.
		if (canSendMove()) {
			// engine sends a move
			String content = chessEngine.applyMove(bestmove);
			if (content == null) {
				reportError("illegal move " + bestmove);
			} else {
				// move has been accepted by the game logic
				sendToHandler(3000, formatStatus(handlePonder(bestmove)));
			}
		}
	}

	private final int loadProtocol() {
		SharedPreferences sharedPrefs = context
				.getSharedPreferences("prot", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			return sharedPrefs.getInt(command, 0);
		} else {
			return 0;
		}
	}

	private final void saveOptionCommands(String options) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences("engs", Context.MODE_PRIVATE).edit();
		editor.putString(command, options);
		editor.commit();
	}

	/**
	 * The chosen item index plus one is saved (UCI 1, XBoard 2). begin is then called again, finds
	 * the saved protocol, and starts the thread.
	 */
	private final void askProtocol(final String engineName) {
		handler.post(new Runnable() { 
			@Override
			public void run() {
				CharSequence[] protocols = { "UCI", "XBoard" };
			    new AlertDialog.Builder(context)
			    	.setTitle(engineName)
			        .setItems(protocols, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                // 1 = UCI, 2 = XBoard
			                saveProtocol(which + 1);
			                begin();
			            }
			        })
			        .show();
			}

		});
	}

	private final synchronized boolean isRunning() {
		return state >= 0;
	}

	private final synchronized void onUciOk() {
		// A saved option text, keyed by command, is replayed without asking; otherwise the
		// dialog's choice arrives through setOptions. Both lead to state 2, where readyok marks
		// the engine ready.
		if (state == 0) {
			String options = loadOptionCommands();
			if (options != null) {
				write(options);
				state = 2;
			} else {
				state = 1;
				showOptions(engineName + " : " + author);
			}
		}
	}

	private final void showOptions(final String title) {
		// Snapshots the limits gathered from the option lines that came before uciok, so the
		// dialog posted to the Handler shows those values.
		final int hashMin = this.hashMin;
		final int hashDefault = this.hashDefault;
		final int hashMax = this.hashMax;
		final int cacheMin = this.cacheMin;
		final int cacheDefault = this.cacheDefault;
		final int cacheMax = this.cacheMax;
		final int eloMin = this.eloMin;
		final int eloDefault = this.eloDefault;
		final int eloMax = this.eloMax;
		final int coresMin = this.coresMin;
		final int coresDefault = this.coresDefault;
		final int coresMax = this.coresMax;
		final int cpuOptionStyle = this.cpuOptionStyle;
		final int tablebaseMin = this.tablebaseMin;
		final int tablebaseType = this.tablebaseType;
		final int tablebaseMax = this.tablebaseMax;
		final int gaviotaOptionStyle = this.gaviotaOptionStyle;
		final int bookOptionStyle = this.bookOptionStyle;
		final String bookPath = this.bookPath;
		handler.post(new Runnable() {
			@Override
			public void run() {
				new EngineOptionsDialog(context, UciEngine.this, title, 
						hashMin, hashDefault, hashMax, cacheMin, cacheDefault, 
						cacheMax, eloMin, eloDefault, eloMax, coresMin, 
						coresDefault, coresMax, cpuOptionStyle, tablebaseMin, tablebaseType, 
						tablebaseMax, gaviotaOptionStyle, bookOptionStyle, bookPath).show();
			}
		});
	}

	private final synchronized boolean onReadyOk() {
		if (state == 2) {
			state = 3;
			return true;
		}
		return false;
	}

	private final synchronized boolean canSendMove() {
		expectedPonder = null;
		// In states 6 and above the move belongs to a dropped search: the state falls back to
		// pendingState and false is returned. In states 4 and 5 the move is to be played. State 5
		// then sends quit and ends the engine; state 4 returns to ready and cancels any hang
		// check.
		if (state >= 6) {
			state = pendingState;
			pendingState = 7;
		} else if (state >= 4) {
			if (state == 5) {
				write("quit\n");
				state = -1;
			} else {
				if (hangTimerSet) {
					hangTimerSet = false;
					handler.removeCallbacks(hangCheck);
				}
				state = 3;
			}
			return true;
		}
		return false;
	}

	private final synchronized void checkHang() {
		// Runs 750 ms after stopThinking(true). Still being in state 4 with the timer set means no
		// best move came, so the engine is killed.
		if ((state == 4) && hangTimerSet) {
			reportError("engine hangs on move");
			sendToHandler(messageBase + 1000, "engine hangs");
			kill();
		}
	}

	private final synchronized void kill() {
		// Acts only while a process or socket is held. State 5 here means no best move arrived
		// after quit stopped the search.
		if ((process != null) || (socket!= null)) {
			if (state == 5) {
				reportError("engine hangs on exit");
			}
			state = -1;
			try {
				if (process != null) {
					process.destroy();
					process = null;
				} else if (socket != null){
					socket.close();
					socket = null;
				}
			} catch(Exception e) {
			}
		}
	}

	// 0: short name, 1: engine name (or "terminated"), otherwise the command.
	public final synchronized String getInfo(int type) {
		String v;
		switch (type) {
		case 0:
			v = shortName;
			break;
		case 1:
			v = state != -1 ? engineName : "terminated";
			break;
		default:
			v = command;
			break;
		}
		return v;
	}

	public final synchronized void setOptions(String options) {
		if (state == 1) {
			// The chosen options are saved under the command for the next start, then sent.
			saveOptionCommands(options);
			write(options);
			state = 2;
		}
	}

	public final synchronized void stopThinking(boolean watchHang) {
		// UCI is stopped with "stop" and XBoard with "?". With watchHang true, a single hang check
		// is armed again for 750 ms.
		if (state == 4) {
			write(protocol == 1 ? "stop\n" : "?\n");
			if (watchHang) {
				if (hangTimerSet) {
					handler.removeCallbacks(hangCheck);
				}
				hangTimerSet = true;
				handler.postDelayed(hangCheck, 750L);
			}
		}
	}

	public final synchronized boolean isReady() {
		// Only state 3 counts; state 7, which advanceState also treats as idle, does not.
		return state == 3;
	}

	public final boolean request(int type, String lastMove) {
		// Returns true when a search command was sent or the request was served without one
		// (ponderhit, or playing the analysis move). Type 2 always gives false.
		switch (advanceState(type, lastMove)) {
		case 0:
			write(chessEngine.getSearchCommand(type == 1, protocol == 1));
			return true;
		case 1:
			return true;
		}
		return false;
	}

	public final synchronized String getLastInfo() {
		return lastInfo;
	}

	public final synchronized void begin() {
		// Acts only before the first start (state -2). Without a protocol saved for this command,
		// the user is asked first.
		if (state == -2) {
			protocol = loadProtocol();
			if (protocol == 0) {
				askProtocol(engineName);
			} else {
				start();
			}
		}
	}

	public final synchronized void quit() {
		// A searching engine is stopped and left in state 5, so quit goes out when its best move
		// arrives. In every case kill is queued for a second later and ends an engine still held.
		if (state == 4) {
			stopThinking(false);
			state = 5;
		} else if (state > -1) {
			write("quit\n");
			state = -1;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				kill();
			}
		}, 1000L);
	}

	@Override
	public void run() {
		if (startProcess()) {
			if (protocol == 1) {
				write("uci\n");
			} else {
				
				// XBoard has no ready handshake here: the engine is marked ready at once and its
				// name is reported.
				write("xboard\n");
				exchangeState(3);
				sendToHandler(messageBase + 100, null);
				reportInfo();
			}
			for (;;) {
				if (isRunning()) {
					String s = readLine();
					if (s.startsWith("bestmove ")) {
						handleBestMove(s.substring(9));
						continue;
					}
					if (s.startsWith("move ")) {
						if (s.startsWith("move num")) {
						} else {
							handleBestMove(s.substring(5));
						}
						continue;
					}
					if (s.startsWith("resign")
							|| s.startsWith("0-1 {White resigns}")
							|| s.startsWith("White resigns")
							|| s.startsWith("1-0 {Black resigns}")
							|| s.startsWith("Black resigns")) {
						// Lines after a resignation are discarded. The resignation is reported
						// only when canSendMove accepts it as the end of a move search.
						drainInput();
						if (canSendMove()) {
							reportError(s);
						}
						continue;
					}
					if (s.startsWith("1-0 {White mates}")
							|| s.startsWith("1-0 {Black mates}")) {
						continue;
					}

					// XBoard handling below
					if ((protocol == 2) && s.matches("\\d+\\.? \\.\\.\\. .*")) {
						String[] words = s.split("\\s+");
						if (words.length >= 3) {
							handleBestMove(words[2]);
						}
						continue;
					}
					if (handleLine(s)) {
						reportInfo();
					}
				} else {
					break;
				}
			}
		}
	}
}
