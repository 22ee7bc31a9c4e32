package unnamed;

/** Receives the outcome of a NetTask on the thread that created the task. */
public abstract class ResultCallback2 {
    /**
     * result is NetTask.STATUS_OK or an error code; data is the response body, text the error
     * text or the content type.
     */
    public abstract void onResponse(NetTask task, int result, byte[] data, String text);
}
