/*
 * Builds and runs a modal Android dialog for one city (a GameState.Puzzle). Depending on the
 * city's state it opens on a summary view, a build/upgrade picker with resource sliders, or one of
 * four action sections: building levels, caravan slots, research-item batches or trains. Nearly
 * all game data and the current selections live in the shared GameState.Scoring object, and the
 * dialog reads and writes it directly. show() must run first because it sets activity, controller,
 * city and root, which every other method uses. While a build is under way or the tip panel is
 * shown, refreshDialog reposts itself about once a second; the dismiss listener nulls activity and
 * dialog, and the posted callbacks check for that before doing anything.
 */
package com.mimeno.jcross.g;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.jcross.ColorIds;
import com.mimeno.jcross.DrawableIds;
import com.mimeno.jcross.ExtraIds;
import com.mimeno.jcross.LayoutIds;
import com.mimeno.jcross.MessageDialog;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.ViewIds;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.util.ViewStorageUtil;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;

import drawables.PatternDrawable;

/**
 * One dialog instance serves one show() call. It registers itself as an activity lifecycle
 * callback so that ticking stops on pause and restarts on resume.
 */
public class CityBuildDialog extends BaseAdActivity.LifecycleCallback {
    /**
     * Fractions of the time bar passed to timeBar.setSegments when the selected build grants an
     * extra bonus (blendMode in showBuildingPicker): four equal quarters.
     */
    private static final float[] scaleSteps = new float[]{0.25f, 0.5f, 0.75f, 1.0f};

    private BaseAdActivity activity;
    private GameDialogs controller;
    private Dialog dialog;
    /**
     * The city shown. Every section, cost label and callback reads it rather than taking it as a
     * parameter.
     */
    private GameState.Puzzle city;
    /**
     * city.owned as it was when show() ran. refreshDialog dismisses the dialog as soon as the live
     * value differs, so the dialog is never left showing a level that has already changed.
     */
    private int startCount;
    private TextView primaryButton, secondaryButton;
    /**
     * Computed once in show() from the city's lock state and its available lists. They decide
     * which header rows are visible, and showSummary reads them again to choose the header
     * visibility and the bottom padding.
     */
    private boolean canOpenBuilding, canOpenMarket, canResearch, canSend;
    /**
     * hasActions is true when the city has one of the four action sections and is not paused.
     * showsTip can only be true when hasActions is false, so the container holds either an action
     * section or the tip panel.
     */
    private boolean hasActions, showsTip;
    /**
     * True while the full level preview replaces the content. refreshBarrel treats it like
     * buildMode and draws the barrel expanded.
     */
    private boolean showingPreview;
    /**
     * selectedLevel is the item entry id the picker was opened with, 0 meaning a plain next-level
     * build. savedLevel keeps it while the preview is open so the back button can reopen the same
     * picker.
     */
    private int selectedLevel, savedLevel;

    /**
     * Run after the dialog is dismissed and after several in-dialog changes, such as a new row
     * selection or a tab switch.
     */
    private Runnable onDone;
    private GameDialogs.ActionCallback buildListener;
    private GameDialogs.ChoiceHandler upgradeListener;
    private GameDialogs.CancelCallback cancelListener;
    /**
     * onAction runs after a successful confirm in an action section, once the dialog is dismissed.
     * onRefresh runs at the end of every barrel callback.
     */
    private Runnable onAction;
    private Runnable onRefresh;

    /**
     * Set from canUpgrade() each time the picker opens. While it is true the picker hides the
     * sliders and the build/finish buttons and shows the upgrade info instead.
     */
    private boolean upgradeMode;
    /**
     * Set once showHintOnce has swapped the build button for the finish button. After that
     * showBuildingPicker no longer wires up the build button.
     */
    private boolean finishShown;

    private LimitedLinearLayout root;

    private View headerView;
    private ViewGroup container;
    private ViewGroup extraContainer;
    /**
     * One view per listed row of the current action section. In the research-item, caravan and
     * train sections the position equals the data index. In the building section rows follow
     * GameState.buildingOrder and each row's tag holds the building index, so lookups go through
     * the tag (getItemView, selectItemView).
     */
    private View[] rows;
    private GameDialogs.ItemAdapter slotAdapter;
    private CorrectGridView slotGrid;
    /**
     * The slot arrays hold one entry in the research-item section and four in the caravan and
     * train sections. The refresh methods index them by those counts.
     */
    private ToolbarItem[] slotItems, slotCounts;
    private View[] levelViews, slotFrames, slotBorders;
    private TextView[] levelLabels;
    private ImageView[] levelIcons;
    private TextView statLabelA, statLabelB, statLabelC;
    private View confirmButton;
    private TextView countLabel, levelCountLabel;
    private TextView headerLabel, slotTotalLabel;
    private TextView tabLabelA, tabLabelB;
    private TextView timeLabel;
    private ProgrBarRRect timeBar;
    private SeekBar levelSlider;
    /**
     * buildMode becomes true once the picker has opened and stays true, which makes the preview's
     * back button return to the picker. showWarehouse mirrors a stored preference that adds
     * warehouse counts to the slider labels.
     */
    private boolean buildMode, showWarehouse;
    /**
     * hintShown is true while the slider hint arrow is animating. sliderTouched records a real
     * user drag; it cancels the delayed hint and lets the build click store the hint preference.
     */
    private boolean hintShown, sliderTouched;

    private View progressPanel;

    private ImageView closeButton;
    private ProgrBarrel barrel;

    private TextView titleLabel, subtitleLabel, detailLabel;

    /**
     * Non-null only after the picker has passed the warehouse check. While it is set, canBuild and
     * canUpgrade both return false and showBuildingPicker returns early.
     */
    private GameState.BuildInfo selectedBuild;
    /**
     * Parallel arrays indexed by the slot index in selectedBuild.slots, not by display order.
     * sliderValues holds the amount picked for each slot, already clamped; sliderMaxes holds each
     * slider's upper bound.
     */
    private SeekBar sliders[];
    private int sliderValues[], sliderMaxes[];
    private TextView sliderLabels[];

