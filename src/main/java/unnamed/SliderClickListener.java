package unnamed;

import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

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
        var d = this.dialog;
        if (d.pendingCounts == null) return;
        for (int i = 0; i < d.pendingCounts.length; i++) {
            if (d.pendingCounts[i] > 0) {

                final var b = d.building;
                Game2 game = Game2.instance;

                boolean success = false;
                int addedCraftedTime = 0;
                var plr = game.inventory;
                game.refreshState();
                if (b.canBuildNow() &&
                        game.checkBuildingRequirements(b, d.selectedTech, null, null)) {
                    var level = b.levelFor(d.selectedTech);
                    if (!b.hasMarket() || d.selectedTech == b.priceIndex) {
                        final TextSpan[] recipe = level != null ? level.ingredients : null;
                        int[] counts = d.pendingCounts;
                        if (recipe != null && counts != null && counts.length == recipe.length) {
                            boolean cannotBuild = true;
                            for (int i1 = 0; i1 < counts.length; i1++) {
                                if (0 < counts[i1]) {
                                    if (plr.countOf(recipe[i1].position) < counts[i1]) {
                                        cannotBuild = true;
                                        break;
                                    }
                                    cannotBuild = false;
                                }
                            }
                            if (!cannotBuild) {
                                final int stage = b.progressStage();
                                if (!b.hasMarket()) {
                                    var el = b.levelFor(d.selectedTech);
                                    var t = el != null ? el.ingredients : null;
                                    if (t != null) {
                                        b.market = new DelegatingAdapter(t.length);
                                        b.priceIndex = d.selectedTech;
                                    }
                                }

                                for (int i1 = 0; i1 < counts.length; i1++) {
                                    if (0 < counts[i1]) {
                                        plr.consume(recipe[i1].position, counts[i1]);
                                        int transformedIndex = b.market.transformIndex(i1);

                                        int combined = transformedIndex + counts[i1];

                                        // Stored values are scrambled: XOR with a constant, then swap nibbles
                                        int magic = 0x3693cad;
                                        int flipped = combined ^ magic;

                                        int rotated = ((flipped & 0xf0f0f0f0) >>> 4)
                                                | ((flipped & 0xf0f0f0f) << 4);

                                        ((Integer[]) b.market.delegate)[i1] = rotated;
                                    }
                                }

                                var current = b.currentLevel();
                                b.elapsedTime = current != null ? current.computeTime(b.market, null) : 0;
                                game.markChanged(false);
                                success = true;

                                final int newStage = b.progressStage();
                                if (newStage > stage) {
                                    for (int i1 = stage + 1; i1 <= newStage; i1++) {
                                        int baseTime = level.baseTime;
                                        if (i1 == 4) {
                                            baseTime *= 2;
                                        }
                                        addedCraftedTime += baseTime;
                                    }
                                    game.addTimeAndReset(addedCraftedTime);
                                }
                                game.dirty4 = true;
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }

                for (int i1 = 0; i1 < d.pendingCounts.length; i1++) {
                    d.pendingCounts[i1] = 0;
                }

                if (d.hasCrew && !UApp.prefs.getBool("BUILD_SLIDER_HINT_SHOWN", false)) {
                    UApp.prefs.putBool("BUILD_SLIDER_HINT_SHOWN", true);
                }

                d.ui.playSound(shortSound && !alreadyHinted ? R.raw.fireball_short : R.raw.saw, true);

                d.dialog.dismiss();
                if (success) {
                    var items = Game2.instance;

                    var built = d.building;
                    boolean tutorial = false;
                    for (var item : items.boxes) {
                        if (item.count == 3 && item.parentX != null && !item.isLocked()) {
                            int targetId = item.parentX.targetTypeId;
                            if (targetId != 0 && targetId == built.typeId &&
                                    built.stage == 0 && built.hasMarket()) {
                                tutorial = true;
                                break;
                            }
                        }
                    }
                    if (addedCraftedTime > 0 && d.adjustPadding != null) {
                        d.adjustPadding.showBuildResult(d.building, addedCraftedTime, false, tutorial);
                    } else if (tutorial) {
                        var screen = d.ui;
                        if (screen.activity != null &&
                                screen.popupHolder != null &&
                                screen.rootView != null &&
                                screen.mapShown) {
                            screen.rootView.postDelayed(new UiUpdateTask(screen, 8), 1000L);
                        }
                    }
                }
                return;
            }
        }

        // Nothing selected: put the sliders back to their previous positions
        for (int i = 0; i < d.pendingCounts.length; i++) {
            d.showBuilding[i].setProgress(d.buildAirshipView[i]);
        }
    }
}
