package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Util$Point;
import java.util.ArrayList;

public final class BoardAnimator {
  public BoardRenderer renderer;
  public View view;
  public final ViewGroup container;
  public final GA activity;
  public final GA game;
  public int anchorRow, cellCount;
  public float cellSize, baseOffsetY;
  public float flingOffset, flingScale;
  public boolean flingFromTouch;
  public ArrayList moveQueue;
  public DispatchRunnable onDone;
  public int doneDelay;
  public float offsetY2;
  public float cellHeight;
  public int density, bounceTimer, bottomBound, shakeTimer;
  public Util$Point currentCell;
  public int cellIndex;
  public boolean hideWhenIdle, closeOnRelease;
  public boolean animated, readingLayout;
  public int pointerCount;
  public int blinkTimer, fadeTimer, hintIndex;
  public boolean flipped;
  public final int[] neighbors;

  /**
   * Advances every running animation by one frame and returns an OR of flags (1, 2, 4). Each bit
   * is set only while some part is still running, so 0 means every timer and queue checked here
   * has run out.
   */
  public final int advance(int frameMs, int tick) {
    GA game = this.game;
    Grid grid = this.game.gameState2;

    int flags = 0;
    if (game.isGameOver) {
      if (game.isRecording) {
        // The first frame after game over with isRecording set waits 500 ms before the first
        // generation. Later generations come every 160 ms.
        blinkTimer = 500;
        game.isRecording = false;
      } else {
        blinkTimer -= tick;
      }
    }
    // Cellular-automaton step over the wrapped grid; newborn cells take a color from their neighbors
    if (game.isGameOver && game.recomputeCells) {
      flags |= 4;
      if (blinkTimer <= 0) {
        blinkTimer = 160;

        boolean hasPending = false;
        for (int r = 0; r < grid.rows; ++r) {
          for (int c = 0; c < grid.columns; ++c) {
            int n = 0;
            // order: NW, N, NE, W, E, SW, S, SE
            int col0 = c > 0 ? c - 1 : grid.columns - 1;
            int col2 = c < grid.columns - 1 ? c + 1 : 0;
            int y0 = r > 0 ? r - 1 : grid.rows - 1;
            int y2 = r < grid.rows - 1 ? r + 1 : 0;
            if (grid.at(col0, y0).currentState >= 1) {
              neighbors[n++] = grid.at(col0, y0).currentState;
            }
            if (grid.at(c, y0).currentState >= 1) {
              neighbors[n++] = grid.at(c, y0).currentState;
            }
            if (grid.at(col2, y0).currentState >= 1) {
              neighbors[n++] = grid.at(col2, y0).currentState;
            }
            // Only the first three live neighbors are stored, so neighbors needs at least 3 slots.
            // Counting goes on past three, so n is the full live count.
            if (grid.at(col0, r).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.at(col0, r).currentState;
              }
              n++;
            }
            if (grid.at(col2, r).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.at(col2, r).currentState;
              }
              n++;
            }
            if (grid.at(col0, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.at(col0, y2).currentState;
              }
              n++;
            }
            if (grid.at(c, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.at(c, y2).currentState;
              }
              n++;
            }
            if (grid.at(col2, y2).currentState >= 1) {
              if (n < 3) {
                neighbors[n] = grid.at(col2, y2).currentState;
              }
              n++;
            }

            CardState cell = grid.at(c, r);
            byte newPending;
            // Fewer than 2 or more than 3 live neighbors gives -1. Two neighbors, or a live cell
            // with three, keeps the cell's state.
            if (n < 2 || n > 3) {
              newPending = -1;
            } else if (n != 3 || cell.currentState >= 1) {
              newPending = cell.currentState;
            } else {
              // A birth takes the color held by at least two of the three neighbors.
              int state1 = neighbors[0];
              int state2 = neighbors[1];
              if (state1 == state2 || state1 == neighbors[2]) {
                newPending = (byte) state1;
              } else if (state2 == neighbors[2]) {
                newPending = (byte) state2;
              } else {
                // With three different colors the choice depends on the cell's position. For
                // example, c = 2, r = 1 and 10 columns gives 12 % 3 = 0, so neighbors[0] is used.
                newPending = (byte) neighbors[(c + r * grid.columns) % n];
              }
            }

            // After the swap below, pendingState holds each cell's previous generation. hasPending
            // stays false when the new generation repeats the one before it.
            if (cell.pendingState != newPending) {
              cell.pendingState = newPending;
              hasPending = true;
            }
          }
        }
        boolean changed = false;
        for (CardState cell : grid.cells) {
          byte current = cell.currentState;
          byte pending = cell.pendingState;
          if (current != pending) {
            cell.setState(pending, false, false);
            cell.pendingState = current;
            changed = true;
          }
        }
        // The counter grows only while the pattern still changes and does not simply repeat the
        // generation before last. At lives == 1 it always grows.
        if (changed && (hasPending || game.lives == 1)) {
          ++game.lives;
        }
      }
    }

    // Play queued line moves
    float dt = frameMs * 0.001F;
    if (moveQueue != null) {
      if (!moveQueue.isEmpty()) {
        flingOffset += flingScale * dt;
        for (; ; ) {
          CellBounds bounds = (CellBounds) moveQueue.get(0);
          int totalDist = bounds.dx != 0 ? Math.abs(bounds.dx) : Math.abs(bounds.dy);
          int offset = (int) flingOffset;
          boolean graded = flingFromTouch;
          boolean readOnly = animated;
          int state =
              bounds.dx != 0
                  ? (bounds.dx < 0 ? -35 : -33)
                  : (bounds.dy < 0 ? -39 : -37);

          int col = bounds.x;
          int row = bounds.y;
          int end =
              bounds.dx != 0 ? Math.abs(bounds.dx) : Math.abs(bounds.dy);
          int dir = bounds.dx != 0 ? (bounds.dx < 0 ? -1 : 1) : 0;
          int rowStep = bounds.dx != 0 ? 0 : (bounds.dy < 0 ? -1 : 1);
          // flingOffset counts cells revealed so far, and cells up to its floor are reapplied on
          // every frame.
          int limit = Math.min(end, offset);
          for (int i = 0; i < limit; ++i, col += dir, row += rowStep) {
            // Every cell but the last of a move gets state - 1. The final cell gets the direction
            // code itself.
            int state2 = (i < end - 1) ? state - 1 : state;

            CardState cell = grid.at(col, row);
            if (!(!graded && cell.currentState != -1 && !cell.isBelowThreshold())) {
              cell.setState(cell.adjustForward(state2), readOnly, false);
            }
          }
          if (offset >= totalDist) {
            moveQueue.remove(0);
            if (moveQueue.isEmpty()) break;
            // Any overshoot carries into the next move. For example, length 5 with offset 7.3
            // starts the next move at 2.3.
            flingOffset -= totalDist;
            flags |= 2;
            continue;
          }
          flags |= 2;
          break;
        }
        if (moveQueue.isEmpty()) {
          moveQueue = null;
          if (onDone != null) {
            if (doneDelay == 0) {
              game.uiHandler().post(onDone);
            } else {
              game.uiHandler().postDelayed(onDone, doneDelay);
            }
            // Cleared so the callback is posted only once.
            onDone = null;
          }
        }
      } else {
        // An empty queue drops onDone without posting it.
        moveQueue = null;
        onDone = null;
      }
    }

    // Advance per-cell transitions
    if (CardState.changePending) {
      boolean active = false;
      for (CardState cell : grid.cells) {
        // Every cell is ticked without short-circuiting, so all transitions advance on each frame.
        if (cell.tick(dt)) {
          active = true;
        }
      }
      // cells of the two color groups
      for (int i = 0; i < 2; ++i) {
        CardState[] cells = grid.groups[i].cells;
        for (CardState cell : cells) {
          if (cell.tick(dt)) {
            active = true;
          }
        }
      }
      if (active) {
        flags |= 2;
      } else {
        // The static flag is cleared only when no cell in the grid or in either group is still
        // active.
        CardState.changePending = false;
      }
    }

    // Flash timers of the color layers
    CellSlot cs0 = game.colorLayers[0];
    if (cs0.flashMs != 0) {
      cs0.flashMs -= frameMs;
      if (cs0.flashMs < 0) {
        cs0.flashMs = 0;
      }
      if (cs0.flashMs != 0) {
        flags |= 1;
      }
    }
    CellSlot cs1 = game.colorLayers[1];
    if (cs1.flashMs != 0) {
      cs1.flashMs -= frameMs;
      if (cs1.flashMs < 0) {
        cs1.flashMs = 0;
      }
      if (cs1.flashMs != 0) {
        flags |= 1;
      }
    }

    // Zoom and pan animation
    if (game.animState != 0) {
      game.animState -= frameMs;
      if (game.animState < 0) {
        game.animState = 0;
      }
      // A zero duration gives alpha 0 and avoids dividing by zero.
      float alpha = game.animDuration == 0 ? 0.0F : game.animState / (float) game.animDuration;
      game.scale = MathUtil.lerp(game.animStart, game.animStartZoom, alpha);
      if (game.animKeepPan) {
        game.scrollX = MathUtil.lerp(game.animStartX, game.animPrevX, alpha);
        game.scrollY = MathUtil.lerp(game.animStartY, game.animPrevY, alpha);
      }
      boolean wasNew = game.animKeepPan;
      float oldCellSize = cellSize;
      game.scale = game.clampZoom(game.scale);
      updateScale();
      // Without a pan animation, scroll is rescaled by the cell size change so the view keeps its
      // place. For example, size 40 to 60 turns scrollX 100 into 150.
      if (!wasNew) {
        game.scrollX = game.scrollX * cellSize / oldCellSize;
        game.scrollY = game.scrollY * cellSize / oldCellSize;
      }
      if (game.animState != 0) {
        flags |= 1;
      }
    }

    if (density != 0) {
      density -= frameMs;
      if (density < 0) {
        density = 0;
      }
      if (density != 0) {
        flags |= 2;
      }
    }

    // Bounce timer, shortened once when flipped
    if (bounceTimer != 0) {
      bounceTimer -= frameMs;
      // When flipped, the remaining time is cut to 300 ms once it falls to 500 or below. This
      // happens only once.
      if (flipped && bounceTimer <= 500) {
        if (bounceTimer > 300) {
          bounceTimer = 300;
        }
        flipped = false;
      }
      if (bounceTimer < 0) {
        bounceTimer = 0;
      }
      if (bounceTimer != 0) {
        flags |= 1;
      }
    }

    // Shake animation; the last 250 ms fade it out
    if (game.animDurationMs > 0) {
      game.animDurationMs -= frameMs;
      if (game.animDurationMs <= 0) {
        game.animDurationMs = 0;
        game.animOffset = 0.0F;
        game.hintAlpha = 0.0F;
      } else {
        if (game.animDurationMs < 250) {
          // The first frame inside the final 250 ms saves the current offsets. Later frames scale
          // them down linearly, so 125 ms left gives half.
          if (game.animElapsed == 0) {
            game.hintAlpha = game.lastX * game.animDurationMs / 250.0F;
            game.animOffset = game.rotation * game.animDurationMs / 250.0F;
          } else {
            game.animElapsed = 0;
            game.lastX = game.hintAlpha;
            game.rotation = game.animOffset;
          }
        } else {
          game.animElapsed -= frameMs;
          if (game.animElapsed <= 0) {
            // A new jitter target is picked every 36 to 43 ms.
            game.animElapsed = UApp.instance.random.nextInt(8) + 36;
            float amp = game.density * 500.0F * MathUtil.lerp(0.2F, 1.2F, (game.animDurationMs - 250) / 250.0F) * game.animDuration2;
            game.lastX = amp * (0.8F + UApp.instance.random.nextFloat() * 0.2F);
            // The horizontal direction flips on each new target.
            if (game.isShowingMenu) {
              game.lastX = -game.lastX;
            }
            game.isShowingMenu ^= true;
            game.rotation = (2.0F * UApp.instance.random.nextFloat() - 1.0F) * amp * 0.33F;
          }
          // The step is capped at 30 ms so a long frame cannot overshoot the target.
          float step = Math.min(dt, 0.03F);
          game.hintAlpha += game.lastX * step;
          game.animOffset += game.rotation * step;
        }
        if (game.animDurationMs > 0) {
          flags |= 1;
        }
      }
    }

    if (hintIndex != 0) {
      hintIndex -= frameMs;
      if (hintIndex < 0) {
        hintIndex = 0;
      }
      if (hintIndex != 0) {
        flags |= 2;
      }
    }

    if (game.isReadOnly && (game.lastTickTime != 0L || game.elapsedMillis != 0L)) {
      flags |= 2;
    }
    return flags;
  }

  public final void zoomBy(float delta) {
    float oldSize = game.cellWidth;
    game.cellWidth = game.clampZoom(delta * oldSize);
    // Pan is scaled by the clamped ratio, not by delta. For example, 20 × 2 clamped to 32 scales
    // pan by 1.6.
    game.lastX2 = game.lastX2 * game.cellWidth / oldSize;
    game.lastY2 = game.lastY2 * game.cellWidth / oldSize;
    updateZoomBounds(true);
  }
}
