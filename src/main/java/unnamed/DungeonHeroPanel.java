/*
 * Drives the hero panel on the dungeon page: bind looks up and styles the views, bindInventory
 * fills the four equipment slots and three pet slots from a FamiliarGroup, and bindStats writes
 * the experience and stat text. Both fill methods read the views, density and activity that bind
 * stores, so bind must run first. Equipment slots carry their Item2 as the view tag, which
 * SlotClickListener reads on a tap; pet taps go to a listener the caller supplies.
 */
package unnamed;

import com.mimeno.util.Spanut;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;

import java.util.ArrayList;

public final class DungeonHeroPanel {

   public BaseActivity state;
   public GuildScreen displayMetrics;
   public SpriteCache spriteSheet;
   public GuildScreen layoutMetrics;
   public USpriteView heroSprite;
   public TextView expText;
   public TextView statsText;
   public ProgrBarCircle expBar;
   public TextView levelText;
   public FamiliarGroup hero;
   public boolean visible;
   public Callback infoController;
   /**
    * Fixed at four equipment and three pet slots; bind fills these arrays and bindInventory
    * indexes them by slot, so the sizes must match both.
    */
   public final ToolbarItem[] equipSlots;
   public final ToolbarItem[] petSlots;
   public View rootView;
   public View petsHolder;
   public final View.OnClickListener slotClickListener;

   public DungeonHeroPanel() {
      this.equipSlots = new ToolbarItem[4];
      this.petSlots = new ToolbarItem[3];
      this.slotClickListener = new SlotClickListener(this);
   }

   // Appends a stat value; raised values are green, lowered red, both at once a mixed color.
   public static void appendStat( SpannableStringBuilder builder, int value, boolean raised, boolean lowered) {
      // With neither flag set, the value is appended as plain text with no span.
      if (!raised && !lowered) {
         builder.append(String.valueOf(value));
      } else {
         String text = String.valueOf(value);
         int color;
         if (raised && lowered) {
            color = -3626921;
         } else if (raised) {
            color = -14626784;
         } else {
            color = -3193566;
         }

         SpanTextUtils.appendColoredText(builder, text, color);
      }
   }

   public static void setLevelLabel(Context context, float density, TextView view, int level, boolean highlighted) {
      // highlighted selects variant 3 instead of 0, and the same variant is used for both the
      // label text and its color lookup.
      SpannableStringBuilder builder = new SpannableStringBuilder(GameTables.getLabel(level, highlighted ? 3 : 0));
      Spanut.OutlinedTextSpan span = new Spanut.OutlinedTextSpan(density * 6.0F, -16777216, true);
      // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the outline covers exactly the current text;
      // the outline width scales with density, e.g. 12 at density 2.
      builder.setSpan(span, 0, builder.length(), 33);
      view.setTextColor(CommonUtils.resolveColor(GameTables.pieceColor(level, highlighted ? 3 : 0), context.getResources().getColor(R.color.dng_page_txt_lite)));
      view.setText(builder);
      view.setVisibility(0);
   }

