package androidx.work;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class OverwritingInputMerger {
}
