package unnamed;

// Stand-in for renamed library internals (androidx-emoji2) that the mixed classes reach; members as their callers use them.
public class EmojiInitCallback {
}
