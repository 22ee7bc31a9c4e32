package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.LimitedLinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Shared click listener that picks its behaviour by action code. The class of target depends on
 * the code, and each case casts it to its own expected type. Pairing a code with the wrong target
 * throws ClassCastException on the first click. Codes without their own case fall to the default
 * branch, which expects a Toolbar.
 */
public final class ActionClickListener6 implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActionClickListener6(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        MenuItem item = null;
        ActionClickListener3 listener = null;
        switch (this.action) {
            case 0:
                PickerHolder holder = (PickerHolder) this.target;
                // The bestiary dialog opens only when isTooSoon returns true for this holder.
                if (holder.screen.isTooSoon(holder, true)) {
                    BaseActivity bestiaryActivity = holder.activity;
                    GuildScreen bestiaryScreen = holder.screen;
                    PorterDuffColorFilter filter = BestiaryDialogs.colorFilter;
                    Dialog bestiaryDialog = new Dialog(bestiaryActivity);
                    CustomDialog.setupDialog(bestiaryDialog, true, true);
                    BestiaryAdapter bestiaryAdapter = new BestiaryAdapter();
                    bestiaryAdapter.icons = new ImageView[4];
                    bestiaryAdapter.darkFilter = new PorterDuffColorFilter(-13619152, PorterDuff.Mode.MULTIPLY);
                    BoardState bestiaryState = BoardState.instance;
                    // Guild music starts as soon as the dialog is requested, before any view is
                    // built.
                    DungameView.music.play(bestiaryState.guildMusic, null);
                    bestiaryAdapter.screen = bestiaryScreen;
                    LayoutInflater inflater = (LayoutInflater) bestiaryActivity.getSystemService("layout_inflater");
                    LimitedLinearLayout bestiaryLayout = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_bestiary, null);
                    CustomDialog.applyMaxSize(bestiaryActivity, bestiaryLayout);
                    UApp.configureView(bestiaryLayout, false);
                    BaseActivity.enableSoundFxReqByPref(bestiaryLayout);
                    ListView beastList = (ListView) bestiaryLayout.findViewById(R.id.list);
                    View header = inflater.inflate(R.layout.guild_itm_beast_hdr, null);
                    ImageView rabbit1 = (ImageView) header.findViewById(R.id.imgRabbit1);
                    ImageView rabbit2 = (ImageView) header.findViewById(R.id.imgRabbit2);
                    rabbit1.setImageResource(R.drawable.beast_kitsune);
                    rabbit2.setImageResource(R.drawable.beast_kitsune);
                    ((TextView) header.findViewById(R.id.hdrTitle)).setText(R.string.taming);
                    if (bestiaryState.taming.isAvailable()) {
                        SpannableStringBuilder rank = new SpannableStringBuilder();
                        // The rank shown is tamingLevel times 13, truncated toward zero; for
                        // example, 1.5 gives 19.
                        GuildScreen.appendIconValue(bestiaryActivity, rank, R.drawable.itm_pet_rank_32, (int) (bestiaryScreen.tamingLevel * 13.0F));
                        TextView subTitle = (TextView) header.findViewById(R.id.hdrSubTitle);
                        subTitle.setText(rank);
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    // The header is added as non-selectable. It is added before setAdapter, which
                    // ListView required on platform versions before API 19.
                    beastList.addHeaderView(header, null, false);
                    beastList.setAdapter(bestiaryAdapter);
                    bestiaryDialog.setContentView(bestiaryLayout);
                    bestiaryDialog.show();
                }
                break;
            case 1:
                ((DeferredAction) this.target).run();
                break;
            case 2:
                ((PopupHolder) this.target).onBackPressed();
                break;
            case 3:
                CommentsPanel panel = ((PanelHolder) this.target).panel;
                CommentsList adapter = panel.adapter;
                CommentsPanel owner = adapter.owner;
                // -1 means no scroll. It only becomes non-negative when the write box is visible
                // or the panel is expanded, and at least one comment is displayed.
                int index = -1;
                if (owner.writeVisible || owner.expanded) {
                    int count = owner.displayedComments.size();
                    if (count != 0) {
                        // The default is one past the last comment. After the decrement below,
                        // this scrolls to the last row; for example, 5 comments give index 5 and
                        // then row 4.
                        index = count;
                        // With no reply range the scan is skipped and the list goes to the end.
                        if (owner.replyCount != 0) {
                            for (int i = 0; i < count; i++) {
                                CommentItem commentItem = (CommentItem) owner.displayedComments.get(i);
                                // first visible comment within the current reply range
                                if (!commentItem.hidden && commentItem.replyIndex <= owner.replyCount) {
                                    // A match at position 0 scrolls to the top. A later match only
                                    // ends the scan when the comment before it is hidden or
                                    // outside the reply range, that is, at the start of a visible
                                    // block; otherwise scanning continues.
                                    if (i != 0) {
                                        commentItem = (CommentItem) owner.displayedComments.get(i - 1);
                                        if (commentItem.replyIndex > owner.replyCount || commentItem.hidden) {
                                            index = i;
                                            break;
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        index = 0;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (index >= 0) {
                    // Steps back one row so the row above the target is also shown, clamped at 0.
                    // Index 3 scrolls to row 2, and index 0 stays 0.
                    index = Math.max(index - 1, 0);
                    CommentsListView listView = panel.listView;
                    listView.ensureVisibleChat(index);
                    listView.invalidate();
                }
                break;
            case 4:
                ToolsMenuClickListener listener2 = (ToolsMenuClickListener) this.target;
                GA activity = listener2.activity;
                int[] zoomLevels = GA.ZOOM_LEVELS;
                // Play time is added before the reset, so time spent in the current game is
                // counted before its state is cleared.
                activity.accumulatePlayTime();
                activity.resetGame();
                break;
            case 5:
                // The static tip target is cleared before dismissing, so it never points at a
                // popup that is gone.
                GuildScreen.sLastTipTarget = null;
                ((PopupWindow) this.target).dismiss();
                break;
            case 6:
                Object tipTag = v.getTag();
                // Only views tagged with an Item2 open a tip; any other tag, or none, makes the
                // click a no-op.
                if (tipTag instanceof Item2) {
                    ClassDialog cd = (ClassDialog) this.target;
                    GuildScreen.showItemTip((BaseActivity) cd.activity, null, v, (LimitedLinearLayout) cd.anchor, true, (Item2) tipTag, false, false, false, 2);
                }
                break;
            case 7:
                Object item2 = v.getTag();
                if (item2 instanceof Item2) {
                    GuildLootHolder clickHandler = (GuildLootHolder) this.target;
                    GuildScreen.showItemTip(clickHandler.activity, null, v, clickHandler.anchor, true, (Item2) item2, false, false, false, 2);
                    break;
                }
                break;
            case 8:
                PuzzleActionListener clickHandler2 = (PuzzleActionListener) this.target;
                UserResourceEntry puzzle = clickHandler2.puzzle;
                // An entry with an empty path has no file to remove, but the list is still
                // refreshed below.
                if (!TextUtils.isEmpty(puzzle.path)) {
                    File dir = PuzzleLibrary.getPuzzlesDir(true);
                    if (dir != null) {
                        File puzzleFile = new File(dir, puzzle.path + ".ujc");
                        // The entry leaves both the list and the by-path map so the two stay in
                        // step; the index is saved afterwards.
                        FolderItem.userFolder.cells.remove(puzzle);
                        FolderItem.userFolder.cellMap.remove(puzzle.path);
                        puzzleFile.delete();
                        PuzzleLibrary.saveUserOrder();
                    }
                }
                MA listActivity = clickHandler2.activity;
                int viewMode = MA.pendingPage;
                listActivity.refreshList2();
                break;
            case 9:
                MenuActionListener clickHandler3 = (MenuActionListener) this.target;
                // The menu dialog is closed before the complaint is rated (-1) and the puzzle trashed.
                clickHandler3.dialog.dismiss();
                PuzzleLibrary library = UApp.app.library;
                LibraryPuzzle menuPuzzle = clickHandler3.puzzle;
                library.setRate(menuPuzzle, -1, 0, 0);
                UApp.app.library.moveToTrash(menuPuzzle, clickHandler3.activity);
                int viewMode2 = MA.pendingPage;
                clickHandler3.activity.refreshList2();
                break;
            case 10:
                ((DeferredTask3) this.target).run();
                break;
            case 11:
                // Here target is the listener built in case 12, whose own target is the Activity.
                AtomicHelperBase.startImagePicker((Activity) ((ActionClickListener6) this.target).target);
                break;
            case 12:
                Activity activity2 = (Activity) this.target;
                // Once the guide has been shown, the picker opens directly. The flag is only read
                // here.
                if (UApp.app.getFlag("IMPORT_GUIDE_SHOWN", false)) {
                    AtomicHelperBase.startImagePicker(activity2);
                } else {
                    StringBuilder sb = new StringBuilder(AtomicHelperBase.buildSupportedFormatsText(activity2, false));
                    sb.append("\n");
                    sb.append(AtomicHelperBase.getMaxSizeText(activity2));
                    sb.append("\n");
                    sb.append(PuzzleColors.maxColorsMessage(true));

                    CustomDialog customDialog = new CustomDialog(activity2);
                    customDialog.setTitleRes(R.string.importPicture);
                    customDialog.setMessage(sb.toString());
                    TextView tv = (TextView) customDialog.rootLayout.findViewById(R.id.textMessage);
                    // Left gravity keeps the multi-line formats, size and colour text aligned on
                    // one edge.
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // This listener is passed as target, so case 11 reaches the Activity through
                    // it.
                    customDialog.addButtonRes(R.string.Ok, new ActionClickListener6(11, this));
                    customDialog.show(true);
                }
                break;
            case 13:
                DungeonHeroPanel clickHandler4 = (DungeonHeroPanel) this.target;
                if (clickHandler4.hero != null) {
                    Object heroTag = v.getTag();
                    if (heroTag instanceof Item2) {
                        Item2 itm = (Item2) heroTag;
                        int gearSlot = itm.gearSlot;
                        boolean active = false;
                        // The incrust action is offered only when the panel is not visible, no
                        // dialog is active, the hero has nothing in the item's gear slot, and the
                        // ally slot check passes.
                        if (!clickHandler4.visible && BoardState.instance.activeDialog == null) {
                            if (clickHandler4.hero.equipped[gearSlot] == 0) {
                                active = BoardState.instance.allies[5].hasSlot(11);
                            }
                        }
                        // When not active, 0 is passed in place of the label and the null listener
                        // in place of the handler.
                        GuildScreen.showItemTipFull(false, clickHandler4.state, clickHandler4.layoutMetrics, v, clickHandler4.rootView, false, itm, false, false, null, false, null, clickHandler4.hero, null, active ? R.string.to_incrust : 0, active, 3, active ? new ActionClickListener3(this, gearSlot, 3) : listener, 0);
                        break;
                    }
                }
                break;

            case 20:
                // Runs only while logged in; otherwise the confirmed tap does nothing. This
                // listener, whose target is the case 21 listener, goes to the response handler.
                if (HermeticOverrides.isLoggedIn()) {
                    ArrayList nvps = new ArrayList<>();
                    HermeticOverrides.addSessionParams(nvps, true);
                    MathUtil2.logPairs("op", "delacc", nvps);
                    NetTask.start2(UApp.appContext, nvps, null, null, new ResponseHandler(3, this));
                }
                break;

            case 21:
                ClickHandler3 accountHandler = (ClickHandler3) this.target;
                PrefsActionTask pat = (PrefsActionTask) accountHandler.owner;
                CustomDialog accountDialog = new CustomDialog(pat.activity);
                // extra must hold a String for this cast.
                accountDialog.setTitle((String) accountHandler.extra);
                accountDialog.addButtonRes(R.string.No, null);
                accountDialog.addButton(pat.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(20, this));
                accountDialog.show(true);
                break;

            case 22:
                ClickHandler3 clickHandler5 = (ClickHandler3) this.target;
                PrefsActionTask pat2 = (PrefsActionTask) clickHandler5.owner;
                CustomDialog customDialog2 = new CustomDialog(pat2.activity);
                customDialog2.setTitle((String) clickHandler5.extra);
                customDialog2.addButtonRes(R.string.No, null);
                customDialog2.addButton(pat2.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener2(7));
                customDialog2.show(true);
                break;
            case 23:
                // Target is the case 24 listener, and the PrefsActionTask sits one level down.
                PrefsActionTask pat4 = (PrefsActionTask) ((ActionClickListener6) this.target).target;
                CustomDialog customDialog4 = new CustomDialog(pat4.activity);
                customDialog4.setTitleRes(R.string.confirmResetProgress2);
                customDialog4.addButtonRes(R.string.No, null);
                customDialog4.addButton(pat4.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener2(8));
                customDialog4.show(true);
                break;
            case 24:
                Context context3 = ((PrefsActionTask) this.target).activity;
                CustomDialog customDialog3 = new CustomDialog(context3);
                customDialog3.setTitleRes(R.string.confirmResetProgress2);
                // The first confirmation leads to case 23, which asks again with the same title
                // before reaching the reset listener. Here Yes is added before No; in case 23 the
                // order is reversed.
                customDialog3.addButton(context3.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(23, this));
                customDialog3.addButtonRes(R.string.No, null);
                customDialog3.show(true);
                break;
            case 25:
                ((HttpTask) this.target).run();
                break;
            case 26:
                ClickHandler3 handler = (ClickHandler3) this.target;
                CustomDialog dlg = (CustomDialog) handler.owner;
                // The dialog is dismissed before logout, and extra must hold a PublishState.
                dlg.dismiss();
                HermeticOverrides.logout((PublishState) handler.extra, true);
                break;
            case 27:
                HermeticOverrides.showPublishDialog(((PublishHolder) this.target).state);
                break;
            case 28:
                BuyHolder holder2 = (BuyHolder) this.target;
                CloudSyncActivity act;
                act = holder2.activity;
                // Nothing is shown once the activity is no longer valid, so no dialog is attached
                // to it.
                if (!act.isValid())
                    break;
                Object achiTag = v.getTag();
                if (achiTag instanceof Achievement) {
                    Achievement ai2 = (Achievement) achiTag;
                    Dialog dlg2 = new Dialog(act);
                    CustomDialog.setupDialog(dlg2, true, true);
                    CustomDialog.clearDimming(dlg2);
                    ViewGroup achiRoot;
                    achiRoot = (ViewGroup) ((LayoutInflater) act.getSystemService("layout_inflater")).inflate(R.layout.dlg_achi, null);
                    ViewGroup viewGroup = (ViewGroup) achiRoot.findViewById(R.id.holder);
                    UApp.configureView(viewGroup, false);
                    View ach = BuyHolder.buildAchievementView(act, ai2, true, null,
                            new DismissListener2(dlg2, 15));
                    ach.setPadding(0, 0, 0, 0);
                    viewGroup.addView(ach, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    BaseActivity.enableSoundFxReqByPref(achiRoot);
                    // The root fills the window, and the inflated layout positions the achievement
                    // view inside it.
                    dlg2.setContentView(achiRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    dlg2.show();
                }

                break;
            default:
                Toolbar toolbar = (Toolbar) this.target;
                // Collapses only when both the action view and its item are present; otherwise the
                // click does nothing.
                ToolbarActionView av = toolbar.K;
                if (av != null)
                    item = av.b;
                if (item != null)
                    item.collapseActionView();
                break;
        }
    }
}
