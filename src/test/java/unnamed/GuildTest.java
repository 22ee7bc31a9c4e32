/*
 * Runs the guild through real screens under Robolectric and checks the game state after each
 * action. Helpers open the guild from the title activity and join a fresh player. They tap
 * buildings on the drawn map by sending touch sequences, and they idle the main looper past tap
 * throttles before clicks. Every test starts through joined(), and the @After hook restarts the
 * same object, because all the screens read one static BoardState. Most checks compare inventory
 * counts before and after an action, and state.advance moves game time instead of waiting for it.
 * The save tests read a save back into a new GameState and compare it field by field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mimeno.jcross.AppLauncher;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageHall;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The guild through the app's own code, opened from the title screen's Guild button: one test per job, then rule
 * tests: costs, production timing and room, quest completion, the save round trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildTest {

    /**
     * Runs even when a test fails partway, so a joined player, a production or an expedition does
     * not carry over into later tests.
     */
    @After
    public void leaveTheGuild() {
        BoardState.instance.restart(true); // one static object: the next test class starts as a non-member
    }

    /** Opens the guild from the title screen's Guild button, as a tap does. */
    public static GuildScreen openGuild(MainActivity activity) {
        // taps are debounced (300 ms activity-wide, 1 s for the guild button)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Setting the last check far in the past lets the guild button's own check pass even when
        // an earlier test opened the guild moments before.
        GuildScreen.sLastCheckTime = -100000L;
        // The click handler is called directly with no view, and the screen it opens is pushed
        // onto activeScreens.
        activity.onClickGuild(null);
        // Lets the posted work run so the dialog is showing before the check.
        ShadowLooper.idleMainLooper();
        // The screen the click just pushed is the last one in activeScreens.
        GuildScreen screen = (GuildScreen) activity.activeScreens.get(activity.activeScreens.size() - 1);
        assertTrue(screen.dialog.isShowing());
        return screen;
    }

    /**
     * Restarts the shared singleton and returns that same object, so later checks see whatever the
     * screens change.
     */
    static BoardState newPlayer() {
        BoardState state = BoardState.instance;
        state.restart(true);
        return state;
    }

    /** A new player joins through the join page's button, as the guild offers it to a non-member. */
    public static BoardState joined(MainActivity activity) {
        BoardState state = newPlayer();
        GuildScreen screen = openGuild(activity);
        // After restart(true) the player is not a member, so the guild opens on the join page; the
        // cast fails if it does not.
        Pages.PageJoin join = (Pages.PageJoin) screen.currentPageEntry().page;
        // Waits out the tap throttle, or the join click is ignored.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        join.root.findViewById(R.id.btnJoin).performClick();
        ShadowLooper.idleMainLooper();
        return state;
    }

    @Test
    public void newPlayerJoinsBuildsUpgradesProducesCompletesAQuestAndKeepsItAfterRestart() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        // the guild opens from the title screen; a new player sees the join page and joins
        BoardState state = joined(activity);
        assertTrue(state.joined);
        // Checked with >= so that coins from other sources, added on top of the joining grant, do
        // not fail the test.
        assertTrue(state.inventory.count(BoardState.ITEM_COIN) >= 250);

        // a member opens the guild's map, and the first quest starts; tapping the farm opens its building dialog
        GuildScreen screen = openGuild(activity);
        assertEquals(activity.getString(R.string.adventurers_guild), screen.headerText.getText().toString());
        // Quest 1 asks for the farm, and allies[5] is the farm in this and the later tests.
        Quest buildFarm = state.getUnitById(1);
        assertTrue("the first quest is taken", buildFarm.isEnabled());
        Building farm = state.allies[5];
        // The counts are taken before the build so that the cost can be checked as a difference:
        // 50 coins and 10 wood for level 1.
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        int wood = state.inventory.count(BoardState.ITEM_WOOD);
        BuildingDialog dialog = openBuilding(activity, screen, farm);
        dialog.upgradeButton.performClick();
        // the sliders put everything the level needs; a while later the build button starts the construction
        for (int i = 0; i < dialog.chosenCrewCount.length; i++) {
            // Sets each slider's chosen amount to its maximum directly, as dragging it all the way
            // would.
            dialog.chosenCrewCount[i] = dialog.maxCounts[i];
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        dialog.contentView.findViewById(R.id.btnBuild).performClick();
        assertNotNull(farm.constructionTask);
        // These are the same amounts the mill's cost test needs for its first level.
        assertEquals(coins - 50, state.inventory.count(BoardState.ITEM_COIN));
        assertEquals(wood - 10, state.inventory.count(BoardState.ITEM_WOOD));
        // the construction takes its time: before it is done a tap on the farm opens its dialog, after it the tap
        // gives the level
        dialog.dialog.dismiss();
        // At 58 s the construction is still running, so the tap opens the dialog with the
        // last-touch button hidden. The next 2 s bring the total to 60 s, and the tap then
        // finishes the level.
        state.advance(58000);
        dialog = openBuilding(activity, screen, farm);
        assertTrue(dialog.contentView.findViewById(R.id.btnLastTouch).getVisibility() != View.VISIBLE);
        dialog.dialog.dismiss();
        state.advance(2000);
        tapOnMap(screen, farm);
        assertEquals(1, farm.stage);

        // the quest is done: its card's complete button pays out its reward
        screen.pushPage(new Pages.PageQuest());
        int coinsBefore = state.inventory.count(BoardState.ITEM_COIN);
        // Cards carry their Quest as the view tag, and findCard matches it by identity.
        View card = findCard(((Pages.PageQuest) screen.currentPageEntry().page).contentHolder, buildFarm);
        card.findViewById(R.id.btnComplete).performClick();
        assertTrue(buildFarm.isCompleted());
        // The farm quest's reward is 50 coins, measured as the difference from coinsBefore.
        assertEquals(coinsBefore + 50, state.inventory.count(BoardState.ITEM_COIN));
        assertTrue("the next quest starts", state.getUnitById(2).isEnabled());

        // the upgrade to level 2, the same way
        dialog = openBuilding(activity, screen, farm);
        dialog.upgradeButton.performClick();
        for (int i = 0; i < dialog.chosenCrewCount.length; i++) {
            dialog.chosenCrewCount[i] = dialog.maxCounts[i];
        }
        dialog.contentView.findViewById(R.id.btnBuild).performClick();
        dialog.dialog.dismiss();
        // 300 s covers the level 2 construction; the test does not check the exact duration.
        state.advance(300000);
        tapOnMap(screen, farm); // a tap on the finished construction gives the level
        assertEquals(2, farm.stage);

        // a production: the office's button opens the office page, whose farm row lists its recipe; the recipe opens
        // the production dialog, which starts a grain; collect-all takes it when ready
        screen.closePage();
        // allies[1] is the building whose dialog offers the office. withText picks the clickable
        // text, so a plain label with the same words is skipped.
        tap(withText(openBuilding(activity, screen, state.allies[1]).contentView, activity.getString(R.string.office)));
        PageOffice office = (PageOffice) screen.currentPageEntry().page;
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < office.scrollContent.getChildCount(); i++) {
            // The first clickable view in each row tagged with a ProductRowHolder is tapped. The
            // test relies on the farm's row being the one that opens the production dialog.
            if (office.scrollContent.getChildAt(i).getTag() instanceof ProductRowHolder) { // the farm's row: its recipe
                tap(firstClickable(((ProductRowHolder) office.scrollContent.getChildAt(i).getTag()).productsHolder));
            }
        }
        // OK in the newest dialog starts the production; the checks below expect one grain from
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(farm.hasProgress());
        // 60 s finishes one grain. refreshList rebuilds the rows so that the row tagged
        // COLLECT_ALL exists when it is looked up.
        state.advance(60000);
        int grainBefore = state.inventory.count(BoardState.ITEM_GRAIN);
        office.refreshList(false);
        tap(office.scrollContent.findViewWithTag("COLLECT_ALL").findViewById(R.id.btnCollectAll));
        assertEquals(grainBefore + 1, state.inventory.count(BoardState.ITEM_GRAIN));

        // the progress is saved, and a restart reads it back
        state.persist();
        BoardState restarted = new GameState();
        restarted.load();
        assertTrue(restarted.joined);
        assertEquals(2, restarted.allies[5].stage);
        assertTrue(restarted.getUnitById(1).isCompleted());
        assertEquals(state.inventory.count(BoardState.ITEM_GRAIN), restarted.inventory.count(BoardState.ITEM_GRAIN));
        assertEquals(state.inventory.count(BoardState.ITEM_COIN), restarted.inventory.count(BoardState.ITEM_COIN));
    }

    /** The building's dialog, opened by a tap on the building on the full-size guild map. */
    static BuildingDialog openBuilding(MainActivity activity, GuildScreen screen, Building building) {
        tapOnMap(screen, building);
        for (Object l : activity.listeners) { // the guild's dialogs register there
            // Matches the building by identity and requires the dialog to be showing, so a dialog
            // from an earlier tap that has since been dismissed is skipped.
            if (l instanceof BuildingDialog && ((BuildingDialog) l).building == building && ((BuildingDialog) l).dialog.isShowing()) {
                return (BuildingDialog) l;
            }
        }
        throw new AssertionError("no dialog opened for building " + building.typeId);
    }

    /** A finger down and up on the building on the full-size map (a tap on the map's card opens it). */
    static void tapOnMap(GuildScreen screen, Building building) {
        // The first tap on the map's card switches to the full-size map. Later calls skip it while
        // mapShown is true.
        if (!screen.mapShown) {
            tap(screen.mapView);
        }
        // Drawing first means the rectangle is computed for a view that has been laid out and
        // rendered.
        draw(screen);
        android.graphics.RectF r = new android.graphics.RectF();
        // The building's rectangle is written into r and read through its centre.
        screen.mapView.computeBuildingRect(building, true, false, -1, r, true, null, false, 3);
        float cx = screen.mapView.getWidth() / 2f, cy = screen.mapView.getHeight() / 2f;
        // a slow drag brings the building to the middle, then a tap on it
        finger(screen.mapView, new float[] {cx, cy, cx + (cx - r.centerX()) / 2, cy + (cy - r.centerY()) / 2,
                cx + cx - r.centerX(), cy + cy - r.centerY(), cx + cx - r.centerX(), cy + cy - r.centerY()});
        // Lets the map's movement finish before the rectangle is measured again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(screen);
        // Measured again because the drag moved the building on screen.
        screen.mapView.computeBuildingRect(building, true, false, -1, r, true, null, false, 3);
        // A single point gives a down and an up at the same spot, which is a tap.
        finger(screen.mapView, new float[] {r.centerX(), r.centerY()});
    }

    /** The guild screen drawn, as the display draws it. */
    static void draw(GuildScreen screen) {
        // The decor view covers the whole dialog window. It needs a laid-out, non-zero size,
        // because Bitmap.createBitmap rejects a zero width or height.
        View root = screen.dialog.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** A finger down at the first point, through the others 150 ms apart, and up at the last. */
    static void finger(View v, float[] xy) {
        // One down time serves the whole gesture, and each later event is stamped 150 ms after the
        // previous one.
        long t = android.os.SystemClock.uptimeMillis();
        // With two points the events are a down at 0 ms, a move at 150 ms and an up at 300 ms at
        // the second point. With one point they are a down at 0 ms and an up at 150 ms.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150 * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        // The up uses the last point's coordinates, so the finger lifts where it last moved.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150 * n, android.view.MotionEvent.ACTION_UP, xy[2 * n - 2], xy[2 * n - 1], 0));
        // Lets anything the gesture posted run before the caller checks the result.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The first view with a click listener, depth first. */
    static View firstClickable(View v) {
        // Searches depth first in pre-order: a parent with a listener wins over its children.
        // Returns null when nothing in the subtree has one.
        if (v.hasOnClickListeners()) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a plain view ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = firstClickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Checks only the holder's direct children and compares tags by identity. Fails the test when
     * no card holds the quest.
     */
    static View findCard(ViewGroup holder, Quest quest) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i).getTag() == quest) {
                return holder.getChildAt(i);
            }
        }
        throw new AssertionError("no card for quest " + quest.id);
    }

    @Test
    public void aLevelCostsItsResourcesAndNeedsThemAll() throws Exception {
        BoardState state = joined((MainActivity) AppLauncher.start());
        Building mill = state.allies[8];
        // Clearing the warehouse makes the counts exact: 49 coins is one short of the 50 the mill
        // needs.
        state.inventory.clear();
        state.inventory.add(BoardState.ITEM_COIN, 49);
        state.inventory.add(BoardState.ITEM_WOOD, 10);
        // A failed start takes nothing, so the coins stay at 49.
        assertFalse(state.startUpgrade(mill));
        assertEquals(49, state.inventory.count(BoardState.ITEM_COIN));
        // a deposit keeps what was put, and the rest is paid when the level starts
        assertEquals(10, state.deposit(mill, 1, 10));
        assertEquals(0, state.inventory.count(BoardState.ITEM_WOOD));
        state.inventory.add(BoardState.ITEM_COIN, 1);
        // With 50 coins and the wood already deposited, the start succeeds. It takes the coins and
        // clears the deposit to null.
        assertTrue(state.startUpgrade(mill));
        assertEquals(0, state.inventory.count(BoardState.ITEM_COIN));
        assertNull(mill.deposit);
    }

    @Test
    public void aProductionTakesItsTimeAndNeedsRoom() throws Exception {
        BoardState state = joined((MainActivity) AppLauncher.start());
        Building farm = state.allies[5];
        // Setting the stage directly skips construction; level 1 gives the farm its first recipe.
        farm.stage = 1;
        BuildingProduct grain = farm.getRecipe(0);
        // A production of two grains takes 120 s: it is unfinished at 119 s and finished at 120 s,
        // which is 60 s per grain.
        assertTrue(state.startProduction(farm, grain, 2));
        assertFalse("one production at a time", state.startProduction(farm, grain, 1));
        state.advance(119000);
        assertFalse(farm.isFinished());
        state.advance(1000);
        assertTrue(farm.isFinished());
        // no room in the warehouse: nothing comes in and the goods wait
        int free = state.computeFreeSlots();
        state.inventory.add(BoardState.ITEM_STONE, free);
        assertNull(state.collectProduction(farm));
        // Removing 10 stones makes room again, and the collection succeeds and ends the
        // production.
        state.inventory.remove(BoardState.ITEM_STONE, 10);
        assertNotNull(state.collectProduction(farm));
        assertFalse(farm.hasProgress());
    }

    @Test
    public void aQuestCompletesOnlyWhenItsConditionsHold() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Pages.PageQuest page = new Pages.PageQuest();
        screen.pushPage(page);
        Quest buildFarm = state.getUnitById(1);
        // the farm is not built yet: the complete button does nothing
        tap(findCard(page.contentHolder, buildFarm).findViewById(R.id.btnComplete));
        assertFalse(buildFarm.isCompleted());
        // The stage is set directly, so only the quest's condition changes between the two taps.
        state.allies[5].stage = 1;
        tap(findCard(page.contentHolder, buildFarm).findViewById(R.id.btnComplete));
        assertTrue(buildFarm.isCompleted());
        // an items quest hands its items over through its dialog, and only when all are there
        Quest grain = state.getUnitById(2);
        assertTrue(grain.isEnabled());
        // Brings the grain to exactly 9 whatever the count was. The quest needs 10: with 9 its OK
        // is disabled, and with 10 it completes and takes them all, leaving 0.
        state.inventory.add(BoardState.ITEM_GRAIN, 9 - state.inventory.count(BoardState.ITEM_GRAIN));
        tap(findCard(page.contentHolder, grain).findViewById(R.id.btnComplete));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnRROk).isEnabled());
        // Dismissed so that the next tap opens a new dialog that reads the new count.
        ShadowDialog.getLatestDialog().dismiss();
        state.inventory.add(BoardState.ITEM_GRAIN, 1);
        tap(findCard(page.contentHolder, grain).findViewById(R.id.btnComplete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnRROk));
        assertTrue(grain.isCompleted());
        assertEquals(0, state.inventory.count(BoardState.ITEM_GRAIN));
    }

    @Test
    public void aCompletedQuestIsKeptInTheArchive() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Quest buildFarm = state.getUnitById(1);
        state.allies[5].stage = 1;
        Pages.PageQuest page = new Pages.PageQuest();
        screen.pushPage(page);
        tap(findCard(page.contentHolder, buildFarm).findViewById(R.id.btnComplete));
        assertTrue(buildFarm.isCompleted());
        // the quests page now ends with the archive button; the archive's section of the quest shows its card
        page = new Pages.PageQuest();
        screen.pushPage(page);
        tap(page.contentHolder.getChildAt(page.contentHolder.getChildCount() - 1));
        Pages.PageQuestArchive archive = (Pages.PageQuestArchive) screen.currentPageEntry().page;
        ViewGroup sections = (ViewGroup) archive.root.findViewById(R.id.scrollContentHolder);
        tap(sections.getChildAt(0)); // the section's header unfolds it
        // After unfolding, the section's content is the second child, and its first child holds
        // the cards.
        findCard((ViewGroup) ((ViewGroup) sections.getChildAt(1)).getChildAt(0), buildFarm);
    }

    @Test
    public void resettingTheGuildInTheSettingsStartsItOver() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        BoardState state = joined(activity);
        assertTrue(state.joined);
        // The settings activity is built on its own, and the reset row's listener is run directly.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        prefs.findPreference("reset_guild").listener.run(); // the settings row "reset guild progress"
        // it asks three times
        for (int i = 0; i < 3; i++) {
            // Waits 2 s before each answer so the next confirmation dialog is showing and the tap
            // throttle has passed.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Finds the Yes button by its text in the newest dialog's window.
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prefs.getString(R.string.Yes)).performClick();
        }
        assertFalse(state.joined);
        // Loading into a new object shows the reset was saved, not only applied in memory.
        BoardState restarted = new GameState();
        restarted.load();
        assertFalse("saved", restarted.joined);
    }

    @Test
    public void theGuildPaysItsDailyCoinsOnTheFirstOpeningOfADay() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        BoardState state = joined(activity);
        // The first opening of the day pays the reward, so the count is taken only after it.
        openGuild(activity);
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        openGuild(activity); // the same day: nothing more
        assertEquals(coins, state.inventory.count(BoardState.ITEM_COIN));
        // Moving the last reward day back by one makes the next opening count as a new day.
        state.lastRewardDay--; // a day later
        openGuild(activity);
        // The daily reward is 20 plus 5 per guild level; at level 3 that is 35 coins.
        assertEquals(coins + 20 + 5 * state.getLevel(), state.inventory.count(BoardState.ITEM_COIN));
    }

    /** The tappable view that shows text (a building named like its button is not it). */
    static View withText(View v, String text) {
        // Only a TextView with a click listener matches. contentEquals compares characters, so
        // text from getText with styling still matches.
        if (v instanceof android.widget.TextView && v.hasOnClickListeners() && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap after the screen's tap throttle. */
    static void tap(View v) {
        // The idle before the click lets the screen's throttle pass, and the idle after it runs
        // the click's posted work.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSaveRoundTripKeepsTheProgress() throws Exception {
        BoardState state = joined((MainActivity) AppLauncher.start());
        // Each field is set to a value other than its default, so a round trip that drops a field
        // fails the test.
        state.allies[9].stage = 2;
        state.allies[5].stage = 1;
        // After 30 s of a 120 s, two-grain production, it is still in progress when saved.
        state.startProduction(state.allies[5], state.allies[5].getRecipe(0), 2);
        state.advance(30000);
        state.getUnitById(1).complete();
        state.charity = 40;
        // setMode(0) is read back as scoringMode 0.
        state.setMode(0);
        state.mainHeroIndex = 2;
        // Both the experience and the level are compared, so any level gained from the 150 points
        // must also survive the save.
        state.cellCounts[2].addExp(150);
        byte[] data = state.saveToBytes();
        BoardState copy = new GameState();
        assertTrue(copy.loadFromBytes(data, false));
        assertEquals(2, copy.allies[9].stage);
        assertTrue(copy.allies[5].hasProgress());
        assertTrue(copy.getUnitById(1).isCompleted());
        assertEquals(40, copy.charity);
        assertEquals("the tournament opt-in is kept", 0, copy.scoringMode);
        assertEquals(state.inventory.count(BoardState.ITEM_COIN), copy.inventory.count(BoardState.ITEM_COIN));
        assertEquals("the hero picked", 2, copy.mainHeroIndex);
        assertEquals(state.cellCounts[2].exp, copy.cellCounts[2].exp);
        assertEquals(state.cellCounts[2].level, copy.cellCounts[2].level);
        // Three arbitrary bytes are rejected with false rather than loaded.
        assertFalse("other bytes are not a save", copy.loadFromBytes(new byte[] {1, 2, 3}, false));
    }

    /** A member's guild screen over the title screen. */
    static GuildScreen memberScreen(MainActivity activity) {
        joined(activity);
        return openGuild(activity);
    }

    /**
     * The page listeners read the item from the clicked view's tag, so a bare view with the tag
     * acts as a tapped row without laying out the page.
     */
    static View tagged(MainActivity activity, Object tag) {
        View v = new View(activity);
        v.setTag(tag);
        return v;
    }

    /**
     * Presses the positive button of the newest AlertDialog and fails if none was shown.
     */
    static void confirmAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theShopSellsAndBuys() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Pages.PageShop shop = new Pages.PageShop();
        screen.pushPage(shop);
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        int wood = state.inventory.count(BoardState.ITEM_WOOD);
        Item2 woodItem = BoardState.itemsById.get(BoardState.ITEM_WOOD);
        // One wood costs buyPrice(woodItem), and selling it back pays sellPrice, so the coins end
        // at start − buy + sell and the wood returns to its starting count.
        shop.shopListener.onClick(tagged(activity, state.shopItems.find(BoardState.ITEM_WOOD)));
        confirmAlert();
        assertEquals(wood + 1, state.inventory.count(BoardState.ITEM_WOOD));
        assertEquals(coins - BoardState.buyPrice(woodItem), state.inventory.count(BoardState.ITEM_COIN));
        // Waits past the throttle so the second click is not dropped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shop.inventoryListener.onClick(tagged(activity, state.inventory.find(BoardState.ITEM_WOOD)));
        confirmAlert();
        assertEquals(wood, state.inventory.count(BoardState.ITEM_WOOD));
        assertEquals(coins - BoardState.buyPrice(woodItem) + woodItem.sellPrice, state.inventory.count(BoardState.ITEM_COIN));
    }

    @Test
    public void theBourseTradesAnOffer() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Pages.PageBourse bourse = new Pages.PageBourse();
        screen.pushPage(bourse);
        // The trade takes buyPrice of the offer's buy item and gives sellCount of its sell item.
        Bonus offer = BoardState.badges[0];
        int coins = state.inventory.count(offer.buyItemId);
        int goods = state.inventory.count(offer.sellItemId);
        bourse.refreshTime = 0;
        bourse.clickListener.onClick(tagged(activity, offer));
        confirmAlert();
        assertEquals(coins - offer.buyPrice, state.inventory.count(offer.buyItemId));
        assertEquals(goods + offer.sellCount, state.inventory.count(offer.sellItemId));
        // the ad offer asks the ads stand-in (no ad), the real-money offer opens the billing stand-in's purchase flow
        // (cancelled): nothing comes in
        int coinsNow = state.inventory.count(BoardState.ITEM_COIN);
        // Saved so that a change in lastInAppQueryTime can show that a purchase flow started.
        long flows = UApp.app.purchases.lastInAppQueryTime;
        // badges[5] is the ad offer and badges[6] the real-money offer, in the order described
        // above.
        for (Bonus paid : new Bonus[] {BoardState.badges[5], BoardState.badges[6]}) {
            bourse.refreshTime = 0;
            bourse.clickListener.onClick(tagged(activity, paid));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        StringBuilder toast = new StringBuilder();
        // Gathers every text in the latest toast's view, which must include the ad_not_found
        // message.
        collectTexts(org.robolectric.shadows.ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.toString(), toast.indexOf(activity.getString(R.string.ad_not_found)) >= 0);
        assertTrue("a purchase flow", UApp.app.purchases.lastInAppQueryTime != flows);
        assertEquals(coinsNow, state.inventory.count(BoardState.ITEM_COIN));
    }

    @Test
    public void theCauldronTakesStonesAndPaysWhenFull() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        // Ten stones are added so that seven throws are possible whatever the warehouse held.
        state.inventory.add(BoardState.ITEM_STONE, 10);
        Pages.PageCauldron cauldron = new Pages.PageCauldron();
        screen.pushPage(cauldron);
        // one stone a throw; the seventh fills the cauldron, which then brews: 100 stones a stone, a coin per ten
        int stones = state.inventory.count(BoardState.ITEM_STONE);
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        Dialog d = null;
        // cauldronLevel counts 1 to 6 and returns to 0 on the seventh throw, which is i % 7.
        for (int i = 1; i <= 7; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            cauldron.gridInventory.findViewWithTag(state.inventory.find(BoardState.ITEM_STONE)).performClick(); // the page's warehouse
            d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.btnOk).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i % 7, state.cauldronLevel);
        }
        assertEquals(stones - 7, state.inventory.count(BoardState.ITEM_STONE));
        // Seven stones at 100 each make 700, and at a coin per ten that is 70 coins.
        assertEquals(coins + 700 / 10, state.inventory.count(BoardState.ITEM_COIN));
        // the loot dialog shows what came out
        Dialog loot = ShadowDialog.getLatestDialog();
        // The loot dialog is a different one from the last throw's confirmation, and it is
        // showing.
        assertTrue(loot != d && loot.isShowing());
    }

    @Test
    public void aProjectIsChosenAndFunded() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Pages.PageProjects projects = new Pages.PageProjects();
        screen.pushPage(projects);
        projects.chooseButton.performClick();
        // Picks the first item in the chooser list, and state.count then holds index 0.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, state.count);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The OK in the dialog this opens invests 20 wood. The test expects a starting stock of 50
        // wood, so 30 remain.
        projects.investClickListener.onClick(tagged(activity, 0));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, state.projectProgress.getValue());
        assertEquals(50 - 20, state.inventory.count(BoardState.ITEM_WOOD));
    }

    @Test
    public void anExpeditionWithATreasureMap() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        // The bread and tools added below are used as supplies when the expedition starts.
        state.inventory.add(GameTables.ITEM_TREASURE_MAP, 1);
        state.inventory.add(BoardState.ITEM_BREAD, 5);
        state.inventory.add(BoardState.ITEM_TOOLS, 2);
        Pages.PageExpedition page = new Pages.PageExpedition();
        screen.pushPage(page);
        ShadowLooper.idleMainLooper();
        tap(page.gridInventory.findViewWithTag(state.inventory.find(GameTables.ITEM_TREASURE_MAP))); // the page's warehouse
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnStartExpedition).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(state.activeExpedition);
        // All five bread are taken when the expedition starts.
        assertEquals(0, state.inventory.count(BoardState.ITEM_BREAD));
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        // After 9 minutes the expedition has ended: activeExpedition is cleared and 150 coins are
        // paid.
        state.advance(9 * 60000);
        assertNull(state.activeExpedition);
        assertEquals(coins + 150, state.inventory.count(BoardState.ITEM_COIN));
    }

    @Test
    public void theOfficeCollectsAllProductions() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Building farm = state.allies[5];
        farm.stage = 1;
        state.allies[2].stage = 1; // owns the coin founding
        assertTrue(state.startProduction(farm, farm.getRecipe(0), 2));
        state.advance(120000);
        PageOffice office = new PageOffice();
        screen.pushPage(office);
        int grain = state.inventory.count(BoardState.ITEM_GRAIN);
        // Collects every finished production: the farm's two grains and the coin founding.
        office.collectProducts(false, false, true, null);
        assertEquals(grain + 2, state.inventory.count(BoardState.ITEM_GRAIN));
        assertFalse(farm.hasProgress());
        // the coin founding, emptied with the rest, holds nothing now: no collect-all row
        assertNull(office.scrollContent.findViewWithTag("COLLECT_ALL"));
    }

    @Test
    public void aShipSailsAndBringsItsGoods() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        BoardState state = BoardState.instance;
        Building shipyard = state.allies[15];
        shipyard.stage = 1;
        state.inventory.add(BoardState.ITEM_BREAD, 5);
        BuildingDialog dialog = openBuilding(activity, screen, shipyard);
        // The toolbar action with index 1 is run directly on the shipyard dialog to send the ship.
        new ToolbarActionListener(dialog, 1).onClick(dialog.contentView);
        assertTrue("the ship sails", shipyard.hasProgress());
        // The voyage takes all five bread.
        assertEquals(0, state.inventory.count(BoardState.ITEM_BREAD));
        // After 600 s the ship is back, and collecting it gives one spice.
        state.advance(600000);
        int spice = state.inventory.count(BoardState.ITEM_SPICE);
        assertNotNull(state.collectProduction(shipyard));
        assertEquals(spice + 1, state.inventory.count(BoardState.ITEM_SPICE));
    }

    @Test
    public void theTournamentOptInNeedsASignIn() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        PageHall hall = new PageHall();
        screen.pushPage(hall);
        CheckBox box = (CheckBox) hall.root.findViewById(R.id.chkIn);
        Dialog before = ShadowDialog.getLatestDialog();
        // signed out: the box goes back off, nothing is saved and the sign-in opens
        tap(box);
        assertFalse(box.isChecked());
        assertFalse(UApp.prefs.getBoolean("GUILD_TOURNAMENT", false));
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn != before && signIn.isShowing());
        // a new account through it: the box comes on and the tournament's scoring mode 0 is set, as a signed-in join does
        ujc.StandInServer.startLocal();
        UApp.initEndpoints();
        signIn.findViewById(R.id.register).performClick();
        ((android.widget.EditText) signIn.findViewById(R.id.email)).setText("racer@example.org");
        ((android.widget.EditText) signIn.findViewById(R.id.password)).setText("secret1");
        ((android.widget.EditText) signIn.findViewById(R.id.username)).setText("Racer" + System.nanoTime() % 100000);
        signIn.findViewById(R.id.btnOk).performClick();
        // The sign-in finishes on other threads. The test idles the looper and sleeps briefly
        // until the box turns on, giving up after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!box.isChecked() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(UApp.prefs.getBoolean("GUILD_TOURNAMENT", false));
        assertEquals(0, BoardState.instance.scoringMode);
    }

    @Test
    public void theTavernListsPuzzle45sComments() throws Exception {
        // The comments come from the local server, so it must run before the page loads them.
        ujc.StandInServer.startLocal();
        UApp.initEndpoints();
        MainActivity activity = (MainActivity) AppLauncher.start();
        GuildScreen screen = memberScreen(activity);
        Pages.PageTavern tavern = new Pages.PageTavern();
        screen.pushPage(tavern);
        // the comments panel sits in the page holder and loads puzzle 45's comments from the server
        assertEquals(screen.pageHolder, tavern.root.getParent());
        assertEquals(View.VISIBLE, screen.commentsHolder.getVisibility());
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s until the comments arrive and the popup gets its adapter.
        while (tavern.popup.adapter == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        StringBuilder rows = new StringBuilder();
        // A null convertView makes the adapter build each row fresh, so the row texts can be
        // collected.
        for (int i = 0; i < tavern.popup.adapter.getCount(); i++) {
            collectTexts(tavern.popup.adapter.getView(i, null, tavern.popup.commentList), rows);
        }
        assertEquals("only puzzle 45's", 2, tavern.popup.adapter.getCount());
        assertTrue(rows.toString(), rows.indexOf("Welcome to the tavern!") >= 0);
        assertTrue(rows.indexOf("Who joins the tournament today?") >= 0);
        // Closing the page hides the comments holder again.
        screen.closePage();
        assertEquals(View.GONE, screen.commentsHolder.getVisibility());
    }

    @Test
    public void aMemberClosesASolvedPuzzlesResultAndGetsTheLootAndAMosaicCell() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        BoardState state = joined(activity);
        // Taken before the puzzle so that the gains can be checked afterwards.
        int progress = state.mosaicProgress;
        int exp = state.exp;
        // the library's tap on a puzzle: MA.startPuzzleActivity's intent starts the board
        MA library = Robolectric.buildActivity(MA.class).get();
        library.startPuzzleActivity(UApp.instance.library.findPuzzle("miniatures/heart"), false, true);
        // The intent recorded as the library's next started activity builds the puzzle activity,
        // which is then set up and made visible.
        GA ga = Robolectric.buildActivity(GA.class, Shadows.shadowOf(library).getNextStartedActivity()).setup().visible().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Grid grid = ga.gameState2;
        // Taps every cell whose solution is non-zero, which fills exactly the solution.
        for (int y = 0; y < grid.height; y++) {
            for (int x = 0; x < grid.width; x++) {
                if (grid.getCell(x, y).solution != 0) tapCell(ga, x, y);
            }
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ga.completed);
        ga.findViewById(R.id.btnContinue).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result instanceof ResultDialog);
        result.dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // DialogDismissListener shows the loot (GuildLootDialog) instead of leaving the puzzle
        Dialog loot = ShadowDialog.getLatestDialog();
        assertTrue(loot != result && loot.isShowing());
        assertNotNull(loot.findViewById(R.id.txtExp));
        // The activity stays open while the loot shows and finishes once the loot dialog is
        // dismissed.
        assertFalse(ga.isFinishing());
        assertEquals(progress + 1, state.mosaicProgress);
        assertTrue(state.exp > exp);
        loot.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(ga.isFinishing());
    }

    /** A finger down and up on the middle of board cell (x, y). */
    static void tapCell(GA ga, int x, int y) {
        BoardAnimator b = ga.boardView;
        // The cell centre in view coordinates is (x + 0.5) cell widths minus the origin. For
        // example, x = 2 with width 40 and origin 10 gives 90.
        float px = (x + 0.5f) * b.cellWidth - b.originX;
        float py = (y + 0.5f) * b.cellHeight - b.originY;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap; the idle afterwards lets the
        // board react.
        b.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, px, py, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        b.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, px, py, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Appends each TextView's text and a newline, depth first, and skips other leaves. Buttons are
     * TextViews, so their labels are included.
     */
    static void collectTexts(View v, StringBuilder all) {
        if (v instanceof android.widget.TextView) {
            all.append(((android.widget.TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }
}
