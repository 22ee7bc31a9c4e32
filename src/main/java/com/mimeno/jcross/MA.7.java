package com.mimeno.jcross;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.SmoothScrollView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import unnamed.ActionItem;
import unnamed.ActionModeListener;
import unnamed.AuthorEntry;
import unnamed.BaseGame;
import unnamed.BottomDialog;
import unnamed.CallbackDispatcher;
import unnamed.ClickListener;
import unnamed.CloudSyncActivity;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DecorDrawable;
import unnamed.DispatchRunnable;
import unnamed.DwlCategory;
import unnamed.FlingRunnable;
import unnamed.FolderItem;
import unnamed.HistoryEntry;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.MapActionClickListener;
import unnamed.MapAdapter;
import unnamed.MapEntry;
import unnamed.NetTask;
import unnamed.OnMapChangeListener;
import unnamed.ProgressController;
import unnamed.PuzzleData;
import unnamed.PuzzleLibrary;
import unnamed.StringUtil;
import unnamed.ToggleClickHandler;

public class MA extends CloudSyncActivity implements OnMapChangeListener, ActionModeListener {
	public static BaseGame currentPuzzle;
	public FolderItem clueSet;
	public boolean pendingUpdate;
	public MapAdapter adapter;
	public boolean showNamesAsked;
	public CorrectGridView gridView;
	public AbsListView listView2;
	public boolean bestMode;
	public ListController listController;
	public String currentUrl;
	public int savedIndex;
	public SmoothScrollView activeFastScroll;
	public String authorName;
	public MapEntry currentEntry;
	public String currentKey;
	public boolean active;
	public int previewType;
	public NetTask listTask;
	public String pendingPuzzleName;
	public LibraryPuzzle lastSelected;
	public Dialog progressDialog;
	public boolean editMode;
	public boolean isNewState;
	public boolean hintsShown;
	public boolean isNewState2;
	public boolean filterChanged;
	public View emptyView;
	public View footerView;
	public int themeIndex;
	public int themeVariant;
	public ActionItem actionModeView;
	public DecorDrawable backgroundDrawable;
	public TextView titleText;
	public View headerView;
	public TextView subtitleText;
	public TextView countText;
	public TextView statusText;
	public ImageView filterIcon;
	public final HashSet expandedIds = new HashSet<>();
	public int sortMode = 23;
	public int currentFilterIndex = 23;
	public int currentPuzzleIndex = -1;
	public int selectedPosition = -1;
	public final Stack<HistoryEntry> navigationStack = new Stack<>();
	public int filterMode2 = 0;
	public final ClickListener startTask = new ClickListener(this, 0);
	public final CallbackDispatcher callbackDispatcher = new CallbackDispatcher(16, this);
	public final MapActionClickListener itemClickListener = new MapActionClickListener(this, 10);
	public final MapActionClickListener headerClickListener = new MapActionClickListener(this, 11);
	public final MapActionClickListener titleClickListener = new MapActionClickListener(this, 12);
	public final MapActionClickListener backClickListener = new MapActionClickListener(this, 0);
	public final MapActionClickListener menuClickListener = new MapActionClickListener(this, 2);
	public final ToggleClickHandler longClickHandler = new ToggleClickHandler(this, 0);
	public final ArrayList allPuzzles2;
	public final ArrayList mapEntries;

