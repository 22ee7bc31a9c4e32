package unnamed;

import android.view.View;

import com.mimeno.jcross.R;

/**
 * The building dialog's own buttons (ClickAction kinds 0..5 of the original): 0 the last touch of a finished
 * construction (the building gets its level), 1 the upgrade or tech button (opens the upgrade panel), 2 the
 * extensions (classes) button, 3 donate to charity (10 coins), 4 a ship type row (tag: the type index), 5 a sailing
 * time button (tag: the time index).
 */
public final class BuildingClickAction implements View.OnClickListener {
    public final BuildingDialog owner;
    public final int kind;

    public BuildingClickAction(BuildingDialog owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        BoardState state = BoardState.instance;
        Building building = owner.building;
        switch (kind) {
            case 0:
                if (state.finishUpgrade(building)) {
                    state.persist();
                    owner.ui.playSound(R.raw.last_touch, true);
                    if (owner.dialog != null) {
                        owner.dialog.dismiss();
                    }
                    if (owner.onUpgradeCallback != null) {
                        owner.onUpgradeCallback.run();
                    }
                    if (owner.onChangeListener != null) {
                        owner.onChangeListener.run();
                    }
                }
                break;
            case 1:
                owner.rc = null;
                if (building.hasResearch()) {
                    owner.showUpgrade(building.researchTechId);
                } else if (v == owner.upgradeButton) {
                    owner.showUpgrade(0);
                } else {
                    owner.openClassesOrTechs(false);
                }
                break;
            case 2:
                owner.openClassesOrTechs(true);
                break;
            case 3:
                if (state.inventory.tryConsume(BoardState.ITEM_COIN, 10)) {
                    state.charity += 10;
                    state.markChanged(true);
                    owner.ui.playSound(R.raw.donate, true);
                    owner.refreshAll();
                }
                break;
            case 4:
                if (v.getTag() instanceof Integer) {
                    state.selectedShip = (Integer) v.getTag();
                    state.markChanged(false);
                    owner.refreshShipType();
                }
                break;
            case 5:
                if (v.getTag() instanceof Integer) {
                    state.selectedTime = (Integer) v.getTag();
                    state.markChanged(false);
                    owner.updateSailTimes(false);
                }
                break;
        }
    }
}
