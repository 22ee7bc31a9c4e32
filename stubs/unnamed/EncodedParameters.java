package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
public class EncodedParameters {
    public EncodedParameters() {
    }

    public EncodedParameters(Integer p0, Integer p1, Integer p2, Integer p3, Variant p4, HashType p5) {
    }
}
