package unnamed;

import java.net.HttpURLConnection;

/** Kind 0 closes the connection of a cancelled task off the UI thread; kind 1 delivers its result. */
public final class ConnectionTask implements Runnable {
    public final NetTask task;
    public final int kind;

    public ConnectionTask(NetTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        NetTask task = this.task;
        if (kind == 0) {
            HttpURLConnection connection = task.connection;
            if (connection != null) {
                connection.disconnect();
            }
            return;
        }
        // A result is delivered once; a task cancelled meanwhile reports the cancel code.
        if (task.finished) {
            return;
        }
        task.finished = true;
        ResultCallback2 listener = task.listener;
        if (listener != null) {
            listener.onResponse(task, task.statusCode, task.responseBytes, task.errorText);
        }
    }
}
