/*
 * Holds one static, lock-free ConcurrentLinkedQueue of untyped pending upload entries.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class RecycleQueue {
	public static final ConcurrentLinkedQueue pendingUploads = new ConcurrentLinkedQueue<>();
}
