/*
 * Only forwards its message to the GeneratedMessageBuilder constructor.
 */
package unnamed;

public final class ProtoBuilderMessage extends GeneratedMessageBuilder {
    public ProtoBuilderMessage(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
