/*
 * Operations a message type supplies so that generic code can serialize, parse with extensions,
 * merge, freeze, compare, hash and size its messages without knowing the concrete class.
 */
package unnamed;

import java.io.IOException;

public interface ProtoSchema {
    void writeTo(final Object message, final ProtoWriter writer);
    void readFrom(final Object message, final ProtoReader reader, final ExtensionLookup extensions) throws IOException;
    void mergeFrom(final Object target, final Object source);
    void makeImmutable(final Object message);
    boolean equalsMessage(final ProtoMessage first, final ProtoMessage second);
    int hashMessage(final ProtoMessage message);
    int getSerializedSize(final ProtoMessage message);
    boolean isInitialized(final Object message);
    ProtoMessage getDefaultInstance();
}
