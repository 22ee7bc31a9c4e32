package unnamed;
import android.content.Context;
import com.mimeno.jcross.R;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

public final class BoardController {

  public static final EffectSet[] frameSets;
  public static final EffectSet defaultFrame;
  public static final EffectSet altFlameSprite;
  public static final EffectConfig effectConfig;
  public static final Util.Point[] directions;
  public boolean forceBit;
  public Actor lastActor;
  public Occupant pendingTarget;
  public boolean active;
  public int focusOffsetY;
  public Occupant hoverTarget;
  public boolean gameOver;
  public boolean autoMode;
  public int lightRadius;
  public boolean allyTurn;
  public float alphaLevel;
  public int bossIndex;
  public int shakeOffset;
  public int actionBudget;
  public int blinkPhase;
  public int rowCount;
  public float zoomTarget;
  public Occupant firstTarget;
  public Util.Point targetPoint;
  public Occupant hoverTile;
  public Actor relightActor;
  public boolean ended;
  public Actor selectedUnit;
  public ArrayList candidateList;
  public boolean finished;
  public int pendingDelay;
  public Ability pendingSkill;
  public Item activeItem;
  public byte[] levelData;
  public int moveCount;
  public TileMap game;
  public Occupant currentAction;
  public int[] cellIds;
  public long elapsedTime;
  public byte[] cellData;
  public int pendingDamage;
  public boolean locked;
  public Context context;
  public int badgeOffset;
  public boolean auraActive;
  public DungameView view;
  public float shakeAmount;
  public boolean expanding;
  public float density;
  public boolean dragging;
  public int altTileId;
  public int width;
  public boolean awaitingInput;
  public int fadeAlpha;
  public int height;
  public int animStep;
  public Cell[] cells;
  public boolean dirty;
  public byte[] occupancy;
  public boolean aiEnabled;
  public short[] cellFlags;
  public boolean isVibrating;
  public boolean busy;
  public boolean animating;
  public boolean blinkFlag;
  public Util.Point dragOffset;
  public boolean redrawPending;
  public int scrollX;
  public boolean cancelled;
  public int scrollY;
  public boolean enabled;
  public float camX;
  public boolean forced;
  public float camY;
  public int extendedVisionCells;
  public float camTargetX;
  public int frameCounter;
  public float camTargetY;
  public int lifeTime;
  public int drawRow;
  public boolean checkPending;
  public int animTicks;
  public boolean isHinted;
  public int attempts;
  public boolean paused;
  public int spawnCount;
  public int tileX;
  public long startTime;
  public int tileY;
  public final ArrayList animations = new ArrayList<>();
  /**
   * -1 means nothing is selected.
   */
  public int selectedIndex = -1;
  public float zoom = 1F;
  public final EffectRenderer animator = new EffectRenderer();
  public final Effect dirtyRegions = new Effect();
  public final Effect auraLayer = new Effect();
  public final ArrayList activeParticles = new ArrayList<>();
  public final ArrayList activeEffects = new ArrayList<>();
  public final ArrayList deferredActions = new ArrayList<>();
  public boolean flashing = false;
  public int effectCount = 0;
  public int comboCount = 0;
  public int bonusCount = 0;
  public int attackCount = 0;
  public final Util.Point anchorPoint = new Util.Point();
  public final ArrayList effectPool = new ArrayList<>();
  public int ghostUsed = 0;
  public final ArrayList labels = new ArrayList<>();
  public int labelCount = 0;
  public final ArrayList fadePool = new ArrayList<>();
  public int fadeUsed = 0;
  public final Util.Point spriteSize = new Util.Point();
  public final Util.Point endPoint = new Util.Point();
  public final Util.Point cellPoint = new Util.Point();
  public final Util.Point scratchPoint = new Util.Point();
  public final Util.Point workPoint = new Util.Point();
  public final Util.Point probePoint = new Util.Point();

