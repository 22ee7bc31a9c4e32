/*
 * Builds styled text for Android views in a SpannableStringBuilder. Most append helpers add a
 * piece of text, or a one-character placeholder for an image, at the end of the builder and attach
 * spans covering exactly that piece. applyMarkup instead scans an existing builder for bracketed
 * tags such as [b]...[/b], deletes or replaces the tag text and attaches spans to the enclosed
 * range. The nested span classes do the custom drawing those methods attach: circle and bitmap
 * bullets, numbered markers, padded inline images, typeface overrides and outlined text.
 * Resources, display density and dimension ids all come from the passed Context.
 */
package com.mimeno.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.mimeno.jcross.DimenIds;

import java.lang.ref.WeakReference;

/**
 * Span utilities.
 */
public abstract class Spanut {

    /**
     * Appends a single newline and scales it with a RelativeSizeSpan, so the line break takes the
     * height of text at scale times the current size; for example 0.5 gives a half-height gap. The
     * span is exclusive at both ends, so text appended later does not grow into it.
     */
    public static void appendSizedNewline(SpannableStringBuilder sb, float scale)
    {
        // pos marks where the new text starts; each append helper records it before appending so
        // the span covers only the added characters.
        int pos = sb.length();

        sb.append("\n");
        sb.setSpan(new RelativeSizeSpan(scale), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends text under an AbsoluteSizeSpan whose true flag makes the value density-independent
     * pixels rather than raw pixels. Text that Util.isEmptyString rejects adds nothing. With
     * addNewLine the newline falls inside the span, so that line break takes the same size.
     */
    public static void appendAbsoluteSize(SpannableStringBuilder sb, String text, int sizePx, boolean addNewLine)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);

        if (addNewLine) {
            sb.append("\n");
        }

        sb.setSpan(new AbsoluteSizeSpan(sizePx, true), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends text under a bold StyleSpan; rejected empty text leaves the builder unchanged.
     */
    public static void appendBold(SpannableStringBuilder sb, String text)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);
        sb.setSpan(new StyleSpan(Typeface.BOLD), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same as appendBold plus a ForegroundColorSpan over the same range, so the text is both bold
     * and colored.
     */
    public static void appendBoldColored(SpannableStringBuilder sb, String text, int color)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(color), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Resolves colorResId through the context's Resources at call time and stores the resulting
     * int in the span, so the built text keeps that color value.
     */
    public static void appendColorResource(Context context, SpannableStringBuilder sb, String text, int colorResId)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorResId)), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * size is a multiplier of the surrounding text size applied by RelativeSizeSpan, not a pixel
     * size; for example 1.5 gives text half again as large.
     */
    public static void appendColoredScaled(SpannableStringBuilder sb, String text, int color, float size)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(color), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(size), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void appendColored(SpannableStringBuilder sb, String text, int color)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(color), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends a '*' placeholder and covers it with a PaddedImageSpan, which draws the drawable in
     * its place inside a square box of sizePx with padding inside it; a sizePx of 0 uses the
     * drawable's intrinsic size. Returns the same builder so calls can be chained.
     */
    public static SpannableStringBuilder appendDrawable(Context ctx, SpannableStringBuilder sb, int resId, int sizePx, int padding)
    {
        int pos = sb.length();

        sb.append("*");    // placeholder character for the image

        Drawable img = ctx.getResources().getDrawable(resId);
        sb.setSpan(new PaddedImageSpan(img, sizePx, sizePx, padding, 0), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Like appendDrawable, but the image is moved vertically by paddingTop pixels when drawn; a
     * positive value moves it down, since PaddedImageSpan.draw adds it to the translation.
     */
    public static SpannableStringBuilder appendDrawablePadded(Context ctx, SpannableStringBuilder sb, int resId, int sizePx, int padding, int paddingTop)
    {
        int pos = sb.length();

        sb.append("*");    // placeholder character for the image

        Drawable img = ctx.getResources().getDrawable(resId);
        sb.setSpan(new PaddedImageSpan(img, sizePx, sizePx, padding, 0, paddingTop), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Like appendDrawable, but when colorFilter is non-null the drawable is tinted with it before
     * the span is attached.
     */
    public static SpannableStringBuilder appendTintedDrawable(Context ctx, SpannableStringBuilder sb, int resId, int sizePx, int padding,
                                                              PorterDuffColorFilter colorFilter)
    {
        int pos = sb.length();
        sb.append("*");    // placeholder character for the image

        Drawable img = ctx.getResources().getDrawable(resId);

        if (colorFilter != null) {
            // mutate() gives this drawable its own state, so the color filter does not carry over
            // to other drawables loaded from the same resource that share that state.
            img.mutate();
            img.setColorFilter(colorFilter);
        }

        sb.setSpan(new PaddedImageSpan(img, sizePx, sizePx, padding, 0), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Like appendDrawable but with separate box width and height; PaddedImageSpan fits the image
     * inside that box keeping its aspect ratio.
     */
    public static SpannableStringBuilder appendDrawableSized(Context ctx, SpannableStringBuilder sb, int resId, int widthPx, int heightPx, int padding)
    {
        int pos = sb.length();

        sb.append("*");    // placeholder character for the image

        Drawable img = ctx.getResources().getDrawable(resId);
        sb.setSpan(new PaddedImageSpan(img, widthPx, heightPx, padding, 0), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Appends italic text; with addNewLine the newline is inside the italic span as well.
     */
    public static void appendItalic(SpannableStringBuilder sb, String text, boolean addNewLine)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);

        if (addNewLine) {
            sb.append("\n");
        }

        sb.setSpan(new StyleSpan(Typeface.ITALIC), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // adds a new line before appending the text, if the current string isn't empty and doesn't end with a newline
    public static void appendParagraph(SpannableStringBuilder sb, CharSequence text, boolean addEmptyLine, float emptyLineScale)
    {
        // Separators are added only when the builder already holds text, so a first paragraph
        // starts at offset 0 with no leading newline or blank line.
        if (sb.length() > 0) {
            // this string isn't empty

            if (sb.charAt(sb.length() - 1) != '\n') {
                // does not end with a newline

                sb.append("\n");
            }

            // emptyLineScale 0 means a plain newline at normal height; any other value goes
            // through appendSizedNewline. For example on "a" with addEmptyLine and scale 0.5, the
            // builder becomes "a\n" followed by a half-height "\n" and then text.
            if (addEmptyLine) {
                // we should add an empty line

                if (emptyLineScale == 0) {
                    sb.append("\n");
                } else {
                    appendSizedNewline(sb, emptyLineScale);
                }
            }
        }

        // A null text still adds the separators, so the current paragraph is ended without any new
        // one being started.
        if (text != null) {
            sb.append(text);
        }
    }

    /**
     * Appends text under a RelativeSizeSpan of scale; with addNewLine the trailing newline is
     * scaled too, which also changes the height of that line break.
     */
    public static void appendScaled(SpannableStringBuilder sb, String text, float scale, boolean addNewLine)
    {
        if (Util.isEmptyString(text)) {
            return;
        }

        int pos = sb.length();

        sb.append(text);

        if (addNewLine) {
            sb.append("\n");
        }

        sb.setSpan(new RelativeSizeSpan(scale), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends text drawn by an OutlinedTextSpan: size is the stroke width in pixels and color the
     * outline color, while the fill uses the paint's current color.
     */
    public static void appendOutlined(SpannableStringBuilder sb, String text, float size, int color)
    {
        int pos = sb.length();
        sb.append(text);
        sb.setSpan(new OutlinedTextSpan(size, color, false), pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns a new span that forwards clicks and drawing to target.
     */
    public static ClickableSpan forwardingSpan(final ClickableSpan target)
    {
        // A fresh wrapper is made per call because one span object can be attached to a Spannable
        // only once, and setting it again moves it. This lets applyMarkup place the same caller
        // ClickableSpan behind several links, with clicks and link styling delegated to target.
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) { target.onClick(widget); }

            @Override
            public void updateDrawState(TextPaint ds) { target.updateDrawState(ds); }
        };
    }

    /**
     * Returns the index just past the first '\n' at or after pos, or the length when no newline
     * follows, so a range ending there includes the line's newline. For "ab\ncd" from 0 it returns
     * 3.
     */
    private static int findLineEnd(SpannableStringBuilder sb, int pos)
    {
        int len = sb.length();

        while (pos < len) {
            if (sb.charAt(pos) == '\n') {
                return pos + 1;
            }

            pos++;
        }

        return len;
    }

    /**
     * Scans from pos for the first bracketed tag whose name, with any text from ':' on dropped,
     * equals tag, and returns the index of its '['; -1 when none is found or pos is at or past the
     * end. There is no nesting count, so the first match wins.
     */
    private static int findClosingTag(SpannableStringBuilder sb, int pos, String tag, boolean skipAttributes, boolean delete)
    {
        int len = sb.length();

        // The skipAttributes flag selects the closing form here: when true the search matches
        // "[/tag]"; when false it matches the next "[tag]" or "[tag:...]" opening tag instead, as
        // applyMarkup does for align.
        if (skipAttributes) {
            tag = "/" + tag;
        }

        if (pos >= len) {
            return -1;
        }

        boolean inTag = false;
        int startTag = 0;
        int tagLen = 0;

        do {
            char c = sb.charAt(pos);

            if (inTag) {
                tagLen++;

                // tagLen counts from '[' through ']' inclusive, so the name is the text between
                // the brackets; for "[/b]" at startTag 4, tagLen is 4 and the name is
                // subSequence(5, 7), "/b".
                if (c == ']') {
                    String currTag = sb.subSequence(startTag + 1, startTag + tagLen - 1).toString();

                    int idx = currTag.indexOf(':');

                    if (idx != -1) {
                        // remove attributes
                        currTag = currTag.substring(0, idx);
                    }

                    if (Util.equalsOrBothEmpty(currTag, tag)) {
                        // Deleting the matched tag leaves the returned index pointing at the
                        // character that followed it, which is the exclusive end of the enclosed
                        // text.
                        if (delete) {
                            sb.delete(startTag, startTag + tagLen);
                        }

                        return startTag;
                    }

                    // A non-matching tag is left in place and scanning continues after it, so
                    // other tags inside the range are skipped here and handled later by
                    // applyMarkup's own scan.
                    inTag = false;
                }

                // process tag chars
            } else {
                // not in the tag
                if (c == '[') {
                    inTag = true;
                    startTag = pos;
                    tagLen = 1;
                }
            }
        } while (++pos < len);

        return -1;
    }

    /**
     * Accepts either a numeric id or a resource name; numeric text is returned as is, with no
     * check that such a resource exists. A name is looked up with getIdentifier under defType in
     * defPackage, which yields 0 when nothing matches, and empty text also yields 0, so callers
     * treat 0 as not found.
     */
    public static int resolveResourceId(Resources res, String text, String defPackage, String defType)
    {
        int resId = 0;

        if (!Util.isEmptyString(text)) {
            try {
                // try to parse int id
                resId = Integer.parseInt(text);

            } catch (NumberFormatException e) {
                // not a number, look up the resource by name
                resId = res.getIdentifier(text, defType, defPackage);
            }
        }

        return resId;
    }

    /**
     * Overload without a link target: anchors become URLSpans built from their own text or
     * attribute.
     */
    public static void applyMarkup(Context ctx, SpannableStringBuilder sb)
    {
        applyMarkup(ctx, sb, null);
    }

    /**
     * Rewrites bracketed markup in place: each recognized opening tag is deleted, or replaced for
     * str:, and spans are attached to the text it governs, with the matching closing tag deleted
     * as well. Unrecognized tags and tags whose resource cannot be resolved stay in the text. The
     * loop condition reads sb.length() on every pass because deletions and replacements change the
     * length during the scan.
     */
    public static void applyMarkup(Context ctx, SpannableStringBuilder sb, ClickableSpan linkSpan)
    {
        // An empty builder returns early because the do-while below reads charAt(0) before any
        // length check.
        if (sb.length() <= 0) {
            return;
        }

        Resources res = ctx.getResources();
        String pkg = ctx.getPackageName();
        // wi is the display density, used to turn dp values into pixels; txMarg is an 8dp gap, for
        // example 16 pixels at density 2.0.
        float wi = res.getDisplayMetrics().density;
        int txMarg = (int)(8.0f * wi);

        // iterate through the string and apply references:
        boolean inTag = false;
        // startTag is the index of the current '[' and tagLen the number of characters seen from
        // it through the current one.
        int startTag = 0;
        int tagLen = 0;

        int pos = 0;

        do {
            char c = sb.charAt(pos);

            if (inTag) {
                tagLen++;

                if (c == ']') {
                    // For "[b]" at startTag 0, tagLen is 3 and the name is subSequence(1, 2), "b".
                    // Attributes after ':' stay in this string, so the branches below test it with
                    // equals or startsWith on the full text.
                    String tag = sb.subSequence(startTag + 1, startTag + tagLen - 1).toString();

                    if (!Util.isEmptyString(tag)) {
                        if (tag.equals("b")) {
                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);

                            // find closing tag
                            pos = startTag - 1;
                            // Before this call pos is set one before startTag, so the loop's ++pos
                            // resumes at the first enclosed character and nested tags inside are
                            // processed too. The closing search starts at startTag and deletes
                            // "[/b]"; for "[b]hi[/b]" the text becomes "hi" and the bold span
                            // covers 0 to 2.
                            int startClosing = findClosingTag(sb, startTag, "b", true, true);

                            // When no closing tag exists the opening tag is still removed but no
                            // style is applied.
                            if (startClosing != -1) {
                                // found, apply bold style
                                sb.setSpan(new StyleSpan(Typeface.BOLD), startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        } else if (tag.equals("big")) {
                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;
                            // Same deletion and closing search as for b, with three spans on the
                            // range: bold, an absolute size from the bigTextSize dimension, and a
                            // 0.82 horizontal scale that narrows the glyphs.
                            int cl = findClosingTag(sb, startTag, "big", true, true);

                            if (cl != -1) {
                                // found, apply bold style
                                sb.setSpan(new StyleSpan(Typeface.BOLD), startTag, cl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // getDimension returns pixels and this AbsoluteSizeSpan
                                // constructor takes pixels, so the size is not scaled by density a
                                // second time.
                                sb.setSpan(new AbsoluteSizeSpan((int)ctx.getResources().getDimension(DimenIds.bigTextSize)),
                                        startTag, cl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                // make letters more compact
                                sb.setSpan(new ScaleXSpan(0.82f), startTag, cl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        } else if (tag.equals("sdesc")) {
                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;

                            // find closing tag
                            int startClosing = findClosingTag(sb, startTag, "sdesc", true, true);

                            if (startClosing != -1) {
                                // found, apply style
                                sb.setSpan(new ForegroundColorSpan(0xFF484848), startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The margin is the legend icon size plus txMarg, which equals the
                                // leading margin a plain [legend:...] line gets from
                                // BitmapBulletSpan (icon width, zero indent, txMarg gap), so
                                // description text lines up with legend text.
                                int indent = (int)res.getDimension(DimenIds.legendIconSize) + txMarg;

                                sb.setSpan(new LeadingMarginSpan.Standard(indent), startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        } else if (tag.startsWith("bullet")) {
                            // Both [bullet] and [bullet_pad] start with "bullet"; only the exact
                            // "bullet_pad" adds the extra indent and looks for "[/bullet_pad]",
                            // while any other bullet tag closes with "[/bullet]".
                            boolean withLine = tag.equals("bullet_pad");

                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;

                            // find closing tag
                            int startClosing = findClosingTag(sb, startTag, withLine ? "bullet_pad" : "bullet", true, true);

                            // The circle has a 3dp radius and a txMarg gap, and bullet_pad puts
                            // 12dp before it; at density 2.0 that is radius 6, gap 16 and indent
                            // 24.
                            if (startClosing != -1) {
                                // found, apply bullet
                                BulletSpan span = new BulletSpanRad((int)(wi * 3.0f), txMarg, withLine ? (int)(wi * 12) : 0);

                                sb.setSpan(span, startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        } else if (tag.startsWith("align")) {
                            // Only "align:center" centers; "align" or any other align attribute
                            // gives ALIGN_NORMAL, so a later [align] tag ends a centered block by
                            // starting a normal one.
                            boolean isCenter = tag.equals("align:center");

                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;

                            // find closing tag
                            int startClosing = findClosingTag(sb, startTag, "align", false, false);

                            // The range ends at the next tag named align, searched without the '/'
                            // and not deleted, so the scan reaches it next and treats it as a new
                            // alignment; when none is left the alignment runs to the end of the
                            // text.
                            if (startClosing == -1) {
                                // the alignment lasts to the end of the whole text
                                startClosing = sb.length();
                            }

                            // apply alignment
                            AlignmentSpan span = new AlignmentSpan.Standard(isCenter ? Layout.Alignment.ALIGN_CENTER :
                                    Layout.Alignment.ALIGN_NORMAL);

                            sb.setSpan(span, startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else if (tag.equals("a") || tag.startsWith("a:")) {
                            // anchor
                            // [a:url]here[/a]
                            // if tag contains ':' after 'a' we resolve anchor target link using tag, else inner text is used

                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;

                            // find closing tag
                            int startClosing = findClosingTag(sb, startTag, "a", true, true);

                            // The enclosed text is read after both tags are deleted, so for
                            // "[a]target[/a]" the url is "target".
                            if (startClosing != -1) {
                                // found, apply link action
                                String url;

                                // For "[a: target ]" substring(2) is " target " and trim gives
                                // "target"; the tag text is already gone from sb, but this name
                                // string still holds it.
                                if (tag.startsWith("a:")) {
                                    // tag link defines the link target
                                    url = tag.substring(2, tag.length()).trim();

                                } else {
                                    // the sb text contains link target text
                                    url = sb.subSequence(startTag, startClosing).toString().trim();
                                }

                                // When linkSpan is given, a span forwarding to it is attached
                                // instead of a URLSpan, and url is not used.
                                ClickableSpan clSpan = (linkSpan != null) ? forwardingSpan(linkSpan) : new URLSpan(url);
                                sb.setSpan(clSpan, startTag, startClosing, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        // bulleted labels:
                        } else if (tag.startsWith("legend")) {
                            // [legend:image-name], [legend_pad:image-name], [legend_sl:image-name],
                            // [legend_free:image-name], [legend_tab:image-name] -- the image bullet lasts to the end of the line
                            boolean padded = tag.startsWith("legend_pad:");
                            boolean twoLevel = tag.startsWith("legend_sl:");
                            boolean freeBitmap = tag.startsWith("legend_free:");
                            boolean tabbed = tag.startsWith("legend_tab:");
                            int offIdx;

                            // offIdx is the length of the matched prefix with its colon: 11 for
                            // "legend_pad:" and "legend_tab:", 10 for "legend_sl:", 12 for
                            // "legend_free:" and 7 for "legend:", so the substring is the image
                            // name after it.
                            if (padded) {
                                offIdx = 11;
                            } else if (twoLevel) {
                                offIdx = 10;
                            } else if (freeBitmap) {
                                offIdx = 12;
                            } else if (tabbed) {
                                offIdx = 11;
                            } else {
                                offIdx = 7;
                            }

                            String prefix = tag.substring(offIdx).trim();

                            // delete tag string
                            sb.delete(startTag, startTag + tagLen);
                            pos = startTag - 1;

                            // the legend lasts to the end of the line
                            int endMarker = findLineEnd(sb, startTag);

                            // load bullet
                            int resId = resolveResourceId(res, prefix, pkg, "drawable");

                            if (resId != 0) {
                                Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
                                int bulletWidth = 0, bulletHeight = 0;

                                // Sizes of 0 make BitmapBulletSpan use the bitmap's own width and
                                // height, so legend_free draws at the decoded size while the other
                                // variants use the legendIconSize square.
                                if (!freeBitmap) {
                                    bulletWidth = bulletHeight = (int) res.getDimension(DimenIds.legendIconSize);
                                }

                                int bmpTopMargin = 0;

                                // This value becomes BitmapBulletSpan's padding, which insets the
                                // image on every side, not only the top; legend_sl uses the
                                // legendSubLevelMargin dimension and legend_pad 3dp.
                                if (twoLevel) {
                                    bmpTopMargin = (int) res.getDimension(DimenIds.legendSubLevelMargin);
                                } else if (padded) {
                                    bmpTopMargin = (int) (wi * 3);
                                }

                                int indentOff = 0;

                                // legend_tab shifts the bitmap right by legendTabIndent, and that
                                // indent is also part of the span's leading margin, so the text
                                // moves with it.
                                if (tabbed) {
                                    indentOff = (int) res.getDimension(DimenIds.legendTabIndent);
                                }

                                int legendMargin = txMarg;

                                if (tabbed) {
                                    // Compound assignment to an int truncates the result: a
                                    // 16-pixel margin becomes 17, since 17.6 is cut down.
                                    legendMargin *= 1.1f;
                                }

                                BitmapBulletSpan span = new BitmapBulletSpan(bitmap, legendMargin, bulletWidth, bulletHeight, bmpTopMargin, indentOff);
                                // The span runs from the former tag position through the end of
                                // that line including its newline, as findLineEnd returns, so the
                                // bullet covers that one paragraph.
                                sb.setSpan(span, startTag, endMarker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                        } else if (tag.startsWith("img:")) {
                            // insert inline image from resources
                            String prefix = tag.substring(4, tag.length()).trim();

                            // check if the prefix contains draw width:
                            int imgWidth = 0;
                            // An optional ",N" suffix gives the draw size in dp: "[img:icon,24]"
                            // loads icon in a 24dp square, 48 pixels at density 2.0. A non-numeric
                            // size leaves 0, which makes PaddedImageSpan use the drawable's
                            // intrinsic size.
                            int commaIdx = prefix.indexOf(',');

                            if (commaIdx != -1) {
                                // image width specified
                                try {
                                    imgWidth = (int)(Integer.parseInt(prefix.substring(commaIdx + 1)) * wi);
                                } catch (NumberFormatException e) {
                                    // ignore
                                }

                                // remove draw width from the prefix
                                prefix = prefix.substring(0, commaIdx);
                            }

                            // load image
                            int resId = resolveResourceId(res, prefix, pkg, "drawable");

                            if (resId != 0) {
                                Drawable img = ctx.getResources().getDrawable(resId);

                                if (img != null) {
                                    // Unlike other tags the tag text is not deleted; its
                                    // characters become the placeholder the ImageSpan draws over,
                                    // and the scan continues after the ']'.
                                    sb.setSpan(new PaddedImageSpan(img, imgWidth, imgWidth, 0, 0), startTag, startTag + tagLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                        } else if (tag.startsWith("str:")) {
                            // Replaces the whole tag with the string resource; a name that does
                            // not resolve leaves the tag text in the output.
                            String prefix = tag.substring(4, tag.length()).trim();

                            // insert string from resources
                            int resId = resolveResourceId(res, prefix, pkg, "string");
                            String str;

                            if (resId != 0) {
                                str = res.getString(resId);

                                if (str != null) {
                                    sb.replace(startTag, startTag + tagLen, str); // the tag is replaced with the string
                                    // pos moves to the last inserted character, so the inserted
                                    // string is not scanned for markup; for an empty string it
                                    // becomes startTag - 1 and scanning resumes where the tag
                                    // began.
                                    pos = startTag + str.length() - 1;
                                }
                            }
                        }
                    }

                    // Resetting here ends every tag, recognized or not, so the next '[' starts a
                    // fresh tag.
                    inTag = false;
                }

                // process tag chars
            } else {
                // not in the tag
                if (c == '[') {
                    inTag = true;
                    startTag = pos;
                    tagLen = 1;
                }
            }
        } while (++pos < sb.length());
    }

    /**
     * Bullet span drawing a filled circle of the given radius, with indent pixels before it and
     * gap pixels between it and the text. Its leading margin is radius * 2 + gap + indent; for
     * radius 6, gap 16 and indent 24 that is 58 pixels.
     */
    public static class BulletSpanRad extends BulletSpan
    {
        /**
         * createFromParcel reads nothing from the parcel and returns a span with radius 1, gap 1
         * and indent 0.
         */
        public static final Parcelable.Creator<BulletSpanRad> CREATOR = new Parcelable.Creator()
        {
            @Override
            public BulletSpanRad createFromParcel(Parcel source)
            {
                return new BulletSpanRad(1, 1, 0);
            }

            @Override
            public BulletSpanRad[] newArray(int size)
            {
                return new BulletSpanRad[size];
            }
        };

        private int radius, gap, indent;

        public BulletSpanRad(int radius, int gap, int indent)
        {
            this.radius = radius;
            this.gap = gap;
            this.indent = indent;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
        {
            // The circle is drawn only on the line where the span starts, so a wrapped bullet item
            // gets one bullet while its later lines keep the margin.
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = p.getStyle();
                p.setStyle(Paint.Style.FILL);

                // dir is -1 for right-to-left paragraphs, which moves the center left of x by the
                // same indent plus radius; vertically the circle sits midway between the line's
                // top and bottom.
                c.drawCircle(x + (indent + radius) * dir, (top +    bottom) * 0.5f, radius, p);
                p.setStyle(style);
            }
        }

        @Override
        public int getLeadingMargin(boolean first) { return radius * 2 + gap + indent; }
    }

    /**
     * Leading-margin span that draws a bitmap as a bullet and enlarges the line to fit it. The
     * margin is bitmapWidth + indent + gap; the bitmap is drawn indent pixels in from the margin
     * edge, scaled to fit its size minus padding on each side while keeping its aspect ratio.
     */
    public static class BitmapBulletSpan implements LeadingMarginSpan, LineHeightSpan
    {
        private Bitmap bitmap;
        private int gap, indent;
        private int bitmapWidth, bitmapHeight;
        private int padding;
        /**
         * lastOffset is the start offset of the line the bitmap was last drawn for, -1 before the
         * first draw; drawLeadingMargin uses it to skip later wrapped lines.
         */
        private int lastOffset = -1;
        /**
         * bounds is reused by every draw, so no Rect is allocated per draw.
         */
        private Rect bounds = new Rect();

        /**
         * A width or height of 0 is replaced by the bitmap's own size; bitmap must be non-null
         * since its size is read here.
         */
        public BitmapBulletSpan(Bitmap bitmap, int gap, int bitmapWidth, int bitmapHeight, int padding, int indent)
        {
            this.bitmap = bitmap;
            this.gap = gap;

            // resolve null's
            this.bitmapWidth = (bitmapWidth == 0 ? bitmap.getWidth() : bitmapWidth);
            this.bitmapHeight = (bitmapHeight == 0 ? bitmap.getHeight() : bitmapHeight);

            this.padding = padding;
            this.indent = indent;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm)
        {
            // correct line metrics to fit the bitmap if the line is lower than the bitmap
            if (end == ((Spanned) text).getSpanEnd(this)) {
                // Only the line where the span ends is adjusted. diff is how much the bitmap is
                // taller than the span's height down to this line's descent; for a 48-pixel
                // bitmap, ascent -30, descent 8 and v equal to spanstartv, diff is 10, so descent
                // grows by 5 and ascent by 5. An odd diff puts the extra pixel on top.
                int diff = bitmapHeight - (v + fm.descent - fm.ascent - spanstartv);

                if (diff > 0) {
                    int bottomDiff = diff / 2;
                    int topDiff = diff - bottomDiff;

                    fm.descent += bottomDiff;
                    fm.ascent -= topDiff;
                }

                // let's keep top and bottom symmetrical
                diff = bitmapHeight - (v + fm.bottom - fm.top - spanstartv);

                // top and bottom are widened the same way so the line's outer bounds also fit the
                // bitmap.
                if (diff > 0) {
                    int bottomDiff = diff / 2;
                    int topDiff = diff - bottomDiff;

                    fm.bottom += bottomDiff;
                    fm.top -= topDiff;
                }
            }
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
        {
            // NOTE: Assuming multiline spans are always drawn from top to bottom.
            if (lastOffset != -1 && start > lastOffset) {
                // A call for a line starting after the recorded one returns here, so only the
                // span's first line draws the bitmap; calls at or before the recorded offset draw
                // and record that offset.
                return;
            }

            lastOffset = start;

            // The position comes from the line holding the span start, not the line being drawn,
            // so the bitmap is centered on that first line.
            int line = layout.getLineForOffset(((Spanned) text).getSpanStart(this));
            int fm_top = layout.getLineTop(line);
            int fm_bottom = layout.getLineBottom(line);

            // compute bitmap rect
            int left;
            // For right-to-left paragraphs x is the right edge, so the bitmap ends indent pixels
            // left of it; otherwise it starts indent pixels right of x.
            if (dir < 0) {
                left = x - (bitmapWidth + indent);
            } else {
                left = x + indent;
            }

            int top_ = (int) (((fm_bottom + fm_top) * 0.5f) - bitmapHeight * 0.5f);
            // Centered on the line, but clamped so it never starts above the line's top when the
            // bitmap is taller than the line.
            top_ = Math.max(top_, fm_top);

            int w = bitmapWidth - padding * 2, h = bitmapHeight - padding * 2; // substract paddings from the bitmap size
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();

            // Fit by aspect ratio: for a 100x50 bitmap in a 40x40 area, rh = 40 * 50 / 100 = 20,
            // below 40, so it is drawn 40x20 and centered with 10 pixels above and below.
            int rh = (int)(w * (float) bh / bw);
            int rw;

            if (rh < h) {
                // the bitmap fits by width
                rw = w;
            } else {
                // adjust size of the bitmap to not exceed the alloted space
                rw = (int) (h * (float) bw / bh);
                rh = h;
            }

            bounds.left = left + padding + (w - rw) / 2;
            bounds.top = top_ + padding + (h - rh) / 2;
            bounds.right = left + padding + (w + rw) / 2;
            bounds.bottom = top_ + padding + (h + rh) / 2;

            // draw bitmap
            boolean oldAntiAlias = p.isFilterBitmap();
            // Bitmap filtering is turned on only for this draw, for smoother scaling, and the
            // paint's previous setting is put back because the same paint then draws the text.
            p.setFilterBitmap(true);
            c.drawBitmap(bitmap, null, bounds, p);
            p.setFilterBitmap(oldAntiAlias);
        }

        @Override
        public int getLeadingMargin(boolean first) { return bitmapWidth + indent + gap; }
    }

    /**
     * TypefaceSpan that sets a Typeface object directly instead of looking one up by family name.
     * A null typeface leaves the paint unchanged; measuring and drawing both apply it, so measured
     * width matches what is drawn.
     */
    public static class TypefaceSpanComp extends TypefaceSpan
    {
        private final Typeface newType;

        public TypefaceSpanComp(Typeface type) {
            super((String)null); // we will change the typeface manually
            this.newType = type;
        }

        private void applyTypeFace(Paint paint)
        {
            if (newType != null) {
                paint.setTypeface(newType);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint)
        {
            applyTypeFace(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            applyTypeFace(paint);
        }
    }

    /**
     * Bullet span that draws the number and a period in its own color at x + 10 on the span's
     * first line, reserving indent pixels of margin for it.
     */
    public static class OrderListSpan extends BulletSpan
    {

        private int number, color, indent;

        public OrderListSpan(int number, int color, int indent)
        {
            super();

            this.number = number;
            this.color = color;
            this.indent = indent;
        }

        @Override public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                                CharSequence text, int start, int end, boolean first, Layout l)
        {
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = p.getStyle();
                int oldColor = p.getColor();

                p.setStyle(Paint.Style.FILL);
                p.setColor(color);

                // The number is drawn on the line baseline; style and color are restored after,
                // since the same paint then draws the line's text.
                c.drawText(number + ".", x + 10, baseline, p);
                p.setStyle(style);
                p.setColor(oldColor);
            }
        }

        @Override public int getLeadingMargin(boolean first) { return indent; }
    }

    /**
     * ImageSpan that draws its drawable inside a fixed box, centered vertically on the line, with
     * optional extra horizontal space after the box.
     */
    public static class PaddedImageSpan extends ImageSpan
    {
        private   int width, height;
        private int extraWidth;
        private int yOffset;
        /**
         * Raw WeakReference holding the drawable between draws; when it is empty or cleared,
         * loadDrawable fetches the drawable again from getDrawable.
         */
        private WeakReference cachedDrawable;

        public PaddedImageSpan(Drawable d, int width, int height, int padding, int extraWidth)
        {
            super(d);

            // A width or height of 0 takes the drawable's intrinsic size, so passing 0 for both
            // shows the image at its natural size.
            if (width == 0) {
                width = d.getIntrinsicWidth();
            }

            if (height == 0) {
                height = d.getIntrinsicHeight();
            }

            // The outer box size is stored before padding is subtracted; getSize and draw use this
            // full size.
            this.width = width;
            this.height = height;
            this.extraWidth = extraWidth;

            // compute image rect
            width -= padding * 2;
            height -= padding * 2;

            // Fits the image inside the box minus padding keeping its aspect ratio, then centers
            // it; the bounds are relative to the box's top-left corner, which draw translates the
            // canvas to. For a 20x10 drawable in a 24x24 box with padding 2, the inner area is
            // 20x20, rh is 10, and the bounds are (2, 7, 22, 17).
            int rh = (int)(width * (float)d.getIntrinsicHeight() / d.getIntrinsicWidth());
            int rw;

            if (rh < height) {
                // the image fits by width
                rw = width;
            } else {
                // adjust size of the image to not exceed the alloted space
                rw = (int)(height * (float)d.getIntrinsicWidth() / d.getIntrinsicHeight());
                rh = height;
            }

            // apply padding to the destination rect
            d.setBounds(padding + (width - rw) / 2, padding + (height - rh) / 2,
                    padding + (width + rw) / 2, padding + (height + rh) / 2);
        }

        /**
         * Adds a vertical offset in pixels that draw applies after centering; positive values move
         * the image down.
         */
        public PaddedImageSpan(Drawable d, int width, int height, int padding, int extraWidth, int yOffset)
        {
            this(d, width, height, padding, extraWidth);
            this.yOffset = yOffset;
        }

        // returns the drawable, cached in a weak reference
        private Drawable loadDrawable()
        {
            Drawable d = null;

            if (cachedDrawable != null) {
                d = (Drawable) cachedDrawable.get();
            }

            if (d == null) {
                d = getDrawable();
                cachedDrawable = new WeakReference(d);
            }

            return d;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
        {
            Drawable b = loadDrawable();

            // Nothing is drawn when no drawable is available, though the space from getSize is
            // still taken.
            if (b == null) {
                return;
            }

            // save and restore keep the translation from affecting later drawing on the shared
            // canvas.
            canvas.save();

            // Centers the stored box height between top and bottom: for top 0, bottom 40 and
            // height 24, transY is 8, then yOffset is added.
            int transY = (int)((top + bottom) * 0.5f - height * 0.5f);
            transY += yOffset;

            canvas.translate(x, transY);
            // When tintColor is set, a MULTIPLY filter is applied before each draw and remains on
            // the drawable afterwards; with tintColor 0 any existing filter, such as one from
            // appendTintedDrawable, is left in place.
            if (tintColor != 0) {
                b.setColorFilter(new android.graphics.PorterDuffColorFilter(tintColor, android.graphics.PorterDuff.Mode.MULTIPLY));
            }
            b.draw(canvas);
            canvas.restore();
        }

        /** multiplied into the image when not 0 */
        public int tintColor;

        // the line is sized to the image height, the width includes the extra width
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            // fm is null when only the width is wanted. Otherwise ascent and top, descent and
            // bottom, are set to span the box height around the middle of the font's ascent and
            // descent; for ascent -28, descent 8 and height 24 the middle is -10, giving ascent
            // -22 and descent 2.
            if (fm != null) {
                // inflate text line to fit our icon:
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                float middle = (pfm.ascent + pfm.descent) * 0.5f;

                (fm).ascent = (fm).top = (int)(middle - height * 0.5f);
                (fm).descent = (fm).bottom = (int)(middle + height * 0.5f);
            }

            // The advance is the full box width plus extraWidth; padding lies inside that width.
            return width + extraWidth;
        }
    }

    /**
     * Replacement span that draws its text twice: first as a stroke in strokeColor with round caps
     * and joins, then filled in the paint's own color on top, leaving an outline around the
     * glyphs. After enableSpacing, each character is placed in a fixed-width cell.
     */
    public static class OutlinedTextSpan extends ReplacementSpan
    {
        private float strokeWidth;
        private int strokeColor;
        private boolean halfStrokeShift;
        private boolean spaced;
        /**
         * charWidths is scratch storage shared by getSize and draw; it grows when a longer range
         * arrives and is never shrunk.
         */
        private float[] charWidths;

        public OutlinedTextSpan(float strokeWidth, int strokeColor, boolean halfStrokeShift)
        {
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
            this.halfStrokeShift = halfStrokeShift;
        }

        /**
         * Draws one character per cell of spaceWidth, centering each glyph in its cell: with a
         * 10-pixel cell and a 6-pixel glyph, the glyph starts 2 pixels into its cell. charWidths
         * must already hold this range's widths.
         */
        private void drawSpacedText(Canvas canvas, CharSequence text, int start, int end, float x, int y, Paint paint, float spaceWidth)
        {
            int len = end - start;

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    float xOff = (spaceWidth - charWidths[i]) * 0.5f;
                    int s = start + i;
                    canvas.drawText(text, s, s + 1, x + i * spaceWidth + xOff, y, paint);
                }
            }
        }

        /**
         * Returns this so it can be chained after the constructor; getSize and draw both read the
         * flag, so it has to be set before the span is measured.
         */
        public OutlinedTextSpan enableSpacing()
        {
            spaced = true;
            return this;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
        {
            int oldTextColor = paint.getColor();

            if (halfStrokeShift) {
                // Shifting by half the stroke keeps the stroke's left half inside the width
                // getSize reserves.
                x = x + strokeWidth / 2;
            }

            float spaceWidth = 0; // text width for fixed spaces

            if (spaced) {
                int len = end - start;

                if (len > 0) {
                    if (charWidths == null || charWidths.length < len) {
                        // allocate array
                        charWidths = new float[len];
                    }

                    // getTextWidths for "0" writes only index 0, which becomes the cell width; the
                    // next call overwrites the array with this range's own glyph widths for
                    // centering.
                    paint.getTextWidths("0", charWidths);
                    spaceWidth = charWidths[0]; // the width of '0' is used as the fixed character width
                    paint.getTextWidths(text, start, end, charWidths);
                }
            }

            // The stroke pass comes first so the fill drawn afterwards covers the inner half of
            // the stroke, leaving only the outer outline visible.
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            Paint.Cap oldCap = paint.getStrokeCap();
            Paint.Join oldJoin = paint.getStrokeJoin();
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            if (spaced) {
                drawSpacedText(canvas, text, start, end, x, y, paint, spaceWidth);
            } else {
                canvas.drawText(text, start, end, x, y, paint);
            }

            // The color, caps and joins are restored and the style set to FILL for the second
            // pass; the stroke width stays as set above.
            paint.setColor(oldTextColor);
            paint.setStyle(Paint.Style.FILL);

            paint.setStrokeCap(oldCap);
            paint.setStrokeJoin(oldJoin);

            if (spaced) {
                drawSpacedText(canvas, text, start, end, x, y, paint, spaceWidth);
            } else {
                canvas.drawText(text, start, end, x, y, paint);
            }
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            float textWidth = 0;

            // Copies the paint's font metrics so the line keeps normal text height; fm is null
            // when only the width is asked for.
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();

                if (pfm != null) {
                    fm.bottom = pfm.bottom;
                    fm.top = pfm.top;
                    fm.ascent = pfm.ascent;
                    fm.descent = pfm.descent;
                    fm.leading = pfm.leading;
                }
            }

            if (spaced) {
                int len = end - start;

                if (len > 0) {
                    if (charWidths == null || charWidths.length < len) {
                        // allocate array
                        charWidths = new float[len];
                    }

                    paint.getTextWidths("0", charWidths);
                    // In spaced mode the width is the width of "0" times the character count,
                    // matching the cells drawSpacedText uses: 4 characters with a 10-pixel "0"
                    // give 40.
                    textWidth = charWidths[0] * len;
                }
            } else {
                textWidth = paint.measureText(text.subSequence(start, end).toString());
            }

            // Half a stroke is added for the outline past the right edge, and another half when
            // halfStrokeShift moves the text right; for stroke 4 with the shift, 4 pixels are
            // added before truncating to int.
            return (int)(textWidth + strokeWidth / 2 + (halfStrokeShift ? strokeWidth / 2 : 0));
        }
    }
}
