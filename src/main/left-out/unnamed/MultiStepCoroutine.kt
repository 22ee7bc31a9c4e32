/*
 * Implements a set of coroutine bodies in one state machine class. Each instance has four pieces
 * of state: caseIndex chooses its body, captured is fixed at construction, receiver holds either a
 * second fixed value or the invocation argument, and label records where to resume. invoke builds
 * a fresh instance through create or a matching constructor and runs invokeSuspend on it, so the
 * instance invoke is called on only serves as a template. invokeSuspend runs until a callee
 * returns COROUTINE_SUSPENDED, stores the next label first, and continues from that label when
 * resumed with the callee's result. The bodies forward values to flows, channels, preference
 * stores, session settings, ad loaders, the ad inspector and latency tracing.
 */
package unnamed

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup

import ads_mobile_sdk.AdLoadCoordinator
import ads_mobile_sdk.AdLoadException
import ads_mobile_sdk.AdLoaderHost
import ads_mobile_sdk.AdPayload
import ads_mobile_sdk.AdPreloader
import ads_mobile_sdk.AdRequestSpec
import ads_mobile_sdk.AdViewController
import ads_mobile_sdk.ConfigLoader
import ads_mobile_sdk.ErrorReporter
import ads_mobile_sdk.GestureConfig
import ads_mobile_sdk.InspectorLauncher
import ads_mobile_sdk.InspectorSource
import ads_mobile_sdk.JsMessageSender
import ads_mobile_sdk.JsonConverter
import ads_mobile_sdk.JsonMessageHandler
import ads_mobile_sdk.LatencyTracker
import ads_mobile_sdk.LoadError
import ads_mobile_sdk.MobileAdsRuntime
import ads_mobile_sdk.NativeAdSession
import ads_mobile_sdk.OutcomeFailure
import ads_mobile_sdk.OutcomeSuccess
import ads_mobile_sdk.ReplyValue
import ads_mobile_sdk.ResponseInfoData
import ads_mobile_sdk.TraceSpan
import ads_mobile_sdk.WorkerGroup

import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONException
import org.json.JSONObject

/**
 * Several suspend lambdas merged into one class; [caseIndex] selects the body that runs.
 */
class MultiStepCoroutine : SuspendingLambda, TwoArgFunction {

    /**
     * Selects the body that create, invoke and invokeSuspend use. Values 0 to 28 have explicit
     * branches, and any other value runs the final else body, which create and invoke rebuild with
     * index 29.
     */
    val caseIndex: Int
    /**
     * Fixed when the instance is built and carried into every copy create makes. Its type depends
     * on caseIndex, for example a flow source in case 1 or a WorkerGroup in case 27.
     */
    val captured: Any?
    var label: Int = 0
    /**
     * Holds the invocation argument or a second fixed value, depending on caseIndex. Some bodies
     * also reuse it to keep a value across a suspension: case 10 keeps the copied preferences,
     * case 13 the pending action, and the else body the session.
     */
    var receiver: Any? = null

    /**
     * Builds the case 18 body, storing the listener in receiver and the outcome in captured.
     * create and invoke for case 18 pass both back in, so each copy keeps them.
     */
    constructor(completion: Resumable?, listener: AdEventListener?, outcome: Outcome?) : super(2, completion) {
        caseIndex = 18
        receiver = listener
        captured = outcome
    }

    /**
     * Two-value constructor: first goes to receiver and second to captured. Used by the cases
     * whose body needs both values fixed before invocation.
     */
    constructor(first: Any?, second: Any?, completion: Resumable?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        receiver = first
        captured = second
    }

    /**
     * One-value constructor. receiver stays null until create or invoke assigns the invocation
     * argument, or the body itself writes to it.
     */
    constructor(captured: Any?, completion: Resumable?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.captured = captured
    }

    /**
     * Builds the case 27 body and reuses label to carry the worker count until invokeSuspend reads
     * it. Case 27 never suspends, so label is not needed as a resume point there.
     */
    constructor(group: WorkerGroup, count: Int, completion: Resumable?) : super(2, completion) {
        caseIndex = 27
        captured = group
        label = count
    }

