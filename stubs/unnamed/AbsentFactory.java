package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by SpanTextUtils; members as their callers use them.
public final class AbsentFactory {
    public static final Object EMPTY_OPTIONAL = null;
}
