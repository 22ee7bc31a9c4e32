package com.mimeno.jcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BaseGame;
import unnamed.LibraryPuzzle;
import unnamed.PuzzleLibrary;

/**
 * The puzzle library (MA) as the app opens it: New game on the title screen, then the folders, the
 * bundled categories from assets.dl, the downloaded list from the stand-in web API, and the tap that
 * starts the board (GA).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

  @Test
  public void libraryListsBundledPuzzlesAndATapStartsTheBoard() throws Exception {
    MA ma = openLibrary();
    List<String> root = rows(ma);
    assertTrue(root.toString(), root.containsAll(Arrays.asList("Tutorial", "Categories", "Downloaded puzzles")));

    tapRow(ma, "Categories");
    assertEquals(Arrays.asList("Tutorial", "Miniatures", "Beginner", "Colored puzzles"), rows(ma).subList(0, 4));
    tapRow(ma, "Miniatures");
    // unsolved puzzles show their size, not their name
    assertEquals(Arrays.asList("???/5x5", "???/5x5", "???/5x5"), rows(ma));
    // view mode: the preview type dialog puts the puzzles in a grid
    ma.findViewById(R.id.action_preview_type).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.imgBigGrid).performClick();
    settle(ma);
    assertTrue(ma.findViewById(R.id.grid).isShown());
    assertEquals(3, rows(ma).size());

    clickRow(ma, 0);
    Intent intent = Shadows.shadowOf(ma).getNextStartedActivity();
    assertEquals(GA.class.getName(), intent.getComponent().getClassName());
    assertEquals("miniatures/heart", intent.getStringExtra("com.mimeno.jcross.cur_map"));
  }

  @Test
  public void downloadedListHasTopTabsAndIsSortedFilteredAndSearched() throws Exception {
    ujc.StandInServer.startLocal();
    MA ma = openLibrary();
    tapRow(ma, "Downloaded puzzles");
    waitForList(ma);
    // the black-and-white list's top-100 button: the top list, whose tabs switch between its tables
    rowViews(ma).get(0).findViewById(R.id.smallRightBtn).performClick();
    settle(ma, 10);
    assertTrue(ma.findViewById(R.id.topBtnsHolder).isShown());
    assertEquals(Arrays.asList("???/8x5 Author: Tomas"), rows(ma));
    ma.findViewById(R.id.btnTopNew).performClick();
    settle(ma, 10);
    assertEquals(3, rows(ma).size());
    ma.onBackPressed();
    settle(ma);

    tapRow(ma, "Black and white puzzles");
    // newest first: Fish (Tomas), Key (Mira), Boat (Mira)
    assertEquals(Arrays.asList("???/8x5 Author: Tomas", "???/8x5 Author: Mira", "???/8x6 Author: Mira"), rows(ma));

    // sort dialog: author A to Z
    ma.findViewById(R.id.action_sort).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.author1).performClick();
    settle(ma);
    assertEquals(Arrays.asList("Mira", "Mira", "Tomas"), authors(rows(ma)));

    // filter dialog: the name field, applied with the keyboard's action key
    ma.findViewById(R.id.action_filter).performClick();
    EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editName);
    name.setText("key");
    name.onEditorAction(EditorInfo.IME_ACTION_DONE);
    settle(ma);
    assertEquals(Arrays.asList("???/8x5 Author: Mira"), rows(ma));

    // search by author: both of Tomas's puzzles, black-and-white and colour
    ma.openSearch(5, "Tomas");
    settle(ma);
    assertEquals(Arrays.asList("Tomas", "Tomas"), authors(rows(ma)));

    // a tap on a downloaded puzzle fetches its picture, then starts the board on it
    LibraryPuzzle puzzle = (LibraryPuzzle) rowViews(ma).get(0).findViewById(R.id.clickItem).getTag();
    assertFalse(puzzle.isStored());
    clickRow(ma, 0);
    settle(ma, 10);
    assertTrue(puzzle.isStored());
    Intent intent = Shadows.shadowOf(ma).getNextStartedActivity();
    assertEquals(puzzle.getOwnerName(), intent.getStringExtra("com.mimeno.jcross.cur_map"));

    // maps that the server no longer has leave the queue instead of being asked for again and again
    LibraryPuzzle gone = new LibraryPuzzle(), gone2 = new LibraryPuzzle();
    gone.id = 990001;
    gone2.id = 990002;
    ma.allPuzzles.addAll(Arrays.asList(gone, gone2));
    ma.loadSelectedDetails();
    settle(ma, 10);
    assertTrue(ma.allPuzzles.isEmpty());
  }

  @Test
  public void aPinnedFilterNarrowsTheListAndItsTitle() throws Exception {
    MA ma = blackAndWhiteList();
    // filter dialog: a rating of at least 4, kept by the pin button
    ma.findViewById(R.id.action_filter).performClick();
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    ((com.mimeno.views.RatingBar) d.findViewById(R.id.rating1)).setRatingLowX10(40);
    android.view.ViewGroup buttons = (android.view.ViewGroup) d.findViewById(R.id.buttonsHolder);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      View b = buttons.getChildAt(i);
      if (Shadows.shadowOf(((android.widget.ImageView) b).getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_blk) {
        b.performClick();
      }
    }
    settle(ma);
    // Key (rated 5) and Boat (4) stay, Fish (3) goes; the title adds the list's size before the filter
    assertEquals(Arrays.asList("???/8x5 Author: Mira", "???/8x6 Author: Mira"), rows(ma));
    assertEquals("0 / 2 (3)", ((TextView) ma.findViewById(R.id.textNSolved)).getText().toString());
    // changed again and closed without a button: the pinned filter's change applies
    ma.findViewById(R.id.action_filter).performClick();
    d = ShadowDialog.getLatestDialog();
    ((com.mimeno.views.RatingBar) d.findViewById(R.id.rating1)).setRatingLowX10(50);
    d.dismiss();
    settle(ma);
    assertEquals(Arrays.asList("???/8x5 Author: Mira"), rows(ma));
  }

  @Test
  public void bookmarkFavouriteAndTrashAreKept() throws Exception {
    MA ma = blackAndWhiteList();
    PuzzleLibrary library = UApp.instance.library;
    String listKey = ma.getListKey();
    assertFalse(library.isBookmarked(listKey));
    assertTrue(ma.findViewById(R.id.imgBookmark).isShown());
    ma.findViewById(R.id.imgBookmark).performClick();
    assertTrue(library.isBookmarked(listKey));

    // the context menu of a downloaded puzzle: add to favourites, then trash another one
    LibraryPuzzle first = (LibraryPuzzle) menuOfRow(ma, 0);
    ShadowDialog.getLatestDialog().findViewById(R.id.addFavorites).performClick();
    LibraryPuzzle second = (LibraryPuzzle) menuOfRow(ma, 1);
    ShadowDialog.getLatestDialog().findViewById(R.id.btnTrash).performClick();
    settle(ma);
    // and hide an author from the same menu
    menuOfRow(ma, 0);
    ShadowDialog.getLatestDialog().findViewById(R.id.btnTrashAuthor).performClick();
    settle(ma);
    // the trashed puzzle and the hidden author's puzzles leave the list
    assertEquals(Arrays.asList("???/8x6 Author: Mira"), rows(ma));

    // read back from the files, as after a restart
    library.loadAll();
    assertTrue(library.isBookmarked(listKey));
    assertTrue(library.favList.contains(first));
    assertTrue(library.trashList.contains(second));
    assertFalse(library.favList.contains(second));
    assertTrue(library.isTrashAuthor(first.label));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aPuzzlesMenuAndItsInfoShowEveryEntry() throws Exception {
    MA ma = blackAndWhiteList();
    menuOfRow(ma, 0);
    android.app.Dialog menu = ShadowDialog.getLatestDialog();
    for (int id : new int[] {R.id.info, R.id.comments, R.id.addFavorites, R.id.btnDeferred, R.id.btnTrash, R.id.btnFavAuthor,
        R.id.btnTrashAuthor, R.id.btnFilterAuthor}) {
      assertTrue(menu.getContext().getResources().getResourceEntryName(id), onScreen(menu.findViewById(id)));
    }
    menu.findViewById(R.id.info).performClick();
    settle(ma);
    android.app.Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(onScreen(info.findViewById(R.id.text1)));
    assertTrue(((TextView) info.findViewById(R.id.text1)).getText().toString().contains("Author: Tomas"));
    assertTrue(onScreen(info.findViewById(R.id.tvId)));
  }

  @Test
  public void aPuzzlesShownNameOpensItsTranslationAndAWebSearch() throws Exception {
    ujc.StandInServer.startLocal();
    UApp.instance.putBooleanPref("show_names", true); // the settings' "show names"
    MA ma = blackAndWhiteList();
    String[] hosts = {"translate.google.com", "www.google.com"};
    int[] ids = {R.id.translate, R.id.btnWebSearch};
    int favAuthors = UApp.instance.library.favAuthors.size();
    for (int i = 0; i < 2; i++) {
      menuOfRow(ma, 0);
      ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
      Intent opened = Shadows.shadowOf(ma).getNextStartedActivity();
      assertEquals(hosts[i], opened.getData().getHost());
      assertEquals(favAuthors, UApp.instance.library.favAuthors.size()); // the name is not taken for an author
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theXRayLampStaysLitInTheNextFolder() throws Exception {
    MA ma = blackAndWhiteList();
    ma.findViewById(R.id.action_lamp_on).performClick();
    ma.onBackPressed();
    settle(ma);
    tapRow(ma, "Colored puzzles");
    android.widget.ImageView lamp = (android.widget.ImageView) ma.findViewById(R.id.action_lamp_on);
    assertTrue(ma.allowDelete);
    assertEquals(R.drawable.ic_lamp_white_on, Shadows.shadowOf(lamp.getDrawable()).getCreatedFromResId());
  }

  /** The library's downloaded black-and-white list, from the stand-in server. */
  static MA blackAndWhiteList() throws Exception {
    ujc.StandInServer.startLocal();
    MA ma = openLibrary();
    tapRow(ma, "Downloaded puzzles");
    waitForList(ma);
    tapRow(ma, "Black and white puzzles");
    return ma;
  }

  /** The view has a size and lies inside its window, where a user sees and taps it. */
  static boolean onScreen(View v) {
    android.graphics.Rect r = new android.graphics.Rect();
    return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(r) && r.height() > 0;
  }

  @Test
  public void aPuzzleLeavesTheTrashAndTheDeferredListByItsOwnButtons() throws Exception {
    MA ma = blackAndWhiteList();
    PuzzleLibrary library = UApp.instance.library;
    for (int i = 0; i < 2; i++) {
      menuOfRow(ma, 0);
      ShadowDialog.getLatestDialog().findViewById(R.id.btnTrash).performClick();
      settle(ma);
    }
    ma.onBackPressed();
    settle(ma);
    tapRow(ma, "Trash can");
    assertEquals(2, library.trashList.count());
    // the trash button of a puzzle in the trash takes it out
    LibraryPuzzle out = (LibraryPuzzle) menuOfRow(ma, 0);
    ShadowDialog.getLatestDialog().findViewById(R.id.btnTrash).performClick();
    settle(ma);
    assertFalse(library.trashList.contains(out));
    // the deferred button moves a trashed puzzle to the deferred list
    LibraryPuzzle deferred = (LibraryPuzzle) menuOfRow(ma, 0);
    ShadowDialog.getLatestDialog().findViewById(R.id.btnDeferred).performClick();
    settle(ma);
    assertEquals(0, library.trashList.count());
    assertTrue(library.deferredList.contains(deferred));
    ma.onBackPressed();
    settle(ma);
    tapRow(ma, "Deferred");
    // the deferred button of a deferred puzzle takes it out
    menuOfRow(ma, 0);
    ShadowDialog.getLatestDialog().findViewById(R.id.btnDeferred).performClick();
    settle(ma);
    assertEquals(0, library.deferredList.count());
    assertEquals(Arrays.asList(), rows(ma));
  }

  @Test
  public void aLongPressOnAFavouriteAuthorRemovesIt() throws Exception {
    MA ma = blackAndWhiteList();
    menuOfRow(ma, 0); // Fish, by Tomas
    ShadowDialog.getLatestDialog().findViewById(R.id.btnFavAuthor).performClick();
    settle(ma);
    ShadowDialog.getLatestDialog().dismiss();
    ma.onBackPressed();
    settle(ma);
    tapRow(ma, "Favorite authors");
    int row = rows(ma).indexOf("Tomas/2");
    assertTrue(rows(ma).toString(), row >= 0);
    assertTrue(rowViews(ma).get(row).findViewById(R.id.clickItem).performLongClick());
    settle(ma);
    assertFalse(UApp.instance.library.isFavAuthor("Tomas"));
    assertFalse(rows(ma).contains("Tomas/2"));
  }

  @Test
  public void theMenuButtonListsAuthorTopGuildVipAndSettings() throws Exception {
    MA ma = blackAndWhiteList();
    List<String> entries = Arrays.asList(ma.getString(R.string.bestAuthors), ma.getString(R.string.adventurers_guild),
        ma.getString(R.string.vip_dlg_title), ma.getString(R.string.action_settings));
    List<String> shown = new ArrayList<>();
    for (View row : menuRows(ma)) {
      shown.add(((TextView) row.findViewById(R.id.text)).getText().toString());
    }
    assertEquals(entries, shown);
    // the author top-100 from the web API
    menuRows(ma).get(0).performClick();
    unnamed.AuthorAdapter top = ServerTest.authorAdapter();
    ServerTest.await("top authors", () -> top.getCount() >= 3);
    ShadowDialog.getLatestDialog().dismiss();
    // buying VIP: the billing stand-in answers cancelled
    menuRows(ma).get(2).performClick();
    StartTest.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ma.getString(R.string.buyVip)).performClick();
    settle(ma);
    assertFalse(UApp.instance.isVip());
    ShadowDialog.getLatestDialog().dismiss();
    menuRows(ma).get(3).performClick();
    assertEquals(PrefsActivity.class.getName(), Shadows.shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
  }

  /** The app bar's menu button, then the rows of the popup it opens. */
  static List<View> menuRows(MA ma) throws InterruptedException {
    settle(ma);
    ma.footerView.performClick();
    ShadowLooper.idleMainLooper();
    android.view.ViewGroup holder = ((android.widget.PopupWindow) ma.popupRef.get()).getContentView().findViewById(R.id.holder);
    List<View> out = new ArrayList<>();
    for (int i = 0; i < holder.getChildCount(); i++) {
      out.add(holder.getChildAt(i));
    }
    return out;
  }

  @Test
  public void aPickedFolderOfPuzzleFilesIsImported() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
    dir.mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "rocket.ujc")))) {
      out.writeInt(444714309); // a user puzzle file, version 1
      out.writeInt(1);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(6);
      out.writeInt(7);
      for (String text : new String[] {"Rocket", "Rocket", "Ann", ""}) {
        out.writeByte(text.length());
        out.writeBytes(text);
      }
    }
    new File(dir, "notes.txt").createNewFile();
    PickedFolder.dir = dir;
    Robolectric.setupContentProvider(PickedFolder.class, "test.picked");
    Uri tree = DocumentsContract.buildTreeDocumentUri("test.picked", "root");
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
        DocumentsContract.buildDocumentUriUsingTree(tree, "rocket.ujc"), new FileInputStream(new File(dir, "rocket.ujc")));

    MA ma = openLibrary();
    tapRow(ma, "My puzzles");
    ma.findViewById(R.id.action_open_user_puzzle).performClick();
    Intent pick = Shadows.shadowOf(ma).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
    Shadows.shadowOf(ma).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(tree));
    settle(ma);
    assertTrue(new File(PuzzleLibrary.getPuzzlesDir(false), "rocket.ujc").exists());
    assertFalse(new File(PuzzleLibrary.getPuzzlesDir(false), "notes.txt").exists());
    assertEquals("rocket", ((BaseGame) unnamed.FolderItem.userFolder.cells.get(0)).getBaseName());
    assertEquals("???/6x7 Author: Ann", rows(ma).get(0));
  }

  /** The folder the user picks: the files of dir, listed as documents of a tree. */
  public static class PickedFolder extends ContentProvider {
    static File dir;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      String id = DocumentsContract.getDocumentId(uri);
      boolean children = uri.getPath().endsWith("/children");
      MatrixCursor cursor = new MatrixCursor(projection);
      for (File f : children ? dir.listFiles() : new File[] {new File(dir, id)}) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          switch (projection[i]) {
            case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = f.getName(); break;
            case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
            case DocumentsContract.Document.COLUMN_MIME_TYPE: row[i] = "application/octet-stream"; break;
            default: break;
          }
        }
        cursor.addRow(row);
      }
      return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void theLegendShowsTheListsIconsWithTheirMeaning() throws Exception {
    MA ma = openLibrary();
    tapRow(ma, "Categories");
    tapRow(ma, "Miniatures");
    ma.findViewById(R.id.action_help).performClick();
    android.app.Dialog legend = ShadowDialog.getLatestDialog();
    assertTrue(legend.isShowing());
    TextView text = findTextWith(legend.getWindow().getDecorView(), "A folder of colour puzzles");
    // each [legend:icon] tag became its icon
    android.text.Spanned shown = (android.text.Spanned) text.getText();
    assertFalse(shown.toString().contains("[legend:"));
    assertEquals(11, shown.getSpans(0, shown.length(), com.mimeno.util.Spanut.BitmapBulletSpan.class).length);
    // the dialog's button bar holds the OK button (hidden here: the legend closes by a tap outside), no word of its own
    assertNull(findTextWith(legend.getWindow().getDecorView(), "holder"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aPuzzlesCommentsFillTheScreenWidthWithWordedButtons() throws Exception {
    MA ma = blackAndWhiteList();
    menuOfRow(ma, 2); // Boat, which has comments
    ShadowDialog.getLatestDialog().findViewById(R.id.comments).performClick();
    android.app.Dialog comments = ShadowDialog.getLatestDialog();
    AbsListView list = comments.findViewById(R.id.comment_list);
    ServerTest.await("comments", () -> list.getChildCount() > 0);
    settle(ma);
    int screen = ma.getResources().getDisplayMetrics().widthPixels;
    assertTrue(comments.getWindow().getDecorView().getWidth() > screen / 2);
    View row = list.getChildAt(0);
    assertTrue(row.getWidth() > screen / 2);
    assertEquals(ma.getString(R.string.reply), ((TextView) row.findViewById(R.id.row_reply_button)).getText().toString());
  }

  static TextView findTextWith(View v, String part) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
      return (TextView) v;
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        TextView found = findTextWith(g.getChildAt(i), part);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  // ---- rules of the library model

  @Test
  public void favouritesAndTrashExcludeEachOther() throws Exception {
    ujc.StandInServer.startLocal();
    MA ma = openLibrary();
    tapRow(ma, "Downloaded puzzles");
    waitForList(ma);
    PuzzleLibrary library = UApp.instance.library;
    BaseGame puzzle = (BaseGame) unnamed.DwlCategory.current.cells.get(0);
    library.addToFavs(puzzle, null);
    library.deferredList.add(puzzle);
    library.moveToTrash(puzzle, null);
    assertTrue(library.trashList.contains(puzzle));
    assertFalse(library.favList.contains(puzzle));
    assertFalse(library.deferredList.contains(puzzle));
    library.addToFavs(puzzle, null);
    assertTrue(library.favList.contains(puzzle));
    assertFalse(library.trashList.contains(puzzle));

    // an author is either a favourite or hidden, never both
    unnamed.AuthorEntry hidden = new unnamed.AuthorEntry("Mira");
    library.trashAuthors.add(hidden);
    library.trashAuthorMap.put("Mira", hidden);
    library.addFavAuthor("Mira", false, false);
    assertTrue(library.isFavAuthor("Mira"));
    assertFalse(library.isTrashAuthor("Mira"));
  }

  @Test
  public void ratesAreCheckedSentAndKeptUntilAccepted() throws Exception {
    ujc.StandInServer.startLocal();
    MA ma = openLibrary();
    tapRow(ma, "Downloaded puzzles");
    waitForList(ma);
    PuzzleLibrary library = UApp.instance.library;
    LibraryPuzzle puzzle = (LibraryPuzzle) unnamed.DwlCategory.current.cells.get(0);
    library.setRate(puzzle, 7, 0, 0); // quality out of range
    library.setRate(puzzle, 0, 0, 0); // nothing rated
    assertTrue(library.lastRates.isEmpty());

    library.setRate(puzzle, 4, 3, 0);
    unnamed.PendingRate rate = (unnamed.PendingRate) library.lastRates.get(0);
    assertTrue(rate.pending);
    // saved before it is sent, so a restart keeps it
    library.loadAll();
    assertEquals(1, library.lastRates.size());
    assertTrue(((unnamed.PendingRate) library.lastRates.get(0)).pending);

    // the web API accepts the batch of pending rates: none stays pending
    rate = (unnamed.PendingRate) library.lastRates.get(0);
    library.sendPendingRates(true);
    for (int i = 0; i < 30 && rate.pending; i++) {
      settle(ma);
    }
    assertFalse(rate.pending);
    // the same rate again changes nothing and sends nothing
    library.setRate(puzzle, 4, 3, 0);
    assertFalse(rate.pending);
    assertNull(rate.params);
  }

  @Test
  public void puzzleNamesResolveOnlyAsCategoryAndFile() throws Exception {
    openLibrary();
    PuzzleLibrary library = UApp.instance.library;
    assertEquals("colored/fish", library.findPuzzle("colored/fish").getOwnerName());
    assertNull(library.findPuzzle("fish"));
    assertNull(library.findPuzzle("nosuchcat/fish"));
    assertNull(library.findPuzzle("colored/nosuchmap"));
  }

  // ---- helpers

  /** The title screen's New game button, then the library screen it starts. */
  static MA openLibrary() throws Exception {
    Activity main = AppLauncher.start();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    StartTest.findByText(main.getWindow().getDecorView(), main.getString(R.string.NewGame)).performClick();
    Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
    MA ma = Robolectric.buildActivity(MA.class, intent).setup().visible().get();
    settle(ma);
    return ma;
  }

  /** Lets the main looper and the app's background requests run, then lays the screen out tall. */
  static void settle(Activity a) throws InterruptedException {
    settle(a, 3);
  }

  static void settle(Activity a, int rounds) throws InterruptedException {
    for (int i = 0; i < rounds; i++) {
      ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
    View decor = a.getWindow().getDecorView();
    decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 320, 2400);
  }

  /** Waits for the downloaded list from the web API (the folder's count shows its puzzles). */
  static void waitForList(MA ma) throws InterruptedException {
    for (int i = 0; i < 50 && !((TextView) ma.findViewById(R.id.textNSolved)).getText().toString().endsWith(" 5"); i++) {
      settle(ma);
      Thread.sleep(100);
    }
    assertEquals("0 / 5", ((TextView) ma.findViewById(R.id.textNSolved)).getText().toString());
  }

  /** The title lines of the list's rows, a row's lines joined by '/'. */
  static List<String> rows(Activity a) {
    List<String> out = new ArrayList<>();
    for (View row : rowViews(a)) {
      out.add(((TextView) row.findViewById(R.id.text)).getText().toString().replace('\n', '/'));
    }
    return out;
  }

  static List<String> authors(List<String> rows) {
    List<String> out = new ArrayList<>();
    for (String r : rows) {
      out.add(r.substring(r.indexOf(": ") + 2));
    }
    return out;
  }

  /** The rows of the list view in use (plain, grid or drag list). */
  static List<View> rowViews(Activity a) {
    List<View> out = new ArrayList<>();
    for (int id : new int[] {R.id.list, R.id.grid, R.id.draglist}) {
      AbsListView list = (AbsListView) a.findViewById(id);
      if (list.isShown()) {
        for (int i = 0; i < list.getChildCount(); i++) {
          if (list.getChildAt(i).findViewById(R.id.clickItem) != null) {
            out.add(list.getChildAt(i));
          }
        }
      }
    }
    return out;
  }

  static void tapRow(MA ma, String title) throws InterruptedException {
    int i = rows(ma).indexOf(title);
    assertTrue(title + " not in " + rows(ma), i >= 0);
    clickRow(ma, i);
  }

  static void clickRow(MA ma, int index) throws InterruptedException {
    rowViews(ma).get(index).findViewById(R.id.clickItem).performClick();
    settle(ma);
  }

  /** The row's menu button: the puzzle's menu opens; returns the puzzle. */
  static Object menuOfRow(MA ma, int index) {
    View button = rowViews(ma).get(index).findViewById(R.id.btnCtxMenu);
    button.performClick();
    ShadowLooper.idleMainLooper();
    return button.getTag();
  }
}
