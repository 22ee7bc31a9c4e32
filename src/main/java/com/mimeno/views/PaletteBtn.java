/*
 * Palette button whose background is a layer drawable with a tinted, tiled paper layer, plus extra
 * drawable states for "inactive" and "locked". Overlay children are created on first need and
 * later only shown or hidden. These are a lock icon and a done icon, inserted beneath the other
 * children, and an error overlay, added on top. The error overlay depends on the error flag,
 * selection, activity and the tutorial blink. updateState and setSelTutor therefore end by
 * recomputing it. tutorRunnable drives the blink once setSelTutor(true) runs it.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimeno.jcross.R;

import unnamed.SwitchRunnable;

public class PaletteBtn
	extends RelativeLayout
{

	public PaletteBtn(Context context) {
		super(context);
		setupBackground(context);
	}

	public PaletteBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupBackground(context);
	}

	public final void setupBackground(Context context)
	{
		LayerDrawable drw = (LayerDrawable)context.getResources().getDrawable(R.drawable.btn_palette);
		// mutate keeps the layer replacement and tint on this instance from affecting other
		// drawables loaded from the same resource.
		drw.mutate();
		paperDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.rice_paper_small);
		paperDrawable.mutate(); paperDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		// The layer with id paper is replaced by the tiled bitmap. A reference to it is kept so
		// setPaperColorFilter tints only that layer.
		drw.setDrawableByLayerId(R.id.paper,paperDrawable);
		setBackgroundDrawable(drw);
	}

	/**
	 * Builds the same background without keeping a reference to the paper layer.
	 */
	public static LayerDrawable createPaperBackground(Context context)
	{
		LayerDrawable drw = (LayerDrawable)context.getResources().getDrawable(R.drawable.btn_palette);
		drw.mutate();
		BitmapDrawable paperDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.rice_paper_small);
		paperDrawable.mutate(); paperDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		drw.setDrawableByLayerId(R.id.paper,paperDrawable);
		return drw;
	}

	public final void updateState(boolean isSelected,boolean cur)
	{
		if (!isSelected)
			cur = true;
		setSelected(isSelected);
		// The drawable state is refreshed only when activity changes.
		if (active != cur) {
			active = cur;
			refreshDrawableState();
		}
		updateErrorOverlay();
	}

	@Override public final int[] onCreateDrawableState(int extraSpace)
	{
		boolean notActive = !active;
		int extra = (notActive?1:0) + (bkLocked?1:0);
		if (extra == 0) return super.onCreateDrawableState(extraSpace);
		// One extra slot is reserved per added state so the merge fits. An inactive, locked button
		// asks for two.
		int[] states = super.onCreateDrawableState(extraSpace + extra);
        if (notActive)
        	mergeDrawableStates(states,PaletteBtn.stateSelectedInactive);
		if (bkLocked)
        	mergeDrawableStates(states,PaletteBtn.statePressed);
		return states;
	}

	public static final int[] stateSelectedInactive = new int[] {R.attr.state_selected_inactive};
	public static final int[] statePressed          = new int[] {android.R.attr.state_pressed};

	public void setBkLocked(boolean value)
	{
		if (bkLocked != value)
		{
			bkLocked = value;
			refreshDrawableState();
		}
		ImageView icon = lockIcon;
		if (icon == null) {
			if (value) {
				// The icon is created only the first time locking is turned on. Inserting it at
				// index 0 draws it beneath the other children.
				lockIcon = icon = new ImageView(getContext());
				icon.setImageResource(R.drawable.ic_lock_bk_overlay);
				icon.setScaleType(ImageView.ScaleType.FIT_END);
				RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				icon.setLayoutParams(prm);
				addView(icon,0);
			}
		}else{
			icon.setVisibility(value ? VISIBLE : GONE);
		}
	}

	public void setDoneMark(int value)
	{
		if (doneMark != value) {
			doneMark = value;
			ImageView icon = doneIcon;
			if (icon == null) {
				// A done mark of 0 hides the icon, and any other value shows it.
				if (value != 0) {
					doneIcon = icon = new ImageView(getContext());
					icon.setImageResource(R.drawable.ic_done_white_small);
					int size = (int)getResources().getDimension(R.dimen.color_btn_done);
					int indent = (int)(4*getResources().getDisplayMetrics().density);
					RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(size,size);
			        prm.rightMargin = indent;
			        prm.bottomMargin = indent;
					icon.setLayoutParams(prm);
					// Children without their own rules sit at the bottom right, inset 4 dp by
					// their margins.
					setGravity(Gravity.RIGHT | Gravity.BOTTOM);
					addView(icon,0);
 				}
			}else{
				icon.setVisibility(value != 0 ? VISIBLE : GONE);
			}
			if (value != 0) {
				icon = doneIcon;
				// Value 2 applies a multiply filter to the icon, and other non-zero values clear
				// it.
				if (value == 2)
					icon.setColorFilter(0x66ffffff,PorterDuff.Mode.MULTIPLY);
				else
					icon.setColorFilter(null);
			}
		}
	}

	public void setError(boolean value)
	{
		hasError = value;
		updateErrorOverlay();
	}

	public void setPaperColor(int color) {
		// Multiplying the paper layer by the colour tints the texture and keeps its grain.
		PorterDuffColorFilter f = new PorterDuffColorFilter(color,PorterDuff.Mode.MULTIPLY);
        setPaperColorFilter(f);
	}

	public void setPaperColorFilter(PorterDuffColorFilter value)
	{
        paperDrawable.setColorFilter(value);
	}

	public final void updateErrorOverlay()
	{
		// Shown for an error, or during the tutorial (blinking) when this button is not both
		// selected and active.
		boolean v = hasError || (selTutor && blinkOn && tutorAllowed && (!isSelected() || !active));
		// Views are touched only when the computed visibility changes. The overlay is added last,
		// above the other children.
		if (errorShown != v) {
			errorShown = v;

			FrameLayout overlay = errorOverlay;
			if (overlay != null) {
				overlay.setVisibility(v ? VISIBLE : GONE);
			}else if (v) {
				errorOverlay = overlay = new FrameLayout(getContext());
				overlay.setBackgroundResource(R.drawable.btn_palette_error);
				RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				overlay.setLayoutParams(prm);
				addView(overlay);
			}
		}
	}

	public void setSelTutor(boolean value) {
		selTutor = value;
		final SwitchRunnable tutorRunnable = this.tutorRunnable;
		if (value) {
			// The start time is recorded and the runnable runs at once, with no wait for a first
			// delay.
			selTutorStart = System.currentTimeMillis();
			tutorRunnable.run();
		}else{
			// Any pending post of the runnable is removed from this view's queue. Recomputing then
			// hides a tutorial-only overlay.
			removeCallbacks(tutorRunnable);
			updateErrorOverlay();
		}
	}

	public BitmapDrawable      paperDrawable;
	public boolean             active = true;
	public boolean			   bkLocked;
	public boolean			   hasError;
	public boolean			   selTutor;
	/**
	 * This defaults to false, so the tutorial blink shows nothing until it is set.
	 */
	public boolean			   tutorAllowed;
	/**
	 * This caches the overlay's current visibility so updateErrorOverlay can skip redundant work.
	 */
	public boolean			   errorShown;
	public final SwitchRunnable tutorRunnable = new SwitchRunnable(29,this);
	public long		           selTutorStart;
	/** The tutorial blink: the overlay shows during the first half of every second (SwitchRunnable 29). */
	public boolean             blinkOn = true;
	public FrameLayout	       errorOverlay;
	public ImageView		   lockIcon;
	public ImageView		   doneIcon;
	public int                 doneMark;

}
