/*
 * Robolectric tests that drive GA's tools menu through BoardJobsTest.tool and then check the Grid
 * cells or the activity's fields. PrintService stands in for PrintManager.print through @Config
 * and holds the last adapter and attributes in static fields, which the print test clears first
 * and then reads back. Rotate and lock/discard/unlock act on a library puzzle opened by
 * BoardTest.open. The editor test has MA start a new puzzle, builds GA from that intent, and hands
 * GA a gallery result.
 */
package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Grid;
import unnamed.NewPuzzleCallback;
import unnamed.PrintAdapter;

/**
 * The tools menu's jobs beside BoardJobsTest's (GA.onClickTools -> ToolsMenuClickListener): print,
 * rotate, lock/discard/unlock on a library puzzle; invert and the background picture in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BoardToolsTest.PrintService.class)
public class BoardToolsTest {

  /** Robolectric has no print service: this one keeps what PrintManager.print is handed. */
  @Implements(PrintManager.class)
  public static class PrintService {
    /**
     * Static, so one print call's values stay in place until a test resets them.
     */
    static PrintDocumentAdapter adapter;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
      adapter = documentAdapter;
      attributes = printAttributes;
      // No PrintJob is made; the test reads only the two captured fields.
      return null;
    }
  }

  @Test
  public void printHandsTheBoardToAndroidsPrintServiceAsOnePage() throws Exception {
    GA ga = BoardTest.open("beginner/house").get();
    // Cleared first, so the instanceof check below can only pass if this tool's print call set it.
    PrintService.adapter = null;
    BoardJobsTest.tool(ga, R.id.printPuzzle);
    assertTrue(PrintService.adapter instanceof PrintAdapter);
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, PrintService.attributes.getColorMode()); // a black-and-white puzzle
    // No print service runs the adapter here, so the test calls onLayout itself with A4 at 300
    // dpi, no margins, monochrome.
    PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
    PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
    // Old attributes and extras are passed as null. The callback writes into a one-slot array
    // because an anonymous class can only capture effectively final locals.
    PrintService.adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        laidOut[0] = info;
      }
    }, null);
    assertEquals(1, laidOut[0].getPageCount());
    // the page's picture is the board as the Canvas renderer draws it: grid lines and clues on white
    java.lang.reflect.Field picture = PrintAdapter.class.getDeclaredField("bitmap");
    picture.setAccessible(true);
    Bitmap board = (Bitmap) picture.get(PrintService.adapter);
    int dark = 0;
    // Every fourth pixel on each axis is sampled, and a pixel counts as dark when its low byte
    // (blue) is below 128. A 1000x1000 bitmap gives 250 x 250 = 62,500 samples, and more than 100
    // of them must be dark.
    for (int y = 0; y < board.getHeight(); y += 4) {
      for (int x = 0; x < board.getWidth(); x += 4) if ((board.getPixel(x, y) & 0xFF) < 128) dark++;
    }
    assertTrue("dark pixels: " + dark, dark > 100);
    // (onWrite's PDF is PdfDocument's native code, which Robolectric does not have)
    assertEquals(0, ga.boardView.pointerCount); // the board is back on its own renderer
  }

  @Test
  public void rotateTurnsTheBoardAndLockKeepsCellsThatDiscardLeavesAndUnlockFrees() {
    GA ga = BoardTest.open("beginner/house").get();
    Grid grid = ga.gameState2;
    BoardJobsTest.tool(ga, R.id.rotate_puzzle);
    assertTrue(grid.rotated);
    BoardJobsTest.tool(ga, R.id.rotate_puzzle);
    assertFalse(grid.rotated);

    // The first tap sets cell (0,0) to 1 before the lock.
    BoardTest.tap(ga, 0, 0);
    BoardJobsTest.tool(ga, R.id.lock);
    BoardTest.tap(ga, 0, 0); // a locked cell does not change
    assertEquals(1, grid.getCell(0, 0).currentState);
    BoardTest.tap(ga, 1, 0);
    BoardJobsTest.tool(ga, R.id.discard); // clears the cells set since the lock
    assertEquals(-1, grid.getCell(1, 0).currentState);
    assertEquals(1, grid.getCell(0, 0).currentState);
    BoardJobsTest.tool(ga, R.id.unlock);
    BoardTest.tap(ga, 0, 0);
    // After unlock the same tap changes the cell again.
    assertNotEquals(1, grid.getCell(0, 0).currentState);
  }

  @Test
  public void theEditorInvertsThePictureAndTakesAPictureFromTheGalleryAsBackground() throws Exception {
    MA library = Robolectric.buildActivity(MA.class).setup().get();
    new NewPuzzleCallback(18, library).applySettings(0, 2, 2, "Square", "Square", false, null);
    // The intent that MA started for the new puzzle is the one GA is built from.
    GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(library).getNextStartedActivity()).setup().visible().get();
    Grid grid = ga.gameState2;
    BoardTest.tap(ga, 0, 0);
    BoardJobsTest.tool(ga, R.id.invert);
    // Invert flips every cell: the tapped cell goes from 1 to -1 and the untouched ones go from -1
    // to 1.
    assertEquals(-1, grid.getCell(0, 0).currentState);
    assertEquals(1, grid.getCell(1, 0).currentState);
    assertEquals(1, grid.getCell(1, 1).currentState);

    BoardJobsTest.tool(ga, R.id.lay_back);
    ShadowActivity.IntentForResult pick = Shadows.shadowOf(ga).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
    // the gallery hands back a picture
    File picture = new File(ga.getCacheDir(), "picked.png");
    // Only the low (blue) byte 0xC0 = 192 of this colour is checked later, at the picture's centre
    // (20,15).
    Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    blue.eraseColor(0xFF2040C0);
    try (FileOutputStream out = new FileOutputStream(picture)) {
      blue.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // This hands GA the pick result with a file URI to the PNG written above.
    Shadows.shadowOf(ga).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    Dialog modes = ShadowDialog.getLatestDialog(); // background_mode: default, picture, none
    StartTest.findByText(modes.getWindow().getDecorView(), ga.getResources().getStringArray(R.array.background_mode)[1]).performClick();
    // Gives the background load time to finish before backgroundBitmap is read.
    BoardTest.idle(300);
    assertNotNull(ga.backgroundBitmap);
    // A tolerance of 8 allows for small shifts in the blue value after decoding and scaling.
    assertEquals(0xC0, ga.backgroundBitmap.getPixel(20, 15) & 0xFF, 8);
    assertEquals(View.VISIBLE, ga.backBar.getVisibility()); // its transparency slider

    BoardJobsTest.tool(ga, R.id.btnRemoveBack);
    assertNull(ga.backgroundBitmap);
    assertEquals(View.GONE, ga.backBar.getVisibility());
    BoardJobsTest.tool(ga, R.id.btnLastUsedBack); // the kept file comes back
    assertNotNull(ga.backgroundBitmap);
  }
}
