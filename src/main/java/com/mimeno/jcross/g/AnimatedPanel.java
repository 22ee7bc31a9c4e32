/*
 * Shows a panel inside a container and animates it in and out. attach stores the host, the
 * container and the optional anchor, top, focus and list views, then calls initViews. show needs
 * panelView, which inflateContent sets, and adds it to the container. On open the panel grows to
 * fill the container, starting from the focus view's size or from a top margin, while list
 * children slide apart and the anchor is hidden or faded. Closing runs the same steps backwards,
 * removes the panel, clears the references via reset and runs the one-shot hidden action.
 */
package com.mimeno.jcross.g;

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
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.util.Util;

public abstract class AnimatedPanel
{

	BaseAdActivity activity;
	GameDialogs host;
	float density;
	ViewGroup container;
	View anchorView;
	ViewGroup listContainer;
	/**
	 * Set by setBackdrop; null when the backdrop id is -1.
	 */
	GameState.ChallengeInfo transition;
	GameState app;
	ViewGroup panelView;
	/**
	 * One-shot callbacks: each runs at most once and is cleared after running, and reset leaves
	 * them in place.
	 */
	Runnable onShownAction;
	Runnable onHiddenAction;
	Runnable pendingDismissAction;
	/**
	 * topView and focusView choose where the panel opens from; with both null it opens from half
	 * the container height.
	 */
	View topView;
	View focusView;

