package unnamed;

// Stand-in for renamed library internals (androidx-emoji2) used by DelegatingHolder and by stand-ins ArgChecks, EmojiWatcher; members as their callers use them.
public class EmojiInitCallback {
}
