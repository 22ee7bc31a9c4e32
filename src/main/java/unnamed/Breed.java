/*
 * Stores a kind's fixed data as plain fields on top of a Sprite. The constructor points spriteId
 * and the inherited image at the same frame, and points both stat slots at one Stats object. Two
 * bit tests read the flag words, and the rest are plain accessors.
 */
package unnamed;

/**
 * A creature kind: its sprite, stats and traits. GameTables holds one per kind; a map's actors
 * point at theirs through Occupant.sprite.
 */
public class Breed extends Sprite {
    public int spriteId;
    public float baseScale;
    public int fadeTime;
    public Stats stats;
    public Stats baseStats;
    /** Trait bits tested by hasFlag. */
    public int flagBits;
    public int tierFlag;
    public int altIndex;
    public int paletteIndex;
    public int spellId;
    public int spellLevel;
    public int activeSpell;
    public int rarityTier;
    public int minLevel;
    public int maxLevel;
    public int level;
    /**
     * Every new kind starts on team 2 until something sets it otherwise.
     */
    public int team = 2;
    public int speechHealth;
    public int speechRes;
    public int dialogRes;
    public int giftItem;
    public int goldBonus;
    public int raiseHeight;
    public int specialKind;
    public int stackLimit;
    public boolean endsGame;
    public int textRes;
    public int spawnId;
    public int specialId;
    public int variantId;
    public int transformBreed;
    public int initiativeBonus;
    public int extraDrop;
    public int questTarget;
    public int lives;
    public int undying;
    public int slotCount;
    public int variant;
    public int leftClip;
    public int rightClip;
    public int bodyClip;
    public int supportedFlags;
    public boolean tameable;
    public boolean isBoss;
    public boolean isBrave;
    public boolean isScripted;
    public boolean isStatic;
    public boolean isFixed;
    public boolean invincible;
    public boolean poisonImmune;
    public boolean canSpecial;
    public boolean seesTraps;
    public boolean special;

    public Breed(int kind, int spriteId, Stats stats) {
        super(kind, 1, true, false);
        this.spriteId = spriteId;
        // The inherited imageId starts equal to spriteId, but later changes to spriteId do not
        // update it.
        this.imageId = spriteId;
        this.stats = stats;
        // stats and baseStats start as the same object, so a change made through one shows in the
        // other until stats is reassigned.
        this.baseStats = stats;
        this.visible = true;
    }

    /**
     * True when any bit of mask is set, not all of them: flagBits 0b0101 with mask 0b0110 gives
     * true.
     */
    public final boolean hasFlag(int mask) {
        return (flagBits & mask) != 0;
    }

    /**
     * Same any-bit test on supportedFlags.
     */
    public final boolean supportsFlag(int mask) {
        return (supportedFlags & mask) != 0;
    }

    public final int speechResId() {
        return speechRes;
    }

    public final int getTextResId() {
        return textRes;
    }

    /** Bestiary: the item a beast's entry waits for (0: none), and its icon frame. */
    public int requiredItem;
    public int iconKey;
}
