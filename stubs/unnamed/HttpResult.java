package unnamed;

import java.util.List;
import java.util.Map;

// Stand-in for a renamed Firebase measurement internal: HttpTask type 6's outcome, posted to the measurement
// queue; it hands the response to the caller's LogCallback.
public class HttpResult implements Runnable {
    private final String appId;
    private final LogCallback callback;
    private final int responseCode;
    private final Throwable error;
    private final byte[] response;
    private final Map<String, List<String>> headers;

    public HttpResult(String appId, LogCallback callback, int responseCode, Throwable error, byte[] response,
            Map<String, List<String>> headers) {
        this.appId = appId;
        this.callback = callback;
        this.responseCode = responseCode;
        this.error = error;
        this.response = response;
        this.headers = headers;
    }

    @Override
    public void run() {
        callback.onLog(appId, responseCode, error, response, headers);
    }
}
