/*
 * Handles taps on an expedition page, with mode picking the path: mode 0 opens a classes dialog,
 * and any other mode treats the tapped view's tag as an inventory entry and acts on its item's
 * category. Category 11 builds a dialog that lists costs and has a start button. Category 12 opens
 * a production dialog for the matching quest reward. Category 5 shows either a confirmation bottom
 * dialog or the item tip. Both paths first ask the page's host whether the click is allowed, and
 * the item path also ignores taps while the page is busy or a bottom dialog is open.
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
import com.mimeno.jcross.g.Pages;

public final class ExpeditionClickListener implements View.OnClickListener {
    /**
     * 0 selects the classes dialog; every other value takes the inventory item path.
     */
    public final int mode;
    public final Pages.PageExpedition expedition;

    public ExpeditionClickListener(final Pages.PageExpedition expedition, final int mode) {
        this.mode = mode;
        this.expedition = expedition;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                final Pages.PageExpedition page = this.expedition;
                // The click goes ahead only when isClickAllowed returns true. A false result ignores
                // it.
                if (page.host.isClickAllowed(page, true)) {
                    CloudSyncActivity activity = page.activity;
                    // Without an activity there is no context for the dialog, so the click is
                    // dropped.
                    if (activity == null) {
                        return;
                    }
                    new ComponentHolder().showClassesDialog(
                        activity,
                        Game2.instance.advancedSkills,
                        page.host,
                        new SwitchRunnable(26, this));
                    return;
                }
                return;
            }
            default: {
                final Pages.PageExpedition page = this.expedition;
                // page.dialog is assigned when a confirmation opens below, so repeat taps are
                // ignored while it stays set.
                if (page.isBusy() || page.dialog != null) {
                    return;
                }
                final GuildScreen host = page.host;
                if (!host.isClickAllowed(page, true)) {
                    return;
                }
                final Object tag = view.getTag();
                // Views whose tag is not an ItemEntry are ignored.
                if (tag instanceof ItemEntry) {
                    ItemEntry entry = (ItemEntry) tag;
                    final Item2 selectedItem = entry.activeItem;
                    final int category = selectedItem.category;
                    // sortOrder is used as an image resource id for the dialog icons below.
                    final int sortOrder = selectedItem.sortOrder;
                    final int itemId = selectedItem.itemId;
                    if (category == 11) {
                        // The adapter is marked for a full refresh and redrawn before the dialog
                        // opens. If no symbol set is found, nothing else happens.
                        page.inventoryAdapter.forceRefresh = true;
                        page.inventoryAdapter.notifyDataSetChanged();
                        final Game2 game2 = Game2.instance;
                        ItemType symbolSet = game2.findSymbolSet(itemId);
                        if (symbolSet != null) {
                            final Dialog dialog = new Dialog(page.activity);
                            CustomDialog.setupDialog(dialog, true, true);

                            final LayoutInflater inflater = (LayoutInflater) page.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View view2 = inflater.inflate(R.layout.guild_dlg_treasure_map, null);
                            UApp.applyViewStyle(view2, false);
                            BaseActivity.enableSoundFxReqByPref(view2);

                            TextView txtTitle = ((TextView) view2.findViewById(R.id.txtTitle));
                            txtTitle.setText(selectedItem.buildName(page.activity, true, true) );
                            ((ImageView) view2.findViewById(R.id.imgIcon)).setImageResource(sortOrder);

                            final TextView startExpedition = (TextView) view2.findViewById(R.id.btnStartExpedition);
                            final LinearLayout costHolder = (LinearLayout) view2.findViewById(R.id.costHolder);
                            final ClickHandler3 clickHandler = new ClickHandler3(5, page, view2, false);

                            // With more than three costs, costHolder turns vertical and each cost
                            // goes into a horizontal row nested inside it. Otherwise the costs go
                            // straight into costHolder.
                            boolean useCollumns = symbolSet.labels.length > 3;

                            LinearLayout currentRow = costHolder;
                            if (useCollumns) {
                                costHolder.setOrientation(LinearLayout.VERTICAL);

                                currentRow = new LinearLayout(page.activity);
                                currentRow.setOrientation(LinearLayout.HORIZONTAL);

                                costHolder.addView(currentRow, new LinearLayout.LayoutParams(-2, -2));
                            }

                            int added = 0; // items in the current row
                            int addedSkipped = 0; // unaffordable items in the current row

                            for( int i = 0; i < symbolSet.labels.length; ++i ) {
                                final TextSpan cell = symbolSet.labels[i];
                                final int toPay = game2.scaledCost(cell);
                                final int cellId = cell.position;
                                final int actual = game2.inventory.count(cellId);
                                final boolean notEnough = actual < toPay;

                                if (useCollumns) {
                                    // A new row starts when the current row already has four
                                    // costs, or three unaffordable ones, or three costs with two
                                    // unaffordable and this one also unaffordable. For example,
                                    // with affordability ok, short, short, short, the fourth cost
                                    // sees added 3, addedSkipped 2 and notEnough, so it opens a
                                    // second row.
                                    if (added == 4 || addedSkipped == 3 || (added == 3 && addedSkipped == 2 && notEnough)) {
                                        // new row
                                        currentRow = new LinearLayout(page.activity);
                                        currentRow.setOrientation(LinearLayout.HORIZONTAL);
                                        costHolder.addView(currentRow, new ViewGroup.MarginLayoutParams(-2, -2));

                                        added = 0;
                                        addedSkipped = 0;
                                    }
                                }

                                // This is counted after the row check, so a freshly opened row
                                // starts its tally with this cost.
                                if (notEnough) {
                                    addedSkipped += 1;
                                }

                                // The result is used without a null check, so every label position
                                // must be a known item id.
                                final Item2 item = (Item2) Game2.activeItemsById.get(cellId);

                                // The owned count is passed only when the player is short, and -1
                                // otherwise. The last argument is 1 or 0 by the same test.
                                final View costView = GuildScreen.addCostView(page.activity, inflater, currentRow, item.sortOrder, toPay, notEnough ? actual : -1, false, notEnough ? 1 : 0);
                                costView.setTag(item);
                                // The tag carries the item for this view, and every cost view
                                // shares the same handler.
                                costView.setOnClickListener(clickHandler);

                                added += 1;
                            }

                            final StringBuilder sb = new StringBuilder();
                            // canStartExpedition may append a reason to sb. That text is shown
                            // only when starting is refused, though it is set whenever present.
                            final boolean started = game2.canStartExpedition(itemId, symbolSet, page.activity, sb);
                            {
                                final TextView reasonView = (TextView) view2.findViewById(R.id.tvReason);
                                reasonView.setVisibility(!started && sb.length() > 0 ? View.VISIBLE : View.GONE);
                                if (sb.length() > 0) {
                                    reasonView.setText(sb);
                                }
                            }
                            // Only a startable expedition gets a sound and a working start button;
                            // otherwise the button is disabled.
                            if (started) {
                                page.host.playSound(R.raw.combat, false);
                                startExpedition.setOnClickListener(new ViewSwitchListener(page, dialog, entry, 19, false));
                            } else {
                                startExpedition.setEnabled(false);
                            }

                            dialog.setContentView(view2);
                            dialog.show();
                        }
                    } else if (category == 12) {
                        // Scans questRewards for the first product whose first resource position
                        // equals itemId. If none matches, nothing is refreshed or shown.
                        BuildingProduct product = null;
                        for( final BuildingProduct prod : Game2.questRewards ) {
                            if (prod.resources[0].position == itemId) {
                                product = prod;
                                break;
                            }
                        }
                        if (product != null) {
                            page.inventoryAdapter.forceRefresh = true;
                            page.inventoryAdapter.notifyDataSetChanged();
                            new GuildProdDialog().show(page.activity, page.host, product, false, false, null, null, new SwitchRunnable(27, this));
                        }
                    } else {
                        if (category == 5) {
                            final Game2 g = Game2.instance;

                            // some items ask for confirmation while an expedition is active; otherwise the item tip is shown
                            boolean skip = true;

                            // Without an active expedition, skip stays true and the tip is always
                            // shown. Each of the three item ids below switches to confirmation
                            // only under its own extra condition.
                            if (g.activeExpedition != null) {
                                if (itemId == 47 && !g.hasClassUnlocked()) {
                                    skip = false;
                                }

                                if (itemId == 272 && !g.hasSelectedEvent()) {
                                    skip = false;
                                }

                                if (itemId == 46) {
                                    final Game2 game = g;
                                    final ItemType exp = game.activeExpedition;
                                    // exp was already checked non-null above, so this tests the
                                    // low three bits of expeditionIndex. For example, 10 & 7 = 2
                                    // is below 3, so item 46 asks for confirmation when more steps
                                    // remain.
                                    if (((exp == null ? 0 : game.expeditionIndex) & 7) < 3 && game.hasMoreSteps()) {
                                        skip = false;
                                    }
                                }
                            }

                            if (skip) {
                                final CloudSyncActivity activity = page.activity;
                                final GuildScreen host5 = page.host;
                                // The tip path returns here; the rest of the branch builds the
                                // confirmation.
                                GuildScreen.showItemTipFull(false, activity, host5, view, host5.rootView, false, entry.activeItem, false, false, null, false, null, null, null, 0, false, 3, null, 0);
                                return;
                            }

                            // The confirmation is built inside the page's confirmDlgHolder
                            // container, with the item's description as its text.
                            RelativeLayout parent = (RelativeLayout) page.root.findViewById(R.id.confirmDlgHolder);
                            SpannableStringBuilder text = selectedItem.describe(page.activity, true, false);

                            BottomDialog dialog2 = new BottomDialog(parent, text);
                            // Storing it on the page makes the busy check at the top ignore
                            // further taps while it is set.
                            page.dialog = dialog2;
                            dialog2.gravity = -1;
                            dialog2.verticalMargin = 0;

                            // The icon is square, sized in pixels from the tb_ico_sz dimension.
                            final int size = (int) page.activity.getResources().getDimension(R.dimen.tb_ico_sz);
                            page.dialog.setIcon(sortOrder, size, size);
                            page.dialog.iconMarginDp = 8;

                            page.host.playSound(R.raw.fireball_short, false);

                            // The cancel button is added with no click handler of its own.
                            final View btnCancel3 = page.dialog.addImageButton(R.drawable.ic_delete_blk, null);

                            // The done button's handler receives this listener and the entry.
                            final View btnDone2 = page.dialog.addImageButton(R.drawable.ic_done_black, new ClickHandler3(4, this, entry, false));

                            final BottomDialog shownDialog = page.dialog;
                            final Drawable background = GuildScreen.createGradientDrawable(page.activity);
                            final View panel = shownDialog.panel;
                            // The gradient is applied only if the dialog has a panel view.
                            if (panel != null) {
                                panel.setBackground(background);
                            }

                            btnCancel3.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);
                            btnDone2.setBackgroundResource(R.drawable.btn_soft_transp_no_stroke);

                            {
                                // Padding on all sides becomes 1.4 times the current top padding,
                                // truncated; for example, 10 becomes 14 and 9 becomes 12.
                                final int p = (int) (1.4F * btnDone2.getPaddingTop());
                                btnDone2.setPadding(p, p, p, p);
                            }

                            page.dialog.dismissListener = new DismissActionListener(20, this);

                            page.dialog.show();
                        }
                    }
                }
                // Categories other than 11, 12 and 5 reach here with no effect.
                return;
            }
        }
    }
}
