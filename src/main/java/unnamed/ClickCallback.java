package unnamed;

import android.view.View;

import com.mimeno.jcross.UApp;

/**
 * A click on an achievement of the statistics dialog (kind 28) shows how far it is.
 */
public final class ClickCallback implements View.OnClickListener {
    public final int kind;
    public final AchievementListAdapter adapter;

    public ClickCallback(int kind, AchievementListAdapter adapter) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Achievement) {
            Achievement a = (Achievement) tag;
            String text = a.title + (a.target != 0 ? UApp.separator(true) + a.progress + " / " + a.target : "");
            UApp.showToast(adapter.context, text, false);
        }
    }
}