    /**
     * Click handler for the resource icons in the picker rows. The icon's tag is the item
     * definition set while building the row, and any other tag is ignored.
     */
    private View.OnClickListener onSlotClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (!(tag instanceof GameState.ItemDef)) return;
            GameState.ItemDef item = (GameState.ItemDef) tag;
            GameDialogs.showItemPopup(activity, null, v, root, true, item, false, false, false);
        }
    };

    /**
     * Handed to bindCityPanel as its close action. It refreshes first so the buttons reflect the
     * new state, then dismisses. The null check covers calls that arrive after the dialog was
     * already dismissed.
     */
    private Runnable closeAction = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) return;
            refreshDialog();
            updateButtons();
            dialog.dismiss();
        }
    };

    /**
     * Same refresh as closeAction, but it keeps the dialog open and notifies onDone instead of
     * dismissing.
     */
    private Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            if (dialog == null) return;
            refreshDialog();
            updateButtons();
            if (onDone != null) onDone.run();
        }
    };

    /**
     * Receives results from the city panel bound in refreshExtra. While the puzzle is not yet
     * ready the dialog updates itself, including the progress circle for types 16 and 24, whose
     * bottom panel shows it. The result is then forwarded to buildListener, and the dialog closes
     * once the puzzle reports ready.
     */
    private final GameDialogs.ActionCallback actionCallback = new GameDialogs.ActionCallback() {
        @Override
        public void onAction(GameState.Puzzle puzzle, int first, int second, GameState.BuildResult result) {
            if (!puzzle.isReady()) {
                refreshDialog();
                updateButtons();
                if (city.type == 16) showLevelProgress();
                else if (city.type == 24) showAirProgress();
            }
            if (buildListener != null) buildListener.onAction(puzzle, first, second, result);
            if (puzzle.isReady()) dialog.dismiss();
        }
    };

    /**
     * Refreshes the dialog, then forwards the choice to upgradeListener. When no listener was
     * given it asks the controller to refresh its page instead.
     */
    private final GameDialogs.ChoiceHandler choiceCallback = new GameDialogs.ChoiceHandler() {
        @Override
        public void apply(GameState.Puzzle puzzle, int count, boolean first, boolean second) {
            refreshDialog();
            updateButtons();
            if (upgradeListener != null) upgradeListener.apply(puzzle, count, first, second);
            else controller.refreshPage();
        }
    };

    /**
     * Posted by refreshDialog with a 990 ms delay. Each run calls refreshDialog again, which
     * reposts it while a refresh still reports more to update, giving roughly one tick per second.
     */
    private Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            refreshDialog();
        }
    };

    /**
     * Passed to updateBarrel in refreshBarrel. When the city is ready and has an action section,
     * it refreshes that section's cost labels. The branches follow the section show() built: an
     * airship city has the building section with level labels, a caravan city the caravan rows, a
     * train city the research-item rows and a research city the train rows.
     */
    private Runnable barrelCallback = new Runnable() {
        @Override
        public void run() {
            refreshDialog();
            if (city.isReady() && hasActions) {
                if (city.isAirship()) refreshLevelLabels(true);
                else if (city.isCaravan()) refreshCaravanCosts();
                else if (city.isTrain()) refreshAirshipCosts();
                else if (city.isResearch()) refreshTrainCosts();
            }
            if (onRefresh != null) onRefresh.run();
        }
    };

    /**
     * A fresh build is possible only while no picker build is selected and the city itself allows
     * starting one.
     */
    private boolean canBuild() {
        return selectedBuild == null && city.canStartBuild();
    }

    /**
     * True only for a city in rebuild state that has at least one level and is neither locked nor
     * pending. The canBuild check makes the two actions exclusive, so the buttons never offer
     * both.
     */
    private boolean canUpgrade() {
        if (selectedBuild != null) return false;
        if (!city.isRebuild()) return false;
        if (canBuild()) return false;
        if (city.owned == 0 || city.isLocked() || city.isPending()) return false;
        return true;
    }

    /**
     * Switches the train section between its two tabs through GameState.Scoring. Repeated taps on
     * the active tab and taps while paused do nothing. The order matters: tabs and row icons
     * first, then the slot toolbar recalculated with first=true.
     */
    private void selectTab(int index) {
        if (GameState.Scoring.activeTab == index) return;
        if (city.isPaused()) return;
        GameState.Scoring.setActiveTab(index, true);
        refreshTabs();
        refreshTrainIcons();
        refreshToolbarSlots(true);
        if (onDone != null) onDone.run();
    }

    /**
     * Converts dp to pixels with the controller's density, e.g. 15 dp at density 2.0 gives 30 px
     * of bottom padding on the spacer.
     */
    private void setBottomPadding(int dp) {
        int px = (int) (dp * controller.density);
        root.findViewById(ViewIds.bottomSpacer).setPadding(0, 0, 0, px);
    }

    /**
     * Turns a duration in minutes into a cost from the city's first cost table and formats it. The
     * colour depends on city.isAffordable(), not on this particular cost.
     */
    private void setCostText(TextView label, int minutes) {
        label.setText(GameDialogs.formatMinutes(city.getCost(city.costTables[0], minutes), true));
        label.setTextColor(activity.getResources().getColor(city.isAffordable() ? ColorIds.done : ColorIds.normal));
    }

    /**
     * With an action section and top=true the three labels get no top margin; otherwise they get 5
     * dp. showSummary passes true and hideDetails false.
     */
    private void setMargins(boolean top) {
        int pxMargin = (int) ((hasActions && top ? 0 : 5) * controller.density);
        ((ViewGroup.MarginLayoutParams) titleLabel.getLayoutParams()).topMargin = pxMargin;
        titleLabel.requestLayout();
        ((ViewGroup.MarginLayoutParams) subtitleLabel.getLayoutParams()).topMargin = pxMargin;
        subtitleLabel.requestLayout();
        ((ViewGroup.MarginLayoutParams) detailLabel.getLayoutParams()).topMargin = pxMargin;
        detailLabel.requestLayout();
    }

    /**
     * Builds the research-item section, which show() uses for train cities. Rows list the leading
     * available research items; one slot pair shows the selected item's input and output, a slider
     * picks how many to build, and confirm calls tryAirshipUpgrade. The build count is reset to 1
     * before anything reads it.
     */
    private void addAirshipSection(LayoutInflater inflater) {
        int pxMargin5 = (int) (5 * controller.density);
        int pxMargin7 = (int) (7 * controller.density);

        headerView.setPadding(headerView.getPaddingLeft(), pxMargin7, headerView.getPaddingRight(), pxMargin7);
        ((ViewGroup.MarginLayoutParams) headerView.getLayoutParams()).topMargin = pxMargin5;
        headerView.requestLayout();
        ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = pxMargin7;
        container.requestLayout();

        View view = inflater.inflate(LayoutIds.airshipSection, null);

        ImageView imageBackdrop = view.findViewById(ViewIds.airshipBackdrop);
        imageBackdrop.setImageDrawable(new PatternDrawable(activity, DrawableIds.airshipPattern, false, 10, 0, 0));

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup group = view.findViewById(ViewIds.rowContainer);

        levelSlider = view.findViewById(ViewIds.slider);
        confirmButton = view.findViewById(ViewIds.confirmButton);
        countLabel = view.findViewById(ViewIds.countLabel);

        GameState.Scoring.setBuildCount(1);

        // only the leading available items are listed
        int count = 0;
        // The scan stops at the first unavailable item, so items after it are not listed even if
        // available: with [available, available, unavailable, available] the count is 2, and rows
        // index straight into researchItems.
        while (count < GameState.Scoring.researchItems.length && !GameState.Scoring.researchItems[count].isUnavailable()) {
            count++;
        }

        rows = new View[count];
        slotFrames = new View[1];
        slotItems = new ToolbarItem[1];
        slotBorders = new View[1];
        slotCounts = new ToolbarItem[1];

        // Grid cells are tagged with their reward entry by the adapter. Tapping one only shows
        // that item's popup; it does not fill a slot in this section.
        View.OnClickListener onItemIcon = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof GameState.RewardEntry)) return;
                GameState.RewardEntry rsrc = (GameState.RewardEntry) tag;
                GameDialogs.showItemPopup(activity, null, v, root, true, rsrc.item, true, true, false);
            }
        };

        // The slot item and count views carry an item definition id as their tag (d.idA and d.idB,
        // set in refreshSlider). A missing definition is ignored.
        View.OnClickListener onBorderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int pos = (Integer) tag;
                GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(pos);
                if (item == null) return;

                GameDialogs.showItemPopup(activity, null, v, root, true, item, false, true, false);
            }
        };

        slotGrid = view.findViewById(ViewIds.itemGrid);
        slotAdapter = new GameDialogs.ItemAdapter(activity, GameState.Scoring.rewards, GameDialogs.ItemAdapter.ItemListMode.AIRSHIP, onItemIcon);
        slotGrid.setAdapter(slotAdapter);

        GameDialogs.setupGrid(slotGrid, 7);

        // A completed item first opens an info dialog. When that closes, the row is rebound
        // without re-initialising, the item becomes the selection and the slider is recomputed
        // from scratch. Any other item is selected directly unless it already is.
        View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v5) {
                if (city.isPaused()) return;

                Object tag = v5.getTag();
                if (!(tag instanceof Integer)) return;
                final int index = (Integer) tag;
                final GameState.ResearchItem item = GameState.Scoring.researchItems[index];
                if (item.isComplete()) {
                    if (!controller.canNavigate(CityBuildDialog.this)) return;

                    (new GameDialogs.InfoDialog()).show(activity, city, item, controller, true, new Runnable() {
                        @Override
                        public void run() {
                            // rows[index] is valid because rows and researchItems share indices
                            // for the listed leading items.
                            buildingSlotBind(rows[index], item, false);
                            GameState.Scoring.setSelectedResearch(index, true);
                            refreshSlider(true, true);
                            slotAdapter.notifyDataSetChanged();
                            if (onDone != null) onDone.run();
                        }
                    });
                } else {
                    if (GameState.Scoring.selectedResearchIndex() == index) return;
                    GameState.Scoring.setSelectedResearch(index, true);
                    refreshSlider(true, true);
                }
            }
        };

        // Each row's tag is its index so onRowClick can map a tap back to researchItems.
        for (int x = 0; x < count; ++x) {
            final GameState.ResearchItem item = GameState.Scoring.researchItems[x];
            View childView = inflater.inflate(LayoutIds.cityRow, null);
            group.addView(childView, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rows[x] = childView;
            childView.setTag(x);
            childView.setOnClickListener(onRowClick);

            // init=true sets the name and icon once; later calls only update the lock and cost
            // visibility.
            buildingSlotBind(childView, item, true);
        }

        // Needs rows filled first, since it writes into each row's cost label.
        refreshAirshipCosts();

        slotFrames[0] = view.findViewById(ViewIds.slotFrame1);
        slotItems[0] = view.findViewById(ViewIds.slotItem1);
        slotBorders[0] = view.findViewById(ViewIds.slotBorder1);
        slotCounts[0] = view.findViewById(ViewIds.slotCount1);

        int pxItemPadding = (int) (5 * controller.density);

        {
            // The section has a single slot pair: index 0 shows the input item and the per-batch
            // count, and the count slot shows the output item and the total cost.
            ToolbarItem item = slotItems[0], slot = slotCounts[0];

            item.setPadding(pxItemPadding);
            slot.setPadding(pxItemPadding);

            GameDialogs.styleToolbarItem(activity, item, controller.density, false, false, -1, false, false, false);
            GameDialogs.styleToolbarItem(activity, slot, controller.density, false, false, -1, false, false, false);

            slotFrames[0].setBackgroundResource(DrawableIds.slotFrame);
            slotBorders[0].setBackgroundResource(DrawableIds.slotFrame);

            item.setOnClickListener(onBorderClick);
            slot.setOnClickListener(onBorderClick);
        }

        // The slider is zero-based while the build count starts at 1: progress 2 means 3 builds.
        // Changes made in code are ignored, and refreshSlider(false, false) only updates the texts
        // and the confirm button.
        levelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                int count = GameState.Scoring.getBuildCount();
                if (count == progress + 1) return;
                GameState.Scoring.setBuildCount(progress + 1);
                refreshSlider(false, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Initial pass with dirty=true, which computes the largest payable count and positions the
        // slider.
        refreshSlider(true, true);

        controller.showPageType(ExtraIds.airship);

        // The dialog closes only when tryAirshipUpgrade succeeds; otherwise it stays open
        // unchanged.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.tryAirshipUpgrade(city)) {
                    dialog.dismiss();
                    controller.setInfoVisible(ExtraIds.airship);
                    if (onAction != null) onAction.run();
                }
            }
        });
    }

    /**
     * Builds the caravan section, which show() uses for caravan cities. The slot state is cleared
     * first so nothing chosen earlier carries over. Of the four slots only the first min(owned, 4)
     * take items; the rest are drawn locked and explain the required level on tap.
     */
    private void addCaravanSection(LayoutInflater inflater) {
        GameState.Scoring.clearCaravanSlots();
        GameState.Scoring.resetCaravanState();
        GameState.Scoring.caravanSlots.clear();

        int yy;
        int pxMargin5 = (int) (5 * controller.density);
        int pxMargin7 = (int) (7 * controller.density);

        headerView.setPadding(headerView.getPaddingLeft(), pxMargin7, headerView.getPaddingRight(), pxMargin7);
        ((ViewGroup.MarginLayoutParams) headerView.getLayoutParams()).topMargin = pxMargin5;
        headerView.requestLayout();
        ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = pxMargin7;
        container.requestLayout();

        View view = inflater.inflate(LayoutIds.caravanSection, null);

        ImageView imageBackdrop = view.findViewById(ViewIds.caravanBackdrop);
        imageBackdrop.setImageDrawable(new PatternDrawable(activity, DrawableIds.caravanPattern, false, 10, 0, 0));

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup group = view.findViewById(ViewIds.rowContainer);

        statLabelA = view.findViewById(ViewIds.statOperations);
        statLabelB = view.findViewById(ViewIds.statBonus);
        statLabelC = view.findViewById(ViewIds.statResult);
        confirmButton = view.findViewById(ViewIds.confirmButton);
        slotTotalLabel = view.findViewById(ViewIds.slotTotalLabel);

        int count = GameState.Scoring.caravans.length;

        rows = new View[count];
        slotFrames = new View[4];
        slotItems = new ToolbarItem[4];
        slotBorders = new View[4];
        slotCounts = new ToolbarItem[4];

        View.OnClickListener onItemIcon = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof GameState.RewardEntry)) return;
                GameState.RewardEntry rsrc = (GameState.RewardEntry) tag;

                // Fills the first empty usable slot unless that item already appears getMax()
                // times. Example with owned 3 (last 2) and slots [A, B, 0]: C goes to slot 2. With
                // [A, B, C] full, the slots shift left to [B, C, C], open becomes 2 and the new
                // item lands there, giving [B, C, new].
                int last = Math.min(city.owned, 4) - 1;
                int count = 0;
                int open = 0;
                for (; open <= last; open++) {
                    int itemId = GameState.Scoring.caravanSlots.slots[open];
                    if (itemId == 0) break;
                    if (itemId == rsrc.item.id) count++;
                }
                if (count >= rsrc.getMax()) return;
                // all slots are taken: drop the first one
                if (open > last) {
                    for (int k = 0; k < last; ++k)
                        GameState.Scoring.caravanSlots.slots[k] = GameState.Scoring.caravanSlots.slots[k + 1];
                    open--;
                }
                GameState.Scoring.caravanSlots.slots[open] = rsrc.item.id;

                refreshToolbar(true);
            }
        };
        // The grid lists the reward entries filtered for the caravan mode; tapping one runs
        // onItemIcon above.
        slotGrid = view.findViewById(ViewIds.itemGrid);
        slotAdapter = new GameDialogs.ItemAdapter(activity, GameState.Scoring.rewards, GameDialogs.ItemAdapter.ItemListMode.CARAVAN, onItemIcon);
        slotGrid.setAdapter(slotAdapter);

        GameDialogs.setupGrid(slotGrid, 7);

        // Same pattern as the research rows: a completed caravan opens an info dialog and is
        // selected when it closes, any other caravan is selected directly. refreshCaravanSlots
        // then removes slot items the new caravan does not accept.
        View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v3) {
                if (city.isPaused()) return;

                Object tag = v3.getTag();
                if (!(tag instanceof Integer)) return;
                final int index = (Integer) tag;
                final GameState.CaravanDef d = GameState.Scoring.caravans[index];
                if (d.isComplete()) {
                    if (!controller.canNavigate(CityBuildDialog.this)) return;

                    (new GameDialogs.InfoDialog()).show(activity, city, d, controller, true, new Runnable() {
                        @Override
                        public void run() {
                            bindUnitSlot(rows[index], d, false, index);
                            GameState.Scoring.setSelectedCaravan(index, true);
                            refreshCaravanSlots();
                            if (onDone != null) onDone.run();
                        }
                    });
                } else {
                    if (GameState.Scoring.getSelectedCaravan() == index) return;
                    GameState.Scoring.setSelectedCaravan(index, true);
                    refreshCaravanSlots();
                }
            }
        };

        // The count views of unlocked slots carry their slot index. Removing shifts every later
        // usable slot one place left and clears the last one: with owned 4 and [A, B, C, D],
        // tapping slot 1 gives [A, C, D, 0].
        View.OnClickListener onRemoveClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int ix = (Integer) tag;
                int zz = Math.min(city.owned, 4) - 1;
                for (; ix < zz; ++ix)
                    GameState.Scoring.caravanSlots.slots[ix] = GameState.Scoring.caravanSlots.slots[ix + 1];
                GameState.Scoring.caravanSlots.slots[zz] = 0;
                refreshToolbar(false);
            }
        };

        // Item slots carry their index only while loaded (see refreshToolbar). Slot 0 shows the
        // icon item's popup. Any other slot below unlocked lowers unlocked by one, whichever it
        // is, and a slot below maxUnlock raises it by one: with unlocked 2 and maxUnlock 4,
        // tapping slot 3 gives 3 and tapping slot 1 gives 1.
        View.OnClickListener onChangeUnits = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int pos = (Integer) tag;

                GameState.SlotState slots = GameState.Scoring.caravanSlots;

                if (pos == 0) {
                    GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(slots.iconId);
                    if (item != null)
                        GameDialogs.showItemPopup(activity, null, v, root, true, item, false, false, false);
                } else {
                    int unlocked = slots.unlocked;
                    if (pos < unlocked) {
                        slots.unlocked = unlocked - 1;
                        refreshToolbar(false);
                    } else if (pos < slots.maxUnlock) {
                        slots.unlocked = unlocked + 1;
                        refreshToolbar(false);
                    }
                }
            }
        };

        // Locked slots are tagged with their index, and the message names the city level that
        // opens them, pos + 1.
        View.OnClickListener onShowDetails = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controller.canNavigate(CityBuildDialog.this)) return;

                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int pos = (Integer) tag;

                String message = activity.getString(StringIds.required) + UApp.localizedColon(true) + city.displayName(activity, false) + " " + GameState.formatLevelText(activity, pos + 1);
                MessageDialog.clearDimBehind(MessageDialog.buildDialog(activity, message, false, null, false, false, false, 0, 0, null, false, 0, false, false, true, "drawable/guildbar"));
            }
        };

        // Rows match caravans one to one, so row index equals caravan index.
        for (int x = 0; x < count; ++x) {
            final GameState.CaravanDef d = GameState.Scoring.caravans[x];
            View childView = inflater.inflate(LayoutIds.cityRow, null);
            group.addView(childView, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rows[x] = childView;
            childView.setTag(x);
            childView.setOnClickListener(onRowClick);

            bindUnitSlot(childView, d, true, x);
        }

        // Needs the rows, since it writes each row's cost label.
        refreshCaravanCosts();

        slotFrames[0] = view.findViewById(ViewIds.slotFrame1);
        slotFrames[1] = view.findViewById(ViewIds.slotFrame2);
        slotFrames[2] = view.findViewById(ViewIds.slotFrame3);
        slotFrames[3] = view.findViewById(ViewIds.slotFrame4);
        slotItems[0] = view.findViewById(ViewIds.slotItem1);
        slotItems[1] = view.findViewById(ViewIds.slotItem2);
        slotItems[2] = view.findViewById(ViewIds.slotItem3);
        slotItems[3] = view.findViewById(ViewIds.slotItem4);
        slotBorders[0] = view.findViewById(ViewIds.slotBorder1);
        slotBorders[1] = view.findViewById(ViewIds.slotBorder2);
        slotBorders[2] = view.findViewById(ViewIds.slotBorder3);
        slotBorders[3] = view.findViewById(ViewIds.slotBorder4);
        slotCounts[0] = view.findViewById(ViewIds.slotCount1);
        slotCounts[1] = view.findViewById(ViewIds.slotCount2);
        slotCounts[2] = view.findViewById(ViewIds.slotCount3);
        slotCounts[3] = view.findViewById(ViewIds.slotCount4);

        int pxItemPadding = (int) (5 * controller.density);

        // Styling is the same for all four slots; locked and unlocked differ only in the next
        // loop.
        for (yy = 0; yy < slotFrames.length; ++yy) {
            ToolbarItem item = slotItems[yy], count_ = slotCounts[yy];

            item.setPadding(pxItemPadding);
            count_.setPadding(pxItemPadding);

            GameDialogs.styleSlotItem(activity, item, controller.density);
            GameDialogs.styleSlotItem(activity, count_, controller.density);
        }

        for (yy = 0; yy < slotFrames.length; ++yy) {
            // Slot yy opens once the city owns more than yy levels: with owned 2, slots 0 and 1
            // open and slots 2 and 3 are locked.
            boolean unlocked = yy < city.owned;
            slotFrames[yy].setBackgroundResource(unlocked ? DrawableIds.slotFrame : DrawableIds.slotFrameLocked);
            slotBorders[yy].setBackgroundResource(unlocked ? DrawableIds.slotFrame : DrawableIds.slotFrameLocked);

            if (unlocked) {
                slotItems[yy].setOnClickListener(onChangeUnits);
                slotCounts[yy].setTag(yy);
                slotCounts[yy].setOnClickListener(onRemoveClick);
            } else {
                // Locked slots disable their item views and route taps on the frame and border to
                // the level requirement message instead.
                slotItems[yy].setClickable(false);
                slotCounts[yy].setClickable(false);
                slotFrames[yy].setTag(yy);
                slotBorders[yy].setTag(yy);
                slotFrames[yy].setOnClickListener(onShowDetails);
                slotBorders[yy].setOnClickListener(onShowDetails);
            }
        }

        // Must follow the slot and stat view lookups, because it filters the slots and redraws the
        // whole toolbar.
        refreshCaravanSlots();

        controller.showPageType(ExtraIds.caravan);

        // Dismisses only on a successful tryCaravanUpgrade.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.tryCaravanUpgrade(city)) {
                    dialog.dismiss();
                    controller.setInfoVisible(ExtraIds.caravan);
                    if (onAction != null) onAction.run();
                }
            }
        });
    }

    /**
     * Builds the building section, which show() uses for airship cities. It lists every building
     * not locked for this city in GameState.buildingOrder and adds three level buttons, of which
     * only those below city.owned can be chosen. Confirm calls tryItemUpgrade.
     */
    private void addItemSection(LayoutInflater inflater) {
        int pxMargin5 = (int) (5 * controller.density);
        int pxMargin7 = (int) (7 * controller.density);

        headerView.setPadding(headerView.getPaddingLeft(), pxMargin7, headerView.getPaddingRight(), pxMargin7);
        ((ViewGroup.MarginLayoutParams) headerView.getLayoutParams()).topMargin = pxMargin5;
        headerView.requestLayout();
        ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = pxMargin7;
        container.requestLayout();

        View view = inflater.inflate(LayoutIds.buildingSection, null);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        headerLabel = view.findViewById(ViewIds.headerLabel);
        levelCountLabel = view.findViewById(ViewIds.levelCountLabel);

        ViewGroup group = view.findViewById(ViewIds.buildingContainer);
        countLabel = view.findViewById(ViewIds.countLabel);

        confirmButton = view.findViewById(ViewIds.confirmButton);

        // Counted in a separate pass so rows can be sized before the ordered fill below.
        int count = 0;
        for (int x = 0; x < GameState.Scoring.buildings.length; ++x)
            if (!GameState.Scoring.buildings[x].isLockedFor(city)) count++;

        rows = new View[count];
        levelViews = new View[3];
        levelIcons = new ImageView[3];
        levelLabels = new TextView[3];

        // Row tags hold the building index, not the row position, so selection works through that
        // index.
        View.OnClickListener onBuildingSelect = new View.OnClickListener() {
            @Override
            public void onClick(View v3) {
                if (city.isPaused()) return;

                Object tag = v3.getTag();
                if (!(tag instanceof Integer)) return;
                final int index = (Integer) tag;
                final GameState.BuildingType d = GameState.Scoring.buildings[index];
                if (d.isComplete()) {
                    if (!controller.canNavigate(CityBuildDialog.this)) return;

                    (new GameDialogs.InfoDialog()).show(activity, city, d, controller, true, new Runnable() {
                        @Override
                        public void run() {
                            View childView = getItemView(index);
                            bindItemView(childView, d, false);
                            GameState.Scoring.setSelectedBuilding(index);
                            selectItemView();
                            if (onDone != null) onDone.run();
                        }
                    });
                } else {
                    if (GameState.Scoring.getSelectedBuilding() == index) return;
                    GameState.Scoring.setSelectedBuilding(index);
                    selectItemView();
                }
            }
        };

        // Level choice is frozen while the selected building has an active level. A level at or
        // beyond city.owned only explains the requirement: with owned 2, tapping the third button
        // (level 2) asks for city level 3.
        View.OnClickListener onLevelSet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (city.isPaused()) return;

                GameState state = GameState.Scoring;
                if (state.buildings[state.getSelectedBuilding()].activeLevel != 0) return;

                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int level = (Integer) tag;

                if (level >= city.owned) {
                    if (controller.canNavigate(CityBuildDialog.this)) {
                        String message = activity.getString(StringIds.required) + UApp.localizedColon(true) + city.displayName(activity, false) + " " + GameState.formatLevelText(activity, level + 1);
                        MessageDialog.clearDimBehind(MessageDialog.buildDialog(activity, message, false, null, false, false, false, 0, 0, null, false, 0, false, false, true, "drawable/guildbar"));
                    }
                } else {
                    if (GameState.Scoring.getSelectedLevelIndex() == level) return;
                    GameState.Scoring.setSelectedLevel(level);
                    showLevelProgressUnit();
                }
            }
        };

        // slot counts visible rows while x is the building index taken from buildingOrder; rows
        // after the first get a 5 dp top gap.
        int slot = 0;

        for (int tag = 0; tag < GameState.Scoring.buildings.length; ++tag) {
            int x = GameState.buildingOrder[tag];
            GameState.BuildingType t = GameState.Scoring.buildings[x];
            if (t.isLockedFor(city)) continue;

            View childView = inflater.inflate(LayoutIds.buildingRow, null);
            group.addView(childView, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (slot > 0)
                ((ViewGroup.MarginLayoutParams) childView.getLayoutParams()).topMargin = (int) (5 * controller.density);
            rows[slot] = childView;
            childView.setTag(x);
            childView.setOnClickListener(onBuildingSelect);

            bindItemView(childView, t, true);

            slot++;
        }

        levelViews[0] = view.findViewById(ViewIds.levelView1);
        levelViews[1] = view.findViewById(ViewIds.levelView2);
        levelViews[2] = view.findViewById(ViewIds.levelView3);

        levelIcons[0] = view.findViewById(ViewIds.levelIcon1);
        levelIcons[1] = view.findViewById(ViewIds.levelIcon2);
        levelIcons[2] = view.findViewById(ViewIds.levelIcon3);

        levelLabels[0] = view.findViewById(ViewIds.levelLabel1);
        levelLabels[1] = view.findViewById(ViewIds.levelLabel2);
        levelLabels[2] = view.findViewById(ViewIds.levelLabel3);

        // Levels the city does not own yet get the disabled frame and an icon at 144/255 opacity
        // (about 56%).
        for (int yy = 0; yy < levelViews.length; ++yy) {
            View item = levelViews[yy];
            item.setBackgroundResource(yy < city.owned ? DrawableIds.slotFrame : DrawableIds.slotFrameDisabled);

            levelIcons[yy].setAlpha(yy < city.owned ? 1 : 144 / 255f);

            item.setTag(yy);

            item.setOnClickListener(onLevelSet);
        }

        // Must run before selectItemView, which reaches showLevelProgressUnit and refreshItemCost.
        refreshLevelLabels(false);

        selectItemView();

        controller.showPageType(ExtraIds.buildings);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only when tryItemUpgrade succeeds.
                if (GameState.Scoring.tryItemUpgrade(city)) {
                    dialog.dismiss();
                    controller.setInfoVisible(ExtraIds.buildings);
                    if (onAction != null) onAction.run();
                }
            }
        });
    }

    /**
     * Writes stored-plus-picked against capacity: stored 40, picked 25, capacity 100 gives "65 /
     * 100". The colour is "done" once the stored amount alone fills the slot, "lacking" when the
     * warehouse holds none, else normal. With the warehouse toggle on and the slot not full, the
     * warehouse count is appended with tighter line spacing.
     */
    private void setSliderLabel(TextView label, int index) {
        if (selectedBuild == null) return;

        int amount;
        int value;

        // A missing list or a short list counts as nothing stored for that slot.
        if (city.slotCounts == null || index >= city.slotCounts.size()) amount = 0;
        else amount = city.slotCounts.get(index);

        GameState.CellItem cell = selectedBuild.slots[index];

        value = GameState.Scoring.rewards.countOf(cell.type);

        boolean full = amount >= cell.getCapacity();
        String text = String.valueOf(amount + sliderValues[index]) + " / " + cell.getCapacity();
        int color = activity.getResources().getColor(full ? ColorIds.done : value == 0 ? ColorIds.lacking : ColorIds.normal);

        if (showWarehouse && !full) {
            label.setLineSpacing(-5 * controller.density, 1.0f);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            Spanut.appendTinted(builder, text, color);
            GameDialogs.appendCountSpan(builder, value, true, true);
            label.setText(builder);
        } else {
            label.setText(text);
            label.setTextColor(color);
        }
    }

    /**
     * A level above the table length counts as maxed: the hint text is hidden and the circle
     * background switches to the other colour.
     */
    private void showLevelProgress() {
        TextView label = root.findViewById(ViewIds.levelHint);
        ProgrBarCircle progress = root.findViewById(ViewIds.levelProgress);

        int force = GameState.Scoring.currentLevel();
        boolean maxed = force > GameState.levelTable.length;
        GameDialogs.styleCircleDefault(activity, progress);
        progress.setLvl(force);
        progress.setColorBk(maxed ? -10462024 : -11513776);
        progress.setProgress(true, false, GameState.Scoring.levelProgress(force));
        label.setVisibility(maxed ? View.GONE : View.VISIBLE);
        if (!maxed) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            GameDialogs.appendItemLabel(activity, controller.density, builder, force);
            label.setText(builder);
        }
    }

    /**
     * The level comes from experience; at 5 or above only the background colour changes, and no
     * hint text is written here.
     */
    private void showAirProgress() {
        ProgrBarCircle progress = root.findViewById(ViewIds.levelProgress);

        int exp = GameState.Scoring.currentXp();
        int force = GameState.levelFromXp(exp);
        boolean maxed = force >= 5;
        GameDialogs.styleCircleDefault(activity, progress);
        progress.setLvl(force);
        progress.setColorBk(maxed ? -10462024 : -11513776);
        progress.setProgress(true, false, GameState.xpProgressFor(force, exp));
    }

    /**
     * init=true sets the name and icon and hides the frame. Later calls only update state: a
     * completed item gets a dimmed icon and a half-transparent lock, and its cost is hidden.
     */
    private void buildingSlotBind(View row, GameState.ResearchItem item, boolean init) {
        ImageView icon1 = (ImageView) row.findViewById(ViewIds.rowFrame);
        ImageView icon2 = (ImageView) row.findViewById(ViewIds.rowIcon);
        ImageView lock = (ImageView) row.findViewById(ViewIds.rowLock);
        TextView cost = (TextView) row.findViewById(ViewIds.rowCost);

        if (init) {
            ((TextView) row.findViewById(ViewIds.rowName)).setText(activity.getString(item.nameRes));
            icon1.setVisibility(View.GONE);

            icon2.setImageResource(item.getIconRes());
        }

        boolean closed = !item.isComplete();

        icon2.setAlpha(closed ? 1 : 144 / 255.0f);
        if (!closed) {
            lock.setAlpha(0.5f);
            lock.setImageResource(DrawableIds.lock);
        }

        lock.setVisibility(closed ? View.GONE : View.VISIBLE);
        cost.setVisibility(closed ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the research-item section for the current selection. With no selection (-1)
     * everything is blanked and disabled. dirty recomputes the build count; rebind refreshes the
     * row selection, icons, tags, slider thumb and stock label.
     */
    private void refreshSlider(boolean dirty, boolean rebind) {
        GameState.Puzzle c = city;

        int index = GameState.Scoring.selectedResearchIndex();
        if (index == -1) {
            levelSlider.setMax(1);
            levelSlider.setProgress(0);
            levelSlider.setEnabled(false);
            slotItems[0].setImageResource(0);
            slotCounts[0].setImageResource(0);
            levelSlider.setThumb(activity.getResources().getDrawable(DrawableIds.emptyThumb));
            countLabel.setText("");
            confirmButton.setEnabled(false);
            return;
        }

        GameState level = GameState.Scoring;
        GameState.ResearchItem d = level.researchItems[index];

        if (dirty) {
            // Starts from the largest count and lowers it until paying succeeds or it reaches 1:
            // with a maximum of 5 and only 3 payable the loop goes 5, 4, 3, so the slider gets max
            // 2 at progress 2.
            level.setBuildCount(level.maxBuildCount(c));
            // lower the count until it can be paid
            while (GameState.Scoring.getBuildCount() > 1 && !GameState.Scoring.canAffordAirship(c, false, true, false)) {
                int tag = GameState.Scoring.getBuildCount();
                GameState.Scoring.setBuildCount(tag - 1);
            }

            int transform = GameState.Scoring.getBuildCount();
            levelSlider.setMax(transform - 1);
            levelSlider.setProgress(transform - 1);
            levelSlider.setEnabled(transform > 1);
        }

        // The two checks pass different flag sets to canAffordAirship; confirm needs both to pass.
        boolean affordable = GameState.Scoring.canAffordAirship(c, true, false, false);
        boolean payable = GameState.Scoring.canAffordAirship(c, false, true, false);

        int count = GameState.Scoring.getBuildCount();
        slotItems[0].setSlotText(0, String.valueOf(count));
        // The count slot shows the total price: cost 12 with count 3 shows "36".
        slotCounts[0].setSlotText(0, String.valueOf(d.cost * count));
        slotCounts[0].setSlotColorMode(0, payable ? -15198184 : -8126464, true);

        if (rebind) {
            for (int x = 0; x < rows.length; ++x)
                rows[x].setSelected(x == index);

            slotItems[0].setTag(d.idA);
            slotCounts[0].setTag(d.idB);

            int iconA = ((GameState.ItemDef) GameState.itemDefs.get(d.idA)).iconRes;
            slotItems[0].setImageResource(iconA);
            slotCounts[0].setImageResource(((GameState.ItemDef) GameState.itemDefs.get(d.idB)).iconRes);

            levelSlider.setThumb(activity.getResources().getDrawable(iconA));

            // Shows the first cost entry of the city's first cost table, coloured by the
            // affordable check above.
            int stock = c.costTables[0].entries[0].getAmount();
            countLabel.setText(String.valueOf(stock));
            countLabel.setTextColor(activity.getResources().getColor(affordable ? ColorIds.normal : ColorIds.lacking));
        }

        confirmButton.setEnabled(affordable && payable);
    }

    /**
     * init=true sets the name and alternates the row frame by index parity, padding the inner side
     * by 3 dp: even rows use the left frame padded on the right, odd rows the right frame padded
     * on the left.
     */
    private void bindUnitSlot(View childView, GameState.CaravanDef d, boolean lockForTwo, int index) {
        ImageView icon1 = (ImageView) childView.findViewById(ViewIds.rowFrame);
        ImageView icon2 = (ImageView) childView.findViewById(ViewIds.rowIcon);
        ImageView lock = (ImageView) childView.findViewById(ViewIds.rowLock);
        TextView cost = (TextView) childView.findViewById(ViewIds.rowCost);

        if (lockForTwo) {
            ((TextView) childView.findViewById(ViewIds.rowName)).setText(activity.getString(d.nameRes));

            boolean left = index % 2 == 0;

            int pad = (int) (3 * controller.density);
            icon1.setPadding(left ? 0 : pad, 0, left ? pad : 0, 0);
            icon1.setImageResource(left ? DrawableIds.rowLeft : DrawableIds.rowRight);

            icon2.setImageResource(d.getIconRes());
        }

        // A row reads as open only when the caravan is not complete and not special. Complete and
        // special rows are dimmed and show a lock; the special lock is fully opaque with its own
        // icon.
        boolean closed = !d.isComplete();
        boolean special = closed && d.special;
        boolean open = closed && !special;

        icon1.setAlpha(open ? 1 : 144 / 255.0f);
        icon2.setAlpha(open ? 1 : 144 / 255.0f);
        if (!open) {
            lock.setAlpha(!special ? 0.5f : 1);
            lock.setImageResource(special ? DrawableIds.lockSpecial : DrawableIds.lock);
        }

        lock.setVisibility(open ? View.GONE : View.VISIBLE);
        cost.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /**
     * Highlights the selected caravan row, then compacts the usable slots, filters the grid for
     * this caravan, writes the capacity or special text and redraws the toolbar.
     */
    private void refreshCaravanSlots() {
        int selected = GameState.Scoring.getSelectedCaravan();
        GameState.CaravanDef def = GameState.Scoring.caravans[selected];

        for (int index = 0; index < rows.length; ++index)
            rows[index].setSelected(index == selected);

        // drop items the caravan doesn't accept and close the gaps
        int lastIndex = Math.min(city.owned, 4) - 1;
        // Rejected items are cleared and later accepted ones move down: with last 3 and [A, X, B,
        // C] where X is rejected, slot 1 is cleared (mark 1), B moves to 1 and C to 2, giving [A,
        // B, C, 0].
        int mark = -1;
        for (int pos = 0; pos <= lastIndex; ++pos) {
            int itemId = GameState.Scoring.caravanSlots.slots[pos];
            boolean allowed = def.accepts(itemId);
            if (!allowed) {
                GameState.Scoring.caravanSlots.slots[pos] = 0;
                if (mark == -1) mark = pos;
            } else if (mark != -1) {
                GameState.Scoring.caravanSlots.slots[mark] = GameState.Scoring.caravanSlots.slots[pos];
                GameState.Scoring.caravanSlots.slots[pos] = 0;
                mark++;
            }
        }

        slotAdapter.setSource(def, 0);

        SpannableStringBuilder build = new SpannableStringBuilder();
        if (def.special) {
            Spanut.appendTitle(build, activity.getString(StringIds.specialCaravan));
        } else {
            // The capacity text turns the "lacking" colour at 30 or more and stays normal below
            // that.
            int weight = GameState.Scoring.caravanAmount(def);
            String text = activity.getString(StringIds.capacity).replace("%d", String.valueOf(weight));
            Spanut.appendColored(build, text, activity.getResources().getColor(weight < 30 ? ColorIds.normal : ColorIds.lacking));
        }
        def.describe(activity, build, true);
        slotTotalLabel.setText(build);

        refreshToolbar(true);
    }

    /**
     * Recalculates the caravan slot state (first is passed through), then redraws both toolbar
     * rows and the three stat lines. Slot 0 is always loaded and filled; the others depend on
     * maxUnlock and unlocked. Only loaded slots get an index tag, so onChangeUnits ignores the
     * rest.
     */
    private void refreshToolbar(boolean first) {
        GameState.Scoring.recalcCaravanSlots(city, first);
        GameState.CaravanDef def = GameState.Scoring.currentCaravan();
        GameState.SlotState slot = GameState.Scoring.caravanSlots;

        GameState.ItemDef defIn = (GameState.ItemDef) GameState.itemDefs.get(slot.iconId);
        // The item definition with id 100 supplies the icon for the per-slot amounts and the stat
        // lines.
        GameState.ItemDef defOut = (GameState.ItemDef) GameState.itemDefs.get(100);
        for (int x = 0; x < 4; ++x) {
            boolean loaded = x == 0 || x < slot.maxUnlock;
            boolean filled = x == 0 || x < slot.unlocked;
            slotItems[x].setImageResource(filled ? defIn.iconRes : 0);
            slotItems[x].setTag(loaded ? Integer.valueOf(x) : null);
            slotItems[x].setClickable(loaded);

            String text = null;
            if (filled) {
                text = String.valueOf(def.amount);
            }
            slotItems[x].setSlotText(0, text);
            slotItems[x].setSlotIcon(0, filled ? defOut.iconRes : 0);
            slotItems[x].setSlotProgress(0, filled ? 100 : 0, filled ? 100 : 0);
        }

        // The lower row shows each chosen item's icon and stock; an id of 0 leaves the slot empty.
        for (int ix = 0; ix < 4; ix++) {
            int itemId = slot.slots[ix];
            GameState.ItemDef item = itemId == 0 ? null : (GameState.ItemDef) GameState.itemDefs.get(itemId);
            slotCounts[ix].setImageResource(item == null ? 0 : item.iconRes);
            slotCounts[ix].setSlotText(0, item != null ? String.valueOf(item.stock) : null);
            slotCounts[ix].setSlotIcon(0, item != null ? defOut.iconRes : 0);
            slotCounts[ix].setSlotProgress(0, item != null ? 100 : 0, item != null ? 100 : 0);
        }

        boolean affordable = GameState.Scoring.canPayCaravan(false);

        int sz = (int) (24 * controller.density);

        String colon = UApp.localizedColon(true);
        SpannableStringBuilder operations = new SpannableStringBuilder(activity.getString(StringIds.cost) + colon);
        SpannableStringBuilder bonus = new SpannableStringBuilder(activity.getString(StringIds.bonus) + colon);
        SpannableStringBuilder result = new SpannableStringBuilder(activity.getString(StringIds.result) + colon);

        Spanut.appendImage(activity, operations, defOut.iconRes, sz, 0);
        // A positive cost step is shown negated: costStep 3 reads "-3". The bonus step below gets
        // a plus sign: 2 reads "+2".
        operations.append(" " + (slot.costStep > 0 ? "-" : "") + String.valueOf(slot.costStep));

        Spanut.appendImage(activity, bonus, defOut.iconRes, sz, 0);
        bonus.append(" " + (slot.bonusStep > 0 ? "+" : "") + String.valueOf(slot.bonusStep));

        Spanut.appendImage(activity, result, defOut.iconRes, sz, 0);
        result.append(" ");
        // A negative result is highlighted only when the caravan cannot be paid; otherwise it is
        // written plain, with "+" added for positive values.
        if (!affordable && slot.bonus < 0)
            Spanut.appendColoredRes(activity, result, String.valueOf(slot.bonus), ColorIds.lacking);
        else
            result.append((slot.bonus > 0 ? "+" : "") + String.valueOf(slot.bonus));

        statLabelA.setText(operations);
        statLabelB.setText(bonus);
        statLabelC.setText(result);

        // Special caravans can never be confirmed from here, whatever the cost.
        confirmButton.setEnabled(affordable && !def.special);
    }

    /**
     * Each of the three level labels gets the cost for the duration returned by getLevelValue(-1,
     * i). refresh=true also redraws the level icons and the item cost.
     */
    private void refreshLevelLabels(boolean refresh) {
        for (int i = 0, value; i < levelLabels.length; i++) {
            value = GameState.Scoring.getLevelValue(-1, i);
            setCostText(levelLabels[i], value);
        }
        if (refresh) showLevelProgressUnit();
    }

    /**
     * Only shows panels; hiding them is done by hideDetails. Types 16 and 24 share the level
     * panel, with 24 retitled and without the hint, and type 2 gets the airship panel.
     */
    private void refreshBottomBar() {
        int type = city.type;
        if (type == 16 || type == 24) {
            root.findViewById(ViewIds.levelPanel).setVisibility(View.VISIBLE);
            if (city.type == 24) {
                ((TextView) root.findViewById(ViewIds.levelTitle)).setText(StringIds.airLevelTitle);
                root.findViewById(ViewIds.levelHint).setVisibility(View.GONE);
            }
        } else if (type == 2) {
            root.findViewById(ViewIds.airshipPanel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the content with a description of every level and of the special and rebuild item
     * lists, then turns the close button into a back button. selectedBuild is cleared because
     * showBuildingPicker returns early while it is set, and back must be able to reopen the
     * picker.
     */
    private void showBuildPreview() {
        showingPreview = true;

        savedLevel = selectedLevel;
        selectedBuild = null;

        hideDetails(buildMode, 0);

        subtitleLabel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        int color;
        int start;

        for (int version = 1; version <= city.levels.length; version++) {
            start = builder.length();

            Spanut.appendTitle(builder, activity.getString(StringIds.level) + " " + version);
            builder.append("\n");

            builder.append(city.describe(activity, true, version, true));

            // owned levels, the next level and the locked ones get different colors
            int owned = city.owned;
            // Owned levels get one fixed colour, the next level keeps the default colour (0 means
            // no span) and later levels another: with owned 2, levels 1 and 2 use the first
            // colour, level 3 is plain and level 4 onward use the last.
            if (version <= owned) color = -15714208;
            else if (version == owned + 1) color = 0;
            else color = -1336387496;
            if (color != 0)
                builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spanut.appendParagraph(builder, null, version < city.levels.length, 0.5f);
        }

        // Pass 0 lists special items and pass 1 rebuild items; a pass is skipped when the city has
        // no such list.
        for (int flags = 0; flags < 2; flags++) {
            boolean isSpecial = flags == 0;
            if (!city.hasItemList(isSpecial, !isSpecial)) continue;
            Spanut.appendParagraph(builder, null, false, 0.5f);
            color = activity.getResources().getColor(ColorIds.section);
            Spanut.appendColored(builder, "\n\u2015\u2015  " + activity.getString(isSpecial ? StringIds.special : StringIds.rebuild) + "  \u2015\u2015", color);

            if (!isSpecial && city.hasReward()) {
                builder.append("\n");
                Spanut.appendTinted(builder, activity.getString(StringIds.required) + UApp.localizedColon(true) + city.displayName(activity, false) + " " + GameState.formatLevelText(activity, city.levels.length), color);
            }

            // Finished entries are left out. The rest are coloured as unlocked, as possible with
            // the current warehouse (default colour), or as not yet possible.
            for (int k = 0; k < city.entries.length; ++k) {
                GameState.ItemEntry entry = city.entries[k];
                if (entry.isSpecial != isSpecial || entry.isDone()) continue;

                Spanut.appendParagraph(builder, null, true, 0.5f);
                start = builder.length();

                city.appendItemInfo(activity, builder, true, entry.id, true);

                int entryColor;
                if (city.isItemUnlocked(entry.id)) entryColor = -15714208;
                else if (GameState.Scoring.checkWarehouse(city, entry.id, null, null)) entryColor = 0;
                else entryColor = -1336387496;
                if (entryColor != 0)
                    builder.setSpan(new ForegroundColorSpan(entryColor), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The last appendParagraph can leave a trailing newline; removing it stops an empty line
        // at the bottom.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n')
            builder.delete(builder.length() - 1, builder.length());

        setBottomPadding(15);

        detailLabel.setText(builder);
        detailLabel.setVisibility(View.VISIBLE);

        closeButton.setImageResource(DrawableIds.backButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back restores the info button and returns to the picker with the saved entry
                // when the picker had been opened, otherwise to the summary.
                showingPreview = false;

                resetCloseButton();
                if (buildMode) showBuildingPicker(savedLevel);
                else showDetails();
            }
        });

        refreshBarrel();
    }

    /**
     * Opens the build or upgrade picker. selected 0 is a plain next-level build; any other value
     * is an item entry id. If the warehouse check fails, only the reason text is shown and
     * selectedBuild stays null. Otherwise it fills selectedBuild and builds the hint, the time
     * bar, the bonus panel, one slider per resource slot and the build button.
     */
    private void showBuildingPicker(int selected) {
        if (selectedBuild != null) return;
        GameState.Puzzle c = city;

        if (!c.canShowBuild()) return;

        upgradeMode = canUpgrade();
        buildMode = true;

        selectedLevel = selected;

        final boolean isName = selected != 0;
        GameState.ItemEntry entry = isName ? city.getItemEntry(selected) : null;
        // entry is only read when isName is true, so a plain build never looks up an entry.
        final boolean isSpecial = isName && entry.isSpecial;
        hideDetails(!isName, selectedLevel);

        extraContainer = null;

        SpannableStringBuilder build;
        if (isName) {
            String text = entry.describe(activity);
            if (!isSpecial) text = activity.getString(StringIds.upgradeLabel) + UApp.localizedColon(false) + "\n" + text;
            subtitleLabel.setText(text);

            build = new SpannableStringBuilder();
            city.appendItemInfo(activity, build, false, selectedLevel, true);
        } else {
            if (city.owned > 0) {
                String text = activity.getString(StringIds.nextLevel).replace("%s", GameState.formatLevelText(activity, city.owned + 1));
                subtitleLabel.setText(text);
            }

            build = city.describe(activity, true, 0, true);
        }

        // The subtitle is hidden only for a plain build on a city with no levels yet.
        boolean gone = !isName && city.owned <= 0;
        subtitleLabel.setVisibility(gone ? View.GONE : View.VISIBLE);

        StringBuilder e = new StringBuilder();
        // checkWarehouse writes its reason into e, which is appended to the description before
        // returning.
        if (!GameState.Scoring.checkWarehouse(city, selectedLevel, activity, e)) {
            Spanut.appendParagraph(build, e, true, 0.0f);
            detailLabel.setText(build);
            detailLabel.setVisibility(View.VISIBLE);

            setBottomPadding(15);

            return;
        }

        // The warehouse toggle is stored as a preference so it persists between dialogs.
        showWarehouse = UApp.instance.getBooleanPref("GU_SHOW_BLD_WAREHOUSE", false);
        selectedBuild = c.getBuildInfo(selectedLevel);

        setBottomPadding(5);

        if (!upgradeMode) {
            boolean isEmpty = c.owned == 0;
            if (isEmpty) {
                Spanut.appendParagraph(build, null, true, 0.0f);
                Spanut.appendScaled(build, activity.getString(StringIds.firstBuild), 0.9f, true);
            }

            Spanut.appendParagraph(build, null, !isEmpty, 0.5f);

            int size = (int) (activity.getResources().getDisplayMetrics().density * 22);

            Spanut.appendImage(activity, build, DrawableIds.hintIcon, size, 0);
            build.append(" ");
            // Only non-special item upgrades compute a bonus factor; a factor above 1 picks the
            // multi-build hint text.
            int factor = isName && !isSpecial ? c.calcBonus(false, true) : 0;
            Spanut.appendScaled(build, activity.getString(isName && !isSpecial && factor > 1 ? StringIds.multiBuild : StringIds.buildHint), 0.85f, false);
        }

        if (build.length() > 0)
            detailLabel.setText(build);
        detailLabel.setVisibility(build.length() > 0 ? View.VISIBLE : View.GONE);

        progressPanel.setVisibility(View.VISIBLE);
        timeBar = progressPanel.findViewById(ViewIds.timeBar);
        timeLabel = progressPanel.findViewById(ViewIds.timeLabel);

        // The minimum width fits the full-duration text plus 5 px, so the later, shorter texts
        // written by updateBuildTime keep the same label width.
        Rect bounds = new Rect();
        String text = GameDialogs.formatTime(selectedBuild.duration * 1000);
        Paint paint = new Paint();
        paint.setTextSize(timeLabel.getTextSize());
        paint.getTextBounds(text, 0, text.length(), bounds);
        timeLabel.setMinWidth(bounds.width() + 5);

        // The bonus panel shows only when the build has an extra and the city has fewer than 4
        // slots. With extra 5 and 2 slots the labels read "+5" and "+10"; with 3 slots the
        // single-bonus label is blank.
        boolean blendMode = selectedBuild.extra > 0;
        int slotCount = city.getSlotCount();
        if (slotCount >= 4) blendMode = false;

        progressPanel.findViewById(ViewIds.bonusSpacer).setVisibility(blendMode ? View.INVISIBLE : View.GONE);
        progressPanel.findViewById(ViewIds.bonusPanel).setVisibility(blendMode ? View.VISIBLE : View.GONE);

        if (blendMode) {
            TextView labelA = progressPanel.findViewById(ViewIds.bonusLabel);
            TextView labelB = progressPanel.findViewById(ViewIds.bonusLabelDouble);
            labelA.setText(slotCount < 3 ? "+" + selectedBuild.extra : "");
            labelB.setText("+" + (selectedBuild.extra * 2));

            timeBar.setSegments(scaleSteps, 0);
        }

        TextView titleView = root.findViewById(ViewIds.buildButton);

        // Upgrade mode drops the top gaps and hides the hint, build and finish buttons in favour
        // of the upgrade info.
        if (upgradeMode) {
            ((ViewGroup.MarginLayoutParams) progressPanel.getLayoutParams()).topMargin = 0;
            progressPanel.requestLayout();
            View item = root.findViewById(ViewIds.sliderPanel);
            ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).topMargin = 0;
            item.requestLayout();

            root.findViewById(ViewIds.buildHint).setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            root.findViewById(ViewIds.finishButton).setVisibility(View.GONE);

            root.findViewById(ViewIds.upgradeInfo).setVisibility(View.VISIBLE);
        } else if (isName && !isSpecial) {
            titleView.setText(StringIds.upgrade);

            ImageView icon = progressPanel.findViewById(ViewIds.buildIcon);
            icon.setImageResource(DrawableIds.upgradeIcon);

            int pad = (int) (4 * controller.density);
            icon.setPadding(pad, pad, pad, pad);
        }

        final View vWarehouseRow = root.findViewById(ViewIds.sliderHintArrow);

        // Called here because the city may already be pending, in which case the finish button
        // replaces the build button before it is wired below.
        showHintOnce();

        boolean hasSliders = false;
        if (selectedBuild.slots != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout itemsLayout = (LinearLayout) root.findViewById(ViewIds.resourceList);
            itemsLayout.removeAllViews();

            // The four arrays are recreated on each picker open, so old values never leak between
            // builds.
            sliderValues = new int[selectedBuild.slots.length];
            sliderMaxes = new int[selectedBuild.slots.length];
            sliders = new SeekBar[selectedBuild.slots.length];
            sliderLabels = new TextView[selectedBuild.slots.length];

            View[] slotViews = new View[selectedBuild.slots.length];

            for (int i = 0; i < selectedBuild.slots.length; ++i) {
                GameState.CellItem cell = selectedBuild.slots[i];

                View view = inflater.inflate(LayoutIds.resourceRow, null);
                ToolbarItem resourceIcon = view.findViewById(ViewIds.resourceIcon);
                final TextView label = view.findViewById(ViewIds.resourceLabel);
                SeekBar slider = view.findViewById(ViewIds.slider);

                sliderLabels[i] = label;
                sliders[i] = slider;

                label.setTypeface(UApp.instance.getFontBold(activity));

                GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(cell.type);
                if (item != null) {
                    resourceIcon.setImageResource(item.iconRes);
                    resourceIcon.setTag(item);
                    resourceIcon.setOnClickListener(onSlotClick);
                    slider.setThumb(activity.getResources().getDrawable(item.iconRes));
                }

                setSliderLabel(label, i);

                // The stored amount is capped at capacity, and the slider can add at most what
                // still fits and what the warehouse holds: capacity 100, stored 40, warehouse 25
                // gives a maximum of 25. A maximum of 0 disables the slider.
                int amount = 0;
                if (city.slotCounts != null && i < city.slotCounts.size()) {
                    amount = city.slotCounts.get(i);
                    if (amount > cell.getCapacity()) amount = cell.getCapacity();
                }

                int value = GameState.Scoring.rewards.countOf(cell.type);

                int maxv = Math.min(cell.getCapacity() - amount, value);

                sliderMaxes[i] = maxv;

                boolean enabled = maxv > 0;
                if (!enabled) maxv = 0;

                slider.setMax(maxv);
                slider.setEnabled(enabled);
                slider.setProgress(0);

                if (enabled) hasSliders = true;

                boolean full = amount >= cell.getCapacity();

                // Upgrade mode hides every slider; a full slot keeps its space with an invisible
                // slider. Only usable sliders get a listener.
                slider.setVisibility(upgradeMode ? View.GONE : full ? View.INVISIBLE : View.VISIBLE);
                if (enabled && !full && !upgradeMode) {
                    final int index = i;

                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Every change, from the user or from code, is clamped and stored, and
                            // the label and build time are redrawn.
                            sliderValues[index] = clampSliderValue(index, progress);
                            setSliderLabel(label, index);

                            updateBuildTime();

                            // Set by a user drag only; a fill-to-maximum tap moves the sliders
                            // in code and leaves the delayed hint to start.
                            if (fromUser)
                                sliderTouched = true;
                            hideHint();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }

                slotViews[i] = view;
            }

            // Rows are added in selectedBuild.order when given. firstSlot is the first row in that
            // display order whose slider can move, and the hint arrow is placed on it.
            int firstSlot = -1;
            for (int i = 0; i < slotViews.length; i++) {
                int index =
                        selectedBuild.order != null ? selectedBuild.order[i] : i;
                itemsLayout.addView(slotViews[index], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (sliderMaxes[index] > 0 && firstSlot == -1) firstSlot = index;
            }

            final View toggle = root.findViewById(ViewIds.warehouseToggle);
            toggle.setSelected(showWarehouse);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWarehouse = !showWarehouse;
                    UApp.instance.putBooleanPref("GU_SHOW_BLD_WAREHOUSE", showWarehouse);
                    toggle.setSelected(showWarehouse);

                    // Re-labels every slot so the warehouse counts appear or disappear at once.
                    for (int slot = 0; slot < selectedBuild.slots.length; ++slot)
                        setSliderLabel(sliderLabels[slot], slot);
                }
            });

            // The hint plays only until the preference records that a build was started after a
            // user drag, and only if some slider can move. The 500 ms delay leaves time for layout
            // so the widths are non-zero; the callback also stops if the dialog closed or the user
            // already dragged.
            if (!UApp.instance.getBooleanPref("BUILD_SLIDER_HINT_SHOWN", false) && firstSlot != -1) {
                vWarehouseRow.setVisibility(View.INVISIBLE);

                final int slot = firstSlot;

                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || dialog == null || sliderTouched) return;
                        View slider = sliders[slot];
                        // The arrow slides across the slider's width minus its own width; with no
                        // room it is left hidden.
                        int range = slider.getWidth() - vWarehouseRow.getWidth();
                        if (range <= 0) return;

                        vWarehouseRow.setVisibility(View.VISIBLE);

                        Util.Point point = ViewStorageUtil.relativeOffset(slider, root.findViewById(ViewIds.sliderRoot));
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vWarehouseRow.getLayoutParams();
                        params.leftMargin = point.x;
                        params.topMargin = point.y + (slider.getHeight() * 2 / 5);
                        vWarehouseRow.requestLayout();

                        Animation anim = new TranslateAnimation(0, range, 0, 0);
                        anim.setDuration(2000);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        vWarehouseRow.startAnimation(anim);

                        hintShown = true;
                    }
                }, 500);
            }
        }

        // Wired only when the finish button has not replaced the build button and not in upgrade
        // mode. It is enabled only when at least one slider can move.
        if (!finishShown && !upgradeMode) {
            controller.showPageType(isName && !isSpecial ? ExtraIds.upgrade : ExtraIds.build);
            titleView.setEnabled(hasSliders);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sliderValues == null) return;
                    // A click with all sliders at zero fills them instead; the next click applies.
                    // Applying resets the values, stores the hint preference only after a real
                    // drag, and dismisses before notifying listeners.
                    if (hasSliderValue()) {
                        GameState.HintCounter hit = new GameState.HintCounter();
                        boolean full = GameState.Scoring.applySliders(city, selectedLevel, sliderValues, hit);
                        for (int ix = 0; ix < sliderValues.length; ix++) sliderValues[ix] = 0;

                        if (sliderTouched && !UApp.instance.getBooleanPref("BUILD_SLIDER_HINT_SHOWN", false)) {
                            UApp.instance.putBooleanPref("BUILD_SLIDER_HINT_SHOWN", true);
                        }

                        controller.setInfoVisible(isName && !isSpecial ? ExtraIds.upgrade : ExtraIds.build);
                        dialog.dismiss();
                        // After a completed build, a positive hint count with a listener goes to
                        // upgradeListener; otherwise pending upgrades only update the header.
                        if (full) {
                            boolean hux = GameState.Scoring.hasPendingUpgrades(city);
                            if (hit.count > 0 && upgradeListener != null) upgradeListener.apply(city, hit.count, false, hux);
                            else if (hux) controller.updateHeader();
                        }
                    } else {
                        // nothing chosen yet: move every slider to its maximum
                        for (int i = 0; i < sliderValues.length; i++)
                            sliders[i].setProgress(sliderMaxes[i]);
                    }
                }
            });
        }

        // Starts the time bar and barrel updates and, if needed, the periodic tick.
        refreshDialog();
    }

    /**
     * Chooses which picker to open for the two header buttons; isMainMode is true for the
     * secondary (special) button. Rebuild cities reopen their pending item. Main mode with no
     * levels, or the other mode with a reward, opens a plain build. Otherwise a list dialog picks
     * an entry, where null means a plain build.
     */
    private void showPendingCity(boolean isMainMode) {
        if (city.isRebuild()) {
            showBuildingPicker(city.pendingItem);
            return;
        }
        if (isMainMode) {
            if (city.owned == 0) { showBuildingPicker(0); return; }
        } else {
            if (city.hasReward()) { showBuildingPicker(0); return; }
        }
        if (city.hasItemSlots(isMainMode, !isMainMode)) {
            GameDialogs.ItemIndexCallback l = new GameDialogs.ItemIndexCallback() {
                @Override
                public void onItem(GameState.ItemEntry e) {
                    // The list dialog can return after this dialog was dismissed; activity is null
                    // then.
                    if (activity == null) return;

                    int selectedItem = e == null ? 0 : e.id;
                    showBuildingPicker(selectedItem);
                }
            };
            new GameDialogs.ErrorListDialog().show(activity, controller, city, isMainMode, l);
        }
    }

    /**
     * Recomputes the remaining time from what the sliders add. The highlighted colour applies only
     * when something is added and the condition on builtAmount and the duration holds; otherwise
     * the normal colour is used.
     */
    private void updateBuildTime() {
        int added = selectedBuild.countAdded(null, sliderValues);
        int minutes = city.calcBuildTime(true, selectedBuild, added);
        timeLabel.setText(GameDialogs.formatTime(minutes));
        boolean boosted = added != 0 && city.builtAmount + added + 1 < selectedBuild.duration * 1000;
        timeLabel.setTextColor(boosted ? -15714208 : activity.getResources().getColor(ColorIds.normal));
    }

    /**
     * Both buttons enable when a build or upgrade is possible. The primary one is held back for a
     * research city with one level, no pending items and no rebuild.
     */
    private void updateButtons() {
        boolean available = canBuild() || canUpgrade();
        boolean primary = available;
        if (available && city.isResearch() && city.owned == 1 && city.pendingCount() == 0 && !city.isRebuild()) {
            primary = false;
        }
        primaryButton.setEnabled(primary);
        secondaryButton.setEnabled(available);
    }

    /**
     * The barrel is drawn expanded while the picker or the preview is showing.
     */
    private void refreshBarrel() {
        boolean expanded = buildMode || showingPreview;
        GameDialogs.updateBarrel(activity, null, root, true, barrel, city, GameState.Scoring.getCityState(city.type), expanded, barrelCallback);
    }

    /**
     * Returns city.isLocked(), which keeps refreshDialog ticking while the build is under way.
     * Without a selected build nothing is updated.
     */
    private boolean refreshTimeBar() {
        if (dialog != null && activity != null && selectedBuild != null) {
            timeBar.setValues(city.getProgress(), city.getProgressMax());
            updateBuildTime();
            return city.isLocked();
        }
        return false;
    }

    /**
     * Applies only to the tip panel created in show(). The hint row is hidden while the city is
     * busy or paused, and the panel's binder decides whether another tick is needed.
     */
    private boolean refreshExtra() {
        if (dialog != null && activity != null && city.costTables != null && extraContainer != null) {
            extraContainer.findViewById(ViewIds.extraHint).setVisibility(city.isBusy() || city.isPaused() ? View.GONE : View.VISIBLE);
            return GameDialogs.bindCityPanel(activity, controller, true, null, this, extraContainer, city, false, false, false, false,
                    closeAction, refreshAction, actionCallback, choiceCallback, null, null, true);
        }
        return false;
    }

    /**
     * Dismisses instead of refreshing once the owned level differs from startCount. The
     * non-short-circuit "|" makes both refreshes run every time. The pending tick is removed
     * before reposting, so only one is ever queued.
     */
    private void refreshDialog() {
        if (dialog == null || activity == null) return;
        GameState.Scoring.clearDirty();
        if (startCount != city.owned) {
            dialog.dismiss();
            return;
        }
        showHintOnce();
        boolean again = refreshTimeBar() | refreshExtra();
        refreshBarrel();
        cancelRefresh();
        if (again) activity.getHandler().postDelayed(refreshTick, 990);
    }

    /**
     * The cost is the first cost entry times the item multiplier: 50 × 3 shows 150. Confirm is
     * enabled only when affordable.
     */
    private void refreshItemCost() {
        boolean affordable = GameState.Scoring.canAffordItem(city);
        int cost = city.costTables[0].entries[0].getAmount() * GameState.Scoring.itemMultiplier();
        countLabel.setText(String.valueOf(cost));
        countLabel.setTextColor(activity.getResources().getColor(affordable ? ColorIds.normal : ColorIds.lacking));
        confirmButton.setEnabled(affordable);
    }

    /**
     * With an active level every icon is lit, none is selected, the buttons are disabled and the
     * count label shows that level's cost. Otherwise icons up to the selected index are lit: with
     * index 1, icons 0 and 1 are on.
     */
    private void showLevelProgressUnit() {
        GameState state = GameState.Scoring;
        GameState.BuildingType type = state.buildings[state.getSelectedBuilding()];
        boolean active = type.activeLevel != 0;
        int selected = active ? levelIcons.length - 1 : GameState.Scoring.getSelectedLevelIndex();

        for (int i = 0; i < levelIcons.length; i++) {
            levelIcons[i].setImageResource(i <= selected ? DrawableIds.levelOn : DrawableIds.levelOff);
            levelIcons[i].setBackgroundResource(i <= selected ? ColorIds.levelHighlight : 0);
            levelViews[i].setSelected(i == selected && !active);
            levelViews[i].setEnabled(!active);
        }

        if (active) {
            setCostText(levelCountLabel, type.activeLevel);
            levelCountLabel.setSelected(true);
        }
        levelCountLabel.setVisibility(active ? View.VISIBLE : View.GONE);

        refreshItemCost();
    }

    /**
     * A completed building gets the disabled frame, a dimmed icon, a lock and no progress circle.
     * An open but maxed one keeps the circle's space but hides it. init=true sets the name, icon
     * and circle style once.
     */
    private void bindItemView(View view, GameState.BuildingType type, boolean init) {
        boolean maxed = type.isMaxed();
        boolean open = !type.isComplete();
        view.setBackgroundResource(open ? DrawableIds.slotFrame : DrawableIds.slotFrameDisabled);
        ImageView icon = (ImageView) view.findViewById(ViewIds.rowIcon);
        ProgrBarCircle progress = (ProgrBarCircle) view.findViewById(ViewIds.buildingProgress);

        if (init) {
            ((TextView) view.findViewById(ViewIds.rowName)).setText(activity.getString(type.nameRes));
            icon.setImageResource(type.iconRes);
            GameDialogs.styleCircleDefault(activity, progress);
        }

        icon.setAlpha(open ? 1 : 144 / 255.0f);
        progress.setVisibility(open ? (maxed ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        view.findViewById(ViewIds.rowLock).setVisibility(!open ? View.VISIBLE : View.GONE);

        if (!maxed && open) {
            int level = type.getLevel();
            progress.setLvl(level);
            // The circle background switches colour from level 10 upward.
            progress.setColorBk(level >= 10 ? -10462024 : -11513776);
            progress.setProgress(true, false, type.getProgress(0));
        }
    }

    /**
     * Matches rows by their building-index tag, since row positions follow buildingOrder. It also
     * updates the header text and the level controls.
     */
    private void selectItemView() {
        int selected = GameState.Scoring.getSelectedBuilding();
        for (int i = 0; i < rows.length; i++) {
            View row = rows[i];
            Object tag = row.getTag();
            row.setSelected(tag instanceof Integer && ((Integer) tag).intValue() == selected);
        }
        headerLabel.setText(GameState.Scoring.buildings[selected].description);
        showLevelProgressUnit();
    }

    /**
     * Removes a queued tick; refreshDialog and the dismiss listener call this so ticks never stack
     * up.
     */
    private void cancelRefresh() {
        activity.getHandler().removeCallbacks(refreshTick);
    }

    /**
     * Research mode hides the bonus line, the train slot panel and the item grid, leaving only the
     * cost and result lines.
     */
    private void refreshTabs() {
        boolean research = GameState.Scoring.isResearchMode();
        PageHall.setTabState(tabLabelA, !research, true, true);
        PageHall.setTabState(tabLabelB, research, true, true);
        statLabelB.setVisibility(research ? View.GONE : View.VISIBLE);
        root.findViewById(ViewIds.trainSlotsPanel).setVisibility(research ? View.GONE : View.VISIBLE);
        slotGrid.setVisibility(research ? View.GONE : View.VISIBLE);
    }

    private boolean hasSliderValue() {
        if (sliderValues == null) return false;
        for (int i = 0; i < sliderValues.length; i++) {
            if (sliderValues[i] > 0) return true;
        }
        return false;
    }

    /**
     * Swaps the build button for a finish button once the city is pending; finishShown makes it
     * happen once. It runs on every refreshDialog tick, so the swap happens as soon as the city
     * turns pending. The pending item is read before finishCity and then passed to cancelListener.
     */
    private void showHintOnce() {
        if (selectedBuild == null) return;
        if (!finishShown && !upgradeMode && city.isPending()) {
            finishShown = true;
            root.findViewById(ViewIds.buildButton).setVisibility(View.GONE);
            View button = root.findViewById(ViewIds.finishButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Checked again after dismissing, since the state may have changed since the
                    // button appeared.
                    if (city.isPending()) {
                        int item = city.pendingItem;
                        GameState.Scoring.finishCity(city);
                        if (cancelListener != null) cancelListener.onCancel(city, item);
                        controller.refreshCity(false, true, GameState.Scoring.needsRefresh(city));
                    }
                }
            });
        }
    }

    /**
     * Like refreshCaravanSlots, but the compaction runs only outside research mode and only when
     * at least one slot exists, and the adapter gets the train's bonus.
     */
    private void refreshTrain() {
        int selected = GameState.Scoring.getSelectedTrain();
        GameState.TrainDef def = GameState.Scoring.trains[selected];

        for (int index = 0; index < rows.length; ++index)
            rows[index].setSelected(index == selected);

        if (!GameState.Scoring.isResearchMode()) {
            int lastIndex = GameState.Scoring.trainSlotCount() - 1;
            if (lastIndex >= 0) {
                // drop items the train doesn't accept and close the gaps
                int mark = -1;
                for (int pos = 0; pos <= lastIndex; ++pos) {
                    if (!def.accepts(GameState.Scoring.trainSlots.slots[pos])) {
                        GameState.Scoring.trainSlots.slots[pos] = 0;
                        if (mark == -1) mark = pos;
                    } else if (mark != -1) {
                        GameState.Scoring.trainSlots.slots[mark] = GameState.Scoring.trainSlots.slots[pos];
                        GameState.Scoring.trainSlots.slots[pos] = 0;
                        mark++;
                    }
                }
            }
        }

        slotAdapter.setSource(def, def.bonus);
        refreshToolbarSlots(true);
    }

    /**
     * Only two fixed pairs of city types: 14 leads to 15 and 27 to 28, when both cities own at
     * least one level. 0 means no target.
     */
    private int findUpgradeTarget() {
        if (city.type == 14 && city.owned > 0 && GameState.Scoring.getCity(15).owned > 0) return 15;
        if (city.type == 27 && city.owned > 0 && GameState.Scoring.getCity(28).owned > 0) return 28;
        return 0;
    }

    /**
     * Redraws the train section's toolbar after recalculating the slot state. In research mode
     * each pair of toolbar items shares one slot: items 0 and 1 show slot 0 and items 2 and 3 slot
     * 1, and only the odd item of each pair shows the amount.
     */
    private void refreshToolbarSlots(boolean first) {
        GameState.Scoring.recalcTrainSlots(city, first);
        GameState.TrainDef def = GameState.Scoring.currentTrain();
        boolean research = GameState.Scoring.isResearchMode();
        GameState.SlotState slots = GameState.Scoring.trainSlots;
        GameState.ItemDef defIn = research ? null : (GameState.ItemDef) GameState.itemDefs.get(Integer.valueOf(slots.iconId));
        GameState.ItemDef defOut = (GameState.ItemDef) GameState.itemDefs.get(1);
        int slotCount = GameState.Scoring.trainSlotCount();

        for (int i = 0; i < 4; i++) {
            // in research mode two toolbar items share one slot
            int slotIndex = research ? i / 2 : i;
            boolean available = slotIndex < slotCount;
            boolean loaded = !research && i < slots.maxUnlock;
            boolean filled = slotIndex < slots.unlocked;
            boolean counted = filled && (!research || i % 2 != 0);

            slotItems[i].setTag(loaded ? Integer.valueOf(i) : null);
            slotItems[i].setClickable(loaded);
            slotItems[i].setImageResource(filled ? (research ? DrawableIds.researchIcon : defIn.iconRes) : 0);
            slotItems[i].setSlotText(0, counted ? String.valueOf(research ? def.researchAmount : def.amount) : null);
            slotItems[i].setSlotIcon(0, counted ? defOut.iconRes : 0);
            slotItems[i].setSlotProgress(0, counted ? 100 : 0, counted ? 100 : 0);
            if (counted) {
                slotItems[i].setSlotColor(0, available ? -1057625385 : -1064469146);
            }

            // Unavailable frames are clickable and carry their index so onShowDetails explains the
            // requirement; available frames get tag 0 and take no clicks.
            slotFrames[i].setBackgroundResource(available ? DrawableIds.slotFrame : DrawableIds.slotFrameLocked);
            slotFrames[i].setTag(Integer.valueOf(available ? 0 : i));
            slotFrames[i].setClickable(!available);

            if (!research) {
                slotCounts[i].setTag(Integer.valueOf(available ? i : 0));
                slotCounts[i].setClickable(available);
                int itemId = slots.slots[i];
                GameState.ItemDef item = itemId == 0 ? null : (GameState.ItemDef) GameState.itemDefs.get(itemId);
                slotCounts[i].setImageResource(item == null ? 0 : item.iconRes);
                // The per-item amount adds the selected train's bonus to the item's train stock.
                slotCounts[i].setSlotText(0, item != null ? String.valueOf(item.trainStock + def.bonus) : null);
                slotCounts[i].setSlotIcon(0, item != null ? defOut.iconRes : 0);
                slotCounts[i].setSlotProgress(0, item != null ? 100 : 0, item != null ? 100 : 0);
                slotBorders[i].setBackgroundResource(available ? DrawableIds.slotFrame : DrawableIds.slotFrameLocked);
                slotBorders[i].setTag(Integer.valueOf(available ? 0 : i));
                slotBorders[i].setClickable(!available);
            }
        }

        boolean hasSlots = slotCount > 0;
        boolean affordable = GameState.Scoring.canAffordTrain(city, true, false, false);
        boolean payable = GameState.Scoring.canAffordTrain(city, false, true, false);

        int color = activity.getResources().getColor(ColorIds.research);
        TextView title = root.findViewById(ViewIds.trainTitle);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // With no slots the title switches to a requirement message and the cost icon and count
        // are hidden.
        Spanut.appendOutlined(builder,
                hasSlots ? activity.getString(StringIds.trainCostTitle)
                        : activity.getString(StringIds.required) + UApp.localizedColon(true)
                        + activity.getString(GameState.Scoring.isResearchMode() ? StringIds.needResearch : StringIds.needTrain),
                controller.density * 5, color);
        title.setText(builder);

        root.findViewById(ViewIds.trainCostIcon).setVisibility(hasSlots ? View.VISIBLE : View.GONE);
        countLabel.setVisibility(hasSlots ? View.VISIBLE : View.GONE);
        if (hasSlots) {
            SpannableStringBuilder costText = new SpannableStringBuilder();
            Spanut.appendOutlined(costText, String.valueOf(GameState.Scoring.trainCost()), controller.density * 5, color);
            countLabel.setText(costText);
            countLabel.setTextColor(activity.getResources().getColor(affordable ? ColorIds.normal : ColorIds.lacking));
        }

        int sz = (int) (24 * controller.density);
        String colon = UApp.localizedColon(true);

        if (research) {
            statLabelA.setText(StringIds.researchMode);
        } else {
            SpannableStringBuilder operations = new SpannableStringBuilder(activity.getString(StringIds.cost) + colon);
            Spanut.appendImage(activity, operations, defOut.iconRes, sz, 0);
            operations.append(" " + (slots.costStep > 0 ? "-" : "") + String.valueOf(slots.costStep));
            if (def.fuelCost > 0) {
                operations.append("  ");
                Spanut.appendImage(activity, operations, DrawableIds.fuelIcon, sz, 0);
                operations.append(" ");
                // Fuel scales with the unlocked slots: fuelCost 4 with 3 unlocked shows "-12",
                // highlighted only when the train cannot be paid and the fuel stock is too low.
                int fuel = def.fuelCost * slots.unlocked;
                boolean lacking = !payable && fuel > GameState.Scoring.fuelStock();
                String fuelText = String.valueOf(-fuel);
                if (lacking) Spanut.appendColoredRes(activity, operations, fuelText, ColorIds.lacking);
                else operations.append(fuelText);
            }
            statLabelA.setText(operations);
        }

        SpannableStringBuilder bonus = new SpannableStringBuilder(activity.getString(StringIds.bonus) + colon);
        SpannableStringBuilder result = new SpannableStringBuilder(activity.getString(StringIds.result) + colon);

        Spanut.appendImage(activity, bonus, defOut.iconRes, sz, 0);
        bonus.append(" " + (slots.bonusStep > 0 ? "+" : "") + String.valueOf(slots.bonusStep));

        Spanut.appendImage(activity, result, defOut.iconRes, sz, 0);
        result.append(" ");
        // A negative result is highlighted only when payment fails and the stock of reward item 1
        // is below its size: a result of -8 with 5 held is highlighted.
        if (!payable && slots.bonus < 0 && GameState.Scoring.rewards.countOf(1) < -slots.bonus)
            Spanut.appendColoredRes(activity, result, String.valueOf(slots.bonus), ColorIds.lacking);
        else
            result.append((slots.bonus > 0 ? "+" : "") + String.valueOf(slots.bonus));

        statLabelB.setText(bonus);
        statLabelC.setText(result);

        // Confirm needs at least one slot and both affordability checks to pass.
        confirmButton.setEnabled(hasSlots && payable && affordable);
    }

    /**
     * Finds a building row by its building-index tag; returns null when that building is not
     * listed.
     */
    private View getItemView(int selectedBuilding) {
        for (int i = 0; i < rows.length; i++) {
            View row = rows[i];
            Object tag = row.getTag();
            if (tag instanceof Integer && ((Integer) tag).intValue() == selectedBuilding) return row;
        }
        return null;
    }

    /**
     * Caps a value at the slider's maximum. Below the maximum, the stored-plus-picked total is
     * rounded down to multiples of 100 (maximum ≥ 1000) or 10 (maximum ≥ 100), so the maximum
     * itself stays reachable. Example: maximum 250, stored 37, value 48 gives total 85, rounded to
     * 80, so value 43.
     */
    private int clampSliderValue(int index, int value) {
        int max = sliderMaxes[index];
        if (value > max) value = max;

        if (value < max) {
            // snap the total to round numbers on long sliders
            int gd = max >= 1000 ? 100 : max >= 100 ? 10 : 1;

            if (gd > 1) {
                int have = city.slotCounts != null && index < city.slotCounts.size() ? city.slotCounts.get(index) : 0;
                // Never below zero: stored 37 with value 2 gives total 39, rounded to 30, i.e. -7,
                // which becomes 0.
                value = Math.max((value + have) / gd * gd - have, 0);
            }
        }

        return value;
    }

    /**
     * Restores the summary after the preview when the picker was never opened.
     */
    private void showDetails() {
        showSummary();
        root.findViewById(ViewIds.detailMap).setVisibility(View.GONE);
        refreshBottomBar();
        if (hasActions) showGuildMap(ViewIds.summaryMap, false, 0);
        refreshBarrel();
    }

    /**
     * Prefers opening a new dialog for the paired city from findUpgradeTarget, passing on all
     * callbacks; otherwise opens the page that belongs to the city's challenge class, if any.
     */
    private void openBuildTarget() {
        if (controller == null) return;
        if (!GameState.hasOpenTarget(city)) return;
        int target = findUpgradeTarget();
        if (target != 0) {
            new CityBuildDialog().show(activity, controller, GameState.Scoring.getCity(target), false, onDone, buildListener, upgradeListener, onAction, onRefresh, cancelListener);
            return;
        }
        Class pageClass = GameDialogs.hasChallenge(city.type);
        if (pageClass == null) return;
        controller.openPage(GameDialogs.pageIdFor(pageClass));
    }

    /**
     * Stops the arrow animation and hides it; does nothing when no hint is showing.
     */
    private void hideHint() {
        if (!hintShown) return;
        View view = root.findViewById(ViewIds.sliderHintArrow);
        view.clearAnimation();
        view.setVisibility(View.GONE);
        hintShown = false;
    }

    /**
     * True only for a type 6 city with at least one level while city 16 is active.
     */
    private boolean challengeOk() {
        return city.type == 6 && city.owned > 0 && GameState.Scoring.findCity(16).isActive();
    }

    /**
     * Restores the info button, which hides the slider hint and opens the preview if navigation is
     * allowed.
     */
    private void resetCloseButton() {
        closeButton.setImageResource(DrawableIds.infoButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.canNavigate(CityBuildDialog.this)) {
                    hideHint();
                    showBuildPreview();
                }
            }
        });
    }

    /**
     * Hides the summary parts and bottom panels and shows the detail map; used by both the picker
     * and the preview.
     */
    private void hideDetails(boolean full, int level) {
        setMargins(false);
        headerView.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        root.findViewById(ViewIds.summaryMap).setVisibility(View.GONE);
        root.findViewById(ViewIds.levelPanel).setVisibility(View.GONE);
        root.findViewById(ViewIds.airshipPanel).setVisibility(View.GONE);
        showGuildMap(ViewIds.detailMap, full, level);
    }

    /**
     * Shows the level subtitle only for owned cities. The header is visible when any header action
     * exists, the container when there is a tip or an action section, and the bottom padding grows
     * to 10 dp when all of these are absent.
     */
    private void showSummary() {
        setMargins(true);
        if (city.owned > 0) {
            subtitleLabel.setText(activity.getString(StringIds.level) + " " + city.owned);
        }
        subtitleLabel.setVisibility(city.owned > 0 ? View.VISIBLE : View.GONE);
        SpannableStringBuilder builder = city.describe(activity, false, 0, false);
        if (builder.length() > 0) detailLabel.setText(builder);
        detailLabel.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);
        boolean hasButtons = canResearch || canSend || canOpenBuilding || canOpenMarket;
        headerView.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
        container.setVisibility(showsTip || hasActions ? View.VISIBLE : View.GONE);
        setBottomPadding(!hasButtons && !showsTip && !hasActions ? 10 : 5);
    }

    /**
     * Entry point: stores the context and callbacks, builds the layout, chooses the opening view
     * and shows the dialog. A details request for a locked city returns before the lifecycle
     * callback, the dialog or the app lock are set up, so nothing is shown and onDone is not run.
     */
    public void show(BaseAdActivity activity, GameDialogs controller, GameState.Puzzle puzzle, boolean goToDetails, Runnable onDone, GameDialogs.ActionCallback buildCallback, GameDialogs.ChoiceHandler upgradeListener, Runnable onClosedCallback, Runnable onActionDone, GameDialogs.CancelCallback cancelCallback) {
        GameState.Scoring.clearDirty();

        this.activity = activity;
        this.controller = controller;
        this.city = puzzle;

        startCount = puzzle.owned;

        this.onDone = onDone;
        this.buildListener = buildCallback;
        this.upgradeListener = upgradeListener;
        this.onAction = onClosedCallback;
        this.onRefresh = onActionDone;
        this.cancelListener = cancelCallback;

        // A city counts as locked when it can show builds and either has no levels or is locked or
        // pending; such a city opens straight into the picker below.
        boolean canShow = puzzle.canShowBuild();
        boolean locked = canShow && (city.owned == 0 || city.isLocked() || city.isPending());
        if (goToDetails && locked) return;

        this.activity.addLifecycleCallback(this);
        dialog = new Dialog(activity);
        MessageDialog.styleDialog(dialog, true);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root = (LimitedLinearLayout) inflater.inflate(LayoutIds.cityDialog, null);

        UApp.applyToolbarBackgrounds(root, false);

        MessageDialog.limitDialogHeight(activity, root);

        headerView = root.findViewById(ViewIds.headerView);

        primaryButton = root.findViewById(ViewIds.primaryButton);
        secondaryButton = root.findViewById(ViewIds.secondaryButton);

        container = (ViewGroup) root.findViewById(ViewIds.container);
        progressPanel = root.findViewById(ViewIds.progressPanel);
        progressPanel.setVisibility(View.GONE);

        boolean hasAirship = city.isAirship() && !city.isPaused();
        boolean hasCaravan = city.isCaravan() && !city.isPaused();
        boolean hasTrain = city.isTrain() && !city.isPaused();
        boolean hasResearch = city.isResearch() && !city.isPaused();

        hasActions = hasAirship || hasCaravan || hasTrain || hasResearch;

        showsTip = !hasActions && !locked && city.hasTip();

        // forcePin is true when a rebuild city's pending item is special. It moves the pending
        // work from the primary button to the secondary one.
        boolean pinned = city.isRebuild();
        boolean forcePin = pinned && city.pendingItem != 0 && city.getItemEntry(city.pendingItem).isSpecial;
        canResearch = canShow && !locked && !goToDetails && !forcePin && (city.hasReward() || city.hasItemSlots(false, true));
        canSend = canShow && !locked && !goToDetails && (!pinned || forcePin) && city.hasItemSlots(true, false);
        canOpenBuilding = !locked && !goToDetails && (GameDialogs.hasChallenge(city.type) != null || findUpgradeTarget() != 0);
        canOpenMarket = !locked && !goToDetails && challengeOk();

        root.findViewById(ViewIds.buildingTarget).setVisibility(canOpenBuilding ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.marketTarget).setVisibility(canOpenMarket ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.primaryRow).setVisibility(canResearch ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.secondaryRow).setVisibility(canSend ? View.VISIBLE : View.GONE);

        closeButton = (ImageView) root.findViewById(ViewIds.closeButton);
        barrel = (ProgrBarrel) root.findViewById(ViewIds.barrel);

        titleLabel = (TextView) root.findViewById(ViewIds.titleLabel);
        subtitleLabel = (TextView) root.findViewById(ViewIds.subtitleLabel);
        detailLabel = (TextView) root.findViewById(ViewIds.detailLabel);

        String title = city.displayName(activity, true);
        titleLabel.setText(title);

        resetCloseButton();

        // A locked city skips the summary and opens the picker for its pending item (0 for a plain
        // build).
        if (locked) {
            showBuildingPicker(city.pendingItem);
        }
        else {
            showSummary();

            if (canOpenBuilding) {
                ImageView iconView = root.findViewById(ViewIds.targetIcon);
                TextView textView = root.findViewById(ViewIds.targetButton);
                GameState.ChallengeInfo info = GameState.challengeOf(city.type);
                if (info != null) {
                    iconView.setImageResource(info.icon);
                    textView.setText(info.label);
                }

                // With no open target the button stays visible but disabled.
                boolean hasTarget = canOpenBuilding && GameState.hasOpenTarget(city);
                if (hasTarget) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!controller.canNavigate(CityBuildDialog.this)) return;
                            if (dialog == null) return;

                            dialog.dismiss();
                            openBuildTarget();
                        }
                    });
                }
                else textView.setEnabled(false);
            }

            if (canOpenMarket) {
                ImageView iconView = root.findViewById(ViewIds.marketIcon);
                TextView textView = root.findViewById(ViewIds.marketButton);
                GameState.ChallengeInfo r = GameState.challengeById(15);
                if (r != null) {
                    iconView.setImageResource(r.icon);
                    textView.setText(r.label);
                }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!controller.canNavigate(CityBuildDialog.this)) return;
                        if (dialog == null) return;

                        dialog.dismiss();

                        // The purchase dialog is opened only after this dialog is dismissed, and
                        // it receives the same upgrade listener.
                        new GameDialogs.PurchaseDialog().show(activity, controller, GameState.purchaseTarget, false, true, CityBuildDialog.this.upgradeListener, city, null);
                    }
                });
            }

            if (canResearch) {
                if (city.hasItemSlots(false, true)) {
                    primaryButton.setText(StringIds.rebuild);
                    ImageView iconView = root.findViewById(ViewIds.primaryIcon);
                    iconView.setImageResource(DrawableIds.upgradeIcon);
                    int pad = (int) (4 * controller.density);
                    iconView.setPadding(pad, pad, pad, pad);
                }

                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!controller.canNavigate(CityBuildDialog.this)) return;
                        if (CityBuildDialog.this.activity == null) return;
                        // Both header buttons re-check canBuild and canUpgrade at click time,
                        // since the state may have changed since the dialog opened.
                        if (canBuild()) showPendingCity(false);
                        else
                        if (canUpgrade()) showBuildingPicker(city.pendingItem);
                    }
                });
            }

            if (canSend) {
                secondaryButton.setText(StringIds.special);
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!controller.canNavigate(CityBuildDialog.this)) return;
                        if (CityBuildDialog.this.activity == null) return;
                        if (canBuild()) showPendingCity(true);
                        else
                        if (canUpgrade()) showBuildingPicker(city.pendingItem);
                    }
                });
            }

            // Only needed when at least one of the two buttons is visible.
            if (canResearch || canSend)
                updateButtons();

            // The section method matches the city kind as the code defines it: airship cities get
            // addItemSection, caravan cities addCaravanSection, train cities addAirshipSection and
            // research cities addTrainSection.
            if (hasActions) {
                showGuildMap(ViewIds.summaryMap, false, 0);

                if (hasAirship) {
                    addItemSection(inflater);
                } else

                if (hasCaravan) {
                    addCaravanSection(inflater);
                } else

                if (hasTrain) {
                    addAirshipSection(inflater);
                }
                else
                if (hasResearch) {
                    addTrainSection(inflater);
                }
            }
            else if (showsTip) {
                extraContainer = (ViewGroup) inflater.inflate(LayoutIds.extraPanel, null);
                container.addView(extraContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ((TextView) extraContainer.findViewById(ViewIds.extraTitle)).setText(city.type == 24 ? StringIds.extraTitleAir : StringIds.extraTitle);

                // Starts the tick that keeps the tip panel up to date.
                refreshDialog();
            }

            refreshBottomBar();

            // Icon size for the info lines below, 25 dp in pixels.
            int sz = (int) (25 * controller.density);

            int type = city.type;
            if (type == 16) {
                showLevelProgress();
            } else
            if (type == 24) {
                showAirProgress();
            } else
            if (type == 2) {
                TextView label = root.findViewById(ViewIds.airshipLabel);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                Spanut.appendImage(activity, builder, DrawableIds.airshipIcon, sz, 0);
                builder.append(" ");
                builder.append(activity.getString(StringIds.airship) + UApp.localizedColon(true) + GameState.Scoring.airship.getName());
                label.setText(builder);
                root.findViewById(ViewIds.airshipButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!controller.canNavigate(CityBuildDialog.this)) return;

                        // The hint dialog's completion closes this dialog too, if it is still
                        // open.
                        new GameDialogs.HintDialog().show(CityBuildDialog.this.activity, controller, true, city, CityBuildDialog.this.upgradeListener, new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) dialog.dismiss();
                            }
                        });
                    }
                });
            } else
            if (type == 17) {
                if (GameState.Scoring.airship.bonus > 0) {
                    TextView label = root.findViewById(ViewIds.infoLabel);
                    int sz2 = (int) (30 * controller.density);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    GameDialogs.appendSummary(activity, builder, sz, sz2, true, true);
                    label.setText(builder);
                    label.setVisibility(View.VISIBLE);
                }
            } else
            if (type == 22) {
                TextView label = root.findViewById(ViewIds.infoLabel);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                Spanut.appendImage(activity, builder, DrawableIds.bonusIcon, sz, 0);
                builder.append(" ");
                builder.append(activity.getString(StringIds.libraryBonus) + UApp.localizedColon(true) + GameState.Scoring.currentBonusLabel());
                label.setText(builder);
                label.setVisibility(View.VISIBLE);
            }
        }

        // incrementLock here is paired with decrementLock in the dismiss listener.
        refreshBarrel();

        UApp.instance.incrementLock(activity);

        // Cancels the tick and unregisters first, then nulls activity and dialog so posted
        // runnables and late callbacks return early. onDone and the lock release follow.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cancelRefresh();

                CityBuildDialog.this.activity.removeLifecycleCallback(CityBuildDialog.this);
                CityBuildDialog.this.activity = null;
                dialog = null;

                if (CityBuildDialog.this.onDone != null) CityBuildDialog.this.onDone.run();

                UApp.instance.decrementLock();
            }
        });

        BaseAdActivity.enableSoundFxReqByPref(root);
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Shows the map sprite for this city. When the city is revealed, the sprite is drawn fully
     * opaque while the view itself drops to 32/255 opacity; otherwise the sprite is faint on a
     * fully opaque view.
     */
    private void showGuildMap(int guildMapId, boolean remove, int selectedCityId) {
        USpriteView view = root.findViewById(guildMapId);
        view.setSprite(1, -1);
        boolean revealed = GuildMapView.showCity(view, controller.barrel.getSprite(), city, remove, selectedCityId);
        view.setSpriteAlpha(revealed ? 255 : 32);
        view.setAlpha(revealed ? 32 / 255.0f : 1.0f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the train section, which show() uses for research cities. Two tabs switch research
     * mode, rows list every train, four slot pairs hold the chosen items, and a circle shows the
     * research level. Slot state is cleared first so nothing chosen earlier carries over.
     */
    private void addTrainSection(LayoutInflater inflater) {
        GameState.Scoring.trainSlots.clear();

        int pxMargin7 = (int) (7 * controller.density);

        headerView.setPadding(headerView.getPaddingLeft(), pxMargin7, headerView.getPaddingRight(), pxMargin7);
        ((ViewGroup.MarginLayoutParams) headerView.getLayoutParams()).topMargin = (int) (5 * controller.density);
        headerView.requestLayout();
        ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = pxMargin7;
        container.requestLayout();

        View view = inflater.inflate(LayoutIds.trainSection, null);

        ImageView imageBackdrop = view.findViewById(ViewIds.trainBackdrop);
        imageBackdrop.setImageDrawable((new PatternDrawable(activity, DrawableIds.trainPattern, false, 10, 0, 0)).toDrawable());

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tabLabelA = view.findViewById(ViewIds.tabTrains);
        tabLabelB = view.findViewById(ViewIds.tabEngines);
        PageHall.setIconDrawable(tabLabelA, activity, DrawableIds.tabTrains);
        PageHall.setIconDrawable(tabLabelB, activity, DrawableIds.tabEngines);

        tabLabelA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        tabLabelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        ViewGroup group = view.findViewById(ViewIds.rowContainer);

        statLabelA = view.findViewById(ViewIds.statOperations);
        statLabelB = view.findViewById(ViewIds.statBonus);
        statLabelC = view.findViewById(ViewIds.statResult);
        confirmButton = view.findViewById(ViewIds.confirmButton);
        countLabel = view.findViewById(ViewIds.countLabel);

        int count = GameState.Scoring.trains.length;

        rows = new View[count];
        slotFrames = new View[4];
        slotItems = new ToolbarItem[4];
        slotBorders = new View[4];
        slotCounts = new ToolbarItem[4];

        // Ignored in research mode or when there are no slots. Otherwise it fills the first empty
        // slot, or shifts left to make room, exactly as the caravan section does, and respects the
        // item's getMax() limit.
        View.OnClickListener onItemIcon = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.isResearchMode()) return;

                Object tag = v.getTag();
                if (!(tag instanceof GameState.RewardEntry)) return;

                int lastIndex = GameState.Scoring.trainSlotCount() - 1;
                if (lastIndex < 0) return;

                GameState.RewardEntry rsrc = (GameState.RewardEntry) tag;
                GameState.SlotState slots = GameState.Scoring.trainSlots;

                int count = 0;
                int pos = 0;
                for (; pos <= lastIndex; ++pos) {
                    int itemId = slots.slots[pos];
                    if (itemId == 0) break;
                    if (itemId == rsrc.item.id) count++;
                }
                if (count >= rsrc.getMax()) {
                    return;
                }

                // all slots are taken: drop the first one
                if (pos > lastIndex) {
                    for (int k = 0; k < lastIndex; ++k)
                        slots.slots[k] = slots.slots[k + 1];
                    pos--;
                }
                slots.slots[pos] = rsrc.item.id;
                refreshToolbarSlots(true);
            }
        };

        slotGrid = view.findViewById(ViewIds.itemGrid);
        slotAdapter = new GameDialogs.ItemAdapter(activity, GameState.Scoring.rewards, GameDialogs.ItemAdapter.ItemListMode.TRAIN, onItemIcon);
        slotGrid.setAdapter(slotAdapter);

        GameDialogs.setupGrid(slotGrid, 7);

        // A completed train opens an info dialog and is selected when it closes; any other train
        // is selected directly, and refreshTrain compacts the slots for it.
        View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (city.isPaused()) return;

                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                final int index = (Integer) tag;
                final GameState.TrainDef d = GameState.Scoring.trains[index];

                if (d.isComplete()) {
                    if (!controller.canNavigate(CityBuildDialog.this)) return;

                    (new GameDialogs.InfoDialog()).show(activity, city, d, controller, true, new Runnable() {
                        @Override
                        public void run() {
                            bindTrainSlot(rows[index], d, false, index);
                            GameState.Scoring.setSelectedTrain(index, true);
                            refreshTrain();
                            if (onDone != null) onDone.run();
                        }
                    });
                } else {
                    if (GameState.Scoring.getSelectedTrain() == index) return;
                    GameState.Scoring.setSelectedTrain(index, true);
                    refreshTrain();
                }
            }
        };

        // The tag is the slot index for available slots (0 otherwise, see refreshToolbarSlots).
        // Later slots shift left and the last usable one is cleared.
        View.OnClickListener onRemoveClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.isResearchMode()) return;

                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;

                int lastIndex = GameState.Scoring.trainSlotCount() - 1;
                if (lastIndex < 0) return;

                for (int ix = (Integer) tag; ix < lastIndex; ++ix)
                    GameState.Scoring.trainSlots.slots[ix] = GameState.Scoring.trainSlots.slots[ix + 1];
                GameState.Scoring.trainSlots.slots[lastIndex] = 0;
                refreshToolbarSlots(false);
            }
        };

        // Same rules as the caravan version: slot 0 shows the icon item, other slots step unlocked
        // down by one or up by one within maxUnlock. Ignored in research mode.
        View.OnClickListener onChangeUnits = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.isResearchMode()) return;

                Object tag = v.getTag();
                if (!(tag instanceof Integer)) return;
                int pos = (Integer) tag;

                GameState.SlotState slots = GameState.Scoring.trainSlots;

                if (pos == 0) {
                    GameState.ItemDef item = (GameState.ItemDef) GameState.itemDefs.get(slots.iconId);
                    if (item != null)
                        GameDialogs.showItemPopup(activity, null, v, root, true, item, false, false, false);
                } else {
                    int unlocked = slots.unlocked;
                    if (pos < unlocked) {
                        slots.unlocked = unlocked - 1;
                        refreshToolbarSlots(false);
                    } else if (pos < slots.maxUnlock) {
                        slots.unlocked = unlocked + 1;
                        refreshToolbarSlots(false);
                    }
                }
            }
        };

        // The requirement message follows the current tab: research or train.
        View.OnClickListener onShowDetails = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controller.canNavigate(CityBuildDialog.this)) return;

                String message = activity.getString(StringIds.required) + UApp.localizedColon(true)
                        + activity.getString(GameState.Scoring.isResearchMode() ? StringIds.needResearch : StringIds.needTrain);
                MessageDialog.clearDimBehind(MessageDialog.buildDialog(activity, message, false, null, false, false, false, 0, 0, null, false, 0, false, false, true, "drawable/guildbar"));
            }
        };

        for (int x = 0; x < count; ++x) {
            final GameState.TrainDef d = GameState.Scoring.trains[x];
            View childView = inflater.inflate(LayoutIds.trainRow, null);
            group.addView(childView, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rows[x] = childView;
            childView.setTag(x);
            childView.setOnClickListener(onRowClick);

            bindTrainSlot(childView, d, true, x);
        }

        refreshTrainIcons();
        refreshTrainCosts();

        slotFrames[0] = view.findViewById(ViewIds.slotFrame1);
        slotFrames[1] = view.findViewById(ViewIds.slotFrame2);
        slotFrames[2] = view.findViewById(ViewIds.slotFrame3);
        slotFrames[3] = view.findViewById(ViewIds.slotFrame4);
        slotItems[0] = view.findViewById(ViewIds.slotItem1);
        slotItems[1] = view.findViewById(ViewIds.slotItem2);
        slotItems[2] = view.findViewById(ViewIds.slotItem3);
        slotItems[3] = view.findViewById(ViewIds.slotItem4);
        slotBorders[0] = view.findViewById(ViewIds.slotBorder1);
        slotBorders[1] = view.findViewById(ViewIds.slotBorder2);
        slotBorders[2] = view.findViewById(ViewIds.slotBorder3);
        slotBorders[3] = view.findViewById(ViewIds.slotBorder4);
        slotCounts[0] = view.findViewById(ViewIds.slotCount1);
        slotCounts[1] = view.findViewById(ViewIds.slotCount2);
        slotCounts[2] = view.findViewById(ViewIds.slotCount3);
        slotCounts[3] = view.findViewById(ViewIds.slotCount4);

        int scaledPadding = (int) (5 * controller.density);

        // Listeners are attached to all four slots here; refreshToolbarSlots then controls which
        // are clickable and what their tags hold.
        for (int i = 0; i < slotFrames.length; ++i) {
            ToolbarItem item = slotItems[i], count_ = slotCounts[i];

            item.setPadding(scaledPadding);
            count_.setPadding(scaledPadding);

            GameDialogs.styleSlotItem(activity, item, controller.density);
            GameDialogs.styleSlotItem(activity, count_, controller.density);

            item.setOnClickListener(onChangeUnits);
            count_.setOnClickListener(onRemoveClick);

            slotFrames[i].setOnClickListener(onShowDetails);
            slotBorders[i].setOnClickListener(onShowDetails);
        }

        // Sets the tab states and hidden panels before refreshTrain draws the toolbar for the
        // current mode.
        refreshTabs();
        refreshTrain();

        controller.showPageType(ExtraIds.trains);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameState.Scoring.tryTrainUpgrade(city)) {
                    dialog.dismiss();
                    controller.setInfoVisible(ExtraIds.trains);
                    if (onAction != null) onAction.run();
                }
            }
        });

        int color = activity.getResources().getColor(ColorIds.research);

        TextView tipLabel = root.findViewById(ViewIds.researchTitle);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spanut.appendOutlined(builder, activity.getString(StringIds.researchTitle), controller.density * 5, color);
        tipLabel.setText(builder);

        ProgrBarCircle progress = root.findViewById(ViewIds.researchProgress);

        // The research circle uses its own ink and text colour and switches background colour at
        // level 10 or above.
        int force = GameState.Scoring.getResearchLevel();
        boolean maxed = force >= 10;
        GameDialogs.styleCircleDefault(activity, progress);
        progress.colorText = color;
        progress.setColorInk(-2147055);
        progress.setColorBk(maxed ? -10462024 : -11513776);
        progress.setLvl(force);
        progress.setProgress(true, false, GameState.Scoring.researchProgress(0));
    }

    /**
     * init=true only sets the name; the icon and fuel marker come from refreshTrainIcons. A
     * completed train dims the frame, icon and fuel marker and shows a half-transparent lock in
     * place of the cost.
     */
    private void bindTrainSlot(View childView, GameState.TrainDef d, boolean lockForTwo, int index) {
        View icon1 = childView.findViewById(ViewIds.rowFrame);
        View icon2 = childView.findViewById(ViewIds.rowIcon);
        ImageView lock = childView.findViewById(ViewIds.rowLock);
        TextView cost = childView.findViewById(ViewIds.rowCost);
        View icon3 = childView.findViewById(ViewIds.rowFuel);

        if (lockForTwo) {
            ((TextView) childView.findViewById(ViewIds.rowName)).setText(activity.getString(d.nameRes));
        }

        boolean state = !d.isComplete();

        icon1.setAlpha(state ? 1 : 144 / 255.0f);
        icon2.setAlpha(state ? 1 : 144 / 255.0f);
        icon3.setAlpha(state ? 1 : 144 / 255.0f);
        if (!state) {
            lock.setAlpha(0.5f);
            lock.setImageResource(DrawableIds.lock);
        }

        lock.setVisibility(state ? View.GONE : View.VISIBLE);
        cost.setVisibility(!state ? View.GONE : View.VISIBLE);
    }

    /**
     * Row i maps to researchItems[i], which holds because the rows are the leading available items
     * in order.
     */
    void refreshAirshipCosts() {
        for (int i = 0; i < rows.length; i++) {
            GameState.ResearchItem item = GameState.Scoring.researchItems[i];
            TextView label = rows[i].findViewById(ViewIds.rowCost);
            label.setText(GameDialogs.formatMinutes(city.getCost(city.costTables[0], item.buildMinutes), true));
            label.setTextColor(activity.getResources().getColor(city.isAffordable() ? ColorIds.done : ColorIds.normal));
        }
    }

    void refreshCaravanCosts() {
        for (int i = 0; i < rows.length; i++) {
            GameState.CaravanDef def = GameState.Scoring.caravans[i];
            TextView label = rows[i].findViewById(ViewIds.rowCost);
            label.setText(GameDialogs.formatMinutes(city.getCost(city.costTables[0], def.buildMinutes), true));
            label.setTextColor(activity.getResources().getColor(city.isAffordable() ? ColorIds.done : ColorIds.normal));
        }
    }

    /**
     * Icons depend on the research tab; the fuel marker shows only outside research mode for
     * trains that use fuel.
     */
    void refreshTrainIcons() {
        boolean research = GameState.Scoring.isResearchMode();
        for (int i = 0; i < rows.length; i++) {
            GameState.TrainDef def = GameState.Scoring.trains[i];
            ((ImageView) rows[i].findViewById(ViewIds.rowIcon)).setImageResource(def.getIconRes(research));
            rows[i].findViewById(ViewIds.rowFuel).setVisibility(!research && def.fuelCost > 0 ? View.VISIBLE : View.GONE);
        }
    }

    void refreshTrainCosts() {
        for (int i = 0; i < rows.length; i++) {
            GameState.TrainDef def = GameState.Scoring.trains[i];
            TextView label = rows[i].findViewById(ViewIds.rowCost);
            label.setText(GameDialogs.formatMinutes(city.getCost(city.costTables[0], def.buildMinutes), true));
            label.setTextColor(activity.getResources().getColor(city.isAffordable() ? ColorIds.done : ColorIds.normal));
        }
    }

    /**
     * Stops the periodic tick while the activity is paused.
     */
    @Override
    public void onActivityPause() {
        cancelRefresh();
    }

    /**
     * Restarts updating on resume; refreshDialog returns at once when the dialog is already gone.
     */
    @Override
    public void onActivityResume() {
        refreshDialog();
    }
}
