package unnamed;

// Stand-in for renamed library internals (androidx-emoji2) used by DelegatingHolder; members as their callers use them.
public class EmojiWatcher {
    public Object editText;
    public boolean enabled;
    public EmojiInitCallback initCallback;

    public static void processOnEnable(Object p0, Object p1) {
    }
}
