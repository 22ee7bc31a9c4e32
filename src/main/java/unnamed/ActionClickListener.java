/*
 * Routes clicks from many screens through one listener. The action code chosen at construction
 * selects a branch in onClick, and the two untyped payloads, first and second, are cast to
 * whatever that branch needs, so each code must be paired with matching objects or the cast fails
 * at click time. Branches cover puzzle dialogs, favourites and sharing, colour and palette
 * pickers, hint items, theme switching, guild quests, trades, cauldron drops, donations, filters
 * and navigation. Many branches close a dialog or popup, then change shared board or app state,
 * persist a setting and refresh the affected views.
 */
package unnamed;

import unnamed.GuildScreen.PageEntry;

import com.mimeno.jcross.CommentDialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMapView;
import com.mimeno.jcross.g.Pages;
import com.mimeno.util.Util;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** Click handler shared by many views; {@code action} selects what a click does. */
public final class ActionClickListener implements View.OnClickListener {
   /**
    * Selects the branch taken in onClick: codes 0 to 28 each have their own case, and any other
    * value falls to the default branch.
    */
   public final int action;
   /**
    * First payload; its type depends on action and it is cast without a check, so a mismatched
    * object throws ClassCastException when the view is clicked.
    */
   public final Object first;
   /**
    * Second payload, cast per action like first; the default branch does not read it.
    */
   public final Object second;

   /**
    * Stores the three values; the boolean is not kept.
    */
   public ActionClickListener(int action, Object first, Object second, boolean unused) {
      this.action = action;
      this.first = first;
      this.second = second;
   }

   /**
    * Fills the same fields as the other constructor but takes the arguments in a different order,
    * so callers must follow the order of the constructor they use.
    */
   public ActionClickListener(Object second, int action, Object first) {
      this.action = action;
      this.second = second;
      this.first = first;
   }

