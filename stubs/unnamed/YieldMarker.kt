package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase; members as their callers use them.
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Marks a dispatch made for yield() (kotlinx's YieldContext). */
class YieldMarker(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key) {
    companion object {
        @JvmField
        val KEY: CoroutineContext.Key<YieldMarker> = object : CoroutineContext.Key<YieldMarker> {}
    }
}
