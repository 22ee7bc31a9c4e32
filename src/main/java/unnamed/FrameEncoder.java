/*
 * Writes a frame group into an encoder context as three named fields, in this order: name as an
 * object, importance as an int and frames as an object. The shared INSTANCE and the descriptors
 * are created once at class load and reused for every call. encode casts its value to FrameGroup.
 */
package unnamed;

import java.io.IOException;

public final class FrameEncoder implements EventEncoder {
    public static final FrameEncoder INSTANCE = new FrameEncoder();
    public static final EncodedValueContext NAME_DESCRIPTOR = EncodedValueContext.of("name");
    public static final EncodedValueContext IMPORTANCE_DESCRIPTOR = EncodedValueContext.of("importance");
    public static final EncodedValueContext FRAMES_DESCRIPTOR = EncodedValueContext.of("frames");

    @Override
    public final void encode(Object value, Object context) throws IOException {
        AbstractFrameGroup group = (AbstractFrameGroup)value;
        EncoderContext encoderContext = (EncoderContext)context;
        encoderContext.addObject(FrameEncoder.NAME_DESCRIPTOR, ((FrameGroup)group).name);
        encoderContext.addInt(FrameEncoder.IMPORTANCE_DESCRIPTOR, ((FrameGroup)group).importance);
        encoderContext.addObject(FrameEncoder.FRAMES_DESCRIPTOR, ((FrameGroup)group).frames);
    }
}
