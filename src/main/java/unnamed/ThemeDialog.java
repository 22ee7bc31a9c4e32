package unnamed;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.views.PaletteBtn;

/**
 * The themes dialog of the game screen (GA.onClickPalette). It changes GA.boardState (the active
 * theme: backupBoard by day, nightTheme by night) as the player picks presets, colours, the block
 * style and the cross-number type; dayTheme, nightTheme and nightMode are the values it opened
 * with, put back when it is cancelled (applied, set by the cancel button; DismissActionListener 5).
 * The day/night button turns the icon and 300 ms later runs delayedRunnable (TaskRunnable2 22),
 * which switches the active theme (togglePending until then, while the controls are disabled).
 */
public final class ThemeDialog {
    /** The colours the dialog edits: the four theme colours of BoardTheme.palette. */
    public static final int COLOR_COUNT = 4;
    static final int[] PRESET_IDS = {R.id.preset1, R.id.preset2, R.id.preset3, R.id.preset4, R.id.preset5, R.id.preset6};
    static final int[] COLOR_IDS = {R.id.themeColor1, R.id.themeColor2, R.id.themeColor3, R.id.themeColor4};

    public final GA activity;
    public ViewGroup rootView;
    public ViewGroup previewContainer;
    public boolean nightMode;
    public final BoardTheme dayTheme = new BoardTheme();
    public final BoardTheme nightTheme = new BoardTheme();
    public BoardTheme userDayTheme;
    public BoardTheme userNightTheme;
    /** Cancelled: the opening themes are put back on dismiss. */
    public boolean applied;
    public boolean dismissed;
    public boolean togglePending;
    /** The user theme cannot be saved (read-only screen). */
    public boolean locked;
    public final TaskRunnable2 delayedRunnable = new TaskRunnable2(22, this);
    /** Block bitmaps of the block-style spinner, recycled on dismiss. */
    public final Bitmap[] bitmaps = new Bitmap[10];
    public final PaletteBtn[] colorButtons = new PaletteBtn[COLOR_COUNT];
    public int selectedPresetId;

    public ThemeDialog(GA activity) {
        this.activity = activity;
        this.locked = activity.isReadOnly;
    }

    /** Enables or disables a view tree (the controls while the day/night switch runs). */
    public static void setEnabledRecursive(ViewGroup group, boolean enabled) {
        if (group == null) return;
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    public BoardTheme[] presets() {
        return activity.nightMode ? activity.darkBoardThemes : activity.lightBoardThemes;
    }

    /** Finds the dialog's views and hooks the preset and colour buttons. */
    public void bindViews() {
        previewContainer = (ViewGroup) rootView.findViewById(R.id.previewContainer);
        for (int i = 0; i < PRESET_IDS.length; i++) {
            final int index = i;
            View v = rootView.findViewById(PRESET_IDS[i]);
            if (v != null) v.setOnClickListener(view -> selectPreset(index, PRESET_IDS[index]));
        }
        View user = rootView.findViewById(R.id.presetUser);
        if (user != null) user.setOnClickListener(view -> selectPreset(-1, R.id.presetUser));
        for (int i = 0; i < COLOR_COUNT; i++) {
            PaletteBtn btn = (PaletteBtn) rootView.findViewById(COLOR_IDS[i]);
            colorButtons[i] = btn;
            if (btn != null) btn.setOnClickListener(new PaletteClickListener(this, i, btn));
        }
        updateModeButton();
    }

    /** Shows the active theme's colours on the colour buttons and the preset buttons. */
    public void refreshColors(boolean redraw) {
        int[] palette = activity.boardState.palette;
        for (int i = 0; i < COLOR_COUNT; i++) {
            if (colorButtons[i] != null) {
                colorButtons[i].setPaperColorFilter(new PorterDuffColorFilter(palette[i], PorterDuff.Mode.MULTIPLY));
                colorButtons[i].invalidate();
            }
        }
        BoardTheme[] presets = presets();
        for (int i = 0; i < PRESET_IDS.length && i < presets.length; i++) {
            View v = rootView.findViewById(PRESET_IDS[i]);
            if (v != null) v.setBackgroundColor(presets[i].palette[1]);
        }
        if (redraw) redrawBoard();
    }

    public void refreshBlockColors(boolean redraw) {
        if (redraw) redrawBoard();
    }

    public void refreshCrossColors(boolean redraw) {
        if (redraw) redrawBoard();
    }

    /** The cross-number type (BoardTheme.mode: 0, 1, 2) on its button. */
    public void refreshCrossNumType() {
        updateModeButton();
    }

    public void updateModeButton() {
        View v = rootView.findViewById(R.id.tapCrossNumType);
        if (v instanceof TextView) {
            ((TextView) v).setText(String.valueOf(activity.boardState.mode + 1));
        }
    }

    /** A preset (index into the day or night presets) or the user theme (-1) becomes the active theme. */
    public void selectPreset(int index, int viewId) {
        BoardTheme source;
        if (index < 0) {
            source = activity.nightMode ? userNightTheme : userDayTheme;
        } else {
            BoardTheme[] presets = presets();
            source = index < presets.length ? presets[index] : null;
        }
        if (source == null) return;
        activity.boardState.copyFrom(source, false);
        selectedPresetId = viewId;
        refresh(true);
    }

    /** The active theme changed: the dialog's views and the board follow. */
    public void refresh(boolean redraw) {
        refreshColors(false);
        refreshBlockColors(false);
        refreshCrossColors(false);
        refreshCrossNumType();
        if (redraw) redrawBoard();
    }

    /** After the day/night switch: the views show the other theme. */
    public void updateViews(boolean redraw) {
        refresh(redraw);
    }

    void redrawBoard() {
        if (activity.boardView == null) return;
        activity.applyGameState();
        activity.applyTheme(true);
        activity.boardView.refreshHandles();
        activity.boardView.refreshHud();
    }
}
