/*
 * Runs one HTTP or HTTPS request on a worker thread and hands the outcome to a ResponseHandler
 * through a Handler created on the constructing thread. startRequest builds the URL and the
 * form-encoded query or body, then starts the thread. run() calls executeWithRetry, which repeats
 * executeRequest on some failure codes, and then deliverResult posts the callback, which runs at
 * most once. Outcomes are integer codes: 0 for success, -1 for cancel, 1000 for not yet set, HTTP
 * statuses capped at 999, and 1001 and above for local failures. cancel() may be called from
 * another thread and shares resultCode, connection and delivered with the worker through volatile
 * fields.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Each instance is used for one request: the URL, body and listener are fixed in the constructor,
 * and the listener is cleared once it has been called.
 */
public class ApiRequest extends Thread {

    /**
     * Set to null after onResult so that a second posted delivery finds nothing to call.
     */
    private volatile ResponseHandler listener;
    /**
     * Written only inside the Runnable posted to handler, so the check-and-set in deliverResult
     * happens on one thread.
     */
    private volatile boolean delivered;
    /**
     * Shared with cancel(), which disconnects it from another thread; executeRequest clears it in
     * its finally block.
     */
    private volatile HttpURLConnection connection;
    /**
     * Holds the body only after a successful read; deliverResult drops it whenever the code is not
     * 0.
     */
    private byte[] responseData;

    private String url;
    private boolean isPost;
    private String formBody;
    private byte[] postBody;
    private String boundary;
    private boolean acceptGzip;
    private Handler handler;

    //if cancel() called, -1; 1000 while no result is set
    private volatile int resultCode = 1000;
    private volatile String errorMessage;
    /**
     * Holds the code of the most recent delivery by any request; a timeout (1101 or 1106) doubles
     * the timeouts of the next request.
     */
    private static volatile int lastResultCode = 1000;

    /**
     * The HTTPS verifier returns false for every host while this is null.
     */
    public static String expectedHost;
    /**
     * Appended by appendConnectionHint to the wrong-content-type and sign-in page messages.
     */
    public static String connectionHint;

    public static class RequestParam {
        private final String name;
        private final String value;

        public RequestParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * A method of 1 makes the request a POST; any other value gives a GET.
     */
    public static class ServerSpec {
        public int method;
        public boolean secure;
        public String host;

        ServerSpec(int method, boolean secure, String host) {
            this.method = method;
            this.secure = secure;
            this.host = host;
        }
    }

    public static abstract class ResponseHandler {

