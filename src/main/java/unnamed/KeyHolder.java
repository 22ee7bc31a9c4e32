/*
 * Wraps a KeyMaterial in a single final field.
 */
package unnamed;

public final class KeyHolder {
    public final KeyMaterial key;
    public KeyHolder(final KeyMaterial key, final int requiredSecurity) {
        this.key = key;
    }
}