    /**
     * Returns a new instance for the same caseIndex bound to completion, choosing the constructor
     * by how the body takes its inputs. Cases that read the invocation argument receive it in
     * receiver. Cases whose values were both fixed copy receiver and captured unchanged and ignore
     * value.
     */
    override fun create(value: Any?, completion: Resumable?): Resumable {
        return when (caseIndex) {
            // These bodies take the invocation argument as receiver, for example the send scope in
            // case 0, the event in case 5 or the parsed settings JSON in case 11.
            0, 1, 2, 3, 5, 10, 11, 14, 15, 23 -> {
                val next = MultiStepCoroutine(captured, completion, caseIndex)
                next.receiver = value
                next
            }
            // Both values were fixed at construction, so value is dropped here.
            4, 6, 7, 8, 9, 12, 16, 17, 19, 20, 21, 22, 24, 25, 26, 28 ->
                MultiStepCoroutine(receiver, captured, completion, caseIndex)
            // Case 13 uses its receiver slot as scratch space for the pending action during its
            // loop, so the argument is not stored.
            13 -> MultiStepCoroutine(captured, completion, 13)
            18 -> MultiStepCoroutine(completion, receiver as AdEventListener?, captured as Outcome?)
            // The worker count travels in label, so it is copied from this instance along with the
            // group; the argument becomes the scope the workers are launched into.
            27 -> {
                val next = MultiStepCoroutine(captured as WorkerGroup, label, completion)
                next.receiver = value
                next
            }
            else -> MultiStepCoroutine(captured, completion, 29)
        }
    }

