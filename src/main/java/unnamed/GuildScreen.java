package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMapView;
import com.mimeno.jcross.g.GuildMosaicView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.PageHall;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;

import java.util.ArrayList;

/**
 * The guild screen: a dialog over the current activity with the guild map, the mosaic, the
 * inventory grids and a stack of pages (office, quests, shop, ...). HttpTask case 1 builds it;
 * levelUp and open are the entries from the title screen and the library.
 */
public final class GuildScreen implements InsetsListener, ActionModeListener {
    /** The guild's taming rank (ActionClickListener6 0 shows it times 13). */
    public float tamingLevel;

    /** The depository's view of an item (SequentialExecutorWorker 11): its tip with the depository's actions. */
    public void showDepositDialog(int itemId) {
        Item2 item = (Item2) BoardState.activeItemsById.get(itemId);
        if (item != null && activity != null) {
            showItemTip(activity, this, rootView, rootView, true, item, false, false, false, 2);
        }
    }

    /** Shows or hides the mosaic card (TaskRunnable2 27). */
    public void toggleMosaic() {
        if (mosaicSwitcher != null) {
            mosaicSwitcher.setVisibility(mosaicSwitcher.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }


    /** The dialog of the screen that is open, or null. */
    public static PopupHolder sPopupHolder;
    /** Set by the library before it opens the guild; decides the first page once. */
    public static boolean sShowingTip;
    /** Throttles the title screen's guild requests (elapsedRealtime). */
    public static long sLastCheckTime;
    /** Throttles the library menu's guild opening (elapsedRealtime). */
    public static long lastOpenTime;
    /** The object the last item tip was shown for, and when (currentTimeMillis). */
    public static Object sLastTipTarget;
    public static long sLastTipTime;
    public static BuildingRef lastPopupPet;
    public static long lastPopupTime;
    public static Building sActiveBuff;
    public static LinearLayout sBuffLayout;

    public CloudSyncActivity activity;
    public DialogInterface.OnDismissListener dismissListener;
    public Runnable primaryAction;
    public Runnable secondaryAction;
    /** The caller's sign-in and sync callbacks, handed on to the account dialogs. */
    public Object animHelper;
    public Object ticker;
    public BoardState boardState;
    public float density;
    public LayoutInflater inflater;
    public boolean soundEnabled;
    public PopupHolder dialog;
    public RelativeLayout rootView;
    public DecorDrawable frontBackground;
    public RelativeLayout frontHolder;
    public DecorDrawable levelBackground;
    public View levelHolderParent;
    public View levelHolderAni;
    public ImageView collapseLevelImage;
    public View levelClickableLine;
    public TextView headerText;
    public ImageView headerIcon;
    public LinearLayout titleHolder;
    public HorizontalScrollView shortcutsScroll;
    public LinearLayout shortcutsHolder;
    public ObservableScrollView scroll;
    public View emptyScroll;
    public ViewGroup scrollContentHolder;
    public ViewGroup pageHolder;
    public View headerRightButtonHolder;
    public View commentsHolder;
    public ImageView collapseShortcutsImage;
    public String currentTitle;
    public TextView nicknameText;
    /** The player's avatar in the header. */
    public AvaView avatarView;
    public ProgrBarCircle levelProgress;
    public TextView expText;
    public GuildListAdapter inventoryAdapter;
    public GuildListAdapter depositoryAdapter;
    public GuildListAdapter craftifactsAdapter;
    public View tipView;
    public RealViewSwitcher mosaicSwitcher;
    /** The mosaic shown by the switcher's middle screen (screen i shows firstIndex + i - 1). */
    public int firstIndex;
    public int pageCount;
    public View navLeft;
    public View navRight;
    public LimitedLinearLayout cardHolder;
    public GuildMapView mapView;
    public View headerHolder;
    /** The bar under the pages (the tavern shows it). */
    public View bottomBar;
    public View fullscreenHolder;
    public View backButtonHolder;
    /** True while the map is open full size. */
    public boolean mapShown;
    public boolean loaded;
    public boolean paused;
    public boolean scrollPending;
    public int lastSoundId;
    public int bottomInset;
    public int barSize;
    public boolean barVertical;
    public ViewGroup dungeonRoot;
    public DungameView dungeonView;
    public DungameView dungame;
    public Runnable pendingRunnable;
    public final DelayedHint updateTask = new DelayedHint(this, 4);
    /** Handed to the office's rows: the screen's own holders and its refresh tasks. */
    public Object helper;
    public Object resultSink;
    public final DelayedHint clickTask = new DelayedHint(this, 5);
    public final DelayedHint dismissTask = new DelayedHint(this, 6);
    public final ArrayList<PageEntry> pageStack = new ArrayList<>();
    /** The level and skills stats text (txtStats) and the level shown last. */
    public int shownLevel = -1;
    private long lastClickTime;
    private Object lastClickTarget;
    private SoundPool soundPool;
    private final SparseIntArray soundIds = new SparseIntArray();

    public final View.OnClickListener inventoryListener = new ItemTipListener(this, 0);
    public final View.OnClickListener depositoryListener = new ItemTipListener(this, 1);
    public final View.OnClickListener artifactsListener = new ItemTipListener(this, 2);
    public final View.OnClickListener craftifactsListener = new ItemTipListener(this, 3);
    public final View.OnClickListener mapClickListener = new GuildClickListener(this, 9);

    /** One entry of the page stack: a page, or a plain view shown over the screen (the map). */
    public static final class PageEntry {
        public BasePage page;
        public View view;
    }

    // ---------------------------------------------------------------- opening and closing

    /**
     * The title screen's entry: a pending level-up is shown first, then the task builds the
     * screen.
     */
    public static void levelUp(Activity activity, Runnable task) {
        checkLevelUpThen(activity, task);
    }

    /** The library menu's entry; the same as levelUp. */
    public static void open(Activity activity, Runnable task) {
        checkLevelUpThen(activity, task);
    }

    private static void checkLevelUpThen(Activity activity, Runnable task) {
        BoardState state = BoardState.instance;
        state.updateProductions();
        if (state.pendingLevels > 0 && activity instanceof BaseActivity) {
            showLevelUpLoot((BaseActivity) activity, task);
        } else {
            task.run();
        }
    }

    /** Shows the loot of the levels gained since the last look, then runs next. */
    public static void showLevelUpLoot(BaseActivity activity, Runnable next) {
        BoardState state = BoardState.instance;
        Dialog2 loot = state.collectLevelUpLoot();
        state.markChanged(true);
        if (loot == null) {
            if (next != null) {
                next.run();
            }
            return;
        }
        new GuildLootDialog().show(activity, 2, null, loot, next == null ? null : new ClickHandler5(7, null, next, false));
    }

    public void checkLevelUp(boolean withSound) {
        if (boardState.pendingLevels > 0 && activity != null) {
            if (withSound) {
                playSound(R.raw.coins2, false);
            }
            showLevelUpLoot(activity, new DelayedHint(this, 5));
        }
    }

    public void grantExpPacks() {
        checkLevelUp(true);
    }

    /** Closes the whole screen. */
    public void closeScreen() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Called by GuildDismissListener when the dialog is gone. */
    public void onDismissed(DialogInterface d) {
        while (!pageStack.isEmpty()) {
            PageEntry entry = pageStack.remove(pageStack.size() - 1);
            if (entry.page != null) {
                entry.page.close(false);
            }
        }
        if (activity != null) {
            activity.getHandler().removeCallbacks(updateTask);
            activity.activeScreens.remove(this);
        }
        if (sPopupHolder == dialog) {
            sPopupHolder = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        boardState.persist();
        if (dismissListener != null) {
            dismissListener.onDismiss(d);
        }
        activity = null;
    }

    /**
     * True when a click on target may act: a repeated click on the same target within 400 ms is
     * dropped; another target always passes.
     */
    public boolean isClickAllowed(Object target, boolean remember) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime > 400L) {
            if (remember) {
                lastClickTime = now;
                lastClickTarget = target;
            }
            return true;
        }
        return target != lastClickTarget;
    }

    /** False while the screen is gone or the click comes too soon. */
    public boolean isInteractionAllowed(Dialog d, boolean remember) {
        return activity != null && dialog != null && isClickAllowed(d, remember);
    }

    /** A page's dialog d was closed: true while the screen is still open (its follow-up may act). */
    public boolean closeDialog(Dialog d, boolean closed) {
        return activity != null && dialog != null && dialog.isShowing();
    }

    // ---------------------------------------------------------------- pages

    public void pushPage(BasePage page) {
        pushPageFull(page, pageHolder, true);
    }

    /** Opens page over holder: the main scroll is hidden and the back button shown. */
    public void pushPageFull(BasePage page, ViewGroup holder, boolean animate) {
        if (page == null || activity == null) {
            return;
        }
        PageEntry top = currentPageEntry();
        if (top != null && top.page != null) {
            top.page.onPause();
        }
        page.attach(this, holder);
        PageEntry entry = new PageEntry();
        entry.page = page;
        pageStack.add(entry);
        holder.setVisibility(View.VISIBLE);
        if (page.root != null) {
            // (a page may have no view of its own)
            page.root.setPadding(page.root.getPaddingLeft(), page.root.getPaddingTop(), page.root.getPaddingRight(), bottomInset);
        }
        page.show(animate);
        page.onResume();
        scroll.setVisibility(View.GONE);
        updateHeader();
    }

    /** The navigation bar's height: the open page keeps its content above it. */
    @Override
    public void onInsetsChanged(int inset, boolean adjusted) {
        bottomInset = inset;
        PageEntry top = currentPageEntry();
        if (top != null && top.page != null && top.page.root != null) {
            View root = top.page.root;
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), inset);
            top.page.onLayout();
        }
    }

    public PageEntry currentPageEntry() {
        return pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1);
    }

    public boolean hasPage() {
        return !pageStack.isEmpty();
    }

    /** True when the top entry is a page (not the map view). */
    public boolean hasChildPage() {
        PageEntry entry = currentPageEntry();
        return entry != null && entry.page != null;
    }

    /** Closes the top page, if it allows it; the page below is resumed. */
    public void closePage() {
        PageEntry entry = currentPageEntry();
        if (entry == null) {
            return;
        }
        if (entry.page != null) {
            if (!entry.page.canClose()) {
                return;
            }
            pageStack.remove(pageStack.size() - 1);
            entry.page.close(true);
        } else {
            pageStack.remove(pageStack.size() - 1);
            if (entry.view == mapView) {
                toggleMap(false);
                return;
            }
            ((ViewGroup) entry.view.getParent()).removeView(entry.view);
        }
        afterPageClosed();
    }

    private void afterPageClosed() {
        PageEntry top = currentPageEntry();
        if (top != null && top.page != null) {
            top.page.onResume();
            top.page.onRefresh();
        }
        if (pageStack.isEmpty()) {
            pageHolder.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
            refresh(true, true, false, false);
        }
        updateHeader();
    }

    /** Closes every page and the full-size map. */
    public void hideAll() {
        while (!pageStack.isEmpty()) {
            PageEntry entry = currentPageEntry();
            if (entry.page != null) {
                pageStack.remove(pageStack.size() - 1);
                entry.page.close(false);
            } else {
                closePage();
            }
        }
        afterPageClosed();
    }

    /** Back: the top page may handle it or refuse; otherwise it closes, or the screen does. */
    public void onBackPressed() {
        PageEntry entry = currentPageEntry();
        if (entry == null) {
            closeScreen();
            return;
        }
        if (entry.page != null && (entry.page.onBackPressed() || !entry.page.canGoBack())) {
            return;
        }
        closePage();
    }

    public void closeDungeon(boolean animate) {
        PageEntry entry = currentPageEntry();
        if (entry != null && entry.page instanceof PageDungeon) {
            closePage();
        }
        dungeonView = null;
        dungame = null;
        dungeonRoot = null;
    }

    /** Header: the top page's title, or the guild's; the back button shows over pages. */
    public void updateHeader() {
        if (rootView == null) {
            return;
        }
        PageEntry entry = currentPageEntry();
        boolean over = entry != null;
        backButtonHolder.setVisibility(over ? View.VISIBLE : View.GONE);
        EnterAction place = entry != null && entry.page != null ? entry.page.gridLayout : null;
        if (place != null) {
            headerText.setText(place.textRes);
        } else {
            headerText.setText(mapShown ? R.string.territory : R.string.adventurers_guild);
        }
        headerRightButtonHolder.setVisibility(over ? View.GONE : View.VISIBLE);
        commentsHolder.setVisibility(entry != null && entry.page instanceof Pages.PageTavern ? View.VISIBLE : View.GONE);
    }

    /** Sets the header text (null: the page's or the guild's title) and icon (0: none). */
    public void setHeader(String title, int iconRes) {
        if (title == null) {
            updateHeader();
        } else {
            headerText.setText(title);
        }
        headerIcon.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
        if (iconRes != 0) {
            headerIcon.setImageResource(iconRes);
        }
    }

    /** The page class that a building type opens, or null (BuildingDialog handles the rest). */
    public static Class<?> pageClassFor(int buildingType) {
        for (EnterAction place : BoardState.gridLayouts) {
            if (place != null && place.buildingType == buildingType) {
                return pageClassById(place.id);
            }
        }
        return null;
    }

    /** The page class of a page id. */
    public static Class<?> pageClassById(int pageId) {
        switch (pageId) {
            case 1: return Pages.PageQuest.class;
            case 2: return Pages.PageExpedition.class;
            case 3: return PageDungeon.class;
            case 4: return PageOffice.class;
            case 5: return Pages.PageShop.class;
            case 6: return Pages.PageBourse.class;
            case 7: return Pages.PageCauldron.class;
            case 8: return Pages.PageTavern.class;
            case 9: return PageHall.class;
            case 10: return Pages.PageProjects.class;
            case 16: return Pages.PageQuestArchive.class;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- the map

    /** Opens the map full size over the screen, or puts it back into its card. */
    public void toggleMap(boolean open) {
        if (open == mapShown || mapView == null) {
            return;
        }
        mapShown = open;
        if (open) {
            UApp.settings.putBoolean("GUILD_MAP_TAPPED", true);
            mapView.setStrIntro(null);
            mapView.setOnClickListener(null);
            cardHolder.removeView(mapView);
            mapView.setPreview(false);
            // the full-size map takes taps for this screen
            mapView.gameState = activity;
            mapView.tutorialHost = this;
            mapView.touchEnabled = true;
            pageHolder.addView(mapView, new ViewGroup.LayoutParams(-1, -1));
            pageHolder.setVisibility(View.VISIBLE);
            PageEntry entry = new PageEntry();
            entry.view = mapView;
            pageStack.add(entry);
            scroll.setVisibility(View.GONE);
            updateHeader();
        } else {
            for (int i = pageStack.size() - 1; i >= 0; i--) {
                if (pageStack.get(i).view == mapView) {
                    pageStack.remove(i);
                }
            }
            mapView.clearAnimation();
            pageHolder.removeView(mapView);
            cardHolder.addView(mapView, new ViewGroup.LayoutParams(-1, -1));
            mapView.setPreview(true);
            mapView.setOnClickListener(mapClickListener);
            afterPageClosed();
        }
    }

    /** The view that holds the screen's attention (the map while it is open). */
    public static final class Focus {
        public View view;
    }

    public final Focus focus = new Focus();

    public boolean isActive() {
        return activity != null && dialog != null && dialog.isShowing();
    }

    public Focus getFocus() {
        if (focus.view == null && mapShown) {
            focus.view = mapView;
        }
        return focus;
    }

    /** Takes the focus for view: with force always, else only when nobody else has it. */
    public boolean claimFocus(View view, boolean force) {
        if (force || focus.view == null || focus.view == view) {
            focus.view = view;
            return true;
        }
        return false;
    }

    /** Refreshes the panels after a map action; onTarget tells the quests their target was reached. */
    public void refreshPanels(boolean inventory, boolean tabs, boolean onTarget, boolean level) {
        refresh(inventory || onTarget, tabs, level, true);
        if (onTarget) {
            refreshQuestPage(true);
        }
    }

    /**
     * Sells a building's ready goods from the map when the warehouse has no room for them; returns
     * whether the sell dialog opened.
     */
    public boolean trySellItem(Building source, BaseActivity activity, Object upgradeListener, Object buildingListener,
                               boolean fromMap, boolean quiet) {
        if (source.isEmpty() || BoardState.instance.getFreeSpace(source.getTask()) > 0) {
            return false;
        }
        showProductConvertDialog(activity, source.getTask(), source.getCount(), new SellTask(source));
        return true;
    }

    /** Turns a building's ready goods into coins (half a coin each, at least one). */
    public static final class SellTask implements Runnable {
        public final Building building;

        public SellTask(Building building) {
            this.building = building;
        }

        @Override
        public void run() {
            BoardState state = BoardState.instance;
            int count = building.getCount();
            if (count > 0) {
                state.inventory.add(BoardState.ITEM_COIN, Math.max(count / 2, 1));
                building.clearProgress();
                state.markChanged(true);
            }
        }
    }

    // ---------------------------------------------------------------- refreshing

    /** Refreshes the grids, tabs and texts; inventory true also rebinds the item grids. */
    public void refresh(boolean inventory, boolean tabs, boolean level, boolean map) {
        if (activity == null || rootView == null) {
            return;
        }
        boardState.updateProductions();
        if (inventory) {
            inventoryAdapter.notifyDataSetChanged();
            depositoryAdapter.notifyDataSetChanged();
            craftifactsAdapter.notifyDataSetChanged();
            tipView.setVisibility(boardState.cache.entries.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (tabs) {
            refreshTabs(false);
        }
        if (level) {
            refreshLevelStats(false);
            buildStatsText();
        }
        if (map && mapView != null) {
            mapView.invalidate();
        }
    }

    /** The shortcut row: one button per open place; a locked place is not shown. */
    public void refreshTabs(boolean animate) {
        if (shortcutsHolder == null) {
            return;
        }
        shortcutsHolder.removeAllViews();
        int size = (int) activity.getResources().getDimension(R.dimen.guild_tabs_h);
        for (Building building : boardState.allies) {
            if (building == null || building.stage <= 0) {
                continue;
            }
            Class<?> pageClass = pageClassFor(building.typeId);
            if (pageClass == null) {
                continue;
            }
            ToolbarItem item = new ToolbarItem(activity);
            styleShortcut(activity, item, density, true, true, -1, false, false, false);
            int icon = GuildMapView.iconForBuilding(building); // the map's status icon, else the icon of the place it opens
            for (EnterAction place : BoardState.gridLayouts) {
                if (icon == 0 && place != null && place.buildingType == building.typeId) {
                    icon = place.iconRes;
                }
            }
            item.setImageResource(icon);
            item.setTag(building);
            item.setOnClickListener(new ShortcutClickListener(this, pageClass));
            shortcutsHolder.addView(item, new LinearLayout.LayoutParams(size, size));
        }
        updateShortcutVisibility(false);
    }

    public void refreshOfficeOpen() {
        PageEntry entry = currentPageEntry();
        if (entry != null && entry.page instanceof PageOffice) {
            ((PageOffice) entry.page).refreshList(false);
        }
    }

    public void refreshQuestView() {
        refresh(true, true, true, true);
    }

    /** A round of avatar maps started or arrived (SelectionActions): the header's avatar asks for or shows its map. */
    @Override
    public void updateAvatar(SelectionActions actions, boolean started, boolean finished, ArrayList batch) {
        if (avatarView != null && activity != null) {
            avatarView.tryLoadMap(activity, actions, started, batch);
        }
    }

    /** The quest page shown lists the quests again (list: they are looked at first); another page refreshes. */
    public void refreshQuestPage(boolean list) {
        PageEntry entry = currentPageEntry();
        if (entry != null && entry.page instanceof Pages.PageQuest) {
            ((Pages.PageQuest) entry.page).refreshQuests(list);
        } else if (entry != null && entry.page != null) {
            entry.page.onRefresh();
        }
    }

    /**
     * The shortcut row folds (pref GU_COLLAPSE_SHORTCUTS). When it is folded or unfolded by a tap, the row slides:
     * its buttons (mainContent) move up out of it while its height (shortcutHolder) goes to 0, and back
     * (SlideAnimationUpdater). init and the refreshes that change nothing only show the state.
     */
    public void updateShortcutVisibility(boolean init) {
        boolean collapsed = UApp.settings.getBoolean("GU_COLLAPSE_SHORTCUTS", false);
        collapseShortcutsImage.setImageResource(collapsed ? R.drawable.ic_gu_expand : R.drawable.ic_gu_collapse);
        if (init) {
            mainContent = shortcutsHolder;
            shortcutHolder = shortcutsScroll;
        }
        boolean changed = !init && shortcutsCollapsed != collapsed;
        shortcutsCollapsed = collapsed;
        int full = 0;
        if (changed && mainContent != null && shortcutHolder.getWidth() > 0) {
            // the buttons' own height (the folded row has none to give them)
            mainContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            full = mainContent.getMeasuredHeight();
        }
        if (!changed || full <= 0) {
            shortcutsScroll.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            return;
        }
        shortcutsScroll.setVisibility(View.VISIBLE);
        ValueAnimator slide = ValueAnimator.ofFloat(0.0F, 1.0F);
        slide.setDuration(250L);
        slide.addUpdateListener(collapsed ? new SlideAnimationUpdater(this, 0, -full, full, 0)
                : new SlideAnimationUpdater(this, -full, 0, 0, full));
        slide.start();
    }

    public View mainContent;
    public View shortcutHolder;
    public boolean shortcutsCollapsed;

    public void setTitleVisible(boolean visible) {
        titleHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The level circle and the experience line of the header. */
    public void refreshLevelStats(boolean init) {
        int level = boardState.getLevel();
        updateLevelCircle(activity, false, levelProgress, 0, !init && shownLevel != -1 && shownLevel != level, false);
        shownLevel = level;
        String remaining = remainingXpText(activity, false, true);
        expText.setText(remaining == null ? "" : remaining);
    }

    public void refreshClassInfo() {
        TextView classText = (TextView) rootView.findViewById(R.id.txtClass);
        if (classText != null) {
            classText.setText(boardState.getClassName(activity));
        }
    }

    public void buildStatsText() {
        TextView stats = (TextView) rootView.findViewById(R.id.txtStats);
        if (stats == null) {
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        boardState.appendStats(activity, ssb);
        stats.setText(ssb);
    }

    public void updateScrollHint() {
        View hint = rootView.findViewById(R.id.scrollHint);
        if (hint == null) {
            return;
        }
        boolean show = !UApp.settings.getBoolean("GUILD_SCROLL_HINT_SHOWN", false)
                && scroll.getChildCount() > 0 && scroll.getChildAt(0).getHeight() - scroll.getHeight() > (int) (72.0F * density);
        hint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------- quests

    /**
     * Quests of a chapter that can start now are started and shown on the chapter page. Returns
     * whether a page was opened; probe only looks.
     */
    public boolean findChapterQuests(boolean probe, boolean showPage) {
        ArrayList<Quest> started = boardState.startReadyQuests(probe);
        if (started == null || started.isEmpty()) {
            return false;
        }
        if (!probe && showPage && activity != null) {
            Pages.PageChapter page = new Pages.PageChapter();
            page.quests = started;
            pushPage(page);
        }
        return true;
    }

    public void runRewardDialog(Dialog2 reward, boolean special, boolean withSound, boolean checkLevel) {
        if (activity == null || reward == null) {
            return;
        }
        if (withSound) {
            playCoinSound();
        }
        new GuildLootDialog().show(activity, special ? 3 : 1, null, reward,
                new ClickHandler5(7, this, new DelayedHint(this, checkLevel ? 9 : 5), false));
    }

    // ---------------------------------------------------------------- mosaics

    /** Fills switcher screen idx with the mosaic it shows (firstIndex + idx - 1). */
    public void updateMosaicItem(int idx) {
        int index = firstIndex + idx - 1;
        if (idx < 0 || idx >= mosaicSwitcher.getChildCount() || index < 0 || index >= pageCount) {
            return;
        }
        GuildMosaicView view = (GuildMosaicView) mosaicSwitcher.getChildAt(idx);
        boolean done = index < boardState.mosaicsDone;
        view.loadMosaic(0, index, BoardState.MOSAICS[index], true, done ? -1 : boardState.mosaicProgress, 0);
        if (navLeft != null) { // the opening binds the first screen before the arrows (HttpTask case 1)
            updateChapterArrows(-1);
        }
    }

    public void prepareScreen(int idx) {
        updateMosaicItem(idx);
    }

    /** After a switch, the screens are rotated so the shown one stays in the middle. */
    public void onMosaicSwitched(int which) {
        if (which == 0 && firstIndex > 1) {
            View v = mosaicSwitcher.getChildAt(2);
            mosaicSwitcher.removeView(v);
            mosaicSwitcher.addView(v, 0);
            mosaicSwitcher.setCurrentScreen(1);
            firstIndex--;
        } else if (which == 2 && firstIndex < pageCount - 2) {
            View v = mosaicSwitcher.getChildAt(0);
            mosaicSwitcher.removeView(v);
            mosaicSwitcher.addView(v, 2);
            mosaicSwitcher.setCurrentScreen(1);
            firstIndex++;
        }
        if (boardState.mosaicsDone >= pageCount) {
            UApp.settings.putInt("GU_SHOW_MOSAIC_IND", firstIndex + mosaicSwitcher.getCurrentScreen() - 1);
        }
        updateChapterArrows(-1);
    }

    /** The arrows: none left of the first mosaic, none right of the last; -1 uses the switcher's screen. */
    public void updateChapterArrows(int screenIdx) {
        int cs = screenIdx == -1 ? mosaicSwitcher.getCurrentScreen() : screenIdx;
        int index = firstIndex + cs - 1;
        navLeft.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        navRight.setVisibility(index < pageCount - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Moves the switcher one screen left (-1) or right (1). */
    public void scrollMosaic(int step) {
        int cs = mosaicSwitcher.getCurrentScreen() + step;
        if (cs < 0 || cs > 2) {
            return;
        }
        updateMosaicItem(cs);
        mosaicSwitcher.snapToScreen(cs);
    }

    // ---------------------------------------------------------------- sounds

    public void loadSound(int rawRes, boolean play) {
        if (!soundEnabled || activity == null) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundIds.get(rawRes, 0) == 0) {
            soundIds.put(rawRes, soundPool.load(activity, rawRes, 1));
        }
        if (play) {
            playSound(rawRes, false);
        }
    }

    public void playSound(int rawRes, boolean quiet) {
        if (!soundEnabled || activity == null) {
            return;
        }
        loadSound(rawRes, false);
        float volume = quiet ? 0.4F : 1.0F;
        lastSoundId = soundPool.play(soundIds.get(rawRes), volume, volume, 1, 0, 1.0F);
    }

    public void playCoinSound() {
        playSound(R.raw.coins2, false);
    }

    public void playCoinSoundQuiet() {
        playSound(R.raw.coins2, true);
    }

    public void playCollectSound() {
        playSound(R.raw.collect, false);
    }

    // ---------------------------------------------------------------- static helpers

    /** Grid of item cells: columns across; scroll off keeps the grid at its full height. */
    public static void setupInventoryGrid(CorrectGridView grid, int columns, boolean fixedColumns, boolean noScroll) {
        grid.setNumColumns(columns);
        grid.setStretchMode(fixedColumns ? CorrectGridView.STRETCH_COLUMN_WIDTH : CorrectGridView.STRETCH_SPACING);
                grid.setFocusable(false);
    }

    /**
     * A header that folds its body in and out; the state is kept under prefKey. onToggle runs
     * after each change.
     */
    public static void bindCollapsibleSection(View root, ObservableScrollView scroll, int headerId, int bodyId,
                                              String prefKey, Runnable onToggle) {
        TextView header = (TextView) root.findViewById(headerId);
        View body = root.findViewById(bodyId);
        if (header == null || body == null) {
            return;
        }
        boolean collapsed = UApp.settings.getBoolean(prefKey, false);
        styleSectionHeader(header, collapsed);
        body.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        header.setOnClickListener(new SectionToggleListener(header, body, prefKey, onToggle));
    }

    public static void styleSectionHeader(TextView header, boolean collapsed) {
        header.setCompoundDrawablesWithIntrinsicBounds(0, 0, collapsed ? R.drawable.ic_gu_expand : R.drawable.ic_gu_collapse, 0);
    }

    /** Folds a body in or out with a short fade. */
    public static void animateSection(View body, boolean show) {
        body.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
            anim.setDuration(200L);
            body.startAnimation(anim);
        }
    }

    /**
     * Folds an archive section in or out; onExpand fills the body before it is shown, and the
     * scroll brings the header to the top.
     */
    public static void animateSection(android.widget.ScrollView scroll, GuildScreen host, Object controller, ViewGroup header,
                                      ViewGroup body, boolean expand, Runnable onExpand) {
        if (expand && onExpand != null) {
            onExpand.run();
        }
        animateSection(body, expand);
        if (expand && scroll != null) {
            scroll.post(new ScrollToTask(scroll, header));
        }
    }

    /** Scrolls a scroll view to a child's top. */
    public static final class ScrollToTask implements Runnable {
        public final android.widget.ScrollView scroll;
        public final View child;

        public ScrollToTask(android.widget.ScrollView scroll, View child) {
            this.scroll = scroll;
            this.child = child;
        }

        @Override
        public void run() {
            scroll.smoothScrollTo(0, child.getTop());
        }
    }

    public static void setupCollapsible(View root, android.widget.ScrollView scroll, int headerId, int bodyId, String prefKey,
                                        Runnable onToggle) {
        bindCollapsibleSection(root, null, headerId, bodyId, prefKey, onToggle);
    }

    public static void setupCollapsible(View root, int headerId, int bodyId, String prefKey) {
        bindCollapsibleSection(root, null, headerId, bodyId, prefKey, null);
    }

    /** The player's skills as a list of lines, or a dash. */
    public static void fillRewardList(Context context, Booster[] skills, TextView view) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        fillSkillsText(context, skills, ssb);
        view.setText(ssb.length() == 0 ? "-" : ssb);
    }

    public static void fillSkillsText(Context context, Booster[] skills, SpannableStringBuilder ssb) {
        if (skills == null) {
            return;
        }
        for (Booster skill : skills) {
            if (skill == null || skill.level <= 0) {
                continue;
            }
            if (ssb.length() > 0) {
                ssb.append("\n");
            }
            ssb.append(skill.describe(context));
        }
    }

    public static String formatTime(int ms) {
        int sec = Math.max(ms, 0) / 1000;
        int h = sec / 3600;
        int m = sec / 60 % 60;
        int s = sec % 60;
        if (h > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(java.util.Locale.US, "%d:%02d", m, s);
    }

    public static String formatMinutes(int sec) {
        sec = Math.max(sec, 0);
        int h = (sec + 59) / 60 / 60;
        int m = (sec + 59) / 60 % 60;
        if (h > 0) {
            return h + UApp.app.getString(R.string.hours_short) + " " + m + UApp.app.getString(R.string.minutes_short);
        }
        return Math.max(m, sec > 0 ? 1 : 0) + UApp.app.getString(R.string.minutes_short);
    }

    public static String formatDuration(int sec) {
        return formatTime(sec * 1000);
    }

    public static void setCountText(TextView view, int count) {
        view.setText(count > 0 ? String.valueOf(count) : "");
        view.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** The rounded panel drawable of bottom bars and cards. */
    public static GradientDrawable createGradientDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFE9DCC0, 0xFFCFBE98});
        d.setCornerRadius(6.0F * density);
        d.setStroke((int) (1.0F * density), 0xFF8A7555);
        return d;
    }

    /**
     * Bar 0 is the item's label at the top, bar 1 its count at the bottom; dimmed greys the item.
     */
    public static void styleToolbarItem(Context context, ToolbarItem item, float density, boolean showCount, boolean square,
                                        int labelColor, boolean dimmed, boolean large, boolean selected) {
        item.setPadding((int) ((square ? 3.0F : 2.0F) * density));
        float textSize = (large ? 14.0F : 11.0F) * density;
        item.setBarTextSize(0, textSize);
        item.setBarTextSize(1, textSize);
        item.setBarColor(0, labelColor == -1 ? 0xFF181818 : labelColor, true);
        item.setBarColor(1, 0xFF181818, true);
        item.setBarTextAlign(1, android.graphics.Paint.Align.RIGHT);
        item.setHalfTransparent(dimmed);
        item.setSelected(selected);
        if (!showCount) {
            item.setBarText(1, null);
        }
    }

    public static void styleShortcut(Context context, ToolbarItem item, float density, boolean showCount, boolean square,
                                     int labelColor, boolean dimmed, boolean large, boolean selected) {
        styleToolbarItem(context, item, density, showCount, square, labelColor, dimmed, large, selected);
    }

    public static void setupToolbarItem(Context context, ToolbarItem item, float density, boolean showCount, boolean square,
                                        int labelColor, boolean dimmed, boolean large, boolean selected) {
        styleToolbarItem(context, item, density, showCount, square, labelColor, dimmed, large, selected);
    }

    public static void sizeToolbarItem(Context context, ToolbarItem item, float density) {
        int size = (int) context.getResources().getDimension(R.dimen.guild_inv_itm_square);
        item.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        styleToolbarItem(context, item, density, true, true, -1, false, false, false);
    }

    public static void styleSlot(Context context, ToolbarItem item, float density) {
        styleToolbarItem(context, item, density, true, true, -1, false, false, false);
    }

    /** An item icon with an optional count, added to group; dimmed shows it greyed. */
    public static ToolbarItem createToolbarItem(Context context, ViewGroup group, int iconRes, int count, boolean small,
                                                boolean dimmed, boolean large) {
        float density = context.getResources().getDisplayMetrics().density;
        ToolbarItem item = new ToolbarItem(context);
        int size = (int) context.getResources().getDimension(small ? R.dimen.guild_cost_itm : R.dimen.guild_inv_itm_square);
        styleToolbarItem(context, item, density, count > 0, true, -1, dimmed, large, false);
        item.setImageResource(iconRes);
        if (count > 0) {
            item.setBarText(1, String.valueOf(count));
        }
        group.addView(item, new LinearLayout.LayoutParams(size, size));
        return item;
    }

    /**
     * A cost cell: the icon and the amount; have != -1 shows "have/amount" in red (not enough).
     * missing is 1 for a cost that cannot be paid.
     */
    public static View addCostView(Context context, LayoutInflater inflater, ViewGroup group, int iconRes, int amount,
                                   int have, boolean small, int missing) {
        View view = inflater.inflate(small ? R.layout.guild_cost_small : R.layout.guild_cost, group, false);
        ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(iconRes);
        TextView text = (TextView) view.findViewById(R.id.tvCount);
        if (amount < 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(have != -1 ? have + "/" + amount : String.valueOf(amount));
        }
        if (have != -1 || missing == 1) {
            text.setTextColor(context.getResources().getColor(R.color.dark_red_text));
        }
        group.addView(view);
        return view;
    }

    public static View addCostView(Context context, LayoutInflater inflater, ViewGroup group, int iconRes, int amount,
                                   int have, boolean small, boolean missing) {
        return addCostView(context, inflater, group, iconRes, amount, have, small, missing ? 1 : 0);
    }

    public static View addCostViewSmall(Context context, LayoutInflater inflater, ViewGroup group, int iconRes, int amount) {
        return addCostView(context, inflater, group, iconRes, amount, -1, true, 0);
    }

    /** The item costs of a building action: one cell per resource, red when short. */
    public static void addResourceCost(Context context, LayoutInflater inflater, ViewGroup group, int[] resources) {
        Inventory inventory = BoardState.instance.inventory;
        for (int i = 0; i + 1 < resources.length; i += 2) {
            Item2 item = (Item2) BoardState.itemsById.get(resources[i]);
            int have = inventory.count(resources[i]);
            addCostView(context, inflater, group, item.sortOrder, resources[i + 1],
                    have < resources[i + 1] ? have : -1, false, have < resources[i + 1] ? 1 : 0);
        }
    }

    /**
     * One resource of a production or a loot list as a text cell: the item's icon left of its count (count < 0: no
     * count yet, the caller sets it). Returned so the caller can update the count; the index is the cell's position.
     */
    public static TextView addResourceCost(LayoutInflater inflater, float density, ViewGroup group, int index, int itemId,
                                           int count, boolean small, boolean vertical) {
        Context context = inflater.getContext();
        TextView text = new TextView(context);
        Item2 item = (Item2) BoardState.itemsById.get(itemId);
        if (item != null && item.sortOrder != 0) {
            android.graphics.drawable.Drawable icon = context.getResources().getDrawable(item.sortOrder);
            int size = (int) ((small ? 20.0F : 28.0F) * density);
            icon.setBounds(0, 0, size, size);
            if (vertical) {
                text.setCompoundDrawables(null, icon, null, null);
            } else {
                text.setCompoundDrawables(icon, null, null, null);
            }
        }
        text.setCompoundDrawablePadding((int) (4.0F * density));
        text.setGravity(android.view.Gravity.CENTER_VERTICAL);
        text.setPadding((int) (4.0F * density), 0, (int) (4.0F * density), 0);
        if (count >= 0) {
            text.setText(String.valueOf(count));
        }
        group.addView(text);
        return text;
    }

    /** A type toggle (freight/passengers, the hall's tabs): the selected one full and bold, the other dimmed. */
    public static void setTypeSelected(TextView button, boolean selected, boolean bold, boolean dim) {
        button.setSelected(selected);
        button.setTypeface(null, selected && bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        button.setAlpha(selected || !dim ? 1.0F : 0.5F);
    }

    /** The icon left of a type toggle's text. */
    public static void setTypeIcon(TextView button, Context context, int iconRes) {
        android.graphics.drawable.Drawable icon = context.getResources().getDrawable(iconRes);
        int size = (int) (24.0F * context.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawables(icon, null, null, null);
    }

    /** An expedition stage's stars: one per unit of its size, filled by progress (1000 a unit). */
    public static void setRatingStars(com.mimeno.views.RatingBar bar, int progress, PairTable stage) {
        int size = stage == null ? 1 : Math.max(stage.size, 1);
        bar.setStars(size);
        bar.setRating(Math.min(progress / 1000.0F, size));
    }

    /** The style of the level circle (guild level, hero level). */
    public static void setupProgrBar(ProgrBarCircle bar, int mode, int inkColor, int bkColor) {
        bar.setMode(mode);
        bar.setColors(inkColor, bkColor);
    }

    public static void setupProgressBar(ProgrBarCircle bar, int mode, int inkColor, int bkColor) {
        setupProgrBar(bar, mode, inkColor, bkColor);
    }

    public static void setupLevelCircle(ProgrBarCircle bar, int mode, int inkColor, int bkColor) {
        setupProgrBar(bar, mode, inkColor, bkColor);
    }

    public static void setupCircleStyle(ProgrBarCircle bar, int mode, int inkColor, int bkColor) {
        setupProgrBar(bar, mode, inkColor, bkColor);
    }

    public static void setupStaticCircle(Context context, ProgrBarCircle bar) {
        setupProgrBar(bar, 3, 0xFF80D080, 0xFFD0D0D0);
    }

    public static void styleProgress(Context context, ProgrBarCircle bar) {
        setupProgrBar(bar, 6, 0xFF80B040, 0xFFD0D0D0);
    }

    /**
     * The guild level circle: the level inside, the share of the way to the next level around.
     * extraExp is added to the shown experience; animate moves from the old value.
     */
    public static void updateLevelCircle(Context context, boolean compact, ProgrBarCircle bar, int extraExp, boolean animate,
                                         boolean newLevel) {
        BoardState state = BoardState.instance;
        int level = state.getLevel();
        int from = BoardState.expForLevel(level);
        int to = BoardState.expForLevel(level + 1);
        int exp = Math.min(state.exp + (newLevel ? 0 : extraExp), to);
        int progress = to > from ? (exp - from) * 100 / (to - from) : 100;
        bar.setProgrMax(100);
        bar.setLvl(level);
        if (animate) {
            bar.animateTo(progress, 600);
        } else {
            bar.setProgressInstant(progress, true, false);
        }
    }

    /** "n exp to the next level", or null at the top level; near only: null unless close. */
    public static String remainingXpText(Context context, boolean near, boolean force) {
        BoardState state = BoardState.instance;
        int level = state.getLevel();
        if (level >= BoardState.MAX_LEVEL) {
            return null;
        }
        int left = BoardState.expForLevel(level + 1) - state.exp;
        return context.getString(R.string.exp_to_next_level).replace("%d", String.valueOf(Math.max(left, 0)));
    }

    /** The expedition stage's stars: how many of its finds are made (progress in thousandths). */
    public static void setupRatingBar(com.mimeno.views.RatingBar bar, int progress, PairTable stage) {
        bar.setStars(stage == null ? 0 : stage.size);
        bar.setRating(progress / 1000.0F);
    }

    public static void setRatingStars(ViewGroup holder, int stars) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            holder.getChildAt(i).setAlpha(i < stars ? 1.0F : 0.25F);
        }
    }

    public static void setupRatingBar(ViewGroup holder, int stars) {
        setRatingStars(holder, stars);
    }

    public static void appendIconValue(Context context, SpannableStringBuilder ssb, int iconRes, int value) {
        BoardState.appendIcon24(context, ssb, iconRes);
        ssb.append(" ").append(String.valueOf(value));
    }

    public static void appendStock(SpannableStringBuilder ssb, int owned, int needed, boolean brackets, boolean color) {
        int start = ssb.length();
        String text = needed > 0 ? owned + "/" + needed : String.valueOf(owned);
        ssb.append(brackets ? "(" + text + ")" : text);
        if (color && needed > 0 && owned < needed) {
            ssb.setSpan(new ForegroundColorSpan(0xFFB00000), start, ssb.length(), 33);
        }
    }

    public static void appendGlory(Context context, SpannableStringBuilder ssb, int iconSize, int largeSize, boolean bold,
                                   boolean newLine) {
        if (newLine && ssb.length() > 0) {
            ssb.append("\n");
        }
        BoardState.appendIcon24(context, ssb, R.drawable.itm_glory);
        int start = ssb.length();
        ssb.append(" ").append(String.valueOf(BoardState.instance.glory));
        if (bold) {
            ssb.setSpan(new StyleSpan(1), start, ssb.length(), 33);
        }
    }

    /** A player's tournament cups (the hall's rows): gold, silver and bronze counts with their icons. */
    public static void appendTrophies(Context context, SpannableStringBuilder ssb, int gold, int silver, int bronze, int iw, int ih) {
        int[] counts = {gold, silver, bronze};
        int[] icons = {R.drawable.ic_trophy_gold, R.drawable.ic_trophy_ab, R.drawable.ic_top100_bronze};
        for (int i = 0; i < 3; i++) {
            if (counts[i] > 0) {
                SpanTextUtils.appendDrawable(context, ssb, icons[i], iw, ih);
                ssb.append(String.valueOf(counts[i])).append(" ");
            }
        }
    }

    public static void appendTrophies(Context context, SpannableStringBuilder ssb) {
        BoardState.appendIcon24(context, ssb, R.drawable.itm_trophy);
        ssb.append(" ").append(String.valueOf(BoardState.instance.trophies));
    }

    public static void appendCookingInfo(Context context, float density, SpannableStringBuilder ssb, int level) {
        ssb.append(context.getString(R.string.cooking)).append(UApp.separator(true)).append(String.valueOf(level));
    }

    /** A yes/no dialog; yes dismisses and runs onYes. */
    public static void showYesNoDialog(Activity activity, CharSequence message, int iconRes, boolean modal, Runnable onYes) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_yes_no, null);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);
        Dialog dialog = new Dialog(activity);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setCancelable(!modal);
        dialog.setContentView(view);
        view.findViewById(R.id.btnNo).setOnClickListener(new YesClickListener(dialog, null));
        view.findViewById(R.id.btnYes).setOnClickListener(new YesClickListener(dialog, onYes));
        dialog.show();
    }

    /** Asks for a name (a pet's, the guild's); onDone runs with the name set. */
    public static void showNameDialog(Activity activity, String title, BuildingRef pet, Runnable onDone) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_name, null);
        android.widget.EditText edit = (android.widget.EditText) view.findViewById(R.id.editName);
        edit.setText(pet != null && pet.name != null ? pet.name : "");
        Dialog dialog = new Dialog(activity);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(view);
        view.findViewById(R.id.btnOk).setOnClickListener(new NameClickListener(dialog, edit, pet, onDone));
        dialog.show();
    }

    /** The same name dialog for a dungeon hero (the hero picker's rename). */
    public static void showNameDialog(Activity activity, final FamiliarGroup hero, BuildingRef pet, final Runnable onDone) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_name, null);
        final android.widget.EditText edit = (android.widget.EditText) view.findViewById(R.id.editName);
        edit.setText(hero != null && hero.nickname != null ? hero.nickname : "");
        final Dialog dialog = new Dialog(activity);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(view);
        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hero != null) {
                    hero.nickname = edit.getText().toString().trim();
                    BoardState.instance.markChanged(false);
                }
                dialog.dismiss();
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        dialog.show();
    }

    /** A popup with content at anchor; it is remembered so back can close it. */
    public static PopupWindow showPopup(BaseActivity activity, View anchor, View container, boolean focusable, View content,
                                        GuildScreen screen, int gravity) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(createGradientDrawable(activity));
        activity.popupRef = new java.lang.ref.WeakReference(popup);
        popup.showAsDropDown(anchor, 0, 0, gravity == 0 ? Gravity.START : gravity);
        return popup;
    }

    public static PopupWindow showPopupAt(BaseActivity activity, View content, View anchor, boolean focusable, View container,
                                          GuildScreen screen, int gravity) {
        return showPopup(activity, anchor, container, focusable, content, screen, gravity);
    }

    /** The buff barrel of a building: its buff's icon and how much of it is left. */
    public static void updateBuffView(LinearLayout layout, Building building) {
        ProgrBarrel barrel = (ProgrBarrel) layout.findViewById(R.id.progrBuff);
        TextView text = (TextView) layout.findViewById(R.id.tvTimeRemain);
        if (barrel == null) {
            return;
        }
        Item2 buff = building.buffItemId != 0 ? (Item2) BoardState.itemsById.get(building.buffItemId) : null;
        if (buff != null) {
            barrel.setResourceAndProgress(buff.sortOrder, building.buffRatio());
        } else {
            barrel.setResourceAndProgress(0, 0.0F);
        }
        if (text != null) {
            text.setText(formatTime(building.buffRemainingMs()));
        }
    }

    public static void bindBuffBarrel(LinearLayout layout, Building building) {
        updateBuffView(layout, building);
    }

    /**
     * The buff barrel of a building row (office) or of the building dialog: the active buff's item and the part of
     * its time left; dimmed when there is no buff and no buff item to apply (canApply: the warehouse holds a
     * buff item of the building's kind, category 24 for the market, else 0). A tap runs onClick when it may apply one.
     */
    public static void bindBuffBarrel(Activity activity, GuildScreen screen, View root, boolean inDialog, ProgrBarrel barrel,
                                      Building building, final boolean canApply, boolean expanded, final Runnable onClick) {
        if (barrel == null || building == null) {
            return;
        }
        Item2 buff = building.buffItemId != 0 ? (Item2) BoardState.itemsById.get(building.buffItemId) : null;
        if (buff != null) {
            barrel.setResourceAndProgress(buff.sortOrder, building.buffRatio());
        } else {
            barrel.setResourceAndProgress(R.drawable.itm_hammer32, 0.0F);
        }
        barrel.setAlpha(buff != null || canApply ? 1.0F : 0.4F);
        barrel.setVisibility(expanded || buff != null || canApply ? View.VISIBLE : View.GONE);
        barrel.setOnClickListener(onClick == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canApply) {
                    onClick.run();
                }
            }
        });
    }

    /** Item tip: name, description and, with showStock, how many the player holds. */
    public static void showItemTip(BaseActivity activity, GuildScreen screen, View anchor, View container, boolean selectable,
                                   Item2 item, boolean showStock, boolean quickUse, boolean rootArea, int gravity) {
        showItemTipFull(false, activity, screen, anchor, container, selectable, item, showStock, quickUse, null, false, null,
                null, null, 0, false, gravity, null, 0);
    }

    public static PopupWindow showItemTipFull(boolean force, BaseActivity activity, GuildScreen screen, View anchor, View container,
                                              boolean selectable, Item2 item, boolean showStock, boolean quickUse,
                                              CharSequence prefix, boolean altTitle, Object world, FamiliarGroup hero,
                                              Object extra, int actionText, boolean actionEnabled, int gravity,
                                              Runnable action, int flags) {
        long now = System.currentTimeMillis();
        if (!force && sLastTipTarget == item && sLastTipTime + 1000L > now) {
            // a second tap on the same item closes the tip instead
            sLastTipTarget = null;
            return null;
        }
        sLastTipTarget = item;
        sLastTipTime = now;
        activity.dismissPopup();
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.guild_item_tip, null);
        ((TextView) view.findViewById(R.id.tvName)).setText(item.buildName(activity, false, false));
        SpannableStringBuilder ssb = item.describe(activity, false, true);
        if (ssb == null) {
            ssb = new SpannableStringBuilder();
        }
        if (prefix != null) {
            if (ssb.length() > 0) {
                ssb.append("\n\n");
            }
            ssb.append(prefix);
        }
        if (showStock) {
            if (ssb.length() > 0) {
                ssb.append("\n");
            }
            BoardState state = BoardState.instance;
            appendStock(ssb, state.inventory.count(item.itemId), state.requiredCount(item.itemId), true, true);
        }
        TextView desc = (TextView) view.findViewById(R.id.tvDesc);
        if (ssb.length() == 0) {
            desc.setVisibility(View.GONE);
        } else {
            desc.setText(ssb);
        }
        TextView button = (TextView) view.findViewById(R.id.btnAction);
        PopupWindow popup = showPopup(activity, anchor, container, true, view, screen, 0);
        if (button != null) {
            if (actionText != 0 && action != null) {
                button.setText(actionText);
                button.setEnabled(actionEnabled);
                button.setOnClickListener(new YesClickListener(popup, action));
            } else {
                button.setVisibility(View.GONE);
            }
        }
        return popup;
    }

    /** Tip of a pet's rank item with an action button (learn, use). */
    public static void showPetRankTip(BaseActivity activity, View anchor, View container, Item2 item, int actionText,
                                      boolean enabled, boolean consume, FamiliarGroup group, Runnable action) {
        View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.guild_item_tip, null);
        ((TextView) view.findViewById(R.id.tvName)).setText(item.buildName(activity, false, true));
        ((TextView) view.findViewById(R.id.tvDesc)).setVisibility(View.GONE);
        TextView button = (TextView) view.findViewById(R.id.btnAction);
        PopupWindow popup = showPopup(activity, anchor, container, true, view, null, 0);
        button.setText(actionText);
        button.setEnabled(enabled);
        button.setOnClickListener(new YesClickListener(popup, action));
    }

    /** The names of the skills whose ids are given, one a line, in view. */
    public static void showSkillsList(Context context, int[] skillIds, TextView view) {
        Booster[] skills = BoardState.instance.boosters;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int id : skillIds) {
            if (id >= 0 && id < skills.length && skills[id].level > 0) {
                if (ssb.length() > 0) {
                    ssb.append("\n");
                }
                ssb.append(skills[id].describe(context));
            }
        }
        view.setText(ssb.length() == 0 ? "-" : ssb);
    }

    public static void showSkillsList(BaseActivity activity, Booster[] skills) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        fillSkillsText(activity, skills, ssb);
        CustomDialog.showDecoratedDialog(activity, ssb, false, null, false, true, false, 0, null, false, R.dimen.dlg_ext_w,
                true, false, false, "drawable/guildbar");
    }

    public static void showWarehouseFull(BaseActivity activity) {
        CustomDialog.showDecoratedDialog(activity, activity.getString(R.string.warehouse_full), false, null, false, true, false,
                0, null, false, R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
    }

    /**
     * The shop's and the bourse's confirm dialog: buy (from the shop) or sell one item, or buy one lot of a bourse
     * offer. On success onDone runs (the page refreshes); a refused trade says what is missing: the price, or room.
     */
    public static void showBuyDialog(final BaseActivity activity, final boolean buy, final Item2 item, final Bonus offer,
                                     final Runnable onDone) {
        final BoardState state = BoardState.instance;
        String message;
        if (offer != null) {
            Item2 goods = (Item2) BoardState.itemsById.get(offer.sellItemId);
            Item2 price = (Item2) BoardState.itemsById.get(offer.buyItemId);
            message = offer.sellCount + " " + (goods == null ? "" : goods.buildShortName(activity))
                    + (price == null ? "" : "\n" + activity.getString(R.string.price) + ": " + offer.buyPrice + " "
                    + price.buildShortName(activity));
        } else {
            int coins = buy ? BoardState.buyPrice(item) : item.sellPrice;
            message = item.buildShortName(activity) + "\n" + activity.getString(R.string.price) + ": " + coins;
        }
        new android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(buy || offer != null ? R.string.ok : R.string.sell,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                boolean done = offer != null ? state.trade(offer, 1)
                                        : buy ? state.buyItem(item, 1) : state.sellItem(item, 1);
                                boolean unpaid = offer != null ? offer.buyItemId != 0 && state.inventory.count(offer.buyItemId) < offer.buyPrice
                                        : buy && state.inventory.count(BoardState.ITEM_COIN) < BoardState.buyPrice(item);
                                if (!done && unpaid) {
                                    CustomDialog.showDecoratedDialog(activity, activity.getString(R.string.you_dont_have_what_i_need), false, null,
                                            false, true, false, 0, null, false, R.dimen.dlg_ext_w, true, false, false, "drawable/guildbar");
                                } else if (!done) {
                                    showWarehouseFull(activity);
                                } else if (onDone != null) {
                                    onDone.run();
                                }
                            }
                        })
                .show();
    }

    /** The no-room dialog of collect-all: its message names how many goods did not fit (what collect-all met). */
    public static void showWarehouseFull(Activity activity, View dialogView, SpeechListener met) {
        TextView message = (TextView) dialogView.findViewById(R.id.textMessage);
        if (message != null) {
            message.setText(activity.getString(R.string.warehouse_full) + (met != null && met.count > 0 ? " (" + met.count + ")" : ""));
        }
    }

    public static void showProdNoSpaceDialog(BaseActivity activity, boolean production) {
        showWarehouseFull(activity);
    }

    /** Whether the daily guild reward can be taken; takes it when so. */
    public static boolean checkGuildReward() {
        return BoardState.instance.tickDailyReward();
    }

    /**
     * A quest card: title, description and rewards, added to parent. Returns the card.
     */
    public static View addQuestCard(Activity activity, GuildScreen screen, Object owner, LayoutInflater inflater, float density,
                                    ViewGroup parent, Quest quest, VisitTracker tracker, boolean compact, boolean done,
                                    Object preset, boolean clickable, boolean highlight) {
        View card = inflater.inflate(R.layout.guild_quest_card, parent, false);
        ((TextView) card.findViewById(R.id.tvTitle)).setText(quest.describe(activity));
        TextView desc = (TextView) card.findViewById(R.id.tvDesc);
        SpannableStringBuilder ssb = quest.buildDescription(activity, compact, done || quest.isCompleted(), false, false);
        desc.setText(ssb);
        ViewGroup rewards = (ViewGroup) card.findViewById(R.id.rewardHolder);
        if (rewards != null && quest.rewardItems != null) {
            for (ResourceAmount reward : quest.rewardItems) {
                Item2 item = (Item2) BoardState.itemsById.get(reward.itemId);
                addCostView(activity, inflater, rewards, item.sortOrder, reward.getCount(), -1, true, 0);
            }
        }
        card.setTag(quest);
        // An open quest's card has the complete button: a quest that asks for items shows them to hand over
        // (ActionClickListener3 0); one without items is done once its conditions hold.
        View complete = card.findViewById(R.id.btnComplete);
        if (complete != null) {
            boolean open = clickable && !done && quest.isEnabled();
            complete.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open && quest.items != null) {
                complete.setOnClickListener(new ActionClickListener3(screen, quest, card, activity, 0));
            } else if (open) {
                complete.setEnabled(quest.isSatisfied(0L));
                complete.setOnClickListener(new QuestCompleteListener(screen, quest));
            }
        }
        parent.addView(card);
        return card;
    }

    /**
     * A loot row: title and subtitle, the experience and the items of loot. Returns the row.
     */
    public static View addCustomLootRow(Context context, LayoutInflater inflater, float density, ViewGroup parent,
                                        boolean withExp, boolean itemsOnly, String title, String subTitle, String note,
                                        int exp, Inventory loot, boolean large) {
        View row = inflater.inflate(R.layout.guild_loot_row, parent, false);
        TextView titleView = (TextView) row.findViewById(R.id.tvTitle);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView subView = (TextView) row.findViewById(R.id.tvSubTitle);
        String sub = subTitle != null ? subTitle : note;
        if (sub != null) {
            subView.setText(sub);
        } else {
            subView.setVisibility(View.GONE);
        }
        ViewGroup items = (ViewGroup) row.findViewById(R.id.itemsHolder);
        if (withExp && exp > 0) {
            createToolbarItem(context, items, R.drawable.itm_exp, exp, !large, false, large);
        }
        if (loot != null) {
            for (ItemEntry entry : loot.entries) {
                createToolbarItem(context, items, entry.item.sortOrder, entry.getCount(), !large, false, large);
            }
        }
        parent.addView(row);
        return row;
    }

    /** An item's product convert choice (sell for coins); onConvert runs on yes. */
    public static void showProductConvertDialog(BaseActivity activity, Item2 item, int count, Runnable onConvert) {
        showYesNoDialog(activity, item.buildName(activity, false, false) + " x" + count, 0, false, onConvert);
    }

    /** The map's collect found no room: the goods can be sold for coins instead. */
    public static void showProductConvertDialog(int product, BaseActivity activity, GuildScreen screen, Building building,
                                                AnimationSegment result, Runnable onDone) {
        Item2 item = building.getTask();
        if (item == null) {
            return;
        }
        showYesNoDialog(activity, activity.getString(R.string.no_space_in_warehouse) + "\n"
                + item.buildName(activity, false, false) + " x" + building.getCount(), 0, false,
                new ChainTask(new SellTask(building), onDone));
    }

    /** Runs two tasks in turn. */
    public static final class ChainTask implements Runnable {
        public final Runnable first;
        public final Runnable second;

        public ChainTask(Runnable first, Runnable second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void run() {
            first.run();
            if (second != null) {
                second.run();
            }
        }
    }

    public static View getEnterPage(GuildScreen screen) {
        PageEntry entry = screen.currentPageEntry();
        return entry == null ? null : entry.page != null ? entry.page.root : entry.view;
    }

    // ---------------------------------------------------------------- listeners

    /** Shows the tip of the item a grid cell holds (grids: 0 inventory, 1 depository, 2 artifacts, 3 crafted). */
    public static final class ItemTipListener implements View.OnClickListener {
        public final GuildScreen screen;
        public final int grid;

        public ItemTipListener(GuildScreen screen, int grid) {
            this.screen = screen;
            this.grid = grid;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            Item2 item = tag instanceof ItemEntry ? ((ItemEntry) tag).item : tag instanceof Item2 ? (Item2) tag : null;
            if (item == null || screen.activity == null) {
                return;
            }
            showItemTip(screen.activity, screen, v, screen.rootView, true, item, grid == 0, grid == 0, false, 2);
        }
    }

    /** A shortcut button: opens its place's page. */
    public static final class ShortcutClickListener implements View.OnClickListener {
        public final GuildScreen screen;
        public final Class<?> pageClass;

        public ShortcutClickListener(GuildScreen screen, Class<?> pageClass) {
            this.screen = screen;
            this.pageClass = pageClass;
        }

        @Override
        public void onClick(View v) {
            if (!screen.isClickAllowed(this, true)) {
                return;
            }
            try {
                screen.pushPage((BasePage) pageClass.newInstance());
            } catch (Exception e) {
                // a page that cannot be created is not opened
            }
        }
    }

    /** Folds a section body in or out and keeps the state. */
    public static final class SectionToggleListener implements View.OnClickListener {
        public final TextView header;
        public final View body;
        public final String prefKey;
        public final Runnable onToggle;

        public SectionToggleListener(TextView header, View body, String prefKey, Runnable onToggle) {
            this.header = header;
            this.body = body;
            this.prefKey = prefKey;
            this.onToggle = onToggle;
        }

        @Override
        public void onClick(View v) {
            boolean show = body.getVisibility() != View.VISIBLE;
            UApp.settings.putBoolean(prefKey, !show);
            styleSectionHeader(header, !show);
            animateSection(body, show);
            if (onToggle != null) {
                onToggle.run();
            }
        }
    }

    /** Dismisses a dialog or popup, then runs the action. */
    public static final class YesClickListener implements View.OnClickListener {
        public final Object window;
        public final Runnable action;

        public YesClickListener(Object window, Runnable action) {
            this.window = window;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (window instanceof Dialog) {
                ((Dialog) window).dismiss();
            } else if (window instanceof PopupWindow) {
                ((PopupWindow) window).dismiss();
            }
            if (action != null) {
                action.run();
            }
        }
    }

    /** Takes the name typed in, then runs onDone. */
    public static final class NameClickListener implements View.OnClickListener {
        public final Dialog dialog;
        public final android.widget.EditText edit;
        public final BuildingRef pet;
        public final Runnable onDone;

        public NameClickListener(Dialog dialog, android.widget.EditText edit, BuildingRef pet, Runnable onDone) {
            this.dialog = dialog;
            this.edit = edit;
            this.pet = pet;
            this.onDone = onDone;
        }

        @Override
        public void onClick(View v) {
            if (pet != null) {
                pet.name = edit.getText().toString().trim();
                BoardState.instance.markChanged(false);
            }
            dialog.dismiss();
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    // ---------------------------------------------------------------- dungeon view

    /**
     * Shows a full-size view over the guild (the dungeon: PageDungeon passes dungeonRoot) as a view
     * entry on the page stack; closePage() removes it again. A view already shown is left alone;
     * show == false closes it if it is the top entry.
     */
    public void showPanel(ViewGroup panel, boolean show, boolean animate) {
        if (panel == null || rootView == null) {
            return;
        }
        if (!show) {
            PageEntry top = currentPageEntry();
            if (top != null && top.view == panel) {
                closePage();
            }
            return;
        }
        if (panel.getParent() != null) {
            return;
        }
        rootView.addView(panel, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        PageEntry entry = new PageEntry();
        entry.view = panel;
        pageStack.add(entry);
        updateHeader();
    }

    /**
     * Highlights a view (the tutorial's pointer, the older version's GuildDlg.showHighlight); null clears it.
     * The guild screen of this build keeps no highlight, so only the reference is kept.
     */
    public View highlightedView;

    public void highlightView(View view, int color) {
        highlightedView = view;
    }
}
