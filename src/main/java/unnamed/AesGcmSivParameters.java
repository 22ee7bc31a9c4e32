/*
 * Describes AES-GCM-SIV parameters as a key size plus an output-prefix variant. Two instances are
 * equal only when both fields match. An ID is required for every variant except NO_PREFIX.
 */
package unnamed;

import java.util.Objects;

public final class AesGcmSivParameters extends AbstractDismissibleView {
    public final int keySize;
    public final Variant variant;

    public AesGcmSivParameters(int keySize, Variant variant) {
        this.keySize = keySize;
        this.variant = variant;
    }

    /**
     * Returns a ColorPreset, not an instance of this class. It is built with 3, its key size is
     * left null and its variant is set to NO_PREFIX.
     */
    public static ColorPreset createDefault() {
        ColorPreset colorpr = new ColorPreset(3);
        colorpr.keySize = null;
        colorpr.variant = Variant.NO_PREFIX;
        return colorpr;
    }

    public final boolean equals(Object object) {
        if(!(object instanceof AesGcmSivParameters)) {
            return false;
        }
        AesGcmSivParameters aesgcm_sivparameters = (AesGcmSivParameters)object;
        if(aesgcm_sivparameters.keySize != this.keySize) {
            return false;
        }
        // The variant is compared by reference, which is identity equality for enum constants.
        if(aesgcm_sivparameters.variant == this.variant) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean hasIdRequirement() {
        return this.variant != Variant.NO_PREFIX;
    }

    public final int hashCode() {
        // The class object, the size and the variant are all hashed, consistent with equals
        // comparing both fields.
        return Objects.hash(new Object[]{AesGcmSivParameters.class, Integer.valueOf(this.keySize), this.variant});
    }

    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder("AesGcmSiv Parameters (variant: ");
        stringbuilder.append(this.variant);
        stringbuilder.append(", ");
        return StringHelpers.appendWithSuffix(this.keySize, "-byte key)", stringbuilder);
    }
}
