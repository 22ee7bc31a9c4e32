/*
 * Activity state and behaviour for solving and editing a grid puzzle. readSettings copies user
 * preferences into the public flag fields that the rest of the class reads, so isReadOnly,
 * editMode, busy3 and, in read-only mode, gameState3 must be set before it runs. layoutToolbars
 * and layoutRelative rebuild the RelativeLayout rules of every toolbar from verticalLayout,
 * isNightMode, autoHide and busy2. handleKeyPress and handleKeyAction turn key codes either into a
 * draw mode in currentMode2, saved through saveDrawMode, or into a palette selection.
 * applyModeFlags refreshes the editor after the grid changes, and saveDayStats logs usage
 * statistics for a given day.
 */
package com.mimeno.jcross;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;
import unnamed.BoardAnimator;
import unnamed.Check;
import unnamed.Achievements;
import unnamed.CommonUtils;
import unnamed.BaseGame;
import unnamed.ToolbarLongClickListener;
import unnamed.BaseActivity;
import unnamed.MathUtil;
import unnamed.IndexUtil;
import unnamed.GameState;
import unnamed.FamiliarGroup;
import unnamed.Grid;
import unnamed.HintStrategy;
import unnamed.CardState;
import unnamed.BoardState;
import unnamed.PaletteColorSlot;

public class GA extends BaseActivity {
    public boolean exitRequested;
    public boolean nightMode;
    public boolean boardLocked;
    public int cellSize;
    public boolean twoSidedNumbers;
    public GameState gameState;
    public boolean leftHanded;
    public boolean isWordMode;
    public boolean showCoords;
    public BoardAnimator boardView;
    public boolean autoCheck2;
    public boolean hintsShown;
    public RelativeLayout rootLayout;
    public boolean snapPreviewInEditor;
    public LinearLayout contentLayout;
    public boolean answerRevealed;
    public int hideMenu;
    public int activeToolIndex;
    public boolean verticalLayout;
    public boolean colorMode;
    public boolean isNightMode;
    public boolean fadeoutComplete;
    public boolean hasHeader;
    public boolean strictMode;
    public boolean veryStrictMode;
    public int gameMode;
    public boolean layoutPending;
    public ProgrBarRRect progressBar;
    public boolean resumed;
    public boolean paused;
    public RelativeLayout progressLayout;
    public int backBtnMode;
    public boolean darkTheme;
    public TextView progressText;
    public ToolbarItem undoItem;
    public int fontSize;
    public boolean zoomBar;
    public int progressValue;
    public ToolbarItem redoItem;
    public boolean autoCheck3;
    public boolean boardReady;
    public boolean flipCursorOnEdge;
    public boolean autoHide;
    public boolean busy2;
    public boolean snapToScreenEdges;
    public Toolbar bottomToolbar;
    public ArrayList candidateList;
    public boolean autoFill2;
    public Toolbar leftToolbar;
    public BaseGame boardState;
    public Toolbar leftToolbar2;
    public boolean hintsEnabled;
    public Toolbar bottomToolbar2;
    public Toolbar bottomRightToolbar;
    public ToolbarItem checkItem6;
    public boolean autoCheck5;
    public boolean editMode;
    public boolean isPanelPinned;
    public Toolbar extraToolbar;
    public Toolbar centerToolbar;
    public boolean advancedNumTap;
    public Toolbar bottomBar4;
    public Toolbar bottomToolbar4;
    public Toolbar bottomToolbar5;
    public ToolbarItem hintItem;
    public float touchSlop;
    public boolean settingsChanged;
    public ToolbarItem zoomInItem;
    public ToolbarItem zoomOutItem;
    public ToolbarItem menuItem;
    public boolean puzzleSolved;
    public int currentMode2;
    public int defaultMode;
    public boolean saveRequested;
    public int lastKeyCode;
    public boolean autoFill3;
    public boolean highlightNumbers;
    public boolean toolbarsCreated;
    public boolean crossOutNumbers;
    public Toolbar customToolbar;
    public boolean crossOutNumsAmbiguous;
    public boolean crossOutCompleteLine;
    public boolean isReadOnly;
    public boolean barsVisible;
    public boolean busy3;
    public String puzzleFile;
    public boolean crossOutOnlyIfNum;
    public HintStrategy gameState3;
    /**
     * Grid being solved or edited; its colored and mirrored flags decide whether keys select
     * palette colours or draw modes.
     */
    public final Grid gameState2 = new Grid();
    /**
     * Default only; readSettings overwrites it from PICKCOLORNUM_MODE, and advancedNumTap depends
     * on it being nonzero.
     */
    public int difficulty2 = 1;
    public long startTime = 0L;
    public float zoomScale = 1.0F;
    public boolean cursorModeOn = false;
    /**
     * Maps integer toolbar ids to their Views; findToolbarItem reads it and expects ToolbarItem
     * values.
     */
    public final TreeMap clueMap = new TreeMap<>();
    public boolean isCustomToolbarActive = false;

