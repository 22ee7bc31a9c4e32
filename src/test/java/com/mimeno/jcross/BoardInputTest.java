package com.mimeno.jcross;

import static com.mimeno.jcross.BoardTest.cells;
import static com.mimeno.jcross.BoardTest.click;
import static com.mimeno.jcross.BoardTest.findItem;
import static com.mimeno.jcross.BoardTest.idle;
import static com.mimeno.jcross.BoardTest.newEditor;
import static com.mimeno.jcross.BoardTest.open;
import static com.mimeno.jcross.BoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BoardAnimator;
import unnamed.Grid;

/**
 * Board input beyond single taps, sent as MotionEvents to the board view (BoardAnimator.onTouch):
 * a drag with the line tool, the draw tools of drawToolBar, the editor's selection, pinch zoom and
 * the move tool's scroll, the cursor's knob, the quickbar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardInputTest {

  @Test
  public void aDragAcrossARowFillsEveryCellItCrosses() {
    GA ga = open("miniatures/heart").get();
    Grid grid = ga.gameState2;
    drag(ga, 0, 0, 4, 0); // the default tool: the straight line
    for (int x = 0; x < 5; x++) assertEquals(cells(grid), 1, grid.getCell(x, 0).currentState);
    click(ga, "onClickUndo"); // one stroke, one undo step
    for (int x = 0; x < 5; x++) assertEquals(cells(grid), -1, grid.getCell(x, 0).currentState);
  }

  @Test
  public void theDrawToolsDrawMeasurePickAndFill() {
    GA ga = open("beginner/house").get();
    Grid grid = ga.gameState2;
    drawTool(ga, 2); // free line: follows the finger, diagonals too
    drag(ga, 0, 0, 3, 3);
    for (int i = 0; i < 4; i++) assertEquals(cells(grid), 1, grid.getCell(i, i).currentState);
    assertEquals(-1, grid.getCell(1, 0).currentState);
    drawTool(ga, 3); // rectangle from the down cell to the up cell
    drag(ga, 5, 0, 7, 2);
    for (int y = 0; y < 3; y++) {
      for (int x = 5; x < 8; x++) assertEquals(cells(grid), 1, grid.getCell(x, y).currentState);
    }
    drawTool(ga, 5); // ruler: measures the run from the down cell, drawing nothing
    String before = cells(grid);
    drag(ga, 0, 4, 6, 4);
    assertEquals(new Rect(0, 4, 6, 4), ga.boardView.selectionRect);
    assertEquals(before, cells(grid));
    click(ga, "onClickSetMode"); // eyedropper: takes the mode of the tapped cell (here: cross)
    drawTool(ga, 1);
    tap(ga, 9, 0);
    click(ga, "onClickSetModeBlack");
    drawTool(ga, 7);
    tap(ga, 9, 0);
    assertEquals(3, ga.currentMode2);
    click(ga, "onClickSetModeBlack");
    drawTool(ga, 4); // paint bucket: the empty region around the tapped cell
    tap(ga, 9, 9);
    assertFalse(cells(grid), cells(grid).contains("-1/"));
  }

  @Test
  public void theEditorsSelectionToolLiftsABlockAndMovesIt() {
    // a new 5x5 puzzle in the editor
    GA ga = newEditor(5, 5, "Block");
    Grid grid = ga.gameState2;
    drag(ga, 0, 0, 2, 0);
    drawTool(ga, 6); // selection rectangle (editor only)
    drag(ga, 0, 0, 2, 0);
    drag(ga, 1, 0, 1, 2); // a drag inside the selection moves it
    assertEquals(new Rect(0, 2, 2, 2), ga.boardView.selectionRect);
    for (int x = 0; x < 3; x++) {
      assertEquals(cells(grid), -1, grid.getCell(x, 0).currentState);
      assertEquals(cells(grid), 1, grid.getCell(x, 2).currentState);
    }
  }

  @Test
  public void aPinchZoomsAndTheMoveToolScrollsWithoutDrawing() {
    GA ga = open("beginner/house").get();
    Grid grid = ga.gameState2;
    float fit = ga.scale;
    pinch(ga, 240, 300); // (the detector starts only above its minimum span)
    float in = ga.scale;
    assertTrue(fit + " -> " + in, in > fit);
    pinch(ga, 300, 240); // back out: the board snaps to its fitting scale again
    assertEquals(fit, ga.scale, 0.01f);
    pinch(ga, 60, 200);
    String before = cells(grid);
    drawTool(ga, 0); // move
    BoardAnimator b = ga.boardView;
    float sx = ga.scrollX;
    float sy = ga.scrollY;
    long t = SystemClock.uptimeMillis();
    float x = b.viewWidth / 2f;
    float y = b.viewHeight / 2f;
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 8; i++) {
      idle(20);
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 8 * i, y - 8 * i, 0));
    }
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 64, y - 64, 0));
    idle(300);
    assertEquals(before, cells(grid));
    assertTrue(sx + " -> " + ga.scrollX, ga.scrollX > sx);
    assertTrue(sy + " -> " + ga.scrollY, ga.scrollY > sy);
    float zoomed = ga.scale;
    MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
    pc.x = x;
    pc.y = y;
    pc.setAxisValue(MotionEvent.AXIS_VSCROLL, -1); // a mouse wheel step out
    b.view.dispatchGenericMotionEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_SCROLL, 1,
        new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {pc},
        0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    idle(300);
    assertTrue(zoomed + " -> " + ga.scale, ga.scale < zoomed);
    assertFalse(ga.scrollX + "," + ga.scrollY, Float.isNaN(ga.scrollX) || Float.isNaN(ga.scrollY));
  }

  @Test
  public void aLineHeldAtTheEdgeOfAZoomedBoardScrollsIt() {
    GA ga = open("beginner/house").get();
    pinch(ga, 60, 200);
    BoardAnimator b = ga.boardView;
    float sx = ga.scrollX;
    long t = SystemClock.uptimeMillis();
    float x = b.viewWidth / 2f;
    float y = b.viewHeight / 2f;
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      idle(20);
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - (x - 5) * i / 10f, y, 0));
    }
    for (int i = 0; i < 10; i++) idle(100); // held at the left edge: the board scrolls after 400 ms
    assertTrue(sx + " -> " + ga.scrollX, ga.scrollX < sx);
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 5, y, 0));
    idle(300);
  }

  @Test
  public void theCursorsKnobMovesTheCursorAndDrawsAlongItsPath() {
    GA ga = open("beginner/house").get();
    Grid grid = ga.gameState2;
    BoardAnimator b = ga.boardView;
    click(ga, "onClickCursor");
    assertTrue(ga.cursorModeOn);
    b.updateViewPoint();
    int cx = b.currentCell.x;
    int cy = b.currentCell.y;
    // the knob sits diagonally off the cursor point (updateHandleDrag)
    float r = 1.06f * b.panelSize / 2;
    float kx = b.offsetX + r + b.clipSlop;
    float ky = b.offsetY + r + b.clipSlop2;
    long t = SystemClock.uptimeMillis();
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, kx, ky, 0));
    for (int i = 1; i <= 12; i++) {
      idle(20);
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, kx + i * b.cellWidth / 4, ky, 0));
    }
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, kx + 3 * b.cellWidth, ky, 0));
    idle(300);
    assertEquals(cx + 3, b.currentCell.x);
    for (int x = cx; x <= cx + 3; x++) assertEquals(cells(grid), 1, grid.getCell(x, cy).currentState);
  }

  @Test
  public void theQuickbarShowsItsModeItemsOverTheBoard() {
    GA ga = open("miniatures/heart").get();
    Grid grid = ga.gameState2;
    ViewGroup quickbar = (ViewGroup) ga.findViewById(R.id.tbQuickbar);
    assertNotEquals(View.VISIBLE, quickbar.getVisibility());
    click(ga, "onClickQuickbar");
    assertEquals(View.VISIBLE, quickbar.getVisibility());
    findItem(quickbar, "onClickSetMode").performClick(); // its copy of the cross item
    idle(300);
    tap(ga, 1, 0);
    assertEquals(0, grid.getCell(1, 0).currentState);
  }

  @Test
  public void aSwipeUpOnTheBarsHidesThemAndTheExpandButtonBringsThemBack() {
    GA ga = open("miniatures/heart").get();
    View bars = ga.findViewById(R.id.barsHolder);
    long t = SystemClock.uptimeMillis();
    float x = bars.getWidth() / 2f;
    float y = bars.getHeight() - 1;
    for (int i = 0; i <= 5; i++) {
      bars.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y - 60 * i, 0));
    }
    bars.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 300, 0));
    idle(600);
    assertFalse(bars.isShown());
    ViewGroup collapsed = (ViewGroup) ga.findViewById(R.id.collapsedBar);
    assertTrue(collapsed.isShown());
    collapsed.getChildAt(0).performClick(); // its expand button
    idle(600);
    assertTrue(bars.isShown());
  }

  // ---- helpers

  /** Clicks the draw tool whose item carries this marker (its user index: 0 move, 1 line, 2 free, 3 rect, 4 bucket, 5 ruler, 7 eyedropper). */
  static void drawTool(GA ga, int marker) {
    ToolbarItem item = findItem(ga.getWindow().getDecorView(), "onClickDrawToolItem", marker);
    item.performClick();
    idle(300);
    assertEquals(marker + 1, ga.colOffset);
  }

  /** A finger down on cell (x0, y0), moved in quarter-cell steps to (x1, y1), and up. */
  static void drag(GA ga, int x0, int y0, int x1, int y1) {
    BoardAnimator b = ga.boardView;
    long t = SystemClock.uptimeMillis();
    int steps = 4 * Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    float px = 0;
    float py = 0;
    for (int i = 0; i <= steps; i++) {
      px = (x0 + (x1 - x0) * i / (float) steps + 0.5f) * b.cellWidth - b.originX;
      py = (y0 + (y1 - y0) * i / (float) steps + 0.5f) * b.cellHeight - b.originY;
      b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, px, py, 0));
      idle(20);
    }
    b.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * steps + 20, MotionEvent.ACTION_UP, px, py, 0));
    idle(300);
  }

  /** Two fingers around the view's centre, their distance going from `from` to `to` pixels. */
  static void pinch(GA ga, float from, float to) {
    BoardAnimator b = ga.boardView;
    float cx = b.viewWidth / 2f;
    float cy = b.viewHeight / 2f;
    long t = SystemClock.uptimeMillis();
    int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    b.view.dispatchTouchEvent(twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
    b.view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 2, cx, cy, from));
    for (int i = 1; i <= 10; i++) {
      idle(20);
      b.view.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 10f));
    }
    b.view.dispatchTouchEvent(twoFingers(t, t + 230, MotionEvent.ACTION_POINTER_UP | (1 << second), 2, cx, cy, to));
    b.view.dispatchTouchEvent(twoFingers(t, t + 240, MotionEvent.ACTION_UP, 1, cx, cy, to));
    idle(300);
  }

  static MotionEvent twoFingers(long down, long t, int action, int n, float cx, float cy, float span) {
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = cx + (i == 0 ? -span : span) / 2;
      pc[i].y = cy;
      pc[i].pressure = 1;
      pc[i].size = 1;
    }
    return MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
  }
}
