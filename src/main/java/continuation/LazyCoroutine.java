/*
 * Turns the block into a delegate continuation with createCoroutine at construction. That delegate
 * is handed to startCoroutineCancellable, together with this instance, only when onStart is
 * called.
 */
package continuation;

import continuation.start.CancellableKt;
import continuation.coroutines.Continuation;
import continuation.coroutines.CoroutineContext;
import continuation.intrinsics.IntrinsicsKt;
import continuation.functions.SuspendBlock;

final class LazyCoroutine extends AbstractLazyCoroutine {
    private final Continuation delegate;

    public LazyCoroutine(CoroutineContext parent, SuspendBlock block) {
        super(parent, false);
        delegate = IntrinsicsKt.createCoroutine(block, this, this);
    }
    @Override
    protected void onStart() {
        CancellableKt.startCoroutineCancellable(delegate, this);
    }
}
