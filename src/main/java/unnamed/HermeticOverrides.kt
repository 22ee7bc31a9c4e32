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


/**
 * Static helpers. Several cache their result in fields, so the first call fixes the value for the
 * life of the process.
 */
object HermeticOverrides {

  /**
   * Reads big-endian ints: a magic value, a version word whose low 16 bits must be 0, then
   * dataLength, then packedLength when format >= 1 and storedId when format >= 2. Returns 0 on
   * success, 1300 for a wrong magic or a short buffer (EOF is an IOException), and 1301 for
   * another version. Fields read before a failure stay set on crossword.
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
   * Both the session id and the token must be non-empty; either one alone counts as logged out.
   */
  @JvmStatic
  val isLoggedIn: Boolean
    get() = !CommonUtils.isNullOrEmpty(UApp.instance.getPrefString("user_session_id", null)) &&
      !CommonUtils.isNullOrEmpty(UApp.instance.getPrefString("user_session_token", null))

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
   * Does nothing when not logged in, not even showing the login dialog. The logout parameters are
   * built from the stored session before clearSession erases it.
   */
  @JvmStatic
  fun logout(stateOfPuzzle: PublishState, doLogin: Boolean) {
    if (isLoggedIn) {
      val params =
        buildParams("logout", UApp.instance.getPrefString("user_session_id", null),
          UApp.instance.getPrefString("user_session_token", null),
          addUid = false, addLang = false)
      clearSession()
      stateOfPuzzle.password = null
      // async is false here, so sendRequest creates no progress dialog for this request.
      sendRequest(stateOfPuzzle, UApp.apiServer, params, null, null, false, 0, false, false)
      UApp.instance.accountState.reset()

      stateOfPuzzle.onUpdate?.onChanged(false)

      if (doLogin)
        showLoginDialog(stateOfPuzzle, 1)
    }
  }

  @JvmStatic
  val sessionName: String?
    get() = if (isLoggedIn) {
      UApp.instance.getPrefString("user_session_name", null)
    } else null

  /**
   * op and idn1 are always added, even when null; idn2 only when non-null. addSessionParams
   * differs: it skips null and empty values.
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
   * Sets flag 16 in memory, then patches the saved file in place when it carries the expected
   * magic value and version 0 or 1. It skips the third int and overwrites the int at byte offset
   * 12 with the low 24 bits of flags. Example: flags 0x12000010 is written as 0x00000010. The
   * library refresh runs whatever happened to the file.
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
            val h1Int = raFile.readInt()
            if (h1Int == 444714309) {
              // Only the low 16 bits of the version word are compared.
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

  @JvmStatic
  fun adjustSum(run: Int, `val`: Int, block: Int, acc: Int): Int {
    return run + `val` - block + acc
  }

  @JvmStatic
  fun isValidEmail(email: String?): Boolean {
    // Only a loose check: at least 5 chars, with '@' and '.' anywhere. Example: "a.@bc" passes.
    return email != null && email.length >= 5 && email.indexOf('@') != -1 && email.indexOf('.') != -1
  }

  @JvmStatic
  fun isValidUsername(name: String?): Boolean {
    // Accepts only ASCII letters and digits plus the listed punctuation, space included; any
    // non-ASCII letter fails.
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
   * Null or empty input is returned unchanged, and so is any input when SHA-256 is unavailable.
   * Otherwise the result is Base64 (44 chars, no line breaks) of SHA-256 over the fixed prefix
   * plus the input. toByteArray uses UTF-8, so changing the charset or prefix changes every stored
   * hash.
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

  @JvmStatic
  fun sendRequest(state: PublishState, server: ServerConfig?, sn: ArrayList<FormField>?, rawData: ByteArray?,
    rawDataContentType: String?, async: Boolean, titleResId: Int, allowDerefOnLogin: Boolean, isLogin: Boolean) {
    // A progress dialog exists only for async requests; titleResId 0 selects the default
    // Processing title. The dialog is stored on the request before the task starts, and shown
    // afterwards.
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
   * Login comes first, then an author check, and only then the publish dialog. A null puzzle
   * returns without showing anything.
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

        val loggedInAs = UApp.instance.getPrefString("user_session_name", "")

        textAuthor.text = state.activity.getString(R.string.Author) + ": " + loggedInAs

        // OK starts disabled; both checkboxes share one listener so that either change is seen
        // together with the other's state.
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

  @JvmStatic
  fun showLoginDialog(state: PublishState, tab: Int) {
    // Switching to a different screen mode drops the stored password.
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

    // Only modes 1, 2 and 4 restore typed values: the username just for mode 2, the reset code
    // just for mode 4.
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
      if (!state.resetCodeNoticeHidden) {
        val str = state.activity.getString(R.string.resetCodeText) + " " + state.activity.getString(R.string.check_spam)
        (dv.findViewById<View>(R.id.txtResetCodeSent) as TextView).text = str
      } else {
        dv.findViewById<View>(R.id.txtResetCodeSent)!!.visibility = View.GONE
      }
      dv.findViewById<View>(R.id.resetCodeBlock)!!.visibility = View.VISIBLE
    } else {
      // Any mode other than 2, 3 or 4 is forced to 1, and only then are the register and reset
      // links wired.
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

    // Run once after setup so its effect applies to the freshly built view before display.
    onRegStateChange.run()

    passwordEdit.setOnEditorActionListener(onPasswordPress)

    dlg.setDismissListener(DismissListener3(state, 0))

    dlg.display(state.screenMode != 2)
  }

  /**
   * Returns the first row's single column as a string. Returns null when there are no rows, the
   * value is null, or the query fails; failures are logged, and a null cursor takes the same path.
   * On close, a RuntimeException is rethrown and other exceptions are ignored.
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
