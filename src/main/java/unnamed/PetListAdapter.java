/*
 * Adapts a list of pets to rows of a list view. A non-null pets list is the only data source;
 * otherwise rows come from the familiar group's companions and then, unless excludeInventory is
 * set, from the board's graveyard. The constructor preloads sprites for those same sources.
 * getView recycles rows, finds the row's pet and section, refreshes its derived stats, then fills
 * the level circle, ratings and stat text. It also shows or hides each action widget according to
 * the flags set through setMode. Every clickable widget gets the row's pet as its tag and one of
 * the shared listeners below, each built with this adapter and its own integer code.
 */
package unnamed;

import com.mimeno.util.Spanut;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.RatingBar;

import java.util.ArrayList;

public final class PetListAdapter extends BaseAdapter
{
	public final CorrectListView listView;
	public final BaseActivity context;
	public final GuildScreen drawHelper;
	public final BuildingIcons spriteLoader;
	public final LayoutInflater inflater;
	/**
	 * Tint given once to each rating bar of a newly inflated row; SRC_ATOP recolors only the
	 * pixels the bar already draws and keeps their alpha.
	 */
	public final PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(0xffb39548, PorterDuff.Mode.SRC_ATOP);
	
	/**
	 * When non-null, every row reads from this list and counts as inventory, so the familiar,
	 * sell, abilities and rename widgets stay hidden.
	 */
	public final ArrayList pets;
	public final FamiliarGroup familiarGroup;
	/**
	 * With pets null and this set, only companions are listed. Sell, abilities, rename and
	 * familiar buttons are hidden, while the heal widget requires this flag.
	 */
	public final boolean excludeInventory;
	public final boolean hideHeaders;
	public final Dialog dialog;
	public final LimitedLinearLayout container;
	/**
	 * Either mode turns off interactionMode in getView, which hides the food, heal,
	 * promotion-requirement and rename widgets.
	 */
	public boolean sellMode, morphMode;
	public String namePrefix;
	/**
	 * When the trimmed prefix is four or more characters, getView squeezes it to 90% width so it
	 * fits beside the number.
	 */
	public final boolean shortLabel; 
	public final Runnable onUpdate;
	
	/**
	 * Cleared by setMode. In morph mode, a non-null selection shows the abilities button only on
	 * that pet's row and the appearance button on every other row.
	 */
	public BuildingRef selectedPet;

	public PetListAdapter(BaseActivity context, GuildScreen drawHelper, CorrectListView listView,
			BuildingIcons spriteLoader, FamiliarGroup familiarGroup,
			boolean excludeInvenory, boolean hideHeaders,
			ArrayList pets, Dialog dialog, LimitedLinearLayout container, Runnable onUpdate)
	{
		this.context = context;
		this.drawHelper = drawHelper;
		this.listView = listView;
		this.spriteLoader = spriteLoader;
		this.familiarGroup = familiarGroup;
		this.excludeInventory = excludeInvenory;
		this.hideHeaders = hideHeaders;
		this.pets = pets;
		this.dialog = dialog;
		this.container = container;
		this.onUpdate = onUpdate;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final float dp = context.getResources().getDisplayMetrics().density;
		
		// The resource string must be non-empty for charAt(0). For example, "max." becomes "Max",
		// which is three characters, so shortLabel is false, and the prefix ends up as "Max: ".
		namePrefix = context.getString(R.string.short_max);
		namePrefix = Character.toTitleCase(namePrefix.charAt(0)) + namePrefix.substring(1);
		if(namePrefix.endsWith(".")) namePrefix = namePrefix.substring(0, namePrefix.length() - 1);
		shortLabel = namePrefix.length() >= 4;
		namePrefix += ": ";
		
		// preload
		if(pets != null)
			loadSprites(pets);
		else
		{
			// These calls preload exactly the sources getCount and getView read when pets is null.
			if(familiarGroup != null) loadSprites(familiarGroup.companions);
			if(!excludeInvenory) loadSprites(BoardState.instance.graveyard);
		}
	}
	
