/*
 * Holds one string; equality goes through CharUtils.areEqual, while hashCode and toString use the
 * string itself.
 */
package unnamed;

public final class StringWrapper {
    public final String value;

    public StringWrapper(String s) {
        // getClass() on a null argument throws NullPointerException, so value is never null.
        s.getClass();
        this.value = s;
    }

    @Override
    public final boolean equals(Object o) {
        if(o instanceof StringWrapper) {
            String s = ((StringWrapper)o).value;
            return CharUtils.areEqual(this.value, s);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
