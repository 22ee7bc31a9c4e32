/*
 * A mutable holder of six decoding fields with no methods; other code fills and reads them.
 */
package unnamed;

public final class DecodeState {
    public int count;
    public int depth;
    public Occupant source;
    public int limit;
    public int position;
    public int flags;
}
