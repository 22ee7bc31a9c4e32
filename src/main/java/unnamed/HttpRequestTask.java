/*
 * Runnable that performs one HTTP GET or POST with HttpURLConnection and reports the outcome to a
 * RequestCompleter. It opens the connection, hooks it to the completer's cancel future, applies
 * the client's user agent and timeout, writes the body for POST, then reads the status and body
 * into a response object passed to complete. Socket timeouts are reported to fail as a
 * TimeoutException and any other throwable is passed to fail unchanged; the connection is
 * disconnected on every path once opened.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeoutException;

public final class HttpRequestTask implements Runnable {
    public final ads_mobile_sdk.r91 client;
    public final String url;
    public final RequestCompleter completer;
    public final boolean isPost;
    public final String contentType;
    public final byte[] body;

    public HttpRequestTask(ads_mobile_sdk.r91 client, String url, RequestCompleter completer, boolean isPost, String contentType, byte[] body) {
        this.client = client;
        this.url = url;
        this.completer = completer;
        this.isPost = isPost;
        this.contentType = contentType;
        this.body = body;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.url;
        RequestCompleter requestCompleter = this.completer;
        byte[] bodyBytes = this.body;
        ads_mobile_sdk.r91 sdkClient = this.client;
        // The client's c value is narrowed to int and used for both the connect and read timeouts,
        // which HttpURLConnection takes in milliseconds.
        long timeout = sdkClient.c;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) URI.create(str).toURL().openConnection();
            // A runnable holding the connection is registered on the completer's cancel future,
            // with the client's a, only when that future exists.
            IndexedRunnable connectionTask = new IndexedRunnable(13, httpURLConnection);
            ListenableTask cancelFuture = requestCompleter.cancelFuture;
            if (cancelFuture != null) {
                cancelFuture.addListener(connectionTask, sdkClient.a);
            }
            httpURLConnection.setRequestProperty("User-Agent", sdkClient.b);
            int i = (int) timeout;
            httpURLConnection.setConnectTimeout(i);
            httpURLConnection.setReadTimeout(i);
            // setDoOutput and the method must be set before getOutputStream, which is what sends
            // the request headers.
            if (this.isPost) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                String str2 = this.contentType;
                if (str2 != null) {
                    httpURLConnection.setRequestProperty("Content-Type", str2);
                }
                // Writes go through a buffer; closing it flushes the body, and a failed write
                // still closes the stream, keeping any close error as a suppressed exception.
                OutputStream outputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                try {
                    outputStream.write(bodyBytes);
                } catch (Throwable th) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                outputStream.close();
            }
            // getResponseCode sends the request if nothing was sent yet, so for GET this is where
            // the network call happens.
            int responseCode = httpURLConnection.getResponseCode();
            byte[] responseBytes = ads_mobile_sdk.r91.a(httpURLConnection, responseCode);
            ads_mobile_sdk.q91 response = new ads_mobile_sdk.q91(responseBytes, responseCode);
            requestCompleter.complete(response);
        } catch (SocketTimeoutException e) {
            try {
                requestCompleter.fail(new TimeoutException("Timeout: " + e.getMessage()));
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return;
        } catch (Throwable th3) {
            try {
                requestCompleter.fail(th3);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return;
        }
        // Reached only after complete returned normally.
        httpURLConnection.disconnect();
    }
}
