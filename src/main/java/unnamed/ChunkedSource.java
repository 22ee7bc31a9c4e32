/*
 * Decodes an HTTP/1.1 chunked response body from the connection's source. Each read either
 * continues the current chunk or, when no chunk is in progress, parses the next hex size line. A
 * zero size ends the body: the trailers are read into the connection, handed to the client's
 * cookie store, and the response is finished. close drains any chunks still unread, or marks the
 * connection unusable when draining does not succeed.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class ChunkedSource extends AbstractSource {
    public final HttpCodec connection;
    public final RequestUrl request;
    public long bytesRemaining;
    public boolean hasMoreChunks;

    public ChunkedSource(HttpCodec connection, RequestUrl request) {
        super(connection);
        this.connection = connection;
        this.request = request;
        this.bytesRemaining = -1L;
        this.hasMoreChunks = true;
    }

    @Override
    public final long read(DataBuffer dest, long maxByteCount) {
        try {
            SourceReader src;
            if (this.closed) {
                StateErrors.illegalState("closed");
                return 0L;
            }
            if (!this.hasMoreChunks) {
                return -1L;
            }

            long toRead;

            src = (SourceReader) connection.source;
            // -1 means no size has been read yet; 0 means the previous chunk's data is used up, so
            // the line break that ends it is consumed before the next size.
            if (bytesRemaining == 0L || bytesRemaining == -1L) {
                if (bytesRemaining != -1L) {
                    src.readLine();
                }
                try {
                    bytesRemaining = src.readHexNumber();
                    String line = CharSequences.trim(src.readLine()).toString();
                    // Only an empty remainder or a ';'-started extension may follow the size.
                    // Example: "1a;name=x" gives 26 bytes, while "1a x" throws ProtocolException.
                    if (bytesRemaining < 0L || (!line.isEmpty() && !line.startsWith(";"))) {
                        throw new ProtocolException("expected chunk size and optional extensions but was \""
                                + bytesRemaining + line + "\"");
                    }
                } catch (NumberFormatException e) {
                    throw new ProtocolException(e.getMessage());
                }
                if (bytesRemaining == 0L) {
                    hasMoreChunks = false;
                    connection.trailers = ((HeadersReader) connection.headersReader).readHeaders();
                    HeaderUtil.receiveHeaders(((HttpClientConfig) connection.client).cookieStore, request,
                            (HeaderList) connection.trailers);
                    finishResponse();
                }
                if (!hasMoreChunks) {
                    return -1L;
                }
            }

            // Asks for at most 8192 bytes and never reads past the chunk end. Example: with 26
            // bytes remaining, 26 is requested.
            toRead = super.read(dest, Math.min(8192L, bytesRemaining));
            // End of stream in the middle of a chunk means the body was cut short, so the
            // connection is marked unusable before the exception is thrown.
            if (toRead == -1L) {
                ((PooledConnection) connection.carrier).markUnusable();
                ProtocolException pe = new ProtocolException("unexpected end of stream");
                finishResponse();
                throw pe;
            } else {
                bytesRemaining -= toRead;
                return toRead;
            }
        } catch (Throwable t) {
            // Lets ProtocolException and any other throwable leave unchanged, without a throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        if (hasMoreChunks) {
            byte[] discarded = IoUtil.EMPTY_BYTES;
            boolean discardedOk;
            try {
                // IoUtil.discard may throw IOException without declaring it.
                if (false) {
                    throw (IOException) null;
                }
                // Tries to read off the chunks still unread so the connection stays usable; a
                // false result or an IOException marks it unusable and finishes the response.
                discardedOk = IoUtil.discard(this, 100);
            } catch (IOException e3) {
                discardedOk = false;
            }
            if (!discardedOk) {
                ((PooledConnection) connection.carrier).markUnusable();
                finishResponse();
            }
        }
        // closed is set even when draining fails, so any later read fails its closed check.
        closed = true;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
