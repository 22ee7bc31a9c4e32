/*
 * Presents a list of font entries as spinner choices, showing each one as text in its own
 * typeface. The adapter built in the constructor calls back into createItemView for the closed
 * spinner and for popup rows, reading the fonts, preview text, size and row height fields.
 * Positions pass through the clamped getPos and setPos. performClick raises the clicking flag so
 * that getSelectedItemPosition can correct the position reported while the popup opens.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimeno.jcross.R;

import unnamed.CommonUtils;
import unnamed.FontEntry;
import unnamed.ItemAdapter;

public class FontSpinner extends Spinner {
    /**
     * A fallback list holding one system entry at scale 1.0, used until fonts is replaced.
     */
    public static final FontEntry[] DEFAULT_FONTS = {
            new FontEntry("System", null, false, 1.0f)
    };

    public FontEntry[] fonts = DEFAULT_FONTS;
    /**
     * Holds the preview text shown for every entry; when it is null, each row shows its font's
     * name.
     */
    public String text;
    public float textSize;
    public int textSizeUnit;

    public int itemHeight = 0;

    public boolean clicking;

    public FontSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        textSize = 16.0f;
        textSizeUnit = TypedValue.COMPLEX_UNIT_SP;

        setAdapter(new ItemAdapter(this, context, 2));
    }

    public final TextView createItemView(Context context,
                                    View convertView, int itemPos, boolean popup,
                                    boolean highlight, ViewGroup parent) {
        TextView view;

        final float dens = context.getResources().getDisplayMetrics().density;
        // Any recycled TextView is reused; only a newly built view gets the paint setup, text
        // color, single line and centering below.
        if (convertView != null
                && convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            FontTextView fontView
                    = new FontTextView(context);
            fontView.textBounds = new Rect();
            fontView.textRect = new RectF();
            fontView.textPath = new Path();

            if (fontView.paint == null) {
                fontView.paint = new Paint();
            }

            fontView.paint.setAntiAlias(true);
            fontView.paint.setSubpixelText(true);
            fontView.paint.setTextAlign(Paint.Align.LEFT);

            fontView.setTextColor(
                    context.getResources().getColor(
                            R.color.black_text));
            fontView.setSingleLine(true);
            fontView.setGravity(
                    Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            view = fontView;
        }

        // Horizontal padding is 6 dp in the popup and 4 dp when closed, and vertical padding is 2
        // dp. At density 1.5 that gives 9, 6 and 3 px, truncated to whole pixels.
        int pad_x = (int) ((popup ? 6 : 4) * dens);
        int pad_y = (int) (2 * dens);
        view.setPadding(pad_x, pad_y, pad_x, pad_y);
        view.setMinHeight(0);

        if (itemHeight > 0) {
            ViewGroup.LayoutParams layout
                    = view.getLayoutParams();
            // Only a view under a list parent gets new list params, and the fixed height applies
            // only in the popup.
            if (layout == null
                    && parent instanceof AbsListView) {
                layout = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
            }
            if (layout != null) {
                layout.height = (popup) ? itemHeight
                        : AbsListView.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(layout);
            }
        }

        if (popup) {
            view.setBackgroundResource((highlight)
                    ? R.drawable.soft_item_bk_sel
                    : R.drawable.soft_item_bk);
        } else {
            view.setBackgroundDrawable(null);
        }

        // itemPos must index fonts; it is not clamped here.
        FontEntry font = fonts[itemPos];

        view.setTypeface(font.getTypeface(getContext()));
        // Each entry scales the base size: 16 sp with a scale of 1.25 gives 20 sp.
        view.setTextSize(textSizeUnit, textSize * font.sizeScale);
        view.setText((text != null)
                ? text : (font.name != null)
                ? font.name : "ABC123");

        return view;
    }

    public int getPos() {
        int sel_pos = getSelectedItemPosition();

        return (fonts != null && fonts.length != 0)
                ? CommonUtils.clampInt(
                sel_pos, 0, fonts.length - 1)
                : 0;
    }

    @Override
    public int getSelectedItemPosition() {
        int pos = super.getSelectedItemPosition();
        // Reported position is shifted while performClick() runs
        if (clicking) {
            // While clicking, a reported 2 becomes 0 and a reported 5 becomes 2.
            pos -= 3;
            if (pos < 0) pos = 0;
        }
        return pos;
    }

    @Override
    public final boolean performClick() {
        clicking = true;
        boolean handled = super.performClick();
        clicking = false;

        return handled;
    }

    public void setPos(int pos) {
        // With no fonts the selection goes to 0; out-of-range values move to the nearest end, so 9
        // with 4 fonts selects 3.
        pos = (fonts != null && fonts.length != 0)
                ? CommonUtils.clampInt(
                pos, 0, fonts.length - 1)
                : 0;

        setSelection(pos);
    }
}
