package com.mimeno.jcross.guild;

import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.CollectHandler;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.UiHelper;
import com.mimeno.jcross.dungen.DungeonData;
import com.mimeno.util.Util;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.Listener {

    private static int lastBldBuffId = -1;
    private static long lastClickMs;

    RelativeLayout rootLayout2;
    private HashMap cachedViews;

    private LinearLayout contentLayout;

    boolean busy = false;

    private ImageView iconView;
    private TextView titleView;
    private TextView statusView;

    private AvaView avatarView;
    private String guildName;

    ViewGroup container;

	public class DialogOvr extends Dialog {

        public DialogOvr(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onBackPressed() {

            // we should check for popup windows
            if (popupRef != null) {
                // popupRef is cleared before the check, so a later back press does not find an
                // already-dismissed popup.
                PopupWindow pw = (PopupWindow)popupRef.get();
                popupRef = null;
                if (pw != null && pw.isShowing()) {
                    pw.dismiss();
                    // Resetting lastClickMs lets the next click through immediately after the
                    // popup closes.
                    lastClickMs = 0;
                    return;
                }
            }

			// Checked in priority order: pending refresh, then dungeon view, then open page, then
			// busy map mode, then collapsing the expanded group. Only when none apply does the
			// dialog close.
			if (refreshPending2)
                refreshViews();
			else if (container != null)
                hideDungeon();
			else {
				if (topHasPage()) {

					GuildPage gp = topEntry().page;
					// let the page handle back-press first
					if (!gp.onBackPressed()) {
						if (gp.isBackPressClosePage())
							closePage();
						else if (gp.isBackPressCloseGuildDlg())
							super.onBackPressed();
					}

                } else if (busy)
                    toggleMapMode(false);
				else if (expandedGroup != null && isHeaderOverlappingScroll()) {
                    animateGroupScrollToggle(null, expandedGroup, false, null);
                } else
                    super.onBackPressed();
			}
		}
	}

    public DialogOvr dlg;

    private boolean refreshPending2;
    private int activeIndex = -1;
    private int selectedIndex = -1;

    public float density;

    UiHelper.ActionHost pageHost;
    private ViewGroup expandedGroup;
    private GuildAdapter buildingAdapter;
    private static LinearLayout sharedRowLayout;
    private HorizontalScrollView scrollView;
    private ViewGroup bodyContainer2;
    private ViewGroup bodyContainer;
    private ViewGroup bottomContainer;
    private CollectHandler collectHandler;
    private View headerView;
    private View headerView3;
    private View mainView;
    private WeakReference popupRef;

    abstract static class BuildingAction2 {
        public abstract void onBuildingAction(Guild.Building b, int action, int level, Guild.Loot loot);
    }

    abstract static class BuildingAction {
        public abstract void onBuildingSelected(Guild.Building b, int action, boolean flag);
    }

    static class GuildAdapter extends BaseAdapter {

        Context context;
        enum ItemGridMode {
            INVENTORY, LOOT, LOOT_NO_ANI, LOOT_DNG, SHOP_SELL, SHOP_BUY, CAULDRON,
            ARTIFACTS, CRAFTIFACTS, EXPED, BOURSE, CARAVAN, AIRSHIP, DUNGEON_ITEMS, HERO_EQUIP
        }
        ItemGridMode mode;
        Guild.Inventory inventory;
        View.OnClickListener clickListener;
        public View.OnLongClickListener longClickListener;

        LayoutInflater inflater;
        float density;
        boolean shopMode, techUnlocked, dungeonLoot, priceMode, showCount, blinkSuppressed;
        int highlightId, dungeonCount;
        Guild.Item sellItem;
        ColorFilter expedFilter;
        Guild.CaravanCity caravanCity;
        PorterDuffColorFilter[] artifactFilters;
        int itemWidth, itemHeight, itemPadding; // in pixels

        // animation, if not 0 we are animating
        long animEndTime;

        public GuildAdapter(Context context, Guild.Inventory inventory, ItemGridMode mode, View.OnClickListener clickListener) {
            this.context = context;
            this.mode = mode;
            // ani is read from the mode as passed, before LOOT_NO_ANI and LOOT_DNG are rewritten
            // to LOOT. So LOOT_NO_ANI behaves like LOOT but never starts the animation.
            boolean ani = mode == ItemGridMode.LOOT || mode == ItemGridMode.LOOT_DNG;

            if (mode == ItemGridMode.LOOT_NO_ANI)
                this.mode = ItemGridMode.LOOT;
            else if (mode == ItemGridMode.LOOT_DNG) {
                dungeonLoot = true;
                this.mode = ItemGridMode.LOOT;

                // get dungeon count
                dungeonCount = 0;
                // This predicate must match the one in getItemAt's dungeon-loot pass. dungeonCount
                // marks where the non-dungeon items begin.
                for (Guild.Item iitem : inventory.items) {
                    Guild.ITM_DESC idesc = iitem.desc;
                    if (idesc.dungeonAutoEquip > 0 || idesc.kind == 19)
                        ++dungeonCount;
                }
            }

            // These flags are computed after the rewrite, so LOOT_DNG and LOOT_NO_ANI are treated
            // as LOOT here. Loot variants never show counts.
            shopMode = this.mode == ItemGridMode.SHOP_BUY || this.mode == ItemGridMode.SHOP_SELL;
            priceMode = shopMode || this.mode == ItemGridMode.CARAVAN;
            // exclude artifacts from count display
            showCount = this.mode != ItemGridMode.ARTIFACTS
                    && this.mode != ItemGridMode.CRAFTIFACTS
                    && this.mode != ItemGridMode.LOOT // not in loot page
                    && this.mode != ItemGridMode.SHOP_SELL; // not in sales page
            // techUnlocked is only ever true in the two shop modes.
            techUnlocked = shopMode && Guild.inst.getBuilding(4).isTechUnlocked(2);

            // artifacts pages use their own inventory
            this.inventory = this.mode == ItemGridMode.ARTIFACTS || this.mode == ItemGridMode.CRAFTIFACTS
                    ? new Guild.Inventory() : inventory;
            this.clickListener = clickListener;


            if (this.mode == ItemGridMode.ARTIFACTS || this.mode == ItemGridMode.CRAFTIFACTS) {

                // tint filters for locked artifacts
                artifactFilters = new PorterDuffColorFilter[] {
                        new PorterDuffColorFilter(0xff6f604e, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff82705b, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff927e65, PorterDuff.Mode.SRC_IN),
                        new PorterDuffColorFilter(0xff9b856a, PorterDuff.Mode.SRC_IN)
                };

            } else if (this.mode == ItemGridMode.EXPED)
                expedFilter = new LightingColorFilter(0xffffffff, 0xff404040);
            else if (this.mode == ItemGridMode.SHOP_SELL)
                sellItem = new Guild.Item(Guild.itmDescMap.get(1), 0);

            // prepare inflater
            this.density = context.getResources().getDisplayMetrics().density;
            // Dimensions are truncated to whole pixels.
            this.itemWidth = (int)context.getResources().getDimension(DimenRes.gridItemWidth);
            this.itemHeight = (int)context.getResources().getDimension(DimenRes.gridItemHeight);
            this.itemPadding = (int)context.getResources().getDimension(DimenRes.gridItemIconSize);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // fill artifacts inventory
            loadArtifacts();

            if (ani)
                startAnimation();
        }

        private Guild.Item getItemAt(int position) {

            if (mode == ItemGridMode.EXPED) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    if (idesc.id == 1 || idesc.id == 40
                            || idesc.kind == 11
                            || idesc.kind == 12
                            || idesc.kind == 5) {

                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.BOURSE) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.bOneShot) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.DUNGEON_ITEMS) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.dungeonAutoEquip > 0) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.HERO_EQUIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.kind == 21 || it.desc.id == 187) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (mode == ItemGridMode.CARAVAN) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.altMax > 0 || it.desc.id == 100) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

            	return null;

            } else if (mode == ItemGridMode.AIRSHIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.id == 1 || isOnAirshipRoute(it.desc.id)) {
                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (shopMode) {

                int i = 0;

                // add empty sell item
                if (mode == ItemGridMode.SHOP_SELL && !inventory.isItemExist(1)) {
                    if (i == position)
                        return sellItem;
                    ++i;
                }

                // shop
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    // && binds tighter than ||, so the altLevel 224 exclusion applies only to the
                    // baseMax/altPrice/rangeEnd group. With techUnlocked, ids 110 and 224 are
                    // always listed.
                    if ((idesc.baseMax > 0
                            || idesc.altPrice > 0
                            || idesc.rangeEnd > 0)
                            && idesc.altLevel != 224

                            || (techUnlocked && Util.isOneOf(idesc.id, 110, 224))) {

                        if (i == position)
                            return it;
                        ++i;
                    }
                }

                return null;

            } else if (dungeonLoot) {

                int i = 0;
                // dungeon items first, then the rest
                for (int dg = 0; dg < 2; ++dg) {
                    for (Guild.Item it : inventory.items) {

                        boolean iIsDng = it.desc.dungeonAutoEquip > 0 || it.desc.kind == 19;
                        if (iIsDng == (dg == 0)) {

                            if (i == position)
                                return it;
                            ++i;
                        }
                    }
                }

                return null;
            } else
                return inventory.items.get(position);
        }
        
        private int countItems() {
            
            if (mode == ItemGridMode.EXPED) {
                
                int i = 0;
                for (Guild.Item it : inventory.items) {
                    Guild.ITM_DESC idesc = it.desc;

                    if (idesc.id == 1 || idesc.id == 40
                            || idesc.kind == 11
                            || idesc.kind == 12
                            || idesc.kind == 5)
                        ++i;
                }
                
                return i;
            } else if (mode == ItemGridMode.BOURSE) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.bOneShot)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.DUNGEON_ITEMS) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.dungeonAutoEquip > 0)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.HERO_EQUIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.kind == 21 || it.desc.id == 187)
                        ++i;
                }

                return i;

            } else if (mode == ItemGridMode.CARAVAN) {
                
                int i = 0;
                for (Guild.Item it : inventory.items) {

                    if (it.desc.altMax > 0 || it.desc.id == 100)
                        ++i;
                }

                return i;
                
            } else if (mode == ItemGridMode.AIRSHIP) {

                int i = 0;
                for (Guild.Item it : inventory.items) {
                    if (it.desc.id == 1 || isOnAirshipRoute(it.desc.id))
                        ++i;
                }

                return i;

            } else if (shopMode) {
                
                int i = 0;

                // sales purpose
                if (mode == ItemGridMode.SHOP_SELL && !inventory.isItemExist(1))
                    ++i;

                for (Guild.Item it : inventory.items) {

                    Guild.ITM_DESC idesc = it.desc;
                    // Same predicate as getItemAt's shop branch, with the same precedence, so the
                    // count matches the items returned.
                    if ((idesc.baseMax > 0
                            || idesc.altPrice > 0
                            || idesc.rangeEnd > 0)
                            && (idesc.altLevel != 224)

                            || (techUnlocked && Util.isOneOf(idesc.id, 110, 224))) {

                        ++i;
                    }
                }

                return i;
            } else
                return inventory.items.size();
        }

        /**
         * Only cities that are neither completed nor waiting on a quest count. An item matches if
         * it is the city's itemId or its costA.
         */
        private boolean isOnAirshipRoute(int itemId) {

            for (Guild.AirshipCity city : Guild.inst.airshipCities) {

                if (!city.isCompleted() && !city.isQuestPending()) {
                    if (itemId == city.itemId || itemId == city.costA)
                        return true;
                }
            }

            return false;
        }

        private void startAnimation() {

            boolean lowSystem = UApp.app.getPrefInt("ANIMATION", 4) < 4;
            // An ANIMATION preference below 4 leaves animEndTime at 0, so getView never animates.
            // Otherwise, views bound within the next 200 ms get an appear animation.
            animEndTime = lowSystem ? 0 : System.currentTimeMillis() + 200;
        }

        private void loadArtifacts() {

            if (mode != ItemGridMode.ARTIFACTS && mode != ItemGridMode.CRAFTIFACTS)
                return;
            
            // Cleared first so repeated calls do not add duplicates.
            inventory.clear();
            // CRAFTIFACTS lists kind 14 descriptors and ARTIFACTS lists kind 13. Only those with
            // an artifact attached get one item each.
            int matKind = mode == ItemGridMode.CRAFTIFACTS ? 14 : 13;

            for (Guild.ITM_DESC idesc : Guild.itemDescs) {
                if (idesc.kind != matKind)
                    continue;

                if (idesc.artifact != null)
                    inventory.createItem(idesc.id, 1);
            }
        }

        /**
         * This restarts the 200 ms animation window but does not refresh the grid itself.
         */
        public void setHighlightId(int itemId) {
            highlightId = itemId;
            startAnimation();
        }

        void setBlinkSuppressed(boolean blinkSuppressed) {
            this.blinkSuppressed = blinkSuppressed;
        }

        /**
         * Changes which items are enabled in CARAVAN mode, so the views are rebound.
         */
        public void setCaravanCity(Guild.CaravanCity city) {
            this.caravanCity = city;
            notifyDataSetChanged();
        }

        // dungeon hero used to filter items
        DungeonData.Hero dungeonFilter;
        /**
         * The hero changes equip limits and locked items in DUNGEON_ITEMS mode, so the views are
         * rebound.
         */
        public void setDungeonFilter(DungeonData.Hero hero) {
            this.dungeonFilter = hero;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return countItems();
        }

        @Override
        public Object getItem(int i) {

            // Items are not exposed here. Each cell carries its Guild.Item as the view tag
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int gridPosition, View convertView, ViewGroup parent) {

            // Positions at or past the current count are mapped to slot 0. This keeps getItemAt
            // from indexing past the filtered list when the count shrinks before the grid has
            // re-laid out.
            int cnt = getCount();
            if (gridPosition >= cnt)
                gridPosition = 0; // redirect to the first toolbar item

            ToolbarItem item = null;
            if (convertView == null) {

                convertView = item = new ToolbarItem(context);

                // prepare layout params
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                item.setIconSize(itemPadding, 0);
                // This centres the icon horizontally. For example, itemWidth 80 and icon size 48
                // give an offset of 16.
                item.setOfsLeft((itemWidth - itemPadding) / 2);

                // The label argument is 1 for DUNGEON_ITEMS, 0 when counts are shown, and -1
                // otherwise.
                styleToolbarItemLayout(context, item, density, priceMode || mode == ItemGridMode.DUNGEON_ITEMS,
                        false, mode == ItemGridMode.DUNGEON_ITEMS ? 1 : showCount ? 0 : -1,
                        mode == ItemGridMode.ARTIFACTS || mode == ItemGridMode.CRAFTIFACTS, false, true);

            } else
                (item = (ToolbarItem)convertView).jumpDrawablesToCurrentState();

            // getItemAt and countItems must use the same filter for each mode. Otherwise getCount
            // and the item shown at a position disagree.
            Guild.Item it = getItemAt(gridPosition);

            // looted items have animation
            if ((mode == ItemGridMode.LOOT || highlightId == it.desc.id) && animEndTime > System.currentTimeMillis()) {

                // Only LOOT cells or the highlighted item animate, and only while inside the
                // window set by startAnimation.
                int slotNum = gridPosition;

                // in dungeon loot the dungeon items come first and are not animated
                if (!dungeonLoot || slotNum >= dungeonCount) {

                    // The stagger starts at slot 1 for the first animated cell. With dungeonCount
                    // 3, position 5 gets slot 3 and a delay of 420 ms. In plain loot, position 0
                    // gets slot 1 and 140 ms. A highlighted item always uses slot 1.
                    if (dungeonLoot)
                        slotNum = gridPosition + 1 - dungeonCount;
                    else if (mode == ItemGridMode.LOOT)
                        slotNum = gridPosition + 1;
                    else
                        slotNum = 1;

                    float delay = slotNum * (int)140;
                    item.startAppearAnimation(gridPosition, (int)delay);
                }
            }

            item.setImageResource(it.desc.icoId);

            if (mode == ItemGridMode.DUNGEON_ITEMS) {

                final int ct = it.getCount();
                item.setLabel(0, String.valueOf(ct));
                // Without a hero filter, the limit is the descriptor's dungeonAutoEquip.
                int max = dungeonFilter != null ? dungeonFilter.getEquipLimit(it.desc, inventory) : it.desc.dungeonAutoEquip;
                // The shown cost is capped at the limit. For example, a count of 5 with a limit of
                // 3 shows 3 of 3, coloured as full.
                final int cost = Math.min(ct, max);
                item.setLabel(1, String.valueOf(cost));
                item.setLabelProgress(1, cost, max);
                item.setLabelColor(1, cost >= max ? 0xff184818 : 0xff181818, true);

                // Items the filter hero has locked are multiply-tinted and get the blocked
                // overlay. Otherwise the overlay and tint are reset, which recycled cells need.
                boolean dim = dungeonFilter != null && dungeonFilter.lockedItems.contains(it.desc.id);
                if (dim)
                    item.setOverlayBounds(0.6f, 0.45f, 0.4f);

                item.setOverlay(dim ? DrawableRes.icDungeonBlocked : 0, null);
                item.setColorFilter(dim ? Guild.TINT_MULTIPLY : null);

            } else if (mode == ItemGridMode.ARTIFACTS || mode == ItemGridMode.CRAFTIFACTS) {

                boolean art = Guild.inst.isArtifactUnlocked(it.desc.artifact.id);
                // The tint index is level minus 1, clamped to 0..3. Level 1 or lower uses the
                // first filter and level 4 or above uses the last. Unlocked artifacts get no tint.
                PorterDuffColorFilter pdcf = art ? null :
                        artifactFilters[Util.clamp(it.desc.artifact.level - 1, 0, artifactFilters.length - 1)];
                item.setColorFilter(pdcf);

                // In CRAFTIFACTS, only locked craftable artifacts use the artifact lock overlay.
                // Other locked ones get the craftifact lock, placed with its own bounds.
                boolean crunlock = !art && mode == ItemGridMode.CRAFTIFACTS && it.desc.artifact.isCraftable();
                if (mode == ItemGridMode.ARTIFACTS || crunlock) {
                    item.setOverlay(art ? 0 : DrawableRes.icArtifactLocked, pdcf);
                    if (!art)
                        item.setOverlayBounds(0f, 0f, 0f);
                } else {

                    item.setOverlay(art ? 0 : DrawableRes.icCraftifactLocked, null);
                    if (!art)
                        item.setOverlayBounds(.5f, .48f, .58f);
                }

                
            } else {
                
                // priceMode text uses different color, we have extra priceMode icon on it
                final int ct = it.getCount();
                // In price modes the same colours are used with alpha 0xb0 instead of 0xff.
                int col = 0xff181818;
                if (priceMode)
                col = 0xb0181818;

                if (showCount) {
                int ourCount = Guild.inst.getStoredCount(it.desc.id);
                int reqCount = Guild.inst.getRequiredCount(it.desc);
                    if (ourCount >= reqCount) {
                        col = 0xff581818;
                        if (priceMode)
                            col = 0xb0581818;
                    } else if (ourCount >= reqCount * 90 / 100) {
                        col = 0xff441818;
                        if (priceMode)
                            col = 0xb0441818;
                    }

                    // draw require progress
                    item.setLabelProgress(0, ourCount, reqCount);
                } else {
                    // Without counts, only new loot items get a distinct colour.
                    if (mode == ItemGridMode.LOOT && it.isNew) {

                        // show with different color
                        col = 0xff701818;
                    }
                }

                item.setLabelColor(0, col, true);
                item.setLabel(0, String.valueOf(ct));

                if (priceMode) {

                    int maxLevel;
                    int price = 0;
                    boolean enabled;
                    if (shopMode) {

                        maxLevel = it.desc.getMaxLevel(mode == ItemGridMode.SHOP_SELL);
                        price = it.desc.getCost(mode == ItemGridMode.SHOP_SELL);
                        // A shop item is enabled only with a non-zero maxLevel and a positive
                        // price.
                        enabled = maxLevel != 0 && price > 0;

                        // Exception: with the tech unlocked and item 110 present in the shop, item
                        // 224 can be bought once its count reaches item 110's altPrice.
                        if (!enabled && techUnlocked && it.desc.id == 224 && mode == ItemGridMode.SHOP_BUY
                                && Guild.inst.shopItems.isItemExist(110)) {

                            enabled = it.getCount() >= Guild.itmDescMap.get(110).altPrice;
                        }

                    } else {

                        price = it.desc.altMax;
                        enabled = caravanCity != null && caravanCity.acceptsItem(it.desc.id);
                        // For caravans, 100 is the maxLevel value, and below it is used as an item
                        // id.
                        maxLevel = 100;

                    }

                    item.setEnabled(enabled);
                    item.setLabelColor(1, enabled ? 0xff181818 : 0xb0181818, true);

                    if (enabled && price > 0) {
                        // display price and currency icon
                        item.setLabel(1, String.valueOf(price));

                        // maxLevel doubles as the item id whose icon is shown next to the price. A
                        // missing descriptor shows no icon.
                        Guild.ITM_DESC curDesc = Guild.itmDescMap.get(maxLevel);
                        item.setLabelIcon(1, curDesc == null ? 0 : curDesc.icoId);
                    } else {
                        // display placeholder info instead of price
                        item.setLabel(1, "-");
                        item.setLabelIcon(1, 0);
                    }

                } else if (mode == ItemGridMode.CAULDRON)
                    item.setEnabled(it.desc.childWidth > 0);
                else if (mode == ItemGridMode.EXPED) {

                    if (it.desc.kind == 5) {
                        item.setEnabled(true);

                        // Item 47 is transparent only if there is no active quest or the quest
                        // item can be used. Item 46 is transparent only if workers are maxed or
                        // none are idle.
                        item.setTransparent((Guild.inst.activeQuest == null
                                || it.desc.id != 47
                                || Guild.inst.canUseQuestItem())
                                && (it.desc.id != 46
                                || Guild.inst.hasMaxWorkers() || !Guild.inst.hasIdleWorkers()));

                    } else {

                        item.setEnabled(it.desc.kind == 11
                                || it.desc.kind == 12);
                        item.setTransparent(false);
                    }

                    // Blinking only happens before the first expedition with no active quest. It
                    // applies to item 50, or to item 53 with at least 10 in stock while item 50 is
                    // absent.
                    boolean blink = !blinkSuppressed && Guild.inst.stats.expeditions == 0
                            && Guild.inst.activeQuest == null
                            && (it.desc.id == 50
                            || (it.desc.id == 53
                            && ct >= 10 && !inventory.isItemExist(50)));

                    item.setBlinking(blink, false);
                    if (blink) {
                        item.setBlinkColorFilter(expedFilter);
                        item.setBlinkPattern2(true);
                    }
                } else if (mode == ItemGridMode.HERO_EQUIP) {

                    if (it.desc.id == 187)
                        item.setTransparent(!Guild.inst.canHeroUseMandraCola(false));
                    else
                        item.setTransparent(false);
                }
		    }
			
			// bind item/cell
			item.setTag(it);

            // we have custom click handler
            item.setOnClickListener(clickListener);
            // A recycled cell keeps whatever long-click listener it had when this one is null.
            if (longClickListener != null)
                item.setOnLongClickListener(longClickListener);

			return convertView;
        }
    }

}
