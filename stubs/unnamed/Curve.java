package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CryptoResult, SpanTextUtils and by stand-ins BaseResult, gl1 and by 7 library files that nothing calls; members as their callers use them.
public class Curve {
}
