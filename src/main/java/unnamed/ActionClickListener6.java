/*
 * Routes clicks to one of many actions chosen by an integer code, and casts the stored target to
 * whatever type that action expects. Most branches forward to the target's own method, open a
 * dialog built from a layout, or change shared game and library state held in BoardState.instance,
 * UApp.app and FolderItem.userFolder. Some branches build a dialog whose button is another
 * ActionClickListener6 with this listener as its target, making two-step flows: 12 leads to 11, 21
 * to 20, and 24 to 23. The second step then reads the first listener's target to reach the
 * activity or task. Any code not matched by a case falls to the default branch, which treats the
 * target as a Toolbar.
 */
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
 * One listener class serves many screens: the pair of action code and target fixes both the cast
 * applied to target and the work done on click, so a mismatched pair fails with a
 * ClassCastException on the first cast.
 */
public final class ActionClickListener6 implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; codes 0 to 28 have their own cases and any other value
     * takes the default Toolbar branch.
     */
    public final int action;
    /**
     * Its type depends on action, for example a GuildScreen for 0, a PopupWindow for 5, an
     * Activity for 12, or another ActionClickListener6 for 11 and 23.
     */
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
                // target: the guild screen whose taming list opens
                GuildScreen holder = (GuildScreen) this.target;
                // The bestiary dialog opens only when isClickAllowed returns true for this holder.
                if (holder.isClickAllowed(holder, true)) {
                    // The screen's activity hosts the taming dialog, and the screen itself is
                    // handed to the adapter so rows can call back into it.
                    BaseActivity bestiaryActivity = holder.activity;
                    GuildScreen bestiaryScreen = holder;
                    PorterDuffColorFilter filter = BestiaryDialogs.colorFilter;
                    Dialog bestiaryDialog = new Dialog(bestiaryActivity);
                    // setupDialog is applied before any content is set; the dialog gets its
                    // content view only after the header and adapter are wired.
                    CustomDialog.setupDialog(bestiaryDialog, true, true);
                    TamingAdapter bestiaryAdapter = new TamingAdapter();
                    // The adapter gets four icon slots and a MULTIPLY colour filter, both set
                    // before it is attached to the list.
                    bestiaryAdapter.icons = new ImageView[4];
                    bestiaryAdapter.darkFilter = new PorterDuffColorFilter(-13619152, PorterDuff.Mode.MULTIPLY);
                    BoardState bestiaryState = BoardState.instance;
                    // The guild music from the shared board state plays when the dialog opens,
                    // before the layout is inflated.
                    bestiaryScreen.playSound(bestiaryState.guildMusic, true);
                    bestiaryAdapter.screen = bestiaryScreen;
                    LayoutInflater inflater = (LayoutInflater) bestiaryActivity.getSystemService("layout_inflater");
                    LimitedLinearLayout bestiaryLayout = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_bestiary, null);
                    // Size limits and view configuration are applied to the root layout before the
                    // list and header are filled.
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
                    // The rank subtitle stays hidden unless taming is available; the shown value
                    // is tamingLevel times 13 truncated to int, so a level of 2.5 shows 32.
                    if (bestiaryState.taming.isAvailable()) {
                        SpannableStringBuilder rank = new SpannableStringBuilder();
                        GuildScreen.appendIconValue(bestiaryActivity, rank, R.drawable.itm_pet_rank_32, (int) (bestiaryScreen.tamingLevel * 13.0F));
                        TextView subTitle = (TextView) header.findViewById(R.id.hdrSubTitle);
                        subTitle.setText(rank);
                        subTitle.setVisibility(View.VISIBLE);
                    }
                    // The header is added as not selectable and before setAdapter, the order
                    // ListView needs on older platform releases.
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
                // the comments panel (CommentDialogs): scroll to the first unread comment, as CommentAdapter.findFirstUnread finds it
                com.mimeno.jcross.CommentDialogs.CommentDialog panel = (com.mimeno.jcross.CommentDialogs.CommentDialog) this.target;
                com.mimeno.jcross.CommentDialogs.CommentAdapter adapter = panel.adapter;
                // The adapter's owning dialog supplies the flags, the visible comment list and the
                // read baseline used below, not the panel cast from target.
                com.mimeno.jcross.CommentDialogs.CommentDialog owner = adapter.dialog;
                int index = -1;
                // Only general or embedded comment dialogs scroll; otherwise index stays -1 and
                // the branch does nothing.
                if (owner.isGeneral || owner.embedded) {
                    int count = owner.visibleComments.size();
                    if (count != 0) {
                        // Starting at count means that with a zero baseline, or with no match in
                        // the loop, the scroll lands on the last comment after the minus one
                        // below.
                        index = count;
                        if (owner.lastReadBaseline != 0) {
                            for (int i = 0; i < count; i++) {
                                com.mimeno.jcross.CommentDialogs.Comment commentItem = (com.mimeno.jcross.CommentDialogs.Comment) owner.visibleComments.get(i);
                                // first visible comment within the current reply range
                                if (!commentItem.indented && commentItem.commentId <= owner.lastReadBaseline) {
                                    // A match at position 0 stops at index 0; a later match counts
                                    // only if the comment before it is newer than the baseline or
                                    // indented, so the scroll lands at the border between newer
                                    // and older top-level comments.
                                    if (i != 0) {
                                        commentItem = (com.mimeno.jcross.CommentDialogs.Comment) owner.visibleComments.get(i - 1);
                                        if (commentItem.commentId > owner.lastReadBaseline || commentItem.indented) {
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
                // Scrolls to one row above the found index, clamped at 0; with top-level ids 9, 8,
                // 5, 4 and baseline 5 the loop stops at i 2, so row 1 is brought into view.
                if (index >= 0) {
                    index = Math.max(index - 1, 0);
                    com.mimeno.views.CorrectListView listView = panel.commentList;
                    listView.ensureVisibleChat(index);
                    listView.invalidate();
                }
                break;
            case 4:
                ToolsMenuClickListener listener2 = (ToolsMenuClickListener) this.target;
                GA activity = listener2.activity;
                int[] zoomLevels = GA.ZOOM_LEVELS;
                // Play time is accumulated before the reset, so the time spent on the current game
                // is recorded before its state is cleared.
                activity.accumulatePlayTime();
                activity.resetGame();
                break;
            case 5:
                // The static tip target is cleared before the popup closes, so later tip requests
                // do not refer to this popup.
                GuildScreen.sLastTipTarget = null;
                ((PopupWindow) this.target).dismiss();
                break;
            case 6:
                // Only views tagged with an Item2 open a tip; other tags are ignored.
                Object tipTag = v.getTag();
                if (tipTag instanceof Item2) {
                    ClassDialog cd = (ClassDialog) this.target;
                    // The class dialog's anchor is cast to LimitedLinearLayout and used as the
                    // layout the tip attaches to.
                    GuildScreen.showItemTip((BaseActivity) cd.activity, null, v, (LimitedLinearLayout) cd.anchor, true, (Item2) tipTag, false, false, false, 2);
                }
                break;
            case 7:
                // Same tag check as case 6, but the tip is placed in the loot dialog's content
                // layout.
                Object item2 = v.getTag();
                if (item2 instanceof Item2) {
                    // an item of the loot dialog: its tip
                    GuildLootDialog clickHandler = (GuildLootDialog) this.target;
                    GuildScreen.showItemTip(clickHandler.activity, null, v, clickHandler.contentLayout, true, (Item2) item2, false, false, false, 2);
                    break;
                }
                break;
            case 8:
                PuzzleActionListener clickHandler2 = (PuzzleActionListener) this.target;
                UserResourceEntry puzzle = clickHandler2.puzzle;
                // An empty path skips all removal steps, and so does a missing puzzles directory,
                // but the list is refreshed in both cases.
                if (!TextUtils.isEmpty(puzzle.path)) {
                    File dir = PuzzleLibrary.getPuzzlesDir(true);
                    if (dir != null) {
                        // The puzzle file is named from its path plus the .ujc extension inside
                        // the user puzzles directory.
                        File puzzleFile = new File(dir, puzzle.path + ".ujc");
                        // The entry leaves both the folder's ordered cells and its path map before
                        // the file is deleted and the saved order rewritten, so the in-memory
                        // folder and the stored order agree.
                        FolderItem.userFolder.cells.remove(puzzle);
                        FolderItem.userFolder.cellMap.remove(puzzle.path);
                        puzzleFile.delete();
                        PuzzleLibrary.saveUserOrder();
                    }
                }
                MA listActivity = clickHandler2.activity;
                int viewMode = MA.pendingPage;
                // Refreshing the list afterwards drops the removed puzzle from the screen.
                listActivity.refreshList2();
                break;
            case 9:
                MenuActionListener clickHandler3 = (MenuActionListener) this.target;
                // The menu dialog is closed before the complaint is rated (-1) and the puzzle trashed.
                clickHandler3.dialog.dismiss();
                PuzzleLibrary library = UApp.app.library;
                LibraryPuzzle menuPuzzle = clickHandler3.puzzle;
                // The rating is written first with -1 and zeros, then the puzzle goes to trash
                // with the activity passed along, and the list is rebuilt.
                library.setRate(menuPuzzle, -1, 0, 0);
                UApp.app.library.moveToTrash(menuPuzzle, clickHandler3.activity);
                int viewMode2 = MA.pendingPage;
                clickHandler3.activity.refreshList2();
                break;
            case 10:
                ((DeferredTask3) this.target).run();
                break;
            case 11:
                // Second step of the import flow: target is the listener built in case 12, whose
                // own target is the Activity that starts the picker.
                AtomicHelperBase.startImagePicker((Activity) ((ActionClickListener6) this.target).target);
                break;
            case 12:
                Activity activity2 = (Activity) this.target;
                // The guide dialog appears only while the IMPORT_GUIDE_SHOWN flag is unset (false
                // by default); once set, the picker opens at once.
                if (UApp.app.getFlag("IMPORT_GUIDE_SHOWN", false)) {
                    AtomicHelperBase.startImagePicker(activity2);
                } else {
                    // The guide text is three parts joined by newlines: supported formats, the
                    // size limit and the colour limit.
                    StringBuilder sb = new StringBuilder(AtomicHelperBase.buildSupportedFormatsText(activity2, false));
                    sb.append("\n");
                    sb.append(AtomicHelperBase.getMaxSizeText(activity2));
                    sb.append("\n");
                    sb.append(PuzzleColors.maxColorsMessage(true));

                    CustomDialog customDialog = new CustomDialog(activity2);
                    customDialog.setTitleRes(R.string.importPicture);
                    customDialog.setMessage(sb.toString());
                    TextView tv = (TextView) customDialog.rootLayout.findViewById(R.id.textMessage);
                    // The message view is left-aligned and vertically centred so the multi-line
                    // guide reads as a list.
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // The OK button carries a new listener with code 11 and this listener as
                    // target, so case 11 can reach the activity through it.
                    customDialog.addButtonRes(R.string.Ok, new ActionClickListener6(11, this));
                    customDialog.show(true);
                }
                break;
            case 13:
                DungeonHeroPanel clickHandler4 = (DungeonHeroPanel) this.target;
                // A panel without a hero ignores clicks, and only views tagged with an Item2 open
                // a tip.
                if (clickHandler4.hero != null) {
                    Object heroTag = v.getTag();
                    if (heroTag instanceof Item2) {
                        Item2 itm = (Item2) heroTag;
                        int gearSlot = itm.gearSlot;
                        boolean active = false;
                        // The incrust button is offered only when the panel is not visible, no
                        // board dialog is active, the item's gear slot is empty in the hero's
                        // incrusted array and allies[5].isOwned(11) is true.
                        if (!clickHandler4.visible && BoardState.instance.activeDialog == null) {
                            if (clickHandler4.hero.incrusted[gearSlot] == 0) {
                                active = BoardState.instance.allies[5].isOwned(11);
                            }
                        }
                        // When active, the tip gets the to_incrust label and a runnable that runs
                        // ActionClickListener3 with this listener, the gear slot and code 3 on the
                        // same view; otherwise the label is 0 and the runnable null.
                        GuildScreen.showItemTipFull(false, clickHandler4.state, clickHandler4.layoutMetrics, v, clickHandler4.rootView, false, itm, false, false, null, false, null, clickHandler4.hero, null, active ? R.string.to_incrust : 0, active, 3, active ? (Runnable) () -> new ActionClickListener3(this, gearSlot, 3).onClick(v) : null, 0);
                        break;
                    }
                }
                break;

            case 14:
                PageOffice page = (PageOffice) this.target;
                // Products are collected only when the page's screen allows the click.
                if (page.screen.isClickAllowed(page, true))
                    page.collectProducts(false, false, true, null);
                break;

            case 15:
                Pages.PageBourse pageBourse = (Pages.PageBourse) this.target;
                // A click is accepted only if the page is not busy and at least 1000 ms have
                // passed since the last accepted one; refreshTime is stamped before the tag is
                // checked, so a click on a view without a Bonus tag still uses up that window.
                if (!pageBourse.isBusy() && pageBourse.refreshTime + 1000 <= System.currentTimeMillis()) {
                    pageBourse.refreshTime = System.currentTimeMillis();
                    String sku;
                    Object itemTag = v.getTag();
                    if (itemTag instanceof Bonus) {
                        Bonus boughtBonus = (Bonus) itemTag;
                        sku = boughtBonus.sku;
                        // Type 257 buys through purchaseItem with a worker that receives this
                        // listener and the bonus; type 258 needs an offer entry, and any other
                        // type opens the buy dialog.
                        if (boughtBonus.type == 257) {
                            if (pageBourse.canAfford(boughtBonus)) {
                                // When the bonus has no sku, this fixed sku is used.
                                if (sku == null)
                                    sku = "1=01665230";
                                UApp.app.purchaseItem(sku, pageBourse.activity, false, null, new SequentialExecutorWorker(15, this, boughtBonus, false), null);
                            }
                        } else if (boughtBonus.type == 258) {
                            // The offer must be listed: its sku must be found in offerIds and the
                            // name at the same index must be non-empty, otherwise nothing happens.
                            if (pageBourse.offerNames != null) {
                                int index2 = pageBourse.offerIds.indexOf(sku);
                                if (index2 != -1 && !CommonUtils.isNullOrEmpty(pageBourse.offerNames[index2])) {
                                    if (pageBourse.canAfford(boughtBonus)) {
                                        // Bonus 274 gets its own rules dialog before buying; any
                                        // other type 258 bonus goes straight to the shop's
                                        // purchase flow.
                                        if (boughtBonus.bonusId == 274) {
                                            sku = pageBourse.activity.getString(R.string.senpai_desc);
                                            // The %FLAMETHROWER marker is replaced by one of two
                                            // drawable names, chosen by whether bonusRules[37] is
                                            // enabled.
                                            String str = BoardState.bonusRules[37].isEnabled() ? "ic_question_black" : "itm_flamethrower";
                                            sku = sku.replace("%FLAMETHROWER", str);
                                            SpannableStringBuilder desc = new SpannableStringBuilder(sku);
                                            SpanTextUtils.applyMarkup(pageBourse.activity, desc);
                                            // Five values are appended as lines after the
                                            // marked-up description: 20, 20, 20, 2 and 25.
                                            CharUtils.appendLineText(desc, String.valueOf(20));
                                            CharUtils.appendLineText(desc, String.valueOf(20));
                                            CharUtils.appendLineText(desc, String.valueOf(20));
                                            CharUtils.appendLineText(desc, String.valueOf(2));
                                            CharUtils.appendLineText(desc, String.valueOf(25));
                                            // A trailing newline left by the last appended line is
                                            // removed, so the text ends on its last value.
                                            if (desc.charAt(desc.length() - 1) == '\n') {
                                                desc.delete(desc.length() - 1, desc.length());
                                            }

                                            // Users who are not logged in see an extra sync note
                                            // after a blank line.
                                            if (!HermeticOverrides.isLoggedIn()) {
                                                SpannableStringBuilder syncNote = new SpannableStringBuilder(pageBourse.activity.getString(R.string.game_rules_sync));
                                                SpanTextUtils.applyMarkup(pageBourse.activity, syncNote);
                                                int len = syncNote.length();
                                                // The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                                                // so the dark red colour covers exactly the note's
                                                // own text.
                                                syncNote.setSpan(new ForegroundColorSpan(pageBourse.activity.getResources().getColor(R.color.dark_red_text)), 0, len, 33);
                                                desc.append("\n\n");
                                                desc.append(syncNote);
                                            }

                                            Dialog rulesDialog = new Dialog(pageBourse.activity);
                                            CustomDialog.setupDialog(rulesDialog, true, true);
                                            LimitedLinearLayout buySenseiView = (LimitedLinearLayout) ((LayoutInflater) pageBourse.activity.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_buy_sensei, null);
                                            UApp.configureView(buySenseiView, false);
                                            USpriteView spr = (USpriteView) buySenseiView.findViewById(R.id.spriteBld);
                                            // The sprite is aligned by alignY 1 and alignX -1 and
                                            // drawn at alpha 32 behind the description.
                                            spr.alignY = 1;
                                            spr.alignX = -1;
                                            spr.setAsset(pageBourse.screen.mapView.getSprite(), BoardState.instance.allies[1].getSpriteId(5));
                                            spr.setSpriteAlpha(32);
                                            ((TextView) buySenseiView.findViewById(R.id.tvDesc)).setText(desc);
                                            TextView cancelBtn = (TextView) buySenseiView.findViewById(R.id.btnCancel);
                                            TextView okBtn = (TextView) buySenseiView.findViewById(R.id.btnOk);
                                            // For premium users the done mark is shown and the
                                            // buttons are relabelled to subscriptions and OK; both
                                            // buttons receive the premium flag so their handlers
                                            // can act on it.
                                            boolean hasSenpai = UApp.app.premium;
                                            if (hasSenpai) {
                                                buySenseiView.findViewById(R.id.imgDone).setVisibility(View.VISIBLE);
                                                cancelBtn.setText(R.string.subscriptions);
                                                okBtn.setText(R.string.Ok);
                                            }
                                            // Both handlers get this listener and the dialog, and
                                            // the OK handler also gets the bonus.
                                            cancelBtn.setOnClickListener(new DialogCancelListener(2, this, rulesDialog, hasSenpai));
                                            okBtn.setOnClickListener(new DialogClickHandler(this, rulesDialog, hasSenpai, boughtBonus, 2));
                                            BaseActivity.enableSoundFxReqByPref(buySenseiView);
                                            rulesDialog.setContentView(buySenseiView);
                                            rulesDialog.show();
                                        } else {
                                            UApp.app.shop.launchPurchaseFlow(pageBourse.activity, sku);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any other bonus type opens the standard buy dialog with the page's
                            // buy listener.
                            GuildScreen.showBuyDialog(pageBourse.activity, true, null, boughtBonus, pageBourse.buyListener);
                        }
                    }
                }
                break;
            case 16:
                Pages.PageCauldron cauldron = (Pages.PageCauldron) target;
                // Proceeds only when the page is not busy and isClickAllowed returns true.
                if (!cauldron.isBusy() && cauldron.screen.isClickAllowed(cauldron, true)) {
                    Object tag;
                    tag = v.getTag();
                    // Only views tagged with an ItemEntry proceed, and the entry's item must have
                    // a positive childWidth.
                    if (tag instanceof ItemEntry) {
                        ItemEntry entry = (ItemEntry) tag;
                        if (entry.item.childWidth > 0) {
                            PageIndicator tfd = new PageIndicator();
                            CloudSyncActivity activity1 = cauldron.activity;
                            Runnable listener3 = cauldron.brewListener;
                            tfd.grid = activity1;
                            tfd.dataSource = entry;
                            tfd.pager = listener3;
                            // The page limit is 7 minus the cauldron level; at level 2 with 3
                            // items, totalPages is 5 and basePages is min(3, 5) = 3, and at level
                            // 7 or higher the limit is not positive and no dialog opens.
                            tfd.totalPages = 7 - BoardState.instance.cauldronLevel;
                            if (tfd.dataSource.count() > 0 && tfd.dataSource.item.childWidth > 0 && tfd.totalPages > 0) {
                                tfd.basePages = Math.min(tfd.dataSource.count(), tfd.totalPages);
                                // updateMaxPages runs after basePages is set, and the page starts
                                // at 1 before the slider is bound.
                                tfd.updateMaxPages();
                                tfd.currentPage = 1;
                                // Batch toggles are usable only at cauldron level 0 with at least
                                // 7 items in the entry; otherwise both toggles are shown but
                                // disabled.
                                boolean batchAllowed = BoardState.instance.cauldronLevel == 0 && tfd.dataSource.count() >= 7;
                                Dialog dialog = new Dialog(tfd.grid);
                                CustomDialog.setupDialog(dialog, true, true);
                                View v2 = ((LayoutInflater) tfd.grid.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_buy, null);
                                UApp.configureView(v2, false);
                                BaseActivity.enableSoundFxReqByPref(v2);
                                TextView nameView = (TextView) v2.findViewById(R.id.tvName);
                                nameView.setText(tfd.dataSource.item.buildName(tfd.grid, false, true));
                                TextView btnThrow = (TextView) v2.findViewById(R.id.btnOk);
                                // The shared buy layout is reused with its description, buy and
                                // price views hidden and the OK button relabelled Throw.
                                v2.findViewById(R.id.tvDesc).setVisibility(View.GONE);
                                v2.findViewById(R.id.tvBuy).setVisibility(View.GONE);
                                v2.findViewById(R.id.tvPrice).setVisibility(View.GONE);
                                btnThrow.setText(R.string.Throw);
                                tfd.toolbarItem = (ToolbarItem) v2.findViewById(R.id.itm);
                                tfd.label = (TextView) v2.findViewById(R.id.tvCount);
                                tfd.label.setMinWidth((int) (40 * tfd.grid.getResources().getDisplayMetrics().density));
                                v2.findViewById(R.id.tvPrice).setVisibility(View.GONE);
                                // The symmetry checkbox is made invisible rather than gone, so it
                                // still takes its place in the layout.
                                v2.findViewById(R.id.chkX7symmetry).setVisibility(View.INVISIBLE);
                                final TextView chkBatch = (TextView) v2.findViewById(R.id.chkBatch);
                                chkBatch.setVisibility(View.VISIBLE);
                                chkBatch.setText("x7");
                                final View chkPvp = v2.findViewById(R.id.chkUnlimited);
                                chkPvp.setVisibility(View.VISIBLE);
                                tfd.toolbarItem.setImageResource(tfd.dataSource.item.sortOrder);
                                tfd.toolbarItem.setClickable(false);
                                // The slider is bound after the page fields are set, and refresh
                                // runs once it exists, so the first display reflects currentPage
                                // 1.
                                tfd.pagerView = new SliderController(tfd.grid, v2);
                                tfd.pagerView.bind(true, tfd.currentPage, 1, 2, false, new SwitchRunnable(2, tfd));
                                tfd.refresh();
                                if (batchAllowed) {
                                    // Each toggle's listener gets the other toggle as well, so the
                                    // two batch options can act on each other.
                                    chkBatch.setOnClickListener(new ToggleClickListener(tfd, chkBatch, chkPvp));
                                    chkPvp.setOnClickListener(new ToggleClickListener(tfd, chkPvp, chkBatch));
                                } else {
                                    chkBatch.setEnabled(false);
                                    chkPvp.setEnabled(false);
                                }
                                // The seek bar thumb uses the same drawable as the item icon,
                                // taken from the item's sortOrder.
                                tfd.pagerView.seekBar.setThumb(tfd.grid.getResources().getDrawable(tfd.dataSource.item.sortOrder));
                                // Throw is handled by ActionClickListener code 22 with the page
                                // controller and the dialog; Cancel uses DismissListener2 code 8.
                                btnThrow.setOnClickListener(new ActionClickListener(tfd, 22, dialog));
                                v2.findViewById(R.id.btnCancel).setOnClickListener(new DismissListener2(dialog, 8));
                                // onDialogOpened is called before the dismiss handler is set and
                                // the dialog shown.
                                UApp.app.onDialogOpened(tfd.grid);
                                dialog.setOnDismissListener(new DismissHandler(2));
                                dialog.setContentView(v2);
                                dialog.show();
                            }
                        }
                    }
                }
                break;
            case 17:
                Pages.PageChapter page2 = (Pages.PageChapter) this.target;
                // Closes the guild screen only when the chapter page's click is allowed.
                if (page2.screen.isClickAllowed(page2, true))
                    page2.screen.closeScreen();
                break;
            case 18:
                Pages.PageJoin page3 = (Pages.PageJoin) this.target;
                if (page3.screen.isClickAllowed(page3, true)) {
                    // The join steps run once: a finished page skips them, and joined is set
                    // before anything else. The screen closes either way.
                    if (!page3.finished) {
                        BoardState state = BoardState.instance;
                        if (!state.joined) {
                            state.joined = true;
                            // joinTime is set only when the checksum is 0 and the inventory is
                            // empty; it holds wall-clock seconds cast to int.
                            if (state.computeChecksum() == 0 && state.inventory.entries.isEmpty()) {
                                state.joinTime = (int) (System.currentTimeMillis() / 1000L);
                            }
                            // Both wall-clock and boot-relative times are stored together as the
                            // production baseline, so later updates have both references.
                            state.lastProdUpdate = System.currentTimeMillis();
                            state.lastProdUpdateBoot = SystemClock.elapsedRealtime();
                            // State is persisted before the daily reward tick and before unsaved is
                            // set.
                            state.persist();
                            state.tickDailyReward();
                            state.unsaved = true;
                            // The join event is logged only on the first join, inside the
                            // not-joined branch.
                            UApp.app.logEvent("gu_join");
                        }
                    }
                    page3.screen.closeScreen();
                }
                break;
            case 19:
                Pages.PageQuest page4 = (Pages.PageQuest) this.target;
                GuildScreen screen = page4.screen;
                // Opens the quest archive page only when a screen is attached and allows the
                // click.
                if (screen != null && screen.isClickAllowed(page4, true))
                    page4.screen.pushPage(new Pages.PageQuestArchive());
                break;

            case 20:
                // Account deletion is sent only while logged in; otherwise the click does nothing.
                if (HermeticOverrides.isLoggedIn()) {
                    ArrayList nvps = new ArrayList<>();
                    // Session parameters are added first, then the delacc operation pair is logged
                    // with them, and the request starts with a ResponseHandler code 3 that holds
                    // this listener.
                    HermeticOverrides.addSessionParams(nvps, true);
                    MathUtil2.logPairs("op", "delacc", nvps);
                    NetTask.start2(UApp.appContext, nvps, null, null, new ResponseHandler(3, this));
                }
                break;

            case 21:
                ClickHandler3 accountHandler = (ClickHandler3) this.target;
                PrefsActionTask pat = (PrefsActionTask) accountHandler.owner;
                // The handler's owner must be a PrefsActionTask and its extra a String, which
                // becomes the dialog title.
                CustomDialog accountDialog = new CustomDialog(pat.activity);
                accountDialog.setTitle((String) accountHandler.extra);
                accountDialog.addButtonRes(R.string.No, null);
                // No has no listener; Yes carries code 20 with this listener as target, so
                // confirming starts the delete request in case 20.
                accountDialog.addButton(pat.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(20, this));
                accountDialog.show(true);
                break;

            case 22:
                ClickHandler3 clickHandler5 = (ClickHandler3) this.target;
                PrefsActionTask pat2 = (PrefsActionTask) clickHandler5.owner;
                CustomDialog customDialog2 = new CustomDialog(pat2.activity);
                customDialog2.setTitle((String) clickHandler5.extra);
                customDialog2.addButtonRes(R.string.No, null);
                // Same confirmation as case 21, but Yes runs ActionClickListener2 code 7 instead
                // of a request.
                customDialog2.addButton(pat2.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener2(7));
                customDialog2.show(true);
                break;
            case 23:
                // Second confirmation of the progress reset: target is the case 24 listener, whose
                // own target is the PrefsActionTask.
                PrefsActionTask pat4 = (PrefsActionTask) ((ActionClickListener6) this.target).target;
                CustomDialog customDialog4 = new CustomDialog(pat4.activity);
                customDialog4.setTitleRes(R.string.confirmResetProgress2);
                customDialog4.addButtonRes(R.string.No, null);
                // Only this second Yes runs the reset through ActionClickListener2 code 8, so a
                // reset needs two confirmations.
                customDialog4.addButton(pat4.activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener2(8));
                customDialog4.show(true);
                break;
            case 24:
                Context context3 = ((PrefsActionTask) this.target).activity;
                CustomDialog customDialog3 = new CustomDialog(context3);
                customDialog3.setTitleRes(R.string.confirmResetProgress2);
                // Here Yes is added before No, unlike the other confirmations; it opens the second
                // confirmation in case 23.
                customDialog3.addButton(context3.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(23, this));
                customDialog3.addButtonRes(R.string.No, null);
                customDialog3.show(true);
                break;
            case 25:
                ((HttpTask) this.target).run();
                break;
            case 26:
                ClickHandler3 handler = (ClickHandler3) this.target;
                // The handler's owner is the dialog shown and its extra the publish state; the
                // dialog is dismissed before logout.
                CustomDialog dlg = (CustomDialog) handler.owner;
                dlg.dismiss();
                HermeticOverrides.logout((PublishState) handler.extra, true);
                break;
            case 27:
                // target: the publish dialog's state
                HermeticOverrides.showPublishDialog((PublishState) this.target);
                break;
            case 28:
                // target: the activity whose achievement list was tapped
                CloudSyncActivity act;
                act = (CloudSyncActivity) this.target;
                // An activity that is no longer valid ignores the click.
                if (!act.isValid())
                    break;
                Object achiTag = v.getTag();
                // Only views tagged with an Achievement open the detail dialog, which is set up
                // without dimming.
                if (achiTag instanceof Achievement) {
                    Achievement ai2 = (Achievement) achiTag;
                    Dialog dlg2 = new Dialog(act);
                    CustomDialog.setupDialog(dlg2, true, true);
                    CustomDialog.clearDimming(dlg2);
                    ViewGroup achiRoot;
                    achiRoot = (ViewGroup) ((LayoutInflater) act.getSystemService("layout_inflater")).inflate(R.layout.dlg_achi, null);
                    ViewGroup viewGroup = (ViewGroup) achiRoot.findViewById(R.id.holder);
                    UApp.configureView(viewGroup, false);
                    // the achievement's row as the statistics dialog's list shows it (AchievementListAdapter)
                    AchievementListAdapter rows = new AchievementListAdapter();
                    rows.context = act;
                    // The row's click callback is a DismissListener2 built with this dialog and
                    // code 15.
                    rows.onClickCallback = new DismissListener2(dlg2, 15);
                    // The row is built for the achievement's index with no recycled view and the
                    // holder as parent, then its padding is cleared so it fills the holder.
                    View ach = rows.getView(ai2.index, null, viewGroup);
                    ach.setPadding(0, 0, 0, 0);
                    viewGroup.addView(ach, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    BaseActivity.enableSoundFxReqByPref(achiRoot);
                    // The root fills the whole dialog in both directions.
                    dlg2.setContentView(achiRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    dlg2.show();
                }

                break;
            default:
                // Any action code without its own case lands here, so target must then be a
                // Toolbar.
                Toolbar toolbar = (Toolbar) this.target;
                ToolbarActionView av = toolbar.K;
                if (av != null)
                    item = av.b;
                // The action view is collapsed only when both the toolbar's action view and its
                // item are non-null; otherwise the click does nothing.
                if (item != null)
                    item.collapseActionView();
                break;
        }
    }
}
