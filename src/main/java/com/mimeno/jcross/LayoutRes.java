/*
 * Exposes the app's layout resource ids as constants of one abstract holder, so screens and
 * dialogs inflate layouts through LayoutRes instead of R.layout. Each constant holds the id of one
 * layout file, assigned when the class is initialised.
 */
package com.mimeno.jcross;

/**
 * Layout resource ids read through this holder.
 */
public abstract class LayoutRes {
    /**
     * The constant names do not always match the layout file names (DUNGEON is R.layout.dungeon,
     * countLabel is R.layout.count_label), so to find the file behind a constant, search for the
     * resource name on the right side.
     */
    public static final int DUNGEON = R.layout.dungeon;
    public static final int E0 = R.layout.e0;
    public static final int ITEM_TIP = R.layout.item_tip;
    public static final int NOTIFY_BAR = R.layout.notify_bar;
    public static final int actionTip = R.layout.action_tip;
    public static final int airshipPanel = R.layout.airship_panel;
    public static final int bld_buff_popup = R.layout.bld_buff_popup;
    public static final int buildingDialog = R.layout.building_dialog;
    public static final int caravanPanel = R.layout.caravan_panel;
    public static final int carrierUnlockItem = R.layout.carrier_unlock_item;
    public static final int cauldronPage = R.layout.cauldron_page;
    public static final int cityRow = R.layout.city_row;
    public static final int class_row = R.layout.class_row;
    public static final int confirm_dlg = R.layout.confirm_dlg;
    public static final int countLabel = R.layout.count_label;
    public static final int craftDialog = R.layout.craft_dialog;
    /**
     * dialogLayout, listDlg, list_dialog and yesNoDlg are separate layout files; code inflating
     * one of them gets only that file's views, so a view lookup that works with one of them may
     * find nothing in another.
     */
    public static final int dialogLayout = R.layout.dialog_layout;
    public static final int dlg_amount = R.layout.dlg_amount;
    public static final int dlg_dungeon_door = R.layout.dlg_dungeon_door;
    /**
     * The hero picker's list row, its header and the dialog itself are three separate layouts, so
     * each one is inflated on its own.
     */
    public static final int dlg_pick_hero = R.layout.dlg_pick_hero;
    public static final int dlg_pick_hero_header = R.layout.dlg_pick_hero_header;
    public static final int dlg_prod_item = R.layout.dlg_prod_item;
    public static final int dungeon_info = R.layout.dungeon_info;
    public static final int dungeon_message = R.layout.dungeon_message;
    public static final int dungeon_quest = R.layout.dungeon_quest;
    public static final int founding_row = R.layout.founding_row;
    public static final int guildDlgLoot = R.layout.guild_dlg_loot;
    public static final int guild_expedition_dlg = R.layout.guild_expedition_dlg;
    public static final int guild_expedition_page = R.layout.guild_expedition_page;
    public static final int guild_info_dialog = R.layout.guild_info_dialog;
    public static final int guild_page_dungeon = R.layout.guild_page_dungeon;
    public static final int heroSkillItem = R.layout.hero_skill_item;
    public static final int infoBlock = R.layout.info_block;
    public static final int item_dungeon_door = R.layout.item_dungeon_door;
    public static final int item_grid_guild_row = R.layout.item_grid_guild_row;
    public static final int item_pick_hero = R.layout.item_pick_hero;
    public static final int layout_guild = R.layout.layout_guild;
    public static final int listDlg = R.layout.list_dlg;
    public static final int list_dialog = R.layout.list_dialog;
    public static final int project_row = R.layout.project_row;
    public static final int questPageLayout = R.layout.quest_page_layout;
    public static final int quest_collect_dialog = R.layout.quest_collect_dialog;
    public static final int quest_item = R.layout.quest_item;
    public static final int recipePanel = R.layout.recipe_panel;
    public static final int resourceRow = R.layout.resource_row;
    public static final int shipPanel = R.layout.ship_panel;
    public static final int shipTaskRow = R.layout.ship_task_row;
    public static final int shopPage = R.layout.shop_page;
    public static final int skill_row = R.layout.skill_row;
    public static final int t0 = R.layout.t0;
    public static final int techItem = R.layout.tech_item;
    public static final int yesNoDlg = R.layout.yes_no_dlg;
}
