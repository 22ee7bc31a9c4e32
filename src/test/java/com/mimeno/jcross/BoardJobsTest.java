package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * More jobs of the puzzle board as the library starts it (BoardTest's open/tap): auto-save and
 * resume, hints, the tools menu, the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {

  @Test
  public void aTappedCellSurvivesLeavingAndReopeningThePuzzle() throws Exception {
    ActivityController<GA> c = BoardTest.open("miniatures/heart");
    BoardTest.tap(c.get(), 0, 0);
    assertEquals(1, c.get().gameState2.getCell(0, 0).currentState);
    c.pause().stop().destroy(); // onStop saves the game (autosaveIfDue) on the save thread
    unnamed.SaveGameTask.executor.submit(() -> { }).get();
    GA again = BoardTest.open("miniatures/heart").get();
    assertEquals(1, again.gameState2.getCell(0, 0).currentState);
  }

  @Test
  public void theLampShowsWhereTheNextCellCanBeFoundAndCostsAHint() {
    GA ga = BoardTest.open("miniatures/heart").get();
    int hints = ga.hintCount;
    BoardTest.click(ga, "onClickLamp");
    assertEquals(hints - 1, ga.hintCount);
    assertTrue(ga.boardView.hintCrossVisible); // HintFinder's line, crossed on the board
  }

  @Test
  public void withNoHintsLeftTheLampOffersHintsThatStayUnpaid() {
    GA ga = BoardTest.open("miniatures/heart").get();
    ga.hintCount = 0;
    unnamed.BoardState.instance.itemsEnabled = true; // DBG until GUILD
    BoardTest.click(ga, "onClickLamp");
    assertTrue(ga.exitDialog.dialog.isShowing()); // dlg_buy_hints
    BoardTest.idle(1500); // the buttons come alive after a second, once the prices are known
    assertTrue(ga.exitDialog.dialog.findViewById(R.id.btnItem2).performClick());
    assertTrue(UApp.instance.purchases.launchingFlow); // handed to the billing stand-in
    BoardTest.idle(1000);
    assertFalse(UApp.instance.purchases.launchingFlow); // which answers: cancelled, nothing bought
    assertEquals(0, UApp.instance.getCounter("EXTRA_HINTS").value());
  }
}
