/*
 * Holds a protobuf message through BaseKeyHolder and records an int kind. Every branch of both
 * switches does the same thing. Whatever the kind, getMessage returns the held message and clone
 * returns duplicate().
 */
package unnamed;

public final class ProtoDelegate extends BaseKeyHolder implements Cloneable2 {

    public final int kind;

    /**
     * The message is handed to the superclass, and getMessage reads it back as super.message.
     */
    public ProtoDelegate(com.google.crypto.tink.shaded.protobuf.e message, int kind) {
        super(message);
        this.kind = kind;
    }

    @Override // unnamed.Cloneable2
    public final com.google.crypto.tink.shaded.protobuf.e getMessage() {

        switch (kind) {
            case 0:
                return super.message;

            case 1:
                return super.message;

            case 2:
                return super.message;

            case 3:
                return super.message;

            default:
                return super.message;
        }
    }

    @Override
    public final Object clone() {

        switch (kind) {
            case 0:
                return duplicate();

            case 1:
                return duplicate();

            case 2:
                return duplicate();

            case 3:
                return duplicate();

            default:
                return duplicate();
        }
    }
}
