/*
 * Collects unrelated static helpers behind one object. One part loads a table of developer
 * overrides from device-protected storage, but only on eng or userdebug builds signed with dev or
 * test keys, and caches it. Other parts read DNS details for a network, remove shared-preference
 * keys, parse binary puzzle headers and patch the flags of saved puzzles. The account flow keeps
 * its session in UApp preferences under the user_session_* keys: isLoggedIn, buildParams,
 * addSessionParams and logout read them, and clearSession removes them. The publish and login
 * dialogs pass one PublishState between dialogs, network requests and callbacks.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import ads_mobile_sdk.f11
import ads_mobile_sdk.fp3
import ads_mobile_sdk.z21

import com.mimeno.jcross.MA
import com.mimeno.jcross.R
import com.mimeno.jcross.UApp
import com.mimeno.views.LimitedLinearLayout

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executor
import java.util.logging.Level

import org.chromium.net.DnsStatus

object HermeticOverrides {
  /**
   * Null until getHermeticOverrides computes it. Volatile so the unlocked fast-path read sees a
   * fully built value; an Absent result is cached too, so the build check is not repeated.
   */
  @Volatile
  @JvmField
  var cachedOverrides: Optional2? = null

  /**
   * Uses double-checked locking. If loadOverrides throws (an IOException wrapped as
   * RuntimeException), cachedOverrides stays null and the next call tries the whole load again.
   */
  @JvmStatic
  fun getHermeticOverrides(context: Context): Optional2 {
    val overrides = cachedOverrides
    if (overrides != null) {
      return overrides
    }
    // Checks again under the lock so that two threads that both saw null on the fast path do not
    // both read the file.
    synchronized(HermeticOverrides::class.java) {
      var overrides1 = cachedOverrides
      if (overrides1 == null) {
        val buildType = Build.TYPE
        val buildTags = Build.TAGS
        // static read kept for its class initialization
        HermeticConfig.DEFAULT
        // Both conditions must hold: a userdebug build with release-keys, or a user build with
        // test-keys, gets Absent.
        if ((buildType == "eng" || buildType == "userdebug")
          && (buildTags.contains("dev-keys") || buildTags.contains("test-keys"))) {
          // Always reads from device-protected storage, so the same directory is used whichever
          // kind of context the caller passes, and the file is readable before the user unlocks
          // the device.
          var context1 = context
          if (!context.isDeviceProtectedStorage) {
            context1 = context.createDeviceProtectedStorageContext()
          }
          overrides1 = loadOverrides(context1)
        } else {
          overrides1 = Absent.INSTANCE
        }
        cachedOverrides = overrides1
      }
      return overrides1
    }
  }

  /**
   * Reads phenotype_hermetic/overrides.txt from the app data directory. Each line is split on
   * spaces into at most three parts, so the third part may itself contain spaces. The second and
   * third parts are URI-decoded, and the result is a nested table of first part to (decoded second
   * to decoded third). For example, the line "pkg a%20b x%2Fy z" gives table["pkg"]["a b"] = "x/y
   * z". Lines with fewer than three parts are logged and skipped.
   */
  private fun loadOverrides(context1: Context): Optional2 {
    // The policy restored in finally is the one captured here, before both reads and writes were
    // relaxed. getDir may create the directory, which is why writes are allowed as well.
    val oldPolicy = StrictMode.allowThreadDiskReads()
    try {
      StrictMode.allowThreadDiskWrites()
      val dataFile: File
      try {
        dataFile = File(context1.getDir("phenotype_hermetic", 0), "overrides.txt")
      } catch (e: RuntimeException) {
        Log.e("HermeticFileOverrides", "no data dir", e)
        return Absent.INSTANCE
      }
      // FileOverrides holds the File here and the parsed map on return; the cast at the next step
      // depends on this first form.
      val optionalFile: Optional2 =
        if (dataFile.exists())
          FileOverrides(
            dataFile)
        else
          Absent.INSTANCE
      // A missing file gives Absent, not an empty map.
      if (!optionalFile.isPresent()) {
        return Absent.INSTANCE
      }
      val file = optionalFile.get() as File

      try {
        BufferedReader(InputStreamReader(FileInputStream(file))).use { reader ->
          val files = OverrideTable(0)
          val uris = HashMap<String, String>()
          while (true) {
            val line = reader.readLine()
            if (line == null) {
              break
            }
            val parts = line.split(" ", limit = 3)
            if (parts.size != 3) {
              Log.e("HermeticFileOverrides", "Invalid: $line")
            } else {
              val one = String(parts[0].toCharArray())
              val two = Uri.decode(String(parts[1].toCharArray()))
              // The cache is keyed by the raw, undecoded token, so repeated identical values are
              // decoded once and share one decoded instance.
              var three = uris[parts[2]]
              if (three == null) {
                val three2 = String(parts[2].toCharArray())
                three = Uri.decode(three2)
                // Uri.decode returns the same instance when nothing was decoded
                if (three.length < 1024 || three === three2) {
                  uris[three2] = three
                }
              }
              // The inner table is created the first time a first-part token appears; later lines
              // with the same token add to that same table.
              var prefEditor5 = files.get(one) as OverrideTable?
              if (prefEditor5 == null) {
                prefEditor5 = OverrideTable(0)
                files.put(one, prefEditor5)
              }
              prefEditor5.put(two, three)
            }
          }
          Log.w("HermeticFileOverrides",
            "Parsed $file for Android package ${context1.packageName}")
          return FileOverrides(
            OverrideMap(files))
        }
      } catch (e: IOException) {
        // Read errors are not turned into Absent: they propagate, and the cached overrides stay
        // unset.
        throw RuntimeException(e)
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy)
    }
  }

  /**
   * Computed on the first getDnsStatus call and reused after that; a permission check that throws
   * is cached as false.
   */
  @JvmField
  var hasNetworkPermission: Boolean? = null

  /**
   * Returns null when ACCESS_NETWORK_STATE is not granted, when no ConnectivityManager is
   * available, or when the link properties are missing or cannot be read.
   */
  @JvmStatic
  fun getDnsStatus(network: Network?): DnsStatus? {
    if (hasNetworkPermission == null) {
      hasNetworkPermission =
        try {
          val appContext = ModularAppContext.appContext
          val pid = Process.myPid()
          val uid = Process.myUid()
          appContext.checkPermission("android.permission.ACCESS_NETWORK_STATE", pid,
            uid) == PackageManager.PERMISSION_GRANTED
        } catch (e: RuntimeException) {
          false
        }
    }

    // Cannot be null here, because the block above assigns it whenever it was null.
    if (!hasNetworkPermission!!) {
      return null
    }

    val connectivityManager =
      ModularAppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        ?: return null

    val linkProperties =
      try {
        connectivityManager.getLinkProperties(network) ?: return null
      } catch (e: RuntimeException) {
        return null
      }
    val dnsServers = linkProperties.dnsServers
    val searchDomains = linkProperties.domains

    // Private DNS fields exist only from API 28. Older devices report private DNS as inactive with
    // an empty server name.
    return if (Build.VERSION.SDK_INT >= 28) {
      DnsStatus(dnsServers, linkProperties.isPrivateDnsActive, linkProperties.privateDnsServerName,
        searchDomains)
    } else {
      DnsStatus(dnsServers, false, "", searchDomains)
    }
  }

  /**
   * Groups removals by preference file, so each file gets one editor and one synchronous commit on
   * the calling thread. For example, {"a", "s/b", "s/c"} produces two commits:
   * "<package>_preferences" loses a, and "s" loses b and c. Keys that cannot be parsed are logged
   * and skipped.
   */
  @JvmStatic
  fun clearPreferenceKeys(context: Context, allKeys: HashSet<String?>) {
    val batch = PrefsEditorBatch(context)
    for (key in allKeys) {
      val prefKey = parsePreferenceKey(context, key)
      if (prefKey == null) {
        Log.d("UserMessagingPlatform", "clearKeys: unable to process key: $key")
        continue
      }
      val preferenceFileName = prefKey.fileName
      if (!batch.editors.containsKey(preferenceFileName)) {
        batch.editors[preferenceFileName] =
          batch.context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE).edit()
      }
      (batch.editors[preferenceFileName] as SharedPreferences.Editor).remove(prefKey.keyName)
    }
    for (editor in batch.editors.values) {
      (editor as SharedPreferences.Editor).commit()
    }
  }

  /**
   * Accepts "file/key", or a bare "key" that refers to the default preferences file name. For
   * example, "settings/theme" gives file "settings" and key "theme". "a/b/c" returns null because
   * it has more than one slash, and "a/" or "/b" return null because one side is empty.
   */
  @JvmStatic
  fun parsePreferenceKey(context: Context, key: String?): PrefKey? {
    if (TextUtils.isEmpty(key)) {
      return null
    }
    val parts: List<String> = key!!.split("/")
    val preferenceFileName: String
    val preferenceKeyName: String

    if (parts.size == 1) {
      preferenceFileName = "${context.packageName}_preferences"
      preferenceKeyName = parts[0]
    } else if (parts.size == 2) {
      preferenceFileName = parts[0]
      preferenceKeyName = parts[1]
    } else {
      return null
    }

    if (TextUtils.isEmpty(preferenceFileName) || TextUtils.isEmpty(preferenceKeyName)) {
      return null
    }

    val prefKey = PrefKey()
    prefKey.fileName = preferenceFileName
    prefKey.keyName = preferenceKeyName
    return prefKey
  }

  /**
   * Reads big-endian ints from bb in this order: magic, version word, data length, then packed
   * length if format is at least 1, then stored id if format is at least 2. Returns 0 on success,
   * 1300 for a wrong magic or a buffer too short (EOFException is an IOException), and 1301 for an
   * unsupported version. Fields assigned before a short read stay assigned.
   */
  @JvmStatic
  fun readHeader(crossword: PublishState, bb: ByteArray, format: Int): Int {
    try {
      val byteArrayInputStream = ByteArrayInputStream(bb)
      val dis = DataInputStream(byteArrayInputStream)
      if (dis.readInt() != 445621819) {
        return 1300
      }
      // only header version 0 is supported
      if ((dis.readInt() and 65535) > 0) {
        return 1301
      }
      crossword.dataLength = dis.readInt()
      if (format >= 1) {
        crossword.packedLength = dis.readInt()
        if (format >= 2) {
          crossword.storedId = dis.readInt()
        }
      }
      return 0
    } catch (e: IOException) {
      e.printStackTrace()
      UApp.reportException(e, false)
      return 1300
    }
  }

  /**
   * Both the session id and the token must be non-empty; having only one of them counts as logged
   * out.
   */
  @JvmStatic
  val isLoggedIn: Boolean
    get() = !CommonUtils.isNullOrEmpty(UApp.instance.getPrefString("user_session_id", null)) &&
      !CommonUtils.isNullOrEmpty(UApp.instance.getPrefString("user_session_token", null))

  /**
   * Clears both the stored preferences and the in-memory copies, so nothing still cached shows the
   * old account.
   */
  @JvmStatic
  fun clearSession() {
    UApp.instance.removePref("user_session_id")
    UApp.instance.removePref("user_session_token")
    UApp.instance.removePref("user_session_name")
    UApp.instance.removePref("user_avatar")
    UApp.instance.cachedAvatar = null
    Game2.instance.userData = null
  }

  /**
   * Does nothing when not logged in.
   */
  @JvmStatic
  fun logout(stateOfPuzzle: PublishState, doLogin: Boolean) {
    if (isLoggedIn) {
      // Reads the id and token before clearSession deletes them; the logout request still needs
      // them after the local session is gone.
      val params =
        buildParams("logout", UApp.instance.getPrefString("user_session_id", null),
          UApp.instance.getPrefString("user_session_token", null),
          addUid = false, addLang = false)
      clearSession()
      stateOfPuzzle.password = null
      // Sends no raw data and passes async false, so sendRequest shows no progress dialog; the
      // local session is already cleared when the request starts.
      sendRequest(stateOfPuzzle, UApp.apiServer, params, null, null, false, 0, false, false)
      UApp.instance.accountState.reset()

      // Tells the listener that the account is no longer logged in; doLogin then reopens the login
      // screen on tab 1.
      stateOfPuzzle.onUpdate?.onChanged(false)

      if (doLogin)
        showLoginDialog(stateOfPuzzle, 1)
    }
  }

  /**
   * Null whenever isLoggedIn is false, even if a stored name is still present.
   */
  @JvmStatic
  val sessionName: String?
    get() = if (isLoggedIn) {
      UApp.instance.getPrefString("user_session_name", null)
    } else null

  /**
   * Adds fields in this order: op, idn1, idn2, uid, lang. op and idn1 are always added, even when
   * null. idn2 is added only for a non-null session2, and it goes through MathUtil2.addParam
   * rather than a direct FormField.
   */
  @JvmStatic
  fun buildParams(op: String?, session: String?, session2: String?, addUid: Boolean,
                  addLang: Boolean): ArrayList<FormField> {
    val params = ArrayList<FormField>()
    params.add(FormField("op", op))
    params.add(FormField("idn1", session))
    if (session2 != null)
      MathUtil2.addParam("idn2", session2, params)
    if (addUid)
      params.add(FormField("uid", UApp.getUid()))
    if (addLang)
      params.add(FormField("lang", UApp.instance.getLanguage()))
    return params
  }

  /**
   * Unlike buildParams, this reads the session from preferences, skips empty values, and appends
   * to the caller's list.
   */
  @JvmStatic
  fun addSessionParams(list: ArrayList<FormField>, addUid: Boolean) {
    val session = UApp.instance.getPrefString("user_session_id", null)
    if (!CommonUtils.isNullOrEmpty(session))
      MathUtil2.addParam("idn1", session, list)

    val session2 = UApp.instance.getPrefString("user_session_token", null)
    if (!CommonUtils.isNullOrEmpty(session2))
      MathUtil2.addParam("idn2", session2, list)

    if (addUid)
      list.add(FormField("uid", UApp.getUid()))
  }

  /**
   * Sets flag 16 on the in-memory puzzle, then patches the flags word in the header of the saved
   * .ujc file. The library refresh callback runs whether or not the file was updated.
   */
  @JvmStatic
  fun flushState(stateOfPuzzle: PublishState) {
    stateOfPuzzle.puzzle.setFlags(16, true)
    val puzzle = stateOfPuzzle.puzzle

    if (!TextUtils.isEmpty(puzzle.path)) {
      val dir = PuzzleLibrary.getPuzzlesDir(true)
      if (dir != null) {
        val file = File(dir, puzzle.path + ".ujc")
        try {
          val raFile = RandomAccessFile(file, "rw")
          try {
            // Expected header: magic int, version int (low 16 bits 0 or 1), one skipped int, then
            // the flags int at byte offset 12, which is overwritten in place.
            val h1Int = raFile.readInt()
            if (h1Int == 444714309) {
              val ver = raFile.readInt() and 65535
              if (ver == 1 || ver == 0) {

                raFile.readInt()

                // rewrite the flags word stored in the saved file header
                raFile.writeInt(puzzle.flags and 0x00ffffff)
              }
            }
          } finally {
            raFile.close()
          }
        } catch (e: IOException) {
          // updating the saved file is best effort
        }

      }
    }

    stateOfPuzzle.onLibraryRefresh?.run()
  }

  /**
   * Packs level, error, message and args into a DeferredAction of kind 10. It also captures a
   * context snapshot on the calling thread before the executor runs the dispatch task, so the task
   * gets the caller's context and not the executor thread's.
   */
  @JvmStatic
  fun logAsync(level: Level, executor: Executor, error: Exception?, message: String?,
               vararg args: Any?) {
    val counter = DeferredAction(level, error, message, args, 10, false)
    // static read kept for its class initialization
    AsyncLogConfig.flags
    val snapshot = ContextSnapshots.current()
    val holder = ValueHolder()
    executor.execute(DispatchRunnable(holder, snapshot, counter, 13, false))
  }

  @JvmStatic
  fun logCodedMessage(id: Int, logMessage: String?) {
    // static read kept for its class initialization
    f11.a
    // The message is prefixed with its id, so id 42 and "done" become "42: done".
    f11.b("$id: $logMessage", null)
  }

  @JvmField
  val nullMarker = NamedToken("NULL", 3)

  /**
   * Both upper-case and lower-case digits are accepted: "0aFF" gives the bytes 0x0A and 0xFF. An
   * empty string gives an empty array. An odd length or a non-hex character reports through
   * StringUtil.fail and returns null.
   */
  @JvmStatic
  fun hexToBytes(hex: String): ByteArray? {
    if (hex.length % 2 != 0) {
      StringUtil.fail("Expected a string of even length")
      return null
    }
    val b = ByteArray(hex.length / 2)
    for (i in b.indices) {
      val high = Character.digit(hex[i * 2], 16)
      val low = Character.digit(hex[i * 2 + 1], 16)
      if (high == -1 || low == -1) {
        StringUtil.fail("input is not hexadecimal")
        return null
      }
      // The infix calls bind left to right, so this is (high shl 4) or low. For example, 'a' and
      // '3' give 10*16+3 = 163, stored as the byte -93.
      b[i] = (high shl 4 or low).toByte()
    }
    return b
  }

  // Escapes bytes as a C-style string literal body, octal for non-printable bytes
  @JvmStatic
  fun escapeBytes(input: ByteSequence): String {
    // The capacity is only a starting size; escaped bytes take two to four characters each.
    val builder = StringBuilder(input.size())
    for (i in 0 until input.size()) {
      // byteAt gives a signed Byte, so bytes from 0x80 up become negative, fail the printable
      // range check and take the octal branch. The masks keep only the low 8 bits: 0xFF (-1) gives
      // \377 and 0x80 (-128) gives \200.
      val b = input.byteAt(i).toInt()
      when (b) {
        34 -> builder.append("\\\"")
        39 -> builder.append("\\'")
        92 -> builder.append("\\\\")
        7 -> builder.append("\\a")
        8 -> builder.append("\\b")
        9 -> builder.append("\\t")
        10 -> builder.append("\\n")
        11 -> builder.append("\\v")
        12 -> builder.append("\\f")
        13 -> builder.append("\\r")
        else -> {
          if (b >= 32 && b <= 126) {
            builder.append(b.toChar())
          } else {
            builder.append('\\')
            // Each octal digit is its 3-bit value added to the code of '0' (48).
            builder.append(((b ushr 6 and 3) + 48).toChar())
            builder.append(((b ushr 3 and 7) + 48).toChar())
            builder.append(((b and 7) + 48).toChar())
          }
        }
      }
    }
    return builder.toString()
  }

  /**
   * Matches type/subtype at the start of s, then matches parameters one after another, each
   * starting where the previous match ended, until the end of s. Names and values are stored flat
   * and alternating. If no type/subtype is found, Errors.fail is called and null returned; a
   * malformed parameter throws IllegalArgumentException.
   */
  @JvmStatic
  fun parseContentType(s: String): ContentType? {
    val matcher = ContentType.typeSubtypePattern.matcher(s)
    if (!matcher.lookingAt()) {
      Errors.fail("No subtype found for: \"$s\"")
      return null
    }
    matcher.group(1)!!.lowercase(Locale.US)
    matcher.group(2)!!.lowercase(Locale.US)
    val parameterNamesAndValues = ArrayList<String?>()
    val parameter = ContentType.parameterPattern.matcher(s)
    var end = matcher.end()
    while (end < s.length) {
      parameter.region(end, s.length)
      if (!parameter.lookingAt()) {
        throw IllegalArgumentException(
          "Parameter is not formatted correctly: \"${s.substring(end)}\" for: \"$s\"")
      }
      val name = parameter.group(1)
      // A match without a name group only moves end forward and adds nothing.
      if (name == null) {
        end = parameter.end()
        continue
      }
      var value = parameter.group(2)
      // The value comes from group 2 or, failing that, group 3. A group-2 value in single quotes
      // loses them only when it is longer than two characters: "'utf-8'" becomes "utf-8", while
      // "''" stays as it is.
      if (value == null) {
        value = parameter.group(3)
      } else if (value.startsWith("'") && value.endsWith("'") && value.length > 2) {
        value = value.substring(1, value.length - 1)
      }
      parameterNamesAndValues.add(name)
      parameterNamesAndValues.add(value)
      end = parameter.end()
    }
    return ContentType(s, parameterNamesAndValues.toTypedArray())
  }

  /**
   * For example, run 10, val 5, block 3 and acc 1 give 13; the Int arithmetic wraps on overflow.
   */
  @JvmStatic
  fun adjustSum(run: Int, `val`: Int, block: Int, acc: Int): Int {
    return run + `val` - block + acc
  }

  @JvmField
  val emptyBufferPool: IntBox = IntBox(0)

  @JvmField
  val bufferPool: IntBox = IntBox(15)

  @JvmStatic
  fun applyNumber(tile: ParamWriter, ctx: z21, `val`: fp3) {
    // The number is stored as its toString text under the key ParamKeys gives for `val`.a.
    val value = ctx.number.toString()
    val baseDamage = ParamKeys.keyFor(`val`.a)
    tile.put(baseDamage, value)
  }

  // Maps a Java class name to the simple name of the matching Kotlin type
  @JvmStatic
  fun kotlinSimpleName(className: String): String? {
    // Primitive and boxed names map to the same Kotlin name ("int" and "java.lang.Integer" both
    // give "Int"). Every listed companion-object class gives "Companion", and "java.lang.Object"
    // gives "Any". Map.Entry is matched by its binary name with '$'. Anything not listed,
    // including array names, gives null.
    return when (className) {
      "kotlin.jvm.internal.DoubleCompanionObject" -> "Companion"
      "java.lang.Integer" -> "Int"
      "java.lang.Cloneable" -> "Cloneable"
      "java.lang.annotation.Annotation" -> "Annotation"
      "java.lang.Comparable" -> "Comparable"
      "java.util.Map" -> "Map"
      "java.util.Set" -> "Set"
      "double" -> "Double"
      "kotlin.jvm.internal.ByteCompanionObject" -> "Companion"
      "java.lang.CharSequence" -> "CharSequence"
      "java.util.Collection" -> "Collection"
      "java.lang.Float" -> "Float"
      "java.lang.Short" -> "Short"
      "kotlin.jvm.internal.CharCompanionObject" -> "Companion"
      "kotlin.jvm.internal.LongCompanionObject" -> "Companion"
      "java.util.Map\$Entry" -> "Entry"
      "int" -> "Int"
      "byte" -> "Byte"
      "char" -> "Char"
      "long" -> "Long"
      "boolean" -> "Boolean"
      "java.util.List" -> "List"
      "kotlin.jvm.internal.ShortCompanionObject" -> "Companion"
      "float" -> "Float"
      "short" -> "Short"
      "java.lang.Character" -> "Char"
      "kotlin.jvm.internal.EnumCompanionObject" -> "Companion"
      "java.lang.Boolean" -> "Boolean"
      "java.lang.Byte" -> "Byte"
      "java.lang.Enum" -> "Enum"
      "java.lang.Long" -> "Long"
      "kotlin.jvm.internal.FloatCompanionObject" -> "Companion"
      "java.util.Iterator" -> "Iterator"
      "java.util.ListIterator" -> "ListIterator"
      "kotlin.jvm.internal.StringCompanionObject" -> "Companion"
      "java.lang.Double" -> "Double"
      "java.lang.Number" -> "Number"
      "java.lang.Object" -> "Any"
      "java.lang.String" -> "String"
      "java.lang.Iterable" -> "Iterable"
      "kotlin.jvm.internal.BooleanCompanionObject" -> "Companion"
      "java.lang.Throwable" -> "Throwable"
      "kotlin.jvm.internal.IntCompanionObject" -> "Companion"
      "kotlin.jvm.functions.Function10" -> "Function10"
      "kotlin.jvm.functions.Function11" -> "Function11"
      "kotlin.jvm.functions.Function12" -> "Function12"
      "kotlin.jvm.functions.Function13" -> "Function13"
      "kotlin.jvm.functions.Function14" -> "Function14"
      "kotlin.jvm.functions.Function15" -> "Function15"
      "kotlin.jvm.functions.Function16" -> "Function16"
      "kotlin.jvm.functions.Function17" -> "Function17"
      "kotlin.jvm.functions.Function18" -> "Function18"
      "kotlin.jvm.functions.Function19" -> "Function19"
      "kotlin.jvm.functions.Function20" -> "Function20"
      "kotlin.jvm.functions.Function21" -> "Function21"
      "kotlin.jvm.functions.Function22" -> "Function22"
      "kotlin.jvm.functions.Function0" -> "Function0"
      "kotlin.jvm.functions.Function1" -> "Function1"
      "kotlin.jvm.functions.Function2" -> "Function2"
      "kotlin.jvm.functions.Function3" -> "Function3"
      "kotlin.jvm.functions.Function4" -> "Function4"
      "kotlin.jvm.functions.Function5" -> "Function5"
      "kotlin.jvm.functions.Function6" -> "Function6"
      "kotlin.jvm.functions.Function7" -> "Function7"
      "kotlin.jvm.functions.Function8" -> "Function8"
      "kotlin.jvm.functions.Function9" -> "Function9"
      else -> null
    }
  }

  @JvmStatic
  fun isValidEmail(email: String?): Boolean {
    return email != null && email.length >= 5 && email.indexOf('@') != -1 && email.indexOf('.') != -1
  }

  @JvmStatic
  fun isValidUsername(name: String?): Boolean {
    // Allows only ASCII letters and digits, plus space and the punctuation in the string below;
    // "José" fails because 'é' is outside the ranges and not in the list.
    if (name == null || name.length < 3 || name.length > 32) // between 3 and 32 length
      return false

    for (j in name.indices) {
      val c = name[j]

      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9') && " _-+&?!():,.'\"".indexOf(
          c) <= -1)
        return false
    }

    return true
  }

  /**
   * Returns the Base64 text (44 characters, no line breaks) of the SHA-256 of a fixed prefix plus
   * str. Null or empty input is returned unchanged, and if SHA-256 is unavailable the input itself
   * is returned without hashing.
   */
  @JvmStatic
  fun hashWithSalt(str: String?): String? {
    var digest: String? = str
    if (!TextUtils.isEmpty(str)) {
      try {
        val sha = MessageDigest
          .getInstance(
            "SHA-256")
        digest = Base64.encodeToString(sha.digest(("HASH_SALT_PLACEHOLDER" + str).toByteArray()), Base64.NO_WRAP)
      } catch (e: NoSuchAlgorithmException) {
        // ok couldn't use digest
      }

    }
    return digest
  }

  /**
   * Each publish flow gets a new PublishState, which every later dialog, request and listener in
   * the flow shares.
   */
  @JvmStatic
  fun startPublish(
    activity: BaseActivity, puzzle: SessionRequest,
    onUpdate: OnMapChangeListener) {
    val stateOfPuzzle = PublishState()
    stateOfPuzzle.activity = activity
    stateOfPuzzle.request = puzzle
    stateOfPuzzle.onUpdate = onUpdate

    showPublishDialog(stateOfPuzzle)
  }

  /**
   * When async is true, shows a progress dialog titled by titleResId, or by Processing when
   * titleResId is 0; otherwise no dialog is shown. The network task is started before the dialog
   * is shown, and both are stored on state.request.
   */
  @JvmStatic
  fun sendRequest(state: PublishState, server: ServerConfig?, sn: ArrayList<FormField>?, rawData: ByteArray?,
    rawDataContentType: String?, async: Boolean, titleResId: Int, allowDerefOnLogin: Boolean, isLogin: Boolean) {
    state.request.dialog = if (async) CustomDialog.createProgress(state.activity, state.activity.getString(
      if (titleResId != 0) titleResId else R.string.Processing), true) else null
    state.request.task = NetTask.start2(server, sn, rawData, rawDataContentType,
      PublishStateListener(state, allowDerefOnLogin, async, isLogin))

    if (state.request.dialog as Dialog? != null) {
      val dlg = state.request.dialog as Dialog
      dlg.setOnDismissListener(DismissListener3(state, 1))
      dlg.show()
    }
  }

  /**
   * Works in stages: logged out leads to the login dialog on tab 1; an unchecked author runs
   * AuthorCheckCallback first and shows nothing here; only after both are settled is the publish
   * dialog built. With no puzzle, a logged-in call does nothing.
   */
  @JvmStatic
  fun showPublishDialog(state: PublishState) {
    if (!isLoggedIn) {
      // if user is not logged in, first show normal login dialog
      showLoginDialog(state, 1)
    } else {
      if (state.puzzle == null)
        return

      if (!state.authorChecked)
        AuthorCheckCallback.check(state.activity, null, state, AuthorCheckCallback())
      else {
        state.screenMode = 0 // not login screen

        val dlg = CustomDialog(state.activity)
        val root = state.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dv = root.inflate(R.layout.dlg_publish, null) as LimitedLinearLayout

        BaseActivity.enableSoundFxReqByPref(
          dv)

        val terms = dv.findViewById<TextView>(R.id.tvTerms)!!
        terms.text = state.activity.getString(R.string.termsOfPublication) + "\n\n" +
          state.activity.getString(R.string.publish_more_info) +
          "\u2764\ufe0f\ud83c\udfe0\ud83c\udf32\ud83c\udf4e\ud83c\udf08\u262f\ufe0f\n"

        val textAuthor = dv.findViewById<View>(R.id.textAuthor) as TextView
        val chkAgree = dv.findViewById<View>(R.id.chkAgree) as CheckBox
        val chkIAuthor = dv.findViewById<View>(R.id.chkIAuthor) as CheckBox
        val btnOk = dv.findViewById<View>(R.id.btnOk) as Button

        // An empty default means the label reads "Author: " when no name is stored.
        val loggedInAs = UApp.instance.getPrefString("user_session_name", "")

        textAuthor.text = state.activity.getString(R.string.Author) + ": " + loggedInAs

        // OK starts disabled; a single listener instance, given btnOk and both checkboxes, is
        // attached to both boxes.
        btnOk.isEnabled = false

        CustomDialog.prepareView(state.activity, dv)

        dlg.setContent(1, dv, false)

        val valueChecked = EnableWhenBothChecked(btnOk, chkAgree, chkIAuthor)

        chkAgree.setOnCheckedChangeListener(valueChecked)
        chkIAuthor.setOnCheckedChangeListener(valueChecked)

        btnOk.setOnClickListener(ActionClickListener3(chkAgree, chkIAuthor, dlg, state, 5))

        val buttonCancel = dv.findViewById<View>(R.id.btnCancel)!!
        buttonCancel.setOnClickListener(DismissClickListener(dlg, 1))

        val buttonLogout = dv.findViewById<View>(R.id.btnLogout)!!
        buttonLogout.setOnClickListener(ClickHandler3(state, 10, dlg))

        dlg.display(true)
      }
    }
  }

  /**
   * Uses state.screenMode for the tab. Mode 2 runs the register setup, mode 3 runs the reset
   * setup, and mode 4 shows the reset-code block with a new-password hint. Any other value becomes
   * 1, the plain login screen with register and reset links. The password is dropped when the
   * requested tab differs from the current one, so coming from the publish dialog (mode 0) to tab
   * 1 clears it.
   */
  @JvmStatic
  fun showLoginDialog(state: PublishState, tab: Int) {
    if (state.screenMode != tab)
      state.password = null

    state.screenMode = tab

    val dlg = CustomDialog(state.activity)
    val root = state.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val dv = root.inflate(R.layout.dlg_login, null)

    BaseActivity.enableSoundFxReqByPref(
      dv)

    val emailEdit = dv.findViewById<View>(R.id.email) as EditText
    val passwordEdit = dv.findViewById<View>(R.id.password) as EditText
    val usernameEdit = dv.findViewById<View>(R.id.username) as EditText
    val resetCodeEdit = dv.findViewById<View>(R.id.resetCode) as EditText

    usernameEdit.hint = "${state.activity.getString(R.string.username)} (${state.activity.getString(R.string.english)})"

    if (!TextUtils.isEmpty(state.email))
      emailEdit.append(state.email)

    if (state.screenMode == 2 || state.screenMode == 1 || state.screenMode == 4) {
      // keep previous password instead of clearing it
      if (!TextUtils.isEmpty(state.password))
        passwordEdit.append(state.password)
      if (state.screenMode == 2 && !TextUtils.isEmpty(state.username))
        usernameEdit.append(state.username)
      if (state.screenMode == 4 && !TextUtils.isEmpty(state.resetCode))
        resetCodeEdit.append(state.resetCode)
    }

    val buttonView = dv.findViewById<View>(R.id.chkShowPassword) as CheckBox
    buttonView.setOnCheckedChangeListener(PasswordToggle(1, passwordEdit))

    val buttonOk = dv.findViewById<View>(R.id.btnOk) as Button

    val buttonPickEmail = dv.findViewById<View>(R.id.btnPickEmail)!!
    buttonPickEmail.setOnClickListener(ClickHandler3(state, 11, emailEdit))

    // The three runnables share state and the inflated view; the register and reset actions are
    // each given onRegStateChange.
    val onRegStateChange = RegisterRunnable(null, state, dv, passwordEdit, null, 19)
    val clkRunRegister = DeferredAction(dv, usernameEdit, buttonOk, onRegStateChange, 4, false)
    val clkRunReset = RegisterRunnable(buttonOk, state, dv, passwordEdit, onRegStateChange, 0)

    if (state.screenMode == 2) {
      clkRunRegister.run()
    } else if (state.screenMode == 3) {
      clkRunReset.run()
    } else if (state.screenMode == 4) {
      passwordEdit.setHint(R.string.newPassword)
      dv.findViewById<View>(R.id.loginBlock)!!.visibility = View.GONE
      // resetCodeNoticeHidden decides between showing the sent-code notice together with the spam
      // hint and hiding it.
      if (!state.resetCodeNoticeHidden) {
        val str = state.activity.getString(R.string.resetCodeText) + " " + state.activity.getString(R.string.check_spam)
        (dv.findViewById<View>(R.id.txtResetCodeSent) as TextView).text = str
      } else {
        dv.findViewById<View>(R.id.txtResetCodeSent)!!.visibility = View.GONE
      }
      dv.findViewById<View>(R.id.resetCodeBlock)!!.visibility = View.VISIBLE
    } else {
      state.screenMode = 1
      dv.findViewById<View>(R.id.register)!!.setOnClickListener(SwitchClickListener(
        state, clkRunRegister, dlg, 20))
      dv.findViewById<View>(R.id.resetPassword)!!.setOnClickListener(ClickHandler3(state, 9, clkRunReset))
    }

    dlg.setContent(0, dv, true)

    val clkRunOk = HttpTask(emailEdit, passwordEdit, usernameEdit, resetCodeEdit, state, dlg, 3)

    buttonOk.setOnClickListener(ActionClickListener6(25, clkRunOk))

    val buttonCancel = dv.findViewById<View>(R.id.btnCancel)!!
    buttonCancel.setOnClickListener(DismissClickListener(dlg, 0))

    val onPasswordPress = EditorActionListener(0, clkRunOk)

    // Runs after the mode-specific setup above, in every mode.
    onRegStateChange.run()

    passwordEdit.setOnEditorActionListener(onPasswordPress)

    dlg.setDismissListener(DismissListener3(state, 0))

    // Only the register screen passes false to display.
    dlg.display(state.screenMode != 2)
  }

  /**
   * Queries the single column colName and returns the first row's value as a string. Returns null
   * when there are no rows, when the value is null, or on any exception, which is logged. If the
   * resolver returns a null cursor, the !! throws, that exception is caught too, and null is
   * returned.
   */
  @JvmStatic
  fun queryDisplayName(
    ma: MA,
    uri: Uri,
    colName: String
  ): String? {
    val contentResolver = ma.contentResolver
    var cursor: Cursor? = null
    try {
      cursor = contentResolver.query(uri,
        arrayOf(colName), null, null, null)
      if (cursor!!.moveToFirst() && !cursor.isNull(0)) {
        return cursor.getString(0)
      }
    } catch (e: Exception) {
      Log.w("DocumentFile", "Failed query: $e")
    } finally {
      // Runtime exceptions from closing the cursor are rethrown; checked ones are ignored.
      if (cursor != null) {
        try {
          MathUtil2.closeResource(cursor)
        } catch (e: RuntimeException) {
          throw e
        } catch (e: Exception) {
        }

      }
    }
    return null
  }

}
