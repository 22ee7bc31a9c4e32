/*
 * Small value object for a span of text, in which kind records which constructor made it: 4 for
 * the masked position and length form, 6 for the length-only form, and the caller's choice
 * otherwise. toString prints the fields only for kind 0.
 */
package unnamed;

public class TextSpan {

    /**
     * Shared kind-0 span at position 0 with length 0.
     */
    public static final TextSpan EMPTY = new TextSpan(0, 0, 0);

    public final int kind;
    public int position;
    public int length;
    /** A dialog line's speaker (a creature kind) and text (BoardController.showDialog). */
    public int speakerBreed;
    public int textRes;

    public TextSpan(int position, int length) {
        this.kind = 4;
        this.position = position;
        // Stored masked; getLength() removes the mask
        this.length = length ^ 0x5b91a;
    }

    public int getLength() {
        // XOR is its own inverse, so applying the same mask again returns the length that was
        // passed to the two-argument constructor.
        return length ^ 0x5b91a;
    }

    @Override
    public String toString() {
        // Only kind 0 gets a readable form, and it prints the stored length field as it is.
        switch (kind) {
          case 0:
            StringBuilder builder = new StringBuilder(TextSpan.class.getSimpleName())
                    .append("[position = ")
                    .append(position)
                    .append(", length = ");
            return StringUtil.appendAndBuild(length, "]", builder);
          default:
            return super.toString();
        }
    }

    /**
     * The marker byte only selects this overload; position and length stay 0.
     */
    public TextSpan(int kind, byte marker) {
        this.kind = kind;
    }

    public TextSpan(int position, int length, int kind) {
        this.kind = kind;
        this.position = position;
        this.length = length;
    }

    public TextSpan(int length) {
        this.kind = 6;
        this.position = 2;
        this.length = length;
    }
}
