/*
 * Completion handler for one child job of a ContinuationGroup. A failing child resumes the shared
 * continuation with its error. Each successful child counts down the group's pending counter, and
 * the one that reaches zero resumes the continuation with every child's result, in the order of
 * the group's jobs array. The disposer lives in a volatile field that is read through Unsafe at an
 * offset computed once.
 */
package unnamed;

import java.util.ArrayList;

public final class DisposeOnCancelHandler extends DisposableBase {
    public static final long DISPOSER_OFFSET;
    private volatile Object _disposer$volatile;
    public Cancellable disposeHandle;
    public final ContinuationGroup parent;

    public final ak continuation;

    public DisposeOnCancelHandler(ContinuationGroup continuationGroup, ak continuation) {
        this.parent = continuationGroup;
        this.continuation = continuation;
    }

    static {
        try {
            // The offset is resolved once at class load so that onCompletion can do its volatile
            // read; any lookup failure is rethrown unchanged and aborts class initialization.
            DISPOSER_OFFSET = UnsafeHolder.UNSAFE.objectFieldOffset(DisposeOnCancelHandler.class.getDeclaredField("_disposer$volatile"));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final boolean isCancellable() {
        return false;
    }

    @Override
    public final void onCompletion(Throwable th) {
        ak continuation = this.continuation;
        if (th != null) {
            // A non-null token means this call won the completion, so only that failing child
            // finishes the resume and disposes the registered node; later failures are dropped.
            StatusCode token = continuation.tryComplete(new ExceptionResult(th, false), null);
            if (token != null) {
                continuation.finishResume(token);
                DisposeNode disposeNode = (DisposeNode) UnsafeHolder.UNSAFE.getObjectVolatile(this, DISPOSER_OFFSET);
                if (disposeNode != null) {
                    disposeNode.dispose();
                    return;
                }
                return;
            }
            return;
        }
        // The last child to finish resumes the continuation with all results.
        if (ContinuationGroup.pendingCount.decrementAndGet(this.parent) == 0) {
            ChildJob[] children = this.parent.jobs;
            ArrayList arrayList = new ArrayList(children.length);
            for (ChildJob child : children) {
                arrayList.add(child.getResult());
            }
            continuation.resumeWith(arrayList);
        }
    }

    /**
     * The generic cast lets a checked Throwable leave the static initializer without being
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
