package com.mimeno.jcross.g;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TypeWriteTextView;

import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.CloudSyncActivity;
import unnamed.CounterState;
import unnamed.CustomDialog;
import unnamed.ExpeditionClickListener;
import unnamed.FoundingListener;
import unnamed.GuildListAdapter;
import unnamed.GuildScreen;
import unnamed.Item2;
import unnamed.OrderListItem;
import unnamed.PairList;
import unnamed.TextJoin;

/**
 * Expedition page: map, progress, hints, buffs and the inventory grid.
 */
public class Pages$PageExpedition extends BasePage
{
	/**
	 * One-shot text set from outside and cleared by the next updateMap. While an expedition runs
	 * it becomes textResId; otherwise it becomes hintText.
	 */
	public static int pendingTextRes = 0;
	
	//ViewHolder fields:
	public TextView mapTitle;
	public TypeWriteTextView descText1;
	public TextView descText2;
	public TreasureMapView treasureMap;
	public RatingBar progressBar;
	public ViewGroup foundingHolder;
	public ViewGroup mainPanel;
	public ScrollView scrollView;
	public CorrectGridView gridInventory;
	//Logic fields:
	public GuildListAdapter inventoryAdapter;
	public String hintText;
	public int textResId;
	public BottomDialog dialog;
	//ClickListeners:
	public final ExpeditionClickListener inventoryListener = new ExpeditionClickListener(this, 1);
	
	/**
	 * Hourglass icons are drawn at 60% alpha. Left icons get bottom padding as well.
	 */
	public static void addBuffIcon(CloudSyncActivity a, ViewGroup holder, int resId, boolean big, boolean hourglass, boolean left)
	{
		ImageView iv = new ImageView(a);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageResource(resId);
		if (hourglass) iv.setAlpha(0.6f);
		int buffSize = (int)a.getResources().getDimension(big ? R.dimen.gu_exped_buff_med : R.dimen.gu_exped_buff_small);
		int pad = (int)a.getResources().getDimension(R.dimen.gu_exped_buff_pad);
		iv.setPadding(pad, 0, pad, left ? pad : 0);
		holder.addView(iv, new ViewGroup.LayoutParams(buffSize, buffSize));
	}
	
	public final void refreshBuffs()
	{
		ViewGroup buffHolder = root.findViewById(R.id.buffHolder);
		ViewGroup buffHolder2 = root.findViewById(R.id.buffHolder2);
		buffHolder.removeAllViews();
		buffHolder2.removeAllViews();
		BoardState state = BoardState.instance;
		OrderListItem ro = state.expedition;
		if (ro != null)
		{
			// The low 3 bits give the trophy count, 0..7, with one icon each.
			int trophies = ro == null ? 0 :
					(state.trophyBits & 0x7);
			if (trophies > 0)
			{
				int trophyIcon = ((Item2) BoardState.activeItemsById.get(46)).sortOrder;
				for(int i = 0; i < trophies; ++i)
					addBuffIcon(activity, buffHolder, trophyIcon, false, false, true);
			}
			if (state.hasMapBuff())
			{
				int mapIcon = ((Item2) BoardState.activeItemsById.get(272)).sortOrder;
				addBuffIcon(activity, buffHolder2, mapIcon, true, false, false);
			}
			if (state.hasArtifactBuff())
			{
				int goggleIcon = ((Item2) BoardState.activeItemsById.get(47)).sortOrder;
				// The goggle icon is faded while the expedition needs a refresh.
				addBuffIcon(activity, buffHolder, goggleIcon, true, state.expedition.needsRefresh, false);
			}
		}
	}
	
