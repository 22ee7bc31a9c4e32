/*
 * Picks a random index from an array of cells, using each cell's id as its weight. Each pick sums
 * the weights, draws a number below that sum, and walks the array subtracting weights until the
 * draw falls inside one cell.
 */
package unnamed;

import java.io.Serializable;
import java.util.Random;

public final class WeightedTable {

  public Serializable entries;
  public int minValue;
  public int maxValue;

  public WeightedTable() {
    entries = new WeightedTable[256];
    minValue = 0;
    maxValue = 0;
  }

  /**
   * With weights {2, 5, 3} the total is 10; a draw of 6 passes the first cell (6 - 2 = 4) and
   * stops at index 1 because 4 < 5. A one-cell table returns 0 without drawing.
   */
  public int pickIndex(Logger2 rng) {
    GridCell[] items = (GridCell[]) entries;
    if (items.length == 1) return 0;

    int totalWeight = 0;
    for (GridCell item : items) {
      totalWeight += item.id;
    }

    int target = rng.nextInt(totalWeight);

    for (int i = 0; i < items.length; i++) {
      int weight = items[i].id;
      if (target < weight) {
        return i;
      }
      target -= weight;
    }

    return 0;
  }

  public int pickRandomIndex(Random rand) {
    GridCell[] items = (GridCell[]) entries;
    if (items.length == 1) return 0;

    int totalWeight = 0;
    for (GridCell item : items) {
      totalWeight += item.id;
    }

    // java.util.Random.nextInt throws IllegalArgumentException when the total is 0 or less, for
    // example with an empty table.
    int target = rand.nextInt(totalWeight);

    for (int i = 0; i < items.length; i++) {
      int weight = items[i].id;
      if (target < weight) {
        return i;
      }
      target -= weight;
    }

    return 0;
  }

  /**
   * Only cells whose x is at most level take part, and there is no one-cell shortcut. For level 3
   * and cells (x 1, id 4), (x 5, id 6), (x 2, id 2) the total is 6; a draw of 5 passes index 0,
   * skips index 1 and lands on index 2.
   */
  public int pickIndexAbove(int level, Logger2 rng) {
    GridCell[] items = (GridCell[]) entries;

    int totalWeight = 0;
    for (GridCell item : items) {
      if (level >= item.x) {
        totalWeight += item.id;
      }
    }

    int target = rng.nextInt(totalWeight);

    for (int i = 0; i < items.length; i++) {
      GridCell item = items[i];
      if (level >= item.x) {
        int weight = item.id;
        if (target < weight) {
          return i;
        }
        target -= weight;
      }
    }

    return 0;
  }

  /**
   * Stores the span array as entries, together with both bounds.
   */
  public WeightedTable(int unusedMin, int unusedMax, TextSpan... wordSpans) {
    minValue = unusedMin;
    maxValue = unusedMax;
    entries = wordSpans;
  }

  public WeightedTable(GridCell... cells) {
    entries = cells;
  }

  public WeightedTable(int unusedMin, GridCell... cells) {
    minValue = unusedMin;
    entries = cells;
  }

  /**
   * The first int is stored as maxValue, and minValue is set to 0.
   */
  public WeightedTable(int unusedA, GridCell[] cells, int unusedB) {
    minValue = 0;
    maxValue = unusedA;
    entries = cells;
  }

  /**
   * Leaves entries null and both bounds at 0.
   */
  public WeightedTable(int unused) {
  }
}
