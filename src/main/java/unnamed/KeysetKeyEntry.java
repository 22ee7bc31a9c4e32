/*
 * Immutable key entry carrying a serialization string, an IdRequirement parsed from it, a key
 * format, a key material kind, an output prefix type and an optional id. create enforces that the
 * RAW prefix type has no id requirement and that every other type has one, reporting a violation
 * through SecurityErrors.fail. getPrimitive returns the parsed IdRequirement.
 */
package unnamed;

public final class KeysetKeyEntry implements KeyEntry {
    public final IdRequirement primitiveSet;
    public final CodedInput keyFormat;
    public final KeyMaterialKind keyData;
    public final PrefixType outputPrefixType;
    public final Integer idRequirement;

    public final String serialization;

    public KeysetKeyEntry(String serialization, IdRequirement primitiveSet, CodedInput keyFormat, KeyMaterialKind keyData, PrefixType outputPrefixType, Integer idRequirement) {
        this.serialization = serialization;
        this.primitiveSet = primitiveSet;
        this.keyFormat = keyFormat;
        this.keyData = keyData;
        this.outputPrefixType = outputPrefixType;
        this.idRequirement = idRequirement;
    }

    public static KeysetKeyEntry create(String serialization, CodedInput keyFormat, KeyMaterialKind keyData, PrefixType outputPrefixType, Integer idRequirement) {
        // Example: RAW with id 42 fails, RAW with null passes, and any other prefix type with null
        // fails.
        if (outputPrefixType == PrefixType.RAW) {
            if (idRequirement != null) {
                SecurityErrors.fail("Keys with output prefix type raw should not have an id requirement.");
                // The null return is reached only if fail returns instead of throwing.
                return null;
            }
        } else if (idRequirement == null) {
            SecurityErrors.fail("Keys with output prefix type different from raw should have an id requirement.");
            return null;
        }
        IdRequirement primitiveSet = Identifiers.fromString(serialization);
        return new KeysetKeyEntry(serialization, primitiveSet, keyFormat, keyData, outputPrefixType, idRequirement);
    }

    @Override
    public final IdRequirement getPrimitive() {
        return this.primitiveSet;
    }

}