   /**
    * Note the argument order: layMetr becomes displayMetrics, which supplies the density for all
    * later sizing, and metr becomes layoutMetrics. Views are looked up inside view, while root is
    * kept for SlotClickListener's item tip.
    */
   public final void bind(boolean visible, CloudSyncActivity stateAct, GuildScreen layMetr, SpriteCache img, GuildScreen metr, View root, View view) {
      this.visible = visible;
      this.state = stateAct;
      this.displayMetrics = layMetr;
      this.spriteSheet = img;
      this.layoutMetrics = metr;
      this.rootView = root;
      this.heroSprite = (USpriteView)view.findViewById(R.id.sprHero);
      this.expBar = (ProgrBarCircle)view.findViewById(R.id.progrHero);
      GuildScreen.setupProgressBar(this.expBar, 3, -8335232, -3092272);
      this.expText = (TextView)view.findViewById(R.id.txtExp);
      this.statsText = (TextView)view.findViewById(R.id.txtStats);
      this.levelText = (TextView)view.findViewById(R.id.txtDungeonLvl);
      Typeface typeface = UApp.instance.getTypeface(this.state);
      this.expText.setTypeface(typeface);
      this.statsText.setTypeface(typeface);
      this.levelText.setTypeface(typeface);
      // When visible, the hero sprite gets a left margin of 8 times the density, e.g. 16 at
      // density 2; requestLayout applies the change.
      if (visible) {
         ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.heroSprite.getLayoutParams();
         params.leftMargin = (int)(this.displayMetrics.density * 8.0F);
         this.heroSprite.requestLayout();
      }

      this.equipSlots[0] = (ToolbarItem)view.findViewById(R.id.eqipSlot1);
      this.equipSlots[1] = (ToolbarItem)view.findViewById(R.id.eqipSlot2);
      this.equipSlots[2] = (ToolbarItem)view.findViewById(R.id.eqipSlot3);
      this.equipSlots[3] = (ToolbarItem)view.findViewById(R.id.eqipSlot4);
      this.petSlots[0] = (ToolbarItem)view.findViewById(R.id.petSlot1);
      this.petSlots[1] = (ToolbarItem)view.findViewById(R.id.petSlot2);
      this.petSlots[2] = (ToolbarItem)view.findViewById(R.id.petSlot3);
      this.petsHolder = view.findViewById(R.id.petsHolder);

      // The same styling helper serves both rows, with false for equipment slots and true for pet
      // slots.
      for(ToolbarItem slot:  this.equipSlots) {
         BaseActivity activity = this.state;
         PageDungeon.styleToolbarItem(this.displayMetrics.density, activity, slot, false);
      }

      for(ToolbarItem slot: this.petSlots) {
         BaseActivity activity = this.state;
         PageDungeon.styleToolbarItem(this.displayMetrics.density, activity, slot, true);
      }

   }

