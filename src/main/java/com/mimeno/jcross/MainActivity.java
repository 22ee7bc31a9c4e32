/*
 * Runs the title screen. It builds the main layout, plays the animated intro background while
 * visible and shows the hi-score and sign-in state. It routes button and app-bar taps to the
 * about, settings, stats, guild, Play Games and new-game screens. onCreate builds the views, may
 * request an ad-consent update, and may jump straight to the game screen when a started puzzle is
 * recorded. onStart redoes most UI setup, reloads data after a backup restore, starts a sync for
 * logged-in users and may show a one-time analytics prompt. onStop recycles the intro bitmaps that
 * onStart decodes, so the two must stay paired.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.ump.ConsentRequestParameters;

import java.util.ArrayList;

import unnamed.Achievements;
import unnamed.ActionClickListener2;
import unnamed.ActionClickListener3;
import unnamed.AppHelpers;
import unnamed.BaseActivity;
import unnamed.ByteSource;
import unnamed.ClickHandler5;
import unnamed.CloudSyncActivity;
import unnamed.ConsentInfoListener;
import unnamed.CustomDialog;
import unnamed.DelegatingAdapter;
import unnamed.DelegatingHolder;
import unnamed.EmailSyncDialog;
import unnamed.FolderItem2;
import unnamed.Game2;
import unnamed.GuildScreen;
import unnamed.HermeticOverrides;
import unnamed.HttpTask;
import unnamed.Logger3;
import unnamed.MainCallback;
import unnamed.MainClickListener;
import unnamed.MainRunnable;
import unnamed.MultiRoleAdapter;
import unnamed.PendingPuzzleTask;
import unnamed.PlayGamesConnectCallback;
import unnamed.PlayGamesHelper;
import unnamed.PuzzleLibrary;

public class MainActivity extends CloudSyncActivity {
  /** set when the puzzle screen is opened directly on creation */
  public boolean launchingPuzzle;

  /** last user label recorded (to detect changes) */
  public String lastUserLabel;

  /**
   * Holds the intro animation state; its bitmaps exist only between onStart, which decodes them,
   * and onStop, which recycles them.
   */
  public IntroParallaxView introBackground;
  /**
   * Null means the views must be built: updateTitleLayout returns early, and onStart calls
   * initViews.
   */
  public ViewGroup rootView;

  /** last time the intro animation was restarted */
  public long lastParallaxTime;

  public PlayGamesHelper playGamesHelper;
  /**
   * Replaced with a new dialog each time the Play Games menu item is chosen.
   */
  public CustomDialog playGamesDialog;

  /**
   * onDestroy dismisses and clears it, so the dialog does not outlive the activity window.
   */
  public Dialog activeDialog;

  /** When true, prevents repeatedly showing "analytics" dialog */
  public boolean analyticsPromptShown = false;

  /** Guild and new game callbacks */
  public final MainRunnable guildOkCallback = new MainRunnable(this, 3),
                    guildFailCallback = new MainRunnable(this, 4),
                    newGameCallback = new MainRunnable(this, 0);

  public final static int DEFAULT_FLAG;
  static {
    DEFAULT_FLAG = 0;
  }
  /**
   * Handed to startPublish and to each guild HttpTask.
   */
  public final DelegatingHolder syncCallback = new DelegatingHolder(17, this);
  public final DelegatingAdapter signInCallback = new DelegatingAdapter(17, this);
  public final MultiRoleAdapter playGamesCallback = new MultiRoleAdapter(19, this);

  /** Stores the user's answer to the analytics prompt */
  public static void setAnalyticsEnabled(boolean enabled) {
    UApp app = UApp.instance;
    app.analyticsAnswered = true;
    app.putBoolean("analytics_asked", true);
    UApp.instance.putBoolean("analytics", enabled);
    UApp.instance.commitPrefs();
    UApp.instance.updateAnalytics();
    if (enabled && UApp.isFirstDay()) {
      UApp.instance.trackEvent("day_00", true);
    }
  }

  @Override
  public final void onUserChanged() {
    // Starts a publish for the new account, with results reported through signInCallback.
    HermeticOverrides.startPublish(this, UApp.instance.getAccount(), this.signInCallback);
  }

  @Override
  public final void onAccountLoaded() {
    // Passes only the third sync flag, while onStart passes only the first two.
    syncIfNeeded(false, false, true);
  }

  @Override
  public final void onSyncFinished() {
    // Copies the session name into the static currentFolder before the game screen opens.
    MA.currentFolder = userName;
    openGameScreen();
  }

  @Override
  public final void onSyncStateChanged() {
    // userName is refreshed even before the views exist; the button update waits until initViews
    // has set accountText.
    userName = HermeticOverrides.getSessionName();
    if(accountText == null)return;

    updateSignInButton();
  }

  public final void updateTitleLayout() {
    // There is nothing to patch until initViews has built the layout.
    if(rootView == null)return;

    // patch title margins
    View imgTitle = findViewById(R.id.imgTitle);
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)imgTitle.getLayoutParams();
    // The dimensions are read again from resources, so a configuration change picks up the values
    // for the new configuration.
    params.topMargin = (int)getResources().getDimension(R.dimen.title_margin_top);
    params.height = (int)getResources().getDimension(R.dimen.title_h);
    imgTitle.setLayoutParams(params);
  }

  public final void initViews() {
    this.setupContent(R.layout.activity_main,true, false, true, true, 0, false, null);
    rootView = findViewById(R.id.root);

    introBackground = findViewById(R.id.imgBk);
    accountText = findViewById(R.id.userBtn);
    accountText.setOnClickListener(new MainClickListener(this, 2));

    View imgTitle = findViewById(R.id.imgTitle);
    imgTitle.setOnClickListener(new MainClickListener(this, 3));
  }

  /** Play Games sign-in starts only for a click that passes the debounce. */
  public final boolean canSignIn() {
    return canHandleClick();
  }

  public final void openGameScreen() {
    Intent intent = new Intent(this, MA.class);
    startActivity(intent);
  }

  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    // Runs instead of a restart when the activity handles the change itself, so the screen mode
    // and title margins must be reapplied here.
    super.onConfigurationChanged(newConfig);

    BaseActivity.applyScreenMode(this, 0);

    updateTitleLayout();
  }

  @Override
  public final void onAppBarCreated() {
    addBarButton(R.id.action_home_site, R.drawable.ic_mimeno, R.string.mimeno_site);
    addBarButton(R.id.action_about, R.drawable.ic_info_appbar, R.string.about);
    addBarButton(R.id.action_playgames, R.drawable.ic_playgames, R.string.playgames);
    addBarButton(R.id.action_stats, R.drawable.ic_trophy_ab, R.string.achievements);
    addBarButtonFull(R.id.action_guild, R.drawable.ic_guild_appbar, R.string.adventurers_guild, true, true, true);
    addBarButton(R.id.action_settings, R.drawable.ic_settings, R.string.action_settings);
  }

  @Override
  public final void onRefreshRequested() {
    // Views refresh only once the activity is started; an open cloud dialog is updated in either
    // case.
    if (started) {
      onSyncStateChanged();
      updateHiScore();
    }

    EmailSyncDialog ucloudDialog = this.ucloudDialog;
    if(ucloudDialog != null) {
      ucloudDialog.updateSyncStatus();
      ucloudDialog.refreshSyncState();
    }
  }

  public final void updateHiScore(){
    TextView textHiScore = findViewById(R.id.textHiScore);
    if(textHiScore == null){
      return;
    }
    // Shows the total_score string, a colon and the total_score2 counter. Layouts without this
    // view are skipped.
    textHiScore.setText(getString(R.string. total_score)+": "+ UApp.instance.getCounter("total_score2").value);
  }

  public void onClickAbout(View view)
  {
    Intent intent = new Intent(this, AboutActivity.class);
    this.startActivity(intent);

    UApp.instance.logEvent("open_about");
  }

  /** Guild menu option clicked */
  public void onClickGuild(View view) {
    // Taps that fail the shared click debounce are ignored.
    if(!canHandleClick())return;

    MainCallback okCallback = new MainCallback(this, 0);

    // One-second throttle shared through GuildScreen.sLastCheckTime with the app-bar guild item.
    // For example, a request at 5000 ms blocks another until 6000 ms. The open event is logged
    // even when throttled.
    if (SystemClock.elapsedRealtime() >= (GuildScreen.sLastCheckTime + 1000)) {
      GuildScreen.sLastCheckTime = SystemClock.elapsedRealtime();

      HttpTask task = new HttpTask(this, okCallback, guildOkCallback, guildFailCallback, this.signInCallback, this.syncCallback, 1);
      GuildScreen.levelUp(this, task);
    }
    UApp.instance.logEvent("open_guild_mbtn");
  }

  /** New game menu option clicked */
  public void onClickNewGame(View view) {
    if(!canHandleClick())return;

    UApp.instance.startNewGame(this, this.newGameCallback);
  }

  /** Premium menu option clicked */
  public void onClickVIP(View view) {
    UApp.openVipScreen(this);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Captured before the views are built, so onStart can detect a user switch that happened while
    // the activity was stopped.
    lastUserLabel = UApp.instance.userLabel;

    initViews();

    playGamesHelper = new PlayGamesHelper(true);

    UApp app = UApp.instance;
    // A consent update is requested only when consent information exists and has not been checked
    // yet.
    if (app.consentInformation != null && !app.consentChecked) {
      // Ads
      ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
      builder.setTagForUnderAgeOfConsent(false);

      UApp.instance.consentInformation.requestConsentInfoUpdate(this, builder.build(),
         new ConsentInfoListener(this), new Logger3(5));
    }

    // When restoring saved state or importing a puzzle, the recorded started puzzle is forgotten,
    // so the title screen shows instead of jumping into it.
    if(savedInstanceState != null || PuzzleLibrary.pendingImport != null){
      UApp.instance.removePref("started_puzzle");
      return;
    }

    // A pending request or message also keeps the title screen up; onStart shows the message.
    if(!TextUtils.isEmpty(UApp.instance.pendingRequest) || !TextUtils.isEmpty(UApp.instance.pendingMessage))return;
    if(!TextUtils.isEmpty(UApp.instance.getPrefString("started_puzzle", null))){
      // This tells onStart and onStop to skip the title UI work while the game screen sits on top.
      launchingPuzzle = true;
      openGameScreen();
    }
  }

  @Override
  public final void onDestroy() {
    Dialog d = this.activeDialog;
    if(d != null) {
      d.dismiss();
      this.activeDialog = null;
    }

    UApp.instance.getClass();

    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();

    resumed = false;
  }

  @Override
  public final void onResume() {
    super.onResume();
    UApp.instance.activityTracker.onActivityResumed();
  }

  /** Plays the title screen's intro animation from its start (onStart, and a tap on the title). */
  public void restartIntro() {
    IntroParallaxView introView = this.introBackground;
    // Resets the view's clock and particle state so the next frame starts the animation over;
    // invalidate schedules that frame.
    introView.animating = true;
    introView.particlesSpawned = false;
    introView.elapsedMs = 0L;
    introView.lastFrameMs = System.currentTimeMillis();
    introView.invalidate();
    lastParallaxTime = SystemClock.elapsedRealtime();
  }

  @Override
  public final void onStart() {
    super.onStart();

    BaseActivity.applyScreenMode(this, 0);

    // Stops here when the base class redirects to another screen.
    if(redirectIfNeeded())return;

    String currentUsername = UApp.instance.userLabel;
    // A different user label drops rootView, so initViews rebuilds the views further below.
    if(!lastUserLabel.equals(currentUsername)) {
      // user changed: force the views to be recreated
      if(rootView != null)rootView = null;
      lastUserLabel = currentUsername;
    }

    UApp app = UApp.instance;
    // this flag is set after a backup has been restored
    if(app.getPrefBoolean("BACKUP_RESTORED", false)) {
      app.putBoolean("BACKUP_RESTORED", false);

      // restorePending is set by MyBackupAgent.onRestore. Everything the restored files feed is
      // reloaded: user maps, the library, the guild and the achievement totals.
      if (app.restorePending) {
        app.library.getClass();
        PuzzleLibrary.loadUserMaps(true);
        app.library.loadAll();
        Game2.instance.loadGuild(true);
        Achievements.recalculateAll(null);
        app.restorePending = false;
      }

      // The |= operator does not short-circuit, so every folder is checked. The library is saved
      // once, at the end.
      boolean foldersChanged = false;
      ArrayList<FolderItem2> list = app.library.catList;
      for(FolderItem2 item : list){
        foldersChanged |= app.checkFolder(item);
      }
      ArrayList<FolderItem2> list2 = app.library.extraCatList;
      for(FolderItem2 item : list2){
        foldersChanged |= app.checkFolder(item);
      }
      if(foldersChanged) app.library.runSaveTask(false, false, false, -2);
    }

    // A pending import is handed to a PendingPuzzleTask.
    if(PuzzleLibrary.pendingImport != null){
      PendingPuzzleTask task = new PendingPuzzleTask(this);
      task.execute();
    }

    boolean loggedIn = HermeticOverrides.isLoggedIn();
    if(loggedIn){
      // Logged-in users get a sync check on every start; loggedIn also decides below whether the
      // runnable is posted.
      syncIfNeeded(true, true, false);
    }

    // After a direct puzzle launch, only the window flags are reapplied.
    if(launchingPuzzle){
      {
        Window w = this.getWindow();
        BaseActivity.applyWindowFlags(w);
      }
    } else {
      // The views are rebuilt when a user change dropped them; otherwise only the window flags are
      // reapplied.
      if(rootView == null){
        initViews();
      } else {
        Window w = this.getWindow();
        BaseActivity.applyWindowFlags(w);
      }

      // The message is cleared after it is shown, so it does not appear again on the next start.
      if(!TextUtils.isEmpty(UApp.instance.pendingMessage)) {
        CustomDialog.create(this, UApp.instance.pendingMessage, 0);
        UApp.instance.pendingMessage = null;
      }

      updateTitleLayout();

      // init intro background
      IntroParallaxView bkView = this.introBackground;
      // Bitmaps are decoded again on every start because onStop recycles them. The overlay shader
      // is built only if the paper bitmap decoded.
      bkView.density = getResources().getDisplayMetrics().density;
      bkView.groundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_katana);
      Resources resources = getResources();
      bkView.particleBitmap = BitmapFactory.decodeResource(resources, R.drawable.part_sakura_intro);
      bkView.overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rice_paper);
      if(bkView.overlayBitmap != null) {
        bkView.overlayShader = new BitmapShader(bkView.overlayBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      }
      bkView.drawBackground = true;
      bkView.invalidate();

      // restart intro animation
      if (UApp.hasElapsed(lastParallaxTime, 86400000L)) {
        restartIntro();
      }

      updateHiScore();
      onSyncStateChanged();
      boolean isVip = UApp.instance.isVip;
      // The premium button is hidden for VIP users.
      findViewById(R.id.btnVIP).setVisibility(isVip ? View.GONE : View.VISIBLE);

      BaseActivity.enableSoundFxReqByPref(findViewById(R.id.root));

      // The same task runs at once, or from the dismiss listener once the prompt closes, so its
      // work follows the prompt.
      MainRunnable analyticsTask = new MainRunnable(this, 1);
      if (!analyticsPromptShown && !UApp.instance.getPrefBoolean("analytics_asked", false)) {

        CustomDialog dlg = new CustomDialog(this);
        dlg.setTitleRes(R.string.prefs_analytics);

        String text = dlg.context.getString(R.string.analytics_dlg);
        dlg.setMessage(text);

        dlg.addButtonRes(R.string.No, new ActionClickListener2(this, 5));
        dlg.addButtonRes(R.string.Yes, new ActionClickListener2(this, 6));
        dlg.setOnDismissListener(new ClickHandler5(7, this, analyticsTask, false));
        dlg.show(false);
        analyticsPromptShown = true;
      } else {
        analyticsTask.run();
      }

      // indicate new achm
      if(Achievements.solvedTotal > 0) {
        UApp.instance.notifyNewAchievements();
      }

      if(!loggedIn) {
        // Posted to the root view's queue, and only for users who are not logged in.
        rootView.post(new MainRunnable(this, 2));
      }
    }
  }

  @Override
  public final void onStop() {
    // After a direct puzzle launch, onStart decoded nothing, so only the flag is cleared to let
    // the next start build the title UI.
    if (!launchingPuzzle) {
      IntroParallaxView bkView = this.introBackground;
      if (bkView != null) {
        // stop animation and release bitmaps
        bkView.drawBackground = false;
        bkView.animating = false;
        bkView.particles.clear();
        Bitmap cache = bkView.backgroundBitmap;
        if (cache != null) {
          // Each bitmap is recycled and its field nulled, so the next onStart decodes fresh copies
          // into empty fields.
          cache.recycle();
          bkView.backgroundBitmap = null;
        }
        Bitmap katana = bkView.groundBitmap;
        if (katana != null) {
          katana.recycle();
          bkView.groundBitmap = null;
        }
        Bitmap sakura = bkView.particleBitmap;
        if (sakura != null) {
          sakura.recycle();
          bkView.particleBitmap = null;
        }
        bkView.overlayShader = null;
        Bitmap paper = bkView.overlayBitmap;
        if (paper != null) {
          paper.recycle();
          bkView.overlayBitmap = null;
        }
      }
      // The sync hint holder is also hidden when the title screen stops.
      CloudSyncActivity.hideSyncHint(findViewById(R.id.syncHintHolder), false);
    } else {
      launchingPuzzle = false;
    }
    super.onStop();
  }

  @Override
  public final void onMenuItemSelected(int id) {
    if (id == R.id.action_home_site) {
      UApp.instance.getClass();
      // If no activity can open the link, the exception is swallowed; the event is logged either
      // way.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://puzzle-maker.example")));
      } catch (Exception e) {
        // ignore
      }
      UApp.instance.logEvent("open_mimeno_main");

    } else if (id == R.id.action_playgames) {

      // A fresh dialog is built each time. Sign-in starts disabled and signed-out until connect
      // reports through PlayGamesConnectCallback, and the sync warning shows only when sync is not
      // allowed.
      playGamesDialog = new CustomDialog(this);
      LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflate the layout
      View dialogLayout = inflater.inflate(R.layout.dlg_play_games, null);

      View btnSplash = dialogLayout.findViewById(R.id.btnSignIn);
      View btnLogout = dialogLayout.findViewById(R.id.btnSignOut);
      View btnAch = dialogLayout.findViewById(R.id.btnAchievements);
      View btnLb = dialogLayout.findViewById(R.id.btnLeaderboard);

      View waitBadge = dialogLayout.findViewById(R.id.imgWait);
      View localWarn = dialogLayout.findViewById(R.id.syncWarning);
      boolean syncAllowed = UApp.isSyncAllowed();
      localWarn.setVisibility(syncAllowed ? View.GONE : View.VISIBLE);

      ByteSource bs = new ByteSource(this, btnSplash, btnAch, btnLb);
      bs.setSignedIn(false);
      btnSplash.setEnabled(false);

      playGamesHelper.connect(this, new PlayGamesConnectCallback(btnSplash, bs));

      btnSplash.setOnClickListener(new ActionClickListener3(this, btnSplash, waitBadge, bs));

      btnAch.setOnClickListener(new MainClickListener(this, 0));
      btnLb.setOnClickListener(new MainClickListener(this, 1));

      this.playGamesDialog.setOnDismissListener(new MainCallback(this, 1));
      this.playGamesDialog.setContent(0, dialogLayout, true);
      this.playGamesDialog.show(true);

      UApp.instance.logEvent("open_playgames");

    } else if (id == R.id.action_stats) {
      AppHelpers.showStatsDialog(this);
      UApp.instance.logEvent("open_stats");

    } else if (id == R.id.action_guild) {
      MainCallback okCallback = new MainCallback(this, 0);

      // This uses the same one-second guild throttle as onClickGuild, but without the click
      // debounce.
      if (SystemClock.elapsedRealtime() >= (GuildScreen.sLastCheckTime + 1000)) {
        GuildScreen.sLastCheckTime = SystemClock.elapsedRealtime();

        HttpTask task = new HttpTask(this, okCallback, guildOkCallback, guildFailCallback, this.signInCallback, this.syncCallback, 1);
        GuildScreen.levelUp(this, task);
      }

      UApp.instance.logEvent("open_guild_main");

    } else if (id == R.id.action_about) {
      // Reuses the button handler, which ignores its view argument.
      onClickAbout(null);

    } else if (id == R.id.action_settings) {
      Intent launchSettingsIntent = new Intent(this, PrefsActivity.class);
      startActivity(launchSettingsIntent);

      UApp.instance.logEvent("open_prefs_main");
    }
  }
}
