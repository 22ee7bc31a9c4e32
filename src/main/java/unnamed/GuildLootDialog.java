/*
 * Builds and shows the guild results dialog from one Dialog2 result: show() inflates
 * guild_dlg_loot, turns a showType code into one of eleven mode flags, and then fills or hides
 * each block of the layout (header, experience and level circle, inventory and pet grids,
 * expedition, quest cards, hero and dungeon summary, bonus breakdown, mental power, mosaic). The
 * section helpers addShipSection, addExperimentsSection, addTrainSection and addRewardItems add
 * rows to questHolder and read activity, lootData and density, so they work only after show() has
 * stored those fields. Every level circle (ship, experimenter, train, hero) goes through
 * animateLevelBar. Once the content is built, show() attaches a layout listener when needed, sets
 * a dismiss listener, may play a sound, shows the dialog and posts a follow-up runnable to the
 * content view.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMosaicView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;

import java.util.ArrayList;

/** Диалог с итогами гильдии: опыт, лут, задания, мозаика. */
public final class GuildLootDialog
{
    /** The dialog handed out a reward (TaskRunnable2 15: the library then refreshes). */
    public boolean rewardClaimed;

  /**
   * Host activity, stored by show(); the section helpers use it to inflate views, read strings and
   * build spans.
   */
  public BaseActivity activity;
  /**
   * Result being displayed, stored by show() before any section is built; the helpers read it
   * without a null check.
   */
  public Dialog2 lootData;
  /**
   * Player for the guild sound; playGuildSound releases the previous instance before it creates a
   * new one, so at most one is held.
   */
  public MediaPlayer soundPlayer;
  /**
   * Created anew on every show() call, then configured, given contentLayout and shown at the end
   * of show().
   */
  public Dialog dialog;
  /**
   * Screen density taken from the activity's display metrics in show(); it scales icon sizes (for
   * example 20 dp icons become 20*density px) and is handed to GuildScreen row builders.
   */
  public float density;
  /**
   * Starts as showType==1 and is cleared later in show() when there is no world, no mosaic for the
   * world, or nothing to show for it.
   */
  public boolean showMosaic;
  /**
   * Read by show() only after the content is set; setting it before calling show() removes the
   * dialog's dimming.
   */
  public boolean useFullscreen;
  public boolean autoHide;
  public boolean wasShown;
  /**
   * Grid block for the main loot; hidden in one-reward-line modes and in the no-header mode.
   */
  public View inventoryHolder;
  /**
   * Container that receives quest cards and the custom loot rows from the section helpers; in hero
   * mode it may be moved into column1.
   */
  public ViewGroup questHolder;
  public ViewGroup mosaicHolder;
  public ViewGroup expeditionHolder;
  public ViewGroup mentalPowerHolder;
  /**
   * Looked up in show() but never filled there; it is kept as a field next to mosaicHolder.
   */
  public ViewGroup mosaicDirectHolder;
  public View bonusHolder;
  public GuildMosaicView mosaicView;
  /**
   * Global layout listener created only when showType is 1 and at least one of the mosaic,
   * expedition, mental power or quest blocks is visible.
   */
  public LootLayoutListener layoutListener;
  public LimitedLinearLayout contentLayout;
  /**
   * Shared by every loot grid in the dialog (main, expedition, hero over-level reward); the
   * integer passed to ViewClickHandler selects its action, and 0 is used for the dungeon button, 2
   * for the mosaic.
   */
  public final ViewClickHandler inventoryClickListener = new ViewClickHandler(this, 1);
  public final ViewClickHandler mosaicClickListener = new ViewClickHandler(this, 2);

  /** Обновляет кружок уровня. Если уровень вырос -- анимирует до конца круга и продолжает на новом уровне. */
  public final void animateLevelBar(ProgrBarCircle progrBar, int gain, int lvlPrev, int lvlCur, int maxLvl, int percentThen, int percentNow)
  {
    // The bar is first set to the level and percent before the gain, without animation, so the
    // animation below starts from the old state.
    progrBar.setLvl(lvlPrev);
    progrBar.setProgressInstant(percentThen, true, false);
    // When the old level is already at or above maxLvl, the bar switches to the alternate colour
    // pair passed to setColors.
    if( lvlPrev >= maxLvl )
    {
      progrBar.setColors(0xFF948FFF, 0xFF605CB8);
    }
    
    // анимация
    if( gain > 0 )
    {
      // Level went up: fill to 99 over 1000 ms, then 1050 ms later LevelCircleStep gets the new
      // level and final percent; e.g. level 3 at 80% rising to level 4 at 20% runs 80 to 99, then
      // hands over 4 and 20. A jump of several levels still shows one fill only.
      if( lvlCur > lvlPrev )
      {
        progrBar.animateTo(99, 1000);
        progrBar.postDelayed(new LevelCircleStep(this, progrBar, lvlCur, maxLvl, percentNow), 1050); // обновить уровень после анимации
      }
      else
      {
        // Same level: animate straight from percentThen to percentNow in 1000 ms.
        progrBar.animateTo(percentNow, 1000);
      }
    }
  }

  /** Пытается проиграть звук гильдии. */
  public final void playGuildSound()
  {
    // The "sound_guild" preference defaults to true, so sound plays unless the player has turned
    // it off.
    if( UApp.instance.getPrefBoolean("sound_guild", true) )
    {
      final int resource = R.raw.kotsuzumi;
      // The previous player is released first so repeated calls never hold two native players at
      // once.
      if( soundPlayer!=null )
      {
        soundPlayer.release();
        soundPlayer = null;
      }
      try
      {
        // MediaPlayer.create returns null when the resource cannot be prepared, hence the null
        // check; any exception is swallowed so a sound failure never stops the dialog from
        // opening.
        soundPlayer = MediaPlayer.create(activity, resource);
        if( soundPlayer!=null )
          soundPlayer.start();
      }
      catch( Exception ex )
      {
        // Do nothing
      }
    }
  }
  
