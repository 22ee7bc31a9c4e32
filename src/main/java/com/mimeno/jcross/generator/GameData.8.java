package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.g.GameState.EncodedCounter;
import com.mimeno.jcross.g.GameState.RewardList;
import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public abstract class GameData {

    /**
     * Indexed by a stat level in the range 0..2.
     */
    public static final int[] LEVEL_MULTIPLIERS = { 0, 0, 1 };
    public static final int[] timeLimits = { 30, 60, 90 };
    public static final int[] sizes = { 12, 15, 18, 21 };
    static final int[] BONUS_STEPS = { 5, 9, 12, 15 };
    public static final int[] PENALTY_TIMES = { 20, 24, 28, 36 };
    public static final int[] tintColors = { 0xFFFFFFFF, 0xFF72C1FF, 0xFFF6CD5D, 0xFFAE95FF };
    public static final int[] highlightColors = { 0xFF72C1FF, 0xFFFFB244, 0xFF79BF4B };
    static final int[] traitOrder = { 16, 32, 1, 2, 4, 8, 128, 256 };
    static final Util.WeightedPairs
            DEFAULT_SIZE = new Util.WeightedPairs(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);

    public static ColorSlot[] TOOL_OPTIONS = { new ColorSlot(16, ResourceIds.resIdLcW6),
            new ColorSlot(32, ResourceIds.resIdLcD7) };

    public static ColorSlot[] ITEM_OPTIONS = {
            new ColorSlot(1, ResourceIds.resIdLcH),
            new ColorSlot(2, ResourceIds.resIdLcD),
            new ColorSlot(128, ResourceIds.resIdLcE),
            new ColorSlot(256, ResourceIds.resIdLcC),
            new ColorSlot(4, ResourceIds.resIdLcF),
            new ColorSlot(8, ResourceIds.resIdLcJ),
            new ColorSlot(64, ResourceIds.resIdLcG),
            new ColorSlot(4096, ResourceIds.resIdLcA) };

    public static final HashMap cache = new HashMap();
    /**
     * This is a permutation of 0..15, with each direction appearing exactly once.
     */
    public static final int[] DIRECTIONS_SHUFFLE = { 0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11 };
    static final int[] pathCosts = { 0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 1042, 3072, 3081 };
    static final int[] CODES_A = { 400, 401, 402, 403, 404, 405 };
    static final int[] ALT_IDS = { 400, 401, 403, 404, 405, 406 };

    static final DropTable SHAPE_A = new DropTable(new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 6),
            new DropEntry(12, 166, 9)).withAltEntries(new DropEntry(39, 140),
            new DropEntry(29, 128),
            new DropEntry(20, 148, 16),
            new DropEntry(12, 166, 17));
    static final DropTable SHAPE_B = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable SHAPE_C = new DropTable(new DropEntry(10, 120),
            new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));

    static final int[] BASE_SIZES = { 140, 128, 172 };
    public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);
    public static final Encounter DEFAULT_SCENARIO = new Encounter(0xB4, 0x1200, GameData.BASE_STATS)
            .setSpriteSize(30, 80);
    static final Stats STATS_F = new Stats(15, 5, 2, 3, 100),
        STAT_SCOUT = new Stats(6, 3, 1, 3, 10),
        STATS_H = new Stats(8, 3, 1, 3, 10),
        STAT_MAGE = new Stats(13, 3, 1, 3, 10),
        STATS_J = new Stats(10, 4, 2, 3, 15),
        STAT_KNIGHT = new Stats(12, 5, 3, 3, 15),
        STAT_LORD = new Stats(15, 7, 4, 3, 20),
        STAT_WARDEN = new Stats(17, 8, 5, 3, 20),
        STATS_O = new Stats(26, 12, 8, 3, 30),
        STATS_Q = new Stats(33, 16, 11, 3, 40),
        STATS_R = new Stats(8, 3, 1, 3, 0);

    static final Stats[] ITEMS_V = { STAT_LORD, STAT_LORD, STAT_LORD,
            new Stats(levelGiant, -3, -1, -1, 0, 0),
            new Stats(levelMax, -4, -1, -1, 0, 0) };
    /**
     * Each tier adds only HP on top of its base stats.
     */
    static final Stats[] ITEMS_Z = { STAT_MAGE,
            new Stats(STAT_KNIGHT,10, 0, 0, 0, 0),
            new Stats(STAT_WARDEN,15, 0, 0, 0, 0),
            new Stats(STATS_O, 20, 0, 0, 0, 0),
            new Stats(STATS_Q, 30, 0, 0, 0, 0) };
    public static PorterDuffColorFilter[] colorFilters;
    static {
        // Sized to match tintColors. The entries start out null.
        colorFilters = new PorterDuffColorFilter[tintColors.length];
    }

    public static class ColorSlot {
        int code, colorValue;
        public ColorSlot(int code, int colorValue) {
            this.code = code;
            this.colorValue = colorValue;
        }
    }

    public static class Stats {
        public int hp, attack, countMax, speed;
        int bonus;
        public Stats(int hp, int attack, int countMax, int speed, int bonus) {
            this.hp = hp;
            this.attack = attack;
            this.countMax = countMax;
            this.speed = speed;
            this.bonus = bonus;
        }
        /**
         * Copies the base values and adds the deltas, so the base Stats object is not shared. For
         * example, STAT_KNIGHT with +10 HP gives 22 HP.
         */
        public Stats(Stats other, int dH, int dA, int dCM, int dSpd, int dBonus) {
            this.hp = other.hp + dH;
            this.attack = other.attack + dA;
            this.countMax = other.countMax + dCM;
            this.speed = other.speed + dSpd;
            this.bonus = other.bonus + dBonus;
        }
    }

    static class GridNode {
        int cost;
        int priority;
        GridNode parent;
        int depth;
        int direction;
        int x;
        int y;

        GridNode(int x, int y) {
            this.x = x;
            this.y = y;
        }

        // Orders nodes by ascending priority.
        static class PriorityOrder implements Comparator {
            public int comparePriority(GridNode a, GridNode b) {
                int first = a.priority;
                int second = b.priority;
                return first < second ? -1 : first > second ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return comparePriority((GridNode) a, (GridNode) b);
            }
        }
    }

    public static class Placement {
        int row, col;
        boolean active;

        public Placement(int row, int col, boolean c) {
            this.row = row;
            this.col = col;
            this.active = c;
        }
    }

    public static class Cell {
        public byte type, value;

        /**
         * For type 2, only the values 0 and 9 are kept. Any other value is reset to 0.
         */
        public void clearInvalidValue() {
            if (type == 2 && !Util.isOneOf2(value, 0, 9)) {
                value = 0;
            }
        }

        /**
         * Returns the 0x60 style bits, except when the low nibble is 12. hasValueBits is true
         * exactly when this is non-zero.
         */
        public int getBaseStyle() {
            return type == 1 && (value & 0xF) != 0xC ? value & 0x60 : 0;
        }

        public boolean isSpecialSlot() {
            return type == 1 && (value == 2 || value == 0xb);
        }

        public boolean isMarkerOne() {
            return type == 1 && (value & 0xF) == 1;
        }

        public boolean isPlayable() {
            return isMarkerOne() || type == 3;
        }

        public boolean isFullyOpen() {
            return type == 1 && value == 1;
        }

        public boolean isBlank() {
            return type == 1 && value == 0;
        }

        /**
         * Counts a blank type 1 cell or any type 2 cell, whatever its value.
         */
        public boolean isClosed() {
            return (type == 1 && value == 0) || type == 2;
        }

        public boolean isEditable() {
            return type == 1 || type == 3 || type == 5;
        }

        public boolean isFlagged() {
            return type == 1 || type == 4;
        }

        public boolean isVisible() {
            return type == 1 || type == 4 || type == 0;
        }

        public boolean isNotLocked() {
            return type != 2 || Util.isOneOf5(value, 0, 7, 5, 0xb, 9);
        }

        public boolean canExpandUp() {
            // type indexes optionSpecs, so it must be a non-negative value within that array. Bit
            // 0x20 of value enables the conditional flags.
            TileType spec = GameData.optionSpecs[type];
            return spec.flagDouble || (spec.flagStun && (value & 0x20) != 0);
        }

        public boolean canExpandDown() {
            TileType spec = GameData.optionSpecs[type];
            return spec.flagAlpha || (spec.flagGamma && (value & 0x20) != 0);
        }

        public boolean canExpandSide() {
            TileType spec = GameData.optionSpecs[type];
            return spec.flagBeta || (spec.flagDelta && (value & 0x20) != 0);
        }

        /**
         * The low nibble must be 12 with bit 0x20 clear. isHalf requires the same nibble with 0x20
         * set (44 = 0x2C).
         */
        public boolean isWhole() {
            return type == 1 && (value & 0x2F) == 12;
        }

        public boolean isHalf() {
            return type == 1 && (value & 0x2F) == 44;
        }

        public boolean matches(int expectedType, int expectedValue) {
            return type == expectedType && value == expectedValue;
        }

        public boolean matchesMasked(int expectedType, int bits, int state) {
            return type == expectedType && (value & bits) == state;
        }

        public boolean hasValueBits() {
            return type == 1 && (value & 0xF) != 12 && (value & 0x60) != 0;
        }

        public boolean isEmptyTwo() {
            return type == 2 && value == 0;
        }

        public boolean isActiveKind() {
            return type == 2 || type == 3 || type == 5;
        }

        public boolean isSpecialOrEmpty() {
            return (type == 2 && Util.isOneOf5(value, 0, 7, 5, 0xb, 9)) || (type == 7 && value == 0);
        }

        /**
         * Changing the type always resets value to 0, because values are type-specific.
         */
        public void setType(byte newType) {
            type = newType;
            value = 0;
        }

        public void set(byte newType, byte newValue) {
            type = newType;
            value = newValue;
        }
    }


    public static class Tile {
        public EntityType definition;
        public Util.Point position = new Util.Point();
        int hold;
        int mark;
        public boolean isMarked, isHidden, isLocked, isDone;

        Tile(EntityType definition) {
            this.definition = definition;
        }

        /**
         * True if either argument is negative.
         */
        static boolean isNegative(int target, int step) {
            return step < 0 || target < 0;
        }

        void updateNegative(int target, int step) {
            isMarked = step < 0 || target < 0;
        }

        /**
         * A locked tile is worth 0. Otherwise hold overrides the definition count whenever it is
         * non-zero.
         */
        int getValue() {
            return isLocked ? 0 : hold != 0 ? hold : definition.count;
        }

        /**
         * hold is left unchanged when the definition has no drop table.
         */
        void applyConfig(BoardState board) {
            DropTable table = definition.drops;
            if (table != null) {
                hold = table.pick(board.hashA, board.difficulty, board.layout.bonusMode);
            }
        }

        boolean isStatic() {
            return false;
        }

        /**
         * In bonus mode only kind 53 counts. Otherwise the tile must be permanent, and a chained
         * tile must also be unlocked.
         */
        boolean isEnabled(BoardState state) {
            if (state.layout.bonusMode) {
                return definition.kind == 53;
            }
            return definition.permanent && (definition.chained && isLocked ? false : true);
        }

        /**
         * The flag bits map as follows: 1 marked, 2 hidden, 4 locked, 8 done, 0x10 hold present,
         * 0x20 mark present. The order must match writeTo.
         */
        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            byte flags = in.readByte();
            if ((flags & 1) != 0) {
                isMarked = true;
            }
            if ((flags & 2) != 0) {
                isHidden = true;
            }
            if ((flags & 4) != 0) {
                isLocked = true;
            }
            if ((flags & 8) != 0) {
                isDone = true;
            }
            // The compact form stores each coordinate as one unsigned byte, so only 0..255
            // survive. The long form uses signed shorts.
            if (compact) {
                position.x = (in.readByte() & 0xFF);
                position.y = (in.readByte() & 0xFF);
            } else {
                position.x = in.readShort();
                position.y = in.readShort();
            }
            if ((flags & 0x10) != 0) {
                // hold is read as unsigned, giving 0..65535.
                hold = in.readShort() & 0xFFFF;
            }
            if ((flags & 0x20) != 0) {
                mark = Util.readCompactInt(in);
            }
        }

        /**
         * A done tile has no delay. Kind 30 subtracts a level-based reduction but never goes below
         * 1, so delay 3 at stat level 2 gives 2. hero.getStat(4) must be 0..2 to index
         * LEVEL_MULTIPLIERS.
         */
        int getDelay(Hero2 hero) {
            if (isDone) {
                return 0;
            }
            return definition.kind == 30 ? Math.max(definition.delay - LEVEL_MULTIPLIERS[hero.getStat(4)], 1) : definition.delay;
        }

        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            byte flags = isMarked ? (byte) 1 : 0;
            if (isHidden) {
                flags |= 2;
            }
            if (isLocked) {
                flags |= 4;
            }
            if (isDone) {
                flags |= 8;
            }
            // hold and mark are written only when they are non-zero. A zero value round-trips as
            // the field default.
            if (hold != 0) {
                flags |= 0x10;
            }
            if (mark != 0) {
                flags |= 0x20;
            }
            out.writeByte(flags);
            if (compact) {
                out.writeByte(position.x);
                out.writeByte(position.y);
            } else {
                out.writeShort(position.x);
                out.writeShort(position.y);
            }
            if ((flags & 0x10) != 0) {
                out.writeShort(hold);
            }
            if ((flags & 0x20) != 0) {
                Util.writeCompactInt(out, mark);
            }
        }

        void setGroup(int group) {
            hold = group;
        }
    }


    public static class Creature extends Tile {
        public int level;
        Creature parent;
        boolean hidden;
        int power, cooldown, radius, range, health, flags, score;
        private EncodedCounter statusBits = new EncodedCounter();
        private EncodedCounter tagBits = new EncodedCounter();
        Stats stat;

        Creature(BoardState state, Encounter owner) {
            // The stats are chosen by the board's layout variant at construction time and are not
            // refreshed later.
            super(owner);
            this.stat = owner.statsFor(state.layout.variant);
        }

        public void clearFlags(int toRemove) {
            flags &= ~toRemove;
        }

        public void addFlags(int toAdd) {
            flags |= toAdd;
        }

        public void setStatusBits(int bits) {
            statusBits.setValue(bits);
        }

        public void setTagBits(int bits) {
            tagBits.setValue(bits);
        }

        @Override
        void applyConfig(BoardState state) {
            super.applyConfig(state);
            setStatusBits(getKind());
            cooldown = getOwner().altMode;
            radius = getOwner().anchorY;
        }

        @Override
        boolean isStatic() {
            return true;
        }

        @Override
        boolean isEnabled(BoardState state) {
            return definition.permanent;
        }

        @Override
        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            super.readFrom(state, in, version, compact);
            byte extraFlags = in.readByte();
            setStatusBits(in.readShort());
            level = in.readByte() & 0xFF;
            if ((extraFlags & 1) != 0) {
                // In older versions bit 1 carries no data and only sets flag 0x400.
                if (version >= 0x12) {
                    flags = in.readShort() & 0xFFFF;
                } else {
                    flags |= 0x400;
                }
            }
            if ((extraFlags & 2) != 0) {
                setTagBits(in.readByte());
            }
            if ((extraFlags & 4) != 0) {
                power = in.readByte();
            }
            if ((extraFlags & 8) != 0) {
                cooldown = in.readByte();
            }
            if ((extraFlags & 0x10) != 0) {
                radius = in.readByte();
            }
            if ((extraFlags & 0x20) != 0) {
                range = in.readByte();
            }
            if ((extraFlags & 0x40) != 0) {
                health = in.readByte();
            }
        }

        @Override
        int getDelay(Hero2 hero) {
            if (hasFlag(8192)) {
                return 2;
            }
            return super.getDelay(hero);
        }

        @Override
        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            super.writeTo(out, compact);
            byte extraFlags = (byte) (flags != 0 ? 1 : 0);
            if (getTagBits() != 0) {
                extraFlags |= 2;
            }
            if (power > 0) {
                extraFlags |= 4;
            }
            if (cooldown > 0) {
                extraFlags |= 8;
            }
            if (radius > 0) {
                extraFlags |= 0x10;
            }
            if (range > 0) {
                extraFlags |= 0x20;
            }
            if (health > 0) {
                extraFlags |= 0x40;
            }
            out.writeByte(extraFlags);
            out.writeShort(getStatusBits());
            out.writeByte(level);
            if ((extraFlags & 1) != 0) {
                out.writeShort(flags);
            }
            if ((extraFlags & 2) != 0) {
                out.writeByte(getTagBits());
            }
            if ((extraFlags & 4) != 0) {
                out.writeByte(power);
            }
            if ((extraFlags & 8) != 0) {
                out.writeByte(cooldown);
            }
            if ((extraFlags & 0x10) != 0) {
                out.writeByte(radius);
            }
            if ((extraFlags & 0x20) != 0) {
                out.writeByte(range);
            }
            if ((extraFlags & 0x40) != 0) {
                out.writeByte(health);
            }
        }

        /**
         * Flag 2 adds 4 before scaling. When power > 0, a hero keeps 60% and anything else keeps
         * 40%, with integer division. For example, base 10 with flag 2 becomes 14, and a hero then
         * gets 8 while a non-hero gets 5.
         */
        protected int scaleDamage(int base, boolean isHero) {
            if (hasFlag(2)) {
                base += 4;
            }
            return power > 0 ? base * Math.max(100 - (isHero ? 40 : 60), 0) / 100 : base;
        }

        /**
         * Flag 1 multiplies by 1.4 and truncates, so 12 becomes 16.
         */
        protected int boostValue(int base) {
            return hasFlag(1) ? base * 140 / 100 : base;
        }

        /**
         * Flag 1 adds a flat +2.
         */
        protected int boostRange(int base) {
            return hasFlag(1) ? base + 2 : base;
        }

        Encounter getOwner() {
            return (Encounter) definition;
        }

        int getDamage() {
            return scaleDamage(stat.countMax, false);
        }

        int getRange() {
            return boostValue(stat.attack);
        }

        public int getStatusBits() {
            return statusBits.getValue();
        }

        public int getKind() {
            return stat.hp;
        }

        public int getTagBits() {
            return tagBits.getValue();
        }

        int getCost() {
            return getOwner().computeCost(stat);
        }

        int getSpeed() {
            return boostRange(stat.speed);
        }

        public boolean hasFlag(int mask) {
            return (flags & mask) != 0;
        }

        public boolean canUpgrade() {
            return getOwner().hasTrait(256);
        }

        public boolean isEmpty() {
            return getStatusBits() <= 0;
        }

        boolean isRangeA() {
            int kind = definition.kind;
            return kind >= 195 && kind < 198;
        }

        boolean isRangeB() {
            int kind = definition.kind;
            return kind >= 190 && kind < 194;
        }

        /**
         * Sorts by descending score, highest first.
         */
        static class UnitOrder implements Comparator {
            public int compareScore(Creature a, Creature b) {
                int diff = a.score - b.score;
                return diff > 0 ? -1 : diff < 0 ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareScore((Creature) a, (Creature) b);
            }
        }
    }

    public static class Hero extends Creature {
        private Integer savedKeyA, savedKeyB;
        private final EncodedCounter timer;
        public final EncodedCounter tracker;
        public final RewardList history;
        public final ArrayList entries;
        Hero2 config;

        Hero(BoardState state) {
            super(state, state.document.heroType);
            this.savedKeyA = this.savedKeyB = 0;
            this.timer = new EncodedCounter();
            this.tracker = new EncodedCounter();
            this.history = new RewardList(true);
            this.entries = new ArrayList();
            this.config = state.document;
            // These calls are needed so that both fields hold encoded zeros. The raw 0 assigned
            // above is not a valid encoding.
            setBestScore(0);
            setScore(0);
        }

        /**
         * Zero or negative deltas are ignored, so the score never decreases here. A total above
         * 100000 reads back as 0.
         */
        public void addScore(int delta) {
            if (delta <= 0) {
                return;
            }
            setScore(getScore() + delta);
        }

        // Stored values are nibble-swapped and XOR-masked.
        public int getScore() {
            // Scores are kept XOR-masked with 0xD6B91A, then with the two nibbles of every byte
            // swapped (0x12 becomes 0x21). Decoding undoes the swap first, then the mask. Any
            // decoded value outside 0..100000 reads as 0.
            int v = (savedKeyB & 0xf0f0f0f0) >>> 4 | (savedKeyB & 0x0f0f0f0f) << 4;
            v ^= 0xD6B91A;
            return v >= 0 && v <= 0x186A0 ? v : 0;
        }

        public int getTimer() {
            return timer.getValue();
        }

        public int getMaxValue() {
            return config.getMaxMp();
        }

        public int getLimit() {
            return config.getMaxSp();
        }

        public int getBestScore() {
            // The best score is decoded the same way as the score, but the accepted range is
            // capped by getLimit() instead of 100000.
            int v = (savedKeyA & 0xf0f0f0f0) >>> 4 | (savedKeyA & 0x0f0f0f0f) << 4;
            v ^= 0xD6B91A;
            return v >= 0 && v <= getLimit() ? v : 0;
        }

        /**
         * Encoding applies the mask first, then the nibble swap, which is the reverse of the order
         * getScore uses. setScore and getScore must stay exact inverses, or every stored score
         * decodes to garbage.
         */
        public void setScore(int value) {
            value ^= 0xD6B91A;
            savedKeyB = (value & 0x0f0f0f0f) << 4 | (value & 0xf0f0f0f0) >>> 4;
        }

        public void setTimer(int value) {
            this.timer.setValue(value);
        }

        public void setBestScore(int value) {
            value ^= 0xD6B91A;
            savedKeyA = (value & 0x0f0f0f0f) << 4 | (value & 0xf0f0f0f0) >>> 4;
        }

        @Override
        void applyConfig(BoardState state) {
            // The timer is reset to its maximum after the base setup runs.
            super.applyConfig(state);
            setTimer(getMaxValue());
        }

        @Override
        public void readFrom(BoardState state, DataInputStream in, int version, boolean compact) throws IOException {
            super.readFrom(state, in, version, compact);
            int headerFlags = in.readShort();
            setTimer(in.readShort());
            setBestScore(in.readShort() & 0xFFFF);
            if (version < 0x12) {
                flags = in.readShort() & 0xFFFF;
            }
            setScore(in.readInt());
            tracker.setValue(in.readByte() & 0xFF);
            // These reserved byte, short and int fields are read and discarded. writeTo fills them
            // with zeros.
            in.readByte();
            in.readShort();
            in.readInt();
            history.read(in, false);
            if ((headerFlags & 1) != 0) {
                int count = in.readByte() & 0xFF;
                for (int index = 0; index < count; index++) {
                    entries.add(new Ability(in, false));
                }
            }
            in.readInt();
        }

        @Override
        public void writeTo(DataOutputStream out, boolean compact) throws IOException {
            // writeTo never emits the legacy flags short, so its output matches only the layout
            // read at version 0x12 or later.
            super.writeTo(out, compact);
            // Bit 1 marks a non-empty ability list. The count is a single unsigned byte.
            short headerFlags = (short) (!this.entries.isEmpty() ? 1 : 0);
            out.writeShort(headerFlags);
            out.writeShort(getTimer());
            out.writeShort(getBestScore());
            out.writeInt(getScore());
            // Negative tracker values are stored as 0, because the field is read back as an
            // unsigned byte.
            out.writeByte(Math.max(tracker.getValue(), 0));
            out.writeByte(0);
            out.writeShort(0);
            out.writeInt(0);
            history.write(out);
            if ((headerFlags & 1) != 0) {
                out.writeByte(this.entries.size());
                for (Ability entry : (ArrayList<Ability>) this.entries) {
                    entry.write(out, false);
                }
            }
            out.writeInt(0);
        }

        @Override
        int getDamage() {
            return scaleDamage(config.getDefense(), true);
        }

        @Override
        int getRange() {
            return boostValue(config.getAttack());
        }

        @Override
        public int getKind() {
            return config.getMaxHp();
        }

        @Override
        int getSpeed() {
            return boostRange(config.getDexterity());
        }

        @Override
        public boolean canUpgrade() {
            return config.hasShield();
        }
    }
}
