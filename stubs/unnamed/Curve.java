package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AbstractContentView, AbstractDismissibleView, AesCmacParameters, CryptoResult, ParametersRegistry, PrimitiveFactory and 3 more and by stand-ins BaseResult, gl1; members as their callers use them.
public class Curve {
}
