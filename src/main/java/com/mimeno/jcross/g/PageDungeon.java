/*
 * Runs the dungeon page of the guild screen. It shows the main hero's panel, one door button per
 * visible level, pets and carried items, and it starts dungeon runs using the shared BoardState
 * singleton. startDungeon builds either a TileMap for a hands-on run or a ChargeEffect for an
 * autonomous run, stores it in board.activeDialog, and moves vials, companions and items from the
 * inventory into the run's player. updateAutoRunView then does one of two things: it builds the
 * autonomous progress panel, which updateAutoProgress redraws about once a second through
 * restingRefresh, or it inflates and wires the DungameView and its BoardController once per run.
 * setupViews must run before refresh and updateDoors, because they use the adapters, door rows and
 * panel it creates.
 */
package com.mimeno.jcross.g;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.d.DragLinearLayout;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.HeaderGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import unnamed.Actor;
import unnamed.BaseActivity;
import unnamed.BaseLevel;
import unnamed.BasePage;
import unnamed.BattleSetup;
import unnamed.BoardController;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.Callback;
import unnamed.Cell2;
import unnamed.CellBiome;
import unnamed.ChargeEffect;
import unnamed.ClickHandler;
import unnamed.CloudSyncActivity;
import unnamed.ComparatorByKind;
import unnamed.CommonUtils;
import unnamed.CounterState;
import unnamed.CustomDialog;
import unnamed.Stat;
import unnamed.DismissActionListener;
import unnamed.DismissCallback;
import unnamed.DungeonClickListener;
import unnamed.DungeonHeroPanel;
import unnamed.DungeonRunnable;
import unnamed.DungeonTheme;
import unnamed.Effect;
import unnamed.EffectRenderer;
import unnamed.EffectSet;
import unnamed.FamiliarGroup;
import unnamed.GameTables;
import unnamed.GuildListAdapter;
import unnamed.GuildScreen;
import unnamed.Inventory;
import unnamed.InventorySlot;
import unnamed.Item2;
import unnamed.LayoutListener;
import unnamed.LevelGenerator;
import unnamed.LongClickHandler;
import unnamed.BuildingRef;
import unnamed.Occupant;
import unnamed.PetAdapter;
import unnamed.PickHeroModel;
import unnamed.Player;
import unnamed.SelectionClickListener;
import unnamed.SpanTextUtils;
import unnamed.Sprite;
import unnamed.SpriteCache;
import unnamed.SpriteSheet;
import unnamed.StringBuilders;
import unnamed.StringUtil;
import unnamed.TextConcat;
import unnamed.TextSpan;
import unnamed.TileMap;
import unnamed.DelayedHint;
import unnamed.ViewSwitchListener;

public class PageDungeon extends BasePage {

    /** The dungeon's hint, shown when a boss is first met: the legend. */
    public static void showHint(BaseActivity activity) {
        // Only a CloudSyncActivity can host the legend dialog. For any other activity nothing is
        // shown.
        if (activity instanceof CloudSyncActivity) {
            showLegend((CloudSyncActivity) activity);
        }
    }

    /**
     * Builds the legend text by string concatenation, applies markup spans, and shows the result
     * in a decorated dialog. The pet-summon paragraph is added only when the board's annotation
     * list is non-empty. The familiar hints are added only once the HINT_FAMILIARS_SHOWN
     * preference is true. The open is logged as open_dng_legend.
     */
    public static void showLegend(CloudSyncActivity activity) {
        String legend = activity.getString(com.mimeno.jcross.R.string.dungeon_legend);
        BoardState state = BoardState.instance;
        String hint = !state.annotationList.isEmpty()
                ? StringUtil.newBuilder(legend).append(activity.getString(com.mimeno.jcross.R.string.dungeon_legend_pet_summons)).toString()
                : legend;
        String legend2 = activity.getString(com.mimeno.jcross.R.string.dungeon_legend2);
        int chargesMaxLevel = FamiliarGroup.maxLevel(true);
        // At a max level of 26 or more, the max-level text gains the over-level reward line and
        // the mana line, whose %d placeholder becomes 50.
        boolean over = chargesMaxLevel >= 26;
        // Joins the level prefix, the max level number and a full stop, for example the prefix
        // followed by "26.".
        String maxLvl = new StringBuilder(UApp.getLevelPrefix(true)).append(chargesMaxLevel).append(activity.getString(com.mimeno.jcross.R.string.full_stop)).toString();
        if (over) {
            maxLvl = StringBuilders.appended(StringBuilders.appended(maxLvl, "\n").append(activity.getString(com.mimeno.jcross.R.string.over_level_reward_legend)).toString(), "\n")
                    .append(activity.getString(com.mimeno.jcross.R.string.mp_will_increase_d).replace("%d", String.valueOf(50))).toString();
        }

        // %MAXLVL inside the second legend is replaced by the whole max-level text built above,
        // including its extra lines when over is set. The tasks text follows after three line
        // breaks.
        hint = StringBuilders.appended(TextConcat.join(hint, legend2.replace("%MAXLVL", maxLvl)), "\n\n\n")
                .append(activity.getString(com.mimeno.jcross.R.string.dungeon_tasks)).toString();
        // The loop breaks after the first hero whose attribute 15 is positive, so the catch-pet
        // paragraph is appended at most once however many heroes qualify.
        for (FamiliarGroup hero : state.cellCounts) {
            if (hero.attributes[15] > 0) {
                hint = StringBuilders.appended(hint, "\n\n\n").append(activity.getString(com.mimeno.jcross.R.string.catch_pet_hint)).toString();
                break;
            }
        }
        if (UApp.instance.getBool("HINT_FAMILIARS_SHOWN", false)) {
            hint = StringBuilders.appended(hint, "\n\n").append(activity.getString(com.mimeno.jcross.R.string.familiars_hints_all)).toString();
        }

        // The trailing newline is added before the markup pass, so the spans are applied to the
        // final text.
        hint += "\n";
        SpannableStringBuilder ssb = new SpannableStringBuilder(hint);
        SpanTextUtils.applyMarkup(activity, ssb);

        CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0,
                null, false, com.mimeno.jcross.R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
        UApp.instance.logEvent("open_dng_legend");
    }

