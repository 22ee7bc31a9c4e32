/*
 * Click handler behind a puzzle's action menu: the type fixed at construction picks the action,
 * and every branch first dismisses the menu dialog. Type 0 asks to confirm deletion, 1 opens the
 * puzzle in GA edit mode, 2 opens the properties dialog, 3 checks an unfinished puzzle against
 * publishing rules and any other type shares it. The publish check loads the puzzle into a Grid
 * and collects each failed rule into one markup report. It then either shows that report or hashes
 * the cells and hands a PublishState to the publish dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class PuzzleActionListener implements View.OnClickListener {
    public final MA activity;
    public final Dialog dialog;
    public final UserResourceEntry puzzle;
    /**
     * Selects the branch in onClick; every value above 3 takes the share branch.
     */
    public final int type;

    public PuzzleActionListener(MA mapsActivity, Dialog dialog, UserResourceEntry userResourceEntry, int i) {
        this.type = i;
        this.activity = mapsActivity;
        this.dialog = dialog;
        this.puzzle = userResourceEntry;
    }

    @Override
    public final void onClick(View view) {
        String name;
        int i = this.type;
        MA mapsActivity = this.activity;
        UserResourceEntry userResourceEntry = this.puzzle;
        Dialog dialog = this.dialog;
        switch (i) {
            // Deletion waits for the Ok button, whose ActionClickListener6 holds this listener;
            // Cancel has no handler.
            case 0:
                dialog.dismiss();
                CustomDialog customDialog = new CustomDialog(mapsActivity);
                customDialog.setTitle(StringUtil.concat(mapsActivity.getString(R.string.ask_delete_puzzle), "\n", userResourceEntry.getDisplayName()));
                customDialog.addButtonRes(R.string.Cancel, null);
                customDialog.addButtonRes(R.string.Ok, new ActionClickListener6(8, this));
                customDialog.show(true);
                return;
            case 1:
                dialog.dismiss();
                // Marks the activity as loading, remembers the puzzle and bumps scrollPosition
                // before launching the editor with the owner name as cur_map.
                mapsActivity.loading = true;
                Intent intent = new Intent(mapsActivity, GA.class);
                intent.putExtra("com.mimeno.jcross.edit_mode", true);
                intent.putExtra("com.mimeno.jcross.cur_map", userResourceEntry.getOwnerName());
                mapsActivity.focusedPuzzle = userResourceEntry;
                mapsActivity.scrollPosition++;
                mapsActivity.startActivity(intent);
                return;
            case 2:
                dialog.dismiss();
                name = userResourceEntry.name;
                String altName = userResourceEntry.altName;
                // The current name and altName are captured before the dialog opens and handed to
                // BuildingIcons together with this listener.
                AtomicHelperBase.showMapPropsDialog(mapsActivity, userResourceEntry, null, new BuildingIcons(this, name, altName, 26, false));
                return;
            case 3:
                dialog.dismiss();
                int pendingPage = MA.pendingPage;
                MA mapsActivity2 = this.activity;
                SessionRequest itemSheet = mapsActivity2.imageLoader;
                // imageLoader is created lazily and stored back on the activity, so later publish
                // attempts reuse the same SessionRequest.
                if (itemSheet == null) {
                    itemSheet = new SessionRequest();
                    mapsActivity2.imageLoader = itemSheet;
                }
                SessionRequest itemSheet2 = itemSheet;
                SwitchRunnable switchRunnable = new SwitchRunnable(16, this);
                MultiRoleAdapter multiRoleAdapter = mapsActivity2.callbackB;
                // Only unfinished puzzles are checked; for a completed one this branch ends
                // without showing anything.
                if (!userResourceEntry.isCompleted()) {
                    PublishState profileState = new PublishState();
                    profileState.activity = mapsActivity2;
                    profileState.request = itemSheet2;
                    profileState.puzzle = userResourceEntry;
                    profileState.runnable = switchRunnable;
                    profileState.context = mapsActivity2;
                    profileState.callbackB = multiRoleAdapter;
                    // Until DwlCategory.current reports at least 70 solved puzzles, a message
                    // explains the limit and the check stops. Once the limit is passed,
                    // PUBLISH_LIMIT_SOLVED is stored, so later calls skip the count even if
                    // current is null by then.
                    if (!UApp.instance.getPrefBoolean("PUBLISH_LIMIT_SOLVED", false)) {
                        FolderItem2 folderItem2 = DwlCategory.current;
                        int limit = 70;
                        if (folderItem2 == null || folderItem2.countSolved() < limit) {
                            // The template receives the limit for %d and the sentByUsers label for
                            // %s.
                            CustomDialog.showDecoratedDialog(mapsActivity2, mapsActivity2.getString(R.string.solveToPublish2).replace("%d", String.valueOf(limit)).replace("%s", mapsActivity2.getString(R.string.sentByUsers)), false, null, false, false, false, R.drawable.ic_world, null, false, 0, false, false, false, null);
                            return;
                        }
                        UApp.instance.putPrefBoolean("PUBLISH_LIMIT_SOLVED", true);
                    }
                    Grid grid = new Grid();
                    try {
                        // A load failure ends the check, showing load_failed followed by the
                        // exception message.
                        grid.load(userResourceEntry, true);
                    } catch (Exception ex) {
                        CustomDialog.create(mapsActivity2, mapsActivity2.getString(R.string.load_failed) + ": " + ex.getMessage(), 0);
                        return;
                    }
                    // The report is markup: a bold title, then left-aligned text, with bullets
                    // appended as failures are found.
                    String p = "[b]" + mapsActivity2.getString(R.string.validateTitle) + "[/b]" + "\n";
                    String index = p + "[align:left]" + "\n";
                    boolean passed = true;
                    String bullet = "[bullet_pad]";
                    String text;
                    // The name rule tests altName when it is set and otherwise tests name.
                    if (TextUtils.isEmpty(userResourceEntry.altName) ? !BaseGame.isValidText(userResourceEntry.name) : !BaseGame.isValidText(userResourceEntry.altName)) {
                        // The same separator rule is used throughout: the header ends in a
                        // newline, so the first item is appended directly; each bullet ends in
                        // [/bullet_pad], so later items get a blank line first.
                        if (!index.endsWith("\n")) {
                            index += "\n\n";
                        }
                        text = mapsActivity2.getString(R.string.validateEnglishName);
                        index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                        passed = false;
                    }
                    // Find the first row holding a filled cell
                    int y = 0;
                    // y stops at the first row holding a cell with currentState above 0, or
                    // reaches height when every cell is 0, which selects the empty-puzzle report.
                    outer: while (true) {
                        if (y >= grid.height) {
                            break;
                        }
                        int rowCount = grid.width;
                        for (int x = 0; x < rowCount; x++) {
                            CardState cell = grid.getCell(x, y);
                            if (cell.currentState > 0) {
                                break outer;
                            }
                        }
                        y++;
                    }
                    if (y < grid.height) {
                        Rect bounds = grid.getBounds();
                        // Fails when the larger of left+right and top+bottom exceeds 3: left 2 and
                        // right 2 give 4 and fail, while 1 and 2 give 3 and pass. A null result
                        // skips the rule.
                        if (bounds != null && Math.max(bounds.left + bounds.right, bounds.top + bounds.bottom) > 3) {
                            if (!index.endsWith("\n")) {
                                index += "\n\n";
                            }
                            text = mapsActivity2.getString(R.string.validateEmptyLines);
                            index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                            passed = false;
                        }
                        if (grid.colored) {
                            // A coloured puzzle with two or fewer palette entries fails as
                            // single-colour.
                            if (grid.colors.length <= 2) {
                                if (!index.endsWith("\n")) {
                                    index += "\n\n";
                                }
                                text = mapsActivity2.getString(R.string.validateSingleColor);
                                index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                                passed = false;
                            }
                            int[] colors = grid.colors;
                            // Compares each colour with every earlier one and stops at the first
                            // pair that isDistinctColor rejects, so this warning appears at most
                            // once.
                            colorCheck: for (int cur = 1; cur < colors.length; cur++) {
                                for (int prev = 0; prev < cur; prev++) {
                                    if (!PuzzleColors.isDistinctColor(colors[cur], colors[prev])) {
                                        if (!index.endsWith("\n")) {
                                            index = index + "\n\n";
                                        }
                                        text = mapsActivity2.getString(R.string.color_too_close);
                                        index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                                        passed = false;
                                        break colorCheck;
                                    }
                                }
                            }
                        }
                        int baseType = userResourceEntry.getBaseType();
                        // A base type that is not special always fails, appending the legend text
                        // and a message chosen by type: 3 gets the trivial-solution text with two
                        // hints, 2 the multiple-solution text, and any other type the not-tested
                        // text.
                        if (!BaseGame.isSpecialType(baseType)) {
                            if (!index.endsWith("\n")) {
                                index = index + "\n\n";
                            }
                            text = userResourceEntry.getLegendText();
                            if (text != null) {
                                index = index + text;
                            }
                            if (baseType == 3) {
                                String fullStop = mapsActivity2.getString(R.string.full_stop);
                                // IndexUtil.replaceFirst receives the report with the
                                // trivial-solution text, the full_stop string and a [sdesc]
                                // opener; the hints follow and [/sdesc] closes the block.
                                index = IndexUtil.replaceFirst(index + mapsActivity2.getString(R.string.validateSolTrivial), fullStop, "\n\n[sdesc]");
                                index = index + mapsActivity2.getString(R.string.solve_trivial_hint) + "\n\n";
                                index = index + mapsActivity2.getString(R.string.solve_trivial_hint2_color_back) + "[/sdesc]";
                            } else if (baseType == 2) {
                                index = index + mapsActivity2.getString(R.string.validateSolMulti);
                            } else {
                                index = index + mapsActivity2.getString(R.string.validateSolNotTested);
                            }
                            passed = false;
                        } else {
                            PuzzleInfo puzzleInfo = new PuzzleInfo();
                            // Special types are analysed by Grid.analyze with argument 4. Detailed
                            // findings are appended as GA.buildShareText output, and tooMany adds
                            // its own bullet; either one fails the check.
                            Grid.analyze(grid, 4, puzzleInfo);
                            if (puzzleInfo.hasDetails) {
                                if (!index.endsWith("\n")) {
                                    index = index + "\n\n";
                                }
                                index = index + GA.buildShareText(mapsActivity2, puzzleInfo, true);
                                passed = false;
                            }
                            if (puzzleInfo.tooMany) {
                                if (!index.endsWith("\n")) {
                                    index = index + "\n\n";
                                }
                                text = mapsActivity2.getString(R.string.too_many_1111);
                                index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                                passed = false;
                            }
                        }
                    } else {
                        if (!index.endsWith("\n")) {
                            index = index + "\n\n";
                        }
                        text = mapsActivity2.getString(R.string.validateEmpty);
                        index = MathUtil.openBullet(index, bullet).append(text).append("[/bullet_pad]").toString();
                        passed = false;
                    }
                    // On failure the markup gets a trailing newline, is converted to spans by
                    // SpanTextUtils.applyMarkup and shown, and nothing is published.
                    if (!passed) {
                        String info = index + "\n";
                        SpannableStringBuilder message2 = new SpannableStringBuilder(info);
                        SpanTextUtils.applyMarkup(mapsActivity2, message2);
                        CustomDialog.showDecoratedDialog(mapsActivity2, message2, false, null, false, false, false, 0, null, false, 0, false, false, false, null);
                        return;
                    }
                    // Hash of all cell values
                    int fh = 173;
                    // The hash starts at 173 and folds in each cell as h*37+state, wrapping on int
                    // overflow: cells 1 and 0 give 173*37+1=6402, then 6402*37+0=236874.
                    int count = grid.cellCount;
                    for (int c = 0; c < count; c++) {
                        fh = (fh * 37) + grid.cells[c].currentState;
                    }
                    profileState.hash = fh;
                    // The hash travels in profileState together with the activity, request,
                    // puzzle, runnable and callbackB set above.
                    HermeticOverrides.showPublishDialog(profileState);
                    return;
                }
                return;
            default:
                dialog.dismiss();
                UserResourceEntry userResourceEntry2 = this.puzzle;
                // Sharing needs a non-empty path; without one, the branch ends after dismissing.
                // Solvable puzzles are shared as author at once, while the others first ask for an
                // author name.
                if (!CommonUtils.isNullOrEmpty(userResourceEntry2.path)) {
                    if (userResourceEntry2.isSolvable()) {
                        com.mimeno.jcross.ShareUtil.shareAsAuthor(mapsActivity, userResourceEntry2, null);
                        return;
                    }
                    CustomDialog dlg = new CustomDialog(mapsActivity);
                    View root = ((LayoutInflater) mapsActivity.getSystemService("layout_inflater")).inflate(R.layout.dlg_share_puzzle, null);
                    String msg = mapsActivity.getString(R.string.share) + "\n" + userResourceEntry2.getDisplayName();
                    ((TextView) root.findViewById(R.id.txtShare)).setText(msg);
                    TextView username = (EditText) root.findViewById(R.id.username);
                    // Typed names pass through UsernameFilter.
                    username.setFilters(new InputFilter[]{new UsernameFilter()});
                    // The field is prefilled with the last name used for sharing, or with the
                    // session name when none is stored and a session exists.
                    String last = UApp.instance.getPrefString("LAST_SHARE_AUTHOR_NAME", null);
                    if (CommonUtils.isNullOrEmpty(last) && HermeticOverrides.isLoggedIn()) {
                        last = HermeticOverrides.getSessionName();
                    }
                    if (!CommonUtils.isNullOrEmpty(last)) {
                        username.append(last);
                    }
                    // Replace the text inside the (possibly full-width) parentheses with the "optional" label
                    String hint = mapsActivity.getString(R.string.username_hint);
                    // A hint "Name (nick)" becomes "Name (" plus the optional label plus ")", cut
                    // at the last closing bracket of the same width, and the ASCII bracket is
                    // looked for first. The hint stays unchanged if no opening bracket exists or
                    // the closing one does not come after it.
                    int bopen = hint.indexOf(40);
                    if (bopen == -1) bopen = hint.indexOf(65288);
                    if (bopen != -1) {
                        int bclose = hint.charAt(bopen) == 65288 ? 65289 : 41;
                        bclose = hint.lastIndexOf(bclose);
                        if (bclose > bopen) {
                            hint = new StringBuilder(hint.substring(0, bopen + 1)).append(mapsActivity.getString(R.string.optional)).append(hint.substring(bclose)).toString();
                        }
                    }
                    ((TextView) root.findViewById(R.id.authorHint)).setText(hint);
                    dlg.addButtonRes(R.string.Cancel, null);
                    String ok = mapsActivity.getString(R.string.Ok);
                    // Ok is wired to ActionClickListener3 with the name field, dialog and puzzle;
                    // Cancel has no handler.
                    dlg.addButton(ok, 0, false, new ActionClickListener3(username, mapsActivity, dlg, userResourceEntry2, 6));
                    dlg.setContent(1, root, false);
                    dlg.show(true);
                    return;
                }
                return;
        }
    }
}
