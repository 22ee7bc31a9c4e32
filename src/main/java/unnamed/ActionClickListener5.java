package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

public final class ActionClickListener5 implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final int value;

    public ActionClickListener5(Object obj, int i, int i2) {
        this.action = i2;
        this.target = obj;
        this.value = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                PickerHolder pickerHolder = (PickerHolder) this.target;
                if (pickerHolder.dialogManager.closeDialog(pickerHolder, true)) {
                    BestiaryDialogs.showBestiaryDialog(pickerHolder.activity, null, this.value);
                    return;
                }
                return;
            case 1:
                GA gameActivity = (GA) this.target;
                Grid grid = gameActivity.gameState2;
                // Toggle the bit for this value
                grid.doneMarks = (1 << this.value) ^ grid.doneMarks;
                gameActivity.pushHistory(false, false);
                gameActivity.updateDoneMarks(false);
                return;
            case 2:
                ThemeDialog themeDialog = (ThemeDialog) this.target;
                GA gameActivity2 = themeDialog.activity;
                gameActivity2.boardState.colorIndex = this.value;
                BoardAnimator boardAnimator = gameActivity2.boardView;
                boardAnimator.overlay.setColorIndex(boardAnimator.game.boardState.colorIndex);
                themeDialog.refresh(true);
                return;
            default:
                ((IntCallback) this.target).accept(this.value);
                return;
        }
    }
}
