/*
 * Gathers shared helpers for the app: lazy access to the main thread and a main-looper Handler,
 * network and telephony queries that check permissions first, flow terminal operators that end
 * collection early, coroutine exception routing, a descriptor hash, index-range checks, and the
 * statistics dialog. The only state that changes is mainThread and mainHandler, each filled on
 * first read, with mainHandler's creation guarded by monitor. The network helpers call
 * hasPermission before any system service and return -1 or NETWORK_TYPE_UNKNOWN when access is
 * denied. The position checks take their error wording from badPositionIndex.
 */
@file:JvmName("AppHelpers")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import ads_mobile_sdk.gw2
import ads_mobile_sdk.if_
import ads_mobile_sdk.ra

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.ActivityResult

import com.google.android.gms.internal.games_v2.zzfx
import com.mimeno.jcross.R
import com.mimeno.jcross.UApp
import com.mimeno.views.LimitedLinearLayout

import java.lang.reflect.Method
import java.util.Arrays
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.internal.AbortFlowException

var mainThread: Thread? = null
    get() {
        // The main looper's thread is cached on first read, and later reads return the cached
        // value without asking Looper again.
        if (field == null) {
            field = Looper.getMainLooper().thread
        }
        return field
    }
    private set

fun isMainThread(thread: Thread): Boolean {
    // Compares by identity, so only the exact main looper thread object returns true.
    return thread === mainThread
}

fun checkNotNull(e: Exception?) {
    // A null argument throws zzfx with a fixed message, and a non-null argument returns with no
    // effect.
    if (e == null) {
        val args: Array<out Any?> = emptyArray<Any?>()
        throw zzfx(CoreUtils.format("expected a non-null reference", args))
    }
}

// Lazily created with double-checked locking on monitor
@Volatile
var mainHandler: Handler? = null
    get() {
        if (field == null) {
            synchronized(monitor) {
                if (field == null) {
                    // A Handler bound to the main looper runs its posted work on the main thread,
                    // whichever thread created it.
                    val mainLooper = Looper.getMainLooper()
                    field = Handler(mainLooper)
                }
            }
        }
        return field
    }

var cachedMethod: Method? = null

val cache = BoundedCache(25)

val pool = ObjectPool(14)

val typeMap = TypeMap(MappedSource::class.java, MappedTarget::class.java, MappingFunction(9))

val lock = LockHolder(2)

/**
 * This is the lock object for mainHandler's synchronized creation block.
 */
val monitor = Any()

var initialized: Boolean = false


fun hasPermission(context: Context, permission: String): Boolean {
    // Returns false for any result other than PERMISSION_GRANTED.
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

fun getNetworkDetailedState(context: Context): Int {
    // Without ACCESS_NETWORK_STATE it returns -1 before the system service is touched.
    if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
        return -1
    }

    // The !! throws NullPointerException if the system does not provide the service.
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val networkInfo = connectivityManager.activeNetworkInfo
    if (networkInfo != null) {
        // Returns the ordinal of the active network's DetailedState, or -1 when there is no active
        // network.
        return networkInfo.detailedState.ordinal
    }
    return -1
}

fun getPhoneNetworkType(context: Context): Int {
    // On API 33 and above, READ_BASIC_PHONE_STATE is accepted as an alternative; on older versions
    // only READ_PHONE_STATE counts.
    val canReadPhoneNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)

    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE) || canReadPhoneNumber) {
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
        return telephonyManager.dataNetworkType
    }

    // If neither permission is granted, it returns NETWORK_TYPE_UNKNOWN instead of querying the
    // TelephonyManager.
    return TelephonyManager.NETWORK_TYPE_UNKNOWN
}

fun getTransportType(context: Context, networkCapabilities: NetworkCapabilities?): Int {
    if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
        return -1
    } else if (networkCapabilities == null) {
        return -1
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return ConnectivityManager.TYPE_ETHERNET
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return ConnectivityManager.TYPE_WIFI
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return ConnectivityManager.TYPE_MOBILE
    }

    // Transports other than the three checked here also give -1, the same value as a missing
    // permission or null capabilities.
    return -1
}

fun toSortOrder(value: Int): gw2 {
    // Only 0, 1 and 2 are mapped; any other value, such as -1 or 7, falls back to FIFO.
    return when (value) {
        0 -> gw2.UNKNOWN
        1 -> gw2.FIFO
        2 -> gw2.ECPM
        else -> gw2.FIFO
    }
}

fun launchUndispatched(channel: ChannelProvider, iF: ra, flowBase: FlowPayload) {
    val ptr = if_(iF, flowBase, null, 1)
    // The block built from iF and flowBase is started in UNDISPATCHED mode with DefaultContext.
    TextFormatter.launch(channel, DefaultContext.INSTANCE, StartMode.UNDISPATCHED, ptr)
}

