/*
 * Sizes a title that can take two lines. Each measure pass first lays the text out at the larger
 * dip size. If the text then breaks onto more than one line, the pass measures again at the
 * smaller size. Both sizes and the line-limit switch are read once from styled attributes in the
 * constructor.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import unnamed.AttrIds;

public class AutoTitleText extends TypeWriteTextView {

    // Variables
    public int maxTextSize = 18;
    public int minTextSize = 14;

    public boolean autoLimitLines = false;

    public AutoTitleText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSingleLine(false);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);

        TypedArray attributes = context.obtainStyledAttributes(
                attrs, AttrIds.ATTRS_GROUP_A);

        // Index 1 holds the larger size and index 0 the smaller. A missing attribute keeps the
        // field default.
        maxTextSize = attributes.getInt(1, maxTextSize);
        minTextSize = attributes.getInt(0, minTextSize);
        autoLimitLines = attributes.getBoolean(2, false);
        attributes.recycle();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starting from the larger size on every pass lets a title that was shrunk earlier grow
        // back once it fits on one line.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxTextSize);
        if (autoLimitLines)
            setMaxLines(2);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Text wraps: measure again with the smaller size
        if (getLineCount() > 1) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, minTextSize);
            // With the limit switched on, the smaller size gets one line instead of the two set in
            // the constructor.
            if (autoLimitLines)
                setMaxLines(1);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
