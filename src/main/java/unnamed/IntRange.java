/*
 * An fr0 range whose emptiness, text, equality and hash read only a and b; it counts as empty when
 * a exceeds b.
 */
package unnamed;

public final class IntRange extends fr0 {

	/**
	 * EMPTY is built with first 1 and last 0.
	 */
	public static final IntRange EMPTY = new IntRange(1, 0, 1);

	public IntRange(final int first, final int last, final int step) {
		super(first, last, step);
	}

	@Override
	public final boolean isEmpty() {
		return a > b;
	}

	@Override
	public final String toString() {
		return a + ".." + b;
	}

	@Override
	public final boolean equals(Object o) {
		// Any two empty ranges are equal whatever their values, for example 5..2 and 1..0;
		// non-empty ones must match on a and b.
		if (o instanceof IntRange) {
			if (isEmpty() && ((IntRange) o).isEmpty()) {
				return true;
			}
            
            IntRange other = (IntRange) o;
            return a == other.a && b == other.b;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Returning -1 for every empty range keeps hashCode consistent with equals; otherwise it
		// is a*31+b, so a=2, b=5 gives 67.
		if (isEmpty()) {
			return -1;
		}
		int stepCount = b;
		return a * 31 + stepCount;
	}
}
