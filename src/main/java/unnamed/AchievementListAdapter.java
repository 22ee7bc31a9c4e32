package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.R;

/**
 * The achievements of the statistics dialog: title, description, icon and whether it is done.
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
        return Achievements.achievements[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.achievement_row, parent, false);
        Achievement a = Achievements.achievements[position];
        boolean done = a.isUnlocked();
        ((TextView) row.findViewById(R.id.achievementTitle)).setText(a.title);
        ((TextView) row.findViewById(R.id.achievementDescription)).setText(a.secret && !done ? "?" : a.description);
        row.findViewById(R.id.achievementDoneMark).setVisibility(done ? View.VISIBLE : View.INVISIBLE);
        Bitmap icon = a.loadIcon(false);
        ((ImageView) row.findViewById(R.id.achievementIcon)).setImageBitmap(icon);
        row.setEnabled(a.enabled);
        row.setTag(a);
        row.setOnClickListener(onClickCallback);
        return row;
    }
}
