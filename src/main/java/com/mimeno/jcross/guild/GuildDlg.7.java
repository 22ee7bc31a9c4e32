package com.mimeno.jcross.guild;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.DungeonState;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.HighlightDrawable;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungeonActions;
import com.mimeno.util.Util;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;
import java.lang.ref.WeakReference;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.Listener {
    private static DialogOvr overlayDlg;
    private static long lastShowTime;
    private View shortcutsBar;
    private int screenCount;
    private HorizontalScrollView shortcutsScroll;
    private View collapseBtn;
    private ImageView collapseIcon;
    boolean sectionsInited;
    RelativeLayout bgLayout;
    HighlightDrawable highlightDrawable;
    boolean highlightShown;
    View highlightView;
    private ItemsAdapter mainAdapter;
    public View backBtnHolderTop;
    private ItemsAdapter sideAdapter;
    public BaseActivity ctx;
    public float density;
    public DialogOvr dlg;
    private RealViewSwitcher pageSwitcher;
    private View prevArrow;
    private View nextArrow;
    private int screenOffset;
    public LayoutInflater inflater;
    private ViewGroup buildingsContainer;
    private ViewGroup questsContainer;
    private Guild guild;
    private View shortcutsHolder;
    private View topBar;
    RelativeLayout rootLayout;
    private ObservableScrollView mainScroll;
    private View pageHolder;
    Runnable pendingTask;
    private long savedTime;
    private ViewGroup pageContainer;
    private WeakReference tipRef;
    private TextView titleView;
    private ImageView titleIcon;
    private int lastLevel = -1;
    private int lastCookingLvl = -1;
    private ValueAnimator animator = null;
    private View.OnClickListener mapBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GuildDlg dlg = GuildDlg.this;
            // Clicks are ignored while the dialog is busy or when they come too fast.
            if (!dlg.busy && dlg.checkFastClick(dlg)) {
                GuildDlg.this.toggleMapMode(true);
            }
        }
    };
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            GuildDlg.this.refresh(false);
        }
    };
    private Runnable fullRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter is notified before refresh, and the list is invalidated afterwards to
            // redraw rows that did not change size.
            GuildDlg.this.mainAdapter.notifyDataSetChanged();
            GuildDlg.this.refresh(false);
            GuildDlg.this.itemsList.invalidate();
        }
    };

    interface ClickGate {
        boolean isLocked();
    }

    static class BuildingRow {
        LinearLayout icons;
        TextView title;
        ProgrBarRRect progress;
        TextView timeLabel;
        TextView infoLabel;
        View actionView;
        View extraView;
        ProgrBarrel barrel;
        int buildingId = -1;
        int state = 0;
    }

    public static class QuestArchievePage extends GuildPage {
        @Override
        public void prepare() {
            setContent(LayoutRes.questArchivePage, 16);
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
            ViewGroup group = (ViewGroup) rootView.findViewById(ViewIds.questsList);
            // The archive lists finished quests only, and it is built without a dialog reference.
            for (Guild.Quest quest : Guild.inst.quests) {
                if (quest.isFinished()) {
                    GuildDlg.addQuestView(activity, null, this, layoutInflater, density, group, quest, null, false, true, null);
                }
            }
        }
    }

    private void initSections(boolean changed) {
        // Sections are bound only when refresh reports a level rise.
        if (!changed) {
            return;
        }
        bindToolbarRow(1, ViewIds.btnQuests, ViewIds.shortcutQuests, null, null, ViewIds.questsList, null, new Runnable() {
            @Override
            public void run() {
                // The quest and building containers are looked up lazily, the first time their row
                // runs.
                if (GuildDlg.this.questsContainer == null) {
                    GuildDlg dlg = GuildDlg.this;
                    dlg.questsContainer = (ViewGroup) dlg.rootLayout.findViewById(ViewIds.questsList);
                }
                GuildDlg.this.refreshQuests(true);
            }
        });
        bindToolbarRow(2, ViewIds.btnExpedition, ViewIds.shortcutExpedition, ExpeditionPage.class, null, 0, null, null);
        bindToolbarRow(3, ViewIds.btnDungeon, ViewIds.shortcutDungeon, GuildPageDungeon.class, new ClickGate() {
            @Override
            public boolean isLocked() {
                return false;
            }
        }, 0, null, null);
        bindToolbarRow(4, ViewIds.btnBuildings, ViewIds.shortcutBuildings, null, null, ViewIds.buildingsList, null, new Runnable() {
            @Override
            public void run() {
                if (GuildDlg.this.buildingsContainer == null) {
                    GuildDlg dlg = GuildDlg.this;
                    dlg.buildingsContainer = (ViewGroup) dlg.rootLayout.findViewById(ViewIds.buildingsList);
                }
                GuildDlg.this.refresh(true);
            }
        });
        bindToolbarRow(5, ViewIds.btnShop, ViewIds.shortcutShop, ShopPage.class, null, 0, null, null);
        bindToolbarRow(6, ViewIds.btnBourse, ViewIds.shortcutBourse, BoursePage.class, null, 0, null, null);
        bindToolbarRow(7, ViewIds.btnCauldron, ViewIds.shortcutCauldron, CauldronPage.class, null, 0, null, null);
        bindToolbarRow(8, ViewIds.btnTavern, ViewIds.shortcutTavern, TavernPage.class, null, 0, null, null);
        bindToolbarRow(9, ViewIds.btnHall, ViewIds.shortcutHall, GuildPageHall.class, null, 0, null, null);
        bindToolbarRow(10, ViewIds.btnInfo, ViewIds.shortcutInfo, null, null, ViewIds.infoContent, null, null);
        boolean hasProjects = Guild.inst.hasProjects();
        // The projects button and shortcut are shown or hidden before row 11 is bound.
        rootLayout.findViewById(ViewIds.btnProjects).setVisibility(hasProjects ? 0 : 8);
        rootLayout.findViewById(ViewIds.shortcutProjects).setVisibility(!hasProjects ? 8 : 0);
        bindToolbarRow(11, ViewIds.btnProjects, ViewIds.shortcutProjects, ProjectsPage.class, null, 0, null, null);
        bindToolbarRow(12, ViewIds.btnExtra, ViewIds.shortcutExtra, null, null, ViewIds.extraContent, null, null);
        sectionsInited = true;
    }

    private void refresh(boolean checkRespawn) {
        if (dlg != null && ctx != null) {
            guild.updateState();
            if (checkRespawn) {
                guild.checkRespawnTime();
            }
            // The level that drives a rebuild is the sum of the building level and the guild
            // level. On the first call lastLevel is -1, so any level of 0 or more counts as a rise
            // and the sections get bound.
            int level = guild.getBuildingsLvl() + guild.getLvl();
            int oldLevel = lastLevel;
            boolean force = true;
            boolean levelUp;
            if (oldLevel < level) {
                levelUp = true;
            } else {
                levelUp = false;
            }
            lastLevel = level;
            int cookingLvl = guild.getCookingLvl();
            int cookingUp = lastCookingLvl < cookingLvl ? 1 : 0;
            lastCookingLvl = cookingLvl;
            initSections(levelUp);
            boolean timersActive = guild.hasActiveTimers();
            // The building list is rebuilt in full only after a rise in level or cooking level;
            // otherwise it is updated in place.
            boolean inProgress = rebuildBuildingList(!levelUp && cookingUp == 0 ? false : force);
            cancelHide();
            // keep refreshing while something is still running
            if ((inProgress || timersActive) && !hasStack()) {
                ctx.getHandler().postDelayed(refreshRunnable, 990L);
            }
        }
    }

    public static void showDungeonActionTip(BaseActivity activity, GuildDlg dlg, View anchorView, View highlightView,
            boolean selectable, DungeonActions.Action action, int tipGravity, Runnable onDismiss) {
        // Actions with no title get no tip.
        if (action.titleId == 0) {
            return;
        }
        // Other tips are hidden first, so only one is shown at a time.
        activity.hideTips();
        View tipView = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(LayoutRes.actionTip, null);
        TextView titleText = (TextView) tipView.findViewById(ViewIds.tipTitle);
        TextView descText = (TextView) tipView.findViewById(ViewIds.tipDesc);
        titleText.setText(activity.getString(action.titleId));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        action.appendDesc(activity, builder);
        // The description line is hidden when the action adds no text.
        if (builder.length() == 0) {
            descText.setVisibility(8);
        } else {
            descText.setText(builder);
        }
        bindTechRow(tipView, activity, dlg, anchorView, highlightView, selectable, tipGravity, onDismiss, 0, false, null);
    }

    public static void showGuildDlg(BaseActivity activity, DialogInterface.OnDismissListener onDismiss, Runnable onOpen,
            Runnable onClose, GameEvents.ActionListener actionListener, DungeonState.StateListener stateListener) {
        // ignore repeated opens within a second
        if (SystemClock.elapsedRealtime() < lastShowTime + 1000L) {
            return;
        }
        // The time is stored before the level-up check runs, so a second tap is dropped even if
        // the dialog has not appeared yet.
        lastShowTime = SystemClock.elapsedRealtime();
        checkShowLvlUp(activity, new Runnable() {
            @Override
            public void run() {
                new GuildDlg().showDlg(activity, onDismiss, onOpen, onClose, actionListener, stateListener);
            }
        });
    }

    public static void showItemTip(BaseActivity ctx, GuildDlg dlg, View anchorView, View highlightView, boolean selectable,
            Guild.ITM_DESC itmDesc, boolean shortClick, boolean hasBuff, boolean rootArea) {
        showItemTip(false, ctx, dlg, anchorView, highlightView, selectable, itmDesc, shortClick, hasBuff, null, rootArea, null,
                null, 0, null, 0, false, null);
    }

    public static void showYesNoDlg(Activity activity, String message, boolean modal, Runnable onYes) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(LayoutRes.yesNoDlg, null);
        ((TextView) view.findViewById(ViewIds.yesNoMessage)).setText(message);
        Dialog dialog = DialogUtil.createDialog(activity, null, false, null, false, false, false, 0, 0, view, false, 0,
                false, true, false, "drawable/guildbar");
        if (modal) {
            DialogUtil.makeModal(dialog);
        }
        view.findViewById(ViewIds.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
            }
        });
        view.findViewById(ViewIds.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The dialog is dismissed before onYes runs, so onYes may open another dialog.
                // onYes may be null.
                dialog.dismiss();
                Runnable runnable = onYes;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    private static void updateBuildingProgress(BuildingRow row, Guild.Building building, boolean upgrading) {
        ProgrBarRRect progress = row.progress;
        int left = 0;
        // Old batch marks are cleared first, so a row that stopped batching or started upgrading
        // does not keep them.
        progress.setMarks(null, 0);
        if (upgrading) {
            row.progress.setValues(building.getUpgradeElapsed(), building.getUpgradeDuration());
            row.timeLabel.setText(formatHourMinSecMS(building.getUpgradeTimeLeft(true, null, 0)));
            return;
        }
        // A building that is neither upgrading nor producing keeps its last values; only the marks
        // were cleared.
        if (!building.isProducing()) {
            return;
        }
        Guild.Batch batch;
        int length;
        if (building.batchSize != 0 && (batch = building.getBatch()) != null) {
            length = batch.items.length;
            left = building.getBatchLeft();
            ProgrBarRRect bar = row.progress;
            bar.markColor = -2047412;
            // The mark colour is set before the marks, and the marks stop at the number of items
            // already done (length - left).
            bar.setMarks(batch.marks, length - left);
        } else {
            length = 0;
        }
        int timeLeft = building.getTimeLeft(true);
        // While a batch is running, the current item's progress is scaled into the share of the
        // batch it covers. With 4 items, 2 left and the item half done, this is 0.5 * (4 - 2 + 1)
        // / (4 + 1) = 0.3. Otherwise the bar shows the whole cycle.
        float progr = left > 0 ? building.getProgress(building.getItemTime()) * (length - left + 1) / (length + 1)
                : building.getProgress(building.getCycleTime());
        row.progress.setProgr(progr);
        row.timeLabel.setText(formatHourMinSecMS(timeLeft));
    }

    private void refreshQuests(boolean checkRespawn) {
        View container = questsContainer;
        // The quest list is rebuilt only while its container exists and is visible (0 is
        // View.VISIBLE).
        if (container != null && container.getVisibility() == 0) {
            if (checkRespawn) {
                guild.checkRespawnTime();
            }
            // The archive button lives in the same container. It is taken out before
            // removeAllViews and added back afterwards, so it always ends up as the last child.
            View archiveBtn = questsContainer.findViewById(ViewIds.btnQuestArchive);
            questsContainer.removeAllViews();
            Guild.Quest[] quests = Guild.inst.quests;
            int length = quests.length;
            int visible = 0;
            int hasFinished = 0;
            int index = 0;
            int isEmpty;
            while (true) {
                isEmpty = 1;
                if (index >= length) {
                    break;
                }
                Guild.Quest quest = quests[index];
                hasFinished = quest.isFinished() ? 1 : hasFinished;
                // Only started quests are listed here; finished ones only make the archive button
                // appear.
                if (quest.isStarted()) {
                    addQuestView(ctx, this, this, inflater, density, questsContainer, quest, null, false, false, null);
                }
                index++;
            }
            if (questsContainer.getChildCount() != 0) {
                isEmpty = 0;
            }
            questsContainer.addView(archiveBtn);
            if (hasFinished != 0) {
                ((ViewGroup.MarginLayoutParams) archiveBtn.getLayoutParams()).topMargin = (int) ((isEmpty != 0 ? 2 : 10)
                        * density);
            }
            archiveBtn.setVisibility(hasFinished == 0 ? 8 : visible);
            archiveBtn.setOnClickListener(hasFinished != 0 ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuildDlg dlg = GuildDlg.this;
                    if (dlg.checkFastClick(dlg)) {
                        GuildDlg.this.showPage(new QuestArchievePage(), GuildDlg.this.pageContainer, null, true);
                    }
                }
            } : null);
            return;
        }
    }

    private static ImageView addSmallIcon(Context context, ViewGroup group, int resId, boolean large, boolean dimmed) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(resId);
        // Dimmed icons are drawn at 60% opacity. The icon size is a square taken from the large or
        // normal dimension.
        if (dimmed) {
            view.setAlpha(0.6F);
        }
        int size = (int) context.getResources().getDimension(large ? DimenRes.iconSizeLarge : DimenRes.iconSize);
        int padding = (int) context.getResources().getDimension(DimenRes.iconPadding);
        view.setPadding(padding, padding, padding, padding);
        group.addView(view, new ViewGroup.LayoutParams(size, size));
        return view;
    }

    private void updateAll(boolean full) {
        // Nothing is redrawn while a page is stacked on top.
        if (hasStack()) {
            return;
        }
        refresh(false);
        if (!full) {
            return;
        }
        updateTitle();
        updateExpText(false);
        mainAdapter.notifyDataSetChanged();
        sideAdapter.notifyDataSetChanged();
        Guild.inst.checkRespawnTime();
        refreshQuests(false);
        updateBadges();
        clearBackground();
    }

    private void updateArrows(int screen) {
        // A screen of -1 means the switcher's current screen.
        int current = screen == -1 ? pageSwitcher.getCurrentScreen() : screen;
        // Position is counted from the switcher's screen offset. With offset 0 and current screen
        // 1 the position is 0, so the previous arrow is hidden.
        int position = screenOffset + current - 1;
        // Arrows use INVISIBLE (4) rather than GONE, so they keep their space.
        prevArrow.setVisibility(position > 0 ? 0 : 4);
        nextArrow.setVisibility(position >= screenCount - 1 ? 4 : 0);
    }

    static View addInfoBlock(Context context, LayoutInflater inflater, float density, ViewGroup group, boolean fillWidth,
            boolean resetScale, String title, CharSequence text, boolean showEmptyDesc, String desc, int reward,
            Guild.Inventory inventory, boolean asIcons, boolean hideSingleCount) {
        View view = (ViewGroup) inflater.inflate(LayoutRes.infoBlock, null);
        // Spacing is added only above blocks that follow an existing child.
        int notFirst = group.getChildCount() > 0 ? 1 : 0;
        group.addView(view, new ViewGroup.MarginLayoutParams(fillWidth ? -1 : -2, -2));
        if (notFirst != 0) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = (int) context.getResources()
                    .getDimension(DimenRes.blockSpacing);
        }
        if (title == null) {
            view.findViewById(ViewIds.infoTitleRow).setVisibility(8);
        } else {
            TextView titleText = (TextView) view.findViewById(ViewIds.infoTitle);
            if (resetScale) {
                titleText.setScaleY(1.0F);
            }
            titleText.setText(title);
        }
        TextView textView = (TextView) view.findViewById(ViewIds.infoText);
        if (text != null && text.length() != 0) {
            textView.setText(text);
        } else {
            textView.setVisibility(8);
        }
        TextView descView = (TextView) view.findViewById(ViewIds.infoDesc);
        if (!Util.isEmpty(desc)) {
            descView.setText(desc);
            ((ViewGroup.MarginLayoutParams) descView.getLayoutParams()).topMargin = (int) (title == null && text == null
                    ? 0.0F : 10.0F * density);
        } else if (showEmptyDesc) {
            descView.setText(context.getString(StringIds.emptyDesc) + UApp.separator(false));
        } else {
            descView.setVisibility(8);
        }
        LinearLayout itemsLayout = (LinearLayout) view.findViewById(ViewIds.infoItems);
        int gone;
        if (inventory != null && inventory.items.size() > 0) {
            for (int i = 0; i < inventory.items.size(); i++) {
                Guild.Item item = inventory.items.get(i);
                int count;
                // With hideSingleCount, a count of 1 becomes -1, so the item shows without a
                // number.
                if (hideSingleCount && item.getCount() == 1) {
                    count = -1;
                } else {
                    count = item.getCount();
                }
                if (asIcons) {
                    addItemView(context, inflater, itemsLayout, item.desc.icoId, count, true, item.highlighted);
                } else {
                    TextView countView = addItemCount(inflater, density, itemsLayout, i, item.desc.id, count, false, false);
                    if (item.highlighted) {
                        countView.setTextColor(-8126464);
                    }
                }
            }
            gone = 8;
        } else {
            gone = 8;
            itemsLayout.setVisibility(8);
        }
        TextView rewardView = (TextView) view.findViewById(ViewIds.infoReward);
        // The reward line appears only for a positive reward.
        rewardView.setVisibility(reward > 0 ? 0 : gone);
        if (reward > 0) {
            rewardView.setText(context.getString(StringIds.reward) + UApp.separator(true) + reward);
        }
        return view;
    }

    private void updateShortcuts(boolean applyVisibility) {
        boolean stack = hasStack();
        int scrollMode = 1;
        boolean enabled = !stack;
        int visible = 0;
        // The scrolling row is used only when the dialog has no stacked page and the collapse
        // preference, which defaults to true, is off.
        if (!enabled || UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true)) {
            scrollMode = 0;
        }
        collapseBtn.setVisibility(enabled ? 0 : 4);
        collapseBtn.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean collapse = !UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true);
                UApp.instance.setPrefBool("GU_COLLAPSE_SHORTCUTS", collapse);
                // The icon and listener are refreshed without applying visibility, so the panels
                // do not snap before the animation runs.
                GuildDlg.this.updateShortcuts(false);
                // Both panels slide 80% of the holder height. Both are made visible for the 160 ms
                // animation, and the delayed task then hides the one that slid out.
                int offset = (int) (GuildDlg.this.shortcutsHolder.getHeight() * 0.8F);
                GuildDlg.this.shortcutsBar.setVisibility(0);
                GuildDlg.this.shortcutsScroll.setVisibility(0);
                Animation barAnimation = collapse ? new TranslateAnimation(0.0F, 0.0F, -offset, 0.0F)
                        : new TranslateAnimation(0.0F, 0.0F, 0.0F, -offset);
                barAnimation.setDuration(160L);
                barAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                GuildDlg.this.shortcutsBar.startAnimation(barAnimation);
                Animation scrollAnimation;
                if (collapse) {
                    scrollAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, offset);
                } else {
                    scrollAnimation = new TranslateAnimation(0.0F, 0.0F, offset, 0.0F);
                }
                scrollAnimation.setDuration(160L);
                scrollAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                GuildDlg.this.shortcutsScroll.startAnimation(scrollAnimation);
                // hide the panel that slid out once the animation is over
                GuildDlg.this.ctx.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have closed during the animation.
                        if (GuildDlg.this.dlg == null) {
                            return;
                        }
                        // The preference is read again here, so quick repeated taps settle on the
                        // last chosen state.
                        boolean collapsed = UApp.instance.getPrefBool("GU_COLLAPSE_SHORTCUTS", true);
                        GuildDlg.this.shortcutsBar.clearAnimation();
                        GuildDlg.this.shortcutsScroll.clearAnimation();
                        if (collapsed) {
                            GuildDlg.this.shortcutsScroll.setVisibility(8);
                        } else {
                            GuildDlg.this.shortcutsBar.setVisibility(8);
                        }
                    }
                }, 160L);
            }
        } : null);
        if (enabled) {
            collapseIcon.setImageResource(scrollMode != 0 ? DrawableRes.icExpand : DrawableRes.icCollapse);
        }
        if (applyVisibility) {
            shortcutsBar.setVisibility(scrollMode != 0 ? 8 : 0);
            shortcutsScroll.setVisibility(scrollMode == 0 ? 8 : visible);
        }
    }

    private static ImageView addIconView(Context context, ViewGroup group, int resId, int size, int padding) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(resId);
        view.setPadding(padding, padding, padding, padding);
        group.addView(view, new ViewGroup.LayoutParams(size, size));
        return view;
    }

    private void updateTitle() {
        Guild.PageHeader header;
        if (topHasPage()) {
            header = topEntry().page.header;
        } else {
            header = null;
        }
        updateShortcuts(true);
        int visible = 0;
        int titleId;
        if (header == null) {
            titleId = 0;
        } else {
            titleId = header.titleId;
        }
        // The guild title is the fallback when no page header or title id is set. The icon is
        // hidden when its id is 0.
        int textId = titleId == 0 ? StringIds.guildTitle : titleId;
        titleView.setText(textId);
        int iconId;
        if (header == null) {
            iconId = 0;
        } else {
            iconId = header.iconId;
        }
        if (iconId != 0) {
            titleIcon.setImageResource(iconId);
        }
        titleIcon.setVisibility(iconId == 0 ? 8 : visible);
    }

    private static void appendSetBonuses(Context context, SpannableStringBuilder builder, Guild.CLS_DESC desc, int textColor,
            int valueColor, boolean compact) {
        if (desc.setBonuses.isEmpty()) {
            return;
        }
        for (int i = 0; i < desc.setBonuses.size(); i++) {
            Guild.SetBonus bonus = (Guild.SetBonus) desc.setBonuses.get(i);
            // a non-zero count starts a group of effects sharing one bonus header
            if (bonus.count != 0) {
                appendColoredText(context, builder,
                        context.getString(StringIds.setBonus)
                        .replace("%s",
                        new StringBuilder().append(bonus.percent > 0 ? "+" : "").append(bonus.percent).append("%").toString())
                        + "\n",
                        true, false, bonus.percent);
                for (int j = 0; j < bonus.count; j++) {
                    Guild.appendEffect(context, builder, ((Guild.SetBonus) desc.setBonuses.get(i + j)).effect, textColor,
                            valueColor);
                }
            }
        }
    }

    static TextView addItemCount(LayoutInflater inflater, float density, ViewGroup group, int index, int itemId, int count,
            boolean compact, boolean vertical) {
        TextView view = (TextView) inflater.inflate(LayoutRes.countLabel, null);
        int smallScreen;
        // The compact spacing is reduced further only on screens 360 dp wide or narrower.
        if (compact && UApp.instance.getScreenWidthDp() <= 360) {
            smallScreen = 1;
        } else {
            smallScreen = 0;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (index > 0) {
            if (vertical) {
                params.topMargin = (int) (4.0F * density);
            } else {
                // Spacing is added only between labels: 5 dp for compact on small screens, 10 dp
                // for compact, 15 dp otherwise.
                params.leftMargin = (int) ((compact ? smallScreen != 0 ? 5 : 10 : 15) * density);
            }
        }
        if (smallScreen != 0) {
            view.setCompoundDrawablePadding((int) (density * 2.0F));
        }
        // itemId must be present in itmDescMap, because its icon is read directly.
        view.setCompoundDrawablesWithIntrinsicBounds(Guild.itmDescMap.get(Integer.valueOf(itemId)).icoId, 0, 0, 0);
        // A count of -1 shows the icon without a number.
        if (count != -1) {
            view.setText(String.valueOf(count));
        }
        group.addView(view, params);
        return view;
    }

    void showHighlight(View view, int color) {
        // Only one highlight can be shown until highlightShown is reset; the background layout
        // loses its own background while it is up.
        if (highlightShown) {
            return;
        }
        bgLayout.setBackground(null);
        highlightShown = true;
        if (view != null) {
            highlightView = view;
            // A colour of 0 keeps the drawable's previous colour.
            if (color != 0) {
                highlightDrawable.setColor(color);
            }
            highlightView.setBackground(highlightDrawable);
        }
    }

    void closePage(View view) {
        // With no page view on top, nothing is removed or popped, not even the view passed in.
        if (!topHasView()) {
            return;
        }
        view.clearAnimation();
        rootLayout.removeView(view);
        popEntry();
        if (topHasView()) {
            // The page below is shown again.
            topEntry().view.setVisibility(0);
        } else {
            // Once the last page view is gone, the top bar comes back and the back button is
            // hidden.
            topBar.setVisibility(0);
            backBtnHolderTop.setVisibility(8);
            // The main scroll is restored only when the stack holds no views at all.
            if (!hasAnyView()) {
                pageHolder.setVisibility(8);
                mainScroll.setVisibility(0);
            }
        }
    }
}
