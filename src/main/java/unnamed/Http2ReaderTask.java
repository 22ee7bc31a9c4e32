/*
 * Runs a connection's frame-reading loop and always hands the outcome to the handler. It gets the
 * preface first, then reads frames until the reader reports no more. A clean end closes with
 * NO_ERROR and CANCEL, and an IOException closes with PROTOCOL_ERROR.
 */
package unnamed;

import java.io.IOException;

public final class Http2ReaderTask implements Supplier {
    public final FrameReader source;
    public final ReaderHandler handler;

    // Reads frames until the input ends, then closes the connection with matching error codes.
    @Override
    public Object invoke() {
        ErrorCode connectionErrorCode = ErrorCode.INTERNAL_ERROR;
        ErrorCode streamErrorCode = ErrorCode.INTERNAL_ERROR;
        IOException errorException = null;
        try {
            // A first call that reports no frame is turned into an IOException, so it gets
            // protocol-error handling.
            if (!this.source.nextFrame(true, this)) {
                throw new IOException("Required SETTINGS preface not received");
            }
            while (this.source.nextFrame(false, this)) {
            }
            connectionErrorCode = ErrorCode.NO_ERROR;
            streamErrorCode = ErrorCode.CANCEL;
        } catch (IOException e) {
            errorException = e;
            connectionErrorCode = ErrorCode.PROTOCOL_ERROR;
            streamErrorCode = ErrorCode.PROTOCOL_ERROR;
        } finally {
            // Runs on every exit; an unchecked exception leaves both codes at INTERNAL_ERROR with
            // a null exception.
            this.handler.close(connectionErrorCode, streamErrorCode, errorException);
            Util.closeQuietly(this.source);
        }

        return UnitValue.INSTANCE;
    }

    public Http2ReaderTask(final ReaderHandler handler, final FrameReader source) {
        this.handler = handler;
        this.source = source;
    }
}