	/**
	 * Only redraws when the decor resource, tint or alpha actually changed.
	 */
	public final void refreshBackground() {
		boolean parametersChanged = false;
		DecorDrawable back = backgroundDrawable;
		
		{ // decor
			int decorId = getIconResId();
			if (back.decorResId != decorId) {
				parametersChanged = true;
				back.decorResId = decorId;
				// The previous bitmap is recycled before a new one is decoded. A decor id of 0
				// leaves no bitmap.
				if (back.decorBitmap != null) {
					back.decorBitmap.recycle();
					back.decorBitmap = null;
				}
				if (back.decorResId != 0)
					back.decorBitmap = BitmapFactory.decodeResource(getResources(), back.decorResId, null);;
			}
		}
		
		// Uses |= rather than || so that both setters always run, even when an earlier step
		// already reported a change.
		parametersChanged |= back.setTintColor(themeStyles[themeIndex].tintColor);
		parametersChanged |= back.setAlphaValue(themeStyles[themeIndex].alpha);
		
		if (parametersChanged) {
			emptyView.invalidate();
		}
	}
	
	
    @Override
	public final void setupActionBar() {
        addActionButton(R.id.action_new_puzzle, R.drawable.ic_plus, R.string.action_new_puzzle);
        addActionButton(R.id.action_mode_edit, R.drawable.ic_mode_edit, R.string.edit);
        
        updateActionModeTitle();
        
        actionModeView = addActionButton(R.id.action_filter, R.drawable.ic_filter, R.string.filter);

        addActionButton(R.id.action_sort, R.drawable.ic_sort, R.string.sort);
        
        addActionButton(R.id.action_help, R.drawable.ic_legend, R.string.action_help);
        
        addActionButton(R.id.action_preview_type, R.drawable.ic_preview_smallest, R.string.category_view);
        
        addActionButton(R.id.action_lamp_on, R.drawable.ic_lamp_white_on, R.string.XRays);
        addActionButton(R.id.action_recent_comments, R.drawable.ic_chat_white, R.string.recent_comments);

        View refreshButton = addActionButton(R.id.action_refresh, R.drawable.ic_refresh, R.string.action_refresh);
        
	    addActionItem(R.id.action_author_top100, R.drawable.ic_author_gold, R.string.bestAuthors, false, false, true);
        
        addActionButton(R.id.action_stats, R.drawable.ic_trophy_ab, R.string.achievements);
        
        addActionItem(R.id.action_guild, R.drawable.ic_guild_appbar, R.string.adventurers_guild, true, true, true);
        
        // Import button
        addActionButton(R.id.action_open_user_puzzle, R.drawable.ic_folder_ab, R.string.Import);
        
		addActionItem(R.id.action_buy_vip, R.drawable.itm_maneki_neko, R.string.vip_dlg_title, true, false, false);
		
        addActionItem(R.id.action_settings, R.drawable.ic_settings, R.string.action_settings, false, false, true);
        
        // add the extra button to the action bar
        int wFill = (int) getResources().getDimension(R.dimen.act_bar_btn_w);
        ViewGroup container = actionBar;
        // The extra button is attached only when an action bar exists, but its click listener is
        // always set.
        if (container != null) {
			container.addView(footerView, new LinearLayout.LayoutParams(wFill, - 1));
        }
        footerView.setOnClickListener(new MapActionClickListener(this, 5));
        
        // special long click handlers
        refreshButton.setOnLongClickListener(new ToggleClickHandler(this, 2));

		updateMenuState();
    }
    
	/**
	 * Builds the path that handleUrlPath parses back. For example, folder 20 with path "P" and
	 * author "x" gives "P/x", and folder 18 in best mode adds "/1". Returns null when the filter
	 * index is outside folderSpecs; otherwise the path may be returned without a suffix.
	 */
	public final String buildPageUrl(BaseGame game) {
		if (currentFilterIndex >= 0 && currentFilterIndex < folderSpecs.length) {
			String pageUrl = folderSpecs[currentFilterIndex].path;
			
			if (!CommonUtils.isNullOrEmpty(pageUrl)) {
				if (currentFilterIndex == 20) {
					StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
					builder.append(game == null ? authorName : game.author);
					pageUrl = builder.toString();
				} else if (currentFilterIndex == 18) {
					if (currentPuzzleIndex >= 0 && currentPuzzleIndex < 83) {
						StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
						builder.append(PuzzleLibrary.categories[currentPuzzleIndex].key);
						pageUrl = builder.toString();
					}
					if (bestMode)
						pageUrl = StringUtil.concat(pageUrl, "/1");
				} else if (currentFilterIndex == 19) {
					StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
					builder.append(currentKey);
					pageUrl = builder.toString();
				} else if (currentFilterIndex == 24 || currentFilterIndex == 29 || currentFilterIndex == 30) {
					FolderItem folder = game == null ? clueSet : game.getProfile();
					if (folder != null) {
						StringBuilder builder = StringUtil.builderOf(pageUrl, "/");
						builder.append(folder.id);
						pageUrl = builder.toString();
					}
				}
			}
			return pageUrl;
		}
		return null;
	}

