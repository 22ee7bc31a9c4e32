package com.mimeno.jcross.guild;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.guild.Animator2;
import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DimenRes;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.DungeonState;
import com.mimeno.jcross.GameEvents;
import com.mimeno.jcross.GuildListener;
import com.mimeno.jcross.LayoutRes;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ServerSync;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.Styles;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {
	/**
	 * Read once by showDialog to open the dungeon page and cleared there, so setting it affects
	 * only the next opening.
	 */
	static public boolean bOnStartGotoDungeon;
	static private LinearLayout sharedRowLayout;

	public BaseActivity ctx;
	public LayoutInflater inflater;
	public DialogOvr dlg;
	public float density;
	Animator2 bgDrawable;
	public boolean bGotoCategories;
	public boolean bGotoPuzzles;

	private DialogInterface.OnDismissListener dismissListener;
	GameEvents.ActionListener pageHost;
	private Runnable pendingAction;
	private Runnable onCancel;
	boolean pendingRefresh;

	/**
	 * Shared across instances; set just before show and cleared on dismiss.
	 */
	static private DialogOvr currentDialog;
	static private int lastCategoryId = -1;

	private SoundPool soundPool;
	private HashMap cachedViews;
	private int selectedIndex = -1;
	private boolean soundEnabled;

	private Guild guild;
	private WeakReference weakRef;

	View bgView;
	DungeonState.StateListener listener;
	DungameView dungeonView;

	private View headerView;
	private View bottomBar;
	private View bottomBar2;
	private View emptyView;
	private TextView titleView;
	private ImageView iconView;
	RelativeLayout rootLayout;
	RelativeLayout rootLayout2;

	ViewGroup container;

	private ViewGroup buildingContainer;
	private View headerView2;
	private ImageView iconView2;
	private HorizontalScrollView scrollView;
	private LinearLayout contentLayout;

	// Holds GuildMosaicView children
	private RealViewSwitcher mosaicSwitcher;
	public View backBtnHolderTop;
	private View anchorView;
	private View headerView3;
	private Animator2 collectHandler;
	private ObservableScrollView scrollView2;
	private ViewGroup bodyContainer2;
	private ViewGroup bodyContainer;
	private ViewGroup listContainer;
	private ViewGroup extraContainer;
	private String guildName;
	private TextView titleView2;
	private AvaView avatarView;
	private ProgrBarCircle statusView;
	private TextView countText;
	private View contentView;
	private View bottomView;
	private ImageView iconView3;

	private GuildAdapter buildingAdapter;
	private GuildAdapter questAdapter;
	private GuildAdapter craftAdapter;
	private GuildAdapter depositAdapter;
	private View depositHolder;

	GuildMapView mapView;
	private LimitedLinearLayout limitedLayout;

	private View.OnClickListener fastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignored while busy or when clicks come too quickly.
			if (!busy && checkFastClick(GuildDlg.this))
				openMap(true);
		}
	};

	private Runnable inventoryRefresh = new Runnable() {
		@Override
		public void run() {
			buildingAdapter.notifyDataSetChanged();
			refresh(false);
		}
	};

	private BuildingListener buildingListener = new BuildingListener() {
		@Override
		public void onBuildingChanged(Guild.Building building, int value, boolean flag) {
			// Buildings are rebuilt before the adapter and the rest of the view refresh, and guild
			// state is updated last.
			refreshBuildings(false);
			buildingAdapter.notifyDataSetChanged();
			refresh(false);
			updateGuildState();
		}
	};

	private void showDialog(BaseActivity ctx, DialogInterface.OnDismissListener dismissListener, Runnable pendingAction, Runnable onCancel, GameEvents.ActionListener pageHost, DungeonState.StateListener listener) {
		this.ctx = ctx;
		this.dismissListener = dismissListener;
		this.pendingAction = pendingAction;
		this.onCancel = onCancel;
		this.pageHost = pageHost;
		this.listener = listener;

		guild = Guild.inst;

		density = ctx.getResources().getDisplayMetrics().density;

		this.inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		soundEnabled = UApp.prefs.getBool("sound_guild", true);

		// Both registrations are undone in the dismiss listener below. Any path that drops the
		// dialog without dismissing it leaves them in place.
		this.ctx.registerDialog(this);
		DialogHost.instance.register(this);

		dlg = new DialogOvr(this.ctx, Styles.GuildDialog);

		BaseActivity.applyWindowStyle(this.ctx, dlg.getWindow());
		BaseActivity.applyWindowFlags(dlg.getWindow());
		// Lets the window resize when the soft keyboard opens.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);

		int layId = LayoutRes.layout_guild;
		rootLayout2 = (RelativeLayout) inflater.inflate(layId, null /* root */);
		BaseActivity.enableSoundFxReqByPref(rootLayout2);

		// Wood texture background behind the stone
		Animator2 woodDrawable = new Animator2(this.ctx, 0, "img/wood.jpg", true, density * 0.75f, 0, 0);
		rootLayout2.findViewById(ViewIds.wood_bg).setBackground(woodDrawable);

		// prepare guild main frame
		bgDrawable = new Animator2(this.ctx, 0, null, true, 0, DrawableRes.stone_bg, 0);

		this.rootLayout = (RelativeLayout) rootLayout2.findViewById(ViewIds.guild_frame);
		this.rootLayout.setBackground(bgDrawable);

		collectHandler = new Animator2(this.ctx, 0, null, true, 0, DrawableRes.stone_bg, 0);
		collectHandler.setAnimated(true);
		collectHandler.setCornerRadius(70);

		emptyView = rootLayout2.findViewById(ViewIds.level_panel);
		bottomBar = rootLayout2.findViewById(ViewIds.level_panel_inner);

		emptyView.setBackground(collectHandler);

		iconView2 = (ImageView) rootLayout2.findViewById(ViewIds.level_toggle_icon);
		bottomBar2 = rootLayout2.findViewById(ViewIds.level_toggle);
		titleView = (TextView) rootLayout2.findViewById(ViewIds.title_text);

		iconView3 = (ImageView) rootLayout2.findViewById(ViewIds.title_icon);
		iconView3.setVisibility(View.GONE);

		headerView = rootLayout2.findViewById(ViewIds.header);
		scrollView = (HorizontalScrollView) rootLayout2.findViewById(ViewIds.tabs_scroll);
		contentLayout = (LinearLayout) rootLayout2.findViewById(ViewIds.tabs);

		scrollView2 = (ObservableScrollView) rootLayout2.findViewById(ViewIds.main_scroll);

		headerView3 = rootLayout2.findViewById(ViewIds.fixed_header);
		bodyContainer = (ViewGroup) rootLayout2.findViewById(ViewIds.body_content);
		bodyContainer2 = (ViewGroup) rootLayout2.findViewById(ViewIds.stage_card);

		ImageView topBar = (ImageView) rootLayout2.findViewById(ViewIds.top_bar);
		topBar.setColorFilter(new PorterDuffColorFilter(0x8860A0F0, PorterDuff.Mode.MULTIPLY));
		contentView = rootLayout2.findViewById(ViewIds.info_content);
		bottomView = rootLayout2.findViewById(ViewIds.info_bottom);
		iconView = (ImageView) rootLayout2.findViewById(ViewIds.info_icon);
		updateTopBar(true);

		guildName = ServerSync.getGuildName();
		titleView2 = (TextView) rootLayout2.findViewById(ViewIds.guild_name);
		// With no guild name the title is hidden and avatarView stays null.
		if ( !Util.isEmpty(guildName) )
		{
			titleView2.setText(guildName);
			avatarView = rootLayout2.findViewById(ViewIds.avatar);
			avatarView.setPadPerc(0.01f);
			avatarView.load(this.ctx, GuildListener.current(), DialogHost.instance, 8);
		}
		else
		{
			titleView2.setVisibility(View.GONE);
		}

		statusView = (ProgrBarCircle) rootLayout2.findViewById(ViewIds.progress_circle);
		countText = (TextView) rootLayout2.findViewById(ViewIds.progress_text);

		View.OnClickListener collapseListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Each click flips the stored GU_COLLAPSE_LVL pref. animateExpand receives the
				// value the pref held before the click.
				boolean collapsed = !UApp.prefs.getBool("GU_COLLAPSE_LVL", false);
				UApp.prefs.putBool("GU_COLLAPSE_LVL", collapsed);
				animateExpand(!collapsed);
			}
		};
		iconView2.setOnClickListener(collapseListener);
		bottomBar2.setOnClickListener(collapseListener);

		// Same expression as in the click handler. With the pref unset (default false) this is
		// true.
		boolean collapsed = !UApp.prefs.getBool("GU_COLLAPSE_LVL", false);

		setStatusIcon(collapsed);
		setInfoVisible(collapsed);

		refreshBuildings(true);
		updateClassInfo();
		refreshPlayerSkills();
		fillStatsText();

		// Inventory grid
		CorrectGridView grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.inventory_grid);
		GuildAdapter.ItemGridMode mode = GuildAdapter.ItemGridMode.INVENTORY;
		buildingAdapter = new GuildAdapter(this.ctx, guild.inventory, mode, onItemTipClick);
		grid.setAdapter(buildingAdapter);
		setupGrid(grid, 7);

		depositHolder = rootLayout2.findViewById(ViewIds.deposit_holder);

		// The deposit section is hidden when the deposit is empty. This is evaluated once here.
		depositHolder.setVisibility(Guild.inst.deposit.items.isEmpty() ? View.GONE : View.VISIBLE);
		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.deposit_grid);
		depositAdapter = new GuildAdapter(this.ctx, guild.deposit, mode, onItemSelectClick);
		grid.setAdapter(depositAdapter);
		setupGrid(grid, 7);

		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.artifacts_grid);
		// Created with no item source; the ARTIFACTS mode supplies the content.
		questAdapter = new GuildAdapter(this.ctx, null, GuildAdapter.ItemGridMode.ARTIFACTS, onItemDetailClick);
		grid.setAdapter(questAdapter);
		setupGrid(grid, 5);

		grid = (CorrectGridView) rootLayout2.findViewById(ViewIds.craftifacts_grid);
		mode = GuildAdapter.ItemGridMode.CRAFTIFACTS;
		craftAdapter = new GuildAdapter(this.ctx, null, mode, onItemCraftClick);
		grid.setAdapter(craftAdapter);
		setupGrid(grid, 5);

		initMosaic();

		limitedLayout = (LimitedLinearLayout)rootLayout2.findViewById(ViewIds.map_holder);
		mapView = (GuildMapView)rootLayout2.findViewById(ViewIds.guild_map);
		// Respawn time is checked before the map is put into preview mode.
		Guild.inst.checkRespawnTime();
		mapView.setPreview(true);
		// The intro text is shown until the GUILD_MAP_TAPPED pref is set.
		if ( !UApp.prefs.getBool("GUILD_MAP_TAPPED", false) )
			mapView.setStrIntro(this.ctx.getString(StringIds.guild_map_intro));
		mapView.setOnClickListener(fastClickListener);

		// Collapsible section headers
		bindToggle(ViewIds.section1_header, ViewIds.section1, "GU_COLLAPSE1", null);
		bindToggle(ViewIds.section2_header, ViewIds.section2, "GU_COLLAPSE2", null);
		bindToggle(ViewIds.inventory_header, ViewIds.inventory_grid, "GU_COLLAPSE3", null);
		bindToggle(ViewIds.deposit_header, ViewIds.deposit_grid, "GU_COLLAPSE6", null);
		bindToggle(ViewIds.artifacts_header, ViewIds.artifacts_grid, "GU_COLLAPSE4", null);
		bindToggle(ViewIds.craftifacts_header, ViewIds.craftifacts_grid, "GU_COLLAPSE5", null);

		refresh(false);

		// Back buttons
		headerView2 = rootLayout2.findViewById(ViewIds.header_3_mini);
		headerView2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.onBackPressed();
			}
		});
		anchorView = rootLayout2.findViewById(ViewIds.root_content);
		backBtnHolderTop = rootLayout2.findViewById(ViewIds.back_btn_holder_top);
		// Hidden at start; its height is kept equal to the mini header by the layout listener.
		backBtnHolderTop.setVisibility(View.GONE);
		backBtnHolderTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.onBackPressed();
			}
		});

		// Header height depends on orientation
		rootLayout2.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				int lastHeight;
				@Override public void onGlobalLayout() {
					int w = rootLayout2.getWidth();
					int h = rootLayout2.getHeight();
					// requestLayout below triggers another global layout pass. Stopping on an
					// unchanged height keeps this from looping, and zero sizes mean the root is
					// not laid out yet. A width-only change is ignored.
					if ( w == 0 || h == 0 || h == lastHeight ) return;
					boolean landscape = w > h;
					int mins = (int)GuildDlg.this.ctx.getResources().getDimension(landscape ? DimenRes.header3_height_landscape : DimenRes.header3_height);
					headerView2.getLayoutParams().height = mins;
					headerView2.requestLayout();
					backBtnHolderTop.getLayoutParams().height = mins;
					backBtnHolderTop.requestLayout();
					lastHeight = h;
					showScrollHint();
				}
			});

		// Classes card opens the classes dialog
		rootLayout2.findViewById(ViewIds.classes_card).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!GuildDlg.this.checkFastClick(GuildDlg.this)) return;
				ClassesDlg dlg = new ClassesDlg();
				dlg.show(GuildDlg.this.ctx, GuildDlg.this, new Runnable() {
					public void run() {
						updateClassInfo();
						buildingAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Skills card opens the skills dialog
		rootLayout2.findViewById(ViewIds.skills_card).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!GuildDlg.this.checkFastClick(GuildDlg.this)) return;
				// ctx is null once the dialog has been dismissed, so a late click does nothing.
				if ( GuildDlg.this.ctx == null )
					return;

				SkillsDlg dlg = new SkillsDlg();
				dlg.show(GuildDlg.this.ctx, Guild.inst.playerSkills, GuildDlg.this, new Runnable() {
					public void run() {
						refreshPlayerSkills();
						buildingAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		// Join guild button
		rootLayout2.findViewById(ViewIds.join_guild_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkFastClick(GuildDlg.this)) return;
				JoinPage joinPage = new JoinPage(true);
				showPage(joinPage, bodyContainer2, null, true);
			}
		});
		// Leave Guild button
		rootLayout2.findViewById(ViewIds.leave_guild_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkFastClick(GuildDlg.this)) return;
				BaseActivity act = GuildDlg.this.ctx;
				showYesNoDlg(act, UApp.toUpper(act.getString(StringIds.leave_guild_confirm)), false, new Runnable() {
					@Override public void run() {
						Guild.inst.leaveGuild(true);
						// Leaves the guild first, then dismisses, which runs the teardown in the
						// dismiss listener.
						dlg.dismiss();
					}
				});
			}
		});

		dlg.setContentView(rootLayout2);

		// Show initial page: Join for non-members, chapters or dungeon for members
		if (!guild.bInGuild) {
			JoinPage joinPage = new JoinPage(false);
			// Shows the scroll hint again when this join page is closed.
			joinPage.closeCallback = new Runnable() {
				@Override public void run() {
					showScrollHint();
				}
			};
			showPage(joinPage, bodyContainer2, null, false);
		} else {
			// Ready quests take precedence over the dungeon request. With neither, no page is
			// shown here.
			ArrayList quests = Guild.inst.startReadyQuests(false);
			if (quests != null) {
				showPage(new ChapterPage(quests), bodyContainer2, null, false);
			} else if (bOnStartGotoDungeon && Guild.inst.curDungeon != null) {
				showPage(new GuildPageDungeon(), bodyContainer2, null, false);
			}
		}
		// Reset whether or not the dungeon page was shown, so the request applies to one opening
		// only.
		bOnStartGotoDungeon = false; // consume the flag
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				// Only clear the static reference if it still points at this dialog, so a newer
				// GuildDlg shown meanwhile stays current.
				if (currentDialog == dlg)
					currentDialog = null;
				DialogHost.instance.unregister(GuildDlg.this);
				// ctx is set to null further down, so teardown runs once even if dismiss is
				// delivered again. DialogHost unregistration still runs each time.
				if (GuildDlg.this.ctx == null)
					return;

				cancelHide();
				GuildDlg.this.ctx.unregisterDialog(GuildDlg.this);
				GuildDlg.this.ctx = null;
				GuildDlg.this.dlg = null;
				if (soundPool != null) {
					soundPool.release();
					soundPool = null;
					// cachedViews is cleared only when a SoundPool was created.
					cachedViews = null;
				}
				// Clean up mosaic views
				for (int i = 0; i < mosaicSwitcher.getChildCount(); i++) {
					GuildMosaicView mosaic = (GuildMosaicView) mosaicSwitcher.getChildAt(i);
					mosaic.onDismiss();
				}
				// Save guild state before closing
				Guild.inst.saveIfNeeded();

				if (dungeonView != null)
					dungeonView.saveZoom();

				if (GuildDlg.this.dismissListener != null)
					GuildDlg.this.dismissListener.onDismiss(dialog);

				// bGotoCategories takes precedence over bGotoPuzzles. Each flag is reset after its
				// callback, and both callbacks run only after the external dismiss listener.
				if ( GuildDlg.this.bGotoCategories )
				{
					if ( GuildDlg.this.pendingAction != null )
						GuildDlg.this.pendingAction.run();
					GuildDlg.this.bGotoCategories = false;
				}
				else if ( GuildDlg.this.bGotoPuzzles )
				{
					if ( GuildDlg.this.onCancel != null )
						GuildDlg.this.onCancel.run();
					GuildDlg.this.bGotoPuzzles = false;
				}
			}
		});
		currentDialog = dlg;
		dlg.show();

		// scroll to top so content is visible immediately without manual scroll
		if ( guild.bInGuild )
			scrollView2.post(new Runnable() { public void run() {
				scrollView2.scrollTo(0, 0); }});

		collectRewards();

		// Switch the window animation once the dialog is shown
		rootLayout2.postDelayed(new Runnable() {
			@Override public void run() {
				if ( dlg == null || !dlg.isShowing() )
					return;
				Activity act = GuildDlg.this.ctx;
				if ( act == null || act.isFinishing() )
					return;
				Window w = dlg.getWindow();
				if ( w == null )
					return;
				WindowManager.LayoutParams lp = w.getAttributes();
				if ( lp != null ) {
					lp.windowAnimations = Styles.DialogAnimation;
					w.setAttributes(lp);
				}
			}
		}, 400);
	}

	/**
	 * Returns the value of hasRewards in every branch, and the row tagged COLLECT_ALL exists
	 * afterwards exactly when it is true. Repeated calls with an unchanged result add or remove
	 * nothing.
	 */
	private boolean updateCollectAll() {
		boolean result = true;
		boolean hasRewards = collectLoot(true, false, null);
		ViewGroup bc = listContainer;
		View existing = bc.findViewWithTag("COLLECT_ALL");
		boolean exists = (existing != null);

		if (!hasRewards && exists) {
			removeFoundingView("COLLECT_ALL");
			result = false;
		} else if (hasRewards && !exists) {
			View row = (ViewGroup) inflater.inflate(LayoutRes.item_grid_guild_row, null);
			row.setTag("COLLECT_ALL");
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
			    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The row goes first. The child it pushes to index 1 gets a top margin to separate it
			// from the row, and that child's params must be MarginLayoutParams for this cast.
			bc.addView(row, 0, lp);
			if (bc.getChildCount() >= 2) {
				((ViewGroup.MarginLayoutParams) bc.getChildAt(1).getLayoutParams()).topMargin =
				    (int) ctx.getResources().getDimension(DimenRes.block_margin);
			}

			View button = row.findViewById(ViewIds.collect_all_btn);
			// Sound is prepared when the row appears, ahead of the first tap.
			preloadCollectSound();
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { if (checkFastClick(GuildDlg.this)) collectLoot(false, false, null); }
			});
		} else {
			result = exists;
		}
		return result;
	}

}