	/**
	 * Runs the 300 ms open (visible true) or close animation. Open ends by posting the shown
	 * action; close ends by removing the panel, resetting and running the hidden action.
	 */
	private void animateVisibility(boolean visible)
	{
		// On close the anchor is shown again first, so it is back in place while the panel
		// shrinks.
		if (!visible && anchorView != null)
			anchorView.setVisibility(View.VISIBLE);
		if (container == null || panelView == null)
			return;

		int containerHeight = container.getHeight();
		// Nothing animates before the container has been laid out: the end state is applied at once.
		if (containerHeight == 0)
		{
			if (visible)
			{
				if (anchorView != null)
					anchorView.setVisibility(View.GONE);
				runOnShown();
			}
			else
			if (panelView.getParent() == container)
			{
				container.removeView(panelView);
				if (host != null)
					host.hideFullscreenAfterClose();
				reset();
				runOnHidden();
			}
			return;
		}

		// Start top margin: the focus view's top within the container; or, with only topView, its
		// bottom (top plus height); or half the height. E.g. container 1000 px with topView at 200
		// and height 100 gives 300.
		int min = (focusView == null && topView == null) ?
				containerHeight / 2 :
				(computeBestTop(containerHeight) + (
						(focusView == null) ? topView.getHeight() : 0));

		// A view above the container gives a negative top, which is clamped to 0.
		int finalTopMargin = (min < 0 ? 0 : min);
		if (listContainer != null && (focusView != null || topView != null))
		{
			ViewParent parent = focusView == null ? null : focusView.getParent();
			ViewParent grandParent = parent == null ? null : parent.getParent();
			boolean aboveSplit = true;
			// Children are walked in order; aboveSplit turns false after topView or at the child
			// holding focusView (itself, its parent or its grandparent), which stays still while
			// the rest move.
			for (int i = 0; i < listContainer.getChildCount(); ++i)
			{
				View child = listContainer.getChildAt(i);

				if (focusView == null ||
						(child != focusView &&
								child != parent &&
								child != grandParent))
				{
					// views above the split slide up, views below it slide down
					float offsetY = aboveSplit ? -finalTopMargin : containerHeight - finalTopMargin;
					// Opening moves from 0 to the offset and closing moves back; with margin 300
					// and container 1000, upper children travel -300 px and lower ones +700 px.
					float beginY = visible ? 0 : offsetY;
					float endY = visible ? offsetY : 0;

					TranslateAnimation translateAnimation =
						new TranslateAnimation(
								0,
								0,
								beginY,
								endY);
					translateAnimation.setDuration(300);
					translateAnimation.setInterpolator(
							new AccelerateDecelerateInterpolator());
					child.startAnimation(translateAnimation);
					// Only topView falls through to end the upper group; other moved children keep
					// the current side.
					if (child != topView)
						continue;
				}
				aboveSplit = false;
			}
		}
		// Without a list, the anchor fades out on open and back in on close.
		if (anchorView != null && listContainer == null)
		{
			float beginFactor = visible ? 1 : 0;
			float endFactor = visible ? 0 : 1;
			AlphaAnimation alphaAnimation = new AlphaAnimation(beginFactor, endFactor);
			alphaAnimation.setDuration(300);
			alphaAnimation.setInterpolator(new LinearInterpolator());
			anchorView.startAnimation(alphaAnimation);
		}
		// Only the animated fraction is read, so this range just drives the timing.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, containerHeight);

		// A width of MATCH_PARENT (-1) flags "no focus view", since getWidth is never negative;
		// width is only animated when growing from a focus view.
		final int focusHeight = focusView == null ? 0 : focusView.getHeight();
		final int height = containerHeight;
		final int width = focusView == null ? ViewGroup.LayoutParams.MATCH_PARENT : focusView.getWidth();
		final int finalWidth = container.getWidth();

		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.setDuration(300);

		final float finalFinalTopMargin = finalTopMargin;
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)panelView.getLayoutParams();
				float ratio = animation.getAnimatedFraction();
				// Closing plays the same path backwards by reversing the fraction.
				if (!visible)
					ratio = 1 - ratio;
				layoutParams.height = (int)Util.lerp(focusHeight, height, ratio);
				// The margin shrinks linearly to 0; a margin of 300 at fraction 0.5 gives 150.
				layoutParams.topMargin = (int)(finalFinalTopMargin * (1 - ratio));
				if (width != ViewGroup.LayoutParams.MATCH_PARENT)
					layoutParams.width = (int)Util.lerp(width, finalWidth, ratio);
				panelView.requestLayout();
			}
		});
		valueAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// reset may already have cleared panelView.
				if (panelView == null)
					return;

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)panelView.getLayoutParams();

				// Whichever way the animation ran, the sizes return to MATCH_PARENT with no
				// margin.
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.topMargin = 0;
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				panelView.requestLayout();
				if (visible)
				{
					if (anchorView != null && !isDetached())
						anchorView.setVisibility(View.GONE);
					if (isDetached() || panelView == null)
						return;

					// runOnShown is posted to run after this layout pass, and the detach check is
					// repeated because dismiss2 can run in between.
					panelView.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									if (isDetached())
										return;

									runOnShown();
								}
							});
				}
				else
				if (panelView.getParent() != null && panelView.getParent() == container)
				{
					// Close steps run only while the panel is still in this container, so they are
					// not repeated once it has been removed.
					container.removeView(panelView);

					if (host != null)
						host.hideFullscreenAfterClose();
					// reset runs before runOnHidden but does not clear onHiddenAction, so the
					// action still runs.
					reset();
					runOnHidden();
				}
			}
		});
		valueAnimator.start();
	}

	/**
	 * Returns the top of focusView (or of topView when focusView is null) relative to the
	 * container, using screen coordinates and capped at containerHeight; it may be negative. The
	 * caller ensures one of the two is set.
	 */
	private int computeBestTop(int containerHeight)
	{
		int focusTop;
		if (focusView != null)
		{
			int[] containerXY = new int[2];
			container.getLocationOnScreen(containerXY);
			int[] focusXY = new int[2];
			focusView.getLocationOnScreen(focusXY);
			int top = focusXY[1] - containerXY[1];
			if (top > containerHeight)
				top = containerHeight;
			focusTop = top;
		}
		else
		{
			int[] containerXY = new int[2];
			container.getLocationOnScreen(containerXY);
			int[] topXY = new int[2];
			topView.getLocationOnScreen(topXY);
			int top = topXY[1] - containerXY[1];
			if (top > containerHeight)
				top = containerHeight;
			focusTop = top;
		}
		return focusTop;
	}

	/**
	 * Runs the pending dismiss action once, then starts the close animation. Clearing activity at
	 * once makes isDetached true, so a posted shown callback is skipped and a second call returns
	 * early.
	 */
	public void dismiss2()
	{
		if (activity == null)
			return;

		if (pendingDismissAction != null)
		{
			pendingDismissAction.run();

			pendingDismissAction = null;
		}
		if (panelView != null && panelView.getParent() != null)
		{

			animateVisibility(false);

			activity = null;
			transition = null;
		}
	}

	/**
	 * Inflates resId with no parent, so the layout params come later from show.
	 */
	protected void inflateContent(int resId, int backdropResid)
	{
		BaseAdActivity.enableSoundFxReqByPref(
				panelView = (ViewGroup)((LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resId, null));
		panelView.setClickable(true); // disable touch event propagation
		setBackdrop(backdropResid);
	}

	public abstract void initViews();

	/**
	 * Drops the host and view references; transition, app and the action runnables are kept.
	 */
	private void reset()
	{
		activity = null;
		host = null;
		panelView = null;
		container = null;
		focusView = null;
		topView = null;
		listContainer = null;
		anchorView = null;
	}

	/**
	 * host must be non-null because activity is read from it. initViews runs last, so it can use
	 * density, app and the views stored here.
	 */
	protected void attach(
			GameDialogs gameDialogs,
			ViewGroup container,
			View anchorView,
			View topView,
			View focusView,
			ViewGroup listContainer)
	{
		host = gameDialogs;
		activity = host.activity;
		this.anchorView = anchorView;
		this.listContainer = listContainer;
		this.container = container;
		this.topView = topView;
		this.focusView = focusView;

		app = GameState.instance;
		density = activity.getResources().getDisplayMetrics().density;

		initViews();
	}

	/**
	 * Default flags for subclasses to override.
	 */
	public boolean isModal()
	{
		return false;
	}

	public boolean isCancelable()
	{
		return true;
	}

	public boolean isDetached()
	{
		return activity == null;
	}

	public boolean isOverlay()
	{
		return false;
	}

	public boolean isAttached()
	{
		return activity != null;
	}

	public boolean isFullscreen()
	{
		return false;
	}

	/**
	 * The field is cleared after the action runs, so an action set from inside it is dropped.
	 */
	public void runOnHidden()
	{
		if (onHiddenAction != null)
		{
			onHiddenAction.run();

			onHiddenAction = null;
		}
	}

	/**
	 * Empty hooks for subclasses; this class never calls them.
	 */
	public void onAttached()
	{
	}

	public void onDetached()
	{
	}

	public void onReset()
	{
	}

	/**
	 * Same once-only rule as runOnHidden.
	 */
	public void runOnShown()
	{
		if (onShownAction != null)
		{
			onShownAction.run();

			onShownAction = null;
		}
	}

	protected void setBackdrop(int backdropResid)
	{
		transition =
				(backdropResid == -1) ?
						null : GameState.getChallengeInfo(backdropResid);
	}

	protected void show(boolean bAnimated)
	{
		// Full-size params pinned to the top centre; when animated, the first frame sets the start
		// size.
		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		container.addView(panelView, layoutParams);
		if (bAnimated)
		{
			animateVisibility(true);
		}
		else
		{
			// Without animation the end state is applied directly, as when the container has no
			// height yet.
			if (anchorView != null)
				anchorView.setVisibility(View.GONE);
			runOnShown();
		}
	}
}
