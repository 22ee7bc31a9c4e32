package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.AppLauncher;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.g.GameState;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The guild through the app's own code (GUILD). Kept in src/test/pending until the guild's classes are in the build
 * (the pom's excludes); then it moves to src/test/java/unnamed.
 * One test per job, then rule tests: costs, production timing, quest completion, the save round trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildTest {

    /** Opens the guild from the title screen's Guild button, as a tap does. */
    static GuildScreen openGuild(MainActivity activity) {
        GuildScreen.sLastCheckTime = -100000L;
        activity.onClickGuild(null);
        ShadowLooper.idleMainLooper();
        GuildScreen screen = (GuildScreen) activity.activeScreens.get(activity.activeScreens.size() - 1);
        assertTrue(screen.dialog.isShowing());
        return screen;
    }

    static BoardState newPlayer() {
        BoardState state = BoardState.instance;
        state.restart(true);
        return state;
    }

    @Test
    public void newPlayerJoinsBuildsUpgradesProducesCompletesAQuestAndKeepsItAfterRestart() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        BoardState state = newPlayer();

        // the guild opens from the title screen; a new player sees the join page and joins
        GuildScreen screen = openGuild(activity);
        Pages.PageJoin join = (Pages.PageJoin) screen.currentPageEntry().page;
        join.root.findViewById(R.id.btnJoin).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(state.dirty5);
        assertTrue(state.inventory.count(BoardState.ITEM_COIN) >= 250);
        Quest buildFarm = state.getUnitById(1);
        assertTrue("the first quest is taken on joining", buildFarm.isEnabled());

        // a member opens the guild's map; tapping the farm opens its building dialog (as the map's tap does)
        screen = openGuild(activity);
        Building farm = state.allies[5];
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        int wood = state.inventory.count(BoardState.ITEM_WOOD);
        BuildingDialog dialog = new BuildingDialog();
        dialog.show(activity, screen, farm, false, null, null, null, null, null, null);
        dialog.upgradeButton.performClick();
        // the sliders put everything the level needs, then the build button starts the construction
        for (int i = 0; i < dialog.chosenCrewCount.length; i++) {
            dialog.chosenCrewCount[i] = dialog.maxCounts[i];
        }
        dialog.contentView.findViewById(R.id.btnBuild).performClick();
        assertNotNull(farm.constructionTask);
        assertEquals(coins - 50, state.inventory.count(BoardState.ITEM_COIN));
        assertEquals(wood - 10, state.inventory.count(BoardState.ITEM_WOOD));
        // the construction takes its time; the map's tap on the finished construction gives the level
        state.advance(59000);
        assertFalse(state.finishUpgrade(farm));
        state.advance(2000);
        assertTrue(state.finishUpgrade(farm));
        assertEquals(1, farm.stage);

        // the quest is done: its card's complete button pays out its reward
        screen.pushPage(new Pages.PageQuest());
        int coinsBefore = state.inventory.count(BoardState.ITEM_COIN);
        View card = findCard(((Pages.PageQuest) screen.currentPageEntry().page).contentHolder, buildFarm);
        card.findViewById(R.id.btnComplete).performClick();
        assertTrue(buildFarm.isCompleted());
        assertEquals(coinsBefore + 50, state.inventory.count(BoardState.ITEM_COIN));
        assertTrue("the next quest starts", state.getUnitById(2).isEnabled());

        // the upgrade to level 2, the same way
        dialog = new BuildingDialog();
        dialog.show(activity, screen, farm, false, null, null, null, null, null, null);
        dialog.upgradeButton.performClick();
        for (int i = 0; i < dialog.chosenCrewCount.length; i++) {
            dialog.chosenCrewCount[i] = dialog.maxCounts[i];
        }
        dialog.contentView.findViewById(R.id.btnBuild).performClick();
        state.advance(300000);
        assertTrue(state.finishUpgrade(farm));
        assertEquals(2, farm.stage);

        // a production: the production dialog starts 3 grain, the office collects them when ready
        BuildingProduct grain = farm.getRecipe(0);
        GuildProdDialog prod = new GuildProdDialog();
        prod.show(activity, screen, grain, false, false, null, farm, null);
        prod.count = 3;
        prod.root.findViewById(R.id.btnOk).performClick();
        assertTrue(farm.hasProgress());
        state.advance(3 * 60000 - 1000);
        assertNull(state.collectProduction(farm));
        state.advance(1000);
        int grainBefore = state.inventory.count(BoardState.ITEM_GRAIN);
        assertNotNull(state.collectProduction(farm));
        assertEquals(grainBefore + 3, state.inventory.count(BoardState.ITEM_GRAIN));

        // the progress is saved, and a restart reads it back
        state.persist();
        BoardState restarted = new GameState();
        restarted.load();
        assertTrue(restarted.dirty5);
        assertEquals(2, restarted.allies[5].stage);
        assertTrue(restarted.getUnitById(1).isCompleted());
        assertEquals(state.inventory.count(BoardState.ITEM_GRAIN), restarted.inventory.count(BoardState.ITEM_GRAIN));
        assertEquals(state.inventory.count(BoardState.ITEM_COIN), restarted.inventory.count(BoardState.ITEM_COIN));
    }

    static View findCard(ViewGroup holder, Quest quest) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i).getTag() == quest) {
                return holder.getChildAt(i);
            }
        }
        throw new AssertionError("no card for quest " + quest.id);
    }

    @Test
    public void aLevelCostsItsResourcesAndNeedsThemAll() {
        BoardState state = newPlayer();
        state.join();
        Building mill = state.allies[8];
        state.inventory.clear();
        state.inventory.add(BoardState.ITEM_COIN, 49);
        state.inventory.add(BoardState.ITEM_WOOD, 10);
        assertFalse(state.startUpgrade(mill));
        assertEquals(49, state.inventory.count(BoardState.ITEM_COIN));
        // a deposit keeps what was put, and the rest is paid when the level starts
        assertEquals(10, state.deposit(mill, 1, 10));
        assertEquals(0, state.inventory.count(BoardState.ITEM_WOOD));
        state.inventory.add(BoardState.ITEM_COIN, 1);
        assertTrue(state.startUpgrade(mill));
        assertEquals(0, state.inventory.count(BoardState.ITEM_COIN));
        assertNull(mill.deposit);
    }

    @Test
    public void aProductionTakesItsTimeAndNeedsRoom() {
        BoardState state = newPlayer();
        state.join();
        Building farm = state.allies[5];
        farm.stage = 1;
        BuildingProduct grain = farm.getRecipe(0);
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
        state.inventory.remove(BoardState.ITEM_STONE, 10);
        assertNotNull(state.collectProduction(farm));
        assertFalse(farm.hasProgress());
    }

    @Test
    public void aQuestCompletesOnlyWhenItsConditionsHold() {
        BoardState state = newPlayer();
        state.join();
        Quest buildFarm = state.getUnitById(1);
        assertNull(QuestCompleteListener.complete(buildFarm));
        state.allies[5].stage = 1;
        Dialog2 reward = QuestCompleteListener.complete(buildFarm);
        assertNotNull(reward);
        assertTrue(buildFarm.isCompleted());
        // an items quest hands its items over
        Quest grain = state.getUnitById(2);
        assertTrue(grain.isEnabled());
        state.inventory.add(BoardState.ITEM_GRAIN, 9);
        state.update();
        assertNull(QuestCompleteListener.complete(grain));
        state.inventory.add(BoardState.ITEM_GRAIN, 1);
        state.update();
        assertNotNull(QuestCompleteListener.complete(grain));
        assertEquals(0, state.inventory.count(BoardState.ITEM_GRAIN));
    }

    @Test
    public void theSaveRoundTripKeepsTheProgress() {
        BoardState state = newPlayer();
        state.join();
        state.allies[9].stage = 2;
        state.allies[5].stage = 1;
        state.startProduction(state.allies[5], state.allies[5].getRecipe(0), 2);
        state.advance(30000);
        state.getUnitById(1).complete();
        state.charity = 40;
        byte[] data = state.saveToBytes();
        BoardState copy = new GameState();
        assertTrue(copy.loadFromBytes(data, false));
        assertEquals(2, copy.allies[9].stage);
        assertTrue(copy.allies[5].hasProgress());
        assertTrue(copy.getUnitById(1).isCompleted());
        assertEquals(40, copy.charity);
        assertEquals(state.inventory.count(BoardState.ITEM_COIN), copy.inventory.count(BoardState.ITEM_COIN));
        assertFalse("other bytes are not a save", copy.loadFromBytes(new byte[] {1, 2, 3}, false));
    }
}
