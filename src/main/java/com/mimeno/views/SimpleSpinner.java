/*
 * A Spinner backed by a String array, Items, through an ItemAdapter that is given this spinner.
 * Selection reads and writes are bounded to the array. createItemView builds or reuses the text
 * views shown for items.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;

import com.mimeno.jcross.R;

import unnamed.AutoResizeTextView;
import unnamed.CommonUtils;
import unnamed.ItemAdapter;

public class SimpleSpinner extends Spinner {

    public final ItemAdapter adapter;
    /**
     * Defaults to one entry, so getPos and setPos stay at index 0 until setArray is called.
     */
    public String[] Items = {"---"};

    public SimpleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new ItemAdapter(this, context, 4);
        setAdapter(adapter);
        setPos(0);
    }

    /**
     * Reuses convertView only if it is an AutoResizeTextView; otherwise it makes a new one with
     * the spinner text size and colour. from_one true gives more padding and a background showing
     * highlighted, and turns auto-resize off. False gives tight padding and no background. Padding
     * is in dp, so 6 dp at density 2 is 12 px.
     */
    public static AutoResizeTextView createItemView(Context context, View convertView, String text, boolean from_one, boolean highlighted) {
        AutoResizeTextView item;
        if (convertView != null && convertView instanceof AutoResizeTextView) {
            item = (AutoResizeTextView) convertView;
        } else {
            item = new AutoResizeTextView(context);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.spinnerText));
            item.setTextColor(context.getResources().getColor(R.color.black_text));
            item.setSingleLine(true);
            item.setGravity(Gravity.CENTER);
        }

        item.autoResizeEnabled = !from_one;

        final float density = context.getResources().getDisplayMetrics().density;
        int padH = (int) ((from_one ? 6 : 4) * density);
        int padV = (int) ((from_one ? 5 : 2) * density);
        item.setPadding(padH, padV, padH, padV);
        if (from_one) {
            item.setBackgroundResource(highlighted ? R.drawable.soft_item_bk_sel : R.drawable.soft_item_bk);
        } else {
            item.setBackgroundDrawable(null);
        }
        item.setText(text);
        item.resizeTextToFit();
        return item;
    }

    public int getPos() {
        int pos = getSelectedItemPosition();
        final String[] Items = this.Items;
        // A null or empty array gives position 0.
        if (Items != null && Items.length != 0) {
            return CommonUtils.clampInt(pos, 0, Items.length - 1);
        } else {
            return 0;
        }
    }

    public void setPos(int pos) {
        final String[] Items = this.Items;
        setSelection(Items != null && Items.length != 0
                ? CommonUtils.clampInt(pos, 0, Items.length - 1) : 0);
    }

    /**
     * Replaces the array and tells the adapter to refresh; the current selection is not adjusted
     * here.
     */
    public void setArray(String[] Items) {
        this.Items = Items;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
