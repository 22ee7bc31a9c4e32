package unnamed;

// Stand-in for renamed library internals (tink) used by ComponentHolder and by stand-ins EncodedParameters and by 1 library file that nothing calls; members as their callers use them.
public class Variant {
}
