/*
 * Writes one value to the ValueEncoderBase passed as options: kind 0 writes it as a String and any
 * other kind as a Boolean. A value of another type raises ClassCastException.
 */
package unnamed;

import java.io.IOException;

public final class FieldWriter implements ExtendedResourceSource {
    public final int kind;

    public FieldWriter(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(final Object value, final Object options) throws IOException {
        switch (this.kind) {
            case 0 -> {
                final String s = (String) value;
                ((ValueEncoderBase) options).writeString(s);
            }
            default -> {
                final Boolean b = (Boolean) value;
                ((ValueEncoderBase) options).writeBoolean(b);
            }
        }
    }
}