    /**
     * Reads the user preferences that control solving and display options.
     */
    public final void readSettings() {
        // The restriction bits are read only in read-only mode; otherwise flags is 0 and the three
        // derived restrictions below are all false.
        int flags = isReadOnly ? gameState3.flags : 0;
        boolean isHintReadOnly  = isReadOnly && (flags & 2) != 0;
        boolean noHighlightNums = isReadOnly && (flags & 4) != 0;
        boolean noEraser = isReadOnly && (flags & 8) != 0;

        // A read-only restriction always wins over the stored preference, because the getBool call
        // is short-circuited away when a restriction applies.
        highlightNumbers =          !isHintReadOnly && !noHighlightNums && UApp.instance.getBool("highlight_numbers", false);
        crossOutNumbers =           isHintReadOnly || noEraser  || UApp.instance.getBool("cross_out_numbers", false);
        crossOutNumsAmbiguous =     !isHintReadOnly && !noHighlightNums && UApp.instance.getBool("cross_out_nums_ambiguous", false);
        crossOutCompleteLine =      !isHintReadOnly && !noHighlightNums && UApp.instance.getBool("cross_out_complete_line", true);
        barsVisible =               !isHintReadOnly && !noHighlightNums && UApp.instance.getBool("cross_out_seg", false);
        // Forced false whenever crossOutNumbers is on, so it must be computed after that line.
        crossOutOnlyIfNum =         !crossOutNumbers && UApp.instance.getBool("CROSSOUT_ONLYIF_NUM", true);
        leftHanded =                                    UApp.instance.getBool("LEFT_HANDED", false);

        // Two-sided numbers are only offered while solving a normal puzzle, never in the editor or
        // in read-only mode.
        twoSidedNumbers =              !editMode && !isReadOnly ? UApp.instance.getBool("two_sided_nums", false) : false;
        exitRequested =                                UApp.instance.getBool("hold_draw_line", true);
        boardLocked =             !crossOutNumbers  && UApp.instance.getBool("HOLD_CROSS_NUM", false);
        // The stored value defaults to 500 and is clamped to 200..1000; for example, a stored 1500
        // becomes 1000 and 50 becomes 200.
        cellSize =                                  CommonUtils.clampInt(cellSize = UApp.instance.getInt(500, "hold_draw_line_delay"), 200, 1000);
        // The editor always uses 0. Read-only mode uses 0 when bit 0x10 is set and 2 otherwise,
        // and only normal solving reads the mode_lock option, defaulting to 2.
        gameMode =         !editMode ? !isReadOnly ? UApp.instance.getIntOption(2, "mode_lock") : (flags & 0x10) != 0 ? 0 : 2 : 0;
        backBtnMode =      UApp.instance.forceBackBtn ? 2 :                      UApp.instance.getIntOption(1, "BACK_BTN_MODE");
        fontSize =                                                               UApp.instance.getIntOption(1, "SOLVING_PROGRESS_BAR");
        showCoords =                                                             UApp.instance.getBool("show_coords", true);
        answerRevealed =             !busy3 && UApp.instance.getBool("highlight_changes",    true);
        colorMode =        !editMode && !busy3 ? UApp.instance.getBool("highlight_errors",   true) : false;
        fadeoutComplete =   !editMode && !isHintReadOnly && !noHighlightNums ?   UApp.instance.getBool("FADEOUT_COMPLETE_LINES", true) : false;
        // Very strict implies strict; when VERY_STRICT_MODE is true the strict_mode key is not
        // read at all.
        strictMode = (veryStrictMode = UApp.instance.getBool("VERY_STRICT_MODE", false)) || UApp.instance.getBool("strict_mode", false);
        hideMenu =         isReadOnly                         ?                     1 : UApp.instance.getIntOption(1, "HIDE_MENU");
        difficulty2 =                                              UApp.instance.getIntOption(1, "PICKCOLORNUM_MODE");
        // Depends on difficulty2, which was assigned on the previous line, so these two lines must
        // stay in this order.
        advancedNumTap =                                           (difficulty2 != 0) && UApp.instance.getBool("ADVANCED_NUM_TAP", false);

        darkTheme =
                         isReadOnly ? true : UApp.instance.getBool(    "NAVI_PADS", true);
        zoomBar =            UApp.instance.getBool(              "ZOOMBAR", false);
        autoCheck3 =         UApp.instance.getBool("ZOOM_WITH_VOLUME_BTNS", false);
        boardReady = isReadOnly ? true : UApp.instance.getBool("SCROLLABLE_NUMBER_BARS", true);
        flipCursorOnEdge =   UApp.instance.getBool("FLIP_CURSOR_ON_EDGE", true);
        snapToScreenEdges =  UApp.instance.getBool("SNAP_TO_SCREEN_EDGES", true);
        autoCheck2 =             editMode ? true : UApp.instance.getBool("SHOW_PREVIEW", true);
        hintsShown =         UApp.instance.getBool("SNAP_PREVIEW_TO_NUMBARS", true);
        snapPreviewInEditor = UApp.instance.getBool("SNAP_PREVIEW_ED", false);

        // In read-only mode the current cursor and quick-bar values are kept instead of being
        // reloaded from preferences.
        cursorModeOn =           isReadOnly ? cursorModeOn :             UApp.instance.getBool(   "show_cursor", false);
        isCustomToolbarActive =  isReadOnly ? isCustomToolbarActive   :  UApp.instance.getBool(   "QUICKBAR", false);

        autoFill3 =          UApp.instance.getBool(editMode ? "MODE_PRESERVE_ED" : "MODE_PRESERVE", false);

        // The animation level (default 4) sets static CardState switches that every cell shares: 2
        // or 3 enables animations only, 4 and above also enables delayed updates and snapping, and
        // 0 or 1 disables all three.
        final int animMode = UApp.instance.getIntOption(4, "ANIMATION");
        CardState.animationsEnabled = animMode >= 2;
        CardState.delayedUpdatesEnabled = CardState.snapEnabled = animMode >= 4;

        autoFill2 =  UApp.instance.getBool(                 "STYLUS_DRAWS_FINGER_MOVES", false);
        autoCheck5=  UApp.instance.getBool(                                   "vibration", true);
        // Pinned only when the fullscreen option is exactly 2; the default of 1 leaves it
        // unpinned.
        isPanelPinned = UApp.instance.getIntOption(1,                         "fullscreen_mode") == 2;
    }

