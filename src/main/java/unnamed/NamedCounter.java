/*
 * Pairs a fixed name with a mutable count that starts at 0 and is changed directly by callers.
 */
package unnamed;

public final class NamedCounter {
    public int count;
    public final String name;

    public NamedCounter(String s) {
        this.name = s;
    }
}
