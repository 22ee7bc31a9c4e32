package com.mimeno.jcross;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.SmoothScrollView;
import java.util.ArrayList;
import java.util.HashSet;
import unnamed.Achievements;
import unnamed.ActionModeListener;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BrowserButtonListener;
import unnamed.ClickListener;
import unnamed.CloudSyncActivity;
import unnamed.ColorPreset;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DelegatingAdapter;
import unnamed.DelegatingHolder;
import unnamed.DismissActionListener;
import unnamed.DwlCategory;
import unnamed.FileBrowserState;
import unnamed.GuildScreen;
import unnamed.HttpTask;
import unnamed.LayoutObserver;
import unnamed.LibraryPuzzle;
import unnamed.ListController;
import unnamed.ListTheme;
import unnamed.MapActionClickListener;
import unnamed.MapAdapter;
import unnamed.MapFolder;
import unnamed.MultiRoleAdapter;
import unnamed.NetTask;
import unnamed.OnMapChangeListener;
import unnamed.PuzzleActionListener;
import unnamed.SelectionActions;
import unnamed.ShaderBitmapDrawable;
import unnamed.TouchFeedbackListener;
import unnamed.UserResourceEntry;

public class MA
        extends CloudSyncActivity
        implements OnMapChangeListener, ActionModeListener
{
    /**
     * -1 means no page is pending. onStart consumes this value and resets it.
     */
    public static int pendingPage = -1;
    public static String currentFilter;
    public static String currentFolder;
    public static boolean needsRefresh;
    public MapFolder clueSet;
    public int scrollPosition;
    public BaseGame continueMap;
    public boolean isLoading;
    public MapAdapter adapter;
    public boolean needsScroll;
    public CorrectListView listView;
    public DragSortListView dragListView;
    public CorrectGridView gridView;
    public AbsListView listView2;
    public ListController listController;
    public SmoothScrollView topScroll;
    public int hintCount;
    public SmoothScrollView dragScroller;
    public int filterMode;
    public SmoothScrollView bottomScroll;
    public SmoothScrollView activeFastScroll;
    public boolean colorOn;
    public boolean colorOff;
    public boolean showNames;
    public boolean showTags;
    public boolean showSymbols;
    public boolean active;
    public int columnCount;
    public float density;
    public boolean loading;
    public NetTask dwlListTask;
    public NetTask dialogTask;
    public String pendingPuzzleName;
    public boolean hasPendingUpdate;
    public LibraryPuzzle lastSelected;
    public boolean dimmed;
    public boolean actionVisible;
    public Dialog progressDialog;
    public String queryText;
    public String continuePath;
    public boolean editMode2;
    public boolean allowDelete;
    public boolean destroyed;
    public View headerView;
    public View emptyView;
    public View footerView;
    public int themeIndex;
    public View loadingView;
    public int selectedIndex;
    public View buttonBar;
    public ProgrBarCircle progressBar;
    public ImageView bookmarkIcon;
    public ImageView avatarView;
    public int busyCount;
    public int activeLoads;
    public ShaderBitmapDrawable backgroundDrawable;
    public TextView titleView;
    public View authorBar;
    public TextView allTimeButton;
    public TextView countView;
    public TextView checkView;
    public View filterBwButton;
    public View filterColorButton;
    public ImageView filterIcon;
    public final ArrayList allPuzzles = new ArrayList<>();
    public final HashSet expandedIds = new HashSet<>();
    /**
     * Starts at 23, the same page that onStart opens by default.
     */
    public int sortMode = 23;
    public int lastSortIndex = 23;
    public final ArrayList dataList = new ArrayList<>();
    public ArrayList extraItems = new ArrayList<>();
    public final ClickListener folderClickListener = new ClickListener(this, 0);
    public final MultiRoleAdapter callbackB = new MultiRoleAdapter(16, this);
    public final DelegatingAdapter callbackA = new DelegatingAdapter(18, this);
    public final MapActionClickListener optionsListener = new MapActionClickListener(this, 11);
    public final MapActionClickListener cancelListener = new MapActionClickListener(this, 0);
    public final MapActionClickListener refreshListener = new MapActionClickListener(this, 2);
    public final ArrayList pageItems;
    public ArrayList allGroups;

    @Override
    public final void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        BaseActivity.applyScreenSettings(this, 0);
        onSyncStateChanged();
        updateActionModeTitle();

        // A redirected launch stops here, before any preference is read or any view is inflated.
        if (isRedirected()) {
            return;
        }

        this.allowDelete = UApp.instance.getBoolPref("MAPS_XRAYS", false);
        this.active = UApp.instance.getBoolPref("FILTER_PINNED", false);

        int v = UApp.instance.getIntPref(1, "TOP100_TYPE");
        this.hintCount = v;
        this.filterMode = UApp.instance.getIntPref(0, "TOP100_TYPE_SUB");

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View footer = inflater.inflate(R.layout.appbar_progr, null);
        this.footerView = footer;
        this.progressBar = (ProgrBarCircle) footer.findViewById(R.id.progr);
        this.progressBar.setMode(0);
        this.loadingView = this.footerView.findViewById(R.id.imgMenuInProgrMiddle);
        this.buttonBar = this.footerView.findViewById(R.id.imgMenuInProgrSide);

        setupLayout(R.layout.activity_maps,
                true, true, false, true, 0,
                false, new DelegatingHolder(16, this));

        this.headerView = findViewById(R.id.root);

        // A restored instance never reopens the started puzzle. The stored name is dropped, and
        // the saved path is replayed from onStart instead.
        if (bundle != null) {
            this.queryText = bundle.getString("com.mimeno.jcross.saveinst_vpath");
            if (!CommonUtils.isNullOrEmpty(this.queryText)) {
                this.actionVisible = true;
            }
            UApp.instance.removePref("started_puzzle");
            return;
        } else {
            // reopen a puzzle that was started before the activity was recreated
            String started = UApp.instance.getStringPref("started_puzzle", null);
            // A puzzle is reopened only if the stored path still resolves and the puzzle is
            // special. In every other case the list opens normally.
            if (CommonUtils.isNullOrEmpty(started)) {
                return;
            }

            BaseGame g = UApp.instance.library.findByPath(started);
            if (g != null) {
                if (g.isSpecial()) {
                    this.hasPendingUpdate = true;
                    this.dimmed = true;
                    startPuzzleActivity(g, false, false);
                    return;
                }
            }
            return;
        }

    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
        NetTask netTask = this.dwlListTask;
        if (netTask != null) {
            netTask.cancel();
            this.dwlListTask = null;
            // The load counter drops only when a list download was still pending. The zero check
            // keeps it from going negative, and the wait spinner is hidden only when the last load
            // ends.
            int count = this.activeLoads;
            if (count != 0) {
                this.activeLoads = count - 1;
                if (count - 1 == 0) {
                    ImageView spinner = this.avatarView;
                    if (spinner != null) {
                        spinner.clearAnimation();
                        this.avatarView.setVisibility(View.GONE);
                    }
                }
            }
        }
        this.allPuzzles.clear();
        this.lastSelected = null;
        NetTask dialogNetTask = this.dialogTask;
        if (dialogNetTask != null) {
            dialogNetTask.cancel();
            this.dialogTask = null;
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                this.progressDialog = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Ignored while a loading flag is set, which onResume clears. It also does nothing for a view
     * whose tag is not a BaseGame.
     */
    public void onEdMapCtx(View v) {
        if (this.loading) {
            return;
        }
        Object tag = v.getTag();
        if (!(tag instanceof BaseGame)) {
            return;
        }
        UserResourceEntry ge = (UserResourceEntry) tag;
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View root = inflater.inflate(R.layout.menu_ed_map, null);
        BaseActivity.enableSoundFxReqByPref(root);

        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(root);

        TextView btnEdit = (TextView) root.findViewById(R.id.edit);
        TextView btnRename = (TextView) root.findViewById(R.id.rename);
        // Edit and rename are disabled for solvable entries, and publish is disabled for completed
        // ones. The last argument of PuzzleActionListener selects the action: 0 to delete, 1 to
        // edit, 2 to rename, 3 to publish, 4 to share.
        if (ge.isSolvable()) {
            BaseActivity.disableView(btnEdit);
            BaseActivity.disableView(btnRename);
        } else {
            btnEdit.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 1));
            btnRename.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 2));
        }

        TextView btnPublish = root.findViewById(R.id.publish);

        if (ge.isCompleted()) {
            BaseActivity.disableView(btnPublish);
        } else {
            btnPublish.setOnTouchListener(new TouchFeedbackListener());
            btnPublish.setOnClickListener(new PuzzleActionListener(this, dialog, ge, 3));
        }

        root.findViewById(R.id.share)
                .setOnClickListener(new PuzzleActionListener(this, dialog, ge, 4));

        root.findViewById(R.id.delete)
                .setOnClickListener(new PuzzleActionListener(this, dialog, ge, 0));

        dialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] keys, int[] grantResults) {
        // Acts only on request code 30001, and only when the first result is a grant and read
        // access to external storage is held now.
        if (requestCode == 30001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // storage access granted: open the file browser dialog
                    FileBrowserState fb = new FileBrowserState(this);
                    String ok = getString(R.string.Ok);
                    fb.showOkButton = true;
                    if (ok != null) {
                        fb.okText = ok;
                    }
                    fb.onSelect = new ColorPreset(this, 25, fb);
                    fb.prepare();
                    fb.dialog = new CustomDialog(this);
                    LayoutInflater inf = (LayoutInflater) getSystemService("layout_inflater");
                    fb.view = inf.inflate(R.layout.dlg_file_browser, null);
                    fb.dialog.contentView.setMinimumHeight((int) getResources().getDimension(R.dimen.big_dlg_min_height));
                    ListView list = (ListView) fb.view.findViewById(R.id.list);
                    fb.listView = list;
                    list.setAdapter(fb.listAdapter);
                    fb.pathView = (TextView) fb.view.findViewById(R.id.txtPath);
                    fb.hintView = (TextView) fb.view.findViewById(R.id.txtHint);
                    fb.dialog.addButtonRes(R.string.Cancel, null);
                    if (fb.showOkButton) {
                        fb.okButton = fb.dialog.addButton(fb.okText, 0, true, new BrowserButtonListener(fb, 1));
                    }
                    TextView t = fb.pathView;
                    String p = fb.currentPath;
                    // Without a current path, the root "/" is shown.
                    if (p == null) {
                        p = "/";
                    }
                    t.setText(p);
                    fb.refresh();
                    fb.dialog.setContent(1, fb.view, false);
                    fb.dialog.show(true);
                    return;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.loading = false;
        UApp.instance.activityTracker.onActivityResumed();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String path = this.continuePath;
        // The live page URL is stored only when no continuation path is pending. An empty result
        // is not stored, and onCreate then treats the state as having no path.
        if (path == null) {
            path = buildPageUrl(null);
        }
        if (!CommonUtils.isNullOrEmpty(path)) {
            outState.putString("com.mimeno.jcross.saveinst_vpath", path);
        }
    }

    @Override
    public final void onStart() {
        String buf;
        super.onStart();

        BaseActivity.applyScreenSettings(this, 0);
        onSyncStateChanged();
        updateActionModeTitle();

        Window wnd = getWindow();
        BaseActivity.setupWindow(wnd);

        // While a started puzzle is being reopened from onCreate, the list is not bound. onStop
        // clears this flag, so the next onStart binds the list, and the dimmed flag then restores
        // the path from "started_puzzle_path".
        if (this.hasPendingUpdate) {
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.density = dm.density;
        // The default is 3 on screens at least 360 dp wide and 0 on narrower ones.
        this.columnCount = UApp.instance.getIntPref(UApp.instance.getScreenWidthDp() >= 360 ? 3 : 0, "MAP_PREVIEW_TYPE");

        this.colorOn = UApp.instance.getBoolPref("MAPS_SMALL_FONT_STD", false);

        // The default is true on phones and false on tablets.
        this.colorOff = UApp.instance.getBoolPref("MAPS_SMALL_FONT", !UApp.instance.isTablet());

        this.showNames = UApp.instance.getBoolPref("show_names", false);
        this.showTags = UApp.instance.getBoolPref("show_tags", true);
        this.showSymbols = UApp.instance.getBoolPref("SHOW_SYMBOLS", true);

        this.editMode2 = UApp.instance.getBoolPref("maps_editmode", true);

        // Keeps the index in 0..5, because it indexes themeStyles below.
        int tidx = CommonUtils.clampInt(UApp.instance.getListPref(1, "MAPS_LIST_THEME"), 0, 5);
        this.themeIndex = tidx;

        this.continueMap = null;
        String contPuzzle = UApp.instance.getStringPref("CONTINUE_PUZZLE", null);
        if (!CommonUtils.isNullOrEmpty(contPuzzle)) {
            BaseGame puzzle = UApp.instance.library.findByPath(contPuzzle);
            if (puzzle != null) {
                // The continue entry is offered only for a puzzle with a profile that is not
                // multi.
                if (puzzle.getProfile() != null) {
                    if (!puzzle.isMulti()) {
                        this.continueMap = puzzle;
                    }
                }
            }
        }
        // A null adapter means the views have not been bound yet. A recreated activity gets a new
        // instance, so it binds again.
        boolean firstTime = (this.adapter == null);
        if (firstTime) {
            // first start: bind the views and the list adapter

            View bottomBar = findViewById(R.id.bottomDlgHolder);
            this.emptyView = bottomBar;

            float scale = 0.6f * this.density;
            int resId = getIconResId();
            ListTheme[] themes = themeStyles;
            int color = themes[this.themeIndex].tintColor;

            ShaderBitmapDrawable drawable = new ShaderBitmapDrawable(
                    this,
                    R.drawable.linen3,
                    null,
                    scale,
                    resId,
                    color);
            this.backgroundDrawable = drawable;
            drawable.setAlphaValue(themes[this.themeIndex].alpha);

            this.emptyView.setBackgroundDrawable(drawable);

            this.titleView = (TextView) findViewById(R.id.textNSolved);
            this.titleView.setTypeface(UApp.instance.fonts[2].getTypeface(this));

            this.accountText = (TextView) findViewById(R.id.textLoggedIn);
            this.authorBar = findViewById(R.id.textLoggedInHolder);

            this.allTimeButton = (TextView) findViewById(R.id.btnTopAllTime);
            this.countView = (TextView) findViewById(R.id.btnTopWeek);
            this.checkView = (TextView) findViewById(R.id.btnTopNew);
            this.filterBwButton = findViewById(R.id.btnFilterBW);
            this.filterColorButton = findViewById(R.id.btnFilterColor);
            this.filterIcon = (ImageView) findViewById(R.id.imgPinnedFilter);
            this.bookmarkIcon = (ImageView) findViewById(R.id.imgBookmark);
            this.avatarView = (ImageView) findViewById(R.id.imgWait);

            setTopIcon(this.countView, R.drawable.ic_top100_week, true);
            setTopIcon(this.checkView, R.drawable.ic_top100_new, true);

            this.accountText.setOnClickListener(new MapActionClickListener(this, 6));
            onSyncStateChanged();

            this.bookmarkIcon.setOnClickListener(new MapActionClickListener(this, 7));

            this.adapter = new MapAdapter(this);
            this.listView = (CorrectListView) findViewById(R.id.list);
            this.dragListView = (DragSortListView) findViewById(R.id.draglist);
            this.gridView = (CorrectGridView) findViewById(R.id.grid);

            this.topScroll = (SmoothScrollView) findViewById(R.id.fast_scroll_list);
            this.dragScroller = (SmoothScrollView) findViewById(R.id.fast_scroll_draglist);
            this.bottomScroll = (SmoothScrollView) findViewById(R.id.fast_scroll_grid);

            this.listView.setItemsCanFocus(true);
            this.dragListView.setItemsCanFocus(true);

            updateGridSpacing();

            this.listView2 = this.dragListView;
            this.listController = this.dragListView;

            this.dragListView.setAdapter(this.adapter);

            this.activeFastScroll = this.dragScroller;
            this.activeFastScroll.attach(this.listView2, this.adapter);

            boolean queued = false;
            String restoredPath;

            // The first navigation is chosen in this order: a path restored from saved state, then
            // a path saved for a reopened puzzle, then a pending page (-1 means none), else the
            // default page 23. A handleUrlPath that returns false falls through to page 23.
            if (this.actionVisible) {
                queued = handleUrlPath(3, this.queryText);
            } else if (this.dimmed) {
                restoredPath = UApp.instance.getStringPref("started_puzzle_path", null);
                queued = handleUrlPath(3, restoredPath);
            } else if (MA.pendingPage == -1) {
                queued = false;
            } else {
                int pending = MA.pendingPage;
                navigateTo(pending, null, 3);
                queued = true;
            }

            if (!queued) {
                navigateTo(23, null, 3);
            }

            this.headerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutObserver(3, this));

        } else {

            boolean skip = true;
            if (this.continuePath != null) {
                // A continuation path that handleUrlPath does not accept falls back to a plain
                // refresh.
                skip = !handleUrlPath(4, this.continuePath);
            }

            if (skip) {
                refreshList();
                // 3600000 ms is one hour.
                requestDownloadList(3600000, false);
            }
            updateActionVisibility();

            // onStop recycles these bitmaps, so every later start must reload them before the
            // background is drawn again.
            this.backgroundDrawable.reloadBitmaps(this);

            this.adapter.readDimensions();
            this.adapter.notifyDataSetChanged();
            this.emptyView.invalidate();
        }

        // Paired with the removal in onStop, so each started instance is registered once.
        SelectionActions.instance.addListener(this);

        applyTheme(firstTime);

        updateTitleAndIcon();
        updateProgressAndCount();

        BaseActivity.enableSoundFxReqByPref(this.headerView);

        // Triggered on every start once 20 puzzles have been solved.
        if (Achievements.solvedTotal >= 20) {
            UApp.instance.onManySolved();
        }

        // Only one request is handled per start, in this priority: filter, then folder, then
        // refresh. A filter that is not in the category registry is dropped.
        if (!CommonUtils.isNullOrEmpty(MA.currentFilter)) {
            buf = MA.currentFilter;
            if (DwlCategory.registry.find(buf) != null) {
                this.pendingPuzzleName = buf;
                navigateTo(15, null, 4);
            }
        } else if (!CommonUtils.isNullOrEmpty(MA.currentFolder)) {
            buf = MA.currentFolder;

            openSearch(4, buf);
        } else if (MA.needsRefresh) {
            // The tip flag is set even when the request below is throttled.
            GuildScreen.sShowingTip = true;
            DismissActionListener dl = new DismissActionListener(15, this);

            // at most one request per second
            if (SystemClock.elapsedRealtime() >= GuildScreen.sLastCheckTime + 1000L) {
                GuildScreen.sLastCheckTime = SystemClock.elapsedRealtime();
                ClickListener folderCb = this.folderClickListener;
                DelegatingAdapter a2 = this.callbackA;
                MultiRoleAdapter adapter = this.callbackB;
                HttpTask httpT = new HttpTask(
                        this, dl, folderCb, null, a2, adapter, 1);
                GuildScreen.levelUp(this, httpT);
            }
        }

        // These statics are one-shot requests. They are consumed on every start, even when a
        // request above was not acted on.
        MA.currentFilter = null;
        MA.currentFolder = null;
        MA.needsRefresh = false;

        this.headerView.post(new ClickListener(this, 2));

        this.continuePath = null;
        // -1 marks "no pending page" for the next start.
        MA.pendingPage = -1;
        if (this.menu != null) {
            updateMenu(true, true, false);
        }

        applyState();

    }

    @Override
    public final void onStop() {
        // Expanded rows are forgotten on every stop.
        this.expandedIds.clear();
        SelectionActions.instance.removeListener(this);
        this.lastSelected = null;
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.progressDialog = null;
        }
        this.hasPendingUpdate = false;
        // The scroll position counter advances only when a load was in progress at stop time.
        if (this.isLoading) {
            this.scrollPosition++;
            this.isLoading = false;
        }
        // Releases the background bitmaps while stopped. The non-first branch of onStart reloads
        // them, so the shader and both bitmaps must be nulled here, not just recycled.
        ShaderBitmapDrawable d = this.backgroundDrawable;
        if (d != null) {
            d.shader = null;
            if (d.bitmap != null) {
                d.bitmap.recycle();
                d.bitmap = null;
            }
            if (d.decorBitmap != null) {
                d.decorBitmap.recycle();
                d.decorBitmap = null;
            }
        }
        super.onStop();
    }

    @Override
    public final void setBottomPadding(boolean addPadding) {
        // From API 35 on, the bottom padding is never changed here.
        if (Build.VERSION.SDK_INT >= 35) {
            return;
        }
        this.headerView.findViewById(R.id.bottomPadHolder).setPadding(0, 0, 0,
                (int) getResources().getDimension(
                        addPadding ? R.dimen.bar_bottom_sz_compact : R.dimen.bar_bottom_sz));
    }

    /**
     * Row count for the adapter, and it depends on the current mode. In list mode, a new state has
     * 4 fixed rows, 1 more row, another row when a continue puzzle exists, and the library root
     * items. For example, 10 root items plus a continue puzzle gives 2 + 4 + 10 = 16.
     */
    public final int getItemCount() {

        if (isListMode()) {
            if (!isNewState()) {
                // The data rows plus two extra rows.
                return this.dataList.size() + 2;
            } else {
                int base = 1;
                if (this.continueMap != null) {
                    base = 2;
                }
                return base + 4 + UApp.instance.library.rootItems.size();
            }
        }
        if (!isOfflineSource()) {
            // Online pages count the cells plus the entries, and a null entry list counts as zero.
            int count = this.clueSet.cells.size();
            ArrayList items = this.clueSet.entries;
            return (items != null ? items.size() : 0) + count;
        } else if (this.sortMode == 27) {
            // The count is 14 when folder spec 10 has items, else 13.
            return this.folderSpecs[10].count == 0 ? 13 : 14;
        } else if (this.sortMode == 4) {
            return 50;
        } else if (this.sortMode == 3) {
            return 33;
        } else if (this.sortMode == 5) {
            return this.allGroups.size();
        } else {
            int extra = 0;
            // One extra row appears only when there is more than one group. For example, 3 groups
            // give 4 rows and 1 group gives 1 row.
            if (this.sortMode == 8) {
                int base = UApp.instance.library.groupItems.size();
                if (UApp.instance.library.groupItems.size() > 1) {
                    extra = 1;
                }
                return base + extra;
            }
            if (this.sortMode == 13) {
                return UApp.instance.library.localItems.size() + this.extraItems.size();
            }
            return this.extraItems.size();
        }
    }

    public final void updateRecentCommentsAction() {
        boolean isOffline = isOfflineSource();
        // The item is shown only for an offline source in the hidden state with sort mode other
        // than 5. It is enabled whenever the source is offline.
        setMenuItemState(R.id.action_recent_comments,
                isOffline && isHiddenState() && this.sortMode != 5, isOffline);
        if (!isOffline) {
            return;
        }
        int saved = UApp.instance.getIntPref(0, "LAST_COMMENT_NOTIFY");
        int read = UApp.instance.getIntPref(0, "LAST_COMMENT_READEN");
        // The marked icon shows when the last notified comment counter is ahead of the last read
        // one.
        int iconRes = (saved > read) ? R.drawable.ic_chat_marked : R.drawable.ic_chat_white;
        setMenuItemIcon(R.id.action_recent_comments, iconRes);
    }
}
