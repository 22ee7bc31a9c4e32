package unnamed;

import java.util.ArrayList;

/**
 * The result of a guild action (a production, a quest, a dungeon run, an expedition stage, a
 * level gained), as the loot dialog shows it: the items and experience won and the details of
 * where they came from. -1 marks a door, passage or index that is not part of this result.
 */
public final class Dialog2 {
    public final Inventory loot = new Inventory(1, (byte) 0);
    /** What the result takes away (items lost in a dungeon). */
    public Inventory lostItems;
    public Inventory inventory = loot;
    public int exp;
    /** Guild points a solved puzzle earned (BoardState.buildDraft). */
    public int points;
    public int gold;
    public int bonusGold;
    public int lots;
    public int titleRes;
    public boolean newLevel;
    public boolean finished;
    public boolean failed;
    public boolean leftDungeon;
    public boolean specialMode;
    public boolean stageCompleted;
    public boolean oneMoreMosaic;
    public int extraLevel;
    public final ArrayList<Quest> quests = new ArrayList<>();
    public ArrayList pets;
    public ArrayList petsExp;
    public GridCell extraFinding;
    public int extraFindingCount;
    public boolean extraFindingSpecial;
    public boolean extraFindingHasSecond;
    public boolean extraFindingSecondSpecial;
    public int experimenterIndex = -1;
    public int experimenterProgress;
    public int experimenterSubtitle;
    public int experimenterExp;
    public int shipIndex = -1;
    public int shipProgress;
    public int shipSubtitle;
    public int shipExp;
    public int trainProgress;
    public ItemType expedition;
    public ExpeditionResult expeditionResult;
    public int expeditionStage;
    public int expeditionProgress;
    public int dungeonLevel;
    public int heroExp;
    public int heroExpBonus;
    public int valor;
    public int valorTotal;
    public Inventory overLevelReward;
    public int questArtifactId;
    public int artifactId;
    public int lockedDoor = -1;
    public int unlockedDoor = -1;
    public int discoveredPassage = -1;
    public int locationCode;
    public int locationExp;
    public int boosterExp;
    public int senpaiExp;
    public int shivaExp;
    public int codexExp;
    public int projectsExp;
    public int vaseExp;
    public int artifactExp;
    public int chariotExp;
    public int convertedExp;
    public int hintsPenalty;
    public float hintsPenaltyRatio;
    public int trivialLinesPenalty;
    public float trivialLinesPenaltyRatio;
    public int mentalPower;
    public int mentalPowerArtifact;
    public int mentalPowerSenpai;
    public int mentalPowerLocation;
    public int mentalPowerProjects;
    public int mentalPowerHat;
    public int mentalPowerCur;
    public int mentalPowerMax;
    public Object selection;
    public long typeMask;

    /** The experience of the bonuses (buildings, artifacts, projects, ...). */
    public final int getBonusExp() {
        return locationExp + boosterExp + senpaiExp + shivaExp + codexExp + projectsExp + vaseExp + artifactExp
                + chariotExp + convertedExp;
    }

    public final int getTotalExp() {
        return exp + getBonusExp() - hintsPenalty - trivialLinesPenalty;
    }

    /** Adds another result's items, experience and quests to this one. */
    public final void merge(Dialog2 other) {
        if (other == null) {
            return;
        }
        loot.addAll(other.loot);
        exp += other.exp;
        gold += other.gold;
        quests.addAll(other.quests);
        newLevel |= other.newLevel;
    }

    /** What an expedition stage brought: the reward (experience and items) and which items are special finds. */
    public static final class ExpeditionResult {
        public final Reward reward = new Reward();
        public boolean[] special;
    }

    public static final class Reward {
        public int exp;
        public TextSpan[] items = new TextSpan[0];
    }

    /** The experience a pet took from a dungeon run (petsExp holds one per pet slot, null for an empty slot). */
    public static final class PetExp {
        public int exp;
        public int bonus;
    }
}