   /**
    * A null plr leaves every slot and hero unchanged. Otherwise each slot's image, tag, listener
    * and bar are set again on every call, so values from a previous hero are overwritten.
    */
   public final void bindInventory(FamiliarGroup plr, boolean refreshPets, View.OnClickListener petListener) {
      if (plr != null) {
         ArrayList pets = plr.companions;
         this.hero = plr;

         for(int slot = 0; slot < 4; ++slot) {
            // items, durability and incrusted are all read at indexes 0 to 3, so each must hold at
            // least four entries; an empty slot has a null item.
            Item2 item = plr.items[slot];
            ToolbarItem slotView = this.equipSlots[slot];
            int imageRes;
            if (item != null) {
               // The item's sortOrder is passed directly as the image resource; an empty slot
               // passes 0.
               imageRes = item.sortOrder;
            } else {
               imageRes = 0;
            }

            slotView.setImageResource(imageRes);
            // The tag is what SlotClickListener reads; empty slots get no listener and are not
            // clickable.
            slotView.setTag(item);
            View.OnClickListener listener;
            if (item != null) {
               listener = this.slotClickListener;
            } else {
               listener = null;
            }

            slotView.setOnClickListener(listener);
            boolean clickable;
            if (item != null) {
               clickable = true;
            } else {
               clickable = false;
            }

            slotView.setClickable(clickable);
            int barValue;
            if (item != null) {
               // The bar shows current durability against the item's bonus cost as its maximum;
               // both are 0 for an empty slot.
               barValue = plr.durability[slot];
            } else {
               barValue = 0;
            }

            int barMax;
            if (item != null) {
               barMax = BoardState.instance.getBonusCost(item);
            } else {
               barMax = 0;
            }

            slotView.setBarValue(0, barValue, barMax);
            // A nonzero incrusted entry adds an inlay background with a shifted overlay; otherwise
            // the background filter is cleared.
            if (item != null && plr.incrusted[slot] != 0) {
               slotView.setOverlayTransform(0.5F, 0.6F, -0.1F);
               slotView.setBackgroundFilter(R.drawable.itm_desert_impactite_incrust, null);
            } else {
               slotView.setBackgroundFilter(0, null);
            }
         }

         // attributes[15] gives how many pet slots are usable, clamped to 0..3: 5 gives 3 and -1
         // gives 0. With none usable, the whole pet row is hidden (8 is View.GONE).
         int petSlotCount = CommonUtils.clampInt(plr.attributes[15], 0, 3);
         View holder = this.petsHolder;
         int visibility;
         if (petSlotCount <= 0) {
            visibility = 8;
         } else {
            visibility = 0;
         }
         holder.setVisibility(visibility);
         // Bitmaps are preloaded for the companion list only when asked; getBitmap below reads the
         // same shared cache.
         if (refreshPets) {
            DungameView.sharedBitmapCache.preload(pets, this.spriteSheet);
         }

         for(int index = 0; index < 3; ++index) {

            BuildingRef pet;
            if (index < pets.size()) {
               pet = (BuildingRef)pets.get(index);
            } else {
               pet = null;
            }

            ToolbarItem petView = this.petSlots[index];
            if (pet != null) {
               petView.setImageBitmap(DungameView.sharedBitmapCache.getBitmap(pet.activeTemplate.spriteId, this.spriteSheet));
            } else {
               petView.setImageResource(0);
            }

            // A pet that is not in view is drawn transparent and, below, gets the disabled
            // background.
            boolean inView = BoardState.instance.isTileInView(pet);
            boolean transparent;
            if (pet != null && !inView) {
               transparent = true;
            } else {
               transparent = false;
            }

            petView.setTransparent(transparent);
            petView.setTag(pet);
            View.OnClickListener listener;
            // Only the first petSlotCount slots react to taps, whether or not they hold a pet; the
            // rest get no listener.
            if (index < petSlotCount) {
               listener = petListener;
            } else {
               listener = null;
            }

            petView.setOnClickListener(listener);
            boolean clickable;
            if (index < petSlotCount) {
               clickable = true;
            } else {
               clickable = false;
            }

            petView.setClickable(clickable);
            int timer;
            if (pet != null) {
               timer = pet.timer;
            } else {
               timer = 0;
            }

            int timerMax;
            // The timer bar has a maximum only while the timer is positive, and only then is its
            // color set, chosen by BuildingRef.hasEffect for the current timer and effect.
            if (pet != null && pet.timer > 0) {
               timerMax = pet.effect.timerTurns;
            } else {
               timerMax = 0;
            }

            petView.setBarValue(0, timer, timerMax);
            if (pet != null && pet.timer > 0) {
               int petTimer = pet.timer;
               int tint;
               if (BuildingRef.hasEffect(petTimer, pet.effect)) {
                  tint = -1594645474;
               } else {
                  tint = -1596997724;
               }

               petView.bars[0].barColor = tint;
            }

            int background;
            // Locked slots and out-of-view pets get the disabled background. Otherwise a pet warns
            // when its timer is 5 or less, or when its level lies in [getTierValue(true),
            // getTierValue(false)). For example, with timer 10 and tiers 3 and 5, level 4 warns
            // and level 5 does not.
            if (index < petSlotCount && (pet == null || inView)) {
               int remaining;
               if (pet != null) {
                  remaining = pet.timer;
               } else {
                  remaining = 0;
               }

               boolean warn;
               // An empty slot has remaining 0, so warn is true, but the pet null check below
               // keeps the normal background. The else branch is reached only when a pet exists,
               // so pet is non-null whenever pet.level is read.
               if (remaining <= 5) {
                  warn = true;
               } else {
                  int level = pet.level;
                  int lowerTier = pet.getTierValue(true);
                  warn = false;
                  if (level >= lowerTier) {
                     int currentLevel = pet.level;
                     int upperTier = pet.getTierValue(false);
                     warn = false;
                     if (currentLevel < upperTier) {
                        warn = true;
                     }
                  }
               }

               if (pet != null && warn) {
                  background = R.drawable.bk_dungen_inv_hor_warn;
               } else {
                  background = R.drawable.bk_dungen_inv_hor;
               }
            } else {
               background = R.drawable.bk_dungen_inv_hor_disabled;
            }

            petView.setBackgroundResource(background);
            PageDungeon.setPetRankIcon(petView, pet);
         }

      }
   }