  static {
    EffectSet bush = new EffectSet(R.drawable.part_bush, 15, 4,
        1f, 2f, 25f, 60f, 11f, 9f,
        0.4f, 350, 240, 20f, 0.9f, false, 0f, 60f);
    bush.originX = 50;
    bush.originY = 50;
    bush.radius = 1;
    EffectSet bushBurst = new EffectSet(R.drawable.part_bush, 15, 4,
        0.8f, 2f, 25f, 50f, 3f, 4f,
        0f, 400, 240, 70f, 0.9f, false, 0f, 150f);
    EffectSet dust = new EffectSet(R.drawable.part_dust_build, 12, 4,
        1f, 1.8f, 25f, 60f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.9f, false, 0f, -60f);
    dust.originX = 35;
    dust.originY = 10;
    dust.radius = 3;
    EffectSet dustBurst = new EffectSet(R.drawable.part_dust_build, 20, 4,
        0.8f, 2f, 25f, 50f, 3f, 4f,
        0f, 400, 240, 80f, 0.9f, false, 0f, 180f);
    EffectSet strikeDust = new EffectSet(R.drawable.part_strike_dust, 7, 4,
        0.8f, 1.8f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    strikeDust.radius = 6;
    EffectSet strikeDustRed = new EffectSet(R.drawable.part_strike_dust_red, 7, 4,
        0.8f, 1.8f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    strikeDustRed.radius = 7;
    EffectSet strike = new EffectSet(R.drawable.part_strike, 4, 5,
        1.2f, 4f, 20f, 50f, 3f, 4f,
        0f, 400, 240, 20f, 0.9f, false, 0f, 80f);
    EffectSet fireworkRed = new EffectSet(R.drawable.part_firework_r, 4, 5,
        1.2f, 4f, 20f, 50f, 3f, 4f,
        0f, 400, 240, 20f, 0.9f, false, 0f, 80f);
    EffectSet torch = new EffectSet(R.drawable.part_flame_torch, 7, 4,
        0.8f, 1.2f, 20f, 50f, 17f, 8f,
        0.9f, 130, 110, 20f, 0.99f, false, 0f, -80f);
    torch.radius = 6;
    EffectSet blueTorch = new EffectSet(R.drawable.part_flame_torch_blue, 7, 4,
        0.8f, 1f, 20f, 50f, 17f, 8f,
        0.9f, 80, 80, 20f, 0.99f, false, 0f, -80f);
    blueTorch.originX = 150;
    blueTorch.originY = 200;
    blueTorch.radius = 6;
    // Array position fixes each set's index in frameSets.
    frameSets = new EffectSet[]{bush, bushBurst, dust, dustBurst, strikeDust,
        strikeDustRed, strike, fireworkRed, torch, blueTorch};
    EffectSet flame = new EffectSet(R.drawable.part_flame_torch, 10, 0,
        0.8f, 0.7f, 0.5f, 0.5f, 8f, 5f,
        0f, 200, 255, 0f, 0f, false, -5f, -10f);
    flame.jitter = true;
    flame.jitterMinX = -6f;
    flame.jitterRangeX = 12f;
    flame.jitterMinY = -28f;
    flame.jitterRangeY = -8f;
    defaultFrame = flame;
    EffectSet sparks = new EffectSet(R.drawable.part_firework_g, 5, 0,
        3f, 0.5f, 35f, 25f, 3f, 3f,
        0f, 300, 255, 0f, 0.9f, true, 5f, 0f);
    sparks.jitter = true;
    sparks.jitterMinX = -3f;
    sparks.jitterRangeX = 6f;
    sparks.jitterMinY = -3f;
    sparks.jitterRangeY = -8f;
    sparks.originX = 80;
    sparks.originY = 30;
    sparks.drift = true;
    sparks.driftX = -10f;
    sparks.driftY = -3f;
    altFlameSprite = sparks;
    effectConfig = new EffectConfig();
    // Order is left, up, right, down as (x, y) steps.
    directions = new Util.Point[]{new Util.Point(-1, 0), new Util.Point(0, -1),
        new Util.Point(1, 0), new Util.Point(0, 1)};
  }

  /**
   * Returns 0, meaning no icon, when the value is empty or full, or when the computed segment is
   * past the last drawable one.
   */
  public static int getHealthIcon(int current, int max, boolean eightSegments) {
    if (current <= 0 || current >= max) {
      return 0;
    }
    int segment;
    if (eightSegments) {
      if (max == 3) {
        segment = (current == 2) ? 5 : 3;
      } else {
        int scaled = current * 8;
        // Below 8 this floors and never goes under 1. From 8 up it is a ceiling. For example
        // current 1 of max 5 gives 8 / 5 = 1, and current 9 of max 10 gives ceil(7.2) = 8, which
        // returns 0.
        segment = (max < 8)
            ? Math.max(scaled / max, 1)
            : (scaled - 1) / max + 1;
      }
      if (segment > 7) {
        return 0;
      }
      switch (segment) {
        case 1:
          return R.drawable.ic_health_seg81;
        case 3:
          return R.drawable.ic_health_seg83;
        case 5:
          return R.drawable.ic_health_seg85;
        case 6:
          return R.drawable.ic_health_seg86;
        case 7:
          return R.drawable.ic_health_seg87;
        case 4:
          return R.drawable.ic_health_seg84;
        case 2:
          return R.drawable.ic_health_seg82;
        default:
          return 0;
      }
    }
    if (max == 3) {
      segment = (current == 2) ? 3 : 1;
    } else {
      // Ceiling of current * 4 / max. For example 1 of 10 gives 1, and 8 of 10 gives 4, which
      // returns 0.
      segment = (current * 4 - 1) / max + 1;
    }
    if (segment > 3) {
      return 0;
    }
    if (segment == 1) {
      return R.drawable.ic_health_seg1;
    }
    if (segment == 2) {
      return R.drawable.ic_health_seg2;
    }
    return R.drawable.ic_health_seg3;
  }

  public static void registerPlacement(ObjectState state) {
    int rank = state.rank;
    Sprite row = state.type;
    Profile board = Profile.instance;
    int[] stats = board.stats.rankCounts;
    if (rank < stats.length) {
      stats[rank]++;
    }
    ArrayList annotations = board.annotationList;
    Annotation target = null;
    for (int i = 0, size = annotations.size(); i < size; i++) {
      Annotation candidate = (Annotation) annotations.get(i);
      if (candidate.typeId == row.id) {
        target = candidate;
        break;
      }
    }
    // Placement among existing entries follows the order of Catalog.tileLinksB. The cursor
    // advances only when the next listed entry's type appears in the catalog before this type.
    // This keeps the list sorted only if it was already in catalog order.
    if (target == null) {
      // Insert after the known entries that precede this type in catalog order
      int insertAt = 0;
      if (!Profile.instance.annotationList.isEmpty()) {
        int ri = 0;
        search:
        while (ri < Catalog.tileLinksB.length) {
          int[] link = Catalog.tileLinksB[ri];
          int li = 0;
          while (li < link.length) {
            int val = link[li];
            if (val == row.id) {
              break search;
            }
            if (val == ((Annotation) Profile.instance.annotationList.get(insertAt)).typeId) {
              insertAt = insertAt + 1;
              // Past the last entry the new annotation is appended.
              if (insertAt >= Profile.instance.annotationList.size()) {
                break search;
              }
            }
            li = li + 1;
          }
          ri = ri + 1;
        }
      }
      target = new Annotation(row.id);
      Profile.instance.annotationList.add(insertAt, target);
    }
    target.count++;
    // The cast to byte keeps only bits 0 to 7, so only ranks 0 to 7 are recorded in the mask.
    target.rankMask = (byte) (target.rankMask | (1 << state.rank));
  }

  public static boolean isHalfFilled(Actor actor) {
    // Integer division rounds the threshold down. With max 5 the threshold is 2, so 2 counts and 3
    // does not.
    return actor.health.value() <= actor.maxHealth() / 2;
  }

  public static boolean isLockedCell(Actor actor) {
    return actor.type.id == 199 && Profile.instance.allies[7].hasPerk(11);
  }

  public static void refreshActions(Actor actor) {
    int base = actor.baseActions();
    Stat bonus = actor.bonusActions;
    if (((CreatureType) actor.type).hasFlag(8192)) {
      base++;
    }
    // Bonus actions can add at most one over base. For example base 2 with bonus 3 gives min(5, 3)
    // = 3. Flag 1024 is still set whenever any bonus is present, even if it was capped.
    int total = bonus.value() + base;
    base++;
    actor.setActions(Math.min(total, base));
    if (bonus.value() > 0) {
      actor.addFlags(1024);
    }
  }

  // Rescales a screen-space direction to unit length in isometric (64x32) tile space
  public static void normalizeIsoVector(Util.Point point) {
    int x = point.x;
    // A zero vector is left as is, which avoids dividing by a zero length.
    if (x == 0 && point.y == 0) {
      return;
    }
    float fx = x / 64f;
    float fy = point.y / 32f;
    float inverseLength = 1f / (float) Math.sqrt(fy * fy + fx * fx);
    // Truncation to int shortens results slightly. For example (64, 32) becomes (45, 22).
    point.x = (int) (fx * inverseLength * 64f);
    point.y = (int) (fy * inverseLength * 32f);
  }

  public final boolean processTurn(boolean playAnim) {
    if (this.game.anchorObject.type.id == 61) {
      drawTargetArrow(false);
    }
    if (this.game.anchorCritter == this.game.player) {
      int id = this.game.anchorObject.type.id;
      // Chance roll: 20% for the listed object ids, and 8% for id 2 in expert or master mode. On
      // success the object is replaced by a spawned critter.
      if (CommonUtils
          .equalsAny(id, 3, 26, 106, 104, 105)
          && this.game.rng
              .nextInt(100) < 20
          || (this.game.options.expert
          || this.game.options.master)
              && this.game.anchorObject.type.id == 2
              && this.game.rng.nextInt(100) < 8) {
        int item = this.game.anchorObject.lootId();
        // The object is removed before the spawn so the critter can occupy its cell. source still
        // refers to the removed object for its position and type.
        this.game.removeObject(this.game.anchorObject, false);
        Occupant source = this.game.anchorObject;
        Util.Point pos = source.pos;
        int fromX = pos.x, fromY = pos.y;
        Util.Point toPos = this.game.anchorCritter.pos;
        int dx = toPos.x - fromX, dy = toPos.y - fromY;
        int summonId;
        if (source.type.id == 106) {
          summonId = 602;
        } else if (source.type.id == 104) {
          summonId = 604;
        } else if (source.type.id == 105) {
          summonId = 606;
        } else if (source.type.id == 2) {
          summonId = 286;
        } else if (source.type.id == 3) {
          summonId = this.game.options.master ? 352 : 275;
        } else {
          summonId = this.game.options.master ? 351 : 214;
        }
        this.selectedUnit = this.game.spawnCritter(summonId, fromX, fromY, 2, (dx < 0 || dy < 0), false);
        // Loot id 0 means no item, stored as group -1.
        int summonGroup = (item == 0 ? -1 : item);
        this.selectedUnit.group = summonGroup;
        this.selectedUnit.setFlag(0x40);
        // exitMapY 4 marks the spawn outcome. Every other path that resets the timer sets 3.
        this.game.anchorObject = null;
        this.game.exitMapY = 4;
        resetTimer(350);
        return true;
      } else {
        if (!this.game.anchorObject.type.interactive
            && !this.game.anchorObject.type.lootable) {
          this.game.exitMapY = 3;
          resetTimer(this.game.exitMapX == 3 ? 300 : 350);
          return true;
        }
        int item = this.game.anchorObject.lootId();
        if (item != 0) {
          useItem(item);
          this.view.rebuildBars();
          this.game.anchorObject.opened = true;
          if (this.game.anchorObject.type.kind != 1) {
            addTextPopup(this.game.anchorObject, item, playAnim, 0);
          }
          if (CommonUtils
              .equalsAny(this.game.anchorObject.type.id, 7, 102, 122)) {
            applyRecovery(0, 8, 0, 0, false, 0, false, false);
          } else if (CommonUtils
              .equalsAny(this.game.anchorObject.type.id, 66, 67, 68, 69, 70)) {
            applyRecovery(0, 0, 5, 0, false, 0, false, false);
          }
        }
        // Only kind 2 objects are removed right away. This is the one path that returns false and
        // skips resetTimer.
        if (this.game.anchorObject.type.kind == 2) {
          this.game.removeObject(this.game.anchorObject, false);
          return false;
        }
        this.game.exitMapY = 3;
        resetTimer(this.game.exitMapX == 3 ? 300 : 350);
        return true;
      }
    } else {
      this.game.exitMapY = 3;
      resetTimer(this.game.exitMapX == 3 ? 300 : 350);
      return true;
    }
  }

  public final void spawnParticle(int radius, int count, Occupant occupant) {
    Sprite sprite = occupant.resolveSprite(this.game);
    this.view.getScaledSpriteSizes(sprite.iconId, sprite.scale, this.endPoint,
        this.spriteSize);
    this.endPoint.x = 0;
    // Places the start point 38 above the sprite's scaled height.
    this.endPoint.y = -this.endPoint.y - 38;
    applyTileOffset(occupant, this.endPoint);
    // Scans newest first and uses only the latest particle of this occupant.
    for (int i = this.activeParticles.size() - 1; i >= 0; i--) {
      TimedEffect particle = (TimedEffect) this.activeParticles
          .get(i);
      if (occupant != particle.ownerRef.get()) {
        continue;
      }
      // Stack above the newest particle already attached to this occupant
      int top = (int) (particle.offsetY - particle.age / 800f * 80f) + 32;
      if (this.endPoint.y < top) {
        this.endPoint.y = top;
      }
      break;
    }
    this.activeParticles.add(new TimedEffect(0, radius, occupant.pos.x,
        occupant.pos.y, this.endPoint.x, this.endPoint.y, occupant, count));
  }

  public final boolean tryMove(Actor unit, Actor dest, Item skill) {
    if (this.game.player == unit) {
      // Only the player pays. It needs at least one move, and the skill item if one is given.
      if (this.game.player.moves.value() < 1)
        return false;
      if (skill != null && !this.game.player.inventory.contains(skill.itemId))
        return false;
    }
    // scratchPoint receives the free cell next to unit. dest is shifted by the delta to land
    // there.
    if (!findFreeNeighbor(unit.pos, null, -1, scratchPoint))
      return false;
    int dx = scratchPoint.x - dest.pos.x,
        dy = scratchPoint.y - dest.pos.y;
    // Copied before useMove so the first attack effect starts from dest's old position.
    Util.Point origPos = new Util.Point(dest.pos);
    if (useMove(dest, dx, dy, -1, false) == 1) {
      if (unit == this.game.player) {
        spendCurrency(1);
        if (skill != null) {
          useConsumable(skill.itemId, false, true);
        }
      }
      // Pending animations are dropped before unit moves into the cell dest vacated.
      animations.clear();
      moveUnitTo(unit, dest.pos);
      applyDamage(unit, 3, true, 190);
      drawAttackEffect(dest, origPos);
      drawAttackEffect(dest, null);
      return true;
    }
    return false;
  }

  public final void resetMarkers(Quest tracker) {
    if (tracker.idsX != null) {
      ArrayList critters = this.game.critterList;
      for (int i = 0, end = critters.size(); i < end; i++) {
        Actor mob = (Actor) critters.get(i);
        // Only faction 0 critters tagged with this quest's id plus 2000 are switched to mode 1003.
        if (mob.aiMode == tracker.id + 2000
            && mob.faction == 0) {
          mob.aiMode = 1003;
        }
      }
    }
  }

  public final void drawPiece(int frameId, int effectStage, int x, int y, int size,
      Occupant occupant) {
    // The first matching floating text only enlarges the icon for that draw.
    if (!this.activeEffects.isEmpty()) {
      for (int i = 0, end = this.activeEffects.size(); i < end; i++) {
        FloatingText text = (FloatingText) this.activeEffects.get(i);
        if (text.owner == occupant
            && (text.frameId == frameId
            || effectStage != 0 && text.stage == effectStage)) {
          // Growth falls from half the size at age 0 to none at age 400. For example size 40 at
          // age 0 draws an 80-wide rect at x - 20.
          float iconScale = (1.0f - text.age / 400f) * 0.5f;
          float grow = iconScale * size;
          float iconW = 2f * grow + size;
          view.drawBitmapRect(frameId, x - grow, y - grow, iconW, iconW);
          return;
        }
      }
    }
    view.drawBitmapRect(frameId, x, y, size, size);
  }

  /**
   * Converts a screen position plus scroll into tile coordinates on the 128-wide diamond grid.
   * Java division truncates toward zero, so negatives subtract 127 first to get a floor. For
   * example rawA = -1 gives -128 / 128 = -1, not 0.
   */
  public final void computeTileRange(int x, int y, Util.Point offset) {
    int sx = x + this.scrollX + 65, sy = y + this.scrollY + 102;
    int rawA = sx - sy * 2;
    offset.x = (rawA < 0 ? rawA - 127 : rawA) / 128 + 1;
    int rawB = sx + sy * 2;
    offset.y = (rawB < 0 ? rawB - 127 : rawB) / 128 - 1;
  }

}
