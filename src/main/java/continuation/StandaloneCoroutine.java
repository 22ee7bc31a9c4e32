/*
 * Built like LazyCoroutine, but on AbstractStandaloneCoroutine: the block becomes a delegate
 * continuation at construction, and onStart hands that delegate to startCoroutineCancellable
 * together with this instance.
 */
package continuation;

import continuation.start.CancellableKt;
import continuation.coroutines.Continuation;
import continuation.coroutines.CoroutineContext;
import continuation.intrinsics.IntrinsicsKt;
import continuation.functions.SuspendBlock;

final class StandaloneCoroutine extends AbstractStandaloneCoroutine  {
    private final Continuation delegate;

    public StandaloneCoroutine(CoroutineContext parent, SuspendBlock block) {
        super(parent, false);
        delegate = IntrinsicsKt.createCoroutine(block, this, this);
    }
    @Override
    protected void onStart() {
        CancellableKt.startCoroutineCancellable(delegate, this);
    }
}
