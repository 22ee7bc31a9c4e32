package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mimeno.jcross.Puzzle;
import com.mimeno.jcross.PuzzleEntry;
import com.mimeno.jcross.PuzzleGroup;
import com.mimeno.jcross.PuzzleInfo;
import com.mimeno.util.Logger;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.ViewHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener
{
	private static boolean dataChanged;
	
	public static String lastMessage;
	
	private boolean editEnabled;
	private boolean paused;
	private View anchorView;
	ImageView iconView;
	private PuzzleGroup currentGroup;
	private CellListAdapter adapter;
	private boolean busy;
	private boolean showTags;
	private boolean showSymbols;
	private PuzzleEntry selectedMap;
	private Animation fadeAnim;
	private ArrayList<PuzzleEntry> mapList = new ArrayList<>();
	private HashSet<Puzzle> selectedItems = new HashSet<>();

	//===============================================================================
	
	static class ItemViewHolder 
	{
		ImageView thumbImage;
		ImageView arrowIcon;
		TextView subtitleText;
		View rowDivider;
		View badgeRow;
		View actionHolder;
		View badgeView;
		View badgeView2;
		volatile Puzzle boundItem;
		volatile boolean busy;
		int colorIndex;
		boolean selected;
		boolean expanded;
		TextView nameText;
		View actionRow;
		int position;
		TextView titleText;
		View container;
		PixelImageView thumbnail;
		PixelImageView preview;
		ImageView statusIcon;
		View bottomBar;
		View topBar;
		TextView sizeText;
		ProgrBar progressBar;
		View leftPanel;
		View rightPanel;
		LinearLayout infoLayout;
		ImageView statusIcon2;
		ImageView lockIcon;
		View divider;
		View header;
		LinearLayout ratingLayout;
		View footer;
		View ratingDivider;
		RatingBar ratingBar;
		RatingBar difficultyBar;
		RatingBar qualityBar;
		TextView sizeText2;
		TextView authorText;
		View menuButton;
		ImageView bookmarkIcon;
	}
	
	//===============================================================================
	
	public abstract static class ResultCallback
	{
		public abstract void onResult(Object data, boolean hasError, ArrayList<Integer> data2);
	}
	
	interface DataListener
	{
		void onData(byte[] data);
	}
	
	//===============================================================================
	
	// Capitalizes the first letter when at least three characters are put into an empty field
	private static class CapitalizeFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// Acts only when the replacement would leave the field holding nothing but the new
			// text, e.g. dest "ab" replaced over 0..2 gives 2 - 2 = 0.
			if (dest.length() - (dend - dstart) != 0)
				return null;
			
			// Single keystrokes never reach this point, so only inserts of three or more
			// characters at once are capitalized.
			if (end - start < 3)
				return null;
			
			char first = source.charAt(start);
			
			// Returning null keeps the source text unchanged.
			if (Character.isUpperCase(first))
				return null;
			
			StringBuilder builder = new StringBuilder();
			builder.append(Character.toUpperCase(first));
			
			for (int i = start + 1; i < end; i++)
				builder.append(source.charAt(i));
			
			// Spans are carried over so that styled input keeps its formatting after the first
			// letter is replaced.
			if (source instanceof Spanned)
			{
				SpannableString result = new SpannableString(builder);
				TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, result, 0);
				return result;
			}
			
			return builder;
		}
	}
	
	//===============================================================================
	
	private static class TitleComparator extends ItemComparator
	{
		private TitleComparator()
		{
			super();
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}
		
		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			String title1 = item1.getTitle();
			String title2 = item2.getTitle();
			boolean empty1 = TextUtils.isEmpty(title1);
			boolean empty2 = TextUtils.isEmpty(title2);
			
			if (!empty1 && !empty2)
			{
				int res = title1.compareToIgnoreCase(title2);
				
				// Equal titles fall back to the default order, so items with the same title are
				// not treated as equal.
				if (res == 0)
					return compareDefault(item1, item2, direction);
				
				return res * direction;
			}
			
			// items without a title go last
			return (empty1 && empty2 ? 0 : empty1 ? 1 : -1) * direction;
		}
	}
	
	private static class RatingComparator extends ItemComparator
	{
		private RatingComparator()
		{
			super();
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}
		
		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			float value1 = item1.getRating();
			float value2 = item2.getRating();
			
			if (value1 == value2)
				return compareDefault(item1, item2, direction);
			
			// With a positive direction the higher value sorts first; a negative direction
			// reverses that.
			return value1 < value2 ? direction : -direction;
		}
	}
	
	private static class DifficultyComparator extends ItemComparator
	{
		private DifficultyComparator()
		{
			super();
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}
		
		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			float value1 = item1.getDifficulty();
			float value2 = item2.getDifficulty();
			
			if (value1 == value2)
				return compareDefault(item1, item2, direction);
			
			return value1 < value2 ? direction : -direction;
		}
	}
	
	private static class DefaultComparator extends ItemComparator
	{
		private DefaultComparator()
		{
			super();
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareItems((Puzzle) o1, (Puzzle) o2);
		}
		
		@Override
		public int compareItems(Puzzle item1, Puzzle item2)
		{
			return compareDefault(item1, item2, direction);
		}
	}
	
	// Orders entries by count, largest first
	private static class CountComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareEntries((CountEntry) o1, (CountEntry) o2);
		}
		
		public int compareEntries(CountEntry entry1, CountEntry entry2)
		{
			return entry1.count == entry2.count ? 0 : entry1.count < entry2.count ? 1 : -1;
		}
	}
	
	//===============================================================================
	
	private static void sendTagUpdate(final BaseActivity parent, PuzzleEntry data, MapsActivity frag, int t1, int t2, boolean clear, int replId, int delId)
	{
		// Nothing to send when there is neither a tag to set nor a tag to remove.
		if (t1 == 0 && delId == 0)
			return;
					
		ArrayList<ApiClient.RequestParam> reqObj = new ArrayList<>();
		int count = 0;
									
		RequestHelper.addDefaultParams(reqObj, false);
	
		// A removal takes precedence: t1, t2, clear and replId are then ignored.
		if (delId != 0)
		{
			if (frag != null)
			{
				// Only selected items that carry delId in either tag slot are sent, as indexed ids
				// i0id, i1id and so on.
				for (Puzzle item : frag.selectedItems)
					if (item.getTag1() == delId || item.getTag2() == delId)
					{
						reqObj.add(new ApiClient.RequestParam("i"+count+"id", item.getId()));
						count++;
					}
				
				// This runs before the count check, so it happens even when nothing is sent.
				frag.clearList(true);
				
				if (count == 0)
				{
					UDialog.createMessageDialog(parent, "Already removed");
					return;
				}
			}
			else
				reqObj.add(new ApiClient.RequestParam("id", data.getId()));
			
			reqObj.add(new ApiClient.RequestParam("rem", String.valueOf(delId)));
		}
		else
		{
			// Replacing a tag with itself would change nothing.
			if (replId != 0 && replId == t1)
			{
				UDialog.createMessageDialog(parent, "Already set");
				return;
			}
			
			if (frag != null)
			{
				// Items that already have the tag are skipped: with no t2, t1 in either slot; with
				// t2, the pair in either order. Setting clear sends every selected item.
				for (Puzzle item : frag.selectedItems)
					if (!clear && (t2 == 0 ? item.getTag1() == t1 || item.getTag2() == t1 : 
						(item.getTag1() == t1 && item.getTag2() == t2) || 
						(item.getTag1() == t2 && item.getTag2() == t1)))
						continue;
					else
					{
						reqObj.add(new ApiClient.RequestParam("i"+count+"id", item.getId()));
						count++;
					}
			
				frag.clearList(true);
					
				if (count == 0)
				{
					UDialog.createMessageDialog(parent, "Already set");
					return;
				}
			}
			else
				reqObj.add(new ApiClient.RequestParam("id", data.getId()));
			
			reqObj.add(new ApiClient.RequestParam("t", String.valueOf(t1)));
			
			// A replacement sends neither t2, clr nor w.
			if (replId != 0)
				reqObj.add(new ApiClient.RequestParam("repls", String.valueOf(replId)));
			else
			{
				if (t2 != 0)
					reqObj.add(new ApiClient.RequestParam("t2", String.valueOf(t2)));
				
				if (clear)
					reqObj.add(new ApiClient.RequestParam("clr", "1"));
				
				reqObj.add(new ApiClient.RequestParam("w", "15"));
			}
		}
		
		ApiClient.BaseCallback resultCallback = new ApiClient.BaseCallback()
		{
			@Override
			public void onResult(ApiClient result, int code, byte[] body, String errorText)
			{
				Logger.log("tag result: "+code+" "+errorText);
				
				// A code of 0 is the only case in which the body is parsed.
				if (code == 0)
				{
					try
					{
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
						
						// packet type marker of a tag update reply
						if (dis.readInt() != 464752083)
							throw new Exception("Bad packet type");
						
						int entryId, iCount = 0;
						
						// list of (id, tag1, tag2) records terminated by a zero id
						while ((entryId = dis.readInt()) != 0)
						{
							// Masking reads the bytes as unsigned, 0 to 255.
							int v1 = dis.readByte() & 0xff, v2 = dis.readByte() & 0xff;
							
							// Ids missing from the local catalog are skipped but still counted.
							PuzzleEntry entry = UApp.AppState.storage.getCatalog().entries.get(entryId);
							
							if (entry != null)
							{
								entry.setTags(v1, v2);
								MapsActivity.dataChanged = true;
							}
							
							iCount++;
						}
						
						Logger.log("tags updated: "+iCount);
					}
					catch (Exception exc)
					{
					}
				}
				
				// The reply can arrive after the activity stopped; the UI is touched only while it
				// runs, and only a MapsActivity has an adapter to refresh.
				if (parent.isRunning())
				{
					if (parent instanceof MapsActivity)
						((MapsActivity)parent).adapter.notifyDataSetChanged();

					MapsActivity.showServerResult(parent, code, errorText);
				}
			}
		};
		
		ApiClient.sendRequest(UApp.context, reqObj, null, null, false, resultCallback);
	}
	
	//===============================================================================

	private void showSpinner(Context context, View view)
	{
		// The animation is loaded and started once and then shared, so all spinner views run in
		// step.
		if (fadeAnim == null)
		{
			fadeAnim = AnimationUtils.loadAnimation(context, R.anim.spinner_ani);
			fadeAnim.start();
		}
		
		view.setAnimation(fadeAnim);
		view.setVisibility(View.VISIBLE);
	}
	
	//===============================================================================
		
	private class CellListAdapter extends BaseAdapter
	{
		boolean gridMode;
		boolean smallText;
		int bottomPad, topPad;
		float wideWidth, narrowWidth;
		int iconPad, iconPadLarge;
		int cellHeight, cellHeightSmall, padLarge, padMedium;
		float extraGap;
		
		private ViewHelper viewHelper;
		PuzzleInfo tempInfo = new PuzzleInfo();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionItem bitmapLoader = UApp.AppState.getBitmapLoader();
		
		public CellListAdapter()
		{
			loadDimensions();
		}
		
		void loadDimensions()
		{
			smallText = UApp.AppState.isSmallText();
			
			// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 7.6 becomes 8.
			bottomPad = (int)(0.5f + getResources().getDimension(R.dimen.map_item_separator_std));
			topPad = (int)(0.5f + getResources().getDimension(R.dimen.map_item_separator_big));
			
			// Kept as float and rounded only where used.
			wideWidth = getResources().getDimension(R.dimen.map_icon_sz);
			narrowWidth = getResources().getDimension(R.dimen.map_icon_sz_ex);

			iconPad = (int)(0.5f + getResources().getDimension(R.dimen.map_icon_res_pad));
			iconPadLarge = (int)(0.5f + getResources().getDimension(R.dimen.map_icon_cat_pad));
			cellHeight = (int)(0.5f + getResources().getDimension(R.dimen.map_preview_big_sz));
			cellHeightSmall = (int)(0.5f + getResources().getDimension(R.dimen.map_preview_medium_sz));
			padLarge = (int)(0.5f + getResources().getDimension(R.dimen.preview_big_pad));
			padMedium = (int)(0.5f + getResources().getDimension(R.dimen.preview_medium_pad));
			
			extraGap = getResources().getDimension(R.dimen.map_category_icon_sz_with_vmarg);
		}
		
		// Resets a recycled cell to its default state before it is bound again
		private void bindItemView(ItemViewHolder itemHolder, Object item, boolean recolor, View.OnLongClickListener panelListener, final boolean clearHidden, boolean hideTopBar, boolean hasBottomBar, int padding)
		{
			// These fields are volatile, so other threads see the reset as soon as the cell is
			// rebound.
			itemHolder.boundItem = null;
			itemHolder.busy = false;
			
			itemHolder.rightPanel.setOnLongClickListener(panelListener);

			itemHolder.infoLayout.setVisibility(item == null ? View.GONE : View.VISIBLE);
			// The item, or null for an empty cell, is stored so listeners can read it back from
			// the view.
			itemHolder.infoLayout.setTag(item);
			
			if (recolor)
			{
				itemHolder.bottomBar.setVisibility(View.GONE);
				itemHolder.leftPanel.setVisibility(View.GONE);
			}
			
			itemHolder.statusIcon2.setVisibility(View.GONE);
			itemHolder.lockIcon.setVisibility(View.GONE);
			itemHolder.ratingLayout.setVisibility(View.GONE);
			itemHolder.ratingDivider.setVisibility(View.GONE);
			
			itemHolder.thumbnail.setVisibility(View.GONE);
			itemHolder.thumbnail.setOnClickListener(null);
			itemHolder.thumbnail.setClickable(false);
			itemHolder.thumbnail.reset();
			
			itemHolder.preview.setVisibility(View.GONE);
			itemHolder.preview.setOnClickListener(null);
			itemHolder.preview.setClickable(false);
			itemHolder.preview.reset();
			
			// INVISIBLE rather than GONE keeps the header's space, so row height does not change.
			itemHolder.header.setVisibility(View.INVISIBLE);
			itemHolder.header.setOnClickListener(null);
			itemHolder.header.setClickable(false);
			
			// A running animation is stopped before hiding, or it could keep drawing the badge.
			itemHolder.badgeView2.clearAnimation();
			itemHolder.badgeView2.setVisibility(View.INVISIBLE);

			itemHolder.menuButton.setVisibility(View.GONE);
			
			// The cell is a square whose side is wideWidth rounded, e.g. 47.6 gives 48.
			int sz = (int)(wideWidth + 0.5f);
			
			itemHolder.rowDivider.setMinimumHeight(sz);
			
			ViewGroup.LayoutParams params = itemHolder.container.getLayoutParams();
			
			params.height = sz;
			params.width = sz;
			// The layout params were changed in place, so a new layout pass must be requested.
			itemHolder.container.requestLayout();
			
			// The badge row's tag is cleared along with its visibility so that no stale state
			// carries over to the next item.
			if (clearHidden)
			{
				itemHolder.badgeRow.setVisibility(View.GONE);
				itemHolder.actionHolder.setVisibility(View.VISIBLE);
				itemHolder.badgeView.setVisibility(View.GONE);
				itemHolder.badgeRow.setTag(null);
			}
			
			if (hideTopBar)
				itemHolder.topBar.setVisibility(View.GONE);
			
			if (hasBottomBar)
			{
				itemHolder.statusIcon.setPadding(padding, padding, padding, padding);
				itemHolder.statusIcon.setVisibility(View.VISIBLE);
			}
			
			// A recycled panel may still show the selection of its previous item.
			if (editEnabled)
				itemHolder.rightPanel.setSelected(false);
		}
	}
}
