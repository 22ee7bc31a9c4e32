/*
 * Holds integer constants in one place so other code can refer to them by field name. Five fields
 * carry fixed literal values and are not final. The rest are final copies of layout resource ids
 * from the generated R class.
 */
package com.mimeno.jcross;

/**
 * Abstract with only static members, so it is used through its fields and cannot be instantiated
 * directly.
 */
public abstract class LayoutIds{
	/**
	 * These five are not final, so any code can reassign them at runtime, and later readers see
	 * the new value.
	 */
	public static int attrIdOne = 2130903043;
	public static int attrIdTwo = 2130903044;	
	public static int attrIdThree  = 2130903047;	
	public static int attrIdFour  = 2130903057;
	public static int attrIdFive  = 2130903059;

	/**
	 * Each value is read from R.layout when the class initializes, so renaming or removing a
	 * layout resource breaks compilation here.
	 */
	public static final int achievementDialog = R.layout.achievement_dialog;
	public static final int achievementRow = R.layout.achievement_row;
	public static final int airshipSection = R.layout.airship_section;
	public static final int bottomDialog = R.layout.bottom_dialog;
	public static final int buildingRow = R.layout.building_row;
	public static final int buildingSection = R.layout.building_section;
	public static final int caravanSection = R.layout.caravan_section;
	public static final int cityDialog = R.layout.city_dialog;
	public static final int cityRow = R.layout.city_row;
	public static final int dialogButton = R.layout.dialog_button;
	public static final int dialogImageButton = R.layout.dialog_image_button;
	public static final int dialogLayout = R.layout.dialog_layout;
	public static final int dirPickerDialog = R.layout.dir_picker_dialog;
	public static final int dirPickerItem = R.layout.dir_picker_item;
	public static final int extraPanel = R.layout.extra_panel;
	public static final int guildConflictDialog = R.layout.guild_conflict_dialog;
	/**
	 * Unlike its neighbours, this field keeps the underscore name, so callers must use
	 * import_dialog exactly.
	 */
	public static final int import_dialog = R.layout.import_dialog;
	public static final int listDialog = R.layout.list_dialog;
	public static final int loadingDialog = R.layout.loading_dialog;
	public static final int popupDialog = R.layout.popup_dialog;
	public static final int prefItem = R.layout.pref_item;
	public static final int prefsActivity = R.layout.prefs_activity;
	public static final int radioItem = R.layout.radio_item;
	public static final int resourceRow = R.layout.resource_row;
	public static final int shareDialog = R.layout.share_dialog;
	public static final int statsDialog = R.layout.stats_dialog;
	public static final int trainRow = R.layout.train_row;
	public static final int trainSection = R.layout.train_section;
	public static final int vipDialog = R.layout.vip_dialog;
}
