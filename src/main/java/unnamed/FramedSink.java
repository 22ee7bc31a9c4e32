/*
 * Sits between writers and the stream's connection. write fills the local buffer and sends a frame
 * whenever 16384 or more bytes are held, flush sends everything held, and close sends the rest
 * with the end flag. Each frame first claims part of the remaining allowance, writeLimit minus
 * bytesWritten, under the stream's monitor, and then writes outside it.
 */
package unnamed;

import java.io.InterruptedIOException;

/**
 * A {@link ByteSink} that buffers written bytes and passes them on to its stream, waiting while
 * the stream may take no more bytes.
 *
 * <p>This class is not safe for concurrent use.
 */
public final class FramedSink implements ByteSink {
    public final FrameStream stream;
    public final boolean finished;
    public final DataBuffer buffer;
    public boolean closed;

    public FramedSink(final FrameStream stream, boolean finished) {
        this.stream = stream;
        this.finished = finished;
        this.buffer = new DataBuffer();
    }

    @Override
    public final StreamTimeout timeout() {
        return this.stream.writeTimeout;
    }

    /**
     * Sends at most the claimed allowance from the buffer. For example, writeLimit 65535,
     * bytesWritten 60000 and 16384 bytes buffered give a 5535-byte frame.
     */
    public final void emitFrame(final boolean outFinishedOnLastFrame) {
        try {
            long framedBytes;
            synchronized (this.stream) {
                this.stream.writeTimeout.enter();
                try {
                    // Waiting ends when allowance frees up, when this sink is finished or closed,
                    // or when the stream has an error. The write timeout covers only this wait.
                    while (this.stream.bytesWritten >= this.stream.writeLimit && !this.finished && !this.closed && this.stream.errorCode() == null) {
                        try {
                            this.stream.wait(); // Wait until more bytes may be written.
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored before the interrupt is reported as
                            // InterruptedIOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                } finally {
                    this.stream.writeTimeout.exit();
                }
                this.stream.checkWritable();

                framedBytes = Math.min(this.stream.writeLimit - this.stream.bytesWritten, this.buffer.size);
                this.stream.bytesWritten += framedBytes;
            }

            this.stream.writeTimeout.enter();
            try {
                // The end flag is set only when this frame empties the buffer, so a split frame
                // never ends the stream early.
                this.stream.connection.writeData(this.stream.streamId, outFinishedOnLastFrame && framedBytes == this.buffer.size, this.buffer, framedBytes);
            } finally {
                this.stream.writeTimeout.exit();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void flush() {
        byte[] emptyBytes = ByteUtil.EMPTY;
        synchronized (this.stream) {
            this.stream.checkWritable();
        }
        while (this.buffer.size > 0) {
            this.emitFrame(false);
            this.stream.connection.flush();
        }
    }

    @Override
    public final void write(DataBuffer source, final long byteCount) {
        byte[] emptyBytes = ByteUtil.EMPTY;
        this.buffer.write(source, byteCount);
        // Frames go out while at least 16384 bytes are held, so up to 16383 bytes may stay
        // buffered until flush or close.
        while (this.buffer.size >= 16384L) {
            this.emitFrame(false);
        }
    }

    @Override
    public final void close() {
        byte[] emptyBytes = ByteUtil.EMPTY;
        boolean outFinishedOnLastFrame;

        synchronized (this.stream) {
            if (this.closed) {
                return;
            }
            outFinishedOnLastFrame = this.stream.errorCode() == null;
        }

        // If bytes remain, the last frame carries the end flag. With nothing buffered, an empty
        // end frame is sent, but only if the stream had no error.
        if (!this.stream.sink.finished) {
            if (this.buffer.size > 0L) {
                while (this.buffer.size > 0L) {
                    this.emitFrame(true);
                }
            } else if (outFinishedOnLastFrame) {
                this.stream.connection.writeData(this.stream.streamId, true, null, 0L);
            }
        }

        // closed is set under the monitor, which is also where emitFrame's wait loop reads it.
        synchronized (this.stream) {
            this.closed = true;
        }

        this.stream.connection.flush();
        this.stream.cancelIfNeeded();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
