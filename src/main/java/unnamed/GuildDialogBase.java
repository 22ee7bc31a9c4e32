package unnamed;

import android.view.View;

/**
 * What the guild's item dialogs share (GuildProdDialog): the activity and guild screen they show over, their root
 * view, and the listener of their resource views (a tap shows the item's tip; the views carry the Item2 as tag).
 */
public abstract class GuildDialogBase {
    public BaseActivity activity;
    public GuildScreen screen;
    public View root;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Item2 && activity != null) {
                GuildScreen.showItemTip(activity, screen, v, root, false, (Item2) v.getTag(), true, false, false, 0);
            }
        }
    };
}
