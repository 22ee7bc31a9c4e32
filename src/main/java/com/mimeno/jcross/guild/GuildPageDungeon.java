/*
 * Runs the dungeon page of the guild dialog. Before a run it shows door panels, the current
 * dungeon hero's stats and equipment, and the dungeon item grids; once Guild.inst.curDungeon is
 * set, it swaps to the dungeon panel and asks the owning dialog to show the dungeon. prepare
 * builds the door rows and both item grids, and refreshHero re-reads Guild.inst.getDungeonHero()
 * into the shared InfoCtx and the adapters. The static pickHeroes dialog sets the worker slot and
 * then runs a callback; this page passes refreshTask, which closes the page or redraws the hero.
 * Door taps go through showDoorDialog, which checks rest, burial, lock state and expenses before
 * starting a dungeon. One descPopup field is shared: item taps do nothing while it is open, and
 * most buttons dismiss it first.
 */
package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.SoundIds;
import com.mimeno.jcross.SpriteSheet;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungeonActions;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.HeaderGridView;
import com.mimeno.views.LimitedLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuildPageDungeon extends GuildPage {

    /**
     * Holds the hero panel views. It is bound once in prepare, then refreshed by refreshStats,
     * refreshEquipment and refreshHero through its validate methods.
     */
    private InfoCtx infoCtx = new InfoCtx();

    /**
     * dungeonPanel and pickPanel are switched by applyState; pickPanel is hidden and dungeonPanel
     * shown once a dungeon is running.
     */
    View dungeonPanel;
    View pickPanel;

    CorrectGridView heroEquipGrid;
    GuildDlg.GuildAdapter heroEquipAdapter;
    CorrectGridView itemsGrid;
    GuildDlg.GuildAdapter itemsAdapter;

    /**
     * Non-null only while the cola popup is open. Its dismiss listener resets it to null, and the
     * item click handlers return early while it is set.
     */
    private DialogUtil.TipDialog descPopup;

    /**
     * Passed to pickHeroes as the dismiss callback, so it runs however the pick dialog closes. If
     * no hero was chosen, there is nothing for the page to show and it asks the dialog to close
     * it; otherwise it redraws the newly picked hero.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            dismissPopup();
            if (Guild.inst.getDungeonHero() == null) {
                if (dialog != null)
                    dialog.closePage();
            } else {
                refreshHero();
            }
        }
    };

    /**
     * Clearing the field after dismissing is what lets the early-return guards in itemClick,
     * itemLongClick and heroEquipClick accept taps again.
     */
    private void dismissPopup() {
        if (descPopup != null) {
            descPopup.dismiss();
            descPopup = null;
        }
    }

    /**
     * Does nothing while a dungeon is running, so the hero cannot be swapped mid-run. far marks a
     * forced first pick: it ignores the saved favourites preference, shows the pick-first text,
     * hides the tabs, and (through hideFav) hides the favourite toggles. Input is locked before
     * the dialog shows and unlocked in its dismiss listener.
     */
    public static void pickHeroes(final BaseActivity a, final boolean far, final Runnable onDismiss) {
        if (Guild.inst.curDungeon != null)
            return;
        Guild.inst.refreshDungeon();

        final Dialog dialog = new Dialog(a);
        DialogUtil.setupDialog(dialog, true, true);

        boolean favs = UApp.appState.getBool("DNG_PICK_HEROES_FAVS", false);
        // favorites tab only outside forced pick and when there are favorites to show
        boolean isFavsOnly = !far && favs && !Guild.inst.heroesFav.isEmpty();
        final HeroPickAdapter heroesAdapter = new HeroPickAdapter(a, isFavsOnly, far);

        // The card tag is the hero id set in getView. Dismissing here fires the dismiss listener,
        // which unlocks input and runs onDismiss. For example, a forced pick of hero 3 logs
        // "pick_hero_f_3".
        heroesAdapter.cardClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object o = v.getTag();
                if (!(o instanceof Integer))
                    return;

                int heroId = (int)o;
                Guild.inst.setWorkerSlot(heroId);
                dialog.dismiss();

                UApp.appState.trackEvent((far ? "pick_hero_f_" : "pick_hero_") + heroId, false, true);
            }
        };

        LayoutInflater inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LimitedLinearLayout root = (LimitedLinearLayout)inflater.inflate(LayoutRes.dlg_pick_hero, null);
        DialogUtil.attachLayout(a, root);
        UApp.initLayout(root, false);
        BaseActivity.enableSoundFxReqByPref(root);

        HeaderGridView gridView = (HeaderGridView)root.findViewById(ViewIds.grid_heroes);

        View header = inflater.inflate(LayoutRes.dlg_pick_hero_header, null);
        header.findViewById(ViewIds.text_pick_first).setVisibility(far ? View.VISIBLE : View.GONE);
        header.findViewById(ViewIds.layout_tabs).setVisibility(far ? View.GONE : View.VISIBLE);

        final TextView favTab = (TextView)header.findViewById(ViewIds.btn_tab_favs);
        final TextView allTab = (TextView)header.findViewById(ViewIds.btn_tab_all);
        a.applyIcon(favTab, DrawableRes.ic_fav_on, true);
        favTab.setSelected(heroesAdapter.favsOnly);
        allTab.setSelected(!heroesAdapter.favsOnly);

        // A tap on the favourites tab while the favourites list is empty counts as a tap on the
        // all tab. If the resulting mode equals the current one, nothing changes. Otherwise the
        // mode is flipped, stored, and reflected in both tabs. rebuild refills the shown list and
        // notifyDataSetChanged redraws the grid from it, so both calls are needed.
        View.OnClickListener oc = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean favsNew = view == favTab;
                if (favsNew && Guild.inst.heroesFav.isEmpty())
                    favsNew = false;
                if (heroesAdapter.favsOnly == favsNew)
                    return;
                heroesAdapter.favsOnly = !heroesAdapter.favsOnly;
                UApp.appState.putBool("DNG_PICK_HEROES_FAVS", heroesAdapter.favsOnly);

                favTab.setSelected(heroesAdapter.favsOnly);
                allTab.setSelected(!heroesAdapter.favsOnly);
                heroesAdapter.rebuild();
                heroesAdapter.notifyDataSetChanged();
            }
        };

        favTab.setOnClickListener(oc);
        allTab.setOnClickListener(oc);

        // The header holds the pick text and tabs and is added as a non-selectable header before
        // the adapter is attached.
        gridView.addHeaderView(header, null, false);
        gridView.setAdapter(heroesAdapter);

        // This lock is held for the whole life of the dialog; the dismiss listener below is the
        // only place it is released.
        UApp.appState.lockInput(a);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UApp.appState.unlockInput();
                if (onDismiss != null)
                    onDismiss.run();
            }
        });

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * The rest countdown keeps running while the app is paused, so the rest label is rebuilt on
     * resume.
     */
    @Override
    public void onResume() {
        refreshDungeonTime();
    }

    /**
     * With a running dungeon the dialog is asked to show it. With no hero at all, a forced pick
     * opens, and refreshTask closes the page if the user leaves without choosing.
     */
    @Override
    public void onShowAniDone() {
        if (guild.curDungeon != null) {
            applyState(false, false, true, false);
        } else if (Guild.inst.getDungeonHero() == null)
            pickHeroes(context, true, refreshTask);

        super.onShowAniDone();
    }

    /**
     * Does nothing without a running dungeon or once the page is closed. showDng swaps the panels,
     * clrHx clears the dialog highlight, and refreshDng calls showDungeon, passing dngStart
     * through. A fresh start from the door dialog passes all four as true.
     */
    private void applyState(boolean showDng, boolean clrHx, boolean refreshDng, boolean dngStart) {
        if (guild.curDungeon == null || isClosed())
            return;

        if (showDng) {
            pickPanel.setVisibility(View.GONE);
            dungeonPanel.setVisibility(View.VISIBLE);
        }
        if (clrHx)
            dialog.highlightView(null, 0);

        if (refreshDng)
            dialog.showDungeon(true, dngStart);
    }

    @Override
    public void prepare() {
        // If a dungeon is already running, only the panels are swapped and the method returns
        // early. In that case the door rows, grids, adapters and button listeners are not built,
        // and heroEquipAdapter and itemsAdapter stay unset.
        inflate2(LayoutRes.guild_page_dungeon, 3);

        dungeonPanel = pageView.findViewById(ViewIds.layout_dungeon);
        pickPanel = pageView.findViewById(ViewIds.layout_pick);

        if (guild.curDungeon != null) {
            applyState(true, false, false, false);
            return;
        }

        // Door panels carry their door index as the tag, set in the row loop below.
        final View.OnClickListener doorOc = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialog.checkFastClick(GuildPageDungeon.this))
                    return;

                dismissPopup();
                Object o = v.getTag();
                if (!(o instanceof Integer))
                    return;

                int dIdx = (int)o;
                showDoorDialog(dIdx);
            }
        };

        pageView.findViewById(ViewIds.btn_pick_hero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dialog.checkFastClick(GuildPageDungeon.this))
                    return;
                dismissPopup();
                pickHeroes(context, false, refreshTask);
            }
        });

        pageView.findViewById(ViewIds.btn_legend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dialog.checkFastClick(GuildPageDungeon.this))
                    return;
                dismissPopup();
                showLegend(context);
            }
        });

        // The page's dialog serves as both the owner and the tip dialog, and tips are anchored to
        // its rootLayout2.
        infoCtx.setup(false, context, dialog, dialog, dialog.rootLayout2, pageView, density);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dungeonRows = (LinearLayout)pageView.findViewById(ViewIds.layout_doors);

        int doorPanelW = (int)context.getResources().getDimension(DimenRes.door_width);
        int rowGap = (int)(4 * density);
        // When forest level 15 is revealed, an extra row with index -1 is drawn above the regular
        // doors.
        boolean shiver = Guild.inst.isForestLvlRevealed(15);

        // Row -1 holds up to four forest doors, 15 to 18, and rows 0 to 4 hold doors 0 to 14,
        // three per row. For example, row 2 column 1 gives dIdx 7, and row -1 column 2 gives dIdx
        // 17.
        for (int row = shiver ? -1 : 0; row < 5; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first regular row gets 12dp when a forest row sits above it. Each later row gets
            // the 4dp gap, and the top row gets none. At density 2 these are 24px and 8px.
            mlp.topMargin = row == 0 && shiver ? (int)(12 * density) : row > 0 ? rowGap : 0;
            dungeonRows.addView(rowLayout, mlp);

            // The same value results on every row: shard markers need at least one dungeon shard
            // and quest 19 to be started.
            boolean shrdPrc = guild.countDungeonShards() > 0 && guild.getQuest(19).isStarted();

            for (int column = 0; column < (row == -1 ? 4 : 3); column++) {
                int dIdx = row == -1 ? 15 + column : row * 3 + column;
                // Forest doors stop at the first unrevealed index, so a revealed forest door after
                // an unrevealed one is not drawn.
                if (dIdx >= 15 && !Guild.inst.isForestLvlRevealed(dIdx))
                    break;

                View doorPanel = inflater.inflate(LayoutRes.item_dungeon_door, null);
                ImageView doorIcon = (ImageView)doorPanel.findViewById(ViewIds.img_door);
                ImageView shardIcon = (ImageView)doorPanel.findViewById(ViewIds.img_shard);
                TextView doorName = (TextView)doorPanel.findViewById(ViewIds.text_door);
                setupDoor(context, doorIcon, doorName, dIdx, false);

                // Shard markers appear only on regular doors 0 to 14 whose shard has not yet been
                // found.
                shardIcon.setVisibility(shrdPrc && dIdx < 15 && !guild.isDungeonShardFound(dIdx) ? View.VISIBLE : View.GONE);

                doorPanel.setTag(dIdx);
                doorPanel.setOnClickListener(doorOc);

                // Each door panel has the fixed door_width. Every column after the first gets the
                // same 4dp left gap as the rows.
                ViewGroup.MarginLayoutParams llp = new ViewGroup.MarginLayoutParams(doorPanelW, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (column > 0)
                    llp.leftMargin = rowGap;
                rowLayout.addView(doorPanel, llp);
            }
        }

        // Both grids read guild.inventory in different modes and lay out seven columns. Only the
        // dungeon items grid gets the long-click favourite toggle.
        heroEquipGrid = (CorrectGridView)pageView.findViewById(ViewIds.grid_hero_equip);
        heroEquipAdapter = new GuildDlg.GuildAdapter(context, guild.inventory,
                GuildDlg.GuildAdapter.ItemGridMode.HERO_EQUIP, heroEquipClick);
        heroEquipGrid.setAdapter(heroEquipAdapter);
        GuildDlg.setupGrid(heroEquipGrid, 7, true, false);

        itemsGrid = (CorrectGridView)pageView.findViewById(ViewIds.grid_dungeon_items);
        itemsAdapter = new GuildDlg.GuildAdapter(context, guild.inventory,
                GuildDlg.GuildAdapter.ItemGridMode.DUNGEON_ITEMS, itemClick);
        itemsAdapter.longClickListener = itemLongClick;
        itemsGrid.setAdapter(itemsAdapter);
        GuildDlg.setupGrid(itemsGrid, 7, false, true);

        // This must run after both adapters exist, because refreshHero notifies the equipment
        // adapter and sets the filter on the items adapter.
        refreshHero();

        // When the skills dialog closes, the stats text and the items grid are refreshed; the
        // sprite and equipment slots are left alone.
        pageView.findViewById(ViewIds.btn_hero_skills).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dialog.checkFastClick(GuildPageDungeon.this))
                    return;
                dismissPopup();

                DungeonData.Hero hero = Guild.inst.getDungeonHero();
                if (hero == null)
                    return;
                GuildDlg.HeroSkillsDlg summaryDlg = new GuildDlg.HeroSkillsDlg();
                summaryDlg.show(context, hero, dialog, true, new Runnable() {
                    @Override
                    public void run() {
                        refreshStats();
                        itemsAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        pageView.findViewById(ViewIds.btn_dungeon_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dialog.checkFastClick(GuildPageDungeon.this))
                    return;
                dismissPopup();
                DungeonActions.Menu dngMenu = new DungeonActions.Menu();
                dngMenu.show(context, dialog);
            }
        });
    }

    /**
     * Does nothing while a dungeon runs or when no hero is set. refreshDungeonTime runs first so
     * restMs is re-read before the rest check. The dialog then has four outcomes: resting (no
     * enter button), buried (shows the building requirement), unlocked (shows expenses and an
     * enter button), or locked (shows a hint only).
     */
    void showDoorDialog(final int dgnIdx) {
        if (guild.curDungeon != null)
            return;

        final DungeonData.Hero hero = guild.getDungeonHero();
        if (hero == null)
            return;
        refreshDungeonTime();

        // OPTIONS is indexed directly by the door index taken from the tapped panel's tag.
        DungeonData.DungenOptions o = DungeonData.OPTIONS[dgnIdx];
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(LayoutRes.dlg_dungeon_door, null);

        final View vpick = view.findViewById(ViewIds.door_pick);

        // Input stays locked until this dialog is dismissed, including when it is closed through
        // the enter button.
        UApp.appState.lockInput(context);
        final Dialog dlg = DialogUtil.createDialog(context, null, false,
                null, false, false, false, 0, 0, view, false, 0,
                false, true, false, "drawable/guildbar");
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UApp.appState.unlockInput();
            }
        });

        TextView textTitle = (TextView)view.findViewById(ViewIds.text_title);

        // When both conditions hold, the resting message wins over the too-many-resting message.
        if (hero.restMs > 0 || Guild.inst.isTooManyRestingHeroes()) {
            textTitle.setText(hero.restMs > 0 ? StringIds.hero_resting : StringIds.too_many_resting);
            view.findViewById(ViewIds.img_resting).setVisibility(View.VISIBLE);
            vpick.setVisibility(View.GONE);
        } else {
            TextView expText = (TextView)view.findViewById(ViewIds.text_dungeon_name);

            SpannableStringBuilder expSB = new SpannableStringBuilder();
            int s = (int)(20 * density);
            Spanut.appendIconOffset(context, expSB, DrawableRes.ic_dungeon, s, 0, 0);
            expSB.append(" " + context.getString(StringIds.dungeon_label) + UApp.currencyPrefix(true) + o.title);
            expText.setText(expSB);
            expText.setVisibility(View.VISIBLE);

            ImageView vpickI = (ImageView)vpick.findViewById(ViewIds.img_door);
            TextView vpickT = (TextView)vpick.findViewById(ViewIds.text_door);
            setupDoor(context, vpickI, vpickT, dgnIdx, false);

            if (Guild.inst.isDungeonDoorBuried(dgnIdx)) {
                // The requirement names building 22 and the level one past the door's depth; for
                // example, a depth of 2 displays the short string for level 3.
                textTitle.setText(context.getString(StringIds.requires) + UApp.currencyPrefix(true)
                        + Guild.inst.getBuilding(22).getName(context, false) +
                        " " + Guild.getLvlShortStr(context, DungeonData.doorDepth(dgnIdx) + 1));
            } else if (Guild.inst.isDungeonUnlocked(dgnIdx)) {
                textTitle.setText(StringIds.door_open_hint);

                boolean needShowX = o.expenses != null;
                view.findViewById(ViewIds.layout_expenses).setVisibility(needShowX ? View.VISIBLE : View.GONE);

                if (needShowX) {
                    ViewGroup xp = (ViewGroup)view.findViewById(ViewIds.layout_expense_items);

                    final View.OnClickListener ocItem = new View.OnClickListener() {
                        public void onClick(View v) {
                            Object to = v.getTag();
                            if (!(to instanceof Guild.ITM_DESC))
                                return;
                            Guild.ITM_DESC desc = (Guild.ITM_DESC)to;
                            GuildDlg.showItemTip(context, null,
                                    v, view, true, desc, false, false, false);
                        }
                    };

                    // Each expense shows its required amount and is flagged when the inventory
                    // holds fewer. For example, needing 3 while holding 2 flags that item.
                    for (Guild.RRES res : o.expenses) {
                        boolean xpOkItem = Guild.inst.inventory.getItemCount(res.itemId) >= res.getAmount();
                        Guild.ITM_DESC idesc = Guild.itmDescMap.get(res.itemId);

                        View iv = GuildDlg.addItemView(context, li, xp, idesc.icoId, res.getAmount(),
                                false, !xpOkItem);
                        iv.setTag(idesc);
                        iv.setOnClickListener(ocItem);
                    }

                    // When expenses cannot be paid, the enter button is hidden but the expense
                    // list stays visible, so the player can see what is missing. The early return
                    // also skips the equipment hint.
                    if (!Guild.inst.checkStartDungeonExpenses(dgnIdx, false)) {
                        vpick.setVisibility(View.GONE);
                        return;
                    }
                }

                // The hint appears if any empty equipment slot has matching equipment in the guild
                // for the hero's level.
                int heroLvl = hero.getLevel(true);

                boolean canEquip = false;
                for (int i = 0; i < hero.equipment.length; i++) {
                    if (hero.equipment[i] == null && Guild.inst.isEquipmentForSlotExist(i, heroLvl)) {
                        canEquip = true;
                        break;
                    }
                }

                if (canEquip) {
                    SpannableStringBuilder sp = new SpannableStringBuilder();

                    int s2 = (int)(22 * context.getResources().getDisplayMetrics().density);
                    Spanut.appendIcon(context, sp, DrawableRes.ic_equip, s2, 0);
                    sp.append(" ");
                    sp.append(context.getString(StringIds.equip_available_hint));

                    TextView gt = (TextView)view.findViewById(ViewIds.text_equip_hint);
                    gt.setText(sp);
                    gt.setVisibility(View.VISIBLE);
                }

                ((ImageView)vpick.findViewById(ViewIds.img_door_enter)).setVisibility(View.VISIBLE);
                // The door dialog is dismissed first. curDungeon is checked again because
                // startDungeon may leave it unset, and the page switches to the dungeon only when
                // a run really began.
                vpick.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!dialog.checkFastClick(GuildPageDungeon.this))
                            return;

                        dlg.dismiss();
                        if (guild.curDungeon != null)
                            return;
                        guild.startDungeon(dgnIdx, false);

                        if (guild.curDungeon != null)
                            applyState(true, true, true, true);
                    }
                });
            } else {
                textTitle.setText(StringIds.door_locked_hint);
            }
        }
    }

    /**
     * On returning to the page with a running dungeon, any highlight left on the dialog is
     * cleared.
     */
    @Override
    public void show(boolean animated) {
        super.show(animated);
        if (guild.curDungeon != null)
            applyState(false, true, false, false);
    }

    /**
     * Forest doors (index 15 and up) have no buried state. With fullName true, the lock check is
     * skipped, so the open icon and the long name are shown. The icon is tinted by the door's tier
     * through Guild.filterForTier.
     */
    public static void setupDoor(Context context, ImageView icon, TextView text, int dIdx, boolean fullName) {
        int iconId;
        if (dIdx >= 15) {
            iconId = !fullName && !Guild.inst.isDungeonUnlocked(dIdx) ?
                    DrawableRes.forest_door_locked : DrawableRes.forest_door;
        } else {
            iconId = Guild.inst.isDungeonDoorBuried(dIdx) ? DrawableRes.door_buried :
                    !fullName && !Guild.inst.isDungeonUnlocked(dIdx) ? DrawableRes.door_locked :
                    DrawableRes.door;
        }

        icon.setImageResource(iconId);
        icon.setColorFilter(Guild.filterForTier(dIdx));

        if (text != null)
            text.setText(fullName ? DungeonData.doorLongName(dIdx) : DungeonData.doorShortName(dIdx));
    }

    /**
     * The %MAXLVL placeholder in the legend becomes the currency prefix, the max level and its
     * label. A second line is added when the max level is 26 or more. The tail text follows after
     * blank lines, markup is applied, and opening the legend logs an event.
     */
    public static void showLegend(BaseActivity activity) {
        String msg = activity.getString(StringIds.dungeon_legend);

        int maxLvl = DungeonData.Hero.maxLevel(true);
        String title = UApp.currencyPrefix(true) + maxLvl + activity.getString(StringIds.max_lvl);
        if (maxLvl >= 26) {
            title += "\n" + activity.getString(StringIds.max_lvl_extra);
        }
        msg = msg.replace("%MAXLVL", title);

        msg += "\n\n\n" + activity.getString(StringIds.dungeon_legend_tail);

        SpannableStringBuilder ss = new SpannableStringBuilder(msg);
        Spanut.applyMarkup(activity, ss);

        DialogUtil.createDialog(activity, ss, false,
                null, false, true, false, 0, 0, null, false, DimenRes.legend_text_size,
                true, false, false, "drawable/guildbar");

        UApp.appState.logEvent("open_dng_legend");
    }

    /**
     * Static and not tied to this page, so other dialogs can reuse it. Its hero field is set only
     * by validateEquipment and is read by ocItemEquip.
     */
    public static class InfoCtx {

        BaseActivity activity;
        GuildDlg dlg;
        GuildDlg tipDlg;
        View tipRoot;
        float scale;

        USpriteView heroSprite;
        ProgrBarCircle lvlBar;
        TextView powerText;
        TextView statsText;
        TextView lvlText;
        /**
         * Exactly four slots; validateEquipment reads indices 0 to 3 of hero.equipment and
         * hero.durability.
         */
        ToolbarItem[] equipSlots = new ToolbarItem[4];
        DungeonData.Hero hero;

        public void setup(boolean narrowScreen, BaseActivity activity, GuildDlg dlg, GuildDlg dlgTip,
                          View dialogRoot, final View content, float scale) {
            this.activity = activity;
            this.dlg = dlg;
            tipDlg = dlgTip;
            tipRoot = dialogRoot;
            this.scale = scale;

            heroSprite = (USpriteView)content.findViewById(ViewIds.sprite_hero);
            lvlBar = (ProgrBarCircle)content.findViewById(ViewIds.progr_lvl);
            GuildDlg.initProgrLvl(this.activity, lvlBar, 3, 0xFF80D080, 0xFFD0D0D0);

            powerText = (TextView)content.findViewById(ViewIds.text_power);
            statsText = (TextView)content.findViewById(ViewIds.text_stats);
            lvlText = (TextView)content.findViewById(ViewIds.text_dungeon_lvl);

            Typeface nbFont = UApp.appState.getFont(this.activity);
            powerText.setTypeface(nbFont);
            statsText.setTypeface(nbFont);

            // Narrow layouts pull the sprite closer with an 8-unit left margin and also apply the
            // number font to the level text.
            if (narrowScreen) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)heroSprite.getLayoutParams();
                mlp.leftMargin = (int)(8 * this.scale);
                heroSprite.requestLayout();
                lvlText.setTypeface(nbFont);
            }

            equipSlots[0] = (ToolbarItem)content.findViewById(ViewIds.equip_slot_0);
            equipSlots[1] = (ToolbarItem)content.findViewById(ViewIds.equip_slot_1);
            equipSlots[2] = (ToolbarItem)content.findViewById(ViewIds.equip_slot_2);
            equipSlots[3] = (ToolbarItem)content.findViewById(ViewIds.equip_slot_3);

            // The bar values derive from the slot size. For sz 80 and scale 2, bl is 40 - 11 = 29
            // and the width argument is 80 - 32 = 48.
            final int p = (int)(7 * this.scale), p2 = (int)(2 * this.scale);
            int sz = (int)this.activity.getResources().getDimension(DimenRes.equip_slot_size);
            final int bl = (int)(sz * 0.5f - 5.5f * this.scale);

            for (ToolbarItem ti : equipSlots) {
                ti.setPadding(p);
                ti.barWidth = 50;
                ti.setClickable(false);
                ti.setBarLayout(0, bl, (int)(sz - 16 * this.scale), p2, false, 0xA0CFBFA4);
                ti.setBarOffset(0, 0);
            }
        }

        public void showDungeonLvl(int dIdx) {
            showDungeonLvl(activity, scale, lvlText, dIdx);
        }

        /**
         * Empty slots get icon 0, no listener, no click, and zero durability. Filled slots show
         * the hero's current durability against Guild's maximum for that item. Storing the hero
         * here is what enables the slot tips.
         */
        public void validateEquipment(DungeonData.Hero hero) {
            if (hero == null)
                return;
            this.hero = hero;

            for (int i = 0; i < 4; i++) {
                Guild.ITM_DESC itmDesc = hero.equipment[i];
                ToolbarItem ti = equipSlots[i];

                ti.setImageResource(itmDesc != null ? itmDesc.icoId : 0);
                ti.setTag(itmDesc);
                ti.setOnClickListener(itmDesc != null ? ocItemEquip : null);
                ti.setClickable(itmDesc != null);
                ti.setDurability(0,
                        itmDesc != null ? hero.durability[i] : 0,
                        itmDesc != null ? Guild.inst.getDungeonEquipMaxDur(itmDesc) : 0);
            }
        }

        public void validateHeroSel(DungeonData.Hero hero) {
            if (hero == null)
                return;
            heroSprite.setSprite(hero.getSprite(false), 0);
        }

        /**
         * Any bonus is hidden while the hero is resting. When a bonus shows, power becomes two
         * lines drawn with negative line spacing, and the power icon shifts by half that spacing.
         * At scale 2: my1 is -3, myLn is -12, so the icon offset is -3 + 6 = 3.
         */
        public void validateHeroStats(DungeonData.Hero hero) {
            if (hero == null)
                return;

            bindHeroLvl(lvlBar, hero);

            int s = (int)(24 * scale), ms = (int)(2 * scale);
            int my1 = (int)(-1.5f * scale);
            int myLn = (int)(-6f * scale);

            int bonus = hero.isResting(false) ? 0 : hero.getBonus();
            SpannableStringBuilder ss = new SpannableStringBuilder();
            Spanut.appendIconOffset(activity, ss, DrawableRes.ic_power, s, 0, my1 - (bonus > 0 ? myLn / 2 : 0));
            ss.append(String.valueOf(hero.getPower()));
            if (bonus > 0) {
                ss.append("\n");
                Spanut.appendIconFiltered(activity, ss, DrawableRes.ic_bonus, s, ms * 2,
                        new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY));
                Spanut.appendColored(ss, String.valueOf(bonus), 0xFF707070, 0.8f);
            }
            // Line spacing is reset explicitly, because the same TextView may still carry the
            // two-line spacing from an earlier bind.
            powerText.setLineSpacing(bonus > 0 ? myLn : 0, 1);

            powerText.setText(ss);

            ss = new SpannableStringBuilder();

            // The six stats are laid out in two rows of three, each value preceded by its icon.
            Spanut.appendIcon(activity, ss, DrawableRes.ic_strength, s, ms);
            ss.append(String.valueOf(hero.getStrength()));
            ss.append(" ");
            Spanut.appendIcon(activity, ss, DrawableRes.ic_agility, s, ms);
            ss.append(String.valueOf(hero.getAgility()));
            ss.append(" ");
            Spanut.appendIcon(activity, ss, DrawableRes.ic_wisdom, s, ms);
            ss.append(String.valueOf(hero.getWisdom()));
            ss.append("\n");

            Spanut.appendIcon(activity, ss, DrawableRes.ic_vitality, s, ms);
            ss.append(String.valueOf(hero.getVitality()));
            ss.append(" ");
            Spanut.appendIcon(activity, ss, DrawableRes.ic_dexterity, s, ms);
            ss.append(String.valueOf(hero.getDexterity()));
            ss.append(" ");
            Spanut.appendIcon(activity, ss, DrawableRes.ic_luck, s, ms);
            ss.append(String.valueOf(hero.getLuck()));

            statsText.setText(ss);
        }

        /**
         * The short door name gets a black shadow span across its full length. The text colour
         * comes from Guild.getDoorColor, with the door_text resource passed as the default.
         */
        public static void showDungeonLvl(Context context, float density, TextView text, int dIdx) {
            SpannableStringBuilder ss = new SpannableStringBuilder(DungeonData.doorShortName(dIdx));
            ss.setSpan(new Spanut.ShadowSpan(density * 6, 0xFF000000, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.setTextColor(Util.colorOrDefault(Guild.getDoorColor(dIdx),
                    context.getResources().getColor(ColorRes.door_text)));
            text.setText(ss);
            text.setVisibility(View.VISIBLE);
        }

        /**
         * Does nothing until validateEquipment has stored a hero. The slot tag is the item
         * description set for that slot.
         */
        private final View.OnClickListener ocItemEquip = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hero == null)
                    return;

                Object o = v.getTag();
                if (!(o instanceof Guild.ITM_DESC))
                    return;
                Guild.ITM_DESC desc = (Guild.ITM_DESC)o;

                GuildDlg.showItemTip(false, activity, tipDlg, v, tipRoot, false, desc,
                        false, false, null, false, null, hero,
                        0, null, 0, false, null);
            }
        };
    }

    /**
     * Toggles a favourite for any item whose kind is not 19. It returns true (event consumed) when
     * the page is closed or the popup is open, so no click follows; it returns false only for
     * non-item tags. Boxing to Integer makes remove a remove-by-value call; on a List, an int
     * argument would select remove-by-index instead.
     */
    private final View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (isClosed())
                return true;

            if (descPopup != null)
                return true;

            Object o = v.getTag();
            if (!(o instanceof Guild.Item))
                return false;
            final Guild.Item item = (Guild.Item)o;

            final Guild.ITM_DESC desc = item.desc;
            final DungeonData.Hero hero = Guild.inst.getDungeonHero();

            if (desc.kind != 19) {
                if (hero.favoriteItems.contains(desc.id))
                    hero.favoriteItems.remove((Integer)desc.id);
                else
                    hero.favoriteItems.add(desc.id);
                Guild.inst.nonExpAction(true);
                itemsAdapter.notifyDataSetChanged();
            }

            return true;
        }
    };

    /**
     * Items of kind 19 get a plain tip. Other items get a tip with a favourite button whose label
     * is chosen when the tip opens, and whose runnable toggles the favourite and redraws the grid.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isClosed())
                return;

            if (descPopup != null)
                return;

            Object o = v.getTag();
            if (!(o instanceof Guild.Item))
                return;
            final Guild.Item item = (Guild.Item)o;

            final Guild.ITM_DESC desc = item.desc;
            final DungeonData.Hero hero = Guild.inst.getDungeonHero();

            if (desc.kind != 19) {
                GuildDlg.showItemTip(false, context, dialog,
                        v, dialog.rootLayout2, false, desc,
                        false, false, null, false, null,
                        hero, 0, null,
                        hero.favoriteItems.contains(desc.id)
                                ? StringIds.remove_from_favorites : StringIds.add_to_favorites, true, new Runnable() {
                    @Override
                    public void run() {
                        if (hero.favoriteItems.contains(desc.id))
                            hero.favoriteItems.remove((Integer)desc.id);
                        else
                            hero.favoriteItems.add(desc.id);
                        Guild.inst.nonExpAction(true);
                        itemsAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                GuildDlg.showItemTip(false, context, dialog, v,
                        dialog.rootLayout2, false, desc, false, false, null, false, null,
                        hero, 0, null, 0,
                        false, null);
            }
        }
    };

    /**
     * Item 187 takes the cola path: a use popup when canHeroUseMandraCola(false) allows it,
     * otherwise a plain tip. Any other item is first passed to equipCurHero with true, and that
     * result goes to the tip along with the equip label. The tip's runnable calls it again with
     * false and refreshes the hero only when that call returns true.
     */
    private final View.OnClickListener heroEquipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isClosed())
                return;

            if (descPopup != null)
                return;

            final DungeonData.Hero hero = Guild.inst.getDungeonHero();
            if (hero == null)
                return;

            Object o = v.getTag();
            if (!(o instanceof Guild.Item))
                return;
            Guild.Item item = (Guild.Item)o;

            final Guild.ITM_DESC desc = item.desc;
            if (desc.id == 187) {
                if (Guild.inst.canHeroUseMandraCola(false)) {
                    showMandraColaPopup(desc);
                } else {
                    GuildDlg.showItemTip(false, context, dialog, v,
                            dialog.rootLayout2, false, desc, false, false, null, false,
                            null, null, 0, null, 0,
                            false, null);
                }

                return;
            }

            final boolean isCpl = Guild.inst.equipCurHero(desc, true);

            GuildDlg.showItemTip(false, context, dialog, v,
                    dialog.rootLayout2, false, desc,
                    false, false, null, false, hero,
                    null, 0, null, StringIds.equip, isCpl, new Runnable() {
                @Override
                public void run() {
                    if (Guild.inst.equipCurHero(desc, false))
                        refreshHero();
                }
            });
        }
    };

    /**
     * Only one popup can exist at a time. The use sound is preloaded before the button can be
     * pressed.
     */
    private void showMandraColaPopup(Guild.ITM_DESC desc) {
        if (descPopup != null)
            return;

        RelativeLayout parent = (RelativeLayout)pageView.findViewById(ViewIds.layout_popup_root);
        SpannableStringBuilder ss = desc.getDescStr(context, true, false, false);
        descPopup = new DialogUtil.TipDialog(parent, ss);
        descPopup.setTint(0xFFFFFFFF);
        int p = (int)context.getResources().getDimension(DimenRes.tip_icon_size);
        descPopup.setIcon(desc.icoId, p, p, Gravity.CENTER);
        descPopup.gap = 8;

        dialog.preloadShortSound(SoundIds.use_item);
        // After a use, refreshDungeonTime also dismisses this popup if the hero is no longer
        // resting. The sound plays only when curHeroUseMandraCola returns true.
        View.OnClickListener ocUse = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean canUse = Guild.inst.curHeroUseMandraCola();

                refreshDungeonTime();
                heroEquipAdapter.notifyDataSetChanged();

                if (canUse)
                    dialog.playShortSound(SoundIds.use_item);
            }
        };

        // The cancel button has no listener of its own.
        View btnCancel = descPopup.addButton(DrawableRes.ic_cancel, null);
        View btnUse = descPopup.addButton(DrawableRes.ic_use, ocUse);

        descPopup.setBackground(GuildDlg.instRoundRectGradient(context));
        btnCancel.setBackgroundResource(DrawableRes.btn_round_bg);
        btnUse.setBackgroundResource(DrawableRes.btn_round_bg);
        // The use button's padding grows by 1.4x on all sides; a top padding of 10 becomes 14.
        int pp = (int)(btnUse.getPaddingTop() * 1.4f);
        btnUse.setPadding(pp, pp, pp, pp);

        descPopup.setOnDismiss(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resetting the field here lets the click guards and the next showMandraColaPopup
                // call work again.
                descPopup = null;
            }
        });

        descPopup.show();
    }

    private void refreshStats() {
        DungeonData.Hero hero = Guild.inst.getDungeonHero();
        if (hero == null)
            return;

        infoCtx.validateHeroStats(hero);
    }

    private void refreshEquipment() {
        DungeonData.Hero hero = Guild.inst.getDungeonHero();
        if (hero == null)
            return;

        infoCtx.validateEquipment(hero);
    }

    /**
     * Refreshes the sprite, stats, equipment slots and rest label, then redraws the equipment grid
     * and re-filters the dungeon items for this hero.
     */
    private void refreshHero() {
        DungeonData.Hero hero = Guild.inst.getDungeonHero();
        if (hero == null)
            return;

        infoCtx.validateHeroSel(hero);
        refreshStats();
        refreshEquipment();
        refreshDungeonTime();
        heroEquipAdapter.notifyDataSetChanged();
        itemsAdapter.setDungeonFilter(hero);
    }

    /**
     * Returns when context is not set or no hero exists. While resting, refreshDungeon runs first
     * so restMs is current before it is read. A finished rest hides the label and dismisses the
     * popup.
     */
    private void refreshDungeonTime() {
        if (context == null)
            return;

        DungeonData.Hero hero = Guild.inst.getDungeonHero();
        if (hero == null)
            return;

        if (hero.restMs > 0)
            Guild.inst.refreshDungeon();
        boolean rest = hero.restMs > 0;

        TextView tv = (TextView)pageView.findViewById(ViewIds.text_rest_time);
        tv.setVisibility(rest ? View.VISIBLE : View.GONE);
        if (!rest) {
            dismissPopup();
            return;
        }

        int s = (int)(24 * density), ms = (int)(2 * density);
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(context.getString(StringIds.hero_resting));
        ss.append(" ");
        Spanut.appendIcon(context, ss, DrawableRes.ic_rest, s, ms);
        ss.append(" ");
        // restMs is converted to seconds for the formatter; for example, 5,400,000 ms becomes 5400
        // s.
        ss.append(GuildDlg.formatHourMinFromSec(hero.restMs/1000, true));
        if (hero.stars > 0) {
            ss.append(" ");
            // At most two star icons are drawn, however high hero.stars is.
            int starsCount = Math.min(hero.stars, 2);
            for (int i = 0; i < starsCount; i++)
                Spanut.appendIcon(context, ss, DrawableRes.ic_star, s, ms);
        }
        tv.setText(ss);
    }

    /**
     * Resting heroes get a different pair of ring colours. The progress value comes from
     * hero.getBarValue(0).
     */
    static void bindHeroLvl(ProgrBarCircle c, DungeonData.Hero hero) {
        c.setLvl(hero.getLevel(false));
        boolean rest = hero.isResting(true);
        c.setColors(rest ? 0xFF948FFF : 0xFF80D080, rest ? 0xFF605CB8 : 0xFF505050);
        c.setProgress(true, false, hero.getBarValue(0));
    }

    /**
     * Sprites are cached per index of Guild.inst.heroes when the adapter is built. getView looks
     * them up by hero.id, and favClick indexes heroes by the same id.
     */
    private static class HeroPickAdapter extends BaseAdapter {

        boolean favsOnly;
        ArrayList<DungeonData.Hero> shown = new ArrayList<DungeonData.Hero>();
        boolean hideFav;
        Context ctx;
        SpriteSheet[] sprites;
        LayoutInflater inflater;
        View.OnClickListener cardClick;

        public HeroPickAdapter(Context context, boolean favsOnly, boolean hideFav) {
            ctx = context;
            this.favsOnly = favsOnly;
            this.hideFav = hideFav;

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            sprites = new SpriteSheet[Guild.inst.heroes.length];
            for (int i = 0; i < Guild.inst.heroes.length; i++) {
                DungeonData.Hero hx = Guild.inst.heroes[i];
                sprites[i] = hx.getSprite(false);
            }

            rebuild();
        }

        /**
         * In all mode, heroes are visited in Guild.heroesRemap order; each position is stored as
         * sortIndex and the list is sorted. For example, powers 5, 8, 5 at sortIndex 0, 1, 2 end
         * up ordered 1, 0, 2. In favourites mode, heroesFav is copied in its own order without
         * sorting.
         */
        void rebuild() {
            shown.clear();
            if (!favsOnly) {
                for (int i = 0; i < Guild.inst.heroes.length; i++) {
                    DungeonData.Hero hero = Guild.inst.heroes[Guild.heroesRemap[i]];
                    hero.sortIndex = i;
                    shown.add(hero);
                }

                Collections.sort(shown, new HeroComparator());
            } else {
                shown.addAll(Guild.inst.heroesFav);
            }
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        /**
         * No item object is exposed; getView reads the shown list directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Favourite toggles only appear in all mode, so the shown list does not change; a redraw
         * is enough to update the icons.
         */
        private View.OnClickListener favClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object o = v.getTag();
                if (!(o instanceof Integer))
                    return;
                int heroId = (int)o;

                DungeonData.Hero hero = Guild.inst.heroes[heroId];
                if (Guild.inst.heroesFav.contains(hero))
                    Guild.inst.heroesFav.remove(hero);
                else
                    Guild.inst.heroesFav.add(hero);

                Guild.inst.nonExpAction(true);
                notifyDataSetChanged();
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position falls back to the first hero rather than failing.
            if (position >= shown.size())
                position = 0;

            boolean isNew = convertView == null;

            if (isNew) {
                convertView = inflater.inflate(LayoutRes.item_pick_hero, null);
                BaseActivity.applyTheme(convertView, UApp.appState.themeId);
            } else {
                // A recycled card skips any pressed-state animation left over from its previous
                // binding.
                convertView.jumpDrawablesToCurrentState();
            }

            View cardLayout = convertView.findViewById(ViewIds.layout_hero_card);
            USpriteView usv = (USpriteView)convertView.findViewById(ViewIds.sprite_hero);
            DungeonData.Hero hero = shown.get(position);
            usv.setSprite(sprites[hero.id], 0);

            ProgrBarCircle c = (ProgrBarCircle)convertView.findViewById(ViewIds.progr_lvl);
            // The level ring is set up on every bind, and only for heroes with power above zero.
            boolean power = hero.getPower() > 0;
            c.setVisibility(power ? View.VISIBLE : View.GONE);
            if (power) {
                GuildDlg.initProgrLvl(ctx, c, 4, 0xFF80D080, 0xFFD0D0D0);
                bindHeroLvl(c, hero);
            }

            boolean rest = hero.restMs > 0;
            View iv = convertView.findViewById(ViewIds.img_resting);
            iv.setVisibility(rest ? View.VISIBLE : View.GONE);

            cardLayout.setTag(hero.id);
            cardLayout.setOnClickListener(cardClick);

            // The favourite toggle is hidden on the favourites tab and during a forced pick.
            final boolean showFav = !favsOnly && !hideFav;
            ImageView imFav = (ImageView)convertView.findViewById(ViewIds.img_fav);
            imFav.setVisibility(showFav ? View.VISIBLE : View.GONE);
            if (showFav) {
                imFav.setImageResource(Guild.inst.heroesFav.contains(hero)
                        ? DrawableRes.ic_fav_on : DrawableRes.ic_fav_off);
                imFav.setTag(hero.id);
                imFav.setOnClickListener(favClick);
            }

            return convertView;
        }

        /**
         * The raw Comparator casts both arguments to heroes. Higher power sorts first, and equal
         * power keeps the remap order through sortIndex.
         */
        static class HeroComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return compareHeroes((DungeonData.Hero)o1, (DungeonData.Hero)o2);
            }

            public int compareHeroes(DungeonData.Hero hero1, DungeonData.Hero hero2) {
                int pow1 = hero1.getPower(), pow2 = hero2.getPower();
                return pow1 != pow2 ? pow2 - pow1 : hero1.sortIndex - hero2.sortIndex;
            }
        }
    }
}
