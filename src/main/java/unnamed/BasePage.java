package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A page of the guild screen (office, quests, shop, ...). GuildScreen.pushPageFull attaches it:
 * screen, activity, density and board are set, onCreate inflates the content with setContent, and
 * the page is added to the holder, growing from the middle when animated. A closed page has no
 * activity (isClosed).
 */
public class BasePage {
    public GuildScreen screen;
    /** The screen under the name the archive's sections use, and the page that drives them. */
    public GuildScreen host;
    public Object controller;
    public CloudSyncActivity activity;
    public BoardState board;
    public float density;
    /** The page's view, inflated by setContent. */
    public ViewGroup root;
    /** The holder the page is shown in. */
    public ViewGroup holder;
    /** The page id given to setContent (header title and icon); -1 for none. */
    public int pageId = -1;
    /** The page's place (header title and icon), from its page id. */
    public EnterAction gridLayout;
    /** Run once, when the page closes. */
    public Runnable callback;
    public boolean animating;

    public void onCreate() {
    }

    public void onLayout() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onRefresh() {
    }

    /** The page was shown or hidden with the guild screen. */
    public void onVisibilityChanged(boolean visible) {
    }

    public void onShow(boolean forward) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean canGoBack() {
        return true;
    }

    public boolean canClose() {
        return true;
    }

    /** The page's list fills what is left of the holder when limited is false. */
    public void adjustListHeight(boolean limited) {
    }

    public final void setContent(int layoutRes, int pageId) {
        this.pageId = pageId;
        gridLayout = pageId > 0 && pageId < BoardState.gridLayouts.length ? BoardState.gridLayouts[pageId] : null;
        root = (ViewGroup) ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(layoutRes, null);
        BaseActivity.enableSoundFxReqByPref(root);
        // The page takes the touches, so they do not reach the screen under it.
        root.setClickable(true);
    }

    public final boolean isClosed() {
        return activity == null;
    }

    public final boolean isBusy() {
        return animating || activity == null;
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final boolean isDetached() {
        return root == null || root.getParent() == null;
    }

    public final void attach(GuildScreen screen, ViewGroup holder) {
        this.screen = screen;
        this.host = screen;
        this.controller = this;
        this.activity = screen.activity;
        this.board = BoardState.instance;
        this.density = screen.density;
        this.holder = holder;
        onCreate();
    }

    /** Adds root to the holder; animated, it grows from the holder's middle to full size. */
    public final void show(boolean animate) {
        if (root == null) {
            // a page that draws into the screen's panel (the tavern) has no view of its own
            onLayout();
            onShow(true);
            return;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        holder.addView(root, lp);
        onLayout();
        if (animate && holder.getHeight() > 0) {
            animate(true);
        } else {
            onShow(true);
        }
    }

    /** Removes the page; onDestroy runs, then the callback. A second call does nothing. */
    public final void close(boolean animate) {
        if (activity == null) {
            return;
        }
        onPause();
        onDestroy();
        if (animate && root != null && root.getParent() != null && holder.getHeight() > 0) {
            animate(false);
        } else {
            detach();
        }
        activity = null;
        Runnable done = callback;
        callback = null;
        if (done != null) {
            done.run();
        }
    }

    private void detach() {
        if (root != null && root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    private void animate(final boolean open) {
        final int height = holder.getHeight();
        animating = true;
        ValueAnimator animator = ValueAnimator.ofInt(0, height);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300L);
        animator.addUpdateListener(new ExpandAnimListener(this, open, 0, height, height / 2, -1, 0));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (open) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.topMargin = 0;
                    root.requestLayout();
                    if (activity != null) {
                        onShow(true);
                    }
                } else {
                    detach();
                }
            }
        });
        animator.start();
    }
}
