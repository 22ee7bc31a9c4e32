package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase; members as their callers use them.
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Resumes the caller's continuation, reporting the given context (a stack frame of withContext). */
class FrameContinuation<T>(@JvmField val completion: Continuation<T>, override val context: CoroutineContext) : Continuation<T> {
    override fun resumeWith(result: kotlin.Result<T>) {
        completion.resumeWith(result)
    }
}
