package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.FolderItem;
import unnamed.Grid;
import unnamed.NewPuzzleCallback;
import unnamed.PuzzleActionListener;
import unnamed.UserResourceEntry;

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
    c.pause().stop().destroy(); // onStop saves the game (autosaveIfDue)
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
    tool(ga, R.id.solve_coloring); // fill trivial: the full row 4 and the middle column
    for (int x = 0; x < 10; x++) assertEquals(1, grid.getCell(x, 4).currentState);
    assertEquals(0, grid.getCell(4, 5).currentState); // crossed: the column's clues are used up
    BoardTest.tap(ga, 0, 0); // a wrong cell
    assertEquals(1, grid.getCell(0, 0).currentState);
    tool(ga, R.id.check_correct); // the wrong cell takes its answer: crossed
    assertEquals(0, grid.getCell(0, 0).currentState);
    assertEquals(1, grid.getCell(0, 4).currentState);

    // view answer wants a rewarded ad; the ads stand-in has none: "not found", the board stays
    tool(ga, R.id.showAnswerClickItem);
    for (int i = 0; i < 100 && UApp.instance.rewardedLoading; i++) {
      Thread.sleep(20);
      BoardTest.idle(20);
    }
    assertEquals(ga.getString(R.string.ad_not_found), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    assertEquals(0, grid.getCell(0, 0).currentState);

    tool(ga, R.id.restart);
    StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ga.getString(R.string.Ok)).performClick();
    BoardTest.idle(1000);
    assertEquals(-1, grid.getCell(0, 4).currentState);
    assertEquals(1, grid.getCell(0, 4).solution); // the puzzle itself stays
  }

  @Test
  public void theEditorsSolveCheckFindsAPictureWithTwoSolutions() throws Exception {
    // the library's new-puzzle dialog hands its choice (2x2, black and white) to NewPuzzleCallback
    MA library = Robolectric.buildActivity(MA.class).setup().get();
    new NewPuzzleCallback(18, library).applySettings(0, 2, 2, "Diagonal", "Diagonal", false, null);
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(library).getNextStartedActivity()).setup().visible().get();
    assertTrue(ga.editMode);
    BoardTest.tap(ga, 0, 0);
    BoardTest.tap(ga, 1, 1); // a diagonal: its mirror has the same clues
    BoardTest.click(ga, "onClickEdSolve"); // HintFinder on a SolverThread
    String result = solveResult(ga);
    assertTrue(result, result.contains(ga.getString(R.string.solve_multi)));
    assertFalse(result.contains(ga.getString(R.string.unique_solution_found)));
    // the board showed the other solution; the next touch ends that preview, and the editor draws again
    BoardTest.tap(ga, 0, 1);
    assertFalse(ga.hasPendingScroll);
    assertEquals(-1, ga.gameState2.getCell(0, 1).currentState);
    BoardTest.tap(ga, 0, 1);
    assertEquals(1, ga.gameState2.getCell(0, 1).currentState);
  }

  @Test
  public void aUniquePictureCheckedAndSavedCanBePublished() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ujc.StandInServer.startLocal();
    UApp.initEndpoints();
    MA library = ServerTest.library();
    ServerTest.register(library, "Maker" + System.nanoTime() % 100000);
    new NewPuzzleCallback(18, library).applySettings(0, 5, 5, "Plus", "Plus", false, null);
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(library).getNextStartedActivity()).setup().visible().get();
    for (int i = 0; i < 5; i++) {
      BoardTest.tap(ga, i, 2);
      if (i != 2) BoardTest.tap(ga, 2, i);
    }
    BoardTest.click(ga, "onClickEdSolve");
    assertTrue(solveResult(ga).contains(ga.getString(R.string.unique_solution_found)));
    int users = FolderItem.userFolder.cells.size();
    BoardTest.click(ga, "onClickEdSave");
    ServerTest.await("saved", () -> FolderItem.userFolder.cells.size() > users);
    UserResourceEntry saved = (UserResourceEntry) FolderItem.userFolder.cells.get(0);
    UApp.instance.putPrefBoolean("PUBLISH_LIMIT_SOLVED", true); // the app's own rule: 70 solved puzzles first
    new PuzzleActionListener(library, new Dialog(library), saved, 3).onClick(null); // the puzzle menu's "publish"
    ServerTest.await("publish dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.chkAgree) != null); // not "not tested"
    Dialog publish = ShadowDialog.getLatestDialog();
    ((CheckBox) publish.findViewById(R.id.chkAgree)).setChecked(true);
    ((CheckBox) publish.findViewById(R.id.chkIAuthor)).setChecked(true);
    publish.findViewById(R.id.btnOk).performClick();
    ServerTest.await("published", () -> (saved.flags & 16) != 0);
  }

  /** Waits for the editor's solver thread and returns the text of the dialog it shows. */
  static String solveResult(GA ga) throws Exception {
    Dialog before = ShadowDialog.getLatestDialog();
    for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
      Thread.sleep(20);
      BoardTest.idle(20);
    }
    StringBuilder sb = new StringBuilder();
    texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
    ShadowDialog.getLatestDialog().dismiss();
    return sb.toString();
  }

  static void texts(View v, StringBuilder sb) {
    if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
  }

  /** Opens the tools menu (the toolbar's onClickTools) and clicks one of its items. */
  static void tool(GA ga, int id) {
    BoardTest.click(ga, "onClickTools");
    assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
    BoardTest.idle(1000);
  }
}
