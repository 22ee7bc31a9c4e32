package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.Board.Pattern;
import com.mimeno.jcross.Library.Box;
import com.mimeno.jcross.Library.Puzzle;
import com.mimeno.jcross.Library.PuzzleEntry;
import com.mimeno.jcross.Library.PuzzleGroup;
import com.mimeno.jcross.Tasks.BaseCallback;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

	public static String sharedText;

	ImageView imageView;

	private int backMode;

	private float density;
	private int categoryIndex;
	private boolean editMode;
	private boolean paused;
	private boolean showTags;
	private boolean busyFlag;
	private ArrayList<PuzzleEntry> mapList = new ArrayList<PuzzleEntry>();

	private PuzzleGroup currentGroup;
	private PuzzleEntry selectedMap;
	/**
	 * -1 means no item is selected.
	 */
	private int selectedIndex = -1;

	private View emptyView;
	private View bottomView;
	private CellListAdapter adapter;
	/**
	 * Maps each target puzzle to its similar puzzles. An entry whose scores are null is still
	 * waiting for its result.
	 */
	private HashMap<Puzzle, CellScores> duplicates = new HashMap<Puzzle, CellScores>();
	private int previewType = 24;

	private Animation fadeAnim;

	/**
	 * Set to null by the loader on the main thread when it finishes.
	 */
	private static MapLoader currentLoader = null;

	private class CellListAdapter extends BaseAdapter
	{
		int lastIndex;
		int bottomPad;
		LayoutInflater inflater = (LayoutInflater)MapsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount()
		{
			return MapsActivity.this.getListSize();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

	private static class MapItemAdapter extends BaseAdapter
	{
		Context context;
		View.OnClickListener clickListener;
		LayoutInflater inflater;
		boolean gridMode;
		int bigSpacing;
		int sideSpacing;
		ArrayList<Integer> selectedIds;

		public MapItemAdapter(Context context, boolean gridMode, View.OnClickListener clickListener, ArrayList<Integer> selectedIds)
		{
			this.context = context;
			this.clickListener = clickListener;
			this.selectedIds = selectedIds;
			this.gridMode = gridMode;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sideSpacing = (int)context.getResources().getDimension(R.dimen.map_item_separator_std);
			bigSpacing = (int)context.getResources().getDimension(R.dimen.map_item_separator_big);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Positions 49 and above fall back to 0. Rows map to category indices 31..79, so
			// position 0 shows categories[31] and position 48 shows categories[79].
			if(position>=49) position=0;
			int itemIndex = position + 31;
			boolean createMode = convertView==null;

			if(createMode) {
				convertView = inflater.inflate(gridMode ? R.layout.item_picktag_grid : R.layout.item_map, null);
				BaseActivity.applyFont(convertView, UApp.instance.font);
			}
			else if(Build.VERSION.SDK_INT>=11) convertView.jumpDrawablesToCurrentState();

			View clickItem = convertView.findViewById(R.id.clickItem);
			TextView text = (TextView)convertView.findViewById(R.id.text);
			ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
			if(createMode && gridMode) {
				ViewGroup.LayoutParams params = text.getLayoutParams();
				// getMaxLines needs API 16, so older devices assume 4 lines. The fixed height
				// keeps grid cells the same height whatever the title length.
				int maxLines = Build.VERSION.SDK_INT>=16 ? text.getMaxLines() : 4;
				params.height = maxLines*text.getLineHeight();
				text.requestLayout();
			}

			int padStd = (int)context.getResources().getDimension(R.dimen.map_clickitem_pad_std);
			int pad = (int)context.getResources().getDimension(R.dimen.map_clickitem_vpad_pick_tag);
			clickItem.setPadding(padStd, pad, padStd, pad);

			// The tag and the selectedIds check use the category index, not the row position.
			clickItem.setTag(Integer.valueOf(itemIndex));
			clickItem.setSelected(selectedIds!=null && selectedIds.contains(itemIndex));
			clickItem.setOnClickListener(clickListener);

			Box box = Library.categories[itemIndex];

			if(!gridMode) {
				// Big spacing only when the box has a next item and this is not the last row (48).
				boolean hasNext = !box.hasNext || position==48 ? false : true;
				convertView.setPadding(0, 0, 0, hasNext ? bigSpacing : sideSpacing);
				text.setTextSize(15);
			}
			text.setText(MapsActivity.getCategoryTitle(context, itemIndex, false, false));
			imgIcon.setImageResource(MapsActivity.getCategoryIcon(itemIndex));
			int padIc = (int)context.getResources().getDimension(R.dimen.map_icon_cat_pad);
			imgIcon.setPadding(padIc, padIc, padIc, padIc);

			imgIcon.setVisibility(View.VISIBLE);
			return convertView;
		}

		@Override
		public int getCount() {
			return 49;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	static class ItemViewHolder
	{
		PixelImageView preview;
		PixelImageView previewImage;
		ImageView thumbnail;
		ImageView thumbImage;
		ImageView categoryIcon;
		TextView titleText;
		TextView subtitleText;
		TextView authorText;
		TextView nameText;
		TextView sizeText;
		TextView sizeText2;
		ImageView arrowIcon;
		ProgrBar progressBar;
		ImageView statusIcon;
		ImageView statusIcon2;
		View bottomBar;
		View topBar;
		View menuButton;
		View divider;
		View actionRow;
		View rightPanel;
		View leftPanel;
		View header;
		View footer;
		View container;
		View actionHolder;
		View badgeRow;
		View badgeView;
		View badgeView2;
		RatingBar ratingBar;
		RatingBar difficultyBar;
		RatingBar qualityBar;
		LinearLayout ratingLayout;
		LinearLayout infoLayout;
		View ratingDivider;
		View rowDivider;
		int colorIndex;
		int position;

		volatile Puzzle boundItem;
		volatile boolean busy;
		boolean selected;
		boolean expanded;
	}

	public static abstract class ResultCallback
	{
		abstract public void onResult(Object owner, boolean selected, ArrayList<Integer> selectedIds);
	}

	private static class CellScores
	{
		/**
		 * Null while the target is pending. Otherwise it holds only the scores that reached the
		 * threshold.
		 */
		HashMap<Puzzle, Float> scores;
		float maxScore;
	}

	private static class MatchParams
	{
		float weight;
		int count;
		int count2;
		MatchParams(float weight, int count, int count2)
		{
			this.weight = weight;
			this.count = count;
			this.count2 = count2;
		}
	}

	private static class MapLoader extends Thread
	{
		MapsActivity owner;
		ArrayList<Puzzle> candidates = new ArrayList<Puzzle>();
		ArrayList<Puzzle> targets = new ArrayList<Puzzle>();
		MatchParams options;
		Puzzle singleMap;
		private volatile PuzzleEntry currentMap;
		Handler mainHandler = new Handler();
		Exception error;
		private volatile AtomicBoolean waitFlag = new AtomicBoolean(false);
		private volatile AtomicBoolean readyFlag = new AtomicBoolean(false);

		private final Runnable notifier = new Runnable()
		{
			@Override
			public void run()
			{
				// In this anonymous Runnable, this is the notifier object itself, so the loader
				// thread's synchronized(notifier) and this block share one monitor. The block runs
				// on the main thread, so mapList is read there and not on the loader thread.
				synchronized(this) {
					waitFlag.set(owner.mapList.contains(currentMap));
					readyFlag.set(true);
					notify();
				}
			}
		};

		void startLoading(MapsActivity owner, Puzzle singleMap, ArrayList<PuzzleEntry> selMaps, MatchParams options)
		{
			this.owner = owner;
			this.options = options;

			if(singleMap!=null) {
				this.singleMap = singleMap;
				targets.add(singleMap);
				// Dropping any earlier result means a null entry in finishLoading reflects this
				// run only.
				owner.duplicates.remove(singleMap);
			}
			else
			for(int i=selMaps.size()-1; i>=0; --i) {
				Puzzle map = selMaps.get(i);
				targets.add(map);
				// Each selected map gets a placeholder whose scores stay null until its result is
				// posted. The list loop walks backwards, so the last selected map is scored first.
				owner.duplicates.put(map, new CellScores());
			}

			// Candidates come only from visible subgroups and exclude puzzles with a zero width or
			// height.
			for(PuzzleGroup g : UApp.instance.rootGroup.subgroups) {
				if(g.isHidden()) continue;
				for(Puzzle p : g.puzzles)
					if(p.width>0 && p.height>0) {
						candidates.add(p);
					}
			}

			owner.showSpinner();
			// Only the multi-map run refreshes the list. The single-map run reports through
			// showSimilarPercents instead.
			if(singleMap==null)
				owner.adapter.notifyDataSetChanged();
			start();
		}

		@Override
		public void run()
		{
			try {
				final Pattern patternA = new Pattern(), patternB = new Pattern();
				nextTarget:
				for(Puzzle map1 : targets) {
					if(map1 instanceof PuzzleEntry && !map1.isLoaded()) {
						// Polls once a second while the entry is still in mapList. A removed entry
						// that never loaded is skipped without being scored.
						while(true) {
							Thread.sleep(1000);
							if(map1.isLoaded()) break;
							currentMap = (PuzzleEntry)map1;
							waitFlag.set(false);
							readyFlag.set(false);
							mainHandler.post(notifier);
							try {
								synchronized(notifier) {
									// readyFlag is set under the same lock before notify(). If the
									// notifier has already run, the loader skips the wait instead
									// of blocking forever on a notify it missed.
									if(!readyFlag.get()) notifier.wait();
								}
							}
							catch(InterruptedException ex) {
								// An interrupt counts as "no longer listed". The loader then
								// either uses the map if it finished loading meanwhile or skips
								// it.
								waitFlag.set(false);
							}
							if(waitFlag.get()) continue;
							if(map1.isLoaded()) break;
							// the map is no longer in the list: skip it
							continue nextTarget;
						}
					}
					HashMap<Puzzle, Float> scores = new HashMap<Puzzle, Float>();
					// One unloadable target throws and aborts every remaining target.
					// finishLoading then shows the error.
					if(!patternA.load(map1, map1.width, map1.height))
						throw new Exception("load map failed: "+map1.getName());
					for(Puzzle map2 : candidates) {
						float score = matchScore(map1, map2, patternA, patternB, options);
						// Only candidates scoring at least options.weight are kept. An empty
						// result removes the target from duplicates in reportResult.
						if(score >= options.weight)
							scores.put(map2, score);
					}
					reportResult(map1, scores);
				}
			}
			catch(Exception ex) {
				error = ex;
			}
			finishLoading();
		}

		private void reportResult(final Puzzle map1, final HashMap<Puzzle, Float> scores)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the main thread, so duplicates is only changed there once the loader
					// has started.
					if(scores!=null && !scores.isEmpty()) {
						CellScores cscores = new CellScores();
						cscores.scores = scores;
						// maxScore starts at 0, so it stays 0 if every kept score is 0 or below.
						for(float score : cscores.scores.values())
							if(cscores.maxScore < score) cscores.maxScore = score;
						owner.duplicates.put(map1, cscores);
					}
					else {
						owner.duplicates.remove(map1);
					}
					if(singleMap==null)
						owner.adapter.notifyDataSetChanged();
				}
			});
		}

		private void finishLoading()
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Cleared on the main thread before any dialog, so a new search can start even
					// if the message is still on screen.
					currentLoader = null;
					owner.hideSpinner();
					if(error!=null) {
						UDialog.createMessageDialog(owner, error.getMessage()+"\n"+
							UApp.reporter.describe(error));
					}
					else if(singleMap!=null) {
						CellScores cscores = owner.duplicates.get(singleMap);
						// A null entry means the search found no match, because reportResult
						// removed it.
						if(cscores==null || cscores.scores==null) {
							UApp.showMessage(UApp.instance, "Not found", false);
							return;
						}
						owner.showSimilarPercents(singleMap);
					}
				}
			});
		}
	}

	private static class BanListAdapter extends BaseAdapter
	{
		BaseActivity owner;
		ArrayList<MapEntry> bans = new ArrayList<MapEntry>();
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final MapEntry entry = (MapEntry)v.getTag();
				UDialog dlg = new UDialog(owner);
				ArrayList<String> list = new ArrayList<String>();
				list.add("Ban chat");
				list.add("Limit publish");
				list.add("Ban account");
				list.add("Ban by uid (stop mults)");
				list.add("Remove ban");
				final String[] items = list.toArray(new String[list.size()]);
				dlg.addButtonList(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Ignores button indices outside the list.
						if(which<0 || which>=items.length) return;
						String action = items[which];
						DataCallback callback = null;
						if(action == "Remove ban") {
							// Only removal updates the local list, and only after data arrives.
							// The other actions leave the list as shown.
							callback = new DataCallback()
							{
								@Override
								public void onData(byte[] data)
								{
									bans.remove(entry);
									notifyDataSetChanged();
								}
							};
						}
						runMenuAction(action, owner, null, null, 0, false, callback, false, null, entry.title, 0);
					}
				});
				dlg.show(true);
			}
		};

		BanListAdapter(BaseActivity owner)
		{
			this.owner = owner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean createMode = convertView == null;
			if(createMode) {
				LayoutInflater factory = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = factory.inflate(R.layout.view_dlg_list2_item, null);
				BaseActivity.applyFont(convertView, UApp.instance.font);
			}
			MapEntry item = bans.get(position);
			TextView titleView = (TextView)convertView.findViewById(R.id.title);
			String itemText = item.title+"\n";
			int pos = itemText.length();
			// allBits stays true until the first label is appended, so commas go only between
			// labels.
			boolean allBits = true;
			if((item.flags&8)!=0) {
				itemText += "chat";
				allBits = false;
			}
			if((item.flags&0x10)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "limited";
				allBits = false;
			}
			if((item.flags&0x20)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "blocked";
				allBits = false;
			}
			if((item.flags&0x40)!=0) {
				if(!allBits) itemText += ", ";
				itemText += "uid";
			}
			itemText += " ("+item.flags+")";
			// A negative expiry means expired. Integer.MAX_VALUE means no expiry line is shown.
			if(item.expiry<0)
				itemText += "\nexpired";
			else if(item.expiry<Integer.MAX_VALUE) {
				// Seconds are rounded up to whole hours. For example, 90000 s gives 89999/3600+1 =
				// 25 hours, shown as "1 days 1 hours". An expiry of 0 shows 1 hour, because
				// -1/3600 truncates to 0.
				int hours = (item.expiry-1)/3600+1;
				itemText += "\nexp: "+hours/24+" days "+(hours%24)+" hours";
			}
			if(!Util.isEmpty(item.reason))
				itemText += "\nreason: "+item.reason;
			SpannableStringBuilder sb = new SpannableStringBuilder(itemText);
			// Everything after the title line, meaning flags, expiry and reason, is drawn grey.
			sb.setSpan(new ForegroundColorSpan(0xFF808080), pos, itemText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(sb);
			convertView.setTag(item);
			convertView.setOnClickListener(clickListener);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return bans.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}
	}

	private static class MapEntry
	{
		String title;
		int id;
		int expiry;
		int flags;
		String reason;
	}

	interface DataCallback
	{
		void onData(byte[] data);
	}

	private static class CapitalizeFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// only when the whole field content is replaced by three or more characters
			int destLen = dest.length();
			// Nonzero when part of the existing text is kept, so only a full replacement, such as
			// a paste into an empty field, is capitalised.
			if(destLen - (dend - dstart) != 0) {
				return null;
			}
			// Typing one or two characters at a time is never capitalised.
			if(end - start < 3) {
				return null;
			}
			char ch = source.charAt(start);
			// Returning null keeps the input unchanged.
			if(Character.isUpperCase(ch)) return null;
			StringBuilder sb = new StringBuilder();
			sb.append(Character.toUpperCase(ch));
			for(int k=start+1; k<end; ++k) {
				sb.append(source.charAt(k));
			}
			if(source instanceof Spanned) {
				Spanned sp = (Spanned)source;
				SpannableString sp2 = new SpannableString(sb);
				TextUtils.copySpansFrom(sp, start, sb.length(), null, sp2, 0);
				return sp2;
			} else {
				return sb;
			}
		}
	}

	private static class FlaggedCallback extends BaseCallback
	{
		FlaggedCallback(boolean batched)
		{
			this.batched = batched;
		}
		boolean batched;
	}

	private static class NamedValue
	{
		NamedValue(String label)
		{
			this.label = label;
		}
		String label;
		double weight;
	}

	private static class ScoreComparator extends BaseItemComparator
	{
		HashMap<Puzzle, Float> scores;
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		ScoreComparator(HashMap<Puzzle, Float> scores)
		{
			this.scores = scores;
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			Float v1 = scores.get(item1);
			Float v2 = scores.get(item2);
			// Higher score sorts first. A puzzle with a score sorts after one without. direction
			// is not applied here.
			if(v1!=null && v2!=null) {
				if(v1<v2 || v1>v2)
					return v1<v2 ? 1 : -1;
			} else {
				if(v1!=null)
					return 1;
				if(v2!=null)
					return -1;
			}
			// Ties go to the higher rank first, then to name order.
			if(item1 instanceof PuzzleEntry && item2 instanceof PuzzleEntry) {
				PuzzleEntry pe1 = (PuzzleEntry)item1;
				return ((PuzzleEntry)item2).rank - pe1.rank;
			}
			return item1.getName().compareTo(item2.getName());
		}
	}

	private static class IndexComparator extends BaseItemComparator
	{
		int fieldIndex;
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		IndexComparator(int fieldIndex)
		{
			this.fieldIndex = fieldIndex;
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			return (item1.getField(fieldIndex) - item2.getField(fieldIndex))*direction;
		}
	}

	private static class NameComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			String name1 = item1.getTitle();
			String name2 = item2.getTitle();
			boolean emp1 = TextUtils.isEmpty(name1);
			boolean emp2 = TextUtils.isEmpty(name2);
			int res;
			// With direction 1, empty titles sort last. Equal non-empty titles fall back to
			// compareWithDirection.
			if(emp1 || emp2) {
				int sign = emp1 && emp2 ? 0 : emp1 ? 1 : -1;
				res = sign*direction;
			} else {
				res = name1.compareToIgnoreCase(name2);
				if(res==0)
					return compareWithDirection(item1, item2, direction);
				else
					res *= direction;
			}
			return res;
		}
	}

	private static class NameComparator2 extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			String name1 = item1.getAuthor();
			String name2 = item2.getAuthor();
			boolean emp1 = TextUtils.isEmpty(name1);
			boolean emp2 = TextUtils.isEmpty(name2);
			int res;
			// Same rule as NameComparator, but applied to the author.
			if(emp1 || emp2) {
				int sign = emp1 && emp2 ? 0 : emp1 ? 1 : -1;
				res = sign*direction;
			} else {
				res = name1.compareToIgnoreCase(name2);
				if(res==0)
					return compareWithDirection(item1, item2, direction);
				else
					res *= direction;
			}
			return res;
		}
	}

	private static class RatingComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			float r1 = item1.getRating();
			float r2 = item2.getRating();
			// With direction 1, the higher rating sorts first. Equal ratings fall back to
			// compareWithDirection.
			if(r1==r2)
				return compareWithDirection(item1, item2, direction);
			else
				return r1 < r2 ? direction : -direction;
		}
	}

	private static class DifficultyComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			float r1 = item1.getDifficulty();
			float r2 = item2.getDifficulty();
			if(r1==r2)
				return compareWithDirection(item1, item2, direction);
			else
				return r1 < r2 ? direction : -direction;
		}
	}

	private static class RatingComparator2 extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			float r1 = item1.getQuality();
			float r2 = item2.getQuality();
			if(r1==r2)
				return compareWithDirection(item1, item2, direction);
			else
				return r1 < r2 ? direction : -direction;
		}
	}

	private static class AreaComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			int a1 = item1.width*item1.height;
			int a2 = item2.width*item2.height;
			// With direction 1, the smaller area sorts first.
			if(a1==a2)
				return compareWithDirection(item1, item2, direction);
			else
				return (a1-a2)*direction;
		}
	}

	private static class DefaultComparator extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			return compareWithDirection(item1, item2, direction);
		}
	}

	private static class ChainComparator extends BaseItemComparator
	{
		BaseItemComparator fallback;

		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		ChainComparator(BaseItemComparator fallback)
		{
			this.fallback = fallback;
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			// Completion state decides first. The wrapped comparator only orders items with equal
			// completion.
			int cmp = compareCompletion(item1, item2);
			if(cmp!=0)
				return cmp;
			else
				return fallback.compareItems(item1, item2);
		}
	}

	private static class DefaultComparator2 extends BaseItemComparator
	{
		@Override
		public int compare(Object item1, Object item2)
		{
			return compareItems((Puzzle)item1, (Puzzle)item2);
		}

		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			// Only completion is compared, so items with equal completion compare as 0.
			return compareCompletion(item1, item2);
		}
	}

}
