package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * The projects' rows (the projects page's current and completed projects): RequestHolder's two guild statics, moved
 * here (RequestHolder is a mixed class whose other roles are an HTTP request builder's). The choose button selects
 * the project (BoardState.selectProject).
 */
public final class ProjectViews {
    /** Project levels completed in all (later project levels need some). */
    public static int completedProjects() {
        int n = 0;
        for (Booster b : BoardState.instance.activeSkills) {
            n += b.level;
        }
        return n;
    }

    public static void bindItemView(Context context, boolean levelOnly, boolean detailed, ViewGroup group, Booster booster, GuildScreen screen) {
        TextView title = (TextView) group.findViewById(R.id.title);
        TextView desc = (TextView) group.findViewById(R.id.desc);
        TextView learned = (TextView) group.findViewById(R.id.tvLearned);
        ImageView doneIcon = (ImageView) group.findViewById(R.id.imgDone);
        int maxLevel = booster.maxLevel;
        String name = booster.describe(0, detailed);
        // 28 density-independent units in pixels, e.g. density 2.0 gives 56.
        int iconSize = (int) (screen.density * 28.0F);
        SpannableStringBuilder text = new SpannableStringBuilder();
        SpanTextUtils.appendDrawable(context, text, R.drawable.itm_recycling, iconSize, 0);
        text.append(" ");
        text.append(name);
        title.setTypeface(UApp.instance.getTitleTypeface(context));
        title.setText(text);
        String progress = "(" + booster.level;
        // Level-only mode shows "(3)"; otherwise "(3/10)" for level 3 of a maximum of 10.
        learned.setText((levelOnly ? progress : new StringBuilder(progress).append("/").append(maxLevel).toString()).concat(")"));
        SpannableStringBuilder description = booster.buildDescription(screen.activity, detailed);
        // Text is replaced only when non-empty; an empty description just hides the view.
        if (description.length() > 0) {
            desc.setText(description);
        }

        desc.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

        // Marked as done once any level is reached in level-only mode, or when fully leveled
        boolean finished = levelOnly && booster.level > 0 || booster.level >= maxLevel;

        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
        doneIcon.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        if (finished) {
            // Gold only when fully leveled; level-only rows below the maximum get the plain mark.
            if (booster.level >= maxLevel) {
                doneIcon.setImageResource(R.drawable.ic_done_gold);
            } else {
                doneIcon.setImageResource(R.drawable.ic_done);
            }
        }
    }

    /**
     * Adds one row per special booster that is not unlocked; compact mode only lists those above
     * level 0.
     */
    public static void bindProjectList(
            CloudSyncActivity cloudSyncActivity,
            boolean canChoose,
            boolean compact,
            ViewGroup container,
            GuildScreen screen,
            Object folderModel,
            final Dialog dialog,
            final Runnable runnable
    ) {
        // Without a model, rows get no Choose button and no requirement text.
        if (folderModel == null)
            canChoose = false;

        int position = 0;
        for (int i = 0; i < BoardState.instance.activeSkills.length; i++) {
            final int id = i;
            final BoardState board = BoardState.instance;
            Booster[] skills = board.activeSkills;
            Building[] buildings = board.allies;
            Booster booster = skills[id];

            if (!booster.isUnlocked() && (!compact || booster.level > 0)) {
                ViewGroup root = (ViewGroup) screen.inflater.inflate(R.layout.guild_itm_class_proj, null);
                // Full width, wrapped height.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                root.setTag(id);
                container.addView(root, params);

                // Margins are set on the params attached by addView.
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                if (!compact) {
                    p.leftMargin = (int)(10 * screen.density);
                    p.rightMargin = p.leftMargin;
                }
                // Only rows after the first get a top gap.
                if (position > 0) {
                    if (compact) {
                        p.topMargin = (int)(4 * screen.density);
                    } else {
                        p.topMargin = (int)screen.activity.getResources().getDimension(R.dimen.guild_cat_sep_sz);
                    }
                }
                position++;

                // Compact rows show the level alone and the short description.
                bindItemView(cloudSyncActivity, compact, !compact, root, booster, screen);

                TextView require = (TextView) root.findViewById(R.id.tvReqLvl);
                TextView choose = (TextView) root.findViewById(R.id.btnChoose);

                boolean complete = booster.isComplete();
                // Levels 3 to 9 need (level + 1) * 3 - 8 in total quantity, e.g. level 3 needs 4
                // and level 9 needs 22. Other levels pass.
                boolean levelOk = booster.level >= 3 && booster.level < 10 ? ProjectViews.completedProjects() >= (booster.level + 1) * 3 - 8 : true;
                short skip_b = 0;
                // Blocks a level-0 booster whose first prerequisite building is at stage 0, unless
                // its ref equals the board count. prereqs must then be non-empty.
                if (booster.prereqs != null && buildings[booster.prereqs[0]].stage == 0 && booster.level == 0 && booster.ref != board.projectIndex) {
                    skip_b = 1;
                }

                if (canChoose && !complete && levelOk && skip_b == 0) {
                    require.setVisibility(View.GONE);
                    choose.setVisibility(View.VISIBLE);

                    choose.setText(R.string.choose);
                    choose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            board.selectProject(id);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
                } else {
                    // Names the blocking building, or else the count from the levelOk formula.
                    if (canChoose && !complete && (levelOk == false || skip_b != 0)) {
                        String r = screen.activity.getString(R.string.required) + UApp.labelSeparator(false) + "\n";
                        if (skip_b != 0) {
                            r += buildings[booster.prereqs[0]].describeName(cloudSyncActivity, false);
                        } else {
                            r += screen.activity.getString(R.string.completed_projects) + (UApp.labelSeparator(true) + ((booster.level + 1) * 3 - 8));
                        }
                        require.setText(r);
                        require.setVisibility(View.VISIBLE);
                    }
                    choose.setVisibility(View.GONE);
                }
            }
        }
    }


}
