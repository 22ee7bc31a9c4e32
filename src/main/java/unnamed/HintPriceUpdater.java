package unnamed;

import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fills in the prices of the two hint packs of the buy-hints dialog once the store knows them; a
 * button with a price is enabled when the delayed enabling (EnableViewsTask) has already run.
 */
public final class HintPriceUpdater implements ReadyCallback {
    public final View view;
    public final View item2;
    public final View item3;
    public final GA game;
    public final AtomicBoolean priced2;
    public final AtomicBoolean enabled;
    public final AtomicBoolean priced3;

    public HintPriceUpdater(View view, View item2, View item3, GA game, AtomicBoolean priced2, AtomicBoolean enabled, AtomicBoolean priced3) {
        this.view = view;
        this.item2 = item2;
        this.item3 = item3;
        this.game = game;
        this.priced2 = priced2;
        this.enabled = enabled;
        this.priced3 = priced3;
    }

    @Override
    public void onReady() {
        if (game.boardView == null) return;
        PurchaseManager pm = UApp.instance.purchases;
        String p2 = pm.getProductPrice("hints_1");
        String p3 = pm.getProductPrice("hints_2");
        if (p2 != null) {
            ((TextView) view.findViewById(R.id.textPrice2)).setText(p2);
            priced2.set(true);
            if (enabled.get()) item2.setEnabled(true);
        }
        if (p3 != null) {
            ((TextView) view.findViewById(R.id.textPrice3)).setText(p3);
            priced3.set(true);
            if (enabled.get()) item3.setEnabled(true);
        }
    }
}