    /**
     * Shows only the catch-pet hint, with the same dialog options and markup pass as the full
     * legend.
     */
    public static void showCatchPetHint(BaseActivity activity) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.catch_pet_hint));
        SpanTextUtils.applyMarkup(activity, ssb);
        CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0,
                null, false, R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
    }

    /**
     * Shows the hero's level and level percentage on the ring. The two colour pairs differ only by
     * whether the hero is at or above FamiliarGroup.maxLevel(true).
     */
    public static void setupLevelCircle(ProgrBarCircle circle, FamiliarGroup hero) {
        circle.setLvl(hero.level);
        boolean isOver = hero.level >= FamiliarGroup.maxLevel(true);
        circle.setColors(isOver ? -7041025 : -8335232, isOver ? -10462024 : -11513776);
        circle.setProgressInstant(hero.getLevelPercent(0), true, false);
    }

    /**
     * Maps three ids to 0 while a related card is inactive or not owned, and passes every other id
     * through unchanged. For example, 214 gives 0 until card 36 is owned and 214 afterwards.
     * setupDoorShards feeds shard item ids through this and hides the icon when the result is 0.
     */
    public static int validDoorId(int doorId) {
        if ((doorId == 177 && !BoardState.instance.getCard(23).isActive()) ||
                (doorId == 214 && !BoardState.instance.getCard(36).isOwned()) ||
                (doorId == 315 && !BoardState.instance.getCard(71).isOwned())) return 0;
        return doorId;
    }

    /**
     * Rebuilds the given list in place. It clears the list, adds every hero in
     * BoardState.heroOrder order while writing that position into hero.index, then sorts with
     * ComparatorByKind(9). As a result, index holds the heroOrder position, not the final sorted
     * position. The list must be mutable, and its old contents are discarded.
     */
    public static void sortHeroes(ArrayList heroList) {
        heroList.clear();
        for (int i = 0; i < BoardState.instance.cellCounts.length; i++) {
            FamiliarGroup hero = BoardState.instance.cellCounts[BoardState.heroOrder[i]];
            hero.index = i;
            heroList.add(hero);
        }
        Collections.sort(heroList, new ComparatorByKind(9));
    }

    /**
     * Shows the hero picker, but returns at once while a run is active. selectFirst marks the
     * first pick: it shows the first-pick hint, hides the favourites switch and forces the full
     * list. The PickHeroModel is the grid's adapter. callback reaches the dialog through
     * DismissActionListener(17, callback).
     */
    public static void showPickHeroDialog(CloudSyncActivity activity, boolean selectFirst, Callback callback) {
        BoardState state = BoardState.instance;
        if (state.activeDialog != null) return;
        // Hero timers are brought up to date before the list is built from them.
        state.updateTimers();

        Dialog d = new Dialog(activity);
        CustomDialog.setupDialog(d, true, true);
        boolean sortByFavs = UApp.instance.getBool("DNG_PICK_HEROES_FAVS", false);
        if (selectFirst || (sortByFavs && state.favoriteHeroes.isEmpty()))
            sortByFavs = false; // show all heroes on first pick or when there are no favorites
        PickHeroModel heroesModel = new PickHeroModel();
        heroesModel.heroes = new ArrayList();
        heroesModel.heroIcons = new ImageView[3];
        heroesModel.itemClickListener = new SelectionClickListener(heroesModel, 0);
        heroesModel.favClickListener = new SelectionClickListener(heroesModel, 1);

        heroesModel.activity = activity;
        heroesModel.showFavorites = sortByFavs;
        heroesModel.firstPick = selectFirst;
        heroesModel.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sprites are indexed like BoardState.cellCounts, not in the displayed order, so any
        // lookup into this array must use the cellCounts position.
        heroesModel.sprites = new SpriteSheet[state.cellCounts.length];
        for (int i = 0; i < BoardState.instance.cellCounts.length; i++) {
            FamiliarGroup hero = BoardState.instance.cellCounts[i];
            heroesModel.sprites[i] = hero.createSprite(false);
        }
        ArrayList heroList2 = heroesModel.heroes;
        heroList2.clear();
        // The favourites view shows BoardState.favoriteHeroes in stored order. The full view goes
        // through sortHeroes, which also rewrites each hero's index.
        if (heroesModel.showFavorites) heroList2.addAll(BoardState.instance.favoriteHeroes);
        else sortHeroes(heroList2);

        heroesModel.dismissCallback = new DismissCallback(d, selectFirst);

        LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LimitedLinearLayout dlgLayout = (LimitedLinearLayout) inflater2.inflate(R.layout.guild_dlg_pick_hero, null);
        CustomDialog.limitHeight(activity, dlgLayout);
        UApp.applyTheme(dlgLayout, false);
        BaseActivity.enableSoundFxReqByPref(dlgLayout);

        HeaderGridView gridView = (HeaderGridView) dlgLayout.findViewById(R.id.grid);
        View hdr = inflater2.inflate(R.layout.guild_dlg_pick_hero_hdr, null);
        // The first-pick hint and the favourites holder are shown mutually exclusively, depending
        // on selectFirst.
        hdr.findViewById(R.id.tvFirstHint).setVisibility(selectFirst ? View.VISIBLE : View.GONE);
        hdr.findViewById(R.id.hdrFavsHolder).setVisibility(selectFirst ? View.GONE : View.VISIBLE);
        TextView btnFav = (TextView) hdr.findViewById(R.id.btnHdrFavorites);
        TextView btnAll = (TextView) hdr.findViewById(R.id.btnHdrAll);
        activity.setTextIcon(btnFav, R.drawable.ic_hero_fav_on, true);
        btnFav.setSelected(heroesModel.showFavorites);
        btnAll.setSelected(!heroesModel.showFavorites);
        // A single ViewSwitchListener is attached to both header buttons and holds both views plus
        // the model.
        ViewSwitchListener switchListener = new ViewSwitchListener(btnFav, heroesModel, btnAll, 17);
        btnFav.setOnClickListener(switchListener);
        btnAll.setOnClickListener(switchListener);
        gridView.addHeaderView(hdr, null, false);

        gridView.setAdapter(heroesModel);

        UApp.instance.onDialogShown(activity);
        d.setOnDismissListener(new DismissActionListener(17, callback));
        d.setContentView(dlgLayout);
        d.show();
    }

    /**
     * With a rank entry, draws the rank badge tinted by GameTables.palette[rank], with the overlay
     * transform set first. With null, it clears the background by passing resource 0 and colour 0.
     */
    public static void setPetRankIcon(ToolbarItem t, BuildingRef effect) {
        if (effect != null) {
            t.setOverlayTransform(0.25F, 0.0F, 0.0F);
            t.setBackgroundRes(R.drawable.itm_pet_rank_32, GameTables.palette[effect.rank]);
            return;
        }
        t.setBackgroundRes(0, 0);
    }

    /**
     * mode decides how "unlocked" is computed. Mode 1 always counts the door as unlocked. Mode 3,
     * used by updateDoors in auto mode, needs both GameTables.isRequirementMet and
     * hasReachedTarget for hero. Any other mode asks BoardState.isLevelUnlocked, and then hero may
     * be null, as setupViews passes it. labelView may be null to skip the text.
     */
    public static void setDoorIcon(ImageView icon, TextView labelView, int doorId, int mode, FamiliarGroup hero) {
        boolean unlocked = mode == 1;
        if (mode == 3) {
            unlocked = GameTables.isRequirementMet(doorId) && GameTables.hasReachedTarget(doorId, hero);
        } else if (mode != 1) unlocked = BoardState.instance.isLevelUnlocked(doorId);
        icon.setImageResource(GameTables.backgroundIcon(doorId, !unlocked, BoardState.instance.isLevelCleared(doorId)));
        icon.setColorFilter(GameTables.pieceFilter(doorId, mode));
        if (labelView != null) {
            labelView.setText(GameTables.getLabel(doorId, mode));
        }
    }

    /**
     * Starts a run for level when no run is active and a main hero exists. CITADEL_DOOR_ID builds
     * a fixed-seed map. Levels 0 to 26 must pass the resting, pet-count, requirement and
     * canStartDungeon checks. If any check fails, activeDialog stays null and the method returns
     * without visible change. On success the run is stored in board.activeDialog, supplies move
     * into its player, state is marked changed and listeners are notified, and finally the panel
     * and the auto-run view refresh.
     */
    public final void startDungeon(int level, boolean autonomous) {
        if (this.board.activeDialog == null && this.board.getMainHero() != null) {
            BoardState state = this.board;
            Inventory inventory = state.inventory;

            // Labelled block. Each break start jumps past the start-up code to the final view
            // refresh, which acts only if a run now exists.
            start:
            {
                if (state.activeDialog == null) {
                    FamiliarGroup hero = state.getMainHero();
                    if (hero != null) {
                        if (level == CITADEL_DOOR_ID) {
                            TileMap tileMap = new TileMap(level, hero);
                            state.activeDialog = tileMap;
                            LevelGenerator levelCreator = new LevelGenerator();
                            // Seed 0 gives the citadel map the same generated layout on every
                            // start. This branch moves no supplies and does not call markChanged.
                            levelCreator.generateWithRetry(tileMap, 0);
                            long seed = System.currentTimeMillis();
                            // The cast applies to seed before the XOR, so the low 32 bits of the
                            // current time are mixed with the map seed. The result seeds scrollY,
                            // so that sequence differs per start even when the layout does not.
                            int seedScroll = (int) seed ^ tileMap.seed;
                            tileMap.scrollY.seed = seedScroll;
                            tileMap.scrollY.level = seedScroll;
                            tileMap.updateFieldOfView(null);

                            UApp.instance.trackEvent("start_citadel", false);

                        } else if (level >= 0 && level < 27) {
                            boolean canStartDoubleQuest = UApp.instance.bonusActive;
                            if (hero.restTime <= 0) {
                                int numResting = 0;
                                for (FamiliarGroup mHero : state.cellCounts) if (mHero.restTime > 0) numResting++;
                                // The start is refused when five or more heroes are resting, or
                                // when the pet list (graveyard) is larger than countBonusSlots().
                                // For example, four resting heroes still allow a start; a fifth
                                // blocks it.
                                if (numResting < 5 && state.graveyard.size() <= state.countBonusSlots()) {
                                    // An autonomous run needs a BattleSetup for the level, the
                                    // level requirement, and the hero's target. It also needs
                                    // every attribute threshold, where TextSpan.position indexes
                                    // hero.attributes and getLength is the minimum, and every
                                    // listed ability.
                                    if (autonomous) {
                                        BattleSetup ds = GameTables.battleSetups[level].battleSetup;
                                        if (ds == null || !GameTables.isRequirementMet(level) || !GameTables.hasReachedTarget(level, hero))
                                            break start;
                                        if (ds.attrRequirements != null) {
                                            for (TextSpan req : ds.attrRequirements) {
                                                int reqId = req.position;
                                                if (hero.attributes[reqId] < req.getLength()) {
                                                    break start;
                                                }
                                            }
                                        }
                                        if (ds.abilityRequirements != null) {
                                            for (int reqId : ds.abilityRequirements) {
                                                if (!hero.hasAbility(reqId)) {
                                                    break start;
                                                }
                                            }
                                        }
                                    }
                                    // A manual run also needs the level unlocked. An autonomous
                                    // run skips that check, but canStartDungeon still receives the
                                    // autonomous and bonus flags.
                                    if ((autonomous || state.isLevelUnlocked(level))
                                            && state.canStartDungeon(autonomous, true, canStartDoubleQuest, level)) {
                                        // One random int seeds either the auto-run's ChargeEffect
                                        // or the manual map generator.
                                        int newSeed = UApp.instance.random.nextInt();
                                        if (autonomous) {
                                            state.updateTimers();
                                            ChargeEffect charge = new ChargeEffect(level, hero);
                                            charge.bonus = canStartDoubleQuest;
                                            charge.seed = newSeed;
                                            if (newSeed < 0) {
                                                charge.seed = -newSeed; // keep the seed non-negative
                                            }
                                            // For an auto-run, the Player created here is the
                                            // activeDialog.player that later receives vials.
                                            charge.player = new Player(charge);
                                            state.activeDialog = charge;
                                        } else {
                                            TileMap tileMap = new TileMap(level, hero);
                                            state.activeDialog = tileMap;

                                            LevelGenerator levelCreator = new LevelGenerator();
                                            levelCreator.generateWithRetry(tileMap, newSeed);

                                            // Same scroll seeding as the citadel branch, here
                                            // mixed with a map generated from the random seed.
                                            long seed = System.currentTimeMillis();
                                            int seedScroll = (int) seed ^ tileMap.seed;
                                            tileMap.scrollY.seed = seedScroll;
                                            tileMap.scrollY.level = seedScroll;
                                            tileMap.updateFieldOfView(null);
                                        }

                                        // take as many vials (item 192) as the hero may carry and the inventory holds
                                        int vialQty = hero.getCarryLimit((Item2) BoardState.activeItemsById.get(192));
                                        // Worked example: with a carry limit of 3 and 5 vials in
                                        // the inventory, 3 are removed and given. With only 2 in
                                        // stock, 2 are given. A limit of 0 or an empty stock gives
                                        // none and leaves the inventory untouched.
                                        int available;
                                        if (vialQty > 0 && (available = inventory.count(192)) > 0) {
                                            if (available <= vialQty) vialQty = available;
                                            inventory.remove(192, vialQty);
                                        } else {
                                            vialQty = 0;
                                        }
                                        if (vialQty > 0) {
                                            state.activeDialog.player.addVials(vialQty);
                                        }
                                        // Only the first three entries of the run group's
                                        // companions are considered. Only those with a count above
                                        // zero are used and detached.
                                        BaseLevel dungeon2 = state.activeDialog;
                                        if (autonomous) {
                                            int slotLimit = Math.min(dungeon2.group.companions.size(), 3);
                                            if (slotLimit > 0) {
                                                for (int i = 0; i < slotLimit; i++) {
                                                    BuildingRef slot = (BuildingRef) state.activeDialog.group.companions.get(i);
                                                    if (slot.count > 0) {
                                                        // An auto-run records each used companion as a bit
                                                        // at its index. For example, companions 0 and 2
                                                        // ready give slotMask binary 101, which is 5.
                                                        state.activeDialog.getAutoRun().slotMask |= 1 << i;
                                                        slot.detach();
                                                    }
                                                }
                                            }
                                        } else {
                                            int slotLimit = Math.min(dungeon2.group.companions.size(), 3);
                                            if (slotLimit > 0) {
                                                int slotNum = 0;
                                                // A manual run turns each ready companion into a
                                                // hand slot at the same index, with fresh charges
                                                // and uses counters. It also adds one of item 225 +
                                                // i, so 225, 226 or 227, to the player's items.
                                                for (int i = 0; i < slotLimit; i++) {
                                                    BuildingRef slot = (BuildingRef) state.activeDialog.group.companions.get(i);
                                                    if (slot.count > 0) {
                                                        InventorySlot[] slots2 = state.activeDialog.getTileMap().handSlots;
                                                        InventorySlot itemSlot = new InventorySlot();
                                                        Stat chargesHolder = itemSlot.charges = new Stat();
                                                        itemSlot.uses = new Stat();
                                                        slot.updateDerived(true);
                                                        itemSlot.itemId = slot.activeTemplate.kind;
                                                        // Two charges when flag 1048576 is set, otherwise
                                                        // one. One more is added when the companion's effect
                                                        // item is 236, 251 or 252. For example, the flag set
                                                        // plus item 251 gives 3 charges.
                                                        int charges = slot.hasFlag(1048576, true) ? 2 : 1;
                                                        int extraCharge = slot.count > 0 && CommonUtils.isOneOf(slot.effect.itemId, 236, 251, 252) ? 1 : 0;
                                                        chargesHolder.set(extraCharge + charges);
                                                        itemSlot.effect = slot.getEffect(true);
                                                        slots2[i] = itemSlot;
                                                        state.activeDialog.player.items.add(i + 225, 1);
                                                        slot.detach();
                                                        slotNum++;
                                                    }
                                                }
                                                // Hint charges grow with the number of converted
                                                // companions: 1 gives 1, 2 give 3, 3 give 5.
                                                if (slotNum > 0) {
                                                    state.activeDialog.player.hintCharges.set(
                                                            slotNum == 0 ? 0 : slotNum == 1 ? 1 : slotNum == 2 ? 3 : 5);
                                                }
                                            }
                                            // take other carried items from the inventory
                                            for (Item2 item : BoardState.allItems) {
                                                // Every item outside category 19 with a positive
                                                // carryValue is moved, up to the hero's carry limit.
                                                // For example, a limit of 4 with 10 in stock moves 4
                                                // and leaves 6. Category 19 is also the category
                                                // that toggleItemMark ignores.
                                                int cat1 = item.category, id = item.itemId;
                                                if (cat1 != 19 && item.carryValue > 0) {
                                                    int cell = hero.getCarryLimit(item);
                                                    if (cell > 0) {
                                                        int quantity = inventory.count(id);
                                                        if (quantity > 0) {
                                                            if (quantity > cell) {
                                                                quantity = cell;
                                                            }
                                                            inventory.remove(id, quantity);
                                                            state.activeDialog.player.items.add(id, quantity);
                                                        }
                                                    }
                                                }
                                            }
                                            // The run group's item slot 1 counts as a hint book
                                            // only when it holds item 254.
                                            Item2 bookItem = state.activeDialog.group.items[1];
                                            boolean hasHintBook = bookItem != null && bookItem.itemId == 254;
                                            // Upgrade 37 grants item 206 equal to its level, plus
                                            // one for the hint book and one for a bonus run. For
                                            // example, level 2 with both gives 4. Without the
                                            // upgrade no 206 is granted, though the book still
                                            // adds item 209 below.
                                            if (state.hasUpgrade(37)) {
                                                int maxCredits = state.upgrades[37].level;
                                                if (hasHintBook) maxCredits++;
                                                if (canStartDoubleQuest) maxCredits++;
                                                state.activeDialog.player.items.add(206, maxCredits);
                                            }
                                            if (hasHintBook) {
                                                state.activeDialog.player.items.add(209, 2);
                                            }
                                            // A bonus run adds two of item 277 and one of item
                                            // 168, and flags the map as a double quest.
                                            if (canStartDoubleQuest) {
                                                state.activeDialog.player.items.add(277, 2);
                                                state.activeDialog.player.items.add(168, 1);
                                                state.activeDialog.getTileMap().doubleQuest = true;
                                            }
                                        }
                                        // Marking and notifying come after all transfers, so
                                        // listeners see the inventory after the removals.
                                        state.markChanged(false);
                                        state.notifyListeners();

                                        // The event name carries the level, for example
                                        // start_dungeon_7 or start_autodng_7.
                                        UApp.instance.trackEvent((autonomous ? "start_autodng_" : "start_dungeon_") + level, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This also runs when the block was left early. Since entry required activeDialog to
            // be null, a non-null value here can only come from this call.
            if (this.board.activeDialog != null) {
                FamiliarGroup hero = BoardState.instance.getMainHero();
                if (hero != null) dungeonPanel.bindInventory(hero, false, petClickAction);
                // With all flags true: for an auto-run this builds the progress panel; for a
                // manual run it hides the page, builds the dungeon view and allows the first-run
                // hint.
                updateAutoRunView(true, true, true, true);
            }
        }
    }

    /**
     * Rebinds the hero sprite, stats, inventory, resting text, doors and both adapters to the
     * current main hero. Without a main hero it does nothing. It needs setupViews to have created
     * the adapters and door rows first. validateLists is passed on to bindInventory.
     */
    public final void refresh(boolean validateLists) {
        BoardState state = BoardState.instance;
        FamiliarGroup mainHero = state.getMainHero();
        if (mainHero == null) return;
        DungeonHeroPanel panel = dungeonPanel;
        panel.heroSprite.setAsset(mainHero.createSprite(false), 0);
        FamiliarGroup mainHero3 = state.getMainHero();
        if (mainHero3 != null) {
            panel.bindStats(mainHero3, null);
        }
        FamiliarGroup mainHero2 = state.getMainHero();
        if (mainHero2 != null) {
            panel.bindInventory(mainHero2, validateLists, petClickAction);
        }
        updateRestingText();
        updateDoors();
        heroEquipAdapter.notifyDataSetChanged();
        GuildListAdapter itemAdapter = this.itemAdapter;
        itemAdapter.hero = mainHero;
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Tag of the citadel door button. startDungeon tests for it before the 0 to 26 range, so a
     * value inside that range would hide one normal level behind the citadel branch.
     */
    static final int CITADEL_DOOR_ID = 100;

    public ScrollView scrollView;
    public final DungeonHeroPanel dungeonPanel = new DungeonHeroPanel();

    /**
     * Set when the auto-run panel is built. It stops the panel from being rebuilt and lets
     * updateAutoProgress run.
     */
    public boolean autoRunning;
    /**
     * Set as soon as setupViews starts building the page.
     */
    public boolean built;

    public GuildListAdapter itemAdapter;
    public GuildListAdapter heroEquipAdapter;
    public PetAdapter petAdapter;

    public View nurseryHolder;

    public View autoRunHolder;
    public View nonAutoRunHolder;
    public TextView autoDungeonInfo;
    public RatingBar progressRatingBar;
    public View autoDungeonButton;
    public View blackStubView;

    public BottomDialog restingDialog;

    /**
     * Passed to the first-pick hero dialog from onShow.
     */
    public final Callback refreshCallback = new Callback(this, 5);

    /**
     * Attached in setupViews as the item grid's long-click handler.
     */
    public final LongClickHandler doorSelectListener = new LongClickHandler(2, this);
    /**
     * Each of these listeners and callbacks is built from this page and a case number, and is
     * attached to adapters, grids or buttons elsewhere in this class.
     */
    public final DungeonClickListener itemClickAction = new DungeonClickListener(this, 0);
    public final DungeonClickListener heroClickAction = new DungeonClickListener(this, 1);

    public final Callback pickRefreshCallback = new Callback(this, 0);
    public final Callback infoCallback = new Callback(this, 1);
    public final DungeonClickListener petClickAction = new DungeonClickListener(this, 2);

    /**
     * Inflates the page and caches its views, with the auto-run panel hidden and
     * autoDungeonEnabled read from the AUTO_DUNGEON preference. With no run active, the full page
     * is built. With an auto-run, the page is built before its panel. With a manual run, the page
     * is left unbuilt and only hidden behind the black stub.
     */
    @Override
    public final void onCreate() {
        setContent(R.layout.guild_page_dungeon, 3);
        this.blackStubView = this.root.findViewById(R.id.dungeonBlackStub);
        scrollView = (ScrollView) root.findViewById(R.id.scroll);
        nurseryHolder = root.findViewById(R.id.nurseryVisHolder);
        autoRunHolder = root.findViewById(R.id.autoRunHolder);
        nonAutoRunHolder = root.findViewById(R.id.nonAutoRunHolder);
        autoDungeonInfo = (TextView) root.findViewById(R.id.tvAutoDngInfo);
        progressRatingBar = (RatingBar) root.findViewById(R.id.rbAutoDngProgr);
        autoDungeonButton = root.findViewById(R.id.btnAutoDungeon);
        autoDungeonEnabled = UApp.instance.getBool("AUTO_DUNGEON", false);
        autoRunHolder.setVisibility(View.GONE);

        BaseLevel level = this.board.activeDialog;
        if (level != null) {
            if (level.getAutoRun() != null) {
                setupViews();
            }
            // needShow is true, so a manual run hides the scroll view here. Its dungeon view is
            // built later, when onShow passes suggestedReinit.
            updateAutoRunView(true, false, false, false);
            return;
        }
        setupViews();
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (this.board.activeDialog != null) {
            updateAutoRunView(false, true, false, false);
        }
    }

    /**
     * Mirrors the AUTO_DUNGEON preference. updateDoors combines it with hasRequiredHero to switch
     * the doors into auto mode.
     */
    public boolean autoDungeonEnabled;

    /**
     * The field is cleared after dismissing, so repeated calls dismiss at most once.
     */
    public final void dismissRestingDialog() {
        BottomDialog restingDialog = this.restingDialog;
        if (restingDialog != null) {
            restingDialog.dismiss();
            this.restingDialog = null;
        }
    }

    /**
     * Does nothing without a run or when the page is detached. For an auto-run, needShow or
     * suggestedReinit builds the progress panel once. For a manual run the flags act
     * independently: needShow hides the page, onlyUpdateAnim clears the screen highlight,
     * suggestedReinit builds the dungeon view, and showAnim types the description and allows the
     * delayed hint.
     */
    public final void updateAutoRunView(boolean needShow, boolean onlyUpdateAnim, boolean suggestedReinit, boolean showAnim) {
        if (this.board.activeDialog == null || isDetached()) return;
        if (this.board.activeDialog.getAutoRun() != null) {
            // The panel is built once while autoRunning is false. Later auto-run calls return
            // without changes.
            if ((needShow || suggestedReinit) && !autoRunning) {
                autoRunning = true;
                autoCompleteShown = false;

                int lvl = this.board.activeDialog.levelId;
                DungeonHeroPanel panel = this.dungeonPanel;
                DungeonHeroPanel.setLevelLabel(panel.state, panel.displayMetrics.density, panel.levelText, lvl, true);
                // The hero chooser is made invisible rather than gone, so it keeps its space. The
                // completion button stays hidden until updateAutoProgress sees the run completed.
                this.root.findViewById(R.id.btnChooseHero).setVisibility(View.INVISIBLE);
                this.root.findViewById(R.id.btnAutoDngComplete).setVisibility(View.GONE);

                TextView title = (TextView) this.root.findViewById(R.id.tvAutoDngTitle);
                TypeWriteTextView desc = (TypeWriteTextView) this.root.findViewById(R.id.tvAutoDngDesc);
                title.setText(this.activity.getString(R.string.autonomous_hero));
                title.setTextColor(-14771718);
                String desc2 = this.activity.getString(R.string.autonomous_hero_desc_run);

                // showAnim types the description out letter by letter; otherwise it appears at
                // once.
                if (showAnim) desc.setTypeWriteText(desc2);
                else desc.setText(desc2);

                autoDungeonInfo.setTypeface(UApp.instance.getFont(this.activity));
                USpriteView heroSprite = (USpriteView) this.root.findViewById(R.id.sprAutoDngHero);
                USpriteView monsterSprite = (USpriteView) this.root.findViewById(R.id.sprAutoDngMonster);
                USpriteView chestSprite = (USpriteView) this.root.findViewById(R.id.sprAutoDngChest);
                heroSprite.alignX = 1;
                heroSprite.alignY = 1;
                monsterSprite.alignX = 1;
                monsterSprite.alignY = 1;
                chestSprite.alignX = 0;
                chestSprite.alignY = 1;

                // The level's battle setup gives the monster sprite through GameTables.findReward.
                // Its dragon flag picks sprite definition 103 instead of 21 for the chest.
                CellBiome battleTaskSlot = GameTables.battleSetups[this.board.activeDialog.levelId];
                heroSprite.setAsset(panel.heroSprite.getSprite(), 0);
                SpriteCache cache2 = new SpriteCache((TileMap) null);
                cache2.loadInto(GameTables.findReward(battleTaskSlot.battleSetup.monster).spriteId, monsterSprite);
                monsterSprite.setFlipX(true);

                cache2.loadInto(((Sprite) GameTables.spriteDefs.get(battleTaskSlot.dragon ? 103 : 21)).imageId, chestSprite);
                // Starts the once-a-second refresh chain; autoRunning is already true, which
                // updateAutoProgress requires.
                updateAutoProgress();

                nonAutoRunHolder.setVisibility(View.GONE);
                autoRunHolder.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (needShow) {
            scrollView.setVisibility(View.GONE);
            blackStubView.setVisibility(View.VISIBLE);
        }
        if (onlyUpdateAnim) this.screen.highlightView(null, 0);
        if (suggestedReinit) {
            GuildScreen screen = this.screen;
            BaseLevel activeLevel = screen.boardState.activeDialog;
            // Builds the dungeon view only when the run has a tile map and the screen has no
            // dungeonRoot yet. A later call while dungeonRoot is set does nothing, so each run is
            // wired once.
            if (activeLevel != null && activeLevel.getTileMap() != null && screen.dungeonRoot == null) {
                DungameView dungame = (DungameView) (screen.dungeonRoot = (ViewGroup) screen.inflater.inflate(R.layout.dungeon, null))
                        .findViewById(R.id.dungame);
                screen.dungame = dungame;
                CloudSyncActivity screenActivity = screen.activity;
                ViewGroup root = screen.dungeonRoot;
                TileMap tileMap = screen.boardState.activeDialog.getTileMap();
                dungame.activity = screenActivity;
                dungame.guildScreen = screen;
                dungame.root = root;
                SpriteCache cache = dungame.spriteCache = new SpriteCache(tileMap);
                DungameView.spriteLoader.load(tileMap.group.companions, cache);
                // DUNGEON_ZOOM defaults to 0, which keeps the view's own zoom. Only positive,
                // non-NaN values are applied.
                float zoom = UApp.instance.getPrefs().getFloat("DUNGEON_ZOOM", 0.0F);
                if (!(zoom <= 0.0F) && !Float.isNaN(zoom)) {
                    dungame.zoom = zoom;
                }

                // The controller copies the map's size, tiles and tile data, and takes the level
                // group and record found at the map's level-group index.
                BoardController controller = new BoardController();
                dungame.controller = controller;
                Context context = dungame.context;
                float scale = dungame.scale;
                controller.context = context;
                controller.game = tileMap;
                controller.view = dungame;
                controller.scale = scale;
                int group = GameTables.getLevelGroup(tileMap.levelId);
                controller.levelGroup = GameTables.levelGroups[group];
                controller.record = BoardState.instance.levelRecords[group];
                TileMap map = controller.game;
                controller.width = map.width;
                controller.height = map.height;
                controller.cells = map.tiles;
                controller.tileData = map.tileData;
                controller.dragon = map.biome.dragon;
                controller.setup();
                GameTables.getLabel(controller.game.levelId, 0);
                BaseLevel current = controller.game;
                int seed = current.seed;
                DungeonTheme[] themes = GameTables.themes;
                DungeonTheme theme = current.biome.theme;
                // Slot 1 of the shared GameTables.themes array is overwritten with this map's
                // theme, or with the default when the biome has none. It therefore reflects the
                // most recently built dungeon.
                themes[1] = theme == null ? GameTables.defaultTheme : theme;
                controller.firstFrame = true;
                // A positive attribute 12 on the run group turns on extraSight.
                controller.extraSight = current.group.attributes[12] > 0;

                // remember the first occupants of kinds 35 and 60
                for (int i = 0; i < controller.game.tileCount; i++) {
                    Occupant occupant = controller.game.tileObjects[i];
                    if (occupant != null) {
                        // 0 doubles as "not found", so the scan stops only once both stored
                        // indices are non-zero.
                        int type35 = controller.type35Index;
                        if (type35 == 0 && occupant.sprite.kind == 35) {
                            controller.type35Index = i;
                            type35 = i;
                        }
                        int type60 = controller.type60Index;
                        if (type60 == 0 && occupant.sprite.kind == 60) {
                            controller.type60Index = i;
                            type60 = i;
                        }
                        if (type35 != 0 && type60 != 0) {
                            break;
                        }
                    }
                }

                // find the start cell
                search:
                for (int y = 0; y < controller.height; y++) {
                    for (int x = 0; x < controller.width; x++) {
                        Cell2 cell = controller.cells[controller.width * y + x];
                        // Takes the first cell in row-major order whose overlayIndex is 1 and
                        // whose low six flag bits equal 12. On a map 20 wide, cell 45 gives x 5
                        // and y 2. If no cell matches, startX and startY keep their previous
                        // values.
                        if (cell.overlayIndex == 1 && (cell.flags & 0x3f) == 12) {
                            controller.startX = x;
                            controller.startY = y;
                            break search;
                        }
                    }
                }

                TileMap noiseMap = controller.game;
                controller.noise = new short[noiseMap.tileCount];
                // Per-tile noise from a linear congruential sequence seeded by the map seed. Each
                // step computes rnd * 69069 + 1 with int wraparound, and bits 12 to 27 of rnd
                // become the stored short. The same map seed always yields the same noise.
                int rnd = (noiseMap.seed + 1001) * 69069;
                for (int i = 0; i < controller.game.tileCount; i++) {
                    rnd = rnd * 69069 + 1;
                    controller.noise[i] = (short) (rnd >>> 12);
                }

                // Particles use a time-seeded Random, so unlike the noise they differ per start.
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());
                Effect[] baseEffects = BoardController.BASE_EFFECTS;
                EffectRenderer particles = controller.animator;
                particles.types = baseEffects;
                // Ten empty particle buckets are created before the warm-up spawns into them.
                particles.buckets = new ArrayList[10];
                for (int i = 0; i < particles.buckets.length; i++) {
                    particles.buckets[i] = new ArrayList<>();
                }
                particles.intensity = 1.0F;
                particles.random = random;
                controller.animating = true;
                controller.weather = controller.game.biome.weather;
                // Pre-runs the effects in 30 ms steps for t = 0 to 480, which is 17 steps or 510
                // ms. This way the first frame starts from a running effect state rather than an
                // empty one. Secondary effects run only for weather or ally biomes.
                for (int t = 0; t < 500; t += 30) {
                    Effect primary = BoardController.PRIMARY_EFFECT;
                    EffectSet primarySet = controller.primaryEffects;
                    particles.spawn(primarySet, 30, primary, primarySet.anchor, 0.0F, 0.0F, 0.0F, 0.0F);
                    EffectRenderer.advance(controller.primaryEffects, primary, null, 30);
                    CellBiome biome = controller.game.biome;
                    if (biome.weather || biome.allies) {
                        Effect secondary = BoardController.SECONDARY_EFFECT;
                        EffectSet secondarySet = controller.secondaryEffects;
                        particles.spawn(secondarySet, 30, secondary, secondarySet.anchor, 0.0F, 0.0F, 0.0F, 0.0F);
                        EffectRenderer.advance(controller.secondaryEffects, secondary, null, 30);
                    }
                }
                // DNG_PICK_TILE defaults to false, while DNG_ALWAYS_RUN and DNG_TRAPS_INDIF
                // default to true.
                controller.pickTile = UApp.instance.getBool("DNG_PICK_TILE", false);
                controller.alwaysRun = UApp.instance.getBool("DNG_ALWAYS_RUN", true);
                controller.trapsIndifferent = UApp.instance.getBool("DNG_TRAPS_INDIF", true);
                TileMap companionMap = controller.game;
                // A positive attribute 14 on the run group turns on trapSense.
                controller.trapSense = companionMap.group.attributes[14] > 0;
                FamiliarGroup companion = companionMap.companionHero;
                // The companion hero's sprite goes into sprite slot 10, and any sheet already
                // there is released first.
                if (companion != null) {
                    SpriteSheet[] sprites = (SpriteSheet[]) controller.view.spriteCache.sprites;
                    SpriteSheet old = sprites[10];
                    if (old != null) {
                        old.release();
                    }
                    sprites[10] = companion.createSprite(true);
                }
                if (controller.game.biome.allies) {
                    // up to 6 other heroes: favorites first, then the sorted list
                    ArrayList allies = new ArrayList<>();
                    int count = 0;
                    for (int i = 0; i < BoardState.instance.favoriteHeroes.size() && count < 6; i++) {
                        FamiliarGroup ally = (FamiliarGroup) BoardState.instance.favoriteHeroes.get(i);
                        // The run's own hero is skipped by id. For example, if two favourites
                        // include the run hero, count reaches 1 and the remaining five come from
                        // sortHeroes order, skipping heroes already picked.
                        if (ally.id != controller.game.group.id) {
                            allies.add(ally);
                            count++;
                        }
                    }
                    if (count < 6) {
                        ArrayList sorted = new ArrayList<>();
                        // sortHeroes rewrites each hero's index field as a side effect.
                        sortHeroes(sorted);
                        for (int i = 0; i < sorted.size() && count < 6; i++) {
                            FamiliarGroup ally = (FamiliarGroup) sorted.get(i);
                            if (ally.id != controller.game.group.id && !allies.contains(ally)) {
                                allies.add(ally);
                                count++;
                            }
                        }
                    }
                    ArrayList actors = controller.game.critterList;
                    int size = actors.size();
                    for (int i = 0; i < size; i++) {
                        int kind = ((Actor) actors.get(i)).sprite.kind;
                        // Actors of kinds 500 to 506 take the ally at position kind - 500 and
                        // sprite slot kind - 469. For example, kind 503 uses ally 3 in slot 34.
                        // Kinds beyond the number of allies keep their sprite.
                        if (kind >= 500 && kind <= 506 && kind - 500 < allies.size()) {
                            DungameView allyView = controller.view;
                            FamiliarGroup ally = (FamiliarGroup) allies.get(kind - 500);
                            SpriteCache allyCache = allyView.spriteCache;
                            int slot = kind - 469;
                            SpriteSheet[] sprites = (SpriteSheet[]) allyCache.sprites;
                            SpriteSheet old = sprites[slot];
                            if (old != null) {
                                old.release();
                            }
                            sprites[slot] = ally.createSprite(true);
                        }
                    }
                }
                controller.startTime = System.currentTimeMillis();

                float dimension = dungame.context.getResources().getDimension(R.dimen.guild_lvl_progr_sz);
                BoardController layoutController = dungame.controller;
                // toolbarOffset is 5 scaled pixels plus the progress size. With scale 2 and a size
                // of 40, that gives 50.
                layoutController.toolbarOffset = (int) (dungame.scale * 5.0F + dimension);
                layoutController.progressSize = dimension;
                dungame.toolbarsHolderHor = dungame.root.findViewById(R.id.toolbarsHolderHor);
                dungame.toolbarsHolderVer = dungame.root.findViewById(R.id.toolbarsHolderVer);
                dungame.inventoryScrollHor2 = dungame.root.findViewById(R.id.inventoryScrollHor2);
                dungame.inventoryScrollVer2 = dungame.root.findViewById(R.id.inventoryScrollVer2);
                dungame.inventoryScrollHor3 = dungame.root.findViewById(R.id.inventoryScrollHor3);
                dungame.inventoryScrollVer3 = dungame.root.findViewById(R.id.inventoryScrollVer3);
                dungame.inventoryHolderHor = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderHor);
                dungame.inventoryHolderVer = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderVer);
                dungame.inventoryHolderHor2 = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderHor2);
                dungame.inventoryHolderVer2 = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderVer2);
                dungame.inventoryHolderHor3 = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderHor3);
                dungame.inventoryHolderVer3 = (DragLinearLayout) dungame.root.findViewById(R.id.inventoryHolderVer3);
                dungame.inventoryHolderHor2.setMinimumWidth(dungame.minInventoryWidth);
                dungame.inventoryHolderHor3.setMinimumWidth(dungame.minInventoryWidth);
                dungame.inventoryHolderVer2.setMinimumHeight(dungame.minInventoryHeight);
                dungame.inventoryHolderVer3.setMinimumHeight(dungame.minInventoryHeight);
                (dungame.heroLevelProgress = (ProgrBarCircle) dungame.root.findViewById(R.id.progrHeroLvl)).setMode(3);
                ProgrBarCircle levelProgress = dungame.heroLevelProgress;
                levelProgress.bkColor = -14671840;
                levelProgress.setTextColor(-3092272);
                // Both bars are cleared first. Bar 0 loads DNG_QBAR as saved. Bar 1 loads
                // DNG_QBAR2 but skips ids for which findQuickBarSlot already reports a slot, so an
                // id saved in both is kept once.
                for (int bar = 0; bar < 2; bar++) {
                    ArrayList quickBar = dungame.quickBars[bar];
                    quickBar.clear();
                    ArrayList saved = DungameView.loadIdList(bar == 0 ? "DNG_QBAR" : "DNG_QBAR2");
                    if (saved != null) {
                        int savedSize = saved.size();
                        for (int i = 0; i < savedSize; i++) {
                            Integer id = (Integer) saved.get(i);
                            if (bar > 0 && dungame.findQuickBarSlot(id.intValue()) != -1) {
                                continue;
                            }
                            quickBar.add(id);
                        }
                    }
                }
                ArrayList mainBar = DungameView.loadIdList("DNG_MAINBAR");
                dungame.mainBar = mainBar;
                if (mainBar != null) {
                    // Main bar ids that also sit in a quick bar are removed. Walking from the end
                    // keeps the remaining indices valid during removal.
                    for (int i = mainBar.size() - 1; i >= 0; i--) {
                        if (dungame.findQuickBarSlot(((Integer) dungame.mainBar.get(i)).intValue()) != -1) {
                            dungame.mainBar.remove(i);
                        }
                    }
                }
                dungame.updateToolbars(false);
                dungame.root.findViewById(R.id.progrHeroLvlHolder).setOnClickListener(new ClickHandler(dungame, 1));
                dungame.startTime = System.currentTimeMillis();
                dungame.refreshInventory(true);
                dungame.initialized = true;
                BoardController check = dungame.controller;
                // A map with no remaining enemies counts as cleared right away. Any cleared map
                // then shows its completion view with showLevelComplete(false).
                if (!check.levelCleared && check.game.remainingEnemies() == 0) {
                    check.levelCleared = true;
                }
                if (dungame.controller.levelCleared) {
                    dungame.showLevelComplete(false);
                }
                dungame.root.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(dungame));
                // DungeonRunnable case 3 runs 5 seconds after setup.
                dungame.postDelayed(new DungeonRunnable(dungame, 3), 5000L);

                // The screen's bar size and orientation are copied into the new view before
                // applyLayout.
                DungameView shown = screen.dungame;
                if (shown != null) {
                    int barSize = screen.barSize;
                    boolean barVertical = screen.barVertical;
                    shown.barSize = barSize;
                    shown.barVertical = barVertical;
                    shown.applyLayout();
                }
                screen.showPanel(screen.dungeonRoot, true, true);
                // The delayed hint runs 500 ms after the panel shows. It is scheduled only when
                // showAnim is set and stats.countEntries(false) is below 3.
                if (showAnim && screen.boardState.stats.countEntries(false) < 3) {
                    screen.activity.getHandler().postDelayed(new DelayedHint(screen, 3), 500L);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        // Refreshes the resting text and, when an auto-run panel is up, restarts the refresh chain
        // that onPause removed.
        updateRestingText();
        updateAutoProgress();
    }

    @Override
    public final void onShow(boolean forward) {
        // A page shown during a run passes suggestedReinit, which builds the dungeon view for a
        // manual run. With no main hero, the first-pick dialog opens and receives refreshCallback.
        if (this.board.activeDialog != null) {
            updateAutoRunView(false, false, true, false);
            return;
        }
        if (BoardState.instance.getMainHero() == null) { // no heroes yet
            PageDungeon.showPickHeroDialog(this.activity, true, this.refreshCallback);
        }
    }

    @Override
    public final void onDestroy() {
        BaseActivity activity = this.activity;
        if (activity != null) {
            // Pending restingRefresh posts are removed here and in onPause, so the refresh chain
            // stops while the page is inactive.
            activity.getHandler().removeCallbacks(restingRefresh);
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        BaseActivity activity = this.activity;
        if (activity != null) {
            activity.getHandler().removeCallbacks(restingRefresh);
        }
    }

    /**
     * Shows the main hero's resting line. When the hero is not resting, it hides the line and
     * closes any open resting dialog. Timers are updated only when restTime is positive. restTime
     * is divided by 1000 for formatMinutes, so 90500 becomes 90 by integer division. At most two
     * boost icons are drawn, whatever restBoosts is.
     */
    public final void updateRestingText() {
        if (activity == null) return;

        BoardState gameState = BoardState.instance;
        FamiliarGroup mainHero = gameState.getMainHero();
        if (mainHero == null) return;
        if (mainHero.restTime > 0) {
            gameState.updateTimers();
        }
        boolean resting = mainHero.restTime > 0;
        TextView statusView = (TextView) this.root.findViewById(R.id.tvHeroResting);
        statusView.setVisibility(resting ? View.VISIBLE : View.GONE);
        if (!resting) {
            dismissRestingDialog();
            return;
        }
        float density = this.density;
        int resId = R.drawable.itm_wait_no_bk;
        // Icons are 24 dp wide with 2 dp of spacing, converted with the page density.
        int iconW = (int) (24 * density);
        int spaceX = (int) (density * 2);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(activity.getString(R.string.hero_resting));
        ssb.append(" ");
        SpanTextUtils.appendDrawable(activity, ssb, resId, iconW, spaceX);
        ssb.append(" ");
        ssb.append(GuildScreen.formatMinutes((int) (mainHero.restTime / 1000)));
        if (mainHero.restBoosts > 0) {
            ssb.append(" ");
            int count = Math.min(mainHero.restBoosts, 2);
            for (int i = 0; i < count; i++)
                SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_mandra_cola, iconW, spaceX);
        }
        statusView.setText(ssb);
    }

    /**
     * Makes the completion sound and button appear once per auto-run panel. It is reset whenever
     * the panel is built again.
     */
    public boolean autoCompleteShown;
    static final int mpDrawableId = R.drawable.itm_mp_on;
    static final int alertStoneDrawableId = R.drawable.itm_exclamation;

    /**
     * Redraws the remaining time, mana and the 20-star progress for an auto-run. It then re-posts
     * restingRefresh every 990 ms until progress reaches -1, which marks completion. Any pending
     * post is removed first, so at most one is queued.
     */
    public final void updateAutoProgress() {
        if (this.activity == null || !autoRunning) return;
        BaseLevel level = this.board.activeDialog;
        if (level == null) return;

        ChargeEffect chargeEffect = level.getAutoRun();
        if (chargeEffect == null) return;

        BoardState.instance.updateTimers();

        boolean complete = chargeEffect.progress == -1;
        int iconSz = (int) (this.screen.density * 30.0F);
        int spaceX = (int) (density * 3.0F);
        CellBiome battleTaskSlot = chargeEffect.biome;
        boolean hasBonus = chargeEffect.bonus;

        int maxMp = battleTaskSlot.battleSetup.duration;
        // A bonus run halves the duration used as the maximum. For example, 600 becomes 300, and
        // 601 also becomes 300 by integer division.
        if (hasBonus) maxMp /= 2;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Remaining time is max(maxMp - progress, 0), and 0 once the run is complete.
        ssb.append(GuildScreen.formatTime(complete ? 0 : Math.max(maxMp - chargeEffect.progress, 0)));
        ssb.append("\n");
        SpanTextUtils.appendDrawableWithColor(this.activity, ssb, mpDrawableId, iconSz, 0, spaceX, 0);
        String text = String.valueOf(this.board.activeDialog.player.getMana());

        // An alert colours the mana number and appends an alert icon 24 dp wide.
        if (chargeEffect.alert) {
            int fgColor = -3193566;
            SpanTextUtils.appendColoredText(ssb, text, fgColor);
            ssb.append(" ");
            SpanTextUtils.appendDrawableWithColor(this.activity, ssb, alertStoneDrawableId, (int) (this.screen.density * 24.0F), 0, 0, 0);
        } else ssb.append(text);

        autoDungeonInfo.setText(ssb);

        // progress * 20 / maxMp is computed in long, so large progress values cannot overflow int.
        // For example, progress 150 of 600 gives 5 stars, stored as rating 50 in tenths. A
        // completed run shows all 20.
        int p2 = !complete ? (int) (chargeEffect.progress * 20L / maxMp) : 20;
        progressRatingBar.setStars(20);
        progressRatingBar.setRatingIntX10(p2 * 10);
        if (complete && !autoCompleteShown) {
            autoCompleteShown = true;
            screen.playSound(R.raw.combat, false);
            View b = this.root.findViewById(R.id.btnAutoDngComplete);
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new DungeonClickListener(this, 5));
        }

        BaseActivity activity = this.activity;
        Callback refresh = this.restingRefresh;
        if (activity != null) activity.getHandler().removeCallbacks(refresh);
        if (!complete) {
            this.activity.getHandler().postDelayed(refresh, 990L);
        }
    }

    /**
     * Builds the page content and then calls refresh and updateDoors. This covers the hero panel,
     * buttons, door rows, pet and companion sprite preload, the equipment, pet and item grids, and
     * the collapsible sections. Door rows are appended to doorsHolder without clearing it, so this
     * is meant to run once per page view.
     */
    public final void setupViews() {
        built = true;

        CloudSyncActivity activity = this.activity;
        GuildScreen guildScreen2 = this.screen;
        RelativeLayout rl = guildScreen2.rootView;

        ViewGroup pageView = this.root;
        this.dungeonPanel.bind(false, activity, guildScreen2, null, guildScreen2, rl, pageView);
        this.dungeonPanel.infoController = this.infoCallback;

        View btnChooseHero = this.root.findViewById(R.id.btnChooseHero);
        btnChooseHero.setOnClickListener(new DungeonClickListener(this, 4));

        View btnLegend = this.root.findViewById(R.id.btnLegend);
        btnLegend.setOnClickListener(new DungeonClickListener(this, 6));

        DungeonClickListener handler = new DungeonClickListener(this, 7);

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout doorsHolder = (LinearLayout) this.root.findViewById(R.id.doorsHolder);
        {
            // The citadel door is visible only when building 22 has level 3. It shares the door
            // handler and carries CITADEL_DOOR_ID as its tag.
            boolean citadelOpen = BoardState.instance.buildings[22].hasLevel(3);
            View citadelDoor = this.root.findViewById(R.id.citadelDoor);
            citadelDoor.setVisibility(citadelOpen ? View.VISIBLE : View.GONE);
            if (citadelOpen) {
                citadelDoor.setTag(CITADEL_DOOR_ID);
                citadelDoor.setOnClickListener(handler);
            }
        }
        int doorWidth = (int) this.activity.getResources().getDimension(R.dimen.gu_dungeon_door_w);
        int m = (int) (density * 4.0F);
        boolean hasRows = false;
        // There are eight candidate rows, and a row is skipped when its first level is not
        // visible. Start levels: row -2 is 23, row -1 is 15, rows 0 to 4 are 0, 3, 6, 9 and 12,
        // and row 5 is 19.
        for (int row = -2; row < 6; row++) {
            int startLevel = row == -2 ? 23 : row == -1 ? 15 : (row >= 5 ? 19 : row * 3);
            if (!BoardState.instance.isLevelVisible(startLevel)) continue;

            LinearLayout row2 = new LinearLayout(this.activity);

            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            row2.setTag(DUNGEON_ROW_BLOCK_TAG);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first added row gets no top margin. Later rows 0 and 5 get 12 dp and the others
            // 4 dp. For example, if only rows 0 and 1 are visible, row 0 gets 0 and row 1 gets 4
            // dp.
            marginLayoutParams.topMargin = !hasRows ? 0 : row != 0 && row != 5 ? m : (int) (density * 12.0F);
            doorsHolder.addView(row2, marginLayoutParams);

            // A row holds up to GameTables.getLineCount(startLevel) doors with consecutive level
            // ids. It stops at the first invisible level, so the visible doors form a prefix. Each
            // door's tag is its level id, which updateDoors reads back.
            int maxLvlIndex = GameTables.getLineCount(startLevel);
            for (int lvlIndex = 0; lvlIndex < maxLvlIndex; lvlIndex++) {
                int startFrom = startLevel + lvlIndex;
                if (!BoardState.instance.isLevelVisible(startFrom)) break;
                View btnDoor = inflater.inflate(R.layout.guild_itm_dungeon_door, null);
                setDoorIcon((ImageView) btnDoor.findViewById(R.id.icoDoor), (TextView) btnDoor.findViewById(R.id.tvDoorLvl), startFrom, 0, null);
                setupDoorShards(startFrom, btnDoor, false);
                btnDoor.setTag(startFrom);
                btnDoor.setOnClickListener(handler);

                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(doorWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only doors after the first get a 4 dp left gap.
                if (lvlIndex > 0) {
                    lp.leftMargin = m;
                }
                row2.addView(btnDoor, lp);
            }
            hasRows = true;
        }

        BoardState state = BoardState.instance;
        // Pet and main-hero companion sprites are preloaded in one batch. A new list is built, so
        // graveyard itself is not extended.
        ArrayList primaryHeroLayouts = new ArrayList<>(state.graveyard);
        FamiliarGroup mMainHero = state.getMainHero();
        if (mMainHero != null) primaryHeroLayouts.addAll(mMainHero.companions);
        DungameView.spriteLoader.load(primaryHeroLayouts, null);

        CorrectGridView gridHeroEquip = (CorrectGridView) this.root.findViewById(R.id.gridHeroEquip);
        // Both grids read board.inventory and differ by their mode argument (16 or 15) and click
        // handler.
        this.heroEquipAdapter = new GuildListAdapter(this.activity, board.inventory, 16, heroClickAction);
        gridHeroEquip.setAdapter(this.heroEquipAdapter);
        GuildScreen.setupInventoryGrid(gridHeroEquip, 7, false, false);

        // The nursery visibility is set before the pet grid gets its adapter.
        updatePetsVisibility();
        CorrectGridView gridPets = (CorrectGridView) this.root.findViewById(R.id.gridPets);
        this.petAdapter = new PetAdapter(this.activity, state.graveyard, this.petClickAction);
        gridPets.setAdapter(this.petAdapter);
        int spaceY = (int) (density * 15.0F);
        Context context = gridPets.getContext();
        gridPets.setupCentered((int) context.getResources().getDimension(R.dimen.guild_inv_itm_w),
                (int) context.getResources().getDimension(R.dimen.guild_inv_spc_hor),
                (int) context.getResources().getDimension(R.dimen.guild_inv_pad), spaceY, 0, 7);

        CorrectGridView gridItems = (CorrectGridView) this.root.findViewById(R.id.gridItems);
        GuildListAdapter itemAdapter = new GuildListAdapter(this.activity, board.inventory, 15, itemClickAction);
        this.itemAdapter = itemAdapter;
        itemAdapter.longClickHandler = doorSelectListener;
        gridItems.setAdapter(itemAdapter);
        boolean multyLine = false;
        GuildScreen.setupInventoryGrid(gridItems, 7, false, multyLine);

        // Collapse state is kept under GU_DNG_COLLAPSE2 and GU_DNG_COLLAPSE1. The inventory header
        // also gets Callback case 4.
        GuildScreen.setupCollapsible(this.root, scrollView, R.id.hdrNursery, R.id.gridPets, "GU_DNG_COLLAPSE2", null);
        GuildScreen.setupCollapsible(this.root, scrollView, R.id.hdrInventory, R.id.confirmDlgHolder, "GU_DNG_COLLAPSE1", new Callback(this, 4));

        View skillsButton = this.root.findViewById(R.id.btnSkills);
        skillsButton.setOnClickListener(new DungeonClickListener(this, 8));

        View bestiaryButton = this.root.findViewById(R.id.btnBestiary);
        bestiaryButton.setOnClickListener(new DungeonClickListener(this, 9));

        // refresh must come after both adapters exist, because it notifies them.
        this.refresh(false);
        autoDungeonButton.setOnClickListener(new DungeonClickListener(this, 10));

        updateDoors();
    }

    /**
     * True only when building 22 has level 3 and some hero has attribute 16 of at least 1. This
     * gates the auto-dungeon button and the auto door mode.
     */
    public final boolean hasRequiredHero() {
        if (!BoardState.instance.buildings[22].hasLevel(3)) return false;
        FamiliarGroup[] cellCounts = this.board.cellCounts;
        for (FamiliarGroup hero : cellCounts) if (hero.attributes[16] >= 1) return true;
        return false;
    }

    /**
     * Sets up a toolbar item's bar layout. The top offset is half the item height, or half the pet
     * height when usePet is set, minus 5.5 dp. With density 2 and an item height of 96 px,
     * paddingTop is 48 - 11 = 37, the third bar argument is 96 - 32 = 64, and padding is 14 px (6
     * px for pets). The first bar's stroke colour is cleared afterwards.
     */
    public static void styleToolbarItem(float density, Context context, ToolbarItem t, boolean usePet) {
        int padding2 = (int) (2 * density);
        int itemHeight = (int) context.getResources().getDimension(com.mimeno.jcross.R.dimen.guild_inv_itm_square);
        int paddingTop = (int) ((usePet ? (int) context.getResources().getDimension(com.mimeno.jcross.R.dimen.guild_inv_itm_pet_h) : itemHeight) * 0.5f
                - 5.5f * density);
        t.setPadding((int) ((usePet ? 3 : 7) * density));
        t.barStroke = (int) (1.25f * density);
        t.barAlpha = 50;
        t.setClickable(false);
        t.setBarLayout(0, paddingTop, (int) (itemHeight - density * 16.0F), padding2, -1596997724, false);
        t.bars[0].strokeColor = 0;
    }

    public final void updatePetsVisibility() {
        // The nursery section is hidden whenever the pet list (graveyard) is empty.
        nurseryHolder.setVisibility(BoardState.instance.graveyard.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches the door rows between normal and auto mode. In auto mode, which needs
     * autoDungeonEnabled and hasRequiredHero, the first door of each row is redrawn in mode 3 for
     * the main hero, takes its shards from the auto setup and gets the auto width; the other doors
     * are hidden. Normal mode redraws the first doors in mode 0 and shows the rest again.
     */
    public final void updateDoors() {
        boolean hasRequiredHero = hasRequiredHero();
        autoDungeonButton.setVisibility(hasRequiredHero ? View.VISIBLE : View.GONE);
        this.root.findViewById(R.id.btnAutoDungeonSymmetry).setVisibility(hasRequiredHero && BoardState.instance.buildings[22].hasLevel(3) ? View.VISIBLE : View.GONE);
        autoDungeonButton.setSelected(autoDungeonEnabled);
        boolean autoEnabled = autoDungeonEnabled && hasRequiredHero();
        FamiliarGroup mHero = BoardState.instance.getMainHero();
        int doorWidth = (int) this.activity.getResources().getDimension(autoEnabled ? R.dimen.gu_dungeon_auto_door_w : R.dimen.gu_dungeon_door_w);
        LinearLayout doorsHolder = (LinearLayout) this.root.findViewById(R.id.doorsHolder);
        int ddoorsHolder = doorsHolder.getChildCount();

        for (int rowId = 0; rowId < ddoorsHolder; rowId++) {
            View row = doorsHolder.getChildAt(rowId);
            if (!(row instanceof LinearLayout)) {
                continue;
            }
            // Rows are recognised by reference identity with DUNGEON_ROW_BLOCK_TAG. That is the
            // same object setupViews sets, so children added any other way are skipped.
            if (row.getTag() != DUNGEON_ROW_BLOCK_TAG) continue;
            LinearLayout row2 = (LinearLayout) row;

            int numLevels = row2.getChildCount();
            for (int levelId = 0; levelId < numLevels; levelId++) {
                View btnDoor = row2.getChildAt(levelId);
                if (levelId == 0) {
                    Object d1 = btnDoor.getTag();
                    // A first door without an Integer tag is treated as level 0.
                    int startFrom = d1 instanceof Integer ? (Integer) d1 : 0;
                    setDoorIcon((ImageView) btnDoor.findViewById(R.id.icoDoor), (TextView) btnDoor.findViewById(R.id.tvDoorLvl), startFrom, autoEnabled ? 3 : 0, mHero);
                    setupDoorShards(startFrom, btnDoor, autoEnabled);

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnDoor.getLayoutParams();
                    lp.width = doorWidth;
                    btnDoor.requestLayout();
                } else {
                    btnDoor.setVisibility(autoEnabled ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Decides which of the two shard icons a door shows. In auto mode, a door whose BattleSetup
     * has a non-zero shardDoor uses that id instead. In non-auto mode, a pending royal or abyss
     * marker shows one special icon. Otherwise, a set of conditions hides both icons. If none of
     * these applies, each icon shows the item from the primary or secondary shard entry, mapped
     * through validDoorId and hidden when that gives 0.
     */
    public static void setupDoorShards(int doorId, View btnDoor, boolean auto) {
        if (auto) {
            BattleSetup bSetup = GameTables.battleSetups[doorId].battleSetup;
            if (bSetup != null) {
                int shardDoor = bSetup.shardDoor;
                if (shardDoor != 0) doorId = shardDoor;
            }
        }

        ImageView icoShard1 = (ImageView) btnDoor.findViewById(R.id.icoShard);
        ImageView icoShard2 = (ImageView) btnDoor.findViewById(R.id.icoShard2);

        BoardState state = BoardState.instance;
        boolean tabletOfStones1 = state.hasCard(19);
        CounterState stats = state.stats;

        int num1 = state.countUnlockedFlags();
        boolean mageTower = num1 > 0 && state.getCard(19).isActive();
        boolean tabletShard = state.countUnlockedFlags() > 0 && state.getCard(19).isUpgraded();
        boolean tabletDiamond = tabletOfStones1 && state.getCard(46).isOwned();
        // Royal needs the upgraded card 19 and applies to doors below 15 whose flag is not set.
        // Abyss needs tabletDiamond and applies to doors 19 to 21 whose diamond flag is not set.
        boolean applyRoyalIfAvailable = tabletShard && doorId < 15 && !state.isFlagSet(doorId);
        boolean applyAbyssIfAvailable = tabletDiamond && doorId >= 19 && doorId < 22 && !state.isDiamondFlagSet(doorId);

        boolean showShard1 = true;
        boolean showShard2;
        // In auto mode, a pending royal or abyss marker falls through to the next branch and hides
        // both icons.
        if (!auto && (applyRoyalIfAvailable || applyAbyssIfAvailable)) {
            icoShard1.setImageResource(applyAbyssIfAvailable ? R.drawable.itm_red_diamond : R.drawable.itm_emerald_tablet_shard);
            showShard2 = false;
        } else if (applyRoyalIfAvailable || applyAbyssIfAvailable
                || (GameTables.isMidGroupA(doorId) || doorId == 22 || GameTables.isMidGroupC(doorId)) && stats.decodeEntry(doorId) == 0
                || doorId < 15 && !mageTower
                || GameTables.isMidGroupB(doorId) && !tabletDiamond
                || doorId == 26 && stats.decodeEntry(doorId) < 2) {
            // For example, door 26 hides both until stats.decodeEntry(26) reaches 2, and any door
            // below 15 hides both while mageTower is false.
            showShard2 = false;
            showShard1 = false;
        } else {
            CellBiome setup = GameTables.battleSetups[doorId];
            int itemId = setup.primaryShardItem;
            int activeItemId;
            if (itemId != 0 && (activeItemId = validDoorId(itemId)) != 0) {
                // The item's sortOrder value is used directly as the image resource id.
                icoShard1.setImageResource(((Item2) BoardState.activeItemsById.get(activeItemId)).sortOrder);
                showShard1 = true;
            } else {
                showShard1 = false;
            }

            int itemId2 = setup.secondaryShardItem;
            if (itemId2 != 0) {
                int activeItemId2 = validDoorId(itemId2);
                if (activeItemId2 != 0) {
                    icoShard2.setImageResource(((Item2) BoardState.activeItemsById.get(activeItemId2)).sortOrder);
                    showShard2 = true;
                } else {
                    showShard2 = false;
                }
            } else {
                showShard2 = false;
            }
        }

        icoShard1.setVisibility(showShard1 ? View.VISIBLE : View.GONE);
        icoShard2.setVisibility(showShard2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the item id in the hero's markedItems. Category 19 items are never marked. Removal
     * uses Integer.valueOf so that ArrayList removes the matching element rather than the element
     * at that index. The change is recorded with markChanged(true), and the item grid is redrawn.
     */
    public final void toggleItemMark(FamiliarGroup hero, Item2 item) {
        int category = item.category;
        int id = item.itemId;
        if (category != 19) {
            boolean contains = hero.markedItems.contains(id);
            ArrayList marked = hero.markedItems;
            if (contains) {
                marked.remove(Integer.valueOf(id));
            } else {
                marked.add(Integer.valueOf(id));
            }
            BoardState.instance.markChanged(true);
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callback case 2. updateAutoProgress posts it with a 990 ms delay, and onPause and onDestroy
     * remove it.
     */
    public final Callback restingRefresh = new Callback(this, 2);

    /**
     * Tag string that setupViews sets on door rows and updateDoors compares by identity.
     */
    private static final String DUNGEON_ROW_BLOCK_TAG = "row";

}