	/**
	 * Casts each element to BuildingRef and preloads by activeTemplate.stackLimit, the same key
	 * getView later passes to setSprite.
	 */
	public final void loadSprites(ArrayList v)
	{
		int i, len = v.size();
		
		for(i = 0; i < len; ++i)
		{
			BuildingRef pet = (BuildingRef) v.get(i);

			spriteLoader.preload(pet.activeTemplate.stackLimit, (PairList) spriteLoader.cache);
		}
	}

	/**
	 * Maps v linearly from [min, max] onto [1, 5] in float arithmetic, so nothing is truncated;
	 * e.g. v=30, min=10, max=50 gives 4*20/40+1 = 3.0. Values outside the range land below 1 or
	 * above 5.
	 */
	public static float toRating(int v, int min, int max)
	{
		return 4.0f * (v - min) / (max - min) + 1.0f;
	}
	
	/**
	 * Clears any selection and rebinds every visible row; in morph mode it scrolls to row 0, the
	 * only row that shows the morph header.
	 */
	public final void setMode(boolean sellMode, boolean morphMode)
	{
		this.sellMode = sellMode;
		this.morphMode = morphMode;
		selectedPet = null;
		notifyDataSetChanged();
		if(this.morphMode) listView.ensureVisible(0);
	}

	@Override
	public final int getCount()
	{
		// Without an explicit list, rows are companions first and then graveyard entries; e.g. 2
		// companions and 5 graveyard pets give 7 rows, where rows 2..6 map to graveyard 0..4.
		if(pets != null)
			return pets.size();
		else
		{
			int sz = familiarGroup != null ? familiarGroup.companions.size() : 0;
			return excludeInventory ? sz
					: sz + BoardState.instance.graveyard.size();
		}
	}

