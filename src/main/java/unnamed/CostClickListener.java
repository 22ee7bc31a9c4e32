package unnamed;

import android.view.View;

/** A cost cell of a guild dialog (GuildClickListener 3: the morph's price): a tap shows the item's tip. */
public final class CostClickListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final View container;
    public final int kind;

    public CostClickListener(BaseActivity activity, View container, int kind) {
        this.activity = activity;
        this.container = container;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Item2) {
            GuildScreen.showItemTip(activity, null, v, container, true, (Item2) v.getTag(), false, false, false, 2);
        }
    }
}
