/*
 * Handles clicks for many buttons of one building dialog, with each instance bound to its owner
 * dialog and a fixed action number that picks the branch `onClick` runs. Most branches read or
 * change the shared `BoardState.instance`, such as the `layoutA` and `trainTrade` slot arrays,
 * selection indices and filter flags, and then call one of the owner's refresh methods to redraw.
 * The send branches (1, 9, 19, 25) call `sendTransport`, and only when it succeeds do they close
 * the dialog, play a sound and run `onUpgradeCallback`. Many branches depend on the clicked view's
 * tag (an `Integer` index, an `ItemEntry` or an `Item2`), so views must be tagged before this
 * listener is attached. Actions 26 and 27 swap each other in as the listener of `levelsInfoButton`
 * to open and close a levels-and-upgrades text view.
 */
package unnamed;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageOffice;

import java.util.Random;

/**
 * One object serves one button: the dialog builds an instance per button with the action number it
 * needs, and several buttons can share the same number because per-button data comes from the view
 * tag.
 */
public final class ToolbarActionListener implements View.OnClickListener {
   /**
    * Selects the branch of `onClick`; numbers outside 0..28 fall to the default branch, which only
    * shows a tip when the tag is an `Item2`.
    */
   public final int actionId;
   /**
    * Dialog whose fields and refresh methods every branch reads and writes; changes made here act
    * on that live dialog.
    */
   public final BuildingDialog owner;

   public ToolbarActionListener(BuildingDialog owner, int actionId) {
      this.actionId = actionId;
      this.owner = owner;
   }

