/*
 * Models one map building: its fixed definition (type, names, levels, position) and the mutable
 * progress that the save format stores (stage, owned upgrade bits, construction, production, buff,
 * research and deposits). bonusFor converts the building's boosters, skills, a game flag and some
 * owned train upgrades into a time reduction. currentIncome, computeIncome, productionTime and the
 * timer helpers all work from that reduction. The describe and build methods assemble styled
 * dialog text from the recipes (BuildingProduct) and upgrade descriptors (ItemDescriptor). When
 * parentLink is set, upgrade ownership and the blocked and stalled checks are taken from the
 * linked building instead. The companion building in upgrade is reset and refreshed together with
 * this one, and descriptions also list its recipes. read must consume exactly what write produced,
 * in the same order, and it finishes by re-selecting the active recipe.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance per building; other buildings reach it by index through Game.instance.allies, which
 * the code here uses for linkedIds and for the fixed index 6.
 */
public final class Building {
    /** Extra hints per puzzle this building gives (GA.newGame); may be negative. */
    public int hintBonus;


    /**
     * Selects the per-type branches in bonusFor and in the description builders; for example 15 is
     * what isShip tests, 18 isCaravan, 23 isAirship and 28 isTrain.
     */
    public final int typeId;
    public final boolean isSpecial;
    public final int nameRes;
    public final int descRes;
    public final int defaultRes;
    public final float baseX;
    public final float baseY;
    /**
     * Built level n is described by levels[n - 1]; null stands for a building without levels, and
     * hasLevels, spriteFor and describeName check for that.
     */
    public final BuildingLevel[] levels;

    public Building(int typeId, boolean isSpecial,
                    int nameRes, int descRes, int defaultRes,
                    float baseX, float baseY,
                    BuildingLevel... levels) {
        this.typeId = typeId;
        this.isSpecial = isSpecial;
        this.nameRes = nameRes;
        this.descRes = descRes;
        this.defaultRes = defaultRes;
        this.baseX = baseX;
        this.baseY = baseY;
        // An empty varargs list is stored as null, so callers only need a null check.
        this.levels = levels.length == 0 ? null : levels;
    }

    /**
     * The stage that reset returns to; markPrebuilt sets both count and stage to 1.
     */
    public int count;
    /**
     * Upgrade number n (1-based) is products[n - 1] and bit n - 1 of owned.
     */
    public ItemDescriptor[] products;      // Upgrades / Bonuses (Indexed)
    /**
     * The products in display order, which buildHint walks; setBonuses makes it the same array as
     * products, and setInputs reorders it.
     */
    public ItemDescriptor[] inputs;
    public int stock;
    public int sortIndex;
    public int maxLevel;
    public int productivity;
    /**
     * A value of -1 here, in skillId or in bonusFlagId disables that source in bonusFor.
     */
    public int boosterId = -1;
    public int skillId = -1;
    public int bonusFlagId = -1;
    public boolean pinned;
    public boolean disabled;
    public boolean locked;
    public int minUpgradeStage;
    public int buildCost;
    public int buildTime;
    public int[] bonusIds;
    /**
     * Indexes into Game.instance.allies, listed under "makes available" in buildDescription.
     */
    public int[] linkedIds;
    /**
     * These two unit gates and prerequisite decide isUnavailable; 0 means no gate.
     */
    public int startedUnitId;
    public int unlockedUnitId;
    public int capacity;
    public Building prerequisite;
    /** Quests that make the building available (A) and that it unlocks content for (B); 0: none. */
    public int prereqA;
    public int prereqB;
    /**
     * Companion building: reset, refreshRecipe and descriptions also act on it, and activeBuilding
     * chooses between it and this one.
     */
    public Building upgrade;
    /**
     * When set, isOwned checks for mode and requiredUpgrade, isBlocked and isStalled are answered
     * by this building instead.
     */
    public Building parentLink;
    public BuildingProduct[] recipes;
    /**
     * refreshRecipe places this recipe or secondaryRecipe in recipes[0], depending on whether
     * upgrade number mode is owned.
     */
    public BuildingProduct primaryRecipe;
    public BuildingProduct secondaryRecipe;
    /**
     * Upgrade number whose ownership switches recipes[0] to secondaryRecipe and the name to
     * titleRes.
     */
    public int mode;
    public int titleRes;
    public float posX;
    public float posY;
    public int defaultSprite;
    public float rotation;
    public float iconX;
    public float iconY;
    public float labelX;
    public float labelY;
    public boolean shadowed;
    public float iconScale;
    public boolean highlighted;
    public boolean blocking;
    public boolean walkable;
    public boolean selectable;
    /** Sprite frame drawn for an attached building (-1: none). */
    public int baseSprite = -1;
    public boolean animating;
    public boolean mirrored;
    public boolean glowing;
    public boolean hasUpgrade;
    public PointF entryPoint;
    public PointF exitPoint;
    public int spriteWidth;
    public int spriteHeight;
    public float spriteScale;
    public int spriteFrame;
    public float spriteAlpha;
    public int gridX;
    public int gridY;
    public Building attachedBuilding;
    public int gridIndex;
    public RectF[] touchRects;
    public RectF[] drawRects;
    public boolean hasFlag;
    public boolean needsRefresh;
    public int displayStage;
    public int displayCount;
    // value indicating the current construction or production stage
    public int stage;
    /** Times this building's job was done (the stats dialog reads allies[23].counter). */
    public int counter;
    // bit mask of owned upgrades, bit (n - 1) for upgrade n
    public int owned;
    /**
     * Non-null while a level or an upgrade is being built; priceIndex says which one (see
     * levelFor).
     */
    public ConstructionTask constructionTask;
    /**
     * Milliseconds the construction has run, or -1 once it is done; read sets it from the saved
     * elapsed time.
     */
    public int cycleCount;
    public int elapsedTime;
    public int priceIndex;
    // id of the production (craft/boost) process currently active and in progress (0 = none)
    public int focusId;
    // transient data container representing the currently displayed or selected operation
    public BuildingProduct current;
    /**
     * Number of units in the running batch; every duration of the production is multiplied by it.
     */
    public int multiplier;
    /**
     * Milliseconds the production has run, or -1 when it is finished and waits to be collected.
     */
    public int progress;
    // value representing the accumulated money units
    public int stored;
    /**
     * Low 3 bits hold a discount level (computeIncome, advanceTimer), bit 0x10 is isMarked, and
     * bits 8 to 15 index Game.colorTables (currentModifier).
     */
    public int modifierFlags;
    /**
     * Non-zero means hasModifier; isFastEnough and isAirshipRewardReady compare it with the
     * specific values 281, 186 and 282.
     */
    public int effectFlags;
    /**
     * Milliseconds; computeSale takes it as initialVal and divides it by 1000, and isFastEnough
     * and isAirshipRewardReady compare it with 2-hour, 4-hour and 1-hour limits.
     */
    public int cooldown;
    public int extraTime;
    /**
     * Seconds already taken off the running production; currentIncome and computeIncome subtract
     * it, and advanceTimer recomputes it.
     */
    public int earned;
    public boolean notified;
    public boolean autoCollect;
    public boolean boosted;
    public int boostCount;
    public float animationTime;

    /**
     * Appends a passive-income header, the item's icon and short name, and optionally a "+N"
     * bonus. With upgrade true it always prints and uses upgradeBonus. Otherwise it prints only
     * when countAtLevel(level) is positive.
     */
    public static void appendPassiveIncome(Context ctx, SpannableStringBuilder buf, BuildingProduct prod,
                                           int level, boolean upgrade) {
        if (upgrade || prod.countAtLevel(level) > 0) {
            buf.append(ctx.getString(R.string.passive_income) + "\n");
            Item2 item = (Item2) Game.activeItemsById.get(prod.itemId);
            Game.appendIcon(item.sortOrder, ctx, buf, item.buildShortName(ctx));
            // Without upgrade, the per-level bonus appears only above the required stage: with
            // requiredStage 2, level 3 shows " +perLevelBonus" and level 2 shows no number.
            if (upgrade ? prod.upgradeBonus > 0 : level > prod.requiredStage) {
                MathUtil2.appendNumber(new StringBuilder(" +"), upgrade ? prod.upgradeBonus : prod.perLevelBonus, buf);
            }
        }
    }

