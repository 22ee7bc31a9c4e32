/*
 * One-shot encoder context: it accepts exactly one value, a string or a boolean, and forwards it
 * to the object encoder along with the current nextValueContext and inlineFlag.
 */
package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;

public final class hg1 implements ValueEncoderBase {
    public EncodedValueContext nextValueContext;
    public final gg1 objectEncoder;
    public boolean hasEncodedValue = false;
    public boolean inlineFlag = false;

    public hg1(gg1 objectEncoder) {
        this.objectEncoder = objectEncoder;
    }

    @Override
    public final ValueEncoderBase encodeString(String str) throws IOException {
        if (!this.hasEncodedValue) {
            // The flag is set before writing, so even a write that throws IOException leaves the
            // context used; nothing in this class resets it.
            this.hasEncodedValue = true;
            this.objectEncoder.writeString(this.nextValueContext, str, this.inlineFlag);
            return this;
        }
        throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
    }

    @Override
    public final ValueEncoderBase encodeBoolean(boolean value) throws IOException {
        if (!this.hasEncodedValue) {
            this.hasEncodedValue = true;
            // Booleans are written as integers, true as 1 and false as 0.
            this.objectEncoder.writeInt(this.nextValueContext, value ? 1 : 0, this.inlineFlag);
            return this;
        }
        throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
    }
}
