/*
 * Adapter over ConfigBase that only forwards the core settings message to its superclass.
 */
package unnamed;

public final class SimpleFlagAdapter extends ConfigBase {

    public SimpleFlagAdapter(ProtoBase coreSettings) {
        super(coreSettings);
    }
}
