/*
 * Holds one process-wide SharedResource, created when this class initializes.
 */
package unnamed;

public abstract class SharedHolder {
	public static final SharedResource SHARED_INSTANCE = new SharedResource();
}