suspend fun first(flow: FlowSource): Any? {
    val result = ObjectRef()
    // FlowSymbols.NULL marks "nothing received", so a flow whose first element is null is still
    // told apart from an empty flow.
    result.element = FlowSymbols.NULL
    val collector = FirstCollector(result, 0)
    try {
        // An AbortFlowException whose owner is this collector counts as the normal early stop; one
        // raised by any other collector is rethrown.
        flow.collect(collector)
    } catch (e: AbortFlowException) {
        // Only the abort raised by our own collector ends the collection normally
        if (e.owner !== collector) {
            throw e
        }
    }
    val value = result.element
    // If the sentinel is still present, the flow finished without emitting, so it throws instead
    // of returning.
    if (value === FlowSymbols.NULL) {
        throw NoSuchElementException("Expected at least one element")
    }
    return value
}

suspend fun first(flow: SharedFlowSource, predicate: ElementPredicate): Any? {
    val result = ObjectRef()
    result.element = FlowSymbols.NULL
    // Same flow as the single-argument first, but the predicate decides which element is kept.
    val collector = PredicateCollector(predicate, result, 2)
    try {
        flow.collect(collector)
    } catch (e: AbortFlowException) {
        if (e.owner !== collector) {
            throw e
        }
    }
    val value = result.element
    if (value === FlowSymbols.NULL) {
        throw NoSuchElementException("Expected at least one element matching the predicate $predicate")
    }
    return value
}

suspend fun firstOrNull(flow: FlowSource): Any? {
    val result = ObjectRef()
    // No sentinel is stored here, so for an empty flow the function returns whatever
    // result.element held at creation.
    val collector = FirstCollector(result, 1)
    try {
        flow.collect(collector)
    } catch (e: AbortFlowException) {
        if (e.owner !== collector) {
            throw e
        }
    }
    return result.element
}

fun handleCoroutineException(context: CoroutineContextMap, exception: Throwable) {
    var error = exception
    try {
        // An ExceptionHandler in the context takes precedence, and a successful call to it ends
        // handling.
        val handler = context.get(ContextKeys.EXCEPTION_HANDLER) as ExceptionHandler?
        if (handler != null) {
            handler.handleException(context, error)
            return
        }
    } catch (t: Throwable) {
        // If the handler throws a different throwable, that failure is wrapped and the original is
        // attached as suppressed, so neither is lost.
        if (error !== t) {
            val wrapped = RuntimeException("Exception while trying to handle coroutine exception", t)
            ExceptionUtils.addSuppressed(wrapped, error)
            error = wrapped
        }
        // A rethrow of the same exception goes through unwrapped.
        CoreUtils.handleUncaughtException(context, error)
        return
    }
    // With no handler in the context, the exception goes straight to uncaught-exception handling.
    CoreUtils.handleUncaughtException(context, error)
}

// Combines the name, type parameters, element names and element kinds into one hash
fun descriptorHashCode(descriptor: Descriptor, typeParams: Array<Descriptor>): Int {
    // Starts from the name hash, then folds in the type parameter array hash with multiplier 31.
    val result = descriptor.getName().hashCode() * 31 + Arrays.hashCode(typeParams)
    var remaining = descriptor.getElementCount()
    var namesHash = 1
    while (remaining > 0) {
        // The index count - remaining runs upward; with 3 elements it visits indices 0, 1 and 2.
        val element = descriptor.getElementDescriptor(descriptor.getElementCount() - remaining)
        remaining--
        val name = element.getName()
        // A null name adds 0, so two descriptors that differ only in null versus missing names can
        // hash alike.
        namesHash = namesHash * 31 + (name?.hashCode() ?: 0)
    }
    remaining = descriptor.getElementCount()
    var kindsHash = 1
    while (remaining > 0) {
        val kind = descriptor.getElementDescriptor(descriptor.getElementCount() - remaining).getKind()
        remaining--
        kindsHash = kindsHash * 31 + (kind?.hashCode() ?: 0)
    }
    // The three parts are combined in a fixed order, so swapping the name and kind hashes changes
    // the result.
    return (result * 31 + namesHash) * 31 + kindsHash
}

fun isUtf8Start(b: Byte): Boolean {
    // As a signed byte, a UTF-8 continuation byte (0x80 to 0xBF) falls in -128 to -65, so this is
    // true for ASCII bytes and lead bytes.
    return b > -65
}

