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
        // Runs before any view is filled; the rows built later read each achievement's locked flag
        // to choose between its description and "???".
        Achievements.updateLockedFlags();

        // count puzzles of fixed, non-pinned groups that are in default mode and not trashable
        int borrowedSolved = 0;
        for (MapRegistry.PuzzleGroup group : UApp.instance.gameData.groups) {
            // Removable and pinned groups are skipped whole, so none of their puzzles are counted,
            // whatever their mode.
            if (group.isRemovable() || group.isPinned) {
                continue;
            }
            for (MapRegistry.MapLoader mapLoader : group.puzzleList) {
                if (mapLoader.isDefaultMode()) {
                    boolean isIn = UApp.instance.gameData.isTrashable(mapLoader);

                    // A default-mode puzzle counts only when isTrashable returns false for it; an
                    // empty group list leaves the count at 0.
                    if (!isIn) {
                        borrowedSolved++;
                    }
                }
            }
        }

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog becomes the container when setContentView runs at
        // the end.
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

        // Entries 2 to 5 label the small, medium, large and other rows, so the array must hold at
        // least six items or this throws ArrayIndexOutOfBoundsException.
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

        // Whole seconds split into h:mm:ss, e.g. 3725 gives 1 hour, 2 minutes, 5 seconds, shown as
        // "1:02:05". Hours do not wrap at 24, so 90000 shows "25:00:00".
        int timedSec = UApp.instance.getTimedValue("STATS_TOTAL_TIME2").value;
        int seconds = timedSec % 60;
        int mins = (timedSec / 60) % 60;
        int hours = timedSec / 3600;

        // Locale.US keeps Western digits whatever the device locale.
        String sTime = String.format(Locale.US, "%d:%02d:%02d", hours, mins, seconds);
        ((TextView)rootView.findViewById(ViewIds.statTotalTime)).setText(sTime);

        String sStats = activity.getString(StringIds2.statsHeader);
        // Keeps the first character as written and lower-cases the rest, e.g. "STATISTICS" becomes
        // "Statistics"; the string needs at least one character.
        String sStats2 = sStats.substring(0, 1) + sStats.substring(1).toLowerCase();
        ((TextView)rootView.findViewById(ViewIds.statsHeader)).setText(sStats2);

        final View statsTab = rootView.findViewById(ViewIds.statsTab);
        final View achievementsTab = rootView.findViewById(ViewIds.achievementsTab);
        statsTab.setSelected(true); // default (show stats)
        final View statsPanel = rootView.findViewById(ViewIds.statsPanel);
        final ListView achievementList = (ListView)rootView.findViewById(ViewIds.achievementList);
        // The adapter is attached now although the list stays hidden until the achievements tab is
        // picked.
        achievementList.setAdapter(new AchievementAdapter(activity));
        statsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsTab.setSelected(true);
                achievementsTab.setSelected(false);
                achievementList.setVisibility(View.GONE);
                statsPanel.setVisibility(View.VISIBLE);
            }
        });

        // A final holder the anonymous listener can change; the event is logged once per opened
        // dialog, not on every switch back to this tab.
        final AtomicBoolean achievementsOpened = new AtomicBoolean(false);
        achievementsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsTab.setSelected(false);
                achievementsTab.setSelected(true);
                statsPanel.setVisibility(View.GONE);
                achievementList.setVisibility(View.VISIBLE);
                if (!achievementsOpened.get()) {
                    UApp.instance.logEvent("open_achievements");
                    achievementsOpened.set(true);
                }
            }
        });

        dialog.setContentView(rootView);
        dialog.show();
    }

    // adapter for list of achievements
    private static class AchievementAdapter extends BaseAdapter {
        Context context;

         AchievementAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return Achievements.ACHIEVEMENTS.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects; getView looks the achievement up itself.
            return null;
        }
        @Override
        public long getItemId(int position) { return position; }

        /**
         * MULTIPLY by grey scales every channel: 0x80 is 128/255, so locked icons drop to about
         * half brightness, while 0xB0 (176/255, about 69%) dims the done mark less. Both filters
         * are shared by all rows.
         */
        private static PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(0xFF808080, PorterDuff.Mode.MULTIPLY);
        private static PorterDuffColorFilter lockFilter = new PorterDuffColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);

        // opens a dialog with the enlarged row of the achievement attached as the view's tag
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof Achievements.Achievement)) {
                    return; // not clickable or no achievement to open
                }
                Achievements.Achievement ach = (Achievements.Achievement)tag;

                // create empty dialog without dimmed background
                final Dialog dialog = new Dialog(context);
                DialogUtil.styleDialog(dialog, true);
                DialogUtil.clearDimBehind(dialog);

                // get root view
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup root = (ViewGroup)inflater.inflate(LayoutIds.achievementDialog, null);
                ViewGroup templ = (ViewGroup)root.findViewById(ViewIds.achievementContainer);
                UApp.applyToolbarBackgrounds(templ, false);

                // create individual row view
                View rView = createRowView(context, ach, true, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // remove the row padding
                rView.setPadding(0, 0, 0, 0);

                // add row view to root view
                templ.addView(rView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));

                BaseAdActivity.enableSoundFxReqByPref(root);
                dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.MATCH_PARENT));
                dialog.show();
            }
        };

        // row for the achievement at the given (ordered) position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= Achievements.ACHIEVEMENTS.length) {
                position = Achievements.ACHIEVEMENTS.length;
            }
            // Positions covered by ORDER are mapped to display order; later positions index
            // ACHIEVEMENTS directly.
            if (position < Achievements.ORDER.length) {
                position = Achievements.ORDER[position];
            }
            Achievements.Achievement ach = Achievements.ACHIEVEMENTS[position];
            // The passed convertView may have shown another achievement, so createRowView sets
            // every state-dependent attribute on each call.
            return createRowView(context, ach, false, convertView, clickListener);
        }

        // static member to create individual row for the Achievement
        // context - context, e.g getView
        // ach - instance of Achievement to build row for
        // large - true creates large row
        // convertView - 'recycled' view for creating with, or null to create brand new view
        public static View createRowView(Context context, Achievements.Achievement ach, boolean large,
                                         View convertView, View.OnClickListener onClickListener) {
            View ve = convertView;

            boolean justCreated = false;

            // Only fresh views get sound settings and the done icon; a recycled view keeps what it
            // was given when inflated.
            if (null == ve) {
                // need a new View
                justCreated = true;

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ve = inflater.inflate(LayoutIds.achievementRow, null);
                BaseAdActivity.setSoundEffectsRecursive(ve, UApp.instance.initialized);

                // setup circular progress
                ProgrBarCircle c = (ProgrBarCircle)ve.findViewById(ViewIds.progressCircle);
                c.setDoneIconId(DrawableIds.achievementDoneIcon);
            }

            TextView tvTitle = (TextView)ve.findViewById(ViewIds.achievementTitle);
            TextView tvDescription = (TextView)ve.findViewById(ViewIds.achievementDescription);
            ImageView ivIcon = (ImageView)ve.findViewById(ViewIds.achievementIcon);
            ImageView ivDone = (ImageView)ve.findViewById(ViewIds.achievementDoneMark);

            boolean isUnlocked = ach.isUnlocked();
            // A zero googlePlayId hides the done mark entirely.
            boolean showDone = ach.googlePlayId != 0;
            // A secret achievement that is still locked shows the hidden-title text and no
            // description.
            boolean hideDescr = !isUnlocked && ach.secret;

            tvTitle.setText(hideDescr ? context.getString(StringIds2.hiddenAchievementTitle) : ach.title);
            tvDescription.setVisibility(hideDescr ? View.GONE : View.VISIBLE);
            if (!hideDescr) {
                // Shows "???" only when the achievement is not unlocked and its locked flag is
                // set.
                tvDescription.setText(isUnlocked || !ach.locked ? ach.description : "???");
            }
            ivIcon.setImageBitmap(ach.loadIcon(false));

            View clickBackground = ve.findViewById(ViewIds.achievementBackground);

            // Tapping needs an unlocked achievement and a listener; clickListener checks the tag,
            // so a null tag also makes stray taps do nothing.
            boolean canTap = isUnlocked && onClickListener != null; // can tap?
            // set specified OnClickListener
            clickBackground.setTag(canTap ? ach : null); // set tag
            clickBackground.setOnClickListener(canTap ? onClickListener : null);
            clickBackground.setClickable(canTap);

            if (large) {
                clickBackground.setBackgroundResource(DrawableIds.achievementLargeBackground);
                // Padding given in dp, e.g. density 2.0 gives 20 px at the sides and 30 px at top
                // and bottom.
                float density = context.getResources().getDisplayMetrics().density;
                int padLeftRightPx = (int)(10.0f * density);
                int padTopBottomPx = (int)(15.0f * density);
                clickBackground.setPadding(padLeftRightPx, padTopBottomPx, padLeftRightPx, padTopBottomPx);

                // Grown only on a fresh view, since growing a recycled one would compound on each
                // rebind (1.21x after two). The int result is truncated, e.g. 48 px becomes 52.
                if (justCreated) {
                    ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
                    params.width *= 1.1f;
                    params.height *= 1.1f;
                    ivIcon.requestLayout();
                }
            }

            // The disabled state follows the lock even when no listener was passed.
            clickBackground.setEnabled(isUnlocked);

            // Colors are set both ways on every call so a recycled row loses the previous row's
            // dimming.
            ivIcon.setColorFilter(isUnlocked ? null : dimFilter);
            tvTitle.setTextColor(isUnlocked ? 0xFFFFFFFF : 0xFFA0A0A0);
            tvDescription.setTextColor(isUnlocked ? 0xFF808080 : 0xFF707070);

            ivDone.setVisibility(showDone ? View.VISIBLE : View.GONE);
            if (showDone) {
                ivDone.setColorFilter(isUnlocked ? null : lockFilter);
            }

            // The progress circle appears only for locked, non-secret achievements that ask for
            // it.
            boolean showProgr = !isUnlocked && !ach.secret && ach.showProgress;
            ProgrBarCircle c = (ProgrBarCircle)ve.findViewById(ViewIds.progressCircle);

            // Circle colors are reassigned on every bind, recycled views included.
            c.setTextColor(0xFFA0A0A0);
            c.fgColor = 0xFF001800;
            c.bgColor = 0xFF008000;
            c.setState(showProgr, isUnlocked, ach.percentDone);

            return ve;
        }
    }
}
