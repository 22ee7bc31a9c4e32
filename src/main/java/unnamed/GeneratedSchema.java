/*
 * ProtoSchema whose hashing, equality, serialized size and merging look only at a message's
 * unknown-field data. New instances are produced from the stored default instance.
 */
package unnamed;

public final class GeneratedSchema implements ProtoSchema {
    public final ExtensionHandler checker;
    public final ProtoMessageBase defaultInstance;

    public GeneratedSchema(ExtensionHandler checker, ProtoMessageBase defaultInstance) {
        ExtensionHandler defaultHandler = ExtensionHandlers.DEFAULT;
        this.checker = checker;
        this.defaultInstance = defaultInstance;
    }

    @Override
    public final ProtoMessage newInstance() {
        ProtoMessageBase instance = this.defaultInstance;
        // A default that is already a ProtoMessage supplies a fresh mutable copy directly.
        if (instance instanceof ProtoMessage) {
            return ((ProtoMessage) instance).newMutableInstance();
        }
        ProtoBuilder builder = (ProtoBuilder) ((ProtoMessage) instance).invokeMethod(5);
        if (builder.instance.isMutable()) {
            builder.instance.markImmutable();
        }
        return builder.instance;
    }

    @Override
    public final boolean isInitialized(Object message) {
        throw IndexUtil.toException(message);
    }

    @Override
    public final void makeImmutable(Object message) {
        this.checker.getClass();
        UnknownFieldData unknownFields = ((ProtoMessage) message).unknownFields;
        // Clearing the mutable flag freezes this message's unknown-field data; the check skips the
        // write when the data is already frozen.
        if (unknownFields.mutable) {
            unknownFields.mutable = false;
        }
        ExtensionHandler handler = ExtensionHandlers.DEFAULT;
        throw IndexUtil.toException(message);
    }

    @Override
    public final int computeHash(ProtoMessage message) {
        // The hash uses only the unknown fields, the same data isEqual compares, so equal messages
        // hash alike.
        return message.unknownFields.hashCode();
    }

    @Override
    public final boolean isEqual(ProtoMessage message, ProtoMessage other) {
        if (!message.unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public final int getSerializedSize(ProtoMessageBase message) {
        UnknownFieldData unknownFields = ((ProtoMessage) message).unknownFields;
        // A memoizedSize of -1 means the size is not yet computed; the total is cached so later
        // calls skip the loop.
        int size = unknownFields.memoizedSize;
        if (size == -1) {
            int total = 0;
            for (int index = 0; index < unknownFields.count; index++) {
                // Shifting right by 3 drops the wire-type bits and leaves the field number; a
                // stored tag of 43 gives field 5.
                int fieldNumber = unknownFields.tags[index] >>> 3;
                ByteData value = (ByteData) unknownFields.objects[index];
                // Sizes each entry in the protobuf message-set item layout: start and end tags
                // counted from field 1's tag (8), the type id under field 2 (16), and the payload
                // length-delimited under field 3 (24).
                int firstTagSize = CodedOutput.computeVarintSize(8);
                int secondTagSize = CodedOutput.computeVarintSize(16);
                int numberSize = CodedOutput.computeVarintSize(fieldNumber) + secondTagSize;
                int thirdTagSize = CodedOutput.computeVarintSize(24);
                int length = value.size();
                total = SizeMath.combine(firstTagSize + firstTagSize, numberSize, ProtoUtil.lengthDelimitedSize(length, length, thirdTagSize), total);
            }
            unknownFields.memoizedSize = total;
            return total;
        }
        return size;
    }

    @Override
    public final void mergeFromBytes(Object message, byte[] data, int offset, int limit, ParseState state) {
        ProtoMessage protoMessage = (ProtoMessage) message;
        // The shared EMPTY instance is replaced by a fresh one first, so merging never writes into
        // data other messages share.
        if (protoMessage.unknownFields == UnknownFieldData.EMPTY) {
            protoMessage.unknownFields = UnknownFieldData.newInstance();
        }
        throw IndexUtil.toException(message);
    }

    @Override
    public final void mergeFrom(Object message, Object other) {
        SchemaUtil.mergeUnknownFields(message, other);
    }

    @Override
    public final void writeTo(Object message, OutputWriter writer) {
        throw IndexUtil.toException(message);
    }
}
