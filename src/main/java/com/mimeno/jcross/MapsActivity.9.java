package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.views.PagerView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {
	private static final int REQUEST_READ = 30001;

	private static final int LIST_FRIENDS = 21;
	private static final int GROUPS_SMART = 26;
	private static final int GROUPS_FOLDER = 27;

	private View listHolder;
	private PagerView activeScroll;

	private int listMode = LIST_FRIENDS;
	private AnswerReward.Puzzle selectedPuzzle;
	private HashSet<AnswerReward.Puzzle> selectedItems = new HashSet<>();
	private int selectedIndex = -1;
	private String authorFilter;
	private String currentVpath;
	private AnswerReward.PuzzleGroup currentGroup;
	private ArrayList<AnswerReward.Puzzle> favoriteItems = new ArrayList<>();

	private View headerView;
	ImageView imageView;

	private boolean ascending;
	private boolean editMode;
	private boolean animating;
	private AnswerReward.PuzzleEntry selectedMap;

	private CellListAdapter adapter;

	private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();
	public static String lastMessage;
	private void updateFilterHints() {
		boolean showPinned = animating && canShowResults();
		final View imgPinned = findViewById(R.id.imgPinnedFilter);
		imgPinned.setVisibility(showPinned ? View.VISIBLE : View.GONE);
		if (showPinned) {
			imgPinned.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unpinning is saved before switchMode, so the rebuilt list already sees the
					// filter as unpinned.
					animating = false;
					UApp.instance.putBoolean("FILTER_PINNED", animating);
					switchMode(listMode);
				}
			});
			// The hint is posted so positionHint runs after the current layout pass. The stored
			// flag makes it appear until closed once.
			if (!UApp.instance.getBoolean("PIN_FILTER_HINT_SHOWN", false)) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						final View holder = findViewById(R.id.pinFilterHintHolder);
						Board.positionHint(MapsActivity.this, holder, imgPinned, headerView, true, 100);
						holder.setVisibility(View.VISIBLE);
						findViewById(R.id.pinFilterHintClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								holder.setVisibility(View.GONE);
								UApp.instance.putBoolean("PIN_FILTER_HINT_SHOWN", true);
							}
						});
					}
				});
			}
		} else {
			findViewById(R.id.pinFilterHintHolder).setVisibility(View.GONE);
		}
		// The green filter hint belongs to list mode 2 only.
		if (listMode == 2) {
			if (!UApp.instance.getBoolean("GREEN_FILTER_HINT_SHOWN", false)) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						final View holder = findViewById(R.id.greenFilterHintHolder);
						Board.positionHint(MapsActivity.this, holder, imageView, headerView, true, 100);
						holder.setVisibility(View.VISIBLE);
						findViewById(R.id.greenFilterHintClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								holder.setVisibility(View.GONE);
								UApp.instance.putBoolean("GREEN_FILTER_HINT_SHOWN", true);
							}
						});
					}
				});
			}
		} else {
			findViewById(R.id.greenFilterHintHolder).setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_READ) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Passes false so a denial can't start another permission request from this result.
			showFolderPickerInternal(false);
		}
	}

	private void showFolderPickerInternal(boolean askPermission) {
		// Before Android M the permission is granted at install, so only newer versions check at
		// runtime. Without the permission and with askPermission false, it returns without showing
		// anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (askPermission) {
				requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ);
			}
			return;
		}
		final Renderer dialog = new Renderer(this, null);
		dialog.setOkButton(true, getString(R.string.Ok));
		dialog.setCallback(new Renderer.FolderCallback() {
			@Override
			public void onPicked(File folder) {
				if (folder != null && folder.exists() && folder.isDirectory()) {
					importPuzzleFiles(folder);
				}
			}
			@Override
			public String describe(File current) {
				File[] files = current == null ? null : listPuzzleFiles(current);
				int count = files == null ? 0 : files.length;
				// OK stays disabled while the current folder has no importable files, including a
				// null folder.
				dialog.setOkEnabled(count > 0);
				return getString(R.string.found) + ": " + count + "\n" + getString(R.string.choose_folder_hint);
			}
		});
		dialog.show();
	}

	/**
	 * Files whose name already exists in the user directory are left out, so the picker count and
	 * the import cover only new files. A null user directory excludes nothing.
	 */
	private File[] listPuzzleFiles(File dir) {
		final File userDir = AnswerReward.getPuzzleDir(false);
		return dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".ujc")
						&& (userDir == null || !new File(userDir, pathname.getName()).exists());
			}
		});
	}

	/**
	 * Existing targets are skipped, not overwritten. If several copies fail, only the last error
	 * is shown, after the loop.
	 */
	private void importPuzzleFiles(File dir) {
		File userDir = AnswerReward.getPuzzleDir(true);
		if (userDir == null) {
			UDialog.createMessageDialog(this, "Can't write to user directory");
			return;
		}
		File[] files = listPuzzleFiles(dir);
		if (files == null || files.length == 0) {
			return;
		}
		int imported = 0;
		String error = null;
		for (File srcFile : files) {
			String name = srcFile.getName();
			File destFile = new File(userDir, name);
			if (destFile.exists()) {
				Logger.log("file exists: " + name);
				continue;
			}
			try {
				Util.copy(new FileInputStream(srcFile), new FileOutputStream(destFile));
				imported++;
			} catch (IOException e) {
				error = "Failed to copy file: " + name;
				Logger.log(error);
				e.printStackTrace();
			}
		}
		if (!Util.isEmpty(error)) {
			UDialog.createMessageDialog(this, error);
		}
		// The list is refreshed only when something was copied and the puzzle store reports items.
		if (imported > 0 && UApp.instance.puzzles.countItems(false) > 0) {
			editMode = false;
			onModeChanged();
			adapter.notifyDataSetChanged();
			// Posted rather than called directly, so the scroll runs after the data-set change
			// queued above.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					activeScroll.scrollToTop();
				}
			});
		}
	}

	/**
	 * Returns null when listMode is outside folderSpecs, and the bare name when that name is
	 * empty, so callers must allow both.
	 */
	private String buildMapPath(AnswerReward.Puzzle selected) {
		if (listMode < 0 || listMode >= folderSpecs.length) {
			return null;
		}
		String path = folderSpecs[listMode].name;
		if (Util.isEmpty(path)) {
			return path;
		}
		if (listMode == 18) {
			return path + "/" + (selected == null ? authorFilter : selected.getTitle());
		}
		if (listMode == 17) {
			// The category key and the trailing "/1" are read back by gotoPath, so the order must
			// match there.
			if(selectedIndex >= 0 && selectedIndex < AnswerReward.categories.length)
				path += "/" + AnswerReward.categories[selectedIndex].key;
			if(ascending)
				path += "/1";
			return path;
		}
		if (listMode == GROUPS_SMART || listMode == GROUPS_FOLDER) {
			AnswerReward.PuzzleGroup group = selected == null ? currentGroup : selected.getGroup();
			if (group != null) {
				path += "/" + group.id;
			}
		}
		return path;
	}

	/**
	 * Parses the form buildMapPath writes: the folderSpecs name, then an optional parameter and
	 * for mode 17 an optional "1". For example "name/key/1" selects that category with
	 * updateResults true. Returns false only when the first segment matches no folderSpecs name.
	 */
	private boolean gotoPath(String vpath) {
		if (Util.isEmpty(vpath)) {
			return false;
		}
		Logger.log("goto: " + vpath);
		String[] segments = vpath.split("/");
		if (segments == null || segments.length == 0 || Util.isEmpty(segments[0])) {
			return false;
		}

		int mode = -1;
		for (int i = 0; i < folderSpecs.length; i++) {
			if (Util.strEquals(folderSpecs[i].name, segments[0])) {
				mode = i;
				break;
			}
		}
		if (mode == -1) {
			return false;
		}

		if (segments.length > 1 && !Util.isEmpty(segments[1])) {
			String param = segments[1];
			if (mode == 18) {
				if (Util.isEmpty(param)) {
					mode = 24;
				} else {
					setSearchQuery(param);
					return true;
				}
			} else if (mode == 17) {
				for (int i = 0; i < AnswerReward.categories.length; i++) {
					if (Util.strEquals(AnswerReward.categories[i].key, param)) {
						boolean updateResults = segments.length > 2 && Util.strEquals(segments[2], "1");
						setCategory(i, updateResults);
						return true;
					}
				}
				// An unknown category key falls back to mode 24 instead of opening mode 17 with no
				// category.
				mode = 24;
			} else if (mode == GROUPS_SMART || mode == GROUPS_FOLDER) {
				if (!Util.isEmpty(param)) {
					AnswerReward.PuzzleGroup group = UApp.instance.puzzles.findGroup(param);
					if (group != null) {
						openGroup(group);
						return true;
					}
				}
				// A group id that no longer resolves falls back to the friends list.
				mode = LIST_FRIENDS;
			}
		}
		switchMode(mode);
		return true;
	}

	private void startGame(AnswerReward.Puzzle map, boolean isOffline, boolean auto) {
		if (isOffline) {
			currentVpath = UApp.instance.getString("CONTINUE_PUZZLE_PATH", (String) null);
		} else {
			currentVpath = null;
		}
		busyFlag = true;
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("com.mimeno.jcross.cur_map", map.getMapId());
		if (auto) {
			// A saved continue path is used only for offline starts; otherwise, or when it is
			// empty, the path is rebuilt from the current list state.
			String path = isOffline ? currentVpath : null;
			if (Util.isEmpty(path)) {
				path = buildMapPath(map);
			}
			i.putExtra("com.mimeno.jcross.cur_map_path", path);
		}
		selectedPuzzle = map;
		filterActive = true;
		startActivity(i);
	}

	private void openMap(final AnswerReward.Puzzle puzzle, final boolean isOffline) {
		// Only an online, remote, not downloaded puzzle that needs approval and isn't allowed by
		// the store gets the menu. That branch casts to PuzzleEntry, so such puzzles must be
		// entries.
		if (!isOffline && puzzle.isRemote() && !puzzle.isDownloaded() && puzzle.needsApproval() && !UApp.instance.puzzles.canOpen((AnswerReward.PuzzleEntry) puzzle)) {
			AnswerReward.PuzzleEntry entry = (AnswerReward.PuzzleEntry) puzzle;
			showNotApprovedMenu(entry);
			return;
		}
		UApp.instance.runAsync(new Runnable() {
			@Override
			public void run() {
				startGame(puzzle, isOffline, true);
			}
		});
	}

	/**
	 * Created on first use, so callers never get null.
	 */
	private RequestHelper.ListController getListController() {
		if (listController == null) {
			listController = new RequestHelper.ListController();
		}
		return listController;
	}

	// True when some char is at or above 'A', i.e. the text is not only digits and punctuation.
	private boolean hasLetters(String text) {
		if (Util.isEmpty(text)) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) >= 'A') {
				return true;
			}
		}
		return false;
	}

	static class ItemViewHolder {
		View container;
		TextView nameText;
		TextView authorText;
		TextView sizeText, sizeText2;

		TextView subtitleText;
		TextView infoText;
		ImageView thumbImage;
		ImageView previewImage;
		ImageView arrowIcon;

		ImageView statusIcon, statusIcon2;
		ImageView lockIcon;
		View badgeView, badgeView2;

		View topBar, bottomBar;
		View leftPanel;
		PixelImageView thumbnail;
		LinearLayout infoLayout;
		View badgeRow;
		View rightPanel;
		PixelImageView preview;
		View menuButton;
		View actionRow;
		View ratingDivider;
		LinearLayout ratingLayout;
		RatingBar ratingBar;
		RatingBar difficultyBar;
		RatingBar qualityBar;
		View header;
		ProgrBar progressBar;
		View footer;
		int position;
		boolean selected;
		View divider;
		View rowDivider;
		int colorIndex;

		View actionHolder;

		volatile boolean busy;
		volatile AnswerReward.Puzzle boundItem;

		boolean expanded;
	}

	public static abstract class ResultCallback {
		public abstract void onResult(Object sender, boolean success, ArrayList<Integer> operationData);
	}

	private static class NamedValue {
		String label;
		double weight;

		NamedValue(String label) {
			this.label = label;
		}
	}
	/**
	 * Sorts by weight in descending order; equal weights compare as 0, so ties keep the sort's
	 * existing order.
	 */
	private static class CountComparator implements Comparator {
		public int compare(Object a, Object b) {
			return compareScores((NamedValue) a, (NamedValue) b);
		}

		public int compareScores(NamedValue a, NamedValue b) {
			if (a.weight == b.weight) {
				return 0;
			}
			if (a.weight < b.weight) {
				return 1;
			}
			return -1;
		}
	}
	private static class MapEntry {
		int id;
		String title;
		String author;
		int flags;
		int categoryIndex;
	}

	/**
	 * Only acts when the edit replaces the whole field, since dest minus the replaced range must
	 * be empty. Inserts of fewer than 3 chars, such as single keystrokes, pass unchanged, so
	 * typing a lowercase first letter by hand is kept.
	 */
	private static class CapitalizeFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (dest.length() - (dend - dstart) != 0) {
				return null;
			}
			if (end - start < 3) {
				return null;
			}
			char first = source.charAt(start);
			if (Character.isUpperCase(first)) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(Character.toUpperCase(first));
			for (int i = start + 1; i < end; i++) {
				sb.append(source.charAt(i));
			}
			// Spans are copied onto the rebuilt text so styling from a paste survives; the result
			// has the same length as the source range.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(sb);
				TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
				return sp;
			}
			return sb;
		}
	}

	private static class NameComparator extends BaseItemComparator {
		@Override
		public int compare(Object a, Object b) {
			return compareItems((AnswerReward.Puzzle) a, (AnswerReward.Puzzle) b);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
			String na = a.getTitle(), nb = b.getTitle();
			boolean ea = TextUtils.isEmpty(na), eb = TextUtils.isEmpty(nb);
			if (ea || eb) {
				return direction * (ea && eb ? 0 : ea ? 1 : -1);
			}
			int diff = na.compareToIgnoreCase(nb);
			if (diff == 0) {
				return compareWithDirection(a, b, direction);
			}
			return direction * diff;
		}
	}

	private static class RatingComparator2 extends BaseItemComparator {
		@Override
		public int compare(Object a, Object b) {
			return compareItems((AnswerReward.Puzzle) a, (AnswerReward.Puzzle) b);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
			float c1 = a.getRating(), c2 = b.getRating();
			if (c1 == c2) {
				return compareWithDirection(a, b, direction);
			}
			return c1 < c2 ? direction : -direction;
		}
	}

	private static class DefaultComparator2 extends BaseItemComparator {
		@Override
		public int compare(Object a, Object b) {
			return compareItems((AnswerReward.Puzzle) a, (AnswerReward.Puzzle) b);
		}

		@Override
		public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
			return compareCompletion(a, b);
		}
	}

	private static class MatchParams {
		float weight;
		int count, count2;

		MatchParams(float weight, int count, int count2) {
			this.weight = weight;
			this.count = count;
			this.count2 = count2;
		}
	}

	private void setupSearchButtons(final Dialog dl, View item, final String text, int req, int del) {
		TextView title;
		title = (TextView) item.findViewById(req);
		title.setText(UApp.styleText("\""+text+"\"", true));
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dl.dismiss();
				CommentsDialog.show(MapsActivity.this, text, false);
			}
		});

		item.findViewById(del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dl.dismiss();
				try {
					String code;
					// If encoding fails, the raw text goes into the query unchanged.
					try {
						code = URLEncoder.encode(text, "UTF-8");
					} catch (Exception e) {
						code = text;
					}
					Uri uri = Uri.parse("https://www.google.com/search?q="+code);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (ActivityNotFoundException ex) {
					try {
						Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
						intent.putExtra(SearchManager.QUERY, text);
						startActivity(intent);
					} catch (ActivityNotFoundException ex2) {
					}
				}
			}
		});
	}

	interface DataCallback {
		void onData(byte[] data);
	}

}
