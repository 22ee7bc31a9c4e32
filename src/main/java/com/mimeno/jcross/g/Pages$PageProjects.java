package com.mimeno.jcross.g;

import android.animation.ObjectAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;

import unnamed.BaseActivity;
import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.Booster;
import unnamed.CloudSyncActivity;
import unnamed.CommonUtils;
import unnamed.GuildScreen;
import unnamed.Item2;
import unnamed.OutlineSpan;
import unnamed.ProjectsClickListener;
import unnamed.ProjectsRunnable;
import unnamed.RequestHolder;
import unnamed.TextSpan;

/**
 * Projects page: level, progress circle, countdown, investments and completed projects.
 */
public class Pages$PageProjects extends BasePage
{
	public final ProjectsClickListener investClickListener = new ProjectsClickListener(this, 1);
	public final ProjectsRunnable updateRunnable = new ProjectsRunnable(this, 0);
	public final ProjectsRunnable tickRunnable = new ProjectsRunnable(this, 1);
	public final ProjectsRunnable hideRunnable = new ProjectsRunnable(this, 2);
	/**
	 * Starts at -1 so the first updateProjectState always sets the button and investment
	 * visibility.
	 */
	public int projectState = -1;
	public int strokeColor, textColor;
	public ProgrBarCircle progressBar;
	public TextView levelText;
	public TextView progressText;
	public TextView timeText;
	public ViewGroup investsHolder;
	public View investsMainHolder, recycleView;
	public ObjectAnimator rotateAnimator;
	public TextView chooseButton;
	
	@Override
	public final void onCreate()
	{
		strokeColor = activity.getResources().getColor(R.color.projects_stroke_beige);
		textColor = activity.getResources().getColor(R.color.black_text);
		setContent(R.layout.guild_page_projects, 10);
		progressBar = root.findViewById(R.id.progrProject);
		GuildScreen.setupProgrBar(progressBar, 6, -13588448, 0);
		progressBar.bkColor = -12566464;
		progressBar.secondaryColor = -14125024;
		progressBar.tertiaryColor = -10461088;
		progressBar.setProgrMax(10000);
		// 3334 of 10000 marks one third of the circle.
		progressBar.setProgr3(3334);
		recycleView = root.findViewById(R.id.imgRecycle);
		// One turn takes 30 s and repeats forever. updateProjectState starts, resumes or pauses
		// it.
		rotateAnimator = ObjectAnimator.ofFloat(recycleView, "rotation", 0f, 360f);
		rotateAnimator.setDuration(30000);
		rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		rotateAnimator.setInterpolator(new LinearInterpolator());
		levelText = root.findViewById(R.id.tvProjLvl);
		progressText = root.findViewById(R.id.tvProjProgr);
		timeText = root.findViewById(R.id.tvProjTime);
		levelText.setTypeface(UApp.instance.getTypeface(activity));
		progressText.setTypeface(UApp.instance.getTypeface(activity));
		timeText.setTypeface(UApp.instance.getTypeface(activity));
		investsMainHolder = root.findViewById(R.id.investsMainHolder);
		investsHolder = root.findViewById(R.id.investsHolder);
		chooseButton = root.findViewById(R.id.btnChooseProject);
		updateProjectState();
		updateLevel();
		updateInvests(true);
		updateProgressText();
		refreshCurrentProject();
		refreshCompletedProjects();
		screen.playSound(R.raw.combat, false);
		chooseButton.setOnClickListener(new ProjectsClickListener(this, 0));
	}
	
