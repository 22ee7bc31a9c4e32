/*
 * Builds the static configuration tables for this activity: toolbar item definitions grouped into
 * PairList bars, background image names with a scale and a listing order, the coloring block
 * drawables with an enabled flag for each, and a table of particle sprite specs. It also has one
 * helper that decodes a block drawable into a Bitmap. Each static block runs once, when the class
 * is initialized. It creates local objects, sets their public fields, and only then assembles them
 * into the final arrays, so toolbarGroups and PARTICLE_TYPES are complete before any reader sees
 * them. Several tables are parallel, or refer to each other by plain integers (ids, array
 * positions), so reordering or renumbering entries must be done in step.
 */
package com.mimeno.jcross;

import android.text.style.ImageSpan;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mimeno.util.Util.Point;
import com.mimeno.util.Util;
import com.mimeno.views.BitmapSpinner;
import com.mimeno.views.FontSpinner;
import com.mimeno.views.DiagonalLine;
import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.PaletteBtn;
import com.mimeno.views.ProgrBarBattery;
import com.mimeno.views.ShimmerButton;
import com.mimeno.views.VerticalTextView;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerPanelView;
import net.margaritov.preference.colorpicker.ColorPickerView;
import unnamed.Achievements;
import unnamed.CellBounds;
import unnamed.ActionClickListener2;
import unnamed.ActionClickListener4;
import unnamed.ActionClickListener5;
import unnamed.ActionClickListener;
import unnamed.DialogClickHandler;
import unnamed.ActionTask;
import unnamed.AdState;
import unnamed.Answers;
import unnamed.AtomicHelperBase;
import unnamed.BackgroundModeCallback;
import unnamed.BackgroundToggleListener;
import unnamed.CardState;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.Booster;
import unnamed.BottomDialog;
import unnamed.Building;
import unnamed.CancelListener;
import unnamed.CellInfo;
import unnamed.CellItem;
import unnamed.CellMark;
import unnamed.CellSlot;
import unnamed.Check;
import unnamed.ClickHandler5;
import unnamed.Clue;
import unnamed.ClueLine;
import unnamed.ClueSet;
import unnamed.ColorDialogClickListener;
import unnamed.ColorHexWatcher;
import unnamed.ColorPreset;
import unnamed.CommonUtils;
import unnamed.ComparatorByKind;
import unnamed.CounterState;
import unnamed.CursorHintsTask;
import unnamed.CustomDialog;
import unnamed.SaveGameTask;
import unnamed.DelegatingAdapter;
import unnamed.DelegatingHolder;
import unnamed.DialogDismissListener;
import unnamed.DismissActionListener;
import unnamed.DismissListener2;
import unnamed.DispatchRunnable;
import unnamed.DisplayTitle;
import unnamed.EnableViewsTask;
import unnamed.ExtraToolbarItem;
import unnamed.FamiliarGroup;
import unnamed.FolderItem2;
import unnamed.FolderItem;
import unnamed.FontEntry;
import unnamed.FormField;
import unnamed.FullscreenDialog;
import unnamed.Game2;
import unnamed.GameClickListener;
import unnamed.Item2;
import unnamed.BoardTheme;
import unnamed.GameState;
import unnamed.GameSwipeListener;
import unnamed.GlobalLayoutHandler;
import unnamed.Grid;
import unnamed.GridCell;
import unnamed.GuildScreen;
import unnamed.HermeticOverrides;
import unnamed.HintDismissListener;
import unnamed.HintFinder;
import unnamed.HintPriceUpdater;
import unnamed.HintResult;
import unnamed.HintStrategy;
import unnamed.IndexUtil;
import unnamed.Inventory;
import unnamed.ItemArray;
import unnamed.ItemRules;
import unnamed.ItemEntry;
import unnamed.ReviewFlowListener;
import unnamed.LayoutState;
import unnamed.LeaveListener;
import unnamed.LibraryPuzzle;
import unnamed.ListAdapterHolder;
import unnamed.ListListener;
import unnamed.MathUtil2;
import unnamed.MathUtil;
import unnamed.Message;
import unnamed.MultiClickListener;
import unnamed.MultiRoleAdapter;
import unnamed.MapEntry2;
import unnamed.PairList;
import unnamed.PaletteAction;
import unnamed.PaletteAdapter;
import unnamed.PaletteClickListener;
import unnamed.PaletteColorSlot;
import unnamed.PaperColorChangeListener;
import unnamed.Particle;
import unnamed.PurchaseManager;
import unnamed.PuzzleColors;
import unnamed.PuzzleInfo;
import unnamed.PuzzleLibrary;
import unnamed.CategoryEntry;
import unnamed.RecentColorsLayoutListener;
import unnamed.ScaledImageSpan;
import unnamed.SeekBarListener;
import unnamed.SideSwipeListener;
import unnamed.SolveCallback;
import unnamed.SolverThread;
import unnamed.Span;
import unnamed.SpanTextUtils;
import unnamed.SpriteSpec;
import unnamed.StatusReceiver;
import unnamed.StringUtil;
import unnamed.TaskHelper;
import unnamed.ThemeClickListener;
import unnamed.ThemeDialog;
import unnamed.ThemeSpinnerListener;
import unnamed.TipOption;
import unnamed.TitleLayoutListener;
import unnamed.ToolbarEditSession;
import unnamed.ToolbarLongClickListener;
import unnamed.ToolsMenuClickListener;
import unnamed.UnlockContext;
import unnamed.UserResourceEntry;
import unnamed.PreviewFullscreenListener;
import unnamed.ViewUtils;


public class GA extends BaseActivity {
    /** The tools menu was cancelled (CancelListener 1): the top bar that opening it hid comes back. */
    public final void onDialogCancelled() {
        setTopBarShown(true, false);
    }

    /** After a rewarded ad for extra hints (TaskRunnable2 18): the hints dialog opens again. */
    public final Runnable hintRewardRunnable = new Runnable() {
        @Override
        public void run() {
            showHintsDialog(false);
        }
    };

    /**
     * Assigned once, as the last step of the first static block. The field is final, but the array
     * and its PairList entries are not, so any caller could still change their contents.
     */
	// default toolbar of each item, used to place items missing from a saved layout
    /**
     * Each entry pairs a toolbar id (first) with an ItemRules array (second); rebuildToolbars adds
     * items in this order.
     */
    /**
     * Static groups of ItemRules; onCreate walks every group and creates a view for each item
     * whose scope fits the current mode.
     */
    /**
     * These static tables are shared by every instance. Being final, each reference is fixed once
     * the class is initialized, though the contents of each array stay writable.
     */
    public static final PairList[] toolbarGroups;

    static {
        // The first argument is the item id. Ids rise by 5 within a bar, and their hundreds digit
        // matches the first argument of the PairList holding them: 1xx in fileBar, 2xx in viewBar,
        // and so on up to 9xx in trashBar. In viewBar, 207 and 232 fall between those steps. Ids
        // must stay unique, because tools.swapItemId points at menu by its id.
        ItemRules setBlackEx = new ItemRules(105, 1, 3, 2, R.drawable.ic_set_black, "onClickBlockEx", true, false);
        setBlackEx.highRes = true;
        // setCross and erase pass 4 as the second argument and move passes 6, even though all
        // three sit in fileBar. These are the numbers given to blocksBar and drawToolBar. Every
        // other fileBar item passes 1.
        ItemRules setCross = new ItemRules(110, 4, 1, 1, R.drawable.ic_set_cross, "onClickSetMode", true, true);
        setCross.marker = 2;
        ItemRules setDotEx = new ItemRules(115, 1, 1, 2, R.drawable.ic_set_dot, "onClickSetModeEx", true, false);
        setDotEx.highRes = true;
        ItemRules erase = new ItemRules(120, 4, 3, 1, R.drawable.ic_erase, "onClickErase", true, true);
        erase.marker = 4;
        // Spacers carry resource 0, a null handler name, 3 as the fourth argument and both flags
        // false. spacer155, spacer160 and spacer165 differ only in id.
        ItemRules spacer125 = new ItemRules(125, 1, 3, 3, 0, null, false, false);
        ItemRules drawToolEx = new ItemRules(130, 1, 3, 2, R.drawable.ic_line_straight, "onClickDrawToolEx", true, false);
        drawToolEx.highRes = true;
        ItemRules move = new ItemRules(135, 6, 3, 1, R.drawable.ic_move, "onClickDrawToolItem", true, true);
        move.marker = 0;
        ItemRules spacer140 = new ItemRules(140, 1, 3, 3, 0, null, false, false);
        // undo, redo and menu pass false as the seventh argument, unlike the mode and tool items
        // before them. The handler names are plain strings, so the compiler does not check them
        // against any method.
        ItemRules undo = new ItemRules(145, 1, 3, 1, R.drawable.ic_undo, "onClickUndo", false, true);
        ItemRules redo = new ItemRules(150, 1, 3, 1, R.drawable.ic_redo, "onClickRedo", false, true);
        ItemRules spacer155 = new ItemRules(155, 1, 3, 3, 0, null, false, false);
        ItemRules spacer160 = new ItemRules(160, 1, 3, 3, 0, null, false, false);
        ItemRules spacer165 = new ItemRules(165, 1, 3, 3, 0, null, false, false);
        // menu's id, 170, is the value that tools.swapItemId in viewBar refers to.
        ItemRules menu = new ItemRules(170, 1, 3, 1, R.drawable.ic_ctx_menu, "onClickMenu", false, false);
        menu.highRes = true;
        menu.demo = true;
        // Items are passed in source order. The blank lines between them only group the source and
        // mean nothing to the code.
        PairList fileBar = new PairList(1, 7, new ItemRules[] {
            setBlackEx,
            setCross,
            setDotEx,
            erase,

            spacer125,

            drawToolEx,
            move,
            spacer140,

            undo,
            redo,

            spacer155,
            spacer160,
            spacer165,

            menu,
        });

        // Every viewBar item passes 2 as the second argument, matching viewBar's own first
        // argument. Only cursor, quickbar, palette, settings and tools pass 3 as the third
        // argument.
        ItemRules cursor = new ItemRules(205, 2, 3, 1, R.drawable.ic_cursor, "onClickCursor", false, true);
        ItemRules quickbar = new ItemRules(207, 2, 3, 1, R.drawable.ic_qbar, "onClickQuickbar", false, true);
        quickbar.demo = true;
        ItemRules edProps = new ItemRules(210, 2, 2, 1, R.drawable.ic_props, "onClickEdProps", false, false);
        ItemRules edSolve = new ItemRules(215, 2, 2, 1, R.drawable.ic_solver, "onClickEdSolve", false, false);
        ItemRules edSave = new ItemRules(220, 2, 2, 1, R.drawable.ic_save_blk, "onClickEdSave", false, false);
        ItemRules help = new ItemRules(225, 2, 1, 1, R.drawable.ic_help_blk, "onClickHelp", false, true);
        ItemRules lamp = new ItemRules(230, 2, 1, 1, R.drawable.ic_lamp_cut, "onClickLamp", false, true);
        lamp.demo = true;
        ItemRules inventory = new ItemRules(232, 2, 1, 1, R.drawable.ic_bag_bw, "onClickInventory", false, true);
        ItemRules palette = new ItemRules(235, 2, 3, 1, R.drawable.ic_palette, "onClickPalette", false, true);
        ItemRules settings = new ItemRules(240, 2, 3, 1, R.drawable.ic_settings_blk, "onClickSettings", false, false);
        ItemRules tools = new ItemRules(245, 2, 3, 1, R.drawable.ic_tools, "onClickTools", false, false);
        // Shares its place with the menu item (id 170)
        tools.swapItemId = 170;
        // The swap target is a bare number, so it only stays correct while menu keeps id 170.
        // Changing either id means updating the other.
        tools.swapEnabled = true;
        PairList viewBar = new PairList(2, 7, new ItemRules[] {
            cursor,
            quickbar,

            edProps,
            edSolve,
            edSave,

            help,
            lamp,

            inventory,
            palette,

            settings,
            tools,
        });

        // The two marking items share no handler name, and their markers are 0 and 1.
        ItemRules setModeAuto = new ItemRules(305, 3, 3, 1, R.drawable.ic_set_auto, "onClickSetModeAuto", true, true);
        setModeAuto.marker = 0;
        ItemRules setModeBlack = new ItemRules(310, 3, 3, 1, R.drawable.ic_set_black, "onClickSetModeBlack", true, true);
        setModeBlack.marker = 1;
        PairList markingBar = new PairList(3, 7, new ItemRules[] {
            setModeAuto,
            setModeBlack,
        });

        // Every item in this bar names onClickSetMode and differs only in id, drawable and marker.
        // setCross in fileBar names the same handler with marker 2, and across all of them no
        // marker repeats. The arrow markers are 15, 14, 17 and 16 for left, right, up and down, so
        // they do not follow listing order.
        ItemRules setA = new ItemRules(405, 4, 1, 1, R.drawable.ic_set_a, "onClickSetMode", true, true);
        setA.marker = 11;
        ItemRules setB = new ItemRules(410, 4, 1, 1, R.drawable.ic_set_b, "onClickSetMode", true, true);
        setB.marker = 12;
        ItemRules setC = new ItemRules(415, 4, 1, 1, R.drawable.ic_set_c, "onClickSetMode", true, true);
        setC.marker = 13;
        ItemRules setL0 = new ItemRules(420, 4, 1, 1, R.drawable.ic_set_l0, "onClickSetMode", true, true);
        setL0.marker = 8;
        ItemRules setL1 = new ItemRules(425, 4, 1, 1, R.drawable.ic_set_l1, "onClickSetMode", true, true);
        setL1.marker = 9;
        ItemRules setL2 = new ItemRules(430, 4, 1, 1, R.drawable.ic_set_l2, "onClickSetMode", true, true);
        setL2.marker = 10;
        ItemRules setDot = new ItemRules(435, 4, 1, 1, R.drawable.ic_set_dot, "onClickSetMode", true, true);
        setDot.marker = 3;
        ItemRules setSlash = new ItemRules(440, 4, 1, 1, R.drawable.ic_set_slash, "onClickSetMode", true, true);
        setSlash.marker = 7;
        ItemRules setArrowL = new ItemRules(445, 4, 1, 1, R.drawable.ic_set_arrow_l, "onClickSetMode", true, true);
        setArrowL.marker = 15;
        ItemRules setArrowR = new ItemRules(450, 4, 1, 1, R.drawable.ic_set_arrow_r, "onClickSetMode", true, true);
        setArrowR.marker = 14;
        ItemRules setArrowU = new ItemRules(455, 4, 1, 1, R.drawable.ic_set_arrow_u, "onClickSetMode", true, true);
        setArrowU.marker = 17;
        ItemRules setArrowD = new ItemRules(460, 4, 1, 1, R.drawable.ic_set_arrow_d, "onClickSetMode", true, true);
        setArrowD.marker = 16;
        PairList blocksBar = new PairList(4, 7, new ItemRules[] {
            setA,
            setB,
            setC,
            setL0,
            setL1,
            setL2,
            setDot,
            setSlash,
            setArrowL,
            setArrowR,
            setArrowU,
            setArrowD,
        });

        // All draw-tool entries name onClickDrawToolItem, as does move in fileBar with marker 0.
        // Together they use markers 0 to 7 once each: eyedropper has 7 yet is listed before ruler
        // (5) and selRect (6). selRect alone passes 2 as the third argument.
        ItemRules lineStraight = new ItemRules(605, 6, 3, 1, R.drawable.ic_line_straight, "onClickDrawToolItem", true, true);
        lineStraight.marker = 1;
        ItemRules lineFree = new ItemRules(610, 6, 3, 1, R.drawable.ic_line_free, "onClickDrawToolItem", true, true);
        lineFree.marker = 2;
        ItemRules lineRect = new ItemRules(615, 6, 3, 1, R.drawable.ic_line_rect, "onClickDrawToolItem", true, true);
        lineRect.marker = 3;
        ItemRules paintBucket = new ItemRules(620, 6, 3, 1, R.drawable.ic_paint_bucket, "onClickDrawToolItem", true, true);
        paintBucket.marker = 4;
        ItemRules eyedropper = new ItemRules(625, 6, 3, 1, R.drawable.ic_eyedropper, "onClickDrawToolItem", true, true);
        eyedropper.marker = 7;
        ItemRules ruler = new ItemRules(630, 6, 3, 1, R.drawable.ic_ruler, "onClickDrawToolItem", true, true);
        ruler.marker = 5;
        ItemRules selRect = new ItemRules(635, 6, 2, 1, R.drawable.ic_sel_rect, "onClickDrawToolItem", true, true);
        selRect.marker = 6;
        PairList drawToolBar = new PairList(6, 7, new ItemRules[] {
            lineStraight,
            lineFree,
            lineRect,
            paintBucket,
            eyedropper,
            ruler,
            selRect,
        });

        // toolsHeader and the single trash entry pass 4 as the fourth argument with a null
        // handler, where spacers pass 3. toolsPrint, toolsCustomize and toolsDelete have a
        // drawable but a null handler, and they are the only items here that pass 4 as the third
        // argument.
        ItemRules toolsHeader = new ItemRules(800, 8, 3, 4, R.drawable.ic_tools, null, false, false);
        ItemRules toolsLock = new ItemRules(805, 8, 3, 1, R.drawable.ic_lock, "onClickToolsLock", false, false);
        toolsLock.demo = true;
        ItemRules toolsUnlock = new ItemRules(810, 8, 3, 1, R.drawable.ic_unlock, "onClickToolsUnlock", false, false);
        toolsUnlock.demo = true;
        ItemRules toolsDiscard = new ItemRules(815, 8, 3, 1, R.drawable.ic_discard_unlocked, "onClickToolsDiscard", false, false);
        toolsDiscard.demo = true;
        ItemRules toolsFillTrivial = new ItemRules(820, 8, 1, 1, R.drawable.ic_solve_coloring, "onClickToolsFillTrivial", false, false);
        ItemRules toolsCheckCorrect = new ItemRules(825, 8, 1, 1, R.drawable.ic_half_lamp, "onClickToolsCheckCorrect", false, false);
        toolsCheckCorrect.demo = true;
        ItemRules toolsViewAnswer = new ItemRules(830, 8, 3, 1, R.drawable.ic_eye, "onClickToolsViewAnswer", false, false);
        toolsViewAnswer.demo = true;
        ItemRules toolsRotate = new ItemRules(835, 8, 1, 1, R.drawable.ic_rotate, "onClickToolsRotate", false, false);
        toolsRotate.demo = true;
        ItemRules toolsPrint = new ItemRules(840, 8, 4, 1, R.drawable.ic_print, null, false, false);
        ItemRules toolsInvert = new ItemRules(845, 8, 2, 1, R.drawable.ying_yang, "onClickToolsInvert", false, false);
        toolsInvert.demo = true;
        ItemRules toolsLayBack = new ItemRules(850, 8, 2, 1, R.drawable.ic_lay_back, "onClickToolsLayBack", false, false);
        toolsLayBack.demo = true;
        ItemRules toolsCustomize = new ItemRules(855, 8, 4, 1, R.drawable.ic_customize_tb, null, false, false);
        ItemRules toolsDelete = new ItemRules(860, 8, 4, 1, R.drawable.ic_delete, null, false, false);
        PairList toolsBar = new PairList(8, 7, new ItemRules[] {
            toolsHeader,
            toolsLock,
            toolsUnlock,
            toolsDiscard,

            toolsFillTrivial,
            toolsCheckCorrect,
            toolsViewAnswer,
            toolsRotate,
            toolsPrint,
            toolsInvert,
            toolsLayBack,
            toolsCustomize,
            toolsDelete,
        });

        // The trash bar holds one item, built inline because nothing else refers to it.
        PairList trashBar = new PairList(9, 7, new ItemRules[] {
            new ItemRules(900, 9, 3, 4, R.drawable.ic_trash_off, null, false, false),
        });

        // Seven groups in a fixed order. Their first arguments are 1, 2, 3, 4, 6, 8 and 9, so no
        // PairList here uses 5 or 7. Each group passes 7 as its second argument.
        toolbarGroups = new PairList[] {
            fileBar,
            viewBar,
            markingBar,
            blocksBar,
            drawToolBar,
            toolsBar,
            trashBar,
        };
    }

    /**
     * The only instance field. Nothing in this class assigns it, so it reads 0.0f until other code
     * sets it.
     */
    public float sideMargin;

    /**
     * Parallel to backgroundScales: entry i of one belongs with entry i of the other, so both
     * arrays need the same length (nine) and the same order. For example, wood.jpg at index 8
     * pairs with 1.75f.
     */
    public static final String[] backgroundFiles = {
        "sakura.jpg",
        "linen.jpg",
        "origami4.jpg",
        "origami5.jpg",
        "origami2.jpg",
        "origami1.jpg",
        "blossoms.jpg",
        "sakura_black.jpg",
        "wood.jpg",
    };

    /**
     * Only origami4, origami5, blossoms and wood differ from 1.0f, using 1.4f, 1.2f, 1.4f and
     * 1.75f. The arrays are not checked against each other, so a missing entry would misalign
     * every later file.
     */
    public static final float[] backgroundScales = {
        1.0f,
        1.0f,
        1.4f,
        1.2f,
        1.0f,
        1.0f,
        1.4f,
        1.0f,
        1.75f,
    };

    /**
     * Holds each index from 0 to 8 exactly once, one per backgroundFiles entry. It differs from
     * identity only at its last two positions, where it lists 8 (wood.jpg) before 7
     * (sakura_black.jpg). A new background needs its index added here as well.
     */
    public static final int[] backgroundOrder = {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        8,
        7,
    };

    /**
     * Coloring blocks in drawable form.
     */
    public static final int[] blockDrawableIds = {
        R.drawable.block0,
        R.drawable.block1,
        R.drawable.block2,
        R.drawable.block3,
        R.drawable.block4,
        R.drawable.block5,
        R.drawable.block6,
        R.drawable.block7,
        R.drawable.block8,
        R.drawable.block9,
    };

    /**
     * Parallel to blockDrawableIds, with ten entries. Only indices 0, 1, 6, 7 and 8 are true.
     * loadBlockBitmap never reads this array, so it will still decode a disabled block such as
     * index 2.
     */
    public static final boolean[] blockEnabled = {
        true, // 0
        true, // 1

        false, // 2
        false, // 3
        false, // 4
        false, // 5

        true, // 6
        true, // 7
        true, // 8
        false, // 9

    };

    /**
     * Filled by the second static block. Entry positions matter, because the nextEffect values set
     * below are numbers that match positions in this array.
     */
    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------
    /**
     * Its length sizes particleLists further down, giving one list slot per particle type.
     */
    public static final SpriteSpec[] PARTICLE_TYPES;

    static {
        // hole, ripA and ripB pass 0 as the first argument; every later spec passes 1. The hole
        // and rip specs all pass true as the fifth argument, while every other spec passes false.
        SpriteSpec hole = new SpriteSpec(0, R.drawable.cartoon_hole,
                1.0f,
                0.6f,
                1.0f,
                true,
                6.0f,
                6.0f,
                40.0f,
                6.0f,
                0.0f,
                1200,
                255,
                false,
                0.0f,
                0.0f,
                0.0f
        );
        // Each nextEffect value equals the array position of a later entry. Here 3 is debrisLarge;
        // elsewhere 4 is debrisSmall, 8 and 9 are cloudSmall and cloudLarge, 11 is ramDebris, 12
        // is ramDust, 14 is firework and 15 is fireworkDust. Inserting or reordering entries in
        // PARTICLE_TYPES shifts what these numbers land on.
        hole.next = 3;

        // ripA and ripB share the drawable and every argument except the sixth and seventh, which
        // are swapped (2.0f, 0.0f against 0.0f, 2.0f). ripA also sets horizontal to true where
        // ripB sets it false, and both hand off to position 4.
        SpriteSpec ripA = new SpriteSpec(0, R.drawable.cartoon_rip,
                1.0f,
                0.7f,
                1.0f,
                true,
                2.0f,
                0.0f,
                9.0f,
                5.0f,
                2.0f,
                1200,
                255,
                false,
                0.0f,
                0.0f,
                0.0f
        );
        ripA.rightAngles = true;
        ripA.horizontal = true;
        ripA.rotating = true;
        ripA.next = 4;

        SpriteSpec ripB = new SpriteSpec(0, R.drawable.cartoon_rip,
                1.0f,
                0.7f,
                1.0f,
                true,
                0.0f,
                2.0f,
                9.0f,
                5.0f,
                2.0f,
                1200,
                255,
                false,
                0.0f,
                0.0f,
                0.0f
        );
        ripB.rightAngles = true;
        ripB.horizontal = false;
        ripB.rotating = true;
        ripB.next = 4;

        // debrisLarge and debrisSmall share a drawable. They differ in the first and second
        // arguments (7.0f and 1.0f against 1.0f and 0.8f), the sixth and seventh (30.0f against
        // 5.0f), and the last group (300.0f and 800.0f against 150.0f and 600.0f).
        SpriteSpec debrisLarge = new SpriteSpec(1, R.drawable.cartoon_debris,
                7.0f,
                1.0f,
                2.0f,
                false,
                30.0f,
                30.0f,
                14.0f,
                12.0f,
                0.2f,
                1200,
                255,
                true,
                300.0f,
                0.8f,
                800.0f
        );
        debrisLarge.rotating = true;

        SpriteSpec debrisSmall = new SpriteSpec(1, R.drawable.cartoon_debris,
                1.0f,
                0.8f,
                2.0f,
                false,
                5.0f,
                5.0f,
                14.0f,
                12.0f,
                0.2f,
                1200,
                255,
                true,
                150.0f,
                0.8f,
                600.0f
        );
        debrisSmall.rotating = true;

        SpriteSpec cloth = new SpriteSpec(1, R.drawable.cartoon_cloth,
                3.0f,
                1.0f,
                2.0f,
                false,
                10.0f,
                10.0f,
                20.0f,
                10.0f,
                0.2f,
                1200,
                255,
                true,
                150.0f,
                0.8f,
                800.0f
        );
        cloth.rotating = true;

        // spikeSmall and spikeLarge scale by 1.5 in their sixth and seventh arguments (56.0f
        // against 84.0f). cloudSmall and cloudLarge use the same 56 and 84 pair, with 64.0f
        // against 96.0f further on. Each small/large pair hands off to its matching cloud size, at
        // position 8 or 9.
        SpriteSpec spikeSmall = new SpriteSpec(1, R.drawable.cartoon_spike,
                30.0f,
                0.5f,
                2.5f,
                false,
                56.0f,
                56.0f,
                24.0f,
                8.0f,
                0.5f,
                1000,
                255,
                false,
                176.0f,
                0.4f,
                0.0f
        );
        spikeSmall.radial = true;
        spikeSmall.next = 8;

        SpriteSpec spikeLarge = new SpriteSpec(1, R.drawable.cartoon_spike,
                35.0f,
                0.5f,
                2.5f,
                false,
                84.0f,
                84.0f,
                30.0f,
                10.0f,
                0.5f,
                1000,
                255,
                false,
                220.0f,
                0.4f,
                0.0f
        );
        spikeLarge.radial = true;
        spikeLarge.next = 9;

        SpriteSpec cloudSmall = new SpriteSpec(1, R.drawable.cartoon_cloud,
                40.0f,
                0.8f,
                1.5f,
                false,
                56.0f,
                56.0f,
                8.0f,
                2.0f,
                3.5f,
                600,
                255,
                true,
                64.0f,
                0.8f,
                0.0f
        );

        SpriteSpec cloudLarge = new SpriteSpec(1, R.drawable.cartoon_cloud,
                40.0f,
                0.8f,
                1.5f,
                false,
                84.0f,
                84.0f,
                12.0f,
                3.0f,
                3.5f,
                600,
                255,
                true,
                96.0f,
                0.8f,
                0.0f
        );

        // ramCloudA and ramCloudB are built from identical arguments and flags. They differ only
        // in nextEffect: 11 leads on to ramDebris and then ramDust, while 14 leads to firework and
        // then fireworkDust.
        SpriteSpec ramCloudA = new SpriteSpec(1, R.drawable.part_ram_cloud,
                10.0f,
                0.8f,
                1.0f,
                false,
                0.25f,
                0.25f,
                125.0f,
                20.0f,
                0.6f,
                80,
                50,
                false,
                300.0f,
                0.0f,
                500.0f
        );
        ramCloudA.fading = true;
        ramCloudA.radial = true;
        ramCloudA.growing = true;
        ramCloudA.next = 11;

        // ramDebris and ramDust pass the same arguments apart from the drawable, the eighth
        // argument (35.0f against 46.0f) and the last one (1000.0f against 1200.0f). Only
        // ramDebris chains onward.
        SpriteSpec ramDebris = new SpriteSpec(1, R.drawable.cartoon_debris,
                30.0f,
                1.4f,
                1.0f,
                false,
                0.5f,
                0.5f,
                35.0f,
                5.0f,
                0.0f,
                250,
                250,
                false,
                0.0f,
                0.0f,
                1000.0f
        );
        ramDebris.fading = true;
        ramDebris.next = 12;

        SpriteSpec ramDust = new SpriteSpec(1, R.drawable.part_ram_dust_pt,
                30.0f,
                1.4f,
                1.0f,
                false,
                0.5f,
                0.5f,
                46.0f,
                5.0f,
                0.0f,
                250,
                250,
                false,
                0.0f,
                0.0f,
                1200.0f
        );
        ramDust.fading = true;

        SpriteSpec ramCloudB = new SpriteSpec(1, R.drawable.part_ram_cloud,
                10.0f,
                0.8f,
                1.0f,
                false,
                0.25f,
                0.25f,
                125.0f,
                20.0f,
                0.6f,
                80,
                50,
                false,
                300.0f,
                0.0f,
                500.0f
        );
        ramCloudB.fading = true;
        ramCloudB.radial = true;
        ramCloudB.growing = true;
        ramCloudB.next = 14;

        // Set to fade and spread radially, firework hands off to position 15, fireworkDust, which
        // ends the chain.
        SpriteSpec firework = new SpriteSpec(1, R.drawable.part_firework_b,
                50.0f,
                1.1f,
                1.0f,
                false,
                0.1f,
                0.1f,
                35.0f,
                5.0f,
                0.0f,
                250,
                250,
                false,
                500.0f,
                0.8f,
                1500.0f
        );
        firework.fading = true;
        firework.radial = true;
        firework.next = 15;

        // Same arguments as ramDust except the thirteenth and fourteenth (500.0f and 0.8f where
        // ramDust has 0.0f and 0.0f). It sets no nextEffect.
        SpriteSpec fireworkDust = new SpriteSpec(1, R.drawable.part_ram_dust_pt,
                30.0f,
                1.4f,
                1.0f,
                false,
                0.5f,
                0.5f,
                46.0f,
                5.0f,
                0.0f,
                250,
                250,
                false,
                500.0f,
                0.8f,
                1200.0f
        );
        fireworkDust.fading = true;

        // List order defines the positions that the nextEffect values refer to: hole 0, ripA 1,
        // ripB 2, debrisLarge 3, debrisSmall 4, cloth 5, spikeSmall 6, spikeLarge 7, cloudSmall 8,
        // cloudLarge 9, ramCloudA 10, ramDebris 11, ramDust 12, ramCloudB 13, firework 14,
        // fireworkDust 15.
        PARTICLE_TYPES = new SpriteSpec[] {
            hole,
            ripA,
            ripB,
            debrisLarge,
            debrisSmall,
            cloth,
            spikeSmall,
            spikeLarge,
            cloudSmall,
            cloudLarge,
            ramCloudA,
            ramDebris,
            ramDust,
            ramCloudB,
            firework,
            fireworkDust,
        };
    }

    /**
     * Maps a block index to its drawable in blockDrawableIds and decodes a new Bitmap on every
     * call, with nothing cached. Any index outside 0 to 9 is treated as 0: both -1 and 10 decode
     * block0, and 9 decodes block9.
     */
    public static Bitmap loadBlockBitmap(Context context, int index) {
        int[] ids = blockDrawableIds;
        // Out-of-range indices fall back to the first block
        int resId = ids[index < 0 || index >= ids.length ? 0 : index];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling, so the Bitmap keeps the pixel size of the resource as chosen
        // for the device, rather than being resized to the display density.
        options.inScaled = false;
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, and that
        // null is passed straight to the caller.
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /*
     * Builds five scripted tutorials as ordered arrays of GameState steps and returns the one asked
     * for by key. getTutorial fills a TreeMap with the keys "tutorial/tut1" through "tutorial/tut5".
     * Each key maps to a HintStrategy made from an int and its step array, and the method then does a
     * single lookup. Most steps are GameState objects with a numeric first argument, an optional
     * string resource, two ints and optional CellBounds regions, with CellMark entries mixed in. Array
     * order is script order, and nothing is cached or shared between calls.
     */
    /**
     * Activity subclass that holds an instance flag next to a static tutorial factory; getTutorial can
     * be called without any GA instance.
     */

	/**
	 * Public and never initialized here, so it reads false until some code assigns it; the static
	 * getTutorial method never touches it.
	 */
	public boolean boardReady;

	// Builds the step scripts of all tutorials and returns the one stored under the given key.
	public static HintStrategy getTutorial(String tutor) {
		// Every call creates a new map and new step arrays, so each caller gets its own
		// HintStrategy and GameState objects. All five tutorials are built even though only one is
		// returned. TreeMap keeps keys in natural string order and compares them instead of
		// hashing them, which decides how the final get treats a null key.
		final Map<String,HintStrategy> tutorials = new TreeMap<String,HintStrategy>();

		final GameState[] tut1GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x64),
				/* 01 */ new GameState(0, R.string.tutor_0001),
				/* 02 */ new GameState(0, R.string.tutor_0002),
				/* 03 */ new GameState(0, R.string.tutor_0003),
				/* 04 */ new CellMark( -1, 6),
				/* 05 */ new GameState(2, R.string.tutor_0004, 1025, 1, new CellBounds[] { new CellBounds( 0,6,5,1) }),
				/* 06 */ new GameState(45, 0, 0, 0x82),
				/* 07 */ new CellMark( -1,7),
				/* 08 */ new GameState(2, R.string.tutor_0005, 1, 1, new CellBounds[] { new CellBounds( 0,7,5,1) }),
				/* 09 */ new CellMark( -1,1),
				/* 10 */ new GameState(0, R.string.tutor_0006),
				/* 11 */ new GameState(2, R.string.tutor_0007, 1024, 1, new CellBounds[] { new CellBounds(0,1,2,1), new CellBounds(3,1,2,1) }),
				/* 12 */ new CellMark( -1,3),
				/* 13 */ new GameState(2, R.string.tutor_0008, 0, 1, new CellBounds[] { new CellBounds(0,3,2,1), new CellBounds(3,3,2,1) }),
				/* 14 */ new CellMark( -1,2),
				/* 15 */ new GameState(2, R.string.tutor_0009, 1024, 1, new CellBounds[] { new CellBounds(0,2,1,1), new CellBounds(2,2,1,1), new CellBounds(4,2,1,1) }),
				/* 16 */ new CellMark( 0, -1),
				/* 17 */ new GameState(45, 0, 0, 0xa0),
				/* 18 */ new GameState(0, R.string.tutor_0010),
				/* 19 */ new GameState(0, R.string.tutor_0011, 0, 0, new CellBounds[] { new CellBounds( 0,1,1,3), new CellBounds( 0,6,1,2) }),
				/* 20 */ new CellMark( 1, -1),
				/* 21 */ new GameState(2, R.string.tutor_0012, 1024, 1, new CellBounds[] { new CellBounds( 1,0,1,2), new CellBounds( 1,3,1,2), new CellBounds( 1,6,1,3) }),
				/* 22 */ new CellMark( 3, -1),
				/* 23 */ new GameState(2, R.string.tutor_0013, 0, 1, new CellBounds[] { new CellBounds( 3,0,1,2), new CellBounds( 3,3,1,2), new CellBounds( 3,6,1,3) }),
				/* 24 */ new CellMark( 2, -1),
				/* 25 */ new GameState(2, R.string.tutor_0014, 1024, 1, new CellBounds[] { new CellBounds( 2,0,1,1), new CellBounds( 2,2,1,1), new CellBounds( 2,4,1,5) }),
				/* 26 */ new GameState(45, 0, 0, 0xc7),
				/* 27 */ new GameState(1, R.string.tutor_0015)
		};
		// Registers the script under its exact lookup key. The first constructor argument is 0x1d
		// here and again for tut4, so it is not a unique id. Map.put overwrites, so a repeated key
		// would replace the earlier tutorial without any error.
		tutorials.put("tutorial/tut1", new HintStrategy(0x1d, tut1GameStates));

		// Second tutorial, 65 entries (00–64), the longest script. Several first-argument-41 steps
		// come in mirrored CellBounds pairs: (2,0,0,7) at 05 is followed by (2,7,0,-7) at 07,
		// which starts where the first ends and flips the sign of the last value. CellMark(-1,-1),
		// with both values -1, appears at 11 and 62. The string resource tutor_0038 is used at
		// both 38 and 41. Its 45 entries run from 0xc8 (200) to 0x12b (299), picking up right
		// after tut1's 199.
		final GameState[] tut2GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0xc8),
				/* 01 */ new GameState(0, R.string.tutor_0016),
				/* 02 */ new GameState(0, R.string.tutor_0017, 1024, 0),
				/* 03 */ new CellMark( 2, -1),
				/* 04 */ new GameState(0, R.string.tutor_0018),
				/* 05 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 2,0,0,7) }),
				/* 06 */ new GameState(0, R.string.tutor_0019),
				/* 07 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 2,7,0,-7) }),
				/* 08 */ new GameState(0, R.string.tutor_0020),
				/* 09 */ new GameState(2, R.string.tutor_0021, 1025, 1, new CellBounds[] { new CellBounds( 2,1,1,6) }),
				/* 10 */ new GameState(41, 0, 0, 0),
				/* 11 */ new CellMark( -1, -1),
				/* 12 */ new GameState(0, R.string.tutor_0022, 2048, 0),
				/* 13 */ new GameState(0, R.string.tutor_0023),
				/* 14 */ new GameState(0, R.string.tutor_0024),
				/* 15 */ new CellMark( -1, 3),
				/* 16 */ new GameState(0, R.string.tutor_0025),
				/* 17 */ new GameState(2, R.string.tutor_0026, 1024, 0, new CellBounds[] { new CellBounds( 1,3,1,1), new CellBounds( 3,3,1,1) }),
				/* 18 */ new CellMark( -1, 4),
				/* 19 */ new GameState(2, R.string.tutor_0027, 0, 0, new CellBounds[] { new CellBounds( 1,4,1,1), new CellBounds( 3,4,1,1) }),
				/* 20 */ new CellMark( -1, 6),
				/* 21 */ new GameState(2, R.string.tutor_0028, 1024, 0, new CellBounds[] { new CellBounds( 1,6,1,1), new CellBounds( 3,6,1,1) }),
				/* 22 */ new GameState(45, 0, 0, 0xe6),
				/* 23 */ new CellMark( 3, -1),
				/* 24 */ new GameState(0, R.string.tutor_0029),
				/* 25 */ new GameState(2, R.string.tutor_0030, 1024, 0, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,5,1,1), new CellBounds( 3,7,1,1) }),
				/* 26 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 3,0,0,2), new CellBounds( 3,2,0,-2) }),
				/* 27 */ new GameState(2, R.string.tutor_0031, 1024, 1, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,1,1,1) }),
				/* 28 */ new GameState(41, 0, 0, 0),
				/* 29 */ new CellMark( -1, 1),
				/* 30 */ new GameState(0, R.string.tutor_0032, 0, 0, new CellBounds[] { new CellBounds(-1,1,0,0) }),
				/* 31 */ new GameState(0, R.string.tutor_0033, 0, 0, new CellBounds[] { new CellBounds(-1,1,0,0) }),
				/* 32 */ new GameState(2, R.string.tutor_0034, 1024, 0, new CellBounds[] { new CellBounds( 0,1,2,1), new CellBounds( 4,1,1,1) }),
				/* 33 */ new CellMark( -1, 5),
				/* 34 */ new GameState(2, R.string.tutor_0035, 1024, 1, new CellBounds[] { new CellBounds(-1,5,0,0), new CellBounds( 0,5,3,1) }),
				/* 35 */ new GameState(2, R.string.tutor_0036, 0, 0, new CellBounds[] { new CellBounds( 4,5,1,1) }),
				/* 36 */ new CellMark( 4, -1),
				/* 37 */ new GameState(2, R.string.tutor_0037, 1024, 1, new CellBounds[] { new CellBounds( 4,-1,0,0), new CellBounds( 4,2,1,3) }),
				/* 38 */ new GameState(2, R.string.tutor_0038, 0, 0, new CellBounds[] { new CellBounds( 4,0,1,1), new CellBounds( 4,6,1,2) }),
				/* 39 */ new CellMark( -1, 2),
				/* 40 */ new GameState(2, R.string.tutor_0039, 1024, 1, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 2,2,3,1) }),
				/* 41 */ new GameState(2, R.string.tutor_0038, 0, 0, new CellBounds[] { new CellBounds( 0,2,2,1) }),
				/* 42 */ new GameState(45, 0, 0, 0x104),
				/* 43 */ new GameState(0, R.string.tutor_0040),
				/* 44 */ new CellMark( -1, 6),
				/* 45 */ new GameState(2, R.string.tutor_0041, 1024, 1, new CellBounds[] { new CellBounds(-2,6,0,0), new CellBounds( 0,6,1,1) }),
				/* 46 */ new CellMark( -1, 7),
				/* 47 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,7,2,0), new CellBounds( 2,7,-2,0) }),
				/* 48 */ new GameState(2, R.string.tutor_0042, 1024, 1, new CellBounds[] { new CellBounds(-1,7,0,0), new CellBounds( 1,7,1,1) }),
				/* 49 */ new GameState(41, 0, 0, 0),
				/* 50 */ new CellMark( 1, -1),
				/* 51 */ new GameState(2, R.string.tutor_0043, 0, 0, new CellBounds[] { new CellBounds( 1,0,1,1) }),
				/* 52 */ new CellMark( 3, -1),
				/* 53 */ new GameState(2, R.string.tutor_0044, 0, 0, new CellBounds[] { new CellBounds( 3,0,1,1) }),
				/* 54 */ new CellMark( 0, -1),
				/* 55 */ new GameState(2, R.string.tutor_0045, 0, 0, new CellBounds[] { new CellBounds( 0,0,1,1) }),
				/* 56 */ new CellMark( -1, 0),
				/* 57 */ new GameState(2, R.string.tutor_0046, 1024, 1, new CellBounds[] { new CellBounds(-1,0,0,0), new CellBounds( 2,0,1,1) }),
				/* 58 */ new CellMark( 2, -1),
				/* 59 */ new GameState(2, R.string.tutor_0047, 0, 0, new CellBounds[] { new CellBounds( 2,7,1,1) }),
				/* 60 */ new CellMark( -1, 7),
				/* 61 */ new GameState(2, R.string.tutor_0048, 1024, 1, new CellBounds[] { new CellBounds(-1,7,0,0), new CellBounds( 0,7,2,1) }),
				/* 62 */ new CellMark( -1, -1),
				/* 63 */ new GameState(45, 0, 0, 0x12b),
				/* 64 */ new GameState(1, R.string.tutor_0049),
		};
		// Stored under "tutorial/tut2" with 0x13 as the first HintStrategy argument.
		tutorials.put("tutorial/tut2", new HintStrategy(0x13, tut2GameStates));

		// Third tutorial, 44 entries (00–43). Unlike the others, it begins with four
		// first-argument-42 steps before any text, each listing one-cell CellBounds. Their first
		// values reach 9, as in (9,2,1,1) at 01, beyond the 0 to 4 range used in tut1 and tut2.
		// First-argument-41 steps here also use negative third values, for example (9,0,-3,0) and
		// (5,0,-4,0) at 11 after positive ones at 09. Its 45 entries run from 0x12c (300) to 0x18f
		// (399).
		final GameState[] tut3GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x12c),
				/* 01 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 2,2,1,1), new CellBounds( 9,2,1,1) }),
				/* 02 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 1,4,1,1), new CellBounds( 6,4,1,1) }),
				/* 03 */ new GameState(42, 0, 0, 0, new CellBounds[] { new CellBounds( 4,6,1,1), new CellBounds( 6,6,1,1) }),
				/* 04 */ new GameState(42, 0, 0, 1, new CellBounds[] { new CellBounds( 1,8,1,1), new CellBounds( 3,8,1,1), new CellBounds( 6,8,1,1), new CellBounds( 8,8,1,1) }),
				/* 05 */ new GameState(0, R.string.tutor_0050),
				/* 06 */ new CellMark( -1, 0),
				/* 07 */ new GameState(0, R.string.tutor_0051),
				/* 08 */ new GameState(0, R.string.tutor_0052),
				/* 09 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,0,4,0), new CellBounds( 5,0,3,0) }),
				/* 10 */ new GameState(0, R.string.tutor_0053),
				/* 11 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 9,0,-3,0), new CellBounds( 5,0,-4,0) }),
				/* 12 */ new GameState(0, R.string.tutor_0054),
				/* 13 */ new GameState(0, R.string.tutor_0055),
				/* 14 */ new GameState(2, R.string.tutor_0056, 1024, 1, new CellBounds[] { new CellBounds(-2,0,0,0), new CellBounds(-1,0,0,0), new CellBounds( 2,0,2,1), new CellBounds( 7,0,1,1) }),
				/* 15 */ new GameState(0, R.string.tutor_0057, 0, 0, new CellBounds[] { new CellBounds( 5,0,1,1) }),
				/* 16 */ new CellMark( -1, 2),
				/* 17 */ new GameState(45, 0, 0, 0x14a),
				/* 18 */ new GameState(0, R.string.tutor_0058),
				/* 19 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 8,2,-1,0) }),
				/* 20 */ new GameState(2, R.string.tutor_0059, 1024, 1, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 8,2,2,1) }),
				/* 21 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 3,2,4,0), new CellBounds( 4,2,-2,0), new CellBounds( 1,2,-2,0) }),
				/* 22 */ new GameState(2, R.string.tutor_0060, 1024, 1, new CellBounds[] { new CellBounds(-2,2,0,0), new CellBounds( 2,2,3,1) }),
				/* 23 */ new CellMark( -1, 4),
				/* 24 */ new GameState(0, R.string.tutor_0061),
				/* 25 */ new GameState(2, R.string.tutor_0062, 1024, 0, new CellBounds[] { new CellBounds(-2,4,0,0), new CellBounds( 0,4,1,1), new CellBounds( 2,4,1,1) }),
				/* 26 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 7,4,2,0), new CellBounds( 5,4,-2,0) }),
				/* 27 */ new GameState(0, R.string.tutor_0063, 0, 0, new CellBounds[] { new CellBounds(-1,4,0,0), new CellBounds( 6,4,1,1) }),
				/* 28 */ new GameState(2, R.string.tutor_0064, 1024, 0, new CellBounds[] { new CellBounds( 3,4,1,1), new CellBounds( 9,4,1,1) }),
				/* 29 */ new CellMark( -1, 6),
				/* 30 */ new GameState(45, 0, 0, 0x168),
				/* 31 */ new GameState(0, R.string.tutor_0065),
				/* 32 */ new GameState(2, R.string.tutor_0066, 1024, 0, new CellBounds[] { new CellBounds( 5,6,1,1) }),
				/* 33 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 0,6,3,0), new CellBounds( 3,6,-3,0) }),
				/* 34 */ new GameState(2, R.string.tutor_0067, 1024, 1, new CellBounds[] { new CellBounds(-2,6,0,0), new CellBounds( 1,6,2,1) }),
				/* 35 */ new GameState(41, 0, 0, 0, new CellBounds[] { new CellBounds( 7,6,2,0), new CellBounds( 9,6,-2,0) }),
				/* 36 */ new GameState(2, R.string.tutor_0068, 0, 1, new CellBounds[] { new CellBounds(-1,6,0,0), new CellBounds( 8,6,1,1) }),
				/* 37 */ new CellMark( -1, 8),
				/* 38 */ new GameState(0, R.string.tutor_0069),
				/* 39 */ new GameState(0, R.string.tutor_0070, 0, 0, new CellBounds[] { new CellBounds( 1,8,3,1) }),
				/* 40 */ new GameState(2, R.string.tutor_0071, 1024, 1, new CellBounds[] { new CellBounds(-3,8,0,0), new CellBounds( 2,8,1,1) }),
				/* 41 */ new GameState(2, R.string.tutor_0072, 1024, 0, new CellBounds[] { new CellBounds(-2,8,0,0), new CellBounds(-1,8,0,0), new CellBounds( 7,8,1,1) }),
				/* 42 */ new GameState(45, 0, 0, 0x18f),
				/* 43 */ new GameState(1, R.string.tutor_0073),
		};
		// Stored under "tutorial/tut3" with 0x7d as the first HintStrategy argument.
		tutorials.put("tutorial/tut3", new HintStrategy(0x7d, tut3GameStates));

		// Fourth tutorial, 55 entries (00–54). It is the only script with CellMark entries where
		// both values are non-negative, such as (4,2) at 09 and (0,8), (1,8), (5,8) at 20–24, next
		// to the -1 forms used elsewhere. The fourth GameState argument of its first-argument-2
		// steps also takes the values 2 and 3, not only 0 and 1 as in the earlier scripts. The
		// resource tutor_0092 is reused at 31 and 37. Its 45 entries run from 0x190 (400) to 0x1f3
		// (499).
		final GameState[] tut4GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x190),
				/* 01 */ new GameState(0, R.string.tutor_0074),
				/* 02 */ new GameState(0, R.string.tutor_0075),
				/* 03 */ new GameState(0, R.string.tutor_0076),
				/* 04 */ new CellMark( 3, -1),
				/* 05 */ new GameState(2, R.string.tutor_0077, 1025, 3, new CellBounds[] { new CellBounds( 3,0,1,7), new CellBounds( 3,-2,0,0) }),
				/* 06 */ new GameState(2, R.string.tutor_0078, 0, 2, new CellBounds[] { new CellBounds( 3,-1,0,0), new CellBounds( 3,7,1,2) }),
				/* 07 */ new CellMark( -1, -1),
				/* 08 */ new GameState(0, R.string.tutor_0079),
				/* 09 */ new CellMark( 4, 2),
				/* 10 */ new GameState(0, R.string.tutor_0080, 0, 0, new CellBounds[] { new CellBounds(-3,2,0,0), new CellBounds( 4,-3,0,0) }),
				/* 11 */ new GameState(2, R.string.tutor_0081, 1024, 1, new CellBounds[] { new CellBounds(-3,2,0,0), new CellBounds( 4,-3,0,0), new CellBounds( 4,2,1,1) }),
				/* 12 */ new CellMark( -1, 2),
				/* 13 */ new GameState(0, R.string.tutor_0082, 0, 0, new CellBounds[] { new CellBounds(-4,2,0,0), new CellBounds(-3,2,0,0), new CellBounds( 3,2,2,1) }),
				/* 14 */ new GameState(2, R.string.tutor_0083, 1024, 0, new CellBounds[] { new CellBounds( 0,2,3,1) }),
				/* 15 */ new GameState(2, R.string.tutor_0084, 1024, 3, new CellBounds[] { new CellBounds(-2,2,0,0), new CellBounds( 5,2,1,1) }),
				/* 16 */ new GameState(2, R.string.tutor_0085, 0, 2, new CellBounds[] { new CellBounds(-1,2,0,0), new CellBounds( 6,2,1,1) }),
				/* 17 */ new GameState(45, 0, 0, 0x1ae),
				/* 18 */ new CellMark( -1, 8),
				/* 19 */ new GameState(0, R.string.tutor_0086),
				/* 20 */ new CellMark( 0, 8),
				/* 21 */ new GameState(2, R.string.tutor_0087, 1024, 0, new CellBounds[] { new CellBounds( 0,8,1,1) }),
				/* 22 */ new CellMark( 1, 8),
				/* 23 */ new GameState(2, R.string.tutor_0088, 0, 0, new CellBounds[] { new CellBounds( 1,8,1,1) }),
				/* 24 */ new CellMark( 5, 8),
				/* 25 */ new GameState(2, R.string.tutor_0089, 0, 0, new CellBounds[] { new CellBounds( 5,8,1,1) }),
				/* 26 */ new CellMark( -1, 8),
				/* 27 */ new GameState(2, R.string.tutor_0090, 1024, 2, new CellBounds[] { new CellBounds(-1,8,0,0), new CellBounds( 2,8,3,1) }),
				/* 28 */ new CellMark( 6, -1),
				/* 29 */ new GameState(2, R.string.tutor_0091, 1024, 0, new CellBounds[] { new CellBounds( 6,0,1,2), new CellBounds( 6,3,1,6) }),
				/* 30 */ new CellMark( -1, 7),
				/* 31 */ new GameState(2, R.string.tutor_0092, 0, 0, new CellBounds[] { new CellBounds( 0,7,3,1), new CellBounds( 4,7,2,1) }),
				/* 32 */ new CellMark( -1, -1),
				/* 33 */ new GameState(2, R.string.tutor_0093, 1024, 3, new CellBounds[] { new CellBounds( 0,4,6,2) }),
				/* 34 */ new CellMark( 4, -1),
				/* 35 */ new GameState(2, R.string.tutor_0094, 1024, 3, new CellBounds[] { new CellBounds( 4,-4,0,0), new CellBounds( 4,-2,0,0), new CellBounds( 4,0,1,2), new CellBounds( 4,3,1,4) }),
				/* 36 */ new CellMark( -1, 0),
				/* 37 */ new GameState(2, R.string.tutor_0092, 0, 0, new CellBounds[] { new CellBounds( 0,0,3,1), new CellBounds( 5,0,1,1) }),
				/* 38 */ new GameState(45, 0, 0, 0x1cc),
				/* 39 */ new CellMark( 0, -1),
				/* 40 */ new GameState(2, R.string.tutor_0095, 0, 0, new CellBounds[] { new CellBounds( 0,1,1,1), new CellBounds( 0,3,1,1), new CellBounds( 0,6,1,1) }),
				/* 41 */ new CellMark( 2, -1),
				/* 42 */ new GameState(2, R.string.tutor_0096, 1024, 3, new CellBounds[] { new CellBounds( 2,-3,0,0), new CellBounds( 2,-2,0,0), new CellBounds( 2,1,1,1), new CellBounds( 2,3,1,4) }),
				/* 43 */ new CellMark( 1, -1),
				/* 44 */ new GameState(2, R.string.tutor_0097, 1024, 0, new CellBounds[] { new CellBounds( 1,1,1,1) }),
				/* 45 */ new CellMark( -1, 1),
				/* 46 */ new GameState(2, R.string.tutor_0098, 0, 3, new CellBounds[] { new CellBounds( 2,1,4,1) }),
				/* 47 */ new CellMark( 5, -1),
				/* 48 */ new GameState(2, R.string.tutor_0099, 0, 3, new CellBounds[] { new CellBounds( 5,1,1,5) }),
				/* 49 */ new GameState(2, R.string.tutor_0100, 0, 0, new CellBounds[] { new CellBounds( 5,6,1,1) }),
				/* 50 */ new GameState(0, R.string.tutor_0101, 130, 3),
				/* 51 */ new CellMark( -1, 6),
				/* 52 */ new GameState(2, R.string.tutor_0102, 1024, 3, new CellBounds[] { new CellBounds( 1,6,4,1) }),
				/* 53 */ new GameState(45, 0, 0, 0x1f3),
				/* 54 */ new GameState(1, R.string.tutor_0103),
		};
		// Stored under "tutorial/tut4", sharing 0x1d as the first argument with tut1.
		tutorials.put("tutorial/tut4", new HintStrategy(0x1d, tut4GameStates));

		// Fifth tutorial, 37 entries (00–36), with no CellMark steps at all. It uses first
		// arguments not seen in the other scripts (3 through 9, 43 and 44) and CellBounds with
		// much larger values, such as (38,35,5,1). It passes a drawable resource as the fourth
		// argument at 29 and uses a five-argument constructor taking a TipOption at 14, 16, 19 and
		// 23. Entries 21 and 22 pass -1 as the fourth argument. Its 45 entries run from 0x1f4
		// (500) to 0x257 (599), so across all five scripts these values climb by a hundred per
		// tutorial.
		final GameState[] tut5GameStates = new GameState[] {
				/* 00 */ new GameState(45, 0, 0, 0x1f4),
				/* 01 */ new GameState(0, R.string.tutor_0104),
				/* 02 */ new GameState(7, R.string.tutor_0105, 1024, 0),
				/* 03 */ new GameState(5, R.string.tutor_0106, 1024, 0),
				/* 04 */ new GameState(4, R.string.tutor_0107, 1025, 0, new CellBounds[] { new CellBounds(38,35,5,1) }),
				/* 05 */ new GameState(6, R.string.tutor_0108, 1024, 0),
				/* 06 */ new GameState(0, R.string.tutor_0109),
				/* 07 */ new GameState(9, R.string.tutor_0110),
				/* 08 */ new GameState(43, 0, 0, 0),
				/* 09 */ new GameState(45, 0, 0, 0x212),
				/* 10 */ new GameState(3, R.string.tutor_0111, 0, 0x82),
				/* 11 */ new GameState(3, R.string.tutor_0112, 0, 0x276),
				/* 12 */ new GameState(44, 0, 0, 0),
				/* 13 */ new GameState(42, 0, 0, 2, new CellBounds[] { new CellBounds( 37,33,7,1) }),
				/* 14 */ new GameState(0, R.string.tip_ruler, new TipOption(2), 0, 0),
				/* 15 */ new GameState(3, R.string.tutor_0113, 0, 0x131),
				/* 16 */ new GameState(0, R.string.tip_set_auto, new TipOption(2), 0, 0),
				/* 17 */ new GameState(3, R.string.tutor_0114, 64, 0x73),
				/* 18 */ new GameState(3, R.string.tutor_0115, 64, 0x1b8),
				/* 19 */ new GameState(3, R.string.tip_try_cursor, new TipOption(2), 0, 0xcd),
				/* 20 */ new GameState(44, 0, 0, 0),
				/* 21 */ new GameState(42, 0, 0, -1, new CellBounds[] { new CellBounds( 38,35,5,1) }),
				/* 22 */ new GameState(2, R.string.tutor_0116, 1024, -1, new CellBounds[] { new CellBounds( 38,35,5,1) }),
				/* 23 */ new GameState(8, R.string.double_tap_cursor_to_flip, new TipOption(2), 1024, 0),
				/* 24 */ new GameState(3, R.string.tutor_0117, 0, 0xcd),
				/* 25 */ new GameState(45, 0, 0, 0x230),
				/* 26 */ new GameState(3, R.string.tutor_0118, 1056, 0xe6),
				/* 27 */ new GameState(0, R.string.tutor_0119),
				/* 28 */ new GameState(0, R.string.tutor_0120),
				/* 29 */ new GameState(9, R.string.tutor_0121, 16, R.drawable.sl_medi_hard_legend),
				/* 30 */ new GameState(0, R.string.tutor_0122, 2048, 0),
				/* 31 */ new GameState(0, R.string.tutor_0123, 130, 1),
				/* 32 */ new GameState(3, R.string.tutor_0124, 136, 0x78),
				/* 33 */ new GameState(3, R.string.tutor_0125, 264, 0xeb),
				/* 34 */ new GameState(3, R.string.tutor_0126, 520, 0xf5),
				/* 35 */ new GameState(45, 0, 0, 0x257),
				/* 36 */ new GameState(1, R.string.tutor_0127),
		};
		// Stored under "tutorial/tut5" with 0x40; this is the last put, so the map holds exactly
		// five keys when the lookup runs.
		tutorials.put("tutorial/tut5", new HintStrategy(0x40, tut5GameStates));

		// Exact-match lookup. A key not among the five, such as "tutorial/tut6" or "tut1" without
		// its prefix, returns null, so callers get no strategy in that case. A null key makes
		// TreeMap throw NullPointerException under natural ordering, because it compares keys
		// rather than hashing them.
		return tutorials.get(tutor);
	}

    /*
     * Runs a grid puzzle screen whose lines carry clues made of colored blocks, each block holding a
     * color value and a maximum run length. fillAutoMarks scans every column and row against its clue
     * and paints the cells that a leftmost packing of the blocks forces. revealLine sets a whole line
     * to its solution with staggered particles, and both methods push changed cells to the shared
     * BoardAnimator. State lives in public fields, chiefly grid, board, the two colorLayers and
     * counters such as changeCount and boardSize. loadState restores that state from a binary stream
     * and must run after grid has its final size and colors, since it rejects saves that don't match
     * them. The rest drives the UI: the palette color picker, the mini status bar with its time and
     * battery receivers, showing and hiding the toolbars, and the progress text.
     */
    /**
     * Most fields are public mutable state that the methods below read and write; loadState restores
     * many of them from a saved stream.
     */
    public boolean paused;
    public boolean autoFill;
    public float dragTargetX;
    public ToolbarItem hintItem;
    public boolean loadInProgress;
    public int panelMode;
    public ToolbarItem redoItem;
    public boolean solvedShown;
    public boolean dirty = false;
    public float dragTargetY;
    /**
     * Holds the shown state last applied by setToolbarsVisible; a call asking for the state
     * already held returns early.
     */
    public boolean busy;
    public BoardAnimator boardView;
    public boolean autoCheck;
    public boolean isMuted;
    public ToolbarItem markItem;
    public LinearLayoutSwipe swipeLayout;
    /**
     * Restored by loadState and forced to 1 when the grid has no colors.
     */
    public int activeToolIndex;
    public boolean colorMode;
    public ToolbarItem fillItem;
    /**
     * True while the side panel is hidden: animateSidePanel stores the negation of its show
     * argument here and uses it to skip requests that match the current state.
     */
    public boolean hasHeader;
    /**
     * ToolbarItem, Toolbar and ProgrBarRRect are neither imported nor qualified, so they resolve
     * to types in this class's own package, com.mimeno.jcross.
     */
    // toolbar button items
    public ToolbarItem undoItem;
    public ToolbarItem activeItem;
    public TextView progressText;
    public int fontSize;
    public boolean finishing;
    public boolean autoHide;
    public boolean hasRightBar;
    public boolean busy2;
    /**
     * Non-null only while registered for TIME_TICK by updateStatusBar; it is set back to null on
     * unregister or when registration throws.
     */
    public StatusReceiver timeReceiver;
    /**
     * Palette slots searched by findPalette; may be null.
     */
    /**
     * PaletteColorSlot entries for color indices 1 and up, sorted by rebuildPalette; index 0 never
     * gets a slot.
     */
    /**
     * Holds PaletteColorSlot entries; showNextHint walks it for color boards, so it must be
     * non-null whenever the board is a color board.
     */
    public ArrayList candidateList;
    public Toolbar leftToolbar;
    /**
     * Non-null only while registered for BATTERY_CHANGED, with the same lifecycle as timeReceiver.
     */
    public StatusReceiver batteryReceiver;
    public BaseGame gameState;
    public boolean restoring;
    public Toolbar leftToolbar2;
    public boolean helpShown;
    public Toolbar centerToolbar;
    public boolean zoomLocked;
    public boolean editMode;
    public boolean saved;
    public ToolbarItem crossItem;
    /**
     * cursorX and cursorY are restored together from one packed int, 16 bits each.
     */
    public int cursorX;
    public Toolbar bottomToolbar;
    public int cursorY;
    /**
     * Incremented once for each unknown cell that fillAutoMarks colors; restored from the high 16
     * bits of a packed counter.
     */
    public int changeCount;
    /**
     * Counts revealed cells with a non-empty solution in revealLine; restored from the low 16 bits
     * of the same packed counter.
     */
    public int boardSize;
    public Toolbar bottomToolbar2;
    public ToolbarItem menuItem;
    public float touchStartX;
    public float touchStartY;
    public float minScale;
    public ToolbarItem zoomItem;
    public int checksum;
    /**
     * Restored from flag bits 24 to 28, so it ranges from 0 to 31.
     */
    public int colorModeStart;
    public boolean touchActive;
    public ToolbarItem colorItem;
    public long lastSaveTime;
    public float maxScale;
    public boolean colorBlindMode;
    /**
     * applySolution sets these to the centre of the changed area, in pixels.
     */
    public float scrollX;
    /**
     * fillAutoMarks sets bit 0x20000 on every run that is not a dry run.
     */
	/**
	 * Bitmask that giveHint only ORs into, recording which kinds of help were used; some bits are
	 * added only when a use counter hits an exact value.
	 */
    /**
     * Bit set that handleTouch ORs masks into after a successful item use.
     */
    public int flagBits;
    public boolean boardLocked2;
    public float scrollY;
    public boolean cellsMarked;
    public boolean bonusDisabled;
    /**
     * Set by loadState to one of eight fixed values chosen by flag bits 0x400, 0x800 and 0x2000.
     */
  /**
   * Any nonzero value counts as hint mode. serializeState records only seven specific values;
   * other nonzero values leave no flag bits.
   */
    public int hintMode;
    public float panelOffset;
    public View anchorView;
    public boolean compactLayout;
    public boolean isReadOnly;
    public float density;
    /**
     * While true, solveLines returns at once.
     */
    public boolean animating;
    /**
     * Holds the colored flag and the paperColors array that applyPaperColor edits; colorFilters
     * below is indexed in step with paperColors.
     */
	/**
	 * Board model read and changed by every hint path; cells sit row-major, so cell (x, y) is
	 * cells[y * width + x].
	 */
    /**
     * Grid that the palette, the color filters and the touch handling all read from.
     */
    /**
     * Grid analysed by solveLines: it supplies the lines, cells, spans and the fitClue and
     * crossOutRange helpers.
     */
    /**
     * Grid being solved or edited; its colored and mirrored flags decide whether keys select
     * palette colours or draw modes.
     */
    /**
     * Model of the puzzle being played or edited; read for palette, size and cells, and rendered
     * for previews in edit mode.
     */
    /**
     * Holds the cells and the two lines of clues that the demo, life, mode-button and clue-flag
     * code all read and write.
     */
    /**
     * The board grid. It is filled from instance state, an imported bitmap, a library puzzle, or
     * as an empty board of the requested size.
     */
    /**
     * The grid that every method here reads or changes: saveGame writes it, solve copies it, and
     * applySolution animates its cells.
     */
    public final Grid gameState2; // set in the constructor
    public int toolMode = 1;
    public long elapsedTime = 0L;
    /**
     * Restored through clampZoom rather than taken raw from the save.
     */
    /**
     * Current zoom factor. Each volume zoom step multiplies it by 1.1 cubed, about 1.331.
     */
    public float scale = 1.0F;
	/**
	 * Maps the toolbar ids stored in a saved layout to Toolbar views; restoreCustomToolbar looks
	 * up each group's toolbar here.
	 */
    /**
     * Toolbars keyed by their home id. `registerToolbar` fills it and fails when an id is zero or
     * already present.
     */
    /**
     * Maps a toolbar id to its Toolbar; clueMap maps an item id to the View that rebuildToolbars
     * places.
     */
    public final TreeMap toolbarsById = new TreeMap<>();
	/**
	 * Slot 0 is the item whose icon and accent updateStylusButton switches on the dirty flag.
	 */
    /**
     * Fixed slots filled from item ids 135 and 605 to 635; slot 6 is filled only in the editor, so
     * in play it stays null.
     */
    /**
     * One entry per tool slot index. Empty entries stay null and updateToolbarSelection skips
     * them.
     */
    /**
     * Both arrays are fixed at eight entries and start filled with null and 0 respectively. The
     * four side counts below start at zero.
     */
    public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
    /**
     * Always two layers; loadState fills index 0 from flag bits 0x1 and 0x10000 and index 1 from
     * bits 0x2 and 0x40000.
     */
    /**
     * Two cell slots. Only slot 1 is read here: its visibility gates the lockbar hints, and its
     * size sets their width.
     */
    /**
     * Two panel slots; a type 43 hint step pushes the color of any slot marked changed to the
     * board view and clears the mark.
     */
  /**
   * Two layer slots whose enabled flag, mode, zoom and scroll are all written by serializeState.
   */
    /**
     * Locked header state per axis. Index 1 is seeded from the "lockhdr_cell_x" preference and
     * index 0 from "lockhdr_cell_y", and index i matches gameState2.axis(i) in the clamping loop.
     */
    /**
     * Two slots. Index 1 is saved as lockhdr_cell_x and index 0 as lockhdr_cell_y; the pending
     * flag of slot 1 also makes onStart show the lock bar hints.
     */
    /**
     * Exactly two CellSlot objects, created up front so neither element is null.
     */
    public final CellSlot[] colorLayers; // set in the constructor
    /**
     * Toggled after each real reveal in revealLine, so successive reveals sweep in alternating
     * directions.
     */
    public boolean reverseOrder = false;

    /**
     * Returns how many lines received at least one mark. With dryRun it counts the same lines
     * without touching cells, board or changeCount. It returns 0 while animating or with pending
     * changes, on grids under 8 in both sides, and for the profile whose id is color_intro.
     */
    public final int fillAutoMarks(boolean dryRun) {
        if (!animating && !hasPendingChanges()) {
            Grid grid = this.gameState2;
            // Only grids smaller than 8 in both dimensions are skipped; a 5 by 10 grid still
            // qualifies because its height is 10.
            if ((grid.width >= 8 || grid.height >= 8)
                    && (gameState.getProfile() == null || !CommonUtils.equalsOrBothEmpty(gameState.getProfile().key, "color_intro"))) {
                if (!dryRun) {
                    flagBits |= 0x20000;
                }
                System.currentTimeMillis();
                int changedLines = 0;
                // Axis 0 walks columns, whose length is the grid height, and passes (index, pos)
                // to setPendingPoint as (x, y); axis 1 walks rows with the two coordinates
                // swapped.
                for (int axis = 0; axis < 2; axis++) {
                    ClueSet gridLine = grid.clueSets[axis];
                    boolean columns = axis == 0;
                    int length;
                    if (columns) {
                        length = grid.height;
                    } else {
                        length = grid.width;
                    }
                    for (int index = 0; index < gridLine.lines.length; index++) {
                        ClueLine clue = gridLine.lines[index];
                        boolean changed;
                        // The greedy scan runs only when the line has blocks and its current cells
                        // don't yet satisfy the clue; otherwise the else branch clears leftover
                        // unknowns.
                        if (clue.clues.length != 0 && !clue.matches(grid.getSpans(axis, index))) {
                            changed = false;
                            int pass = 0;
                            // Pass 0 only checks that the clue can be laid out, pass 1 writes the marks
                            passes:
                            while (pass < 2) {
                                // Both passes run the same scan, so pass 1 writes marks only after
                                // pass 0 has shown that the whole line fits; a failed pass 0
                                // leaves the line untouched.
                                boolean apply = pass == 1;
                                boolean canStartBlock = true;
                                // run counts cells in the current block and block indexes
                                // clue.positions, starting at -1 before the first block.
                                // canStartBlock is false just after a block whose successor has
                                // the same color, and gapMarked records that the previous cell was
                                // forced empty.
                                int run = 0;
                                int pos = 0;
                                boolean gapMarked = false;
                                int block = -1;
                                while (true) {
                                    scan:
                                    {
                                        // pos runs one step past the end. That extra position has
                                        // no cell and reads as empty (0), which closes a trailing
                                        // block.
                                        if (pos <= length) {
                                            CardState cell = pos < length ? grid.getCell(axis, index, pos) : null;
                                            byte value;
                                            if (cell != null) {
                                                value = cell.currentState;
                                            } else {
                                                value = 0;
                                            }
                                            // States of -2 and below count as unknown (-1), the
                                            // same as an unmarked cell.
                                            if (value <= -2) {
                                                value = -1;
                                            }
                                            if (run > 0) {
                                                Clue[] blocks;
                                                blockEnd:
                                                {
                                                    // Inside a block, a cell extends it if it has the
                                                    // block's color, or if it is unknown while the block
                                                    // is still shorter than maxRun; any other cell ends
                                                    // the block.
                                                    if (value != -1) {
                                                        blocks = clue.clues;
                                                        if (value != blocks[block].color) {
                                                            break blockEnd;
                                                        }
                                                    }
                                                    if (value == -1) {
                                                        blocks = clue.clues;
                                                        if (run == blocks[block].length) {
                                                            break blockEnd;
                                                        }
                                                    }
                                                    // The current block goes on
                                                    run++;
                                                    Clue current = clue.clues[block];
                                                    // A colored cell arriving after the block is already
                                                    // full overflows it, so the layout fails.
                                                    if (run > current.length) {
                                                        break scan;
                                                    }
                                                    // Only unknown cells get painted; cells that already
                                                    // hold the color are left as they are.
                                                    if (apply && cell != null && value == -1) {
                                                        if (!dryRun) {
                                                            cell.setTarget(current.color);
                                                            BoardAnimator board = this.boardView;
                                                            if (columns) {
                                                                board.setPendingPoint(index, pos, true, true);
                                                            } else {
                                                                board.setPendingPoint(pos, index, true, true);
                                                            }
                                                            changeCount++;
                                                        }
                                                        changed = true;
                                                    }
                                                    pos++;
                                                    continue;
                                                }
                                                // The current block ends here
                                                Clue current = blocks[block];
                                                // A block that ends short of maxRun can't match its
                                                // clue, so the scan fails.
                                                if (run < current.length) {
                                                    break scan;
                                                }
                                                int next = block + 1;
                                                // Neighboring blocks of the same color need an empty
                                                // cell between them, so the next cell may not start
                                                // a block; blocks of different colors may touch.
                                                canStartBlock = !(next < blocks.length && current.color == blocks[next].color);
                                                run = 0;
                                                gapMarked = false;
                                            }
                                            // Outside a block an empty cell just advances, but
                                            // right after a forced gap it drops out of the chain
                                            // and stops the scan.
                                            if (value == 0) {
                                                if (!gapMarked) {
                                                    canStartBlock = true;
                                                    pos++;
                                                    continue;
                                                }
                                            } else if (canStartBlock) {
                                                // An unknown cell is always taken as the start of
                                                // the next block. The scan therefore succeeds only
                                                // when this leftmost packing uses every block and
                                                // ends exactly at the line end.
                                                block++;
                                                Clue[] blocks = clue.clues;
                                                if (block < blocks.length && (value == -1 || value == blocks[block].color)) {
                                                    if (apply && cell != null && value == -1) {
                                                        if (!dryRun) {
                                                            cell.setTarget(blocks[block].color);
                                                            BoardAnimator board = this.boardView;
                                                            if (columns) {
                                                                board.setPendingPoint(index, pos, true, true);
                                                            } else {
                                                                board.setPendingPoint(pos, index, true, true);
                                                            }
                                                            changeCount++;
                                                        }
                                                        changed = true;
                                                    }
                                                    run = 1;
                                                    pos++;
                                                    continue;
                                                }
                                            } else if (value == -1) {
                                                // A block of the same color follows, so this cell must stay empty
                                                if (apply && cell != null) {
                                                    // Gap marks set the cell to empty but, unlike color
                                                    // marks, don't add to changeCount.
                                                    if (!dryRun) {
                                                        cell.setTarget(0);
                                                        BoardAnimator board = this.boardView;
                                                        if (columns) {
                                                            board.setPendingPoint(index, pos, true, true);
                                                        } else {
                                                            board.setPendingPoint(pos, index, true, true);
                                                        }
                                                    }
                                                    changed = true;
                                                }
                                                gapMarked = true;
                                                canStartBlock = true;
                                                pos++;
                                                continue;
                                            }
                                        }
                                    }
                                    // Success needs the scan to step past the sentinel with the
                                    // last block in use. Example: clue [2] on cells unknown,
                                    // unknown, empty. Block 0 covers positions 0 and 1, the empty
                                    // cell and the sentinel advance, and pos reaches 4 > 3 with
                                    // block 0 last, so pass 1 paints both unknowns. On three
                                    // unknowns the third would open block 1, which doesn't exist,
                                    // so nothing is written.
                                    if (pos > length && block == clue.clues.length - 1) {
                                        pass++;
                                        break;
                                    }
                                    // Any other exit is a contradiction or an incomplete layout,
                                    // so the line is abandoned with changed still false.
                                    break passes;
                                }
                            }
                        } else {
                            // The line is solved: every unknown cell is empty
                            changed = false;
                            for (int pos = 0; pos < length; pos++) {
                                CardState cell = grid.getCell(axis, index, pos);
                                // Unknown cells, and cells that isBelowThreshold reports, become
                                // empty.
                                if (cell.currentState == -1 || cell.isBelowThreshold()) {
                                    if (!dryRun) {
                                        cell.setTarget(0);
                                        BoardAnimator board = this.boardView;
                                        if (columns) {
                                            board.setPendingPoint(index, pos, true, true);
                                        } else {
                                            board.setPendingPoint(pos, index, true, true);
                                        }
                                    }
                                    changed = true;
                                }
                            }
                        }
                        // changedLines counts lines, not cells, so a line with five new marks adds
                        // one.
                        if (changed) {
                            changedLines++;
                        }
                    }
                }
                System.currentTimeMillis();
                return changedLines;
            }
        }
        return 0;
    }

    /**
     * With checkOnly, reports whether the line still has an unknown or below-threshold cell,
     * changing nothing; in color mode a line whose state is done returns true without a scan.
     * Otherwise it sets every wrong or unknown cell to its solution with staggered animation,
     * scrolls the board to the line and returns whether any cell changed.
     */
    public final boolean revealLine(int axis, int index, boolean checkOnly) {
        Grid grid = this.gameState2;
        // An axis 0 line spans all rows (a column) and an axis 1 line spans all columns.
        int count = axis == 0 ? grid.height : grid.width;
        if (!checkOnly || !colorMode || !grid.clueSets[axis].lines[index].complete) {
            boolean revealed = false;
            for (int step = 0; step < count; step++) {
                int pos;
                // Axis 0 normally sweeps from the last position back to the first and axis 1 from
                // the first forward; reverseOrder swaps both directions.
                if (reverseOrder ^ axis == 0) {
                    pos = count - step - 1;
                } else {
                    pos = step;
                }
                CardState[] cells = grid.cells;
                int cellIndex;
                // Unflipped, cells are stored row by row: with width 5, axis 0 index 2 pos 3 maps
                // to cell 5*3+2 = 17. When flipped, the row is measured down from lastRow instead.
                if (grid.rotated) {
                    int lastRow = grid.height - 1;
                    if (axis != 1) {
                        cellIndex = (lastRow - index) * grid.width + pos;
                    } else {
                        cellIndex = (lastRow - pos) * grid.width + index;
                    }
                } else {
                    if (axis != 0) {
                        cellIndex = grid.width * index + pos;
                    } else {
                        cellIndex = grid.width * pos + index;
                    }
                }
                CardState card = cells[cellIndex];
                if (checkOnly) {
                    if (card.currentState == -1 || card.isBelowThreshold()) {
                        // The first unresolved cell answers the check; if the loop finds none, the
                        // method returns revealed, which is still false.
                        return true;
                    }
                } else {
                    float total = count;
                    // Each cell starts step*min later, and min is capped so the whole sweep lasts
                    // at most 0.3. With 10 cells min is 0.03 and the last cell starts at 0.27;
                    // with 2 cells min is 0.1.
                    float min = Math.min(0.1F, 0.3F / total);
                    float duration = total * min;
                    // Cells that already equal their solution are left alone but still get
                    // particles.
                    if (card.currentState == -1 || card.isBelowThreshold() || card.currentState != card.solution) {
                        card.setWithDelay(card.solution, 0.6F);
                        if (card.solution != 0) {
                            // boardSize grows only for cells whose solution is non-empty.
                            boardSize++;
                        }
                        revealed = true;
                    }
                    int kind = axis == 0 ? 1 : 2;
                    float x = axis == 0 ? index : pos;
                    float y;
                    if (axis == 0) {
                        y = pos;
                    } else {
                        y = index;
                    }
                    addParticles(kind, x, y, step * min, duration);
                }
            }
            if (!checkOnly) {
                Rect rect;
                if (axis == 0) {
                    // The rectangle is the single column or row just revealed, in cell
                    // coordinates.
                    rect = new Rect(index, 0, index, grid.height - 1);
                } else {
                    rect = new Rect(0, index, grid.width - 1, index);
                }
                boardView.scrollToRect(false, rect, true, false);
                boardView.countTicks(600);
                reverseOrder ^= true;
            }
            return revealed;
        }
        return true;
    }

    /**
     * Does nothing for grids without colors. Index 0 of grid.colors serves as the background; any
     * other slot supplies its own color index.
     */
    public final void showColorPicker(PaletteColorSlot paletteColorSlot, boolean background) {
        Grid grid = this.gameState2;
        if (grid.colored) {
            int colorIndex;
            if (background) {
                colorIndex = 0;
            } else {
                colorIndex = paletteColorSlot.index;
            }
            int color = grid.colors[colorIndex];
            boolean editMode = this.editMode;
            ColorPickerDialog colorPickerDialog = createColorPicker(color, editMode, editMode);
            if (!this.editMode) {
                // The mark toggle's label follows bit colorIndex of markedColors; for example,
                // index 3 counts as marked when bit 0x8 is set.
                if (!background && !animating) {
                    colorPickerDialog.b((grid.markedColors & 1 << colorIndex) != 0 ? R.string.unmark_color
                            : R.string.mark_color, new ActionClickListener5(this, colorIndex, 1));
                }
                if (grid.colors[colorIndex] != grid.initialColors[colorIndex]) {
                    colorPickerDialog.b(R.string.reset_color, new ActionClickListener4(this, paletteColorSlot, background, colorIndex));
                }
                int changedColors = 0;
                for (int i = 0; i < grid.colors.length; i++) {
                    if (grid.colors[i] != grid.initialColors[i]) {
                        changedColors++;
                    }
                }
                // Reset-all appears only if some color other than this one has changed. One change
                // is enough when this color is untouched, and two are needed when this color is
                // itself changed. With colors 2 and 4 changed and the dialog open for 2, the count
                // of 2 meets the threshold.
                if (changedColors >= (grid.colors[colorIndex] == grid.initialColors[colorIndex] ? 1 : 2)) {
                    colorPickerDialog.b(R.string.reset_all_colors, new GameClickListener(this, 17));
                }
            } else {
                // In edit mode a non-background color can be deleted only while more than two
                // colors exist.
                if (!background && grid.colors.length > 2) {
                    DispatchRunnable deleteAction = new DispatchRunnable(10, this, paletteColorSlot, false);
                    View deleteButton = colorPickerDialog.m.findViewById(R.id.btnDelete);
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new ActionClickListener(colorPickerDialog, 2, deleteAction));
                }
                if (!background) {
                    colorPickerDialog.b(R.string.make_background, new BackgroundToggleListener(this, paletteColorSlot, colorPickerDialog));
                }
            }
            colorPickerDialog.b(R.string.save_palette, new GameClickListener(this, 18));
            colorPickerDialog.b(R.string.load_palette, new GameClickListener(this, 19));
            // One listener, built with the starting color, dialog, slot and background flag,
            // receives both the chosen color and the too-close warning.
            PaperColorChangeListener changeListener = new PaperColorChangeListener(this, color, colorPickerDialog, paletteColorSlot, background);
            colorPickerDialog.l = changeListener;
            colorPickerDialog.b.setColorTooCloseListener(changeListener);
            // Read-only sessions attach a dismiss listener with code 3.
            if (isReadOnly) {
                colorPickerDialog.setOnDismissListener(new HintDismissListener(this, 3));
            }
            colorPickerDialog.show();
            if (!this.editMode) {
                UApp.app.logEvent("open_colorpicker");
            }
        }
    }

    /**
     * Shows or hides the mini status bar. Time and battery receivers are registered while it is
     * shown and unregistered when it hides, and the panel is laid out again when needed.
     */
    public final void updateStatusBar(boolean force) {
        boolean wasShown = hasRightBar;
        boolean fullscreen = BaseActivity.isFullscreen();
        // The mini bar needs fullscreen and the MINI_STATUS_BAR preference, which defaults to
        // true; multi-window mode always turns it off.
        hasRightBar = fullscreen && UApp.app.getPrefBool("MINI_STATUS_BAR", true);
        if (isInMultiWindowMode()) {
            hasRightBar = false;
        }
        // The panel is laid out again only when visibility changed, unless force is set.
        if (hasRightBar != wasShown || force) {
            updatePanelLayout(true, false, false);
        }
        if (hasRightBar) {
            updateBattery(null);
            // Each receiver is registered at most once; if registration throws, the field goes
            // back to null so a later call tries again.
            if (timeReceiver == null) {
                StatusReceiver receiver = timeReceiver = new StatusReceiver(this, 0);
                try {
                    registerReceiver(receiver, new IntentFilter("android.intent.action.TIME_TICK"));
                } catch (Exception ex) {
                    timeReceiver = null;
                }
            }
            if (batteryReceiver == null) {
                StatusReceiver receiver = batteryReceiver = new StatusReceiver(this, 1);
                try {
                    registerReceiver(receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                } catch (Exception ex) {
                    batteryReceiver = null;
                }
            }
        } else {
            // Receivers are unregistered and cleared when the bar hides, so every successful
            // register has one matching unregister.
            if (timeReceiver != null) {
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
        // The values 0 and 8 are View.VISIBLE and View.GONE.
        int visibility = 0;
        if (!hasRightBar) {
            visibility = 8;
        }
        anchorView.setVisibility(visibility);
    }

    /**
     * Searches candidateList in order for the first slot whose color equals index; returns null
     * when the list is null, empty or has no match.
     */
    public final PaletteColorSlot findPalette(int index) {
        ArrayList list = candidateList;
        if (list != null && !list.isEmpty()) {
            ArrayList slots = candidateList;
            int size = slots.size();
            for (int i = 0; i < size; i++) {
                PaletteColorSlot slot = (PaletteColorSlot) slots.get(i);
                if (slot.index == index) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Shows or hides leftToolbar and leftToolbar2, flipping them when animations are enabled, and
     * records the result in busy.
     */
    public final void setToolbarsVisible(View view, boolean show) {
        // Ignored in edit mode, when hiding while autoHide is on, when showing during animation,
        // or when busy already equals show.
        if (editMode || !show && autoHide || show && animating || show == busy) {
            return;
        }
        int visibility = 0;
        if (show) {
            ToolbarItem draggedItem;
            // Only a ToolbarItem that has an origItem counts as dragged; any other view clears the
            // drag.
            if (!(view instanceof ToolbarItem) || (draggedItem = (ToolbarItem) view).origItem == null) {
                draggedItem = null;
            }
            Toolbar leftToolbar = this.leftToolbar;
            // The side toolbars are rebuilt only when a drag starts, ends or changes.
            if (leftToolbar.draggedItem != null || draggedItem != null) {
                leftToolbar.draggedItem = draggedItem;
                updateSideToolbars(false);
            }
            setTopBarShown(false, true);
            ToolbarItem activeItem = this.activeItem;
            // Showing stops the undo button's blinking and clears activeItem.
            if (activeItem == undoItem) {
                activeItem.setBlinking(false, false);
                this.activeItem = null;
            }
            refreshModeButtons();
        }
        if (CardState.animationsEnabled) {
            animateFlip(leftToolbar, show);
            // leftToolbar2 animates only when it will actually be shown: not with autoHide, not
            // with busy2 and not during a drag.
            if (!autoHide && !busy2 && leftToolbar.draggedItem == null) {
                animateFlip(leftToolbar2, show);
            }
        }
        if (show) {
            leftToolbar.setVisibility(View.VISIBLE);
            if (autoHide || leftToolbar.draggedItem != null) {
                // 4 is View.INVISIBLE: the second toolbar keeps its space but stays hidden while
                // autoHide is on or an item is being dragged.
                visibility = 4;
            }
            leftToolbar2.setVisibility(visibility);
        } else if (CardState.animationsEnabled) {
            // With animations on, the rest of the hide is deferred 100 ms to ActionTask 19 so the
            // flip can play; without animations both toolbars become invisible at once.
            getUiHandler().postDelayed(new ActionTask(this, 19), 100L);
        } else {
            leftToolbar.setVisibility(4);
            leftToolbar2.setVisibility(4);
        }
        // busy is updated even when the hide is deferred, so a repeated call during that window
        // returns early.
        busy = show;
        refreshLayout();
    }

    /**
     * Does nothing before progressText exists. Otherwise progressText is shown only when not
     * editing, not animating, without a header and with fontSize equal to 2, and set to GONE in
     * every other case.
     */
    public final void updateHintView() {
        View view = progressText;
        if (view == null) {
            return;
        }
        int visibility;
        if (!editMode && !animating && !hasHeader && fontSize == 2) {
            visibility = 0;
        } else {
            visibility = 8;
        }
        view.setVisibility(visibility);
    }

    /**
     * The started_puzzle preference is removed whether or not a save was requested, and finishing
     * is set before finish() is called.
     */
    public final void exitPuzzle(boolean save) {
        if (save) {
            autosaveIfDue(false);
        }
        UApp.app.removePref("started_puzzle");
        finishing = true;
        finish();
    }

    /**
     * Reads from file when it is non-null, otherwise from array. Fields are read strictly in the
     * order below, with optional sections switched on by flag bits. Returns false if the save
     * doesn't fit the current grid or reading fails.
     */
    public final boolean loadState(File file, byte[] array) {
        CellSlot[] colorLayers = this.colorLayers;
        try {
            InputStream inputStream;
            if (file != null) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
            } else {
                inputStream = new ByteArrayInputStream(array);
            }
            try {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                int flags = dataInputStream.readInt();
                // The two active flags are assigned before the size check, so they stay changed
                // even when the save is rejected.
                colorLayers[0].active = (flags & 0x1) != 0;
                colorLayers[1].active = (flags & 0x2) != 0;
                int width = dataInputStream.readInt();
                int height = dataInputStream.readInt();
                Grid grid = this.gameState2;
                // Saved line sizes must match the current puzzle
                boolean sameLines;
                if ((flags & 0x4) != 0) {
                    int rowsSize = dataInputStream.readInt();
                    int columnsSize = dataInputStream.readInt();
                    ClueSet[] lines = grid.clueSets;
                    sameLines = rowsSize == lines[0].depth && columnsSize == lines[1].depth;
                } else {
                    sameLines = true;
                }
                int colorCount = dataInputStream.readInt();
                if (!sameLines || width != grid.width || height != grid.height
                        || (grid.colored ? colorCount != grid.colors.length : colorCount != 0)) {
                    return false;
                }
                autoCheck = (flags & 0x40) != 0;
                isMuted = (flags & 0x80) != 0;
                boardLocked2 = (flags & 0x200) != 0;
                // Bits 0x400, 0x800 and 0x2000 select one of eight values. For example, 0x400 and
                // 0x800 set with 0x2000 clear gives 3072 and hintMode 109. All eight combinations
                // are listed, so default catches only the case with no bits set.
                switch (flags & 0x2C00) {
                    case 11264: {
                        hintMode = 258;
                        break;
                    }
                    case 10240: {
                        hintMode = 212;
                        break;
                    }
                    case 9216: {
                        hintMode = 182;
                        break;
                    }
                    case 8192: {
                        hintMode = 150;
                        break;
                    }
                    case 3072: {
                        hintMode = 109;
                        break;
                    }
                    case 2048: {
                        hintMode = 44;
                        break;
                    }
                    case 1024: {
                        hintMode = 20;
                        break;
                    }
                    default: {
                        hintMode = 0;
                        break;
                    }
                }
                cellsMarked = (flags & 0x1000) != 0;
                colorLayers[0].sign = (0x10000 & flags) != 0 ? -1 : 1;
                colorLayers[1].sign = (0x40000 & flags) != 0 ? -1 : 1;
                colorBlindMode = (0x100000 & flags) != 0;
                bonusDisabled = (0x200000 & flags) != 0;
                compactLayout = (0x400000 & flags) != 0;
                // Five bits starting at bit 24, so flags 0x05000000 give 5.
                colorModeStart = flags >>> 24 & 0x1F;
                if ((flags & 0x8) != 0) {
                    // colorCount equals grid.colors.length at this point, so each stored color
                    // fills exactly one slot.
                    for (int i = 0; i < colorCount; i++) {
                        grid.colors[i] = dataInputStream.readInt();
                    }
                    grid.refreshColors();
                }
                if ((flags & 0x10) != 0) {
                    grid.markedColors = dataInputStream.readInt();
                } else {
                    grid.markedColors = 0;
                }
                int cursor = dataInputStream.readInt();
                // The low 16 bits are X and the high 16 bits are Y: 0x00030007 gives the cursor
                // (7, 3).
                cursorX = cursor & 0xFFFF;
                cursorY = cursor >>> 16 & 0xFFFF;
                scrollX = dataInputStream.readInt();
                scrollY = dataInputStream.readInt();
                scale = clampZoom(scale = dataInputStream.readFloat());
                activeToolIndex = dataInputStream.readInt();
                if (!grid.colored) {
                    activeToolIndex = 1;
                }
                // One byte per grid cell comes first, then one byte per line state for axis 0 and
                // then axis 1; the order must match grid.cells and grid.lines.
                for (CardState cardState : grid.cells) {
                    cardState.decode(dataInputStream.readByte());
                }
                for (int k = 0; k < 2; k++) {
                    for (CardState cardState : grid.clueSets[k].cells) {
                        cardState.decode(dataInputStream.readByte());
                    }
                }
                if ((flags & 0x20) != 0) {
                    // Values alternate between the two layers: both progress floats, then both
                    // start times, then both end times.
                    colorLayers[0].progress = dataInputStream.readFloat();
                    colorLayers[1].progress = dataInputStream.readFloat();
                    colorLayers[0].startTime = dataInputStream.readInt();
                    colorLayers[1].startTime = dataInputStream.readInt();
                    colorLayers[0].endTime = dataInputStream.readInt();
                    colorLayers[1].endTime = dataInputStream.readInt();
                }
                if ((flags & 0x100) != 0) {
                    checksum = dataInputStream.readInt();
                } else {
                    checksum = 0;
                }
                // the play time (checksum) counts on from the load; onStart sets the mark again
                startTime = System.currentTimeMillis();
                if ((flags & 0x4000) != 0) {
                    int counters = dataInputStream.readInt();
                    // The low 16 bits give boardSize and the high 16 bits changeCount; without bit
                    // 0x4000, boardSize resets to 0 while changeCount keeps its current value.
                    boardSize = counters & 0xFFFF;
                    changeCount = counters >>> 16 & 0xFFFF;
                } else {
                    boardSize = 0;
                }
                // A final int is read and its value discarded; a truncated stream throws here and
                // the load fails.
                dataInputStream.readInt();
                return true;
            } finally {
                // The stream is closed on every exit, including the early false return.
                inputStream.close();
            }
        } catch (Exception ex) {
            // Any exception, end of stream included, is passed to UApp.handleException, and the
            // load then reports false.
            UApp.handleException(ex, false);
            return false;
        }
    }

    /*
     * Runs the puzzle game screen: it tracks the active tool mode, arranges the toolbars for
     * horizontal, vertical and reversed layouts, and builds the colour palette row. currentMode2 is
     * the one active mode; refreshToolbarSelection copies it onto every tool item and onto the two
     * drop-down items menuItem and undoItem, whose remembered modes are defaultMode and
     * lastSelectedIndex2. updateToolbarOrientation reads the toolbar-position preference and swaps
     * view dimensions and RelativeLayout rules when the axis or direction changes.
     * relayoutToolbarItems then moves overflow items between mainToolbar and bottomToolbar3 to match
     * how many icons fit along that axis. Both layout methods return early until their container has a
     * non-zero measured size, so they must be called again after layout.
     */

	public ToolbarItem cursorToolItem;
	public boolean cursorHintsVisible;
	public boolean gameStarted;
	public float zoomLevel;
	public ToolbarItem aboutItem;
	public boolean drawToolbarExpanded;
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------
	public boolean hasPendingInput;
	public LinearLayout colorBar;
    /**
     * The visibility last applied by setToolbarVisible; a call that asks for the same value
     * returns early.
     */
	public boolean blockToolbarExpanded;
	public int currentTheme;
	public View rootView;
	public RelativeLayout colorBarHolder;
	public boolean eraserHidden;
	public LinearLayout gameLayout;
	public RelativeLayout adContainer;
	/** R.id.game_and_tb: the board with its toolbars (BaseActivity.contentLayout is the app bar content). */
	public LinearLayout gameAndToolbarLayout;
	public boolean inputLocked;
	public boolean verticalLayout;
	public boolean reversedLayout;
	public LinearLayout toolsLayout;
	public ToolbarItem hintItem2;
    /**
     * One multiply filter per entry of gameState2.paperColors, indexed by color index;
     * rebuildPalette allocates it and refreshColorFilters overwrites it in place.
     */
	/**
	 * Colour filters indexed like gameState.colors; swapColor rebuilds the two entries it swaps,
	 * so button tints follow the palette.
	 */
	public PorterDuffColorFilter[] colorFilters;
	public LinearLayout bottomBar3;
	public ToolbarItem checkItem2;
	public ProgrBarRRect progressBar;
	public ProgrBarRRect progressBar2;
	public ToolbarItem clearItem2;
	public boolean compactMode;
	public RelativeLayout progressFrame;
	public ToolbarItem checkItem3;
	public int gridPadding;
	public ToolbarItem checkItem4;
	public int labelMinWidth;
	public ToolbarItem hintItem3;
	public ToolbarItem eraserItem;
	public Bitmap backgroundBitmap;
	public ToolbarItem settingsItem;
	public int backgroundFitType;
	public ToolbarItem shareItem;
	public Toolbar mainToolbar;
	public ToolbarItem bottomToolbarA;
	public ToolbarItem checkItem5;
	public ToolbarItem colorItemThree;
	public Toolbar extraToolbar;
	public ToolbarItem colorItemFour;
	public ToolbarItem checkItem6;
	public Toolbar bottomToolbar3;
	public int gridSize;
	public Toolbar bottomToolbar4;
	public Toolbar bottomToolbar5;
	public float animStart;
	public float animStart2;
	public ToolbarItem pinToggleItem;
	public boolean isNightMode;
	public ToolbarItem pencilItem;
	public SeekBar backBar;
	/**
	 * The active tool mode, compared against fixed mode numbers in refreshToolbarSelection to
	 * decide which items are selected.
	 */
    /**
     * Active draw mode: set to 1 by the auto handler, to 2 by the black handler, from the
     * MathUtil2.values(18) table for toolbar items, or back to lastExMode.
     */
	public int currentMode2 = 1;
	public float panelAlpha;
	public boolean panelVisible;
	/**
	 * Mode whose item menuItem last displayed from bottomToolbar; kept when the active mode has no
	 * item there.
	 */
	public int defaultMode;
	public boolean isPanelBackgroundSet;
	/**
	 * Mode whose item undoItem last displayed from leftToolbar; plays the same role as defaultMode
	 * for the left drop-down.
	 */
	public int lastSelectedIndex2;
	public TextView titleText;
	/**
	 * When true, setPanelVisible(false, false) leaves bottomToolbar4 on screen unless an animation
	 * is running.
	 */
	public boolean isPanelPinned;
	public Toolbar customToolbar;
	public int screenMode;
	public int prevScreenMode;
	public String puzzleId;
	/**
	 * Horizontal position of customToolbar in ten-thousandths of the free width; a negative value
	 * means centred.
	 */
	public int floatingX;
	public String puzzleName2;
	/**
	 * Vertical position of customToolbar in ten-thousandths of the free height; a negative value
	 * means three quarters down.
	 */
    public int cellIndex = 1;
	/**
	 * Monitor held by reloadBackground while it recycles and replaces backgroundBitmap.
	 */
    /**
     * Monitor held while backgroundBitmap is recycled. Code that reads the bitmap needs the same
     * lock, or it may use a recycled one.
     */
    /**
     * A dedicated final monitor object. Because the reference never changes, every synchronized
     * block on it contends for the same lock.
     */
	public final Object lock = new Object();
    /**
     * Reset on every onStart, so it marks the start of the current visible session.
     */
    /**
     * Starts at zero, so a zero value means no start time has been stored.
     */
	public long startTime = 0L;
    /**
     * Reverse of clueMap, mapping each created item view back to its id.
     */
	public final HashMap cache = new HashMap<>();
    /**
     * -1 means nothing is highlighted; 1 makes clearSelection walk the width, and any other value
     * makes it walk the height.
     */
	public int lastSelectedIndex = -1;
	/**
	 * Reference order of the toolbar views; relayoutToolbarItems uses it to find where a restored
	 * item belongs on mainToolbar.
	 */
    /**
     * editableViews lists the items that may be marked dirty, and dirtyItems collects them without
     * duplicates.
     */
    /**
     * Holds mainToolbar's elements as they were at the end of the last rebuild; dirtyItems is
     * emptied at the start of each rebuild.
     */
	public final ArrayList editableViews = new ArrayList<>();
	/**
	 * Items allowed to move between mainToolbar and bottomToolbar3; overflow moves them front to
	 * back and restoring walks back to front, so the last item moved out is the first to return.
	 */
	public final ArrayList dirtyItems = new ArrayList<>();

	/**
	 * With isBlockTool true only the modes 15–18 items are updated; the per-tool items and the
	 * menuItem drop-down stay as they are, while undoItem is still updated unless in edit mode.
	 */
	public final void refreshToolbarSelection(boolean isBlockTool) {
		if (!isBlockTool) {
			fillItem.setSelected(currentMode2 == 1);
			hintItem2.setSelected(currentMode2 == 2);
			if (!editMode) {
				checkItem2.setSelected(currentMode2 == 3);
				clearItem2.setSelected(currentMode2 == 4);
				checkItem3.setSelected(currentMode2 == 8);
				checkItem4.setSelected(currentMode2 == 12);
				hintItem3.setSelected(currentMode2 == 13);
				eraserItem.setSelected(currentMode2 == 14);
				settingsItem.setSelected(currentMode2 == 9);
				shareItem.setSelected(currentMode2 == 10);
				aboutItem.setSelected(currentMode2 == 11);
			}
			checkItem6.setSelected(currentMode2 == 5);
		}

		if (!editMode) {
			bottomToolbarA.setSelected(currentMode2 == 15);
			checkItem5.setSelected(currentMode2 == 16);
			colorItemThree.setSelected(currentMode2 == 17);
			colorItemFour.setSelected(currentMode2 == 18);
		}

		if (!isBlockTool) {
			ToolbarItem toolbarItem = null;
			// Three-step choice for menuItem: the active mode's item in bottomToolbar becomes the
			// new default; failing that the remembered defaultMode's item; failing that the first
			// item, whose mode is looked up by user index. Example: currentMode2 4 with no item
			// there and defaultMode 1 present shows mode 1's item, left unselected because 4 != 1.
			if (defaultMode != currentMode2) {
				toolbarItem = bottomToolbar.findItemById(MathUtil2.toItemId(currentMode2));
				if (toolbarItem != null) {
					defaultMode = currentMode2;
				}
			}
			if (toolbarItem == null) {
				toolbarItem = bottomToolbar.findItemById(MathUtil2.toItemId(defaultMode));
				if (toolbarItem == null) {
					toolbarItem = bottomToolbar.getFirstItem();
					if (toolbarItem != null) {
						defaultMode = MathUtil2.values(18)[toolbarItem.getUserInd()];
					}
				}
			}
			if (toolbarItem != null) {
				menuItem.setSelectedItem(toolbarItem);
				menuItem.setSelected(currentMode2 == defaultMode);
			}
		}

		// Edit mode stops here, so leftToolbar, undoItem and lastSelectedIndex2 are left untouched
		// while editing.
		if (editMode) {
			return;
		}

		// Same fallback as for menuItem, applied to leftToolbar; an empty leftToolbar returns
		// without changing undoItem.
		ToolbarItem toolbarItem2 = null;
		if (lastSelectedIndex2 != currentMode2) {
			toolbarItem2 = leftToolbar.findItemById(MathUtil2.toItemId(currentMode2));
			if (toolbarItem2 != null) {
				lastSelectedIndex2 = currentMode2;
			}
		}
		if (toolbarItem2 == null) {
			toolbarItem2 = leftToolbar.findItemById(MathUtil2.toItemId(lastSelectedIndex2));
			if (toolbarItem2 == null) {
				toolbarItem2 = leftToolbar.getFirstItem();
				if (toolbarItem2 == null) {
					return;
				}
				lastSelectedIndex2 = MathUtil2.values(18)[toolbarItem2.getUserInd()];
			}
		}
		undoItem.setSelectedItem(toolbarItem2);
		undoItem.setSelected(currentMode2 == lastSelectedIndex2);
	}

	/**
	 * Fits the visible items of mainToolbar to the space along the toolbar axis, moving the extras
	 * to bottomToolbar3 or bringing them back, then refreshes sizes and layout.
	 */
	public final void relayoutToolbarItems() {
		if (boardView == null) {
			return;
		}
		int fitDim;
		int width = adContainer.getWidth();
		int height = adContainer.getHeight();
		// Before the first layout pass the wrapper is zero-sized, and the item count would be
		// meaningless.
		if (width == 0 || height == 0) {
			return;
		}
		// fitDim is the length along the toolbar's own axis: height when the toolbars run
		// vertically, width otherwise.
		if (verticalLayout) {
			fitDim = height;
		} else {
			fitDim = width;
		}
		int toolbarIconSize = (int) getResources().getDimension(R.dimen.tb_ico_sz);
		int pad = (int) getResources().getDimension(R.dimen.tb_pad);
		// Example: fitDim 720, pad 8 and icon size 48 give (720 - 16) / 48 = 14 slots, and compact
		// mode allows 15.
		int maxItems = (fitDim - (pad * 2)) / toolbarIconSize;
		if (maxItems <= 0) {
			return;
		}
		if (compactMode) {
			maxItems++;
		}
		int itemCount = 0;
		ArrayList<View> elementsIter = mainToolbar.getElementsIter();
		int size = elementsIter.size();
		for (int i = 0; i < size; i++) {
			View view = elementsIter.get(i);
			// Only visible ToolbarItem views take a slot; other element views and hidden items are
			// ignored.
			if ((view instanceof ToolbarItem) && view.getVisibility() == View.VISIBLE) {
				itemCount++;
			}
		}

		// dirtyItems = items that may move between the main toolbar and bottomToolbar3
		ArrayList dirtyItems = this.dirtyItems;
		if (itemCount > maxItems) {
			// Too many items -- move overflowing ones to bottomToolbar3
			int idx = 0;
			// Stops once the count fits or the list runs out, so the bar can still overflow when
			// too few items are movable; items already off mainToolbar are skipped without
			// changing the count.
			while (itemCount > maxItems && idx < dirtyItems.size()) {
				ToolbarItem item = (ToolbarItem) dirtyItems.get(idx);
				Toolbar parent = item.getParentToolbar();
				if (parent == mainToolbar) {
					parent.removeElement(item, false);
					// Any moved item other than redoItem, hintItem or the one with id 0xf5 goes to
					// the front of bottomToolbar3.
					int insertIdx = 0;
					if (item == redoItem) {
						// placed before the last element of bottomToolbar3
						if (bottomToolbar3.getElementsCount() > 0) {
							insertIdx = bottomToolbar3.getElementsCount() - 1;
						} else {
							insertIdx = 0;
						}
					} else if (item == hintItem) {
						// placed right before redoItem
						insertIdx = bottomToolbar3.elements.indexOf(redoItem);
						if (insertIdx < 0) {
							insertIdx = 0;
						}
					} else if (item.getItemId() == 0xf5) {
						// appended at the end
						insertIdx = bottomToolbar3.getElementsCount();
					}
					bottomToolbar3.addElement(insertIdx, item, false);
					itemCount--;
				}
				idx++;
			}
		} else if (itemCount < maxItems) {
			// Room available -- restore items from bottomToolbar3 back to main
			int idx = dirtyItems.size() - 1;
			// Restores only while a slot is free; items already on mainToolbar are skipped, which
			// keeps the walk from undoing earlier positions.
			while (itemCount < maxItems && idx >= 0) {
				ToolbarItem item = (ToolbarItem) dirtyItems.get(idx);
				Toolbar parent = item.getParentToolbar();
				if (parent != mainToolbar) {
					parent.removeElement(item, false);
					// Insert after the nearest preceding editable item already on the main toolbar
					ArrayList editable = editableViews;
					int editableIdx = editable.indexOf(item);
					int insertAt;
					// If no earlier view in editableViews is found on mainToolbar, the item goes
					// to the front of the main bar.
					if (editableIdx <= 0) {
						insertAt = 0;
					} else {
						int prevIdx = editableIdx;
						while (true) {
							prevIdx--;
							if (prevIdx <= 0) {
								insertAt = 0;
								break;
							}
							View prevView = (View) editable.get(prevIdx);
							int pos = mainToolbar.elements.indexOf(prevView);
							if (pos != -1) {
								insertAt = pos + 1;
								break;
							}
						}
					}
					mainToolbar.addElement(insertAt, item, false);
					itemCount++;
				}
				idx--;
			}
		}
		// After the moves, bottomToolbar3 re-wraps its rows to fitDim and the main bar resizes, so
		// both match the new distribution before layout runs.
		bottomToolbar3.fitElementsPerRow(fitDim);
		updateUndoRedoEnabled();
		mainToolbar.resizeItems(true, true);
		layoutToolbars2();
		// Task 14 is posted rather than run, so it executes after the current UI pass.
		getUiHandler().post(new ActionTask(this, 14));
		refreshLayout();
	}

	/**
	 * Reloads the edit-mode background image; outside edit mode or without a saved file the
	 * current bitmap is kept.
	 */
	public final void reloadBackground() {
		if (!editMode || !hasSavedFile()) {
			return;
		}
		// Recycling and replacing happen under lock, so other code synchronizing on lock never
		// sees a recycled bitmap.
		synchronized (lock) {
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			File backImageFile = getBackImageFile();
			// With no background file the bitmap stays null and the method returns without
			// touching the seek bar or refreshing the overlay.
			if (backImageFile == null) {
				return;
			}
			backgroundBitmap = AtomicHelperBase.decodeScaledBitmap(backImageFile, null, null, 512, 512);
			backgroundFitType = UApp.instance.getInt(0, "LAY_BACK_FIT_TYPE");
			// The zoom seek bar is visible only when a bitmap was decoded, and the panel is
			// re-laid out to take the change.
			boolean isVisible = backgroundBitmap != null;
			View seekBar = backBar;
			if (seekBar != null) {
				seekBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				updatePanelLayout(true, false, false);
			}
		}
		// The overlay is refreshed after the lock is released, so it redraws with the new bitmap
		// and fit type.
		boardView.overlay.onRefresh();
	}

	/**
	 * The first three rule strings are joined with newlines and passed to MathUtil.join with a
	 * blank-line separator; the sync text is appended, markup is applied to the spannable, and the
	 * result is shown in a dialog with an embedded guide layout.
	 */
	public final void showGameRules(boolean replay) {
		String msg = MathUtil.join(getString(R.string.game_rules_p0) + '\n' + getString(R.string.game_rules) + '\n' + getString(R.string.game_rules_p2), "\n\n")
				.append(getString(R.string.game_rules_sync)).toString();

		SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
		SpanTextUtils.applyMarkup(this, ssb);
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_guide_embed, null);
		CustomDialog.showDecoratedDialog(this, ssb, false, null, true, true, true, 0, view, true, R.dimen.dlg_ext_w, false, false, false, null);
		// Only a non-replay opening logs the "open_guide" event.
		if (!replay)
			UApp.instance.logEvent("open_guide");
	}

	/**
	 * Shows the stylus icon with an accent when dirty is true, and the move icon without accent
	 * otherwise.
	 */
	public final void updateStylusButton() {
		ToolbarItem toolbar_item = toolbarItems[0];
		toolbar_item.setImageResource(dirty ? R.drawable.ic_stylus_mode : R.drawable.ic_move);
		toolbar_item.setAccent(this.dirty);
	}

	/**
	 * Places customToolbar inside its parent from floatingX and cellIndex; autoHide skips it, and
	 * nothing is placed until the parent has a size.
	 */
	public final void positionFloatingView() {
		if (autoHide) {
			return;
		}
		View view = customToolbar;
		int x = floatingX;
		int y = cellIndex;
		View parent = ((View) view.getParent());
		if (parent != null) {
			int parentWidth = parent.getWidth();
			int parentHeight = parent.getHeight();
			if (parentWidth > 0 && parentHeight > 0) {
				// AT_MOST specs keep the measured toolbar no larger than the parent, so the free
				// space px and py is never negative.
				view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST));
				int childW = view.getMeasuredWidth();
				int childH = view.getMeasuredHeight();
				int px = parentWidth - childW;
				int py = parentHeight - childH;
				if (x < 0) {
					px /= 2;
				} else {
					// Example: parent 1000 wide, child 200 leaves 800 free; floatingX 5000 gives a
					// left margin of 400, and a negative floatingX also gives 400. Parent 1600
					// high, child 100 and cellIndex -1 give 1500 * 3 / 4 = 1125.
					px = x * px / 10000;
				}
				if (y < 0) {
					py = py * 3 / 4;
				} else {
					py = y * py / 10000;
				}
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// Margins are written and layout requested only when the position changed, which
				// avoids needless layout passes.
				if (px != lp.leftMargin || py != lp.topMargin) {
					lp.leftMargin = px;
					lp.topMargin = py;
					view.requestLayout();
				}
			}
		}
		refreshLayout();
	}

	/**
	 * Shows or hides the tools panel bottomToolbar4; force lets a hide go through while the panel
	 * is pinned.
	 */
	public final void setPanelVisible(boolean visible, boolean force) {
		// Showing is refused unless the player joined the guild and the screen is not animating,
		// read-only or in edit mode.
		if (visible &&
				(!BoardState.instance.joined
						|| animating
						|| isReadOnly || editMode)) {
			return;
		}
		if (visible == panelVisible) return;
		if (!visible) {
			// The bottom bar is reset on every hide request, even when a pinned panel then stays
			// visible.
			setBottomBarShown(0, false);
		}
		if (visible || !isPanelPinned || animating || force) {

			// Opening the panel always unpins it and resets the pin icon.
			if (visible && isPanelPinned) {
				isPanelPinned = false;
				pinToggleItem.setImageResource(R.drawable.ic_pin_blk);
			}
			if (visible) {
				// The gradient background is built once, on the first show.
				if (!isPanelBackgroundSet) {
					bottomToolbar4.setBackground(GuildScreen.createGradientDrawable(this));
					isPanelBackgroundSet = true;
				}
				setTopBarShown(false, true);
			}
			if (CardState.animationsEnabled) {
				animateFlip(bottomToolbar4, visible);
			}
			if (visible) {
				bottomToolbar4.setVisibility(View.VISIBLE);
			} else {
				if (CardState.animationsEnabled) {
					// With animations on, visibility is not changed here, so the panel stays on
					// screen while the flip runs and task 22 is posted 100 ms later.
					getUiHandler().postDelayed(new ActionTask(this, 22), 100L);
				} else {
					bottomToolbar4.setVisibility(View.INVISIBLE);
				}
			}
			panelVisible = visible;
			refreshLayout();
		}
	}

	/**
	 * Applies the toolbar-position preference and returns true only when the toolbar axis flipped
	 * between horizontal and vertical.
	 */
	public final boolean updateToolbarOrientation() {
		if (boardView == null) {
			return false;
		}
		int width = gameLayout.getWidth();
		int height = gameLayout.getHeight();
		if (width == 0 || height == 0) {
			return false;
		}
		boolean wasVertical = verticalLayout;
		boolean wasReversed = reversedLayout;
		int toolbarPos;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbarPos = UApp.instance.getIntPref(2, "land_toolbar");
		} else {
			toolbarPos = UApp.instance.getIntPref(0, "port_toolbar");
		}
		// Preference value 1 or 2 means vertical and 1 also means reversed; landscape defaults to
		// 2 and portrait to 0. Animation forces horizontal. Example: landscape with no stored
		// value gives vertical, not reversed.
		boolean vertical = !animating && (toolbarPos == 1 || toolbarPos == 2);
		verticalLayout = vertical;
		reversedLayout = vertical && toolbarPos == 1;
		// Hint-count text size and position are set on every call, not only when the axis changes.
		if (!editMode) {
			cursorToolItem.setBarTextSize(0, getResources()
					.getDimension(verticalLayout ? R.dimen.text_hint_count2_sz : R.dimen.text_hint_count_sz));
			float textX = getResources().getDimension(R.dimen.text_hint_count_x);
			float textY = getResources()
					.getDimension(verticalLayout ? R.dimen.text_hint_count2_y : R.dimen.text_hint_count_y);
			cursorToolItem.setBarOffset(0, (int) textX, (int) textY);
			float textX2 = getResources().getDimension(R.dimen.text_hint_count2_x);
			float textY2 = getResources().getDimension(R.dimen.text_hint_count2_y);
			cursorToolItem.setBarOffset(1, (int) textX2, (int) textY2);
			updateHintButtons();
		}
		boolean orientationChanged;
		// On an axis flip every container swaps width and height and each toolbar switches axis;
		// the panels wrap at 3 items per row when vertical and 8 when horizontal.
		if (verticalLayout != wasVertical) {
			toggleOrientation(gameLayout, false, false);
			swapLayoutSize(adContainer);
			toggleOrientation(toolsLayout, false, false);
			swapLayoutSize(toolsLayout);
			toggleOrientation(gameAndToolbarLayout, true, false);
			swapLayoutSize(swipeLayout);
			swapLayoutSize(progressFrame);
			toggleOrientation(bottomBar3, true, false);
			swapLayoutSize(progressBar);
			progressBar.setVertical(verticalLayout);
			swapLayoutSize(progressBar2);
			progressBar2.setVertical(verticalLayout);
			swapLayoutSize(colorBarHolder);
			toggleOrientation(colorBar, true, true);
			swapLayoutSize(findViewById(R.id.tb_frame));
			mainToolbar.setVerticalMode(verticalLayout, false);
			bottomToolbar3.setVerticalMode(verticalLayout, false);
			bottomToolbar.setVerticalMode(verticalLayout, true);
			leftToolbar.setVerticalMode(verticalLayout, true);
			extraToolbar.setVerticalMode(verticalLayout, true);
			bottomToolbar2.setVerticalMode(verticalLayout, true);
			centerToolbar.setVerticalMode(verticalLayout, true);
			// customToolbar turns vertical only when autoHide is on as well.
			customToolbar.setVerticalMode(autoHide && verticalLayout, true);
			Toolbar panel = this.bottomToolbar4;
			panel.maxElements = verticalLayout ? 3 : 8;
			panel.relayoutRows();
			panel.updateMinSize();
			panel.requestLayout();
			Toolbar panel2 = this.bottomToolbar5;
			panel2.maxElements = verticalLayout ? 3 : 8;
			panel2.relayoutRows();
			panel2.updateMinSize();
			panel2.requestLayout();
			VerticalTextView hintView = (VerticalTextView) findViewById(R.id.colorsEdHint);
			boolean hintVertical = verticalLayout;
			boolean hintTopDown = !reversedLayout;
			// setOrientation asks for a layout only when the hint's vertical flag actually changes.
			hintView.setOrientation(hintVertical, !hintTopDown);
			orientationChanged = true;
		} else {
			orientationChanged = false;
		}
		// gameAndToolbarLayout moves to the start of gameLayout when reversed and to the end otherwise,
		// putting the toolbars on the other side of the board.
		if (reversedLayout != wasReversed) {
			gameLayout.removeView(gameAndToolbarLayout);
			ViewGroup group = gameLayout;
			LinearLayout layout = gameAndToolbarLayout;
			if (reversedLayout) {
				group.addView(layout, 0);
			} else {
				group.addView(layout);
			}
			bottomToolbar3.setRowsReversed(reversedLayout);
			leftToolbar.setRowsReversed(reversedLayout);
			setReversed(toolsLayout, reversedLayout);
			setReversed(bottomToolbar3, reversedLayout);
		}
		// Fresh layout params are built and RelativeLayout rules re-added; the numbers are
		// RelativeLayout verb constants with -1 meaning true.
		if (verticalLayout != wasVertical || reversedLayout != wasReversed) {
			View tbFrame = findViewById(R.id.tb_frame);
			RelativeLayout.LayoutParams holderParams = resetLayoutParams(bottomBar3);
			RelativeLayout.LayoutParams colorBarParams = resetLayoutParams(colorBarHolder);
			RelativeLayout.LayoutParams tbFrameParams = resetLayoutParams(tbFrame);
			RelativeLayout.LayoutParams textParams = resetLayoutParams(progressText);
			float density = getResources().getDisplayMetrics().density;
			int pad = getResources().getDimensionPixelSize(R.dimen.tb_pad);
			int holderPad = Math.round(3.0F * density);
			int colorBarMargin = Math.round(density * 2.0F);
			// Horizontal chain: holder at parent top and left of the badge, colour bar below the
			// holder, toolbar frame below the colour bar, text at parent right and top-aligned
			// with the holder. Example: density 2 gives 6 px holder padding and a 4 px colour-bar
			// margin.
			if (!verticalLayout) {
				holderParams.addRule(10, -1);
				holderParams.addRule(0, R.id.progrBadge);
				colorBarParams.addRule(3, R.id.progrHolder);
				tbFrameParams.addRule(3, R.id.colorBarHolder);
				textParams.addRule(11, -1);
				textParams.addRule(6, R.id.progrHolder);
				bottomBar3.setPadding(pad, holderPad, pad, 0);
				colorBarParams.setMargins(0, colorBarMargin, 0, 0);
				progressText.setMinWidth(labelMinWidth);
			} else if (!reversedLayout) {
				holderParams.addRule(9, -1);
				holderParams.addRule(2, R.id.progrBadge);
				colorBarParams.addRule(1, R.id.progrHolder);
				tbFrameParams.addRule(1, R.id.colorBarHolder);
				textParams.addRule(12, -1);
				textParams.addRule(5, R.id.progrHolder);
				bottomBar3.setPadding(holderPad, pad, 0, pad);
				colorBarParams.setMargins(colorBarMargin, 0, 0, 0);
				progressText.setMinWidth(0);
			} else {
				tbFrameParams.addRule(9, -1);
				colorBarParams.addRule(1, R.id.tb_frame);
				holderParams.addRule(1, R.id.colorBarHolder);
				holderParams.addRule(2, R.id.progrBadge);
				textParams.addRule(12, -1);
				textParams.addRule(7, R.id.progrHolder);
				bottomBar3.setPadding(0, pad, holderPad, pad);
				colorBarParams.setMargins(0, 0, colorBarMargin, 0);
				progressText.setMinWidth(0);
			}
			bottomBar3.setLayoutParams(holderParams);
			colorBarHolder.setLayoutParams(colorBarParams);
			tbFrame.setLayoutParams(tbFrameParams);
			progressText.setLayoutParams(textParams);
		}
		// onLayoutChanged runs on every call while autoHide is on, even with no orientation
		// change.
		if (verticalLayout != wasVertical || reversedLayout != wasReversed || autoHide) {
			onLayoutChanged();
		}
		updateToolbarState();
		bottomBar3.setVisibility(getToolbarVisibility());
		return orientationChanged;
	}

	/**
	 * Adds one palette button to bottomBar: either the "+" add button or a button for the slot w2,
	 * inserted at index or appended when index is -1.
	 */
	public final void addPaletteButton(PaletteColorSlot w2, boolean isNew, int index) {
		PaletteBtn button = new PaletteBtn(this);
		// Zero width with weight 1 makes all palette buttons share the bar's length equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
		int margin = (int) (density * 1f);
		// The margin is at least 1 px: density 0.75 gives (int) 0.75 = 0, raised to 1.
		margin = Math.max(margin, 1);
		lp.leftMargin = lp.rightMargin = margin;
		button.setLayoutParams(lp);
		if (verticalLayout) {
			swapLayoutSize(button);
		}
		// The "+" button gets a fixed dark multiply filter; a colour button uses the filter at
		// w2.color in colorFilters.
		button.setPaperColorFilter(isNew ? new PorterDuffColorFilter(0xFF202020, PorterDuff.Mode.MULTIPLY) : colorFilters[w2.index]);
		if (isNew) {
			TextView textView = new TextView(this);
			textView.setText("+");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 20f);
			textView.setTextColor(0xFFFFFFFF);
			button.setGravity(Gravity.CENTER);
			button.addView(textView);
			button.setTag("+");
			button.setOnClickListener(new ActionClickListener(this, 10, button));
		} else {
			// The slot and its button refer to each other, through w2.button and the view tag.
			w2.button = button;
			button.setTag(w2);
			button.setOnClickListener(new PaletteClickListener(this, w2, 0));
			button.setOnLongClickListener(new ListListener(this, w2, 0));
		}
		ViewGroup group = colorBar;
		// Inserting at an index also applies the sound setting and selects w2; appending with -1
		// does neither.
		if (index != -1) {
			group.addView(button, index);
			button.setSoundEffectsEnabled(UApp.instance.soundEnabled);
			selectTool(w2, false, false);
		} else {
			group.addView(button);
		}
		// The "+" button is hidden once the grid holds 12 or more colours.
		if (isNew && gameState2.colors.length >= 12) {
			button.setVisibility(View.GONE);
		}
		button.setFocusable(false);
	}

	/**
	 * Returns to prevScreenMode only from screen modes 6, 7 or 8, and returns true when it did so.
	 */
	public final boolean restorePreviousMode() {
		int mode = this.screenMode;
		if (mode != 6 && mode != 8 && mode != 7) {
			return false;
		}
		setScreenMode(prevScreenMode);
		return true;
	}

    /*
     * Manages the puzzle screen's toolbars, zoom animation, hint purchase dialog and saved draw mode,
     * and keeps their shared state in public fields. historyIndex and undoStack decide which undo and
     * redo controls are enabled. animateZoomTo stores a zoom start and target in the anim* fields and
     * then asks boardView to refresh. The item toolbars are rebuilt from
     * BoardState.instance.inventory, keeping only entries whose item is noSell and whose minLevel
     * matches the requested level. Show and hide calls animate only when the requested visibility
     * differs from bottomBarShown or eraserHidden; with animations on, hiding posts an ActionTask
     * after a delay instead of setting visibility at once.
     */

    public float animStartZoom;
    public int cursorY2;
    public volatile Typeface boldFont;
    /**
     * Set to the requested duration when a timed zoom starts; while it is non-zero, animateZoomTo
     * compares a new target against animStart rather than against the current scale.
     */
    public int animState;
    public boolean adShown;
    public RelativeLayout mainLayout;
	/**
	 * Read outside the UI thread, hence volatile; applyTheme sets it from the loaded font's scale.
	 */
    /**
     * Starts at 1.0F, and is volatile for the same cross-thread visibility reason as the typefaces
     * above.
     */
    public volatile float zoomScale = 1.0F;
    public ToolbarItem optionsItem;
    public ToolbarItem fillItem2;
    public ToolbarItem hintButton;
    public ToolbarItem clearItem5;
    public ToolbarItem anchorItem;
    public boolean animatePan;
    public float animStartX;
    public float animStartY;
    public float animPrevX;
    public float animPrevY;
    public int animDuration;
    public boolean batteryAttached;
    public TextView batteryText;
    public BottomDialog hintDialog;
    public CustomDialog exitDialog;
    /**
     * Only bit 4 of its flags is read here; with isReadOnly set, that bit makes solveLines return
     * without touching anything.
     */
    /**
     * Tutorial for the opened map id, looked up only for timed puzzles outside the editor; a
     * non-null value switches the screen to read-only.
     */
    public HintStrategy gameState3;
    public boolean hasPendingAction;
    public boolean hintsShown;
    /**
     * Hint budget set by startGame: a base of 15 plus bonuses, never below 0 when board state is
     * active.
     */
    public int hintCount = 0;
    /**
     * Undo history; historyIndex points at the current entry, so undo needs historyIndex > 0 and
     * redo needs an entry after it.
     */
    /**
     * History entries, each an Answers record, addressed by historyIndex.
     */
    /**
     * Undo history, paired with `historyPos`. `nextTutorialStep` clears both when `resetOnStep` is
     * set.
     */
    /**
     * History entries indexed by historyIndex; onClickToolsLock clears it and starts it again with
     * a single pushHistory call.
     */
	/**
	 * Snapshots of gameState taken by pushHistory; entries above historyIndex form the redo branch
	 * and are cut off by the next new snapshot.
	 */
    /**
     * A raw Stack, so pushes and pops are last-in first-out and popped values must be cast. It
     * starts empty.
     */
    public final Stack undoStack = new Stack<>();
    /**
     * Index into undoStack of the entry that restoreFromHistory loads; resetPuzzle sets it back to
     * 0.
     */
    /**
     * Position of the current entry in undoStack: undo never moves it below 0, and redo never
     * moves it above undoStack.size() - 1.
     */
    /**
     * Position inside undoStack. Redo is allowed only while it is below size minus one, and undo
     * only while it is above zero, so it always stays a valid index.
     */
	/**
	 * Position in undoStack of the state now on the board; pushHistory sets it to the top and
	 * compares new snapshots against that entry.
	 */
    /**
     * After a successful save, historyIndex is copied into filledCount to record the saved
     * position.
     */
    public int historyIndex;
    /**
     * A single reusable task, so setTopBarShown can cancel a pending auto-hide with
     * removeCallbacks before it schedules a new one.
     */
    public final ActionTask hideBarsTask = new ActionTask(this, 16);
    public boolean bottomBarBackgroundSet;
    public boolean bottomBarShown;
    public boolean hintsEnabled;

    public boolean crossOutNumbers;
    public boolean drawMode;
    public int hideMenu;
	public int blankCount = 0;
    public boolean autoCheck2;
    public boolean hintsVisible;
    /**
     * -1 means no color chosen; startGame resets it each round.
     */
    public int colorIndex = -1;
    public boolean answerRevealed;
    /**
     * zoomLevel2 and dragDistance hold the minimum and maximum locked header cell size in pixels;
     * dragStartX divided by an axis count gives a further lower bound.
     */
    public float zoomLevel2;
    public boolean hasBatchPaint;
    public boolean cursorLocked;

    /**
     * Both controls must exist before anything changes. hintItem follows undo availability and
     * redoItem follows redo availability; for example, with three entries and historyIndex 2,
     * hintItem is enabled and redoItem is disabled because 2 is not below 3 - 1.
     */
    public final void updateUndoRedoEnabled() {
        if (this.hintItem != null && this.redoItem != null) {
            this.hintItem.setEnabled(this.historyIndex > 0);
            this.redoItem.setEnabled(this.historyIndex < this.undoStack.size() - 1);
        }
    }

    /**
     * A locked item is never queued. Only items already in editableViews are
     * added, and each one at most once.
     */
    public final void markItemDirty(ToolbarItem item) {
        if (item.locked) {
            return;
        }
        if (this.editableViews.contains(item) && !this.dirtyItems.contains(item)) {
            this.dirtyItems.add(item);
        }
    }

    /**
     * The force argument is the requested visibility. Showing is refused while items are disabled,
     * during animation, in read-only mode or in edit mode; hiding always goes ahead. The toolbar
     * is rebuilt only when showing, and the visibility change runs only when force differs from
     * bottomBarShown.
     */
    public final void setBottomBarShown(int level, boolean force) {
        if (force && (!BoardState.instance.joined || this.animating || this.isReadOnly || this.editMode))
            return;
        if (force) {
            this.bottomToolbar5.clearElements(false);
            if (canEditBoard()) {
                // Batches the adds so rows are laid out once, by relayoutRows, after the loop.
                this.bottomToolbar5.deferRelayout = true;
                boolean hasReadOnly = level == 1 && !BoardState.instance.finished2 && BoardState.instance.isBitSet(39);
                int stackLimit = ((Item2) BoardState.activeItemsById.get(112)).stackLimit;
                int count = ((ArrayList) BoardState.instance.inventory.entries).size();
                // Runs count + 1 times, with a null entry on the last pass, so the item 99 button
                // still gets added after every entry when no matching entry came before it.
                for (int i = 0; i <= count; i++) {
                    ItemEntry itemEntry = i != count ? (ItemEntry) ((ArrayList) BoardState.instance.inventory.entries).get(i) : null;
                    if (itemEntry == null || (itemEntry.item.noSell && itemEntry.item.minLevel == level)) {
                        // Item 99 goes in front of the first matching entry whose stackLimit is
                        // above item 112's. For example, with limit 5 and matching entries of
                        // stackLimit 3 and 8, it lands between them; clearing hasReadOnly then
                        // keeps it from being added twice.
                        if (hasReadOnly && (itemEntry == null || itemEntry.item.stackLimit > stackLimit)) {
                            Item2 item = (Item2) BoardState.activeItemsById.get(99);
                            this.bottomToolbar5.addElement(-1, createToolbarItem(99, item.sortOrder, 1, true, false), false);
                            hasReadOnly = false;
                        }
                        if (itemEntry != null) {
                            int sortOrder = itemEntry.item.sortOrder;
                            this.bottomToolbar5.addElement(-1, createToolbarItem(itemEntry.item.itemId, sortOrder, itemEntry.count(), false, true), false);
                        }
                    }
                }
                // An expanding separator takes the spare space, which pushes optionsItem to the
                // far end of the row.
                ExtraToolbarItem item2 = new ExtraToolbarItem(this);
                item2.expand = true;
                item2.separator = true;
                this.bottomToolbar5.addElement(-1, item2, false);
                this.bottomToolbar5.addElement(-1, this.optionsItem, false);
                this.bottomToolbar5.deferRelayout = false;
                this.bottomToolbar5.relayoutRows();
                this.bottomToolbar5.resizeItems(true, false);
                BaseActivity.enableSoundFxReqByPref(this.bottomToolbar5);
                updateButtons();
                updateToolbarState();
            }
        }
        if (force != this.bottomBarShown) {
            // The gradient background is created lazily, the first time the bar is shown, and
            // never again.
            if (force && !this.bottomBarBackgroundSet) {
                this.bottomToolbar5.setBackground(GuildScreen.createGradientDrawable(this));
                this.bottomBarBackgroundSet = true;
            }
            if (CardState.animationsEnabled) {
                animateFlip(this.bottomToolbar5, force);
            }
            if (force) {
                this.bottomToolbar5.setVisibility(0);
            } else if (CardState.animationsEnabled) {
                // With animations on, the bar stays visible while the flip runs, and a task is
                // posted 100 ms later in place of setVisibility(4).
                getUiHandler().postDelayed(new ActionTask(this, 23), 100L);
            } else {
                this.bottomToolbar5.setVisibility(4);
            }
            this.bottomBarShown = force;
            refreshLayout();
        }
    }

    /**
     * Does nothing unless the grid is colored and edit mode is off. The custom slot always uses
     * index 0; otherwise the palette's color value picks the slot.
     */
    public final void applyPaperColor(final PaletteColorSlot palette, final boolean custom, final int newColor) {
        if (!this.gameState2.colored || this.editMode)
            return;
        final int idx = custom ? 0 : palette.index;
        // All work is skipped when the color is unchanged, so repeating the same color adds no
        // history entry.
        if (this.gameState2.colors[idx] != newColor) {
            this.gameState2.colors[idx] = newColor;
            this.gameState2.refreshColors();
            // The filter is rebuilt from the stored color with MULTIPLY, so the erase icon or
            // palette button is tinted with the new paper color.
            this.colorFilters[idx] = new PorterDuffColorFilter(this.gameState2.colors[idx], PorterDuff.Mode.MULTIPLY);
            if (custom) {
                updateEraseIcon();
            } else {
                palette.button.setPaperColorFilter(this.colorFilters[idx]);
                palette.button.invalidate();
            }
            pushHistory(false, false);
            stopGameTimers();
        }
    }

    /**
     * When temporary is true, nothing is written; the toolbar selection is still refreshed and
     * prefs are still saved. Read-only mode also blocks every setPref write, while the in-memory
     * defaultMode and cursorY2 can still change.
     */
    public final void saveDrawMode(boolean setDefault, boolean setCursor, boolean setActive, boolean temporary) {
        UApp.instance.settingsChanged = true;
        if (!temporary) {
            if (!this.isReadOnly) {
                // Edit mode and normal play keep separate names for the saved mode.
                UApp.instance.setPref(MathUtil2.asString(this.currentMode2), this.editMode ? "mode_draw_ed" : "mode_draw");
            }
            // currentMode2 becomes the default only when bottomToolbar has an item for that mode;
            // a mode without a button there leaves defaultMode as it was.
            if (setDefault && this.bottomToolbar.findItemById(MathUtil2.toItemId(this.currentMode2)) != null) {
                this.defaultMode = this.currentMode2;
                if (!this.isReadOnly) {
                    UApp.instance.setPref(MathUtil2.asString(this.currentMode2), this.editMode ? "MODE_DRAW_LASTFILL_ED" : "MODE_DRAW_LASTFILL");
                }
            }
        }
        // In the same way, cursorY2 follows the mode only when leftToolbar has an item for it.
        if (setCursor && this.leftToolbar.findItemById(MathUtil2.toItemId(this.currentMode2)) != null) {
            this.cursorY2 = this.currentMode2;
            if (!temporary && !this.isReadOnly) {
                UApp.instance.setPref(MathUtil2.asString(this.currentMode2), "mode_draw_sm");
            }
        }
        UApp.instance.savePrefs();
        refreshToolbarSelection(temporary);
        if (!temporary) {
            // The palette button for activeToolIndex is refreshed only in colored puzzles, and the
            // null checks cover a missing palette or button.
            if (setActive && this.gameState2.colored) {
                PaletteColorSlot palette = findPalette(this.activeToolIndex);
                if (palette != null) {
                    PaletteBtn button = palette.button;
                    if (button != null) {
                        button.updateState(true, isPuzzleMode());
                    }
                }
            }
            handlePendingMode();
        }
    }

    /**
     * Nothing happens until boardReady is true. In read-only mode a refresh is scheduled when the
     * current level's type is 6.
     */
    public final void showLockbarHints() {
        if (this.boardReady) {
            if (this.isReadOnly) {
                GameState gs = currentLevelInfo();
                if (gs != null && gs.type == 6)
                    scheduleRefresh();
            }
            // Read-only mode always shows the hint texts; otherwise they appear only while the
            // "lockbar_hints_shown" flag is still false. A task is then posted 250 ms later.
            if (this.isReadOnly || !UApp.instance.getBool("lockbar_hints_shown", false)) {
                TextView lockbarHint1 = findViewById(R.id.lockbar_hint1);
                TextView lockbarHint2 = findViewById(R.id.lockbar_hint2);
                TextView lockbarHint3 = findViewById(R.id.lockbar_hint3);
                lockbarHint1.setText(getString(R.string.lockbar_zoom));
                lockbarHint2.setText(getString(R.string.lockbar_move));
                lockbarHint3.setText(getString(R.string.lockbar_pan));
                getUiHandler().postDelayed(new ActionTask(this, 27), 250L);
                refreshLayout();
            }
        }
    }

    /**
     * A non-auto request whose target equals the current one is ignored: the target is animStart
     * while a zoom runs, and the current scale otherwise. Auto requests always proceed and also
     * move the scroll position.
     */
    public final void animateZoomTo(float scale, float scrollX, float scrollY, int duration, boolean auto) {
        if (!auto && (this.animState != 0 ? scale == this.animStart : scale == this.scale)) {
            return;
        }
        // A zero or negative duration applies the scale at once. Scroll values are copied only
        // when auto is set; otherwise they are ignored.
        if (duration <= 0) {
            this.scale = scale;
            if (auto) {
                this.scrollX = scrollX;
                this.scrollY = scrollY;
            }
            this.boardView.refreshHud();
            return;
        }
        // For example, a current scale of 1 with target 2 over 300 gives animStartZoom 1,
        // animStart 2 and animState 300. The current scroll goes into animPrevX/Y and the target
        // scroll into animStartX/Y.
        this.animStartZoom = this.scale;
        this.animStart = scale;
        this.animatePan = auto;
        this.animStartX = scrollX;
        this.animStartY = scrollY;
        this.animPrevX = this.scrollX;
        this.animPrevY = this.scrollY;
        this.animDuration = duration;
        this.animState = duration;
        this.boardView.refreshHud();
    }

    /**
     * Adds at most one button to bottomToolbar4: the first inventory entry that is noSell and has
     * this minLevel, after which it returns at once.
     */
    public final void refreshHintItem(int minLevel) {
        ArrayList arrayList = (ArrayList) BoardState.instance.inventory.entries;
        int em = arrayList.size();
        for (int jm = 0; jm < em; jm++) {
            ItemEntry itemEntry = (ItemEntry) arrayList.get(jm);
            if (itemEntry.item.noSell && itemEntry.item.minLevel == minLevel) {
                this.bottomToolbar4.addElement(-1, createToolbarItem(itemEntry.item.itemId, itemEntry.item.sortOrder, itemEntry.count(), false, true), false);
                return;
            }
        }
        // Only when no entry matched, level 1 that is not finished2 with bit 39 set gets the item
        // 99 button, with count 1.
        if (minLevel == 1 && !BoardState.instance.finished2 && BoardState.instance.isBitSet(39)) {
            this.bottomToolbar4.addElement(-1, createToolbarItem(99, ((Item2) BoardState.activeItemsById.get(99)).sortOrder, 1, true, false), false);
        }
    }

    /**
     * Returns null outside read-only mode, before the first step (startGame sets colorIndex to -1)
     * and when colorIndex has run past the end of steps, so callers must check for null.
     */
    public final GameState currentLevelInfo() {
        return this.isReadOnly && this.colorIndex >= 0 && this.colorIndex < this.gameState3.steps.length ? this.gameState3.steps[this.colorIndex] : null;
    }

    /**
     * Does nothing during animation, while the cursor is locked, or while changes are pending.
     * restoreBoard runs before any hint is given or the dialog is shown.
     */
    public final void showHintsDialog(boolean z) {
        if (this.animating || this.cursorLocked || hasPendingChanges()) {
            return;
        }
        restoreBoard();
        // When z is set and hintCount is used up, an owned item 111 is spent first, before the
        // counters are tried.
        if (z && this.hintCount <= 0 && canEditBoard() && BoardState.instance.inventory.hasItem(111)) {
            giveHint((Item2) BoardState.activeItemsById.get(111), false);
            return;
        }
        // Hints come from hintCount first and then, if canShowHint allows, from the EXTRA_HINTS
        // counter. If neither has any and canShowHint is false, nothing happens.
        int hints = this.hintCount;
        if (hints <= 0 && canShowHint()) {
            hints = UApp.instance.getCounter("EXTRA_HINTS").value();
            if (hints <= 0) {

                // A non-null exitDialog means the purchase dialog is already open, so a second one
                // is never stacked on top.
                if (this.exitDialog != null) {
                    return;
                }
                this.exitDialog = new CustomDialog(this);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");

                CustomDialog customDialog = this.exitDialog;

                Drawable background = getResources().getDrawable(R.drawable.dlg_vip_bk);

                customDialog.rootLayout.setBackground(background);
                View view = layoutInflater.inflate(R.layout.dlg_buy_hints, null);
                View findViewById = view.findViewById(R.id.btnItem1);
                View findViewById2 = view.findViewById(R.id.btnItem2);
                View findViewById3 = view.findViewById(R.id.btnItem3);
                // The buttons start disabled. During the cooldown they get no listeners and are
                // never enabled, so the dialog only shows the time left.
                findViewById.setEnabled(false);
                findViewById2.setEnabled(false);
                findViewById3.setEnabled(false);
                long lastHintAt = UApp.instance.getLong("EXTRA_HINTS_TIME");
                // purchases and ads are offered only once the ten-minute cooldown has passed
                final boolean showAdItem = UApp.isTimePassed(lastHintAt, 600000L);
                if (!showAdItem) {
                    // Shows the time left, for example 360000 ms when the last hint was four
                    // minutes ago.
                    String str = formatDuration(lastHintAt + 600000L - System.currentTimeMillis());
                    ((TextView) view.findViewById(R.id.textPrice1)).setText(str);
                    ((TextView) view.findViewById(R.id.textPrice2)).setText(str);
                    ((TextView) view.findViewById(R.id.textPrice3)).setText(str);
                }
                // These flags are shared by the price updater and the delayed enabling task.
                final AtomicBoolean handledItem1 = new AtomicBoolean(false);
                final AtomicBoolean handledItem2 = new AtomicBoolean(false);
                final AtomicBoolean handledItem3 = new AtomicBoolean(false);
                ((TextView) view.findViewById(R.id.textItem1)).setText(UApp.formatCount(this, 30, false, false, getString(R.string.NN_hints)));
                if (showAdItem) {
                    String watch = getString(R.string.watch_ad);
                    int space = watch.indexOf(' ');
                    if (space != -1) {
                        // Breaks the label at its first space so it fits the button on two lines;
                        // a label with no space stays on one line.
                        watch = watch.substring(0, space) + "\n" + watch.substring(space + 1);
                    }

                    TextView textItem4 = (TextView) view.findViewById(R.id.textPrice1);
                    textItem4.setText(watch);
                    float size = getResources().getDimension(R.dimen.rewardAnswerWatchAdSz);
                    textItem4.setTextSize(0, size);

                    findViewById.setOnClickListener(new GameClickListener(this, 1));
                }
                ((TextView) view.findViewById(R.id.textItem2)).setText(UApp.formatCount(this, 80, false, false, getString(R.string.NN_hints)));
                ((TextView) view.findViewById(R.id.textItem3)).setText(UApp.formatCount(this, 200, false, false, getString(R.string.NN_hints)));
                if (showAdItem) {
                    findViewById2.setOnClickListener(new GameClickListener(this, 2));
                    findViewById3.setOnClickListener(new GameClickListener(this, 3));
                    PurchaseManager pm = UApp.instance.purchases;
                    HintPriceUpdater priceUpdater = new HintPriceUpdater(view, findViewById2, findViewById3, this, handledItem2, handledItem1, handledItem3);
                    pm.runWhenReady(priceUpdater);
                }
                if (showAdItem) {
                    Handler h = getUiHandler();
                    // The buttons become usable only after a one-second delay, and only once the
                    // cooldown has passed.
                    h.postDelayed(new EnableViewsTask(findViewById, findViewById2, findViewById3, this, handledItem1, handledItem2, handledItem3), 1000L);
                }

                exitDialog.setContent(2, view, false);
                view.findViewById(R.id.btnCancel).setOnClickListener(new GameClickListener(this, 4));
                exitDialog.setOnDismiss(new HintDismissListener(this, 1));
                exitDialog.show(true);
                return;
            }
        }
        if (hints > 0) {
            giveHint(null, false);
        }
    }

    /**
     * z is the requested shown state. Any pending auto-hide is always cancelled first. Hiding goes
     * ahead only when autoHide is off and either z2 is set or hideMenu is not 2.
     */
    public final void setTopBarShown(boolean z, boolean z2) {
        getUiHandler().removeCallbacks(this.hideBarsTask);
        if (z || (!this.autoHide && (z2 || this.hideMenu != 2))) {
            if (z) {
                if (this.animating) {
                    return;
                }
                // While animating, a show request is dropped. When hideMenu is 0, a show request
                // schedules an automatic hide after five seconds.
                if (this.hideMenu == 0) {
                    getUiHandler().postDelayed(this.hideBarsTask, 5000L);
                }
            }
            hideOverlays(true);
            // eraserHidden holds whether bottomToolbar3 is shown, so nothing below runs unless the
            // state really changes.
            if (z != this.eraserHidden) {
                if (z) {
                    animateSidePanel(true, false);
                    // Showing the panel turns off anchorItem when it is the active tool.
                    if (this.activeItem == this.anchorItem) {
                        this.anchorItem.setHighlighted(false, false);
                        this.activeItem = null;
                    }
                    BottomDialog bottomDialog = this.hintDialog;
                    if (bottomDialog != null) {
                        Toolbar toolbar = this.bottomToolbar3;
                        LinearLayout panel = bottomDialog.container;
                        ViewGroup container = bottomDialog.parent;
                        if (container != null) {
                            int indexOfChild = container.indexOfChild(panel);
                            int indexOfChild2 = bottomDialog.parent.indexOfChild(toolbar);
                            // When hintDialog's panel sits at or after bottomToolbar3 in the same
                            // container, it is moved to the toolbar's index so it comes before it.
                            if (indexOfChild != -1 && indexOfChild2 != -1 && indexOfChild >= indexOfChild2) {
                                bottomDialog.parent.removeView(panel);
                                bottomDialog.parent.addView(panel, indexOfChild2);
                            }
                        }
                    }
                }
                if (CardState.animationsEnabled) {
                    int i = 0;
                    // In a vertical layout the panel slides sideways by its width, and the
                    // direction is flipped when isNightMode is set. In a horizontal layout it
                    // slides vertically by its height.
                    int width = this.verticalLayout ? this.isNightMode ? -this.bottomToolbar3.getWidth() : this.bottomToolbar3.getWidth() : 0;
                    if (!this.verticalLayout) {
                        i = this.bottomToolbar3.getHeight();
                    }
                    TranslateAnimation translateAnimation = z ? new TranslateAnimation(width, 0.0f, i, 0.0f) : new TranslateAnimation(0.0f, width, 0.0f, i);
                    translateAnimation.setDuration(160L);
                    translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    this.bottomToolbar3.startAnimation(translateAnimation);
                }
                if (z) {
                    this.bottomToolbar3.setVisibility(0);
                } else if (CardState.animationsEnabled) {
                    // The 160 ms delay matches the slide duration, so the panel stays visible
                    // until the animation ends.
                    getUiHandler().postDelayed(new ActionTask(this, 17), 160L);
                } else {
                    this.bottomToolbar3.setVisibility(4);
                }
                boolean oldState = this.eraserHidden;
                this.eraserHidden = z;
                // The previous state is passed on so the layout can tell which way the panel
                // changed.
                updatePanelLayout(false, true, oldState);
                refreshLayout();
            }
        }
    }


    /*
     * Handles one hint request, paid by a free hint, the EXTRA_HINTS stock or an inventory item, and
     * edits the shared gameState2 grid in place before telling boardView what to show. giveHint first
     * sorts an item into a kind and checks that it may be used. It then looks for wrong cells in two
     * scans and can loop again for the boomerang. If nothing is wrong it shows the check dialog, or
     * runs the single-cell repair for item 16, or asks HintFinder for a deduced hint. Random and
     * row-major fallbacks come last. Only a request that ends with done set spends its cost.
     */

    /**
     * shortZoomLevels below holds the first and last entries of this three-entry table (310 and
     * 120) and drops the middle 110.
     */
	public static final int[] hintDelays = {310, 110, 120};

	/**
	 * Line index of the most recent arrow hint; it is written together with arrowLineOrientation
	 * when arrows are queued.
	 */
	public int arrowLineIndex;
	public boolean lockAllowed;
	public boolean singleRating;
	public LinearLayout bottomBar;
	public ToolbarItem checkItem;
	public ToolbarItem clearItem;
  /**
   * Per palette index, the number of clue numbers of that color. It is reallocated together with
   * cellCorrectCount and colHighlights whenever the palette length changes, so all three always
   * have the same length.
   */
	public int[] cellColors;
	public int arrowAnimCount;
	public int freeHintScore;
	public float effectTime;
	public int itemHintScore;
	public Toolbar rightToolbar;
	public float hintAlpha;
	public float effectProgress;
	public ToolbarItem colorItem2;
	public float effectDuration;
	public int effectFrame;
	public int effectDelay;
	public boolean superItemUsed;
	public int massHintUses;
	/**
	 * Counts uses of items that fall into the general flag branch; bit 0x200 is added only on the
	 * 40th use, never before or after.
	 */
	public int colorIndexC;
	public boolean canFill;
	/**
	 * Counts uses of item 111; bit 0x800000 is set only when this reaches exactly 40.
	 */
	public int colorIndexD;
	public boolean premiumItemUsed;
	public TextView textView;
	public boolean needsRedraw;
	public boolean busy3;
	public int alphaValue = 255;
	/** Alpha of the board over the background picture (editor's transparency bar, SeekBarListener 0). */
	public int alpha = 255;
	public int clickIndex = 0;
	public int activeIndex = 0;
	public boolean hasHint = false;
	/**
	 * Stays -1 until an arrow hint is queued, then holds the HintResult orientation of that line.
	 */
	public int arrowLineOrientation = -1;

	/**
	 * Does nothing while animating or busy3 is set. A null slot means an ordinary hint, taken
	 * first from hintCount and then from EXTRA_HINTS. showCheckDialog asks for the "all correct"
	 * dialog when the scans find no mistake; the boomerang always shows it.
	 */
	public final void giveHint(Item2 slot, boolean showCheckDialog) {
		if (!this.animating && !busy3) {
			// Runs before any check can return, so a refused request still clears the selection.
			clearSelection(true);
			boolean fromItem = slot != null;
			Grid grid = this.gameState2;
			boolean lineHint = false;
			boolean arrowsItem = false;
			boolean boomerang = false;
			boolean massHint = false;
			boolean freeHint = false;
			// False means the final onBoardChanged call is skipped. This holds for item 12 and for
			// arrow hints whose board change is deferred.
			boolean updateAfter = true;
			int massHintTotal = 0;
			int massHintRemaining = 0;
			int extraHints = 0;
			if (fromItem) {
				int itemId = slot.itemId;
				if (itemId == 12) {
					lineHint = true;
					updateAfter = false;
				} else if (itemId == 15) {
					arrowsItem = true;
				} else if (itemId == 17) {
					boomerang = true;
				} else if (CommonUtils.equalsAny(itemId, 19, 126, 248, 18, 283, 131, 48, 112, 99)) {
					// The six items in this list share superItemUsed, so once any of them has been
					// spent, all six are refused; canUseItem can also veto every item in the wider
					// list.
					if (superItemUsed && CommonUtils.equalsAny6(slot.itemId, 18, 283, 131, 48, 112, 99) || !canUseItem(slot)) {
						return;
					}
					int percent = slot.power;
					if (percent <= 0) {
						return;
					}
					// Mass hints reveal a share of the cells that are filled in the solution
					int filledCount = 0;
					for (CardState cell : grid.cells) {
						if (cell.solution != 0) {
							filledCount++;
						}
					}
					// Rounds percent of the filled cells upward. For percent 30 and 17 filled
					// cells, (510 - 1) / 100 + 1 = 6, which clamp keeps within 1..17.
					massHintRemaining = CommonUtils.clamp((percent * filledCount - 1) / 100 + 1, 1, filledCount);
					massHintTotal = massHintRemaining;
					massHint = true;
				}
				// Items 16 and 111 pass without a kind flag and are handled by the later stages.
				// Any other unknown id, or a limited item missing from the inventory, ends the
				// request before anything changes.
				if (!lineHint && !arrowsItem && !boomerang && !massHint && itemId != 16 && itemId != 111
						|| (!isItemUnlimited(itemId) && !BoardState.instance.inventory.hasItem(itemId))) {
					return;
				}
				// Each branch saves the old bits before ORing, so the value on the milestone use
				// contains both the base bit and the extra bit, for example 0x400 | 0x800 = 0xc00
				// on the fifth use.
				if (itemId != 19 && itemId != 126 && itemId != 248) {
					if (CommonUtils.equalsAny6(itemId, 18, 283, 131, 48, 112, 99)) {
						this.flagBits |= 0x1000;
					} else if (itemId == 111) {
						if (++colorIndexD == 40) {
							this.flagBits |= 0x800000;
						}
					} else {
						int bits = this.flagBits;
						this.flagBits = bits | 0x100;
						if (++colorIndexC == 40) {
							this.flagBits = bits | 0x300;
						}
					}
				} else {
					int bits = this.flagBits;
					this.flagBits = bits | 0x400;
					if (++massHintUses == 5) {
						this.flagBits = bits | 0xc00;
					}
				}
			} else {
				// EXTRA_HINTS is read only when no free hint is left; its amount stays in
				// extraHints so the end of the method can store the decremented count.
				if (this.hintCount <= 0) {
					extraHints = UApp.instance.getItem("EXTRA_HINTS").getAmount();
					if (extraHints <= 0) {
						return;
					}
				} else {
					freeHint = true;
				}
			}
			// Handed to applyCellAction on the scans; whatever it holds afterwards is highlighted
			// as the boomerang's result.
			ArrayList<Util.Point> boomerangCells = boomerang ? new ArrayList<>() : null;
			int fixedCount = 0;
			// Only the boomerang's continue runs this loop a second time; every other path ends in
			// a return.
			while (true) {
				boolean done = false;
				firstPass:
				for (int y = 0; y < grid.height; y++) {
					for (int x = 0; x < grid.width; x++) {
						CardState cell = grid.getCell(x, y);
						if (!cell.isNonPositive() && cell.currentState != cell.solution) {
							if (arrowsItem) {
								UApp.showToastRes(UApp.instance, com.mimeno.jcross.R.string.itm_arrows_no_target, false);
								return;
							}
							// With lineHint or massHint set, applyCellAction gets false for the
							// matching flag.
							applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, boomerangCells);
							if (massHint) {
								massHintRemaining -= 2;
								if (massHintRemaining > 0) {
									continue;
								}
							}
							done = true;
							break firstPass;
						}
					}
				}
				if (!done) {
					secondPass:
					for (int y = 0; y < grid.height; y++) {
						for (int x = 0; x < grid.width; x++) {
							CardState cell = grid.getCell(x, y);
							if (cell.currentState == 0 && cell.solution != 0) {
								if (arrowsItem) {
									UApp.showToastRes(UApp.instance, com.mimeno.jcross.R.string.itm_arrows_no_target, false);
									return;
								}
								applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, boomerangCells);
								if (massHint) {
									massHintRemaining -= 2;
									if (massHintRemaining > 0) {
										continue;
									}
								}
								done = true;
								break secondPass;
							}
						}
					}
				}
				// The boomerang may fix up to three more mistakes, each with a coin flip
				if (boomerang && done && fixedCount < 3 && UApp.instance.random.nextInt(100) >= 50) {
					fixedCount++;
					continue;
				}
				// When nothing was wrong the redraw happens here, because the dialog below returns
				// before the normal refresh.
				if (boomerang && boomerangCells != null && boomerangCells.size() > 0) {
					CellBounds[] bounds = new CellBounds[boomerangCells.size()];
					for (int k = 0; k < boomerangCells.size(); k++) {
						Util.Point point = boomerangCells.get(k);
						bounds[k] = new CellBounds(point.x, point.y, 1, 1);
					}
					boardView.clearHighlights();
					boardView.highlightCells(bounds, true, true, false, false);
					if (!done) {
						needsRedraw = true;
						onBoardChanged(false);
						boardView.refreshBoard();
					}
				}
				// Nothing is spent on this path. The boomerang text is set to VISIBLE (0) or GONE
				// (8), and the message gives the number of extra fixes when there were any.
				if (!done && (showCheckDialog || boomerang)) {
					View view = ((LayoutInflater) getSystemService("layout_inflater"))
							.inflate(com.mimeno.jcross.R.layout.dlg_check_correct, null);
					view.findViewById(com.mimeno.jcross.R.id.textBoomerang).setVisibility(boomerang ? 0 : 8);
					if (boomerang && fixedCount > 0) {
						((TextView) view.findViewById(com.mimeno.jcross.R.id.textMessage))
								.setText(getString(com.mimeno.jcross.R.string.mistakes_fixed)
								.replace("%d", String.valueOf(fixedCount)));
					}
					Dialog dialog = CustomDialog.showDecoratedDialog(this, null, false, null, false, false, false, 0, view, false, 0, false,
							true, false, null);
					onDialogShown();
					ImageView lockButton = (ImageView) view.findViewById(com.mimeno.jcross.R.id.btnLock);
					// The lock action is offered only when lockAllowed is set and no animation
					// runs; otherwise the button is disabled and tinted.
					if (lockAllowed && !this.animating) {
						lockButton.setOnClickListener(new ToolsMenuClickListener(this, dialog, 10));
					} else {
						lockButton.setEnabled(false);
						lockButton.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
					}
					view.findViewById(com.mimeno.jcross.R.id.btnDone).setOnClickListener(new DismissListener2(dialog, 1));
					return;
				}
				if (massHint && !done) {
					// Nothing left to reveal when every cell already matches the solution
					boolean solved = true;
					// Values of -1 and below count as empty here. Setting done skips every later
					// search, so the item is still spent and its effect still plays.
					for (CardState cell : grid.cells) {
						byte value = cell.currentState;
						if (value <= -1) {
							value = 0;
						}
						if (value != cell.solution) {
							solved = false;
							break;
						}
					}
					if (solved) {
						done = true;
					}
				}
				// Reached only when the scans found no wrong cell and no dialog was shown.
				if (!done && fromItem && slot.itemId == 16) {
					// Collect single-cell runs of the solution that are left empty or crossed out
					ArrayList<Util.Point> candidates = new ArrayList<>();
					ArrayList<Util.Point> fixedCells = new ArrayList<>();
					for (int orientation = 0; orientation < 2; orientation++) {
						ClueSet lineSet = grid.clueSets[orientation];
						for (int line = 0; line < lineSet.count; line++) {
							if (lineSet.lines[line].clues.length != 0) {
								int lineLength;
								if (orientation == 0) {
									lineLength = grid.height;
								} else {
									lineLength = grid.width;
								}
								int runStart = 0;
								byte runSolution = -1;
								byte runValue = -1;
								int runLength = 0;
								// pos runs one step past the end with a -1 sentinel, so the last
								// run of the line is closed too. A run ends where the solution
								// changes. In orientation 0, line is x and pos is y. For example,
								// a solution 3 alone at pos 4 whose value is -1 becomes a
								// candidate.
								for (int pos = 0; pos <= lineLength; pos++) {
									byte solution;
									byte value;
									if (pos == lineLength) {
										solution = -1;
										value = -1;
									} else {
										CardState cell = grid.getCell(orientation, line, pos);
										solution = cell.solution;
										value = cell.currentState;
									}
									if (runSolution != solution) {
										if (runSolution >= 1 && runLength == 1 && (runValue == -1 || runValue <= -2)) {
											int x;
											int y;
											if (orientation == 0) {
												x = line;
												y = runStart;
											} else {
												y = line;
												x = runStart;
											}
											candidates.add(new Util.Point(x, y));
										}
										runValue = value;
										runStart = pos;
										runSolution = solution;
										runLength = 0;
									}
									runLength++;
								}
							}
						}
					}
					// Picks up to five fixes at random from the candidates and takes only those
					// still wrong. If fewer than five are found, it tries up to 20000 random
					// probes and then a row-major scan. Those two stages use the broader test: a
					// non-positive cell whose solution is filled, or a positive cell that differs.
					int toFix = 5;
					while (toFix > 0 && candidates.size() > 0) {
						Util.Point point = candidates.remove(UApp.instance.random.nextInt(candidates.size()));
						CardState cell = grid.cells[point.y * grid.width + point.x];
						if (cell.currentState != cell.solution) {
							fixMistakeCell(fixedCells, point, cell);
							toFix--;
						}
					}
					if (toFix > 0) {
						for (int attempt = 0; attempt < 20000; attempt++) {
							int x = UApp.instance.random.nextInt(grid.width);
							int y = UApp.instance.random.nextInt(grid.height);
							CardState cell = grid.getCell(x, y);
							boolean nonPositive = cell.isNonPositive();
							if (nonPositive && cell.solution != 0 || !nonPositive && cell.currentState != cell.solution) {
								fixMistakeCell(fixedCells, new Util.Point(x, y), cell);
								if (--toFix == 0) {
									break;
								}
							}
						}
						if (toFix > 0) {
							for (int y = 0; y < grid.height; y++) {
								for (int x = 0; x < grid.width; x++) {
									CardState cell = grid.getCell(x, y);
									boolean nonPositive = cell.isNonPositive();
									if (nonPositive && cell.solution != 0 || !nonPositive && cell.currentState != cell.solution) {
										fixMistakeCell(fixedCells, new Util.Point(x, y), cell);
										if (--toFix == 0) {
											break;
										}
									}
								}
							}
						}
					}
					if (fixedCells.size() > 0) {
						// Effects are staggered 0.12 s apart. For 5 fixed cells, duration is 0.6
						// s, each effect starts at k * 0.12 s, and the highlight lasts (0.6 + 0.2)
						// * 1000 = 800 ms.
						float duration = fixedCells.size() * 0.12F;
						CellBounds[] bounds = new CellBounds[fixedCells.size()];
						for (int k = 0; k < fixedCells.size(); k++) {
							Util.Point point = fixedCells.get(k);
							int x = point.x;
							int y = point.y;
							bounds[k] = new CellBounds(x, y, 1, 1);
							if (CardState.animationsEnabled) {
								CardState cell = grid.getCell(x, y);
								float delay = duration + 0.2F;
								if (CardState.delayedUpdatesEnabled) {
									cell.transitionDelay += delay;
								}
								int effectX;
								int effectY;
								// Maps grid coordinates to the rotated display. With height 10,
								// point (2, 3) becomes effect position (6, 2).
								if (grid.rotated) {
									effectX = grid.height - 1 - point.y;
									effectY = point.x;
								} else {
									effectX = point.x;
									effectY = point.y;
								}
								startEffect(0, effectX, effectY, k * 0.12F, duration);
							}
						}
						boardView.clearHighlights();
						boardView.highlightCells(bounds, true, true, false, false);
						boardView.setHighlightDuration((int) ((duration + 0.2F) * 1000.0F));
						done = true;
					} else {
						// Nothing was repaired, so the request falls through to the HintFinder
						// stage.
						done = false;
					}
				}
				if (!done) {
					int mode = this.gameState.getBaseType();
					boolean arrowsApplied;
					// The deduced-hint search runs only for modes other than 1 and 2, and not for
					// a UserResourceEntry game in mode 0. Only non-item hints set bit 0x10000.
					if (mode != 1 && mode != 2) {
						BaseGame game = this.gameState;
						if (!(game instanceof UserResourceEntry) || mode != 0) {
							if (!fromItem) {
								this.flagBits |= 0x10000;
							}
							HintFinder finder = new HintFinder();
							HintResult result = new HintResult();
							boolean found = finder.find(false, arrowsItem, lineHint || arrowsItem, !lineHint, massHint, massHintRemaining,
									this.gameState2, result);
							// The finder is released right after find, and only the separate
							// HintResult is read from then on. If no hint is found, a message is
							// shown and the request returns with nothing spent.
							finder.release();
							if (!found) {
								UApp.showMessage(this, "Oops! Sorry, hint not found, please send screenshot to developers",
										false);
								return;
							}
							Rect area;
							if (!massHint && (area = result.area) != null) {
								if (arrowsItem) {
									// Arrows need a solvable line. Any marked cell in that line is
									// reset to -1 first, so the animation starts from a cleared
									// line.
									if (result.lineData != null && result.lineSolvable) {
										boolean horizontal = result.orientation == 1;
										int lineLength = horizontal ? grid.width : grid.height;
										for (int pos = 0; pos < lineLength; pos++) {
											int line = result.lineIndex;
											CardState cell;
											if (horizontal) {
												cell = grid.getCell(pos, line);
											} else {
												cell = grid.getCell(line, pos);
											}
											if (cell.marked) {
												cell.setState(-1, false, false);
											}
										}
										// Arrows show how the clue blocks move from their leftmost to their rightmost places
										ClueLine lineClues = result.lineClues;
										boolean arrowsAdded = false;
										if (lineClues != null && result.starts != null && result.ends != null) {
											int count = lineClues.clues.length;
											// starts and ends hold one entry more than the clue
											// count. A block qualifies when its leftmost and
											// rightmost placements differ but overlap. For size 4,
											// start 2 (end 5) and limit 7: 5 != 7 and 5 >= 4. The
											// first such block adds arrows for all blocks and
											// stops the search.
											if (count > 0 && count == result.starts.length - 1 && count == result.ends.length - 1) {
												for (int k = 0; k < count; k++) {
													int size = result.lineClues.clues[k].length;
													int end = result.starts[k] + size - 1;
													int limit = result.ends[k];
													if (end != limit && end >= limit - size + 1) {
														for (int pass = 0; pass < 2; pass++) {
															boolean firstPass = pass == 0;
															// One pass adds forward arrows from starts with
															// positive lengths, and the other adds backward
															// arrows from ends with negative lengths. A rotated
															// vertical line swaps which pass comes first.
															if ((grid.rotated && !horizontal) ^ firstPass) {
																for (int m = 0; m < count; m++) {
																	int blockSize = result.lineClues.clues[m].length;
																	CellBounds arrow = new CellBounds(!horizontal, result.starts[m], result.lineIndex, blockSize, 0);
																	boardView.addArrow(arrow, false, true);
																	arrowsAdded = true;
																}
															} else {
																for (int m = count - 1; m >= 0; m--) {
																	int blockSize = result.lineClues.clues[m].length;
																	CellBounds arrow = new CellBounds(!horizontal, result.ends[m], result.lineIndex, -blockSize, 0);
																	boardView.addArrow(arrow, false, true);
																	arrowsAdded = true;
																}
															}
														}
														break;
													}
												}
											}
										}
										if (arrowsAdded) {
											ArrayList arrows = boardView.arrows;
											if (arrows != null && !arrows.isEmpty()) {
												int totalLength = 0;
												for (Object o : boardView.arrows) {
													CellBounds arrow = (CellBounds) o;
													int width = arrow.width;
													totalLength += width != 0 ? Math.abs(width) : Math.abs(arrow.height);
												}
												// Speed is 1 / min(0.06, 1.5 / total). Up to a total
												// length of 25 cells the speed stays at about 16.7.
												// For a total of 50 it becomes 1 / 0.03, about 33.3.
												boardView.arrowSpeed = 1.0F / (totalLength > 0 ? Math.min(0.06F, 1.5F / totalLength) : 0.06F);
											}
											this.arrowLineOrientation = result.orientation;
											arrowLineIndex = result.lineIndex;
											arrowAnimCount++;
											// The result is applied by the runnable 400 ms after
											// the arrows finish, which is why updateAfter is
											// cleared. Without arrows, applyHint changes the board
											// at once.
											DispatchRunnable onDone = new DispatchRunnable(11, this, result, false);
											boardView.onArrowsDone = onDone;
											boardView.arrowsDoneDelay = 400;
											updateAfter = false;
										} else {
											applyHint(result);
											updateAfter = true;
										}
										ArrayList changes = result.changes;
										if (changes != null && !changes.isEmpty()) {
											if (grid.rotated) {
												grid.rotateRect(area);
											}
											// The area is rotated first on a rotated grid, then
											// flashed and cleared, so it is not shown a second
											// time below.
											boardView.flashRect(area, false);
											area = null;
										}
										arrowsApplied = true;
									} else {
										arrowsApplied = false;
									}
									if (!arrowsApplied) {
										UApp.showToastRes(UApp.instance, com.mimeno.jcross.R.string.itm_arrows_no_target, false);
										return;
									}
								} else {
									arrowsApplied = false;
								}
								// When column and row are both -1 only highlights are cleared.
								// Otherwise a cross is drawn, and a line hint widens the area to
								// the whole line. For column 3 on a grid 10 tall, the area is
								// Rect(3, 0, 3, 9).
								int column = result.column;
								if (column == -1 && result.row == -1) {
									boardView.clearHighlights();
								} else {
									boardView.setHintCross(column, result.row);
									boardView.hintCrossVisible = true;
									if (lineHint) {
										if (result.column != -1) {
											area = new Rect(result.column, 0, result.column, grid.height - 1);
										} else if (result.row != -1) {
											area = new Rect(0, result.row, grid.width - 1, result.row);
										}
									}
								}
								if (area != null) {
									boardView.showHintRect(true, area, true, true);
								}
							} else {
								arrowsApplied = false;
							}
							// The cost returned by the finder is added to the score that matches
							// how this hint is paid.
							if (freeHint) {
								freeHintScore += result.freeCost;
							} else if (fromItem) {
								itemHintScore += result.itemCost;
							}
							done = true;
							massHintRemaining = 0;
						} else {
							arrowsApplied = false;
						}
					} else {
						arrowsApplied = false;
					}
					if (arrowsItem && !arrowsApplied) {
						UApp.showToastRes(UApp.instance, com.mimeno.jcross.R.string.itm_arrows_no_target, false);
						return;
					}
				}
				// Up to 1000 random probes fix a single wrong cell; mass hints never take this
				// path.
				if (!done && !massHint) {
					for (int attempt = 0; attempt < 1000; attempt++) {
						int x = UApp.instance.random.nextInt(grid.width);
						int y = UApp.instance.random.nextInt(grid.height);
						CardState cell = grid.getCell(x, y);
						boolean nonPositive = cell.isNonPositive();
						if (nonPositive && cell.solution != 0 || !nonPositive && cell.currentState != cell.solution) {
							applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, null);
							done = true;
							break;
						}
					}
				}
				// Last resort is a row-major scan. Here a mass hint's quota drops by 1 per cell,
				// while the earlier scans took 2.
				if (!done) {
					lastPass:
					for (int y = 0; y < grid.height; y++) {
						for (int x = 0; x < grid.width; x++) {
							CardState cell = grid.getCell(x, y);
							boolean nonPositive = cell.isNonPositive();
							if (nonPositive && cell.solution != 0 || !nonPositive && cell.currentState != cell.solution) {
								applyCellAction(!lineHint, !massHint, freeHint, fromItem, cell, x, y, null);
								if (!massHint || --massHintRemaining <= 0) {
									done = true;
									break lastPass;
								}
							}
						}
					}
				}
				if (massHint) {
					// A mass hint counts as done if it changed at least one cell, even when its
					// quota was not used up.
					if (!done && massHintRemaining < massHintTotal) {
						done = true;
					}
					if (done) {
						boardView.stopAnimations(false);
						boardView.clearHighlights();
						boolean smallItem = CommonUtils.equalsAny2(slot.itemId, 112, 99);
						// The effect length depends only on the item id: 0.6 s for 19, 126 and
						// 248, 1.0 s for 112 and 99, and 1.5 s for the rest.
						float duration = CommonUtils.equalsAny3(slot.itemId, 19, 126, 248) ? 0.6F : smallItem ? 1.0F : 1.5F;
						if (CardState.animationsEnabled) {
							effectDelay = 500;
							effectFrame = 0;
							this.effectProgress = 0.0F;
							effectTime = 0.0F;
							effectDuration = duration;
						}
						startEffect(smallItem ? 13 : 10, 0.0F, 0.0F, 0.0F, 0.0F);
					}
				}
				// Item requests always return here, so hintCount and EXTRA_HINTS are never
				// touched; the item is consumed only when done is set.
				if (fromItem) {
					if (done) {
						consumeItem(slot.itemId, true);
						// Setting superItemUsed makes the check near the start refuse later uses
						// of all six items.
						if (CommonUtils.equalsAny6(slot.itemId, 18, 283, 131, 48, 112, 99)) {
							superItemUsed = true;
							if (slot.itemId == 283) {
								premiumItemUsed = true;
							}
							updateToolbar();
						}
						if (updateAfter) {
							needsRedraw = true;
							onBoardChanged(false);
						}
						boardView.refreshBoard();
					}
					return;
				}
				if (done) {
					// Free hints are spent before the stored EXTRA_HINTS; only the stored count is
					// written back.
					int freeHints = this.hintCount;
					if (freeHints > 0) {
						this.hintCount = freeHints - 1;
					} else {
						extraHints--;
						UApp.instance.setItemAmount("EXTRA_HINTS", true, extraHints);
					}
					updateHintButtons();
					needsRedraw = true;
					onBoardChanged(false);
					boardView.refreshBoard();
					if (extraHints == 0) {
						onHintsExhausted();
					}
				}
				return;
			}
		}
	}


    /*
     * Game-screen activity logic that drives toolbar and side-panel visibility, the color palette, the
     * cursor-mode hint overlay and item use when the board is touched. Most methods keep a boolean
     * that mirrors what is on screen (isDrawingGrid, drawToolbarExpanded, hasHeader) and return early
     * when a request already matches it, so repeated calls do nothing. Animated hides start the
     * animation first and defer the visibility change to a task posted on the UI handler. Most changes
     * end with refreshLayout, which asks gameLayout for a new layout only while no pointer is on the
     * board. rebuildPalette must run before refreshColorFilters because it creates colorFilters and
     * candidateList, and handleTouch spends the item chosen in currentMode through consumeItem and
     * records the use in flagBits and itemUseCount.
     */
    public float dragStartX;
    public float dragDistance;
    public ToolbarItem cursorToolItem2;
    public ToolbarItem closeItem;
    /**
     * Together with no board selection, this makes the volume keys zoom the board; both key
     * handlers check it.
     */
    public boolean autoCheck3;
    public boolean autoFill3;
    public int boardType;
    public ToolbarItem eraseItem;
    public long hintStartTime;
    public LinearLayout toolbarLayout;
    public LinearLayoutSwipe rightSwipeLayout;
    public LinearLayout footerLayout;
    public LinearLayout bar_skel;
    /**
     * Side the panel last slid off to when hidden, reused so the next show slides in from that
     * same side.
     */
    public boolean panelOnLeft;
    public boolean hasReviewed;
    public Toolbar topToolbar;
    public Toolbar toolsToolbar;
    public boolean halfSolved;
    public Toolbar colorToolbar;
    public Toolbar bottomRightToolbar;
    public int stepCount;
    public int revealedCount;
    public Toolbar menuToolbar;
    public boolean autoCheck4;
    public boolean inventoryOpen;
    public int itemUseCount;
    public boolean mainToolbarCollapsed;
    public boolean isDrawingGrid;
    public String fileName;
    public boolean cursorModeOn = false;

    /**
     * Every size and padding is read again from resources, so switching compactMode and calling
     * this again changes them all. tb_frame, mainToolbar, extraToolbar and rightToolbar get the
     * same flag pair from verticalLayout, while rightSwipeLayout always gets true, true and
     * sideToolbar false, true. relayoutToolbarItems runs last so it sees the new sizes and
     * paddings.
     */
    public final void applyToolbarSizing() {
        int toolbarSize = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_h_compact : R.dimen.tb_h);
        setViewSize(this.rightSwipeLayout, toolbarSize, true, true);
        setViewSize(findViewById(R.id.tb_frame), toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.mainToolbar, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.bottomToolbar2, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.bottomToolbar, toolbarSize, this.verticalLayout, !this.verticalLayout);
        setViewSize(this.leftToolbar, toolbarSize, false, true);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.tb_normal_btn_hpad);
        int topPadding = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_compact_btn_vpad_top : R.dimen.tb_normal_btn_vpad_top);
        int bottomPadding = (int) getResources().getDimension(this.compactMode ? R.dimen.tb_compact_btn_vpad_bot : R.dimen.tb_normal_btn_vpad_bot);
        findViewById(R.id.frame_open_complete).setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        findViewById(R.id.frame_continue).setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        this.leftToolbar.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        relayoutToolbarItems();
    }

    /**
     * isDrawingGrid mirrors customToolbar's visibility. Hiding is ignored while autoHide is on,
     * showing is ignored while animating, and a request that matches the current state returns
     * before anything is touched.
     */
    public final void setToolbarVisible(boolean visible, boolean animated) {
        if (!visible && this.autoHide) return;
        if (visible && this.animating) return;
        if (visible == this.isDrawingGrid) return;
        if (visible) positionFloatingView();

        // The global animation switch overrides the caller, so with animations off the toolbar
        // always changes state at once.
        if (!CardState.animationsEnabled) animated = false;
        if (animated) animateFlip(customToolbar, visible);

        if (visible) {
            this.customToolbar.setVisibility(View.VISIBLE);
        } else if (animated) {
            // When animated, the view stays visible while the flip plays, and the change is handed
            // to ActionTask code 21 after 100 ms instead of setting INVISIBLE here.
            this.getUiHandler().postDelayed(new ActionTask(this, 21), 100L);
        } else {
            this.customToolbar.setVisibility(View.INVISIBLE);
        }
        this.isDrawingGrid = visible;
        refreshLayout();
    }

    // Returns the icon for an item, using an upgraded variant's icon where one applies.
    public final int pickHintIcon(Item2 item) {
        if (item.itemId == 10 && !this.bonusDisabled && this.autoCheck4)
            return ((Item2) BoardState.itemsById.get(275)).getIcon();
        if (item.itemId == 10 && !this.cellsMarked && BoardState.instance.isBitSet(19))
            return ((Item2) BoardState.itemsById.get(79)).getIcon();
        if (item.itemId == 19 && !BoardState.instance.freeRevealTaken && this.autoCheck4)
            return ((Item2) BoardState.itemsById.get(276)).getIcon();
        if (item.itemId == 19 && !BoardState.instance.revealBonusTaken && BoardState.instance.isBitSet(18))
            return ((Item2) BoardState.itemsById.get(78)).getIcon();
        if (item.itemId == 126 && !BoardState.instance.specialBonusTaken && BoardState.instance.isBitSet(34))
            return ((Item2) BoardState.itemsById.get(95)).getIcon();
        return item.getIcon();
    }

    /**
     * Hints show when cursor mode is on and either the board is read-only or the
     * cursor_hints_shown preference is still false. In read-only mode the preference is never
     * written, so the hints appear every time the mode is switched on there.
     */
    public final void updateCursorMode() {
        boolean showHints = cursorModeOn && (isReadOnly || !UApp.prefs.getBool("cursor_hints_shown", false));
        if (showHints) boardView.isDirectionFlipped = false;
        // Runs in both directions, so turning cursor mode off also re-centers the board.
        boardView.centerOnFocus(true);
        closeItem.setImageResource(cursorModeOn ? R.drawable.ic_cursor_on : R.drawable.ic_cursor);
        if (!cursorModeOn) {
            // The hint layer is hidden only if it was shown, which avoids a needless relayout.
            if (cursorHintsVisible) {
                findViewById(R.id.cursor_hints_layer).setVisibility(View.GONE);
                refreshLayout();
                this.cursorHintsVisible = false;
            }
            return;
        }

        if (showHints) {
            if (!isReadOnly) UApp.prefs.putBool("cursor_hints_shown", true);
            this.cursorHintsVisible = true;
            hintStartTime = System.currentTimeMillis();
            View layer = findViewById(R.id.cursor_hints_layer);
            TextView text1 = findViewById(R.id.cursor_hint1);
            TextView text2 = findViewById(R.id.cursor_hint2);
            DiagonalLine arrow1 = findViewById(R.id.cursor_hint_arrow1);
            DiagonalLine arrow2 = findViewById(R.id.cursor_hint_arrow2);
            arrow1.configure(true, false);
            arrow2.configure(false, false);
            text1.setText(getString(R.string.hold_to_move));
            text2.setText(getString(R.string.hold_to_draw));

            // Positioning is posted to the layer's queue instead of running inline, so it runs
            // after the current pass rather than against the layer's old layout.
            layer.post(new CursorHintsTask(this, arrow1, text1, arrow2, text2, layer));
            refreshLayout();
        }
    }

    /**
     * Does nothing until boardView exists, so it is a no-op early in the activity's life.
     */
    public final void showDialog(boolean editMode) {
        if (boardView == null) return;
        FullscreenDialog dialog = new FullscreenDialog(this);
        View view = createPreviewView(editMode, false,
                buildGameOverText(this, false, gameState, true, false, false), dialog);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * colorFilters covers every paper color including index 0, but buttons start at index 1, so
     * slot.index can index colorFilters directly. With resetActive the first slot after sorting
     * becomes the active tool, which needs at least two paper colors or get(0) throws. Edit mode
     * shows paperColors and adds one extra button with a null slot; play mode shows displayColors.
     */
    public final void rebuildPalette(boolean resetActive, boolean pressActive) {
        colorBar.removeAllViews();
        Grid grid = gameState2;
        colorFilters = new PorterDuffColorFilter[grid.colors.length];
        for (int i = 0; i < grid.colors.length; i++) {
            colorFilters[i] = new PorterDuffColorFilter(grid.colors[i], PorterDuff.Mode.MULTIPLY);
        }

        candidateList = new ArrayList<>();
        for (int i = 1; i < grid.colors.length; i++) {
            int color = editMode ? grid.colors[i] : grid.colors[i];
            candidateList.add(new PaletteColorSlot(i, color));
        }
        Collections.sort(candidateList, new ComparatorByKind(5));

        if (resetActive) activeToolIndex = ((PaletteColorSlot) candidateList.get(0)).index;
        for (int i = 0; i < candidateList.size(); i++) {
            PaletteColorSlot slot = (PaletteColorSlot) candidateList.get(i);
            addPaletteButton(slot, false, -1);
            // Only the slot matching activeToolIndex is pressed, so an index not in the list
            // leaves no button checked.
            if (pressActive && slot.index == activeToolIndex) slot.button.updateState(true, isPuzzleMode());
        }
        if (editMode) {
            addPaletteButton(null, true, -1);
            markErrors();
        }
        BaseActivity.enableSoundFxReqByPref(colorBar);
    }

    /**
     * Returns null instead of throwing when the external files directory is unavailable or the
     * lookup fails, so callers must check for null.
     */
    public final File getBackImageFile() {
        File dir = null;
        try {
            dir = getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        return (dir != null) ? new File(dir, "last_back_image.jpg") : null;
    }

    public final void refreshLayout() {
        if (boardView == null) return;
        // A request made while a pointer is down is dropped, not queued; the next call after the
        // gesture performs the layout.
        if (boardView.pointerCount == 0) gameLayout.requestLayout();
    }

    public final void animateSidePanel(boolean show, boolean toLeft) {
        // Returns when the panel is already in the requested state, and a hide is refused while
        // another animation runs.
        if (show == !this.hasHeader || (this.animating && !show)) return;
        if (!show) setTopBarShown(false, true);
        swipeLayout.clearAnimation();

        int panelWidth;
        int panelHeight;
        if (this.verticalLayout) {
            panelWidth = gameAndToolbarLayout.getHeight();
            panelHeight = this.rightSwipeLayout.getHeight();
        } else {
            panelWidth = gameAndToolbarLayout.getWidth();
            panelHeight = this.rightSwipeLayout.getWidth();
        }
        // The slide distance is the content extent minus the right swipe strip along the layout
        // axis; for example, a 1080 px wide content and a 120 px strip give a 960 px slide in
        // horizontal layout.
        int panelSize = panelWidth - panelHeight;

        Animation slide;
        if (this.verticalLayout) {
            if (show) {
                slide = new TranslateAnimation(0.0f, 0.0f, (float) panelSize, 0.0f);
            } else {
                slide = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) panelSize);
            }
        } else if (show) {
            // A panel shown horizontally comes back from the side it last left by; hiding uses
            // toLeft to pick the direction.
            if (this.panelOnLeft) {
                slide = new TranslateAnimation((float) (-panelSize), 0.0f, 0.0f, 0.0f);
            } else {
                slide = new TranslateAnimation((float) panelSize, 0.0f, 0.0f, 0.0f);
            }
        } else if (toLeft) {
            slide = new TranslateAnimation(0.0f, (float) (-panelSize), 0.0f, 0.0f);
        } else {
            slide = new TranslateAnimation(0.0f, (float) panelSize, 0.0f, 0.0f);
        }
        slide.setDuration(250L);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());

        // The bar grows from zero across the layout axis: along X in vertical layout, along Y
        // otherwise. Pivot type 1 is relative to self, so pivot 1.0 anchors the far edge and 0.0
        // (vertical layout in night mode) the near edge.
        float startScaleX = this.verticalLayout ? 0.0f : 1.0f;
        float startScaleY = this.verticalLayout ? 1.0f : 0.0f;
        float pivot = (this.verticalLayout && this.isNightMode) ? 0.0f : 1.0f;

        Animation bar;
        if (show) {
            bar = new ScaleAnimation(startScaleX, 1.0f, startScaleY, 1.0f, 1, pivot, 1, pivot);
        } else {
            bar = new ScaleAnimation(1.0f, startScaleX, 1.0f, startScaleY, 1, pivot, 1, pivot);
        }
        bar.setDuration(250L);
        bar.setInterpolator(new AccelerateDecelerateInterpolator());

        boolean hasGrid = this.gameState2.colored;
        // hasHeader is updated before updateHintView so the hint view reads the new state.
        this.hasHeader = !show;
        updateHintView();

        if (show) {
            relayoutToolbarItems();
            this.rightSwipeLayout.setVisibility(View.INVISIBLE);
            this.footerLayout.setVisibility(View.VISIBLE);
            this.swipeLayout.startAnimation(slide);
            if (hasGrid) {
                this.colorBarHolder.startAnimation(bar);
            } else {
                this.bottomBar3.startAnimation(bar);
            }
            refreshLayout();

            // The 250 ms delay matches both animation durations, so the follow-up task runs as
            // they finish.
            getUiHandler().postDelayed(new LeaveListener(this, hasGrid, 1), 250L);
        } else {
            // Unless the board is a drop target, the scroll shifts by half the panel's extent so
            // the board's view moves with the freed space: scrollX by half the width in vertical
            // layout, scrollY by half the height otherwise.
            if (!boardView.isDropTarget()) {
                if (verticalLayout) {
                    this.scrollX += this.swipeLayout.getWidth() * 0.5f * 1.0f;
                } else {
                    this.scrollY += this.swipeLayout.getHeight() * 0.5f;
                }
            }
            this.boardView.updateScroll(false);

            // swipeLayout is moved into footerLayout before the slide starts, so the animation
            // plays inside the footer.
            ViewGroup parent = (ViewGroup) this.swipeLayout.getParent();
            parent.removeView(this.swipeLayout);
            this.footerLayout.addView(this.swipeLayout);
            this.footerLayout.setVisibility(View.VISIBLE);
            this.swipeLayout.startAnimation(slide);
            if (hasGrid) {
                this.bottomBar3.setVisibility(getToolbarVisibility());
                this.colorBarHolder.startAnimation(bar);
            } else {
                this.bottomBar3.startAnimation(bar);
            }
            refreshLayout();

            this.panelOnLeft = toLeft;
            getUiHandler().postDelayed(new ActionTask(this, 26), 250L);
        }
    }

    /**
     * Only for colored grids. The filters are replaced in place, so colorFilters must already have
     * paperColors.length entries from rebuildPalette, and each palette button is given its new
     * filter and redrawn.
     */
    public final void refreshColorFilters() {
        Grid grid = gameState2;
        if (!grid.colored) return;
        for (int i = 0; i < grid.colors.length; i++) {
            colorFilters[i] = new PorterDuffColorFilter(grid.colors[i], PorterDuff.Mode.MULTIPLY);
        }
        Iterator iterator = candidateList.iterator();
        while (iterator.hasNext()) {
            PaletteColorSlot slot = (PaletteColorSlot) iterator.next();
            slot.button.setPaperColorFilter(colorFilters[slot.index]);
            slot.button.invalidate();
        }
        updateEraseIcon();
    }

    /**
     * Edit mode leaves the toolbars alone. Otherwise the check button follows canEditBoard, and an
     * open inventory panel is closed once editing is no longer allowed.
     */
    public final void updateUndoState() {
        if (editMode) return;

        buildItemsToolbar();
        if (!editMode) {
            boolean canEdit = canEditBoard();
            this.cursorToolItem2.setEnabled(canEdit);
            if (!canEdit && panelVisible) {
                setPanelVisible(false, true);
            }
        }
        updateHintBar(false, true, false, false);
    }

    /**
     * Same guards as setToolbarVisible, tracked by drawToolbarExpanded.
     */
    public final void setSecondaryToolbarVisible(View anchor, boolean show) {
        if (!show && this.autoHide) return;
        if (show && this.animating) return;
        if (show == drawToolbarExpanded) return;

        if (show) {
            // Only a ToolbarItem with an origItem counts as an anchor; any other view gives null,
            // which also clears a previously dragged item and relays the color toolbar.
            ToolbarItem anchorItem = (anchor instanceof ToolbarItem && ((ToolbarItem) anchor).origItem != null) ? (ToolbarItem) anchor : null;
            if (bottomToolbar2.draggedItem != null || anchorItem != null) {
                bottomToolbar2.draggedItem = anchorItem;
                layoutColorToolbar(false);
            }
            setTopBarShown(false, true);
            // A blinking clear button is stopped and deactivated when the secondary toolbar opens.
            if (activeItem == clearItem5) {
                activeItem.setBlinking(false, false);
                activeItem = null;
            }
        }

        if (CardState.animationsEnabled) {
            animateFlip(bottomToolbar2, show);
            // bottomRightToolbar joins the animation and the show only when autoHide is off and
            // nothing is dragged; its animation additionally needs busy2 to be false.
            if (!this.autoHide && !this.busy2 && bottomToolbar2.draggedItem == null)
                animateFlip(bottomRightToolbar, show);
        }

        if (show) {
            bottomToolbar2.setVisibility(View.VISIBLE);
            bottomRightToolbar.setVisibility((this.autoHide || bottomToolbar2.draggedItem != null) ? View.INVISIBLE : View.VISIBLE);
        } else if (CardState.animationsEnabled) {
            // Hiding with animations on leaves both toolbars visible and hands the change to
            // ActionTask code 20 after 100 ms.
            getUiHandler().postDelayed(new ActionTask(this, 20), 100L);
        } else {
            bottomToolbar2.setVisibility(View.INVISIBLE);
            bottomRightToolbar.setVisibility(View.INVISIBLE);
        }
        drawToolbarExpanded = show;
        refreshLayout();
    }

    /**
     * cell is read only when reset is true. With a touched list the point is collected for the
     * caller to handle; without one the selection is cleared and the board scrolls to the single
     * cell. moveCursor wins over countFill, so a call with both only increments stepCount.
     */
    public final void applyCellAction(boolean reset, boolean highlight, boolean moveCursor, boolean countFill, CardState cell, int x, int y, ArrayList touched) {
        if (reset) {
            cell.setTarget(cell.firstState);
        }

        if (highlight) {
            if (touched != null) {
                touched.add(new Util.Point(x, y));
            } else {
                boardView.clearSelection();
                BoardAnimator animator = boardView;
                animator.scrollToRect(true, new Rect(x, y, x, y), true, true);
            }
        }

        if (moveCursor) {
            this.stepCount++;
        } else if (countFill && reset) {
            // A cell reset to a firstState of 0 is not counted as revealed.
            if (cell.firstState != 0) this.revealedCount++;
        }
    }

    // Applies the item selected in currentMode to the touched cell, then refreshes or closes the hint dialog.
    public final void handleTouch(Util.Point point) {
        Grid grid;
        // Nothing happens unless hints are enabled and an item mode is active; mode 0 means none.
        if (hintsEnabled && this.hintMode != 0) {
            grid = this.gameState2;
            boolean mark = true;
            switch (this.hintMode) {
                case 10:
                    int oldFlags;
                    int parallelDirection = -1;
                    boolean twoSided = this.twoSidedNumbers;
                    int candidateDirection = 1;
                    dimensionLoop:
                    while (candidateDirection >= 0) {
                        for (int side = (twoSided ? 2 : 1) - 1; side >= 0; side--) {
                            if (boardView.isInsideBoard(point.x, point.y, candidateDirection == 0, side == 0)) {
                                parallelDirection = candidateDirection;
                                break dimensionLoop;
                            }
                        }
                        candidateDirection--;
                    }
                    int parallel = parallelDirection;
                    if (parallel == -1) return;
                    int castDirection = parallel == 0 ? point.x : point.y;
                    // The first markLine call must succeed before consumeItem is reached; the
                    // second call with false runs only after the item was consumed.
                    if (!this.markLine(parallel, castDirection, true)) return;
                    // A failed consume breaks out of the switch rather than returning, so the
                    // toolbar and hint-dialog checks after it still run.
                    if (!this.consumeItem(this.hintMode, true)) break;
                    this.clearSelection(false);
                    this.markLine(parallel, castDirection, false);

                    this.needsRedraw = true;
                    this.onBoardChanged(false);
                    oldFlags = this.flagBits;
                    this.flagBits = oldFlags | 8192;
                    // In this branch currentMode is 10, so every use advances itemUseCount; on the
                    // thirtieth use the larger mask is ORed onto the old flags, and because it
                    // contains 8192 that bit stays set.
                    if (this.hintMode != 11 && ++this.itemUseCount == 30) {
                        this.flagBits = oldFlags | 24576;
                    }
                    break;
                case 11:
                    if (!grid.contains(point)) return;
                    CardState cell = grid.getCell(point);
                    // Only unset cells (state -1) or replaceable ones can be revealed; others are
                    // ignored without consuming the item.
                    if (cell.currentState != -1 && !cell.isReplaceable()) return;
                    if (!this.consumeItem(this.hintMode, true)) break;
                    this.clearSelection(false);
                    cell.setWithDelay(cell.firstState, 0.2f);
                    if (cell.firstState != 0) this.revealedCount++;
                    this.addParticles(0, (float) point.x, (float) point.y, 0.0f, 0.0f);
                    BoardAnimator animator = boardView;
                    animator.scrollToRect(false,
                            new Rect(point.x, point.y, point.x, point.y), true, false);
                    boardView.countTicks(200);

                    this.needsRedraw = true;
                    this.onBoardChanged(false);
                    oldFlags = this.flagBits;
                    this.flagBits = oldFlags | 8192;
                    if (this.hintMode != 11 && ++this.itemUseCount == 30) {
                        this.flagBits = oldFlags | 24576;
                    }
                    break;
                case 13:
                case 14:
                    if (!grid.contains(point)) {
                        return;
                    }
                    // Rect(x, y, x, y) inset by -radius grows by radius on every side, so mode 13
                    // covers 3 by 3 cells and mode 14 covers 5 by 5, in inclusive cell
                    // coordinates.
                    int radius = this.hintMode == 13 ? 1 : 2;
                    Rect rect = new Rect(point.x, point.y, point.x, point.y);
                    rect.inset(-radius, -radius);
                    // Shift the area back inside the board before clamping it
                    if (rect.left < 0) {
                        // The shift keeps the area's size: a touch at column 0 with radius 1 gives
                        // left -1, right 1, which becomes left 0, right 2.
                        rect.right += -rect.left;
                        rect.left = 0;
                    }
                    if (rect.top < 0) {
                        rect.bottom += -rect.top;
                        rect.top = 0;
                    }
                    if (rect.right > grid.width - 1) {
                        // For a 10-column grid, a touch at column 9 with radius 2 gives left 7,
                        // right 11; right exceeds 9 by 2, so left becomes 5 and right 9.
                        rect.left -= rect.right - grid.width + 1;
                        rect.right = grid.width - 1;
                    }
                    if (rect.bottom > grid.height - 1) {
                        rect.top -= rect.bottom - grid.height + 1;
                        rect.bottom = grid.height - 1;
                    }
                    // The final clamp covers boards narrower or shorter than the area, where the
                    // shift pushed left or top back below zero.
                    rect.left = Math.max(rect.left, 0);
                    rect.top = Math.max(rect.top, 0);
                    rect.right = Math.min(rect.right, grid.width - 1);
                    rect.bottom = Math.min(rect.bottom, grid.height - 1);
                    // Called first with true; if that fails, the method returns and no item is
                    // spent.
                    if (!this.applyToRect(rect, true)) {
                        return;
                    }
                    if (!this.consumeItem(this.hintMode, true)) {
                        // mark stays false when consumption fails, skipping the redraw and the
                        // flag and counter updates.
                        mark = false;
                    } else {
                        this.clearSelection(false);
                        this.applyToRect(rect, false);
                    }
                    if (mark) {
                        this.needsRedraw = true;
                        this.onBoardChanged(false);
                        int flags = this.flagBits;
                        this.flagBits = flags | 0x2000;
                        if (this.hintMode != 11 && ++this.itemUseCount == 30) {
                            this.flagBits = flags | 0x6000;
                        }
                    }
                    break;
                default:
                    break;
            }
            int currentTool = this.hintMode;
            // When the tool is neither handled as a key nor still held in the inventory, the hint
            // dialog is closed, for example after the last copy was spent.
            if (!this.shouldHandleKey(currentTool) && !BoardState.instance.inventory.hasItem(currentTool)) {
                this.closeHintDialog();
                return;
            }
            // Only items 10, 19 and 126 have alternative icons, so the dialog icon is refreshed
            // just for those, through pickHintIcon.
            if (!this.hintsEnabled || this.hintMode == 0 || !CommonUtils.equalsAny(this.hintMode, 10, 19, 126)) {
                return;
            }
            Item2 item = (Item2) BoardState.itemsById.get(this.hintMode);
            if (item == null || this.hintDialog == null || this.hintDialog.iconView == null) {
                return;
            }
            ImageView dialogIcon = this.hintDialog.iconView;
            dialogIcon.setImageDrawable(this.getResources().getDrawable(this.pickHintIcon(item)));
        }
    }


    /*
     * Game screen activity logic for particle effects, history restore and reset, bookkeeping after
     * each board change, automatic cell filling and toolbar flip animations. Player moves flow into
     * onBoardChanged, which re-solves lines, records history, reports a tournament start once, checks
     * read-only level goals, refreshes progress and may ask the auto cross-out question.
     * autoFillNextCell and insertSortedPoint write solution states into cells and bump boardSize2,
     * while addParticles queues particles into the per-type lists in colorsLists. restoreFromHistory
     * and resetPuzzle both work on undoStack and historyIndex, and rebuild view, progress and timer
     * state after the grid changes.
     */
    /**
     * Board, history and layout state lives in public fields, so the methods below pass results to
     * each other mostly through those shared fields rather than through return values.
     */

    /**
     * Board-space size of one cell; cell-space particles start at (index + 0.5) * 50, so cell 2 is
     * centred at 125.
     */
    static final float CELL_SIZE = 50.f;
    public boolean autoCrossShown;    // auto cross-out question was handled in current game
    /**
     * Set when the auto cross-out question is put off until autoCrossReady is true on a later
     * board change.
     */
    public boolean checkOnly;
    /**
     * Cross-out options read by solveLines. crossOutCompleteLine crosses every open cell of a
     * finished line, crossOutNumbers turns solved clue marks to 0, crossOutNumsAmbiguous also
     * treats inner clues of equal runs as fixed, and crossOutOnlyIfNum requires clue marks to be 0
     * before crossing. autoCrossReady is set when checkOnly meets a solved clue.
     */
    public boolean autoCrossReady;
    public ToolbarItem menuItem2;
    public boolean isCheatEnabled;
    public ToolbarItem clearItem4;
    public ToolbarItem activeItemPrimary;
    public RelativeLayout dialogLayout;
    public boolean fillHintShown;
    public boolean isHintsEnabled;
    public String puzzleName;
    public int blinkCount;
    /**
     * Set once the visible cell range for visible-only particles has been cached in difficulty,
     * topMargin, bottomMargin and maxCellSize.
     */
    public boolean isSplitScreen;
    /**
     * addParticles stores the cached first visible column here.
     */
	public int difficulty = 1;
    /**
     * addParticles stores the cached first visible row here.
     */
    public int topMargin;
    public boolean gridShown;
    /**
     * addParticles stores the cached end column here.
     */
    public int bottomMargin;
    /**
     * addParticles stores the cached end row here.
     */
    public int maxCellSize;
    public int gameMode;
    /**
     * Incremented for each cell set to a non-zero solution state by insertSortedPoint or
     * autoFillNextCell.
     */
    public int boardSize2;
    public ToolbarItem checkItem7;
    /**
     * In onBoardChanged a value of 1 triggers the tournament report, after which it is set to 2.
     */
    public int colorMode2;
    /**
     * Counts auto-fill steps that left the remaining counter above zero.
     */
    public int tickCount;
    /**
     * Like crossOutNumbers, either of these lets the clearMarks argument reset the clue marks;
     * checkOnly records solved clues in autoCrossReady instead of changing the marks.
     */
    public boolean checkPending;
    public String puzzleTitle;
    public int clickCount = 0;
    public final CellSlot[] particleSlots = {new CellSlot(), new CellSlot()}; // index 0 - top, 1 - left
    /**
     * One particle list per PARTICLE_TYPES index; the array slots start null.
     */
    /**
     * One list per PARTICLE_TYPES entry; every slot is set to an empty list during onCreate.
     */
	/**
	 * One list per entry of PARTICLE_TYPES, matched by index; hasUnusedColors depends on the two
	 * arrays having the same length.
	 */
    public final ArrayList[] colorsLists = new ArrayList[GA.PARTICLE_TYPES.length];
    /**
     * Set back to -1, its initial value, whenever a history entry is restored.
     */
    public int moveQueueIdx = -1;

    // -------------------------------------------------------------------------
    // addParticles
    //
    // Emits the particles of the given type at cell (originX, originY).
    // Types limited to the visible area are skipped outside of it. The linked
    // 'next' particle type is emitted recursively as well.
    // -------------------------------------------------------------------------

    public final void addParticles(int particleTypeIndex, float originX, float originY, float delay, float windowHeight)
    {
        // With delayed updates switched off globally no particles are created at all, chained
        // types included.
        if (!CardState.delayedUpdatesEnabled) return;

        SpriteSpec pt = PARTICLE_TYPES[particleTypeIndex];
        float emitX  = pt.radiusX;
        float emitY  = pt.radiusY;
        float speed = pt.speed;
        float spreadX = pt.speedVariance;
        float spinSpeed = pt.spinSpeed;

        // The visible range is computed only on the first visible-only emission and cached in four
        // fields with isSplitScreen marking it done; later calls reuse that cached range.
        if (pt.visibleOnly)
        {
            if (!isSplitScreen)
            {
                // Example: offsetX 120 and cellWidth 50 give first column 2; with width 400, (120
                // + 400) / 50 = 10, plus one gives end column 11, then clamped to the grid width.
                int scrX0 = (int)(this.boardView.offsetX / this.boardView.cellWidth);
                int scrY0 = (int)(this.boardView.offsetY / this.boardView.cellHeight);
                scrX0 = Math.max(0, scrX0);
                scrY0 = Math.max(0, scrY0);
                int scrX1 = (int)((this.boardView.offsetX + this.boardView.viewWidth) / this.boardView.cellWidth) + 1;
                int scrY1 = (int)((this.boardView.offsetY + this.boardView.viewHeight) / this.boardView.cellHeight) + 1;
                int gw = this.gameState2.totalWidth();
                int gh = this.gameState2.totalHeight();
                scrX1 = Math.max(0, Math.min(gw, scrX1));
                scrY1 = Math.max(0, Math.min(gh, scrY1));
                // The left bound skips the columns under the left header slot unless
                // hasPendingInput is set, in which case that slot width is taken off the right
                // bound instead; the top bound always skips the top slot rows. A 100-pixel left
                // slot at cellWidth 50 moves the left bound from 2 to 4.
                difficulty = Math.max(0, Math.min(scrX0 + (hasPendingInput ? 0 : (int)(this.particleSlots[1].size / this.boardView.cellWidth)), scrX1));
                topMargin = Math.max(0, Math.min(scrY0 + (int)(this.particleSlots[0].size / this.boardView.cellHeight), scrY1));
                bottomMargin = hasPendingInput ? Math.max(0, Math.min(scrX1 - (int)(this.particleSlots[1].size / this.boardView.cellWidth), scrX1)) : scrX1;
                maxCellSize = scrY1;
                isSplitScreen = true;
            }

            // Tests the cell centre against the cached range; with left bound 4, a cell at originX
            // 3 has centre 3.5 and is dropped along with its chained types.
            if (originX + 0.5f < difficulty ||
                originY + 0.5f < topMargin ||
                originX + 0.5f > bottomMargin ||
                originY + 0.5f > maxCellSize)
            {
                return;
            }
        }

        float baseX;
        float baseY;

        // Screen-space types start at the scroll position, scale the emit radius by view size and
        // speeds by density, then divide all of it by the view scale so the effect looks the same
        // at any zoom.
        if (pt.screenSpace)
        {
            baseX = scrollX;
            baseY = scrollY;
            float zoom = this.scale;
            baseX /= zoom;
            baseY /= zoom;
            emitX *= this.boardView.viewWidth;
            emitY *= this.boardView.viewHeight;
            emitX /= zoom;
            emitY /= zoom;
            speed *= density;
            speed /= zoom;
            spreadX *= density;
            spreadX /= zoom;
            spinSpeed *= density;
            spinSpeed /= zoom;
        }
        else
        {
            // Cell-space types start at the cell centre in board units.
            baseY = (originY + 0.5f) * CELL_SIZE;
            baseX = (originX + 0.5f) * CELL_SIZE;
        }

        for (int i = 0; i < pt.count; i++)
        {
            Particle p = new Particle();

            // Right-angle types move along one axis only: vertical ones take 90 or 270 degrees,
            // horizontal ones 0 or 180; the rest take any whole degree from 0 to 359.
            if (pt.rightAngles)
            {
                p.angle = !pt.horizontal ? (UApp.instance.random.nextInt(2) > 0 ? 90 : 270) : (UApp.instance.random.nextInt(2) > 0 ? 0 : 180);
            }
            else
            {
                p.angle = UApp.instance.random.nextInt(360);
            }

            if (pt.radial)
            {
                // Radial types start at a random fraction of the emit radius along their own
                // angle, so each particle begins on the ray it travels; the constant turns degrees
                // into radians.
                float angleRad = p.angle * 0.01745329f;
                float cosA = (float) Math.cos(angleRad);
                float sinA = (float) Math.sin(angleRad);
                p.x = baseX;
                p.x += (UApp.instance.random.nextFloat()) * cosA * emitX;
                p.y = baseY;
                p.y += (UApp.instance.random.nextFloat()) * sinA * emitY;

                // The test reads the type's raw spinSpeed, while the velocity uses the value
                // already scaled for screen-space types.
                if (pt.spinSpeed > 0.f)
                {
                    p.velocityX = cosA * spinSpeed;
                    p.velocityY = sinA * spinSpeed;
                }
            }
            else
            {
                p.x = baseX;
                // Other types scatter uniformly within plus or minus the emit radius around the
                // base point.
                p.x += (UApp.instance.random.nextFloat() * 2.f - 1.f) * emitX;
                p.y = baseY;
                p.y += (UApp.instance.random.nextFloat() * 2.f - 1.f) * emitY;

                if (pt.rotating)
                {
                    // Particles left of the base spin one way and those on the right the other, at
                    // 100 to 249 units.
                    int sign = p.x < baseX ? -1 : 1;
                    p.spin = (UApp.instance.random.nextInt(150) + 100) * sign;
                }

                if (pt.spinSpeed > 0.f)
                {
                    float signA = UApp.instance.random.nextInt(2) > 0 ? -1 : 1;
                    // Each velocity component takes its own random sign and 60 to 100 percent of
                    // spinSpeed.
                    p.velocityX = (UApp.instance.random.nextFloat() * 0.4f + 0.6f) * signA * spinSpeed;
                    float signB = UApp.instance.random.nextInt(2) > 0 ? -1 : 1;
                    p.velocityY = (UApp.instance.random.nextFloat() * 0.4f + 0.6f) * signB * spinSpeed;
                }
            }

            p.speed = speed;
            // A non-zero spread makes speed uniform in [speed, speed + spread).
            if (spreadX != 0)
            {
                p.speed = UApp.instance.random.nextFloat() * spreadX + speed;
            }

            // Lifetime counts from the emission delay: delay 0.5 with lifetime 1 ends at 1.5.
            p.life = pt.lifetime / 1000.0f + delay;

            if (pt.relativeStart)
            {
                // Start offset is delay minus the windowHeight argument; the calls in this class
                // pass 0 for both.
                p.endLife = delay - windowHeight;
            }

            // The list for this type index must already exist, since the array slots begin as
            // null.
            this.colorsLists[particleTypeIndex].add(p);
        }

        // The linked type uses the same origin, delay and windowHeight and goes through the same
        // visible-range check.
        if (pt.next != -1)
        {
            addParticles(pt.next, originX, originY, delay, windowHeight);
        }
    }

    // -------------------------------------------------------------------------
    // restoreFromHistory
    //
    // Restores the board from the history entry at historyIndex and refreshes
    // the board view, progress and toolbar state.
    // -------------------------------------------------------------------------

    public final void restoreFromHistory()
    {
        moveQueueIdx = -1;

        // historyIndex must be a valid index into undoStack.
        Answers record = (Answers) undoStack.get(historyIndex);

        // A non-zero restore result goes to applyModeFlags before any refresh, so the later steps
        // see the updated flags.
        int dimensionsChanged = gameState2.restore(record.data, editMode);
        if (dimensionsChanged != 0)
        {
            applyModeFlags(dimensionsChanged);
        }

        // Everything derived is rebuilt after the grid restore, line solving and done marks first,
        // then progress, undo/redo, item states and the view reset, so each step reads the
        // restored cells.
        solveLines(true, true, false, true, false);
        updateDoneMarks(true);
        needsRedraw = true;
        updateProgress(false, false);
        updateUndoRedoEnabled();
        updateItemStates();
        boardView.resetAll(false);
        stopGameTimers();

        if (editMode)
        {
            // Only in edit mode is the hint dialog refreshed after a restore.
            updateHintDialog(false);
        }
    }

    // -------------------------------------------------------------------------
    // onBoardChanged
    //
    // Called after the board changed: handles the auto cross-out question,
    // reports a started guild tournament map, checks the active goal and
    // refreshes the progress.
    // -------------------------------------------------------------------------

    public final void onBoardChanged(boolean applyConstraints)
    {
        int solvedCount = Achievements.solvedTotal;
        // The question is only considered after at least two puzzles are solved in total, on an
        // editable board of at least 10 by 10, when this game has not handled it yet.
        if (solvedCount >= 2)
        {
            if (!isReadOnly && gameState2.width >= 10 && gameState2.height >= 10 && !autoCrossShown)
            {
                if (!UApp.instance.getBool("AUTOCROSS_ASKED", false))
                {
                    // If either option is already on, the question is marked asked with no dialog;
                    // otherwise checkOnly puts it off until autoCrossReady, checked at the end of
                    // this method.
                    if (crossOutNumbers || checkPending)
                    {
                        UApp.instance.putBool("AUTOCROSS_ASKED", true);
                        autoCrossShown = true;
                    }
                    else
                    {
                        checkOnly = true;
                    }
                }
                else
                {
                    // Asked in an earlier game, so only this game's flag is set.
                    autoCrossShown = true;
                }
            }
        }
        // Two solver flags are the inverse of applyConstraints; a history entry follows, so every
        // board change is recorded.
        solveLines(true, !applyConstraints, true, !applyConstraints, false);
        pushHistory(false, true);

        // Moving colorMode2 from 1 to 2 limits the tournament report below to one attempt each
        // time colorMode2 is set to 1.
        if (this.colorMode2 == 1)
        {
            BoardState bs = BoardState.instance;
            BaseGame g = gameState;
            if (bs.isGuildTournamentActive() && bs.computeChecksum() > 0 && BoardState.isPlayableGame(g, true))
            {
                int mapId = g.getVariant();
                // The last reported map id is kept in preferences, so the same map is never
                // reported twice in a row.
                if (mapId != UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP"))
                {
                    // The report is a form of session params, the map id and a sum of three
                    // counts, queued as a Message in the BoardState history with its timer
                    // started.
                    ArrayList form = new ArrayList();
                    HermeticOverrides.addSessionParams(form, true);
                    form.add(new FormField("st", String.valueOf(mapId)));
                    form.add(new FormField("p5", String.valueOf(bs.getCount(19) + bs.getCount(126) + bs.getCount(248))));
                    UApp.instance.putInt(mapId, "GUILD_TOURN_STARTED_MAP");
                    Message msg = new Message();
                    msg.params = form;
                    bs.history.add(msg);
                    bs.ensureTimerStarted();
                }
            }
            colorMode2 = 2;
        }
        if (isReadOnly)
        {
            GameState level = currentLevelInfo();
            if (level != null)
            {
                // Type 2 goals need every cell of every region to hold the level colour, or state
                // -1 when the colour is -1; the first mismatch breaks all three loops, and an
                // empty region array counts as met.
                if (level.type == 2)
                {
                    boolean allFilled = true;
                    CellBounds[] rects = (CellBounds[])level.regions;
                    for (CellBounds cellRect : rects)
                    {
                        for (int r = 0; r < cellRect.height; r++)
                        {
                            for (int c = 0; c < cellRect.width; c++)
                            {
                                CardState cell = gameState2.getCell(cellRect.x + c, cellRect.y + r);
                                if (level.param == -1)
                                {
                                    if (cell.currentState != -1)
                                    {
                                        continue;
                                    }
                                }
                                else if (cell.currentState == level.param)
                                {
                                    continue;
                                }
                                allFilled = false;
                                break;
                            }

                            if (!allFilled)
                            {
                                break;
                            }
                        }

                        if (!allFilled)
                        {
                            break;
                        }
                    }
                    if (allFilled)
                    {
                        getHandler().post(new TaskHelper(this, 5, colorIndex));
                    }
                }
                else
                {
                    // Other goal types trigger only when bit 0x40 is set, the type is 3 and no
                    // primary item is active.
                    if ((level.flags & 0x40) != 0 && level.type == 3 && activeItemPrimary == null)
                    {
                        getHandler().post(new TaskHelper(this, 5, colorIndex));
                    }
                }
            }
        }

        updateProgress(false, true);
        boardView.refreshHud();

        // Saving is scheduled only for changes made with constraints applied.
        if (applyConstraints)
        {
            autosaveIfDue(true);
        }

        if (fillHintShown)
        {
            // Once fillHintShown is set, an open hint dialog is dismissed and the field cleared so
            // it is not dismissed twice.
            if (hintDialog != null)
            {
                hintDialog.dismiss();
                hintDialog = null;
            }
        }

        // The deferred question fires on the first change where autoCrossReady is true; checkOnly
        // is cleared and the game marked handled first, so this runs once per game.
        if (checkOnly && autoCrossReady)
        {
            checkOnly = false;
            autoCrossShown = true;
            if (!UApp.instance.getBool("AUTOCROSS_ASKED", false))
            {
                // An option switched on meanwhile makes the dialog unneeded, but the preference is
                // still recorded.
                if (crossOutNumbers || checkPending)
                {
                    UApp.instance.putBool("AUTOCROSS_ASKED", true);
                    return;
                }
                // The preference is written before showing, so the dialog appears at most once
                // even if closed without a choice.
                UApp.instance.putBool("AUTOCROSS_ASKED", true);
                CustomDialog dlg = new CustomDialog(this);
                dlg.setTitleRes(R.string.ask_cross_out_numbers);
                dlg.makeButtonsVertical();
                dlg.loading = true;
                // Each button hands its own action code to GameClickListener.
                dlg.addButtonRes(R.string.cross_out_numbers_auto, new GameClickListener(this, 12));
                dlg.addButtonRes(R.string.cross_out_numbers_manual, new GameClickListener(this, 13));
                dlg.addButtonRes(R.string.highlight_numbers, new GameClickListener(this, 14));
                dlg.addButtonRes(R.string.goto_settings, new GameClickListener(this, 15));
                dlg.show(false);
            }
        }
    }

    // -------------------------------------------------------------------------
    // insertSortedPoint
    //
    // Inserts point p into the ordered list pts (sorted by y, then x within the
    // same row), sets the cell to its first state via setWithDelay, and if that
    // state is non-zero increments boardSize2.
    // -------------------------------------------------------------------------

    public final void insertSortedPoint(ArrayList pts, Point p, CardState cell)
    {
        int insertAt;
        // Linear scan for the first point that sorts after p, so p lands after any equal points.
        // Example: in [(1,0),(3,0),(0,2)] the point (2,0) stops at index 1, since 2 < 3 in the
        // same row.
        for (insertAt = 0; insertAt < pts.size(); insertAt++)
        {
            Point existing = (Point)pts.get(insertAt);
            if (p.y < existing.y || p.y == existing.y && p.x < existing.x)
            {
                break;
            }
        }
        pts.add(insertAt, p);
        // The cell takes its solution state with no delay.
        cell.setWithDelay(cell.firstState, 0.f);

        if (cell.firstState != 0)
        {
            boardSize2++;
        }
    }

    // -------------------------------------------------------------------------
    // autoFillNextCell
    //
    // Sets wrong or missing cells to their solution one at a time, as long as
    // the remaining counter of BoardState allows it, then refreshes the board.
    // -------------------------------------------------------------------------

    public final boolean autoFillNextCell(boolean storeHistory)
    {
        // Nothing happens on read-only boards, or unless BoardState.joined is set and its
        // tournament check passes.
        if (isReadOnly)
        {
            return false;
        }

        BoardState bs = BoardState.instance;
        if (!bs.joined || !bs.hasTournament(true))
        {
            return false;
        }

        boolean acted = false;
        boolean exhausted = false;
        // Each pass fills exactly one cell and then charges one from the remaining counter; the
        // loop ends when nothing is left to fix or the counter runs out.
        while (true)
        {
            boolean filled = false;
            for (int y = 0; y < gameState2.height; y++)
            {
                for (int x = 0; x < gameState2.width; x++)
                {
                    CardState cell = gameState2.getCell(x, y);
                    // The first scan takes the first cell in row order whose state differs from
                    // its solution, skipping cells that report isNonPositive.
                    if (cell.isNonPositive())
                    {
                        continue;
                    }
                    if (cell.currentState != cell.firstState)
                    {
                        cell.setQuick(cell.firstState);
                        if (cell.firstState != 0)
                        {
                            boardSize2++;
                        }
                        // Every filled cell gets particle type 5 at its position with no delay.
                        addParticles(5, x, y, 0.f, 0.f);
                        filled = true;
                        break;
                    }
                }
                if (filled)
                {
                    break;
                }
            }
            if (!filled)
            {
                // With no mismatch found, a second scan takes the first empty cell whose solution
                // is non-zero; the labelled break leaves both loops.
                outer:
                for (int y = 0; y < gameState2.height; y++)
                {
                    for (int x = 0; x < gameState2.width; x++)
                    {
                        CardState cell = gameState2.getCell(x, y);
                        if (cell.currentState == 0 && cell.firstState != 0)
                        {
                            cell.setQuick(cell.firstState);
                            if (cell.firstState != 0)
                            {
                                boardSize2++;
                            }
                            addParticles(5, x, y, 0.f, 0.f);
                            filled = true;
                            break outer;
                        }
                    }
                }
            }
            if (!filled)
            {
                break;
            }

            BoardState state = BoardState.instance;
            int remaining = state.getRemainingCells();
            boolean hasRemaining;
            // A counter already at zero or below still leaves the filled cell in place but resets
            // activeTier and stops. Example: remaining 3 gives fills leaving 2, 1 and 0; the third
            // stops the loop with exhausted true, and tickCount rose twice.
            if (remaining <= 0)
            {
                state.activeTier = 0;
                hasRemaining = false;
            }
            else
            {
                remaining--;
                state.setRemainingCells(remaining);
                if (remaining == 0)
                {
                    state.activeTier = 0;
                }
                hasRemaining = remaining > 0;
            }
            // exhausted reflects the last charged fill; if the next pass finds no cell, the
            // earlier value stands.
            exhausted = !hasRemaining;
            acted = true;
            if (!hasRemaining)
            {
                break;
            }
            tickCount++;
        }

        // Toolbars are rebuilt once, after the counter runs out.
        if (exhausted)
        {
            buildItemsToolbar();
        }

        // All refreshes run once after the whole batch: line solving, a single history entry,
        // progress, redraw, HUD and hint bar.
        if (acted)
        {
            BoardState.instance.unsaved = true;
            needsRedraw = true;
            solveLines(true, true, true, true, false);
            pushHistory(storeHistory, true);
            updateProgress(false, true);
            boardView.refreshHud();
            boardView.refreshHud();
            updateHintBar(!exhausted, true, true, exhausted);
            if (CardState.snapEnabled)
            {
                // A visible secondary progress bar blinks to half alpha: 200 ms per pass,
                // reversing with 3 repeats, four passes or 800 ms in all.
                if (progressBar2.getVisibility() == View.VISIBLE)
                {
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    anim.setDuration(200);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(3);
                    anim.setInterpolator(new LinearInterpolator());
                    progressBar2.startAnimation(anim);
                }
            }
        }
        return acted;
    }

    // -------------------------------------------------------------------------
    // resetPuzzle
    //
    // Resets the undo history to its start, and refreshes the board view,
    // progress, timers and toolbar state.
    // -------------------------------------------------------------------------

    public final void resetPuzzle()
    {
        // Lines and done marks are recomputed before the history is rebuilt.
        solveLines(true, true, false, true, false);
        updateDoneMarks(true);
        // The stack is emptied and historyIndex zeroed before pushHistory, so whatever it records
        // begins a fresh history.
        undoStack.clear();
        historyIndex = 0;
        pushHistory(false, true);
        needsRedraw = true;
        updateProgress(true, false);
        updateHintButtons();
        boardView.resetAll(false);
        // Selection, move queue and completion callback are cleared so nothing queued before the
        // reset runs on the reset board.
        boardView.clearSelection();
        boardView.moveQueue = null;
        boardView.onDone = null;
        // The blink count and game timers start over as well.
        blinkCount = 0;
        stopGameTimers();
        updateButtons();
        updateToolbarState();
    }

    // -------------------------------------------------------------------------
    // animateFlip
    //
    // Applies a scale animation along one axis to the given view, giving a
    // flip-in/flip-out effect. A Float tag sets the pivot, default 0.5.
    //
    // Parameters:
    //   item    — view to animate
    //   reverse — true = animate back to normal scale (item appearing);
    //             false = animate to scale 0 (item disappearing)
    // -------------------------------------------------------------------------

    public final void animateFlip(View item, boolean reverse)
    {
        // In a vertical layout the view collapses along Y and keeps full width; otherwise it
        // collapses along X.
        boolean vertical = verticalLayout;
        float fromScaleX = vertical ? 1f : 0f;
        float fromScaleY = vertical ? 0f : 1f;

        Object ptObj = item.getTag();
        // A Float tag sets the pivot fraction on both axes; any other tag, or none, centres it at
        // 0.5.
        float scaleY = ptObj instanceof Float ? (Float)ptObj : 0.5f;

        Animation anim;
        if (reverse)
        {
            // Appearing grows from the collapsed axis to full scale; disappearing shrinks the
            // other way, both over 100 ms with ease-in-out.
            anim = new ScaleAnimation(fromScaleX, 1f, fromScaleY, 1f, Animation.RELATIVE_TO_SELF, scaleY, Animation.RELATIVE_TO_SELF, scaleY);
        }
        else
        {
            anim = new ScaleAnimation(1f, fromScaleX, 1f, fromScaleY, Animation.RELATIVE_TO_SELF, scaleY, Animation.RELATIVE_TO_SELF, scaleY);
        }
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        item.startAnimation(anim);
    }

    /*
     * Analyses every row and column of a clue-based picture-cross grid (gameState2), works out which
     * clue numbers are provably placed on which filled runs, flags lines whose filling contradicts
     * their clues, and can cross out cells and clue numbers as a result. solveLines is the single
     * entry point. It snapshots cell states, then for each line builds an ItemArray that links
     * CellItem objects (one per clue) with CellInfo objects (one per filled span) in both directions.
     * A cross-out pass follows, and both steps repeat while that pass changes cells. Once the board is
     * stable it compares cells against the snapshot to queue transitions, then calls updateCellFlags,
     * clearMarks, updateDoneMarks and boardView.refreshHandles. Option fields such as crossOutNumbers
     * and autoCheck5 decide which of these stages run.
     */
    /**
     * Activity state read directly by solveLines: the grid being analysed, the option flags steering
     * it, and the view it refreshes.
     */
    public ToolbarItem fontItem;
    /**
     * Enables the second-pass step that crosses the cells touching full-length spans.
     */
    public boolean autoCheck5;
    public boolean autoFill2;
    public boolean crossOutCompleteLine;
    public boolean crossOutNumsAmbiguous;
    public boolean crossOutOnlyIfNum;
    public View overlay;
    public boolean finished;
    public float animOffset;
    /**
     * solveLines removes any pending callbacks of this task from the handler before it changes
     * cells.
     */
    public final ActionTask autoSaveTask;
    /**
     * Bitmap ids of the eight toolbarItems slots, with 0 for each slot whose item is null.
     */
    public final int[] cellBuffer; // set in the constructor

    /**
     * lastSelectedIndex starts at -1 and startTime at 0; the grid and the two colour slots exist
     * from construction on, since solveLines reads gameState2 without a null check.
     */
    public GA() {
        cellBuffer = new int[8];
        colorLayers = new CellSlot[]{new CellSlot(), new CellSlot()};
        lastSelectedIndex = -1;
        gameState2 = new Grid();
        finished = false;
        autoSaveTask = new ActionTask(this, 0);
        startTime = 0L;
    }

    /**
     * clearMarks lets clue marks be recomputed when crossOutNumbers, checkPending or checkOnly is
     * on, and updateCards allows cell cross-outs when crossOutCompleteLine or autoCheck5 is on.
     * animate drives mark and cell transitions. useCheckOnly and applyHints are passed on to
     * updateCellFlags, and useCheckOnly also to clearMarks.
     */
    public final void solveLines(boolean clearMarks, boolean updateCards, boolean animate, boolean useCheckOnly, boolean applyHints) {
        // Nothing is analysed, changed or refreshed while editing or while an animation runs.
        if (editMode || animating) return;
        if (isReadOnly && (gameState3.flags & 4) != 0) return;
        // resetMarks can turn true later: after a cross-out pass changes cells, the next round
        // resets marks if any of these flags is on.
        boolean resetMarks = (crossOutNumbers || checkPending || checkOnly) ? clearMarks : false;
        final boolean applyBoxes = (crossOutCompleteLine || autoCheck5) ? updateCards : false;
        final Grid g = gameState2;

        // The pendingState snapshot is taken once, before all rounds, so the final comparison sees
        // the net effect of every pass. Held cells in state 0 are set back to -1 first, which
        // makes them open again for the cross-out steps.
        if (applyBoxes) {
            getHandler().removeCallbacks(autoSaveTask);

            for (CardState elem : g.cells) {
                byte state = elem.currentState;
                elem.pendingState = state;
                if (elem.isHolding && state == 0)
                    elem.setState(-1, false, false);
            }
        }
        // Each round analyses both orientations and then runs the cross-out pass. It repeats only
        // when that pass reports a change, because newly crossed cells can narrow clue placements.
        while (true) {
            for (int horz = 0; horz < 2; horz++) {
                ClueSet[] lineArr = g.clueSets;
                ClueSet line = lineArr[horz];
                for (int i = 0; i < line.count; i++) {
                    ClueLine cell = line.lines[i];
                    int hintCount = cell.clues.length;

                    // For horz 0 a line runs over g.height cells and for horz 1 over g.width
                    // cells.
                    int lbSize = horz == 0 ? g.height : g.width;
                    if (resetMarks) {
                        for (int i2 = 0; i2 < hintCount; i2++) {
                            // Clue marks are stored row by row with line.count per row, and a
                            // line's clues fill the last rows of line.depth. With depth 4, count
                            // 10, two clues and i 3, the marks are at 23 and 33.
                            line.cells[(line.depth + i2 - hintCount) * line.count + i].firstState = -1;
                        }
                    }

                    cell.complete = false;
                    ItemArray lb;

                    // A line without clues is complete by definition; the error check below only
                    // looks for filled cells in it.
                    if (hintCount == 0) {
                        cell.complete = true;
                        lb = null;
                    } else {
                        // Spans are the runs of filled cells in the line. Clues and spans are then
                        // linked as candidates, and assign fixes a clue on one span.
                        Span[] boxes = g.getSpans(horz, i);
                        CellItem[] items = new CellItem[hintCount];
                        int numBoxes = boxes.length;
                        CellInfo[] infos = new CellInfo[numBoxes];
                        lb = new ItemArray();
                        lb.items = items;
                        lb.spans = infos;

                        for (int ui = 0; ui < hintCount; ++ui) {
                            Clue hint = cell.clues[ui];
                            CellItem item = new CellItem();
                            item.spans = new ArrayList<>();
                            item.index = ui;
                            item.clue = hint;
                            items[ui] = item;
                        }
                        for (int ui = 0; ui < boxes.length; ++ui) {
                            Span box = boxes[ui];
                            CellInfo info = new CellInfo();
                            info.items = new ArrayList<>();
                            info.index = ui;
                            info.span = box;
                            infos[ui] = info;
                        }
                        // When the spans already match the clues, clue k pairs with span k and
                        // every clue mark is set solved.
                        if (cell.matches(boxes)) {
                            cell.complete = true;

                            for (int ui = 0; ui < hintCount; ui++) {
                                if (resetMarks) {
                                    line.cells[(line.depth + ui - hintCount) * line.count + i].firstState = 1;
                                }
                                items[ui].assign(infos[ui]);
                            }
                        } else {
                            // leftmost placement of each clue, scanning from the start
                            int x = -1;
                            for (int ui = 0; ui < hintCount; ++ui) {
                                CellItem item = items[ui];
                                int start;
                                // The scan moves to the first filled cell after the previous
                                // clue's end, but never past lbSize minus the clue length; fitClue
                                // then searches forward from there. A negative result stores
                                // leftEnd -1, which no span end can satisfy, so that clue gets no
                                // links.
                                for (start = x + 1; start < lbSize - item.clue.length
                                        && g.getCell(horz, i, start).currentState < 1; start++) {
                                    // skip cells that are not filled
                                }
                                int fx = g.fitClue(horz, i, lbSize, item, start, 1);
                                if (fx < 0) x = -1;
                                else x = fx + item.clue.length - 1;
                                item.leftEnd = x;
                            }
                            if (hintCount > 1) {
                                // Later clues bound earlier ones: clue ui must end before the next
                                // clue's latest start, with one more gap cell when both have the
                                // same colour. For example, a next leftEnd of 9 and length 3 gives
                                // limit 6, or 5 for equal colours, and the clue is refitted to
                                // start at limit - length + 1.
                                for (int ui = hintCount - 2; ui >= 0; --ui) {
                                    CellItem item = items[ui];
                                    CellItem np = items[ui + 1];
                                    Clue nph = np.clue;
                                    int limit = np.leftEnd - nph.length;
                                    Clue ua = item.clue;
                                    if (ua.color == nph.color) --limit;
                                    if (item.leftEnd > limit) {
                                        int fx = g.fitClue(horz, i, lbSize, item, limit - ua.length + 1, 1);
                                        item.leftEnd = fx < 0 ? -1 : fx + item.clue.length - 1;
                                    }
                                }
                            }
                            // rightmost placement of each clue, scanning from the end
                            int last = hintCount - 1;
                            // Mirrors the forward scan from the right. It skips unfilled cells
                            // down to the clue length, fits backwards, and stores the lowest
                            // possible start as rightStart; a result at or past lbSize stores
                            // lbSize.
                            x = lbSize;
                            for (int ui = last; ui >= 0; ui--) {
                                CellItem item = items[ui];
                                int end;
                                for (end = x - 1; end >= item.clue.length
                                        && g.getCell(horz, i, end).currentState < 1; end--) {
                                    // skip cells that are not filled
                                }
                                int fx = g.fitClue(horz, i, lbSize, item, end, -1);
                                if (fx >= lbSize) x = lbSize;
                                else x = fx - item.clue.length + 1;
                                item.rightStart = x;
                            }
                            if (hintCount > 1) {
                                // Earlier clues bound later ones the same way. A previous
                                // rightStart of 2 and length 3 give limit 5, or 6 for equal
                                // colours, and the clue is refitted to end at limit + length - 1.
                                for (int ui = 1; ui < hintCount; ++ui) {
                                    CellItem item = items[ui];
                                    CellItem np = items[ui - 1];
                                    Clue nph = np.clue;
                                    int limit = np.rightStart + nph.length;
                                    Clue ua = item.clue;
                                    if (ua.color == nph.color) ++limit;
                                    if (item.rightStart < limit) {
                                        int fx = g.fitClue(horz, i, lbSize, item, limit + ua.length - 1, -1);
                                        item.rightStart = fx >= lbSize ? lbSize : fx - item.clue.length + 1;
                                    }
                                }
                            }
                            // link every clue with the filled spans it may cover
                            for (int ui = 0; ui < hintCount; ++ui) {
                                CellItem item = items[ui];
                                // leftEnd below rightStart means the bounds from both directions
                                // have crossed, so the clues cannot fit the line as it is filled.
                                if (item.leftEnd < item.rightStart) lb.conflict = true;
                                for (int wi = 0; wi < numBoxes; ++wi) {
                                    CellInfo info = infos[wi];
                                    Span box = info.span;
                                    Clue ih = item.clue;
                                    // A span is a candidate for a clue when the colours agree, the
                                    // span is no longer than the clue, and it lies inside
                                    // [rightStart, leftEnd].
                                    if (box.color == ih.color && box.length <= ih.length
                                            && box.start >= item.rightStart && box.end <= item.leftEnd) {
                                        // A span shorter than its clue must be able to grow. It is
                                        // dropped unless a neighbouring cell has a negative state;
                                        // a line edge or a neighbour at 0 or above blocks that
                                        // side.
                                        if (box.length < ih.length) {
                                            boolean cond = true;
                                            if (box.start > 0) {
                                                if (g.getCell(horz, i, box.start - 1).currentState < 0)
                                                    cond = false;
                                            }
                                            int x1 = info.span.end;
                                            if (x1 < lbSize - 1) {
                                                if (g.getCell(horz, i, x1 + 1).currentState < 0)
                                                    cond = false;
                                            }
                                            if (cond) continue;
                                        }
                                        item.spans.add(info);
                                        info.items.add(item);
                                    }
                                }
                            }
                            // The scan starts over from the first span whenever a clue is fixed,
                            // because pruning links can leave other spans with a single candidate.
                            restart:
                            while (true) {
                                for (int ui = 0; ui < numBoxes; ++ui) {
                                    CellInfo info = infos[ui];
                                    ArrayList<CellItem> links = info.items;
                                    Span box = info.span;
                                    int ij = info.index;
                                    // A span that no clue can cover makes the line conflicting.
                                    if (links.isEmpty()) lb.conflict = true;
                                    if (links.size() == 1) {
                                        CellItem item = info.firstItem();
                                        boolean ha = item.match != null;
                                        int wi = item.index;

                                        // A span with exactly one candidate of its own length pins
                                        // that clue. The clue must still be unmatched, so every
                                        // restart comes from a clue that had no match yet.
                                        if (!ha && box.length == item.clue.length) {
                                            item.assign(info);
                                            // earlier clues cannot take later spans
                                            if (wi > 0) {
                                                // Clues are ordered along the line. Once clue wi
                                                // owns span ij, clues before it lose their links to
                                                // later spans and clues after it lose links to
                                                // earlier spans. The list index only advances when
                                                // nothing is removed, because remove shifts the
                                                // list.
                                                for (int vi = 0; vi < wi; ++vi) {
                                                    CellItem other = items[vi];
                                                    ArrayList<CellInfo> _links = other.spans;
                                                    if (_links.isEmpty()) continue;
                                                    for (int ui1 = 0; ui1 < _links.size(); ) {
                                                        CellInfo _i = _links.get(ui1);
                                                        if (_i.index > ij) {
                                                            other.spans.remove(_i);
                                                            _i.items.remove(other);
                                                        } else {
                                                            ++ui1;
                                                        }
                                                    }
                                                }
                                            }
                                            // later clues cannot take earlier spans
                                            if (wi < last) {
                                                while (++wi < hintCount) {
                                                    CellItem other = items[wi];
                                                    ArrayList<CellInfo> _links = other.spans;
                                                    if (_links.isEmpty()) continue;
                                                    for (int ui1 = 0; ui1 < _links.size(); ) {
                                                        CellInfo _i = _links.get(ui1);
                                                        if (_i.index < ij) {
                                                            other.spans.remove(_i);
                                                            _i.items.remove(other);
                                                        } else {
                                                            ++ui1;
                                                        }
                                                    }
                                                }
                                            }
                                            // A touching neighbour span with several candidates is
                                            // given the candidate nearest this span when its
                                            // length equals that clue's length: the span before
                                            // takes its last candidate, the span after its first.
                                            if (ij > 0) {
                                                CellInfo _i = infos[ij - 1];
                                                Span b = _i.span;
                                                ArrayList<CellItem> pi = _i.items;
                                                if (b.end == box.start - 1 && !_i.isResolved() && pi.size() > 1
                                                        && _i.span.length == ((CellItem) MathUtil2.fromEnd(1, pi)).clue.length)
                                                    ((CellItem) MathUtil2.fromEnd(1, pi)).assign(_i);
                                            }
                                            if (ij < numBoxes - 1) {
                                                CellInfo _i = infos[ij + 1];
                                                if (_i.span.start == box.end + 1 && !_i.isResolved() && _i.items.size() > 1
                                                        && _i.span.length == _i.firstItem().clue.length)
                                                    _i.firstItem().assign(_i);
                                            }
                                            // This is the only path that loops; without a new
                                            // fixed clue the scan falls through to the break
                                            // below.
                                            continue restart;
                                        }
                                    }
                                }

                                if (crossOutNumsAmbiguous) {
                                    // runs of equal clues whose inner clues share their spans with both neighbours
                                    int li = 0;

                                    // Consecutive clues of equal length and colour form runs [li,
                                    // wi). wi goes one past the last clue so that the final run is
                                    // closed as well.
                                    for (int wi = 1; wi < hintCount + 1; ++wi) {
                                        CellItem item = items[li];
                                        if (wi != hintCount) {
                                            Clue nh = items[wi].clue;
                                            Clue ih = item.clue;
                                            if (nh.length == ih.length && nh.color == ih.color) continue;
                                        }
                                        int runLength = wi - li;
                                        // Only runs of three or more have inner clues. Each inner
                                        // clue must share a span with the clue before it and with
                                        // the clue after it, while minij and maxij collect the
                                        // span indices the inner clues reach.
                                        if (runLength >= 3) {
                                            int minij = numBoxes + 1;
                                            int first = li + 1;
                                            int vi = first;
                                            int maxij = -1;
                                            int lastInRun;
                                            boolean differentBox;
                                            while (true) {
                                                lastInRun = wi - 1;
                                                if (vi >= lastInRun) {
                                                    differentBox = true;
                                                    break;
                                                }
                                                CellItem m = items[vi];
                                                boolean f = false, ph = false;
                                                for (int ui = 0; ui < m.spans.size(); ++ui) {
                                                    CellInfo _i = m.spans.get(ui);
                                                    int ui12 = _i.index;
                                                    if (minij > ui12) minij = ui12;
                                                    if (maxij < ui12) maxij = ui12;
                                                    if (items[vi - 1].spans.contains(_i)) f = true;
                                                    if (items[vi + 1].spans.contains(_i)) ph = true;
                                                }
                                                if (!f || !ph) {
                                                    differentBox = false;
                                                    break;
                                                }
                                                vi++;
                                            }
                                            if (differentBox) {
                                                // The run must cover exactly runLength - 1
                                                // consecutive spans, beginning at the first clue's
                                                // first link and ending at the last clue's last
                                                // link, and every span there must equal the clue.
                                                // For example, three clues of length 2 need two such
                                                // spans, so maxij - minij must be 1.
                                                if (runLength != maxij - minij + 2) differentBox = false;
                                                if (differentBox && (item.spans.get(0) != infos[minij]
                                                        || (CellInfo) MathUtil2.fromEnd(1, items[lastInRun].spans) != infos[maxij]))
                                                    differentBox = false;
                                                if (differentBox) {
                                                    for (; minij <= maxij; ++minij) {
                                                        Span box1 = infos[minij].span;
                                                        Clue bh = item.clue;
                                                        if (box1.length != bh.length || box1.color != bh.color) {
                                                            differentBox = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Only the inner clues are marked fixed, never the
                                            // first or last of the run; fixed counts as solved for
                                            // the marks below.
                                            if (differentBox) {
                                                for (; first < lastInRun; ++first)
                                                    items[first].fixed = true;
                                            }
                                        }
                                        if (wi == hintCount) break;
                                        li = wi;
                                    }
                                }

                                if (resetMarks) {
                                    for (int ui = 0; ui < hintCount; ++ui) {
                                        CellItem item = items[ui];
                                        // Matched or fixed clues get firstState 1, and the others
                                        // keep the -1 set at the start of the line.
                                        if (item.fixed || item.match != null) {
                                            line.cells[(line.depth + ui - hintCount) * line.count + i].firstState = 1;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // The layout stays on the cell so the cross-out pass can reuse its links
                    // without recomputing them.
                    cell.layout = lb;
                    ClueLine sq = lineArr[horz].lines[i];
                    sq.hasError = false;

                    // A line without clues is an error if any of its cells is filled (state 1 or
                    // more). The index check limits this to i below g.width for horz 0 and
                    // g.height for horz 1.
                    if (lb == null) {
                        if (i < (horz == 0 ? g.width : g.height)) {
                            int lbs = horz == 0 ? g.height : g.width;
                            for (int ui = 0; ui < lbs; ++ui) {
                                if (g.getCell(horz, i, ui).currentState >= 1) {
                                    sq.hasError = true;
                                    break;
                                }
                            }
                        }
                    } else if (lb.conflict) {
                        sq.hasError = true;
                    }

                    // With checkOnly, one solved clue sets autoCrossReady and stops the loop.
                    // Otherwise each mark becomes 0 for a solved clue and -1 for an open one, and
                    // only marks that differ are changed, so unchanged marks do not animate.
                    if (resetMarks && (crossOutNumbers || checkOnly) && hintCount > 0) {
                        for (int ui = 0; ui < hintCount; ++ui) {
                            CardState card = line.cells[(line.depth - hintCount + ui) * line.count + i];
                            if (checkOnly) {
                                if (card.firstState == 1) {
                                    autoCrossReady = true;
                                    break;
                                }
                                continue;
                            }
                            int state = card.firstState == 1 ? 0 : -1;
                            if (card.currentState != state)
                                card.setState(state, false, animate);
                        }
                    }
                }
            }

            boolean anyChanges;
            // The second pass crosses cells with setState(0, true, false); any change triggers
            // another full round.
            if (applyBoxes) {
                anyChanges = false;

                for (int horz = 0; horz < 2; horz++) {
                    ClueSet line = g.clueSets[horz];
                    for (int i = 0; i < line.count; i++) {
                        ClueSet[] lineArr = g.clueSets;
                        ClueSet line1 = lineArr[horz];

                        ClueLine cell = line1.lines[i];
                        int hintCount = cell.clues.length;
                        boolean changed = false;
                        lineCheck:
                        {
                            // A line counts as finished when it has no clues, or, with
                            // crossOutOnlyIfNum, when every clue mark is 0 and the spans match;
                            // otherwise the complete flag from the analysis decides.
                            if (crossOutCompleteLine) {
                                boolean checked;
                                if (hintCount == 0)
                                    checked = true;
                                else if (crossOutOnlyIfNum) {
                                    int zeroCount = 0;

                                    for (int ui = 0; ui < hintCount; ++ui)
                                        if (line1.cells[(line1.depth - hintCount + ui) * line1.count + i].currentState == 0)
                                            ++zeroCount;

                                    checked = zeroCount == hintCount ? cell.matches(g.getSpans(horz, i)) : false;
                                } else checked = cell.complete;

                                if (checked) {
                                    // A finished line that has an error is left alone and also
                                    // skips the full-length span step.
                                    if (lineArr[horz].lines[i].hasError) break lineCheck;
                                    int lbs = horz == 0 ? g.height : g.width;

                                    // All negative cells of the finished line become 0, and
                                    // nothing more is done for that line.
                                    for (int ui = 0; ui < lbs; ++ui) {
                                        CardState card = g.getCell(horz, i, ui);
                                        if (card.currentState <= -1) {
                                            card.setState(0, true, false);
                                            changed = true;
                                        }
                                    }
                                    break lineCheck;
                                }
                            }

                            // The span step needs autoCheck5, at least one clue, and a layout with
                            // at least one span.
                            if (!autoCheck5 || hintCount <= 0) break lineCheck;

                            ItemArray lb = cell.layout;
                            boolean applyNum = crossOutCompleteLine, applyNumEx = crossOutOnlyIfNum;

                            if (lb == null) break lineCheck;
                            CellInfo[] boxes = (CellInfo[]) lb.spans;
                            if (boxes.length == 0) break lineCheck;
                            int lbs = horz == 0 ? g.height : g.width;
                            ClueSet line2 = lineArr[horz];
                            int hs = line2.lines[i].clues.length;

                            boxLoop:
                            for (CellInfo elem : boxes) {
                                ArrayList<CellItem> items = elem.items;
                                Span box = elem.span;
                                if (items.isEmpty()) continue;

                                // only spans whose every candidate clue has the span's length
                                for (CellItem elem1 : items) {
                                    if (elem1.clue.length != box.length) continue boxLoop;
                                }
                                // With crossOutOnlyIfNum the span must also be resolved to one
                                // clue whose mark is already 0.
                                if (applyNumEx) {
                                    if (!elem.isResolved()) continue;
                                    CellItem item = elem.firstItem();
                                    if (line2.cells[(line2.depth - hs + item.index) * line2.count + i].currentState != 0)
                                        continue;
                                }
                                int x = box.start;
                                int xj = box.end;

                                leftSide:
                                if (x > 0) {
                                    // In coloured puzzles a clue of another colour may touch the
                                    // span without a gap. The left cell is crossed only if that
                                    // previous clue has one link holding only it and that link's
                                    // start plus the clue length stays below x. For example, x 6
                                    // with start 2 and length 3 gives 5, so cell 5 is crossed;
                                    // length 4 gives 6 and the side is skipped.
                                    if (g.colored) {
                                        for (CellItem elem1 : items) {
                                            int xi = elem1.index;
                                            if (xi > 0) {
                                                CellItem wh = ((CellItem[]) lb.items)[xi - 1];
                                                ArrayList<CellInfo> links = wh.spans;
                                                if (wh.clue.color != elem1.clue.color) {
                                                    if (links.size() != 1) break leftSide;
                                                    CellInfo only = links.get(0);
                                                    if (only.items.size() != 1) break leftSide;
                                                    only.firstItem();
                                                    if (links.get(0).span.start + wh.clue.length >= x) break leftSide;
                                                }
                                            }
                                        }
                                    }
                                    CardState card = g.getCell(horz, i, x - 1);
                                    if (card.currentState <= -1) {
                                        card.setState(0, true, false);
                                        changed = true;
                                    }
                                    // With crossOutCompleteLine and a resolved span, cells are
                                    // crossed from the previous clue's span end + 1, or from 0 for
                                    // the first clue, up to x - 2. For example, a previous span
                                    // ending at 3 and x 9 cross cells 4 to 7. An unmatched
                                    // previous clue, or under crossOutOnlyIfNum a previous mark
                                    // not at 0, crosses nothing.
                                    if (applyNum && elem.isResolved()) {
                                        int x1 = elem.firstItem().index;
                                        int from;
                                        if (x1 == 0)
                                            from = 0;
                                        else {
                                            CellItem hk = ((CellItem[]) lb.items)[x1 - 1];
                                            if (hk.match != null && (!applyNumEx
                                                    || line2.cells[(line2.depth - hs + hk.index) * line2.count + i].currentState == 0))
                                                from = hk.spans.get(0).span.end + 1;
                                            else
                                                from = -1;
                                        }
                                        if (from >= 0)
                                            changed |= g.crossOutRange(horz, i, from, x - 2);
                                    }
                                }

                                // A span reaching the last cell has no right neighbour to cross.
                                int limit = lbs - 1;
                                if (xj >= limit) continue;
                                // Mirror of the left check: the next clue of another colour must
                                // be pinned to one span whose end minus the clue length lies above
                                // xj, otherwise the whole span is skipped.
                                if (g.colored) {
                                    for (CellItem item : items) {
                                        int xi = item.index;
                                        CellItem[] all = (CellItem[]) lb.items;
                                        if (xi < all.length - 1) {
                                            CellItem hk = all[xi + 1];
                                            ArrayList<CellInfo> links = hk.spans;
                                            if (hk.clue.color != item.clue.color) {
                                                if (links.size() != 1) continue boxLoop;
                                                CellInfo only = links.get(0);
                                                if (only.items.size() != 1) continue boxLoop;
                                                only.firstItem();
                                                if (links.get(0).span.end - hk.clue.length <= xj) continue boxLoop;
                                            }
                                        }
                                    }
                                }
                                CardState card = g.getCell(horz, i, xj + 1);
                                if (card.currentState <= -1) {
                                    card.setState(0, true, false);
                                    changed = true;
                                }
                                // Only the span of the last clue crosses everything from xj + 2 to
                                // the end of the line.
                                if (applyNum && elem.isResolved() && elem.firstItem().index == ((CellItem[]) lb.items).length - 1)
                                    changed |= g.crossOutRange(horz, i, xj + 2, limit);
                            }
                        }
                        anyChanges |= changed;
                    }
                }
            } else anyChanges = false;

            // No cross-out changed anything in this round, so the board has settled.
            if (!anyChanges) {
                boolean cardsChanged = false;
                if (applyBoxes) {
                    // Cells that differ from the snapshot get a transition from their old state
                    // with a 0.3 delay when animation is allowed. Any difference counts as a
                    // change for the refresh below.
                    for (CardState elem : g.cells) {
                        byte currentState = elem.currentState;
                        byte pendingState = elem.pendingState;
                        if (currentState != pendingState) {
                            if (animate && CardState.animationsEnabled) {
                                elem.previousState = pendingState;
                                elem.updateMode = 2;
                                CardState.changePending = true;
                                elem.transitionDelay = 0.3f;
                            }
                            cardsChanged = true;
                        }
                    }
                }

                // These follow-up updates run once, after settling. refreshHandles is skipped only
                // when the game is finished and nothing changed.
                boolean markChanges = updateCellFlags(useCheckOnly, applyHints);
                if (colorMode) markChanges |= clearMarks(useCheckOnly);
                if (crossOutNumbers && resetMarks) updateDoneMarks(true);
                if (!finished || cardsChanged || markChanges) boardView.refreshHandles();
                return;
            }

            // Cells changed, so the next round recomputes marks if any mark option is on, even
            // when clearMarks was false.
            if (crossOutNumbers || checkPending || checkOnly) resetMarks = true;
        }
    }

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
    public boolean exitRequested = false;
    public boolean nightMode;
    public boolean boardLocked;
    public int cellSize;
    public boolean twoSidedNumbers;
    public BoardTheme boardState;
    public boolean leftHanded;
    public boolean isWordMode;
    public boolean showCoords;
    public RelativeLayout rootLayout;
    public boolean snapPreviewInEditor;
    public boolean fadeoutComplete;
    public boolean strictMode;
    public boolean veryStrictMode;
    public boolean layoutPending;
    public RelativeLayout progressLayout;
    public int backBtnMode;
    public boolean darkTheme;
    public boolean zoomBar;
    public int progressValue;
    public boolean flipCursorOnEdge;
    public boolean snapToScreenEdges;
    public boolean advancedNumTap;
    public Toolbar bottomBar4;
    public float touchSlop;
    public boolean settingsChanged;
    public ToolbarItem zoomInItem;
    public ToolbarItem zoomOutItem;
    public boolean puzzleSolved;
    public boolean saveRequested;
    public int lastKeyCode;
    public boolean highlightNumbers;
    public boolean toolbarsCreated;
    public boolean barsVisible;
    public String puzzleFile;
    /**
     * Default only; readSettings overwrites it from PICKCOLORNUM_MODE, and advancedNumTap depends
     * on it being nonzero.
     */
    public int difficulty2 = 1;
    /**
     * Maps integer toolbar ids to their Views; findToolbarItem reads it and expects ToolbarItem
     * values.
     */
	/**
	 * Maps item ids to item views; restoreCustomToolbar copies it to track which items have not
	 * yet been placed.
	 */
    /**
     * Toolbar items keyed by id; rebuildToolbar clones from it, so the stored originals stay where
     * they are.
     */
    /**
     * Maps a toolbar item id to its created view; ids must be non-zero and unique, or onCreate
     * stops early.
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
        isWordMode = Grid.detectWordMode(((int[]) this.boardState.palette)[1]);
        // The board view may not exist yet, so the overlay is refreshed only when it does.
        if (this.boardView != null) {
            this.boardView.overlay.onRefresh();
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
                gameState.setPremultiplied(gameState2.colored);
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
                    if (activeToolIndex == ((PaletteColorSlot) candidateList.get(selIdx)).index)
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
                activeToolIndex = slot.index;
                slot.button.updateState(true, isPuzzleMode());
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
                    layoutRelative(bottomToolbar, null, null, gameAndToolbarLayout, null, null, null, bottomBar4, false);
                    layoutRelative(bottomToolbar2, null, bottomToolbar, gameAndToolbarLayout, null, null, null, null, false);
                    layoutRelative(leftToolbar, null, null, null, null, bottomBar4, centerToolbar, null, false);
                } else {
                    layoutRelative(bottomToolbar, null, null, null, null, bottomBar4, null, bottomBar4, false);
                    layoutRelative(bottomToolbar2, null, bottomToolbar, null, gameAndToolbarLayout, null, null, null, false);
                    layoutRelative(leftToolbar, null, null, gameAndToolbarLayout, null, null, centerToolbar, null, false);
                }

                layoutRelative(extraToolbar,     null, centerToolbar,        centerToolbar, null, null, null, null, false);
                layoutRelative(centerToolbar,    null, bottomToolbar2,       null,          null, null, null, null, false);
                layoutRelative(bottomBar4,       null, null,                 null,    gameAndToolbarLayout, null, null, null, false);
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
            for (CardState clue : grid.clueSets[iArr].cells)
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
            int candidateChar = CardState.normalizeState(keyChar);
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
        UApp.instance.logEvent(keyPrefix);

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
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmbk_").append(boardState.margins[0]).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmblk_").append(boardState.margins[1]).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_thmfnt_").append(boardState.margins[2]).toString() );
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_mtheme_").append(UApp.instance.getString("MAPS_LIST_THEME", "1")).toString() );
            // The preview type default depends on screen width: 3 at 360dp or wider, 0 below.
            UApp.instance.logStat( MathUtil.builder(keyPrefix, "_preview_").append(UApp.instance.getInt((UApp.instance.getScreenWidthDp() >= 360) ? 3 : 0, "MAP_PREVIEW_TYPE")).toString() );

            final BoardState sh = BoardState.instance;
            // Statistics from BoardState are logged only when it is enabled.
            if(sh.joined) {
                UApp.instance.logValue(sh.bonus, keyPrefix + "_gu_lvl", null);
                // The bonus is rounded down to a multiple of 5 by integer division; for example,
                // 23 logs 20.
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_lvlr5_").append((sh.bonus/5) * 5).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_cls").append(learnedClasses(sh)).toString());
                UApp.instance.logStat(MathUtil.builder(keyPrefix, "_gu_moz").append(sh.mosaicsDone).toString());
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



    /*
     * Manages the puzzle screen's drawing-tool choice, toolbar placement, saved toolbar layout,
     * saved-game loading and one-off hint dialogs. A tool change goes through setDrawTool or
     * setDrawToolSimple. These update several remembered tool fields, store them in preferences under
     * keys ending in _ED in edit mode, and then refresh the toolbar selection. Layout starts in
     * layoutToolbars2, which calls positionToolbar for the main, side and color toolbars. hintDialog
     * is shared by all hints, and a new hint is built only while it is null. isReadOnly blocks
     * preference writes throughout.
     */
	public boolean needCalcPush;
	public boolean colorsHintShown;
	public Bitmap bg;
	public int bottomSlotIndex2;
	public boolean alreadyTutored;
	public boolean gameHintsEnabled;
	public ToolbarItem bonusItem;
	public boolean gamePreviewingMode;
	public int highlightIndex;
	public boolean gridPushMode;
	public float animDuration2;
	public float dragStartY;
	public int colOffset;
	public int bottomSlotIndex;
	public int lastNormalTool;
	public int panelIndex;
	public float fontRatio = 0.5F;
	public int fontsize = 0;
	public float scale2 = 1.0F;
	public final HintDismissListener dismissListener = new HintDismissListener(this, 0);
	/**
	 * Rebuilt from mainToolbar's items at the end of every successful restoreCustomToolbar pass.
	 */
	public final ArrayList elements = new ArrayList();

	/**
	 * Makes newTool the current tool (colOffset) and also updates lastNormalTool, bottomSlotIndex
	 * and gridPadding where their rules allow. It returns early when the tool is unchanged, or
	 * when tool 7 is requested outside edit mode. Each field has its own preference key, which is
	 * written only when not read-only, but savePrefs runs in every case.
	 */
	public final void setDrawTool(final int newTool) {
		if (colOffset == newTool || !editMode && newTool == 7)
			return; // not allowed

		// Tool 1 never resets the grid view. Any other tool resets it when switching to or from
		// tool 7 relative to lastNormalTool, or while gridView.bottomBars is non-null. For
		// example, lastNormalTool 7 and newTool 2 gives reset(true).
		if (newTool != 1) {
			final int lastTool = lastNormalTool;
			if (lastTool != newTool && (newTool == 7 || lastTool == 7 || boardView.bottomBars != null))
				boardView.reset(true);
		}

		// Orientation is read before the preference writes so it can be compared at the end;
		// handles are refreshed only when darkTheme is set and isPortrait() now answers
		// differently.
		final boolean vert = isPortrait();

		colOffset = newTool;

		final UApp app = UApp.instance;
		app.prefsChanged = true;

		if (!isReadOnly) {
			app.setStringPref(MathUtil2.toName(newTool), editMode ? "DRAW_TOOL_ED" : "DRAW_TOOL");
		}

		// lastNormalTool follows colOffset only while isPortrait() is false; in portrait,
		// setDrawToolSimple updates it instead.
		if (!isPortrait() && lastNormalTool != colOffset) {
			lastNormalTool = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(lastNormalTool),
						editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM");
			}
		}

		// bottomSlotIndex only follows tools that have an item in bottomToolbar2 under the name
		// MathUtil2.toName gives.
		if (bottomSlotIndex != colOffset && bottomToolbar2.findItemById(MathUtil2.toItemId(colOffset)) != null) {
			bottomSlotIndex = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(bottomSlotIndex),
						editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM");
			}
		}

		// gridPadding keeps the most recent of tools 2, 3 and 4, so it is unchanged by any other
		// tool.
		if (gridPadding != colOffset && (colOffset == 2 || colOffset == 4 || colOffset == 3)) {
			gridPadding = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(gridPadding),
						editMode ? "DRAW_TOOL_LASTDRAW_ED" : "DRAW_TOOL_LASTDRAW");
			}
		}

		UApp.instance.savePrefs();

		if (darkTheme && isPortrait() != vert) {
			boardView.refreshHandles();
		}

		updateToolbarSelection();
	}

	/**
	 * Edit mode leaves the side toolbars alone. leftToolbar is always aligned to undoItem and
	 * given its cross-axis margin. leftToolbar2 is aligned only when rebuild is true, and without
	 * the margin.
	 */
	public final void updateSideToolbars(final boolean rebuild) {
		if (editMode)
			return;

		positionToolbar(undoItem, leftToolbar, 0.0f, true);

		if (rebuild)
			positionToolbar(undoItem, leftToolbar2, 0.0f, false);
	}

	/**
	 * Rebuilds every toolbar from the saved int list. It returns false when there is no parsable
	 * list or when any exception occurs, for example reading past the array end if terminators are
	 * missing. Toolbars are cleared before the list is fully read.
	 */
	public final boolean restoreCustomToolbar() {
		String saved = UApp.instance.getPref(editMode ? "CUSTOM_TB_ED" : "CUSTOM_TB", null);

		try {
			int[] items = parseIntList(10, saved);
			if (items == null)
				return false;
			int cnt = 0;
			// Starts as every known item. Items placed on regular toolbars are removed, and
			// whatever remains afterwards goes back to its default toolbar.
			final TreeMap unplaced = new TreeMap(clueMap);

			elements.clear();
			dirtyItems.clear();

			for (Object o : toolbarsById.values()) {
				final Toolbar v = (Toolbar) o;
				v.clearElements(true);
			}

			boolean hasCustomBar = false;

			// saved layout: toolbar id, its item ids, 0, ..., 0
			Toolbar t;
			// Example list [3, 11, 12, 0, 5, 0, 0, 20, 0]: toolbar 3 receives items 11 and 12,
			// toolbar 5 stays empty, the lone 0 ends the groups, and item 20 is passed to
			// restoreExtraItem.
			do {
				final int toolId = items[cnt++];

				if (toolId == 0)
					break;

				t = (Toolbar) toolbarsById.get(toolId);

				if (t == null)
					continue;

				boolean customBar = false;

				if (t == customToolbar) { // items inside custom toolbar are cloned
					customBar = true;
					hasCustomBar = true;
				}

				View v;
				do {
					final int itemId = items[cnt++];

					if (itemId == 0) {
						// Each toolbar is resized once, when its item terminator is reached.
						t.resizeItems(true, false);
						break;
					}

					v = (View) clueMap.get(itemId);
					if (v != null) {
						// Cloned items are not removed from unplaced, so the original also returns
						// to its default toolbar. A null clone is dropped.
						if (customBar) {
							if (v instanceof ToolbarItem) {
								final ToolbarItem v2 = cloneItem((ToolbarItem) v);
								if (v2 != null) {
									t.addElement(-1, v2, false);
								}
							}
						} else {
							unplaced.remove(itemId);
							t.addElement(-1, v, false);
						}
					}
				} while (true);

			} while (true);

			// items missing from the saved layout go back to their default toolbars
			if (!unplaced.isEmpty()) {
				for (PairList pair : toolbarGroups) {
					t = (Toolbar) toolbarsById.get(pair.key);
					boolean add = false;
					// Insertion starts at 0 on a reversedGravity toolbar, otherwise at -1, the
					// same index the saved-order loop above uses.
					int item_index = t.reversedGravity ? 0 : -1;

					for (ItemRules itemm : (ItemRules[]) pair.items) {
						final int type = itemm.scope;
						final int id = itemm.id;

						// Kind 3 applies in both modes, kind 2 only in edit mode, kind 1 only
						// outside it.
						if ((type == 3) || (editMode && type == 2) || (!editMode && type == 1)) {
							View v = (View) unplaced.get(id);
							// An item already on this toolbar moves the insertion point just after
							// it, so missing items land next to their default neighbour.
							if (v == null) {
								// insert the next missing items after this one
								for (int k = 0; k < t.getElementsCount(); k++) {
									View v0 = (View) t.elements.get(k);

									if ((v0 instanceof ToolbarItem) && ((ToolbarItem) v0).getItemId() == id) {
										item_index = k + 1;
										break;
									}
								}
							} else {
								unplaced.remove(id);
								t.addElement(item_index, v, false);
								add = true;
							}
						}
					}

					if (add) {
						t.resizeItems(true, false);
					}
				}
			}

			// Runs after all placement, so elements reflects mainToolbar's final contents.
			for (View v0 : mainToolbar.getElementsIter()) {
				elements.add(v0);
			}

			// After the groups, the list continues with extra item ids up to a 0; ids that are not
			// ToolbarItems are skipped.
			do {
				final int itemId = items[cnt++];

				if (itemId == 0)
					break;

				View v = (View) clueMap.get(itemId);
				if (v instanceof ToolbarItem) {
					restoreExtraItem((ToolbarItem) v);
				}

			} while (true);

			// When the saved layout had no group for customToolbar, it is built by
			// initCustomToolbar instead.
			if (!hasCustomBar) {
				initCustomToolbar();
			}
		} catch (final Exception e0) {
			return false;
		}

		return true;
	}

	/**
	 * When isPortrait() is false, this is just setDrawTool. In portrait, only lastNormalTool and
	 * bottomSlotIndex change while colOffset is kept. The grid reset follows the same tool-7 and
	 * bottomBars rule, and savePrefs is not called on this path.
	 */
	public final void setDrawToolSimple(final int newDraw) {
		if (!isPortrait()) {
			setDrawTool(newDraw);
		} else {
			if (lastNormalTool == newDraw)
				return;

			if (newDraw == 7 || lastNormalTool == 7 || boardView.bottomBars != null)
				boardView.reset(true);

			lastNormalTool = newDraw;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(newDraw), editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM");
			}

			if (bottomSlotIndex != lastNormalTool
					&& bottomToolbar2.findItemById(MathUtil2.toItemId(lastNormalTool)) != null) {
				bottomSlotIndex = lastNormalTool;

				if (!isReadOnly) {
					UApp.instance.setStringPref(MathUtil2.toName(bottomSlotIndex),
							editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM");
				}
			}

			updateToolbarSelection();
		}
	}

	/**
	 * Slides tb along the layout axis (top margin when verticalLayout, left margin otherwise) to
	 * centre it on the dragged item or on alignTo, clamped inside the parent. The tag receives the
	 * anchor's relative position within tb. Example: parent 1000, tb 300, alignTo left 900 and
	 * width 100 gives point 950 and pos 800, clamped to 700, so the tag is 250/300 ≈ 0.83. With
	 * autoHide or busy2 set, pos stays 0 and the tag is 0.5.
	 */
	public final void positionToolbar(final View alignTo, final Toolbar tb, final float offset, final boolean initOnly) {
		final boolean calcPosition = !autoHide && !busy2;

		Util.Point p = null;

		if (calcPosition && tb.draggedItem != null) {
			p = ViewUtils.getScreenPosition(tb.draggedItem, mainLayout);
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tb.getLayoutParams();

		float panelCenter = 0.5f;
		float pos = 0;

		if (calcPosition && alignTo != null) {
			final int tbVal = verticalLayout ? tb.getHeight() : tb.getWidth();
			final ViewGroup parent = (ViewGroup) tb.getParent();
			final int parentVal = verticalLayout ? parent.getHeight() : parent.getWidth();

			final float point;
			if (p != null) {
				// center of the dragged item
				point = verticalLayout ? p.y + 0.5f * tb.draggedItem.getHeight()
						: p.x + 0.5f * tb.draggedItem.getWidth();
				pos = point - 0.5f * tbVal;
			} else {
				// center of the item the toolbar is aligned to
				point = verticalLayout ? alignTo.getTop() + 0.5f * alignTo.getHeight()
						: alignTo.getLeft() + 0.5f * alignTo.getWidth();
				pos = point - 0.5f * tbVal + offset * 0.0f;
			}

			pos = Math.max(Math.min(pos, parentVal - tbVal), 0.0f);

			panelCenter = 0.0f;
			// The zero check avoids dividing by a toolbar that has not been measured yet; the tag
			// then stays 0.
			if (tbVal > 0) {
				panelCenter = CommonUtils.clampFloat((point - pos) / tbVal, 0.0f, 1.0f);
			}
		}

		// All four margins are cleared first so a margin from the other axis cannot survive an
		// orientation change.
		params.rightMargin = 0;
		params.leftMargin = 0;

		params.topMargin = 0;
		params.bottomMargin = 0;

		if (verticalLayout) {
			params.topMargin = (int) pos;
		} else {
			params.leftMargin = (int) pos;
		}

		// initOnly also sets the cross-axis margin. With a dragged item it is the item's distance
		// to the far edge, clamped to [0, layout size minus tb thickness]; otherwise it is the
		// tb_h or tb_h_compact dimension. It is 0 whenever the position is not calculated, and
		// isNightMode moves a vertical margin to the left side.
		if (initOnly) {
			int margin = 0;
			if (calcPosition) {
				if (p != null) {
					final View dragged = tb.draggedItem;
					final int draggedVal = verticalLayout ? tb.getWidth() : tb.getHeight();
					final int ofsVal = verticalLayout ? mainLayout.getWidth() : mainLayout.getHeight();
					final int dist;
					if (verticalLayout) {
						dist = isNightMode ? dragged.getWidth() + p.x : ofsVal - p.x;
					} else {
						dist = ofsVal - p.y;
					}
					margin = Math.max(Math.min(dist, ofsVal - draggedVal), 0);
				} else {
					margin = (int) getResources().getDimension(compactMode ? R.dimen.tb_h_compact : R.dimen.tb_h);
				}
			}

			if (verticalLayout) {
				if (isNightMode)
					params.leftMargin = margin;
				else
					params.rightMargin = margin;
			} else {
				params.bottomMargin = margin;
			}

		}

		tb.setLayoutParams(params);

		tb.setTag(Float.valueOf(panelCenter));
	}

	/**
	 * Only standard games load. Bytes that are given, or that are found for the owner, are passed
	 * straight to loadState with no fallback. Otherwise the two slot files are tried in order and
	 * the first success wins. When no slot loads, the type bits are zeroed even if no file
	 * existed, and false is returned.
	 */
	public final boolean loadGame(byte[] data) {
		if (gameState.isStandard()) {
			if (data == null) {
				data = UApp.instance.loadSaveBytes(gameState.getOwnerName());
			}
			if (data != null) {
				return loadState(null, data);
			} else {
				boolean hasError = false;
				int fileSize = 0;

				for (int i = 0; i < 2; i++) {
					File file1 = UApp.instance.getFileStreamPath(gameState.getSaveFileName(i));

					if (file1.exists()) {
						boolean res = loadState(file1, null);

						if (res) {
							// Success from the second slot is logged, as a sign that the first
							// slot was unreadable or absent.
							if (i > 0) {
								Exception e = new Exception("game loaded from second slot");
								UApp.logError(e, false);
							}
							return true;
						} else {
							fileSize = (int) file1.length();
							hasError = true;
						}
					}
				}

				int type1 = gameState.getTypeBits();
				int size = gameState.getSize();
				gameState.setTypeBits(0);

				// Failed files are deleted and reported. Sizes from 2 to 98 are printed as "p",
				// and fileSize holds the length of the last failed file, so type 5 at size 20
				// gives "...E 5 p fsz: N".
				if (hasError) {
					gameState.deleteSaves();
				}

				if (hasError) {
					String mgs = "load game failed from all slots ";

					mgs = mgs + (hasError ? "E" : "N") + " " + type1 + " " + (size > 1 && size < 99 ? "p" : size);

					if (hasError) {
						mgs += " fsz: " + fileSize;
					}

					Exception e = new Exception(mgs);
					UApp.logError(e, false);
				}
			}
		}

		return false;
	}

	/**
	 * "stylus_used" is logged once per app flag. Stylus mode then switches on only when the
	 * tutorial is done, it is not already on (dirty), isPortrait() is false and cursor mode is
	 * off. The explanatory hint appears only if no other hint is open and STYLUS_HINT_SHOWN is
	 * unset.
	 */
	public final void checkStylusMode() {
		if (!UApp.instance.stylusUsed) {
			UApp.instance.logEvent("stylus_used");
			UApp.instance.stylusUsed = true;
		}

		if (!alreadyTutored || dirty || isPortrait() || cursorModeOn)
			return;

		// dirty marks stylus mode here; once set, later calls return at the guard above.
		dirty = true;
		updateStylusButton();

		if (!UApp.instance.stylusModeOn) {
			UApp.instance.logEvent("stylus_mode_on");
			UApp.instance.stylusModeOn = true;
		}

		if (hintDialog != null || UApp.instance.getBoolPref("STYLUS_HINT_SHOWN", false))
			return;

		String hint0 = getString(R.string.mode_activated) + " " + getString(R.string.stylus_draws_finger_moves);

		BottomDialog dialog = new BottomDialog(adContainer, hint0);
		dialog.icon = dialog.context.getResources().getDrawable(R.drawable.ic_stylus_mode);
		hintDialog = dialog;
		dialog.addButtonFromResource(R.string.Ok, new ActionClickListener2(0));
		showHintDialog(dismissListener);
	}

	/**
	 * Picks a side for bottomToolbar3 from whether anchorItem's centre lies in the first half of
	 * its parent. The value -1 turns a RelativeLayout rule on and 0 removes it. Vertically, the
	 * left/right side follows isNightMode and top is chosen only when left is true; horizontally,
	 * the side follows left and the bar stays at the bottom.
	 */
	public final void layoutToolbars2() {
		boolean autoPos = autoHide || busy2;

		final ViewGroup anchorParent = (ViewGroup) anchorItem.getParent();
		final int parentVal = verticalLayout ? anchorParent.getHeight() : anchorParent.getWidth();

		final float anchor = verticalLayout ? anchorItem.getTop() + 0.5f * anchorItem.getHeight()
				: anchorItem.getLeft() + 0.5f * anchorItem.getWidth();

		boolean left = anchor < parentVal * 0.5f;

		final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomToolbar3.getLayoutParams();
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, ((verticalLayout ? isNightMode : left)) ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, (verticalLayout ? !isNightMode : !left) ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, verticalLayout && left ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, verticalLayout && left ? 0 : -1);
		bottomToolbar3.setLayoutParams(params2);

		positionToolbar(menuItem, bottomToolbar, 0.0f, true);
		updateSideToolbars(true);
		layoutColorToolbar(true);

		// The margin pass below runs only in auto mode, where positionToolbar has just left these
		// toolbars with zero margins.
		if (!autoPos)
			return;

		// Pushes the bars past the space not covered by adContainer plus bottomToolbar3's
		// thickness.
		int tv3 = verticalLayout ? mainLayout.getWidth() - adContainer.getWidth()
				: mainLayout.getHeight() - adContainer.getHeight();
		final int tbVal = verticalLayout ? bottomToolbar3.getWidth() : bottomToolbar3.getHeight();
		tv3 += tbVal;

		final int smallestWidth = UApp.instance.getSmallestWidth();
		// Holds for smallestWidth of 600 or more, or 360 or more when isWideLayout() equals
		// verticalLayout. For example, width 400 with both true and density 2 adds 30 px.
		if (smallestWidth >= 600 || smallestWidth >= 360 && (!isWideLayout() || verticalLayout)
				&& (isWideLayout() || !verticalLayout)) {
			tv3 += (int) (density * 15.0F);
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar4.getLayoutParams();

		params.rightMargin = 0;
		params.leftMargin = 0;
		params.topMargin = 0;
		params.bottomMargin = 0;

		if (verticalLayout) {
			if (isNightMode)
				params.leftMargin = tv3;
			else
				params.rightMargin = tv3;
		} else {
			params.bottomMargin = tv3;
		}

		bottomBar4.setLayoutParams(params);

		// Overwrites the margins positionToolbar gave bottomToolbar earlier in this method.
		final RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) bottomToolbar.getLayoutParams();
		params3.rightMargin = 0;
		params3.leftMargin = 0;
		params3.topMargin = 0;
		params3.bottomMargin = 0;

		if (verticalLayout) {
			if (isNightMode)
				params3.leftMargin = tv3;
			else
				params3.rightMargin = tv3;
		} else {
			params3.bottomMargin = tv3;
		}

		bottomToolbar.setLayoutParams(params3);
	}

	/**
	 * Offers to fill trivial marks only outside edit and read-only mode, with the preference on
	 * and no hint open.
	 */
	public final void suggestFillTrivial() {

		if (editMode || isReadOnly
				|| !UApp.instance.getBoolPref("SUGGEST_FILL_TRIVIAL", true)
				|| hintDialog != null) return;

		int difficulty = 0;

		// only offered for big enough boards
		if (gameState2.height > 10 && gameState2.width >= 10
				|| gameState2.width > 10 && gameState2.height >= 10
				|| gameState2.height >= 15 || gameState2.width >= 15) {
			difficulty = 1;
		}

		if (difficulty == 0)
			return;

		// The count from fillAutoMarks(true) is shown in the dialog; a count of zero offers
		// nothing.
		int fillCount = editMode ? 0 : fillAutoMarks(true);

		if (fillCount > 0) {
			String hint = getString(R.string.ask_fill_trivial);
			hint = String.format(hint, Integer.valueOf(fillCount));

			hintDialog = new BottomDialog(adContainer, hint);
			hintDialog.addButtonFromResource(R.string.No, null);
			hintDialog.addButtonFromResource(R.string.Yes, new GameClickListener(this, 10));
			fillHintShown = true;

			showHintDialog(dismissListener);
		}
	}

	/**
	 * Hides the colors hint once and remembers that per mode, unless read-only.
	 */
	public final void hideColorsHint() {
		if (colorsHintShown) {
			findViewById(R.id.colorsEdHint).setVisibility(View.GONE);

			if (!isReadOnly) {
				UApp.instance.setBoolPref(
						editMode ? "ed_colors_hint_shown" : "game_colors_hint_shown", true);
			}

			colorsHintShown = false;
		}
	}

	/**
	 * The color toolbar's item count selects the offset passed to positionToolbar: 7 items give 1,
	 * 6 give 0.5, otherwise 0. bottomRightToolbar is aligned only on final init, and without the
	 * margin.
	 */
	public final void layoutColorToolbar(boolean finalInit) {
		final int elementsCount = bottomToolbar2.getElementsCount();
		float tag = 0.f;

		if (elementsCount == 7) {
			tag = 1.f;
		} else if (elementsCount == 6) {
			tag = 0.5f;
		}

		positionToolbar(clearItem5, bottomToolbar2, tag, true);

		if (finalInit)
			positionToolbar(clearItem5, bottomRightToolbar, 0.0f, false);
	}

	/**
	 * Acts only in read-only mode, scheduling a refresh when the current level has flag 0x200.
	 */
	public final void applyFlaggedState() {
		if (isReadOnly) {
			GameState mg = currentLevelInfo();
			if (mg != null && (mg.flags & 0x200) != 0) {
				scheduleRefresh();
			}
		}
	}

	/**
	 * Items 112 and 99 have a board-size limit: 99 uses BoardState's max slots and 112 its own
	 * power2. For example, power2 15 on a 20x10 board is refused. All other items are always
	 * allowed.
	 */
	public final boolean isToolAllowed(Item2 val) {
		if (CommonUtils.equalsAny(val.itemId, 112, 99)) {
			int power1;

			if (val.itemId == 99)
				power1 = BoardState.instance.getMaxSlots(false);
			else
				power1 = val.power2;

			if (gameState2.height > power1 || gameState2.width > power1) {
				return false;
			}
		}

		return true;
	}


    /*
     * Game screen activity for a grid puzzle: it lays out and refreshes the toolbars, places the
     * lockbar hint overlay, moves the tutorial forward, computes solving progress and runs the
     * completion sequence once the grid matches its solution. Most state is held in public fields that
     * the methods share. For example, the hint, check and auto cell counters feed the progress and
     * hint statistics, and `tutorialStep` drives both tutorial progress and tutorial checks. Progress
     * recomputation is debounced through `scheduleProgressCheck` and the reusable `progressCheckTask`.
     * Tutorial advances are posted to the handler as an `ActionTask` rather than run inline.
     */
    public boolean dialogShown;
    public boolean completionShown;
    public float lockbarHintOffset;
    public boolean bottomToolbarFixed;
    public boolean toolsToolbarFixed;
    public boolean mirrored;
    public boolean marksToolbarFixed;
    public boolean extraToolbarFixed;
    public boolean autoCheckPending;
    public boolean loaded;
    public RelativeLayout boardLayout;
    public boolean autoCrossPending;
    public boolean lockbarHintsShown;
    public boolean restored;
    public long lockbarHintsTime;
    public boolean keepScreenOn;
    public ToolbarItem bottomDefaultItem;
    public ToolbarItem toolsDefaultItem;
    public long nextProgressCheckTime;
    public ToolbarItem marksDefaultItem;
    public boolean skipCompletion;
    public boolean lockbarEnabled;
    public Toolbar marksToolbar;
    public int puzzleIndex;
    public boolean edited;
    public int playerLevel;
    public int checkCells;
    public int autoCells;
    public int hintCells;
    public Toolbar sideToolbar;
    public float touchX;
    public float touchY;
    public float touchDistance;
    public int ownCells;
    public ToolbarItem clearItem3;
    public ToolbarItem lockItem;
    public boolean mostlyHinted;
    public boolean muted;
    public ToolbarItem extraDefaultItem;
    public boolean freeItemsEnabled;
    public ToolbarItem eventItem;
    public boolean saving;
    public ToolbarItem listItem;
    public boolean bonusTaken;
    public boolean hintTaken;
    public int toolsSlot;
    public int activeItemId;
    public int marksSlot;
    public boolean toolbarsHidden;
    public boolean autoCross;
    public boolean pinned;
    public TextView timerText;
    public boolean silentUpdate;
    public int extraSlot;
    public boolean levelStarted;
    public boolean solved;
    public boolean resetOnStep;
    public boolean completed;
    /**
     * Marked volatile, so a write from one thread is visible to reads on any other thread.
     */
    public volatile float animScale = 1.0F;
    public int speed = 1;
    public int moveCount = 0;
    /**
     * Set to 1 by `scheduleProgressCheck(true)`. Nothing in this class resets it.
     */
    public int checkRequest = 0;
    /**
     * A single task instance is kept so that `removeCallbacks` can cancel the pending check before
     * a new one is posted.
     */
    public final ActionTask progressCheckTask = new ActionTask(this, 0);

    /**
     * Does nothing once `finishing` is set. Otherwise it optionally closes dialogs first, then
     * hides the menu, color and tool popups and the settings panel.
     */
    public final void closePanels(boolean withDialogs) {
        if (finishing) {
            return;
        }
        if (withDialogs) {
            closeHintDialog();
        }
        showMenuPopup(null, false);
        showColorPopup(null, false);
        showToolPopup(null, false);
        showSettingsPanel(false, false);
    }

    /**
     * With `refresh` false, this shows the hints for the first time. With `refresh` true, it only
     * repositions hints that are already shown. Nothing happens unless a board exists, the lockbar
     * is enabled, and either the move tool (1) is active or cell slot 1 is visible.
     */
    public final void showLockbarHints(boolean refresh) {
        BoardAnimator board = boardView;
        if (board != null && lockbarEnabled && (!refresh || lockbarHintsShown)) {
            int mode = colOffset;
            CellSlot[] slots = this.colorLayers;
            if (mode == 1 || slots[1].visible) {
                // Lays out the board before computing the lockbar rectangles, so the rectangles
                // reflect the current layout and not a stale one.
                board.layoutBoard();
                boardView.updateLockbarRects();
                // Both lockbar rectangles must be non-empty; otherwise there is nothing to point
                // the hints at and the overlay is left as it is.
                if (!boardView.lockbarFirstRect.isEmpty() && !boardView.lockbarSecondRect.isEmpty()) {
                    DiagonalLine line1 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line1);
                    DiagonalLine line2 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line2);
                    DiagonalLine line3 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line3);
                    // Only the first show records the time and sets the mirroring.
                    // `hideLockbarHints` later compares against that time.
                    if (!refresh) {
                        lockbarHintsShown = true;
                        lockbarHintsTime = System.currentTimeMillis();
                        line1.configure(mirrored, true);
                        line2.configure(mirrored, true);
                        line3.configure(mirrored, true);
                    }
                    // Hint width is the slot size plus 10 density units, capped at three eighths
                    // of the board view height. Example: density 2 and slot size 60 give 80; a
                    // view height of 400 caps at 150, so the width is 80.
                    int maxWidth = boardView.viewHeight * 3 / 8;
                    float slotSize = slots[1].size;
                    int width = (int) Math.min(density * 10.0F + slotSize, maxWidth);
                    boolean mirror = mirrored;
                    int leftMargin;
                    // The margins swap with mirroring. Mirrored, the left margin is 10 density
                    // units and the right margin is the hint width; unmirrored, it is the reverse.
                    if (mirror) {
                        leftMargin = (int) (density * 10.0F);
                    } else {
                        leftMargin = width;
                    }
                    int rightMargin = !mirror ? (int) (density * 10.0F) : width;
                    View layer = findViewById(com.mimeno.jcross.R.id.lockbar_hints_layer);
                    TextView hint1 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint1);
                    TextView hint2 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint2);
                    TextView hint3 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint3);
                    // Y positions are the rectangle centers minus the board's top offset. The
                    // third hint sits `lockbarHintOffset` above the second rectangle's center.
                    placeLockbarHint(hint1, line1, boardView.lockbarFirstRect.centerY() - boardView.getTopOffset(), leftMargin, rightMargin);
                    placeLockbarHint(hint2, line2, boardView.lockbarSecondRect.centerY() - boardView.getTopOffset(), leftMargin, rightMargin);
                    placeLockbarHint(hint3, line3, boardView.lockbarSecondRect.centerY() - boardView.getTopOffset() - lockbarHintOffset,
                            leftMargin, rightMargin);
                    if (!refresh) {
                        // Visibility 0 is `View.VISIBLE`. On a refresh the layer is left in
                        // whatever state it already has.
                        layer.setVisibility(0);
                    }
                    updateOverlay();
                }
            }
        }
    }

    /**
     * Advances the tutorial when the current step's condition holds. Type 4 needs a user action
     * with the lockbar active, outside cross mode and not dragging. Type 5 is the same but in
     * cross mode. Type 8 needs a user action with `actionDone` set.
     */
    public final void checkTutorialStep(boolean byUser) {
        if (isReadOnly) {
            GameState step = currentLevelInfo();
            if (step != null) {
                int type = step.type;
                if (type == 4) {
                    if (byUser && boardView.isLockbarActive()) {
                        BoardAnimator board = boardView;
                        if (!board.crossMode && !board.dragging) {
                            postTutorialAdvance();
                            return;
                        }
                    }
                } else if (type == 5) {
                    if (byUser && boardView.isLockbarActive()) {
                        BoardAnimator board = boardView;
                        if (board.crossMode && !board.dragging) {
                            postTutorialAdvance();
                            return;
                        }
                    }
                } else if (type == 7) {
                    // Zoom step: advances once the scale exceeds 1.25 times the tutorial's base
                    // scale. Example: base 2.0 and scale 2.6 give a ratio of 1.3, so the tutorial
                    // advances.
                    if (scale / savedZoom > 1.25F) {
                        postTutorialAdvance();
                        return;
                    }
                } else if (type == 8 && byUser && boardView.actionDone) {
                    postTutorialAdvance();
                }
            }
        }
    }

    public final void hideLockbarHints() {
        if (lockbarHintsShown) {
            // Visibility 8 is `View.GONE`. The board is redrawn and the overlay updated after the
            // layer disappears.
            findViewById(com.mimeno.jcross.R.id.lockbar_hints_layer).setVisibility(8);
            lockbarHintsShown = false;
            boardView.refreshHud();
            updateOverlay();
            // hints that stayed up long enough count as seen
            if (System.currentTimeMillis() > lockbarHintsTime + 1000L && !isReadOnly) {
                UApp.instance.putBoolean("lockbar_hints_shown", true);
            }
        }
    }

    /**
     * Rebuilds the items toolbar from scratch. It is cleared even when the toolbar is not
     * available, so an unavailable state leaves it empty. `batchUpdate` is held true until the end
     * so that layout runs once after all items are added.
     */
    public final void buildItemsToolbar() {
        Integer hintItemId = 10;
        Integer bonusItemId = 19;
        Toolbar toolbar = this.bottomToolbar4;
        int firstSlot = 0;
        toolbar.clearElements(false);
        if (!isItemsToolbarAvailable()) {
            return;
        }
        this.bottomToolbar4.deferRelayout = true;
        long now = System.currentTimeMillis();
        long replaceTime = UApp.instance.getLong("GUILD_LAST_REPLACE_TIME");
        long resetTime = UApp.instance.getLong("GUILD_LAST_RESET_TIME");
        long consumeTime = UApp.instance.getLong("GUILD_LAST_CONSUME_TIME");
        int secondSlot;
        int thirdSlot;
        items: {
            // The countdown branch needs three things: now is within 24 hours of the last reset,
            // now is within 24 hours of the last consume, and that consume happened before the
            // reset. Inside that window, items stay hidden for 3 hours after the last replace.
            if (now < resetTime + 86400000L && now < consumeTime + 86400000L && consumeTime < resetTime) {
                long nextReplace = replaceTime + 10800000L;
                if (now < nextReplace) {
                    // items are locked: show the countdown instead
                    String text = formatDuration(nextReplace - now);
                    TextView view = new TextView(this);
                    view.setTextColor(getResources().getColor(com.mimeno.jcross.R.color.black_text));
                    view.setTextSize(1, 16.0F);
                    view.setGravity(17);
                    view.setText(text);
                    this.bottomToolbar4.addElement(-1, view, false);
                    setItemsPage(0, false);
                    // All slot statuses stay 0 here, so none of the slot buttons are added or
                    // updated later in this method.
                    secondSlot = 0;
                    thirdSlot = 0;
                    break items;
                }
            }
            BoardState state = BoardState.instance;
            state.update();
            this.bottomToolbar4.addElement(-1, clearItem3, false);
            firstSlot = slotStatus(1);
            secondSlot = slotStatus(2);
            thirdSlot = slotStatus(3);
            int freeHint;
            // Each flag is 1 when a free or perk-granted unit of an item is still unclaimed. These
            // units are added on top of the inventory counts.
            if (!bonusDisabled && autoCheck4) {
                freeHint = 1;
            } else {
                freeHint = 0;
            }
            int freeBonus = !state.freeRevealTaken && autoCheck4 ? 1 : 0;
            int perkHint = !cellsMarked && state.isBitSet(19) ? 1 : 0;
            int perkBonus = !state.revealBonusTaken && state.isBitSet(18) ? 1 : 0;
            int perkSpecial = !state.specialBonusTaken && state.isBitSet(34) ? 1 : 0;
            // The orders of items 10, 19 and 126 decide where their merged buttons are inserted
            // among the inventory entries.
            HashMap map = BoardState.itemsById;
            int hintOrder = ((Item2) map.get(hintItemId)).itemId;
            int bonusOrder = ((Item2) map.get(bonusItemId)).itemId;
            int specialOrder = ((Item2) map.get(126)).itemId;
            int size = ((ArrayList) state.inventory.entries).size();
            // one extra pass with no entry flushes the pending free items
            for (int index = 0; index <= size; index++) {
                ItemEntry entry;
                if (index == size) {
                    entry = null;
                } else {
                    entry = (ItemEntry) ((ArrayList) BoardState.instance.inventory.entries).get(index);
                }
                if (entry != null) {
                    Item2 item = entry.item;
                    // Entries that are not shown in the toolbar, or that are outside group 0, are
                    // skipped before the merge checks. Pending merged buttons therefore land only
                    // in front of a shown entry, or in the final flush.
                    if (item.hidden || item.group != 0) {
                        continue;
                    }
                }
                // Inserts the hint button before the first shown entry whose order is at least the
                // hint's order. Its count is the inventory count plus one per pending free or perk
                // unit. Example: 2 owned with both pending gives 4.
                if ((freeHint != 0 || perkHint != 0) && (entry == null || entry.item.itemId >= hintOrder)) {
                    int count = BoardState.instance.inventory.count(10);
                    if (freeHint != 0) {
                        count++;
                    }
                    if (perkHint != 0) {
                        count++;
                    }
                    this.bottomToolbar4.addElement(-1, createToolbarItem(10, itemIcon((Item2) BoardState.itemsById.get(hintItemId)), count, true, true), false);
                    // If the entry has exactly the hint's order, it is the hint itself, already
                    // covered by the merged button, so it is skipped and not added a second time.
                    if (entry != null && entry.item.itemId == hintOrder) {
                        perkHint = 0;
                        freeHint = 0;
                        continue;
                    }
                    freeHint = 0;
                    perkHint = 0;
                }
                // Same merge as the hint button, applied to item 19 with its free and perk grants.
                if ((freeBonus != 0 || perkBonus != 0) && (entry == null || entry.item.itemId >= bonusOrder)) {
                    int count = BoardState.instance.inventory.count(19);
                    if (freeBonus != 0) {
                        count++;
                    }
                    if (perkBonus != 0) {
                        count++;
                    }
                    this.bottomToolbar4.addElement(-1, createToolbarItem(19, itemIcon((Item2) BoardState.itemsById.get(bonusItemId)), count, true, true), false);
                    if (entry != null && entry.item.itemId == bonusOrder) {
                        perkBonus = 0;
                        freeBonus = 0;
                        continue;
                    }
                    freeBonus = 0;
                    perkBonus = 0;
                }
                if (perkSpecial != 0 && (entry == null || entry.item.itemId >= specialOrder)) {
                    // The special item's count is its inventory count plus one. Its icon is taken
                    // from item 95, not from item 126.
                    this.bottomToolbar4.addElement(-1, createToolbarItem(126, ((Item2) BoardState.itemsById.get(95)).getIcon(), BoardState.instance.inventory.count(126) + 1, true, true), false);
                    if (entry != null && entry.item.itemId == specialOrder) {
                        perkSpecial = 0;
                        continue;
                    }
                    perkSpecial = 0;
                }
                if (entry != null) {
                    Toolbar items = this.bottomToolbar4;
                    Item2 item = entry.item;
                    items.addElement(-1, createToolbarItem(item.itemId, item.getIcon(), entry.count(), false, true), false);
                }
            }
        }
        Toolbar items = this.bottomToolbar4;
        // A stretching spacer pushes everything added after it to the far end of the toolbar.
        ExtraToolbarItem spacer = new ExtraToolbarItem(this);
        spacer.stretch = true;
        items.addElement(-1, spacer, false);
        // Slot status 2 or more adds the slot button, status 1 only updates the slot, and 0 does
        // nothing. The second and third slots follow the same rule.
        if (firstSlot >= 2) {
            this.bottomToolbar4.addElement(-1, clearItem4, false);
        } else if (firstSlot == 1) {
            updateSlot(1);
        }
        BoardState state = BoardState.instance;
        boolean eventActive = state.hasActiveEvent(false);
        // An active event takes the second slot's place: the event button is added instead of
        // `secondSlotItem`, whatever that slot's status is.
        if (!eventActive && secondSlot < 2) {
            if (secondSlot == 1) {
                updateSlot(2);
            }
        } else if (eventActive) {
            (this.eventItem = createItemView(((Item2) BoardState.itemsById.get(state.eventItemId)).getIcon(), false)).setBarColor(0, -4298185, true);
            this.eventItem.setOverlayTransform(0.66F, 0.4F, 0.5F);
            this.eventItem.setOnClickListener(new GameClickListener(this, 26));
            this.bottomToolbar4.addElement(-1, this.eventItem, false);
            ToolbarItem event = this.eventItem;
            if (event != null) {
                // The overlay shows the red pause icon while the event is paused; 0 clears the
                // overlay.
                event.setBackgroundFilter(state.eventPaused ? com.mimeno.jcross.R.drawable.ic_pause_red : 0, null);
            }
            updateEventItem(true, false, false, false);
        } else {
            this.bottomToolbar4.addElement(-1, colorItem, false);
        }
        // An active item forces the third slot button to be added. It then shows that item's icon,
        // is disabled and gets extra padding of 3 density units on top of the standard icon
        // padding.
        boolean hasActive = hasActiveItem();
        if (!hasActive && thirdSlot < 2) {
            if (thirdSlot == 1) {
                updateSlot(3);
            }
        } else {
            this.bottomToolbar4.addElement(-1, this.listItem, false);
            if (hasActive) {
                ToolbarItem active = this.listItem;
                active.setImageResource(((Item2) BoardState.itemsById.get(activeItemId)).getIcon());
                active.setEnabled(false);
                float dimension = getResources().getDimension(com.mimeno.jcross.R.dimen.tb_ico_pad);
                active.setPadding((int) (density * 3.0F + dimension));
            }
        }
        this.bottomToolbar4.addElement(-1, pinToggleItem, false);
        Toolbar finished = this.bottomToolbar4;
        // Ends the batch, so the full layout and refresh run once here. The counters and buttons
        // are updated only after that.
        finished.deferRelayout = false;
        finished.relayoutRows();
        this.bottomToolbar4.resizeItems(true, false);
        BaseActivity.enableSoundFxReqByPref(this.bottomToolbar4);
        // The pin button shows a delete icon while pinned and a pin icon otherwise.
        pinToggleItem.setImageResource(pinned ? com.mimeno.jcross.R.drawable.ic_delete_blk : com.mimeno.jcross.R.drawable.ic_pin_blk);
        updateItemsButtons();
        updateItemCounters();
    }

    /**
     * Does nothing without a board view. With `resetOnStep` set, the board and the undo history
     * are reset before the next step is applied, so undo cannot reach back into an earlier step.
     */
    public final void nextTutorialStep(boolean byUser) {
        if (boardView == null) {
            return;
        }
        colorIndex++;
        if (resetOnStep) {
            resetTutorialBoard();
            undoStack.clear();
            historyIndex = 0;
            updateUndoRedoEnabled();
        }
        applyTutorialStep(byUser);
    }

    public final void tryGrantExtraHints() {
        // Only for players below level 5, and only when at least 10 minutes have passed since the
        // last reward in this process.
        if (playerLevel < 5 && UApp.isExpired(UApp.instance.lastRewardTime, 600000L)) {
            long rewardTime = UApp.instance.getLong("ANY_REWARD_TIME");
            // Also requires three more things. There must be a recorded reward within the last 5
            // days. The last extra-hints time must be at least 590000 ms ago. The extra-hints
            // counter must be zero or below. The app must also allow a reward.
            if (rewardTime != 0L && !UApp.isExpired(rewardTime, 432000000L) && UApp.isExpired(UApp.instance.getLong("EXTRA_HINTS_TIME"), 590000L)
                    && UApp.instance.getCounter("EXTRA_HINTS").get() <= 0 && UApp.instance.canReward()) {
                UApp.instance.requestAction("0225=7167<");
                // Records the request time, so the 10-minute check above blocks a repeat request.
                UApp.instance.lastRewardTime = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Every marked cell in the grid and in both clue lists gets color -1, animation 5 and alpha
     * 0.4. The shared `CardState.animating` flag is also raised, and the board then refreshes its
     * cells.
     */
    public final void flashMarkedCells() {
        Grid grid = this.gameState2;
        for (CardState cell : grid.cells) {
            if (cell.marked) {
                cell.currentState = -1;
                cell.updateMode = 5;
                CardState.changePending = true;
                cell.alpha = 0.4F;
            }
        }
        // Both clue lists, indices 0 and 1, are scanned in the same way as the grid cells.
        for (int i = 0; i < 2; i++) {
            for (CardState cell : grid.clueSets[i].cells) {
                if (cell.marked) {
                    cell.currentState = -1;
                    cell.updateMode = 5;
                    CardState.changePending = true;
                    cell.alpha = 0.4F;
                }
            }
        }
        boardView.refreshHud();
    }

    public final void registerToolbar(Toolbar toolbar) {
        int homeId = toolbar.getHomeId();
        // A zero id is rejected the same way as a duplicate: both fall through to `Check.fail`.
        if (homeId != 0) {
            Integer key = homeId;
            TreeMap map = toolbarsById;
            if (map.get(key) == null) {
                map.put(homeId, toolbar);
                return;
            }
        }
        Check.fail(IndexUtil.join(homeId, "non unique toolbar id: "));
    }

    public final void postTutorialAdvance() {
        // Posting defers the advance until the current call, such as touch handling, has returned.
        // Callers never see the step change synchronously.
        getHandler().post(new ActionTask(this, 11));
    }

    /**
     * Recomputes progress and checks for a solved grid. In the tutorial, when flag 0x40 is set,
     * progress is counted in steps instead of cells. `silent` suppresses only the `onPuzzleSolved`
     * callback, and `animate` is passed to the final cell updates.
     */
    public final void updateProgress(boolean silent, boolean animate) {
        if (!editMode) {
            boolean inTutorial = this.isReadOnly;
            Grid grid = this.gameState2;
            int total;
            int done;
            int isSolved;
            if (inTutorial && (gameState3.flags & 0x40) != 0) {
                // tutorial progress is counted in steps
                int index = 0;
                total = 0;
                done = 0;
                while (true) {
                    GameState[] steps = gameState3.steps;
                    if (index >= steps.length) {
                        break;
                    }
                    // Only steps with a type below 40 count. Example: step types 1, 4, 45 and 7
                    // with `tutorialStep` 1 give total 3 and done 2.
                    if (steps[index].type < 40) {
                        total++;
                        if (index <= colorIndex) {
                            done++;
                        }
                    }
                    index++;
                }
                // Step-based progress never marks the puzzle solved; only a type 1 step can do
                // that further down.
                isSolved = 0;
            } else {
                CardState[] cells = grid.cells;
                total = 0;
                done = 0;
                isSolved = 1;
                for (CardState cell : cells) {
                    byte solution = cell.solution;
                    // Total counts the cells that have a non-zero solution. Done counts the cells
                    // whose state is positive; a negative state is clamped to 0 and counts as
                    // empty.
                    if (solution != 0) {
                        total++;
                    }
                    byte state = cell.currentState;
                    if ((state <= -1 ? (byte) 0 : state) != 0) {
                        done++;
                    }
                    if (state <= -1) {
                        state = 0;
                    }
                    // The grid is solved only when every cell's clamped state equals its solution,
                    // so any negative state matches only a zero solution.
                    if (state != solution) {
                        isSolved = 0;
                    }
                }
                if (!this.isReadOnly) {
                    BaseGame game = this.gameState;
                    int hinted;
                    boolean hintedMostly;
                    // Marks the game as mostly hinted when all of these hold: it is not a
                    // `UserResourceEntry`, done is at least 10, hintCells is at least 10, and
                    // hint, check and auto cells together cover at least 80 percent of done.
                    // Example: done 50 needs at least 40.
                    if (!(game instanceof UserResourceEntry) && done >= 10 && (hinted = this.hintCells) >= 10 && hinted + checkCells + autoCells >= done * 80 / 100) {
                        hintedMostly = true;
                    } else {
                        hintedMostly = false;
                    }
                    // The saved percent is capped at 99, so it never reads 100 from this call.
                    // Zero total gives 0 instead of dividing by zero.
                    int percent = total == 0 ? 0 : Math.min(done * 100 / total, 99);
                    this.gameState.setSizeBits(percent, hintedMostly);
                }
            }
            float progress;
            if (total == 0) {
                progress = 0.0F;
            } else {
                // The bar fraction is capped at 1 and is 0 when total is 0. The text below is also
                // capped at 99 percent.
                progress = Math.min((float) done / total, 1.0F);
            }
            progressBar.setProgr(progress);
            TextView view = progressText;
            if (view != null) {
                view.setText(String.valueOf(Math.min((int) (progress * 100.0F), 99)) + "%");
            }
            GameState step;
            int finishCells;
            // A tutorial step of type 1 counts as solved. `finishCells` 0 then leaves the cells
            // untouched at completion.
            if (this.isReadOnly && isSolved == 0 && (step = currentLevelInfo()) != null && step.type == 1) {
                finishCells = 0;
                isSolved = 1;
            } else {
                finishCells = 1;
            }
            // `silentUpdate` suppresses the dirty flags for one call only, because it is cleared
            // right after.
            if (!silentUpdate) {
                flagBits |= 0x40010;
            }
            silentUpdate = false;
            if (isSolved != 0) {
                solved = true;
                // Own cells are the solution cells not filled by check or auto, floored at 0.
                // Mostly hinted here means hint cells cover at least half of done.
                ownCells = Math.max(total - checkCells - autoCells, 0);
                mostlyHinted = this.hintCells >= done * 50 / 100;
                // The completion sequence runs at most once, because `completed` guards it. The
                // `solved` flag, however, is set again on every solved recomputation.
                if (!finishing && !completed) {
                    if (!silent) {
                        onPuzzleSolved();
                    }
                    if (!this.isReadOnly) {
                        saveSolved();
                    }
                    // With `skipCompletion` set, `completed` stays false and `finishSolved` takes
                    // over, so the panel and effects below never run.
                    if (skipCompletion) {
                        completionShown = false;
                        completed = false;
                        finishSolved();
                        return;
                    }
                    completed = true;
                    completionShown = true;
                    if (finishCells != 0) {
                        for (CardState cell : grid.cells) {
                            // Empty and crossed cells are set to -1 so the finished picture shows
                            // no leftover marks.
                            if (cell.currentState == 0 || cell.isCrossed()) {
                                cell.setState(-1, false, animate);
                            }
                        }
                        boardView.clearSelection();
                        boardView.stopAnimations(false);
                    }
                    autoCrossPending = false;
                    autoCheckPending = false;
                    setFinishedLayout(true, false);
                    refreshSolvedState();
                    refreshToolbars(false, true);
                    setControlsEnabled(false, false);
                    View panel = findViewById(com.mimeno.jcross.R.id.frame_continue);
                    // The continue panel slides up from its own height to its place over 300 ms
                    // before becoming visible.
                    Animation animation = new TranslateAnimation(0.0F, 0.0F, panel.getHeight(), 0.0F);
                    animation.setDuration(300L);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    panel.startAnimation(animation);
                    panel.setVisibility(0);
                    if (CardState.animationsEnabled) {
                        // When effects are enabled, an extra action is posted one second after
                        // completion.
                        getHandler().postDelayed(new ActionTask(this, 1), 1000L);
                    }
                    boardView.refreshHud();
                }
            }
        }
    }

    /**
     * Debounces progress checks, and does nothing in the editor or once completed. A check is posted
     * 850 ms ahead only when the previous call came more than 100 ms earlier. Example: calls at 0,
     * 50 and 120 ms post only at 0, since each call pushes the threshold 100 ms further.
     */
    public final void scheduleProgressCheck(boolean full) {
        if (!editMode && !completed) {
            if (full) {
                // A full request is recorded even when no new check is posted.
                checkRequest = 1;
            }
            long now = System.currentTimeMillis();
            if (now > nextProgressCheckTime) {
                Handler handler = getHandler();
                ActionTask task = progressCheckTask;
                handler.removeCallbacks(task);
                getHandler().postDelayed(task, 850L);
            }
            nextProgressCheckTime = now + 100L;
        }
    }

    /**
     * Highlights the item and picks its toolbar's default item, unless that toolbar is fixed. The
     * tools, marks and extra toolbars map their slot setting through `MathUtil2.slotIndex`. The
     * bottom toolbar has no slot, so its slot is -1.
     */
    public final void selectToolbarItem(ToolbarItem item) {
        activeItemPrimary = item;
        item.setHighlighted(true, false);
        activeItem = null;
        Toolbar parentToolbar = item.getParentToolbar();
        if (parentToolbar != null) {
            int slot;
            if (parentToolbar == toolsToolbar) {
                slot = MathUtil2.slotIndex(toolsSlot);
                if (!toolsToolbarFixed) {
                    activeItem = toolsDefaultItem;
                }
            } else if (parentToolbar == marksToolbar) {
                slot = MathUtil2.slotIndex(marksSlot);
                if (!marksToolbarFixed) {
                    activeItem = marksDefaultItem;
                }
            } else if (parentToolbar == extraToolbar) {
                slot = MathUtil2.slotIndex(extraSlot);
                if (!extraToolbarFixed) {
                    activeItem = extraDefaultItem;
                }
            } else {
                if (parentToolbar == bottomToolbar && !bottomToolbarFixed) {
                    activeItem = bottomDefaultItem;
                }
                slot = -1;
            }
            if (activeItem != null) {
                ToolbarItem selected = activeItemPrimary;
                // When the selected item is checked and its user index equals the toolbar slot,
                // the default item gets `setHighlight(true, false)`. In every other case it gets
                // `setHighlight(true, true)`.
                if (selected.selectable && slot != -1 && selected.getUserInd() == slot) {
                    activeItem.setHighlighted(true, false);
                    return;
                }
                activeItem.setHighlighted(true, true);
            }
        }
    }

    public final void showEraserHint() {
        // Shown only on an active, unfinished puzzle with a colored background, outside the
        // tutorial. It also requires that no eraser hint is currently held and that the shown flag
        // is not yet stored.
        if (!editMode && !completed && gameState2.hasCustomBackground() && !isReadOnly && hintDialog == null && !UApp.instance.getBoolean("GAME_ERASER_HINT_SHOWN", false)) {
            // The message is the colored-background sentence and a full stop, then a newline, then
            // the long-tap eraser tip and a final full stop.
            String text = MathUtil2.startBuilder(getString(com.mimeno.jcross.R.string.puzzle_colored_background))
                    .append(getString(com.mimeno.jcross.R.string.full_stop)).append("\n").toString();
            String withTip = new StringBuilder(text).append(getString(com.mimeno.jcross.R.string.long_tap_eraser_to_edit))
                    .toString();
            String message = new StringBuilder(withTip).append(getString(com.mimeno.jcross.R.string.full_stop)).toString();
            BottomDialog hint = new BottomDialog(mainLayout, message);
            hint.icon = hint.context.getResources().getDrawable(com.mimeno.jcross.R.drawable.ic_erase);
            // Keeping the dialog in `eraserHint` blocks a second hint while this one is held.
            hintDialog = hint;
            hint.addButtonFromResource(com.mimeno.jcross.R.string.Ok, new ActionClickListener2(1));
            showHintDialog(dismissListener);
        }
    }

    /*
     * Drives one puzzle screen: startGame resets the per-round counters and hint budget and can apply
     * a saved palette, while showNextHint steps through a hint or tutorial script. showNextHint either
     * acts on the board directly or shows a bottom dialog, highlights cells and selects tools. The
     * other methods build the preview shown at game end, a color picker seeded with recent and board
     * colors, and the custom toolbar. They also set the view's zoom and scroll and offer a rating
     * prompt once a session is long enough. Scale and scroll are kept in mScale, scrollX and scrollY,
     * which the board view reads after refreshBoard or refreshHud.
     */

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
    public boolean bFullscreen;
    public boolean isPaletteLocked;
    public boolean lockMoveMode;
    /**
     * Reference time for maybeShowRatingPrompt, which waits two minutes past it.
     */
    public long sessionStartMs;
    public ProgrBarRRect pb;
    public boolean showHints;
    public boolean isBlobMode;
    public boolean multicolor;
    public ToolbarEditSession stateStore;
    public boolean autoEdit;
    /**
     * Filled by createColorPicker with three components per board palette color, or left null when
     * no palette was requested or it ended up empty.
     */
    public double[][] paletteLibrary;
    public String defaultTitle;
    public boolean bElBarVisible;
    public int touchCursorSize;
    public boolean doScroll;
    public boolean oldVisible;
    public boolean isNewPuzzle;
    public int hintsUsed;
    public int mistakes;
    public int checksUsed;
    public float focusPhase;
    public float animPhase;
    public int undoCount;
    public boolean penalized;
    public int boardIndex;
    public boolean maxFlag;
    public boolean usedHint;
    public boolean usedErase;
    public boolean usedCheck;
    public boolean solvedOnce;
    public boolean bShowGameKeyboard;
    public boolean isEditing;
    public int pendingFlags = 0;
    public final GameClickListener hintNextListener = new GameClickListener(this, 8);
    public final GameClickListener hintLineListener = new GameClickListener(this, 9);
    public final ActionTask hintTimeoutTask = new ActionTask(this, 8);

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
            screenshot = gameState2.createBitmap(true);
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
                if (UApp.instance.storage.favList.contains(gameState))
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
        PreviewFullscreenListener mFSHandler = new PreviewFullscreenListener(this, screenshot, mFSBuilder);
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
                Grid board = this.gameState2;
                if (board.colored && !editMode) {
                    int paletteIndex = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_IND");
                    if (paletteIndex != -1) {
                        int[] colors;
                        // indices below 9 are built-in palettes, the rest are stored in the palette file
                        if (paletteIndex < 9) {
                            colors = (int[]) PuzzleColors.presets[paletteIndex].second;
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
                            colors = loadPalette(file, fileIndex);
                        }
                        // An empty or missing palette leaves the board's colors untouched; the
                        // palette UI is rebuilt only if it already exists.
                        if (colors != null && colors.length != 0) {
                            board.setPalette(UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_BK_COLOR_IND"), false, colors);
                            if (candidateList != null) {
                                rebuildPalette(false, false);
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
        ag.hitRects = null;
        ag.hasHitRects = false;
        ag.isPulsing = false;
        ag.hintsVisible = false;
        if (ag.game.isReadOnly) {
            ag.stopAnimations(true);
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
        Grid board = this.gameState2;
        if (board.colored) {
            for (int i = 0; i < candidateList.size(); i++) {
                ((PaletteColorSlot) candidateList.get(i)).button.setSelTutor(false);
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
        CellSlot[] panels = this.colorLayers;
        // steps of type 40 and above act on the board without showing a hint
        if (type >= 40) {
            if (type == 40) {
                CellBounds action = ((CellBounds[]) state.regions)[0];
                boardView.scrollToCell(action.x, action.y);
                boardView.refreshHud();
            } else if (type == 41) {
                CellBounds[] actions = (CellBounds[]) state.regions;
                if (actions == null) {
                    // A type 41 step with no actions sends a command instead of applying moves.
                    executeCommand(-33, -1, -1);
                } else {
                    for (CellBounds action : actions) {
                        boardView.queueAction(action, true, false);
                    }
                }
                boardView.refreshHud();
            } else if (type == 42) {
                // Paints every cell in each action's w-by-h rectangle with color param. For
                // example, x=2, y=3, w=2, h=1 touches (2,3) and (3,3); param -1 also clears the
                // filled flag.
                for (CellBounds action : (CellBounds[]) state.regions) {
                    for (int row = 0; row < action.height; row++) {
                        for (int col = 0; col < action.width; col++) {
                            CardState cell = board.getCell(action.x + col, action.y + row);
                            cell.setState(param, false, true);
                            if (param == -1) {
                                cell.isHolding = false;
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
            // a board step is done at once: the script goes on with the next step
            nextTutorialStep(!silent);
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
            dialog.icon = dialog.context.getResources().getDrawable(icon);
            hintDialog = dialog;
            CustomDialog.setText(dialog.textView, sequence);
            dialog.gravity = 8; // any value but 1 and -1: centred vertically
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
            showHintDialog(dismissListener);
            // Follow-up work runs after the dialog is laid out, with a different task in
            // fullscreen than when the second panel is visible.
            if (bFullscreen) {
                getHandler().post(new ActionTask(this, 9));
            } else if (panels[1].visible) {
                getHandler().post(new ActionTask(this, 10));
            }
        }
        if (type == 2) {
            boardView.scrollToCells((CellBounds[]) state.regions, true, true, true, false);
            boardView.refreshHud();
        } else if (type == 0) {
            CellBounds[] actions = (CellBounds[]) state.regions;
            if (actions != null) {
                boardView.scrollToCells(actions, false, false, false, false);
                boardView.refreshHud();
            }
        }
        // A type 3 step selects the toolbar item whose id is in param; a failed lookup is ignored,
        // so the step still shows its dialog.
        if (type == 3) {
            try {
                selectToolbarItem(findToolbarItem(param));
            } catch (Exception e) {
            }
        } else if (type == 2 || (flags & 2) != 0) {
            // Positive param is a color: on color boards its palette slot is marked, and on other
            // boards the pen is selected. Zero selects the empty tool; negative values select
            // nothing.
            if (param >= 1) {
                if (board.colored) {
                    PaletteColorSlot slot = findPalette(param);
                    if (slot != null) {
                        slot.button.setSelTutor(true);
                    }
                } else {
                    selectToolbarItem(hintItem2);
                }
            } else if (param == 0) {
                selectToolbarItem(checkItem2);
            }
        }
        if (type == 7) {
            savedZoom = scale;
        } else if (type == 4) {
            CellBounds[] actions = (CellBounds[]) state.regions;
            if (actions != null) {
                boardView.scrollToCells(actions, false, false, false, true);
            }
            // A type 4 step highlights its actions, selects the first stored toolbar item and
            // recenters the view.
            selectToolbarItem(toolbarItems[0]);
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
            if (animator.hitRects != null) {
                animator.isPulsing = true;
                animator.blinkCount = 0;
                animator.blinkPhase = 0.0F;
                animator.refreshHud();
            }
        }
        // The state is refreshed only when the strategy sets bit 0x40 or on type 1 steps, and
        // never when silent or editing.
        if (!silent && !isEditing && ((gameState3.flags & 0x40) != 0 || type == 1)) {
            updateProgress(false, true);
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

        currentMode2 = 5;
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
            Grid board = this.gameState2;
            int[] palette = board.colors;
            if (excludeColor) {
                // copy the palette without the picked color
                int count = 0;
                for (int i = 0; i < board.colors.length; i++) {
                    if (board.colors[i] != color) {
                        count++;
                    }
                }
                palette = new int[count];
                int pos = 0;
                for (int i = 0; i < board.colors.length; i++) {
                    int paletteColor = board.colors[i];
                    if (paletteColor != color) {
                        palette[pos] = paletteColor;
                        pos++;
                    }
                }
            }
            if (palette != null && palette.length > 0) {
                paletteLibrary = new double[palette.length][3];
                for (int i = 0; i < palette.length; i++) {
                    PuzzleColors.toLab(palette[i], paletteLibrary[i]);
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

        customToolbar.clearElements(true);
        for (int header = 0; header < headers.length; header++) {
            int key = headers[header];
            View original = (View)clueMap.get(key);
            // Missing keys, and values that are not ToolbarItems, are skipped without leaving a
            // gap.
            if (original == null || !(original instanceof ToolbarItem))
                continue;

            ToolbarItem cloned = cloneItem((ToolbarItem)original);
            customToolbar.addElement(-1, cloned, false);
        }

        customToolbar.resizeItems(true, false);
        if (autoHide && stateStore != null)
            stateStore.attach(customToolbar);
    }

    /**
     * Zooms and scrolls to the 11-by-11 cell block around the board's middle; the selection is not
     * read. For a 20x15 board the block spans columns 5 to 15 and rows 2 to 12.
     */
    public final void centerOnSelection() {
        int boardW1 = gameState2.width;
        int boardH1 = gameState2.height;
        Rect localRect = new Rect(boardW1 / 2 - 5, boardH1 / 2 - 5, boardW1 / 2 + 5, boardH1 / 2 + 5);

        // Stops any running fling so it cannot overwrite the scroll set below.
        boardView.scroller.forceFinished(true);
        // Each cell counts as 50 units with a 1.2 margin; 11 cells give 660, so the scale is the
        // smaller of viewWidth/660 and viewHeight/660.
        float widthPx = (localRect.right + 1 - localRect.left) * 50 * 1.2f;
        float heightPx = (localRect.bottom + 1 - localRect.top) * 50 * 1.2f;
        if ((widthPx != 0.0F) && (heightPx != 0.0F)) {
            scale = Math.min(boardView.viewWidth / widthPx, boardView.viewHeight / heightPx);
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

    /*
     * Builds and manages the game screen's toolbars, item views, zoom limits, row or column
     * highlights, game reset and saving for an activity. rebuildToolbars reads the static
     * toolbarGroups descriptors, looks up toolbars in toolbarsById and views in clueMap, optionally
     * moves anchored items into mainToolbar, then resizes the toolbars and queues items as dirty.
     * Saving starts in autosaveIfDue or saveGame, which serializes the state and runs a DeferredTask2
     * either on the calling thread or on one shared single-thread executor kept on UApp.
     * loadDisplayMetrics must run before clampZoom and createItemView, because both read density and
     * cellAlpha. startTime (set at the start of a game and on onStart) is the shared start mark for autosaveIfDue and accumulatePlayTime.
     */
    /**
     * rebuildToolbars passes these values to findToolbarItem as item ids and queues each result as
     * dirty; this list is used outside edit mode.
     */
    /**
     * Five entries in strictly descending order, from 150 down to 110. ZOOM_LEVELS_ALT below
     * repeats its first four entries, so an index valid for the shorter table is also valid here
     * and yields the same value.
     */
    public static final int[] ZOOM_LEVELS = new int[] { 150, 145, 135, 120, 110 };
    /**
     * Used in edit mode; it is the same list without 110.
     */
    public static final int[] ZOOM_LEVELS_ALT = new int[] { 150, 145, 135, 120 };
    public int itemPadding;
    public volatile Typeface cachedTypeface;
	public int filledCount = 0;
    public boolean allowFinish;
    public int cellPadding;
    public boolean isGameOver;
    public int currentLevel;
    public long lastSaveTime2;
    public ToolbarItem adButton;
    public ToolbarItem clearAllItem;
    public boolean hintMode2;
    public long startTime2;
    public int puzzleMode;
    public int colorIndexE;
    public float angle;
    public float cellAlpha;
    public float angleStep;
    public float baseScale;
    public int boomerangCount;
    /**
     * saveTheme writes this object's toString() to the THEME_DAY pref.
     */
    /**
     * backupBoard and nightTheme are copied into a ThemeDialog as its day and night themes each
     * time the palette dialog opens.
     */
    /**
     * Day theme; boardState points either at this object or at nightTheme, chosen by the NIGHT
     * preference.
     */
    public final BoardTheme backupBoard = new BoardTheme();
    /**
     * Written to THEME_NIGHT only when saveTheme is called with dayMode false.
     */
    public final BoardTheme nightTheme = new BoardTheme();
    public int highlightIndex2 = 0;
    public boolean cursorModeOn2 = false;
    public final ToolbarLongClickListener toolbarLongClickListener = new ToolbarLongClickListener(this, 5);
    public final GameClickListener itemClickListener = new GameClickListener(this, 28);
    public final GameClickListener layoutHandler = new GameClickListener(this, 5);

    /**
     * Clears and refills every visible toolbar from toolbarGroups, keeping only items whose mode
     * fits the current editMode; with a custom order it then moves anchored items. When
     * atRefreshHandles is true it finishes by refreshing selection, state and layout.
     */
    public final void rebuildToolbars(boolean atRefreshHandles) {
        // Both lists are refilled below, so clearing them first stops entries from one rebuild
        // piling up on the last.
        this.editableViews.clear();
        this.dirtyItems.clear();
        for (Toolbar toolbar : (Collection<Toolbar>) this.toolbarsById.values()) {
            // Hidden toolbars are neither cleared here nor resized later, so their contents stay
            // as they were.
            if (!toolbar.hidden) {
                toolbar.clearElements(true);
            }
        }

        final boolean CUSTOM_ORDER = UApp.instance.useCustomToolbar();
        ArrayList<ItemRules> restoredItems = CUSTOM_ORDER ? new ArrayList<> () : null;

        for (PairList group : toolbarGroups)
        {
            // Looked up by group id; every group's id must be present, or addElement below would
            // be called on null.
            Toolbar toolbar = (Toolbar) this.toolbarsById.get(group.key);

            for (ItemRules itemDesc : (ItemRules[]) group.items)
            {

                int desc_type = itemDesc.scope;
                int item_id = itemDesc.id;

                // 3: always shown, 2: only in edit mode, 1: only outside edit mode
                if (desc_type == 3 ||
                    (this.editMode && desc_type == 2) ||
                    (!this.editMode && desc_type == 1))
                {
                    View view = (View) this.clueMap.get(item_id);

                    // Returns at once, so toolbars from earlier groups stay filled, later ones
                    // stay empty, and the resize and refresh steps are skipped.
                    if (view == null) {
                        Check.fail(IndexUtil.concat(item_id, "tb item not found: "));
                        return;
                    }

                    // An index of -1 appends, so items end up in descriptor order inside each
                    // toolbar.
                    toolbar.addElement(-1, view, false);

                    // Only descriptors with a nonzero anchorId are remembered for moving next to
                    // their anchor.
                    if (CUSTOM_ORDER && itemDesc.anchorId != 0)
                        restoredItems.add (itemDesc);
                }
            }
        }

         // restore position
        if (CUSTOM_ORDER && !restoredItems.isEmpty ())
        {
            int n = restoredItems.size ();

            for (int i = 0; i < n; i++)
            {
                ItemRules itemDesc = (ItemRules) restoredItems.get (i);

                int itemId = itemDesc.anchorId;

                // Anchors are searched only in mainToolbar; an anchor placed in any other toolbar
                // is reported as not found.
                ArrayList<View> elements = this.mainToolbar.elements;
                int n2 = elements.size();

                int index = -1;
                for (int j = 0; j < n2; j++)
                {
                    View  view = elements.get(j);
                    if (view instanceof ToolbarItem)
                    {
                        ToolbarItem item = (ToolbarItem) view;
                        if (item.getItemId() == itemId)
                        {
                            // Gives the same position as j, because the item was just read from
                            // this list.
                            index = this.mainToolbar.elements.indexOf (item);
                            break;
                        }
                    }
                }

                if (index != -1)
                {
                    // The index was taken before removal. If the item already sat before the
                    // anchor in mainToolbar, removal shifts the anchor left: with the item at 1
                    // and the anchor at 3, index is 3, the anchor moves to 2, and the item lands
                    // after it. Otherwise the item lands just before the anchor.
                    ToolbarItem item = findToolbarItem(itemDesc.id);
                    Toolbar parent = item.getParentToolbar();
                    parent.removeElement (item, false);
                    mainToolbar.addElement(index, item, false);
                }
                else
                {
                    // This happens after items were already added and moved, so the resize and
                    // refresh steps below are skipped.
                    Check.fail(IndexUtil.concat(itemId, "item not found: "));
                    return;
                }

            }
        }


        for (Toolbar toolbar : (Collection<Toolbar>) this.toolbarsById.values())
        {
            if (!toolbar.hidden) {
                // Runs only after all moves, so item sizes match each toolbar's final contents.
                toolbar.resizeItems (true, false);
            }
        }

        // Taken after repositioning, so editableViews shows the final order of mainToolbar.
        for (View item : this.mainToolbar.getElementsIter()) {
            this.editableViews.add (item);
        }

        // update 'dirty' items
        if (CUSTOM_ORDER && !restoredItems.isEmpty ())
        {
            int n = restoredItems.size ();
            for (int i = 0; i < n; i++)
            {

                ItemRules itemDesc = (ItemRules) restoredItems.get(i);

                if (itemDesc.needsUpdate)
                {
                    markItemDirty(this.findToolbarItem(itemDesc.id));
                }
            }
        }

        // In edit mode the list without 110 is queued.
        int[] zoomValues = this.editMode ? ZOOM_LEVELS_ALT : ZOOM_LEVELS;
        for (int zoomValue : zoomValues) {
            markItemDirty (this.findToolbarItem (zoomValue));
        }

        this.rebuildToolbar();

        // The selection and state refreshes run only when the caller asks for them.
        if (atRefreshHandles)
        {
            refreshToolbarSelection(false);
            updateToolbarSelection();
            updateToolbarState2();
            relayoutToolbarItems();
        }
    }

    /**
     * Builds a plain item through createItemView; defaultEnabled is passed as that method's colour
     * switch, so true picks violet_item. The bar text shows defaultStateIndex in decimal (2 gives
     * "2"), and when hasStates is true updateToolbarItem then applies the state for id.
     */
    public final ToolbarItem createToolbarItem(int id, int iconResId, int defaultStateIndex, boolean defaultEnabled, boolean hasStates) {
        ToolbarItem item = createItemView (iconResId, defaultEnabled);
        item.setUserInd(id);
        item.setBarText(0, String.valueOf(defaultStateIndex));

        if (hasStates) {
            updateToolbarItem(item, id);
        }

        // The same click and long-click listener instances are shared by every item built here.
        item.setOnClickListener (itemClickListener);
        item.setOnLongClickListener (toolbarLongClickListener);

        return item;
    }

/**
 * Returns true when the key matches one of the listed code and condition pairs. For example, key
 * 19 with flagB false and autoCheck4 true returns true even when bit 18 is clear; any other key
 * returns false.
 */
public final boolean shouldHandleKey(int key)
{
    if ((key == 10 && !this.bonusDisabled && autoCheck4) ||
        (key == 10 && !this.cellsMarked
            && BoardState.instance.isBitSet(19)) ||
        (key == 19 && !BoardState.instance.freeRevealTaken
            && autoCheck4)) {
        return true;
    }
    if (key == 19 && !BoardState.instance.revealBonusTaken
        && BoardState.instance.isBitSet(18)) {
        return true;
    }
    if (key == 126 && !BoardState.instance.specialBonusTaken
        && BoardState.instance.isBitSet(34)) {
        return true;
    }
    return (key == 99
        && !BoardState.instance.finished2
        && BoardState.instance.isBitSet(39));
}

    /**
     * Caches density and derives the zoom and scale factors. Example: with density 3 and a scale
     * fraction of 1, baseScale is 1.0; with density 1 it would be 0.333, which is raised to the
     * 0.5 floor.
     */
    public final void loadDisplayMetrics() {

        float f = getResources().getDisplayMetrics().density;
        this.density = f;

        float zoomFactor = getResources().getFraction (R.fraction.minmax_zoom_factor, 1, 1);
        // cellAlpha keeps the min/max zoom fraction, and clampZoom uses it as a multiplier on both
        // bounds.
        this.cellAlpha = zoomFactor;

        this.angleStep = (50.0f * f) * zoomFactor;

        float scaleFactor = getResources().getFraction (R.fraction.bk_scale_factor, 1, 1);
        this.baseScale = 0.33333334f * f * scaleFactor;

        baseScale = Math.max (baseScale, 0.5f);


        Configuration config = getResources().getConfiguration ();
        UApp.instance.checkScreen();
        int screenWidthDp = config.screenWidthDp;
    }

    /**
     * NaN maps to the minimum. While boardView.dirty is set the value passes through unclamped.
     * Otherwise it is held within 0.04 to 1.0 times density times cellAlpha: with density 2 and
     * cellAlpha 1 the range is 0.08 to 2.0, so 5 becomes 2.0.
     */
    public final float clampZoom(float value) {
        if (Float.isNaN(value)) {
            return this.density * 0.04f * this.cellAlpha;
        }
        if (this.boardView.dirty) {
            return value;
        }

        float min_sz = 0.04f * this.density * this.cellAlpha;
        float max_sz = this.density * 1.0f * this.cellAlpha;


        return CommonUtils.clampFloat(value, min_sz, max_sz);
    }

/**
 * Lays out bar 0 from density and itemPadding. Example: with density 2 and itemPadding 4, the bar
 * offset is 8, textTop is 15 and v_offset is 34 (34.5 truncated).
 */
public final ToolbarItem createItemView(int iconResId, boolean useViolet) {
    ToolbarItem item = new ToolbarItem(this);
    item.setBarTypeface(this.cachedTypeface, 0);

    item.setBarColor(
            0,
            getResources().getColor(useViolet
                    ? R.color.violet_item
                    : R.color.gamebar_text), false);
    item.setBarTextAlign(0, Paint.Align.CENTER);
    item.setBarTextSize(0, this.density * 18.0f);
    item.setBarOffset(0, 0, (int) (this.itemPadding * this.density));
    int icoSize = (int) getResources().getDimension(R.dimen.tb_ico_sz);
    item.fixedWidth = icoSize;
    item.fixedHeight = icoSize;
    // fixedWidth and fixedHeight are set as fields, so the view is invalidated to redraw with the
    // new size.
    item.invalidate();
    int textTop = (int) ((this.itemPadding + 3.75f) * this.density);
    int h_offset = (int) (icoSize - (4.0f * this.density));
    int v_offset = (int) ((18.0f * this.density) - (0.75f * this.density));
    item.setBarLayout(0, textTop, h_offset, v_offset, 538449944, true);
    item.setImageResource(iconResId);

    return item;
}

    /**
     * Order matters: saves are deleted and flag 32 is ORed into packedFlags (other bits kept)
     * before the grid and board are cleared.
     */
    public final void resetGame() {
        closeHintDialog();

        this.gameState.setTypeBits(0);
        BaseGame gameState = this.gameState;
        gameState.packedFlags = (short) (gameState.packedFlags | 32);
        gameState.deleteSaves();

        this.allowFinish = false;
        this.gameState2.clear();
        this.resetBoardState (true);

        // Both are set to -1 here instead of to values taken from a save.
        this.filledCount = -1;
        this.cellPadding = -1;
        HintFinder.running = false;

        // Mode and colour defaults are set only when currentMode2 is still 0; otherwise they
        // survive the reset.
        if (this.currentMode2 == 0) {
            this.currentMode2 = 1;
            this.colorMode2 = 0;
            this.flagBits = 0;
            this.colorIndexC = 0;
            this.colorIndexD = 0;
            this.colorIndexE = 0;
        }

        // Read-only games restart at colour 0 and a tutorial step; other games refresh undo and
        // try a trivial fill.
        if (this.isReadOnly) {
            this.colorIndex = 0;
            applyTutorialStep(false);
        } else {
            updateUndoState();
            suggestFillTrivial();
        }
    }

/**
 * Type 3 gives an ExtraToolbarItem that uses nothing else from desc, type 4 gives a tinted
 * ImageView with 8 dp padding, and any other type gives a ToolbarItem.
 */
public final View createViewForDesc(ItemRules desc, boolean useImage) {
    final int type = desc.type;
    int resId = desc.iconRes;

    if (type == 3) {
        return new ExtraToolbarItem (this);
    }
    if (type == 4) {
        PorterDuffColorFilter filter = Toolbar.colorFilter;
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dpVal = (int) (getResources().getDisplayMetrics().density * 8.0f);
        imageView.setPadding(dpVal, dpVal, dpVal, dpVal);
        imageView.setColorFilter(-1862270977, PorterDuff.Mode.MULTIPLY);
        imageView.setImageResource(resId);
        return imageView;
    }
    ToolbarItem item = new ToolbarItem(this);
    item.setDesc(desc);
    int itemId = desc.id;
    item.setItemId(itemId);
    int userInd = desc.marker;
    item.setUserInd(userInd);
    // cloneItem passes useImage false and copies the image itself afterwards.
    if (useImage && resId != 0) {
        item.setImageResource(resId);
    }
    boolean isSelectable = desc.selectable;
    item.setSelectable(isSelectable);
    // Type 2 (a drop-down button) differs from the default only in its menu arrow.
    if (type == 2) {
        item.showMenuArrow = true;
        item.invalidate();
    }
    String label = desc.action;
    // An item with no action gets no click listener here.
    if (label != null) {
        MultiClickListener listener = new MultiClickListener(item, label, layoutHandler);
        item.setOnClickListener(listener);
    }
    return item;
}

    /**
     * THEME_DAY is always written, THEME_NIGHT only when dayMode is false; savePrefs then persists
     * both in one call.
     */
    public final void saveTheme(boolean dayMode) {
        UApp app = UApp.instance;

        app.prefsChanged = true;
        app.putPref("THEME_DAY", this.backupBoard.toString());

        if (!dayMode)
            UApp.instance.putPref("THEME_NIGHT", this.nightTheme.toString());
        
        UApp.instance.savePrefs();
    }

    public final void refreshHintTexts() {
        BaseActivity.applySettings(this, 0);

        // Returns after applySettings and before touching any view when boardView is null.
        if (this.boardView == null) {
            return;
        }

        ((TextView)findViewById(R.id.btnContinue)).setText (createChevronSpannable(this, this.density, getString(R.string.Continue)));
        ((TextView)findViewById(R.id.btnCompLife)).setText (getString(R.string.life_game_short));

        updateRestartButton();

        ((TextView)findViewById(R.id.cursor_hint1)).setText (R.string.hold_to_move);
        ((TextView)findViewById(R.id.cursor_hint2)).setText (R.string.hold_to_draw);


        ((TextView)findViewById(R.id.lockbar_hint1)).setText (R.string.lockbar_zoom);
        ((TextView)findViewById(R.id.lockbar_hint2)).setText (R.string.lockbar_move);
        ((TextView)findViewById(R.id.lockbar_hint3)).setText (R.string.lockbar_pan);

        ((TextView)findViewById(R.id.colorsEdHint)).setText (R.string.long_tap_color_to_edit);
    }

/**
 * Walks the highlighted line at activeIndex and resets only highlighted cells to state -1. When
 * nothing is highlighted it does nothing, not even the HUD refresh.
 */
public final void clearSelection(boolean showSelected) {
    int mode = this.lastSelectedIndex;
    if (mode != -1) {
        int count;
        int i = 0;
        boolean isColumnMode = (mode == 1);
        Grid gridState = this.gameState2;
        if (isColumnMode) {
            count = gridState.width;
        } else {
            count = gridState.height;
        }

        while (i < count) {
            CardState cellRules = isColumnMode
                    ? gridState.getCell(i, this.activeIndex)
                    : gridState.getCell(this.activeIndex, i);
            if (cellRules.isHighlighted()) {
                cellRules.setState(-1, false, false);
            }
            i++;
        }
        this.lastSelectedIndex = -1;
        if (showSelected) {
            this.boardView.refreshHud();
        }
    }
}

    /**
     * Returns null for items without a descriptor. Otherwise the copy and the original point at
     * each other through cloneItem and origItem.
     */
    public final ToolbarItem cloneItem(ToolbarItem originalItem) {
    ItemRules desc = originalItem.getDesc();
    if (desc == null) {
        return null;
    }
    ToolbarItem clonedItem = (ToolbarItem) createViewForDesc (desc, false);

    originalItem.cloneItem = clonedItem;
    clonedItem.origItem = originalItem;
    clonedItem.setEnabled(originalItem.enabledState);
    clonedItem.setSelected(originalItem.isSelected());
    clonedItem.setImageAndId(originalItem.imageBitmap, originalItem.bitmapId);
    float currentDensity = getResources().getDisplayMetrics().density;
    // The padding is tb_ico_pad minus 1 dp: a 12 px pad at density 2 gives 10.
    int iconPadding = (int) (getResources().getDimension(R.dimen.tb_ico_pad) - (1.0f * currentDensity));
    clonedItem.setPadding(iconPadding);
    return clonedItem;
}

/**
 * Skips edit and read-only sessions. A blank or solved game has its saves deleted instead of
 * written; otherwise the state is serialized and written through DeferredTask2. Only a completed
 * or queued save updates filledCount.
 */
public final void saveGame(boolean checkSlot, boolean async, boolean suppressRecovery) {
    if (this.editMode || this.isReadOnly) {
        return;
    }

    if (this.gameState2.countFilled() == 0 || isSolved (true)) {
        this.gameState.deleteSaves();
        if (this.gameState.hasSlot()) {
            this.gameState.setTypeBits(0);
            saveProgress(async, suppressRecovery, true);
        } else {
            BoardState state = BoardState.instance;
            if (state.syncEnabled) {
                state.syncNow();
            }
        }
        this.filledCount = this.historyIndex;
        this.allowFinish = isHintMode();
        return;
    }

    if (!suppressRecovery) {
        // String literals are interned, so every block that synchronizes on this literal shares
        // one monitor while the counter is bumped and stored as ASYNC_SAVE_STARTED.
        synchronized ("Prefs_info")
        {
            PuzzleLibrary.asyncSaveCount++;
            UApp.instance.getSharedPreferences(
                        "Prefs_info",
                        Context.MODE_PRIVATE)
                    .edit()
                    .putInt("ASYNC_SAVE_STARTED",
                            PuzzleLibrary.asyncSaveCount)
                    .apply();
        }
    }

    byte[] stateBuffer = serializeState();
    // On failure, filledCount, allowFinish and lastSaveTime2 keep their old values.
    if (stateBuffer == null) {
        if (!suppressRecovery) {
            int duration = UApp.toastDuration;
            UApp.showToast(this, getString(R.string.save_error), true);
        }
        return;
    }

    UApp app = UApp.instance;
    String saveKey = this.gameState.getOwnerName();
    // The key and data are published together under the app's lock, so a reader holding that lock
    // sees a matching pair.
    synchronized (app) {
        app.pendingSaveKey = saveKey;
        app.pendingSaveData = stateBuffer;
    }

    int isNewSlot = 1;
    // isNewSlot is cleared only when a slot exists and checkSlot is off or currentLevel equals the
    // slot id. Example: slot 7 with currentLevel 7 gives 0; with currentLevel 3 and checkSlot true
    // it gives 1 and triggers the index update.
    if (this.gameState.hasSlot() && (!checkSlot || !this.gameState.hasSlot() || this.currentLevel == this.gameState.getSlotId())) {
        isNewSlot = 0;
    }

    // Games without a slot get type bits 1 before the file name is built.
    if (!this.gameState.hasSlot()) {
        this.gameState.setTypeBits(1);
    }

    BaseGame gameState = this.gameState;
    // The file is gameState.getSaveFileName(0): "save_A___b.dat" for folder A and base name b.

    SaveGameTask saveTask = new SaveGameTask(gameState, stateBuffer, suppressRecovery, getHandler());
    // One writer thread: saves run in the order submitted.
    if (async) {
        SaveGameTask.executor.execute(saveTask);
    } else {
        saveTask.run();
    }
    // A first save or a changed percent goes to the library's progress file (the index update),
    // which keeps the type bits 1 that loadGame needs to resume the game.
    if (isNewSlot != 0) {
        saveProgress(async, suppressRecovery, true);
    }

    // Set right after queueing, so an async save counts as done before it has finished writing.
    this.filledCount = this.historyIndex;
    this.allowFinish = isHintMode();

    // currentLevel tracks the slot written to, so the next checkSlot comparison uses it.
    if (isNewSlot != 0)
        this.currentLevel = this.gameState.hasSlot() ? this.gameState.getSlotId() : 0;

    this.lastSaveTime2 = System.currentTimeMillis();
}

    /**
     * Game over shows life_game_short without one trailing ASCII or full-width exclamation mark
     * ("Life!" becomes "Life"); otherwise the restart text with a chevron is shown.
     */
    public final void updateRestartButton() {
        TextView restartBtn = (TextView)findViewById(R.id.btnCompRestart);

        if (isGameOver) {
            String text = getString (R.string.life_game_short);
            restartBtn.setText (UApp.formatText(text.endsWith("!") || text.endsWith("\uff01")?
                    text.substring(0, text.length() - 1) : text, false));
        } else {
            restartBtn.setText (createChevronSpannable(this, this.density, getString(R.string.Restart_arrow)));
        }
    }

/**
 * Seconds since startTime are floored at 0 if the clock moved back. A complete puzzle under 60 s
 * (for example 45 s) only saves progress when the slot differs from currentLevel; otherwise
 * saveGame runs with checkSlot true and forceSave as its async flag.
 */
public final void autosaveIfDue(boolean forceSave) {
    if (this.editMode || this.isReadOnly) {
        return;
    }
    if (this.gameState == null) {
        return;
    }
    long millisSinceStart = System.currentTimeMillis() - this.startTime;
    int durationSeconds = Math.max((int) (millisSinceStart / 1000), 0);

    if (isPuzzleComplete() && durationSeconds < 60) {
        if (this.gameState.hasSlot() && this.currentLevel != this.gameState.getSlotId()) {
            saveProgress(forceSave, false, true);
        }
        return;
    }

    saveGame(true, forceSave, false);
}

/**
 * Only updates the overlay's edge flags and then refreshes the board handles, in that order.
 */
public final void stopGameTimers() {
    this.boardView.overlay.postRedraw();
    this.boardView.refreshHandles();
}

    /**
     * Adds whole seconds since startTime to checksum (the play time the save keeps) and to the total-time stat, then moves
     * startTime to now, so fractions are lost: 2.9 s adds 2. An early return leaves startTime
     * unchanged, so time spent animating is counted on the next call.
     */
    public final void accumulatePlayTime() {
    if (this.editMode || this.animating) {
        return;
    }
    long currentTime = System.currentTimeMillis();
    int durationSeconds = Math.max ((int) ((currentTime - this.startTime) / 1000), 0);
    this.startTime = currentTime;
    this.checksum += durationSeconds;
    UApp.instance.addStat("STATS_TOTAL_TIME2", false, durationSeconds);
}

    /**
     * True only for modes 1, 2 and 4; for example, 0 and 3 give false.
     */
    public final boolean isPuzzleMode() {
        return this.puzzleMode == 1 || this.puzzleMode == 2 || this.puzzleMode == 4;
    }

    /*
     * Game screen that keeps the puzzle board, its toolbars and its panels in step. The board lives in
     * gameState2, and the two colorLayers slots hold per-layer view settings. serializeState reads
     * both into a fixed-order byte record. applyTool turns the current mode into a source cell state,
     * and applyToCells rewrites every matching cell. updateDoneMarks tallies clue numbers per palette
     * color to mark finished colors. consumeItem spends one-time bonuses or inventory items through
     * the shared BoardState.instance and then updates that item's toolbar button.
     */

  public int compIndex;
  public boolean hintShowCompleted;
  public boolean hintShowWords;
  /**
   * Per palette index, how many of that color's clue numbers have a clue cell in state 0.
   */
  public int[] cellCorrectCount;
  /**
   * Last state pushed to each palette button: bit 0 means done, bit 1 means marked. It lets
   * updateDoneMarks skip buttons whose state has not changed.
   */
  public int[] colHighlights;
  public int compHovIndex;
  public ToolbarItem changeModeItem;
  public int gameType;
  public boolean dragInProgress;
  public float tapZoomTarget;
  public TextView zoomTextView;
  public float referenceDPI;
  public boolean introOverride;
  public boolean zoomOnTap;

  /**
   * Writes a big-endian record through DataOutputStream. The order of the writes is the format, so
   * any reader must follow the same sequence. accumulatePlayTime runs before anything is written.
   */
  public final byte[] serializeState() {
    try {
      accumulatePlayTime();

      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      DataOutputStream dos = new DataOutputStream(baos);

      Grid grid = gameState2;
      CellSlot layer0 = colorLayers[0];
      // base format flags, bit 0 tells whether the first layer is enabled
      int flags = layer0.enabled ? 16677 : 16676;
      CellSlot layer1 = colorLayers[1];
      if (layer1.enabled)
        flags |= 2;

      ClueSet[] sides = grid.clueSets;
      if (grid.colored)
        flags |= 0x18;
      if (autoCheck)
        flags |= 0x40;
      if (isMuted)
        flags |= 0x80;
      if (halfSolved)
        flags |= 0x200;
      // Each listed value sets bits 10–11 and possibly bit 13. For example, 0x6D gives 3072 (bits
      // 10 and 11), and 0xB6 gives 9216 (bits 13 and 10).
      if (hintMode != 0)
        flags |= hintMode == 0x14 ? 1024
          : hintMode == 0x2C ? 2048
          : hintMode == 0x6D ? 3072
          : hintMode == 0x96 ? 8192
          : hintMode == 0xB6 ? 9216
          : hintMode == 0xD4 ? 10240
          : hintMode == 0x102 ? 11264
          : 0;
      if (cellsMarked)
        flags |= 0x1000;
      if (layer0.mode != 1)
        flags |= 0x10000;
      if (layer1.mode != 1)
        flags |= 0x40000;
      if (colorBlindMode)
        flags |= 0x100000;
      if (bonusDisabled)
        flags |= 0x200000;
      if (compactLayout)
        flags |= 0x400000;
      // gameType is masked to 5 bits and placed at bits 24–28, above every flag set here. For
      // example, a gameType of 33 is stored as 1.
      dos.writeInt(flags | ((gameType & 0x1F) << 24));
      dos.writeInt(grid.width);
      dos.writeInt(grid.height);

      dos.writeInt(sides[0].depth);
      dos.writeInt(sides[1].depth);
      // An uncolored grid writes a count of 0 and then no palette entries and no markedColors. A
      // colored grid writes the count, each entry, then markedColors.
      dos.writeInt(grid.colored ? grid.colors.length : 0);
      if (grid.colored) {
        for (int idx = 0; idx < grid.colors.length; idx++) {
          dos.writeInt(grid.colors[idx]);
        }
        dos.writeInt(grid.markedColors);
      }
      // X goes in the low 16 bits and Y in the high 16 bits, so X=3 and Y=5 give 0x00050003.
      // Higher bits of either value are dropped.
      dos.writeInt((cursorX & 0xFFFF) | ((cursorY & 0xFFFF) << 16));
      // Scroll offsets are truncated to whole ints, so fractions are lost.
      dos.writeInt((int) scrollX);
      dos.writeInt((int) scrollY);
      dos.writeFloat(scale);
      dos.writeInt(grid.colored ? activeToolIndex : 0);

      // Each cell takes one byte, the low 8 bits of packWriteWord. No length is written before the
      // board cells or before the clue cells of side 0 and side 1.
      for (CardState cell : grid.cells) {
        dos.writeByte(cell.getEncodedValue());
      }
      for (int j = 0; j < 2; j++) {
        for (CardState cell : sides[j].cells) {
          dos.writeByte(cell.getEncodedValue());
        }
      }
      dos.writeFloat(colorLayers[0].zoom);
      dos.writeFloat(colorLayers[1].zoom);
      dos.writeInt((int) colorLayers[0].scrollX);
      dos.writeInt((int) colorLayers[1].scrollX);
      dos.writeInt((int) colorLayers[0].scrollY);
      dos.writeInt((int) colorLayers[1].scrollY);
      dos.writeInt(checksum);
      // boardSize and changeCount share one int, 16 bits each, with boardSize low.
      dos.writeInt((boardSize & 0xFFFF) | ((changeCount & 0xFFFF) << 16));
      dos.writeInt(0);
      dos.flush();
      dos.close();
      return baos.toByteArray();
    } catch (IOException ex) {
      UApp.logException(ex, false);
      return null;
    }
  }

  /**
   * The score comes from BoardState.computeHash only when the board is editable and a tournament
   * exists; otherwise it is 0. The score is shown as text on cursorItem and as the fraction
   * score/bonusScore on progressBar2.
   */
  public final void updateHintBar(boolean updateText, boolean updateProgress, boolean animate, boolean reset) {
    boolean active = canEditBoard() && BoardState.instance.hasTournament(false);
    int score = active ? BoardState.instance.computeHash() : 0;
    if (updateText && closeItem != null) {
      closeItem.setBarText(0, String.valueOf(score));
    }
    if (updateProgress) {
      // The bar shows when active or reset and the board is not changed. If snapping is off or the
      // bar is hidden, both the animation and the reset are dropped.
      boolean visible = (active || reset) && !BoardState.instance.changed;
      if (!CardState.snapEnabled || !visible) {
        animate = false;
        reset = false;
      }
      progressBar2.setVisibility(visible ? View.VISIBLE : View.GONE);
      if (visible) {
        int total = BoardState.instance.bonusScore;
        // A score of 30 against a total of 120 gives 0.25. A total of 0 yields 0 instead of
        // dividing by zero, and a reset always aims at 0.
        float v = (reset || total == 0) ? 0 : (float) score / total;
        if (animate) {
          if (progressBar2.animDuration != 0) {
            progressBar2.progress = progressBar2.toProgress; // end previous animation immediately
            progressBar2.animDuration = 0;
          }
          progressBar2.fromProgress = progressBar2.progress;
          progressBar2.toProgress = CommonUtils.clampFloat(v, 0, 1);
          // A change under 0.001 is applied directly instead of starting a 500 ms animation.
          if (Math.abs(progressBar2.toProgress - progressBar2.fromProgress) < 0.001f) {
            progressBar2.setProgr(v);
          } else {
            progressBar2.animDuration = 500;
            progressBar2.animStartTime = AnimationUtils.currentAnimationTimeMillis();
            progressBar2.invalidate();
          }
          if (reset) {
            // Task 24 is posted after the same 500 ms the animation takes.
            getHandler().postDelayed(new TaskHelper(this, 24), 500);
            return;
          }
        } else {
          progressBar2.setProgr(v);
        }
      }
    }
  }

  /**
   * Tries one-time bonus sources first and falls back to the inventory. Returns false only when
   * nothing was consumed. On success it stamps the last-consume time and refreshes the item's
   * toolbar button.
   */
  public final boolean consumeItem(int itemId, boolean update) {
    BoardState bs = BoardState.instance;
    Inventory inventory = bs.inventory;
    CounterState counter = bs.stats;

    int oldCount = inventory.getCount(itemId);
    // true when a one-time bonus was used instead of an inventory item
    boolean bonusConsumed;

    // Item 10 has two bonus sources, tried in order: bonusDisabled when autoCheck4 is set, then
    // cellsMarked when BoardState bit 19 is set. Each flag is set once used, so each source works
    // only once.
    if (itemId == 10 && !bonusDisabled && autoCheck4) {
      bonusDisabled = true;
      counter.counters.add(275, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_gldkat", false);
      bonusConsumed = true;
    } else if (itemId == 10 && !cellsMarked && bs.isBitSet(19)) {
      cellsMarked = true;
      counter.counters.add(79, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_shokat", false);
      bonusConsumed = true;
    } else if (itemId == 19 && !bs.freeRevealTaken && autoCheck4) {
      bs.freeRevealTaken = true;
      counter.counters.add(276, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_gldgun", false);
      bonusConsumed = true;
    } else if (itemId == 19 && !bs.revealBonusTaken && bs.isBitSet(18)) {
      bs.revealBonusTaken = true;
      counter.counters.add(78, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_shogun", false);
      bonusConsumed = true;
    } else if (itemId == 126 && !bs.specialBonusTaken && bs.isBitSet(34)) {
      bs.specialBonusTaken = true;
      counter.counters.add(95, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_cinema", false);
      bonusConsumed = true;
    } else if (itemId == 99) {
      if (bs.finished2 || !bs.isBitSet(39)) return false;
      bs.finished2 = true;
      counter.counters.add(99, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_solver1", false);
      bonusConsumed = true;
    } else {
      if (!inventory.consume(itemId, 1)) return false;
      counter.counters.add(itemId, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_" + itemId, false);
      // If a successful consume leaves the count unchanged, flagBits bit 0x20 is set.
      if (oldCount == inventory.getCount(itemId)) {
        flagBits |= 0x20;
      }
      bonusConsumed = false;
    }
    // Recorded for every successful consumption, bonus or inventory.
    UApp.instance.putPrefLong("GUILD_LAST_CONSUME_TIME", System.currentTimeMillis());
    // Item 111 has no button updated here; only the hint buttons are refreshed.
    if (itemId == 111) {
      updateHintButtons();
      return true;
    }
    // The button is looked up in bottomToolbar4 first, then in bottomToolbar5.
    Toolbar parentTb = bottomToolbar4;
    ToolbarItem item = parentTb.findItemById(itemId);
    if (item == null) {
      parentTb = bottomToolbar5;
      item = parentTb.findItemById(itemId);
    }
    if (item != null) {
      int count;
      boolean selected;
      if (itemId == 99) {
        count = 0;
        selected = false;
      } else {
        count = inventory.getCount(itemId);
        if (bonusConsumed) {
          // After a bonus, a selected item shows one more than its inventory count. For example, 2
          // in stock shows 3.
          selected = shouldHandleKey(itemId);
          if (selected) count++;
        } else {
          selected = false;
        }
      }
      // At zero the button is removed. In bottomToolbar5, if the item's minLevel is neither 0 nor
      // 10 and at most one item of that value remains, the whole bar is hidden and the toolbars
      // rebuilt instead.
      if (count == 0) {
        if (parentTb == bottomToolbar5) {
          int category = ((Item2) BoardState.activeItemsById.get(itemId)).minLevel;
          if (category != 0 && category != 10 && countItemsOfType(category) <= 1) {
            setBottomBarShown(0, false);
            buildItemsToolbar();
            return true;
          }
        }
        parentTb.removeElement(item, true);
        return true;
      }
      if (bonusConsumed) {
        item.setImageResource(pickHintIcon((Item2) BoardState.activeItemsById.get(itemId)));
        if (!selected) item.setBarColor(0, getResources().getColor(R.color.gamebar_text), false);
      }
      item.setBarText(0, String.valueOf(count));
      // updateToolbarItem runs only for inventory consumption; bonus use changes the icon and
      // colour instead.
      if (!bonusConsumed) {
        updateToolbarItem(item, itemId);
      }
    }
    return true;
  }

  /**
   * Returns false when introOverride is set, or for a pack game whose pack is missing or is one of
   * the three intro ids. All other games, including non-pack games, return true.
   */
  public final boolean isNonIntroPuzzle() {
    if (!introOverride) {
      if (gameState instanceof MapEntry2) {
        CategoryEntry pack = ((MapEntry2) gameState).category;
        if (pack == null || TextUtils.equals(pack.key, "5x5") || TextUtils.equals(pack.key, "10x10")
            || TextUtils.equals(pack.key, "color_intro")) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Only colored grids with a palette file get the dialog. It fills 20 slots from the file, titles
   * itself for saving or loading, and adds long-click and menu actions only when loading outside
   * edit mode. Both locked-index prefs default to -1.
   */
  public final void showPaletteDialog(boolean save) {
    if (gameState2.colored) {
      File file = getPaletteFile(false);
      if (file != null) {
        int lockedPalette = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_IND");
        int lockedBkColor = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_BK_COLOR_IND");
        PaletteAdapter adapter = new PaletteAdapter(this, save, editMode, lockedPalette, lockedBkColor);
        for (int idx = 0; idx < 20; idx++) {
          adapter.palettes[idx] = loadPalette(file, idx);
        }
        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setCanceledOnTouchOutside(true);
        adapter.clickListener = new DialogClickHandler(this, save, adapter, dialog);
        if (!editMode && !save) {
          adapter.lockListener = new ActionClickListener(this, 11, adapter);
          adapter.longClickListener = new PaletteAction(this, adapter, 1);
        }
        View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dlg_palette, null);
        BaseActivity.enableSoundFxReqByPref(view);
        ((TextView) view.findViewById(R.id.title))
          .setText(getString(save ? R.string.save_palette : R.string.load_palette));
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        view.findViewById(R.id.btnCancel).setOnClickListener(new DismissListener2(dialog, 0));
        dialog.setContentView(view);
        dialog.show();
      }
    }
  }

  public final void updatePanelLayout(boolean relayout, boolean animate, boolean previousState) {
    // Only backBtnMode 1 animates, and only when eraserHidden differs from previousState and
    // animations are enabled.
    if (backBtnMode != 1 || eraserHidden == previousState || !CardState.animationsEnabled) animate = false;

    // Mode 2 always shows the overlay, mode 1 shows it while eraserHidden is set, and every other
    // mode hides it.
    boolean shown = backBtnMode == 2 || backBtnMode == 1 && eraserHidden;
    if (backBar != null) {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) backBar.getLayoutParams();
      // For example, sideMargin 20 and referenceDPI 2 give a left margin of 30 px.
      mlp.leftMargin = shown && hasPendingInput ? (int) sideMargin + (int) (5 * referenceDPI) : 0;
      backBar.setLayoutParams(mlp);
      if (hasRightBar) {
        ViewGroup.MarginLayoutParams barParams = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
        barParams.rightMargin = backgroundBitmap != null && !hasPendingInput
          ? (int) getResources().getDimension(R.dimen.layback_bar_w) : 0;
        anchorView.setLayoutParams(barParams);
      }
    }
    if (animate) {
      Animation anim;
      if (shown)
        anim = new TranslateAnimation(0, 0, -overlay.getHeight(), 0);
      else
        anim = new TranslateAnimation(0, 0, 0, -overlay.getHeight());
      anim.setDuration(160);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      overlay.startAnimation(anim);
      // Showing sets VISIBLE at once. Hiding is deferred by task 13 for the same 160 ms so the
      // slide-out stays visible.
      if (shown) {
        overlay.setVisibility(View.VISIBLE);
      } else getHandler().postDelayed(new ActionTask(this, 13), 160);
    } else overlay.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    if (relayout) refreshLayout();
  }

  /**
   * Rewrites every cell selected by sourceState and returns true if at least one changed. -2
   * selects states -17 to -2, -33 selects cells passing isValidState, and any other value needs an
   * exact match.
   */
  public final boolean applyToCells(int sourceState, int newState, int replacement) {
    Grid grid = gameState2;
    boolean modified = false;
    CardState[] cells = grid.cells;
    for (CardState cell : cells) {
      // -0xFFFF marks a cell that is left unchanged
      int stateToSet;
      if (sourceState == -2) {
        byte current = cell.currentState;
        if (current > -2 || current <= -18) stateToSet = -0xFFFF;
        else if (newState == 1 && grid.colored) stateToSet = -1 - current;
        else stateToSet = newState;
      } else if (sourceState == -33) {
        if (!cell.isValidState()) stateToSet = -0xFFFF;
        else stateToSet = newState;
      } else if (sourceState <= -24 && sourceState >= -29) {
        if (cell.currentState != sourceState) stateToSet = -0xFFFF;
        else stateToSet = newState == 1 && grid.colored ? replacement : newState;
      } else {
        if (cell.currentState != sourceState) stateToSet = -0xFFFF;
        else stateToSet = newState;
      }
      if (stateToSet != -0xFFFF) {
        cell.setState(stateToSet, false, true);
        // Cells reset to -1 also lose their isInLoop flag.
        if (stateToSet == -1) cell.isInLoop = false;
        modified = true;
      }
    }
    return modified;
  }

  public final boolean isHintMode() {
    return hintMode != 0;
  }

  public final void saveProgress(boolean doSave, boolean batch, boolean refresh) {
    if (editMode) return;
    UApp.instance.progressTracker.runSaveTask(doSave, batch, refresh, gameState.getTypeBits());
    // Standard games record their size; all others record 0.
    currentLevel = gameState.isStandard() ? gameState.getSize() : 0;
  }

  public final void updateEraseIcon() {
    Grid grid = gameState2;
    // With a custom background, the erase button gets an overlay tinted with palette entry 0;
    // otherwise both resource and colour are cleared.
    if (grid.hasCustomBackground()) {
      checkItem6.setBackgroundRes(R.drawable.ic_erase_overlay, grid.colors[0]);
      return;
    }
    checkItem6.setBackgroundRes(0, 0);
  }

  /**
   * Does nothing while animating or with pending changes. Selection is cleared and toolbars hidden
   * before the mode check, so a rejected tool still does both.
   */
  public final void applyTool(int toolCode) {
    if (animating) return;
    if (hasPendingChanges()) return;
    clearSelection(true);
    setToolbarsVisible(null, false);
    // toolCode 1 needs mode 4 or a primary tool; toolCode 0 also accepts mode 8.
    if (toolCode == 1 && currentMode2 != 4 && !isPrimaryTool(currentMode2)) return;
    if (toolCode == 0 && currentMode2 != 4 && currentMode2 != 8 && !isPrimaryTool(currentMode2)) return;
    int state;
    // Modes 9–14 map to states -24 to -29 in order. Mode 8 maps to -30, which applyToCells handles
    // as an exact match.
    if (currentMode2 == 8) {
      state = -30;
    } else if (currentMode2 == 12) {
      state = -27;
    } else if (currentMode2 == 13) {
      state = -28;
    } else if (currentMode2 == 14) {
      state = -29;
    } else if (currentMode2 == 9) {
      state = -24;
    } else if (currentMode2 == 10) {
      state = -25;
    } else if (currentMode2 == 11) {
      state = -26;
    } else if (isSecondaryTool(currentMode2)) {
      state = -33;
    } else {
      state = -2;
    }
    // activeToolIndex is the replacement, used only for states -24 to -29 with toolCode 1 on a
    // colored grid.
    boolean changed = applyToCells(state, toolCode, activeToolIndex);
    // Redraw and the HUD refresh happen only if a cell actually changed.
    if (changed) {
      needsRedraw = true;
      onBoardChanged(true);
      boardView.refreshHud();
    }
  }

  public final boolean isPuzzleComplete() {
    // Complete when filledCount equals historyIndex, and either finishing is allowed or hint mode
    // is off.
    return filledCount == historyIndex && (allowFinish || !isHintMode());
  }

  public final void updateDoneMarks(boolean force) {
    if (editMode) return;
    Grid grid = gameState2;
    if (!grid.colored) return;
    // Fresh arrays start at zero, so colHighlights at zero forces every nonzero state to be pushed
    // to the buttons.
    if (cellColors == null || cellColors.length != grid.colors.length) {
      cellColors = new int[grid.colors.length];
      cellCorrectCount = new int[grid.colors.length];
      colHighlights = new int[grid.colors.length];
    }
    if (force) {
      for (int idx = 1; idx < grid.colors.length; idx++) {
        cellColors[idx] = 0;
        cellCorrectCount[idx] = 0;
      }
      // count clue numbers of each color and how many of them are already filled in
      for (int side = 0; side < 2; side++) {
        ClueSet line = grid.clueSets[side];
        for (int lineIdx = 0; lineIdx < line.lines.length; lineIdx++) {
          ClueLine word = line.lines[lineIdx];
          // Clue numbers are right-aligned within depth. A line with depth 4 and 2 numbers starts
          // at row 2.
          int offset = line.depth - word.clues.length;
          Clue[] numbers = word.clues;
          for (int n = 0; n < numbers.length; n++) {
            int colorIdx = numbers[n].color;
            cellColors[colorIdx]++;
            // Clue cells are stored row by row, lineCount per row. With n=0, offset 2, lineCount
            // 10 and lineIdx 3, pos is 23.
            int pos = ((n + offset) * line.count) + lineIdx;
            if (line.cells[pos].currentState == 0) {
              cellCorrectCount[colorIdx]++;
            }
          }
        }
      }
    }
    // Counting runs even without a palette bar; only the button update needs bottomBar and a
    // non-empty candidateList.
    if (bottomBar == null || candidateList == null || candidateList.isEmpty()) return;
    for (int colorIdx = 1; colorIdx < grid.colors.length; colorIdx++) {
      // A color with no clue numbers counts as done, since 0 >= 0.
      boolean done = cellCorrectCount[colorIdx] >= cellColors[colorIdx];
      boolean marked = (grid.markedColors & (1 << colorIdx)) != 0;
      int state = (done ? 1 : 0) | (marked ? 2 : 0);
      if (state != colHighlights[colorIdx]) {
        colHighlights[colorIdx] = state;
        if (!editMode && grid.colored) {
          PaletteColorSlot slot = findPalette(colorIdx);
          if (slot != null)
            slot.button.setDoneMark(state);
        }
      }
    }
  }

  /**
   * True only for a ToolbarItem whose parent toolbar is bottomToolbar3.
   */
  public final boolean isBottomToolbarItem(View view) {
    return view instanceof ToolbarItem && ((ToolbarItem) view).getParentToolbar() == bottomToolbar3;
  }

    /*
     * Runs the main screen of a grid puzzle game, turning toolbar, palette and menu clicks into
     * changes of the current drawing mode, the selected color and the cell states held in gameState2.
     * Most click handlers first call resumeIfPending or restoreBoard, then hideOverlays, then set
     * currentMode2 (falling back to defaultMode) and store it through saveDrawMode, so these fields
     * work as one shared state. The board view is refreshed after cell changes, and updateCellFlags
     * marks clues whose cells are filled. It also runs a timed demo and a separate life mode, imports
     * a background image, and builds the themes and toolbar dialogs.
     */
    /**
     * The same value 4 is also written as a literal to currentMode2 in selectTool when context is
     * true, and refreshModeButtons compares against this constant to decide whether the pencil and
     * anchor items are shown.
     */
    private static final int MODE_PENCIL = 4;
    public boolean cellSelectPending;
    public boolean gameLoaded;
    public LinearLayout leftPanel;
    public ToolbarItem cursorItem;
    public long backgroundImageTime;
    public LinearLayout rightPanel;
    public ToolbarItem hintIcon;
    public boolean isErrorShown;
    public boolean demoRunning;
    /** A tutorial opened the board: its steps may run demo moves. */
    public boolean demoMode;
    public HintResult demoResult;
    public long demoStartTime;
    public boolean isRecording;
    public int lives;
    public Toolbar toolbarLeft;
    public boolean historyDirty;
    public boolean isProgressHidden;
    public int historyMax;
    public long lastMoveTime = 0L;
    /**
     * Posted 400 ms after a demo starts and removed in stopDemo, so it must be cancelled before
     * the demo state is cleared.
     */
    public final ActionTask demoTimeout = new ActionTask(this, 12);

    /**
     * When the color changes, the previous slot is looked up before activeToolIndex is
     * overwritten, because findPalette searches by index; the new button is drawn selected first
     * and the old one is deselected, unless no slot matches the old index.
     */
    public final void selectTool(PaletteColorSlot slot, boolean forced, boolean context) {
        boolean isSameTool;

        if (activeToolIndex != slot.index) {
            isSameTool = false;
            PaletteColorSlot prev = findPalette(activeToolIndex);
            activeToolIndex = slot.index;
            slot.button.updateState(true, true);
            if (prev != null) {
                prev.button.updateState(false, true);
            }
        } else {
            isSameTool = true;
        }

        // The mode is left alone only when context is false or the mode is already 4, forced is
        // false or the mode is 1 or 2, and isPuzzleMode() is true; then only handlePendingMode
        // runs. Every other path sets mode 4 for a context pick or defaultMode otherwise, and
        // passes isSameTool to saveDrawMode.
        if (!context || currentMode2 == 4) {
            if (forced && currentMode2 != 1 && currentMode2 != 2) {
                currentMode2 = context ? 4 : defaultMode;
                saveDrawMode(false, context, isSameTool, false);
            } else if (isPuzzleMode()) {
                handlePendingMode();
            } else {
                currentMode2 = context ? 4 : defaultMode;
                saveDrawMode(false, context, isSameTool, false);
            }
        } else {
            currentMode2 = context ? 4 : defaultMode;
            saveDrawMode(false, context, isSameTool, false);
        }

        // Overlays are hidden on every path, including the one that leaves the mode unchanged.
        hideOverlays(true);
    }

    public final void refreshModeButtons() {

        // Mode buttons are not updated while the editor is active.
        if (this.editMode)
            return;

        int uiState;
        int icon;

        // Initial icon selection based on UI state
        if (this.isErrorShown) {
            icon = R.drawable.ic_set_mark;
        } else {
            icon = R.drawable.ic_set_dot;
        }

        // Override icon based on current mode
        int mode = this.currentMode2;

        // Each of modes 8 to 14 maps to one negative cell state to search for; for example mode 12
        // looks for cells whose currentState is -27. The secondary tool uses -33 as a marker
        // meaning any cell whose isValidState() is true.
        if (mode == 8) {
            uiState = -30;
            icon = R.drawable.ic_set_slash; // Icon for mode 8
        } else if (mode == 12) {
            uiState = -27;
            icon = R.drawable.ic_set_a; // Icon for mode 12
        } else if (mode == 13) {
            uiState = -28;
            icon = R.drawable.ic_set_b; // Icon for mode 13
        } else if (mode == 14) {
            uiState = -29;
            icon = R.drawable.ic_set_c; // Icon for mode 14
        } else if (mode == 9) {
            uiState = -24;
            icon = R.drawable.ic_set_l0; // Icon for mode 9
        } else if (mode == 10) {
            uiState = -25;
            icon = R.drawable.ic_set_l1; // Icon for mode 10
        } else if (mode == 11) {
            uiState = -26;
            icon = R.drawable.ic_set_l2; // Icon for mode 11
        } else if (isSecondaryTool(mode)) {
            icon = R.drawable.ic_set_arrow_lr; // Generic secondary tool icon
            uiState = -33;
        } else {
            uiState = -2;
        }

        // Determine whether any cell has a matching state
        boolean hasMatchingState = false;
        CardState[] cells = this.gameState2.cells;
        int i = 0;
        int cellCount = cells.length;

        while (i < cellCount) {
            CardState cell = cells[i];
            boolean match;

            if (uiState == -33) {
                match = cell.isValidState();
            } else if (uiState != -2) {
                match = cell.currentState == (byte) uiState;
            } else {
                // For the fallback the range is -17 to -2 inclusive: a state of -5 matches, while
                // -1 and -18 do not.
                match = cell.currentState <= -2 && cell.currentState > -18;
            }
            // The search stops at the first match, so a button is enabled when at least one cell
            // holds that state; with no cells every button is disabled.
            if (match) {
                hasMatchingState = true;
                break;
            }
            ++i;
        }
        // Toolbar elements visibility logic
        boolean penVisible = currentMode2 == MODE_PENCIL || isPrimaryTool(currentMode2);
        // The anchor item follows the pencil rule but is also shown in mode 8.
        boolean anchorVisible = currentMode2 == MODE_PENCIL || currentMode2 == 8 || isPrimaryTool(currentMode2);

        // Update visibility of toolbar buttons
        if (penVisible) {
            // Icon and enabled state are written only to visible items, while fillItem2 is always
            // updated.
            this.pencilItem.setImageResource(icon);
            this.pencilItem.setEnabled(hasMatchingState);
        }
        if (anchorVisible) {
            this.checkItem7.setImageResource(icon);
            this.checkItem7.setEnabled(hasMatchingState);
        }

        this.fillItem2.setImageResource(icon);
        this.fillItem2.setEnabled(hasMatchingState);
        this.pencilItem.setVisibility(penVisible ? View.VISIBLE : View.GONE);
        this.checkItem7.setVisibility(anchorVisible ? View.VISIBLE : View.GONE);
    }

    public final void stopDemo() {
        // Returns at once when no demo runs, so callers can invoke it without checking first.
        if (!demoRunning) return;
        demoRunning = false;
        getHandler().removeCallbacks(demoTimeout);

        for (CardState card : gameState2.cells) {
            // Cells left at state 0 by the demo are turned back to -1 without the other setState
            // options.
            if (card.currentState == 0) card.setState(-1, false, true);
        }
        boardView.refreshHandles();

        if (demoStartTime != 0)
            System.currentTimeMillis();
    }

    public final boolean canEditBoard() {
        // Board editing needs play mode, a puzzle that is not read-only and the joined flag of the
        // shared BoardState.
        return !editMode && !isReadOnly && BoardState.instance.joined;
    }

    public final void selectListItem(int p12) {
        // Out-of-range indexes, a missing list or an uncolored grid are ignored; a valid pick goes
        // through selectTool with forced and context both false.
        if (gameState2.colored && candidateList != null && p12 < candidateList.size())
            selectTool((PaletteColorSlot) candidateList.get(p12), false, false);
    }

    /**
     * Returns true when any clue's crossedOut flag changed. With force false a call can only clear
     * crossedOut on clues that are no longer satisfied; setting it, and the highlight that goes
     * with it, needs force.
     */
    public final boolean updateCellFlags(boolean force, boolean animate) {
        boolean changed = false;
        boolean triggerHint = false;

        // Animation is dropped when animations are off or a hint animation is already running,
        // that is when hintIndex is not zero.
        if (!CardState.animationsEnabled || boardView.hintIndex != 0) {
            animate = false;
        }

        for (int axis = 0; axis < 2; axis++) {
            ClueSet line = gameState2.clueSets[axis];
            for (int j = 0; j < line.count; j++) {
                ClueLine cell = line.lines[j];
                boolean isWin = false;
                int requiredRun = cell.clues.length;

                // Clues with no numbers or marked ignored are never satisfied, so they get
                // uncrossed.
                if (requiredRun != 0 && !cell.ignored) {
                    isWin = true;
                    for (int k = 0; k < requiredRun; k++) {
                        // Checks the last requiredRun rows of column j; with depth 5, count 10 and
                        // requiredRun 2, clue 3 reads cells 33 and 43, and both must be in state
                        // 0.
                        int cellIndex = (line.depth - requiredRun + k) * line.count + j;
                        if (line.cells[cellIndex].currentState != 0) {
                            isWin = false;
                            break;
                        }
                    }
                }

                // Clearing every highlight first leaves only the clues crossed out during this
                // call highlighted.
                if (animate) {
                    cell.highlight = false;
                }
                if (force || !isWin) {
                    if (cell.crossedOut != isWin) {
                        cell.crossedOut = isWin;
                        changed = true;
                        if (isWin) {
                            cell.highlight = true;
                            triggerHint = true;
                        }
                    }
                }
            }
        }

        if (triggerHint && animate) {
            // Setting hintIndex to 400 starts the highlight animation on the board view.
            boardView.hintIndex = 400;
        }

        return changed;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 10029 with an OK result and an intent.
        if (requestCode == 10029) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean cached = hasSavedFile();
                // An existing saved file is reused only when its modification time differs from
                // backgroundImageTime; otherwise the picked image is decoded again.
                if (cached) {
                    File image = getBackImageFile();
                    cached = image != null && this.backgroundImageTime != image.lastModified();
                }
                if (!cached) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Decoded with limits of 512 and 512 and written to the background file as
                        // JPEG at quality 90.
                        Bitmap scaledBitmap = AtomicHelperBase.decodeScaledBitmap(null, this, uri, 512, 512);
                        if (scaledBitmap != null) {
                            File tempFile = getBackImageFile();
                            if (tempFile != null) {
                                try {
                                    tempFile.createNewFile();
                                    FileOutputStream outStream = new FileOutputStream(tempFile);
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                                    outStream.close();
                                    cached = true;
                                } catch (IOException e) {
                                    // A failed write deletes the partial file and leaves cached
                                    // false, which leads to the toast below.
                                    tempFile.delete();
                                }
                            }
                        }
                    }
                }
                // Without a stored image the user is told to try another picker and no dialog is
                // shown.
                if (!cached) {
                    UApp.showToast(this, "Import failed, please try other app to pick image", true);
                    return;
                }
                CustomDialog dialog = new CustomDialog(this);
                dialog.setTitleRes(R.string.background_image);
                String[] menuOptions = getResources().getStringArray(R.array.background_mode);
                BackgroundModeCallback selectionCallback = new BackgroundModeCallback(this);
                dialog.makeButtonsVertical();
                int i8 = 0;
                // One vertical button per background_mode entry, each listener carrying its index
                // so the callback knows which option was chosen.
                while (i8 < menuOptions.length) {
                    dialog.addButton(menuOptions[i8], 0, true, new PaletteClickListener(dialog, selectionCallback, i8, 2));
                    i8++;
                }
                dialog.show(false);
                return;
            }
        }
    }

    // Handles block toolbar button click
    public void onClickBlockEx(View view) {
        resumeIfPending();

        // When the block toolbar holds more than one item, including the one for the current mode,
        // a click toggles its expansion unless handlePendingMode() reports it consumed the click.
        if (bottomToolbar.getElementsCount() > 1 &&
                bottomToolbar.findItemById(MathUtil2.toItemId(currentMode2)) != null) {
            if (!handlePendingMode()) {
                setToolbarVisible(view, !blockToolbarExpanded);
            }
            return;
        }

        // Otherwise the click resets the mode to defaultMode and stores it with isSameTool true.
        hideOverlays(true);
        currentMode2 = defaultMode;
        saveDrawMode(false, false, true, false);
    }

    // Handles back button
    public void onClickCompBack(View view) {
        // Exiting is allowed only when animating is set and a game is loaded.
        if (animating && gameLoaded) {
            exitPuzzle(false);
        }
    }

    // Handles demo button
    public void onClickCompDemo(View view) {
        // No demo can start before the game is loaded or once life mode has set isGameOver.
        if (!animating || !gameLoaded || isGameOver) return;
        // A running demo is stopped first, which cancels its pending step and turns leftover 0
        // cells back to -1 before the grid is reset below.
        if (demoRunning) stopDemo();
        if (demoRunning || isGameOver) return;

        demoRunning = true;
        demoStartTime = 0;

        gameState2.reset();
        boardView.scroller.abortAnimation();
        boardView.isEditing = true;
        boardView.layoutBoard();

        Handler handler = getHandler();
        handler.removeCallbacks(demoTimeout);

        flagBits |= 0x80010;

        // The hint finder is run once only to find where to scroll. Its bounds are reduced to
        // their top-left point, so the view scrolls to that point rather than the whole area, and
        // the result is dropped afterwards.
        HintFinder hintFinder = new HintFinder();
        demoResult = new HintResult();
        hintFinder.find(true, false, false, false, false, 0, gameState2, demoResult);
        demoResult.bounds.right = demoResult.bounds.left;
        demoResult.bounds.bottom = demoResult.bounds.top;
        boardView.scrollIntoView(demoResult.bounds, true);
        demoResult = null;

        boardView.refreshHud();
        // The first demo step runs 400 ms later through demoTimeout.
        getHandler().postDelayed(demoTimeout, 400L);
    }

    // Handles life button
    public void onClickCompLife(View view) {
        // Works only when animating is set and a game is loaded; any demo is stopped before the
        // cells are rewritten.
        if (!animating || !gameLoaded) return;

        stopDemo();

        Grid grid = gameState2;
        for (CardState cell : grid.cells) {
            // Each cell returns to its firstState, or to -1 when firstState is 0, and pendingState
            // is synced so no change stays pending.
            cell.setState(cell.firstState == 0 ? (byte) -1 : cell.firstState, false, false);
            cell.pendingState = cell.currentState;
        }

        // The first entry into life mode also refreshes the grid, copies the life button's text
        // size to the restart button, disables the demo button and logs the event; later clicks
        // skip this because isGameOver is already set.
        if (!isGameOver) {
            grid.refreshState();
            boardView.isEditing = true;

            TextView restartBtn = (TextView) findViewById(R.id.btnCompRestart);
            TextView lifeBtn = (TextView) findViewById(R.id.btnCompLife);

            restartBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, lifeBtn.getTextSize());
            findViewById(R.id.btnCompDemo).setEnabled(false);
            UApp.app.logEvent("open_life");
        }

        isRecording = true;
        isGameOver = true;
        lives = 1;
        updateRestartButton();
        boardView.refreshHud();
    }

    // Handles restart or wiki link based on game state
    public void onClickCompRestart(View view) {
        // In life mode the restart button opens the link instead; any exception, such as no app
        // handling the intent, is ignored.
        if (isGameOver) {
            try {
                String url = getString(R.string.life_wiki_link);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
            return;
        }

        if (animating && gameLoaded) {
            // Read-only puzzles skip the restart question and call hideOpenComplete instead.
            if (isReadOnly) {
                hideOpenComplete();
                return;
            }

            CustomDialog dialog = new CustomDialog(this);
            dialog.setTitleRes(R.string.ask_restart);
            dialog.addButtonRes(R.string.Cancel, null);
            // Only the OK button carries an action, so Cancel just closes the dialog.
            dialog.addButtonRes(R.string.Ok, new GameClickListener(this, 0));
            dialog.show(true);
        }
    }

    // Handles showing dialog with result
    public void onClickCompResult(View view) {
        if (animating && gameLoaded) {
            showDialog(true);
        }
    }

    // Handles continue button
    public void onClickContinue(View view) {
        // Acts once per pending selection: the flag is cleared and the shimmer removed before the
        // follow-up task is scheduled.
        if (!cellSelectPending) return;

        cellSelectPending = false;

        ShimmerButton btn = (ShimmerButton) findViewById(R.id.btnContinue);
        btn.setShimmer(null);

        if (animating) {
            // The follow-up task is posted 200 ms later only while animating is set.
            getHandler().postDelayed(new ActionTask(this, 2), 200L);
        }
    }

    // Handles conversion to block type
    public void onClickConv2Block(View view) {
        applyTool(1);
    }

    // Handles conversion to cross type
    public void onClickConv2Cross(View view) {
        applyTool(0);
    }

    // Handles conversion to empty/clear state
    public void onClickConv2Empty(View view) {
        // The values 1, 0 and -1 passed to applyTool select block, cross and empty.
        applyTool(-1);
    }

    // Handles cursor mode toggle
    public void onClickCursor(View view) {
        // Ignored while animating; restoreBoard runs before the toggle.
        if (animating) return;

        restoreBoard();
        cursorModeOn = !cursorModeOn;

        // Read-only puzzles toggle the cursor without saving the preference.
        if (!isReadOnly) {
            UApp.app.putPrefBoolean("show_cursor", cursorModeOn);
        }

        // A click from the bottom toolbar also hides the top bar.
        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        updateCursorMode();
    }

    // Handles tool expansion/collapse
    public void onClickDrawToolEx(View view) {
        resumeIfPending();
        resumeIfPending(); // Possibly intentional duplicate

        // If the secondary toolbar holds an item for colOffset, the click toggles that toolbar;
        // otherwise the tool at bottomSlotIndex is applied directly.
        if (bottomToolbar2.findItemById(MathUtil2.toItemId(colOffset)) != null) {
            setSecondaryToolbarVisible(view, !drawToolbarExpanded);
            return;
        }

        hideOverlays(true);
        setDrawTool(bottomSlotIndex);
    }

    // Handles selection of drawing tool
    public void onClickDrawToolItem(View view) {
        if (!(view instanceof ToolbarItem)) return;

        ToolbarItem item = (ToolbarItem) view;
        // The item's user index is mapped through MathUtil2.values(9) to a tool index.
        int toolIndex = MathUtil2.values(9)[item.getUserInd()];

        if (toolIndex != 1) {
            resumeIfPending();
        }

        // Choosing tool 1 while dirty is set only clears dirty and refreshes the stylus button,
        // without switching tools; resumeIfPending is also skipped for tool 1.
        if (toolIndex == 1 && dirty) {
            dirty = false;
            updateStylusButton();
            return;
        }

        hideOverlays(true);

        if (isBottomToolbarItem(item)) {
            setTopBarShown(false, false);
        }

        setDrawTool(toolIndex);
    }

    public void onClickEdProps(View view) {
        // Works only in edit mode; restoreBoard runs before the properties dialog opens.
        if (!editMode) return;

        restoreBoard();
        BaseGame gameState = this.gameState;
        DelegatingHolder holder = new DelegatingHolder(13, this);

        AtomicHelperBase.showMapPropsDialog(this, gameState, gameState2, holder);

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickEdSave(View view) {
        if (!editMode) return;

        // When cellPadding equals historyIndex the game is saved directly; otherwise solve(false,
        // ...) runs first with a ColorPreset callback.
        if (cellPadding == historyIndex) {
            saveGame(null);
        } else {
            solve(false, new ColorPreset(this, 21, null));
        }

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickEdSolve(View view) {
        if (!editMode) return;

        restoreBoard();

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        // Here solve is called with true and the result goes to the adapter callback.
        solve(true, new DelegatingAdapter(11, this));
    }

    public void onClickEdTbMenu(View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuLayout = inflater.inflate(R.layout.menu_custom_tb, null);

        BaseActivity.enableSoundFxReqByPref(menuLayout);

        CheckBox compactCheckbox;
        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(menuLayout);
        compactCheckbox = (CheckBox) menuLayout.findViewById(R.id.chkCompact);

        // The checkbox starts from compactMode; both listeners receive the dialog, so either
        // action can close it.
        compactCheckbox.setChecked(this.compactMode);
        compactCheckbox.setOnClickListener(new ToolsMenuClickListener(this, dialog, 8));

        menuLayout.findViewById(R.id.resetToDefault)
                .setOnClickListener(new ToolsMenuClickListener(this, dialog, 9));

        dialog.show();
    }

    public void onClickEdTbOk(View view) {
        // Finishing the toolbar edit happens only when autoHide is set.
        if (autoHide) {
            finishToolbarEdit();
        }
    }

    // Handles click to set erase mode
    public void onClickErase(View view) {
        resumeIfPending();

        int previousMode = currentMode2;
        callClickSetModeErase(checkItem6);

        long currentTime = System.currentTimeMillis();
        // Detects a double tap: with a colored grid, a mode unchanged by the erase call and taps
        // within 800 ms, the picker opens. A tap at 1000 then at 1500 opens it, since 1800 is
        // greater than 1500.
        boolean shouldShowPicker = (gameState2.colored) &&
                (previousMode == currentMode2) &&
                (startTime2 + 800L > currentTime);

        if (shouldShowPicker) {
            showColorPicker(null, true);
            // Resetting to 0 keeps a third quick tap from opening the picker again.
            startTime2 = 0;
            return;
        }
        startTime2 = currentTime;
    }

    public void onClickExpandToolbar(View view) {
        animateSidePanel(true, false);
    }

    // Handles opening help menu
    public void onClickHelp(View view) {
        // Do nothing while animating or when inactive
        if (animating || !resumed) {
            return;
        }

        restoreBoard();

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        showGameRules(false);
    }

    // Handles inventory button
    public void onClickInventory(View view) {
        resumeIfPending();
        // Toggles the inventory panel from its current open state.
        setPanelVisible(!panelVisible, true);
    }

    // Handles lamp button for hint mode
    public void onClickLamp(View view) {
        // The view may be null when this is called from code, and unlike other handlers it shows
        // the top bar rather than hiding it.
        if (view != null && isBottomToolbarItem(view)) {
            setTopBarShown(true, false);
        }
        showHintsDialog(false);
    }

    // Handles menu button
    public void onClickMenu(View view) {
        restoreBoard();
        resumeIfPending();
        // Toggles the top bar, using eraserHidden as its current state.
        setTopBarShown(!eraserHidden, true);
    }

    // Handles showing color palette popup dialog
    public void onClickPalette(View view) {
        restoreBoard();

        ThemeDialog themeDialog = new ThemeDialog(this);
        themeDialog.nightMode = nightMode;
        // The dialog edits copies, so the activity's themes are only changed by the dialog's own
        // save and close actions.
        themeDialog.dayTheme.copyFrom(backupBoard, true);
        themeDialog.nightTheme.copyFrom(nightTheme, true);

        String userDayTheme = UApp.app.getPrefString("THEME_DAY_USER", null);
        if (!CommonUtils.isNullOrEmpty(userDayTheme)) {
            BoardTheme tempTheme = new BoardTheme();
            // A user theme from preferences is set only when it parses; a missing, empty or bad
            // string leaves the field unset.
            if (tempTheme.parse(userDayTheme)) themeDialog.userDayTheme = tempTheme;
        }

        String userNightTheme = UApp.app.getPrefString("THEME_NIGHT_USER", null);
        if (!CommonUtils.isNullOrEmpty(userNightTheme)) {
            BoardTheme tempTheme = new BoardTheme();
            if (tempTheme.parse(userNightTheme)) themeDialog.userNightTheme = tempTheme;
        }

        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        // Dimming is cleared so the board stays visible behind the themes dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        themeDialog.rootView = (ViewGroup) inflater.inflate(R.layout.dlg_themes, null);

        themeDialog.bindViews();
        themeDialog.refreshColors(false);

        ImageView dayNightBtn = (ImageView) themeDialog.rootView.findViewById(R.id.btnDayNight);

        // Apply animation if night mode is enabled
        if (nightMode) {
            // Rotating from 180 to 180 degrees with zero duration and fill applied draws the
            // button turned half way at once in night mode.
            Animation rotation = new RotateAnimation(180f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setFillAfter(true);
            rotation.setFillEnabled(true);
            rotation.setFillBefore(true);
            rotation.setDuration(0);
            dayNightBtn.startAnimation(rotation);
        }

        dayNightBtn.setOnClickListener(new ActionClickListener(themeDialog, 15, dayNightBtn));

        themeDialog.refreshBlockColors(false);
        themeDialog.refreshCrossColors(false);
        themeDialog.refreshCrossNumType();

        themeDialog.rootView.findViewById(R.id.tapCrossNumType).setOnClickListener(
                new ThemeClickListener(themeDialog, 0));

        BitmapSpinner blockSpinner = (BitmapSpinner) themeDialog.rootView.findViewById(R.id.spinnerBlock);
        blockSpinner.setBackgroundDrawable(PaletteBtn.createPaperBackground(this));

        // Item height is 1.1 times the color_tb_h dimension; border and padding are 1 and 5 scaled
        // by density.
        blockSpinner.itemHeight = (int) (getResources()
                .getDimension(R.dimen.color_tb_h) * 1.1F);

        blockSpinner.borderWidth = (int) (1.0F * density);
        blockSpinner.itemPaddingX = blockSpinner.itemPaddingY = (int) (density * 5.0F);

        blockSpinner.setBmpColorFilter(new PorterDuffColorFilter(
                -15198184, PorterDuff.Mode.MULTIPLY));

        // Ten block bitmaps are decoded by index 0 to 9, and the spinner is then set to the
        // current blockStyle.
        Bitmap[] blockBitmaps = new Bitmap[10];
        for (int i = 0; i < blockBitmaps.length; i++) {
            blockBitmaps[i] = loadBlockBitmap(this, i);
        }
        blockSpinner.setArray(blockBitmaps);
        blockSpinner.setOnItemSelectedListener(new ThemeSpinnerListener(1, themeDialog));
        ((BitmapSpinner) themeDialog.rootView.findViewById(R.id.spinnerBlock))
                .setPos(themeDialog.activity.boardState.margins[1]);

        FontSpinner fontSpinner = (FontSpinner) themeDialog.rootView.findViewById(R.id.spinnerFont);
        fontSpinner.fonts = UApp.instance.fonts;
        ((BaseAdapter) fontSpinner.getAdapter()).notifyDataSetChanged();
        fontSpinner.setPos(boardState.margins[2]);
        fontSpinner.setOnItemSelectedListener(new ThemeSpinnerListener(2, themeDialog));

        themeDialog.rootView.findViewById(R.id.btnSaveTheme).setOnClickListener(
                new ThemeClickListener(themeDialog, 1));

        themeDialog.rootView.findViewById(R.id.btnOk).setOnClickListener(
                new DismissListener2(dialog, 2));

        themeDialog.rootView.findViewById(R.id.btnCancel).setOnClickListener(
                new ActionClickListener(themeDialog, 13, dialog));

        // Closing the dialog by any path runs the theme dialog's dismiss action.
        dialog.setOnDismissListener(new DismissActionListener(5, themeDialog));

        BaseActivity.enableSoundFxReqByPref(themeDialog.rootView);
        dialog.setContentView(themeDialog.rootView);
        dialog.show();

        UApp.app.logEvent("open_themes");

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickPreserve(View view) {
        // The preserve flag is saved under a separate key in edit mode and in play, so the two
        // keep their own setting, and the icon shows the new state.
        autoFill3 = !autoFill3;

        if (editMode) {
            UApp.app.putPrefBoolean("MODE_PRESERVE_ED", autoFill3);
        } else {
            UApp.app.putPrefBoolean("MODE_PRESERVE", autoFill3);
        }

        int iconRes;
        if (autoFill3) {
            iconRes = R.drawable.ic_preserve; // Preservation mode icon
        } else {
            iconRes = R.drawable.ic_overwrite; // Overwrite mode icon
        }

        menuItem2.setImageResource(iconRes);
    }

    /*
     * Implements the toolbar and tools-menu click handlers of the game screen. Each handler first
     * returns early while animating is set or hasPendingChanges reports true, then calls restoreBoard
     * or hideOverlays, changes the shared grid, mode or history fields, and ends by calling
     * setTopBarShown when the click came from a bottom-toolbar item. Board edits are recorded with
     * pushHistory or onBoardChanged, and historyIndex marks the current entry of undoStack, so undo
     * and redo only move that index and call restoreFromHistory. onClickTools builds the tools dialog,
     * enabling each entry from canLock, canUnlock, readOnly, editMode and answerState, and hands each
     * choice to a ToolsMenuClickListener with its own code.
     */
    /**
     * The screen state is kept in public fields, so objects given this activity, such as the listeners
     * created below, can reach it; undoStack, historyIndex, grid and the mode fields must stay
     * consistent with one another.
     */
    public boolean canUndo;
    public boolean canLock;
    public boolean canUnlock;
    public boolean rotated;
    public boolean canRedo;
    public View overlayView;
    public boolean rotatedWide;
    public boolean probDeserialize;
    public LinearLayoutSwipe layBottomBars;
    public LinearLayout toolbarHolder;
    /**
     * Reset to -1, together with lastCheckedIndex, whenever onClickToolsLock rebuilds the history
     * from the current board.
     */
    public int lastSavedIndex;
    public int lastCheckedIndex;
    public int numColors;
    public int numBlack;
    public Toolbar lockBar;
    public ToolbarItem secondHintItem;
    public int ulColor;
    public boolean canCheck;
    public boolean hasAnswer;
    public float cellHeight;
    public boolean menuBusy;
    public long clickTimestamp = 0L;
    /**
     * Refreshed by updateRewardStatus before the tools menu and the show-answer action read its
     * unlocked, premium, adReady, rewardAvailable and lastAdTime fields.
     */
    /**
     * Filled by updateRewardStatus when the helper button is on a visible toolbar.
     */
    public final AdState answerState = new AdState();

    public void onClickQuickbar(View btnView) {

        if (animating) return;

        restoreBoard();

        // The XOR-assign flips the flag and also yields the new value, so active holds the state
        // after the toggle: false becomes true.
        boolean active = isCustomToolbarActive ^= true;
        // In a read-only session the toolbar still toggles on screen, but the QUICKBAR preference
        // is not written.
        if (!isReadOnly)
            UApp.instance.putBoolean("QUICKBAR", active);

        // check is it top bar button?
        if (isBottomToolbarItem(btnView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // make new toolbar visible, old toolbar invisible
        setToolbarVisible(isCustomToolbarActive, true);
        // The icon shows the state after the toggle, so it has to be chosen after the flip above.
        int drawId = isCustomToolbarActive ? R.drawable.ic_qbar_on : R.drawable.ic_qbar;
        // change icon
        clearItem.setImageResource(drawId);
    }

    public void onClickRedo(View btn) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // hide overlays
        hideOverlays(true);

        // Redo only when an entry exists after the current one: with 3 entries and historyIndex 1
        // it moves to 2; at 2 nothing changes.
        if (historyIndex < undoStack.size() - 1) {
            historyIndex++;
            // Rebuilds the board from the entry that historyIndex now points to.
            restoreFromHistory();
        }

        // check is it top bar button?
        if (isBottomToolbarItem(btn)) {
            // show top bar
            setTopBarShown(true, false);
        }
    }

    public void onClickSetMode(View thisButtonView) {

        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // A click from any view that is not a ToolbarItem leaves the mode unchanged; only overlays
        // are hidden.
        if (thisButtonView instanceof ToolbarItem) {
            // get modeIndex from selected item index
            ToolbarItem actItem = (ToolbarItem) thisButtonView;

            // check is it top bar button?
            if (isBottomToolbarItem(actItem)) {
                // make top bar invisible
                setTopBarShown(false, false);
            }

            // The item's user index selects the mode from the MathUtil2.values(18) table, so each
            // toolbar item must carry an index inside that table.
            currentMode2 = MathUtil2.values(18)[actItem.getUserInd()];

            // update current mode
            saveDrawMode(false, true, true, false);
        }
    }

    public void onClickSetModeAuto(View thisButtonView) {
        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // check is it top bar button?
        if (isBottomToolbarItem(thisButtonView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // Fixed mode 1; saveDrawMode gets true as its first flag here, while the toolbar-item path
        // passes false with its second flag set.
        currentMode2 = 1;

        // update current mode
        saveDrawMode(true, false, true, false);
    }

    public void onClickSetModeBlack(View thisButtonView) {
        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // check is it top bar button?
        if (isBottomToolbarItem(thisButtonView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // set mode index
        currentMode2 = 2;

        // update current mode
        saveDrawMode(true, false, true, false);
    }

    public void onClickSetModeEx(View btnMode) {
        resumeIfPending();

        // If the toolbar already holds an item for the current mode's ordinal, the button works as
        // a toggle: handlePendingMode gets the first chance, otherwise the toolbars popup opens or
        // closes.
        if (leftToolbar.findItemById(MathUtil2.toItemId(currentMode2)) != null) {
            // if already exists, then popup
            if (!handlePendingMode()) {
                // popup toolbars (or close)
                setToolbarsVisible(btnMode, !busy);
            }
            // In the toggle case the mode is left as it is.
            return;
        }
        // Otherwise overlays are hidden and the mode goes back to lastExMode.
        hideOverlays(true);

        // switch back to the last extra mode
        currentMode2 = lastSelectedIndex2;
        saveDrawMode(false, false, true, false);
    }

    public void onClickSettings(View v) {
        if (animating) return;
        restoreBoard();
        // The preferences screen opens only when canInteract allows it, but the top bar is still
        // hidden afterwards either way.
        if (canInteract()) {
            // The cursor-hint layer is hidden and the layout refreshed before leaving; clearing
            // the flag keeps onConfigurationChanged from doing the same work again.
            if (cursorHintsVisible) {
                View cursorHintLayer = findViewById(R.id.cursor_hints_layer);
                cursorHintLayer.setVisibility(View.GONE);
                refreshLayout();
                cursorHintsVisible = false;
            }

            // Game timers are stopped before PrefsActivity is started.
            stopGameTimers();

            Intent intent = new Intent(this, PrefsActivity.class);
            startActivity(intent);
            UApp.instance.logEvent("open_prefs_game");
        }

        // check is it top bar button?
        if (isBottomToolbarItem(v)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }
    }

    // shows menu with tools
    public void onClickTools(View v) {
        if (animating) return;
        if (menuBusy) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // menuBusy, pending changes and canInteract are all checked before anything is inflated,
        // so a blocked click builds no dialog.
        if (!canInteract()) return;

        restoreBoard();
        // get layout inflater
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // inflate layout of menu
        View menuView = inflater.inflate(R.layout.menu_tools, null);
        // Applies the sound-effect preference to the menu views before any listener is attached.
        BaseActivity.enableSoundFxReqByPref(menuView);

        // create dialog
        Dialog d = new Dialog(this);
        CustomDialog.setup(d, true, true);
        // attach dialog to the view
        d.setContentView(menuView);

        // check action availability
        updateErrorStates();

        // lock
        TextView textLock = (TextView) menuView.findViewById(R.id.lock);
        // canLock and canUnlock are read only after updateErrorStates has run; a disabled item
        // gets no listener.
        if (canLock)
            textLock.setOnClickListener(new ToolsMenuClickListener(this, d, 11));
        else
            BaseActivity.disableItem(textLock);

        // unlock
        TextView textUnlock = (TextView) menuView.findViewById(R.id.unlock);
        if (canUnlock)
            textUnlock.setOnClickListener(new ToolsMenuClickListener(this, d, 12));
        else
            BaseActivity.disableItem(textUnlock);

        // discard
        TextView textDiscard = (TextView) menuView.findViewById(R.id.discard);
        // Discard is enabled under the same canLock condition as lock.
        if (canLock)
            textDiscard.setOnClickListener(new ToolsMenuClickListener(this, d, 13));
        else
            BaseActivity.disableItem(textDiscard);

        // answerState must be refreshed here, because every show-answer and watch-ad decision
        // below reads it.
        updateRewardStatus(answerState);

        // "show answer"
        TextView textST = (TextView) menuView.findViewById(R.id.showAnswer);
        // The VIP suffix is added only when the answer is neither unlocked nor covered by premium.
        if (!answerState.unlocked && !answerState.premium) {
            // mark the answer item as a VIP feature
            textST.setText(getString(R.string.show_answer) + "\n(" + getString(R.string.version_VIP) + ")");
        }
        // watch ad
        if (!answerState.unlocked) {
            // The watch-ad button stays hidden once the answer is unlocked.
            TextView showAnswerWatchAdButton = (TextView) menuView.findViewById(R.id.rewardAnswerWatchAd);
            showAnswerWatchAdButton.setVisibility(View.VISIBLE);
            // When no ad is ready, the label shows the remaining wait, lastAdTime + 300000 ms
            // minus now, so an ad watched 120000 ms ago leaves 180000 ms for formatTime.
            if (answerState.adReady) {
                String s2 = getString(R.string.watch_ad);
                // The label is split at its first space onto two lines; a label with no space is
                // used as it is.
                int ind = s2.indexOf(' ');
                if (ind != -1)
                    s2 = new StringBuilder(s2.substring(0, ind)).append("\n").append(s2.substring(ind + 1)).toString();
                showAnswerWatchAdButton.setText(s2);
            } else {
                // time left until the next ad can be watched
                showAnswerWatchAdButton.setText(formatDuration(answerState.lastAdTime + 300000L - System.currentTimeMillis()));
            }
        }
        // The answer entry can be clicked when it is unlocked or a reward is available; the
        // listener goes on the showAnswerClickItem container, not on the text view.
        if (!answerState.unlocked && !answerState.rewardAvailable) {
            BaseActivity.disableItem(textST);
        } else {
            menuView.findViewById(R.id.showAnswerClickItem).setOnClickListener(new ToolsMenuClickListener(this, d, 14));
        }

        // customize toolbar
        {
            TextView customizeToolbarMenuItem = (TextView) menuView.findViewById(R.id.customizeToolbar);
            // Toolbar customization is offered only outside read-only sessions.
            if (!isReadOnly)
                customizeToolbarMenuItem.setOnClickListener(new ToolsMenuClickListener(this, d, 15));
            else
                BaseActivity.disableItem(customizeToolbarMenuItem);

        }
        // restart
        {
            // Restart always gets a listener; in edit mode its label is changed to clear below.
            menuView.findViewById(R.id.restart).setOnClickListener(new ToolsMenuClickListener(this, d, 16));
        }

        // The play-mode holders are hidden in edit mode, and the edit-tools holder is shown only
        // in edit mode.
        menuView.findViewById(R.id.playModeHolder).setVisibility(editMode ? View.GONE : View.VISIBLE);
        menuView.findViewById(R.id.playModeHolder2).setVisibility(editMode ? View.GONE : View.VISIBLE);

        menuView.findViewById(R.id.edToolsHolder).setVisibility(editMode ? View.VISIBLE : View.GONE);

        if (!editMode) {
            {
                {
                    // fill trivial
                    TextView textFillTrivial = (TextView) menuView.findViewById(R.id.solve_coloring);
                    // fillAutoMarks(true) is used here only to get a count for enabling the item;
                    // the real fill in onClickToolsFillTrivial passes false.
                    int numElements;
                    if (editMode) // do not show counter for edit mode
                        numElements = 0;
                    else
                        numElements = fillAutoMarks(true);
                    // A count of zero means nothing can be filled, so the item is disabled.
                    if (numElements > 0)
                        textFillTrivial.setOnClickListener(new ToolsMenuClickListener(this, d, 0));
                    else
                        BaseActivity.disableItem(textFillTrivial);
                }

                // check correctness
                {
                    TextView textOnCheck = (TextView) menuView.findViewById(R.id.check_correct);
                    String s = getString(R.string.check_correctness);
                    String s1 = getString(R.string.check_correctness_desc);
                    // Builds a two-line label: the title, a newline, then the description.
                    SpannableStringBuilder locStr = new SpannableStringBuilder(StringUtil.concat(s, "\n"));
                    // firstPos marks where the description starts, so both spans cover only the
                    // description and not the title.
                    int firstPos = locStr.length();
                    locStr.append(s1);
                    // gray description text
                    locStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), firstPos, locStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // make smaller
                    locStr.setSpan(new RelativeSizeSpan(0.8f), firstPos, locStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textOnCheck.setText(locStr);

                    // show number of hints
                    TextView textHintCount = (TextView) menuView.findViewById(R.id.textHintCountTools);
                    // cachedTypeface is volatile, so the value read here is the latest one
                    // written.
                    textHintCount.setTypeface(cachedTypeface);
                    int hintsNum = hintCount;
                    // When regular hints are used up, extra hints from the EXTRA_HINTS preference
                    // are shown in red, but only if canShowHint allows it; for example hintCount 0
                    // and EXTRA_HINTS 3 shows 3 in red and enables the check item.
                    if (hintsNum <= 0) {
                        if (canShowHint()) {
                            int i = UApp.instance.getIntPref("EXTRA_HINTS").get();
                            if (i > 0) {
                                // extra hints are shown in red
                                textHintCount.setTextColor(getResources().getColor(R.color.extra_hint_red_text));
                                hintsNum = i;
                            }
                        }
                    }
                    // Shows the count that was chosen, regular or extra, or 0 or below when
                    // neither applies, in which case the check item is disabled.
                    textHintCount.setText(String.valueOf(hintsNum));

                    // if we can show check - activate item
                    if (hintsNum > 0)
                        textOnCheck.setOnClickListener(new ToolsMenuClickListener(this, d, 1));
                    else
                        BaseActivity.disableItem(textOnCheck);
                }

                // rotate
                {
                    TextView rotatePuzzle = (TextView) menuView.findViewById(R.id.rotate_puzzle);
                    // The rotate icon shows which way the next rotation goes, based on
                    // grid.rotated.
                    if (!isReadOnly) {
                        rotatePuzzle.setCompoundDrawablesWithIntrinsicBounds(
                                gameState2.rotated ? R.drawable.ic_rotate_back : R.drawable.ic_rotate, 0, 0, 0);
                        rotatePuzzle.setOnClickListener(new ToolsMenuClickListener(this, d, 2));
                    } else // disable menu item as we can't rotate
                        BaseActivity.disableItem(rotatePuzzle);
                }
                // print
                {
                    float density = this.density;
                    // The print entry is always shown and enabled outside edit mode.
                    menuView.findViewById(R.id.printHolder).setVisibility(View.VISIBLE);
                    menuView.findViewById(R.id.printPuzzle).setOnClickListener(new ToolsMenuClickListener(this, d, 3));
                }

            }
        } else {
            // in edit mode restart means clear
            TextView restartMenuItem = (TextView) menuView.findViewById(R.id.restart);
            // In edit mode restart clears the board, so it is relabelled.
            restartMenuItem.setText(R.string.clear);

            // invert
            menuView.findViewById(R.id.invert).setOnClickListener(new ToolsMenuClickListener(this, d, 4));

            menuView.findViewById(R.id.lay_back).setOnClickListener(new ToolsMenuClickListener(this, d, 5));
            // Options that do not apply use GONE, so they take no space in the menu.
            final int disabledVisibilityTag = View.GONE;
            boolean showBackImageOption = false;
            {
                View btnRemoveBack = menuView.findViewById(R.id.btnRemoveBack);
                // remove back option
                if (backgroundBitmap != null) {
                    btnRemoveBack.setOnClickListener(new ToolsMenuClickListener(this, d, 6));
                    showBackImageOption = true;
                } else {
                    btnRemoveBack.setVisibility(disabledVisibilityTag);
                }
                // reuse back option
                View btnLastUsedBack = menuView.findViewById(R.id.btnLastUsedBack);

                // Reusing the last background is offered only when no bitmap is loaded and
                // hasSavedFile reports a stored one.
                if (backgroundBitmap == null) {
                    if (hasSavedFile()) {
                        btnLastUsedBack.setOnClickListener(new ToolsMenuClickListener(this, d, 7));
                        showBackImageOption = true;
                    } else btnLastUsedBack.setVisibility(disabledVisibilityTag);
                } else btnLastUsedBack.setVisibility(disabledVisibilityTag);

                // If neither background option is shown, the separator line is hidden too.
                if (!showBackImageOption) {
                    // hide separator line if nothing to show
                    menuView.findViewById(R.id.btnLastUsedBackSep).setVisibility(disabledVisibilityTag);
                }
            }
        }

        // set listener
        d.setOnCancelListener(new CancelListener(1, this));

        // The dialog is shown before the top bar is hidden; cancelling it is handled by a
        // CancelListener created with code 1.
        d.show();

        // check is it top bar button?
        if (isBottomToolbarItem(v)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        UApp.instance.logEvent("open_zenmenu");
    }

    // used in tools->invert
    public void onClickToolsInvert(View btnView) {
        // Inverting applies only in edit mode.
        if (!editMode) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            // hide top bar
            setTopBarShown(false, false);
        }

        // get active tool
        int activeTool = activeToolIndex;

        // no palette or tool out of range: use color 1
        if (!gameState2.colored || activeTool >= gameState2.colors.length)
            activeTool = 1;

        // Swaps the active color and empty (-1) in every field cell: with activeTool 2, cells
        // holding 2 become -1, empty cells become 2, and cells holding 3 stay.
        for (int i = 0; i < gameState2.cells.length; i++) {
            CardState cell = this.gameState2.cells[i];

            // swap active color and empty
            if (cell.currentState == activeTool)
                cell.setState(-1, false, false);
            else if (cell.currentState == -1)
                cell.setState(activeTool, false, false);
        }


        // update this change
        pushHistory(false, true);


        // update menu state
        updateMenuState();
    }

    public void onClickToolsLayBack(View v) {
        if (!editMode) return;
        restoreBoard();
        if (isBottomToolbarItem(v))
            // hide top bar
            setTopBarShown(false, false);
        // file open
        File f = getBackImageFile();
        // Nothing happens if getBackImageFile returns null.
        if (f != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("crop", "true");
            // The file's modification time is recorded before the picker, told to write its
            // cropped JPEG output to that file, is started.
            backgroundImageTime = f.lastModified();
            intent.putExtra("output", Uri.fromFile(f));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // The picked image comes back through onActivityResult with request code 10029.
            startActivityForResult(intent, 10029);
        }
    }

    public void onClickToolsRotate(View btnView) {
        // Rotation needs a board view and is refused in edit mode, during animation and in
        // read-only sessions.
        if (boardView == null) return;
        if (editMode || animating) return;
        if (isReadOnly) return;

        restoreBoard();
        if (isBottomToolbarItem(btnView))
            // hide top bar
            setTopBarShown(false, false);
        // wide boards keep their own rotation flag
        if (boardView.overlay != null && boardView.viewWidth != 0 && boardView.viewHeight != 0 && boardView.viewWidth > boardView.viewHeight * 1.2) {
            // Wide boards, with width above 1.2 times height (such as 1300x1000), flip
            // isMuted (the wide boards' rotation, as layoutBoard and the save read it); otherwise,
            // for example 1100x1000, a size not yet measured or no overlay, autoCheck flips.
            isMuted ^= true;
        } else {
            autoCheck ^= true;

        }
        // Redraws so the new orientation becomes visible.
        boardView.refreshHandles();
    }

    // used in tools->lock
    public void onClickToolsLock(View v) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // This can be called with a null view, so the top-bar check below also tests v for null.
        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (v != null && isBottomToolbarItem(v)) {
            // hide top bar
            setTopBarShown(false, false);
        }
        // The current marks are settled before history is reset, so the first new entry includes
        // them.
        markSegmentsSolved();
        // reset history and start it with the current state
        undoStack.clear();
        historyIndex = 0;
        pushHistory(false, true);
        // Both markers are set to -1 after the reset.
        lastSavedIndex = -1;
        lastCheckedIndex = -1;

        // The locked state is saved at once.
        saveGame(false, true, false);
    }

    // used in tools->fill trivial
    public void onClickToolsFillTrivial(View btnView) {
        if (editMode) return;
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            // show top bar
            setTopBarShown(true, false);
        }

        // fill trivial
        int counter = fillAutoMarks(false);
        // if something is changed
        if (counter != 0) {
            // update this change
            this.needsRedraw = true;
            // onBoardChanged and the redraw run only if fillAutoMarks changed at least one cell.
            onBoardChanged(false);
            // invalidate view
            this.boardView.refreshHandles();
        }
    }

    // used in tools->check correct
    public void onClickToolsCheckCorrect(View btnView) {
        // check mode
        if (editMode) return;
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            setTopBarShown(true, false);
        }
        // Runs the same path as the hint action, with a null view and true as its second argument.
        giveHint(null, true);
    }

    // used in tools->discard
    public void onClickToolsDiscard(View v) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (isBottomToolbarItem(v))
            setTopBarShown(false, false);

        // This local flag is separate from the dirty field and only decides whether the board
        // change is reported below.
        boolean dirty = false;
        for (int i = 0; i < gameState2.cells.length; i++) {
            CardState cell = this.gameState2.cells[i];
            // if not locked and not empty
            if (!cell.isInLoop && cell.currentState != -1) {
                // Fixed cells keep their value even when they are not locked.
                if (!cell.isInLoop) {
                    // clear
                    cell.setState(-1, false, true);
                    dirty = true;
                }
            }
        }
        // horiz and vert
        for (int axis = 0; axis < 2; axis++) {
            // Clue cells on both axes are cleared whenever they are unlocked and not empty,
            // without a fixed-cell check.
            for (CardState cell : gameState2.clueSets[axis].cells) {
                // if not locked and not empty
                if (!cell.isInLoop && cell.currentState != -1) {
                    // clear
                    cell.setState(-1, false, true);
                    dirty = true;
                }
            }
        }

        // if something is changed
        if (dirty) {
            // update this change
            needsRedraw = true;
            // Reported only if at least one cell was cleared, so a discard that changes nothing
            // adds no history.
            onBoardChanged(false);
            // invalidate view
            this.boardView.refreshHandles();
        }
    }

    // unlocks all locked cells
    public void onClickToolsUnlock(View btnView) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView))
            setTopBarShown(false, false);

        // Clears the locked flag on field cells and on the clue cells of both axes, then pushes
        // the result as a new history entry.
        Grid gameState = this.gameState2;
        // field cells
        for (CardState cell : gameState.cells)
            if (cell.isInLoop)
                cell.isInLoop = false;
        // clue cells
        for (int axis = 0; axis < 2; axis++)
            for (CardState cellHV : gameState.clueSets[axis].cells) {
                if (cellHV.isInLoop)
                    cellHV.isInLoop = false;
            }
        // update
        pushHistory(false, true);
    }

    // used in tools->show answer
    public void onClickToolsViewAnswer(View v) {
        if (animating) return;
        if (!canInteract())
            return;

        // check button existence
        if (isBottomToolbarItem(v))
            setTopBarShown(false, false);

        // check status
        updateRewardStatus(answerState);

        // option 1, unlocked
        if (answerState.unlocked) {
            // An unlocked answer is shown at once, with no ad.
            showAnswer(false);
            return;
        }

        // option 2, reward ad
        if (answerState.rewardAvailable) {
            // get rid of dialog
            if (hintDialog != null) {
                // Any earlier hint dialog is dismissed and the field cleared before it is
                // replaced.
                hintDialog.dismiss();
                hintDialog = null;
            }
            // The rewarded ad is shown with an ActionTask created with code 4, and the returned
            // dialog is kept in adDialog (UApp's bottom dialog class).
            adDialog = UApp.instance.showRewardedAd("REWARDED_PLACEMENT_ID", this, adShown, adContainer, new ActionTask(this, 4), dismissListener);
        }
    }

    public void onClickUndo(View v) {
        if (animating) return;
        if (hasPendingChanges()) return;

        // hide overlays
        hideOverlays(true);
        // undo
        if (historyIndex > 0) {
            // Undo only when an earlier entry exists; at index 0 nothing changes.
            historyIndex--;
            restoreFromHistory();
        }
        // check is it top bar button?
        if (isBottomToolbarItem(v))
            // show top bar
            setTopBarShown(true, false);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The new configuration is applied before the cursor hints are hidden and the layout
        // refreshed.
        applyConfiguration();
        // The cursor-hint layer is dropped on a configuration change, the same way as when the
        // settings screen opens.
        if (cursorHintsVisible) {
            findViewById(R.id.cursor_hints_layer).setVisibility(View.GONE);
            refreshLayout();
            cursorHintsVisible = false;
        }
        // Timers are stopped every time the configuration changes.
        stopGameTimers();
    }

    /*
     * Builds the game screen for one of three modes: playing a library puzzle, editing a new or
     * existing puzzle, or a read-only tutorial. onCreate first resolves the puzzle model (gameState)
     * and the board (gameState2) from saved instance state, intent extras, an imported bitmap or the
     * library, and finishes the activity on any failure. After that it applies themes and display
     * sizes and creates the board view. It then builds every toolbar item view into clueMap and cache
     * before looking items up by id, restores draw modes and tools from preferences, loads or resets
     * the board, and posts delayed tasks. The order matters: the layout must be set before any
     * findViewById, the board must exist before the tutorial replaces its first clue line, and item
     * views must exist before findToolbarItem is called.
     */
    /**
     * Activity that owns all state of the game screen. Its fields are public, and collaborators such
     * as BoardTouchHandler, GameClickListener and ToolbarLongClickListener are built with this
     * activity as an argument.
     */
    public long lastTouchTime = 0L;

    /**
     * Installed as the drag controller of customToolbar.
     */
    public final MultiRoleAdapter animator = new MultiRoleAdapter(16, this);
    public LinearLayout bottomBar2;
    public ProgrBarBattery batteryBar;
    public ToolbarItem menuToolItem;
    public ToolbarItem menuToolItem2;
    public float scrollY2;

    public boolean isCompleted;
    public boolean windowFocused;
    public boolean menuOpen;
    public boolean dragging;
    public boolean zoomed;
    public boolean quickbarShown;
    public boolean barsCollapsed;

    /**
     * selectedRow and itemPadding are 15 and 14 on screens at least 360dp wide, otherwise 12 and
     * 11.
     */
    public int selectedRow;
    public int carries;
    public int filledList;
    /**
     * Long-click listener attached to clearItem3.
     */
    public final ToolbarLongClickListener hintTask = new ToolbarLongClickListener(this, 5);

    @SuppressWarnings("unchecked")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsActivity.active = false;

        gameScreen = true;

        // Runs before the isClosing check, so hint texts are refreshed even when setup is
        // abandoned.
        refreshHintTexts();

        if (showErrorIfAny()) {
            return;
        }

        final Intent intent = getIntent();

        // Cleared at each start, whichever puzzle opens or fails.
        UApp.instance.removePref("started_puzzle");

        editMode = intent.getBooleanExtra("com.mimeno.jcross.edit_mode", false);
        autoCheck4 = UApp.instance.autoCheck;

        // A non-null bundle means the activity is being recreated; the same bundle is later reused
        // for the editor blob and the play blob.
        final boolean restored = savedInstanceState != null;
        final String mapId = intent.getStringExtra("com.mimeno.jcross.cur_map");
        puzzleName = intent.getStringExtra("com.mimeno.jcross.cur_map_path");

        // without a map id only a new puzzle in the editor can be opened
        final boolean isNewPuzzle = TextUtils.isEmpty(mapId);

        // An empty map id is accepted only in the editor, where it means a new puzzle; in play the
        // screen closes at once.
        if (isNewPuzzle && !editMode) {
            finish();
            return;
        }

        // isExternal becomes true when the board comes from instance state, and imported when it
        // comes from a bitmap; both later force carries and filledList to -1.
        boolean isExternal = false;
        boolean imported = false;
        // recreate the edited puzzle from the saved instance state
        if (editMode && restored) {
            // The editor's blob and its metadata are read only when the blob exists; if it is
            // missing, the code falls through to the normal open path below.
            final byte[] board = savedInstanceState.getByteArray("com.mimeno.jcross.saveinst_blob");
            if (board != null) {
                isExternal = true;
                this.gameState = new UserResourceEntry();

                final String etitle = savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_fname");
                if (!MathUtil.isNullOrEmpty(etitle)) {
                    gameState.setTitle(etitle);
                }
                gameState.flags = savedInstanceState.getInt("com.mimeno.jcross.saveinst_ed_bits");
                gameState.setName(savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_name_local"));
                gameState.setAltName(savedInstanceState.getString("com.mimeno.jcross.saveinst_ed_name_eng"));
                // Board bytes are loaded after the puzzle metadata is set, using the same blob key
                // that play mode reads later.
                this.gameState2.loadState(board, true);
            }
        }

        // either fresh open or restore failed
        if (!isExternal) {
            if (isNewPuzzle) {
                this.gameState = new UserResourceEntry();
                this.gameState.setName(intent.getStringExtra("com.mimeno.jcross.edit_name"));
                this.gameState.setAltName(intent.getStringExtra("com.mimeno.jcross.edit_engname"));
                this.gameState.setFlags(8388608, intent.getBooleanExtra("com.mimeno.jcross.edit_engsecondname", false));

                // A missing width or height extra yields 0, so the new board is sized from
                // whatever the caller passed.
                final int newFieldW = intent.getIntExtra("com.mimeno.jcross.edit_w", 0);
                final int newFieldH = intent.getIntExtra("com.mimeno.jcross.edit_h", 0);
                // Only an edit_type of exactly 1 selects the color type; any other value,
                // including a missing extra, does not.
                final boolean en = intent.getIntExtra("com.mimeno.jcross.edit_type", 0) == 1;
                final int[] bmp = intent.getIntArrayExtra("com.mimeno.jcross.edit_import_bmp");

                this.gameState.setPremultiplied(en);

                // With bitmap data the board is built by importing it; an import exception shows
                // the message in a toast and closes the screen without touching the library.
                if (bmp != null) {
                    try {
                        this.gameState2.importBitmap(bmp, newFieldW, newFieldH, en, false, true, true);
                    } catch (final Exception e) {
                        UApp.showToast(UApp.instance, getString(R.string.load_failed) + ": " + e.getMessage(), false);
                        finish();
                        return;
                    }
                    imported = true;
                } else {
                    // Without a bitmap the board starts empty with the chosen color type and size.
                    this.gameState2.setColorType(en);
                    this.gameState2.setSize(newFieldW, newFieldH);
                }

            } else {
                this.gameState = UApp.instance.library.findPuzzle(mapId);
                if (gameState == null) {
                    finish();
                    return;
                }

                try {
                    // On a load failure the puzzle is unloaded, a library puzzle is also released,
                    // and the activity finishes, so nothing below runs on a half-loaded board.
                    this.gameState2.load(gameState, editMode);
                } catch (final Exception e) {
                    gameState.unload();
                    UApp.showToast(UApp.instance, getString(R.string.load_failed) + ": " + e.getMessage(), false);

                    if (gameState instanceof LibraryPuzzle) {
                        ((LibraryPuzzle) gameState).release();
                    }
                    finish();
                    return;
                }

                // the loaded board must match the size of the library puzzle
                if (gameState instanceof LibraryPuzzle &&
                        (this.gameState2.width != ((LibraryPuzzle) gameState).width ||
                         this.gameState2.height != ((LibraryPuzzle) gameState).height)) {

                    ((LibraryPuzzle) gameState).release();
                    UApp.showToast(UApp.instance, "Inconsistent map, please reload", false);
                    finish();
                    return;
                }

                if (editMode) {
                    // the editor works on a copy of the puzzle
                    final UserResourceEntry copy = new UserResourceEntry();
                    copy.copyFrom((UserResourceEntry) this.gameState);
                    this.gameState = copy;
                }
            }
        }

        // The dialog appears whenever the stored crash count is 3 or more. The rendering setting
        // is changed from 0 to 1 only when it is still 0.
        final int armorLayers = UApp.instance.getPrefInt(0, "OPENGL_CRASHED_N");
        if (armorLayers >= 3) {
            if (UApp.instance.getSettingInt(0, "rendering") == 0) {
                UApp.instance.setSettingInt(1, "rendering");
            }
            CustomDialog d = new CustomDialog(this);
            d.setTitle("OpenGL crash detected. Rendering method was switched to Hardware Acceleration, which can be slow. You can change it back in game settings.");
            d.addButtonRes(R.string.Ok, new ActionClickListener2(2));
            d.show(false);
        }

        // Reset on every game screen start.
        HintFinder.dragNDrop = false;

        if (!editMode && gameState.isTimed()) {

            this.gameState3 = getTutorial(mapId);

            if (this.gameState3 != null) {
                // tutorial puzzles are played read-only
                this.isReadOnly = true;

                // Tutorial flag bit 0x01 sets busy3, which later disables item 245.
                this.busy3 = (this.gameState3.flags & 0x01) != 0;
                this.demoMode = true;

                // flag 0x20: the first clue group starts as empty lines, one per column
                if ((this.gameState3.flags & 0x20) != 0) {
                    // changeCount is bumped because the first clue line is swapped out. The new
                    // line has one run per board column, each run with no letters, and no bars;
                    // for example, a board 10 wide gets 10 empty runs.
                    this.gameState2.changeCount++;

                    final ClueSet line = new ClueSet();
                    gameState2.clueSets[0] = line;
                    line.count = gameState2.width;
                    line.lines = new ClueLine[line.count];
                    for (int i = 0; i < line.lines.length; i++) {
                        ClueLine line1 = line.lines[i] = new ClueLine();
                        line1.clues = new Clue[0];
                    }
                    line.cells = new CardState[0];
                }
            }
        }

        // Only standard puzzles report a size as the level; all others use 0.
        currentLevel = gameState.isStandard() ? gameState.getSize() : 0;
        lastSaveTime2 = System.currentTimeMillis();

        loadDisplayMetrics();

        // Fixed pixel limits for locked headers, resize area and margins, read once from dimension
        // resources.
        this.zoomLevel2 = getResources().getDimension(R.dimen.min_locked_cell);
        dragDistance = getResources().getDimension(R.dimen.max_locked_cell);
        scrollY2 = getResources().getDimension(R.dimen.base_coord_text_sz);
        dragStartX = getResources().getDimension(R.dimen.locked_hdr_resize_area);
        sideMargin = getResources().getDimension(R.dimen.act_bar_sz);
        dragStartY = getResources().getDimension(R.dimen.auto_scroll_area);
        panelAlpha = getResources().getDimension(R.dimen.mini_statusbar_h);

        // Stored cell sizes default to 0, which the next check treats as invalid.
        this.colorLayers[1].cellSize = UApp.instance.getPrefs().getFloat("lockhdr_cell_x", 0);
        this.colorLayers[0].cellSize = UApp.instance.getPrefs().getFloat("lockhdr_cell_y", 0);

        // A fallback is used when the screen is read-only or either stored size is non-positive or
        // NaN. Both axes then get the default size, halved in tutorials: a default of 40px becomes
        // 20px.
        if (this.isReadOnly || this.colorLayers[1].cellSize <= 0 || Float.isNaN(this.colorLayers[1].cellSize) || this.colorLayers[0].cellSize <= 0 || Float.isNaN(this.colorLayers[0].cellSize)) {

            final float mul = this.isReadOnly ? 0.5f : 1.0f;
            this.colorLayers[1].cellSize = this.colorLayers[0].cellSize = getResources().getDimension(R.dimen.locked_hdr_def_sz) * mul;
        }

        // Inflates the layout; every findViewById below depends on this call having run first.
        setupContent(R.layout.activity_game, false, false, false, false, 0, false, null);

        activeToolIndex = 1;

        // An empty or missing stored theme falls back to the first built-in entry; otherwise the
        // stored string is parsed.
        final String backupTheme = UApp.instance.getPrefString("THEME_DAY", null);
        if (MathUtil.isNullOrEmpty(backupTheme)) {
            backupBoard.copyFrom(lightBoardThemes[0], true);
        } else {
            backupBoard.parse(backupTheme);
        }
        final String activeTheme = UApp.instance.getPrefString("THEME_NIGHT", null);
        if (MathUtil.isNullOrEmpty(activeTheme)) {
            nightTheme.copyFrom(darkBoardThemes[0], true);
        } else {
            nightTheme.parse(activeTheme);
        }

        // move the old background setting into the day theme
        final int OLD_THEME_KEY_DAY = UApp.instance.getPrefInt(-1, "theme_BACK");
        if (OLD_THEME_KEY_DAY != -1) {
            backupBoard.margins[0] = OLD_THEME_KEY_DAY;
            saveTheme(true);
            UApp.instance.removePref("theme_BACK");
        }

        this.nightMode = UApp.instance.getPrefBoolean("NIGHT", false);
        // The active theme is chosen before applyTheme so that the correct palette is applied.
        boardState = nightMode ? nightTheme : backupBoard;

        applyTheme(false);
        cachedTypeface = UApp.instance.getTypeface(this);

        adContainer = (RelativeLayout) findViewById(R.id.game_holder);
        // The board view is created inside game_holder before applyGameState, which needs the
        // view.
        boardView = new BoardAnimator(this, this, adContainer);
        boardView.createView();

        applyGameState();

        this.isActive = UApp.instance.getActiveState();

        rootView = findViewById(R.id.root);
        // the root row that holds game_and_tb (read as gameLayout)
        gameLayout = (LinearLayout) rootView;
        UApp.setupRoot(rootView, true);
        mainLayout = (RelativeLayout) findViewById(R.id.game_and_tb_and_menus);
        gameAndToolbarLayout = (LinearLayout) findViewById(R.id.game_and_tb);
        bottomBar2 = (LinearLayout) findViewById(R.id.expandedHolder);
        swipeLayout = (LinearLayoutSwipe) findViewById(R.id.barsHolder);
        rightSwipeLayout = (LinearLayoutSwipe) findViewById(R.id.collapsedBar);
        footerLayout = (LinearLayout) findViewById(R.id.collapsingAniHolder);

        // The bar holders are kept from taking focus.
        bottomBar2.setFocusable(false);
        swipeLayout.setFocusable(false);

        bottomBar3 = (LinearLayout) findViewById(R.id.progrHolder);
        progressBar = (ProgrBarRRect) findViewById(R.id.progrPuz);
        // A back color of 0 leaves only the tiled bitmap drawn by each bar.
        this.progressBar.backColor = 0;
        this.progressBar.setTileBmp(R.drawable.progr);
        progressBar2 = (ProgrBarRRect) findViewById(R.id.progrArmor);
        this.progressBar2.backColor = 0;
        this.progressBar2.setTileBmp(R.drawable.progr_armor);

        this.dialogLayout = (RelativeLayout) findViewById(R.id.barsRel);

        this.progressText = (TextView) findViewById(R.id.progrBadge);
        this.progressText.setTypeface(cachedTypeface);
        // Width of the widest expected badge text "99%" plus horizontal padding, rounded by adding
        // 0.5 before the int cast; 30.2 + 8 + 8 = 46.2 becomes 46. Setting it as the minimum keeps
        // the badge from resizing as the percentage grows.
        this.labelMinWidth = (int) (this.progressText.getPaint().measureText("99%") + this.progressText.getPaddingLeft() + this.progressText.getPaddingRight() + 0.5f);
        this.progressText.setMinWidth(this.labelMinWidth);


        this.overlay = findViewById(R.id.layerBtnBack);
        this.overlay.setOnClickListener(new GameClickListener(this, 11));


        this.mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        this.bottomToolbar3 = (Toolbar) findViewById(R.id.tbMenu);
        this.bottomToolbar = (Toolbar) findViewById(R.id.tbBlocks);
        this.leftToolbar = (Toolbar) findViewById(R.id.menuDots1);
        this.bottomToolbar2 = (Toolbar) findViewById(R.id.menuDrawTools1);
        this.leftToolbar2 = (Toolbar) findViewById(R.id.menuDots2);
        this.bottomRightToolbar = (Toolbar) findViewById(R.id.menuDrawTools2);
        this.extraToolbar = (Toolbar) findViewById(R.id.menuEdTbZen);
        this.centerToolbar = (Toolbar) findViewById(R.id.menuEdTbTrash);
        this.bottomBar4 = (Toolbar) findViewById(R.id.menuEdTbConfirm);
        this.bottomToolbar4 = (Toolbar) findViewById(R.id.tbInventory);
        this.bottomToolbar5 = (Toolbar) findViewById(R.id.tbInventory2);
        this.customToolbar = (Toolbar) findViewById(R.id.tbQuickbar);

        this.anchorView = findViewById(R.id.miniSBHolder);
        this.titleText = (TextView) findViewById(R.id.miniSBTimeText);
        this.batteryBar = (ProgrBarBattery) findViewById(R.id.miniSBBattery);
        this.batteryText = (TextView) findViewById(R.id.miniSBBatteryText);

        // Per-toolbar limits. Only extraToolbar and centerToolbar accept drops and edits, and
        // centerToolbar also acts as the trash target.
        this.bottomToolbar3.setReversedGravity(true);
        this.bottomToolbar3.setMinCells(1, 1);
        this.bottomToolbar3.setMaxElements(8, 0, false);

        this.bottomToolbar.setMinCells(1, 1);

        this.leftToolbar.setMaxElements(6, 3, false);
        this.leftToolbar.setMinCells(1, 1);
        this.bottomToolbar2.setMinCells(1, 1);

        this.extraToolbar.setMinCells(8, 1);
        this.extraToolbar.setAutoFitItems(true);
        this.extraToolbar.dropEnabled = true;
        this.extraToolbar.editable = true;
        this.extraToolbar.showDropMarker = false;

        this.centerToolbar.setMaxElements(8, 0, false);
        this.centerToolbar.setMinCells(8, 1);
        this.centerToolbar.setAutoFitItems(true);
        this.centerToolbar.dropEnabled = true;
        this.centerToolbar.editable = true;
        this.centerToolbar.showDropMarker = false;
        this.centerToolbar.setTrash(true);

        // The quick bar holds clones, accepts at most 7 dropped items, and starts a drag after
        // 12dp, converted to pixels through density.
        this.customToolbar.setClones(true);
        this.customToolbar.setMaxDropElements(7);
        this.customToolbar.setDragTreshold(12 * this.density);
        if ((this.customToolbar.dragController = this.animator) == null) {
            this.customToolbar.dragActive = false;
        }

        // Each toolbar gets a distinct home id, and customToolbar uses 100.
        this.mainToolbar.setHomeOptions(1, false, false);
        this.bottomToolbar3.setHomeOptions(2, false, false);
        this.bottomToolbar.setHomeOptions(3, true, true);
        this.leftToolbar.setHomeOptions(4, true, true);
        this.bottomToolbar2.setHomeOptions(6, true, true);
        this.extraToolbar.setHomeOptions(8, true, false);
        this.centerToolbar.setHomeOptions(9, false, false);
        this.customToolbar.setHomeOptions(100, false, false);

        // Only these eight toolbars are registered; the two inventory bars and the secondary menu
        // bars are configured or held separately.
        registerToolbar(this.mainToolbar);
        registerToolbar(this.bottomToolbar3);
        registerToolbar(this.bottomToolbar);
        registerToolbar(this.leftToolbar);
        registerToolbar(this.bottomToolbar2);
        registerToolbar(this.extraToolbar);
        registerToolbar(this.centerToolbar);
        registerToolbar(this.customToolbar);

        final boolean bigScreen = UApp.instance.getScreenWidthDp() >= 360;

        this.selectedRow = bigScreen ? 15 : 12;
        this.itemPadding = bigScreen ? 14 : 11;

        // Converts the icon size to dp, adds selectedRow dp, and converts back to pixels; a 48px
        // icon at density 2 gives (24 + 15) × 2 = 78px.
        final int itmMaxSize = (int) ((getResources().getDimension(R.dimen.tb_ico_sz) / this.density + this.selectedRow) * this.density);

        this.bottomToolbar4.setItemHeight(itmMaxSize);
        this.bottomToolbar4.setMaxElements(8, 0, true);
        this.bottomToolbar4.setMinCells(1, 1);

        this.bottomToolbar5.setItemHeight(itmMaxSize);
        this.bottomToolbar5.setMaxElements(8, 0, true);
        this.bottomToolbar5.setMinCells(1, 1);

        // create the views of all items usable in this mode: scope 3 always, 2 only in the editor, 1 only in play
        final TreeMap map = this.clueMap;
        // Scope 3 items are created in every mode, scope 2 only in the editor, and scope 1 only in
        // play; every other item gets no view and cannot be found by id later.
        for (int i1 = 0; i1 < toolbarGroups.length; i1++) {
            final PairList group = toolbarGroups[i1];
            final ItemRules[] items = (ItemRules[]) group.items;
            for (int j = 0; j < items.length; j++) {
                final ItemRules thekey = items[j];

                if (!(thekey.scope == 3 || (this.editMode && thekey.scope == 2) || (!this.editMode && thekey.scope == 1))) {
                    continue;
                }

                final View to = createViewForDesc(thekey, true);
                final int uniqueKey = thekey.id;
                // A zero or repeated id reports an error and ends onCreate at once, leaving the
                // rest of the screen unconfigured.
                if (uniqueKey == 0 || map.get(uniqueKey) != null) {
                    Check.error("non unique toolbar item id: " + uniqueKey);
                    return;
                }
                map.put(uniqueKey, to);
                this.cache.put(to, uniqueKey);
            }
        }

        // Tutorials always use the default layout; otherwise the saved custom toolbar is tried
        // first, and rebuildToolbars runs only if restoring fails.
        final boolean customSet;
        if (this.isReadOnly) {
            customSet = false;
        } else {
            customSet = restoreCustomToolbar();
        }
        if (!customSet) {
            rebuildToolbars(false);
        }

        // Items are fetched by the ids registered in clueMap. Ids that exist only in play, such as
        // 110 and 115, are fetched only outside the editor.
        menuItem = findToolbarItem(105);
        if (!this.editMode) {
            checkItem2 = findToolbarItem(110);
            undoItem = findToolbarItem(115);
        }
        checkItem6 = findToolbarItem(120);
        clearItem5 = findToolbarItem(130);
        hintItem = findToolbarItem(145);
        redoItem = findToolbarItem(150);

        anchorItem = findToolbarItem(170);

        closeItem = findToolbarItem(205);
        clearItem = findToolbarItem(207);

        fillItem = findToolbarItem(305);
        hintItem2 = findToolbarItem(310);
        if (!this.editMode) {
            checkItem4 = findToolbarItem(405);
            hintItem3 = findToolbarItem(410);
            eraserItem = findToolbarItem(415);
            settingsItem = findToolbarItem(420);
            shareItem = findToolbarItem(425);
            aboutItem = findToolbarItem(430);
            clearItem2 = findToolbarItem(435);
            checkItem3 = findToolbarItem(440);
            checkItem5 = findToolbarItem(445);
            this.bottomToolbarA = findToolbarItem(450);
            this.colorItemFour = findToolbarItem(455);
            this.colorItemThree = findToolbarItem(460);
            this.cursorToolItem = findToolbarItem(230);

            // manually created buttons
            // item 4 of the inventory items (the hint item)
            this.extraHintItem = this.clearItem3 = createItemView(itemIcon((Item2) BoardState.itemsById.get(4)), false);
            this.clearItem3.setOnClickListener(new GameClickListener(this, 16));
            this.clearItem3.setUserInd(4);
            this.clearItem3.setOnLongClickListener(this.hintTask);

            (this.pinToggleItem = new ToolbarItem(this)).setHalfTransparent(true);
            this.pinToggleItem.setOnClickListener(new GameClickListener(this, 20));

            (this.clearItem4 = new ToolbarItem(this)).setImageResource(R.drawable.itg_heavy);
            this.clearItem4.setOnClickListener(new GameClickListener(this, 21));

            (this.colorItem = new ToolbarItem(this)).setImageResource(R.drawable.itg_armor);
            this.colorItem.setOnClickListener(new GameClickListener(this, 25));

            (this.listItem = new ToolbarItem(this)).setImageResource(R.drawable.itg_food);
            this.listItem.setOnClickListener(new GameClickListener(this, 27));

            (this.optionsItem = new ToolbarItem(this)).setImageResource(R.drawable.ic_delete_blk);
            this.optionsItem.setHalfTransparent(true);
            this.optionsItem.setOnClickListener(new GameClickListener(this, 29));

            // These three items come from the layout itself, not from clueMap.
            this.pencilItem = (ToolbarItem) findViewById(R.id.itmConv2Block);
            this.checkItem7 = (ToolbarItem) findViewById(R.id.itmConv2Cross);
            this.fillItem2 = (ToolbarItem) findViewById(R.id.itmConv2Empty);
            this.menuToolItem = findToolbarItem(825);
            this.menuToolItem2 = findToolbarItem(835);
            this.cursorToolItem2 = findToolbarItem(232);
        }

        // Set when the tutorial has flag bit 0x01.
        if (this.busy3) {
            final ToolbarItem menu = findToolbarItem(245);
            menu.setEnabled(false);
        }

        this.fontItem = findToolbarItem(805);
        this.eraseItem = findToolbarItem(810);
        this.bonusItem = findToolbarItem(815);

        this.adButton = findToolbarItem(830);

        // Index 7 is assigned before index 5, and slot 6 is assigned only in the editor.
        this.toolbarItems[0] = findToolbarItem(135);
        this.toolbarItems[1] = findToolbarItem(605);
        this.toolbarItems[2] = findToolbarItem(610);
        this.toolbarItems[3] = findToolbarItem(615);
        this.toolbarItems[4] = findToolbarItem(620);
        this.toolbarItems[7] = findToolbarItem(625);
        this.toolbarItems[5] = findToolbarItem(630);
        if (this.editMode) {
            this.toolbarItems[6] = findToolbarItem(635);
        }

        // Captures each slot's bitmap id now, while the items still show their initial icons.
        for (int armorIdx = 0; armorIdx < 8; armorIdx++) {
            this.cellBuffer[armorIdx] = this.toolbarItems[armorIdx] == null ? 0 : this.toolbarItems[armorIdx].getBitmapId();
        }

        this.menuItem2 = (ToolbarItem) findViewById(R.id.itmPreserve);

        // In play, the cursor item shows two text bars: a left-aligned hint count, and a
        // right-aligned count in the red hint color with a different size.
        if (this.editMode) {
            fillItem.setImageResource(R.drawable.ic_set_auto_ed);
        } else {
            cursorToolItem.setBarTypeface(cachedTypeface, 0);
            cursorToolItem.setBarTextSize(0, getResources().getDimension(R.dimen.text_hint_count_sz));
            cursorToolItem.setBarTextAlign(0, Paint.Align.LEFT);

            cursorToolItem.setBarTypeface(cachedTypeface, 1);
            cursorToolItem.setBarTextSize(1, getResources().getDimension(R.dimen.text_hint_count2_sz));
            cursorToolItem.setBarTextAlign(1, Paint.Align.RIGHT);
            cursorToolItem.setBarColor(1, getResources().getColor(R.color.extra_hint_red_text), false);
        }

        // draw modes and tools: fixed for tutorials, otherwise the last used ones
        if (this.isReadOnly) {
            int value = 2;
            this.defaultMode = value;
            this.currentMode2 = value;
            this.cursorY2 = 4;
            this.gridPadding = value;
            this.lastNormalTool = value;
            this.bottomSlotIndex = value;
            this.colOffset = value;

        } else {

            // Preferences store indices into MathUtil2.values(18), and the table entry becomes the
            // mode. The default index is 0 in the editor and 1 in play, and "mode_draw_sm"
            // defaults to index 3.
            int lastUsedValue = this.editMode ? 0 : 1;
            this.currentMode2 = MathUtil2.values(18)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "mode_draw_ed" : "mode_draw")];

            this.defaultMode = MathUtil2.values(18)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "MODE_DRAW_LASTFILL_ED" : "MODE_DRAW_LASTFILL")];

            lastUsedValue = 3;
            this.cursorY2 = MathUtil2.values(18)[UApp.instance.getPrefInt(lastUsedValue, "mode_draw_sm")];
            // Modes 6 and 7 are not restored as the current or default fill mode; both fall back
            // to 1.
            if (this.currentMode2 == 6 || this.currentMode2 == 7) {
                this.currentMode2 = 1;
            }
            if (this.defaultMode == 6 || this.defaultMode == 7) {
                this.defaultMode = 1;
            }


            // Tool preferences are indices into MathUtil2.values(9), with default index 2 in the
            // editor and 1 in play.
            lastUsedValue = editMode ? 2 : 1;
            this.colOffset = MathUtil2.values(9)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_ED" : "DRAW_TOOL")];

            this.bottomSlotIndex = MathUtil2.values(9)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM")];

            // The default here is the index of bottomSlotIndex, so with no stored value
            // lastNormalTool matches the small-slot tool.
            this.lastNormalTool = MathUtil2.values(9)[UApp.instance.getPrefInt(MathUtil2.indexOfSlot(this.bottomSlotIndex), this.editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM")];

            this.gridPadding = MathUtil2.values(9)[UApp.instance.getPrefInt(lastUsedValue, this.editMode ? "DRAW_TOOL_LASTDRAW_ED" : "DRAW_TOOL_LASTDRAW")];

            // Tool 1 is never kept as the last normal tool; it is replaced by 2.
            if (this.lastNormalTool == 1) {
                this.lastNormalTool = 2;
            }
        }

        // -1 marks a quick bar position that was never stored.
        this.floatingX = UApp.instance.getPrefInt(-1, "QUICKBAR_X");
        this.cellIndex = UApp.instance.getPrefInt(-1, "QUICKBAR_Y");
        for (int i1 = 0; i1 < this.colorsLists.length; i1++) {
            this.colorsLists[i1] = new ArrayList();
        }

        // Runs after modes and tools are set, so settings read here see the restored values.
        readSettings();

        boolean loaded;
        boolean needsReset;
        // The editor, multi puzzles and tutorials never load saved progress, and only normal play
        // with a failed load sets needsReset.
        if (this.editMode) {
            resetBoardState(false);
            boardView.isEditing = true;
            loaded = false;
            needsReset = false;
        } else if (this.gameState.isMulti()) {
            for (CardState bp : this.gameState2.cells) {
                // A first state of 0 is applied as -1; any other first state is applied as it is.
                bp.setState((byte) (bp.firstState == 0 ? -1 : bp.firstState), false, false);
            }

            this.animating = true;
            this.gameLoaded = true;
            resetPuzzle();
            boardView.isEditing = true;
            findViewById(R.id.frame_open_complete).setVisibility(View.VISIBLE);
            loaded = false;
            needsReset = false;

        } else if (!this.isReadOnly) {

            // the saved instance state is used only if it belongs to this puzzle
            boolean isSameState = restored && !MathUtil.isNullOrEmpty(savedInstanceState.getString("com.mimeno.jcross.saveinst_vpath")) &&
                    MathUtil.equalsOrBothEmpty(savedInstanceState.getString("com.mimeno.jcross.saveinst_vpath"), mapId);

            byte[] directData = null;
            if (isSameState) {
                directData = savedInstanceState.getByteArray("com.mimeno.jcross.saveinst_blob");

                // A non-standard puzzle restored from the blob gets type bits 1 before loading.
                if (directData != null && !this.gameState.isStandard()) {
                    this.gameState.setTypeBits(1);
                }
            }

            // A failed load leaves a reset board with needsReset set, which later triggers
            // suggestFillTrivial.
            loaded = loadGame(directData);
            if (loaded) {
                resetPuzzle();
                needsReset = false;
            } else {
                resetBoardState(true);
                boardView.isEditing = true;
                needsReset = true;
            }
        } else {
            resetBoardState(false);
            boardView.isEditing = true;
            loaded = false;
            needsReset = false;
        }

        // For library and new blank puzzles, both counters start at historyIndex after loading.
        // For boards taken from the editor blob or a bitmap they are -1.
        this.carries = !isExternal && !imported ? this.historyIndex : -1;
        this.allowFinish = this.isHintMode();
        this.filledList = !isExternal && !imported ? this.historyIndex : -1;

        // 2 means hints are unavailable or the puzzle is not playable; otherwise 1 marks an
        // already solved board and 0 an unsolved one.
        if (!isHintAllowed()) {
            colorMode2 = 2;
        } else if (!Game2.isPlayableGame(this.gameState, true)) {
            colorMode2 = 2;
        } else {
            colorMode2 = isSolved(false) ? 1 : 0;
        }

        // Only bitmap imports open this dialog at start.
        if (imported) {
            updateHintDialog(true);
        }

        this.puzzleId = "pref0x1991aa99";
        this.puzzleName2 = "pref0x249b933a";

        // keep the locked header cell sizes within their limits
        for (int i1 = 0; i1 < 2; i1++) {
            final CellSlot lockBar = this.colorLayers[i1];

            lockBar.cellSize = Float.isNaN(lockBar.cellSize) ? this.zoomLevel2 : MathUtil2.clampFloat(lockBar.cellSize, this.zoomLevel2, dragDistance);

            final int vecCount = this.gameState2.clueSets[i1].count;
            if (vecCount > 0) {
                final float minimal = dragStartX / vecCount;
                if (lockBar.cellSize < minimal) {
                    lockBar.cellSize = minimal;
                }
            }

            // A zero total is derived from cell size times count: 15 × 20 gives 300.
            if (lockBar.totalSize == 0) {
                lockBar.totalSize = lockBar.cellSize * vecCount;
            }
        }

        // The argument is true whenever no saved game was loaded.
        setupColorBar(!loaded);

        // The listener is cleared outside extra mode, so item 120 has no long-click action there.
        if (this.gameState2.colored) {
            checkItem6.setOnLongClickListener(new ToolbarLongClickListener(this, 4));
        } else {
            checkItem6.setOnLongClickListener(null);
        }

        updateEraseIcon();

        if (this.gameState2.colored) {
            updateDoneMarks(true);
        }

        if (this.editMode) {
            setupBackBar();
        }

        // Runs after the locked header sizes are final, because the scale depends on them.
        this.boardView.updateScale();

        updateToolbarState2();
        refreshToolbarSelection(false);
        updateToolbarSelection();

        final int defaultCursorIcon = this.cursorModeOn ? R.drawable.ic_cursor_on : R.drawable.ic_cursor;

        this.closeItem.setImageResource(defaultCursorIcon);
        setupListeners();

        // Tutorials start their step unless the puzzle is multi. In normal play the rules are
        // shown once, tracked by "guide_shown", and a later start marks isCompleted instead.
        if (!this.editMode) {
            if (this.isReadOnly) {
                if (!this.gameState.isMulti()) {
                    applyTutorialStep(false);
                }
            } else if (!this.gameState.isMulti()) {
                // show the rules the first time only
                if (!UApp.instance.getPrefBoolean("guide_shown", false)) {
                    UApp.instance.setPrefBoolean("guide_shown", true);
                    showGameRules(true);
                } else {
                    this.isCompleted = true;
                }
                showEraserHint();

                if (needsReset) {
                    suggestFillTrivial();
                }
            }
        }

        this.sessionStartMs = System.currentTimeMillis();

        if (!this.editMode && !this.isReadOnly) {
            // The 5s task runs only in normal play, while the 1s task is posted in every mode.
            getHandler().postDelayed(new ListAdapterHolder(8, this, mapId, false), 5000);
        }

        getHandler().postDelayed(new ActionTask(this, 5), 1000);

        if (!this.isReadOnly) {
            // Each milestone at 18, 42, 174, 726 and 2166 hours after the first start is reported
            // with 1, 2, 7, 30 and 90 when elapsed has passed it and LAST_STAT_TIME is still below
            // it. With elapsed 50h and a last stat of 20h, only the 42h check passes, giving
            // saveDayStats(2, …). Several checks can pass together, and a start time of 0 skips
            // them all.
            final long startTime = UApp.instance.getPrefLong("FIRST_START_TIME");
            if (startTime != 0) {
                // report each usage milestone once, when it is passed for the first time
                final long elapsed = System.currentTimeMillis() - startTime;
                final long lastStat = UApp.instance.getPrefLong("LAST_STAT_TIME");

                if (elapsed >= 18L * 60 * 60 * 1000 && lastStat < 18L * 60 * 60 * 1000) {
                    saveDayStats(1, elapsed);
                }

                if (elapsed >= 42L * 60 * 60 * 1000 && lastStat < 42L * 60 * 60 * 1000) {
                    saveDayStats(2, elapsed);
                }

                if (elapsed >= 174L * 60 * 60 * 1000 && lastStat < 174L * 60 * 60 * 1000) {
                    saveDayStats(7, elapsed);
                }

                if (elapsed >= 726L * 60 * 60 * 1000 && lastStat < 726L * 60 * 60 * 1000) {
                    saveDayStats(30, elapsed);
                }

                if (elapsed >= 2166L * 60 * 60 * 1000 && lastStat < 2166L * 60 * 60 * 1000) {
                    saveDayStats(90, elapsed);
                }
            }
        }
    }


    /*
     * Runs the puzzle board screen. The activity holds the board view in gameView, the grid model in
     * gameState2 and the puzzle record in gameState, and connects the lifecycle, keyboard and toolbars
     * to them. onStart reads the preferences again each time and compares them with the previous
     * values, so icons, selection and layout are redone only when a setting changed. onPause, onStop
     * and onSaveInstanceState store positions, autosave and write the grid blob, and onDestroy
     * releases the view, the player and the bitmap. Keyboard shortcuts step historyIndex through
     * undoStack, set draw modes, tools and list items. onResume runs a deferred action and sometimes
     * starts a store review request.
     */

    /**
     * When set, onPause writes floatingX and cellIndex to QUICKBAR_X and QUICKBAR_Y, then clears
     * the flag so each move is saved only once.
     */
    public boolean dismissPending;
    public boolean isBigUi;
    public boolean hasSelection;
    public boolean hideReward;
    public RelativeLayout cellView;
    public RelativeLayout panelLayout;
    public LinearLayout leftColumn;
    /**
     * When set and the puzzle is writable, onPause stores both colorLayers values and clears the
     * flag.
     */
    public boolean lockSavePending;
    public boolean finishing2;
    public boolean hasHint2;
    public Toolbar leftToolbar1;
    public boolean isFlipped;
    public Dialog dialog;
    public boolean isDragging;
    public float lastX;
    public boolean isZooming;
    public int revealFlag;
    public float lastY;
    public boolean isColorSet;
    public ProgrBarBattery batteryView;
    public boolean visible;
    public boolean isIdle;
    public int toolbarPage = 0;
    public boolean soundOn = false;
    /**
     * Released and nulled on pause, on destroy and when sound is turned off, so there is never
     * more than one player open at a time.
     */
    /**
     * Null until a player is created, so any use before then must check for null.
     */
    public MediaPlayer mediaPlayer = null;
    public boolean isAutoSaving = false;
    /**
     * Runs once on the next onResume and is then cleared, so the work is deferred until the
     * activity is in the foreground.
     */
    /**
     * pendingAction is null until set, so a caller must check for null before running it.
     */
    public Runnable pendingAction = null;

    @Override
    public final void onDestroy() {
        // Clears the app-wide activity reference first, so the app does not keep a destroyed
        // screen; onResume sets it again.
        if (UApp.instance.currentActivity == this) UApp.instance.currentActivity = null;
        if (boardView != null) {
            boardView.releaseViews();
            boardView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        synchronized (lock) {
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        UApp.instance.trackEvent("started_puzzle");
        // Marks the activity as finishing before the dialog is dismissed and the superclass is
        // torn down.
        finishing = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a board view every key is consumed, so nothing reaches the superclass.
        if (boardView == null) {
            return true;
        }
        // Volume keys zoom the board
        if (autoCheck3 && !boardView.hasSelection) {
            if (keyCode == 24) {
                // With scale 1.0 the key moves the zoom to about 1.331 over 200 ms; the next
                // branch moves it down to about 0.751.
                animateZoomTo(scale * (float) Math.pow(1.1f, 3), 0, 0, 200, false);
                return true;
            } else if (keyCode == 25) {
                animateZoomTo(scale * (float) Math.pow(1.1f, -3), 0, 0, 200, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (boardView != null) {
            // Menu key toggles the top bar when the board is not idle; when it is idle the event
            // is still consumed by the final return.
            if (keyCode == 82) {
                if (!isIdle) {
                    dismissPopups();
                    setTopBarShown(!eraserHidden, true);
                    return true;
                }
            }
            else if (!autoCheck3 || boardView.hasSelection || keyCode != 24 && keyCode != 25) {
                if (!isIdle) {
                    if (event.isCtrlPressed()) {
                        // Ctrl+Y or Ctrl+Shift+Z is redo: historyIndex moves forward and the
                        // stored state is applied. At the last entry the key is consumed without
                        // any change.
                        if (keyCode == 53 || keyCode == 54 && event.isShiftPressed()) {
                            if (historyIndex >= undoStack.size() - 1) {
                                return true;
                            }
                            historyIndex++;
                            restoreFromHistory();
                            return true;
                        }
                        // Plain Ctrl+Z is undo. At index 0 nothing changes, so undo never goes
                        // below the first stored state.
                        if (keyCode == 54) {
                            if (historyIndex <= 0) {
                                return true;
                            }
                            historyIndex--;
                            restoreFromHistory();
                            return true;
                        }
                    }
                    else if (event.isShiftPressed()) {
                        // Shift combinations set extended draw modes 9 to 14 and save them, then
                        // fall through to the superclass instead of returning true.
                        if (keyCode == 29) {
                            currentMode2 = 12;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 30) {
                            currentMode2 = 13;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 31) {
                            currentMode2 = 14;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 8) {
                            currentMode2 = 9;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 76) {
                            currentMode2 = 10;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 53) {
                            currentMode2 = 11;
                            saveDrawMode(false, true, true, false);
                        }
                    } else {
                        if (keyCode == 45) {
                            // Restores the default mode. The second argument passed to
                            // saveDrawMode here is false, unlike the fixed-mode shortcuts.
                            currentMode2 = defaultMode;
                            saveDrawMode(false, false, true, false);
                            return true;
                        }
                        if (keyCode == 51 || keyCode == 52) {
                            currentMode2 = 3;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 33) {
                            currentMode2 = 5;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 29) {
                            currentMode2 = cursorY2;
                            saveDrawMode(false, false, true, false);
                            return true;
                        }
                        if (keyCode == 32 || keyCode == 56) {
                            currentMode2 = 4;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 47 || keyCode == 76) {
                            currentMode2 = 8;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 50) {
                            currentMode2 = 15;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 30) {
                            // Selects the tool stored in gridPadding, not a fixed tool number.
                            setDrawTool(gridPadding);
                            return true;
                        }
                        if (keyCode == 42 || keyCode == 41) {
                            setDrawTool(1);
                            return true;
                        }
                        if (keyCode == 34) {
                            setDrawTool(5);
                            return true;
                        }
                        if (keyCode == 46) {
                            setDrawTool(6);
                            return true;
                        }
                        if (keyCode == 53) {
                            setDrawTool(8);
                            return true;
                        }
                        // Digit keys pick list items only while the grid has the keypad enabled.
                        // Digit 0 (key code 7) selects item 9 and digits 1 to 9 (codes 8 to 16)
                        // select items 0 to 8; minus and equals select 10 and 11.
                        if (gameState2.colored) {
                            if (keyCode == 69) {
                                selectListItem(10);
                                return true;
                            }
                            if (keyCode == 70) {
                                selectListItem(11);
                                return true;
                            }
                            switch (keyCode) {
                                case 7:
                                    selectListItem(9);
                                    return true;
                                case 8:
                                    selectListItem(0);
                                    return true;
                                case 9:
                                    selectListItem(1);
                                    return true;
                                case 10:
                                    selectListItem(2);
                                    return true;
                                case 11:
                                    selectListItem(3);
                                    return true;
                                case 12:
                                    selectListItem(4);
                                    return true;
                                case 13:
                                    selectListItem(5);
                                    return true;
                                case 14:
                                    selectListItem(6);
                                    return true;
                                case 15:
                                    selectListItem(7);
                                    return true;
                                case 16:
                                    selectListItem(8);
                                    return true;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return super.onKeyUp(keyCode, event);
            }
        }
        return true;
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Window size changes in multi-window mode, so the status bar, layout and layer type of
        // the board are recomputed.
        updateStatusBar(false);
        refreshLayout();
        boardView.updateLayerType();
    }

    @Override
    public final void onPause() {
        if (lockSavePending && !isReadOnly) {
            // prefsDirty is set before the puts and commit follows them, so both lock header
            // values are written together.
            UApp.instance.prefsDirty = true;
            UApp.instance.putFloatPref("lockhdr_cell_x", colorLayers[1].cellSize);
            UApp.instance.putFloatPref("lockhdr_cell_y", colorLayers[0].cellSize);
            UApp.instance.commit();
            lockSavePending = false;
        }

        if (dismissPending && !isReadOnly) {
            UApp.instance.setInt(floatingX, "QUICKBAR_X");
            UApp.instance.setInt(cellIndex, "QUICKBAR_Y");
            dismissPending = false;
        }
        // The overlay is paused together with the activity, and onResume resumes it in the same
        // way.
        if (boardView != null) {
            boardView.overlay.onPause();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (boardView != null) {
            boardView.overlay.onResume();
        }
        UApp.instance.currentActivity = this;
        // Runs the deferred action once after the superclass resume and the activity reference are
        // in place.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        if (isAutoSaving) {
            if (boardView != null) {
                // Posted with a 200 ms delay after layout instead of run at once. The flag is
                // cleared even when there is no board view.
                mainLayout.postDelayed(new ActionTask(this, 3), 200);
            }
            isAutoSaving = false;
        }
        // One-shot flag. Every resume after a completion adds one to vote_state; a value of -1
        // stops the counting for good.
        if (isCompleted) {
            isCompleted = false;
            int v = UApp.instance.getInt(0, "vote_state");
            if (v >= 0) {
                int newValue = v + 1;
                UApp.instance.setInt(newValue, "vote_state");
                // Ask for a store review at most a few times, at least a day after the first start
                if (newValue > 35 && Achievements.solvedTotal >= 20 && UApp.hasElapsed(UApp.instance.getLong("FIRST_START_TIME"), 24 * 60 * 60 * 1000)) {
                    long future = UApp.instance.getLong("vote_time");
                    if (System.currentTimeMillis() >= future) {
                        int voteCount = UApp.instance.getInt(0, "VOTE_GP_COUNT") + 1;
                        // After three prompts, a fourth due prompt sets vote_state to -1 instead,
                        // so the v >= 0 test blocks all later prompts.
                        if (voteCount > 3) {
                            UApp.instance.setInt(-1, "vote_state");
                            return;
                        }
                        UApp.instance.prefsDirty = true;
                        UApp.instance.setInt(0, "vote_state");
                        // The next prompt can come no sooner than two days from now, and
                        // vote_state starts again from 0, so 36 more completions are needed as
                        // well.
                        future = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000;

                        UApp.instance.putLong("vote_time", future);
                        UApp.instance.setInt(voteCount, "VOTE_GP_COUNT");
                        UApp.instance.commit();

                        UApp.instance.logEvent("gp_review_start");
                        try {
                            Context ctx = getApplicationContext();
                            if (ctx == null) {
                                ctx = this;
                            }

                            // Builds the Play review manager on the application context, or on the
                            // activity if that is null. Any failure while requesting the review
                            // flow is only logged.
                            ReviewManager reviewManager = ReviewManagerFactory.create(ctx);
                            reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewFlowListener(this, reviewManager));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // In edit mode the encoded grid is saved with the file name, flag bits and both names, so
        // the editor can rebuild the puzzle.
        if (editMode) {
            bundle.putByteArray("com.mimeno.jcross.saveinst_blob", gameState2.encode(true));
            bundle.putString("com.mimeno.jcross.saveinst_ed_fname", gameState.getBaseName());
            bundle.putInt("com.mimeno.jcross.saveinst_ed_bits", gameState.flags);
            bundle.putString("com.mimeno.jcross.saveinst_ed_name_eng", gameState.altName);
            bundle.putString("com.mimeno.jcross.saveinst_ed_name_local", gameState.name);
        }
        else if (!isReadOnly && gameState.isStandard()) {
            String path = gameState.getOwnerName();
            byte[] blob = serializeState();
            if (blob != null) {
                bundle.putString("com.mimeno.jcross.saveinst_vpath", path);
                bundle.putByteArray("com.mimeno.jcross.saveinst_blob", blob);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        refreshHintTexts();
        isFlipped = DateFormat.is24HourFormat(this);
        loadDisplayMetrics();
        BaseActivity.applyWindowFlags(getWindow());
        // The previous values are taken before the preferences are read, so each later test only
        // acts on a changed setting.
        boolean prevErrorShown = isErrorShown;
        isErrorShown = !isReadOnly && UApp.instance.getBoolean("prefer_dots", false);
        boardView.updateLayerType();
        boolean prevCrossOut = crossOutCompleteLine;
        boolean prevAutoCheck = autoCheck5;
        boolean prevCursorMode = cursorModeOn;
        readSettings();
        // These previous values are taken after readSettings but before the two getBoolean calls
        // below, so they hold the state before this start.
        boolean prevCompact = compactMode;
        boolean prevAutoFill = autoFill;
        compactMode = UApp.instance.getBoolean("COMPACT_TOOLBAR", false);
        halfSolved = UApp.instance.getBoolean("highlight_intersection", false);
        autoFill = UApp.instance.getBoolean("INTERSECTION_ONLY_NUMBAR", false);
        // The selection is cleared unless busy3 is set, either when highlighting is off or when
        // the number-bar-only option was just turned on.
        if (!busy3 && (!halfSolved || autoFill && !prevAutoFill)) {
            boardView.clearSelection();
        }
        boolean prevSoundOn = soundOn;
        soundOn = UApp.instance.getBoolean("sound_on", true);
        if (soundOn != prevSoundOn) {
            if (!soundOn && mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        final boolean keepOn = UApp.instance.getBoolean("keep_screen_on", false);
        rootView.setKeepScreenOn(keepOn);
        // Icons are swapped only when the dots preference changed. In edit mode the icons are left
        // as they are.
        if (isErrorShown != prevErrorShown && !editMode) {
            fillItem.setImageResource(isErrorShown ? R.drawable.ic_set_auto2 : R.drawable.ic_set_auto);
            checkItem2.setImageResource(isErrorShown ? R.drawable.ic_set_dot : R.drawable.ic_set_cross);
            clearItem2.setImageResource(isErrorShown ? R.drawable.ic_set_mark : R.drawable.ic_set_dot);
            checkItem7.setImageResource2(isErrorShown ? R.drawable.ic_set_dot : R.drawable.ic_set_cross);
            refreshToolbarSelection(false);
        }
        // When auto-check or line crossing was just turned off, cards that are held but whose
        // currentState is 0 are released.
        if ((!autoCheck5 && prevAutoCheck) || (!crossOutCompleteLine && prevCrossOut)) {
            for (CardState card : gameState2.cells) {
                if (card.isHolding) {
                    if (card.currentState == 0) {
                        card.isHolding = false;
                    }
                }
            }
        }
        solveLines(true, true, true, true, false);
        updateStatusBar(true);
        updateHeaderBar(0);
        updateHeaderBar(1);
        if (backBar != null) {
            alignToSide(backBar, hasSelection);
        }
        if (hideMenu == 0 && eraserHidden) {
            setTopBarShown(false, true);
        }
        if (compactMode != prevCompact) {
            applyToolbarSizing();
        }
        if (cursorModeOn != prevCursorMode) {
            updateCursorMode();
        }
        int icon = autoFill3 ? R.drawable.ic_preserve : R.drawable.ic_overwrite;
        menuItem2.setImageResource(icon);
        if (dirty && !alreadyTutored) {
            dirty = false;
            updateStylusButton();
        }
        boardView.updateLayerType();
        applyLayoutMode();
        if (gameMode == 1 || colorLayers[1].pending) {
            showLockbarHints();
        }
        BaseActivity.enableSoundFxReqByPref(rootView);
        startTime = System.currentTimeMillis();
        // On return from preferences outside edit mode, the flag is cleared and the activity
        // finishes instead of completing start-up. historyIndex and the hint mode are copied into
        // filledCount and allowFinish first.
        if (PrefsActivity.active && !editMode) {
            PrefsActivity.active = false;
            finishing = true;
            filledCount = historyIndex;
            allowFinish = isHintMode();
            finish();
        } else {
            updateUndoState();
            // CURSOR_SIZE_MUL is a percentage clamped to 0.5 to 1.4: 100 gives 1.0, 200 gives 1.4
            // and 30 gives 0.5.
            boardView.scaleBase = CommonUtils.clampFloat(UApp.instance.getInt(100, "CURSOR_SIZE_MUL") * 0.01f, 0.5f, 1.4f);
            boardView.computeMetrics();
            final float iconSize = getResources().getDimension(R.dimen.tb_ico_sz);
            final float sizeMul = UApp.instance.getInt(100, "QUICKBAR_SIZE_MUL") * 0.01f;
            // With an icon size of 48 px, density 2 and a multiplier of 100 percent, items are 44
            // px wide and 57 px high (48 × 1.2 = 57.6, truncated).
            customToolbar.setItemWidth((int) ((iconSize - density * 2.0f) * sizeMul));
            customToolbar.setItemHeight((int) (iconSize * 1.2f * sizeMul));
            customToolbar.setMinCells(1,1);
            customToolbar.updateItemSizes();
            if (crossOutNumbers) {
                positionFloatingView();
            }
            setToolbarVisible(isCustomToolbarActive, false);
            clearItem.setImageResource(isCustomToolbarActive ? R.drawable.ic_qbar_on : R.drawable.ic_qbar);
            applyFullscreen();
            finishStart();
            checkRewardHint();
        }
    }

    @Override
    public final void onStop() {
        if (!editMode) {
            // Autosave happens only outside edit mode. The editor state is kept through
            // onSaveInstanceState instead.
            autosaveIfDue(true);
        }
        if (timeReceiver != null) {
            // The receivers are nulled after they are unregistered, so a later stop does not
            // unregister them a second time.
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Fullscreen flags are applied again each time focus returns, because the system may
            // have changed them while focus was away.
            applyFullscreen();
        }
    }

    public final void closeHintDialog() {
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    /**
     * Returns false before layout, when a size is still 0. For example, 1300×1000 counts as wide
     * (1300 > 1200), but 1200×1000 does not.
     */
    public final boolean isWideLayout() {
        if (gameAndToolbarLayout == null) return false;
        int w = gameAndToolbarLayout.getWidth();
        int h = gameAndToolbarLayout.getHeight();
        if (w == 0 || h == 0) return false;
        return w > h * 1.2;
    }

    public final void saveContinuePuzzle() {
        // Stores the owner name and, if present, the puzzle path together, then sets finishing2.
        UApp.instance.prefsDirty = true;
        UApp.instance.putString("CONTINUE_PUZZLE", gameState.getOwnerName());
        if (!CommonUtils.isNullOrEmpty(puzzleName)) {
            UApp.instance.putString("CONTINUE_PUZZLE_PATH", puzzleName);
        }
        UApp.instance.commit();
        finishing2 = true;
    }

    public final void updateToolbarSelection() {
        // Mark the item of the current tool
        for (int i = 0; i < 8; i++) {
            ToolbarItem btn = toolbarItems[i];
            if (btn != null) {
                btn.setSelected(MathUtil2.indexOfSlot(colOffset) == i);
            }
        }
        // Pick the item shown on the combined button, falling back to the first one
        ToolbarItem btnSel = null;
        // If the current tool has an item on bottomToolbar2, bottomSlotIndex follows it. If not,
        // the last remembered slot is kept, and if that is missing too, the first item is used.
        if (bottomSlotIndex != colOffset) {
            btnSel = bottomToolbar2.findItemById(MathUtil2.indexOfSlot(colOffset));
            if (btnSel != null) {
                bottomSlotIndex = colOffset;
            }
        }
        if (btnSel == null) {
            btnSel = bottomToolbar2.findItemById(MathUtil2.indexOfSlot(bottomSlotIndex));
            if (btnSel == null) {
                btnSel = bottomToolbar2.getFirstItem();
                if (btnSel == null) {
                    return;
                }
                // Maps the user index of the fallback item back to a slot value, so
                // bottomSlotIndex matches a button that exists.
                bottomSlotIndex = MathUtil2.slotMap(9)[btnSel.getUserInd()];
            }
        }

        eraseItem.setSelectedItem(btnSel);
        // The combined button shows its remembered item all the time, but it is marked selected
        // only when that item is the current tool.
        eraseItem.setSelected(colOffset == bottomSlotIndex);
    }

    public final void loadPuzzleState(HintResult hr) {
        // The hint data replaces the grid state before scrolling, so the cells in view already
        // show the hinted result.
        HintFinder.loadInto(gameState2, hr.data, true, false, false, null);
        if (hr.points != null && !hr.points.isEmpty()) {
            // The CellBounds flag is the inverse of the vertical orientation. Each point gives one
            // cell span of length 1 on hr.line; with null or empty points there is no scroll.
            final boolean isVer = hr.orientation == 1;
            CellBounds[] cells = new CellBounds[hr.points.size()];
            for (int i = 0; i < hr.points.size(); i++) {
                Util.Point p = (Util.Point) hr.points.get(i);
                cells[i] = new CellBounds(!isVer, p.x, hr.line, p.y, 1);
            }
            boardView.scrollToCells(cells, true, false, false, false);
        }
    }

    public final boolean hasSavedFile() {
        File f = getBackImageFile();
        // False when getBackImageFile returns null, when the path is missing, or when it names a
        // directory.
        return f != null && f.exists() && f.isFile();
    }

    public final void setToolbarItemState(int slotId, boolean visible, boolean enabled) {
        // bottomToolbar4 is searched first and bottomToolbar5 only when it has no match. If
        // neither has the id, nothing changes.
        ToolbarItem btn = bottomToolbar4.findItemById(slotId);
        if (btn == null) {
            btn = bottomToolbar5.findItemById(slotId);
        }
        if (btn != null) {
            // The visible argument sets enabled and the enabled argument sets transparency.
            btn.setEnabled(visible);
            btn.setTransparent(enabled);
        }
    }

    public final boolean clearMarks(boolean includeLocked) {
        boolean changed = false;
        for (int d = 0; d < 2; d++) {
            ClueSet line = gameState2.clueSets[d];
            for (int i = 0; i < line.count; i++) {
                ClueLine cell = line.lines[i];
                // Without includeLocked, only unlocked cells are changed and they end unmarked.
                // With it, locked cells also end marked, so marked always follows locked
                // afterwards.
                if (includeLocked || !cell.locked) {
                    boolean newMarked = cell.locked;
                    if (cell.marked != newMarked) {
                        cell.marked = newMarked;
                        changed = true;
                    }
                }
            }
        }
        // True if any cell in either direction changed, so a caller can skip a redraw when nothing
        // changed.
        return changed;
    }

    public final void hideOpenComplete() {
        // the finished-board flags onCreate sets for a solved puzzle (GA.19's isIdle and isBigUi)
        animating = false;
        gameLoaded = false;
        findViewById(R.id.frame_open_complete).setVisibility(View.GONE);
        applyLayoutMode();
        // The completion frame is hidden and the layout applied before the game is reset; editing
        // on the board is turned on last.
        resetGame();
        setToolbarVisible(isCustomToolbarActive, false);
        boardView.isEditing = true;
    }

    public final boolean hasPendingChanges() {
        // Any positive blinkCount counts as pending changes; zero or a negative value does not.
        return blinkCount > 0;
    }

    public final void layoutLabelAndLine(TextView label, DiagonalLine diagLine, float centerY, int labelWidth, int lineWidth) {
        // Position the text label
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        // The label is centred vertically on centerY by subtracting half its current height, so it
        // must already have been measured.
        labelParams.setMargins(labelWidth, (int) (centerY - label.getHeight() / 2), lineWidth, 0);
        // hasSelection puts the label on the right side of the parent (RelativeLayout rule 11) and
        // removes the left rule (9); without it, the reverse. Setting one rule and removing the
        // other stops both sides from being active at once.
        labelParams.addRule(hasSelection ? 11 : 9, -1);
        labelParams.addRule(hasSelection ? 9 : 11, 0);
        label.setLayoutParams(labelParams);
        // Position the diagonal line element
        final float lineExtra = 2.5f * density;
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) diagLine.getLayoutParams();
        // For example, with density 2, hasSelection set and lineWidth 100, the line is 50 + 5 = 55
        // px wide.
        lineParams.width = (hasSelection ? lineWidth : labelWidth) / 2 + (int) lineExtra;
        lineParams.setMargins(labelWidth / 2, (int) centerY, lineWidth / 2, 0);
        lineParams.addRule(hasSelection ? 11 : 9, -1);
        // Same right-or-left switch as the label, so the line always stays on the label's side.
        lineParams.addRule(!hasSelection ? 11 : 9, 0);
        diagLine.setLayoutParams(lineParams);
    }


    /*
     * Activity that runs the puzzle board screen in both play mode and edit mode: it keeps the grid,
     * the undo history, the hint counters and the colour palette, and keeps the toolbar, dialogs and
     * colour bar in step with them. Each board change reaches pushHistory, which snapshots the grid,
     * trims the redo branch, autosaves and then refreshes the undo buttons, item states and, in edit
     * mode, the background prompt. The palette code (swapColor, sortColorBars, markErrors) shares
     * gameState.colors with the colour filters and palette slots, so a change to one is followed by
     * refreshes of the others. Many methods return early unless editMode, isReadOnly or
     * BoardState.instance.joined allow them.
     */
	public boolean zoomVisible;
	public boolean manualHide;
	public boolean menuVisible;
	public int currentFont;
	/**
	 * History positions that are shifted down by one when pushHistory drops the oldest entry, so
	 * they keep pointing at the same snapshot; -1 is never shifted.
	 */
	public int savedHistoryIndex;
	public int checkedHistoryIndex;
	public CustomDialog extraHintsDialog;
	public boolean toolbarEditing;
	public boolean blockAds;
	public boolean immersiveMode;
	/** The view taken at touch-down; pinch, zoom and scroll move it and updateZoomBounds snaps scrollX/scrollY/scale to it. */
	public float savedScrollX;
	public float savedScrollY;
	public float savedScale;
	public ToolbarItem extraHintItem;
	public int animDurationMs;
	public float swipeDensity;
	public boolean uiHidden;
	public boolean hintsBlocked;
	/**
	 * Background opacity from 0 to 1; setupBackBar maps it onto a 0..10000 seek bar, so 0.5 shows
	 * as 5000.
	 */
	public float backAlpha = 0.5f;
	public long clock = 0L;
	public boolean toolbarHidden = false;
	public boolean customToolbarShown = false;
	public int shownBgColor = 0;
	/**
	 * Palette index behind the background prompt now on screen, or -1 when the shown hint dialog
	 * is not that prompt; lastBgIndex and lastBgColor remember the last one offered so it is not
	 * offered again.
	 */
	public int shownBgIndex = -1;
	public int lastBgIndex = -1;
	public int lastBgColor = 0;
	public int bgHintCount = 0;
	public final ToolbarLongClickListener sideLongClickListener = new ToolbarLongClickListener(this, 0);

	public final void applyTheme(boolean invalidate) {
		// The font is reloaded only when the chosen index changed or no font is loaded yet, so
		// repeated calls are cheap; the overlay is refreshed only on request and once the board
		// view exists.
		if (currentFont != boardState.margins[2] || boldFont == null) {
			currentFont = boardState.margins[2];
			FontEntry fontEntry = UApp.instance.fonts[currentFont];
			boldFont = fontEntry.load(this);
			zoomScale = fontEntry.scale;
			if (invalidate && boardView != null) {
				boardView.overlay.onRefresh();
			}
		}
	}

	@Override
	public final void onResumed() {
		updateUndoState();
	}

	/**
	 * In edit mode on an unfinished coloured grid, offers to make the main colour the background,
	 * or closes a stale offer; in every other case it closes an open background offer and leaves
	 * other hint dialogs alone.
	 */
	public final void updateHintDialog(boolean showHint) {
		if (editMode) {
			Grid gb = gameState2;
			if (gb.colored && !gameState.isCompleted()) {
				int colorIndex = -1;
				boolean dialogWasOpen = false;
				if (hintDialog != null) {
					boolean keepDialog = true;
					// An open dialog that is a background offer is closed when the offered slot's
					// colour was edited or a different colour became the main one; any other open
					// dialog is kept and nothing new is shown.
					if (shownBgIndex != -1) {
						PaletteColorSlot cb = findPalette(shownBgIndex);

						colorIndex = gb.findMainColor();
						if ((cb != null && gb.colors[cb.index] != shownBgColor) || shownBgIndex != colorIndex) {
							hintDialog.dismiss();
							keepDialog = false;
						}
						dialogWasOpen = true;
					}
					if (keepDialog) {
						return;
					}
				}
				// Even after closing a stale offer, a new one is made only when the caller asks
				// and fewer than three have been counted.
				if (!showHint || bgHintCount >= 3) {
					return;
				}
				if (colorIndex == -1) {
					colorIndex = gb.findMainColor();
				}
				// Index 0 is the background entry, so when the main colour already sits there
				// there is nothing to offer.
				if (colorIndex == 0) {
					return;
				}
				int newColor = gb.colors[colorIndex];
				// A colour offered before, matched by index or by value, is not offered again
				// unless an open offer was just closed because it went stale; this stops the
				// prompt from coming back after the user dismisses it.
				if (!dialogWasOpen && (colorIndex == lastBgIndex || newColor == lastBgColor)) {
					return;
				}
				String title = UApp.formatText(getString(R.string.make_background), false);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_erase_white_opaque);
				// The drawable is mutated before tinting so the multiply filter does not change
				// the shared resource used elsewhere.
				drawable.mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(gb.colors[colorIndex], PorterDuff.Mode.MULTIPLY));
				shownBgIndex = colorIndex;
				lastBgIndex = colorIndex;
				shownBgColor = newColor;
				lastBgColor = newColor;
				BottomDialog dlg = new BottomDialog(mainLayout, title);
				dlg.icon = drawable;
				hintDialog = dlg;
				dlg.addButtonFromResource(R.string.Cancel, new GameClickListener(this, 6));
				hintDialog.addButtonFromResource(R.string.Ok, new GameClickListener(this, 7));
				showHintDialog(new HintDismissListener(this, 2));
				return;
			}
		}
		BottomDialog dlg = hintDialog;
		if (dlg != null && shownBgIndex != -1) {
			dlg.dismiss();
		}
	}

	/**
	 * Hints need play mode, a writable board, enabled items and a puzzle that is not a
	 * UserResourceEntry.
	 */
	public final boolean isHintAllowed() {
		return !editMode && !isReadOnly && BoardState.instance.joined && !(gameState instanceof UserResourceEntry);
	}

	/**
	 * Sets the lamp icon and its two count labels from hintCount and the EXTRA_HINTS counter. For
	 * example, hintCount 5 with 2 extra shows "5" and "2" with the cut2 icon; hintCount 0 with 3
	 * extra shows "3" in red; hintCount 0 with no extra shows the add-extra icon and no number.
	 */
	public final void updateHintButtons() {
		if (boardView != null && !editMode) {
			boolean extraHints = canShowHint();
			int countBonus = 0;
			if (extraHints) {
				countBonus = UApp.instance.getCounter("EXTRA_HINTS").get();
			}
			String hintCountText = null;
			boolean allowExtra = true;
			int iconRes = R.drawable.ic_lamp_cut;
			String countText;
			int countColor;
			boolean buyExtra = false;
			boolean allowMain;
			// With no regular hints left the button stays enabled, so a tap can either spend an
			// extra hint or lead to getting more.
			if (extraHints && hintCount == 0) {
				if (countBonus > 0) {
					countText = String.valueOf(countBonus);
					countColor = getResources().getColor(R.color.extra_hint_red_text);
				} else {
					iconRes = R.drawable.ic_lamp_add_extra;
					countText = null;
					countColor = 0;
					buyExtra = true;
				}
				allowMain = true;
			} else {
				countText = String.valueOf(hintCount);
				countColor = getResources().getColor(R.color.gamebar_text);
				allowMain = hintCount > 0;
				if (extraHints && countBonus > 0) {
					hintCountText = String.valueOf(countBonus);
					iconRes = R.drawable.ic_lamp_cut2;
				}
			}
			if (hintsBlocked) {
				allowMain = false;
			}
			cursorToolItem.setImageResource(iconRes);
			cursorToolItem.setBarText(0, countText);
			if (countText != null) {
				cursorToolItem.setBarColor(0, countColor, false);
				float scale = 1.0f;
				// Counts of three or more digits are narrowed, more so in vertical layout, so they
				// fit the label.
				if (countText.length() > 2) {
					scale = verticalLayout ? 0.8f : 0.85f;
				}
				cursorToolItem.bars[0].getPaint().setTextScaleX(scale);
				cursorToolItem.invalidate();
			}
			cursorToolItem.setBarText(1, hintCountText);
			if (hintCountText != null) {
				float scale = 1.0f;
				if (hintCountText.length() > 2) {
					scale = verticalLayout ? 0.8f : 0.85f;
				}
				cursorToolItem.bars[1].getPaint().setTextScaleX(scale);
				cursorToolItem.invalidate();
			}
			cursorToolItem.setEnabled(allowMain);
			menuToolItem.setEnabled(!hintsBlocked && (hintCount > 0 || countBonus > 0));
			if (extraHintItem != null) {
				int id = 111;
				int count = 0;
				// The extra-hint slot shows item 111 only while regular hints are used up, the
				// board can be edited and the inventory holds some; otherwise it falls back to
				// item 4. The icon is reset only when the id changes.
				if (hintCount == 0 && canEditBoard()) {
					count = BoardState.instance.inventory.getCount(111);
				}
				if (count <= 0) {
					id = 4;
				}
				if (id != extraHintItem.getUserInd()) {
					Item2 item = (Item2) BoardState.activeItemsById.get(id);
					extraHintItem.setImageResource(item.getIcon());
					extraHintItem.setUserInd(id);
				}
				if (count > 0) {
					countText = String.valueOf(count);
					countColor = getResources().getColor(R.color.gamebar_text);
					buyExtra = false;
				} else {
					allowExtra = allowMain;
				}
				// When nothing is left anywhere, the extra slot shows a red "+" instead of a
				// number.
				if (buyExtra) {
					countColor = getResources().getColor(R.color.extra_hint_red_text);
					countText = "+";
				}
				extraHintItem.setBarText(0, countText);
				extraHintItem.setBarColor(0, countColor, false);
				extraHintItem.setEnabled(allowExtra);
				if (count > 0) {
					updateToolbarItem(extraHintItem, id);
				} else {
					extraHintItem.setBarValue(0, 0, 0);
				}
			}
		}
	}

	@Override
	public final void handleBack() {
		if (toolbarEditing) {
			finishToolbarEdit();
		} else if (blockToolbarExpanded || busy || drawToolbarExpanded) {
			hideOverlays(true);
		} else if (editMode) {
			if (isPuzzleComplete()) {
				exitPuzzle(false);
			} else {
				CustomDialog dlg = new CustomDialog(this);
				dlg.setTitleRes(R.string.ask_save_puzzle);
				dlg.addButtonRes(R.string.Cancel, null);
				dlg.addButtonRes(R.string.No, new GameClickListener(this, 22));
				dlg.addButtonRes(R.string.Yes, new GameClickListener(this, 23));
				dlg.show(true);
			}
		} else if (UApp.instance.getBool("confirm_exit", false) && !isPuzzleComplete()) {
			CustomDialog dlg = new CustomDialog(this);
			dlg.setTitleRes(R.string.ask_quit_game);
			dlg.addButtonRes(R.string.Cancel, null);
			dlg.addButtonRes(R.string.Ok, new GameClickListener(this, 24));
			dlg.show(true);
		} else {
			exitPuzzle(true);
		}
	}

	/**
	 * Flags each palette button whose colour cannot be told apart from some other palette entry,
	 * judged by PuzzleColors.isDistinctColor; a button with no clash has its error flag cleared.
	 */
	public final void markErrors() {
		int i;
		int j;
		if (editMode) {
			Grid gb = gameState2;
			if (gb.colored) {
				ArrayList wList = candidateList;

				for (i = 0, j = wList.size(); i < j ; i++) {
					PaletteColorSlot cb = (PaletteColorSlot) wList.get(i);
					boolean hasError = false;

					for (int k = 0; k < gb.colors.length; k++) {
						if (k == cb.index)
							continue;
						else if (PuzzleColors.isDistinctColor(gb.colors[cb.index], gb.colors[k]))
							continue;
						hasError = true;
						break;
					}
					cb.button.setError(hasError);
				}
			}
		}
	}

	/**
	 * Returns false straight away while in hint mode if guesses are to be ignored. Otherwise each
	 * cell must be in state -1, or be holding with state 0 or a valid state; the first other cell
	 * ends the scan with false.
	 */
	public final boolean isSolved(boolean ignoreGuesses) {
		if (!ignoreGuesses || !isHintMode()) {
			Grid gb = gameState2;
			for (CardState cell : gb.cells) {
				byte state = cell.currentState;
				if (state == -1)
					continue;
				else if (cell.isHolding && (state == 0 || cell.isValidState()))
					continue;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Records the grid as a new undo entry unless it matches the entry at historyIndex byte for
	 * byte, so repeated calls with no change add nothing.
	 */
	public final void pushHistory(boolean replaceLast, boolean state) {
		Answers a = new Answers();
		a.data = gameState2.saveState(editMode);

		if (!undoStack.isEmpty()) {
			Answers b = (Answers) undoStack.get(historyIndex);

			boolean same = a.data.length == b.data.length;
			if (same) {
				for (int k = 0; k < a.data.length; k++) {
					if (a.data[k] != b.data[k]) {
						same = false;
						break;
					}
				}
			}
			if (same) {
				return;
			}
			// A new state after some undos drops the redo entries above the current one.
			if (historyIndex + 1 < undoStack.size())
				undoStack.setSize(historyIndex + 1);
		}
		// Either the top entry is replaced, or the oldest one is dropped once the stack is over
		// 300; the stack then tops out at 301 entries (301 → drop to 300 → add to 301).
		if (replaceLast) {
			if (!undoStack.isEmpty())
				undoStack.pop();
		} else if (undoStack.size() > 300) {
			undoStack.remove(0);
			if (savedHistoryIndex > -1)
				savedHistoryIndex--;
			if (checkedHistoryIndex > -1)
				checkedHistoryIndex--;
		}
		undoStack.add(a);
		historyIndex = undoStack.size() - 1;
		// Saves at most about once a minute from here, counted from lastSaveTime.
		if (System.currentTimeMillis() >= lastSaveTime + 60000L) {
			saveGame(false, true, false);
		}
		// The first snapshot (index 0) does not save a continue state; later ones do in normal,
		// unlocked play.
		if (historyIndex > 0
			&& !editMode && !isReadOnly && !inputLocked)
				saveContinuePuzzle();
		updateUndoRedoEnabled();
		if (state)
			updateItemStates();
		if (editMode)
			updateHintDialog(true);
	}

	public final void applyFullscreen() {
		boolean v = immersiveMode;

		// API 35 and above hide or show the navigation bars through WindowInsetsController; older
		// versions use the decor view's system UI flags.
		if (Build.VERSION.SDK_INT >= 35) {
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				if (v) {
					insetsController.hide(WindowInsets.Type.navigationBars());
					insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				} else {
					insetsController.show(WindowInsets.Type.navigationBars());
				}
			}
		} else {
			// 5894: layout stable/fullscreen/hide-navigation, hide navigation, fullscreen, immersive sticky
			int targetVisibility = v ? 5894 : 0;
			getWindow().getDecorView().setSystemUiVisibility(targetVisibility);
		}
	}

	@Override
	public final void onKeysChanged(ArrayList list) {
		// A change to either hint key stamps the time, refreshes the hint buttons and closes the
		// extra-hints dialog if it is showing, since its offer is now outdated.
		if (list.contains("hints_1") || list.contains("hints_2")) {
			UApp.instance.putLong("EXTRA_HINTS_TIME", System.currentTimeMillis());
			updateHintButtons();
			CustomDialog cd = exitDialog;

			if (cd != null && cd.dialog.isShowing())
				exitDialog.dismiss();
		}
		super.onKeysChanged(list);
	}

	/**
	 * Swaps palette entry i with entry 0, storing a white-stripped copy of the old colour i at 0,
	 * and flips the cells to match: cells in state i become -1 and cells in -1 become i, so the
	 * picture keeps the same colours.
	 */
	public final void swapColor(PaletteColorSlot swatch) {
		boardView.resetAll(false);
		int i = swatch.index;
		Grid b = gameState2;
		int[] hist = b.colors;
		int tmp = hist[0];

		hist[0] = PuzzleColors.stripWhite(hist[i]);
		b.colors[i] = tmp;
		for (final CardState cell : b.cells) {
			if (cell.currentState == i) {
				cell.setState(-1, false, false);
			} else if (cell.currentState == -1) {
				cell.setState(i, false, false);
			}
		}
		// The new main colour is stored as already offered, so updateHintDialog called from
		// pushHistory below does not offer the swap again at once.
		lastBgIndex = b.findMainColor();
		lastBgColor = b.colors[lastBgIndex];
		colorFilters[0] = new PorterDuffColorFilter(b.colors[0], PorterDuff.Mode.MULTIPLY);
		colorFilters[i] = new PorterDuffColorFilter(b.colors[i], PorterDuff.Mode.MULTIPLY);
		updateEraseIcon();
		swatch.button.setPaperColorFilter(colorFilters[i]);
		swatch.button.invalidate();
		sortColorBars();
		markErrors();
		// The palette, filters and buttons are brought up to date before the snapshot, so the
		// history entry holds the finished swap.
		pushHistory(false, true);
		stopGameTimers();
	}

	/** Whether the current tool (colOffset) is the move tool 1: a finger pans, the remembered tool draws. */
	public final boolean isPortrait() {
		return colOffset == 1;
	}

	public final void setupColorBar(boolean animate) {
		colorBarHolder = (RelativeLayout) findViewById(R.id.colorBarHolder);

		Grid gb = gameState2;
		colorBarHolder.setVisibility(gb.colored ? View.VISIBLE : View.GONE);
		colorBar = (LinearLayout) findViewById(R.id.colorBar);
		if (gb.colored) {
			rebuildPalette(animate, true);
			// The colour help shows in edit mode, or in play after five coloured solves when the
			// board is writable, until its mode's shown flag is stored.
			boolean showHelp = (editMode || (!isReadOnly && Achievements.solvedColored >= 5))
									   && !UApp.instance.getBool(editMode
															 ? "ed_colors_hint_shown"
															 : "game_colors_hint_shown", false);

			if (showHelp) {
				findViewById(R.id.colorsEdHint).setVisibility(View.VISIBLE);
				colorsHintShown = true;
			}
		}
	}

	public final void updateToolbarState() {
		if (!BoardState.instance.joined || editMode || isReadOnly)
			return;
		// While hint mode is on, these items are disabled.
		boolean enable = !isHintMode();

		setToolbarItemState(20, enable, false);
		setToolbarItemState(44, enable, false);
		setToolbarItemState(109, enable, false);
		setToolbarItemState(182, enable, false);
		setToolbarItemState(150, enable, false);
		setToolbarItemState(212, enable, false);
		setToolbarItemState(258, enable, false);
	}

	/**
	 * Ends a preview: restores the saved cells, turns cells left in update mode 6 back to mode 1
	 * with no delay, and puts back the saved scroll and scale if a view was saved, otherwise only
	 * refreshes the handles.
	 */
	public final void restoreBoard() {
		if (!hasPendingScroll) {
			return;
		}
		Grid boardGrid = gameState2;
		boardGrid.restoreCells();
		for (CardState cell : boardGrid.cells) {
			if (cell.updateMode == 6) {
				cell.updateMode = 1;
				cell.transitionDelay = 0.0f;
			}
		}
		if (gridShown) {
			scrollX = pinchDistance;
			scrollY = savedOffsetY;
			scale = zoomLevel;
			boardView.refreshBoard();
		} else {
			boardView.refreshHandles();
		}
		hasPendingScroll = false;
	}

	/**
	 * @return whether any list of a kind-0 particle type is non-empty
	 */
	public final boolean hasUnusedColors() {
		// Skips types whose kind is not 0 and types whose list is empty; stopping before the end
		// means one was found.
		int t = 0;
		while (t < colorsLists.length && (PARTICLE_TYPES[t].kind != 0
													   || colorsLists[t].isEmpty()))
			t++;
		return t < colorsLists.length;
	}

	public final void setupBackBar() {
		if (!editMode)
			return;
		backBar = (SeekBar) findViewById(R.id.layBackBar);
		backBar.setMax(10000);
		backBar.setProgress((int) (backAlpha * 10000F));
		backBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
	}

	public final void updateButtons() {
		if (!BoardState.instance.joined || editMode || isReadOnly)
			return;
		// A locked board disables the lock item and these tools; items 112 and 99 are also passed
		// whether isToolAllowed rejects them.
		fontItem.setEnabled(!boardLocked);
		setToolbarItemState(18, !boardLocked, false);
		setToolbarItemState(283, !boardLocked, false);
		setToolbarItemState(131, !boardLocked, false);
		setToolbarItemState(48, !boardLocked, false);

		boolean allowed = !boardLocked;
		HashMap map = BoardState.activeItemsById;
		setToolbarItemState(112, allowed, !isToolAllowed((Item2) map.get(112)));
		setToolbarItemState(99, !boardLocked, !isToolAllowed((Item2) map.get(99)));
	}

	/**
	 * Refreshes each slot's sort key from its current colour, sorts the slots, then moves only the
	 * buttons that are out of place, so an already ordered bar is left alone.
	 */
	public final void sortColorBars() {
		Grid boardGrid = gameState2;
		if (!boardGrid.colored || colorBar == null || candidateList == null)
			return;
		int i = 0;

		for (int j = 0; j < candidateList.size(); j++) {
			PaletteColorSlot cb = (PaletteColorSlot) candidateList.get(j);
			cb.updateSortKey(boardGrid.colors[cb.index]);
		}
		Collections.sort(candidateList, new ComparatorByKind(5));
		for (int j = 0; j < candidateList.size(); j++) {
			PaletteColorSlot cb = (PaletteColorSlot) candidateList.get(j);

			// Each slot lands at its sorted position; removing it first lets it be reinserted at
			// index i without being added twice.
			if (cb.button != colorBar.getChildAt(i)) {
				colorBar.removeView(cb.button);
				colorBar.addView(cb.button, i);
			}
			i++;
		}
	}

	public final void setupListeners() {
		menuItem.setOnLongClickListener(new ToolbarLongClickListener(this, 1));
		// The long-press listeners for check and the numbered tools are set only in play mode, and
		// those twelve share one listener.
		if (!editMode) {
			undoItem.setOnLongClickListener(new ToolbarLongClickListener(this, 2));
			View v = checkItem4;
			ToolbarLongClickListener tlcl = sideLongClickListener;
			v.setOnLongClickListener(tlcl);
			hintItem3.setOnLongClickListener(tlcl);
			eraserItem.setOnLongClickListener(tlcl);
			settingsItem.setOnLongClickListener(tlcl);
			shareItem.setOnLongClickListener(tlcl);
			aboutItem.setOnLongClickListener(tlcl);
			clearItem2.setOnLongClickListener(tlcl);
			checkItem3.setOnLongClickListener(tlcl);
			checkItem5.setOnLongClickListener(tlcl);
			bottomToolbarA.setOnLongClickListener(tlcl);
			colorItemFour.setOnLongClickListener(tlcl);
			colorItemThree.setOnLongClickListener(tlcl);
		}
		clearItem5.setOnLongClickListener(new ToolbarLongClickListener(this, 3));
		swipeLayout.setOnSwipeListener(new GameSwipeListener(this));
		rightSwipeLayout.setOnSwipeListener(new SideSwipeListener(this));
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(2, this));
	}

	/**
	 * Marks a colour layer as highlighted in game mode 2 when its slot is active or selected, and
	 * does nothing while animDurationMs is positive.
	 */
	public final void updateColorLayer(int layer) {
		if (animDurationMs > 0) {
			return;
		}
		CellSlot slot = colorLayers[layer];
		boolean canShow = gameMode == 2
								  && (slot.active || slot.selected);
		if (slot.highlighted != canShow) {
			slot.highlighted = canShow;
			// Mirrors the phase so a running animation reverses from where it is; a phase of 40
			// becomes 120. This happens only once the view has bounds and animations are on.
			if (boardView.hasBounds && CardState.animationsEnabled) {
				slot.animPhase = 160 - slot.animPhase;
			}
		}
	}

    /*
     * Holds the state of an Android game screen as one activity class that extends BaseActivity and
     * declares only fields with their starting values. Most fields are public and mutable, so any code
     * given this activity reads and writes the same flags, counters, views and toolbar references
     * directly. Several final fields build helper objects (click listeners, action tasks, handlers,
     * callbacks and an indexed task), and each is handed this activity plus an integer code, which
     * ties them all to this shared state. Static arrays hold tables common to every instance, while
     * the per-instance arrays and collections start empty or at fixed sizes.
     */
    public static final int[] shortZoomLevels = {310, 120};
    /**
     * Fields without an initializer take Java defaults: false for booleans, 0 or 0.0 for numbers
     * and null for references. So every view, toolbar item, Toolbar and array field here is null
     * until something assigns it.
     */
    public boolean isStarted;
    public boolean isPaused;
    public float boardOffsetX;
    public boolean soundEnabled;
    public int solvedCount;
    public int selectedColorIndex;
    public boolean isResumed;
    public boolean isFinished;
    public float boardOffsetY;
    public boolean vibrationEnabled;
    public float batteryLevel;
    public boolean hintShown;
    public boolean autoCrossEnabled;
    public boolean hintActive;
    public boolean isSolved;
    public boolean highlightEnabled;
    public long pauseTime;
    public boolean hintPending;
    public boolean showTimer;
    public int mistakeCount;
    public boolean particlesEnabled;
    public boolean isLoaded;
    public boolean isDirty;
    public boolean showBattery;
    public int maxMistakes;
    public boolean particlesRunning;
    public int themeIndex;
    public boolean isSaving;
    public boolean showClock;
    public boolean isCelebrating;
    /**
     * volatile makes a write to either typeface visible to reads on other threads without locking.
     * It does not make a check-then-assign sequence on them atomic.
     */
    public volatile Typeface numberTypeface;
    public boolean isLocked;
    public boolean fullScreen;
    public UnlockContext unlockContext;
    public long adLoadTime;
    public volatile Typeface boldTypeface;
    public boolean isScrolling;
    public boolean adLoaded;
    public int toolbarHeight;
    public boolean adFailed;
    public boolean isFlinging;
    public LinearLayoutSwipe topSwipeLayout;
    public int toolbarWidth;
    public boolean rewardGranted;
    public boolean isSelecting;
    public LinearLayoutSwipe bottomSwipeLayout;
    public long lastTickTime;
    public long rewardTime;
    public boolean isLandscape;
    public boolean isLongPress;
    public ToolbarItem dotItem;
    public boolean isTablet;
    public boolean isMultiTouch;
    public ToolbarItem penItem;
    public boolean useCustomFont;
    public boolean isDrawingLine;
    public int colorCount;
    public int orientation;
    public boolean lineLocked;
    public int currentColor;
    public boolean lineHorizontal;
    public boolean colorsChanged;
    public int screenWidth;
    public boolean lineVertical;
    public ToolbarItem fitItem;
    public int screenHeight;
    public boolean touchMoved;
    public boolean paletteVisible;
    public ToolbarEditSession toolbarEditSession;
    public boolean touchCanceled;
    public ToolbarItem pauseItem;
    public boolean paletteExpanded;
    public long menuOpenTime;
    public boolean gestureStarted;
    public ToolbarItem resumeItem;
    public int backgroundIndex;
    public boolean panStarted;
    public ToolbarItem soundItem;
    public boolean toolbarChanged;
    public boolean autoSaveEnabled;
    public boolean pinchStarted;
    public ToolbarItem vibrationItem;
    public int toolbarMode;
    public boolean saveScheduled;
    public boolean cellHighlighted;
    public ToolbarItem themeItem;
    public HintResult firstHintResult;
    public ArrayList hintList;
    public MultiRoleAdapter roleAdapter;
    public boolean rowHighlighted;
    public ToolbarItem solveItem;
    public HintResult secondHintResult;
    public double[][] hintMatrix;
    public boolean columnHighlighted;
    public ToolbarItem restartItem;
    public boolean numbersHighlighted;
    public ToolbarItem exitItem;
    public int[] rowProgress;
    public int celebrationStep;
    public int touchPointerId;
    public ToolbarItem nextItem;
    public int[] columnProgress;
    public boolean celebrationDone;
    public boolean touchInBoard;
    public ToolbarItem prevItem;
    public boolean musicEnabled;
    public int[] colorProgress;
    public int celebrationFrames;
    public long puzzleTime;
    public boolean touchInNumbers;
    public boolean musicPlaying;
    public int celebrationX;
    public int puzzleWidth;
    public ToolbarItem infoItem;
    public boolean musicPrepared;
    public boolean hintsDirty;
    public int celebrationY;
    public int puzzleHeight;
    public boolean touchOnToolbar;
    public Toolbar rightToolbar2;
    public ToolbarItem paletteItem;
    public float musicVolume;
    public int hintRow;
    public int celebrationColor;
    public int puzzleColors;
    public float musicFadeStep;
    public int hintColumn;
    public float celebrationScale;
    public int puzzleFlags;
    public Toolbar topToolbar2;
    public ToolbarItem moreItem;
    public float soundVolume;
    public float hintX;
    public float celebrationAlpha;
    public int puzzleState;
    public int touchCount;
    public ToolbarItem editItem;
    public boolean batteryVisible;
    public float hintY;
    public float celebrationSpeed;
    public int touchCell;
    public ToolbarItem modeItem;
    public ToolbarItem addItem;
    public int batteryPercent;
    public float hintWidth;
    public float celebrationAngle;
    public int solveCount;
    public boolean touchHandled;
    public ToolbarItem fullscreenItem;
    public ToolbarItem removeItem;
    public long batteryUpdateTime;
    public float hintHeight;
    public float celebrationRadius;
    public boolean puzzleChanged;
    public long touchDownTime;
    public ToolbarItem toolItem;
    public ToolbarItem resetItem;
    public int clockHours;
    public int particleCount;
    public boolean puzzleLoaded;
    public float touchDownX;
    public ToolbarItem helpItem;
    public int clockMinutes;
    public float hintScale;
    public int particleIndex;
    public boolean puzzleRestored;
    public float touchDownY;
    public ToolbarItem statsItem;
    public int timerSeconds;
    public boolean hintDialogShown;
    public boolean particlesVisible;
    public boolean puzzleSaved;
    public int timerMinutes;
    public int particleWidth;
    public boolean puzzleEdited;
    public float lastTouchX;
    public boolean toolbarVisible;
    public View toolbarShadow;
    public int timerHours;
    public boolean dialogShowing;
    public int particleHeight;
    public int puzzleVersion;
    public float lastTouchY;
    public boolean leftToolbarVisible;
    public View statusView;
    public int statusColor;
    public long dialogTime;
    public int particleColor;
    public boolean puzzleImported;
    public boolean bottomToolbarVisible;
    public int statusTextColor;
    public int particleShape;
    public boolean puzzleExported;
    public boolean rightToolbarVisible;
    public int statusBarHeight;
    public int particleSize;
    public boolean puzzleShared;
    public float pinchStartDistance;
    public boolean topToolbarVisible;
    public boolean statusVisible;
    public int particleDelay;
    public boolean puzzleRated;
    public float pinchStartScale;
    public Toolbar floatingToolbar;
    public boolean statusDirty;
    public int particleLife;
    public boolean puzzleBookmarked;
    public float pinchCenterX;
    public int particleSpeed;
    public boolean showNumbers;
    public float pinchCenterY;
    public boolean toolbarAnimating;
    public boolean lightsOn;
    public String puzzlePath;
    public boolean showGrid;
    public float boardScrollX;
    public int toolbarPosition;
    public boolean lightsAnimating;
    public boolean showCrosses;
    public float boardScrollY;
    public int toolbarOffset;
    public AdState adState;
    /**
     * Both objects are built with the no-argument GameState constructor, unlike the preset tables
     * below, which pass an int array. Being final, these two objects are never replaced; only
     * their contents can change.
     */
    /**
     * Six presets, each built from a twelve-int array. Entries 0 to 5 and 10 to 11 are identical
     * in all six (0, 0, 0, 0, 1, 0, then 0, 0), and only entries 6 to 9 differ between presets.
     */
    public final BoardTheme[] lightBoardThemes = {new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -1, -462656, -12566464, -15198184, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -855310, -5515081, -9599084, -15198184, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -1, -1315861, -9539986, -12763843, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -1, -11529, -10539175, -14145496, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -1843011, -8294262, -13162689, -13162689, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -5457, -8577, -10335168, -15198184, 0, 0})};
    /**
     * Same array layout as boardThemes and the same count of six, so an index that picks a
     * light preset also picks a dark one. Again only entries 6 to 9 vary.
     */
    public final BoardTheme[] darkBoardThemes = {new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -10263709, -11842741, -15198184, -15198184, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -14277082, -12369085, -7303024, -5921371, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -16777216, -16777216, -8355712, -8355712, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -10987432, -4025662, -15199464, -4025662, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -10326915, -11314038, -15198184, -3160685, 0, 0}),
            new BoardTheme(new int[]{0, 0, 0, 0, 1, 0, -16119286, -15650026, -13915392, -2650328, 0, 0})};
    public float dimAmount = 0.5F;
    public int backgroundOpacity = 255;
    public int boardOpacity = 255;
    public int touchMode = 1;
    public int tapCount = 0;
    public float touchScale = 1.0F;
    public boolean touchZooming = false;
    /**
     * Raw TreeMaps keep their keys in sorted order, so iterating them yields toolbars in key
     * order, while the HashMap gives no order. Because all three are raw, entries come back as
     * Object and need casts.
     */
    public final TreeMap toolbarsMap = new TreeMap<>();
    public final TreeMap toolbarsByName = new TreeMap<>();
    public final HashMap toolbarIndex = new HashMap<>();
    public boolean toolbarsLocked = false;
    public final int[] slotIndexes = new int[8];
    public int slotCountLeft = 0;
    public int slotCountRight = 0;
    public int slotCountTop = 0;
    public int slotCountBottom = 0;
    public boolean musicLoading = false;
    /**
     * An array of raw ArrayLists with one slot per PARTICLE_TYPES entry. Static fields are
     * initialized before any instance exists, so the length is available here. Each slot still
     * starts null rather than holding an empty list.
     */
    public final ArrayList[] particleLists = new ArrayList[GA.PARTICLE_TYPES.length];
    public int particleTypeIndex = 0;
    /**
     * -1 for both row and column cannot equal any index of 0 or above, so the first real cell
     * compared against them never matches by accident.
     */
    public int lastParticleRow = -1;
    public int lastParticleColumn = -1;
    public int particleTick = 0;
    public int particleTotal = 0;
    /**
     * Field initializers run in textual order during construction, so these helpers receive this
     * activity before the constructor body runs. The integer argument is the only difference among
     * same-class instances: GameClickListener gets 8, 9, 28 and 5, so the code, not the class,
     * separates their roles.
     */
    public final GameClickListener clickHandler = new GameClickListener(this, 8);
    public final GameClickListener longClickHandler = new GameClickListener(this, 9);
    /**
     * ActionTask instances in this class are told apart only by the codes 8, 12, 15, 16, 0 and 6.
     * In the same way, GameHandler uses 0 and 5, and GameCallback uses 4 and 0.
     */
    public final ActionTask updateTask = new ActionTask(this, 8);
    public final ActionTask hideToolbarTask = new ActionTask(this, 15);
    /**
     * Three doubles, all 0.0 at start. hintIndex beside it starts at -1, which cannot be a valid
     * index into this or any array.
     */
    public final double[] hintWeights = new double[3];
    public int hintIndex = -1;
    public final ActionTask showHintTask = new ActionTask(this, 15);
    public final ActionTask hideHintTask = new ActionTask(this, 16);
    public final GameClickListener menuClickHandler = new GameClickListener(this, 28);
    public boolean zoomChanging = false;
    /**
     * zoomIndex starts at -1, below every valid index of the zoom tables above, so no entry counts
     * as chosen until it is set.
     */
    public int zoomIndex = -1;
    /**
     * saveInProgress and saveCount start at false and zero. saveTask and saveCallback below both
     * carry code 0, but they are different classes.
     */
    public boolean saveInProgress = false;
    public int saveCount = 0;
    public final ActionTask saveTask = new ActionTask(this, 0);
    public final ActionTask exitTask = new ActionTask(this, 6);
    public final GameClickListener exitClickHandler = new GameClickListener(this, 5);
    /**
     * Both lists start empty and are final, so the lists themselves are never replaced, only their
     * contents. Because they are raw, elements come back as Object.
     */
    public final ArrayList pendingActions = new ArrayList<>();
    public final ArrayList completedActions = new ArrayList<>();

    /*
     * Static helpers and public screen flags for the puzzle game screen. They build a full-screen
     * picture preview, read saved color palettes from disk, format elapsed time, and fit rectangles to
     * an aspect ratio. They also swap layout geometry between horizontal and vertical, compute faded
     * alpha colors for drawing edge shadows, remap cell codes when the board is rotated, and build
     * styled title, share and game-over texts. The preview dialog reuses the game-over text builder
     * with the header turned off and the author line allowed.
     */
    /**
     * The public flags and toolbar references carry no logic here; other code reads and writes them
     * directly.
     */
    public boolean markCellsWithErrors;
    public boolean zoomButtonsEnabled;
    public boolean panzoomEnabled;
    public boolean gesturesEnabled;
    public boolean fadeoutGridEnabled;
    public boolean boardInvalidationEnabled;
    public boolean puzzleStarted;
    public boolean animationsEnabled;

    // full screen dialog showing the puzzle picture with its title and author
    public static void showPreviewDialog(BaseActivity activity, BaseGame game, Bitmap bitmap) {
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

    /**
     * The shadow colour at one edge of the scrolled grid (start: top or left edge of the view,
     * else the opposite edge), 0 when no cell is hidden past it. Behind a sticky clue band the
     * edge moves by the band's extent; mirrored puts the row clue band at the end.
     */
    public static int resolveBarCap(CellSlot bar, float cellSize, float scroll, int count, int viewSize, boolean mirrored, boolean start) {
        float band = bar.sticky ? bar.extent : 0;
        float hidden = start ? scroll + (mirrored ? 0 : band) : count * cellSize - scroll - viewSize + (mirrored ? band : 0);
        if (hidden <= 0 || cellSize <= 0) return 0;
        // Up to a quarter black, reached when a whole cell is hidden.
        return (int) (Math.min(hidden / cellSize, 1f) * 0x40) << 24;
    }

    /**
     * The shadow colour at one end of a clue band of lineLength cells (start: the end away from
     * the grid), 0 when none of its cells is hidden there. A sticky outer band scrolls on its own
     * (slot.scroll within slot.fullSize); other bands scroll with the grid.
     */
    public static int resolveBarCapEnd(CellSlot slot, float cellSize, float scroll, int lineLength, int count, int viewSize, boolean outside, boolean mirrored, boolean start) {
        float hidden;
        if (outside && slot.sticky) {
            hidden = start ? slot.fullSize - slot.extent - slot.scroll : slot.scroll;
        } else {
            float from = outside != mirrored ? -lineLength * cellSize : count * cellSize;
            float to = from + lineLength * cellSize;
            hidden = start == (outside != mirrored) ? scroll - from : to - scroll - viewSize;
        }
        if (hidden <= 0 || cellSize <= 0) return 0;
        return (int) (Math.min(hidden / cellSize, 1f) * 0x40) << 24;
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

    public static String getStatusText() {
        BoardState state = BoardState.instance;
        // While a snapshot is active, the counts come from the current game's done cells and its
        // level. Otherwise they come from the global stats count and the total count.
        if (state.hasActiveSnapshot(true)) {
            return String.valueOf(state.activeDialog.getDoneCount()) + " / " + state.activeDialog.getTotalCount();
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

    public static CharSequence buildGameOverText(Context context, boolean addGameOverMsg, BaseGame game, boolean allowAuthorDisplay, boolean briefInfo, boolean compactStyle) {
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

    /*
     * Game-screen logic for a grid puzzle: it saves the edited grid to a file, runs a solver in the
     * background and shows its answer, and keeps toolbar buttons in step with the grid. saveGame sorts
     * the palette into flag bits, writes a binary record to a temporary file, moves it over the target
     * and then updates the shared folder index. solve copies the cell colours into a HintFinder, shows
     * a progress dialog and starts a SolverThread. applySolution takes a finished HintFinder, marks
     * the cells that differ for animated change, and zooms and scrolls onto them. updateToolbarState2
     * finds which items sit on mainToolbar or bottomToolbar3 and refreshes only those, through
     * updateItemStates/updateErrorStates and updateRewardStatus.
     */

    /**
     * Size of one cell in board units; applySolution multiplies it by 1.2 to leave a margin when
     * fitting the changed area to the view.
     */
    final static int BOARD_TILE_SIZE = 50;
    /**
     * Delay in milliseconds before solve runs hideToolbarTask.
     */
    final static int LOCK_HELPERS_TIME = 5000;

    /**
     * solve(true) stores scrollX, scrollY and scale here before the solver starts.
     */
    public float pinchDistance;
    public float savedOffsetY;
    public float animEnd;
    public ToolbarItem blinkingItem;

    /**
     * canFill and canClear are recomputed by updateErrorStates on every call, so they only reflect
     * the grid at that moment.
     */
    public boolean canClear;
    public boolean isHintLocked;
    public boolean hasPendingScroll;
    public boolean autoCrossOut;
    public boolean hasEditItems;
    public boolean hasRotateItem;

    public long saveIntervalMillis;

    /**
     * Writes the grid to <path>.ujc in the puzzles directory and registers it in the folder index;
     * runnable runs only after a successful write. An empty path means save-as: a name is
     * generated first, and if writing fails the path is set back to null.
     */
    public final void saveGame(Runnable runnable) {
        final UserResourceEntry entry = (UserResourceEntry) gameState;

        boolean saveAs = TextUtils.isEmpty(entry.path);
        boolean success = false;

        Grid grid = gameState2;
        boolean flag = grid.colored;
        int paletteSize = 0;
        boolean isUnord = false;
        boolean isSimColors = false;

        // The colour checks apply only to coloured grids; for other grids paletteSize stays 0 and
        // both flags stay false.
        if (flag) {
            if (grid.isUnordered()) {
                for (CardState cardState : grid.cells) {
                    if (cardState.currentState == -1) {
                        isUnord = true;
                        break;
                    }
                }
            }
            int[] palette = grid.colors;
            paletteSize = palette.length;
            // More than 10 colours, or an unordered grid with an empty cell, counts as similar
            // without any pairwise check.
            if (isUnord || palette.length > 10) {
                isSimColors = true;
            } else {
                // two palette colours closer than 50 in weighted RGB distance count as similar
                compare:
                for (int i = 1; i < palette.length; i++) {
                    for (int j = 0; j < i; j++) {
                        int color1 = palette[i];
                        int color2 = palette[j];
                        int red1 = color1 >> 16 & 0xFF;
                        int red2 = color2 >> 16 & 0xFF;
                        double meanRed = (red1 + red2) / 2;
                        double dRed = red1 - red2;
                        double dGreen = (color1 >> 8 & 0xFF) - (color2 >> 8 & 0xFF);
                        double dBlue = (color1 & 0xFF) - (color2 & 0xFF);
                        if (!(Math.sqrt(((255.0 - meanRed) / 256.0 + 2.0) * dBlue * dBlue
                                + (4.0 * dGreen * dGreen + (meanRed / 256.0 + 2.0) * dRed * dRed)) >= 50.0)) {
                            isSimColors = true;
                            break compare;
                        }
                    }
                }
            }
        }

        entry.setFlags(0x40, isUnord);
        entry.setFlags(0x80, isSimColors);
        // -0xF01 clears bits 8–11; the next line puts the low four bits of the palette size there,
        // so a palette of 5 gives 0x500.
        entry.flags &= -0xF01;
        byte b = (byte) paletteSize;
        entry.flags |= (0xF00 & (b << 8));

        if (saveAs) {
            String fileName = PuzzleLibrary.generateFileName(entry);
            // If no name can be generated, nothing is written and the method returns after the
            // failure toast.
            if (TextUtils.isEmpty(fileName)) {
                UApp.showToast(this, getString(R.string.save_failed), true);
                return;
            }
            entry.path = fileName;
        }
        entry.width = (byte) grid.width;
        entry.height = (byte) grid.height;

        File dir;
        // With no path or no puzzles directory, success stays false and the failure branch below
        // runs.
        if (!TextUtils.isEmpty(entry.path) && (dir = PuzzleLibrary.getPuzzlesDir(true)) != null) {
            String s = IndexUtil.concat(new StringBuilder(), entry.path, ".ujc");
            // The temporary name is the target name plus a random number from 0 to 65535 and
            // ".tmp", in the same directory; the target is touched only by replaceFile after the
            // temporary file is complete.
            String s1 = MathUtil.builder(s, ".").append(new Random().nextInt(65536)).append(".tmp").toString();
            File file2 = new File(dir, s);
            File file = new File(dir, s1);
            try {
                FileOutputStream fostream = new FileOutputStream(file);
                DataOutputStream dostream = new DataOutputStream(fostream);
                try {
                    // Field order: a fixed int, two ints, the low 24 flag bits, the premultiplied
                    // flag, width, height, four short strings, an int, then the image block; any
                    // reader must follow this order.
                    dostream.writeInt(444714309);
                    dostream.writeInt(1);
                    dostream.writeInt(0);
                    dostream.writeInt(entry.flags & 0xFFFFFF);
                    dostream.writeInt(entry.isPremultiplied() ? 1 : 0);
                    dostream.writeInt(grid.width);
                    dostream.writeInt(grid.height);
                    CommonUtils.writeShortString(dostream, entry.name);
                    CommonUtils.writeShortString(dostream, entry.altName);
                    CommonUtils.writeShortString(dostream, entry.label);
                    CommonUtils.writeShortString(dostream, "");
                    dostream.writeInt(0);
                    // The PNG is built in memory so that its byte length can be written before its
                    // bytes.
                    ByteArrayOutputStream bostream = new ByteArrayOutputStream(1024);
                    Bitmap bmp = grid.createBitmap(false);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bostream);
                    bmp.recycle();
                    bostream.close();
                    byte[] imageData = bostream.toByteArray();
                    dostream.writeInt(imageData.length);
                    dostream.write(imageData);
                    dostream.writeInt(0);
                    dostream.flush();
                } finally {
                    // The stream is closed even when a write throws; the IOException then reaches
                    // the catch below.
                    dostream.close();
                }

                UApp.replaceFile(file, file2);
                file2.getPath();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                UApp.reportException(e, false);
                // On failure the temporary file is removed and success stays false.
                file.delete();
            }
        }
        if (success) {
            if (saveAs) {
                // Save-as adds a copy, so later edits to the live entry don't change the listed
                // one; it goes to the front of the list and into the map under its path before the
                // order is saved.
                final UserResourceEntry entry2 = new UserResourceEntry();
                entry2.copyFrom(entry);
                FolderItem folder = FolderItem.userFolder;
                folder.cells.add(0, entry2);
                folder.cellMap.put(entry2.path, entry2);
                PuzzleLibrary.saveUserOrder();
            } else {
                // Overwrite updates the listed entry with the same path, clears its packedFlags
                // and deletes its saves; if none is found, only the toast and the backup notice
                // follow.
                UserResourceEntry entry2 =
                        (UserResourceEntry) FolderItem.userFolder.cellMap.get(entry.path);
                if (entry2 != null) {
                    entry2.copyFrom(entry);
                    entry2.packedFlags = 0;
                    entry2.deleteSaves();
                }
            }
            UApp.showToast(this, getString(R.string.successfully_saved), false);
            // Tells the Android backup service that app data changed.
            new BackupManager(this).dataChanged();
        } else {
            if (saveAs) {
                entry.path = null;
            }
            UApp.showToast(this, getString(R.string.save_failed), true);
        }
        if (success) {
            filledCount = historyIndex;
            allowFinish = isHintMode();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Does nothing unless updateToolbarState2 found an edit item on a visible toolbar; fontItem
     * and bonusItem then follow canFill, and eraseItem follows canClear.
     */
    public final void updateItemStates() {
        if (!hasEditItems) {
            return;
        }

        updateErrorStates();
        fontItem.setEnabled(canFill);
        eraseItem.setEnabled(canClear);
        bonusItem.setEnabled(canFill);
    }

    /**
     * With flag set, the current scroll and scale are kept and the board enters editing before the
     * solver runs. The grid is made inactive first, and the dialog is shown before the
     * SolverThread starts.
     */
    public final void solve(boolean flag, SolveCallback cb) {
        gameState2.setActive(false);
        if (flag) {
            hasPendingScroll = true;
            gridShown = true;
            pinchDistance = scrollX;
            savedOffsetY = scrollY;
            zoomLevel = scale;
            boardView.isEditing = true;
            boardView.refreshHud();
        }

        SolverThread t = null;

        saveIntervalMillis = System.currentTimeMillis();
        isHintLocked = false;
        flagBits |= 0x100010;

        HintFinder ws = new HintFinder();
        ws.grid = gameState2;
        byte[] arr = new byte[ws.grid.cellCount];
        // Copies in row-major order, so k = j*width + i; in a grid 3 wide, cell (1,2) goes to
        // index 7. Negative colours such as -1 become 0.
        for (int j = 0, k = 0; j < ws.grid.height; j++) {
            for (int i = 0; i < ws.grid.width; i++, k++) {
                byte color = ws.grid.getCell(i, j).currentState;
                arr[k] = (byte) (color >= 0 ? color : 0);
            }
        }
        ws.input = arr;
        ws.cancelled = false;
        ws.timedOut = false;
        ws.finished = false;

        dialog = CustomDialog.createProgressDialog(this, getString(R.string.solving), true);
        dialog.setOnDismissListener(new ClickHandler5(4, this, ws, false));

        // Posted before the dialog is shown, so the task runs LOCK_HELPERS_TIME after solving
        // starts.
        getHandler().postDelayed(hideToolbarTask, LOCK_HELPERS_TIME);
        dialog.show();

        t = new SolverThread(this, ws, flag, cb);
        t.start();
    }

    /**
     * The answer helper is enabled in edit mode, when read-only or premium, or when the game is
     * unavailable or hidden. Otherwise the stored REWARDED_ANSWER_TIME and a 300000 ms window go
     * to UApp.isWithinPeriod, and a true result sets rewarded; rewardTime and rewardActive are
     * assigned only on this path.
     */
    public final void updateRewardStatus(AdState jg) {
        boolean premium = UApp.instance.isPremium();
        jg.premium = premium;
        boolean showAnswer = editMode || isReadOnly || premium ||
                (!gameState.isAvailable() || gameState.isHidden());
        jg.enabled = showAnswer;
        // show single answer reward
        if (!showAnswer &&
                (jg.rewardActive = UApp.isWithinPeriod(jg.rewardTime = UApp.instance.getLongPref("REWARDED_ANSWER_TIME"),
                        5 * 60 * 1000L))) {
            jg.rewarded = true;
        }
        // The tools menu and onClickToolsViewAnswer read the same state under the main version's names: the
        // answer is open without an ad, or an ad may be asked for once 5 minutes have passed since
        // the last rewarded answer (ActionTask 3 stores REWARDED_ANSWER_TIME).
        jg.unlocked = showAnswer;
        jg.lastAdTime = UApp.instance.getLongPref("REWARDED_ANSWER_TIME");
        jg.adReady = !UApp.isWithinPeriod(jg.lastAdTime, 5 * 60 * 1000L);
        jg.rewardAvailable = !showAnswer && jg.adReady && UApp.instance.canReward();
    }

    /**
     * canClear becomes true when any cell is marked; canFill when an unmarked cell has a colour
     * and isn't fixed. Clue-line cells are scanned outside edit mode only, and only while one flag
     * is still false; for them the fixed check is skipped.
     */
    public final void updateErrorStates() {
        canFill = false;
        canClear = false;

        final Grid grid = gameState2;
        // The tools menu's lock, discard and unlock: a cell that markSegmentsSolved would lock,
        // and a locked one (isInLoop, which the taps respect).
        canLock = false;
        canUnlock = false;
        for (CardState cell : grid.cells) {
            if (cell.isInLoop) canUnlock = true;
            else if (cell.currentState != -1 && !cell.isBelowThreshold()) canLock = true;
        }
        for (CardState cardState : grid.cells) {
            if (cardState.marked) {
                canClear = true;
            } else if (cardState.currentState != -1 && !cardState.isInLoop) {
                canFill = true;
            }
            if (canFill && canClear) {
                break;
            }
        }

        if (!editMode && (!canFill || !canClear)) {
            for (int j = 0; j < 2; j++) {
                for (CardState cardInfo : grid.clueSets[j].cells) {
                    if (cardInfo.marked) {
                        canClear = true;
                    } else if (cardInfo.currentState != -1) {
                        canFill = true;
                    }
                    if (canFill && canClear) {
                        break;
                    }
                }
            }
        }
    }

    public final void applySolution(HintFinder ws, boolean fillit) {
        Rect filledArea = null;
        int filledCount = 0;
        Util.Point pt = null;
        boolean filled = false;
        if (ws.solution != null) {
            for (int j = 0, k = 0; j < ws.grid.height; j++) {
                for (int i = 0; i < ws.grid.width; i++, k++) {
                    final byte requiredColor = ws.solution[k];
                    // A solution byte of 0 means an empty cell (-1); any other value is the colour
                    // itself.
                    byte prevValue = requiredColor == 0 ? -1 : requiredColor;
                    CardState cardInfo = ws.grid.cells[k];
                    boolean wrongv = cardInfo.currentState != prevValue && prevValue == -1;
                    boolean wrongv2 = cardInfo.currentState != prevValue;
                    // With fillit, only cells that should be empty but aren't are changed;
                    // otherwise every mismatch is. Each one gets nextColor and an animation, and
                    // the shared CardState.changePending is set.
                    if (fillit ? wrongv : wrongv2) {
                        cardInfo.previousState = prevValue;
                        cardInfo.updateMode = 6;
                        CardState.changePending = true;
                        cardInfo.transitionDelay = 0.3F;
                        // The first changed cell starts the rectangle and the scroll target; later
                        // cells widen it. Coordinates are inclusive cells, so width is right + 1 -
                        // left.
                        if (filledCount++ == 0) { // init clipping rect
                            pt = new Util.Point(i, j);
                            filledArea = new Rect(i, j, i, j);
                        } else {
                            filledArea.union(i, j);
                        }
                        filled = true;
                    }
                }
            }
        }

        if (filled && pt != null) {
            boardView.scrollToRect(true, new Rect(pt.x, pt.y, pt.x, pt.y), false, false);
        }

        if (filled && filledArea != null) {
            // Example: changes in columns 2–4 of row 0 give 3*50*1.2 = 180 by 60, so scale =
            // min(viewWidth/180, viewHeight/60).
            float choiceWidth = (filledArea.right + 1 - filledArea.left) * BOARD_TILE_SIZE * 1.2F;
            float choiceHeight = (filledArea.bottom + 1 - filledArea.top) * BOARD_TILE_SIZE * 1.2F;
            if (choiceWidth != 0.0F && choiceHeight != 0.0F) {
                scale = Math.min(boardView.viewWidth / choiceWidth,
                        boardView.viewHeight / choiceHeight);
                boardView.refreshBoard();
            }
            // The centre in cells: (2 + 4 + 1) / 2 = 3.5 for that example, which becomes 3.5 *
            // cellWidth pixels.
            float posX = (filledArea.left + filledArea.right + 1) * 0.5F;
            float posY = (filledArea.top + filledArea.bottom + 1) * 0.5F;
            scrollX = posX * boardView.cellWidth;
            scrollY = posY * boardView.cellHeight;
            gridShown = false;
        }

        boardView.refreshHud();
    }

    public final void updateToolbarState2() {
        // The menu arrow shows when the bottom toolbar holds more than one element or autoHide is
        // on.
        menuItem.showMenuArrow = bottomToolbar.getElementsCount() > 1 || autoHide;
        menuItem.invalidate();
        hasEditItems = isInToolbars(fontItem) || isInToolbars(eraseItem) || isInToolbars(bonusItem);
        boolean hasHelpers = isInToolbars(adButton);
        hasRotateItem = isInToolbars(clearAllItem);

        if (hasEditItems) {
            updateItemStates();
        }
        if (hasHelpers) {
            AdState jg = answerState;
            updateRewardStatus(jg);
            adButton.setEnabled(jg.enabled);
        }
        if (hasRotateItem && !editMode && hasRotateItem) {
            // Outside edit mode, the rotate icon shows whether the grid is currently rotated.
            clearAllItem.setImageResource(gameState2.rotated ?
                    R.drawable.ic_rotate_back : R.drawable.ic_rotate);
        }
    }

    /**
     * True only when the item's parent is mainToolbar or bottomToolbar3; null gives false.
     */
    public final boolean isInToolbars(ToolbarItem item) {
        if (item == null) {
            return false;
        }
        final Toolbar tb = item.getParentToolbar();
        return tb == mainToolbar || tb == bottomToolbar3;
    }

    public final void setToolbarVisible(View view, boolean visible) {
        // Returns early when hiding while autoHide is on, when showing during an animation, or
        // when nothing would change.
        if (!visible && autoHide || (visible && animating) || visible == blockToolbarExpanded) {
            return;
        }
        if (visible) {
            // The view counts as the active item only if it is a ToolbarItem with origItem set; it
            // becomes draggedItem, or clears an earlier one, and the toolbar is placed next to
            // menuItem.
            ToolbarItem activeItem =
                    view instanceof ToolbarItem && ((ToolbarItem) view).origItem != null
                            ? (ToolbarItem) view : null;
            if (bottomToolbar.draggedItem != null || activeItem != null) {
                bottomToolbar.draggedItem = activeItem;
                positionToolbar(menuItem, bottomToolbar, 0.0F, true);
            }
            setTopBarShown(false, true);
            // Opening the toolbar stops the menu button from blinking.
            if (blinkingItem == menuItem) {
                blinkingItem.setBlinking(false, false);
                blinkingItem = null;
            }
        }
        // With animations, showing makes the toolbar visible at once while the flip runs; hiding
        // leaves it visible and posts ActionTask 18 after 100 ms. Without animations it simply
        // turns INVISIBLE.
        if (CardState.animationsEnabled) {
            animateFlip(bottomToolbar, visible);
            if (visible) {
                bottomToolbar.setVisibility(View.VISIBLE);
            } else {
                getHandler().postDelayed(new ActionTask(this, 18), 100L);
            }
        } else if (visible) {
            bottomToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.INVISIBLE);
        }
        blockToolbarExpanded = visible;
        refreshLayout();
    }

    // ---------------------------------------------------------------------------------------------
    // Board state kept in the activity that only the board (BoardAnimator) reads and writes.
    // ---------------------------------------------------------------------------------------------
    public boolean isFocused;
    public int lastMode;
    public int animElapsed;
    public int lastClueIndex;
    public float rotation;
    public boolean topPanelShown;
    public float altScrollX;
    public float altScrollY;
    public boolean floatingCursorPanel;
    public boolean animKeepPan;
    public boolean isShowingMenu;
    public long elapsedMillis;
    public boolean allowBlankTap;
    public boolean autoSave2;
    public boolean layoutChanged;

    // ---------------------------------------------------------------------------------------------
    // Members the merged pieces call but none of them defines, written from their callers.
    // ---------------------------------------------------------------------------------------------

    /** Applies a new configuration: display metrics, toolbar orientation and layout. */
    public final void applyConfiguration() {
        loadDisplayMetrics();
        if (boardView != null) {
            updateToolbarOrientation();
            refreshLayout();
        }
    }

    /** Shows the toolbars of the playing screen, or hides them while the open/complete frame covers the board. */
    public final void applyLayoutMode() {
        int visibility = isBigUi || isIdle ? View.INVISIBLE : View.VISIBLE;
        if (mainToolbar != null) mainToolbar.setVisibility(visibility);
        // the menu toolbar is shown only while the top bar is (eraserHidden, setTopBarShown)
        if (bottomToolbar3 != null) bottomToolbar3.setVisibility(eraserHidden ? visibility : View.INVISIBLE);
        refreshLayout();
    }

    /**
     * Runs the tutorial step at colorIndex: shows its hint, or acts on the board. A tutorial not
     * started yet (startGame leaves colorIndex at -1; onCreate calls this next) begins at step 0.
     */
    public final void applyTutorialStep(boolean byUser) {
        if (!isReadOnly || gameState3 == null) return;
        if (colorIndex < 0) colorIndex = 0;
        showNextHint(!byUser);
        updateProgress(true, false);
    }

    /** The settings and menus open only when no animation, completion or pending change blocks them. */
    public final boolean canInteract() {
        return !animating && !finishing && !hasPendingChanges();
    }

    /** Extra hints (EXTRA_HINTS) can be offered on a normal puzzle being played. */
    public final boolean canShowHint() {
        return !editMode && !isReadOnly && isHintAllowed();
    }

    /** An inventory item may be used while playing a normal puzzle. */
    public final boolean canUseItem(Item2 item) {
        return item != null && canEditBoard() && !hintsBlocked;
    }

    /** Drops the board's selection, and optionally the selection tool with it. */
    public final void cancelSelection(boolean resetTool) {
        if (boardView == null) return;
        boardView.clearSelection();
    }

    /** Offers the extra hints reward when it is due. */
    public final void checkRewardHint() {
        if (!editMode && !isReadOnly) tryGrantExtraHints();
    }

    /** Number of inventory items of the given category in the items toolbar. */
    public final int countItemsOfType(int category) {
        int n = 0;
        for (View v : bottomToolbar5.getElementsIter()) {
            if (v instanceof ToolbarItem) {
                Item2 item = (Item2) BoardState.activeItemsById.get(((ToolbarItem) v).getItemId());
                if (item != null && item.minLevel == category) n++;
            }
        }
        return n;
    }

    /** The text followed by a chevron, for the continue and restart buttons. */
    public static CharSequence createChevronSpannable(Context context, float density, String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text).append("  >");
        Drawable chevron = context.getResources().getDrawable(R.drawable.ic_chevron_blk);
        if (chevron != null) {
            int size = (int) (density * 16.0f);
            chevron.setBounds(0, 0, size, size);
            sb.setSpan(new ImageSpan(chevron), sb.length() - 1, sb.length(), 33);
        }
        return sb;
    }

    /** The view of the game over and preview dialogs: the picture and the message. */
    public static View createGameOverView(Context context, CharSequence title) {
        View root = LayoutInflater.from(context).inflate(R.layout.dlg_game_over, null);
        ((TextView) root.findViewById(R.id.textMessage)).setText(title);
        return root;
    }

    /** A tutorial command without moves: clears the marks of the board (state -33 is a clear mark). */
    public final void executeCommand(int state, int x, int y) {
        if (x < 0 && y < 0) {
            for (CardState cell : gameState2.cells) {
                if (CardState.isBaseRange(cell.currentState) || cell.currentState == state) cell.setState(-1, false, true);
            }
        } else if (gameState2.contains(x, y)) {
            gameState2.getCell(x, y).setState(state, false, true);
        }
        boardView.refreshHud();
    }

    /** Ends a solved tutorial or multi puzzle without the completion panel: the next step or puzzle follows. */
    public final void finishSolved() {
        if (isReadOnly) {
            postTutorialAdvance();
        } else {
            setFinishedLayout(true, false);
            getHandler().postDelayed(new ActionTask(this, 2), 200L);
        }
    }

    /** Last step of onStart: the screen is ready for play. */
    public final void finishStart() {
        gameLoaded = true;
        refreshLayout();
    }

    /** Leaves toolbar customizing: the layout is saved and the edit toolbars hidden. */
    public final void finishToolbarEdit() {
        toolbarEditing = false;
        autoHide = false;
        if (stateStore != null) stateStore = null;
        for (Object t : toolbarsById.values()) ((Toolbar) t).setEdit(false);
        findViewById(R.id.menuEdTbConfirm).setVisibility(View.GONE);
        rebuildToolbars(false);
        refreshLayout();
    }

    /** A hint fixes one wrong cell: it gets its answer and is remembered among the fixed cells. */
    public final void fixMistakeCell(ArrayList<Util.Point> fixedCells, Util.Point point, CardState cell) {
        cell.setState(cell.solution == 0 ? 0 : cell.solution, false, true);
        cell.marked = true;
        fixedCells.add(point);
    }

    /** The file holding the user's saved palettes. */
    public final File getPaletteFile(boolean create) {
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        File file = new File(dir, "palettes.dat");
        // the palette slots (GA.loadPalette's pal files) live in this folder; saving one creates it
        if (create) file.mkdirs();
        if (!create && !file.exists()) return null;
        return file;
    }

    /**
     * Ends a pending draw mode (a shown preview) instead of acting on the tap; true when it did.
     */
    public final boolean handlePendingMode() {
        if (hasPendingScroll) {
            restoreBoard();
            return true;
        }
        return false;
    }

    /** An inventory item is active on the board. */
    public final boolean hasActiveItem() {
        return hintMode != 0;
    }

    /** With all, closes the hint dialog and the popups and panels over the board; a touch on the board (false) keeps an item's mode. */
    public final void hideOverlays(boolean all) {
        if (all) closePanels(true);
    }

    /** Puts the items of the saved quickbar (customToolbar) back when its layout was not saved. */
    public final void initCustomToolbar() {
        customToolbar.clearElements(false);
        for (int id : new int[]{145, 150}) {
            View v = (View) clueMap.get(id);
            if (v instanceof ToolbarItem && v.getParent() == null) customToolbar.addElement(-1, cloneItem((ToolbarItem) v), false);
        }
    }

    /** Items used without limit, not counted in the inventory. */
    public final boolean isItemUnlimited(int itemId) {
        return itemId == 16;
    }

    /** The guild items toolbar is shown while playing a normal puzzle with items enabled. */
    public final boolean isItemsToolbarAvailable() {
        return !editMode && !isReadOnly && BoardState.instance.joined;
    }

    /** Primary tools fill or cross cells: the auto, fill and cross modes. */
    public static boolean isPrimaryTool(int mode) {
        return mode == 1 || mode == 2 || mode == 3;
    }

    /** Secondary tools put annotation marks: the letter, level, slash and arrow modes. */
    public static boolean isSecondaryTool(int mode) {
        return mode >= 7 && mode <= 18 && mode != 9 && mode != 10 && mode != 11;
    }

    /** The icon of an item on the board's item buttons. */
    public final int itemIcon(Item2 item) {
        return item == null ? 0 : item.getIcon();
    }

    /** A dialog over the board was shown: the board stops following touches. */
    public final void onDialogShown() {
        stopGameTimers();
        if (boardView != null) boardView.clearSelection();
    }

    /** No hint is left: the lamp changes to the buy-more icon. */
    public final void onHintsExhausted() {
        updateHintButtons();
    }

    /** The toolbars changed place: the board and the panels are laid out again. */
    public final void onLayoutChanged() {
        if (boardView != null) boardView.layoutBoard();
        positionFloatingView();
    }

    /** The puzzle was just solved: the timers stop and the play time is counted (the win sound plays with the result, ActionTask 2). */
    public final void onPuzzleSolved() {
        stopGameTimers();
        accumulatePlayTime();
        UApp.instance.trackEvent("level_end2");
    }

    /** Numbers separated by commas, at most max of them; null or empty text gives an empty array. */
    public static int[] parseIntList(int max, String text) {
        if (text == null || text.length() == 0) return new int[0];
        String[] parts = text.split(",");
        int n = Math.min(parts.length, max <= 0 ? parts.length : Math.max(max, parts.length));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    /** The tools stay shown on the solved board, but only the ones used after solving respond. */
    public final void refreshSolvedState() {
        updateUndoRedoEnabled();
        updateHintButtons();
        updateProgress(true, false);
    }

    /** Refreshes the item states of every toolbar; with all, their layout too. */
    public final void refreshToolbars(boolean relayout, boolean all) {
        updateItemStates();
        if (all) {
            for (Object t : toolbarsById.values()) ((Toolbar) t).invalidate();
        }
        if (relayout) refreshLayout();
    }

    /** Resets the board and its history for a new game (editor, tutorial or a failed load). */
    public final void resetBoardState(boolean resetCells) {
        if (resetCells) gameState2.reset();
        startGame(true);
        resetPuzzle();
    }

    /** Fresh RelativeLayout parameters of the same size, without any rule. */
    public static RelativeLayout.LayoutParams resetLayoutParams(View view) {
        ViewGroup.LayoutParams old = view.getLayoutParams();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(old.width, old.height);
        view.setLayoutParams(lp);
        return lp;
    }

    /** Puts the tutorial board back to the tutorial's start: every cell unknown. */
    public final void resetTutorialBoard() {
        gameState2.reset();
        boardView.resetAll(false);
    }

    /** Puts an item of a saved custom layout that is not on any toolbar back to its home toolbar. */
    public final void restoreExtraItem(ToolbarItem item) {
        Toolbar home = (Toolbar) toolbarsById.get(item.getHomeId());
        if (home != null && item.getParent() == null) home.addElement(-1, item, false);
    }

    /** Marks the puzzle solved in the library and drops its saved progress. */
    public final void saveSolved() {
        gameState.setTypeBits(2);
        gameState.deleteSaves();
        UApp.instance.removePref("started_puzzle");
        saveProgress(true, false, true);
    }

    /** Moves the tutorial on to its next step after the current touch or dialog (only if this step is still current). */
    public final void scheduleRefresh() {
        getHandler().post(new TaskHelper(this, 5, colorIndex));
    }

    /** Enables or disables the tools; a finished board keeps only undo and the menus. */
    public final void setControlsEnabled(boolean enabled, boolean all) {
        for (Object t : toolbarsById.values()) {
            Toolbar toolbar = (Toolbar) t;
            if (all || toolbar != mainToolbar) toolbar.setEnabled(enabled);
        }
    }

    /** The layout of a finished board: the tools are hidden and the continue panel waits for a tap. */
    public final void setFinishedLayout(boolean finished, boolean immediately) {
        animating = finished;
        gameLoaded = true;
        cellSelectPending = finished;
        setToolbarsVisible(null, false);
        setTopBarShown(!finished, immediately);
        refreshLayout();
    }

    /** Items in the page of the items toolbar (8 per page). */
    public final void setItemsPage(int page, boolean animate) {
        bottomToolbar4.scrollTo(page * bottomToolbar4.getWidth(), 0);
    }

    /** Reverses the order of the views in a layout. */
    public static void setReversed(ViewGroup group, boolean reversed) {
        if (group == null || group.getTag() == Boolean.valueOf(reversed)) return;
        if (group.getTag() != null || reversed) {
            int n = group.getChildCount();
            for (int i = 0; i < n - 1; i++) {
                View v = group.getChildAt(n - 1);
                group.removeViewAt(n - 1);
                group.addView(v, i);
            }
        }
        group.setTag(reversed);
    }

    /** Sets the screen mode (the side panel's page) and remembers the previous one. */
    public final void setScreenMode(int mode) {
        prevScreenMode = screenMode;
        screenMode = mode;
        refreshLayout();
    }

    /** Sets the thickness of a toolbar or panel across its axis. */
    public static void setViewSize(View view, int size, boolean vertical, boolean thickness) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        if (vertical) lp.width = size; else lp.height = size;
        view.setLayoutParams(lp);
    }

    /** Reveals the answer on the board: the solution is shown in the cells. */
    public final void showAnswer(boolean viaAd) {
        answerRevealed = true;
        getHandler().postDelayed(new ActionTask(this, 3), viaAd ? 200L : 0L);
    }

    /** Shows the hint dialog built in hintDialog, calling the listener when it is dismissed. */
    public final void showHintDialog(HintDismissListener listener) {
        BottomDialog dialog = hintDialog;
        if (dialog == null) return;
        dialog.dismissListener = listener;
        dialog.show();
    }

    /** Closes the menu popup, or shows it for the anchor. */
    public final void showMenuPopup(View anchor, boolean show) {
        if (!show) dismissPopups();
    }

    /** Closes the colour popup, or shows it for the anchor. */
    public final void showColorPopup(View anchor, boolean show) {
        if (!show) dismissPopups();
    }

    /** Closes the tool popup, or shows it for the anchor. */
    public final void showToolPopup(View anchor, boolean show) {
        if (!show) dismissPopups();
    }

    /** Shows or hides the settings panel. */
    public final void showSettingsPanel(boolean show, boolean animate) {
        setPanelVisible(show, animate);
    }

    /** Status of an inventory slot of the items toolbar: 0 empty, 1 with an item, 2 locked. */
    public final int slotStatus(int slot) {
        return BoardState.instance.isBitSet(40 + slot) ? 1 : 2;
    }

    /** A background picture on a preview image, as on the board. */
    public static void styleBackground(Context context, PixelImageView view) {
        view.setBackgroundColor(0xFFFFFFFF);
    }

    /** Starts the particle effect of the given kind at a board position. */
    public final void startEffect(int kind, float x, float y, float delay, float windowHeight) {
        addParticles(kind, x, y, delay, windowHeight);
        needsRedraw = true;
    }

    /** Refreshes the battery level of the mini status bar. */
    public final void updateBattery(Intent intent) {
        if (intent == null) intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null || batteryBar == null) return;
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        batteryBar.progress = scale > 0 ? level * 100 / scale : 0;
        batteryBar.invalidate();
        if (batteryText != null) batteryText.setText(scale > 0 ? level * 100 / scale + "%" : "");
    }

    /** Refreshes the event item of the items toolbar. */
    public final void updateEventItem(boolean icon, boolean count, boolean animate, boolean force) {
        if (eventItem != null) eventItem.invalidate();
    }

    /** Refreshes the pinned clue bar of one side (0 columns, 1 rows). */
    public final void updateHeaderBar(int side) {
        if (boardView != null) boardView.refreshHandles();
    }

    /** Refreshes the counters shown over the board after a new game. */
    public final void updateHud() {
        updateHintButtons();
        updateUndoRedoEnabled();
        if (boardView != null) boardView.refreshHud();
    }

    /** Refreshes the item counts shown on the items toolbar. */
    public final void updateItemCounters() {
        for (View v : bottomToolbar4.getElementsIter()) {
            // an item button's item is its userInd (createToolbarItem); the hint slot and free units keep their counts
            int id = v instanceof ToolbarItem ? ((ToolbarItem) v).getUserInd() : 0;
            if (id != 0 && v != clearItem3 && !shouldHandleKey(id)) updateToolbarItem((ToolbarItem) v, id);
        }
    }

    /** Enables the items toolbar's buttons that can be used now. */
    public final void updateItemsButtons() {
        boolean can = canEditBoard();
        for (View v : bottomToolbar4.getElementsIter()) v.setEnabled(can);
    }

    /** Refreshes the drop-down menu items after a mode change. */
    public final void updateMenuState() {
        refreshToolbarSelection(false);
    }

    /** Refreshes the overlay of the board (lockbar hints and handles). */
    public final void updateOverlay() {
        if (boardView != null) boardView.overlay.onRefresh();
    }

    /** Applies the colour layers' panel state to the board. */
    public final void updatePanels() {
        if (boardView != null) boardView.refreshHandles();
    }

    /** Refreshes one inventory slot button of the items toolbar. */
    public final void updateSlot(int slot) {
        ToolbarItem item = slot == 1 ? clearItem4 : slot == 2 ? colorItem : listItem;
        bottomToolbar4.addElement(-1, item, false);
        item.setEnabled(false);
    }

    /** Shows the inventory count of an item on its toolbar button. */
    public final void updateToolbarItem(ToolbarItem item, int itemId) {
        int count = BoardState.instance.inventory.getCount(itemId);
        item.setBarText(0, isItemUnlimited(itemId) ? null : String.valueOf(count));
        item.setEnabled(count > 0 || isItemUnlimited(itemId));
    }

    /** A selection on the board could not be made: the board gives a short haptic signal. */
    public final void onSelectionError() {
        if (boardView != null) boardView.view.performHapticFeedback(1);
    }

    /** A clue bar was pinned to the side: the layout follows. */
    public final void onSideBarPinned() {
        refreshLayout();
    }

    /** A clue bar was unpinned: the layout follows. */
    public final void onBarUnpinned() {
        refreshLayout();
    }

    /** Refreshes the toolbar of the active tool after an item was used. */
    public final void updateToolbar() {
        updateToolbarState();
        refreshToolbarSelection(false);
    }

    /** Applies a hint at once (no arrows to wait for): its board state, then the board follows. */
    public final void applyHint(HintResult result) {
        loadPuzzleState(result);
        needsRedraw = true;
        onBoardChanged(false);
        boardView.refreshHud();
    }

    /** Set when a game screen was created (onCreate); nothing resets it. */
    public static boolean gameScreen;
    /** The last code of the editor's solve check (SolverThread), -1 before any. */
    public int lastSolveCode = -1;

    /** The tutorial step to show: the one colorIndex points at (nextTutorialStep advances it). */
    public final GameState nextHintState() {
        return currentLevelInfo();
    }

    /** The editor's background picture is dropped (BackgroundModeCallback): default or no background. */
    public final void clearBackground(boolean none) {
        synchronized (lock) {
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        if (backBar != null) backBar.setVisibility(View.GONE);
        updatePanelLayout(true, false, false);
    }

    /** Places the two cursor hints under the cursor tool item, the second one below the first. */
    public final void positionCursorHints(DiagonalLine arrow1, TextView text1, DiagonalLine arrow2, TextView text2, View layer) {
        int[] at = new int[2];
        int[] origin = new int[2];
        layer.getLocationInWindow(origin);
        View anchor = cursorToolItem != null ? cursorToolItem : layer;
        anchor.getLocationInWindow(at);
        float x = at[0] - origin[0];
        float y = at[1] - origin[1] + anchor.getHeight();
        text1.setX(Math.max(0, x));
        text1.setY(y + 20 * density);
        arrow1.setX(Math.max(0, x));
        arrow1.setY(y);
        text2.setX(Math.max(0, x));
        text2.setY(y + 20 * density + text1.getHeight() + 30 * density);
        arrow2.setX(Math.max(0, x));
        arrow2.setY(y + 20 * density + text1.getHeight());
    }

    /** The side panel finished sliding back in (LeaveListener): the animations end; the bars stay in the footer. */
    public final void onPanelShown(boolean colored) {
        swipeLayout.clearAnimation();
        if (colored) {
            colorBarHolder.clearAnimation();
        } else {
            bottomBar3.clearAnimation();
        }
        refreshLayout();
    }

    /** The side bar's clock (StatusReceiver, once a minute). */
    public final void updateClock() {
        if (titleText == null) return;
        titleText.setText(DateFormat.format(isFlipped ? "HH:mm" : "h:mm", System.currentTimeMillis()));
    }

    /** A dialog over the board closed: timers and input resume. */
    public final void onDialogClosed() {
        if (boardView == null) return;
        resumeIfPending();
        boardView.refreshHud();
    }

    /** The guild classes learned (advanced skills with a level), for the daily statistics. */
    static int learnedClasses(BoardState state) {
        int n = 0;
        for (Booster b : state.advancedSkills) {
            if (b != null && b.level > 0) n++;
        }
        return n;
    }

    /** The answer of a cell as a cell state: its colour, or 0 (crossed) for background. */
    static int answerState(CardState cell) {
        return cell.solution <= 0 ? 0 : cell.solution;
    }

    /** The cell does not show its answer yet (an empty cell counts as right for background). */
    static boolean needsReveal(CardState cell) {
        int answer = answerState(cell);
        return answer == 0 ? cell.currentState >= 1 : cell.currentState != answer;
    }

    /**
     * The line item: reveals the answer of one line (axis 0 column x = line, 1 row y = line).
     * With check only tells whether the line has anything to reveal.
     */
    public final boolean markLine(int axis, int line, boolean check) {
        Grid grid = gameState2;
        int count = axis == 0 ? grid.width : grid.height;
        int length = axis == 0 ? grid.height : grid.width;
        if (line < 0 || line >= count) return false;
        boolean any = false;
        for (int pos = 0; pos < length; pos++) {
            CardState cell = grid.getCell(axis, line, pos);
            if (!needsReveal(cell) && !(cell.currentState == -1 && answerState(cell) == 0)) continue;
            any = true;
            if (check) return true;
            cell.setState(answerState(cell), false, true);
        }
        return any;
    }

    /** The area item: reveals the answers in a rectangle of cells (inclusive); check as markLine. */
    public final boolean applyToRect(Rect rect, boolean check) {
        Grid grid = gameState2;
        boolean any = false;
        for (int y = Math.max(rect.top, 0); y <= Math.min(rect.bottom, grid.height - 1); y++) {
            for (int x = Math.max(rect.left, 0); x <= Math.min(rect.right, grid.width - 1); x++) {
                CardState cell = grid.getCell(x, y);
                if (!needsReveal(cell) && !(cell.currentState == -1 && answerState(cell) == 0)) continue;
                any = true;
                if (check) return true;
                cell.setState(answerState(cell), false, true);
            }
        }
        return any;
    }

    /** Places one lockbar hint text at height y (board view pixels) with its line pointing to the bar. */
    public final void placeLockbarHint(TextView hint, DiagonalLine line, float y, int leftMargin, int rightMargin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hint.getLayoutParams();
        if (lp != null) {
            lp.leftMargin = leftMargin;
            lp.rightMargin = rightMargin;
            lp.topMargin = (int) Math.max(0, y - hint.getHeight() * 0.5f);
            hint.setLayoutParams(lp);
        }
        if (line != null) {
            line.setY(y);
            line.invalidate();
        }
    }

    /** The editor's "+" colour: the picked colour becomes a new palette colour and the drawing tool. */
    public final void addPaletteColor(int color) {
        Grid grid = gameState2;
        if (!editMode || grid.colors.length >= 12) return;
        int[] colors = java.util.Arrays.copyOf(grid.colors, grid.colors.length + 1);
        colors[colors.length - 1] = color;
        grid.colors = colors;
        grid.refreshColors();
        rebuildPalette(false, false);
        PaletteColorSlot slot = findPalette(colors.length - 1);
        if (slot != null) selectTool(slot, true, false);
        markErrors();
        pushHistory(false, false);
    }

    /** Puts the picker's colour first in the recent colours (ED_RECENT_COLORS, at most ColorPickerDialog.r). */
    public static void saveRecentColors(net.margaritov.preference.colorpicker.a picker) {
        int color = picker.b.getColor();
        ArrayList<Integer> recent = new ArrayList<>();
        recent.add(color);
        if (picker.p != null) {
            for (Integer c : picker.p) {
                if (c != color && recent.size() < ColorPickerDialog.r) recent.add(c);
            }
        }
        picker.p = recent;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recent.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(recent.get(i));
        }
        UApp.instance.putStringPref("ED_RECENT_COLORS", sb.toString());
    }

    /** The points of the puzzle just solved (ActionTask 2), for the leaderboard and the result. */
    public int score;
    /** The answer was earned by a rewarded ad while the screen was paused: shown on resume. */
    public boolean answerPending;
    /** The win sound of the result dialog. */
    public MediaPlayer winPlayer;

    /** The result dialog of a puzzle not yet verified: its "bad puzzle" check sets flag (RatingDialogClickListener). */
    public static void bindRating(View view, final java.util.concurrent.atomic.AtomicBoolean flag) {
        View bad = view.findViewById(R.id.btnBadPuzzle);
        if (bad == null) return;
        bad.setVisibility(View.VISIBLE);
        bad.setOnClickListener(v -> {
            flag.set(!flag.get());
            v.setSelected(flag.get());
        });
    }

    /** The comments of the puzzle: they live on the server, which this build has not got. */
    public final void openComments() {
        UApp.showToast(this, getString(R.string.network_error_hint), false);
    }

    /** Asks for a rating of the solved puzzle: the preview with its rating bars opens. */
    public final void showRatePrompt() {
        if (boardView == null || isFinishing() || !gameState.isRated()) return;
        CustomDialog dlg = new CustomDialog(this);
        dlg.setTitleRes(R.string.rating);
        dlg.addButtonRes(R.string.Cancel, null);
        dlg.addButtonRes(R.string.Ok, new DialogAction2(this));
        dlg.show(false);
    }

    /** The rate prompt's Ok: the puzzle preview opens (its rating bars). */
    static final class DialogAction2 implements View.OnClickListener {
        final GA game;

        DialogAction2(GA game) {
            this.game = game;
        }

        @Override
        public void onClick(View v) {
            game.showDialog(false);
        }
    }

    /** The loading dialog of a rewarded ad (UApp.showRewardedAd). */
    public com.mimeno.jcross.MessageDialog.BottomDialog adDialog;

    /** The status count (getStatusText) has reached its total: the item tip shows it in plain colour. */
    public static boolean isPuzzleNearlyFull() {
        BoardState state = BoardState.instance;
        if (state.hasActiveSnapshot(true)) {
            return state.activeDialog.getDoneCount() >= state.activeDialog.getTotalCount();
        }
        return state.stats.getCount(192) >= state.getTotalCount();
    }

    /** Auto-fill items used on this puzzle (GameClickListener 28); the tenth sets an achievement flag. */
    public int itemsUsed;
}
