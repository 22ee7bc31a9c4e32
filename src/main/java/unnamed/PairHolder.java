/*
 * Mutable pair of a value and its AccessorBase, held as public fields.
 */
package unnamed;

public final class PairHolder {
    public Object value;
    public AccessorBase valueType;
}
