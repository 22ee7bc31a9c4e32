package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.BaseAdActivity;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * The achievements of the statistics dialog. (Moved from com.mimeno.jcross.StatsDialog's
 * AchievementAdapter, under the main version's Achievement; a locked achievement of the UApp version is one that is not
 * enabled here.) AppHelpers.showStatsDialog sets context and onClickCallback (ClickCallback 28).
 */
public final class AchievementListAdapter extends BaseAdapter {
    public Context context;
    public View.OnClickListener onClickCallback;

    @Override
    public int getCount() {
        return Achievements.COUNT;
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

    // row for the achievement at the given (ordered) position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= Achievements.COUNT) {
            position = Achievements.COUNT;
        }
        // Positions covered by achievementOrder are mapped to display order; later positions
        // index achievements directly.
        if (position < Achievements.achievementOrder.length) {
            position = Achievements.achievementOrder[position];
        }
        Achievement ach = Achievements.achievements[position];
        // The passed convertView may have shown another achievement, so createRowView sets
        // every state-dependent attribute on each call.
        return createRowView(context, ach, false, convertView, onClickCallback);
    }

    // static member to create individual row for the Achievement
    // context - context, e.g getView
    // ach - instance of Achievement to build row for
    // large - true creates large row
    // convertView - 'recycled' view for creating with, or null to create brand new view
    public static View createRowView(Context context, Achievement ach, boolean large,
                                     View convertView, View.OnClickListener onClickListener) {
        View ve = convertView;

        boolean justCreated = false;

        // Only fresh views get sound settings and the done icon; a recycled view keeps what it
        // was given when inflated.
        if (null == ve) {
            // need a new View
            justCreated = true;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ve = inflater.inflate(R.layout.achievement_row, null);
            BaseAdActivity.setSoundEffectsRecursive(ve, UApp.instance.initialized);

            // setup circular progress
            ProgrBarCircle c = (ProgrBarCircle)ve.findViewById(R.id.progressCircle);
            c.setDoneIconId(R.drawable.achievement_done_icon);
        }

        TextView tvTitle = (TextView)ve.findViewById(R.id.achievementTitle);
        TextView tvDescription = (TextView)ve.findViewById(R.id.achievementDescription);
        ImageView ivIcon = (ImageView)ve.findViewById(R.id.achievementIcon);
        ImageView ivDone = (ImageView)ve.findViewById(R.id.achievementDoneMark);

        boolean isUnlocked = ach.isUnlocked();
        // A zero googlePlayId hides the done mark entirely.
        boolean showDone = ach.playResId != 0;
        // A secret achievement that is still locked shows the hidden-title text and no
        // description.
        boolean hideDescr = !isUnlocked && ach.secret;

        tvTitle.setText(hideDescr ? context.getString(R.string.hiddenAchievementTitle) : ach.title);
        tvDescription.setVisibility(hideDescr ? View.GONE : View.VISIBLE);
        if (!hideDescr) {
            // Shows "???" only when the achievement is not unlocked and its locked flag is
            // set.
            tvDescription.setText(isUnlocked || ach.enabled ? ach.description : "???");
        }
        ivIcon.setImageBitmap(ach.loadIcon(false));

        View clickBackground = ve.findViewById(R.id.achievementBackground);

        // Tapping needs an unlocked achievement and a listener; clickListener checks the tag,
        // so a null tag also makes stray taps do nothing.
        boolean canTap = isUnlocked && onClickListener != null; // can tap?
        // set specified OnClickListener
        clickBackground.setTag(canTap ? ach : null); // set tag
        clickBackground.setOnClickListener(canTap ? onClickListener : null);
        clickBackground.setClickable(canTap);

        if (large) {
            clickBackground.setBackgroundResource(R.drawable.achievement_large_background);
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
        ProgrBarCircle c = (ProgrBarCircle)ve.findViewById(R.id.progressCircle);

        // Circle colors are reassigned on every bind, recycled views included.
        c.textColor = 0xFFA0A0A0;
        c.setColors(0xFF001800, 0xFF008000);
        c.setProgressInstant(ach.percent, showProgr, isUnlocked);

        return ve;
    }
}