   /**
    * Every case ends with its own return, so no branch falls through into the next one.
    */
   @Override
   public final void onClick(View view) {
      BuildingDialog owner = this.owner;
      switch (this.actionId) {
         case 0:
            // Flips the dialog's toggle, and `applyToggleState` then redraws for the new value.
            owner.amazakeOn ^= true;
            owner.applyToggleState();
            // When the toggle turns off, `jumpDrawablesToCurrentState` snaps the button's
            // drawables to their final state instead of animating the change.
            if (!owner.amazakeOn && owner.amazakeButton != null) {
               owner.amazakeButton.jumpDrawablesToCurrentState();
            }
            return;
         case 1: {
            BoardState state = BoardState.instance;
            Building building = owner.building;
            boolean toggle = owner.amazakeOn;
            boolean sent = false;
            // The ship sails with the shipyard's cargo (its product): the voyage runs as the building's
            // production and its goods are collected like any other.
            if (building.isShip() && building.stage != 0 && !building.isBusy()) {
               // The ship must be validated before `shipToggle` is set and the send runs, and this
               // happens only for a built ship building (stage not 0) that is not already busy.
               state.validateShip();
               // The dialog's toggle is copied into the shared state here because `sendTransport`
               // takes only the building.
               state.shipToggle = toggle;
               sent = state.sendTransport(building);
               if (sent) {
                  // The event name carries the selected ship index; it is logged only after a
                  // successful send.
                  UApp.instance.logEvent("gu_ship_" + state.selectedShip);
               }
            }
            // A failed send leaves the dialog open and runs nothing else, so the click has no
            // visible effect.
            if (sent) {
               owner.dialog.dismiss();
               owner.screen.playSound(R.raw.ship, true);
               Runnable onDone = owner.onUpgradeCallback;
               if (onDone != null) {
                  onDone.run();
               }
            }
            return;
         }
         case 2: {
            Object tag = view.getTag();
            if (tag instanceof ItemEntry) {
               ItemEntry entry = (ItemEntry) tag;
               Item2 item = entry.item;
               // `last` is the highest usable slot index, and the count depends on the toggle; for
               // example, `cappedCount` 4 gives `last` 3, so slots 0..3 are used.
               int last = BoardState.cappedCount(owner.building, owner.amazakeOn) - 1;
               int slot = 0;
               int count = 0;
               // Scans the filled prefix of the slot array, counting copies of this item; `slot`
               // ends at the first empty (0) slot, or at `last + 1` when every usable slot is
               // filled.
               for (; slot <= last; slot++) {
                  int id = ((int[]) BoardState.instance.layoutA.slots)[slot];
                  if (id == 0) {
                     break;
                  }
                  if (id == item.itemId) {
                     count++;
                  }
               }
               // An item that already fills its allowed number of slots is not added again.
               if (count >= entry.maxCount()) {
                  return;
               }
               // all slots taken: drop the first one and append at the end
               if (slot > last) {
                  // Example: full slots [5,7,9,5] with `last` 3, adding 8, shift to [7,9,5,5],
                  // then `slot` becomes 3 and the write gives [7,9,5,8].
                  for (int k = 0; k < last; k++) {
                     int[] slots = (int[]) BoardState.instance.layoutA.slots;
                     slots[k] = slots[k + 1];
                  }
                  slot--;
               }
               ((int[]) BoardState.instance.layoutA.slots)[slot] = item.itemId;
               // The `true` argument differs from the removal path in case 4, which passes
               // `false`.
               owner.refreshTrainTrade(true);
            }
            return;
         }
         case 3:
            // Caravan choices are ignored while the building is busy.
            if (!owner.building.isBusy()) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int index = (Integer) tag;
                  BoardState state = BoardState.instance;
                  City caravan = state.cities[index];
                  // An unowned caravan is offered for purchase instead of being selected: it is bought
                  // for its price in coins.
                  if (!caravan.owned) {
                     // Both checks must pass: the click must be allowed and the coins must be
                     // consumed; only then is the caravan marked owned, the state marked changed
                     // and the slots redrawn.
                     if (owner.screen.isClickAllowed(owner, true) && state.inventory.tryConsume(BoardState.ITEM_COIN, caravan.price)) {
                        caravan.owned = true;
                        state.markChanged(true);
                        owner.refreshCaravanSlots();
                     }
                  } else {
                     // Validation runs before the comparison so that `selectedCity` is compared in
                     // its checked form.
                     state.validateCaravan();
                     // Tapping the already-selected caravan does nothing.
                     if (state.selectedCity != index) {
                        // While `allies[18]` is busy the selection is not changed, but the slots
                        // are still redrawn.
                        if (!state.allies[18].isBusy()) {
                           state.selectedCity = index;
                           state.validateCaravan();
                        }
                        owner.refreshCaravanSlots();
                     }
                  }
               }
            }
            return;
         case 4: {
            Object tag = view.getTag();
            if (tag instanceof Integer) {
               int index = (Integer) tag;
               // Removes the slot at the tag index by shifting later slots left and clearing the
               // last usable one; for example, [7,9,5,8] with index 1 becomes [7,5,8,0].
               int last = BoardState.cappedCount(owner.building, owner.amazakeOn) - 1;
               for (; index < last; index++) {
                  int[] slots = (int[]) BoardState.instance.layoutA.slots;
                  slots[index] = slots[index + 1];
               }
               ((int[]) BoardState.instance.layoutA.slots)[last] = 0;
               owner.refreshTrainTrade(false);
            }
            return;
         }
         case 5: {
            Object tag = view.getTag();
            if (tag instanceof Integer) {
               int index = (Integer) tag;
               TradeState cargo = BoardState.instance.layoutA;
               // Index 0 is the cargo's own item, which shows a tip; higher indexes change
               // `slotCount` by one.
               if (index == 0) {
                  Item2 item = BoardState.itemsById.get(cargo.itemId);
                  if (item != null) {
                     GuildScreen.showItemTip(owner.act, null, view, owner.contentView, true, item, false, false, false, 2);
                  }
               } else {
                  int count = cargo.slotCount;
                  // Tapping a used slot lowers the count by one, and tapping an unlocked unused
                  // slot raises it by one, whichever slot was tapped; for example, with
                  // `slotCount` 3 and `unlockedSlots` 5, tapping 1 gives 2 and tapping 4 gives 4.
                  // Slots at or above `unlockedSlots` do nothing.
                  if (index < count) {
                     cargo.slotCount = count - 1;
                     owner.refreshTrainTrade(false);
                  } else if (index < cargo.unlockedSlots) {
                     cargo.slotCount = count + 1;
                     owner.refreshTrainTrade(false);
                  }
               }
            }
            return;
         }
         case 6:
            if (owner.screen.isClickAllowed(owner, true)) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int index = (Integer) tag;
                  // The message names this building at level `index + 1`, since tags are
                  // zero-based, after the "required" text and a separator.
                  String text = owner.act.getString(R.string.required) + UApp.separator(true)
                        + owner.building.getTitle(owner.act, false) + " "
                        + BoardState.levelLabel(owner.act, index + 1);
                  // `clearDimming` is applied to the dialog that `showDecoratedDialog` returns.
                  CustomDialog.clearDimming(
                     CustomDialog.showDecoratedDialog(
                        owner.act, text, false, null, false, false, false, 0, null, false, 0, false, false, true, "drawable/guildbar"
                     )
                  );
               }
            }
            return;
         case 7: {
            // Same toggle handling as action 0, followed by a relayout of the trade slots for the
            // new slot count.
            owner.amazakeOn ^= true;
            owner.applyToggleState();
            if (!owner.amazakeOn && owner.amazakeButton != null) {
               owner.amazakeButton.jumpDrawablesToCurrentState();
            }
            // The fifth buy and sell holders are shown only when the capped count reaches 5, and
            // all item views switch between two width dimensions to match.
            boolean wide = BoardState.cappedCount(owner.building, owner.amazakeOn) >= 5;
            owner.buyHolders[4].setVisibility(wide ? View.VISIBLE : View.GONE);
            owner.sellHolders[4].setVisibility(wide ? View.VISIBLE : View.GONE);
            int width = (int) owner.act.getResources()
                  .getDimension(wide ? R.dimen.guild_inv_itm_caravan5 : R.dimen.guild_inv_itm_square);
            // Loops over `buyItems` indexes and uses the same index in `sellItems`, so both arrays
            // are expected to have the same length.
            for (int i = 0; i < owner.buyItems.length; i++) {
               owner.buyItems[i].getLayoutParams().width = width;
               owner.buyItems[i].requestLayout();
               owner.sellItems[i].getLayoutParams().width = width;
               owner.sellItems[i].requestLayout();
            }
            // The place the toggle adds or removes is emptied.
            int place = Math.min(owner.building.stage, ((int[]) BoardState.instance.layoutA.slots).length - 1);
            ((int[]) BoardState.instance.layoutA.slots)[place] = 0;
            owner.refreshTrainTrade(true);
            return;
         }
         case 8: {
            BoardState state = BoardState.instance;
            // The compound assignment stores the flipped `filterOn` and passes the new value to
            // `updateFilter`.
            owner.updateFilter(state.layoutA.filterOn ^= true);
            if (!state.layoutA.filterOn && owner.filterToggle != null) {
               owner.filterToggle.jumpDrawablesToCurrentState();
            }
            return;
         }
         case 9: {
            BoardState state = BoardState.instance;
            Building building = owner.building;
            boolean toggle = owner.amazakeOn;
            boolean sent = false;
            // Sending needs a built caravan building that is not busy; with the toggle on, it also
            // needs `allies[31].isOwned(1)`.
            if (building.isCaravan() && building.stage != 0 && !building.isBusy()
                  && (!toggle || state.allies[31].isOwned(1))) {
               City caravan = state.getCurrent();
               // The current caravan must be owned and not already away.
               if (caravan.owned && !caravan.away) {
                  // `computeCaravan` runs before `layoutA` is read, so the checks below see the
                  // state it leaves.
                  state.computeCaravan(building, toggle, false);
                  TradeState cargo = state.layoutA;
                  // An empty cargo (`slotCount` 0) is never sent; with the filter on, the caravan
                  // must be neither fragile nor escorted.
                  if (cargo.slotCount != 0 && (!cargo.filterOn || !caravan.fragile && !caravan.escort)) {
                     sent = state.sendTransport(building);
                     if (sent) {
                        UApp.instance.logEvent("gu_caravan_" + state.selectedCity);
                     }
                  }
               }
            }
            if (sent) {
               owner.dialog.dismiss();
               owner.screen.playSound(R.raw.caravan, true);
               Runnable onDone = owner.onUpgradeCallback;
               if (onDone != null) {
                  onDone.run();
               }
            }
            return;
         }
         case 10:
            if (owner.screen.isClickAllowed(owner, true)) {
               // The dialog is dismissed before any next screen opens.
               Dialog dialog = owner.dialog;
               if (dialog != null) {
                  dialog.dismiss();
                  if (owner.screen != null) {
                     Building building = owner.building;
                     // Only the first layout entry that matches this building type at or above its
                     // minimum level is used; if none matches, the click ends after the dismissal.
                     for (EnterAction layout : BoardState.gridLayouts) {
                        if (building.typeId == layout.buildingType && building.stage >= layout.minLevel) {
                           int paired = owner.getPairedBuildingType();
                           // A paired building type opens a new dialog for that building, passing
                           // on all of this dialog's listeners and callbacks, instead of opening a
                           // page.
                           if (paired != 0) {
                              new BuildingDialog().show(owner.act, owner.screen, BoardState.instance.allies[paired], false,
                                    owner.onChangeListener, owner.upgradeListener, owner.buildingListener, owner.onUpgradeCallback, owner.onCloseCallback, owner.deposit);
                              return;
                           }
                           // Without a page class for this type, nothing else happens.
                           Class<?> pageClass = GuildScreen.pageClassFor(owner.building.typeId);
                           if (pageClass == null) {
                              return;
                           }
                           GuildScreen screen = owner.screen;
                           BasePage page = null;
                           try {
                              page = (BasePage) pageClass.newInstance();
                           } catch (Exception e) {
                              // page stays null when it can't be created
                           }
                           screen.pushPage(page);
                           return;
                        }
                     }
                  }
               }
            }
            return;
         case 11:
            // Actions 11 and 12 switch the dialog to tab 0 and tab 1.
            owner.selectTab(0);
            return;
         case 12:
            owner.selectTab(1);
            return;
         case 13: {
            BoardState state = BoardState.instance;
            // Carriage slots can be filled only outside mode one.
            if (!state.isModeOne()) {
               Object tag = view.getTag();
               if (tag instanceof ItemEntry) {
                  // Same fill logic as action 2, but on `trainTrade` with the carriage count as
                  // the limit; a count of 0 gives `last` −1, so nothing is done.
                  int last = state.getCarriageCount() - 1;
                  if (last >= 0) {
                     ItemEntry entry = (ItemEntry) tag;
                     Item2 item = entry.item;
                     int slot = 0;
                     int count = 0;
                     for (; slot <= last; slot++) {
                        int id = ((int[]) BoardState.instance.trainTrade.slots)[slot];
                        if (id == 0) {
                           break;
                        }
                        if (id == item.itemId) {
                           count++;
                        }
                     }
                     if (count >= entry.maxCount()) {
                        return;
                     }
                     // all slots taken: drop the first one and append at the end
                     if (slot > last) {
                        for (int k = 0; k < last; k++) {
                           int[] slots = (int[]) BoardState.instance.trainTrade.slots;
                           slots[k] = slots[k + 1];
                        }
                        slot--;
                     }
                     ((int[]) BoardState.instance.trainTrade.slots)[slot] = item.itemId;
                     // The method returns here, and the same return follows the enclosing blocks,
                     // so both paths end the click.
                     owner.refreshTrainSelection(true);
                     return;
                  }
               }
            }
            return;
         }
         case 14:
            // Route selection for the train, following the same pattern as caravan selection in
            // action 3.
            if (!owner.building.isBusy()) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int index = (Integer) tag;
                  BoardState state = BoardState.instance;
                  SpecialItem train = state.groups[index];
                  // A locked route is not offered: its building level opens it.
                  if (!train.isLocked()) {
                     state.validateTrain();
                     if (state.selectedGroup != index) {
                        // While `allies[28]` is busy the selection stays, but the slots are
                        // redrawn.
                        if (!state.allies[28].isBusy()) {
                           state.selectedGroup = index;
                           state.validateTrain();
                        }
                        owner.refreshTrainSlots();
                     }
                  }
               }
            }
            return;
         case 15: {
            BoardState state = BoardState.instance;
            if (!state.isModeOne()) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int last = state.getCarriageCount() - 1;
                  if (last >= 0) {
                     // Same removal shift as action 4, applied to `trainTrade`; for example,
                     // carriages [4,6,2] removing index 0 become [6,2,0].
                     for (int index = (Integer) tag; index < last; index++) {
                        int[] slots = (int[]) BoardState.instance.trainTrade.slots;
                        slots[index] = slots[index + 1];
                     }
                     ((int[]) BoardState.instance.trainTrade.slots)[last] = 0;
                     owner.refreshTrainSelection(false);
                  }
               }
            }
            return;
         }
         case 16: {
            BoardState state = BoardState.instance;
            if (!state.isModeOne()) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int index = (Integer) tag;
                  TradeState wagons = state.trainTrade;
                  // Mirrors action 5 for the train's wagons: index 0 shows the item tip, and other
                  // indexes step `slotCount` down or up by one within `unlockedSlots`.
                  if (index == 0) {
                     Item2 item = BoardState.itemsById.get(wagons.itemId);
                     if (item != null) {
                        GuildScreen.showItemTip(owner.act, null, view, owner.contentView, true, item, false, false, false, 2);
                     }
                  } else {
                     int count = wagons.slotCount;
                     if (index < count) {
                        wagons.slotCount = count - 1;
                        owner.refreshTrainSelection(false);
                     } else if (index < wagons.unlockedSlots) {
                        wagons.slotCount = count + 1;
                        owner.refreshTrainSelection(false);
                     }
                  }
               }
            }
            return;
         }
         case 17:
            if (owner.screen.isClickAllowed(owner, true)) {
               // The required carriage kind depends on the mode: passenger carriages in mode one,
               // freight otherwise.
               String text = new StringBuilder().append(owner.act.getString(R.string.required))
                     .append(UApp.separator(true))
                     .append(owner.act.getString(
                           BoardState.instance.isModeOne() ? R.string.passenger_carriage : R.string.freight_carriage))
                     .toString();
               CustomDialog.clearDimming(
                  CustomDialog.showDecoratedDialog(
                     owner.act, text, false, null, false, false, false, 0, null, false, 0, false, false, true, "drawable/guildbar"
                  )
               );
            }
            return;
         case 18: {
            BoardState state = BoardState.instance;
            // Flips the train filter; the new value is both stored and passed to `updateFilter`.
            owner.updateFilter(state.trainTrade.filterOn ^= true);
            if (!state.trainTrade.filterOn && owner.filterToggle != null) {
               owner.filterToggle.jumpDrawablesToCurrentState();
            }
            return;
         }
         case 19: {
            BoardState state = BoardState.instance;
            Building building = owner.building;
            boolean sent = false;
            // Sending needs a built, idle train building and at least one carriage.
            if (building.isTrain() && building.stage != 0 && state.getCarriageCount() != 0 && !building.isBusy()) {
               SpecialItem train = state.getSelectedGroup();
               if (!train.isLocked()) {
                  // The train is computed before `trainTrade` is read for the checks below.
                  state.computeTrain(building, false);
                  TradeState wagons = state.trainTrade;
                  // With the filter on, the train can go only outside mode one and when the route
                  // carries no passengers.
                  if (wagons.slotCount != 0 && (!wagons.filterOn || !state.isModeOne() && train.passengers == 0)) {
                     // The train's skill level lowers the chance of breakdowns on the way.
                     int costLevel = BoardState.trainSkillLevel(state.trainExp);
                     int flags;
                     // At skill level 10 or more no breakdowns are rolled, and `flags` stays 0.
                     if (costLevel < 10) {
                        // Attempts scale with capacity (at least one), and the hit chance drops by
                        // 8 per level; for example, capacity 20 at level 5 gives 3 attempts at a
                        // 40% chance each.
                        int attempts = Math.max(train.capacity / 6, 1);
                        int chance = 80 - costLevel * 8;
                        int events = 0;
                        if (chance > 0) {
                           // roll once per attempt, stopping after three hits
                           for (int k = 0; k < attempts && (UApp.instance.random.nextInt(100) >= chance || ++events != 3); k++) {
                           }
                        }
                        if (events > 0) {
                           Random random = UApp.instance.random;
                           if (events > 4) {
                              events = 4;
                           }
                           int bits = 0;
                           // each event takes a free 2-bit slot in bits 16..23
                           while (events > 0) {
                              // Picks one of the bit offsets 16, 18, 20 or 22 and retries if that
                              // 2-bit field is already set, so each event lands in its own field.
                              int shift = random.nextInt(4) * 2 + 16;
                              if (((bits >>> shift) & 3) != 0) {
                                 continue;
                              }
                              int roll = random.nextInt(100);
                              // Each field gets value 1 with a 30% chance, 2 with a 50% chance and
                              // 3 with a 20% chance.
                              bits |= (roll < 30 ? 1 : roll < 80 ? 2 : 3) << shift;
                              events--;
                           }
                           // Bit 0x10 marks that events were rolled; for example, value 2 at
                           // offset 18 and value 1 at offset 22 give `bits` 0x480000 and `flags`
                           // 0x480010.
                           flags = bits | 0x10;
                        } else {
                           flags = 0;
                        }
                     } else {
                        flags = 0;
                     }
                     // The breakdowns go to the building's modifier (pack 0, LocomotiveRepairPart): each
                     // lengthens the trip until repaired.
                     sent = state.sendTransport(building);
                     if (sent) {
                        // The flags are computed before the send but stored on the building only
                        // when the send succeeds.
                        building.modifierFlags = flags;
                        // The logged name includes both the selected group and the train type.
                        UApp.instance.logEvent("gu_train_" + state.selectedGroup + "_" + state.trainType);
                     }
                  }
               }
            }
            if (sent) {
               owner.dialog.dismiss();
               owner.screen.playSound(R.raw.train, true);
               Runnable onDone = owner.onUpgradeCallback;
               if (onDone != null) {
                  onDone.run();
               }
            }
            return;
         }
         case 20: {
            Object tag = view.getTag();
            if (tag instanceof ItemEntry) {
               ItemEntry entry = (ItemEntry) tag;
               // Unlike the other tips, this one passes `true` for the two flags after the item.
               GuildScreen.showItemTip(owner.act, null, view, owner.contentView, true, entry.item, true, true, false, 2);
            }
            return;
         }
         case 21:
            if (owner.screen.isClickAllowed(owner, true)) {
               Dialog dialog = owner.dialog;
               if (dialog != null) {
                  dialog.dismiss();
                  // The office page opens only when enter option 4 is unlocked and the building
                  // type is 1; otherwise the click only dismisses the dialog.
                  if (owner.screen != null && BoardState.instance.isEnterUnlocked(4)) {
                     Class<PageOffice> pageClass;
                     if (owner.building.typeId == 1) {
                        pageClass = PageOffice.class;
                     } else {
                        pageClass = null;
                     }
                     if (pageClass != null) {
                        GuildScreen screen = owner.screen;
                        BasePage page = null;
                        try {
                           page = pageClass.newInstance();
                        } catch (Exception e) {
                           // page stays null when it can't be created
                        }
                        screen.pushPage(page);
                     }
                  }
               }
            }
            return;
         case 22: {
            Object tag = view.getTag();
            if (tag instanceof Integer) {
               Integer id = (Integer) tag;
               // A tag of 0 shows no tip.
               if (id.intValue() != 0) {
                  Item2 item = BoardState.itemsById.get(id);
                  if (item != null) {
                     GuildScreen.showItemTip(owner.act, null, view, owner.contentView, true, item, false, true, false, 2);
                  }
               }
            }
            return;
         }
         case 23:
            // Airship route selection follows the same pattern as actions 3 and 14, with
            // `allies[23]` blocking the change.
            if (!owner.building.isBusy()) {
               Object tag = view.getTag();
               if (tag instanceof Integer) {
                  int index = (Integer) tag;
                  BoardState state = BoardState.instance;
                  AirshipRoute airship = state.airships[index];
                  // A locked route is not offered: its building level opens it.
                  if (airship.unlocked) {
                     state.validateAirship();
                     if (state.selectedIndex != index) {
                        if (!state.allies[23].isBusy()) {
                           state.selectedIndex = index;
                           state.validateAirship();
                        }
                        // The redraw passes `true`, `true` here, while the filter toggle in action
                        // 24 passes `false`, `false`.
                        owner.refreshAirshipSlots(true, true);
                     }
                  }
               }
            }
            return;
         case 24: {
            BoardState state = BoardState.instance;
            // Flips the airship filter, passes the new value to `updateFilter`, then redraws the
            // airship slots.
            owner.updateFilter(state.airshipFilter ^= true);
            if (!state.airshipFilter && owner.filterToggle != null) {
               owner.filterToggle.jumpDrawablesToCurrentState();
            }
            owner.refreshAirshipSlots(false, false);
            return;
         }
         case 25: {
            BoardState state = BoardState.instance;
            Building building = owner.building;
            boolean sent = false;
            if (building.isAirship() && building.stage != 0 && !building.isBusy()) {
               // Validation runs before `selectedIndex` is used to index `routes`.
               state.validateAirship();
               AirshipRoute airship = state.routes[state.selectedIndex];
               // With the filter on, only a route that brings goods back may be flown.
               if (airship != null && airship.unlocked && (!state.airshipFilter || airship.buyItem != 0)) {
                  // The airship count is validated right before the send.
                  state.validateAirshipCount();
                  sent = state.sendTransport(building);
                  if (sent) {
                     UApp.instance.logEvent("gu_airship_" + state.selectedIndex);
                  }
               }
            }
            if (sent) {
               owner.dialog.dismiss();
               owner.screen.playSound(R.raw.airship, true);
               Runnable onDone = owner.onUpgradeCallback;
               if (onDone != null) {
                  onDone.run();
               }
            }
            return;
         }
         case 26:
            if (owner.screen.isClickAllowed(owner, true)) {
               // Any running finger hint is stopped and hidden before the info view replaces the
               // content.
               if (owner.hintShown) {
                  View hint = owner.contentView.findViewById(R.id.fingerHint);
                  hint.clearAnimation();
                  hint.setVisibility(View.GONE);
                  owner.hintShown = false;
               }
               owner.infoShown = true;
               // The current tech is saved so that action 27 can restore it when the view closes.
               owner.savedTech = owner.selectedTech;
               owner.recipe = null;
               owner.showBuilding(0, owner.techMode);
               owner.levelText.setVisibility(View.GONE);
               owner.nextLevelHolder.setVisibility(View.GONE);
               SpannableStringBuilder builder = new SpannableStringBuilder();
               // one block per building level, colored by whether it is reached
               for (int level = 1; level <= owner.building.levels.length; level++) {
                  int start = builder.length();
                  SpanTextUtils.appendBoldText(builder, owner.act.getString(R.string.level) + " " + level);
                  builder.append("\n");
                  builder.append(owner.building.getDescription(level, owner.act, true, true));
                  int current = owner.building.stage;
                  int color;
                  if (level <= current) {
                     color = -15714208;
                  } else if (level == current + 1) {
                     color = 0;
                  } else {
                     color = -1336387496;
                  }
                  if (color != 0) {
                     // Flag 33 is `Spanned.SPAN_EXCLUSIVE_EXCLUSIVE`, so the color covers exactly
                     // this level's block.
                     builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), 33);
                  }
                  // The third argument is `true` for every level except the last one.
                  SpanTextUtils.appendBlock(builder, null, level < owner.building.levels.length, 0.5F);
               }
               int paleColor = owner.act.getResources().getColor(R.color.gu_hdr_text_pale);
               // first pass lists the grouped upgrades, second pass the technologies
               for (int pass = 0; pass < 2; pass++) {
                  boolean grouped = pass == 0;
                  Building building = owner.building;
                  // A pass writes nothing unless it has at least one visible descriptor of its
                  // kind, so no header appears for an empty section.
                  if (building.products != null) {
                     boolean present = false;
                     for (ItemDescriptor descriptor : building.products) {
                        if (descriptor.grouped == grouped && !descriptor.isHidden()) {
                           present = true;
                           break;
                        }
                     }
                     if (present) {
                        boolean headerShown = false;
                        for (int i = 0; i < owner.building.products.length; i++) {
                           ItemDescriptor upgrade = owner.building.products[i];
                           // Upgrades are numbered from 1 in their table's order.
                           int upgradeId = i + 1;
                           if (upgrade.grouped != grouped || upgrade.isHidden()) {
                              continue;
                           }
                           // A header is written before the first visible entry of the pass, and
                           // again in the grouped pass for each entry that has its own group
                           // title; a title of 0 shows only dashes.
                           if (!headerShown || grouped && upgrade.groupTitle != 0) {
                              SpanTextUtils.appendBlock(builder, null, false, 0.5F);
                              StringBuilder header = new StringBuilder("\n\u2015\u2015  ");
                              String title;
                              if (grouped) {
                                 int titleRes = upgrade.groupTitle;
                                 title = titleRes == 0 ? "\u2015\u2015" : owner.act.getString(titleRes);
                              } else {
                                 title = owner.act.getString(R.string.technologies);
                              }
                              SpanTextUtils.appendBoldColoredText(builder, header.append(title).append("  \u2015\u2015").toString(),
                                    paleColor);
                              // The requirement line appears once per pass, under its first
                              // header. Grouped upgrades show it when `specialLevel` is above 1
                              // and not yet reached; technologies show it when techs exist and the
                              // building is below its top level.
                              if (!headerShown) {
                                 Building current = owner.building;
                                 boolean showRequirement;
                                 if (grouped) {
                                    int specialLevel = current.specialLevel;
                                    showRequirement = specialLevel > 1 && current.stage < specialLevel;
                                 } else {
                                    showRequirement = current.techs != null && current.stage < current.levels.length;
                                 }
                                 if (showRequirement) {
                                    StringBuilder requirement = IndexUtil.startLine(builder, "\n")
                                          .append(owner.act.getString(R.string.required))
                                          .append(UApp.separator(true)).append(owner.building.getTitle(owner.act, false)).append(" ");
                                    Building target = owner.building;
                                    SpanTextUtils.appendColoredText(builder,
                                          requirement.append(BoardState.levelLabel(owner.act,
                                                grouped ? target.specialLevel : target.levels.length)).toString(),
                                          paleColor);
                                 }
                              }
                              headerShown = true;
                           }
                           SpanTextUtils.appendBlock(builder, null, true, 0.5F);
                           int start = builder.length();
                           owner.building.describeUpgrade(upgradeId, owner.act, builder, true);
                           int color;
                           // Owned upgrades get the first color, affordable ones keep the default
                           // color, and the rest get the second color, matching the level colors
                           // above.
                           if (owner.building.isOwned(upgradeId)) {
                              color = -15714208;
                           } else if (BoardState.instance.hasEnoughResources(upgrade.resources, 1)) {
                              color = 0;
                           } else {
                              color = -1336387496;
                           }
                           if (color != 0) {
                              builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), 33);
                           }
                        }
                     }
                  }
               }
               // Removes one trailing newline so the text does not end with a blank line.
               if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
                  builder.delete(builder.length() - 1, builder.length());
               }
               owner.updateTechSlot(15);
               owner.descText.setText(builder);
               owner.descText.setVisibility(View.VISIBLE);
               owner.levelsInfoButton.setImageResource(R.drawable.ic_chevron_back_single_white);
               // The same button now runs action 27, which closes this view.
               owner.levelsInfoButton.setOnClickListener(new ToolbarActionListener(owner, 27));
               owner.refreshLayout();
            }
            return;
         case 27:
            // Closing restores the info icon and gives the button back to action 26.
            owner.infoShown = false;
            owner.levelsInfoButton.setImageResource(R.drawable.ic_info_appbar);
            owner.levelsInfoButton.setOnClickListener(new ToolbarActionListener(owner, 26));
            // In tech mode the tech saved by action 26 is shown again; otherwise the building view
            // is rebuilt, including the ship sprite when it is enabled.
            if (owner.techMode) {
               owner.showTech(owner.savedTech);
            } else {
               owner.hidePanels();
               owner.contentView.findViewById(R.id.spriteBld).setVisibility(View.GONE);
               owner.resetButtons();
               if (owner.showShip) {
                  owner.bindSprite(R.id.spriteShip, 0, false);
               }
               owner.refreshLayout();
            }
            return;
         case 28:
            if (owner.screen.isClickAllowed(owner, true)) {
               Dialog dialog = owner.dialog;
               if (dialog != null) {
                  dialog.dismiss();
                  // The dialog is dismissed and replaced by a production dialog for the default
                  // relic, tied to this building and its building listener.
                  new GuildProdDialog().show(owner.act, owner.screen, BoardState.defaultRelic, false, true, owner.buildingListener, owner.building, null);
               }
            }
            return;
         default: {
            Object tag = view.getTag();
            // Any other action number only shows a tip, and only when the tag is an `Item2`.
            if (tag instanceof Item2) {
               Item2 item = (Item2) tag;
               GuildScreen.showItemTip(owner.act, null, view, owner.contentView, true, item, false, false, false, 2);
            }
            return;
         }
      }
   }
}
