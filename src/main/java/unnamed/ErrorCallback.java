/*
 * Callback extending BaseCallback that is handed a Throwable through onFailure.
 */
package unnamed;

public interface ErrorCallback extends BaseCallback {
    void onFailure(Throwable t);
}