	@Override
	public final Object getItem(int p)
	{
		// Rows are identified by position and by the pet stored in view tags, not through this
		// method.
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int index, View v, ViewGroup parent)
	{
		// Typeface, level-circle setup and rating tints are applied only on inflate. A reused row
		// jumps its drawables to their current state so state animations from the previous pet
		// don't replay.
		final boolean isNew = v == null;
		if (isNew)
		{
			v = inflater.inflate(R.layout.guild_itm_pet, null);
			BaseActivity.applyStyle(v, UApp.instance.viewStyle);
		} else
		{
			v.jumpDrawablesToCurrentState();
		}
		
		USpriteView sprite = (USpriteView) v.findViewById(R.id.sprite);
		TextView txtExp = (TextView) v.findViewById(R.id.txtExp);
		TextView stats = (TextView) v.findViewById(R.id.txtStats);
		TextView txtMaxLvl = (TextView) v.findViewById(R.id.txtMaxLvl);
		TextView txtReqItm = (TextView) v.findViewById(R.id.txtReqItm);
		ProgrBarCircle pbLevel = (ProgrBarCircle) v.findViewById(R.id.progrLvl);
		ImageView icoRank = (ImageView) v.findViewById(R.id.icoRank);
		RatingBar rbHp = (RatingBar) v.findViewById(R.id.rbHp);
		RatingBar rbDmg = (RatingBar) v.findViewById(R.id.rbDmg);
		RatingBar rbDef = (RatingBar) v.findViewById(R.id.rbDef);
		RatingBar rbSpd = (RatingBar) v.findViewById(R.id.rbSpd);

		final Context context = this.context;

		if (isNew)
		{
			Typeface tf = UApp.instance.getTypeface(context);
			txtExp.setTypeface(tf);
			stats.setTypeface(tf);
			txtMaxLvl.setTypeface(tf);
			txtReqItm.setTypeface(tf);
			
			GuildScreen.setupLevelCircle(pbLevel, 4, 0xff80d080, 0xffd0d0d0);

			rbHp.setColorFilter(dimFilter);
			rbDmg.setColorFilter(dimFilter);
			rbDef.setColorFilter(dimFilter);
			rbSpd.setColorFilter(dimFilter);
		}

		final boolean isInventory, isFamiliar;
		final int listIndex;
		final ArrayList pets = this.pets;
		final boolean excludeInventory = this.excludeInventory;
		final FamiliarGroup familiarGroup = this.familiarGroup;
		BuildingRef pet;
		// listIndex is the position within the row's own section, which drives the section header
		// and the heal slot lookup below.
		if(pets != null)
		{
			isInventory = true;
			isFamiliar = false;
			listIndex = index;
			pet = (BuildingRef) pets.get(index);
		}else
		{
			isInventory = false;
			ArrayList famList;
			if(familiarGroup != null && !(famList = familiarGroup.companions).isEmpty())
			{
				if(index < famList.size())
				{
					pet = (BuildingRef) famList.get(index);
					listIndex = index;
					isFamiliar = true;
				} else
				{
					// e.g. index 3 with 2 companions gives graveyard entry 1. Within getCount's
					// bounds, pet is always set by the end of this block, because excludeInventory
					// caps the count at the companions.
					listIndex = index - famList.size();
					pet = null;
					isFamiliar = false;
				}
			}else
			{
				listIndex = index;
				pet = null;
				isFamiliar = false;
			}
			if(!isFamiliar && ! excludeInventory)
				pet = (BuildingRef) BoardState.instance.graveyard.get(listIndex);
		}
		
		final BoardState board = BoardState.instance;
		final Resources r = context.getResources();
		final float dp = r.getDisplayMetrics().density;
		final int statSize = (int) (24.0f * dp);
		final int str2Size = (int) (30.0f * dp);
		final int str3Size = (int) (32.0f * dp);
		final int str2Gap = (int) (2.0f * dp);
		final int str3Gap = (int) (1.0f * dp);
		
		// Morph header sits only on absolute row 0, the row setMode scrolls to.
		final boolean seeMorphHeader = index == 0 && morphMode;
		v.findViewById(R.id.itmMorphHdr).setVisibility(seeMorphHeader ? View.VISIBLE : View.GONE);
		
		// A header tops each section, so with companions present headers appear at row 0 and again
		// at the first graveyard row.
		final boolean seeHeader = listIndex == 0 && !hideHeaders;
		v.findViewById(R.id.itmHdr).setVisibility(seeHeader ? View.VISIBLE : View.GONE);
		if(seeHeader)
		{
			final TextView txtTitle = (TextView) v.findViewById(R.id.hdrTitle);
			final TextView txtSubTitle = (TextView) v.findViewById(R.id.hdrSubTitle);
			txtTitle.setText(isInventory ? R.string.inventory : isFamiliar ? R.string.familiars : R.string.nursery);
			final int subVis;
			if(isFamiliar)
			{
				final ArrayList members;
				// count of familiars with food left
				int sum = 0;
				// Counts companions whose timer is positive.
				for(int i = 0; i < familiarGroup.companions.size(); ++i)
				{
					final BuildingRef filler = (BuildingRef) familiarGroup.companions.get(i);
					if(filler.timer > 0) sum++;
				}
				
				// Turns the count into a bonus of 0, 1, 3 or 5 for 0, 1, 2 or 3+ companions; e.g.
				// two with food gives "+3".
				sum = sum == 0 ? 0 : sum == 1 ? 1 : sum == 2 ? 3 : 5;
				members = familiarGroup.companions;
				// Capacity is attributes[15] clamped to 0..3, giving text such as "2/3" followed
				// by the horn icon and the bonus.
				final String left = members.size() 
						+ "/" + CommonUtils.clampInt(familiarGroup.attributes[15], 0, 3);
				final SpannableStringBuilder sb = new SpannableStringBuilder(left);
				sb.append(" ");
				SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_horn_pet, statSize, str2Gap);
				sb.append("+" + sum);
			
				txtSubTitle.setText(sb);
				subVis = View.VISIBLE;
			}else
			if(isInventory)
			{
				subVis = View.GONE;
			}else
			{
				final BoardState board2 = BoardState.instance;
				txtSubTitle.setText(board2.graveyard.size() 
						+ "/" + board2.countBonusSlots());
				subVis = View.VISIBLE;
			}
			txtSubTitle.setVisibility(subVis);
		}
		
		// Refreshes derivedStats, which the stat text below reads; the heal branch separately
		// refreshes the tile map's companion with true.
		pet.updateDerived(false);

		Stats statsDerived = pet.derivedStats;
		DelegatingHolder pool = pet.pool; 
		final int rank = pet.rank;
		final boolean inscreen = board.isTileInView(pet);
		
