/*
 * Tracks the time left for White and Black and shows it on the board view. A task posted to the
 * Handler charges the running side every 250 ms. An integer state gates everything. Idle shows
 * nothing. The paused and two running states accept time changes and side switches. A flagged
 * state shows "flag" for the side whose time ran out, once the view accepts the flag fall. Before
 * any state change, tick(false) charges elapsed time, restamps both tick times and cancels the
 * queued task.
 */
package com.google.android.chess;

import android.content.SharedPreferences;
import android.os.Handler;

public class ChessClock {

  private final StringBuilder timeBuilder;
  private final Handler handler;
  private final ChessBoardView listener;

  private long whiteTimeLeft;
  private long blackTimeLeft;
  private int state;
  private long lastWhiteTick;
  private long lastBlackTick;
  private long delayLeft;
  /**
   * The running state the delay belongs to. Its default 0 equals STATE_IDLE, which tick never
   * charges, so no delay applies until setDelay is called.
   */
  private int delayState;
  private final int STATE_IDLE = 0;
  private final int STATE_WHITE_FLAGGED = 1;
  private final int STATE_BLACK_FLAGGED = 2;
  private final int STATE_PAUSED = 3;
  private final int STATE_WHITE_RUNNING = 4;
  private final int STATE_BLACK_RUNNING = 5;

  public ChessClock(Handler handler, ChessBoardView listener) {
    this.handler = handler;
    this.listener = listener;
    timeBuilder = new StringBuilder(10);
    whiteTimeLeft = 0;
    blackTimeLeft = 0;
    state = STATE_IDLE;
  }

  /**
   * Example: 3725000 ms gives 3725 s, then 1 hour with 125 s left, then 2 minutes and 5 s, so
   * "1:02:05". Hours are not padded and leftover milliseconds are dropped.
   */
  private String formatTime(long ms) {
    long seconds = ms / 1000;
    long hours = seconds / 3600;
    seconds -= hours * 3600;
    long minutes = seconds / 60;
    seconds -= minutes * 60;
    timeBuilder.setLength(0);
    timeBuilder.append(hours);
    timeBuilder.append(':');
    if (minutes < 10) {
      timeBuilder.append('0');
    }
    timeBuilder.append(minutes);
    timeBuilder.append(':');
    if (seconds < 10) {
      timeBuilder.append('0');
    }
    timeBuilder.append(seconds);
    return timeBuilder.toString();
  }

  private final Runnable tickTask = new Runnable() {
    @Override
    public void run() {
      tick(true);
    }
  };

  /**
   * At zero the time is clamped to 0. If next is true and the view accepts the flag, the clock
   * enters a flagged state and returns before rescheduling, which stops it. If the view declines,
   * the side stays at 0 and ticking goes on.
   */
  private void tick(boolean next) {
    final long now = System.currentTimeMillis();
    long dt;
    switch (state) {
      case STATE_WHITE_RUNNING:
        dt = charge(now - lastWhiteTick);
        if (dt < whiteTimeLeft) {
          whiteTimeLeft -= dt;
        } else {
          whiteTimeLeft = 0;
          if (next && listener.onFlagFall(true)) {
            state = STATE_WHITE_FLAGGED;
            display();
            return;
          }
        }
        display();
        break;
      case STATE_BLACK_RUNNING:
        dt = charge(now - lastBlackTick);
        if (dt < blackTimeLeft) {
          blackTimeLeft -= dt;
        } else {
          blackTimeLeft = 0;
          if (next && listener.onFlagFall(false)) {
            state = STATE_BLACK_FLAGGED;
            display();
            return;
          }
        }
        display();
    }
    // Both stamps move to now, so whichever side runs next is charged from this moment, never for
    // time spent paused or on the other turn.
    lastBlackTick = now;
    lastWhiteTick = now;
    if (next) {
      handler.postDelayed(tickTask, 250);
    } else {
      handler.removeCallbacks(tickTask);
    }
  }

  public void pause() {
    if (state >= STATE_PAUSED) {
      tick(false);
      state = STATE_PAUSED;
    }
  }

  public void setInitialTime(long ms, boolean started) {
    handler.removeCallbacks(tickTask);
    whiteTimeLeft = ms;
    blackTimeLeft = ms;
    if (started) {
      state = STATE_PAUSED;
      display();
    } else {
      state = STATE_IDLE;
      clearDisplay();
    }
  }

  public void save(SharedPreferences.Editor editor) {
    editor.putLong("clock_wt", whiteTimeLeft);
    editor.putLong("clock_bt", blackTimeLeft);
    editor.putInt("clock_state", state);
  }

  /**
   * Setting the paused state first makes tick charge nothing and only restamp, so time while saved
   * is not charged. A clock that was running (state above paused) also gets its tick task queued
   * again.
   */
  public void restore(SharedPreferences prefs) {
    whiteTimeLeft = prefs.getLong("clock_wt", 0);
    blackTimeLeft = prefs.getLong("clock_bt", 0);
    int prevState = prefs.getInt("clock_state", STATE_IDLE);
    if (prevState != STATE_IDLE) {
      state = STATE_PAUSED;
      tick(prevState > STATE_PAUSED);
      state = prevState;
      display();
    } else {
      state = STATE_IDLE;
      clearDisplay();
    }
  }

  /**
   * white true starts White's clock and false starts Black's; the side that was running is
   * charged first.
   */
  public void switchSide(boolean white) {
    // The first tick charges the side that was running up to now. The second charges the new side
    // almost nothing, since the stamps were just reset, and queues the 250 ms ticks.
    if (state >= STATE_PAUSED) {
      tick(false);
      if (white) {
        state = STATE_WHITE_RUNNING;
      } else {
        state = STATE_BLACK_RUNNING;
      }
      tick(true);
    }
  }

  /**
   * white true adds to White's time.
   */
  public void addTime(boolean white, long ms) {
    if (state >= STATE_PAUSED) {
      if (white) {
        whiteTimeLeft += ms;
      } else {
        blackTimeLeft += ms;
      }
      display();
    }
  }

  /**
   * white true gives White ms milliseconds at the start of its turn before its time runs.
   */
  public void setDelay(boolean white, int ms) {
    delayState = white ? STATE_WHITE_RUNNING : STATE_BLACK_RUNNING;
    delayLeft = ms;
  }

  // Takes the running side's delay, if any is left, off the elapsed time dt.
  private long charge(long dt) {
    // Example: with a 2000 ms delay, a 250 ms tick uses 250, leaves 1750 and charges 0. Later,
    // with 100 ms left, a 250 ms tick charges 150.
    if (state != delayState) {
      return dt;
    }
    long used = Math.min(dt, delayLeft);
    delayLeft -= used;
    return dt - used;
  }

  public long getTime(boolean white) {
    return (white ? whiteTimeLeft : blackTimeLeft);
  }

  public void display() {
    switch (state) {
      case STATE_WHITE_FLAGGED:
        listener.setPlayerNames("flag", formatTime(blackTimeLeft));
        break;
      case STATE_BLACK_FLAGGED:
        listener.setPlayerNames(formatTime(whiteTimeLeft), "flag");
        break;
      default:
        listener.setPlayerNames(formatTime(whiteTimeLeft), formatTime(blackTimeLeft));
        break;
    }
  }

  public void clearDisplay() {
    listener.setPlayerNames(null, null);
  }
}
