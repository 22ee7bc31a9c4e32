package unnamed;

/**
 * A screen that pads its bottom content for the navigation bar (edge to edge, API 35). Its
 * versions name the one method differently; each implementation overrides one of the two.
 */
public interface InsetsListener {
    default void onInsetsChanged(int bottomInset, boolean adjusted) {
        applyBottomPadding(bottomInset, adjusted);
    }

    default void applyBottomPadding(int bottomInset, boolean adjusted) {
        onInsetsChanged(bottomInset, adjusted);
    }
}
