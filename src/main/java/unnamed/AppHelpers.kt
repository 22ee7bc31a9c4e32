@file:JvmName("AppHelpers")

package unnamed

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

import com.mimeno.jcross.R
import com.mimeno.jcross.UApp
import com.mimeno.views.LimitedLinearLayout

import java.lang.reflect.Method
import java.util.Arrays
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicBoolean

var mainThread: Thread? = null
    get() {
        if (field == null) {
            field = Looper.getMainLooper().thread
        }
        return field
    }
    private set

fun isMainThread(thread: Thread): Boolean {
    // Compared by identity against the main looper's thread, which is cached on first read.
    return thread === mainThread
}

// Lazily created with double-checked locking on monitor
@Volatile
var mainHandler: Handler? = null
    get() {
        if (field == null) {
            synchronized(monitor) {
                // The check is repeated under the lock so that two threads passing the first check
                // create only one Handler.
                if (field == null) {
                    val mainLooper = Looper.getMainLooper()
                    field = Handler(mainLooper)
                }
            }
        }
        return field
    }

var cachedMethod: Method? = null

val monitor = Any()

var initialized: Boolean = false

fun hasPermission(context: Context, permission: String): Boolean {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

fun getNetworkDetailedState(context: Context): Int {
    if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
        return -1
    }

    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val networkInfo = connectivityManager.activeNetworkInfo
    if (networkInfo != null) {
        // The result depends on the declaration order of NetworkInfo.DetailedState. It is -1
        // without permission or with no active network.
        return networkInfo.detailedState.ordinal
    }
    return -1
}

fun getPhoneNetworkType(context: Context): Int {
    // READ_BASIC_PHONE_STATE exists only from API 33, so it is checked only there.
    val canReadPhoneNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)

    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE) || canReadPhoneNumber) {
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)!!
        return telephonyManager.dataNetworkType
    }

    // This is also returned when neither phone permission is held.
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

    return -1
}

fun isUtf8Start(b: Byte): Boolean {
    // Continuation bytes 0x80..0xBF are -128..-65 as signed bytes, so only they fail this test.
    // ASCII and lead bytes pass: 0x41 (65) and 0xC3 (-61) are true, 0x80 (-128) and 0xBF (-65) are
    // false.
    return b > -65
}

fun showStatsDialog(activity: CloudSyncActivity) {
    val achievements = Achievements.achievements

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
        val folderItem = item as FolderItem2
        if (folderItem is FolderItem) {
            continue
        }

        if (folderItem.expanded) {
            continue
        }

        for (moduleItem in folderItem.cells) {
            val game = moduleItem as BaseGame
            // Counts only standard games that are not yet solved.
            if (game.isStandard() && !game.isMulti()) {
                ++totalPlayed
            }
        }
    }

    val inflater = activity.getSystemService("layout_inflater") as LayoutInflater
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

    // Entries 2..5 fill the four size rows, so the array needs at least six entries.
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
    // 88 must match the achievement count used in the text below. Indices up to 87 are already
    // read above.
    for (i in 0 until 88) {
        val achievement = achievements[i]
        if (achievement.isUnlocked()) ++totalAchieved
    }

    val achievementText = totalAchieved.toString() + " / 88"
    (dlgStats.findViewById<View>(R.id.valAchievements) as TextView).text = achievementText

    val totalSecs = UApp.instance.getStat("STATS_TOTAL_TIME2").value
    // Hours are not wrapped at 24. For example, 90061 s gives 25:01:01.
    val min = totalSecs / 60 % 60
    val hrs = totalSecs / 3600
    val sec = totalSecs % 60
    val formattedTime = String.format(Locale.US, "%d:%02d:%02d", hrs, min, sec)
    (dlgStats.findViewById<View>(R.id.valTime) as TextView).text = formattedTime

    var total = activity.getString(R.string.total_score)
    // Keeps the first character and lowercases the rest, e.g. "TOTAL SCORE" becomes "Total score".
    // An empty string throws here.
    total = total.substring(0, 1) + total.substring(1, total.length).lowercase(Locale.getDefault())
    (dlgStats.findViewById<View>(R.id.strTotalScore) as TextView).text = total

    val btnStats = dlgStats.findViewById<View>(R.id.btnStats)!!
    val btnAchievements = dlgStats.findViewById<View>(R.id.btnAchievements)!!
    btnStats.setSelected(true)

    val statsScroll = dlgStats.findViewById<View>(R.id.statsScroll)!!
    val achievementsList = dlgStats.findViewById<ListView>(R.id.achievementsList)!!

    val achievementListAdapter = AchievementListAdapter()
    achievementListAdapter.onClickCallback = ClickCallback(28, achievementListAdapter)
    achievementListAdapter.context = activity
    achievementsList.adapter = achievementListAdapter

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

