package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.views.RatingBar;

/** The views of one library row and what is bound to them (MapAdapter). */
public final class RowHolder {
    /** The guild quest card role of this name (TaskRunnable2 29): its quest, the list and the card row. */
    public Object quest;
    public android.view.ViewGroup container;
    public android.view.ViewGroup row;

    public TextView titleView;
    public View clickItem;
    public View sizeHolder;
    public PixelImageView previewView;
    public PixelImageView previewBigView;
    public ImageView iconView;
    public View dwlMiniIcon;
    public View aniProgressView;
    public View categoriesHolder;
    public ImageView categoryIcon;
    public ImageView favIcon;
    public ImageView solveTypeIcon;
    public ImageView commentsIcon;
    public LinearLayout ctxMenuButton;
    public TextView top100Text;
    public ProgrBarCircle progressView;
    public View doneSmallView;
    public LinearLayout ratingHolder;
    public RatingBar rating1;
    public RatingBar rating2;
    public RatingBar rating3;
    public View rating2Separator;
    public View minHeightHolder;
    public View groupRightSide;
    public View groupRightSideExtra;
    public View smallRightBtn;
    public ImageView smallRightBtn_icon;
    public View tagsHolder;
    public TextView tag1;
    public TextView tag2;
    public TextView colorsView;
    /** The section title above the row, made on first use. */
    public TextView headerView;
    public View authorHolder;
    public ImageView authorIcon;
    public TextView authorText;
    /** Theme the row was last styled with, -1 for none. */
    public int lastThemeIndex = -1;
    public int cachedCtxWidth = -1;
    /** The puzzle the row shows, and its state when the preview was bound. */
    public BaseGame game;
    public boolean lastEnabled;
    public boolean lastFlagged;
    public int lastScroll;
    public boolean animPending;
    public int animState;
    /** The item the row shows and its selection state (1 shown, 2 selected, 4 marked). */
    public Object item;
    public int state;

    public void applyStyle(ThemeStyle style) {
        if (headerView != null) {
            headerView.setTextColor(style.secondaryColor);
        }
    }
}
