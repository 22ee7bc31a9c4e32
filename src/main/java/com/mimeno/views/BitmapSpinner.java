/*
 * Shows an array of bitmaps as spinner choices. The adapter built in the constructor calls back
 * into createItemView for both the closed spinner and its popup rows, reading the bitmap, padding,
 * height and color filter fields. setArray swaps the array and refreshes that adapter. Positions
 * pass through the clamped getPos and setPos. performClick raises the clicking flag so that
 * getSelectedItemPosition can correct the position the base spinner reports while the popup opens.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mimeno.jcross.R;

import unnamed.CommonUtils;
import unnamed.ItemAdapter;

public class BitmapSpinner extends Spinner {
    public Bitmap[] bitmaps;

    public ColorFilter colorFilter;

    /**
     * Zero or less leaves item heights to their content; a positive value fixes the height of
     * popup rows only.
     */
    public int itemHeight = 0;
    /** The frame around each item (GA's themes dialog sets 1 dp). */
    public int borderWidth = 0;
    public int itemPaddingX = 0;
    public int itemPaddingY = 0;

    public final ItemAdapter adapter;
    public boolean clicking;

    public BitmapSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new ItemAdapter(this, context, 0);

        setAdapter(adapter);
        setPos(0);
    }

    public final ImageView createItemView(Context context,
                                     View convertView, Bitmap bmp, boolean popup,
                                     boolean highlight, ColorFilter colorFilter,
                                     ViewGroup parent) {
        ImageView view;

        // A recycled ImageView is reused as it is; a new one scales its bitmap to fit its box
        // while keeping the aspect ratio.
        if (convertView != null
                && convertView instanceof ImageView) {
            view = (ImageView) convertView;
        }
        else {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        view.setColorFilter(colorFilter);

        int pad_x = 0;
        int pad_y = 0;
        if (popup) {
            pad_x = itemPaddingX;
            pad_y = itemPaddingY;
        }
        view.setPadding(pad_x, pad_y, pad_x, pad_y);

        if (itemHeight > 0) {
            ViewGroup.LayoutParams layout
                    = view.getLayoutParams();
            // A view without layout params gets list-style params only under a list parent; in
            // other cases height is set through the minimum height alone.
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
            view.setMinimumHeight((popup) ? itemHeight : 0);
        }

        // Popup rows get a normal or highlighted background, while the closed spinner shows the
        // bitmap with no background.
        if (popup) {
            view.setBackgroundResource((highlight)
                    ? R.drawable.soft_item_bk_sel
                    : R.drawable.soft_item_bk);
        }
        else {
            view.setBackgroundDrawable(null);
        }

        view.setImageBitmap(bmp);

        return view;
    }

    public int getPos() {
        int sel_pos = getSelectedItemPosition();

        // An empty or missing array reports 0; otherwise a reported 7 with 5 bitmaps becomes 4.
        return (bitmaps != null && bitmaps.length != 0)
                ? CommonUtils.clampInt(
                    sel_pos, 0, bitmaps.length - 1)
                : 0;
    }

    @Override
    public int getSelectedItemPosition() {
        int pos = super.getSelectedItemPosition();
        // Reported position is shifted while performClick() runs
        if (clicking)
            pos = Math.max(pos - 2, 0);

        // While clicking, a reported 1 becomes 0 and a reported 5 becomes 3.
        return pos;
    }

    @Override
    public final boolean performClick() {
        clicking = true;
        boolean handled = super.performClick();
        clicking = false;

        return handled;
    }

    public void setArray(Bitmap[] strs) {
        bitmaps = strs;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setBmpColorFilter(ColorFilter filter) {
        colorFilter = filter;
    }

    public void setPos(int pos) {
        // The constructor calls this before any array is set, so the first selection is position
        // 0.
        pos = (bitmaps != null && bitmaps.length != 0)
                ? CommonUtils.clampInt(
                    pos, 0, bitmaps.length - 1)
                : 0;

        setSelection(pos);
    }
}