   /**
    * Does nothing when instance is null. Values come from player when one is given, otherwise from
    * instance; the raised and lowered highlights come only from player, so without a player every
    * stat is plain.
    */
   public final void bindStats(FamiliarGroup instance, Player player) {
      if (instance == null) {
         return;
      }

      PageDungeon.setupLevelCircle(this.expBar, instance);
      float density = this.displayMetrics.density;
      // Sizes are in pixels from density: at density 2, icons are 48, the shadow offset is 4 and
      // the line spacing offset is -12.
      int iconSize = (int)(density * 24.0F);
      int shadowOffset = (int)(density * 2.0F);
      int lineSpacingOffset = (int)(density * -6.0F);
      int levelProgress;
      // levelProgress is the experience still needed for the next level, never negative and 0 at
      // the maximum level; e.g. level 3 with 70 exp and an expForLevel(4) of 100 gives 30.
      if (instance.level >= FamiliarGroup.maxLevel(false)) {
         levelProgress = 0;
      } else {
         levelProgress = Math.max(FamiliarGroup.expForLevel(instance.level + 1) - instance.getExp(), 0);
      }

      SpannableStringBuilder statsBuilder = new SpannableStringBuilder();
      // When there is progress to show, the xp icon's last argument gets the magnitude of half the
      // line spacing offset, e.g. 6 at density 2; otherwise it gets 0.
      SpanTextUtils.appendDrawableWithColor(this.state,statsBuilder, R.drawable.itm_xp, iconSize, 0, 0, (levelProgress > 0 ? -lineSpacingOffset / 2 : 0));
      statsBuilder.append(String.valueOf(instance.getExp()));
      // A second line, with an up arrow and the remaining experience at 0.8 size, is added only
      // while progress is above 0; at the maximum level, or with enough experience already, the
      // text stays on one line.
      if (levelProgress > 0) {
         statsBuilder.append("\n");
         SpanTextUtils.appendFilteredDrawable(this.state, statsBuilder, R.drawable.itm_arrow_up, iconSize, shadowOffset * 2, new PorterDuffColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY));
         SpanTextUtils.appendColoredRelSizeText(0.8F, -9408400,statsBuilder,  String.valueOf(levelProgress));
      }
     // Negative extra spacing pulls the two lines together; it is reset to 0 for a single line so
     // a reused view does not keep the tighter spacing.
     this.expText.setLineSpacing(levelProgress > 0 ? lineSpacingOffset : 0.0F, 1.0F);
      this.expText.setText(statsBuilder);
      SpannableStringBuilder statsText = new SpannableStringBuilder();
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_hp_on, iconSize, shadowOffset);
      appendStat(statsText, player != null ? player.getHp() : instance.getHp(), player != null ? player.hasFlag(256) : false, false);
      statsText.append(" ");
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_ep_on, iconSize, shadowOffset);
      appendStat(statsText, player != null ? player.getEp() : instance.getEp(), player != null ? player.hasFlag(256) : false, false);
      statsText.append(" ");
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_mp_on, iconSize, shadowOffset);
      appendStat(statsText, player != null ? player.mana.current() : instance.getMp(), false, false);
      statsText.append("\n");
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_damage, iconSize, shadowOffset);
      appendStat(statsText, player != null ? player.getDamage() : instance.getDamage(), player != null && (player.hasFlag(385) || player.damageBoost > 0), false);
      statsText.append(" ");
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_defense, iconSize, shadowOffset);
      // Defense is the only stat that can show as lowered, when defenseBoost is positive; when it
      // is both raised and lowered, it gets the mixed color.
      appendStat(statsText, player != null ? player.getDefense(false) : instance.getDefense(), player != null ? player.hasFlag(902) : false, player != null && player.defenseBoost > 0);
      statsText.append(" ");
      SpanTextUtils.appendDrawable(this.state, statsText, R.drawable.itm_ap, iconSize, shadowOffset);
      appendStat(statsText, player != null ? player.getAp() : instance.getAp(), player != null ? player.hasFlag(1) : false, false);
      this.statsText.setText(statsText);
   }

   /**
    * A tap on a filled equipment slot shows the item's tip (the slot's tag is the Item2). Written anew:
    * the given code's listener (ActionClickListener action 13 with the panel) is another
    * role of that merged class than the one in the tree.
    */
   public static final class SlotClickListener implements View.OnClickListener {
      public final DungeonHeroPanel panel;

      public SlotClickListener(DungeonHeroPanel panel) {
         this.panel = panel;
      }

      @Override
      public void onClick(View v) {
         Object tag = v.getTag();
         GuildScreen screen = panel.displayMetrics;
         // The tap goes through only when the tag is an item, bind has set displayMetrics and the
         // screen's isClickAllowed check passes.
         if (tag instanceof Item2 && screen != null && screen.isClickAllowed(v, true)) {
            GuildScreen.showItemTip(panel.state, screen, v, panel.rootView, false, (Item2) tag, false, false, false, 2);
         }
      }
   }
}
