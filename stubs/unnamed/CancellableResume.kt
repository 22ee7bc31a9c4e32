package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase; members as their callers use them.
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A suspension that one close resumes (kotlinx's CancellableContinuationImpl as awaitClose uses it). */
class CancellableResume<T>(@JvmField val resumeMode: Int, @JvmField val delegate: Continuation<T>) : Continuation<T> {
    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: kotlin.Result<T>) {
        delegate.resumeWith(result)
    }

    fun setupCancellation() {
    }

    fun getResult(): Any? = COROUTINE_SUSPENDED
}
