/*
 * Routes each click to one of many unrelated UI actions chosen by kind, casting owner and extra to
 * whatever that action needs, so a mismatched kind and object pair fails only when clicked, with a
 * ClassCastException. The actions include opening a translate dialog, reformatting text, picking a
 * number, showing item tips, and spending expedition items against state packed into
 * BoardState.expeditionIndex. Others are yes/no and logout confirmations whose follow-up runs
 * through ActionClickListener6 with this handler, switching the login form to password reset,
 * launching an account chooser, popup menu selection and a scroll step.
 */
package unnamed;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.NumberPickerSpinner;

public final class ClickHandler3 implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick: values 0 to 12 have their own case and any other value
     * takes the default scroll action.
     */
    public final int kind;
    public final Object owner;

    /**
     * Stores obj as owner and obj2 as extra; the boolean argument is not kept.
     */
    public ClickHandler3(int i, Object obj, Object obj2, boolean z) {
        this.kind = i;
        this.owner = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                // extra is the Activity that hosts the translate dialog and owner is the EditText
                // whose current text is passed in.
                com.mimeno.jcross.CommentDialogs.openTranslate((Activity) extra, ((EditText) owner).getText().toString(), true);
                break;
            case 1:
                final EditText editText = (EditText) extra;
                // Trimming first means whitespace-only input counts as empty and leaves the target
                // field untouched.
                String trim = ((EditText) owner).getText().toString().trim();
                if (!StringChecks.isEmpty(trim)) {
                    editText.setText(TextFormatter.format(UApp.instance.config, trim));
                    // Moves the caret to the end of the new text, e.g. after setting 12 characters
                    // the selection is 12.
                    editText.setSelection(editText.getText().length());
                    break;
                }
                break;
            // The tapped view's tag is a zero-based position offset by the spinner's minValue,
            // e.g. tag 3 with minValue 1 sets 4; the dialog is dismissed before the value is set.
            case 2:
                ((Dialog) extra).dismiss();
                ((NumberPickerSpinner) owner).setValue(((Integer) view.getTag()).intValue() + ((NumberPickerSpinner) owner).minValue);
                break;
            case 3:
                final Object tag = view.getTag();
                // Only views tagged with an Item2 show a tip; other tags are ignored.
                if (tag instanceof Item2) {
                    GuildScreen.showItemTip(((PageDungeon) owner).activity, null, view, (View) extra, true, (Item2) tag, false, false, false, 2);
                }
                break;
            case 4:
                // An item is used only when an expedition is active and the inventory holds it;
                // any failed check breaks out before consume, so nothing is spent.
                Pages.PageExpedition expedition = ((ExpeditionClickListener) owner).expedition;
                BoardState boardState = BoardState.instance;
                ItemEntry itemEntry = (ItemEntry) extra;
                Item2 item2 = itemEntry.item;
                int itemId = item2.itemId;
                Inventory inventory = boardState.inventory;
                if (boardState.activeExpedition != null) {
                    if (inventory.hasItem(itemId)) {
                        if (itemId == 46) {
                            // The low three bits of expeditionIndex count uses of item 46 in this
                            // expedition; another use is refused once the count reaches 3, and
                            // also whenever canSpeedUp is false.
                            if ((  (boardState.activeExpedition == null ? 0 : boardState.expeditionIndex & 7)) >= 3 || !boardState.canSpeedUp()) {
                                break;
                            }
                            ItemType orderListItem = boardState.activeExpedition;
                            PairTable pairList = orderListItem.items2[orderListItem.stageIndex];
                            // Progress is kept in thousandths: satiety is scaled by 1000 and
                            // compared against goal * 1000, e.g. satiety 2 on a stage with goal 5
                            // adds 2000 toward 5000.
                            orderListItem.cursor += ((Item2) BoardState.activeItemsById.get(46)).satiety * 1000;
                            if (boardState.activeExpedition.cursor >= 1000 * pairList.goal) {
                                ItemType orderListItem2 = boardState.activeExpedition;
                                orderListItem2.stageIndex++;
                                // Reaching the goal advances one stage and resets the cursor to
                                // zero, dropping any excess progress.
                                boardState.activeExpedition.cursor = 0;
                            }
                            // Increments the three-bit counter while keeping every higher bit,
                            // e.g. 0x102 becomes 0x103; since the count is below 3 here it cannot
                            // carry into bit 3.
                            boardState.expeditionIndex = (boardState.activeExpedition == null ? 0 : boardState.expeditionIndex & 7) + 1 | (boardState.expeditionIndex & 0xFFFFFFF8);
                        } else if (itemId == 47) {
                            // the emerald key (0x100) is used once per expedition
                            if ((boardState.expeditionIndex & 0x100) == 0) {
                                // Finds the first buffer whose minValue is 1 and fills its scratch
                                // slot only if that slot is still 0; the loop stops at that buffer
                                // either way, and if no buffer matches it runs off the end with no
                                // change.
                                for (int n3 = 0, n4 = 0; ; ++n3) {
                                    final ItemType orderListItem4 = boardState.activeExpedition;
                                    WeightedTable weightedTable;
                                    if (n3 >= orderListItem4.buffers.length) {
                                        break;
                                    }
                                    weightedTable = orderListItem4.buffers[n3];
                                    if (weightedTable.minValue != 1) {
                                        continue;
                                    }
                                    n4 = n3;
                                    if (orderListItem4.scratch[n3] == 0) {
                                        // The top byte of expeditionIndex supplies a preset slot
                                        // value; when it is 0, a slot is picked from the weighted
                                        // table instead.
                                        int n5 = (boardState.expeditionIndex & 0xFF000000) >>> 24;
                                        if (n5 == 0) {
                                            n5 = boardState.pickNextTemplateSlot(weightedTable, true);
                                        }
                                        boardState.activeExpedition.scratch[n4] = (byte) n5;
                                        break;
                                    }
                                    break;
                                }
                                // The flag is set even when no buffer changed, so item 47 is still
                                // consumed below.
                                boardState.expeditionIndex |= 0x100;
                            } else {
                                break;
                            }
                        } else if (itemId == 272) {
                            // Item 272 is refused while an event is selected; otherwise it sets
                            // the 0x200 flag.
                            if (boardState.hasSelectedEvent()) {
                                break;
                            }
                            boardState.expeditionIndex |= 0x200;
                        } else {
                            // Items other than 46, 47 and 272 are not consumed.
                            break;
                        }
                        // Reached only after one of the three item branches accepted the use; one
                        // unit is removed and the board is marked changed.
                        inventory.consume(itemId, 1);
                        boardState.markChanged(true);
                        // The event name appends the item id, e.g. gu_exped_food46.
                        UApp.instance.logEvent("gu_exped_food" + itemEntry.item.itemId, false);
                        final int itemId2 = itemEntry.item.itemId;
                        if (itemId2 == 46) {
                            expedition.textResId = R.string.haruka_that_way_will_go_faster;
                            expedition.updateMap();
                        } else if (itemId2 == 47) {
                            expedition.textResId = R.string.haruka_feel_right_track;
                            expedition.updateMap();
                        } else if (itemId2 == 272) {
                            expedition.textResId = R.string.we_take_as_much_as_we_can;
                            expedition.updateMap();
                        }
                        // Refreshes buffs and the inventory list for the new counts, then scrolls
                        // the page back to the top and plays the sound.
                        expedition.refreshBuffs();
                        expedition.inventoryAdapter.notifyDataSetChanged();
                        expedition.scrollView.smoothScrollTo(0, 0);
                        expedition.screen.playSound(R.raw.fireball_short, true);
                        break;
                    }
                }
                break;
            case 5:
                final Object tag2 = view.getTag();
                if (tag2 instanceof Item2) {
                    GuildScreen.showItemTip(((Pages.PageExpedition) owner).activity, null, view, (View) extra, true, (Item2) tag2, false, false, false, 2);
                    break;
                }
                break;
            case 6:
                CustomDialog customDialog = new CustomDialog(((PrefsActionTask) owner).activity);
                customDialog.setTitle((String) extra);
                // The Yes button hands this handler to ActionClickListener6 with code 21, and No
                // has no listener; case 7 builds the same dialog with code 22.
                customDialog.addButton(((PrefsActionTask) owner).activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(21, this));
                customDialog.addButtonRes(R.string.No, null);
                customDialog.show(true);
                break;
            case 7:
                CustomDialog customDialog2 = new CustomDialog(((PrefsActionTask) owner).activity);
                customDialog2.setTitle((String) extra);
                customDialog2.addButton(((PrefsActionTask) owner).activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(22, this));
                customDialog2.addButtonRes(R.string.No, null);
                customDialog2.show(true);
                break;
            case 8:
                // Puts the shared ProfileState in mode 4 with a reset request, hides extra and the
                // login block (8 is View.GONE), shows the reset-code and non-email blocks (0 is
                // View.VISIBLE), and runs onStateChange last, once the views match the new mode.
                RegisterRunnable loginForm = (RegisterRunnable) owner;
                ProfileState profileState = (ProfileState) loginForm.state;
                profileState.screenMode = 4;
                profileState.resetRequested = true;
                ((View) this.extra).setVisibility(8);
                ((EditText) loginForm.passwordEdit).setHint(R.string.newPassword);
                ((View) loginForm.root).findViewById(R.id.loginBlock).setVisibility(8);
                ((View) loginForm.root).findViewById(R.id.txtResetCodeSent).setVisibility(8);
                ((View) loginForm.root).findViewById(R.id.resetCodeBlock).setVisibility(0);
                ((View) loginForm.root).findViewById(R.id.nonEmailBlock).setVisibility(0);
                ((Button) loginForm.okButton).setText(R.string.Ok);
                loginForm.onStateChange.run();
                break;
            // Sets screenMode 3 on the ProfileState before running the owner, so that run sees the
            // new mode.
            case 9:
                ((ProfileState) this.extra).screenMode = 3;
                ((RegisterRunnable) this.owner).run();
                break;
            case 10:
                CustomDialog customDialog3 = new CustomDialog(((ProfileState) extra).activity);
                customDialog3.setTitle(UApp.formatText(((ProfileState) extra).activity.getString(R.string.share_logout), false));
                customDialog3.addButtonRes(R.string.Cancel, null);
                // Cancel has no listener; Ok passes this handler to ActionClickListener6 with code
                // 26.
                customDialog3.addButtonRes(R.string.Ok, new ActionClickListener6(26, this));
                customDialog3.show(true);
                break;
            case 11:
                final ProfileState profileState2 = (ProfileState) extra;
                // A handler left from an earlier tap is unregistered first so repeated taps do not
                // stack result handlers; when the activity is null the old reference is simply
                // overwritten below.
                final AccountPickerResultHandler previous = profileState2.resultHandler;
                if (previous != null) {
                    final BaseActivity activity = profileState2.activity;
                    if (activity != null) {
                        activity.resultHandlers.remove(previous);
                        profileState2.resultHandler = null;
                    }
                }
                final AccountPickerResultHandler handler = profileState2.resultHandler = new AccountPickerResultHandler(this);
                profileState2.activity.resultHandlers.add(handler);
                // The chooser is limited to the two listed account types, and its result arrives
                // with request code 10070, which the registered handler must match.
                profileState2.activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"}, null, null, null, null), 10070);
                break;
            // The popup is dismissed before the owner activity receives the clicked view's id.
            case 12:
                ((PopupWindow) extra).dismiss();
                ((BaseActivity) owner).onPopupItemSelected(view.getId());
                break;
            // Scrolls down by 250 density-independent pixels converted to pixels, e.g. 500 px at
            // density 2.0; the cast truncates any fraction.
            default:
                ((ScrollView) owner).smoothScrollBy(0, (int) (250.0f * ((Activity) this.extra).getResources().getDisplayMetrics().density));
                break;
        }
    }

    /**
     * The argument order differs from the other constructor: the first object becomes extra and
     * the last becomes owner, so callers must match what the chosen case casts.
     */
    public ClickHandler3(Object obj, int i, Object obj2) {
        this.kind = i;
        this.extra = obj;
        this.owner = obj2;
    }

    /**
     * The second object each action casts, paired with owner; which argument fills it depends on
     * the constructor used.
     */
    public final Object extra;
}
