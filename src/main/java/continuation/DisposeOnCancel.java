/*
 * A cancellation handler that disposes the given handle when called. invoke casts its argument to
 * Throwable, forwards it to handle and returns Unit.INSTANCE.
 */
package continuation;

import continuation.lang.Unit;

final class DisposeOnCancel extends CancelHandler {
    private final ContinuationHandle continuation;
    public DisposeOnCancel(ContinuationHandle handle) {
        this.continuation = handle;
    }
    @Override
    public void handle(Throwable cause) {
        continuation.dispose();
    }
    @Override
    public Object invoke(Object cause){
        handle((Throwable) cause);
        return Unit.INSTANCE;
    }
    @Override
    public String toString(){
        return ("DisposeOnCancel[" + continuation + "]");
    }
}
