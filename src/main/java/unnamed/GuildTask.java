package unnamed;

import android.view.View;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

/**
 * The guild's posted and callback tasks (SwitchRunnable kinds 0, 4, 10, 21, 23, 26, 27, 28 of the original, given
 * their own class: the other kinds of that mixed class are other screens'; 24 and 25 are TaskRunnable2's): 0 the
 * classes dialog closed (class
 * info and inventory refresh), 4 the production dialog's slider moved, 10 the loot dialog's column relayout, 21
 * the office's periodic refresh, 23 a bourse trade done, 26 skills learned at the expedition page, 27 an item
 * used at the expedition page, 24 the skills dialog closed, 25 leaving the guild, 28 a shop trade done.
 */
public final class GuildTask implements Runnable {
    public final int kind;
    public final Object target;

    public GuildTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GuildHolder screenCallback = (GuildHolder) this.target;
                GuildScreen guildScreen = screenCallback.screen;
                guildScreen.refreshClassInfo();
                guildScreen.inventoryAdapter.notifyDataSetChanged();
                return;

            case 4:
                GuildProdDialog guildProdDialog = (GuildProdDialog) this.target;
                guildProdDialog.count = guildProdDialog.slider.progress;
                guildProdDialog.updateCounts();
                return;

            case 10:
                View view = ((GuildLootDialog) this.target).contentLayout;
                View column = view != null ? view.findViewById(R.id.column1) : null;
                if (column != null) {
                    column.requestLayout();
                }
                return;

            case 21:
                ((PageOffice) this.target).refreshList(false);
                return;

            case 23:
                Pages.PageBourse bourse = (Pages.PageBourse) this.target;
                if (!bourse.isClosed()) {
                    bourse.refreshOffers();
                    bourse.inventoryAdapter.notifyDataSetChanged();
                    bourse.screen.playSound(R.raw.coins2, true);
                }
                return;

            case 26: {
                Pages.PageExpedition page = ((ExpeditionClickListener) this.target).expedition;
                if (page.activity != null) {
                    GuildScreen.showSkillsList(page.activity, BoardState.instance.basicSkillIds,
                            (TextView) page.root.findViewById(R.id.txtSkillsList));
                    page.inventoryAdapter.notifyDataSetChanged();
                    String text = page.activity.getString(R.string.im_getting_better);
                    if (!CommonUtils.areEqual(text, page.hintText)) {
                        page.hintText = text;
                        page.updateMap();
                    }
                }
                return;
            }

            case 27: {
                Pages.PageExpedition page = ((ExpeditionClickListener) this.target).expedition;
                if (page.activity != null) {
                    page.inventoryAdapter.notifyDataSetChanged();
                    String text = page.activity.getString(R.string.this_is_my_favorite_part);
                    if (!CommonUtils.areEqual(text, page.hintText)) {
                        page.hintText = text;
                        page.updateMap();
                    }
                    if (page.screen != null) {
                        page.screen.refresh(false, true, false, false);
                    }
                }
                return;
            }

            case 24: {
                // The skills dialog closed: the screen's skills line shows the new levels.
                GuildHolder holder = (GuildHolder) this.target;
                TextView text = holder.screen.rootView.findViewById(R.id.txtSkillsList);
                if (text != null) {
                    GuildScreen.fillRewardList(holder.screen.activity, BoardState.instance.boosters, text);
                }
                return;
            }

            case 25: {
                // Leaving the guild (confirmed): membership ends and the screen closes.
                GuildHolder holder = (GuildHolder) this.target;
                if (BoardState.instance.dirty5) {
                    BoardState.instance.dirty5 = false;
                    BoardState.instance.runUpdate();
                    com.mimeno.jcross.UApp.instance.logEvent("gu_leave");
                }
                holder.screen.dialog.dismiss();
                return;
            }

            case 28:
                Pages.PageShop shop = (Pages.PageShop) this.target;
                if (!shop.isClosed()) {
                    shop.shopAdapter.notifyDataSetChanged();
                    shop.inventoryAdapter.notifyDataSetChanged();
                    shop.screen.playSound(R.raw.coins2, true);
                }
                return;
        }
    }
}
