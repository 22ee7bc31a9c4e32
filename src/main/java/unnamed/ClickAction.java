package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.mimeno.jcross.R;

/**
 * Clicks: 3 a CustomDialog button and 4 a BottomDialog button (the listener runs, then the dialog
 * closes when asked), 7 the result dialog's comments button (ActionTask), 12 "import picture" in
 * the puzzle properties dialog. With a BuildingDialog as owner, the
 * building dialog's own buttons: 0 the last touch of a finished construction (the building gets its
 * level), 1 the upgrade or tech button (opens the upgrade panel), 2 the extensions (classes)
 * button, 3 donate to charity (10 coins), 4 a ship type row (tag: the type index), 5 a sailing
 * time button (tag: the time index).
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final boolean flag;

    public ClickAction(int kind, Object owner, Object target, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.flag = flag;
    }

    public ClickAction(int kind, Object owner) {
        this(kind, owner, null, false);
    }

    public ClickAction(Object owner, int kind) {
        this(kind, owner, null, false);
    }

    public ClickAction(Object owner, int kind, Object target) {
        this(kind, owner, target, false);
    }

    @Override
    public void onClick(View v) {
        if (owner instanceof BuildingDialog) {
            onBuildingClick((BuildingDialog) owner, v);
            return;
        }
        switch (kind) {
            case 3:
            case 4:
                if (target != null) {
                    ((View.OnClickListener) target).onClick(v);
                }
                if (flag) {
                    ((DialogInterface) owner).dismiss();
                }
                break;
            case 7:
                // the result dialog's comments button (ActionTask, rated puzzles): the result closes and the
                // puzzle's comments open
                ((DialogInterface) target).dismiss();
                ((ActionTask) owner).game.openComments();
                break;
            case 12:
                AtomicHelperBase.startImagePicker((Activity) owner);
                break;
        }
    }

    private void onBuildingClick(BuildingDialog dlg, View v) {
        BoardState state = BoardState.instance;
        Building building = dlg.building;
        switch (kind) {
            case 0:
                if (state.finishUpgrade(building)) {
                    state.persist();
                    dlg.screen.playSound(R.raw.last_touch, true);
                    if (dlg.dialog != null) {
                        dlg.dialog.dismiss();
                    }
                    if (dlg.onUpgradeCallback != null) {
                        dlg.onUpgradeCallback.run();
                    }
                    if (dlg.onChangeListener != null) {
                        dlg.onChangeListener.run();
                    }
                }
                break;
            case 1:
                dlg.recipe = null;
                if (building.hasResearch()) {
                    dlg.showUpgrade(building.researchTechId);
                } else if (v == dlg.upgradeButton) {
                    dlg.showUpgrade(0);
                } else {
                    dlg.openClassesOrTechs(false);
                }
                break;
            case 2:
                dlg.openClassesOrTechs(true);
                break;
            case 3:
                if (state.inventory.tryConsume(BoardState.ITEM_COIN, 10)) {
                    state.charity += 10;
                    state.markChanged(true);
                    dlg.screen.playSound(R.raw.donate, true);
                    dlg.refreshAll();
                }
                break;
            case 4:
                if (v.getTag() instanceof Integer) {
                    state.selectedShip = (Integer) v.getTag();
                    state.markChanged(false);
                    dlg.refreshShipType();
                }
                break;
            case 5:
                if (v.getTag() instanceof Integer) {
                    state.selectedTime = (Integer) v.getTag();
                    state.markChanged(false);
                    dlg.updateSailTimes(false);
                }
                break;
        }
    }
}
