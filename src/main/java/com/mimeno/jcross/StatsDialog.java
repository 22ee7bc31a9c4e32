/*
 * Builds and shows a dialog with two tabs, a statistics panel and an achievements list. It
 * refreshes achievement flags, counts one class of puzzles itself, inflates and styles the layout,
 * then fills text views from the Achievements counters and the app's timed values. The two tab
 * click listeners share the tab views and toggle which of the panel and list is visible; a flag
 * they close over makes the achievements-open event log at most once per dialog.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.views.LimitedLinearLayout;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

// stats/achievements dialog
public abstract class StatsDialog {

    // shows the statistics dialog with a second tab listing the achievements
    public static void showStats(final BaseAdActivity activity) {
        // Runs before any Achievements counter is read below, so every value shown comes after
        // this update.
        Achievements.updateLockedFlags();

        // count puzzles of fixed, non-pinned groups that are in default mode and not trashable
        int borrowedSolved = 0;
        // Removable or pinned groups are skipped whole; in the rest a puzzle counts when it is in
        // default mode and isTrashable returns false. A group with three default-mode puzzles, one
        // of them trashable, adds 2.
        for (MapRegistry.PuzzleGroup group : UApp.instance.gameData.groups) {
            if (group.isRemovable() || group.isPinned) {
                continue;
            }
            for (MapRegistry.MapLoader mapLoader : group.puzzleList) {
                if (mapLoader.isDefaultMode()) {
                    boolean isIn = UApp.instance.gameData.isTrashable(mapLoader);

                    if (!isIn) {
                        borrowedSolved++;
                    }
                }
            }
        }

        // Inflated with no parent because the view only gets attached later, as the dialog's
        // content view.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LimitedLinearLayout rootView = (LimitedLinearLayout)inflater.inflate(LayoutIds.statsDialog, null);
        UApp.applyToolbarBackgrounds(rootView, false);
        BaseAdActivity.enableSoundFxReqByPref(rootView);
        DialogUtil.limitDialogHeight(activity, rootView);

        Dialog dialog = new Dialog(activity);
        DialogUtil.styleDialog(dialog, true);

        ((TextView)rootView.findViewById(ViewIds.statPending)).setText(String.valueOf(Achievements.pending));
        ((TextView)rootView.findViewById(ViewIds.statPerfect)).setText(String.valueOf(Achievements.perfect));
        ((TextView)rootView.findViewById(ViewIds.statFullyDone)).setText(String.valueOf(Achievements.fullyDone));
        ((TextView)rootView.findViewById(ViewIds.statUserCount)).setText(String.valueOf(Achievements.userCount));
        ((TextView)rootView.findViewById(ViewIds.statSolved)).setText(String.valueOf(Achievements.solved));
        ((TextView)rootView.findViewById(ViewIds.statBorrowedSolved)).setText(String.valueOf(borrowedSolved));
        ((TextView)rootView.findViewById(ViewIds.statTotalScore)).setText(String.valueOf(UApp.instance.getTimedValue("total_score2").value));

        // Entries 2 to 5 label the small, medium, large and other columns, so the array needs at
        // least six entries or the lookups throw ArrayIndexOutOfBoundsException.
        String[] kindStrings = activity.getResources().getStringArray(AttrIds.kindNames);
        ((TextView)rootView.findViewById(ViewIds.kindLabelSmall)).setText(kindStrings[2]);
        ((TextView)rootView.findViewById(ViewIds.kindLabelMedium)).setText(kindStrings[3]);
        ((TextView)rootView.findViewById(ViewIds.kindLabelLarge)).setText(kindStrings[4]);
        ((TextView)rootView.findViewById(ViewIds.kindLabelOther)).setText(kindStrings[5]);

        ((TextView)rootView.findViewById(ViewIds.statSmallShapes)).setText(String.valueOf(Achievements.smallShapes));
        ((TextView)rootView.findViewById(ViewIds.statMediumShapes)).setText(String.valueOf(Achievements.mediumShapes));
        ((TextView)rootView.findViewById(ViewIds.statLargeShapes)).setText(String.valueOf(Achievements.largeShapes));
        ((TextView)rootView.findViewById(ViewIds.statOtherShapes)).setText(String.valueOf(Achievements.otherShapes));
        ((TextView)rootView.findViewById(ViewIds.statSmallShapesAlt)).setText(String.valueOf(Achievements.smallShapesAlt));
        ((TextView)rootView.findViewById(ViewIds.statMediumShapesAlt)).setText(String.valueOf(Achievements.mediumShapesAlt));
        ((TextView)rootView.findViewById(ViewIds.statLargeShapesAlt)).setText(String.valueOf(Achievements.largeShapesAlt));
        ((TextView)rootView.findViewById(ViewIds.statOtherShapesAlt)).setText(String.valueOf(Achievements.otherShapesAlt));
        ((TextView)rootView.findViewById(ViewIds.statSteps)).setText(String.valueOf(Achievements.stepCount) + " / " + Achievements.openLevels);
        ((TextView)rootView.findViewById(ViewIds.statAchievementsUnlocked)).setText(String.valueOf(Achievements.countUnlocked()) + " / " + Achievements.ACHIEVEMENTS.length);

        // Splits a seconds total into clock parts: 3725 gives seconds 5, minutes 62 % 60 = 2 and
        // hours 1, shown as "1:02:05". Hours are not wrapped, so 90000 seconds shows as
        // "25:00:00".
        int timedSec = UApp.instance.getTimedValue("STATS_TOTAL_TIME2").value;
        int seconds = timedSec % 60;
        int mins = (timedSec / 60) % 60;
        int hours = timedSec / 3600;

        // Locale.US keeps the digits and separators the same whatever the device locale is.
        String sTime = String.format(Locale.US, "%d:%02d:%02d", hours, mins, seconds);
        ((TextView)rootView.findViewById(ViewIds.statTotalTime)).setText(sTime);

        // Keeps the first character as it is and lowercases the rest, so "STATISTICS" becomes
        // "Statistics"; substring(0, 1) needs a non-empty string.
        String sStats = activity.getString(StringIds2.statsHeader);
        String sStats2 = sStats.substring(0, 1) + sStats.substring(1).toLowerCase();
        ((TextView)rootView.findViewById(ViewIds.statsHeader)).setText(sStats2);

        final View statsTab = rootView.findViewById(ViewIds.statsTab);
        final View achievementsTab = rootView.findViewById(ViewIds.achievementsTab);
        // The stats tab starts out selected; the listeners below only change selection and
        // visibility on a click.
        statsTab.setSelected(true); // default (show stats)
        final View statsPanel = rootView.findViewById(ViewIds.statsPanel);
        final ListView achievementList = (ListView)rootView.findViewById(ViewIds.achievementList);
        achievementList.setAdapter(new AchievementAdapter(activity));
        statsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection and visibility change together so the highlighted tab always matches
                // the visible content.
                statsTab.setSelected(true);
                achievementsTab.setSelected(false);
                achievementList.setVisibility(View.GONE);
                statsPanel.setVisibility(View.VISIBLE);
            }
        });

        // AtomicBoolean serves as a mutable holder the anonymous listener can capture, since
        // captured locals must be effectively final.
        final AtomicBoolean achievementsOpened = new AtomicBoolean(false);
        achievementsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsTab.setSelected(false);
                achievementsTab.setSelected(true);
                statsPanel.setVisibility(View.GONE);
                achievementList.setVisibility(View.VISIBLE);
                // Only the first switch to achievements in this dialog logs "open_achievements";
                // later switches skip it.
                if (!achievementsOpened.get()) {
                    UApp.instance.logEvent("open_achievements");
                    achievementsOpened.set(true);
                }
            }
        });

        // The content view is set before show so the dialog appears with the filled layout.
        dialog.setContentView(rootView);
        dialog.show();
    }

    // (AchievementAdapter moved to unnamed/AchievementListAdapter; its click listener to unnamed/ClickCallback 28.)
}
