package unnamed;

// Stand-in for renamed library internals (tink) that the first commit lacks; used by AesGcmSivParameters, ComponentHolder and by stand-ins EncodedParameters; members as their callers use them.
public class Variant {
}
