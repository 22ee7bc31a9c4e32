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
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import unnamed.BaseActivity;
import unnamed.ItemRules;
import unnamed.PairList;
import unnamed.SpriteSpec;

public class GA extends BaseActivity {
    /**
     * Assigned once, as the last step of the first static block. The field is final, but the array
     * and its PairList entries are not, so any caller could still change their contents.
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
        hole.nextEffect = 3;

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
        ripA.directional = true;
        ripA.horizontal = true;
        ripA.tumbling = true;
        ripA.nextEffect = 4;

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
        ripB.directional = true;
        ripB.horizontal = false;
        ripB.tumbling = true;
        ripB.nextEffect = 4;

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
        debrisLarge.tumbling = true;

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
        debrisSmall.tumbling = true;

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
        cloth.tumbling = true;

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
        spikeSmall.nextEffect = 8;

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
        spikeLarge.nextEffect = 9;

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
        ramCloudA.nextEffect = 11;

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
        ramDebris.nextEffect = 12;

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
        ramCloudB.nextEffect = 14;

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
        firework.nextEffect = 15;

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
}