	public final void updateActionVisibility() {
		boolean isCloud = isOnlineSource();
		setActionState(R.id.action_open_user_puzzle, isCloud, isCloud);
		// The new-puzzle action appears only for online sources in edit mode.
		boolean bNew = isCloud && editMode;
		setActionState(R.id.action_new_puzzle, bNew, bNew);
		setActionState(R.id.action_mode_edit, isCloud, isCloud);
		if (isCloud) {
			// The edit action shows the edit icon and title in edit mode, and the play icon with
			// the new-game title otherwise.
			setActionIcon(R.id.action_mode_edit, editMode ? R.drawable.ic_mode_edit : R.drawable.ic_mode_play);
			setActionTitle(R.id.action_mode_edit, editMode ? R.string.edit : R.string.NewGame);
		}
	}

	@Override
	public final void onRefresh() {
		refreshContent();
	}

	public final void openSearch(int direction, String searchFilter) {
		// An empty search term leaves the current folder unchanged.
		if (CommonUtils.isNullOrEmpty(searchFilter)) {
			return;
		}
		authorName = searchFilter;
		navigateTo(20, null, direction); // load map from author
	}

	public final void updateGridSpacing() {
		if (previewType >= 4) {
			int wItem = (int) getResources().getDimension(
				previewType == 6 ? R.dimen.grid_item_w_big : R.dimen.grid_item_w_med);
			// filterMode2 holds the last item width applied, so the grid is only re-laid out when
			// the width changes. Preview types below 4 leave the grid untouched.
			if (filterMode2 != wItem) {
				int horSpace = (int) getResources().getDimension(R.dimen.grid_hor_space);
				int minPad = (int) getResources().getDimension(R.dimen.grid_min_pad);
				gridView.setupCentered(wItem, horSpace, minPad, 0, 0, 7);
				filterMode2 = wItem;
			}
		}
	}
	
