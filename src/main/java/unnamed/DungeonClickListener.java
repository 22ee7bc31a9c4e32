/*
 * Handles taps on the dungeon page, with the branch chosen by an actionId fixed at construction.
 * All branches work on the shared Game2.instance and on the PageDungeon's activity, screen, board
 * and restingDialog fields. Most branches first bail out when the page is busy, a resting dialog
 * is open or screen.isClickAllowed refuses. Branches hand off to each other through new listeners:
 * action 1 builds a resting dialog whose accept button is a new listener with action 3, and action
 * 7 builds the enter-dungeon dialog whose door button gets an ActionClickListener4. Values 0 to 9
 * each have a case, and any other value toggles auto-dungeon mode.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageDungeon;

public final class DungeonClickListener implements View.OnClickListener {
	/**
	 * The page whose views, dialogs and game links every branch reads, and in several branches
	 * changes (restingDialog, autoDungeonEnabled).
	 */
	public final PageDungeon dungeon;
	/**
	 * Selects the branch in onClick. Values 0 to 9 have their own case, and every other value,
	 * negative ones included, falls to the default toggle.
	 */
	public final int actionId;
	
	public DungeonClickListener(PageDungeon dungeon, int actionId){
		this.actionId = actionId;
		this.dungeon = dungeon;
	}

    @Override
	public final void onClick(final View clickedView){
        // Every case ends in a return, so there is no fall-through between actions, and each tap
        // runs exactly one branch.
        switch (actionId) {
            case 0:
                {
                    // An open resting dialog counts as busy here. Without this check, a tip could
                    // open on top of the confirm panel built by action 1.
                    if (dungeon.isBusy() || dungeon.restingDialog != null) {
                        return;
                    }
                    // Only views tagged with an ItemEntry react. Any other tag, or a null tag,
                    // makes the tap a no-op.
                    Object clickImage = clickedView.getTag();
                    if (!(clickImage instanceof ItemEntry)) {
                        return;
                    }
                    ItemEntry itemEntry = (ItemEntry) clickImage;
                    Item2 item = itemEntry.item;
                    FamiliarGroup familiarGroup = Game2.instance.getCurrentWorld();
                    // Items of category 19, or any item when there is no current world, get a
                    // read-only tip: label 0, flag false and a null callback. The branch below
                    // needs familiarGroup to be non-null, because it reads markedItems.
                    if (item.category == 19 || familiarGroup == null) {
                        CloudSyncActivity act = dungeon.activity;
                        GuildScreen fragment = dungeon.screen;
                        GuildScreen.showItemTipFull(
                                false, act, fragment, clickedView, fragment.rootView, false, item, false, false, null,
                                false, null, familiarGroup, null, 0, false,
                                3, null, 0);
                        return;
                    }
                    CloudSyncActivity act = dungeon.activity;
                    GuildScreen fragment = dungeon.screen;
                    // The button label follows the item's current membership in markedItems:
                    // s_include when the item id is already in the set, s_exclude otherwise. The
                    // AttackCallback receives the same group and item so it can act on that set.
                    GuildScreen.showItemTipFull(
                            false, act, fragment, clickedView, fragment.rootView, false, item, false, false, null,
                            false, null, familiarGroup, null,
                            familiarGroup.markedItems.contains(item.itemId) ? R.string.s_include : R.string.s_exclude,
                            true, 3, new AttackCallback(this, familiarGroup, item, 8), 0);
                    return;
                }
            case 1:
                {
                    if (dungeon.isBusy() || dungeon.restingDialog != null) {
                        return;
                    }
                    Game2 activeGame = Game2.instance;
                    FamiliarGroup world = activeGame.getCurrentWorld();
                    // Unlike action 0, this branch needs a current world even to show a tip, so a
                    // tap with no world does nothing.
                    if (world == null) {
                        return;
                    }
                    Object clickImage = clickedView.getTag();
                    if (clickImage instanceof ItemEntry) {
                        final Item2 item = ((ItemEntry) clickImage).item;
                        // Item 187 opens the resting confirm dialog only when canAdvance(false)
                        // holds. Otherwise the plain tip is shown with no world and no action
                        // button.
                        if (item.itemId == 187) {
                            if (activeGame.canAdvance(false)) {
                                // The tapped view's top is clamped to 0 so the dialog's vertical
                                // margin is never negative. A view scrolled to top = -40 gives
                                // posMin = 0.
                                int posMin = Math.max(clickedView.getTop(), 0);
                                if (dungeon.restingDialog == null) {
                                    RelativeLayout dlgHolder = (RelativeLayout) dungeon.root.findViewById(R.id.confirmDlgHolder);
                                    SpannableStringBuilder spans = item.describe(dungeon.activity, true, false);
                                    // The dialog is stored in dungeon.restingDialog before it is
                                    // shown, so the guards in actions 0 to 2 see it as open as
                                    // soon as it exists.
                                    dungeon.restingDialog = new BottomDialog(dlgHolder, spans);
                                    dungeon.restingDialog.horizontalMargin = -1;
                                    dungeon.restingDialog.verticalMargin = posMin;
                                    int dim = (int) dungeon.activity.getResources().getDimension(R.dimen.tb_ico_sz);
                                    dungeon.restingDialog.setIcon(item.sortOrder, dim, dim);
                                    dungeon.restingDialog.iconMarginDp = 8;
                                    dungeon.screen.playSound(R.raw.fireball_short, false);
                                    // The close button gets no listener of its own. The accept
                                    // button gets a new listener with action 3, which spends the
                                    // item and shortens the rest.
                                    View btnClose = dungeon.restingDialog.addImageButton(R.drawable.ic_delete_blk, null);
                                    View btnAccept = dungeon.restingDialog.addImageButton(R.drawable.ic_done_black,
                                            new DungeonClickListener(dungeon, 3));
                                    BottomDialog dialog = dungeon.restingDialog;
                                    Drawable background = GuildScreen.createGradientDrawable(dungeon.activity);
                                    View panel = dialog.panelView;
                                    // panelView can be null, and the gradient background is only
                                    // applied when a panel exists.
                                    if (panel != null) {
                                        panel.setBackground(background);
                                    }
                                    btnClose.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                                    btnAccept.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                                    // The accept button's padding becomes 1.4 times its current
                                    // top padding on all four sides, truncated to an int. A top
                                    // padding of 10 px gives 14 px everywhere.
                                    int padding = (int) (btnAccept.getPaddingTop() * 1.4f);
                                    btnAccept.setPadding(padding, padding, padding, padding);
                                    dungeon.restingDialog.dismissListener = new DungeonDismissListener(dungeon, 0);
                                    dungeon.restingDialog.show();
                                }
                            } else {
                                CloudSyncActivity act = dungeon.activity;
                                GuildScreen fragment = dungeon.screen;
                                GuildScreen.showItemTipFull(false, act, fragment, clickedView, fragment.rootView, false, item, false, false, null, false, null, null, null, 0, false, 3, null, 0);
                            }
                        } else if (item.itemId == 315) {
                            CloudSyncActivity act = dungeon.activity;
                            GuildScreen fragment = dungeon.screen;
                            GuildScreen.showItemTipFull(false, act, fragment, clickedView, fragment.rootView, false, item, false, false, null, false, world, null, null, 0, false, 3, null, 0);
                        } else {
                            // tryPlaceSkill is called before the tip opens, and its result goes in
                            // the flag beside the to_equip label, the slot where action 0 passes
                            // true with its label. The DispatchRunnable carries this listener and
                            // the item for the button's action.
                            boolean placed = activeGame.tryPlaceSkill(item, true);
                            CloudSyncActivity act = dungeon.activity;
                            GuildScreen fragment = dungeon.screen;
                            GuildScreen.showItemTipFull(false, act, fragment, clickedView, fragment.rootView, false, item, false, false, null, false, world, null, null, R.string.to_equip, placed, 3,
                                    new DispatchRunnable(16, this, item, false),
                                    0);
                        }
                    }
                    return;
                }
            case 2:
                {
                    if (dungeon.isBusy() || dungeon.restingDialog != null) {
                        return;
                    }
                    // Proceeds only when isClickAllowed(..., true) returns true and a current world
                    // exists.
                    if (dungeon.screen.isClickAllowed(dungeon, true) && Game2.instance.getCurrentWorld() != null) {
                        Object world = clickedView.getTag();
                        // The view's tag is used as a forced value only when it is a BuildingRef.
                        // Any other tag passes null, so the beast list opens unfiltered by it.
                        BuildingRef forcedWorld = world instanceof BuildingRef ? (BuildingRef) world : null;
                        BestiaryDialogs.showBeastListDialog(dungeon.activity, dungeon.screen, null, null, forcedWorld, dungeon.pickRefreshCallback);
                    }
                    return;
                }
            case 3:
                {
                    boolean accept = false;
                    Game2 activeGame = Game2.instance;
                    Inventory inventory = activeGame.inventory;
                    // Both checks must pass before anything is spent. With canAdvance(true) false
                    // or no item 187 in the inventory, the state stays unchanged, but the text and
                    // adapter below are still refreshed.
                    if (activeGame.canAdvance(true) && inventory.hasItem(187)) {
                        FamiliarGroup world = activeGame.getCurrentWorld();
                        inventory.removeItem(187, 1);
                        // Each use takes 30 * 60 * 1000 = 1,800,000 off restTime and counts one
                        // boost. With restTime 5,000,000 the result is 3,200,000 and restBoosts
                        // goes up by 1. With 1,000,000 it goes negative, so the block below clamps
                        // it.
                        world.restTime -= 30 * 60 * 1000;
                        world.restBoosts += 1;
                        // Reaching zero ends the rest, so both the time and the boost count are
                        // reset. restTime never stays below 0 after this branch.
                        if (world.restTime <= 0) {
                            world.restTime = 0;
                            world.restBoosts = 0;
                        }
                        // markChanged(true) runs only on the success path, after the item and the
                        // world fields have been changed together.
                        activeGame.markChanged(true);
                        UApp.instance.trackEvent("gu_mcola", false);
                        accept = true;
                    }
                    // The resting text and the equipment list are refreshed even when nothing was
                    // spent, so the views match the current state either way.
                    dungeon.updateRestingText();
                    dungeon.heroEquipAdapter.notifyDataSetChanged();
                    if (accept) {
                        dungeon.screen.playSound(R.raw.fireball_short, true);
                    }
                    return;
                }
            case 4:
                if (dungeon.activity != null && dungeon.board.activeDialog == null &&
                        dungeon.screen.isClickAllowed(dungeon, true)) {
                    // The resting dialog is dismissed before the pick-hero dialog opens, so the
                    // two never show at once.
                    dungeon.dismissRestingDialog();
                    PageDungeon.showPickHeroDialog(dungeon.activity, false, dungeon.refreshCallback);
                }
                return;
            case 5:
                {
                    if (dungeon.activity == null || !dungeon.screen.isClickAllowed(dungeon, true) || dungeon.isBusy()) {
                        return;
                    }
                    // The turn is resolved only while the board's active dialog has an auto-run
                    // whose progress equals -1. No active dialog, no auto-run, or any other
                    // progress value makes the tap a no-op.
                    if (dungeon.board.activeDialog == null || dungeon.board.activeDialog.getAutoRun() == null
                            || dungeon.board.activeDialog.getAutoRun().progress != -1) {
                        return;
                    }
                    Dialog2 result = Game2.instance.resolveTurn(dungeon.activity);
                    // resolveTurn may return null, and in that case no loot dialog opens and no
                    // sound plays.
                    if (result != null) {
                        new GuildLootDialog().show(dungeon.activity, 10, null, result, new DungeonDismissListener(dungeon, 1));
                        dungeon.screen.playSound(R.raw.combat, true);
                    }
                    return;
                }
            case 6:
                 // The legend opens even while the page is busy. Only isClickAllowed and a live
                 // activity are checked.
                 if (dungeon.screen.isClickAllowed(dungeon, true) && dungeon.activity != null) {
                    dungeon.dismissRestingDialog();
                    PageDungeon.showLegend(dungeon.activity);
                }
                return;
            case 7:
                {
                    if (dungeon.activity == null ||
                            !dungeon.screen.isClickAllowed(dungeon, true)) {
                        return;
                    }
                    // The resting dialog is closed before the tag is checked, so even a tap whose
                    // tag is not an Integer closes it.
                    dungeon.dismissRestingDialog();
                    Object levelVal = clickedView.getTag();
                    if (!(levelVal instanceof Integer)) {
                        return;
                    }
                    final int dungeonLevel = (Integer) levelVal;
                    // Level 100 starts at once through startDungeon with false. It skips the
                    // active-dialog check, the table lookup and the whole door dialog.
                    if (dungeonLevel == 100) {
                        dungeon.startDungeon(dungeonLevel, false);
                        return;
                    }
                    if (dungeon.board.activeDialog != null) {
                        return;
                    }
                    // The tag doubles as an index into battleSetups, so every door tag other than
                    // 100 must be a valid index there.
                    CellBiome cellBiome = GameTables.battleSetups[dungeonLevel];
                    // localMode means the auto-dungeon toggle is on and the page has the hero it
                    // needs. In that mode the later code reads cellBiome.battleSetup, which this
                    // guard ensures is non-null.
                    boolean localMode = dungeon.autoDungeonEnabled && dungeon.hasRequiredHero();
                    // In local mode with no battleSetup, nothing happens: no dialog opens.
                    if (!localMode || cellBiome.battleSetup != null) {
                        final FamiliarGroup world = dungeon.board.getCurrentWorld();
                        if (world == null) {
                            return;
                        }
                        // These attribute levels are compared later against
                        // battleSetup.attrRequirements by position.
                        final int[] levels = world.attributes;
                        dungeon.updateRestingText();
                        LayoutInflater inflater = (LayoutInflater) dungeon.activity.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View superviewHolder = inflater.inflate(R.layout.guild_dlg_enter_dungeon, null);
                        final View btnView = superviewHolder.findViewById(R.id.btnDoor);
                        // prepareDialog runs before the decorated dialog is built around the
                        // inflated layout.
                        UApp.instance.prepareDialog(dungeon.activity);
                        Dialog mainDialog = CustomDialog.showDecoratedDialog(dungeon.activity,
                                null,
                                false,
                                null,
                                false,
                                false,
                                false,
                                0,
                                superviewHolder,
                                false,
                                0,
                                true,
                                true,
                                false,
                                "drawable/guildbar");
                        // Dismissing the door dialog goes through a DungeonDismissListener with
                        // code 9.
                        mainDialog.setOnDismissListener(new DungeonDismissListener(dungeon, 9));
                        TextView description = (TextView) superviewHolder.findViewById(R.id.textMessage);
                        // The door is set up only when this world is not resting and fewer than
                        // five worlds in cellCounts are resting. Otherwise control skips to the
                        // resting message at the end of this case.
                        if (world.restTime <= 0) {
                            Game2 game2 = Game2.instance;
                            int sleep = 0;
                            FamiliarGroup[] cellCounts = game2.cellCounts;
                            // Counts worlds with a positive restTime. With five of them, sleep is
                            // 5 and the dialog shows trade_union_forbids, since this world's own
                            // restTime is at most 0.
                            for (FamiliarGroup familiarGroup : cellCounts) {
                                if (familiarGroup.restTime > 0) {
                                    sleep++;
                                }
                            }
                            if (sleep < 5) {
                                // When the graveyard holds more entries than countBonusSlots, the
                                // dialog stays open but shows only the overcrowded message and the
                                // mask image. The door is hidden.
                                if (game2.graveyard.size() > game2.countBonusSlots()) {
                                    description.setText(R.string.nursery_overcrowded);
                                    ImageView image = (ImageView) superviewHolder.findViewById(R.id.imgRest);
                                    image.setImageResource(R.drawable.itm_kitsune_mask2);
                                    image.setVisibility(View.VISIBLE);
                                    btnView.setVisibility(View.GONE);
                                    return;
                                }
                                ImageView icon0 = (ImageView) btnView.findViewById(R.id.icoDoor);
                                TextView icon1 = (TextView) btnView.findViewById(R.id.tvDoorLvl);
                                View paramsView = btnView.findViewById(R.id.doorWidthHolder);
                                ViewGroup.MarginLayoutParams margin = ((ViewGroup.MarginLayoutParams) paramsView.getLayoutParams());
                                margin.width = (int) (dungeon.activity.getResources().getDimension(R.dimen.gu_dungeon_door_w));
                                PageDungeon.setDoorIcon(icon0,
                                        icon1,
                                        dungeonLevel,
                                        localMode ? 3 : 0,
                                        world);
                                // When isDoorRequired holds, the message names allies[22] and the
                                // level label for getSlot(level) + 1. The method then returns,
                                // leaving the door visible with no click listener set here.
                                if (game2.isDoorRequired(dungeonLevel)) {
                                    String requiredRank = dungeon.activity.getString(R.string.required) +
                                            UApp.colon(true) +
                                            game2.allies[22].getName(dungeon.activity,
                                                    false) + " " + Game2.levelLabel(
                                                    dungeon.activity, GameTables.getSlot(dungeonLevel) + 1);
                                    description.setText(requiredRank);
                                    return;
                                }
                                // The valor line is shown outside local mode before the lock
                                // check, so a locked door still shows its valor.
                                if (!localMode) {
                                    TextView molSymbol = (TextView) superviewHolder.findViewById(R.id.tvValor);
                                    SpannableStringBuilder text = new SpannableStringBuilder();
                                    int dim = (int) (20 * dungeon.density);
                                    SpanTextUtils.appendDrawable(dungeon.activity, text,
                                            R.drawable.itm_valor, dim, 0);
                                    text.append(" " + dungeon.activity.getString(R.string.valor) + UApp.colon(true) +
                                            cellBiome.valor);
                                    molSymbol.setText(text);
                                    molSymbol.setVisibility(View.VISIBLE);
                                }
                                // Locked doors only stop the non-local path. Local mode relies on
                                // its own requirement and level checks below.
                                if (!localMode && !game2.isDoorUnlocked(dungeonLevel)) {
                                    description.setText(R.string.door_is_locked);
                                    return;
                                }
                                // Both warnings exist only in local mode. Either one makes the
                                // dialog blocked, but every section is still rendered before the
                                // check at the end.
                                boolean warnRequirement = localMode && !GameTables.isRequirementMet(dungeonLevel);
                                boolean warnLevel = localMode &&
                                        !GameTables.hasReachedTarget(dungeonLevel, world);
                                boolean blocked = warnRequirement || warnLevel;
                                if (localMode) {
                                    description.setText(R.string.autonomous_hero);
                                    if (warnRequirement) {
                                        TextView tvNoReq = (TextView) superviewHolder.findViewById(R.id.textWarnAuto);
                                        int itemId = cellBiome.battleSetup.skillId;
                                        // The required item is named only if it is available. Its
                                        // name replaces "%s" in the template, and otherwise "???"
                                        // is shown.
                                        String reqMsg = dungeon.activity.getString(R.string.required) +
                                                UApp.colon(false) + "\n" +
                                                (game2.isItemAvailable(itemId) ?
                                                        dungeon.activity.getString(R.string.dungeons_and_nonograms_desc)
                                                                .replace("%s", ((Item2) BoardState.activeItemsById.get(itemId)).buildShortName(dungeon.activity)) :
                                                        "???");
                                        tvNoReq.setText(reqMsg);
                                        tvNoReq.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    description.setText(R.string.dungeon_awaits);
                                }
                                // One handler is shared by cost views and equipment icons. It is
                                // attached only to views whose item is not blocked, with that item
                                // as the view's tag.
                                View.OnClickListener doorClickHandler =
                                        new ClickHandler3(3, dungeon, superviewHolder, false);
                                // Tracks whether any section inside expensesMainHolder got
                                // content. If none did, the holder is hidden after all sections
                                // run.
                                boolean flowUsed = false;
                                if (localMode) {
                                    TextView textInto = (TextView) superviewHolder.findViewById(R.id.tvAutoDngInfo);
                                    // prepare description information
                                    SpannableStringBuilder text = new SpannableStringBuilder();
                                    int dim = (int) (20 * dungeon.density);
                                    // Half-cost mode halves the run time with integer division, so
                                    // a duration of 7 shows as 3.
                                    int duration = cellBiome.battleSetup.duration;
                                    if (UApp.instance.halfCostMode) {
                                        duration /= 2;
                                    }
                                    text.append(GuildScreen.formatTime(duration));
                                    text.append("   ");
                                    SpanTextUtils.appendDrawable(dungeon.activity, text,
                                            R.drawable.itm_mp_on, dim, 0);
                                    text.append(" " + cellBiome.battleSetup.text);
                                    textInto.setText(text);
                                    textInto.setVisibility(View.VISIBLE);
                                    flowUsed = true;
                                }
                                // put cost list
                                Modifier2[] costs = localMode ?
                                        cellBiome.battleSetup.costs :
                                        cellBiome.costsDefault;
                                boolean complete;
                                // With no cost list the dialog counts as complete, and the cost
                                // section stays hidden.
                                if (costs != null) {
                                    final boolean expertMode = UApp.instance.halfCostMode;
                                    superviewHolder.findViewById(R.id.expensesHolder).
                                            setVisibility(View.VISIBLE);

                                    LinearLayout topHolder =
                                            (LinearLayout) superviewHolder.findViewById(R.id.costHolder);
                                    // More than three costs switches the holder to a vertical
                                    // stack of horizontal rows. Three or fewer go straight into
                                    // the holder in one line.
                                    boolean tailFormation = costs.length > 3;
                                    LinearLayout rowHolder;

                                    if (tailFormation) {
                                        topHolder.setOrientation(LinearLayout.VERTICAL);
                                        rowHolder = new LinearLayout(dungeon.activity);
                                        rowHolder.setOrientation(LinearLayout.HORIZONTAL);
                                        topHolder.addView(rowHolder, new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                    } else {
                                        rowHolder = topHolder;
                                    }

                                    // put costs
                                    int columnCounts = 0;
                                    int fail = 0;

                                    for (int i = 0; i < costs.length; ++i, ++columnCounts) {
                                        Modifier2 modifier = costs[i];
                                        // The count needed comes from costFor(expertMode). A cost
                                        // is met when the inventory holds at least that many of
                                        // the item.
                                        int count = modifier.costFor(expertMode);
                                        int itemId = modifier.itemId;
                                        int existing = Game2.instance.inventory.count(itemId);
                                        boolean success = existing >= count;

                                        // start a new row once the current one is full
                                        if (tailFormation && (columnCounts == 4 ||
                                                fail == 3 || (columnCounts == 3 && fail == 2 && !success))) {
                                            rowHolder = new LinearLayout(dungeon.activity);
                                            rowHolder.setOrientation(LinearLayout.HORIZONTAL);
                                            topHolder.addView(rowHolder,
                                                    new ViewGroup.MarginLayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                            // Both counters reset with the new row. The loop's
                                            // ++columnCounts then counts the current entry as
                                            // column 0 of that row.
                                            fail = 0;
                                            columnCounts = 0;
                                        }

                                        if (!success) {
                                            ++fail;
                                        }

                                        Item2 item = (Item2) Game2.itemsById.get(itemId);
                                        // Blocked items show a question-mark icon and stay
                                        // unclickable, so their identity is not revealed.
                                        boolean unknown = item.isBlocked();
                                        int icon = unknown ? R.drawable.ic_question_black : item.sortOrder;
                                        // The owned amount is passed only on a shortfall, and -1
                                        // when met. The style is 1 for a shortfall, 2 for a met
                                        // cost in expert mode with a positive modifier count, and
                                        // 0 otherwise.
                                        View insertedView = GuildScreen.addCostView(dungeon.activity, inflater, rowHolder,
                                                icon, count, success ? -1 : existing,
                                                false, !success ? 1 :
                                                        (modifier.count > 0 && expertMode ? 2 : 0));

                                        if (!unknown) {
                                            insertedView.setTag(item);
                                            insertedView.setOnClickListener(doorClickHandler);
                                        }
                                    }

                                    // Completeness comes from applyRequirements, not from the
                                    // per-cost success flags computed above.
                                    complete = Game2.instance.applyRequirements(localMode, false, expertMode,
                                            dungeonLevel);
                                    flowUsed = true;
                                } else {
                                    complete = true;
                                }

                                // list missing skills
                                if (localMode) {
                                    int totalCounts = 0;

                                    TextSpan[] requirement = cellBiome.battleSetup.attrRequirements;
                                    if (requirement != null) {
                                        for (TextSpan textSpan : requirement) {
                                            // A requirement counts as unmet when the world's
                                            // attribute at its position is below its getLength()
                                            // value.
                                            if (levels[textSpan.position] < textSpan.getLength()) {
                                                ++totalCounts;
                                            }
                                        }
                                    }

                                    // The skills section appears when the level warning is set or
                                    // any attribute is short. Its first line is the bold level
                                    // requirement from perks[16] and battleSetup.level.
                                    if ((warnLevel ? totalCounts + 1 : totalCounts) > 0) {
                                        int completed = 0;
                                        SpannableStringBuilder textInto = new SpannableStringBuilder();
                                        if (warnLevel) {
                                            ++completed;
                                            StringBuilder stringBuilder = new StringBuilder();
                                            MathUtil2.appendResText(dungeon.activity, GameTables.perks[16].titleRes, stringBuilder, " ");
                                            SpanTextUtils.appendBoldText(textInto, stringBuilder.
                                                    append(Game2.levelLabel(dungeon.activity, cellBiome.battleSetup.level)).
                                                    toString());
                                        }

                                        if (totalCounts > 0) {
                                            for (TextSpan textSpan : cellBiome.battleSetup.attrRequirements) {
                                                if (levels[textSpan.position] < textSpan.getLength()) {
                                                    // A newline goes before every line except the first,
                                                    // whether the first was the level line or an
                                                    // attribute.
                                                    if (completed > 0) {
                                                        textInto.append("\n");
                                                    }
                                                    StringBuilder stringBuilder = new StringBuilder();
                                                    MathUtil2.appendResText(dungeon.activity, GameTables.perks[textSpan.position].titleRes, stringBuilder, " ");
                                                    textInto.append(stringBuilder.
                                                            append(Game2.levelLabel(dungeon.activity,
                                                                    textSpan.getLength())).
                                                            toString());
                                                    ++completed;
                                                }
                                            }
                                        }

                                        TextView textMessage = (TextView) superviewHolder.findViewById(R.id.tvReqSkillsHdr);
                                        TextView textRequirement = (TextView) superviewHolder.findViewById(R.id.tvReqSkills);

                                        textMessage.setText(dungeon.activity.getString(R.string.skills) +
                                                UApp.colon(false));
                                        textRequirement.setText(textInto);

                                        textMessage.setVisibility(View.VISIBLE);
                                        textRequirement.setVisibility(View.VISIBLE);
                                        // Any listed skill shortfall forces complete to false,
                                        // which hides the door below unless the blocked check
                                        // returns first.
                                        complete = false;
                                        flowUsed = true;
                                    }
                                }

                                // required equipment
                                if (localMode && cellBiome.battleSetup.equipIds != null) {
                                    superviewHolder.findViewById(R.id.reqEquipHolder).
                                            setVisibility(View.VISIBLE);
                                    ((TextView)superviewHolder.findViewById(R.id.tvEquipRequired)).
                                            setText(dungeon.activity.getString(R.string.required) +
                                                    UApp.colon(false));
                                    final ViewGroup holder =
                                            (LinearLayout) superviewHolder.findViewById(R.id.equipHolder);
                                    final float pxDensity = dungeon.density;
                                    // Icons get 4 dp of padding, and every icon after the first
                                    // gets a 3 dp left margin. At density 2 that is 8 px of
                                    // padding and a 6 px gap, in squares of guild_itm_small plus 8
                                    // px.
                                    final int iconMargin = (int) (4f * pxDensity);
                                    final int iconProtection = (int) (pxDensity * 3f);
                                    final int dimension = (int) dungeon.activity.getResources().
                                            getDimension(R.dimen.guild_itm_small) + iconMargin;
                                    int[] requiredEquips = cellBiome.battleSetup.equipIds;
                                    boolean usePadding = false;

                                    for (int itemId : requiredEquips) {
                                        // An item for which world.isFit is false gets a red
                                        // background and clears complete, so the door ends up
                                        // hidden.
                                        boolean minLevelCompleted = world.isFit(itemId);
                                        ImageView view = new ImageView(dungeon.activity);
                                        Item2 item = (Item2) Game2.itemsById.get(itemId);

                                        view.setPadding(iconMargin, iconMargin, iconMargin, iconMargin);
                                        boolean locked = item.isBlocked();
                                        view.setImageResource(locked ? R.drawable.ic_question_black : item.sortOrder);
                                        if (!locked) {
                                            view.setTag(item);
                                            view.setOnClickListener(doorClickHandler);
                                        }
                                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(dimension, dimension);
                                        if (usePadding) {
                                            lvParams.leftMargin = iconProtection;
                                        }
                                        view.setLayoutParams(lvParams);
                                        holder.addView(view);

                                        if (!minLevelCompleted) {
                                            view.setBackgroundResource(R.drawable.bk_equip_red);
                                            complete = false;
                                        }

                                        usePadding = true;
                                    }

                                    flowUsed = true;
                                }

                                superviewHolder.findViewById(R.id.expensesMainHolder).
                                        setVisibility(flowUsed ? View.VISIBLE : View.GONE);

                                // A blocked local dialog keeps the door visible but returns before
                                // any listener is attached. Because blocked is checked before
                                // complete, the door is not hidden in that case.
                                if (blocked) {
                                    return;
                                }
                                if (!complete) {
                                    btnView.setVisibility(View.GONE);
                                    return;
                                }

                                if (!localMode) {
                                    // The value from findFreeSlot(true) is compared to each item's
                                    // requiredLevel below.
                                    int heroLevel = world.findFreeSlot(true);

                                    // look for an empty gear slot that an owned item could fill
                                    boolean hasUnequipped = false;
                                    // The labeled break leaves both loops at the first empty gear
                                    // slot that an inventory item of category 21 or 22 with a
                                    // matching gearSlot and a low enough requiredLevel could fill.
                                    search:
                                    for (int i = 0; i < world.items.length; ++i) {
                                        if (world.items[i] == null) {
                                            for (ItemEntry entry : Game2.instance.inventory.entries) {
                                                if (IntUtils.equalsAny(entry.item.category, 21, 22) &&
                                                        entry.item.gearSlot == i &&
                                                        heroLevel >= entry.item.requiredLevel) {
                                                    hasUnequipped = true;
                                                    break search;
                                                }
                                            }
                                        }
                                    }

                                    boolean hungry = false;
                                    for (Object familiarObj : world.companions) {
                                        BuildingRef familiar = (BuildingRef) familiarObj;
                                        // A single companion with a timer at or below zero is
                                        // enough to show the hungry note.
                                        if (familiar.timer <= 0) {
                                            hungry = true;
                                            break;
                                        }
                                    }

                                    boolean needsCamel = GameTables.isMidGroupC(dungeonLevel);
                                    // The notes are only informative and never block entry. Each
                                    // note gets a 22 dp icon, and a newline goes before each note
                                    // after the first.
                                    if (hasUnequipped || hungry || needsCamel) {
                                        SpannableStringBuilder info = new SpannableStringBuilder();
                                        int iconSize = (int) (dungeon.activity.getResources().getDisplayMetrics().density
                                                * 22.0f);
                                        if (hasUnequipped) {
                                            SpanTextUtils.appendDrawable(dungeon.activity, info, R.drawable.ic_info, iconSize, 0);
                                            info.append(" ");
                                            info.append(dungeon.activity.getString(R.string.unequipped_equipment));
                                        }
                                        if (hungry) {
                                            if (hasUnequipped) {
                                                info.append("\n");
                                            }
                                            SpanTextUtils.appendDrawable(dungeon.activity, info, R.drawable.itm_tofu, iconSize, 0);
                                            info.append(" ");
                                            info.append(dungeon.activity.getString(R.string.hungry_familiars_stay_home));
                                        }
                                        if (needsCamel) {
                                            if (hasUnequipped || hungry) {
                                                info.append("\n");
                                            }
                                            SpanTextUtils.appendDrawable(dungeon.activity, info, R.drawable.itm_camel, iconSize, 0);
                                            info.append(" ");
                                            info.append(dungeon.activity.getString(R.string.hero_get_to_cairo));
                                        }
                                        TextView tvInfo = (TextView) superviewHolder.findViewById(R.id.tvInfo);
                                        tvInfo.setText(info);
                                        tvInfo.setVisibility(View.VISIBLE);
                                    }
                                }

                                ImageView imgView = (ImageView) btnView.findViewById(R.id.imgEnter);
                                // Local mode swaps the enter image and plays the combat sound when
                                // the dialog becomes ready.
                                if (localMode) {
                                    imgView.setImageResource(R.drawable.itm_autonomous_run);
                                }
                                imgView.setVisibility(View.VISIBLE);
                                if (localMode) {
                                    dungeon.screen.playSound(R.raw.combat, false);
                                }
                                // The door listener receives the dialog, the level and localMode,
                                // so entering can close the dialog and pick the run mode.
                                btnView.setOnClickListener(new ActionClickListener4(dungeon,
                                        mainDialog, dungeonLevel, localMode));
                                return;
                            }
                        }
                        // Reached when this world is resting or five or more worlds rest. The
                        // message depends only on this world's restTime.
                        description.setText(world.restTime > 0 ? R.string.hero_resting : R.string.trade_union_forbids);
                        superviewHolder.findViewById(R.id.imgRest).setVisibility(View.VISIBLE);
                        btnView.setVisibility(View.GONE);
                    }
                    return;
                }
            case 8:
                {
                    if (!dungeon.screen.isClickAllowed(dungeon, true)) {
                        return;
                    }
                    dungeon.dismissRestingDialog();
                    FamiliarGroup family = Game2.instance.getCurrentWorld();
                    if (family == null) {
                        return;
                    }
                    new ComponentHolder().showSkillsDialog(dungeon.activity, family,
                            dungeon.screen, dungeon.board.activeDialog == null, new SwitchRunnable(19, this));
                    return;
                }
            case 9:
                if (!dungeon.screen.isClickAllowed(dungeon, true)) {
                    return;
                }
                dungeon.dismissRestingDialog();
                {
                    // the bestiary of the farthest open level's biome (no level runs on the page)
                    int level = 1;
                    while (level < 26 && dungeon.board.isLevelUnlocked(level + 1)) level++;
                    BestiaryDialogs.showBestiaryDialog(dungeon.activity, null, level);
                }
                return;
            default:
                // Unlike the other actions, this one calls isClickAllowed with false. The new state is
                // saved under "AUTO_DUNGEON" before the doors are redrawn.
                if (dungeon.screen.isClickAllowed(dungeon, false)) {
                    dungeon.dismissRestingDialog();
                    // Action 7 reads this flag through localMode, so the next door tap after the
                    // toggle builds the other kind of dialog.
                    dungeon.autoDungeonEnabled = !dungeon.autoDungeonEnabled;
                    UApp.instance.putBoolean("AUTO_DUNGEON", dungeon.autoDungeonEnabled);
                    dungeon.updateDoors();
                }
                return;
        }
    }
}