  /** Заполняет строку наград предметами лута; особый предмет выводится в конце.
   *  @param caravan лут каравана (иначе -- поезда). */
  public final void addRewardItems(LayoutInflater inflater, LinearLayout questRewardHolder, boolean caravan)
  {
    // An empty loot list hides the holder entirely (else branch at the end).
    if( ((ArrayList)lootData.loot.entries).size()>0 )
    {
      questRewardHolder.setVisibility(View.VISIBLE);
      
      // The item id kept aside as the special reward: 100 for a caravan, 1 otherwise; that entry
      // is always drawn last and never in the repeated-icon form.
      final int specialIndex = caravan? 100 : 1;
      // oneType means "draw each unit as its own icon without a count"; it starts false for a
      // failed result and is cleared below when there are two or more ordinary entries or any
      // ordinary entry has more than 4 units.
      boolean oneType = !lootData.failed;
      ItemEntry specialItem = null;
      int n1 = 0;
      // First pass: find the special entry and count the others (n1). If several entries share the
      // special id, only the last one is kept and shown.
      for( int ai = 0, n = ((ArrayList)lootData.loot.entries).size(); ai<n; ai++ )
      {
        ItemEntry ie = (ItemEntry)((ArrayList)lootData.loot.entries).get(ai);
        if( ie.item.itemId==specialIndex ) specialItem = ie;
        else
        {
          n1++;
          if( n1>=2 || ie.getCount()>4 ) oneType = false;
        }
      }
      
      // если есть особая вещь и другие вещи -- другие отдельной строкой сверху
      LinearLayout grid = questRewardHolder;
      // With both a special item and ordinary items, the holder turns vertical and gets a new
      // centred horizontal row for the ordinary items, so the special item lands below them; with
      // only the special item, it is added straight to the holder unchanged.
      if( specialItem!=null && n1>0 )
      {
        grid.setOrientation(LinearLayout.VERTICAL);
        grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        grid.setGravity(Gravity.CENTER);
        questRewardHolder.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      for( int ai = 0; ai<((ArrayList)lootData.loot.entries).size(); ai++ )
      {
        ItemEntry ie = (ItemEntry)((ArrayList)lootData.loot.entries).get(ai);
        Item2 item = ie.item;
        if( item.itemId==specialIndex ) continue;
        // Example: one ordinary entry with 3 units gives three icons with count -1; two entries,
        // or one entry with 5 units, give one icon per entry with its count.
        if( oneType )
        {
          final int itemCount = ie.getCount();
          for( int i = 0; i<itemCount; i++ ) GuildScreen.addCostView(activity, inflater, grid, ie.item.sortOrder, -1, -1, true, 0);
        }
        else
        {
          // The last argument is 1 for an entry flagged special, 0 otherwise.
          GuildScreen.addCostView(activity, inflater, grid, item.sortOrder, ie.getCount(), -1, true, ie.special? 1 : 0);
        }
      }
      // The special item goes into questRewardHolder itself, not into the inner row, so it sits
      // under the ordinary items when both exist.
      if( specialItem!=null )
        GuildScreen.addCostView(activity, inflater, questRewardHolder, specialItem.item.sortOrder, specialItem.getCount(), -1, true, specialItem.special? 1 : 0);
    }
    else questRewardHolder.setVisibility(View.GONE);
  }

  /** Показать блок исследователей. 
   *  @param oneRewardLine объединить все награды в одну строку. */
  public final void addExperimentsSection(LayoutInflater inflater, boolean oneRewardLine)
  {
    // -1 means the result has no experimenter part.
    if( lootData.experimenterIndex != -1 )
    {
      // The progress comes from the board's current experimenter, not from an index in lootData.
      ShipType clue = BoardState.instance.experimenter;
      // In one-line mode a mastered experimenter gets no row at all; in the full mode the row is
      // always added.
      if( !oneRewardLine || !clue.mastered )
      {
        final String title = activity.getString(R.string.experimenter);
        final String subTitle = (lootData.experimenterSubtitle != 0 ? activity.getString(lootData.experimenterSubtitle) : null);
        // One-line mode shows only experimenterExp and no loot; the full mode shows the whole
        // result's exp and loot in this row.
        final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, title, subTitle, null, (oneRewardLine? lootData.experimenterExp : lootData.exp), (oneRewardLine? null : lootData.loot), false);
        if( oneRewardLine )
        {
          final TextView tvOverTitle = (TextView)itemView.findViewById(R.id.tvOverTitle);
          tvOverTitle.setText(R.string.experiments);
          tvOverTitle.setVisibility(View.VISIBLE);
        }
        if( !clue.mastered )
        {
          final ProgrBarCircle progrBar = (ProgrBarCircle)itemView.findViewById(R.id.progrCustomLoot);
          GuildScreen.setupStaticCircle(activity, progrBar);
          progrBar.setColorInk(0xFFEFA11C);
          // The level before the gain is derived from current exp minus the progress gained; e.g.
          // exp 250 with progress 60 compares levelFor(190) with levelFor(250), and the circle
          // runs from getProgress(-60) to getProgress(0) with a cap of 10.
          final int lvlPrev = ShipType.levelFor(clue.exp-lootData.experimenterProgress);
          final int lvlCur = ShipType.levelFor(clue.exp);
          animateLevelBar(progrBar, lootData.experimenterProgress, lvlPrev, lvlCur, 10, clue.getProgress(-lootData.experimenterProgress), clue.getProgress(0));
          progrBar.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /** Показать блок кораблей. 
   *  @param oneRewardLine объединить все награды в одну строку. */
  public final void addShipSection(LayoutInflater inflater, boolean oneRewardLine)
  {
    // кораблик
    if( lootData.shipIndex != -1 )
    {
      // shipIndex is used directly as an index into BoardState.instance.shipTypes; it must be
      // within that array when not -1.
      ShipType ship = BoardState.instance.shipTypes[lootData.shipIndex];
      // A mastered ship is left out in one-line mode, but the extra-finding row below is still
      // added because it sits outside this check.
      if( !oneRewardLine || !ship.mastered )
      {
        final String title = activity.getString(ship.nameRes);
        final String subTitle = (lootData.shipSubtitle != 0 ? activity.getString(lootData.shipSubtitle) : null);
        final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, title, subTitle, null, (oneRewardLine? lootData.shipExp : lootData.exp), (oneRewardLine? null : lootData.loot), false);
        if( oneRewardLine )
        {
          final TextView tvOverTitle = (TextView)itemView.findViewById(R.id.tvOverTitle);
          tvOverTitle.setText(R.string.ship);
          tvOverTitle.setVisibility(View.VISIBLE);
        }
        if( !ship.mastered )
        {
          final ProgrBarCircle progrBar = (ProgrBarCircle)itemView.findViewById(R.id.progrCustomLoot);
          GuildScreen.setupStaticCircle(activity, progrBar);
          // Same before/after scheme as the experimenter: levelFor(exp - shipProgress) against
          // levelFor(exp), with a cap of 10.
          final int lvlPrev = ShipType.levelFor(ship.exp-lootData.shipProgress);
          final int lvlCur = ShipType.levelFor(ship.exp);
          animateLevelBar(progrBar, lootData.shipProgress, lvlPrev, lvlCur, 10, ship.getProgress(-lootData.shipProgress), ship.getProgress(0));
          progrBar.setVisibility(View.VISIBLE);
        }
      }
      
      // дополнительная находка
      GridCell extraFinding = lootData.extraFinding;
      if( extraFinding!=null )
      {
        // A width of 0 selects the default text; any other value is used directly as a string
        // resource id.
        final int lineTextId = (extraFinding.width==0)? R.string.ship_found_something_else : extraFinding.width;
        final String title = activity.getString(lineTextId);
        // A one-off inventory holds the finding so the row can reuse the normal loot drawing: the
        // first item is the TextSpan position of items with extraFindingCount units.
        final Inventory inventory = new Inventory(1, (byte)0);
        ItemEntry ie0 = inventory.add(((TextSpan)lootData.extraFinding.items).position, lootData.extraFindingCount);
        ie0.special = lootData.extraFindingSpecial;
        TextSpan cond = (TextSpan)lootData.extraFinding.texture;
        // A second item, taken from texture's position and length, is added only when that span
        // exists and extraFindingHasSecond is set.
        if( cond!=null && lootData.extraFindingHasSecond ) inventory.add(cond.position, cond.getLength()).special = lootData.extraFindingSecondSpecial;
        final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, false, true, title, null, null, 0, inventory, true);
        // A non-zero height is used as a drawable resource for the left icon.
        if( lootData.extraFinding.height!=0 )
        {
          final ImageView icon0 = (ImageView)itemView.findViewById(R.id.icoLeft);
          icon0.setImageResource(lootData.extraFinding.height);
          icon0.setVisibility(View.VISIBLE);
        }
        // The info hint (a 22 dp info icon followed by text at 85% size) is shown only in the full
        // ship dialog, not in the combined one-line list.
        if( !oneRewardLine )
        {
          final TextView hintView = (TextView)itemView.findViewById(R.id.tvHint);
          SpannableStringBuilder fullText = new SpannableStringBuilder();
          SpanTextUtils.appendDrawable(activity, fullText, R.drawable.ic_info, (int)(activity.getResources().getDisplayMetrics().density*22.0f), 0);
          fullText.append(" ");
          SpanTextUtils.appendRelSizeText(fullText, activity.getString(R.string.finding_not_depend_on_sail_type), 0.85f, false);
          hintView.setText(fullText);
          hintView.setVisibility(View.VISIBLE);
        }
      }
    }
  }
  
  /** Показать блок поезда.
   *  @param oneRewardLine объединить все награды в одну строку. */
  public final void addTrainSection(LayoutInflater inflater, boolean oneRewardLine)
  {
    // Train rows start with no title, exp or loot; the title area is set up by hand below.
    final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, null, null, null, 0, null, false);
    if( oneRewardLine )
    {
      final TextView tvOverTitle = (TextView)itemView.findViewById(R.id.tvOverTitle);
      tvOverTitle.setText(R.string.train);
      tvOverTitle.setVisibility(View.VISIBLE);
    }
    // The generic quest title is hidden and only the special title (when titleRes is non-zero) and
    // the skill label are used.
    itemView.findViewById(R.id.titleHolder).setVisibility(View.VISIBLE);
    itemView.findViewById(R.id.questTitle).setVisibility(View.GONE);
    if( lootData.titleRes != 0 )
    {
      final TextView tvQuestTitleSpecial = (TextView)itemView.findViewById(R.id.tvQuestTitleSpecial);
      final String title = activity.getString(lootData.titleRes);
      tvQuestTitleSpecial.setText(title);
      tvQuestTitleSpecial.setVisibility(View.VISIBLE);
    }
    // The skill label and level circle appear only when train progress was gained.
    if( lootData.trainProgress>0 )
    {
      final TextView tvTitleSkillSpecial = (TextView)itemView.findViewById(R.id.tvTitleSkillSpecial);
      final String title = activity.getString(R.string.engineman);
      tvTitleSkillSpecial.setText(title);
      tvTitleSkillSpecial.setVisibility(View.VISIBLE);
      final ProgrBarCircle progrBar = (ProgrBarCircle)itemView.findViewById(R.id.progrCustomLoot);
      GuildScreen.setupStaticCircle(activity, progrBar);
      progrBar.setColorInk(0xFFDF3D11);
      final BoardState board = BoardState.instance; 
      // Before/after levels come from trainExp minus the gained progress and from trainExp itself,
      // with a cap of 10.
      final int lvlPrev = BoardState.trainSkillLevel(board.trainExp-lootData.trainProgress);
      final int lvlCur = BoardState.trainSkillLevel(board.trainExp);
      animateLevelBar(progrBar, lootData.trainProgress, lvlPrev, lvlCur, 10, board.getTrainSkillProgress(-lootData.trainProgress), board.getTrainSkillProgress(0));
      progrBar.setVisibility(View.VISIBLE);
    }
    final LinearLayout questRewardHolder = (LinearLayout)itemView.findViewById(R.id.questRewardHolder);
    // One-line mode shows no reward items for the train; the full mode lists them with special id
    // 1.
    if( oneRewardLine ) questRewardHolder.setVisibility(View.GONE);
    else addRewardItems(inflater, questRewardHolder, false);
  }
  
  /** Показать диалог. */
  public final void show(final BaseActivity activity, int showType, GuildWorldInfo saveable, Dialog2 lootData, DialogInterface.OnDismissListener listener)
  {
    // These fields must be set first: every helper called below reads activity and lootData.
    this.activity = activity;
    this.lootData = lootData;
    
    // Exactly one flag is true for showType 1 to 11; any other value leaves all false and gives
    // the plain layout with the default header text.
    boolean showMosaicBtn = (showType==1);
    boolean newLevel = (showType==2);
    boolean reaction = (showType==3);
    boolean noHeader = (showType==4);
    boolean showShip = (showType==5);
    boolean showExperiments = (showType==6);
    boolean caravan = (showType==7);
    boolean train = (showType==8);
    boolean airship = (showType==9);
    boolean showHero = (showType==10);
    boolean overLevelReward = (showType==11);

    // считаем
    final int experience = lootData.getTotalExp();
    // Single-reward results (ship, experiments, caravan, train, airship) are shown as rows in
    // questHolder instead of the inventory grid.
    final boolean oneRewardLine = (showShip || showExperiments || caravan || train || airship);
    // These modes hide the whole experience and level block.
    final boolean noExpBlock = (noHeader || oneRewardLine || showHero || overLevelReward);
    
    // сохраняем
    showMosaic = showMosaicBtn;
    
    density = activity.getResources().getDisplayMetrics().density;
    
    dialog = new Dialog(activity);
    
    final String sep = UApp.getSeparator(true);
    final String sepS = UApp.getSeparator(false);

    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final int layoutId = R.layout.guild_dlg_loot;
    // Inflated without a parent; the dialog becomes its parent through setContentView at the end.
    contentLayout = (LimitedLinearLayout)inflater.inflate(layoutId, null);
    UApp.prepareLayout(contentLayout, false);
    BaseActivity.enableSoundFxReqByPref(contentLayout);
    // The height limit must be applied before content is added so the layout stays within the
    // screen.
    CustomDialog.limitHeight(activity, contentLayout);

    TextView tvMessage = (TextView)contentLayout.findViewById(R.id.textMessage);
    // Types 1 and unknown values fall through the chain and keep the layout's own header text.
    if( noHeader || overLevelReward ) tvMessage.setVisibility(View.GONE);
    else if( newLevel )
    {
      tvMessage.setText(R.string.new_level);
    }
    else if( reaction )
    {
      tvMessage.setText(activity.getString(R.string.reaction_products)+sepS);
    }
    else if( showShip )
    {
      tvMessage.setText(R.string.ship);
    }
    else if( showExperiments )
    {
      tvMessage.setText(R.string.experiments);
    }
    else if( caravan )
    {
      tvMessage.setText(R.string.caravan);
    }
    else if( train )
    {
      tvMessage.setText(R.string.train);
    }
    else if( airship )
    {
      tvMessage.setText(R.string.airship);
    }
    else if( showHero )
    {
      // Hero header: failure first, then leaving the dungeon, otherwise completion.
      tvMessage.setText(lootData.failed? R.string.hero_unconscious : (lootData.leftDungeon? R.string.hero_left_dungeon : R.string.dungeon_complete));
    }
    
    TypeWriteTextView txtExp = (TypeWriteTextView)contentLayout.findViewById(R.id.txtExp);
    // The exp line is hidden in the new-level case as well, where the reward label takes its
    // place.
    txtExp.setVisibility(newLevel || noExpBlock? View.GONE : View.VISIBLE);
    if( !noExpBlock )
    {
      // The level circle is hidden for reaction results; otherwise it is drawn from the total
      // experience.
      if( reaction || overLevelReward )
      {
        contentLayout.findViewById(R.id.lvlHolder).setVisibility(View.GONE);
      }
      else
      {
        final ProgrBarCircle progrLvl = (ProgrBarCircle)contentLayout.findViewById(R.id.progrLvl);
        GuildScreen.updateLevelCircle(activity, true, progrLvl, experience, true, newLevel);
      }
    }
    else contentLayout.findViewById(R.id.lvlExpHolder).setVisibility(View.GONE);
    
    final TypeWriteTextView txtExpRemaining = (TypeWriteTextView)contentLayout.findViewById(R.id.txtExpRemain);
    // The remaining-exp line is wanted only in the ordinary exp display, and is dropped again when
    // GuildScreen returns no text.
    boolean showRemExp = !newLevel && !noExpBlock;
    final boolean forceExpRemaining = (reaction || overLevelReward);
    if( !noExpBlock )
    {
      if( newLevel )
      {
        final TextView tv = (TextView)contentLayout.findViewById(R.id.txtReward);
        tv.setText(activity.getString(R.string.reward)+sepS);
        tv.setVisibility(View.VISIBLE);
      }
      else
      {
        StringBuilder sb = new StringBuilder();
        MathUtil2.appendLabel(activity, R.string.experience, sb, sep);
        sb.append(lootData.exp);
        // Example: base 120 and total 150 give "Experience: 120 (150)"; when they are equal only
        // the base is shown.
        if( experience>lootData.exp ) sb.append(" (").append(experience).append(")");
        
        String sRemaining = null;
        if( showRemExp )
        {
          sRemaining = GuildScreen.remainingXpText(activity, true, forceExpRemaining);
          if( sRemaining==null ) showRemExp = false;
        }
        
        // Reaction results get the text at once; the others type it out at 100 ms per letter.
        if( forceExpRemaining )
        {
          txtExp.setText(sb.toString());
          if( showRemExp ) txtExpRemaining.setText(sRemaining);
        }
        else
        {
          txtExp.setLetterDuration(100);
          txtExp.setTypeWriteText(sb.toString());
          if( showRemExp )
          {
            txtExpRemaining.setLetterDuration(100);
            txtExpRemaining.setTypeWriteText(sRemaining);
          }
        }
      }
    }
    // Visibility is set after all branches because showRemExp may have been cleared when no text
    // was available.
    txtExpRemaining.setVisibility(showRemExp? View.VISIBLE : View.GONE);

    inventoryHolder = contentLayout.findViewById(R.id.invHolder);
    final CorrectGridView gridInventory = (CorrectGridView)contentLayout.findViewById(R.id.gridInventory);
    if( !oneRewardLine && !noHeader )
    {
      // The adapter mode is 4 for hero, 3 for over-level reward and 2 otherwise; all grids share
      // inventoryClickListener.
      gridInventory.setAdapter(new GuildListAdapter(activity, lootData.loot, (showHero? 4 : (overLevelReward? 3 : 2)), inventoryClickListener));

      // сетка на 5 столбцов
      final int columnCnt = 5;
      GuildScreen.setupInventoryGrid(gridInventory, columnCnt, false, false);
      
      // Hero and new-level layouts have other content above, so the inventory block's top margin
      // is removed.
      if( showHero || newLevel )
      {
        ((ViewGroup.MarginLayoutParams)inventoryHolder.getLayoutParams()).topMargin = 0;
        inventoryHolder.requestLayout();
      }

      final ArrayList petsLoot = lootData.pets;
      // The pets grid stays hidden unless the result has at least one pet.
      if( petsLoot!=null && !petsLoot.isEmpty() )
      {
        final CorrectGridView gridPets = (CorrectGridView)contentLayout.findViewById(R.id.gridPets);
        gridPets.setAdapter(new PetAdapter(activity, lootData.pets, null));
        GuildScreen.setupInventoryGrid(gridPets, columnCnt, false, false);
        gridPets.setVisibility(View.VISIBLE);
      }
    }
    else inventoryHolder.setVisibility(View.GONE);
    
    // итоги экспедиции
    final boolean showExpedition = showMosaicBtn && (lootData.expeditionResult!=null || lootData.expedition!=null);
    expeditionHolder = (ViewGroup)contentLayout.findViewById(R.id.expeditionHolderMovable);
    expeditionHolder.setVisibility(showExpedition? View.VISIBLE : View.GONE);
    if( showExpedition )
    {
      // With a result, the reward part is shown; without one, the progress stars and description
      // are shown instead.
      final boolean expStarted = (lootData.expeditionResult!=null);
      contentLayout.findViewById(R.id.expeditionProgressHolder).setVisibility(expStarted? View.GONE : View.VISIBLE);
      contentLayout.findViewById(R.id.expeditionRewardHolder).setVisibility(expStarted? View.VISIBLE : View.GONE);
      if( expStarted )
      {
        TextView txtExpeditionExp = (TextView)contentLayout.findViewById(R.id.txtExpeditionExp);
        // The expedition exp line is hidden when that reward gives no experience.
        txtExpeditionExp.setVisibility(lootData.expeditionResult.reward.exp>0? View.VISIBLE : View.GONE);
        if( lootData.expeditionResult.reward.exp>0 )
        {
          StringBuilder sbCount = new StringBuilder();
          MathUtil2.appendLabel(activity, R.string.experience, sbCount, sep);
          sbCount.append(lootData.expeditionResult.reward.exp);
          txtExpeditionExp.setText(sbCount.toString());
        }
        final Inventory expLoot = new Inventory(1, (byte)0);
        // Each TextSpan gives an item id (position) and count (length); special flags are copied
        // only while the special array is long enough, so a shorter or missing array leaves later
        // items unflagged.
        for( int ai = 0; ai<lootData.expeditionResult.reward.items.length; ai++ )
        {
          TextSpan ti = lootData.expeditionResult.reward.items[ai];
          ItemEntry ie0 = expLoot.add(ti.position, ti.getLength());
          if( lootData.expeditionResult.special!=null && ai<lootData.expeditionResult.special.length ) ie0.special = lootData.expeditionResult.special[ai];
        }
        final CorrectGridView gridExpedition = (CorrectGridView)contentLayout.findViewById(R.id.gridExpedition);
        gridExpedition.setAdapter(new GuildListAdapter(activity, expLoot, 2, inventoryClickListener));
        GuildScreen.setupInventoryGrid(gridExpedition, 5, true, true);
      }
      else
      {
        final RatingBar progrExpedition = (RatingBar)contentLayout.findViewById(R.id.rbExpeditionProgrPrev);
        final RatingBar progrExpeditionCur = (RatingBar)contentLayout.findViewById(R.id.rbExpeditionProgrCur);
        final TextView txtExpeditionDesc = (TextView)contentLayout.findViewById(R.id.tvExpeditionDesc);
        // Current stage stars are drawn from the current progress.
        PairTable pe0 = lootData.expedition.itemAt(lootData.expeditionStage);
        GuildScreen.setRatingStars(progrExpeditionCur, lootData.expeditionProgress, pe0);
        
        // The previous-stage bar is shown only when a stage was just completed and it is not stage
        // 0; without the stage>0 check quest1 would drop to -1.
        int progrExpedAlpha = (lootData.stageCompleted && lootData.expeditionStage>0)? 255 : 0;
        progrExpedition.setVisibility((progrExpedAlpha>0)? View.VISIBLE : View.GONE);
        int quest1 = lootData.expeditionStage;
        if( progrExpedAlpha>0 )
        {
          // quest1 is moved back one stage, so the description below covers the previous stage
          // too; e.g. stage 2 completed shows stage 1 full (size*1000) and describes stages 1 to
          // 2.
          PairTable pePrev = lootData.expedition.itemAt(--quest1);
          GuildScreen.setRatingStars(progrExpedition, pePrev.size*1000, pePrev);
        }
        SpannableStringBuilder ssbDesc = new SpannableStringBuilder();
        lootData.expedition.appendItems(activity, ssbDesc, quest1, lootData.expeditionStage, lootData.expeditionStage, lootData.expeditionProgress);
        txtExpeditionDesc.setText(ssbDesc);
      }
    }
    
    // Quest cards appear only in these modes and only when the result has quests.
    final boolean showPlayerCards = (showMosaicBtn || noHeader || showShip || showExperiments || caravan || train || airship || showHero || overLevelReward) && !lootData.quests.isEmpty();
    final boolean showShips = overLevelReward && (lootData.shipIndex!=-1);
    final boolean showExperimentsSection = overLevelReward && (lootData.experimenterIndex!=-1);
    final boolean showRobbed = overLevelReward && lootData.failed;
    final boolean showTrainSection = overLevelReward && (lootData.trainProgress>0);
    questHolder = (ViewGroup)contentLayout.findViewById(R.id.questHolderMovable);
    // The holder is also needed for the one-line rows and for the over-level sections even when
    // there are no quests.
    questHolder.setVisibility((showPlayerCards || oneRewardLine || (overLevelReward && (showShips || showExperimentsSection || showRobbed || showTrainSection)))? View.VISIBLE : View.GONE);
    
    // In hero mode the quest block is moved to right after the over-level reward block in column1;
    // if that block is not found it stays where the layout put it.
    if( showPlayerCards && showHero )
    {
      final LinearLayout column1 = (LinearLayout)contentLayout.findViewById(R.id.column1);
      // найти позицию сразу после блока награды за сверхуровень
      final View heroOverLevelRewardHolder = contentLayout.findViewById(R.id.heroOverLvlRewardHolder);
      int idx = -1;
      for( int ai = 0; ai<column1.getChildCount(); ai++ )
      {
        if( column1.getChildAt(ai)!=heroOverLevelRewardHolder ) continue;
        idx = ai+1;
        break;
      }
      if( idx!=-1 )
      {
        ((ViewGroup)questHolder.getParent()).removeView(questHolder);
        column1.addView(questHolder, idx);
        ((ViewGroup.MarginLayoutParams)questHolder.getLayoutParams()).bottomMargin = 0;
        questHolder.requestLayout();
      }
    }
      
    // Over-level rewards stack every applicable section in one-line form in a fixed order: ship,
    // experiments, robbed notice, train; the other modes add at most one section.
    if( overLevelReward )
    {
      if( showShips )
      {
        addShipSection(inflater, true);
      }
      if( showExperimentsSection )
      {
        addExperimentsSection(inflater, true);
      }
      if( showRobbed )
      {
        final String title = activity.getString(R.string.caravan_robbed);
        GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, null, null, title, 0, null, false);
      }
      if( showTrainSection )
      {
        addTrainSection(inflater, true);
      }
    }
    else if( showShip )
    {
      addShipSection(inflater, false);
    }
    else if( showExperiments )
    {
      addExperimentsSection(inflater, false);
    }
    else if( caravan )
    {
      // Добавить надпись
      final String title = activity.getString(lootData.titleRes);
      // A robbed caravan shows the notice as the subtitle under its title.
      final String subTitle = (lootData.failed? activity.getString(R.string.caravan_robbed) : null);
      final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, title, null, subTitle, lootData.exp, null, false);
      final LinearLayout questRewardHolder = (LinearLayout)itemView.findViewById(R.id.questRewardHolder);
      // Caravan rewards treat item id 100 as the special item.
      addRewardItems(inflater, questRewardHolder, true);
    }
    else if( train )
    {
      addTrainSection(inflater, false);
    }
    else if( airship )
    {
      final String title = activity.getString(lootData.titleRes);
      final View itemView = GuildScreen.addCustomLootRow(activity, inflater, density, questHolder, true, false, title, null, null, lootData.exp, null, false);
      final LinearLayout questRewardHolder = (LinearLayout)itemView.findViewById(R.id.questRewardHolder);
      // Airship items are all drawn in one row with their counts; no entry is singled out.
      if( ((ArrayList)lootData.loot.entries).size()>0 )
      {
        questRewardHolder.setVisibility(View.VISIBLE);
        for( int ai = 0; ai<((ArrayList)lootData.loot.entries).size(); ai++ )
        {
          ItemEntry ie = (ItemEntry)((ArrayList)lootData.loot.entries).get(ai);
          Item2 item = ie.item;
          GuildScreen.addCostView(activity, inflater, questRewardHolder, item.sortOrder, ie.getCount(), -1, true, ie.special? 1 : 0);
        }
      }
      else questRewardHolder.setVisibility(View.GONE);
    }
    else if( showHero )
    {
      contentLayout.findViewById(R.id.heroHolder).setVisibility(View.VISIBLE);
      
      // Hero data comes from the board's current world, not from lootData.
      final FamiliarGroup g = BoardState.instance.getCurrentWorld();
      
      // показать героя
      final USpriteView imgHero = (USpriteView)contentLayout.findViewById(R.id.sprHero);
      imgHero.setAsset(g.getHeroSprite(false), 0);
      
      // показать информацию об уровне подземки
      TextView txtDungeonLvl = (TextView)contentLayout.findViewById(R.id.txtDungeonLvl);
      txtDungeonLvl.setTypeface(UApp.instance.getTypeface(activity));
      
      // The label mode is 3 in special mode and 0 otherwise; a 6 dp black outline span covers the
      // whole label.
      SpannableStringBuilder txt = new SpannableStringBuilder(GameTables.getLabel(lootData.dungeonLevel, (lootData.specialMode? 3 : 0)));
      txt.setSpan(new OutlineSpan(6.0f*density, 0xFF000000, true), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      // A colour of 0 from pieceColor means none, so the light page text colour is used instead.
      txtDungeonLvl.setTextColor((GameTables.pieceColor(lootData.dungeonLevel, (lootData.specialMode? 3 : 0)) != 0 ? GameTables.pieceColor(lootData.dungeonLevel, (lootData.specialMode? 3 : 0)) : activity.getResources().getColor(R.color.dng_page_txt_lite)));
      txtDungeonLvl.setText(txt);
      
      int sz = (int)(28.0f*density);
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_xp, sz, 0);
      ssb.append(" ");
      final String sXP = String.valueOf(lootData.heroExp);
      // Special mode shows only the hero's exp; otherwise "exp + bonus".
      ssb.append(lootData.specialMode? sXP : (sXP+" + "+lootData.heroExpBonus));
      final TypeWriteTextView txtExpHero = (TypeWriteTextView)contentLayout.findViewById(R.id.txtExpHero);
      txtExpHero.setTypeface(UApp.instance.getTypeface(activity));
      txtExpHero.setLetterDuration(100);
      txtExpHero.setTypeWriteText(ssb);
      
      if( lootData.petsExp!=null )
      {
        final LinearLayout petsExpHolder = (LinearLayout)contentLayout.findViewById(R.id.petsExpHolder);
        petsExpHolder.setVisibility(View.VISIBLE);
        LinearLayout exRow = petsExpHolder;
        int petIdx = 0;
        // At most three pets are shown. An index is skipped when its exp entry is missing or null
        // or the world has fewer companions.
        for( int ai = 0; ai<3; ai++ )
        {
          if( lootData.petsExp==null || ai>=lootData.petsExp.size() || lootData.petsExp.get(ai)==null || ai>=g.companions.size() ) continue;
          final Dialog2.PetExp petExp = (Dialog2.PetExp)lootData.petsExp.get(ai);
          final View itemView = inflater.inflate(R.layout.guild_itm_pet_exp, null);
          final ImageView icoPetExp = (ImageView)itemView.findViewById(R.id.icoPetExp);
          final TypeWriteTextView txtPetExp = (TypeWriteTextView)itemView.findViewById(R.id.tvPetExp);
          icoPetExp.setImageResource(R.drawable.itm_pet_rank_32);
          String petText = String.valueOf(petExp.exp);
          if( !lootData.specialMode ) petText += (" + "+petExp.bonus);
          txtPetExp.setTypeface(UApp.instance.getTypeface(activity));
          txtPetExp.setLetterDuration(100);
          txtPetExp.setTypeWriteText(petText);
          // The first shown pet creates a centred horizontal row inside the holder and the second
          // joins it; the third is added to petsExpHolder directly. Skipped indices do not count,
          // so petIdx follows shown pets only.
          if( petIdx==0 )
          {
            exRow = new LinearLayout(activity);
            exRow.setOrientation(LinearLayout.HORIZONTAL);
            exRow.setGravity(Gravity.CENTER);
            petsExpHolder.addView(exRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          }
          else if( petIdx==2 )
          {
            // второй ряд
            exRow = petsExpHolder;
          }
          exRow.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          petIdx++;
        }
        
      }
      
      if( lootData.valor>0 )
      {
        final TextView txtValor = (TextView)contentLayout.findViewById(R.id.tvValor);
        ssb = new SpannableStringBuilder();
        sz = (int)(22.0f*density);
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_valor, sz, 0);
        ssb.append(" " + String.valueOf(lootData.valor));
        txtValor.setText(ssb);
        txtValor.setVisibility(View.VISIBLE);
      }
      
      // расчет уровней и кружка
      final int maxLevel = FamiliarGroup.maxLevel(true);
      final int lvlCur = g.getLevel(false);
      final int lvlPrev = GuildLootDialog.heroLevelForExp(g.getExp()-lootData.heroExpBonus);
      final ProgrBarCircle progrLvlHero = (ProgrBarCircle)contentLayout.findViewById(R.id.progrLvlHero);
      GuildScreen.setupCircleStyle(progrLvlHero, 3, 0xFF80D080, 0xFFD0D0D0);
      animateLevelBar(progrLvlHero, lootData.heroExpBonus, lvlPrev, lvlCur, maxLevel, g.getLevelPercent(-lootData.heroExpBonus), g.getLevelPercent(0));
      
      if( lootData.overLevelReward!=null )
      {
        contentLayout.findViewById(R.id.heroOverLvlRewardHolder).setVisibility(View.VISIBLE);
        final CorrectGridView gridOvrReward = (CorrectGridView)contentLayout.findViewById(R.id.gridHeroOvrReward);
        gridOvrReward.setAdapter(new GuildListAdapter(activity, lootData.overLevelReward, 2, inventoryClickListener));
        GuildScreen.setupInventoryGrid(gridOvrReward, 5, true, true);
        final TextView txtInfo = (TextView)contentLayout.findViewById(R.id.tvHeroOvrLvlInfo);
        txt = new SpannableStringBuilder(activity.getString(R.string.over_level_reward_desc));
        // The extra line appears only up to level 50, with %d replaced by 50; the total valor is
        // always appended after a blank line.
        if( lvlCur<=50 ) txt.append("\n"+activity.getString(R.string.mp_will_increase_d).replace("%d", String.valueOf(50)));
        txt.append("\n\n");
        sz = (int)(20.0f*density);
        SpanTextUtils.appendDrawable(activity, txt, R.drawable.itm_valor, sz, 0);
        txt.append(" "+activity.getString(R.string.valor)+UApp.getSeparator(true)+lootData.valorTotal);
        txtInfo.setText(txt);
      }
        
      
      // заголовок инвентаря
      final TextView txtHeroFound = (TextView)contentLayout.findViewById(R.id.txtInventory);
      txtHeroFound.setVisibility(View.VISIBLE);
      
      
      // двери и проходы
      SpannableStringBuilder ssbGate = null;
      // Door lines are built only when a locked or unlocked door value is set (-1 means none).
      if( lootData.lockedDoor!=-1 || lootData.unlockedDoor!=-1 )
      {
        ssbGate = new SpannableStringBuilder();
        sz = (int)(30.0f*density);
        PorterDuffColorFilter cf;
        if( lootData.lockedDoor!=-1 )
        {
          ssbGate.append(activity.getString(R.string.door_locked)+"\n");
          SpanTextUtils.appendFilteredDrawable(activity, ssbGate, GameTables.backgroundIcon(lootData.lockedDoor, true, false), sz, 0, (PorterDuffColorFilter) GameTables.pieceFilter(lootData.lockedDoor, 0));
          ssbGate.append(" "+GameTables.getLabel(lootData.lockedDoor, 0));
        }
        
        if( lootData.unlockedDoor!=-1 )
        {
          if( ssbGate.length()>0 ) ssbGate.append("\n");
          ssbGate.append(activity.getString(R.string.door_unlocked)+"\n");
          cf = (PorterDuffColorFilter) GameTables.pieceFilter(lootData.unlockedDoor, 0);
          // An emerald key uses its own drawable with no tint; other keys use the black-and-white
          // key tinted with the door's filter.
          final boolean isDiamondKey = GameTables.isEmeraldKey(lootData.unlockedDoor);
          SpanTextUtils.appendFilteredDrawable(activity, ssbGate, isDiamondKey? R.drawable.itm_emerald_key : R.drawable.itm_key_gate_bw, sz, 0, isDiamondKey? null : cf);
          SpanTextUtils.appendFilteredDrawable(activity, ssbGate, GameTables.backgroundIcon(lootData.unlockedDoor, false, false), sz, 0, cf);
          ssbGate.append(" "+GameTables.getLabel(lootData.unlockedDoor, 0));
        }

        if( lootData.discoveredPassage!=-1 )
        {
          if( ssbGate.length()>0 ) ssbGate.append("\n");
          ssbGate.append(activity.getString(R.string.passage_discovered)+"\n");
          cf = (PorterDuffColorFilter) GameTables.pieceFilter(lootData.discoveredPassage, 0);
          SpanTextUtils.appendFilteredDrawable(activity, ssbGate, GameTables.backgroundIcon(lootData.discoveredPassage, false, false), sz, 0, cf);
          ssbGate.append(" "+GameTables.getLabel(lootData.discoveredPassage, 0));
        }
      }
      
      // Lost items add a heading to the same text and list each item in gray in lostItemsHolder.
      if( lootData.lostItems!=null && !((ArrayList)lootData.lostItems.entries).isEmpty() )
      {
        if( ssbGate==null ) ssbGate = new SpannableStringBuilder();
        else if( ssbGate.length()>0 ) ssbGate.append("\n\n");
        ssbGate.append(activity.getString(R.string.items_lost));
        final LinearLayout lostItemsHolder = (LinearLayout)contentLayout.findViewById(R.id.lostItemsHolder);
        lostItemsHolder.setVisibility(View.VISIBLE);
        final int grayColor = activity.getResources().getColor(R.color.dng_page_txt_lite);
        for( int ai = 0; ai<((ArrayList)lootData.lostItems.entries).size(); ai++ )
        {
          ItemEntry ie = (ItemEntry)((ArrayList)lootData.lostItems.entries).get(ai);
          final TextView txtItem = GuildScreen.addResourceCost(inflater, density, lostItemsHolder, ai, ie.item.itemId, ie.getCount(), true, false); 
          txtItem.setTextColor(grayColor);
        }
      }
      
      // The doors text view stays hidden unless doors or lost items produced text.
      if( ssbGate!=null )
      {
        TextView txtDoors = (TextView)contentLayout.findViewById(R.id.tvDoors);
        txtDoors.setText(ssbGate);
        txtDoors.setVisibility(View.VISIBLE);
      }
    }
    
