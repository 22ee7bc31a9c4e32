package unnamed;

/** Told when its popup closes (TaggedDismissListener's other kinds). */
public interface DismissTarget {
    void onDismissed();
}
