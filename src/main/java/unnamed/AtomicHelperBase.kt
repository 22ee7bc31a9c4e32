package unnamed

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
import com.mimeno.views.NumberPickerSpinner
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable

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
        val supportedMimeTypes = arrayOf("image/png", "image/bmp", "image/gif")
        @JvmField
        var dirty = false
        @JvmField
        var importing = false

        @JvmStatic
        fun getMaxSizeText(ga: Context): String = "${ga.getString(R.string.max_size)}: 80x80"

        @JvmStatic
        fun buildSupportedFormatsText(context: Context, withNewLines: Boolean): String {
            val b = StringBuilder(context.getString(R.string.supported_formats)).append(':')
            b.append(if (withNewLines) '\n' else ' ')
            var i = 0
            while (i < supportedMimeTypes.size) {
                if (i > 0) b.append(", ")
                // Only the subtype after '/' is listed, e.g. "image/png" becomes "png".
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
                // Keeps ASCII letters, digits and the listed punctuation. Other ASCII, including
                // control characters, is dropped. Characters from 128 up are kept only if
                // allowHighBytes.
                if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || " _-+&?!():,.'\"".indexOf(c) > -1 ||
                    (allowHighBytes && c >= 128.toChar())
                ) {
                    buf.append(c)
                }
                ++i
            }
            // Trimming after filtering also removes spaces left at the ends by dropped characters.
            // Null input gives null.
            return buf.toString().trim()
        }

        @JvmStatic
        fun decodeScaledBitmap(file: File?, ga: GA, intent: Uri?, maxWidth: Int, maxHeight: Int): Bitmap? {
            var mw = maxWidth
            var mh = maxHeight
            try {
                // A zero target would pass the halving test below forever, so both limits are at
                // least 1.
                if (mw < 1) mw = 1
                if (mh < 1) mh = 1
                var stream = if (file != null) FileInputStream(file) else ga.contentResolver.openInputStream(intent!!)
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = true
                // This first pass reads only the dimensions. The stream is then consumed, so it is
                // reopened for the real decode.
                BitmapFactory.decodeStream(stream, null, opts)
                stream!!.close()
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    val width = opts.outWidth.toFloat()
                    val height = opts.outHeight.toFloat()
                    val estWidth = (mh * width / height).toInt()
                    // Fits the image inside mw x mh and keeps its aspect ratio. For 400x200 into
                    // 80x80, estWidth is 160, so the target becomes 80x40.
                    if (mw > estWidth) mw = estWidth else mh = (mw * height / width).toInt()
                    var ratio = 1
                    // Doubles the sample size while half the subsampled size still covers the
                    // target. For 400x200 to 80x40 this stops at 4, decoding about 100x50.
                    while (mw <= opts.outWidth / ratio / 2 && mh <= opts.outHeight / ratio / 2) ratio *= 2
                    stream = if (file != null) FileInputStream(file) else ga.contentResolver.openInputStream(intent!!)
                    opts.inJustDecodeBounds = false
                    opts.inSampleSize = ratio
                    var bitmap: Bitmap? = BitmapFactory.decodeStream(stream, null, opts)
                    stream!!.close()
                    // Subsampling only gets near the target, so an oversized result is scaled down
                    // exactly and the larger bitmap is recycled.
                    if (bitmap != null && (bitmap.width > mw || bitmap.height > mh)) {
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, mw, mh, true)
                        bitmap.recycle()
                        bitmap = scaledBitmap
                    }
                    return bitmap
                }
            } catch (ignored: IOException) {
            }
            // Returns null on I/O failure or when the bounds cannot be read. When both are given,
            // file takes precedence over the Uri.
            return null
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
            val params = UApp.instance.getLanguage()
            val engMode = MathUtil.equalsOrBothEmpty(params, "en")
            val dlg = CustomDialog(ga)
            val root = (ga.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dlg_map_props, null)
            BaseActivity.enableSoundFxReqByPref(root)
            // Drops the preview and pixel cache from an earlier dialog, so a new import does not
            // reuse them.
            previewBitmap?.let {
                it.recycle()
                previewBitmap = null
                cachedPixels = null
            }
            // This static dialog state is set before any listener is attached.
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
            // A new map starts at 15x15 and can import a picture. When editing, sizes come from
            // the existing board, and without one the size and type sections are hidden.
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
                    // Places the cursor after the prefilled name.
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
            // Applies the layout once so the initial state matches the checkbox before the
            // listener takes over.
            update.run()
            if (!engMode) chkEnglish.setOnCheckedChangeListener(TwoLineToggleListener(edtName, update))
            tvBlackWhite.isSelected = !highlightColor
            tvColored.isSelected = highlightColor
            val colorListener = ViewsClickAction(btnColored, tvBlackWhite, tvColored, 16)
            btnBlackWhite.setOnClickListener(colorListener)
            btnColored.setOnClickListener(colorListener)
            root.findViewById<View>(R.id.btnTranslate)!!.setOnClickListener(NameToolClickListener(ga, 0, edtName))
            root.findViewById<View>(R.id.btnTranslit)!!.setOnClickListener(NameToolClickListener(1, edtName, edtEngName, false))
            dlg.setBody(1, root, true)
            dlg.addButton(R.string.Cancel, null)
            dlg.addButton(R.string.Ok, DialogConfirmListener(onOkListener, edtName, edtEngName, chkEnglish, tvColored, npWidth, npHeight, 1))
            dlg.setOnDismiss(DialogDismissAction(8))
            dlg.show(true)
        }

    }

}
