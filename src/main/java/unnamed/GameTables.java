package unnamed;

import android.graphics.PorterDuffColorFilter;

import com.mimeno.jcross.R;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * The guild's game data: the items, the buildings with their levels, upgrades and recipes, the
 * skills and the quests. No table of them survives in the code, so these are the plainest ones
 * the rules accept: every item and building id the code names exists, each building costs coins,
 * wood and stone per level, and production turns resources into goods over time.
 */
public final class GameTables {
    /** The doors that take the emerald key (the deep levels 19-21; the others the plain key). */
    public static boolean isEmeraldKey(int door) {
        return door >= 19 && door < 22;
    }

    /**
     * The hero's skills (Perk, by skill id = FamiliarGroup.attributes index) and the order the skills dialog shows
     * them in. No source table: the skills the code reads get a name, three levels (FamiliarGroup.isComplete) of a
     * skill point each, priced in coins; the ids no code reads are tied to no quest (unitId -1), so the dialog
     * leaves them out.
     */
    public static final Perk[] perks = createPerks();
    public static final int[] perkOrder = {0, 1, 2, 3, 4, 6, 7, 12, 14, 15, 16, 5, 8, 9, 10, 11, 13, 17, 18, 19};

    private static Perk[] createPerks() {
        int[][] named = {{0, R.string.perk_vitality, R.drawable.itm_hp_on}, {1, R.string.perk_strength, R.drawable.itm_damage},
                {2, R.string.perk_defense, R.drawable.itm_defense}, {3, R.string.perk_agility, R.drawable.itm_kunai},
                {4, R.string.perk_stamina, R.drawable.itm_mp_on}, {6, R.string.perk_carrying, 0},
                {7, R.string.perk_perception, 0}, {12, R.string.perk_sight, 0}, {14, R.string.perk_trap_sense, 0},
                {15, R.string.taming, R.drawable.itm_kitsune_mask3}, {16, R.string.perk_exploring, 0}};
        Perk[] perks = new Perk[20];
        for (int[] n : named) {
            perks[n[0]] = new Perk(n[1], n[2]);
        }
        for (int id = 0; id < perks.length; id++) {
            if (perks[id] == null) {
                perks[id] = new Perk(R.string.skill, 0);
                perks[id].unitId = -1;
            }
            perks[id].kind = id;
            perks[id].levels = new LevelSet[3];
            for (int k = 0; k < 3; k++) {
                LevelSet level = perks[id].levels[k] = new LevelSet(k + 1, k + 1);
                level.costs = new TextSpan[]{new ResourceAmount(BoardState.ITEM_COIN, 100 * (k + 1))};
                level.requiredPoints = 1;
            }
        }
        return perks;
    }

    /** Tints of the four kitsune masks (items 235/236 draw 0-1 melee, 2-3 ranged); no source colours: plain ones. */
    public static final android.graphics.PorterDuffColorFilter[] filters = {
            new android.graphics.PorterDuffColorFilter(0xFFE05040, android.graphics.PorterDuff.Mode.MULTIPLY),
            new android.graphics.PorterDuffColorFilter(0xFFE0A040, android.graphics.PorterDuff.Mode.MULTIPLY),
            new android.graphics.PorterDuffColorFilter(0xFF40A0E0, android.graphics.PorterDuff.Mode.MULTIPLY),
            new android.graphics.PorterDuffColorFilter(0xFF60C060, android.graphics.PorterDuff.Mode.MULTIPLY)};


    /** Stands for a quest id that is not in the table: never unlocked, started or done. */
    public static final Quest NO_QUEST = new Quest(0, 0, 0, 0, "");

    private GameTables() {
    }

    /** A guild item: group 1, so the puzzle board's items toolbar leaves it out (GA.buildItemsToolbar shows group 0). */
    private static Item2 item(int id, int category, int nameRes, int iconRes) {
        return add(new Item2(id, category, 0, 1, nameRes, 0, iconRes));
    }

    /** An item used on the puzzle board (group 0, category 6: neither a hint-mode item 4 nor armour 7). */
    private static Item2 boardItem(int id, int nameRes, int descRes, int iconRes) {
        return add(new Item2(id, 6, 0, 0, nameRes, descRes, iconRes));
    }

    private static Item2 add(Item2 item) {
        int id = item.itemId;
        BoardState.itemsById.put(id, item);
        BoardState.allItems.add(item);
        return item;
    }

    /** The treasure map item (category 11) and the expedition it starts. */
    public static final int ITEM_TREASURE_MAP = 400;

    /**
     * The expeditions (BoardState.treasureMaps). No table survives: one plain treasure map whose expedition takes
     * five bread and two tools, walks three stages (2, 3 and 4 minutes) and brings 150 coins and 5 spice.
     */
    private static AnimationSegment stage(int size) {
        AnimationSegment s = new AnimationSegment(0, size, 0);
        s.iconRes = R.drawable.treasure_map_x;
        return s;
    }

    static void fillExpeditions() {
        Item2 map = item(ITEM_TREASURE_MAP, 11, R.string.expedition, R.drawable.treasure_map);
        map.descResId = R.string.itm_treasure_desc;
        ItemType exp = new ItemType(0, 0, 3);
        exp.setGroup(ITEM_TREASURE_MAP);
        exp.labels = new TextSpan[]{new ResourceAmount(BoardState.ITEM_BREAD, 5), new ResourceAmount(BoardState.ITEM_TOOLS, 2)};
        exp.items2 = new PairTable[]{new PairTable(2, 1, stage(2)), new PairTable(3, 1, stage(3)), new PairTable(4, 1, stage(4))};
        exp.rewardItems = new ResourceAmount[]{new ResourceAmount(BoardState.ITEM_COIN, 150), new ResourceAmount(BoardState.ITEM_SPICE, 5)};
        exp.rewardExp = 100;
        BoardState.treasureMaps.put(ITEM_TREASURE_MAP, exp);
    }

