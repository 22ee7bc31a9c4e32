/*
 * Shows six leaderboards on a tabbed page: experience, charity, valor, and the tournament total,
 * today and yesterday. BoardState.instance.cost holds the selected tab index, from 0 to 5.
 * onCreate builds one TopList per tab and wires the buttons. It then either reparses a cached
 * reply that UApp.isExpired does not report as older than 60 seconds, or starts a NetTask request.
 * loadTopData decodes the binary reply into the lists, adds the player's own records through
 * insertRank, and refreshes the timer and adapter.
 */
package com.mimeno.jcross.g;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import unnamed.ActionModeListener;
import unnamed.BasePage;
import unnamed.SelectionActions;
import unnamed.RequestCallback;
import unnamed.CommonUtils;
import unnamed.HermeticOverrides;
import unnamed.GuildBarClickListener;
import unnamed.GuildScreen;
import unnamed.TournamentCheckListener;
import unnamed.RankEntry;
import unnamed.TopList;
import unnamed.HallListAdapter;
import unnamed.SpanTextUtils;
import unnamed.FormField;
import unnamed.NetTask;
import unnamed.UserNames;
import unnamed.BoardState;
import unnamed.MathUtil2;

/**
 * Registered with SelectionActions.instance from onCreate until onDestroy, so avatar updates reach
 * updateAvatar only while the page is alive.
 */
public class PageHall extends BasePage implements ActionModeListener {
	
	/**
	 * loading is set to 1 when a request starts and keeps updateTimer from showing the countdown
	 * or messages; remainingSeconds comes from the reply and is counted down from
	 * BoardState.instance.elapsedTotal.
	 */
	public int loading = 0, remainingSeconds;
	public NetTask request;
	public CorrectListView topList;
	public HallListAdapter adapter;
	public TextView xpTab, tournamentTab, charityTab, valorTab, todayTab, yesterdayTab, totalTab;
	/**
	 * Six TopList objects indexed by tab: 0 experience, 1 charity, 2 valor, 3 tournament total, 4
	 * today, 5 yesterday, the same order loadTopData reads them in.
	 */
	public ArrayList tabLists;
	public View subTabsHolder;
	public TextView msgText;
	/**
	 * Set from flag bit 1 of the version byte; when true, the today tab shows
	 * no_tournament_for_today.
	 */
	public boolean tournamentToday;
	
	public final GuildBarClickListener clickHandler = new GuildBarClickListener(this, 0);
	
	/**
	 * Puts resImage to the left of b at 62% of the guild_tabs_h height, keeping the icon's aspect
	 * ratio; resImage 0 clears the drawables. With a 50 px height and a 64×32 icon, h = 31 and w =
	 * (int)(50·0.62·64/32) = 62.
	 */
	public static void setTabIcon(TextView b, final Context activity, int resImage) {
		if (b == null)
			return;
		if (resImage == 0) {
			b.setCompoundDrawables(null, null, null, null);
			return;
		}
		
		Drawable d = activity.getResources().getDrawable(resImage);
		try {
			// Takes a new instance from the constant state so that setBounds acts on this copy; if
			// this throws, the original drawable is used.
			d = d.getConstantState().newDrawable(activity.getResources());
		} catch (Exception e) {
		}
		int nw = d.getIntrinsicWidth();
		int nh = d.getIntrinsicHeight();
		
		float s = 0.62f;
		float dim = activity.getResources().getDimension(R.dimen.guild_tabs_h);
		
		int w = (int)(dim * s * nw / nh);
		int h = (int)(dim * s);
		
		d.setBounds(0, 0, w, h);
		b.setCompoundDrawables(d, null, null, null);
	}
	
	/**
	 * Selected tabs get opaque black text and the others 50% alpha black. The weight is 1 when p
	 * or s is true, otherwise 0.4 for heavy tabs and 0.5 for the rest.
	 */
	public static void styleTab(TextView b, boolean s, boolean p, boolean heavy) {
		b.setSelected(s);
		b.setTextColor(s ? 0xff000000 : 0x80000000);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
		lp.weight = p || s ? 1f : heavy ? 0.4f : 0.5f;
		b.setLayoutParams(lp);
	}

