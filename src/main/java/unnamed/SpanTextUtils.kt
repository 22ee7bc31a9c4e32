package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan

import com.mimeno.jcross.R
import com.mimeno.util.Spanut.BitmapBulletSpan
import com.mimeno.util.Spanut.BulletSpanRad
import com.mimeno.util.Spanut.OutlinedTextSpan
import com.mimeno.util.Spanut.PaddedImageSpan

import java.io.Serializable
import java.util.logging.Level
import java.util.logging.Logger


/**
 * Styled text: appends with spans, and the [markup] of the app's texts.
 */
abstract class SpanTextUtils {
    companion object {
        @JvmStatic
        fun appendLineBreakWithSize(builder: SpannableStringBuilder, f: Float) {
            val length = builder.length
            builder.append("\n")
            // Only the newline carries the size, so it sets the height of this blank line; f = 0.5
            // gives a half-height gap. 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does
            // not grow the span.
            builder.setSpan(RelativeSizeSpan(f), length, builder.length, 33)
        }

        @JvmStatic
        fun appendSmallText(builder: SpannableStringBuilder, str: String?) {
            // Null or empty text is skipped, so no zero-length span is added.
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            // The size is 15 in dip, because the second argument is true.
            builder.setSpan(AbsoluteSizeSpan(15, true), length, builder.length, 33)
        }

        @JvmStatic
        fun appendBoldText(builder: SpannableStringBuilder, str: String?) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(StyleSpan(1), length, builder.length, 33)
        }

