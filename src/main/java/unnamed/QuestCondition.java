package unnamed;

/**
 * One requirement of a quest: a building at a level, an item delivered (a condition bit earned by
 * handing it over), a resource held or a guild level. bitIndex is the quest's bit it earns (-1:
 * none); bounded conditions must hold for the quest to be done, the others only show progress.
 */
public final class QuestCondition {
    public int resourceId;
    public int altResourceId;
    public int bitIndex = -1;
    public int mapLevel;
    /** A building (type id) whose market can also provide the resource; 0 for none. */
    public int gate;
    public int zoneRef = -1;
    public int linkedIndex = -1;
    public boolean bounded = true;
    public boolean unlocked;
    public boolean hidden;
    public int itemRef;
    /** Icon (-1: none, 0: the resource's), subtitle and text of the line. */
    public int resultRed;
    public int subkindNames;
    public int nameRes;
    public String textArg;
    /** A building to have at a level (levelCount < 0: its last level). */
    public int levelCount;
    public int buildingIndex;
    public int guildLevel;
    /** Other requirements a quest line can name (the description shows them): a cooking level, a level of one of
     * Haruka's skills (advancedSkills[harukaIndex]), a reference level shown with formatRes, a place to visit
     * (dungeonKind 28: a train route, 18: a city; dungeonId its index), an upgrade of a building (productId the
     * building type, productIndex the upgrade), a dungeon level (dungeonType, -1: none; dungeonItemId the item found
     * there) and another quest to complete (kindRef). */
    public int cookingLevel;
    public int harukaLevel;
    public int harukaIndex;
    public int referenceLevel;
    public int formatRes;
    public int dungeonId = -1;
    public int dungeonKind;
    public int productId;
    public int productIndex;
    public int dungeonType = -1;
    public int dungeonItemId;
    /** Dungeon quest step: whether meeting it completes the step, and the stage it leads to. */
    public boolean completesStep;
    public boolean advances;
    public int nextStage = -1;
    public int kindRef;

    public static QuestCondition building(int type, int level) {
        QuestCondition c = new QuestCondition();
        c.buildingIndex = type;
        c.levelCount = level;
        return c;
    }

    /** An item handed over: it holds once the quest's bit is set. */
    public static QuestCondition items(int itemId, int bit) {
        QuestCondition c = new QuestCondition();
        c.itemRef = itemId;
        c.bitIndex = bit;
        c.nameRes = com.mimeno.jcross.R.string.qst_hand_over;
        c.resourceId = itemId;
        return c;
    }

    public final boolean isHidden(Quest quest) {
        return hidden;
    }

    public final boolean isSatisfied(Quest quest, long msPast) {
        BoardState state = BoardState.instance;
        if (levelCount != 0) {
            Building building = state.allies[buildingIndex];
            int level = levelCount < 0 ? building.levels.length : levelCount;
            return building.stage >= level;
        }
        if (guildLevel > 0) {
            return state.getLevel() >= guildLevel;
        }
        if (bitIndex != -1) {
            return quest.hasBit(bitIndex);
        }
        if (resourceId != 0) {
            return state.inventory.has(resourceId);
        }
        return true;
    }
}
