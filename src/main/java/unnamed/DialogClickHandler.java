/*
 * Click handler for three dialogs, chosen by mode. Mode 0 saves or applies a colour palette in the
 * game activity. Mode 1 closes a product dialog and has the office page collect the listed
 * products. Any other mode closes a bonus dialog and may start a purchase. The fields are set once
 * in a constructor and cast back to the type each mode expects, so a mismatched owner or data
 * throws ClassCastException on click.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public final class DialogClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final boolean flag;
    public final Object data;
    public final Dialog dialog;

    /**
     * Palette constructor, always mode 0. flag true saves into a slot, and false loads a palette.
     */
    public DialogClickHandler(GA owner, boolean flag, PaletteAdapter data, Dialog dialog) {
        this.mode = 0;
        this.owner = owner;
        this.flag = flag;
        this.data = data;
        this.dialog = dialog;
    }

    public DialogClickHandler(Object owner, Dialog dialog, boolean flag, Object data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.flag = flag;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                PaletteAdapter paletteAdapter = (PaletteAdapter) this.data;
                GA gameActivity = (GA) this.owner;
                Object tag = view.getTag();
                // Stays -1, so no locked index reaches applyColors, unless the tapped palette is
                // the one already selected.
                int i = -1;
                if (this.flag) {
                    // Save the current palette to the numbered slot file
                    int intValue = ((Integer) tag).intValue();
                    // the palette slots' folder (GA.getPaletteFile, where GA.loadPalette reads them)
                    File externalFilesDirOrNull = gameActivity.getPaletteFile(true);
                    // Without the folder the method returns before dismissing, so the dialog stays
                    // open.
                    if (externalFilesDirOrNull == null) {
                        return;
                    }
                    String fileName = "" + String.format("", Integer.valueOf(intValue + 1)) + "";
                    File file = new File(externalFilesDirOrNull, fileName);
                    try {
                        // The whole file is encoded in memory first and written in one call, so a
                        // failure while encoding never opens or touches the slot file.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        // Layout is int 0, the colour count, each colour, then int 0. For example,
                        // three colours give 4 + 4 + 3×4 + 4 = 24 bytes.
                        dataOutputStream.writeInt(0);
                        Grid grid = gameActivity.gameState2;
                        Grid grid2 = gameActivity.gameState2;
                        int length = grid.colors.length;
                        ArrayList arrayList = new ArrayList();
                        int i2 = 0;
                        for (int i3 = 0; i3 < length; i3++) {
                            i2 = grid2.colors[i3];
                            arrayList.add(new PaletteColorSlot(i3, i2));
                        }
                        // Colours are written in the order ComparatorByKind(5) gives the
                        // index/colour pairs, and each value is read back from the grid by its
                        // original index.
                        Collections.sort(arrayList, new ComparatorByKind(5));
                        dataOutputStream.writeInt(length);
                        for (int i4 = 0; i4 < length; i4++) {
                            dataOutputStream.writeInt(grid2.colors[((PaletteColorSlot) arrayList.get(i4)).index]);
                        }
                        dataOutputStream.writeInt(0);
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        OutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(byteArray);
                        } finally {
                            fileOutputStream.close();
                        }
                        // A user slot's adapter position is its tag plus 9. For example, saving
                        // into slot 2 while position 11 is selected clears the lock both in the
                        // adapter and in preferences.
                        if (intValue + 9 == paletteAdapter.selectedIndex && paletteAdapter.lockedIndex != -1) {
                            paletteAdapter.lockedIndex = -1;
                            UApp.instance.setIntPref(-1, "LOCKED_PALETTE_BK_COLOR_IND");
                        }
                    } catch (Exception unused) {
                    }
                } else {
                    // Indices below 9 are built-in presets, the rest are user palettes
                    int intValue2 = ((Integer) tag).intValue();
                    int[] iArr = null;
                    if (intValue2 < 9) {
                        // For example, tag 4 takes preset 4's colour array, and tag 12 takes user
                        // palette 3 (12 - 9).
                        iArr = (int[]) PuzzleColors.presets[intValue2].second;
                    } else {
                        int[][] iArr2 = paletteAdapter.palettes;
                        iArr = iArr2[intValue2 - 9];
                    }
                    // A missing palette returns without dismissing the dialog.
                    if (iArr == null) {
                        return;
                    }
                    if (intValue2 == paletteAdapter.selectedIndex) {
                        i = paletteAdapter.lockedIndex;
                    }
                    Grid grid = gameActivity.gameState2;
                    // Only a coloured grid with a non-empty palette is changed; otherwise the
                    // dialog just closes.
                    if (grid.colored && iArr.length != 0) {
                        // with a background picture the background colour (entry 0) stays
                        boolean useBackground = gameActivity.backgroundBitmap != null;
                        // On true the palette UI is rebuilt before filters refresh. On false only
                        // the filters refresh, plus the background and overlay reload when a
                        // picture is shown.
                        if (grid.applyColors(i, useBackground, iArr)) {
                            gameActivity.rebuildPalette(false, true);
                            gameActivity.refreshColorFilters();
                        } else {
                            gameActivity.refreshColorFilters();
                            if (useBackground) {
                                gameActivity.reloadBackground();
                                gameActivity.updateOverlay();
                            }
                        }
                        // The change is recorded in history only after the colours are applied,
                        // and the erase icon is updated after that.
                        gameActivity.pushHistory(false, false);
                        gameActivity.updateEraseIcon();
                    }
                }
                // Reached after any save attempt, including one whose exception was swallowed, and
                // after any load that found a palette.
                this.dialog.dismiss();
                return;
            case 1:
                // Dismissed before collecting, and the office receives the inverse of flag as its
                // second argument.
                this.dialog.dismiss();
                ((PageOffice) this.owner).collectProducts(false, !this.flag, false, (ArrayList) this.data);
                return;
            default:
                Dialog dialog = this.dialog;
                dialog.dismiss();
                // Here owner is an ActionClickListener6 whose target is a Pages.PageBourse.
                BasePage basePage = (Pages.PageBourse) ((ActionClickListener6) this.owner).target;
                // The purchase starts only when the screen reports the dialog closed and flag is
                // false; the bonus's sku picks the product.
                if (basePage.screen.closeDialog(dialog, true) && !this.flag) {
                    UApp.instance.bonusManager.launchPurchaseFlow(basePage.activity, ((Bonus) this.data).sku);
                    return;
                }
                return;
        }
    }
}
