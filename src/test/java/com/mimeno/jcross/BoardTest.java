package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.views.NumberPickerSpinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.mimeno.views.FontSpinner;

import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.CellBounds;
import unnamed.FolderItem;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.PuzzleLibrary;
import unnamed.UserResourceEntry;

/**
 * The puzzle board (GA) as the library starts it (MA.startPuzzleActivity's intent, or the editor's
 * extras): cells set by taps on the board view, the toolbar's handlers found by name
 * (MultiClickListener), the finish with its result dialog, the editor's save, an imported picture,
 * a tutorial, a colour puzzle with its theme dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {

  @Test
  public void tapsFillAndCrossCellsAndUndoRedoRestoreThem() {
    GA ga = open("miniatures/heart").get();
    Grid grid = ga.gameState2;
    assertEquals(5, grid.width);
    assertEquals(-1, grid.getCell(0, 0).currentState);
    tap(ga, 0, 0); // the fill tool: the cell becomes filled (palette index 1)
    assertEquals(1, grid.getCell(0, 0).currentState);
    click(ga, "onClickUndo");
    assertEquals(-1, grid.getCell(0, 0).currentState);
    click(ga, "onClickRedo");
    assertEquals(1, grid.getCell(0, 0).currentState);
    click(ga, "onClickSetMode"); // the cross tool (ItemRules 110)
    tap(ga, 2, 0);
    assertEquals(0, grid.getCell(2, 0).currentState);
  }

  @Test
  public void solvingTheLastCellShowsTheResult() {
    GA ga = open("miniatures/heart").get();
    Grid grid = ga.gameState2;
    for (int y = 0; y < grid.height; y++) {
      for (int x = 0; x < grid.width; x++) {
        if (grid.getCell(x, y).solution != 0) tap(ga, x, y);
      }
    }
    idle(3000);
    assertTrue(cells(grid), ga.completed);
    // the Continue panel comes up; Continue shows the result (ActionTask 2)
    assertEquals(View.VISIBLE, ga.findViewById(R.id.frame_continue).getVisibility());
    assertTrue("select=" + ga.cellSelectPending + " anim=" + ga.animating, ga.findViewById(R.id.btnContinue).performClick());
    idle(1000);
    Dialog result = ShadowDialog.getLatestDialog();
    assertTrue(result instanceof unnamed.ResultDialog);
    assertTrue(result.isShowing());
    // the score, then the time, are type-written (ResultRevealTask) as the screen draws them
    View content = result.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 20; i++) {
      idle(200);
      content.draw(new Canvas(screen));
    }
    String score = ((TextView) result.findViewById(R.id.textScore)).getText().toString();
    assertTrue(score, score.startsWith(ga.getString(R.string.score) + ": "));
    String time = ((TextView) result.findViewById(R.id.textTime)).getText().toString();
    assertTrue(time, time.matches(ga.getString(R.string.time) + ": \\d+:\\d\\d:\\d\\d"));
  }

  @Test
  public void theEditorSavesAUjcThatTheLibraryListsAndLoads() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // the extras MA's new-puzzle dialog sets (MultiTypeHolder.onEditorRequested)
    Intent intent = new Intent(UApp.instance, GA.class);
    intent.putExtra("com.mimeno.jcross.edit_mode", true);
    intent.putExtra("com.mimeno.jcross.edit_type", 0);
    intent.putExtra("com.mimeno.jcross.edit_w", 5);
    intent.putExtra("com.mimeno.jcross.edit_h", 5);
    intent.putExtra("com.mimeno.jcross.edit_name", "Stairs");
    intent.putExtra("com.mimeno.jcross.edit_engname", "Stairs");
    intent.putExtra("com.mimeno.jcross.edit_engsecondname", false);
    GA ga = Robolectric.buildActivity(GA.class, intent).setup().visible().get();
    idle(500);
    for (int y = 0; y < 5; y++) {
      for (int x = 0; x <= y; x++) tap(ga, x, y);
    }
    FolderItem user = FolderItem.userFolder;
    int before = user.cells.size();
    click(ga, "onClickEdSave"); // the solver checks the picture (SolverThread), then it is saved
    for (int i = 0; i < 50 && user.cells.size() == before; i++) {
      Thread.sleep(50);
      idle(100);
    }
    assertEquals(before + 1, user.cells.size()); // the new puzzle comes first
    assertTrue(UApp.instance.library.catByName.get("usr:").cells.contains(user.cells.get(0)));
    UserResourceEntry saved = (UserResourceEntry) user.cells.get(0);
    assertTrue(new File(PuzzleLibrary.getPuzzlesDir(false), saved.path + ".ujc").isFile());
    Grid loaded = new Grid();
    loaded.load(saved, false);
    assertEquals(5, loaded.width);
    assertEquals(1, loaded.getCell(0, 4).solution);
    assertEquals(0, loaded.getCell(4, 0).solution);
    assertEquals(5, loaded.clueSets[1].lines[4].clues[0].length);
  }

  @Test
  public void anImportedPictureBecomesTheEditorsBoard() {
    int b = 0xFF000000, w = 0xFFFFFFFF;
    // the extras MA sets after picking a picture (request 10018, MultiTypeHolder.onEditorRequested)
    Intent intent = new Intent(UApp.instance, GA.class);
    intent.putExtra("com.mimeno.jcross.edit_mode", true);
    intent.putExtra("com.mimeno.jcross.edit_w", 3);
    intent.putExtra("com.mimeno.jcross.edit_h", 2);
    intent.putExtra("com.mimeno.jcross.edit_import_bmp", new int[] {b, w, b, b, b, w});
    GA ga = Robolectric.buildActivity(GA.class, intent).setup().visible().get();
    Grid grid = ga.gameState2;
    assertEquals(3, grid.width);
    assertEquals(1, grid.getCell(0, 1).currentState); // the editor starts from the picture
    assertEquals(0, grid.getCell(2, 1).solution);
    assertEquals(2, grid.clueSets[1].lines[1].clues[0].length);
  }

  @Test
  public void aTutorialPlaysItsScriptReadOnly() {
    GA ga = open("tutorial/tut1").get();
    assertTrue(ga.isReadOnly);
    assertNotNull(ga.gameState3); // GA.getTutorial's steps for tut1
    assertNotNull(ga.nextHintState()); // the script has started
    assertNotNull(ga.hintDialog); // and shows its step's text
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen: the tutorial's marked lines are in view
  public void theFirstTutorialTeachesStepByStepAndEndsSolved() throws Exception {
    MA ma = LibraryTest.openLibrary();
    LibraryTest.tapRow(ma, "Tutorial");
    LibraryTest.clickRow(ma, 0);
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    idle(500);
    Grid grid = ga.gameState2;
    for (int n = 0; n < 30 && !ga.completed; n++) {
      GameState step = ga.nextHintState();
      String text = ga.hintDialog.textView.getText().toString();
      assertFalse(text, text.matches("Tutor \\d+")); // the step's instruction, not its resource name
      if (step.type == 2) {
        // fill the marked cells still empty, as the step's text asks
        for (CellBounds r : step.regions) {
          for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) if (grid.getCell(x, y).currentState == -1) tap(ga, x, y);
          }
        }
      } else if (step.type != 1) {
        nextButton(ga.hintDialog.container).performClick();
      }
      idle(1500);
    }
    idle(3000);
    assertTrue("stopped at step " + ga.colorIndex, ga.completed); // the last step counts the tutorial solved
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void theSecondTutorialClearsTheMarksOfItsShownMovesOnceTheColumnIsFilled() throws Exception {
    GA ga = open("tutorial/tut2").get();
    Grid grid = ga.gameState2;
    for (int n = 0; n < 10 && ga.colorIndex < 12; n++) { // up to step 09, filling column 2; step 10 clears the marks
      if (ga.nextHintState().type == 2) {
        for (int y = 1; y < 7; y++) tap(ga, 2, y);
      } else {
        nextButton(ga.hintDialog.container).performClick();
      }
      for (int i = 0; i < 50 && ga.boardView.moveQueue != null; i++) { // the step's moves play frame by frame
        Thread.sleep(50);
        idle(50);
      }
      idle(1500);
    }
    assertEquals(12, ga.colorIndex);
    for (int i = 0; i < grid.cellCount; i++) assertTrue(cells(grid), grid.cells[i].currentState > -33); // no move marks (-48..-33) left
  }

  @Test
  public void theBoardOpensWithItsToolbarAndNothingOverTheBoard() {
    GA ga = open("beginner/house").get();
    assertTrue(ga.mainToolbar.isShown());
    // the hint texts, the Continue panel, the toolbars' popups and the customizing bars wait for the code to show them
    for (int id : new int[] {R.id.lockbar_hints_layer, R.id.cursor_hints_layer, R.id.frame_continue, R.id.tbMenu, R.id.tbBlocks,
        R.id.menuDots1, R.id.menuDrawTools1, R.id.menuEdTbConfirm, R.id.collapsedBar}) {
      assertFalse(ga.getResources().getResourceEntryName(id), ga.findViewById(id).isShown());
    }
    BoardJobsTest.tool(ga, R.id.customizeToolbar); // the customizing bar's buttons show their words on one line
    ViewGroup confirm = (ViewGroup) ga.findViewById(R.id.menuEdTbConfirm);
    assertTrue(confirm.isShown());
    for (int i = 0; i < confirm.getChildCount(); i++) assertEquals(1, ((TextView) confirm.getChildAt(i)).getLineCount());
  }

  @Test
  public void theNewPuzzleDialogsWidthPickerKeepsThePickedWidth() throws Exception {
    newPuzzleDialog();
    Dialog props = ShadowDialog.getLatestDialog();
    NumberPickerSpinner width = (NumberPickerSpinner) props.findViewById(R.id.numWidth);
    NumberPickerSpinner height = (NumberPickerSpinner) props.findViewById(R.id.numHeight);
    for (int w : new int[] {6, 7}) {
      width.performClick(); // the picker's grid of numbers
      StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), String.valueOf(w)).performClick();
      idle(300);
      assertEquals(w, width.getValue());
      assertEquals(15, height.getValue());
    }
  }

  @Test
  public void aPictureImportedInTheNewPuzzleDialogBecomesTheEditorsBoard() throws Exception {
    MA ma = newPuzzleDialog();
    Dialog props = ShadowDialog.getLatestDialog();
    // a 7 x 5 PNG: a black frame on white
    Bitmap picture = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 5; y++) {
      for (int x = 0; x < 7; x++) picture.setPixel(x, y, x == 0 || y == 0 || x == 6 || y == 4 ? Color.BLACK : Color.WHITE);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://com.example.gallery/images/frame.png");
    Shadows.shadowOf(ma.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
    idle(500);
    props.findViewById(R.id.btnImportImg).performClick(); // the picker (request 10018) answers with the picture
    Shadows.shadowOf(ma).receiveResult(Shadows.shadowOf(ma).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(uri));
    idle(500);
    assertTrue(props == ShadowDialog.getLatestDialog()); // no error dialog over it
    assertEquals(View.VISIBLE, props.findViewById(R.id.imgImported).getVisibility());
    assertNotNull(((ImageView) props.findViewById(R.id.imgImported)).getDrawable());
    assertEquals(7, ((NumberPickerSpinner) props.findViewById(R.id.numWidth)).getValue());
    idle(1500);
    StartTest.findByText(props.getWindow().getDecorView(), ma.getString(R.string.Ok)).performClick();
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(ma).getNextStartedActivity()).setup().visible().get();
    Grid grid = ga.gameState2;
    assertEquals(7, grid.width);
    assertEquals(5, grid.height);
    assertEquals(1, grid.getCell(6, 4).currentState);
    assertEquals(0, grid.getCell(3, 2).solution);
  }

  @Test
  public void aColourPuzzleShowsItsPaletteAndTheThemeDialogWhoseFontChangesTheBoard() {
    GA ga = open("colored/flower").get();
    Grid grid = ga.gameState2;
    assertTrue(grid.colored);
    assertEquals(grid.colors.length - 1, ga.colorBar.getChildCount()); // one button per paint colour
    click(ga, "onClickPalette");
    Dialog themes = ShadowDialog.getLatestDialog();
    assertTrue(themes.isShowing());
    assertNotNull(themes.findViewById(R.id.spinnerBlock)); // ThemeDialog's block style
    Typeface before = ga.boldFont;
    ((FontSpinner) themes.findViewById(R.id.spinnerFont)).setSelection(6); // UApp.fontOptions[6], an asset font
    idle(300);
    assertEquals(6, ga.boardState.margins[2]);
    assertNotSame(before, ga.boldFont); // the board's numbers are drawn in the chosen font
    assertNotSame(Typeface.DEFAULT, ga.boldFont); // read from the app's assets, not the fallback
  }

  // ---- helpers

  /** Title, New game, a new account, My puzzles and its "+": the new-puzzle dialog is the latest dialog. */
  static MA newPuzzleDialog() throws Exception {
    ujc.StandInServer.startLocal();
    UApp.initEndpoints();
    MA ma = LibraryTest.openLibrary();
    ServerTest.register(ma, "Maker" + System.nanoTime() % 100000);
    LibraryTest.settle(ma);
    LibraryTest.tapRow(ma, "My puzzles");
    idle(500);
    ma.findViewById(R.id.action_new_puzzle).performClick();
    idle(500);
    return ma;
  }

  /** The tutorial step's arrow (the bottom panel's image button). */
  static View nextButton(View v) {
    if (v instanceof ImageView && v.hasOnClickListeners()) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = nextButton(((ViewGroup) v).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The library's tap on a puzzle: MA.startPuzzleActivity builds the intent that starts GA. */
  static ActivityController<GA> open(String name) {
    BaseGame puzzle = UApp.instance.library.findPuzzle(name);
    assertNotNull(name, puzzle);
    ActivityController<MA> ma = Robolectric.buildActivity(MA.class);
    ma.get().startPuzzleActivity(puzzle, false, true);
    Intent intent = Shadows.shadowOf(ma.get()).getNextStartedActivity();
    assertEquals(GA.class.getName(), intent.getComponent().getClassName());
    ActivityController<GA> c = Robolectric.buildActivity(GA.class, intent).setup().visible();
    idle(500);
    return c;
  }

  /** A finger down and up on the middle of board cell (x, y), scrolled into view first. */
  static void tap(GA ga, int x, int y) {
    BoardAnimator b = ga.boardView;
    float px = (x + 0.5f) * b.cellWidth - b.originX;
    float py = (y + 0.5f) * b.cellHeight - b.originY;
    long t = SystemClock.uptimeMillis();
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
    idle(50);
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
    idle(300);
  }

  /** Clicks the toolbar item whose handler (ItemRules.action) has the given name. */
  static void click(GA ga, String handler) {
    ToolbarItem item = findItem(ga.getWindow().getDecorView(), handler);
    assertNotNull(handler, item);
    item.performClick();
    idle(300);
  }

  static ToolbarItem findItem(View v, String handler) {
    return findItem(v, handler, -1);
  }

  /** The toolbar item with this handler and, unless marker is -1, this marker (a draw tool's user index). */
  static ToolbarItem findItem(View v, String handler, int marker) {
    if (v instanceof ToolbarItem && ((ToolbarItem) v).desc != null
        && handler.equals(((ToolbarItem) v).desc.action) && (marker == -1 || ((ToolbarItem) v).desc.marker == marker)) {
      return (ToolbarItem) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ToolbarItem found = findItem(((ViewGroup) v).getChildAt(i), handler, marker);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The editor on a new empty puzzle, with the extras MA's new-puzzle dialog sets. */
  static GA newEditor(int width, int height, String name) {
    Intent intent = new Intent(UApp.instance, GA.class);
    intent.putExtra("com.mimeno.jcross.edit_mode", true);
    intent.putExtra("com.mimeno.jcross.edit_w", width);
    intent.putExtra("com.mimeno.jcross.edit_h", height);
    intent.putExtra("com.mimeno.jcross.edit_name", name);
    GA ga = Robolectric.buildActivity(GA.class, intent).setup().visible().get();
    idle(500);
    return ga;
  }

  static String cells(Grid g) {
    StringBuilder sb = new StringBuilder();
    for (int y = 0; y < g.height; y++) {
      for (int x = 0; x < g.width; x++) sb.append(g.getCell(x, y).currentState).append('/').append(g.getCell(x, y).solution).append(' ');
      sb.append('|');
    }
    return sb.toString();
  }

  static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }
}
