package unnamed;

import android.content.Context;
import com.mimeno.jcross.R;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Drawing state for the board view. The scratch points below are overwritten on every drawOccupant
 * call, so their contents hold only within one call.
 */
public final class BoardController {
    public static final ParticleStyle fireParticles;
    public static final ParticleStyle auraParticles;
    public static final Util.Point[] directions;
    public boolean autoMode;
    public Actor activeCell;
    public Occupant pendingTarget;
    public boolean dragging;
    public Occupant highlightUnit;
    public boolean finished;
    public boolean locked;
    public int focusOffsetX;
    public int focusOffsetY;
    public int navX;
    public int navY;
    public float zoom;
    public Occupant hoverTarget;
    public Util.Point dragOffset;
    public Actor selectedUnit;
    public boolean allyTurn;
    public Actor effectActor;
    public ArrayList affectedActors;
    public boolean paused;
    public int fadeAlpha;
    public AttackInfo currentAttack;
    public ItemType selectedItemType;
    public byte[] levelData;
    public int attempts;
    public TileMap game;
    public Occupant lastHoverTile;
    public int[] cellIndices;
    public long startTime;
    public byte[] cellData;
    public int frameCounter;
    public boolean cancelled;
    public Context ctx;
    public int moveStartFrame;
    public boolean gameOver;
    public DungameView view;
    public float alphaLevel;
    public float viewScale;
    public int emptyValue;
    public int width;
    public boolean turnEnded;
    public int altTileId;
    public int height;
    public int hpOffTurns;
    public Cell2[] cells;
    public byte[] occupancy;
    public boolean trapForceEnabled;
    public short[] lightCache;
    public boolean trapForceReady;
    public boolean active;
    public boolean ended;
    public boolean flashing;
    public boolean flamesVisible;
    public boolean auraVisible;
    public boolean lightsVisible;
    public boolean nightMode;
    public float vortexStrength;
    public int rowCount;
    public int radius;
    public float camX;
    public int lightFalloff;
    public boolean detailedHealth;
    public boolean blinkActive;
    public boolean dirty;
    public int effectIndex;
    public int spawnCycleTick;
    public final ArrayList animations = new ArrayList<>();
    public int selectedIndex = -1;
    public float displayScale = 1.0F;
    public final EffectRenderer particleRenderer = new EffectRenderer();
    public final Effect flameEffect = new Effect();
    public final Effect auraEffect = new Effect();
    public boolean hasFocusTrail = false;
    public int trailX = 0;
    public int trailY = 0;
    public int trailDx = 0;
    public int trailDy = 0;
    public final Util.Point tmpOffset = new Util.Point();
    public final ArrayList pendingEffects = new ArrayList<>();
    public int pendingCount = 0;
    public final ArrayList deferredActions = new ArrayList<>();
    public final Util.Point spriteExtent = new Util.Point();
    public final Util.Point spriteSize = new Util.Point();
    public final Util.Point drawPos = new Util.Point();
    public final Util.Point tileDelta = new Util.Point();

