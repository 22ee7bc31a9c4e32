/*
 * Runs one HTTP or HTTPS request on its own thread and reports the result through integer status
 * codes. The constructor builds the URL and a URL-encoded form string, or a multipart body is
 * supplied from buildMultipartBody with a boundary from makeBoundary. run() calls execute(),
 * retrying a few connection failures, then postResult() hands the task back through a Handler
 * created on the constructing thread. statusCode follows a first-writer-wins rule through
 * setStatusIfUnset, which cancel() also uses. Static helpers turn a status code into user-facing
 * text.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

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
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Basic HTTP/HTTPS task class
 */
public final class NetTask extends Thread
{
	/* Http or Https url */
	public String url;
	
	/* Whether use POST method (false is GET) */
	public final boolean isPost;
	/* Multipart body for POST method */
	public final byte[] body;
	/**
	 * Multipart boundary; only when both body and boundary are non-null is the multipart
	 * Content-type sent.
	 */
	public final String boundary;
	/**
	 * URL-encoded form fields for a POST without a body; the constructor sets it.
	 */
	public String postBody;
	
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR_CANCELLED = -1;
    
    /**
     * Also reached from an HTTP 408 response, because execute keeps codes 1..999 as the status;
     * run() retries on it.
     */
    public static final int STATUS_ERROR_TEMPORARY = 408; // due to timeout
    
	/* Special error constants */
	public static final int STATUS_ERROR_UNEXPECTED = 1000; // status not set yet
    public static final int STATUS_ERROR_NETWORK = 1001;
    public static final int STATUS_ERROR_INCORRECT_DATA = 1003; //incorrect or incomplete data
    public static final int STATUS_ERROR_UNEXPECTED_CONTENT = 1004;
    public static final int STATUS_ERROR_SERVER_RESPONSE = 1006;
    public static final int STATUS_ERROR_TIMEOUT = 1101;
    public static final int STATUS_ERROR_UNKNOWN_HOST = 1102;
    public static final int STATUS_ERROR_CONNECTION = 1103;
    public static final int STATUS_ERROR_SOCKET = 1104;
    public static final int STATUS_ERROR_SSL = 1105;

    public static final int STATUS_ERROR_EOF = 1110;

    public static final int STATUS_ERROR_SECURITY = 1140;

    /**
     * Both values fit in a short; execute multiplies them as ints, so the doubled 16000 and 30000
     * cannot overflow.
     */
    private static final short TIMEOUT_MILLIS = 8000;
    private static final short READ_TIMEOUT_MILLIS = 15000;


    /**
     * A Handler created with no Looper argument binds to the constructing thread's Looper, so a
     * NetTask must be constructed on a thread that has one.
     */
    public final Handler handler = new Handler();
	

	/**
	 * Starts at 1000 and is written only through setStatusIfUnset, except in reset, so the first
	 * outcome recorded in an attempt sticks; -1 marks cancellation.
	 */
	public volatile int statusCode = STATUS_ERROR_UNEXPECTED;
	/* Actual error message */ 
	public volatile String errorText;
	/* Actual raw data on separated thread */
	public byte[] responseBytes;
	/* Listener for handled callback methods */
	public volatile ResultCallback2 listener;
	
	/**
	 * Non-null only while execute runs; the finally block clears it, so a late cancel() skips the
	 * connection task.
	 */
	public volatile HttpURLConnection connection;
	public volatile boolean finished;

    /**
     * Read by execute: a previous 1101 or 1106 doubles both timeouts for the next request.
     */
    public static volatile int lastErrorCode = STATUS_ERROR_UNEXPECTED;
    public static String errorDetail;
    public static String lastDebugInfo;

    /**
     * When set, execute returns at once, leaving status 1000, and postResult posts nothing.
     */
    public static boolean globalCancel;

