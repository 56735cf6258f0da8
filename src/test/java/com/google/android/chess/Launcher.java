/*
 * Runs ChessSession through JUnit so Robolectric hosts the app. Command-line arguments reach it
 * joined by spaces in the chess.given system property. Each failure's stack trace is printed, and
 * the process exits with 0 on success or 1 otherwise.
 */
package com.google.android.chess;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app with Robolectric as its host: `mvn -q test-compile exec:java`, optionally with
 * -Dexec.args="URI" or "send TEXT" to hand a game to it as another app would. ChessSession reads
 * the user's actions from standard input.
 */
public final class Launcher {
  public static void main(String[] args) {
    // Robolectric loads ChessSession's classes anew, so a static field here would not reach it.
    System.setProperty("chess.given", String.join(" ", args));
    Result result = new JUnitCore().run(ChessSession.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    // Robolectric's main thread would keep Maven waiting for ever.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