        @JvmStatic
        fun appendBoldColoredText(builder: SpannableStringBuilder, str: String?, i: Int) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(ForegroundColorSpan(i), length, builder.length, 33)
            builder.setSpan(StyleSpan(1), length, builder.length, 33)
        }

        @JvmStatic
        fun appendColorResText(i: Int, context: Context, builder: SpannableStringBuilder, str: String?) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(
                ForegroundColorSpan(context.resources.getColor(i)), length, builder.length, 33)
        }

        @JvmStatic
        fun appendColoredRelSizeText(f: Float, i: Int, builder: SpannableStringBuilder, str: String?) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(ForegroundColorSpan(i), length, builder.length, 33)
            builder.setSpan(RelativeSizeSpan(f), length, builder.length, 33)
        }

        @JvmStatic
        fun appendColoredText(builder: SpannableStringBuilder, str: String?, i: Int) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(ForegroundColorSpan(i), length, builder.length, 33)
        }

        @JvmStatic
        fun appendDrawable(context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int) {
            val length = builder.length
            // The "*" is a placeholder character that the drawable span draws over.
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i2, i3, 0), length, builder.length, 33)
        }

        @JvmStatic
        fun appendDrawableWithColor(
            context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int, i4: Int,
            i5: Int
        ) {
            val length = builder.length
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            val span = PaddedImageSpan(drawable, i2, i2, i3, i4)
            span.tintColor = i5
            builder.setSpan(span, length, builder.length, 33)
        }

        @JvmStatic
        fun appendFilteredDrawable(
            context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int,
            porterDuffColorFilter: PorterDuffColorFilter?
        ) {
            val length = builder.length
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            if (porterDuffColorFilter != null) {
                // mutate() keeps the color filter from reaching other drawables loaded from the
                // same resource.
                drawable.mutate()
                drawable.setColorFilter(porterDuffColorFilter)
            }
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i2, i3, 0), length, builder.length, 33)
        }

        @JvmStatic
        fun appendDrawableWithPadding(context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int) {
            val length = builder.length
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i3, 0, 0), length, builder.length, 33)
        }

        @JvmStatic
        fun appendItalicText(builder: SpannableStringBuilder, str: String?, isBlock: Boolean) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            if (isBlock) {
                // The trailing newline falls inside the italic span.
                builder.append("\n")
            }
            builder.setSpan(StyleSpan(2), length, builder.length, 33)
        }

        @JvmStatic
        fun appendBlock(builder: SpannableStringBuilder, str: StringBuilder?, isBlock: Boolean, f: Float) {
            // Text already in the builder is ended with a newline before str is appended. isBlock
            // adds a blank line, whose height is scaled by f when f is not 0.
            if (builder.length > 0) {
                if (builder.get(builder.length - 1) != '\n') {
                    builder.append("\n")
                }
                if (isBlock) {
                    if (f == 0.0f) {
                        builder.append("\n")
                    } else {
                        appendLineBreakWithSize(builder, f)
                    }
                }
            }
            // A null str adds only the separators.
            str?.let { builder.append(it) }
        }

        @JvmStatic
        fun appendRelSizeText(builder: SpannableStringBuilder, str: String?, f: Float, isBlock: Boolean) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            if (isBlock) {
                // The trailing newline is inside the span, so that line's height follows the
                // relative size too.
                builder.append("\n")
            }
            builder.setSpan(RelativeSizeSpan(f), length, builder.length, 33)
        }

        @JvmStatic
        fun appendDashedText(f: Float, i: Int, builder: SpannableStringBuilder, str: String) {
            val length = builder.length
            builder.append(str)
            builder.setSpan(OutlinedTextSpan(f, i, false), length, builder.length, 33)
        }

        // Returns the start of the next [str] tag (or [/str] when isClose) from start, or -1.
        @JvmStatic
        fun findTagEnd(builder: SpannableStringBuilder, start: Int, str: String, isClose: Boolean, isNested: Boolean): Int {
            var tagStart = 0
            val length = builder.length
            val tagName = if (isClose) "/$str" else str
            // A start at or past the end returns -1 without scanning.
            if (start < length) {
                var i3 = start
                var matchDepth = 0
                var tagLength = 0
                while (true) {
                    val currentChar = builder.get(i3)
                    // A '[' seen while a tag is open does not restart it; the tag runs to the
                    // first ']'. The first matching tag wins, so same-name tags do not nest.
                    if (matchDepth != 0) {
                        tagLength++
                        if (currentChar == ']') {
                            // This is the index of the closing ']', so the tag text lies between
                            // tagStart + 1 and this index. Anything after a ':' is ignored for the
                            // name match, so "[a:url]" matches "a".
                            val tagStart2 = tagStart + tagLength - 1
                            var str2 = builder.subSequence(tagStart + 1, tagStart2).toString()
                            val indexOf = str2.indexOf(':')
                            if (indexOf != -1) {
                                str2 = str2.substring(0, indexOf)
                            }
                            if (CommonUtils.areEqual(str2, tagName)) {
                                if (isNested) {
                                    // The matched tag is removed from the builder, so the returned
                                    // start is where the preceding text now ends. For "ab[/b]c"
                                    // with str "b" and isClose true, this returns 2 and leaves
                                    // "abc".
                                    builder.delete(tagStart, tagStart2 + 1)
                                }
                                return tagStart
                            }
                            matchDepth = 0
                        }
                    } else if (currentChar == '[') {
                        tagLength = 1
                        tagStart = i3
                        matchDepth = 1
                    }
                    if (i3 + 1 >= length) {
                        break
                    }
                    i3++
                }
            }
            return -1
        }

        @JvmStatic
        fun resolveResourceId(resources: Resources, str: String, packageName: String, type: String): Int {
            if (CommonUtils.isNullOrEmpty(str)) {
                return 0
            }
            return try {
                str.toInt()
            } catch (e: NumberFormatException) {
                resources.getIdentifier(str, type, packageName)
            }
        }

        // Replaces [tag]...[/tag] markup in the builder with the matching spans.
        @JvmStatic
        fun applyMarkup(context: Context, builder: SpannableStringBuilder) {
            if (builder.length <= 0) {
                return
            }
            val resources = context.resources
            val packageName = context.packageName
            val density2 = resources.displayMetrics.density
            // This is 8dp in pixels. It is reused for legend padding, the bullet span and the
            // sdesc margin.
            val i = (8.0f * density2).toInt()
            var pos = 0
            var mTagLen = 0
            var matchDepth = 0
            var i5 = 0
            while (pos < builder.length) {
                val c = builder.get(pos)
                if (matchDepth != 0) {
                    mTagLen++
                    if (c == ']') {
                        val endPos = i5 + mTagLen
                        val tagString = builder.subSequence(i5 + 1, endPos - 1).toString()
                        // An empty tag, or one with an unknown name, stays in the text as literal
                        // characters. Only matchDepth is reset.
                        if (!CommonUtils.isNullOrEmpty(tagString)) {
                            if (tagString != "b") {
                                if (tagString != "big") {
                                    if (tagString != "sdesc") {
                                        if (!tagString.startsWith("bullet")) {
                                            if (!tagString.startsWith("align")) {
                                                if (tagString == "a" || tagString.startsWith("a:")) {
                                                    builder.delete(i5, endPos)
                                                    // The opening tag has just been deleted, so the
                                                    // loop's pos++ resumes at the first character that
                                                    // followed the tag. Nested markup inside the tagged
                                                    // text is therefore still parsed.
                                                    pos = i5 - 1
                                                    // findTagEnd with isNested true also deletes the
                                                    // closing tag, so the returned index is where the
                                                    // linked text now ends. Without a ":url" part, the
                                                    // visible text between the tags, trimmed, is used as
                                                    // the link target.
                                                    val end = findTagEnd(builder, i5, "a", true, true)
                                                    if (end != -1) {
                                                        val link = if (tagString.startsWith("a:")) tagString.substring(2, tagString.length).trim { it <= ' ' } else builder.subSequence(i5, end).toString().trim { it <= ' ' }
                                                        builder.setSpan(URLSpan(link), i5, end, 33)
                                                    }
                                                } else if (tagString.startsWith("legend")) {
                                                    var isPad = tagString.startsWith("legend_pad:")
                                                    var isSl = tagString.startsWith("legend_sl:")
                                                    var isFree = tagString.startsWith("legend_free:")
                                                    val isTab = tagString.startsWith("legend_tab:")
                                                    // The lengths cover each prefix including its ':'.
                                                    // The plain form skips 7 characters, the word plus
                                                    // one separator, as in "legend:name".
                                                    val span = tagString.substring(if (isPad) 11 else if (isSl) 10 else if (isFree) 12 else if (isTab) 11 else 7).trim { it <= ' ' }
                                                    builder.delete(i5, endPos)
                                                    pos = i5 - 1
                                                    var end2 = builder.length
                                                    var i8 = i5
                                                    while (true) {
                                                        if (i8 >= end2) {
                                                            break
                                                        }
                                                        // The legend span runs from the tag position through
                                                        // the next newline inclusive, or to the end of the
                                                        // text when there is none.
                                                        if (builder.get(i8) == '\n') {
                                                            end2 = i8 + 1
                                                            break
                                                        }
                                                        i8++
                                                    }
                                                    val drawableId = resolveResourceId(resources, span, packageName, "drawable")
                                                    if (drawableId != 0) {
                                                        val decodeResource = BitmapFactory.decodeResource(resources, drawableId)
                                                        // legend_free passes 0 for both size arguments. The
                                                        // other forms use the legend_ico_sz dimension.
                                                        val end3 = if (isFree) 0 else resources.getDimension(R.dimen.legend_ico_sz).toInt()
                                                        val leftInset = if (isSl) resources.getDimension(R.dimen.legend_sl_pad).toInt() else if (isPad) (density2 * 3.0f).toInt() else 0
                                                        val startInset = if (isTab) resources.getDimension(R.dimen.legend_indent).toInt() else 0
                                                        val padding = if (isTab) (1.1f * i).toInt() else i
                                                        builder.setSpan(BitmapBulletSpan(decodeResource, padding, end3, end3, leftInset, startInset), i5, end2, 33)
                                                    }
                                                } else if (tagString.startsWith("img:") || tagString.startsWith("img_tw:")) {
                                                    val startsWith = tagString.startsWith("img_tw:")
                                                    var iconSpan = tagString.substring(if (startsWith) 7 else 4, tagString.length).trim { it <= ' ' }
                                                    val mIndexOfSize = iconSpan.indexOf(',')
                                                    // optional ",size[,offset]" after the drawable name, in dp
                                                    var newYFactor = 0
                                                    var originYFactor = 0
                                                    if (mIndexOfSize != -1) {
                                                        val rest = iconSpan.substring(mIndexOfSize + 1)
                                                        val secondComma = rest.indexOf(',')
                                                        try {
                                                            if (secondComma != -1) {
                                                                newYFactor = (rest.substring(secondComma + 1).toInt() * density2).toInt()
                                                            }
                                                            originYFactor = try {
                                                                ((if (secondComma != -1) rest.substring(0, secondComma) else rest).toInt() * density2).toInt()
                                                            } catch (e: NumberFormatException) {
                                                                0
                                                            }
                                                        } catch (e: NumberFormatException) {
                                                            newYFactor = 0
                                                            originYFactor = 0
                                                        }
                                                        iconSpan = iconSpan.substring(0, mIndexOfSize)
                                                    }
                                                    val drawableId = resolveResourceId(resources, iconSpan, packageName, "drawable")
                                                    if (drawableId != 0) {
                                                        val drawable = resources.getDrawable(drawableId)
                                                        if (drawable != null) {
                                                            // The img tag is not deleted. The span covers the
                                                            // whole "[img:...]" text, and scanning continues
                                                            // after the tag.
                                                            builder.setSpan(if (startsWith) ScaledImageSpan(drawable, originYFactor, originYFactor, newYFactor) else PaddedImageSpan(drawable, originYFactor, originYFactor, newYFactor, 0), i5, endPos, 33)
                                                        }
                                                    }
                                                } else if (tagString.startsWith("str:")) {
                                                    val resId = resolveResourceId(resources, tagString.substring(4, tagString.length).trim { it <= ' ' }, packageName, "string")
                                                    if (resId != 0) {
                                                        val str2 = resources.getString(resId)
                                                        if (str2 != null) {
                                                            builder.replace(i5, endPos, str2)
                                                            // pos lands on the last inserted character, so the
                                                            // substituted string resource text is not scanned
                                                            // for markup.
                                                            pos = (i5 + str2.length) - 1
                                                        }
                                                    }
                                                }
                                            } else {
                                                val isCenter = tagString == "align:center"
                                                builder.delete(i5, endPos)
                                                pos = i5 - 1
                                                // The search is for the next opening "align" tag,
                                                // not a closing one, and that tag is left in place
                                                // to be handled later. Each alignment runs until the
                                                // next align tag, or to the end of the text.
                                                var findTagEnd = findTagEnd(builder, i5, "align", false, false)
                                                if (findTagEnd == -1) {
                                                    findTagEnd = builder.length
                                                }
                                                // Any tag other than exactly "align:center", for
                                                // example "align:left", gets normal alignment.
                                                builder.setSpan(AlignmentSpan.Standard(if (isCenter) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL), i5, findTagEnd, 33)
                                            }
                                        } else {
                                            val isPad = tagString == "bullet_pad"
                                            builder.delete(i5, endPos)
                                            pos = i5 - 1
                                            val newTest2 = findTagEnd(builder, i5, if (isPad) "bullet_pad" else "bullet", true, true)
                                            if (newTest2 != -1) {
                                                // The span gets 3dp, the 8dp value, and 12dp only
                                                // for bullet_pad, all converted with the display
                                                // density.
                                                builder.setSpan(BulletSpanRad((3.0f * density2).toInt(), i, if (isPad) (12.0f * density2).toInt() else 0), i5, newTest2, 33)
                                            }
                                        }
                                    } else {
                                        builder.delete(i5, endPos)
                                        pos = i5 - 1
                                        val end5 = findTagEnd(builder, i5, "sdesc", true, true)
                                        if (end5 != -1) {
                                            builder.setSpan(ForegroundColorSpan(-12040120), i5, end5, 33)
                                            // The leading margin is the 8dp value plus the
                                            // legend_ico_sz dimension.
                                            builder.setSpan(LeadingMarginSpan.Standard(i + resources.getDimension(R.dimen.legend_ico_sz).toInt()), i5, end5, 33)
                                        }
                                    }
                                } else {
                                    builder.delete(i5, endPos)
                                    pos = i5 - 1
                                    val end6 = findTagEnd(builder, i5, "big", true, true)
                                    if (end6 != -1) {
                                        builder.setSpan(StyleSpan(1), i5, end6, 33)
                                        builder.setSpan(AbsoluteSizeSpan(context.resources.getDimension(R.dimen.guideBigText).toInt()), i5, end6, 33)
                                        // The text is shrunk to 82% width after the bold and
                                        // absolute-size spans are set.
                                        builder.setSpan(ScaleXSpan(0.82f), i5, end6, 33)
                                    }
                                }
                            } else {
                                builder.delete(i5, endPos)
                                pos = i5 - 1
                                val end7 = findTagEnd(builder, i5, "b", true, true)
                                if (end7 != -1) {
                                    builder.setSpan(StyleSpan(1), i5, end7, 33)
                                }
                            }
                        }
                        matchDepth = 0
                    }
                } else if (c == '[') {
                    i5 = pos
                    mTagLen = 1
                    matchDepth = 1
                }
                pos++
            }
        }
    }
}
