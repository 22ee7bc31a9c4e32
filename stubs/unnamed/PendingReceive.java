package unnamed;

// Stand-in for a renamed kotlinx-coroutines internal (library): the cancellable continuation a suspended channel receive
// (ChannelIterator) waits in. It keeps the value or failure it is resumed with.
public class PendingReceive implements Continuation {
    public final pr delegate;
    public Object result;
    public boolean cancelled;

    public PendingReceive(pr delegate) {
        this.delegate = delegate;
    }

    public static Continuation obtain(pr delegate) {
        return new PendingReceive(delegate);
    }

    public void cancel(Object cause) {
        cancelled = true;
        result = cause;
    }

    public void cleanup() {
    }

    public Object getResult() {
        return result;
    }

    public void onCancelled(RefCountedNode segment, int index) {
        cancelled = true;
    }

    public void resume(Boolean value, Object onCancellation) {
        result = value;
    }

    public void resumeWith(Object value) {
        result = value;
    }
}
