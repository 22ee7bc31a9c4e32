/*
 * Reads the response URL and discards it; nothing else happens.
 */
package unnamed;

import android.net.http.UrlResponseInfo;

public abstract class UrlResponseLogger {

    public static void logUrl(UrlResponseInfo urlResponseInfo) {
        urlResponseInfo.getUrl();
    }
}