	@Override
	public final void onCreate() {
		setContent(R.layout.guild_page_hall, 9);
		
		int margin = UApp.contentMargin;
		
		tabLists = new ArrayList();
		// loadTopData, insertRank and updateTimer cast and index these six lists by tab number, so
		// they must exist before any data is parsed.
		for (int i = 0; i < 6; i++) {
			TopList l = new TopList();
			l.entries = new ArrayList();
			tabLists.add(l);
		}
		
		topList = (CorrectListView)root.findViewById(R.id.listTop);
		topList.setAdapter(adapter = new HallListAdapter(this));
		SelectionActions.instance.addListener(this);
		
		xpTab = (TextView)root.findViewById(R.id.btnTopXp);
		tournamentTab = (TextView)root.findViewById(R.id.btnTopTourn);
		charityTab = (TextView)root.findViewById(R.id.btnTopCharty);
		valorTab = (TextView)root.findViewById(R.id.btnTopValor);
		todayTab = (TextView)root.findViewById(R.id.btnTopToday);
		yesterdayTab = (TextView)root.findViewById(R.id.btnTopYesterday);
		totalTab = (TextView)root.findViewById(R.id.btnTopTotal);
		
		subTabsHolder = root.findViewById(R.id.subTabsHolder);
		
		msgText = (TextView)root.findViewById(R.id.textTopMsg);
		
		setTabIcon(xpTab, activity, R.drawable.itm_lvl);
		setTabIcon(tournamentTab, activity, R.drawable.itm_banners);
		setTabIcon(charityTab, activity, R.drawable.itm_gold_ingot);
		setTabIcon(valorTab, activity, R.drawable.itm_valor);
		setTabIcon(todayTab, activity, R.drawable.itm_banners);
		setTabIcon(yesterdayTab, activity, R.drawable.ic_trophy_gold);
		setTabIcon(totalTab, activity, R.drawable.ic_horn);
		
		updateTabs();
		
		xpTab.setOnClickListener(new GuildBarClickListener(this, 1));
		tournamentTab.setOnClickListener(new GuildBarClickListener(this, 2));
		charityTab.setOnClickListener(new GuildBarClickListener(this, 3));
		valorTab.setOnClickListener(new GuildBarClickListener(this, 4));
		
		todayTab.setOnClickListener(new GuildBarClickListener(this, 5));
		yesterdayTab.setOnClickListener(new GuildBarClickListener(this, 6));
		totalTab.setOnClickListener(new GuildBarClickListener(this, 7));
		
		CheckBox chk = (CheckBox)root.findViewById(R.id.chkIn);
		chk.setChecked(UApp.prefs.getBoolean("GUILD_TOURNAMENT", false) && HermeticOverrides.isLoggedIn());
		chk.setOnCheckedChangeListener(new TournamentCheckListener(this, chk));
		root.findViewById(R.id.btnInfo).setOnClickListener(new GuildBarClickListener(this, 8));
		
		if (isClosed() || request != null)
			return;

		BoardState bs = BoardState.instance;
		// A cached reply is parsed with cache false, so elapsedTotal keeps the original fetch time
		// and the countdown keeps running from it.
		if (bs.buffer != null && !UApp.isExpired(bs.elapsedTotal, 60 * 1000)) {
			loadTopData(bs.buffer, false);
			return;
		}
		
		// Visibility 8 is GONE and 0 is VISIBLE: the message hides while the wait image spins.
		loading = 1;
		msgText.setVisibility(8);
		View wv = root.findViewById(R.id.imgWait);
		wv.setVisibility(0);
		wv.startAnimation(MA.createSpinAnimation(activity, true));
		
		ArrayList<FormField> formData = new ArrayList();
		if (HermeticOverrides.isLoggedIn()) {
			formData.add(new FormField("idn1", UApp.prefs.getString("user_session_id", null)));
		}
		formData.add(new FormField("v", String.valueOf(27)));
		request = NetTask.start2(UApp.topListUrl, formData, null, null, new RequestCallback(this, 4, wv));
	}
	
