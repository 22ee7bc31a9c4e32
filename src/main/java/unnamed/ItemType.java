/*
 * Expedition quest whose stages live in items2 and are rendered as a numbered, colored list.
 * appendItems walks an index range and writes each stage's content plus a "(progress/goal)" line:
 * stages before the current one show as finished, later ones as zero, and the current one shows
 * its progress in tenths. itemAt and getStage clamp out-of-range indexes to the ends, and
 * describeStage renders a single stage through appendItems. start and resetBits also reset cursor.
 */
package unnamed;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.mimeno.jcross.R;
import com.mimeno.util.Spanut;

public final class ItemType extends Quest {
	public final int stage, count2;
	public PairTable[] items2;
	public TextSpan[] labels;
	public WeightedTable[] buffers = new WeightedTable[0];
	public boolean needsRefresh;
	public boolean complete;
	public int selected;
	public int groupId;
	public int flags;
	public int cursor;
	public final byte[] scratch = new byte[4];

	public ItemType(final int parentHandle, final int stage, final int count2) {
		super(parentHandle, 0x04, R.string.expedition, 0, null);
		this.stage = stage;
		this.count2 = count2;
	}

	@Override
	public final void start(final int index, final java.util.Random random) {
		super.start(index, null);
		cursor = 0;
	}

	@Override
	public final Quest setFilters(final boolean flags, final LevelSet[] tasks) {
		throw null;
	}

	public final void markNeedsRefresh() {
		needsRefresh = true;
	}

	public final void appendItems(final Context context, final SpannableStringBuilder out, final int selectedIndex, final int selectionAge, final int firstShownIndex, final int lastShownIndex) {
		if (items2 == null) {
			return;
		}
		// Text sizes follow scaledDensity, so they track the user's font scale; at 2.0, large is
		// 44 px and small 40 px.
		final float density = context.getResources().getDisplayMetrics().scaledDensity;
		final int largeTextSize = (int) (22f * density);
		final int smallTextSize = (int) (20f * density);
		final int min;
		final int max;
		// Either index at -1 means every stage is shown; otherwise both ends go through clampInt
		// with bounds 0 and length - 1.
		if (selectedIndex == -1 || selectionAge == -1) {
			min = 0;
			max = items2.length - 1;
		} else {
			min = CommonUtils.clampInt(selectedIndex, 0, items2.length - 1);
			max = CommonUtils.clampInt(selectionAge, 0, items2.length - 1);
		}

		// Rows after the first are separated by a newline, and each row's spans run from its
		// startIdx to the end of what it appended.
		for (int i = min; i <= max; ++i) {
			if (i > min) {
				out.append("\n");
			}

			final boolean isCurrentLevel = i == firstShownIndex;
			String elapsedTime;
			int current, color = context.getResources().getColor(isCurrentLevel ? R.color.guild_static_text : R.color.gray_text);
			int startIdx = out.length();
			PairTable pair = items2[i];
			// Rows before firstShownIndex get -1 and print goal/goal, rows after it print 0, and
			// the row at it takes lastShownIndex as progress.
			if (i < firstShownIndex) {
				current = -1;
			} else if (i > firstShownIndex) {
				current = 0;
			} else {
				current = lastShownIndex;
			}

			int successCount = pair.goal;
			if (pair.content instanceof AnimationSegment) {
				((AnimationSegment) pair.content).appendTo(context, out, smallTextSize);
			}
			if (current == -1) {
				elapsedTime = String.valueOf(successCount);
			} else {
				// Shown in tenths, from a value scaled by 1000.
				current = current * 10 / 1000;
				// E.g. 2599 becomes 25 and prints "2.5"; 3000 becomes 30 and prints "3", since a
				// zero tenth is dropped.
				elapsedTime = String.valueOf(current / 10);
				current %= 10;
				if (current != 0) {
					elapsedTime = elapsedTime + "." + current;
				}
			}

			out.append("\n(" + elapsedTime + "/" + successCount + ")");
			// The list number is i + 1, so numbering follows the array index even when the range
			// starts partway in.
			Spanut.OrderListSpan orderListSpan = new Spanut.OrderListSpan(i + 1, color, largeTextSize);
			out.setSpan(orderListSpan, startIdx, out.length(), Spannable.SPAN_MARK_MARK);
			out.setSpan(new ForegroundColorSpan(color), startIdx, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public final PairTable itemAt(final int index) {
		// Clamps to the array ends, e.g. -3 gives entry 0 and 99 gives the last; items2 must be
		// non-empty.
		return items2[index >= items2.length ? items2.length - 1 : index < 0 ? 0 : index];
	}

	@Override
	public final void resetBits() {
		super.resetBits();
		cursor = 0;
	}

	public final void markComplete() {
		complete = true;
	}

	public final void setGroup(final int id) {
		// Sets all four low flag bits together with the group id.
		flags = 0x0f;
		groupId = id;
	}

	public final void setChildren(final LevelSet... levelSets) {
		// useAny and levelSets come from Quest; the given array is kept, not copied.
		useAny = true;
		this.levelSets = levelSets;
	}

	/** The stage the expedition is at. */
	public int stageIndex;

	public final PairTable getStage(final int index) {
		return itemAt(index);
	}

	/**
	 * The stage's line: what it asks for and how far it got (cursor counts thousandths of a find).
	 */
	public final void describeStage(final Context context, final SpannableStringBuilder out, final int from, final int to,
			final int stage, final int progress) {
		// The same stage index is both range ends and the current row, so exactly one stage is
		// written, with progress as its amount.
		appendItems(context, out, stage, stage, stage, progress);
	}
}
