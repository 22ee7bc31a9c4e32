/*
 * An IllegalArgumentException whose message IndexUtil.format builds from the index and size.
 */
package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int index, int size) {
        super(IndexUtil.format(index, size, "Unpaired surrogate at index ", ""));
    }
}
