package com.mimeno.jcross;

import static com.mimeno.jcross.BoardTest.idle;
import static com.mimeno.jcross.BoardTest.newEditor;
import static com.mimeno.jcross.BoardTest.open;
import static com.mimeno.jcross.BoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import com.mimeno.views.NumberPickerSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.BoardState;
import unnamed.ClueLine;
import unnamed.Grid;
import unnamed.LibraryPuzzle;
import unnamed.PendingRate;
import unnamed.PuzzleActionListener;
import unnamed.PuzzleLibrary;
import unnamed.UserResourceEntry;

/**
 * What the result of a solved puzzle (ActionTask 2) offers beyond showing itself (BoardTest): the play
 * time the save keeps, a member's score, sharing the picture, a downloaded puzzle's comments, rating and
 * favourite, and leaving the puzzle when the result closes. Then the board's jobs no other test takes: a saved theme,
 * the editor's properties, a user puzzle opened for editing from its menu, clue lines following the cells; a solved
 * puzzle reopened: its demo and its Game of Life.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardFinishTest {

  @Before
  @After
  public void notAGuildMember() {
    // the guild state is one static object: each test here starts and leaves it unjoined (a member's result
    // closes into the guild loot instead, GuildTest)
    BoardState.instance.restart(true);
  }

  @Test
  public void theResultShowsThePlayTimeTheSaveKept() {
    ActivityController<GA> first = open("miniatures/heart");
    tap(first.get(), 1, 1); // a cell of the heart
    first.get().startTime -= 100_000; // 100 s of play since the puzzle was opened
    first.pause().stop().destroy(); // the autosave keeps the play time
    GA ga = open("miniatures/heart").get();
    Dialog result = solveAndContinue(ga);
    int seconds = ga.checksum;
    assertTrue("played " + seconds, seconds >= 100 && seconds < 160);
    assertEquals(ga.getString(R.string.time) + ": " + String.format(Locale.US, "0:%02d:%02d", seconds / 60, seconds % 60),
        ((TextView) result.findViewById(R.id.textTime)).getText().toString());
    // the layout gives AutoTitleText no sizes: its 18 dp, as the time fits one line
    assertEquals(18 * ga.getResources().getDisplayMetrics().density, ((TextView) result.findViewById(R.id.textTime)).getTextSize(), 0.01f);
  }

  @Test
  public void theSharedResultIsThePicturePassedToTheChooser() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    GA ga = open("miniatures/heart").get();
    Dialog result = solveAndContinue(ga);
    result.findViewById(R.id.btnShare).performClick();
    Intent chooser = Shadows.shadowOf(ga).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/png", share.getType());
    Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.mimeno.jcross.fp", picture.getAuthority()); // the app's FileProvider
    assertTrue(picture.getPath().endsWith("/shared/img_heart.png"));
  }

  @Test
  public void aTouchClosesTheResultOfAnUnratedPuzzleAndLeavesIt() {
    GA ga = open("miniatures/heart").get();
    Dialog result = solveAndContinue(ga);
    long t = SystemClock.uptimeMillis();
    result.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    idle(300);
    assertFalse(result.isShowing());
    assertTrue(ga.isFinishing()); // back to the library
  }

  @Test
  public void aDownloadedPuzzlesResultOpensItsCommentsAndTakesItsRatingAndFavourite() throws Exception {
    ujc.StandInServer.startLocal();
    UApp.initEndpoints();
    MA ma = ServerTest.library();
    LibraryPuzzle key = ServerTest.download(ma, 102); // a puzzle no other test downloads
    ma.startPuzzleActivity(key, false, true);
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    idle(500);
    Dialog result = solveAndContinue(ga);
    result.findViewById(R.id.btnComments).performClick(); // the puzzle's comments open over the result
    Dialog comments = ShadowDialog.getLatestDialog();
    assertTrue(comments != result && comments.findViewById(R.id.comments_panel) != null);
    comments.dismiss();
    PuzzleLibrary library = UApp.instance.library;
    result.findViewById(R.id.btnFav).performClick();
    assertTrue(library.favList.contains(key));
    touchStar(result.findViewById(R.id.rating1), 5);
    touchStar(result.findViewById(R.id.rating2), 3);
    int before = library.lastRates.size();
    result.findViewById(R.id.btnOk).performClick();
    idle(300);
    PendingRate rate = (PendingRate) library.lastRates.get(before);
    assertEquals(key.id, rate.puzzleId);
    assertEquals(6, rate.rate1); // five stars on a favourite
    assertEquals(3, rate.rate2);
    assertEquals(0, rate.rate3);
    assertTrue(ga.isFinishing());
  }

  @Test
  public void aThemePickedAndSavedInTheThemeDialogIsTheNextBoardsTheme() {
    GA ga = open("miniatures/heart").get();
    BoardTest.click(ga, "onClickPalette");
    Dialog themes = ShadowDialog.getLatestDialog();
    themes.findViewById(R.id.preset3).performClick();
    themes.findViewById(R.id.btnSaveTheme).performClick(); // kept as the user's own theme
    themes.findViewById(R.id.btnOk).performClick();
    idle(300);
    String picked = ga.lightBoardThemes[2].toString(); // the third day preset
    assertEquals(picked, UApp.instance.getPrefString("THEME_DAY_USER", null));
    GA next = open("miniatures/heart").get();
    assertEquals(picked, next.backupBoard.toString()); // THEME_DAY, saved when the dialog closed
  }

  @Test
  public void theEditorsPropertiesRenameAndResizeThePuzzle() {
    GA ga = newEditor(5, 5, "Stairs");
    tap(ga, 0, 0);
    BoardTest.click(ga, "onClickEdProps");
    Dialog props = ShadowDialog.getLatestDialog();
    ((EditText) props.findViewById(R.id.editName)).setText("Steps");
    ((NumberPickerSpinner) props.findViewById(R.id.numWidth)).setValue(7);
    StartTest.findByText(props.getWindow().getDecorView(), ga.getString(R.string.Ok)).performClick();
    idle(300);
    assertEquals("Steps", ga.gameState.name);
    assertEquals(7, ga.gameState2.width);
    assertEquals(5, ga.gameState2.height);
    assertEquals(1, ga.gameState2.getCell(0, 0).currentState); // the drawing stays
  }

  @Test
  public void aUserPuzzleOpensInTheEditorFromItsMenu() throws Exception {
    MA ma = ServerTest.library();
    UserResourceEntry cross = ServerTest.userPuzzle("cross", "Cross");
    new PuzzleActionListener(ma, new Dialog(ma), cross, 1).onClick(null); // the puzzle menu's "edit"
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    idle(500);
    assertTrue(ga.editMode);
    assertEquals(cross.getOwnerName(), ga.gameState.getOwnerName());
    assertEquals(1, ga.gameState2.getCell(2, 0).currentState); // the saved picture is the editor's board
    assertEquals(0, ga.gameState2.getCell(0, 0).currentState);
  }

  @Test
  public void theCluesOfARowFollowItsCells() {
    GA ga = open("miniatures/heart").get();
    Grid grid = ga.gameState2;
    ClueLine row = grid.clueSets[1].lines[1];
    for (int x = 0; x < grid.width; x++) {
      if (grid.getCell(x, 1).solution != 0) {
        assertFalse(row.complete);
        tap(ga, x, 1);
      }
    }
    assertEquals(row.sum, row.filledCount);
    assertTrue(row.complete); // its numbers show as done
    assertFalse(grid.clueSets[1].lines[2].complete);
  }

  @Test
  public void aMembersResultScoresThePuzzleByItsCluesLessTheCellsFillTrivialGave() throws Exception {
    BoardItemsTest.joinTheGuild(); // only a guild member's puzzles score (GA.isHintAllowed)
    ujc.StandInServer.startLocal();
    UApp.initEndpoints();
    MA ma = ServerTest.library();
    LibraryPuzzle fish = ServerTest.download(ma, 105); // 8 x 5, 22 cells, no theme, approved
    ma.startPuzzleActivity(fish, false, true);
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    idle(500);
    BoardJobsTest.tool(ga, R.id.solve_coloring); // fill trivial: the full row and the two full columns, 16 cells
    Dialog result = solveAndContinue(ga);
    // 22^0.95 * 0.12 + 25 + (6 * 0.25 + 4.5 * 0.75) * 2.5 = 39.45: the column lines 3 1 1 3 - - 3 1 weigh one a
    // clue (the full ones none), the row lines 2, 1 4, -, 1 4, 2 weigh 1 and 1.25 (1 4: 6 of 8 wide, over 60 %);
    // less 16 of the 22 column clue cells: 39 - round(39.45 * 16 / 22) = 39 - 29
    assertEquals(10, ga.score);
    assertEquals(ga.getString(R.string.score) + ": 10", ((TextView) result.findViewById(R.id.textScore)).getText().toString());
  }

  @Test
  public void aMembersPuzzleScoreIsAddedToTheTitlesTotalScore() throws Exception {
    BoardItemsTest.joinTheGuild(); // only a guild member's puzzles score (GA.isHintAllowed)
    MA ma = LibraryTest.openLibrary();
    LibraryTest.tapRow(ma, "Categories");
    LibraryTest.tapRow(ma, "Beginner");
    LibraryTest.clickRow(ma, 1); // the cat
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    idle(500);
    Dialog result = solveAndContinue(ga);
    assertTrue(ga.score > 0);
    String title = ((TextView) result.findViewById(R.id.textMessage)).getText().toString();
    assertTrue(title, title.startsWith(ga.getString(R.string.game_over_msg) + ":\n"));
    MainActivity title2 = Robolectric.buildActivity(MainActivity.class).setup().get(); // back at the title screen
    assertEquals(ga.getString(R.string.total_score) + ": " + ga.score, ((TextView) title2.findViewById(R.id.textHiScore)).getText().toString());
  }

  @Test
  public void aSolvedPuzzleReopensCompleteAndPlaysAgain() {
    GA ga = reopenSolved("miniatures/heart");
    Grid grid = ga.gameState2;
    assertEquals(1, grid.getCell(1, 1).currentState); // the solved picture
    ga.findViewById(R.id.btnCompRestart).performClick(); // play again, after a question
    StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ga.getString(R.string.Ok)).performClick();
    idle(500);
    assertEquals(View.GONE, ga.findViewById(R.id.frame_open_complete).getVisibility());
    assertEquals(-1, grid.getCell(1, 1).currentState);
    tap(ga, 1, 1);
    assertEquals(1, grid.getCell(1, 1).currentState);
  }

  @Test
  public void theDemoOfASolvedPuzzleSolvesItAgainCellByCell() {
    GA ga = reopenSolved("miniatures/heart");
    Grid grid = ga.gameState2;
    ga.findViewById(R.id.btnCompDemo).performClick(); // empties the board, the demo solver (ActionTask 12) steps on
    assertEquals(-1, grid.getCell(1, 1).currentState);
    int changes = 0;
    String last = cells(grid);
    for (int i = 0; i < 200; i++) {
      idle(30);
      String now = cells(grid);
      if (!now.equals(last)) changes++;
      last = now;
    }
    assertTrue("demo steps " + changes, changes >= 5); // one cell (or a few) at a time, not all at once
    for (int y = 0; y < grid.height; y++) {
      for (int x = 0; x < grid.width; x++) {
        byte answer = grid.getCell(x, y).solution;
        assertEquals(x + "," + y, answer == 0 ? 0 : answer, grid.getCell(x, y).currentState); // filled, or crossed
      }
    }
  }

  @Test
  public void lifeOnTheSolvedPictureStepsByTheRulesAndItsButtonOpensTheWikiLink() throws InterruptedException {
    GA ga = reopenSolved("miniatures/arrow");
    Grid grid = ga.gameState2;
    ga.findViewById(R.id.btnCompLife).performClick(); // the picture is generation 1 (lives); the board's render tick steps it
    idle(10);
    assertEquals("..#..|.###.|#.#.#|..#..|..#..|", cells(grid));
    Thread.sleep(550); // the first generation comes 500 ms (of the animator's clock) after the start
    idle(170); // one tick
    // on the wrapped 5 x 5 board, cells (x, y): (1,1) has 4 live neighbours and dies, (0,1) has 3 and is born, (2,3) keeps 2
    assertEquals(".....|#...#|#...#|..#..|.###.|", cells(grid));
    assertEquals(2, ga.lives);
    ga.findViewById(R.id.btnCompRestart).performClick(); // in life mode: the wiki link
    Intent view = Shadows.shadowOf(ga).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(ga.getString(R.string.life_wiki_link)), view.getData());
  }

  /** Solves the puzzle, closes the result (and the puzzle with it), reopens it from the library: the open-complete frame. */
  static GA reopenSolved(String name) {
    ActivityController<GA> first = open(name);
    solveAndContinue(first.get()).dismiss();
    first.pause().stop().destroy();
    GA ga = open(name).get();
    assertEquals(View.VISIBLE, ga.findViewById(R.id.frame_open_complete).getVisibility());
    return ga;
  }

  /** The board's rows, '#' for a filled cell, '.' otherwise. */
  static String cells(Grid grid) {
    StringBuilder rows = new StringBuilder();
    for (int y = 0; y < grid.height; y++) {
      for (int x = 0; x < grid.width; x++) rows.append(grid.getCell(x, y).currentState >= 1 ? '#' : '.');
      rows.append('|');
    }
    return rows.toString();
  }

  /** A tap on star n (1..5) of a result's rating bar. */
  static void touchStar(View bar, int n) {
    float x = bar.getWidth() * (n - 0.5f) / 5;
    long t = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
  }

  /** Enters the solution cell by cell, taps Continue and lets the result dialog draw its texts. */
  static Dialog solveAndContinue(GA ga) {
    Grid grid = ga.gameState2;
    for (int y = 0; y < grid.height; y++) {
      for (int x = 0; x < grid.width; x++) {
        if (grid.getCell(x, y).solution != 0 && grid.getCell(x, y).currentState != grid.getCell(x, y).solution) tap(ga, x, y);
      }
    }
    idle(3000);
    assertTrue(ga.completed);
    ga.findViewById(R.id.btnContinue).performClick();
    idle(1000);
    Dialog result = ShadowDialog.getLatestDialog();
    View content = result.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 20; i++) {
      idle(200);
      content.draw(new Canvas(screen));
    }
    return result;
  }
}
