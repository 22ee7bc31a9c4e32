/*
 * Pairs a test of whether an adapter applies to an SSLSocket with building SocketParams for that
 * socket.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public interface SslSocketAdapter {
    boolean matchesSocket(SSLSocket sslSocket);

    SocketParams createParams(SSLSocket sslSocket) throws NoSuchMethodException;
}
