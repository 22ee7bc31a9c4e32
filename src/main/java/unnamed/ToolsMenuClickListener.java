/*
 * Handles every entry of a tools dialog over the GA puzzle activity: the actionId given at
 * construction picks one branch of onClick. Most branches dismiss the dialog, delegate to an
 * activity method, log an analytics name through UApp.instance and then call applyFlaggedState.
 * The print branch renders the board off-screen into a bitmap, overriding activity and board
 * settings for the draw and restoring them afterwards, then sends the bitmap and a title to the
 * platform PrintManager. Other branches remove or reload the background picture, toggle compact
 * toolbars, open a toolbar-editing session or restart the puzzle.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class ToolsMenuClickListener implements View.OnClickListener {
    /**
     * Picks the onClick branch: 0 to 15 are named actions, and any other value restarts the
     * puzzle.
     */
    public final int actionId;
    public final GA activity;
    public final Dialog dialog;

    public ToolsMenuClickListener(GA activity, Dialog dialog, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (actionId) {
            case 0:
                GA activity = this.activity;

                // hasPendingChanges is checked before dismiss, as in case 1 and the default
                // branch, so when it is true the click does nothing and the dialog stays open.
                if (activity.hasPendingChanges()) {
                    return;
                }

                dialog.dismiss();
                activity.onClickToolsFillTrivial(view);
                UApp.instance.logEvent("open_zen_trivial");

                activity.applyFlaggedState();

                return;
            case 1:
                activity = this.activity;

                if (activity.hasPendingChanges()) {
                    return;
                }

                dialog.dismiss();
                activity.onClickToolsCheckCorrect(view);
                UApp.instance.logEvent("open_zen_check_correct");

                activity.applyFlaggedState();
                return;

            case 2:
                // Unlike cases 0 and 1, rotation dismisses the dialog without checking
                // hasPendingChanges.
                dialog.dismiss();
                activity = this.activity;

                activity.onClickToolsRotate(view);
                UApp.instance.logEvent("open_zen_rotate");

                activity.applyFlaggedState();

                return;
            case 3: {
                // The dialog is dismissed before the guards, so printing with no board view or in
                // edit mode just closes it.
                dialog.dismiss();
                activity = this.activity;

                BoardAnimator v0 = activity.boardView;
                if (v0 == null) {
                    return;
                }

                boolean high_res = activity.editMode;
                if (high_res) {
                    return;
                }

                Grid grid = activity.gameState2;
                if (high_res) {
                    return;
                }

                String author;
                LayoutState context;
                // размеры страницы в пикселях при 300 dpi
                int pageH = (int) ((int) (259.0F - LayoutState.marginPt * 25.4F / 72.0F) * 11.811024F);
                ClueSet[] clues = grid.clueSets;
                // Bitmap size is the board plus clue depth plus 1.26 cells, each cell taking 7 ×
                // 11.811024 ≈ 82.68 px; e.g. width 10 with clue depth 5 gives 16.26 × 82.68 ≈ 1344
                // px.
                float v2 = clues[1].depth + grid.width + 1.26F;
                float v3 = clues[0].depth + grid.height + 1.26F;
                int v1 = (int) (v2 * 7.0F * 11.811024F);
                int v4 = (int) (v3 * 7.0F * 11.811024F);

                // Too wide for 2244 px or too tall for pageH means scaling with the aspect ratio
                // kept: full 2244 width is tried first, otherwise the height is fitted to pageH.
                // E.g. 3000×2000 against pageH 2800 gives fitH 1496, so the bitmap is 2244×1496.
                if (v1 > 2244 || v4 > pageH) {
                    float h = v4;
                    float w = v1;
                    int fitH = (int) (2244.0F * h / w);
                    if (fitH < pageH) {
                        v1 = 2244;
                        pageH = fitH;
                    } else {
                        v1 = (int) (pageH * w / h);
                    }
                    v4 = pageH;
                }
                Bitmap bm = Bitmap.createBitmap(v1, v4, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                // The view is laid out at bitmap size times density while the canvas is scaled by
                // 1/density, so the drawing fills the bitmap exactly; e.g. density 2 lays out 2688
                // px into a 1344 px bitmap at scale 0.5.
                double v5 = activity.getResources().getDisplayMetrics().density * 1.0D;
                v1 = (int) (v1 * v5);
                v4 = (int) (v4 * v5);
                float invScale = (float) (1.0D / v5);
                canvas.scale(invScale, invScale);

                {
                    // сохраним "внутреннее" и поставим свое
                    float bkup_sx = activity.scrollX,
                            bkup_sy = activity.scrollY,
                            bkup_scale = activity.scale;

                    boolean bkup_animating = v0.animating;
                    boolean bkup_mMouseDown = v0.isDragging;
                    boolean bkup_autoCheck = activity.autoCheck;
                    boolean bkup_isMuted = activity.isMuted;
                    boolean bkup_autoSave = activity.twoSidedNumbers;

                    // отключаем
                    {
                        activity.isMuted = false;
                        activity.autoCheck = false;
                        activity.twoSidedNumbers = false;

                        // Every board and clue cell gets updateMode 1 and no transition delay, and
                        // both colour layer offsets and animState are zeroed, before the one-off
                        // draw.
                        for (CardState card : grid.cells) {
                            card.updateMode = 1;
                            card.transitionDelay = 0.0F;
                        }
                        for (int i = 0; i < 2; i++) {
                            for (CardState card : clues[i].cells) {
                                card.updateMode = 1;
                                card.transitionDelay = 0.0F;
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            activity.colorLayers[i].offset = 0;
                        }
                        activity.animState = 0;
                        BoardAnimator board = activity.boardView;
                        board.dirty = true;
                        board.updateLayerType();
                    }

                    // Measuring and laying out the live board view at the bitmap size lets its
                    // normal drawing code produce the print image; it keeps that layout until the
                    // requestLayout below.
                    View boardView = activity.boardView.view;
                    boardView.measure(View.MeasureSpec.makeMeasureSpec(v1, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(v4, View.MeasureSpec.EXACTLY));
                    activity.boardView.isEditing = true;
                    boardView.layout(0, 0, v1, v4);
                    canvas.drawColor(0xFFFFFFFF);
                    boardView.draw(canvas);
                    {
                        // возвращаем настройки обратно
                        canvas.setBitmap(null);
                        BoardAnimator board = activity.boardView;
                        board.dirty = false;
                        activity.scrollX = bkup_sx;
                        activity.scrollY = bkup_sy;
                        activity.scale = bkup_scale;
                        board.animating = bkup_animating;

                        board.isDragging = bkup_mMouseDown;
                        activity.autoCheck = bkup_autoCheck;
                        activity.isMuted = bkup_isMuted;
                        activity.twoSidedNumbers = bkup_autoSave;
                        board.updateLayerType();
                    }
                    // A fresh layout is requested only while the board view is still the same
                    // object, taking it back to its on-screen size.
                    if (boardView == activity.boardView.view) {
                        boardView.requestLayout();
                    }
                    activity.boardView.refreshBoard();
                }

                Context appContext = activity.appContext;
                // LayoutState carries the print options handed to PrintAdapter: offset 10, colour
                // when the grid is coloured, and highlighted set.
                context = new LayoutState(appContext);
                context.offset = 10.0F;
                context.selected = grid.colored;
                context.highlighted = true;

                String title;
                // The title shows the puzzle name, with any extra text in parentheses, only when
                // the show_names setting is on, else "???"; an author line and the site string
                // follow on new lines.
                if (UApp.instance.getBool("show_names", false)) {
                    PuzzleInfo info = new PuzzleInfo();
                    activity.gameState.fillInfo(info);
                    title = info.name;
                    if (!TextUtils.isEmpty(info.extra)) {
                        title = title + " (" + info.extra + ")";
                    }
                } else {
                    title = "???";
                }
                if (!TextUtils.isEmpty(author = activity.gameState.getLabel())) {
                    title = TextUtil.concat(title, "\n") + activity.getString(R.string.Author) + ": " + author;
                }
                title = TextUtil.concat(title, "\n") + activity.getString(R.string.nk_com_site);

                UApp.instance.logEvent("print");
                TaskRunnable2 r = new TaskRunnable2(17, bm);
                // Printing starts only for a non-empty bitmap; colour mode follows
                // context.selected, that is grid.colored, and any portrait paper size is accepted.
                if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0
                        && !CommonUtils.isNullOrEmpty("Nonogram")) {
                    PrintManager printManager = (PrintManager) appContext.getSystemService(Context.PRINT_SERVICE);
                    PrintAttributes build = (new PrintAttributes.Builder()).
                            setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT).
                            setColorMode(context.selected ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME).
                            build();
                    printManager.print("Nonogram", new PrintAdapter(context, context.highlighted, title, bm, context.offset, r), build);
                }
                activity.applyFlaggedState();
                return;
            }
            case 4:
                dialog.dismiss();
                this.activity.onClickToolsInvert(view);
                return;

            case 5:
                dialog.dismiss();
                this.activity.onClickToolsLayBack(view);
                return;
            case 6: {
                dialog.dismiss();
                activity = this.activity;
                boolean removed;
                // Recycling and clearing the bitmap happen together under activity.lock; the view
                // updates run afterwards outside the lock, and only when a bitmap was present.
                synchronized (activity.lock) {
                    Bitmap background = activity.backgroundBitmap;
                    if (background != null) {
                        background.recycle();
                        activity.backgroundBitmap = null;
                        removed = true;
                    } else {
                        removed = false;
                    }
                }
                if (removed) {
                    View backgroundView = activity.backBar;
                    if (backgroundView != null) {
                        backgroundView.setVisibility(View.GONE);
                        activity.updatePanelLayout(true, false, false);
                    }
                    activity.boardView.refreshHud();
                }
                return;
            }
            case 7:
                // the last used background picture (its file stays when case 6 removes it)
                dialog.dismiss();
                this.activity.reloadBackground();
                return;
            case 8:
                dialog.dismiss();
                activity = this.activity;
                // The flipped value is stored under COMPACT_TOOLBAR before the toolbars are
                // resized.
                activity.compactMode = !activity.compactMode;
                UApp.instance.putBool("COMPACT_TOOLBAR", activity.compactMode);
                activity.applyToolbarSizing();
                return;
            case 9:
                dialog.dismiss();
                activity = this.activity;
                activity.rebuildToolbars(true);
                return;
            case 10:
                dialog.dismiss();
                // Runs the same lock action as case 11 but logs nothing and skips
                // applyFlaggedState.
                this.activity.onClickToolsLock(null);
                return;
            case 11:
                activity = this.activity;
                dialog.dismiss();

                activity.onClickToolsLock(null);

                UApp.instance.logEvent("open_zen_lock");

                activity.applyFlaggedState();
                return;
            case 12:
                activity = this.activity;

                dialog.dismiss();
                activity.onClickToolsUnlock(view);

                UApp.instance.logEvent("open_zen_unlock_all");

                activity.applyFlaggedState();
                return;
            case 13:
                activity = this.activity;

                dialog.dismiss();
                activity.onClickToolsDiscard(view);

                UApp.instance.logEvent("open_zen_discard");

                activity.applyFlaggedState();
                return;
            case 14:
                activity = this.activity;

                dialog.dismiss();
                activity.onClickToolsViewAnswer(view);

                UApp.instance.logEvent("open_zen_answer");

                activity.applyFlaggedState();
                return;
            case 15:
                dialog.dismiss();

                activity = this.activity;

                // The dialog is already gone, so when the activity is animating, already in this
                // mode (autoHide) or read-only, the click only closes it.
                if (activity.animating)
                    return;
                if (activity.autoHide)
                    return;
                if (activity.isReadOnly)
                    return;

                activity.restoreBoard();
                activity.closeHintDialog();
                activity.setPanelVisible(false, true);

                if (activity.dirty) {
                    activity.dirty = false;
                    activity.updateStylusButton();
                }

                // Setting autoHide here trips the guard above, so a second click cannot start a
                // second editing session.
                activity.autoHide = true;

                // готовим панели
                {
                    activity.customToolbar.dragController = null;
                    activity.customToolbar.dragActive = false;
                    ((ViewGroup) activity.customToolbar.getParent()).removeView(activity.customToolbar);
                    // Finds bottomToolbar's index so customToolbar is inserted just before it; if
                    // it is not found the index ends at the child count and the toolbar is
                    // appended.
                    int indexToAdd = 0;
                    for (; indexToAdd < activity.mainLayout.getChildCount(); indexToAdd++) {
                        if (activity.mainLayout.getChildAt(indexToAdd) == activity.bottomToolbar)
                            break;
                    }
                    activity.mainLayout.addView(activity.customToolbar, indexToAdd); //insertBeforeView
                    // The cast needs mainLayout to give its children margin layout params; both
                    // margins are cleared so the moved toolbar sits flush.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) activity.customToolbar.getLayoutParams();

                    lp.topMargin = 0;
                    lp.leftMargin = 0;
                    activity.customToolbar.requestLayout();

                    activity.customToolbar.setVerticalMode(activity.verticalLayout, true);
                    activity.setToolbarVisible(true, false);
                    activity.updateToolbarState2();
                    activity.layoutToolbars();
                    activity.layoutToolbars2();

                    activity.setTopBarShown(true, true);
                    activity.setToolbarVisible(null, true);
                    activity.setToolbarsVisible(null, true);
                    activity.setSecondaryToolbarVisible(null, true);

                    activity.leftToolbar2.setVisibility(View.INVISIBLE);
                    activity.bottomRightToolbar.setVisibility(View.INVISIBLE);
                    if (activity.colorBarHolder != null)
                        activity.colorBarHolder.setVisibility(View.GONE);

                    activity.extraToolbar.setVisibility(View.VISIBLE);
                    activity.bottomBar4.setVisibility(View.VISIBLE);
                    activity.centerToolbar.setVisibility(View.VISIBLE);

                    // A new ToolbarEditSession replaces any previous stateStore, and the eight
                    // toolbars are registered with it in this order.
                    activity.stateStore = new ToolbarEditSession(activity);
                    activity.stateStore.add(activity.centerToolbar);

                    activity.stateStore.add(activity.extraToolbar);

                    activity.stateStore.add(activity.bottomToolbar2);
                    activity.stateStore.add(activity.leftToolbar);
                    activity.stateStore.add(activity.bottomToolbar);
                    activity.stateStore.add(activity.customToolbar);

                    activity.stateStore.add(activity.bottomToolbar3);

                    activity.stateStore.add(activity.mainToolbar);
                    activity.refreshLayout();

                    activity.boardView.refreshHandles();
                }

                UApp.instance.logEvent("");

                return;
            default:
                activity = this.activity;

                if (activity.hasPendingChanges()) {
                    return;
                }

                dialog.dismiss();
                // In edit mode the grid is reset at once, recorded in history and its timers
                // stopped; otherwise a confirmation dialog asks first, with Ok running
                // ActionClickListener6 action 4 on this listener.
                if (activity.editMode) {
                    activity.gameState2.reset();
                    activity.pushHistory(false, true);
                    activity.stopGameTimers();
                } else {
                    CustomDialog v1 = new CustomDialog(activity);
                    v1.setTitleRes(R.string.ask_restart);
                    v1.addButtonRes(R.string.Cancel, null);
                    v1.addButtonRes(R.string.Ok, new ActionClickListener6(4, this));
                    v1.show(true);
                }
                // The event is logged in both paths, whether or not the user later confirms.
                UApp.instance.logEvent("open_zen_restart");
        }
    }
}
