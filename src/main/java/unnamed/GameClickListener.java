/*
 * Handles clicks by running one of 29 branches picked by an integer action code fixed at
 * construction; any other code hides bottom bar 0. Every branch works on the held game object,
 * often together with the UApp singleton, or with the Game2 singleton for codes 26 and 28. Several
 * branches only dismiss dialogs or toggle bars and panels. Others launch a purchase or rewarded
 * ad, switch number-display preferences, restore saved colors, save or exit the puzzle, or apply a
 * toolbar item (code 28). Some branches hand this listener, or a new code, to a callback that runs
 * later.
 */
package unnamed;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Spanut;

import java.util.HashMap;

public final class GameClickListener implements View.OnClickListener {
    /**
     * Branch selector read by onClick; codes 0 to 28 have their own case and every other value
     * falls to the default case.
     */
    public final int action;
    /**
     * Target of every branch; no branch checks it for null, so it must be non-null before any
     * click arrives.
     */
    public final GA game;

    public GameClickListener(GA game, int action) {
        this.action = action;
        this.game = game;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        GA game = this.game;
        switch (action) {
            case 0:
                game.hideOpenComplete();
                return;
            case 1:
                {
                    // The exit dialog is dismissed but its reference is kept, while the hint
                    // dialog's reference is also cleared so later null checks treat it as gone.
                    CustomDialog menu = game.exitDialog;
                    if (menu != null) {
                        menu.dismiss();
                    }
                    BottomDialog dialog = game.hintDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        game.hintDialog = null;
                    }
                    // The returned dialog is kept in adDialog; the callback is a TaskRunnable2
                    // built with code 18 and this listener.
                    game.adDialog = UApp.instance.showRewardedAd("REWARDED_PLACEMENT_ID", game, game.adShown, game.adContainer,
                            new TaskRunnable2(18, this), game.dismissListener);
                    return;
                }
            case 2:
                {
                    CustomDialog menu = game.exitDialog;
                    if (menu != null) {
                        menu.dismiss();
                    }
                    // Cases 2 and 3 differ only in the product id passed to the purchase flow.
                    UApp.instance.purchases.launchPurchaseFlow(game, "hints_1");
                    return;
                }
            case 3:
                {
                    CustomDialog menu = game.exitDialog;
                    if (menu != null) {
                        menu.dismiss();
                    }
                    UApp.instance.purchases.launchPurchaseFlow(game, "hints_2");
                    return;
                }
            case 4:
                {
                    // Case 4 only closes the exit dialog.
                    CustomDialog menu = game.exitDialog;
                    if (menu != null) {
                        menu.dismiss();
                    }
                    return;
                }
            case 5:
                {
                    ToolbarItem item = game.activeItemPrimary;
                    // The clicked view must be the very same object as activeItemPrimary
                    // (reference comparison), and the level type must be 3.
                    if (item != null && item == view) {
                        GameState info = game.currentLevelInfo();
                        if (info != null && info.type == 3) {
                            ToolbarItem active = game.activeItemPrimary;
                            if (active != null) {
                                // Blinking is stopped and the field cleared before scheduling, so
                                // a second click on the same view no longer passes the check
                                // above.
                                active.setBlinking(false, false);
                                game.activeItemPrimary = null;
                            }
                            int flags = info.flags;
                            // Nothing is scheduled if bit 0x8 or bit 0x40 is set. For example,
                            // flags 0x20 posts a delayed task carrying the colorIndex read now,
                            // 2200 ms later; flags 0x28 schedules nothing; flags 0 calls
                            // scheduleRefresh at once.
                            if ((flags & 8) == 0 && (flags & 0x40) == 0) {
                                if ((flags & 0x20) != 0) {
                                    int colorIndex = game.colorIndex;
                                    game.getHandler().postDelayed(new TaskHelper(game, 5, colorIndex), 2200L);
                                } else {
                                    game.scheduleRefresh();
                                }
                            }
                        }
                    }
                    return;
                }
            case 6:
                game.bgHintCount++;
                return;
            case 7:
                {
                    Grid state = game.gameState2;
                    // A swap happens only on a colored grid, and only while the palette slot still
                    // holds shownBgColor; shownBgIndex is reset to -1 before the swap.
                    if (state.colored) {
                        PaletteColorSlot palette = game.findPalette(game.shownBgIndex);
                        if (palette != null && state.colors[palette.index] == game.shownBgColor) {
                            game.shownBgIndex = -1;
                            game.swapColor(palette);
                        }
                    }
                    return;
                }
            case 8:
                game.nextTutorialStep(true);
                return;
            case 9:
                {
                    BottomDialog dialog = game.hintDialog;
                    if (dialog != null) {
                        // The hint dialog slides out. A TaskHelper with code 9 is posted 8000 ms
                        // later only while a current level exists, and the layout is refreshed
                        // either way.
                        dialog.animateSlide(false);
                        if (game.currentLevelInfo() != null) {
                            game.getHandler().postDelayed(new TaskHelper(game, 9), 8000L);
                        }
                        game.refreshLayout();
                    }
                    return;
                }
            case 10:
                // The flag is cleared even when the guard below skips the fill. A redraw,
                // board-change notice and HUD refresh follow only when fillAutoMarks reports a
                // nonzero result.
                game.fillHintShown = false;
                if (!game.animating && !game.hasPendingChanges()) {
                    game.clearSelection(true);
                    if (game.fillAutoMarks(false) != 0) {
                        game.needsRedraw = true;
                        game.onBoardChanged(false);
                        game.boardView.refreshHud();
                    }
                }
                return;
            case 11:
                game.onClickMenu(view);
                return;
            case 12:
                {
                    // Cross out used numbers
                    UApp app = UApp.instance;
                    // Cases 12 to 14 share one pattern: mark prefs changed, write
                    // cross_out_numbers and highlight_numbers, then save. At most one of the two
                    // is true: 12 sets cross-out only, 13 sets neither, and 14 sets highlight
                    // only. Only 12 and 14 rerun solveLines.
                    app.prefsChanged = true;
                    game.crossOutNumbers = true;
                    app.setBooleanPref("cross_out_numbers", true);
                    game.checkPending = false;
                    UApp.instance.setBooleanPref("highlight_numbers", false);
                    UApp.instance.savePrefs();
                    game.solveLines(true, false, true, true, false);
                    return;
                }
            case 13:
                {
                    // Plain numbers
                    UApp app = UApp.instance;
                    app.prefsChanged = true;
                    game.crossOutNumbers = false;
                    app.setBooleanPref("cross_out_numbers", false);
                    game.checkPending = false;
                    UApp.instance.setBooleanPref("highlight_numbers", false);
                    UApp.instance.savePrefs();
                    return;
                }
            case 14:
                {
                    // Highlight numbers
                    UApp app = UApp.instance;
                    app.prefsChanged = true;
                    game.crossOutNumbers = false;
                    app.setBooleanPref("cross_out_numbers", false);
                    game.checkPending = true;
                    UApp.instance.setBooleanPref("highlight_numbers", true);
                    UApp.instance.savePrefs();
                    game.solveLines(true, false, true, true, false);
                    return;
                }
            case 15:
                // Without a board view, the click does nothing.
                if (game.boardView != null) {
                    if (game.cursorHintsVisible) {
                        // 8 is View.GONE; cursor hints are hidden and the layout refreshed before
                        // the preferences screen opens.
                        game.findViewById(R.id.cursor_hints_layer).setVisibility(8);
                        game.refreshLayout();
                        game.cursorHintsVisible = false;
                    }
                    game.hideLockbarHints();
                    game.startActivity(new Intent(game, PrefsActivity.class));
                    UApp.instance.logEvent("open_prefs_game");
                }
                return;
            case 16:
                // The hints dialog is shown first, then the panel is hidden.
                game.showHintsDialog(true);
                game.setPanelVisible(false, false);
                return;
            case 17:
                {
                    // Restore the saved colors if they differ from the current ones
                    Grid state = game.gameState2;
                    // Editing mode and uncolored grids are skipped. The scan stops at the first
                    // index where colors differs from initialColors; if none differs, it returns
                    // with no change, no history entry and no timer stop.
                    if (state.colored && !game.editMode && state.initialColors != null) {
                        int i = 0;
                        while (true) {
                            int[] colors = state.colors;
                            if (i >= colors.length) {
                                return;
                            }
                            int color = colors[i];
                            int[] saved = state.initialColors;
                            if (color != saved[i]) {
                                if (saved != null) {
                                    int j = 0;
                                    while (true) {
                                        int[] target = state.colors;
                                        if (j >= target.length) {
                                            break;
                                        }
                                        // Every slot is copied, so initialColors must be at least
                                        // as long as colors. For example, colors [1,2,3] and saved
                                        // [1,5,3] differ at index 1, and all three slots are then
                                        // overwritten.
                                        target[j] = state.initialColors[j];
                                        j++;
                                    }
                                    state.refreshColors();
                                }
                                game.refreshColorFilters();
                                // Filters are refreshed, one history entry is pushed and timers
                                // are stopped only after a restore.
                                game.pushHistory(false, false);
                                game.stopGameTimers();
                                return;
                            }
                            i++;
                        }
                    }
                    return;
                }
            case 18:
                game.showPaletteDialog(true);
                return;
            case 19:
                game.showPaletteDialog(false);
                return;
            case 20:
                // The first click pins the panel and switches the pin icon; a click while pinned
                // hides the panel instead.
                if (game.isPanelPinned) {
                    game.setPanelVisible(false, true);
                } else {
                    game.isPanelPinned = true;
                    game.pinToggleItem.setImageResource(R.drawable.ic_delete_blk);
                }
                return;
            case 21:
                // Cases 21, 25 and 27 flip bottomBarShown for bar 1, 2 and 3 respectively.
                game.setBottomBarShown(1, !game.bottomBarShown);
                return;
            case 22:
                game.exitPuzzle(false);
                return;
            case 23:
                {
                    // The same TaskRunnable2 (code 19) is used on both paths. When cellPadding
                    // equals historyIndex, the game is saved directly; otherwise solve runs first,
                    // with the callback wrapped in a ColorPreset with code 21.
                    TaskRunnable2 callback = new TaskRunnable2(19, this);
                    if (game.cellPadding == game.historyIndex) {
                        game.saveGame(callback);
                    } else {
                        game.solve(false, new ColorPreset(game, 21, callback));
                    }
                    return;
                }
            case 24:
                game.exitPuzzle(true);
                return;
            case 25:
                game.setBottomBarShown(2, !game.bottomBarShown);
                return;
            case 26:
                {
                    Game2 session = Game2.instance;
                    // Acts only while a tournament is active. session.changed is flipped; when it
                    // becomes true the cursor gets the pause drawable, and when it becomes false
                    // the filter is cleared with 0. The session is then marked unsaved.
                    if (session.hasTournament(false)) {
                        boolean changed = session.changed;
                        session.changed = !changed;
                        ToolbarItem cursor = game.cursorItem;
                        if (cursor != null) {
                            cursor.setBackgroundFilter(!changed ? R.drawable.ic_pause_red : 0, null);
                        }
                        game.updateHintBar(false, true, false, false);
                        game.autoFillNextCell(false);
                        session.unsaved = true;
                    }
                    return;
                }
            case 27:
                game.setBottomBarShown(3, !game.bottomBarShown);
                return;
            case 28:
                {
                    Game2 session = Game2.instance;
                    // Every guard must hold, and the view must be a ToolbarItem, because its user
                    // index is the key into activeItemsById.
                    if (session.joined && !game.animating && !game.isReadOnly && !game.editMode && !game.autoHide
                            && !game.hasPendingChanges() && view instanceof ToolbarItem) {
                        int userInd = ((ToolbarItem) view).getUserInd();
                        HashMap map = Game2.activeItemsById;
                        Item2 item = (Item2) map.get(userInd);
                        if (item != null) {
                            int category = item.category;
                            // A category 4 item also needs isHintAllowed, and the item must either
                            // be a key handled by the game or be present in the inventory.
                            if ((category != 4 || game.isHintAllowed())
                                    && (game.shouldHandleKey(userInd) ? true : session.inventory.has(userInd))) {
                                if (!game.isToolAllowed(item)) {
                                    // A tool that is not allowed gets the long-click handling
                                    // instead of being used.
                                    game.toolbarLongClickListener.onLongClick(view);
                                } else {
                                    game.setPanelVisible(false, false);
                                    game.resumeIfPending();
                                    // Ids 12, 15, 16 and 17 give a hint at once. The nine listed
                                    // ids and every category 4 item go to the final branch, which
                                    // shows an info dialog with a use button.
                                    if (MathUtil.oneOf4(userInd, 12, 16, 15, 17)) {
                                        game.giveHint(item, false);
                                    } else if (!MathUtil.oneOf9(userInd, 19, 126, 248, 18, 283, 131, 48, 112, 99)
                                            && category != 4) {
                                        // Ids 10, 11, 13 and 14 switch on hint mode for this item
                                        // and show its description in a BottomDialog. The dialog
                                        // has an icon sized by tb_ico_sz and only a close button,
                                        // whose listener is null.
                                        if (MathUtil.oneOf4(userInd, 11, 10, 13, 14)) {
                                            game.closeHintDialog();
                                            game.hintsEnabled = true;
                                            game.hintMode = item.itemId;
                                            SpannableStringBuilder builder = item.describe(game, true, false);
                                            game.hintDialog = new BottomDialog(game.adContainer, builder);
                                            int icon = game.pickHintIcon(item);
                                            int size = (int) game.getResources().getDimension(R.dimen.tb_ico_sz);
                                            game.hintDialog.setIcon(icon, size, size);
                                            BottomDialog dialog = game.hintDialog;
                                            dialog.iconMarginDp = 8;
                                            View closeButton = dialog.addImageButton(R.drawable.ic_delete_blk, null);
                                            BottomDialog current = game.hintDialog;
                                            android.graphics.drawable.GradientDrawable background = GuildScreen.createGradientDrawable(game);
                                            View container = current.container;
                                            if (container != null) {
                                                container.setBackground(background);
                                            }
                                            closeButton.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                                            game.showHintDialog(game.dismissListener);
                                        } else if (MathUtil.oneOf3(userInd, 106, 107, 108) && !session.hasTournament(false)
                                                && game.consumeItem(userInd, false)) {
                                            game.clearSelection(true);
                                            Item2 consumed = (Item2) map.get(userInd);
                                            // A category 7 item with satiety above zero becomes
                                            // the active tier, sets the bonus score from its cost
                                            // and resets session.changed.
                                            if (consumed != null && consumed.category == 7 && consumed.satiety > 0) {
                                                session.activeTier = userInd;
                                                session.bonusScore = session.getBonusCost(consumed);
                                                session.changed = false;
                                            }
                                            session.markChanged(true);
                                            // The pre-increment is compared with ==, so bit 0x8000
                                            // is set once, on the tenth use in this game object;
                                            // later uses do not reach the comparison again.
                                            if (++game.itemsUsed == 10) {
                                                game.flagBits |= 0x8000;
                                            }
                                            // The tick count is reset and the toolbar rebuilt so
                                            // the consumed item's new state shows.
                                            game.tickCount = 0;
                                            game.buildItemsToolbar();
                                            game.updateHintBar(false, true, true, false);
                                            game.autoFillNextCell(false);
                                        }
                                    } else {
                                        int itemId = item.itemId;
                                        // Six of the listed ids are refused while boardLocked2 is
                                        // set, category 4 items are refused while in hint mode,
                                        // and the tool must still be allowed.
                                        if ((!MathUtil.oneOf6(itemId, 18, 283, 131, 48, 112, 99) || !game.boardLocked2)
                                                && (category != 4 || !game.isHintMode()) && game.isToolAllowed(item)) {
                                            game.closeHintDialog();
                                            CharSequence text;
                                            // Only id 99 passes true as the third describe
                                            // argument; the others may get a status line appended.
                                            if (itemId == 99) {
                                                text = item.describe(game, true, true);
                                            } else {
                                                SpannableStringBuilder builder = item.describe(game, true, false);
                                                // For ids 182, 150 and 212 with an active snapshot
                                                // or an available trade, a new line is appended. It
                                                // holds an icon 30 dp wide (30 × density px, e.g. 90
                                                // px at density 3), then the status text, red unless
                                                // the puzzle is nearly full.
                                                if (MathUtil.oneOf3(itemId, 182, 150, 212)
                                                        && (session.hasActiveSnapshot(true) || session.hasAvailableTrade())) {
                                                    builder.append("\n");
                                                    SpanTextUtils.appendDrawable(game, builder, R.drawable.itm_mp_on,
                                                            (int) (game.density * 30.0F), 0);
                                                    builder.append(" ");
                                                    int start = builder.length();
                                                    if (!GA.isPuzzleNearlyFull()) {
                                                        SpanTextUtils.appendColorResText(R.color.dark_red_text, game, builder,
                                                                GA.getStatusText());
                                                    } else {
                                                        builder.append(GA.getStatusText());
                                                    }
                                                    // The typeface span covers only the appended status
                                                    // text, from start to the end; 33 is
                                                    // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                                                    builder.setSpan(new Spanut.TypefaceSpanComp(UApp.instance.getTypeface(game)),
                                                            start, builder.length(), 33);
                                                }
                                                text = builder;
                                            }
                                            game.hintDialog = new BottomDialog(game.adContainer, text);
                                            int icon = game.pickHintIcon(item);
                                            int size = (int) game.getResources().getDimension(R.dimen.tb_ico_sz);
                                            game.hintDialog.setIcon(icon, size, size);
                                            BottomDialog dialog = game.hintDialog;
                                            dialog.iconMarginDp = 8;
                                            View closeButton = dialog.addImageButton(R.drawable.ic_delete_blk, null);
                                            // The use button carries an ActionClickListener with
                                            // code 12 and this item, so pressing it applies the
                                            // item.
                                            View useButton = game.hintDialog.addImageButton(R.drawable.ic_done_black,
                                                    new ActionClickListener(game, 12, item));
                                            BottomDialog current = game.hintDialog;
                                            android.graphics.drawable.GradientDrawable background = GuildScreen.createGradientDrawable(game);
                                            View container = current.container;
                                            if (container != null) {
                                                container.setBackground(background);
                                            }
                                            closeButton.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                                            useButton.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                                            // Padding is scaled from the current top padding on
                                            // all four sides; for example, 10 px becomes 14 px.
                                            int padding = (int) (useButton.getPaddingTop() * 1.4F);
                                            useButton.setPadding(padding, padding, padding, padding);
                                            game.showHintDialog(game.dismissListener);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                // Codes without a case of their own force bottom bar 0 hidden.
                game.setBottomBarShown(0, false);
                return;
        }
    }
}
