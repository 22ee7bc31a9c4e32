package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.AnswerReward.Puzzle;
import com.mimeno.jcross.AnswerReward.PuzzleEntry;
import com.mimeno.jcross.AnswerReward.PuzzleGroup;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {
	private static boolean dataChanged;
	public static String sharedText;
	private boolean editMode;
	private boolean editMode2;
	private boolean editEnabled;
	private boolean paused;
	private boolean multiSelect;
	private String filterText;
	private View headerView;
	private View loadingView;
	private View emptyView;
	private String authorFilter;
	private boolean hasParent;
	ImageView iconView;
	private PuzzleGroup currentGroup;
	private ItemAdapter adapter;
	private boolean dirty;
	private boolean showNames;
	private float textScale;
	private boolean busyFlag;
	private PuzzleEntry selectedEntry;
	private ArrayList<PuzzleEntry> pendingEntries = new ArrayList<PuzzleEntry>();
	private int currentMode = 21;
	private int listMode = 21;
	private int selectedIndex = -1;
	private ArrayList<Puzzle> filteredItems = new ArrayList<Puzzle>();

	private static class MapEntry {
		String title, author;
		int categoryIndex;
		int flags;
		int id;
	}

	private static class IndexComparator extends BaseComparator {
		int fieldIndex;

		IndexComparator(int fieldIndex) {
			this.fieldIndex = fieldIndex;
		}

		@Override
		public int compareItems(Puzzle entry1, Puzzle entry2) {
			// Positive direction orders by ascending field value, and negative direction reverses
			// it.
			return (entry1.getValue(fieldIndex) - entry2.getValue(fieldIndex)) * direction;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((Puzzle) lhs, (Puzzle) rhs);
		}
	}

	private static class NameComparator extends BaseComparator {

		private NameComparator() {
			super();
		}

		@Override
		public int compareItems(Puzzle entry1, Puzzle entry2) {
			String lhsName = entry1.getAuthor();
			String rhsName = entry2.getAuthor();
			final boolean lhsEmpty = TextUtils.isEmpty(lhsName);
			final boolean rhsEmpty = TextUtils.isEmpty(rhsName);
			if (!lhsEmpty && !rhsEmpty) {
				int ret = lhsName.compareToIgnoreCase(rhsName);
				if (ret == 0) {
					// Same author, case ignored: ties are broken by completion.
					return compareCompletion(entry1, entry2, direction);
				} else {
					return ret * direction;
				}
			} else {
				// Entries without an author go after named ones when direction is positive and
				// before them when it is negative; two unnamed entries compare equal.
				return (lhsEmpty && rhsEmpty ? 0 : lhsEmpty ? 1 : -1) * direction;
			}
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((Puzzle) lhs, (Puzzle) rhs);
		}
	}

	private static class RatingComparator extends BaseComparator {

		private RatingComparator() {
			super();
		}

		@Override
		public int compareItems(Puzzle entry1, Puzzle entry2) {
			float lhsRate = entry1.getRating();
			float rhsRate = entry2.getRating();
			if (lhsRate == rhsRate) {
				return compareCompletion(entry1, entry2, direction);
			}
			// A lower rating yields +direction, so with positive direction higher ratings come
			// first.
			return (lhsRate < rhsRate) ? direction : -direction;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((Puzzle) lhs, (Puzzle) rhs);
		}
	}

	static class ItemViewHolder {
		ImageView badgeIcon;
		ImageView badgeIcon2;
		TextView sizeText2;
		View previewBottomBar;
		View lockIcon;
		View sizeRow;
		View badgeLayout;
		View badgeLayout2;
		volatile Puzzle boundItem;
		volatile boolean busy;
		int position;
		boolean selected;
		boolean expanded;
		TextView infoText;
		View contentBox;
		int colorIndex;
		TextView nameText;
		View expandButton;
		PixelImageView thumbImage;
		PixelImageView previewImagePanel;
		ImageView arrowIcon;
		View menuButton;
		View rowDivider;
		TextView subtitleText;
		ProgrBar progressBar;
		View expandedHeader;
		View expandedImageBar;
		LinearLayout ratingLayout;
		ImageView previewImage;
		ImageView statusIcon;
		View expandedContact;
		View expandedStatsBar;
		LinearLayout infoLayout;
		View expandedRwPanel;
		View expandedBottomBar;
		RatingBar qualityBar;
		RatingBar difficultyBar;
		RatingBar ratingBar;
		TextView authorText;
		TextView sizeText;
		View previewTopBar;
		ImageView statusIcon2;
	}

	private static class NamedValue {
		String label;
		double weight;

		NamedValue(String label) {
			this.label = label;
		}
	}

	private void showItemMenu(View menuButton) {
		// No menu is opened while a busy operation is running.
		if (busyFlag) {
			return;
		}
		final Object tag_ = menuButton.getTag();
		if (tag_ == null)
			return;
		final Dialog dialog;
		final String tag;
		// the item is a folder given by its name, not a map entry
		final boolean tagItem;
		// folder items of mode 7 can be moved to the top or bottom
		final boolean movable;
		final PuzzleEntry entry;
		// A String tag is treated as a folder only in folder mode 7 or 12; any other tag that is
		// not a PuzzleEntry opens no menu.
		if (isFolderMode() && (currentMode == 7 || currentMode == 12) && tag_ instanceof String) {
			tag = (String) tag_;
			movable = currentMode == 7;
			entry = null;
			tagItem = true;
		} else if (tag_ instanceof PuzzleEntry) {
			entry = (PuzzleEntry) tag_;
			tag = entry.getAuthor();
			tagItem = false;
			movable = false;
		} else {
			return;
		}
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.menu_server_map, null);

		prepareMenuView(layout);

		dialog = new Dialog(this);
		UDialog.configureDialog(dialog, true);
		dialog.setContentView(layout);

		// Both author flags are read before the branches because the author row below is shown for
		// folders and entries alike.
		final boolean tagSubs = UApp.instance.selectedMap.isFavoriteAuthor(tag);
		final boolean tagTrash = UApp.instance.selectedMap.isTrashedAuthor(tag);
		if (!tagItem) {
			// A trashed author's entries offer no favourite, deferred or trash buttons.
			if (tagTrash) {
				layout.findViewById(R.id.favLineHolder).setVisibility(View.GONE);
			} else {
				if (UApp.instance.selectedMap.favorites.contains(entry)) {
					layout.findViewById(R.id.addFavorites).setVisibility(View.GONE);
					View v = layout.findViewById(R.id.removeFavorites);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.favorites.remove(entry, true, true);

							// In list mode 8 the whole list is rebuilt; otherwise only visible
							// rows are redrawn.
							if (listMode == 8)
								refreshList();
							else
								adapter.notifyDataSetChanged();
						}
					});
				} else {
					layout.findViewById(R.id.addFavorites).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.addFavorite(entry, MapsActivity.this);

							if (listMode == 12)
								refreshList();
							else
								adapter.notifyDataSetChanged();
						}
					});
				}


				final boolean deferred = UApp.instance.selectedMap.deferred.contains(entry);
				ImageView btnDeferred = (ImageView) layout.findViewById(R.id.btnDeferred);
				// A solved entry can no longer be deferred, but an already deferred one keeps the
				// button so it can be undeferred.
				if (entry.isSolved() && !deferred) {
					btnDeferred.setVisibility(View.GONE);
					layout.findViewById(R.id.btnDeferredSep).setVisibility(View.GONE);
				} else {
					if (deferred) {
						btnDeferred.setImageResource(R.drawable.ic_clock_btn);
					}
					btnDeferred.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if (deferred) {
								UApp.instance.selectedMap.deferred.remove(entry, true, true);
								refreshList();
							} else {
								UApp.instance.selectedMap.addDeferred(entry, MapsActivity.this);
								refreshList();
							}
						}
					});
				}
				final boolean trash = UApp.instance.selectedMap.trash.contains(entry);
				ImageView btnTrash = (ImageView) layout.findViewById(R.id.btnTrash);
				if (trash) {
					btnTrash.setImageResource(R.drawable.ic_trash_btn);
				}
				btnTrash.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (trash) {
							UApp.instance.selectedMap.trash.remove(entry, true, true);
							refreshList();
						} else {
							UApp.instance.selectedMap.addTrash(entry, MapsActivity.this);
							refreshList();
						}
					}
				});
			}
			layout.findViewById(R.id.comments).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CommentsDialog.show(MapsActivity.this, entry, false, true, null, null, listMode, cacheListener, null);
				}
			});

			String head = getResources().getString(R.string.copy_link);
			String tagg = buildMapTag(entry, true);
			SpannableStringBuilder text = new SpannableStringBuilder(head + "\n");
			int start = text.length();
			text.append(tagg);
			text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView copyLink = (TextView) layout.findViewById(R.id.copyLink);
			copyLink.setText(text);

			copyLink.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					String tag = buildMapTag(entry, false);
					// ClipData exists only from API 11, so older devices use the text-only
					// clipboard. The tag serves as both clip label and content.
					if (Build.VERSION.SDK_INT < 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(tag);
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(tag, tag);
						clipboard.setPrimaryClip(clip);
					}
				}
			});
			boolean answerable = matchesFilter(entry, isFolderMode(), isEditFolderMode(), editMode, editMode2, filterText, listMode, editEnabled);
			boolean downloaded = entry.isDownloaded();
			boolean premium = UApp.instance.isPremium();
			// The answer is offered only for a downloaded entry outside the filter, and, for
			// non-premium users, only when it is not VIP-only or is marked free.
			boolean canShow = downloaded && !answerable
					&& (premium || !entry.isAnswerVip() || entry.isAnswerFree());
			TextView showAnswer = (TextView) layout.findViewById(R.id.showAnswer);
			if (canShow) {
				showAnswer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						showMapAnswer(MapsActivity.this, entry, false, listMode,
								false, null, null, false
						);
					}
				});
			} else {
				// Downloaded entries whose answer is locked keep a disabled row, labelled VIP for
				// non-premium users; otherwise the row is hidden.
				if (downloaded && !answerable) {
					disableView(this, showAnswer);
					if (!premium)
						showAnswer.setText(getString(R.string.show_answer) + " (" + getString(R.string.version_VIP) + ")");
				} else {
					layout.findViewById(R.id.showAnswerHolder).setVisibility(View.GONE);
				}
			}

			final boolean translatable = showNames || answerable;
			boolean displayed = false;
			if (translatable) {
				String name1 = entry.getTitle();
				boolean l1 = hasUpperCase(name1);
				String name2 = entry.getTitle2();
				boolean l2 = hasUpperCase(name2);
				// fall back to the second name when the first one can't be used
				if (!l1) {
					name1 = name2;
					l1 = l2;
					l2 = false;
				}
				// With no usable name at all, the translate block stays hidden.
				displayed = l1;
				if (l1) {
					setupSearchButtons(dialog, layout, name1, R.id.translate, R.id.btnWebSearch);
					if (l2) {
						setupSearchButtons(dialog, layout, name2, R.id.translate2, R.id.btnWebSearch2);
					}
					layout.findViewById(R.id.translateHolder2).setVisibility(l2 ? View.VISIBLE : View.GONE);
				}
			}
			layout.findViewById(R.id.translateHolder).setVisibility(translatable && displayed ? View.VISIBLE : View.GONE);

			//--tags
			int symmetryIndex = -1;
			// Only the first auto tag among indexes 0 to 27 is shown.
			for (int i = 0; i < 28; ++i) {
				if (entry.hasAutoTag(i)) {
					symmetryIndex = i;
					break;
				}
			}

			int hintValue1 = entry.getTag1();
			int hintValue2 = entry.getTag2();
			// A tag value of zero or less means the slot is empty.
			int hintIndex1 = hintValue1 > 0 ? AnswerReward.findTagIndex(hintValue1) : -1;
			int hintIndex2 = hintValue2 > 0 ? AnswerReward.findTagIndex(hintValue2) : -1;

			if (symmetryIndex >= 0 || hintIndex1 >= 0 || hintIndex2 >= 0) {
				layout.findViewById(R.id.tagsMenuItem).setVisibility(View.VISIBLE);

				if (symmetryIndex >= 0) {
					TextView viewSymmetry1 = (TextView) layout.findViewById(R.id.tagAuto);
					bindHintView(viewSymmetry1, symmetryIndex, 0, entry, dialog, true);
					if (hintIndex1 < 0) {
						// INVISIBLE rather than GONE keeps the row's space when the first hint is
						// absent.
						layout.findViewById(R.id.tagAutoSymmetry).setVisibility(View.INVISIBLE);
					}
				}
				if (hintIndex1 >= 0) {
					TextView viewHint1 = (TextView) layout.findViewById(R.id.tag1);
					bindHintView(viewHint1, hintIndex1, hintValue1, entry, dialog, translatable);
				}
				if (hintIndex2 >= 0) {
					TextView viewHint2 = (TextView) layout.findViewById(R.id.tag2);
					bindHintView(viewHint2, hintIndex2, hintValue2, entry, dialog, translatable);
				}
			}
			//--
			if (editEnabled) {
				layout.findViewById(R.id.admTags).setVisibility(View.VISIBLE);
				final View viewAddTag = layout.findViewById(R.id.admAddTag);
				// Adding is possible only while at least one of the two tag slots is empty;
				// replacing needs at least one filled slot.
				if (hintIndex1 >= 0 && hintIndex2 >= 0) {
					viewAddTag.setVisibility(View.GONE);
				} else {
					viewAddTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							runMenuAction("Add tags", MapsActivity.this, entry, view,
									0, false, null, multiSelect, MapsActivity.this, null, 0);
						}
					});
				}

				final View viewReplaceTag = layout.findViewById(R.id.admReplaceTag);
				if (hintIndex1 >= 0 || hintIndex2 >= 0) {
					viewReplaceTag.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							runMenuAction("Replace tags", MapsActivity.this, entry, view,
									0, false, null, multiSelect, MapsActivity.this, null, 0);
						}
					});

				} else {
					viewReplaceTag.setVisibility(View.GONE);
				}

				final View viewMoveTo = layout.findViewById(R.id.admMoveTo);
				// The category check runs only in list mode 17, where selectedIndex must index
				// AnswerReward.categories; ids of zero or less get no move option.
				if (listMode == 17 && AnswerReward.categories[selectedIndex].id > 0) {
					viewMoveTo.setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									dialog.dismiss();

									runMenuAction("Move to category", MapsActivity.this, entry, view,
											0, false, null, multiSelect, MapsActivity.this, null, 0);
								}
							}
					);
				} else {
					viewMoveTo.setVisibility(View.GONE);
				}
			}
			//--
			boolean notDownloaded = !entry.isDownloaded();
			// The position in filteredItems is where a batch download starts.
			int index = notDownloaded ? filteredItems.indexOf(entry) : -1;
			if (index != -1 && notDownloaded) {
				layout.findViewById(R.id.downloadHolder).setVisibility(View.VISIBLE);
				final TextView downloadBatch = ((TextView) layout.findViewById(R.id.downloadBatch));
				String msg = getString(R.string.download_batch);
				// A null Locale formats the count without localization.
				downloadBatch.setText(String.format((Locale) null, msg, 20));

				// The index is captured when the menu opens; the loop still bounds it by the
				// current list size.
				final int startIndex = index;
				downloadBatch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						boolean queued = false;
						// queue up to 20 items starting from this one
						for (int i = 0, n = startIndex;
						     i < 20 && n < filteredItems.size(); ++i, ++n) {
							Puzzle item = filteredItems.get(n);
							// Entries that are not server maps or are already downloaded are
							// skipped but still count toward the 20, e.g. starting at 5 in a list
							// of 12 examines items 5 to 11.
							if (item.isServerMap() && !item.isDownloaded()) {
								queued |= queueEntry((PuzzleEntry) item);
							}
						}
						// Downloads are sent and rows redrawn only when at least one entry was
						// queued.
						if (queued) {
							sendQueuedDownloads();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		} else {
			layout.findViewById(R.id.mapItemsHolder).setVisibility(View.GONE);

			// The emptiness check guards get(0) and the last-element lookup.
			if (movable && !UApp.instance.selectedMap.sortedMaps.isEmpty()) {
				// Move to top is hidden when the folder is already first, move to bottom when it
				// is already last.
				if (!Util.strEquals(UApp.instance.selectedMap.sortedMaps.get(0).name, tag)) {
					layout.findViewById(R.id.moveToTopHolder).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.moveToTop).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// 0 moves the folder to the top and -1 to the bottom.
							UApp.instance.selectedMap.moveTag(tag, 0);
							adapter.notifyDataSetChanged();
						}
					});
				}
				if (!Util.strEquals(UApp.instance.selectedMap.sortedMaps.get(UApp.instance.selectedMap.sortedMaps.size() - 1).name, tag)) {
					layout.findViewById(R.id.moveToBottomHolder).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.moveToBottom).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							UApp.instance.selectedMap.moveTag(tag, -1);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}

		TextView author = (TextView) layout.findViewById(R.id.author);
		author.setText(getString(R.string.Author) + ":\n" + tag);
		author.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BoardSize.showAuthor(MapsActivity.this, false, tag, MapsActivity.this, storeListener, cacheListener, null, null);
			}
		});
		// AtomicBoolean lets the click handlers flip the flags that the final captured variables
		// cannot.
		final AtomicBoolean subs = new AtomicBoolean(tagSubs);
		final AtomicBoolean trash = new AtomicBoolean(tagTrash);
		final ImageView iconSubs = (ImageView) layout.findViewById(R.id.btnFavAuthor);
		final ImageView iconTrash = (ImageView) layout.findViewById(R.id.btnTrashAuthor);
		iconSubs.setImageResource(subs.get() ? R.drawable.ic_sakura_on : R.drawable.ic_sakura_off);
		iconTrash.setImageResource(trash.get() ? R.drawable.ic_trash_btn : R.drawable.ic_trash_off);

		iconSubs.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						subs.set(!subs.get());
						// Favourite and trash are exclusive: turning one on clears the other.
						if (subs.get()) trash.set(false);
						storeListener.onAuthorChanged(subs, subs.get(), trash.get());
					}
				}
		);
		// The signed-in account cannot trash itself, unless it is already trashed and needs a way
		// to undo it.
		if (Util.strEquals(tag, RequestHelper.getAccountName()) && !trash.get()) {
			iconTrash.setVisibility(View.GONE);
			layout.findViewById(R.id.btnTrashAuthorSep).setVisibility(View.GONE);
		} else {
			iconTrash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					trash.set(!trash.get());
					if (trash.get()) subs.set(false);
					storeListener.onAuthorChanged(subs, subs.get(), trash.get());
				}
			});
		}
		//search of specific user
		final View filter = layout.findViewById(R.id.btnFilterAuthor);
		// Filtering by an author is hidden when mode 18 already filters by that author.
		if (currentMode == 18 && Util.strEquals(tag, authorFilter)) {
			filter.setVisibility(View.GONE);
			layout.findViewById(R.id.btnFilterAuthorSep).setVisibility(View.GONE);
		} else {
			filter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					setSearchQuery(tag);
				}
			});
		}

		dialog.show();
	}

	interface DataCallback {
		void onData(byte[] data);
	}

	public static abstract class ResultCallback {
		public abstract void onResult(Object result, boolean success, ArrayList<Integer> params);
	}

	private static class FlaggedCallback extends ApiClient.BaseCallback {
		boolean batched;

		FlaggedCallback(boolean batched) {
			this.batched = batched;
		}
	}

	private static class MatchParams {
		MatchParams(float weight, int count, int count2) {
			this.count = count;
			this.weight = weight;
			this.count2 = count2;
		}

		float weight;
		int count;
		int count2;
	}

	// Capitalizes the first letter of text typed into an empty field.
	private static class CapitalizeFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence text, int start, int end, Spanned dest,
		                           int dstart, int dend) {
			// only when nothing else remains in the field
			if (dest.length() - (dend - dstart) != 0) {
				return null;
			}
			// Single keystrokes never reach the capitalizing step, so only pasted or suggested
			// text of three or more characters is changed, e.g. "abc" into an empty field becomes
			// "Abc".
			if ((end - start) < 3)
				return null;// leave input shorter than 3 characters unchanged
			char first = text.charAt(start);
			if (Character.isUpperCase(first))
				return null;

			StringBuilder sb = new StringBuilder();
			sb.append(Character.toUpperCase(first));
			for (int i = start + 1; i < end; i++) {
				sb.append(text.charAt(i));
			}
			// Spans of the source are carried over so styled input keeps its styling after the
			// first letter is replaced.
			if (text instanceof Spanned) {
				SpannableString spannable = new SpannableString(sb);
				TextUtils.copySpansFrom((Spanned) text, start, sb.length(), null, spannable, 0);
				return spannable;
			} else {
				return sb;
			}
		}
	}
}
