/*
 * Binds rows of color palettes to a list, each row showing a name, up to 12 color buttons, a lock
 * icon and default or lock hints. Unless showAllPalettes is set, 9 preset rows from
 * PuzzleColors.presets come first, then the 20 slots of palettes; with it set, only the slots are
 * shown. selectedIndex is compared against a display index in which slots start at 9 in both
 * modes. The listener fields are read on every getView, so a null lockListener hides the lock icon
 * and leaves every color button unclickable.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.PaletteBtn;

public final class PaletteAdapter extends BaseAdapter {
	public final int[][] palettes;
	public final LayoutInflater inflater;
	public final GA activity;
	public DialogClickHandler clickListener;
	public ActionClickListener lockListener;
	public int selectedIndex, lockedIndex;
	public View.OnLongClickListener longClickListener;
	public final ActionClickListener2 paletteClickListener = new ActionClickListener2(3);
	public final boolean hideDefaultMark, showAllPalettes;

	public PaletteAdapter(GA ga, boolean _showAllPalettes, boolean _hideDefaultMark,
						  int _selectedIndex, int _lockedIndex) {
		super();
		activity = ga;
		showAllPalettes = _showAllPalettes;
		hideDefaultMark = _hideDefaultMark;
		// Entries start null; a null entry renders with no color buttons and no visible lock icon.
		palettes = new int[20][];
		selectedIndex = _selectedIndex;
		lockedIndex = _lockedIndex;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// With presets shown this is 20 + 9 = 29 rows.
		return showAllPalettes ? palettes.length : palettes.length + 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int _position, View convertView, ViewGroup parent) {
		// A position past the end falls back to row 0.
		int position = _position >= getCount() ? 0 : _position;
		View view = convertView != null ? convertView : inflater.inflate(R.layout.item_palette, null);

		if (convertView == null) {
			// Only freshly inflated views get the typeface; recycled ones already have it.
			applyTypeface(view, UApp.instance.getFont(activity));
		}

		View clickView = view.findViewById(R.id.clickItem);

		TextView tv = (TextView) view.findViewById(R.id.itemName);

		// the first 9 rows are the preset palettes, followed by the user palettes
		boolean presetMode = !showAllPalettes && position < 9;

		// Slot 3 gets colorIndex 3 and displayIndex 12 in both modes: it is row 12 with presets
		// and row 3 without.
		int colorIndex = !showAllPalettes && !presetMode ? position - 9 : position,
				displayIndex = showAllPalettes ? position + 9 : position;

		int[] colors = showAllPalettes ? palettes[colorIndex] :
				(position < 9 ? (int[]) PuzzleColors.presets[position].second : palettes[position - 9]);

		int colorsCount = colors == null ? 0 : colors.length;

		clickView.setTag(showAllPalettes ? colorIndex : position);
		clickView.setOnClickListener(clickListener);

		ImageView iv = (ImageView) view.findViewById(R.id.itemLock);
		// Without lockListener the icon is GONE; with it, empty rows keep its space but hide it.
		iv.setVisibility(lockListener != null ? (colorsCount > 0 ? View.VISIBLE : View.INVISIBLE) : View.GONE);

		if (lockListener != null && colorsCount > 0) {
			iv.setTag(position);
			iv.setOnClickListener(lockListener);
		}

		if (lockListener != null) {
			// Only the selected row shows the locked icon and its tint.
			iv.setImageResource(displayIndex == selectedIndex ? R.drawable.ic_lock : R.drawable.ic_unlock);
			iv.setColorFilter(new PorterDuffColorFilter(displayIndex == selectedIndex ? 0xfff0f0f0 : 0xff606060, PorterDuff.Mode.SRC_IN));
		}


		boolean isThisDefault = !hideDefaultMark && displayIndex == selectedIndex;
		view.findViewById(R.id.tvDefault).setVisibility(isThisDefault ? View.VISIBLE : View.GONE);

		boolean bkLocked = lockListener != null && displayIndex == selectedIndex;
		view.findViewById(R.id.tvLockBkHint).setVisibility(bkLocked ? View.VISIBLE : View.GONE);

		// Slot rows are labelled from 1, so colorIndex 0 reads "#01".
		tv.setText(presetMode ? (String) PuzzleColors.presets[position].first : String.format("#%02d", colorIndex + 1));

		// Separates the last preset row, position 8, from the slots.
		if (!showAllPalettes && position == 8) {
			view.findViewById(R.id.userSeparator).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.userSeparator).setVisibility(View.GONE);
		}

		ViewGroup pholder = (LinearLayout) view.findViewById(R.id.paletteHolder);
		// Buttons are created once per inflated row and reused when the view is recycled.
		if (pholder.getChildCount() == 0) {
			for (int i = 0; i < 12; i++) {
				View btn = new PaletteBtn(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
				lp.leftMargin = Math.max((int) (activity.density * 1f), 1);
				btn.setLayoutParams(lp);
				btn.setSoundEffectsEnabled(false);
				pholder.addView(btn);
			}
		}

		for (int i = 0; i < 12; i++) {
			PaletteBtn btn = (PaletteBtn) pholder.getChildAt(i);
			// INVISIBLE keeps each of the 12 equal-weight slots, so colors stay aligned across
			// rows.
			btn.setVisibility(i < colorsCount ? View.VISIBLE : View.INVISIBLE);
			if (i < colorsCount) {
				btn.setPaperColorFilter(new PorterDuffColorFilter(colors[i], android.graphics.PorterDuff.Mode.MULTIPLY));
			}

			boolean isLocked = bkLocked && i < colorsCount;
			// lockedIndex marks one color, and only within the selected row when lockListener is
			// set.
			btn.setBkLocked(isLocked && i == lockedIndex);

			// Listeners are cleared otherwise, since a recycled view may still carry those of
			// another row.
			if (bkLocked && i < colorsCount) {
				btn.setTag(i);
				btn.setOnLongClickListener(longClickListener);
				btn.setOnClickListener(paletteClickListener);
			} else {
				btn.setOnLongClickListener(null);
				btn.setLongClickable(false);
				btn.setOnClickListener(null);
				btn.setClickable(false);
			}
		}

		return view;
	}

	/** Sets the typeface on every text of a view tree. */
	static void applyTypeface(View view, android.graphics.Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) applyTypeface(group.getChildAt(i), typeface);
		}
	}
}
