/*
 * Checks that the clue runs built from a pixel image match the filled cells. B pixels count as
 * filled and W as empty, as the expected runs show; clueSets[1] holds the rows and clueSets[0] the
 * columns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clue numbers of the board follow its cells (Grid.fromPixels, updateClues). */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
  static final int B = 0xFF000000, W = 0xFFFFFFFF;

  @Test
  public void cluesCountTheRunsOfEachRowAndColumn() throws Exception {
    Grid g = new Grid();
    g.fromPixels(new int[] {B, B, W, B,
                            W, W, W, W,
                            B, W, W, B}, 4, 3, false, false);
    // Row 0 is B B W B: a run of two, a gap, then one.
    assertEquals("[2, 1]", runs(g.clueSets[1].lines[0]));
    assertEquals("[]", runs(g.clueSets[1].lines[1]));
    // Column 0 reads B, W, B from top to bottom, giving two runs of one; column 2 is all W, so it
    // has no runs.
    assertEquals("[1, 1]", runs(g.clueSets[0].lines[0]));
    assertEquals("[]", runs(g.clueSets[0].lines[2]));
  }

  static String runs(ClueLine line) {
    StringBuilder sb = new StringBuilder("[");
    // The separator is added only once something follows the opening bracket, so the result looks
    // like "[2, 1]".
    for (Clue c : line.clues) sb.append(sb.length() > 1 ? ", " : "").append(c.length);
    return sb.append(']').toString();
  }
}
