/*
 * Drives one puzzle screen: startGame resets the per-round counters and hint budget and can apply
 * a saved palette, while showNextHint steps through a hint or tutorial script. showNextHint either
 * acts on the board directly or shows a bottom dialog, highlights cells and selects tools. The
 * other methods build the preview shown at game end, a color picker seeded with recent and board
 * colors, and the custom toolbar. They also set the view's zoom and scroll and offer a rating
 * prompt once a session is long enough. Scale and scroll are kept in mScale, scrollX and scrollY,
 * which the board view reads after refreshBoard or refreshHud.
 */
package com.mimeno.jcross;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPanelView;
import net.margaritov.preference.colorpicker.ColorPickerView;

import unnamed.Action;
import unnamed.ActionClickListener;
import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.Building;
import unnamed.CardState;
import unnamed.CellSlot;
import unnamed.ColorDialogClickListener;
import unnamed.ColorHexWatcher;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.FullscreenDialog;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.GridCell;
import unnamed.HintDismissListener;
import unnamed.HintStrategy;
import unnamed.PaletteColorSlot;
import unnamed.PuzzleColors;
import unnamed.PuzzleGame;
import unnamed.RecentColorsLayoutListener;
import unnamed.ScaledImageSpan;
import unnamed.StringUtil;
import unnamed.ToolbarEditSession;
import unnamed.ViewSwitchListener;

public class GA extends BaseActivity {

    /**
     * Keys into clueMap used by rebuildToolbar to pick which toolbar items are cloned in play
     * mode; the list is walked in order, so it sets the item order.
     */
    public static final int[] PLAY_TOOLBAR_IDS = {310, 110, 120};
    /**
     * Edit-mode counterpart of PLAY_TOOLBAR_IDS, holding the same keys minus one.
     */
    public static final int[] EDIT_TOOLBAR_IDS = {310, 120};

    /**
     * Arms maybeShowRatingPrompt; that method clears it once it has decided, so the prompt is
     * scheduled at most once until this is set again.
     */
    public boolean isActive;
    public boolean alreadyTutored;
    /**
     * Zoom captured when a type 7 hint step is shown.
     */
    public float savedZoom;
    public int puzzleType;
    /**
     * Set to the current time by a type 5 hint step and cleared to 0 at the start of every
     * showNextHint, so only the current step's timer is nonzero.
     */
    public long panHintStart;
    /**
     * Same scheme as panHintStart, set by type 6 steps.
     */
    public long zoomHintStart;
    public BoardAnimator boardView;
    public RelativeLayout contentLayout;
    public boolean bFullscreen;
    public BottomDialog hintDialog;
    public boolean isPaletteLocked;
    public ToolbarItem menuItem;
    public RelativeLayout mainLayout;
    public ToolbarItem penItem;
    public boolean lockMoveMode;
    /**
     * Reference time for maybeShowRatingPrompt, which waits two minutes past it.
     */
    public long sessionStartMs;
    public ToolbarItem emptyItem;
    public ProgrBarRRect pb;
    public ToolbarItem activeItem;
    public ToolbarItem activeItemPrimary;
    public boolean showHints;
    public boolean isBlobMode;
    public boolean autoHide;
    public boolean multicolor;
    /**
     * Holds PaletteColorSlot entries; showNextHint walks it for color boards, so it must be
     * non-null whenever the board is a color board.
     */
    public ArrayList paletteSlots;
    public ToolbarEditSession stateStore;
    public boolean autoEdit;
    public ToolbarItem checkItem2;
    /**
     * Filled by createColorPicker with three components per board palette color, or left null when
     * no palette was requested or it ended up empty.
     */
    public double[][] paletteLibrary;
    public PuzzleGame gameState;
    public String defaultTitle;
    public boolean bElBarVisible;
    public ToolbarItem hintItem;
    public int touchCursorSize;
    public Toolbar topToolbar;
    public ToolbarItem fontItem;
    public boolean doScroll;
    public Toolbar bottomToolbar;
    public ToolbarItem undoItem;
    public boolean editMode;
    public boolean oldVisible;
    public ToolbarItem redoItem;
    public boolean isNewPuzzle;
    /**
     * Hint budget set by startGame: a base of 15 plus bonuses, never below 0 when board state is
     * active.
     */
    public int hintCount;
    public int hintsUsed;
    public int mistakes;
    public int checksUsed;
    public Toolbar rightToolbar;
    public ToolbarItem zoomItem;
    public float focusPhase;
    public float animPhase;
    public float touchX;
    public int undoCount;
    public boolean penalized;
    public int moveCount;
    public int boardIndex;
    public boolean maxFlag;
    public long startTime;
    public boolean autoCheck;
    public float scrollX;
    public boolean usedHint;
    public float scrollY;
    public boolean usedErase;
    public int currentMode;
    public boolean usedCheck;
    public boolean solvedOnce;
    public Toolbar customToolbar;
    public boolean bShowGameKeyboard;
    public String puzzleId;
    public String puzzleName2;
    public float touchY;
    public int drawMode;
    public boolean isEditing;
    public HintStrategy hintStrategy;
    /**
     * Model of the puzzle being played or edited; read for palette, size and cells, and rendered
     * for previews in edit mode.
     */
    public final Grid gameBoard = new Grid();
    public int pendingFlags = 0;
    public long lastTapTime = 0L;
    /**
     * Board zoom factor; centerOnSelection sets it so a cell block fits the view.
     */
    public float mScale = 1.0F;
    /**
     * Toolbar items keyed by id; rebuildToolbar clones from it, so the stored originals stay where
     * they are.
     */
    public final TreeMap clueMap = new TreeMap<>();
    public final ToolbarItem[] toolbarItemList = new ToolbarItem[8];
    /**
     * Two panel slots; a type 43 hint step pushes the color of any slot marked changed to the
     * board view and clears the mark.
     */
    public final CellSlot[] clPanels = {new CellSlot(), new CellSlot()};
    public final GameClickListener hintNextListener = new GameClickListener(this, 8);
    public final GameClickListener hintLineListener = new GameClickListener(this, 9);
    public final ActionTask hintTimeoutTask = new ActionTask(this, 8);
    /**
     * -1 means no color chosen; startGame resets it each round.
     */
    public int colorIndex = -1;
    public final HintDismissListener dialogListener = new HintDismissListener(this, 0);

