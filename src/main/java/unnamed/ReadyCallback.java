package unnamed;

/** Waits until the store's product list (with prices) is known, or known to be unavailable. */
public interface ReadyCallback extends QueryCallback {
}
