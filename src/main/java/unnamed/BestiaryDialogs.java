/*
 * Builds the bestiary and beast-list dialogs and the styled ability text shown in them.
 * appendAbilities walks two flag tables and hands each set flag to appendAbility, which decides
 * from the beast's level whether the ability is locked and controls line breaks through the flag
 * it returns. showBestiaryDialog fills a BestiaryAdapter for one level's biome, using
 * countVisibleBeasts to limit the rows and requesting icons ahead. showBeastListDialog lists
 * companions, graveyard or a given list and wires the shop and morph mode buttons. Both dialogs
 * borrow or create a BuildingIcons cache and pass the ownership flag to a CacheDismissListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.CorrectListView;
import com.mimeno.views.LimitedLinearLayout;

import java.util.ArrayList;

public abstract class BestiaryDialogs {
    /** The tint of a beast not met yet (ActionClickListener6 0). */
    public static android.graphics.PorterDuffColorFilter colorFilter;

    /**
     * Multiply tint given by appendAbility to the icon of an ability the beast's level has not
     * reached yet.
     */
    public static final PorterDuffColorFilter abilityTintFilter = new PorterDuffColorFilter(-5197648, PorterDuff.Mode.MULTIPLY);

    /**
     * Appends ability icons in up to five groups: base abilities from abilityItemsA, a clone icon
     * on a fresh line, passive abilities from abilityItemsB, then the turn and horde icons. Each
     * table entry's position is the bit tested against ableBits and its length is the drawable
     * passed on. Base abilities keep their own line flag, while clone, passives, turn and horde
     * share hasEntries, so turn and horde join the line the clone or passives opened, or start one
     * if none did.
     */
    public static void appendAbilities(Context ctx, SpannableStringBuilder builder, int ableBits, BuildingRef beast, boolean showBase, boolean showPassive, boolean clone, boolean turn, boolean horde, int iconSize, int textSize) {
        boolean hasEntries = false;
        if (showBase) {
            TextSpan[] abilityA = GameTables.abilityItemsA;
            boolean prefixAdded = false;
            for (TextSpan entry : abilityA) {
                int flag = entry.position;
                if ((ableBits & flag) != 0) {
                    // needsSpace is true, so unlocked base icons on one line are separated by
                    // spaces; with a beast given, every flag except 512 gets a "1" after its icon,
                    // and a locked entry returns false, pushing the next icon onto a new line.
                    prefixAdded = appendAbility(ctx, builder, prefixAdded, true, beast, flag, entry.length, beast != null && flag != 512 ? "1" : null, iconSize, textSize);
                }
            }
        }
        if (clone) {
            hasEntries = true;
            builder.append("\n");
            SpanTextUtils.appendDrawable(ctx, builder, R.drawable.abil_clone, iconSize, textSize);
        }
        if (showPassive) {
            TextSpan[] abilityB = GameTables.abilityItemsB;
            int length = abilityB.length;
            for (int i2 = 0; i2 < length; i2++) {
                TextSpan entry2 = abilityB[i2];
                int flag2 = entry2.position;
                if ((ableBits & flag2) != 0) {
                    // needsSpace is false here, so passive icons follow one another without
                    // spaces.
                    hasEntries = appendAbility(ctx, builder, hasEntries, false, beast, flag2, entry2.length, null, iconSize, textSize);
                }
            }
        }
        if (turn) {
            if (!hasEntries) {
                builder.append("\n");
                hasEntries = true;
            }
            SpanTextUtils.appendDrawable(ctx, builder, R.drawable.abil_turn, iconSize, textSize);
        }
        if (horde) {
            if (!hasEntries) {
                builder.append("\n");
            }
            SpanTextUtils.appendDrawable(ctx, builder, R.drawable.abil_horde, iconSize, textSize);
        }
    }

    /**
     * Counts the biome's beasts in table order until the first one whose required item is positive
     * and not yet available. Later entries stay hidden even if their own item is available.
     * Example: required items 0, 5 (available), 7 (missing), 0 give 2.
     */
    public static int countVisibleBeasts(int biomeIndex) {
        int[] levels = GameTables.tileLinksA[biomeIndex];
        int count = 0;
        int len = levels.length;
        while (count < len) {
            int lvlBits = GameTables.findReward(levels[count]).requiredItem;
            if (lvlBits > 0 && !BoardState.instance.isItemAvailable(lvlBits)) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Appends one ability icon and returns the line flag for the next call. With a beast given,
     * the ability is locked when beast.level is below the stage level for flag. A locked ability
     * always starts a new line, is preceded by the required level label in a smaller colored span,
     * gets the tint, and has its prefix colored too. Without a beast nothing is locked. Example:
     * level 3 against a required 5 is locked and returns false, so the following icon also opens a
     * new line.
     */
    public static boolean appendAbility(Context ctx, SpannableStringBuilder builder, boolean prefixAdded, boolean needsSpace, BuildingRef beast, int flag, int iconRes, String prefix, int iconSize, int textSize) {
        boolean locked = false;
        int requiredLevel = 0;
        if (beast != null) {
            locked = true;
            requiredLevel = GameTables.getStageLevel(flag);
            if (beast.level >= requiredLevel) {
                locked = false;
            }
            if (locked) {
                prefixAdded = false;
            }
        }
        // With a line already open only the optional space is added; otherwise a newline opens one
        // and the flag is set.
        if (prefixAdded) {
            if (needsSpace) {
                builder.append(" ");
            }
        } else {
            prefixAdded = true;
            builder.append("\n");
        }
        if (locked) {
            String label = BoardState.levelLabel(ctx, requiredLevel).concat(UApp.separator(true));
            float sizePct = 0.8f;
            int colorLocked = -9408400;
            SpanTextUtils.appendColoredRelSizeText(sizePct, colorLocked, builder, label);
        }
        SpanTextUtils.appendFilteredDrawable(ctx, builder, iconRes, iconSize, textSize, locked ? abilityTintFilter : null);
        if (prefix != null) {
            int color = -9408400;
            if (locked) {
                SpanTextUtils.appendColoredText(builder, prefix, color);
            } else {
                builder.append(prefix);
            }
        }
        // Returning false after a locked entry keeps that entry alone on its line.
        return !locked && prefixAdded;
    }

    /**
     * Shows the bestiary for the biome of levelIndex. A null cache is replaced by a new one, and
     * ownCache records that for the dismiss listener. Rows are limited to countVisibleBeasts, and
     * icons are requested only for those rows.
     */
    public static void showBestiaryDialog(BaseActivity host, BuildingIcons cache, int levelIndex) {
        boolean ownCache = (cache == null);
        if (cache == null) {
            cache = new BuildingIcons((TileMap) null);
        }
        Dialog dialogShell = new Dialog(host);
        boolean cancelable = true;
        CustomDialog.setupDialog(dialogShell, cancelable, true);
        BestiaryAdapter adapter = new BestiaryAdapter();
        adapter.activity = host;
        adapter.icons = cache;
        adapter.inflater = (LayoutInflater) host.getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
        adapter.density = host.getResources().getDisplayMetrics().density;
        adapter.levelIndex = levelIndex;
        adapter.tier = GameTables.getTier(levelIndex);
        int biomeIndex = GameTables.getBiomeIndex(levelIndex);
        adapter.beastIds = GameTables.tileLinksA[biomeIndex];
        adapter.killCounts = BoardState.instance.bestiaryCounts[biomeIndex];
        adapter.visibleCount = countVisibleBeasts(biomeIndex);
        // Request icons for the entries whose count is above zero
        for (int i = 0; i < adapter.visibleCount; i++) {
            // Clamping to 0..20 first means a negative count is treated as zero and gets no icon.
            if (Ranges.clamp(adapter.killCounts[i], 0, 20) > 0) {
                Breed reward = GameTables.findReward(adapter.beastIds[i]);
                BuildingIcons icons = adapter.icons;
                icons.request(reward.iconKey, (SpriteSource) icons.source);
            }
        }
        LayoutInflater inflater = (LayoutInflater) host.getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
        LimitedLinearLayout content = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_bestiary, null);
        CustomDialog.limitHeight(host, content);
        UApp.styleViews(content, false);
        BaseActivity.enableSoundFxReqByPref(content);
        ListView list = (ListView) content.findViewById(R.id.list);
        View header = inflater.inflate(R.layout.guild_itm_beast_hdr, null);
        TextView title = (TextView) header.findViewById(R.id.hdrTitle);
        StringBuilder builder = new StringBuilder();
        MathUtil2.appendResText(host, R.string.bestiary, builder, "\n");
        builder.append(GameTables.getLabel(levelIndex, 1));
        title.setText(builder.toString());
        // A negative spacing of 3dp pulls the lines of the multi-line title closer together.
        title.setLineSpacing(-3.0f * host.getResources().getDisplayMetrics().density, 1.0f);
        // The header is added before setAdapter, which older Android versions require; passing
        // false makes it unselectable.
        list.addHeaderView(header, null, false);
        list.setAdapter(adapter);
        // Mode 0 of the dismiss listener; the beast list dialog passes mode 1.
        dialogShell.setOnDismissListener(new CacheDismissListener(ownCache, cache, 0));
        dialogShell.setContentView(content);
        dialogShell.show();
    }

    /**
     * Shows the beast list for the active level's group, or for the current world outside a level,
     * unless there is nothing to list. A given beastList replaces the default contents and also
     * hides the mode footer. A selected beast that is not among the group's companions is scrolled
     * into view.
     */
    public static void showBeastListDialog(CloudSyncActivity mActivity, GuildScreen mActivityGame, BuildingIcons cache, ArrayList beastList, BuildingRef selectedBeast, Runnable callbackOnListCanceled) {
        BoardState gameState = BoardState.instance;
        BaseLevel activeDialog = gameState.activeDialog;
        boolean inLevel = activeDialog != null;
        FamiliarGroup group = inLevel ? activeDialog.group : gameState.getCurrentWorld();
        // With a given list only its emptiness counts; otherwise the dialog opens when the group
        // has companions or, outside a level, when the graveyard is non-empty. If neither holds,
        // the method returns without showing anything.
        if (beastList != null ? !beastList.isEmpty() : group != null && !group.companions.isEmpty() || !inLevel && !gameState.graveyard.isEmpty()) {
            boolean ownCache = (cache == null);
            if (cache == null) {
                cache = new BuildingIcons((TileMap) null);
            }
            Dialog dialog = new Dialog(mActivity);
            CustomDialog.setupDialog(dialog, true, true);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
            LimitedLinearLayout cntDialog = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_bestiary, null);
            CustomDialog.limitHeight(mActivity, cntDialog);
            UApp.styleViews(cntDialog, false);
            BaseActivity.enableSoundFxReqByPref(cntDialog);
            CorrectListView list = (CorrectListView) cntDialog.findViewById(R.id.list);
            PetListAdapter adapter = new PetListAdapter(mActivity, mActivityGame, list, cache, group, inLevel, false, beastList, dialog, cntDialog, callbackOnListCanceled);
            list.setAdapter(adapter);
            if (selectedBeast != null && (group == null || !group.companions.contains(selectedBeast))) {
                int targetIndex = -1;
                if (adapter.pets != null) {
                    for (int n = 0; n < adapter.pets.size(); n++) {
                        if (adapter.pets.get(n) == selectedBeast) {
                            targetIndex = n;
                            break;
                        }
                    }
                } else {
                    // Without an explicit pet list, rows are the root group's companions followed
                    // by graveyard entries, so a graveyard index is shifted by the companion
                    // count: with 3 companions, graveyard index 2 becomes row 5.
                    int offset = 0;
                    FamiliarGroup root = adapter.familiarGroup;
                    if (root != null) {
                        offset = root.companions.size();
                        for (int i = 0; i < root.companions.size(); i++) {
                            if (root.companions.get(i) == selectedBeast) {
                                targetIndex = i;
                                break;
                            }
                        }
                    }
                    // Graveyard rows are searched only when the adapter includes them and the
                    // beast was not found among the companions.
                    if (!adapter.excludeInventory && targetIndex == -1) {
                        for (int n2 = 0; n2 < BoardState.instance.graveyard.size(); n2++) {
                            if (BoardState.instance.graveyard.get(n2) == selectedBeast) {
                                targetIndex = n2 + offset;
                                break;
                            }
                        }
                    }
                }
                if (targetIndex != -1) {
                    // Centering keeps a 40dp padding; when no row matched, the list is not
                    // scrolled.
                    int padding = (int) (mActivityGame.density * 40.0f);
                    list.centerToPosition(targetIndex, padding);
                }
            }
            View footerBar = cntDialog.findViewById(R.id.footer);
            View actionShop = cntDialog.findViewById(R.id.btnShopMode);
            View actionMorph = cntDialog.findViewById(R.id.btnMorphMode);
            boolean showModes = !inLevel && beastList == null;
            // Shop and morph mode buttons apply only outside a level with the default contents;
            // their availability comes from flag 16 of ally 6. Running the updater once sets the
            // initial button state before the listeners, codes 0 and 1, are attached.
            if (showModes) {
                boolean available = BoardState.instance.allies[6].hasFlag(16);
                ModeButtonUpdater morphUpdater = new ModeButtonUpdater(adapter, actionMorph, actionShop, available);
                ModeClickListener shopListener = new ModeClickListener(adapter, morphUpdater, 0);
                ModeClickListener morphListener = new ModeClickListener(adapter, morphUpdater, 1);
                morphUpdater.run();
                actionShop.setOnClickListener(shopListener);
                actionMorph.setOnClickListener(morphListener);
            }
            footerBar.setVisibility(showModes ? View.VISIBLE : View.GONE);
            dialog.setOnDismissListener(new CacheDismissListener(ownCache, cache, 1));
            dialog.setContentView(cntDialog);
            dialog.show();
        }
    }

}