fun showStatsDialog(activity: CloudSyncActivity) {
    val achievements = Achievements.achievements

    // The enabled flags of several achievements are refreshed from current Game2 state each time
    // the dialog opens.
    val gameAchievement = achievements[68]
    gameAchievement.enabled = Game2.instance.allies[23].counter == 0

    achievements[78].enabled = !Game2.instance.getUnitById(28).done
    achievements[79].enabled = !(Game2.instance.computeFreeSlots() <= 0)
    achievements[81].enabled = !Game2.instance.getUnitById(44).done
    achievements[87].enabled = !Game2.instance.getUnitById(70).done
    achievements[83].enabled = !Game2.instance.getUnitById(51).done
    achievements[86].enabled = !Game2.instance.getUnitById(59).done

    val folders = UApp.instance.library.catList
    var totalPlayed = 0
    for (item in folders) {
        // Every folder must be a FolderItem2, or the cast throws. FolderItem instances and
        // expanded folders are skipped.
        val folderItem = item as FolderItem2
        if (folderItem is FolderItem) {
            continue
        }

        if (folderItem.expanded) {
            continue
        }

        for (moduleItem in folderItem.cells) {
            val game = moduleItem as BaseGame
            // The started count includes only cells that are standard and not multi.
            if (game.isStandard() && !game.isMulti()) {
                ++totalPlayed
            }
        }
    }

    val inflater = activity.getSystemService("layout_inflater") as LayoutInflater
    // Inflating with a null root gives a detached view, which becomes the dialog content at 367.
    val dlgStats =  inflater.inflate(R.layout.dlg_stats, null) as LimitedLinearLayout
    UApp.prepareView(dlgStats, false)
    BaseActivity.enableSoundFxReqByPref(dlgStats)
    CustomDialog.limitHeight(activity, dlgStats)

    val dlg = Dialog(activity)
    CustomDialog.setupDialog(dlg, true, true)

    (dlgStats.findViewById<View>(R.id.valBW) as TextView).text = Achievements.solvedBlackAndWhite.toString()
    (dlgStats.findViewById<View>(R.id.valColor) as TextView).text = Achievements.solvedColored.toString()
    (dlgStats.findViewById<View>(R.id.valStd) as TextView).text = Achievements.solvedStandard.toString()
    (dlgStats.findViewById<View>(R.id.valSentByUsers) as TextView).text = Achievements.solvedSpecial.toString()
    (dlgStats.findViewById<View>(R.id.valTotal) as TextView).text = Achievements.solvedTotal.toString()
    (dlgStats.findViewById<View>(R.id.valStarted) as TextView).text = totalPlayed.toString()
    (dlgStats.findViewById<View>(R.id.valTotalScore) as TextView).text =
        UApp.instance.getStat("total_score2").value.toString()

    // Entries 2 to 5 label the four size rows, so the array needs at least six entries.
    val presets = activity.getResources().getStringArray(R.array.sizePresets_list)
    (dlgStats.findViewById<View>(R.id.strSz1) as TextView).text = presets[2]
    (dlgStats.findViewById<View>(R.id.strSz2) as TextView).text = presets[3]
    (dlgStats.findViewById<View>(R.id.strSz3) as TextView).text = presets[4]
    (dlgStats.findViewById<View>(R.id.strSz4) as TextView).text = presets[5]

    (dlgStats.findViewById<View>(R.id.valSz1) as TextView).text = Achievements.solvedSmall.toString()
    (dlgStats.findViewById<View>(R.id.valSz2) as TextView).text = Achievements.solvedMedium.toString()
    (dlgStats.findViewById<View>(R.id.valSz3) as TextView).text = Achievements.solvedBig.toString()
    (dlgStats.findViewById<View>(R.id.valSz4) as TextView).text = Achievements.solvedHuge.toString()

    (dlgStats.findViewById<View>(R.id.valSLColoring) as TextView).text = Achievements.solvedHinted.toString()
    (dlgStats.findViewById<View>(R.id.valSLMosaic) as TextView).text = Achievements.solvedRandom.toString()
    (dlgStats.findViewById<View>(R.id.valSLTrial) as TextView).text = Achievements.solvedTimed.toString()
    (dlgStats.findViewById<View>(R.id.valSLTrue) as TextView).text = Achievements.solvedEndless.toString()

    (dlgStats.findViewById<View>(R.id.valCategories) as TextView).text =
        "${Achievements.completedSets}" + " / " + Achievements.startedCount

    var totalAchieved = 0
    // Only indices 0 to 87 are counted, and the text at 323 uses the same fixed denominator of 88.
    for (i in 0 until 88) {
        val achievement = achievements[i]
        if (achievement.isUnlocked()) ++totalAchieved
    }

    val achievementText = totalAchieved.toString() + " / 88"
    (dlgStats.findViewById<View>(R.id.valAchievements) as TextView).text = achievementText

    val totalSecs = UApp.instance.getStat("STATS_TOTAL_TIME2").value
    // For 3725 seconds: hrs = 1, min = 62 % 60 = 2, sec = 5, which gives "1:02:05". Hours are not
    // wrapped, so 90000 gives "25:00:00".
    val min = totalSecs / 60 % 60
    val hrs = totalSecs / 3600
    val sec = totalSecs % 60
    val formattedTime = String.format(Locale.US, "%d:%02d:%02d", hrs, min, sec)
    (dlgStats.findViewById<View>(R.id.valTime) as TextView).text = formattedTime

    var total = activity.getString(R.string.total_score)
    // Keeps the first character and lowercases the rest, so "TOTAL SCORE" becomes "Total score".
    // The string must not be empty.
    total = total.substring(0, 1) + total.substring(1, total.length).lowercase(Locale.getDefault())
    (dlgStats.findViewById<View>(R.id.strTotalScore) as TextView).text = total

    val btnStats = dlgStats.findViewById<View>(R.id.btnStats)!!
    val btnAchievements = dlgStats.findViewById<View>(R.id.btnAchievements)!!
    // The stats tab starts out selected.
    btnStats.setSelected(true)

    val statsScroll = dlgStats.findViewById<View>(R.id.statsScroll)!!
    val achievementsList = dlgStats.findViewById<ListView>(R.id.achievementsList)!!

    val achievementListAdapter = AchievementListAdapter()
    achievementListAdapter.onClickCallback = ClickCallback(28, achievementListAdapter)
    achievementListAdapter.context = activity
    achievementsList.adapter = achievementListAdapter

    // Both tab listeners get the same two buttons and two content views; the achievements listener
    // also gets an AtomicBoolean that starts as false.
    btnStats.setOnClickListener(ActionClickListener3(
        btnStats,
        btnAchievements,
        achievementsList,
        statsScroll,
        7
    ))

    val isAchievementsSelected = AtomicBoolean(false)
    btnAchievements.setOnClickListener(MultiClickListener(
        btnStats,
        btnAchievements,
        statsScroll as Any,
        achievementsList,
        isAchievementsSelected,
        7
    ))

    dlg.setContentView(dlgStats)
    dlg.show()
}

