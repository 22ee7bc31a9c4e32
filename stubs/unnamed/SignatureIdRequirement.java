package unnamed;

// Stand-in for renamed library internals (tink) used by VariantHolder; members as their callers use them.
public class SignatureIdRequirement {
    public static IdRequirement EMPTY_PREFIX;

    public static IdRequirement legacyPrefix(Integer p0) {
        return null;
    }

    public static IdRequirement tinkPrefix(Integer p0) {
        return null;
    }
}
