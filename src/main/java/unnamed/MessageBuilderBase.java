/*
 * Builds a protobuf-lite ProtoMessage by keeping a working instance next to an immutable default
 * instance. The constructor takes a fresh instance from dynamicMethod(4). build and clone freeze
 * the working instance in place when it is still mutable, and ensureMutable replaces a frozen
 * instance with a new copy merged from it, so edits made after a build or clone go through
 * ensureMutable.
 */
package unnamed;

import org.chromium.net.internal.com.google.protobuf.zzcm;

public abstract class MessageBuilderBase implements Cloneable {
    public final ProtoMessage defaultInstance;
    public ProtoMessage instance;

    public MessageBuilderBase(ProtoMessage protoMessage) {
        this.defaultInstance = protoMessage;
        if (!protoMessage.isMutable()) {
            this.instance = (ProtoMessage) protoMessage.dynamicMethod(4);
            return;
        }
        Check.fail("Default instance must be immutable.");
        throw null;
    }

    public final ProtoMessage build() {
        boolean mutable = this.instance.isMutable();
        ProtoMessage message = this.instance;
        if (mutable) {
            SchemaRegistry.INSTANCE.schemaFor(message.getClass()).makeImmutable(message);
            message.markImmutable();
            message = this.instance;
        }
        // A frozen instance that is missing required fields makes build throw zzcm instead of
        // returning the message.
        if (ProtoMessage.isInitialized(message, true)) {
            return message;
        }
        throw new zzcm();
    }

    public final void ensureMutable() {
        if (!this.instance.isMutable()) {
            ProtoMessage copy = (ProtoMessage) this.defaultInstance.dynamicMethod(4);
            ProtoMessage current = this.instance;
            SchemaRegistry.INSTANCE.schemaFor(copy.getClass()).mergeFrom(copy, current);
            this.instance = copy;
        }
    }

    @Override
    public final Object clone() {
        MessageBuilderBase builder = (MessageBuilderBase) this.defaultInstance.dynamicMethod(5);
        boolean mutable = this.instance.isMutable();
        ProtoMessage message = this.instance;
        if (mutable) {
            SchemaRegistry.INSTANCE.schemaFor(message.getClass()).makeImmutable(message);
            message.markImmutable();
            message = this.instance;
        }
        // The new builder shares the frozen instance, so each builder's ensureMutable copies it
        // before that builder is edited.
        builder.instance = message;
        return builder;
    }
}
