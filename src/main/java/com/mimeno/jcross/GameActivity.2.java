/*
 * Static helpers and public screen flags for the puzzle game screen. They build a full-screen
 * picture preview, read saved color palettes from disk, format elapsed time, and fit rectangles to
 * an aspect ratio. They also swap layout geometry between horizontal and vertical, compute faded
 * alpha colors for drawing edge shadows, remap cell codes when the board is rotated, and build
 * styled title, share and game-over texts. The preview dialog reuses the game-over text builder
 * with the header turned off and the author line allowed.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.CardState;
import unnamed.CellSlot;
import unnamed.ClickHandler5;
import unnamed.CommonUtils;
import unnamed.DisplayTitle;
import unnamed.FullscreenDialog;
import unnamed.MathUtil;
import unnamed.MathUtil2;
import unnamed.PuzzleGame;
import unnamed.PuzzleInfo;
import unnamed.StringUtil;
import unnamed.TitleLayoutListener;

/**
 * The public flags and toolbar references carry no logic here; other code reads and writes them
 * directly.
 */
public class GameActivity extends BaseActivity {
    public ToolbarItem closeItem;
    public BoardAnimator boardView;
    public boolean markCellsWithErrors;
    public volatile Typeface cachedTypeface;
    public boolean zoomButtonsEnabled;
    public boolean panzoomEnabled;
    public boolean gesturesEnabled;
    public boolean fadeoutGridEnabled;
    public ToolbarItem clearItem;
    public ToolbarItem checkItem;
    public boolean darkTheme;
    public boolean boardInvalidationEnabled;
    public boolean puzzleStarted;
    public Toolbar topToolbar;
    public ToolbarItem pencilItem;
    public float angleStep;
    public boolean animationsEnabled;
    /**
     * Starts at zero, so a zero value means no start time has been stored.
     */
    public long startTime = 0L;

