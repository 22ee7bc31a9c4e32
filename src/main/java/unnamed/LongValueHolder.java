/*
 * Holds a mutable timestamp. The constructor passes its owner to ScriptHelpers.checkNotNull and
 * does not keep it.
 */
package unnamed;

public final class LongValueHolder {
    public long timestamp;

    public LongValueHolder(Owner misc) {
        ScriptHelpers.checkNotNull(misc);
    }
}
