/*
 * Handles clicks for views of the MA activity. A single integer action code, fixed at
 * construction, selects one branch of onClick. Most branches read the activity's state (loading,
 * selectable, currentFilterIndex, sortMode, selectedType, userName) and the clicked view's tag,
 * then call back into the activity or into UApp.instance and its library. Several branches instead
 * build an overflow popup or a dialog, and hand each button a further listener object that carries
 * the dialog, the activity and the item. Many branches do nothing while activity.loading is true.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Click handler for the views of {@link MA}; the action code picks what a click does.
 */
final public class MapActionClickListener implements View.OnClickListener {
    /**
     * Selects the case in onClick; values 0 to 15 have their own case, and any other value falls
     * to default, which calls setTopType(1).
     */
    public final int _action;
    /**
     * Every branch reads and mutates this activity; the listener holds it strongly for as long as
     * the listener lives.
     */
    public final MA activity;
    /**
     * Neither argument is checked, so a null activity only fails later, when a branch dereferences
     * it.
     */
    public MapActionClickListener(MA ma, int what) {
        _action = what;
        activity = ma;
    }
    @Override
    public final void onClick(View v) {
        switch(_action) {
        case 0:
                // Acts only for an offline source outside loading, and only when the tag is an
                // unlocked LibraryPuzzle, which is queued with false and the clicked view.
                if(activity.isOfflineSource() && !activity.loading) {
                    Object tag = v.getTag();
                    if(tag != null && tag instanceof LibraryPuzzle) {
                        LibraryPuzzle p = (LibraryPuzzle) tag;
                        if(!p.isLocked()) {
                            activity.queueDownload(p, false, v);
                        }
                    }
                }
                break;
        case 1:
                // Cases 1, 15 and default differ only in the top type passed: 2, 0 and 1
                // respectively.
                activity.setTopType(2);
                break;
        case 2:
                if(!activity.loading) {
                    Object tag = v.getTag();
                    if(tag != null && tag instanceof LibraryPuzzle) {
                        final LibraryPuzzle p = (LibraryPuzzle) tag;
                        // The second argument is true unless the current filter index is 9; the
                        // runnable built here carries code 15 and this listener.
                        MA.showPuzzlePreview(activity,p, activity.currentFilterIndex != 9, activity.currentFilterIndex, true, new SwitchRunnable(15, this), activity.callbackB, activity.callbackA, false);
                    }
                }
                break;
        case 3:
                // Cases 3 and 4 toggle type 0 and type 1 in the same way: tapping the already
                // selected type sets -1 (no selection), otherwise the tapped type is selected.
                // Example: selectedType 1 and case 3 gives 0, and a second case 3 tap gives -1.
                // Both paths refresh the buttons, refilter and scroll to the top.
                if(activity.selectedType != 0) {
                    activity.selectedType = 0;
                    activity.updateViewModeButtons();
                    activity.filterEntriesByColor(true);
                    activity.listController.scrollToTop();
                }
                else {
                    activity.selectedType = -1;
                    activity.updateViewModeButtons();
                    activity.filterEntriesByColor(true);
                    activity.listController.scrollToTop();
                }
                break;
        case 4:
                if(activity.selectedType != 1) {
                    activity.selectedType = 1;
                    activity.updateViewModeButtons();
                    activity.filterEntriesByColor(true);
                    activity.listController.scrollToTop();
                }
                else {
                    activity.selectedType = -1;
                    activity.updateViewModeButtons();
                    activity.filterEntriesByColor(true);
                    activity.listController.scrollToTop();
                }
                break;
        case 5:
                // The overflow menu needs both layouts present and a passing debounce check before
                // anything else runs.
                if(activity.appBar != null && activity.contentLayout != null && activity.passesDebounce() ) {
                    // a second tap right after the menu was dismissed only resets the timer
                    if(activity.lastTapTime + 300 > System.currentTimeMillis()) {
                        // Example: lastTapTime 1000 and a tap at 1250 give 1300 > 1250, so no menu
                        // opens and the timer becomes 0; a tap at 1300 or later opens the menu.
                        activity.lastTapTime = 0;
                        break;
                    }

                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout menuLayout = (LinearLayout)inflater.inflate(R.layout.appbar_menu, null);
                    ViewGroup menuHolder = (LinearLayout) menuLayout.findViewById(R.id.holder);
                    // Each app bar child that is a ProgressController is mirrored as a menu line;
                    // other children are skipped.
                    final int count = activity.appBar.getChildCount();
                    for(int i = 0; i < count; i++) {
                        View mitem = activity.appBar.getChildAt(i);
                        if(mitem instanceof ProgressController) {
                            ProgressController menuItem = (ProgressController) mitem;
                            final int mitemId = menuItem.getId();
                            // A line is added only when the item has an icon, text from a string
                            // or a resource, a nonzero id and is visible.
                            if( menuItem.iconRes != 0 && (menuItem.text != null || menuItem.textRes != 0) && mitemId != 0 && menuItem.visible) {
                                View line = inflater.inflate(R.layout.appbar_menu_item, null);
                                // The same click handler object is attached to every line below,
                                // so the copied id is what tells the lines apart.
                                line.setId(mitemId);
                                ImageView ico = (ImageView) line.findViewById(R.id.ico);
                                if (menuItem.shrinkIcon) {
                                    // Halves the icon's left padding and applies it on all four
                                    // sides; for example, a left padding of 16 px becomes 8 px on
                                    // each side.
                                    int padXY = ico.getPaddingLeft() / 2;
                                    ico.setPadding(padXY, padXY, padXY, padXY);
                                }
                                ico.setImageResource(menuItem.iconRes);
                                TextView lineText = (TextView) line.findViewById(R.id.text);
                                // A direct text wins over the text resource when both are set.
                                if(menuItem.text != null) lineText.setText(menuItem.text);
                                else lineText.setText(menuItem.textRes);
                                menuHolder.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                        }
                    }
                    final PopupWindow w = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    final float density = activity.getResources().getDisplayMetrics().density;
                    // An elevation of 10 dp converted to pixels; at density 2.0 that is 20 px.
                    w.setElevation(density * 10.0F);

                    // Built only after every line exists, so the loop below attaches this one
                    // shared handler to all of them.
                    final ClickHandler3 runnable = new ClickHandler3(12, activity, w, false);
                    int itemsCnt= menuHolder.getChildCount();
                    for (int i = 0; i < itemsCnt; i++) {
                        View line = menuHolder.getChildAt(i);
                        line.setOnClickListener(runnable);
                    }
                    // Measures the menu at its natural size with no size limit in either
                    // direction.
                    menuLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Not focusable but touchable, and touches outside the window are reported to
                    // it.
                    w.setFocusable(false);
                    w.setTouchable(true);
                    w.setOutsideTouchable(true);
                    w.setAnimationStyle(R.style.MyMenuWindowAni);

                    // The activity keeps only a weak reference, so its field does not keep a
                    // dismissed window reachable; the dismiss listener receives tag 1 and the
                    // activity.
                    activity.popupRef = new WeakReference<>(w);
                    w.setOnDismissListener(new TaggedDismissListener(1, activity));

                    int posx = 0;
                    int posy = 0;
                    int[] loc = new int[2];
                    activity.appBar.getLocationOnScreen(loc);
                    // The popup's top edge sits just below the app bar: its screen y plus
                    // appBarHeight. Example: an app bar at y 72 with height 56 gives 128, and x 0
                    // with RIGHT gravity places the window against the right edge.
                    posy = loc[1] + activity.appBarHeight;
                    w.showAtLocation(activity.contentLayout, Gravity.RIGHT | Gravity.TOP, posx, posy);
                }
                break;
        case 6:
                final MultiRoleAdapter adapter = activity.callbackB;
                final DelegatingAdapter adapter2 = activity.callbackA;
                boolean fav = false;
                // In favourites mode, meaning an offline source with filter 8 or 21, the author
                // dialog opens with no preselection.
                if(activity.isOfflineSource() && (activity.currentFilterIndex == 8 || activity.currentFilterIndex == 21)) fav = true;
                // Checked only when not in favourites mode, so the two dialog paths never both
                // apply.
                boolean tracesAuthor = !fav && activity.isBestAuthorKind();
                if(fav || tracesAuthor) {
                    if(fav) TraceHelper.showAuthorDialog(activity, true, null, adapter2, adapter, null, null);
                    else {
                        // collectByStats fills both lists; the selected list and the category
                        // label are passed to the author dialog.
                        ArrayList authors = new ArrayList<>();
                        ArrayList selected = new ArrayList<>();
                        activity.collectByStats(authors, selected);
                        TraceHelper.showAuthorDialog(activity, true, null, adapter2, adapter, selected, MA.getCategoryLabel(activity.currentPuzzleIndex, activity, true, false));
                    }
                }
                else if(activity.isOfflineSource() && CommonUtils.equalsAny(activity.currentFilterIndex, 20,19) && !CommonUtils.isNullOrEmpty(activity.authorName) && !CommonUtils.equalsOrBothEmpty(activity.authorName, activity.userName)) TraceHelper.showAuthorDialog(activity, false, activity.authorName, adapter2, adapter, null, null);
                else {
                    // Reached when neither author dialog applies, for example with an online
                    // source, or with filter 19 or 20 where authorName is empty or equals
                    // userName. A logged-in user gets the cloud dialog; otherwise the publish flow
                    // starts with the session token, and each path logs its own event.
                    CloudSyncActivity.hideSyncHint(activity.findViewById(R.id.syncHintHolder), false);
                    if(activity.userName != null) {
                        activity.showUCloudDialog(null);
                        UApp.instance.logEvent("open_ucloud_user_maps");
                    }
                    else {
                        HermeticOverrides.startPublish(activity, UApp.instance.getSessionToken(), activity);
                        UApp.instance.logEvent("open_ucloud_login_maps");
                    }
                }
                break;
        case 7:
                // folderSpecs is indexed by sortMode, so sortMode must lie within that array.
                ActionItem spec = activity.folderSpecs[activity.sortMode];
                if(spec.enabled) {
                    final UApp app = UApp.instance;
                    final PuzzleLibrary library = app.library;
                    String listKey = activity.getListKey();
                    // With a null list key no bookmark changes, but the icon below is still
                    // refreshed.
                    if(listKey != null) {
                        if(library.isBookmarked(listKey)) {
                            library.removeBookmark(listKey);
                        }
                        else library.addBookmark(listKey, true);
                    }
                    activity.updateBookmarkIcon(false);
                }
                break;
        case 8:
                {
                // applyMarkup receives the builder and its return value is ignored; the dialog
                // shows ss as it stands after the call.
                SpannableStringBuilder ss = new SpannableStringBuilder(activity.getString(R.string.guide_filter));
                SpanTextUtils.applyMarkup(activity, ss);
                CustomDialog.showDecoratedDialog(activity, ss, false,null, false,true,false, 0,null,false, R.dimen.dlg_ext_w, true, false, false, null);
                break;
                }
        case 9:
                // Unpins the filter: clears the active flag, stores FILTER_PINNED as false, then
                // navigates again to the current filter with mode 2.
                activity.active = false;
                UApp.instance.putBoolean("FILTER_PINNED", false);
                activity.navigateTo(activity.currentFilterIndex, null, 2);
                break;
        case 10:
                {
                Object tag = v.getTag();
                // Requires a tag, a selectable list and no load in progress; otherwise the click
                // is ignored.
                if(tag != null && activity.selectable  && !activity.loading) {
                    // A FolderTag may carry a bookmark, which is handled first; its value replaces
                    // the tag for the type checks below.
                    if(tag instanceof FolderTag) {
                        final BookmarkEntry bookmark = ((FolderTag)tag).bookmark;
                        tag = ((FolderTag)tag).value;

                        if(bookmark != null) {
                            final String bookmarkType = bookmark.name;
                            UApp.instance.trackEvent("folder_bookmark", null, bookmarkType);

                            final String folderName = bookmark.detail;
                            if(folderName != null ) {
                                // If selectMap returns false, the bookmark is removed and the list
                                // redrawn. Either way the method returns, so the unwrapped value
                                // is not dispatched; a bookmark with a null detail falls through
                                // to that dispatch.
                                if(!activity.selectMap(5, folderName)) {
                                    UApp.instance.library.removeBookmark(bookmark.getId());
                                    activity.adapter.notifyDataSetChanged();
                                }
                                return;
                            }
                        }
                    }
                    if(tag instanceof ActionItem) {
                        final ActionItem item = (ActionItem) tag;
                        int code = item.code;
                        // Codes 24 to 28 navigate directly, 31 and 32 have fixed targets, 7 may
                        // show a warning first, and every other code navigates to itself.
                        if(code >= 24 && code < 29) {
                            activity.navigateTo(code, null, 5);
                        }
                        else if(code == 31) {
                            // the row names sample_author (MapAdapter), and its puzzles are what it opens
                            activity.openSearch(5, "sample_author");
                            UApp.instance.logEvent("folder_extra_puzzler77");
                        }
                        else if(code == 32) {
                            // Code 32 navigates to index 3, not to its own code.
                            activity.navigateTo(3, null, 5);
                            UApp.instance.logEvent("folder_extra_weight");
                        }
                        else if(code == 7 ) {
                            // UApp.isExpired decides from this saved time and a window of 21600000
                            // ms (six hours) whether to warn; when it does not, code 7 navigates
                            // directly. The saved time is not written in this class.
                            final long lastWarnPeace = UApp.instance.getSavedLong("LAST_NOTAPPROVED_WARN");
                            if(UApp.isExpired(lastWarnPeace, 21600000L)) {
                                final CustomDialog d = new CustomDialog(activity);
                                d.setMessage(d.context.getString(R.string.warningNotApproved));
                                d.addButtonRes(R.string.Cancel, null);
                                // Cancel has no listener, while Enter defers to an
                                // ActionClickListener built with this listener, 28 and the item.
                                d.addButtonRes(R.string.enter, new ActionClickListener(this, 28, item));
                                ((TextView) d.contentView.findViewById(R.id.textMessage)).setTextSize(14.0F);
                                // The scales icon goes below the message, with 5 dp of padding; at
                                // density 3.0 that is 15 px.
                                final TextView tv = (TextView) d.contentView.findViewById(R.id.textMessage);
                                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_scales);
                                final float density = activity.getResources().getDisplayMetrics().density;
                                int padding = (int) (density * 5.0F);
                                tv.setCompoundDrawablePadding(padding);
                                d.show(true);
                            }
                            else activity.navigateTo(code, null, 5);
                        }
                        else activity.navigateTo(code, null, 5);
                    }
                    else if(tag instanceof FolderItem2) {
                        final FolderItem2 folder = (FolderItem2) tag;
                        // Expanded folders go to 24, otherwise colored ones to 30 and the rest to
                        // 29, each with the folder passed along.
                        activity.navigateTo(folder.expanded ? 24 : ( folder.colored ? 30 : 29), folder, 5);
                    }
                    else if(tag instanceof MapEntry) {
                        activity.selectMap(5, ((MapEntry)tag).mapName);
                    }
                    else if(tag instanceof ExtraCategory) {
                        // categoryIndex must be a valid index into PuzzleLibrary.categories,
                        // because the category key is read from it for the logged event.
                        final int categoryId = ((ExtraCategory) tag).categoryIndex;
                        activity.openPuzzleByIndex(categoryId, 5, true);
                        final String key = PuzzleLibrary.categories[categoryId].key;
                        UApp.instance.logEvent("folder_extra_"+key);
                    } else if(tag instanceof Integer) {
                        activity.openPuzzleByIndex((Integer) tag, 5, false);
                    } else if(tag instanceof String) {

                        activity.openSearch(5, (String) tag);

                    } else if(tag instanceof BaseGame && !(tag instanceof DeletedMarker)) {
                        // Matches any BaseGame except a DeletedMarker.
                        final BaseGame mapItem = (BaseGame) tag;
                        // A pending list download task is cancelled first. The load counter is
                        // decremented only when it is nonzero, and reaching zero stops and hides
                        // the avatar view; for example, 1 becomes 0 and the view is hidden.
                        if(activity.dwlListTask != null) {
                                activity.dwlListTask.cancel();
                                activity.dwlListTask = null;
                                if(activity.activeLoads != 0) {
                                    activity.activeLoads--;

                                    if (activity.activeLoads == 0 && activity.avatarView != null) {
                                        activity.avatarView.clearAnimation();
                                        activity.avatarView.setVisibility(View.GONE);
                                    }
                                }
                        }

                        // A rated, unlocked item is queued for download with true. The cast
                        // requires such an item to be a LibraryPuzzle; any other item opens only
                        // if the debounce passes, with true when sortMode is 23.
                        if(mapItem.isRated() && !mapItem.isLocked()) {
                            final LibraryPuzzle p = (LibraryPuzzle) mapItem;
                            activity.queueDownload(p, true, v);
                        }
                        else if(activity.passesDebounce()) activity.openMap(mapItem, activity.sortMode == 23);

                    }
                }
                }
                break;
        case 11:
                // A lighter dispatch: an Integer opens a puzzle by index, and an ActionItem
                // navigates to its target field, with 0 meaning no action.
                if(activity.selectable  && !activity.loading) {
                    Object tag = v.getTag();
                    if(tag != null) {
                        if(tag instanceof FolderTag) tag = ((FolderTag)tag).value;
                        if(tag instanceof Integer) {
                            int pos = (Integer) tag;
                            activity.openPuzzleByIndex(pos, 5, true);
                        }
                        else if(tag instanceof ActionItem) {
                            ActionItem item = (ActionItem) tag;
                            int target = item.target;
                            if(target != 0) activity.navigateTo(target, null, 5);
                        }
                    }
                }
                break;
        case 12:
                {
                final MA c = activity;
                if(!activity.loading) {
                    // With an online source, the context action runs only in edit mode; the dialog
                    // below is built only for an offline source.
                    if(activity.isOnlineSource()) {
                        if(activity.editMode) activity.onEdMapCtx(v);
                    }
                    else if(activity.isOfflineSource() && !activity.loading) {
                        Object tag = v.getTag();
                        if(tag != null) {
                            if(tag instanceof FolderTag) tag = ((FolderTag)tag).value;

                            LibraryPuzzle mapItem = null;
                            String author = null;
                            boolean favAuthor = false;
                            boolean authorOnly = false;
                            // Sort modes 8 and 13 with a String tag give an author-only menu, and
                            // 8 also marks the author as a favourite. A LibraryPuzzle uses its
                            // label as the author, and any other tag opens nothing.
                            if(activity.isOfflineSource() && (activity.sortMode == 8 || activity.sortMode == 13) && tag instanceof String) {
                                author = (String) tag;
                                favAuthor = activity.sortMode == 8;
                                authorOnly = true;
                            }
                            else if(tag instanceof LibraryPuzzle) {
                                mapItem = (LibraryPuzzle) tag;
                                author = mapItem.label;
                            }
                            else return;

                            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View menuView = inflater.inflate(R.layout.menu_server_map, null);
                            BaseActivity.enableSoundFxReqByPref(menuView);
                            final Dialog d = new Dialog(c);
                            CustomDialog.setupDialog(d, true, true);
                            d.setContentView(menuView);
                            // The author's favourite and trash states are read once, when the
                            // dialog opens.
                            final boolean locallyFavAuthor = UApp.instance.library.isFavAuthor(author);
                            final boolean trashAuthor = UApp.instance.library.isTrashAuthor(author);
                            // The puzzle-specific part of the menu is built only when the menu is
                            // for a puzzle item.
                            if(!authorOnly) {
                                // For a trashed author, the favourites, deferred and trash buttons
                                // are all hidden.
                                if(trashAuthor) menuView.findViewById(R.id.favLineHolder).setVisibility(View.GONE);
                                else {
                                // Membership in favList picks which button appears: remove (code
                                // 3) or add (code 4).
                                if(UApp.instance.library.favList.contains(mapItem)) {
                                    menuView.findViewById(R.id.addFavorites).setVisibility(View.GONE);
                                    View removeFav = menuView.findViewById(R.id.removeFavorites);
                                    removeFav.setVisibility(View.VISIBLE);
                                    removeFav.setOnClickListener(new MenuActionListener(3, mapItem, d, c));
                                }
                                else {
                                    menuView.findViewById(R.id.addFavorites).setOnClickListener(new MenuActionListener(4,  mapItem, d, c));
                                }
                                // The deferred button stays when the item is writable or already
                                // deferred, so a deferred read-only item can still be taken out.
                                // SyncDialogListener receives 0 for the deferred list and 1 for
                                // the trash list.
                                boolean inDeferred = UApp.instance.library.deferredList.contains(mapItem);
                                ImageView btnDeferred = (ImageView) menuView.findViewById(R.id.btnDeferred);
                                if(!mapItem.isReadOnly() || inDeferred) {
                                    if(inDeferred) btnDeferred.setImageResource(R.drawable.ic_clock_btn);
                                    btnDeferred.setOnClickListener(new SyncDialogListener(c, d, inDeferred, mapItem, 0));
                                }
                                else {
                                    btnDeferred.setVisibility(View.GONE);
                                    menuView.findViewById(R.id.btnDeferredSep).setVisibility(View.GONE);
                                }
                                boolean inTrash = UApp.instance.library.trashList.contains(mapItem);

                                ImageView btnTrash = (ImageView) menuView.findViewById(R.id.btnTrash);
                                if(inTrash) btnTrash.setImageResource(R.drawable.ic_trash_btn);
                                btnTrash.setOnClickListener(new SyncDialogListener(c, d, inTrash, mapItem, 1));
                                }
                                // This and all that follows apply to every puzzle item, whether or
                                // not its author is trashed.
                                final int level = mapItem.id;
                                // Avatar setting needs a logged-in user and a stored, enabled item
                                // that is read-only or authored by that user. When
                                // FeatureFlags.avatarDisabled is set, the option is shown but
                                // styled as disabled.
                                if(!CommonUtils.isNullOrEmpty(activity.userName) && mapItem.isStored() && mapItem.isEnabled() && (mapItem.isReadOnly() || CommonUtils.equalsOrBothEmpty(author, activity.userName))) {
                                    View avatar = menuView.findViewById(R.id.setAvatarHolder);
                                    avatar.setVisibility(View.VISIBLE);
                                    TextView setAvatar = (TextView) menuView.findViewById(R.id.setAvatar);
                                    if(!FeatureFlags.avatarDisabled) setAvatar.setOnClickListener(new SetAvatarListener(level, mapItem, d, activity));
                                    else BaseActivity.applyDisabledStyle(setAvatar);
                                }
                                menuView.findViewById(R.id.comments).setOnClickListener(new MenuActionListener(5, mapItem, d, c));

                                String linkLine = activity.getResources().getString(R.string.copy_link);
                                final String nickColon = MA.formatSolverTag(mapItem, true);
                                SpannableStringBuilder ss = new SpannableStringBuilder(StringUtil.appendLine(linkLine, "\n"));
                                // The start is recorded before the solver tag is appended, so the
                                // gray colour and the 0.8 size apply only to the tag line.
                                final int start = ss.length();
                                ss.append(nickColon);
                                ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray_text)), start, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ss.setSpan(new RelativeSizeSpan(0.8F), start, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                TextView copyLink = (TextView) menuView.findViewById(R.id.copyLink);
                                copyLink.setText(ss);
                                copyLink.setOnClickListener(new MenuActionListener(6, mapItem, d, c));
                                menuView.findViewById(R.id.info).setOnClickListener(new MenuActionListener(7, mapItem, d, c));

                                boolean isOwned = MA.isPuzzleOwned(mapItem, activity.isOfflineSource(), activity.isOnlineSource(), activity.editMode, activity.allowDelete, activity.userName, activity.currentFilterIndex);
                                // A solution is offered for a stored item the user does not own
                                // when the user is VIP or the item is disabled or hidden. Example:
                                // a non-VIP user with an enabled, visible stored item gets a
                                // disabled entry with a VIP suffix.
                                boolean canShowSolution = mapItem.isStored() && (!isOwned) && (UApp.instance.isVip() || (!mapItem.isEnabled() || mapItem.isHidden()) );
                                boolean canClear = mapItem.isStored() && (!isOwned);
                                TextView showAnswer = (TextView) menuView.findViewById(R.id.showAnswer);
                               if(canShowSolution) {
                                    showAnswer.setOnClickListener(new MenuActionListener(8, mapItem, d, c));
                               }
                               else if(canClear) {
                                   BaseActivity.applyDisabledStyle(showAnswer);
                                   if(!UApp.instance.isVip()) showAnswer.setText(activity.getString(R.string.show_answer) + " ("+activity.getString(R.string.version_VIP)+")");
                               }
                               else {
                                   // The answer entry is hidden entirely for owned items and for
                                   // items that are not stored.
                                   menuView.findViewById(R.id.showAnswerHolder).setVisibility(View.GONE);
                               }

                               // Translate and web-search rows are considered only when names are
                               // shown or the item is owned.
                               boolean translateButtonsShown = activity.showNames || isOwned;
                               boolean translateButtonsReq = false;
                               if(translateButtonsShown) {
                                   String name = mapItem.name;
                                   boolean hasUpper = false, hasUpper2 = false;
                                   if(!CommonUtils.isNullOrEmpty(name)) {
                                       // A name qualifies when it has any character at or above
                                       // 'A', which includes lowercase and non-Latin letters;
                                       // digits and spaces fall below it. Example: "123" does not
                                       // qualify and "12b" does.
                                       for(int i = 0; i < name.length(); i++) {
                                           char c2 = name.charAt(i);
                                           if(c2 >= 'A' ) {hasUpper = true; break; }
                                       }
                                   }
                                   String name2 = mapItem.altName;
                                   if(!CommonUtils.isNullOrEmpty(name2)) {
                                       for(int i = 0; i < name2.length(); i++) {
                                           char c2 = name2.charAt(i);
                                           if(c2 >= 'A' ) {hasUpper2 = true; break; }
                                       }
                                   }
                                   // fall back to the alternative name when the main one has no letters
                                   if(!hasUpper) {
                                       hasUpper = hasUpper2;
                                       name = name2;
                                       // Cleared so the alternative name is not bound a second
                                       // time, in the second row.
                                       hasUpper2 = false;
                                   }

                                   // The second row is visible only when both names qualify.
                                   if(hasUpper) {
                                       activity.bindAuthorLink(d, menuView, name, R.id.translate, R.id.btnWebSearch);
                                       if(hasUpper2) activity.bindAuthorLink(d, menuView, name2, R.id.translate2, R.id.btnWebSearch2);
                                       menuView.findViewById(R.id.translateHolder2).setVisibility( hasUpper2 ? View.VISIBLE : View.GONE);
                                       translateButtonsReq = true;
                                   }
                               }
                               // The holder appears only when the rows are allowed and at least
                               // one name was bound.
                               menuView.findViewById(R.id.translateHolder).setVisibility( translateButtonsShown && translateButtonsReq  ? View.VISIBLE : View.GONE);

                                int extraTags = -1;
                                // Finds the first supported level from 0 to 29, or -1 if there is
                                // none.
                                for(int i = 0; i < 30; i++ ) { if(mapItem.supportsLevel(i)) { extraTags = i; break;} }
                                final int tagA = mapItem.getHint(0), tagB = mapItem.getHint(1);
                                // Hints that are zero or negative skip the lookup and count as -1.
                                int categTagAIndex = tagA > 0 ?  PuzzleLibrary.categoryIndexOf(tagA) : -1;
                                int categTagBIndex = tagB > 0 ?  PuzzleLibrary.categoryIndexOf(tagB) : -1;
                                // The tags row appears when any automatic tag, category tag or
                                // series exists.
                                if(extraTags >= 0 || categTagAIndex >=0 || categTagBIndex >=0) {

                                    menuView.findViewById(R.id.tagsMenuItem).setVisibility(View.VISIBLE);
                                    boolean b = translateButtonsShown || activity.showTags;

                                    if(extraTags>=0) {
                                        activity.bindCategoryLink((TextView)menuView.findViewById(R.id.tagAuto), extraTags, 0, null, mapItem, d, true);
                                        // When the automatic tag is the only one, the symmetry
                                        // view is set to 4 (View.INVISIBLE), which hides it while
                                        // keeping its space.
                                        if(categTagAIndex < 0 && categTagBIndex < 0)
                                        menuView.findViewById(R.id.tagAutoSymmetry).setVisibility(4);
                                    }
                                    if(categTagAIndex >=0) activity.bindCategoryLink((TextView) menuView.findViewById(R.id.tag1), categTagAIndex, tagA,null, mapItem, d, b);
                                    if(categTagBIndex >=0) activity.bindCategoryLink((TextView) menuView.findViewById(R.id.tag2), categTagBIndex, tagB, null, mapItem, d, b);

                                    MapEntry series = activity.findGroup(mapItem);
                                    if(series != null) {
                                        menuView.findViewById(R.id.tagSeriesHolder).setVisibility(View.VISIBLE);
                                        // For the series link the flag also holds under filter 19.
                                        b = translateButtonsShown || activity.currentFilterIndex == 19;
                                        activity.bindCategoryLink((TextView)menuView.findViewById(R.id.tagSeries), 0, 0, series, mapItem, d, b);
                                    }
                                }

                                // The batch download appears only for an item that is not stored
                                // and is found in extraItems; it offers 20 items.
                                int groupIx = mapItem.isStored() ? -1 : activity.extraItems.indexOf(mapItem);
                                boolean moreMenuVisible = groupIx != -1 && !mapItem.isStored();

                                if(moreMenuVisible) {
                                    menuView.findViewById(R.id.downloadHolder).setVisibility(View.VISIBLE);
                                    TextView btnDwlBatch = (TextView) menuView.findViewById(R.id.downloadBatch);
                                    // The null Locale means String.format applies no localization
                                    // to the number.
                                    btnDwlBatch.setText(String.format((Locale) null, activity.getString(R.string.download_batch), 20));
                                    btnDwlBatch.setOnClickListener(new DownloadBatchListener(c, d, groupIx, 20));
                                }
                            }
                            else {
                                // In the author-only menu the puzzle rows are hidden. For a
                                // favourite author, move-to-top shows unless the author is already
                                // first, and move-to-bottom shows unless the author equals the
                                // entry fromEnd(1, ...) returns.
                                menuView.findViewById(R.id.mapItemsHolder).setVisibility(View.GONE);
                                if(favAuthor && !UApp.instance.library.favAuthors.isEmpty() ) {
                                    if(!CommonUtils.equalsOrBothEmpty(((AuthorEntry) UApp.instance.library.favAuthors.get(0)).name,author)) {
                                        menuView.findViewById(R.id.moveToTopHolder).setVisibility(View.VISIBLE);
                                        menuView.findViewById(R.id.moveToTop).setOnClickListener(new DialogClickListener(c, d, author, 2));
                                    }
                                    if(!CommonUtils.equalsOrBothEmpty(((AuthorEntry) MathUtil2.fromEnd(1, UApp.instance.library.favAuthors)).name, author)) {
                                        menuView.findViewById(R.id.moveToBottomHolder).setVisibility(View.VISIBLE);
                                        menuView.findViewById(R.id.moveToBottom).setOnClickListener(new DialogClickListener(c, d, author, 3));
                                    }
                                }
                            }

                            TextView authorName = (TextView) menuView.findViewById(R.id.author);
                            // Shows the author label, a colon and a newline, then the name; a
                            // click passes code 4.
                            authorName.setText(activity.getString(R.string.Author) + UApp.getColon(false) + "\n" + author);
                            authorName.setOnClickListener(new DialogClickListener(c, d, author, 4));

                            // The two flags are shared by both toggle listeners, passed in swapped
                            // order, so each listener sees the other's change; mode 0 is favourite
                            // and mode 1 is trash.
                            final AtomicBoolean atomicFavAuthor = new AtomicBoolean(locallyFavAuthor);
                            final AtomicBoolean atomicTrashAuthor = new AtomicBoolean(trashAuthor);
                            final ImageView btnFav = (ImageView) menuView.findViewById(R.id.btnFavAuthor);
                            final ImageView btnTrash = (ImageView) menuView.findViewById(R.id.btnTrashAuthor);
                            btnFav.setImageResource ( atomicFavAuthor.get() ? R.drawable.ic_sakura_on : R.drawable.ic_sakura_off);
                            btnTrash.setImageResource ( atomicTrashAuthor.get() ? R.drawable.ic_trash_btn : R.drawable.ic_trash_off);
                            btnFav.setOnClickListener(new AuthorToggleListener(c, d, atomicFavAuthor, atomicTrashAuthor, author, 0));

                            // The user's own, untrashed author gets no trash button.
                            if(CommonUtils.equalsOrBothEmpty(author, activity.userName) && !trashAuthor) {
                                btnTrash.setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnTrashAuthorSep).setVisibility(View.GONE);
                            } else btnTrash.setOnClickListener(new AuthorToggleListener(c, d, atomicTrashAuthor, atomicFavAuthor, author, 1));

                            View btnAuthorFilter = menuView.findViewById(R.id.btnFilterAuthor);
                            // The author filter button is hidden when the list is already sort
                            // mode 20 for this same author.
                            if(activity.sortMode == 20 && CommonUtils.equalsOrBothEmpty(author, activity.authorName) ) {
                                btnAuthorFilter.setVisibility(View.GONE);
                                menuView.findViewById(R.id.btnFilterAuthorSep).setVisibility(View.GONE);
                            }
                            else btnAuthorFilter.setOnClickListener(new DialogClickListener(c, d, author, 5));

                            d.show();
                            // The event is logged only after the dialog is shown.
                            UApp.instance.logEvent("open_ctxmenu_s");
                        }

                    }
                }
                }
                break;
        case 13:
                {
                final UApp app = UApp.instance;
                // Cases 13 and 14 both mark names as pending, record that the user was asked and
                // save the settings. Case 13 stores false and redraws only if names were showing;
                // case 14 always redraws.
                app.namesPending = true;
                app.putBoolean("show_names", false);
                UApp.instance.putBoolean("show_names_asked", true);
                UApp.instance.saveSettings();
                if(activity.showNames) {
                    activity.showNames = false;
                    activity.adapter.notifyDataSetChanged();
                }
                }
                break;
        case 14:
                {
                final UApp app = UApp.instance;
                app.namesPending = true;
                app.putBoolean("show_names", true);
                UApp.instance.putBoolean("show_names_asked", true);
                UApp.instance.saveSettings();
                activity.showNames = true;
                activity.adapter.notifyDataSetChanged();
                }
                break;
        case 15:
                // Sets top type 0.
                activity.setTopType(0);
                break;
        default:
                // Any action code without its own case lands here.
                activity.setTopType(1);
                break;
        }
    }
}
