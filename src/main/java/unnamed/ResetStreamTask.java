/*
 * A named jw1 task that, when run, calls i(streamId, errorCode) on the stream's w; an IOException
 * from that call is passed to the stream's a method with PROTOCOL_ERROR as both codes.
 */
package unnamed;

import java.io.IOException;

public final class ResetStreamTask extends jw1 {
    public final jo0 stream;
    public final int streamId;
    public final r70 errorCode;

    public ResetStreamTask(String name, jo0 stream, int streamId, r70 errorCode) {
        super(name, true);
        this.stream = stream;
        this.streamId = streamId;
        this.errorCode = errorCode;
    }

    @Override public final long a() {
        try {
            // lets the compiler accept the IOException handler
            if (false) {
                throw (IOException) null;
            }
            stream.w.i(streamId, errorCode);
        } catch (IOException e) {
            stream.a(r70.PROTOCOL_ERROR, r70.PROTOCOL_ERROR, e);
        }
        // Returns -1 on both the success and the failure path.
        return -1L;
    }
}
