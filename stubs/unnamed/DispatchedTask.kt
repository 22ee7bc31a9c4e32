package unnamed

// Stand-in for renamed library internals (kotlin-coroutines) used by AtomicHelperBase; members as their callers use them.
import kotlinx.coroutines.CoroutineDispatcher

/** A continuation queued on a dispatcher (kotlinx's DispatchedContinuation as yield uses it). */
abstract class DispatchedTask : Runnable {
    @JvmField
    var dispatcher: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Unconfined

    @JvmField
    var state: Any? = null

    @JvmField
    var resumeMode: Int = 0
}
