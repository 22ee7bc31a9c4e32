package unnamed;

import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * The build button of the building dialog's upgrade panel. The amounts chosen on the resource sliders
 * (chosenCrewCount, the original's pendingCounts) go from the warehouse towards the next level (the building's
 * deposit; the original kept it scrambled in the building's market); once nothing is missing the construction
 * starts. For a tech the chosen resources pay the research whole. The sliders are reset, the dialog closes and,
 * on success, its callbacks run.
 */
public final class SliderClickListener implements View.OnClickListener {
    public final BuildingDialog dialog;
    public final boolean shortSound;
    public final boolean alreadyHinted;

    public SliderClickListener(BuildingDialog dialog, boolean shortSound, boolean alreadyHinted) {
        this.dialog = dialog;
        this.shortSound = shortSound;
        this.alreadyHinted = alreadyHinted;
    }

    @Override
    public void onClick(View v) {
        BuildingDialog d = this.dialog;
        if (d.chosenCrewCount == null) return;
        for (int i = 0; i < d.chosenCrewCount.length; i++) {
            if (d.chosenCrewCount[i] > 0) {
                final Building b = d.building;
                BoardState game = BoardState.instance;
                boolean success;
                if (d.selectedTech != 0) {
                    Tech tech = b.getTech(d.selectedTech);
                    success = tech != null && game.learnTech(b, tech);
                } else {
                    int[] counts = d.chosenCrewCount;
                    for (int i1 = 0; i1 < counts.length; i1++) {
                        if (0 < counts[i1]) {
                            game.deposit(b, i1, counts[i1]);
                        }
                    }
                    // The construction starts once the deposit (with the warehouse) covers the level.
                    success = game.startUpgrade(b);
                    game.markChanged(true);
                }
                game.unsaved = true;

                for (int i1 = 0; i1 < d.chosenCrewCount.length; i1++) {
                    d.chosenCrewCount[i1] = 0;
                }

                if (!UApp.instance.getBool("BUILD_SLIDER_HINT_SHOWN", false)) {
                    UApp.instance.putBooleanPref("BUILD_SLIDER_HINT_SHOWN", true);
                }

                d.screen.playSound(shortSound && !alreadyHinted ? R.raw.fireball_short : R.raw.saw, true);
                game.persist();

                if (d.dialog != null) {
                    d.dialog.dismiss();
                }
                if (success) {
                    if (d.onUpgradeCallback != null) {
                        d.onUpgradeCallback.run();
                    }
                    if (d.onChangeListener != null) {
                        d.onChangeListener.run();
                    }
                } else if (d.onChangeListener != null) {
                    // Only a part was put towards the level: the map shows the new deposit.
                    d.onChangeListener.run();
                }
                return;
            }
        }

        // Nothing selected: put the sliders back to their previous positions
        if (d.sliders != null) {
            for (int i = 0; i < d.sliders.length; i++) {
                if (d.sliders[i] != null) {
                    d.sliders[i].setProgress(0);
                }
            }
        }
    }
}
