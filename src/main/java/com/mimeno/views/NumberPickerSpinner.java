/*
 * Spinner holding an integer from minValue to maxValue, where the selected position is value minus
 * minValue. A click does not open the spinner's own popup. Instead it opens a dialog that shows
 * every value in a grid of five per row, with the current position highlighted. Each cell carries
 * its position as a tag and shares one ClickHandler3 built with this spinner and the dialog.
 * getValue and setValue convert between positions and values and clamp both ways.
 */
package com.mimeno.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimeno.jcross.R;

import unnamed.ClickHandler3;
import unnamed.CommonUtils;
import unnamed.ItemAdapter;

public class NumberPickerSpinner
	extends Spinner
{

	public NumberPickerSpinner(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		// set adapter to spinner
		setAdapter(new ItemAdapter(this,context,3));
		// Field initializers have already run at this point, so the range is 0..99 and this
		// selects position 0.
		setValue(0);
	}

	@Override public int getSelectedItemPosition() {
		return super.getSelectedItemPosition();
	}

	// shows all values as a grid of 5 per row in a dialog
	@Override public final boolean performClick()
	{
		final Context ctx = getContext();
		Dialog dlg = new Dialog(ctx);
		final Window wnd = dlg.getWindow();
		// The window feature must be requested before setContentView, which is called last. The
		// transparent background leaves only the rounded drawable visible.
		wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		wnd.setBackgroundDrawable(new ColorDrawable(0));

		ScrollView sv = new ScrollView(ctx);
		sv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		sv.setBackgroundResource(R.drawable.dlg_bk_round_white);
		float d = ctx.getResources().getDisplayMetrics().density;
		int padding = (int)(6*d);
		sv.setPadding(padding,padding,padding,padding);

		LinearLayout popup = new LinearLayout(ctx);
		popup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		popup.setOrientation(LinearLayout.VERTICAL);
		sv.addView(popup);

		final ClickHandler3 clickHandler = new ClickHandler3(2,this,dlg,false);

		final int p5 = (int)(5*d), p2 = (int)(2*d);
		final int selItemIdx = getSelectedItemPosition();
		int numRange = maxValue - minValue;
		int rngSz = numRange+1;
		int itemsInRow = 5;
		// With the range 5..80, numRange is 75 and rngSz is 76, which gives 16 rows. The last row
		// holds only index 75, because the inner loop skips indices of rngSz or more.
		int rows = (numRange/itemsInRow) + 1;
		for (int iRowOffset = 0; iRowOffset < rows; iRowOffset++)
		{
			LinearLayout lnrRow = new LinearLayout(ctx);
			lnrRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			lnrRow.setOrientation(LinearLayout.HORIZONTAL);
			for (int j = 0; j < itemsInRow; j++)
			{
				int itemIdx = iRowOffset*itemsInRow + j;
				if (itemIdx < rngSz)
				{
					TextView tv = new TextView(ctx);
					tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ctx.getResources().getDimension(R.dimen.spinnerText));
					tv.setMinWidth((int)(50*d));
					tv.setPadding(p5,p2,p5,p2);
					tv.setSingleLine(true);
					tv.setGravity(Gravity.CENTER);
					tv.setTextColor(Color.BLACK);
					// The grid index equals the adapter position, so it can be compared directly
					// with the selection.
					tv.setBackgroundResource(itemIdx == selItemIdx ? R.drawable.soft_item_bk_sel : R.drawable.soft_item_bk);
					// The first cell of each row is bold, which marks minValue+0, +5, +10 and so
					// on.
					if ((itemIdx % itemsInRow) == 0)
						tv.setTypeface(null,Typeface.BOLD);
					tv.setText(String.valueOf(minValue+itemIdx));
					// The tag is the position index, not the displayed value.
					tv.setTag(itemIdx);
					tv.setOnClickListener(clickHandler);
					lnrRow.addView(tv);
				}
			}
			popup.addView(lnrRow);
		}
		dlg.setContentView(sv); dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		// Returning true consumes the click, so the default spinner popup never opens.
		dlg.show(); return true;
	}

	public void setValue(int value)
	{
		// clamp value
		int clamped = CommonUtils.clampInt(value,minValue,maxValue);
		// With the range 5..80, setValue(100) clamps to 80 and selects position 75.
		setSelection(clamped - minValue);
	}

	public final void resetRange() {
		// Only the bounds change. The current position is kept, so getValue reads it against the
		// new minValue.
		minValue = 5; maxValue = 80;
	}

	public int        minValue = 0;
	public int        maxValue = 99;

	public int getValue() {
		int pos = getSelectedItemPosition();
		pos += minValue;
		// When there is no selection, the position is -1, so the sum is minValue-1 and the clamp
		// returns minValue.
		return CommonUtils.clampInt(pos,minValue,maxValue);
	}

}
