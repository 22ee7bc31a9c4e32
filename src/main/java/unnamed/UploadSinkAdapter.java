/*
 * Wraps an android.net.http UploadDataSink so it can stand in for the Chromium org.chromium.net
 * UploadDataSink. Each of the four callbacks passes its argument unchanged to delegate.
 */
package unnamed;

import org.chromium.net.UploadDataSink;

public final class UploadSinkAdapter extends UploadDataSink {
    /**
     * Receives every callback; if it is null, each callback throws.
     */
    public final android.net.http.UploadDataSink delegate;

    public UploadSinkAdapter(android.net.http.UploadDataSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onReadError(Exception exception) {
        delegate.onReadError(exception);
    }

    @Override
    public final void onReadSucceeded(boolean endOfChunked) {
        delegate.onReadSucceeded(endOfChunked);
    }

    @Override
    public final void onRewindError(Exception exception) {
        delegate.onRewindError(exception);
    }

    @Override
    public final void onRewindSucceeded() {
        delegate.onRewindSucceeded();
    }
}
