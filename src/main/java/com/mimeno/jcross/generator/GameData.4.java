package com.mimeno.jcross.generator;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.mimeno.jcross.ColorIds;
import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.StringIds2;
import com.mimeno.jcross.g.GameState;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import java.util.HashMap;

public abstract class GameData {
    public static final int[] LEVEL_MULTIPLIERS = {0, 0, 1};
    public static final int[] timeLimits = {30, 60, 90};
    public static final int[] sizes = {12, 15, 18, 21};
    public static final int[] highlightColors = {0xFF72C1FF, 0xFFFFB244, 0xFF79BF4B};

    static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);

    /**
     * Here the second argument, stored as colorValue, is a drawable id.
     */
    public static ColorSlot[] TOOL_OPTIONS = {
            new ColorSlot(16, DrawableIds.optionIcon16),
            new ColorSlot(32, DrawableIds.optionIcon32),
    };
    public static class ColorSlot {
        int code, colorValue;

        public ColorSlot(int code, int colorValue) {
            this.code = code;
            this.colorValue = colorValue;
        }
    }

    /**
     * The alternate table differs only in the third value of the last two entries: 6 becomes 16
     * and 9 becomes 17.
     */
    static final DropTable SHAPE_A = new DropTable(
            new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 6), new DropEntry(12, 166, 9)).withAltEntries(
            new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
    static final DropTable SHAPE_B = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable SHAPE_C = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));

    static class TileType {
        int level;
        boolean flagHeavy, flagFast, flagLong, flagAlpha, flagBeta, flagGamma, flagDelta,
                flagShield, flagDouble, flagStun, flagRegen;
        /**
         * -1 marks that the value has not been set. setLimitA and setSlots replace it.
         */
        int limitA = -1;
        int slotX = -1, slotY = -1;
        final int cols, rows;

        TileType(int level, boolean flagHeavy, boolean flagFast, boolean flagLong, int cols, int rows) {
            this.level = level;
            this.flagHeavy = flagHeavy;
            this.flagFast = flagFast;
            this.flagLong = flagLong;
            this.cols = cols;
            this.rows = rows;
        }

        TileType setFlags(boolean flagAlpha, boolean flagBeta, boolean flagGamma, boolean flagDelta) {
            this.flagAlpha = flagAlpha;
            this.flagBeta = flagBeta;
            this.flagGamma = flagGamma;
            this.flagDelta = flagDelta;
            return this;
        }

        TileType enableShield() {
            flagShield = true;
            return this;
        }

        TileType enableDouble() {
            flagDouble = true;
            return this;
        }

        TileType enableStun() {
            flagStun = true;
            return this;
        }

        TileType setLimitA(int x) {
            limitA = x;
            return this;
        }

        TileType setSlots(int x, int y) {
            slotX = x;
            slotY = y;
            return this;
        }

        TileType enableRegen() {
            flagRegen = true;
            return this;
        }
    }

    public static class Stats {
        public int hp, attack;
        public int countMax;
        public int speed;

        int bonus;

        public Stats(int hp, int attack, int cd, int speed, int bonus) {
            this.hp = hp;
            this.attack = attack;
            this.countMax = cd;
            this.speed = speed;
            this.bonus = bonus;
        }

        /**
         * This builds a new Stats from base plus the deltas. base itself is not changed.
         */
        public Stats(Stats base, int dhp, int dattack, int dcount, int dspeed, int dbonus) {
            hp = base.hp+dhp;
            attack = base.attack+dattack;
            countMax = base.countMax+dcount;
            speed = base.speed+dspeed;
            bonus = base.bonus+dbonus;
        }
    }
    public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);

    public static class HintRecord {
        public int effectId, level, titleRes, cost;
        public boolean flagMulti, flagCurse, flagLoop;
        public int bonusSpeed, damageBonus, hpBonus, defBonus, rangeMin, rangeMax;
        public int bonusPriority;

        /**
         * The default of -1 makes isAvailable return true.
         */
        int stageIndex = -1;

        public HintRecord(int id, int level, int titleRes, int cost,
                          boolean flagMulti, boolean flagCurse,
                          int damageBonus, int hpBonus, int defBonus, boolean flagLoop) {
            this.effectId = id;
            this.level = level;
            this.titleRes = titleRes;
            this.cost = cost;
            this.damageBonus = damageBonus;
            this.hpBonus = hpBonus;
            this.defBonus = defBonus;
            this.flagMulti = flagMulti;
            this.flagCurse = flagCurse;
            this.flagLoop = flagLoop;
        }

        public void appendDescription(Context ctx, SpannableStringBuilder sb) {
            // Sizes are given in dp, converted with density and truncated. At density 2.5 this
            // gives 75 px, 5 px and 60 px.
            float density = ctx.getResources().getDisplayMetrics().density;
            int HUD_ICON_SIZE = (int) (30 * density);
            int HUD_ICON_PADDING = (int) (2 * density);
            int BIG_ICON_SIZE = (int) (24 * density);

            if (titleRes != 0) {
                sb.append(ctx.getString(titleRes));
            }

            if (effectId == 20002) {
                String ha = ctx.getString(StringIds2.stageLabel);
                sb.append("\n");
                sb.append(ha+" 1: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+50%");
                sb.append("\n");
                sb.append(ha+" 2: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+100%");
            } else if (effectId == 20003) {
                String ha = ctx.getString(StringIds2.stageLabel);
                String s1 = ha+" 1: "+ctx.getString(StringIds2.effect20003Stage1);
                sb.append(s1);
                sb.append("\n");
                sb.append(ha+" 2: "+ctx.getString(StringIds2.percentTemplate).replace("%s", String.valueOf(50)));
                sb.append("\n");
                sb.append(ctx.getString(StringIds2.effect20003Note));
                sb.append("\n");
                sb.append(ha+" 3: ");
                Spanut.appendDrawable(ctx, sb, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                sb.append("+50%");
            }

            // Nothing is shown unless rangeMin is positive, even when rangeMax is set.
            if (rangeMin > 0) {
                // Each block adds a line break only when the builder already has text, so a block
                // that comes first does not start with a blank line.
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendDrawable(ctx, sb, DrawableIds.rangeIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                sb.append("+"+rangeMin);
                if (rangeMax > 0) {
                    // The upper bound is rangeMin plus rangeMax. For example, min 1 and max 2 read
                    // "+1..3".
                    sb.append(".."+(rangeMin+rangeMax));
                }
            }
            if (bonusSpeed > 0) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendDrawable(ctx, sb, DrawableIds.boostIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                sb.append("+"+bonusSpeed);
            }

            if (hpBonus > 0 || defBonus > 0 || damageBonus > 0) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendBold(sb, ctx.getString(StringIds2.statsHeader));
                sb.append("\n");
                if (hpBonus > 0) {
                    Spanut.appendDrawable(ctx, sb, DrawableIds.boostIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(hpBonus));
                }
                if (defBonus > 0) {
                    // A space goes before a value only when an earlier value on the same line was
                    // printed, so missing bonuses leave no gaps.
                    if (hpBonus > 0) {
                        sb.append(" ");
                    }
                    Spanut.appendDrawable(ctx, sb, DrawableIds.defenceIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(defBonus));
                }
                if (damageBonus > 0) {
                    if (hpBonus > 0 || defBonus > 0) {
                        sb.append(" ");
                    }
                    Spanut.appendDrawable(ctx, sb, DrawableIds.damageIcon, HUD_ICON_SIZE, HUD_ICON_PADDING);
                    sb.append(String.valueOf(damageBonus));
                }
            }

            if (effectId == 20006) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                sb.append(ctx.getString(StringIds2.effect20006Note));
            }

            // The note appears only when exactly one of the two flags is set. If both or neither
            // are set, nothing is added.
            if (flagMulti && !flagCurse) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendAbsoluteSize(sb, ctx.getString(StringIds2.multiOnlyNote), 15, false);
            } else if (!flagMulti && flagCurse) {
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                Spanut.appendAbsoluteSize(sb, ctx.getString(StringIds2.curseOnlyNote), 15, false);
            }
        }

        HintRecord setBonusSpeed(int speed) {
            bonusSpeed = speed;
            return this;
        }
        HintRecord setRange(int min, int max) {
            rangeMin = min;
            rangeMax = max;
            return this;
        }
        HintRecord setPriority(int value) {
            bonusPriority = value;
            return this;
        }

        /**
         * A stageIndex of -1 means no stage is required. Otherwise the hero must have at least 1
         * in that stats slot.
         */
        boolean isAvailable(Hero2 hero2) {
            if (stageIndex == -1) {
                return true;
            }
            return hero2.stats[stageIndex] >= 1;
        }
        HintRecord setStage(int stageIndex) {
            this.stageIndex = stageIndex;
            return this;
        }
    }

    // True when both axis distances are within range; a positive flag trims the corners.
    static boolean inRange(Util.Point ep, Util.Point hero, int range, int flag) {
        int dx = Math.abs(ep.x-hero.x);
        int dy = Math.abs(ep.y-hero.y);

        if (dx > range || dy > range) {
            return false;
        }
        // Example: range 2 gives a limit of 5. With flag 1, dx+dy must be below 4, so (2,1) passes
        // but the corner (2,2) fails. With flag 0 or below, the whole 5x5 square passes.
        return flag <= 0 ? true : dx+dy < (range*2+1)-flag;
    }

    public static class Item {
        public final int kind;
        public final int cost;
        public int value;
        public final int descRes;
        public HintRecord effect;
        public final LevelBand[] parts;
        int iconRes, bonusValue;
        boolean flagPrefix;
        int pendingLevel;

        Item(int kind, int cost, int descRes, LevelBand... parts) {
            this.kind = kind;
            this.cost = cost;
            this.descRes = descRes;
            this.parts = parts;
        }

        Item setPending(int level) {
            this.pendingLevel = level;
            return this;
        }

        public SpannableStringBuilder describe(Context ctx) {
            SpannableStringBuilder result = new SpannableStringBuilder();
            float density = ctx.getResources().getDisplayMetrics().density;
            int HUD_ICON_SIZE = (int) (30 * density);
            int BIG_ICON_SIZE = (int) (24 * density);
            int tc = ctx.getResources().getColor(ColorIds.hintText);

            if (iconRes != 0) {
                Spanut.appendDrawable(ctx, result, iconRes, HUD_ICON_SIZE, 0);
                if (bonusValue != 0) {
                    Spanut.appendColored(result, "+" + bonusValue, tc);
                }
            }
            if (descRes != 0) {
                if (result.length() != 0) {
                    result.append("\n");
                }
                String descRaw = ctx.getString(descRes);
                if (flagPrefix) {
                    descRaw = ctx.getString(StringIds2.descPrefix)+"\n"+descRaw;
                }
                Spanut.appendColored(result, descRaw, tc);
            }

            if (kind == 3) {
                result.append("\n");
                Spanut.appendColored(result, ctx.getString(StringIds2.stageLabel)+" 3:\n", tc);

                Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconTop, HUD_ICON_SIZE, 0);
                Spanut.appendColored(result, " : ", tc);
                Spanut.appendDrawable(ctx, result, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                Spanut.appendColored(result, "+50%", tc);

                result.append("\n");
                Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconBottom, HUD_ICON_SIZE, 0);
                // The extra stage-3 icon appears only while GameState has flag 37 set.
                if (GameState.instance.hasFlag(37)) {
                    Spanut.appendDrawable(ctx, result, DrawableIds.stage3IconExtra, HUD_ICON_SIZE, 0);
                }
                Spanut.appendColored(result, " : ", tc);
                Spanut.appendDrawable(ctx, result, DrawableIds.bonusIcon, BIG_ICON_SIZE, 0);
                Spanut.appendColored(result, "+3", tc);
            } else if (kind == 4) {
                // Stage labels here are numbered from k, starting at 0. Each row shows
                // timeLimits[k] as a percentage and 3 minus LEVEL_MULTIPLIERS[k] as defence: 30%
                // 3, 60% 3, 90% 2. LEVEL_MULTIPLIERS must be at least as long as timeLimits.
                for (int k = 0; k < timeLimits.length; ++k) {
                    result.append("\n");
                    Spanut.appendColored(result, ctx.getString(StringIds2.stageLabel)+" "+k+": "+timeLimits[k]+"%", tc);
                    result.append("  ");
                    Spanut.appendDrawable(ctx, result, DrawableIds.defenceIcon, BIG_ICON_SIZE, 0);
                    result.append(" "+(3-LEVEL_MULTIPLIERS[k]));
                }
            } else if (kind == 15) {
                // One line per part, reading colorFilters[i], so parts must not outnumber
                // colorFilters.
                for (int i = 0; i < parts.length; ++i) {
                    result.append("\n");
                    String s1 = ctx.getString(StringIds2.stageLabel)+" "+(i+1)+": ";
                    Spanut.appendColored(result, s1, tc);
                    Spanut.appendTintedDrawable(ctx, result, DrawableIds.tintedIcon, BIG_ICON_SIZE, 0, colorFilters[i]);
                    // Only the first three stages use the hint colour. Stages from index 3 on pass
                    // 0 instead.
                    Spanut.appendColored(result, " +1 "+ctx.getString(StringIds2.plusOneSuffix), i < 3 ? tc : 0);
                }

                result.append("\n\n");
                Spanut.appendColored(result, ctx.getString(StringIds2.countTemplate).replace("%s", String.valueOf(6)), tc);
            }

            // When there is no effect, a small fixed note is shown instead of the effect text.
            if (effect != null) {
                int s0 = result.length();
                effect.appendDescription(ctx, result);
                if (kind == 14) {
                    ForegroundColorSpan fs = new ForegroundColorSpan(tc);
                    // The span covers only the text the effect appended, from s0 to the end. Flag
                    // 33 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE, so text appended later at the end
                    // would take the colour too.
                    result.setSpan(fs, s0, result.length(), 33);
                }
            } else {
                if (result.length() != 0) {
                    result.append("\n");
                }
                Spanut.appendAbsoluteSize(result, ctx.getString(StringIds2.noEffectNote), 15, false);
            }
            return result;
        }

        public int getPartCount() {
            return parts.length;
        }

        Item enablePrefix() {
            flagPrefix = true;
            return this;
        }

        /**
         * limitMin stays -1 until setLimit is called.
         */
        public int limitMin = -1, limitMax;

        public Item setLimit(int min, int max) {
            this.limitMin = min;
            this.limitMax = max;
            return this;
        }

        Item setBonus(int iconRes, int bonusValue) {
            this.iconRes = iconRes;
            this.bonusValue = bonusValue;
            return this;
        }

        Item setValue(int value) {
            this.value = value;
            return this;
        }
    }

    public static class LevelBand {
        public final int level, points;
        public final GameState.CellItem[] items;

        /**
         * The first argument is stored in level and the second in points.
         */
        public LevelBand(int minLevel, int maxLevel, GameState.CellItem... items) {
            this.level = minLevel;
            this.points = maxLevel;
            this.items = items;
        }
    }

    static final HashMap cacheByKey = new HashMap();
    private static final HashMap cacheByName = new HashMap();
    final static HashMap allDescs = new HashMap();

    public static class DungeonInfo {
        public int layer;
        int zone;
        boolean flagAuto, flagTimed, flagLocked, flagClosed, flagHasItems, flagPreserve;
        int valueIndex = -1, keyIndex = -1;
        int lockType;
        Util.WeightedPairs lockSpec;
        Reward[] walls;
        int openCost;
        public GameState.CellItem[] rewards;
        int startX, startY, endX, endY, tileX, tileY;
        int left, top, right, bottom;
        int colorIndex;
        int delay;
        int entryPoint;
        int slotA, slotB, slotC;

        DungeonInfo(int startX, int startY, int endX, int endY, int layer, int zone, int entryPoint) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.layer = layer;
            this.zone = zone;
            // The check runs after the coordinates are stored, but a throw means no object is
            // returned. Entry points 0 to 4 are rejected.
            if (entryPoint < 5) {
                throw new RuntimeException("invalid door ep");
            }
            this.entryPoint = entryPoint;
        }
        DungeonInfo setColor(int colorIndex) {
            this.colorIndex = colorIndex;
            return this;
        }
        DungeonInfo enableLocked() {
            flagLocked = true;
            return this;
        }
        DungeonInfo setWalls(Reward... rw) {
            walls = rw;
            return this;
        }
        /**
         * The first argument goes to tileX and the second to tileY.
         */
        DungeonInfo setTile(int left, int right) {
            this.tileX = left;
            this.tileY = right;
            return this;
        }
        DungeonInfo setDelay(int delay) {
            this.delay = delay;
            return this;
        }
        DungeonInfo enableTimed() {
            flagTimed = true;
            return this;
        }
        DungeonInfo setClosed() {
            flagClosed = true;
            return this;
        }
        DungeonInfo setOpenCost(int cost) {
            openCost = cost;
            return this;
        }
        DungeonInfo setRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }
        DungeonInfo enableAuto() {
            flagAuto = true;
            return this;
        }
        DungeonInfo setLock(int lockType, int... spec) {
            this.lockType = lockType;
            this.lockSpec = new Util.WeightedPairs(spec);
            return this;
        }
        /**
         * flagHasItems becomes true whatever value is passed. The argument only controls
         * flagPreserve.
         */
        DungeonInfo setPreserve(boolean preserve) {
            this.flagHasItems = true;
            this.flagPreserve = preserve;
            return this;
        }
        DungeonInfo setRewards(GameState.CellItem... rewards) {
            this.rewards = rewards;
            return this;
        }
        DungeonInfo setSlots(int a, int b, int c) {
            this.slotA = a;
            this.slotB = b;
            this.slotC = c;
            return this;
        }
    }

    static class Reward {
        final int code;
        final int row;

        public Reward(int code, int row) {
            this.code = code;
            this.row = row;
        }
    }

    public static class Encounter extends EntityType {
        boolean flagFlying, flagHidden, flagPassive, flagBoss;
        int cooldown;
        int turnDelay;
        public int spriteCols, spriteRows;
        int rank;
        Stats overrideStats;
        private Stats[] levelStats;
        final Stats stats;
        int range;
        int traitMask;
        int tierA, tierB, tierC;
        int anchorX, anchorY;
        int phaseA = -1, phaseB = -1, phaseC = -1;
        int kind2, extraCount;
        int offsetX2, offsetY2;
        float scale2;

        int altMode, altValue;
        boolean flagSkipTurn;

        static boolean hasBits(int flags, int mask) {
            return (flags & mask) != 0;
        }

        boolean hasTrait(int trait) {
            return (traitMask & trait) != 0;
        }

        Encounter setKind(int kindArg) {
            kind2 = kindArg;
            return this;
        }
        /**
         * This is the same as withFlagHidden, but it also sets permanent.
         */
        Encounter withFlagSolid(int delay) {
            super.setDelay(delay);
            flagHidden = true;
            permanent = true;
            return this;
        }
        Encounter withFlagHidden(int delay) {
            super.setDelay(delay);
            flagHidden = true;
            return this;
        }
        Encounter setTurnDelay(int turnDelay) {
            this.turnDelay = turnDelay;
            return this;
        }
        Encounter enableSkipTurn() {
            this.flagSkipTurn = true;
            return this;
        }
        @Override
        Encounter setCount(int count) {
            super.setCount(count);
            return this;
        }
        @Override
        Encounter setDrops(DropTable drops) {
            super.setDrops(drops);
            return this;
        }
        Encounter setRank(int rank) {
            this.rank = rank;
            return this;
        }
        int rewardFor(Stats base) {
            int bonus = base.bonus;
            int lvl = level;
            // Up to level 4 each level is worth 5, from level 5 on each is worth 4. With bonus 10,
            // level 4 gives 10+20 = 30, and level 5 also gives 10+20 = 30.
            return bonus + lvl * (lvl <= 4 ? 5 : 4);
        }
        /**
         * The field is changed before the floor check, so a throw leaves the lowered value in
         * place. The floors, shared by the add* methods, are hp 5, attack 1, countMax 0 and speed
         * 2.
         */
        Encounter addDefence(int mDef) {
            stats.countMax += mDef;
            if (stats.countMax < 0) {
                throw new RuntimeException("mDef");
            }
            return this;
        }
        Encounter addDamage(int mDmg) {
            stats.attack += mDmg;
            if (stats.attack < 1) {
                throw new RuntimeException("mDmg");
            }
            return this;
        }
        Encounter addHp(int mHp) {
            stats.hp += mHp;
            if (stats.hp < 5) {
                throw new RuntimeException("mHp");
            }
            return this;
        }
        Encounter addSpeed(int mSpd) {
            stats.speed += mSpd;
            if (stats.speed < 2) {
                throw new RuntimeException("mSpd");
            }
            return this;
        }
        Encounter addAllStats(int hp, int dmg, int df, int spd) {
            stats.hp += hp;
            stats.attack += dmg;
            stats.countMax += df;
            stats.speed += spd;
            // All four values change first and are checked together, so a change that is too low
            // can still pass if a later argument does not bring it back. Only the final totals
            // have to meet the floors.
            if (stats.hp < 5 || stats.attack < 1 || stats.countMax < 0 || stats.speed < 2) {
                throw new RuntimeException("mStt");
            }
            return this;
        }
        Encounter addBonus(int bonus) {
            stats.bonus += bonus;
            return this;
        }
        Encounter enableFlying() {
            flagFlying = true;
            return this;
        }
        @Override
        Encounter setTint(int color, int offX, int offY) {
            super.setTint(color, offX, offY);
            return this;
        }
        Encounter enablePassive() {
            flagPassive = true;
            return this;
        }
        Encounter enableBoss() {
            flagBoss = true;
            return this;
        }
        Encounter setScale2(float scale) {
            scale2 = scale;
            return this;
        }
        @Override
        Encounter setScale(float scale) {
            super.setScale(scale);
            return this;
        }
        /**
         * Once setAltMode has set a nonzero mode, this call is ignored, so setAltMode must come
         * after setAltValue if both are used.
         */
        Encounter setAltValue(int value) {
            if (altMode == 0) {
                altValue = value;
            }
            return this;
        }
        Encounter setAltMode(int value, int mode) {
            altValue = value;
            altMode = mode;
            return this;
        }
        @Override
        Encounter setDelay(int duration) {
            super.setDelay(duration);
            return this;
        }
        Encounter setAnchor(int left, int top) {
            anchorX = left;
            anchorY = top;
            return this;
        }
        Encounter setOffset(int left, int top) {
            offsetX2 = left;
            offsetY2 = top;
            return this;
        }
        Encounter setTiers(int a, int b, int c) {
            tierA = a;
            tierB = b;
            tierC = c;
            return this;
        }
        Encounter setInvisible(boolean invisible) {
            primary = invisible;
            return this;
        }
        Encounter addTrait(int trait) {
            traitMask |= trait;
            return this;
        }
        Encounter enableTraitOne() {
            traitMask |= 1;
            return this;
        }
        /**
         * The third argument sets range, not phaseC. phaseC stays -1 until setPhaseC is called.
         */
        Encounter setPhases(int a, int b, int c) {
            this.phaseA = a;
            this.phaseB = b;
            this.range = c;
            return this;
        }
        Encounter setPhaseC(int phaseC) {
            this.phaseC = phaseC;
            return this;
        }
        Encounter setCooldown(int cooldown) {
            this.cooldown = cooldown;
            return this;
        }
        // Levels below startLevel keep the base stats; higher ones add the table's difference.
        Encounter buildLevelStats(int startLevel, Stats[] levelStatsArg) {
            // levelStats always gets four entries, so statsFor can serve levels 1 to 4. The loop
            // reads levelStatsArg[i+1] up to index 4, so the table needs at least five rows, and
            // startLevel must be 1 or more. Levels below startLevel hold the same Stats object as
            // stats, not a copy, so later changes to stats show up there too.
            this.levelStats = new Stats[4];
            Stats stats0 = levelStatsArg[startLevel-1];

            for (int i = 0; i < levelStats.length; ++i) {
                if (i+1 < startLevel) {
                    levelStats[i] = stats;
                    continue;
                }

                // Entry i is the base stats plus the difference between table rows i+1 and
                // startLevel-1, so even the first generated level is raised. Example with
                // buildStats: base hp 10, row 0 hp 6 and row 1 hp 8 give levelStats[0].hp = 10+8-6
                // = 12.
                Stats stats1 = levelStatsArg[i+1];
                levelStats[i] = new Stats(
                        stats.hp+stats1.hp-stats0.hp,
                        stats.attack+stats1.attack-stats0.attack,
                        stats.countMax+stats1.countMax-stats0.countMax,
                        stats.speed+stats1.speed-stats0.speed,
                        stats.bonus+stats1.bonus-stats0.bonus);
            }
            return this;
        }
        Encounter buildStats(Stats[] levelStatsArg) {
            return buildLevelStats(1, levelStatsArg);
        }

        public Encounter(int code, int level, Stats stats) {
            this(code, level, stats.hp, stats.attack, stats.countMax, stats.speed, stats.bonus);
        }

        public Encounter(int code, int level, int hp, int attack, int cd, int speed, int bonus) {
            super(code, level, true, false);
            setHeavy();
            // The values are copied into a new Stats, so the add* methods never change shared
            // presets such as STAT_SCOUT that are passed to the other constructor.
            this.stats = new Stats(hp, attack, cd, speed, bonus);
        }

        /**
         * This also forces scale to 0.55. An earlier setScale call is overwritten, and only a
         * later one changes the scale.
         */
        public Encounter setSpriteSize(int cols, int rows) {
            setScale(0.55F);
            this.spriteCols = cols;
            this.spriteRows = rows;
            return this;
        }
        Encounter setExtraCount(int i) {
            this.extraCount = i;
            return this;
        }
        /**
         * A non-null overrideStats always wins. With no level table, or for level 0 or below, the
         * base stats are returned. A level above 4 indexes past the four-entry table and throws
         * ArrayIndexOutOfBoundsException.
         */
        public Stats statsFor(int level) {
            Stats result = this.overrideStats;
            if (result == null) {
                if (levelStats == null || level <= 0) {
                    result = stats;
                } else {
                    result = levelStats[level-1];
                }
            }
            return result;
        }
    }

    static class Ability2 {
        int code, width, height, count;
        boolean flagLocked, flagFrozen;

        Ability2(int code) {
            this.code = code;
        }

        Ability2(int code, int width, int height, int count) {
            this.code = code;
            this.width = width;
            this.height = height;
            this.count = count;
        }

        Ability2 enableFrozen() {
            flagFrozen = true;
            return this;
        }
    }

    static class Threshold {
        int limit;
        boolean enabled;
        int count, mask;

        public Threshold(int limit, boolean enabled, int count, int mask) {
            this.limit = limit;
            this.enabled = enabled;
            this.count = count;
            this.mask = mask;
        }
    }

    static final Stats STAT_SCOUT = new Stats(6, 3, 1, 3, 10);
    static final Stats STATS_H = new Stats(8, 3, 1, 3, 10);
    static final Stats STAT_MAGE = new Stats(13, 3, 1, 3, 10);

    static final Stats STATS_J = new Stats(10, 4, 2, 3, 15);
    static final Stats STAT_KNIGHT = new Stats(12, 5, 3, 3, 15);

    static final Stats STAT_LORD = new Stats(15, 7, 4, 3, 20);

    static final Stats STATS_O = new Stats(26, 12, 8, 3, 30);

    static final Stats STATS_R = new Stats(8, 3, 1, 3, 0);

    /**
     * The array is sized to tintColors, and every slot starts as null.
     */
    public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[GameData.tintColors.length];
}
