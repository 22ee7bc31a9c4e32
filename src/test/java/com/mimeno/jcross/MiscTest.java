/*
 * Drives small app features end to end under Robolectric. Each test opens the screen a user would
 * open, taps its views or calls its click handlers, then checks preferences, files in the puzzles
 * directory, dialogs or the intents that were started. All tests share the UApp singleton taken in
 * setUp, and several also share the static FolderItem.userFolder, so tests that need puzzles or
 * prefs write their own before acting. follow() turns the last intent an activity started into the
 * next running activity. clickRow() lays out the settings list and taps the row tagged with a
 * preference, and ujc() builds the puzzle bytes that the import, share and backup tests write to
 * disk.
 */
package com.mimeno.jcross;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.FolderItem;
import unnamed.PuzzleLibrary;
import unnamed.SeekBarItem;
import unnamed.UserResourceEntry;

/**
 * The smaller jobs, each started as the user starts it: settings, sharing a user puzzle, opening a
 * .ujc from another app, backup and restore, the error screen and buying VIP (which stays unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

  /**
   * Tests read and change this object directly: its prefs, loadError, purchases, vip flag and
   * library.
   */
  UApp app;

  @Before
  public void setUp() {
    // Any code that asks Environment for the external storage state during a test is told it is
    // mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Fetched again in every setUp because Robolectric creates a new application for each test.
    app = UApp.instance;
  }

  @Test
  public void settingChangedInSettingsIsReadByTheBoard() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onMenuItemSelected(R.id.action_settings);
    // The cast fails the test if the menu handler started some activity other than PrefsActivity.
    PrefsActivity prefs = (PrefsActivity) follow(main);
    // open the "Puzzle board" category, then tap "Show coordinates" (on by default)
    SeekBarItem coords = prefs.findPreference("show_coords");
    // The preference sits inside a collapsed category, so the category row has to be tapped first;
    // otherwise findByTag finds no clickable row for coords.
    assertTrue(coords.owner.collapsed);
    clickRow(prefs, coords.owner);
    clickRow(prefs, coords);
    // The fallback is true, so this passes only if false was actually stored.
    assertFalse(app.getBool("show_coords", true));
    // the board reads its settings when it starts
    GA board = Robolectric.buildActivity(GA.class).get();
    board.readSettings();
    assertFalse(board.showCoords);
  }

  @Test
  public void resetProgressInTheSettingsForgetsTheSolvedPuzzles() {
    unnamed.BaseGame heart = app.library.findPuzzle("miniatures/heart");
    heart.setTypeBits(2); // solved
    // The progress is set before the settings open, so the reset has a solved puzzle to forget.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onMenuItemSelected(R.id.action_settings);
    PrefsActivity prefs = (PrefsActivity) follow(main);
    SeekBarItem reset = prefs.findPreference("reset_progress");
    // Unlike show_coords, the test does not assume that reset_progress sits inside a collapsed
    // category.
    if (reset.owner != null && reset.owner.collapsed) {
      clickRow(prefs, reset.owner);
    }
    clickRow(prefs, reset);
    // it asks three times
    for (int i = 0; i < 3; i++) {
      // Before each Yes is searched for, the main looper is run two seconds ahead; each Yes brings
      // up the next confirmation until three have been answered.
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
      StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prefs.getString(R.string.Yes))
          .performClick();
    }
    assertEquals(0, heart.getTypeBits());
  }

  @Test
  public void sharedUserPuzzleGoesOutAsAContentUriThatReadsBackTheFile() throws Exception {
    File file = new File(PuzzleLibrary.getPuzzlesDir(true), "mine.ujc");
    Files.write(file.toPath(), ujc("My puzzle"));
    // Rescans the directory so the new file shows up in cellMap under its name without .ujc, here
    // mine.
    PuzzleLibrary.loadUserMaps(false);
    UserResourceEntry entry = (UserResourceEntry) FolderItem.userFolder.cellMap.get("mine");
    MA library = Robolectric.buildActivity(MA.class).setup().get();
    // the puzzle's menu, its Share button, then the author dialog's OK
    View row = new View(library);
    row.setTag(entry);
    library.onEdMapCtx(row);
    ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
    Dialog ask = ShadowDialog.getLatestDialog();
    ((EditText) ask.findViewById(R.id.username)).setText("Ann");
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    StartTest.findByText(ask.getWindow().getDecorView(), library.getString(R.string.Ok)).performClick();

    // Share starts a chooser, so the actual SEND intent is nested inside it under EXTRA_INTENT.
    Intent chooser = shadowOf(library).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("com.mimeno.jcross.fp", uri.getAuthority());
    // The provider is registered here so that the content resolver can open the URI's authority.
    Robolectric.setupContentProvider(MyFileProvider.class, "com.mimeno.jcross.fp");
    // (left open: closing a descriptor needs java.io opened to Robolectric on JDK 17)
    InputStream in = library.getContentResolver().openInputStream(uri);
    byte[] shared = in.readAllBytes();
    // the shared file is the user format with the author given
    File back = new File(PuzzleLibrary.getPuzzlesDir(true), "back.ujc");
    // The shared bytes are saved under a new name and reloaded, so the app's own reader checks
    // them.
    Files.write(back.toPath(), shared);
    PuzzleLibrary.loadUserMaps(false);
    UserResourceEntry copy = (UserResourceEntry) FolderItem.userFolder.cellMap.get("back");
    assertEquals("My puzzle", copy.name);
    assertEquals("Ann", copy.label);
    // readUserFile must give equal arrays for the original and the reloaded copy, even though only
    // the copy carries an author label.
    assertArrayEquals(PuzzleLibrary.readUserFile("mine"), PuzzleLibrary.readUserFile("back"));
  }

  @Test
  public void ujcOpenedFromAnotherAppIsImportedAndListed() throws Exception {
    // createTempFile adds a random part to the name, so the expected entry name is taken from
    // getName() further down.
    File download = File.createTempFile("from_mail", ".ujc");
    Files.write(download.toPath(), ujc("Sent by a friend"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(download));
    ImportFileActivity act = Robolectric.buildActivity(ImportFileActivity.class, view).setup().get();

    // For example, from_mail123.ujc gives the entry name from_mail123.
    String name = download.getName().replace(".ujc", "");
    // The imported copy keeps the downloaded file's name.
    assertTrue(new File(PuzzleLibrary.getPuzzlesDir(false), download.getName()).isFile());
    UserResourceEntry listed = (UserResourceEntry) FolderItem.userFolder.cellMap.get(name);
    assertEquals("Sent by a friend", listed.name);
    assertTrue(FolderItem.userFolder.cells.contains(listed));
    // the message says where it went; closing it closes the screen
    Dialog msg = ShadowDialog.getLatestDialog();
    // The expected text is the copied message, a newline, then the name of the user puzzles
    // folder.
    assertNotNull(StartTest.findByText(msg.getWindow().getDecorView(),
        act.getString(R.string.file_was_copied_to) + "\n" + act.getString(R.string.myNonograms)));
    msg.dismiss();
    // Dismiss callbacks arrive through the main looper, so it is idled before isFinishing is
    // checked.
    ShadowLooper.idleMainLooper();
    assertTrue(act.isFinishing());
  }

  @Test
  public void ujcThatIsAlreadyThereIsNotOverwritten() throws Exception {
    File dir = PuzzleLibrary.getPuzzlesDir(true);
    Files.write(new File(dir, "same.ujc").toPath(), ujc("Old"));
    // The temp file serves only to find the temp directory; the download takes the existing
    // puzzle's name so the import runs into it.
    File download = new File(File.createTempFile("dir", "").getParentFile(), "same.ujc");
    Files.write(download.toPath(), ujc("New"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    ImportFileActivity act = Robolectric.buildActivity(ImportFileActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(download))).setup().get();
    // The file in the puzzles directory still holds the Old bytes.
    assertArrayEquals(ujc("Old"), Files.readAllBytes(new File(dir, "same.ujc").toPath()));
    // The expected message is file_already_exists, then ":\n", then the clashing file name.
    assertNotNull(StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        act.getString(R.string.file_already_exists) + ":\nsame.ujc"));
  }

  @Test
  public void backupAndRestoreBringTheProgressBack() throws Exception {
    byte[] progress = {1, 2, 3, 4};
    Files.write(app.getFileStreamPath("progress.dat").toPath(), progress);
    Files.write(new File(PuzzleLibrary.getPuzzlesDir(true), "kept.ujc").toPath(), ujc("Kept"));
    // commit writes synchronously, so the backup below sees both values.
    app.getPrefs().edit().putBoolean("sound_on", false).putString("uuid", "device-1").commit();

    // The controller attaches and creates the agent; onBackup is then called with both state
    // descriptors as null.
    MyBackupAgent agent = BackupAgentController.of(new MyBackupAgent()).create().get();
    BackupDataOutput out = BackupDataOutputFactory.newInstance();
    agent.onBackup(null, out, null);
    // The shadow keeps each entity written to out, and these are replayed into the restore input
    // below.
    ShadowBackupDataOutput saved = Shadow.extract(out);

    // a new device: no files, no settings
    app.getFileStreamPath("progress.dat").delete();
    new File(PuzzleLibrary.getPuzzlesDir(false), "kept.ujc").delete();
    app.getPrefs().edit().clear().commit();

    BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
    for (BackupDataEntity e : saved.getEntities()) {
      in.addEntity(e);
    }
    // An extra entity with a usr_ prefix and a ../ path is added; the restore must not write it
    // outside the puzzles directory.
    in.addEntity(BackupDataEntity.create("usr_../outside.ujc", ujc("Bad")));
    agent.onRestore(in.build(), 1, null);

    assertArrayEquals(progress, Files.readAllBytes(app.getFileStreamPath("progress.dat").toPath()));
    assertFalse(app.getPrefs().getBoolean("sound_on", true));
    // uuid was set before the backup, yet it must be absent after the restore.
    assertNull("excluded key restored", app.getPrefs().getString("uuid", null));
    assertFalse(new File(PuzzleLibrary.getPuzzlesDir(false).getParentFile(), "outside.ujc").exists());
    // the title screen notices the restore and reloads the library
    ActivityController<MainActivity> title = Robolectric.buildActivity(MainActivity.class).setup();
    title.pause().stop();
    assertFalse(app.getPrefBoolean("BACKUP_RESTORED", false));
    // kept.ujc was deleted before the restore, so finding it in cellMap shows the file came back
    // and the library was reloaded.
    assertEquals("Kept", ((UserResourceEntry) FolderItem.userFolder.cellMap.get("kept")).name);
  }

  @Test
  public void loadErrorOpensTheErrorScreen() {
    app.loadError = "load res failed: C3";
    // the library redirects in onCreate and finishes, so Android runs no further lifecycle step
    MA library = Robolectric.buildActivity(MA.class).create().get();
    assertTrue(library.isFinishing());
    ErrorActivity error = (ErrorActivity) follow(library);
    Dialog dlg = ShadowDialog.getLatestDialog();
    // The load error text appears verbatim in the error dialog.
    assertNotNull(StartTest.findByText(dlg.getWindow().getDecorView(), "load res failed: C3"));
    dlg.dismiss();
    ShadowLooper.idleMainLooper();
    assertTrue(error.isFinishing());
  }

  @Test
  public void buyingVipReachesBillingAndStaysUnpaid() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    main.findViewById(R.id.btnVIP).performClick();
    // The looper is run two seconds ahead so billing callbacks and the dialog can settle before
    // the buy button is looked up.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    Dialog vip = ShadowDialog.getLatestDialog();
    View buy = StartTest.findByText(vip.getWindow().getDecorView(), main.getString(R.string.buyVip));
    // An enabled buy button is taken to mean that billing answered.
    assertTrue("billing never answered", buy.isEnabled());
    buy.performClick();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    // No purchase completes, so the app stays non-premium and the VIP button stays visible.
    assertFalse(app.isPremium());
    assertFalse(app.vip);
    assertEquals(View.VISIBLE, main.findViewById(R.id.btnVIP).getVisibility());
  }

  @Test
  public void aboutShowsTheVersionAndMailsTheMaker() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The handler is called directly with a null view, as onClickMail is below.
    main.onClickAbout(null);
    AboutActivity about = (AboutActivity) follow(main);
    String version = ((TextView) about.findViewById(R.id.textVer)).getText().toString();
    // Expected form: the version label, a space, then a version starting with 1.0.
    assertTrue(version, version.startsWith(about.getString(R.string.version) + " 1.0"));
    about.onClickMail(null); // no mail app: a message, no empty chooser
    assertNull(shadowOf(about).getNextStartedActivity());
    // Registering an activity for SEND with type message/rfc822 makes the package manager report a
    // mail app, so the second call must start a chooser.
    ResolveInfo mailApp = new ResolveInfo();
    mailApp.activityInfo = new ActivityInfo();
    mailApp.activityInfo.packageName = "com.example.mail";
    mailApp.activityInfo.name = "com.example.mail.Send";
    shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
    about.onClickMail(null);
    // The started intent is a chooser; the SEND intent is read from its EXTRA_INTENT.
    Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The first recipient is the address from the mimeno_email resource.
    assertEquals(about.getString(R.string.mimeno_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
  }

  @Test
  public void statsDialogCountsAndListsTheAchievements() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onMenuItemSelected(R.id.action_stats);
    Dialog stats = ShadowDialog.getLatestDialog();
    assertTrue(stats.isShowing());
    // With nothing unlocked the count reads 0 out of 88.
    assertEquals("0 / 88", ((TextView) stats.findViewById(R.id.valAchievements)).getText().toString());
    stats.findViewById(R.id.btnAchievements).performClick();
    assertEquals(View.VISIBLE, stats.findViewById(R.id.achievementsList).getVisibility());
    // The achievements list must have at least one row once its button is tapped.
    assertTrue(((android.widget.ListView) stats.findViewById(R.id.achievementsList)).getAdapter().getCount() > 0);
  }

  @Test
  public void playGamesDialogAnswersSignedOut() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onMenuItemSelected(R.id.action_playgames);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    Dialog games = ShadowDialog.getLatestDialog();
    // Signed out: sign-in is enabled and visible, and the achievements button is disabled.
    assertTrue(games.findViewById(R.id.btnSignIn).isEnabled());
    assertEquals(View.VISIBLE, games.findViewById(R.id.btnSignIn).getVisibility());
    assertFalse(games.findViewById(R.id.btnAchievements).isEnabled());
  }

  @Test
  public void vipRecordFromTheStoreWithoutAValidSignatureUnlocksNothing() throws Exception {
    // the test tells the billing stand-in that VIP is owned; the app's signature check still refuses it
    unnamed.BillingConnection.ownedPurchases.add(new com.android.billingclient.api.Purchase(
        "{\"productId\":\"vip\",\"purchaseState\":1,\"orderId\":\"GPA.3312-4455-6677-88990\","
            + "\"purchaseToken\":\"tok\",\"acknowledged\":true}", "c2lnbmVk"));
    try {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      app.purchases.queryPurchases();
      // get() blocks until the empty task has run on the worker, and then the looper is idled so
      // results posted to the main thread are delivered.
      app.purchases.billingClient.workerExecutor().submit(() -> { }).get(); // the query has run
      ShadowLooper.idleMainLooper();
      assertFalse(app.vip);
      assertFalse(app.isPremium());
      assertEquals(View.VISIBLE, main.findViewById(R.id.btnVIP).getVisibility());
    } finally {
      // ownedPurchases is static, so it is cleared even when an assertion fails, keeping the
      // purchase out of other tests.
      unnamed.BillingConnection.ownedPurchases.clear();
    }
  }

  @Test
  public void theTitleScreenShowsTheTotalScore() {
    app.putSecureInt("total_score2", true, 120);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = ((TextView) main.findViewById(R.id.textHiScore)).getText().toString();
    // For a score of 120 the view shows the total_score label, a colon and a space, then 120.
    assertEquals(main.getString(R.string.total_score) + ": 120", shown);
  }

  @Test
  public void theMakersSiteButtonOpensItInTheBrowser() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    main.findViewById(R.id.action_home_site).performClick();
    Intent site = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    // The site button must start a VIEW intent with an https URI.
    assertEquals("https", site.getData().getScheme());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aUserPuzzleLeftUnfinishedReopensWhenTheAppStartsAgain() throws Exception {
    // Creates the user puzzle begun with the title Begun, which opens as usr:/begun.
    ServerTest.userPuzzle("begun", "Begun");
    // five seconds on the board mark the puzzle as started; the app then goes away without leaving it
    ActivityController<GA> board = BoardTest.open("usr:/begun");
    // Six seconds are run, one past the five-second mark noted above.
    ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    // The board is paused and stopped but never finished or destroyed.
    board.pause().stop();
    // the next start: the title screen opens the library, which opens the board on that puzzle
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Activity library = follow(main);
    assertTrue(library instanceof MA);
    Intent next = shadowOf(library).getNextStartedActivity();
    assertEquals(GA.class.getName(), next.getComponent().getClassName());
    // The puzzle id is passed in the com.mimeno.jcross.cur_map extra.
    assertEquals("usr:/begun", next.getStringExtra("com.mimeno.jcross.cur_map"));
  }

  /** Starts the activity that from asked for, with its intent, as Android would. */
  static Activity follow(Activity from) {
    // getNextStartedActivity removes the intent from the shadow's queue, so each started activity
    // can be followed only once.
    Intent next = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", next);
    Class<? extends Activity> cls;
    try {
      // asSubclass throws ClassCastException if the target is not an Activity, and a missing class
      // becomes an AssertionError.
      cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    // Runs the whole startup lifecycle and makes the window visible, so dialogs and views can be
    // found.
    return Robolectric.buildActivity(cls, next).setup().visible().get();
  }

  /** Taps the settings row that shows item. */
  static void clickRow(PrefsActivity prefs, SeekBarItem item) {
    // A list only creates row views once it is measured and laid out; the 20000-pixel exact height
    // is meant to fit every settings row.
    prefs.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    prefs.list.layout(0, 0, 1080, 20000);
    View row = findByTag(prefs.list, item);
    // The preference's subtitle names the missing row in the failure message.
    assertNotNull("no row for " + item.subtitle, row);
    row.performClick();
  }

  /**
   * Searches depth first, comparing tags by identity. Only a view that also has a click listener
   * matches, and the first match in child order is returned, or null if none.
   */
  static View findByTag(View v, Object tag) {
    if (v.getTag() == tag && v.hasOnClickListeners()) {
      return v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View found = findByTag(g.getChildAt(i), tag);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A 2x2 user puzzle in the format PuzzleLibrary reads (version 1). */
  static byte[] ujc(String name) throws Exception {
    // DataOutputStream writes each int big-endian, in the order PuzzleLibrary reads them; only the
    // name depends on the argument.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(444714309);
    out.writeInt(1);
    out.writeInt(0);
    out.writeInt(0); // flags: made by the user
    out.writeInt(0); // black and white
    // Width and height, both 2.
    out.writeInt(2);
    out.writeInt(2);
    unnamed.CommonUtils.writeShortString(out, name);
    // The three fields after the name are written as empty short strings.
    unnamed.CommonUtils.writeShortString(out, "");
    unnamed.CommonUtils.writeShortString(out, "");
    unnamed.CommonUtils.writeShortString(out, "");
    out.writeInt(0);
    // The cell count 4 is 2 times 2, followed by one byte per cell.
    out.writeInt(4);
    out.write(new byte[] {1, 0, 0, 1});
    out.writeInt(0);
    // The stream is flushed so toByteArray holds everything written.
    out.flush();
    return bytes.toByteArray();
  }
}