    // Draws one occupant with its shadow, light, particles, status badges and reflection.
    public final void drawOccupant(int screenX, int screenY, Occupant occupant) {
        ArrayList flameRegions = flameEffect.regions;
        Sprite baseSprite = occupant.sprite;
        Util.Point tile = occupant.position;
        // Cacheable sprites take a fast path that draws only the image, with no shadow, light,
        // badges or reflection. In hardcore mode, occupants with flag 0x4000 skip it.
        if (baseSprite.cacheable && (!this.game.settings.hardcore || (occupant.flags & 0x4000) == 0)) {
            this.view.drawSpriteScaled(screenX, screenY, baseSprite.scale, baseSprite.imageId, occupant.flipped);
            return;
        }
        Actor actor;
        if (occupant.isActor()) {
            actor = (Actor) occupant;
        } else {
            actor = null;
        }
        Sprite sprite = occupant.getSprite(this.game);
        int imageId = sprite.placedImageId;
        int kind = sprite.kind;
        // placedImageId is used only when it is nonzero and the occupant is placed.
        if (imageId == 0 || !occupant.placed) {
            imageId = sprite.imageId;
        }
        float scale = sprite.scale;
        int nearImageId = sprite.nearImageId;
        nearImage: {
            if (nearImageId != 0) {
                Util.Point playerPos = this.game.player.position;
                int px = playerPos.x;
                int tx = tile.x;
                if (px >= tx) {
                    int py = playerPos.y;
                    int ty = tile.y;
                    if (py <= ty) {
                        int range = sprite.nearRange;
                        // The near image applies when the player is 0 to nearRange tiles right of
                        // and above the tile. With range 2 and the tile at (5,5), a player at
                        // (6,4) qualifies and one at (4,5) does not.
                        if (px <= tx + range && py >= ty - range) {
                            imageId = nearImageId;
                            break nearImage;
                        }
                    }
                }
                // Failing that, region-swapping sprites use the near image when their region
                // equals emptyValue, or equals altTileId when altTileId is nonzero.
                if (sprite.regionSwap && this.game.hasSelected) {
                    short region = this.game.tileRegions[tile.y * width + tx];
                    if (emptyValue != region) {
                        if (altTileId != 0 && altTileId == region) {
                            imageId = nearImageId;
                        }
                    } else {
                        imageId = nearImageId;
                    }
                }
            }
        }
        int raised;
        // The flag-512 raised pose is dropped for the focused occupant while a highlight is
        // active. The focused occupant is pendingTarget once finished, otherwise activeCell. A
        // raised occupant never casts its own shadow.
        if (actor != null && actor.hasFlag(512) && (highlightUnit == null || occupant != (finished ? pendingTarget : activeCell))) {
            raised = 1;
        } else {
            raised = 0;
        }
        boolean drawShadow;
        if (sprite.castsShadow && raised == 0) {
            drawShadow = true;
        } else {
            drawShadow = false;
        }
        int iconOffsetY;
        int multiTileBadge;
        int rotateIcon;
        boolean hideOverlay;
        int collected;
        int iconSize;
        int rankColor;
        int iconImageId;
        // Every path through this block must assign all eight icon variables. The default tail
        // gives no icon, no rank badge and collected = 1.
        pickup: {
            if (this.game.settings.hardcore) {
                hideOverlay = sprite.noOverlay;
                if (actor == null) {
                    int flags = occupant.flags;
                    if ((flags & 0x4000) != 0) {
                        // Bits 7-13 hold a bonus set index and bits 0-5 hold a slot. For example,
                        // flags 0x4283 gives setIndex 5 and slot 3. Index 127 (all seven bits set)
                        // selects the pickup table instead of a bonus set.
                        int setIndex = (flags & 0x3f80) >>> 7;
                        int slot = flags & 0x3f;
                        iconSize = 48;
                        iconOffsetY = -12;
                        if (setIndex == 127) {
                            if (GameData.instance.isPickupAvailable(slot)) {
                                int itemIndex = GameData.pickups[slot].itemIndex;
                                iconImageId = ((ItemType) GameData.itemTypes.get(itemIndex)).iconId;
                                // Item index 78 sits 5 px lower than other pickup icons.
                                iconOffsetY = itemIndex == 78 ? -7 : -12;
                                iconSize = 48;
                                rankColor = -1;
                                rotateIcon = 0;
                                collected = 1;
                                multiTileBadge = 0;
                            } else {
                                iconSize = 48;
                                rankColor = -1;
                                rotateIcon = 0;
                                collected = 1;
                                iconImageId = 0;
                                multiTileBadge = 0;
                            }
                            break pickup;
                        }
                        // Bit 0x40 lies outside both masks. It marks a multi-tile bonus whose
                        // slots run consecutively from slot, one per tile.
                        if ((flags & 0x40) != 0 && sprite.isMultiTile()) {
                            multiTileBadge = 1;
                        } else {
                            multiTileBadge = 0;
                        }
                        BonusSet bonusSet = GameData.instance.bonusSets[setIndex];
                        boolean allCollected;
                        if (multiTileBadge != 0) {
                            int tileCount = sprite.tileWidth * sprite.tileHeight;
                            int tileIndex = 0;
                            while (true) {
                                if (tileIndex >= tileCount) {
                                    allCollected = true;
                                    break;
                                }
                                if (!bonusSet.isSet(slot + tileIndex)) {
                                    allCollected = false;
                                    break;
                                }
                                tileIndex++;
                            }
                        } else {
                            allCollected = bonusSet.isSet(slot);
                        }
                        // Only an incomplete set with no count at all counts as uncollected.
                        // Uncollected pickups hide the overlay and the item icon.
                        if (!allCollected && bonusSet.count <= 0) {
                            collected = 0;
                        } else {
                            collected = 1;
                        }
                        boolean showsItem = sprite.showsItem;
                        if (collected != 0) {
                            if (showsItem) {
                                ItemType item = (ItemType) GameData.itemTypes.get(bonusSet.entries[slot].itemIndex);
                                iconImageId = item.iconId;
                                int category = item.category;
                                if (category == 7) {
                                    int itemId = item.itemId;
                                    iconSize = 81;
                                    if (itemId != 107) {
                                        rotateIcon = 0;
                                        iconOffsetY = 0;
                                    } else {
                                        iconOffsetY = -10;
                                        rotateIcon = 0;
                                    }
                                } else if (category == 21) {
                                    iconSize = 68;
                                    iconOffsetY = 7;
                                    rotateIcon = 0;
                                } else if (category == 11) {
                                    rotateIcon = 1;
                                } else {
                                    rotateIcon = 0;
                                }
                            } else {
                                rotateIcon = 0;
                                iconImageId = 0;
                            }
                        } else {
                            if (!showsItem) {
                                imageId = sprite.emptyImageId;
                                // Sprites without an empty image fall back to image 1039 at 0.9
                                // scale, with no shadow.
                                if (imageId == 0) {
                                    imageId = 1039;
                                    scale = 0.9F;
                                    rotateIcon = 0;
                                    drawShadow = false;
                                } else {
                                    drawShadow = sprite.emptyCastsShadow;
                                    rotateIcon = 0;
                                }
                            } else {
                                rotateIcon = 0;
                            }
                            hideOverlay = true;
                            iconImageId = 0;
                        }
                        // The rank badge shows only while at least one slot of the set is still
                        // unset.
                        if (!allCollected) {
                            rankColor = bonusSet.rankColor;
                        } else {
                            rankColor = -1;
                        }
                        break pickup;
                    }
                }
                rankColor = -1;
                rotateIcon = 0;
            } else {
                rankColor = -1;
                rotateIcon = 0;
                hideOverlay = false;
            }
            collected = 1;
            iconSize = 0;
            iconImageId = 0;
            multiTileBadge = 0;
            iconOffsetY = 0;
        }
        float spriteZoom = sprite.zoom;
        // Small sprites are lifted by (1 - zoom) * 16 px. Zoom 0.75 lifts the sprite 4 px.
        if (spriteZoom < 0.95F) {
            screenY -= (int) ((1.0F - spriteZoom) * 16.0F);
        }
        Util.Point pos = drawPos;
        // The active and pending occupants are offset by the focus offset. A dragged pending
        // target moves the opposite way.
        if (occupant == activeCell || occupant == pendingTarget) {
            pos.x = screenX;
            pos.y = screenY;
            if (occupant == pendingTarget && dragging) {
                computeDisplayPos(-focusOffsetX, -focusOffsetY, pos, false);
            } else {
                computeDisplayPos(focusOffsetX, focusOffsetY, pos, true);
            }
            screenX = pos.x;
            screenY = pos.y;
        }
        int raiseHeight;
        if (raised != 0) {
            // A raised occupant must have a Breed sprite, or this cast throws. A raiseHeight of 0
            // means the 22 px default.
            raiseHeight = ((Breed) sprite).raiseHeight;
            if (raiseHeight == 0) {
                raiseHeight = 22;
            }
            screenY -= raiseHeight;
        } else {
            raiseHeight = 0;
        }
        Occupant anchor = this.game.anchorCritter;
        Util.Point size = spriteSize;
        int drawY;
        float sizeFactor;
        int pulse;
        int tumble;
        int fading;
        boolean tumbleForward;
        int baseX;
        // The nested labels pick which defaults still apply. Breaking out of plain resets pulse,
        // tumble, fading and tumbleForward. Breaking out of pulsed keeps pulse and resets the
        // other three. Breaking out of fadeSet resets only tumbleForward, and breaking out of
        // motionSet keeps all four. A new break target must match the defaults it should skip.
        motionSet: {
            fadeSet: {
                pulsed: {
                    plain: {
                        if (anchor != null) {
                            Util.Point extent = spriteExtent;
                            int shiftedX;
                            if (occupant == anchor) {
                                int stage = this.game.exitMapY;
                                if (stage == 1 || stage == 2) {
                                    int mode = this.game.exitMapX;
                                    if (mode != 15 && mode != 16) {
                                        Util.Point offset = tmpOffset;
                                        int dx;
                                        int dy;
                                        if (mode == 9) {
                                            ArrayList list = this.game.containedObjects;
                                            // The exitOrientation index is clamped to the last
                                            // element. The list must not be empty, or get(-1)
                                            // throws.
                                            Util.Point target = ((Occupant) list.get(Math.min(this.game.exitOrientation, list.size() - 1))).position;
                                            Util.Point anchorPos = this.game.anchorCritter.position;
                                            dx = target.x - anchorPos.x;
                                            offset.x = dx;
                                            dy = target.y - anchorPos.y;
                                            offset.y = dy;
                                        } else {
                                            Util.Point entry = this.game.entryPoint;
                                            Util.Point anchorPos = anchor.position;
                                            dx = offset.x = entry.x - anchorPos.x;
                                            dy = entry.y - anchorPos.y;
                                            offset.y = dy;
                                        }
                                        toIsoCoords(dx, dy, pos, false);
                                        // The focus trail runs from the sprite to the target. It
                                        // starts a third of the scaled height below the sprite's
                                        // top, and stage 2 skips it in the listed modes.
                                        if (!CommonUtils.equalsAny4(this.game.exitMapX, 3, 21, 4, 13)) {
                                            if (this.game.exitMapY != 2 || !CommonUtils.equalsAny5(this.game.exitMapX, 7, 8, 24, 12, 20)) {
                                                trailDx = pos.x;
                                                trailDy = pos.y;
                                                this.view.getScaledSpriteSizes(imageId, scale, size, extent);
                                                trailX = screenX;
                                                int top = screenY - size.y;
                                                trailY = extent.y / 3 + top;
                                                hasFocusTrail = true;
                                            }
                                        }
                                        int stageNow = this.game.exitMapY;
                                        // This reads as stage 1, or stage 2 in modes 3, 21, 4 or
                                        // 13, because && binds tighter than ||.
                                        if (stageNow == 1 || stageNow == 2 && CommonUtils.equalsAny4(this.game.exitMapX, 3, 21, 4, 13)) {
                                            float progress = this.alphaLevel;
                                            if (CommonUtils.equalsAny6(this.game.exitMapX, 7, 8, 24, 10, 12, 20)) {
                                                int elapsed = frameCounter - moveStartFrame;
                                                // In these modes progress climbs from 0 to 2 over
                                                // 120 frames, then drops to 0. At 60 frames elapsed
                                                // it is 1.0. Stage 2 in other modes runs alphaLevel
                                                // backwards.
                                                if (elapsed < 120) {
                                                    progress = elapsed / 120.0F * 2.0F;
                                                } else {
                                                    progress = 0.0F;
                                                }
                                            } else if (this.game.exitMapY == 2) {
                                                progress = 1.0F - progress;
                                            }
                                            Occupant last = this.game.lastCritter;
                                            float lunge;
                                            // The lunge moves a fraction of the isometric offset
                                            // toward the target: 30% when the last critter lunges
                                            // far, otherwise 10%.
                                            if (last != null && last.sprite.lungesFar) {
                                                lunge = progress * 0.3F;
                                            } else {
                                                lunge = progress * 0.1F;
                                            }
                                            // Only offsets beyond one tile go through
                                            // normalizeVector; adjacent offsets are scaled as they
                                            // are.
                                            if (Math.abs(offset.x) > 1 || Math.abs(offset.y) > 1) {
                                                normalizeVector(pos);
                                            }
                                            shiftedX = (int) (pos.x * lunge) + screenX;
                                            drawY = screenY + (int) (pos.y * lunge);
                                        } else {
                                            drawY = screenY;
                                            shiftedX = screenX;
                                        }
                                    } else {
                                        drawY = screenY;
                                        shiftedX = screenX;
                                    }
                                } else {
                                    drawY = screenY;
                                    shiftedX = screenX;
                                }
                            } else {
                                drawY = screenY;
                                shiftedX = screenX;
                            }
                            // In mode 9, only the occupant currently being gathered takes the
                            // group motion. In stage 1 that is element exitOrientation - 1; in
                            // stage 2 it is the last element. Outside stages 2 and 3 everything
                            // else draws plainly.
                            groupMember: {
                                if (this.game.exitMapX == 9) {
                                    if (this.game.exitMapY == 1) {
                                        int orientation = this.game.exitOrientation;
                                        if (orientation > 0 && occupant == this.game.containedObjects.get(orientation - 1)) {
                                            break groupMember;
                                        }
                                    }
                                    if (this.game.exitMapY == 2 && occupant == CollectionUtils.elementFromEnd(1, this.game.containedObjects)) {
                                        break groupMember;
                                    }
                                }
                                int currentStage = this.game.exitMapY;
                                if (currentStage != 2 && currentStage != 3) {
                                    baseX = screenX;
                                    sizeFactor = 1.0F;
                                    screenX = shiftedX;
                                    break plain;
                                }
                                // In stages 2 and 3 the last critter moves, unless it is flat or
                                // the mode is 16. Other occupants move only in modes 8, 24 and 15,
                                // or in mode 9 stage 3, and only when they are among
                                // containedObjects.
                                if (occupant != this.game.lastCritter || this.game.exitMapX == 16 || sprite.flat) {
                                    if (!CommonUtils.equalsAny3(this.game.exitMapX, 8, 24, 15)) {
                                        if (this.game.exitMapX != 9 || this.game.exitMapY != 3) {
                                            baseX = screenX;
                                            sizeFactor = 1.0F;
                                            screenX = shiftedX;
                                            break plain;
                                        }
                                    }
                                    if (!this.game.containedObjects.contains(occupant)) {
                                        baseX = screenX;
                                        sizeFactor = 1.0F;
                                        screenX = shiftedX;
                                        break plain;
                                    }
                                }
                            }
                            boolean spread = CommonUtils.equalsAny3(this.game.exitMapX, 8, 24, 15);
                            Util.Point delta = this.tileDelta;
                            int deltaX;
                            int deltaY;
                            // Spread modes measure from the entry point, except for the occupant
                            // standing on it. All other cases measure from the anchor critter.
                            if (spread && !tile.sameAs(this.game.entryPoint)) {
                                Util.Point entry = this.game.entryPoint;
                                deltaX = tile.x - entry.x;
                                delta.x = deltaX;
                                deltaY = tile.y - entry.y;
                                delta.y = deltaY;
                            } else {
                                Util.Point anchorPos = this.game.anchorCritter.position;
                                deltaX = delta.x = tile.x - anchorPos.x;
                                deltaY = delta.y = tile.y - anchorPos.y;
                            }
                            int stageAfter = this.game.exitMapY;
                            groupStep: {
                                if (stageAfter != 2) {
                                    if (stageAfter == 1) {
                                        int modeNow = this.game.exitMapX;
                                        baseX = screenX;
                                        if (modeNow == 9) {
                                            break groupStep;
                                        }
                                    } else {
                                        baseX = screenX;
                                    }
                                    if (stageAfter == 3) {
                                        // In modes 3, 21 and 4, stage 3 pulls the sprite back
                                        // toward the anchor. It shrinks to 20% size and fades out,
                                        // and its shadow is hidden. At alphaLevel 0.5 the size
                                        // factor is 0.6.
                                        if (CommonUtils.equalsAny3(this.game.exitMapX, 3, 21, 4) && sprite.animType != 3) {
                                            toIsoCoords(delta.x, delta.y, pos, false);
                                            this.view.getScaledSpriteSizes(imageId, scale, size, extent);
                                            float backX = -pos.x;
                                            float progress = this.alphaLevel;
                                            int backY = -pos.y - size.y;
                                            drawY += (int) ((extent.y / 3 + backY) * progress);
                                            sizeFactor = 1.0F - progress * 0.8F;
                                            screenX = shiftedX + (int) (backX * progress);
                                            pulse = 0;
                                            tumble = 0;
                                            fading = 1;
                                            drawShadow = false;
                                            break fadeSet;
                                        }
                                        if (occupant == this.game.firstTarget) {
                                            sizeFactor = 1.0F;
                                            screenX = shiftedX;
                                            pulse = 1;
                                            break pulsed;
                                        }
                                        // Other group members tumble away, rotating forward when
                                        // they lie below or right of the reference tile.
                                        tumbleForward = delta.x > 0 || delta.y > 0;
                                        sizeFactor = 1.0F;
                                        screenX = shiftedX;
                                        pulse = 0;
                                        tumble = 1;
                                        fading = 0;
                                        break motionSet;
                                    }
                                    sizeFactor = 1.0F;
                                    screenX = shiftedX;
                                    break plain;
                                }
                                baseX = screenX;
                            }
                            if (this.game.exitMapX == 15 && occupant == this.game.anchorCritter) {
                                // In mode 15 the anchor itself grows, up to 1.2x at alphaLevel 1.
                                sizeFactor = this.alphaLevel * 0.2F + 1.0F;
                                screenX = shiftedX;
                            } else {
                                toIsoCoords(deltaX, deltaY, pos, false);
                                if (Math.abs(delta.x) > 1 || Math.abs(delta.y) > 1) {
                                    normalizeVector(pos);
                                }
                                // Bounce is a triangle wave that peaks at 0.2 when alphaLevel is
                                // 0.5 and returns to 0 at 1. At alphaLevel 0.25 the bounce is 0.1
                                // of the offset.
                                float phase = this.alphaLevel * 2.0F;
                                float bounce = (phase > 1.0F ? 2.0F - phase : phase) * 0.2F;
                                screenX = shiftedX + (int) (pos.x * bounce);
                                drawY += (int) (pos.y * bounce);
                                sizeFactor = 1.0F;
                            }
                        } else {
                            baseX = screenX;
                            drawY = screenY;
                            sizeFactor = 1.0F;
                        }
                    }
                    pulse = 0;
                }
                tumble = 0;
                fading = 0;
            }
            tumbleForward = false;
        }
        int spriteY;
        lift: {
            // The selected unit pulses on an ally turn, otherwise it tumbles toward its facing.
            // The effect actor and affected actors hop instead.
            if (occupant != selectedUnit) {
                if (occupant != effectActor) {
                    ArrayList list = affectedActors;
                    if (list == null || actor == null || !list.contains(occupant)) {
                        spriteY = drawY;
                        break lift;
                    }
                }
                float progress = this.alphaLevel;
                float phase = progress * 2.0F;
                // The hop height is a triangle wave peaking at 24 px (32 * 0.75) when alphaLevel
                // is 0.5.
                spriteY = drawY - (int) ((phase > 1.0F ? 2.0F - phase : phase) * 32.0F * 0.75F);
                // Kinds 195 to 197 also grow from 0.2 to full size while hopping.
                if (kind >= 195 && kind < 198) {
                    sizeFactor = progress * 0.8F + 0.2F;
                }
            } else {
                if (allyTurn) {
                    pulse = 1;
                } else {
                    tumbleForward = occupant.flipped;
                    tumble = 1;
                }
                spriteY = drawY;
            }
        }
        if (pulse != 0) {
            // At alphaLevel 1 this gives |sin(4.5π)| * 0.05 + 1 = 1.05, and the final factor is
            // 1.15.
            float wave = (float) Math.abs(Math.sin(this.alphaLevel * Math.PI * 4.5)) * 0.05F + 1.0F;
            sizeFactor = this.alphaLevel * 0.1F + wave;
        }
        int mirrorBadges;
        int raisedY;
        boolean raisedFlip;
        if (!sprite.invisible) {
            int clipped;
            if (raised != 0) {
                raisedFlip = this.game.isNextToWall(tile.x, tile.y);
                raisedY = drawY + raiseHeight;
                // The raised base is drawn before the sprite and its top part after it, so the
                // sprite sits between them. Both use the same wall-based flip.
                this.view.drawSpriteScaled(screenX, raisedY, 0.765F, 11289, raisedFlip);
                Breed breed = (Breed) sprite;
                // A clip value of -1 disables that region. A value of 0 means 124 px high, 1 means
                // 200 px, and larger values are heights in px. The left and right values swap when
                // the occupant is flipped.
                if (breed.bodyClip == -1 && breed.rightClip == -1 && breed.leftClip == -1) {
                    clipped = 0;
                } else {
                    boolean flipped = occupant.flipped;
                    int rightHeight;
                    if (flipped) {
                        rightHeight = breed.leftClip;
                    } else {
                        rightHeight = breed.rightClip;
                    }
                    int leftHeight;
                    if (flipped) {
                        leftHeight = breed.rightClip;
                    } else {
                        leftHeight = breed.leftClip;
                    }
                    // The canvas is saved only when a clip is applied. restoreCanvas below runs
                    // under the same clipped condition, so the save and restore stay paired.
                    this.view.saveCanvas();
                    if (breed.bodyClip != -1) {
                        this.view.clipOutsideRect(screenX - 58, raisedY - 85, screenX + 58, raisedY);
                    }
                    if (leftHeight != -1) {
                        int left = screenX - 100;
                        if (leftHeight <= 1) {
                            if (leftHeight == 1) {
                                leftHeight = 200;
                            } else {
                                leftHeight = 124;
                            }
                        }
                        this.view.clipOutsideRect(left, raisedY - leftHeight, screenX - 50, raisedY);
                    }
                    if (rightHeight != -1) {
                        int left = screenX + 50;
                        if (rightHeight <= 1) {
                            if (rightHeight == 1) {
                                rightHeight = 200;
                            } else {
                                rightHeight = 124;
                            }
                        }
                        this.view.clipOutsideRect(left, raisedY - rightHeight, screenX + 100, raisedY);
                    }
                    clipped = 1;
                }
            } else {
                clipped = 0;
                raisedY = 0;
                raisedFlip = false;
            }
            int alpha;
            // Tumbling and fading sprites fade out with alphaLevel: alphaLevel 0.5 gives alpha
            // 127. Alpha is reset to 255 after the sprite and its base are drawn.
            if (tumble == 0 && fading == 0) {
                alpha = 255;
            } else {
                alpha = CommonUtils.clampInt((int) ((1.0F - this.alphaLevel) * 255.0F), 0, 255);
                if (alpha != 255) {
                    this.view.setAlpha(alpha);
                }
            }
            if (drawShadow) {
                if (this.game.settings.grouped) {
                    // In grouped mode the shadow is drawn at two thirds of the current alpha, then
                    // the alpha is put back.
                    this.view.setAlpha(alpha * 2 / 3);
                }
                float shadowZoom = sprite.zoom;
                // Shadows under sprites zoomed below 0.95 shrink to (zoom + 0.5) * 0.666. Zoom 0.5
                // gives 0.666.
                if (shadowZoom < 0.95F) {
                    this.view.drawSpriteScaled(screenX, drawY, (shadowZoom + 0.5F) * 0.666F, 14848, false);
                } else {
                    this.view.drawSpriteAt(14848, screenX, drawY);
                }
                if (this.game.settings.grouped) {
                    this.view.setAlpha(alpha);
                }
            }
            // This reads as a lit, collected sprite (loose only if required), or the player in
            // night mode, because && binds tighter than ||.
            if (sprite.hasLight && (!sprite.onlyWhenLoose || !occupant.placed) && collected != 0 || nightMode && occupant == this.game.player) {
                // The flicker depends on the tile, so neighbouring lights do not pulse in step.
                // The light is anchored at baseX, the x before any lunge.
                float wave = fastWave(tile.x, tile.y);
                float lightScale = 0.04F * wave + 0.96F;
                float lightShift = wave * 0.015F;
                this.view.setBlendingModeAdd(true);
                if (occupant == this.game.player) {
                    // The player's light is larger (360x180) and capped at alpha 192.
                    this.view.setAlpha(Math.min(alpha, 192));
                    this.view.drawBitmapRect(R.drawable.lightmap_f2, baseX - 180 - lightShift * 360.0F, screenY - 119 - lightShift * 180.0F,
                            lightScale * 360.0F, lightScale * 180.0F);
                    this.view.setAlpha(alpha);
                } else {
                    this.view.drawBitmapRect(R.drawable.lightmap_f2, baseX - 100 - lightShift * 200.0F, screenY - 86 - lightShift * 100.0F,
                            lightScale * 200.0F, lightScale * 100.0F);
                }
                this.view.setBlendingModeAdd(false);
                lightsVisible = true;
            }
            // Uncollected multi-tile pickups draw every tile except the origin one
            if (collected == 0 && sprite.isMultiTile()) {
                // Tiles are drawn from the far corner inward so that nearer tiles overlap farther
                // ones. Tile (0,0) is left to the main draw below. Each tile sits at (col - row) *
                // 64 across and -(col + row) * 32 up, so col 1, row 0 lands 64 right and 32 up.
                for (int row = sprite.tileHeight - 1; row >= 0; row--) {
                    for (int col = sprite.tileWidth - 1; col >= 0; col--) {
                        if (row != 0 || col != 0) {
                            int offsetX = (col - row) * 64;
                            this.view.drawSpriteScaled(offsetX * (occupant.flipped ? -1 : 1) + screenX, (-col - row) * 32 + spriteY, scale * sizeFactor, imageId, false);
                        }
                    }
                }
            }
            int tinted;
            // The tint set here is cleared by setFade(fadeAlpha) after the sprite, so the two must
            // stay paired.
            if (this.game.settings.grouped && CommonUtils.equalsAny3(kind, 38, 39, 88)) {
                this.view.setTint(CommonUtils.blendSourceOver(fadeAlpha, -13691));
                tinted = 1;
            } else {
                tinted = 0;
            }
            // A tumble rotates the sprite up to 25 degrees and drops it 32 px at alphaLevel 1. The
            // underlay and overlay are not drawn while tumbling.
            if (tumble != 0) {
                float progress = this.alphaLevel;
                float angle = 25.0F * progress * (tumbleForward ? 1 : -1);
                spriteY = (int) (progress * 32.0F + spriteY);
                this.view.drawSpriteRotated(imageId, screenX, spriteY, scale, angle, occupant.flipped);
            } else {
                int underlayImageId = sprite.underlayImageId;
                if (underlayImageId != 0) {
                    this.view.drawSpriteScaled(screenX, spriteY, scale * sizeFactor, underlayImageId, occupant.flipped);
                }
                boolean flipped = occupant.flipped;
                float fx = screenX;
                float fy = spriteY;
                this.view.drawSpriteScaled(fx, fy, scale * sizeFactor, imageId, flipped);
                if (!occupant.placed) {
                    int overlayImageId = sprite.overlayImageId;
                    // The overlay uses a fixed 0.9 scale times sizeFactor rather than the sprite
                    // scale, and appears only on loose occupants.
                    if (overlayImageId != 0 && !hideOverlay) {
                        this.view.drawSpriteScaled(fx, fy, sizeFactor * 0.9F, overlayImageId, occupant.flipped);
                    }
                }
            }
            if (tinted != 0) {
                this.view.setFade(fadeAlpha);
            }
            if (alpha != 255) {
                this.view.setAlpha(255);
            }
            if (raised != 0) {
                if (clipped != 0) {
                    this.view.restoreCanvas();
                }
                mirrorBadges = 0;
                this.view.drawSpriteScaled(screenX, raisedY, 0.765F, 11288, raisedFlip);
            } else {
                mirrorBadges = 0;
            }
            if (sprite.particleType != 0 && (!sprite.onlyWhenLoose || !occupant.placed) && collected != 0) {
                int tileX = tile.x;
                // The particle phase comes from the tile, so flames on neighbouring tiles differ.
                // Tile (2,1) gives (3 + 2) * 37 = 185.
                float phase = (tile.y * 3 + tileX) * 37;
                float offsetX = sprite.particleOffsetX;
                float particleZoom = sprite.zoom;
                float px = offsetX * particleZoom * (occupant.flipped ? -1 : 1) + screenX;
                float py = spriteY - sprite.particleOffsetY * particleZoom;
                // At night, particles draw at full fade, and the previous fade is restored
                // afterwards.
                if (nightMode && fadeAlpha != 255) {
                    this.view.setFade(255);
                }
                int particleType = sprite.particleType;
                EffectRenderer renderer = this.particleRenderer;
                if (particleType == 1) {
                    renderer.render(this.view, BoardController.fireParticles, flameRegions, px, py, phase, 0);
                    flamesVisible = true;
                } else if (particleType == 2) {
                    ParticleStyle style = BoardController.fireParticles;
                    // Paired flames sit symmetrically around the anchor point, 120 phase units
                    // apart, so they do not flicker together.
                    renderer.render(this.view, style, flameRegions, px - 7.0F, py - 3.0F, phase, 0);
                    renderer.render(this.view, style, flameRegions, px + 7.0F, py + 3.0F, phase + 120.0F, 0);
                    flamesVisible = true;
                } else if (particleType == 3) {
                    ParticleStyle style = BoardController.fireParticles;
                    renderer.render(this.view, style, flameRegions, px - 9.0F, py - 1.0F, phase, 0);
                    renderer.render(this.view, style, flameRegions, px + 9.0F, py + 1.0F, phase + 120.0F, 0);
                    flamesVisible = true;
                } else if (particleType == 4) {
                    ArrayList auraRegions = auraEffect.regions;
                    renderer.render(this.view, auraParticles, auraRegions, px, py, phase, 0);
                    auraVisible = true;
                } else if (particleType == 5) {
                    renderer.render(this.view, BoardController.fireParticles, flameRegions, px, py, phase, R.drawable.part_flame_green);
                    flamesVisible = true;
                }
                if (nightMode) {
                    int fade = fadeAlpha;
                    if (fade != 255) {
                        this.view.setFade(fade);
                    }
                }
            }
        } else {
            mirrorBadges = 0;
            raisedY = 0;
            raisedFlip = false;
        }
        if (iconImageId != 0 || rankColor != -1) {
            this.view.getScaledSpriteSize(imageId, scale, size);
            if (iconImageId != 0) {
                // Icons and rank badges centre on baseX and sit above the scaled sprite top. The
                // badge is 44 px above the top, or 53 px when an icon sits there too.
                int iconX = baseX - iconSize / 2;
                int iconY = screenY - size.y + iconOffsetY;
                if (rotateIcon != 0) {
                    float half = iconSize * 0.5F;
                    // Items of category 11 are drawn tilted by -30 degrees about their centre.
                    this.view.drawBitmapRotated(iconImageId, iconX + half, iconY + half, half, half, -30.0F);
                } else {
                    float side = iconSize;
                    this.view.drawBitmapRect(iconImageId, iconX, iconY, side, side);
                }
            }
            if (rankColor != -1) {
                int rankX = baseX - 15;
                int rankTop = screenY - size.y;
                int rankY = rankTop - 44;
                if (iconImageId != 0) {
                    rankY = rankTop - 53;
                }
                this.view.setTint(CommonUtils.blendSourceOver(fadeAlpha, RankStyle.colors[rankColor]));
                // A multi-tile set shows one badge per unset tile, at the same isometric offsets
                // as the tiles. The whole row lifts by badgeOffset once any slot is set.
                if (multiTileBadge != 0) {
                    int flags = occupant.flags;
                    BonusSet bonusSet = GameData.instance.bonusSets[(flags & 0x3f80) >>> 7];
                    int slot = flags & 0x3f;
                    if (bonusSet.count >= 1) {
                        rankY -= sprite.badgeOffset;
                    }
                    // Badges mirror only for flipped occupants with a non-square footprint. This
                    // checks occupant.sprite, not the sprite returned by getSprite.
                    if (occupant.flipped) {
                        Sprite ownSprite = occupant.sprite;
                        if (ownSprite.tileWidth != ownSprite.tileHeight) {
                            mirrorBadges = 1;
                        }
                    }
                    for (int row = sprite.tileHeight - 1; row >= 0; row--) {
                        for (int col = sprite.tileWidth - 1; col >= 0; col--) {
                            if (!bonusSet.isSet(sprite.tileWidth * row + slot + col)) {
                                this.view.drawBitmapRect(R.drawable.itm_pet_rank_32,
                                        (col - row) * 64 * (mirrorBadges != 0 ? -1 : 1) + rankX, (-col - row) * 32 + rankY, 30.0F,
                                        30.0F);
                            }
                        }
                    }
                } else {
                    this.view.drawBitmapRect(R.drawable.itm_pet_rank_32, rankX, rankY, 30.0F, 30.0F);
                }
                this.view.setFade(fadeAlpha);
            }
        }
        // badge counts the splashes queued so far. Each queueSplash receives the stack index it
        // occupies.
        int badge = 0;
        if (actor != null && actor.getHealth() > 0) {
            if (occupant != this.game.player) {
                // The player gets no health splash.
                int healthIcon = getHealthIcon(actor.getHealth(), actor.getMaxHealth(), this.detailedHealth);
                if (healthIcon != 0) {
                    queueSplash(7, healthIcon, baseX, screenY, 0, occupant);
                    badge = 1;
                }
            }
            if (actor.isMarked()) {
                queueSplash(8, 0, baseX, screenY, badge, occupant);
                badge++;
            }
            if ((actor.statusFlags & 0x307) != 0) {
                queueSplash(4, 0, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.madness > 0) {
                queueSplash(1, R.drawable.itm_madness_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.demoralized > 0) {
                queueSplash(1, R.drawable.itm_demoralized_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            int poison = actor.poison;
            if (poison != 0) {
                queueSplash(1, poison > 0 ? R.drawable.itm_poison_fx : R.drawable.itm_antidote_fx,
                        baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.blindness > 0) {
                queueSplash(1, R.drawable.itm_blindness_fx, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.spiderWeb > 0) {
                queueSplash(1, R.drawable.itm_spider_web, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.hasFlag(1024)) {
                queueSplash(1, R.drawable.itm_stun_no_bk, baseX, screenY, badge, occupant);
                badge++;
            }
            if (actor.hasFlag(8)) {
                queueSplash(1, R.drawable.itm_divine_protection, baseX, screenY, badge, occupant);
                badge++;
            }
            Player player = this.game.player;
            if (occupant == player) {
                int energy = player.energy;
                if (energy > 0) {
                    queueSplash(9, energy, baseX, screenY, badge, occupant);
                    badge++;
                }
                if (hpOffTurns > 0) {
                    queueSplash(1, R.drawable.itm_hp_off, baseX, screenY, badge, occupant);
                    badge++;
                }
                // The wait icon shows whenever it is not the player's own turn. On the player's
                // turn it shows only while an anchor critter other than the player exists.
                if (activeCell == this.game.player || isPlayerTurn() && activeCell == null) {
                    Actor anchorActor = this.game.anchorCritter;
                    if (anchorActor != null && anchorActor != this.game.player) {
                        queueSplash(1, R.drawable.itm_wait_no_bk, baseX, screenY, badge, occupant);
                        badge++;
                    }
                } else {
                    queueSplash(1, R.drawable.itm_wait_no_bk, baseX, screenY, badge, occupant);
                    badge++;
                }
            } else if (actor.faction == 0) {
                int alertCount = actor.alertCount;
                // Alert counts above 999 show no exclamation mark.
                if (alertCount > 0 && alertCount <= 999) {
                    queueSplash(2, R.drawable.itm_exclamation, baseX, screenY, badge, occupant);
                    badge++;
                }
            }
        }
        // Markers appear only outside hardcore mode, and they do not advance the badge count.
        marker: {
            if (!this.game.settings.hardcore) {
                if (occupant.countAdjacent(this.game.knownCells) > 0 && (occupant.revealed || actor != null && actor.getTemplate().seesTraps)) {
                    if (kind == 30 && trapForceEnabled && trapForceReady) {
                        queueSplash(2, R.drawable.itm_traps_force, baseX, screenY, badge, occupant);
                    } else {
                        queueSplash(5, 0, baseX, screenY, badge, occupant);
                    }
                } else {
                    if (kind == 28 && occupant.revealed) {
                        // The gold marker is hidden for the last critter once the exit stage
                        // reaches 2.
                        if (occupant != this.game.lastCritter || this.game.exitMapY < 2) {
                            queueSplash(6, this.game.settings.goldIcon, baseX, screenY, badge, occupant);
                            break marker;
                        }
                    }
                    if (kind == 29 && occupant.revealed) {
                        queueSplash(3, R.drawable.itm_key, baseX, screenY, badge, occupant);
                    }
                }
            }
        }
        // Reflections are queued at the final draw position and use the same images as the drawn
        // sprite. The overlay keeps its fixed 0.9 scale.
        if (sprite.reflects && (!sprite.reflectOnlyLoose || !occupant.placed) && occupant != this.game.player) {
            int underlayImageId = sprite.underlayImageId;
            if (underlayImageId != 0) {
                queueEffect(underlayImageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, scale, occupant);
            }
            queueEffect(imageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, scale, occupant);
            if (sprite.reflectsOverlay && !occupant.placed) {
                int overlayImageId = sprite.overlayImageId;
                if (overlayImageId != 0) {
                    queueEffect(overlayImageId, screenX, spriteY, tile.x, tile.y, occupant.flipped, 0.9F, occupant);
                }
            }
            // A raised occupant's base and top are reflected with the same flip and scale as when
            // drawn.
            if (raised != 0) {
                queueEffect(11289, screenX, raisedY, tile.x, tile.y, raisedFlip, 0.765F, occupant);
                queueEffect(11288, screenX, raisedY, tile.x, tile.y, raisedFlip, 0.765F, occupant);
            }
        }
    }
}
