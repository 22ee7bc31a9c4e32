package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

	public static String lastMessage;
	private boolean multiSelect;
	private boolean modeFlag;
	private HashSet<AnswerReward.Puzzle> selectedItems = new HashSet<>();
	private int listMode = 21;
	private int selectedIndex = -1;
	private HashMap<AnswerReward.Puzzle, SimilarMatch> duplicates = new HashMap<>();

	static class ItemViewHolder {
		ImageView lockIcon;
		ImageView statusIcon;
		TextView sizeText;
		View topBar;
		View bottomBar;
		View leftPanel;
		View rightPanel;
		View menuButton;
		/**
		 * Volatile so that a write from another thread is seen by later reads.
		 */
		volatile AnswerReward.Puzzle boundItem;
		volatile boolean busy;
		int position;
		boolean expanded;
		boolean selected;
		TextView sizeText2;
		View divider;
		int colorIndex;
		TextView nameText;
		View container;
		PixelImageView preview;
		PixelImageView thumbnail;
		ImageView arrowIcon;
		View actionHolder;
		View actionRow;
		TextView authorText;
		ProgrBar progressBar;
		View badgeRow;
		View badgeView;
		LinearLayout infoLayout;
		ImageView thumbImage;
		ImageView statusIcon2;
		View rowDivider;
		View ratingDivider;
		LinearLayout ratingLayout;
		View footer;
		View header;
		RatingBar ratingBar;
		RatingBar difficultyBar;
		RatingBar qualityBar;
		TextView subtitleText;
		TextView countText;
		View badgeView2;
		ImageView markerIcon;
	}

	private static class MatchParams {
		float weight;
		int count;
		int count2;

		MatchParams(float weightArg, int countArg, int count2Arg) {
			weight = weightArg;
			count = countArg;
			count2 = count2Arg;
		}
	}

	interface DataCallback {
		void onData(byte[] data);
	}

	private static class NameComparator2 extends BaseItemComparator {
		private NameComparator2() {
			super();
		}

		public int compare(Object arg1, Object arg2) {
			return compareItems((AnswerReward.Puzzle) arg1, (AnswerReward.Puzzle) arg2);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle i1, AnswerReward.Puzzle i2) {
			String name1 = i1.getTitle();
			String name2 = i2.getTitle();
			boolean nameEmpty1 = TextUtils.isEmpty(name1);
			boolean nameEmpty2 = TextUtils.isEmpty(name2);
			if (nameEmpty1 || nameEmpty2) {
				// Empty or null titles sort after named ones when direction is positive; two empty
				// titles count as equal.
				return (nameEmpty1 && nameEmpty2 ? 0 : nameEmpty1 ? 1 : -1) * direction;
			}
			int res = name1.compareToIgnoreCase(name2);
			if (res != 0) {
				return res * direction;
			}
			// Equal titles fall back to the shared tie-break so the order stays stable.
			return compareWithDirection(i1, i2, direction);
		}
	}

	private static class RatingComparator extends BaseItemComparator {
		private RatingComparator() {
			super();
		}

		public int compare(Object arg1, Object arg2) {
			return compareItems((AnswerReward.Puzzle) arg1, (AnswerReward.Puzzle) arg2);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle i1, AnswerReward.Puzzle i2) {
			float r1 = i1.getRating();
			float r2 = i2.getRating();
			if (r1 == r2) {
				return compareWithDirection(i1, i2, direction);
			}
			// A lower value returns direction, so with direction 1 the higher one sorts first:
			// ratings 3 and 5 give 1, placing 5 before 3.
			return (r1 < r2) ? direction : -direction;
		}
	}

	private static class DifficultyComparator extends BaseItemComparator {
		private DifficultyComparator() {
			super();
		}

		public int compare(Object arg1, Object arg2) {
			return compareItems((AnswerReward.Puzzle) arg1, (AnswerReward.Puzzle) arg2);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle i1, AnswerReward.Puzzle i2) {
			float r1 = i1.getDifficulty();
			float r2 = i2.getDifficulty();
			if (r1 == r2) {
				return compareWithDirection(i1, i2, direction);
			}
			return (r1 < r2) ? direction : -direction;
		}
	}

	private static class QualityComparator extends BaseItemComparator {
		private QualityComparator() {
			super();
		}

		public int compare(Object arg1, Object arg2) {
			return compareItems((AnswerReward.Puzzle) arg1, (AnswerReward.Puzzle) arg2);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle i1, AnswerReward.Puzzle i2) {
			float r1 = i1.getQuality();
			float r2 = i2.getQuality();
			if (r1 == r2) {
				return compareWithDirection(i1, i2, direction);
			}
			return (r1 < r2) ? direction : -direction;
		}
	}

	// Moderation menu for a puzzle entry; only shown when the app allows it.
	static void showItemMenu(final BaseActivity parent, final AnswerReward.PuzzleEntry item, final View convertView, final int position, final boolean searchResultsMode, final DataCallback dataCallback) {
		if (!UApp.isAdmin()) {
			return;
		}
		final ArrayList<String> list = new ArrayList<String>();
		final MapsActivity mapsActivity;
		// The menu is tied to the list only when opened from a MapsActivity with a row view;
		// otherwise mapsActivity stays null and every list-dependent entry below is left out.
		if ((parent instanceof MapsActivity) && (convertView != null)) {
			mapsActivity = (MapsActivity) parent;
		} else {
			mapsActivity = null;
		}
		final boolean multiChoose = (mapsActivity != null) && mapsActivity.multiSelect;
		final boolean isDeleted = (item instanceof AnswerReward.DeletedEntry);
		// In multi-select mode, opening the menu adds the item to the selection and highlights its
		// row before any choice is made, so the item stays selected even if the dialog is
		// dismissed.
		if (multiChoose) {
			mapsActivity.selectedItems.add(item);
			if (convertView != null) {
				convertView.setSelected(true);
			}
		}
		if (!multiChoose) {
			list.add("Info");
		}
		// A deleted entry gets only Resurrect, plus Info in single mode.
		if (isDeleted) {
			list.add("Resurrect");
		} else {
			if (multiChoose) {
				list.add("Select all");
				list.add("Delete");
			} else {
				list.add("Rename");
				list.add("Delete");
				// Offered only when this puzzle has a recorded match in duplicates.
				if ((mapsActivity != null) && (mapsActivity.duplicates.get(item) != null)) {
					list.add("Delete duplicate");
				}
				if ((mapsActivity != null) && !item.isApproved()) {
					list.add("Approve");
					list.add("Unrecognize");
					list.add("Immune");
				}
			}
			// selectedIndex must be a valid index into AnswerReward.categories whenever listMode
			// is 17; the default of -1 would fail here.
			if ((mapsActivity != null) && (mapsActivity.listMode == 17) && (AnswerReward.categories[mapsActivity.selectedIndex].count > 0)) {
				list.add("Move to category");
				if (multiChoose) {
					list.add("Remove from current category");
				}
			}
			if (!multiChoose && (mapsActivity != null)) {
				list.add("Find similar");
				list.add("Find more");
			}
			// Single mode already listed "Find similar" above, so only the to-top variant is added
			// there; multi mode gets a single "Find similar".
			if (mapsActivity != null) {
				if (multiChoose) {
					list.add("Find similar");
				} else {
					list.add("^ Find similar all to top ^");
				}
			}
			if (!multiChoose && (mapsActivity != null)) {
				if (!mapsActivity.duplicates.isEmpty()) {
					list.add("Show similar results");
					list.add("Clear similar results");
				}
				list.add("Multi select");
			}
			if (!multiChoose) {
				list.add("More");
			}
		}

		// The click index maps into this snapshot, so entries must not be added after it is taken.
		final String[] types2 = list.toArray(new String[list.size()]);
		final UDialog dialog = new UDialog(parent);
		dialog.addButtonList(types2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int index) {
				// Ignores indices outside the built list.
				if ((index < 0) || (index >= types2.length)) {
					return;
				}
				String s = types2[index];
				// The label itself is handed to runMenuAction, so menu texts here and in list2 act
				// as action keys and must stay in step with it.
				if (s == "More") {
					final ArrayList<String> list2 = new ArrayList<String>();
					list2.add("Boost");
					if (mapsActivity != null) {
						list2.add("Immune author");
					}
					list2.add("Limit publish");
					list2.add("Ban account");
					list2.add("Ban by uid (stop mults)");
					list2.add("Remove ban");
					list2.add("Ban list");
					list2.add("Unload");
					if (mapsActivity != null) {
						list2.add("Download all");
						list2.add("Show ID");
						list2.add("Deleted list full");
						list2.add("Deleted list by users");
					}
					final String[] types3 = list2.toArray(new String[list2.size()]);
					UDialog moreDialog = new UDialog(parent);
					moreDialog.addButtonList(types3, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog3, int index2) {
							if ((index2 < 0) || (index2 >= types3.length)) {
								return;
							}
							runMenuAction(types3[index2], parent, item, convertView, position, searchResultsMode, dataCallback, multiChoose, mapsActivity, null, 0);
						}
					});
					moreDialog.show(true);
				} else {
					runMenuAction(s, parent, item, convertView, position, searchResultsMode, dataCallback, multiChoose, mapsActivity, null, 0);
				}
			}
		});
		dialog.show(true);
	}
}
