/*
 * Builds one dungeon level into a DungeonData.DungeonInstance from an integer seed. generate calls
 * generate2 again with a new seed after any exception, until a run completes. generate2 resets the
 * grid, carves rectangular rooms, links room centres by Delaunay triangulation, cuts that graph
 * down to a spanning tree plus a share of loop edges, and carves corridors between linked rooms
 * with an A* search on a half-resolution grid. It then walls off empty cells next to floor and
 * places entry, exit, room shapes, styles, levers, ladders, items, monsters, keys and decoration.
 * The stages share the tile array, the per-cell room index, the room list and the adjacency graph,
 * so each stage depends on what the earlier ones wrote.
 */
package com.mimeno.jcross.dungen;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.dungen.DungeonData.Creature;
import com.mimeno.jcross.dungen.DungeonData.DungenOptions;
import com.mimeno.jcross.dungen.DungeonData.DungeonInstance;
import com.mimeno.jcross.dungen.DungeonData.Entity;
import com.mimeno.jcross.dungen.DungeonData.ObjectType;
import com.mimeno.jcross.dungen.DungeonData.PathNode;
import com.mimeno.jcross.dungen.DungeonData.Placement;
import com.mimeno.jcross.dungen.DungeonData.RoomData;
import com.mimeno.jcross.dungen.DungeonData.Tile;
import com.mimeno.jcross.guild.Guild;
import com.mimeno.util.Util;
import app.gfx.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

public class Dungen {

   /**
    * Size and generation parameters for one dungeon style.
    */
   public static class DungeonConfig {
        /**
         * Set only by configure. When true, placeRooms lays out bands and basements, and generate2
         * may swap width and height, takes the basement strip off the long axis and places the
         * edge exit.
         */
        boolean customized;
        /**
         * placeRooms draws the band count between maxBosses and groupSize, and draws bands only
         * when groupSize is positive. The four plain types leave both fields at 0.
         */
        int groupSize;
        int maxBosses;
        /**
         * Depth of the strip beside the main area. generate2 takes it off areaWidth or rows, and
         * placeRooms uses it to bound the offset of basement rooms. A value of 0 turns basements
         * off.
         */
        public int basementLimit;
        int corridorWidth;
        int extraWidth;
        /**
         * findMinorBossRoom draws a forward step below this value and a sideways offset in
         * [-buildingBonus, buildingBonus). Every configured type uses 17.
         */
        int buildingBonus;
        /**
         * Room side bounds for placeRooms. Each side is randomAligned(corridorMax - corridorMin +
         * 2) plus corridorMin rounded down to even, so the defaults 3 and 11 give
         * randomAligned(10) + 2.
         */
        public int corridorMin = 3;
        public int corridorMax = 11;
        /**
         * placeRooms redraws a room's sides while its area is below doorChance or above
         * lockChance, so the defaults accept areas 15 to 99. A 3x3 room (area 9) is redrawn; a
         * 9x11 room (area 99) is kept.
         */
        public int doorChance = 15;
        public int lockChance = 99;
        /**
         * buildCorridors re-adds at most pending.size() * attemptLimit / 10000 left-over links as
         * loops. The default 1000 tries 10% of them and the configured types (8000) tries 80%, so
         * 40 left-over links give 4 or 32 tries.
         */
        public int attemptLimit = 1000;
        /**
         * generate2 throws a fatal GenStuckException when grid.countObjectives() of the finished
         * level is below this value.
         */
        public int loopChance = 4;
        /**
         * Lower bound of the basement count drawn in placeRooms; maxBasements is the upper bound.
         * The drawn count is then capped by ruins plus buildings.
         */
        public int branchiness = 2;
        public int maxBasements = 2;
        public int bendiness = 3;
        public int width;
        public int height;
        /**
         * placeRooms stops adding rooms once endX tries have run and depth rooms exist, once
         * difficulty rooms exist, or after depthLimit tries. Type 0 therefore stops at 22 rooms,
         * or after 45 tries with at least 16 rooms, or after 80 tries. depth also sets the
         * building limits.
         */
        public int depth;
        public int difficulty;
        public int endX;
        public int depthLimit;
        int minWidth;
        int width2;
        public int divergency;
        int maxWidth;
        int corridorCozyness;
        int goldBranchiness;
  public int loot;

        /**
         * Argument order matches the DUNGEON_TYPES rows: width, height, depth, difficulty, endX,
         * depthLimit. All other fields keep their defaults unless setCapacity or configure changes
         * them.
         */
        DungeonConfig(int width, int height, int depth, int difficulty, int endX, int depthLimit) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.difficulty = difficulty;
            this.endX = endX;
            this.depthLimit = depthLimit;
        }

        DungeonConfig setCapacity(int attemptLimit) {
            this.attemptLimit = attemptLimit;
            return this;
        }