        /**
         * @param result if 0 - ok otherwise some error
         * @param data   if result is not 0, it is null
         * @param error  if result is not 0, otherwise null
         */
        public abstract void onResult(ApiRequest request, int result, byte[] data, String error);

    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construct on a thread that
     * has one. Parameters are joined as name=value pairs with '&', and only values are
     * URL-encoded: a=1 and b="x y" give "a=1&b=x+y", which follows '?' for GET or becomes formBody
     * for POST.
     */
    private ApiRequest(ServerSpec serverSpec, String addrString, ArrayList<ApiRequest.RequestParam> params, byte[] postBody,
                       String boundary, boolean acceptGzip, ResponseHandler listener) {
        this.handler = new Handler();
        this.isPost = serverSpec.method == 1;
        url = (serverSpec.secure ? "https://" : "http://") + serverSpec.host;
        if (addrString != null) {
            url += addrString;
            Logger.log("addr: " + url);
        }
        this.postBody = postBody;
        this.boundary = boundary;
        this.acceptGzip = acceptGzip;
        this.listener = listener;
        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) {
                    sb.append('&');
                }
                RequestParam nv = params.get(i);
                String value = nv.value;
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                sb.append(nv.name + '=' + value);
            }
            String paramsString = sb.toString();
            if (isPost) {
                formBody = paramsString;
            } else {
                url += '?' + paramsString;
                Logger.log("get: " + url);
            }
        }
    }

    public static boolean isCancelCode(int resultCode) {
        return resultCode == -1;
    }

    /**
     * True for 1001 (no network) and for the exception codes 1100–1199, so 1103 and 1140 count but
     * 1004 does not.
     */
    public static boolean isNetworkError(int resultCode) {
        return resultCode == 1001
                || resultCode >= 1100 && resultCode <= 1199;
    }

    public static Spannable linkify(String s) {
        SpannableString spannableString = new SpannableString(s);
        Linkify.addLinks(spannableString, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return spannableString;
    }

    /**
     * Both run() and the cancel thread can call this. The outer check only avoids a needless post;
     * the inner check decides, because only the first Runnable to run on the handler thread
     * reaches the listener. A nonzero code with no message gets a default such as "Error:
     * 1102\nUnknown host".
     */
    private void deliverResult() {
        if (delivered) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                lastResultCode = resultCode;
                if (delivered) {
                    return;
                }
                delivered = true;
                if (listener != null) {
                    if (resultCode != 0) {
                        responseData = null;
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "Error: " + resultCode;
                            String errTxt = describeError(resultCode, false);
                            if (!Util.isEmptyString(errTxt)) {
                                errorMessage += '\n' + errTxt;
                            }
                        }
                    }
                    listener.onResult(ApiRequest.this, resultCode, responseData, errorMessage);
                    listener = null;
                    Logger.log("result delivered: " + resultCode);
                }
            }
        });
    }

    /**
     * Appends random capital letters until the boundary's bytes no longer occur in body. For
     * example, if body already contains the boundary, one letter is added and the longer string is
     * searched again.
     */
    public static String uniqueBoundary(String boundary, byte[] body) {
        while (true) {
            int n = indexOfBytes(body, boundary.getBytes());
            if (n < 0) {
                break;
            }
            boundary += (char) ('A' + UApp.instance.random.nextInt(26));
        }
        return boundary;
    }

    public static String boundaryFor(byte[] body) {
        return uniqueBoundary("xLBNqaM8vfLOaDTI", body);
    }

    /**
     * The first code stored during an attempt wins. Because cancel() also writes -1 through here,
     * a cancel only takes effect while no code is set, and once set, -1 blocks every later code.
     */
    private void setResultIfUnset(int resultCode) {
        if (this.resultCode == 1000) {
            this.resultCode = resultCode;
        }
    }

    /**
     * Produces, for example, "Error: 1101 Timeout". In user mode, network codes without their own
     * text, such as 1001, get "No connection".
     */
    public static String errorText(Context context, int resultCode) {
        String s = "Error: " + resultCode;
        String s2 = describeError(resultCode, true);
        if (!Util.isEmptyString(s2)) {
            s += " " + s2;
        }
        return s;
    }

    /**
     * No separator is added before the text, so callers end the earlier message with '\n'.
     */
    private void appendConnectionHint() {
        errorMessage += "Please check connection in your browser";
        if (!Util.isEmptyString(connectionHint)) {
            errorMessage += ":\n" + connectionHint;
        }
    }

    /**
     * Builds the same default text as deliverResult when no message is given, then adds a resource
     * hint for network errors or for code 1301.
     */
    public static String getErrorMessage(Context context, int resultCode, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Error: " + resultCode;
            String errTxt = describeError(resultCode, false);
            if (!Util.isEmptyString(errTxt)) {
                errorMessage += '\n' + errTxt;
            }
        }
        if (ApiRequest.isNetworkError(resultCode)) {
            errorMessage += '\n' + context.getString(R.string.network_error_hint);
        } else if (resultCode == 1301) {
            errorMessage += '\n' + context.getString(R.string.error_1301_hint);
        }
        return errorMessage;
    }

    /**
     * Keeps -1 so that a cancel made before or between attempts survives into the next attempt.
     */
    private void reset() {
        if (resultCode != -1) {
            this.resultCode = 1000;
        }
        errorMessage = null;
    }

    /**
     * Outcomes 1105 or 1100 on https get one immediate extra attempt, and that attempt's code is
     * the one checked next. Codes 1103 and HTTP 408 are retried after 250 ms: a third failure ends
     * the loop (tries reaches 3), as does passing 2 s from the start, or an interrupt from
     * cancel() during the sleep.
     */
    private void executeWithRetry() {
        long stopTime = System.currentTimeMillis() + 2000;
        int tries = 0;
        while (true) {
            executeRequest();
            Logger.log("dwl result: " + resultCode);
            //https retry, same scheme
            if (resultCode == 1105 || resultCode == 1100) {
                if (url.startsWith("https")) {
                    executeRequest();
                }
            }
            // retry on connect errors and HTTP 408 (request timeout)
            if (resultCode == 1103 || resultCode == 408) {
                tries++;
                if (tries >= 3) {
                    break;
                }
                if (System.currentTimeMillis() > stopTime) {
                    break;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    break;
                }
                Logger.log("second try");
            } else {
                break;
            }
        }
    }

    public static ApiRequest startRequest(ServerSpec serverSpec, String addrString, ArrayList<RequestParam> params, byte[] postBody,
                                          String boundary, boolean acceptGzip, ResponseHandler listener) {
        ApiRequest r = new ApiRequest(serverSpec, addrString, params, postBody, boundary, acceptGzip, listener);
        r.start();
        return r;
    }

    /**
     * No path is appended, so the URL is just scheme and host; the request is a POST only when
     * serverSpec.method is 1.
     */
    public static ApiRequest startPostRequest(ServerSpec serverSpec, ArrayList<RequestParam> params, byte[] postBody,
                                              String boundary, boolean acceptGzip, ResponseHandler listener) {
        return startRequest(serverSpec, null, params, postBody, boundary, acceptGzip, listener);
    }

    /**
     * Requires both an exact match with expectedHost and a pass from the platform's default
     * verifier against the certificate.
     */
    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return expectedHost != null && Util.equalsOrBothEmpty(hostname, expectedHost)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };

    /**
     * Each early return below still passes through finally, which closes the stream and
     * disconnects. The outcome is left in resultCode, errorMessage and responseData for
     * deliverResult.
     */
    private void executeRequest() {
        Logger.log("executing: " + url);
        reset();
        InputStream in = null;
        try {
            // No network gives 1001 without opening a connection.
            if (!UApp.instance.isNetworkAvailable()) {
                setResultIfUnset(1001);
            } else {
                URL url = new URL(this.url);
                // The first openConnection result only decides the type; the connection kept is
                // opened by a second call.
                URLConnection urlConnection = url.openConnection();
                if (urlConnection instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) url.openConnection();
                } else {
                    // Non-HTTP schemes end with 1014; connection is still null here, so finally
                    // has nothing to disconnect.
                    setResultIfUnset(1014);
                    return;
                }
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection c = (HttpsURLConnection) connection;
                    c.setHostnameVerifier(hostnameVerifier);
                }
                // longer timeouts after a previous timeout
                int t = lastResultCode == 1101 || lastResultCode == 1106 ? 2 : 1;
                // After a timeout these become 16000 ms to connect and 30000 ms to read; otherwise
                // they are 8000 and 15000.
                connection.setConnectTimeout(8000 * t);
                connection.setReadTimeout(15000 * t);
                connection.setUseCaches(false);
                // --- set parameters POST
                if (isPost) {
                    connection.setDoOutput(true);
                    // Multipart is declared only when both postBody and boundary are given; a
                    // postBody without a boundary is labelled form-urlencoded.
                    if (postBody == null || boundary == null) {
                        connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    } else {
                        connection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
                    }
                }
                connection.setRequestProperty("Accept-Encoding", acceptGzip ? "gzip" : "identity");

                // Cancel checks sit between the blocking steps; returning leaves -1, which
                // setResultIfUnset will not overwrite.
                if (isCancelled()) {
                    return;
                }
                connection.connect();
                if (isCancelled()) {
                    return;
                }
                if (isPost) {
                    // postBody takes precedence, so the encoded params are not sent when a raw
                    // body is given.
                    byte[] body = postBody != null ? postBody : formBody != null ? formBody.getBytes("UTF-8") : null;
                    if (body != null) {
                        OutputStream stream = connection.getOutputStream();
                        stream.write(body);
                        stream.close();
                    }
                }
                if (isCancelled()) {
                    return;
                }
                int status = connection.getResponseCode();

                if (status != HttpURLConnection.HTTP_OK) {
                    // getResponseCode returns -1 when the reply is not valid HTTP; this maps to
                    // 1108.
                    if (status == -1) {
                        setResultIfUnset(1108);
                    } else {
                        errorMessage = "Error: " + status + '\n' + connection.getResponseMessage();
                        Logger.log("http response: " + errorMessage);
                        // Statuses outside 1–999 become 999 so they cannot collide with the
                        // internal codes from 1000 up; the server's message is kept, and 408
                        // triggers a retry in executeWithRetry.
                        if (status <= 0 || status > 999) {
                            status = 999;
                        }
                        setResultIfUnset(status);
                    }
                } else {
                    if (isCancelled()) {
                        return;
                    }

                    String contentType = connection.getContentType();
                    long length = connection.getContentLength();

                    String enc = connection.getContentEncoding();
                    boolean isGzip = acceptGzip && enc != null && enc.equalsIgnoreCase("gzip");

                    Logger.log("response: Content-type: " + contentType + ", enc: " + enc + ", len: " + length);

                    boolean isHtml = false;
                    // Any type other than application/octet-stream fails. text/html is still read
                    // so it can be turned into a message (code 1006); other types end with 1004
                    // without reading the body.
                    if (!Util.equalsOrBothEmpty(contentType, "application/octet-stream")) {
                        Logger.log("wrong content type: " + contentType);
                        if (contentType != null && contentType.startsWith("text/html")) {
                            setResultIfUnset(1006);
                            isHtml = true;
                        } else {
                            setResultIfUnset(1004);
                            errorMessage = "Error: " + resultCode + "\nWrong content type: " + contentType + "\n";
                            appendConnectionHint();
                            return;
                        }
                    }
                    in = connection.getInputStream();
                    if (isCancelled()) {
                        return;
                    }
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream(1024);
                    InputStream instream = new BufferedInputStream(in);
                    // Decompression applies only when gzip was requested and the server declared
                    // it.
                    if (isGzip) {
                        instream = new BufferedInputStream(new GZIPInputStream(instream));
                    }
                    int current = 0;
                    byte[] buf = new byte[1024 * 8];
                    while (true) {
                        int bytesRead = instream.read(buf);
                        if (bytesRead == -1) {
                            break;
                        }
                        if (isCancelled()) {
                            return;
                        }
                        bytestream.write(buf, 0, bytesRead);
                        current += bytesRead;
                    }
                    if (isCancelled()) {
                        return;
                    }
                    if (!isHtml) {
                        Logger.log("received: " + current + " / " + length);
                        // Compares Content-Length with the bytes read only for uncompressed
                        // bodies, because with gzip the header gives the compressed size. For
                        // example, 4800 bytes read against a length of 5000 gives 1003; an unknown
                        // length (-1) skips the check.
                        if (!isGzip && length > 0 && current != length) {
                            setResultIfUnset(1003);
                            return;
                        }
                    }
                    bytestream.close();
                    if (isHtml) {
                        // An empty page keeps code 1006 with no message, so delivery shows only
                        // "Error: 1006".
                        if (bytestream.size() == 0) {
                            return;
                        }
                        // Decodes with the platform default charset, turns <br> tags into
                        // newlines, then removes every other tag.
                        errorMessage = new String(bytestream.toByteArray());
                        errorMessage = errorMessage.replaceAll("<br[^>]*>", "\n");
                        errorMessage = errorMessage.replaceAll("<[^>]*>", "");
                        // short pages with few lines are shown as a server message
                        boolean serverMsg = false;
                        // nn counts lines, starting at 1. Text of at most 1000 characters with
                        // fewer than 10 lines is shown as the server's message under 1006; for
                        // example, 3 newlines give nn = 4. Longer pages become 1007 with a sign-in
                        // hint.
                        if (errorMessage.length() <= 1000) {
                            int nn = 1;
                            for (int i = 0; i < errorMessage.length(); i++) {
                                if (errorMessage.charAt(i) == '\n') {
                                    if (++nn >= 10) {
                                        break;
                                    }
                                }
                            }
                            serverMsg = nn < 10;
                        }
                        if (serverMsg) {
                            errorMessage = "Server:\n" + errorMessage;
                        } else {
                            Logger.log(errorMessage);
                            setResultIfUnset(1007);
                            errorMessage = "Possible Wi-fi sign in.\n";
                            appendConnectionHint();
                        }
                        Logger.log(errorMessage);
                        return;
                    }
                    // Success is the only path that stores data and sets code 0.
                    responseData = bytestream.toByteArray();
                    setResultIfUnset(0);
                }
            }
        } catch (ConnectException e) {
            setResultIfUnset(1103);
        } catch (SocketTimeoutException e) {
            setResultIfUnset(1101);
        } catch (UnknownHostException e) {
            setResultIfUnset(1102);
        } catch (SocketException e) {
            setResultIfUnset(1104);
        } catch (SSLException e) {
            setResultIfUnset(1105);
        } catch (SecurityException e) {
            setResultIfUnset(1140);
        } catch (EOFException e) {
            setResultIfUnset(1110);
        } catch (IOException e) {
            // Generic I/O errors are reported unless the request was cancelled or the message says
            // "unexpected end of stream". The message is attached only when this catch actually
            // set 1100.
            e.printStackTrace();
            if (!isCancelled()) {
                String s = e.getMessage();
                if (s == null || !s.contains("unexpected end of stream")) {
                    UApp.instance.reportError(e, false);
                }
            }
            setResultIfUnset(1100);
            if (resultCode == 1100) {
                String s = e.getMessage();
                if (!Util.isEmptyString(s)) {
                    errorMessage = "Error: " + resultCode + '\n' + s;
                }
            }
        } catch (Exception e) {
            // An interrupt after cancel() is expected and ignored; any other exception is reported
            // and gives 1005.
            if (!(e instanceof InterruptedException && resultCode == -1)) {
                e.printStackTrace();
                if (!isCancelled()) {
                    UApp.instance.reportError(e, false);
                }
                setResultIfUnset(1005);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
                // Cleared so that a later cancel() does not try to disconnect a finished request.
                connection = null;
            }
        }
    }

    /**
     * Writes one text/plain UTF-8 part per param, then a binary file part only when data is
     * present and the file name is non-empty, then the closing "--boundary--" line. Header text
     * goes through writeBytes, which writes only the low byte of each char. Pass the same
     * boundary, for example from boundaryFor on this body, to startRequest so the Content-type
     * header matches.
     */
    public static byte[] buildMultipartBody(String boundary, ArrayList<RequestParam> params, String kFileFieldName, byte[] kFileData, String fileContentType, String kFileName) {
        if (Util.isEmptyString(boundary)) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        String boundaryPrefix = "--" + boundary + "\r\n";
        try {
            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++) {
                    RequestParam nv = params.get(i);
                    String name = nv.name;
                    String value = nv.value;
                    dos.writeBytes(boundaryPrefix
                            + "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                            + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    dos.write(value.getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
            }
            if (kFileData != null && !Util.isEmptyString(kFileName)) {
                dos.writeBytes(boundaryPrefix
                        + "Content-Disposition: form-data; name=\"" + kFileFieldName + "\"; filename=\"" + kFileName + "\"\r\n"
                        + "Content-Type: " + fileContentType + "\r\n"
                        + "Content-Transfer-Encoding: binary\r\n\r\n");
                dos.write(kFileData);
                dos.writeBytes("\r\n");
            }
            dos.writeBytes("--" + boundary + "--\r\n");
            dos.flush();
            dos.close();
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * A simple byte search that steps back after a partial match. For source "aab" and find "ab":
     * a mismatch at index 1 rewinds i to 0, the loop moves to 1, and a match is returned at 1. An
     * empty find returns -1.
     */
    private static int indexOfBytes(byte[] source, byte[] find) {
        int len = find.length == 0 ? 0 : source.length;
        int findpos = 0;
        for (int i = 0; i < len; i++) {
            if (find[findpos] == source[i]) {
                findpos++;
                if (findpos == find.length) {
                    return i - find.length + 1;
                }
            } else {
                i -= findpos;
                findpos = 0;
            }
        }
        return -1;
    }

    private boolean isCancelled() {
        return resultCode == -1;
    }

    /**
     * Returns null for codes without text, including 0 and HTTP statuses, so callers then show
     * only "Error: n".
     */
    private static String describeError(int resultCode, boolean forUser) {
        switch (resultCode) {
            case 1103:
                return "Connect error";
            case 1102:
                return "Unknown host";
            case 1104:
                return "Socket error";
            case 1105:
                return "SSL error";
            case 1140:
                return "Security error";
            case 1100:
                return "IO Exception";
            case 1101:
            case 1106:
                return "Timeout";
            case 1005:
                return "Exception";
            case 1003:
                return "Data incomplete";
            case 1302:
            case 1009:
                return "Wrong checksum";
            case 1300:
                return "Bad data";
            case 1305:
                return "Wrong version";
            case 1110:
                return "Unexpected end of file";
            case 1008:
                return "No digest";
            case 1304:
                return "Save failed";
            case 1306:
                return "Empty";
            case 1016:
                return "Bad response";
            case 1108:
                return "No response";
            default:
                if (forUser && isNetworkError(resultCode)) {
                    return "No connection";
                }
                return null;
        }

    }

    /**
     * The code is set to -1 only while none is set yet, and interrupt() wakes the retry sleep. If
     * a connection is open, a helper thread disconnects it, waits 1 s, and posts a delivery of its
     * own; whichever post runs first on the handler thread calls the listener. Without a
     * connection, run() delivers -1 when the worker ends.
     */
    public void cancel() {
        if (delivered || isCancelled()) {
            return;
        }
        setResultIfUnset(-1);
        interrupt();
        if (connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                            Logger.log("disconnect called");
                        } catch (Exception ignore) {
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    } finally {
                        // The flag is read before posting, so "thread discarded" means the worker
                        // had not yet delivered when cancel gave up on it.
                        boolean delivered = ApiRequest.this.delivered;
                        deliverResult();
                        if (!delivered) {
                            Logger.log("thread discarded");
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread; because delivery is posted, onResult always runs on the handler's
     * thread.
     */
    @Override
    public void run() {
        executeWithRetry();
        deliverResult();
        Logger.log("dwl thread done");
    }
}
