package com.mimeno.jcross.generator;

import android.graphics.PorterDuffColorFilter;
import com.mimeno.jcross.ResourceIds;
import com.mimeno.jcross.game.GameModel;
import com.mimeno.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.TreeMap;

// Static lookup tables, the helper types they use, and the board state that reads and writes a board.
public abstract class GameData {

  public static final int[] modeFlags = {0, 0, 1};
  public static final int[] timeLimits = {30, 60, 90};
  public static final int[] boardSizes = {12, 15, 18, 21};
  /**
   * Indexed by ability difficulty in assignLootSlots.
   */
  static final int[] BONUS_STEPS = {5, 9, 12, 15};
  public static final int[] largeBoardSizes = {20, 24, 28, 36};
  public static final int tintColors[] = { -1, -9256449, -602787, -5335553 };
  public static final int highlightColors[] = { -9256449, -19900, -8798389 };
  static final int[] bitFlags = {16, 32, 1, 2, 4, 8, 128, 256};
  static final Util.WeightedTable flagWeights = new Util.WeightedTable(100, 2, 100, 4, 100, 8, 60, 16, 60, 32);
  public static Item[] extraOptions = {new Item(16, ResourceIds.flagLabel16), new Item(32, ResourceIds.flagLabel32)};
  public static Item[] options = {new Item(1, ResourceIds.flagLabel1), new Item(2, ResourceIds.flagLabel2),
      new Item(128, ResourceIds.flagLabel128), new Item(256, ResourceIds.flagLabel256),
      new Item(4, ResourceIds.flagLabel4), new Item(8, ResourceIds.flagLabel8),
      new Item(64, ResourceIds.flagLabel64), new Item(4096, ResourceIds.flagLabel4096)};
  public static final HashMap registry = new HashMap<>();
  static final int[] pathCosts = {0, 1, 3, 6, 5, 7, 4, 12, 16, 17, 15, 14, 14, 1042, 3072, 3081};
  static final DropTable SHAPE_A = new DropTable(new DropEntry(39, 140), new DropEntry(29, 128),
      new DropEntry(20, 148, 6), new DropEntry(12, 166, 9))
      .withAltEntries(new DropEntry(39, 140), new DropEntry(29, 128),
          new DropEntry(20, 148, 16), new DropEntry(12, 166, 17));
  static final DropTable SHAPE_B = new DropTable(new DropEntry(100, 172, 1, 0));
  static final DropTable SHAPE_C = new DropTable(new DropEntry(10, 120), new DropEntry(10, 122),
      new DropEntry(10, 121), new DropEntry(10, 123), new DropEntry(10, 146));
  static final int[] commonDrops = {140, 128, 172};
  public static final Stats STAT_START = new Stats(20, 5, 2, 4, 0);
  public static final Encounter START_ENCOUNTER = new Encounter(180, 4608, GameData.STAT_START).setPhases(30, 80);
  static final Stats STAT_ELITE = new Stats(15, 5, 2, 3, 100);
  static final Stats STAT_MINION = new Stats(13, 3, 1, 3, 10);
  static final Stats STAT_SCOUT = new Stats(10, 4, 2, 3, 15);
  static final Stats STAT_CHAMPION = new Stats(26, 12, 8, 3, 30);
  static final Stats STAT_GUARDIAN = new Stats(33, 16, 11, 3, 40);
  public static final Stats STAT_BOSS = new Stats(36, 14, 8, 3, 0);
  static final Stats[] STAT_TIERS = {GameData.STAT_MINION, new Stats(GameData.STAT_KNIGHT, 10, 0, 0, 0, 0),
      new Stats(GameData.STAT_WARDEN, 15, 0, 0, 0, 0), new Stats(GameData.STAT_CHAMPION, 20, 0, 0, 0, 0),
      new Stats(GameData.STAT_GUARDIAN, 30, 0, 0, 0, 0)};
  /**
   * One filter slot for each entry of tintColors.
   */
  public static PorterDuffColorFilter[] tintFilters = new PorterDuffColorFilter[GameData.tintColors.length];

