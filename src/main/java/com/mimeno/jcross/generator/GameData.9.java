package com.mimeno.jcross.generator;
import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.PuzzleImage;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.g.GameState.ItemDef;
import com.mimeno.jcross.g.GameState.RewardList;
import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public abstract class GameData {
    public static final int[] LEVEL_MULTIPLIERS = {0, 0, 1};
    public static final int[] timeLimits = {30, 60, 90};
    public static final int[] sizes = {12, 15, 18, 21};
    static final int[] BONUS_STEPS = {5, 9, 12, 15};
    public static final int[] tintColors = {-1, -9256449, -602787, -5335553};
    public static final int[] highlightColors = {-9256449, -19900, -8798389};

    static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 0x80, 0x100};
    static final Util.WeightedPairs DEFAULT_SIZE = new Util.WeightedPairs(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);

    public final static int[] order = {0, 1, 2, 3, 4, 5, 6, 15, 12, 13, 7, 8, 9, 10, 14, 11};
    static final int[] pathCosts = {0, 1, 3, 6, 5, 7, 4, 12,16, 17, 15, 14, 14, 1024+18, 1024*3, 1024*3+9};

    static final int[] CODES_A = {400, 401, 402, 403, 404, 405};
    static final int[] ALT_IDS = {400, 401, 403, 404, 405, 406};

    static final DropTable SHAPE_A = new DropTable(new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 6), new DropEntry(12, 166, 9))
            .withAltEntries(new DropEntry(39, 140), new DropEntry(29, 128), new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
    static final DropTable SHAPE_B = new DropTable(new DropEntry(100, 172, 1, 0));
    static final DropTable SHAPE_C = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122), new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));


    static final int[] BASE_SIZES = {140, 128, 172};
    public static final Stats BASE_STATS = new Stats(20, 5, 2, 4, 0);

    static final Stats STATS_J = new Stats(10, 4, 2, 3, 15);
    static final Stats STATS_Q = new Stats(33, 16, 11, 3, 40);
    public static final Stats STATS_T = new Stats(60, 22, 16, 5, 0);
    static final Stats[] altSizes1 = {
            GameData.STATS_H, new Stats(GameData.STATS_J, -1, 0, 0, 0, 0), new Stats(GameData.STAT_LORD, -2, 0, -1, 0, 0),
            new Stats(GameData.levelGiant, -3, -1, -1, 0, 0), new Stats(GameData.levelMax, -4, -1, -1, 0, 0)};
    static final Stats[] ITEMS_V = {GameData.STAT_LORD, GameData.STAT_LORD, GameData.STAT_LORD,
            new Stats(GameData.levelGiant, -3, -1, -1, 0, 0), new Stats(GameData.levelMax, -4, -1, -1, 0, 0)};

    public static PorterDuffColorFilter[] colorFilters = new PorterDuffColorFilter[tintColors.length];

    public static class ColorSlot {
        int code, colorValue;
        public ColorSlot(int code, int colorValue) {
            this.code = code;
            this.colorValue = colorValue;
        }
    }

    public static class Hero2 {
        public int variant;
        private Integer encodedXp;
        private int level;
        public byte[] stats = new byte[levelDefs.length];
        public ItemDef[] equipment = new ItemDef[4];
        public int[] equipCounts = new int[4];
        public String name;
        public ArrayList skills = new ArrayList();
        public ArrayList perks = new ArrayList();
        public Encounter heroType;
        public int score, heroIndex, portraitId, tier, baseTier;

        public Hero2(int heroIndex, int portraitId, int baseTier, Encounter hero) {
            // reset does not touch heroIndex, portraitId, heroType or baseTier, so setting them
            // afterwards is safe. stats is already sized by its field initializer.
            reset();
            this.heroIndex = heroIndex;
            this.portraitId = portraitId;
            this.heroType = hero;
            this.baseTier = baseTier;
        }

        public PuzzleImage getPortrait(boolean eighth) {
            PuzzleImage image = new PuzzleImage();
            // Locale.US keeps the digits ASCII. Portrait 7 loads hero07.png.
            image.load(String.format(Locale.US, "dungeon/heroes/hero%02d.png", portraitId), eighth);
            return image;
        }

        /**
         * Field order and the flag bits here must match load exactly. Sections whose flag is clear
         * are not written, and load leaves them at the reset defaults.
         */
        public void save(DataOutputStream dos) throws IOException {
            int xp = getExperience();
            short flags = 0;
            if(xp > 0)
                flags |= 1;
            if(!perks.isEmpty())
                flags |= 2;
            if(!skills.isEmpty())
                flags |= 4;
            if(!Util.isEmptyString(name))
                flags |= 8;
            dos.writeShort(flags);

            if((flags & 1) != 0)  {
                dos.writeInt(xp);

                for (int i = 0; i < stats.length; i++)
                    dos.writeByte(stats[i]);

                dos.writeByte(0);
                dos.writeByte(0);

               for (int i = 0; i < 4; i++) {
                    int count = equipCounts[i];
                    ItemDef item = equipment[i];
                    if(item == null || count <= 0) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(count);
                        dos.writeShort(item.id);
                    }
                }
                dos.writeInt(0);
                dos.writeInt(0);
            }
            if((flags & 2) != 0) {
                dos.writeShort(perks.size());
                for (Integer perk : (ArrayList<Integer>)perks)
                    dos.writeShort(perk);
            }
            // Score keeps only its low 28 bits and tier its low 4 bits, sharing one int. A tier of
            // 16 is stored as 0, and a score of 0x10000001 is read back as 1.
            dos.writeInt((score & 0xfffffff) | ((tier & 0xf) << 28));
            if((flags & 8) != 0)
                Util.writeString(dos, name);
            if((flags & 4) != 0) {
                dos.writeByte(skills.size());
                for (Ability skill : (ArrayList<Ability>)skills)
                    skill.write(dos, true);
            }
        }

        public static int xpForLevel(int level) {
            // Level 1 needs 0 XP, level 2 needs 1000, level 3 needs 3000 and level 4 needs 6000.
            return (level*(level-1)/2) * 1000;
        }

        public static int levelFromXp(int value) {
            int level = 1;
            if(value > 0) {
                // This inverts the triangular formula from the thousands of XP and then corrects
                // it by one level. 6000 gives sqrt(49)/2+0.5 = 4. 5999 uses 5, giving
                // sqrt(41)/2+0.5 ≈ 3.7, so level 3.
                level = (int) (Math.sqrt((double) (value / 1000) * 8 + 1) / 2 + 0.5);
                if(value < xpForLevel(level))
                    level--;
                else if(value >= xpForLevel(level+1))
                    level++;
            }
            return level;
        }

        public static int levelCap(boolean buildings) {
            // With flag 26, the cap is 26 when buildings is true and 500 otherwise. Without the
            // flag, the cap is 21.
            return GameState.instance.hasFlag(26) ? (buildings ? 26 : 500) : 21;
        }

        public void setExperience(int value, boolean updLevel) {
            // Negative values become 0, and XP never exceeds the threshold of the level cap
            // without buildings.
            if(value != 0)
                value = Util.clampInt(value, 0, xpForLevel(levelCap(false)));
            // stored scrambled: xor mask, then nibbles swapped
            int encoded = value ^ 0xD6B91A;
            encodedXp = ((encoded & 0x0f0f0f0f) << 4) | (((encoded & 0xf0f0f0f0) >>> 4));

            if(updLevel) level = levelFromXp(value);
        }

        public int addExperience(int value, boolean updLevel) {
            if(value <= 0)
                return 0;
            int initExp = getExperience();
            setExperience(initExp + value, updLevel);
            // This returns the XP actually gained after clamping, which may be less than value.
            // Zero or negative input changes nothing.
            return getExperience() - initExp;
        }

        public int getExperience() {
            // This undoes setExperience in reverse order, swapping the nibbles back first and then
            // applying the same xor. Changing either order breaks every stored value.
            int value = encodedXp;
            value = ((value & 0x0f0f0f0f) << 4) | (((value & 0xf0f0f0f0) >>> 4));
            return value ^ 0xD6B91A;
        }

        public void load(DataInputStream stream, int version) throws IOException {
            // Resetting first means any section absent from the stream keeps its default, not a
            // value from an earlier load.
            reset();

            short flags = stream.readShort();

            if((flags & 1) != 0) {
                int value = stream.readInt();
                // 325000 is xpForLevel(26). Saves before version 18 that hold exactly that value
                // load as 324999, which is level 25.
                setExperience((version < 18 && value == 325000) ? value - 1 : value, true);

                // Saves before version 14 hold 12 stat bytes followed by one int. Later saves hold
                // stats.length bytes followed by two padding bytes, as save writes them.
                int count = version < 14 ? 12 : stats.length;
                for (int i = 0; i < count; i++)
                    stats[i] = stream.readByte();
                if(version < 14)
                    stream.readInt();
                else {
                    stream.readByte();
                    stream.readByte();
                }
                    for(int i = 0; i < 4; i++)  {
                        count = stream.readByte();
                        if(count > 0) {
                            int id = stream.readShort() & 0xffff;
                            equipment[i] = (ItemDef) GameState.itemsById.get(id);
                            // A loaded count is capped at the item's current level bonus. Slots
                            // with count 0 keep the null item set by reset.
                            equipCounts[i] = Math.min(count, GameState.instance.getLevelBonus(equipment[i]));
                        }
                    }
                    stream.readInt();
                    stream.readInt();
            }

            if((flags & 2) != 0) {
                int count = stream.readShort() & 0xffff;
                for (int i = 0; i < count; i++)
                    perks.add(stream.readShort() & 0xffff);
            }
            int combined = stream.readInt();
            score = combined & 0xfffffff;
            tier = (combined >>> 28) & 15;

            if((flags & 8) != 0)
                name = Util.readString(stream);
            if((flags & 4) != 0) {
                int count = stream.readByte() & 0xff;
                for (int i = 0; i < count; i++) {
                    Ability skill = new Ability(stream, true);
                    skills.add(skill);
                }
            }
        }

        public boolean meetsRequirement(Ability skill) {
            // This requires a strictly greater stat 15, so equal values fail.
            return stats[15] > skill.difficulty;
        }

        public void reset() {
            setExperience(0, true);
            // Each stat starts at its definition's start value.
            for (int i = 0; i < stats.length; i++) stats[i] = (byte) levelDefs[i].start;
            for (int i = 0; i < 4; i++) {
                equipment[i] = null;
                equipCounts[i] = 0;
            }
            skills.clear();
            perks.clear();
            score = 0;
            tier = 0;
            name = null;
        }

        public void equipItem(ItemDef item) {
            equipment[item.slot] = item;
            equipCounts[item.slot] = GameState.instance.getLevelBonus(item);
        }

        public int itemBonus(ItemDef item, RewardList reap) {
            int value = item.amount;
            if(value == 0) return 0;
            switch ( item.category) {
                case 19: if(item.id == 192) return getMaxSp(); else return 0;
                case 27: final int st = stats[15]; if((item.id == 235 && st <= 0) || (item.id == 236 && st <= 2)) return 0;
            }
            // An item whose id is among the perks gives no bonus.
            if(perks.contains(item.id)) return 0;
            // Non-flat items scale with stat 10 times its weight.
            return item.flat ? value : (value + stats[10]*levelDefs[10].weight);
        }

        public int getDefense() {
            int value = heroType.stats.countMax + stats[9] * levelDefs[9].weight;
            final ItemDef head = equipment[1], body = equipment[2];
            if (head != null) value += head.bonusPoints;
            if (body != null) value += body.bonusPoints;
            return value;
        }

        public int getAttack() {
            int value = heroType.stats.attack + stats[8]*levelDefs[8].weight;
            final ItemDef weapon = equipment[0], ring = equipment[3], head = equipment[1];
            if(weapon != null) value += weapon.bonusPoints;
            if(ring != null) value += ring.bonusPoints;
            if(head != null && head.id == 216) value++;
            return value;
        }

        public int getDexterity() {
            return heroType.stats.speed + levelDefs[11].weight*stats[11];
        }

        public int xpToNextLevel() {
            return Math.max(xpForLevel(level+1) - getExperience(), 0);
        }

        public int getLevel(boolean max) {
            // Stat formulas pass true, so levels above 26 count as 26 there.
            return max ? Math.min(level, 26) : level;
        }

        public int getInitiative() {
            int value = stats[3] + 3;
            return value;
        }

        public int getMinHp(Encounter enemy) {
            // A result of 75% of max HP, with the enemy's HP as the floor. Max HP 40 against enemy
            // HP 20 gives 30.
            return Math.max(enemy.stats.hp, getMaxHp()*75/100);
        }

        public int getLevelProgress(int addExp) {
            int onFloor = getExperience() + addExp;
            final int level = levelFromXp(onFloor);
            int from = xpForLevel(level);
            int to = xpForLevel(level + 1);
            // The result is a percentage clamped to 0..99, so it never shows 100. With 4500 XP at
            // level 3 (3000..6000) it returns 1500*100/3000 = 50.
            return Util.clampInt((onFloor - from) * 100 / (to - from), 0, 99);
        }

        public int getMaxMp() {
            int level = getLevel(true);
            int value = heroType.spriteCols + level - 1;
            final ItemDef head = equipment[1], racket = equipment[3];
            if(head != null && head.id == 216) value += 10;
            if(racket != null && racket.id == 119) value += 5;
            return value;
        }

        public int getMaxHp() {
            int level = getLevel(true);
            int hp = heroType.stats.hp + level - 1;
            if(GameState.instance.hasFlag(29)) hp += 5;
            // The seal building bonus applies only from capped level 21.
            if(level >= 21) {
                GameState.SealState sealHp = GameState.instance.buildings[4];
                if (sealHp.currentRank > 0) hp += sealHp.bonus*sealHp.currentRank;
            }
            return hp;
        }

        public int getMaxSp() {
            int level = getLevel(true);
            int value = heroType.spriteRows + (level-1)*10;
            if(level == 26) {
                // Levels past 26 still add 5 SP each, up to level 50. Level 30 adds 20.
                int extra = Math.min(getLevel(false), 50) - 26;
                if(extra > 0) value += extra * 5;
            }
            if(GameState.instance.hasFlag(25)) value += 60*2;
            if(level >= 21) {
                GameState.SealState sealSp = GameState.instance.buildings[5];
                if (sealSp.currentRank > 0) value += sealSp.bonus*sealSp.currentRank;
            }
            return value;
        }

        public int getStatus() {
            return Util.clampInt(stats[15], 0, 3);
        }

        public int getStat(int rulesId) {
            return stats[rulesId];
        }

        public boolean meetsLevelCap(boolean buildings) {
            return level >= levelCap(buildings);
        }

        public boolean hasShield() {
            return equipment[2] != null && equipment[2].id == 188;
        }

        public boolean isStatMaxed(int id) {
            return stats[id] >= levelDefs[id].maxValue();
        }
    }
}
