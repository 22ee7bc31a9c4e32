package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.mimeno.jcross.AppLauncher;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The dungeon through the app's own code: the guild's dungeon page starts a level made from a seed, the
 * hero walks and fights by turns, uses an item, wins the level and brings its loot home by the exit; an autonomous run
 * (not without its required item) brings its loot home; the hero pick;
 * then rules: the same seed gives the same level, routes go round walls, a fallen hero loses his bag.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DungeonTest {

    @After
    public void leaveTheGuild() {
        BoardState.instance.restart(true); // one static object: the next test class starts as a non-member
    }

    /** A guild member with a hero, on the guild's dungeon page (the title screen's Guild button, then the page). */
    static PageDungeon dungeonPage() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        // a new player joins on the join page
        BoardState state = GuildTest.joined(activity);
        GuildScreen screen = GuildTest.openGuild(activity);
        PageDungeon page = new PageDungeon();
        screen.pushPage(page);
        ShadowLooper.idleMainLooper();
        // no hero yet: the page asks for one; a tap on the first card picks him
        assertNull(state.getMainHero());
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        PickHeroModel heroes = (PickHeroModel) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        heroes.getView(0, null, grid).findViewById(R.id.layout_hero_card).performClick();
        assertNotNull(state.getMainHero());
        return page;
    }

    /** Runs the dungeon view's frames (the turn queue and the actions' steps) for ms. */
    static void frames(BoardController c, int ms) {
        for (int t = 0; t < ms && c.view != null && c.view.controller == c; t += 50) {
            c.update(50, System.currentTimeMillis());
        }
    }

    /** A tap after the guild screen's tap throttle. */
    static void tap(View v) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The door of a level on the dungeon page. */
    static View door(PageDungeon page, int level) {
        ViewGroup holder = (ViewGroup) page.root.findViewById(R.id.doorsHolder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) holder.getChildAt(i);
                for (int k = 0; k < row.getChildCount(); k++) {
                    if (Integer.valueOf(level).equals(row.getChildAt(k).getTag())) {
                        return row.getChildAt(k);
                    }
                }
            }
        }
        throw new AssertionError("no door " + level);
    }

    static View barItem(DungameView view, int id) {
        for (int i = 0; i < view.toolbars[0].getChildCount(); i++) {
            if (((ToolbarItem) view.toolbars[0].getChildAt(i)).getUserInd() == id) {
                return view.toolbars[0].getChildAt(i);
            }
        }
        throw new AssertionError("item " + id + " is not on the bar");
    }

    /** A tap on the view over the cell (BoardController.computeTileRange turned round). */
    static void tapCell(DungameView view, Util.Point cell) {
        BoardController c = view.controller;
        int a = 128 * (cell.x - 1) + 64;
        int b = 128 * (cell.y + 1) + 64;
        float z = view.zoom * view.scale;
        float x = ((a + b) / 2 - c.scrollX - 65) * z;
        float y = ((b - a) / 4 - c.scrollY - 102) * z;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The monster the shortest route leads to. */
    static Actor nearestMonster(TileMap map) {
        Actor best = null;
        int bestCost = Integer.MAX_VALUE;
        for (int i = 0; i < map.critterList.size(); i++) {
            Actor a = (Actor) map.critterList.get(i);
            int cost = map.findPath(map.player.position, a.position, null, 0, 0, -1, false, 0);
            if (a != map.player && a.isAlive() && GameTables.areHostile(map.player.team, a.team) && cost > 0 && cost < bestCost) {
                best = a;
                bestCost = cost;
            }
        }
        return best;
    }

    @Test
    public void aLevelFromTheGuildIsWonByTurnsAndItsLootComesHome() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        UApp.instance.random.setSeed(7); // the level's seed
        // a tap on the second door, then on the entry dialog's door button
        tap(door(page, 1));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnDoor));
        TileMap map = state.activeDialog.getTileMap();
        assertNotNull("a manual run generates its level", map);
        DungameView view = page.screen.dungame;
        assertNotNull("the level is shown in the dungeon view", view);
        BoardController c = view.controller;
        assertSame(map, c.game);
        // the fight's dice (seeded from the clock at the start) made repeatable
        map.scrollY.seed = 7;
        map.scrollY.level = 7;

        // the hero walks to the nearest monster (a route, one step a frame, one a turn in a fight), then hero and
        // monster strike in turns until the monster falls
        Actor monster = nearestMonster(map);
        assertNotNull(monster);
        Util.Point start = new Util.Point(map.player.position);
        int bag = map.player.items.count(BoardState.ITEM_COIN);
        map.player.items.add(BoardState.ITEM_STONE, 2);
        boolean itemTapped = false;
        for (int turn = 0; turn < 300 && monster.isAlive() && map.player.isAlive(); turn++) {
            if (c.animations.isEmpty()) {
                if (!itemTapped && map.player.position.isAdjacent(monster.position)) {
                    // a stone from the item bar goes with the next strike
                    view.refreshInventory(true);
                    barItem(view, BoardState.ITEM_STONE).performClick();
                    itemTapped = true;
                }
                tapCell(view, monster.position);
            }
            frames(c, 1000);
        }
        assertEquals("the stone was used", 1, map.player.items.count(BoardState.ITEM_STONE));
        // the level is drawn: the cells the hero has seen show
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 400, 300);
        view.draw(new Canvas(shot));
        int lit = 0;
        for (int y = 0; y < 300; y += 10) {
            for (int x = 0; x < 400; x += 10) {
                int px = shot.getPixel(x, y);
                lit += Color.red(px) + Color.green(px) + Color.blue(px) > 150 ? 1 : 0;
            }
        }
        assertTrue("the level is drawn", lit > 120);
        assertNotEquals(start.x * 1000 + start.y, map.player.position.x * 1000 + map.player.position.y);
        assertFalse("the monster died", monster.isAlive());
        assertTrue("the monster's loot is in the hero's bag", map.player.items.count(BoardState.ITEM_COIN) > bag);

        // the others too, then the hero walks out by the exit: what he carries goes to the guild inventory, the
        // next door opens
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        winAndWalkOut(view);
        assertEquals(0, map.remainingEnemies());
        int beasts = 0;
        for (int n : state.bestiaryCounts[GameTables.getBiomeIndex(map.levelId)]) {
            beasts += n;
        }
        assertTrue("the bestiary counts the beasts", beasts > 0);
        int loot = map.player.items.count(BoardState.ITEM_COIN);
        assertNull("the run is over", state.activeDialog);
        assertEquals(coins + loot, state.inventory.count(BoardState.ITEM_COIN));
        assertTrue(state.isLevelCleared(1));
        assertTrue(state.isLevelUnlocked(2));
        assertTrue("the hero came back with experience", state.getMainHero().exp > 0);
    }

    /** The hero fights the level's monsters one by one (touches on them), then walks to the exit. */
    static void winAndWalkOut(DungameView view) {
        BoardController c = view.controller;
        TileMap map = c.game;
        for (int turn = 0; turn < 2000 && map.remainingEnemies() > 0 && map.player.isAlive(); turn++) {
            Actor next = nearestMonster(map);
            if (c.animations.isEmpty() && next != null) {
                tapCell(view, next.position);
            }
            frames(c, 1000);
        }
        Util.Point exit = new Util.Point();
        for (int i = 0; i < map.tileCount; i++) {
            if (map.tiles[i].overlayIndex == 5) {
                exit.set(i % map.width, i / map.width);
            }
        }
        for (int turn = 0; turn < 100 && BoardState.instance.activeDialog != null; turn++) {
            if (c.animations.isEmpty()) {
                tapCell(view, exit);
            }
            frames(c, 1000);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A door's entry dialog, then its door button: a manual run of the level starts. */
    static DungameView enter(PageDungeon page, int level) {
        tap(door(page, level));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnDoor));
        TileMap map = BoardState.instance.activeDialog.getTileMap();
        // the fight's dice (seeded from the clock at the start) made repeatable
        map.scrollY.seed = 7;
        map.scrollY.level = 7;
        return page.screen.dungame;
    }

    @Test
    public void aTamedCreatureComesHomeToTheNurseryAndThePetStore() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        // the bait (GameTables.ITEM_TAME) in the guild: the hero takes it along
        state.inventory.add(GameTables.ITEM_TAME, 1);
        UApp.instance.random.setSeed(7);
        DungameView view = enter(page, 1);
        BoardController c = view.controller;
        TileMap map = c.game;
        Actor pet = nearestMonster(map);
        assertTrue(pet.getBreed().tameable);

        // the bait from the item bar thrown at it marks it for taming
        view.refreshInventory(true);
        barItem(view, GameTables.ITEM_TAME).performClick();
        tapCell(view, pet.position);
        frames(c, 3000);
        assertTrue("marked", pet.hasFlag(2048));
        assertEquals(0, map.player.items.count(GameTables.ITEM_TAME));
        // the hero walks up to it: stepping into it asks, yes catches it and it leaves the board
        for (int turn = 0; turn < 300 && map.player.pets.isEmpty() && map.player.isAlive(); turn++) {
            if (c.animations.isEmpty() && map.anchorCritter == null) {
                tapCell(view, pet.position);
                ShadowLooper.idleMainLooper();
                if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            frames(c, 1000);
        }
        frames(c, 3000);
        assertEquals(1, map.player.pets.size());
        assertFalse(map.critterList.contains(pet));

        // home: the loot dialog shows the pet (and no Goto dungeon button), the nursery holds it
        winAndWalkOut(view);
        Dialog loot = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, loot.findViewById(R.id.gridPets).getVisibility());
        assertEquals(View.GONE, loot.findViewById(R.id.btnGotoDungeon).getVisibility());
        loot.dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(map.player.pets, state.graveyard);
        // the app starts again: the save brings the pet back into the nursery
        state.loadGuild(false);
        assertEquals(((BuildingRef) map.player.pets.get(0)).id, ((BuildingRef) state.graveyard.get(0)).id);
        assertEquals("its bar entry stays in the dungeon", 0, state.inventory.count(230));
        PageDungeon again = new PageDungeon();
        page.screen.pushPage(again);
        ShadowLooper.idleMainLooper();
        GridView nursery = (GridView) again.root.findViewById(R.id.gridPets);
        assertEquals(1, nursery.getAdapter().getCount());
        // a tap on it opens the pet store, which lists it
        tap(nursery.getAdapter().getView(0, null, nursery));
        ListView store = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, store.getAdapter().getCount());
        // a hero who can take a pet (skill 15) takes it from the store: past the hint, yes; a restart keeps it with him
        state.getMainHero().attributes[15] = 1;
        tap(store.getAdapter().getView(0, null, store).findViewById(R.id.btnFamiliar));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
        state.loadGuild(false);
        assertEquals(((BuildingRef) map.player.pets.get(0)).id, ((BuildingRef) state.getMainHero().companions.get(0)).id);
    }

    @Test
    public void thePagesDoorsAndButtonsScrollIntoViewAndItsBestiaryButtonOpensTheBestiary() throws Exception {
        PageDungeon page = dungeonPage();
        // on a page lower than its content, the scroll brings each door and button into the page
        page.root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        page.root.layout(0, 0, 720, 400);
        ScrollView scroll = (ScrollView) page.root.findViewById(R.id.scroll);
        for (View v : new View[]{door(page, 0), door(page, 1), page.root.findViewById(R.id.btnSkills),
                page.root.findViewById(R.id.btnBestiary), page.root.findViewById(R.id.btnChooseHero)}) {
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            scroll.offsetDescendantRectToMyCoords(v, r);
            scroll.scrollTo(0, r.bottom - scroll.getHeight());
            assertTrue(r.top >= scroll.getScrollY() && r.bottom <= scroll.getScrollY() + scroll.getHeight());
        }
        tap(page.root.findViewById(R.id.btnBestiary));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertTrue(((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() instanceof BestiaryAdapter);
    }

    @Test
    public void theHeroRingInTheDungeonOpensHisPanelAndTheLevelsBestiary() throws Exception {
        PageDungeon page = dungeonPage();
        DungameView view = enter(page, 1);
        tap(view.root.findViewById(R.id.progrHeroLvlHolder));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertEquals(GameTables.getLabel(1, 0), ((TextView) panel.findViewById(R.id.txtDungeonLvl)).getText().toString());
        tap(panel.findViewById(R.id.btnBestiary));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, ((BestiaryAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter()).levelIndex);
    }

    @Test
    public void anItemIsEquippedFromItsTip() throws Exception {
        PageDungeon page = dungeonPage();
        GridView grid = (GridView) page.root.findViewById(R.id.gridHeroEquip);
        View cell = grid.getAdapter().getView(0, null, grid);
        Item2 item = ((ItemEntry) cell.getTag()).item;
        tap(cell);
        View action = ((PopupWindow) page.activity.popupRef.get()).getContentView().findViewById(R.id.btnAction);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        assertSame(item, BoardState.instance.getMainHero().items[item.gearSlot]);
    }

    @Test
    public void anAutonomousRunBringsItsLootHome() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        // the dungeon (building 22) at level 3 and a hero with the autonomy skill (16): the Auto dungeon button shows
        state.buildings[22].stage = 3;
        state.getMainHero().attributes[16] = 1;
        page.refresh(false);
        tap(page.root.findViewById(R.id.btnAutoDungeon));
        assertTrue(page.autoDungeonEnabled);

        // without a punched card the door's dialog warns of the requirement and its button starts nothing
        tap(door(page, 1));
        TextView warn = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textWarnAuto);
        assertEquals(View.VISIBLE, warn.getVisibility());
        // it names the item and the run's mental power
        assertTrue(warn.getText().toString().contains(BoardState.activeItemsById.get(254).buildShortName(page.activity)));
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAutoDngInfo)).getText().toString().contains("null"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnDoor));
        assertNull(state.activeDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // with one the run starts and the page shows it
        state.inventory.add(254, 1);
        tap(door(page, 1));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnDoor));
        ChargeEffect run = state.activeDialog.getAutoRun();
        assertNotNull("an autonomous run", run);
        assertEquals(View.VISIBLE, page.autoRunHolder.getVisibility());
        // time passes (the page's once-a-second refresh): after the battle setup's duration the run is complete
        ShadowLooper.idleMainLooper(run.biome.battleSetup.duration + 2000, TimeUnit.MILLISECONDS);
        assertEquals(-1, run.progress);
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        tap(page.root.findViewById(R.id.btnAutoDngComplete));
        assertNull("the run is over", state.activeDialog);
        assertTrue("its loot came home", state.inventory.count(BoardState.ITEM_COIN) > coins);
        // closing the loot dialog puts the page back to the doors
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(page.autoRunning);
        assertEquals(View.VISIBLE, page.nonAutoRunHolder.getVisibility());
    }

    @Test
    public void anotherHeroIsChosenAndHisSkillsShown() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        FamiliarGroup first = state.getMainHero();
        tap(page.root.findViewById(R.id.btnChooseHero));
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        PickHeroModel heroes = (PickHeroModel) ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        int other = heroes.getItem(0) == first ? 1 : 0;
        // his star marks him a favourite first
        heroes.getView(other, null, grid).findViewById(R.id.img_fav).performClick();
        heroes.getView(other, null, grid).findViewById(R.id.layout_hero_card).performClick();
        assertSame(heroes.getItem(other), state.getMainHero());
        assertNotSame(first, state.getMainHero());
        tap(page.root.findViewById(R.id.btnSkills));
        assertTrue("the skills dialog", ShadowDialog.getLatestDialog().isShowing());
        // the app starts again: he is still a favourite
        state.loadGuild(false);
        assertEquals(java.util.Collections.singletonList(state.cellCounts[((FamiliarGroup) heroes.getItem(other)).id]), state.favoriteHeroes);
    }

    @Test
    public void theSameSeedGivesTheSameLevel() {
        FamiliarGroup hero = new FamiliarGroup(0);
        TileMap a = new TileMap(3, hero);
        TileMap b = new TileMap(3, hero);
        TileMap other = new TileMap(3, hero);
        new LevelGenerator().generateWithRetry(a, 1234);
        new LevelGenerator().generateWithRetry(b, 1234);
        new LevelGenerator().generateWithRetry(other, 4321);
        assertEquals(layout(a), layout(b));
        assertNotEquals(layout(a), layout(other));
    }

    @Test
    public void aRouteGoesRoundWallsAndAHeroWhoFallsLosesHisBag() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        UApp.instance.random.setSeed(11);
        page.startDungeon(1, false);
        TileMap map = state.activeDialog.getTileMap();
        BoardController c = page.screen.dungame.controller;
        // every step of the route to each monster is on a cell one can walk on
        for (int i = 0; i < map.critterList.size(); i++) {
            Actor a = (Actor) map.critterList.get(i);
            if (a == map.player || map.findPath(map.player.position, a.position, c.animations, 0, 0, -1, false, 0) == 0) {
                continue;
            }
            Util.Point p = new Util.Point(map.player.position);
            Util.Point step = new Util.Point();
            for (int k = c.animations.size() - 1; k > 0; k--) {
                step.setDirection((Integer) c.animations.get(k));
                p.x += step.x;
                p.y += step.y;
                assertTrue("no route through a wall", map.tiles[p.y * map.width + p.x].isOpen(true));
            }
        }
        c.animations.clear();

        // the hero falls: the run ends and what he carried stays in the dungeon
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        map.player.items.add(BoardState.ITEM_COIN, 5);
        map.player.health.set(0);
        frames(c, 200);
        ShadowLooper.idleMainLooper();
        assertNull(state.activeDialog);
        assertEquals(coins, state.inventory.count(BoardState.ITEM_COIN));
    }

    static String layout(TileMap map) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < map.tileCount; i++) {
            sb.append((char) ('0' + map.tiles[i].overlayIndex));
        }
        for (int i = 0; i < map.critterList.size(); i++) {
            Actor a = (Actor) map.critterList.get(i);
            sb.append(' ').append(a.sprite.kind).append('@').append(a.position.x).append(',').append(a.position.y);
        }
        return sb.toString();
    }
}