  /**
   * In loadSession, limit is the flag bit that is tested and granted, ci selects the entries that
   * take part, and mask is the minimum boost.
   */
  static class Threshold {
    int limit;
    boolean ci;
    int count;
    int mask;

    public Threshold(int limit, boolean ci, int count, int mask) {
      this.limit = limit;
      this.ci = ci;
      this.count = count;
      this.mask = mask;
    }
  }

  public static class Item {
    int color;
    int id;

    public Item(int color, int id) {
      this.color = color;
      this.id = id;
    }
  }

  static class PathNode {

    int col2;
    int depth;
    int col;
    int cost;
    int cost2;
    PathNode parent;
    int cost3;

    PathNode(int col, int col2) {
      this.col = col;
      this.col2 = col2;
    }

    /**
     * Orders nodes by cost2 with the lowest at the head of openQueue. It compares rather than
     * subtracts, so large costs cannot overflow.
     */
    static class PathNodeComparator implements Comparator {

      public int compareCost(PathNode a, PathNode b) {
        int ad = a.cost2;
        int bd = b.cost2;

        return ad < bd ? -1 : ad > bd ? 1 : 0;
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareCost((PathNode) o1, (PathNode) o2);
      }
    }
  }

  public static class DropTable {

    DropTable(DropEntry... dropEntries) {
      entries = dropEntries;
    }

    DropEntry[] entries;
    DropEntry[] altEntries;

    /**
     * Weighted pick. An entry counts when keyIndex has reached its minLevel, or when it has an
     * altValue to give instead. Below minLevel an entry yields its altValue rather than its
     * height. Both loops must use the same test, or the choice can run past the last entry.
     * Returns 0 when no entry counts. Example with SHAPE_A at keyIndex 7: the weights 39, 29 and
     * 20 count, but the minLevel 9 entry has no altValue, so the sum is 88.
     */
    int pick(Util.LcgRandom lcgRandom, int keyIndex, boolean isAltMode) {

      DropEntry[] rdEntries = isAltMode && altEntries != null ? altEntries : entries;
      int weightSum = 0;
      for (DropEntry e : rdEntries) {
        if (keyIndex >= e.minLevel || e.altValue != -1) {
          weightSum += e.weight;
        }
      }
      if (weightSum == 0) {
        return 0;
      }
      int choice = lcgRandom.nextInt(weightSum);
      for (DropEntry e : rdEntries) {
        if (keyIndex >= e.minLevel || e.altValue != -1) {
          if (choice < e.weight) {
            return keyIndex >= e.minLevel ? e.height : e.altValue;
          }
          choice -= e.weight;
        }
      }

      return 0;
    }

    DropTable withAltEntries(DropEntry... dropEntries) {
      altEntries = dropEntries;

      return this;
    }
  }

  public static class DropEntry {
    int height;
    int weight;
    int minLevel;
    int altValue = -1;

    public DropEntry(int weight, int height, int minLevel, int altValue) {
      this.weight = weight;
      this.height = height;
      this.minLevel = minLevel;
      this.altValue = altValue;
    }

    public DropEntry(int weight, int height) {
      this.weight = weight;
      this.height = height;
    }

    public DropEntry(int weight, int height, int minLevel) {
      this.weight = weight;
      this.height = height;
      this.minLevel = minLevel;
    }
  }

  public static class EntityType {

    int style;
    boolean glowing;
    boolean fogged;
    boolean hidden;
    boolean selectable;
    boolean rotated;
    boolean locked;
    int speed;
    byte shapeW;
    byte shapeH;
    boolean mirrored;
    boolean sticky;
    int tintR;
    int tintG;
    int tintB;
    boolean invisible;
    boolean dropping;
    boolean stacking;
    boolean spinning;
    boolean permanent;
    boolean repeatable;
    boolean exclusive;
    boolean chained;
    boolean timed;
    boolean pulsing;
    boolean weighted;
    boolean fastPath;
    boolean sealed;
    boolean passive;
    int delay;
    int count;
    DropTable drops;
    int offsetX;
    int offsetY;
    boolean seeded;
    int priority;
    float scale = 0.9f;
    float alpha = 1f;
    int kind;
    public int level;
    boolean primary;
    boolean secondary;

