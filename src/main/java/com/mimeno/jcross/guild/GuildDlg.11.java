package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.BaseDialog;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RatingBar;
import com.mimeno.views.RealViewSwitcher;
import com.mimeno.views.TypeWriteTextView;

public class GuildDlg extends BaseActivity.DlgFrag implements DialogHost.Listener {
    private static long lastClickTime;
    private View rootView;
    private int arrowCount;
    private HorizontalScrollView scrollView;
    private LinearLayout contentLayout;
    private View headerView;
    private View headerView3;
    private ImageView iconView3;
    boolean busy;
    private String guildName;
    private TextView statusView;
    private View emptyView;
    private View bottomView;
    private View bottomBar;
    BaseDialog bgDrawable;
    private View depositBadge;
    public DialogOvr dlg;
    private RealViewSwitcher mosaicSwitcher;
    private Guild guild;
    boolean refreshPending;
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable pendingAction;
    private Runnable onCancel;
    GameEvents.ActionListener pageHost;
    RelativeLayout rootLayout2;
    private ObservableScrollView scrollView2;
    private View contentView;
    Runnable hideAction;
    private ViewGroup bodyContainer;
    private ViewGroup bodyContainer2;
    private TextView titleView;
    private ImageView iconView;
    private Runnable refreshAllTask = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            mapView.invalidate();
        }
    };
    private BuildingListener buildingListener = new BuildingListener() {
        @Override
        public void onBuildingChanged(Guild.Building building, int index, boolean changed) {
            updateBuildingViews(false);
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            refreshAfterLoot();
        }
    };

    abstract static class BuildingAction {
        public abstract void onBuildingResult(boolean needDraw, Guild.Building building, Guild.Tally indicated);
    }

    public static class ExpeditionPage extends GuildPage
    {
        /**
         * This field is static, so a message set here is shared by all ExpeditionPage instances
         * until one refresh consumes it.
         */
        static int pendingMessageResId;
        private CorrectGridView iconGrid;
        private GuildAdapter inventoryAdapter;
        private int messageResId;
        private String messageText;
        private ScrollView scrollPane;
        private ViewGroup progressGroup;
        private ViewGroup buildingGroup;
        private TextView descView;
        private GuildTreasureMapView treasureMap;
        private RatingBar difficultyBar;
        private TypeWriteTextView typeWriteView;
        private TextView detailView;
        private DialogUtil.ItemPopup popup;

        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are ignored once the page is closed, while an item popup is already open,
                // or when they come too soon after the previous click.
                if (isClosed() || popup != null || !dialog.checkFastClick(ExpeditionPage.this)) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof Guild.Item)) {
                    return;
                }
                final Guild.Item item = (Guild.Item)tag;
                Guild.ITM_DESC desc = item.desc;
                int kind = desc.kind;
                if (kind == 11) {
                    // The grid is locked while the expedition dialog is open.
                    inventoryAdapter.setLocked(true);
                    inventoryAdapter.notifyDataSetChanged();
                    showItemDialog(item);
                }
                else if (kind == 12) {
                    // find the hand-craft recipe whose first cost is this item
                    Guild.BuildRequirement reqBuild = null;
                    // The first recipe whose first cost is this item wins. Every recipe must have
                    // at least one resource cost, or the [0] index throws.
                    for (Guild.BuildRequirement r : Guild.CRAFT_RECIPES) {
                        if (r.resourceCosts[0].itemId == item.desc.id) {
                            reqBuild = r;
                            break;
                        }
                    }
                    // With no matching recipe the tap does nothing and the grid stays unlocked.
                    if (reqBuild != null) {
                        inventoryAdapter.setLocked(true);
                        inventoryAdapter.notifyDataSetChanged();
                        (new CraftByHandsDlg()).show(context, dialog, reqBuild, false, false, null, null, new Runnable() {
                            @Override
                            public void run() {
                                // The craft dialog can finish after the page has closed. A null
                                // context marks that case, so no views are touched.
                                if (context == null) {
                                    return;
                                }
                                // Unlocks the grid that was locked before the craft dialog opened.
                                inventoryAdapter.setLocked(false);
                                inventoryAdapter.notifyDataSetChanged();
                                setMessageText(context.getString(StringIds.crafted_msg));
                                if (dialog != null) {
                                    dialog.scheduleChapterPage(false, true, false);
                                }
                            }
                        });
                    }
                }
                else if (kind == 5) {
                    Guild inst = Guild.inst;
                    // Java binds && tighter than ||, so this popup opens for two separate cases:
                    // item 47 while a quest is running and wide mode is not yet active, or item 46
                    // while the crafting level can still be raised.
                    if (inst.activeQuest != null && desc.id == 47 && !inst.isWideActive()
                            || item.desc.id == 46 && !Guild.inst.isCraftLevelMax() && Guild.inst.canRaiseCraftLevel())
                    {
                        RelativeLayout root = (RelativeLayout)pageView.findViewById(ViewIds.page_root);
                        SpannableStringBuilder hint = item.desc.getDescStr(context, true, false, false);
                        popup = new DialogUtil.ItemPopup(root, hint);
                        popup.setTextColor(0xffffffff);
                        int ssize = (int)context.getResources().getDimension(DimenRes.popup_icon_size);
                        popup.setIcon(item.desc.icoId, ssize, ssize, Gravity.CENTER);
                        popup.offsetX = 8;

                        dialog.preloadShortSound(SoundIds.sound_artifact);
                        View cancelButton = popup.addButton(DrawableRes.btn_cancel, null);
                        View okButton = popup.addButton(DrawableRes.btn_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Message, icons and sound change only when the artifact was
                                // actually used. Artifacts other than 46 and 47 refresh without a
                                // message.
                                if (Guild.inst.useArtifact(item.desc.id)) {
                                    int msg = 0;
                                    if (item.desc.id == 46) {
                                        msg = StringIds.craft_boost_used_msg;
                                    }
                                    else if (item.desc.id == 47) {
                                        msg = StringIds.wide_mode_used_msg;
                                    }

                                    if (msg != 0) {
                                        setMessageResId(msg);
                                    }
                                    refreshIcons();
                                    inventoryAdapter.notifyDataSetChanged();
                                    scrollPane.smoothScrollTo(0, 0);
                                    dialog.playShortSound(SoundIds.sound_artifact);
                                }
                            }
                        });
                        popup.setBackground(instRoundRectGradient(context));
                        cancelButton.setBackgroundResource(DrawableRes.btn_bg);
                        okButton.setBackgroundResource(DrawableRes.btn_bg);
                        // Ok-button padding becomes 1.4 times its top padding on all sides. For
                        // example, a top padding of 10 gives 14 on each side.
                        int inf = (int)((float) okButton.getPaddingTop()*1.4f);
                        okButton.setPadding(inf, inf, inf, inf);

                        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Clearing popup here is what re-allows item taps, because onClick
                                // returns early while popup is non-null.
                                popup = null;
                            }
                        });
                        popup.show();
                    }
                    else {
                        // Items that qualify for neither case only get a read-only tip.
                        showItemTip(false, context, dialog, view, dialog.rootLayout2, false, item.desc, false,false, null, false, null, null, 0 , null, 0, false, null);
                    }
                }
            }
        };

        private void refreshView(boolean startup)
        {
            final boolean travel = Guild.inst.hasActiveTask();
            treasureMap.setStarted(travel);

            difficultyBar.setVisibility(travel ? View.VISIBLE : View.GONE);
            if (travel) {
                progressGroup.setVisibility(View.VISIBLE);

                int i = 0;
                int sumCur = 0;
                int sumMax = 0;
                // Stages before stageIndex count their full goal, the current stage counts pending
                // / 1000 (integer division drops the remainder), and later stages add only to the
                // maximum. For example, goals 5, 8, 4 with stageIndex 1 and pending 3500 give
                // sumCur 5 + 3 = 8 and sumMax 17.
                while (true) {
                    Guild.Expedition quest = Guild.inst.activeQuest;
                    Guild.CityStage[] lines = quest.lines;
                    if (i >= lines.length) {
                        break;
                    }
                    byte current = quest.stageIndex;
                    if (i < current) {
                        sumCur += lines[i].goal;
                    } else if (i == current) {
                        // the current stage adds only its partial progress
                        sumCur += quest.pending / 1000;
                    }
                    sumMax += lines[i].goal;
                    i++;
                }
                treasureMap.setProgr(sumCur, sumMax);

                Guild.CityStage stage = Guild.inst.activeQuest.currentLine();
                setRatingBar(difficultyBar, Guild.inst.activeQuest.pending, stage);

                descView.setText(Guild.itmDescMap.get(Integer.valueOf(Guild.inst.activeQuest.levelB)).getName(context, true));

                SpannableStringBuilder sb = new SpannableStringBuilder();
                Guild.Expedition active = Guild.inst.activeQuest;
                active.renderLines(context, sb, 0, -1, active.stageIndex, active.pending);
                sb.append("\n");
                // hintStart is taken after the first newline, so the colour and size spans cover
                // the minimum-stat line and the hint but never the rendered stage lines.
                final int hintStart = sb.length();
                if (!Guild.inst.activeQuest.noBackLink) {
                    sb.append("\n");
                    // The minimum stat is 100 while wide mode is active and 60 otherwise. The %d
                    // placeholder is replaced as literal text, not through String.format.
                    sb.append(context.getString(StringIds.expedition_min_stat).replace("%d", String.valueOf(Guild.inst.isWideActive() ? 100 : 60)));
                    sb.append("\n");
                }
                sb.append("\n");
                sb.append(context.getString(StringIds.expedition_hint));
                sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.hint_text)), hintStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new RelativeSizeSpan(0.9f), hintStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailView.setText(sb);
                detailView.setVisibility(View.VISIBLE);

                // The static pendingMessageResId is consumed once, whichever page instance
                // refreshes first. It becomes messageResId here, but messageText in the idle
                // branch.
                if (pendingMessageResId != 0) {
                    messageResId = pendingMessageResId;
                    pendingMessageResId = 0;
                }
                if (messageResId != 0) {
                    DialogUtil.typeText(typeWriteView, context.getString(messageResId));
                    typeWriteView.setVisibility(View.VISIBLE);
                    // Clearing the id after typing keeps later refreshes from retyping the same
                    // message.
                    messageResId = 0;
                } else {
                    typeWriteView.setVisibility(View.GONE);
                }
            } else {
                descView.setText(" ");

                // When building 2 exists, the idle state hides the progress group.
                // refreshBuildingView shows the building row instead.
                if (Guild.inst.hasBuilding(2)) {
                    progressGroup.setVisibility(View.GONE);
                } else {
                    progressGroup.setVisibility(View.VISIBLE);

                    if (pendingMessageResId != 0) {
                        messageText = context.getString(pendingMessageResId);
                        pendingMessageResId = 0;
                    }
                    // Falls back to the idle message when nothing else was set.
                    if (messageText == null) {
                        messageText = context.getString(StringIds.expedition_idle_msg);
                    }
                    DialogUtil.typeText(typeWriteView, messageText);
                    typeWriteView.setVisibility(View.VISIBLE);
                    detailView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The icon changes only once artifact 21 is unlocked. A layout without artifact_icon is
         * tolerated.
         */
        static void applyArtifactIcon(View ic) {
            if (Guild.inst.isArtifactUnlocked(21)) {
                ImageView civ = (ImageView)ic.findViewById(ViewIds.artifact_icon);
                if (civ != null) {
                    civ.setImageResource(DrawableRes.artifact_unlocked);
                }
            }
        }

        private void setMessageText(String messageText)
        {
            // Equal text returns without a refresh, so the typewriter text is not restarted.
            if (Util.strEquals(messageText, this.messageText)) {
                return;
            }
            this.messageText = messageText;

            refreshView(false);
        }

        /**
         * messageResId is only shown and cleared while a task is active. Otherwise it stays set
         * and is typed on the next refresh that finds an active task.
         */
        private void setMessageResId(int messageResId)
        {
            this.messageResId = messageResId;
            refreshView(false);
        }

        private void showItemDialog(final Guild.Item item)
        {
            // Items with no matching expedition open no dialog.
            Guild.Expedition quest = Guild.inst.findExpedition(item.desc.id);
            if (quest == null) {
                return;
            }
            final Dialog startDialog = new Dialog(context);
            DialogUtil.initDialog(startDialog, true);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View content = inflater.inflate(LayoutRes.guild_expedition_dlg, null);
            UApp.setupViews(content, false);
            BaseActivity.enableSoundFxReqByPref(content);
            ((TextView) content.findViewById(ViewIds.dlg_title)).setText(item.desc.getName(context, true));
            ((ImageView) content.findViewById(ViewIds.dlg_icon)).setImageResource(item.desc.icoId);
            TextView startButton = (TextView) content.findViewById(ViewIds.start_button);
            ViewGroup costList = (ViewGroup) content.findViewById(ViewIds.cost_list);
            View.OnClickListener costClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (!(tag instanceof Guild.ITM_DESC)) {
                        return;
                    }
                    Guild.ITM_DESC costDesc = (Guild.ITM_DESC) tag;
                    showItemTip(context, null, view, content, true, costDesc, false, false, false);
                }
            };
            // one icon per required resource, marked when the inventory lacks it
            for (Guild.RRES rres : quest.costs) {
                // A cost icon is marked as lacking when the inventory holds fewer than the
                // required count.
                int need = Guild.inst.requiredCount(rres);
                boolean enough = Guild.inst.inventory.getItemCount(rres.itemId) >= need;
                Guild.ITM_DESC costDesc = Guild.itmDescMap.get(rres.itemId);
                View costView = addResourceView(context, inflater, costList, costDesc.icoId, need, false, !enough);
                costView.setTag(costDesc);
                costView.setOnClickListener(costClickListener);
            }
            StringBuilder sb = new StringBuilder();
            boolean ready = Guild.inst.canStart(item.desc.id, quest, context, sb);
            TextView errorView = (TextView) content.findViewById(ViewIds.error_text);
            // The error line is shown only when the expedition cannot start and canStart wrote a
            // reason into sb.
            errorView.setVisibility(!ready && sb.length() > 0 ? View.VISIBLE : View.GONE);
            if (sb.length() > 0) {
                errorView.setText(sb);
            }
            if (ready) {
                dialog.preloadShortSound(SoundIds.sound_expedition_start);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guarded against double taps. The dialog is dismissed before starting, so
                        // it closes even when startExpedition fails.
                        if (dialog.checkFastClick(startDialog)) {
                            startDialog.dismiss();
                            if (Guild.inst.startExpedition(item.desc.id, false)) {
                                int type = Guild.inst.activeQuest.type;
                                // Quest types 5 and 4 have their own start message. Every other
                                // type uses the generic one.
                                messageResId = type == 5 ? StringIds.expedition_started_type5
                                        : type == 4 ? StringIds.expedition_started_type4 : StringIds.expedition_started;
                                refreshView(false);
                                refreshIcons();
                                scrollPane.smoothScrollTo(0, 0);
                                inventoryAdapter.notifyDataSetChanged();
                                dialog.playShortSound(SoundIds.sound_expedition_start);
                            }
                        }
                    }
                });
            } else {
                // The start button stays disabled when the expedition is not ready, so no listener
                // is attached.
                startButton.setEnabled(false);
            }
            startDialog.setContentView(content);
            startDialog.show();
        }

        private void refreshIcons()
        {
            final ViewGroup sl = (ViewGroup)pageView.findViewById(ViewIds.icon_list);
            // The icon row is rebuilt from scratch on every call and left empty when no quest is
            // active.
            sl.removeAllViews();
            Guild inst = Guild.inst;
            if (inst.activeQuest == null) {
                return;
            }

            final int crLevel = inst.craftingLevel();
            // One boost icon is added per crafting level.
            if (crLevel > 0) {
                final int icon = Guild.itmDescMap.get(46).icoId;
                for (int i = 0; i < crLevel; i++) {
                    addIconView(context, sl, icon, false, false);
                }
            }

            if (Guild.inst.isWideActive()) {
                final int icon = Guild.itmDescMap.get(47).icoId;
                // The last flag shows whether the active quest itself runs in wide mode.
                addIconView(context, sl, icon, true, Guild.inst.activeQuest.wide);
            }
        }

        private void refreshSkillsText()
        {
            TextView t = (TextView)pageView.findViewById(ViewIds.skills_text);
            fillSkillsText(context, Guild.inst.skills, t);
        }

        private void refreshBuildingView()
        {
            final boolean has = Guild.inst.hasBuilding(2);
            buildingGroup.setVisibility(has? View.VISIBLE : View.GONE);

            if (has) {
                bindItemRow(2, buildingGroup, context, dialog, ExpeditionPage.this, new BuildingAction() {
                    @Override
                    public void onBuildingResult(boolean needDraw, Guild.Building building, Guild.Tally indicated) {

                        // The building action can complete after the page has closed. A null
                        // context means nothing is updated.
                        if (context == null) {
                            return;
                        }
                        buildingGroup.setVisibility(View.GONE);
                        inventoryAdapter.notifyDataSetChanged();
                        messageText = context.getString(needDraw ? StringIds.building_done_msg : StringIds.expedition_idle_msg);
                        refreshView(false);
                        dialog.refreshAfterLoot();
                    }
                });
            }
        }

        @Override
        public void prepare()
        {
            // The layout must be inflated before any findViewById call below.
            inflate2(LayoutRes.guild_expedition_page, 2);

            // Respawn time is checked before the page reads guild state.
            guild.checkRespawnTime();

            scrollPane = (ScrollView) pageView.findViewById(ViewIds.scroll);
            progressGroup = (ViewGroup) pageView.findViewById(ViewIds.progress_group);
            buildingGroup = (ViewGroup) pageView.findViewById(ViewIds.building_group);
            descView = (TextView) pageView.findViewById(ViewIds.desc_text);
            typeWriteView = (TypeWriteTextView) pageView.findViewById(ViewIds.typewrite_text);
            detailView = (TextView) pageView.findViewById(ViewIds.detail_text);

            difficultyBar = (RatingBar) pageView.findViewById(ViewIds.rating_bar);
            treasureMap = (GuildTreasureMapView) pageView.findViewById(ViewIds.treasure_map);
            applyArtifactIcon(pageView);

            iconGrid = (CorrectGridView) pageView.findViewById(ViewIds.item_grid);
            inventoryAdapter = new GuildAdapter(context, guild.inventory,
                    GuildAdapter.ItemGridMode.EXPED, itemClickListener);
            iconGrid.setAdapter(inventoryAdapter);
            setupGrid(iconGrid, 7);
            TextView tv = (TextView) pageView.findViewById(ViewIds.page_title);
            tv.setText(context.getString(StringIds.expedition_title) + " - " + context.getString(StringIds.expedition_subtitle));

            // The first four expeditions show the intro, and the very first also prepends the
            // welcome text. After that, one of two idle messages is picked at random.
            if (Guild.inst.stats.expeditions < 4) {
                messageText = context.getString(StringIds.expedition_intro);
                if (Guild.inst.stats.expeditions == 0) {
                    messageText = context.getString(StringIds.expedition_welcome) + "\n\n" + messageText;
                }
            }
            else {
                int msg = UApp.inst.rnd.nextInt(2) == 0 ? StringIds.expedition_idle_msg : StringIds.expedition_idle_msg2;
                messageText = context.getString(msg);
            }
            // refreshView types the messageText chosen above when no task is active.
            refreshView(true);
            refreshIcons();
            refreshBuildingView();
            refreshSkillsText();

            View skillsButton = pageView.findViewById(ViewIds.skills_button);
            // The skills button works only after at least one expedition. Before that it is
            // disabled.
            if (Guild.inst.stats.expeditions > 0) {
                skillsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!dialog.checkFastClick(ExpeditionPage.this)) {
                            return;
                        }
                        if (context == null) {
                            return;
                        }
                        (new SkillsDlg()).show(context, Guild.inst.skills, dialog, new Runnable() {
                            @Override
                            public void run() {
                                if (context == null) {
                                    return;
                                }
                                refreshSkillsText();
                                inventoryAdapter.notifyDataSetChanged();
                                setMessageText(context.getString(StringIds.skills_changed_msg));
                            }
                        });
                    }
                });
            }
            else {
                skillsButton.setEnabled(false);
            }
        }
    }
}
