/*
 * Declares a callback that takes two untyped values in a single call.
 */
package unnamed;

public interface BiCallback {
    void accept(Object fst, Object snd);
}
