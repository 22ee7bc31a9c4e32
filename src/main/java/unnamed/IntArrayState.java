/*
 * Plain holder for an int array together with an offset and a length.
 */
package unnamed;

public final class IntArrayState {
  public int offset;
  public int[] values;
  public int length;
}
