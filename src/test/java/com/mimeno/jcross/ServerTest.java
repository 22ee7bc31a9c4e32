package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.mimeno.jcross.g.PageHall;

import ujc.StandInServer;
import unnamed.ActionClickListener6;
import unnamed.AuthorAdapter;
import unnamed.BoardState;
import unnamed.ClickHandler3;
import unnamed.CommonUtils;
import unnamed.CommentsScreen;
import unnamed.GuildTest;
import unnamed.DwlCategory;
import unnamed.EmailSyncDialog;
import unnamed.FolderItem;
import unnamed.GuildScreen;
import unnamed.HermeticOverrides;
import unnamed.LibraryPuzzle;
import unnamed.MenuActionListener;
import unnamed.PendingRate;
import unnamed.PrefsActionTask;
import unnamed.PuzzleActionListener;
import unnamed.PuzzleLibrary;
import unnamed.SelectionActions;
import unnamed.SetAvatarListener;
import unnamed.TopList;
import unnamed.TraceHelper;
import unnamed.UserResourceEntry;

/**
 * The jobs of the app's web API, each through the app's own client code against the stand-in server
 * (stubs/server) on this machine, which each test starts with the same data: puzzle list and puzzle
 * download, rating, comments, account and cloud sync, account deletion, publishing, avatar, author top
 * list, guild hall, and what the app does when a request can't be served.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

  @Before
  public void startServer() throws Exception {
    StandInServer.startLocal();
    UApp.initEndpoints();
    // the avatar maps' loader is one static object: a round that was scheduled or in flight when the last test's
    // looper went away never ends, and it would hold back every later round
    SelectionActions loader = SelectionActions.instance;
    loader.pending = false;
    loader.task = null;
    loader.selection.clear();
    loader.priority = 9;
  }

  @After
  public void leaveTheGuild() throws InterruptedException {
    BoardState.instance.restart(true); // one static object: the next test class starts as a non-member
    // the avatar pictures decode on the app's task queue; a decode left running would read the next test's
    // library before it has loaded
    java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) UApp.instance.getTaskQueue().object;
    for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(10);
  }

  @Test
  public void aRatingReachesTheNextList() {
    MA ma = library();
    downloadList(ma);
    LibraryPuzzle sun = DwlCategory.current.findCell("104");
    assertEquals(500, sun.statA);
    UApp.instance.library.setRate(sun, 1, 0, 0);
    PendingRate rate = (PendingRate) UApp.instance.library.lastRates.get(UApp.instance.library.lastRates.size() - 1);
    await("rate sent", () -> !rate.pending);
    downloadList(ma);
    assertEquals(300, sun.statA);
  }

  @Test
  public void commentsArePostedReadAndDeleted() throws Exception {
    MA ma = library();
    LibraryPuzzle boat = download(ma, 101);
    register(ma, "Critic" + System.nanoTime() % 100000);
    CommentDialogs.CommentDialog panel = openComments(ma, boat);
    assertNotNull(find(panel, "The first boat of the list."));

    panel.input.setText("Solved it in one go");
    panel.root.findViewById(R.id.send_button).performClick();
    await("comment sent", () -> !panel.sending);
    CommentDialogs.Comment mine = find(panel, "Solved it in one go");
    assertNotEquals(0, mine.commentId);

    CommentDialogs.CommentDialog again = openComments(ma, boat);
    CommentDialogs.Comment listed = find(again, "Solved it in one go");
    assertEquals(mine.commentId, listed.commentId);
    Method delete = null;
    for (Method m : CommentDialogs.class.getDeclaredMethods()) {
      if (m.getName().equals("deleteComment")) {
        delete = m;
      }
    }
    delete.setAccessible(true);
    delete.invoke(null, again.activity, listed, again, new View(ma)); // the row's delete, confirmed
    await("comment deleted", () -> !again.comments.contains(listed));
    assertNull(find(openComments(ma, boat), "Solved it in one go"));
  }

  @Test
  public void theRecentCommentsShowTheNewestOfEveryPuzzle() throws Exception {
    MA ma = library();
    ma.onMenuItemSelected(R.id.action_recent_comments);
    CommentDialogs.CommentDialog feed = panelOf(ShadowDialog.getLatestDialog());
    await("comments", () -> feed.adapter != null);
    assertNotNull(find(feed, "Nice one, @Mira!")); // puzzle 101
    assertNotNull(find(feed, "The trunk is a bit short.")); // puzzle 103
  }

  @Test
  public void aDownloadedPuzzlesInfoShowsItsPublicationDate() {
    MA ma = library();
    downloadList(ma);
    LibraryPuzzle boat = DwlCategory.current.findCell("101");
    new MenuActionListener(7, boat, new Dialog(ma), ma).onClick(null); // the puzzle menu's "info"
    TextView line = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1);
    // the world line shows "..." until the web API's answer gives the date
    await("publication date", () -> !line.getText().toString().contains("..."));
    assertTrue(line.getText().toString().matches("(?s).*  \\d{4}-\\d{2}-\\d{2} UTC\n.*"));
  }

  @Test
  public void aSignedInAccountSyncsAndAFreshInstallGetsTheProgressBack() {
    MA ma = library();
    downloadList(ma);
    LibraryPuzzle boat = DwlCategory.current.findCell("101");
    String email = register(ma, "Solver" + System.nanoTime() % 100000);
    // a solved puzzle: its finished flag and the score it brought (the first sync uploads when the score grew)
    boat.setFlagBit(true);
    UApp.instance.putSecureInt("total_score2", true, 10);
    sync(ma);

    // the progress is gone, the session too: signing in again and syncing brings the solved puzzle back
    boat.setFlagBit(false);
    HermeticOverrides.clearSession();
    UApp.instance.sync.reset();
    Dialog login = loginDialog(ma);
    ((EditText) login.findViewById(R.id.email)).setText(email);
    ((EditText) login.findViewById(R.id.password)).setText("secret1");
    login.findViewById(R.id.btnOk).performClick();
    await("signed in", HermeticOverrides::isLoggedIn);
    sync(ma);
    assertTrue((boat.packedFlags & 1) != 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aMembersGuildGoesToTheCloudAndReplacesAnotherGuildWhenTheUserPicksIt() throws Exception {
    // a new player joins the guild from the title screen's Guild button
    BoardState guild = BoardItemsTest.joinTheGuild();
    MA ma = library();
    register(ma, "Guildsman" + System.nanoTime() % 100000);
    sync(ma);

    // the guild here starts over; the next sync finds the cloud's guild and asks which one to keep
    guild.restart(true);
    assertFalse(guild.joined);
    UApp.instance.sync.reset();
    ma.syncIfNeeded(false, false, true);
    await("asked", () -> ShadowDialog.getLatestDialog().findViewById(R.id.useRemote) != null);
    View useCloud = ShadowDialog.getLatestDialog().findViewById(R.id.useRemote);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // its buttons take clicks after a second
    useCloud.performClick();
    assertTrue(guild.joined);
  }

  @Test
  public void anAccountDeletedInTheSettingsCanNoLongerSignIn() {
    MA ma = library();
    String email = register(ma, "Quitter" + System.nanoTime() % 100000);
    PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
    // "delete account" (PrefsActionTask 4) asks three times; this is the last "Yes"
    ClickHandler3 ask = new ClickHandler3(6, new PrefsActionTask(prefs, 4), "?", false);
    new ActionClickListener6(20, new ActionClickListener6(21, ask)).onClick(null);
    await("deleted", () -> !HermeticOverrides.isLoggedIn());

    Dialog login = loginDialog(ma);
    ((EditText) login.findViewById(R.id.email)).setText(email);
    ((EditText) login.findViewById(R.id.password)).setText("secret1");
    login.findViewById(R.id.btnOk).performClick();
    await("refused", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d).contains("Wrong e-mail or password")));
    assertFalse(HermeticOverrides.isLoggedIn());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aUserPuzzleIsPublishedAndJoinsTheList() throws Exception {
    MA ma = library();
    downloadList(ma);
    String name = "Maker" + System.nanoTime() % 100000;
    register(ma, name);
    UserResourceEntry cross = userPuzzle("cross", "Cross");
    UApp.instance.putPrefBoolean("PUBLISH_LIMIT_SOLVED", true); // the first publish asks for 70 solved puzzles

    new PuzzleActionListener(ma, new Dialog(ma), cross, 3).onClick(null); // the puzzle menu's "publish"
    await("publish dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.chkAgree) != null);
    Dialog publish = ShadowDialog.getLatestDialog();
    ((CheckBox) publish.findViewById(R.id.chkAgree)).setChecked(true);
    ((CheckBox) publish.findViewById(R.id.chkIAuthor)).setChecked(true);
    publish.findViewById(R.id.btnOk).performClick();
    await("published", () -> (cross.flags & 16) != 0);

    downloadList(ma);
    LibraryPuzzle listed = null;
    for (Object cell : DwlCategory.current.cells) {
      if (name.equals(((LibraryPuzzle) cell).label)) {
        listed = (LibraryPuzzle) cell;
      }
    }
    assertEquals("Cross", listed.altName);
    assertEquals(5, listed.width);
  }

  @Test
  public void aNewAvatarShowsInTheOwnAuthorProfile() {
    MA ma = library();
    downloadList(ma);
    String name = "Painter" + System.nanoTime() % 100000;
    register(ma, name);
    new SetAvatarListener(103, DwlCategory.current.findCell("103"), new Dialog(ma), ma).onClick(null);
    await("avatar set", () -> !AvatarHelper.avatarChanging);
    assertEquals(103, AvatarHelper.getSavedAvatar());

    TraceHelper.showAuthorDialog(ma, false, "", null, null, null, null);
    AuthorAdapter profile = authorAdapter();
    await("avatars", () -> profile.avatars.containsKey(name));
    assertEquals(103, profile.avatars.get(name));
    LibraryPuzzle tree = DwlCategory.current.findCell("103");
    await("the avatar's picture", tree::isStored); // the avatar view fetches its puzzle's map
  }

  @Test
  public void theAuthorTopListComesWithAvatars() {
    MA ma = library();
    TraceHelper.showAuthorDialog(ma, true, null, null, null, null, null);
    AuthorAdapter top = authorAdapter();
    await("top authors", () -> top.avatars.containsKey("Mira"));
    assertEquals(101, top.avatars.get("Mira"));
    assertTrue(top.getCount() >= 3);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theGuildHallShowsTheRankings() throws Exception {
    GuildScreen screen = GuildTest.openGuild((MainActivity) AppLauncher.start());
    PageHall hall = new PageHall();
    screen.pushPage(hall);
    TopList xp = (TopList) hall.tabLists.get(0);
    await("rankings", () -> !xp.entries.isEmpty());
    assertEquals(420, xp.findEntry("Mira").score);
    assertEquals(14, ((TopList) hall.tabLists.get(5)).findEntry("Mira").score); // yesterday's tournament
  }

  // ------------------------------------------------------------------------------ error answers

  @Test
  public void aServerErrorIsShownAndChangesNothing() {
    MA ma = library();
    // no session: the server answers with an error page, the app shows its text
    new SetAvatarListener(101, null, new Dialog(ma), ma).onClick(null);
    await("answer", () -> !AvatarHelper.avatarChanging);
    assertTrue(toast(), toast().contains("Login required"));
    assertEquals(0, AvatarHelper.getSavedAvatar());
  }

  @Test
  public void aSyncWithAnEndedSessionSignsOut() {
    MA ma = library();
    register(ma, "Leaver" + System.nanoTime() % 100000);
    UApp.instance.putStringPref("user_session_token", "ended elsewhere");
    ma.syncIfNeeded(false, false, true);
    await("sync", () -> !UApp.instance.sync.running);
    assertTrue(UApp.instance.sync.statusMessage, UApp.instance.sync.statusMessage.contains("Login required"));
    assertFalse(HermeticOverrides.isLoggedIn());
  }

  @Test
  public void anUnreachableServerGivesANetworkError() {
    MA ma = library();
    String host = System.getProperty("jcross.api_host");
    System.setProperty("jcross.api_host", "127.0.0.1:1"); // nothing listens there
    try {
      UApp.initEndpoints();
      ma.requestDownloadList(0, true);
      await("list", () -> ma.dwlListTask == null);
    } finally {
      System.setProperty("jcross.api_host", host);
      UApp.initEndpoints();
    }
    assertTrue(toast(), toast().contains("Connect error"));
  }

  // ------------------------------------------------------------------------------ helpers

  static MA library() {
    MA ma = Robolectric.buildActivity(MA.class).setup().get();
    await("library", ma::isLibraryLoaded);
    return ma;
  }

  /** A black cross on white, 5 by 5, saved as the editor saves a tested user puzzle, then loaded into the library. */
  static UserResourceEntry userPuzzle(String file, String title) throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    for (int i = 0; i < 5; i++) {
      bitmap.setPixel(i, 2, Color.BLACK);
      bitmap.setPixel(2, i, Color.BLACK);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(PuzzleLibrary.getPuzzlesDir(true), file + ".ujc")))) {
      // tag, version 1, 0, flags (4: the editor's solver test passed), black and white, width, height
      for (int v : new int[] {444714309, 1, 0, 4, 0, 5, 5}) {
        out.writeInt(v);
      }
      for (String text : new String[] {"", title, "", ""}) {
        CommonUtils.writeShortString(out, text);
      }
      out.writeInt(0);
      out.writeInt(png.size());
      png.writeTo(out);
      out.writeInt(0);
    }
    PuzzleLibrary.loadUserMaps(false);
    return (UserResourceEntry) FolderItem.userFolder.cellMap.get(file);
  }

  static void downloadList(MA ma) {
    ma.requestDownloadList(0, true);
    await("puzzle list", () -> ma.dwlListTask == null);
  }

  static LibraryPuzzle download(MA ma, int id) {
    downloadList(ma);
    LibraryPuzzle puzzle = DwlCategory.current.findCell(String.valueOf(id));
    assertNotNull(puzzle);
    FrameLayout row = new FrameLayout(ma);
    View tapped = new View(ma);
    row.addView(tapped);
    ma.queueDownload(puzzle, true, tapped); // a tap on the puzzle's row in the list
    await("puzzle " + id, puzzle::isStored);
    return puzzle;
  }

  /** The sign-in dialog as the account button opens it for a signed-out user. */
  static Dialog loginDialog(MA ma) {
    HermeticOverrides.startPublish(ma, UApp.instance.getAccount(), reload -> { });
    return ShadowDialog.getLatestDialog();
  }

  /** Registers through the sign-in dialog's register screen; returns the e-mail. */
  static String register(MA ma, String name) {
    Dialog login = loginDialog(ma);
    login.findViewById(R.id.register).performClick();
    String email = name.toLowerCase() + "@example.org";
    ((EditText) login.findViewById(R.id.email)).setText(email);
    ((EditText) login.findViewById(R.id.password)).setText("secret1");
    ((EditText) login.findViewById(R.id.username)).setText(name);
    login.findViewById(R.id.btnOk).performClick();
    await("registered", HermeticOverrides::isLoggedIn);
    assertEquals(name, HermeticOverrides.getSessionName());
    return email;
  }

  /** "Sync now" in the cloud dialog, which the account button opens for a signed-in user. */
  static void sync(MA ma) {
    ma.showUCloudDialog(null);
    EmailSyncDialog cloud = ma.ucloudDialog;
    cloud.root.findViewById(R.id.btnSyncNow).performClick();
    await("sync", () -> !UApp.instance.sync.running);
    assertEquals(ma.getString(R.string.synchronizedSuccess), UApp.instance.sync.statusMessage);
    cloud.dismiss();
    ShadowLooper.idleMainLooper();
  }

  static CommentDialogs.CommentDialog openComments(MA ma, LibraryPuzzle puzzle) throws Exception {
    CommentsScreen.show(ma, puzzle, false, null, null, -1, null, null);
    CommentDialogs.CommentDialog panel = panelOf(ShadowDialog.getLatestDialog());
    await("comments", () -> panel.adapter != null);
    return panel;
  }

  static CommentDialogs.CommentDialog panelOf(Dialog dialog) throws Exception {
    Field owner = dialog.getClass().getDeclaredField("owner");
    owner.setAccessible(true);
    return (CommentDialogs.CommentDialog) owner.get(dialog);
  }

  static CommentDialogs.Comment find(CommentDialogs.CommentDialog panel, String text) {
    for (CommentDialogs.Comment c : panel.comments) {
      if (text.equals(c.text)) {
        return c;
      }
    }
    return null;
  }

  static AuthorAdapter authorAdapter() {
    ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertNotNull(list);
    await("author list", () -> list.getAdapter() instanceof AuthorAdapter);
    return (AuthorAdapter) list.getAdapter();
  }

  static String texts(Dialog dialog) {
    StringBuilder all = new StringBuilder();
    collectTexts(dialog.getWindow().getDecorView(), all);
    return all.toString();
  }

  static void collectTexts(View v, StringBuilder all) {
    if (v instanceof TextView) {
      all.append(((TextView) v).getText()).append('\n');
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collectTexts(((ViewGroup) v).getChildAt(i), all);
      }
    }
  }

  static ListView findList(View v) {
    if (v instanceof ListView) {
      return (ListView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ListView found = findList(((ViewGroup) v).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The text of the last toast (UApp.showToast shows it in its own TextView). */
  static String toast() {
    return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
  }

  /** Runs the main looper (where the answers are delivered) until done, for at most 15 s. */
  static void await(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out: " + what, System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
