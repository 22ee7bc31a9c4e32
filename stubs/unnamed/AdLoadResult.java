package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by SpanTextUtils; members as their callers use them.
public class AdLoadResult {
}
