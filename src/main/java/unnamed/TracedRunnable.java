/*
 * Runnable that runs a delegate inside a trace section labeled by mode and traceName. The section
 * is closed whether the delegate returns normally or throws.
 */
package unnamed;

import android.os.Trace;

public final class TracedRunnable implements Runnable {
    public final Runnable delegate;
    public final String traceName;
    public final int mode; // 0 = CronetUploadDataStream#postTaskToExecutor; other = JavaUrlRequest.AsyncUrlRequestCallback#executeOnUserExecutor

    public TracedRunnable(final String traceName, final Runnable delegate, final int mode) {
        super();
        this.mode = mode;
        this.traceName = traceName;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        // Mode 0 uses the upload-stream label, and any other value, such as 1, uses the
        // URL-request callback label.
        switch (mode) {
            case 0:
                TraceSections.begin("CronetUploadDataStream#postTaskToExecutor " + traceName + " running callback");
                try {
                    delegate.run();
                } catch (Throwable e) {
                    try {
                        Trace.endSection();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                    throw e;
                }
                // Ended here only on normal return; the catch block has already ended the section
                // on failure, so it is never ended twice.
                Trace.endSection();
                return;
            default:
                TraceSections.begin("Cronet JavaUrlRequest.AsyncUrlRequestCallback#executeOnUserExecutor " + traceName + " running callback");
                try {
                    delegate.run();
                } catch (Throwable e) {
                    try {
                        Trace.endSection();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                    throw e;
                }
                Trace.endSection();
        }
    }
}
