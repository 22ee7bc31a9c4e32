/*
 * Shows a modal dialog for producing, crafting or launching a guild building product. show works
 * out how many units the inventory and warehouse allow, fills the layout for one of three modes
 * (normal production with a count slider, craft, or firework), and wires the resource views, OK
 * and Cancel buttons. updateCounts redraws the output and per-resource cost text from the current
 * count and reads the resourceViews array that show builds, so show must run first. The dialog's
 * fields are shared state read by the click listeners it creates.
 */
package unnamed;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;

/**
 * The mode flags, count limits and view references are all set by show and read later by
 * updateCounts and the listeners built there.
 */
public final class GuildProdDialog extends GuildDialogBase {
    public Item2 item;
    public BuildingProduct product;
    public TextView[] resourceViews;
    public ToolbarItem itemView;
    public TextView countView;
    public boolean notEnoughResources;
    public int count;
    public boolean craftMode;
    public boolean fireworkMode;
    public Runnable onDone;
    public int maxCount;
    public boolean noSpace;
    public SliderController slider;

    /**
     * Nothing is shown when craft mode is requested for an item that has no description or is not
     * marked crafted; the method returns before building any view.
     */
    public final void show(BaseActivity baseActivity, GuildScreen guildScreen, BuildingProduct buildingProduct, boolean craftMode, boolean fireworkMode, Object parentHolder, Building building, Runnable runnable) {
        this.activity = baseActivity;
        this.screen = guildScreen;
        this.product = buildingProduct;
        this.craftMode = craftMode;
        this.fireworkMode = fireworkMode;
        this.onDone = runnable;
        // The item is looked up by the product's item id in the global item map, and the code
        // below assumes it is present.
        Item2 item2 = (Item2) BoardState.itemsById.get(this.product.itemId);
        this.item = item2;
        if (this.craftMode) {
            ItemDescription itemDescription = item2.description;
            if (itemDescription == null || !itemDescription.crafted) {
                return;
            }
        }
        // Normal production starts from the product's own limit, while craft and firework modes
        // allow exactly one unit at most.
        this.maxCount = (!this.craftMode && !this.fireworkMode) ? this.product.maxCount : 1;
        // Each resource caps the count by how many full units the inventory covers: with 7 in
        // stock and 3 needed per unit, 7 / 3 = 2, so maxCount cannot exceed 2.
        for (TextSpan textSpan : this.product.resources) {
            int available = BoardState.instance.inventory.getCount(textSpan.position) / textSpan.getLength();
            if (this.maxCount > available) {
                this.maxCount = available;
            }
        }
        // Recorded before the warehouse clamp, so it reflects resources alone and later drives the
        // red shortage text in updateCounts.
        this.notEnoughResources = this.maxCount < 1;
        // Normal production is also limited by free warehouse space; a free space of 0 or less
        // marks noSpace and drops maxCount to that value, which disables production.
        if (!this.craftMode && !this.fireworkMode) {
            int freeSpace = BoardState.instance.getFreeSpace(this.item);
            if (freeSpace <= 0) {
                this.noSpace = true;
            }
            this.maxCount = Math.min(this.maxCount, freeSpace);
        }
        // canProduce may still be switched off below when a required building's stage is too low.
        boolean canProduce = this.maxCount > 0;
        // The dialog always opens at a count of one, even when maxCount is lower.
        this.count = 1;
        final Dialog dialog = new Dialog(this.activity);
        CustomDialog.setupDialog(dialog, true, true);
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        this.root = layoutInflater.inflate(R.layout.guild_dlg_prod_resbk, (ViewGroup) null);
        UApp.prepareView(this.root, false);
        BaseActivity.enableSoundFxReqByPref(this.root);
        TextView textView = (TextView) this.root.findViewById(R.id.tvName);
        TextView textView2 = (TextView) this.root.findViewById(R.id.tvDesc);
        this.itemView = (ToolbarItem) this.root.findViewById(R.id.itm);
        this.countView = (TextView) this.root.findViewById(R.id.tvCount);
        // Craft mode resizes the icon to a square from dimens and dims it with the board's filter.
        if (this.craftMode) {
            int dimension = (int) this.activity.getResources().getDimension(R.dimen.guild_inv_itm_square);
            ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
            layoutParams.height = dimension;
            layoutParams.width = dimension;
            this.itemView.setColorFilter(BoardState.dimFilter);
        }
        // Hidden items only count as hidden in craft mode; there the name shows as ??? and the
        // description is dropped.
        final boolean hidden = this.craftMode && this.item.hidden;
        int requiredLevel = this.product.requiredLevel;
        // A product is level locked only when it has a positive required level and the required
        // structure's stage is below it.
        final boolean levelLocked = requiredLevel > 0 && BoardState.instance.structures[this.product.requiredStructure].stage < requiredLevel;
        // Stays ??? unless a required building that cannot be upgraded supplies a name and level
        // label.
        String requiredText = "???";
        if (this.fireworkMode) {
            // Visibility 8 is GONE and 0 is VISIBLE; firework mode replaces the name with a buy
            // label and shows an experience icon sized at 25 density-scaled pixels followed by a
            // fixed bonus text.
            textView.setVisibility(8);
            TextView textView3 = (TextView) this.root.findViewById(R.id.tvBuy);
            textView3.setText(R.string.itm_firework);
            textView3.setVisibility(0);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            SpanTextUtils.appendDrawable(this.activity, spannableStringBuilder, R.drawable.itm_xp, (int) (this.screen.density * 25.0f), 0);
            spannableStringBuilder.append(" +2000");
            textView2.setText(spannableStringBuilder);
        } else {
            if (hidden) {
                textView.setText("???");
                textView2.setVisibility(8);
            } else {
                textView.setText(this.item.buildName(this.activity, true, true));
                Item2 item22 = this.item;
                BaseActivity baseActivity2 = this.activity;
                boolean showFull = !this.craftMode;
                boolean craft = this.craftMode;
                // The full description is used only outside craft mode; an empty or null result
                // hides the description view.
                SpannableStringBuilder spannableStringBuilderDescribe = item22.describe(baseActivity2, showFull, craft);
                if (spannableStringBuilderDescribe == null || spannableStringBuilderDescribe.length() == 0) {
                    textView2.setVisibility(8);
                } else {
                    textView2.setText(spannableStringBuilderDescribe);
                }
            }
        }
        this.itemView.setImageResource(this.item.getIcon());
        this.itemView.setClickable(false);
        // Hidden or locked products show only the requirement line (skipped for hidden items) and
        // hide the count and resource holder, and the OK button gets no click listener on this
        // path.
        if (hidden || levelLocked) {
            if (!hidden) {
                TextView textView4 = (TextView) this.root.findViewById(R.id.tvReq);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(this.activity.getString(R.string.required));
                stringBuilder.append(UApp.labelSeparator(true));
                MathUtil2.appendLabel(this.activity, BoardState.instance.structures[this.product.requiredStructure].nameRes, stringBuilder, " ");
                stringBuilder.append(BoardState.levelLabel(this.activity, this.product.requiredLevel));
                textView4.setText(stringBuilder.toString());
                textView4.setVisibility(0);
            }
            this.countView.setVisibility(8);
            this.root.findViewById(R.id.prodReqHolder).setVisibility(8);
        } else {
            // In craft and firework modes a bold Required label is shown, and in craft mode it is
            // followed by the needed building when requiredBuilding is non-zero.
            if (this.craftMode || this.fireworkMode) {
                TextView textView5 = (TextView) this.root.findViewById(R.id.tvReq);
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder();
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(this.activity.getString(R.string.required));
                stringBuilder2.append(UApp.labelSeparator(true));
                SpanTextUtils.appendBoldText(spannableStringBuilder2, stringBuilder2.toString());
                if (this.craftMode && this.product.requiredBuilding != 0) {
                    spannableStringBuilder2.append("\n");
                    Building requiredBuilding = BoardState.instance.buildings[this.product.requiredBuilding];
                    if (!requiredBuilding.canBeUpgraded()) {
                        requiredText = requiredBuilding.getName(this.activity, false) + " " + BoardState.levelLabel(this.activity, this.product.requiredBuildingLevel);
                    }
                    // A required building below the needed stage turns its text red and disables
                    // production even if resources suffice.
                    if (requiredBuilding.stage < this.product.requiredBuildingLevel) {
                        SpanTextUtils.appendColorResText(R.color.dark_red_text, this.activity, spannableStringBuilder2, requiredText);
                        canProduce = false;
                    } else {
                        spannableStringBuilder2.append(requiredText);
                    }
                }
                textView5.setText(spannableStringBuilder2);
                ((ViewGroup.MarginLayoutParams) textView5.getLayoutParams()).bottomMargin = 0;
                textView5.requestLayout();
                textView5.setVisibility(0);
            }
            final TextView textView6 = (TextView) this.root.findViewById(R.id.tvTimeRemainOrNoSpc);
            this.slider = new SliderController(this.activity, this.root);
            // Only normal production shows the count, slider and no-space notice; the slider is
            // bound to the range 1 to maxCount and uses the item's icon as thumb.
            if (this.craftMode || this.fireworkMode) {
                this.countView.setVisibility(8);
                this.root.findViewById(R.id.sliderHolder).setVisibility(8);
                textView6.setVisibility(8);
            } else {
                textView6.setVisibility(this.noSpace ? 0 : 8);
                if (this.noSpace) {
                    textView6.setText(R.string.no_space_in_warehouse);
                    this.countView.setTextColor(this.activity.getResources().getColor(R.color.dark_red_text));
                }
                this.slider.bind(canProduce, this.count, 1, this.maxCount, false, new SwitchRunnable(4, this));
                this.slider.seekBar.setThumb(this.activity.getResources().getDrawable(this.item.getIcon()));
            }
            LinearLayout linearLayout = (LinearLayout) this.root.findViewById(R.id.resHolder);
            if (this.craftMode) {
                linearLayout.setOrientation(1);
            }
            // One cost view is built per product resource; each view is tagged with its item so
            // the shared click listener can tell which resource was tapped.
            this.resourceViews = new TextView[this.product.resources.length];
            int i5 = 0;
            while (true) {
                TextSpan[] textSpanArr = this.product.resources;
                if (i5 >= textSpanArr.length) {
                    break;
                }
                TextSpan textSpan2 = textSpanArr[i5];
                this.resourceViews[i5] = GuildScreen.addResourceCost(layoutInflater, this.screen.density, linearLayout, i5, textSpan2.position, -1, false, this.craftMode);
                this.resourceViews[i5].setTag(BoardState.itemsById.get(Integer.valueOf(textSpan2.position)));
                this.resourceViews[i5].setOnClickListener(this.clickListener);
                i5++;
            }
            // Must follow the loop above, because updateCounts indexes resourceViews in parallel
            // with product.resources.
            updateCounts();
            TextView textView7 = (TextView) this.root.findViewById(R.id.btnOk);
            if (this.fireworkMode) {
                textView7.setText(R.string.to_launch);
            }
            // The sound is coins for normal production and combat otherwise; it plays as the
            // dialog opens and is also passed to the produce listener, while a dialog that cannot
            // produce just disables OK.
            if (canProduce) {
                int soundRes = (!this.craftMode && !this.fireworkMode) ? R.raw.coins2 : R.raw.combat;
                this.screen.playSound(soundRes, false);
                textView7.setOnClickListener(new ProduceClickListener(this, dialog, parentHolder, building, soundRes));
            } else {
                textView7.setEnabled(false);
            }
        }
        // Cancel is wired on every path, including the hidden and locked one that returns no OK
        // listener.
        this.root.findViewById(R.id.btnCancel).setOnClickListener(new DismissListener2(dialog, 9));
        UApp.instance.onDialogShow(this.activity);
        dialog.setOnDismissListener(new DismissHandler(2));
        // Content is attached before show so the dialog opens with the fully built layout.
        dialog.setContentView(this.root);
        dialog.show();
    }

    /**
     * Normal mode shows total output as outputAmount times count; craft and firework modes leave
     * the count text alone.
     */
    public final void updateCounts() {
        if (!this.craftMode && !this.fireworkMode) {
            GuildScreen.setCountText(this.countView, this.product.outputAmount * this.count);
        }
        for (int i = 0; i < this.product.resources.length; i++) {
            TextSpan textSpan = this.product.resources[i];
            TextView textView = this.resourceViews[i];
            // When resources were short and this resource cannot cover one unit, it shows stock
            // over per-unit need in red; otherwise it shows per-unit need times count, so 3 per
            // unit at a count of 4 shows 12.
            if (this.notEnoughResources && BoardState.instance.inventory.getCount(textSpan.position) / textSpan.getLength() < 1) {
                textView.setText(String.valueOf(BoardState.instance.inventory.getCount(textSpan.position)) + " / " + textSpan.getLength());
                textView.setTextColor(this.activity.getResources().getColor(R.color.dark_red_text));
            } else {
                textView.setText(String.valueOf(textSpan.getLength() * this.count));
            }
        }
    }
}
