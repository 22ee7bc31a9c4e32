/*
 * Builds styled Android text: the append helpers each add a string or a one-character placeholder
 * to a SpannableStringBuilder and set spans over exactly the appended range, while applyMarkup
 * scans text for bracketed tags, deletes each opening tag and calls findTagEnd to locate and
 * delete its closing tag, so the span covers only the text in between. The companion also holds
 * unrelated static helpers: %s formatting that survives failing toString calls, reporting of
 * missing fields from bit masks, reading a JSON ad response into one result object, and routing of
 * flow and coroutine failures. The helpers keep no state between calls; the only shared data are
 * the constants created once with the companion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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

import com.google.android.gms.common.Feature
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.mimeno.jcross.R
import com.mimeno.util.Spanut.BitmapBulletSpan
import com.mimeno.util.Spanut.BulletSpanRad
import com.mimeno.util.Spanut.OutlinedTextSpan
import com.mimeno.util.Spanut.PaddedImageSpan

import java.io.Serializable
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.ExceptionSuccessfullyProcessed
import kotlinx.serialization.MissingFieldException

/**
 * Styled text: appends with spans, and the [markup] of the app's texts.
 */
abstract class SpanTextUtils {
    /**
     * Implementations supply these members; every helper below is in the companion and reads none
     * of them.
     */
    abstract val itemCount: Int
    abstract val descriptor: Curve
    abstract val optionalCode: Int?

    abstract fun getItem(i: Int): Identifier?

    abstract fun valueAt(i: Int): Any?

    abstract fun valueOf(item: Identifier): Any?

