/*
 * Base for guild dialog pages. Call attach first, then inflate2, then show: attach binds the
 * dialog, its activity and the surrounding views, inflate2 builds pageView and loads the mission,
 * and show adds pageView to the container, animated or not. close runs any pendingCallback and
 * animates the page away; when that ends, the view is removed, the dialog's fullscreen is
 * dismissed and reset drops the view references. A null context marks the page closed.
 * showCallback and closeCallback are one-shot hooks fired when showing or closing finishes.
 */
package com.mimeno.jcross.guild;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mimeno.jcross.BaseActivity;
import com.mimeno.util.Util;

public class GuildPage {
	Guild guild;
	BaseActivity context; 
	float density;
	GuildDlg dialog;
	ViewGroup container;	
	View overlay; // can be null
	ViewGroup contentLayout; // can be null
	/**
	 * Anchors: the page opens from belowView's position and size, or from just under aboveView
	 * when belowView is null.
	 */
	View aboveView, belowView;
	ViewGroup pageView;
	Guild.Mission mission;
	/**
	 * Run once by close before the hide animation starts, then cleared.
	 */
	Runnable pendingCallback;
	
	/**
	 * Leaves guild, mission and the show and close callbacks as they are.
	 */
	private void reset()
	{
		// prevent accidental use
		context = null;
		dialog = null;
		pageView = null;
		container = null;
		aboveView = null;
		belowView = null;
		contentLayout = null;
		overlay = null;
	}
	
	/**
	 * Opens (animate true) or closes the page over 300 ms: pageView grows from the anchor's box to
	 * fill container, or shrinks back along the same path. Example: container 1000 high, belowView
	 * top at 400 and 100 high; halfway, the page is 550 high with topMargin 200, while
	 * contentLayout children above the anchor move toward -400 and the rest toward +600.
	 */
	private void animatePanel(final boolean animate) 
	{	
		// When closing, the overlay is made visible before it fades in.
		if (!animate)
			if (overlay != null)
				overlay.setVisibility(View.VISIBLE);
		
		if (container == null || pageView == null)
			return;
	
		final int containerHeight = container.getHeight();
		// A container that is not laid out has no geometry, so the end state is applied right
		// away without any animation.
		if (containerHeight == 0) {
			// Opening finishes at once; closing removes the view and resets only if the view is
			// still in this container.
			if (animate) {
				if (overlay != null)
					overlay.setVisibility(View.GONE);
				onShowAniDone();
			} else if (pageView.getParent() == container) {
				container.removeView(pageView);
				if (dialog != null)
					dialog.dismissFullscreen();
				reset();
				onCloseAniDone();
			}
			return;
		}
		
		final int startTop, startHeight, startWidth;
		// Without anchors the page starts at the vertical middle with height 0.
		if (belowView == null && aboveView == null) {
			startTop = containerHeight/2;
		}
		else {
			int things[] = new int[2];
			container.getLocationOnScreen(things);
			// Screen Y of the container, subtracted so that top is relative to it.
			int headerOffsetY = things[1];
				
			int coords[] = new int[2];
			int top;
			// determine top
			if (belowView != null) {
				belowView.getLocationOnScreen(coords);
				top = coords[1] - headerOffsetY;
				if (top > containerHeight)
					top = containerHeight;
			} else {
				aboveView.getLocationOnScreen(coords);
				top = coords[1] - headerOffsetY;
				if (top > containerHeight)
					top = containerHeight;
				top += aboveView.getHeight();
			}
			if (top < 0)
				top = 0;
			
			startTop = top;
					    
			// belowView, its parent and its grandparent all mark the split, so the anchor may sit
			// nested inside a contentLayout child.
			final ViewParent belowParent = belowView == null ? null : belowView.getParent();
			final ViewParent dialogContents = belowParent == null ? null : belowParent.getParent();

			if (contentLayout != null) {
				// children up to the above view slide up, the rest slide down
				boolean above = true;
				for (int i = 0; i < contentLayout.getChildCount(); i++)
				{
					View child = contentLayout.getChildAt(i);						
					
					if (belowView != null && (child == belowView || child == belowParent || child == dialogContents)) {
						above = false;
						continue;
					}
					
					float startDeltaY, endDeltaY;
					
					if (above) {
						startDeltaY = 0;
						endDeltaY = -top;
					}
					else {
						startDeltaY = 0;
						endDeltaY = containerHeight - top;
					}
							
					// Closing plays the same slide backwards, from the off-screen offset back to
					// rest.
					if (!animate) {
						startDeltaY = endDeltaY;
						endDeltaY = 0;
					}
					
					final Animation translateAnimation = new TranslateAnimation(
									0, 0, startDeltaY, endDeltaY);
					
					translateAnimation.setDuration(300L);
					translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
					child.startAnimation(translateAnimation);

					// aboveView itself slides up; the children after it slide down.
					if (child == aboveView)
						above = false;
				}
			}
		}

		// The overlay fades only when there is no contentLayout: out on open, in on close.
		if (overlay != null && contentLayout == null) {
			  Animation alphaAnimation = new AlphaAnimation(animate ? 1f : 0f, 
				  							        		!animate ? 1f : 0f);
			  alphaAnimation.setDuration(300L);
			  alphaAnimation.setInterpolator(new LinearInterpolator());
			  overlay.startAnimation(alphaAnimation);
		}

		startHeight = belowView == null ? 0 : belowView.getHeight();
		// -1 tells the update listener to keep the current width.
		startWidth = belowView == null ? -1 : belowView.getWidth();
		
        final int widthStart = startWidth, heightStart = startHeight;
        final int containerWidth = container.getWidth();

        // Only the animated fraction is read; the 0..containerHeight values go unused.
        ValueAnimator animator = ValueAnimator.ofInt(0, containerHeight);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)pageView.getLayoutParams();
            	
