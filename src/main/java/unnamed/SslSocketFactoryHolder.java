/*
 * Socket adapter whose matchesSocket answers false for every socket and whose createParams returns
 * a new DefaultTlsAdapter on each call.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public final class SslSocketFactoryHolder implements SslSocketAdapter {
    @Override
    public final boolean matchesSocket(SSLSocket socket) {
        boolean supported = TlsSupport.isSupported;
        return false;
    }

    @Override
    public final TlsAdapter createParams(SSLSocket socket) {
        return new DefaultTlsAdapter();
    }
}
