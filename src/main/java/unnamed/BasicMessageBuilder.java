/*
 * Builder over ConfigBase that only passes the core settings message to its superclass.
 */
package unnamed;

public final class BasicMessageBuilder extends ConfigBase{

    public BasicMessageBuilder(ProtoBase coreSettings) {
        super(coreSettings);
    }
}
