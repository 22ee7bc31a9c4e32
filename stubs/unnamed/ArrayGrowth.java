package unnamed;

// Stand-in for renamed library internals (protobuf-lite) that the mixed classes reach: the list growth rule.
public class ArrayGrowth {
    /** The new capacity of a full array: length * mul / div + add, at least min. */
    public static int growCapacity(int length, int mul, int div, int add, int min) {
        return Math.max(length * mul / div + add, min);
    }
}
