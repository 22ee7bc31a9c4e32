/*
 * Iterates over selected positions of a two-part list and casts each value to the key's type. The
 * low five bits of hash give the first index, and each set bit of the remaining bits marks a later
 * index relative to the previous one.
 */
package unnamed;

import java.util.Iterator;

public final class TrieIterator implements Iterator {
	public final TwoPartList owner;
	public final TypedKey source;
	public int mask;
	public int index;

	public TrieIterator(final TwoPartList owner, TypedKey source, int hash) {
		super();
		this.owner = owner;
		this.source = source;
		index = hash & 31;
		mask = (hash >>> 5);
	}

	@Override
	public boolean hasNext() {
		return index >= 0;
	}

	@Override
	public Object next() {
		final int index = this.index;
		final int leafCount;
		// An index below the first part's item count reads from first; a larger one reads from
		// second after subtracting that count.
		final Object o = index >= (leafCount = owner.first.getItemCount()) ? owner.second.getValueAt(index - leafCount) : owner.first.getValueAt(index);
		Object item = source.type.cast(o);
		final int localMask;
		if ((localMask = mask) != 0) {
			// Each step jumps past the lowest set bit: mask 0b100 at index 2 gives step 3, index 5
			// and mask 0. The next call sets index to -1, which ends the iteration.
			final int step = Integer.numberOfTrailingZeros(localMask) + 1;
			mask = localMask >>> step;
			this.index += step;
		} else {
			this.index = -1;
		}
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
