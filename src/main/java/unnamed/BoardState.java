package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The guild's world state: membership, level and experience, the warehouse and the depository,
 * the buildings and what they produce, the quests and the mosaics. One object, reached as
 * BoardState.instance and under the other names the code uses (Game2.instance, Game.instance,
 * com.mimeno.jcross.g.GameState.instance). It is saved to guild.dat in the app's files and read
 * back when the class loads.
 */
public class BoardState {
    /** The guild's taming (ActionClickListener6 0): the quest that opens it, the music of its list (raw res, 0: none). */
    public Quest taming;
    public int guildMusic;

    /** The guild's tournament report after a donation (ActionClickListener 24): true when it went out at once, which needs
     * the server; here it waits for the next report (ensureTimerStarted), so false. index keeps the state's checksum then. */
    public final boolean sendTournamentStart(int a, int b, int c, int flags) {
        ensureTimerStarted();
        return false;
    }
    public int index;

    /** Rewards taken for watching an ad in the bourse (SequentialExecutorWorker 15 counts them). */
    public int dataOffsetB;


    /** The file that holds the guild progress. */
    public static final String SAVE_FILE = "guild.dat";
    public static final int SAVE_VERSION = 1;
    public static final int MAX_LEVEL = 50;

    // item ids the rules use
    public static final int ITEM_COIN = 1;
    public static final int ITEM_WOOD = 2;
    public static final int ITEM_STONE = 3;
    /** 4 is the board's hint item (GA's hint slot of the items toolbar). */
    public static final int ITEM_GRAIN = 31;
    public static final int ITEM_FISH = 5;
    public static final int ITEM_CLOTH = 6;
    public static final int ITEM_TOOLS = 7;
    public static final int ITEM_BREAD = 8;
    public static final int ITEM_SILK = 9;
    /** 10 is the puzzle board's line hint (GameTables.fillItems). */
    public static final int ITEM_SPICE = 30;

    /** Items by id. activeItemsById is the same map under the name most callers use. */
    public static final HashMap<Integer, Item2> itemsById = new HashMap<>();
    public static final HashMap<Integer, Item2> activeItemsById = itemsById;
    public static final ArrayList<Item2> allItems = new ArrayList<>();
    /** The treasure maps (item id -> the expedition it starts): see GameTables.fillExpeditions. */
    public static final HashMap<Integer, ItemType> treasureMaps = new HashMap<>();
    /** Segment kinds of a production modifier (LocomotiveRepairPart.SEGMENT_TYPES 1..3); declared before colorTables. */
    public static final AnimationSegment bronzeRank = segment(R.drawable.ic_top100_bronze);
    public static final AnimationSegment emptyMarker = segment(R.drawable.empty_thumb);
    public static final AnimationSegment goldRank = segment(R.drawable.ic_trophy_gold);
    /** The production modifiers by bits 8-15 of Building.modifierFlags (Building.currentModifier). */
    public static final Pack[] colorTables = {new LocomotiveRepairPart()};

    private static AnimationSegment segment(int icon) {
        AnimationSegment s = new AnimationSegment(0, 1, 0);
        s.iconRes = icon;
        return s;
    }

    public static final PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(0xA0808080, PorterDuff.Mode.SRC_ATOP);
    public static final MosaicInfo[] MOSAICS = new MosaicInfo[20];

    /**
     * The places by page id (setContent's second argument): 1 quests, 2 expedition, 3 dungeon,
     * 4 office, 5 shop, 6 bourse, 7 cauldron, 8 tavern, 9 guild hall, 10 projects, 15 brewing at
     * the cauldron, 16 the quest archive. enterActions is the same table.
     */
    public static final EnterAction[] gridLayouts = new EnterAction[17];
    public static final EnterAction[] enterActions = gridLayouts;

    public static BoardState instance;

    // ---------------------------------------------------------------- saved state
    /** True once the player joined the guild. */
    public boolean joined;
    /** True when the state changed since it was last saved or synced. */
    public boolean unsaved;
    /** When the player joined (seconds since 1970); 0 before. */
    public int joinTime;
    /** Wall clock and boot clock of the last production update (ms). */
    public long lastProdUpdate;
    public long lastProdUpdateBoot;
    /** Guild experience, and the levels gained whose loot was not shown yet. */
    public int exp;
    public int pendingLevels;
    public int shownLevel = 1;
    public int glory;
    /** Gold ingots given to charity (the office's donate button); saved. */
    public int charity;
    public int trophies;
    /** Day number (since 1970) of the last daily reward. */
    public int lastRewardDay;
    public int mosaicsDone;
    public int mosaicProgress;
    public final Inventory inventory = new Inventory(1, (byte) 0);
    /** The depository: goods kept apart from the warehouse. */
    public final Inventory cache = new Inventory(1, (byte) 0);
    /** The buildings by type id (index 0 is unused and hidden). */
    public final Building[] allies;
    /** The same buildings under the names other callers use. */
    public final Building[] cells;
    public final Building[] buildings;
    public final Building[] structures;
    public final ArrayList<Quest> quests = new ArrayList<>();
    public final CounterState stats = new CounterState();
    /** The guild skills (learned at the guild screen) and the class skills. */
    public final Booster[] boosters = new Booster[6];
    public final Booster[] advancedSkills = new Booster[4];
    /** The projects (a project is a Booster run on a timer). */
    public final Booster[] activeSkills = new Booster[20];
    public final ArrayList history = new ArrayList();
    /** The purchase history ("order date sku", at most 50), written by PurchaseManager. */
    public final ArrayList bufferedMoves = new ArrayList();


    public BoardState() {
        allies = GameTables.createBuildings();
        cells = allies;
        buildings = allies;
        structures = allies;
        GameTables.createSkills(boosters, advancedSkills, activeSkills);
        GameTables.createQuests(quests);
        cellCounts = new FamiliarGroup[HERO_COUNT];
        heroOrder = new int[HERO_COUNT];
        for (int i = 0; i < HERO_COUNT; i++) {
            cellCounts[i] = new FamiliarGroup(i);
            heroOrder[i] = i;
        }
    }

    // ---------------------------------------------------------------- level and experience

    /** Total experience needed for a level: 100, 300, 600, ... (level 1 needs 0). */
    public static int expForLevel(int level) {
        if (level <= 1) {
            return 0;
        }
        return 50 * level * (level - 1);
    }

    public final int getLevel() {
        return levelForExp(exp);
    }

    /** The guild level an amount of experience gives (the hall shows players' levels from their scores). */
    public static int levelForExp(int exp) {
        int level = 1;
        while (level < MAX_LEVEL && exp >= expForLevel(level + 1)) {
            level++;
        }
        return level;
    }

    /** Adds experience; each level gained is counted until its loot is shown. */
    public final void addExp(int amount) {
        int before = getLevel();
        exp += amount;
        int after = getLevel();
        if (after > before) {
            pendingLevels += after - before;
        }
        markChanged(false);
    }

    /** The loot of the levels gained since they were last shown: coins per level. */
    public final Dialog2 collectLevelUpLoot() {
        if (pendingLevels <= 0) {
            return null;
        }
        Dialog2 loot = new Dialog2();
        int level = getLevel();
        for (int l = level - pendingLevels + 1; l <= level; l++) {
            loot.loot.add(ITEM_COIN, 50 * l);
        }
        loot.newLevel = true;
        pendingLevels = 0;
        applyLoot(loot);
        return loot;
    }

    public static String levelLabel(Context context, int level) {
        return context.getString(R.string.level_short) + " " + level;
    }

    public final String getClassName(Context context) {
        for (Booster skill : advancedSkills) {
            if (skill != null && skill.level > 0) {
                return skill.describe(context);
            }
        }
        return context.getString(R.string.no_class);
    }

    public final void appendStats(Context context, SpannableStringBuilder ssb) {
        ssb.append(levelLabel(context, getLevel()));
        int built = 0;
        for (Building b : allies) {
            if (b != null && b.stage > 0) {
                built++;
            }
        }
        ssb.append("\n").append(context.getString(R.string.buildings)).append(UApp.separator(true)).append(String.valueOf(built));
        int done = 0;
        for (Quest q : quests) {
            if (q.isCompleted()) {
                done++;
            }
        }
        ssb.append("\n").append(context.getString(R.string.quests_done)).append(UApp.separator(true)).append(String.valueOf(done));
    }

    // ---------------------------------------------------------------- items

    /** The warehouse's room: 100 places, 30 more per warehouse level. */
    public final int getCapacity() {
        Building warehouse = allies[3];
        return 100 + 30 * (warehouse == null ? 0 : warehouse.stage);
    }

    /** Free places in the warehouse (the stats dialog's achievement and quest 40's recycling hint read it). */
    public final int computeFreeSlots() {
        return getCapacity() - (inventory.total() - inventory.count(ITEM_COIN));
    }

    /** Tournament scoring mode: 0 after the player opts in (TournamentToggle), saved with the guild. */
    public int scoringMode = -1;

    public final void setMode(int mode) {
        scoringMode = mode;
        markChanged(true);
    }

    /** The built buildings, in type order (the office lists their productions); computed at each iteration. */
    public final Iterable<Building> activeCells = new Iterable<Building>() {
        @Override
        public java.util.Iterator<Building> iterator() {
            ArrayList<Building> built = new ArrayList<>();
            for (Building b : allies) {
                if (b != null && b.stage > 0) {
                    built.add(b);
                }
            }
            return built.iterator();
        }
    };

    /** The dungeon party being put together (BoardController keeps Annotation entries in it). */
    public final ArrayList annotationList = new ArrayList();

    /** Dungeon levels (door ids) opened so far; the first level is always open. Saved with the guild. */
    public final java.util.BitSet unlockedLevels = new java.util.BitSet();

    public final boolean isLevelUnlocked(int id) {
        return id <= 1 || unlockedLevels.get(id);
    }

    public final void unlockLevel(int id) {
        unlockedLevels.set(id);
        markChanged(true);
    }

    /** Dungeon levels cleared (bit = door id); clearing one opens the next. Saved in unlockedLevels' upper half. */
    public final boolean isLevelCleared(int id) {
        return unlockedLevels.get(CLEARED_BASE + id);
    }

    public final void markLevelCleared(int id) {
        unlockedLevels.set(CLEARED_BASE + id);
        unlockLevel(id + 1);
    }

    public static final int CLEARED_BASE = 1024;

    /** Items the player has seen (Item2.isNew: a unique item shows as new until seen). Not saved. */
    public final java.util.HashSet<Integer> knownItems = new java.util.HashSet<>();

    /** Item collections opened by building 22's upgrades: no source table, none. */
    public final ItemCollection[] collections = new ItemCollection[0];
    /** Icons of the goods the ship brings besides the ship types' (none in the surviving code), and of the
     * bonuses the citadel opens (none). */
    public static final int[] craftItems = new int[0];
    public static final int[] bonusValues = new int[0];

    /** The carriage an upgrade of the train (building 28) adds: 0 freight, 1 passenger; -1 for the other upgrades
     * (no table survives: upgrades 1-4 add carriages, alternately). */
    public static int carriageType(int upgrade) {
        return upgrade >= 1 && upgrade <= 4 ? (upgrade - 1) % 2 : -1;
    }

    /** A line naming a trader of the bourse (the bedouin, the cultist) who comes with a building. */
    public static void appendBourse(Context context, SpannableStringBuilder ssb, int nameRes) {
        ssb.append("\n");
        appendIcon(R.drawable.itm_coin, context, ssb, context.getString(R.string.bourse) + ": " + context.getString(nameRes));
    }

