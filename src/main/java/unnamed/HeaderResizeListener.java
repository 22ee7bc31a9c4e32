/*
 * On each global layout pass, resizes a GuildScreen's header holder and empty scroll view to a
 * height that depends on orientation, then asks the screen to update its scroll hint.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.mimeno.jcross.R;

public final class HeaderResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public int lastHeight;
    public final GuildScreen owner;

    public HeaderResizeListener(GuildScreen guildScreen) {
        owner = guildScreen;
    }

    @Override
    public final void onGlobalLayout() {
        GuildScreen s = owner;
        int w = s.rootView.getWidth();
        int h = s.rootView.getHeight();
        // Skips passes where the root view is not measured yet, and passes where the height
        // matches the last one handled, so the requestLayout calls below don't resize on every
        // pass.
        if (w == 0 || h == 0 || h == lastHeight) return;

        // Wider than tall counts as landscape and picks the compact header height; a square view
        // gets the normal height.
        boolean landscape = (w > h);
        int headerHeight = (int) s.activity.getResources().getDimension(
                landscape ? R.dimen.guild_hdr_height_compact : R.dimen.guild_hdr_height);

        s.headerHolder.getLayoutParams().height = headerHeight;
        s.headerHolder.requestLayout();
        s.emptyScroll.getLayoutParams().height = headerHeight;
        s.emptyScroll.requestLayout();
        this.lastHeight = h;
        s.updateScrollHint();
    }
}
