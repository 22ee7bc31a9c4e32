package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;

/**
 * Hosts the guild dialogs as nested classes. CauldronItemDlg and BuyItemDlg are self-contained and
 * only need a host activity.
 */
public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable onCancel;
    private TextView titleView;
    private View headerView;
    private View contentView;
    private HorizontalScrollView scrollView;
    private ViewGroup buildingContainer;
    private GuildAdapter questAdapter;
    /**
     * Static, so the selected building is shared by every GuildDlg instance and outlives any
     * single dialog.
     */
    private static Guild.Building selectedBuilding;
    private Guild guild;
    GameEvents.ActionListener pageHost;
    /**
     * Callback that receives the technology the player picked.
     */
    abstract static class TechPickListener {
        public abstract void applyTechnology(Guild.Technology technology);
    }
    /**
     * Asks how many units of an item to drop into the cauldron. Single units are capped by free
     * slots, and batches of 7 are offered only when no airship is present.
     */
    public static class CauldronItemDlg {
        private BaseActivity activity;
        private Guild.Item item;
        private Runnable onConfirm;
        private ToolbarItem itemIcon;
        private TextView countText;
        private int affordableCount;
        private int bulkCount;
        private int selectedCount;
        private int totalSlots;
        private boolean bulkMode;
        private boolean suppressListener;

        private int getMaxCount() {
            return bulkMode ? bulkCount : affordableCount;
        }

        private void updateCountText() {
            // in bulk mode each step counts as a batch of 7
            if (bulkMode) {
                countText.setText(String.valueOf(selectedCount * 7) + " / 49");
            } else {
                countText.setText(String.valueOf(selectedCount) + " / " + totalSlots);
            }
        }

        /**
         * Shows nothing when the item is null or empty, when childWidth is not positive, or when
         * no slot is free. No slot is free once airshipCount reaches 7.
         */
        public void show(BaseActivity hostActivity, Guild.Item target, Runnable doneAction) {
            activity = hostActivity;
            item = target;
            onConfirm = doneAction;
            totalSlots = 7 - Guild.inst.airshipCount;
            if (target != null && target.getCount() > 0 && item.desc.childWidth > 0 && totalSlots > 0) {
                // With 30 units and 7 airships at 0, single mode allows up to 7 and bulk mode
                // allows up to 4 batches (28 units). With 100 units, bulk is capped at 7 batches,
                // which is the 49 shown in the label.
                affordableCount = Math.min(item.getCount(), totalSlots);
                bulkCount = Math.min(item.getCount() / 7, 7);
                selectedCount = 1;
                final Dialog dialog = new Dialog(activity);
                DialogUtil.setupDialog(dialog, true);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View root = inflater.inflate(LayoutRes.dialogLayout, null);
                UApp.prepareView(root, false);
                BaseActivity.enableSoundFxReqByPref(root);
                final TextView tv = (TextView) root.findViewById(ViewIds.titleText);
                tv.setText(item.desc.getName(activity, false));
                root.findViewById(ViewIds.descText).setVisibility(View.GONE);
                root.findViewById(ViewIds.subtitleText).setVisibility(View.GONE);
                root.findViewById(ViewIds.quantityText).setVisibility(View.GONE);
                final TextView tvl = (TextView) root.findViewById(ViewIds.confirmButton);
                tvl.setText(StringIds.cauldronConfirm);
                itemIcon = (ToolbarItem) root.findViewById(ViewIds.iconView);
                countText = (TextView) root.findViewById(ViewIds.priceText);
                // 60dp converted to pixels, so the count label keeps at least that width as its
                // digits change.
                final int numWidth = (int) (60.0f * activity.getResources().getDisplayMetrics().density);
                countText.setMinWidth(numWidth);
                itemIcon.setImageResource(item.desc.icoId);
                itemIcon.setClickable(false);
                final SeekBar bar = (SeekBar) root.findViewById(ViewIds.seekBar);
                int maxCount = getMaxCount();
                // Progress is zero-based, so progress 0 means a count of 1. With a maximum of 1,
                // the bar has a single position and is disabled.
                bar.setMax(maxCount - 1);
                bar.setEnabled(maxCount > 1);
                bar.setProgress(selectedCount - 1);
                updateCountText();
                root.findViewById(ViewIds.hiddenView).setVisibility(View.INVISIBLE);
                final TextView multiplyButton = (TextView) root.findViewById(ViewIds.multiplyButton);
                multiplyButton.setVisibility(View.VISIBLE);
                multiplyButton.setText("x7");
                // The x7 toggle is live only with no airships and at least one full batch of 7.
                // Otherwise it stays visible but disabled.
                boolean showMultiply = Guild.inst.airshipCount == 0 && bulkCount >= 1;
                if (showMultiply) {
                    multiplyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            bulkMode = !multiplyButton.isSelected();
                            multiplyButton.setSelected(bulkMode);
                            // Switching modes resets the count to 1, because a count valid in one
                            // mode can exceed the maximum of the other.
                            selectedCount = 1;
                            // setMax and setProgress can fire onProgressChanged. The flag stops
                            // that callback from writing selectedCount with a value based on the
                            // old range.
                            suppressListener = true;
                            int maxCount = getMaxCount();
                            bar.setMax(maxCount - 1);
                            bar.setEnabled(maxCount > 1);
                            bar.setProgress(selectedCount - 1);
                            suppressListener = false;
                            updateCountText();
                        }
                    });
                } else {
                    multiplyButton.setEnabled(false);
                }
                bar.setThumb(activity.getResources().getDrawable(item.desc.icoId));
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (suppressListener) return;
                        int count = progress + 1;
                        int maxCount = getMaxCount();
                        // Guards against progress briefly exceeding the range of the current mode.
                        if (count > maxCount) count = maxCount;
                        if (selectedCount != count) {
                            selectedCount = count;
                            updateCountText();
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                tvl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The dialog closes before any checks, so a failed drop still closes it.
                        dialog.dismiss();
                        if (selectedCount < 1) return;
                        int maxCount = getMaxCount();
                        if (selectedCount > maxCount) selectedCount = maxCount;
                        int unitSize = bulkMode ? 7 : 1;
                        // In bulk mode a count of 3 drops 21 units, and in single mode it drops 3.
                        int actualCount = selectedCount * unitSize;
                        // onConfirm runs only when the cauldron accepted the drop.
                        if (!Guild.inst.dropIntoCauldron(item, actualCount)) return;
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
                root.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Paired with onDialogDismiss in the dismiss listener. Every close path goes
                // through dismiss(), so the pair stays balanced.
                UApp.instance.onDialogShow(activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        UApp.instance.onDialogDismiss();
                    }
                });
                dialog.setContentView(root);
                dialog.show();
            }
        }
    }
    public static class BuyItemDlg {
        private BaseActivity activity;
        private boolean buying;
        private int itemId;
        private int ownedCount;
        private int unitPrice;
        private int unitsPerDeal;
        private int maxQuantity;
        private int selectedQuantity;
        private Guild.TradeOffer questInfo;
        private Guild.ITM_DESC itemDesc;
        private ToolbarItem itemIcon;
        private TextView priceText;
        private TextView quantityText;
        private Runnable onDone;
        private boolean canBuy;
        private boolean priceFull;
        private boolean noStock;
        private boolean lowOwned;

        /**
         * Builds the trade dialog. itemId is the item paid with, itemDesc is the item received,
         * and unitsPerDeal is how many units one deal yields.
         */
        private void setup(BaseActivity host, boolean isBuying, Guild.Item selectedItem, Guild.TradeOffer quest, Runnable done) {
            activity = host;
            questInfo = quest;
            // A trade offer is always handled as a purchase, whatever isBuying says.
            buying = isBuying || quest != null;
            onDone = done;
            itemDesc = quest != null ? Guild.itmDescMap.get(Integer.valueOf(quest.itemId)) : selectedItem.desc;
            // An offer with a positive limit is capped by its remaining deals. An offer without a
            // limit allows up to 10 deals at once.
            maxQuantity = questInfo != null ? (questInfo.limit > 0 ? questInfo.remaining : 10) : selectedItem.getCount();
            unitsPerDeal = questInfo != null ? questInfo.itemCount : 1;
            itemId = questInfo != null ? questInfo.priceItemId : itemDesc.getMaxLevel(buying);
            Guild.ITM_DESC tradedItem = Guild.itmDescMap.get(itemId);
            // When buying, the price is paid from the inventory. When selling, it is paid from
            // shopItems.
            ownedCount = (buying ? Guild.inst.inventory : Guild.inst.shopItems).getItemCount(itemId);
            unitPrice = questInfo != null ? questInfo.price : itemDesc.getCost(buying);
            if (itemId != 0 && maxQuantity > 0 && unitPrice > 0 && unitsPerDeal >= 1) {
                // Owning 25 at a unit price of 10 allows 2 deals. Owning fewer than 10 sets
                // lowOwned, and the dialog then shows owned versus price.
                int maxByOwned = ownedCount / unitPrice;
                lowOwned = maxByOwned < 1;
                maxQuantity = Math.min(maxQuantity, maxByOwned);
                if (buying) {
                    // Counted in whole deals. priceFull marks that not even one full deal is
                    // needed.
                    int needed = Guild.inst.getNeededCount(itemDesc) / unitsPerDeal;
                    if (needed < 1) {
                        priceFull = true;
                    }
                    maxQuantity = Math.min(maxQuantity, needed);
                } else {
                    // noStock marks that the counterpart is missing less than one unit price of
                    // the paid item.
                    int missing = Guild.inst.getMissingCount(itemId) / unitPrice;
                    if (missing <= 0) {
                        noStock = true;
                    }
                    maxQuantity = Math.min(maxQuantity, missing);
                }
                // When no deal is possible, the dialog still opens with a warning or highlight,
                // but the bar and confirm button are disabled.
                canBuy = maxQuantity > 0;
                selectedQuantity = 1;
                final Dialog dlg = new Dialog(activity);
                DialogUtil.setupDialog(dlg, true);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View root = inflater.inflate(LayoutRes.dialogLayout, null);
                UApp.prepareView(root, false);
                BaseActivity.enableSoundFxReqByPref(root);
                ((TextView) root.findViewById(ViewIds.titleText)).setText(itemDesc.getName(activity, true));
                TextView descView = (TextView) root.findViewById(ViewIds.descText);
                SpannableStringBuilder desc = itemDesc.getDescStr(activity, false, false, false);
                if (desc == null || desc.length() == 0) {
                    descView.setVisibility(View.GONE);
                } else {
                    descView.setText(desc);
                }
                TextView confirmButton = (TextView) root.findViewById(ViewIds.confirmButton);
                if (!buying) {
                    String title = activity.getString(StringIds.notAvailable);
                    ((TextView) root.findViewById(ViewIds.subtitleText)).setText(title);
                    confirmButton.setText(title);
                }
                itemIcon = (ToolbarItem) root.findViewById(ViewIds.iconView);
                priceText = (TextView) root.findViewById(ViewIds.priceText);
                quantityText = (TextView) root.findViewById(ViewIds.quantityText);
                itemIcon.setImageResource(itemDesc.icoId);
                itemIcon.setClickable(false);
                root.findViewById(ViewIds.warningView).setVisibility(priceFull || noStock ? View.VISIBLE : View.GONE);
                updateTotalText();
                final SeekBar bar = (SeekBar) root.findViewById(ViewIds.seekBar);
                bar.setMax(canBuy ? maxQuantity - 1 : 0);
                bar.setEnabled(canBuy && maxQuantity > 1);
                bar.setProgress(selectedQuantity - 1);
                quantityText.setCompoundDrawablesWithIntrinsicBounds(tradedItem.icoId, 0, 0, 0);
                bar.setThumb(activity.getResources().getDrawable(buying ? tradedItem.icoId : itemDesc.icoId));
                if (canBuy) {
                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            int count = progress + 1;
                            if (count > maxQuantity) count = maxQuantity;
                            if (selectedQuantity != count) {
                                selectedQuantity = count;
                                updateTotalText();
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dlg.dismiss();
                            // Checks run again at click time. itemId is reset to 0 after a
                            // completed trade, so a second click does nothing.
                            if (itemId != 0 && unitPrice >= 1 && selectedQuantity >= 1) {
                                int totalPrice = unitPrice * selectedQuantity;
                                int totalGain = unitsPerDeal * selectedQuantity;
                                Guild.Inventory fromInventory = buying ? Guild.inst.inventory : Guild.inst.shopItems;
                                // The inventory can change while the dialog is open, so
                                // affordability is checked again against the actual balance.
                                if (fromInventory.getItemCount(itemId) < totalPrice) return;
                                if (questInfo != null) {
                                    // An offer trades within one inventory: the price is removed
                                    // and the goods are added.
                                    fromInventory.removeItem(itemId, totalPrice);
                                    fromInventory.addItem(itemDesc.id, totalGain);
                                    if (questInfo.limit > 0) {
                                        // Never lets remaining drop below 0.
                                        questInfo.remaining = Math.max(questInfo.remaining - selectedQuantity, 0);
                                    }
                                    Guild.inst.nonExpAction(false);
                                    UApp.instance.logEvent("gu_brs_buy_" + itemDesc.id + "_" + questInfo.id, false, true);
                                } else {
                                    Guild.Inventory targetInventory = buying ? Guild.inst.shopItems : Guild.inst.inventory;
                                    // An ordinary trade swaps between two inventories. The
                                    // counterpart must still hold every unit being received, or
                                    // nothing moves.
                                    if (targetInventory.getItemCount(itemDesc.id) < totalGain) return;
                                    targetInventory.removeItem(itemDesc.id, totalGain);
                                    fromInventory.removeItem(itemId, totalPrice);
                                    if (itemId == 224 && !targetInventory.isItemExist(itemId)) {
                                        targetInventory.insertItem(itemId, totalPrice);
                                    } else {
                                        targetInventory.addItem(itemId, totalPrice);
                                    }
                                    fromInventory.addItem(itemDesc.id, totalGain);
                                    Guild.inst.nonExpAction(false);
                                    UApp.instance.logEvent((buying ? "gu_buy_" : "gu_sell_") + itemDesc.id, false, true);
                                }
                                Guild.inst.scheduleSave();
                                if (onDone != null) {
                                    onDone.run();
                                }
                                // Marks this dialog's trade as done.
                                itemId = 0;
                            }
                        }
                    });
                } else {
                    confirmButton.setEnabled(false);
                }
                root.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dlg.dismiss();
                    }
                });
                UApp.instance.onDialogShow(activity);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        UApp.instance.onDialogDismiss();
                    }
                });
                dlg.setContentView(root);
                dlg.show();
            }
        }

        /**
         * priceText shows the units received. quantityText shows the total price, or "owned / unit
         * price" when even one deal is unaffordable. The highlight colours are only ever set,
         * never reset.
         */
        private void updateTotalText() {
            int totalUnits = selectedQuantity * unitsPerDeal;
            setCountLabel(priceText, totalUnits);
            if (lowOwned) {
                quantityText.setText(ownedCount + " / " + unitPrice);
            } else {
                quantityText.setText(String.valueOf(unitPrice * selectedQuantity));
            }
            if (lowOwned || noStock) {
                quantityText.setTextColor(activity.getResources().getColor(ColorRes.highlight));
            }
            if (priceFull) {
                priceText.setTextColor(activity.getResources().getColor(ColorRes.highlight));
            }
        }

        /**
         * Checks the inputs before anything is built, so setup can assume either a usable offer or
         * a non-empty item with a nonzero price item and a positive cost.
         */
        public static void show(BaseActivity host, boolean isBuying, Guild.Item selectedItem, Guild.TradeOffer quest, Runnable done) {
            if (quest != null) {
                // An offer with a positive limit and no remaining deals opens nothing.
                if (quest.itemId == 0 || quest.itemCount <= 0 || quest.priceItemId == 0 || quest.price <= 0 || (quest.limit > 0 && quest.remaining <= 0)) {
                    return;
                }
            } else if (selectedItem == null || selectedItem.getCount() <= 0 ||
                       selectedItem.desc.getMaxLevel(isBuying) == 0 ||
                       selectedItem.desc.getCost(isBuying) <= 0) {
                return;
            }
            new BuyItemDlg().setup(host, isBuying, selectedItem, quest, done);
        }
    }
    /**
     * Lists only the quests that report isNormalComplete, in the order of Guild.inst.quests.
     */
    public static class QuestArchievePage extends GuildPage {
        public void prepare() {
            inflate2(LayoutRes.questPageLayout, 16);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) pageView.findViewById(ViewIds.questList);
            for (Guild.Quest quest : Guild.inst.quests) {
                if (quest.isNormalComplete()) {
                    addQuestView(context, null, this, inflater, density, container, quest, null, false, true, null);
                }
            }
        }
    }
}