fun getActivityResult(keyIn: String, extras: Bundle): Any? {
    // On API 34 and above a typed lookup is used; older versions read an untyped Parcelable.
    return if (Build.VERSION.SDK_INT >= 34) {
        ParcelableCompat.getParcelable(extras, keyIn, ActivityResult::class.java)
    } else {
        val type = ActivityResult::class.java
        val parcelable = extras.getParcelable<Parcelable>(keyIn)
        // A missing key, or a value of a different type, gives null instead of throwing.
        if (type.isInstance(parcelable)) parcelable else null
    }
}

fun checkElementIndex(index: Int, size: Int) {
    // Valid element indices are 0 through size - 1, so an index equal to size fails.
    if (index < 0 || index >= size) {
        val desc = "index"
        val message: String =
            if (index < 0) {
                FontFamilyParser.lenientFormat("%s (%s) must not be negative", desc, index)
            } else if (size < 0) {
                // A negative size goes to Check.throwIllegalArgument instead of
                // IndexOutOfBoundsException.
                Check.throwIllegalArgument(IndexUtil.concat(size, "negative size: "))
                return
            } else {
                FontFamilyParser.lenientFormat("%s (%s) must be less than size (%s)", desc, index, size)
            }
        throw IndexOutOfBoundsException(message)
    }
}

fun checkPositionIndex(index: Int, num: Int) {
    // Positions may equal num, so for num 3 both 0 and 3 pass and 4 fails.
    if(index <= num && index >= 0) {
        return
    }

    ThrowHelpers.throwIndexOutOfBounds(badPositionIndex(index, "index", num))
}

fun checkPositionIndexes(start: Int, end: Int, num: Int) {
    // The range must satisfy 0 <= start <= end <= num. The start bound is checked first, then the
    // end bound, then their order. For start 2, end 1, num 5, it reports the order message.
    if (start < 0 || end < start || end > num) {
        val message: String? =
            if (start < 0 || start > num) {
                badPositionIndex(start, "start index", num)
            } else if (end < 0 || end > num) {
                badPositionIndex(end, "end index", num)
            } else {
                FontFamilyParser.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
            }
        throw IndexOutOfBoundsException(message)
    }
}

fun badPositionIndex(index: Int, desc: String, size: Int): String? {
    // A negative index is reported first, even when size is also negative.
    if (index < 0) {
        return FontFamilyParser.lenientFormat("%s (%s) must not be negative", desc, index)
    }
    if (size >= 0) {
        return FontFamilyParser.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
    }
    // Only a negative size reaches here. It goes to Check.throwIllegalArgument, and null is
    // returned only if that call returns.
    Check.throwIllegalArgument(IndexUtil.concat(size, "negative size: "))
    return null
}
