package unnamed;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

/**
 * The guild pages' buttons (ActionClickListener6 kinds 14..19 of the original, given their own class: the other
 * kinds of that mixed class are other screens'): 14 the office's collect-all, 15 a bourse offer, 16 an inventory
 * item of the cauldron (throw it in), 17 a chapter page's continue, 18 the join page's join, 19 the quest page's
 * archive.
 */
public final class GuildPageClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public GuildPageClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 14:
                PageOffice page = (PageOffice) this.target;
                if (page.screen.isTooSoon(page, true))
                    page.collectProducts(false, false, true, null);
                break;

            case 15:
                final Pages.PageBourse pageBourse = (Pages.PageBourse) this.target;
                // Taps are throttled: a tap while the page is busy, or within 1000 ms of the last
                // accepted tap, is ignored. refreshTime is stamped before any purchase starts, so
                // even a tap that buys nothing starts the one-second wait.
                if (!pageBourse.isBusy() && pageBourse.refreshTime + 1000 <= System.currentTimeMillis()) {
                    pageBourse.refreshTime = System.currentTimeMillis();
                    String sku;
                    Object itemTag = v.getTag();
                    if (itemTag instanceof Bonus) {
                        final Bonus boughtBonus = (Bonus) itemTag;
                        sku = boughtBonus.sku;
                        if (boughtBonus.type == 257) {
                            // The ad offer: a rewarded ad (the ads stand-in) grants the offer's goods and
                            // starts its cooldown.
                            if (pageBourse.canAfford(boughtBonus)) {
                                UApp.instance.showRewardedAd("guild_bourse", pageBourse.activity, false, true, null,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                BoardState state = BoardState.instance;
                                                state.inventory.add(boughtBonus.sellItemId, boughtBonus.sellCount);
                                                state.markChanged(true);
                                                if (boughtBonus.timerKey != null) {
                                                    UApp.instance.putLongPref(boughtBonus.timerKey, android.os.SystemClock.elapsedRealtime());
                                                }
                                                if (!pageBourse.isClosed()) {
                                                    pageBourse.buyListener.run();
                                                }
                                            }
                                        }, null);
                            }
                        } else if (boughtBonus.type == 258) {
                            // Without loaded offer names the tap does nothing.
                            if (pageBourse.offerNames != null) {
                                // indexOf gives -1 for an sku absent from offerIds, which skips
                                // the purchase. The same index is used in offerNames, so both must
                                // stay parallel.
                                int index2 = pageBourse.offerIds.indexOf(sku);
                                if (index2 != -1 && !CommonUtils.isNullOrEmpty(pageBourse.offerNames[index2])) {
                                    if (pageBourse.canAfford(boughtBonus)) {
                                        // Real money: the billing flow (the billing stand-in).
                                        UApp.instance.billing.launchPurchaseFlow(pageBourse.activity, sku);
                                    }
                                }
                            }
                        } else {
                            // Any other kind goes through the generic buy dialog.
                            GuildScreen.showBuyDialog(pageBourse.activity, true, null, boughtBonus, pageBourse.buyListener);
                        }
                    }
                }
                break;
            case 16:
                final Pages.PageCauldron cauldron = (Pages.PageCauldron) target;
                // Proceeds only when the page is not busy and isTooSoon returns true.
                if (!cauldron.isBusy() && cauldron.screen.isTooSoon(cauldron, true)) {
                    Object tag = v.getTag();
                    if (tag instanceof ItemEntry) {
                        final ItemEntry entry = (ItemEntry) tag;
                        // The allowance is 7 minus the fill level; with no room, no dialog is shown.
                        final int room = 7 - BoardState.instance.cauldronLevel;
                        if (entry.item.childWidth > 0 && entry.count() > 0 && room > 0) {
                            final int max = Math.min(entry.count(), room);
                            final CloudSyncActivity activity1 = cauldron.activity;
                            final Dialog dialog = new Dialog(activity1);
                            CustomDialog.setupDialog(dialog, true, true);
                            View v2 = ((LayoutInflater) activity1.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_buy, null);
                            UApp.configureView(v2, false);
                            BaseActivity.enableSoundFxReqByPref(v2);
                            ((TextView) v2.findViewById(R.id.tvName)).setText(entry.item.buildName(activity1, false, true));
                            TextView btnThrow = (TextView) v2.findViewById(R.id.btnOk);
                            v2.findViewById(R.id.tvDesc).setVisibility(View.GONE);
                            v2.findViewById(R.id.tvBuy).setVisibility(View.GONE);
                            v2.findViewById(R.id.tvPrice).setVisibility(View.GONE);
                            btnThrow.setText(R.string.Throw);
                            ToolbarItem icon = (ToolbarItem) v2.findViewById(R.id.itm);
                            icon.setImageResource(entry.item.sortOrder);
                            icon.setClickable(false);
                            final TextView countText = (TextView) v2.findViewById(R.id.tvCount);
                            final SliderController slider = new SliderController(activity1, v2);
                            slider.bind(true, 1, 1, max, false, new Runnable() {
                                @Override
                                public void run() {
                                    countText.setText(String.valueOf(slider.progress));
                                }
                            });
                            countText.setText("1");
                            slider.seekBar.setThumb(activity1.getResources().getDrawable(entry.item.sortOrder));
                            btnThrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View b) {
                                    dialog.dismiss();
                                    if (BoardState.instance.throwIntoCauldron(entry.item, Math.max(slider.progress, 1)) > 0) {
                                        cauldron.screen.playSound(R.raw.cauldron, true);
                                        cauldron.brewListener.run();
                                    }
                                }
                            });
                            v2.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View b) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setContentView(v2);
                            dialog.show();
                        }
                    }
                }
                break;
            case 17:
                Pages.PageChapter page2 = (Pages.PageChapter) this.target;
                if (page2.screen.isTooSoon(page2, true))
                    page2.screen.closeScreen();
                break;
            case 18:
                Pages.PageJoin page3 = (Pages.PageJoin) this.target;
                if (page3.screen.isTooSoon(page3, true)) {
                    // The join steps run once: a finished page skips them. The screen closes either
                    // way (the next open shows the guild).
                    if (!page3.finished && BoardState.instance.join()) {
                        UApp.instance.logEvent("gu_join");
                    }
                    page3.screen.closeScreen();
                }
                break;
            case 19:
                Pages.PageQuest page4 = (Pages.PageQuest) this.target;
                GuildScreen screen = page4.screen;
                // The screen may be null here; the archive page is pushed only when it exists.
                if (screen != null && screen.isTooSoon(page4, true))
                    page4.screen.pushPage(new Pages.PageQuestArchive());
                break;
        }
    }
}
