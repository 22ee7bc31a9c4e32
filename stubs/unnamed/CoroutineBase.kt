package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) that the mixed classes reach; members as their callers use them.
import kotlin.coroutines.CoroutineContext

/** The job part of a coroutine (kotlinx's JobSupport as the producer scope uses it): an element of its context. */
abstract class CoroutineBase : CoroutineContext.Element {
    override val key: CoroutineContext.Key<*>
        get() = TaskJob.KEY

    open fun isCancelled(): Boolean = false

    open fun cancellationMessage(): String = "Job was cancelled"
}
