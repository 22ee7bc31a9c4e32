package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * A click on an unlocked achievement of the statistics dialog (kind 28) opens a dialog with its
 * enlarged row. (Moved from com.mimeno.jcross.StatsDialog's AchievementAdapter.clickListener.)
 */
public final class ClickCallback implements View.OnClickListener {
    public final int kind;
    public final AchievementListAdapter adapter;

    public ClickCallback(int kind, AchievementListAdapter adapter) {
        this.kind = kind;
        this.adapter = adapter;
    }

    // opens a dialog with the enlarged row of the achievement attached as the view's tag
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof Achievement)) {
            return; // not clickable or no achievement to open
        }
        Achievement ach = (Achievement)tag;

        // create empty dialog without dimmed background
        Context context = adapter.context;
        final Dialog dialog = new Dialog(context);
        DialogUtil.styleDialog(dialog, true);
        DialogUtil.clearDimBehind(dialog);

        // get root view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.achievement_dialog, null);
        ViewGroup templ = (ViewGroup)root.findViewById(R.id.achievementContainer);
        UApp.applyToolbarBackgrounds(templ, false);

        // create individual row view
        View rView = AchievementListAdapter.createRowView(context, ach, true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // remove the row padding
        rView.setPadding(0, 0, 0, 0);

        // add row view to root view
        templ.addView(rView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));

        BaseAdActivity.enableSoundFxReqByPref(root);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
