/*
 * Mutable holder of seven public int fields; it has no methods.
 */
package unnamed;

public final class IndexState {
  public int index;
  public int count;
  public int offset;
  public int depth;
  public int position;
  public int limit;
  public int capacity;
}