    /** Descriptions of the craftifacts (the workshop's crafted artifacts): no table survives, none. */
    public static final ItemDescription[] bonusRules = new ItemDescription[0];

    /** What a expedition-loot item (272) gives: the loot bonus in percent. */
    public static final ItemDescription expeditionLoot = new ItemDescription(272, 0);

    static {
        expeditionLoot.lootBonus = 10;
    }

    /**
     * The guild's upgrades by number (GA, dungeon and item texts ask hasUpgrade(n)). No table of them survives and
     * nothing in the code raises their level, so they stay at level 0 (the features they gate stay off).
     */
    public final Booster[] upgrades = new Booster[40];

    {
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = new Booster(i, 0, 0, 1);
        }
    }

    public final boolean hasUpgrade(int number) {
        return number >= 0 && number < upgrades.length && upgrades[number].level > 0;
    }

    /** An armour's or a weapon's durability: its charges, 20 when it has none. */
    public final int getBonusCost(Item2 item) {
        return item.maxCharges > 0 ? item.maxCharges : 20;
    }

    /** The HP a gear item adds, and the EP (no modifier survives: the item's own values). */
    public final int getAdjustedCount(Item2 item) {
        return item.hpBonus;
    }

    public final int getBonusDuration(Item2 item) {
        return item.epBonus;
    }

    /** Slots of the hero's bag (item 99's text): 6, one more per level of the tent (building 18). */
    public final int getMaxSlots(boolean withBonus) {
        return 6 + allies[18].stage;
    }

    /** "Productivity +n" line of food items. */
    public static void appendProductivity(Context context, SpannableStringBuilder ssb, int value) {
        appendGreen(context, ssb, fill(context.getString(R.string.increases_productivity), String.valueOf(value)), false);
    }

    /** The day number (days since 1970, local clock): daily rewards, the shop's stock, a day's city events. */
    public static int getDay() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /** The airship dialog's filter (only routes that bring goods back), and the ship's amazake toggle. */
    public boolean airshipFilter;
    public boolean shipToggle;

    /**
     * Sends a transport (ship, caravan, train, airship): the trip is the building's production of its first
     * product, paid from the warehouse; its goods come in when collected. False when busy or unpaid.
     */
    public final boolean sendTransport(Building building) {
        BuildingProduct trip = building.getRecipe(0);
        if (trip == null || building.stage == 0) {
            return false;
        }
        return startProduction(building, trip, 1);
    }

    /** The firework the guild hall's aux button launches (GuildProdDialog in firework mode): 5 coins, +2000 exp. */
    public static final BuildingProduct defaultRelic = new BuildingProduct(9001, ITEM_COIN, 0, new ResourceAmount(ITEM_COIN, 5));

    /** The mosaic of a world (index into MOSAICS), or null; the flag asks only whether it exists. */
    public static MosaicInfo getMosaic(int world, boolean any) {
        return world >= 0 && world < MOSAICS.length ? MOSAICS[world] : null;
    }

    /** The number of mosaic worlds (the loot dialog's level range). */
    public static final int maxTurns = 20;

    /** A dungeon location by its code (its name in x); no table of locations survives: none. */
    public static GridCell findByCode(int code) {
        return null;
    }

    /**
     * What a guild level makes available, for the level-up loot (places that open at it); nothing when no place
     * waits for that level.
     */
    public final void appendTooltipFor(int level, Context context, StringBuilder out) {
        for (EnterAction place : gridLayouts) {
            if (place != null && place.buildingType == 0 && place.minLevel == level && place.textRes != 0) {
                if (out.length() > 0) {
                    out.append("\n");
                }
                out.append(context.getString(place.textRes));
            }
        }
    }

    /** The signed-in web session's data (HermeticOverrides.clearSession drops it on logout). */
    public Object userData;

    public final int getFreeSpace(Item2 item) {
        if (item != null && item.itemId == ITEM_COIN) {
            return Integer.MAX_VALUE / 2;
        }
        return Math.max(getCapacity() - (inventory.total() - inventory.count(ITEM_COIN)), 0);
    }

    public final int getFreeSpace(int itemId) {
        return getFreeSpace((Item2) itemsById.get(itemId));
    }

    /** How many of an item the open quests ask for. */
    public final int requiredCount(int itemId) {
        int total = 0;
        for (Quest q : quests) {
            if (q.isEnabled() && q.items != null) {
                for (TextSpan span : q.items) {
                    if (span.position == itemId) {
                        total += q.countItems(span);
                    }
                }
            }
        }
        return total;
    }

    /** Pays the items when all are there (times count); false leaves everything as it was. */
    public final boolean applyIfValid(TextSpan[] items, int count) {
        if (items == null) {
            return true;
        }
        for (TextSpan span : items) {
            if (inventory.count(span.position) < span.getLength() * count) {
                return false;
            }
        }
        for (TextSpan span : items) {
            inventory.add(span.position, -span.getLength() * count);
        }
        markChanged(false);
        return true;
    }

    public final boolean hasEnoughResources(TextSpan[] items, int count) {
        if (items == null) {
            return true;
        }
        for (TextSpan span : items) {
            if (inventory.count(span.position) < span.getLength() * count) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasResource(int itemId) {
        return inventory.has(itemId);
    }

    public final int getCount(int itemId) {
        return inventory.count(itemId);
    }

    /** Puts a loot's items and experience into the guild. */
    public final void applyLoot(Dialog2 loot) {
        if (loot == null) {
            return;
        }
        inventory.addAll(loot.loot);
        if (loot.exp > 0) {
            addExp(loot.exp);
        }
        markChanged(false);
    }

    // ---------------------------------------------------------------- buildings

    /** What the next level still needs of resource index (its count minus what was deposited). */
    public final int missingFor(Building building, BuildingRecipe next, int index) {
        ResourceAmount r = next.resources[index];
        int deposited = building.deposit == null ? 0 : building.deposit.get(index);
        return Math.max(r.getCount() - deposited, 0);
    }

    /**
     * Puts up to amount of the next level's resource index from the warehouse towards the level (the building
     * dialog's sliders); returns what was put.
     */
    public final int deposit(Building building, int index, int amount) {
        BuildingRecipe next = building.levelFor(0);
        if (next == null || next.resources == null || index < 0 || index >= next.resources.length || amount <= 0) {
            return 0;
        }
        int itemId = next.resources[index].itemId;
        amount = Math.min(Math.min(amount, missingFor(building, next, index)), inventory.count(itemId));
        if (amount <= 0) {
            return 0;
        }
        if (building.deposit == null) {
            building.deposit = new DepositState();
        }
        Integer[] values = (Integer[]) building.deposit.values;
        if (values.length < next.resources.length) {
            Integer[] grown = new Integer[next.resources.length];
            for (int i = 0; i < grown.length; i++) {
                grown[i] = i < values.length && values[i] != null ? values[i] : 0;
            }
            building.deposit.values = values = grown;
        }
        inventory.add(itemId, -amount);
        values[index] = building.deposit.get(index) + amount;
        markChanged(true);
        return amount;
    }

    /** The next level can start: for every resource the deposit and the warehouse together hold enough. */
    public final boolean canStartUpgrade(Building building) {
        BuildingRecipe next = building.levelFor(0);
        if (next == null || building.constructionTask != null) {
            return false;
        }
        if (next.resources != null) {
            for (int i = 0; i < next.resources.length; i++) {
                if (inventory.count(next.resources[i].itemId) < missingFor(building, next, i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts building the next level: what the deposit does not cover is paid from the warehouse and the timer
     * starts.
     */
    public final boolean startUpgrade(Building building) {
        BuildingRecipe next = building.levelFor(0);
        if (!canStartUpgrade(building)) {
            return false;
        }
        // the clocks are brought up to now first, so the time before the start does not count for the construction
        updateProductions();
        if (next.resources != null) {
            for (int i = 0; i < next.resources.length; i++) {
                inventory.add(next.resources[i].itemId, -missingFor(building, next, i));
            }
        }
        building.deposit = null;
        building.constructionTask = new ConstructionTask(next, System.currentTimeMillis());
        building.priceIndex = 0;
        building.cycleCount = 0;
        building.elapsedTime = 0;
        if (next.instant || next.duration <= 0) {
            finishUpgrade(building);
        }
        markChanged(true);
        return true;
    }

    /** Ends a finished construction: the building gains its level and the experience. */
    public final boolean finishUpgrade(Building building) {
        ConstructionTask task = building.constructionTask;
        if (task == null || !task.isDone()) {
            return false;
        }
        building.constructionTask = null;
        building.cycleCount = 0;
        building.elapsedTime = 0;
        building.stage++;
        building.refreshRecipe(false);
        addExp(task.recipe.exp);
        markChanged(true);
        return true;
    }

    /** Buys an upgrade (1-based number) of a building with its resources. */
    public final boolean buyUpgrade(Building building, int number) {
        ItemDescriptor upgrade = building.upgradeAt(number);
        if (upgrade == null || building.isOwned(number) || !hasEnoughResources(upgrade.resources, 1)) {
            return false;
        }
        applyIfValid(upgrade.resources, 1);
        building.owned |= 1 << (number - 1);
        building.refreshRecipe(true);
        addExp(upgrade.exp);
        markChanged(true);
        return true;
    }

    /**
     * Starts producing count units of a recipe in a building; the resources are paid now. Returns
     * false when the building is busy or the resources are short.
     */
    public final boolean startProduction(Building building, BuildingProduct product, int count) {
        if (building.hasProgress() || count <= 0 || !hasEnoughResources(product.resources, count)) {
            return false;
        }
        // as for a construction: the time before the start does not count for the production
        updateProductions();
        applyIfValid(product.resources, count);
        building.current = product;
        building.focusId = product.id;
        building.multiplier = count;
        building.progress = 0;
        building.stored = 0;
        building.earned = 0;
        markChanged(true);
        return true;
    }

    /** The goods of a finished production go to the warehouse; returns the loot or null. */
    public final Dialog2 collectProduction(Building building) {
        if (!building.hasProgress() || building.progress != -1) {
            return null;
        }
        BuildingProduct product = building.current;
        int amount = product.outputAmount * building.multiplier;
        Item2 item = (Item2) itemsById.get(product.itemId);
        if (getFreeSpace(item) < amount) {
            return null;
        }
        Dialog2 loot = new Dialog2();
        loot.loot.add(product.itemId, amount);
        loot.exp = product.exp * building.multiplier;
        building.clearProgress();
        building.counter++;
        applyLoot(loot);
        return loot;
    }

    /** The building (its type id) whose goods are ready, or -1. */
    public final int findReadyProduct(Building building) {
        return building.needsAttention() ? building.typeId : -1;
    }

    public final int getProductItemId(int product) {
        return product;
    }

    public final int getProductCount(int product) {
        for (Building b : allies) {
            if (b != null && b.hasProgress() && b.progress == -1 && b.current.itemId == product) {
                return b.current.outputAmount * b.multiplier;
            }
        }
        return 0;
    }

    /**
     * Moves every timer on by the time passed since the last update: constructions end and
     * productions finish. The boot clock is used while the device was not restarted, so changing
     * the wall clock does not speed things up.
     */
    public final void updateProductions() {
        long now = System.currentTimeMillis();
        long boot = SystemClock.elapsedRealtime();
        long passed;
        if (lastProdUpdate == 0) {
            passed = 0;
        } else if (boot >= lastProdUpdateBoot && lastProdUpdateBoot != 0) {
            passed = boot - lastProdUpdateBoot;
        } else {
            passed = Math.max(now - lastProdUpdate, 0);
        }
        lastProdUpdate = now;
        lastProdUpdateBoot = boot;
        if (passed <= 0) {
            return;
        }
        advance((int) Math.min(passed, Integer.MAX_VALUE));
    }

    /** Moves the timers on by ms. */
    public final void advance(int ms) {
        advanceExpedition(ms);
        if (activeDialog != null && activeDialog.getAutoRun() != null) activeDialog.getAutoRun().advance(ms);
        for (Building b : allies) {
            if (b == null) {
                continue;
            }
            if (b.constructionTask != null) {
                b.constructionTask.elapsed += ms;
                b.cycleCount = (int) Math.min(b.constructionTask.elapsed, Integer.MAX_VALUE);
                if (b.constructionTask.isDone()) {
                    b.cycleCount = -1;
                }
            }
            if (b.hasTimer()) {
                int total = b.currentIncome() * 1000;
                long p = (long) b.progress + ms;
                if (p >= total) {
                    b.progress = -1;
                    b.stored = b.current.outputAmount * b.multiplier;
                    unsaved = true;
                } else {
                    b.progress = (int) p;
                }
            }
        }
    }

    public final void updateTimers() {
        updateProductions();
    }

    public final void refreshState() {
        updateProductions();
    }

    public final void update() {
        updateProductions();
        refillShop();
        for (Quest q : quests) {
            if (q.isEnabled()) {
                q.refresh();
            }
        }
    }

    // ---------------------------------------------------------------- quests

    public final Quest getUnitById(int id) {
        for (Quest q : quests) {
            if (q.id == id) {
                return q;
            }
        }
        return GameTables.NO_QUEST;
    }

    public final Quest findQuest(int id) {
        return getUnitById(id);
    }

    /**
     * Starts the quests whose previous quest is done (or that have none); returns them, or null.
     * probe only looks.
     */
    public final ArrayList<Quest> startReadyQuests(boolean probe) {
        if (!joined) {
            return null;
        }
        ArrayList<Quest> ready = null;
        for (Quest q : quests) {
            if (q.isAvailable()) {
                if (ready == null) {
                    ready = new ArrayList<>();
                }
                ready.add(q);
                if (!probe) {
                    q.start(0, null);
                    q.refresh();
                }
            }
        }
        if (ready != null && !probe) {
            markChanged(true);
        }
        return ready;
    }

    /** Marks the quest done and fills reward with its prize (items and experience). */
    public static void completeQuest(Dialog2 reward, Quest quest) {
        quest.complete();
        if (quest.rewardItems != null) {
            for (ResourceAmount prize : quest.rewardItems) {
                reward.loot.add(prize.itemId, prize.getCount());
            }
        }
        reward.exp += quest.rewardExp;
        reward.quests.add(quest);
        instance.markChanged(true);
    }

    /** Applies what a reward carries. */
    public final void processPending(Dialog2 reward) {
        applyLoot(reward);
    }

    /** After a reward came in: the quests it opened start and, with refresh, the progress is saved. */
    public final void applyTurnEffects(Dialog2 reward, boolean refresh) {
        startReadyQuests(false);
        if (refresh) {
            persist();
        }
    }

    // ---------------------------------------------------------------- flags, rewards, misc

    /** Bit n of the guild's achievement bits. */
    public final boolean isBitSet(int bit) {
        return bit >= 0 && bit < 64 && (flags & (1L << bit)) != 0;
    }

    public final void setBit(int bit) {
        flags |= 1L << bit;
    }

    public long flags;

    /** What a new member starts with, given with the first daily reward (no source table: enough for the first
     * levels of the first buildings). */
    public static final int[][] STARTER = {{ITEM_COIN, 250}, {ITEM_WOOD, 50}, {ITEM_STONE, 20}};

    /**
     * The daily reward: once a day a member gets coins (the first one after joining also the starter goods).
     * Returns whether it was taken now.
     */
    public final boolean tickDailyReward() {
        if (!joined) {
            return false;
        }
        int today = (int) (System.currentTimeMillis() / 86400000L);
        if (today == lastRewardDay) {
            return false;
        }
        if (lastRewardDay == 0) {
            for (int[] goods : STARTER) {
                inventory.add(goods[0], goods[1]);
            }
        }
        lastRewardDay = today;
        inventory.add(ITEM_COIN, 20 + 5 * getLevel());
        markChanged(true);
        return true;
    }

    /** A game snapshot of the dungeon is kept while a dungeon run is open. */
    public final boolean hasActiveSnapshot(boolean any) {
        return false;
    }

    /** A checksum of the progress; 0 for a guild nobody has played yet. */
    public final int computeChecksum() {
        int sum = exp + 31 * inventory.total() + 17 * mosaicsDone;
        for (Building b : allies) {
            if (b != null) {
                sum = sum * 7 + b.stage;
            }
        }
        for (Quest q : quests) {
            sum = sum * 3 + (q.isCompleted() ? 1 : 0);
        }
        return sum;
    }

    public static String toTitleCase(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    public static String capitalize(String s) {
        return toTitleCase(s);
    }

    // ---------------------------------------------------------------- icons in text

    public static void appendIcon(Context context, SpannableStringBuilder ssb, int iconRes, int size) {
        if (iconRes == 0) {
            return;
        }
        Drawable d = context.getResources().getDrawable(iconRes);
        d.setBounds(0, 0, size, size);
        int start = ssb.length();
        ssb.append("\u00a0");
        ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, ssb.length(), 33);
    }

    public static void appendIcon24(Context context, SpannableStringBuilder ssb, int iconRes) {
        appendIcon(context, ssb, iconRes, (int) (24.0F * context.getResources().getDisplayMetrics().density));
    }

    public static void appendSmallIcon(Context context, SpannableStringBuilder ssb, int iconRes) {
        appendIcon(context, ssb, iconRes, (int) (18.0F * context.getResources().getDisplayMetrics().density));
    }

    public static void appendMediumIcon(Context context, SpannableStringBuilder ssb, int iconRes) {
        appendIcon(context, ssb, iconRes, (int) (32.0F * context.getResources().getDisplayMetrics().density));
    }

    public static void appendLargeIcon(Context context, SpannableStringBuilder ssb, int iconRes) {
        appendIcon(context, ssb, iconRes, (int) (48.0F * context.getResources().getDisplayMetrics().density));
    }

    /** An icon followed by a text. */
    public static void appendIcon(int iconRes, Context context, SpannableStringBuilder ssb, String text) {
        appendIcon24(context, ssb, iconRes);
        ssb.append(" ").append(text);
    }

    public static void appendIconLine(int iconRes, Context context, SpannableStringBuilder ssb, String text) {
        appendIcon(iconRes, context, ssb, text);
    }

    /** A coin icon and an amount. */
    public static void appendAmount(Context context, SpannableStringBuilder ssb, int amount) {
        appendIcon24(context, ssb, R.drawable.itm_coin);
        ssb.append(" ").append(String.valueOf(amount));
    }

    public static void appendGreen(Context context, SpannableStringBuilder ssb, String text, boolean bold) {
        int start = ssb.length();
        ssb.append(text);
        ssb.setSpan(new ForegroundColorSpan(0xFF207020), start, ssb.length(), 33);
        if (bold) {
            ssb.setSpan(new StyleSpan(1), start, ssb.length(), 33);
        }
    }


    /** Puts value into the text's %d/%s placeholder, or after the text when it has none. */
    public static String fill(String text, String value) {
        if (text.contains("%d")) {
            return text.replace("%d", value);
        }
        if (text.contains("%s")) {
            return text.replace("%s", value);
        }
        return value.isEmpty() ? text : text + " " + value;
    }

    /**
     * An effect line of an item's description: on a new line (newLine), "prefix: text" in green (green), then
     * the value (as "+value%" with percent, "+value" with plus) and the icons of the items effectIds names.
     * bold makes the line bold; small shows the item icons small.
     */
    public static void appendLine(Context context, SpannableStringBuilder ssb, int prefixRes, int textRes, boolean percent,
                                  int value, int[] effectIds, boolean newLine, boolean green, boolean plus, boolean bold,
                                  boolean small) {
        StringBuilder text = new StringBuilder();
        if (prefixRes != 0) {
            text.append(context.getString(prefixRes)).append(": ");
        }
        if (textRes != 0) {
            text.append(fill(context.getString(textRes), ""));
        }
        if (value != 0 || percent) {
            text.append(text.length() > 0 ? " " : "").append(plus || percent ? "+" : "").append(value).append(percent ? "%" : "");
        }
        if (newLine && ssb.length() > 0) {
            ssb.append("\n");
        }
        if (text.length() > 0) {
            if (green) {
                appendGreen(context, ssb, text.toString(), bold);
            } else {
                int start = ssb.length();
                ssb.append(text);
                if (bold) {
                    ssb.setSpan(new StyleSpan(1), start, ssb.length(), 33);
                }
            }
        }
        if (effectIds != null) {
            for (int id : effectIds) {
                Item2 item = itemsById.get(id);
                if (item != null) {
                    ssb.append(" ");
                    if (small) {
                        appendSmallIcon(context, ssb, item.sortOrder);
                    } else {
                        appendIcon24(context, ssb, item.sortOrder);
                    }
                }
            }
        }
    }

    /** appendLine with a text instead of a text resource (after the prefix). */
    public static void appendDetailed(Context context, SpannableStringBuilder ssb, int prefixRes, String text, boolean percent,
                                      int value, int[] effectIds, boolean newLine, boolean green, boolean plus, boolean bold,
                                      boolean small) {
        if (newLine && ssb.length() > 0) {
            ssb.append("\n");
        }
        String line = (prefixRes != 0 ? context.getString(prefixRes) + (text.isEmpty() ? "" : ": ") : "") + text
                + (value != 0 || percent ? " " + (plus || percent ? "+" : "") + value + (percent ? "%" : "") : "");
        if (green) {
            appendGreen(context, ssb, line, bold);
        } else {
            ssb.append(line);
        }
        appendLine(context, ssb, 0, 0, false, 0, effectIds, false, green, false, bold, small);
    }

    /** "Capacity +capacity" (the warehouse's or the ship's), with the range of levels it applies to when shown. */
    public static void appendCapacityInfo(Context context, SpannableStringBuilder ssb, boolean newLine, boolean green, int capacity,
                                          int fromLevel, int toLevel, boolean showLevels) {
        if (newLine && ssb.length() > 0) {
            ssb.append("\n");
        }
        String text = fill(context.getString(R.string.increases_capacity), String.valueOf(capacity))
                + (showLevels ? " (" + fromLevel + "-" + toLevel + ")" : "");
        if (green) {
            appendGreen(context, ssb, text, true);
        } else {
            ssb.append(text);
        }
    }

    /** A small icon with a space on each side. */
    public static void appendPaddedIcon(Context context, SpannableStringBuilder ssb, int iconRes) {
        ssb.append(" ");
        appendSmallIcon(context, ssb, iconRes);
        ssb.append(" ");
    }

    // ---------------------------------------------------------------- the cauldron
    /** Fill level (7 is full), and the stones and runes dropped in. */
    public int cauldronLevel;
    public int cauldronStones;
    public int cauldronRunes;

    /** Gold for the stones: one coin per ten stones. */
    public final void rollRewards(Dialog2 result, int stones) {
        int gold = stones / 10;
        result.gold += gold;
        result.loot.add(ITEM_COIN, gold);
        result.exp += stones / 100;
    }

    public final boolean isRuneBonusActive(boolean withItem) {
        return isBitSet(10);
    }

    public final boolean hasRuneBonusSkill() {
        return boosters[3].level > 0;
    }

    /** Lots of goods for the runes: one spice per lot. */
    public final void fillSlots(Dialog2 result, int lots) {
        result.loot.add(ITEM_SPICE, lots);
    }

    // ---------------------------------------------------------------- the bourse and the shop
    /** The bourse's offers. */
    public static final Bonus[] badges = {
            new Bonus(0, ITEM_COIN, 10, ITEM_WOOD, 5, 10),
            new Bonus(0, ITEM_COIN, 10, ITEM_STONE, 5, 10),
            new Bonus(513, ITEM_WOOD, 10, ITEM_COIN, 12, 5),
            new Bonus(769, ITEM_GRAIN, 10, ITEM_COIN, 15, 5),
            new Bonus(1025, ITEM_BREAD, 5, ITEM_COIN, 30, 5),
            new Bonus(257, 0, 0, ITEM_COIN, 50, 1),
            new Bonus(258, 0, 0, ITEM_COIN, 500, 1),
    };

    static {
        badges[5].timerKey = "GUILD_MONETIZE_TIME_AD";
        badges[6].sku = "rubies_1"; // a product the billing client is asked for (UApp.iapProductIds)
    }

    /** The goods the shop sells (stock, refilled each day by refillShop). */
    public final Inventory shopItems = new Inventory(1, (byte) 0);
    /** What the shop stocks, and how many of each a day (no source table: plain basic goods). */
    public static final int[][] SHOP_STOCK = {{ITEM_WOOD, 50}, {ITEM_STONE, 50}, {ITEM_GRAIN, 30}, {ITEM_TOOLS, 10}};
    public int shopDay = -1;

    /** Refills the shop's stock once a day. */
    public final void refillShop() {
        int day = (int) (System.currentTimeMillis() / 86400000L);
        if (day != shopDay) {
            shopDay = day;
            shopItems.clear();
            for (int[] s : SHOP_STOCK) {
                shopItems.add(s[0], s[1]);
            }
        }
    }

    /** The shop's price of one item in coins: twice what the shop pays for it. */
    public static int buyPrice(Item2 item) {
        return Math.max(item.sellPrice * 2, 1);
    }

    /** Buys count of the item from the shop; false when coins, stock or room are missing. */
    public final boolean buyItem(Item2 item, int count) {
        int cost = buyPrice(item) * count;
        if (count <= 0 || shopItems.count(item.itemId) < count || getFreeSpace(item) < count
                || !inventory.tryConsume(ITEM_COIN, cost)) {
            return false;
        }
        shopItems.remove(item.itemId, count);
        inventory.add(item.itemId, count);
        markChanged(true);
        return true;
    }

    /** Sells count of the item to the shop for its sellPrice each; false when the warehouse has fewer. */
    public final boolean sellItem(Item2 item, int count) {
        if (count <= 0 || item.itemId == ITEM_COIN || !inventory.tryConsume(item.itemId, count)) {
            return false;
        }
        inventory.add(ITEM_COIN, item.sellPrice * count);
        markChanged(true);
        return true;
    }

    /** Offers are open once the market stands; the first two always are. */
    public final boolean isUsable(Bonus offer) {
        return offer.type == 0 || allies[19].stage > 0;
    }

    /** The index-th usable offer. */
    public final Bonus getOffer(int index) {
        for (Bonus offer : badges) {
            if (isUsable(offer) && index-- == 0) {
                return offer;
            }
        }
        return null;
    }

    public final int getRoomFor(int itemId) {
        return getFreeSpace(itemId);
    }

    /** Buys lots of an offer; false when the price or the room is missing. */
    public final boolean trade(Bonus offer, int lots) {
        if (lots <= 0 || lots > offer.lots || getRoomFor(offer.sellItemId) < offer.sellCount * lots
                || offer.buyItemId != 0 && !inventory.tryConsume(offer.buyItemId, offer.buyPrice * lots)) {
            return false;
        }
        inventory.add(offer.sellItemId, offer.sellCount * lots);
        offer.lots -= lots;
        markChanged(true);
        return true;
    }

    // ---------------------------------------------------------------- projects
    /** The project chosen (an index of activeSkills, -1: none), the time it ran and its length (s). */
    public int count = -1;
    /** The projects' ids (activeSkills) in the order the projects page lists them. */
    public static final int[] specialIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public int projectElapsed = -1;
    public int projectLimit;
    public int projectDuration;
    /** The resources invested in the project so far, and the goods put aside for it. */
    public final Counter projectProgress = new Counter();
    public final Counter progress = projectProgress;
    public final Inventory stash = new Inventory(1, (byte) 0);
    /** The resources a project takes. */
    public static final ResourceAmount[] bonusPool = {
            new ResourceAmount(ITEM_WOOD, 20), new ResourceAmount(ITEM_STONE, 20), new ResourceAmount(ITEM_TOOLS, 5)};

    public final Booster getCurrentProject() {
        return count < 0 ? null : activeSkills[count];
    }

    /** Project levels completed in all (later project levels need some). */
    public final int getTotalQuantity() {
        int n = 0;
        for (Booster b : activeSkills) {
            n += b.level;
        }
        return n;
    }

    public final int getProjectLevel() {
        Booster project = getCurrentProject();
        return project == null ? 0 : project.level + 1;
    }

    /** The resources a project level needs in all. */
    public final int getProjectTarget() {
        int total = 0;
        for (ResourceAmount r : bonusPool) {
            total += r.getCount();
        }
        return total * Math.max(getProjectLevel(), 1);
    }

    /** How many of an item the project still takes. */
    public final int getInvestTarget(Item2 item) {
        for (ResourceAmount r : bonusPool) {
            if (r.itemId == item.itemId) {
                return r.getCount() * Math.max(getProjectLevel(), 1);
            }
        }
        return 0;
    }

    public final boolean isProjectStarted() {
        return count != -1 && projectProgress.getValue() > 0;
    }

    public final boolean isProjectFunded() {
        return count != -1 && projectProgress.getValue() >= getProjectTarget();
    }

    /** The experiment under way (PaletteClickListener 1); none (null): no table of experiments survives. */
    public MenuItem2 board;
    /** The guild class chosen (SwitchRunnable 3: a GridCell's id), -1: none. */
    public int selectedId = -1;

    /** The choice of class changed: saved, and save writes it at once. */
    public final void onSelectionChanged(boolean save) {
        markChanged(true);
        if (save) {
            persist();
        }
    }

    /** Places a production of count of the product in the building (bonus: an experiment's); whether it started. */
    public final boolean placeWord(Building building, BuildingProduct product, int count, int bonus, boolean instant,
                                   boolean pay) {
        return startProduction(building, product, count);
    }

    /** The chosen project can't be changed while its time runs. */
    public final boolean isLocked() {
        return projectElapsed != -1;
    }

    /** Chooses a project; the investments start from nothing. */
    public final void selectProject(int index) {
        count = index;
        projectElapsed = -1;
        projectProgress.setValue(0);
        stash.clear();
        markChanged(true);
    }

    /** Invests amount of an item in the project; a funded project starts its timer. */
    public final boolean invest(int itemId, int amount) {
        if (count == -1 || !inventory.tryConsume(itemId, amount)) {
            return false;
        }
        stash.add(itemId, amount);
        projectProgress.setValue(projectProgress.getValue() + amount);
        if (isProjectFunded() && projectElapsed == -1) {
            projectDuration = 600 * getProjectLevel();
            projectLimit = projectDuration;
            projectElapsed = 0;
        }
        markChanged(true);
        return true;
    }

    /** Moves the project timer on; a project whose time is up gains its level. */
    public final void updateProject() {
        if (count == -1 || projectElapsed == -1) {
            return;
        }
        projectElapsed = Math.min(projectElapsed + 1, projectLimit);
        if (projectElapsed >= projectLimit) {
            Booster project = getCurrentProject();
            project.level = Math.min(project.level + 1, project.maxLevel);
            addExp(50 * project.level);
            count = -1;
            projectElapsed = -1;
            projectProgress.setValue(0);
            stash.clear();
            markChanged(true);
        }
    }

    // ---------------------------------------------------------------- the expedition
    /** The running expedition (the treasure map's ItemType: stages items2, stageIndex, cursor), or null. */
    public ItemType activeExpedition;
    /** Bits of the running expedition: low 3 bits the speed-ups used, 0x100 the emerald key used, 0x200 the
     * loot bonus used, bits 24-31 a chosen template slot. */
    public int expeditionIndex;
    /** Recipes of the expedition page's category 12 items (none in the surviving data). */
    public static final BuildingProduct[] questRewards = new BuildingProduct[0];

    public final ItemType findSymbolSet(int itemId) {
        return treasureMaps.get(itemId);
    }

    /** What a cost cell of a treasure map asks (no modifier survives: its count). */
    public final int scaledCost(TextSpan cost) {
        return cost.getLength();
    }

    /** An expedition can start: none runs, the map is held and its costs are there; why not goes to reason. */
    public final boolean canStartExpedition(int itemId, ItemType map, Context context, StringBuilder reason) {
        if (activeExpedition != null) {
            reason.append(context.getString(R.string.expedition_started));
            return false;
        }
        if (!inventory.has(itemId)) {
            return false;
        }
        if (map.labels != null) {
            for (TextSpan cost : map.labels) {
                if (inventory.count(cost.position) < scaledCost(cost)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Starts the expedition of a treasure map: the map and its costs are paid. */
    public final boolean startExpedition(int itemId) {
        ItemType map = findSymbolSet(itemId);
        if (map == null || !canStartExpedition(itemId, map, UApp.instance, new StringBuilder())) {
            return false;
        }
        inventory.remove(itemId, 1);
        if (map.labels != null) {
            for (TextSpan cost : map.labels) {
                inventory.remove(cost.position, scaledCost(cost));
            }
        }
        map.stageIndex = 0;
        map.cursor = 0;
        java.util.Arrays.fill(map.scratch, (byte) 0);
        activeExpedition = map;
        expeditionIndex = 0;
        markChanged(true);
        return true;
    }

    /**
     * The running expedition walks on: 1000 cursor units a minute, a stage of size n takes n minutes. At the
     * end the map's loot (its rewardItems, 10% more with the loot bonus) comes into the warehouse.
     */
    public final void advanceExpedition(long ms) {
        ItemType map = activeExpedition;
        if (map == null || map.items2 == null || ms <= 0) {
            return;
        }
        map.cursor += (int) Math.min(ms / 60, Integer.MAX_VALUE / 2);
        while (map.stageIndex < map.items2.length && map.cursor >= 1000 * map.items2[map.stageIndex].size) {
            map.cursor -= 1000 * map.items2[map.stageIndex].size;
            map.stageIndex++;
        }
        if (map.stageIndex >= map.items2.length) {
            if (map.rewardItems != null) {
                for (ResourceAmount prize : map.rewardItems) {
                    int count = prize.getCount();
                    if ((expeditionIndex & 0x200) != 0) {
                        count += count * expeditionLoot.lootBonus / 100;
                    }
                    inventory.add(prize.itemId, count);
                }
            }
            addExp(map.rewardExp);
            activeExpedition = null;
            expeditionIndex = 0;
            markChanged(true);
        }
    }

    public final boolean canSpeedUp() {
        return activeExpedition != null && activeExpedition.stageIndex < activeExpedition.items2.length;
    }

    public final boolean hasClassUnlocked() {
        for (Booster c : advancedSkills) {
            if (c.level > 0) {
                return true;
            }
        }
        return false;
    }

    /** The loot bonus (item 272) was used on this expedition. */
    public final boolean hasSelectedEvent() {
        return (expeditionIndex & 0x200) != 0;
    }

    public final boolean hasMoreSteps() {
        return canSpeedUp();
    }

    public final int pickNextTemplateSlot(WeightedTable table, boolean any) {
        return table.pickRandomIndex(UApp.instance.random) + 1;
    }
    /** Low 3 bits: trophies found on the expedition. */
    public int trophyBits;
    public final CounterState harukaProgress = new CounterState();
    public int[] basicSkillIds = {0, 1, 2};

    public final boolean hasMapBuff() {
        return inventory.has(272);
    }

    public final boolean hasArtifactBuff() {
        return inventory.has(47);
    }

    /** A founding (1: office, 2: expedition) is open once its building has its last level. */
    public final boolean hasFounding(int type) {
        Building b = allies[type == 2 ? 7 : 1];
        return b.levels != null && b.stage >= b.levels.length;
    }


    // ---------------------------------------------------------------- the office: foundings and collecting
    /** The foundings by type. */
    public static final FoundingInfo[] backgroundImages = {
            new FoundingInfo(0, ITEM_COIN, 2, 1, 30, 300),
            new FoundingInfo(R.string.bld_farm, ITEM_GRAIN, 5, 3, 10, 100),
            new FoundingInfo(R.string.bld_camp, ITEM_FISH, 7, 3, 10, 100),
            new FoundingInfo(R.string.bld_lumber_mill, ITEM_WOOD, 8, 3, 10, 100),
            new FoundingInfo(R.string.bld_quarry, ITEM_STONE, 9, 3, 10, 100),
            new FoundingInfo(R.string.bld_weaver, ITEM_CLOTH, 11, 3, 5, 50),
            new FoundingInfo(R.string.bld_smithy, ITEM_TOOLS, 12, 3, 5, 50),
            new FoundingInfo(R.string.bld_bakery, ITEM_BREAD, 10, 3, 5, 50),
    };
    /** When each founding was last emptied (ms since 1970; 0: not yet). */
    public final long[] foundingTimes = new long[8];
    /** The extra guild bonus level (the office counts it with the building levels). */
    public int bonus;

    public final boolean isOwned(int founding) {
        FoundingInfo info = backgroundImages[founding];
        return joined && allies[info.buildingType].stage >= info.level;
    }

    public final int getItemPrice(int founding) {
        return backgroundImages[founding].itemId;
    }

    /** The goods a founding has made since it was emptied, up to its stock. */
    public final int getItemCount(int founding) {
        FoundingInfo info = backgroundImages[founding];
        long since = foundingTimes[founding];
        if (since == 0) {
            since = joinTime * 1000L;
        }
        long hours = Math.max(System.currentTimeMillis() - since, 0) / 3600000L;
        return (int) Math.min(hours * info.itemsPerHour, info.stock);
    }

    /** The room for an item in the warehouse. */
    public final int getStock(int itemId) {
        return getFreeSpace(itemId);
    }

    /** Empties a founding: its clock starts again. */
    public final void setNoFlagBit(int founding, boolean keep) {
        foundingTimes[founding] = System.currentTimeMillis();
    }

    /** Collects a founding into the warehouse; returns how many came in. */
    public final int collectFounding(int founding) {
        if (!isOwned(founding)) {
            return 0;
        }
        int itemId = getItemPrice(founding);
        int count = Math.min(getItemCount(founding), getStock(itemId));
        if (count <= 0) {
            return 0;
        }
        inventory.add(itemId, count);
        setNoFlagBit(founding, false);
        resolveAnchors(itemId, false);
        markChanged(true);
        return count;
    }

    /** Goods that found no room turn into experience. */
    public final void addTimeAndReset(int value) {
        addExp(value);
    }

    /** The quests that ask for an item look again at what the guild holds. */
    public final void resolveAnchors(int itemId, boolean notify) {
        for (Quest q : quests) {
            if (q.isEnabled()) {
                q.refresh();
            }
        }
    }

    /** True when the warehouse holds an item of a category. */
    public final boolean hasItemOfType(int category) {
        for (ItemEntry entry : inventory.entries) {
            if (entry.item != null && entry.item.category == category) {
                return true;
            }
        }
        return false;
    }

    /** The most productions that run at once: one more per two guild levels. */
    public final int getMaxTier() {
        return 1 + getLevel() / 2;
    }

    /**
     * Collects a building's finished goods into the warehouse, as many as there is room for
     * (all with force); the rest stays for later. Returns how many came in.
     */
    public final int useSpecialItem(Building b, android.content.Context context, boolean force, Logger2 logger) {
        if (!b.needsAttention()) {
            return 0;
        }
        int amount = b.leftoverTime();
        Item2 item = (Item2) itemsById.get(b.current.itemId);
        int room = getFreeSpace(item);
        int take = force ? amount : Math.min(amount, room);
        if (take <= 0) {
            return 0;
        }
        int itemId = b.current.itemId;
        int exp = b.current.exp * b.multiplier;
        inventory.add(itemId, take);
        if (take >= amount) {
            b.clearProgress();
            addExp(exp);
        } else {
            b.stored -= take;
        }
        if (logger != null) {
            logger.level += take;
        }
        resolveAnchors(itemId, false);
        markChanged(true);
        return take;
    }

    /** The transports' returns are collected like the other buildings' goods. */
    public final Dialog2 generateTurn(Building b, android.content.Context context) {
        return collectProduction(b);
    }

    public final Dialog2 rollFor(Building b) {
        return collectProduction(b);
    }

    public final Dialog2 tryHarvest(Building b, android.content.Context context, boolean all, SpeechListener cx) {
        return collectOrFlag(b, all, cx);
    }

    public final Dialog2 tryCollect(Building b, android.content.Context context, boolean all, SpeechListener cx) {
        return collectOrFlag(b, all, cx);
    }

    public final Dialog2 tryActivate(Building b, boolean all, SpeechListener cx) {
        return collectOrFlag(b, all, cx);
    }

    private Dialog2 collectOrFlag(Building b, boolean all, SpeechListener cx) {
        Dialog2 result = collectProduction(b);
        if (result == null && all && cx != null && b.needsAttention()) {
            cx.flag = true;
            cx.count += b.leftoverTime();
        }
        return result;
    }

    /** What a collecting pass adds: the loot of levels gained. */
    public final Dialog2 collectResults(android.content.Context context) {
        return collectLevelUpLoot();
    }

    /** Counts a collection of a building type in the stats. */
    public final void sendStats(int buildingType, boolean collected) {
        stats.hitCount++;
        markChanged(false);
    }

    /** Stops a running production; its resources come back. */
    public final boolean cancelProduction(Building b) {
        if (!b.hasTimer() || b.current == null) {
            return false;
        }
        for (ResourceAmount r : b.current.resources) {
            inventory.add(r.itemId, r.getCount() * b.multiplier);
        }
        b.clearProgress();
        markChanged(true);
        return true;
    }

    // ---------------------------------------------------------------- transports
    public final ShipType[] shipTypes = {
            new ShipType(61, R.string.voyage_short, 600, 1),
            new ShipType(62, R.string.voyage_long, 1800, 2),
            new ShipType(63, R.string.voyage_odyssey, 0, 3)};

    {
        // The voyages' descriptions (no source text per voyage: the ship's).
        for (ShipType type : shipTypes) {
            type.descRes = R.string.ship_desc;
        }
    }
    public int selectedShip;
    /** The laboratory's experimenter: a skill that levels with experience like a voyage (the loot dialog's
     * experiments row). */
    public final ShipType experimenter = new ShipType(0, R.string.experimenter, 0, 1);
    /** The caravan's and the train's cargo; layoutA is the caravan's under its other name. */
    public final TradeState caravanTrade = new TradeState();
    public final TradeState layoutA = caravanTrade;
    public final TradeState trainTrade = new TradeState();
    /** The airship's load. */
    public final Counter cursor = new Counter();

    /** The selected voyage is one the shipyard offers. */
    public final void validateSelection() {
        if (selectedShip < 0 || selectedShip >= shipTypes.length || shipTypes[selectedShip].isHidden(allies[15])) {
            selectedShip = 0;
        }
    }

    public final void validateShip() {
        validateSelection();
    }

    /** The airship flies for goods (mode one) when no group is chosen. */
    public final boolean isModeOne() {
        return activeGroupIndex < 0;
    }

    public int activeGroupIndex = -1;

    public final GroupInfo getActiveGroup() {
        return new GroupInfo(activeGroupIndex < 0 ? ITEM_COIN : ITEM_SPICE + activeGroupIndex);
    }


    // ---------------------------------------------------------------- the map
    /** Layout points of the map's moving parts (airship crank and rod, train corner, creature). */
    public static final android.graphics.PointF anchorPoint = new android.graphics.PointF(40.0F, 20.0F);
    public static final android.graphics.PointF originPoint = new android.graphics.PointF(0.0F, 0.0F);
    public static final android.graphics.PointF cornerPointB = new android.graphics.PointF(20.0F, 0.0F);
    public static final LayoutNode defaultStyle = new LayoutNode(0, 30.0F, 10.0F);
    public static final LayoutNode anchorNode = new LayoutNode(0, 0.0F, 0.0F);
    public static final LayoutNode bigCreatureSprite = new LayoutNode(0, 0.0F, 0.0F);
    /** Decorations drawn over the map, and the clouds' particle emitters. */
    public static final LayoutNode[] bonuses2 = new LayoutNode[0];
    public static final SpritePlacement[] clouds = new SpritePlacement[0];
    /** The train's carts (items by cart kind) and their offsets along the train. */
    public static final Item2[] palettes = new Item2[0];
    public static final float[] effectScales = {0.0F, -60.0F, -120.0F, -180.0F};
    /** The carts the train pulls now (indexes into palettes). */
    public final ArrayList pending = new ArrayList();
    /** The dungeon level that is open, or null. */
    public BaseLevel activeDialog;

    /** The sun shows in the morning hours. */
    public static boolean isBonusTime() {
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 12;
    }

    /** The second flag set: eclipse mode and other map effects (bits of flags2). */
    public long flags2;

    public final boolean isFlagSet2(int bit) {
        return (flags2 & (1L << bit)) != 0;
    }

    /** A quest waits on this building (its next level or its goods). */
    public final boolean isOnTarget(Building building) {
        for (Quest q : quests) {
            if (q.isEnabled() && q.conditions != null) {
                for (QuestCondition c : q.conditions) {
                    if (c.levelCount != 0 && c.buildingIndex == building.typeId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the goods of a building (its type id, from findReadyProduct) into result: 1 when
     * they came in, -1 when the warehouse has no room, 0 when there was nothing.
     */
    public final int collectProduct(int buildingType, boolean force, AnimationSegment result) {
        Building b = allies[buildingType];
        if (!b.needsAttention()) {
            return 0;
        }
        int itemId = b.current.itemId;
        int count = useSpecialItem(b, null, force, null);
        if (count <= 0) {
            return -1;
        }
        result.itemId = itemId;
        result.count = count;
        return 1;
    }


    // ---------------------------------------------------------------- caravan, train, airship, ship
    public final City[] cities = {
            new City(R.string.city_bazaar, 600, 20, ITEM_SILK),
            new City(R.string.city_oasis, 1200, 40, ITEM_SPICE),
            new City(R.string.city_harbor, 1800, 60, ITEM_FISH)};
    public int selectedCity;
    /** The train's routes (groups) and the airship's routes. */
    public final SpecialItem[] groups = {
            new SpecialItem(0, R.string.train_route_near, ITEM_STONE, 0, 0, 0, 0),
            new SpecialItem(1, R.string.train_route_far, ITEM_TOOLS, 1, 1, 0, 0)};
    public int selectedGroup;
    public int trainType;
    public int trainExp;
    public final AirshipRoute[] routes = {
            new AirshipRoute(R.string.air_route_east, 900, ITEM_SPICE, 5),
            new AirshipRoute(R.string.air_route_west, 1800, ITEM_SILK, 8)};
    public final AirshipRoute[] airships = routes;
    public int selectedIndex;
    public int airshipCount = 1;
    public boolean airshipHoney;
    public int selectedTime;
    /** The order of the ship's voyages in its dialog. */
    public static final int[] shipOrder = {0, 1, 2};
    /** What each cooking level needs in the pantry. */
    public static final ResourceAmount[] cookingLevels = {
            new ResourceAmount(ITEM_BREAD, 10), new ResourceAmount(ITEM_BREAD, 30), new ResourceAmount(ITEM_FISH, 30)};
    public static final TechSprite[] techSprites = new TechSprite[0];
    public int seed = 1;
    public int turn;
    public Building caravanBuilding;
    public final Market market = new Market();

    public final City getSelectedCity() {
        return cities[selectedCity];
    }

    public final City getCurrent() {
        return getSelectedCity();
    }

    public final void validateCaravan() {
        if (selectedCity < 0 || selectedCity >= cities.length || !cities[selectedCity].unlocked) {
            selectedCity = 0;
        }
    }

    /** The caravan's trade for the selected city: goods out (coins in) and the trip's price. */
    public final void computeCaravan(Building b, boolean amazake, boolean update) {
        City city = getSelectedCity();
        TradeState trade = caravanTrade;
        int goods = 0;
        for (int id : (int[]) trade.slots) {
            if (id != 0) {
                goods++;
            }
        }
        trade.itemId = city.goodsId;
        trade.income = goods * 10;
        trade.cost = city.price;
        trade.balance = trade.income - trade.cost;
    }

    public final boolean canAffordCaravan(boolean amazake, boolean quiet) {
        return inventory.count(ITEM_COIN) >= getSelectedCity().price;
    }

    /** The cargo places a caravan building has (one more with amazake). */
    public static int cappedCount(Building b, boolean amazake) {
        return Math.min(Math.max(b.stage, 1) + (amazake ? 1 : 0), 6);
    }

    /** The first cargo place the city's goods go to. */
    public final int getSlotOffset(City city) {
        return 0;
    }

    public final SpecialItem getSelectedGroup() {
        return groups[selectedGroup];
    }

    public final SpecialItem getSelectedUnit() {
        return getSelectedGroup();
    }

    public final void validateTrain() {
        if (selectedGroup < 0 || selectedGroup >= groups.length) {
            selectedGroup = 0;
        }
    }

    public final void computeTrain(Building b, boolean update) {
        TradeState trade = trainTrade;
        SpecialItem group = getSelectedGroup();
        trade.itemId = group.itemId;
        trade.income = getCarriageCount() * 10;
        trade.cost = getTrainExpenses();
        trade.balance = trade.income - trade.cost;
    }

    public final boolean canAffordTrain(Building b, boolean a, boolean c, boolean d) {
        return inventory.count(ITEM_COIN) >= getTrainExpenses();
    }

    public final void setTrainType(int type) {
        trainType = type;
        markChanged(false);
    }

    public final int getCarriageCount() {
        return Math.max(allies[28].stage, 1);
    }

    public final int getTrainExpenses() {
        return 10 * getCarriageCount();
    }

    public final int getPartyCount(boolean a, boolean b) {
        return getCarriageCount();
    }

    /** The train's skill share of the way to its next level (0..100). */
    public final int getTrainSkillProgress(int extra) {
        return (trainExp + extra) % 100;
    }

    public static int trainSkillLevel(int exp) {
        return exp / 100;
    }

    /** The airships flying (flying) or at home (home). */
    public final int getAirshipCount(boolean home, boolean flying) {
        return airshipCount;
    }

    public final void validateAirshipCount() {
        airshipCount = Math.max(1, Math.min(airshipCount, 5));
    }

    public final void validateAirship() {
        if (selectedIndex < 0 || selectedIndex >= routes.length) {
            selectedIndex = 0;
        }
    }

    public final boolean canAffordAirship(Building b, boolean a, boolean c, boolean d) {
        return inventory.count(ITEM_COIN) >= 20 * airshipCount;
    }

    public final void validateShipTime() {
        if (selectedTime < 0 || selectedTime > 2) {
            selectedTime = 0;
        }
    }

    public final boolean canAffordShip(ResourceAmount[] costs, int duration) {
        return hasEnoughResources(costs, 1);
    }

    public final void refreshCities() {
        validateCaravan();
    }

    /** The cooking level: the pantry levels reached. */
    public final int getCookingLevel() {
        int level = 0;
        while (level < cookingLevels.length && stats.primaryWindow.count(cookingLevels[level].itemId) >= cookingLevels[level].getCount()) {
            level++;
        }
        return level + 1;
    }

    public final int getMaxCookingLevel() {
        return cookingLevels.length + 1;
    }

    public static int farmingThreshold(int level) {
        return 100 * level * level;
    }

    public static int farmingLevel(int exp) {
        int level = 0;
        while (exp >= farmingThreshold(level + 1)) {
            level++;
        }
        return level;
    }

    public final int getFarmingExp() {
        return stats.windowStart;
    }

    /** The tech's picture change (-1: none). */
    public static int techSpriteIndex(int techId) {
        return techId > 0 && techId <= techSprites.length ? techId - 1 : -1;
    }

    public static String levelName(Context context, int level) {
        return levelLabel(context, level);
    }

    public final int getValor() {
        return inventory.count(38);
    }

    /** The buff item on a building type (0: none). */
    public final int getBuff(int buildingType) {
        return allies[buildingType].buffItemId;
    }

    /** Brings the timers up to date before a dialog shows them. */
    public final void validate() {
        updateProductions();
    }

    /** Whether a building level (or a tech) can be started; the missing things go into missing. */
    public final boolean checkRequirements(Building b, int techId, Context context, StringBuilder missing) {
        BuildingRecipe next = techId != 0 ? null : b.levelFor(0);
        ResourceAmount[] resources = techId != 0 && b.getTech(techId) != null ? b.getTech(techId).resources
                : next == null ? null : next.resources;
        if (resources == null) {
            return false;
        }
        boolean ok = true;
        for (ResourceAmount r : resources) {
            int have = inventory.count(r.itemId);
            if (have < r.getCount()) {
                ok = false;
                if (missing != null) {
                    if (missing.length() > 0) {
                        missing.append(", ");
                    }
                    missing.append(((Item2) itemsById.get(r.itemId)).buildShortName(context)).append(" ")
                            .append(r.getCount() - have);
                }
            }
        }
        return ok;
    }

    /** The bonuses a building level gives, as text. */
    public final void appendBonuses(Building b, Context context, StringBuilder out, boolean nextLevel) {
        BuildingRecipe next = b.levelFor(0);
        if (next != null && next.exp > 0) {
            out.append(context.getString(R.string.experience)).append(UApp.separator(true)).append(next.exp);
        }
    }

    public final boolean canResearch(Building b, Tech tech, Object a, Object c) {
        return !tech.learned && (tech.requiredTech == 0 || b.hasTech(tech.requiredTech))
                && hasEnoughResources(tech.resources, 1);
    }

    /** Learns a building's tech: its resources are paid, it counts as learned at once, with its experience. */
    public final boolean learnTech(Building b, Tech tech) {
        if (!canResearch(b, tech, null, null) || !applyIfValid(tech.resources, 1)) {
            return false;
        }
        tech.learned = true;
        if (tech.id > 0 && tech.id < 32) {
            b.techMask |= 1 << tech.id;
        }
        addExp(tech.exp);
        markChanged(true);
        return true;
    }

    /** A place's enter button works once the place's building stands at its level. */
    public final boolean isEnterUnlocked(int pageId) {
        EnterAction place = gridLayouts[pageId];
        return place.buildingType > 0 && allies[place.buildingType].stage >= place.minLevel;
    }

    /** A guild feature (a project by index) and whether it runs. */
    public final Booster getFeature(int index) {
        return activeSkills[index];
    }

    // ---------------------------------------------------------------- saving and loading

    /** Sets the changed flag; withSave also writes the file now. */
    public final void markChanged(boolean withSave) {
        unsaved = true;
        if (withSave) {
            persist();
        }
    }

    public final void runUpdate() {
        updateProductions();
        persist();
    }

    /** Writes the progress to guild.dat in the app's files. */
    public final void persist() {
        Context context = UApp.instance;
        if (context == null) {
            return;
        }
        try {
            byte[] data = saveToBytes();
            File file = new File(context.getFilesDir(), SAVE_FILE);
            File tmp = new File(context.getFilesDir(), SAVE_FILE + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            UApp.reportException(e, false);
        }
    }

    public final void save(boolean withSync) {
        persist();
    }

    /** Reads guild.dat when there is one; a missing or broken file leaves a new guild. */
    public final void load() {
        Context context = UApp.instance;
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), SAVE_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
            loadFromBytes(data, false);
        } catch (IOException e) {
            UApp.reportException(e, false);
        }
    }

    /** Reloads the progress from the file (after a backup was restored). */
    public final void loadGuild(boolean notify) {
        restart(false);
        load();
    }

    /** Back to a new guild; withSave also writes it. */
    public final void restart(boolean withSave) {
        joined = false;
        unsaved = false;
        joinTime = 0;
        lastProdUpdate = 0;
        lastProdUpdateBoot = 0;
        exp = 0;
        pendingLevels = 0;
        glory = 0;
        charity = 0;
        trophies = 0;
        lastRewardDay = 0;
        mosaicsDone = 0;
        mosaicProgress = 0;
        flags = 0;
        scoringMode = -1;
        activeExpedition = null;
        expeditionIndex = 0;
        activeDialog = null; // a dungeon run
        graveyard.clear(); // the nursery's pets
        unlockedLevels.clear();
        annotationList.clear();
        inventory.clear();
        cache.clear();
        for (Building b : allies) {
            if (b != null) {
                b.count = b.typeId == 1 ? 1 : 0;
                b.reset();
            }
        }
        for (Quest q : quests) {
            q.resetBits();
        }
        for (Booster s : boosters) {
            s.level = s.classIndex = 0;
        }
        for (Booster s : advancedSkills) {
            s.level = s.classIndex = 0;
        }
        stats.reset();
        mainHeroIndex = -1;
        favoriteHeroes.clear();
        for (int i = 0; i < cellCounts.length; i++) {
            cellCounts[i] = new FamiliarGroup(i);
        }
        if (withSave) {
            persist();
        }
    }

    public final byte[] saveToBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_VERSION);
            out.writeBoolean(joined);
            out.writeInt(joinTime);
            out.writeLong(lastProdUpdate);
            out.writeInt(exp);
            out.writeInt(pendingLevels);
            out.writeInt(glory);
            out.writeInt(charity);
            out.writeInt(trophies);
            out.writeInt(lastRewardDay);
            out.writeInt(mosaicsDone);
            out.writeInt(mosaicProgress);
            out.writeLong(flags);
            inventory.write(out);
            cache.write(out);
            out.writeShort(allies.length);
            for (Building b : allies) {
                b.write(out);
            }
            out.writeShort(quests.size());
            for (Quest q : quests) {
                out.writeShort(q.id);
                out.writeInt(q.getState());
            }
            out.writeShort(boosters.length + advancedSkills.length);
            for (Booster s : boosters) {
                out.writeByte(s.level);
            }
            for (Booster s : advancedSkills) {
                out.writeByte(s.level);
            }
            out.writeInt(scoringMode);
            out.writeInt(activeExpedition == null ? 0 : activeExpedition.groupId);
            out.writeInt(activeExpedition == null ? 0 : activeExpedition.stageIndex);
            out.writeInt(activeExpedition == null ? 0 : activeExpedition.cursor);
            out.writeInt(expeditionIndex);
            long[] levels = unlockedLevels.toLongArray();
            out.writeShort(levels.length);
            for (long l : levels) {
                out.writeLong(l);
            }
            // the heroes (appended, so older saves read up to here)
            out.writeInt(mainHeroIndex);
            out.writeShort(cellCounts.length);
            for (FamiliarGroup hero : cellCounts) {
                out.writeUTF(hero.nickname);
                out.writeInt(hero.exp);
                out.writeLong(hero.restTime);
                for (int a : hero.attributes) {
                    out.writeByte(a);
                }
            }
            // the nursery's pets (after the heroes, so older saves read up to the heroes)
            out.writeShort(graveyard.size());
            for (Object pet : graveyard) {
                ((BuildingRef) pet).write(out, true);
            }
            // each hero's pets (after the nursery, so older saves read up to it)
            for (FamiliarGroup hero : cellCounts) {
                out.writeShort(hero.companions.size());
                for (Object pet : hero.companions) {
                    ((BuildingRef) pet).write(out, true);
                }
            }
            // the favourite heroes by their index (after the heroes' pets, so older saves read up to them)
            out.writeShort(favoriteHeroes.size());
            for (Object hero : favoriteHeroes) {
                out.writeShort(((FamiliarGroup) hero).id);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a saved state; false (and a new guild) when the data is not a guild save. */
    public final boolean loadFromBytes(byte[] data, boolean notify) {
        restart(false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != SAVE_VERSION) {
                return false;
            }
            joined = in.readBoolean();
            joinTime = in.readInt();
            lastProdUpdate = in.readLong();
            exp = in.readInt();
            pendingLevels = in.readInt();
            glory = in.readInt();
            charity = in.readInt();
            trophies = in.readInt();
            lastRewardDay = in.readInt();
            mosaicsDone = in.readInt();
            mosaicProgress = in.readInt();
            flags = in.readLong();
            inventory.read(in);
            cache.read(in);
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                if (i < allies.length) {
                    allies[i].read(in);
                } else {
                    new Building(0, false, 0, 0, 0, 0, 0).read(in);
                }
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                int id = in.readShort();
                int state = in.readInt();
                Quest q = getUnitById(id);
                if (q != GameTables.NO_QUEST) {
                    q.setState(state);
                }
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                int level = in.readByte();
                if (i < boosters.length) {
                    boosters[i].level = boosters[i].classIndex = level;
                } else if (i - boosters.length < advancedSkills.length) {
                    advancedSkills[i - boosters.length].level = advancedSkills[i - boosters.length].classIndex = level;
                }
            }
            scoringMode = in.readInt();
            activeExpedition = findSymbolSet(in.readInt());
            int stageIndex = in.readInt();
            int cursor = in.readInt();
            if (activeExpedition != null) {
                activeExpedition.stageIndex = stageIndex;
                activeExpedition.cursor = cursor;
            }
            expeditionIndex = in.readInt();
            long[] levels = new long[in.readShort()];
            for (int i = 0; i < levels.length; i++) {
                levels[i] = in.readLong();
            }
            unlockedLevels.clear();
            unlockedLevels.or(java.util.BitSet.valueOf(levels));
            if (in.available() > 0) {
                mainHeroIndex = in.readInt();
                n = in.readShort();
                if (n > cellCounts.length) {
                    FamiliarGroup[] heroes = java.util.Arrays.copyOf(cellCounts, n);
                    int[] order = new int[n];
                    for (int i = 0; i < n; i++) {
                        if (heroes[i] == null) {
                            heroes[i] = new FamiliarGroup(i);
                        }
                        order[i] = i;
                    }
                    cellCounts = heroes;
                    heroOrder = order;
                }
                for (int i = 0; i < n; i++) {
                    FamiliarGroup hero = i < cellCounts.length ? cellCounts[i] : new FamiliarGroup(i);
                    hero.nickname = in.readUTF();
                    hero.level = 1;
                    hero.exp = 0;
                    hero.addExp(in.readInt());
                    hero.restTime = in.readLong();
                    for (int k = 0; k < hero.attributes.length; k++) {
                        hero.attributes[k] = in.readByte();
                    }
                }
            }
            if (in.available() > 0) {
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    graveyard.add(new BuildingRef(in, true, SAVE_VERSION));
                }
            }
            if (in.available() > 0) {
                for (FamiliarGroup hero : cellCounts) {
                    n = in.readShort();
                    for (int i = 0; i < n; i++) {
                        hero.companions.add(new BuildingRef(in, true, SAVE_VERSION));
                    }
                }
            }
            if (in.available() > 0) {
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    favoriteHeroes.add(cellCounts[in.readShort()]);
                }
            }
            // Time passed while the app was closed counts by the wall clock.
            lastProdUpdateBoot = 0;
            updateProductions();
            unsaved = false;
            return true;
        } catch (IOException e) {
            restart(false);
            return false;
        }
    }

    /** The save data for the library's save task, or null when nothing changed. */
    public final byte[] buildSaveData() {
        unsaved = false;
        return saveToBytes();
    }

    /** The imprint of the progress for the cloud sync (CloudSyncManager compares it with the cloud's). */
    public final GameImprint saveState() {
        return GameImprint.of(this);
    }

    /** The progress as the cloud sync uploads it: its imprint, the saved state and a checksum (GameImprint.pack). */
    public final byte[] toChecksummedBytes() {
        return GameImprint.pack(this);
    }

    // ---- the guild hall (PageHall): the selected list (0 xp, 1 charity, 2 valor, 3 tournament total,
    // 4 today, 5 yesterday), the last answer of the web API and when it came (ms) ----
    public int cost;
    public byte[] buffer;
    public long elapsedTotal;

    // ---- members the game screen (GA) reads; written from GA's callers ----
    /** Today's free item of perk 39 was taken; likewise the free reveal (item 19), perk 18's and perk 34's items. */
    public boolean finished2;
    public boolean freeRevealTaken;
    public boolean revealBonusTaken;
    public boolean specialBonusTaken;
    /** A guild board (place) is selected for the puzzles: its hint bonus counts (selectedIndex). */
    public boolean active;
    /** Progress is synced to the cloud after saves. */
    public boolean syncEnabled;
    /** The tournament score changed since it was last shown. */
    public boolean changed;
    /** The current event and its item; paused shows the pause overlay on the item. */
    public int eventItemId;
    public boolean eventPaused;
    /** An auto-fill item in use on the board and the cells it may still fill. */
    public int activeTier;
    public int remainingCells;
    /** The tournament's top score, for the score bar. */
    public int bonusScore;

    public final int getRemainingCells() {
        return remainingCells;
    }

    public final void setRemainingCells(int n) {
        remainingCells = n;
    }

    /** A guild tournament runs (only with a joined guild). */
    public final boolean isGuildTournamentActive() {
        return joined && UApp.instance.getBool("GUILD_TOURNAMENT", false);
    }

    public final boolean hasTournament(boolean started) {
        return isGuildTournamentActive() && (!started || UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP") != 0);
    }

    /** The tournament score of the current progress. */
    public final int computeHash() {
        return computeChecksum();
    }

    public final boolean hasActiveEvent(boolean any) {
        return eventItemId != 0;
    }

    /** Puzzles that count for the guild: library puzzles, not the player's own. */
    public static boolean isPlayableGame(BaseGame game, boolean strict) {
        return game != null && !(game instanceof UserResourceEntry) && (!strict || !game.isReadOnly());
    }

    /** The guild board cell of a place index (its hint bonus), or null: no table of them survives. */
    public static GridCell getGridCell(int index) {
        return null;
    }

    /** Sends the queued reports of history (none can be sent here: no server); they stay queued. */
    public final void ensureTimerStarted() {
    }

    /** The tournament report request in flight (its answer: ResponseHandler kind 1). */
    public NetTask clock;

    /** Cloud sync of the guild progress; nothing to sync to here. */
    public final void syncNow() {
    }

    // ---- the guild's share of a solved puzzle (ActionTask 2) ----
    /** Library puzzle ids that earned a large reward (at most 700, oldest first). */
    public final java.util.ArrayList indexList = new java.util.ArrayList();
    /** Guild points earned by puzzles and not yet reported; reportedScore is the total last reported. */
    public int pendingScore;
    public int reportedScore;
    /** Guild points already booked (item ids and counts; total() is the sum). */
    public final Inventory ledger = new Inventory(1, (byte) 0);

    /**
     * A solved puzzle's guild loot (DialogDismissListener shows it): a member gets its score as
     * points and experience, and one more cell of the mosaic being laid
     * (a full mosaic counts as done). The points wait to be reported.
     */
    public final Dialog2 buildDraft(PuzzleScore score) {
        Dialog2 loot = new Dialog2();
        score.points = loot.points = loot.exp = joined ? score.score : 0;
        pendingScore += loot.points;
        MosaicInfo mosaic = getMosaic(mosaicsDone, false);
        if (joined && mosaic != null && ++mosaicProgress >= mosaic.width * mosaic.height) {
            mosaicsDone++;
            mosaicProgress = 0;
            loot.oneMoreMosaic = true;
        }
        applyLoot(loot);
        return loot;
    }

    /** GA.getStatusText: the total the stats counter 192 is shown against. */
    public final int getTotalCount() {
        return mosaicsDone;
    }

    public final int getPendingScore() {
        return pendingScore;
    }

    public final int getBonusScore() {
        return bonusScore;
    }

    /** Reports the guild points (no server here): they count as reported. */
    public final void submitGuildScore(int mapId, int points, int seconds, int flags) {
        reportedScore = getBonusScore() + ledger.total() + pendingScore;
    }

    /** A puzzle of the guild tournament. */
    public static boolean isGuildPuzzle(BaseGame game, boolean strict) {
        return game != null && instance != null && instance.isGuildTournamentActive()
                && game.getVariant() == UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP");
    }

    /** Item tips: a caravan/train/airship trade waits to be collected from the transports. */
    public final boolean hasAvailableTrade() {
        return false;
    }

    public final boolean isGuildActive(boolean strict) {
        return joined;
    }

    // ---------------------------------------------------------------------------------------------
    // The dungeon's part of the guild state: the heroes, the guild's pets, and
    // finishing a level.

    /** The guild's heroes; the main hero (mainHeroIndex) is the one who enters the dungeon. */
    public FamiliarGroup[] cellCounts = new FamiliarGroup[0];
    /** -1 until the player picks a hero (PageDungeon's first pick). */
    public int mainHeroIndex = -1;
    /** The roster: the main hero and the allies a level may call (actor kinds 500 to 506). */
    public static final int HERO_COUNT = 8;
    /** Display order of the heroes (indices into cellCounts) and the favourites. */
    public static int[] heroOrder = new int[0];
    public final ArrayList favoriteHeroes = new ArrayList();
    /** The guild's nursery: pets (BuildingRef) no hero has taken along. */
    public final ArrayList graveyard = new ArrayList();
    /** Per biome: how many of each of its beasts (GameTables.tileLinksA[biome]) the heroes have defeated. */
    public final int[][] bestiaryCounts = new int[GameTables.tileLinksA.length][];
    public int lastPetId;
    /** Per level group: the best record there (levels cleared). */
    public final int[] levelRecords = new int[11];
    /** Tutorial hints shown so far. */
    public final Stat tutorial = new Stat();
    /** A level waiting to be entered after the current one (none in this guild). */
    public Object pendingLevel;
    public boolean questChanged;
    /** The bonus sets of the levels' collectable items, by set index. */
    public final BonusSet[] bonusSets = new BonusSet[128];
    /** The picture puzzles objects in the dungeon hold, by puzzle index. */
    public final PuzzleRecord[] puzzles = new PuzzleRecord[64];

    /** How often a dungeon object's puzzle was solved. */
    public static final class PuzzleRecord {
        public int solvedCount;
    }

    {
        for (int i = 0; i < bonusSets.length; i++) {
            bonusSets[i] = new BonusSet();
        }
        for (int i = 0; i < bestiaryCounts.length; i++) {
            bestiaryCounts[i] = new int[GameTables.tileLinksA[i].length];
        }
        for (int i = 0; i < puzzles.length; i++) {
            puzzles[i] = new PuzzleRecord();
        }
    }

    /** A door of the dungeon page shows once the level before it was reached. */
    public final boolean isLevelVisible(int door) {
        return door <= 0 || isLevelUnlocked(door) || isLevelCleared(door - 1);
    }

    /** The guild's cards are its upgrades. */
    public final Booster getCard(int id) {
        return upgrades[id] != null ? upgrades[id] : new Booster(id, 0, 0, 1);
    }

    public final boolean hasCard(int id) {
        return hasUpgrade(id);
    }

    /** Door shards unlocked so far (none: no shard table survives). */
    public final int countUnlockedFlags() {
        return 0;
    }

    public final boolean isFlagSet(int door) {
        return false;
    }

    public final boolean isDiamondFlagSet(int door) {
        return false;
    }

    /** Floor pickups of a slot are there until collected; the bonus set keeps them. */
    public final boolean isPickupAvailable(int slot) {
        return slot >= 0 && slot < bonusSets.length && bonusSets[slot].count > 0;
    }

    /** The dungeon quest asked for now (its target level code); none. */
    public final int findTargetCode() {
        return -1;
    }

    /** The quest of a kind on a level; no dungeon quest is in the tables. */
    public final Quest findQuest(int kind, int levelId) {
        return null;
    }

    /** A skill item was used in the dungeon: the guild notes the change. */
    public final void notifySkillChange(Item2 item, int count, boolean save) {
        markChanged(save);
    }

    /** Adds a hero to the guild; the first one becomes the main hero. */
    public final FamiliarGroup addHero(FamiliarGroup hero) {
        FamiliarGroup[] heroes = new FamiliarGroup[cellCounts.length + 1];
        System.arraycopy(cellCounts, 0, heroes, 0, cellCounts.length);
        heroes[cellCounts.length] = hero;
        cellCounts = heroes;
        int[] order = new int[heroes.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        heroOrder = order;
        markChanged(true);
        return hero;
    }

    /** Item 187 (rest shortener) helps only while the main hero rests. */
    public final boolean canAdvance(boolean use) {
        FamiliarGroup hero = getMainHero();
        return activeDialog == null && hero != null && hero.restTime > 0;
    }

    /**
     * Equips a gear item on the main hero in the item's slot (gearSlot 0..3); probe only asks. The
     * item replaced goes back into the inventory.
     */
    public final boolean tryPlaceSkill(Item2 item, boolean probe) {
        FamiliarGroup hero = getMainHero();
        if (item == null || hero == null || activeDialog != null || item.gearSlot < 0 || item.gearSlot >= hero.items.length
                || hero.level < item.requiredLevel || hero.items[item.gearSlot] == item || inventory.count(item.itemId) <= 0) {
            return false;
        }
        if (!probe) {
            Item2 old = hero.items[item.gearSlot];
            inventory.remove(item.itemId, 1);
            if (old != null) {
                inventory.add(old.itemId, 1);
            }
            hero.items[item.gearSlot] = item;
            hero.durability[item.gearSlot] = getBonusCost(item);
            markChanged(true);
        }
        return true;
    }

    /** A door of band getSlot(level) needs the dungeon building (22) at that stage. */
    public final boolean isDoorRequired(int level) {
        return level >= 0 && level < 27 && allies[22].stage < GameTables.getSlot(level);
    }

    public final boolean isDoorUnlocked(int level) {
        return isLevelUnlocked(level);
    }

    /** The item is one the game has (its entry dialog names a requirement the guild does not hold yet). */
    public final boolean isItemAvailable(int itemId) {
        return itemsById.containsKey(itemId);
    }

    /**
     * Whether the inventory holds the costs of entering a level (autonomous runs: the battle
     * setup's, others: the biome's); consume takes them. half halves each cost (rounded up).
     */
    public final boolean applyRequirements(boolean autonomous, boolean consume, boolean half, int level) {
        CellBiome biome = GameTables.battleSetups[level];
        Modifier2[] costs = autonomous ? (biome.battleSetup != null ? biome.battleSetup.costs : null) : biome.costsDefault;
        if (costs == null) {
            return true;
        }
        for (Modifier2 cost : costs) {
            if (inventory.count(cost.itemId) < cost.costFor(half)) {
                return false;
            }
        }
        if (consume) {
            for (Modifier2 cost : costs) {
                inventory.remove(cost.itemId, cost.costFor(half));
            }
            markChanged(true);
        }
        return true;
    }

    /** "Required: <skill> <level>" for a hero skill (perk) at a level. */
    public static String requiredText(android.content.Context ctx, int perkId, int level) {
        String skill = "";
        for (Perk perk : GameTables.perks) {
            if (perk.kind == perkId) {
                skill = ctx.getString(perk.titleRes) + " ";
            }
        }
        return ctx.getString(com.mimeno.jcross.R.string.required) + ": " + skill + levelLabel(ctx, level);
    }

    /** A beast of kind was defeated in a level of the biome (the bestiary counts it). */
    public final void countBeast(int biome, int kind) {
        if (biome < 0 || biome >= bestiaryCounts.length) {
            return;
        }
        int[] kinds = GameTables.tileLinksA[biome];
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                bestiaryCounts[biome][i]++;
            }
        }
    }

    /** What turning one pet into another's look costs (GuildClickListener 3); no source table: plain coins. */
    public static final ResourceAmount[] morphCosts = {new ResourceAmount(ITEM_COIN, 100)};

    /** A nursery pet (not taken along by a hero, no level running) can be sold. */
    public final boolean canSell(BuildingRef pet, boolean check) {
        return activeDialog == null && graveyard.contains(pet);
    }

    /** Sells a nursery pet for price coins; whether it was sold. */
    public final boolean sellPet(BuildingRef pet, int price) {
        if (!canSell(pet, false)) {
            return false;
        }
        graveyard.remove(pet);
        inventory.add(ITEM_COIN, price);
        markChanged(true);
        return true;
    }

    /** from can take to's look: two nursery pets, no level running, and the price is there. */
    public final boolean canMorph(BuildingRef from, BuildingRef to, boolean check) {
        return from != to && canSell(from, check) && canSell(to, check) && hasEnoughResources(morphCosts, 1);
    }

    /** from takes to's look for the price; to is used up. Whether it happened. */
    public final boolean tryMorphPet(BuildingRef from, BuildingRef to, boolean check) {
        if (!canMorph(from, to, check) || !applyIfValid(morphCosts, 1)) {
            return false;
        }
        from.activeTemplate = to.activeTemplate;
        graveyard.remove(to);
        markChanged(true);
        return true;
    }

    /** What the guild gets for selling a pet: 10 gold per rank and level. */
    public static int levelCost(BuildingRef pet) {
        return 10 * (pet.rank + 1) * Math.max(1, pet.level);
    }

    /**
     * Moves a nursery pet to a hero's familiars if the hero can take it (probe only asks); then
     * runs done.
     */
    public final boolean tryAddMember(FamiliarGroup hero, BuildingRef pet, boolean probe, Runnable done) {
        if (hero == null || pet == null || activeDialog != null || !hero.canAccept(pet) || hero.companions.contains(pet)) {
            return false;
        }
        if (!probe) {
            graveyard.remove(pet);
            hero.companions.add(pet);
            markChanged(true);
            if (done != null) {
                done.run();
            }
        }
        return true;
    }

    /** A pet is at hand (shown opaque in the hero's pet slots) unless it was sent away. */
    public final boolean isTileInView(BuildingRef pet) {
        return pet != null && !pet.away;
    }

    public final FamiliarGroup getMainHero() {
        return mainHeroIndex >= 0 && mainHeroIndex < cellCounts.length ? cellCounts[mainHeroIndex] : null;
    }

    public final FamiliarGroup getCurrentWorld() {
        return getMainHero();
    }

    /** Pets the guild can keep: 4, and 2 more per level of the nursery (building 19). */
    public final int countBonusSlots() {
        return 4 + 2 * Math.max(0, upgrades[19] != null ? upgrades[19].level : 0);
    }

    public final int nextPetId() {
        return ++lastPetId;
    }

    /**
     * A run may start when no level is active and the main hero has no rest to take; check only
     * asks, without it the hero's rest starts nothing either.
     */
    public final boolean canStartDungeon(boolean autonomous, boolean check, boolean bonus, int level) {
        FamiliarGroup hero = getMainHero();
        return activeDialog == null && hero != null && hero.restTime <= 0;
    }

    /** Observers of the guild state redraw (the guild screen follows markChanged). */
    public final void notifyListeners() {
        unsaved = true;
    }

    /** The hero's turn in a fight begins; nothing in the guild waits for it. */
    public final void startPlayerTurn(boolean sound) {
    }

    /**
     * Ends the active dungeon level: a hero who left alive brings what he carried into the
     * guild inventory and the level counts as cleared when no monster is left; a hero who died
     * loses it. The level closes and the result is what the loot dialog shows (null without a
     * level).
     */
    public final Dialog2 resolveTurn(Context context) {
        BaseLevel level = activeDialog;
        if (level == null) {
            return null;
        }
        Dialog2 result = new Dialog2();
        result.leftDungeon = true;
        result.dungeonLevel = level.levelId;
        Player player = level.player;
        TileMap map = level.getTileMap();
        boolean alive = player != null && player.isAlive();
        if (player != null) {
            if (alive) {
                // the pets caught on the way go to the nursery; their bar entries stay in the dungeon
                for (int i = 0; i < player.pets.size(); i++) {
                    player.items.remove(230 + i, 1);
                }
                graveyard.addAll(player.pets);
                result.pets = player.pets;
                result.loot.addAll(player.items);
                inventory.addAll(player.items);
            } else {
                result.lostItems = player.items;
                result.failed = true;
            }
        }
        if (alive && map != null && map.remainingEnemies() == 0) {
            result.finished = true;
            markLevelCleared(level.levelId);
        }
        FamiliarGroup hero = level.group;
        if (hero != null && alive) {
            int exp = 10 * (level.levelId + 1);
            hero.addExp(exp);
            result.heroExp = exp;
        }
        stats.dungeonRuns++;
        activeDialog = null;
        markChanged(true);
        return result;
    }

    // KEEP THIS STATIC BLOCK THE LAST MEMBER OF THE CLASS (add new members above it): static fields are
    // initialised in textual order, and the world state made here reads the tables above.
    static {
        GameTables.fillItems();
        GameTables.fillExpeditions();
        GameTables.fillPlaces(gridLayouts);
        for (int i = 0; i < MOSAICS.length; i++) {
            MOSAICS[i] = new MosaicInfo(6 + i / 5, 6 + i / 5, 1, 600, 600, false);
        }
        com.mimeno.jcross.g.GameState state = new com.mimeno.jcross.g.GameState();
        instance = state;
        Game2.instance = state;
        Game.instance = state;
        com.mimeno.jcross.g.GameState.instance = state;
        com.mimeno.jcross.g.GameState.scoring = state;
        state.load();
    }
}
