package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;


import unnamed.ActionClickListener;
import unnamed.BoardState;
import unnamed.ClickAction;
import unnamed.Grid;
import unnamed.GuildTest;

/**
 * A guild member's items on the puzzle board (the items toolbar, GameClickListener 28) and the hint purchase dialog
 * (GA.showHintsDialog once the hints run out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardItemsTest {

  @After
  public void leaveTheGuild() {
    BoardState.instance.restart(true); // one static object: the next test class starts as a non-member
  }

  @Test
  public void itemsFromTheItemsToolbarSolveALineAndRevealCellsAndAreSpent() throws Exception {
    BoardState state = joinTheGuild();
    state.inventory.add(10, 2);
    state.inventory.add(19, 1);
    GA ga = BoardTest.open("beginner/house").get();
    Grid grid = ga.gameState2;
    BoardTest.click(ga, "onClickInventory"); // the bag: the items toolbar takes the toolbar's place
    ToolbarItem lineHint = toolbarItem(ga, 10);
    assertTrue(lineHint.isShown());
    assertEquals("2", lineHint.bars[0].text);
    lineHint.performClick(); // its mode: the next tap on a clue solves that line
    BoardTest.tap(ga, 0, -1); // column 0's clue
    for (int y = 0; y < grid.height; y++) assertEquals(grid.getCell(0, y).solution, grid.getCell(0, y).currentState);
    assertEquals(1, state.inventory.count(10));
    assertEquals("1", lineHint.bars[0].text);

    int filled = filled(grid);
    BoardTest.click(ga, "onClickInventory"); // using an item closed the bag
    toolbarItem(ga, 19).performClick(); // its info dialog with a use button (ActionClickListener 12)
    BoardTest.idle(300);
    useButton(ga.hintDialog.container).performClick();
    BoardTest.idle(300);
    assertTrue(filled(grid) > filled);
    assertEquals(0, state.inventory.count(19));
    assertNull(toolbarItem(ga, 19));
    BoardTest.tap(ga, 1, 4); // the line hint's mode ended with its dialog: a tap fills again
    assertEquals(1, grid.getCell(1, 4).currentState);
  }

  @Test
  public void aThirdSlotWithStatusOneShowsItsOwnButton() throws Exception {
    joinTheGuild().setBit(43); // slotStatus(3) is 1
    GA ga = BoardTest.open("beginner/house").get();
    BoardTest.click(ga, "onClickInventory");
    assertTrue(ga.bottomToolbar4.elements.contains(ga.listItem));
  }

  @Test
  public void whenTheHintsRunOutTheBuyDialogOpensAndAnUnpaidPurchaseGivesNone() throws Exception {
    joinTheGuild();
    GA ga = BoardTest.open("beginner/house").get();
    ga.hintCount = 0; // the puzzle's free hints are used up; EXTRA_HINTS is 0
    Dialog dialog = openBuyDialog(ga);
    assertTrue(((TextView) dialog.findViewById(R.id.textItem2)).getText().toString().contains("80"));
    BoardTest.idle(1000); // the offers are enabled after a second
    dialog.findViewById(R.id.btnItem2).performClick(); // the billing stand-in answers: cancelled
    BoardTest.idle(300);
    assertFalse(dialog.isShowing());
    assertEquals(0, UApp.instance.getCounter("EXTRA_HINTS").value());
    assertEquals(0, ga.hintCount);
  }

  @Test
  public void duringTheCooldownTheBuyDialogShowsTheTimeLeftAndOffersNothing() throws Exception {
    joinTheGuild();
    GA ga = BoardTest.open("beginner/house").get();
    ga.hintCount = 0;
    UApp.instance.putLong("EXTRA_HINTS_TIME", System.currentTimeMillis() - 4 * 60000L);
    Dialog dialog = openBuyDialog(ga);
    BoardTest.idle(1000);
    assertEquals("0:06", ((TextView) dialog.findViewById(R.id.textPrice2)).getText().toString());
    assertFalse(dialog.findViewById(R.id.btnItem1).isEnabled());
    assertFalse(dialog.findViewById(R.id.btnItem2).performClick()); // no listener
  }

  static Dialog openBuyDialog(GA ga) {
    BoardTest.click(ga, "onClickLamp");
    Dialog dialog = ga.exitDialog.dialog;
    assertTrue(dialog.isShowing());
    return dialog;
  }

  static int filled(Grid grid) {
    int n = 0;
    for (int i = 0; i < grid.cellCount; i++) if (grid.cells[i].currentState >= 1) n++;
    return n;
  }

  /** The hint dialog's button that uses the item (BottomDialog wraps its listener in a ClickAction). */
  static View useButton(View v) {
    View.OnClickListener l = Shadows.shadowOf(v).getOnClickListener();
    if (l instanceof ClickAction && ((ClickAction) l).target instanceof ActionClickListener) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = useButton(((ViewGroup) v).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  static ToolbarItem toolbarItem(GA ga, int itemId) {
    for (View v : ga.bottomToolbar4.elements) {
      if (v instanceof ToolbarItem && ((ToolbarItem) v).getUserInd() == itemId) return (ToolbarItem) v;
    }
    return null;
  }

  /** A new player joins through the guild's join page, opened by the title screen's Guild button. */
  static BoardState joinTheGuild() throws Exception {
    BoardState state = GuildTest.joined((MainActivity) AppLauncher.start());
    assertTrue(state.joined);
    return state;
  }
}
