/*
 * Event sink that discards every callback: all handlers have empty bodies and getTimestamp always
 * reports 0, so passing it frames, errors, responses, timeouts, actions or config leaves no trace.
 */
package unnamed;

public final class NoOpEventSink extends CommonUtils {
    @Override
    public final void handleFrame(FrameEvent frameEvent, long time, boolean flag, boolean otherFlag) {
    }

    @Override
    public final void onError(ErrorEvent errorEvent) {
    }

    @Override
    public final void onResponse(ResponseEvent responseEvent) {
    }

    @Override
    public final void onTimeout(long time, TimeoutEvent timeoutEvent) {
    }

    @Override
    public final void scheduleAction(long time, ActionEvent actionEvent, ActionTarget actionTarget, FrameEvent frameEvent) {
    }

    @Override
    public final void setConfig(ByteSource byteSource) {
    }

    @Override
    public final long getTimestamp() {
        return 0L;
    }
}