		final int animType = pet.activeTemplate.stackLimit;
		spriteLoader.setSprite(animType, sprite);
		// Familiars whose tile is not in view are drawn at alpha 112 out of 255.
		sprite.setSpriteAlpha(!inscreen && isFamiliar ? 112 : 255);
		// Ranks 0..2 get their own icon and any higher rank shares the fourth; filters and palette
		// are indexed by rank directly.
		icoRank.setImageResource(rank == 0 ? R.drawable.itm_pet_rank1 : rank == 1 ? R.drawable.itm_pet_rank2 : rank == 2 ? R.drawable.itm_pet_rank3 : R.drawable.itm_pet_rank4);
		icoRank.setColorFilter(GameTables.filters[rank]);
		
		final boolean canPromote = pet.level >= pet.getTierValue(true);
		final boolean ascended = pet.level >= pet.getTierValue(false);

		// True only between the two tier values: the level reaches the first tier value but not
		// the second.
		final boolean canPostPromote = canPromote && !ascended;
		
		final int ascColor;
		final int valColor = CommonUtils.multiplyColor(GameTables.palette[rank],
				0xffb0b0b0);
		// Picks the lowest of bits 0..2 in extraFlags that is clear, or 0 when all three are set;
		// e.g. extraFlags 0b011 gives altIndex 2. Its palette color is darkened by the 0xb0
		// multiply.
		if (canPostPromote)
		{
			// first kind not yet taken, or the first one if all are
			int altIndex = 0;
			for (int j = 0; j < 3; ++j)
			{
				if ((pet.extraFlags & (1 << j)) != 0)
					continue;
				altIndex = j;
				break;
			}
			ascColor = CommonUtils.multiplyColor(GameTables.palette[altIndex], 0xffb0b0b0);
		} else
			ascColor = 0;
		
		pbLevel.setLvl(pet.level);
		pbLevel.setColors(canPromote ? 0xff948fff : 0xff80d080,
				canPromote ? canPostPromote ? ascColor : valColor : 0xff505050);
		
		// Progress is computed from the decoded experience and its own derived level, not
		// pet.level. It is the percentage through that level's span, clamped to 0..99 so the
		// circle never reads full; e.g. span 100..200 with 150 exp gives 50.
		final int exp = pool.getDecoded();
		final int lvl = BuildingRef.levelFor(exp);
		final int startExp = BuildingRef.xpForLevel(lvl);
		pbLevel.setProgressInstant(CommonUtils.clampInt(
				100 * (exp - startExp) / (BuildingRef.xpForLevel(lvl + 1) - startExp), 0, 99), true, false);
		
		// txtMaxLvl
		if (!ascended)
		{
			// The scale span is set before the number is appended, so it covers only the prefix.
			SpannableStringBuilder sb = new SpannableStringBuilder();
			SpanTextUtils.appendRelSizeText(sb, namePrefix, 0.7f, false);
			if(shortLabel) {
				final ScaleXSpan scaleSpan = new ScaleXSpan(0.9f);
				sb.setSpan(scaleSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			sb.append("" + pet.getTierValue(false));
			txtMaxLvl.setText(sb);
			txtMaxLvl.setTextColor(valColor);
		}
		txtMaxLvl.setVisibility(ascended ? View.GONE : View.VISIBLE);

		if (isFamiliar)
		{
			// The negative spacing pulls the optional second line up, and the xp icon gets half of
			// it (3dp) as padding only when that line exists.
			final int lineSpacing = (int) (-6.0f * dp);
			// Remaining exp to pet.level+1, or 0 once promotable; e.g. next level at 300 with 260
			// decoded gives 40 and adds the arrow line.
			int levelExp = canPromote ? 0 : Math.max(BuildingRef.xpForLevel(pet.level + 1) - pool.getDecoded(), 0);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			Spanut.appendDrawablePadded(context, sb, R.drawable.itm_xp, statSize, 0, levelExp > 0 ? -lineSpacing / 2 : 0);
			sb.append("" + pool.getDecoded());
			if (levelExp > 0)
			{
				sb.append("\n");
				SpanTextUtils.appendFilteredDrawable(context, sb, R.drawable.itm_arrow_up, statSize, str2Gap << 1, new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY));
				SpanTextUtils.appendColoredRelSizeText(0.8f, 0xff707070, sb, "" + levelExp);
			}
			txtExp.setLineSpacing(levelExp > 0 ? lineSpacing : 0.0f, 1.0f);
			txtExp.setText(sb);
		}
		txtExp.setVisibility(isFamiliar ? View.VISIBLE : View.GONE);

		// Ratings use the base stats scaled between zoneB and zoneC; speed is passed as a rating
		// directly without scaling. The text below shows the derived stats.
		final Stats bounds = pet.stats, minS = GameTables.zoneB, maxS = GameTables.zoneC;
		rbHp.setRating(toRating(bounds.hp, minS.hp, maxS.hp));
		rbDmg.setRating(toRating(bounds.damage, minS.damage, maxS.damage));
		rbDef.setRating(toRating(bounds.defense, minS.defense, maxS.defense));
		rbSpd.setRating(bounds.speed);

		// Builds three lines: hp; damage and defense; speed, followed by any ability icons.
		SpannableStringBuilder sb = new SpannableStringBuilder();

		SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_hp_on, statSize, str2Gap);
		sb.append(String.valueOf(statsDerived.hp));
		