    if( showPlayerCards )
    {
      final ArrayList questGoals = lootData.quests;
      // Two passes: type-3 quests are added first so their cards are on top, then the rest in list
      // order.
      for( int ai = 0, size1 = questGoals.size(); ai<size1; ai++ )
      {
        // Entries may be trackers or plain quests; trackerOf wraps the latter.
        VisitTracker vt = GuildLootDialog.trackerOf(questGoals.get(ai));
        Quest qz = vt.owner;
        if( qz.type!=3 ) continue;    
        final View questCard = GuildScreen.addQuestCard(activity, null, this, inflater, density, questHolder, qz, vt, false, false, null, false, false);
        // The artifact image is shown on the card whose quest matches questArtifactId; the item
        // must exist in activeItemsById.
        if( vt.owner.matchesLast(lootData.questArtifactId) )
        {
          final ImageView imgArtifact = (ImageView)questCard.findViewById(R.id.imgArtifact);
          Item2 itm = (Item2)BoardState.activeItemsById.get(lootData.questArtifactId);
          imgArtifact.setImageResource(itm.sortOrder);
          imgArtifact.setVisibility(View.VISIBLE);
        }
      }
      
      // остальные задания
      for( int ai = 0, size1 = questGoals.size(); ai<size1; ai++ )
      {
        final VisitTracker vt = GuildLootDialog.trackerOf(questGoals.get(ai));
        final Quest qz = vt.owner;
        if( qz.type==3 ) continue;
        GuildScreen.addQuestCard(activity, null, this, inflater, density, questHolder, qz, vt, false, false, null, false, false);
      }
    }
    
