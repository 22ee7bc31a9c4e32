package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.UApp;

/**
 * Work posted for later: 2 a view whose items were resized lays itself out again (the toolbar);
 * 4 the user earned a rewarded ad's reward (the holder's delegate is the app); 6 an interstitial
 * load failed (the app forgets it); 7 a CustomDialog shown while loading becomes usable (its
 * buttons take clicks).
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((View) target).requestLayout();
                break;
            case 4:
                ((UApp) ((DelegatingHolder) target).delegate).onRewardEarned();
                break;
            case 6: {
                UApp app = (UApp) ((DispatchRunnable) ((MultiTypeHolder) target).target).target;
                app.interstitialLoading = false;
                app.interstitialAd = null;
                break;
            }
            case 7: {
                CustomDialog dialog = (CustomDialog) target;
                dialog.loading = false;
                ViewGroup buttons = dialog.buttonsHolder;
                if (buttons != null) {
                    for (int i = 0; i < buttons.getChildCount(); i++) {
                        buttons.getChildAt(i).setClickable(true);
                    }
                }
                break;
            }
        }
    }
}