    /**
     * Entry point used when the lambda is called, where first is the argument and second the
     * completion. Every branch makes a fresh instance at label 0 and runs it straight away with
     * Unit as the initial result. The return value is therefore either the body's result or
     * COROUTINE_SUSPENDED.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        val unit = UnitValue.INSTANCE
        val completion = second as Resumable?
        return when (caseIndex) {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 23, 26 ->
                (create(first, completion) as MultiStepCoroutine).invokeSuspend(unit)
            // Same effect as create for case 15, built inline.
            15 -> {
                val next = MultiStepCoroutine(captured, completion, 15)
                next.receiver = first
                next.invokeSuspend(unit)
            }
            // These cases had both values fixed at construction and ignore first; case 18 likewise
            // uses only its stored listener and outcome.
            16, 17, 19, 20, 21, 22, 24, 25, 28 ->
                MultiStepCoroutine(receiver, captured, completion, caseIndex).invokeSuspend(unit)
            18 -> MultiStepCoroutine(completion, receiver as AdEventListener?, captured as Outcome?).invokeSuspend(unit)
            // Case 27 finishes without suspending, so its result is discarded and Unit is returned
            // directly.
            27 -> {
                (create(first, completion) as MultiStepCoroutine).invokeSuspend(unit)
                unit
            }
            else -> MultiStepCoroutine(captured, completion, 29).invokeSuspend(unit)
        }
    }

    /**
     * Runs the selected body from the step stored in label. Label 0 means a first run. Any other
     * value means this call resumes after a suspension, and result holds the awaited callee's
     * value or failure, which throwIfFailure rethrows before the body continues. An unexpected
     * label raises an illegal state and returns null.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (caseIndex) {
            // Hands the send scope given on invocation to the captured channel flow source and
            // finishes with Unit once the source has finished producing.
            0 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                // Label 1 means the produce call suspended earlier. Resuming only checks the
                // result, because nothing follows that call.
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val scope = receiver as SendScope
                    val source = captured as ChannelFlowSource
                    // label is set before the call so that a later resume continues after it.
                    // Setting it afterwards would make the resume replay the call.
                    label = 1
                    if (source.produceInto(scope, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Collects the captured source into the sink given on invocation, with the same
            // single-step pattern as case 0.
            1 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val sink = receiver as FlowSink
                    val source = captured as FlowSource
                    label = 1
                    if (source.collectInto(sink, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Sends Unit to the captured target and wraps the outcome in a ChannelOutcome instead
            // of throwing. A failure raised before suspension or delivered on resume becomes a
            // ChannelFailure holding the exception; otherwise the outcome holds Unit.
            2 -> {
                var unit: Any = UnitValue.INSTANCE
                val suspended = SuspendState.COROUTINE_SUSPENDED
                val outcome: Any
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the failure is read from result; catching it here lets the error
                    // be returned as a value.
                    outcome = try {
                        ResultChecks.throwIfFailure(result)
                        unit
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    val target = captured as SendTarget
                    outcome = try {
                        label = 1
                        // If the send suspends, the outcome is computed on resume at label 1.
                        if (target.sendValue(this, unit) === suspended) return suspended
                        unit
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                }
                // Example: if sendValue throws an exception e, the body returns
                // ChannelOutcome(ChannelFailure(e)); if it completes, the body returns
                // ChannelOutcome(Unit).
                if (outcome is FailureResult) {
                    val e = FailureResults.exceptionOf(outcome)
                    unit = ChannelFailure(e)
                }
                return ChannelOutcome(unit)
            }
            // Passes the captured item list and the invocation context to the shared processor
            // held by ProcessorHolder.
            3 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val context = receiver as ProcessContext
                    val processor = ProcessorHolder.processor
                    val items = captured as List<*>
                    label = 1
                    if (processor.process(items, context, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Calls the receiver function with the holder's value and returns whatever it
            // produces, including COROUTINE_SUSPENDED. On resume, the callee's result becomes the
            // body's result.
            4 -> {
                var output: Any? = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwIfFailure(result)
                        output = result
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        output = null
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    val function = receiver as TwoArgFunction
                    val value = (captured as ValueHolder).value
                    label = 1
                    val next = function.invoke(value, this)
                    // output starts as the suspension marker. It keeps the marker when the callee
                    // suspends and otherwise takes the callee's value, and either one is returned.
                    if (next !== output) {
                        output = next
                    }
                }
                return output
            }
            // Forwards the invocation event to the captured handler.
            5 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val event = receiver as HandlerEvent
                    val handler = captured as EventHandler
                    label = 1
                    if (handler.handle(event, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Decides whether to listen to app lifecycle events in up to two suspending steps:
            // label 1 awaits the registered subscribers and label 2 awaits a settings refresh.
            // Resuming at label 2 skips straight to reading the enabled flags.
            6 -> {
                val starter = receiver as SessionsStarter
                val settings = starter.settings
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label == 2) {
                    ResultChecks.throwIfFailure(result)
                } else {
                    val subscribers: Any?
                    if (label != 0) {
                        if (label != 1) {
                            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultChecks.throwIfFailure(result)
                        subscribers = result
                    } else {
                        ResultChecks.throwIfFailure(result)
                        val registry = SubscriberRegistry.INSTANCE
                        label = 1
                        // registeredSubscribers returns either the map or the suspension marker;
                        // on resume the map arrives through result.
                        subscribers = registry.registeredSubscribers(this)
                        if (subscribers === suspended) return suspended
                    }
                    // At least one subscriber must have data collection enabled. With an empty
                    // map, any returns false and the body ends without refreshing settings or
                    // registering a callback.
                    val anyCollecting = (subscribers as Map<*, *>).values.any {
                        (it as SubscriberEntry).subscriber.isDataCollectionEnabled()
                    }
                    if (!anyCollecting) {
                        Log.d("FirebaseSessions",
                            "No Sessions subscribers. Not listening to lifecycle events.")
                        return UnitValue.INSTANCE
                    }
                    label = 2
                    // Settings are refreshed before the enabled flags are read, so the decision
                    // below uses the refreshed values.
                    if (settings.updateSettings(this) === suspended) return suspended
                }
                // Local overrides take precedence over remote settings, and sessions stay enabled
                // when neither sets a value. For example, local null and remote false gives false,
                // while local true and remote false gives true.
                var enabled = true
                val localEnabled: Boolean? = settings.localOverrides.sessionsEnabled()
                if (localEnabled != null) {
                    enabled = localEnabled
                } else {
                    val remoteEnabled: Boolean? = settings.remoteSettings.sessionsEnabled()
                    if (remoteEnabled != null) {
                        enabled = remoteEnabled
                    }
                }
                if (!enabled) {
                    Log.d("FirebaseSessions",
                        "Sessions SDK disabled. Not listening to lifecycle events.")
                } else {
                    val app = starter.app
                    val callback = LifecycleCallback(29)
                    app.checkNotDeleted()
                    app.lifecycleListeners.add(callback)
                }
                return UnitValue.INSTANCE
            }
            // Collects the shared source into the collector. In IMMEDIATE start mode, collection
            // begins at once at label 1. Otherwise the body first waits at label 2 for awaitFirst
            // on the collector's subscription count to complete, then collects at label 3.
            7 -> {
                val unit = UnitValue.INSTANCE
                val source = receiver as SharedSource
                val collector = captured as SubscriptionCollector
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwIfFailure(result)
                        return unit
                    }
                    if (label != 2) {
                        // Labels 3 and 4 both mean a collection call has already finished, so
                        // resuming only returns Unit; this body itself only sets label 3.
                        if (label != 3 && label != 4) {
                            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultChecks.throwIfFailure(result)
                        return unit
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    if (StartModes.current === StartModes.IMMEDIATE) {
                        label = 1
                        if (source.collect(collector, this) === suspended) return suspended
                        return unit
                    }
                    // The subscription count flow is created lazily under the collector's lock, so
                    // concurrent callers share one instance. It is seeded through tryEmit with the
                    // collector's initial count and uses the drop-oldest overflow policy.
                    val count = synchronized(collector) {
                        var flow = collector.subscriptionCount
                        if (flow == null) {
                            val initial = collector.initialCount
                            val policy = OverflowPolicy.DROP_OLDEST
                            flow = BufferedFlow(1, Int.MAX_VALUE, policy)
                            flow.tryEmit(initial)
                            collector.subscriptionCount = flow
                        }
                        flow
                    }
                    val predicate = FirstMatchPredicate(2, null)
                    label = 2
                    if (FlowOps.awaitFirst(count, predicate, this) === suspended) return suspended
                }
                // Reached both when awaitFirst returns directly and after resuming at label 2.
                label = 3
                if (source.collect(collector, this) === suspended) return suspended
                return unit
            }
            // Runs an edit on the preference storage while its editing flag is set, and refuses
            // nested edits. The flag is cleared on every exit path after it is set: a normal
            // return, a failure on resume, a failure while starting the update, or a failed cast
            // of the result.
            8 -> {
                val storage = receiver as PreferencesStorage
                val editing = storage.editing
                val suspended = SuspendState.COROUTINE_SUSPENDED
                val updated: Any?
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    updated = try {
                        ResultChecks.throwIfFailure(result)
                        result
                    } catch (e: Throwable) {
                        editing.set(false)
                        throw e
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    // current is true only while another edit on the same storage is running, so a
                    // nested call ends here with an illegal state.
                    val current = editing.get()
                    val inEdit = true
                    if (Checks.areEqualValues(current, inEdit)) {
                        Failures.illegalState("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        return null
                    }
                    // The flag is set before the store update begins, so an edit() called from
                    // inside the action sees true.
                    editing.set(inEdit)
                    updated = try {
                        val store = storage.dataStore
                        val action = captured as SuspendAction
                        val transform = EditTransform(action, null, 2)
                        label = 1
                        // The update transform is a case 10 instance wrapping the edit action, and
                        // the data store calls it with the current preferences.
                        val next = store.updateData(MultiStepCoroutine(transform, null, 10), this)
                        if (next === suspended) return suspended
                        next
                    } catch (e: Throwable) {
                        editing.set(false)
                        throw e
                    }
                }
                // The cast is guarded so that even a wrong result type clears the flag before the
                // error propagates.
                val prefs = try {
                    updated as MutablePrefs
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                editing.set(false)
                return prefs
            }
            // Asks the request's handler to open the captured Uri.
            9 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val handler = (receiver as UriRequest).handler
                    val uri = captured as Uri
                    label = 1
                    if (handler.open(uri, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Copies the current preferences into a new LinkedHashMap, so the edit transform works
            // on a new map rather than the one asMap returned. It then calls the transform with
            // that copy and returns the copy.
            10 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                var output: Any? = null
                if (label != 0) {
                    if (label == 1) {
                        output = receiver as MutablePrefs
                        ResultChecks.throwIfFailure(result)
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    val map = (receiver as MutablePrefs).asMap()
                    val copy = LinkedHashMap<Any?, Any?>(map)
                    val prefs = MutablePrefs(copy, false)
                    output = prefs
                    val transform = captured as EditTransform
                    // The copy is kept in receiver so that a resume at label 1 can return it.
                    receiver = prefs
                    label = 1
                    transform.invoke(prefs, this)
                    if ((UnitValue.INSTANCE as Any) === suspended) {
                        output = suspended
                    }
                }
                return output
            }
            // Parses the fetched settings JSON into a SessionConfigs record and writes it to the
            // settings cache. Each of the four fields is optional and stays null when its key is
            // absent. If the app_quality object is missing, all four stay null.
            11 -> {
                val settings = captured as RemoteSettings
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val json = receiver as JSONObject
                    Log.d("FirebaseSessions", "Fetched settings: " + json)
                    var sessionsEnabled: Boolean? = null
                    var samplingRate: Double? = null
                    var sessionTimeout: Int? = null
                    var cacheDuration: Int? = null
                    if (json.has("app_quality")) {
                        val appQuality = json.get("app_quality") as JSONObject
                        // A JSONException while reading a field is logged and stops further
                        // parsing. Fields read before it keep their values, and later ones stay
                        // null.
                        try {
                            sessionsEnabled = if (appQuality.has("sessions_enabled"))
                                appQuality.get("sessions_enabled") as Boolean else null
                            samplingRate = if (appQuality.has("sampling_rate"))
                                appQuality.get("sampling_rate") as Double else null
                            sessionTimeout = if (appQuality.has("session_timeout_seconds"))
                                appQuality.get("session_timeout_seconds") as Int else null
                            if (appQuality.has("cache_duration")) {
                                cacheDuration = appQuality.get("cache_duration") as Int
                            }
                        } catch (e: JSONException) {
                            Log.e("FirebaseSessions", "Error parsing the configs remotely fetched: ", e)
                        }
                    }
                    val cache = settings.cache
                    // Without a cache_duration key the default duration is used. The current time
                    // in epoch milliseconds is stored alongside it as the fetch time.
                    val duration = cacheDuration ?: RemoteSettings.DEFAULT_CACHE_DURATION
                    val fetchedAt = Clocks.now().epochMillis
                    val configs = SessionConfigs(sessionsEnabled, samplingRate, sessionTimeout, duration, fetchedAt)
                    label = 1
                    if (cache.update(configs, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Updates the session data store when the app is foregrounded. If the update fails,
            // the failure is logged. If the current session has also expired, a new session is
            // generated, published in the background, and announced with reason FALLBACK at label
            // 2.
            12 -> {
                val session = captured as SessionState
                val repository = receiver as SessionRepository
                val suspended = SuspendState.COROUTINE_SUSPENDED
                var failure: Exception? = null
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            ResultChecks.throwIfFailure(result)
                            return UnitValue.INSTANCE
                        }
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A failure delivered on resume is caught the same way as one raised before
                    // suspension, so both paths reach the same fallback handling.
                    try {
                        ResultChecks.throwIfFailure(result)
                    } catch (e: Exception) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    try {
                        val store = repository.dataStore
                        val task = SessionUpdateTask(repository, null, 1)
                        label = 1
                        if (store.updateData(task, this) === suspended) return suspended
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                if (failure != null) {
                    Log.d("FirebaseSessions",
                        "App foregrounded, failed to update data. Message: " + failure.message)
                    // A failed update replaces the session only when isExpired reports it expired;
                    // otherwise the current session is left as it is.
                    if (repository.isExpired(session)) {
                        val details = repository.generator.generateNew(session.details)
                        // The new details are stored as the current session before they are
                        // published and announced.
                        repository.currentSession = SessionState.copyWith(session, details, null, null, 4)
                        val publisher = repository.publisher
                        Launcher.launch(ScopeFactory.create(publisher.backgroundContext), null,
                            PublishTask(publisher, details, null), 3)
                        val sessionId = details.sessionId
                        val reason = SessionUpdateReason.FALLBACK
                        label = 2
                        // After the notification the body resumes at label 2 and returns Unit.
                        if (repository.notifySessionChanged(sessionId, reason, this) === suspended) return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Worker loop over the pool's message channel. Each iteration checks that the pool
            // scope is still active, receives a message at label 1, then runs the pool action on
            // it at label 2. The shared active counter is decremented after each handled message,
            // and the body returns Unit once the counter reaches zero. Otherwise it keeps
            // receiving until a call suspends and hands control back.
            13 -> {
                val pool = captured as WorkerPool
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultChecks.throwIfFailure(result)
                    } else {
                        // Resuming at label 1 means receive suspended. The action was parked in
                        // receiver before that call, and result is the received message.
                        val action: TwoArgFunction = receiver as MultiStepCoroutine
                        ResultChecks.throwIfFailure(result)
                        receiver = null
                        label = 2
                        if (action.invoke(result, this) === suspended) return suspended
                    }
                    // This is the path after a suspended action resumes, and only now does the
                    // message count as handled. At zero the body ends instead of looping.
                    if (((pool.activeCount as CounterHolder).counter as AtomicInteger).decrementAndGet() == 0) {
                        return UnitValue.INSTANCE
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    // The loop requires a positive counter on its first run; a value of zero or
                    // less fails the check.
                    if (((pool.activeCount as CounterHolder).counter as AtomicInteger).get() <= 0) {
                        Failures.illegalState("Check failed.")
                        return null
                    }
                }
                while (true) {
                    // Checked at the top of every iteration, so a cancelled pool scope stops the
                    // loop before another message is taken.
                    Jobs.ensureActive((pool.scope as Scope).scopeContext())
                    val action: TwoArgFunction = pool.action as MultiStepCoroutine
                    val channel = pool.channel as MessageChannel
                    receiver = action
                    label = 1
                    val message = channel.receive(this)
                    // A suspended receive or action leaves the loop and returns the marker; when
                    // resumed, the body continues at the stored label.
                    if (message === suspended) {
                        break
                    }
                    receiver = null
                    label = 2
                    if (action.invoke(message, this) === suspended) {
                        break
                    }
                    // Example: with a counter of 2, the first handled message leaves 1 and the
                    // loop continues, and the second leaves 0 and the body returns Unit.
                    if (((pool.activeCount as CounterHolder).counter as AtomicInteger).decrementAndGet() == 0) {
                        return UnitValue.INSTANCE
                    }
                }
                return suspended
            }
            // Emits the invocation argument into the captured sink.
            14 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val value = receiver
                    val sink = captured as FlowSink
                    label = 1
                    if (sink.emit(value, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Passes the invocation map to the captured sink's consume.
            15 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val values = receiver as Map<*, *>
                    val sink = captured as SignalSinkImpl
                    label = 1
                    if (sink.consume(values, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Unwraps the reply's value as an AdResponse and hands it to the listener.
            16 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val listener = receiver as AdEventListener
                    val response = (captured as ReplyValue).value as AdResponse
                    label = 1
                    if (listener.onResult(response, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Sends the captured JSON request through the loader's JS bridge. Any exception,
            // whether raised while calling or delivered on resume, is passed to the loader's error
            // reporter under a fixed key instead of being thrown. The response is only cast to
            // Outcome and then dropped.
            17 -> {
                val loader = receiver as ConfigLoader
                val suspended = SuspendState.COROUTINE_SUSPENDED
                var failure: Exception? = null
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        ResultChecks.throwIfFailure(result)
                        result as Outcome
                    } catch (e: Exception) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    try {
                        val bridge = loader.jsBridge
                        val request: JsonNode = captured as JsonObjectNode
                        label = 1
                        val response = bridge.call("google.afma.config.fetchAppSettings", request.toString(), this)
                        if (response === suspended) return suspended
                        response as Outcome
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                if (failure != null) {
                    (loader.errorReporter as ErrorReporter).report("ConfigLoader.maybeTriggerValidation", failure)
                }
                return UnitValue.INSTANCE
            }
            // Like case 16, but tolerates a null listener, in which case it finishes at once. The
            // outcome is cast to OutcomeSuccess and its value to AdResponse.
            18 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val listener = receiver as AdEventListener?
                    if (listener != null) {
                        val response = (captured as OutcomeSuccess).value as AdResponse
                        label = 1
                        if (listener.onResult(response, this) === suspended) return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Fails the host's ad load with a LoadError built from the captured AdLoadException.
            19 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val adLoader: AdLoadCoordinator? = (receiver as AdLoaderHost).adLoader
                    // An unset adLoader raises the uninitialized-property error instead of calling
                    // fail.
                    if (adLoader == null) {
                        Checks.throwUninitialized("adLoader")
                        throw NullPointerException()
                    }
                    val cause = captured as AdLoadException
                    val error = LoadError(cause, 17, null, 4)
                    label = 1
                    if (adLoader.fail(error, null, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Opens the runtime's ad inspector with source API and the captured close listener.
            20 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val inspector = (receiver as MobileAdsRuntime).adInspector.get() as InspectorLauncher
                    val source = InspectorSource.API
                    val listener = captured as OnAdInspectorClosedListener
                    label = 1
                    if (InspectorLauncher.open(inspector, source, listener, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Runs the preload request and maps its outcome to response info. A success with a
            // non-null responseInfo gives the converted ResponseInfoData. A success without one,
            // or any failure, gives null.
            21 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                val response: Any?
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                    response = result
                } else {
                    ResultChecks.throwIfFailure(result)
                    val runner = (receiver as AdPreloader).requestRunner
                    val spec = captured as AdRequestSpec
                    label = 1
                    response = RequestRunner.execute(runner, spec, null, this, 30)
                    if (response === suspended) return suspended
                }
                val outcome = response as Outcome
                var info: Any? = null
                if (outcome is OutcomeSuccess) {
                    val responseInfo = (outcome.value as AdPayload).responseInfo
                    if (responseInfo != null) {
                        info = ResponseInfoData.convert(responseInfo)
                    }
                } else if (outcome !is OutcomeFailure) {
                    Unreachable.noWhenBranchMatched()
                }
                return info
            }
            // Same as case 19, except that the cause wrapped in the LoadError is the captured
            // CancellationException.
            22 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val adLoader: AdLoadCoordinator? = (receiver as AdLoaderHost).adLoader
                    if (adLoader == null) {
                        Checks.throwUninitialized("adLoader")
                        throw NullPointerException()
                    }
                    val cause = captured as CancellationException
                    val error = LoadError(cause, 17, null, 4)
                    label = 1
                    if (adLoader.fail(error, null, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Hands the captured JSON message to the handler given on invocation.
            23 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val handler = receiver as JsonMessageHandler
                    val message = captured as JsonObjectNode
                    label = 1
                    if (handler.handle(message, this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Builds a JSON parameter object holding the gesture config version and dispatches it
            // to the native ad session as an onCustomClickGesture event.
            24 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val params = JsonObjectNode()
                    params.addProperty("version", (captured as GestureConfig).version)
                    val session = receiver as NativeAdSession
                    label = 1
                    if (session.dispatchEvent(params, "onCustomClickGesture", this) === suspended) return suspended
                }
                return UnitValue.INSTANCE
            }
            // Prefetches through the controller's preloader only when the state has a view, its
            // format equals 6 and the ad request has an ad unit id. If any condition fails, the
            // body returns Unit without suspending. hasContainer, passed to prefetch, is true when
            // the captured ViewGroup is non-null.
            25 -> {
                val unit = UnitValue.INSTANCE
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val controller = receiver as AdViewController
                    val hasContainer = (captured as ViewGroup?) != null
                    label = 1
                    val state = controller.state
                    var prefetched: Any? = unit
                    if (state.view != null && state.format == 6) {
                        val adUnitId: String? = controller.adRequest.getAdUnitId()
                        if (adUnitId != null) {
                            val next = controller.preloader.prefetch(adUnitId, this, hasContainer)
                            // Only the suspension marker is kept; any other prefetch result is
                            // dropped, and the body returns Unit.
                            if (next === suspended) {
                                prefetched = next
                            }
                        }
                    }
                    if (prefetched === suspended) return suspended
                }
                return unit
            }
            // Converts the captured JSON node to a JSONObject and sends it. As in case 4, the send
            // result or the suspension marker becomes the body's result.
            26 -> {
                var output: Any? = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwIfFailure(result)
                        output = result
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        output = null
                    }
                } else {
                    ResultChecks.throwIfFailure(result)
                    val sender = receiver as JsMessageSender
                    val message = JsonConverter.toJsonObject(captured as JsonNode)
                    label = 1
                    val sent = sender.send(message, false, this)
                    if (sent !== output) {
                        output = sent
                    }
                }
                return output
            }
            // Launches one worker per index in 0 until label, each running a new WorkerLoop for
            // the group on the group's dispatcher, and stores the launched jobs in group.workers.
            // Example: a count of 3 launches workers for indexes 0, 1 and 2, and a count of 0
            // gives an empty range and an empty list. The initial list capacity only affects
            // allocation, not how many workers start.
            27 -> {
                ResultChecks.throwIfFailure(result)
                val scope = receiver as Scope
                val group = captured as WorkerGroup
                val range = RangeUtils.until(0, label)
                val capacity = CollectionSizes.sizeOrDefault(range, 10)
                val workers = ArrayList<Any?>(capacity)
                val iterator = range.iterator()
                while (true) {
                    // The iterator is stepped by hand: hasNextFlag stays true until the value
                    // equal to last has been taken, and every other step advances nextValue by
                    // step.
                    val steps = iterator as IntStepIterator
                    val hasNext = steps.hasNextFlag
                    if (!hasNext) {
                        break
                    }
                    val value = steps.nextValue
                    // Reaching last clears the flag, so the loop ends after this worker is
                    // launched.
                    if (value == steps.last) {
                        if (!hasNext) {
                            Unreachable.noSuchElement()
                            return null
                        }
                        steps.hasNextFlag = false
                    } else {
                        steps.nextValue = value + steps.step
                    }
                    workers.add(Launcher.launch(scope, group.dispatcher, WorkerLoop(group, null, 8), 2))
                }
                // group.workers is replaced only after every launch has been made.
                group.workers = workers
                return UnitValue.INSTANCE
            }
            // Awaits the runtime's init gate at label 1, then runs the captured action at label 2,
            // so the action starts only after await on the gate has returned.
            28 -> {
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            ResultChecks.throwIfFailure(result)
                            return UnitValue.INSTANCE
                        }
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val gate = (receiver as MobileAdsRuntime).initGate
                    label = 1
                    if (gate.await(this) === suspended) return suspended
                }
                // Reached both when await returns directly and after resuming at label 1.
                val action = captured as SuspendAction
                label = 2
                if (action.invoke(this) === suspended) return suspended
                return UnitValue.INSTANCE
            }
            else -> {
                // Records a latency mark tied to the load start span when one exists. It then
                // makes sure the session has a view load span, starting one only if none is set
                // yet.
                val unit = UnitValue.INSTANCE
                var session = captured as NativeAdSession
                val tracker: LatencyTracker = session.latencyTracker
                val suspended = SuspendState.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            session = receiver as NativeAdSession
                            ResultChecks.throwIfFailure(result)
                            session.viewLoadEvent = result as TraceSpan
                            return unit
                        }
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwIfFailure(result)
                } else {
                    ResultChecks.throwIfFailure(result)
                    val loadStart = session.loadStartEvent
                    if (loadStart != null) {
                        label = 1
                        val spanId = loadStart.id
                        // The mark uses the load start span's id and the current elapsed realtime
                        // as a duration in milliseconds.
                        val recorded = tracker.record("awfllc", spanId,
                            RangeUtils.toDuration(SystemClock.elapsedRealtime(), DurationUnitKind.MILLISECONDS), this)
                        if ((if (recorded !== suspended) unit else recorded) === suspended) return suspended
                    }
                }
                // An existing span is kept and a new one is started only when viewLoadEvent is
                // null, so repeated runs do not replace it.
                var span = session.viewLoadEvent
                if (span == null) {
                    // The session is parked in receiver so that a resume at label 2 can store the
                    // new span on it.
                    receiver = session
                    label = 2
                    val started = LatencyTracker.startSpan(tracker, "native:view_load", this)
                    if (started === suspended) return suspended
                    span = started as TraceSpan
                }
                // When the span was already set, or a new one started without suspending, it is
                // stored here; after a suspension the label 2 branch stores it instead.
                session.viewLoadEvent = span
                return unit
            }
        }
    }
}
