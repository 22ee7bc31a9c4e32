package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.LimitedLinearLayout;

/**
 * The guild's skills (and classes) dialog: one row per skill with its level, description, the next level's price
 * and a learn button (Booster.learn). When it closes, onDone runs. (ComponentHolder.showClassesDialog of the original
 * is the same dialog on another model — requirements tables, BonusValue icons — that does not survive; this one is
 * written on the Booster model: price costFor(level + 1) of costItemId.)
 */
public final class SkillsDialog {
    public CloudSyncActivity activity;
    public GuildScreen screen;
    public Booster[] skills;
    public Runnable onDone;
    public Dialog dialog;
    public LimitedLinearLayout layout;

    public final void show(CloudSyncActivity activity, Booster[] skills, GuildScreen screen, Runnable onDone) {
        this.activity = activity;
        this.skills = skills;
        this.screen = screen;
        this.onDone = onDone;
        dialog = new Dialog(activity);
        CustomDialog.setupDialog(dialog, true, true);
        layout = (LimitedLinearLayout) screen.inflater.inflate(R.layout.guild_dlg_classes, null);
        UApp.setupLayout(layout, false);
        CustomDialog.limitHeight(activity, layout);
        ((TextView) layout.findViewById(R.id.tvName)).setText(R.string.skills);
        boolean canLearn = bindRows(true);
        UApp.instance.onDialogOpened(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                UApp.instance.onDialogDismissed();
                if (SkillsDialog.this.onDone != null) {
                    SkillsDialog.this.onDone.run();
                }
            }
        });
        BaseActivity.enableSoundFxReqByPref(layout);
        dialog.setContentView(layout);
        dialog.show();
        if (canLearn) {
            screen.playSound(R.raw.combat, false);
        }
    }

    /** Fills (or refreshes) the rows; returns whether some skill can be learned now. */
    public final boolean bindRows(boolean addViews) {
        ViewGroup holder = (ViewGroup) layout.findViewById(R.id.classesHolder);
        boolean available = false;
        for (int i = 0; i < skills.length; i++) {
            final Booster b = skills[i];
            View row;
            if (addViews) {
                row = screen.inflater.inflate(R.layout.guild_itm_class_skill, null);
                row.setTag(i);
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.addView(row, lp);
                lp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
                lp.leftMargin = lp.rightMargin = (int) (screen.density * 10.0F);
                if (i > 0) {
                    lp.topMargin = (int) activity.getResources().getDimension(R.dimen.guild_cat_sep_sz);
                }
            } else {
                row = holder.findViewWithTag(i);
                if (row == null) {
                    continue;
                }
            }
            ((TextView) row.findViewById(R.id.title)).setText(activity.getString(b.nameRes) + "\n(" + b.level + "/" + b.maxLevel + ")");
            TextView desc = (TextView) row.findViewById(R.id.desc);
            SpannableStringBuilder sb = b.buildDescription(activity, false);
            desc.setText(sb);
            desc.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
            boolean maxed = b.level >= b.maxLevel;
            TextView costText = (TextView) row.findViewById(R.id.tvCostReqLvl);
            ViewGroup costHolder = (ViewGroup) row.findViewById(R.id.costHolder);
            TextView learn = (TextView) row.findViewById(R.id.btnLearn);
            costText.setVisibility(maxed ? View.GONE : View.VISIBLE);
            costHolder.setVisibility(maxed ? View.GONE : View.VISIBLE);
            learn.setVisibility(maxed ? View.GONE : View.VISIBLE);
            if (!maxed) {
                costText.setText(R.string.cost);
                costHolder.removeAllViews();
                int price = b.costFor(b.level + 1);
                int held = BoardState.instance.inventory.count(b.costItemId);
                Item2 item = (Item2) BoardState.itemsById.get(b.costItemId);
                GuildScreen.addCostView(activity, screen.inflater, costHolder, item == null ? 0 : item.sortOrder, price,
                        held >= price ? -1 : held, false, held < price);
                learn.setEnabled(held >= price);
                if (held >= price) {
                    available = true;
                    learn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (b.learn()) {
                                screen.playSound(R.raw.learn, true);
                                BoardState.instance.persist();
                                bindRows(false);
                            }
                        }
                    });
                }
            }
        }
        return available;
    }
}
