/*
 * Holds process-wide mutable state for a map-properties dialog and a set of unrelated static
 * helpers: log-tag building, duration formatting, triangle circumcircles, text filtering,
 * downsampled bitmap decoding, config building from JSON parameters, coroutine suspension
 * utilities, an image-picker launch and pending-report cleanup. showMapPropsDialog is the main
 * writer of the shared state: it recycles any earlier preview bitmap, drops the cached pixels and
 * records the new dialog, its view and the open flag in the companion fields. The abstract members
 * declare operations on futures, waiter nodes and listener nodes that subclasses must implement;
 * no companion method calls them.
 */
package unnamed

import ads_mobile_sdk.jr2
import ads_mobile_sdk.su1
import ads_mobile_sdk.te1
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.mimeno.jcross.GA
import com.mimeno.jcross.R
import com.mimeno.jcross.UApp
import com.mimeno.jcross.d.`Exceptions$DegenException` as DegenException
import com.mimeno.views.NumberPickerSpinner
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * Every companion field is static, so all instances and callers share one copy of the dialog and
 * preview state.
 */
abstract class AtomicHelperBase {
    companion object {
        @JvmField
        var cachedPixels: IntArray? = null
        @JvmField
        var previewBitmap: Bitmap? = null
        @JvmField
        var pendingUpdate = false
        @JvmField
        var dialog: CustomDialog? = null
        @JvmField
        var dialogOpen = false
        @JvmField
        var dialogView: View? = null
        @JvmField
        val lockOne = IntBox(11)
        @JvmField
        val lockTwo = LockTwo(12)
        @JvmField
        val supportedMimeTypes = arrayOf("image/png", "image/bmp", "image/gif")
        @JvmField
        var dirty = false
        @JvmField
        var importing = false

        @JvmStatic
        fun makeLogTag(tag: String): String {
            // Before API 26, Log.isLoggable rejects tags longer than 23 characters, so older
            // devices get a truncated tag. For example, "ImageDecoderHelper" gives the
            // 27-character "TRuntime.ImageDecoderHelper", which is cut to its first 23 characters.
            val logTag = "TRuntime.$tag"
            return if (Build.VERSION.SDK_INT < 26) {
                if (logTag.length > 23) logTag.substring(0, 23) else logTag
            } else logTag
        }

        @JvmStatic
        fun logDebug(tag: String, msg: String, arg: Any?) {
            val logTag = makeLogTag(tag)
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                // The message is formatted only when the level is enabled, and msg receives
                // exactly one argument.
                Log.d(logTag, String.format(msg, arg))
            }
        }

        @JvmStatic
        fun logError(tag: String, msg: String, e: Exception) {
            val logTag = makeLogTag(tag)
            if (Log.isLoggable(logTag, Log.ERROR)) {
                Log.e(logTag, msg, e)
            }
        }

        /**
         * The size limit in the text is fixed and does not depend on any settings.
         */
        @JvmStatic
        fun getMaxSizeText(ga: Context): String = "${ga.getString(R.string.max_size)}: 80x80"

        /** Formats a duration in nanoseconds as seconds, milliseconds or microseconds, padded to six columns. */
        @JvmStatic
        fun formatDuration(nanos: Long): String {
            // Each branch adds half a unit before the integer division, or subtracts it for
            // negative values, so results round to the nearest unit instead of truncating. For
            // example, 1_234_567 ns gives (1_234_567 + 500_000) / 1_000_000 = 1 ms. The thresholds
            // at 999_500 keep "1000 µs" from appearing, so that value shows as 1 ms.
            val text = when {
                nanos <= -999_500_000L -> "${(nanos - 500_000_000L) / 1_000_000_000L} s "
                nanos <= -999_500L -> "${(nanos - 500_000L) / 1_000_000L} ms"
                nanos <= 0L -> "${(nanos - 500L) / 1_000L} \u00b5s"
                nanos < 999_500L -> "${(nanos + 500L) / 1_000L} \u00b5s"
                nanos < 999_500_000L -> "${(nanos + 500_000L) / 1_000_000L} ms"
                else -> "${(nanos + 500_000_000L) / 1_000_000_000L} s "
            }
            // Pads on the left to six columns, so "1 ms" becomes "  1 ms". The seconds strings
            // carry a trailing space so that every unit takes two characters.
            return String.format("%6s", text)
        }

