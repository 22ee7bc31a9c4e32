/*
 * Quest holds one quest card's fixed definition (trigger, conditions, required items, level sets,
 * zone data, texts and rewards) together with a compact runtime state packed into four bytes:
 * stateBits, flagBits (one bit per met condition), indexBits (the start index) and highBits (the
 * chosen level set). The setters are called while the tables are built, before anything reads the
 * card. start and refresh reset that state and pre-mark conditions the player already meets.
 * tryComplete, both isAvailable overloads and isSatisfied test the state against the global Game2
 * and BoardState instances. buildDescription and appendUnlocks turn the definition into styled
 * SpannableStringBuilder text, so Game2.instance and Game2.activeItemsById must already be loaded
 * when they run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.HashMap;
import java.util.Locale;

/**
 * In stateBits, start sets 0x10 and clears 0x80, and complete does the reverse. isEnabled is
 * therefore true only between those two calls, isLocked is true after either one, and isFlagged is
 * true only after complete.
 */
public class Quest {
    /** State bits of the quest card (TaskRunnable2 29: 0x10 cleared and 0x80 set when a done card is removed). */
    public byte flags;

    public boolean locked;
    public int triggerId;
    public boolean dirty;
    public int extraCount;
    public boolean ignoredFlag;
    public int triggerParam;
    /**
     * req1 to req4 are optional extra gates for tryComplete; a null slot counts as met, and each
     * non-null slot must report isSatisfied.
     */
    public QuestCondition req1;
    public QuestCondition req2;
    public QuestCondition req3;
    public QuestCondition req4;
    /**
     * Zone ids indexed by the current stage of the building at buildingId; isAvailable clamps the
     * stage to the last entry.
     */
    public int[] slots;
    public int targetIndex;
    public int zoneValue;
    public int zoneLimit;
    public boolean zoneFlag;
    /**
     * Set only by stageOnly.
     */
    public boolean stageOnlyMode;
    /**
     * zoneMode and zoneModeOverride decide which crafted modes pass the second check in
     * isAvailable(int, int).
     */
    public int zoneMode;
    public int zoneModeValue;
    public int zoneModeOverride;
    /**
     * When set, isAvailable(int, int) also requires conditions[0] to be satisfied, so conditions
     * must then be non-empty.
     */
    public boolean requiresFirst;
    public int weight;
    public int[] firstIds;
    public int[] secondIds;
    public TextSpan[] extraItems;
    public int slotIndex;
    /**
     * Assigned by setConditions, which also sets hasLinked when any entry has a zoneRef other than
     * -1.
     */
    public QuestCondition[] conditions;
    public boolean hasLinked;
    /**
     * Required items, each shown as an item id (position) and an amount (getLength) by
     * buildDescription.
     */
    public TextSpan[] items;
    public int[] itemIds;
    /**
     * Chosen from by start and recorded in highBits; it must be non-null before start runs,
     * because start reads its length.
     */
    public LevelSet[] levelSets;
    public int group;
    public int kind;
    /**
     * Index into Game2.instance.allies; 0 means the quest has no building, and getBuildingState
     * and getStepCount then return 0.
     */
    public int buildingId;
    public boolean done;
    public boolean skipped;
    public boolean useAny;
    public byte stateBits;
    public boolean flagged;
    public byte flagBits;
    /**
     * Per-step bonus used by countItems; 0 or less turns the bonus off.
     */
    public int multiplier;
    public byte indexBits;
    public boolean finished;
    public byte highBits;
    public int descIndex;
    public int descRes;
    public String suffix;
    public int count;
    public int level;
    public String tag;
    public int duration;
    public int bonusA;
    public boolean bonusB;
    public boolean known;
    /**
     * parentX.gate lets refresh count a resource as held when that building's market has it in
     * stock; parentY and parentZ are only stored here.
     */
    public QuestCondition parentX;
    public QuestCondition parentY;
    public QuestCondition parentZ;
    /**
     * With the default -1, tryComplete never matches, because it rejects resultId -1 and any other
     * id differs.
     */
    public int triggerType = -1;
    /**
     * With -1, isAvailable(int, int) can match the asked zone only through slots or linked
     * conditions.
     */
    public int zoneId = -1;
    /**
     * Index of the flagBits bit that marks the required items as handed over; -1 means the items
     * are not gated by a bit.
     */
    public int itemsBit = -1;
    public int counter = 0;
    public final int id;
    public final int category;
    public final int name;
    public final int variant;
    public final String key;

