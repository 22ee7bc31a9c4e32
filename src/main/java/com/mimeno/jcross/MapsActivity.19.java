package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.Comparator;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity
implements Events.Listener {
    static class ItemViewHolder {
        TextView nameText;
        TextView authorText;
        ImageView statusIcon;
        PixelImageView thumbnail;
        TextView subtitleText;
        View badgeRow;
        ImageView statusIcon2;
        View actionHolder;
        View bottomBar;
        View divider;
        volatile boolean busy;
        View topBar;
        View badgeView;
        boolean selected;
        View badgeView2;
        PixelImageView preview;
        View leftPanel;
        View rightPanel;

        LinearLayout infoLayout;
        RatingBar ratingBar;
        RatingBar qualityBar;
        RatingBar difficultyBar;
        TextView sizeText;
        ImageView lockIcon;
        ProgrBar progressBar;
        View container;
        TextView sizeText2;

        View menuButton;
        ImageView arrowIcon;
        LinearLayout ratingLayout;
        volatile Puzzles.Item boundItem;
        View actionRow;
        TextView titleText;
        ImageView previewImage;
        ImageView thumbImage;
        View rowDivider;
        int colorIndex;
        boolean expanded;
        int position;
        View footer;
        View header;
        View ratingDivider;
    }

    public static String lastMessage;
    private boolean enabled;

    interface DataCallback {
        void onData(byte[] paramArrayOfByte);
    }

    private abstract static class BaseItemComparator implements Comparator {
        /**
         * Sign multiplier. Setting it to -1 reverses every ordering the subclass derives,
         * including the time and index tie breaks.
         */
        int direction = 1;

        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            // Raw Comparator: every element must be a Puzzles.Item.
            return compareItems((Puzzles.Item)paramObject1, (Puzzles.Item)paramObject2);
        }
        public int compareWithDirection(Puzzles.Item paramVar1, Puzzles.Item paramVar2, int paramInt) {
            // Both items must be StoredItem instances, or the casts throw ClassCastException.
            Puzzles.StoredItem localVar1 = (Puzzles.StoredItem)paramVar1;
            Puzzles.StoredItem localVar2 = (Puzzles.StoredItem)paramVar2;
            int i = localVar1.time;
            int j = localVar2.time;
            // Only when both times are zero is the time check skipped; a single zero time still
            // takes part and sorts lowest.
            if (0 != i || 0 != j) {
                // times are compared as unsigned values
                long l1 = (0xFFFFFFFFL & i) - (0xFFFFFFFFL & j);
                if (0L != l1)
                    return 0L < l1 ? paramInt : -paramInt;
            }
            // Equal times fall back to the index, scaled by paramInt so the tie order flips with
            // the direction.
            return paramInt * (localVar1.index - localVar2.index);
        }

        // in-progress items first (by progress, highest first), then the rest, solved items last
        public int compareCompletion(Puzzles.Item paramVar1, Puzzles.Item paramVar2) {
            boolean solved1 = paramVar1.isSolved();
            boolean solved2 = paramVar2.isSolved();
            if (solved1 && solved2)
                return 0;
            boolean started1 = paramVar1.isStarted();
            boolean started2 = paramVar2.isStarted();
            if (started1 && started2) {
                int i2 = paramVar1.getProgress();
                int i3 = paramVar2.getProgress();
                // Higher progress comes first: 80 against 30 gives -50, so the first item sorts
                // ahead.
                return i3 - i2;
            }
            // Reached when at most one item is started and not both are solved.
            if (!started1) {
                if (started2 || solved1)
                    return 1;
                if (!solved2)
                    return 0;
            }
            // The first item is started and the second is not, or the first is neither started nor
            // solved and the second is solved.
            return -1;
        }

        public abstract int compareItems(Puzzles.Item paramVar1, Puzzles.Item paramVar2);
    }

    private static class RatingComparator2 extends BaseItemComparator {
        private RatingComparator2() {
            super();
        }

        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            return compareItems((Puzzles.Item)paramObject1, (Puzzles.Item)paramObject2);
        }
        @Override
        public int compareItems(Puzzles.Item paramVar1, Puzzles.Item paramVar2) {
            float f1 = paramVar1.getRating();
            float f2 = paramVar2.getRating();
            if (f1 == f2)
                return compareWithDirection(paramVar1, paramVar2, direction);
            // With direction 1 the higher rating sorts first. Equal ratings fall through to time,
            // then index.
            return f1 < f2 ? direction : -direction;
        }
    }

    private static class CategoryItem {
        int level;
        boolean locked;
        int rows;
        String name;
        boolean checked;
        boolean flagged;
        int solvedCount;
        boolean paused;
        boolean shared;
        int kind;
        int columns;
        boolean active;
        int size;
        boolean expanded;
        int priority;

        CategoryItem(int paramInt1, String paramString, int paramInt2,
                     boolean paramBoolean1, int paramInt3, boolean paramBoolean2,
                     boolean paramBoolean3, boolean paramBoolean4, int paramInt4,
                     boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7) {
            this.kind = paramInt1;
            this.name = paramString;
            this.size = paramInt2;
            this.checked = paramBoolean1;
            this.level = paramInt3;
            this.active = paramBoolean2;
            this.locked = paramBoolean3;
            this.flagged = paramBoolean4;
            this.priority = paramInt4;
            this.expanded = paramBoolean5;
            this.paused = paramBoolean6;
            this.shared = paramBoolean7;
        }
    }

    private static class NamedValue {
        double weight;
        String label;

        NamedValue(String paramString) {
            label = paramString;
        }
    }

    private static class CountComparator implements Comparator {
        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            return compareScores((NamedValue)paramObject1, (NamedValue)paramObject2);
        }

        public int compareScores(NamedValue paramDouble2a, NamedValue paramDouble2b) {
            // Higher weight sorts first: 2.5 against 1.0 returns -1. Equal weights return 0.
            return paramDouble2a.weight == paramDouble2b.weight ? 0 : (paramDouble2a.weight < paramDouble2b.weight ? 1 : -1);
        }
    }
}
