package unnamed;

import android.text.SpannableStringBuilder;
import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * The guild screen's buttons (HttpTask case 1): 0 learn skills, 1 info, 2 leave the guild,
 * 5 and 6 the mosaic arrows, 7 a mosaic, 8 fold the level header, 9 the map card, 14 the header
 * (fold the shortcuts), 15 back, 16 change class.
 */
public final class GuildScreenClickListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final int action;

    public GuildScreenClickListener(GuildScreen screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        GuildScreen s = screen;
        CloudSyncActivity activity = s.activity;
        if (activity == null || !s.isTooSoon(this, true)) {
            return;
        }
        switch (action) {
            case 0:
                new ComponentHolder().showClassesDialog(activity, s.boardState.boosters, s,
                        new TaskRunnable2(24, new GuildHolder(s)));
                break;
            case 1: {
                SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.guild_info));
                SpanTextUtils.applyMarkup(activity, ssb);
                CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0, null, false,
                        R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
                break;
            }
            case 2:
                GuildScreen.showYesNoDialog(activity, activity.getString(R.string.leave_guild_confirm), 0, true,
                        new TaskRunnable2(25, new GuildHolder(s)));
                break;
            case 5:
                s.scrollMosaic(-1);
                break;
            case 6:
                s.scrollMosaic(1);
                break;
            case 7:
                s.refresh(true, false, true, false);
                break;
            case 8: {
                boolean collapse = !UApp.settings.getBoolean("GU_COLLAPSE_LVL", false);
                UApp.settings.putBoolean("GU_COLLAPSE_LVL", collapse);
                s.collapseLevelImage.setImageResource(collapse ? R.drawable.ic_gu_expand : R.drawable.ic_gu_collapse);
                s.setTitleVisible(!collapse);
                break;
            }
            case 9:
                s.toggleMap(true);
                break;
            case 14: {
                boolean collapse = !UApp.settings.getBoolean("GU_COLLAPSE_SHORTCUTS", false);
                UApp.settings.putBoolean("GU_COLLAPSE_SHORTCUTS", collapse);
                s.updateShortcutVisibility(false);
                break;
            }
            case 15:
                s.onBackPressed();
                break;
            case 16:
                new ComponentHolder().showClassesDialog(activity, s.boardState.advancedSkills, s,
                        new SwitchRunnable(0, new GuildHolder(s)));
                break;
            default:
                break;
        }
    }
}