    /**
     * The item that tames (BoardController.onTap starts action 20 with it on a creature whose breed is tameable);
     * no source names one: the fish, as bait. The hero takes one along (its carryValue).
     */
    public static final int ITEM_TAME = BoardState.ITEM_FISH;

    /** Fills BoardState.itemsById. */
    static void fillItems() {
        item(BoardState.ITEM_COIN, 0, R.string.itm_coin, R.drawable.itm_coin);
        item(BoardState.ITEM_WOOD, 1, R.string.itm_wood, R.drawable.itm_wood);
        item(BoardState.ITEM_STONE, 1, R.string.itm_stone, R.drawable.itm_stone);
        item(BoardState.ITEM_GRAIN, 1, R.string.itm_grain, R.drawable.itm_grain);
        item(BoardState.ITEM_FISH, 1, R.string.itm_fish, R.drawable.itm_fish);
        item(BoardState.ITEM_CLOTH, 2, R.string.itm_cloth, R.drawable.itm_cloth);
        item(BoardState.ITEM_TOOLS, 2, R.string.itm_tools, R.drawable.itm_gear);
        item(BoardState.ITEM_BREAD, 2, R.string.itm_bread, R.drawable.itm_bread);
        item(BoardState.ITEM_SILK, 3, R.string.itm_silk, R.drawable.itm_silk);
        item(BoardState.ITEM_SPICE, 3, R.string.itm_spice, R.drawable.itm_spice);
        // the puzzle board's items: 4 is the hint slot (GameClickListener 16), 10 reveals the line of a tapped clue
        // (GA.handleTouch), 19 a share (power, percent) of the picture's cells (GA.giveHint); 78, 95 and 276 are the
        // icons of the perk and free units (GA.pickHintIcon)
        boardItem(4, R.string.itm_hint, 0, R.drawable.ic_lamp);
        boardItem(10, R.string.itm_line_hint, R.string.itm_line_hint_desc, R.drawable.ic_hint);
        boardItem(19, R.string.itm_reveal, R.string.itm_reveal_desc, R.drawable.ic_eye).power = 10;
        boardItem(78, R.string.itm_perk_reveal, R.string.itm_reveal_desc, R.drawable.ic_lamp_add_extra);
        boardItem(95, R.string.itm_cinema, 0, R.drawable.ic_lamp_white_on);
        boardItem(276, R.string.itm_gold_reveal, R.string.itm_reveal_desc, R.drawable.ic_gold);
        // ids the code names (rewards, buffs, artifacts, dungeon goods)
        item(38, 4, R.string.itm_valor, R.drawable.itm_valor);
        item(46, 5, R.string.itm_key, R.drawable.itm_key);
        item(47, 5, R.string.itm_emerald_key, R.drawable.itm_emerald_key);
        item(79, 6, R.string.itm_hints, R.drawable.itm_exclamation);
        item(87, 5, R.string.itm_torch, R.drawable.itm_torch);
        item(99, 7, R.string.itm_senpai, R.drawable.itm_senpai);
        item(100, 6, R.string.itm_tofu, R.drawable.itm_tofu);
        item(109, 2, R.string.itm_glass, R.drawable.itm_glass);
        item(110, 2, R.string.itm_empty_bottles, R.drawable.itm_empty_bottles);
        item(112, 5, R.string.itm_kunai, R.drawable.itm_kunai);
        item(117, 8, R.string.itm_pet_rank, R.drawable.itm_pet_rank1);
        item(118, 8, R.string.itm_pet_rank2, R.drawable.itm_pet_rank2);
        item(119, 8, R.string.itm_pet_rank3, R.drawable.itm_pet_rank3);
        item(123, 5, R.string.itm_greek_grenade, R.drawable.itm_greek_grenade);
        item(126, 6, R.string.itm_hook, R.drawable.itm_hook);
        item(134, 7, R.string.itm_codex, R.drawable.itm_codex);
        item(154, 9, R.string.itm_incrust1, R.drawable.itm_desert_impactite_incrust);
        item(157, 9, R.string.itm_incrust2, R.drawable.itm_red_diamond);
        item(160, 9, R.string.itm_incrust3, R.drawable.itm_emerald_tablet_shard);
        item(163, 9, R.string.itm_incrust4, R.drawable.itm_gold_ingot);
        item(168, 7, R.string.itm_porcelain_vase, R.drawable.itm_porcelain_vase);
        item(173, 5, R.string.itm_spider_web, R.drawable.itm_spider_web);
        item(185, 7, R.string.itm_dancing_shiva, R.drawable.itm_dancing_shiva);
        item(186, 6, R.string.itm_maneki_neko, R.drawable.itm_maneki_neko);
        item(187, 6, R.string.itm_mandra_cola, R.drawable.itm_mandra_cola);
        item(192, 7, R.string.itm_chariot, R.drawable.itm_chariot);
        item(205, 5, R.string.itm_mech_spider, R.drawable.itm_mech_spider_gold);
        item(208, 7, R.string.itm_hat_of_con, R.drawable.itm_hat_of_con);
        item(217, 5, R.string.itm_flamethrower, R.drawable.itm_flamethrower);
        item(224, 6, R.string.itm_goat, R.drawable.itm_goat);
        item(235, 7, R.string.itm_kitsune_mask1, R.drawable.itm_kitsune_mask1);
        item(236, 7, R.string.itm_kitsune_mask2, R.drawable.itm_kitsune_mask2);
        item(252, 7, R.string.itm_kitsune_mask3, R.drawable.itm_kitsune_mask3);
        item(253, 7, R.string.itm_kitsune_mask4, R.drawable.itm_kitsune_mask4);
        item(254, 6, R.string.itm_punched_card, R.drawable.itm_punched_card);
        item(255, 6, R.string.itm_banners, R.drawable.itm_banners);
        item(263, 6, R.string.itm_antidote, R.drawable.itm_antidote_fx);
        item(266, 6, R.string.itm_sail, R.drawable.itm_sail);
        item(270, 8, R.string.itm_repair, R.drawable.itm_repair);
        item(272, 6, R.string.itm_amazake_plus, R.drawable.itm_amazake_plus);
        item(273, 6, R.string.itm_amazake, R.drawable.itm_amazake);
        item(275, 6, R.string.itm_traps_force, R.drawable.itm_traps_force);
        item(282, 6, R.string.itm_tofu_plus, R.drawable.itm_tofu_plus);
        item(285, 6, R.string.itm_barrel_plus, R.drawable.itm_barrel_plus);
        item(289, 6, R.string.itm_mummy_honey, R.drawable.itm_mummy_honey);
        item(294, 6, R.string.itm_chemicals_plus, R.drawable.itm_chemicals_plus);
        item(295, 6, R.string.itm_mummy_honey_plus, R.drawable.itm_mummy_honey_plus);
        item(304, 7, R.string.itm_divine_protection, R.drawable.itm_divine_protection);
        item(305, 5, R.string.itm_cave_rail, R.drawable.itm_cave_rail);
        item(315, 6, R.string.itm_anchor_ship, R.drawable.itm_anchor_ship);
        BoardState.itemsById.get(ITEM_TAME).carryValue = 1;
        // a pet caught in the dungeon (BoardController action 21: 230 + its index) on the hero's bar
        for (int id = 230; id < 234; id++) {
            item(id, 8, R.string.taming, R.drawable.itm_pet_rank_32);
        }
        // What the cauldron takes (stones: childWidth, runes: childMp). No source table: stone and spice.
        BoardState.itemsById.get(BoardState.ITEM_STONE).setChildWidth(100);
        BoardState.itemsById.get(BoardState.ITEM_SPICE).setChildWidth(150);
        BoardState.itemsById.get(BoardState.ITEM_SPICE).setChildMp(300);
    }

