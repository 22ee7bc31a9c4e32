/*
 * Runnable that performs one of many small UI or state updates, chosen by kind and applied to
 * target. Each branch casts target to the type it expects, so a target of another type throws
 * ClassCastException. Kinds 0 to 28 have their own branches, and every other value, including
 * negatives, takes the default blink branch. Most branches copy a slider's progress into a dialog
 * or page, or redraw lists and labels after a change; several first check that a page is still
 * open or an activity still present.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.PaletteBtn;

public final class SwitchRunnable implements Runnable {
    public final int kind;
    /**
     * Its type depends on kind; it is only cast when run is called, never at construction.
     */
    public final Object target;

    public SwitchRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                GuildHolder screenCallback = (GuildHolder) this.target;
                GuildScreen guildScreen = screenCallback.screen;
                // Class info is refreshed before the inventory list is told to redraw.
                guildScreen.refreshClassInfo();
                guildScreen.inventoryAdapter.notifyDataSetChanged();
                return;

            case 1:
                AmountDialog amountDialog = (AmountDialog) this.target;
                // Same pattern as kinds 4, 6 and 7: the slider's progress becomes the dialog's
                // value, and the dialog then redraws its views from that value.
                amountDialog.amount = amountDialog.slider.progress;
                amountDialog.updateViews();
                return;

            case 2:
                PageIndicator pageIndicator = (PageIndicator) this.target;
                int i = pageIndicator.pagerView.progress;
                // Clamped only from above, to maxPages in week mode or basePages otherwise. For
                // example, progress 9 with maxPages 7 in week mode gives page 7. A value below the
                // limit is used as it is.
                pageIndicator.currentPage = i;
                if (pageIndicator.weekMode) {
                    if (i > pageIndicator.maxPages) {
                        pageIndicator.currentPage = pageIndicator.maxPages;
                    }
                } else if (i > pageIndicator.basePages) {
                    pageIndicator.currentPage = pageIndicator.basePages;
                }
                pageIndicator.updateLabel();
                return;

            case 3:
                Game2 game2 = Game2.instance;
                ActionClickListener actionClickListener = (ActionClickListener) this.target;
                RequestHolder requestHolder = (RequestHolder) actionClickListener.second;
                GridCell gridCell = (GridCell) actionClickListener.first;
                // A positive cost has to be paid before the selection changes
                if (game2.selectedId != gridCell.id && (gridCell.width <= 0 || game2.inventory.tryConsume(gridCell.state, gridCell.width))) {
                    // Reached only when the cell is not already selected and is either free or its
                    // cost was consumed; since && short-circuits, tryConsume is never called for a
                    // width of 0 or less.
                    game2.selectedId = gridCell.id;
                    game2.onSelectionChanged(true);
                    // Reports the new selected id as a decimal string.
                    UApp.instance.report("" + game2.selectedId, false);
                    ((Dialog) requestHolder.target).dismiss();
                    ((GuildScreen) requestHolder.label).playSound(R.raw.combat, true);
                    // An optional follow-up step, run synchronously after the dialog closes and
                    // the sound plays.
                    SwitchRunnable onDone = (SwitchRunnable) requestHolder.listeners;
                    if (onDone != null) {
                        onDone.run();
                        return;
                    }
                    return;
                }
                return;

            case 4:
                GuildProdDialog guildProdDialog = (GuildProdDialog) this.target;
                guildProdDialog.count = guildProdDialog.slider.progress;
                guildProdDialog.updateCounts();
                return;

            case 5:
                FrameTimer frameTimer = (FrameTimer) this.target;
                int i2 = ((SliderController) frameTimer.slider).progress;
                // Shows the selected amount and what is left. For example, total 10 and progress 3
                // show 7 remaining and 3 selected.
                frameTimer.selected = i2;
                ((TextView) frameTimer.remainingText).setText(String.valueOf(frameTimer.total - i2));
                ((TextView) frameTimer.selectedText).setText(String.valueOf(frameTimer.selected));
                return;

            case 6:
                CountDialog countDialog = (CountDialog) this.target;
                countDialog.count = countDialog.slider.progress;
                countDialog.updateViews();
                return;

            case 7:
                QuantityDialog quantityDialog = (QuantityDialog) this.target;
                quantityDialog.quantity = quantityDialog.slider.progress;
                quantityDialog.updateViews();
                return;

            case 8:
                ShapeBuffer shapeBuffer = (ShapeBuffer) this.target;
                // The slider controller is stored in the texCoords field; its progress becomes the
                // buffer's width before the size label is redrawn.
                shapeBuffer.width = ((SliderController) shapeBuffer.texCoords).progress;
                shapeBuffer.showSizeLabel();
                return;

            case 9:
                Dialog dialog = ((ClickHandler4) this.target).owner.dialog;
                // The owner may have no dialog, and then nothing happens.
                if (dialog != null) {
                    dialog.dismiss();
                    return;
                }
                return;

            case 10:
                View view = ((GuildLootDialog) this.target).contentLayout;
                // Both the content layout and the column view may be missing, and each case ends
                // without work.
                View findViewById = view != null ? view.findViewById(R.id.column1) : null;
                if (findViewById != null) {
                    findViewById.requestLayout();
                    return;
                }
                return;

            case 11:
                BasePage basePage = ((PageCallback) this.target).page;
                // A closed page is skipped, so a late run after closing does not refresh it.
                if (!basePage.isClosed()) {
                    basePage.onRefresh();
                    return;
                }
                return;

            case 12:
                ObservableValue observable = (ObservableValue) this.target;
                Object obj = observable.dataLock;
                // The monitor is the dataLock object read before the block; reassigning obj inside
                // the block does not change which lock is released.
                synchronized (obj) {
                    obj = observable.pendingData;
                    // The value is read and reset to NOT_SET while holding dataLock, so a later
                    // run finds NOT_SET unless new data was stored in between.
                    observable.pendingData = ObservableValue.NOT_SET;
                }
                // setValue is called after the lock is released, with the value taken out above.
                observable.setValue(obj);
                return;

            case 13:
                MenuActionListener menuActionListener = (MenuActionListener) this.target;
                int i3 = MA.pendingPage;
                // Same refresh as kind 15, on a different listener type.
                menuActionListener.activity.refreshList();
                return;

            case 14:
                ((q01) this.target).e.dismiss();
                return;

            case 15:
                MapActionClickListener mapActionClickListener = (MapActionClickListener) this.target;
                int i4 = MA.pendingPage;
                mapActionClickListener.activity.refreshList();
                return;

            case 16:
                // Stores 0 under this key before the library list redraws.
                UApp.instance.putLong("last_dwllist_time", 0L);
                ((PuzzleActionListener) this.target).activity.adapter.notifyDataSetChanged();
                return;

            case 17:
                // a library row not yet downloaded (MapAdapter's TaskRunner 3: row, game, tap view):
                // the download mark and the download-on-tap listener
                RowHolder rowHolder = (RowHolder) ((java.lang.ref.WeakReference) ((TaskRunner) this.target).second).get();
                // The weak reference may already be cleared, and the row may have been bound to
                // another game since the task was made; the identity check skips the update in
                // both cases.
                if (rowHolder != null && ((TaskRunner) this.target).third == rowHolder.game) {
                    // 0 is View.VISIBLE.
                    rowHolder.dwlMiniIcon.setVisibility(0);
                    TaskRunner task = (TaskRunner) this.target;
                    ((android.view.View) task.fourth).setOnClickListener(((MapAdapter) task.first).activity.cancelListener);
                    return;
                }
                return;

            case 18:
                // After the loot dialog of a finished autonomous run (DungeonDismissListener 1): back to the door list.
                DungeonDismissListener resetListener = (DungeonDismissListener) this.target;
                PageDungeon pageDungeon = resetListener.page;
                // Both auto-run flags are cleared before the views change, so later refreshes see
                // a stopped run.
                pageDungeon.autoRunning = false;
                pageDungeon.autoCompleteShown = false;
                // 8 is View.GONE and 0 is View.VISIBLE: the auto-run controls hide and the
                // choose-hero button and manual-run holder show.
                pageDungeon.root.findViewById(R.id.btnAutoDngComplete).setVisibility(8);
                pageDungeon.root.findViewById(R.id.btnChooseHero).setVisibility(0);
                pageDungeon.autoRunHolder.setVisibility(8);
                pageDungeon.nonAutoRunHolder.setVisibility(0);
                USpriteView uSpriteView = (USpriteView) pageDungeon.root.findViewById(R.id.sprAutoDngHero);
                USpriteView uSpriteView2 = (USpriteView) pageDungeon.root.findViewById(R.id.sprAutoDngMonster);
                USpriteView uSpriteView3 = (USpriteView) pageDungeon.root.findViewById(R.id.sprAutoDngChest);
                // A null asset clears each of the three sprites.
                uSpriteView.setAsset(null, 0);
                uSpriteView2.setAsset(null, 0);
                uSpriteView3.setAsset(null, 0);
                // An unbuilt page builds its views; a built one only refreshes, with false passed
                // to refresh.
                if (!pageDungeon.built) {
                    pageDungeon.setupViews();
                    return;
                } else {
                    pageDungeon.refresh(false);
                    return;
                }
            case 19:
                // The skills dialog of the dungeon page closed: the hero panel and item grid show the new state.
                DungeonClickListener dungeonClickListener = (DungeonClickListener) this.target;
                PageDungeon pageDungeon2 = dungeonClickListener.dungeon;
                Game2 game22 = Game2.instance;
                FamiliarGroup selectedItem = game22.getMainHero();
                // The main hero is fetched again before each bind, and each bind is skipped when
                // there is no main hero.
                if (selectedItem != null) {
                    pageDungeon2.dungeonPanel.bindStats(selectedItem, null);
                }
                FamiliarGroup selectedItem2 = game22.getMainHero();
                if (selectedItem2 != null) {
                    pageDungeon2.dungeonPanel.bindInventory(selectedItem2, false, pageDungeon2.petClickAction);
                }
                // The resting text and item list update even when there is no main hero.
                pageDungeon2.updateRestingText();
                pageDungeon2.itemAdapter.notifyDataSetChanged();
                return;

            case 20:
                ((SelectionClickListener) this.target).adapter.notifyDataSetChanged();
                return;

            case 21:
                ((PageOffice) this.target).refreshList(false);
                return;

            case 22:
                ((DeferredAction) this.target).action.run();
                return;

            case 23:
                Pages.PageBourse pages$PageBourse = (Pages.PageBourse) this.target;
                // Nothing happens once the page is closed: no list refresh and no sound.
                if (!pages$PageBourse.isClosed()) {
                    pages$PageBourse.refreshOffers();
                    pages$PageBourse.inventoryAdapter.notifyDataSetChanged();
                    pages$PageBourse.screen.playSound(R.raw.coins2, true);
                    return;
                }
                return;

            case 24:
                SequentialExecutorWorker sequentialExecutorWorker = (SequentialExecutorWorker) this.target;
                Bonus bonus = (Bonus) sequentialExecutorWorker.payload;
                ActionClickListener6 actionClickListener6 = (ActionClickListener6) sequentialExecutorWorker.target;
                if (!((Pages.PageBourse) actionClickListener6.target).isClosed()) {
                    StringBuilder sb = new StringBuilder("");
                    int i5 = bonus.nameRes;
                    // A non-zero string resource id names the bonus; with 0 the name is built from
                    // the item found by itemId in Game2.itemsById.
                    if (i5 != 0) {
                        sb.append(((Pages.PageBourse) actionClickListener6.target).activity.getString(i5));
                    } else {
                        sb.append(((Item2) Game2.itemsById.get(Integer.valueOf(bonus.itemId))).buildName(((Pages.PageBourse) actionClickListener6.target).activity, false, true));
                    }
                    CloudSyncActivity cloudSyncActivity = ((Pages.PageBourse) actionClickListener6.target).activity;
                    // The toast text is the bonus amount formatted together with the name built
                    // above.
                    UApp.showToast(cloudSyncActivity, UApp.formatAmount(cloudSyncActivity, bonus.amount, true, false, sb.toString()), false);
                    return;
                }
                return;

            case 25:
                ((Pages.PageCauldron) ((DismissActionListener) this.target).target).inventoryAdapter.notifyDataSetChanged();
                return;

            case 26:
                ExpeditionClickListener expeditionClickListener = (ExpeditionClickListener) this.target;
                Pages.PageExpedition pages$PageExpedition = expeditionClickListener.expedition;
                CloudSyncActivity cloudSyncActivity2 = pages$PageExpedition.activity;
                // With no activity the whole update is skipped, because the reward list, strings
                // and hint all need it.
                if (cloudSyncActivity2 != null) {
                    GuildScreen.fillRewardList(cloudSyncActivity2, Game2.instance.boosters, (TextView) pages$PageExpedition.root.findViewById(R.id.txtSkillsList));
                    pages$PageExpedition.inventoryAdapter.notifyDataSetChanged();
                    String string = pages$PageExpedition.activity.getString(R.string.im_getting_better);
                    // The hint changes and the map redraws only when the new text differs from the
                    // current hint.
                    if (!CommonUtils.areEqual(string, pages$PageExpedition.hintText)) {
                        pages$PageExpedition.hintText = string;
                        pages$PageExpedition.updateMap();
                        return;
                    }
                    return;
                }
                return;

            case 27:
                ExpeditionClickListener expeditionClickListener2 = (ExpeditionClickListener) this.target;
                Pages.PageExpedition pages$PageExpedition2 = expeditionClickListener2.expedition;
                CloudSyncActivity cloudSyncActivity3 = pages$PageExpedition2.activity;
                if (cloudSyncActivity3 != null) {
                    GuildListAdapter guildListAdapter = pages$PageExpedition2.inventoryAdapter;
                    // The inventory highlight is cleared before the list redraws.
                    guildListAdapter.highlight = false;
                    guildListAdapter.notifyDataSetChanged();
                    String string2 = pages$PageExpedition2.activity.getString(R.string.this_is_my_favorite_part);
                    if (!CommonUtils.areEqual(string2, pages$PageExpedition2.hintText)) {
                        pages$PageExpedition2.hintText = string2;
                        pages$PageExpedition2.updateMap();
                    }
                    GuildScreen guildScreen2 = pages$PageExpedition2.screen;
                    // The guild screen may be absent; when present it is refreshed with only the
                    // second flag set.
                    if (guildScreen2 != null) {
                        guildScreen2.refresh(false, true, false, false);
                        return;
                    }
                    return;
                }
                return;

            case 28:
                Pages.PageShop pages$PageShop = (Pages.PageShop) this.target;
                // Like kind 23, skipped once the page is closed; otherwise the shop and inventory
                // lists redraw and a coin sound plays.
                if (!pages$PageShop.isClosed()) {
                    pages$PageShop.shopAdapter.notifyDataSetChanged();
                    pages$PageShop.inventoryAdapter.notifyDataSetChanged();
                    pages$PageShop.screen.playSound(R.raw.coins2, true);
                    return;
                }
                return;

            default:
                // Blink: on during the first half of every second, off during the second half
                PaletteBtn paletteBtn = (PaletteBtn) this.target;
                boolean z = true;
                // Milliseconds into the current second since the blink started, from 0 to 999 when
                // the clock is at or after selTutorStart.
                long currentTimeMillis = (System.currentTimeMillis() - paletteBtn.selTutorStart) % 1000;
                if (currentTimeMillis >= 500) {
                    z = false;
                }
                paletteBtn.blinkOn = z;
                // Changes the value into time spent in the current half, 0 to 499. For example,
                // 1730 ms elapsed gives 730, so the button is off, and then 230.
                if (!z) {
                    currentTimeMillis -= 500;
                }
                // The overlay is redrawn from the new blinkOn value.
                paletteBtn.updateErrorOverlay();
                if (paletteBtn.selTutor) {
                    // Schedules the next run 10 ms past the next half-second boundary. In the
                    // example above the delay is 280 ms, landing at 2010 ms, just after the on
                    // half starts. Nothing is scheduled once selTutor is false.
                    paletteBtn.postDelayed(paletteBtn.tutorRunnable, 510 - currentTimeMillis);
                    return;
                }
                return;
        }
    }
}
