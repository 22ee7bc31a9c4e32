package com.mimeno.jcross.guild;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogUtil;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.InputHandler;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.MapsActivity;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.SaveData;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.UiHelper;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RatingBar;
import com.mimeno.views.RealViewSwitcher;
import com.mimeno.views.TypeWriteTextView;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import logging.Logger;

public class GuildDlg extends BaseActivity.BaseDialog implements InputHandler.Callback {
  private static int lastCategoryId = -1;
  RelativeLayout rootLayout2;
  private SoundPool soundPool;
  private HashMap soundIds;
  private static long lastClickMs;
  private static DialogOvr currentDialog;

  private Guild guild;
  boolean busy;
  boolean refreshPending;
  private boolean mosaicZoomed;
  boolean pendingToggle;
  private ViewGroup bodyContainer;
  private ViewGroup bodyContainer2;
  private LinearLayout contentLayout;
  private View contentView;
  private View headerView3;
  private ViewGroup expandedGroup;
  private View bottomView;
  private View rootView;
  private DialogInterface.OnDismissListener dismissListener;
  private RealViewSwitcher mosaicSwitcher;
  private TextView statusView;
  private ImageView iconView3;
  private ViewGroup buildingContainer;
  private TextView titleView2;
  private TextView countText;
  private ProgrBarCircle progressCircle;
  private LimitedLinearLayout limitedLayout;
  GuildMapView mapView;
  private WeakReference popupRef;
  private WeakReference activeDialogRef;
  private boolean soundEnabled;
  private Runnable pendingAction;
  private UiHelper uiHelper;

  private GuildAdapter questAdapter;
  private GuildAdapter depositAdapter;
  private ObservableScrollView scrollView2;

  public boolean bGotoCategories;
  public BaseActivity ctx;

  public DialogOvr dlg;
  public float density;

