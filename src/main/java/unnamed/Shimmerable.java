package unnamed;

/**
 * A view that can shimmer (a light band sweeping over it) to draw the eye.
 */
public interface Shimmerable {
    void startShimmer();

    /** The mixed holders' name for startShimmer. */
    default void start() {
        startShimmer();
    }
}