    /** The places (pages) and the buildings that open them. */
    static void fillPlaces(EnterAction[] places) {
        places[1] = new EnterAction(1, 1, 1, R.drawable.ic_quests, R.string.quests, 0);
        places[2] = new EnterAction(2, 7, 1, R.drawable.itm_forest, R.string.expedition, R.string.expedition_desc);
        places[3] = new EnterAction(3, 20, 1, R.drawable.itm_dungeon, R.string.dungeon, R.string.dungeon_desc);
        places[4] = new EnterAction(4, 1, 1, R.drawable.itm_coin, R.string.office, 0);
        places[5] = new EnterAction(5, 4, 1, R.drawable.itm_coin, R.string.shop, R.string.shop_desc);
        places[6] = new EnterAction(6, 19, 1, R.drawable.itm_camel, R.string.bourse, R.string.bourse_desc);
        places[7] = new EnterAction(7, 6, 1, R.drawable.itm_cauldron, R.string.cauldron, R.string.cauldron_desc);
        places[8] = new EnterAction(8, 14, 1, R.drawable.itm_tofu, R.string.tavern, R.string.tavern_desc);
        places[9] = new EnterAction(9, 17, 1, R.drawable.itm_trophy, R.string.guild_hall, R.string.guild_hall_desc);
        places[10] = new EnterAction(10, 25, 1, R.drawable.itm_recycling, R.string.projects, R.string.projects_desc);
        places[15] = new EnterAction(15, 6, 2, R.drawable.itm_amazake, R.string.brew, 0);
        places[16] = new EnterAction(16, 1, 1, R.drawable.ic_quests, R.string.archive, 0);
        for (int i = 0; i < places.length; i++) {
            if (places[i] == null) {
                // no place: no building type matches
                places[i] = new EnterAction(i, -1, 99, 0, 0, 0);
            }
        }
    }

    private static ResourceAmount[] cost(int coins, int wood, int stone) {
        ArrayList<ResourceAmount> list = new ArrayList<>();
        if (coins > 0) {
            list.add(new ResourceAmount(BoardState.ITEM_COIN, coins));
        }
        if (wood > 0) {
            list.add(new ResourceAmount(BoardState.ITEM_WOOD, wood));
        }
        if (stone > 0) {
            list.add(new ResourceAmount(BoardState.ITEM_STONE, stone));
        }
        return list.toArray(new ResourceAmount[0]);
    }

    /** Three levels: coins, wood and stone grow with the level, and so do time and experience. */
    private static Building building(int type, int nameRes, int iconRes, float x, float y) {
        return new Building(type, false, nameRes, 0, iconRes, x, y,
                new BuildingLevel(nameRes, type * 4 + 1, 60, 20, cost(50, 10, 0)),
                new BuildingLevel(nameRes, type * 4 + 2, 300, 60, cost(150, 30, 10)),
                new BuildingLevel(nameRes, type * 4 + 3, 900, 150, cost(400, 60, 30)));
    }

    private static BuildingProduct product(int id, int itemId, int seconds, int exp, ResourceAmount... resources) {
        BuildingProduct p = new BuildingProduct(id, itemId, seconds, resources);
        p.requiredStage = 1;
        p.exp = exp;
        return p;
    }

