package unnamed;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Stand-in for renamed library internals (androidx-emoji2) used by DelegatingHolder; members as their callers use them.
public class EmojiLoader {
    public Set initCallbacks;
    public ReentrantReadWriteLock lock;

    public static EmojiLoader get() {
        return null;
    }

    public Object getLoadState() {
        return null;
    }
}
