/*
 * Wraps another Cronet UrlRequest.Callback and passes each of its six lifecycle callbacks to that
 * delegate with the same arguments. This lets it stand wherever a Callback subclass instance is
 * needed. It keeps no state beyond the delegate.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.chromium.net.CronetException;

public final class CronetCallbackDelegate extends org.chromium.net.UrlRequest.Callback {

    /**
     * Target of every forwarded call; it is not null-checked, so a null delegate fails with a
     * NullPointerException on the first callback.
     */
    public final org.chromium.net.UrlRequest.Callback delegate;

    public CronetCallbackDelegate(final org.chromium.net.UrlRequest.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onRedirectReceived(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info, String newLocationUrl)
    {
        delegate.onRedirectReceived(request, info, newLocationUrl);
    }

    @Override
    public final void onResponseStarted(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info)
    {
        delegate.onResponseStarted(request, info);
    }

    @Override
    public final void onReadCompleted(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info, ByteBuffer byteBuffer) throws IOException
    {
        // Declares IOException so the delegate's exception passes through unchanged.
        delegate.onReadCompleted(request, info, byteBuffer);
    }

    @Override
    public final void onSucceeded(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info)
    {
        delegate.onSucceeded(request, info);
    }

    @Override
    public final void onFailed(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info, CronetException e)
    {
        delegate.onFailed(request, info, e);
    }

    @Override
    public final void onCanceled(org.chromium.net.UrlRequest request, org.chromium.net.UrlResponseInfo info)
    {
        delegate.onCanceled(request, info);
    }
}