	public final void updateProgressText()
	{
		BoardState state = BoardState.instance;
		int target = state.getProjectTarget();
		String text = state.projectProgress.getValue() + "/" + target;
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		ssb.setSpan(new OutlineSpan(6 * density,
						textColor, true),
				0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		progressText.setText(ssb);
		// Scaled to 10000: 150/600 gives 2500.
		int p = state.projectProgress.getValue()*10000/target;
		progressBar.setProgr2(p);
	}
	
	public final void updateLevel()
	{
		String level = String.valueOf(BoardState.instance.getProjectLevel());
		SpannableStringBuilder ssb = new SpannableStringBuilder(level);
		ssb.setSpan(new OutlineSpan(6 * density,
						strokeColor, true),
				0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		levelText.setText(ssb);
	}
	
	public final View bindInvest(int index, ViewGroup parent, boolean updateOnly)
	{
		boolean create = parent == null;
		View v;
		if (create)
		{
			v = screen.inflater.inflate(R.layout.guild_itm_proj_invest, null);
			BaseActivity.applyFont(v, UApp.instance.font);
		} else
		{
			parent.jumpDrawablesToCurrentState();
			v = parent;
		}
		TextSpan span = BoardState.bonusPool[index];
		int resId = span.itemId;
		Item2 mj = (Item2)BoardState.activeItemsById.get(resId);
		ToolbarItem tbItem = v.findViewById(R.id.tbItm);
		TextView tvCount = v.findViewById(R.id.tvCount);
		if (create)
		{
			GuildScreen.setupToolbarItem(activity, tbItem, density, false, false, 0, false, true, false);
			tbItem.setClickable(false);
			tvCount.setTypeface(UApp.instance.getTypeface(activity));
		}
		BoardState state = BoardState.instance;
		int owned = state.inventory.getCount(resId);
		int stash = state.stash.getCount(resId);
		int totalOwned = stash + owned;
		int price = state.getInvestTarget(mj);
		// The first colour is used when owned is below the span length. The second is used when
		// inventory plus stash reach 90% of the target, for example 180 of 200. The third covers
		// everything else.
		tbItem.setLabelColor(0, owned < span.getLength() ? -8126464 :
				totalOwned >= (price*90/100) ? -9947112 :
				-14671840, true);
		tbItem.setLabel(0, String.valueOf(owned));
		tbItem.setProgress(0, totalOwned, price);
		// A price-only update keeps the image, name, count, tags and listener from the earlier
		// bind.
		if (create || !updateOnly)
		{
			View clickZone = v.findViewById(R.id.clickItem);
			TextView tvName = v.findViewById(R.id.tvName);
			tbItem.setImageResource(mj.sortOrder);
			tvName.setText(mj.buildName(activity, true, true));
			tvCount.setText(String.valueOf(span.getLength()));
			// The tag is the bonusPool index. Blocked items are skipped, so a child's position can
			// differ from its index, and updateInvests reads the index from the tag.
			v.setTag(index);
			clickZone.setTag(index);
			clickZone.setOnClickListener(investClickListener);
		}
		return v;
	}
	
	public final void updateInvests(boolean reCreate)
	{
		if (isClosed()) return;
		ViewGroup holder = investsHolder;
		if (reCreate)
		{
			holder.removeAllViews();
			for(int i = 0; i < BoardState.bonusPool.length; ++i)
			{
				TextSpan span = BoardState.bonusPool[i];
				int resId = span.itemId;
				if (((Item2)BoardState.activeItemsById.get(resId)).isBlocked()) continue;
				View v = bindInvest(i, null, false);
				investsHolder.addView(v);
			}
			return;
		}
		int count = holder.getChildCount();
		for(int i = 0; i < count; ++i)
		{
			ViewGroup v = (ViewGroup)investsHolder.getChildAt(i);
			int index = (Integer)v.getTag();
			bindInvest(index, v, true);
		}
	}
	
	public final void refreshCompletedProjects()
	{
		ViewGroup holder = root.findViewById(R.id.completedProjsHolder);
		holder.removeAllViews();
		RequestHolder.addCompletedProjects(activity, false,
				true, holder, screen, null, null, null);
		boolean has = holder.getChildCount() > 0;
		root.findViewById(R.id.tvCompletedProjs).setVisibility(has ? View.VISIBLE : View.GONE);
		holder.setVisibility(!has ? View.GONE : View.VISIBLE);
	}
	
	public final void refreshCurrentProject()
	{
		if (isClosed()) return;
		BoardState state = BoardState.instance;
		Booster rs = state.getCurrentProject();
		View tvHeader = root.findViewById(R.id.tvCurrentProject);
		ViewGroup holder = root.findViewById(R.id.currentProjectHolder);
		tvHeader.setVisibility(rs != null ? View.VISIBLE : View.GONE);
		holder.setVisibility(rs == null ? View.GONE : View.VISIBLE);
		holder.removeAllViews();
		if (rs != null)
		{
			CloudSyncActivity activity = this.activity;
			GuildScreen screen = this.screen;
			ViewGroup projectView = (ViewGroup)screen.inflater.inflate(R.layout.guild_itm_class_proj, null);
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			projectView.setTag(rs.id);
			holder.addView(projectView, lp);
			RequestHolder.bindProject(activity, false, true, projectView, rs, screen);
			View btnChoose = projectView.findViewById(R.id.btnChoose);
			btnChoose.setVisibility(View.GONE);
		}
	}
	
	public final void updateProjectState()
	{
		if (isClosed()) return;
		BoardState state = BoardState.instance;
		// The project advances only while it runs: a project is set, elapsed is not -1, and
		// elapsed is below a positive limit.
		if ((state.projectIndex != -1) && (state.projectElapsed != -1)
				&& (state.projectLimit > 0)
				&& (state.projectElapsed < state.projectLimit)) state.updateProject();
		SpannableStringBuilder timeLeft;
		timeLeft = new SpannableStringBuilder(
				GuildScreen.formatDuration(state.projectElapsed == -1 ? 0 :
						Math.max(state.projectDuration - state.projectElapsed, 0)));
		OutlineSpan bs = new OutlineSpan(5 * density,
						strokeColor, true);
		bs.fixedWidth = true;
		timeLeft.setSpan(bs,
				0, timeLeft.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		timeText.setText(timeLeft);
		//Progr. circle
		progressBar.setProgressInstant(
				state.projectDuration == 0 ? 0 :
						state.projectElapsed == -1 ? 10000 :
								(int)(state.projectElapsed * 10000L / state.projectDuration),
				true, false);
		// 0 means no project, 1 not started, 2 started but unfunded, 3 funded and running, and 4
		// funded with elapsed -1. The investment list shows only in states 1 and 2.
		int currentState = state.getCurrentProject() == null ? 0 : (!state.isProjectStarted() ? 1 :
				state.isProjectFunded() ? ((state.isProjectFunded() && state.projectElapsed == -1) ? 4 : 3) : 2);
		// The button is reset only when the state changes, not on every tick.
		if (projectState != currentState)
		{
			projectState = currentState;
			if (currentState == 4)
			{
				chooseButton.setText(R.string.project_complete);
				chooseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.itm_arrow_right_small, 0, 0, 0);
			} else {
				chooseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				chooseButton.setText(projectState == 0 ? R.string.choose_project : R.string.projects);
			}
			boolean hasInvests = CommonUtils.equalsEither(projectState, 1, 2);
			investsMainHolder.setVisibility(!hasInvests ? View.GONE : View.VISIBLE);
		}
		// The pending tick is removed before reposting, so at most one is queued; the next comes
		// about a second later.
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		if ((state.projectIndex != -1) && (state.projectElapsed != -1)
				&& (state.projectLimit > 0)
				&& (state.projectElapsed < state.projectLimit))
		{
			activity.getHandler().postDelayed(updateRunnable, 990);
			if (!rotateAnimator.isStarted()) rotateAnimator.start();
			else if (rotateAnimator.isPaused()) rotateAnimator.resume();
		} else 
		{
			// Pausing, unlike end, lets the animation resume from its current angle.
			if (rotateAnimator.isStarted() && !rotateAnimator.isPaused())
				rotateAnimator.pause();
		}
	}
	
	@Override
	public final void onResume()
	{
		updateProjectState();
	}
	
	@Override
	public final void onPause()
	{
		// Stops the tick and spinner while the page is off screen.
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		rotateAnimator.pause();
	}
	
	@Override
	public final void onDestroy()
	{
		// Ending the animator and removing the tick leave nothing running after destroy.
		if (activity != null) activity.getHandler().removeCallbacks(updateRunnable);
		rotateAnimator.end();
		super.onDestroy();
	}
}
