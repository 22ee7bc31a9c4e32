/*
 * Holds the key variant of ChaCha20-Poly1305 parameters and gives them value semantics: two
 * instances are equal exactly when their variants are the same, and hashing and text output follow
 * that variant.
 */
package unnamed;

import java.util.Objects;

public final class ChaChaPolyParameters extends AbstractDismissibleView {

    public final KeyVariant variant;

    public ChaChaPolyParameters(KeyVariant variant) {
        this.variant = variant;
    }

    @Override
    public final boolean hasVariant() {
        // Any variant other than KeyVariant.NONE counts as having one.
        return variant != KeyVariant.NONE;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof ChaChaPolyParameters)) {
            return false;
        }
        ChaChaPolyParameters that = (ChaChaPolyParameters) o;
        return that.variant == variant;
    }

    @Override
    public final int hashCode() {
        // The class is hashed together with the variant, so equal objects, which share a variant,
        // always hash alike.
        return Objects.hash(ChaChaPolyParameters.class, variant);
    }

    @Override
    public final String toString() {
        return "ChaCha20Poly1305 Parameters (variant: " + variant + ")";
    }
}