    /**
     * Builds the game-over view with the board image, its favorite, comments and share buttons,
     * and a fullscreen handler. In edit mode the image is rendered from gameBoard; otherwise it is
     * decoded from gameState.
     */
    public final View createPreviewView(boolean check, boolean b2, CharSequence title, FullscreenDialog mFSBuilder) {
        View root = createGameOverView(this, title);
        PixelImageView staticView = (PixelImageView) root.findViewById(R.id.imgPreview);

        styleBackground(this, staticView);

        Bitmap screenshot;
        if (editMode)
            screenshot = gameBoard.renderBitmap(true);
        else {
            // A decode failure is swallowed and leaves this null, so the view is returned without
            // an image or any buttons.
            screenshot = null;
            try {
                screenshot = gameState.decodeBitmap(true);
            } catch (Exception e) {
            }
        }

        if (screenshot == null)
            return root;

        staticView.setImageBitmap(screenshot);

        // check enables the favorite and share buttons; b2 only adds the comments button, and only
        // for a rated puzzle.
        if (check) {
            boolean isRated = gameState.isRated();
            ImageView mFavButton = (ImageView) root.findViewById(R.id.btnFav);
            if (isRated) {
                // The heart starts filled when the puzzle is already a favorite; otherwise the
                // layout's default image stays.
                if (UApp.instance.storage.favorites.isFavorite(gameState))
                    mFavButton.setImageResource(R.drawable.ic_heart_on);

                mFavButton.setOnClickListener(new ActionClickListener(this, 8, mFavButton));
                mFavButton.setVisibility(View.VISIBLE);

                if (b2)
                    root.findViewById(R.id.btnComments).setVisibility(View.VISIBLE);
            }

            View shareButton = root.findViewById(R.id.btnShare);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new ActionClickListener(this, 9, screenshot));
        }

        // One handler serves both the fullscreen button and a tap on the image, and both get the
        // same screenshot.
        ViewSwitchListener mFSHandler = new ViewSwitchListener(this, screenshot, mFSBuilder);
        root.findViewById(R.id.btnFullscreen).setOnClickListener(mFSHandler);
        staticView.setOnClickListener(mFSHandler);

