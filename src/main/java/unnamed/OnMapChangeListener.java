package unnamed;

public interface OnMapChangeListener {
    /** The signed-in account or the puzzle list changed; reload when set. */
    void onChanged(boolean reload);
}
