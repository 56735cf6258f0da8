/*
 * Launches the activity from a main intent and checks the first screen: the newest alert dialog is
 * showing with the opening string as its message. Copying the position through context group 2,
 * item 1, gives the standard start FEN.
 */
package com.google.android.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChessStartTest {
  @Test public void startsWithTheBoardAtTheStartPositionAndTheOpeningPrompt() {
    Chess chess = Host.start(new Intent(Intent.ACTION_MAIN)).get();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    assertEquals(chess.getString(R.string.opening), shadowOf(prompt).getMessage().toString());
    assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", Host.copy(chess, 1));
  }
}
