package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AppHelpers, AtomicHelperBase, HermeticOverrides, KeyValueMessage, SpanTextUtils; members as their callers use them.
public class e {
}
