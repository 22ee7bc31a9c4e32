/*
 * Holds one item's definition and builds its localized name and rich-text description. The
 * constructor sets the identity fields, and the mark/set methods fill in the mutable settings
 * afterwards. buildDescription picks one of several layouts by renderer, category and item id. It
 * reads shared game state through BoardState.instance and, when they are given, two FamiliarGroup
 * objects that turn on durability, requirement colouring and hints. buildEffectText supplies the
 * text for items with no stat lines, and buildName and buildShortName compose the display name.
 * The text methods read the fields at call time, so configure the item first; setChildWidth must
 * come before setChildMp, which rejects any value while childWidth is zero.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class Item2 {
    /**
     * Compared with fixed ids throughout the text methods to pick special lines, copied into the
     * renderer by setRenderer, and looked up in knownItems and the owner's recipes by isBlocked.
     */
    public final int itemId;
    /**
     * Selects the description layout: 34 investable goods, 15 and 16 production boosters, 7 armor,
     * 21 and 22 gear, 28 and 30 monster food; 14 sets the renderer's crafted flag.
     */
    public final int category;
    public final int tier;
    public final int group;
    public final int nameResId;
    public final int descriptionResId;
    /**
     * Returned by getIcon, so this value also serves as the item's icon.
     */
    public final int sortOrder;

    public int power;
    /**
     * Only a positive value adds a stat line, while hpBonus adds one for any non-zero value,
     * negative included.
     */
    public int epBonus;
    public int mpBonus;
    public int hpBonus;
    /**
     * Shown in parentheses after the name by buildName, only when a short name is asked for or the
     * item is descriptive.
     */
    public int descResId;

    public int minLevel;
    /** How many of the item a hero may take into the dungeon (0: never). */
    public int carryValue;
    /** A dungeon spell item's ally kind (3 madness, 11 the second area spell). */
    public int allyCount;
    /**
     * With this set, isBlocked keeps the item blocked until its id appears in
     * BoardState.instance.knownItems.
     */
    public boolean unique;

    // bit flags of combat and dungeon buffs
    public int buffFlags;

    /**
     * maxCharges and currentCharges are always written together, by setMaxCharges or from
     * timerTurns by resetCharges.
     */
    public int maxCharges;
    public int currentCharges;
    public int maxStack;
    public int stackLimit;

    public boolean locked;
    public int slotCount;
    /**
     * When non-zero, gear descriptions show a hero level requirement, coloured red when the given
     * group's count is below it.
     */
    public int requiredLevel;
    public int gearExtra;
    public int gearValue;
    /**
     * Picks the gear stat icon (0 or 3 damage, 1 or 2 defense), indexes the FamiliarGroup
     * incrusted and durability arrays, and is passed to appendStatIcon as its stat.
     */
    public int gearSlot;

    /**
     * Both flags default to true; a usage note is written only when exactly one of them is true.
     */
    public boolean usableInCombat = true;
    public boolean usableOutsideCombat = true;

    /**
     * Set by setTimer and copied into both charge fields by resetCharges.
     */
    public int timerTurns;

    public float weight;
    /** Scale of the item's badge on the guild map (0 = tile size). */
    public float iconScale;
    /** Experience one unit gives when goods that do not fit are turned into experience (office). */
    public int expValue = 1;
    /** Empty bottles and the like: the shop's glass recycling turns recycleAmount of them into one glass. */
    public boolean recyclable;
    public int recycleAmount = 5;
    public int factorType;
    public float factor;
    /**
     * A positive dungeonLimit alone switches the description to the stat-line layout and can add
     * the used-in-dungeon line.
     */
    public int dungeonLevel;
    public int dungeonLimit;
    public boolean wide;

    public int limitExtra;
    public int extraCategory;
    /**
     * Set only through setExtraCategory; being true is enough to select the stat-line layout, even
     * when extraCategory is 0.
     */
    public boolean hasExtraCategory;

    /**
     * When non-zero, this string opens the description in italics.
     */
    public int titleRes;
    /**
     * Appended after the description; R.string.full_stop is glued on directly, while any other
     * resource starts a new line.
     */
    public int extraRes;
    /**
     * When non-null, this object produces the whole description, and every other layout in
     * buildDescription is skipped.
     */
    public ItemDescription description;
    /**
     * Despite the name, the value goes to BoardState.levelLabel, in the same way requiredLevel and
     * the taming level do.
     */
    public int nameExtraRes;

    /**
     * Set by markHidden.
     */
    public boolean sold;
    public boolean timed;
    public boolean used;
    public boolean special;
    /**
     * In plain-text mode a treasure shows only the generic treasure description.
     */
    public boolean treasure;
    public int limitMax;
    /**
     * When the extra text has no %s placeholder, this makes buildEffectText append the display
     * value as "NxN".
     */
    public boolean showsPower;
    public boolean stackable;

    public boolean chanceIsPercent;
    public float chance;
    public boolean nonStackable;
    public boolean noSell;
    /**
     * Index into BoardState.instance.allies; 0 means the item has no owning building to check in
     * isBlocked.
     */
    public int ownerIndex;
    /**
     * Unit id checked by isBlocked; 0 skips the unlock check.
     */
    public int altIndex;
    /**
     * Stored in hundredths: the cauldron line shows childMp / 100, so 1500 prints "+15" and 150
     * prints "+1". setChildMp caps it at 4000.
     */
    public int childMp;
    /**
     * Reused by several layouts: productivity percent for item 273, duration hours for categories
     * 15 and 16, %s substitution in buildEffectText, and the satiety line for monster food.
     */
    public int satiety;
    public int effectLevel;

    /**
     * Must be non-zero before setChildMp accepts a value, and is capped at 1000 by setChildWidth.
     */
    public int childWidth;
    /**
     * Fallback value for the %s in extraTextRes when the item id has no special source.
     */
    public int power2;
    public boolean applyOnce;
    /**
     * Changes how buildName places descResId and stops buildShortName from stripping bracketed
     * text.
     */
    public boolean descriptive;
    /**
     * Appends "+" to the name, but only when nameExtraRes is set.
     */
    public boolean showPlus;

    public String nameSuffix;
    /**
     * When set, fills the %s placeholder of the description before satiety is considered.
     */
    public String nameOverride;
    /**
     * Used as a 0/1 flag, set to 1 by setTimer (when asked) and by setLimit.
     */
    public int hasLimit;
    public int timerActive;
    public boolean hidden;
    /**
     * Second description string, joined on its own line after descriptionResId and able to take a
     * computed value for its %s.
     */
    public int extraTextRes;
    public float dropChance;
    /** The map parts of a cart or an engine drawn for this item. */
    /** What the item sells for at the airship and the train. */
    public int sellPrice = 5;
    public int trainSellPrice = 5;
    public Object body;
    public Object wheels;
    public Object frontWheels;

    /**
     * The icon is stored in sortOrder, so sorting and icon lookup share one value.
     */
    public final int getIcon() {
        return sortOrder;
    }

    public Item2(int itemId, int category, int tier, int group, int nameResId, int descriptionResId, int sortOrder) {
        this.itemId = itemId;
        this.category = category;
        this.tier = tier;
        this.group = group;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.sortOrder = sortOrder;
    }

    /**
     * Checks run in order and the first failure wins. If there is an owning building, its recipe
     * for this item may block it. Next, a linked unit that is not unlocked blocks it. Otherwise
     * only a unique item the player has not yet learned is blocked, so a plain item with both
     * indices 0 is never blocked.
     */
    public final boolean isBlocked() {
        final int ownerIndex = this.ownerIndex;
        final int itemId = this.itemId;
        if (ownerIndex != 0) {
            // allies is indexed only when ownerIndex is non-zero, so 0 never touches the array.
            final Building building = BoardState.instance.allies[ownerIndex];
            if (building.findRecipe(itemId).isBlockedFor(building)) {
                return true;
            }
        }

        final int altIndex = this.altIndex;
        if (altIndex == 0 || BoardState.instance.getUnitById(altIndex).isUnlocked()) {
            return this.unique && !BoardState.instance.knownItems.contains(itemId);
        }
        return true;
    }

    public final void markHidden() {
        this.sold = true;
    }

    /**
     * Always marks the timer active. When setLimit is true, it also sets limitMax to roughly 110%
     * of the turns but never less than one turn more: 5 turns gives max(550/100 = 5, 6) = 6, and
     * 30 turns gives max(33, 31) = 33.
     */
    public final void setTimer(int timerTurns, boolean setLimit) {
        this.timerActive = 1;
        this.timerTurns = timerTurns;
        if (setLimit) {
            this.hasLimit = 1;
            this.limitMax = Math.max(timerTurns * 110 / 100, timerTurns + 1);
        }
    }

    /**
     * Turns the limit on and sets both limit values in one call.
     */
    public final void setLimit(int limitMax, int limitExtra) {
        this.hasLimit = 1;
        this.limitMax = limitMax;
        this.limitExtra = limitExtra;
    }

    public final void markSpecial() {
        this.special = true;
    }

    /**
     * Links a custom renderer and hands it this item's id as its level, plus a crafted flag for
     * category 14. From then on buildDescription passes everything to that renderer.
     */
    public final void setRenderer(ItemDescription description) {
        this.description = description;
        description.level = this.itemId;
        description.crafted = this.category == 14;
    }

    public final void markTreasure() {
        this.treasure = true;
    }

    /**
     * chanceIsPercent records how chance is to be read; nothing here converts the value.
     */
    public final void setChance(float chance, boolean chanceIsPercent) {
        this.chance = chance;
        this.chanceIsPercent = chanceIsPercent;
    }

    /**
     * Icons are 24 dp in compact mode, otherwise 30 dp, with 2 dp padding, all scaled by screen
     * density; at density 2 that is a 60 px icon with 4 px padding. Stats 0 and 2 put the icon
     * before "+1". Stats 1 and 3 put "+5 max" before the HP or EP icon. Any other stat value
     * appends nothing.
     */
    public static void appendStatIcon(int stat, Context context, SpannableStringBuilder builder, boolean smallerIcons) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int iconSize = (int) ((smallerIcons ? 24 : 30) * density);
        final int padding = (int) (density * 2.0f);
        if (stat == 0) {
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_damage, iconSize, padding);
            builder.append("+1");
        } else if (stat == 2) {
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_defense, iconSize, padding);
            builder.append("+1");
        } else if (stat == 1) {
            // The text comes before the icon here so that it reads "+5 max" followed by the HP
            // icon, matching the other max lines.
            builder.append("+5 " + context.getString(R.string.short_max));
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, padding);
        } else if (stat == 3) {
            builder.append("+5 " + context.getString(R.string.short_max));
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ep_on, iconSize, padding);
        }
    }

    /**
     * Adds up to three lines, each opening with a newline, chosen by fixed item ids. Item 236 gets
     * all three (+50% XP, +1 and +5 max HP), 251 gets +1 and +5, 252 gets +1 and +10, and every
     * other id gets nothing. The caller passes in the icon size and padding so these lines match
     * the rest of the description.
     */
    public static void appendBonusLines(Item2 item, Context context, SpannableStringBuilder builder, int iconSize, int iconPadding) {
        final int xpBonus = (item.itemId == 236 ? 50 : 0);
        if (xpBonus > 0) {
            builder.append("\n");
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_xp, iconSize, iconPadding);
            builder.append("+" + xpBonus + "%");
        }
        final int mindControl = CommonUtils.equalsAny(item.itemId, 236, 251, 252) ? 1 : 0;
        if (mindControl > 0) {
            builder.append("\n");
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_horn_pet, iconSize, iconPadding);
            builder.append("+" + mindControl);
        }

        final int use3Hearts = (CommonUtils.equalsAny(item.itemId, 236, 251) ? 5 : item.itemId == 252 ? 10 : 0);
        if (use3Hearts > 0) {
            builder.append("\n");
            builder.append("+" + use3Hearts + " " + context.getString(R.string.short_max));
            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, iconPadding);
        }

    }

    /**
     * Reports through Check.fail and leaves childMp unchanged when mp is above 4000 or childWidth
     * is still 0, so the width has to be set first.
     */
    public final void setChildMp(int mp) {
        if (mp > 4000 || childWidth == 0) {
            Check.fail(IndexUtil.prefixed(mp, "invalid cldrn mp: "));
            return;
        }
        this.childMp = mp;
    }

    /**
     * Values above 1000 are reported and ignored, keeping the previous width.
     */
    public final void setChildWidth(int width) {
        if (width > 1000) {
            Check.fail(IndexUtil.prefixed(width, "invalid cldrn w: "));
            return;
        }
        this.childWidth = width;
    }

    public final void lock() {
        this.locked = true;
    }

    /**
     * Starts the item full: the current charges equal the new maximum.
     */
    public final void setMaxCharges(int maxCharges) {
        this.currentCharges = maxCharges;
        this.maxCharges = maxCharges;
    }

    /**
     * Refills using timerTurns as both the maximum and the current count.
     */
    public final void resetCharges() {
        this.maxCharges = this.timerTurns;
        this.currentCharges = this.timerTurns;
    }

    public final void setExtraCategory(int category) {
        this.hasExtraCategory = true;
        this.extraCategory = category;
    }

    public final void setUsability(boolean usableInCombat, boolean usableOutsideCombat) {
        this.usableInCombat = usableInCombat;
        this.usableOutsideCombat = usableOutsideCombat;
    }

    public final void setFactor(int factorType, float factor) {
        this.factor = factor;
        this.factorType = factorType;
    }

    public final void setDungeonRange(int dungeonLevel, int dungeonLimit) {
        this.dungeonLevel = dungeonLevel;
        this.dungeonLimit = dungeonLimit;
    }

    public final void setGearStats(int gearSlot, int gearValue, int gearExtra, int requiredLevel) {
        this.gearSlot = gearSlot;
        this.gearValue = gearValue;
        this.gearExtra = gearExtra;
        this.requiredLevel = requiredLevel;
    }

    public final void setBonuses(int hpBonus, int epBonus) {
        this.hpBonus = hpBonus;
        this.epBonus = epBonus;
    }

    public final void markUsed() {
        this.used = true;
    }

    public final void markDescriptive() {
        this.descriptive = true;
    }

    /**
     * Shorthand for the default layout: no split lines, full-size icons, no groups and no preview
     * mode.
     */
    public final SpannableStringBuilder describe(Context context, boolean plainText, boolean showUsageHints) {
        return buildDescription(context, plainText, showUsageHints, false, false, null, null, false);
    }

    /**
     * Returns a styled description, or null when an item in the fallback branch has neither a
     * title nor effect text, so callers must handle null. group is used as the hero's own party
     * (required level, incrust hint) and secondaryGroup for equipment state (durability,
     * incrustation, taming). Passing either group hides the used-in-dungeon line. previewMode is
     * read only by the production-booster branch.
     */
    public final SpannableStringBuilder buildDescription(Context context, boolean plainText, boolean showUsageHints, boolean allowSplitLines, boolean compactStats, FamiliarGroup group, FamiliarGroup secondaryGroup, boolean previewMode) {
        if (this.description != null) {
            // The renderer gets neither group nor compactStats nor previewMode, only the text
            // flags.
            return this.description.buildDescription(context, this, plainText, showUsageHints, allowSplitLines);
        }
        // Outside plain-text mode a treasure falls through to the normal layouts.
        if (plainText && this.treasure) {
            String text = context.getString(R.string.itm_treasure_desc);
            return new SpannableStringBuilder(text);
        }
        final int descriptionRes = this.descriptionResId;
        // Investable goods: the optional description on its own line, then the recycling icon with
        // the can-be-invested note.
        if (this.category == 34) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (descriptionRes != 0) {
                builder.append(context.getString(descriptionRes));
                builder.append('\n');
            }
            BoardState.appendIcon24(context, builder, R.drawable.itm_recycling);
            builder.append(" ");
            builder.append(context.getString(R.string.can_be_invested));
            return builder;
        }
        final int itemId = this.itemId;
        if (itemId == 272) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The bonus numbers and flag come from the shared BoardState.expeditionLoot object,
            // not from this item.
            ItemDescription state = BoardState.expeditionLoot;
            BoardState.appendLine(context, builder, 0, R.string.extra_loot_on_expedition, true, state.lootBonus, state.effectValues, true, false, true, state.lootFlag, false);
            return builder;
        } else if (itemId == 273) {
            // Owning this building state decides whether the caravan paragraph follows the ship
            // text.
            final boolean hasCaravan = BoardState.instance.allies[31].isOwned(1);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpanTextUtils.appendItalicText(builder, context.getString(this.titleRes), false);
            builder.append("\n");
            BoardState.appendIcon24(context, builder, R.drawable.itm_anchor_ship);
            builder.append(" " + context.getString(R.string.ship) + UApp.separator(false) + "\n" + context.getString(R.string.increases_productivity).replace("%d", String.valueOf(this.satiety)) + "\n" + context.getString(R.string.does_not_affect_events));
            builder.append("\n");
            final String sailorsUseBottle = context.getString(R.string.sailors_use_bottle);
            // An empty translation skips the styled paragraph entirely. The newline is added
            // inside the styled range only when the caravan text follows, so the result never ends
            // with an empty line.
            if (sailorsUseBottle != null && sailorsUseBottle.length() != 0) {
                final int length = builder.length();
                builder.append(sailorsUseBottle);
                if (hasCaravan) {
                    builder.append("\n");
                }
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; both spans cover from the recorded start
                // to the current end.
                builder.setSpan(new StyleSpan(Typeface.ITALIC), length, builder.length(), 33);
                builder.setSpan(new RelativeSizeSpan(0.9f), length, builder.length(), 33);
            }
            if (hasCaravan) {
                BoardState.appendIcon24(context, builder, R.drawable.itm_camel);
                builder.append(" " + context.getString(R.string.caravan) + UApp.separator(false) + "\n" + context.getString(R.string.caravan_upgrade_desc));
            }
            return builder;
        } else if (this.category != 15 && this.category != 16) {
            // Armor shows only a fixed text plus durability, the maximum from getBonusCost,
            // without any current value.
            if (this.category == 7) {
                String desc = context.getString(R.string.armor_desc);
                SpannableStringBuilder builder = new SpannableStringBuilder(desc);
                builder.append('\n');
                builder.append(context.getString(R.string.durability) + UApp.separator(true));
                SpanTextUtils.appendBoldText(builder, String.valueOf(BoardState.instance.getBonusCost(this)));
                return builder;
            }

            //preview lines:
            if (CommonUtils.equalsAny(this.category, 21, 22, 28, 30) || this.hpBonus != 0 || this.epBonus > 0 || this.mpBonus > 0 || this.buffFlags != 0 || this.hasExtraCategory || this.dungeonLimit > 0) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                final float density = context.getResources().getDisplayMetrics().density;
                final int iconSize = (int) ((compactStats ? 24 : 30) * density);
                final int dpDrawableCter = (int) (density * 2.0f);
                // previewAdded records whether text is already present, so the next block starts
                // with a newline. hasUsageNote records that the last text was a small usage note,
                // so the dungeon line starts with a small-size newline instead.
                boolean hasUsageNote = false;
                boolean previewAdded = false;
                if (this.titleRes != 0) {
                    SpanTextUtils.appendItalicText(builder, context.getString(this.titleRes), false);
                    previewAdded = true;
                }

                // This item gets an icon pair in place of a text line and counts as content for
                // the spacing that follows.
                if (itemId == 270) {
                    if (previewAdded) {
                        builder.append("\n");
                    }
                    previewAdded = true;
                    SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_kitsune_mask3, iconSize, dpDrawableCter);
                    SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, dpDrawableCter);
                }

                if (descriptionRes != 0) {
                    if (previewAdded) {
                        builder.append("\n");
                        // The half-height spacer goes only after a title, not after this item's
                        // icons.
                        if (this.titleRes != 0 && itemId != 270) {
                            SpanTextUtils.appendLineBreakWithSize(builder, 0.5f);
                        }
                    }
                    builder.append(context.getString(descriptionRes));
                    if (this.extraTextRes != 0) {
                        builder.append("\n");
                        builder.append(context.getString(this.extraTextRes));
                    }
                    previewAdded = true;
                }
                // The extra string is added even if nothing came before it, so a leading newline
                // is possible here.
                if (this.extraRes != 0) {
                    if (this.extraRes != R.string.full_stop) {
                        builder.append("\n");
                    }
                    builder.append(context.getString(this.extraRes));
                }

                // Gear: the main stat from gearSlot and gearValue, then per-item bonus lines,
                // incrustation, durability and the level requirement.
                if (CommonUtils.equalsAny(this.category, 21, 22)) {
                    previewAdded = true;
                    if (this.gearSlot == 0 || this.gearSlot == 3) {
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_damage, iconSize, dpDrawableCter);
                        MathUtil2.appendNumber(new StringBuilder("+"), this.gearValue, builder);
                    } else if (this.gearSlot == 1 || this.gearSlot == 2) {
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_defense, iconSize, dpDrawableCter);
                        MathUtil2.appendNumber(new StringBuilder("+"), this.gearValue, builder);
                    }
                    // These two ids show a second damage bonus on the same line, after a space.
                    if (CommonUtils.equalsAny(itemId, 216, 254)) {
                        builder.append(" ");
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_damage, iconSize, dpDrawableCter);
                        builder.append("+1");
                    }
                    if (itemId == 254) {
                        builder.append("\n+5 " + context.getString(R.string.short_max));
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, dpDrawableCter);
                    }
                    if (CommonUtils.equalsAny(itemId, 216, 254, 119, 253)) {
                        // 119 and 253 show +5 max EP; 216 and 254 show +10.
                        final int use3Hearts = itemId == 119 || itemId == 253 ? 5 : 10;
                        builder.append("\n+" + use3Hearts + " " + context.getString(R.string.short_max));
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ep_on, iconSize, dpDrawableCter);
                    }
                    if (itemId == 253) {
                        builder.append("\n");
                        builder.append(context.getString(R.string.critical_strike_chance_s).replace("%s", String.valueOf(5)));
                        builder.append("\n");
                        builder.append(context.getString(R.string.armor_penetration_desc).replace("%1", String.valueOf(2)).replace("%2", String.valueOf(10)));
                    } else if (CommonUtils.equalsAny(itemId, 188, 255)) {
                        // Each line is built on the StringBuilder returned by IndexUtil.startLine
                        // and appended as one string. Item 255 adds the stun and deflect chances
                        // after the shared counter-damage line.
                        builder.append(IndexUtil.startLine(builder, "\n").append(context.getString(R.string.chance_to_deal_counter_damage)).append(" (").append(String.valueOf(10)).append("%)").toString());
                        if (itemId == 255) {
                            builder.append(IndexUtil.startLine(builder, "\n").append(context.getString(R.string.chance_to_stun_when_attacked)).append(" (").append(String.valueOf(10)).append("%)").toString());
                            builder.append("\n");
                            builder.append(context.getString(R.string.chance_to_deflect_range) + " (" + String.valueOf(10) + "%)");
                        }
                    } else if (itemId == 254) {
                        builder.append("\n2");
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hook, iconSize, dpDrawableCter);
                        // The flamethrower bonus is listed only while unit 37 is not completed,
                        // and its icon is dimmed unless bit 37 is set.
                        if (!BoardState.instance.getUnitById(37).isCompleted()) {
                            builder.append(" +1");
                            SpanTextUtils.appendFilteredDrawable(context, builder, R.drawable.itm_flamethrower, iconSize, dpDrawableCter, BoardState.instance.isBitSet(37) ? null : BoardState.dimFilter);
                        }
                    }
                    // Only equipment whose slot is incrusted in the given group gets this heading
                    // and the matching stat icon.
                    if (secondaryGroup != null && secondaryGroup.incrusted[this.gearSlot] != 0) {
                        SpanTextUtils.appendBoldText(builder, IndexUtil.startLine(builder, "\n").append(context.getString(R.string.incrustation)).append(UApp.separator(false)).toString());
                        builder.append("\n");
                        appendStatIcon(this.gearSlot, context, builder, compactStats);
                    }
                    //durability
                    builder.append(IndexUtil.startLine(builder, "\n").append(context.getString(R.string.durability)).append(UApp.separator(true)).toString());
                    // With equipment state this prints "current / max", for example "7 / 10";
                    // without it, only the maximum.
                    SpanTextUtils.appendBoldText(builder, secondaryGroup != null ? String.valueOf(secondaryGroup.durability[this.gearSlot]) + " / " + String.valueOf(BoardState.instance.getBonusCost(this)) : String.valueOf(BoardState.instance.getBonusCost(this)));

                    if (this.requiredLevel != 0) {
                        final String requiredText = IndexUtil.startLine(builder, "\n").append(context.getString(R.string.required)).append(UApp.separator(true)).append(context.getString(R.string.hero)).append(" ").append(BoardState.levelLabel(context, this.requiredLevel)).toString();
                        final FamiliarGroup primaryGroup = group;
                        // With no group the requirement is shown plainly; it turns red only when
                        // the group's count is below the level.
                        if (primaryGroup != null && primaryGroup.getCount(true) < this.requiredLevel) {
                            SpanTextUtils.appendColorResText(R.color.dark_red_text, context, builder, requiredText);
                        } else {
                            builder.append(requiredText);
                        }
                    }
                    // The equipment hint appears only when a group is given, after an extra blank
                    // line.
                    if (secondaryGroup != null || group != null) {
                        builder.append("\n");
                        SpanTextUtils.appendSmallText(builder, "\n" + context.getString(R.string.equipment_hint));
                    }
                } else {
                    // Each buff bit adds its own block, separated from earlier text by a newline,
                    // so several bits stack in the order 1, 2, 4, 256.
                    if (this.buffFlags != 0) {
                        if ((this.buffFlags & 1) != 0) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            previewAdded = true;
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_damage, iconSize, dpDrawableCter);
                            builder.append("+40%");
                            builder.append(" ");
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ap, iconSize, dpDrawableCter);
                            builder.append("+2");
                            builder.append("\n");
                            builder.append(context.getString(R.string.until_end_of_combat));
                        }
                        if ((this.buffFlags & 2) != 0) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            previewAdded = true;
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_defense, iconSize, dpDrawableCter);
                            builder.append("+4");
                            builder.append("\n");
                            builder.append(context.getString(R.string.until_end_of_combat));
                        }
                        if ((this.buffFlags & 4) != 0) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            previewAdded = true;
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_defense, iconSize, dpDrawableCter);
                            builder.append("+1");
                            builder.append("\n");
                            builder.append(context.getString(R.string.until_end_of_combat));
                        }
                        if ((this.buffFlags & 256) != 0) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            previewAdded = true;

                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_damage, iconSize, dpDrawableCter);
                            builder.append("+1");

                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_defense, iconSize, dpDrawableCter);
                            builder.append("+1");

                            builder.append("\n+10 " + context.getString(R.string.short_max));
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, dpDrawableCter);

                            builder.append("\n+10 " + context.getString(R.string.short_max));
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ep_on, iconSize, dpDrawableCter);

                            builder.append("\n");
                            builder.append(context.getString(R.string.lasts_until_leaving_dungeon));
                        }
                    }
                    // HP, EP and MP share one line. The shown amounts come from BoardState
                    // adjusted values rather than the raw fields, so they can differ from hpBonus
                    // and epBonus.
                    if (this.hpBonus != 0 || this.epBonus > 0 || this.mpBonus > 0) {
                        if (previewAdded) {
                            builder.append("\n");
                        }
                        previewAdded = true;
                        if (this.hpBonus != 0) {
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_hp_on, iconSize, dpDrawableCter);
                            final int heal = BoardState.instance.getAdjustedCount(this);
                            // A negative heal has no plus sign and is shown in bold dark red.
                            if (heal < 0) {
                                SpanTextUtils.appendBoldColoredText(builder, String.valueOf(heal), context.getResources().getColor(R.color.dark_red_text));
                            } else {
                                builder.append("+" + heal);
                            }
                        }
                        if (this.epBonus > 0) {
                            if (this.hpBonus != 0) {
                                builder.append(" ");
                            }
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ep_on, iconSize, dpDrawableCter);
                            final int bonus = BoardState.instance.getBonusDuration(this);
                            builder.append("+" + bonus);
                        }

                        // No space is added before the MP icon, unlike the EP case.
                        if (this.mpBonus > 0) {
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_mp_on, iconSize, dpDrawableCter);
                            // Item 192 shows only the MP icon with no number.
                            if (itemId != 192) {
                                StringBuilder builder2 = new StringBuilder("+");
                                int mp = this.mpBonus;
                                // Item 217 adds the level of upgrade 34: an mpBonus of 3 with
                                // upgrade level 2 prints "+5".
                                if (mp > 0 && itemId == 217) {
                                    final int upgradeLevel = BoardState.instance.upgrades[34].level;
                                    if (upgradeLevel > 0) {
                                        mp += upgradeLevel;
                                    }
                                }
                                MathUtil2.appendNumber(builder2, mp, builder);
                            }
                        }
                    }
                    if (itemId == 295) {
                        if (previewAdded) {
                            builder.append("\n");
                        }
                        previewAdded = true;
                        SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_ap, iconSize, dpDrawableCter);
                        builder.append("+1");
                        builder.append("\n");
                        builder.append(context.getString(R.string.itm_heart_scarab_desc));
                    }
                    // Area items: extraCategory 4 or 10 gives size 2, so 2*2+1 = 5 and "5x5"; any
                    // other value gives "3x3".
                    if (CommonUtils.equalsAny(this.itemId, 144, 118, 285, 294, 206)) {
                        if (previewAdded) {
                            builder.append("\n");
                        }
                        previewAdded = true;
                        final String areaOfEffect = context.getString(R.string.area_of_effect_s);
                        final int size = CommonUtils.equalsAny(this.extraCategory, 4, 10) ? 2 : 1;
                        final int boom = size * 2 + 1;
                        builder.append(areaOfEffect.replace("%s", String.valueOf(boom) + "x" + boom));
                        if (itemId == 118) {
                            builder.append("\n");
                            builder.append(context.getString(R.string.madness_grenade_desc));
                            builder.append("\n");
                            builder.append(context.getString(R.string.does_not_affect_boss));
                        } else if (itemId == 285) {
                            builder.append("\n");
                            builder.append(context.getString(R.string.itm_ankh_grenade_desc));
                            String language = UApp.instance.language;
                            // For "ja" and "zh" no space is put before the MP icon; every other
                            // language gets one.
                            builder.append(!CommonUtils.equalsOrBothEmpty(language, "ja") && !CommonUtils.equalsOrBothEmpty(language, "zh") ? " " : "");
                            SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_mp_on, iconSize, dpDrawableCter);
                            SpanTextUtils.appendBoldText(builder, String.valueOf(15));
                        } else if (itemId == 294) {
                            builder.append("\n");
                            builder.append(context.getString(R.string.itm_mummy_powder_desc));
                        }
                        // Every area item except 285 ends with the line saying damage depends on
                        // the hero.
                        if (itemId != 285) {
                            builder.append("\n");
                            builder.append(context.getString(R.string.damage_depends_on_hero));
                        }
                    } else if (itemId == 168) {
                        previewAdded = true;
                        builder.append(context.getString(R.string.mech_spider_desc));
                        builder.append("\n");
                        builder.append(context.getString(R.string.parameters_depend_on_hero));
                    } else if (CommonUtils.equalsAny(this.category, 28, 30)) {
                        if (previewAdded) {
                            builder.append("\n");
                        }
                        previewAdded = true;
                        if (this.category == 30) {
                            builder.append("\u2015\n");
                        }
                        builder.append(context.getString(R.string.delicacy_for_monsters));
                        // The loop draws one tinted mask for each index where isMelee differs from
                        // isMeleeOnly: item 236 draws indices 2 and 3, item 235 draws indices 0
                        // and 1. Item 236 needs taming 3 and item 235 needs taming 1.
                        if (itemId == 235 || itemId == 236) {
                            final boolean isMeleeOnly = itemId == 236;
                            builder.append(IndexUtil.startLine(builder, "\n").append(context.getString(R.string.attracts)).append(UApp.separator(true)).toString());
                            int i = 0;
                            while (i <= 3) {
                                final boolean isMelee = i < 2;
                                if (isMelee != isMeleeOnly) {
                                    SpanTextUtils.appendFilteredDrawable(context, builder, R.drawable.itm_kitsune_mask3, iconSize, dpDrawableCter, GameTables.filters[i]);
                                }
                                ++i;
                            }
                            final int taming = isMeleeOnly ? 3 : 1;
                            final FamiliarGroup primaryGroup = secondaryGroup;
                            final boolean hasRequirement = primaryGroup != null && primaryGroup.attributes[15] < taming;
                            // With no secondaryGroup the requirement shows plainly. If the group
                            // meets it, the line is left out; if it falls short, the line is red.
                            if (primaryGroup == null || hasRequirement) {
                                String reqText = IndexUtil.startLine(builder, "\n").append(context.getString(R.string.required)).append(UApp.separator(true)).append(context.getString(R.string.taming)).append(" ").append(BoardState.levelLabel(context, taming)).toString();
                                if (hasRequirement) {
                                    SpanTextUtils.appendColorResText(R.color.dark_red_text, context, builder, reqText);
                                } else {
                                    builder.append(reqText);
                                }
                            }
                        }
                        if (this.satiety > 0) {
                            builder.append(IndexUtil.startLine(builder, "\n").append(context.getString(R.string.satiety)).append(UApp.separator(true)).toString());
                            SpanTextUtils.appendBoldText(builder, String.valueOf(this.satiety));
                        }
                        // The extra XP and max-HP lines are shown only when
                        // BuildingRef.hasEffect(1, this) holds.
                        if (BuildingRef.hasEffect(1, this)) {
                            appendBonusLines(this, context, builder, iconSize, dpDrawableCter);
                        }

                    }

                    if (this.applyOnce) {
                        if (previewAdded) {
                            builder.append("\n");
                        }
                        previewAdded = true;
                        SpanTextUtils.appendSmallText(builder, context.getString(R.string.applied_only_once));
                    }

                    // Category 28 never gets a usage note.
                    if (this.category != 28) {
                        if (this.usableInCombat && !this.usableOutsideCombat) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            hasUsageNote = true;
                            SpanTextUtils.appendSmallText(builder, context.getString(R.string.used_in_combat));
                        } else if (!this.usableInCombat && this.usableOutsideCombat) {
                            if (previewAdded) {
                                builder.append("\n");
                            }
                            hasUsageNote = true;
                            SpanTextUtils.appendSmallText(builder, context.getString(R.string.used_outside_of_combat));
                        }
                    }

                }

                // The used-in-dungeon line appears only in the full-size layout with no group
                // given, for dungeon-limited items and gear.
                if (!compactStats && group == null && secondaryGroup == null && (this.dungeonLimit > 0 || CommonUtils.equalsAny(this.category, 21, 22))) {
                    if (hasUsageNote) {
                        SpanTextUtils.appendSmallText(builder, "\n");
                    } else if (previewAdded) {
                        builder.append("\n");
                    }
                    SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_dungeon, iconSize, dpDrawableCter);
                    builder.append(" ");
                    SpanTextUtils.appendSmallText(builder, context.getString(R.string.used_in_dungeon));
                }
                // Only items 284 and 285 show the cauldron MP value, in hundredths (see childMp).
                if (this.childMp > 0 && CommonUtils.equalsAny(itemId, 284, 285)) {
                    if (previewAdded) {
                        builder.append("\n");
                    }
                    SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_cauldron, iconSize, dpDrawableCter);
                    SpanTextUtils.appendDrawable(context, builder, R.drawable.itm_mp_on, iconSize, dpDrawableCter);
                    builder.append("+" + this.childMp / 100);

                }
                return builder;
            } else {
                // Fallback for items with no stat fields: an italic title, a half-line spacer,
                // then the effect text; either part may be missing.
                final String effectText = buildEffectText(context);
                if (this.titleRes == 0 && effectText == null) {
                    return null;
                }
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if (this.titleRes != 0) {
                    SpanTextUtils.appendItalicText(builder, context.getString(this.titleRes), false);
                    if (effectText != null) {
                        builder.append("\n");
                        SpanTextUtils.appendLineBreakWithSize(builder, 0.5f);
                    }
                }
                if (effectText != null) {
                    builder.append(effectText);
                }
                // Item 315 ends with the incrust hint when a group is given, and otherwise with
                // the can-be-used-to-incrust line.
                if (itemId == 315) {
                    builder.append("\n");
                    SpanTextUtils.appendLineBreakWithSize(builder, 0.5f);
                    if (group != null) {
                        builder.append(context.getString(R.string.incrust_hint));
                        return builder;
                    }
                    builder.append(context.getString(R.string.can_be_used_to_incrust));
                }
                return builder;
            }


        } else {

            // Production boosters: category 16 uses the chemicals icon and names building 24, and
            // category 15 uses the barrel icon. Both show a fixed 20% time reduction.
            final boolean chem = this.category == 16;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            BoardState.appendIcon24(context, builder, chem ? R.drawable.itm_chemicals_plus : R.drawable.itm_barrel_plus);
            builder.append(" ");
            if (chem) {
                builder.append(BoardState.instance.allies[24].describeName(context, false) + UApp.separator(false) + "\n");
            }
            builder.append(context.getString(R.string.reduces_production_time).replace("%d", String.valueOf(20)));
            builder.append(context.getString(R.string.full_stop));
            builder.append('\n');
            builder.append(context.getString(R.string.consumed_only_during_production));
            builder.append('\n');
            builder.append(context.getString(R.string.duration) + UApp.separator(true));
            // satiety is printed as whole hours: 4 becomes "4:00".
            SpanTextUtils.appendBoldText(builder, String.valueOf(satiety) + ":00");
            // Item 282 always shows productivity 3. Item 186 shows productivity 1 only outside
            // preview mode and only when building 6 owns state 17.
            if (itemId == 282 || (!previewMode && (itemId == 186 && BoardState.instance.allies[6].isOwned(17)))) {
                builder.append("\n");
                BoardState.appendProductivity(context, builder, itemId == 282 ? 3 : 1);
            }
            if (descriptionRes != 0) {
                builder.append('\n');
                builder.append(context.getString(descriptionRes));
            }
            return builder;
        }
    }

    /**
     * Returns null whenever descriptionResId and extraTextRes are both 0, even if extraRes or a
     * special item id is set. Otherwise it joins the description and the extra text on separate
     * lines, fills their %s placeholders, then applies the loot line and extraRes.
     */
    public final String buildEffectText(Context context) {
        String descriptionText = null;
        if (this.descriptionResId != 0 || this.extraTextRes != 0) {
            if (this.descriptionResId != 0) {

                descriptionText = context.getString(this.descriptionResId);
                // nameOverride takes priority over satiety. A %s with neither set, or with satiety
                // 0, stays in the text.
                if (nameOverride != null && descriptionText.contains("%s")) {
                    descriptionText = descriptionText.replace("%s", nameOverride);
                } else if (this.satiety != 0 && descriptionText.contains("%s")) {
                    descriptionText = descriptionText.replace("%s", String.valueOf(this.satiety));
                }
            }
            if (this.extraTextRes != 0) {

                String extraDescription = context.getString(this.extraTextRes);
                int displayValue;
                // The value for the %s comes from game state for items 109 (40 or 30, depending on
                // building 16) and 99 (the slot maximum), and from power2 for every other item.
                if (this.itemId == 109) {
                    displayValue = BoardState.instance.allies[16].isOwned(1) ? 40 : 30;
                } else if (this.itemId == 99) {
                    displayValue = BoardState.instance.getMaxSlots(false);
                } else {
                    displayValue = this.power2;
                }
                // A zero value leaves the extra text untouched, including any %s placeholder.
                if (displayValue != 0) {
                    if (extraDescription.contains("%s")) {
                        extraDescription = extraDescription.replace("%s", String.valueOf(displayValue));
                    } else if (this.showsPower) {
                        // Without a placeholder, showsPower appends the value as a square: 3 gives
                        // "...: 3x3", passed through MathUtil2.formatRes with R.string.full_stop.
                        extraDescription = MathUtil2.formatRes(R.string.full_stop, context, new StringBuilder(extraDescription).append(UApp.separator(true)).append(displayValue).append('x').append(displayValue));
                    }
                }

                if (descriptionText == null) {
                    descriptionText = extraDescription;
                } else {
                    descriptionText = IndexUtil.joinLines(descriptionText, "\n", extraDescription);
                }
            }
            // Items 212 and 258 get a fixed 20% loot-increase line after the rest.
            if (CommonUtils.equalsAny(this.itemId, 212, 258)) {
                StringBuilder builder = StringUtil.startWith(descriptionText, "\n");
                builder.append(context.getString(R.string.increases_loot_s).replace("%s", String.valueOf(20)));
                descriptionText = builder.toString();
            }
            if (this.extraRes != 0) {
                // As in buildDescription, only a resource other than R.string.full_stop is set
                // apart with a separator.
                if (this.extraRes != R.string.full_stop) {
                    descriptionText = StringUtil.separateWith(descriptionText, "\n");
                }
                StringBuilder builder = MathUtil2.toBuilder(descriptionText);
                return MathUtil2.formatRes(this.extraRes, context, builder);
            }
        }
        return descriptionText;
    }

    /**
     * Builds the name in a fixed order: base name, descResId, nameSuffix, level label, and the
     * booster time for item 99. isDescription puts the descResId (descriptive items only),
     * level-label and booster-time parts on new lines instead of spaces.
     */
    public final String buildName(final Context context, final boolean isDescription, final boolean shortName) {
        String name = context.getString(nameResId);
        if (this.descResId != 0 && (shortName || descriptive)) {
            // A descriptive item in description mode puts descResId on a new line; every other
            // case appends it inline.
            if (descriptive && isDescription) {
                StringBuilder builder = StringUtil.startWith(name, "\n");
                builder.append(UApp.parenthesize(context.getString(this.descResId), false));
                name = builder.toString();
            } else {
                StringBuilder builder = MathUtil2.toBuilder(name);
                builder.append(UApp.parenthesize(context.getString(this.descResId), true));
                name = builder.toString();
            }
        }

        if (this.nameSuffix != null) {
            StringBuilder builder = StringUtil.startWith(name, " ");
            builder.append(nameSuffix);
            name = builder.toString();
        }
        if (this.nameExtraRes != 0) {
            final StringBuilder appended = MathUtil2.toBuilder(name);
            appended.append(isDescription ? "\n" : " ");
            appended.append(BoardState.levelLabel(context, this.nameExtraRes));
            name = appended.toString();
            // The plus is added only together with the level label, never on its own.
            if (this.showPlus) {
                name = name + "+";
            }
        }


        if (this.itemId == 99) {
            // Item 99 shows the remaining time of active skill 16 while that skill is not active
            // and time is left.
            final Booster booster = BoardState.instance.activeSkills[16];
            if (!booster.isActive() && booster.remaining > 0) {
                final StringBuilder builder = MathUtil2.toBuilder(name);
                builder.append(!isDescription ? " " : "\n");
                builder.append(booster.formatTime(0, false));
                name = builder.toString();
            }
        }
        return name;
    }

    /**
     * Starts from the inline name and, unless the item is descriptive, removes the first bracketed
     * part. It looks for ASCII parentheses first, then full-width ones, then angle brackets, so
     * only one kind is ever removed.
     */
    public final String buildShortName(final Context context) {
        String name = buildName(context, false, false);
        if (!descriptive) {
            int start = name.indexOf('(');
            int end = -1;
            if (start != -1) {
                // end is the first closing mark anywhere in the name; if it comes before the
                // opening mark, nothing is removed.
                end = name.indexOf(')');
            } else {
                start = name.indexOf('\uff08');
                if (start != -1) {
                    end = name.indexOf('\uff09');
                } else {
                    start = name.indexOf('<');
                    if (start != -1) {
                        end = name.indexOf('>');
                    }
                }
            }
            if (end > start) {
                // Only the outer ends are trimmed: "Potion (small)" becomes "Potion", but "Axe
                // (old) +" becomes "Axe  +" with the inner double space kept.
                name = new StringBuilder(name.substring(0, start)).append(name.substring(end + 1)).toString().trim();
            }
        }
        return name;
    }

    public final void markNonStackable() {
        this.nonStackable = true;
    }

    /**
     * Despite its name, this sets noSell.
     */
    public final void markNoDrop() {
        this.noSell = true;
    }
}