    if( newLevel )
    {
      // Выяснить новые предметы, если новый уровень
      StringBuilder sb = new StringBuilder();
      BoardState g = BoardState.instance;
      g.appendTooltipFor(g.bonus, activity, sb);
      // The "now available" block is shown only when the tooltip produced text; the heading is
      // inserted in front of it.
      if( sb.length()!=0 )
      {
        contentLayout.findViewById(R.id.nowAvailableHolder).setVisibility(View.VISIBLE);
        sb.insert(0, activity.getString(R.string.now_available_to_you));
        
        final TextView nowAvailable = (TextView)contentLayout.findViewById(R.id.nowAvailable);
        nowAvailable.setText(sb);
      }
    }
    
    final int iconSize = (int)(20.0f*density);
    bonusHolder = contentLayout.findViewById(R.id.bonusHolder);
    // The bonus block is shown for any bonus exp or any penalty.
    if( lootData.getBonusExp()>0 || lootData.hintsPenalty>0 || lootData.trivialLinesPenalty>0 )
    {
      bonusHolder.setVisibility(View.VISIBLE);
      
      TextView txtBonusExp = (TextView)contentLayout.findViewById(R.id.tvBonusExp);
      SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.extra_experience)+sepS);
      // Everything after the heading is shrunk to 90% by the span set at the end.
      final int spanStart = ssb.length();
      if( lootData.locationExp>0 )
      {
        // The location line needs a cell for locationCode; its x is used as the label resource.
        // Without a cell the line is skipped.
        GridCell cell = BoardState.findByCode(lootData.locationCode);
        if( cell!=null )
        {
          StringBuilder sb = new StringBuilder("\n");
          MathUtil2.appendLabel(activity, cell.x, sb, sep);
          MathUtil2.appendBonus(sb, lootData.locationExp, ssb);
        }
      }
      if( lootData.boosterExp>0 )
      {
        StringBuilder sb = new StringBuilder("\n");
        // The booster name comes from entry 5 of BoardState.instance.boosters.
        MathUtil2.appendLabel(activity, BoardState.instance.boosters[5].nameRes, sb, sep);
        MathUtil2.appendBonus(sb, lootData.boosterExp, ssb);
      }
      if( lootData.senpaiExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_senpai, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.senpai, sb, sep);
        MathUtil2.appendBonus(sb, lootData.senpaiExp, ssb);
      }
      if( lootData.shivaExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_dancing_shiva, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.itm_dancing_shiva, sb, sep);
        MathUtil2.appendBonus(sb, lootData.shivaExp, ssb);
      }
      if( lootData.codexExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_codex, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.itm_codex, sb, sep);
        MathUtil2.appendBonus(sb, lootData.codexExp, ssb);
      }
      if( lootData.projectsExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_recycling, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.projects, sb, sep);
        MathUtil2.appendBonus(sb, lootData.projectsExp, ssb);
      }
      if( lootData.vaseExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_porcelain_vase, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.itm_porcelain_vase, sb, sep);
        MathUtil2.appendBonus(sb, lootData.vaseExp, ssb);
      }
      if( lootData.artifactExp>0 )
      {
        // The artifact line is skipped when artifactId is not in activeItemsById.
        Item2 itm = (Item2)BoardState.activeItemsById.get(lootData.artifactId);
        if( itm!=null )
        {
          ssb.append("\n");
          SpanTextUtils.appendDrawable(activity, ssb, itm.sortOrder, iconSize, 0);
          StringBuilder sb = new StringBuilder(" ");
          sb.append(itm.buildShortName(activity)).append(sep);
          MathUtil2.appendBonus(sb, lootData.artifactExp, ssb);
        }
      }
      if( lootData.chariotExp>0 )
      {
        ssb.append("\n");
        SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_chariot, iconSize, 0);
        StringBuilder sb = new StringBuilder(" ");
        MathUtil2.appendLabel(activity, R.string.itm_chariot, sb, sep);
        MathUtil2.appendBonus(sb, lootData.chariotExp, ssb);
      }
      if( lootData.hintsPenalty>0 || lootData.trivialLinesPenalty>0 )
      {
        ssb.append("\n");
        // A half-size empty line separates the bonuses from the penalties.
        SpanTextUtils.appendRelSizeText(ssb, "\n", 0.5f, false);
        boolean printed = false;
        if( lootData.hintsPenalty>0 )
        {
          SpanTextUtils.appendDrawable(activity, ssb, R.drawable.ic_lamp, iconSize, 0);
          ssb.append(" "+activity.getString(R.string.itm_hints)+sep);
          final int negativeColor = activity.getResources().getColor(R.color.dark_red_text);
          // The ratio becomes a whole percent rounded down and clamped to 0..100; e.g. 0.237 gives
          // 23 and "-15 (23%)", while 1.4 gives 100.
          int percent = (int)Math.floor(lootData.hintsPenaltyRatio*100);
          percent = CommonUtils.clampInt(percent, 0, 100);
          SpanTextUtils.appendColoredText(ssb, "-"+lootData.hintsPenalty+" ("+percent+"%)", negativeColor);
          ssb.append("\n");
          SpanTextUtils.appendRelSizeText(ssb, activity.getString(R.string.free_hints_penalty_desc), 0.85f, false);
          printed = true;
        }
        if( lootData.trivialLinesPenalty>0 )
        {
          if( printed ) ssb.append("\n");
          SpanTextUtils.appendDrawable(activity, ssb, R.drawable.ic_solve_coloring, iconSize, 0);
          ssb.append(" "+activity.getString(R.string.trivial_lines)+sep);
          final int negativeColor = activity.getResources().getColor(R.color.dark_red_text);
          int percent = (int)Math.floor(lootData.trivialLinesPenaltyRatio*100);
          percent = CommonUtils.clampInt(percent, 0, 100);
          SpanTextUtils.appendColoredText(ssb, "-"+lootData.trivialLinesPenalty+" ("+percent+"%)", negativeColor);
        }
      }
      ssb.setSpan(new RelativeSizeSpan(0.9f), spanStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      txtBonusExp.setText(ssb);
    }
    
    // Exp converted from items over the limit gets its own line only when non-zero.
    if( lootData.convertedExp>0 )
    {
      contentLayout.findViewById(R.id.extraExpHolder).setVisibility(View.VISIBLE);
      TextView txtExtraExp = (TextView)contentLayout.findViewById(R.id.tvExtraExp);
      StringBuilder sb = new StringBuilder();
      MathUtil2.appendLabel(activity, R.string.items_over_limit_converted, sb, sep);
      sb.append(lootData.convertedExp);
      txtExtraExp.setText(sb.toString());
    }
    
    // **** mental power
    int maxMentalPower = lootData.mentalPower+lootData.mentalPowerArtifact+lootData.mentalPowerSenpai+lootData.mentalPowerLocation+lootData.mentalPowerProjects+lootData.mentalPowerHat;
    boolean showMentalPower = (maxMentalPower>0);
    mentalPowerHolder = (ViewGroup)contentLayout.findViewById(R.id.mentalPowerHolderMovable);
    mentalPowerHolder.setVisibility(showMentalPower? View.VISIBLE : View.GONE);
    if( showMentalPower )
    {
      TextView tvMentalPower = (TextView)contentLayout.findViewById(R.id.tvMentalPower);
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_mp_on, iconSize, 0);
      StringBuilder sb = new StringBuilder(" ");
      MathUtil2.appendLabel(activity, R.string.mental_power, sb, sep);
      MathUtil2.appendBonus(sb, lootData.mentalPower, ssb);
      // Extras exist: the total goes in parentheses after the base, then one line per source; e.g.
      // base 3 and senpai 2 give "... 3 (5)" and a senpai line with 2.
      if( maxMentalPower>lootData.mentalPower )
      {
        ssb.append(" ("+maxMentalPower+")");
        if( lootData.mentalPowerLocation>0 )
        {
          GridCell cell = BoardState.findByCode(lootData.locationCode);
          if( cell!=null )
          {
            sb = new StringBuilder("\n");
            MathUtil2.appendLabel(activity, cell.x, sb, sep);
            MathUtil2.appendBonus(sb, lootData.mentalPowerLocation, ssb);
          }
        }
        if( lootData.mentalPowerSenpai>0 )
        {
          ssb.append("\n");
          SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_senpai, iconSize, 0);
          sb = new StringBuilder(" ");
          MathUtil2.appendLabel(activity, R.string.senpai, sb, sep);
          MathUtil2.appendBonus(sb, lootData.mentalPowerSenpai, ssb);
        }
        if( lootData.mentalPowerHat>0 )
        {
          ssb.append("\n");
          SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_hat_of_con, iconSize, 0);
          sb = new StringBuilder(" ");
          MathUtil2.appendLabel(activity, R.string.hat_of_concentration, sb, sep);
          MathUtil2.appendBonus(sb, lootData.mentalPowerHat, ssb);
        }
        if( lootData.mentalPowerProjects>0 )
        {
          ssb.append("\n");
          SpanTextUtils.appendDrawable(activity, ssb, R.drawable.itm_recycling, iconSize, 0);
          sb = new StringBuilder(" ");
          MathUtil2.appendLabel(activity, R.string.projects, sb, sep);
          MathUtil2.appendBonus(sb, lootData.mentalPowerProjects, ssb);
        }
        if( lootData.mentalPowerArtifact>0 )
        {
          Item2 itm = (Item2)BoardState.activeItemsById.get(lootData.artifactId);
          if( itm!=null )
          {
            ssb.append("\n");
            SpanTextUtils.appendDrawable(activity, ssb, itm.sortOrder, iconSize, 0);
            sb = new StringBuilder(" ");
            sb.append(itm.buildShortName(activity)).append(sep);
            MathUtil2.appendBonus(sb, lootData.mentalPowerArtifact, ssb);
          }
        }
      }
      // Current/max is appended only when a maximum is known.
      if( lootData.mentalPowerMax>0 ) ssb.append("\n("+lootData.mentalPowerCur+" / "+lootData.mentalPowerMax+")");
      tvMentalPower.setText(ssb);
      
      // показать кнопку перехода в подземелье
      final boolean showBtnGoto = showMosaicBtn && BoardState.instance.hasActiveSnapshot(false);
      final View btnGotoDungeon = contentLayout.findViewById(R.id.btnGotoDungeon);
      btnGotoDungeon.setVisibility(showBtnGoto? View.VISIBLE : View.GONE);
      if( showBtnGoto )
      {
        btnGotoDungeon.setOnClickListener(new ViewClickHandler(this, 0));
      }
    }

    // **** мозаика
    mosaicHolder = (ViewGroup)contentLayout.findViewById(R.id.mosaicHolderMovable);
    mosaicDirectHolder = (ViewGroup)contentLayout.findViewById(R.id.mosaicHolderDirect);
    mosaicView = (GuildMosaicView)contentLayout.findViewById(R.id.mosaic);
    // Category-3 loot counts as mosaic prizes; the count feeds both the hide check and loadMosaic.
    final int mosaicPrizeCount = lootData.loot.countOfCategory(3);
    // Without the world (callers outside the dungeon pass none) there is no mosaic to show.
    if( saveable==null ) showMosaic = false;
    // скрыть мозаику, если её нет для этого мира или нечего показывать
    if( showMosaic )
    {
      final int worldIndex = saveable.world;
      final int lvlMax = BoardState.maxTurns;
      // Hidden when a world of index 10 or more at depth 0 gained no prizes, or when the world has
      // no mosaic.
      if( (worldIndex>=10 && saveable.depth==0 && mosaicPrizeCount==0) || BoardState.getMosaic(worldIndex, true)==null )
      {
        showMosaic = false;
      }
    }
    mosaicHolder.setVisibility(showMosaic? View.VISIBLE : View.GONE);
    if( showMosaic )
    {
      View tvOneMoreMosaic = contentLayout.findViewById(R.id.tvOneMoreMosaic);
      tvOneMoreMosaic.setVisibility(lootData.oneMoreMosaic? View.VISIBLE : View.GONE);
      final int guildVersionOfTheBoard = BoardState.instance.mosaicsDone;
      final int worldId = saveable.world;
      final int replayDepth = saveable.depth;
      final MosaicInfo mosaicInfo = BoardState.getMosaic(worldId, false);
      // The mosaic data is fetched again with the second argument false; loadMosaic is called only
      // when that returns data.
      if( mosaicInfo!=null ) mosaicView.loadMosaic(guildVersionOfTheBoard, worldId, mosaicInfo, true, replayDepth, mosaicPrizeCount);
      mosaicView.setOnClickListener(mosaicClickListener);
      mosaicView.setAniVisParent(contentLayout.findViewById(R.id.scroll));
      if( mosaicPrizeCount>0 )
      {
        // Mosaic prizes set this preference to -1.
        UApp.instance.setPrefInt(-1, "GU_SHOW_MOSAIC_IND");
      }
    }
    
    // слушатель лэйаута для показа нужного блока
    if( showMosaicBtn && (showMosaic || showExpedition || showMentalPower || showPlayerCards) )
    {
      layoutListener = new LootLayoutListener(this, showMosaicBtn);
      contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
    
    CustomDialog.setupDialog(dialog, true, true);
    dialog.setContentView(contentLayout);

    // useFullscreen has to be set before show() for this to apply.
    if( useFullscreen )
      CustomDialog.clearDimming(dialog);
    UApp.instance.prepareDialog(activity);
    
    // The dismiss listener wraps the caller's listener, which may be null.
    dialog.setOnDismissListener(new ClickHandler5(6, this, listener, false));
    
    // The guild sound plays only for the new-level dialog.
    if( showType==2 )
      playGuildSound();
    
    dialog.show();
    
    // Queued on the content view after show(), so it runs on the UI thread once show() has
    // returned.
    contentLayout.post(new SwitchRunnable(10, this));
    
  }

  /** A result's quest entry: a VisitTracker, or a plain Quest (BoardState.completeQuest adds those). */
  public static VisitTracker trackerOf(Object entry)
  {
    // Any other entry type throws ClassCastException; a plain quest gets a tracker with a null
    // second argument.
    return entry instanceof VisitTracker ? (VisitTracker)entry : new VisitTracker((Quest)entry, null);
  }

  /** The hero level an amount of experience gives (FamiliarGroup.expForLevel's inverse). */
  public static int heroLevelForExp(int exp)
  {
    // Linear scan from level 1: it steps up while the next level's threshold is reached and the
    // cap is not. With thresholds of 100 for level 2 and 250 for level 3, exp 180 gives 2; exp
    // below the level-2 threshold, including negative values, gives 1.
    int level = 1;
    while( level < FamiliarGroup.maxLevel(true) && exp >= FamiliarGroup.expForLevel(level+1) ) level++;
    return level;
  }
}