    /**
     * Form values are URL-encoded but names are appended as they are. Example: fields a="1" and
     * b="x y" give "a=1&b=x+y", which becomes postBody for POST or is added to the URL after "?"
     * for GET.
     */
    public NetTask(ServerConfig cfg,
                   String pageUrl,
                   ArrayList<FormField> data,
                   byte[] body,
                   String boundary,
                   ResultCallback2 listener)
    {
        // Any method value other than 1 means GET.
        this.isPost = (cfg.method == 1); // 1 = POST

        this.url = (UApp.apiSecure() ? "https://" : "http://").concat(cfg.host);
        if (pageUrl != null)
            this.url = IndexUtil.appendPair(new StringBuilder(), this.url, pageUrl);

        this.body = body;
        this.boundary = boundary;
        this.listener = listener;

        if (data != null && !data.isEmpty())
        {
            StringBuilder data1 = new StringBuilder();
            for (int i = 0; i < data.size(); i++)
            {
                if (i > 0)
                    data1.append('&');

                FormField formField = data.get(i);
                String str = formField.value;
                try {
                    // If UTF-8 were unsupported, the raw value would be appended unencoded.
                    str = URLEncoder.encode(str, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }

                data1.append(formField.name + "=" + str);
            }

            String data2 = data1.toString();

            // assign data
            if (this.isPost)
            {
                this.postBody = data2;
            } else
            {
                this.url = StringUtil.concat(this.url, "?", data2);
            }
        }
    }

    /**
     * An empty sError is replaced by a prefixed code plus describeError's text. Codes 1001 and
     * 1100–1199 get the checkConnection string, and 1301 gets updateApp. Example: code 1101 with
     * no text yields the prefixed code, then "Timeout", then the connection advice from resources.
     */
    public static String formatError(Context context, String sError, int code)
	{
        if (TextUtils.isEmpty(sError))
        {
            sError = IndexUtil.prefixCode(code, "Error: ");

            String s2 = describeError(code, false);
            if (!CommonUtils.isNullOrEmpty(s2))
                sError = new StringBuilder(sError).append('\n').append(s2).toString();
        }

        if (code == STATUS_ERROR_NETWORK || code >= 1100 && code <= 1199)
            sError = MathUtil2.resourceWithPrefix(R.string.checkConnection, context,
                    new StringBuilder().append(sError).append('\n'));
        else if (code == 1301) // update request
            sError = MathUtil2.resourceWithPrefix(R.string.updateApp, context,
                    new StringBuilder().append(sError).append('\n'));

        return sError;
	}

    /**
     * Returns null for codes it does not know. With canAutoGenerate, an unknown network code such
     * as 1107 becomes "No connection"; listed codes such as 1101 keep their specific text.
     */
    public static String describeError(int code, boolean canAutoGenerate)
	{
		String s = null;

		if (code == 1003)
			s = "Data incomplete";
		else if (code == 1005)
			s = "Exception";
		else if (code == 1016)
			s = "Bad response";
		else if (code == 1108)
			s = "No response";
		else if (code == 1110)
			s = "Unexpected end of file";
		else if (code == 1140)
			s = "Security error";
		else if (code == 1300)
			s = "Bad data";
		else if (code == 1302 || code == 1009)
			s = "Wrong checksum";
		else if (code == 1008)
			s = "No digest";
        else if (code == 1100)
            s = "IO Exception";
		else if (code == 1101 || code == 1106)
			s = "Timeout";
		else if (code == 1102)
			s = "Unknown host";
		else if (code == 1103)
			s = "Connect error";
        else if (code == 1104)
            s = "Socket error";
        else if (code == 1105)
            s = "SSL error";
        else if (code == 1304)
            s = "Save failed";
        else if (code == 1305)
            s = "Wrong version";
        else if (code == 1306)
            s = "Empty";

        if (s != null)
            return s;

        // detect auto-generated
        if (canAutoGenerate && (code == 1001 || code >= 1100 && code <= 1199))
            s = "No connection";

		return s;
	}

    public static boolean isCancelCode(int code)
	{
		return code == NetTask.STATUS_ERROR_CANCELLED;
	}

	/**
	 * Scans the text for web URLs and e-mail addresses and attaches clickable spans.
	 */
	public static SpannableString linkify(String lnk)
	{
	    SpannableString ss = new SpannableString(lnk);
	    Linkify.addLinks(ss, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	    return ss;
	}

    /**
     * Build a multipart POST request body for the server
     * @param data - text fields
     * @return byte array to send
     */
    public static byte[] buildMultipartBody(String boundary, ArrayList<FormField> data,
                                     String fileField, byte[] fileBytes, String contentType)
    {
        if (CommonUtils.isNullOrEmpty(boundary))
            return null;

        ByteArrayOutputStream streamBody = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(streamBody);

        String bnd = IndexUtil.concat3("--", boundary, "\r\n");

        try
        {
            // text fields
            if (data.size() > 0)
            {
                for(int i = 0; i < data.size(); i++)
                {
                    FormField row = data.get(i);
                    String s = row.name, sVal = row.value;
                    request.writeBytes(bnd +
                            "Content-Disposition: form-data; name=\"" + s + "\"\r\n" +
                            "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    // Values are written as UTF-8 bytes, while writeBytes keeps only the low byte
                    // of each header char, so field names should be ASCII.
                    request.write(sVal.getBytes("UTF-8"));
                    request.writeBytes("\r\n");
                }
            }

            // file field

            if (fileBytes != null && !CommonUtils.isNullOrEmpty("1"))
            {
                request.writeBytes(bnd +
                        "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + "1" + "\"\r\n" +
                        "Content-Type: " + contentType + "\r\n" +
                        "Content-Transfer-Encoding: binary\r\n\r\n");

                request.write(fileBytes);

                request.writeBytes("\r\n");
            }

            request.writeBytes("--" + boundary + "--\r\n");

            request.flush();
            request.close();
        }
        catch (IOException e) {
            return null;
        }
        return streamBody.toByteArray();
    }

    /**
     * Builds a POST or GET task with no page path and starts its thread; the result later arrives
     * via postResult on the constructing thread's Handler.
     */
    public static NetTask start2(
                                 ServerConfig cfg,
                                 ArrayList<FormField> formFields,
                                 byte[] body,
                                 String boundary,
                                 ResultCallback2 listener)
    {
        final NetTask conn = new NetTask(cfg, null, formFields, body, boundary, listener);

        conn.start();

        return conn;
    }

    /**
     * Marks the task cancelled only if no outcome was recorded yet. It always interrupts the
     * thread, which also ends a retry sleep in run(). An open connection is handed to
     * ConnectionTask(this, 0) on a new thread, so the caller does not wait on it.
     */
    public final void cancel()
    {
        if (finished || isCancelled())
            return ;

        setStatusIfUnset(STATUS_ERROR_CANCELLED);

        interrupt();

        if (connection != null)
            new Thread(new ConnectionTask(this, 0)).start();
    }

    /**
     * Called at the start of each attempt so a retry starts from 1000 again, but a cancellation
     * survives. Synchronized with setStatusIfUnset so the check and the write cannot interleave
     * with cancel().
     */
    public final synchronized void reset()
    {
        if (statusCode != STATUS_ERROR_CANCELLED)
            statusCode = STATUS_ERROR_UNEXPECTED;
        errorText = null;
    }

    /**
     * Call this method in separated thread
     */
    public final void execute()
    {
        // Runs the request synchronously. Cancellation is checked between each network step and
        // after each read chunk, and a cancelled task returns early with status -1 kept.
        reset();

        InputStream stream = null;

        try
        {
            if (globalCancel)
                return ;

            if (!UApp.instance.hasNetwork())
            {
                setStatusIfUnset(STATUS_ERROR_NETWORK);
                return ;
            }

            URL u = new URL(url);
            if (!(u.openConnection() instanceof HttpURLConnection))
            {
                setStatusIfUnset(1014);
                return ;
            }

            boolean cancelled;

            connection = (HttpURLConnection)u.openConnection();

            int m = 1;

            // Example: after a timeout both limits double, 8000 to 16000 ms for connecting and
            // 15000 to 30000 ms for reading.
            if (lastErrorCode == STATUS_ERROR_TIMEOUT || lastErrorCode == 1106)
                m = 2; // last attempt failed with timeout

            connection.setConnectTimeout(TIMEOUT_MILLIS * m);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS * m);
            connection.setUseCaches(false);

            if (isPost)
            {
                connection.setDoOutput(true);

                if (body != null && boundary != null)
                    connection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
                else
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }

            // Asking for identity encoding keeps the body uncompressed, so the byte count read
            // below can be compared with Content-Length.
            connection.setRequestProperty("Accept-Encoding", "identity");

            cancelled = isCancelled();
            if (cancelled)
                return ;

            connection.connect();

            cancelled = isCancelled();
            if (cancelled)
                return ;

            byte[] b = null;
            if (isPost)
            {
                if (body != null)
                    b = body;
                else if (postBody != null)
                    b = postBody.getBytes("UTF-8");
            }

            // A POST with neither body nor postBody sends no output.
            if (b != null)
            {
                OutputStream out = connection.getOutputStream();
                out.write(b);
                out.close();
            }

            cancelled = isCancelled();
            if (cancelled)
                return ;

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // getResponseCode returns -1 when the response is not valid HTTP; that case is
                // recorded as 1108.
                if (responseCode == -1)
                {
                    // no response
                    setStatusIfUnset(1108);
                } else
                {
                    String msg = "Error: " + responseCode + "\n" + connection.getResponseMessage();

                    errorText = msg;

                    // Example: a 503 response becomes status 503 with the server's reason phrase
                    // in errorText; codes above 999 collapse to 999.
                    setStatusIfUnset((responseCode > 0 && responseCode <= 999) ? responseCode : 999);
                }
            } else
            {
                cancelled = isCancelled();
                if (cancelled)
                    return ;

                // http ok

                String sCt = connection.getContentType();

                long contentLength = connection.getContentLength();

                connection.getContentEncoding();

                boolean isHtml = false;

                // Content typed as application/octet-stream, or equal to it per
                // CommonUtils.equalsOrBothEmpty, is treated as data. text/html is read as a server
                // error page, with 1006 recorded before reading. Any other type stops with 1004.
                if (!CommonUtils.equalsOrBothEmpty(sCt, "application/octet-stream"))
                {
                    if (sCt == null || !sCt.startsWith("text/html"))
                    {
                        setStatusIfUnset(STATUS_ERROR_UNEXPECTED_CONTENT);

                        errorText = "Error: " + statusCode + "\n" +
                                "Wrong content type: " + sCt + "\n";
                        appendConnectionHint();

                        return ;
                    }

                    setStatusIfUnset(STATUS_ERROR_SERVER_RESPONSE);
                    isHtml = true;
                }

                stream = connection.getInputStream();

                cancelled = isCancelled();
                if (cancelled)
                    return ;

                int bytesRead;
                byte[] buffer = new byte[8192];

                ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);

                BufferedInputStream inputStream = new BufferedInputStream(stream);

                long progress = 0;

                for ( ; (bytesRead = inputStream.read(buffer)) != -1; )
                {
                    cancelled = isCancelled();
                    if (cancelled)
                        return ;

                    bytes.write(buffer, 0, bytesRead);
                    progress += bytesRead;
                }

                cancelled = isCancelled();
                if (cancelled)
                    return ;

                // getContentLength returns -1 when the header is absent, so the size check only
                // runs for a known, positive length on non-HTML data.
                if (!isHtml && contentLength > 0 && progress != contentLength)
                {
                    // incorrect data
                    setStatusIfUnset(STATUS_ERROR_INCORRECT_DATA);
                    return ;
                }

                bytes.close();

                // responseBytes is assigned only on success. An empty HTML page leaves status 1006
                // with no errorText.
                if (!isHtml)
                {
                    responseBytes = bytes.toByteArray();

                    setStatusIfUnset(STATUS_OK);
                }
                else if (bytes.size() != 0)
                {
                    // real error, message
                    String sErrorPage = new String(bytes.toByteArray());

                    // <br> tags become newlines before all other tags are removed, so line
                    // counting sees the page's line breaks.
                    sErrorPage = sErrorPage.replaceAll("<br[^>]*>", "\n");
                    sErrorPage = sErrorPage.replaceAll("<[^>]*>", "");

                    boolean isLongResponse = true;
                    // check for Wi-fi

                    if (sErrorPage.length() <= 1000)
                    {
                        int nLines = 1;
                        for (int i = 0; i < sErrorPage.length(); i++)
                        {
                            if (sErrorPage.charAt(i) == '\n')
                            {
                                nLines++;
                                if (nLines >= 10)
                                    break;
                            }
                        }
                        isLongResponse = (nLines >= 10);
                    }

                    if (!isLongResponse)
                    {
                        errorText = "Server:\n" + sErrorPage;
                    } else
                    {
                        // wifi login page
                        setStatusIfUnset(1007);
                        errorText = "Possible Wi-fi sign in.\n";
                        appendConnectionHint();
                    }
                }
            }
        }
        catch (ConnectException e) {
            setStatusIfUnset(STATUS_ERROR_CONNECTION);
        }
        catch (SocketTimeoutException e) {
            setStatusIfUnset(STATUS_ERROR_TIMEOUT);
        }
        catch (UnknownHostException e) {
            setStatusIfUnset(STATUS_ERROR_UNKNOWN_HOST);
        }
        catch (SocketException e) {
            setStatusIfUnset(STATUS_ERROR_SOCKET);
        }
        catch (SSLException e) {
            setStatusIfUnset(STATUS_ERROR_SSL);
        }
        catch (SecurityException e) {
            setStatusIfUnset(STATUS_ERROR_SECURITY);
        }
        catch (EOFException e) {
            setStatusIfUnset(STATUS_ERROR_EOF);
        }
        catch (IOException e) {
            e.printStackTrace();

            if (!isCancelled())
            {
                String msg = e.getMessage();
                if (msg == null || !msg.contains("unexpected end of stream"))
                    UApp.reportException(e, false);
            }

            setStatusIfUnset(1100);
            if (statusCode == 1100)
            {
                String sMessage = e.getMessage();
                if (!CommonUtils.isNullOrEmpty(sMessage))
                    errorText = "Error: " + statusCode + "\n" + sMessage;
            }
		} catch (Exception e)
		{
            // an interruption caused by cancel is not reported
            if (!(e instanceof InterruptedException) || statusCode != STATUS_ERROR_CANCELLED)
            {
                e.printStackTrace();

                if (!isCancelled())
                    UApp.reportException(e, false);

                setStatusIfUnset(1005);
            }
		} finally
		{
            // Cleanup runs on every path, including the early returns for cancellation.
            if (stream != null)
			{
				try
				{
					stream.close();
				} catch (Exception e) {}
			}

			if (connection != null)
			{
				try {
					connection.disconnect();
				} catch (Exception e) {}

				connection = null;
			}
		}
	}
	
