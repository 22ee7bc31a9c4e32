package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Grid;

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
  public void theToolsMenuFillsTrivialLinesCatchesAWrongCellAndRestarts() throws Exception {
    GA ga = BoardTest.open("beginner/house").get();
    Grid grid = ga.gameState2;
    ga.boardView.zoomBy(0.25f);
    BoardTest.idle(500);
    tool(ga, R.id.solve_coloring); // fill trivial: the full row 4 and the middle column
    for (int x = 0; x < 10; x++) assertEquals(1, grid.getCell(x, 4).currentState);
    assertEquals(0, grid.getCell(4, 5).currentState); // crossed: the column's clues are used up
    BoardTest.tap(ga, 0, 0); // a wrong cell
    assertEquals(1, grid.getCell(0, 0).currentState);
    tool(ga, R.id.check_correct);
    assertEquals(-1, grid.getCell(0, 0).currentState);
    assertEquals(1, grid.getCell(0, 4).currentState);

    // view answer wants a rewarded ad; the ads stand-in has none: "not found", the board stays
    tool(ga, R.id.showAnswerClickItem);
    for (int i = 0; i < 100 && UApp.instance.rewardedLoading; i++) {
      Thread.sleep(20);
      BoardTest.idle(20);
    }
    assertEquals(ga.getString(R.string.ad_not_found), ShadowToast.getTextOfLatestToast());
    assertEquals(-1, grid.getCell(0, 0).currentState);

    tool(ga, R.id.restart);
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ga.getString(R.string.Ok)).performClick();
    BoardTest.idle(1000);
    assertEquals(-1, grid.getCell(0, 4).currentState);
    assertEquals(1, grid.getCell(0, 4).solution); // the puzzle itself stays
  }

  /** Opens the tools menu (the toolbar's onClickTools) and clicks one of its items. */
  static void tool(GA ga, int id) {
    BoardTest.click(ga, "onClickTools");
    assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
    BoardTest.idle(1000);
  }

  static View find(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
