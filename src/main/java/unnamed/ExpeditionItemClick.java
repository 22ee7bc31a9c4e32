package unnamed;

import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;

/**
 * The expedition page's item clicks (ClickHandler3 kinds 4 and 5 of the original, given their own class: that
 * mixed class's other kinds are other screens'): 4 the confirm button of the bottom dialog that uses a food or key
 * item on the running expedition, 5 a cost cell of the treasure-map dialog (its item's tip).
 */
public final class ExpeditionItemClick implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public ExpeditionItemClick(int kind, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 4:
                Pages.PageExpedition expedition = ((ExpeditionClickListener) owner).expedition;
                BoardState boardState = BoardState.instance;
                ItemEntry itemEntry = (ItemEntry) extra;
                Item2 item2 = itemEntry.item;
                int itemId = item2.itemId;
                Inventory inventory = boardState.inventory;
                // Food items need an active expedition and at least one in stock. Any other item
                // id falls through without consuming anything.
                if (boardState.activeExpedition != null) {
                    if (inventory.hasItem(itemId)) {
                        if (itemId == 46) {
                            // The low three bits of expeditionIndex count the speed-ups used,
                            // capped at three.
                            if ((boardState.expeditionIndex & 7) >= 3 || !boardState.canSpeedUp()) {
                                break;
                            }
                            ItemType orderListItem = boardState.activeExpedition;
                            PairTable pairList = orderListItem.itemAt(orderListItem.stageIndex);
                            // Example: satiety 5 adds 5000. With stage size 4 the threshold is
                            // 4000, so the stage advances and the cursor resets to 0, dropping the
                            // extra 1000.
                            orderListItem.cursor += ((Item2) BoardState.activeItemsById.get(46)).satiety * 1000;
                            if (orderListItem.cursor >= 1000 * pairList.size) {
                                orderListItem.stageIndex++;
                                orderListItem.cursor = 0;
                            }
                            // Adds one to the three-bit counter and keeps every other bit. The cap
                            // of three keeps it from carrying into bit 3.
                            boardState.expeditionIndex = (boardState.expeditionIndex & 7) + 1 | (boardState.expeditionIndex & 0xFFFFFFF8);
                        } else if (itemId == 47) {
                            if (!boardState.hasClassUnlocked()) {
                                // Only the first buffer with minValue 1 is examined. Its slot is
                                // filled only while still 0, from the top byte of expeditionIndex,
                                // or from a picked slot if that byte is 0.
                                ItemType orderListItem4 = boardState.activeExpedition;
                                for (int n3 = 0; n3 < orderListItem4.buffers.length && n3 < orderListItem4.scratch.length; ++n3) {
                                    WeightedTable weightedTable = orderListItem4.buffers[n3];
                                    if (weightedTable.minValue != 1) {
                                        continue;
                                    }
                                    if (orderListItem4.scratch[n3] == 0) {
                                        int n5 = (boardState.expeditionIndex & 0xFF000000) >>> 24;
                                        if (n5 == 0) {
                                            n5 = boardState.pickNextTemplateSlot(weightedTable, true);
                                        }
                                        orderListItem4.scratch[n3] = (byte) n5;
                                    }
                                    break;
                                }
                                // This bit is set even when no buffer matched or the slot was
                                // already filled, and the item is still consumed.
                                boardState.expeditionIndex |= 0x100;
                            } else {
                                break;
                            }
                        } else if (itemId == 272) {
                            if (boardState.hasSelectedEvent()) {
                                break;
                            }
                            boardState.expeditionIndex |= 0x200;
                        } else {
                            break;
                        }
                        // Reached only for ids 46, 47 and 272 after their checks pass, so exactly
                        // one item is used per click.
                        inventory.remove(itemId, 1);
                        boardState.markChanged(true);
                        UApp.instance.logEvent("gu_exped_food" + itemEntry.item.itemId);
                        final int itemId2 = itemEntry.item.itemId;
                        if (itemId2 == 46) {
                            expedition.textResId = R.string.haruka_that_way_will_go_faster;
                        } else if (itemId2 == 47) {
                            expedition.textResId = R.string.haruka_feel_right_track;
                        } else if (itemId2 == 272) {
                            expedition.textResId = R.string.we_take_as_much_as_we_can;
                        }
                        expedition.updateMap();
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
                }
                break;
        }
    }
}
