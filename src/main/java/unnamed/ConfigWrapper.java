/*
 * Concrete ConfigBase that only passes the given proto to the parent constructor.
 */
package unnamed;

public final class ConfigWrapper extends ConfigBase {
    public ConfigWrapper(ProtoBase proto) {
        super(proto);
    }
}
