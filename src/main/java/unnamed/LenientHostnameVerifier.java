/*
 * Host name verifier that passes each host and session to HttpsURLConnection's default verifier
 * and returns its answer; kind has no effect on the result.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** Checks a host name the way the platform does. */
public final class LenientHostnameVerifier implements HostnameVerifier {
    public final int kind;

    public LenientHostnameVerifier(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}