    companion object {
        // Each constant is built once when the companion initialises, and @JvmField exposes it to
        // Java as a plain static field.
        @JvmField
        val removedTaskMarker: StatusCode = StatusCode("REMOVED_TASK", 3)
        @JvmField
        val closedEmptyMarker: StatusCode = StatusCode("CLOSED_EMPTY", 3)
        @JvmField
        val firstVersionPair: VersionPair = VersionPair(1, 2, 0)
        @JvmField
        val secondVersionPair: VersionPair = VersionPair(3, 4, 1)
        @JvmField
        val thirdVersionPair: VersionPair = VersionPair(4, 5, 2)
        @JvmField
        val fourthVersionPair: VersionPair = VersionPair(6, 7, 3)
        @JvmField
        val fifthVersionPair: VersionPair = VersionPair(7, 8, 4)
        @JvmField
        val sixthVersionPair: VersionPair = VersionPair(8, 9, 5)
        @JvmField
        val seventhVersionPair: VersionPair = VersionPair(11, 12, 6)
        @JvmField
        val sentinel: SentinelValue = SentinelValue(1)
        @JvmField
        val currentLocationFeature: Feature = Feature("get_current_location", 2)
        @JvmField
        val locationUpdatesFeature: Feature = Feature("location_updates_with_callback", 1)
        // The array holds 15 entries and reuses the currentLocationFeature and
        // locationUpdatesFeature objects above, so a reference comparison against either constant
        // matches its entry here.
        @JvmField
        val locationFeatures: Array<Feature> = arrayOf(
            Feature("name_ulr_private", 1), Feature("name_sleep_segment_request", 1),
            Feature("get_last_activity_feature_id", 1), Feature("support_context_feature_id", 1),
            currentLocationFeature,
            Feature("get_last_location_with_request", 1), Feature("set_mock_mode_with_callback", 1),
            Feature("set_mock_location_with_callback", 1), Feature("inject_location_with_callback", 1),
            locationUpdatesFeature,
            Feature("use_safe_parcelable_in_intents", 1), Feature("flp_debug_updates", 1),
            Feature("google_location_accuracy_enabled", 1), Feature("geofences_with_callback", 1),
            Feature("location_enabled", 1))

        // Never returns: it always throws, even when the mask is empty, in which case the
        // exception carries an empty name list.
        @JvmStatic
        fun throwMissingFields(i: Int, i2: Int, descriptor: TypeDescriptor) {
            val missingFields = ArrayList<String>()
            // bits set in i2 but not in i mark the missing fields
            var bitMask = i.inv() and i2
            var i3 = 0
            // Only the low 32 bits are tested. Example: i = 0b0101 and i2 = 0b0111 give the mask
            // 0b0010, so only the name at index 1 is reported.
            while (i3 < 32) {
                if ((bitMask and 1) != 0) {
                    missingFields.add(descriptor.getNameAt(i3))
                }
                bitMask = bitMask ushr 1
                i3++
            }
            throw MissingFieldException(missingFields, descriptor.getName())
        }

        // Works in two passes: every argument is first turned into a string, then each %s in the
        // template, from left to right, takes the next one. Example: ("a %s b %s", 1) gives "a 1 b
        // %s", and ("x %s", 1, 2) gives "x 1 [2]".
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            @Suppress("UNCHECKED_CAST")
            val os = args as Array<Any?>
            var i = 0
            while (true) {
                if (i >= os.size) {
                    break
                }
                val obj = os[i]
                // A null argument becomes the text "null"; an argument whose toString throws
                // becomes "<ClassName@hexIdentityHash threw ExceptionClass>" and the failure is
                // logged at WARNING, so formatting itself never fails on a bad argument.
                val s = if (obj == null) {
                    "null"
                } else {
                    try {
                        obj.toString()
                    } catch (th: Exception) {
                        val cls = obj.javaClass.name
                        val hexString = Integer.toHexString(System.identityHashCode(obj))
                        val identity = StringUtil.joinInto(
                            StringBuilder(
                                hexString.length + (cls.length + 1)),
                            cls,
                            "@",
                            hexString)
                        Logger.getLogger("com.google.common.base.Strings").logp(
                            Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for $identity", th)
                        val cls2 = th.javaClass.name
                        StringBuilder(cls2.length + (identity.length + 8) + 1).append("<").append(identity)
                            .append(" threw ").append(cls2).append(">").toString()
                    }
                }
                // The slot now holds a String, so the second pass appends it without calling
                // toString a second time.
                os[i] = s
                i++
            }
            var tmplStart = 0
            // Capacity is only an estimate of 16 characters per argument; the builder grows if the
            // result is longer.
            val builder = StringBuilder(os.size * 16 + template.length)
            var argIndex = 0
            while (argIndex < os.size) {
                // Searching from tmplStart skips the text already copied and the two characters of
                // the last %s.
                val i2 = template.indexOf("%s", tmplStart)
                if (i2 == -1) {
                    break
                }
                builder.append(template, tmplStart, i2)
                tmplStart = i2 + 2
                builder.append(os[argIndex])
                argIndex++
            }
            // Whatever remains of the template, including any %s with no argument left, is copied
            // as written.
            builder.append(template, tmplStart, template.length)
            // Arguments left over after the placeholders run out are appended as " [a, b, ...]"
            // instead of being dropped.
            if (argIndex < os.size) {
                builder.append(" [")
                builder.append(os[argIndex])
                for (i3 in argIndex + 1 until os.size) {
                    builder.append(", ")
                    builder.append(os[i3])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        // Makes sure the list stored at j in obj can be changed and returns it. An unchangeable
        // list is copied with room for 10 elements when empty, otherwise for twice its size (size
        // 4 gives 8), and the copy is written back so later reads get the changeable list.
        @JvmStatic
        fun ensureMutableList(j: Long, obj: Any?): MutableProtoList {
            var list = FieldAccess.read(j, obj) as MutableProtoList
            if (!(list as BaseProtoList).isMutable) {
                val size = list.size
                val iAdd = if (size == 0) 10 else size + size
                list = (list as CopyableProtoList).copyWithCapacity(iAdd)
                FieldAccess.write(j, obj, list)
            }
            return list
        }

        // Builds a BANNER-format load for adUnitId, with the flag set to false and EMPTY_OPTIONAL
        // for every absent input, submits it together with the listener through jo, and returns
        // the value held by cgVar2.
        @JvmStatic
        fun loadAd(adUnitId: String, adLoadListener: AdLoadCallback<*>): AdLoadResult {
            val jo = (ads_mobile_sdk.z01.a() as ads_mobile_sdk.sg0).E3.get() as ads_mobile_sdk.jo1
            val component = (ads_mobile_sdk.z01.a() as ads_mobile_sdk.sg0).c
            val adFormat = ads_mobile_sdk.a83.BANNER
            val adFlags = false
            val join = ads_mobile_sdk.ak1.a(adUnitId)
            val empty = AbsentFactory.EMPTY_OPTIONAL
            val cg = ads_mobile_sdk.bp0(empty, empty, empty as ValueProvider, 1)
            val input = ads_mobile_sdk.ap0(cg)
            val cgB = ads_mobile_sdk.b(component.I0, 12)
            val output = ads_mobile_sdk.ap0(cgB)
            val input2 = ads_mobile_sdk.ak1.a(adFormat)
            val appOpenOptions = ads_mobile_sdk.ak1.a(adFlags)
            val pv = component.a1
            val bpVar = component.h
            val sgVar = component.t
            val cgVar = ads_mobile_sdk.ap0(
                ads_mobile_sdk.jc0(pv, input2, empty, output, appOpenOptions, bpVar, sgVar, empty))
            // cgVar2 starts over HermeticOverrides.emptyBufferPool and is passed into the loader
            // inputs through cgVar3; the method returns cgVar2's value read after jo.a returns.
            val cgVar2: ValueProvider = ads_mobile_sdk.ap0(HermeticOverrides.emptyBufferPool)
            val sgVar3 = component.u
            val cgVar3 = ads_mobile_sdk.ap0(ads_mobile_sdk.cg(sgVar3, cgVar2, 2))
            val a23Var = ads_mobile_sdk.a23(
                component.y4, component.x4, component.h2, join, component.r4, sgVar3, input, sgVar,
                component.I, output, input2, component.d, cgVar, component.K, component.C1, cgVar3,
                component.k0, 8)
            val loader = ads_mobile_sdk.ap0(a23Var).get() as ads_mobile_sdk.q13
            jo.a(ads_mobile_sdk.dp(loader, adLoadListener, null, 0))
            return cgVar2.get() as AdLoadResult
        }

        // Reads each member of mVar into a local, ignoring null keys and keys not listed below;
        // any key that is absent, or a null mVar, leaves that local at its default. The locals are
        // then passed in one fixed order to the uz constructor.
        @JvmStatic
        fun parseAdResponse(mVar: JsonObj?, ey: ads_mobile_sdk.ey0?): ads_mobile_sdk.uz {
            val arrayList = ArrayList<Uri>()
            var maxParallelRenderers = 1
            val timeUnit = TimeScale.SECONDS
            // refreshInterval defaults to 0, while refreshLoadDelay defaults to 0 plus one second.
            var refreshInterval = 0L
            var refreshLoadDelay = DurationFlag.plus(0L, TimeUtils.toDuration(1, timeUnit))
            var biddingData = JsonObj()
            var responseInfoExtras = JsonObj()
            var inspectorExtras = JsonObj()
            var responseHeaders = JsonObj()
            var replacementKey = ""
            var postBody = ""
            var requestUrl = ""
            var responseBody = ""
            var gwsQueryId = ""
            var analyticsEventId = ""
            var backendQueryId = ""
            var publicError: ads_mobile_sdk.rt? = null
            var isIdless = false
            var persistentAd = false
            var crossProcessAd = false
            var responseCode = 0
            var latency = 0L
            var throttleConfiguration: JsonObj? = null
            if (mVar != null) {
                // Iterates the object's own entry set directly; each value is cast to JsonElem
                // before its key is checked.
                val it = (mVar.members.entries as LinkedEntrySet).iterator() as LinkedEntryIterator
                while (it.hasNext()) {
                    val entry = it.nextEntry() as Map.Entry<*, *>
                    val key = entry.key as String?
                    val fu0Var = entry.value as JsonElem
                    if (key != null) {
                        when (key) {
                            "is_persistent_ad_enabled" -> {
                                persistentAd = fu0Var.asBoolean()
                            }
                            "adRequestUrl" -> {
                                requestUrl = fu0Var.asString()
                            }
                            "inspector_ad_transaction_extras" -> {
                                // Three keys (inspector extras, response headers and bidding data)
                                // accept either a nested object or a string holding JSON. When
                                // su1.a yields null the value is read as a string and parsed; if
                                // that also fails the default empty object stays.
                                val nested = ads_mobile_sdk.su1.a(fu0Var)
                                if (nested != null) {
                                    inspectorExtras = nested
                                } else {
                                    val parsed = try {
                                        JsonMapper().fromJson(fu0Var.asString(), TypeRef(JsonObj::class.java)) as JsonObj?
                                    } catch (th: Exception) {
                                        // The failure is not rethrown: its message, or the
                                        // exception class name if there is none, is added to the
                                        // messages collected for th, and null is returned so the
                                        // default survives.
                                        val messages = IndexUtil.errorsFor(th).messages
                                        var message = th.message
                                        if (message == null) {
                                            message = th.javaClass.name
                                        }
                                        messages.add(message)
                                        null
                                    }
                                    if (parsed != null) {
                                        inspectorExtras = parsed
                                    }
                                }
                            }
                            "backend_query_id" -> {
                                backendQueryId = fu0Var.asString()
                            }
                            "nofill_urls" -> {
                                // Every array element is read as a string and parsed as a Uri; the
                                // URLs keep their array order in arrayList.
                                for (item in fu0Var.asArray().elements) {
                                    val element = item as JsonElem
                                    val parse = Uri.parse(element.asString())
                                    if (parse != null) {
                                        arrayList.add(parse)
                                    }
                                }
                            }
                            "adapter_response_replacement_key" -> {
                                replacementKey = fu0Var.asString()
                            }
                            "adResponseHeaders" -> {
                                val nested = ads_mobile_sdk.su1.a(fu0Var)
                                if (nested != null) {
                                    responseHeaders = nested
                                } else {
                                    val parsed = try {
                                        JsonMapper().fromJson(fu0Var.asString(), TypeRef(JsonObj::class.java)) as JsonObj?
                                    } catch (th: Exception) {
                                        val messages = IndexUtil.errorsFor(th).messages
                                        var message = th.message
                                        if (message == null) {
                                            message = th.javaClass.name
                                        }
                                        messages.add(message)
                                        null
                                    }
                                    if (parsed != null) {
                                        responseHeaders = parsed
                                    }
                                }
                            }
                            "gws_query_id" -> {
                                gwsQueryId = fu0Var.asString()
                            }
                            "is_idless" -> {
                                isIdless = fu0Var.asBoolean()
                            }
                            "max_parallel_renderers" -> {
                                maxParallelRenderers = fu0Var.asInt()
                            }
                            "throttle_configuration" -> {
                                throttleConfiguration = ads_mobile_sdk.su1.a(fu0Var)
                            }
                            "latency" -> {
                                latency = fu0Var.asLong()
                            }
                            "adResponseBody" -> {
                                responseBody = fu0Var.asString()
                            }
                            "public_error" -> {
                                // An explicit JSON null clears the error; otherwise the object
                                // must have an integer "code" and a "description", and any failure
                                // to read them is recorded the same way and leaves the error null.
                                if (fu0Var is JsonNullElem) {
                                    publicError = null
                                } else {
                                    publicError = try {
                                        ads_mobile_sdk.rt(
                                            fu0Var.asObject().get("code").asInt(),
                                            ads_mobile_sdk.su1.a(fu0Var.asObject(), "description"))
                                    } catch (th: Exception) {
                                        val messages = IndexUtil.errorsFor(th).messages
                                        var message = th.message
                                        if (message == null) {
                                            message = th.javaClass.name
                                        }
                                        messages.add(message)
                                        null
                                    }
                                }
                            }
                            "response_info_extras" -> {
                                responseInfoExtras = fu0Var.asObject()
                            }
                            "adRequestPostBody" -> {
                                postBody = fu0Var.asString()
                            }
                            "analytics_query_ad_event_id" -> {
                                analyticsEventId = fu0Var.asString()
                            }
                            "refresh_load_delay_time_interval" -> {
                                // The integer is taken as a count of seconds; "refresh_interval"
                                // below is converted the same way.
                                refreshLoadDelay = TimeUtils.toDuration(fu0Var.asInt(), timeUnit)
                            }
                            "is_cross_process_ad_enabled" -> {
                                crossProcessAd = fu0Var.asBoolean()
                            }
                            "response_code" -> {
                                responseCode = fu0Var.asInt()
                            }
                            "bidding_data" -> {
                                val nested = ads_mobile_sdk.su1.a(fu0Var)
                                if (nested != null) {
                                    biddingData = nested
                                } else {
                                    val parsed = try {
                                        JsonMapper().fromJson(fu0Var.asString(), TypeRef(JsonObj::class.java)) as JsonObj?
                                    } catch (th: Exception) {
                                        val messages = IndexUtil.errorsFor(th).messages
                                        var message = th.message
                                        if (message == null) {
                                            message = th.javaClass.name
                                        }
                                        messages.add(message)
                                        null
                                    }
                                    if (parsed != null) {
                                        biddingData = parsed
                                    }
                                }
                            }
                            "refresh_interval" -> {
                                refreshInterval = TimeUtils.toDuration(fu0Var.asInt(), timeUnit)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
            // Without ey the placement is ON_CREATE; with ey the fullscreen trigger setting,
            // defaulting to "create", is looked up in tz.c, and a string not found there also
            // falls back to ON_CREATE.
            val placement: ads_mobile_sdk.tz
            if (ey != null) {
                val config = ey.a("gads:fullscreen_on_show_trigger", "create", ads_mobile_sdk.`as`.`a$17`) as String
                placement = ads_mobile_sdk.tz.c.get(config) as ads_mobile_sdk.tz? ?: ads_mobile_sdk.tz.ON_CREATE
            } else {
                placement = ads_mobile_sdk.tz.ON_CREATE
            }
            return ads_mobile_sdk.uz(replacementKey, postBody, requestUrl, responseBody, responseHeaders, biddingData,
                publicError, gwsQueryId, inspectorExtras, isIdless, latency, maxParallelRenderers,
                arrayList, refreshInterval, refreshLoadDelay, responseCode, responseInfoExtras,
                analyticsEventId, persistentAd, throttleConfiguration, crossProcessAd, placement, backendQueryId)
        }

        // Appends one newline and scales only that character by f, which changes the height of the
        // line break; appendBlock uses it to size the blank line between blocks. Flag 33 is
        // SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not take on the span.
        @JvmStatic
        fun appendLineBreakWithSize(builder: SpannableStringBuilder, f: Float) {
            val length = builder.length
            builder.append("\n")
            builder.setSpan(RelativeSizeSpan(f), length, builder.length, 33)
        }

        // Null or empty input leaves the builder untouched; otherwise the text gets a fixed size
        // of 15 dp, since the true argument makes the size density-independent.
        @JvmStatic
        fun appendSmallText(builder: SpannableStringBuilder, str: String?) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(AbsoluteSizeSpan(15, true), length, builder.length, 33)
        }

        // StyleSpan(1) is Typeface.BOLD; like the other text helpers, it skips null or empty
        // strings.
        @JvmStatic
        fun appendBoldText(builder: SpannableStringBuilder, str: String?) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            builder.setSpan(StyleSpan(1), length, builder.length, 33)
        }

        // Colour and bold are two separate spans over the same range, so either can be removed
        // without affecting the other.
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

        // Here i is a colour resource id, resolved through the context's resources, not a colour
        // value; note that the parameters come in a different order from appendColoredText.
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

        // f is relative to the surrounding text size, so 1.5 draws the appended text half again as
        // large, in colour i.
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

        // The "*" is only a placeholder: the image span over it draws the drawable i in its place.
        // The span gets i2 twice, then i3, then 0.
        @JvmStatic
        fun appendDrawable(context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int) {
            val length = builder.length
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i2, i3, 0), length, builder.length, 33)
        }

        // Same as appendDrawable, but i4 is passed as the fifth span argument and i5 is set as the
        // span's tint colour.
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
            // mutate() comes first so the colour filter stays on this drawable instance and does
            // not reach other drawables loaded from the same resource, which share its state until
            // mutated.
            if (porterDuffColorFilter != null) {
                drawable.mutate()
                drawable.setColorFilter(porterDuffColorFilter)
            }
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i2, i3, 0), length, builder.length, 33)
        }

        // Unlike appendDrawable, i2 and i3 fill the first two span arguments and the last two are
        // 0.
        @JvmStatic
        fun appendDrawableWithPadding(context: Context, builder: SpannableStringBuilder, i: Int, i2: Int, i3: Int) {
            val length = builder.length
            builder.append("*")
            val drawable = context.resources.getDrawable(i)
            builder.setSpan(
                PaddedImageSpan(drawable, i2, i3, 0, 0), length, builder.length, 33)
        }

        // StyleSpan(2) is Typeface.ITALIC; when isBlock is set the trailing newline is added
        // inside the italic range.
        @JvmStatic
        fun appendItalicText(builder: SpannableStringBuilder, str: String?, isBlock: Boolean) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            if (isBlock) {
                builder.append("\n")
            }
            builder.setSpan(StyleSpan(2), length, builder.length, 33)
        }

        // Starts str on a fresh line: a newline is added only if the builder does not already end
        // in one, and isBlock adds one more line, scaled by f unless f is 0. An empty builder gets
        // no separator. Example: "Hi" with isBlock and f = 0.5 becomes "Hi\n", then a half-height
        // "\n", then str.
        @JvmStatic
        fun appendBlock(builder: SpannableStringBuilder, str: StringBuilder?, isBlock: Boolean, f: Float) {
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
            // A null str still leaves the separators in place; an empty str is appended as is.
            str?.let { builder.append(it) }
        }

        // As appendItalicText, but the span scales the text, and any trailing newline, by f.
        @JvmStatic
        fun appendRelSizeText(builder: SpannableStringBuilder, str: String?, f: Float, isBlock: Boolean) {
            if (CommonUtils.isNullOrEmpty(str)) {
                return
            }
            val length = builder.length
            builder.append(str)
            if (isBlock) {
                builder.append("\n")
            }
            builder.setSpan(RelativeSizeSpan(f), length, builder.length, 33)
        }

        // Unlike the other text helpers, this has no empty check, so an empty str gives a
        // zero-length span.
        @JvmStatic
        fun appendDashedText(f: Float, i: Int, builder: SpannableStringBuilder, str: String) {
            val length = builder.length
            builder.append(str)
            builder.setSpan(OutlinedTextSpan(f, i, false), length, builder.length, 33)
        }

        // Collects flow through a GuardedCollector that shares the holder si, and returns null
        // when collection completes. A caught exception is either returned as the result or
        // rethrown, depending on what si holds and on whether the parent job was cancelled with
        // that same exception.
        @JvmStatic
        suspend fun collectSafely(flow: FlowData<Any?>, collector: Emitter): Serializable? {
            val si = ValueHolder()
            try {
                flow.collect(GuardedCollector(collector, si, 0))
                return null
            } catch (e: Throwable) {
                // si.value is whatever throwable GuardedCollector left in the holder; if it is the
                // caught exception itself, that exception is rethrown unchanged at the end.
                val failedWithoutEx = si.value as Throwable?
                if (failedWithoutEx == null || failedWithoutEx != e) {
                    // If the caller's job is cancelled and its cause is this very exception, the
                    // exception is also rethrown unchanged.
                    val parent = coroutineContext.get(JobKey.key) as JobParent?
                    var cancellationException: CancellationException? = null
                    if (parent != null && parent.isCancelled()) {
                        cancellationException = parent.cancellationCause()
                    }
                    if (cancellationException == null || cancellationException != e) {
                        // Only an exception that is neither cancellation of the parent nor
                        // anything stored in si becomes the return value instead of being thrown.
                        if (failedWithoutEx == null) {
                            return e as Serializable
                        }
                        // When both exist, a CancellationException is attached to the stored
                        // throwable and the stored one is thrown; any other exception is thrown
                        // with the stored one attached.
                        if (e is CancellationException) {
                            GamesLog.addSuppressed(failedWithoutEx, e)
                            throw failedWithoutEx
                        }
                        GamesLog.addSuppressed(e, failedWithoutEx)
                        throw e
                    }
                }
                throw e
            }
        }

        // Returns the start of the next [str] tag (or [/str] when isClose) from start, or -1.
        @JvmStatic
        fun findTagEnd(builder: SpannableStringBuilder, start: Int, str: String, isClose: Boolean, isNested: Boolean): Int {
            var tagStart = 0
            val length = builder.length
            val tagName = if (isClose) "/$str" else str
            // A start at or past the end finds nothing and returns -1.
            if (start < length) {
                var i3 = start
                var matchDepth = 0
                var tagLength = 0
                while (true) {
                    val currentChar = builder.get(i3)
                    // Inside a tag, every character, including another '[', is only counted until
                    // ']' ends it, so "[[b]" yields the name "[b" and no match.
                    if (matchDepth != 0) {
                        tagLength++
                        if (currentChar == ']') {
                            // tagStart2 is the index of the closing ']', so the name lies strictly
                            // between the brackets.
                            val tagStart2 = tagStart + tagLength - 1
                            var str2 = builder.subSequence(tagStart + 1, tagStart2).toString()
                            val indexOf = str2.indexOf(':')
                            if (indexOf != -1) {
                                str2 = str2.substring(0, indexOf)
                            }
                            if (CommonUtils.areEqual(str2, tagName)) {
                                if (isNested) {
                                    builder.delete(tagStart, tagStart2 + 1)
                                }
                                return tagStart
                            }
                            // A tag that does not match is skipped, and the scan looks for the
                            // next '['.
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

        // Returns the serializer unchanged when its descriptor already allows null, so it is never
        // wrapped twice.
        @JvmStatic
        fun asSafeDescriptor(descriptor: ValueSerializer): ValueSerializer {
            if (descriptor.serialDescriptor().isNullable()) {
                return descriptor
            }
            return NullableWrapper(descriptor)
        }

        // Returns 0 for null or empty input. A string that parses as an integer is used directly
        // as the id ("123" gives 123); any other string is looked up by name under the given type
        // and package, where getIdentifier returns 0 if nothing matches.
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

        // Passes e to each registered handler in turn. If one throws
        // ExceptionSuccessfullyProcessed the method returns at once, and the thread's uncaught
        // handler is never called. Any other throwable from a handler is reported to the uncaught
        // handler, and the remaining handlers still run.
        @JvmStatic
        fun handleCoroutineException(context: ServiceContainer, e: Throwable) {
            @Suppress("UNCHECKED_CAST")
            for (factory in ExceptionHandlers.handlers as Collection<ContextExceptionHandler>) {
                try {
                    factory.handleException(context, e)
                } catch (th: ExceptionSuccessfullyProcessed) {
                    return
                } catch (th2: Throwable) {
                    // A handler that rethrows e itself is reported as e; any other failure is
                    // wrapped in a RuntimeException with e attached as suppressed.
                    val newThrowableFactory =
                        if (e === th2) e else RuntimeException("Exception while trying to handle coroutine exception", th2).also { GamesLog.addSuppressed(it, e) }
                    val currentThread = Thread.currentThread()
                    currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, newThrowableFactory)
                }
            }
            try {
                GamesLog.addSuppressed(e, DiagnosticCoroutineContextException(context as kotlin.coroutines.CoroutineContext))
            } catch (th3: Throwable) {
                // the diagnostic context is optional
            }
            // After all handlers have run, e always reaches the current thread's
            // uncaught-exception handler.
            val currentThread = Thread.currentThread()
            currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, e)
        }

        // As signed values, bytes -128 to -65 are 0x80 to 0xBF, the UTF-8 continuation range, so
        // any byte above -65 starts a character or is ASCII.
        @JvmStatic
        fun isNotContinuationByte(b: Byte): Boolean {
            return b > -65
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
            // i is 8 dp in pixels (16 at density 2); it is the bullet gap, the base legend
            // padding, and part of the sdesc margin.
            val i = (8.0f * density2).toInt()
            var pos = 0
            var mTagLen = 0
            var matchDepth = 0
            var i5 = 0
            // builder.length is read again on every pass because deleting and replacing tags
            // changes the text length.
            while (pos < builder.length) {
                val c = builder.get(pos)
                if (matchDepth != 0) {
                    mTagLen++
                    if (c == ']') {
                        // endPos is one past the closing ']', so i5 until endPos covers the whole
                        // opening tag.
                        val endPos = i5 + mTagLen
                        val tagString = builder.subSequence(i5 + 1, endPos - 1).toString()
                        if (!CommonUtils.isNullOrEmpty(tagString)) {
                            if (tagString != "b") {
                                if (tagString != "big") {
                                    if (tagString != "sdesc") {
                                        if (!tagString.startsWith("bullet")) {
                                            if (!tagString.startsWith("align")) {
                                                if (tagString == "a" || tagString.startsWith("a:")) {
                                                    // After the opening tag is deleted, pos is set to i5
                                                    // - 1, so the pos++ at the end resumes at the first
                                                    // character that followed the tag and tags nested
                                                    // inside the span are still parsed.
                                                    builder.delete(i5, endPos)
                                                    pos = i5 - 1
                                                    val end = findTagEnd(builder, i5, "a", true, true)
                                                    if (end != -1) {
                                                        // With "a:url" the link is the trimmed text after
                                                        // the colon; with a bare "a" the enclosed text
                                                        // itself, trimmed, is the link. If there is no
                                                        // closing tag, the opening tag is still removed but
                                                        // no link is set.
                                                        val link = if (tagString.startsWith("a:")) tagString.substring(2, tagString.length).trim { it <= ' ' } else builder.subSequence(i5, end).toString().trim { it <= ' ' }
                                                        builder.setSpan(URLSpan(link), i5, end, 33)
                                                    }
                                                } else if (tagString.startsWith("legend")) {
                                                    var isPad = tagString.startsWith("legend_pad:")
                                                    var isSl = tagString.startsWith("legend_sl:")
                                                    var isFree = tagString.startsWith("legend_free:")
                                                    val isTab = tagString.startsWith("legend_tab:")
                                                    // The offsets are the prefix lengths: 11 for
                                                    // "legend_pad:" and "legend_tab:", 10 for
                                                    // "legend_sl:", 12 for "legend_free:", and 7 for
                                                    // "legend:".
                                                    val span = tagString.substring(if (isPad) 11 else if (isSl) 10 else if (isFree) 12 else if (isTab) 11 else 7).trim { it <= ' ' }
                                                    builder.delete(i5, endPos)
                                                    pos = i5 - 1
                                                    // A legend has no closing tag: its span runs to the
                                                    // end of the current line, including the '\n', or to
                                                    // the end of the text.
                                                    var end2 = builder.length
                                                    var i8 = i5
                                                    while (true) {
                                                        if (i8 >= end2) {
                                                            break
                                                        }
                                                        if (builder.get(i8) == '\n') {
                                                            end2 = i8 + 1
                                                            break
                                                        }
                                                        i8++
                                                    }
                                                    val drawableId = resolveResourceId(resources, span, packageName, "drawable")
                                                    if (drawableId != 0) {
                                                        val decodeResource = BitmapFactory.decodeResource(resources, drawableId)
                                                        // Free legends pass 0 as the icon size; the others
                                                        // use legend_ico_sz. Only sl and pad get a left
                                                        // inset, and only tab gets legend_indent and a
                                                        // padding of 1.1 × i (17 px when i is 16).
                                                        val end3 = if (isFree) 0 else resources.getDimension(R.dimen.legend_ico_sz).toInt()
                                                        val leftInset = if (isSl) resources.getDimension(R.dimen.legend_sl_pad).toInt() else if (isPad) (density2 * 3.0f).toInt() else 0
                                                        val startInset = if (isTab) resources.getDimension(R.dimen.legend_indent).toInt() else 0
                                                        val padding = if (isTab) (1.1f * i).toInt() else i
                                                        builder.setSpan(BitmapBulletSpan(decodeResource, padding, end3, end3, leftInset, startInset), i5, end2, 33)
                                                    }
                                                } else if (tagString.startsWith("img:") || tagString.startsWith("img_tw:")) {
                                                    val startsWith = tagString.startsWith("img_tw:")
                                                    // The tag text is not deleted here: the image span
                                                    // covers the whole tag, so the image is drawn in its
                                                    // place, and scanning continues after the tag.
                                                    var iconSpan = tagString.substring(if (startsWith) 7 else 4, tagString.length).trim { it <= ' ' }
                                                    val mIndexOfSize = iconSpan.indexOf(',')
                                                    // optional ",size[,offset]" after the drawable name, in dp
                                                    var newYFactor = 0
                                                    var originYFactor = 0
                                                    // Example at density 2: "ic_star,20,4" gives
                                                    // originYFactor 40, newYFactor 8 and name "ic_star";
                                                    // "ic_star,20" gives 40 and 0. An invalid size alone
                                                    // becomes 0, while an invalid offset resets both
                                                    // values to 0.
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
                                                            builder.setSpan(if (startsWith) ScaledImageSpan(drawable, originYFactor, originYFactor, newYFactor) else PaddedImageSpan(drawable, originYFactor, originYFactor, newYFactor, 0), i5, endPos, 33)
                                                        }
                                                    }
                                                } else if (tagString.startsWith("str:")) {
                                                    val resId = resolveResourceId(resources, tagString.substring(4, tagString.length).trim { it <= ' ' }, packageName, "string")
                                                    if (resId != 0) {
                                                        val str2 = resources.getString(resId)
                                                        if (str2 != null) {
                                                            // The whole tag is replaced by the string resource,
                                                            // and pos lands on its last character, so the
                                                            // inserted text is not scanned for tags. If the id
                                                            // resolves to 0, the tag is left as written.
                                                            builder.replace(i5, endPos, str2)
                                                            pos = (i5 + str2.length) - 1
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Only exactly "align:center" centres; any other
                                                // align tag sets normal alignment.
                                                val isCenter = tagString == "align:center"
                                                builder.delete(i5, endPos)
                                                pos = i5 - 1
                                                // Here isClose and isNested are false: the section
                                                // ends where the next opening align tag starts,
                                                // which is left in place for the scan to handle, or
                                                // at the end of the text.
                                                var findTagEnd = findTagEnd(builder, i5, "align", false, false)
                                                if (findTagEnd == -1) {
                                                    findTagEnd = builder.length
                                                }
                                                builder.setSpan(AlignmentSpan.Standard(if (isCenter) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL), i5, findTagEnd, 33)
                                            }
                                        } else {
                                            // Only exactly "bullet_pad" adds 12 dp and closes with
                                            // "[/bullet_pad]"; any other tag starting with
                                            // "bullet" closes with "[/bullet]". The span gets 3
                                            // dp, the gap i, and that extra padding.
                                            val isPad = tagString == "bullet_pad"
                                            builder.delete(i5, endPos)
                                            pos = i5 - 1
                                            val newTest2 = findTagEnd(builder, i5, if (isPad) "bullet_pad" else "bullet", true, true)
                                            if (newTest2 != -1) {
                                                builder.setSpan(BulletSpanRad((3.0f * density2).toInt(), i, if (isPad) (12.0f * density2).toInt() else 0), i5, newTest2, 33)
                                            }
                                        }
                                    } else {
                                        // The colour value is fixed, and the leading margin is i
                                        // plus the same legend_ico_sz dimension that the legend
                                        // icons use.
                                        builder.delete(i5, endPos)
                                        pos = i5 - 1
                                        val end5 = findTagEnd(builder, i5, "sdesc", true, true)
                                        if (end5 != -1) {
                                            builder.setSpan(ForegroundColorSpan(-12040120), i5, end5, 33)
                                            builder.setSpan(LeadingMarginSpan.Standard(i + resources.getDimension(R.dimen.legend_ico_sz).toInt()), i5, end5, 33)
                                        }
                                    }
                                } else {
                                    // Big text is bold, sized in pixels from guideBigText, and
                                    // narrowed to 82% of its width.
                                    builder.delete(i5, endPos)
                                    pos = i5 - 1
                                    val end6 = findTagEnd(builder, i5, "big", true, true)
                                    if (end6 != -1) {
                                        builder.setSpan(StyleSpan(1), i5, end6, 33)
                                        builder.setSpan(AbsoluteSizeSpan(context.resources.getDimension(R.dimen.guideBigText).toInt()), i5, end6, 33)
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
                        // The tag state is reset after every complete tag, whether recognised or
                        // not, so the next '[' starts a new tag.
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
