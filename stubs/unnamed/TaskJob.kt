package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase and by stand-ins CoroutineBase, JobKey; members as their callers use them.
import kotlin.coroutines.CoroutineContext

/** The context key of a coroutine's job (kotlinx's Job.Key). */
object TaskJob {
    @JvmField
    val KEY: CoroutineContext.Key<CoroutineContext.Element> = object : CoroutineContext.Key<CoroutineContext.Element> {}
}