    public final void applyGameState() {
        // Word mode is detected from the second entry of the theme colour array, so themeColors
        // must hold an int[] of at least two entries.
        isWordMode = Grid.detectWordMode(((int[]) this.gameState.themeColors)[1]);
        // The board view may not exist yet, so the overlay is refreshed only when it does.
        if (this.boardView != null) {
            this.boardView.overlay.refresh();
        }
    }

    /**
     * Sets the relative layout rules of a toolbar, anchoring it either to the parent edges
     * or to the neighbouring views, depending on the layout mode.
     */
    public final void layoutRelative(View view, View view1, View view2, View view3, View view4, View view5, View view6, View view7, boolean bl) {
        // bl2 selects the stacked arrangement in which toolbars attach to each other rather than
        // to the parent edges.
        boolean bl2 = autoHide || busy2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // stacked next to another toolbar instead of aligned to the parent edges
        boolean bl4 = bl2 && (view2 != null || view6 != null);
        // Every rule is written on each call, with 0 clearing it and -1 setting it as
        // RelativeLayout.TRUE, so rules left from a previous orientation never survive. Rule 12
        // aligns to the parent bottom only in a horizontal, non-stacked layout.
        layoutParams.addRule(12, (bl4 || verticalLayout ? 0 : -1));
        // In a vertical layout the toolbar hugs the parent's left edge (rule 9) when isNightMode
        // is set and its right edge (rule 11) otherwise.
        layoutParams.addRule( 9, (bl4 || !verticalLayout || !isNightMode ? 0 : -1));
        layoutParams.addRule(11, (bl4 || !verticalLayout || isNightMode ? 0 : -1));
        // Centering (rules 14 and 15) is only touched when bl is true; other callers leave any
        // existing centering as it is.
        if (bl) {
            layoutParams.addRule(14, (bl4 ||  verticalLayout ? 0 : -1));
            layoutParams.addRule(15, (bl4 || !verticalLayout ? 0 : -1));
        }
        // Neighbour ids are used only in stacked mode, and id2 further requires autoHide, so busy2
        // alone never aligns to view4.
        int id = bl2 && view7 != null ? view7.getId() : 0;
        int id1 = bl2 && view3 != null ? view3.getId() : 0;
        int id2 = autoHide && view4 != null ? view4.getId() : 0;
        int id3 = bl2 && view2 != null ? view2.getId() : 0;
        int id4 = bl2 && view6 != null ? view6.getId() : 0;
        int id5 = bl2 && view5 != null ? view5.getId() : 0;
        // Horizontal layout: view3 gives the left edge, view4 the right edge, view7 the bottom,
        // and the toolbar sits above view2, below view6 and left of view5. Vertical layout: view3
        // and view4 give top and bottom, view5 is below it, and isNightMode swaps the left and
        // right roles of view7, view2 and view6.
        layoutParams.addRule( 5, (verticalLayout ? isNightMode ? id : 0 : id1));
        layoutParams.addRule( 6, (verticalLayout ? id1 : 0));
        layoutParams.addRule( 7, (verticalLayout ? isNightMode ? 0 : id : id2));
        layoutParams.addRule( 8, (verticalLayout ? id2 : id));
        layoutParams.addRule( 2, (verticalLayout ? id5 : id3));
        layoutParams.addRule( 3, (verticalLayout ? 0 : id4));
        layoutParams.addRule( 0, (verticalLayout ? isNightMode ? id4 : id3 : id5));
        layoutParams.addRule( 1, (verticalLayout ? isNightMode ? id3 : id4 : 0));
        view.setLayoutParams(layoutParams);
        // The optional companion view follows the toolbar: above it in a horizontal layout, and to
        // its right (isNightMode) or left in a vertical one.
        if (view1 != null) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)view1.getLayoutParams();
            int id6 = view.getId();
            layoutParams1.addRule( 2, (verticalLayout ? 0 : id6));
            layoutParams1.addRule( 1, (verticalLayout && isNightMode ? id6 : 0));
            layoutParams1.addRule( 0, (!verticalLayout || isNightMode ? 0 : id6));
            view1.setLayoutParams(layoutParams1);
        }
    }

    /**
     * Returns the visibility of the solving progress bar.
     */
    public final int getToolbarVisibility() {
        // Without editMode and with fontSize 0 the bar is GONE. Otherwise it is INVISIBLE for a
        // coloured grid with a header, keeping its space, and VISIBLE in every other case.
        return (editMode || fontSize != 0) ?
                gameState2.colored && hasHeader ? View.INVISIBLE : View.VISIBLE :
                View.GONE;
    }

    /**
     * Applies the given update flags to the editor UI. No-op if flags == 0.
     */
    public final void applyModeFlags(int flags) {
        if (flags == 0) return;

        // Only editMode uses every bit; while solving, only bit 1 has an effect.
        if (editMode) {
            boardView.resetAll(false);
            // Bit 8 reconfigures the editor for a grid that changed between coloured and plain,
            // resetting the active tool to 1 before the colour bar is rebuilt.
            if((flags & 8) != 0) {
                boardState.setPremultiplied(gameState2.colored);
                activeToolIndex = 1;
                setupColorBar(true);

                // The long-click action on this item exists only for coloured grids; it is cleared
                // otherwise.
                checkItem6.setOnLongClickListener(gameState2.colored ?
                        new ToolbarLongClickListener(this, 4) : null);

                updateEraseIcon();
                updateHintDialog(true);
                boardView.resetAll(false);
            }
            // Bit 2 rebuilds the palette and takes priority over bit 1: with flags 3, only this
            // branch runs.
            if((flags & 2) != 0) {
                // keep the current tool selected if it is still in the palette, else take the first one
                int selIdx;
                // The position of the current colour is found before the rebuild; for example, an
                // active colour in slot 2 keeps slot 2 afterwards.
                for (selIdx = 0; selIdx < candidateList.size(); selIdx++) {
                    if (activeToolIndex == ((PaletteColorSlot) candidateList.get(selIdx)).color)
                        break;
                }
                if (selIdx >= candidateList.size()) {
                    selIdx = 0;
                }
                rebuildPalette(false, false);
                updateEraseIcon();
                // If the rebuilt palette is shorter, the index is clamped to the last slot; for
                // example, slot 4 in a new 3-slot palette becomes slot 2.
                if (selIdx >= candidateList.size()) {
                    selIdx = candidateList.size() - 1;
                }
                final PaletteColorSlot slot = (PaletteColorSlot) candidateList.get(selIdx);

                // The active tool is synced to the chosen slot's colour so that it matches the
                // highlighted button.
                activeToolIndex = slot.color;
                slot.button.select(true, isPuzzleMode());
            } else if((flags & 1) != 0)
            {
                refreshColorFilters();
                sortColorBars();
                markErrors();
            }

            // Bit 4 requests one more board reset after the other updates.
            if((flags & 4) != 0)
                boardView.resetAll(false);
        } else {
            if((flags & 1) != 0) {
                refreshColorFilters();
            }
        }
    }

    /**
     * Arranges toolbars on screen.
     */
    public final void layoutToolbars() {
        // Stacked mode: toolbars attach to each other and to centerToolbar instead of to parent
        // edges.
        if ( autoHide || busy2 ) {
            // narrow screens stack the toolbars differently when the layout orientation differs
            if (UApp.instance.getScreenWidthDp() < 600
                    && ((isWideLayout() && !verticalLayout) || (!isWideLayout() && verticalLayout))) {
                if (verticalLayout) {
                    layoutRelative(bottomToolbar, null, null, contentLayout, null, null, null, bottomBar4, false);
                    layoutRelative(bottomToolbar2, null, bottomToolbar, contentLayout, null, null, null, null, false);
                    layoutRelative(leftToolbar, null, null, null, null, bottomBar4, centerToolbar, null, false);
                } else {
                    layoutRelative(bottomToolbar, null, null, null, null, bottomBar4, null, bottomBar4, false);
                    layoutRelative(bottomToolbar2, null, bottomToolbar, null, contentLayout, null, null, null, false);
                    layoutRelative(leftToolbar, null, null, contentLayout, null, null, centerToolbar, null, false);
                }

                layoutRelative(extraToolbar,     null, centerToolbar,        centerToolbar, null, null, null, null, false);
                layoutRelative(centerToolbar,    null, bottomToolbar2,       null,          null, null, null, null, false);
                layoutRelative(bottomBar4,       null, null,                 null,    contentLayout, null, null, null, false);
            }
            else
            {
                layoutRelative(bottomToolbar, null, null, centerToolbar, null, null, null, bottomBar4, false);
                layoutRelative(leftToolbar, null, bottomToolbar, centerToolbar, null, null, null, null, false);
                layoutRelative(bottomToolbar2, null, leftToolbar, centerToolbar, null, null, null, null, false);
                layoutRelative(extraToolbar,         null, centerToolbar, centerToolbar, null, null, null, null, false);
                layoutRelative(centerToolbar,        null, bottomToolbar2,null,          null, null, null, null, false);
                layoutRelative(bottomBar4,           null, null,          null,                 centerToolbar, null, null, null, false);
            }

            // centerToolbar is centred along the axis across the layout; its params are changed in
            // place, so requestLayout is needed for the change to take effect.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)centerToolbar.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, (verticalLayout ? 0 : -1));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, (!verticalLayout ? 0 : -1));
            centerToolbar.requestLayout();

            // The custom toolbar takes part only when autoHide is on, not when busy2 alone forces
            // stacking.
            if (autoHide)
                layoutRelative(            customToolbar, null, extraToolbar, centerToolbar,       null, null, null, null, false);
        }
        else
        {   // without autoHide (all toolbars static)
            // Static mode: each toolbar is pinned to parent edges, and leftToolbar2 and
            // bottomRightToolbar follow their partners as companions.
            layoutRelative(               bottomToolbar, null,                 null,               null, null, null, null, null, false);
            layoutRelative(                 leftToolbar, leftToolbar2,         null,               null, null, null, null, null, false);
            layoutRelative(              bottomToolbar2, bottomRightToolbar,   null,               null, null, null, null, null, false);
            // These two pass bl=true, so they are also centred on the axis across the layout.
            layoutRelative(                bottomToolbar4, null,               null, null, null, null, null, null, true);
            layoutRelative(                bottomToolbar5, null,               null, null, null, null, null, null, true);
        }
    }

    /**
     * Handles a key press that selects a drawing tool.
     *
     * @param keyChar  the pressed key character
     * @param doScroll true if the palette button should be scrolled into view
     */
    public final void handleKeyPress(int keyChar, boolean doScroll, boolean comingFromBack) {
        // A back-originated key switches to mode 3 and saves it only if that mode is not already
        // active; nothing else runs.
        if(comingFromBack) {
            if (currentMode2 != 3) {
                currentMode2 = 3;
                saveDrawMode( false, true, true, false);
            }
            return;
        }
        // On coloured grids the key selects a matching palette slot; an unknown key does nothing.
        if (this.gameState2.colored) {
            final PaletteColorSlot paletteColorSlot = findPalette(keyChar);
            if (paletteColorSlot != null) {
                selectTool(paletteColorSlot, doScroll, false);
                return;
            }
        } else if(currentMode2 != 1 && currentMode2 != 2 && (currentMode2 != 4 || doScroll)) {
            currentMode2 = defaultMode;
            saveDrawMode( false,false, true, false);
        }
    }

    /**
     * Marks every cell that is not yet in a loop, has a state other than -1 and is not below its
     * threshold as in a loop and no longer holding. Clues in both clue-line groups (index 0 and 1)
     * with a state other than -1 are marked the same way.
     */
    public final void markSegmentsSolved() {
        final Grid grid = this.gameState2;
        for (CardState cell : grid.cells) {
            if (!cell.isInLoop && cell.currentState != -1 && !cell.isBelowThreshold()) {
                cell.isInLoop = true;
                cell.isHolding = false;
            }
        }

        for (int iArr = 0; iArr < 2; iArr++) {
            for (CardState clue : grid.clueLines[iArr].clues)
                if (!clue.isInLoop && clue.currentState != -1)
                    clue.isInLoop = true;
        }
    }


    public final void resumeIfPending() {
        if(hintsEnabled) {
            closeHintDialog();
        }
    }

    public final ToolbarItem findToolbarItem(int index) {
        final View result = (View) clueMap.get(index);
        // A missing id or a View of the wrong type is reported through Check.error, and null is
        // returned either way.
        if(result != null) {
            if(result instanceof ToolbarItem)
                return (ToolbarItem) result;
            else
                Check.error(IndexUtil.withPrefix(index, "cannot cast toolbar item: "));
        } else Check.error(IndexUtil.withPrefix(index, "tb item not found: "));
        return null;
    }

    public final int handleKeyAction(int keyChar) {
        // Keys in the base range are normalized, and mirrored through CardState.mapState on
        // mirrored grids. The result is both saved as a mode and returned in place of the original
        // key.
        if (CardState.isBaseRange(keyChar)) {
            int candidateChar = CardState.normalize(keyChar);
            if (this.gameState2.mirrored) {
                candidateChar = CardState.mapState(candidateChar);
            }
            keyChar = candidateChar;
            // Only these four normalized values pick modes 15 to 18; any other base-range value
            // keeps the current mode but still saves it.
            if(keyChar == -33) {
                currentMode2 = 15;
            } else if( keyChar == -35) {
                currentMode2 = 16;
            } else if( keyChar == -37) {
                currentMode2 = 17;
            } else if( keyChar == -39) {
                currentMode2 = 18;
            }
            saveDrawMode( false, true, true, false);
        } else
        if(keyChar == -1) {
            currentMode2 = 5;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == 0) {
            currentMode2 = 3;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -30) {
            currentMode2 = 8;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -24) {
            currentMode2 = 9;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -25) {
            currentMode2 = 10;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -26) {
            currentMode2 = 11;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -27) {
            currentMode2 = 12;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -28) {
            currentMode2 = 13;
            saveDrawMode( false,true, true, false);
        } else
        if(keyChar == -29) {
            currentMode2 = 14;
            saveDrawMode( false,true, true, false);
        } else if(keyChar <= -2 && keyChar > -18) {
            if (this.gameState2.colored) {
                final PaletteColorSlot paletteColorSlot = findPalette(-1 - keyChar);
                if (paletteColorSlot != null) {
                    selectTool(paletteColorSlot, false, true);
                }
            } else {
                currentMode2 = 4;
                saveDrawMode( false, true, true, false);
            }
        } else if(keyChar >= 1) {
            if (this.gameState2.colored) {
                final PaletteColorSlot paletteColorSlot = findPalette(keyChar);
                if (paletteColorSlot != null) {
                    selectTool(paletteColorSlot, true, false);
                }
            } else {
                currentMode2 = defaultMode;
                saveDrawMode( false,false, true, false);
            }
        }
        return keyChar;
    }

    public final void saveDayStats(int dayNo, long totalMs) {

        UApp.instance.putLong("LAST_STAT_TIME", totalMs);
        // The key prefix is zero-padded to two digits; for example, day 3 gives "day03" and day 12
        // gives "day12".
        final String keyPrefix = String.format(Locale.US, "day%02d", dayNo);
        UApp.instance.logEvent(keyPrefix, false);

        UApp.instance.logValue(Achievements.solvedTotal, keyPrefix + "_compl", null);
        UApp.instance.logValue(Achievements.solvedBlackAndWhite, keyPrefix + "_compl_bw", null);
        UApp.instance.logValue(Achievements.solvedColored, keyPrefix + "_compl_c", null);
        UApp.instance.logValue(Achievements.solvedSpecial, keyPrefix + "_compl_std", null);
        UApp.instance.logValue(Achievements.solvedStandard, keyPrefix + "_compl_srv", null);
        // Settings snapshots are logged only from day 2 onward.
        if(dayNo >= 2) {
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_shnm_").append(UApp.instance.getBool("show_names", false) ? 1 : 0).toString() );
            // The two auto-number options are packed into one value, with cross-out worth 2 and
            // highlight worth 1; for example, both enabled logs 3.
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_aucn_").append((UApp.instance.getBool("cross_out_numbers", false) ? 2 : 0) + (UApp.instance.getBool("highlight_numbers", false) ? 1 : 0)).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_cur_").append(cursorModeOn ? 1 : 0).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_qbar_").append(isCustomToolbarActive ? 1 : 0).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_night_").append(nightMode ? 1 : 0).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmbk_").append(gameState.themeBackground).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmblk_").append(gameState.themeBlock).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmfnt_").append(gameState.themeFont).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_mtheme_").append(UApp.instance.getString("MAPS_LIST_THEME", "1")).toString() );
            // The preview type default depends on screen width: 3 at 360dp or wider, 0 below.
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_preview_").append(UApp.instance.getInt((UApp.instance.getScreenWidthDp() >= 360) ? 3 : 0, "MAP_PREVIEW_TYPE")).toString() );

            final BoardState sh = BoardState.instance;
            // Statistics from BoardState are logged only when it is enabled.
            if(sh.enabled) {
                UApp.instance.logValue(sh.bonus, keyPrefix + "_gu_lvl", null);
                // The bonus is rounded down to a multiple of 5 by integer division; for example,
                // 23 logs 20.
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_lvlr5_").append((sh.bonus/5) * 5).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_cls").append(sh.fileVersion).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_moz").append(sh.columnCount).toString());
                // Indices 1, 2 and 22 of allies are read directly, so the array must have at least
                // 23 entries.
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_gld").append(sh.allies[1].stage).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_pgd").append(sh.allies[2].stage).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_dng").append(sh.allies[22].stage).toString());

                // Per-group statistics start on day 7 and also require a current world.
                if(dayNo >= 7) {
                    final FamiliarGroup hero = sh.getCurrentWorld();
                    if(hero != null) {
                        UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_hero_lvl").append(hero.level).toString());
                        int sum = 0;
                        int numActive = 0;
                        // sum adds each group's levels above 1, and numActive counts groups above
                        // level 1; for example, levels 1, 3 and 4 give a sum of 5 and a count of
                        // 2.
                        for(FamiliarGroup h: sh.cellCounts) {
                            sum += h.level - 1;
                            if(h.level>1) {
                                numActive++;
                            }
                        }
                        UApp.instance.logStat(new StringBuilder(keyPrefix).append("_gu_heros_sumlvl").append(sum).toString());
                        UApp.instance.logStat(new StringBuilder(keyPrefix).append("_gu_heros_play").append(numActive).toString());
                    }
                }
            }
        }
    }


}
