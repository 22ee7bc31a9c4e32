package com.mimeno.jcross.dungen;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Generates one dungeon into a grid of cells. Cells are stored row-major, so (x, y) is index y *
 * gridWidth + x.
 */
public class Dungen {

   /**
    * Size and generation parameters for one dungeon style.
    */
   public static class DungeonConfig {

      public int width, height;
      public int depth;
      public int corridorMin = 3, corridorMax = 11;
      public int doorChance = 15;
      public int lockChance = 99;
      public int attemptLimit = 1000;
      public int difficulty;
      public int endX, depthLimit;
      public int loopChance = 4;
      public int branchiness = 2, maxBasements = 2, bendiness = 3, basementLimit;
      boolean customized;
      int groupSize, maxBosses;
      int corridorWidth, extraWidth, buildingBonus;

      /**
       * Only sets the layout numbers. The other fields keep their defaults until setCapacity or
       * configure are chained.
       */
      DungeonConfig(int width, int height, int depth, int difficulty,
                               int endX, int depthLimit) {
         this.width = width;
         this.height = height;
         this.depth = depth;
         this.difficulty = difficulty;
         this.endX = endX;
         this.depthLimit = depthLimit;
      }

      DungeonConfig setCapacity(int n) {
         this.attemptLimit = n;
         return this;
      }

      /**
       * Marks the config as customized. hbr is stored as extraWidth and bldng as buildingBonus.
       * Returns this so it can be chained after the constructor.
       */
      DungeonConfig configure(int gsize, int nbossesMax,
               int corrWidth, int hbr, int bldng, int branchiness, int maxBasements, int bendiness, int basementLimit) {
         this.groupSize = gsize;
         this.maxBosses = nbossesMax;
         this.corridorWidth = corrWidth;
         this.customized = true;

         this.extraWidth = hbr;
         this.buildingBonus = bldng;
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
       * Holds one set per room, in room index order. connect and disconnect assume both indexes
       * are below the size given to the constructor.
       */
      public ArrayList adjacency; // list of TreeSets

      AdjacencyGraph(int size) {
         adjacency = new ArrayList<>(size);
         for (int i = 0; i < size; i++) {
            adjacency.add( new TreeSet());
         }
      }

      /**
       * Empties every neighbour set but keeps one set per room, so room indexes stay valid.
       */
      void clearAll() {
         for (int i = 0; i < adjacency.size(); i++) {
            ((TreeSet)adjacency.get(i)).clear();
         }
      }

      /**
       * Adds the link in both directions. For a == b the room is added once to its own set.
       */
      void connect(int a, int b) {
         ((TreeSet)adjacency.get(a)).add(b);
         ((TreeSet)adjacency.get(b)).add(a);
      }

      /**
       * Checks both directions, so a link still counts after only one side has been removed.
       */
      boolean isConnected(int a, int b) {
         return ((TreeSet)adjacency.get(a)).contains(b)
            || ((TreeSet)adjacency.get(b)).contains(a);
      }

      // removes the current edge; for distinct rooms also drops "to" from the neighbours of "from"
      void disconnect(Iterator edgeIt, int from, int to) {
         // Removing through the iterator keeps an iteration over that set valid. A direct remove
         // on the same set would make the iterator fail on its next step.
         edgeIt.remove();
         // When from == to, the iterator's own set is the one that would be changed, and the entry
         // is already gone.
         if (from == to) return;
         ((TreeSet)adjacency.get(from)).remove(to);
      }

   }

   private static class RoomTemplate {
      boolean fixedSize;
      boolean extra;
      boolean allowsCorridor;
      boolean done;
      boolean blocked;
      boolean unique;
      Util.IntArray choices;
      int index;
      int height;
      int weight;

      /**
       * Leaves every flag false and choices null until the chained setters run.
       */
      RoomTemplate(int index, int height, int weight) {
         this.index = index;
         this.height = height;
         this.weight = weight;
      }

      RoomTemplate allowCorridor() {
         allowsCorridor = true;
         return this;
      }

      RoomTemplate markDone() {
         done = true;
         return this;
      }

      RoomTemplate markUnique() {
         unique = true;
         return this;
      }

      RoomTemplate markFixedSize() {
         fixedSize = true;
         return this;
      }

      RoomTemplate markExtra() {
         extra = true;
         return this;
      }

      /**
       * Sets blocked.
       */
      RoomTemplate markExit() {
         blocked = true;
         return this;
      }

      RoomTemplate setShape(int ... weights) {
         choices = new Util.IntArray(weights);
         return this;
      }
   }

   /**
    * The first four types use the default attemptLimit of 1000 and stay uncustomized. The rest
    * raise it to 8000 (0x1f40 is also 8000) and call configure.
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

   private static final Blueprint WALL_TYPE = new Blueprint(80, new Blueprint[]{
         new Blueprint(20, 11).setSizeRange(5, 45).setMinCount(7).setLimit(1)
   });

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

   private static final Blueprint DOOR_TYPE = new Blueprint(175, new Blueprint[]{
         new Blueprint(10, 14).setSizeRange(5, 40).setMinCount(16).setLimit(2),
         new Blueprint(10, 15).setSizeRange(5, 40).setMinCount(16).setLimit(2),
         new Blueprint(8, 19).setSizeRange(5, 40).setMinCount(16).setLimit(1),
         new Blueprint(10, 20).setSizeRange(5, 20).setLimit(3),
         new Blueprint(7, 21).setSizeRange(5, 40).setMinCount(17).setLimit(1)
   });

   private static final Blueprint EXTRA_TYPE = new Blueprint(80, new Blueprint[]{
         new Blueprint(10, 4).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 7).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 8).setSizeRange(7, 0).setLimit(2),
         new Blueprint(10, 9).setSizeRange(5, 45).setLimit(2),
         new Blueprint(10, 10).setSizeRange(5, 45).setLimit(2)
   });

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
      for (int i = 0; i < roomTemplates.length; i++) {
         RoomTemplate template = roomTemplates[i];
         // A mismatch throws while the class initializes, so no Dungen can be used with a
         // misordered table.
         if (template.index != i) {
            throw new IllegalStateException("rpurpose wrong id: " + template.index);
         }
      }
   }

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
   /**
    * Room indexes must fit in a short, up to 32767.
    */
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