	public final LenientHostnameVerifier hostnameVerifier = new LenientHostnameVerifier(1);

	public final boolean isCancelled()
	{
		return statusCode == STATUS_ERROR_CANCELLED;
	}

	public final void postResult()
	{
		if (finished || globalCancel)
			return ;

		handler.post(new ConnectionTask(this, 1));
	}
	
	/**
	 * Only the first code written after reset (from 1000) takes effect; later calls in the same
	 * attempt are ignored.
	 */
	public final synchronized void setStatusIfUnset(int code)
	{
		if (statusCode == STATUS_ERROR_UNEXPECTED)
		{
			statusCode = code;
        }
	}

    /**
     * Appends the browser advice to errorText via IndexUtil.appendPair, then the static
     * errorDetail if it is present.
     */
    public final void appendConnectionHint()
    {
        errorText = IndexUtil.appendPair(new StringBuilder(), errorText,
                "Please check connection in your browser");
        if (!CommonUtils.isNullOrEmpty(errorDetail))
            errorText += ":\n" + errorDetail;
    }
	
	/**
	 * Retries only on 1103 or 408, for at most 3 attempts and about 2 seconds, sleeping 250 ms
	 * between them. Example: three ConnectExceptions make i reach 1, 2, then 3, so the loop stops
	 * after the third execute. Then postResult runs.
	 */
	@Override
	public final void run()
	{
		long nEndTime = System.currentTimeMillis() + 2000;
		int i = 0;
		for(;;)
		{
			execute();
			if (statusCode != STATUS_ERROR_CONNECTION && statusCode != STATUS_ERROR_TEMPORARY)
				break;
            i++;
            if (i >= 3 || System.currentTimeMillis() > nEndTime)
				break;

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // immediate return
                break;
            }
		}