  // tapping the map preview expands it
  private View.OnClickListener fastClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (!busy && checkFastClick(GuildDlg.this)) {
        toggleMapMode(true);
      }
    }
  };


  public static View addQuestView(final Activity ctx, final GuildDlg owner, Object o, final LayoutInflater inflater, final float density, final ViewGroup parent, final Guild.Quest quest, final Guild.QuestLoot preset, final boolean abort, final boolean preview, TypeWriteTextView inView) {
    final String strFullId, title;
    final int ecmResId;

    final boolean withLoot = preset!=null;
    // With a loot preset, the stage and reward come from that snapshot rather than the quest's
    // live state.
    final int stage = withLoot ? preset.taskProgress: quest.stageIndex;
    final Guild.Bonus reward = withLoot ? preset.lootTable: quest.currentReward();

    // Quest 2 targets a map. When SaveData.l gives -1 a live quest is completed on the spot and no
    // view is added, so callers must accept null.
    if (quest.id==2) {
      final int nMap = SaveData.l(stage);
      if (nMap==-1) {
        if (!withLoot) {
          quest.completeSpecial();
        }
        return null;
      }

      String strTarget = MapsActivity.getMapTitle(ctx, nMap, true, true);
      strFullId = strTarget + "\n(" + ctx.getString(StringIds.quest_map_note) + ")";
      ecmResId = MapsActivity.getMapIconRes(nMap);
    } else if (quest.id==3) {
      strFullId = "#"+(stage+1);
      ecmResId = 0;
    } else {
      strFullId = null;
      ecmResId = 0;
    }

    ViewGroup questRoot = (ViewGroup)inflater.inflate(LayoutRes.quest_item, null);
    // True when earlier items already exist, so the spacing margin goes only between items, never
    // above the first.
    boolean bFirst = parent.getChildCount()>0;
    parent.addView(questRoot, new ViewGroup.MarginLayoutParams(-2, -2));

    if (bFirst) {
      ((ViewGroup.MarginLayoutParams)questRoot.getLayoutParams()).topMargin = (int)ctx.getResources().getDimension(DimenRes.quest_item_spacing);
    }


    // -- title
    TextView textView = (TextView)questRoot.findViewById(ViewIds.quest_title);
    title = ctx.getString(quest.group);
    final String strTitle;
    if (quest.instant) {
      strTitle = title.toUpperCase();
      textView.setTextColor(0xff5f4aad);
    } else {
      strTitle = Guild.toTitleCaseIfNeeded(title);
    }

    textView.setText(strTitle);
    // -- /title


    if (quest.requiredStageMin>0 && quest.requiredStageMax!=0) {
      String rank = Guild.toTitleCaseIfNeeded(UApp.cleanText(ctx.getString(quest.requiredStageMax)));

      String strStage = String.format(Locale.US, ctx.getString(StringIds.quest_stage_fmt), Guild.getRomanNumber(quest.requiredStageMin)) + "\n" + rank;

      textView = (TextView)questRoot.findViewById(ViewIds.quest_stage);
      textView.setText(strStage);
      textView.setVisibility(View.VISIBLE);
    }


    // -- task (descr&prompt) ------------
    TypeWriteTextView hintView = (TypeWriteTextView)questRoot.findViewById(ViewIds.quest_text);
    final TextView extPrompt = (TextView)questRoot.findViewById(ViewIds.quest_prompt);

    CharSequence msg = quest.buildHint(ctx, null, strFullId, withLoot);

    if (msg!=null && msg.length()!=0) {
      // Given an external type-writer view, the hint is typed there and this item's own hint view
      // is hidden.
      if (inView!=null) {
        DialogUtil.typeWrite(inView, msg);

        hintView.setVisibility(View.GONE);
      } else if (abort) {
        DialogUtil.typeWrite(hintView, msg);
      } else {
        hintView.setText(msg);
      }

      // Quests with conditions or rewards get a smaller, left-aligned hint.
      if (quest.conditions!=null||quest.rewards!=null) {
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hintView.setGravity(Gravity.LEFT);
      }
    } else {
      hintView.setVisibility(View.GONE);
    }

    msg = quest.describe(ctx, withLoot, preview, false, false, false, false);
    if (msg!=null && msg.length()>0) {
      extPrompt.setText(msg);
      extPrompt.setVisibility(View.VISIBLE);
    }

    if (withLoot||preview) {
      if (quest.promptStrId!=0) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The leading newline only separates the text inside this item's own view.
        if (inView==null) {
          builder.append("\n");
        }

        quest.appendExtraText(ctx, builder);

        if (inView!=null) {
          DialogUtil.typeWrite(inView, builder);
        } else {
          TypeWriteTextView extraView = (TypeWriteTextView)questRoot.findViewById(ViewIds.quest_extra);
          if (withLoot) {
            DialogUtil.typeWrite(extraView, builder);
          } else {
            extraView.setText(builder);
          }
          extraView.setVisibility(View.VISIBLE);
        }
      }

      SpannableStringBuilder builder = new SpannableStringBuilder();
      if (quest.appendTechUnlocks(ctx, builder, false, false)) {
        textView = (TextView)questRoot.findViewById(ViewIds.quest_unlocks);
        textView.setText(builder);
        textView.setVisibility(View.VISIBLE);
      }
    }
    // -- /task (descr&prompt) ------------


    // -- stages
    RatingBar totalStagesBar = (RatingBar)questRoot.findViewById(ViewIds.quest_stages);
    int totalStages;
    // Stage stars appear only for live quests, never for loot or preview.
    if (!withLoot && !preview) {
      totalStages = quest.getMaxStage();
    } else {
      totalStages = 0;
    }

    totalStagesBar.setVisibility(totalStages>0 ? View.VISIBLE : View.GONE);

    if (totalStages>0) {
      int currentStageId = quest.getCurStage();

      totalStagesBar.setStars(totalStages);
      totalStagesBar.setRating(currentStageId);
    }


    // -- rewards ------------
    textView = (TextView)questRoot.findViewById(ViewIds.quest_rewards_label);
    textView.setText(ctx.getString(StringIds.rewards_label)+UApp.labelSep(false));

    final float density_ = density;

    LinearLayout rewardCont = (LinearLayout)questRoot.findViewById(ViewIds.quest_rewards);
    if (reward.items!=null&&reward.items.length>0) {
      for (int i=0;i<reward.items.length;i++) {
        // Live repeatable quests show faded 32 dp placeholders instead of the real rewards. Every
        // icon after the first gets a 10 dp left gap.
        if (quest.repeatable && !withLoot&&!preview) {
          int iconSize = (int)(ctx.getResources().getDisplayMetrics().density * 32.f);
          View v = addIconView(ctx, rewardCont, DrawableRes.reward_placeholder, iconSize, 0);
          v.setAlpha(0.33f);
          if (i>=1) {
            ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).leftMargin = (int)(10*density_);

            v.requestLayout();
          }
        } else {
          Guild.RRES rres = reward.items[i];

          TextView m = addCostLabel(inflater, density_, rewardCont, i, rres.itemId, quest.rewardAmount(rres), false, false);

          if (withLoot) {
            boolean[] claimed = preset.claimed;
            // Rewards already claimed in the loot are drawn red. The bounds check covers a claimed
            // array shorter than the items.
            if (claimed!=null&&i<claimed.length&&claimed[i]) {
              m.setTextColor(0xff840000);
            }
          }
        }
      }
    } else {
      rewardCont.setVisibility(View.GONE);
    }

    textView = (TextView)questRoot.findViewById(ViewIds.quest_exp);
    // reward.id is shown as the exp amount, and the label is hidden when it is 0 or less.
    textView.setVisibility(reward.id>0 ? View.VISIBLE: View.GONE);
    if (reward.id>0) {
      String strGp = ctx.getString(StringIds.exp_label)+UApp.labelSep(true)+reward.id;

      if (!withLoot&&quest.extraA!=0) {
        SpannableStringBuilder builder = new SpannableStringBuilder(strGp);
        builder.append("\n");

        int nPos = builder.length();
        builder.append(ctx.getString(quest.extraA));

        if (quest.instant) {
          builder.setSpan(new ForegroundColorSpan(0xff5f4aad), nPos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        textView.setText(builder);

      } else {
        textView.setText(strGp);
      }
    }
    // -- /rewards ------------


    // -- Action -- //
    if (quest.rewards==null || withLoot || abort || owner==null || (quest.requiredBit!=-1&&quest.hasFlag(quest.requiredBit))) {
    } else {
      final Object target = o;
      View v = questRoot.findViewById(ViewIds.quest_collect);
      v.setVisibility(View.VISIBLE);
      v.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          // State is checked again at click time, since the dialog may have closed or the quest
          // changed after this view was built.
          if (owner.ctx==null||owner.dlg==null||!quest.isStarted()||!owner.checkFastClick(target)) {
            return;
          }


          if (quest.requiredBit!=-1&&quest.hasFlag(quest.requiredBit)) {
            return;
          }

          LayoutInflater inflater_ = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View dialogBase = inflater_.inflate(LayoutRes.quest_collect_dialog, null);


          TextView m = (TextView)dialogBase.findViewById(ViewIds.quest_prompt);
          m.setText(quest.describe(ctx, false, false, true, false, false, true));

          owner.preloadLootSound();
          final Dialog dialog = DialogUtil.showDialog(ctx, null, false, null, false, false, false, 0, 0, dialogBase, false, DimenRes.guild_dialog_size, false, true, false, "drawable/guildbar");

          dialogBase.findViewById(ViewIds.btn_cancel).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
              dialog.dismiss();
            }
          });


          View button = dialogBase.findViewById(ViewIds.btn_ok);

          // OK stays disabled unless the guild holds the required resources.
          if (Guild.inst.hasResources(quest.rewards, 1)) {
            button.setOnClickListener(new View.OnClickListener(){
              @Override public void onClick(View v){
                dialog.dismiss();

                Guild.Loot loot = Guild.inst.collectQuestReward(quest);

                if (loot!=null) {
                  // For quests 16 and 22 the map is opened full-size if not already. The argument
                  // false skips scheduling the chapter page.
                  boolean bMosaic = Util.isOneOf(quest.id, 16, 22);
                  if (bMosaic) {
                    if (!owner.busy) {
                      owner.toggleMapMode(false);
                    }

                    owner.mapView.spawnActive = true;
                  }
                  owner.showQuestLoot(loot, bMosaic, true);

                } else {
                  owner.updateQuestList(true);
                }
              }
            });
          } else {
            button.setEnabled(false);
          }
        }
      });
    }
    // -- /Action -- //



    View specIcon = questRoot.findViewById(ViewIds.quest_map);
    specIcon.setVisibility(ecmResId==0 ? View.GONE: View.VISIBLE);
    if (ecmResId!=0) {
      ImageView iconView = (ImageView)questRoot.findViewById(ViewIds.quest_map_icon);
      iconView.setImageResource(ecmResId);
      // The map icon jumps to categories only for a live quest 2 with an owner. The flag is set
      // before dismissing.
      if (!withLoot && !preview && quest.id==2 && owner!=null) {
        final Object target = o;

        specIcon.setOnClickListener(new View.OnClickListener(){
          @Override public void onClick(View v) {
            if (owner.checkFastClick(target)) {
              owner.bGotoCategories = true;
              owner.dlg.dismiss();
            }
          }
        });
      }
    }


    final boolean questShown = withLoot||preview;

    ImageView progressBar = (ImageView)questRoot.findViewById(ViewIds.quest_info);
    if (questShown) {
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setImageResource(DrawableRes.quest_done);
      progressBar.setClickable(false);

    } else if (abort||owner==null) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(quest.isSpecial() ? View.VISIBLE: View.GONE);
      if (quest.isSpecial()) {
        // Only special quests get the info button.
        progressBar.setOnClickListener(new QuestClickListener(owner, o, ctx, strTitle, quest, parent, questRoot));
      } else {
        progressBar.setOnClickListener(null);
      }
    }


    BaseActivity.enableSoundFxReqByPref(questRoot);

    return questRoot;
  }

  // page class by its place id
  static Class getPageClass(int id) {
    if (id==4) {
      return ShopPage.class;
    }
    if (id==6) {
      return CauldronPage.class;
    }
    if (id==1) {
      return ExpeditionPage.class;
    }
    if (id==22) {
      return GuildPageDungeon.class;
    }
    if (id==3) {
      return BoursePage.class;
    }
    if (id==17) {
      return GuildPageHall.class;
    }
    return null;
  }

  static void showGuildInfoDialog(Activity activity, boolean bStyled) {
    View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.guild_info_dialog, null);
    view.findViewById(ViewIds.guild_info_extra).setVisibility(View.GONE);
    Dialog dialog = DialogUtil.showDialog(activity, null, false, null, false, false, false, 0, 0, view, false, 0, false, true, false, "drawable/guildbar");
    if (bStyled) {
      DialogUtil.applyStyle(dialog);
    }
  }

  // text about exp left to the next level, or null
  static String getNextLevelText(Context context, int addExp, boolean bShowReady, boolean bOnlyNear) {
    int exp = Guild.inst.getExp();
    // Exp still needed, clamped at 0 so an overshoot never shows as negative. addExp lets callers
    // preview the state after a gain.
    int left = Math.max(Guild.inst.getNextLevelExp() - (addExp + exp), 0);
    String str = null;
    // With bOnlyNear, null unless 2000 or less is left.
    if (bOnlyNear && left>2000) {
      return null;
    }
    if (bShowReady && left==0) {
      str = context.getString(StringIds.level_up_ready);
    } else if (exp<Guild.maxExp) {
      str = context.getString(StringIds.exp_to_next_level) + UApp.labelSep(true) + left;
    }
    return str;
  }

  private static void setupPopup(View view, final BaseActivity activity, final GuildDlg dlg, View anchor, View anchor2, boolean bAlign, int iconResId, final Runnable onIcon, int textResId, boolean bTextEnabled, final Runnable onText) {
    TextView textBtn = null;
    View iconClick;
    View textClick;
    if (iconResId==0 && textResId==0) {
      iconClick = null;
      textClick = null;
    } else {
      view.findViewById(ViewIds.popup_buttons).setVisibility(View.VISIBLE);
      ImageButton button;
      if (iconResId!=0) {
        button = (ImageButton)view.findViewById(ViewIds.popup_icon_btn);
        button.setImageResource(iconResId);
        button.setVisibility(View.VISIBLE);
      } else {
        button = null;
      }
      if (textResId!=0) {
        textBtn = (TextView)view.findViewById(ViewIds.popup_text_btn);
        textBtn.setText(textResId);
        textBtn.setVisibility(View.VISIBLE);
        textBtn.setEnabled(bTextEnabled);
      }
      textClick = textBtn;
      iconClick = button;
    }

    // Button listeners are attached only after the popup exists, because each one dismisses it.
    final PopupWindow popup = createPopup(activity, anchor, anchor2, bAlign, view, dlg);
    if (iconClick!=null) {
      iconClick.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Every popup action resets lastCategoryId to -1.
          GuildDlg.lastCategoryId = -1;
          popup.dismiss();
          Runnable runnable = onIcon;
          if (runnable!=null) {
            runnable.run();
          }
        }
      });
    }
    // A disabled text button gets no listener.
    if (textClick!=null && bTextEnabled) {
      textClick.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuildDlg.lastCategoryId = -1;
          popup.dismiss();
          Runnable runnable = onText;
          if (runnable!=null) {
            runnable.run();
          }
        }
      });
    }
    // a touch anywhere closes the popup
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        GuildDlg.lastCategoryId = -1;
        popup.dismiss();
        // Consumes every touch on the popup body.
        return true;
      }
    });
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // The dismiss time is stored in lastClickMs, and both popup references are cleared so
        // neither outlives the popup.
        GuildDlg.lastClickMs = System.currentTimeMillis();
        GuildDlg owner = dlg;
        if (owner!=null) {
          owner.popupRef = null;
        }
        activity.curPopup = null;
      }
    });
  }

  public static void checkPreloadGuildRwAd() {
    if (!Guild.inst.bInGuild) {
      return;
    }
    // Preloads at most once per 600000 ms (10 min).
    if (!UApp.isElapsed(UApp.inst.lastRwAdPreloadTime, 600000L)) {
      return;
    }
    long rewardTime = UApp.inst.getPrefLong("GUILD_REWARD_TIME", 0L);
    // No preload when no reward time is saved, or once 432000000 ms (5 days) have passed since it.
    if (rewardTime==0L) {
      return;
    }
    if (UApp.isElapsed(rewardTime, 432000000L)) {
      return;
    }
    // Also waits until isElapsedSince reports 1190000 ms since the saved monetize time.
    if (!UApp.isElapsedSince(UApp.inst.getPrefLong("GUILD_MONETIZE_TIME", 0L), 1190000L, true)) {
      return;
    }
    if (!UApp.inst.canLoadRwAd()) {
      return;
    }
    Logger.log("preload rwad");
    UApp.inst.preloadRwAd("1=01665230");
    // The time is recorded only after a preload is actually requested.
    UApp.inst.lastRwAdPreloadTime = System.currentTimeMillis();
  }

  public static void checkShowLvlUp(BaseActivity activity, Runnable runnable) {
    showLvlUpIfNeeded(activity, runnable);
  }

  // switches the map between its preview and the full view
  private void toggleMapMode(boolean bScheduleChapter) {
    // The toggle flips busy and tests the new value: true means the map leaves the preview and
    // opens full-size with input on. False puts it back into limitedLayout as a clickable preview.
    if (busy ^= true) {
      mapView.setOnClickListener(null);
      mapView.setStrIntro(null);
      UApp.inst.setPrefBool("GUILD_MAP_TAPPED", true);
      Guild.inst.checkRespawnTime();
      mapView.setPreview(false);
      showPageView(mapView, true, false);
      mapView.setInput(true, ctx, this);
      refreshLayout();
      if (bScheduleChapter) {
        scheduleChapterPage(true, true, false);
      }
    } else {
      // The animation is cleared and input detached before the map view is moved back into the
      // preview container.
      mapView.clearAnimation();
      mapView.setInput(false, null, null);
      closeSubView(mapView);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      limitedLayout.addView(mapView, params);
      mapView.setPreview(true);
      mapView.setOnClickListener(fastClickListener);
      updateLayout(true);
    }
  }

  public static void dismissCurGuildDlg() {
    // Read once into a local, then cleared after dismissing.
    Dialog dialog = currentDialog;
    if (dialog!=null) {
      dialog.dismiss();
      currentDialog = null;
    }
  }

  // loads the sound on first use and plays it if asked
  private void playSound(int soundResId, boolean bPlay) {
    if (ctx!=null && soundEnabled) {
      if (UApp.inst.isSoundMuted()) {
        return;
      }
      // Created on first use with 4 streams. Each resource is loaded once and its id cached, so a
      // call with bPlay false just preloads.
      if (soundPool==null) {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
      }
      Integer soundId = (Integer)soundIds.get(soundResId);
      if (soundId==null) {
        soundId = soundPool.load(ctx, soundResId, 1);
        soundIds.put(soundResId, soundId);
      }
      // A zero id is never played.
      if (bPlay && soundId.intValue()!=0) {
        soundPool.play(soundId, 1.f, 1.f, 10, 0, 1.f);
      }
    }
  }

  private void toggleMosaicZoom() {
    // Same flip-then-test pattern. The loop below starts from the i declared above and assumes
    // every child of mosaicSwitcher is a GuildMosaicView.
    boolean bZoomed = mosaicZoomed ^= true;
    int i = 0;
    if (bZoomed) {
      showPageView(mosaicSwitcher, false, false);
    } else {
      closeSubView(mosaicSwitcher);
      ViewGroup group = (ViewGroup)rootLayout2.findViewById(ViewIds.mosaic_container);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      group.addView(mosaicSwitcher, params);
      updateLayout(false);
    }
    if (mosaicZoomed) {
      mosaicSwitcher.setBackgroundColor(0xff000000);
    } else {
      mosaicSwitcher.setBackground(null);
    }
    for (; i<mosaicSwitcher.getChildCount(); i++) {
      ((GuildMosaicView)mosaicSwitcher.getChildAt(i)).setZoomPan(mosaicZoomed);
    }
  }

  private void updateClassInfo() {
    Guild.CLS_DESC desc = guild.getClassDesc();
    if (desc!=null) {
      TextView view = (TextView)rootLayout2.findViewById(ViewIds.class_name);
      String name = ctx.getString(desc.nameRes);
      new SpannableStringBuilder();
      view.setText(name);
      ((TextView)rootLayout2.findViewById(ViewIds.class_title)).setText(ctx.getString(StringIds.class_label) + UApp.labelSep(false) + "\n" + name);
      TextView descView = (TextView)rootLayout2.findViewById(ViewIds.class_desc);
      fillClassDesc(ctx, desc, descView);
    }
  }

  public static String formatHourMinFromSec(int sec, boolean bForceHours) {
    int minutes;
    if (sec==0) {
      minutes = 0;
    } else {
      // Rounds seconds up to whole minutes, e.g. 61 s gives 2 min, 60 s gives 1 min and 3661 s
      // gives 62 min, shown as "1:02". Zero stays 0.
      minutes = (sec - 1) / 60 + 1;
    }
    int min = minutes % 60;
    int hours = minutes / 60;
    // Without hours the minutes are padded to width 2, so 5 shows as " 5".
    return hours<=0 && !bForceHours ? String.format(Locale.US, "%2d", Integer.valueOf(min))
        : String.format(Locale.US, "%d:%02d", Integer.valueOf(hours), Integer.valueOf(min));
  }

  public static String formatHourMinSecMS(int ms) {
    int seconds;
    if (ms==0) {
      seconds = 0;
    } else {
      // Rounds milliseconds up to whole seconds, e.g. 1001 ms gives 2 s. 61000 ms shows as " 1:01"
      // and 3600000 ms as "1:00:00".
      seconds = (ms - 1) / 1000 + 1;
    }
    int sec = seconds % 60;
    int minutes = seconds / 60;
    int min = minutes % 60;
    int hours = minutes / 60;
    return hours>0
        ? String.format(Locale.US, "%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(min), Integer.valueOf(sec))
        : String.format(Locale.US, "%2d:%02d", Integer.valueOf(min), Integer.valueOf(sec));
  }

  static GuildPage createPage(Class pageClass) {
    if (pageClass==null) {
      return null;
    }
    try {
      // Needs an accessible no-argument constructor. Any failure yields null.
      return (GuildPage)pageClass.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  private void updateExp(boolean bAnim) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    Spanut.append(builder, ctx.getString(StringIds.exp_label) + UApp.labelSep(true) + guild.getExp());
    String str = getNextLevelText(ctx, 0, false, false);
    if (str!=null) {
      builder.append("\n");
      Spanut.appendScaled(builder, str, 0.875f, false);
    }
    countText.setText(builder);
    updateExpProgress(ctx, bAnim, progressCircle, 0, 0, false, false);
  }

  // true if the group is visible and crosses the scroll view on screen
  private boolean isHeaderOverlappingScroll() {
    View view = expandedGroup;
    boolean bOverlap = false;
    if (view!=null && view.getVisibility()==View.VISIBLE) {
      int[] scrollPos = new int[2];
      scrollView2.getLocationOnScreen(scrollPos);
      int[] groupPos = new int[2];
      expandedGroup.getLocationOnScreen(groupPos);
      int groupBottom = groupPos[1] + expandedGroup.getHeight();
      int scrollTop = scrollPos[1];
      // The two vertical spans intersect, e.g. a group at 100..300 and a scroll view at 250..800
      // overlap, but a group ending exactly at 250 does not.
      if (groupBottom>scrollTop && groupPos[1]<scrollTop + scrollView2.getHeight()) {
        bOverlap = true;
      }
    }
    return bOverlap;
  }
}