		sb.append("\n");
		SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_damage, statSize, str2Gap);
		sb.append(String.valueOf(statsDerived.damage));
		sb.append(" ");
		SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_defense, statSize, str2Gap);
		sb.append(String.valueOf(statsDerived.defense));
		
		sb.append("\n");
		SpanTextUtils.appendDrawable(context, sb, R.drawable.itm_ap, statSize, str2Gap);
		sb.append(String.valueOf(statsDerived.speed));
		

		// Flags
		{
			final int flagsVal = pet.flags;
			
			if (pet.hasFlag(1048576, false))
				BestiaryDialogs.appendAbility(context, sb, false, false, pet, 1048576, R.drawable.itm_horn_pet, "+1", statSize, str2Gap);
			
			final int advEffect = pet.getTierFlag(false);
			if (advEffect > 0)
			{
				int advElem;
				// When all three bits of 0x70000 are set, element 191 is used; otherwise the
				// template's altIndex, with 191 mapped to 0.
				if ((pet.flags & 0x70000) == 0x70000)
					advElem = 191;
				else
					advElem = pet.activeTemplate.altIndex == 191 ? 0 : pet.activeTemplate.altIndex;
				final int icon;
				// Element 0 uses one of two flame drawables chosen by flag 512; any other element
				// uses its item's sortOrder as the drawable.
				if (advElem == 0)
					icon = pet.hasFlag(512, false) ? R.drawable.part_flame_green : R.drawable.part_flame_torch;
				else
					icon = ((Item2) BoardState.activeItemsById.get(advElem)).sortOrder;
				BestiaryDialogs.appendAbility(context, sb, false, false, pet, 0x70000, icon, "" + advEffect, str2Size, str2Gap);
			}
		
			BestiaryDialogs.appendAbilities(context, sb, flagsVal, pet, true, true,
					false, false, false, str3Size, str3Gap);
		}
		
		stats.setText(sb);
		// A row is usable only when its tile is in view and, if inventory is excluded, the board's
		// active dialog is active.
		final boolean validTile = inscreen && (! excludeInventory || board.activeDialog.isActive());
		final boolean disabled = !validTile;
		final boolean interactionMode = !morphMode && !sellMode;

		// level requirement for promotion
		final boolean seeReq = canPostPromote && isFamiliar && interactionMode;
		final boolean canLevel = !disabled;
		final ProgrBarrel barrReq = (ProgrBarrel) v
				.findViewById(R.id.progrReqItm);
		
		// Shows the level needed for promotion, with an empty barrel of item 117; the background
		// turns to the warning look only when the tile is in view.
		if (seeReq)
		{
			sb = new SpannableStringBuilder();
			SpanTextUtils.appendRelSizeText(sb, context.getString(R.string.level_short) + " ", 0.7f, false);
			sb.append(String.valueOf(pet.getTierValue(true)));
			txtReqItm.setText(sb);
			barrReq.trackAlpha = disabled ? 80 : 128;
			final int sprOrder = ((Item2) BoardState.activeItemsById.get(117)).sortOrder;
			barrReq.setResourceAndProgress(sprOrder, 0.0f);
			barrReq.progress = 0.0f;
			barrReq.empty = true;
			barrReq.invalidate();
			barrReq.setBackgroundResource(inscreen ? R.drawable.bk_dungen_inv_hor_warn : R.drawable.bk_dungen_inv_hor_disabled);
		}
		
		txtReqItm.setVisibility(seeReq ? View.VISIBLE : View.GONE);
		barrReq.setVisibility(seeReq ? View.VISIBLE : View.GONE);
		// Tags and listeners are cleared whenever a widget is hidden or disabled, because recycled
		// rows would otherwise keep acting on a previous pet.
		barrReq.setTag(seeReq && canLevel ? pet : null);
		barrReq.setOnClickListener(seeReq && canLevel ? reqItemClick : null);
		
		// heal
		boolean seeHeal = inscreen && isFamiliar && interactionMode && excludeInventory && validTile
				&& board.activeDialog.getTileMap() != null && board.activeDialog.player.items.count(270) > 0; 
		// The heal widget requires an in-view familiar, interaction mode, excludeInventory, a
		// usable tile, a tile map and at least one item 270 held by the player.
		final ToolbarItem progrHeal = (ToolbarItem) v.findViewById(R.id.progrHeal);
		if(seeHeal)
		{
			final TileMap tileMap = BoardState.instance.activeDialog.getTileMap();
			// For familiars, listIndex equals the companion index, so it selects the matching hand
			// slot and tile-map companion.
			final InventorySlot slot = tileMap.handSlots[listIndex]; 
			final Stat healCount = slot.counter;
			// main means the slot holds no item and has no hp left; the bar then turns red and
			// shows 0.
			final boolean main = slot.item == null && slot.hp <= 0;
			BuildingRef pet2 = (BuildingRef) tileMap.group.companions.get(listIndex); 
			pet2.updateDerived(true);
			final int maxHp = pet2.derivedStats.hp;
			// Hidden while the slot holds more than half of max hp and its counter is non-zero;
			// e.g. with max 40, hp 25 and counter 2 hides it, while hp 20 keeps it.
			if(slot.hp > maxHp / 2 && healCount.getDecoded() != 0)
				seeHeal = false;
			
			if(seeHeal)
			{
				progrHeal.setTransparent(true);
				final ItemTextStyle[] bars = progrHeal.bars;
				progrHeal.accent = true;
				progrHeal.normalAlpha = 0;
				progrHeal.minPadding = 0;
				progrHeal.setPadding(str2Gap);
				progrHeal.setOverlayAbsPos(true);
				progrHeal.setOverlayTransform(0.49f, 0.05f, 0.50f);
				progrHeal.setBarTypeface(UApp.instance.getTypeface(context), 0);
				final float sw = 3.0f * dp;
				final ItemTextStyle style0 = bars[0];
				style0.strokeColor = 0xff000000;
				style0.getPaint().setStrokeWidth(sw);
				
				progrHeal.invalidate();
				
				progrHeal.setBarTextAlign(0, Paint.Align.RIGHT);
				final int itemSize = (int) r.getDimension(R.dimen.guild_itm_small);
				progrHeal.setBarTextSize(0, 18.0f * dp);
				progrHeal.setBarOffset(0, itemSize / 2 - (int) (4.0f * dp), -itemSize / 2);
				style0.iconSize = (int) (15.0f * dp);
				style0.iconStroke = (int) sw;
				style0.iconPadding = str2Gap;
				progrHeal.setBarIcon(0, R.drawable.itm_horn_pet);
				progrHeal.setImageResource(((Item2) BoardState.activeItemsById.get(270)).sortOrder);
				// A health icon backs the widget only when the slot holds no item and still has
				// hp.
				final int animId = slot.item == null && slot.hp > 0 ?
						BoardController.getHealthIcon(slot.hp, maxHp, tileMap.group.attributes[12] > 0) : 0;
				progrHeal.setBackgroundFilter(animId, null);
				
				final int healValue = main ? 0 : healCount.getDecoded();
				progrHeal.setBarColor(0, main ? 0xffb00000 : 0xffc8a857, true);
				// Passing null text clears the bar when the counter is zero outside the main case.
				progrHeal.setBarText(0, main || healValue != 0 ? String.valueOf(healValue) : null);
			}
		}
		
		progrHeal.setVisibility(seeHeal ? View.VISIBLE : View.GONE);
		progrHeal.setTag(seeHeal ? pet : null);
		progrHeal.setOnClickListener(seeHeal ? healClick : null);
		
		// food
		final boolean seeEat = isFamiliar && interactionMode;

		final ProgrBarrel barFood = (ProgrBarrel) v.findViewById(R.id.progrFood);
		if(seeEat)
		{
			barFood.trackAlpha = 80;
			final int timer = pet.timer;
			// With no food left, the plus icon shows full, but an unusable row empties it.
			if(timer <= 0)
			{
				barFood.setResourceAndProgress(R.drawable.itm_tofu_plus, 1.0f);
				if(disabled)
				{
					barFood.progress = 0.0f;
					barFood.empty = true;
					barFood.invalidate();
				}
			} else
			{
				final Item2 food = pet.effect;
				// Fill is timer over the food's satiety, clamped to 0..1; e.g. 30 of 60 gives 0.5.
				barFood.setResourceAndProgress(food.sortOrder, timer <= 0 ?
						0.0f : CommonUtils.clampFloat((float) timer / food.satiety, 0.0f, 1.0f));
			}
			// Disabled look when out of view, warning look once the timer is 5 or less, normal
			// look otherwise.
			barFood.setBackgroundResource(!inscreen ? R.drawable.bk_dungen_inv_hor_disabled
					: pet.timer <= 5 ? R.drawable.bk_dungen_inv_hor_warn : R.drawable.bk_dungen_inv_hor);
		}
		
		barFood.setVisibility(seeEat ? View.VISIBLE : View.GONE);
		barFood.setTag(seeEat ? pet : null);
		barFood.setOnClickListener(seeEat ? foodClick : null);
		
		// Edit Name
		final ImageView imgEdit = (ImageView) v.findViewById(R.id.imgEditName);
		final TextView tvName = (TextView) v.findViewById(R.id.tvName);
		// Renaming is offered only for familiars while inventory is included and in interaction
		// mode; the name text is padded 17dp to clear the edit icon.
		final boolean seeEditName = isFamiliar && !excludeInventory && interactionMode;
		imgEdit.setVisibility(seeEditName ? View.VISIBLE : View.GONE);
		if(seeEditName)
		{
			imgEdit.setTag(pet);
			imgEdit.setOnClickListener(editNameClick);
		}
		tvName.setPadding(seeEditName ? (int) (17.0f * dp) : 0 , 0, 0, 0);
		tvName.setVisibility(CommonUtils.isEmpty(pet.name) ? View.GONE : View.VISIBLE);
		if(!CommonUtils.isEmpty(pet.name))
		{
			tvName.setText(pet.name);
		}
		
		final View btnsHolder = v.findViewById(R.id.btnsHolder);
		final TextView btnFamiliar = (TextView) v.findViewById(R.id.btnFamiliar);
		final View btnSell = v.findViewById(R.id.btnSell);
		final View btnAbilities = v.findViewById(R.id.btnAbilities);
		final View btnAppearance = v.findViewById(R.id.btnAppearance);
		final ImageView imgCurrency = (ImageView) v.findViewById(R.id.icoSellCurrency);
		final TextView txtPrice = (TextView) v.findViewById(R.id.tvPrice);
		final TextView txtFamiliarReq = (TextView) v.findViewById(R.id.tvFamiliarReq);
		
		// Sell and abilities appear only for the companion-plus-graveyard source with inventory
		// included, each in its own mode.
		final boolean seeSell = !excludeInventory && pets == null && sellMode;
		final boolean seeAbilities = !excludeInventory && pets == null && morphMode;
		
		btnSell.setTag(seeSell ? pet : null);
		btnSell.setOnClickListener(seeSell ? sellClick : null);
		btnSell.setVisibility(seeSell ? View.VISIBLE : View.GONE);
		
		if(seeSell)
		{
			imgCurrency.setImageResource(((Item2) BoardState.activeItemsById.get(1)).sortOrder);
			txtPrice.setText(String.valueOf(BoardState.levelCost(pet)));
		}

		imgCurrency.setVisibility(seeSell ? View.VISIBLE : View.GONE);
		txtPrice.setVisibility(seeSell ? View.VISIBLE : View.GONE);

		// With no selection or this row selected, abilities shows; otherwise appearance does.
		// INVISIBLE rather than GONE keeps the morph-mode layout steady.
		boolean seeAbilities2 = seeAbilities && (selectedPet == null || selectedPet == pet);
		boolean seeAppearance = seeAbilities && !seeAbilities2;

		btnAbilities.setTag(seeAbilities2 ? pet : null);
		btnAppearance.setTag(seeAppearance ? pet : null);
		btnAbilities.setOnClickListener(seeAbilities2 ? abilitiesClick : null);
		btnAppearance.setOnClickListener(seeAppearance ? appearanceClick : null);
		btnAbilities.setVisibility(seeAbilities2 ? View.VISIBLE : seeAbilities ? View.INVISIBLE : View.GONE);
		btnAppearance.setVisibility(seeAppearance ? View.VISIBLE : seeAbilities ? View.INVISIBLE : View.GONE);
		
		if(seeAbilities2) btnAbilities.setSelected(pet == selectedPet);

		// The group is full once its companion count reaches attributes[15] clamped to 0..3, the
		// same capacity shown in the familiar header.
		final boolean familiarFull = familiarGroup !=null &&
				familiarGroup.companions.size() >= CommonUtils.clampInt(familiarGroup.attributes[15], 0, 3);
		
		final boolean seeFamiliar = interactionMode && !isFamiliar && !excludeInventory && pets == null && !familiarFull;
		final boolean canBeFamiliar;
		if(seeFamiliar)
		{
			// The boolean result both enables the button and decides whether it gets the pet tag
			// and listener, so a disabled button stays visible but inert.
			canBeFamiliar = board.tryAddMember(familiarGroup, pet, true, null);
			
			btnFamiliar.setEnabled(canBeFamiliar);
			
			sb = new SpannableStringBuilder();
			SpanTextUtils.appendDrawable(context, sb, R.drawable.ic_link_familiar, (int) (20.0f * dp), 0);
			sb.append("  ").append(context.getString(R.string.familiar)).append(" ");
			btnFamiliar.setText(sb);
		}else
			canBeFamiliar = false;
		
		btnFamiliar.setTag(canBeFamiliar ? pet : null);
		btnFamiliar.setOnClickListener(canBeFamiliar ? familiarClick : null);
		btnFamiliar.setVisibility(seeFamiliar ? View.VISIBLE : View.GONE);
		
		// Explains why the group cannot accept this pet, using perk 15 with the next rank.
		final boolean seeFamiliarReq = interactionMode && !isFamiliar && familiarGroup != null
			&& !familiarGroup.canAccept(pet);
		if(seeFamiliarReq)
		{
			txtFamiliarReq.setText(BoardState.requiredText(context, GameTables.perks[15].kind, rank + 1));
		}
		txtFamiliarReq.setVisibility(seeFamiliarReq ? View.VISIBLE : View.GONE);

		// The holder collapses when none of the sell, abilities or familiar buttons is shown.
		final boolean canCollapse = !seeSell && !seeAbilities && !seeFamiliar;
		btnsHolder.setVisibility(canCollapse ? View.GONE : View.VISIBLE); 

		return v;
	}
	
	// Event Handling
	
	public final GuildClickListener familiarClick = new GuildClickListener(this, 0);
	
	/**
	 * Each action has one listener instance shared by all rows, told apart by its integer code;
	 * getView sets the row's pet as the view tag whenever it attaches one of them.
	 */
	public final GuildClickListener sellClick = new GuildClickListener(this, 1);
	
	public final GuildClickListener abilitiesClick = new GuildClickListener(this, 2);
	
	public final GuildClickListener appearanceClick = new GuildClickListener(this, 3);
	
	public final GuildClickListener foodClick = new GuildClickListener(this, 4);
	
	public final TaskRunnable2 actionListener = new TaskRunnable2(5, this);
	
	public final GuildClickListener reqItemClick = new GuildClickListener(this, 5);
	
	public final GuildClickListener healClick = new GuildClickListener(this, 6);
	
	public final GuildClickListener editNameClick = new GuildClickListener(this, 7);
}
