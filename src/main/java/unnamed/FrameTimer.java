package unnamed;

/**
 * A slider over a total (SwitchRunnable 5 follows it): how many are selected, and the labels of the selected and
 * the remaining ones.
 */
public final class FrameTimer {
    public Object slider;
    public Object remainingText;
    public Object selectedText;
    public int total;
    public int selected;
}