        /**
         * Stores the arguments in order and marks the type customized. The table rows pass
         * maxBosses, groupSize, corridorWidth, extraWidth, buildingBonus, branchiness,
         * maxBasements, bendiness, basementLimit.
         */
        DungeonConfig configure(int maxBosses, int groupSize, int corridorWidth, int extraWidth, int buildingBonus, int branchiness, int maxBasements, int bendiness, int basementLimit) {
            this.maxBosses = maxBosses;
            this.groupSize = groupSize;
            this.corridorWidth = corridorWidth;
            this.customized = true;
            this.extraWidth = extraWidth;
            this.buildingBonus = buildingBonus;
            this.branchiness = branchiness;
            this.maxBasements = maxBasements;
            this.bendiness = bendiness;
            this.basementLimit = basementLimit;
            return this;
        }
    }

   /**
    * Adjacency graph for room-to-room links. Each room has a TreeSet of neighbour indexes.
    */
   private static class AdjacencyGraph {

      /**
       * Entry i is the TreeSet of room indexes linked to room i. connect keeps the sets symmetric,
       * and each TreeSet holds a neighbour once and iterates in ascending order, which fixes the
       * order in which neighbour loops try rooms.
       */
      public ArrayList adjacency;

        AdjacencyGraph(int nodeCount) {
            this.adjacency = new ArrayList(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                this.adjacency.add(new TreeSet());
            }
        }

        /**
         * Empties every set but keeps the list size, so room indexes stay valid. buildCorridors
         * calls this after copying all links into a second graph.
         */
        void clearAll() {
            for (int f = 0; f < adjacency.size(); f++) {
                ((TreeSet<Integer>) adjacency.get(f)).clear();
            }
        }

        /**
         * Adds the link in both directions. Linking a pair that is already linked changes nothing,
         * because the sets drop duplicates.
         */
        void connect(int roomNum, int linkedRoomNum) {
            TreeSet<Integer> ar = (TreeSet<Integer>) this.adjacency.get(roomNum);
            ar.add(linkedRoomNum);

            ar = (TreeSet<Integer>) this.adjacency.get(linkedRoomNum);
            ar.add(roomNum);
        }

        /**
         * Checks both sets, so a link recorded on only one side is still found.
         */
        boolean isConnected(int first, int second) {
            boolean connected;
            if (((TreeSet) adjacency.get(first)).contains(second)) {
                connected = true;
            } else {
                connected = ((TreeSet) adjacency.get(second)).contains(first);
            }

            return connected;
        }

        /**
         * Removes first from the set the iterator walks, then removes second from first's set. For
         * both directions to go, the iterator must be walking second's set and be positioned on
         * first, as in buildCorridors. When first equals second only the iterator removal happens.
         */
        void disconnect(Iterator iterator, int first, int second) {
            iterator.remove();
            if (first != second) {
                ((TreeSet) adjacency.get(first)).remove(second);
            }
        }

   }

   /**
    * Per-template flags read by the fill and style code. height is the type id fillRoom spawns,
    * blocked makes that spawn stop the filling, weight is the default style in assignRoomTypes,
    * and choices is the decor list drawn in fillRoom(int, int, int). done and fixedSize make rooms
    * skipped when filling; excluded and allowsCorridor make rooms excluded or locked.
    */
   private static class RoomTemplate {
        boolean fixedSize;
        boolean exclusive;
        boolean allowsCorridor;
        boolean done;
        boolean blocked;
        boolean hidden;
        Util.IntArray choices;
        int index;
        int height;
        int weight;
      boolean extra;
      boolean unique;
        boolean dark;
        boolean guarded;
        boolean exit;
        boolean excluded;
        Util.IntArray shapes;
        int id;
        int linkedId;
        int tier;
		boolean special;
		boolean decorated;
		boolean open;

        /**
         * index must equal the template's position in roomTemplates; the static block checks this
         * when the class is initialised.
         */
        RoomTemplate(int index, int height, int weight) {
            this.index = index;
            this.height = height;
            this.weight = weight;
        }

        Dungen.RoomTemplate markAllowsCorridor() {
            allowsCorridor = true;
            return this;
        }

        Dungen.RoomTemplate markDone() {
            done = true;
            return this;
        }

        Dungen.RoomTemplate markHidden() {
            hidden = true;
            return this;
        }

        Dungen.RoomTemplate markFixedSize() {
            fixedSize = true;
            return this;
        }

        Dungen.RoomTemplate markExclusive() {
            exclusive = true;
            return this;
        }

        /**
         * Sets blocked, the same flag markBlocked sets. fillRoom reads blocked as a limit that
         * ends filling after the fixed spawn.
         */
        Dungen.RoomTemplate markExit() {
            blocked = true;
            return this;
        }

        /**
         * Stores the decor choice list that fillRoom(int, int, int) draws with pick. setShapes
         * fills the separate shapes field instead.
         */
        Dungen.RoomTemplate setShape(int... shapes) {
            choices = new Util.IntArray(shapes);
            return this;
        }

      RoomTemplate allowCorridor() {
         allowsCorridor = true;
         return this;
      }

      RoomTemplate markUnique() {
         unique = true;
         return this;
      }

      RoomTemplate markExtra() {
         extra = true;
         return this;
      }

        RoomTemplate markExcluded() {
            this.excluded = true;
            return this;
        }

        RoomTemplate markDark() {
            this.dark = true;
            return this;
        }

        RoomTemplate markGuarded() {
            this.guarded = true;
            return this;
        }

        RoomTemplate setShapes(int ... shapes) {
            this.shapes = new Util.IntArray(shapes);
            return this;
        }

		RoomTemplate markDecorated() {
			decorated = true;
			return this;
		}

		RoomTemplate markOpen() {
			open = true;
			return this;
		}

		RoomTemplate markSpecial() {
			special = true;
			return this;
		}

		RoomTemplate markBlocked() {
			blocked = true;
			return this;
		}
    }

   /**
    * Indexed by options.typeIndex in generate2. The first four types are square maps with default
    * parameters. The last four are long maps: each raises the attempt limit to 8000 and calls
    * configure, which enables bands, basements and the edge exit.
    */
   public static final DungeonConfig[] DUNGEON_TYPES = new DungeonConfig[]
   {
      new DungeonConfig(61, 61,  16,  22,   45,  80),
      new DungeonConfig(71, 71,  20,  28,   55,  95),
      new DungeonConfig(79, 79,  30,  38,   76, 130),
      new DungeonConfig(79, 79,  40,  48,  125, 180),

      new DungeonConfig(113, 35,  35,  45,  350, 450)
           .setCapacity(8000)

           .configure(     2,     4,      11,     13,      17, 2, 3, 2, 14),

      new DungeonConfig(147, 37,  48,  58,  380, 480)
           .setCapacity(0x1f40)

           .configure(     3,     4,      11,     13,      17, 3, 4, 2, 18),

      new DungeonConfig(177, 39,  60,  71,  420, 520)
           .setCapacity(8000)

           .configure(     3,     5,      11,     13,      17, 3, 4, 3, 18),

      new DungeonConfig(219, 45,  75,  88,  450, 550)
           .setCapacity(8000)

           .configure(     4,     6,      11,     13,      17, 4, 5, 3, 20),
   };

   /**
    * Room templates, indexed by their id.
    */
   private static final RoomTemplate[] roomTemplates =
   {

   /*    0 */ new RoomTemplate(0, 0, 0).setShape(10, 2, 10, 4, 5, 5, 5, 11, 10, 6, 10, 7,
            20, 1, 9, 10, 9, 8, 6, 9),

   /*    1 */ new RoomTemplate(1, 222, 0).markExit().markFixedSize().markUnique(),

   /*    2 */ new RoomTemplate(2, 0, 0).setShape(100, 2),

   /*    3 */ new RoomTemplate(3, 220, 0).setShape(100, 4),

   /*    4 */ new RoomTemplate(4, 217, 0).setShape(40, 3, 30, 4, 20, 9, 5, 5, 5, 11),

   /*    5 */ new RoomTemplate(5, 221, 7).setShape(100, 1),

   /*    6 */ new RoomTemplate(6, 224, 7).setShape(26, 2, 37, 5, 37, 11),

   /*    7 */ new RoomTemplate(7, 219, 0).setShape(50, 6, 25, 10, 15, 1, 5, 5, 5, 11),

   /*    8 */ new RoomTemplate(8, 218, 0).setShape(40, 7, 20, 8, 30, 1, 5, 5, 5, 11),

   /*    9 */ new RoomTemplate(9, 0, 0).setShape(60, 7, 30, 1, 5, 5, 5, 11),

   /*   10 */ new RoomTemplate(10, 0, 0).setShape(60, 7, 30, 1, 5, 5, 5, 11),

   /*   11 */ new RoomTemplate(11, 226, 9).markUnique().setShape(33, 1, 33, 8, 34, 9),

   /*   12 */ new RoomTemplate(12, 0, 0).markFixedSize().allowCorridor().markDone().markUnique().setShape(100, 8),

   /*   13 */ new RoomTemplate(13, 285, 7).allowCorridor().markUnique().setShape(26, 2, 37, 5, 37, 11),

   /*   14 */ new RoomTemplate(14, 288, 0),

   /*   15 */ new RoomTemplate(15, 289, 0),

   /*   16 */ new RoomTemplate(16, 337, 4).markExit().markExtra(),

   /*   17 */ new RoomTemplate(17, 0, 0).setShape(25, 14, 25, 15, 5, 5, 5, 11, 9, 10, 9, 8, 6, 9),

   /*   18 */ new RoomTemplate(18, 0, 0).setShape(25, 13, 25, 15, 5, 5, 5, 11, 9, 10, 6, 9),

   /*   19 */ new RoomTemplate(19, 0, 0).allowCorridor().markDone().markExtra(),

   /*   20 */ new RoomTemplate(20, 0, 0).allowCorridor(),

   /*   21 */ new RoomTemplate(21, 312, 0).markExtra(),
   };

   /**
    * Selector blueprint: the first argument is the weight of picking nothing in pickChild. The
    * base is 80 and the only child weighs 20, so pickChild returns null 80 times in 100 and the
    * level-11 child 20 times.
    */
   private static final Blueprint WALL_TYPE = new Blueprint(80, new Blueprint[]{
         new Blueprint(20, 11).setSizeRange(5, 45).setMinCount(7).setLimit(1)
   });

   /**
    * Weights sum to 132 + 8 + 70 = 210, so no child is picked 132 times in 210. The level-6 child
    * carries a level-13 parent of weight 12. assignTypesFromRules applies that parent as a 12%
    * upgrade once grid.level reaches 4, and only while no level-13 room exists.
    */
   private static final Blueprint MAIN_TYPE = new Blueprint(132, new Blueprint[]{
         new Blueprint(8, 1).setLimit(3).setMinCount(1),
         new Blueprint(10, 4).setSizeRange(5, 45).setMinCount(1).setLimit(3),
         new Blueprint(10, 5).setSizeRange(5, 45).setMinCount(1).setLimit(2),
         new Blueprint(10, 6).setSizeRange(5, 45).setMinCount(1).setLimit(2).setParent(
            new Blueprint(12, 13).setMinCount(4).setLimit(1)),
         new Blueprint(10, 7).setSizeRange(5, 45).setMinCount(1).setLimit(3),
         new Blueprint(10, 8).setSizeRange(7, 0).setMinCount(1).setLimit(3),
         new Blueprint(10, 9).setSizeRange(5, 45).setMinCount(1).setLimit(3),
         new Blueprint(10, 10).setSizeRange(5, 45).setMinCount(1).setLimit(3)
   });

   /**
    * Base 175 against children weighing 45 in total, 220 in all. Where assignTypesFromRules uses a
    * selector, a child is only accepted once grid.level reaches its minimum count (16 or 17 here);
    * the level-20 child has no minimum.
    */
   private static final Blueprint DOOR_TYPE = new Blueprint(175, new Blueprint[]{
         new Blueprint(10, 14).setSizeRange(5, 40).setMinCount(16).setLimit(2),
         new Blueprint(10, 15).setSizeRange(5, 40).setMinCount(16).setLimit(2),
         new Blueprint(8, 19).setSizeRange(5, 40).setMinCount(16).setLimit(1),
         new Blueprint(10, 20).setSizeRange(5, 20).setLimit(3),
         new Blueprint(7, 21).setSizeRange(5, 40).setMinCount(17).setLimit(1)
   });

   /**
    * Base 80 against five children of weight 10, so nothing is picked 80 times in 130. These
    * children have no minimum level and allow at most two rooms each.
    */
   private static final Blueprint EXTRA_TYPE = new Blueprint(80, new Blueprint[]{
         new Blueprint(10, 4).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 7).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 8).setSizeRange(7, 0).setLimit(2),
         new Blueprint(10, 9).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 10).setSizeRange(5, 45).setLimit(2)
   });

   /**
    * Offered by spawnMonsters to every room outside town mode, and to main rooms in town mode.
    * spawnMonsters walks the whole list in order and passes each entry whose threshold (minCount,
    * or in town mode maxCount when set) is not above grid.monsterCount. The four-argument form
    * records level, id and isFixed with the int list; the three-argument form records id and
    * isFixed.
    */
   private static final Blueprint[] ROOM_TYPES = {
/*p00*/ new Blueprint(true, 4, 3, false, 30, 0, 70, 5).markTerminal().markSpecial(),
/*p01*/ new Blueprint(true, 5, 5, false, 30, 0, 35, 8, 35, 9).markTerminal().markSpecial(),
/*p02*/ new Blueprint(true, 6, 5, false, 30, 0, 35, 8, 35, 9).markTerminal().markSpecial(),
/*p03*/ new Blueprint(true, 13, 5, false, 30, 0, 35, 8, 35, 9).markTerminal().markSpecial(),
/*p04*/ new Blueprint(true, 9, 5, false, 30, 0, 70, 16).markTerminal().markSpecial(),
/*p05*/ new Blueprint(true, 10, 5, false, 30, 0, 70, 16).markTerminal().markSpecial(),
/*p06*/ new Blueprint(true, 8, 5, false, 30, 0, 35, 17, 35, 14).markTerminal().markSpecial(),
/*p07*/ new Blueprint(1, false, new int[]{ 40, 0, 40, 17, 40, 16 }).markTerminal().setValues(4, 2, 6, 13),
/*p08*/ new Blueprint(1, false, new int[]{ 40, 0, 20, 8, 20, 9, 20, 14, 20, 5 }).markTerminal().setValues(6, 13),
/*p09*/ new Blueprint(true, 11, 5, false, 20, 0, 80, 2).markSpecial(),
/*p10*/ new Blueprint(1, true, new int[]{ 65, 0, 35, 2 }).markSpecial().setValues(11),
/*p11*/ new Blueprint(1, true, new int[]{ 91, 0, 9, 7 }).setCounts(3, 15).markSpecial().setHeat(1),
/*p12*/ new Blueprint(1, true, new int[]{ 904, 0, 96, 34 }).setCounts(9, 17).markSpecial().setValues(2, 3, 4, 7),
/*p13*/ new Blueprint(true, 5, 6, false, 30, 0, 70, 25).markSpecial(),
/*p14*/ new Blueprint(1, false, new int[]{ 83, 0, 17, 25 }).setValues(5, 6, 13, 7, 2, 3),
/*p15*/ new Blueprint(true, 6, 6, false, 30, 0, 70, 31).markSpecial(),
/*p16*/ new Blueprint(true, 13, 5, false, 30, 0, 70, 36).markSpecial(),
/*p17*/ new Blueprint(1, false, new int[]{ 83, 0, 17, 31 }).setValues(5, 6, 13, 7, 8, 9, 10, 3, 11),
/*p18*/ new Blueprint(true, 5, 4, false, 30, 0, 70, 22).markSpecial().setHeat(1),
/*p19*/ new Blueprint(true, 4, 3, false, 30, 0, 70, 6).markSpecial().setHeat(1),
/*p20*/ new Blueprint(1, false, new int[]{ 60, 0, 20, 6, 20, 22 }).markSpecial().setHeat(2).setValues(4, 5, 6, 13),
/*p21*/ new Blueprint(true, 4, 8, false, 30, 0, 70, 19).markSpecial(),
/*p22*/ new Blueprint(true, 7, 7, false, 30, 0, 50, 23, 25, 24).markSpecial(),
/*p23*/ new Blueprint(true, 3, 3, false, 60, 0, 40, 24).markSpecial(),
/*p24*/ new Blueprint(true, 9, 11, false, 30, 0, 40, 12, 40, 13, 40, 20).markSpecial(),
/*p25*/ new Blueprint(true, 8, 8, false, 30, 0, 70, 18).markSpecial(),
/*p26*/ new Blueprint(1, false, new int[]{ 40, 0, 40, 18, 40, 19 }).setValues(8, 4, 5, 6, 13, 11),
/*p27*/ new Blueprint(1, false, new int[]{ 80, 0, 20, 10 }).setValues(4, 6, 13)
            .linkTo(10, true, new Blueprint(2, false, new int[]{ 40, 0, 60, 11 })),
/*p28*/ new Blueprint(1, false, new int[]{ 80, 0, 20, 11 }),
/*p29*/ new Blueprint(1, false, new int[]{ 82, 0, 10, 23, 8, 24 }).setValues(5, 6, 13),
/*p30*/ new Blueprint(2, false, new int[]{ 80, 0, 10, 8 }),
/*p31*/ new Blueprint(2, false, new int[]{ 60, 0, 20, 3, 20, 4, 20, 26 }),
/*p32*/ new Blueprint(2, false, new int[]{ 60, 0, 20, 12, 20, 13, 20, 20 }).setValues(7),
/*p33*/ new Blueprint(true, 10, 10, true, 10, 0, 40, 12, 40, 13, 40, 20).markSpecial().markCore().markLocked(),
 };

   /**
    * Offered by spawnMonsters instead of ROOM_TYPES to rooms not flagged main in town mode; the
    * same threshold rule applies.
    */
   private static final Blueprint[] CORRIDOR_TYPES = {
/*p00*/ new Blueprint(true, 16, 5, false, 30, 0, 35, 8, 35, 9).markTerminal().markSpecial(),
/*p01*/ new Blueprint(true, 21, 4, false, 85, 0, 15, 8, 5, 9, 7, 46, 7, 47).markTerminal().markSpecial(),
/*p02*/ new Blueprint(1, false, new int[]{ 85, 0, 15, 8, 5, 9, 7, 46, 7, 47 }).markTerminal(),
/*p03*/ new Blueprint(true, 16, 1, true, 60, 0, 40, 2).markSpecial(),
/*p04*/ new Blueprint(1, true, new int[]{ 70, 0, 30, 2 }).markSpecial(),
/*p05*/ new Blueprint(1, true, new int[]{ 80, 0, 20, 49 }).markSpecial(),
/*p06*/ new Blueprint(1, true, new int[]{ 80, 0, 20, 50 }).markSpecial().setMinCount(16),
/*p07*/ new Blueprint(1, true, new int[]{ 88, 0, 12, 51 }).markSpecial().setMinCount(17),
/*p08*/ new Blueprint(true, 21, 7, true, 10, 0, 35, 49, 30, 50, 25, 51).markSpecial(),
/*p09*/ new Blueprint(1, true, new int[]{ 84, 0, 16, 45 }).markSpecial().setMinCount(16).setValues(14, 15),
/*p10*/ new Blueprint(1, true, new int[]{ 960, 0, 40, 54 }).markSpecial().setMinCount(17).setValues(14, 15),
/*p11*/ new Blueprint(1, true, new int[]{ 990, 0, 10, 54 }).markSpecial().setMinCount(18).setValues(14, 15),
/*p12*/ new Blueprint(1, true, new int[]{ 92, 0, 8, 42 }).markSpecial().setMinCount(16).setValues(14, 15),
/*p13*/ new Blueprint(true, 15, 1, true, 100, 42).markSpecial().setMinCount(16),
/*p14*/ new Blueprint(true, 15, 6, false, 30, 0, 70, 41).markSpecial(),
/*p15*/ new Blueprint(1, false, new int[]{ 86, 0, 14, 41 }).setValues(14, 15),
/*p16*/ new Blueprint(true, 14, 6, false, 30, 0, 70, 43).markSpecial(),
/*p17*/ new Blueprint(1, false, new int[]{ 86, 0, 14, 43 }).setValues(14, 15),
/*p18*/ new Blueprint(1, true, new int[]{ 95, 0, 5, 44 }),
/*p19*/ new Blueprint(1, true, new int[]{ 86, 0, 14, 44 }).setMinCount(16),
/*p20*/ new Blueprint(true, 19, 3, true, 5, 0, 95, 44).markSpecial().setMinCount(16),
/*p21*/ new Blueprint(true, 16, 2, false, 30, 0, 70, 6).markSpecial().setHeat(1),
/*p22*/ new Blueprint(1, false, new int[]{ 66, 0, 22, 48, 12, 22 }).markSpecial().setHeat(2),
/*p23*/ new Blueprint(1, false, new int[]{ 82, 0, 18, 58 }).setMinCount(16),
/*p24*/ new Blueprint(true, 19, 7, true, 5, 0, 95, 58).markSpecial(),
/*p25*/ new Blueprint(1, false, new int[]{ 70, 0, 20, 57 }),
/*p26*/ new Blueprint(true, 16, 4, false, 30, 0, 45, 8, 25, 46).markSpecial(),
/*p27*/ new Blueprint(true, 21, 4, false, 20, 0, 45, 46, 30, 47).markSpecial(),
/*p28*/ new Blueprint(1, false, new int[]{ 70, 0, 5, 8, 10, 46, 10, 47 }),
   };

   // every room template must sit at the position given by its id
   static {
      // Runs once during class initialisation. A mismatch throws from the static initializer, so
      // the class fails to initialise rather than a template being read at the wrong index.
      for (int i = 0; i < roomTemplates.length; i++) {
         RoomTemplate template = roomTemplates[i];
         if (template.index != i) {
            throw new IllegalStateException("rpurpose wrong id: " + template.index);
         }
      }
   }

   /**
    * Created by triangulate with one node per room, then rewritten by buildCorridors into a tree
    * plus loops. connectRooms and the lever, ladder and center-room passes read the rewritten
    * graph.
    */
   private AdjacencyGraph graph;

   public int startX;
   public int startY;
   public int exitX;
   public int exitY;
   public int level;
   public boolean generated;
   private ArrayList partitions;
   private int loopCount;
   private int tries;
   private int maxTries;

   private DungeonConfig settings;
   private DungeonData.DungeonInstance grid;
   private DungeonData.DungenOptions settings2;

   private int dungeonId;

   private DungeonData.Cell[] cells;
   private int gridWidth;
   private int gridHeight;
   private int offsetX;
   private int offsetY;
   private int roomTarget;
   private short[] roomAt; // room index per cell, -1 if none
   private int roomCounter;
   private Room entryRoom;
   private Room exitRoom;
   private Room bossRoom;
   private Util.Point entryPoint;
   private boolean entryPlaced;
   private boolean exitPlaced;
   private DungeonData.Area entryArea;
   private DungeonData.Area exitArea;
   private boolean failed;
   private Room activeRegion;
   final int borderSize;

   private Util.Random2 rng;
   private Util.Random2 altRng;
   private ArrayList rooms;
   private ArrayList pendingRegions;
	public int genCount;
	public int genValue;
	public boolean genFlag;
	private ArrayList monsterTypes;
	private int extraCount;
	private int extraLevel;
	private int extraLimit;
	private DungeonConfig config;
	private DungeonData.Level levelData;
	private DungeonData.LevelParams params;
	private DungeonData.Tile[] tiles;
	private int width;
	private int height;
	private int fieldWidth;
	private int fieldHeight;
	private short[] roomIds;
	private Room guardRoom;
	private Util.Point specialPos;
	private boolean horizontal;
	private boolean atOrigin;
	private DungeonData.MapObject entranceMarker;
	private boolean extraBoss;
	private Util.Rnd rnd;
    private static final RoomTemplate[] ROOM_TEMPLATES;
    private static final Blueprint FIRST_BLUEPRINT;
    private static final Blueprint SECOND_BLUEPRINT;
    private static final Blueprint THIRD_BLUEPRINT;
    private static final Blueprint FOURTH_BLUEPRINT;
    private static final Blueprint[] BLUEPRINT_GROUP;
    private static final Blueprint[] BLUEPRINT_POOL;
    public int leverCount;
    public int nonoFloorCount;
    public int ladderCount;
    public boolean quiet;
    private ArrayList spawnTypes;
    private int spawnWeightTotal;
    private int spawnQuota;
    private int spawnedCount;
    private int counter;
    private int limit;
    private int margin;
    private short[] cellRoom;
    private int mainRoomCount;
    private Room selectedRoom;
    private DungeonData.MapObject selectedObject;
    private boolean gateRequired;
    private Room nonoEntryRoom;
    private Util.Random2 random;
    private Util.Random2 decorRandom;
    private ArrayList preferredRooms;
	private int bossCount;
	private int attempts;
  private int area;
  private int areaWidth;
  private int rows;
	private short[] tileRoomIds;
	private boolean done;
    public int specialRoomCount;
    public int ruinCount;
    private DungeonData.DungeonInstance instance;
    private DungeonData.DungenOptions options;
    private int difficulty;
    private int roomCount;
    private Room startRoom;
    private Util.Point startPoint;
    private boolean exitOnSide;
    private boolean startOnFlipped;
    private DungeonData.Marker exitMarker;
    private Util.Random2 rngA;
    private Util.Random2 rngB;
    private ArrayList roomList;
    private static final Blueprint SPECIAL_TYPE;
    public int dungeonIndex;
    private Util.Point bossSpot;
    private boolean hasSecret;
    private boolean flipped;
    private DungeonData.Marker doorA;
    private DungeonData.Marker doorB;
    private int innerWidth;
    private int innerHeight;
    private boolean useAltStyle;
    private boolean useExtras;
    private Util.Random2 r3;
    private ArrayList pendingRooms;
    private static final Blueprint PRIMARY_BLUEPRINT;
    private static final Blueprint SECONDARY_BLUEPRINT;
    private static final Blueprint ALT_BLUEPRINT;
    private static final Blueprint ALT_OPEN_BLUEPRINT;
    public int corridorCount;
    public int doorCount;
    public int deadEndCount;
    /**
     * Value tileRoomIds holds for cells outside every room. generate2 writes it to every cell on
     * reset, and corridor carving writes it back.
     */
    private static final int NO_ROOM = -1;
    private int areaHeight;
    private Util.Point tmpPoint;
    private boolean secretPlaced;

   /**
    * Sets only the border size, the two random streams and the two lists. generate2 reseeds the
    * streams and clears the room and region lists at the start of each run.
    */
   public Dungen() {
      borderSize = 3;
      rng = new Util.Random2();
      altRng = new Util.Random2();
      rooms = new ArrayList<>();
      pendingRegions = new ArrayList<>();
   }

   /**
    * True only for a passable cell inside a room whose isMarked reports true; a cell with room
    * index -1 is never counted.
    */
   private boolean isMarkedRoomCell(int index) {
      if (cells[index].isPassable()) {
         short room = roomAt[index];
         if (room != -1 && ((Room) rooms.get(room)).isMarked()) {
            return true;
         }
      }
      return false;
   }

   /**
    * When the cell dy rows away or the cell dx columns away is open, sets the corner cell and its
    * neighbours on the opposite sides to type 1, subtype 0. For dx = 1, dy = 1 it tests (x, y+1)
    * and (x+1, y) and writes (x, y), (x-1, y) and (x, y-1).
    */
   private void fillCorner(int x, int y, int dx, int dy) {
      if (cells[(y + dy) * gridWidth + x].isOpen() || cells[gridWidth * y + x + dx].isOpen()) {
         cells[gridWidth * y + x].set((byte) 1, (byte) 0);
         cells[gridWidth * y + x - dx].set((byte) 1, (byte) 0);
         cells[(y - dy) * gridWidth + x].set((byte) 1, (byte) 0);
      }
   }

   private void addPendingRegion(Room room) {
      // Rooms of template 11 are skipped without error.
      if (room.tileType == 11) {
         return;
      }
      // activeRegion counts as already queued, so a room can never be in play twice. A duplicate
      // aborts with a RuntimeException.
      if (room == activeRegion || pendingRegions.contains(room)) {
         throw new RuntimeException("wlr already added");
      }
      pendingRegions.add(room);
   }

   // Counts doors next to the room and may turn the wall cell at (x, y) into a new door.
   private void tryPlaceDoor(Room room, int x, int y, boolean horizontal, boolean checkNeighbours) {
      int index = gridWidth * y + x;
      DungeonData.Cell cell = cells[index];
      // A cell that is not a wall is only counted. Type 3 counts as an existing door and becomes
      // the room's recorded door; type 1 with subtype 2, 11 or 8 counts as a candidate only.
      if (!cell.isWall()) {
         byte type = cell.type;
         if (type == 3) {
            room.doorCandidates++;
            room.doorCount++;
            room.doorX = x;
            room.doorY = y;
         } else if (type == 1) {
            byte subtype = cell.subtype;
            if (subtype == 2 || subtype == 11 || subtype == 8) {
               room.doorCandidates++;
            }
         }
         return;
      }
      // With checkNeighbours the orientation is recomputed: horizontal when the cell left or right
      // is floor of this room, otherwise the cell above or below must be. A wall cell touching the
      // room only diagonally returns without being counted.
      if (checkNeighbours) {
         if (!cells[index - 1].isFloor() || roomAt[index - 1] != room.index) {
            if (!cells[index + 1].isFloor() || roomAt[index + 1] != room.index) {
               horizontal = false;
            } else {
               horizontal = true;
            }
         } else {
            horizontal = true;
         }
         if (!horizontal && (!cells[index - gridWidth].isFloor() || roomAt[index - gridWidth] != room.index)
               && (!cells[index + gridWidth].isFloor() || roomAt[index + gridWidth] != room.index)) {
            return;
         }
      }
      room.doorCandidates++;
      // A new door needs no type-3 cell directly beside it. Unless looseLayout is set, it also
      // needs none two cells away (along the row when horizontal, along the column otherwise) and
      // none on the four diagonals, so strict layouts never get doors side by side or corner to
      // corner.
      if (cells[index - 1].type != 3 && cells[index + 1].type != 3) {
         int w = gridWidth;
         if (cells[index - w].type != 3 && cells[index + w].type != 3 && (settings2.looseLayout || (horizontal
               ? (x < 2 || cells[index - 2].type != 3) && (x >= w - 2 || cells[index + 2].type != 3)
               : (y < 2 || cells[index - w * 2].type != 3) && (y >= gridHeight - 2 || cells[w * 2 + index].type != 3))
               && cells[index - w - 1].type != 3 && cells[index - w + 1].type != 3
               && cells[index + w - 1].type != 3 && cells[index + w + 1].type != 3)) {
            room.doorCount++;
            room.doorX = x;
            room.doorY = y;
            cell.setType((byte) 3);
            // Decoration rolls. In loose layouts, a door not touching an open room gets subtype 3
            // and object 28 on a 10% roll. Otherwise a roll below 25 gives subtype 1 and object
            // 27, and in strict layouts a roll of 25 to 39 adds object 28. A loose door next to an
            // open room can therefore only get the 25% case.
            if (!room.undecorated) {
               boolean touches = settings2.looseLayout && touchesOpenRoom(x, y);
               if (settings2.looseLayout && !touches) {
                  if (rng.nextInt(100) < 10) {
                     cell.subtype = 3;
                     grid.addObject(28, x, y, false);
                  }
                  return;
               }
               int roll = rng.nextInt(100);
               if (roll < 25) {
                  cell.subtype = 1;
                  grid.addObject(27, x, y, false);
                  return;
               }
               if (!settings2.looseLayout && roll < 40) {
                  grid.addObject(28, x, y, false);
                  return;
               }
            }
            return;
         }
      }
      // A rejected wall cell stays a wall but has already been counted as a candidate. In strict
      // layouts its subtype gets bit 0x10.
      if (!settings2.looseLayout) {
         cell.subtype |= 0x10;
      }
   }

   /**
    * Turns the cell into type 7 only when it belongs to the room, canPlaceExit accepts it with the
    * floor and strict checks, and isPlaceable accepts it as a single-cell footprint.
    */
   private void tryPlaceFeature(Room room, int x, int y, boolean flag) {
      int index = gridWidth * y + x;
      if (roomAt[index] == room.index && canPlaceExit(x, y, true, true) && isPlaceable(x, y, null, false)) {
         cells[index].setType((byte) 7);
      }
   }

   /**
    * Shapes the room with kind 0.
    */
   private void carveRoomFrom(Room room, int x) {
      // x is passed on as the shape and the room is never split. Shapes 6 to 9 use the split copy,
      // so they cannot be applied through this method.
      shapeRoom(room, x, 0, false);
   }

   /**
    * Passes y as the kind and never splits, so the same shape restriction as carveRoomFrom
    * applies.
    */
   private void carveRoomAt(Room room, int x, int y) {
      shapeRoom(room, x, y, false);
   }

	/**
	 * fatal only decides reporting. generate logs every instance, reports fatal ones through UApp,
	 * and retries with a new seed in both cases.
	 */
	public static class GenStuckException extends Exception {
        boolean fatal;

        GenStuckException(boolean isFatal, String message) {
            super(message);
            this.fatal = isFatal;
        }
    }

	// Applies the shape to the room; when split is set the room is divided and a second room is added.
	private void shapeRoom(Room room, int shape, int kind, boolean split) {
		room.shape = shape;
		room.kind = kind;
		Room half;
		// Splitting appends a second Room over the same rectangle, indexed at the end of the list.
		// Both rooms are flagged divided, and the copy takes shape, kind and restricted. Shapes 6
		// to 9 dereference this copy, so they require split, which addFeatures always passes with
		// them.
		if (split) {
			half = new Room(room.x, room.y, room.width, room.height, rooms.size());
			rooms.add(half);
			half.divided = true;
			room.divided = true;
			half.shape = shape;
			half.kind = kind;
			half.restricted = room.restricted;
		} else {
			half = null;
		}
		int wallVariant = 0;
		if (shape == 1) {
			// pillars in the four corners
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					// Corner cells are at offsets 0 and width-1 (cx) and 0 and height-1 (cy). A
					// 7x5 room at (10, 4) gets type 2 at (10,4), (16,4), (10,8) and (16,8).
					tiles[(room.y + (room.height - 1) * cy) * width + room.x + (room.width - 1) * cx].setType((byte) 2);
				}
			}
		} else if (shape == 19) {
			// rounded corners: the outer corner tile is removed, its neighbours become walls
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							// Each corner is a 2x2 block. The outermost cell (cy == dy and cx ==
							// dx) is cleared and loses its room, the two cells sharing its row or
							// column become type 2, and the inner cell stays floor.
							int index = (room.y + dy + (room.height - 2) * cy) * width + room.x + dx + (room.width - 2) * cx;
							if (cy == dy || cx == dx) {
								if (cy == dy && cx == dx) {
									tiles[index].setType((byte) 0);
									roomIds[index] = -1;
								} else {
									tiles[index].setType((byte) 2);
								}
							}
						}
					}
				}
			}
		} else if (shape == 2) {
			// cut 2x2 blocks off the four corners
			for (int cy = 0; cy < 2; cy++) {
				for (int cx = 0; cx < 2; cx++) {
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							// Blocks start at offsets 0 and width-2 horizontally and at 0 and
							// height-2 vertically. Cleared cells also lose their room index, so
							// later passes treat them as outside the room.
							int index = (room.y + dy + (room.height - 2) * cy) * width + room.x + dx + (room.width - 2) * cx;
							tiles[index].setType((byte) 0);
							roomIds[index] = -1;
						}
					}
				}
			}
		} else if (shape == 3) {
			// cut 2x4 blocks off the top of both sides
			for (int side = 0; side < 2; side++) {
				for (int dy = 0; dy < 4; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						// Clears columns 0-1 and width-2..width-1 in the first four rows. A 9x9
						// room keeps a 5-wide stem in those rows and full width from row 4 on.
						int index = (room.y + dy) * width + room.x + dx + (room.width - 2) * side;
						tiles[index].setType((byte) 0);
						roomIds[index] = -1;
					}
				}
			}
		} else if (Util.isOneOf(shape, 6, 8, 7, 9)) {
			// a three tiles thick wall through the middle; shapes 8 and 9 leave a passage in it
			if (params.forest && Util.isOneOf(shape, 8, 9)) {
				room.center = new Util.Point(room.x + room.width / 2, room.y + room.height / 2);
			}
			// The wall variant is 4 in forests, 3 in natural levels and 0 otherwise. The passage
			// cell uses 11 in natural levels and 2 otherwise.
			DungeonData.LevelParams levelParams = params;
			if (levelParams.forest) {
				wallVariant = 4;
			} else if (levelParams.natural) {
				wallVariant = 3;
			}
			int passVariant;
			if (levelParams.natural) {
				passVariant = 11;
			} else {
				passVariant = 2;
			}
			if (Util.isOneOf(shape, 6, 8)) {
				// Vertical wall in columns halfWidth-1 to halfWidth+1; the room keeps the left
				// part and the copy the right part. For width 11: halfWidth 5, wall at x+4..x+6,
				// room.width becomes 4, copy.width becomes 11-5-2 = 4, and copy.x moves by 11-4 =
				// 7 to x+7. Shape 8 leaves the middle row of the wall as floor.
				int halfWidth = room.width / 2;
				int y = room.y;
				int midY = room.height / 2 + y;
				for (; y < room.y + room.height; y++) {
					for (int x = room.x + halfWidth - 1; x < room.x + halfWidth + 2; x++) {
						if (shape == 8 && y == midY) {
							tiles[width * y + x].set((byte) 1, (byte) passVariant);
						} else {
							tiles[width * y + x].set((byte) 4, (byte) wallVariant);
						}
					}
				}
				int oldWidth = half.width;
				room.width = halfWidth - 1;
				int newWidth = half.width = oldWidth - halfWidth - 2;
				half.x += oldWidth - newWidth;
			} else {
				// Same split across the height. The wall takes rows halfHeight-1 to halfHeight+1,
				// the room keeps the rows with lower y and the copy the rest, and shape 9 opens
				// the wall at the middle column.
				int halfHeight = room.height / 2;
				int midX = room.x + room.width / 2;
				for (int y = room.y + halfHeight - 1; y < room.y + halfHeight + 2; y++) {
					for (int x = room.x; x < room.x + room.width; x++) {
						if (shape == 9 && x == midX) {
							tiles[width * y + x].set((byte) 1, (byte) passVariant);
						} else {
							tiles[width * y + x].set((byte) 4, (byte) wallVariant);
						}
					}
				}
				int oldHeight = half.height;
				room.height = halfHeight - 1;
				int newHeight = half.height = oldHeight - halfHeight - 2;
				half.y += oldHeight - newHeight;
			}
		} else if (shape >= 15 && shape <= 18) {
			// cut one quarter off the room, the shape selects the corner
			int roomWidth = room.width;
			// Each cut side is half the room side, rounded up to even: for a 9x7 room cutWidth is
			// 4 and cutHeight goes from 3 to 4. Shapes 16 and 18 move the cut to the far x end, 17
			// and 18 to the far y end. On that room shape 18 clears x+5..x+8, y+3..y+6, and shape
			// 15 clears x..x+3, y..y+3.
			int cutWidth = roomWidth / 2;
			int roomHeight = room.height;
			int cutHeight = roomHeight / 2;
			if ((cutWidth & 1) == 1) {
				cutWidth++;
			}
			if ((cutHeight & 1) == 1) {
				cutHeight++;
			}
			int offsetX = shape != 16 && shape != 18 ? 0 : roomWidth - cutWidth;
			int offsetY = shape != 17 && shape != 18 ? 0 : roomHeight - cutHeight;
			for (int dy = 0; dy < cutHeight; dy++) {
				for (int dx = 0; dx < cutWidth; dx++) {
					int index = (room.y + offsetY + dy) * width + room.x + offsetX + dx;
					tiles[index].setType((byte) 0);
					roomIds[index] = -1;
				}
			}
		}
		// The copy is initialised only after both rectangles are final, so initRoom sees the
		// reduced size.
		if (half != null) {
			initRoom(half);
		}
	}

	// weighted pick: roll is below the sum of all weights
	private DungeonData.MonsterType pickMonsterType(int roll) {
		// With weights 5 and 3, a roll of 6 passes the first type (6 >= 5), drops to 1 and returns
		// the second. A roll of 8 or more runs off the end and returns null.
		for (int k = 0; k < monsterTypes.size(); k++) {
			DungeonData.MonsterType type = (DungeonData.MonsterType) monsterTypes.get(k);
			int weight = type.weight;
			if (roll < weight) {
				return type;
			}
			roll -= weight;
		}
		return null;
	}

	/**
	 * Places between featureMin and featureMax objects (or between the large bounds), using object
	 * 15 for small and 55 for large, with at most one per room. Rooms are drawn at random
	 * rooms.size() * 2 times, so fewer may be placed. Entry rooms, rooms flagged noFeatures or
	 * already holding a feature, and kind-12 rooms are skipped.
	 */
	private void placeFeatures(boolean large) {
		DungeonData.LevelParams levelParams = params;
		int min = large ? levelParams.largeFeatureMin : levelParams.featureMin;
		DungeonData.LevelParams levelParams2 = params;
		int max;
		if (large) {
			max = levelParams2.largeFeatureMax;
		} else {
			max = levelParams2.featureMax;
		}
		if (max <= 0) {
			return;
		}
		int count = rnd.between(min, max);
		if (count <= 0) {
			return;
		}
		int objectId = large ? 55 : 15;
		int attempts = rooms.size() * 2;
		int placed = 0;
		for (int attempt = 0; attempt < attempts; attempt++) {
			int index = rnd.next(rooms.size());
			Room room = (Room) rooms.get(index);
			if (!room.isEntry && !room.noFeatures && !room.hasFeature && room.kind != 12
					&& placeObjectInRoom(room, objectId, 0, false, true, true, null, false, false) != null) {
				room.hasFeature = true;
				if (++placed >= count) {
					return;
				}
			}
		}
	}

	/**
	 * Order: main boss with its drop, then the quest-25 event boss or a companion, then minions,
	 * then the guard boss. The method returns right after placing the guard, so monster 417 for
	 * extraBoss is only added when no guard was placed. No space for the boss in the boss room,
	 * for the event boss or for the guard is fatal.
	 */
	private void placeBosses(Guild.Quest quest) throws GenStuckException {
		int bossId = params.bossId;
		int maluItem = 113;
		if (bossId != 0) {
			Room room;
			DungeonData.Monster boss;
			// With an edge entry and a chosen boss room, the boss must fit into that room and gets
			// mode 1101. Otherwise placeMonster picks the spot and the room is read back from the
			// boss's cell.
			if (config.edgeEntry && (room = this.bossRoom) != null) {
				boss = placeMonsterInRoom(room, bossId);
				if (boss == null) {
					throw new GenStuckException(true, "no space for boss");
				}
				room.hasBoss = true;
				boss.mode = 1101;
			} else {
				boss = placeMonster(bossId);
				Util.Point pos = boss.pos;
				room = (Room) rooms.get(roomIds[pos.y * width + pos.x]);
			}
			int dropItem;
			// Drop 113 in forests until this forest's malu is found, 142 elsewhere until this
			// level's shard is found, else 0. A drop of 0 also suppresses the companion below.
			if (params.forest) {
				if (!Guild.inst.isForestMaluFound(levelData.number, true)) {
					dropItem = 113;
				} else {
					dropItem = 0;
				}
			} else if (!Guild.inst.isDungeonShardFound(levelData.number)) {
				dropItem = 142;
			} else {
				dropItem = 0;
			}
			setupBoss(boss, true, dropItem, quest);
			DungeonData.MonsterType type = boss.getType();
			// When quest 25 is started and names this level, monster 413 must fit into the boss
			// room, which gets decor 10. Otherwise the companion is added only with a nonzero
			// drop, and a boss of type 267 sets decor 13 on an undivided room whose kind and shape
			// are not the excluded ones.
			Guild.Quest eventQuest = Guild.inst.getQuest(25);
			if (levelData.number == eventQuest.eventDungeonLvl && eventQuest.isStarted()) {
				DungeonData.Monster eventBoss = placeMonsterInRoom(room, 413);
				if (eventBoss == null) {
					throw new GenStuckException(true, "no space for boss2");
				}
				setupBoss(eventBoss, false, 0, null);
				room.decor = 10;
			} else {
				int companionId = type.companionId;
				if (companionId != 0 && dropItem != 0) {
					placeMonsterInRoom(room, companionId);
				} else if (type.id == 267 && room.decor != 8 && !room.divided && !Util.isOneOf(room.kind, 3, 2)
						&& !Util.isOneOf(room.shape, 4, 5, 13)) {
					room.decor = 13;
				}
			}
			addMinions(type, room);
		}
		int guardBossId = params.guardBossId;
		if (guardBossId != 0) {
			Room room = this.guardRoom;
			if (room != null) {
				DungeonData.Monster guard = placeMonsterInRoom(room, guardBossId);
				if (guard == null) {
					throw new GenStuckException(true, "no space for boss");
				}
				if (specialPos != null) {
					guard.mode = 1100;
				}
				room.hasBoss = true;
				// The guard drops item 113 only in forests where this level's malu is not yet
				// found; elsewhere it drops nothing.
				setupBoss(guard, false, !params.forest || Guild.inst.isForestMaluFound(levelData.number, false) ? 0 : maluItem, null);
				addMinions(guard.getType(), room);
				return;
			}
		}
		if (extraBoss) {
			DungeonData.Monster monster = placeMonster(417);
			Util.Point pos = monster.pos;
			Room room = (Room) rooms.get(roomIds[pos.y * width + pos.x]);
			addMinions(monster.getType(), room);
		}
	}

	private void surroundRoom(Room room) {
		// Shapes 0, 4, 5 and 10-13 keep a rectangular outline, so only the one-cell ring is
		// visited, with the horizontal flag set on the left and right columns. All other shapes
		// visit the whole box one cell larger, clamped to 1..width-2 and 1..height-2, with the
		// last flag set.
		if (Util.isOneOf(room.shape, 0, 4, 5, 10, 11, 12, 13)) {
			// only the ring of tiles around the room
			int above = room.y - 1;
			int below = room.y + room.height;
			for (int x = room.x; x < room.x + room.width; x++) {
				processBorderTile(room, x, above, false, false);
				processBorderTile(room, x, below, false, false);
			}
			int left = room.x - 1;
			int right = room.x + room.width;
			for (int y = room.y; y < room.y + room.height; y++) {
				processBorderTile(room, left, y, true, false);
				processBorderTile(room, right, y, true, false);
			}
			return;
		}
		int maxY = Math.min(room.y + room.height, height - 2);
		int maxX = Math.min(room.x + room.width, width - 2);
		for (int y = Math.max(room.y - 1, 1); y <= maxY; y++) {
			for (int x = Math.max(room.x - 1, 1); x <= maxX; x++) {
				processBorderTile(room, x, y, false, true);
			}
		}
	}

	// exit in the top or right wall of the room
	private void placeExit(Room room) throws GenStuckException {
		// tries counts from 15 down to 0, so up to 16 positions are tested. offset is drawn from 1
		// to side-2, which keeps the cells on both sides of the chosen wall cell within the room's
		// span.
		int side = 0;
		int x = 0;
		int y = 0;
		int tries = 15;
		int step;
		while (true) {
			step = 1;
			if (tries < 0) {
				break;
			}
			side = rnd.next(2);
			int offset = rnd.next((side == 0 ? room.width : room.height) - 2) + 1;
			// Top wall: the wall cell and both its neighbours must be type 2, the three cells
			// below must be floor with no objects, and the three cells above must be empty (type
			// 0) unless the wall lies in row 0.
			if (side == 0) {
				x = offset + room.x;
				y = room.y - 1;
				if (tiles[y * width + x].type == 2 && tiles[y * width + x - 1].type == 2 && tiles[y * width + x + 1].type == 2) {
					int insideY = y + 1;
					if (tiles[width * insideY + x].isFloor() && tiles[width * insideY + x - 1].isFloor()
							&& tiles[width * insideY + x + 1].isFloor()) {
						DungeonData.MapObject[] objects = levelData.objects;
						if (objects[insideY * width + x] == null && objects[insideY * width + x - 1] == null
								&& objects[insideY * width + x + 1] == null) {
							if (y == 0) {
								break;
							}
							int outsideY = y - 1;
							if (tiles[outsideY * width + x].type == 0 && tiles[outsideY * width + x - 1].type == 0
									&& tiles[outsideY * width + x + 1].type == 0) {
								break;
							}
						}
					}
				}
			} else {
				// Right wall: three type-2 cells in a column, three floor cells just inside with
				// no objects, and three empty cells outside unless the wall is the last column.
				x = room.x + room.width;
				y = offset + room.y;
				if (tiles[y * width + x].type == 2) {
					int upY = y - 1;
					if (tiles[upY * width + x].type == 2) {
						int downY = y + 1;
						if (tiles[downY * width + x].type == 2 && tiles[width * y + x - 1].isFloor() && tiles[width * upY + x - 1].isFloor()
								&& tiles[width * downY + x - 1].isFloor()) {
							DungeonData.MapObject[] objects = levelData.objects;
							if (objects[y * width + x - 1] == null && objects[upY * width + x - 1] == null
									&& objects[downY * width + x - 1] == null) {
								if (x == width - 1) {
									break;
								}
								if (tiles[y * width + x + 1].type == 0 && tiles[upY * width + x + 1].type == 0
										&& tiles[downY * width + x + 1].type == 0) {
									break;
								}
							}
						}
					}
				}
			}
			tries--;
		}
		if (tries < 0) {
			throw new GenStuckException(true, "no place for exit");
		}
		// The exit becomes type 5, subtype 3. step selects its two wall neighbours along the wall
		// (left and right for the top wall, above and below for the right wall), and both get
		// subtype 12.
		room.hasExit = true;
		int index = y * width + x;
		tiles[index].set((byte) 5, (byte) 3);
		if (side != 0) {
			step = width;
		}
		tiles[index - step].set((byte) 2, (byte) 12);
		tiles[index + step].set((byte) 2, (byte) 12);
	}

	private void placeEntry() throws GenStuckException {
		int x;
		int y;
		if (config.edgeEntry) {
			// entry on the border of the field, one of three edges
			int edge = rnd.next(3);
			x = 0;
			y = 0;
			// Starting from a random edge, up to three edges are tried in turn (edge = (edge + 1)
			// % 3), with 60 positions each; the first accepted room ends the search.
			search: for (int pass = 0; pass < 3; pass++) {
				int dx = -1;
				int dy;
				// With horizontal set, edge 0 is the end column walked inward (from fieldWidth-1,
				// or from 0 with step +1 when atOrigin), edge 1 is row 0 walked toward +y, and
				// edge 2 is the last row walked toward -y. Without horizontal the axes swap. On
				// edges 1 and 2 the run starts edgeSpan + 6 cells from the far end unless
				// atOrigin.
				if (edge == 0) {
					if (atOrigin) {
						dx = 1;
					}
					dy = 0;
				} else if (edge == 1) {
					dx = 0;
					dy = 1;
				} else {
					dx = 0;
					if (edge == 2) {
						dy = -1;
					} else {
						dy = 0;
					}
				}
				boolean horizontal = this.horizontal;
				if (!horizontal) {
					int swap = dy;
					dy = dx;
					dx = swap;
				}
				int startX;
				int startY;
				if (edge == 0) {
					if (!atOrigin) {
						if (!horizontal) {
							startY = fieldHeight - 1;
							startX = 0;
						} else {
							startX = fieldWidth - 1;
							startY = 0;
						}
					} else {
						startX = 0;
						startY = 0;
					}
				} else {
					if (!atOrigin) {
						int margin = config.edgeSpan + 6;
						if (!horizontal) {
							startY = fieldHeight - margin;
							startX = 0;
						} else {
							startX = fieldWidth - margin;
							startY = 0;
						}
					} else {
						startX = 0;
						startY = 0;
					}
					if (edge == 2) {
						if (horizontal) {
							startY = fieldHeight - 1;
						} else {
							startX = fieldWidth - 1;
						}
					}
				}
				// The spacing handed to canPlaceEntryAt is a third of the axis length on edge 0
				// and half of it on the other edges.
				int spacing = (dx != 0 ? fieldWidth : fieldHeight) / (edge == 0 ? 3 : 2);
				Util.Point point = new Util.Point();
				for (int attempt = 0; attempt < 60; attempt++) {
					int offset;
					if (edge == 0) {
						int range;
						if (this.horizontal) {
							range = fieldHeight;
						} else {
							range = fieldWidth;
						}
						// Edge-0 positions run from 3 to length-4, because range is length-6 and 3
						// is added below. Other edges use positions 3 to edgeSpan+2 from their
						// start.
						range -= 6;
						offset = rnd.next(range);
					} else {
						offset = rnd.next(config.edgeSpan);
					}
					int position = offset + 3;
					point.x = startX;
					point.y = startY;
					if (dx == 0) {
						point.x = position + startX;
					} else {
						point.y = position + startY;
					}
					if (canPlaceEntryAt(point, dx, dy, spacing)) {
						x = point.x;
						y = point.y;
						int insideY = y + dy;
						int insideIndex = width * insideY + x + dx;
						if (canConnect(y * width + x, insideIndex, dx)) {
							Room room = (Room) rooms.get(roomIds[insideIndex]);
							// The size rule is shared with the other branch: attempts 0-14 need
							// area <= 25, attempts 15-24 need area <= 35, and from attempt 25 any
							// size passes. A 7x5 room (35) is first accepted at attempt 15.
							if (!room.restricted && room.kind != 16 && !room.divided
									&& (attempt < 15 ? room.width * room.height <= 25 : attempt >= 25 || room.width * room.height <= 35)) {
								entryRoom = room;
								DungeonData.MapObject entrance = levelData.entrance;
								Util.Point entrancePos = entrance.pos;
								int insideX = x + dx;
								entrancePos.x = insideX;
								entrancePos.y = insideY;
								entrance.setDirection(dx, dy);
								// Object type 52 is placed one cell beside the entrance (y-1 when
								// the entrance faces along x, x+1 otherwise) and flagged sideways
								// when it faces along x.
								DungeonData.MapObject marker = new DungeonData.MapObject((DungeonData.MapObjectType) DungeonData.OBJECT_TYPES.get(52));
								entranceMarker = marker;
								Util.Point markerPos = marker.pos;
								markerPos.x = insideX;
								markerPos.y = insideY;
								if (dx != 0) {
									markerPos.y = insideY - 1;
								} else {
									markerPos.x = insideX + 1;
								}
								marker.sideways = dy == 0;
								break search;
							}
						}
					}
				}
				edge++;
				edge %= 3;
			}
		} else {
			// entry in the top or right wall of a small room
			x = 0;
			y = 0;
			search: for (int attempt = 0; attempt < 60; attempt++) {
				int index = rnd.next(rooms.size());
				Room room = (Room) rooms.get(index);
				// Draws a random undivided room that passes the same size rule, then tests up to
				// 16 spots on its top or right wall.
				if (!room.divided && (attempt < 15 ? room.width * room.height <= 25 : attempt >= 25 || room.width * room.height <= 35)) {
					int tries = 15;
					while (true) {
						if (tries >= 0) {
							int side = rnd.next(2);
							int offset = rnd.next((side == 0 ? room.width : room.height) - 2) + 1;
							int roomX = room.x;
							y = room.y;
							// Right wall: three type-2 cells in a column and floor just inside,
							// plus type 0 or 2 outside unless the wall is the last column. The
							// entrance stands on the inside cell.
							if (side != 0) {
								x = roomX + room.width;
								y += offset;
								if (tiles[y * width + x].type != 2) {
									tries--;
									continue;
								}
								int upY = y - 1;
								if (tiles[upY * width + x].type != 2) {
									tries--;
									continue;
								}
								int downY = y + 1;
								if (tiles[downY * width + x].type != 2 || !tiles[width * y + x - 1].isFloor()) {
									tries--;
									continue;
								}
								if (x != width - 1 && (!Util.isOneOf(tiles[width * y + x + 1].type, 0, 2)
										|| !Util.isOneOf(tiles[upY * width + x + 1].type, 0, 2)
										|| !Util.isOneOf(tiles[downY * width + x + 1].type, 0, 2))) {
									tries--;
									continue;
								}
								DungeonData.MapObject entrance = levelData.entrance;
								Util.Point entrancePos = entrance.pos;
								entrancePos.x = x - 1;
								entrancePos.y = y;
								entrance.sideways = true;
							} else {
								// Top wall: three type-2 cells in a row and floor below the middle
								// one, plus type 0 or 2 above unless the wall is in row 0.
								x = roomX + offset;
								y--;
								if (tiles[y * width + x].type != 2 || tiles[y * width + x - 1].type != 2 || tiles[y * width + x + 1].type != 2) {
									tries--;
									continue;
								}
								int insideY = y + 1;
								if (!tiles[width * insideY + x].isFloor()) {
									tries--;
									continue;
								}
								if (y != 0) {
									int outsideY = y - 1;
									if (!Util.isOneOf(tiles[width * outsideY + x].type, 0, 2) || !Util.isOneOf(tiles[width * outsideY + x - 1].type, 0, 2)
											|| !Util.isOneOf(tiles[outsideY * width + x + 1].type, 0, 2)) {
										tries--;
										continue;
									}
								}
								DungeonData.MapObject entrance = levelData.entrance;
								Util.Point entrancePos = entrance.pos;
								entrancePos.x = x;
								entrancePos.y = insideY;
								entrance.sideways = false;
							}
						}
						if (tries < 0) {
							break;
						}
						entryRoom = room;
						break search;
					}
				}
			}
		}
		// entryRoom is null only when every attempt failed, which is fatal. The chosen wall cell
		// becomes type 5 with subtype 1 for edge entries and 0 otherwise.
		Room entry = entryRoom;
		if (entry == null) {
			throw new GenStuckException(true, "no space for entry");
		}
		entry.isEntry = true;
		tiles[y * width + x].set((byte) 5, config.edgeEntry ? (byte) 1 : (byte) 0);
	}

    /**
     * Runs only when the level has drops. Takes the first room in list order that has a last door
     * and a neighbour that is at least 9x9, not excluded, special or reserved, of a plain shape
     * (or shape 1 with a side of 11 or more), and reachable through findDoorPoint. That door gets
     * object 35 and the room style 9; the neighbour gets content 12, style 11 and a floor block.
     * At most one pair is set up per call.
     */
    private void placeCenterRoom() {
        this.nonoFloorCount = 0;
        if (this.settings.drops == null) {
            return;
        }
        Util.Point doorPoint = new Util.Point();
        label172:
        for (Room room : (ArrayList<Room>) this.rooms) {
            if (room.hasLastDoor(true)) {
                TreeSet neighbours = (TreeSet) this.graph.adjacency.get(room.index);
                Integer neighbourId;
                Room neighbour;
                Iterator iterator = neighbours.iterator();
                while (true) {
                    int neighbourIndex;
                    do {
                        if (!iterator.hasNext()) {
                            continue label172;
                        }

                        neighbourId = (Integer) iterator.next();
                        neighbourIndex = neighbourId;
                        neighbour = (Room) this.rooms.get(neighbourIndex);
                    } while (neighbour.excluded);

                    if (!neighbour.special && !neighbour.reserved && neighbour.width >= 9 && neighbour.height >= 9 && (Util.isOneOf(neighbour.shape, 0, 4, 5, 10, 11, 12, 13, 14) || neighbour.shape == 1 && (neighbour.width >= 11 || neighbour.height >= 11)) && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, false, doorPoint, false)) {
                        int doorCell = doorPoint.y * this.width + doorPoint.x;
                        if (this.cells[doorCell].type != 3) {
                            throw new RuntimeException("invalid last door");
                        }

                        DungeonData.MapObject existing = this.levelData.objects[doorCell];
                        if (existing != null) {
                            this.levelData.removeObject(existing);
                        }

                        this.levelData.addObject(35, doorPoint.x, doorPoint.y, false);
                        room.doorUsed = true;
                        room.style = 9;
                        this.nonoEntryRoom = room;
                        ++this.nonoFloorCount;
                        // The floor style is drawn only when a pair is found. placeItems tries
                        // nonoEntryRoom first, and content 12 keeps items, levers, ladders and
                        // keys out of the neighbour.
                        this.levelData.floorStyle = this.random.nextInt(DungeonData.FLOOR_STYLES.length);
                        if (!Util.isEither(neighbour.shape, 0, 1)) {
                            neighbour.shape = 0;
                        }

                        neighbour.content = 12;
                        neighbour.style = 11;
                        // 9x9 floor area centred in the neighbouring room
                        int offsetX = (neighbour.width - 9) / 2;
                        // Centring example: a 13x11 neighbour gets offsets 2 and 1, so the block
                        // covers x+2..x+10 and y+1..y+9.
                        int offsetY = (neighbour.height - 9) / 2;

                        for (int row = neighbour.y + offsetY; row < neighbour.y + offsetY + 9; ++row) {
                            for (int col = neighbour.x + offsetX; col < neighbour.x + offsetX + 9; ++col) {
                                this.cells[this.width * row + col].set((byte) 1, (byte) 12);
                            }
                        }

                        if (!this.quiet) {
                            Logger.log("floor nono");
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the list of object types, finds rooms for them, then hands drops to type-21 objects.
     * With mixedLoot the list holds one 21 per drop, followed by the drawn relic (55), container
     * (15) and chest (21) counts, and amount is the list length. Otherwise only the chest count is
     * drawn and every object is type 21.
     */
    private void placeItems() {
        ArrayList types = null;
        int amount;
        int index;
        if (this.settings.mixedLoot) {
            types = new ArrayList();
            amount = 0;
            if (this.settings.drops != null) {
                for (amount = 0; amount < this.settings.drops.length; ++amount) {
                    types.add(21);
                }
            }

            if (this.settings.maxRelics > 0) {
                amount = this.random.nextRange(this.settings.minRelics, this.settings.maxRelics);

                for (index = 0; index < amount; ++index) {
                    types.add(55);
                }
            }

            if (this.settings.maxContainers > 0) {
                amount = this.random.nextRange(this.settings.minContainers, this.settings.maxContainers);

                for (index = 0; index < amount; ++index) {
                    types.add(15);
                }
            }

            if (this.settings.maxChests > 0) {
                amount = this.random.nextRange(this.settings.minChests, this.settings.maxChests);

                for (index = 0; index < amount; ++index) {
                    types.add(21);
                }
            }

            amount = types.size();
        } else {
            amount = this.settings.maxChests > 0 ? this.random.nextRange(this.settings.minChests, this.settings.maxChests) : 0;
        }

        if (amount > 0) {
            ArrayList chests = new ArrayList();
            // Up to rooms.size() * 15 attempts. Attempt 0 uses nonoEntryRoom if set, then the
            // preferred rooms follow in order; neither goes through the filters. Random rooms must
            // hold no chest or loot, must not be excluded or content 12, and must be dead ends
            // during the first two thirds. With 20 rooms there are 300 attempts, with dead ends
            // required before attempt 200.
            int attempts = this.rooms.size() * 15;
            int lateAttempt = attempts * 2 / 3;
            int placed = 0;
            int preferredIndex = 0;
            boolean firstInNonoRoom = false;

            for (int attempt = 0; attempt < attempts; ++attempt) {
                Room room = null;
                if (attempt == 0 && this.nonoEntryRoom != null) {
                    room = this.nonoEntryRoom;
                } else if (preferredIndex < this.preferredRooms.size()) {
                    room = (Room) this.preferredRooms.get(preferredIndex++);
                } else {
                    int roomIndex = this.random.nextInt(this.rooms.size());
                    room = (Room) this.rooms.get(roomIndex);
                    if (room.excluded || room.hasChest || room.hasLoot || room.content == 12 || attempt < lateAttempt && !room.isDeadEnd(true)) {
                        continue;
                    }
                }

                int type = 21;
                if (types != null) {
                    // types is indexed by the number already placed, so list order decides what
                    // goes out first: drop chests, then relics, containers and plain chests.
                    type = (Integer) types.get(placed);
                }

                DungeonData.MapObject object = this.placeObject(room, type, 0, false, true, true, null, false, false);
                if (object != null) {
                    if (type == 21) {
                        chests.add(object);
                        room.hasChest = true;
                        if (attempt == 0 && room == this.nonoEntryRoom) {
                            firstInNonoRoom = true;
                        }
                    } else {
                        room.hasLoot = true;
                    }

                    ++placed;
                    if (placed >= amount) {
                        break;
                    }
                }
            }

            int dropIndex;
            int chestIndex;
            if (this.settings.drops != null) {
                // Each drop that passes its chance goes into a different type-21 object, which
                // then leaves the pool. Once the pool is empty, the remaining drops are not
                // placed. A chance of 100 or more always applies.
                for (dropIndex = 0; dropIndex < this.settings.drops.length && !chests.isEmpty(); ++dropIndex) {
                    DungeonData.Drop drop = this.settings.drops[dropIndex];
                    if (drop.chance >= 100 || this.random.nextInt(100) < drop.chance) {
                        // the chest in the nono entry room gets the first drop
                        if (firstInNonoRoom) {
                            chestIndex = 0;
                            firstInNonoRoom = false;
                        } else {
                            chestIndex = this.random.nextInt(chests.size());
                        }

                        ((DungeonData.MapObject) chests.get(chestIndex)).setContent(drop.itemId);
                        chests.remove(chestIndex);
                    }
                }
            }

            // chests left without a drop lose variant 37
            for (DungeonData.MapObject chest : (ArrayList<DungeonData.MapObject>) chests) {
                if (chest.type.id == 21 && chest.variant == 37) {
                    chest.type = (DungeonData.ObjectType) DungeonData.OBJECT_TYPES.get(37);
                    chest.variant = 0;
                }
            }
        }
    }

    /**
     * Connects source and target through a ladder-type object in one room and object 40 on a wall
     * spot of the other, both given the next ladder id. Returns false with nothing added when no
     * wall spot or object spot is found.
     */
    private boolean linkRooms(Room source, Room target, Util.Point doorPoint, boolean basement) throws GenStuckException {
        // While a gate is still needed (no ladder yet) the object always goes into the source.
        // Otherwise it goes into the target when linking a basement, or on a 70% roll, and then
        // becomes object 39 on a further 25% roll, else 38.
        boolean gate = this.gateRequired && this.ladderCount == 0;
        boolean swapped = !gate && (basement || this.random.nextInt(100) < 70);
        Room objectRoom = swapped ? target : source;
        DungeonData.Spot spot = this.findDoorSpot(swapped ? source : target);
        if (spot == null) {
            return false;
        } else {
            DungeonData.MapObject ladder = this.placeObject(objectRoom, swapped && this.random.nextInt(100) < 25 ? 39 : 38, 0, false, true, true, null, false, false);
            if (ladder == null) {
                return false;
            } else {
                DungeonData.MapObject exit = this.levelData.addObject(40, spot.x, spot.y, spot.flipped);
                ladder.flipped = spot.flipped;
                int linkId = this.ladderCount + 1;
                this.ladderCount = linkId;
                exit.linkId = linkId;
                ladder.linkId = this.ladderCount;
                // With a door point, the old connection is closed. The door cell must be type 3.
                // If it differs from the source's recorded door, the corridor between them is
                // walked with clearWalls, and redundant walls in their bounding box, widened by
                // one, are removed. Both door cells then become plain walls without objects, and
                // the recorded door is reset to (0, 0).
                if (doorPoint != null) {
                    int doorCell = doorPoint.y * this.width + doorPoint.x;
                    int lastDoorCell = source.doorY * this.width + source.doorX;
                    if (this.cells[doorCell].type != 3) {
                        throw new RuntimeException("invalid last door");
                    }

                    if (lastDoorCell != doorCell) {
                        Util.Point scratch = new Util.Point();
                        this.findDoorPoint(source.doorX, source.doorY, target.index, false, scratch, true);
                        this.clearRedundantCells(Math.min(source.doorX, doorPoint.x) - 1, Math.min(source.doorY, doorPoint.y) - 1, Math.max(source.doorX, doorPoint.x) + 1, Math.max(source.doorY, doorPoint.y) + 1);
                    }

                    this.cells[doorCell].set((byte) 2, (byte) 0);

                    DungeonData.MapObject existing = this.levelData.objects[doorCell];
                    if (existing != null) {
                        this.levelData.removeObject(existing);
                    }

                    if (lastDoorCell != doorCell) {
                        this.cells[lastDoorCell].set((byte) 2, (byte) 0);
                        existing = this.levelData.objects[lastDoorCell];
                        if (existing != null) {
                            this.levelData.removeObject(existing);
                        }
                    }

                    source.doorY = 0;
                    source.doorX = 0;
                }

                // ladderTarget keeps the target out of later ladder searches in placeLadders and
                // placeBasements. The source goes to queueRegion, and with a gate linkGate also
                // handles it.
                source.ladderSource = true;
                target.ladderTarget = true;
                this.queueRegion(source);
                if (gate) {
                    this.linkGate(source);
                }

                return true;
            }
        }
    }

    /**
     * Runs from depth 4 when maxLadders is positive. Each eligible room (door unused, not special,
     * not shape 10, with a last door) tries its graph neighbours in ascending index. It skips
     * ladder targets and excluded, content-12 and shape-10 rooms, and stops at the first neighbour
     * that findDoorPoint reaches and linkRooms links. Each room gets at most one ladder, and the
     * pass stops at maxLadders.
     */
    private void placeLadders() throws GenStuckException {
        this.ladderCount = 0;
        if (this.levelData.depth >= 4 && this.config.maxLadders > 0) {
            Util.Point doorPoint = new Util.Point();
            label155:
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (!room.doorUsed && !room.special && room.shape != 10 && room.hasLastDoor(true)) {
                    TreeSet neighbours = (TreeSet) this.graph.adjacency.get(room.index);
                    Iterator iterator = neighbours.iterator();

                    while (true) {
                        Integer neighbourId;
                        int neighbourIndex;
                        Room neighbour;
                        do {
                            if (!iterator.hasNext()) {
                                continue label155;
                            }

                            neighbourId = (Integer) iterator.next();
                            neighbourIndex = neighbourId;
                            neighbour = (Room) this.rooms.get(neighbourIndex);
                        } while (neighbour.ladderTarget);

                        if (!neighbour.excluded && neighbour.content != 12 && neighbour.shape != 10 && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, false, doorPoint, false) && this.linkRooms(room, neighbour, doorPoint, false)) {
                            break;
                        }
                    }

                    if (this.ladderCount >= this.config.maxLadders) {
                        break;
                    }
                }
            }

            if (!this.quiet && this.ladderCount > 0) {
                Logger.log("ladders: " + this.ladderCount);
            }

            // A gate with no ladder is non-fatal: generate only logs it, then retries with the
            // next seed.
            if (this.gateRequired && this.ladderCount == 0) {
                throw new GenStuckException(false, "no ladder for gate (ok expected)");
            }
        }
    }

    /**
     * Rooms from index mainRoomCount on are basements. Candidates are main rooms flagged
     * ladderCandidate or with content 16. Each basement flagged ladderSource gets up to 40 random
     * candidate draws, skipping ladder targets and excluded or content-12 rooms. Fewer links than
     * basements is fatal; for example 3 basements with 2 links.
     */
    private void placeBasements() throws GenStuckException {
        this.ladderCount = 0;
        int basementCount = this.rooms.size() - this.mainRoomCount;
        if (basementCount > 0) {
            ArrayList candidates = new ArrayList();

            int index;
            Room room;
            for (index = 0; index < this.mainRoomCount; ++index) {
                room = (Room) this.rooms.get(index);
                if (room.ladderCandidate || room.content == 16) {
                    candidates.add(room);
                }
            }

            for (index = 0; index < basementCount; ++index) {
                room = (Room) this.rooms.get(this.mainRoomCount + index);
                if (room.ladderSource) {
                    int attempt = 0;

                    while (attempt < 40) {
                        Room target = (Room) candidates.get(this.random.nextInt(candidates.size()));
                        if (!target.ladderTarget && !target.excluded && target.content != 12 && this.linkRooms(room, target, null, true)) {
                            break;
                        }
                        ++attempt;
                    }
                }
            }

            if (this.ladderCount < basementCount) {
                throw new GenStuckException(true, "isolated basements");
            }
        }
    }

    /**
     * For each key, first a carrier and then a door are chosen. When no carrier is found within
     * 250 draws, the remaining keys are skipped as well. A carrier found with no lockable door
     * just leaves that key unplaced.
     */
    private void placeKeys() {
        if (this.settings.keyCount > 0) {
            int keysPlaced = 0;

            for (int keyIndex = 0; keyIndex < this.settings.keyCount; ++keyIndex) {
                DungeonData.Actor carrier = null;

                int attempt;
                for (attempt = 0; attempt < 250; ++attempt) {
                    int actorIndex = this.random.nextInt(this.levelData.actors.size());
                    DungeonData.Actor actor = (DungeonData.Actor) this.levelData.actors.get(actorIndex);
                    // Carriers are side-2 actors other than the hero that are neither boss nor
                    // unique; rank-0 actors qualify only from draw 150 on. An existing drop must
                    // be in REPLACEABLE_DROPS, and the carrier's room may not be excluded,
                    // special, door-used or lockable itself.
                    if (actor != this.levelData.hero && actor.side == 2 && !actor.getKind().boss && !actor.getKind().unique && (attempt >= 150 || actor.info.rank != 0)) {
                        int drop = actor.getDrop();
                        if (drop != 0) {
                            // an actor that already carries a drop qualifies only if that drop may be replaced
                            boolean replaceable = false;
                            for (int allowed : DungeonData.REPLACEABLE_DROPS) {
                                if (drop == allowed) {
                                    replaceable = true;
                                    break;
                                }
                            }
                            if (!replaceable) {
                                continue;
                            }
                        }

                        short roomIndex = this.cellRoom[actor.pos.y * this.width + actor.pos.x];
                        if (roomIndex != -1) {
                            Room room = (Room) this.rooms.get(roomIndex);
                            if (!room.excluded && !room.special && !room.doorUsed && !room.isLockable(true)) {
                                carrier = actor;
                                break;
                            }
                        }
                    }
                }

                if (carrier == null) {
                    break;
                }

                // Up to 200 random rooms with an unused lockable door. A door already holding
                // object 29, 33, 35 or 53 is skipped; any other object there is removed. The cell
                // then gets lock 1 and object 29, and the carrier's drop becomes 167.
                for (attempt = 0; attempt < 200; ++attempt) {
                    int roomIndex = this.random.nextInt(this.rooms.size());
                    Room room = (Room) this.rooms.get(roomIndex);
                    if (!room.doorUsed && room.isLockable(false)) {
                        int doorCell = room.doorY * this.width + room.doorX;
                        if (this.cells[doorCell].type != 3) {
                            throw new RuntimeException("invalid last door");
                        }

                        DungeonData.MapObject existing = this.levelData.objects[doorCell];
                        if (existing != null) {
                            if (Util.isAnyOf(existing.type.id, 29, 33, 35, 53)) {
                                continue;
                            }

                            this.levelData.removeObject(existing);
                        }

                        this.cells[doorCell].lock = 1;
                        this.levelData.addObject(29, room.doorX, room.doorY, false);
                        carrier.setDrop(167);
                        ++keysPlaced;
                        break;
                    }
                }
            }

            if (!this.quiet) {
                Logger.log("keys: " + keysPlaced + " / " + this.settings.keyCount);
            }
        }

    }

    /**
     * Places at most one lever per call, from depth 4. For a room with an unused last door, it
     * needs a neighbour reachable with parallelTest that has at least three links. Among that
     * neighbour's other links it needs a third room that is a dead end or has a free neighbour.
     * The lever (32) goes there, the door becomes gate 33, and both share leverCount as link id.
     */
    private void placeLevers() {
        this.leverCount = 0;
        if (this.levelData.depth >= 4) {
            Util.Point doorPoint = new Util.Point();
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (!room.doorUsed && room.hasLastDoor(true)) {
                    for (Integer neighbourId : (TreeSet<Integer>) this.graph.adjacency.get(room.index)) {
                        int neighbourIndex = neighbourId;
                        Room neighbour = (Room) this.rooms.get(neighbourIndex);
                        if (!neighbour.excluded && neighbour.content != 12 && this.findDoorPoint(room.doorX, room.doorY, neighbourIndex, true, doorPoint, false)) {
                            TreeSet others = (TreeSet) this.graph.adjacency.get(neighbourIndex);
                            if (others.size() >= 3) {
                                for (Integer otherId : (TreeSet<Integer>) others) {
                                    int otherIndex = otherId;
                                    if (otherIndex == room.index) {
                                        continue;
                                    }

                                    Room other = (Room) this.rooms.get(otherIndex);
                                    if (!other.excluded && other.content != 12 && (other.isDeadEnd(false) || this.hasFreeNeighbour(other.index, neighbour.index, room.index))) {
                                        DungeonData.MapObject lever = this.placeObject(other, 32, 0, false, true, true, null, false, false);
                                        if (lever != null) {
                                            int doorCell = doorPoint.y * this.width + doorPoint.x;
                                            if (this.cells[doorCell].type != 3) {
                                                throw new RuntimeException("invalid last door");
                                            }

                                            DungeonData.MapObject existing = this.levelData.objects[doorCell];
                                            if (existing != null) {
                                                this.levelData.removeObject(existing);
                                            }

                                            DungeonData.MapObject gate = this.levelData.addObject(33, doorPoint.x, doorPoint.y, false);
                                            room.doorUsed = true;
                                            room.style = 9;
                                            this.queueRegion(room);
                                            ++this.leverCount;
                                            lever.linkId = this.leverCount;
                                            gate.linkId = this.leverCount;
                                            if (!this.quiet) {
                                                Logger.log("lever");
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks findFreeSpot for a spot and adds a side-2 actor there, flipped on a 50% roll. Returns
     * null without touching the room when no spot exists.
     */
    private DungeonData.Actor placeItemInRoom(Room room, int type) {
        DungeonData.Spot spot = this.findFreeSpot(room, false, 0, true, true, null, false, null, false, false);
        if (spot == null) {
            return null;
        } else {
            boolean flipped = this.decorRandom.nextInt(2) == 0;
            DungeonData.Actor actor = this.levelData.addActor(type, spot.x, spot.y, flipped, 2);
            ++room.actorCount;
            return actor;
        }
    }

    /**
     * Bosses are placed first, so later filling works around them; secret rooms are placed only at
     * depth 17. A started quest whose end NPC brings three or more referrals takes a room of at
     * least 49 cells, which is then left out of fillRoom. Spawn types are those with a weight and
     * a tier range that includes the level tier.
     */
    private void populate() throws GenStuckException {
        Guild.Quest quest = Guild.inst.getQuestStartOrEndByDungeonNpc(-1, this.levelData.depth);
        this.placeBosses(quest);
        if (this.levelData.depth == 17) {
            this.placeSecretRooms();
        }

        Room npcRoom = null;
        boolean npcQuest = quest != null && quest.isStarted() && quest.endByNpcSpawnReferals != null;
        if (npcQuest && quest.endByNpcSpawnReferals.length >= 3) {
            npcRoom = this.pickRegion();
            if (npcRoom == null) {
                throw new GenStuckException(false, "no good room for npc group");
            }
        }

        this.spawnTypes = new ArrayList();
        this.spawnWeightTotal = 0;
        // For example, 30 rooms at actorPercent 20 give a quota of 6; 0 percent gives 0.
        this.spawnQuota = this.settings.actorPercent == 0 ? 0 : this.rooms.size() * this.settings.actorPercent / 100;
        this.spawnedCount = 0;
        DungeonData.ActorType[] types = DungeonData.ACTOR_TYPES;
        int typeCount = types.length;

        int index;
        for (index = 0; index < typeCount; ++index) {
            DungeonData.ActorType type = types[index];
            if (type.spawnWeight != 0 && this.levelData.stats.tier >= type.minTier && this.levelData.stats.tier <= type.maxTier) {
                this.spawnTypes.add(type);
                this.spawnWeightTotal += type.spawnWeight;
            }
        }

        if (this.spawnWeightTotal > 0) {
            for (Room room : (ArrayList<Room>) this.rooms) {
                if (room != npcRoom) {
                    this.fillRoom(room);
                }
            }
        }

        this.placeQuestNpc(quest, npcQuest, npcRoom);
    }

	
	/**
	 * Puts actors into one room. A fixed type from the room's template comes first, then a number
	 * of generic picks set by the level variant table, then optional extra copies of one picked
	 * type.
	 */
	private void fillRoom(Room room) {
		if (room.filled)
			return;
		
		RoomTemplate tt = roomTemplates[room.templateIndex];
		if (tt.done)
			return;
		
		int resources = 0;
		boolean limited = false;
		int fixedToSpawn = 0;

		// Template 0 skips the fixed part. In town mode, main rooms only get 348 (template 4 at
		// the edge). Other rooms take 287 for template 2, plus a 75% chance of monster 340 on a
		// free kind-1 corner cell, or otherwise the template's height. Outside town mode, template
		// 2 draws 248 or 251 in caves (40/60) and 216 or 215 elsewhere (60/40); other templates
		// use their height.
		if (room.templateIndex != 0) {
			if (settings2.townMode) {
				if (room.main) {
					if (room.templateIndex == 4 && room.edge)
						fixedToSpawn = 348;
				} else {
					if (room.templateIndex == 2) {
						Util.Point p = room.cornerPoint;
						if (p != null && tiles[p.y * width + p.x].kind == 1 && grid.occupants[p.y * width + p.x] == null) {
							if (rng.nextInt(100) < 75) {
								boolean flip = (altRng.nextInt(2) == 0);
								grid.addMonster(340, p.x, p.y, flip, 2);
							}
						}
						fixedToSpawn = 287;
					} else if (tt.height != 0) {
						fixedToSpawn = tt.height;
						limited = tt.blocked;
					}
				}
			} else {
				// normal dungeon room
				if (room.templateIndex == 2) {
					int roll = rng.nextInt(100);
					if (settings2.cave) {
						fixedToSpawn = roll < 40 ? 248 : 251;
					} else {
						fixedToSpawn = roll < 60 ? 216 : 215;
					}
				} else if (tt.height != 0) {
					fixedToSpawn = tt.height;
					limited = tt.blocked;
				}
			}

			if (fixedToSpawn != 0) {
				final int typeId = fixedToSpawn;
				RoomData rt = DungeonData.roomDataFor(typeId);
				// A type with maxCount above 0 is placed a random number of times within its
				// range, and filling ends there. Otherwise it is placed once, and limited rooms
				// stop after it.
				if (rt.maxCount > 0) {
					int capacity = rng.range(rt.minCount, rt.maxCount);
					for (int i = 0; i < capacity; ++i) {
						placeItemInRoom(room, typeId);
					}
					return;
				}
				placeItemInRoom(room, typeId);
				if (limited || (room.limited)) {
					return;
				}
			}
		}

		// Generic room content filling
		int chance = rng.nextInt(100);
		// big means at least 49 cells with no fixed spawn. Variants 0 and 1: a big room rolling 5
		// gets 3 picks, a roll of 20 gets 2, 50 gets 1 and 90 gets none. Higher variants raise the
		// counts, up to 5 in the default case.
		boolean big = room.width * room.height >= 49 && fixedToSpawn == 0;

		switch (settings2.variant) {
			case 0:
			case 1:
				if (big && chance < 10) resources = 3;
				else if (chance < 35) resources = 2;
				else if (chance < 80) resources = 1;
				else resources = 0;
				break;
			case 2:
				if (big && chance < 10) resources = 4;
				else if (chance < 20) resources = 3;
				else if (chance < 60) resources = 2;
				else if (chance < 85) resources = 1;
				// else 0
				break;
			case 3:
				if (big && chance < 15) resources = 4;
				else if (chance < 30) resources = 3;
				else if (chance < 75) resources = 2;
				else if (chance < 85) resources = 1;
				break;
			// In variant 4, a big room rolling under 20 gets 4, any other roll under 40 gets 3,
			// 40-79 gets 2, 80-89 gets 1, and 90 or more leaves 0.
			case 4:
				if (big && chance < 20) resources = 4;
				else if (chance < 20) resources = 3;
				else if (chance < 40) resources = 3;
				else if (chance < 80) resources = 2;
				else if (chance < 90) resources = 1;
				break;
			default:
				if (big && chance < 10) resources = 5;
				else if (chance < 20) resources = 4;
				else if (chance < 40) resources = 3;
				else if (chance < 80) resources = 2;
				else if (chance < 90) resources = 1;
				else resources = 0;
		}

		// A limited room never gets more than one generic pick.
		if (room.limited) {
			resources = Math.min(resources, 1);
		}

		if (resources == 0)
			return;
		
		RoomData pickedBonus = null;
		int pickedCount = 0;
		int pickedFixed = 0;

		for (int i = 0; i < resources; ++i) {
			RoomData pick = null;
			while (true) {
				// An entry with a nonzero quota is redrawn when this room already holds maxPerRoom
				// such picks or loopCount has reached attempts; a limit of 0 turns either check
				// off.
				int n = rng.nextInt(bossCount);
				pick = roomAt(n);
				if (pick.quota != 0) {
					if (settings2.maxPerRoom != 0 && pickedFixed >= settings2.maxPerRoom)
						continue;	
					
					if (attempts != 0 && loopCount >= attempts)
						continue;
				}
				break;
			}

			placeItemInRoom(room, pick.typeId);

			if (pick.quota > 0) {
				++pickedFixed;
				++loopCount;
			}
			if (pick.spawnChance > 0) {
				++pickedCount;
				// Only the first qualifying pick can become the bonus type, and only when there
				// are at most three picks in a room that is not limited.
				if (resources <= 3 && !room.limited && pickedBonus == null && rng.nextInt(100) < pick.spawnChance) {
					pickedBonus = pick;
				}
			}
		}

		if (pickedBonus != null) {
			// Tops up to a count drawn from the bonus type's range, minus pickedCount, which
			// counts every pick with a spawn chance, not only the bonus type. A draw of 3 with
			// pickedCount 1 adds 2.
			int extraNeeded = rng.range(pickedBonus.minCount, pickedBonus.maxCount) - pickedCount;
			if (extraNeeded > 0) {
				for (int i = 0; i < extraNeeded; ++i) {
					placeItemInRoom(room, pickedBonus.typeId);
				}
			}
		}
	}

	/**
	 * Chooses an NPC type and tag, places the NPC with its retinue, referrals and quest object,
	 * and tags each of them. Returns at once when there is no quest and spawnNpcs is off.
	 */
	private void spawnNpc(Guild.Quest quest, boolean spawnReferals, Room room) throws GenStuckException {
		Room target = room;
		if (quest == null && !settings2.spawnNpcs)
			return;

		int npcId;
		int tag;
		boolean speakerInEntryRoom;
		if (quest != null) {
			if (quest.isStarted()
					&& quest.endNpcSpawnOnKillBossAlsoSpawnSpeakerInEntryRoomNpcId != 0
					&& quest.endNpcSpawnOnKillBossSpecId != 0) {
				npcId = quest.endNpcSpawnOnKillBossAlsoSpawnSpeakerInEntryRoomNpcId;
				tag = 1002;
				speakerInEntryRoom = true;
			} else {
				npcId = quest.isStarted() ? quest.endByNpcId : quest.startByNpcId;
				tag = quest.id;
				speakerInEntryRoom = false;
			}
		} else {
			tag = 1000;
			boolean special = false;
			// The special NPC 431 has a 250 in 1000 chance when the looted count of item 115 (one
			// less once quest 41 is complete) is at most 0 and dungeon level 18 has reached 20;
			// otherwise the chance is 40 in 1000.
			if (settings2.specialNpc) {
				int itemCount = Guild.inst.stats.itemsLooted.getItemCount(115);
				int specialChance = (Guild.inst.getQuest(41).isComplete() ? itemCount - 1 : itemCount) <= 0
						&& Guild.inst.stats.getDngLevel(18) >= 20 ? 250 : 40;
				special = rng.nextInt(1000) < specialChance;
			}
			if (special) {
				npcId = 431;
				tag = 1004;
			} else {
				int[] npcIds = settings2.townMode ? DungeonData.townNpcIds : DungeonData.npcIds;
				npcId = npcIds[rng.nextInt(npcIds.length)];
				// Tag 1000 is kept only when rescueNpcs is set, at least three persons have been
				// rescued and the roll is under 12, which is 12% under those conditions. Otherwise
				// the tag is 1001.
				if (!settings2.rescueNpcs || Guild.inst.stats.dngPersonsRescued < 3 || rng.nextInt(100) >= 12) {
					tag = 1001;
				}
			}
			speakerInEntryRoom = false;
		}

		Creature npc;
		Entity retinue;
		placed: {
			if (quest != null && !quest.isStarted() && quest.bStartNpcInEntryRoom || speakerInEntryRoom) {
				target = entryRoom;
				npc = placeNpc(target, npcId);
				retinue = null;
			} else if (room == null) {
				// pick a random room far enough from the entry room, relaxing the distance over time
				Room entry = entryRoom;
				int entryX = entry.x + entry.width / 2;
				int entryY = entry.y + entry.height / 2;
				// The NPC room's centre must be at least minDx columns or minDy rows from the
				// entry room's centre, unless preferEdgeRooms is set and the room is at the edge.
				// Both bounds shrink to 75% every 40 attempts. With areaWidth 61 and roomSpan 11,
				// minDx starts at 25, drops to 18 at attempt 40 and to 13 at attempt 80.
				int minDx = areaWidth / 2 - settings.roomSpan / 2;
				int minDy = rows / 2 - settings.roomSpan / 2;
				npc = null;
				retinue = null;
				for (int attempt = 0; attempt < 100; ++attempt) {
					target = (Room) rooms.get(rng.nextInt(rooms.size()));
					if (isReserved(target) || target.depth > 3)
						continue;
					if (npcId == 416 && settings2.townMode && !target.main && attempt < 50)
						continue;
					if (quest != null && quest.npcGenSpawnAlsoObjId != 0
							&& quest.bNpcGenSpawnAlsoObjExceptBuilding && target.main)
						continue;
					if (attempt != 0 && attempt % 40 == 0) {
						minDx = minDx * 75 / 100;
						minDy = minDy * 75 / 100;
					}
					if (!(settings.preferEdgeRooms && target.edge)
							&& Math.abs(entryX - (target.x + target.width / 2)) < minDx
							&& Math.abs(entryY - (target.y + target.height / 2)) < minDy)
						continue;
					// A type with a retinue counts as placed only when the retinue fits too;
					// otherwise the NPC is removed and the search goes on. After 100 failed
					// attempts, npc and target are null and nothing is tagged.
					npc = placeNpc(target, npcId);
					if (npc != null) {
						if (npc.getType().retinueId != 0) {
							retinue = placeNpc(target, npc.getType().retinueId);
							if (retinue == null) {
								grid.removeCreature(npc);
								npc = null;
								continue;
							}
						}
						break placed;
					}
				}
				target = null;
			} else {
				// A room given by the caller must take the NPC; failure here is fatal, unlike the
				// random search.
				npc = placeNpc(room, npcId);
				if (npc == null) {
					throw new GenStuckException(true, "no place for npc");
				}
				retinue = null;
			}
		}

		if (npc == null && DungeonData.roomDataFor(npcId).retinueId != 0) {
			Logger.log("skip npc with retinue: " + npcId);
		}
		if (npc != null) {
			npc.tag = tag;
			if (npc.type.typeId == 416 && target.main && target.decor != 8 && !target.link
					&& !Util.equalsAny2(target.templateIndex, 3, 2) && !Util.equalsAny3(target.kind, 4, 5, 13)) {
				target.decor = 13;
			}
			// Referrals and the quest object must fit into the same room; failure raises a
			// non-fatal GenStuckException.
			if (spawnReferals && quest.endByNpcSpawnReferals != null) {
				for (int i = 0; i < quest.endByNpcSpawnReferals.length; ++i) {
					Entity referal = placeNpc(target, quest.endByNpcSpawnReferals[i]);
					if (referal == null) {
						throw new GenStuckException(false, "no place for referal");
					}
					referal.tag = quest.id + 2000;
				}
			}
			if (quest != null) {
				int npcGenSpawnAlsoObjId = quest.npcGenSpawnAlsoObjId;
				if (npcGenSpawnAlsoObjId != 0) {
					Entity wagon = placeObject(target, npcGenSpawnAlsoObjId, 0, false, true, true, null,
							false, true);
					if (wagon == null) {
						throw new GenStuckException(false, "no place for wagon");
					}
					wagon.tag = 1200;
				}
			}
			// A retinue not yet placed (entry room or given room) is added here. Its tag is 1006
			// next to a speaker in the entry room, else 1005.
			if (npc.getType().retinueId != 0) {
				if (retinue == null) {
					retinue = placeNpc(target, npc.getType().retinueId);
					if (retinue == null) {
						throw new GenStuckException(false,
								"no place for npc retinue " + npc.getType().retinueId + " " + target.width + "x" + target.height);
					}
				}
				retinue.tag = speakerInEntryRoom ? 1006 : 1005;
			}
		}
	}

	/**
	 * Same pattern as placeItemInRoom, but through findSpot with the blocking and reachable flags
	 * set, side 0, and the flip drawn from altRng.
	 */
	private Creature placeNpc(Room room, int typeId) {
		Placement spot = findSpot(room, true, 0, true, true, null, false, null, false, true);
		if (spot == null)
			return null;
		boolean flip = altRng.nextInt(2) == 0;
		return grid.addMonster(typeId, spot.x, spot.y, flip, 0);
	}

	/**
	 * Edge spots come from findEdgeSpot and no flip is drawn for them. Otherwise a flippable type
	 * is flipped on a 50% roll before findSpot, so the search tests the flipped footprint. Returns
	 * null when no spot is found.
	 */
	private Entity placeObject(Room room, int objectId, int spacing, boolean useEdgeSpot, boolean blocking,
			boolean central, Util.Point near, boolean exact, boolean reachable) {
		ObjectType type = (ObjectType) DungeonData.objectTypes.get(objectId);
		boolean flip = type.flippable && !useEdgeSpot ? altRng.nextInt(2) == 0 : false;
		Placement spot;
		if (useEdgeSpot) {
			spot = findEdgeSpot(room, type);
		} else {
			spot = findSpot(room, blocking, spacing, true, central, type, flip, near, exact, reachable);
		}
		if (spot == null)
			return null;
		return grid.addObject(type, spot.x, spot.y, spot.dir);
	}

	private void scatterTileVariant(Room room, byte fromValue, byte toValue) {
		// The number of draws is width * height * (50..99) * 0.0009, truncated, so an 8x8 room
		// gets 2 to 5. Cells are drawn with repetition and change only when matches(1, fromValue)
		// holds and their id equals the room's level, so fewer cells may change.
		int count = (int) (room.width * room.height * (altRng.nextInt(50) + 50) * 0.0009F);
		for (int i = 0; i < count; ++i) {
			int dx = altRng.nextInt(room.width);
			int dy = altRng.nextInt(room.height);
			int idx = (room.y + dy) * width + room.x + dx;
			if (tiles[idx].matches(1, fromValue) && tileRoomIds[idx] == room.level) {
				tiles[idx].value = toValue;
			}
		}
	}

	
	/**
	 * For each room that is not filled and not of a fixedSize template, offers every blueprint of
	 * the matching list to placeChildRooms once grid.monsterCount has reached its threshold. Every
	 * qualifying entry is offered, not just one.
	 */
	private void spawnMonsters() {
		for (int i = 0; i < rooms.size(); ++i) {
			Room room = (Room) rooms.get(i);
			if (room.filled || roomTemplates[room.templateIndex].fixedSize) continue;
			
			Blueprint[] types = (settings2.townMode && !room.main) ? CORRIDOR_TYPES : ROOM_TYPES;
			for (final Blueprint m : types) {
				int minCount = settings2.townMode ? (m.maxCount != 0 ? m.maxCount : m.minCount) : m.minCount;
				if (grid.monsterCount >= minCount)
					placeChildRooms(room, m, null, false);
			}
		}
	}

	/**
	 * Finds a cheap path between two room centres on a half-resolution grid and carves it into the
	 * tiles. Half cell (hx, hy) stands for full cell (2hx+1, 2hy+1), and centres map by (c - 1) /
	 * 2, so a centre at 10 maps to 4, which is full cell 9. costs, queue and map are buffers
	 * shared across calls from connectRooms; they are refilled or cleared each time.
	 */
	private void carveCorridor(Room from, Room to, int[] costs,
		PriorityQueue queue, TreeMap map) throws GenStuckException {
		// precompute half-grid cell costs
		int hw = width / 2;
		Util.Point fromC = new Util.Point((from.centerX() - 1) / 2, (from.centerY() - 1) / 2);
		Util.Point toC = new Util.Point((to.centerX() - 1) / 2, (to.centerY() - 1) / 2);
		for (int hy = 0; hy * 2 + 1 < height; ++hy)
		{
			for (int hx = 0; hx * 2 + 1 < width; ++hx)
			{
				int idx = hy * hw + hx;
				Tile tile = tiles[(hy * 2 + 1) * width + (hx * 2 + 1)];
				// Costs come from the kind of the odd cell: 2 costs 1000; 1 costs 2 for values 1,
				// 2, 11 and 8 and 9 otherwise; 0 costs 10; 127 costs 0; any other kind costs 100.
				// Kind 4 costs 0 unless the cell above or to its left is blocked, then 2. A cost
				// of 0 is skipped as impassable, and existing corridors are the cheapest cells.
				if (tile.kind == 2)
				{
					costs[idx] = 1000;
				} else if (tile.kind == 1)
				{
					costs[idx] = Util.equalsAny4(tile.value, 1, 2, 11, 8) ? 2 : 9;
				} else if (tile.kind == 0)
				{
					costs[idx] = 10;
				} else if (tile.kind == 127)
				{
					costs[idx] = 0;
				} else if (tile.kind == 4)
				{
					costs[idx] = !tiles[hy * 2 * width + (hx * 2 + 1)].isBlocked()
						&& !tiles[(hy * 2 + 1) * width + hx * 2].isBlocked() ? 0 : 2;
				} else
				{
					costs[idx] = 100;
				}
			}
		}
		// A* search over the half-cell map
		queue.clear();
		map.clear();
		PathNode start = new PathNode(fromC.x, fromC.y);
		queue.add(start);
		map.put(fromC.key(), start);
		Util.Point curPos = new Util.Point();
		PathNode node;
		// A* search. Path cost is the sum of cell costs plus 1 per change of direction (not
		// counted on the first step). The estimate adds the distance to the target, plus 1 when
		// the cell shares neither row nor column with it. A cheaper route to a known cell replaces
		// its queue entry, found by a linear scan.
		while ((node = (PathNode) queue.poll()) != null) {
			if (node.x == toC.x && node.y == toC.y)
				break;
			for (int dir = 0; dir < 4; ++dir) {
				curPos.x = node.x;
				curPos.y = node.y;
				curPos.step(dir);
				if (curPos.x < 0 || curPos.x >= (width - 1) / 2)
					continue;
				if (curPos.y < 0 || curPos.y >= (height - 1) / 2)
					continue;
				int cost = costs[curPos.y * hw + curPos.x];
				if (cost == 0)
					continue;
				int totalCost = node.cost + cost;
				if (dir != node.dir && node != start)
					++totalCost;
				final int hh = curPos.key();
				PathNode existing = (PathNode) map.get(hh);
				if (existing != null && totalCost >= existing.cost)
					continue;
				PathNode neu = new PathNode(curPos.x, curPos.y);
				neu.cost = totalCost;
				neu.parent = node;
				neu.dir = dir;
				totalCost = totalCost + curPos.distance(toC);
				neu.estimate = totalCost;
				if (curPos.x != toC.x && curPos.y != toC.y)
					++totalCost;
				neu.estimate = totalCost;
				map.put(hh, neu);

				// Remove any previous entry for the same position
				for (Iterator it = queue.iterator(); it.hasNext();) {
					PathNode n = (PathNode) it.next();
						if (n.x != neu.x || n.y != neu.y)
						continue;
					it.remove();
					break;
				}
					queue.add(neu);
			}
		}
				// An empty queue means the target was never reached. That is fatal, and the
				// message names both rooms and the seed.
				if (node == null) {
			throw new GenStuckException(true, "no room connection " + from.x + "," + from.y + "-"
						+ to.x + "," + to.y + " - " + dungeonId);
		}
				final boolean crossEdge = from.kind == 7 || from.kind == 9;
				// Corridors between linked rooms may get door cells, outside town mode, when both
				// rooms have the same kind (6 to 9) and levels one apart. Kinds 7 and 9 also need
				// equal x, and kinds 6 and 8 equal y.
				boolean linkable = !settings2.townMode
					&& from.link && to.link
						&& from.kind == to.kind
						&& (crossEdge || from.kind == 6 || from.kind == 8)
						&& Math.abs(from.level - to.level) == 1;
				if (linkable) {
					if (crossEdge) {
						if (from.x != to.x)
							linkable = false;
					} else {
						if (from.y != to.y)
							linkable = false;
			}
		}
				// Carve the corridor line by walking the parent point list backwards
				while (node != null && node.parent != null) {
						// From the target back to the node after the start, each node carves its
						// own cell and the cell one step back (carveAdj 0 and 1), so the path is
						// continuous on the full grid. Kind-2 cells are only marked visited.
						// Kind-0 cells, and carvable door-side cells, become kind 1 with value 1
						// (8 on a door side) and lose their room index.
						curPos.x = node.x * 2 + 1;
						curPos.y = node.y * 2 + 1;

			// Carve the actual path cells along this corridor segment
						int carveAdj = 0;
						while (true) {
					Tile tc = tiles[curPos.y * width + curPos.x];
					if (tc.kind == 2) {
						tc.markVisited((byte) 1);
					} else {
						boolean doorSide = false;
						if (linkable) {
							if (crossEdge) {
								if (curPos.x == from.x - 2 || curPos.x == from.x + from.width + 1) {
									doorSide = !tiles[(curPos.y - 1) * width + curPos.x].hasDoor()
											&& !tiles[(curPos.y + 1) * width + curPos.x].hasDoor();
								}
							} else if (curPos.y == from.y - 2
									|| curPos.y == from.y + from.height + 1) {
								doorSide = !tiles[curPos.y * width + (curPos.x - 1)].hasDoor()
										&& !tiles[curPos.y * width + (curPos.x + 1)].hasDoor();
							}
						}

						if (tc.kind == 0 || doorSide && tc.isCarvable()) {
							tc.carve((byte) 1, doorSide ? (byte) 8 : (byte) 1);
							tileRoomIds[curPos.y * width + curPos.x] = -1;
						}
					}
					if (carveAdj == 1)
						break;
					curPos.stepBack(node.dir);
					++carveAdj;
				}

								node = node.parent;
			}
	}

    /**
     * A candidate link between rooms from and to; cost is the centre distance computed by the
     * caller.
     */
    private static class Edge {
        int from, to;
        int cost;

        Edge(int from, int to, int cost) {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }

        /**
         * ByWeightDesc and DescendingCostComparator both put the highest cost first;
         * AscendingCostComparator puts the lowest first. Equal costs compare as 0, and
         * Collections.sort is stable, so ties keep their input order.
         */
        static class ByWeightDesc implements Comparator {
            public int compareCost(Edge edge1, Edge edge2) {
                int a = edge2.cost;
                int b = edge1.cost;
                if( a < b ) {
                    return -1;
                }
                if( a > b ) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareCost((Edge) obj1, (Edge) obj2);
            }
        }

        static class AscendingCostComparator implements Comparator {
            public int compareCost(Edge first, Edge second) {
                int cost1 = first.cost;
                int cost2 = second.cost;
                return cost1 < cost2 ? -1 : cost1 > cost2 ? 1 : 0;
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareCost((Edge) obj1, (Edge) obj2);
            }
        }

        static class DescendingCostComparator implements Comparator {
            public int compareCost(Edge first, Edge second) {
                int cost1 = second.cost;
                int cost2 = first.cost;
                return cost1 < cost2 ? -1 : cost1 > cost2 ? 1 : 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCost((Edge) o1, (Edge) o2);
            }
        }
    }

    private void placeBlueprint(Room room, Blueprint blueprint, Util.Point point, boolean nearPoint) {
        int requiredTemplate = blueprint.roomTemplate;
        int template = room.template;
        // A blueprint applies when its template equals the room's, or when it names template 0 and
        // the room's template is not restricted. Templates listed as excluded are skipped, unless
        // the room's template is 0.
        if (requiredTemplate != template && (requiredTemplate != 0 || roomTemplates[template].restricted)) {
            return;
        }
        int[] excluded = blueprint.excludedTemplates;
        if (excluded != null && template != 0) {
            for (int excludedTemplate : excluded) {
                if (excludedTemplate == room.template) {
                    return;
                }
            }
        }
        if (!blueprint.fitsRoom(room)) {
            return;
        }
        // a blueprint with variants only delegates to one of them
        if (blueprint.variants != null) {
            Blueprint child = blueprint.pickChild(rngA);
            if (child != null) {
                placeBlueprint(room, child, null, false);
            }
            return;
        }
        Util.Point origin;
        // A random origin stays at least two cells from each side of at least 5: a 9-wide room at
        // x gets x+2..x+6. Smaller sides use the room's corner. nearPoint is cleared, so this
        // origin is passed without the exact flag.
        if (blueprint.randomOrigin) {
            origin = new Util.Point();
            int x = origin.x = room.x;
            int roomWidth = room.width;
            if (roomWidth >= 5) {
                origin.x = x + (rngA.nextInt(roomWidth - 4) + 2);
            }
            int y = origin.y = room.y;
            int roomHeight = room.height;
            if (roomHeight >= 5) {
                origin.y = y + (rngA.nextInt(roomHeight - 4) + 2);
            }
            nearPoint = false;
        } else {
            origin = point;
        }
        // the count scales with the room size unless it is fixed
        int count = blueprint.fixedCount ? blueprint.count : Math.max(room.size * blueprint.count / 25, 1);
        // For example, size 50 and count 3 give 6 placements, while size 10 gives the minimum of
        // 1. A pick of 0 places nothing for that round but still uses it up.
        for (int n = 0; n < count; n++) {
            int object = blueprint.picker.pick(rngA);
            if (object != 0) {
                DungeonData.Marker marker = placeObject(room, object, blueprint.placeMode, blueprint.nearWall, !blueprint.allowBlocked, blueprint.centered, origin, nearPoint, false);
                if (marker != null) {
                    int linkedObject = blueprint.linkedObject;
                    // When the placed object is the linked object id, the linked blueprint
                    // follows: at the new marker with the exact flag when linkAtMarker is set,
                    // anywhere in the room otherwise.
                    if (linkedObject != 0 && object == linkedObject) {
                        Blueprint linked = blueprint.linked;
                        boolean atMarker = blueprint.linkAtMarker;
                        placeBlueprint(room, linked, atMarker ? marker.position : null, atMarker);
                    }
                }
            }
        }
    }

    /**
     * Each link is taken once (i < other) and carved longest first, because of the descending
     * sort. Shorter corridors carved later can then run through earlier ones at their low cost.
     * The cost buffer holds one entry per half cell, width/2 * height/2.
     */
    private void connectRooms() throws GenStuckException {
        ArrayList edges = new ArrayList<>();
        for (int i = 0; i < graph.edges.size(); i++) {
            for (Integer neighbor : (TreeSet<Integer>) graph.edges.get(i)) {
                int other = neighbor;
                if (i < other) {
                    edges.add(new Edge(i, other, roomDistance(i, other)));
                }
            }
        }
        Collections.sort(edges, new Edge.DescendingCostComparator());
        int[] pathBuf = new int[gridWidth / 2 * (gridHeight / 2)];
        PriorityQueue queue = new PriorityQueue<>(256, new DungeonData.PathNode.CostComparator());
        TreeMap visitedCosts = new TreeMap<>();
        roomList.size();
        for (Edge edge : (ArrayList<Edge>) edges) {
            carveCorridor((Room) roomList.get(edge.from), (Room) roomList.get(edge.to), pathBuf, queue, visitedCosts);
        }
    }

    /**
     * Returns null and changes nothing when any cell of the rectangle is off the grid or not type
     * 0. Otherwise marks every cell type 1 with the new room's id, which is its index in roomList.
     */
    private Room carveRoom(int x, int y, int roomWidth, int roomHeight) {
        for (int py = y; py < y + roomHeight; py++) {
            for (int px = x; px < x + roomWidth; px++) {
                if (py < 0 || py >= gridHeight || px < 0) {
                    return null;
                }
                if (px >= gridWidth || tiles[gridWidth * py + px].type != 0) {
                    return null;
                }
            }
        }
        int roomId = roomList.size();
        for (int py = y; py < y + roomHeight; py++) {
            for (int px = x; px < x + roomWidth; px++) {
                int index = gridWidth * py + px;
                tiles[index].setType((byte) 1);
                tileRoomIds[index] = (short) roomId;
            }
        }
        Room room = new Room(x, y, roomWidth, roomHeight, roomId);
        roomList.add(room);
        return room;
    }

    /**
     * Samples points ahead of (baseX, baseY) along the step direction, at step 0..buildingBonus-1
     * with a sideways offset in -buildingBonus..buildingBonus-1; with 17 that is 0..16 ahead and
     * -17..16 aside. Only points on the grid count as tries. Cells without a room and locked rooms
     * are skipped, and rooms under 25 cells too during the first 90 tries. After 170 tries the
     * search fails fatally.
     */
    private Room findMinorBossRoom(int baseX, int baseY, int stepX, int stepY) throws GenStuckException {
        int tries = 0;
        while (tries < 170) {
            int step = rngA.nextInt(config.buildingBonus);
            int offset = rngA.nextInt(config.buildingBonus * 2) - config.buildingBonus;
            int x;
            int y;
            if (stepX != 0) {
                x = step * stepX + baseX;
                y = offset + baseY;
            } else {
                y = step * stepY + baseY;
                x = offset + baseX;
            }
            if (x >= 0 && y >= 0 && x < gridWidth && y < gridHeight) {
                tries++;
                short roomId = tileRoomIds[y * gridWidth + x];
                if (roomId == -1) {
                    continue;
                }
                Room room = (Room) roomList.get(roomId);
                // small rooms are only accepted after many tries
                if (isLocked(room) || tries <= 90 && room.width * room.height < 25) {
                    continue;
                }
                return room;
            }
        }
        throw new GenStuckException(true, "no room for minor boss");
    }

    /**
     * Optionally draws blocking bands across the map, then carves random rooms until the
     * DungeonConfig limits are met, flags some as buildings or ruins, and finally adds basement
     * rooms outside the main area.
     */
    private void placeRooms() {
        ruinCount = 0;
        DungeonConfig cfg = config;
        int groupSize;
        int roomsAdded;
        if (cfg.customized && (groupSize = cfg.groupSize) > 0) {
            // bands of blocked tiles crossing the map
            int bands = rngA.between(cfg.maxBosses, groupSize);
            boolean flip = rngA.nextInt(2) == 0;
            boolean vertical = exitOnSide;
            // Bands sit at odd positions (n * spacing) | 1, with spacing = axis / (bands + 1).
            // Three bands across 35 rows give spacing 8 and positions 9, 17 and 25.
            int spacing = (vertical ? width : height) / (bands + 1);
            int bandLength;
            if (vertical) {
                bandLength = height;
            } else {
                bandLength = width;
            }
            // startDepth is two thirds of the band length, made odd: a length of 113 gives 75.
            // Ordinary bands stop there and leave the rest of their line open; the start band and
            // the crossing band run the full length.
            int startDepth = bandLength * 2 / 3 | 1;
            int startBand;
            // Entrance type 0 has no start band. Otherwise the start band is the middle one,
            // counted from either side depending on startOnFlipped.
            if (options.entranceType == 0) {
                startBand = -1;
            } else if (startOnFlipped) {
                startBand = bands / 2;
            } else {
                startBand = bands - 1 - bands / 2;
            }
            int freeBands;
            if (startBand != -1) {
                freeBands = bands - 1;
            } else {
                freeBands = bands;
            }
            int crossingBand;
            pick: {
                if (freeBands >= 1) {
                    // The chance of a crossing band grows with the free bands: 60% for one, then
                    // 66, 70 and 90%, and 100% from five on. Up to ten draws try to avoid the
                    // start band; if all ten hit it, there is no crossing band.
                    int chance = freeBands == 1 ? 60 : freeBands <= 2 ? 66 : freeBands <= 3 ? 70 : freeBands <= 4 ? 90 : 100;
                    if (rngA.nextInt(100) < chance) {
                        for (int attempt = 0; attempt < 10; attempt++) {
                            crossingBand = rngA.nextInt(bands);
                            if (crossingBand != startBand) {
                                break pick;
                            }
                        }
                    }
                }
                crossingBand = -1;
            }
            roomsAdded = 0;
            int next;
            for (int band = 0; band < bands; band = next) {
                next = band + 1;
                int pos = next * spacing | 1;
                boolean isStartBand = band == startBand;
                boolean crossing;
                if (band == crossingBand) {
                    int offset = randomAligned(6);
                    int shape = 9;
                    int roomX;
                    int roomY;
                    if (exitOnSide) {
                        roomX = pos - 4;
                        if (flip) {
                            offset = height - 9 - offset;
                        }
                        roomY = offset;
                    } else {
                        int y = pos - 4;
                        if (flip) {
                            offset = width - 9 - offset;
                        }
                        roomX = offset;
                        roomY = y;
                    }
                    // The crossing band gets a 9x9 special room at a random aligned offset,
                    // mirrored when flip is set. If the room does not fit, the band is drawn as an
                    // ordinary one.
                    Room room = carveRoom(roomX, roomY, 9, 9);
                    if (room != null) {
                        if (exitOnSide) {
                            shape = 8;
                        }
                        setupSpecialRoom(room, shape, 2, true);
                        roomsAdded++;
                        crossing = true;
                    } else {
                        crossing = false;
                    }
                } else {
                    crossing = false;
                }
                int last = !isStartBand && !crossing ? startDepth : bandLength - 1;
                int halfWidth;
                if (crossing) {
                    halfWidth = 2;
                } else {
                    halfWidth = 1;
                }
                for (int depth = 0; depth <= last; depth++) {
                    // The start band leaves its cell at startDepth open and records it as
                    // startPoint.
                    if (isStartBand && depth == startDepth) {
                        boolean onSide = exitOnSide;
                        startPoint = new Util.Point(onSide ? pos : flip ? depth : width - depth - 1,
                                onSide ? flip ? depth : height - depth - 1 : pos);
                    } else {
                        for (int d = -halfWidth; d <= halfWidth; d++) {
                            int index = exitOnSide ? (flip ? depth : height - depth - 1) * gridWidth + pos + d
                                    : (flip ? depth : width - depth - 1) + (pos + d) * gridWidth;
                            DungeonData.Tile tile = tiles[index];
                            // Only empty cells change: to type 127 in ordinary bands, and in a
                            // crossing band the middle three of its five-wide line become type 4,
                            // variant 4. flip alternates, so neighbouring bands start from
                            // opposite ends.
                            if (tile.type == 0) {
                                if (crossing && d >= -1 && d <= 1) {
                                    tile.setTile((byte) 4, (byte) 4);
                                } else {
                                    tile.type = 127;
                                }
                            }
                        }
                    }
                }
                flip = !flip;
            }
        } else {
            roomsAdded = 0;
        }
        // Buildings: at most min(depth/7 + 0..2, depth/5), and only once depth/2 rooms exist. With
        // depth 35 that is 5 to 7 buildings after 17 rooms. Customized types also require
        // fitsBuilding.
        int buildingLimit = options.buildings ? Math.min(config.depth / 7 + rngA.nextInt(3), config.depth / 5) : 0;
        int buildingsAfter = options.buildings ? config.depth / 2 : 0;
        int minSide = config.corridorMin;
        if ((minSide & 1) == 1) {
            minSide--;
        }
        int tries = 0;
        int buildings = 0;
        while (true) {
            DungeonConfig limits = config;
            // The basement pass and the final counts run once, when this end test first passes.
            if (tries >= limits.endX && roomsAdded >= limits.depth || roomsAdded >= limits.difficulty || tries >= limits.depthLimit) {
                roomCount = roomList.size();
                DungeonConfig basementConfig = config;
                int maxBasements;
                int basements;
                if (basementConfig.customized && basementConfig.basementLimit > 0 && (maxBasements = basementConfig.maxBasements) > 0) {
                    // The basement target is drawn between branchiness and maxBasements and capped
                    // by ruins plus buildings. 30 attempts place as many as fit.
                    int target = Math.min(rngA.between(basementConfig.branchiness, maxBasements), ruinCount + buildings);
                    basements = 0;
                    for (int attempt = 0; attempt < 30 && basements < target; attempt++) {
                        int roomWidth;
                        int roomHeight;
                        int area;
                        do {
                            roomWidth = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                            roomHeight = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                            area = roomWidth * roomHeight;
                        } while (area < config.doorChance || area > config.lockChance);
                        int roomX;
                        int roomY;
                        // basements lie beyond the main area
                        if (exitOnSide) {
                            // Offsets are width+1 or height+1 plus an aligned amount drawn from
                            // basementLimit-1 minus the room side.
                            roomX = width + 1 + randomAligned(config.basementLimit - 1 - roomWidth);
                            roomY = randomAligned(height - roomHeight);
                        } else {
                            roomX = randomAligned(width - roomWidth);
                            roomY = height + 1 + randomAligned(config.basementLimit - 1 - roomHeight);
                        }
                        Room room = carveRoom(roomX, roomY, roomWidth, roomHeight);
                        if (room != null) {
                            room.building = true;
                            room.basement = true;
                            room.lockLevel = 1;
                            room.doorLevel = 1;
                            setupRoom(room);
                            basements++;
                            roomsAdded++;
                        }
                    }
                } else {
                    basements = 0;
                }
                specialRoomCount = buildings + basements + ruinCount;
                if (!quiet) {
                    Logger.log("roomsAdded: " + roomsAdded + ", tries: " + tries);
                    if (options.buildings) {
                        Logger.log("buildings: " + buildings + ", basements: " + basements + ", ruins: " + ruinCount + ", tot: " + specialRoomCount);
                    }
                }
                return;
            }
            int roomWidth;
            int roomHeight;
            int area;
            do {
                roomWidth = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                roomHeight = randomAligned(config.corridorMax - config.corridorMin + 2) + minSide;
                area = roomWidth * roomHeight;
            } while (area < config.doorChance || area > config.lockChance);
            Room room = carveRoom(randomAligned(width - roomWidth), randomAligned(height - roomHeight), roomWidth, roomHeight);
            if (room != null) {
                if (options.buildings && roomsAdded >= buildingsAfter && buildings < buildingLimit && (config.customized ? fitsBuilding(room) : true)) {
                    room.building = true;
                    buildings++;
                }
                setupRoom(room);
                roomsAdded++;
                // Template-16 rooms that did not become buildings count as ruins.
                if (room.template == 16 && !room.building) {
                    ruinCount++;
                }
            }
            tries++;
        }
    }

    /**
     * Writes each room's fillType into the variant of its open cells, then scatters secondary
     * variants: fill 14 gets 30 and 15, template 16 with fill 4 gets 30, and fill 0 gets 6. Rooms
     * with fill 8 are left untouched.
     */
    private void applyRoomTiles() {
        for (Room room : (ArrayList<Room>) roomList) {
            int fillType = room.fillType;
            if (fillType == 8) {
                continue;
            }
            if (fillType != 0) {
                for (int y = 0; y < room.height; y++) {
                    for (int x = 0; x < room.width; x++) {
                        int index = (room.y + y) * gridWidth + room.x + x;
                        if (tiles[index].isOpen() && tileRoomIds[index] == room.id) {
                            tiles[index].variant = (byte) room.fillType;
                        }
                    }
                }
            }
            int fill = room.fillType;
            if (fill == 14) {
                scatterTiles(room, (byte) 14, (byte) 30);
                scatterTiles(room, (byte) 14, (byte) 15);
                continue;
            }
            if (room.template == 16 && fill == 4) {
                scatterTiles(room, (byte) 4, (byte) 30);
                continue;
            }
            if (fill == 0) {
                scatterTiles(room, (byte) 0, (byte) 6);
            }
        }
    }

    /**
     * Up to 150 random draws place item 314 into at most three rooms that are not locked, hold no
     * item and whose template is not blocked. The count is set from defaultCount when that is
     * nonzero.
     */
    private void placeSecretRooms() {
        int placed = 0;
        for (int attempt = 0; attempt < 150; attempt++) {
            int index = rngA.nextInt(roomList.size());
            Room room = (Room) roomList.get(index);
            if (!isLocked(room) && !room.hasItem && !roomTemplates[room.template].blocked) {
                DungeonData.Marker marker = placeItemInRoom(room, 314);
                if (marker != null) {
                    int count = DungeonData.defaultCount(marker.monster.kind);
                    if (count != 0) {
                        marker.setCount(count);
                    }
                    room.hasItem = true;
                    if (++placed >= 3) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes the id over the whole rectangle, including cells a shape cleared to -1; running it
     * after shapeRoom would give those cells back to the room.
     */
    private void fillRoomIds(Room room) {
        for (int y = room.y; y < room.y + room.height; y++) {
            for (int x = room.x; x < room.x + room.width; x++) {
                tileRoomIds[gridWidth * y + x] = (short) room.id;
            }
        }
    }

    /**
     * Builds interior walls for the shapes chosen earlier: shape 10 walls its edges, 11 carves
     * doorway blocks, 4 fills the core, 5 a ring, 14 posts, and 12 and 13 a cross through the
     * centre.
     */
    private void decorateRooms() {
        for (Room room : (ArrayList<Room>) roomList) {
            int shape = room.shape;
            if (shape == 10) {
                // walls along the edges that do not open to a passage
                for (int x = room.x; x < room.x + room.width; x++) {
                    // Shape 10: an edge cell becomes wall (4, 1) only where the cell outside it is
                    // not passable, so corridors reaching the room keep their opening. clearAround
                    // then handles the four corners.
                    if (!tiles[(room.y - 1) * gridWidth + x].isPassable()) {
                        tiles[room.y * gridWidth + x].setTile((byte) 4, (byte) 1);
                    }
                    if (!tiles[(room.y + room.height) * gridWidth + x].isPassable()) {
                        tiles[(room.y + room.height - 1) * gridWidth + x].setTile((byte) 4, (byte) 1);
                    }
                }
                for (int y = room.y; y < room.y + room.height; y++) {
                    if (!tiles[gridWidth * y + room.x - 1].isPassable()) {
                        tiles[gridWidth * y + room.x].setTile((byte) 4, (byte) 1);
                    }
                    if (!tiles[gridWidth * y + room.x + room.width].isPassable()) {
                        tiles[gridWidth * y + room.x + room.width - 1].setTile((byte) 4, (byte) 1);
                    }
                }
                clearAround(room.x, room.y, -1, -1);
                clearAround(room.x + room.width - 1, room.y, 1, -1);
                clearAround(room.x, room.y + room.height - 1, -1, 1);
                clearAround(room.x + room.width - 1, room.y + room.height - 1, 1, 1);
                continue;
            }
            int variant = 11;
            int wallVariant = 0;
            if (shape == 11) {
                carveDoorway(room, -1, 0);
                carveDoorway(room, 0, -1);
                carveDoorway(room, 1, 0);
                carveDoorway(room, 0, 1);
                continue;
            }
            int crossVariant = 3;
            if (shape != 12 && shape != 13) {
                if (shape == 4) {
                    DungeonData.DungenOptions opts = options;
                    if (opts.buildings) {
                        wallVariant = 4;
                    } else if (opts.ruins) {
                        wallVariant = 3;
                    }
                    // Shape 4 fills every cell at least three in from each side: an 11x11 room
                    // gets a 5x5 block from x+3 to x+7.
                    for (int y = room.y + 3; y < room.y + room.height - 3; y++) {
                        for (int x = room.x + 3; x < room.x + room.width - 3; x++) {
                            tiles[gridWidth * y + x].setTile((byte) 4, (byte) wallVariant);
                        }
                    }
                    continue;
                }
                if (shape == 5) {
                    int top = room.y + 2;
                    int bottom = room.y + room.height - 1 - 2;
                    int left = room.x + 2;
                    int right = room.x + room.width - 1 - 2;
                    // For a 9x9 room the ring spans x+2..x+6 and y+2..y+6 around a 3x3 inner
                    // block, and the ring's four corner cells are never filled.
                    for (int y = top; y <= bottom; y++) {
                        for (int x = left; x <= right; x++) {
                            // inner area is always filled, the ring without corners only by chance
                            if (y != top && y != bottom && x != left && x != right
                                    || (y != top && y != bottom || x != left && x != right) && rngB.nextInt(100) < 40) {
                                tiles[gridWidth * y + x].setTile((byte) 4, (byte) 2);
                            }
                        }
                    }
                    continue;
                }
                // Shape 14 sets type-6 cells every third step along the longer side, starting at
                // offset 2. Rooms at least 9 across get two lines (offsets 2 and size-3), narrower
                // rooms one line at offset 3.
                if (shape == 14) {
                    if (room.width <= room.height) {
                        for (int i = 2; i < room.height - 2; i += 3) {
                            if (room.width >= 9) {
                                tiles[(room.y + i) * gridWidth + room.x + 2].setType((byte) 6);
                                tiles[(room.y + i) * gridWidth + room.x + room.width - 3].setType((byte) 6);
                            } else {
                                tiles[(room.y + i) * gridWidth + room.x + 3].setType((byte) 6);
                            }
                        }
                        continue;
                    }
                    for (int i = 2; i < room.width - 2; i += 3) {
                        if (room.height >= 9) {
                            tiles[(room.y + 2) * gridWidth + room.x + i].setType((byte) 6);
                            tiles[(room.y + room.height - 3) * gridWidth + room.x + i].setType((byte) 6);
                        } else {
                            tiles[(room.y + 3) * gridWidth + room.x + i].setType((byte) 6);
                        }
                    }
                }
                continue;
            }
            // cross-shaped walls through the room center
            int centerX = room.width / 2;
            int centerY = room.height / 2;
            // Shape 13 uses variant 2 and cross variant 0 unless the level has ruins, in which
            // case it keeps 11 and 3; shape 12 uses 1 and 1.
            if (shape == 13) {
                if (!options.ruins) {
                    variant = 2;
                }
            } else {
                variant = 1;
            }
            if (shape == 13) {
                if (!options.ruins) {
                    crossVariant = 0;
                }
            } else {
                crossVariant = 1;
            }
            // Centre-row cells outside the middle three become cross walls. An end cell whose
            // outside neighbour is passable stays open and only takes the variant. The centre
            // column follows the same rule.
            for (int i = 0; i < room.width; i++) {
                if (i < centerX - 1 || i > centerX + 1) {
                    int index = (room.y + centerY) * gridWidth + room.x + i;
                    if (i != 0 || !tiles[(room.y + centerY) * gridWidth + room.x - 1].isPassable()) {
                        if (i != room.width - 1 || !tiles[(room.y + centerY) * gridWidth + room.x + room.width].isPassable()) {
                            tiles[index].setTile((byte) 4, (byte) crossVariant);
                            continue;
                        }
                    }
                    if (tiles[index].isOpen()) {
                        tiles[index].variant = (byte) variant;
                    }
                }
            }
            for (int i = 0; i < room.height; i++) {
                if (i < centerY - 1 || i > centerY + 1) {
                    int index = (room.y + i) * gridWidth + room.x + centerX;
                    if (i != 0 || !tiles[(room.y - 1) * gridWidth + room.x + centerX].isPassable()) {
                        if (i != room.height - 1 || !tiles[(room.y + room.height) * gridWidth + room.x + centerX].isPassable()) {
                            tiles[index].setTile((byte) 4, (byte) crossVariant);
                            continue;
                        }
                    }
                    if (tiles[index].isOpen()) {
                        tiles[index].variant = (byte) variant;
                    }
                }
            }
            // The middle plus of five cells gets the variant where it is open, so the crossing
            // point stays walkable.
            int midX = room.x + room.width / 2;
            int midY = room.y + room.height / 2;
            for (int i = -1; i < 2; i++) {
                int index = gridWidth * midY + midX + i;
                if (tiles[index].isOpen()) {
                    tiles[index].variant = (byte) variant;
                }
            }
            for (int i = -1; i < 2; i++) {
                int index = (midY + i) * gridWidth + midX;
                if (tiles[index].isOpen()) {
                    tiles[index].variant = (byte) variant;
                }
            }
        }
    }

    // Grows a spanning tree over the room graph by cheapest edges, then adds back
    // some of the left-over edges as extra loops.
    private void buildCorridors() {
        AdjacencyGraph all = new AdjacencyGraph(roomCount);
        // Copies every link once into all; connect adds both directions.
        for (int i = 0; i < roomCount; i++) {
            TreeSet nb = (TreeSet)graph.adjacency.get(i);
            for (Iterator j = nb.iterator(); j.hasNext(); ) {
                int node = ((Integer)j.next()).intValue();
                if (i < node) all.connect(i, node);
            }
        }
        graph.clearAll();
        TreeSet visited = new TreeSet();
        ArrayList pending = new ArrayList();
        // Prim-style growth from a random room. Each round collects every link from the visited
        // set that is still in all, takes the cheapest, adds its far end to the visited set and
        // links it in graph.
        visited.add(Integer.valueOf(rng.nextInt(roomCount)));
        ArrayList edges = new ArrayList();
        for (boolean changed = true; changed; edges.clear()) {
            for (Iterator i = visited.iterator(); i.hasNext(); ) {
                int st = ((Integer)i.next()).intValue();
                TreeSet nb = (TreeSet)all.adjacency.get(st);
                Iterator j2 = nb.iterator();
                while (j2.hasNext()) {
                    int nbr_node = ((Integer)j2.next()).intValue();
                    int cost = distanceBetween(st, nbr_node);
                    edges.add(new Edge(st, nbr_node, cost));
                }
            }
            if (!edges.isEmpty()) {
                Collections.sort(edges, new Edge.AscendingCostComparator());
                Edge best = (Edge)edges.get(0);
                visited.add(Integer.valueOf(best.to));
                graph.connect(best.from, best.to);
                TreeSet node_nb = (TreeSet)all.adjacency.get(best.to);
                Iterator it3 = node_nb.iterator();
                while (it3.hasNext()) {
                    int this_node = ((Integer)it3.next()).intValue();
                    if (visited.contains(Integer.valueOf(this_node))) {
                        // When a room joins, its links to visited rooms are removed from all, so
                        // every link left on a visited room leads to an unvisited one. Removed
                        // links that are not in the tree become loop candidates.
                        all.disconnect(it3, this_node, best.to);

                        if (!graph.isConnected(best.to, this_node)) {
                            pending.add(new Edge(best.to, this_node, distanceBetween(best.to, this_node)));
                        }
                    }
                }
                // Ends when every room is visited, or when no links remain because the
                // triangulated graph is disconnected.
                changed = visited.size() != roomCount;
            } else {
                changed = false;
            }
        }
        Collections.sort(pending, new Edge.AscendingCostComparator());
        // Loop candidates come from the 20%-60% band of the cost-sorted list. With 50 candidates
        // and attemptLimit 1000 there are 5 tries, each at index 10 plus 0..19. Forest links
        // touching reserved rooms are skipped on an 80% roll. Added links leave the list, so the
        // band shifts.
        int max_pending = pending.size() * settings.attemptLimit / 10000;
        for (int k = 0; k < max_pending; k++) {
            int pidx = pending.size() * 2 / 10 + rng.nextInt(pending.size() * 4 / 10);
            if (pidx < 0 || pidx >= pending.size()) break;
            Edge e4 = (Edge)pending.get(pidx);
            if (settings2.forest && (((Room)rooms.get(e4.from)).reserved || ((Room)rooms.get(e4.to)).reserved) && rng.nextInt(100) < 80) {
                continue;
            }
            graph.connect(e4.from, e4.to);
            pending.remove(pidx);
        }
    }

    /**
     * Builds one level for the seed and throws on any dead end; generate catches that and retries.
     */
    private void generate2(DungeonData.DungeonInstance dng, int seed) throws Delaunay.DegenException, GenStuckException {
        System.currentTimeMillis();
        this.grid = dng;
        this.settings2 = this.grid.options;
        this.settings = DUNGEON_TYPES[this.settings2.typeIndex];
        this.dungeonId = seed;
        // Negative seeds are negated. rng is seeded from the result and altRng and the grid's seed
        // stream from rng, so a given seed repeats the draws of these streams.
        if (seed < 0) {
            this.dungeonId = -seed;
        }
        if (!this.quiet) Logger.log("dng seed: " + this.dungeonId);
        this.rng.setSeed(this.dungeonId);
        this.altRng.setSeed(this.rng.nextSeed());
        this.grid.seedRng.setSeed(this.rng.nextSeed());
        this.width = this.settings.width;
        this.height = this.settings.height;
        // Customized types swap width and height on a coin flip. hasSecret then records a map
        // wider than tall, which later code uses to pick the long axis. flipped decides which end
        // of that axis the exit walk starts from.
        if (this.settings.customized) {
            if (this.rng.nextInt(2) == 0) {
                this.width = this.settings.height;
                this.height = this.settings.width;
            }
            this.hasSecret = this.width > this.height;
            this.flipped = this.rng.nextInt(2) == 0;
        }
        this.grid.width = this.width;
        this.grid.height = this.height;
        this.area = this.width * this.height;
        this.grid.area = this.area;
        this.areaWidth = this.width;
        this.rows = this.height;
        // The basement strip comes off the long axis: off areaWidth when the map is wider than
        // tall, off rows otherwise.
        if (this.settings.customized) {
            int off = this.settings.basementLimit;
            if (off > 0 && this.settings.maxBasements > 0) {
                if (this.hasSecret) {
                    this.areaWidth -= off;
                } else {
                    this.rows -= off;
                }
            }
        }
        this.grid.prepare(true, false);
        this.tiles = this.grid.tiles;
        this.tileRoomIds = this.grid.roomIds;
        // Every cell gets a fresh Tile and room index -1 before placeRooms runs.
        for (int i = 0; i < this.area; i++) {
            this.tiles[i] = new DungeonData.Tile();
            this.tileRoomIds[i] = -1;
        }
        this.grid.markers.clear();
        this.grid.pending.clear();
        this.grid.hero = null;
        this.grid.revision = 0;
        this.rooms.clear();
        this.graph = null;
        this.exitRoom = null;
        this.bossRoom = null;
        this.entryRoom = null;
        this.bossSpot = null;
        this.activeRegion = null;
        this.pendingRegions.clear();
        this.doorB = null;
        this.doorA = null;
        this.done = Guild.inst.isDungeonJadeGate(this.grid.kind);
        // Stage order matters: rooms must exist before triangulation, the tree before corridors,
        // and corridors before walls are raised around empty cells.
        placeRooms();
        triangulate();
        buildCorridors();
        connectRooms();
        if (this.settings.customized) {
            for (int ii2 = 0; ii2 < this.area; ii2++) {
                DungeonData.Tile tile = this.tiles[ii2];
                // Type-127 cells only steered corridor carving; they return to empty so the wall
                // pass treats them like any other empty cell.
                if (tile.type == 127) {
                    tile.type = (byte)0;
                }
            }
        }
        if (this.settings.customized) {
            if (this.bossSpot != null) {
                // When a spot was recorded, it becomes a type-3 cell, subtype 2, holding fixture
                // 53.
                this.tiles[(this.bossSpot.y * this.width) + this.bossSpot.x].set((byte)3, (byte)2);
                this.grid.addFixture(53, this.bossSpot.x, this.bossSpot.y, false);
            }
        }
        if (this.settings2.forest) markDeadCells();
        // Empty cells next to floor, door or corridor cells become walls.
        for (int j2 = 0; j2 < this.height; j2++) {
            for (int i2 = 0; i2 < this.width; i2++) {
                int idx2 = (j2 * this.width) + i2;
                DungeonData.Tile c = this.tiles[idx2];
                if (c.type == 0) {
                    // The 3x3 neighbourhood is clipped at the map border. Any type 1, 4 or 3 cell
                    // in it turns the empty cell into type 2.
                    int y0 = j2 > 0 ? j2 - 1 : j2;
                    boolean finished = false;
                    while (!finished && y0 < this.height && y0 <= j2 + 1) {
                        int x0 = i2 > 0 ? i2 - 1 : i2;
                        while (x0 < this.width && x0 <= i2 + 1) {
                            if ((y0 == j2 && x0 == i2) || !Util.isAnyOf(this.tiles[(y0 * this.width) + x0].type, 1, 4, 3)) {
                                x0++;
                            } else {
                                this.tiles[idx2].setType((byte)2);
                                finished = true;
                                break;
                            }
                        }
                        y0++;
                    }
                }
            }
        }
        this.grid.hero = new DungeonData.Hero(this.grid);
        // placeEntry needs the walls from the previous pass. The edge exit follows for customized
        // types, and the entry room gets its walls before all others.
        placeEntry();
        if (this.settings.customized) placeExit();
        addWalls(this.entryRoom);
        if (this.settings.customized && this.bossSpot != null) {
            int dx, dy;
            if (this.hasSecret) { dx = this.flipped ? -1 : 1; dy = 0; }
            else { dx = 0; dy = this.flipped ? -1 : 1; }
            // With a spot recorded, the exit room is the first suitable room reached walking from
            // the spot in the exit direction with up to two turns; failing that, findMinorBossRoom
            // samples one.
            Room lr = this.exitRoom = findNearbyRoom(this.bossSpot.x, this.bossSpot.y, dx, dy, 2);
            if (lr == null) lr = findMinorBossRoom(this.bossSpot.x, this.bossSpot.y, dx, dy);
            this.exitRoom = lr;
        }
        for (Room room : (ArrayList<Room>) this.rooms) {
            if (room != this.entryRoom) addWalls(room);
        }
        if (!this.settings2.forest) placeCenterRoom();
        decorateRooms();
        for (Room path : (ArrayList<Room>) this.rooms) {
            // tileCount is the full rectangle for shape 0. For other shapes it counts the floor
            // cells still assigned to the room.
            if (path.shape == 0) {
                path.tileCount = path.width * path.height;
            } else {
                for (int i3 = 0; i3 < path.height; i3++) {
                    for (int ii3 = 0; ii3 < path.width; ii3++) {
                        int idx3 = ((path.top + i3) * this.width) + path.left + ii3;
                        if (this.tiles[idx3].isFloor() && this.tileRoomIds[idx3] == path.index) {
                            path.tileCount++;
                        }
                    }
                }
            }
        }
        // Both rule passes share one count array, so each limit covers open rooms and other rooms
        // together.
        int[] assignCount = new int[roomTemplates.length];
        assignTypesFromRules(true, assignCount);
        assignTypesFromRules(false, assignCount);
        assignRoomTypes();
        if (this.settings2.forest) placeForestLayout();
        if (!this.settings2.forest) {
            placeLevers();
            placeLadders();
        }
        if (this.settings2.forest) {
            for (int i4 = 0; i4 < this.height; i4++) {
                for (int ii4 = 0; ii4 < this.width; ii4++) {
                    int idx4 = (this.width * i4) + ii4;
                    DungeonData.Tile t = this.tiles[idx4];
                    // Forest: walls and doors that no open room touches become types 7 and 8. Only
                    // fixtures 53 and 28 may stand on such cells; any other fixture aborts
                    // generation.
                    if ((t.type == 2 || t.type == 3) && !touchesOpenRoom(ii4, i4)) {
                        DungeonData.Marker w = this.grid.fixtures[idx4];
                        if (w != null) {
                            if (!Util.isEitherOf(w.fixture.kind, 53, 28)) {
                                throw new RuntimeException("obj in forest wall/door");
                            }
                        } else {
                            if (t.type == 2) t.setType((byte)7);
                            else t.setType((byte)8);
                        }
                    }
                }
            }
            // Forest rooms of at least 5x5 that are not reserved, fixed, sealed or type 16 get
            // cells marked along all four edges, at random steps of 1 to 5.
            for (Room path2 : (ArrayList<Room>) this.rooms) {
                if (!path2.reserved && !path2.fixed && !path2.sealed) {
                    int y2 = 0;
                    int x2 = 0;
                    if (path2.type != 16 && path2.width >= 5 && path2.height >= 5) {
                        y2 = path2.top;
                        for (x2 = path2.left + this.altRng.nextInt(5); x2 < path2.left + path2.width; x2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, false);
                        }
                        y2 = (path2.top + path2.height) - 1;
                        for (x2 = path2.left + this.altRng.nextInt(5); x2 < path2.left + path2.width; x2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, false);
                        }
                        x2 = path2.left;
                        for (y2 = path2.top + this.altRng.nextInt(5); y2 < path2.top + path2.height; y2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, true);
                        }
                        x2 = (path2.left + path2.width) - 1;
                        for (y2 = path2.top + this.altRng.nextInt(5); y2 < path2.top + path2.height; y2 += 1 + this.altRng.nextInt(5)) {
                            markCell(path2, x2, y2, true);
                        }
                    }
                }
            }
        }
        applyDecorations();
        clearAroundExits();
        if (this.doorA != null && this.grid.isInside(this.doorA.pos) && isPlaceable(this.doorA.pos.x, this.doorA.pos.y, null, false)) {
            this.grid.placeMarker(this.doorA, true);
        }
        if (this.doorB != null && this.grid.isInside(this.doorB.pos) && isPlaceable(this.doorB.pos.x, this.doorB.pos.y, null, false)) {
            this.grid.placeMarker(this.doorB, true);
        }
        // The hero's cell must be type 1; otherwise the run is fatal.
        if (this.tiles[(this.grid.hero.pos.y * this.width) + this.grid.hero.pos.x].type != 1) {
            throw new GenStuckException(true, "hero wrong pos");
        }
        this.grid.hero.state = 1;
        this.grid.placeHero(this.grid.hero, true);
        if (this.settings2.forest) {
            for (Room room2 : (ArrayList<Room>) this.rooms) {
                if (((room2.reserved || room2.type == 16) && !room2.special && room2 != this.activeRegion) && !this.pendingRegions.contains(room2)) {
                    this.pendingRegions.add(room2);
                }
            }
        }
        placeItems();
        if (!this.settings2.forest) {
            placeObjects(true);
            placeObjects(false);
        }
        spawnMonsters();
        populate();
        applyRoomTiles();
        // Marks between minItems and maxItems open cells with decor bit 32. Cells are drawn at
        // random and must be away from types 3 and 8 and from passage cells; the search gives up
        // after 5000 draws.
        if (this.settings2.minItems > 0) {
            int count = this.rng.nextRange(this.settings2.minItems, this.settings2.maxItems);
            int n = 0;
            int tries = 0;
            while (tries < 5000) {
                tries++;
                int ix = 1 + this.rng.nextInt(this.width - 2);
                int iy = 1 + this.rng.nextInt(this.height - 2);
                int idx5 = (iy * this.width) + ix;
                DungeonData.Tile c2 = this.tiles[idx5];
                if (c2.isOpen() && this.grid.fixtures[idx5] == null && !Util.isEitherOf(this.tiles[idx5 - 1].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 + 1].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 - this.width].type, 3, 8) && !Util.isEitherOf(this.tiles[idx5 + this.width].type, 3, 8) && !this.tiles[idx5 - 1].isPassage() && !this.tiles[idx5 + 1].isPassage() && !this.tiles[idx5 - this.width].isPassage() && !this.tiles[idx5 + this.width].isPassage()) {
                    c2.decor = (byte) (c2.decor | 32);
                    n++;
                    if (n >= count) break;
                }
            }
        }
        if (!this.settings2.forest) placeKeys();
        if (this.settings2.forest) {
            for (int ty = 0; ty < this.height; ty++) {
                for (int tx = 0; tx < this.width; tx++) {
                    int tidx = (this.width * ty) + tx;
                    DungeonData.Tile c4 = this.tiles[tidx];
                    if (c4.isOpen()) {
                        // Forest: 18% of free open cells with no type-3 neighbour become type 9. A
                        // type-8 cell, on a 40% roll, seeds 7 to 15 draws within three cells,
                        // which turn free corridor cells of unreserved rooms into type 10.
                        if (this.grid.fixtures[tidx] == null && this.tiles[tidx - 1].type != 3 && this.tiles[tidx + 1].type != 3 && this.tiles[tidx - this.width].type != 3 && this.tiles[tidx + this.width].type != 3 && this.rng.nextInt(100) < 18) {
                            c4.set((byte)9, (byte)0);
                        }
                    } else if (c4.type == 8 && this.rng.nextInt(100) < 40) {
                        int cnt = this.rng.nextRange(7, 15);
                        for (int ketCnt = 0; ketCnt < cnt; ketCnt++) {
                            int ox = (tx + this.rng.nextInt(7)) - 3;
                            int oy = (ty + this.rng.nextInt(7)) - 3;
                            if ((ox != tx || oy != ty) && ox >= 1 && oy >= 1 && ox < this.width - 1 && oy < this.height - 1) {
                                int ofsIdx = (oy * this.width) + ox;
                                short ri = this.tileRoomIds[ofsIdx];
                                if (ri != -1 && !((Room)this.rooms.get(ri)).reserved && isFreeCorridor(ofsIdx)) {
                                    this.tiles[ofsIdx].set((byte)10, (byte)0);
                                }
                            }
                        }
                    }
                }
            }
            for (Room room3 : (ArrayList<Room>) this.rooms) {
                // Type-20 rooms get draws for 70-99% of their area, each turning a free corridor
                // cell of the room into type 10.
                if (room3.type == 20) {
                    int c5 = (room3.width * room3.height * (70 + this.altRng.nextInt(30))) / 100;
                    for (int qq = 0; qq < c5; qq++) {
                        int rx = this.altRng.nextInt(room3.width);
                        int ry = this.altRng.nextInt(room3.height);
                        int ridx = ((room3.top + ry) * this.width) + (room3.left + rx);
                        if (this.tileRoomIds[ridx] == room3.index && isFreeCorridor(ridx)) {
                            this.tiles[ridx].set((byte)10, (byte)0);
                        }
                    }
                }
            }
        }
        // The final check after sealing: fewer objectives than loopChance is fatal.
        this.grid.seal(true);
        this.grid.seed = this.dungeonId;
        this.grid.prepare(false, true);
        this.grid.objectives = this.grid.countObjectives();
        if (this.grid.objectives < this.settings.loopChance) {
            throw new GenStuckException(true, "not enough objectives");
        }
    }

    /**
     * Picks a decor value for wall cell tx from the room owning the neighbouring cell rooms_idx.
     * It may copy the value to the cells offset before and after tx, where offset is 1 for a
     * horizontal run and width for a vertical one.
     */
    private void fillRoom(int tx, int rooms_idx, int offset) {
        short rid = this.tileRoomIds[rooms_idx];
        Room room = (rid < 0 || rid >= this.rooms.size()) ? null : (Room)this.rooms.get(rid);
        int rt = room != null ? room.type : 0;
        byte tile = -1;
        // Sealed rooms give 1. Outside forests, or in reserved rooms, a typed room gives 12 when
        // large enough, 9 or 11 for type 2 with altRules, and otherwise a value from its
        // template's choices. Unreserved forest cells draw from template 18.
        if (room != null && room.sealed) {
            tile = (byte)1;
        } else if (!this.settings2.forest || (room != null && room.reserved)) {
            if (rt != 0) {
                if (room.isLargeEnough()) {
                    tile = (byte)12;
                } else if (rt == 2 && this.settings2.altRules) {
                    if (this.altRng.nextInt(100) < 50) tile = (byte)9;
                    else tile = (byte)11;
                } else {
                    Util.IntArray choices = roomTemplates[rt].choices;
                    if (choices != null) tile = (byte)choices.pick(this.altRng);
                }
            }
        } else {
            Util.IntArray choices = roomTemplates[18].choices;
            tile = (byte)choices.pick(this.altRng);
        }
        // When nothing was chosen, the value comes from template 17 in forests for rooms that are
        // missing or not special, and from template 0 otherwise.
        if (tile == -1) {
            int rt2 = this.settings2.forest ? ((room == null || !room.special) ? 17 : 0) : 0;
            tile = (byte)roomTemplates[rt2].choices.pick(this.altRng);
        }
        // Values 15 and 9 spread to each neighbour on a one-in-three roll; 12 in a type-1 room
        // fills all three cells. Decor 0 writes nothing.
        if (tile != 0) {
            this.tiles[tx].decor = tile;
            if (tile != 15 && tile != 9) {
                if (tile == 12 && rt == 1) {
                    this.tiles[tx - offset].decor = tile;
                    this.tiles[tx + offset].decor = tile;
                }
            } else {
                if (this.altRng.nextInt(3) == 0) this.tiles[tx - offset].decor = tile;
                if (this.altRng.nextInt(3) == 0) this.tiles[tx + offset].decor = tile;
            }
        }
    }

    /**
     * Priority: an explicit item id; then the quest's required item, when the boss must drop it
     * and the quest ends through an NPC of this dungeon kind; then the lookup for the monster;
     * then fallbackItem.
     */
    private int chooseItemId(int k2_item_id, boolean quest, int itemId, Guild.Quest tempQuest) {
        if (itemId != 0) return itemId;
        if (quest && tempQuest != null && tempQuest.endByNpcReqItemId != 0 && tempQuest.bEndByNpcReqItemDropByBoss) {
            if (tempQuest.isQuestEndByDungeonNpc(0, this.grid.kind)) return tempQuest.endByNpcReqItemId;
        }
        int itemId2 = DungeonData.lookupItem(k2_item_id);
        if (itemId2 != 0) return itemId2;
        return DungeonData.fallbackItem(this.settings2, quest);
    }

    /**
     * Adds wall decor in four passes: one mid-wall feature per room, then horizontal and vertical
     * three-cell wall runs through fillRoom, then corner decor on type-2 cells.
     */
    private void applyDecorations() {
        Room r;
        Iterator it = rooms.iterator();
        while (it.hasNext()) {
            r = (Room) it.next();

            // Strict levels only decorate the entry room.
            if (settings.strict && !r.entry) {
                continue;
            }

            if (Util.isOneOf(r.kind, 2, 12) || r.isLargeEnough() || r.width < 5 || r.height < 5) {
                continue;
            }

            // Rolls below 30 try the middle of the top wall, 30-59 the middle of the right wall,
            // and higher rolls add nothing. The cell must be blank between two type-2 walls, with
            // three type-1 cells inside.
            int g = r3.nextInt(100);

            if (g < 60) {
                int f = (g < 30) ? 1 : 0;

                if (f != 0) {
                    // cell above the middle of the top edge
                    int idx = (r.y - 1) * width + r.x + r.width / 2;

                    if (tiles[idx].isBlank() && tiles[idx - 1].type == 2 && tiles[idx + 1].type == 2) {
                        if (tiles[idx + width].type == 1 &&
                            tiles[idx + width - 1].type == 1 &&
                            tiles[idx + width + 1].type == 1) {
                            tiles[idx].decor = 3;
                        }
                    }
                } else {
                    // cell right of the middle of the right edge
                    int idx = (r.y + r.height / 2) * width + r.x + r.width;
                    if (tiles[idx].isBlank() && tiles[idx - width].type == 2 && tiles[idx + width].type == 2) {
                        if (tiles[idx - 1].type == 1 &&
                            tiles[idx - width - 1].type == 1 &&
                            tiles[idx + width - 1].type == 1) {
                            tiles[idx].decor = 3;
                        }
                    }
                }
            }
        }

        // Horizontal runs: three blank cells between edge cells two away, with solid cells below,
        // are decorated from the room below, and x then skips past the run. A non-blank cell also
        // skips its right neighbour.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                int idx = width * y + x;

                if (tiles[idx].isBlank()) {
                    if (tiles[idx - 1].isBlank() && tiles[idx + 1].isBlank()) {
                        if (tiles[idx - 2].isEdge() && tiles[idx + 2].isEdge()) {
                            if (tiles[width + idx - 1].isSolid() && tiles[width + idx].isSolid() && tiles[width + idx + 1].isSolid()) {
                                fillRoom(idx, width + idx, 1);
                                x += 2; // skip the cells just handled
                            }
                        }
                    }
                } else {
                    x++;
                }
            }
        }

        // Vertical runs use the same test turned, with solid cells on the left, and take the room
        // to the left.
        for (int c, x = 1; x < width; x++) {
            for (int y = 2; y < height - 2; y++) {
                c = width * y + x;

                if (tiles[c].isBlank()) {
                    if (tiles[c - width].isBlank() && tiles[c + width].isBlank()) {
                        if (tiles[c - width * 2].isEdge() && tiles[c + width * 2].isEdge() && tiles[c - width - 1].isSolid() &&
                            tiles[c - 1].isSolid() && tiles[c + width - 1].isSolid()) {
                            fillRoom(c, c - 1, width);
                            y += 2;
                        }
                    }
                } else {
                    y++;
                }
            }
        }

        // y within (0, h - 1); x within (0, w)
        for (int c, x = 1; x < width; x++) {
            for (int y = 0; y < height - 1; y++) {
                c = y * width + x;

                // On type-2 cells: where two wall neighbours form an L whose diagonal cell is in
                // the active region, decor 12. Otherwise, a cell with blank cells left and below
                // and a solid cell below-left gets 16 on a 40% roll, unless a (2, 7) cell lies two
                // away. A cell with walls right and above and clear cells opposite gets 17 on a
                // 35% roll.
                if (tiles[c].type == 2) {
                    if ((x < width - 1 && y > 0 && tiles[c + 1].type == 2 && tiles[c - width].type == 2 &&
                         isInActiveRegion(c + 1 - width)) ||
                        (tiles[c - 1].type == 2 && tiles[c + width].type == 2 &&
                         isInActiveRegion(c - 1 + width)) ||
                        (y > 0 && tiles[c - 1].type == 2 && tiles[c - width].type == 2 &&
                         isInActiveRegion(c - 1 - width)) ||
                        (x < width - 1 && tiles[c + 1].type == 2 && tiles[c + width].type == 2 &&
                         isInActiveRegion(c + 1 + width))) {
                        tiles[c].decor = 12;
                    } else if (tiles[c - 1].isBlank() && tiles[c + width].isBlank() && tiles[c + width - 1].isSolid()) {
                        if (!((x >= 2 && tiles[c - 2].matches(2, 7)) ||
                              (y < height - 2 && tiles[c + width * 2].matches(2, 7))) && r3.nextInt(100) < 40) {
                            tiles[c].decor = 16;
                        }
                    } else if (x < width - 1 && y > 0 && tiles[c + 1].type == 2 && tiles[c - width].type == 2 &&
                               tiles[c - 1].isClear() && tiles[c + width].isClear() && tiles[c + width - 1].isClear() &&
                               r3.nextInt(100) < 35) {
                        tiles[c].decor = 17;
                    }
                }
            }
        }
    }

    //
    // find a suitable location for a door on the top or right edge of a room
    //
    private DungeonData.Placement findDoorSpot(Room r) {
        int side, spot, idx, x, y, dx, dy, nx, ny;
        boolean b, doubleDoor;

        for (int t = 0; t < 40; t++) {
            // A draw below the width picks a column and walks down from the top row; a higher draw
            // picks a row and walks left from the right column. The first room cell that is not
            // type 2 decides: the cell beyond it (above it, or to its right) must be an unmarked
            // wall.
            spot = rng.nextInt(r.width + r.height);
            side = r.width;

            if (spot >= side) {
                spot -= side;
                dy = 0;
            } else {
                dy = 1;
            }

            y = r.y;

            if (dy != 0) {
                x = r.x + spot;
            } else {
                side--;
                x = r.x + side;
                y += spot;
            }

            dx = dy != 0 ? 0 : -1;

            while (true) {
                if (tileRoomIds[y * width + x] == r.roomId && tiles[y * width + x].type != 2) {
                    nx = x - dx;
                    ny = y - dy;
                    idx = ny * width + nx;

                    if (tiles[idx].type == 2 && grid.markers[idx] == null) {
                        // The first test fits a top-wall spot (floor below, walls left and right);
                        // b fits a right-wall spot (floor left, walls above and below). The third
                        // Placement argument is b, so side-wall spots come back rotated.
                        doubleDoor = ny < height - 1 && tiles[idx + width].isFree() && grid.markers[idx + width] == null &&
                            nx > 0 && tiles[idx - 1].type == 2 && grid.markers[idx - 1] == null &&
                            nx < width - 1 && tiles[idx + 1].type == 2 && grid.markers[idx + 1] == null;

                        b = nx > 0 && tiles[idx - 1].isFree() && grid.markers[idx - 1] == null &&
                            ny > 0 && tiles[idx - width].type == 2 && grid.markers[idx - width] == null &&
                            ny < height - 1 && tiles[idx + width].type == 2 && grid.markers[idx + width] == null;

                        // exactly one of the two layouts must fit
                        if ((!doubleDoor && !b) || (doubleDoor && b)) {
                            break;
                        }

                        // The two cells diagonal to the spot on the room side must also be free of
                        // types 3, 8 and 5 and of blocking markers.
                        if (b ?
                            (isFreeTile(idx - width - 1, true, 0) && isFreeTile(idx + width - 1, true, 0)) :
                            (isFreeTile(idx + width - 1, true, 0) && isFreeTile(idx + width + 1, true, 0))) {

                            return new DungeonData.Placement(nx, ny, b);
                        }
                    }
                    break;
                }

                if (dy != 0) {
                    y++;
                    if (y < r.y + r.height - 1) {
                        continue;
                    }
                } else {
                    x--;
                    if (x > r.x + 1) {
                        continue;
                    }
                }
                break;
            }
        }

        return null;
    }

    /**
     * Returns an odd number below sz, drawn uniformly: sz 7 gives 1, 3 or 5, and sz 8 also allows
     * 7. sz of 2 or less gives 1.
     */
    private int randomOddSize(int sz) {
        return sz <= 2 ? 1 : (2 * rng.nextInt(sz / 2) + 1);
    }

    /**
     * Looks for a free cell for a fixture in room r: 50 tries with useBiasedFit, else 7. Each
     * candidate must pass the tests below in order.
     */
    private DungeonData.Placement findPlacement(Room r, boolean spacing,
                                                int margin, boolean checkA,
                                                boolean useBiasedFit,
                                                DungeonData.Fixture f, boolean flipped,
                                                Util.Point bias,
                                                boolean horizontal,
                                                boolean clear) {

        int roomX = r.x, roomY = r.y, roomW = r.width, roomH = r.height;
        int x, y, t = 0;

        // margin trims at most (side-1)/2 cells from each side: a 9-wide room with margin 3 keeps
        // x+3..x+5.
        if (margin > 0) {
            int w = Math.min(margin, (roomW - 1) / 2);
            int h = Math.min(margin, (r.height - 1) / 2);

            roomX += w;
            roomY += h;
            roomW -= w * 2;
            roomH -= h * 2;
        }

        boolean areaFlag = f != null && f.isMultiCell();

        int attempts = useBiasedFit ? 50 : 7;

        attempt:
        for (; t < attempts; t++) {
            // With a bias point and horizontal set, the candidate is one orthogonal step from the
            // bias point. With a bias point alone, the first 40 tries use windows of 3, 5, 7 and 9
            // cells around it, widening every 10 tries; later tries are uniform over the area.
            if (bias != null && horizontal) {
                // one step from the bias point in a random direction
                int mul = rng.nextInt(4);

                x = bias.x;
                y = bias.y;

                int amt = (mul & 1) != 0 ? 1 : -1;

                if ((mul & 2) != 0) {
                    x += amt;
                } else {
                    y += amt;
                }
            } else if (bias != null && t < 40) {
                // search around the bias point with increasing distances
                int rng = (t < 10 ? 3 : (t < 20 ? 5 : (t < 30 ? 7 : 9)));
                int half = rng / 2;

                x = bias.x + this.rng.nextInt(rng) - half;
                y = bias.y + this.rng.nextInt(rng) - half;

                if (x < roomX || y < roomY || x >= roomX + roomW || y >= roomY + roomH) {
                    continue;
                }
            } else {
                x = roomX + rng.nextInt(roomW);
                y = roomY + rng.nextInt(roomH);
            }

            if (tileRoomIds[y * width + x] != r.roomId) {
                // outside room bounds
                continue;
            }

            if (!canPlaceExit(x, y, checkA, spacing)) {
                continue;
            }

            // Flag bit 2 requires the cells right of and above the anchor to be free and unmarked;
            // bit 1 requires the same of the cells left of and below it.
            if (f != null && f.flags != 0) {
                if ((f.flags & 2) != 0) {
                    if (!tiles[y * width + x + 1].isFree() || grid.markers[y * width + x + 1] != null) {
                        continue;
                    }

                    if (!tiles[(y - 1) * width + x].isFree() || grid.markers[(y - 1) * width + x] != null) {
                        continue;
                    }
                }

                if ((f.flags & 1) != 0) {
                    if (!tiles[y * width + x - 1].isFree() || grid.markers[y * width + x - 1] != null) {
                        continue;
                    }

                    if (!tiles[(y + 1) * width + x].isFree() || grid.markers[(y + 1) * width + x] != null) {
                        continue;
                    }
                }
            }

            if (f != null && f.needsClearance) {
                if (!tiles[(y - 1) * width + x].isPassable() || !tiles[y * width + x + 1].isPassable()) {
                    continue;
                }
            }

            // Multi-cell fixtures extend right and up from the anchor, with spans swapped when
            // flipped. Every covered cell must pass canPlaceExit.
            if (areaFlag) {
                int cc = flipped ? f.spanW : f.spanH;
                int dd = flipped ? f.spanH : f.spanW;

                for (int i = 0; i < cc; i++) {
                    for (int j = 0; j < dd; j++) {
                        if (i != 0 || j != 0) {
                            if (!canPlaceExit(x + j, y - i, checkA, spacing)) {
                                continue attempt;
                            }
                        }
                    }
                }
            }

            if (clear && overlapsRoom(x, y, f, flipped)) {
                continue;
            }

            if (spacing && !isPlaceable(x, y, f, flipped)) {
                continue;
            }

            return new DungeonData.Placement(x, y, flipped);
        }

        return null;
    }

    /**
     * Draws innerWidth * innerHeight / 2 random inner cells. An empty cell without a marker
     * becomes marked (1, 1) when one whole side, corners included, is marked and the opposite side
     * is entirely empty. For example, marked cells on all three above and empty cells on all three
     * below give f2 = 3 and f3 = 3.
     */
    private void markDeadCells() {
        int n = innerWidth * innerHeight / 2, x, y, c;

        for (int f1, f2, f3, f4, f5, f6, f7, f8, i = 0; i < n; i++) {
            x = rng.nextInt(innerWidth - 2) + 1;
            y = rng.nextInt(innerHeight - 2) + 1;
            c = y * width + x;

            if (tiles[c].type != 0 || grid.markers[c] != null) {
                continue;
            }

            // per side: count of empty (odd) and marked (even) cells including its corners
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            f5 = 0;
            f6 = 0;
            f7 = 0;
            f8 = 0;
            if (tiles[c - width].type == 0) {
                f1 = 1;
            } else if (tiles[c - width].isMarked()) {
                f2 = 1;
            }

            if (tiles[c + width].type == 0) {
                f3 = 1;
            } else if (tiles[c + width].isMarked()) {
                f4 = 1;
            }

            if (tiles[c - 1].type == 0) {
                f5 = 1;
            } else if (tiles[c - 1].isMarked()) {
                f6 = 1;
            }

            if (tiles[c + 1].type == 0) {
                f7 = 1;
            } else if (tiles[c + 1].isMarked()) {
                f8 = 1;
            }

            if (tiles[c - width - 1].type == 0) {
                ++f1;
                ++f5;
            } else if (tiles[c - width - 1].isMarked()) {
                ++f2;
                ++f6;
            }

            if (tiles[c - width + 1].type == 0) {
                ++f1;
                ++f7;
            } else if (tiles[c - width + 1].isMarked()) {
                ++f2;
                ++f8;
            }

            if (tiles[c + width - 1].type == 0) {
                ++f3;
                ++f5;
            } else if (tiles[c + width - 1].isMarked()) {
                ++f4;
                ++f6;
            }

            if (tiles[c + width + 1].type == 0) {
                ++f3;
                ++f7;
            } else if (tiles[c + width + 1].isMarked()) {
                ++f4;
                ++f8;
            }

            if ((f2 == 3 && f3 == 3) || (f4 == 3 && f1 == 3) || (f6 == 3 && f7 == 3) || (f8 == 3 && f5 == 3)) {
                tiles[c].setPair((byte) 1, (byte) 1);
            }
        }
    }

    /**
     * Like findDoorSpot, but returns a room cell on the top row or right column whose outer
     * neighbour is an open tile and that passes canPlaceExit; flipped is set for the right column.
     * A multi-cell fixture also needs open tiles along the edge for its span, and a spot is
     * dropped when the two rows past the span are both type 1.
     */
    private DungeonData.Placement findSlideSpot(Room r, DungeonData.Fixture f) {
        int side, spot, x, y, dx, dy, i, j;
        boolean areaFlag = f != null && f.isMultiCell();
        boolean flipped;

        for (int t = 0; t < 7; t++) {
            spot = rng.nextInt(r.width + r.height);
            side = r.width;

            if (spot >= side) {
                spot -= side;
                dy = 0;
            } else {
                dy = 1;
            }

            flipped = dy == 0;

            y = r.y;

            if (dy != 0) {
                x = r.x + spot;
            } else {
                side--;
                x = r.x + side;
                y += spot;
            }

            dx = dy != 0 ? 0 : -1;

            search:
            while (true) {
                if (tileRoomIds[y * width + x] == r.roomId && !Util.isOneOf(tiles[y * width + x].type, 2, 7)) {
                    if (tiles[(y - dy) * width + x - dx].isOpenTile() && canPlaceExit(x, y, true, true) &&
                        (f == null || !f.checkCorners || !tiles[(y - 1) * width + x + 1].matches(2, 16))) {

                        i = 1;

                        if (areaFlag) {
                            if (dy != 0) {
                                for (; i < (flipped ? f.spanH : f.spanW); i++) {
                                    if (!tiles[(y - 1) * width + x + i].isOpenTile()) {
                                        break search;
                                    }
                                }
                                j = i;
                                i = 1;
                            } else {
                                for (; i < (flipped ? f.spanW : f.spanH); i++) {
                                    if (!tiles[(y - i) * width + x + 1].isOpenTile()) {
                                        break search;
                                    }
                                }
                                j = 1;
                            }
                        } else {
                            j = 1;
                        }

                        if (dy != 0) {
                            if (x + j >= width) {
                                break;
                            }
                            if (tiles[y * width + x + j].type == 1 &&
                                tiles[(y - 1) * width + x + j].type == 1) {
                                break;
                            }
                        } else {
                            if (y - i < 0) {
                                break;
                            }
                            if (tiles[(y - i) * width + x].type == 1 &&
                                tiles[(y - i) * width + x + 1].type == 1) {
                                break;
                            }
                        }

                        if (areaFlag) {
                            if (dy != 0) {
                                y += (flipped ? f.spanW : f.spanH) - 1;
                            } else {
                                x -= (flipped ? f.spanH : f.spanW) - 1;
                            }

                            int cc = flipped ? f.spanW : f.spanH;
                            int dd = flipped ? f.spanH : f.spanW;

                            for (int k = 0; k < cc; k++) {
                                for (int m = 0; m < dd; m++) {
                                    if (!canPlaceExit(x + m, y - k, true, true)) {
                                        break search;
                                    }
                                }
                            }
                        }

                        if (isPlaceable(x, y, f, flipped)) {
                            return new DungeonData.Placement(x, y, flipped);
                        }
                    }
                    break;
                }

                if (dy != 0) {
                    y++;
                    if (y < r.y + r.height - 1) {
                        continue;
                    }
                } else {
                    x--;
                    if (x > r.x + 1) {
                        continue;
                    }
                }
                break;
            }
        }

        return null;
    }

    /**
     * Moves p itself by (dx, dy) on each step, so the caller's point ends where the walk stopped.
     * Returns true at the first cell that is not empty.
     */
    private boolean isPathBlocked(Util.Point p, int dx, int dy, int length) {
        for (int i = 0; i < length; i++) {
            if (tiles[p.y * width + p.x].type != 0) {
                return true; // hit something
            }

            p.x += dx;
            p.y += dy;
        }

        return false;
    }

    /**
     * Makes 100 random draws for a room that is not excluded or reserved and has at least 49
     * cells; returns null when none is found.
     */
    private Room pickRegion() {
        int i = 0, idx;
        Room room;

        while (i < 100) {
            idx = rng.nextInt(rooms.size());
            room = (Room) rooms.get(idx);

            if (!isExcluded(room) && !room.reserved && room.width * room.height >= 49) {
                return room;
            }

            ++i;
        }

        return null;
    }

    /**
     * Clamps the box to the map, then removes unmarked walls that no longer separate anything. A
     * wall is cleared when both sides on one axis are empty or off the map, or when two adjacent
     * sides are and the diagonal cell between the two other sides is empty too. A wall with only
     * one open side stays; e.g. left and top open with the bottom-right cell empty is cleared.
     */
    private void clearRedundantCells(int fromX, int fromY, int toX, int toY) {
        fromX = (fromX < 0) ? 0 : fromX;
        toX = (toX >= width) ? width - 1 : toX;
        fromY = (fromY < 0) ? 0 : fromY;
        toY = (toY >= height) ? height - 1 : toY;

        int left, right, top, bottom;

        for (int x, y = fromY; y <= toY; y++) {
            for (x = fromX; x <= toX; x++) {
                int idx = y * width + x;

                if (tiles[idx].type == 2 && grid.markers[idx] == null) {
                    // offset toward an empty or off-map side, 0 where the side is taken
                    left = (x != 0 && tiles[idx - 1].type != 0) ? 0 : -1;
                    right = (x != width - 1 && tiles[idx + 1].type != 0) ? 0 : 1;
                    top = (y != 0 && tiles[idx - width].type != 0) ? 0 : -1;
                    bottom = (y != height - 1 && tiles[idx + width].type != 0) ? 0 : 1;

                    boolean clear;

                    if ((left == 0 || right == 0) && (top == 0 || bottom == 0)) {
                        if (left + right != 0 && top + bottom != 0) {
                            // open corner: look at the diagonally opposite cell
                            int ox = x - left - right;
                            int oy = y - top - bottom;

                            clear = ox < 0 || ox >= width || oy < 0 || oy >= height || tiles[oy * width + ox].type == 0;
                        } else {
                            clear = false;
                        }
                    } else {
                        clear = true;
                    }

                    if (clear) {
                        tiles[idx].setPair((byte) 0, (byte) 0);
                    }
                }
            }
        }
    }

    /**
     * Links every pair of rooms that share a Delaunay triangle of their centres; a null result
     * leaves the graph without links. A DegenException passes up to generate, which reports it and
     * retries.
     */
    private void triangulate() throws Delaunay.DegenException {
        graph = new AdjacencyGraph(rooms.size());
        Delaunay.Point[] points = new Delaunay.Point[roomCount];

        for (int i = 0; i < roomCount; ++i) {
            points[i] = ((Room) rooms.get(i)).toVector();
        }

        ArrayList triangles = Delaunay.triangulate(points);
        if (triangles != null) {
            for (int i = triangles.size() - 1; i >= 0; --i) {
                Delaunay.IndexTriangle triangle = (Delaunay.IndexTriangle) triangles.get(i);
                int first = triangle.first;
                int second = triangle.second;
                int third = triangle.third;
                graph.connect(first, second);
                graph.connect(second, third);
                graph.connect(first, third);
            }
        }
    }

    /**
     * Clears the cell of every object-40 marker and three cells around it: above, below and
     * above-left when the marker is rotated, otherwise left, right and below-right.
     */
    private void clearAroundExits() {
        for (DungeonData.Marker marker : (ArrayList<DungeonData.Marker>) grid.markers) {
            if (marker.fixture.id == 40) {
                Util.Point position = marker.position;
                int index = position.y * width + position.x;
                tiles[index].clear();

                if (marker.rotated) {
                    tiles[index - width].clear();
                    tiles[width + index].clear();
                    tiles[index - width - 1].clear();
                } else {
                    tiles[index - 1].clear();
                    tiles[index + 1].clear();
                    tiles[index + width + 1].clear();
                }
            }
        }
    }

    /**
     * Builds a mask per side of the footprint from occupied cells around it: bits 1 and 4 for the
     * side's two ends, bit 2 when the whole side is occupied. Rejects a spot where a side has both
     * ends occupied with a gap between them (mask 5), where opposite diagonal corners pinch it
     * (top 1 with bottom 4 or the reverse), or where all four sides are 7. For a single cell,
     * occupied above-left and above-right with a free cell above gives top 5 and is rejected.
     */
    private boolean isPlaceable(int x, int y, DungeonData.Fixture fixture, boolean swapped) {
        int index = width * y + x;
        boolean large = fixture != null && fixture.isLarge();
        byte spanX;
        if (large) {
            spanX = swapped ? fixture.height : fixture.width;
        } else {
            spanX = 1;
        }
        int rowOffset = large ? (swapped ? fixture.width : fixture.height) * width : width;
        DungeonData.DungeonInstance map = grid;
        int above = index - rowOffset;

        // Side masks: bit 1 and bit 4 mark the two blocked corners of a side, bit 2 marks a fully blocked side.
        int leftMask = map.isOccupied(above - 1) ? 1 : 0;
        int topMask;
        int rightMask;
        if (map.isOccupied(above + spanX)) {
            topMask = leftMask | 4;
            rightMask = 1;
        } else {
            topMask = leftMask;
            rightMask = 0;
        }

        int bottomMask;
        if (map.isOccupied(width + index - 1)) {
            leftMask |= 4;
            bottomMask = 1;
        } else {
            bottomMask = 0;
        }

        if (map.isOccupied(width + index + spanX)) {
            rightMask |= 4;
            bottomMask |= 4;
        }

        if (large) {
            leftMask |= 2;
            rightMask |= 2;
            topMask |= 2;
            bottomMask |= 2;

            byte spanAcross = swapped ? fixture.height : fixture.width;
            for (int k = 0; k < spanAcross; ++k) {
                if (map.isOccupied(above + k)) {
                    leftMask |= 1;
                    rightMask |= 1;
                    if (spanAcross > 1) {
                        topMask |= k == 0 ? 1 : 4;
                    }
                } else {
                    topMask &= ~2;
                }

                if (map.isOccupied(width + index + k)) {
                    leftMask |= 4;
                    rightMask |= 4;
                    if (spanAcross > 1) {
                        bottomMask |= k == 0 ? 1 : 4;
                    }
                } else {
                    bottomMask &= ~2;
                }
            }

            byte spanDown = swapped ? fixture.width : fixture.height;
            for (int k = 0; k < spanDown; ++k) {
                if (map.isOccupied(index - width * k - 1)) {
                    topMask |= 1;
                    bottomMask |= 1;
                    if (spanDown > 1) {
                        leftMask |= k == 0 ? 4 : 1;
                    }
                } else {
                    leftMask &= ~2;
                }

                if (map.isOccupied(index - width * k + spanX)) {
                    topMask |= 4;
                    bottomMask |= 4;
                    if (spanDown > 1) {
                        rightMask |= k == 0 ? 4 : 1;
                    }
                } else {
                    rightMask &= ~2;
                }
            }
        } else {
            if (map.isOccupied(index - width)) {
                leftMask |= 1;
                rightMask |= 1;
                topMask |= 2;
            }

            if (map.isOccupied(width + index)) {
                leftMask |= 4;
                rightMask |= 4;
                bottomMask |= 2;
            }

            if (map.isOccupied(index - 1)) {
                topMask |= 1;
                bottomMask |= 1;
                leftMask |= 2;
            }

            if (map.isOccupied(index + 1)) {
                topMask |= 4;
                bottomMask |= 4;
                rightMask |= 2;
            }
        }

        return leftMask != 5 && rightMask != 5 && topMask != 5 && bottomMask != 5
                && (topMask != 1 || bottomMask != 4) && (topMask != 4 || bottomMask != 1)
                && (leftMask != 7 || rightMask != 7 || topMask != 7 || bottomMask != 7);
    }

    /**
     * Centre distance scaled by 100 and taken through intSqrt: centres 3 and 4 cells apart give
     * 500. The scaling keeps fractional differences in the integer cost.
     */
    private int distanceBetween(int fromIndex, int toIndex) {
        Room from = (Room) rooms.get(fromIndex);
        Room to = (Room) rooms.get(toIndex);
        int dx = (to.centerX() - from.centerX()) * 100;
        int dy = (to.centerY() - from.centerY()) * 100;
        return DistanceMath.intSqrt(dx * dx + dy * dy);
    }

    /**
     * Along the long axis the room must start at least margin cells in and end more than margin
     * cells before the end of the main area.
     */
    private boolean fitsMargin(Room room) {
        if (hasSecret) {
            int left = room.x;
            int margin = settings.margin;
            return left >= margin && left + room.width < areaWidth - margin;
        } else {
            int top = room.y;
            int margin = settings.margin;
            return top >= margin && top + room.height < rows - margin;
        }
    }

    private void applyQuestSpawn(DungeonData.Monster monster, boolean flag, int level, Guild.Quest quest) {
        int itemId = chooseItemId(monster.mob.id, flag, level, quest);
        if (itemId != 0) {
            monster.setItem(itemId);
        }
    }

    /**
     * A cell inside a room reports that room's open flag. Otherwise the result is true when any of
     * its eight neighbours, clipped at the border, lies in an open room.
     */
    private boolean touchesOpenRoom(int x, int y) {
        int index = width * y + x;
        short roomId = tileRoomIds[index];
        if (roomId != -1) {
            return ((Room) rooms.get(roomId)).open;
        }

        int row = y > 0 ? y - 1 : y;
        for (; row < height && row <= y + 1; ++row) {
            int rowStart = width * row;
            int col = x > 0 ? x - 1 : x;

            for (; col < width && col <= x + 1; ++col) {
                if (col != x || row != y) {
                    short neighbourId = tileRoomIds[rowStart + col];
                    if (neighbourId != -1 && ((Room) rooms.get(neighbourId)).open) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets each room's style. Rooms of kind 12 and rooms already styled are skipped; otherwise the
     * template weight is used when set, and a random draw when not. Mid-sized plain rooms may then
     * get a style-8 patch.
     */
    private void assignRoomTypes() {
        for (Room room : (ArrayList<Room>) rooms) {
            int kind = room.kind;
            if (kind == 12 || room.style != 0) {
                continue;
            }

            RoomTemplate template = roomTemplates[kind];
            if (settings2.alternateStyle && !room.open && template.weight == 0) {
                room.style = 14;
                continue;
            }

            int row = 0;
            if (kind == 1 && room.isLargeEnough()) {
                room.style = 4;
            } else {
                int defaultStyle = template.weight;
                if (defaultStyle != 0) {
                    room.style = defaultStyle;
                } else {
                    // Roll out of 130: below 20 gives style 4 to unreserved rooms of an ordinary
                    // shape, 20-29 gives 3 under the shape conditions, 30-39 gives 5 when
                    // unreserved, and the other 90 rolls leave style 0.
                    int roll = altRng.nextInt(130);
                    if (roll < 20) {
                        if (!room.reserved && !Util.isAnyOf(room.shape, 10, 11, 12, 13, 4, 5)) {
                            room.style = 4;
                        }
                    } else if (roll < 30) {
                        if (!room.reserved && room.kind != 4
                                && (Util.isEither(room.shape, 0, 5) || !settings2.noExtraShapes && Util.isOneOfThree(room.shape, 4, 7, 6))) {
                            room.style = 3;
                        }
                    } else if (roll < 40 && !room.reserved) {
                        room.style = 5;
                    }
                }
            }

            if (room.style == 0 && !room.reserved && !room.special
                    && Util.isEither(room.shape, 0, 1)
                    && !Util.isEither(room.kind, 4, 8)) {
                int roomWidth = room.width;
                if (roomWidth >= 7) {
                    int roomHeight = room.height;
                    if (roomHeight >= 7 && roomWidth < 11 && roomHeight < 11
                            && tiles[(room.y + roomHeight / 2) * width + room.x + roomWidth / 2].isFloor()) {
                        // For rooms 7 to 10 on each side with a floor centre: 20% get a 3x3 centre
                        // patch, 15% a column through the middle, 15% a row, and 50% nothing. In a
                        // 9x9 room the patch covers columns and rows 3-5, the column is column 4
                        // and the row is row 4.
                        int roll = altRng.nextInt(100);
                        boolean centre;
                        boolean verticalStrip;
                        boolean horizontalStrip;
                        if (roll < 20) {
                            room.style = 8;
                            centre = true;
                            verticalStrip = false;
                            horizontalStrip = false;
                        } else if (roll < 35) {
                            room.style = 8;
                            centre = false;
                            verticalStrip = true;
                            horizontalStrip = false;
                        } else if (roll < 50) {
                            room.style = 8;
                            centre = false;
                            verticalStrip = false;
                            horizontalStrip = true;
                        } else {
                            centre = false;
                            verticalStrip = false;
                            horizontalStrip = false;
                        }

                        if (room.style == 8) {
                            int startCol;
                            if (centre) {
                                startCol = room.width / 2 - 1;
                            } else if (verticalStrip) {
                                startCol = room.width / 2;
                            } else {
                                startCol = 0;
                            }

                            if (centre) {
                                row = room.height / 2 - 1;
                            } else if (horizontalStrip) {
                                row = room.height / 2;
                            }

                            int endCol = centre ? startCol + 3 : verticalStrip ? startCol + 1 : room.width;
                            int endRow = centre ? row + 3 : horizontalStrip ? row + 1 : room.height;
                            for (; row < endRow; ++row) {
                                for (int col = startCol; col < endCol; ++col) {
                                    int index = (room.y + row) * width + room.x + col;
                                    if (tiles[index].isFloor() && tileRoomIds[index] == room.id) {
                                        tiles[index].style = (byte) room.style;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for a marker that reports isBlocking.
     */
    private boolean hasEntityAt(int pos) {
        DungeonData.Marker marker = grid.markerGrid[pos];
        return marker != null && marker.isBlocking();
    }

    /**
     * Gives plain rooms (kind 0, not reserved or special, not shape 13) a kind picked from a
     * selector blueprint. The open pass handles only rooms open for the exit; the second pass
     * handles all of them. counts records how many rooms took each kind, so a child's limit holds
     * across both passes.
     */
    private void assignTypesFromRules(boolean openOnly, int[] counts) {
        if (settings2.alternateStyle && openOnly) {
            return;
        }

        for (Room room : (ArrayList<Room>) rooms) {
            if (openOnly && !room.isOpenFor(true) || room.kind != 0 || room.reserved || room.special || room.shape == 13) {
                continue;
            }

            Blueprint blueprint = (settings2.alternateStyle
                    ? room.open ? ALT_OPEN_BLUEPRINT : ALT_BLUEPRINT
                    : openOnly ? PRIMARY_BLUEPRINT : SECONDARY_BLUEPRINT).pickChild(rng);
            // A null pick, a level below the child's minCount, a limit already reached or a room
            // that does not fit leaves the room unchanged.
            if (blueprint == null || grid.level < blueprint.minCount
                    || counts[blueprint.level] >= blueprint.limit || !blueprint.fitsRoom(room)) {
                continue;
            }

            int level = blueprint.level;
            room.kind = level;
            counts[level]++;

            // a chosen blueprint may be upgraded to its follow-up type by chance
            Blueprint next = blueprint.parent;
            if (next != null && grid.level >= next.minCount && counts[next.level] < next.limit) {
                int roll = rng.nextInt(100);
                Blueprint upgrade = blueprint.parent;
                if (roll < upgrade.weight) {
                    int upgradeLevel = upgrade.level;
                    room.kind = upgradeLevel;
                    counts[upgradeLevel]++;
                }
            }
        }
    }

    /**
     * A free cell is an unmarked type-1 cell without a marker whose neighbouring markers neither
     * block every side nor block the side facing it. Left and below neighbours are checked with
     * side flag 2, right and above with flag 1.
     */
    private boolean isFreeCorridor(int index) {
        DungeonData.Tile tile = tiles[index];
        if (tile.type == 1 && !tile.isMarked()) {
            DungeonData.Marker[] markers = grid.markerGrid;
            if (markers[index] == null) {
                DungeonData.Marker left = markers[index - 1];
                if (left != null) {
                    DungeonData.Fixture fixture = left.fixture;
                    if (fixture.blocksAll || (fixture.sideFlags & 2) != 0) {
                        return false;
                    }
                }

                DungeonData.Marker right = markers[index + 1];
                if (right != null) {
                    DungeonData.Fixture fixture = right.fixture;
                    if (fixture.blocksAll || (fixture.sideFlags & 1) != 0) {
                        return false;
                    }
                }

                int up = index - width;
                int down = index + width;
                return (markers[up] == null || !markers[up].fixture.blocksAll && (markers[up].fixture.sideFlags & 1) == 0)
                        && (markers[down] == null || !markers[down].fixture.blocksAll && (markers[down].fixture.sideFlags & 2) == 0);
            }
        }

        return false;
    }

    /**
     * Picks an interior shape for a room from its size and a weighted roll. The alternate style
     * uses its own table for closed rooms.
     */
    private void addFeatures(Room room) {
        if (settings2.alternateStyle && !room.open) {
            int roomWidth = room.width;
            if (roomWidth >= 9 && room.height >= 9) {
                // Alternate table out of 240: under 55 shape 19, under 80 shape 1, under 100 shape
                // 2, under 130 shape 3, under 170 a split wall (8 or 9), under 220 a quarter cut
                // (15-18). The rest gives shape 14 on elongated rooms while deadEndCount stays
                // below maxSplitRooms.
                int roll = rng.nextInt(240);
                if (roll < 55) {
                    expandRegion(room, 19);
                } else if (roll < 80) {
                    expandRegion(room, 1);
                } else if (roll < 100) {
                    expandRegion(room, 2);
                } else if (roll < 130) {
                    expandRegion(room, 3);
                } else if (roll < 170) {
                    // A split wall needs carving enabled and, when the exit is on an edge, a room
                    // inside the margin. Away from the recorded spot, rolls 150-169 give shape 9
                    // and 130-149 shape 8.
                    if (!settings2.noCarving && (!settings.edgeExit || fitsMargin(room))) {
                        int side;
                        Util.Point spot = bossSpot;
                        // near the marked spot the carving side follows the level axis
                        if (settings.edgeExit && spot != null
                                && (hasSecret
                                ? spot.x > room.x - 5 && spot.x < room.x + room.width + 5
                                : spot.y > room.y - 5 && spot.y < room.y + room.height + 5)) {
                            side = hasSecret ? 8 : 9;
                        } else if (roll >= 150) {
                            side = 9;
                        } else {
                            side = 8;
                        }

                        shapeRoom(room, side, 2, true);
                    }
                } else if (roll < 220) {
                    expandRegion(room, rng.nextInt(4) + 15);
                } else {
                    int currentWidth = room.width;
                    if ((currentWidth >= 11 && room.height < 11 || room.height >= 11 && currentWidth < 11)
                            && deadEndCount < settings.maxSplitRooms) {
                        expandRegionAt(room, 14, 16);
                    }
                }
            } else if (roomWidth >= 7 && room.height >= 7) {
                int roll = rng.nextInt(100);
                if (roll < 55) {
                    expandRegion(room, 19);
                } else if (roll < 80) {
                    expandRegion(room, 1);
                }

                // The width test alone admits shape 14; a tall room also needs deadEndCount below
                // maxSplitRooms.
                if (Util.isEither(room.shape, 0, 1)
                        && (room.width >= 11 || room.height >= 11 && deadEndCount < settings.maxSplitRooms)) {
                    expandRegionAt(room, 14, 16);
                }
            }
        } else {
            int roomWidth = room.width;
            if (roomWidth >= 9 && room.height >= 9) {
                // Standard table out of 235: 0-14 shape 1, 15-29 shape 2, 30-44 shape 3, 45-59
                // shape 4, 60-99 split walls 6, 7, 8 and 9 in steps of 10, 100-114 shape 10,
                // 115-129 shape 11, 130-144 shape 12 and 145-159 shape 13 (square rooms only),
                // 160-179 shape 14 (elongated rooms), 180-199 a quarter cut, 200-214 shape 5, and
                // 215-234 nothing.
                int roll = rng.nextInt(235);
                if (roll < 15) {
                    expandRegion(room, 1);
                } else if (roll < 30) {
                    expandRegion(room, 2);
                } else if (roll < 45) {
                    expandRegion(room, 3);
                } else if (roll < 60) {
                    if (!settings2.alternateStyle || room.exposed) {
                        expandRegion(room, 4);
                    }
                } else if (roll < 100) {
                    if (!settings2.noCarving && !settings2.alternateStyle && !room.exposed) {
                        shapeRoom(room, roll < 70 ? 6 : roll < 80 ? 7 : roll < 90 ? 8 : 9, 2, true);
                    }
                } else if (roll < 115) {
                    if (!settings2.noCarving && !settings2.alternateStyle && !room.exposed) {
                        expandRegionAt(room, 10, 3);
                    }
                } else if (roll < 130) {
                    if (!settings2.noCarving && (!settings2.alternateStyle || room.exposed)) {
                        expandRegionAt(room, 11, 3);
                    }
                } else if (roll < 145) {
                    if (!settings2.noCarving && (!settings2.alternateStyle || room.exposed) && room.width == room.height) {
                        expandRegionAt(room, 12, 3);
                    }
                } else if (roll < 160) {
                    if (room.width == room.height && (!settings2.alternateStyle || room.exposed)) {
                        expandRegion(room, 13);
                    }
                } else if (roll < 180) {
                    int currentWidth = room.width;
                    if (currentWidth >= 11 && room.height < 11 || room.height >= 11 && currentWidth < 11) {
                        expandRegion(room, 14);
                    }
                } else if (roll < 200) {
                    expandRegion(room, rng.nextInt(4) + 15);
                } else if (roll < 215) {
                    expandRegion(room, 5);
                }
            } else if (roomWidth >= 7 && room.height >= 7) {
                // Rooms at least 7x7 but not 9x9: a 50% roll gives shape 1 and, with a side of 11
                // or more, another 50% roll gives shape 14.
                if (rng.nextInt(100) < 50) {
                    expandRegion(room, 1);
                }

                if ((room.width >= 11 || room.height >= 11) && rng.nextInt(100) < 50) {
                    expandRegion(room, 14);
                }
            }
        }
    }

    /**
     * The cell must be floor (type 1 when onFloor is false) with no marker, and all eight
     * neighbours must pass isFreeTile. Markers flagged 1 exclude the cells above and right,
     * markers flagged 2 the cells below and left; the diagonals are only checked for types 3, 8
     * and 5 and, when strict, for blocking markers.
     */
    private boolean canPlaceExit(int x, int y, boolean onFloor, boolean strict) {
        int index = y * width + x;
        if (onFloor) {
            if (!tiles[index].isFloor()) {
                return false;
            }
        } else if (tiles[index].type != 1) {
            return false;
        }

        if (grid.markerGrid[index] != null) {
            return false;
        }

        return isFreeTile(index - width, strict, 1)
                && isFreeTile(width + index, strict, 2)
                && isFreeTile(index - 1, strict, 2)
                && isFreeTile(index + 1, strict, 1)
                && isFreeTile(index - width - 1, strict, 0)
                && isFreeTile(width + index - 1, strict, 0)
                && isFreeTile(index - width + 1, strict, 0)
                && isFreeTile(index + width + 1, strict, 0);
    }

    /**
     * Edge exit for customized maps. The exit is cut into a wall at one end of the long axis and
     * opens into a room that is open to it, not locked and big enough.
     */
    private void placeExit() throws GenStuckException {
        DungeonData.RoomData roomData = DungeonData.getRoomData(settings2.dataId);
        int minArea;
        if (roomData.primaryExtras == 0 && roomData.secondaryExtras == 0) {
            minArea = 25;
        } else {
            minArea = 35;
        }

        // The walk goes +1 from 0 unless flipped, and -1 from the far end of the main area when
        // flipped. hasSecret puts the walk on x, otherwise on y.
        boolean forward = !flipped;
        int stepX;
        if (forward) {
            stepX = 1;
        } else {
            stepX = -1;
        }

        int stepY;
        if (!hasSecret) {
            stepY = stepX;
            stepX = 0;
        } else {
            stepY = 0;
        }

        int startX;
        int startY;
        if (!forward) {
            if (!hasSecret) {
                startY = rows - 1;
                startX = 0;
            } else {
                startX = areaWidth - 1;
                startY = 0;
            }
        } else {
            startX = 0;
            startY = 0;
        }

        // The run isPathClear checks is a third of the axis length; positions across the axis run
        // from 3 to range-4.
        int pathLength = (stepX != 0 ? areaWidth : rows) / 3;
        Util.Point point = new Util.Point();

        for (int attempt = 0; attempt < 170; ++attempt) {
            int range;
            if (hasSecret) {
                range = rows;
            } else {
                range = areaWidth;
            }

            int offset = rng.nextInt(range - 6) + 3;
            point.x = startX;
            point.y = startY;
            if (stepX == 0) {
                point.x = offset + startX;
            } else {
                point.y = offset + startY;
            }

            if (isPathClear(point, stepX, stepY, pathLength)) {
                int insideIndex = (point.y + stepY) * width + point.x + stepX;
                if (canPlaceDoor(point.y * width + point.x, insideIndex, stepX)) {
                    Room room = (Room) rooms.get(tileRoomIds[insideIndex]);
                    // later attempts relax the minimum room area
                    if (!room.open && !isLocked(room) && (attempt > 90 || room.width * room.height >= (attempt <= 60 ? minArea : 25))) {
                        bossRoom = room;
                        room.hasExit = true;
                        // The wall cell becomes type 5, subtype 2, and marker 52 goes on the room
                        // cell inside, shifted one cell to the side. It is rotated when the walk
                        // runs along x.
                        tiles[point.y * width + point.x].set((byte) 5, (byte) 2);
                        DungeonData.Marker marker = new DungeonData.Marker((DungeonData.Fixture) DungeonData.fixtures.get(52));
                        doorB = marker;
                        Util.Point position = marker.position;
                        int doorX = position.x = point.x + stepX;
                        int doorY = position.y = point.y + stepY;
                        if (stepX != 0) {
                            position.y = doorY + stepX;
                        } else {
                            position.x = doorX + stepY;
                        }

                        marker.rotated = stepY == 0;
                        return;
                    }
                }
            }
        }

        throw new GenStuckException(true, "no place for exit");
    }

    /**
     * start must be a wall and center a floor cell inside a room. Across the step direction, start
     * must sit between walls and center between two floor cells, with solid cells two steps away
     * on both sides. A nonzero nsCheck means an x-step, so these checks run along y.
     */
    private boolean canPlaceDoor(int start, int center, int nsCheck) {
        if (!tiles[center].isFloor())
            return false;
        if (tileRoomIds[center] == NO_ROOM)
            return false;
        if (tiles[start].type != 2)
            return false;


        if (nsCheck != 0) {


            if (tiles[start + width].type == 2 && tiles[start - width].type == 2) {
                if (tiles[center + width].isFloor() && tiles[center - width].isFloor()) {
                    if (tiles[center + width * 2].isSolid()) {
                        if (tiles[center - width * 2].isSolid()) {
                            return true;
                        }
                    }
                }
            }

        } else {
            if (tiles[start + 1].type == 2 && tiles[start - 1].type == 2) {
                if (tiles[center + 1].isFloor() && tiles[center - 1].isFloor()) {
                    if (tiles[center + 2].isSolid()) {
                        if (tiles[center - 2].isSolid()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Samples up to 170 rooms that are not locked. The area rule relaxes from minRoomArea to 25
     * after 60 tries and is dropped after 90. For the first 130 tries, the room centre must be at
     * least maxDiffX columns or maxDiffY rows from the entry centre; special rooms of customized
     * types are exempt. Both bounds shrink to 75% every 50 tries; with areaWidth 61 and
     * corridorMax 11 they start at 25.
     */
    private DungeonData.Monster placeBoss(int id) throws GenStuckException {
        // rooms must be larger when the boss brings extra spawns
        DungeonData.RoomData ent = DungeonData.getRoomData(id);
        int minRoomArea = (ent.spawnId == 0 && ent.extraSpawnId == 0) ? 25 : 35;

        Room entryRoom = this.entryRoom;
        int entranceX = entryRoom.x + entryRoom.width / 2;
        int entranceY = entryRoom.y + entryRoom.height / 2;

        int maxDiffX = (this.areaWidth / 2 - (settings.corridorMax / 2));
        int maxDiffY = (this.rows / 2 - (settings.corridorMax / 2));


        for (int f = 0; f < 170; f++) {
            int t = rng.nextInt(rooms.size());
            Room room = (Room) rooms.get(t);


            if (isLocked(room)) {
                continue;
            }
            if (f <= 90 && (room.width * room.height < (f <= 60 ? minRoomArea: 25)))
                continue;

            if (f != 0) {
                if (f % 50 == 0) {
                    maxDiffX = (maxDiffX * 75 / 100);
                    maxDiffY = (maxDiffY * 75 / 100);
                }
            }

            // the boss room has to be far enough from the entrance, unless attempts run out
            if (!settings.customized || !room.special) {
                if (f <= 130) {
                    int diffX = Math.abs(entranceX - (room.x + room.width / 2));
                    int diffY = Math.abs(entranceY - (room.y + room.height / 2));
                    if (diffX < maxDiffX && diffY < maxDiffY) continue;
                }
            }


            DungeonData.Monster boss = placeItemInRoom(room, id);
            if (boss == null) {
                continue;
            }

            room.bossPlaced = true;
            return boss;
        }

        throw new GenStuckException(true, "no space for boss");
    }

    /**
     * Types 3, 8 and 5 are never free. checkBlocking also rejects a blocking marker, and
     * excludedFlags rejects a marker whose type shares any of those bits.
     */
    private boolean isFreeTile(int idx, boolean checkBlocking, int excludedFlags) {
        if (Util.isOneOf3(tiles[idx].type, 3, 8, 5))
            return false;
        if (checkBlocking) {
            DungeonData.Marker marker = grid.markers[idx];
            if (marker != null) {
                if (marker.type.blocking)
                    return false;
            }
        }
        if (excludedFlags != 0) {
            DungeonData.Marker marker = grid.markers[idx];
            if (marker != null) {
                if ((marker.type.flags & excludedFlags) != 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Tries spawnCount placements of spawnId and sets hasSpawns even when some of them fail. A
     * spawnId of 0 does nothing.
     */
    private void spawnMonsters(DungeonData.RoomData ent, Room room) {
        if (ent.spawnId == 0)
            return;

        for (int i = 0; i < ent.spawnCount; i++) {
            placeItemInRoom(room, ent.spawnId);
        }

        room.hasSpawns = true;
    }

    /**
     * Only rooms with at most two links qualify. Returns true when a linked room other than the
     * two given ones is not pinned and isOpenFor(false).
     */
    private boolean hasFreeNeighbour(int roomNum, int sameDoor, int ignoreSpecialDoor) {
        if (((Room) rooms.get(roomNum)).degree > 2) {
            return false;
        }

        TreeSet<Integer> adj = (TreeSet<Integer>) (graph.adjacency.get(roomNum));
        if (adj.size() > 2)
            return false;

        for (int nextRoomNum: adj) {
            Room nextRoom = (Room) (rooms.get(nextRoomNum));
            if (nextRoomNum != sameDoor && nextRoomNum != ignoreSpecialDoor && !nextRoom.pinned) {
                if (nextRoom.isOpenFor(false)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Walks up to 8 tiles from (x, y); the walk may turn once where one side wall opens.
    private boolean walkCorridor(int x, int y, int dx, int dy, int roomNum, boolean requireTurn, boolean parallelTest, Util.Point cornerOut, boolean clearWalls) {
        int sideX = dx == 0 ? 1 : 0;
        int sideY = dy == 0 ? 1 : 0;
        boolean turned = false;
        for (int f = 0; f < 8; f++) {
            x += dx;
            y += dy;

            if( x <= 0 || y <= 0 || x >= this.width - 1 || y >= this.height - 1 ) {
                return false;
            }

            final int idx = y * this.width + x;

            if(tileRoomIds[idx] != -1) {
                return false;
            }

            // Reaching a type-3 cell ends the walk. It succeeds only when any required turn has
            // happened and the next cell ahead belongs to roomNum; the door cell is then written
            // to cornerOut.
            if(tiles[idx].type == 3) {
                if( requireTurn && !turned)
                    return false;
                if(tileRoomIds[(idx) + dx + dy * this.width] != roomNum) {
                    return false;
                }
                cornerOut.x = x;
                cornerOut.y = y;
                return true;
            }

            if(!tiles[idx].isWalkable()) {
                return false;
            }

            DungeonData.Tile sideA = tiles[(x + sideX) + (y + sideY) * this.width];
            DungeonData.Tile sideB = tiles[(x - sideX) + (y - sideY) * this.width];
            // Where a side wall opens, the walk may turn once. The cell ahead must be a wall and
            // exactly one side must be open. parallelTest forbids turning toward +x from a
            // vertical walk and toward -y from a horizontal one.
            if (sideA.type != 2 || sideB.type != 2) {
                if (turned) {
                    return false;
                }

                if (tiles[(idx) + dx + dy * this.width].type != 2) {
                    return false;
                }

                boolean dA = sideA.isOpen();
                boolean dB = sideB.isOpen();
                if( (dA && dB) || (!dA && !dB) ) {
                    return false;
                }

                if(parallelTest && ((dA && sideX == 1) || (dB && sideY == 1))) {
                    return false;
                }

                boolean wasVertical = dx == 0;
                if (dA) {
                    dx = wasVertical ? 1 : 0;
                    dy = wasVertical ? 0 : 1;
                } else {
                    dx = wasVertical ? -1 : 0;
                    dy = wasVertical ? 0 : -1;
                }
                sideX = dx == 0 ? 1 : 0;
                sideY = dy == 0 ? 1 : 0;
                turned = true;
            }

            // clearWalls empties each walked cell and removes its marker as the walk goes, even if
            // the walk fails further on.
            if (clearWalls) {
                tiles[idx].set((byte) 0, (byte) 0);
                DungeonData.Marker wall = grid.markers[idx];
                if (wall != null)
                    grid.removeMarker(wall);
            }
        }

        return false;
    }

    /**
     * Boss, exit and secret placement leave locked rooms alone. A room is locked when it has a
     * boss, is pinned, holds an item, is reserved or special, or uses a template that allows
     * corridors.
     */
    private boolean isLocked(Room room) {
        return room.bossPlaced ||
            room.pinned ||
            room.hasItem ||
            room.reserved ||
            room.special ||
            roomTemplates[room.tileType].allowsCorridor
        ;
    }

    /**
     * Finds the door point for reaching roomNum from (x, y). It returns at once when the room is
     * on the left or below, or also on the right or above without parallelTest. Otherwise it walks
     * down, left, right and up in that order; with parallelTest the right and up walks must turn.
     */
    private boolean findDoorPoint(int x, int y, int roomNum, boolean parallelTest, Util.Point cornerOut, boolean clearWalls) {
        int idx = (y) * width + (x);
        if (tileRoomIds[(idx) - 1] == roomNum || tileRoomIds[(idx) + width] == roomNum) {
            cornerOut.x = x;
            cornerOut.y = y;
            return true;
        }

        if (!parallelTest) {
            if( tileRoomIds[(idx) + 1] == roomNum || tileRoomIds[(idx) - width] == roomNum ) {
                cornerOut.x = x;
                cornerOut.y = y;
                return true;
            }
        }

        if (walkCorridor(x, y, 0, 1, roomNum, false, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, -1, 0, roomNum, false, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, 1, 0, roomNum, parallelTest, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        if (walkCorridor(x, y, 0, -1, roomNum, parallelTest, parallelTest, cornerOut, clearWalls)) {
            return true;
        }

        return false;
    }

    /**
     * Excluded rooms are pinned, reserved, hold a boss, or use a template flagged excluded.
     */
    private boolean isExcluded(Room room) {
        return room.pinned ||
            room.reserved ||
            room.bossPlaced ||
            roomTemplates[room.tileType].excluded;
    }

    /**
     * Walks up to 8 cells through type 1 or 3 cells. The first room cell ends the search and
     * returns that room only if it is not locked and has at least 25 cells. Where the way ahead
     * closes, a turn into an open side is tried recursively, side A first, while walkedSideWays
     * lasts; generate2 allows two turns.
     */
    private Room findNearbyRoom(int x, int y, int goDX, int goDY, int walkedSideWays) {
        for (int t = 0; t < 8; t++) {
            x += goDX;
            y += goDY;
            if( x <= 0 || y <= 0 || x >= this.width - 1 || y >= this.height - 1 ) {
                return null;
            }
            int idx = y * this.width + x;
            if(!Util.isOneOf(tiles[idx].type, 1, 3)) {
                return null;
            }
            if(tileRoomIds[idx] != NO_ROOM) {
                Room room = (Room) rooms.get(tileRoomIds[idx]);
                if (isLocked(room))
                    return null;
                if (room.width * room.height < 25)
                    return null;
                return room;
            }

            idx = (y + goDY) * this.width + x + goDX;
            if (Util.isOneOf(tiles[idx].type, 1, 3))
                continue;

            if (walkedSideWays <= 0)
                return null;

            int goDX2 = goDX == 0 ? 1 : 0;
            int goDY2 = goDY == 0 ? 1 : 0;
            DungeonData.Tile maybeA = tiles[(x + goDX2) + (y + goDY2) * this.width];
            DungeonData.Tile maybeB = tiles[(x - goDX2) + (y - goDY2) * this.width];
            if (maybeA.type == 2 && maybeB.type == 2)
                return null;

            final boolean dA = maybeA.isOpen();
            final boolean dB = maybeB.isOpen();

            if (!dA && !dB) // no free path
                return null;

            int turnDX = goDX == 0 ? 1 : 0;

            if (dA) {
                Room discoveredRoom = findNearbyRoom(x, y, turnDX, turnDX ^ 1, walkedSideWays - 1);
                if (discoveredRoom != null) {
                    return discoveredRoom;
                }
            }

            if (dB) {
                Room discoveredRoom = findNearbyRoom(x, y, turnDX != 0 ? -1 : 0, turnDX != 0 ? 0 : -1, walkedSideWays - 1);
                if (discoveredRoom != null) {
                    return discoveredRoom;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * True when a blocking marker lies on the ring around the footprint, corners included.
     * Multi-cell footprints extend right and up from (x, y).
     */
    private boolean overlapsRoom(int x, int y, DungeonData.Fixture combinedPlan, boolean rotation) {
        int idx = y * this.width + x;

        boolean isFixture = combinedPlan != null && combinedPlan.isMultiCell();
        int planWidth = !isFixture ? 1 : rotation ? combinedPlan.sizeY : combinedPlan.sizeX;
        int innerY = this.width * (isFixture ? (rotation ? combinedPlan.sizeX : combinedPlan.sizeY) : 1);

        // corners
        if (hasEntityAt(idx - innerY - 1) ||
            hasEntityAt(idx - innerY + planWidth) ||
            hasEntityAt(idx + this.width - 1) ||
            hasEntityAt(idx + this.width + planWidth))
            return true;

        if (isFixture) {
            for (int t = 0, f = rotation ? combinedPlan.sizeY : combinedPlan.sizeX; t < f; t++) {
                if (hasEntityAt(idx - innerY + t) || hasEntityAt(idx + this.width + t))
                    return true;
            }
            for (int t = 0, f = rotation ? combinedPlan.sizeX : combinedPlan.sizeY; t < f; t++) {
                if (hasEntityAt(idx - this.width * t - 1) || hasEntityAt(idx - this.width * t + planWidth))
                    return true;
            }
        } else {
            if (hasEntityAt(idx - this.width) || hasEntityAt(idx + this.width) || hasEntityAt(idx - 1) || hasEntityAt(idx + 1))
                return true;
        }

        return false;
    }

    /**
     * For shape 11, fills a two-cell band along one side with walls (4, 1), starting three cells
     * in from each end; on an 11x11 room's left side that is columns x..x+1, rows y+3..y+7.
     * Nothing is filled when any cell just outside the band is blocking.
     */
    private void carveDoorway(Room room, int goDX, int goDY) {
        int x1 = room.x + (goDX == -1 ? 0 : goDX == 1 ? room.width - 2 : 3);
        int x2 = room.x + (goDX == -1 ? 2 : goDX == 1 ? room.width : room.width - 3);
        int y1 = room.y + (goDY == -1 ? 0 : goDY == 1 ? room.height - 2 : 3);
        int y2 = room.y + (goDY == -1 ? 2 : goDY == 1 ? room.height : room.height - 3);

        if(goDX == 0) {
            // vertical
            int edgeY = goDY == -1 ? room.y - 1 : room.y + room.height;

            // gap verification
            for( int n = x1; n < x2; n++ ) {
                final int idx = edgeY * this.width + n;
                if(tiles[idx].isBlocking()) {
                    return;
                }
            }
        } else {
            // horizontal
            int edgeX = goDX == -1 ? room.x - 1 : room.x + room.width;


            // gap verification
            for( int n = y1; n < y2; n++ ) {
                final int idx = n * this.width + edgeX;
                if(tiles[idx].isBlocking()) {
                    return;
                }
            }

        }

        for( int m = y1; m < y2; m++ ) {
            for( int n = x1; n < x2; n++ ) {
                final int idx = m * this.width + n;

                tiles[idx].set((byte)4, (byte)1);
            }
        }
    }

    /**
     * Loops until generate2 completes. Every failure is printed and logged; fatal
     * GenStuckExceptions and all other exceptions are also reported through UApp. The next seed is
     * seed * 69069 + 1 in int arithmetic, which wraps on overflow, so a failing seed always leads
     * to the same next seed.
     */
    public void generate(DungeonData.DungeonInstance instance, int seed) {
        while (true) {
            try {
                generate2(instance, seed);
                return;
            } catch (GenStuckException e) {
                e.printStackTrace();
                Logger.log("dungen: " + seed + " - " + e.getMessage());
                if (e.fatal) {
                    UApp.instance.reportException(new Exception("dungen: " + seed + " - " + e.getMessage(), e), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("dungen: " + e.getMessage());
                UApp.instance.reportException(new Exception("dungen: " + seed + " - " + e.getMessage(), e), false);
            }
            Logger.log("dungen: trying other seed");
            seed = seed * 69069 + 1;
        }
    }

    /**
     * Rectangle plus flags shared by all passes. The fifth constructor argument is stored as kind;
     * carveRoom and shapeRoom pass the room's list index there.
     */
    private static class Room {
        Util.Point cornerPoint;
        int zone;

        boolean reserved;
        boolean pinned;
        boolean visited;
        boolean hasItem;
        boolean hasExit;
        boolean sealed;
        boolean bossPlaced;
        boolean hasSpawns;
        boolean hidden;
        boolean special;
        boolean done;
        boolean secret;
        boolean marked;

        int shape;
        int tileType;
        int stamp;
        int score;
        int degree;
        int openExits;
        int linkCount;
        int depth;

        int x, y, width, height;
        int kind;

        Room(int x, int y, int width, int height, int kind) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.kind = kind;
        }

        /**
         * Centre as a float for the triangulation: a 9-wide room at x = 4 gives 8.5, while centerX
         * gives 8.
         */
        public Delaunay.Vector toVector() {
            return new Delaunay.Vector(this.x + this.width * 0.5f, this.y + this.height * 0.5f);
        }

        int centerX() {
            return this.x + this.width / 2;
        }

        int centerY() {
            return this.y + this.height / 2;
        }

        /**
         * True for exactly one open exit and one link, plus a nonzero linkCount unless the caller
         * asks for the exit room itself.
         */
        boolean isOpenFor(boolean thisIsExitRoom) {
            return this.openExits == 1 && this.degree == 1 && (thisIsExitRoom || linkCount != 0);
        }

        boolean isHidden() {
            return hidden || Util.isOneOf(tileType, 12, 11);
        }

        /**
         * Large enough means tileType 1 or 4, not shape 14, and at least one side of 9 or more.
         */
        boolean isLargeEnough() {
            return Util.isOneOf(tileType, 1, 4) && shape != 14 &&  (this.width >= 9 || this.height >= 9);
        }

        boolean isDeadEnd(boolean isPotentialExit) {
            return (this.hasExit || tileType == 11) && isAvailable(isPotentialExit);
        }

        boolean isAvailable(boolean secretRoom) {
            return !this.pinned && !this.reserved && isOpenFor(secretRoom);
        }
    }

    /**
     * Either a selector (baseCount and children) used for weighted picks, or a leaf holding a
     * weight, a level (the kind it gives) and size, count and limit rules. limit defaults to
     * Integer.MAX_VALUE, which means no limit.
     */
    private static class Blueprint {
        boolean isRoot;
        boolean isTerminal;
        boolean isCore;
        int heat;
        int minSize;
        int maxSize;
        int minCount;
        int maxCount;
        Blueprint parent;
        int linkRole;
        Blueprint linked;
        boolean linkFlag;
        boolean isLinked;

        int[] values;

        int limit = Integer.MAX_VALUE;

        int weight;
        int level;
        int id;
        boolean isFixed;

        Util.IntArray tiles;

        int baseCount;
        Blueprint[] children;

        public Blueprint(int id, boolean isFixed, int ... children) {
            this.id = id;
            this.isFixed = isFixed;

            tiles = new Util.IntArray(children);
        }

        Blueprint markCore() {
            this.isCore = true;
            return this;
        }

        Blueprint markLocked() {
            this.isLinked = true;
            return this;
        }

        Blueprint setParent(Blueprint parent) {
            this.parent = parent;
            return this;
        }

        /**
         * minSize applies to both sides. maxSize is compared as a minimum for room.score. A value
         * of 0 turns either test off.
         */
        boolean fitsRoom(Room room) {
            if( minSize != 0) {
                if( room.width < minSize || room.height < minSize) {
                    return false;
                }
            }

            if( maxSize != 0) {
                if( room.score < maxSize) {
                    return false;
                }
            }

            return true;
        }

        Blueprint setValues(int ... nums) {
            this.values = nums;
            return this;
        }

        // weighted pick among children; baseCount is the weight of picking none
        Blueprint pickChild(Util.Random2 rng) {
            if( children == null ) {
                return null;
            }
            // With base 80 and one child of 20, draws 0-79 return null and 80-99 return the child.
            // The last child takes every draw left over, so it also absorbs any weight not covered
            // by the others.
            int w = this.baseCount;
            for( int f = 0; f < children.length; f++ ) {
                w += children[f].weight;
            }

            int z = rng.nextInt(w);
            if( baseCount > 0 ) {
                if( z < baseCount ) {
                    return null;
                }

                z -= baseCount;
            }
            for( int n = 0; n < children.length - 1; n++ ) {

                Blueprint child = children[n];
                if( z < child.weight) {
                    return child;

                }
                z -= child.weight;
            }
            return children[children.length - 1];
        }

        Blueprint setLimit(int n) {
            this.limit = n;
            return this;
        }

        Blueprint setSizeRange(int min, int max) {
            this.minSize = min;
            this.maxSize = max;
            return this;
        }

        Blueprint markTerminal() {
            this.isTerminal = true;
            return this;
        }

        Blueprint setHeat(int n) {
            this.heat = n;
            return this;
        }

        Blueprint markSpecial() {
            this.isRoot = true;
            return this;
        }

        /**
         * Records the linked blueprint and its role, and flags the linked blueprint isRoot.
         */
        Blueprint linkTo(int linkRole, boolean linkFlag, Blueprint bp) {
            this.linkRole = linkRole;
            this.linkFlag = linkFlag;
            this.linked = bp;

            bp.isRoot = true;
            return this;
        }

        Blueprint setMinCount(int n) {
            this.minCount = n;
            return this;
        }

        Blueprint setCounts(int min, int max) {
            this.minCount = min;
            this.maxCount = max;
            return this;
        }

        public Blueprint(int baseCount, Blueprint ...children) {
            this.baseCount = baseCount;
            this.children = children;
        }


        /**
         * Records level, id, isFixed and the int list in tiles; isRoot is set through markSpecial.
         */
        public Blueprint(boolean isRoot, int level, int id, boolean isFixed, int ... children) {
            this.level = level;
            this.id = id;
            this.isFixed = isFixed;
            tiles = new Util.IntArray(children);
        }

        public Blueprint(int weight, int level) {
            this.weight = weight;
            this.level = level;
        }
    }
}