    /** The buildings by type id; the office stands from the start. */
    static Building[] createBuildings() {
        int[] names = {
                0, R.string.bld_office, R.string.bld_treasury, R.string.bld_warehouse, R.string.bld_shop,
                R.string.bld_farm, R.string.bld_cauldron, R.string.bld_camp, R.string.bld_lumber_mill,
                R.string.bld_quarry, R.string.bld_bakery, R.string.bld_weaver, R.string.bld_smithy,
                R.string.bld_fishery, R.string.bld_tavern, R.string.bld_shipyard, R.string.bld_stables,
                R.string.bld_hall, R.string.bld_caravanserai, R.string.bld_market, R.string.bld_arsenal,
                R.string.bld_harbor, R.string.bld_nursery, R.string.bld_airship_dock, R.string.bld_laboratory,
                R.string.bld_projects, R.string.bld_library, R.string.bld_mine, R.string.bld_train_station,
                R.string.bld_goat_farm, R.string.bld_data_center, R.string.bld_brewery};
        Building[] list = new Building[names.length];
        list[0] = new Building(0, true, R.string.bld_guild_grounds, 0, 0, 0, 0);
        list[0].disabled = true;
        for (int type = 1; type < names.length; type++) {
            // a grid of places on the map, six to a row; frame type * 4 of atlas/buildings is the empty plot
            list[type] = building(type, names[type], type * 4, 120 + (type - 1) % 6 * 180, 160 + (type - 1) / 6 * 170);
        }
        list[1].count = 1;
        list[1].markPrebuilt();
        list[1].count = 1;
        list[3].setBonuses(upgrade(1, R.string.upg_more_shelves, cost(200, 40, 20)));
        list[5].setProducts(product(501, BoardState.ITEM_GRAIN, 60, 5, new ResourceAmount(BoardState.ITEM_COIN, 2)));
        list[8].setProducts(product(801, BoardState.ITEM_WOOD, 60, 5, new ResourceAmount(BoardState.ITEM_COIN, 2)));
        list[9].setProducts(product(901, BoardState.ITEM_STONE, 90, 5, new ResourceAmount(BoardState.ITEM_COIN, 3)));
        list[10].setProducts(product(1001, BoardState.ITEM_BREAD, 120, 10, new ResourceAmount(BoardState.ITEM_GRAIN, 2)));
        list[11].setProducts(product(1101, BoardState.ITEM_CLOTH, 180, 10, new ResourceAmount(BoardState.ITEM_GRAIN, 3)));
        list[12].setProducts(product(1201, BoardState.ITEM_TOOLS, 240, 15, new ResourceAmount(BoardState.ITEM_WOOD, 2),
                new ResourceAmount(BoardState.ITEM_STONE, 2)));
        list[13].setProducts(product(1301, BoardState.ITEM_FISH, 90, 5, new ResourceAmount(BoardState.ITEM_COIN, 2)));
        // the transports bring goods from away
        list[15].setProducts(product(1501, BoardState.ITEM_SPICE, 600, 30, new ResourceAmount(BoardState.ITEM_BREAD, 5)));
        list[18].setProducts(product(1801, BoardState.ITEM_SILK, 600, 30, new ResourceAmount(BoardState.ITEM_CLOTH, 5)));
        list[23].setProducts(product(2301, BoardState.ITEM_SPICE, 900, 40, new ResourceAmount(BoardState.ITEM_TOOLS, 3)));
        list[28].setProducts(product(2801, BoardState.ITEM_STONE, 600, 30, new ResourceAmount(BoardState.ITEM_COIN, 20)));
        return list;
    }

    private static ItemDescriptor upgrade(int number, int titleRes, ResourceAmount... resources) {
        ItemDescriptor d = new ItemDescriptor(number, false, titleRes, titleRes, 0, resources);
        d.hidden = true;
        d.setDuration(120, 40);
        return d;
    }

    /** What each of maxLevel levels costs: price coins (or another item) times the level; no guild level needed. */
    private static WeightedTable[] levelCosts(int maxLevel, int itemId, int price) {
        WeightedTable[] levels = new WeightedTable[maxLevel];
        for (int k = 0; k < maxLevel; k++) {
            levels[k] = new WeightedTable();
            levels[k].entries = new TextSpan[]{new ResourceAmount(itemId, price * (k + 1))};
        }
        return levels;
    }

