package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Once the loot dialog is laid out, scrolls its content so the block to show (the mosaic, the expedition, the
 * cards) is in view; runs once.
 */
public final class LootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GuildLootDialog dialog;
    public final boolean toMosaic;

    public LootLayoutListener(GuildLootDialog dialog, boolean toMosaic) {
        this.dialog = dialog;
        this.toMosaic = toMosaic;
    }

    @Override
    public void onGlobalLayout() {
        if (dialog.contentLayout == null) {
            return;
        }
        dialog.contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        View scroll = dialog.contentLayout.findViewById(com.mimeno.jcross.R.id.scroll);
        View target = toMosaic ? dialog.mosaicHolder : null;
        if (scroll != null && target != null && target.getVisibility() == View.VISIBLE) {
            scroll.scrollTo(0, target.getTop());
        }
    }
}