   /**
    * Dispatches on action; each case reads only the payloads it needs.
    */
   @Override
   public final void onClick(View view) {
      switch(this.action) {
         case 0: {
            // The dialog is dismissed before the listener is told about the chosen puzzle, and the
            // id is passed as its decimal string, so id 42 is sent as "42".
            ColorDialogHolder holder = (ColorDialogHolder)this.second;
            holder.dialog.dismiss();
            holder.listener.onValueChanged(String.valueOf(((LibraryPuzzle)this.first).id));
            break;
         }
         case 1: {
            FontCallback callback = (FontCallback)this.first;
            ColorDialogHolder holder = (ColorDialogHolder)this.second;
            View colorView = holder.colorView;
            View bwView = holder.bwView;
            Context context = holder.context;
            String text = holder.text;
            View defaultView = holder.defaultView;
            // Only the clicked filter view ends up selected; a click from any other view clears
            // all three and falls to mode 0.
            defaultView.setSelected(view == defaultView);
            bwView.setSelected(view == bwView);
            colorView.setSelected(view == colorView);
            // Modes 1 and 2 add a second line to the description naming the filter; mode 0 leaves
            // the text unchanged.
            if (view == bwView) {
               callback.mode = 1;
               text = new StringBuilder(text).append("\n").append(context.getString(R.string.black_and_white_plural)).toString();
            } else if (view == colorView) {
               callback.mode = 2;
               text = new StringBuilder(text).append("\n").append(context.getString(R.string.colored_plural)).toString();
            } else {
               callback.mode = 0;
            }

            // When summaryFixed is set the summary keeps its text, and only the description and
            // the list change.
            if (!holder.summaryFixed) {
               holder.summaryView.setText(TraceHelper.buildRankText(context, callback));
            }

            holder.descriptionView.setText(text);
            AuthorAdapter adapter = holder.adapter;
            // The adapter reads the new mode on its next redraw, which notifyDataSetChanged
            // triggers.
            adapter.selectedMode = callback.mode;
            adapter.notifyDataSetChanged();
            break;
         }
         // The callback runs before the picker is dismissed, so if the callback throws, the picker
         // stays open.
         case 2:
            ((DispatchRunnable)this.first).run();
            ((ColorPickerDialog)this.second).dismiss();
            break;
         case 3: {
            // Toggles the section and swaps the expand/collapse icon.
            LinearLayout layout = (LinearLayout)this.first;
            // Visibility 0 is View.VISIBLE and 8 is View.GONE, so a visible section collapses
            // without keeping its space and the icon changes to offer expanding it again.
            boolean visible = layout.getVisibility() == 0;
            layout.setVisibility(visible ? 8 : 0);
            ((ImageButton)this.second).setImageResource(visible ? R.drawable.ic_expand_soft : R.drawable.ic_collapse_soft);
            break;
         }
         // Forwards the click, with the same view, to the wrapped listener and then closes the
         // picker; as in case 2, an exception in the listener leaves the picker open.
         case 4:
            ((View.OnClickListener)this.first).onClick(view);
            ((ColorPickerDialog)this.second).dismiss();
            break;
         case 5: {
            // the comments panel's login button (its panel is a CommentDialogs.CommentDialog, as MultiTypeHolder 8 reads)
            com.mimeno.jcross.CommentDialogs.CommentDialog state = (com.mimeno.jcross.CommentDialogs.CommentDialog)this.second;
            // The click does nothing until the host reports ready.
            if (state.host.isReady()) {
               HermeticOverrides.startPublish(state.activity, UApp.instance.getSession(), new MultiTypeHolder(8, this));
            }
            break;
         }
         case 6: {
            ((Dialog)this.first).dismiss();
            // After the first dialog closes, the guild screen's own dialog is also closed when
            // both exist, with loaded set before the dismiss call; if either is null, nothing more
            // happens.
            GuildScreen screen = ((DungameView)this.second).guildScreen;
            if (screen != null) {
               Dialog popup = screen.dialog;
               if (popup != null) {
                  screen.loaded = true;
                  popup.dismiss();
               }
            }
            break;
         }
         case 7: {
            // The GA comes from the task's game field rather than from the payload directly.
            GA game = ((ActionTask)this.second).game;
            // the comments of the puzzle (MarkupRenderer.render is CommentDialogs.openComments)
            CommentDialogs.openComments(game, game.gameState, false, true, null, null, -1, null, null);
            break;
         }
         case 8: {
            GA game = (GA)this.second;
            // Nothing happens without a board view or when the state cannot be favorited.
            // only a rated (downloaded) puzzle has the favourite button
            if (game.boardView != null && game.gameState.isRated()) {
               // The heart shows the state after the click: a saved puzzle is removed and shows
               // heart_off, and an unsaved one is added and shows heart_on.
               boolean saved = UApp.instance.library.favList.contains(game.gameState);
               if (saved) {
                  UApp.instance.library.favList.remove(game.gameState, true, true);
               } else {
                  UApp.instance.library.addToFavs(game.gameState, game);
               }

               ((ImageView)this.first).setImageResource(!saved ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
            }
            break;
         }
         case 9: {
            GA game = (GA)this.second;
            // the share button: the screenshot is shared (ShareUtil), unless the puzzle is hidden
            if (game.boardView != null && !game.gameState.isHidden()) {
               com.mimeno.jcross.ShareUtil.shareImage(game, game.gameState, (Bitmap)this.first);
            }
            break;
         }
         case 10: {
            GA game = (GA)this.second;
            game.hideColorsHint();
            // The hint is hidden in every case. The picker opens only when auto hide is off and
            // the palette has fewer than 12 colours, so a palette of 12 cannot grow from here.
            if (!game.autoHide && game.gameState2.colors.length < 12) {
               ColorPickerDialog picker = game.createColorPicker(-65536, true, false);
               // One listener is stored in the picker's l field and also registered as the
               // too-close listener of its b field, and the picker is shown only after both are
               // set.
               TooCloseListener listener = new TooCloseListener(this, picker);
               picker.l = listener;
               picker.b.setColorTooCloseListener(listener);
               picker.show();
            }
            break;
         }
         case 11: {
            // The view's tag holds its palette index, and tapping the already-selected index
            // stores -1 to clear the selection; with 3 selected, tapping 3 stores -1 and tapping 5
            // stores 5.
            int index = (Integer)view.getTag();
            PaletteAdapter adapter = (PaletteAdapter)this.first;
            if (index == adapter.selectedIndex) {
               index = -1;
            }

            adapter.selectedIndex = index;
            UApp.instance.putInt(index, "LOCKED_PALETTE_IND");
            // Any tap also clears a locked background colour index, storing -1 under its own key
            // as well.
            if (adapter.lockedIndex != -1) {
               adapter.lockedIndex = -1;
               UApp.instance.putInt(-1, "LOCKED_PALETTE_BK_COLOR_IND");
            }

            adapter.notifyDataSetChanged();
            break;
         }
         case 12: {
            GA game = (GA)this.second;
            // The bottom bar is hidden before the item is used, whichever branch follows.
            game.setBottomBarShown(0, false);
            Item2 item = (Item2)this.first;
            int itemId = item.itemId;
            // Items with these nine ids go straight to giveHint. Any other item enters hint mode
            // only if its category is 4, no hint mode is active yet, and consumeItem succeeds.
            if (CommonUtils.equalsAny(item.itemId, 19, 126, 248, 18, 283, 131, 48, 112, 99)) {
               game.giveHint(item, false);
            } else if (item.category == 4 && !game.isHintMode() && game.consumeItem(itemId, true)) {
               game.clearSelection(true);
               // The item id becomes the active hint mode, which the isHintMode check below tests
               // again.
               game.hintMode = itemId;
               if (game.isHintMode()) {
                  Toolbar toolbar = game.bottomToolbar4;
                  ToolbarItem listItem = game.listItem;
                  // If the list item is on the bottom toolbar, it is repainted in place: it takes
                  // the hint item's icon, is disabled, and is padded 3 dp beyond tb_ico_pad.
                  // Otherwise the toolbars are rebuilt.
                  if (toolbar.elements.indexOf(listItem) != -1) {
                     ToolbarItem hintItem = game.listItem;
                     hintItem.setImageResource(((Item2)BoardState.activeItemsById.get(game.hintMode)).sortOrder);
                     hintItem.setEnabled(false);
                     float padding = game.getResources().getDimension(R.dimen.tb_ico_pad);
                     hintItem.setPadding((int)(game.density * 3.0F + padding));
                  } else {
                     game.rebuildToolbars(false);
                  }
               }

               game.updateToolbarState();
               // The continue save is skipped while input is locked.
               if (!game.inputLocked) {
                  game.saveContinuePuzzle();
               }
            }
            break;
         }
         case 13:
            ((ThemeDialog)this.second).applied = true;
            ((Dialog)this.first).dismiss();
            break;
         case 14: {
            ThemeDialog dialog = (ThemeDialog)this.second;
            // The tapped theme is copied into the activity's board state at once, and the dialog
            // is refreshed to match.
            dialog.activity.boardState.copyFrom((BoardTheme)this.first, false);
            dialog.refresh(false);
            break;
         }
         case 15: {
            ThemeDialog dialog = (ThemeDialog)this.second;
            // togglePending is set and the controls are disabled before the delayed runnable is posted, 300
            // ms into the 700 ms turn.
            dialog.togglePending = true;
            ThemeDialog.setEnabledRecursive((ViewGroup)dialog.rootView.findViewById(R.id.disableHolder), false);
            GA game = dialog.activity;
            game.getHandler().postDelayed(dialog.delayedRunnable, 300L);
            Animation animation;
            // Night mode turns the icon from 180 to 360 degrees and day mode from 0 to 180, each
            // around the view's centre (type 1 means relative to self, and 0.5 is half its size);
            // fill after keeps the final angle.
            if (game.nightMode) {
               animation = new RotateAnimation(180.0F, 360.0F, 1, 0.5F, 1, 0.5F);
            } else {
               animation = new RotateAnimation(0.0F, 180.0F, 1, 0.5F, 1, 0.5F);
            }

            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(700L);
            ((ImageView)this.first).startAnimation(animation);
            break;
         }
         // The dialog closes before the follow-up runnable runs.
         case 16:
            ((Dialog)this.first).dismiss();
            ((Runnable)this.second).run();
            break;
         case 17: {
            ((Dialog)this.first).dismiss();
            // The board comes from the static instance, so the reward steps below act on the
            // shared board.
            BoardState board = BoardState.instance;
            ActionClickListener3 pending = (ActionClickListener3)this.second;
            GuildScreen screen = (GuildScreen)pending.secondary;
            Quest quest = (Quest)pending.tertiary;
            Dialog2 reward;
            // A reward is built only when all of these hold: the quest has items and is enabled,
            // its items bit is -1 or not yet set, applyIfValid accepts the items, and the
            // conditions are absent or satisfied. Every other path leaves reward null.
            if (quest.items != null && quest.isEnabled()) {
               int bit = quest.itemsBit;
               if ((bit == -1 || !quest.hasBit(bit)) && board.applyIfValid(quest.items, 1)) {
                  // The bit is flagged as soon as the items apply, even if the conditions then
                  // fail, so a later click finds hasBit true and cannot apply the items again.
                  int markedBit = quest.itemsBit;
                  if (markedBit != -1) {
                     quest.flagValidic(markedBit);
                  }

                  if (quest.conditions == null || quest.isSatisfied(0L)) {
                     // The reward dialog is filled in order: quest completion, then pending
                     // entries, then turn effects.
                     reward = new Dialog2();
                     BoardState.completeQuest(reward, quest);
                     board.processPending(reward);
                     board.applyTurnEffects(reward, true);
                  } else {
                     reward = null;
                  }
               } else {
                  reward = null;
               }
            } else {
               reward = null;
            }

            if (reward != null) {
               // Quests 16, 22 and 54 also open the map with spawning enabled, and only quest 54
               // turns on eclipse mode; the quest view is refreshed only when the current page is
               // a quest page.
               boolean special = CommonUtils.isOneOf(quest.id, 16, 22, 54);
               if (special) {
                  Pages.PageQuest questPage = null;
                  PageEntry entry = screen.currentPageEntry();
                  if (entry != null) {
                     BasePage page = entry.page;
                     if (page instanceof Pages.PageQuest) {
                        questPage = (Pages.PageQuest)page;
                     }
                  }

                  if (questPage != null) {
                     screen.refreshQuestView();
                  }

                  if (!screen.mapShown) {
                     screen.toggleMap(false);
                  }

                  GuildMapView mapView = screen.mapView;
                  boolean eclipse = quest.id == 54;
                  mapView.spawnEnabled = true;
                  mapView.eclipseMode = eclipse;
                  mapView.invalidate();
               }

               // special is passed as is and again negated in the last flag, so those three quests
               // get the opposite last setting from every other quest.
               screen.runRewardDialog(reward, special, true, !special);
            } else {
               // Without a reward, the quest page is only refreshed.
               screen.refreshQuestPage(true);
            }
            break;
         }
         case 18: {
            GuildScreen screen = (GuildScreen)this.first;
            // The branch runs only when isClickAllowed returns true.
            if (screen.isClickAllowed(this.second, true)) {
               // paused is set before the dialog closes.
               screen.paused = true;
               screen.dialog.dismiss();
            }
            break;
         }
         case 19: {
            GuildScreen.sLastTipTarget = null;
            ((PopupWindow)this.first).dismiss();
            PairList pairs = (PairList)((MenuBuilder)this.second).pairs;
            // The tapped row's tag picks the action: 10 to 12 place an exit point, 14 removes one,
            // and 15 uses a skill. Other tags do nothing, and so does every tag when the game view
            // has no context.
            int tag = (Integer)view.getTag();
            DungameView gameView = (DungameView)pairs.gameView;
            if (gameView.context != null) {
               if (tag >= 10 && tag < 13) {
                  BoardController controller = gameView.controller;
                  int slot = tag - 10;
                  // Placing requires a slot from 0 to 2, nothing selected, allies[20].isOwned(10)
                  // returning true, and item 173 in the player's items; for example, tag 11 gives
                  // slot 1.
                  if (slot >= 0 && slot < 3 && !controller.game.hasSelected && BoardState.instance.allies[20].isOwned(10) && controller.game.player.items.contains(173)) {
                     Util.Point[] points = controller.game.exitPoints;
                     if (points != null) {
                        // Placement stops if the slot already holds a point, or if the player
                        // stands on any existing exit point.
                        if (points[slot] != null) {
                           return;
                        }

                        for (Util.Point point : points) {
                           if (point != null) {
                              Util.Point position = controller.game.player.position;
                              if (point.x == position.x && point.y == position.y) {
                                 return;
                              }
                           }
                        }
                     }

                     // set is called for item 173 with 1, and item tag + 227 is added; tag 11 adds
                     // item 238, which the tag 14 branch maps back to slot 1 through 238 - 237.
                     controller.game.player.items.set(173, 1);
                     Inventory inventory = controller.game.player.items;
                     inventory.add(tag + 227, 1);
                     TileMap game = controller.game;
                     Util.Point[] exitPoints = game.exitPoints;
                     // The three-slot array is created only when the first point is placed, and
                     // the slot gets a new Point built from the player's position.
                     if (exitPoints == null) {
                        exitPoints = new Util.Point[3];
                        game.exitPoints = exitPoints;
                     }

                     exitPoints[slot] = new Util.Point(game.player.position);
                     controller.view.refreshItem(173);
                     controller.view.refresh();
                     controller.view.invalidate();
                  }
               } else if (tag == 14) {
                  BoardController controller = gameView.controller;
                  // pairs.value holds the item id, and item 237 + n refers to slot n.
                  int itemId = pairs.value;
                  int slot = itemId - 237;
                  if (slot >= 0 && slot < 3) {
                     TileMap game = controller.game;
                     if (!game.hasSelected) {
                        Util.Point[] points = game.exitPoints;
                        // Removal needs no selection, a point in that slot, and the item in the
                        // player's items; then set is called for the item with 1 and one item 173
                        // is added.
                        if (points != null && points[slot] != null && game.player.items.contains(itemId)) {
                           controller.game.player.items.set(itemId, 1);
                           controller.game.player.items.add(173, 1);
                           Util.Point[] exitPoints = controller.game.exitPoints;
                           exitPoints[slot] = null;
                           // Drop the array once no exit point is left.
                           boolean allEmpty = true;
                           for (Util.Point point : exitPoints) {
                              if (point != null) {
                                 allEmpty = false;
                                 break;
                              }
                           }

                           if (allEmpty) {
                              controller.game.exitPoints = null;
                           }

                           controller.view.refreshItem(itemId);
                           controller.view.refresh();
                           controller.view.invalidate();
                           return;
                        }
                     }
                  }
               } else if (tag == 15) {
                  // Tag 15 tries the controller's skill with true.
                  gameView.controller.tryUseSkill(true);
               }
            }
            break;
         }
         case 20: {
            GuildScreen.sLastTipTarget = null;
            ((PopupWindow)this.first).dismiss();
            // The runnable is optional; when it is null, the click only closes the popup.
            Runnable runnable = (Runnable)this.second;
            if (runnable != null) {
               runnable.run();
            }
            break;
         }
         case 21: {
            ((Dialog)this.first).dismiss();
            TradeOrder order = (TradeOrder)this.second;
            // An itemId of 0 marks an order that is finished or empty. It is reset to 0 at the
            // end, so a second click does nothing.
            int itemId = order.itemId;
            if (itemId != 0) {
               int count = order.count;
               if (count >= 1) {
                  int unitSize = order.unitSize;
                  if (unitSize >= 1) {
                     // For example, count 4, unitSize 5 and unitPrice 3 give amount 20 and price
                     // 15.
                     int amount = count * unitSize;
                     int price = order.unitPrice * unitSize;
                     BoardState board = BoardState.instance;
                     Inventory source;
                     // When buying, the board inventory is the source; when selling, the shop
                     // items are. The target below is always the other one.
                     if (order.buying) {
                        source = board.inventory;
                     } else {
                        source = board.shopItems;
                     }

                     // Nothing changes unless the source holds at least amount of the item.
                     if (source.get(itemId) >= amount) {
                        // A bonus order touches only the source. When maxUses is above 0,
                        // remaining drops by unitSize but not below 0, so remaining 2 with
                        // unitSize 5 leaves 0.
                        if (order.bonus != null) {
                           source.set(order.itemId, amount);
                           source.add(order.entry.id, price);
                           Bonus bonus = order.bonus;
                           if (bonus.maxUses > 0) {
                              bonus.remaining = Math.max(bonus.remaining - order.unitSize, 0);
                           }

                           board.markChanged(false);
                           UApp.instance.logEvent("gu_brs_buy_" + order.entry.id + "_" + order.bonus.buyItemId, false);
                        } else {
                           Inventory target;
                           if (order.buying) {
                              target = board.shopItems;
                           } else {
                              target = board.inventory;
                           }

                           // The order stops with no change if the target holds less than price of
                           // the entry's item.
                           if (target.get(order.entry.id) < price) {
                              return;
                           }

                           target.set(order.entry.id, price);
                           source.set(order.itemId, amount);
                           int movedId = order.itemId;
                           if (movedId == 224 && !target.contains(movedId)) {
                              target.add(order.itemId, amount);
                           } else {
                              target.add(order.itemId, amount);
                           }

                           source.add(order.entry.id, price);
                           board.markChanged(false);
                           UApp.instance.logEvent(new StringBuilder(order.buying ? "gu_buy_" : "gu_sell_").append(order.entry.id).toString(), false);
                        }

                        // Either path then marks the board unsaved, runs the optional callback and
                        // clears itemId.
                        board.unsaved = true;
                        Runnable onDone = order.onDone;
                        if (onDone != null) {
                           onDone.run();
                        }

                        order.itemId = 0;
                     }
                  }
               }
            }
            break;
         }
         case 22: {
            ((Dialog)this.first).dismiss();
            PageIndicator indicator = (PageIndicator)this.second;
            // currentPage is the chosen count. A count above the limit is clamped and written
            // back; in week mode with maxPages 2, a count of 3 becomes 2, which gives an amount of
            // 14.
            int pages = indicator.currentPage;
            if (pages >= 1) {
               boolean weekMode = indicator.weekMode;
               int limit;
               if (weekMode) {
                  limit = indicator.maxPages;
               } else {
                  limit = indicator.basePages;
               }

               if (pages > limit) {
                  indicator.currentPage = limit;
                  pages = limit;
               }

               int amount = pages * (weekMode ? 7 : 1);
               BoardState board = BoardState.instance;
               ItemEntry entry = indicator.dataSource;
               // A limit of 0 clamps the count to 0, and this check then skips the drop.
               if (amount > 0) {
                  Item2 item = entry.item;
                  int value = item.childWidth;
                  int itemId = item.itemId;
                  // Only items with childWidth above 0 can be dropped, and set must return true.
                  // The level rises by amount, the stones by childWidth times amount, and the
                  // runes by childMp times amount when childMp is above 0.
                  if (value > 0 && board.inventory.set(itemId, amount)) {
                     board.cauldronLevel += amount;
                     board.cauldronStones = item.childWidth * amount + board.cauldronStones;
                     int bonus = item.childMp;
                     if (bonus > 0) {
                        board.cauldronRunes = bonus * amount + board.cauldronRunes;
                     }

                     board.markChanged(true);
                     UApp.instance.logEvent("gu_cauldron_drop_" + itemId, false);
                     Runnable onDone = indicator.pager;
                     if (onDone != null) {
                        onDone.run();
                     }
                  }
               }
            }
            break;
         }
         case 23: {
            RequestHolder request = (RequestHolder)this.second;
            // The class change is offered only when isClickAllowed passes; the confirm dialog
            // receives a SwitchRunnable with code 3 wrapping this listener.
            if (((GuildScreen)request.label).isClickAllowed(request, true)) {
               CloudSyncActivity owner = (CloudSyncActivity)request.owner;
               GuildScreen.showYesNoDialog(owner, UApp.formatTitle(owner.getString(R.string.change_class), false), 0, true, new SwitchRunnable(3, this));
            }
            break;
         }
         case 24: {
            ((Dialog)this.first).dismiss();
            DonateHolder donation = (DonateHolder)this.second;
            int amount = donation.amount;
            if (amount >= 1) {
               int maxAmount = donation.maxAmount;
               // amount is clamped to maxAmount and written back, and the treasury, allies[2],
               // must be at stage 1 or higher.
               if (amount > maxAmount) {
                  donation.amount = maxAmount;
                  amount = maxAmount;
               }

               BoardState board = BoardState.instance;
               Inventory inventory = board.inventory;
               if (amount > 0) {
                  Building treasury = board.allies[2];
                  if (treasury.stage >= 1) {
                     // The count of item 38 is saved before set so the two counts can be compared:
                     // the fourth argument below is 32 when the count is unchanged and 0 when it
                     // changed.
                     int before = inventory.get(38);
                     if (inventory.set(38, amount)) {
                        board.stats.setState(board.stats.decodeState() + amount);
                        // For example, donating 3 at stage 3 gives 600, plus (3 - 1) * 600 * 25 /
                        // 100 = 300, for 900 in total; each stage above 1 adds a quarter of the
                        // base.
                        int reward = amount * 200;
                        int stage = treasury.stage;
                        if (stage >= 2) {
                           reward += (stage - 1) * reward * 25 / 100;
                        }

                        board.addTimeAndReset(reward);
                        // When sendTournamentStart returns true the board runs its update;
                        // otherwise it stores a fresh checksum in index and marks itself unsaved.
                        if (board.sendTournamentStart(0, 0, 0, before == inventory.get(38) ? 32 : 0)) {
                           board.runUpdate();
                        } else {
                           board.index = board.computeChecksum();
                           board.unsaved = true;
                        }

                        UApp.instance.logEvent("gu_donate", false);
                        // The reward is shown only when both a presenter and a building are set;
                        // the follow-up and the coin sound run either way.
                        if (reward > 0) {
                           RewardPresenter presenter = donation.resultSink;
                           if (presenter != null) {
                              Building building = donation.building;
                              if (building != null) {
                                 presenter.showReward(building, reward, true, false);
                              }
                           }
                        }

                        SwitchRunnable onDone = donation.onDone;
                        if (onDone != null) {
                           onDone.run();
                        }

                        donation.guildScreen.playSound(R.raw.coins2, true);
                     }
                  }
               }
            }
            break;
         }
         case 25: {
            ClassDialog classDialog = (ClassDialog)this.second;
            // Proceeds only when isClickAllowed returns true; holder or activity may be null, and then
            // no tech is shown.
            if (((GuildScreen)classDialog.guild).isClickAllowed(classDialog, true)) {
               ((Dialog)classDialog.dialog).dismiss();
               DelegatingHolder holder = (DelegatingHolder)classDialog.holder;
               if (holder != null) {
                  ItemDescriptor descriptor = (ItemDescriptor)this.first;
                  BuildingDialog buildingDialog = (BuildingDialog)holder.delegate;
                  if (buildingDialog.act != null) {
                     buildingDialog.showTech(descriptor.themeColor);
                  }
               }
            }
            break;
         }
         case 26: {
            BuildingDialog buildingDialog = (BuildingDialog)this.second;
            // The XOR flips the flag, and the new value is saved under its key and mirrored in the
            // view's selection; then every resource count text is redrawn for the new view.
            boolean show = buildingDialog.showWarehouse ^= true;
            UApp.instance.putBoolean("GU_SHOW_BLD_WAREHOUSE", show);
            ((View)this.first).setSelected(buildingDialog.showWarehouse);

            for(int i = 0; i < buildingDialog.recipe.resources.length; ++i) {
               buildingDialog.updateResourceCount(buildingDialog.countTexts[i], i);
            }
            break;
         }
         case 27: {
            FilterSettingsBinder binder = (FilterSettingsBinder)this.first;
            binder.saveSettings(true);
            MA activity = (MA)this.second;
            // Settings are saved first, so isDefault checks the new values. active is true when
            // the filter differs from its defaults, the same value is stored as FILTER_PINNED, and
            // the current filter index is reopened with mode 2.
            boolean active = activity.active = !binder.settings.isDefault();
            UApp.instance.putBoolean("FILTER_PINNED", active);
            activity.navigateTo(activity.currentFilterIndex, null, 2);
            break;
         }
         case 28: {
            MA activity = ((MapActionClickListener)this.second).activity;
            // The item's code is the navigation target, opened with mode 5.
            int id = ((ActionItem)this.first).code;
            activity.navigateTo(id, null, 5);
            break;
         }
         default:
            // The default branch expects an AtomicInteger in first and passes its current value to
            // Responder, together with a ResponseHandler of code 2 wrapping this listener.
            Responder.respond(((AtomicInteger)this.first).get(), new ResponseHandler(2, this));
      }

   }
}
