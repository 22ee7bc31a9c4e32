/*
 * Declares a single no-argument callback invoked as onComplete2().
 */
package unnamed;

public interface CompletionCallback {
    void onComplete2();
}
