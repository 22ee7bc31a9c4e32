package org.chromium.net;

import java.io.IOException;
import java.nio.ByteBuffer;

// Stand-in for Cronet's public API (org.chromium.net, served only as an AAR): a request and its callback, as the mixed
// classes use them.
public abstract class UrlRequest {
    public abstract void start();

    public abstract void cancel();

    /** What a request tells its user, step by step. */
    public abstract static class Callback {
        public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl);

        public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info);

        public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws IOException;

        public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

        public abstract void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error);

        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        }
    }
}
