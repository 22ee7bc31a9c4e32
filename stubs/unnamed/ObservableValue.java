package unnamed;

// Stand-in for a renamed androidx.lifecycle internal (a LiveData): the value that a background post hands to the
// main thread (SwitchRunnable 12 is its post runnable).
public class ObservableValue {
    public static final Object NOT_SET = new Object();
    public final Object dataLock = new Object();
    public volatile Object pendingData = NOT_SET;
    public Object value = NOT_SET;

    public void setValue(Object value) {
        this.value = value;
    }
}
