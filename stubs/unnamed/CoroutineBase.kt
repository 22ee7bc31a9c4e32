package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by CancellableJobNode and by 1 library file that nothing calls; members as their callers use them.
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * The job part of a coroutine (kotlinx's AbstractCoroutine as the producer scope uses it): an element of its context, and a
 * kotlinx Job (the real one does the job's state) under TaskJob.KEY.
 */
abstract class CoroutineBase @JvmOverloads constructor(
    parentContext: ServiceContainer? = null,
    active: Boolean = true,
    private val job: CompletableJob = Job(),
) : CoroutineContext.Element, Job by job {
    /** The context the coroutine was started in (its exception handler is looked up there). */
    @JvmField
    val context: CoroutineContextMap? = parentContext as? CoroutineContextMap

    override val key: CoroutineContext.Key<*>
        get() = TaskJob.KEY

    override val isCancelled: Boolean
        get() = job.isCancelled

    override fun cancel(cause: CancellationException?) {
        job.cancel(cause)
    }

    open fun cancellationMessage(): String = "Job was cancelled"

    /** Cancels the job with cause (a CancellationException as it is, any other as its message). */
    open fun cancelInternal(cause: Throwable?) {
        job.cancel(cause as? CancellationException ?: CancellationException(cause?.message))
    }

    /** Runs the coroutine's body (a lazily started coroutine). */
    open fun resumeBody() {
    }

    /** Completes the job with the body's result: a FailureResult completes it exceptionally. */
    open fun resumeWith(result: Any?) {
        if (result is FailureResult && result.exception != null) job.completeExceptionally(result.exception) else job.complete()
    }
}
