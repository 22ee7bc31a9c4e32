/*
 * Describes a craftable artifact item and builds its rich-text tooltip. buildDescription starts
 * with an artifact or craftifact title, and then, depending on its flags, either stops, adds a
 * treasure line, or adds an effect text chosen by the bonus fields and itemType, followed by a
 * usage-frequency note. Completion and usability are read from a bit on the shared Game2 instance
 * keyed by itemType, so they change as soon as that bit changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class ItemDescription {

	public final int itemId;
	/**
	 * Selects the effect text and also serves as the bit index checked on Game2.instance.
	 */
	public final int itemType;
	/**
	 * Must be non-null and report available for isUsable to return true.
	 */
	public BuildingProduct requirement;
	/**
	 * Passed on to the text helpers; for type 37 the first entry is an item id looked up in
	 * Game2.activeItemsById.
	 */
	public int[] effectValues;
	public boolean crafted;
	public int[] productionIds;
	public int descriptionRes;
	/**
	 * Shown in bold for types 31, 33, 27, 38 and 37; types 33, 27 and 38 show at least 1, and type
	 * 37 shows it only when it is above 1.
	 */
	public int countValue;
	/**
	 * A positive chanceBonus wins over lootBonus and over every itemType branch.
	 */
	public int chanceBonus;
	public int lootBonus;
	public boolean lootFlag;
	public int level;

	public ItemDescription(int itemId, int itemType) {
		this.itemId = itemId;
		this.itemType = itemType;
	}

	/**
	 * The order of the flag checks matters. typePresent with itemMap gives the bare title. No type
	 * with gemDesc adds the treasure line. No type without gemDesc also returns just the title,
	 * because the effect block requires typePresent.
	 */
	public final SpannableStringBuilder buildDescription(Context context, Item2 item, boolean gemDesc, boolean typePresent, boolean itemMap) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(context.getString(crafted ? R.string.craftifact : R.string.artifact));
		if (typePresent && itemMap) {
			return sb;
		}
		if (!typePresent && gemDesc) {
			sb.append("\n").append(context.getString(R.string.itm_treasure_desc));
			return sb;
		}
		if (typePresent) {
			// Only the first matching branch adds an effect. descriptionRes is the last fallback,
			// so a type with no branch, no productionIds and a zero descriptionRes gets no effect
			// line.
			if (chanceBonus > 0) {
				Game2.appendLine(context, sb, 0, R.string.extra_drop_chance, true, chanceBonus, effectValues, true, true, false, false, false);
			} else if (lootBonus > 0) {
				Game2.appendLine(context, sb, 0, R.string.extra_loot_on_expedition, true, lootBonus, effectValues, true, true, true, lootFlag, false);
			} else if (itemType == 32) {
				Game2.appendDetailed(context, sb, R.string.cauldron, "", true, 20, effectValues, true, true, false, true, false);
			} else if (itemType == 9) {
				Game2.appendGreen(context, sb, MathUtil2.appendString(R.string.experience, context, new StringBuilder().append(context.getString(R.string.cauldron)).append(UApp.separator(true)).append("+10% ")), true);
			} else if (itemType == 15) {
				Game2.appendLine(context, sb, R.string.ship, R.string.extra_ship_rare_events, true, 25, null, true, true, true, false, false);
			} else if (itemType == 17) {
				Game2.appendLine(context, sb, R.string.ship, R.string.extra_drop_chance, true, 25, effectValues, true, true, false, false, false);
			} else if (itemType == 16) {
				Game2.appendLine(context, sb, R.string.ship, R.string.has_chance_to_find, false, 0, effectValues, true, true, false, false, false);
			} else if (itemType == 14 || itemType == 22) {
				Game2.appendGreen(context, sb, MathUtil2.appendString(R.string.experience, context, new StringBuilder("+10% ")), true);
			} else if (itemType == 30) {
				Game2.appendCapacityInfo(context, sb, true, true, 250, 1, 9, false);
			} else if (itemType == 0 || itemType == 24) {
				// Type 24 raises capacity by 50 and type 0 by 30.
				Game2.appendGreen(context, sb, BoardState.fill(context.getString(R.string.increases_capacity), String.valueOf(itemType == 24 ? 50 : 30)), true);
			} else if (itemType == 10) {
				Game2.appendGreen(context, sb, BoardState.fill(context.getString(R.string.NN_hint_per_puzzle), "+1"), true);
			} else if (itemType == 23) {
				Game2.appendGreen(context, sb, BoardState.fill(context.getString(R.string.provides_guards_d), String.valueOf(12)), true);
			} else if (itemType == 29 || itemType == 25 || itemType == 26 || itemType == 28) {
				float scale = context.getResources().getDisplayMetrics().density;
				if (itemType == 29 || itemType == 25 || itemType == 26) {
					// Amounts and icons pair up: 29 gives +5 with the HP icon, 25 gives +120 with
					// the MP icon, and 26 gives +5 with the hero level icon.
					Game2.appendGreen(context, sb, "+" + (itemType == 29 ? 5 : itemType == 25 ? 120 : 5) + " " + context.getString(R.string.short_max), true);
					int resId = itemType == 29 ? R.drawable.itm_hp_on :
							itemType == 25 ? R.drawable.itm_mp_on : R.drawable.itm_lvl_hero;
					Game2.appendPaddedIcon(context, sb, resId);
				} else if (itemType == 28) {
					Game2.appendLine(context, sb, 0, R.string.critical_strike_chance_s, true, 5, null, true, true, true, false, false);
				}
				sb.append("\n");
				// All four hero item types end with the heroes icon on its own line.
				SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_heroes, (int) context.getResources().getDimension(R.dimen.guild_itm_small), 0);
			} else if (itemType == 34) {
				// Type 34 reuses the effect text of item 126 and ignores the item argument, while
				// type 39 uses the given item, which must then be non-null.
				Game2.appendGreen(context, sb, ((Item2) Game2.activeItemsById.get(126)).buildEffectText(context), true);
			} else if (itemType == 39) {
				Game2.appendGreen(context, sb, item.buildEffectText(context), true);
			} else if (itemType == 36) {
				Game2.appendGreen(context, sb, MathUtil2.appendString(R.string.round_to_nearest_integer, context, new StringBuilder(StringUtil.concat(BoardState.fill(context.getString(R.string.increases_mp_s), String.valueOf(10)), "\n"))), true);
				sb.append("\n");
				Game2.appendSmallIcon(context, sb, R.drawable.itm_mp_on);
			} else if (CommonUtils.equalsAny(itemType, 33, 27, 38)) {
				Game2.appendLine(context, sb, R.string.guild, R.string.every_day_finds, false, 0, effectValues, true, true, false, false, false);
				SpanTextUtils.appendBoldText(sb, String.valueOf(Math.max(countValue, 1)));
			} else if (itemType == 31) {
				Game2.appendGreen(context, sb, context.getString(R.string.ship) + UApp.separator(true) + context.getString(R.string.makes_available) + "\n" + context.getString(R.string.city_NewYork), true);
				Game2.appendLine(context, sb, 0, 0, false, 0, effectValues, false, false, false, false, false);
				SpanTextUtils.appendBoldText(sb, String.valueOf(countValue));
			} else if (itemType == 37) {
				Game2.appendGreen(context, sb, BoardState.fill(context.getString(R.string.area_of_effect_s), ""), true);
				Game2.appendGreen(context, sb, context.getString(R.string.damage_depends_on_hero), true);
				sb.append("\n");
				// The sortOrder of the looked-up item is passed as the drawable for the icon,
				// which is dimmed by Game2.dimFilter unless this type's bit is set.
				int idx = ((Item2) Game2.activeItemsById.get(effectValues[0])).sortOrder;
				PorterDuffColorFilter cf = Game2.instance.isBitSet(itemType) ? null : Game2.dimFilter;
				float scale = context.getResources().getDisplayMetrics().density;
				SpanTextUtils.appendFilteredDrawable(context, sb, idx, (int) context.getResources().getDimension(R.dimen.guild_itm_smaller), (int) (2f * scale), cf);
				if (countValue > 1) {
					SpanTextUtils.appendBoldText(sb, String.valueOf(countValue));
				}
				sb.append("\n");
				Game2.appendPaddedIcon(context, sb, R.drawable.itm_dungeon);
				sb.append(" ");
				SpanTextUtils.appendSmallText(sb, context.getString(R.string.used_in_dungeon));
			} else if (productionIds != null) {
				// The first building decides between travel-time and production-time wording, and
				// the text then lists every building name separated by the comma string. For ids
				// {3, 7} it reads the reduction line, a line break, the name of building 3, a
				// comma and the name of building 7.
				Building building = Game2.instance.allies[productionIds[0]];
				String usage = BoardState.fill(context.getString(building.hasUpgrade ? R.string.reduces_travel_time : R.string.reduces_production_time), String.valueOf(5)) + UApp.separator(false) + "\n";
				for (int i = 0; i < productionIds.length; i++) {
					building = Game2.instance.allies[productionIds[i]];
					if (i > 0) usage = MathUtil2.appendString(R.string.comma, context, new StringBuilder(usage));
					usage = new StringBuilder(usage).append(building.describeName(context, true)).toString();
				}
				Game2.appendGreen(context, sb, usage, true);
			} else if (descriptionRes != 0) {
				Game2.appendGreen(context, sb, context.getString(descriptionRes), true);
			}
			// This note follows whichever effect branch ran, so types 34 and 39 get both their
			// effect and the once-a-day line.
			if (itemType == 19) {
				sb.append("\n");
				Game2.appendGreen(context, sb, context.getString(R.string.can_be_used_once_per_puzzle), false);
			} else if (CommonUtils.equalsAny(itemType, 18, 34, 39)) {
				sb.append("\n");
				Game2.appendGreen(context, sb, context.getString(R.string.can_be_used_once_a_day), false);
			}
		}
		return sb;
	}

	/**
	 * An item is usable when a requirement exists, that requirement reports available for a null
	 * argument, and the item's bit is not yet set, so a made item is never usable.
	 */
	public final boolean isUsable() {
		return requirement != null &&
				requirement.isAvailable(null) &&
				!Game2.instance.isBitSet(itemType);
	}

	/** The craftifact is made (its bit is set). */
	public final boolean isComplete() {
		return Game2.instance.isBitSet(itemType);
	}

	/** Not made yet: texts show a question mark instead of it. */
	public final boolean isEnabled() {
		return !isComplete();
	}

	/**
	 * Stores the varargs array itself, so an array passed explicitly stays shared with the caller.
	 */
	public final void setEffects(int... effectValues) {
		this.effectValues = effectValues;
	}
}
