/*
 * Routes taps from a DungameView's controls to game actions, with caseId choosing the branch. Case
 * 1 builds the full-screen dungeon stats dialog and stores it in the view's leaveDialog and
 * uiHolder. It wires that dialog's buttons to new handlers with ids 5 to 8, so those later taps
 * come back through this same switch. The other cases open the beast list, legend, skills or
 * bestiary dialogs, advance or refresh the board, or handle toolbar item taps. Most branches first
 * ask guildScreen.isClickAllowed, so taps that are not allowed do nothing.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Fixed per handler instance; ids 5, 6, 7 and 8 are only created by case 1 for the stats
     * dialog buttons.
     */
    public final int caseId;
    public final DungameView dungameView;

    public ClickHandler(DungameView view, int caseId) {
        this.caseId = caseId;
        this.dungameView = view;
    }

    @Override
    public final void onClick(View clicked) {
        DungeonHeroPanel heroPanel;
        View statsView;
        DungameView dungameView = this.dungameView;

        switch (this.caseId) {
            case 0:
                // A view without a context, or a tap that is not allowed, is silently ignored.
                if (dungameView.context != null && dungameView.guildScreen.isClickAllowed(dungameView, true)) {
                    Object obj = clicked.getTag();
                    // a beast row's tag is the beast (BuildingRef)
                    BuildingRef entry = obj instanceof BuildingRef ? (BuildingRef) obj : null;
                    // entry is null whenever the tag is missing or is not a BuildingRef.
                    BestiaryDialogs.showBeastListDialog((CloudSyncActivity) dungameView.activity, dungameView.guildScreen, null, null, entry, dungameView.hideRunnable);
                }
                return;

            case 1: {
                BitmapCache cache = DungameView.sharedBitmapCache;
                Dialog leaveDialog = dungameView.leaveDialog;
                // Any stats dialog already open is dismissed before the field is overwritten, so
                // an older dialog is not left showing with no reference to it.
                if (leaveDialog != null) {
                    leaveDialog.dismiss();
                }
                dungameView.leaveDialog = new Dialog(dungameView.context, R.style.FullDlgThemeTransp);
                BaseActivity.applyDialogTheme(dungameView.context, dungameView.leaveDialog.getWindow());
                BaseActivity.applyWindowFlags(dungameView.leaveDialog.getWindow());
                // Touching outside or pressing back closes the dialog, which fires the dismiss
                // listener set further down.
                dungameView.leaveDialog.setCanceledOnTouchOutside(true);
                dungameView.leaveDialog.setCancelable(true);
                statsView = ((LayoutInflater) dungameView.context.getSystemService("layout_inflater")).inflate(R.layout.guild_dlg_dungeon_stats, null);
                BaseActivity.enableSoundFxReqByPref(statsView);
                // A fresh panel is made each time and kept in uiHolder, so other code sees the
                // panel of the current dialog.
                dungameView.uiHolder = new DungeonHeroPanel();
                dungameView.uiHolder.bind(true, (CloudSyncActivity) dungameView.activity, dungameView.guildScreen, dungameView.spriteCache, null, statsView, statsView);
                heroPanel = dungameView.uiHolder;
                // the level being played (the controller's map): its hero, player and level number
                TileMap level = dungameView.controller.game;
                FamiliarGroup group = level.group;
                // The hero sprite is only set when the level has a group; bindStats and
                // bindInventory still receive the group even when it is null.
                if (group != null) {
                    heroPanel.heroSprite.setAsset(group.getHeroSprite(false), 0);
                }
                heroPanel.bindStats(level.group, level.player);
                heroPanel.bindInventory(level.group, true, dungameView.completeClickListener);
                DungeonHeroPanel.setLevelLabel(heroPanel.state, heroPanel.displayMetrics.density, heroPanel.levelText, level.levelId, false);
                // These three buttons open the legend, the skills and the bestiary through cases
                // 5, 6 and 7 of this class.
                statsView.findViewById(R.id.btnLegend).setOnClickListener(new ClickHandler(dungameView, 5));
                statsView.findViewById(R.id.btnSkills).setOnClickListener(new ClickHandler(dungameView, 6));
                statsView.findViewById(R.id.btnBestiary).setOnClickListener(new ClickHandler(dungameView, 7));
                statsView.findViewById(R.id.infoHolder).setClickable(true);
                ((ImageView) statsView.findViewById(R.id.btnChooseHero)).setImageResource(R.drawable.ic_delete_blk);
                ((ImageView) statsView.findViewById(R.id.btnChooseHero)).setColorFilter(0xFF404040, PorterDuff.Mode.SRC_ATOP);
                ((ImageView) statsView.findViewById(R.id.btnChooseHero)).setBackground(null);
                // Left padding is doubled and applied to left and bottom, while top and right
                // become 0; for example, a left padding of 8 gives 16, 0, 0, 16.
                int paddingLeft = ((ImageView) statsView.findViewById(R.id.btnChooseHero)).getPaddingLeft() * 2;
                ((ImageView) statsView.findViewById(R.id.btnChooseHero)).setPadding(paddingLeft, 0, 0, paddingLeft);
                ((ImageView) statsView.findViewById(R.id.btnChooseHero)).setOnClickListener(new ClickHandler(dungameView, 8));
                statsView.setOnTouchListener(new TouchHandler(1, dungameView));
                // The listener is attached before show, so even the first dismissal is reported.
                dungameView.leaveDialog.setOnDismissListener(new DismissActionListener(3, dungameView));
                dungameView.leaveDialog.setContentView(statsView);
                dungameView.leaveDialog.show();
                return;
            }

            case 2: {
                // one turn of a running level (the controller's queue)
                BoardController state = dungameView.controller;
                // A tap while paused, after the level has ended, or with no active dialog on
                // BoardState leaves the turn queue untouched.
                if (!state.paused && !state.ended && BoardState.instance.activeDialog != null) {
                    state.processTurn();
                }
                return;
            }

            case 3: {
                BitmapCache cache = DungameView.sharedBitmapCache;
                dungameView.refreshState(false);
                return;
            }

            case 4:
                // Only ToolbarItem views are handled; a tap on any other view does nothing.
                if ((clicked instanceof ToolbarItem)) {
                    ToolbarItem item = (ToolbarItem) clicked;
                    int userInd = item.getUserInd();
                    if (!item.transparent) {
                        boolean locked;
                        BitmapCache cache = DungameView.sharedBitmapCache;
                        // Ids below 20000 are item ids looked up in BoardState.activeItemsById,
                        // and higher ids are skills looked up in GameTables.skillsById. For
                        // example, 153 is an item and 20005 is a skill. The id must be present in
                        // that table, because locked is read straight from the result.
                        if (userInd < 20000) {
                            Item2 aitem = (Item2) BoardState.activeItemsById.get(Integer.valueOf(userInd));
                            locked = aitem.locked;
                        } else {
                            Ability ability = (Ability) GameTables.skillsById.get(Integer.valueOf(userInd));
                            locked = ability.locked;
                        }
                        // Only an item that is neither transparent nor locked reaches
                        // handleItemTap; every other tap falls through to onItemAction.
                        if (!locked) {
                            dungameView.handleItemTap(userInd, item, true);
                            return;
                        }
                    }
                    BitmapCache cache = DungameView.sharedBitmapCache;
                    dungameView.onItemAction(false, true, userInd, item);
                    return;
                }
                return;

            case 5:
                if (dungameView.guildScreen.isClickAllowed(dungameView, true)) {
                    PageDungeon.showLegend((CloudSyncActivity) dungameView.activity);
                }
                return;

            case 6:
                if (dungameView.guildScreen.isClickAllowed(dungameView, true)) {
                    new ComponentHolder().showSkillsDialog((CloudSyncActivity) dungameView.activity, dungameView.controller.game.group, dungameView.guildScreen, false, null);
                }
                return;

            case 7: {
                BaseLevel level1;
                if (dungameView.guildScreen.isClickAllowed(dungameView, true)) {
                    level1 = dungameView.controller.game;
                    // the level's bestiary (no level here offers the hero picker instead)
                    boolean showPicker = false;
                    BaseActivity activity = dungameView.activity;
                    if (showPicker) {
                        ActionClickListener6 picker = new ActionClickListener6(0, dungameView.guildScreen);
                        picker.onClick(dungameView);
                    } else {
                        BestiaryDialogs.showBestiaryDialog(activity, null, level1.levelId);
                    }
                }
                return;
            }

            default:
                // This branch serves id 8 and any other unlisted id. It closes the dialog only
                // when one exists. A null guildScreen skips the click check.
                if (dungameView.leaveDialog != null) {
                    GuildScreen screen = dungameView.guildScreen;
                    if (screen == null || screen.isClickAllowed(dungameView, true)) {
                        dungameView.leaveDialog.dismiss();
                    }
                }
                return;

        }
    }
}