    /**
     * Writes "( inputs -> output )". The inputs are those recipes of the building that share the
     * chain group and required upgrade, have a non-zero input item and are not locked;
     * building.recipes must be non-null.
     */
    public static void appendRecipeChain(Context ctx, SpannableStringBuilder buf, Building building,
                                         BuildingProduct prod) {
        buf.append("\n( ");
        for (BuildingProduct input : building.recipes) {
            if (input.chainGroup == prod.chainGroup && input.requiredUpgrade == prod.requiredUpgrade
                    && input.inputItemId != 0 && !input.isLocked(building)) {
                Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(input.inputItemId)).sortOrder);
            }
        }
        buf.append(" ");
        Game.appendIcon24(ctx, buf, R.drawable.itm_arrow_right_small);
        buf.append(" ");
        Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(prod.itemId)).sortOrder);
        buf.append(" )");
    }

    public static void appendTrainDesc(Context ctx, SpannableStringBuilder buf) {
        buf.append(ctx.getString(R.string.train_desc) + "\n");
        // Item 1's icon comes first, then the item of every cargo group that is not locked.
        Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(1)).sortOrder);
        for (SpecialItem cargo : Game.instance.groups) {
            if (!cargo.isLocked()) {
                Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(cargo.itemId)).sortOrder);
            }
        }
    }

    /**
     * Returns how much to take off rewardIfBought; every caller here passes a duration. Each term
     * is an integer percentage truncated on its own. Example: booster level 3, skill level 20 and
     * the flag set, with 600: 3 * 600 * 10 / 100 = 180, plus 15 * 600 / 100 = 90, plus 30, giving
     * 300.
     */
    public final int bonusFor(int rewardIfBought) {
        int total = 0;

        if (boosterId != -1) {
            int level = Game.instance.boosters[boosterId].level;
            if (level > 0) {
                // Booster levels are capped at 5, at 10% each, so 50% at most. The plain
                // assignment is the first contribution, so nothing is lost.
                total = Math.min(level, 5) * rewardIfBought * 10 / 100;
            }
        }

        if (skillId != -1) {
            int level = Game.instance.activeSkills[skillId].level;
            if (level > 0) {
                // Skill levels are capped at 15, at 1% each.
                total += Math.min(level, 15) * rewardIfBought / 100;
            }
        }
        if (bonusFlagId != -1 && Game.instance.isBitSet(bonusFlagId))
            total += rewardIfBought * 5 / 100;

        // Train upgrades 5, 7, 8 and 9 each add their maxCount as a percent. isOwned already
        // checks that the index lies within products, so upgradeAt is non-null here.
        if (typeId == 28) {
            if (isOwned(5))
                total += upgradeAt(5).maxCount * rewardIfBought / 100;
            if (isOwned(7))
                total += upgradeAt(7).maxCount * rewardIfBought / 100;
            if (isOwned(8))
                total += upgradeAt(8).maxCount * rewardIfBought / 100;
            if (isOwned(9))
                return rewardIfBought * upgradeAt(9).maxCount / 100 + total;
        }

        return total;
    }

    /**
     * Total seconds for amount units: for example duration 600, bonus 180 and amount 2 give 840.
     * With a modifier active, the computeSale share for the whole batch is taken off as well.
     */
    public final int productionTime(BuildingProduct prod, int amount) {
        int duration = prod.duration;
        int total = (duration - bonusFor(duration)) * amount;
        return hasModifier() ? total - computeSale(prod.duration * amount, 0, 0, cooldown) : total;
    }

    public final Pack currentModifier() {
        if (modifierFlags == 0)
            return null;

        // Example: modifierFlags 0x0302 selects Game.colorTables[3], and its discount bits are 2;
        // an index past the table gives null.
        int modifierStage = (modifierFlags & 0xff00) >>> 8;
        if (modifierStage >= Game.colorTables.length)
            return null;

        return Game.colorTables[modifierStage];
    }

    /**
     * 1-based: index 0, a negative index, an index beyond products, or no products at all gives
     * null.
     */
    public final ItemDescriptor upgradeAt(int index) {
        if (this.products == null || index <= 0 || index > this.products.length)
            return null;
        return this.products[index - 1];
    }

    /**
     * Builds an upgrade's panel text in this order: title, icon, item, description with maxCount
     * filled in, per-type extras, max-order item list, durability item list, then either the mode
     * recipe's passive income (returning early) or the recipes this upgrade unlocks. An unknown
     * index leaves buf unchanged.
     */
    public final void describeUpgrade(int index, Context ctx, SpannableStringBuilder buf, boolean showTitle) {
        ItemDescriptor descriptor = upgradeAt(index);
        if (descriptor == null)
            return;

        if (showTitle) {
            SpanTextUtils.appendBoldText(buf, descriptor.getText(ctx));
            buf.append("\n");
        }
        int icon = descriptor.iconRes;
        if (icon != 0) {
            Game.appendSmallIcon(ctx, buf, icon);
            buf.append("\n");
        }
        int itemId = descriptor.itemId;
        if (itemId != 0) {
            Item2 item = (Item2) Game.activeItemsById.get(itemId);
            Game.appendIcon24(ctx, buf, item.sortOrder);
            buf.append(" ");
            if (!descriptor.hideItemName) {
                buf.append(item.buildName(ctx, false, true) + UApp.separator(false));
                buf.append("\n");
            }
        }
        int textRes = descriptor.descRes;
        if (textRes != 0) {
            String text = ctx.getString(textRes);
            // maxCount fills "%s" when the text has one, otherwise "%d"; with maxCount 0 the
            // placeholders stay in the text.
            if (descriptor.maxCount != 0) {
                if (text.contains("%s")) {
                    text = text.replace("%s", String.valueOf(descriptor.maxCount));
                } else {
                    text = text.replace("%d", String.valueOf(descriptor.maxCount));
                }
            }
            buf.append(text);
        }

        if (typeId == 3) {
            buf.append(ctx.getString(R.string.increases_capacity).replace("%d", String.valueOf(30)));
        } else if (typeId == 19 && CommonUtils.isOneOf(index, 2, 3)) {
            Game.appendCapacityInfo(ctx, buf, false, false, 50, 6, 0, false);
        } else if (typeId == 4) {
            if (index == 1) {
                buf.append(ctx.getString(R.string.shop_increases_coins));
            } else if (index == 2) {
                buf.append(ctx.getString(R.string.glass_recycling_desc1));
                buf.append("\n");
                Game.appendIcon24(ctx, buf, R.drawable.itm_empty_bottles);
                buf.append(String.valueOf(((Item2) Game.activeItemsById.get(110)).recycleAmount));
                buf.append(" ");
                Game.appendIcon24(ctx, buf, R.drawable.itm_arrow_right_small);
                buf.append(" ");
                Game.appendIcon24(ctx, buf, R.drawable.itm_glass);
                buf.append("1");
                buf.append("\n");
                buf.append(ctx.getString(R.string.glass_recycling_desc2));
                buf.append("\n");
                // Recyclable items are shown unless building 6 has a locked recipe for them; items
                // with no recipe there still show.
                Building shop = Game.instance.allies[6];
                for (Item2 item : Game.allItems) {
                    if (item.recyclable) {
                        BuildingProduct prod = shop.findRecipe(item.itemId);
                        if (prod == null || !prod.isLocked(shop)) {
                            Game.appendIcon24(ctx, buf, item.sortOrder);
                        }
                    }
                }
            }
        } else if (typeId == 20 && index == 4) {
            buf.append("+10 " + ctx.getString(R.string.durability) + UApp.separator(false));
            buf.append("\n");
            for (Item2 item : Game.allItems) {
                if (item.category == 7) {
                    Game.appendSmallIcon(ctx, buf, item.sortOrder);
                }
            }
        } else if (typeId == 21 && index == 2) {
            Game.appendLine(ctx, buf, 0, R.string.every_day_brings, false, 0, new int[]{42}, false, false,
                    false, false, false);
            SpanTextUtils.appendBoldText(buf, String.valueOf(descriptor.maxCount));
        } else if (typeId == 21 && index == 1) {
            buf.append(ctx.getString(R.string.ship) + UApp.separator(true) + "+25% "
                    + ctx.getString(R.string.fishing));
        } else if (typeId == 19 && (index == 4 || index == 5)) {
            buf.append("\n");
            Game.appendSmallIcon(ctx, buf, R.drawable.itm_crisis);
        } else if (typeId == 23 && index == 1) {
            buf.append(ctx.getString(R.string.airship_upgrade_desc));
            buf.append("\n(+1)");
        } else if (typeId == 28 && descriptor.hidden) {
            // Carriage type 0 draws one icon and any other value except -1 draws the other; the
            // size is 30 density-independent pixels in pixels, and the second size argument is
            // about two-thirds of it.
            int carriage = Game.carriageType(index);
            if (carriage != -1) {
                int size = (int) (ctx.getResources().getDisplayMetrics().density * 30.0F);
                SpanTextUtils.appendDrawableWithPadding(ctx, buf,
                        carriage == 0 ? R.drawable.itm_carr_fr : R.drawable.itm_carr_ps, size, (int) (size * 0.67F));
                buf.append("\n");
                buf.append(ctx.getString(R.string.airship_upgrade_desc));
            }
        } else if (typeId == 22 && CommonUtils.isOneOf(index, 1, 2)) {
            buf.append(ctx.getString(R.string.nursery_size) + " +2");
        } else if (typeId == 22 && index == 3) {
            buf.append(ctx.getString(R.string.makes_available));
            buf.append("\n");
            Game.appendIcon24(ctx, buf, R.drawable.itm_citadel);
            buf.append(" ");
            buf.append(ctx.getString(R.string.citadel));
            buf.append("\n");
            SpanTextUtils.appendItalicText(buf, ctx.getString(R.string.our_own_haven), false);
        } else if (typeId == 22 && descriptor.hidden && descriptor.themeColor != 15) {
            // Lists every collection whose stage equals this upgrade index and whose required unit
            // is 0 or unlocked; shown puts a line break before every entry after the first.
            boolean shown = false;
            for (ItemCollection collection : Game.instance.collections) {
                if (collection.stage == index) {
                    int unitId = collection.requiredUnitId;
                    if (unitId == 0 || Game.instance.getUnitById(unitId).isUnlocked()) {
                        if (shown) {
                            buf.append("\n");
                        }
                        SpanTextUtils.appendRelSizeText(buf, ctx.getString(R.string.collection) + UApp.separator(false),
                                0.9F, true);
                        collection.appendTo(ctx, buf, true);
                        shown = true;
                    }
                }
            }
        } else if (typeId == 29 && CommonUtils.isOneOf(index, 1, 2)) {
            Game.appendIcon24(ctx, buf, R.drawable.itm_goat);
            buf.append(" ");
            Game.appendAmount(ctx, buf, 1);
        } else if (typeId == 6 && index == 17) {
            Game.appendAmount(ctx, buf, 1);
        } else if (typeId == 5 && index == 11) {
            // Four fixed items; each one's icon is followed by the stat icon of the same position
            // k.
            int[] ids = {154, 157, 160, 163};
            for (int k = 0; k < 4; k++) {
                if (k > 0) {
                    buf.append("\n");
                }
                Game.appendMediumIcon(ctx, buf, ((Item2) Game.activeItemsById.get(ids[k])).sortOrder);
                Item2.appendStatIcon(k, ctx, buf, true);
            }
            buf.append("\n");
            buf.append(ctx.getString(R.string.incrust_hint));
        }

        // The item list is either this descriptor's ids or, when those are null, the ids of
        // upgrade idCount. level * 100 fills "%d", so level 2 shows 200.
        if (descriptor.ids != null || descriptor.idCount != 0) {
            buf.append(new StringBuilder(UApp.prepareText(ctx.getString(R.string.increases_max_order)
                    .replace("%d", String.valueOf(descriptor.level * 100)))).append(UApp.separator(false)).toString());
            int[] ids = descriptor.ids;
            if (ids == null) {
                ids = upgradeAt(descriptor.idCount).ids;
            }
            buf.append("\n");
            for (int id : ids) {
                Item2 item = (Item2) Game.activeItemsById.get(id);
                BuildingProduct prod = findRecipe(id);
                // Items with no recipe here, or with an unlocked one, are shown; items with a
                // locked recipe are left out.
                if (prod == null || !prod.isLocked(this)) {
                    Game.appendSmallIcon(ctx, buf, item.sortOrder);
                }
            }
        }
        if (descriptor.extraIds != null) {
            buf.append("+5 " + ctx.getString(R.string.durability) + UApp.separator(false));
            buf.append("\n");
            for (int id : descriptor.extraIds) {
                Item2 item = (Item2) Game.activeItemsById.get(id);
                // Category 22 tier 3 items appear only if their id is 163 or they are in
                // knownItems. All other items are hidden only when their recipe here is locked.
                if (item.category == 22 && item.tier == 3) {
                    if (id != 163 && !Game.instance.knownItems.contains(id)) {
                        continue;
                    }
                } else {
                    BuildingProduct prod = findRecipe(id);
                    if (prod != null && prod.isLocked(this)) {
                        continue;
                    }
                }
                Game.appendSmallIcon(ctx, buf, item.sortOrder);
            }
        }

        // When this upgrade is the mode switch of this building or of its companion, only the
        // secondary recipe's passive income is shown and the method ends.
        if (mode == index || upgrade != null && upgrade.mode == index) {
            buf.append("\n");
            appendPassiveIncome(ctx, buf, mode == index ? secondaryRecipe : upgrade.secondaryRecipe, 0, true);
            return;
        }
        // For type 30 the unlocked recipes are not listed under upgrade 4, and their item details
        // are skipped under upgrade 3 (below).
        if (recipes != null && (typeId != 30 || index != 4)) {
            int lastItemId = 0;
            boolean headerShown = false;
            for (BuildingProduct prod : recipes) {
                int prodItemId = prod.itemId;
                if (prod.requiredUpgrade == index) {
                    // Only adjacent recipes for the same item are merged, because lastItemId holds
                    // just the last one shown.
                    if (lastItemId == prodItemId) {
                        continue;
                    }
                    // Free upgrades (price 0) get the "allows to produce" header and item names;
                    // priced ones show icons only.
                    boolean detailed = descriptor.price == 0;
                    if (detailed && !headerShown) {
                        buf.append(ctx.getString(R.string.allows_to_produce));
                        buf.append("\n");
                        headerShown = true;
                    }
                    Item2 item = (Item2) Game.activeItemsById.get(prodItemId);
                    Game.appendSmallIcon(ctx, buf, item.sortOrder);
                    if (detailed) {
                        buf.append(" ");
                        buf.append(item.buildShortName(ctx));
                    }
                    if (prod.chained) {
                        appendRecipeChain(ctx, buf, this, prod);
                    } else if (prod.crafted) {
                        buf.append("\n( ");
                        for (Ingredient ingredient : prod.ingredients) {
                            Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(ingredient.itemId)).sortOrder);
                        }
                        buf.append(" ");
                        Game.appendIcon24(ctx, buf, R.drawable.itm_arrow_right_small);
                        buf.append(" ");
                        Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(prodItemId)).sortOrder);
                        buf.append(" )");
                    }
                    buf.append("\n");
                    if (typeId != 30 || index != 3) {
                        SpannableStringBuilder details = item.buildDescription(ctx, true, false, false, false, null,
                                null, true);
                        if (details != null) {
                            buf.append(details);
                        }
                    }
                    lastItemId = prodItemId;
                }
                // Runs for every recipe, not only for those the upgrade unlocks: a recipe whose
                // bonusUpgrades list this index appends its passive income once.
                if (prod.upgradeBonus > 0) {
                    for (int bonusUpgrade : prod.bonusUpgrades) {
                        if (bonusUpgrade == index) {
                            appendPassiveIncome(ctx, buf, prod, 0, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A set titleRes wins once upgrade mode is owned (checked on parentLink when linked).
     * Otherwise, with showStage, the level's name is used, with the stage clamped to the last
     * level: 3 levels and stage 5 read levels[2]. A level name of 0 falls back to nameRes.
     */
    public final String describeName(Context ctx, boolean showStage) {
        int nameId = nameRes;
        if (titleRes != 0 && mode != 0 &&
                (parentLink == null ? this : parentLink).isOwned(mode)) {
            nameId = titleRes;
        } else if (showStage && this.stage > 0 && levels != null) {
            nameId = levels[this.stage > levels.length ? levels.length - 1 : this.stage - 1].nameRes;
            if (nameId == 0)
                nameId = this.nameRes;
        }
        return ctx.getString(nameId);
    }

    /**
     * Same as currentIncome, except that the total is first scaled by the modifier's Pack when the
     * discount bits are non-zero. Example: duration 600, bonus 60 and multiplier 3 give 1620
     * seconds before scaling, minus earned.
     */
    public final int computeIncome() {
        BuildingProduct entry = this.current;
        if (entry == null)
            return 0;

        int basePrice = entry.duration;
        int bonusMult = bonusFor(basePrice);
        int base = basePrice - bonusMult;
        int total = base * this.multiplier;

        int discount = this.modifierFlags & 0x7;
        if (discount > 0) {
            Pack pack = currentModifier();
            if (pack != null)
                total = pack.getScaledValue(this.modifierFlags, total, discount);
        }
        return total - this.earned;
    }

    public final void setNeedsRefresh() {
        needsRefresh = true;
    }

    public final void useLargeIcon() {
        iconScale = 12.0F;
    }

    /**
     * A prebuilt building; reset keeps it at stage 1 because count is 1.
     */
    public final void markPrebuilt() {
        count = 1;
        stage = 1;
    }

    public final boolean isAirship() {
        return typeId == 23;
    }

    /**
     * True when the first recipe is passive; the passive branches of needsAttention,
     * isReadyToStart and leftoverTime then read stored.
     */
    public final boolean hasSingleRecipe() {
        return recipes != null && recipes[0].passive;
    }

    public final boolean hasModifier() {
        return this.effectFlags != 0;
    }

    public final boolean isRunnable() {
        return stage > 0 && !disabled &&
                hasAvailableRecipe() &&
                !isStalled() &&
                !isBlocked();
    }

    public final boolean isBlocked() {
        if (parentLink != null)
            return parentLink.isBlocked();

        // Blocked when a construction exists and is done (cycleCount -1) but has not been finished
        // yet.
        return hasMarket() && cycleCount == -1;
    }

    public final boolean isStalled() {
        if (parentLink != null)
            return parentLink.isStalled();

        // Stalled when a running construction's cycleCount is below elapsedTime.
        return cycleCount != -1 && cycleCount < elapsedTime;
    }

    public final boolean isCaravan() {
        return typeId == 18;
    }

    public final boolean isUpgradedOrFocused() {
        return hasUpgrade || isFocusedShip();
    }

    /**
     * Depends only on the type argument and this building's typeId.
     */
    public final boolean isSpecialFor(int type) {
        return typeId == 30 && type == 266;
    }

    public final boolean isFocusedShip() {
        return typeId == 30 && focusId == 266;
    }

    public final boolean isAirshipRewardReady(boolean showTimer, boolean isObserver) {
        // Only type 24 qualifies: effect 282, or effect 186 while building 6 owns upgrade 17.
        // showTimer also needs a cooldown of at least an hour. isObserver also needs no production
        // at all, or a running one with at least an hour left, counted with perks.
        if (typeId == 24) {
            if (effectFlags == 282 ||
                    effectFlags == 186 &&
                            Game.instance.allies[6].isOwned(17)) {
                if (!showTimer || cooldown >= 3600000) {
                    if (!isObserver || !hasProgress() ||
                            progress != -1 && remainingMillis(false) >= 3600000) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false once all three gates are open; while any gate is closed it returns true only
     * for an unbuilt building, so a built building never counts as unavailable.
     */
    public final boolean isUnavailable() {
        if (prerequisite == null || prerequisite.stage != 0) {
            if (startedUnitId == 0 || Game.instance.getUnitById(startedUnitId).isStarted()) {
                if (unlockedUnitId == 0 || Game.instance.getUnitById(unlockedUnitId).isUnlocked()) {
                    return false;
                }
            }
        }
        return stage == 0;
    }

    public final boolean hasLevels() {
        // stage counts built levels, so stage < levels.length means levels[stage] is a next level
        // to build.
        return levels != null && stage < levels.length;
    }

    public final boolean isAvailable() {
        return hasLevels() ||
                hasUnlockedProduct(true, true);
    }

    public final boolean needsAttention() {
        if (!hasProgress())
            return false;

        // Passive: a finished timer always needs attention. While it runs, attention is needed
        // only when stored exceeds one batch; countInBatch 2 and batchCount 3 give 6, so stored 7
        // is true. Non-passive: only a finished production needs attention.
        if (hasSingleRecipe()) {
            if (progress != -1) {
                int expected = stored;
                BuildingProduct upgradeBonus = current;
                int cnt = upgradeBonus.batchCount(this, false, false);

                int requirement = upgradeBonus.countInBatch(this) * cnt;
                if (expected <= requirement)
                    return false;
            }
            return true;
        } else {
            return progress == -1;
        }
    }

    public final boolean hasTimer() {
        return focusId != 0 && progress != -1;
    }

    public final boolean hasProgress() {
        return focusId != 0;
    }

    public final boolean isFastEnough() {
        if (!hasModifier())
            return true;

        // 14400000 ms is 4 hours for effects 281, 186 and 282; any other effect allows 2 hours.
        return cooldown <=
                (CommonUtils.equalsAny(effectFlags, 281, 186, 282) ? 14400000 : 7200000);
    }

    public final boolean isReadyToStart() {
        // A passive building can restart only when its store has room for a whole batch.
        if (hasSingleRecipe()) {
            if (hasProgress()) {
                if (progress == -1) {
                    BuildingProduct entry = current;

                    int templateCount = entry.batchCount(this, false, false);
                    int batchCount = entry.countInBatch(this) * templateCount;
                    int baseCost = current.duration;
                    int actualPrice = baseCost - bonusFor(baseCost);
                    // The store's limit is the units one day yields (86400 s * batch / time per
                    // cycle), capped at ten batches. Example: batch 6, duration 3600 and bonus 360
                    // give 86400 * 6 / 3240 = 160, capped to 60. stored 50 leaves 10, which is at
                    // least 6, so true; stored 55 gives false.
                    int getHours = 86400 * batchCount / actualPrice;
                    int merchAdjustment = Math.min(getHours, batchCount * 10);
                    if (merchAdjustment - stored >= batchCount) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            // A non-passive building is ready whenever no production is running.
            return !hasProgress();
        }
        return false;
    }

    /**
     * Configures a building with two alternative recipes: recipes becomes a one-element array
     * holding primary, mode is upgrade 1, and the name switches to the data center string once
     * that upgrade is owned.
     */
    public final void setRecipes(BuildingProduct primary, BuildingProduct secondary) {
        primaryRecipe = primary;
        secondaryRecipe = secondary;
        recipes = new BuildingProduct[1];
        mode = 1;
        recipes[0] = primary;
        titleRes = R.string.data_center;
    }

    public final boolean isShip() {
        return typeId == 15;
    }

    /**
     * Recomputes earned for a running production under a modifier. A positive delta is capped at
     * the remaining time with perks, and the elapsed seconds are (progress + delta) / 1000. The
     * batch duration passed to computeSale is discounted by the modifier's Pack but not by
     * bonusFor.
     */
    public final void advanceTimer(int delta) {
        if (!hasModifier() || !hasTimer() || current == null)
            return;
        if (delta > 0) {
            delta = Math.min(delta, remainingMillis(true));
        }

        int avg = current.duration * this.multiplier;

        int discount = this.modifierFlags & 0x7;
        if (discount > 0) {
            Pack pack = currentModifier();
            if (pack != null)
                avg = pack.getScaledValue(this.modifierFlags, avg, discount);
        }

        this.earned = computeSale(avg, (this.progress + delta) / 1000, this.earned, cooldown);
    }

    /**
     * True if any recipe is unlocked, its required stage has been reached, and its required
     * upgrade is 0 or owned (on parentLink when linked).
     */
    public final boolean hasAvailableRecipe() {
        if (recipes != null) {
            for (int i = 0; i < recipes.length; i++) {
                BuildingProduct entry = recipes[i];
                if (stage >= entry.requiredStage && !entry.isLocked(this)) {
                    if (entry.requiredUpgrade != 0 &&
                            !(this.parentLink == null ? this : this.parentLink).isOwned(entry.requiredUpgrade))
                        continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passive, upgraded or focused-ship buildings never auto-run. Neither does a building without
     * a running timer, one that needs attention, or a marked one.
     */
    public final boolean canAutoRun() {
        if (hasSingleRecipe() ||
                isUpgradedOrFocused() || !hasTimer() ||
                needsAttention() || isMarked())
            return false;

        int limit = progress;
        // 300000 ms is 5 minutes: only productions younger than that qualify.
        if (limit >= 300000L)
            return false;

        // threshold: half of current cycle length
        int threshold = currentIncome() * 1000 / 2;
        // Example: a current cycle of 400 s gives a threshold of 200000 ms, so progress 150000
        // qualifies.
        return limit < threshold;
    }

    /**
     * Hidden products count as upgrades, available only after the building is built and has
     * reached minUpgradeStage. Visible ones count as bonuses, available only when no next level
     * remains. themeColor is used as the upgrade number in the ownership check.
     */
    public final boolean hasUnlockedProduct(boolean upgrades, boolean bonuses) {
        if (products != null) {
            if (upgrades && (stage == 0 || stage < minUpgradeStage))
                upgrades = false;

            if (bonuses && hasLevels())
                bonuses = false;

            if (upgrades || bonuses) {
                for (int attempt = 0; attempt < products.length; attempt++) {
                    ItemDescriptor entry = products[attempt];
                    if (entry.hidden) {
                        if (upgrades && !entry.isBlocked() && !isOwned(entry.themeColor))
                            return true;
                    } else {
                        if (bonuses && !entry.isBlocked() && !isOwned(entry.themeColor))
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the building to its starting state: stage back to count, upgrades, construction,
     * research, deposit, production and effects cleared. recipes[0] goes back to the primary
     * recipe, and the companion is reset and given the same stage.
     */
    public final void reset() {
        this.stage = count;
        this.owned = 0;
        this.constructionTask = null;
        this.cycleCount = 0;
        this.elapsedTime = 0;
        this.priceIndex = 0;
        this.deposit = null;
        this.techMask = 0;
        this.counter = 0;
        if (techs != null) {
            for (Tech tech : techs) {
                tech.learned = false;
            }
        }
        clearProgress();
        this.effectFlags = 0;
        this.extraTime = 0;
        this.cooldown = 0;
        if (primaryRecipe != null)
            recipes[0] = primaryRecipe;
        if (upgrade != null) {
            upgrade.reset();
            upgrade.stage = stage;
        }
    }

    public final boolean isMarked() {
        return (modifierFlags & 0x10) != 0;
    }

    /**
     * Counts set bits of owned, where bit i stands for products[i]. Example: owned 0b101 with
     * products[2] hidden gives 1, or 2 with includeHidden.
     */
    public final int countOwnedUpgrades(boolean includeHidden) {
        if (this.products != null && this.owned != 0) {
            int result = 0;
            for (int i = 0; i < this.products.length; i++) {
                if (includeHidden || !this.products[i].hidden)
                    if ((this.owned & (1 << i)) != 0)
                        result++;
            }
            return result;
        }
        return 0;
    }

    public final boolean isOwned(int boostId) {
        // Shift binds looser than minus, so isOwned(3) tests bit 2 (0b100); out-of-range numbers
        // are false.
        return this.products != null && boostId > 0 && boostId <= this.products.length && (this.owned & (1 << boostId - 1)) != 0;
    }

    public final void highlight() {
        highlighted = true;
    }

    public final boolean isTrain() {
        return typeId == 28;
    }

    /**
     * Picks whichever of this building and its companion has goods to collect. With a passive
     * companion, this building wins if it needs attention; otherwise the companion is checked
     * first. null means neither needs attention.
     */
    public final Building activeBuilding() {
        if (upgrade != null && upgrade.recipes[0].passive) {
            if (!needsAttention()) {
                return upgrade.needsAttention() ? upgrade : null;
            }
        } else {
            if (upgrade != null && upgrade.needsAttention())
                return upgrade;

            if (!needsAttention())
                return null;
        }
        return this;
    }

    public final boolean hasMarket() {
        return this.currentMarket() != null;
    }

    public final float progressFraction() {
        BuildingRecipe current = this.currentMarket();
        if (current == null) {
            return 0.0F;
        }

        int cycleCount = this.cycleCount;
        if (cycleCount == -1)
            return 1.0F;

        // cycleCount is in ms and duration in seconds; the result stays below 1 until the
        // construction is done, which gives exactly 1.
        return CommonUtils.clampFloat((float) cycleCount / (current.duration * 1000), 0.0F, 0.999F);
    }

    /**
     * Another level or upgrade is offered, neither building has a non-passive production running,
     * and no finished construction waits.
     */
    public final boolean canBuildNow() {
        return isAvailable() &&
                (!hasProgress() || hasSingleRecipe()) &&
                (upgrade == null || !upgrade.hasProgress() || upgrade.hasSingleRecipe()) &&
                !isBlocked();
    }

    public final int progressStage() {
        BuildingRecipe current = this.currentMarket();
        if (current != null && current.duration != 0) {
            // Quarter of the construction reached: a duration of 100 s with elapsedTime 60000 ms
            // gives 240000 / 100000 = 2.
            return CommonUtils.clampInt(elapsedTime * 4 /
                    (current.duration * 1000), 0, 4);
        }
        return 0;
    }

    public final void pin() {
        pinned = true;
    }

    /**
     * Milliseconds left of a running construction (0 when there is none or it is done). If
     * cycleCount is below elapsedTime + extra, that gap is returned: elapsedTime 5000 and
     * cycleCount 3000 give 2000. Otherwise it returns the rest of the recipe's duration: 60 s with
     * cycleCount 20000 gives 40000.
     */
    public final int remainingTime(BuildingRecipe recipe, int extra) {
        if (recipe == null)
            recipe = currentMarket();
        if (recipe != null && this.cycleCount != -1) {
            int end = this.elapsedTime + extra;
            if (this.cycleCount < end)
                return end - this.cycleCount;
            return Math.max(recipe.duration * 1000 - this.cycleCount, 0);
        }
        return 0;
    }

    public final void setLabelPosition(float x, float y) {
        labelX = x;
        labelY = y;
    }

    /**
     * Milliseconds left of the running production; perks use computeIncome, but only when
     * modifierFlags is non-zero. A finished timer or no recipe gives 0.
     */
    public final int remainingMillis(boolean applyPerks) {
        if (this.progress != -1 && this.current != null) {
            int base = applyPerks && this.modifierFlags != 0 ? this.computeIncome() : this.currentIncome();
            return Math.max(base * 1000 - this.progress, 0);
        }
        return 0;
    }

    /**
     * Puts the secondary recipe in recipes[0] while upgrade mode is owned, otherwise the primary.
     * Progress is cleared only when the recipe actually changes and setProgress asks for it. The
     * companion is refreshed the same way.
     */
    public final void refreshRecipe(boolean setProgress) {
        if (primaryRecipe != null) {
            BuildingProduct target = (parentLink == null ? this : parentLink).isOwned(mode)
                    ? secondaryRecipe : primaryRecipe;
            if (recipes[0] != target) {
                recipes[0] = target;
                if (setProgress)
                    clearProgress();
            }
        }
        if (upgrade != null)
            upgrade.refreshRecipe(setProgress);
    }

    /**
     * Seconds the running production still takes: (duration - bonus) * multiplier - earned. For
     * example 600 - 60 = 540, times 2 is 1080, minus 100 earned is 980.
     */
    public final int currentIncome() {
        BuildingProduct entry = this.current;
        if (entry == null)
            return 0;

        int income = entry.duration;
        int bonus = bonusFor(income);
        int raw = income - bonus;
        int result = raw * this.multiplier;

        return result - this.earned;
    }

    /**
     * hasFlag turns on if any recipe has its own animation frames, which currentSprite then uses;
     * it is never turned off here.
     */
    public final void setProducts(BuildingProduct... recipes) {
        this.recipes = recipes;
        for (BuildingProduct recipe : recipes) {
            if (recipe.spriteStart != 0) {
                hasFlag = true;
                break;
            }
        }
    }

    /**
     * Level 0 means the next level (stage + 1); any other level is forced. The text is assembled
     * as per-type or recipe lines, linked buildings, grid layouts and extras. The description
     * resource is then put in front, and the stock text is appended in italics.
     */
    public final SpannableStringBuilder buildDescription(int level, Context ctx,
                                                         boolean showRecords, boolean showHint) {

        SpannableStringBuilder buf = new SpannableStringBuilder();
        boolean forced = level != 0;
        level = forced ? level : this.stage + 1;
        boolean odysseyShown = false;

        if (showRecords) {
            if (typeId == 15) {
                if (level == 1) {
                    buf.append(ctx.getString(R.string.ship_desc) + '\n');
                    ShipType[] baseItems = Game.instance.shipTypes;
                    for (int i = 0; i < baseItems.length; i++) {
                        Game.appendIcon24(ctx, buf, baseItems[i].iconRes);
                    }
                    for (int icon : Game.craftItems) {
                        Game.appendIcon24(ctx, buf, icon);
                    }
                } else if (level == 4) {
                    buf.append(ctx.getString(R.string.makes_available) + '\n');
                    buf.append(ctx.getString(R.string.spicy_odyssey) + '\n');
                    SpanTextUtils.appendItalicText(buf, ctx.getString(R.string.spicy_odyssey_desc), false);
                    odysseyShown = true;
                } else {
                    buf.append(ctx.getString(R.string.ship_upgrade_desc));
                }
            } else if (typeId == 18) {
                if (level == 1) {
                    buf.append(ctx.getString(R.string.caravan_desc) + '\n');
                    Game.appendIcon24(ctx, buf, ((Item2) Game.activeItemsById.get(100)).sortOrder);
                    for (int j = 0; j < Game.instance.cities.length; j++) {
                        City city = Game.instance.cities[j];
                        if (city.requiredUnitId == 0 || Game.instance.getUnitById(city.requiredUnitId).isUnlocked())
                            Game.appendIcon24(ctx, buf, city.getIcon());
                    }
                } else {
                    buf.append(ctx.getString(R.string.caravan_upgrade_desc));
                }
            } else if (typeId == 28) {
                if (level == 1) {
                    appendTrainDesc(ctx, buf);
                } else if (level == 2) {
                    buf.append(ctx.getString(R.string.increases_distance));
                }
            } else if (typeId == 23) {
                if (level == 1) {
                    buf.append(ctx.getString(R.string.airship_desc) + '\n');
                    for (AirshipRoute route : Game.instance.routes) {
                        if (!route.isHidden())
                            Game.appendIcon24(ctx, buf, route.getIcon());
                    }
                } else {
                    buf.append(ctx.getString(R.string.airship_upgrade_desc));
                    buf.append("\n(+2)");
                }
            } else if (typeId == 4) {
                if (level >= 2) {
                    if (level == 2)
                        buf.append(ctx.getString(R.string.shop_increases_goods));
                    else if (level == 3)
                        buf.append(ctx.getString(R.string.shop_increases_coins));

                    buf.append("\n");
                    SpanTextUtils.appendRelSizeText(buf, ctx.getString(R.string.shop_upgrade_hint2), 0.85F, showHint);
                }
            } else if (typeId == 2) {
                if (level >= 2) {
                    buf.append(ctx.getString(R.string.charity) + UApp.separator(true) + "+25% " + ctx.getString(R.string.experience));
                }
            } else if (typeId == 22) {
                if (level >= 2) {
                    buf.append(ctx.getString(R.string.makes_available) + "\n");
                    Game.appendIcon(R.drawable.itm_dungeon, ctx, buf, GameTables.getLabel((level - 1) * 3, 0));
                }
            } else if (hasSingleRecipe()) {
                appendPassiveIncome(ctx, buf, recipes[0], level, false);
            } else if (recipes != null) {
                boolean nameAdded = false;
                boolean hasPrev = false;
                int lastRecipeId = 0;

                // Two passes when there is a companion: this building's recipes, then the
                // companion's.
                for (int k = 0; k < (upgrade != null ? 2 : 1); k++) {
                    Building upg = k == 1 ? upgrade : this;
                    for (BuildingProduct prod : upg.recipes) {
                        // A passive recipe is described through the primary recipe, so the text
                        // stays the same after refreshRecipe has swapped in the secondary one.
                        if (prod.passive) {
                            BuildingProduct primary = upg.primaryRecipe;
                            if (primary != null && prod != primary) {
                                prod = primary;
                            }
                        }

                        if (prod.isLocked(this)) {
                            continue;
                        }
                        // Companion passive recipes print as passive income. Recipes with a
                        // per-level bonus also count at levels above their required stage.
                        boolean isUpgrade = k == 1 && upgrade != null && prod.passive;
                        boolean isPassive = level > prod.requiredStage && prod.perLevelBonus > 0;

                        // Only recipes without an upgrade requirement appear: those unlocked
                        // exactly at this level, the companion's passive ones, and those with a
                        // growing per-level amount.
                        if (prod.requiredUpgrade == 0 &&
                                (level == prod.requiredStage || isUpgrade || isPassive)) {
                            if (lastRecipeId == prod.itemId)
                                continue;

                            // The companion's name is printed once, as a bold heading before its
                            // first entry, and only when it differs from this building's name.
                            if (!nameAdded && k == 1 && upgrade != null && upgrade.nameRes != 0 &&
                                    upgrade.nameRes != nameRes && (!isUpgrade || level == prod.requiredStage)) {
                                if (hasPrev) {
                                    buf.append("\n");
                                    hasPrev = false;
                                }
                                SpanTextUtils.appendBoldText(buf, ctx.getString(upgrade.nameRes));
                                buf.append("\n");
                                nameAdded = true;
                            }

                            if (!hasPrev) {
                                if (!isUpgrade)
                                    buf.append(ctx.getString(R.string.allows_to_produce));
                                hasPrev = true;
                            }
                            if (!isUpgrade)
                                buf.append("\n");

                            if (isUpgrade) {
                                appendPassiveIncome(ctx, buf, prod, level, false);
                                // Item 263 unlocked at this level also gets a note that it can be
                                // invested.
                                if (prod.itemId == 263 && level == prod.requiredStage) {
                                    buf.append("\n");
                                    Game.appendIcon24(ctx, buf, R.drawable.itm_recycling);
                                    buf.append(" ");
                                    buf.append(ctx.getString(R.string.can_be_invested));
                                }
                                continue;
                            }

                            final Item2 item = (Item2) Game.activeItemsById.get(prod.itemId);
                            if (item.dungeonLimit > 0 && typeId == 29) {
                                Game.appendLargeIcon(ctx, buf, item.sortOrder);
                                buf.append(" ");
                                buf.append(item.buildShortName(ctx));
                                SpannableStringBuilder descA = item.describe(ctx, true, false);
                                if (descA != null) {
                                    buf.append("\n");
                                    buf.append(descA);
                                }
                            } else {
                                Game.appendIcon(item.sortOrder, ctx, buf, item.buildShortName(ctx));
                            }
                            if (prod.chained)
                                appendRecipeChain(ctx, buf, upg, prod);

                            if (isPassive) {
                                // Shows " xN" only when the amount at this level is above 1.
                                int mult = prod.countAtLevel(level);
                                if (mult > 1)
                                    buf.append(" x" + mult);
                            }
                            lastRecipeId = prod.itemId;
                        }
                        // A companion recipe unlocked at a lower level also counts as having shown
                        // the heading, so later entries do not print it.
                        if (k == 1 && upgrade != null && upgrade.nameRes != 0 && upgrade.nameRes != nameRes
                                && level > prod.requiredStage)
                            nameAdded = true;
                    }
                }
                // At the building's max level, the productivity line is put before everything
                // else.
                if (maxLevel != 0 && level == maxLevel) {
                    String messageA = ctx.getString(R.string.increases_productivity).replace("%d", String.valueOf(productivity));
                    if (buf.length() == 0)
                        buf.append(messageA);
                    else
                        buf.insert(0, messageA + "\n");
                }
            }

            if (linkedIds != null) {
                if (buf.length() > 0) buf.append("\n");
                buf.append(ctx.getString(R.string.makes_available) + "\n");
                for (int j = 0; j < linkedIds.length; j++) {
                    if (j > 0) buf.append("\n");
                    Building building = Game.instance.allies[linkedIds[j]];
                    String buildingName = building.describeName(ctx, false);
                    // Transport buildings and types 19 and 20 are shown with their first recipe's
                    // item icon, and type 27 with the train icon.
                    if (building.isCaravan() || building.isAirship() ||
                            building.typeId == 19 || building.typeId == 20) {
                        Game.appendIcon(((Item2) Game.activeItemsById.get(building.recipes[0].itemId)).sortOrder,
                                ctx, buf, buildingName);
                    } else if (building.typeId == 27) {
                        Game.appendIcon(R.drawable.itm_train, ctx, buf, buildingName);
                    } else {
                        buf.append(buildingName);
                    }
                }
                if (typeId == 21) {
                    Game.appendBourse(ctx, buf, R.string.bedouin);
                }
            }

            // Each grid layout tied to this type and exactly this level is announced. At type 22
            // level 1 it also gets the bonus icons and a bourse line.
            for (EnterAction info : Game.gridLayouts) {
                if (typeId == info.buildingType && level == info.minLevel) {
                    buf.append(ctx.getString(R.string.makes_available) + "\n");
                    Game.appendIcon(info.iconRes, ctx, buf, ctx.getString(info.textRes));
                    if (typeId == 22 && level == 1) {
                        buf.append("\n");
                        for (int icon : Game.bonusValues) {
                            Game.appendIcon24(ctx, buf, icon);
                        }
                        Game.appendBourse(ctx, buf, R.string.cultist);
                    }
                    if (info.descRes != 0) {
                        buf.append("\n");
                        String infoB = ctx.getString(info.descRes);
                        if (info.id == 17) {
                            infoB = MathUtil2.appendString(R.string.depository_desc2, ctx, new StringBuilder(StringUtil.concat(infoB, "\n")));
                        }
                        SpanTextUtils.appendItalicText(buf, infoB, showHint);
                    }
                }
            }

            // The train text also appears for type 27 while it is still unbuilt and level 1 is
            // shown.
            if (typeId == 27 && level == 1 && this.stage == 0) {
                buf.append("\n");
                appendTrainDesc(ctx, buf);
            }

            if (typeId == 30 && level == 3) {
                buf.append(IndexUtil.startLine(buf, "\n").append(ctx.getString(R.string.character))
                        .append(UApp.separator(true)).toString());
                buf.append("\n");
                buf.append(ctx.getString(R.string.has_chance_to_find));
                buf.append(" ");
                Game.appendLargeIcon(ctx, buf, R.drawable.itm_punched_card);

                // The drop rate came from the hero class table (location code 11), which does not
                // survive: no class gives an extra chance.
                int rate = 0;
                buf.append(IndexUtil.startLine(buf, "\n").append(ctx.getString(R.string.Class))
                        .append(UApp.separator(true)).toString());
                buf.append("\n");
                buf.append(ctx.getString(R.string.extra_drop_chance).replace("%s", "+" + rate + "%"));
                buf.append(" ");
                Game.appendLargeIcon(ctx, buf, R.drawable.itm_punched_card);
            }
        }

        int textResId = this.descRes;
        // The description goes first in the text; type 12 with records shows it only below level
        // 2.
        if (textResId != 0 && (typeId != 12 || !showRecords || level < 2)) {
            String firstMsg = ctx.getString(textResId);
            if (typeId == 1) {
                // Type 1 appends the daily-reward sentence. Types 3, 14 and 27 fill "%d" with 50,
                // type 19 fills it with 12 and adds the duties line, and a forced level of type 2
                // uses the hint-per-puzzle text.
                firstMsg = MathUtil2.appendString(R.string.increases_daily_rewards, ctx, new StringBuilder(StringUtil.concat(firstMsg, " ")));
            } else if (CommonUtils.equalsAny(typeId, 3, 14, 27)) {
                firstMsg = firstMsg.replace("%d", String.valueOf(50));
            } else if (typeId == 19) {
                firstMsg = MathUtil2.appendString(R.string.collects_duties, ctx,
                        new StringBuilder(StringUtil.concat(firstMsg.replace("%d", String.valueOf(12)), "\n")));
            } else if (typeId == 2 && forced) {
                firstMsg = ctx.getString(R.string.NN_hint_per_puzzle).replace("%s", "+1");
            }
            if (buf.length() == 0)
                buf.append(firstMsg);
            else {
                buf.insert(0, firstMsg + "\n");
            }
        }

        // stock is a string resource shown in italics. It is left out for forced levels above 1,
        // after the odyssey line, for a ship that is still available without records, for caravan
        // and train without records, for type 12 records from level 2, and for records of types 17
        // and 22.
        if (this.stock != 0 && (!forced || level <= 1) && (forced || !odysseyShown)
                && (typeId != 15 || showRecords || !isAvailable()) && (typeId != 18 || showRecords)
                && (typeId != 28 || showRecords) && (typeId != 12 || !showRecords || level < 2)
                && (!showRecords || typeId != 17 && typeId != 22)) {
            String resdescB = ctx.getString(this.stock);
            if (buf.length() != 0)
                buf.append("\n");
            SpanTextUtils.appendItalicText(buf, resdescB, showHint);
        }
        return buf;
    }

    /**
     * Ends any production: no recipe, timer, batch, store, modifier or earned time remains.
     */
    public final void clearProgress() {
        this.multiplier = 0;
        this.progress = 0;
        this.focusId = 0;
        this.current = null;
        this.stored = 0;
        this.modifierFlags = 0;
        this.earned = 0;
    }

    /**
     * Returns the shared group label of the hidden inputs that are still open, or the generic
     * build text if they span several groups or none has a label. A badgeCount carries forward to
     * the unlabelled entries after it. Example: A labelled X and open, B unlabelled and open, C
     * labelled Y but owned gives X.
     */
    public final String buildHint(Context ctx) {
        if (products == null)
            return null;

        int groupRes = 0, groups = 0, last = 0;
        boolean prev = false;
        for (int j = 0; j < inputs.length; j++) {
            ItemDescriptor entry = inputs[j];
            if (!entry.hidden)
                continue;
            if (entry.badgeCount != 0)
                last = entry.badgeCount;
            if (entry.isBlocked() || isOwned(entry.themeColor))
                continue;

            if (last != 0 && groupRes != last) {
                prev = false;
                groupRes = last;
            }

            if (!prev) {
                groups++;
                prev = true;
            }
        }
        return ctx.getString(groupRes == 0 || groups > 1 ? R.string.build : groupRes);
    }

    public final void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public final int currentSprite() {
        // Production frames only apply when the building has animated recipes and the current one
        // has frames; otherwise the level sprite is used.
        if (hasFlag && current != null && current.spriteStart != 0) {
            if (progress == -1)
                return current.spriteEnd;

            int income = currentIncome();
            if (multiplier == 1) {
                // income is in seconds, so income * 400 ms is the first 40% of the cycle, which
                // shows the start frame.
                if (progress < income * 400)
                    return current.spriteStart;

                return current.spriteMiddle;
            } else {
                // Cycles start, middle and end frames over the run: with multiplier 2 and 100 s,
                // progress 0 to 19999 ms is start, 20000 to 39999 is middle, 40000 to 59999 is
                // end, then the cycle repeats.
                int state = (progress * (multiplier * 3 - 1) / (income * 1000)) % 3;
                if (state == 0)
                    return current.spriteStart;
                else if (state == 1)
                    return current.spriteMiddle;
                else
                    return current.spriteEnd;
            }
        }
        return spriteFor(stage);
    }

    public final void setIconPosition(float x, float y) {
        iconX = x;
        iconY = y;
    }

    /**
     * Built levels are clamped to the last level's sprite. An unbuilt building shows defaultSprite
     * once a construction has passed its first quarter, and defaultRes otherwise.
     */
    public final int spriteFor(int level) {
        if (level > 0 && this.levels != null) {
            BuildingLevel current = this.levels[level > this.levels.length ? this.levels.length - 1 : level - 1];
            return current.spriteRes;
        }
        if (this.defaultSprite != 0 && progressStage() > 0)
            return this.defaultSprite;

        return this.defaultRes;
    }

    /**
     * indexes are 1-based product numbers giving the display order; positions past indexes keep
     * their natural product. With 4 products, setInputs(3, 1) gives [p3, p1, p3, p4]. products
     * must be set first.
     */
    public final void setInputs(int... indexes) {
        inputs = new ItemDescriptor[products.length];
        for (int i = 0; i < products.length; i++) {
            inputs[i] = i >= indexes.length ? products[i] : products[indexes[i] - 1];
        }
    }

    /**
     * The level or upgrade under construction, or null when nothing is being built.
     */
    public final BuildingRecipe currentMarket() {
        return constructionTask == null ? null : levelFor(priceIndex);
    }

    /**
     * Also tags every item listed in a descriptor's extraIds with this building's typeId
     * (slotCount) and the upgrade number (maxStack). Those items must already be in
     * activeItemsById.
     */
    public final void setBonuses(ItemDescriptor... bonuses) {
        products = bonuses.length == 0 ? null : bonuses;
        if (products != null) {
            for (int idx = 0; idx < products.length; idx++) {
                ItemDescriptor bonus = products[idx];
                if (bonus.extraIds != null) {
                    for (int i = 0; i < bonus.extraIds.length; i++) {
                        Item2 item = (Item2) Game.activeItemsById.get(bonus.extraIds[i]);
                        item.slotCount = typeId;
                        item.maxStack = bonus.themeColor;
                    }
                }
            }
            inputs = products;
        }
    }

    /**
     * Starts from the recipe's base capacity and adds base * level for each owned descriptor whose
     * item list contains the item. Example: base 10 and two owned descriptors of levels 1 and 2
     * give 10 + 10 + 20 = 40.
     */
    public final int stockBonus(BuildingProduct bonus) {
        int count = bonus.baseCapacity;
        if (this.products != null) {
            for (int i = 0; i < this.products.length; i++) {
                ItemDescriptor entry = this.products[i];
                if ((entry.ids != null || entry.idCount != 0) && isOwned(entry.themeColor)) {
                    int[] ids = entry.ids != null ? entry.ids : upgradeAt(entry.idCount).ids;
                    for (int k = 0; k < ids.length; k++) {
                        if (bonus.itemId == ids[k]) {
                            count = bonus.baseCapacity * entry.level + count;
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }

    public final void setDefaultStyle() {
        gridX = 81;
        gridY = 18;
    }

    /**
     * time and currentEarned are seconds, initialVal is ms and caps the result through totalValue.
     * Example: cost 1000, bonus 100, time 0, earned 0 and cap 3600 give income min(3600, 900 -
     * 200) = 700. The bonus adds 100 * 700 / 700 = 100, and a quarter of 800, rounded, is 200.
     */
    public final int computeSale(int cost, int time, int currentEarned, int initialVal) {
        int bf = bonusFor(cost);
        int totalValue = initialVal / 1000;
        double total = cost;
        double rate = cost - bf;
        double income = Math.min(totalValue,
                rate - (total - (time + currentEarned) * total / rate) * 0.2 - time - currentEarned);
        return currentEarned + (int) ((income + (bf > 0 ? bf * income / (rate - total * 0.2) : 0.0)) * 0.25 + 0.5);
    }

    /**
     * A non-zero index names the upgrade being built. Zero names the next level, levels[stage], or
     * null when none remains.
     */
    public final BuildingRecipe levelFor(int progress) {
        if (progress != 0)
            return upgradeAt(progress);

        if (levels != null && stage < levels.length)
            return levels[stage];
        return null;
    }

    public final float timerFraction(int duration) {
        if (progress == -1)
            return 1.0F;

        // Uses the production timer: duration is in seconds and progress in ms, and a finished
        // timer gives 1.
        return CommonUtils.clampFloat((float) progress / (duration * 1000), 0.0F, 0.999F);
    }

    /**
     * Returns stored units rather than time. A passive building gives what exceeds the running
     * batch (never below 0), or the whole store once finished. A non-passive one gives the store
     * only when finished.
     */
    public final int leftoverTime() {
        if (!hasProgress())
            return 0;

        if (hasSingleRecipe()) {
            int starsLeft = stored;
            if (progress == -1)
                return starsLeft;
            else {
                BuildingProduct entry = current;

                int cnt = entry.batchCount(this, false, false);
                int clamped = entry.countInBatch(this) * cnt;
                int currentStars = starsLeft - clamped;
                return Math.max(currentStars, 0);
            }
        } else {
            return progress == -1 ? stored : 0;
        }
    }

    public final BuildingProduct findRecipe(int buildId) {
        // Matches on the recipe id; an id of 0 never matches.
        if (this.recipes != null && buildId != 0) {
            for (BuildingProduct price : this.recipes) {
                if (price.id == buildId)
                    return price;
            }
        }
        return null;
    }

    /** The buff item put on the building (0: none) and its time span (ms since 1970). */
    public int buffItemId;
    public long buffStart;
    public long buffEnd;

    /** The share of the buff still to run, 0 to 1. */
    public final float buffRatio() {
        // Example: a 600000 ms buff with 150000 ms left gives 0.25; no item or an empty span gives
        // 0.
        long total = buffEnd - buffStart;
        if (buffItemId == 0 || total <= 0) {
            return 0.0F;
        }
        return CommonUtils.clampFloat((float) (buffEnd - System.currentTimeMillis()) / total, 0.0F, 1.0F);
    }

    public final int buffRemainingMs() {
        // Milliseconds until buffEnd, never negative.
        return buffItemId == 0 ? 0 : (int) Math.max(buffEnd - System.currentTimeMillis(), 0L);
    }

    /** Writes the building's progress: level, upgrades, construction and production. */
    public final void write(DataOutputStream out) throws IOException {
        // The field order and widths here define the save format and must match read: stage as a
        // short, owned as an int, then the construction flag.
        out.writeShort(stage);
        out.writeInt(owned);
        out.writeBoolean(constructionTask != null);
        if (constructionTask != null) {
            // Only written with a construction: which level or upgrade, and its elapsed ms, from
            // which read rebuilds the task.
            out.writeShort(priceIndex);
            out.writeLong(constructionTask.elapsed);
        }
        out.writeInt(focusId);
        out.writeInt(multiplier);
        out.writeInt(progress);
        out.writeInt(stored);
        out.writeInt(earned);
        out.writeInt(buffItemId);
        out.writeLong(buffStart);
        out.writeLong(buffEnd);
        out.writeInt(counter);
        out.writeInt(techMask);
        // The deposit count is written as a single byte, followed by one int per value.
        int n = deposit == null ? 0 : ((Integer[]) deposit.values).length;
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(deposit.get(i));
        }
    }

    public final void read(DataInputStream in) throws IOException {
        // Reads in write's order; construction and current recipe are rebuilt from the ids rather
        // than stored.
        stage = in.readShort();
        owned = in.readInt();
        constructionTask = null;
        if (in.readBoolean()) {
            priceIndex = in.readShort();
            long elapsed = in.readLong();
            // The bytes are consumed even if the level or upgrade no longer exists, and then no
            // task is created. The start time is set back by elapsed, so the task continues where
            // it stopped.
            BuildingRecipe recipe = levelFor(priceIndex);
            if (recipe != null) {
                constructionTask = new ConstructionTask(recipe, System.currentTimeMillis() - elapsed);
                constructionTask.elapsed = elapsed;
                // A completed construction sets cycleCount to -1, the done marker that isBlocked
                // and progressFraction test.
                cycleCount = constructionTask.isDone() ? -1 : (int) elapsed;
            }
        }
        focusId = in.readInt();
        multiplier = in.readInt();
        progress = in.readInt();
        stored = in.readInt();
        earned = in.readInt();
        current = null;
        // The recipe is found again by its id; if none matches, the loaded production is cleared.
        // The later fields are still read, so the stream stays aligned.
        if (focusId != 0) {
            current = findRecipe(focusId);
            if (current == null) {
                clearProgress();
            }
        }
        buffItemId = in.readInt();
        buffStart = in.readLong();
        buffEnd = in.readLong();
        counter = in.readInt();
        techMask = in.readInt();
        // Each tech's learned flag is derived from the loaded bit mask.
        if (techs != null) {
            for (Tech tech : techs) {
                tech.learned = hasTech(tech.id);
            }
        }
        // A count of 0 leaves deposit null. Otherwise the array has at least 4 slots, and the
        // unread ones are 0.
        int n = in.readByte();
        deposit = null;
        if (n > 0) {
            deposit = new DepositState();
            Integer[] values = new Integer[Math.max(n, 4)];
            for (int i = 0; i < values.length; i++) {
                values[i] = i < n ? in.readInt() : 0;
            }
            deposit.values = values;
        }
        // Re-selects recipes[0] from the loaded upgrade bits without clearing the progress just
        // read.
        refreshRecipe(false);
    }

    // ---------------------------------------------------------------- the map's layout and animation
    /** Drawn mirrored. */
    public boolean hidden;
    /** A moving building (ship, caravan, airship, train) is away; tripTime counts its trip (ms). */
    public boolean active;
    public boolean stopped;
    public boolean paused;
    public int tripTime;
    /** Trip length (ms) for the hop (colIndex) and the voyage (rowIndex), and the voyage's ease. */
    public int colIndex = 1000;
    public int rowIndex = 1000;
    public float scale = 1.0F;
    /** How far along the trip it is drawn, 0 to 1. */
    public float rate;
    public PointF basePoint = new PointF();
    public PointF targetPoint = new PointF();
    public float offsetX;
    public float offsetX2;
    public float offsetXB;
    public float tileX;
    public float tileY;
    public float scrollBase;
    public float scrollX;
    public float dragY;
    public float flingX;
    public int levelBadge;
    public int maxStage;
    public int extraSlots;
    public int bobPeriod;
    public int bobPhase;
    public boolean emitsWhenIdle;
    public boolean boostedSmoke;
    public boolean mirrorEmitters;
    public boolean visible = true;
    public boolean shrinkLabel;
    public LayoutNode slotB;
    public LayoutNode slotBAlt;
    public LayoutNode slotC;
    public LayoutNode[] slots;
    public LayoutNode[] clickBoxes;
    public RectF[] hitBoxes;
    public RectF[] timerHitBoxes;
    public SpritePlacement[] emitters;
    /** The train's engine parts. */
    public Item2 stats;
    public Market market;

    /** Not on the map yet: not built and its gates are not open. */
    public final boolean canBeUpgraded() {
        return isUnavailable();
    }

    public final boolean isUnderConstruction() {
        return constructionTask != null && !constructionTask.isDone();
    }

    /** Its construction is done and waits for a tap to finish. */
    public final boolean isUpgradeReady() {
        return constructionTask != null && constructionTask.isDone();
    }

    public final boolean isFinished() {
        // A production exists and its timer has reached -1.
        return hasProgress() && progress == -1;
    }

    /** The building whose goods the map shows over this one. */
    public final Building getSource() {
        Building active = activeBuilding();
        return active != null ? active : hasProgress() ? this : null;
    }

    public final boolean isEmpty() {
        return !needsAttention();
    }

    public final int getCount() {
        return leftoverTime();
    }

    public final boolean hasTask() {
        return hasProgress();
    }

    /** The item being made. */
    public final Item2 getTask() {
        // Looks the item up in BoardState.itemsById, not in Game.activeItemsById.
        return current == null ? null : (Item2) BoardState.itemsById.get(current.itemId);
    }

    /** The time the construction or the production has run (ms). */
    public final int getElapsed(boolean withBonus) {
        // A construction's elapsed ms is capped at Integer.MAX_VALUE. A finished production
        // reports its full length; otherwise the ms run so far.
        if (constructionTask != null) {
            return (int) Math.min(constructionTask.elapsed, Integer.MAX_VALUE);
        }
        return progress == -1 ? getDurationSeconds() * 1000 : progress;
    }

    /**
     * Seconds: the construction recipe's duration, or what currentIncome reports for the
     * production.
     */
    public final int getDurationSeconds() {
        if (constructionTask != null) {
            return constructionTask.recipe.duration;
        }
        return currentIncome();
    }

    public final boolean keepsFlip() {
        return false;
    }

    public final boolean hasSmokeOffset() {
        return false;
    }

    /** The office counts the transports' loads on their rows. */
    public final boolean hasCountBadge() {
        return isCaravan() || isTrain() || isAirship();
    }

    public final boolean isBusy() {
        return constructionTask != null;
    }

    /** Its collections are counted in the stats. */
    public boolean hasMinorFlag;

    // ---------------------------------------------------------------- the building dialog
    /** The research (techs) of the building: learned bits (techMask), the one researched now. */
    public Tech[] techs;
    /** Every tech of the guild. */
    public static final Tech[] allTechs = new Tech[0];
    /**
     * Bit n set means tech n is learned (see hasTech); read rebuilds every tech's learned flag
     * from it.
     */
    public int techMask;
    public int researchTechId;
    /** The building whose craft shows with this one (0: none), and its type. */
    public Building pairedBuilding;
    /** The resources already put towards the next level, by the level's resource index. */
    public DepositState deposit;
    /** The production time of the running task (ms), as the dialog counts it. */
    public int progressMs;
    public boolean productHidden;
    public int classLevelLimit;
    public boolean useCustomSprite;
    public SpriteInfo customSprite;
    public SpriteInfo overlay;
    public SpriteInfo overlay2;
    public boolean flatOverlay;
    public TechSprite techSprite;
    public int specialLevel;

    /** It has levels to build at all. */
    public final boolean isUpgradable() {
        return levels != null;
    }

    /** Another level can be built now. */
    public final boolean canLevelUp() {
        // Unlike canUpgrade, this also needs the building to be built already.
        return hasLevels() && constructionTask == null && stage > 0;
    }

    public final boolean canUpgrade() {
        return hasLevels() && constructionTask == null;
    }

    public final boolean hasResearch() {
        return techs != null && techs.length > 0;
    }

    public final boolean hasTech(int techId) {
        // Only ids 1 to 31 can be set; techId 3 tests 0b1000, and 0 or ids of 32 and above are
        // always false.
        return techId > 0 && techId < 32 && (techMask & (1 << techId)) != 0;
    }

    public final Tech getTech(int techId) {
        if (techs != null) {
            for (Tech tech : techs) {
                if (tech.id == techId) {
                    return tech;
                }
            }
        }
        return null;
    }

    /** Techs (or, with classes, the class skills) are still to learn. */
    public final boolean hasTechsOrClasses(boolean classes, boolean withTechs) {
        // True while any tech is unlearned or, when classes is set, while an upgrade or bonus is
        // still open (see hasUnlockedProduct).
        if (withTechs && techs != null) {
            for (Tech tech : techs) {
                if (!tech.learned) {
                    return true;
                }
            }
        }
        return classes && hasUnlockedProduct(true, true);
    }

    public final boolean isTrainStation() {
        return isTrain();
    }

    public final boolean hasShipyard() {
        return isShip();
    }

    public final boolean hasCaravan() {
        return isCaravan();
    }

    public final boolean hasAirship() {
        return isAirship();
    }

    public final boolean hasCraft() {
        // Built, with at least one recipe that can run now.
        return stage > 0 && hasAvailableRecipe();
    }

    public final boolean isCrafting() {
        return hasProgress();
    }

    /** A buff item speeds it up. */
    public final boolean isBoosted() {
        return buffItemId != 0 && buffRemainingMs() > 0;
    }

    /** The construction under way (its recipe), or null. */
    public final BuildingRecipe getActiveRecipe() {
        return constructionTask == null ? null : constructionTask.recipe;
    }

    /** The time a trip of seconds takes for this building, its bonuses counted. */
    public final int profitFor(BuildingProduct product, int seconds) {
        return seconds - bonusFor(seconds);
    }

    public final BuildingProduct getRecipe(int index) {
        // Out-of-range indexes and a building without recipes give null.
        return recipes != null && index >= 0 && index < recipes.length ? recipes[index] : null;
    }

    /**
     * The recipe (cost, time) of the building dialog's upgrade panel: the next level for techId 0, else researching
     * that tech; null if there is none.
     */
    public final BuildingRecipe getTechRecipe(int techId) {
        if (techId == 0) {
            return levelFor(0);
        }
        if (techs != null) {
            for (Tech tech : techs) {
                if (tech.id == techId) {
                    return tech.asRecipe();
                }
            }
        }
        return null;
    }

    /** The share of the running production done, 0 to 1. */
    public final float getProgress() {
        // Fraction of the production's current length done; 1 once finished.
        return current == null ? 0.0F : timerFraction(currentIncome());
    }

    /** The time left of a construction (ms), counting extra ms more. */
    public final int getRemainingTime(BuildingRecipe recipe, int extra) {
        return remainingTime(recipe, extra);
    }

    /** The construction's quarter reached (0..4). */
    public final int getExpStage() {
        return progressStage();
    }

    public final String getName(Context ctx, boolean showStage) {
        return describeName(ctx, showStage);
    }

    public final String getTitle(Context ctx, boolean showStage) {
        return describeName(ctx, showStage);
    }

    public final String getExtensionsTitle(Context ctx) {
        return ctx.getString(R.string.extensions);
    }

    /** The building's level description (level 0: the next one). */
    public final SpannableStringBuilder getDescription(int level, Context ctx, boolean detailed, boolean showHint) {
        return buildDescription(level, ctx, detailed, showHint);
    }

    public final int getSpriteId(int level) {
        return spriteFor(level);
    }

    /** What a tech does, for the tech panel. */
    public final void appendTechInfo(int techId, Context ctx, SpannableStringBuilder buf, boolean full) {
        Tech tech = getTech(techId);
        if (tech != null) {
            buf.append(ctx.getString(tech.nameRes));
            if (full && tech.descRes != 0) {
                buf.append("\n").append(ctx.getString(tech.descRes));
            }
        }
    }

    /** True when the building has reached stage (level) minLevel (PageDungeon's citadel door). */
    public final boolean hasLevel(int minLevel) {
        return stage >= minLevel;
    }

    /** A building's upgrade flag: the tech bit (BestiaryDialogs: building 6, bit 16 opens the morph mode). */
    public final boolean hasFlag(int bit) {
        return hasTech(bit);
    }
}
