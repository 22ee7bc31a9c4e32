/*
 * Click handler shared by the pet list rows and the guild screen's buttons, where the position
 * given at construction chooses the action. When built with a GuildScreen, clicks go to
 * onScreenClick, which flips stored settings, scrolls or refreshes the screen, or opens class and
 * confirmation dialogs. Otherwise the tapped view's tag must be a BuildingRef, and the owning
 * PetListAdapter supplies the context, guild screen, dialog and selected pet. The row actions
 * rename, sell, select, morph, pick a buff, learn or use an item on a pet. Most of them build a
 * dialog or popup whose buttons get further listeners, and those listeners receive this object or
 * callbacks wrapping it.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.LimitedLinearLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GuildClickListener implements View.OnClickListener {

    /**
     * Selects the action in onClick or onScreenClick; values outside the handled cases fall to the
     * default branch, which renames for rows and does nothing for the screen.
     */
    public final int position;
    /**
     * Row mode only: supplies the context, the drawHelper screen, the dialog, the container,
     * selectedPet and the flags read by each case.
     */
    public final PetListAdapter owner;
    /** Set for the guild screen's buttons (HttpTask 1); a pet row's listener has an owner instead. */
    public final GuildScreen screen;

    /**
     * Row-mode constructor; screen stays null, which is what routes onClick into the pet switch.
     */
    public GuildClickListener(PetListAdapter owner, int position) {
        this.position = position;
        this.owner = owner;
        this.screen = null;
    }

    /**
     * Screen-mode constructor; owner stays null, so every click goes to onScreenClick.
     */
    public GuildClickListener(GuildScreen screen, int position) {
        this.position = position;
        this.owner = null;
        this.screen = screen;
    }

    @Override
    public final void onClick(View v) {
        // Screen mode is checked first because the row cases dereference owner, which is null
        // here.
        if (screen != null) {
            onScreenClick(v);
            return;
        }
        switch (position) {
            // Any position not listed below, such as 7 or -1, opens the rename dialog for the
            // tagged pet, after the guild screen confirms that the owner's dialog may take input.
            default:
                if (!owner.drawHelper.isInteractionAllowed(owner.dialog, true)) return;
                Object obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    BuildingRef pet = (BuildingRef) obj;
                    // No FamiliarGroup is passed; TaskRunnable2 mode 6 wraps this listener as the
                    // callback.
                    GuildScreen.showNameDialog(owner.context, (FamiliarGroup) null, pet, new TaskRunnable2(6, this));
                }
                break;
            case 1:
                //sell pet
                GuildScreen g = owner.drawHelper;
                if (!g.isInteractionAllowed(owner.dialog, true)) return;
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    BuildingRef pet2 = (BuildingRef) obj;
                    BaseActivity activity = owner.context;
                    TaskRunnable2 onSold = new TaskRunnable2(3, this);
                    BoardState bs = BoardState.instance;
                    // The sell dialog opens only when canSell accepts the pet; otherwise the tap
                    // does nothing.
                    if (bs.canSell(pet2, true)) {
                        int price = BoardState.levelCost(pet2);
                        // Item id 1 is the currency the pet sells for; its sortOrder is used as
                        // the drawable shown next to the price.
                        Item2 currency = (Item2) BoardState.itemsById.get(1);
                        // Integer division: with free space 250 and price 100 the result is 2, so
                        // selling is allowed; with free space 80 it is 0, and the dialog is marked
                        // as having no space.
                        boolean noSpace = bs.getFreeSpace(1) / price <= 0;
                        Dialog dialog = new Dialog(activity);
                        CustomDialog.setupWindow(dialog, true, true);
                        // The buy dialog layout is reused with name, description, count and slider
                        // hidden, and with both the title and OK set to the sell text.
                        View root = ((LayoutInflater) activity.getSystemService("layout_inflater"))
                                .inflate(R.layout.guild_dlg_buy2, null);
                        UApp.applyStyle(root, false);
                        BaseActivity.enableSoundFxReqByPref(root);
                        UApp.configureView(root, true);
                        ((TextView) root.findViewById(R.id.tvName)).setVisibility(View.GONE);
                        ((TextView) root.findViewById(R.id.tvDesc)).setVisibility(View.GONE);
                        TextView btnOk = (TextView) root.findViewById(R.id.btnOk);
                        TextView btnCancel = (TextView) root.findViewById(R.id.btnCancel);
                        String sell = activity.getString(R.string.sell);
                        ((TextView) root.findViewById(R.id.tvBuy)).setText(sell);
                        btnOk.setText(sell);
                        ((TextView) root.findViewById(R.id.tvCount)).setVisibility(View.GONE);
                        ToolbarItem item = (ToolbarItem) root.findViewById(R.id.itm);
                        TextView tvPrice = (TextView) root.findViewById(R.id.tvPrice);
                        tvPrice.setCompoundDrawablesWithIntrinsicBounds(currency.sortOrder, 0, 0, 0);
                        tvPrice.setText(String.valueOf(price));
                        // One density-scaled pixel of padding around the pet icon.
                        item.setPadding((int) (g.density * 1.0F));
                        // The sprite comes from the shared bitmap cache, keyed by the pet's active
                        // template.
                        item.setImageBitmap(DungameView.sharedBitmapCache.get(pet2.activeTemplate.spriteId, null));
                        PageDungeon.setPetRankIcon(item, pet2);
                        item.setClickable(false);
                        TextView tvNoSpace = (TextView) root.findViewById(R.id.tvNoSpace);
                        tvNoSpace.setVisibility(noSpace ? View.VISIBLE : View.GONE);
                        // Without space the price turns dark red, the warning shows and OK is
                        // disabled, which leaves only Cancel.
                        if (noSpace)
                            tvPrice.setTextColor(activity.getResources().getColor(R.color.dark_red_text));
                        root.findViewById(R.id.sliderHolder).setVisibility(View.GONE);
                        if (!noSpace) {
                            // Each dialog gets its own click counter, which is shared with
                            // SellClickListener along with the views, price, pet and onSold
                            // callback; the coin sound is loaded only when selling is possible.
                            AtomicInteger clicks = new AtomicInteger(0);
                            g.loadSound(R.raw.coins2, false);
                            btnOk.setOnClickListener(new SellClickListener(clicks, tvNoSpace, btnOk, btnCancel, dialog,
                                    price, pet2, onSold, g));
                        } else {
                            btnOk.setEnabled(false);
                        }
                        // Cancel closes the dialog through DismissListener2 mode 6.
                        btnCancel.setOnClickListener(new DismissListener2(dialog, 6));
                        // onDialogOpened is called before show, and DismissHandler mode 2 runs
                        // whenever the dialog is dismissed.
                        UApp.instance.onDialogOpened(activity);
                        dialog.setOnDismissListener(new DismissHandler(2));
                        dialog.setContentView(root);
                        dialog.show();
                    }
                }
                break;
            case 2:
                //expand/collapse pet
                obj = v.getTag();
                if (obj instanceof BuildingRef) {
                    BuildingRef pet = (BuildingRef) obj;
                    // Tapping the selected pet again clears the selection and tapping another pet
                    // moves it there; the adapter then redraws every row.
                    owner.selectedPet = owner.selectedPet == pet ? null : pet;
                    owner.notifyDataSetChanged();
                }
                break;
            case 3:
                //morph pets
                if (owner.selectedPet == null) return;
                // Morph needs a selected pet as the source; the tapped pet supplies the template
                // to morph into.
                if (!owner.drawHelper.isInteractionAllowed(owner.dialog, true)) return;
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    BuildingRef pet = (BuildingRef) obj;
                    // The list is refreshed even when the dialog below does not open.
                    owner.notifyDataSetChanged();
                    BaseActivity activity = owner.context;
                    GuildScreen screen = owner.drawHelper;
                    BuildingRef selected = owner.selectedPet;
                    TaskRunnable2 onMorphed = new TaskRunnable2(4, this);
                    PorterDuffColorFilter filter = BestiaryDialogs.colorFilter;
                    // The dialog opens only while BoardState has no activeDialog.
                    if (BoardState.instance.activeDialog == null) {
                        Dialog dialog = new Dialog(activity);
                        CustomDialog.setupWindow(dialog, true, true);
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
                        LimitedLinearLayout layout = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_bestiary,
                                null);
                        CustomDialog.applyMaxSize(activity, layout);
                        UApp.applyStyle(layout, false);
                        BaseActivity.enableSoundFxReqByPref(layout);
                        CorrectListView listView = (CorrectListView) layout.findViewById(R.id.list);

                        //preview of the morph result
                        BuildingRef result = new BuildingRef(selected.template.kind, selected.id, selected.rank);
                        // The preview keeps the selected pet's kind, id, rank, both stat sets,
                        // level, flags, pool, timer and effect, and takes only the tapped pet's
                        // active template.
                        result.activeTemplate = pet.activeTemplate;
                        Stats from = selected.stats;
                        Stats to = result.stats;
                        to.hp = from.hp;
                        to.damage = from.damage;
                        to.defense = from.defense;
                        to.speed = from.speed;
                        to.luck = from.luck;
                        from = selected.derivedStats;
                        to = result.derivedStats;
                        to.hp = from.hp;
                        to.damage = from.damage;
                        to.defense = from.defense;
                        to.speed = from.speed;
                        to.luck = from.luck;
                        result.level = selected.level;
                        result.flags = selected.flags;
                        result.pool.setEncoded(selected.pool.getDecoded());
                        result.timer = selected.timer;
                        result.effect = selected.effect;
                        // The selected pet's name is kept unless Utils.isEmpty holds for it and
                        // not for the tapped pet's name.
                        result.name = (Utils.isEmpty(selected.name) && !Utils.isEmpty(pet.name) ? pet : selected).name;
                        ArrayList pets = new ArrayList<>();
                        pets.add(result);
                        // A one-item PetListAdapter shows the preview inside the dialog and shares
                        // the owner's sprite loader.
                        listView.setAdapter(new PetListAdapter(activity, screen, listView, owner.spriteLoader, null,
                                false, true, pets, dialog, layout, null));

                        layout.findViewById(R.id.morphHolderTop).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.morphHolderBottom).setVisibility(View.VISIBLE);
                        ToolbarItem morphFrom = (ToolbarItem) layout.findViewById(R.id.petMorphA);
                        ToolbarItem morphTo = (ToolbarItem) layout.findViewById(R.id.petMorphB);
                        int padding = (int) (screen.density * 3.0F);
                        morphFrom.setPadding(padding);
                        morphTo.setPadding(padding);
                        morphFrom.setClickable(false);
                        morphTo.setClickable(false);
                        BitmapCache cache = DungameView.sharedBitmapCache;
                        // The left icon shows the selected pet's current sprite and the right icon
                        // shows the tapped pet's.
                        morphFrom.setImageBitmap(cache.get(selected.activeTemplate.spriteId, null));
                        morphTo.setImageBitmap(cache.get(pet.activeTemplate.spriteId, null));

                        ViewGroup costHolder = (ViewGroup) layout.findViewById(R.id.costHolder);
                        CostClickListener costClick = new CostClickListener(activity, layout, 0);
                        // One cost view per morph cost, each tagged with its item type so that
                        // CostClickListener can tell which was tapped.
                        for (ResourceAmount cost : BoardState.morphCosts) {
                            int have = BoardState.instance.inventory.count(cost.itemId);
                            boolean enough = have >= cost.getCount();
                            Item2 type = (Item2) BoardState.itemsById.get(cost.itemId);
                            int amount = cost.getCount();
                            // -1 replaces the owned count when the cost is covered: for a cost of
                            // 5, owning 3 passes 3 with the lacking flag, while owning 7 passes -1
                            // without it.
                            if (enough) {
                                have = -1;
                            }
                            View costView = GuildScreen.addCostView(activity, inflater, costHolder, type.sortOrder, amount,
                                    have, false, !enough);
                            costView.setTag(type);
                            costView.setOnClickListener(costClick);
                        }

                        View btnMorph = layout.findViewById(R.id.btnMorph);
                        // canMorph decides whether the button works; when it refuses, the dialog
                        // still shows the preview and costs, with the button disabled.
                        if (BoardState.instance.canMorph(selected, pet, true)) {
                            screen.loadSound(R.raw.cauldron, false);
                            // MultiClickListener mode 0 gets the dialog, both pets, the screen and
                            // onMorphed, which is TaskRunnable2 mode 4.
                            btnMorph.setOnClickListener(new MultiClickListener(dialog, selected, pet, screen, onMorphed, 0));
                        } else {
                            btnMorph.setEnabled(false);
                        }
                        dialog.setContentView(layout);
                        dialog.show();
                    }
                }
                break;
            case 4:
                //pet status and buff picker
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    BuildingRef pet = (BuildingRef) obj;
                    BaseActivity activity = owner.context;
                    BoardState bs = BoardState.instance;
                    BaseLevel expedition = bs.activeDialog;
                    boolean inExpedition = expedition != null;
                    // During an expedition the buff items come from the expedition player's items,
                    // otherwise from the board inventory.
                    Inventory inv = inExpedition ? expedition.player.items : bs.inventory;

                    ArrayList entries = (ArrayList) inv.entries;
                    int size = entries.size();
                    boolean hasFood = false;
                    // Stops at the first entry whose item category passes Utils.inRange with 28
                    // and 30.
                    for (int n = 0; n < size; n++) {
                        if (Utils.inRange(((ItemEntry) entries.get(n)).item.category, 28, 30)) {
                            hasFood = true;
                            break;
                        }
                    }

                    boolean showInfo = pet.timer > 0;
                    // Buffs need a timer of at most 5, food, the pet's tile in view and, during an
                    // expedition, an active expedition. With timer 3 and food both parts show,
                    // with timer 8 only the info shows, and with timer 0 only the buffs show.
                    boolean showBuffs = pet.timer <= 5 && hasFood && BoardState.instance.isTileInView(pet)
                            && (!inExpedition || BoardState.instance.activeDialog.isActive());
                    // With neither part there is nothing to show, so no popup opens.
                    if (!showInfo && !showBuffs) return;

                    // Open popups are dismissed before the double-tap check below.
                    activity.dismissPopups();
                    //a second tap on the same pet right after closing its popup just closes it
                    if (GuildScreen.lastPopupPet == pet && GuildScreen.lastPopupTime + 1000L > System.currentTimeMillis()) {
                        GuildScreen.lastPopupPet = null;
                        return;
                    }
                    // Remembered so the check above can recognise the next tap; lastPopupTime is
                    // read there but not written here.
                    GuildScreen.lastPopupPet = pet;

                    LinearLayout root = (LinearLayout) ((LayoutInflater) activity.getSystemService("layout_inflater"))
                            .inflate(R.layout.guild_popup_buff_picker, null);
                    LinearLayout infoHolder = (LinearLayout) root.findViewById(R.id.buffInfoHolder);
                    LinearLayout buffsHolder = (LinearLayout) root.findViewById(R.id.buffsHolder);
                    TextView warning = (TextView) root.findViewById(R.id.tvTimeRemainWarning);
                    infoHolder.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                    buffsHolder.setVisibility(showBuffs ? View.VISIBLE : View.GONE);
                    warning.setVisibility(View.GONE);
                    // Density converts the dp sizes used for the bonus lines.
                    float density = activity.getResources().getDisplayMetrics().density;

                    if (showInfo) {
                        ProgrBarrel barrel = (ProgrBarrel) root.findViewById(R.id.progrBuff);
                        TextView tvTimeRemain = (TextView) root.findViewById(R.id.tvTimeRemain);
                        Item2 buff = pet.effect;
                        int timer = pet.timer;
                        // The fill is the timer over the buff's satiety, clamped to 0–1: timer 6
                        // with satiety 12 gives 0.5.
                        barrel.setResourceAndProgress(buff.sortOrder,
                                timer > 0 ? Utils.clamp((float) timer / buff.satiety, 0.0F, 1.0F) : 0.0F);
                        SpannableStringBuilder sb = new SpannableStringBuilder();
                        sb.append(activity.getString(R.string.satiety) + UApp.separator(true));
                        SpanTextUtils.appendBoldText(sb, String.valueOf(pet.timer));
                        // Bonus lines are added only when hasBuffEffect accepts the timer and
                        // effect, with 24 dp icons and a 2 dp gap, and are shrunk to 85% with
                        // exclusive span bounds (flag 33).
                        if (BuildingRef.hasBuffEffect(pet.timer, pet.effect)) {
                            int start = sb.length();
                            Item2.appendBonusLines(pet.effect, activity, sb, (int) (24.0F * density),
                                    (int) (2.0F * density));
                            sb.setSpan(new RelativeSizeSpan(0.85F), start, sb.length(), 33);
                        }
                        tvTimeRemain.setText(sb);
                    }

                    if (showBuffs) {
                        int itemWidth = (int) activity.getResources().getDimension(R.dimen.guild_inv_itm_square);
                        int itemHeight = (int) activity.getResources().getDimension(R.dimen.guild_inv_itm_h);
                        ArrayList items = (ArrayList) inv.entries;
                        int count = items.size();
                        for (int n = 0; n < count; n++) {
                            ItemEntry entry = (ItemEntry) items.get(n);
                            Item2 type = entry.item;
                            // One toolbar item per food entry, using the same category test as
                            // hasFood, showing its count on bar 1 and its satiety bonus on bar 0.
                            if (Utils.inRange(type.category, 28, 30)) {
                                ToolbarItem item = new ToolbarItem(activity);
                                item.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
                                GuildScreen.styleToolbarItem(activity, item, density, true, true, -1, false, false, false);
                                item.setImageResource(type.sortOrder);
                                item.setBarText(1, String.valueOf(entry.getCount()));
                                item.setBarText(0, "+" + String.valueOf(type.satiety));
                                // The Item2 tag marks these children for the click listener that
                                // is attached after the popup exists.
                                item.setTag(type);
                                buffsHolder.addView(item);
                            }
                        }
                    }

                    // The popup is created before the buff listeners because BuffClickListener
                    // receives it.
                    PopupWindow popup = GuildScreen.showPopup(activity, v, owner.container, true, root, null, 0);
                    if (showBuffs) {
                        BuffClickListener onBuff = new BuffClickListener(popup, pet, owner.actionListener, 8);
                        for (int n = 0; n < buffsHolder.getChildCount(); n++) {
                            View child = buffsHolder.getChildAt(n);
                            if (child.getTag() instanceof Item2) {
                                child.setOnClickListener(onBuff);
                            }
                        }
                    } else {
                        // Info-only popups close on touch instead.
                        root.setOnTouchListener(new DismissTouchListener(popup, 1));
                    }
                    // PopupDismissListener mode 0 runs with the activity on every dismissal.
                    popup.setOnDismissListener(new PopupDismissListener(0, activity));
                }
                break;
            case 5:
                //learn pets
                final boolean excludeInventory = owner.excludeInventory;
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    final BuildingRef pet = (BuildingRef) obj;
                    BoardState bs = BoardState.instance;
                    // Requires the pet's tile in view and, when the adapter excludes the
                    // inventory, an active expedition.
                    if (!bs.isTileInView(pet) ||
                            excludeInventory && !bs.activeDialog.isActive()) return;

                    // excludeInventory picks the expedition player's items over the board
                    // inventory.
                    final Inventory inv = excludeInventory ?
                            bs.activeDialog.player.items : bs.inventory;
                    // Whether item 117 is held is passed to the tip, which is shown either way.
                    final boolean isLearn = inv.has(117);

                    // DispatchRunnable2 mode 0 gets this listener, the chosen inventory and the
                    // pet.
                    GuildScreen.showPetRankTip(owner.context, v, owner.container, (Item2) BoardState.itemsById.get(117),
                            R.string.learn, isLearn, false, null, new DispatchRunnable2(this, inv, pet, 0));
                }
                break;
            case 6:
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    final BuildingRef pet = (BuildingRef) obj;
                    BoardState bs = BoardState.instance;
                    // Every condition must hold: an active expedition, the pet in view,
                    // excludeInventory set and item 270 among the expedition player's items.
                    if (bs.activeDialog == null || !bs.isTileInView(pet) ||
                            !owner.excludeInventory || !bs.activeDialog.isActive() ||
                            !bs.activeDialog.player.items.has(270)) return;

                    // The pet's position among the group's companions selects its hand slot in the
                    // expedition's TileMap.
                    int idx = owner.familiarGroup.companions.indexOf(pet);
                    final InventorySlot slot = ((TileMap) bs.activeDialog).handSlots[idx];
                    // Returns when the slot is missing, already holds an actor, or the pet's timer
                    // is not positive.
                    if (slot == null || slot.actor != null || pet.timer <= 0) return;

                    int exp = slot.hp;
                    // Derived stats are recomputed before their hp is read below.
                    pet.updateDerived(true);

                    // Integer halving: derived hp 41 gives 20, so slot hp 21 blocks the tip while
                    // count is non-zero, and slot hp 20 or a count of 0 lets it through.
                    if (exp > pet.derivedStats.hp / 2 && slot.count != 0) return;

                    // DispatchRunnable2 mode 1 gets this listener, the slot and the pet; the
                    // familiar group is also passed to the tip.
                    GuildScreen.showPetRankTip(owner.context, v, owner.container, (Item2) BoardState.itemsById.get(270),
                            R.string.to_use, true, true, owner.familiarGroup, new DispatchRunnable2(this, slot, pet, 1));
                }
                break;
            case 0:
                //show the familiars hint once before running the action
                if (!owner.drawHelper.isInteractionAllowed(owner.dialog, true)) return;
                obj = v.getTag();

                if (obj instanceof BuildingRef) {
                    BuildingRef pet = (BuildingRef) obj;
                    // The action is built up front so that it can run either directly or after the
                    // hint.
                    final SequentialExecutorWorker onOk = new SequentialExecutorWorker(2, this, pet, false);
                    // The hint flag is only read here; when it is unset, onOk runs from
                    // DismissActionListener after the hint dialog closes.
                    if (!UApp.instance.getPrefBool("HINT_FAMILIARS_SHOWN", false)) {
                        SpannableStringBuilder ss = new SpannableStringBuilder(owner.context.getString(R.string.familiars_hints_all));
                        SpanTextUtils.applyMarkup(owner.context, ss);
                        CustomDialog.showDecoratedDialog(owner.context, ss, false, null, false,
                                true, false, 0, null, false, R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar").setOnDismissListener(new DismissActionListener(0, onOk));
                    } else
                        onOk.run();
                }
                break;
        }
    }

    /**
     * The guild screen's buttons (HttpTask case 1): 0 learn skills, 1 info, 2 leave the guild,
     * 5 and 6 the mosaic arrows, 7 a mosaic, 8 fold the level header, 9 the map card, 14 the header
     * (fold the shortcuts), 15 back, 16 change class.
     */
    private void onScreenClick(View v) {
        GuildScreen s = screen;
        CloudSyncActivity activity = s.activity;
        // Every button is ignored while the activity is missing or isClickAllowed refuses this
        // listener.
        if (activity == null || !s.isClickAllowed(this, true)) {
            return;
        }
        switch (position) {
            // Positions 0 and 16 open the same classes dialog: 0 over the boosters with
            // TaskRunnable2 mode 24, and 16 over advancedSkills with SwitchRunnable mode 0.
            case 0:
                new ComponentHolder().showClassesDialog(activity, s.boardState.boosters, s,
                        new TaskRunnable2(24, new GuildHolder(s)));
                break;
            case 1: {
                SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.guild_info));
                SpanTextUtils.applyMarkup(activity, ssb);
                CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0, null, false,
                        R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
                break;
            }
            case 2:
                // TaskRunnable2 mode 25 is handed to the yes/no dialog rather than run here.
                GuildScreen.showYesNoDialog(activity, activity.getString(R.string.leave_guild_confirm), 0, true,
                        new TaskRunnable2(25, new GuildHolder(s)));
                break;
            case 5:
                // The arrows scroll the mosaic one step back or forward.
                s.scrollMosaic(-1);
                break;
            case 6:
                s.scrollMosaic(1);
                break;
            case 7:
                s.refresh(true, false, true, false);
                break;
            case 8: {
                // Flips the stored value: a stored false becomes true, so the expand icon shows
                // and the title hides, and tapping again restores both.
                boolean collapse = !UApp.settings.getBoolean("GU_COLLAPSE_LVL", false);
                UApp.settings.putBoolean("GU_COLLAPSE_LVL", collapse);
                s.collapseLevelImage.setImageResource(collapse ? R.drawable.ic_gu_expand : R.drawable.ic_gu_collapse);
                s.setTitleVisible(!collapse);
                break;
            }
            case 9:
                s.toggleMap(true);
                break;
            case 14: {
                // The flipped value is saved before updateShortcutVisibility is called.
                boolean collapse = !UApp.settings.getBoolean("GU_COLLAPSE_SHORTCUTS", false);
                UApp.settings.putBoolean("GU_COLLAPSE_SHORTCUTS", collapse);
                s.updateShortcutVisibility(false);
                break;
            }
            case 15:
                s.onBackPressed();
                break;
            case 16:
                new ComponentHolder().showClassesDialog(activity, s.boardState.advancedSkills, s,
                        new SwitchRunnable(0, new GuildHolder(s)));
                break;
            // Positions 3, 4 and 10 to 13, and any other unlisted value, do nothing.
            default:
                break;
        }
    }
}
