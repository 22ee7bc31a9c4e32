package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/** The preview dialog's title holder hides when the dialog is too low to show it beside the picture. */
public final class TitleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View root;
    public final View titleHolder;

    public TitleLayoutListener(View root, View titleHolder) {
        this.root = root;
        this.titleHolder = titleHolder;
    }

    @Override
    public void onGlobalLayout() {
        if (titleHolder == null) return;
        int h = root.getHeight();
        titleHolder.setVisibility(h > 0 && titleHolder.getHeight() > h / 3 ? View.GONE : View.VISIBLE);
    }
}