    /** The guild skills, the classes and the projects. */
    static void createSkills(Booster[] skills, Booster[] classes, Booster[] projects) {
        int[] skillNames = {R.string.skl_trade, R.string.skl_building, R.string.skl_farming, R.string.skl_crafting,
                R.string.skl_sailing, R.string.skl_leadership};
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Booster(i, skillNames[i % skillNames.length], 0, 5);
            skills[i].requirements = levelCosts(5, BoardState.ITEM_COIN, 50);
        }
        int[] classNames = {R.string.cls_merchant, R.string.cls_builder, R.string.cls_explorer, R.string.cls_scholar};
        for (int i = 0; i < classes.length; i++) {
            classes[i] = new Booster(i, classNames[i], 0, 1);
            classes[i].requirements = levelCosts(1, BoardState.ITEM_COIN, 200);
        }
        for (int i = 0; i < projects.length; i++) {
            projects[i] = new Booster(i, R.string.project, 0, 10);
            projects[i].slot = i;
        }
    }

    private static Quest quest(int id, int prevId, int nameRes, int exp, ResourceAmount... rewards) {
        Quest q = new Quest(id, 0, nameRes, 0, "q" + id);
        q.setCounts(0, nameRes);
        q.prevQuestId = prevId;
        q.rewardExp = exp;
        q.rewardItems = rewards;
        q.setFilters(false, new LevelSet[0]);
        return q;
    }

    /** The first chapter's quests, each open once the one before is done. */
    static void createQuests(ArrayList<Quest> quests) {
        Quest q1 = quest(1, 0, R.string.qst_build_farm, 30, new ResourceAmount(BoardState.ITEM_COIN, 50));
        q1.setConditions(QuestCondition.building(5, 1));
        quests.add(q1);
        Quest q2 = quest(2, 1, R.string.qst_deliver_grain, 50, new ResourceAmount(BoardState.ITEM_COIN, 100),
                new ResourceAmount(BoardState.ITEM_WOOD, 20));
        q2.items = new TextSpan[]{new ResourceAmount(BoardState.ITEM_GRAIN, 10)};
        q2.itemsBit = 0;
        q2.setConditions(QuestCondition.items(BoardState.ITEM_GRAIN, 0));
        quests.add(q2);
        Quest q3 = quest(3, 2, R.string.qst_build_lumber_mill, 60, new ResourceAmount(BoardState.ITEM_STONE, 20));
        q3.setConditions(QuestCondition.building(8, 1));
        quests.add(q3);
        Quest q4 = quest(4, 3, R.string.qst_upgrade_warehouse, 100, new ResourceAmount(BoardState.ITEM_COIN, 200));
        q4.setConditions(QuestCondition.building(3, 2));
        quests.add(q4);
        Quest q5 = quest(5, 4, R.string.qst_deliver_bread, 150, new ResourceAmount(BoardState.ITEM_COIN, 300));
        q5.items = new TextSpan[]{new ResourceAmount(BoardState.ITEM_BREAD, 10)};
        q5.itemsBit = 0;
        q5.setConditions(QuestCondition.items(BoardState.ITEM_BREAD, 0));
        quests.add(q5);
    }

    // ---------------------------------------------------------------------------------------------
    // The dungeon's tables: tile kinds, creature kinds, object kinds, skills,
    // the levels behind the dungeon page's doors. No table of them survives either; these are the
    // plainest ones the fight's rules read. Sprite refs are sheet << 9 | frame.

    /** Tile kinds by Cell2.overlayIndex: 0 void, 1 floor, 2 wall, 3 passage, 4 rubble, 5 exit,
     * 6 water, 7 tree, 8 and 9 doors, 10 gate, 11..15 floors. */
    public static final Overlay[] overlays = new Overlay[16];
    /** Creature kinds by kind id. */
    public static final java.util.HashMap breedById = new java.util.HashMap();
    /** The monsters a level can roll (rarityTier is the weight). */
    public static final ArrayList encounters = new ArrayList();
    /** Object kinds (doors, chests, decoration) by kind id. */
    public static final java.util.HashMap skillsByKey = new java.util.HashMap();
    public static final java.util.HashMap spriteDefs = skillsByKey;
    /** Skills and spells by id. */
    public static final java.util.HashMap skillsById = new java.util.HashMap();
    public static final java.util.HashMap abilities = skillsById;
    /** The levels behind the doors 0..26 of the dungeon page, and the citadel (100). */
    public static final CellBiome[] battleSetups = new CellBiome[101];
    public static final Object[] levelGroups = {"dungeon 1", "dungeon 2", "dungeon 3", "dungeon 4", "dungeon 5",
            "forest 1", "forest 2", "forest 3", "forest 4", "caves", "egypt"};
    public static final DungeonTheme defaultTheme = new DungeonTheme(0xFFC0B090, 0xFF101018, 0xFFFFE0A0);
    public static final DungeonTheme[] themes = {defaultTheme, defaultTheme,
            new DungeonTheme(0xFF90B0C0, 0xFF081018, 0xFFA0C0FF)};
    /** Dungeon stages: level (depth), flag bit (width), the pet rank its flag needs (x), enabled (height). */
    public static final SizeSpec[] stages = {new SizeSpec(5, 0x10000, 1, true), new SizeSpec(10, 0x20000, 2, true),
            new SizeSpec(15, 0x40000, 3, true)};
    public static final int[] kinds = {0, 0, 1};
    public static final int[] rotationAngles = {30, 60, 90};
    public static final int[] cardPoints = {12, 15, 18, 21};
    public static final int[] hintCosts = {5, 9, 12, 15};
    public static final int[] levelRanges = {20, 24, 28, 36};
    public static final int[] palette = {-1, -9256449, -602787, -5335553};
    public static final int[] highlightColors = {-602787, -9256449, -8798389, -5335553, -36238};
    public static final int[] palette3 = {-9256449, -19900, -8798389};
    public static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 128, 256, 2048, 512};
    public static final PairTable bonusTable = new PairTable(new int[]{100, 2, 100, 4, 100, 8, 60, 16, 60, 32});
    // The door tints (Constants' filters; their values did not survive: each is its door colour, see pieceColor).
    public static final PorterDuffColorFilter filterBase = tint(-3092225);
    public static final PorterDuffColorFilter crimsonTint = tint(-10112);
    public static final PorterDuffColorFilter filterWarm = tint(-4980881);
    public static final PorterDuffColorFilter filterMid = tint(-3543451);
    public static final PorterDuffColorFilter filterRed = tint(-928667);
    public static final PorterDuffColorFilter filterDeep = tint(-1401236);
    public static final PorterDuffColorFilter darkTint = tint(-291457);
    public static final PorterDuffColorFilter brownTint = tint(-826030);
    public static final PorterDuffColorFilter filterSilver = tint(-2408920);
    public static final PorterDuffColorFilter filterSilverDeep = tint(-8243487);
    public static final PorterDuffColorFilter filterBronze = tint(-10112);
    public static final PorterDuffColorFilter filterBronzeMid = tint(-670602);
    public static final PorterDuffColorFilter amberTint = tint(-1396628);
    public static final PorterDuffColorFilter filterBlueDeep = tint(-1401236);
    /** Pet bonus flags rolled for tameable beasts of biome 10 (no values survived). */
    public static final PairTable bonusRanges = new PairTable(new int[]{100, 64, 100, 128});

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
    }
    /** The items floor pickups stand for, by pickup index. */
    public static final ArrayList itemTypes = new ArrayList();
    /** Items lying on a floor tile (cell flags & 0x1f), and on a special tile (by its data). */
    public static final ItemRef[] itemRefsA = new ItemRef[32];
    public static final ItemRef[] itemRefsB = new ItemRef[32];
    public static final ItemRef defaultItemRef = new ItemRef(3 << 9, 3 << 9 | 1, false);
    /** Wall decorations by slot (torches, banners). */
    public static final Inventory2[] cursors = new Inventory2[16];
    /** What stands outside the map: a void tile. */
    public static final Cell2 viewConfig = new Cell2(0);
    public static final int[] rankColors = {0xFFFFFFFF, 0xFF60FF60, 0xFF6080FF, 0xFFC060FF, 0xFFFFA030, 0xFFFF4040,
            0xFFFFFF40, 0xFF40FFFF};
    /** Item marks on a map of a facing kind, 8 by 8 around the hero. */
    public static final byte[][] stateMatrixA = new byte[4][64];
    public static final BonusSet.Entry[] pickups = {new BonusSet.Entry(0), new BonusSet.Entry(1), new BonusSet.Entry(2)};
    public static final byte[][] puzzlePatterns = new byte[4][64];
    /** Beast ids of each biome (bestiary order) and the catalog order of creature kinds. */
    public static final int[][] tileLinksA = {{10, 11, 12}, {11, 12, 13}, {12, 13, 14}, {12, 13, 14}};
    public static final int[][] tileLinksB = {{10, 11, 12, 13, 14}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}};
    public static final TextSpan[] abilityItemsA = {new TextSpan(1, 1, 0), new TextSpan(2, 2, 0), new TextSpan(4, 3, 0)};
    public static final TextSpan[] abilityItemsB = {new TextSpan(8, 1, 0), new TextSpan(16, 2, 0)};

    /** A creature kind; sprite ref on sheet 2. */
    private static Breed breed(int kind, int team, int level, Stats stats, int rarity) {
        Breed b = new Breed(kind, 2 << 9 | (kind & 511), stats);
        b.team = team;
        b.level = level;
        b.rarityTier = rarity;
        b.minLevel = 0;
        b.maxLevel = 99;
        breedById.put(kind, b);
        if (rarity > 0) {
            encounters.add(b);
        }
        return b;
    }

    /** An object kind; sprite ref on sheet 4. */
    private static Sprite object(int kind, boolean solid, boolean interactive, boolean lootable) {
        Sprite s = new Sprite(kind, 1, solid, false);
        s.imageId = 4 << 9 | (kind & 511);
        s.visible = true;
        s.interactive = interactive;
        s.lootable = lootable;
        skillsByKey.put(kind, s);
        return s;
    }

    static {
        // walkable, openable, opaque
        boolean[][] tiles = {
                {false, false, true}, {true, false, false}, {false, false, true}, {true, false, false},
                {true, false, false}, {true, false, false}, {false, false, false}, {false, false, true},
                {false, true, false}, {false, true, false}, {false, true, false}, {true, false, false},
                {true, false, false}, {true, false, false}, {true, false, false}, {true, false, false}};
        for (int i = 0; i < overlays.length; i++) {
            Overlay o = overlays[i] = new Overlay(tiles[i][0], tiles[i][1], tiles[i][2]);
            o.setIds(1 << 9 | i, 1 << 9 | (16 + i));
            o.linkable = i == 2 || i == 7;
        }
        for (int i = 0; i < itemRefsA.length; i++) {
            itemRefsA[i] = new ItemRef(3 << 9 | i, 3 << 9 | (32 + i), (i & 1) != 0);
            itemRefsB[i] = new ItemRef(3 << 9 | (64 + i), 3 << 9 | (96 + i), false);
        }
        // The hero (180) and the map's own kinds: the hand-slot members (195..197), the mapper
        // (198), the hero's double (199) and the prototypes (190..193).
        Breed hero = breed(Player.KIND, 1, 1, new Stats(30, 6, 2, 3, 0), 0);
        hero.tameable = false;
        for (int kind : new int[]{190, 191, 192, 193, 195, 196, 197, 198, 199}) {
            breed(kind, 1, 1, new Stats(20, 4, 1, 3, 0), 0);
        }
        breed(10, 2, 1, new Stats(8, 3, 0, 2, 0), 40).tameable = true;
        breed(11, 2, 2, new Stats(14, 4, 1, 2, 0), 30);
        breed(12, 2, 3, new Stats(24, 6, 2, 1, 0), 20);
        breed(13, 2, 4, new Stats(32, 7, 3, 2, 0), 10);
        breed(14, 2, 5, new Stats(45, 9, 4, 2, 0), 5).isBoss = true;
        // decoration, chests (21 and the big one 37), crates, bushes, pots, doors and switches
        object(84, false, false, false);
        object(21, true, true, true);
        object(37, true, true, true);
        object(103, true, true, true);
        object(27, true, true, false);
        object(30, true, true, false);
        object(2, true, true, true);
        object(3, true, true, true);
        object(38, true, true, false);
        object(39, true, true, false);
        object(40, true, true, false);
        object(48, true, true, false);
        object(58, true, true, false);
        skillsById.put(20004, new Ability(20004, 3, 0, 0));
        for (int level = 0; level < 27; level++) {
            CellBiome biome = battleSetups[level] = new CellBiome(level, new BattleSetup(10 + Math.min(level / 6, 4), (600 + level * 60) * 1000));
            biome.theme = themes[Math.min(level / 9, themes.length - 1)];
            biome.isForest = level < 9;
            biome.biomeId = 0;
            // An autonomous run asks one punched card in the guild and the hero's skill 16 (autonomy) at the
            // band's level (isRequirementMet, hasReachedTarget); no source table.
            biome.battleSetup.skillId = 254;
            biome.battleSetup.level = 1 + level / 9;
            // the mental power its entry dialog shows beside the duration (no source table: ten a band)
            biome.battleSetup.text = String.valueOf(10 * biome.battleSetup.level);
        }
        battleSetups[100] = new CellBiome(10, new BattleSetup(14, 1800000));
    }

    /** The creature kind kind (a plain one is made for a kind the table lacks). */
    public static Breed findReward(int kind) {
        Breed b = (Breed) breedById.get(kind);
        return b != null ? b : breed(kind, 2, 1, new Stats(10, 3, 1, 2, 0), 0);
    }

    public static Breed getBreed(int kind) {
        return findReward(kind);
    }

    /** A badge's kind as drawn: its type as is. */
    public static int classify(int type) {
        return type;
    }

    /** What a monster of kind leaves on level: a coin now and then, more on deeper levels. */
    public static int rewardFor(int level, int kind) {
        return kind >= 10 && kind <= 14 ? BoardState.ITEM_COIN : 0;
    }

    public static String levelName(int level, int mode) {
        return String.valueOf(level + 1);
    }

    public static int getLineCount(int level) {
        return 9;
    }

    /** The pets' stat base at level 1 (BuildingRef.updateDerived interpolates from it). */
    public static final Stats zoneA = new Stats(5, 1, 0, 1, 0);
    /** The pet ratings' range (PetListAdapter): base stats at zoneB give 1 star, at zoneC 5. */
    public static final Stats zoneB = new Stats(10, 2, 0, 1, 0);
    public static final Stats zoneC = new Stats(120, 30, 20, 5, 10);

    /**
     * Teams: 1 is the hero's side, 0 the level's own creatures, 2 the ones set free or summoned
     * on the way. Only the hero's side and the others fight each other.
     */
    public static boolean areHostile(int teamA, int teamB) {
        return teamA != teamB && (teamA == 1 || teamB == 1);
    }

    /** The band of a level (three levels each), the dungeon building's stage its door needs. */
    public static int getSlot(int level) {
        return level / 3;
    }

    // The door tables and rules of the given code's Constants, moved here: one class for the dungeon tables.
    /**
     * Returns 0 when no override applies. The n2 == 621 check runs first, so none of the later
     * rules apply to that id.
     */
    public static int getOverrideId(final int n, final int n2) {
        if (n2 == 621) {
            // An n of -1, or an item 23..25 whose unit is already completed, gets 306. Any other n
            // gets 0.
            if (n != -1) {
                if (!IntUtils.isAnyOf3(n, 23, 24, 25)) {
                    return 0;
                }
                if (isLockedItem(n)) {
                    final Game2 game = Game2.instance;
                    // A locked item gives 305 while fewer than two 305 items are held. For item 25
                    // that stops once step 0 of unit 75 is done. Otherwise it gives 288.
                    if (game.getItemCount(305) < 2 && (n != 25 || !game.getUnitById(75).isStepDone(0))) {
                        return 305;
                    }
                    return 288;
                }
            }
            return 306;
        }
        if (IntUtils.isAnyOf6(n2, 267, 413, 257, 335, 381, 432) && Game2.instance.getUnitById(23).isActive()) {
            return 177;
        }
        if (IntUtils.isAnyOf2(n2, 314, 387) && Game2.instance.getUnitById(36).isCompleted()) {
            return 214;
        }
        if (n2 == 625 && Game2.instance.getUnitById(71).isActive()) {
            return 315;
        }
        if (n2 == 394) {
            return 260;
        }
        if (n2 == 626) {
            return 314;
        }
        return 0;
    }
    /**
     * Groups 0..4 cover three levels each. Levels 15..18 each get their own group, 5..8. For
     * example, 16 gives 6, 20 gives 9 and 24 gives 10.
     */
    public static int getLevelGroup(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return 10;
        }
        if (n >= 19) {
            return 9;
        }
        if (n >= 15) {
            return n - 10;
        }
        return n / 3;
    }
    /**
     * An n2 of 3 always forces the band's second color. Level 100 and out-of-range levels get -1,
     * which is opaque white.
     */
    public static int pieceColor(final int n, final int n2) {
        if (n == 100) {
            return -1;
        }
        if (n >= 27) {
            return -1;
        }
        if (n >= 23) {
            if (n2 == 3) {
                return -670602;
            }
            final int n3 = n - 23;
            if (n3 == 0) {
                return -10112;
            }
            if (n3 == 1) {
                return -670602;
            }
            if (n3 == 2) {
                return -1396628;
            }
            return -1401236;
        }
        else if (n >= 19) {
            if (n2 == 3) {
                return -826030;
            }
            final int n4 = n - 19;
            if (n4 == 0) {
                return -291457;
            }
            if (n4 == 1) {
                return -826030;
            }
            if (n4 == 2) {
                return -2408920;
            }
            return -8243487;
        }
        else if (n >= 15) {
            if (n2 == 3) {
                return -3543451;
            }
            final int n5 = n - 15;
            if (n5 == 0) {
                return -4980881;
            }
            if (n5 == 1) {
                return -3543451;
            }
            if (n5 == 2) {
                return -928667;
            }
            return -1401236;
        }
        else {
            // Negative n also lands here. Java's remainder is then negative, so -1 gets the third
            // color, -10112.
            if (n2 == 3) {
                return -3092225;
            }
            final int n6 = n % 3;
            if (n6 == 0) {
                return -1;
            }
            if (n6 == 1) {
                return -3092225;
            }
            return -10112;
        }
    }
    /**
     * A null result means no tint. In the cave and Egypt bands, n2 values 1 and 3 both force the
     * second filter. Lower bands only do so for 3.
     */
    public static PorterDuffColorFilter pieceFilter(final int n, final int n2) {
        if (n == 100) {
            return null;
        }
        if (n >= 27) {
            return null;
        }
        if (n >= 23) {
            final PorterDuffColorFilter filterBronzeMid = GameTables.filterBronzeMid;
            if (n2 == 1 || n2 == 3) {
                return filterBronzeMid;
            }
            final int n3 = n - 23;
            if (n3 == 0) {
                return GameTables.filterBronze;
            }
            if (n3 == 1) {
                return filterBronzeMid;
            }
            if (n3 == 2) {
                return GameTables.amberTint;
            }
            return GameTables.filterBlueDeep;
        }
        else if (n >= 19) {
            final PorterDuffColorFilter brownTint = GameTables.brownTint;
            if (n2 == 1 || n2 == 3) {
                return brownTint;
            }
            final int n4 = n - 19;
            if (n4 == 0) {
                return GameTables.darkTint;
            }
            if (n4 == 1) {
                return brownTint;
            }
            if (n4 == 2) {
                return GameTables.filterSilver;
            }
            return GameTables.filterSilverDeep;
        }
        else {
            if (n >= 15) {
                final PorterDuffColorFilter filterMid = GameTables.filterMid;
                if (n2 == 3) {
                    return filterMid;
                }
                final int n5 = n - 15;
                if (n5 == 0) {
                    return GameTables.filterWarm;
                }
                if (n5 == 1) {
                    return filterMid;
                }
                if (n5 == 2) {
                    return GameTables.filterRed;
                }
                return GameTables.filterDeep;
            }
            else {
                final PorterDuffColorFilter filterBase = GameTables.filterBase;
                if (n2 == 3) {
                    return filterBase;
                }
                final int n6 = n % 3;
                if (n6 == 0) {
                    return null;
                }
                if (n6 == 1) {
                    return filterBase;
                }
                return GameTables.crimsonTint;
            }
        }
    }
    /**
     * Returns a drawable resource id. Buried takes priority over locked, and levels 27 and up
     * ignore the locked flag.
     */
    public static int backgroundIcon(final int n, final boolean b, final boolean b2) {
        if (b2) {
            return R.drawable.itm_dungeon_buried;
        }
        if (n >= 27) {
            return R.drawable.itm_dungeon;
        }
        if (n >= 23) {
            if (b) {
                return R.drawable.itm_egypt_locked;
            }
            return R.drawable.itm_egypt;
        }
        else if (n >= 19) {
            if (b) {
                return R.drawable.itm_cave_locked;
            }
            if (n == 22) {
                return R.drawable.itm_cave_rail;
            }
            return R.drawable.itm_cave;
        }
        else if (isMidGroupA(n)) {
            if (b) {
                return R.drawable.itm_forest_locked;
            }
            return R.drawable.itm_forest;
        }
        else {
            if (b) {
                return R.drawable.itm_dungeon_locked;
            }
            return R.drawable.itm_dungeon;
        }
    }
    // Short level label: a group number, optionally followed by a letter for the index within the group
    public static String getLabel(final int n, final int n2) {
        if (n == 100) {
            return "CL";
        }
        if (n >= 23) {
            if (n2 == 0) {
                return "E" + (char)(n + 42);
            }
            return "E";
        }
        else {
            int n3;
            int n4;
            if (n >= 19) {
                n4 = n - 19;
                n3 = 5;
            }
            else if (n >= 15) {
                if (n2 == 3) {
                    return "F";
                }
                return "F" + (n - 14);
            }
            else {
                n3 = n / 3;
                n4 = n % 3;
            }
            final String value = String.valueOf(n3 + 1);
            if (n2 == 0) {
                return StringHelper.newBuilder(value).append((char)(n4 + 65)).toString();
            }
            return value;
        }
    }
    public static int getIndexInGroup(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return n - 23;
        }
        if (n >= 19) {
            return n - 19;
        }
        if (n >= 15) {
            return n - 15;
        }
        return n % 3;
    }
    
    /**
     * Forest levels report a size of 4, even though getGroup puts each of them in its own group.
     */
    public static int getGroupSize(final int n) {
        if (n < 0 || n >= 27) {
            return 1;
        }
        if (n >= 23) {
            return 4;
        }
        if (n >= 19) {
            return 4;
        }
        if (n >= 15) {
            return 4;
        }
        return 3;
    }
    
    /**
     * Example values: 15..18 give 1..4, every cave level gives 5 and every Egypt level gives 4.
     */
    public static int getIndexInPool(final int n) {
        if (n < 0 || n >= 27) {
            return 0;
        }
        if (n >= 23) {
            return 4;
        }
        if (n >= 19) {
            return 5;
        }
        if (n >= 15) {
            return n - 14;
        }
        return n / 3;
    }
    /**
     * Returns the seq of the first stage with a matching id, or 1 when no stage matches.
     */
    public static int getStageLevel(final int n) {
        for (final SizeSpec stageInfo : GameTables.stages) {
            if (stageInfo.width == n) {
                return stageInfo.depth;
            }
        }
        return 1;
    }
    /**
     * An out-of-range n throws. A setup with no requirement counts as not met.
     */
    public static boolean isRequirementMet(final int n) {
        final BattleSetup requirement = GameTables.battleSetups[n].battleSetup;
        return requirement != null && Game2.instance.inventory.getCount(requirement.skillId) > 0;
    }
    
    public static boolean hasReachedTarget(final int n, final FamiliarGroup groupedItem) {
        if (groupedItem != null) {
            final BattleSetup requirement = GameTables.battleSetups[n].battleSetup;
            // Stat slot 16 is the progress compared against the requirement amount. A null group
            // or a null requirement gives false.
            if (requirement != null && groupedItem.attributes[16] >= requirement.level) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Items 23, 24 and 25 stay locked until units 73, 74 and 75 are completed. All other items are
     * never locked.
     */
    public static boolean isLockedItem(final int n) {
        return (n == 23 && !Game2.instance.getUnitById(73).isCompleted()) || (n == 24 && !Game2.instance.getUnitById(74).isCompleted()) || (n == 25 && !Game2.instance.getUnitById(75).isCompleted());
    }
    /**
     * True only for the unordered pair {1, 2}, so (2, 1) also matches.
     */
    public static boolean isOneAndTwo(final int n, final int n2) {
        if (n == n2) {
            return false;
        }
        int n3;
        int n4;
        if (n > n2) {
            n3 = n2;
            n4 = n;
        }
        else {
            n3 = n;
            n4 = n2;
        }
        return n3 == 1 && n4 == 2;
    }
    // Both points lie within a square of the given radius; a positive cut trims its corners
    public static boolean isWithinRadius(final int n, final int n2, final Util.Point point, final Util.Point point2) {
        final int abs = Math.abs(point.x - point2.x);
        final int abs2 = Math.abs(point.y - point2.y);
        boolean b = false;
        if (abs <= n) {
            b = false;
            if (abs2 <= n) {
                // For example, with n = 2 and n2 = 1 the limit is 4. The offset (2, 1) passes with
                // a sum of 3, but the corner (2, 2) is cut with a sum of 4.
                final int n3 = 1 + n * 2 - n2;
                b = true;
                if (n2 > 0) {
                    b = (abs + abs2 < n3);
                }
            }
        }
        return b;
    }
    /**
     * The band checks here match the thresholds used by the lookups above.
     */
    public static boolean isMidGroupB(final int n) {
        return n >= 19 && n < 23;
    }
    
    public static boolean isMidGroupC(final int n) {
        return n >= 23 && n < 27;
    }
    
    public static boolean isMidGroupA(final int n) {
        return n >= 15 && n < 19;
    }

    /** The bestiary of a door's level: 0 dungeon, 1 forest, 2 caves, 3 Egypt (GameTables.tileLinksA). */
    public static int getBiomeIndex(int level) {
        return level >= 23 && level < 27 ? 3 : isMidGroupB(level) ? 2 : isMidGroupA(level) ? 1 : 0;
    }

    public static int getTier(int level) {
        return getBiomeIndex(level);
    }

}