    public EntityType(int entityKind, int level, boolean isPrimary, boolean isSecondary) {
      this.kind = entityKind;
      this.level = level;
      this.primary = isPrimary;
      this.secondary = isSecondary;
    }

    EntityType setDelay(int delay2) {
      this.delay = delay2;
      return this;
    }

    EntityType setRange(int bottomPriority) {
      this.priority = bottomPriority;
      return this;
    }

    EntityType setStyle(int style, boolean glowing, boolean fogged) {
      this.style = style;
      this.glowing = glowing;
      this.fogged = fogged;
      return this;
    }

    EntityType setScale(float scale) {
      this.scale = scale;
      return this;
    }

    EntityType setOffset(int offsetX, int offsetY, boolean seeded) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.seeded = seeded;
      return this;
    }

    EntityType setHidden() {
      hidden = true;
      return this;
    }

    EntityType setFragile() {
      fastPath = true;
      return this;
    }

    EntityType setWeighted() {
      weighted = true;
      return this;
    }

    /**
     * Non-positive sizes and 1 by 1 are ignored and leave the previous shape. While shapeW is 0,
     * getSpriteVisible is false. Sizes are stored as bytes, so values above 127 wrap.
     */
    EntityType setShape(int sw, int sh) {
      if (sw <= 0 || sh <= 0 || sw == 1 && sh == 1) {
        return this;
      }
      this.shapeW = (byte) sw;
      this.shapeH = (byte) sh;
      return this;
    }

    EntityType setRepeatable() {
      dropping = true;
      repeatable = true;
      return this;
    }

    EntityType setExclusive() {
      dropping = true;
      repeatable = true;
      exclusive = true;

      return this;
    }

    EntityType setPermanent() {
      permanent = true;
      return this;
    }

    EntityType setFloating() {
      dropping = true;
      stacking = true;
      return this;
    }

    EntityType setStacking(int _count) {
      spinning = true;
      dropping = true;
      stacking = true;
      this.count = _count;
      return this;
    }

    EntityType setLocked() {
      locked = true;
      return this;
    }

    EntityType setCount(int _count) {
      this.count = _count;
      return this;
    }

    EntityType setDrops(DropTable dropList) {
      this.drops = dropList;

      return this;
    }

    EntityType setTint(int r, int g, int b) {
      tintR = r;
      tintG = g;
      tintB = b;
      return this;
    }

    EntityType setSpeed(int _speed) {
      speed = _speed;
      return this;
    }

    EntityType setChained(int _count) {
      dropping = true;
      chained = true;
      count = _count;
      return this;
    }

    EntityType setSticky() {
      sticky = true;
      return this;
    }

    EntityType setPulsing() {
      dropping = true;
      pulsing = true;
      return this;
    }

    EntityType setInvisible() {
      invisible = true;
      return this;
    }

    boolean getSpriteVisible() {
      return shapeW != 0;
    }

    /**
     * setExclusive also sets repeatable, so exclusive types are never stackable.
     */
    boolean isStackable() {

      return repeatable && exclusive == false;
    }

    EntityType setMirrored() {
      mirrored = true;
      return this;
    }

    EntityType markSealed() {
      sealed = true;

      return this;
    }

    /**
     * Goes through setChained, so a timed type is also dropping and chained, with count set.
     */
    EntityType setTimed(int _count) {
      setChained(_count);
      timed = true;
      return this;
    }

    EntityType setActive() {
      selectable = true;
      return this;
    }

    EntityType setRotated() {
      rotated = true;
      return this;
    }

