/*
 * Lookup key wrapping one string, with equality and hashing by that string alone.
 */
package unnamed;

import java.util.Arrays;

public final class StringValueKey implements LookupKey {
    public final String value;

    public StringValueKey(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (!(other instanceof StringValueKey)) {
            return false;
        }

        final StringValueKey rhs = (StringValueKey) other;

        // Equality.areEqual decides the string comparison.
        if (!Equality.areEqual(this.value, rhs.value)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The fixed leading 9 is hashed with the value, so equal values give equal hashes; a null
        // value hashes without error because Arrays.hashCode treats null elements as 0.
        return Arrays.hashCode(new Object[] {9, value});
    }
}