	public final void updateMap()
	{
		BoardState state = BoardState.instance;
		boolean started = state.expedition != null;
		treasureMap.setStarted(started);
		progressBar.setVisibility(started ? View.VISIBLE : View.GONE);
		if (started)
		{
			mainPanel.setVisibility(View.VISIBLE);
			int slotsFound = 0;
			int slotsAll = 0;
			// Stages before the current one count in full, the current one counts cursor/1000, and
			// later ones count nothing. Sizes 3,4,5 with stageIndex 1 and cursor 2500 give 3+2 = 5
			// of 12.
			for(int i = 0; i < BoardState.instance.expedition.items2.length; ++i)
			{
				if (i < BoardState.instance.expedition.stageIndex)
					slotsFound += BoardState.instance.expedition.items2[i].size;
				else if (i == BoardState.instance.expedition.stageIndex)
					slotsFound += BoardState.instance.expedition.cursor/1000;
				slotsAll += BoardState.instance.expedition.items2[i].size;
			}
			treasureMap.progress = slotsFound;
			treasureMap.total = slotsAll;
			treasureMap.invalidate();
			OrderListItem ex = BoardState.instance.expedition;
			PairList slots = ex.getStage(ex.stageIndex);
			GuildScreen.setupRatingBar(progressBar, BoardState.instance.expedition.cursor, slots);
			int resId = BoardState.instance.expedition.count2;
			String title = ((Item2)BoardState.activeItemsById.get(resId)).buildName(activity, true, true);
			mapTitle.setText(title);
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			OrderListItem ex1 = BoardState.instance.expedition;
			ex1.describeStage(activity, ssb, 0, -1, ex1.stageIndex, ex1.cursor);
			ssb.append("\n");
			int fromPos = ssb.length();
			if (!BoardState.instance.expedition.complete)
			{
				// The artifact chance is 100 with the artifact buff and 60 without, and it is left
				// out once the expedition is complete.
				ssb.append("\n");
				String chances = activity.getString(R.string.chance_to_find_artifact)
						.replace("%d", String.valueOf(BoardState.instance.hasArtifactBuff() ? 100 : 60));
				ssb.append(chances);
				ssb.append("\n");
			}
			ssb.append("\n");
			ssb.append(activity.getString(R.string.big_puzzle_can_be_counted));
			// Grey and 90% size cover everything after the stage description.
			ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray_text)),
					fromPos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.9f), fromPos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			descText2.setText(ssb);
			descText2.setVisibility(View.VISIBLE);
			if (pendingTextRes != 0)
			{
				textResId = pendingTextRes;
				pendingTextRes = 0;
			}
			// The text is typed once and then cleared, so the next update hides it unless a new
			// pending text arrives.
			if (textResId != 0) {
				String descText = activity.getString(textResId);
				CustomDialog.typeText(descText1, descText);
				descText1.setVisibility(View.VISIBLE);
				textResId = 0;
			} else descText1.setVisibility(View.GONE);
		} else //Not started:
		{
			mapTitle.setText(" ");
			// With no expedition, founding 2 hides the panel entirely.
			boolean done = state.hasFounding(2);
			if (done) mainPanel.setVisibility(View.GONE);
			else {
				mainPanel.setVisibility(View.VISIBLE);
				if (pendingTextRes != 0)
				{
					hintText = activity.getString(pendingTextRes);
					pendingTextRes = 0;
				}
				// Falls back to the greeting when no hint has been set.
				if (hintText == null)
				{
					hintText = activity.getString(R.string.hello);
				}
				CustomDialog.typeText(descText1, hintText);
				descText1.setVisibility(View.VISIBLE);
				descText2.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public final void onCreate()
	{
		setContent(R.layout.guild_page_expedition, 2);
		board.update();
		scrollView = root.findViewById(R.id.scroll);
		mainPanel = root.findViewById(R.id.mainPanel);
		foundingHolder = root.findViewById(R.id.foundingHolder);
		mapTitle = root.findViewById(R.id.tvMapTitle);
		descText1 = root.findViewById(R.id.tvExpeditionDesc1);
		descText2 = root.findViewById(R.id.tvExpeditionDesc2);
		progressBar = root.findViewById(R.id.rbExpeditionProgr);
		treasureMap = root.findViewById(R.id.vMap);
		BoardState state = BoardState.instance;
		if (state.isBitSet(21))
		{
			ImageView harukaImg = root.findViewById(R.id.haruka);
			if (harukaImg != null)
				harukaImg.setImageResource(R.drawable.haruka_pearl);
		}
		gridInventory = root.findViewById(R.id.gridInventory);
		inventoryAdapter = new GuildListAdapter(activity, board.inventory,
				10, inventoryListener);
		gridInventory.setAdapter(inventoryAdapter);
		GuildScreen.setupInventoryGrid(gridInventory, 7, true, true);
		TextView txtBasicSkills = root.findViewById(R.id.txtSkills);
		StringBuilder textSkills = new StringBuilder();
		TextJoin.appendString(activity, R.string.haruka, textSkills, " - ");
		txtBasicSkills.setText(textSkills.append(activity.getString(R.string.skills)).toString());
		CounterState pj = state.harukaProgress;
		CounterState pj2 = state.harukaProgress;
		// Below state 4 the start hint is shown, with the intro put before it at state 0. From
		// state 4 a random greeting is shown.
		if (pj.stateWord < 4)
		{
			hintText = activity.getString(R.string.start_expedition_hint);
			if (pj2.stateWord == 0)
			{
				StringBuilder intro = new StringBuilder();
				TextJoin.appendString(activity, R.string.haruka_intro, intro, "\n\n");
				hintText = intro.append(hintText).toString();
			}
		} else {
			int textId = UApp.instance.random.nextInt(2) == 0 ?
					R.string.hello : R.string.how_is_it_going;
			hintText = activity.getString(textId);
		}
		updateMap();
		refreshBuffs();
		boolean topReached = state.hasFounding(2);
		foundingHolder.setVisibility(topReached ? View.VISIBLE : View.GONE);
		if (topReached)
			PageOffice.showFounding(2, foundingHolder, activity, screen, this, new FoundingListener(1, this));
		TextView tvSkills = root.findViewById(R.id.txtSkillsList);
		GuildScreen.showSkillsList(activity, state.basicSkillIds, tvSkills);
		View btnLearn = root.findViewById(R.id.btnLearnSkills);
		// Learning skills is unavailable at state 0.
		if (pj2.stateWord > 0)
		{
			btnLearn.setOnClickListener(new ExpeditionClickListener(this, 0));
		} else {
			btnLearn.setEnabled(false);
		}
	}
	
	@Override
	public final void onLayout()
	{
		if (root != null && screen != null)
		{
			View holder = root.findViewById(R.id.scrollContentHolderPage);
			holder.setPadding(0, 0, 0, screen.bottomInset);
		}
	}
}
