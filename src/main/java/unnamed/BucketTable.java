/*
 * Plain mutable holder of flags, a weight, a size and list buckets.
 */
package unnamed;

import java.util.ArrayList;

public final class BucketTable {
    public int flags;
    public double weight;
    public int size;
    public ArrayList[] buckets;
}