		postResult();
	}

    /**
     * Returns a multipart boundary that does not occur in the given body
     */
    public static String makeBoundary(byte[] body)
    {
        String b = "xLBNqaM8vfLOaDTI";
        {
            byte[] bBoundary = b.getBytes();
            int bbl = bBoundary.length;

            int count = body.length;
            int len = count;
            int start = -1, k = 0;

            // A naive scan: k counts matched boundary bytes. On a mismatch, i -= k with the loop's
            // i++ restarts one byte after where the partial match began. Example: a partial match
            // from index 5 failing at index 8 resumes at index 6.
            for (int i = 0; i < len; i++)
            {
                if (bBoundary[k] == body[i])
                {
                    k++;
                    if (k == bbl)
                    {
                        start = i - bbl + 1;
                        break;
                    }
                } else
                {
                    i -= k;
                    k = 0;
                }
            }

            // Each round appends one random letter A–Z and rescans the whole body, repeating until
            // the longer boundary is absent, so the result never occurs in the body.
            for (; start >= 0; )
            {
                // found in body - extend boundary
                b = new StringBuilder(b).append((char)(UApp.instance.random.nextInt(26) + 'A')).toString(); // append A-Z
                bBoundary = b.getBytes();
                bbl = bBoundary.length;
                len = count;

                start = -1;
                k = 0;

                for (int i = 0; i < len; i++)
                {
                    if (bBoundary[k] == body[i])
                    {
                        k++;
                        if (k == bbl)
                        {
                            start = i - bbl + 1;
                            break;
                        }
                    } else
                    {
                        i -= k;
                        k = 0;
                    }
                }
            }
        }

        return b;
    }


}
