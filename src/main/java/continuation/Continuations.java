/*
 * Factory helpers for CancellableContinuation. The mask overload of create passes a null scope
 * when bit 1 is set. resumeWithResult calls resume or resumeWithException depending on whether
 * Result2 finds an exception in the result.
 */
package continuation;

import continuation.lang.Result2;

public abstract class Continuations {
    /**
     * Создает инстанс CancellableContinuation
     * @param scope родительский scope, может быть null
     * @return instance CancellableContinuation
     */
    public static final CancellableContinuation create(CoroutineScope scope) {
        return new CancellableContinuationImpl(scope);
    }
    public static CancellableContinuation create(CoroutineScope scope, int i, Object obj){
        return create((i & 1) != 0 ? null : scope);
    }
    public static final boolean resumeWithResult(CancellableContinuation cont, Object result) {
        boolean resumed;
        Throwable error = Result2.exceptionOrNull(result);
        if(error == null)
            resumed = cont.resume(result);
        else
            resumed = cont.resumeWithException(error);
        return resumed;
    }
}
