package unnamed;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A dungeon hero of the guild (BoardState.cellCounts; the main hero enters the levels). His level
 * grows with experience; his skill levels (attributes, by skill id) raise his stats, the pets he
 * can take along (skill 15) and the items he can carry. companions are his pets (familiars),
 * items his gear by slot. A hero who came back from a level rests for restTime ms.
 */
public class FamiliarGroup {
    public static final int MAX_LEVEL = 30;
    public final int id;
    public int index;
    public String nickname;
    public int level = 1;
    public int exp;
    /** Skill levels by skill id; 15 is taming (pets taken along), 12 extra sight, 14 trap sense. */
    public final int[] attributes = new int[20];
    public final int[] incrusted = new int[4];
    public final int[] durability = new int[4];
    /** Gear by slot; slot 1 holds a book. */
    public final Item2[] items = new Item2[4];
    public final ArrayList companions = new ArrayList();
    /** Item ids marked to be taken into the dungeon. */
    public final ArrayList markedItems = new ArrayList();
    public long restTime;
    public int restBoosts;
    public int gold;

    public FamiliarGroup(int id) {
        this.id = id;
        this.nickname = "";
    }

    public static int expForLevel(int level) {
        return level <= 1 ? 0 : 20 * (level - 1) * level;
    }

    public static int maxLevel(boolean withBonus) {
        return MAX_LEVEL;
    }

    public final int getLevel(boolean withBonus) {
        return level;
    }

    public int getCount(boolean withBonus) {
        return level;
    }

    public final int getExp() {
        return exp;
    }

    /** Adds experience; the level follows. */
    public final void addExp(int amount) {
        exp += amount;
        while (level < MAX_LEVEL && exp >= expForLevel(level + 1)) {
            level++;
        }
    }

    /** Per cent of the way to the next level (extra experience shifts the base). */
    public final int getLevelPercent(int extraExp) {
        int base = expForLevel(level);
        int next = expForLevel(level + 1);
        int e = exp + extraExp;
        return next <= base ? 100 : Math.max(0, Math.min(100, (e - base) * 100 / (next - base)));
    }

    public final int getHp() {
        return 20 + level * 5 + attributes[0] * 3;
    }

    public final int getMp() {
        return 3 + level + attributes[1];
    }

    public final int getSp() {
        return 1 + level / 2 + attributes[2];
    }

    public final int getSpeed() {
        return 3 + attributes[3];
    }

    public final int getEp() {
        return 10 + level * 2;
    }

    public final int getAp() {
        return 1 + attributes[4];
    }

    public final int getDamage() {
        return getMp();
    }

    public final int getDefense() {
        return getSp();
    }

    public final boolean hasAbility(int skill) {
        return skill >= 0 && skill < attributes.length && attributes[skill] > 0;
    }

    /** How many of the item he may take into the dungeon: its carry value, more with skill 6. */
    public final int getCarryLimit(Item2 item) {
        return item == null ? 0 : item.carryValue * (1 + attributes[6]);
    }

    /** The pets he may take along: one per taming level, at most 3. */
    public final int memberCount() {
        return Math.min(attributes[15], 3);
    }

    public final int size() {
        return companions.size();
    }

    public final boolean canAccept(BuildingRef pet) {
        return !companions.contains(pet) && companions.size() < memberCount();
    }

    public final boolean isOwned() {
        return BoardState.instance != null && BoardState.instance.getMainHero() == this;
    }

    /** Adds gold (negative takes it), returns what was added. */
    public final int adjustGold(int amount) {
        int before = gold;
        gold = Math.max(gold + amount, 0);
        return gold - before;
    }

    /** A caught creature joins his pets when there is room. */
    public final boolean tryRescue(BuildingRef pet) {
        if (companions.size() >= memberCount()) {
            return false;
        }
        companions.add(pet);
        return true;
    }

    /** Skill points left to spend: one per level above 1. */
    public final int availablePoints(boolean withBonus) {
        int spent = 0;
        for (int a : attributes) {
            spent += a;
        }
        return Math.max(level - 1 - spent, 0);
    }

    public final boolean isComplete(int skill) {
        return attributes[skill] >= 3;
    }

    /** The item is one his level allows. */
    public final boolean isFit(int itemId) {
        Item2 item = (Item2) BoardState.itemsById.get(itemId);
        return item == null || item.minLevel <= level;
    }

    /** The first free gear slot (-1 when none). */
    public final int findFreeSlot(boolean any) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return any ? 0 : -1;
    }

    /** His picture: a block in the colour of his id (no art in the assets). */
    public final SpriteSheet createSprite(boolean small) {
        int hue = (id * 47) % 360;
        return SpriteSheet.placeholder(Color.HSVToColor(new float[]{hue, 0.6F, 0.9F}), small ? 48 : 64, small ? 72 : 96);
    }

    public final SpriteSheet getHeroSprite(boolean small) {
        return createSprite(small);
    }
}
