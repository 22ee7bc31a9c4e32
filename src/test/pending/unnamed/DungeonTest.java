package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mimeno.jcross.AppLauncher;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.Pages;
import com.mimeno.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The dungeon through the app's own code (DUNGEON): the guild's dungeon page starts a level made from a seed, the
 * hero walks and fights by turns, a won level brings its loot home. Then rules of the fight.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DungeonTest {

    /** A guild member with a hero, on the guild's dungeon page (the title screen's Guild button, then the page). */
    static PageDungeon dungeonPage() throws Exception {
        MainActivity activity = (MainActivity) AppLauncher.start();
        BoardState state = BoardState.instance;
        state.restart(true);
        GuildScreen screen = openGuild(activity);
        // a new player joins on the join page
        ((Pages.PageJoin) screen.currentPageEntry().page).root.findViewById(R.id.btnJoin).performClick();
        ShadowLooper.idleMainLooper();
        screen = openGuild(activity);
        if (state.getMainHero() == null) {
            if (state.cellCounts.length == 0) {
                state.addHero(new FamiliarGroup(0)); // TODO roster (GUILD)
            }
            state.mainHeroIndex = 0;
        }
        PageDungeon page = new PageDungeon();
        screen.pushPage(page);
        ShadowLooper.idleMainLooper();
        return page;
    }

    static GuildScreen openGuild(MainActivity activity) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GuildScreen.sLastCheckTime = -100000L;
        activity.onClickGuild(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (GuildScreen) activity.activeScreens.get(activity.activeScreens.size() - 1);
    }

    /** Runs the dungeon view's frames (the turn queue and the actions' steps) for ms. */
    static void frames(BoardController c, int ms) {
        for (int t = 0; t < ms && c.view != null && c.view.controller == c; t += 50) {
            c.update(50, System.currentTimeMillis());
        }
    }

    static Actor nearestMonster(TileMap map) {
        Actor best = null;
        for (int i = 0; i < map.critterList.size(); i++) {
            Actor a = (Actor) map.critterList.get(i);
            if (a != map.player && a.isAlive() && GameTables.areHostile(map.player.team, a.team)
                    && (best == null || dist(a, map.player) < dist(best, map.player))) {
                best = a;
            }
        }
        return best;
    }

    static int dist(Actor a, Actor b) {
        return Math.abs(a.position.x - b.position.x) + Math.abs(a.position.y - b.position.y);
    }

    @Test
    public void aLevelFromTheGuildIsFoughtByTurnsAndItsLootComesHome() throws Exception {
        PageDungeon page = dungeonPage();
        BoardState state = BoardState.instance;
        page.startDungeon(1, false);
        TileMap map = state.activeDialog.getTileMap();
        assertNotNull("a manual run generates its level", map);
        DungameView view = page.screen.dungame;
        assertNotNull("the level is shown in the dungeon view", view);
        BoardController c = view.controller;
        assertSame(map, c.game);

        // the hero walks towards the nearest monster: a route, one step a frame
        Actor monster = nearestMonster(map);
        assertNotNull(monster);
        Util.Point start = new Util.Point(map.player.position);
        Util.Point goal = new Util.Point();
        assertTrue(c.findFreeNeighbor(monster.position, null, -1, goal));
        map.findPath(map.player.position, goal, c.animations, 60, 60, map.player.team, false, 0);
        frames(c, 20000);
        assertNotEquals(start.x * 1000 + start.y, map.player.position.x * 1000 + map.player.position.y);

        // then hero and monster strike in turns until the monster falls
        int hp = monster.health.get();
        for (int turn = 0; turn < 60 && monster.isAlive() && map.player.isAlive(); turn++) {
            if (!map.player.position.isAdjacent(monster.position)) {
                map.findPath(map.player.position, monster.position, c.animations, 60, 60, map.player.team, false, 0);
                frames(c, 3000);
                continue;
            }
            c.handleTap(1, map.player, monster, null, false);
            frames(c, 3000);
        }
        assertTrue(monster.health.get() < hp);
        assertFalse("the monster died", monster.isAlive());
        assertTrue(map.player.isAlive());

        // the level is left alive: what the hero carries goes to the guild inventory
        int coins = state.inventory.count(BoardState.ITEM_COIN);
        map.player.items.add(BoardState.ITEM_COIN, 7);
        view.leaveLevel(false);
        ShadowLooper.idleMainLooper();
        assertNull(state.activeDialog);
        assertEquals(coins + 7, state.inventory.count(BoardState.ITEM_COIN));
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
