/*
 * Key wrapping one nullable name. Two StringKeys are equal when Comparison.equal accepts their
 * names, and EMPTY_KEY holds a null name.
 */
package unnamed;

import java.util.Arrays;

public final class StringKey implements KeyOptions {
    public static final StringKey EMPTY_KEY = new StringKey(null);
    public final String name;

    public StringKey(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StringKey)) {
            return false;
        }
        StringKey stringKey = (StringKey) obj;
        return Comparison.equal(this.name, stringKey.name);
    }

    @Override
    public final int hashCode() {
        // Hashes a one-element array, so keys with equal names get equal hashes. A null name
        // hashes to 31.
        return Arrays.hashCode(new Object[]{this.name});
    }
}