	@Override
	public final void navigateBack() {
		if (!closeOverlays()) {
			Stack<HistoryEntry> backStack = navigationStack;
			if (!backStack.isEmpty()) {
				String url = backStack.peek().url;
				// The top entry is only peeked here. If its URL resolves, navigateTo runs with
				// direction 6 and pops the entry itself, restoring its saved scroll position. The
				// entry is dropped here only when the URL no longer resolves.
				if (handleUrlPath(6, url)) {
					return;
				}
				backStack.pop();
			}

			if (isOfflineSource() && currentFilterIndex == 18) {
				// Uses the same split at 33 as navigateTo, so puzzle indexes below 33 return to
				// folder 3 and the rest to folder 4.
				navigateTo(currentPuzzleIndex < 33 ? 3 : 4, null, 4);
			} else if (currentFilterIndex == 19) {
				navigateTo(5, null, 4);
			} else if (currentFilterIndex == 21) {
				navigateTo(8, null, 4);
			} else if (isOfflineSource() && sortMode != 27) {
				navigateTo(27, null, 4);
			} else if (sortMode == 29) {
				navigateTo(25, null, 4);
			} else if (sortMode == 30) {
				navigateTo(26, null, 4);
			} else if (!isStartScreen()) {
				navigateTo(23, null, 4);
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Returns false only for an empty path, an empty first segment or a first segment that matches
	 * no folder path. Otherwise it always navigates and returns true, falling back to a default
	 * folder when the segment after it is missing or unknown.
	 */
	public final boolean handleUrlPath(int direction, String path) {
		if (CommonUtils.isNullOrEmpty(path)) {
			return false;
		}
		String[] pathItems = path.split("/");
		if (pathItems == null || pathItems.length == 0 || CommonUtils.isNullOrEmpty(pathItems[0])) {
			return false;
		}
		int index = - 1;
		for (int i = 0; i < folderSpecs.length; i++) {
			if (CommonUtils.equalsOrBothEmpty(folderSpecs[i].path, pathItems[0])) {
				index = i;
				break;
			}
		}
		if (index == - 1) {
			return false;
		}
		String param = (pathItems.length > 1) ? pathItems[1] : null;
		if (index == 20) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				openSearch(direction, param);
				return true;
			}
			index = 27;
		} else if (index == 18) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				int categoryIndex = PuzzleLibrary.findCategoryIndex(param);
				if (categoryIndex != - 1) {
					// A third segment of exactly "1" reopens the category in best mode, matching
					// the "/1" suffix added by buildPageUrl.
					openPuzzleByIndex(categoryIndex, direction, pathItems.length > 2 &&
						CommonUtils.equalsOrBothEmpty(pathItems[2], "1"));
					return true;
				}
			}
			index = 27;
		} else if (index == 19) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				selectMap(direction, param);
				return true;
			}
			index = 5;
		} else if (index == 24 || index == 29 || index == 30) {
			if (!CommonUtils.isNullOrEmpty(param)) {
				FolderItem folderItem = (FolderItem) UApp.instance.data.folders.get(param);
				if (folderItem != null) {
					if (folderItem.expanded) {
						index = 24;
					} else if (folderItem.colored) {
						index = 30;
					} else {
						index = 29;
					}
					navigateTo(index, folderItem, direction);
					return true;
				}
			}
			index = 23;
		}
		navigateTo(index, null, direction);
		return true;
	}
	
	public final void navigateTo(int folder, FolderItem folderItem, int direction) {
		closeOverlays();

		// find folder item if necessary
		if (folder == 27 || folder <= 22) {
			folderItem = DwlCategory.mainFolder;
		} else if (folder == 28) {
			folderItem = PuzzleData.selectedFolder;
		} else if (folder == 24 || folder == 29 || folder == 30) {
			if (folderItem == null) {
				if (folder != 24) {
					folder = 23;
				} else {
					folderItem = (FolderItem) UApp.instance.data.folders.get("tutorial");
					if (folderItem == null) {
						folder = 23;
					}
				}
			}
		} else {
			folderItem = null;
		}

		expandedIds.clear();
		currentPuzzle = null;

		// These flags compare the target folder with sortMode and currentFilterIndex before both
		// are overwritten further down, so they must stay above those assignments.
		boolean forceTopScroll = (folder != sortMode)
			|| (folder == 14)
			|| (folder == 2)
			|| (folder == 22)
			|| (folder == 20);

		boolean sameAuthorFolder = currentFilterIndex == 20 && folder == 20;

		boolean fromFolder = (currentFilterIndex == 20 || currentFilterIndex == 21) && folder == 8;

		boolean angryCubeToMaps = (currentFilterIndex == 18)
			&& (folder == 4 || folder == 3);

		boolean mapListToExit = (currentFilterIndex == 19)
			&& (folder == 5);

		int scrollPosition = - 1;
		if (fromFolder) {
			if (!CommonUtils.isNullOrEmpty(authorName)) {
				for (int i = 0; i < UApp.instance.data.authors.size(); i++) {
					AuthorEntry author = (AuthorEntry) UApp.instance.data.authors.get(i);
					if (CommonUtils.equalsOrBothEmpty(author.name, authorName)) {
						scrollPosition = i;
						break;
					}
				}
			}
		} else if (angryCubeToMaps) {
			// Folder 4 lists the indexes from 33 up, so the position is shifted to be relative to
			// that folder. For example, index 40 centers item 7.
			scrollPosition = currentPuzzleIndex;
			if (folder == 4) {
				scrollPosition -= 33;
			}
		} else if (mapListToExit && currentEntry != null) {
			for (int i = 0; i < allPuzzles2.size(); i++) {
				if (allPuzzles2.get(i) == currentEntry) {
					scrollPosition = i;
					break;
				}
			}
		}

		// Entering folder 27 from another folder clears the new-item count of the filter being
		// left. The length check keeps larger filter indexes from overrunning the array.
		if (folder == 27) {
			if (sortMode != 27) {
				int[] counts = UApp.instance.data.newItemCounts;
				if (currentFilterIndex < counts.length) {
					counts[currentFilterIndex] = 0;
				}
			}
		} else if (sortMode == 27) {
			isNewState = false;
		}
		if (sortMode == 8 && folder != 8) {
			isNewState2 = false;
		}

		if (folder == 7 || currentFilterIndex == 7) {
			// save last dwl not-approved window show date
			UApp.instance.putLong("LAST_NOTAPPROVED_WARN", System.currentTimeMillis());
		}

		if (folder >= 24 && folder < 29 || folder == 16 || folder == 17 || folder == 6 || folder == 7
			|| folder == 14 || folder == 2 || folder == 4 || folder == 3 || folder == 9 || folder == 8
			|| folder == 20 || folder == 5) {
			if (folderSpecs[folder].path != null) {
				UApp.instance.trackEvent("folder_" + folderSpecs[folder].path);
			}
		}

		if (folder != sortMode && (folder == 7 || folder == 16 || folder == 17
			|| folder == 18 && bestMode || folder == 19)) {
			selectedPosition = -1;
		}

		sortMode = folder;
		// Folder 15 derives the filter index from the pending puzzle's favorite, approval and
		// rating state. Folder 14 keeps the current filter index, and every other folder becomes
		// the filter index.
		if (folder == 15) {
			if (pendingPuzzleName != null) {
				LibraryPuzzle map = DwlCategory.mainFolder.findPuzzle(pendingPuzzleName);
				if (map != null) {
					currentFilterIndex = UApp.instance.data.isFavorite(map) ? 13
						: map.isApproved() ? (map.isLowRated() ? 6 : map.isTopRated() ? 1 : 0) : 7;
				}
			}
		} else if (folder != 14) {
			currentFilterIndex = folder;
		}
		clueSet = folderItem;

		String newUrl = buildPageUrl(null);

		String oldUrl = currentUrl;
		currentUrl = newUrl;
		Stack<HistoryEntry> backStack = navigationStack;
		Util.Point scrollPosition2 = null;
		// Directions 3 and 4 start a fresh history. Direction 5 pushes the old URL with its scroll
		// position unless it already sits on top. Direction 6 pops the top entry to restore its
		// scroll position.
		if (direction == 3 || direction == 4) {
			backStack.clear();
		} else if (direction == 5) {
			if (oldUrl != null && !sameAuthorFolder && (folder != 14 || isHiddenKind())
				&& (backStack.isEmpty() || !CommonUtils.equalsOrBothEmpty((backStack.peek()).url, oldUrl))
			) {
				"push: ".concat(oldUrl);
				HistoryEntry entry = new HistoryEntry();
				entry.scrollPos = new Util.Point();
				entry.url = oldUrl;
				listController.getExactScrollPos(entry.scrollPos);
				backStack.push(entry);
			}
		} else if (direction == 6) {
			if (!backStack.isEmpty()) {
				scrollPosition2 = (backStack.pop()).scrollPos;
			}
		}
		
		// A zero-distance smooth scroll stops any fling still running on the list before its
		// content is replaced.
		listView2.smoothScrollBy(0, 0); 

		// stop any running smooth scroll
		SmoothScrollView scrollView = activeFastScroll;
		// Resets the fast-scroll state and removes its pending fling callback, so an old scroll
		// does not keep driving the new content.
		scrollView.scrollTarget = null;
		scrollView.scrollAnchor = null;
		scrollView.scrollOffset = 0;
		scrollView.startPos = 0;
		scrollView.endPos = 0;
		scrollView.idle = true;
		FlingRunnable fling = scrollView.flingRunnable;
		fling.running = false;
		scrollView.handler.removeCallbacks(fling);
		scrollView.flinging = false;
		scrollView.invalidate();

		resetSelection();

		updateListView();
		updateTitleAndIcon();
		refreshBackground();
		
		updateMenuState();
		
		boolean lampAvailable = active && (isInteractive() || isHiddenState());
		filterIcon.setVisibility(lampAvailable ? View.VISIBLE : View.GONE);
		if (lampAvailable) {
			filterIcon.setOnClickListener(new MapActionClickListener(this, 9));
			if (!UApp.instance.getBoolean("PIN_FILTER_HINT_SHOWN", false)) {
				getContentView().post(new ClickListener(this, 3));
			}
		} else {
			findViewById(R.id.pinFilterHintHolder).setVisibility(View.GONE);
		}
		if (currentFilterIndex == 2) {
			if (!UApp.instance.getBoolean("GREEN_FILTER_HINT_SHOWN", false)) {
				getContentView().post(new ClickListener(this, 4));
			}
		} else {
			findViewById(R.id.greenFilterHintHolder).setVisibility(View.GONE);
		}

		updateProgressAndCount();

		onSyncStateChanged();

		updateBookmarkIcon(true);

		adapter.notifyDataSetChanged();

		// check scroll position
		if (scrollPosition2 != null) {
			listController.setExactScrollPos(scrollPosition2);
			if (listController instanceof CorrectGridView) {
				// The grid applies the position again after a posted layout pass.
				getContentView().post(new DispatchRunnable(14, this, scrollPosition2, false));
			}
		} else if (scrollPosition >= 0) {
			listController.centerToPosition(scrollPosition, 0);
		} else if (forceTopScroll) {
			listController.scrollToTop();
		}

		lastSelected = null;
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (isOfflineSource()) {
			// The first argument is one hour in milliseconds (60 × 60 × 1000 = 3,600,000). The
			// entry is loaded only when the clue set has no cells and either the filter is
			// unchanged or the folder is 27.
			boolean loadEntry = clueSet.cells.size() == 0
				&& (!filterChanged || sortMode == 27);
			requestDownloadList(60 * 60 * 1000, loadEntry);
		}

		// ask once whether puzzle names should be shown
		if (!isListMode() && !isOnlineSource() && !(isOfflineSource() 
			&& isHiddenState())) {
			if ((clueSet == null || !clueSet.expanded) && !showNamesAsked
				&& !UApp.instance.getBoolean("show_names_asked", false)) {
				// Set before the dialog is shown so it asks at most once per activity, on top of
				// the stored preference check.
				showNamesAsked = true;
				RelativeLayout holder = (RelativeLayout) findViewById(R.id.bottomDlgHolder);
				BottomDialog dlg = new BottomDialog(holder, UApp.formatText(
					getString(R.string.show_names), false));
				dlg.addButton(R.string.No,
					new MapActionClickListener(this, 13));
				dlg.addButton(R.string.Yes,
					new MapActionClickListener(this, 14));
				dlg.show();
			}
		}

		if (folder == 6 && !UApp.instance.getBoolean("LOW_RATED_INFO_SHOWN", false)) {
			CustomDialog.showMessage(this, getString(R.string.low_rated_info), false, null, false, false, false, 
				R.drawable.ic_sun, null, false, 0, false, false, false, null);
			// Stored right after showing so the low-rated info appears only once.
			UApp.instance.putBoolean("LOW_RATED_INFO_SHOWN", true);
		}
	}

	public final void updateMenuState() {
		boolean offline = isOfflineSource();
		
		// set filter icon
		setActionIcon(R.id.action_filter, currentFilterIndex == 2 ? 
				R.drawable.ic_filter_biloba : R.drawable.ic_filter);
		// set title with conditional state
		setActionTitle(R.id.action_filter, currentFilterIndex == 2 ? R.string.green_list 
				: R.string.filter);
		
		boolean guild = !isOnlineSource() && currentFilterIndex != 24;
		
		boolean user = isListMode() || (currentFilterIndex == 29 || currentFilterIndex == 30);
		setActionState(R.id.action_stats, user, guild);
		
		setActionState(R.id.action_guild, guild, guild);
		
		boolean sortable = (isListMode()
			|| (offline && isHiddenState() && sortMode != 5))
			|| (currentFilterIndex == 29 || currentFilterIndex == 30);
		setActionState(R.id.action_help, sortable, currentFilterIndex != 24);
		
		setActionState(R.id.action_sort, offline && (!isHiddenState() || sortMode == 5),
			offline && (!isHiddenState() || sortMode == 5));

		setActionState(R.id.action_filter, offline, offline);
		setActionState(R.id.action_refresh, offline, offline);

		setActionState(R.id.action_author_top100, false, offline);
		setActionState(R.id.action_buy_vip, false, !isOnlineSource() && currentFilterIndex != 24 && !UApp.instance.vip);
		
		updatePreviewTypeMenu();
		
		boolean hasLamp = isFlagged(); 
		setActionState(R.id.action_lamp_on, hasLamp, hasLamp);
		if (hasLamp) {
			setActionIcon(R.id.action_lamp_on, hintsShown ?
					R.drawable.ic_lamp_white_on : R.drawable.ic_lamp_white_off);
		}
		updateRecentCommentsAction();
		updateActionVisibility();
	}

	@Override
	public final void onDataChanged(boolean reload) {
		// Sync state is only updated once the activity has started; reload and progress views are
		// handled either way.
		if (started) {
			onSyncStateChanged();
		}
		if (reload) {
			refreshContent();
		}
		ProgressController controller = progressController;
		if (controller != null) {
			controller.updateState();
			controller.updateViews();
		}
	}
	
	public final void openPuzzleByIndex(int index, int direction, boolean showSolution) {
		// Out-of-range indexes are ignored, and so is reopening the category already shown in
		// folder 18.
		if (index >= 0 && index < 83 && (sortMode != 18 || currentPuzzleIndex != index)) {
			currentPuzzleIndex = index;
			bestMode = showSolution;
			navigateTo(18, null, direction);
		}
	}
}