   /**
    * The border is fixed at 3 cells for every instance.
    */
   public Dungen() {
      borderSize = 3;
      rng = new Util.Random2();
      altRng = new Util.Random2();
      rooms = new ArrayList<>();
      pendingRegions = new ArrayList<>();
   }

   /**
    * Requires the cell to be passable and to belong to a room. A roomAt value of -1 is never used
    * as a list index.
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
    * If either the cell at (x, y + dy) or the cell at (x + dx, y) is open, it sets (x, y), (x -
    * dx, y) and (x, y - dy) to type 1, subtype 0. All five cells must lie inside the grid.
    */
   private void fillCorner(int x, int y, int dx, int dy) {
      if (cells[(y + dy) * gridWidth + x].isOpen() || cells[gridWidth * y + x + dx].isOpen()) {
         cells[gridWidth * y + x].set((byte) 1, (byte) 0);
         cells[gridWidth * y + x - dx].set((byte) 1, (byte) 0);
         cells[(y - dy) * gridWidth + x].set((byte) 1, (byte) 0);
      }
   }

   private void addPendingRegion(Room room) {
      // Rooms with purpose 11 are skipped without error.
      if (room.purpose == 11) {
         return;
      }
      // A room may be queued only once, and never while it is the active region.
      if (room == activeRegion || pendingRegions.contains(room)) {
         throw new RuntimeException("wlr already added");
      }
      pendingRegions.add(room);
   }

   // Counts doors next to the room and may turn the wall cell at (x, y) into a new door.
   private void tryPlaceDoor(Room room, int x, int y, boolean horizontal, boolean checkNeighbours) {
      // The four direct neighbours are read without bounds checks, so (x, y) must be at least one
      // cell in from every edge.
      int index = gridWidth * y + x;
      DungeonData.Cell cell = cells[index];
      if (!cell.isWall()) {
         byte type = cell.type;
         // A cell that already has type 3 counts as both a candidate and a door. doorX and doorY
         // end up at the last such cell examined.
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
      if (checkNeighbours) {
         // The passed horizontal value is replaced here. The door is horizontal if the left or
         // right neighbour is floor of this same room. Otherwise it is vertical, and it is
         // rejected if neither the cell above nor below is such floor.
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
      // The cell counts as a candidate even if the spacing rules below reject the door.
      room.doorCandidates++;
      // A new door may not touch another type 3 cell side by side. In strict layout it also may
      // not have one two cells away along its own axis or at any diagonal. The x < 2 and y < 2
      // tests keep those reads inside the grid.
      if (cells[index - 1].type != 3 && cells[index + 1].type != 3) {
         int w = gridWidth;
         if (cells[index - w].type != 3 && cells[index + w].type != 3 && (settings2.looseLayout || (horizontal
               ? (x < 2 || cells[index - 2].type != 3) && (x >= w - 2 || cells[index + 2].type != 3)
               : (y < 2 || cells[index - w * 2].type != 3) && (y >= gridHeight - 2 || cells[w * 2 + index].type != 3))
               && cells[index - w - 1].type != 3 && cells[index - w + 1].type != 3
               && cells[index + w - 1].type != 3 && cells[index + w + 1].type != 3)) {
            // The new door is recorded the same way as an existing one.
            room.doorCount++;
            room.doorX = x;
            room.doorY = y;
            cell.setType((byte) 3);
            if (!room.undecorated) {
               // touchesOpenRoom is only checked in loose layout.
               boolean touches = settings2.looseLayout && touchesOpenRoom(x, y);
               if (settings2.looseLayout && !touches) {
                  // In loose layout, a door that touches no open room gets subtype 3 and object 28
                  // in 10 of 100 rolls. Otherwise it stays a plain door.
                  if (rng.nextInt(100) < 10) {
                     cell.subtype = 3;
                     grid.addObject(28, x, y, false);
                  }
                  return;
               }
               // Rolls 0 to 24 (25%) give subtype 1 and object 27. In strict layout, rolls 25 to
               // 39 (15%) give object 28 with the subtype unchanged. The remaining rolls leave a
               // plain door.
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
      // In strict layout, a rejected wall cell keeps its type but gets bit 0x10 added to its
      // subtype. Other subtype bits are left as they are.
      if (!settings2.looseLayout) {
         cell.subtype |= 0x10;
      }
   }

   private void tryPlaceFeature(Room room, int x, int y, boolean flag) {
      int index = gridWidth * y + x;
      // The cell must belong to this room and pass both checks before it becomes type 7.
      if (roomAt[index] == room.index && canPlaceExit(x, y, true, true) && isPlaceable(x, y, null, false)) {
         cells[index].setType((byte) 7);
      }
   }

   /**
    * Carves with y fixed at 0.
    */
   private void carveRoomFrom(Room room, int x) {
      carveRoom(room, x, 0, false);
   }

   private void carveRoomAt(Room room, int x, int y) {
      carveRoom(room, x, y, false);
   }
}