	@Override
	public final void adjustListHeight(boolean v){
		super.adjustListHeight(v);
		// The list keeps 55 dp free at its bottom, above the navigation bar.
		topList.setPadding(topList.getPaddingLeft(), topList.getPaddingTop(), topList.getPaddingRight(), (int) (55 * density) + screen.bottomInset);
	}
	
	@Override
	public final void updateAvatar(SelectionActions cache, boolean s, boolean re, ArrayList us) {
		if (topList != null && activity != null) {
			int n = topList.getChildCount();
			for (int i = 0; i < n; i++) {
				AvaView view = (AvaView)topList.getChildAt(i).findViewById(R.id.avatar);
				view.tryLoadMap(activity, cache, s, us);
			}
		}
	}

	@Override
	public final void onDestroy() {
		// Unregisters before teardown so no avatar callback reaches the page, then cancels and
		// clears any pending request.
		SelectionActions.instance.removeListener(this);
		super.onDestroy();
		
		if (request != null) {
			request.cancel();
			request = null;
		}
	}
		
	@Override
	public final void onLayout(){
		if (root == null || screen == null)
			return;
		View v = root.findViewById(R.id.contentHolderPage);
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), screen.bottomInset);
	}
	
	/**
	 * Places the player's record into one tab's list and stores it in that list's self. An empty
	 * name or a score of 0 or less leaves self null. An existing entry with the same name is kept
	 * when its score is equal, and removed and reinserted when the score differs. A score at or
	 * below the reference score from MathUtil2.getFromEnd is not ranked among the entries; it is
	 * appended if the list still has room.
	 */
	public final void insertRank(final RankEntry rank, final int nextRank, final int tab) {
		final TopList topList = (TopList) tabLists.get(tab);
		topList.self = null;
		if (CommonUtils.isNullOrEmpty(rank.name) || rank.score <= 0)
			return;
		
		final ArrayList l = topList.entries;
		
		RankEntry added = null;
		
		if (!l.isEmpty()) {
			//search for existing record
			RankEntry replace = null;
			for (final Object o : l) {
				final RankEntry r = (RankEntry) o;
				if (CommonUtils.equalsOrBothEmpty(rank.name, r.name)) {
					replace = r;
					break;
				}
			}
			
			int mscore = ((RankEntry) MathUtil2.getFromEnd(1, l)).score;
			// Taken when the score is below the reference, or equal to it with no existing record.
			// With scores 500, 300, 200 and a reference of 200, a new 200 lands here and is
			// appended later, while 350 goes to the insertion branch.
			if (rank.score <= mscore && (rank.score != mscore || replace == null)) {
				//nothing to do unless we have replacement, always remove replacement even if we reduce the score
				if (rank.score < mscore)
					l.remove(replace);
			} else {
				if (replace != null && replace.score != rank.score) {
					//if score changed remove from current position and insert again
					l.remove(replace);
				} else {
					added = replace;
				}
				if (added == null) {
					// Inserts before the first lower score, so equal scores stay ahead of the new
					// one. With scores 500, 300, 200, a score of 350 goes in at index 1 and gets
					// place 2.
					for (int i = 0; i < l.size(); i++) {
						final RankEntry r = (RankEntry) l.get(i);
						if (rank.score > r.score) {
							//insert with active position
							l.add(i, rank);
							added = rank;
							break;
						} else if (l.size() > topList.maxSize) {
							l.remove(l.size() - 1);
						}
					}
				}
			}
		}
		
		if (added == null) {
			// nextRank 0 gives place -1, which formatRank prints as "... ". A list with room gives
			// the next position after its last entry; a full list uses nextRank.
			if (nextRank == 0) {
				rank.place = -1;
			} else {
				if (l.size() < topList.maxSize)
					rank.place = l.size() + 1;
				else
					rank.place = nextRank;
			}
			rank.current = true;
			if (l.size() < topList.maxSize)
				l.add(rank);
		} else {
			added.place = l.indexOf(added) + 1;
			added.current = true;
		}
		
		topList.self = added == null ? rank : added;
	}
	
	/**
	 * Negative places print "... ", places above 1000 print "1000+. ", and others print the number
	 * and a dot, so 7 gives "7. ".
	 */
	public static String formatRank(int rank) {
		return rank < 0 ? "... " : (new StringBuilder().append(rank > 1000 ? "1000+" : String.valueOf(rank)).append(". ")).toString();
	}
	
	/**
	 * Tab 0 first appends a level icon with the level BoardState.levelForExp derives from the
	 * score; if r is null, that becomes "?" and nothing more is added. The second icon is the gold
	 * ingot for tab 1, valor for tab 2, horn for tab 3, and xp for the rest. Tab 5 adds a positive
	 * horn count. Tabs 3 and 5 add trophies when any medal count is positive.
	 */
	public static void appendReward(final Context ctx, SpannableStringBuilder sb, final RankEntry r, final int tab, final int iw, final int ih) {
		if (tab == 0) {
			SpanTextUtils.appendDrawable(ctx, sb, R.drawable.itm_lvl, iw, ih);
			if (r == null) {
				sb.append("?");
				return;
			}
			sb.append(BoardState.levelForExp(r.score) + " ");
		}
		SpanTextUtils.appendDrawable(ctx, sb, tab == 3 ? R.drawable.ic_horn : tab == 1 ? R.drawable.itm_gold_ingot : tab == 2 ? R.drawable.itm_valor : R.drawable.itm_xp, iw, ih);
		if (r == null) {
			sb.append("?");
		} else {
			sb.append(String.valueOf(r.score));
			if ((tab == 5 || tab == 3)) {
				if (tab == 5 && r.horns > 0) {
					sb.append(" ");
					SpanTextUtils.appendDrawable(ctx, sb, R.drawable.ic_horn, iw, ih);
					sb.append(String.valueOf(r.horns));
				}
				if (r.gold > 0 || r.silver > 0 || r.bronze > 0) {
					sb.append(" ");
					GuildScreen.appendTrophies(ctx, sb, r.gold, r.silver, r.bronze, iw, ih);
				}
			}
		}
	}
	
	/**
	 * Writes the bold title from resource t on its own line, then the place and the reward. A null
	 * r shows the tab capacity plus "+", so maxSize 500 gives "500+. ".
	 */
	public final void appendRankEntry(final Context ctx, SpannableStringBuilder sb, final RankEntry r, final int tab, final int t, final int iw, final int ih) {
		
		SpanTextUtils.appendBoldText(sb, ctx.getString(t));
		sb.append("\n");
		
		if (r != null) {
			sb.append(formatRank(r.place));
		} else {
			sb.append(((TopList) tabLists.get(tab)).maxSize + "+. ");
		}
		
		appendReward(ctx, sb, r, tab, iw, ih);
	}
	
	/**
	 * Returns 0 on success, 1301 for a format version above 4, and 1300 for a wrong magic number,
	 * an older version or any read error. All lists are cleared first, so a failed parse leaves
	 * them empty, and the timer and adapter are refreshed only on success.
	 */
	public final int loadTopData(final byte[] data, boolean cache){
		
		for (int i = 0; i < 6; i++) {
			final TopList tab = (TopList) tabLists.get(i);
			tab.entries.clear();
			tab.self = null;
		}
		
		Inflater inflater = null;
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bin);
			
			final int magic = in.readInt();
			if (magic != 0x201e39aa)
				return 1300;
			// The low nibble is the format version and must be exactly 4; the high nibble holds
			// flags.
			final byte ver = in.readByte();
			final int version = ver & 15;
			if (version > 4)
				return 1301;
			if (version < 4)
				return 1300;
			int flags = ((int)(ver & 0xf0)) >> 4;
			tournamentToday = ((flags & (0x1 << 1)) != 0);
			remainingSeconds = in.readInt();
			
			// A positive size means the capacities and entries are a raw deflate block of that
			// many bytes (nowrap Inflater); otherwise they are read from the same stream. The self
			// records after them always come from the outer stream.
			final int csize = in.readInt();
			DataInputStream din = in;
			final boolean hasCompressed = csize > 0;
			if (hasCompressed) {
				byte[] gzdata = new byte[csize];
				din.readFully(gzdata);
				final ByteArrayInputStream gzin = new ByteArrayInputStream(gzdata);
				inflater = new Inflater(true);
				din = new DataInputStream(new BufferedInputStream(new InflaterInputStream(gzin, inflater)));
			}
			
			//tab capacity in hundreds of entries (1 byte)
			for (int i = 0; i < 6; i++)
				((TopList) tabLists.get(i)).maxSize = (din.readByte() & 0xff) * 100;
			
			final byte[] dn = new byte[256];
			String u;
			
			// sessionId is 0 when there is no session name.
			UserNames.sessionId = (UserNames.sessionName = HermeticOverrides.getSessionName()) == null ? 0 : UserNames.getUserId();
			
			for (int i = 0; i < 6; i++) {
				TopList tab = (TopList) tabLists.get(i);
				// Each tab's entries end at an empty name, so an empty tab is just one empty
				// string. Every entry carries an id and a score, and the name is registered in
				// UserNames under that id.
				while (!CommonUtils.isNullOrEmpty(u = CommonUtils.readStringInto(din, dn))) {
					final int id = din.readInt();
					UserNames.putName(id, u);
					final RankEntry r = new RankEntry(u, id);
					r.score = din.readInt();
					// In the tournament total tab, a set top bit flags that three unsigned 16-bit
					// trophy counts follow, and the score keeps its lower 31 bits. For example,
					// 0x80000064 becomes 100 with trophies.
					if (i == 3) {
						if ((r.score & 0x80000000) != 0) {
							r.score =  (r.score & 0x7fffffff);
							r.gold = 0xffff & din.readShort();
							r.silver = 0xffff & din.readShort();
							r.bronze = 0xffff & din.readShort();
						}
					} else if (i == 5) {
						// A standing of 1, 2 or 3 gives one gold, silver or bronze trophy; any
						// other value gives none.
						r.horns = 0xff & din.readByte();
						final int orbStanding = 0xff & din.readByte();
						if (orbStanding == 1) {
							r.gold = 1;
						} else if (orbStanding == 2) {
							r.silver = 1;
						} else if (orbStanding == 3) {
							r.bronze = 1;
						}
					}
					tab.entries.add(r);
				}
			}

			// This closes only the inflating stream over the copied block. in stays open for the
			// self records; when nothing was compressed, din is in and is left open.
			if (hasCompressed)
				din.close();

			// A 'y' byte means the player's own records follow, one per tab in order 0 to 5, each
			// as a score and a next-rank value.
			if ((0xff & in.readByte()) == 'y') {
				final String thisUser = HermeticOverrides.getSessionName();
				final int thisUserId = UserNames.getUserId();
				RankEntry r;
				
				//xp
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				insertRank(r, in.readInt(), 0);
				
				//charity
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				insertRank(r, in.readInt(), 1);
				
				//valor
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				insertRank(r, in.readInt(), 2);
				
				//tournament total
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				final int orbPos = in.readInt();
				
				if ((r.score & 0x80000000) != 0) {
					r.score =  (r.score & 0x7fffffff);
					r.gold = 0xffff & in.readShort();
					r.silver = 0xffff & in.readShort();
					r.bronze = 0xffff & in.readShort();
				}
				
				insertRank(r, orbPos, 3);
				
				final BoardState gs = BoardState.instance;
				// Mirrors the tournament total and trophy counts into the board stats, setting
				// unsaved only when something changed.
				if (gs.stats.sweepCount != r.score || gs.stats.hitCount != r.gold || gs.stats.missCount != r.silver || gs.stats.evictCount != r.bronze) {
					gs.stats.sweepCount = r.score;
					gs.stats.hitCount = r.gold;
					gs.stats.missCount = r.silver;
					gs.stats.evictCount = r.bronze;
					gs.unsaved = true;
				}
				
				//today
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				insertRank(r, in.readInt(), 4);

				//yesterday
				r = new RankEntry(thisUser, thisUserId);
				r.score = in.readInt();
				final int orbPos5 = in.readInt();
				r.horns = 0xff & in.readByte();
				final int orbStanding = 0xff & in.readByte();
				if (orbStanding == 1) {
					r.gold = 1;
				} else if (orbStanding == 2) {
					r.silver = 1;
				} else if (orbStanding == 3) {
					r.bronze = 1;
				}
				insertRank(r, orbPos5, 5);
			}

			in.close();
			
			//fill in missing places
			for (int i = 0; i < 6; i++) {
				TopList tab = (TopList) tabLists.get(i);
				for (int j = 0; j < tab.entries.size(); j++) {
					final RankEntry e = (RankEntry)tab.entries.get(j);
					// Records from insertRank already have a non-zero place (index plus 1,
					// nextRank, or -1), so only entries still at 0 get their 1-based position.
					if (e.place == 0)
						e.place = j + 1;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return 1300;
		} finally {
			if (inflater != null)
				inflater.end();
		}
		
		if (cache) {
			BoardState bs = BoardState.instance;
			bs.buffer = data;
			bs.elapsedTotal = System.currentTimeMillis();
		}
		
		updateTimer();
		
		adapter.notifyDataSetChanged();
		
		return 0;
	}
	
	/**
	 * Selecting the current tab does nothing; otherwise the tab styles, timer and list are
	 * refreshed and the list scrolls to the top.
	 */
	public final void selectTab(int tab) {
		BoardState bs = BoardState.instance;
		if (bs.cost == tab)
			return;
		bs.cost = tab;
		updateTabs();
		updateTimer();
		adapter.notifyDataSetChanged();
		topList.scrollToTopFixed();
	}
	
	/**
	 * The tournament tab counts as selected for 3, 4 and 5, its total, today and yesterday
	 * sub-tabs. The sub-tab row shows only then, and otherwise its buttons are left unstyled.
	 */
	public final void updateTabs() {
		boolean pro = UApp.prefs.isPro();
		
		styleTab(xpTab, BoardState.instance.cost == 0, pro, true);
		styleTab(tournamentTab, BoardState.instance.cost >= 3, pro, true);
		
		styleTab(charityTab, BoardState.instance.cost == 1, pro, true);
		styleTab(valorTab, BoardState.instance.cost == 2, pro, true);
		
		final boolean subTabsVisible = BoardState.instance.cost >= 3;
		subTabsHolder.setVisibility(subTabsVisible ? 0 : 8);
		if (!subTabsVisible)
			return;
		
		styleTab(todayTab, BoardState.instance.cost == 4, pro, false);
		styleTab(yesterdayTab, BoardState.instance.cost == 5, pro, false);
		styleTab(totalTab, BoardState.instance.cost == 3, pro, false);
	}

	public final void updateTimer() {
		final TextView v = (TextView) root.findViewById(R.id.tvTimeRemain);
		
		// remainingSeconds minus whole seconds since elapsedTotal, floored at 0. For example, 600
		// with 90.5 s gone gives 510.
		final int secondsLeft = remainingSeconds <= 0 ? 0 : Math.max(remainingSeconds - (int) ((System.currentTimeMillis() - BoardState.instance.elapsedTotal) / 1000), 0);
		
		// INVISIBLE keeps the timer's space in the layout when it is hidden.
		final boolean vis = loading == 0 && BoardState.instance.cost == 4 && secondsLeft > 0;
		v.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		if (vis)
			v.setText(GuildScreen.formatMinutes(secondsLeft));
		if (loading != 0)
			return;
		// On the yesterday tab, a first entry with zero horns shows awaiting_awards. The message
		// is hidden otherwise, and left untouched while loading.
		final boolean noWinners = BoardState.instance.cost == 5 && ((TopList) tabLists.get(5)).entries.size() > 0 && ((RankEntry) ((TopList) tabLists.get(5)).entries.get(0)).horns == 0;
		final boolean noTournament = BoardState.instance.cost == 4 && tournamentToday;
		if (noWinners)
			msgText.setText(R.string.awaiting_awards);
		else if (noTournament)
			msgText.setText(R.string.no_tournament_for_today);
		msgText.setVisibility(noWinners || noTournament ? View.VISIBLE : View.GONE);
	}
}
