package unnamed;

/**
 * A recipe of a building: outputAmount of an item per unit, made in duration seconds from the
 * resources. A passive recipe produces by itself into stored; a chained one takes the output of
 * the recipes of its chainGroup.
 */
public final class BuildingProduct {
    public final int id;
    public final int itemId;
    public final int duration;
    public final ResourceAmount[] resources;
    public int outputAmount = 1;
    public int exp;
    /** The most units one production takes. */
    public int maxCount = 10;
    public int requiredStage;
    /** The upgrade (1-based) the recipe needs; 0 for none. */
    public int requiredUpgrade;
    /** A crafted recipe needs another building at a level (requiredBuilding: type id). */
    public int requiredBuilding;
    public int requiredBuildingLevel;
    public int requiredStructure;
    public int requiredLevel;
    /** A quest (unit id) that must be unlocked first; 0 for none. */
    public int unlockUnitId;
    public boolean passive;
    public boolean chained;
    public int chainGroup;
    public int inputItemId;
    public boolean crafted;
    public Ingredient[] ingredients = new Ingredient[0];
    public int upgradeBonus;
    public int perLevelBonus;
    public int[] bonusUpgrades = new int[0];
    public int baseCapacity;
    public int spriteStart;
    public int spriteMiddle;
    public int spriteEnd;
    public boolean unlocked = true;
    public boolean optional;
    public int count;
    public int buildingId;

    public BuildingProduct(int id, int itemId, int duration, ResourceAmount... resources) {
        this.id = id;
        this.itemId = itemId;
        this.duration = duration;
        this.resources = resources;
    }

    /** Locked while its quest is not unlocked. */
    public final boolean isLocked(Building building) {
        return unlockUnitId != 0 && !BoardState.instance.getUnitById(unlockUnitId).isUnlocked();
    }

    /** Blocked for a building that is below the recipe's stage or lacks its upgrade. */
    public final boolean isBlockedFor(Building building) {
        return isLocked(building) || building.stage < requiredStage
                || requiredUpgrade != 0 && !building.isOwned(requiredUpgrade);
    }

    /** True for a recipe the building's row leaves out (PageOffice draws the recipes for which this is false). */
    public final boolean isMet(Building building) {
        return isBlockedFor(building);
    }

    public final boolean canUse(Building building) {
        return !isBlockedFor(building) && BoardState.instance.hasEnoughResources(resources, 1);
    }

    public final boolean isAvailable(Building building) {
        return building == null ? !isLocked(null) : !isBlockedFor(building);
    }

    /** How much a passive recipe makes at a building level. */
    public final int countAtLevel(int level) {
        if (level < requiredStage) {
            return 0;
        }
        return outputAmount + perLevelBonus * (level - requiredStage);
    }

    /** Units in one batch of a building (more with its level). */
    public final int batchCount(Building building, boolean withBonus, boolean upgrade) {
        return Math.max(building.stage, 1);
    }

    public final int countInBatch(Building building) {
        return outputAmount;
    }
}
