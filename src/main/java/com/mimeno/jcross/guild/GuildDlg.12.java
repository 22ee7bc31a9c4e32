package com.mimeno.jcross.guild;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.jcross.Backgrounds;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.PageController;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.ObservableScrollView;
import java.util.HashMap;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
    public LayoutInflater inflater;
    public DialogOvr dlg;
    private Guild guild;
    private View contentView;
    private int arrowCount;
    private ImageView iconView;
    private TextView titleView;
    private View headerView;
    private View bottomView;

    private ViewGroup buildingContainer;
    GameEvents.ActionListener pageHost;
    Backgrounds.Panel bgDrawable;
    PageController pageController;
    private ItemAdapter adapter;
    private View buttonBar;
    private View headerView3;
    private View bottomBar;
    private HorizontalScrollView scrollView;
    private ViewGroup bodyContainer2;
    private RelativeLayout rootLayout2;
    private ObservableScrollView scrollView2;
    private View depositBadge;
    private HashMap cachedViews;
    private ValueAnimator valueAnimator = null;


    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(false);
        }
    };
    private boolean refreshPending2;
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable onCancel;
    private Runnable onClose;
    boolean busy;

    private View.OnClickListener fastClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clicks are ignored while busy. Map mode toggles only when checkFastClick passes.
            if (busy) return;

            if (checkFastClick(GuildDlg.this)) {
                toggleMapMode(true);
            }
        }
    };


    static class BuildingRow {
        ProgrBarrel barrel;
        ProgrBarRRect progressBar;
        TextView nameText;
        TextView levelText;
        TextView countText;
        View actionButton;
        int selectedIndex = -1;
        int iconId = 0;

        View badgeView;
        LinearLayout container;
    }


    public static class ProjectsPage extends GuildPage {
        ObjectAnimator spinAnimator;
        private int goldColor;
        private int normalColor;
        ProgrBarCircle progressCircle;
        View rotorView;
        ViewGroup investContainer;
        TextView goldText;
        TextView progressText;
        TextView timeText;
        TextView stateButton;
        View investBlock;

        int stateIndex = -1;

        private Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        };

        /**
         * context may be null here, so the handler is touched only when it exists.
         */
        private void cancelTick() {
            if (context != null)
                context.getHandler().removeCallbacks(tickRunnable);
        }

        private View.OnClickListener investClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClosed()) return;
                if (!dialog.checkFastClick(ProjectsPage.this)) return;

                // The tag is the ITEM_REWARDS index set in getInvestItemView. Views without an
                // Integer tag are ignored.
                final Object tag = v.getTag();
                if (!(tag instanceof Integer))
                    return;

                final int item = (Integer) tag;

                new ProjectInvestDlg().show(context, dialog, item, reloadRunnable);
            }
        };

        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // This runs after the projects dialog closes. It rebuilds the skill row, updates
                // the timer and scrolls back to the top.
                if (isClosed()) return;

                refreshSkill();
                updateTimer();

                ((ScrollView)pageView.findViewById(R.id.projects_scroll)).smoothScrollTo(0, 0);
            }
        };

        private Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                // This runs after an investment. It updates the existing invest rows in place
                // instead of rebuilding them.
                if (isClosed()) return;

                refreshInvestItems(false);
                updateProgressText();
                updateTimer();
            }
        };

        @Override
        public void close() {
            // The tick is removed and the rotation ended so that no callback updates views after
            // the page closes. This relies on prepare having created spinAnimator.
            cancelTick();
            spinAnimator.end();

            super.close();
        }

        private void refreshProjects() {
            final ViewGroup container = (ViewGroup) pageView.findViewById(R.id.projects_list);
            container.removeAllViews();

            ProjsDlg.populateProjects(context, true, false, true, container, dialog, null, null,
                    null);

            // The title and list stay hidden when populateProjects adds no rows.
            final boolean hasElements = container.getChildCount() > 0;

            pageView.findViewById(R.id.projects_title).setVisibility(hasElements ? View.VISIBLE : View.GONE);
            container.setVisibility(hasElements ? View.VISIBLE : View.GONE);
        }

        private void refreshSkill() {
            if (isClosed()) return;

            final Guild.SKILL p = Guild.inst.getSelectedProject();

            View lbl = pageView.findViewById(R.id.skill_title);
            ViewGroup container = (ViewGroup) pageView.findViewById(R.id.skill_list);

            // The skill section is hidden while no project is selected.
            lbl.setVisibility(p != null ? View.VISIBLE : View.GONE);
            container.setVisibility(p != null ? View.VISIBLE : View.GONE);

            container.removeAllViews();

            if (p != null)
                ProjsDlg.addSkillRow(context, true, p, container, dialog);
        }

        /**
         * With init false, investContainer must already hold one row per ITEM_REWARDS entry, in
         * order.
         */
        private void refreshInvestItems(boolean init) {
            if (isClosed()) return;

            if (init) {
                investContainer.removeAllViews();

                for (int i=0; i < Guild.ITEM_REWARDS.length; ++i) {
                    final View rowView = getInvestItemView(i, null, false);
                    investContainer.addView(rowView);
                }

            } else { // update, no removing/adding
                for (int i=0; i < Guild.ITEM_REWARDS.length; ++i) {
                    getInvestItemView(i, (ViewGroup) investContainer.getChildAt(i), true);
                }
            }
        }

        public View getInvestItemView(final int index, View view, boolean skipIfDone) {
            boolean isNew = false;
            if (view == null) {
                isNew = true;
                view = dialog.inflater.inflate(R.layout.list_item_projinv0, null);
                BaseActivity.enableFtSmoothing(view, UApp.instance.ftSmoothing);
            } else {
                // A reused row ends any pending drawable state transitions, so it does not replay
                // press or selection animations.
                view.jumpDrawablesToCurrentState();
            }

            final Guild.RRES pair = Guild.ITEM_REWARDS[index];
            final Guild.ITM_DESC descr = Guild.itmDescMap.get(pair.itemId);

            final ToolbarItem iconView = (ToolbarItem) view.findViewById(R.id.item_icon);
            final TextView countView = (TextView) view.findViewById(R.id.item_amount);

            if (isNew) {
                GuildDlg.styleToolbarItemLayout(context, iconView, density, false,false,0, false, true,
                        false);
                iconView.setClickable(false);
                countView.setTypeface(UApp.instance.getDigitsTypeface(context));
            }

            final int cur = Guild.inst.inventory.getItemCount(pair.itemId);
            final int total = cur + Guild.inst.deposit.getItemCount(pair.itemId);
            final int limit = Guild.inst.getItemLimit(descr);
            // When the inventory holds at least the amount this reward needs, the label color
            // depends on whether inventory plus deposit has reached 90% of the item limit;
            // otherwise a third color is used. For example, a limit of 200 gives a threshold of
            // 180.
            final int fillColor = (cur >= pair.getAmount()) ? (total >= (limit * 90 / 100) ? 0xFF683818 : 0XFF202020) : 0xFF840000;
            iconView.setLabelColor(0, fillColor, true);
            iconView.setLabelText(0, String.valueOf(cur));
            iconView.setLabelProgress(0, total, limit);

            // Reused rows only get their labels refreshed here. Icon, name, amount and the click
            // tag are set only when the row is first created, or when skipIfDone is false.
            if (!isNew && skipIfDone)
                return view;

            final View btn = view.findViewById(R.id.invest_button);
            TextView nameText = (TextView) view.findViewById(R.id.item_name);

            iconView.setImageResource(descr.icoId);
            nameText.setText(descr.getName(context, true));
            countView.setText(String.valueOf(pair.getAmount()));

            btn.setTag(Integer.valueOf(index));
            btn.setOnClickListener(investClickListener);


            return view;
        }


        private void updateGoldText() {
            final int gold = Guild.inst.getProjectLevelSum();

            SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(gold));
            sb.setSpan(new Spanut.OutlineSpan(6.0f*density, goldColor, true), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            goldText.setText(sb);
        }

        private void updateProgressText() {
            final int a = Guild.inst.getProgressMax();
            SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(Guild.inst.getProgress()) + "/" + String.valueOf(a));
            sb.setSpan(new Spanut.OutlineSpan(6.0f * density, normalColor, true), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setText(sb);

            // This scales the progress to the circle's 0..10000 range set in prepare. For example,
            // 30/120 gives 2500. getProgressMax must not be zero, and the product is done in int.
            final int p10000 = Guild.inst.getProgress() * 10000 / a;
            progressCircle.setProgr2(p10000);
        }

        private void updateTimer() {
            if (isClosed()) return;

            final boolean isActive = Guild.inst.isProjectRunning();

            if (isActive) {
                Guild.inst.updateProjectTimer();
            }

            final int time = Guild.inst.getProjectTime();
            SpannableStringBuilder sb = new SpannableStringBuilder(GuildDlg.formatHourMinSecMS(time));
            sb.setSpan(new Spanut.OutlineSpan(5.0f*density, goldColor, true).altStyle(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeText.setText(sb);

            // A total of 0 shows empty, and projectDone == -1 shows full. Otherwise the long
            // multiply keeps done*10000 from overflowing. For example, 450 done of 1800 gives
            // 2500.
            final int percentage = Guild.inst.projectTotal==0 ? 0 :
                    (Guild.inst.projectDone==-1 ? 10000 : (int)((long)Guild.inst.projectDone * 10000 / Guild.inst.projectTotal) );

            progressCircle.updateProgr(true, false, percentage);

            updateStateLabel();


            // Removing the pending tick before posting a new one keeps at most one tickRunnable
            // queued, however often updateTimer is called.
            cancelTick(); // free last one timer in handler queue

            if (Guild.inst.isProjectRunning()) {
                // The timer re-runs itself just under once per second while the project runs. It
                // stops when the project stops, on pause, or on close.
                context.getHandler().postDelayed(tickRunnable, 990);

                // Starting a running animator again would restart it from 0 degrees, so a paused
                // one is resumed instead.
                if (!spinAnimator.isStarted()) {
                    spinAnimator.start();
                } else {
                    if (spinAnimator.isPaused())
                        spinAnimator.resume();
                }
            } else {
                if (spinAnimator.isStarted() && !spinAnimator.isPaused())
                    spinAnimator.pause();
            }
        }

        private void updateStateLabel() {
            final Guild.SKILL project = Guild.inst.getSelectedProject();
            // State codes: 0 no project selected, 1 not started, 2 not funded, 3 running, 4 ready
            // to collect.
            final int newState =
                    project == null ? 0 : (!Guild.inst.isProjectStarted() ? 1 :
                    (!Guild.inst.isProjectFunded() ? 2 : (Guild.inst.isProjectReady() ? 4 : 3)));

            // The initial -1 matches no state, so the first call always sets the label and the
            // invest block.
            if (stateIndex == newState)
                return;

            stateIndex = newState;

            if (stateIndex == 4) {
                stateButton.setText(StringIds.collect);
                stateButton.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.collect, 0, 0, 0);
            } else {
                stateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                stateButton.setText(stateIndex == 0 ? StringIds.select_project : StringIds.projects);
            }

            // The invest list is shown only while a project is selected and not yet funded.
            final boolean showinv = Util.isAnyOf(stateIndex, 1, 2);
            investBlock.setVisibility(!showinv ? View.GONE : View.VISIBLE);
        }
        @Override
        public void onPause() {
            // Pausing stops the tick and the spin. onResume restarts both through updateTimer when
            // a project is running.
            cancelTick();
            spinAnimator.pause();
        }

        @Override
        public void onResume() {
            updateTimer();
        }

        @Override
        public void prepare() {
            final Resources res = context.getResources();
            goldColor = res.getColor(ColorRes.gold);
            normalColor = res.getColor(ColorRes.normal);

            inflate2(R.layout.page_projects, 11);

            progressCircle = (ProgrBarCircle) pageView.findViewById(R.id.progress_circle);
            GuildDlg.initProgrLvl(context, progressCircle, 6, 0xFF30A820, 0);
            progressCircle.backColor = 0XFF404040;
            progressCircle.progr2Color = 0xFF287820;
            progressCircle.progr3Color = 0xFF606060;
            // This must match the 0..10000 scale used by updateProgressText and updateTimer.
            progressCircle.setProgrMax(10000);
            progressCircle.setProgr3(3334);

            rotorView = pageView.findViewById(R.id.rotor);
            // One full turn every 30 seconds, repeated without end at a constant speed.
            spinAnimator = ObjectAnimator.ofFloat(rotorView, "rotation", 0.0f, 360.0f);
            spinAnimator.setDuration(30000);
            spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());

            goldText = (TextView) pageView.findViewById(R.id.gold_text);
            progressText = (TextView) pageView.findViewById(R.id.progress_text);
            timeText = (TextView) pageView.findViewById(R.id.time_text);
            goldText.setTypeface(UApp.instance.getDigitsTypeface(context));
            progressText.setTypeface(UApp.instance.getDigitsTypeface(context));
            timeText.setTypeface(UApp.instance.getDigitsTypeface(context));

            investBlock = pageView.findViewById(R.id.invest_block);
            investContainer = (ViewGroup) pageView.findViewById(R.id.invest_list);

            stateButton = (TextView) pageView.findViewById(R.id.state_button);

            // Every view and the animator used by updateTimer and updateStateLabel must be
            // assigned before this call.
            updateTimer();
            updateGoldText();
            // The initial build creates one child per ITEM_REWARDS entry. Later non-init refreshes
            // index children by that same order.
            refreshInvestItems(true);
            updateProgressText();
            refreshSkill();
            refreshProjects();


            dialog.preloadShortSound(SoundIds.collect);

            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClosed()) return;
                    if (!dialog.checkFastClick(ProjectsPage.this)) return;

                    // A ready project is collected and every section is refreshed. In any other
                    // state, the button opens the projects dialog.
                    if (Guild.inst.isProjectReady()) {
                        final boolean collected = Guild.inst.collectProject(context);

                        updateTimer();
                        updateGoldText();
                        updateProgressText();
                        refreshSkill();
                        refreshProjects();

                        // The sound plays only when collectProject reports success. The views are
                        // refreshed either way.
                        if (collected)
                            dialog.playShortSound(SoundIds.collect);

                    } else {
                        new ProjsDlg().show(context, dialog, refreshRunnable);
                    }
                }
            });
        }
    }

    public static class DepositDlg {
        private BaseActivity activity;
        private int maxAmount;
        private int depositAmount;
        private Guild.ITM_DESC itemDesc;
        private TextView depositText;
        private TextView totalText;

        /**
         * Caps n at maxAmount. Below the cap, n is rounded down to a step of 100 when maxAmount >=
         * 500, 10 when >= 50, and 1 otherwise. The cap itself is always reachable. For example,
         * with a max of 730, 467 becomes 400 and 730 stays 730.
         */
        private int clampAmount(int n) {
            if (n > maxAmount)
                n = maxAmount;

            int step = 1;
            if (n < maxAmount) {

                if (maxAmount >= 500)
                    step = 100;
                else if (maxAmount >= 50) {
                    step = 10;
                }

                if (step > 1)
                    n = Math.max((n / step) * step, 0);
            }
            return n;
        }

        private void refreshLabels() {
            // maxAmount is the item's total, so the two labels split it between what stays in
            // inventory and what goes to deposit.
            depositText.setText(String.valueOf(maxAmount - depositAmount));
            totalText.setText(String.valueOf(depositAmount));
        }


        public void show(final BaseActivity activity_, final GuildDlg owner, final int id, final Runnable onDone) {
            activity = activity_;

            itemDesc = Guild.itmDescMap.get(id);
            maxAmount = Guild.inst.getItemTotal(itemDesc.id);
            // With none of the item, no dialog is shown and onDone never runs.
            if (maxAmount <= 0) {
                return;
            }

            depositAmount = Guild.inst.deposit.getItemCount(itemDesc.id);

            final Dialog dialog = new Dialog(activity);

            DialogUtil.setupDialog(dialog, true);

            View rootView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dlg_deposit, null);

            UApp.setupDialogView(rootView, false);

            BaseActivity.enableSoundFxReqByPref(rootView);


            TextView nameText = (TextView) rootView.findViewById(R.id.item_name);
            nameText.setText(itemDesc.getName(activity, false));


            TextView capacityText = (TextView)rootView.findViewById(R.id.capacity_text);
            final int globalLimit = Guild.inst.getItemLimit(itemDesc);
            String capacityString = "("+maxAmount+" / "+globalLimit+")";

            SpannableStringBuilder sb = new SpannableStringBuilder(capacityString);
            sb.setSpan(new Spanut.TypefaceSpanComp(UApp.instance.getDigitsTypeface(activity)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // At or above the limit one color is used, and from 90% of the limit another. For
            // example, a limit of 200 gives 180.
            if (maxAmount >= globalLimit)
                sb.setSpan(new ForegroundColorSpan(0xFF840000), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (maxAmount >= (globalLimit * 90 / 100))
                sb.setSpan(new ForegroundColorSpan(0xFF683818), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            capacityText.setText(sb);


            ToolbarItem fromItem = (ToolbarItem) rootView.findViewById(R.id.inventory_item);
            ToolbarItem toItem = (ToolbarItem) rootView.findViewById(R.id.deposit_item);
            depositText = (TextView) rootView.findViewById(R.id.inventory_count);
            totalText = (TextView) rootView.findViewById(R.id.deposit_count);

            fromItem.setImageResource(itemDesc.icoId);
            fromItem.setClickable(false);
            toItem.setImageResource(itemDesc.icoId);
            toItem.setClickable(false);

            SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
            seekBar.setMax(maxAmount);
            seekBar.setProgress(depositAmount);
            refreshLabels();

            seekBar.setThumb(activity.getResources().getDrawable(itemDesc.icoId));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only depositAmount is snapped to the step. The bar's own position is left as
                    // dragged.
                    int da = clampAmount(progress);
                    if (depositAmount != da) {
                        depositAmount = da;
                        refreshLabels();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The sound is loaded before the dialog shows, so it is ready when OK plays it.
            owner.preloadShortSound(SoundIds.deposit);

            rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the deposit is applied. If setDeposit fails, onDone
                    // and the sound are skipped.
                    dialog.dismiss();

                    final boolean ok = Guild.inst.setDeposit(itemDesc.id, depositAmount);
                    if (!ok) return;

                    if (onDone != null)
                        onDone.run();

                    owner.playShortSound(SoundIds.deposit);
                }
            });

            rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            // This is paired with onDialogDismiss in the dismiss listener, which runs for OK,
            // Cancel and any other dismissal.
            UApp.instance.onDialogShow(activity);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    UApp.instance.onDialogDismiss();
                }
            });

            dialog.setContentView(rootView);

            dialog.show();
        }


    }


    abstract static class BuildingAction {
        public abstract void onBuildingResult(boolean built, Guild.Building buildInfo,  Guild.Tally lastTally);
    }

    private static LinearLayout sharedRowLayout;



}
