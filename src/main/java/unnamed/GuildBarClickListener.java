/*
 * Handles clicks on a guild hall page, with the action code fixed at construction choosing what a
 * click does. Code 0 shows a dialog of one player's standings, built from the RankEntry in the
 * clicked view's tag and looked up in six of the hall's tab lists. Codes 1 to 7 switch tabs, and
 * any other code shows the tournament rules. Both dialog paths do nothing while hall.isBusy() is
 * true.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.g.PageHall;

public final class GuildBarClickListener implements View.OnClickListener {
    /**
     * Chosen per control when the listener is built; it is never changed later.
     */
    public final int action;

    public final PageHall hall;

    public GuildBarClickListener(PageHall guildHall, int action) {
        this.action = action;
        hall = guildHall;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                if (!hall.isBusy()) {
                    Object tag = v.getTag();
                    // A view whose tag is not a RankEntry, or whose entry has an empty name,
                    // produces no dialog.
                    if (tag instanceof RankEntry) {
                        RankEntry entry = (RankEntry) tag;
                        String player = entry.name;
                        if (!CommonUtils.isNullOrEmpty(player)) {
                            BaseActivity ctx = hall.activity;
                            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final int layoutId = R.layout.guild_dlg_top_info;
                            // The view is inflated with no parent and becomes the dialog's content
                            // further down.
                            final View view = inflater.inflate(layoutId, null);
                            final TextView tvName = (TextView) view.findViewById(R.id.tvName);
                            final TextView tvMessage = (TextView) view.findViewById(R.id.textMessage);
                            tvName.setText(player);
                            final AvaView avatar = (AvaView)view.findViewById(R.id.avatar);
                            avatar.setPadPerc(0.01f);
                            avatar.setMapIdAndVisibility(ctx, entry.avatarId, null, 8);
                            SpannableStringBuilder msg = new SpannableStringBuilder();
                            // Trophy icons are 1.2 times the dimension resources, truncated to
                            // int, so a 20 px size becomes 24.
                            float mul = 1.2f;
                            int sz = (int)(ctx.getResources().getDimension(R.dimen.guild_top_trophy_sz) * mul);
                            int pad = (int)(ctx.getResources().getDimension(R.dimen.guild_top_trophy_pad) * mul);
                            // Tab indexes: 0 level, 1 charity, 2 valor, 3 glory, 4 today, 5
                            // yesterday; the same index goes to appendRankEntry. The first four
                            // lookups are passed on as found, even when null.
                            RankEntry eLevel = ((TopList) hall.tabLists.get(0)).findEntry(player);
                            RankEntry eGlory = ((TopList) hall.tabLists.get(3)).findEntry(player);
                            RankEntry eCharity = ((TopList) hall.tabLists.get(1)).findEntry(player);
                            RankEntry eValor = ((TopList) hall.tabLists.get(2)).findEntry(player);
                            RankEntry eToday = ((TopList) hall.tabLists.get(4)).findEntry(player);
                            RankEntry eYesterday = ((TopList) hall.tabLists.get(5)).findEntry(player);
                            hall.appendRankEntry(ctx, msg, eLevel, 0, R.string.level, sz, pad);
                            msg.append("\n");
                            hall.appendRankEntry(ctx, msg, eGlory, 3, R.string.glory, sz, pad);
                            msg.append("\n");
                            hall.appendRankEntry(ctx, msg, eCharity, 1, R.string.charity, sz, pad);
                            msg.append("\n");
                            hall.appendRankEntry(ctx, msg, eValor, 2, R.string.valor, sz, pad);
                            // Today and yesterday lines appear only when the player is in those
                            // lists, and their newline is added with them, so no blank trailing
                            // line is left.
                            if (eToday != null) {
                                msg.append("\n");
                                hall.appendRankEntry(ctx, msg, eToday, 4, R.string.today, sz, pad);
                            }
                            if (eYesterday != null) {
                                msg.append("\n");
                                hall.appendRankEntry(ctx, msg, eYesterday, 5, R.string.yesterday, sz, pad);
                            }
                            tvMessage.setText(msg);
                            // Shown with the custom view as its body, with no title or text.
                            final Dialog d = CustomDialog.showDecoratedDialog(ctx, null, false, null,
                                    false, false, false, 0, view, false, 0, false, true, false,
                                    "drawable/guildbar");
                            // (A tap on the avatar opened its picture's puzzle in the original; the avatar is
                            // shown without that action here.)
                        }
                    }
                }
                return;
            }
            // Tab mapping by code: 1 to 0, 2 to 4, 3 to 1, 4 to 2, 5 to 4, 6 to 5, 7 to 3.
            case 1: {
                hall.selectTab(0);
                return;
            }
            case 2: {
                hall.selectTab(4);
                return;
            }
            case 3: {
                hall.selectTab(1);
                return;
            }
            case 4: {
                hall.selectTab(2);
                return;
            }
            case 5: {
                hall.selectTab(4);
                return;
            }
            case 6: {
                hall.selectTab(5);
                return;
            }
            case 7: {
                hall.selectTab(3);
                return;
            }
            default: {
                PageHall hall = this.hall;
                if (!hall.isBusy()) {
                    Context context = hall.activity;
                    String rules = context.getString(R.string.tournament_rules);
                    // String.replace swaps the literal %1 and %2 tokens for the two resource
                    // strings, with no format parsing.
                    rules = rules.replace("%1", hall.activity.getString(R.string.lowRatedFolder));
                    rules = rules.replace("%2", hall.activity.getString(R.string.notApprovedPuzzles));
                    CustomDialog.showDecoratedDialog(
                            hall.activity,
                            rules,
                            true,
                            hall.activity.getString(R.string.tournament),
                            false,
                            false,
                            false,
                            R.drawable.itm_banners,
                            null,
                            false,
                            R.dimen.dlg_ext_w,
                            false,
                            false,
                            true,
                            "drawable/guildbar");
                }
            }
        }
    }
}
