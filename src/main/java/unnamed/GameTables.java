package unnamed;

import com.mimeno.jcross.R;

import java.util.ArrayList;

/**
 * The guild's game data: the items, the buildings with their levels, upgrades and recipes, the
 * skills and the quests. No table of them survives in the code, so these are the plainest ones
 * the rules accept: every item and building id the code names exists, each building costs coins,
 * wood and stone per level, and production turns resources into goods over time.
 */
public final class GameTables {

    /** Stands for a quest id that is not in the table: never unlocked, started or done. */
    public static final Quest NO_QUEST = new Quest(0, 0, 0, 0, "");

    private GameTables() {
    }

    private static Item2 item(int id, int category, int nameRes, int iconRes) {
        Item2 item = new Item2(id, category, 0, 0, nameRes, 0, iconRes);
        BoardState.itemsById.put(id, item);
        BoardState.allItems.add(item);
        return item;
    }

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
        list[0] = new Building(0, true, 0, 0, 0, 0, 0);
        list[0].disabled = true;
        for (int type = 1; type < names.length; type++) {
            // a grid of places on the map, six to a row
            list[type] = building(type, names[type], R.drawable.itm_saw, 120 + (type - 1) % 6 * 180, 160 + (type - 1) / 6 * 170);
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

    /** The guild skills, the classes and the projects. */
    static void createSkills(Booster[] skills, Booster[] classes, Booster[] projects) {
        int[] skillNames = {R.string.skl_trade, R.string.skl_building, R.string.skl_farming, R.string.skl_crafting,
                R.string.skl_sailing, R.string.skl_leadership};
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Booster(i, skillNames[i % skillNames.length], 0, 5);
        }
        int[] classNames = {R.string.cls_merchant, R.string.cls_builder, R.string.cls_explorer, R.string.cls_scholar};
        for (int i = 0; i < classes.length; i++) {
            classes[i] = new Booster(i, classNames[i], 0, 1);
            classes[i].classIndex = i;
        }
        for (int i = 0; i < projects.length; i++) {
            projects[i] = new Booster(i, R.string.project, 0, 10);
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
}