        @JvmStatic
        @Throws(DegenException::class)
        fun computeCircumcircle(pointSet: Array<Point2F>, vertexA: Int, vertexB: Int, vertexC: Int): TriangleEdges {
            val rc = TriangleEdges()
            val xa = pointSet[vertexA].x
            val ya = pointSet[vertexA].y
            val xb = pointSet[vertexB].x
            val yb = pointSet[vertexB].y
            val xc = pointSet[vertexC].x
            val yc = pointSet[vertexC].y
            // The perpendicular-bisector slopes below divide by these y differences, so each edge
            // is checked for being close to horizontal before its slope is used.
            val yDeltaA = Math.abs(ya - yb)
            val yDeltaB = Math.abs(yb - yc)
            // If both AB and BC are nearly horizontal, all three points share almost the same y,
            // no usable bisector exists and the code falls through to the exception.
            if (yDeltaA >= 9.536743E-7f || yDeltaB >= 9.536743E-7f) {
                val x: Float
                val y: Float
                // A horizontal AB has a vertical bisector, so the centre's x is simply the
                // midpoint of AB and y comes from the bisector of BC.
                if (yDeltaA < 9.536743E-7f) {
                    x = (xa + xb) / 2f
                    y = MathUtil2.perpendicularY(x, (xb + xc) / 2f, -((xc - xb) / (yc - yb)), (yb + yc) / 2f)
                } else if (yDeltaB < 9.536743E-7f) {
                    x = (xb + xc) / 2f
                    y = MathUtil2.perpendicularY(x, (xa + xb) / 2f, -((xb - xa) / (yb - ya)), (ya + yb) / 2f)
                } else {
                    val m1 = -((xb - xa) / (yb - ya))
                    val m2 = -((xc - xb) / (yc - yb))
                    val xm1 = (xa + xb) / 2f
                    val xm2 = (xb + xc) / 2f
                    val ym1 = (ya + yb) / 2f
                    val ym2 = (yb + yc) / 2f
                    // Sets the two bisector lines equal, y = m1(x - xm1) + ym1 and y = m2(x - xm2)
                    // + ym2, and solves for x. For A(0,0), B(2,2) and C(4,0): m1 = -1, m2 = 1, the
                    // midpoints are (1,1) and (3,1), and x = (-1 - 3 + 1 - 1) / (-2) = 2.
                    x = (m1 * xm1 - m2 * xm2 + ym2 - ym1) / (m1 - m2)
                    // y is taken from the bisector of the edge with the larger y difference, whose
                    // slope is the better conditioned of the two.
                    y = if (yDeltaA > yDeltaB) {
                        MathUtil2.perpendicularY(x, xm1, m1, ym1)
                    } else {
                        MathUtil2.perpendicularY(x, xm2, m2, ym2)
                    }
                }
                val dx = xb - x
                val dy = yb - y
                // The centre is equidistant from all three vertices, so the squared distance to B
                // is the squared radius; no square root is taken.
                val rSqr = dx * dx + dy * dy
                rc.vertexA = vertexA
                rc.vertexB = vertexB
                rc.vertexC = vertexC
                rc.centerX = x
                rc.centerY = y
                rc.radiusSq = rSqr
                return rc
            }
            throw DegenException("degenerate triangle")
        }

        @JvmStatic
        fun buildSupportedFormatsText(context: Context, withNewLines: Boolean): String {
            // With withNewLines set, the output is the label, a colon, a newline, and then "png,
            // bmp, gif".
            val b = StringBuilder(context.getString(R.string.supported_formats)).append(':')
            b.append(if (withNewLines) '\n' else ' ')
            var i = 0
            while (i < supportedMimeTypes.size) {
                if (i > 0) b.append(", ")
                var s = supportedMimeTypes[i]
                val slashPos = s.indexOf('/')
                if (slashPos != -1) s = s.substring(slashPos + 1)
                b.append(s)
                i++
            }
            return b.toString()
        }

