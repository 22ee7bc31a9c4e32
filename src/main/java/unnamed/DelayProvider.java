/*
 * Declares two delayed calls: running a Runnable after a timeout, or resuming a continuation.
 */
package unnamed;

public interface DelayProvider {
    l10 invokeOnTimeout(long delay, Runnable runnable, xr context);

    void scheduleResumeAfterDelay(long delay, ak continuation);
}