        return root;
    }

    /**
     * Resets all per-round tracking and recomputes the hint budget; when applyLockedPalette is set
     * on a color board outside edit mode, it first applies the palette saved in preferences. The
     * labeled block lets any failed lookup skip straight to the counter reset.
     */
    public final void startGame(boolean applyLockedPalette) {
        lockedPalette: {
            if (applyLockedPalette) {
                Grid board = this.gameBoard;
                if (board.isColor && !editMode) {
                    int paletteIndex = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_IND");
                    if (paletteIndex != -1) {
                        int[] colors;
                        // indices below 9 are built-in palettes, the rest are stored in the palette file
                        if (paletteIndex < 9) {
                            colors = (int[]) PuzzleColors.palettes[paletteIndex].colors;
                        } else {
                            // Stored palettes are addressed from 0 after the built-in ones; for
                            // example, preference value 12 reads entry 3 of the file. Only 20
                            // entries are accepted.
                            int fileIndex = paletteIndex - 9;
                            if (fileIndex >= 20) {
                                break lockedPalette;
                            }
                            File file = getPaletteFile(false);
                            if (file == null) {
                                break lockedPalette;
                            }
                            colors = loadPaletteFile(file, fileIndex);
                        }
                        // An empty or missing palette leaves the board's colors untouched; the
                        // palette UI is rebuilt only if it already exists.
                        if (colors != null && colors.length != 0) {
                            board.setPalette(UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_BK_COLOR_IND"), false, colors);
                            if (paletteSlots != null) {
                                rebuildPalette();
                            }
                        }
                    }
                }
            }
        }
        colorIndex = -1;
        hintCount = 15;
        // Worked example: 15 + 5 bonus + cell bonus 3 + building bonus -2 + 1 for the upgrade
        // gives 22.
        if (UApp.instance.isHintBonusEnabled()) {
            hintCount += 5;
        }
        BoardState state = BoardState.instance;
        if (state.active) {
            // The selected board index is stored here as a side effect; without active board state
            // it falls back to 0.
            GridCell cell = BoardState.getGridCell(boardIndex = state.selectedIndex);
            if (cell != null) {
                int bonus = cell.hintBonus;
                if (bonus != 0) {
                    hintCount += bonus;
                }
            }
            Building building = state.buildings[2];
            hintCount += building.hintBonus;
            if (state.hasUpgrade(10)) {
                hintCount++;
            }
            // Negative building bonuses could push the total below zero, so it is clamped.
            hintCount = Math.max(hintCount, 0);
        } else {
            boardIndex = 0;
        }
        autoCheck = UApp.instance.autoCheck;
        solvedOnce = false;
        usedHint = false;
        usedCheck = false;
        usedErase = false;
        mistakes = 0;
        hintsUsed = 0;
        checksUsed = 0;
        undoCount = 0;
        penalized = false;
        moveCount = 0;
        // Start of the play timer.
        startTime = System.currentTimeMillis();
        updateHud();
    }

    /**
     * Clears the previous step's highlights, blinking and tool selections, then pulls the next
     * state from nextHintState. Steps of type 40 and above change the board and chain straight on
     * through continueHints. Lower types may show a bottom dialog, highlight actions, select tools
     * or set camera timers. silent suppresses the closing refreshState.
     */
    public final void showNextHint(boolean silent) {
        BoardAnimator ag = boardView;
        ag.hintActions = null;
        ag.hintPending = false;
        ag.hintBlinking = false;
        ag.hintFinished = false;
        if (ag.owner.tutorialActive) {
            ag.stopAnimation(true);
        }
        ToolbarItem item = activeItem;
        if (item != null) {
            item.setHighlighted(false, false);
            activeItem = null;
        }
        ToolbarItem item1 = activeItemPrimary;
        if (item1 != null) {
            item1.setHighlighted(false, false);
            activeItemPrimary = null;
        }
        Grid board = this.gameBoard;
        if (board.isColor) {
            for (int i = 0; i < paletteSlots.size(); i++) {
                ((PaletteColorSlot) paletteSlots.get(i)).button.setSelTutor(false);
            }
        }
        zoomHintStart = 0L;
        panHintStart = 0L;
        // A null state ends the sequence; everything above has already been reset, so no old
        // highlight survives.
        GameState state = nextHintState();
        if (state == null) {
            return;
        }
        int flags = state.flags;
        int param = state.param;
        int type = state.type;
        setTopBarShown(false, true);
        CellSlot[] panels = this.clPanels;
        // steps of type 40 and above act on the board without showing a hint
        if (type >= 40) {
            if (type == 40) {
                Action action = ((Action[]) state.data)[0];
                boardView.scrollToCell(action.x, action.y);
                boardView.refreshHud();
            } else if (type == 41) {
                Action[] actions = (Action[]) state.data;
                if (actions == null) {
                    // A type 41 step with no actions sends a command instead of applying moves.
                    executeCommand(-33, -1, 0);
                } else {
                    for (Action action : actions) {
                        boardView.applyAction(action, true, false);
                    }
                }
                boardView.refreshHud();
            } else if (type == 42) {
                // Paints every cell in each action's w-by-h rectangle with color param. For
                // example, x=2, y=3, w=2, h=1 touches (2,3) and (3,3); param -1 also clears the
                // filled flag.
                for (Action action : (Action[]) state.data) {
                    for (int row = 0; row < action.h; row++) {
                        for (int col = 0; col < action.w; col++) {
                            CardState cell = board.getCell(action.x + col, action.y + row);
                            cell.setColor(param, false, true);
                            if (param == -1) {
                                cell.filled = false;
                            }
                        }
                    }
                }
                boardView.refreshHud();
            } else if (type == 43) {
                for (int i = 0; i < 2; i++) {
                    CellSlot slot = panels[i];
                    if (slot.changed) {
                        slot.changed = false;
                        boardView.setPanelColor(i, slot.color);
                    }
                }
                updatePanels();
            } else if (type == 44) {
                centerOnSelection();
            } else if (type == 45 && (gameState.flags & 1) == 0) {
                UApp.instance.markDone("tutor_" + param);
            }
            continueHints(silent);
            return;
        }
        // Any pending hint timeout and the previous dialog are dropped before a new dialog can
        // replace them.
        getHandler().removeCallbacks(hintTimeoutTask);
        BottomDialog oldDialog = hintDialog;
        if (oldDialog != null) {
            oldDialog.dismiss();
            hintDialog = null;
        }
        int textRes = state.textRes;
        CharSequence sequence;
        if (textRes == 0) {
            sequence = null;
        } else {
            String text = getString(textRes);
            sequence = text;
            int argRes = state.argRes;
            if (argRes != 0) {
                String arg = getString(argRes);
                // The argument string fills a "%s" placeholder if there is one; otherwise it is
                // appended to the text.
                if (text.contains("%s")) {
                    text = text.replace("%s", arg);
                    sequence = text;
                } else {
                    text = StringUtil.append(text, arg);
                    sequence = text;
                }
            }
            // "[i]" in the text is replaced by the drawable given in param
            if ((flags & 0x10) != 0 && param != 0) {
                Drawable drawable = getResources().getDrawable(param);
                if (drawable != null) {
                    int indexOf = text.indexOf("[i]");
                    if (indexOf == -1) {
                        text = text.concat(" [i]");
                        sequence = text;
                        indexOf = text.indexOf("[i]");
                    }
                    if (indexOf != -1) {
                        SpannableString spannable = new SpannableString(sequence);
                        float density = getResources().getDisplayMetrics().density;
                        // Both sizes scale with screen density; at density 2 they are 60 and 32
                        // pixels. The span covers the three marker characters, and 33 is
                        // SPAN_EXCLUSIVE_EXCLUSIVE.
                        spannable.setSpan(new ScaledImageSpan(drawable, (int) (30.0F * density), (int) (density * 16.0F), 0),
                                indexOf, indexOf + 3, 33);
                        sequence = spannable;
                    }
                }
            }
        }
        if (sequence != null) {
            // Type 9 gets the info icon; otherwise flag bits 0x400 and 0x800 choose between
            // alternate hint icons.
            int icon = type == 9 ? R.drawable.ic_info
                    : (flags & 0x400) != 0 ? R.drawable.ic_solver_hi_look
                    : (flags & 0x800) != 0 ? R.drawable.ic_solver_hi_wonder
                    : R.drawable.ic_solver_hi;
            BottomDialog dialog = new BottomDialog(mainLayout, null);
            dialog.icon = dialog.anchor.getResources().getDrawable(icon);
            hintDialog = dialog;
            CustomDialog.setText(dialog.textView, sequence);
            dialog.mode = 8;
            // Types 4 to 8 are camera steps; they, and types 0, 9 and 3, get the chevron button
            // wired to hintNextListener. Other types get the line button wired to
            // hintLineListener, except type 1, which gets no button.
            boolean cameraStep = type == 7 || type == 4 || type == 5 || type == 6 || type == 8;
            if (!cameraStep && type != 0 && type != 9 && type != 3) {
                if (type != 1) {
                    dialog.addButton(null, R.drawable.ic_line_straight, 80, false, false, hintLineListener);
                }
            } else {
                // The boolean passed with the chevron is false for camera steps and whenever a bit
                // in 0x3e0 is set. Type 3 also needs flag 8: with flags 0, type 0 yields true but
                // type 3 yields false.
                boolean showNext = !cameraStep && (flags & 0x3e0) == 0;
                dialog.addButton(null, R.drawable.ic_chevron_blk, 80,
                        showNext && type == 3 && (flags & 8) == 0 ? false : showNext, true, hintNextListener);
            }
            setDialogDismissListener(dialogListener);
            // Follow-up work runs after the dialog is laid out, with a different task in
            // fullscreen than when the second panel is visible.
            if (bFullscreen) {
                getHandler().post(new ActionTask(this, 9));
            } else if (panels[1].visible) {
                getHandler().post(new ActionTask(this, 10));
            }
        }
        if (type == 2) {
            boardView.highlightActions((Action[]) state.data, true, true, true, false);
            boardView.refreshHud();
        } else if (type == 0) {
            Action[] actions = (Action[]) state.data;
            if (actions != null) {
                boardView.highlightActions(actions, false, false, false, false);
                boardView.refreshHud();
            }
        }
        // A type 3 step selects the toolbar item whose id is in param; a failed lookup is ignored,
        // so the step still shows its dialog.
        if (type == 3) {
            try {
                selectItem(getToolbarItem(param));
            } catch (Exception e) {
            }
        } else if (type == 2 || (flags & 2) != 0) {
            // Positive param is a color: on color boards its palette slot is marked, and on other
            // boards the pen is selected. Zero selects the empty tool; negative values select
            // nothing.
            if (param >= 1) {
                if (board.isColor) {
                    PaletteColorSlot slot = findPaletteSlot(param);
                    if (slot != null) {
                        slot.button.setSelTutor(true);
                    }
                } else {
                    selectItem(penItem);
                }
            } else if (param == 0) {
                selectItem(emptyItem);
            }
        }
        if (type == 7) {
            savedZoom = mScale;
        } else if (type == 4) {
            Action[] actions = (Action[]) state.data;
            if (actions != null) {
                boardView.highlightActions(actions, false, false, false, true);
            }
            // A type 4 step highlights its actions, selects the first stored toolbar item and
            // recenters the view.
            selectItem(toolbarItemList[0]);
            centerOnSelection();
        } else if (type == 5) {
            panHintStart = System.currentTimeMillis();
            centerOnSelection();
        } else if (type == 6) {
            zoomHintStart = System.currentTimeMillis();
            centerOnSelection();
        }
        // Blinking starts only if some hint actions are set; the counters restart so each step
        // blinks from the beginning.
        if ((flags & 1) != 0) {
            BoardAnimator animator = boardView;
            if (animator.hintActions != null) {
                animator.hintBlinking = true;
                animator.blinkCount = 0;
                animator.blinkPhase = 0.0F;
                animator.refreshHud();
            }
        }
        // The state is refreshed only when the strategy sets bit 0x40 or on type 1 steps, and
        // never when silent or editing.
        if (!silent && !isEditing && ((hintStrategy.flags & 0x40) != 0 || type == 1)) {
            refreshState(false, true);
        }
    }

    /**
     * Switches to erase mode: drops any selection, hides the top bar only when the tap came from
     * the bottom toolbar, sets mode 5 and saves the draw mode.
     */
    public void callClickSetModeErase(View v1) {
        cancelSelection(true);
        if (isBottomToolbarItem(v1))
            setTopBarShown(false, false);

        currentMode = 5;
        saveDrawMode(false, true, true, false);
    }

    /**
     * Schedules the rating prompt task 3 seconds out. The early returns for an inactive flag or a
     * session under two minutes leave isActive set, so a later call can still succeed. Once the
     * time has passed, isActive is cleared whether or not the prompt is posted.
     */
    public final void maybeShowRatingPrompt() {

        if (!isActive) return;

        long now = System.currentTimeMillis();
        if (now < sessionStartMs + 2 * 60 * 1000L)
            return;

        String lastPuzRated = UApp.instance.getPrefString(puzzleId, null);
        // A stored rate value for this puzzle, or for the daily key, means a rating was already
        // handled, so nothing is scheduled.
        if (lastPuzRated != null && lastPuzRated.equals(UApp.getRateValue(0))) {
            isActive = false;
            return;
        }

        String lastDailyRated = UApp.instance.getPrefString(puzzleName2, null);
        if (lastDailyRated != null && lastDailyRated.equals(UApp.getRateValue(7))) {
            isActive = false;
            return;
        }

        getHandler().postDelayed(new ActionTask(this, 25), 3000);
        isActive = false;
    }

    /**
     * Builds a color picker dialog starting at color, with up to 8 recent colors read from a
     * comma-separated preference, falling back to the default colors. When withPalette is set it
     * also fills paletteLibrary from the board palette, leaving out entries equal to color if
     * excludeColor is set.
     */
    public final ColorPickerDialog createColorPicker(int color, boolean withPalette, boolean excludeColor) {
        String recent = UApp.instance.getPrefString("ED_RECENT_COLORS", null);
        boolean noRecent = CommonUtils.isEmpty(recent);
        int[] recentColors;
        if (noRecent) {
            recentColors = PuzzleColors.defaultColors;
        } else {
            int r = ColorPickerDialog.r;
            String[] parts = recent.split(",");
            if (parts != null && parts.length != 0) {
                recentColors = new int[parts.length];
                // An entry that fails to parse is skipped and keeps the array's default value.
                for (int i = 0; i < parts.length; i++) {
                    try {
                        recentColors[i] = Integer.parseInt(parts[i]);
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                recentColors = null;
            }
        }
        ColorPickerDialog dialog = new ColorPickerDialog(this, R.style.MyDlgThemeMinWWide);
        dialog.q = new ColorDialogClickListener(dialog, 2);
        dialog.a = this;
        if (recentColors != null && recentColors.length > 0) {
            // Only the first 8 recent colors are shown; for example, 12 stored values give 8
            // swatches.
            int count = Math.min(recentColors.length, 8);
            dialog.p = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                dialog.p.add(Integer.valueOf(recentColors[i]));
            }
        }
        dialog.getWindow().setFormat(1);
        // 1024 is FLAG_FULLSCREEN, and feature 1 is FEATURE_NO_TITLE, which must be requested
        // before setContentView.
        dialog.getWindow().setFlags(1024, 1024);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialog.m = ((LayoutInflater) dialog.a.getSystemService("layout_inflater"))
                .inflate(R.layout.dlg_color_picker, null));
        dialog.b = (ColorPickerView) dialog.m.findViewById(R.id.color_picker_view);
        dialog.c = (ColorPickerPanelView) dialog.m.findViewById(R.id.old_color_panel);
        dialog.d = (ColorPickerPanelView) dialog.m.findViewById(R.id.new_color_panel);
        dialog.f = (LinearLayout) dialog.m.findViewById(R.id.recentColorsHolderV);
        dialog.g = (LinearLayout) dialog.m.findViewById(R.id.recentColorsHolderH);
        (dialog.e = (EditText) dialog.m.findViewById(R.id.hex_val)).addTextChangedListener(new ColorHexWatcher(0, dialog));
        int offset = (int) dialog.b.getDrawingOffset();
        dialog.m.findViewById(R.id.panels_holder).setPadding(offset, 0, offset, 0);
        dialog.g.setPadding(offset, 0, offset, 0);
        dialog.f.setPadding(0, offset, 0, offset);
        dialog.b.setOnColorChangedListener(dialog);
        // The old and new panels get opposite settings for two fields and share the other two; the
        // old panel starts at color and, when clicked, uses the same listener as dialog.q.
        ColorPickerPanelView oldPanel = dialog.c;
        oldPanel.j = true;
        oldPanel.k = false;
        oldPanel.l = true;
        oldPanel.m = true;
        ColorPickerPanelView newPanel = dialog.d;
        newPanel.j = false;
        newPanel.k = true;
        newPanel.l = true;
        newPanel.m = true;
        oldPanel.setColor(color);
        dialog.c.setOnClickListener(dialog.q);
        dialog.b.setColor(color, true);
        dialog.m.findViewById(R.id.btnCancel).setOnClickListener(new ColorDialogClickListener(dialog, 0));
        dialog.m.findViewById(R.id.btnOk).setOnClickListener(new ColorDialogClickListener(dialog, 1));
        if (dialog.p != null) {
            // Recent swatches are added after layout, when the holder sizes are known.
            dialog.m.getViewTreeObserver().addOnGlobalLayoutListener(new RecentColorsLayoutListener(1, dialog));
        }
        dialog.i = true;
        dialog.e.setVisibility(View.VISIBLE);
        // The hex field takes at most 6 characters.
        dialog.e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        dialog.d(dialog.b.getColor());
        // Reset on every call so a palette from an earlier dialog never carries over.
        paletteLibrary = null;
        if (withPalette) {
            Grid board = this.gameBoard;
            int[] palette = board.palette;
            if (excludeColor) {
                // copy the palette without the picked color
                int count = 0;
                for (int i = 0; i < board.palette.length; i++) {
                    if (board.palette[i] != color) {
                        count++;
                    }
                }
                palette = new int[count];
                int pos = 0;
                for (int i = 0; i < board.palette.length; i++) {
                    int paletteColor = board.palette[i];
                    if (paletteColor != color) {
                        palette[pos] = paletteColor;
                        pos++;
                    }
                }
            }
            if (palette != null && palette.length > 0) {
                paletteLibrary = new double[palette.length][3];
                for (int i = 0; i < palette.length; i++) {
                    PuzzleColors.colorToComponents(palette[i], paletteLibrary[i]);
                }
            }
        }
        return dialog;
    }

    /**
     * Repopulates customToolbar with clones of the items keyed by the current mode's id list. When
     * autoHide is on and an edit session exists, the old items are detached from it first and the
     * session is reattached after layout.
     */
    public final void rebuildToolbar() {

        int[] headers = editMode ? EDIT_TOOLBAR_IDS : PLAY_TOOLBAR_IDS;
        if (autoHide) {
            ToolbarEditSession sesInfo = stateStore;
            if (sesInfo != null) {

                for (View v : customToolbar.getElementsIter()) {
                    if (v instanceof ToolbarItem) {
                        ToolbarItem item = (ToolbarItem)v;
                        // Each old item is removed from the session, loses its touch listener and
                        // leaves edit mode before the toolbar is cleared, so the session holds no
                        // removed views.
                        sesInfo.items.remove(item);
                        item.setOnTouchListener(null);
                        item.setEdit(false);
                    }
                }
            }
        }

        customToolbar.clearItems(true);
        for (int header = 0; header < headers.length; header++) {
            int key = headers[header];
            View original = (View)clueMap.get(key);
            // Missing keys, and values that are not ToolbarItems, are skipped without leaving a
            // gap.
            if (original == null || !(original instanceof ToolbarItem))
                continue;

            ToolbarItem cloned = cloneItem((ToolbarItem)original);
            customToolbar.addItem(-1, cloned, false);
        }

        customToolbar.layoutItems(true, false);
        if (autoHide && stateStore != null)
            stateStore.attach(customToolbar);
    }

    /**
     * Zooms and scrolls to the 11-by-11 cell block around the board's middle; the selection is not
     * read. For a 20x15 board the block spans columns 5 to 15 and rows 2 to 12.
     */
    public final void centerOnSelection() {
        int boardW1 = gameBoard.getColumns();
        int boardH1 = gameBoard.getRows();
        Rect localRect = new Rect(boardW1 / 2 - 5, boardH1 / 2 - 5, boardW1 / 2 + 5, boardH1 / 2 + 5);

        // Stops any running fling so it cannot overwrite the scroll set below.
        boardView.scroller.forceFinished(true);
        // Each cell counts as 50 units with a 1.2 margin; 11 cells give 660, so the scale is the
        // smaller of viewWidth/660 and viewHeight/660.
        float widthPx = (localRect.right + 1 - localRect.left) * 50 * 1.2f;
        float heightPx = (localRect.bottom + 1 - localRect.top) * 50 * 1.2f;
        if ((widthPx != 0.0F) && (heightPx != 0.0F)) {
            mScale = Math.min(boardView.viewWidth / widthPx, boardView.viewHeight / heightPx);
            boardView.refreshBoard();
        }

        // The block's center in cell units, 10.5 in the example above, times the cell size gives
        // the scroll position.
        float cx = (localRect.left + localRect.right + 1) * 0.5f;
        float cy = (localRect.top + localRect.bottom + 1) * 0.5f;
        scrollX = cx * boardView.cellWidth;
        scrollY = cy * boardView.cellHeight;
        boardView.refreshHud();
    }
}