    EntityType setHeavy() {
      dropping = true;
      return this;
    }

    EntityType setStickyPassive() {
      dropping = true;
      passive = true;
      return this;
    }
  }

  public static class Stats {

    /**
     * The third argument is stored in countMax.
     */
    public Stats(int hp2, int attack2, int defense2, int speed2, int bonus2) {
      this.hp = hp2;
      this.attack = attack2;
      this.countMax = defense2;
      this.speed = speed2;
      this.bonus = bonus2;
    }

    /**
     * Copies a base and adds each offset. STAT_TIERS builds its later tiers this way, adding hp
     * only.
     */
    public Stats(Stats stats, int i, int i1, int i2, int i3, int i4) {
      hp = stats.hp + i;
      attack = stats.attack + i1;
      countMax = stats.countMax + i2;
      speed = stats.speed + i3;
      bonus = stats.bonus + i4;
    }

    public int hp;
    public int attack;
    public int countMax;
    public int speed;
    int bonus;
  }

  static class Reward {
    final int code;
    final int row;

    public Reward(int _code, int _row) {
      code = _code;
      row = _row;
    }
  }

  public static class BoardState {

    public static class SpawnSlot {

      Creature anchor;
      boolean flagged;
      boolean dirty;
      GameModel.EncodedCounter pending = new GameModel.EncodedCounter();
      public GameModel.EncodedCounter redoData = new GameModel.EncodedCounter();
      int index;
      int count;

      public SpawnSlot() {}

      /**
       * pending starts at 1 step, or 2 with flag 0x100000, plus 1 with a special boost, so it
       * ranges from 1 to 3.
       */
      public SpawnSlot(Ability a) {
        index = a.getFlags();
        int steps;
        if (a.hasFlag(0x100000, true)) {
          steps = 2;
        } else {
          steps = 1;
        }

        if (a.hasSpecialBoost()) {
          steps++;
        }
        pending.setValue(steps);
        count = a.getBonusTier(true);
      }
    }

    static class MoveRecord {
      Creature clue;
      boolean found;
    }

    // search and path finding
    private static final PriorityQueue openQueue = new PriorityQueue(256, new PathNode.PathNodeComparator());
    private static final TreeMap sortedEntries = new TreeMap();
    /**
     * Shared by every board and cleared at the start of each fill, so floodFill and floodCheck
     * must never run inside one another.
     */
    private static final ArrayDeque fillStack = new ArrayDeque();
    static Util.Point scratchPoint = new Util.Point();

    DungeonInfo layout;
    public Cell[] cells;
    public Tile[] items;
    public short cellFlags[];
    public byte cellShades[];
    int keySortIndex;
    public ArrayList critters = new ArrayList();
    public ArrayList clueList = new ArrayList();
    public SpawnSlot[] checkpoints = new SpawnSlot[3];
    Util.LcgRandom random = new Util.LcgRandom();
    Util.LcgRandom extraRandom = new Util.LcgRandom();
    ArrayList pendingList = new ArrayList();
    ArrayList extras = new ArrayList();
    public Hero2 document;
    public int difficulty;
    public int seed;
    int difficulty2;
    public int width;
    public int height;
    public int area;
    int checkpoint;
    public Hero goal;
    Hero2 goal2;
    Ability[] notes;
    Creature anchorTile;
    Creature activeClue;
    int cursorIndex;
    public boolean hasSelection;
    Util.Point[] anchors;
    int scoreA;
    int scoreB;
    int scoreC;
    Util.Point lastCell;
    HintRecord lastAction;
    GameModel.ItemDef colorScheme;
    Creature selectedClue;
    Tile activeItem;
    Creature lastClue;

    public BoardState(Hero2 document, int difficulty) {
      this.document = document;
      this.difficulty = difficulty;

      // Read corresponding level parameters
      resolveLayout();
    }

    /**
     * Alpha is the source's scale2, or 0.9 when that is zero. Below level 12 it is dimmed: two
     * thirds up to level 4, then rising linearly to full at 12. Example: level 8 gives b = 0.835,
     * so with scale2 0 the alpha is 0.7515. Scale then follows alpha.
     */
    private void copyUnitStyle(Encounter target, Encounter source, int level) {
      target.level = source.level;

      float a = source.scale2 == 0 ? .9f : source.scale2;
      target.alpha = a;

      if (level < 12) {
        if (level <= 4) {
          target.alpha = a * .67f;
        } else {

          float diffbystages = (level - 4) / 8f;

          float b = Util.lerp(.67f, 1f, diffbystages);

          target.alpha = a * b;
        }

      }

      target.scale = source.scale * target.alpha;
      target.tintR = source.tintR;
      target.tintG = source.tintG;
      target.tintB = source.tintB;
      target.primary = source.primary;
    }

    // Static tiles are stored as their clue list index with bit 0x10000000 set; missing tiles as -1.
    private void writeTile(DataOutputStream os, Tile tile, boolean dataPacket)
        throws IOException {
      int ind;
      if (tile == null) {
        ind = -1;
      } else if (tile.isStatic()) {
        ind = clueList.indexOf((Creature) tile);
        // A static tile missing from clueList stays -1, without the flag.
        if (ind != -1) {
          ind |= 0x10000000;
        }
      } else {
        ind = critters.indexOf(tile);
      }

      // In a data packet a null or unlisted tile writes nothing at all. Otherwise each call writes
      // exactly one int, -1 included.
      if (ind != -1 || !dataPacket) {
        os.writeInt(ind);
      }
    }

    /**
     * difficulty indexes levels directly and must be in range.
     */
    private void resolveLayout() {
      this.layout = levels[difficulty];
    }

    // Positions on the stack are packed as x | y << 16.
    private void floodFill(int x, int y, short bit, boolean merge) {

      // Packing needs x and y below 65536. The start cell is handled directly without being
      // pushed.
      fillStack.clear();
      int v = x | y << 16;

      while (true) {

        int cx = v & 0xffff;
        int cy = v >>> 16;
        int ind = width * cy + cx;

        boolean blocked;

        if (merge) {
          short flags = cellFlags[ind];
          // In merge mode a cell with any flag above the low 10 bits, or of a type that cannot be
          // set, blocks the fill. Otherwise bit is ORed in.
          blocked = (flags & ~1023) != 0 || !GameData.optionSpecs[cells[ind].type].canSet;
          if (!blocked) {
            cellFlags[ind] = (short) (flags | bit);
          }
        } else {
          // Without merge any nonzero flag blocks, so a cell written with a nonzero bit stops the
          // fill when it is reached again.
          blocked = cellFlags[ind] != 0 || !GameData.optionSpecs[cells[ind].type].canClear;
          if (!blocked) {
            cellFlags[ind] = bit;
          }
        }

        // Only open cells push their neighbours, so blocked cells bound the region.
        if (blocked == false) {

          if (cx > 0) {
            fillStack.push(cy << 16 | cx - 1);
          }
          if (cx < width - 1) {
            fillStack.push(cy << 16 | cx + 1);
          }
          if (cy > 0) {
            fillStack.push(cy - 1 << 16 | cx);
          }
          if (cy < height - 1) {
            fillStack.push(cy + 1 << 16 | cx);
          }
        }

        if (fillStack.isEmpty()) {
          return;
        }

        v = (Integer) fillStack.pop();
      }
    }

    /**
     * Shades the 4-connected region of cells whose flags equal the start cell's, together with the
     * 8 neighbours of each. Returns false when the start is off the board, already shaded, or has
     * none of the low 10 flag bits. Otherwise it returns true once any cell has been shaded.
     */
    private boolean floodCheck(int x, int y, MoveRecord moveRecord) {
      if (x < 0 || x >= width || y < 0 || y >= height) { // bounds check
        return false;
      }

      int start = width * y + x;
      if (cellShades[start] > 0) {
        // already tested
        return false;
      }

      final short bit = cellFlags[start];
      if ((bit & 1023) == 0) {
        return false;
      }

      boolean changed = false;

      // reset check queue
      fillStack.clear();

      int v = x | y << 16;

      while (true) {

        int cx = v & 0xffff;
        int cy = v >>> 16;

        int ind = width * cy + cx;
        boolean filled = true;

        // A type 9 cell without value bit 32 never extends the region.
        if (cellFlags[ind] != bit || cellShades[ind] > 0) {
          filled = false;
        } else {
          // test cell type underneath
          Cell cellX = cells[ind];

          if (cellX.type == 9 && (cellX.value & 32) == 0) {
            filled = false;
          }
        }

        if (filled) {
          // mark the cell and its 8 neighbours
          for (int y0 = cy > 0 ? cy - 1 : cy; y0 < height && y0 <= cy + 1; y0++) {
            for (int x0 = cx > 0 ? cx - 1 : cx; x0 < width && x0 <= cx + 1; x0++) {
              int index2 = width * y0 + x0;
              if (cellShades[index2] > 0) { // already tested or blocked
                continue;
              }

              // A flagged neighbour stays unshaded unless it is a type 9 cell without bit 32.
              // Unflagged neighbours and the cell itself are always shaded.
              if ((x0 != cx || y0 != cy) && (cellFlags[index2] & 1023) != 0) {
                Cell cell2 = cells[index2];

                if (cell2.type != 9 || (cell2.value & 32) != 0) {
                  continue;
                }
              }

              // Shading the current cell here stops it being filled again when a neighbour pushes
              // it back, and that is what ends the loop.
              cellShades[index2] = 1;

              // Only the first match matters. moveRecord.clue must be set whenever a record is
              // passed.
              if (moveRecord != null && !moveRecord.found) {
                Tile tile = items[index2];

                if (tile instanceof Creature && isPair(moveRecord.clue.level, ((Creature) tile).level)) {
                  moveRecord.found = true;
                }
              }

              changed = true;
            }
          }

          if (cx > 0) {
            fillStack.push(cy << 16 | cx - 1);
          }
          if (cx < width - 1) {
            fillStack.push(cy << 16 | cx + 1);
          }
          if (cy > 0) {
            fillStack.push(cy - 1 << 16 | cx);
          }
          if (cy < height - 1) {
            fillStack.push(cy + 1 << 16 | cx);
          }
        }

        if (fillStack.isEmpty()) {
          return changed;
        }

        v = (Integer) fillStack.pop();
      }
    }

    private Tile readTile(DataInputStream is) throws IOException {
      final int refData = is.readInt();
      if (refData == -1) {
        return null;
      }
      if ((refData & 0x10000000) != 0) {
        // A 28-bit mask strips the flag, so clue indexes must stay below 0x10000000.
        return (Tile) clueList.get(refData & 0xfffffff);
      }
      return (Tile) critters.get(refData);
    }

    /**
     * Returns false and changes nothing when canMoveTo refuses. The old slot is cleared before the
     * new one is written, so a move onto the same cell keeps the tile.
     */
    public boolean moveTile(Tile tile, int x, int y) {
      boolean could = canMoveTo(tile, x, y);

      if (could == false) {
        return false;
      }
      items[tile.position.y * width + tile.position.x] = null;

      tile.position.x = x;
      tile.position.y = y;

      items[tile.position.y * width + tile.position.x] = tile;

      return could;
    }

    public void updateStartStats() {
      Encounter startUnit = GameData.critterDescOf(199);
      int minHp = document.getMinHp(startUnit);
      int attack = Math.max(startUnit.stats.attack, document.getAttack());

      // Defense is at least three quarters of the document's, rounded down: 10 gives 7.
      startUnit.overrideStats = new Stats(minHp, attack,
          Math.max(startUnit.stats.countMax, (document.getDefense() * 75) / 100),
          startUnit.stats.speed, 0);
    }

    void refreshStats() {

      // goal2 must be set before this is called.
      Encounter startUnit8 = GameData.critterDescOf(198);
      startUnit8.overrideStats = new Stats(goal2.getMaxHp(), goal2.getAttack(),
          goal2.getDefense(),
          goal2.getDexterity(), 0);
    }

    void loadSession(int session) {
      Ability a = (Ability) document.skills.get(session);

      // Sessions map to descriptors from 195 upward, and the returned Encounter is changed in
      // place.
      Encounter startUnit8 = GameData.critterDescOf(session + 195);
      copyUnitStyle(startUnit8, a.type, a.getBoost);

      startUnit8.overrideStats = a.getCurrentStats(true);

      // traitMask is rebuilt from zero. A Threshold with ci set adds its limit bit when the
      // ability has that bit and its boost reaches mask.
      startUnit8.traitMask = 0;

      for (Threshold t : ruleSpecs) {
        if (t.ci == false) {
          continue;
        }
        if ((a.flags & t.limit) != 0) {
          if (a.getBoost >= t.mask) {
            startUnit8.traitMask |= t.limit;
          }
        }
      }
      int altmode = a.getBonusTier(true);
      startUnit8.altMode = altmode;

      // Gives 191 only when all three bits of 0x70000 are set. An altMode of 0 always gives 0.
      startUnit8.altValue = altmode != 0 ?
          (a.flags & 0x70000) == 0x70000 ?
              191 : a.type.altValue :
          0;

    }

    /**
     * Handles at most the first four notes and writes them to descriptors 190 to 193. BONUS_STEPS
     * holds four steps, so note difficulty must be 0 to 3.
     */
    void assignLootSlots() {

      ArrayList candidates = null;
      int ov = 0;

      for (int i = 0; i < notes.length; i++) {
        if (i >= 4) {
          break;
        }

        Ability a = notes[i];

        Encounter startUnit8 = GameData.critterDescOf(190 + i);
        copyUnitStyle(startUnit8, a.type, 1);

        startUnit8.delay = GameData.BONUS_STEPS[a.difficulty];

        startUnit8.anchorY = 0;
        startUnit8.anchorX = 0;

        // Difficulty 3 shares the tier of 2. Difficulty 0 leaves both anchors at 0.
        int index = Math.min(a.difficulty, 2);

        if (index > 0) {
          // The candidates and their range total are built once, on the first note that needs
          // them, and are reused for the rest. An effect qualifies only with a nonzero range, no
          // delay, and keyIndex within phaseA to phaseB inclusive.
          if (candidates == null) {
            candidates = new ArrayList();

            for (Encounter en : effects) {
              if (en.range == 0) {
                continue;
              }
              int v = layout.keyIndex;
              if (v < en.phaseA || v > en.phaseB) {
                continue;
              }
              if (en.delay > 0) {
                continue;
              }

              candidates.add(en);
              ov += en.range;
            }
          }

          // Seeded from the note's progress, so the same note always picks the same effect.
          Util.LcgRandom localRandom2 = new Util.LcgRandom(a.addProgress + 919);
          int nextInt2 = localRandom2.nextInt(ov);
          for (int bi = 0; bi < candidates.size(); bi++) {
            Encounter en = (Encounter) candidates.get(bi);
            int st = en.range;

            if (nextInt2 < st) {
              startUnit8.anchorX = en.kind;
              break;
            }
            nextInt2 -= st;
          }

          // anchorY is set only when the picked kind is nonzero.
          if (startUnit8.anchorX != 0) {
            startUnit8.anchorY = index;
          }
        }
      }
    }

    /**
     * Resets every positive shade to 1 and leaves zero and negative shades alone. Always returns
     * true.
     */
    boolean clearMarks() {
      for (int index = 0; index < cellShades.length; index++) {
        if (cellShades[index] > 0) {
          cellShades[index] = 1;
        }
      }

      return true;
    }
  }
}
