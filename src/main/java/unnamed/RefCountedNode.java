/*
 * Packs two counts into one volatile int per node, one in the upper 16 bits and one in the lower
 * 16, and updates it through both an AtomicIntegerFieldUpdater and raw Unsafe calls on the same
 * field. Adding or removing 65536 changes the upper count by one; adding 1 raises the lower count.
 * d() and the release and retain methods treat the packed value equal to getSegmentSize(), meaning
 * upper count zero and lower count at the size, with c() non-null, as the final state.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

public abstract class RefCountedNode extends fq implements m81 {
	public static final AtomicIntegerFieldUpdater<RefCountedNode> POINTERS_UPDATER = AtomicIntegerFieldUpdater.newUpdater(RefCountedNode.class, "cleanedAndPointers$volatile");

	public static final long POINTERS_OFFSET;

	static {
        try {
			// Field offset for the Unsafe reads and CAS; the name must match the field declaration
			// exactly, or class loading fails.
			POINTERS_OFFSET = r9.a.objectFieldOffset(RefCountedNode.class.getDeclaredField("cleanedAndPointers$volatile"));
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
    }

	public final long segmentId;

	@SuppressWarnings({"unused"})
    private volatile int cleanedAndPointers$volatile;

	public RefCountedNode(long segmentId, RefCountedNode prev, int pointers) {
        super(prev);
		this.segmentId = segmentId;
		// Example: pointers = 2 starts the field at 2 << 16 = 131072, lower count 0.
		int initial = pointers << 16;
		this.cleanedAndPointers$volatile = initial;
	}

	public abstract int getSegmentSize();

	@Override
	public final boolean d() {
		int current = r9.a.getIntVolatile(this, POINTERS_OFFSET);
		int size = getSegmentSize();
		return current == size && this.c() != null;
	}

	public final boolean tryRelease() {
		// Removes one from the upper count and returns true when exactly the size remains; with
		// size 16, 65536 + 16 minus 65536 leaves 16.
		int current = POINTERS_UPDATER.addAndGet(this, -65536);
		int size = getSegmentSize();
		return current == size && this.c() != null;
	}

	public abstract void clearSlot(int index, xr value);

	public final void retainPointer() {
		// Adds one to the lower count and calls e() when the packed value reaches the size, which
		// needs the upper count already at zero.
		int current = POINTERS_UPDATER.incrementAndGet(this);
		int size = getSegmentSize();
		if (current == size) {
			this.e();
		}

	}

	public final boolean tryRetain() {
		Unsafe unsafe;
		long offset;
		int current;
		do {
			unsafe = r9.a;
			offset = POINTERS_OFFSET;
			current = unsafe.getIntVolatile(this, offset);
			// CAS loop: refuses once the node is in the final state, otherwise adds one to the
			// upper count, retrying whenever another thread changed the value between the read and
			// the swap.
			if (current == getSegmentSize() && this.c() != null) {
				return false;
			}
		} while(!unsafe.compareAndSwapInt(this, offset, current, current + 65536));

		return true;
	}

	/**
	 * Lets a checked Throwable from the reflection lookup leave the static block undeclared,
	 * because T is inferred as an unchecked type.
	 */
	private static <T extends Throwable> java.lang.RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
