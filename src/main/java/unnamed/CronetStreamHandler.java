/*
 * URL stream handler that forwards both openConnection forms, with and without a proxy, to a
 * CronetUrlRequestContext, so URLs built with this handler get their connections from that
 * context.
 */
package unnamed;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.chromium.net.impl.CronetUrlRequestContext;

public final class CronetStreamHandler extends URLStreamHandler {
    public final CronetUrlRequestContext context;

    public CronetStreamHandler(final CronetUrlRequestContext context) {
        this.context = context;
    }

    @Override
    public final URLConnection openConnection(final URL url) {
        return this.context.openConnection(url);
    }

    @Override
    public final URLConnection openConnection(final URL url, final Proxy proxy) {
        return this.context.openConnection(url, proxy);
    }
}
