package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CryptoResult, SpanTextUtils and by stand-ins BaseResult, gl1 and by 7 library files that nothing calls; members as their callers use them.
public class Curve {
}