        @JvmStatic
        fun sanitizeText(input: String?, allowHighBytes: Boolean): String? {
            input ?: return null
            val buf = StringBuilder()
            var i = 0
            while (i < input.length) {
                val c = input[i]
                // Keeps ASCII letters, digits and the listed punctuation, plus every character at
                // or above code 128 when allowHighBytes is set. Everything else is dropped,
                // including tabs and newlines, so "Ab#1\n" becomes "Ab1".
                if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || " _-+&?!():,.'\"".indexOf(c) > -1 ||
                    (allowHighBytes && c >= 128.toChar())
                ) {
                    buf.append(c)
                }
                ++i
            }
            // Trimming runs after filtering, so spaces left at either end by removed characters
            // also disappear.
            return buf.toString().trim()
        }

        @JvmStatic
        fun decodeScaledBitmap(file: File?, ga: GA?, intent: Uri?, maxWidth: Int, maxHeight: Int): Bitmap? {
            var mw = maxWidth
            var mh = maxHeight
            try {
                // Bounds below 1 are raised to 1, which keeps the divisions and the scaled size
                // positive.
                if (mw < 1) mw = 1
                if (mh < 1) mh = 1
                // A file takes priority over the Uri. When file is null, both ga and intent must
                // be non-null, because only IOException is caught.
                var stream = if (file != null) FileInputStream(file) else ga!!.contentResolver.openInputStream(intent!!)
                val opts = BitmapFactory.Options()
                // This first pass reads only the image dimensions, without allocating pixels.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeStream(stream, null, opts)
                stream!!.close()
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    val width = opts.outWidth.toFloat()
                    val height = opts.outHeight.toFloat()
                    // Fits the box while keeping the aspect ratio. For a 400x200 image and a
                    // 100x100 box, estWidth = 100*400/200 = 200, which is not below 100, so mh
                    // becomes 100*200/400 = 50 and the target is 100x50.
                    val estWidth = (mh * width / height).toInt()
                    if (mw > estWidth) mw = estWidth.coerceAtLeast(1) else mh = (mw * height / width).toInt().coerceAtLeast(1)
                    var ratio = 1
                    // Doubles the sample size while both halved dimensions still cover the target.
                    // For 400x200 to 100x50, the ratio grows 1 → 2 → 4 and stops when 400/4/2 = 50
                    // is below 100, so the decode is about 100x50.
                    while (mw <= opts.outWidth / ratio / 2 && mh <= opts.outHeight / ratio / 2) ratio *= 2
                    // The first stream was consumed by the bounds pass, so the source is opened
                    // again for the real decode.
                    stream = if (file != null) FileInputStream(file) else ga!!.contentResolver.openInputStream(intent!!)
                    opts.inJustDecodeBounds = false
                    opts.inSampleSize = ratio
                    var bitmap: Bitmap? = BitmapFactory.decodeStream(stream, null, opts)
                    stream!!.close()
                    // An exact rescale happens only when the sampled bitmap is still larger than
                    // the target. Smaller results are returned as they are, and the intermediate
                    // bitmap is recycled.
                    if (bitmap != null && (bitmap.width > mw || bitmap.height > mh)) {
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, mw, mh, true)
                        bitmap.recycle()
                        bitmap = scaledBitmap
                    }
                    return bitmap
                }
            } catch (ignored: IOException) {
            }
            // Reached on IOException or when the dimensions could not be read.
            return null
        }

        @JvmStatic
        fun buildConfig(params: JsonMap): jr2 {
            // The extra parameters arrive as JSON text, defaulting to "{}". Each member value is
            // converted with asText into a string map.
            val raw = su1.a(params, "extra_query_params", "{}")
            val extraParams: Map<String, String>? = try {
                val parsed = JsonDecoder().decode(raw, TypeRef(JsonMap::class.java)) as JsonMap
                val result = LinkedHashMap<String, String>()
                for (entry in parsed.members.entries) {
                    val key = entry.key as String
                    val value = entry.value as JsonValue
                    result[key] = value.asText()
                }
                result
            } catch (throwable: Exception) {
                // A parse failure is recorded in ErrorLog and the config falls back to an empty
                // extra-parameter map, so construction still succeeds.
                ErrorLog.of(throwable).messages.add(throwable.message ?: throwable.javaClass.name)
                null
            }
            // Every other setting is read by key with a default: false, "" or 0.
            return jr2(
                su1.a(params, "enable_prewarming", false),
                su1.a(params, "prefetch_url", ""),
                su1.a(params, "skip_offline_notification_flow", false),
                su1.a(params, "enable_hsdp_service", false),
                su1.a(params, "target_package", ""),
                su1.a(params, "hsdp_invocation_callback_bitmask", 0),
                su1.a(params, "referrer", ""),
                extraParams ?: emptyMap(),
            )
        }

        @JvmStatic
        fun createWrapper(node: SourceNode, target: SourceNode, flag: Boolean): te1 = te1(target, flag)

        /** Suspends until [scope] is closed, then runs [onClose], also when cancelled. */
        @JvmStatic
        suspend fun awaitClose2(scope: CancellableJobNode, onClose: () -> Unit) {
            // Must run inside the coroutine whose TaskJob element is scope itself; otherwise check
            // throws IllegalStateException with this message.
            check(coroutineContext[TaskJob.KEY] === scope) {
                "awaitClose() can only be invoked from the producer context"
            }
            try {
                // Suspends until the close handler resumes the continuation. setupCancellation
                // lets a cancellation end the wait as well.
                suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
                    val cont = CancellableResume(1, uCont.intercepted())
                    cont.setupCancellation()
                    scope.setCloseHandler { cont.resume(Unit) }
                    cont.getResult()
                }
            } finally {
                // Being in finally, onClose runs whether the wait ends by closing, by cancellation
                // or by exception.
                onClose()
            }
        }

        @JvmStatic
        fun logFine(value: java.util.logging.Level, currValue: ItemRef, message: String) {
            // Produces one line such as "<item> <message padded to 22 columns>: FINE".
            TaskScheduler.logger.fine(
                StringBuilder(currValue.toString()).append(' ').append(String.format("%-22s", message))
                    .append(": ").append(value.name).toString()
            )
        }

        /** Runs [block] without dispatching, with the thread context of [context] applied meanwhile. */
        @JvmStatic
        suspend fun <T> withContextScope(
            context: CoroutineContext,
            oldElement: Any?,
            newElement: Any?,
            block: suspend (Any?) -> T,
        ): T = suspendCoroutineUninterceptedOrReturn { continuation ->
            val oldValue = CharUtils.applyContext(context, newElement)
            try {
                // Starts block in the current thread without dispatching and passes oldElement as
                // its argument. This returns either a result or COROUTINE_SUSPENDED at the first
                // suspension.
                block.startCoroutineUninterceptedOrReturn(oldElement, FrameContinuation(continuation, context))
            } finally {
                // The previous context value is restored as soon as the block returns or first
                // suspends, so the change never leaks to whatever runs next on this thread.
                CharUtils.restoreContext(context, oldValue)
            }
        }

        /** Gives up the thread to other coroutines of the same dispatcher, if there is one. */
        @JvmStatic
        suspend fun yieldCoroutine(): Unit = suspendCoroutineUninterceptedOrReturn { uCont ->
            val context = uCont.context
            // The context is checked before suspending, so a yield from a cancelled coroutine does
            // not reach the dispatcher.
            ContextChecks.ensureActive(context)
            val task = uCont.intercepted() as? DispatchedTask
            // Without a DispatchedTask there is nothing to re-dispatch, so the call returns at
            // once without suspending.
            if (task == null) {
                Unit
            } else {
                val dispatcher = task.dispatcher
                if (dispatcher.isDispatchNeeded(context)) {
                    task.state = Unit
                    task.resumeMode = 1
                    dispatcher.dispatch(context, task)
                } else {
                    // When the dispatcher reports that no dispatch is needed, a YieldMarker is
                    // added to the context so that the dispatch still happens.
                    val yieldContext = context.plus(YieldMarker(YieldMarker.KEY))
                    task.state = Unit
                    task.resumeMode = 1
                    dispatcher.dispatch(yieldContext, task)
                }
                // The coroutine continues only when the dispatcher runs the task again.
                COROUTINE_SUSPENDED
            }
        }

        @JvmStatic
        fun startImagePicker(ga: Activity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                ga.startActivityForResult(Intent.createChooser(intent, ga.getString(R.string.importPicture)), 10018)
            } catch (e: ActivityNotFoundException) {
                intent.type = "image/*"
                try {
                    ga.startActivityForResult(Intent.createChooser(intent, ga.getString(R.string.importPicture)), 10018)
                } catch (e2: ActivityNotFoundException) {
                    CustomDialog.showToast(ga, "Please install a File Manager", 0)
                }
            }
        }

        @JvmStatic
        fun showMapPropsDialog(ga: Activity, puzzle: BaseGame?, existing: Grid?, onOkListener: SettingsListener) {
            // English mode hides the two-line option and skips its change listener.
            val params = UApp.instance.getLanguage()
            val engMode = MathUtil.equalsOrBothEmpty(params, "en")
            val dlg = CustomDialog(ga)
            val root = (ga.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dlg_map_props, null)
            BaseActivity.enableSoundFxReqByPref(root)
            // Recycles any preview left from an earlier dialog before this dialog is recorded.
            previewBitmap?.let {
                it.recycle()
                previewBitmap = null
                cachedPixels = null
            }
            // The shared fields are set before the views are wired, so listeners created below see
            // the current dialog.
            dialogView = root
            this.dialog = dlg
            dialogOpen = true
            importing = false
            val edtName = root.findViewById<EditText>(R.id.editName)!!
            val edtEngName = root.findViewById<EditText>(R.id.editEngName)!!
            edtName.filters = arrayOf<InputFilter>(NameInputFilter(40, true))
            edtEngName.filters = arrayOf<InputFilter>(NameInputFilter(40, false))
            UApp.setupEnglishInput(edtEngName)
            val chkEnglish = root.findViewById<CheckBox>(R.id.chkEnglishTwoLine)!!
            chkEnglish.visibility = if (engMode) View.GONE else View.VISIBLE
            val npWidth = root.findViewById<NumberPickerSpinner>(R.id.numWidth)!!
            val npHeight = root.findViewById<NumberPickerSpinner>(R.id.numHeight)!!
            val tvBlackWhite = root.findViewById<View>(R.id.chkBlackWhite)!!
            val tvColored = root.findViewById<View>(R.id.chkColored)!!
            val btnBlackWhite = root.findViewById<View>(R.id.tapBlackWhite)!!
            val btnColored = root.findViewById<View>(R.id.tapColored)!!
            var highlightColor = false
            npWidth.resetRange()
            npHeight.resetRange()
            // A new puzzle starts at 15x15, links the width picker to the height picker and offers
            // image import. An existing puzzle instead restores its names and a bit of its flags.
            if (puzzle == null) {
                npWidth.value = 15
                npHeight.value = 15
                npWidth.setOnItemSelectedListener(SpinnerLinkListener(npHeight, npWidth, 1))
                npHeight.setOnItemSelectedListener(SpinnerSelectListener())
                root.findViewById<View>(R.id.btnImportImg)!!.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(ClickAction(12, ga))
                }
            } else {
                chkEnglish.isChecked = (puzzle.flags and 0x00800000) != 0
                // With a grid, its size and colour mode are preselected and auto-crop is offered.
                // Without one, the size and type sections are hidden.
                if (existing != null) {
                    highlightColor = existing.colored
                    npWidth.value = existing.width
                    npHeight.value = existing.height
                    root.findViewById<View>(R.id.btnAutoCrop)!!.apply {
                        visibility = View.VISIBLE
                        setOnClickListener(ViewsClickAction(existing, npWidth, npHeight, 15))
                    }
                } else {
                    root.findViewById<View>(R.id.sizesHolder)!!.visibility = View.GONE
                    root.findViewById<View>(R.id.typeHolder)!!.visibility = View.GONE
                }
                val ttsPuzzle = puzzle.name
                val ttsPuzzleEng = puzzle.altName
                if (!TextUtils.isEmpty(ttsPuzzle)) {
                    edtName.setText(ttsPuzzle)
                    // Places the cursor after the restored text.
                    edtName.setSelection(edtName.text.length)
                }
                if (!TextUtils.isEmpty(ttsPuzzleEng)) {
                    edtEngName.setText(ttsPuzzleEng)
                    edtEngName.setSelection(edtEngName.text.length)
                }
            }
            val llHolderRus = root.findViewById<LinearLayout>(R.id.line1Holder)!!
            val llHolderEng = root.findViewById<LinearLayout>(R.id.line2Holder)!!
            val update = NameFieldsUpdater(engMode, chkEnglish, ga, params, edtName, edtEngName, llHolderRus, llHolderEng, root)
            // Runs once so the name fields match the initial checkbox state before any toggle.
            update.run()
            if (!engMode) chkEnglish.setOnCheckedChangeListener(TwoLineToggleListener(edtName, update))
            // The two colour options are mutually exclusive; colour is selected only when the
            // existing grid is colored.
            tvBlackWhite.isSelected = !highlightColor
            tvColored.isSelected = highlightColor
            val colorListener = ViewsClickAction(btnColored, tvBlackWhite, tvColored, 16)
            btnBlackWhite.setOnClickListener(colorListener)
            btnColored.setOnClickListener(colorListener)
            root.findViewById<View>(R.id.btnTranslate)!!.setOnClickListener(NameToolClickListener(ga, 0, edtName))
            root.findViewById<View>(R.id.btnTranslit)!!.setOnClickListener(NameToolClickListener(1, edtName, edtEngName, false))
            dlg.setBody(1, root, true)
            dlg.addButton(R.string.Cancel, null)
            // The OK handler receives every input view and reads its values when the button is
            // pressed.
            dlg.addButton(R.string.Ok, DialogConfirmListener(onOkListener, edtName, edtEngName, chkEnglish, tvColored, npWidth, npHeight, 1))
            dlg.setOnDismiss(DialogDismissAction(8))
            dlg.show(true)
        }

        @JvmStatic
        fun removePendingReports(context: Context, values: ArrayList<PendingReport>) {
            // Locking on the class object serialises the read-modify-write of the set within this
            // process, so concurrent removals cannot overwrite each other.
            synchronized(AtomicHelperBase::class.java) {
                val prefs = context.getSharedPreferences("hsdp_report_cache", 0)
                val stored = prefs.getStringSet("pending_reports", HashSet<String>())
                // The set returned by getStringSet must not be modified, so removals work on a
                // copy.
                val reports = HashSet(stored!!)
                for (v in values)
                    // Entries are matched as "prefix:middle:suffix"; values with no stored entry
                    // are ignored.
                    reports.remove("${v.prefix}:${v.middle}:${v.suffix}")
                // apply writes asynchronously; the in-memory preferences update immediately.
                prefs.edit().putStringSet("pending_reports", reports).apply()
            }
        }

        @JvmStatic
        fun wrapSerializable(value: ValueSource): ValueSource {
            // A source that is already wrapped is returned unchanged. Otherwise, Serializable
            // values get a CachingSource and all others get a LocalCachingSource.
            if (value is LocalCachingSource) return value
            return if (value is CachingSource) value else if (value is Serializable) CachingSource(value) else LocalCachingSource(value)
        }
    }

    abstract fun compareAndSetValue(data: FutureState, expect: Any?, update: Any?): Boolean
    abstract fun tryCompareAndSet(node: FutureState, expect: WaiterNode, update: WaiterNode): Boolean
    abstract fun onNativeEvent(instance: EventSource, eventType: Int, arrayLen: Int, array: EventPayload)
    abstract fun getSnapshot(node: FutureBase): ListenerNode
    abstract fun getHandle(value: FutureBase): WaiterNode
    abstract fun linkHandles(waiter: WaiterNode, next: WaiterNode)
    abstract fun bindToThread(waiter: WaiterNode, nativeTid: Thread)
    abstract fun compareAndSetState(setHere: FutureBase, expect: ListenerNode, update: ListenerNode): Boolean
}
