package com.mimeno.jcross.g;

import android.view.View;

import unnamed.BasePage;
import unnamed.BoardState;
import unnamed.ClickHandler5;
import unnamed.CommentsPanel;
import unnamed.DelegatingHolder;
import unnamed.DwlCategory;
import unnamed.GuildScreen;
import unnamed.LibraryPuzzle;
import unnamed.MarkupRenderer;

/**
 * Tavern page, shown as a comments panel for library puzzle 45.
 */
public class Pages$PageTavern extends BasePage
{
	public final DelegatingHolder listener = new DelegatingHolder(19, this);
	public CommentsPanel popup;
	public ClickHandler5 dismissListener;

	@Override
	public final void onShow(boolean forward)
	{
		super.onShow(forward);
		// The bottom bar is shown here and hidden again in onDestroy.
		screen.bottomBar.setVisibility(View.VISIBLE);
		screen.setHeader(null, 0);
	}
	
	@Override
	public final void onCreate()
	{
		// If puzzle 45 is not loaded, a bare one with only the id is used.
		LibraryPuzzle lp = (LibraryPuzzle)DwlCategory.current.puzzles.get(45);
		if (lp == null)
		{
			lp = new LibraryPuzzle();
			lp.id = 45;
		}
		gridLayout = BoardState.gridLayouts[8];
		GuildScreen screen = this.screen;
		popup = MarkupRenderer.createPanel(screen.activity, lp, false, true, null, null, -1, screen.panelHolder, screen.panelContent, null, null, null, listener);
	}
	
	@Override
	public final void onDestroy()
	{
		// The dismiss callback runs at most once, then is cleared.
		if (dismissListener != null)
		{
			dismissListener.onDismiss(null);
			dismissListener = null;
		}
		screen.bottomBar.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	@Override
	public final void onLayout()
	{
		if (root != null && screen != null && popup != null)
		{
			popup.bottomPadding = screen.bottomInset;
			popup.updatePadding();
		}
	}
	
	@Override
	public final boolean onBackPressed()
	{
		// Back first cancels an open reply and consumes the press; only then does it pass through.
		if (popup.replyTarget != null)
		{
			popup.clearReply();
			return true;
		}
		return false;
	}
}
