/*
 * Finishes a solved level: it records the result, saves progress, deletes the puzzle's files,
 * grants achievement bits, computes special rewards and loot, and logs completion events. It then
 * builds the result dialog and wires the rating, comment and dismiss listeners, each of which
 * keeps a reference back to this object. The score and time strings are built first. They are set
 * at once, or, when animations are on, handed to TypeWriteStarter 400 ms later.
 */
package com.mimeno.jcross.g;

import android.app.backup.BackupManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mimeno.jcross.rewards.RewardManager;
import com.mimeno.views.AutoTitleText;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays a dialog with game results.
 */
// This Runnable fixes the board state, determines achievements, and displays the Result Dialog.
class ShowResult implements Runnable {

    final GameModel game;

    ShowResult(GameModel game) {
        this.game = game;
    }

    @Override
    public void run() {
        // A null board means the level was already closed, so nothing is recorded or shown.
        if (game.gameBoard == null) {
            // level has been closed already
            return;
        }
        UApp.instance.addGuildReward("total_score2", game.score, false);
        game.puzzle.reinitialize();

        UApp.instance.gameData.deferred.recordFinished(game.puzzle, false, true);
        // Progress is saved before the puzzle's files are deleted; the finished flag is set only
        // further down, just before the dialog is built.
        game.saveProgress(false, false, false);
        game.puzzle.deleteFiles();
        game.refreshScreen();
        // Each of the three checks below adds its own mask independently.
        if (!game.assistUsed) {
            game.addAchievementBits(262160);
        }
        if (SolveTask.expertMode) {
            game.addAchievementBits(2097168);
        }
        if (game.moveCount > 100) {
            game.addAchievementBits(4194304);
        }
        // The mosaic info is taken before the special-reward branch, which may reset scoring. It
        // is applied later whether or not that branch runs.
        RewardManager.MosaicInfo mosaicInfo = RewardManager.scoring.takeMosaicInfo();
        RewardManager.LevelInfo levelInfo = null;
        RewardManager.CauldronRecipe recipe = null;
        if (game.canAwardSpecial()) {
            int result = UApp.instance.gameData.getPromptLevel(game.puzzle);
            // A prompt level of 0 skips special rewards, leaving levelInfo and recipe null. A
            // level of 2 passes true to createLevelInfo.
            if (result != 0) {
                RewardManager.scoring.resetScoring();
                levelInfo = RewardManager.createLevelInfo(
                        game.board,
                        game.puzzle, game.settings, result == 2, game.timeSpent, game.hintCount
                );
                recipe = RewardManager.scoring.buildRecipe(levelInfo,
                        false, false, false
                );
                RewardManager.scoring.applyBonus(game.puzzle, recipe != null ? recipe.value : 0);
                RewardManager.scoring.finishScoring();
            }
        }
        Achievements.AchievementContext achievementContext = new Achievements.AchievementContext(game);
        achievementContext.flags = 2;
        Achievements.report(achievementContext);
        // levelInfo is still null unless the special branch ran, so otherwise the pending guild
        // progress is cleared.
        UApp.instance.pendingGuildProgress = levelInfo;
        UApp.instance.pendingLoot = null;
        UApp.instance.guildProgress = null;
        game.applyMosaic(mosaicInfo);
        // Loot is awarded only for a non-null recipe with a positive value.
        if (recipe != null && recipe.value > 0) {
            RewardManager.scoring.awardLoot(game.puzzle, recipe.value, false, game.elapsedSeconds,
                    game.targetTime);
        }
        UApp.instance.gameData.markRecent(game.puzzle);
        game.updateBoard();
        if (!game.skipStats) {
            // Logged only on a fresh install and for up to 100 solves: the first, every even count
            // below 20, and every multiple of 10 from 20 on. For example, 15 logs nothing, 30 logs
            // "complete_30" and 110 logs nothing.
            if (UApp.isFreshInstall() && Achievements.solved <= 100 && (
                    Achievements.solved == 1 ||
                            (Achievements.solved < 20 ? Achievements.solved %
                                    2 == 0 : Achievements.solved %
                                    10 == 0))) {
                UApp.instance.logFirebaseEvent(
                        "complete_" + Achievements.solved,
                        null,
                        null,
                        true,
                        false
                );
            }
            String puzzleType;
            if (game.puzzle.isPreviewable()) {
                puzzleType = game.puzzle.getDescription();
            }
            else if (game.puzzle.isLoaded()) {
                puzzleType = "s";
            }
            else if (game.puzzle.isSolvable()) {
                puzzleType = "u";
            }
            else {
                puzzleType = "x";
            }
            // Puzzle type, "c" or "b", and the smaller dimension rounded down to a multiple of 5
            String textSize;
            // Example: a loaded, non-previewable, opaque 17x23 puzzle gives "s" + "c" + (17 / 5) *
            // 5 = "sc15". An unloaded puzzle logs only its type letter.
            if (game.puzzle.isLoaded()) {
                textSize = puzzleType + (game.puzzle.isOpaque() ? "c" : "b") +
                        (Math.min(game.puzzle.width, game.puzzle.height) / 5)*5;
            }
            else {
                textSize = puzzleType;
            }
            UApp.instance.logEventWithParam(
                    "level_end",
                    "level_name",
                    textSize
            );
            // The second label uses the group owner's name plus an underscore ("std" with no
            // owner) in place of the description. It always appends the c/b letter and size, so an
            // unloaded, non-previewable, solvable, non-opaque 10x12 puzzle gives "ub10".
            if (game.puzzle.isPreviewable()) {
                puzzleType = (game.puzzle.getGroupOwner() == null
                        ? "std"
                        : game.puzzle.getGroupOwner().name + "_");
            }
            else if (game.puzzle.isLoaded()) {
                puzzleType = "s";
            }
            else if (game.puzzle.isSolvable()) {
                puzzleType = "u";
            }
            else {
                puzzleType = "x";
            }
            String aftext =
                    puzzleType + (game.puzzle.isOpaque() ? "c" : "b") +
                            (Math.min(game.puzzle.width, game.puzzle.height) / 5) * 5;
            UApp.instance.logEventWithParam(
                    "level_end2",
                    "level_name",
                    aftext
            );
        }
        new BackupManager(game).dataChanged();
        GameListActivity.lastPuzzle = game.puzzle;
        UApp.instance.removePref("started_puzzle");
        UApp.instance.removePref("CONTINUE_PUZZLE");
        game.finished = true;
        CharSequence title = GameModel.buildTitle(game, true, game.puzzle, true, false, false);
        String num1 = game.getString(StringIds2.score) + ": " + game.score;
        // Example: 3725 seconds gives h=1, m=2, s=5, formatted as "1:02:05". Hours are not
        // wrapped, so 90000 gives "25:00:00".
        int s = game.elapsedSeconds % 60;
        int m = (game.elapsedSeconds / 60) % 60;
        int h = (game.elapsedSeconds / 60 / 60);
        String num2 = game.getString(StringIds2.time) + ": " +
                String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        final View rootView = game.buildResultView(true, true, true, title, null);
        final boolean ratingEnabled = game.puzzle.isLoaded();
        final boolean ratingBlocked = ratingEnabled && !game.puzzle.isEnabled();
        // One instance, starting false, goes to both bindHintView and RatingSubmitListener, so
        // both share its state.
        final AtomicBoolean blockedFlag = new AtomicBoolean(false);
        final ResultDialog dialog = new ResultDialog(game, ratingEnabled);
        // Stays null unless the rating panel is shown; the dismiss listener receives it either
        // way.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
        if (ratingEnabled) {
            final View movableView = rootView.findViewById(ViewIds.rating_panel);
            movableView.setVisibility(View.VISIBLE);
            if (ratingBlocked) {
                GameModel.bindHintView(rootView, blockedFlag);
            }
            rootView.findViewById(ViewIds.rate_button).setOnClickListener(
                    new RatingSubmitListener(
                            this, ratingEnabled, rootView, ratingBlocked, blockedFlag, dialog
                    )
            );
            // Moves the rating panel when the window size changes
            layoutListener = new LayoutListener(this, rootView, movableView, title);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        // Next set the function to open the comments listing.
        if (game.puzzle.isLoaded()) {
            // Comments are wired only for loaded puzzles, the same condition that enables rating.
            rootView.findViewById(ViewIds.comments_button).setOnClickListener(new CommentClick(this, dialog));
        }

        DialogUtil.styleDialog(dialog, true);
        if (BoardModel.Config.animationsEnabled) {
            // Set before show() so the opening transition uses it.
            dialog.getWindow().getAttributes().windowAnimations = StyleIds.result_dialog_animation;
        }

        dialog.setContentView(rootView);
        final ViewTreeObserver.OnGlobalLayoutListener finalLayoutListener = layoutListener;
        // Set what to do when dialog is dismissed
        dialog.setOnDismissListener(new DialogDismissListener(this, finalLayoutListener,
                rootView, recipe, mosaicInfo, achievementContext
        ));
        // The dismiss listener set just above carries the recipe, mosaic info and achievement
        // context computed earlier.
        dialog.show();
        AutoTitleText titleText = (AutoTitleText) rootView.findViewById(ViewIds.score_text);
        AutoTitleText secondText = (AutoTitleText) rootView.findViewById(ViewIds.time_text);
        titleText.setVisibility(View.VISIBLE);
        secondText.setVisibility(View.VISIBLE);
        if (BoardModel.Config.animationsEnabled) {
            PixelImageView pixelView = (PixelImageView) rootView.findViewById(ViewIds.pixel_image);
            final Bitmap bitmap = pixelView.getBitmap();
            // With animations on, the score and time texts are filled by TypeWriteStarter 400 ms
            // later, which also gets the pixel image's current bitmap. Without animations they are
            // set immediately below.
            game.getHandler().postDelayed(new TypeWriteStarter(
                    this, dialog, pixelView, bitmap, titleText, secondText, num1, num2
            ), 400);
        }
        else {
            titleText.setText(num1);
            secondText.setText(num2);
        }
        game.showExtra(ExtraIds.puzzle_solved);
    }
}
