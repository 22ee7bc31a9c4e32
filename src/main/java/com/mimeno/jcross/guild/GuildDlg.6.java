package com.mimeno.jcross.guild;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewHelper;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Util;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;
import java.util.ArrayList;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
    private HorizontalScrollView scrollView;
    RelativeLayout rootLayout2;
    RelativeLayout rootLayout;
    private View headerView3;
    private View headerView2;
    private View anchorView;
    GuildMapView mapView;
    ViewGroup container;
    private int currentTab;
    private RealViewSwitcher mosaicSwitcher;
    private boolean refreshPending2;
    private DialogInterface.OnDismissListener dismissListener;
    private View headerView;
    private View closeBtnView;
    private LinearLayout contentLayout;
    private TextView titleView;
    private ImageView iconView;
    private TextView countText, statusView;
    private Runnable pendingAction;
    private static long lastClickTime;
    private static long lastClickMs;
    boolean shown;
    ArrayList pageStack = new ArrayList<>();
    private int selectedIndex = -1;
    private static Guild.Building selectedBuilding;
    private static LinearLayout sharedRowLayout;
    private ObservableScrollView scrollView2;
    private ViewGroup buildingContainer;
    private ViewGroup bottomContainer;
    private ViewGroup bodyContainer;
    private ViewGroup bodyContainer2;
    private View emptyView;
    private View footerView;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(false);
        }
    };
    private Guild guild;
    private GuildAdapter questAdapter;
    private GuildAdapter depositAdapter;
    public BaseActivity ctx;
    public LayoutInflater inflater;
    public float density;
    private GuildAdapter buildingAdapter;
    private ViewHelper collectHandler;
    GameEvents.ActionListener pageHost;
    /**
     * Full refresh that also redraws the map. It is passed to bindBuildingRow as both r1 and r2.
     */
    private Runnable action2 = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            mapView.invalidate();
        }
    };
    private Runnable action = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
        }
    };
    /**
     * Rebinds the list only, without refreshing the dialog.
     */
    private Runnable notifyAction = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
        }
    };
    /**
     * After a building changes, refresh the experience text, the list and the dialog, then run the
     * post-loot refresh.
     */
    private BuildingCallback buildingChangeListener = new BuildingCallback() {
        @Override
        public void onChanged(Guild.Building building, int value, boolean flag) {
            updateExpText(false);
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            refreshAfterLoot();
        }
    };

    abstract static class BuildingAction2 {
        public abstract void onLoot(Guild.Building building, int index, int count, Guild.Loot loot);
    }

    abstract static class BuildingCallback {
        public abstract void onChanged(Guild.Building building, int value, boolean flag);
    }

    /**
     * A resId of 0 means there is nowhere to attach the info, and nothing happens. The inflated
     * view is tagged "stub".
     */
    private void addProductionInfo(int plotType, View v1, View v2, int resId) {
        Guild.Building ghall;
        if (resId == 0) {
            return;
        }
        ViewGroup vg = rootLayout.findViewById(resId);
        ViewGroup v = (ViewGroup) inflater.inflate(LayoutRes.t0, vg, false);
        v.setTag("stub");
        vg.addView(v);
        Guild.BuildBonus ghData = Guild.getFarmPlot(plotType);
        if (ghData.descRes != 0) {
            TextView tv = v.findViewById(ViewIds.Md);
            tv.setVisibility(View.VISIBLE);
            String text = ctx.getString(ghData.descRes);
            tv.setText(text);
        }

        String s;
        // Plot type 11 lists every building in LEVEL_STEPS with its level count. Other types list
        // only the building matching the bonus, with a level suffix only when maxLevel is above 1.
        if (plotType == 11) {
            s = ctx.getString(StringIds.Vc) + UApp.colonSep(false) + "\n";
            s = s + ctx.getString(StringIds.v9) + UApp.colonSep(true) + "80\n";
            for (int lvl : Guild.LEVEL_STEPS) {
                ghall = Guild.inst.getBuilding(lvl);
                s = s + ghall.getLevelName(ctx, false);
                s = s + " " + Guild.getLvlShortStr(ctx, ghall.levels.length) + "\n";
            }
            s = s + ctx.getString(StringIds.Yf) + UApp.colonSep(true) + "15";
        } else {
            s = ctx.getString(StringIds.ta) + UApp.colonSep(false) + "\n";
            ghall = guild.getBuildingFor(ghData);
            if (ghall != null) {
                s = s + ghall.getLevelName(ctx, false);
                if (ghData.maxLevel > 1) {
                    s += " " + Guild.getLvlShortStr(ctx, ghData.maxLevel);
                }
            }
        }
        TextView tv = v.findViewById(ViewIds.Cd);
        tv.setText(s);

        setupToggle(v1, v2, v, null);
    }

    static class PageEntry
    {
        GuildPage page;
        View view;
    }

    /**
     * A buffId of 0, or one not in the map, clears the barrel; the timer text is set either way.
     */
    static void bindBuildingProgress(LinearLayout row, Guild.Building bld) {
        ProgrBarrel prb = row.findViewById(ViewIds.V9);
        TextView progrText = row.findViewById(ViewIds.Wf);
        Guild.ITM_DESC idd = bld.buffId != 0 ? Guild.itmDescMap.get(bld.buffId) : null;
        if (idd != null) {
            prb.setItem(idd.icoId, bld.getProgressRatio());
        } else {
            prb.clear();
        }

        progrText.setText(GuildDlg.formatHourMinSecMS(bld.remainingMs));
    }

    /**
     * With collect1EnabledIncomeOnly set, this only probes: it returns true as soon as anything is
     * collectible and collects nothing. In every other case it returns false.
     */
    private boolean collectLoot(boolean collect1EnabledIncomeOnly, boolean fridayColAll, ArrayList collectFilt) {
        ArrayList<Guild.Building> originalIncomeBlds = null;

        Guild.Loot loot = new Guild.Loot();
        if (!collect1EnabledIncomeOnly && !fridayColAll) {
            originalIncomeBlds = new ArrayList<>();
        }

        Guild.Tally tallyIn = new Guild.Tally();

        boolean res = false;
        int tallyTs = 0;
        // Three production slots. A takeLoot result of 1 means something was collected; -1 adds
        // the slot's tally weight to the upkeep total.
        for (int k = 0; k < 3; ++k) {
            if (!Guild.inst.canProduce(k))
                continue;
            if (collect1EnabledIncomeOnly)
                return true;
            int r = takeLoot(k, fridayColAll, tallyIn, loot);
            if (r == 1)
                res = true;
            else if (r == -1)
                tallyTs += tallyIn.weight;
        }

        Guild.DonateOutput donate = new Guild.DonateOutput();
        Guild.Building incomeBldWithMaxUp = null;
        for (Guild.Building bld : Guild.inst.buildings) {
            if (bld.isIdle())
                continue;

            // Only buildings that are not idle, report a worker shortage and are not upgrading are
            // collected.
            if (!bld.isWorkerShortage() || bld.isUpgrading()) {
                continue;
            }
            if (collect1EnabledIncomeOnly)
                return true;

            // A non-null filter restricts collection to the listed buildings.
            if (collectFilt != null) {
                if (!collectFilt.contains(bld))
                    continue;
            }

            boolean collected = false;
            if (bld.isFactory()) {
                Guild.Loot loot2 = Guild.inst.collectFactoryLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    res = true;
                    collected = true;
                }
            }
            else if (bld.isHarbor()) {
                Guild.Loot loot2 = Guild.inst.collectCaravanLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    if (loot2.bCaravanRobbedOrHeroDie)
                        loot.bCaravanRobbedOrHeroDie = true;
                    res = true;
                    collected = true;
                }
            }
            else if (bld.isLimited()) {
                Guild.Loot loot2 = Guild.inst.collectBuildingLoot(bld, ctx);
                if (loot2 != null) {
                    loot.add(loot2);
                    res = true;
                    collected = true;
                }
            }
            else {
                int itemType = bld.activeRequirement.baseBits;
                int itemCount = Guild.inst.collectProduction(bld, ctx, fridayColAll, donate);
                if (itemCount > 0) {
                    Guild.Item item = loot.items.addItem(itemType, itemCount);
                    // In this mode the donation bonus is added and the item is locked.
                    if (fridayColAll) {
                        loot.bonus += donate.value;
                        item.bLocked = true;
                    }
                    res = true;
                    collected = true;
                } else if (!fridayColAll) {
                    // Nothing was produced: sum up what the upkeep would cost
                    int upkeep = bld.getUpkeepCost();
                    if (upkeep > 0) {
                        Guild.ITM_DESC itemDesc = Guild.itmDescMap.get(bld.activeRequirement.baseBits);
                        tallyTs += upkeep * itemDesc.price;
                        // The list is non-null here: it is only null when a flag is set, and
                        // fridayColAll is excluded and collect1EnabledIncomeOnly has already
                        // returned.
                        originalIncomeBlds.add(bld);
                    }
                }
            }
            // Only the first special building that yielded something is reported, and not in
            // fridayColAll mode.
            if (collected && !fridayColAll && bld.isSpecial && incomeBldWithMaxUp == null)
                incomeBldWithMaxUp = bld;
        }

        if (collect1EnabledIncomeOnly)
            return false;

        if (res) {
            // Quest loot is collected only when something else was collected.
            Guild.Loot questLoot = guild.collectQuestLoot(true, true, ctx);
            if (questLoot != null)
                loot.add(questLoot);

            mapView.invalidate();
            buildingAdapter.notifyDataSetChanged();
            updateExpText(false);
            fillStatsText();
            refresh(false);
            updateQuestList(false);
            // In fridayColAll mode without quest loot, no loot dialog appears and the refresh runs
            // at once. Otherwise it waits for the dialog to be dismissed.
            if (fridayColAll && questLoot == null) {
                refreshAfterLoot();
            } else {
                new GuildDlgLoot().show(ctx, GuildDlgLoot.SMODE.COLLECT_ALL, null, loot, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refreshAfterLoot();
                    }
                });
            }

            if (!fridayColAll && incomeBldWithMaxUp != null) {
                Guild.inst.ghallReportCollect(incomeBldWithMaxUp.type, true);
            }

            playCollectSound();
        } else if (!fridayColAll && tallyTs > 0) {
            showNotifyDialog(tallyTs, originalIncomeBlds);
        }
        return false;
    }

    private boolean rebuildBuildingList(boolean invokerIsClick) {
        if (buildingContainer == null || buildingContainer.getVisibility() != View.VISIBLE)
            return false;

        boolean changed = false;

        // Rows are rebuilt from scratch when the number of BuildingRow-tagged children differs
        // from the number of eligible buildings. Untagged rows do not count.
        boolean bCreate = buildingContainer.getChildCount() == 0;

        int cntReq = 0;
        for (Guild.Building bld : guild.buildings) {
            if (bld.meetsRequirement())
                ++cntReq;
        }
        if (!bCreate) {
            int cntReq2 = 0;
            for (int k = 0, cnt = buildingContainer.getChildCount(); k < cnt; ++k) {
                View v = buildingContainer.getChildAt(k);
                if (v.getTag() instanceof BuildingRow) {
                    ++cntReq2;
                }
            }
            if (cntReq != cntReq2) {
                buildingContainer.removeAllViews();
                bCreate = true;
            }
        }

        boolean fuelAllowed = Guild.inst.isBldBuffsExist(0);
        boolean skipAllowed = Guild.inst.isBldBuffsExist(24);

        // Many rows get a tighter vertical padding.
        int vPad = -1;
        if (bCreate) {
            int nReg = cntReq;
            int N_massScale = 7;
            if (nReg >= N_massScale) {
                vPad = (int) (density * N_massScale);
            }
        }

        // Rows shown above the regular buildings.
        int viewIdx = 0;
        for (int k = 2; k >= 0; --k) {
            if (syncFoundingView(k))
                ++viewIdx;
        }
        if (hasExtraRow())
            viewIdx++;

        int viewIdx2 = viewIdx;
        for (int k = 0; k < guild.buildings.length; ++k) {
            Guild.Building bld = guild.buildings[k];
            if (!bld.meetsRequirement())
                continue;
            ViewGroup v2;
            if (bCreate) {
                v2 = (ViewGroup) inflater.inflate(LayoutRes.E0, null);
                {
                    ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(-1, -2);
                    buildingContainer.addView(v2, mp);
                }
                // Every row that has something above it gets the top margin.
                if (viewIdx2 > 0) {
                    float dp8 = ctx.getResources().getDimension(DimenRes.S);
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v2.getLayoutParams();
                    mp.topMargin = (int) dp8;
                }
                TextView tv = v2.findViewById(ViewIds.ve);
                tv.setText(bld.getLevelName(ctx, true));
                if (vPad != -1) {
                    v2.setPadding(v2.getPaddingLeft(), vPad, v2.getPaddingRight(), vPad);
                }
                BaseActivity.enableSoundFxReqByPref(v2);
            }
            else {
                v2 = (ViewGroup) buildingContainer.getChildAt(viewIdx2);
            }
            // The result is the OR over all rows of bindBuildingRow's needs-check flag.
            changed |= bindBuildingRow(ctx, this, false, this, this, v2, bld, true, invokerIsClick, fuelAllowed, skipAllowed, action2, action2, lootListener, buildingChangeListener, notifyAction, action, false);
            ++viewIdx2;
        }
        return changed;
    }

    /**
     * Hides the list and the view of the page just below the top of the stack.
     */
    private void showBuildingPage() {
        anchorView.setVisibility(View.GONE);

        scrollView2.setVisibility(View.GONE);
        headerView3.setVisibility(View.VISIBLE);

        if (pageStack.size() >= 2) {
            ArrayList list = this.pageStack;
            PageEntry prev = (PageEntry) list.get(list.size() - 2);
            if (prev.view != null) {
                prev.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View holder kept in the row's tag. A selectedIndex of -1 matches no mode, so the first bind
     * always does a full build.
     */
    static class BuildingRow {
        LinearLayout container;
        TextView levelText;
        ProgrBarRRect progressBar;
        TextView nameText;
        TextView countText;
        View actionButton;
        View badgeView;
        ProgrBarrel barrel;
        int selectedIndex;   // tracks which state it was set to
        int iconId;         // tracks which icon was shown

        {
            selectedIndex = -1;
            iconId = 0;
        }
    }

    /**
     * Binds one building row, caching its views and last state in a BuildingRow tag. It returns
     * whether the row is in a timed or upgrading state. It returns false when production has
     * started without an active requirement.
     */
    static boolean bindBuildingRow(BaseActivity ctx,
                                   GuildDlg gdlg,
                                   boolean doSkipUpdate,
                                   GuildDlg dlg,
                                   Object tag,
                                   ViewGroup row,
                                   Guild.Building bld,
                                   boolean useCount,
                                   boolean doSkipUpdate2,
                                   boolean flag2,
                                   boolean flag3,
                                   Runnable r1,
                                   Runnable r2,
                                   BuildingAction2 buildingListener,
                                   BuildingCallback buildingChangeLis,
                                   Runnable r5,
                                   Runnable runnableAbst,
                                   boolean collectBuildingPage) {
        boolean idle = bld.isWorkerShortage();
        boolean occupied = bld.isActiveWithTimer();
        boolean collected = occupied && (bld.isMarked());
        boolean urgentAttn = occupied && !collected && bld.isUrgent();

        // Row state; when it has not changed only the progress and level texts are refreshed.
        int bdMode;
        if (useCount && bld.isIdle())
            bdMode = 4;
        else if (useCount && bld.isUpgrading()) {
            if (bld.upgradeMode != 0)
                bdMode = 31;
            else
                bdMode = 3;
        } else if (idle) {
            if (occupied) {
                bdMode = 21;
            } else {
                bdMode = 2;
            }
        }
        else if (occupied) {
            if (collected)
                bdMode = 12;
            else if (urgentAttn)
                bdMode = 11;
            else
                bdMode = 1;
        } else
            bdMode = 0;

        Object viewTag = row.getTag();
        BuildingRow inst;
        if (viewTag == null) {
            inst = new BuildingRow();
            row.setTag(inst);
            inst.container = row.findViewById(ViewIds.S9);
            inst.levelText = row.findViewById(ViewIds.Q9);
            inst.progressBar = row.findViewById(ViewIds.ia);
            inst.nameText = row.findViewById(ViewIds.Wf);
            inst.countText = row.findViewById(ViewIds.Of);
            inst.actionButton = row.findViewById(ViewIds.o0);
            inst.badgeView = row.findViewById(ViewIds.j0);
            inst.barrel = row.findViewById(ViewIds.X9);
            // State-dependent visibility is applied below when the state changes.
        } else {
            inst = (BuildingRow) viewTag;
        }

        // Type 24 uses flag3; rebuildBuildingList passes skipAllowed there, and fuelAllowed as
        // flag2 for the others.
        if (!doSkipUpdate)
            updateBuildingSlot(ctx, dlg, gdlg.rootLayout, false, inst.barrel, bld, bld.type == 24 ? flag3 : flag2, false, runnableAbst);
        // Idle and upgrading rows show a fixed state icon with progress instead of products.
        boolean v = Util.isAnyOf3(bdMode, 3, 31, 4);

        boolean needsNetCheck = Util.isAnyOf5(bdMode, 1, 11, 21, 3, 31);
        int resItemId = 0;
        // The icon id is part of the row's cache key, so switching product or custom production
        // forces a full rebuild.
        if (!v && bld.isStarted2()) {
            Guild.BuildRequirement br = bld.activeRequirement;
            if (br != null) {
                resItemId = Guild.itmDescMap.get(br.baseBits).icoId;
                if (occupied && bld.hasCustomProduction()) {
                    if (bld.isFactory())
                        resItemId = Guild.inst.shipTaskSlots[Guild.inst.getCurTierA()].iconId;
                    else if (bld.isHarbor())
                        resItemId = Guild.inst.getCurrentCaravan().getIconId();
                    else if (bld.isLimited())
                        resItemId = Guild.inst.getCurAirship().getIconId();
                }
            }
        }
        // Fast path: the same state and icon as the last bind only refresh progress and level
        // text. State 0 always rebuilds when doSkipUpdate2 is set; rebuildBuildingList passes
        // invokerIsClick there.
        if (bdMode == inst.selectedIndex && ((bdMode != 0) || !doSkipUpdate2) && resItemId == inst.iconId) {
            if ((bdMode == 1 || bdMode == 11 || bdMode == 21) || v) {
                updateRowProgress(inst, bld, v);
            }
            if (bdMode == 2 || bdMode == 21) {
                setBuildingLevelText(inst.levelText, bld);
            }
            return needsNetCheck;
        }

        inst.selectedIndex = bdMode;
        inst.iconId = resItemId;
        // A full rebuild drops all icons before they are recreated for the new state.
        inst.container.removeAllViews();
        inst.container.setOrientation(LinearLayout.HORIZONTAL);

        if (v) {
            int ibx;
            inst.levelText.setVisibility(View.INVISIBLE);
            inst.progressBar.setVisibility(View.VISIBLE);
            inst.nameText.setVisibility(View.VISIBLE);
            inst.countText.setVisibility(View.GONE);
            inst.actionButton.setVisibility(View.GONE);
            inst.badgeView.setVisibility(View.GONE);
            if (bdMode == 4) {
                ibx = DrawableRes.C5;
            } else if (bdMode == 31) {
                ibx = DrawableRes.X9;
            } else {
                ibx = DrawableRes.y9;
            }
            createToolbarItem(ctx, inst.container, ibx, 0, true, false, false);
            updateRowProgress(inst, bld, true);
            return needsNetCheck;
        }

        boolean isCraft = bld.hasCustomProduction();

        // Visibility follows the state. Collected rows show only the count text, running rows show
        // the progress, and the action button appears only on worker shortage.
        inst.levelText.setVisibility(bdMode != 0 && !collected ? (isCraft ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        inst.progressBar.setVisibility(collected ? View.GONE : occupied ? View.VISIBLE : (bdMode == 0 ? View.GONE : View.INVISIBLE));
        inst.nameText.setVisibility(occupied && !collected && !idle ? View.VISIBLE : View.GONE);
        inst.countText.setVisibility(collected ? View.VISIBLE : View.GONE);
        inst.actionButton.setVisibility(idle ? View.VISIBLE : View.GONE);
        inst.badgeView.setVisibility(urgentAttn ? View.VISIBLE : View.GONE);
        // Status 1 from handleUrgent runs r2 and plays the sound; status 2 shows a simple dialog.
        if (urgentAttn) {
            gdlg.preloadCollectSound();
            inst.badgeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ignores repeated taps that come too fast.
                    if (!gdlg.checkFastClick(tag))
                        return;
                    final int status = Guild.inst.handleUrgent(bld);
                    if (status == 1) {
                        if (r2 != null) {
                            r2.run();
                        }
                        gdlg.playCollectSound();
                    } else if (status == 2) {
                        GuildDlg.showSimpleDialog(ctx, collectBuildingPage);
                    }
                }
            });
        }

        if (bld.isStarted2()) {
            if (bld.activeRequirement == null)
                return false;
            createToolbarItem(ctx, inst.container, resItemId, 0, true, false, false);

            setBuildingLevelText(inst.levelText, bld);

            if (collected) {
                SpannableStringBuilder b = new SpannableStringBuilder();
                b.append(ctx.getString(StringIds.mk));
                b.append("\n");
                Guild.GuildLevelSpec bLvl = bld.currentStage();
                if (bLvl != null) {
                    bLvl.describe(ctx, b, (int) (ctx.getResources().getDisplayMetrics().scaledDensity * 20.0f));
                }
                inst.countText.setText(b);
            } else {
                if (occupied) {
                    updateRowProgress(inst, bld, false);
                }

                if (idle) {
                    gdlg.preloadCollectSound();
                    inst.actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!gdlg.checkFastClick(tag))
                                return;

                            gdlg.collectBuilding(bld, ctx, buildingListener, buildingChangeLis, collectBuildingPage);

                            setBuildingLevelText(inst.levelText, bld);
                        }
                    });
                }
            }
        } else if (!bld.isTimedProduct() && (!isCraft || !doSkipUpdate)) {
            // Longest run of unlocked products in one line, and the number of lines.
            boolean hasBreak = false;
            int rowSp = 0;
            int rowSpan = 0;
            int rowCnt = 1;
            for (Guild.BuildRequirement buildRequirement : bld.products) {
                if (!buildRequirement.isLocked() && rowSp < ++rowSpan) {
                    rowSp = rowSpan;
                }
                if (buildRequirement.isPrivileged) {
                    rowCnt++;
                    hasBreak = true;
                    rowSpan = 0;
                }
            }
            LinearLayout pane = inst.container;
            // With breaks, the row container stacks horizontal panes vertically, one pane per
            // line.
            if (hasBreak) {
                pane.setOrientation(LinearLayout.VERTICAL);
                pane = new LinearLayout(ctx);
                pane.setOrientation(LinearLayout.HORIZONTAL);
                pane.setGravity(Gravity.CENTER);
                inst.container.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Compact icons are used on non-large screens when one line holds 6 or more products,
            // or when there are 3 or more lines and doSkipUpdate is false.
            boolean usesQuest = (rowSp >= 6 || !doSkipUpdate && rowCnt >= 3) && !UApp.app.isLargeScreen();
            boolean forceSwDown = false;
            for (Guild.BuildRequirement bd2 : bld.products) {
                // A new line opens just before the product that follows a privileged one. Locked
                // products still set the break, because the flag is set before the lock check.
                if (forceSwDown) {
                    pane = new LinearLayout(ctx);
                    pane.setOrientation(LinearLayout.HORIZONTAL);
                    pane.setGravity(Gravity.CENTER);
                    inst.container.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    forceSwDown = false;
                }
                if (bd2.isPrivileged) forceSwDown = true;

                if (bd2.isLocked()) {
                    continue;
                }

                int iconResId = Guild.itmDescMap.get(bd2.baseBits).icoId;
                Guild.BuildRequirement prod = bd2;
                ToolbarItem item = createToolbarItem(ctx, pane, iconResId, bd2.cap, false, usesQuest, true);
                item.setColorFilter(null);
                item.setTransparent(!prod.isAvailable(bld));
                boolean whenCraft = isCraft;
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!gdlg.checkFastClick(tag)) {
                            return;
                        }

                        // A tap does nothing once production has started.
                        if (bld.isStarted2())
                            return;

                        if (whenCraft) {
                            new GuildDlgBuilding().show(ctx, gdlg, bld, true, r5, null, null, r1, runnableAbst);
                        } else {
                            new ProdItemDlg().show(ctx, gdlg, collectBuildingPage, bld, prod, new Runnable() {
                                @Override
                                public void run() {
                                    if (r1 != null)
                                        r1.run();
                                }
                            });
                        }
                    }
                });
                item.setClickable(true);
            }
        }

        return needsNetCheck;
    }

    private void updateMosaic(int pos)
    {
        // The switcher's child at pos 1 shows currentTab, and its neighbours show the tabs on
        // either side. For example, with currentTab 5, pos 0 gets mosaic 4 and pos 2 gets 6. A
        // child is only reloaded when it holds a different index.
        final int mInd = currentTab + pos - 1;
        GuildMosaicView gmv = (GuildMosaicView) mosaicSwitcher.getChildAt(pos);
        if (gmv.getMosaiInd() != mInd) {
            gmv.setMosaic(guild.coins, guild.mosaicInd, guild.bonusLevel, mInd);
        }
    }
}