    // full screen dialog showing the puzzle picture with its title and author
    public static void showPreviewDialog(BaseActivity activity, PuzzleGame game, Bitmap bitmap) {
        Dialog dialog = new FullscreenDialog(activity, R.style.FullDlgThemeBlack);
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dlg_fullscreen, null);
        UApp.setVisible(view.findViewById(R.id.bkHolder), false);
        BaseActivity.enableSoundFxReqByPref(view);
        BaseActivity.applyDialogTheme(activity, dialog.getWindow());
        BaseActivity.setupDialogWindow(dialog.getWindow());
        BaseActivity.fitDialogWindow(dialog.getWindow(), view, false, 0, false, null);
        // The soft input mode is set after the window is fitted, so it is applied to the already
        // configured dialog window.
        dialog.getWindow().setSoftInputMode(16);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // With no game-over header, no brief mode and no compact mode, the message is the title
        // followed by a newline and the gray subtitle/author block at the gameover_author
        // dimension, or the bare title when neither exists.
        CharSequence message = buildGameOverText(activity, false, game, true, false, false);
        ((TextView) view.findViewById(R.id.textMessage)).setText(message);
        PixelImageView imageView = (PixelImageView) view.findViewById(R.id.imgPreview);
        styleBackground(activity, imageView);
        imageView.setImageBitmap(bitmap);
        View titleHolder = view.findViewById(R.id.titleHolder);
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // The listener is given both the root view and the title holder, so it can react to layout
        // passes of the whole dialog view.
        TitleLayoutListener layoutListener = new TitleLayoutListener(view, titleHolder);
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        dialog.setContentView(view);
        // The dismiss handler gets the same observer and listener instance that was registered
        // above, tying the pair to this dialog's lifetime.
        dialog.setOnDismissListener(new ClickHandler5(viewTreeObserver, 3, layoutListener));
        dialog.show();
    }

    // reads palette file "palNN.ujcpal": a header int, the color count, then the colors (at most 12)
    public static int[] loadPalette(File dir, int index) {
        // The number is 1-based and zero-padded, e.g. index 0 gives "pal01.ujcpal" and index 11
        // gives "pal12.ujcpal".
        String fileName = "pal" + String.format("%02d", Integer.valueOf(index + 1)) + ".ujcpal";
        File file = new File(dir, fileName);
        if (file.exists()) {
            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                int[] colors;
                try {
                    DataInputStream input = new DataInputStream(stream);
                    // The first int is read only to skip it; its value is never used.
                    input.readInt();
                    int count = input.readInt();
                    // A zero or negative count returns null; the finally block still closes the
                    // stream on this early return.
                    if (count <= 0) {
                        return null;
                    }
                    // Entries past the twelfth are left unread, so a larger file still loads its
                    // first 12 colors.
                    if (count > 12) {
                        count = 12;
                    }
                    colors = new int[count];
                    for (int i = 0; i < count; i++) {
                        // OR-ing 0xff000000 forces each color fully opaque, whatever alpha byte
                        // the file stored.
                        colors[i] = input.readInt() | 0xff000000;
                    }
                } finally {
                    stream.close();
                }
                return colors;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // "h:mm", minutes rounded up
    public static String formatDuration(long millis) {
        // Subtracting 1 before the integer division rounds up: 60000 ms gives 1 minute, 60001 ms
        // gives 2, and 3600001 ms gives 61, shown as "1:01". Zero ms gives (-1/60000)+1 = 1, since
        // Java division truncates toward zero.
        int minutes = (int) ((millis - 1L) / 60000L) + 1;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    // resizes rect around its center to the aspect heightNeeded/widthNeeded:
    // mode 0 grows it to cover, mode 1 shrinks it to fit; other modes leave it unchanged
    public static void fitRectAspect(RectF rect, int aspectRatioMode, int widthNeeded, int heightNeeded) {
        if (aspectRatioMode != 1 && aspectRatioMode != 0) {
            return;
        }
        float aspectNeeded = (float) heightNeeded / widthNeeded;
        float currentWidth = rect.right - rect.left;
        float currentHeight = rect.bottom - rect.top;
        float newHeight = currentWidth * aspectNeeded;
        float newWidth = currentHeight / aspectNeeded;
        // Example with a 200x100 rect and 1:1 needed: newHeight=200, newWidth=100. Mode 1 keeps
        // height 100 and takes width 100 (fit). Mode 0 keeps width 200 and takes height 200
        // (cover).
        if (aspectRatioMode == 1 ? currentWidth > newWidth : currentWidth < newWidth) {
            newHeight = currentHeight;
        } else {
            newWidth = currentWidth;
        }
        // do not scale to 0
        if (newWidth < 1) {
            newWidth = 1;
        }
        if (newHeight < 1) {
            newHeight = 1;
        }
        // Both axes pass 0.5 as the alignment factor along with the old and new extents. The right
        // and bottom edges are then rebuilt from the new left and top, so the size always equals
        // the clamped new size.
        rect.left = MathUtil2.align(currentWidth, newWidth, 0.5f, rect.left);
        rect.right = rect.left + newWidth;
        rect.top = MathUtil2.align(currentHeight, newHeight, 0.5f, rect.top);
        rect.bottom = rect.top + newHeight;
    }

    public static void alignToSide(View view, boolean leftAlignment) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // In RelativeLayout, -1 is the TRUE value that sets a rule and 0 clears it, so exactly one
        // of the two parent-side rules is active after this call. The view must already hold
        // RelativeLayout.LayoutParams or the cast fails.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, leftAlignment ? -1 : 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, leftAlignment ? 0 : -1);
        view.setLayoutParams(layoutParams);
    }

    // used to draw shadow: alpha fades in over half a cell, returned as a color with only alpha set
    public static int computeShadowColor(CellSlot slot, float cellSize, float cellState, int width, int k, boolean columns, boolean isMainDirection) {
        // The fade reaches full strength after half a cell; e.g. cellSize 20 gives a 10-pixel
        // ramp.
        float shadowCellSize = cellSize * 0.5f;
        float shadowEndPos = cellState;
        if (isMainDirection) {
            if (!columns && slot.reversed) {
                shadowEndPos += slot.offset;
            }
        } else {
            // Outside the main direction, the distance is measured back from the far edge of the
            // full line, cellSize*width, less k.
            shadowEndPos = cellSize * width - k - cellState; // adjust for direction
            if (columns && slot.reversed) {
                shadowEndPos += slot.offset;
            }
        }
        if (!(shadowEndPos < 0)) {
            // The 0..1 ratio is scaled to 0..255, truncated, then mapped to 0..128. Example:
            // position 5 with a 10-pixel ramp gives 127, then 127*128/255 = 63, so the result is
            // 0x3F000000. Alpha below 5 is treated as invisible and returns 0, as does a negative
            // position.
            int alpha = (int) (CommonUtils.clampFloat(shadowEndPos / shadowCellSize, 0, 1) * 255) * 128 / 255;
            if (alpha >= 5) {
                return alpha << 24;
            }
        }
        return 0;
    }

    static String getStatusText() {
        BoardState state = BoardState.instance;
        // While a snapshot is active, the counts come from the current game's done cells and its
        // level. Otherwise they come from the global stats count and the total count.
        if (state.hasActiveSnapshot(true)) {
            return String.valueOf(state.activeDialog.game.getDoneCount()) + " / " + state.activeDialog.game.level.getCount();
        }
        return String.valueOf(state.stats.getCount(192)) + " / " + state.getTotalCount();
    }

    // remaps a cell code for a rotated board
    public static int remapKeyCode(CardState cardState, int displayCode, int markMode, boolean rotationFlag) {
        // Only codes from -40 to -33 enter this branch. With rotationFlag set they are permuted,
        // e.g. -40 becomes -36, -36 becomes -38 and -33 becomes -39. cardState.adjustForward then
        // decides the returned value.
        if (displayCode <= -33 && displayCode >= -40) {
            if (rotationFlag) {
                switch (displayCode) {
                    case -48:
                        displayCode = -44;
                        break;
                    case -47:
                        displayCode = -43;
                        break;
                    case -46:
                        displayCode = -42;
                        break;
                    case -45:
                        displayCode = -41;
                        break;
                    case -44:
                        displayCode = -48;
                        break;
                    case -43:
                        displayCode = -46;
                        break;
                    case -42:
                        displayCode = -47;
                        break;
                    case -41:
                        displayCode = -45;
                        break;
                    case -40:
                        displayCode = -36;
                        break;
                    case -39:
                        displayCode = -35;
                        break;
                    case -38:
                        displayCode = -34;
                        break;
                    case -37:
                        displayCode = -33;
                        break;
                    case -36:
                        displayCode = -38;
                        break;
                    case -35:
                        displayCode = -37;
                        break;
                    case -34:
                        displayCode = -40;
                        break;
                    case -33:
                        displayCode = -39;
                        break;
                    default:
                        break;
                }
            }
            return cardState.adjustForward(displayCode);
        }
        // The empty code -1 with a secondary tool on a valid card is turned into a directional
        // code chosen from the tool and the card's current state.
        if (displayCode == -1 && isSecondaryTool(markMode) && cardState.isValidState()) {
            // Rotation shifts the tool one step around the cycle 15 to 18 to 16 to 17 and back to
            // 15, before the tool is interpreted.
            if (rotationFlag) {
                if (markMode == 15) {
                    markMode = 18;
                } else if (markMode == 18) {
                    markMode = 16;
                } else if (markMode == 16) {
                    markMode = 17;
                } else if (markMode == 17) {
                    markMode = 15;
                }
            }
            // Each tool follows the same pattern. If the current state is in its range, it returns
            // one of two codes depending on the current state; e.g. tool 15 with current -43 gives
            // -35, and any other mid-range state gives -36. If the current state already equals
            // one of the tool's own two codes, it is kept; anything else falls through and returns
            // -1 unchanged.
            if (markMode == 15) {
                boolean midRange = CardState.isMidRange(cardState.currentState);
                byte current = cardState.currentState;
                if (midRange) {
                    if (current != -41 && current != -43) {
                        return -36;
                    }
                    return -35;
                }
                if (current == -35 || current == -36) {
                    return current;
                }
            } else if (markMode == 16) {
                boolean midRange = CardState.isMidRange(cardState.currentState);
                byte current = cardState.currentState;
                if (midRange) {
                    if (current != -41 && current != -42) {
                        return -34;
                    }
                    return -33;
                }
                if (current == -33 || current == -34) {
                    return current;
                }
            } else if (markMode == 17) {
                boolean highRange = CardState.isHighRange(cardState.currentState);
                byte current = cardState.currentState;
                if (highRange) {
                    if (current != -45 && current != -47) {
                        return -40;
                    }
                    return -39;
                }
                if (current == -39 || current == -40) {
                    return current;
                }
            } else if (markMode == 18) {
                boolean highRange = CardState.isHighRange(cardState.currentState);
                byte current = cardState.currentState;
                if (highRange) {
                    if (current != -45 && current != -46) {
                        return -38;
                    }
                    return -37;
                }
                if (current == -37 || current == -38) {
                    return current;
                }
            }
        }
        return displayCode; // no remapping
    }

    // metric to represent uncolored shadow level
    public static int computeGlowColor(CellSlot slot, float cellSize, float cellState, int width, int k, int cellState2, boolean columns, boolean doGlow, boolean isMainDiagonal) {
        // The same half-cell fade ramp and 0..128 alpha mapping as computeShadowColor are used
        // here.
        float guideCellSize = cellSize * 0.5f;
        float fullLength = width * cellSize;
        float glyphState;
        // For enabled slots in column mode, the fade follows the slot's own sizes: the tail for
        // the main diagonal, or the part between head and tail otherwise. Invisible slots draw
        // nothing.
        if (slot.enabled && columns) {
            if (!slot.visible) {
                return 0;
            }
            glyphState = isMainDiagonal ? slot.tailSize : slot.totalSize - slot.headSize - slot.tailSize;
        } else {
            if (isMainDiagonal) {
                return 0;
            }
            // When columns equals doGlow, the position is measured from the far end, including the
            // k-cell offset and cellState2. Otherwise it is cellState plus the full line length.
            glyphState = columns == doGlow ? k * cellSize + fullLength - cellState2 - cellState : cellState + fullLength;
            // Positions within half a cell of the end are reflected as fullLength minus the
            // position. Example: fullLength 200 and cellSize 20: 195 becomes 5, alpha 63. A
            // position beyond 200 turns negative and returns 0.
            if (glyphState > fullLength - guideCellSize) {
                glyphState = fullLength - glyphState;
            }
        }
        if (!(glyphState < 0)) {
            int alpha = (int) (CommonUtils.clampFloat(glyphState / guideCellSize, 0, 1) * 255) * 128 / 255;
            if (alpha >= 5) {
                return alpha << 24;
            }
        }
        return 0;
    }

    // swap vertical/horizontal orientation
    public static void toggleOrientation(LinearLayout boardTableRow, boolean alignToWidth, boolean linear) {
        // Each call flips the orientation, so two calls with the same flags restore the original
        // layout.
        boardTableRow.setOrientation(boardTableRow.getOrientation() == LinearLayout.VERTICAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (alignToWidth) {
            // alignToWidth swaps the row's own size. linear swaps the size of each direct child,
            // not deeper descendants.
            swapLayoutSize(boardTableRow);
        }
        if (linear) {
            int childCount = boardTableRow.getChildCount();
            for (int i = 0; i < childCount; i++) {
                swapLayoutSize(boardTableRow.getChildAt(i));
            }
        }
    }

    public static void swapLayoutSize(View toolbarBtn) {
        ViewGroup.LayoutParams layoutParams = toolbarBtn.getLayoutParams();
        // swap button LayoutParams
        int tmp = layoutParams.width;
        // Width and height are exchanged as raw values, so MATCH_PARENT and WRAP_CONTENT travel
        // with them.
        layoutParams.width = layoutParams.height;
        layoutParams.height = tmp;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            // Left pairs with top and right pairs with bottom, which transposes the margins across
            // the diagonal. Running the method twice returns the original values.
            tmp = marginLayoutParams.leftMargin;
            marginLayoutParams.leftMargin = marginLayoutParams.topMargin;
            marginLayoutParams.topMargin = tmp;
            tmp = marginLayoutParams.rightMargin;
            marginLayoutParams.rightMargin = marginLayoutParams.bottomMargin;
            marginLayoutParams.bottomMargin = tmp;
        }
        toolbarBtn.setLayoutParams(layoutParams);
        tmp = toolbarBtn.getPaddingTop();
        int pb = toolbarBtn.getPaddingBottom();
        // Padding is transposed the same way: new left = old top, new top = old left, new right =
        // old bottom, new bottom = old right.
        toolbarBtn.setPadding(tmp, toolbarBtn.getPaddingLeft(), pb, toolbarBtn.getPaddingRight());
    }

    public static String buildShareText(Context context, PuzzleInfo puzzleInfo, boolean isColoring) {
        // The coloring prefix is an empty string for non-coloring puzzles, so the solve text then
        // starts the message directly.
        String coloringLotPrefix = isColoring ? MathUtil2.appendString(R.string.publish_coloring_lot, context, new StringBuilder("")) : "";
        String fullStop = context.getString(R.string.full_stop);
        StringBuilder shareMessage = MathUtil.join(MathUtil2.appendString(R.string.solve_coloring_lot, context,
                new StringBuilder(coloringLotPrefix)), fullStop, " (");
        // The puzzle name is added with a closing "%)" and two newlines, then opens the literal
        // [sdesc] block that holds the hints.
        String text = StringUtil.appendTo(puzzleInfo.name, "%)\n\n[sdesc]", shareMessage);
        text = new StringBuilder(text).append(context.getString(R.string.solve_trivial_hint)).toString().concat("\n\n");
        // The second hint directly follows the blank line after the first hint, and the literal
        // [/sdesc] tag closes the block.
        return new StringBuilder(text).append(context.getString(R.string.solve_trivial_hint2_color_back)).toString()
                .concat("[/sdesc]");
    }

    public static CharSequence buildGameOverText(Context context, boolean addGameOverMsg, PuzzleGame game, boolean allowAuthorDisplay, boolean briefInfo, boolean compactStyle) {
        DisplayTitle dt = new DisplayTitle();
        // fillLabel fills both title and subtitle, and the rest of the method works only from
        // these two fields plus the optional author.
        game.fillLabel(dt);
        String gameTitle = dt.title;
        String author = null;
        String gameOverHeader;
        if (addGameOverMsg) {
            String message = context.getString(R.string.game_over_msg);
            // Compact style flattens a multi-line game-over message onto one line before the ":\n"
            // suffix is added.
            gameOverHeader = StringUtil.withSuffix(compactStyle ? message.replace('\n', ' ') : message, ":\n");
            gameTitle = StringUtil.concat(gameOverHeader, gameTitle);
        } else {
            gameOverHeader = null;
        }

        boolean emptySubtitle = TextUtils.isEmpty(dt.subtitle);
        boolean showAuthor = allowAuthorDisplay;
        if (showAuthor) {
            author = game.getLabel();
            showAuthor = !CommonUtils.isNullOrEmpty(author);
        }
        // With no subtitle and no author, a plain string with no styling is returned.
        if (emptySubtitle && !showAuthor) {
            return gameTitle;
        }
        SpannableStringBuilder gameOverText = new SpannableStringBuilder(gameTitle);
        // The separator is a space only in compact style with a subtitle present; otherwise the
        // info block starts on a new line.
        gameOverText.append(!emptySubtitle && compactStyle ? " " : "\n");
        if (!briefInfo) // shrink text
            gameOverText.setSpan(new RelativeSizeSpan(0.9f), CommonUtils.isNullOrEmpty(gameOverHeader) ? 0 : gameOverHeader.length(), gameOverText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int gameInfoStart = gameOverText.length(); // gray start
        if (!emptySubtitle) gameOverText.append("(").append(dt.subtitle).append(")");
        if (showAuthor) {
            // A newline is inserted only when both subtitle and author are present, e.g.
            // "Title\n(Sub)\nAuthor: Name".
            if (!emptySubtitle) {
                gameOverText.append("\n");
            }
            gameOverText.append(context.getString(R.string.Author)).append(": ").append(author);
        }
        // 0x80000000 is black at half alpha, which tints only the subtitle and author block.
        gameOverText.setSpan(new ForegroundColorSpan(0x80000000), gameInfoStart, gameOverText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // gray out puzzle info
        // Brief mode shrinks the info block to 75% and skips the fixed dimension. The full mode
        // instead sets an absolute pixel size, truncated from the dimension resource.
        if (briefInfo) {
            gameOverText.setSpan(new RelativeSizeSpan(0.75f), gameInfoStart, gameOverText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // shrink puzzle info
            return gameOverText;
        }
        gameOverText.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.gameover_author)), gameInfoStart, gameOverText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // shrink puzzle info
        return gameOverText;
    }
}
