/*
 * Stateless encoder that writes an exception record's type, reason, frames, cause and overflow
 * count into an EncoderContext under fixed field names, using one shared instance and shared keys.
 */
package unnamed;

import java.io.IOException;

public final class ExceptionEncoder implements EventEncoder {
    public static final ExceptionEncoder INSTANCE = new ExceptionEncoder();
    public static final EncodedValueContext TYPE_KEY = EncodedValueContext.of("type");
    public static final EncodedValueContext REASON_KEY = EncodedValueContext.of("reason");
    public static final EncodedValueContext FRAMES_KEY = EncodedValueContext.of("frames");
    public static final EncodedValueContext CAUSED_BY_KEY = EncodedValueContext.of("causedBy");
    public static final EncodedValueContext OVERFLOW_COUNT_KEY = EncodedValueContext.of("overflowCount");

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ExceptionRecord record = (ExceptionRecord) obj;
        // Precondition: obj must be an ExceptionRecord that is also an ExceptionData, and obj2 an
        // EncoderContext; otherwise the casts throw.
        EncoderContext context = (EncoderContext) obj2;
        context.add(TYPE_KEY, ((ExceptionData) record).type);
        context.add(REASON_KEY, ((ExceptionData) record).reason);
        context.add(FRAMES_KEY, ((ExceptionData) record).frames);
        context.add(CAUSED_BY_KEY, ((ExceptionData) record).causedBy);
        // overflowCount goes through addInt as a primitive, while the other four fields use the
        // object form of add.
        context.addInt(OVERFLOW_COUNT_KEY, ((ExceptionData) record).overflowCount);
    }
}