    /**
     * Sets only the final identity fields; every other field keeps its default until the table
     * setters run.
     */
    public Quest(int id, int category, int name, int variant, String key) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.variant = variant;
        this.key = key;
    }

    /**
     * Starts an unlock list with a line break and the now-available heading; appendUnlocks calls
     * it at most once per call, before the first entry it writes.
     */
    public static void appendAvailableHeader(Activity activity, SpannableStringBuilder builder, boolean forUnlock) {
        if (forUnlock) {
            builder.append("\n");
        } else {
            builder.append("\n");
        }
        builder.append(activity.getString(R.string.now_available_to_you));
    }

    // Packs the state into four bytes: state flags, condition bits, index and level set.
    public final void setState(int state) {
        // This is the inverse of getState. For example, 0x04030201 gives stateBits 1, flagBits 2,
        // indexBits 3 and highBits 4; >>> and the 0xff masks keep each byte independent of the
        // sign.
        stateBits = (byte) (state & 0xff);
        flagBits = (byte) (state >>> 8 & 0xff);
        indexBits = (byte) (state >>> 16 & 0xff);
        highBits = (byte) (state >>> 24 & 0xff);
    }

    /**
     * ORs one condition bit into flagBits. Only bits 0 to 7 survive the byte cast, so bit 3 on
     * 0b0001 gives 0b1001, while bit 8 is lost.
     */
    public final void flagValidic(int bit) {
        flagBits = (byte) (1 << bit | flagBits);
    }

    public void start(int index, java.util.Random random) {
        // Clearing 0x80 and setting 0x10 makes isEnabled true and isLocked true, so a started card
        // can no longer pass tryComplete.
        stateBits = (byte) ((byte) (stateBits & ~0x80) | 0x10);
        byte levelSet = 0;
        // Restarting forgets every condition met before; refresh marks the ones still met again.
        flagBits = 0;
        byte indexByte = (byte) index;
        indexBits = indexByte;
        boolean useAny = this.useAny;
        LevelSet[] levelSets = this.levelSets;
        // With useAny and more than one level set, the set is random: the caller's Random if one
        // is given, otherwise the app-wide one. Without useAny the start index picks the set
        // directly: index 2 with three sets gives 2, while index 5 falls back to 0. The index
        // should stay within 0 to 127 to survive the byte cast.
        if (useAny) {
            if (levelSets.length > 1) {
                levelSet = (byte) (random != null ? random.nextInt(levelSets.length)
                        : UApp.instance.random.nextInt(levelSets.length));
            }
        } else if (indexByte < levelSets.length) {
            levelSet = indexByte;
        }
        highBits = levelSet;
    }

    public final void refresh() {
        // Starts at index 0 with the app random. The loop below then sets the bit of each
        // condition the player already meets, so a freshly started card does not ask again for
        // things already held.
        start(0, null);
        if (conditions != null && isEnabled()) {
            for (QuestCondition condition : conditions) {
                int resourceId = condition.resourceId;
                // A resource condition counts as met if the game holds the resource. Failing that,
                // it counts when parentX names a gate building at stage 0 whose current market
                // recipe lists this resource with an amount above zero.
                if (resourceId != 0 && condition.bitIndex != -1) {
                    Game2 game = Game2.instance;
                    if (game.hasResource(resourceId)) {
                        flagValidic(condition.bitIndex);
                    } else {
                        QuestCondition parent = this.parentX;
                        if (parent != null) {
                            int gate = parent.gate;
                            if (gate != 0) {
                                // The gate index must point to an existing building in allies; a
                                // null entry here would throw.
                                Building building = game.allies[gate];
                                if (building.stage == 0 && building.hasMarket()) {
                                    BuildingRecipe recipe = building.currentMarket();
                                    if (recipe.resources != null) {
                                        // Only the first matching recipe slot with stock is
                                        // needed; break stops the scan once the bit is set.
                                        for (int i = 0; i < recipe.resources.length; i++) {
                                            if (recipe.resources[i].position == condition.resourceId
                                                    && building.market.getAmount(i) > 0) {
                                                flagValidic(condition.bitIndex);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int mapLevel = condition.mapLevel;
                // A map-level condition is met when that level is in either the inventory or the
                // cache.
                if (mapLevel != 0 && condition.bitIndex != -1) {
                    Game2 game = Game2.instance;
                    if (game.inventory.contains(mapLevel) || game.cache.contains(condition.mapLevel)) {
                        flagValidic(condition.bitIndex);
                    }
                }
            }
        }
    }

    public final void setDirty() {
        dirty = true;
    }

    public final void setParents(QuestCondition parentX, QuestCondition parentY, QuestCondition parentZ) {
        this.parentX = parentX;
        this.parentY = parentY;
        this.parentZ = parentZ;
    }

    public final void setTrigger(int type, int id, QuestCondition first, QuestCondition second,
            QuestCondition third) {
        triggerType = type;
        triggerId = id;
        req1 = first;
        req2 = second;
        req3 = third;
    }

    /**
     * Same effect as setTrigger with fixed trigger type 17 and id 410, but it fills all four
     * requirement slots.
     */
    public final void subkindNames(QuestCondition first, QuestCondition second, QuestCondition third,
            QuestCondition fourth) {
        triggerType = 17;
        triggerId = 410;
        req1 = first;
        req2 = second;
        req3 = third;
        req4 = fourth;
    }

    public final void setSimpleTrigger(QuestCondition first) {
        // Fixes triggerType 15 and id 419. The nonzero triggerParam makes tryComplete accept type
        // 0 or 1 but reject type -1.
        triggerType = 15;
        triggerId = 419;
        triggerParam = 1100;
        req1 = first;
        req2 = null;
        req3 = null;
    }

    public final void setBonus(int bonusA, boolean bonusB) {
        this.bonusA = bonusA;
        this.bonusB = bonusB;
    }

    public final void setDone() {
        done = true;
    }

    public final void setCounts(int descIndex, int descRes) {
        this.descIndex = descIndex;
        this.descRes = descRes;
    }

    /**
     * conditions must be non-null and hold no null entries, since each entry's zoneRef is read.
     * hasLinked only ever turns true here.
     */
    public final void setConditions(QuestCondition... conditions) {
        this.conditions = conditions;
        for (QuestCondition condition : conditions) {
            if (condition.zoneRef != -1) {
                hasLinked = true;
            }
        }
    }

    /**
     * Leaves zoneMode and zoneModeValue as they were, unlike initFull.
     */
    public final void init(int zoneId, int zoneValue, int zoneLimit, boolean zoneFlag) {
        this.zoneId = zoneId;
        this.zoneValue = zoneValue;
        this.zoneLimit = zoneLimit;
        this.zoneFlag = zoneFlag;
    }

    public final void stageOnly() {
        stageOnlyMode = true;
    }

    public final void initFull(int zoneId, int zoneValue, int zoneLimit, int zoneMode, int zoneModeValue,
            boolean zoneFlag) {
        this.zoneId = zoneId;
        this.zoneValue = zoneValue;
        this.zoneLimit = zoneLimit;
        this.zoneFlag = zoneFlag;
        this.zoneMode = zoneMode;
        this.zoneModeValue = zoneModeValue;
    }

    public final void setFinished() {
        finished = true;
    }

    public final String describe(Context context) {
        // The descRes string is prepared, then title-cased. When suffix is set, it is appended
        // after StringUtil.joinWith adds the space separator.
        String title = Game2.toTitleCase(UApp.prepareText(context.getString(descRes)));
        if (suffix != null) {
            return StringUtil.joinWith(title, " ").append(suffix).toString();
        }
        return title;
    }

    /**
     * Returns null when the card has neither conditions nor items. Otherwise it builds one
     * bulleted paragraph per visible condition (unless needBoldTitle), then a Required list of
     * items, and drops the final line break. allDone draws every condition and the item bit as
     * met; compact drops the Required heading when no item bit is shown; largeIcons only changes
     * the bullet size.
     */
    public final SpannableStringBuilder buildDescription(Context context, boolean compact, boolean allDone,
            boolean needBoldTitle, boolean largeIcons) {
        if (this.conditions == null && this.items == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        float density = context.getResources().getDisplayMetrics().density;
        // Bullet size in pixels: at density 2.0 it is 56 px with largeIcons and 52 px without,
        // with 16 px of padding.
        int iconSize = (int) ((largeIcons ? 28 : 26) * density);
        int iconPadding = (int) (8.0F * density);
        QuestCondition[] conditions = this.conditions;
        if (conditions != null && !needBoldTitle) {
            builder.append("\n");
            int indent = (int) (density * 6.0F);
            // Inline icons follow scaledDensity, so they grow with the user's font scale, unlike
            // the bullets.
            int textIconSize = (int) (context.getResources().getDisplayMetrics().scaledDensity * 20.0F);
            Bitmap doneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.quest_done_a);
            Bitmap notDoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.quest_done_b);
            Bitmap progressBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.quest_progr_a);
            Bitmap progressGrayBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.quest_progr_bw);
            for (int index = 0; index < this.conditions.length; index++) {
                QuestCondition condition = this.conditions[index];
                // A satisfied condition is always listed; an unmet one is listed only if isHidden
                // is false.
                boolean satisfied = allDone || condition.isSatisfied(this, 0L);
                if (satisfied || !condition.isHidden(this)) {
                    // A quarter-height break separates entries; the first entry gets none, because
                    // the section already began with a line break.
                    if (index > 0) {
                        SpanTextUtils.appendLineBreakWithSize(builder, 0.25F);
                    }
                    int start = builder.length();
                    // For a named condition, resultRed -1 means no icon and 0 means derive one
                    // from the resource item. For the other texts, 0 generally means no icon, and
                    // the product branch then uses the saw drawable.
                    int icon = condition.resultRed;
                    int subtitle = condition.subkindNames;
                    if (subtitle != 0) {
                        builder.append(context.getString(subtitle));
                        builder.append("\n");
                    }
                    int nameRes = condition.nameRes;
                    if (nameRes != 0) {
                        String text = context.getString(nameRes);
                        // The argument is substituted only when the string actually contains %s;
                        // otherwise textArg is ignored.
                        if (condition.textArg != null && text.contains("%s")) {
                            text = text.replace("%s", condition.textArg);
                        }
                        builder.append(text);
                        if (icon == -1) {
                            icon = 0;
                        } else if (icon == 0) {
                            // Falls back to altResourceId when resourceId is 0. The item's
                            // sortOrder is used as a drawable id, so the id must be in
                            // activeItemsById or the cast-and-read throws.
                            int resourceId = condition.resourceId;
                            if (resourceId != 0 || condition.altResourceId != 0) {
                                HashMap itemsById = Game2.activeItemsById;
                                if (resourceId == 0) {
                                    resourceId = condition.altResourceId;
                                }
                                icon = ((Item2) itemsById.get(resourceId)).sortOrder;
                            }
                        }
                        if (icon != 0) {
                            builder.append(" ");
                            SpanTextUtils.appendDrawable(context, builder, icon, textIconSize, 0);
                        }
                    } else {
                        // Unnamed conditions are described by the first field set, in this order:
                        // levelCount, then gate (a nonzero gate gets no text, only the bullet),
                        // guildLevel, cookingLevel, resource, itemRef, harukaLevel, mapLevel,
                        // referenceLevel, dungeonId, productId, dungeonType, kindRef and zoneRef.
                        int levelCount = condition.levelCount;
                        if (levelCount != 0) {
                            Building building = Game2.instance.allies[condition.buildingIndex];
                            // A negative levelCount stands for the building's last level; for
                            // example, -1 on a building with 5 levels prints level 5.
                            if (levelCount < 0) {
                                levelCount = building.levels.length;
                            }
                            builder.append(context.getString(R.string.to_build) + UApp.labelSeparator(true));
                            if (icon != 0) {
                                SpanTextUtils.appendDrawable(context, builder, icon, textIconSize, 0);
                                builder.append(" ");
                            }
                            builder.append(building.describeName(context, false) + " "
                                    + Game2.levelLabel(context, levelCount));
                        } else if (condition.gate == 0) {
                            if (condition.guildLevel > 0) {
                                // Locale.US keeps the level digits Western whatever the device
                                // locale, and the localized full stop is appended after the
                                // formatted text.
                                builder.append(new StringBuilder(String.format(Locale.US,
                                        context.getString(R.string.reach_level_NN_in_the_guild),
                                        Integer.valueOf(condition.guildLevel)))
                                        .append(context.getString(R.string.full_stop)).toString());
                            } else {
                                int cookingLevel = condition.cookingLevel;
                                // verb starts as learn. The product branch switches it to build
                                // for hidden descriptors.
                                int verb = R.string.learn;
                                if (cookingLevel > 0) {
                                    builder.append(context.getString(R.string.learn) + UApp.labelSeparator(true));
                                    if (icon != 0) {
                                        SpanTextUtils.appendDrawable(context, builder, icon, textIconSize, 0);
                                        builder.append(" ");
                                    }
                                    builder.append(context.getString(R.string.cooking) + " "
                                            + Game2.levelLabel(context, condition.cookingLevel));
                                } else {
                                    int resourceId = condition.resourceId;
                                    int craftVerb = R.string.to_craft;
                                    // With either resource id set, control jumps to the final else
                                    // branch, which names the resource item.
                                    if (resourceId == 0 && condition.altResourceId == 0) {
                                        int itemRef = condition.itemRef;
                                        if (itemRef != 0) {
                                            Item2 item = (Item2) Game2.activeItemsById.get(itemRef);
                                            // Category 14 items read as to craft, with their icon
                                            // before the name. Other items read as required and
                                            // show no icon.
                                            builder.append(new StringBuilder()
                                                    .append(context.getString((item.category == 14)
                                                            ? R.string.to_craft
                                                            : R.string.required))
                                                    .append(UApp.labelSeparator(true)).toString());
                                            if ((item.category == 14)) {
                                                SpanTextUtils.appendDrawable(context, builder, item.sortOrder,
                                                        textIconSize, 0);
                                                builder.append(" ");
                                            }
                                            builder.append(item.buildShortName(context));
                                            // Item 87 of category 14 also gets the craftifact word
                                            // in parentheses after its name.
                                            if ((item.category == 14) && item.itemId == 87) {
                                                builder.append(" (");
                                                builder.append(context.getString(R.string.craftifact));
                                                builder.append(")");
                                            }
                                        } else if (condition.harukaLevel > 0) {
                                            builder.append(context.getString(R.string.haruka)
                                                    + UApp.labelSeparator(true));
                                            builder.append(context.getString(R.string.learn)
                                                    + UApp.labelSeparator(true));
                                            if (icon != 0) {
                                                SpanTextUtils.appendDrawable(context, builder, icon, textIconSize, 0);
                                                builder.append(" ");
                                            }
                                            builder.append(context.getString(
                                                    Game2.instance.advancedSkills[condition.harukaIndex].nameRes)
                                                    + " " + Game2.levelLabel(context, condition.harukaLevel));
                                        } else if (condition.mapLevel > 0) {
                                            builder.append(String.format(Locale.US,
                                                    context.getString(R.string.get_map_lvl_N),
                                                    Integer.valueOf(condition.mapLevel)));
                                            if (icon != 0) {
                                                builder.append(" ");
                                                SpanTextUtils.appendDrawable(context, builder, icon, textIconSize, 0);
                                            }
                                        } else if (condition.referenceLevel > 0) {
                                            // With formatRes 0, the condition adds no text, only
                                            // its bullet.
                                            int formatRes = condition.formatRes;
                                            if (formatRes != 0) {
                                                builder.append(String.format(Locale.US, context.getString(formatRes),
                                                        Integer.valueOf(condition.referenceLevel)));
                                            }
                                        } else {
                                            int dungeonId = condition.dungeonId;
                                            if (dungeonId != -1) {
                                                int dungeonKind = condition.dungeonKind;
                                                // dungeonId indexes Game2.groups for kind 28 and
                                                // Game2.cities for kind 18. Negative or out-of-range
                                                // ids and other kinds add no text.
                                                if (dungeonKind == 28) {
                                                    if (dungeonId >= 0) {
                                                        SpecialItem[] groups = Game2.instance.groups;
                                                        if (dungeonId < groups.length) {
                                                            SpecialItem target = groups[dungeonId];
                                                            builder.append(context.getString(R.string.to_visit)
                                                                    + UApp.labelSeparator(true));
                                                            SpanTextUtils.appendDrawable(context, builder,
                                                                    ((Item2) Game2.activeItemsById.get(target.itemId))
                                                                            .sortOrder,
                                                                    textIconSize, 0);
                                                            builder.append(" ");
                                                            builder.append(context.getString(target.titleRes));
                                                        }
                                                    }
                                                } else if (dungeonKind == 18 && dungeonId >= 0) {
                                                    City[] cities = Game2.instance.cities;
                                                    if (dungeonId < cities.length) {
                                                        City city = cities[dungeonId];
                                                        builder.append(context.getString(R.string.to_visit)
                                                                + UApp.labelSeparator(true));
                                                        SpanTextUtils.appendDrawable(context, builder, city.getIcon(),
                                                                textIconSize, 0);
                                                        builder.append(" ");
                                                        builder.append(context.getString(city.titleRes));
                                                    }
                                                }
                                            } else {
                                                int productId = condition.productId;
                                                if (productId != 0) {
                                                    // productId picks a building in allies and
                                                    // productIndex its upgrade descriptor. A hidden
                                                    // descriptor reads as build with a tool icon, and a
                                                    // visible one reads as technology with the tech
                                                    // icon.
                                                    ItemDescriptor descriptor = Game2.instance.allies[productId]
                                                            .upgradeAt(condition.productIndex);
                                                    StringBuilder label = new StringBuilder();
                                                    if (descriptor.hidden) {
                                                        verb = R.string.build;
                                                    }
                                                    builder.append(label.append(context.getString(verb))
                                                            .append(UApp.labelSeparator(true)).toString());
                                                    if (descriptor.hidden) {
                                                        if (icon == 0) {
                                                            icon = R.drawable.itm_saw;
                                                        }
                                                        SpanTextUtils.appendDrawable(context, builder, icon,
                                                                textIconSize, 0);
                                                        builder.append(" ");
                                                    } else {
                                                        SpanTextUtils.appendDrawable(context, builder,
                                                                R.drawable.itm_tech, textIconSize, 0);
                                                        builder.append(IndexUtil.withSeparator(builder, " ")
                                                                .append(context.getString(R.string.technology))
                                                                .append(UApp.labelSeparator(true)).toString());
                                                    }
                                                    builder.append(descriptor.getText(context));
                                                } else if (condition.dungeonType != -1) {
                                                    // The dungeon label replaces %s in the description,
                                                    // then a tinted icon follows. Group C uses the egypt
                                                    // icon with filter 0. Group B uses the rail icon
                                                    // with filter 0 for type 22 and the cave icon with
                                                    // filter 1 otherwise. All other types use the plain
                                                    // dungeon icon.
                                                    builder.append(context
                                                            .getString(R.string.dungeons_and_nonograms_desc)
                                                            .replace("%s",
                                                                    GameTables.getLabel(condition.dungeonType, 0)));
                                                    builder.append(context.getString(R.string.full_stop));
                                                    builder.append(" ");
                                                    boolean egypt = GameTables.isMidGroupC(condition.dungeonType);
                                                    int dungeonType = condition.dungeonType;
                                                    if (egypt) {
                                                        SpanTextUtils.appendFilteredDrawable(context, builder,
                                                                R.drawable.itm_egypt, textIconSize, 0,
                                                                (android.graphics.PorterDuffColorFilter) GameTables.pieceFilter(dungeonType, 0));
                                                    } else if (GameTables.isMidGroupB(dungeonType)) {
                                                        int caveType = condition.dungeonType;
                                                        if (caveType == 22) {
                                                            SpanTextUtils.appendFilteredDrawable(context, builder,
                                                                    R.drawable.itm_cave_rail, textIconSize, 0,
                                                                    (android.graphics.PorterDuffColorFilter) GameTables.pieceFilter(caveType, 0));
                                                        } else {
                                                            SpanTextUtils.appendFilteredDrawable(context, builder,
                                                                    R.drawable.itm_cave, textIconSize, 0,
                                                                    (android.graphics.PorterDuffColorFilter) GameTables.pieceFilter(caveType, 1));
                                                        }
                                                    } else {
                                                        SpanTextUtils.appendDrawable(context, builder,
                                                                R.drawable.itm_dungeon, textIconSize, 0);
                                                    }
                                                } else {
                                                    int kindRef = condition.kindRef;
                                                    if (kindRef != 0) {
                                                        // Names another quest by id: its describe text when
                                                        // it has descRes, otherwise its title-cased name
                                                        // string.
                                                        Quest quest = Game2.instance.getUnitById(kindRef);
                                                        builder.append(context.getString(R.string.to_complete)
                                                                + UApp.labelSeparator(true));
                                                        builder.append(quest.descRes != 0 ? quest.describe(context)
                                                                : Game2.toTitleCase(context.getString(quest.name)));
                                                        if (icon != 0) {
                                                            builder.append(" ");
                                                            SpanTextUtils.appendDrawable(context, builder, icon,
                                                                    textIconSize, 0);
                                                        }
                                                    } else if (condition.zoneRef != -1) {
                                                        SpanTextUtils.appendDrawable(context, builder,
                                                                R.drawable.itm_dungeon, textIconSize, 0);
                                                        builder.append(" ");
                                                        builder.append(GameTables.getLabel(condition.zoneRef, 0));
                                                        // The dungeon item uses the larger bullet size. A
                                                        // hidden item shows a question-mark icon and no
                                                        // name, so its identity stays unshown.
                                                        if (condition.dungeonItemId != 0) {
                                                            builder.append(" ");
                                                            Item2 item = (Item2) Game2.activeItemsById
                                                                    .get(condition.dungeonItemId);
                                                            boolean secret = item.hidden;
                                                            SpanTextUtils.appendDrawable(context, builder,
                                                                    secret ? R.drawable.ic_question_black
                                                                            : item.sortOrder,
                                                                    iconSize, 0);
                                                            if (!secret) {
                                                                builder.append(" ");
                                                                builder.append(item.buildName(context, false, false));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        HashMap itemsById = Game2.activeItemsById;
                                        if (resourceId == 0) {
                                            resourceId = condition.altResourceId;
                                        }
                                        Item2 item = (Item2) itemsById.get(resourceId);
                                        StringBuilder label = new StringBuilder();
                                        // Item 134 reads acquire instead of to craft; every other
                                        // resource item keeps to craft.
                                        if (item.itemId == 134) {
                                            craftVerb = R.string.acquire;
                                        }
                                        builder.append(label.append(context.getString(craftVerb))
                                                .append(UApp.labelSeparator(true)).toString());
                                        SpanTextUtils.appendDrawable(context, builder, item.sortOrder, textIconSize, 0);
                                        builder.append(" ");
                                        builder.append(item.buildShortName(context));
                                    }
                                }
                            }
                        }
                    }
                    // The line break ends the paragraph inside the span below, so the bullet
                    // applies to this whole entry.
                    builder.append("\n");
                    boolean bounded = condition.bounded;
                    // Bounded conditions get check-box images (done or not done) and no indent.
                    // Unbounded ones get progress images, colour when met and grey otherwise,
                    // indented by 6 dp.
                    Bitmap bitmap = bounded ? satisfied ? doneBitmap : notDoneBitmap
                            : satisfied ? progressBitmap : progressGrayBitmap;
                    int offset = bounded ? 0 : indent;
                    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not
                    // join this entry's span.
                    builder.setSpan(new BitmapLeadingSpan(bitmap, iconPadding, iconSize, iconSize, offset, 0), start,
                            builder.length(), 33);
                }
            }
        }
        if (this.items != null) {
            // The item bit is drawn only when the card also has conditions; a card with items
            // alone shows no check for them.
            boolean showItemsBit = conditions != null && itemsBit != -1;
            // With needBoldTitle no separator is written, because the condition section was
            // skipped.
            if (!needBoldTitle) {
                if (conditions != null) {
                    builder.append("\n");
                } else if (compact) {
                    builder.append("\n");
                } else {
                    SpanTextUtils.appendLineBreakWithSize(builder, 0.5F);
                }
            }
            int itemIndent = (int) (1.0F * density);
            int itemOffset;
            // The Required heading is omitted only for a compact card that has no item bit to
            // show. StyleSpan(1) is Typeface.BOLD.
            if (!compact || showItemsBit) {
                int start = builder.length();
                builder.append(context.getString(R.string.required) + UApp.labelSeparator(false));
                builder.setSpan(new StyleSpan(1), start, builder.length(), 33);
                builder.setSpan(new RelativeSizeSpan(1.1333F), start, builder.length(), 33);
                builder.append("\n");
                // With a shown item bit, the heading itself carries the done or not-done check and
                // the items are pushed 16 dp to the right. Otherwise the heading is centred and
                // the items sit at offset 0.
                if (showItemsBit && !needBoldTitle) {
                    boolean satisfied = allDone || hasBit(itemsBit);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                            satisfied ? R.drawable.quest_done_a : R.drawable.quest_done_b);
                    builder.setSpan(new BitmapLeadingSpan(bitmap, iconPadding, iconSize, iconSize, 0, 0), start,
                            builder.length(), 33);
                    SpanTextUtils.appendLineBreakWithSize(builder, 0.5F);
                    itemOffset = (int) (16.0F * density);
                } else {
                    builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start,
                            builder.length(), 33);
                    SpanTextUtils.appendLineBreakWithSize(builder, 0.25F);
                    itemOffset = 0;
                }
            } else {
                itemOffset = 0;
            }
            for (int index = 0; index < this.items.length; index++) {
                TextSpan entry = this.items[index];
                // Lists of 10 or more items are packed without the thin breaks to save height.
                if (index > 0 && this.items.length < 10) {
                    SpanTextUtils.appendLineBreakWithSize(builder, 0.15F);
                }
                int start = builder.length();
                Item2 item = (Item2) Game2.activeItemsById.get(entry.position);
                builder.append(item.buildShortName(context));
                // The amount is shown only above 1; an amount of 3 adds " (x3)" after the short
                // name.
                if (entry.getLength() > 1) {
                    builder.append(" (x" + entry.getLength() + ")");
                }
                // Missing amounts are shown in red.
                if (needBoldTitle && Game2.instance.inventory.getCount(entry.position) < entry.getLength()) {
                    builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dark_red_text)),
                            start, builder.length(), 33);
                }
                builder.append("\n");
                // sortOrder must be a drawable id, since the bullet bitmap is decoded from it.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), item.sortOrder);
                builder.setSpan(new BitmapLeadingSpan(bitmap, iconPadding, iconSize, iconSize, itemIndent, itemOffset),
                        start, builder.length(), 33);
            }
        }
        // Each paragraph ends with a line break, so the last one is trimmed: "a\nb\n" becomes
        // "a\nb". The check also covers an empty builder.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder;
    }

    /**
     * isAvailable(int, int) uses this stage to choose an entry of slots. It returns 0 for no
     * building or an empty allies entry.
     */
    public int getBuildingState() {
        int buildingId = this.buildingId;
        if (buildingId != 0) {
            Building building = Game2.instance.allies[buildingId];
            if (building != null) {
                return building.stage;
            }
        }
        return 0;
    }

    public int getStepCount() {
        int buildingId = this.buildingId;
        if (buildingId != 0) {
            Building building = Game2.instance.allies[buildingId];
            if (building != null) {
                // A building without a level table counts as one step.
                if (building.levels == null) {
                    return 1;
                }
                return building.levels.length;
            }
        }
        return 0;
    }

    /**
     * Appends every entry this quest's id makes available and returns whether any was written.
     * forUnlock compares the id with building prereqA and descriptor requiredA; otherwise it
     * compares with prereqB and requiredB. Only the non-unlock case adds crafting rules, the
     * recycling project and perks.
     */
    public final boolean appendUnlocks(Activity activity, SpannableStringBuilder builder, boolean forUnlock) {
        boolean appended = false;
        int id = this.id;
        for (Building building : Game2.instance.cells) {
            if (id == (forUnlock ? building.prereqA : building.prereqB)) {
                if (!appended) {
                    appendAvailableHeader(activity, builder, forUnlock);
                    appended = true;
                }
                builder.append("\n");
                Game2.appendIconLine(R.drawable.itm_saw, activity, builder, building.describeName(activity, false));
            }
        }
        for (Building building : Game2.instance.cells) {
            // Products are checked only on buildings that cannot be upgraded, and blocked
            // descriptors are skipped.
            if (building.products != null && !building.canBeUpgraded()) {
                for (ItemDescriptor descriptor : building.products) {
                    if (id == (forUnlock ? descriptor.requiredA : descriptor.requiredB) && !descriptor.isBlocked()) {
                        if (!appended) {
                            appendAvailableHeader(activity, builder, forUnlock);
                            appended = true;
                        }
                        builder.append("\n");
                        if (descriptor.hidden) {
                            Game2.appendIconLine(R.drawable.itm_saw, activity, builder, descriptor.getText(activity));
                        } else {
                            Game2.appendIconLine(R.drawable.itm_tech, activity, builder,
                                    activity.getString(R.string.technology) + UApp.labelSeparator(true)
                                            + descriptor.getText(activity));
                        }
                    }
                }
            }
        }
        if (!forUnlock) {
            for (ItemDescription description : Game2.bonusRules) {
                // Lists crafted rules whose required building is this id and which are not yet
                // usable, naming the required item.
                if (description.crafted && description.requirement != null
                        && description.requirement.requiredBuilding == id && !description.isUsable()) {
                    if (!appended) {
                        appendAvailableHeader(activity, builder, forUnlock);
                        appended = true;
                    }
                    builder.append("\n");
                    Item2 item = (Item2) Game2.activeItemsById.get(description.requirement.itemId);
                    Game2.appendIconLine(R.drawable.itm_hammer32, activity, builder,
                            activity.getString(R.string.craftifact) + UApp.labelSeparator(true)
                                    + item.buildShortName(activity));
                }
            }
            // Quest id 40 also lists the recycling project, but only while computeFreeSlots
            // reports no free slot.
            if (id == 40) {
                Game2 game = Game2.instance;
                if (game.computeFreeSlots() <= 0) {
                    if (!appended) {
                        appendAvailableHeader(activity, builder, forUnlock);
                        appended = true;
                    }
                    Game2.appendIconLine(R.drawable.itm_recycling, activity, builder,
                            IndexUtil.withSeparator(builder, "\n").append(activity.getString(R.string.project))
                                    .append(" ").append(game.activeSkills[16].getLabel(1, false)).toString());
                }
            }
            for (Perk perk : GameTables.perks) {
                if (perk.trigger == id) {
                    if (!appended) {
                        appendAvailableHeader(activity, builder, forUnlock);
                        appended = true;
                    }
                    builder.append("\n");
                    int icon = perk.iconRes;
                    // A perk without its own icon takes its ability's icon. With neither, the icon
                    // stays 0.
                    if (icon == 0) {
                        if (perk.ability != null) {
                            icon = perk.ability.getIcon();
                        } else {
                            icon = 0;
                        }
                    }
                    builder.append(activity.getString(R.string.skill) + UApp.labelSeparator(true));
                    Game2.appendIconLine(icon, activity, builder, activity.getString(perk.titleRes));
                }
            }
        }
        return appended;
    }

    /**
     * Returns the first condition tied to the zone that is visible and either unlocked or still
     * unmet. It returns null when hasLinked is false or the zone is -1, and it relies on
     * conditions being set whenever hasLinked is true.
     */
    public final QuestCondition findCondition(int zone) {
        if (hasLinked && zone != -1) {
            for (QuestCondition condition : conditions) {
                if (condition.zoneRef == zone && !condition.isHidden(this)
                        && (condition.unlocked || !condition.isSatisfied(this, 0L))) {
                    return condition;
                }
            }
        }
        return null;
    }

    public final int countItems(TextSpan entry) {
        int amount = entry.getLength();
        // Only item position 1 gets the bonus. For example, with the building at stage 3 (gives
        // 2), owned (+1), allies[12] at stage 0 and bit 8 unset, the bonus is 3. With multiplier 5
        // and amount 10 that gives 25, or 35 when the app's extra flag adds 2.
        if (multiplier > 0 && entry.position == 1) {
            Game2 game = Game2.instance;
            Building building = game.allies[1];
            int bonus = Math.max(building.stage - 1, 0);
            if (building.isOwned(1)) {
                bonus++;
            }
            if (game.allies[12].stage > 0) {
                bonus++;
            }
            if (game.isBitSet(8)) {
                bonus++;
            }
            return (UApp.instance.extra ? bonus + 2 : bonus) * multiplier + amount;
        }
        return amount;
    }

    public final int getState() {
        // Each byte is masked with 0xff before shifting, so a negative byte such as (byte) 0x90
        // contributes 0x90 instead of 0xFFFFFF90.
        int state = stateBits & 0xff | (flagBits & 0xff) << 8 | (indexBits & 0xff) << 16;
        return (highBits & 0xff) << 24 | state;
    }

    /**
     * A card without conditions is never satisfied, even if it has items. Only bounded conditions
     * can fail it, because unbounded progress rows never block. With items and an item bit, that
     * bit must also be set.
     */
    public final boolean isSatisfied(long msPast) {
        QuestCondition[] conditions = this.conditions;
        if (conditions != null) {
            for (QuestCondition condition : conditions) {
                if (condition.bounded && !condition.isSatisfied(this, msPast)) {
                    return false;
                }
            }
            if (items != null) {
                int itemsBit = this.itemsBit;
                if (itemsBit != -1 && !hasBit(itemsBit)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean isFlagged() {
        return (stateBits & 0x80) != 0;
    }

    public final boolean matchesLast(int itemRef) {
        // itemRef 0 never matches, and only the last condition is compared.
        if (itemRef != 0) {
            QuestCondition[] conditions = this.conditions;
            if (conditions != null && conditions.length > 0 && conditions[conditions.length - 1].itemRef == itemRef) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAvailable(int crafted, int resultFid) {
        // The first path accepts a linked condition for the zone, using the same test as
        // findCondition, when crafted is 0 or -1 and the card is started and not done.
        if (hasLinked && resultFid != -1 && (crafted == 0 || crafted == -1) && isEnabled()) {
            for (QuestCondition condition : conditions) {
                if (condition.zoneRef == resultFid && !condition.isHidden(this)
                        && (condition.unlocked || !condition.isSatisfied(this, 0L))) {
                    return true;
                }
            }
        }
        if (resultFid != -1) {
            if (zoneId != resultFid) {
                int[] slots = this.slots;
                // Otherwise the zone must equal zoneId or the slot for the building stage. The
                // stage is clamped to the last index: with 3 slots and stage 5 the slot is
                // slots[2].
                if (slots == null || resultFid != slots[Math.min(getBuildingState(), this.slots.length - 1)]) {
                    return false;
                }
            }
            // crafted 0 always passes this mode check. -1 passes when zoneMode is 0 or
            // zoneModeOverride is nonzero, and 1 passes when zoneMode is nonzero. Any other value
            // fails.
            if ((crafted == 0 || crafted == -1 && (zoneMode == 0 || zoneModeOverride != 0)
                    || crafted == 1 && zoneMode != 0)
                    && (!requiresFirst || conditions[0].isSatisfied(this, 0L)) && isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public final boolean tryComplete(int type, int resultId, boolean apply) {
        // Type 0 matches any triggerParam, type -1 only triggerParam 0 and type 1 only a nonzero
        // one. The card must be neither started nor done, and each set requirement must be met.
        if (resultId != -1 && triggerType == resultId
                && (type == 0 || type == -1 && triggerParam == 0 || type == 1 && triggerParam != 0) && !isLocked()
                && (req1 == null || req1.isSatisfied(this, 0L))
                && (req2 == null || req2.isSatisfied(this, 0L))
                && (req3 == null || req3.isSatisfied(this, 0L))
                && (req4 == null || req4.isSatisfied(this, 0L))) {
            // refresh starts the card, which makes isLocked true, so after an applied completion
            // later calls return false until the state is reset.
            if (apply) {
                refresh();
            }
            return true;
        }
        return false;
    }

    public final boolean dependsOn(QuestCondition target) {
        QuestCondition[] conditions = this.conditions;
        if (conditions != null) {
            for (QuestCondition condition : conditions) {
                int linkedIndex = condition.linkedIndex;
                // linkedIndex must lie inside conditions. The match is by reference, so an equal
                // but separate condition object does not count.
                if (linkedIndex != -1 && this.conditions[linkedIndex] == target) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isLocked() {
        // 0x90 is the started bit 0x10 plus the done bit 0x80.
        return (stateBits & 0x90) != 0;
    }

    public final boolean hasBit(int bit) {
        // Meaningful for bits 0 to 7; sign extension of the byte keeps bit 7 readable.
        return (flagBits & 1 << bit) != 0;
    }

    public final boolean isEnabled() {
        byte state = this.stateBits;
        return (state & 0x80) == 0 && (state & 0x10) != 0;
    }

    public void resetBits() {
        // Clears every byte, so getState returns 0. Unlike start, it leaves the card neither
        // started nor done.
        highBits = 0;
        indexBits = 0;
        flagBits = 0;
        stateBits = 0;
    }

    /**
     * Returns this so the call can be chained onto table construction; start reads these sets
     * later.
     */
    public Quest setFilters(boolean useAny, LevelSet... levelSets) {
        this.useAny = useAny;
        this.levelSets = levelSets;
        return this;
    }

    /** Where a chapter page shows the quest (1 tent, 2 dungeon, 3 airship, 4 train, 5 guild), its NPC and title. */
    public int scene;
    /** The quest's kind as the loot dialog groups them: 3 an artifact quest (listed first), other values the rest. */
    public int type;
    public int npcId;
    public boolean npcCompact;
    public boolean npcOnTop;
    public int titleRes;
    /** The archive section (0: its title's) and whether it joins the section before it. */
    public int sectionId;
    public boolean grouped;
    /** The quest that must be done before this one opens (0: none). */
    public int prevQuestId;
    /** The prize: experience and items. */
    public int rewardExp;
    public ResourceAmount[] rewardItems;
    /** 1 once the player put a done quest away from the archive. */
    public int status;

    /** Open to take: the guild is joined, the quest before it is done and it was not started. */
    public final boolean isAvailable() {
        // The 0x90 test is the same as isLocked. The shared NO_QUEST instance is excluded by
        // reference. prevQuestId is resolved through BoardState, which must return a quest for a
        // nonzero id.
        BoardState state = BoardState.instance;
        return state.joined && (stateBits & 0x90) == 0 && this != GameTables.NO_QUEST
                && (prevQuestId == 0 || state.getUnitById(prevQuestId).isCompleted());
    }

    public final boolean isActive() {
        return isEnabled();
    }

    /**
     * Stays true after completion too, since isLocked also sees the done bit.
     */
    public final boolean isStarted() {
        return isLocked();
    }

    public final boolean isUnlocked() {
        return isLocked();
    }

    public final boolean isCompleted() {
        // True only once complete has set the done bit.
        return isFlagged();
    }

    public final boolean isRemoved() {
        return skipped;
    }

    public final boolean isStepDone(int step) {
        return hasBit(step);
    }

    /** Taken and not yet done. */
    public final boolean hasMoreSteps() {
        return isEnabled() && !isSatisfied(0L);
    }

    /** Shown on the quest page while it is taken. */
    public final boolean isShown() {
        return isEnabled();
    }

    /** Done: 0x10 goes, 0x80 comes. */
    public final void complete() {
        // After this, isEnabled is false while isLocked stays true, so neither tryComplete nor
        // isAvailable() accepts the card again. flagBits are kept, so isStepDone still reports
        // each step.
        stateBits = (byte) (stateBits & ~0x10 | 0x80);
    }

    // The dungeon's part of a quest (BoardController reads these): the creature
    // kinds and tags it asks for on a level, the item it needs, its dialog lines. No dungeon quest
    // survives in the tables, so all stay empty (0, null) and the fight's quest branches stay idle.
    public Object dialogScript;
    public int requiredItem;
    public int targetTag;
    public int targetKind;
    public int altTargetTag;
    public int altTargetKind;
    public int replacedKind;
    public int extraKind;
    public int nextQuestId;
    public int[] helperSpawns;
    public int progressDialog;
    public boolean hasCondition;
    public int[] idsX;
    public TextSpan[] lines;
    public int stage;

    public final boolean isComplete() {
        return isCompleted();
    }

    public final boolean isComplete(long now) {
        return isCompleted();
    }

    public final void setStage(int stage) {
        // setDirty marks the card so the changed stage is noticed.
        this.stage = stage;
        setDirty();
    }

    public final boolean isOffered(int crafted, int resultFid, boolean any) {
        // Gives the same answer as isAvailable(crafted, resultFid).
        return isAvailable(crafted, resultFid);
    }

    /** A step of the dungeon quest is done: the quest moves to the next stage. */
    public final void completeStep(int step) {
        // Step 0 moves the quest to stage 1, and every step number maps to the stage after it.
        setStage(step + 1);
    }

    public final QuestCondition getCondition(int zone) {
        // Same lookup and null cases as findCondition.
        return findCondition(zone);
    }
}
