/*
 * Stateless singleton encoder that writes a rollout assignment as two named fields, rolloutId
 * followed by variantId.
 */
package unnamed;

import java.io.IOException;

public final class RolloutAssignmentEncoder implements EventEncoder {
    public static final RolloutAssignmentEncoder INSTANCE;
    public static final EncodedValueContext ROLLOUT_ID;
    public static final EncodedValueContext VARIANT_ID;

    /**
     * The value must be a RolloutVariantImpl and the sink an EncoderContext; any other type makes
     * the casts throw ClassCastException.
     */
    @Override
    public final void encode(final Object o, final Object o2) throws IOException {
        final RolloutVariant variant = (RolloutVariant) o;
        final EncoderContext context = (EncoderContext)o2;
        context.add(RolloutAssignmentEncoder.ROLLOUT_ID, ((RolloutVariantImpl)variant).rolloutId);
        context.add(RolloutAssignmentEncoder.VARIANT_ID, ((RolloutVariantImpl)variant).variantId);
    }

    static {
        // The field descriptors are built once when the class loads and are shared by every encode
        // call.
        INSTANCE = new RolloutAssignmentEncoder();
        ROLLOUT_ID = EncodedValueContext.of("rolloutId");
        VARIANT_ID = EncodedValueContext.of("variantId");
    }
}
