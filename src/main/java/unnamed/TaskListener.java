/*
 * Callback pair for a task's outcome: a Throwable on failure, or a result object on success.
 */
package unnamed;

public interface TaskListener {
    void onFailure(Throwable th);

    void onSuccess(Object obj);
}
