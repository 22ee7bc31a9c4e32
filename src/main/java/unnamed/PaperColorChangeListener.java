/*
 * Handles a color picked for a paper color slot. A pick equal to the starting color is ignored;
 * otherwise the picker's recent colors are saved. In edit mode the color is checked against every
 * other slot of the activity's grid, then stored in the chosen slot with a multiply color filter,
 * and icons, error marks, history and timers are updated. Outside edit mode the change is handed
 * to the activity's applyPaperColor.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * Applies a color picked in the color picker to a paper color slot.
 */
public final class PaperColorChangeListener implements net.margaritov.preference.colorpicker.ColorPickerView.OnColorChangedListener {
    public final GA activity;
    public final int initialColor;
    public final net.margaritov.preference.colorpicker.a colorPicker;

    public final PaletteColorSlot holder;

    public final boolean applyToAll;

    public PaperColorChangeListener(final GA activity,
                                    final int initialColor, final net.margaritov.preference.colorpicker.a cp, final PaletteColorSlot syncObj,
                                    final boolean applyToAll) {
        this.activity = activity;
        this.initialColor = initialColor;
        this.colorPicker = cp;
        this.holder = syncObj;
        this.applyToAll = applyToAll;
    }

    @Override
    public final void onColorChanged(int pickedColor) {
        //refuse to do anything if it's the same color as initially
        if (pickedColor == initialColor) {
            return;
        }

        //push this one into recent colors
        GA.saveRecentColors(colorPicker);

        if (activity.editMode) {
            final Grid board = activity.gameState2;

            activity.boardView.setTouchEnabled(false);

            // Applying to all writes slot 0 and first strips white from the color; otherwise the
            // slot's own index is used.
            final int key = applyToAll ? 0 : holder.index;
            final int processedPickedColor = applyToAll ? PuzzleColors.stripWhite(pickedColor) : pickedColor;

            // A grid that does not allow color edits rejects the pick with the same too-close
            // message as a failed distinctness check.
            if (!board.colorsEditable) {
                UApp.showMessage(activity, activity.getString(R.string.color_too_close), false);
                return;
            }

            // every other slot has to pass the check against the picked color
            boolean colorAccepted = true;
            // Checks every slot except the target; e.g. with three colors and key 1, slots 0 and 2
            // must both be distinct from the new color, and the first failure ends the loop.
            for (int i = 0; i < board.colors.length; i++) {
                if (i != key && !PuzzleColors.isDistinctColor(board.colors[i], processedPickedColor)) {
                    colorAccepted = false;
                    break;
                }
            }
            if (!colorAccepted) {
                UApp.showMessage(activity, activity.getString(R.string.color_too_close), false);
            } else {
                board.colors[key] = processedPickedColor;
                board.refreshColors();
                // The filter is built from the stored color, which may be white-stripped, so the
                // drawn paper matches the grid.
                activity.colorFilters[key] =
                        new PorterDuffColorFilter(board.colors[key], PorterDuff.Mode.MULTIPLY);

                if (applyToAll) {
                    activity.updateEraseIcon();
                } else {
                    // A single slot updates its own button and re-sorts the color bars; applying
                    // to all only refreshes the erase icon.
                    holder.button.setPaperColorFilter(activity.colorFilters[key]);
                    holder.button.invalidate();
                    activity.sortColorBars();
                }

                activity.markErrors();

                activity.pushHistory(false, false);
                activity.stopGameTimers();
            }
        } else {
            activity.applyPaperColor(holder, applyToAll, pickedColor);
        }
    }
}
