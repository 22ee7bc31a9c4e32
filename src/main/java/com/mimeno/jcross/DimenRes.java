/*
 * Exposes the app's dimension resource ids as constants of one abstract holder, so layout code
 * names a size through DimenRes instead of R.dimen. Each value is the id of a dimension, not a
 * size in pixels.
 */
package com.mimeno.jcross;

/**
 * Dimension resource ids read through this holder.
 */
public abstract class DimenRes {
    /**
     * These are resource ids; a caller still has to resolve one through Resources, for example
     * with getDimensionPixelSize, to get a pixel value that follows the device density and
     * configuration.
     */
    public static final int DIMEN_INSET = R.dimen.DIMEN_INSET;
    public static final int S = R.dimen.S;
    public static final int blockSpacing = R.dimen.blockSpacing;
    public static final int block_margin = R.dimen.block_margin;
    public static final int door_width = R.dimen.door_width;
    public static final int equip_slot_size = R.dimen.equip_slot_size;
    public static final int founding_margin = R.dimen.founding_margin;
    public static final int gridItemHeight = R.dimen.gridItemHeight;
    public static final int gridItemIconSize = R.dimen.gridItemIconSize;
    public static final int gridItemWidth = R.dimen.gridItemWidth;
    public static final int group_header_height = R.dimen.group_header_height;
    public static final int guild_dialog_size = R.dimen.guild_dialog_size;
    public static final int header3_height = R.dimen.header3_height;
    /**
     * The portrait and landscape header heights are separate ids; nothing here picks between them,
     * so the caller chooses by orientation.
     */
    public static final int header3_height_landscape = R.dimen.header3_height_landscape;
    public static final int hud_size = R.dimen.hud_size;
    public static final int iconPadding = R.dimen.iconPadding;
    public static final int iconSize = R.dimen.iconSize;
    public static final int iconSizeLarge = R.dimen.iconSizeLarge;
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int largeIconSize = R.dimen.largeIconSize;
    public static final int legend_text_size = R.dimen.legend_text_size;
    public static final int lootColMinWidth = R.dimen.lootColMinWidth;
    public static final int lootColSpace = R.dimen.lootColSpace;
    public static final int lootParentPadding = R.dimen.lootParentPadding;
    public static final int popup_icon_size = R.dimen.popup_icon_size;
    public static final int quest_dialog_width = R.dimen.quest_dialog_width;
    public static final int quest_item_spacing = R.dimen.quest_item_spacing;
    /**
     * Similar names below, such as toolbarItemWidth and toolbar_item_width, point to distinct
     * R.dimen entries rather than being aliases, so changing one resource does not change the
     * other.
     */
    public static final int quickbar_width = R.dimen.quickbar_width;
    public static final int rowHeight = R.dimen.rowHeight;
    public static final int rowPadding = R.dimen.rowPadding;
    public static final int row_spacing = R.dimen.row_spacing;
    public static final int sidebar_width = R.dimen.sidebar_width;
    public static final int tip_icon_size = R.dimen.tip_icon_size;
    public static final int toolbarButtonPadding = R.dimen.toolbarButtonPadding;
    public static final int toolbarButtonWidth = R.dimen.toolbarButtonWidth;
    public static final int toolbarItemWidth = R.dimen.toolbarItemWidth;
    public static final int toolbar_item_height = R.dimen.toolbar_item_height;
    public static final int toolbar_item_size = R.dimen.toolbar_item_size;
    public static final int toolbar_item_width = R.dimen.toolbar_item_width;
}
