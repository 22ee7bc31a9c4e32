/*
 * Stateless singleton encoder that writes a privacy context's prequest value under the field name
 * prequest.
 */
package unnamed;

import java.io.IOException;

public final class PrequestEncoder implements EventEncoder {
    public static final PrequestEncoder INSTANCE;
    public static final EncodedValueContext PREQUEST;

    /**
     * The value must be an ExternalPrivacyContext and the sink an EncoderContext, or the casts
     * throw ClassCastException.
     */
    @Override
    public final void encode(final Object o, final Object o2) throws IOException {
        ((EncoderContext)o2).add(PrequestEncoder.PREQUEST, ((ExternalPrivacyContext)((PrivacyContext)o)).prequest);
    }

    static {
        INSTANCE = new PrequestEncoder();
        PREQUEST = EncodedValueContext.of("prequest");
    }
}
