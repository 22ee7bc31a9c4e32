package unnamed

import kotlin.coroutines.coroutineContext

/**
 * Collects [upstream] and then runs [onError] with the failure, or with null when
 * the upstream finished normally.
 */
class ErrorHandlingFlow(
    @JvmField val upstream: FlowData,
    @JvmField val onError: suspend Emitter.(Throwable?) -> Unit,
) : FlowData {
    override suspend fun collect(x: Emitter) {
        try {
            upstream.collect(x)
        } catch (e: Throwable) {
            FlowActions.runSafely(ThrowingEmitter(e), onError, e)
            throw e
        }
        val wm = SafeEmitter(x, coroutineContext)
        try {
            wm.onError(null)
        } finally {
            wm.releaseIntercepted()
        }
    }
}
