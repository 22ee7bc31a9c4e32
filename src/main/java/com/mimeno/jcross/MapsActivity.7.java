package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.Catalog.FilterSettings;
import com.mimeno.jcross.Catalog.Puzzle;
import com.mimeno.jcross.Catalog.PuzzleEntry;
import com.mimeno.jcross.Catalog.PuzzleGroup;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SimpleSpinner;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity
	implements Events.Listener
{

	public static String lastMessage;
	public static Puzzle currentItem;

	private TextView subtitleView;
	private int viewMode;
	private boolean refreshing;
	private boolean filterActive;
	private int categoryIndex;
	private String authorFilter;
	private int lastPosition;
	private PuzzleGroup currentGroup;
	private boolean animating;
	private int currentMode = 21;
	private int listMode = 21;
	private int selectedIndex = -1;
	private ArrayList<Puzzle> filteredItems = new ArrayList<>();
	private HashMap<Puzzle, Integer> indexByItem = new HashMap<>();
	private ArrayList<Puzzle> favoriteItems = new ArrayList<>();

	// Holder for the views of one list item
	//
	static class ItemViewHolder
	{
	  ImageView thumbImage;
	  ImageView previewImage;
	  TextView titleText;
	  View actionRow;
	  View footer;
	  View header;
	  View rightPanel;
	  View leftPanel;
	  volatile Puzzle boundItem;
	  volatile boolean busy;
	  int position;
	  boolean selected;
	  boolean expanded;
	  TextView subtitleText;
	  View ratingDivider;
	  int colorIndex;
	  TextView authorText;
	  View badgeRow;
	  PixelImageView thumbnail;
	  PixelImageView preview;
	  ImageView statusIcon;
	  View badgeView;
	  View badgeView2;
	  TextView nameText;
	  ProgrBar progressBar;
	  View container;
	  View divider;
	  LinearLayout ratingLayout;
	  ImageView statusIcon2;
	  ImageView arrowIcon;
	  View menuButton;
	  View topBar;
	  LinearLayout infoLayout;
	  View bottomBar;
	  View rowDivider;
	  RatingBar ratingBar;
	  RatingBar difficultyBar;
	  RatingBar qualityBar;
	  TextView sizeText;
	  TextView sizeText2;
	  View overlay;
	  ImageView lockIcon;
	}

	private static class ScoredItem {
		float score;
		int first;
		int second;
		ScoredItem(float score, int first, int second) {
			this.score = score;
			this.first = first;
			this.second = second;
		}
	}

	interface DataCallback {
		void onData(byte[] body);
	}

	private static class NamedValue {
		String label;
		double weight;
		NamedValue(String text) {
			label = text;
		}
	}

	// Capitalizes the first letter when text of 3 or more chars is put into an empty field
	private static class CapitalizeFilter
		implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Only acts when the edit leaves the field otherwise empty, i.e. the text being
			// replaced is the whole current content.
			if (dest.length() - (dend - dstart) != 0)
				return null;
			if (end - start < 3)
				return null;
			char startCh = source.charAt(start);
			if (Character.isUpperCase(startCh))
				return null;
			StringBuilder sb = new StringBuilder();
			sb.append(Character.toUpperCase(startCh));
			for (int ii = start + 1; ii < end; ii++)
				sb.append(source.charAt(ii));

			if (source instanceof Spanned) {
				SpannableString res = new SpannableString(sb);
				// The rebuilt text has the same length as the source range, since one char is
				// swapped for one char, so spans copy over at the same offsets.
				TextUtils.copySpansFrom((Spanned)source, start, sb.length(), null, res, 0);
				return res;
			} else {
				return sb;
			}
		}
	}

	private static class RatingComparator2 extends BaseItemComparator
	{
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((Puzzle)lhs, (Puzzle)rhs);
		}

		@Override
		public int compareItems(Puzzle lhs, Puzzle rhs) {
			float val1 = lhs.getRating();
			float val2 = rhs.getRating();
			if (val1 == val2)
				return compareWithDirection(lhs, rhs, direction);
			// Ties fall back to compareWithDirection; otherwise the lower rating returns
			// direction, so a positive direction puts higher ratings first.
			return (val1 < val2) ? direction : -direction;
		}
	}

	private static class DefaultComparator2 extends BaseItemComparator
	{
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((Puzzle)lhs, (Puzzle)rhs);
		}

		@Override
		public int compareItems(Puzzle lhs, Puzzle rhs) {
			return compareCompletion(lhs, rhs);
		}
	}

	static boolean containsTag(String text, ArrayList<String> tags)
	{
		if (Util.isEmpty(text))
			return false;
		// Only the text is lowered; callers pass tags already in lower case.
		text = text.toLowerCase();
		for (String st : tags) {
			if (text.contains(st))
				return true;
		}
		return false;
	}

	static boolean matchesAnyWord(String author, ArrayList<String> names)
	{
		if (Util.isEmpty(author))
			return false;
		for (String name : names) {
			if (Util.sameText(author, name))
				return true;
		}
		return false;
	}

	private static ArrayList<String> splitTags(String text)
	{
		if (Util.isEmpty(text))
			return null;
		// Splits on ';' or '|', e.g. "a; b|c" gives "a", "b", "c"; blank pieces are dropped and no
		// tags gives null, so callers test only for null.
		String[] pieces = text.split(";|\\|");
		if (pieces == null || pieces.length == 0)
			return null;
		ArrayList<String> tags = new ArrayList<String>();
		for (int ii = 0; ii < pieces.length; ii++) {
			String tag = pieces[ii].trim();
			if (!Util.isEmpty(tag))
				tags.add(tag);
		}
		return tags.isEmpty() ? null : tags;
	}

	@SuppressLint("DefaultLocale")
	private void rebuildList(boolean resetSearch)
	{
		if (!isFolderMode())
			return;

		boolean uncompleted = listMode == 2;
		String filterSettings = UApp.AppState.getString(
			uncompleted ? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", null);

		FilterSettings settings = new FilterSettings(filterSettings);

		String filterText = resetSearch ? null : settings.text;
		String filterAuthor = resetSearch || listMode == 18 ? null : settings.author;
		int minSize = settings.minSize;
		int maxSize = settings.maxSize;
		int encodeMode = settings.flags;
		if (resetSearch) {
		    encodeMode &= ~0;
		}
		boolean allowNonStrict = (encodeMode & 0x8) != 0;
		boolean roundSizesOnly = (encodeMode & 0x100000) != 0;
		boolean filterSquare = (encodeMode & 0x1) != 0;
		boolean filterNonSquare = (encodeMode & 0x2) != 0;
		boolean showOwned = (encodeMode & 0x10) != 0;
		boolean excludePicture = (encodeMode & 0x80) != 0;
		boolean filterHighlight = (encodeMode & 0x100) != 0;
		boolean filterYellow = (encodeMode & 0x200) != 0;
		boolean filterBft = (encodeMode & 0x40) != 0;
		// The mask spans the per-type exclude bits 0x1000 to 0x80000; none or all of them set
		// means no background filtering.
		int filterBkgMask = encodeMode & 0xff000;
		boolean isBkgFiltered = filterBkgMask != 0 && filterBkgMask != 0xff000;

		// Categories with a fixed color type never filter by background.
		if (listMode == 17 && Catalog.categories[selectedIndex].fixedColorType != 0)
			isBkgFiltered = false;

		boolean excludedOthers = (encodeMode & 0x1000) != 0;
		boolean excludeType8 = (encodeMode & 0x2000) != 0;
		boolean excludeType10 = (encodeMode & 0x4000) != 0;
		boolean excludeType3 = (encodeMode & 0x8000) != 0;
		boolean excludeType9 = (encodeMode & 0x10000) != 0;
		boolean excludeType12 = (encodeMode & 0x80000) != 0;
		boolean excludeType6 = (encodeMode & 0x20000) != 0;
		boolean excludeType7 = (encodeMode & 0x40000) != 0;

		boolean bottomGreenDisabled = settings.minRating > 0;
		boolean rateTopGreenDisabled = settings.minDifficulty > 0 || settings.maxDifficulty < 50;
		boolean qualityTopGreenDisabled = settings.minQuality > 0;

		// Settings are stored times ten, e.g. 35 means 3.5; a maxDifficulty of 50 means no upper
		// limit.
		float bottomRating = settings.minRating / 10f;
		float rateTopRating = settings.minDifficulty / 10f;
		float rateTopGreen = settings.maxDifficulty / 10f;
		float qualityTopRating = settings.minQuality / 10f;

		// Category lists at index 31 and above ignore the letter filter.
		boolean isSetLettersFilter = !Util.isEmpty(settings.tags) && !(listMode == 17 && selectedIndex >= 31);

		int[] textCodes = null;
		if (isSetLettersFilter) {
			// Each char maps to a tag code by subtracting 32, e.g. 'A' (65) gives 33.
			textCodes = new int[settings.tags.length()];
			for (int ii = 0; ii < textCodes.length; ii++)
				textCodes[ii] = settings.tags.charAt(ii) - 32;
		}

		boolean targetAnyLetters = (encodeMode & 0x200000) != 0;

		// filterSquare keeps items that are not colored and filterNonSquare keeps colored ones;
		// these modes force one kind, and when neither is set both are kept.
		if (listMode == 0 || listMode == 15
			|| (listMode == 17 && Catalog.categories[selectedIndex].colorKind == 0)) {
			filterSquare = true;
			filterNonSquare = false;
		}

		else if (listMode == 1 || listMode == 16
			|| (listMode == 17 && Catalog.categories[selectedIndex].colorKind == 1)) {
			filterSquare = false;
			filterNonSquare = true;
		}

		else if (filterSquare == false && filterNonSquare == false)
			filterSquare = filterNonSquare = true;

		// Both modes drop solved items; mode 9 keeps started ones and drops new ones, mode 10 the
		// reverse. The current item is never dropped for being new.
		if (listMode == 9) {
			filterBft = false;
			filterYellow = true;
			filterHighlight = false;
		}

		else if (listMode == 10) {
			filterBft = true;
			filterYellow = false;
			filterHighlight = false;
		}

		ArrayList<String> tags = null;
		if (!TextUtils.isEmpty(filterText))
			tags = splitTags(filterText.toLowerCase());

		// Tags of the form "#123" or "[#123...]" select entries by number
		ArrayList<Integer> ids = null;
		if (tags != null) {
			// The index advances only for kept tags, since remove shifts the rest down. "[#123]"
			// becomes "#123", "#12ab" gives 12, and "#", "#0" or a number too large to parse add
			// no id.
			for (int ii = 0; ii < tags.size(); ) {
				String tag = tags.get(ii);
				if (tag.length() >= 2 && tag.charAt(0) == '[' && tag.charAt(1) == '#') {
					int pos = tag.lastIndexOf(']');
					if (pos >= 3)
						tag = tag.substring(1, pos);
				}
				// If every tag was an id, tags stays an empty list, not null, so entries then
				// match only by id.
				if (tag.charAt(0) == '#') {
					tags.remove(ii);
					int len = 1;
					while (len < tag.length() && tag.charAt(len) >= '0' && tag.charAt(len) <= '9')
						len++;
					int TagId = 0;
					try {
						TagId = Integer.parseInt(tag.substring(1, len));
					} catch (NumberFormatException e) {
						// ignore
					}
					if (TagId != 0) {
						if (ids == null)
							ids = new ArrayList<>();
						ids.add(TagId);
					}
				} else {
					ii++;
				}
			}
		}
		// A leading '=' asks for an exact author match
		boolean isExactAuthor = false;
		ArrayList<String> authors = null;
		if (!TextUtils.isEmpty(filterAuthor)) {
			// An exact author keeps its case; a partial author is lowered to match containsTag.
			if (filterAuthor.charAt(0) == '=') {
				filterAuthor = filterAuthor.substring(1);
				isExactAuthor = true;
			} else {
				filterAuthor = filterAuthor.toLowerCase();
			}
			authors = splitTags(filterAuthor);
		}

		boolean fullScan = isInfoListScreen() && listMode != 3;
		boolean isListed = isSortTargetList();
		boolean searchMode = isListScreen();

		boolean combinedSearch = listMode == 18 || listMode == 19
				|| listMode == 7 || isListed || listMode == 20;

		boolean ignoreCompleted;
		// When true, the archived check in the loop is skipped.
		if (showOwned && (fullScan || isListed
				|| listMode == 18 || listMode == 19
				|| listMode == 9 || listMode == 10 || listMode == 2
				|| (listMode == 17 && Catalog.categories[selectedIndex].showArchived))) {
			ignoreCompleted = true;
		} else {
			ignoreCompleted = searchMode || listMode == 20;
		}
		boolean fullForSearch = listMode == 6;
		boolean archiveSearch = listMode == 5;

		ArrayList<Puzzle> items = currentGroup.items;
		boolean filterItems = false;
		// Refilters the previous result. A new list is made rather than clearing, because items
		// still refers to the old one during the loop.
		if (resetSearch) {
			items = filteredItems;
			filteredItems = new ArrayList<>();
		} else {
			filteredItems.clear();

			if (listMode == 12) {
				items = new ArrayList<>();
				updateCounts(false, true, false, items);
				loadForTab(12, items, false);
			} else if (isListed) {
				items = new ArrayList<>();
				loadForTab(listMode, items, false);
			} else if (listMode == 7 || listMode == 19) {
				items = new ArrayList<>();
				updateCounts(true, false, false, items);
			} else if (listMode == 18) {
				items = new ArrayList<>();
				filterBySearch(items);
			} else if (listMode == 17) {
				items = new ArrayList<>();
				collectRanked(items, null);
			} else if (listMode == 20) {
				// The favorites list itself is iterated; the loop only reads it.
				items = favoriteItems;
			} else if (searchMode) {
				items = new ArrayList<>();
				collectByKind(items, listMode == 16);
			} else if (listMode == 4 && ignoreCompleted) {
				items = new ArrayList<>();
				for (Puzzle item : currentGroup.items) {
					if (!item.isInLibrary())
						continue;
					if (UApp.AppState.blockList.contains(item))
						continue;
					// Only the first 28 categories are checked, and the break adds each item at
					// most once.
					for (int ii = 0; ii < 28; ii++) {
						if (Catalog.categories[ii].showArchived || !item.isArchived()) {
							if (item.inCategory(ii)) {
								items.add(item);
								break;
							}
						}
					}
				}
			} else {
				// Only this path checks the block list inside the loop; the other sources build
				// their own lists.
				filterItems = true;
			}
		}
		if (!excludePicture) {
			UApp.AppState.blockList.prepare();
		}

		// minSize up to 5 with maxSize 0 or at least 80 counts as unlimited.
		boolean sizeLimited = minSize > 5 || (maxSize != 0 && maxSize < 80);

		for (Puzzle puzzle : items)
		{
			if (combinedSearch == false && fullForSearch == puzzle.isInLibrary())
				continue;
			if (ignoreCompleted == false && archiveSearch != puzzle.isArchived())
				continue;
			boolean allowed = puzzle.isColored();
			if (filterSquare == false && !allowed)
				continue;
			if (filterNonSquare == false && allowed)
				continue;
			if (filterHighlight == false && puzzle.isSolved())
				continue;
			if (filterYellow == false && puzzle.isStarted())
				continue;
			if (filterBft == false && puzzle.isNew() && puzzle != currentItem)
				continue;
			if (searchMode && puzzle.isOfKind(categoryIndex) == false)
				continue;

			if (filterItems && UApp.AppState.blockList.contains(puzzle))
				continue;

			// Check background and ignore if not matching;

			if (isBkgFiltered)
			{
				boolean passed;
				switch (puzzle.getColorType()) {
				case 3:
				case 11:
					passed = !excludeType3;
					break;
				case 6:
					passed = !excludeType6;
					break;
				case 7:
					passed = !excludeType7;
					break;
				case 8:
					passed = !excludeType8;
					break;
				case 9:
					passed = !excludeType9;
					break;
				case 10:
					passed = !excludeType10;
					break;
				case 12:
					passed = !excludeType12;
					break;
				default:
					passed = !excludedOthers;
					break;
				}
				if (!passed)
					continue;
			}

			// Items with an unknown size of 0 skip the size checks.
			if ((sizeLimited || roundSizesOnly) && puzzle.width > 0 && puzzle.height > 0) {
				if (sizeLimited) {
					boolean widthOK = puzzle.width >= minSize && puzzle.width <= maxSize;
					boolean heightOK = puzzle.height >= minSize && puzzle.height <= maxSize;
					// Non-strict passes if either side fits, e.g. with range 10 to 20 a 15x30 item
					// passes non-strict but fails strict.
					if (allowNonStrict) {
						if (!widthOK && !heightOK)
							continue;
					} else {
						if (!widthOK)
							continue;
						if (!heightOK)
							continue;
					}
				}

				if (roundSizesOnly) {
					// Both sides must be multiples of 5, e.g. 25x30 passes, 25x32 is dropped.
					if (puzzle.width % 5 != 0)
						continue;
					if (puzzle.height % 5 != 0)
						continue;
				}
			}

			if (bottomGreenDisabled && puzzle.getRating() < bottomRating)
				continue;

			if (rateTopGreenDisabled) {
				float rating = puzzle.getDifficulty();
				if (rating < rateTopRating)
					continue;
				if (rating > rateTopGreen)
					continue;
			}

			if (qualityTopGreenDisabled && puzzle.getQuality() < qualityTopRating)
				continue;

			// Keep only items with any of the tags, or drop items with any of them
			if (isSetLettersFilter) {
				int pl1 = puzzle.getTag1(), pl2 = puzzle.getTag2();
				// In any-letters mode an item is kept only if one of its two tags is in the set;
				// otherwise an item with either tag in the set is dropped.
				if (targetAnyLetters) {
					boolean found = false;
					for (int ii = 0; ii < textCodes.length; ii++) {
						if (pl1 == textCodes[ii] || pl2 == textCodes[ii]) {
							found = true;
							break;
						}
					}
					if (!found)
						continue;
				} else {
					boolean found = false;
					for (int ii = 0; ii < textCodes.length; ii++) {
						if (pl1 == textCodes[ii]) {
							found = true;
							break;
						}
						if (pl2 == textCodes[ii]) {
							found = true;
							break;
						}
					}
					if (found)
						continue;
				}
			}

			if (tags != null || ids != null) {
				boolean tagOK = false;
				if (tags != null)
					tagOK = containsTag(puzzle.getTitle(), tags) || containsTag(puzzle.getDescription(), tags);
				// Ids are tried only when no text tag matched, and only for PuzzleEntry items.
				if (!tagOK && ids != null && puzzle instanceof PuzzleEntry) {
					PuzzleEntry entry = (PuzzleEntry)puzzle;
					done:
					for (Integer id : ids) {
						if (entry.id == id) {
							tagOK = true;
							break done;
						}
					}
				}
				if (!tagOK)
					continue;
			}

			if (authors != null) {
				if (isExactAuthor) {
					if (!matchesAnyWord(puzzle.getAuthor(), authors))
						continue;
				} else {
					if (!containsTag(puzzle.getAuthor(), authors))
						continue;
				}
			}

			if (excludePicture == false && !puzzle.isVisible())
				continue;

			filteredItems.add(puzzle);
		}
	}

	private void setSearchQuery(String author)
	{
		if (Util.isEmpty(author))
			return;
		authorFilter = author;
		switchMode(18);
	}

	private boolean canSearch()
	{
		if (!isFolderMode())
			return false;
		if (currentMode == 13 || currentMode == 14 || currentMode == 2
			|| isSortTargetScreen())
			return false;
		if (currentMode == 6)
			return false;
		// A search on a blocked author offers no further search.
		if (currentMode == 18 && UApp.AppState.blockList.containsAuthor(authorFilter))
			return false;
		return !isInfoScreen();
	}

	private boolean canShowResults()
	{
		return canSearch() || isInfoScreen();
	}

	private void refreshSavedList()
	{
		if (!animating || !canSearch())
			return;

		// Records the count before the list is refiltered in place.
		lastPosition = filteredItems.size();
		rebuildList(true);
	}

	private void setRatingLabel(TextView texView, RatingBar ratingBar, boolean withDash)
	{
		// Values are ratings times ten, e.g. 35 shows "3.5" and 40 shows "4"; with the dash, low
		// 20 and high 45 show "2-4.5", without it "≥3.5".
		int ratingX10 = ratingBar.getRatingLowX10();
		String label = String.valueOf(ratingX10 / 10);
		ratingX10 %= 10;
		if (ratingX10 != 0)
			label = label + "." + ratingX10;
		if (withDash) {
			ratingX10 = ratingBar.getRatingHiX10();
			label = label + "-" + ratingX10 / 10;
			ratingX10 %= 10;
			if (ratingX10 != 0)
				 label = label + "." + ratingX10;
		} else {
			label = "\u2265" + label;
		}
		texView.setText(label);
	}

	private void bindTagViews(String tag, View parent, TextView[] views, View tagsRow2)
	{
	    int len = tag == null ? 0 : tag.length();
	    boolean visible = len > 0;
		parent.findViewById(R.id.tagsHolder).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible)
			return;
		// The second row is shown for more than 3 tags; at most 6 are shown, so views needs at
		// least 6 entries and extra chars are ignored.
		parent.findViewById(R.id.tagsRow2).setVisibility(len > 3 ? View.VISIBLE : View.GONE);
		for (int ii = 0; ii < 6; ii++) {
			boolean hasTag = ii < len;
			views[ii].setVisibility(hasTag ? View.VISIBLE : View.GONE);
			if (!hasTag)
				continue;
		    int idx = tag.charAt(ii) - 32;
		    // Codes above 50 fall back to 1.
		    if (idx > 50)
		    	idx = 1;
			String text = getCategoryTitle(this, Catalog.categoryCode(idx), true, false);
			views[ii].setText(text);
		}
	}

	private static void selectSpinnerItem(SimpleSpinner spinner, int leftMargin, int topMargin)
	{
		for (int ii = 0; ii < Presets.sizes.length; ii++) {
			if (Presets.sizes[ii].x != leftMargin)
				continue;
			if (Presets.sizes[ii].y == topMargin) {
				// Spinner positions are offset by one; position 0 means no preset has both
				// margins.
				spinner.setPos(ii + 1);
				return;
			}
		}
		spinner.setPos(0);
	}

}