            	float perc = animation.getAnimatedFraction();
            	// Closing runs the fraction from 1 to 0, replaying the open path in reverse.
            	if (!animate)
            		perc = 1 - perc;
            	int newHeight = (int)Util.lerp(heightStart, containerHeight, perc);
            	
            	int newTopMargin = (int)(startTop*(1.0f - perc));
            	int newWidth;
            	if (widthStart == -1)
            		newWidth = lp.width;
            	else
            		newWidth = (int)Util.lerp(widthStart, containerWidth, perc);
            	
            	lp.height = newHeight;
            	lp.topMargin = newTopMargin;
            	lp.width = newWidth;
            	pageView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation) {
            	// reset may already have cleared pageView.
            	if (pageView == null)
            		return;
            	
            	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)pageView.getLayoutParams();
            	// Both directions end at full size; on close the view is removed right after.
            	lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            	lp.topMargin = 0;
            	lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            	pageView.requestLayout();
                
                if (animate) {
                	if (overlay != null && !isClosed())
    					overlay.setVisibility(View.GONE);
                	
                	if (!isClosed())
                		if (pageView != null)
	                		pageView.post(new Runnable() {
								@Override
								public void run() {
									if (!GuildPage.this.isClosed()) // closed while show was in flight
										onShowAniDone();
								}
							});
				} else {
					if (pageView.getParent() != null && pageView.getParent() == container) {
						container.removeView(pageView);

						if (dialog != null)
							dialog.dismissFullscreen();
						reset();						
						onCloseAniDone();						
					}
				}
            }
        });
        animator.start();			
	}
	
	/**
	 * Needs context from attach. Inflated without a parent, so show supplies the layout params.
	 */
	protected void inflate2(int resId, int missionId) {
		pageView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resId, null);

		BaseActivity.enableSoundFxReqByPref(pageView);
		// A clickable root consumes touches, so they do not reach views beneath the page.
		pageView.setClickable(true);
		
		loadMission(missionId);		
	}
	
	/**
	 * context is taken from the dialog, and prepare runs last so overrides see every field set.
	 */
	protected void attach(GuildDlg dlg, ViewGroup container, View overlay, View aboveView, View belowView, ViewGroup contentLayout) {
		this.dialog = dlg;
		this.context = dialog.ctx;
		
		this.overlay = overlay;
		this.contentLayout = contentLayout;
		this.container = container;
		this.aboveView = aboveView;
		this.belowView = belowView;

		guild = Guild.inst;
		
		density = context.getResources().getDisplayMetrics().density; 
		
		prepare();
	}
	
	public void prepare() {
		
	}
	
	public void close()
	{
		if (context == null) // consecutive calls before the hide animation finishes
			return;
		
		if (pendingCallback != null) // invoked before hide completes
		{
			pendingCallback.run();
			pendingCallback = null;
		}
		
		// When the view is not attached, context stays set and the page does not count as closed.
		if (pageView != null && pageView.getParent() != null) { // if attached
			animatePanel(false);
			// Nulling context marks the page closed at once, while the animation keeps using
			// pageView and container until reset.
			context = null; // we cannot allow anybody else to use this
			mission = null;
		}
	}
	
	protected void loadMission(int missionId)
	{
		// -1 means no mission.
		this.mission = missionId == -1 ? null : Guild.getMission(missionId);	
	}
		
	// a closed page must not be used any more
	public boolean isClosed()
	{
		return context == null;
	}

	public boolean isShowing()
	{
		return context != null;
	}
	/**
	 * Each callback runs at most once, then is cleared.
	 */
	public void onCloseAniDone()
	{
		if (closeCallback != null)
		{
			closeCallback.run();
			closeCallback = null;
		}
	}
	public void onShowAniDone()
	{
		if (showCallback != null)
		{
			showCallback.run();
			showCallback = null;
		}
	}
	
	/**
	 * The full-size, top-aligned params set here are what animatePanel resizes on each frame.
	 */
	protected void show(final boolean animateShow) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);						
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		container.addView(pageView, lp);
		
	      if (animateShow)
	      	animatePanel(true);
	      else
	      {
	      	if (overlay != null)
	      		overlay.setVisibility(View.GONE);
	      	
	      	// without animation the show is done right away
	      	onShowAniDone();
	      }
	}
	
	Runnable showCallback;
	Runnable closeCallback;

	/**
	 * Defaults: onBackPressed returns false, isBackPressClosePage true and
	 * isBackPressCloseGuildDlg false; subclasses override these and the empty lifecycle hooks.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	public boolean isBackPressCloseGuildDlg() {
		return false;
	}
	
	public boolean isBackPressClosePage() {
		return true;
	}

	public void onPause() {
	}
	public void onResume() {
	}	
	public void onPurchaseConsume() {
		
	}	
}
