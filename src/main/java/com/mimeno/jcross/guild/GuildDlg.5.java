package com.mimeno.jcross.guild;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.TabStopSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mimeno.jcross.BaseActivity;
import com.mimeno.jcross.ColorRes;
import com.mimeno.jcross.DialogHost;
import com.mimeno.jcross.DrawableRes;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.StringIds;
import com.mimeno.jcross.Styles;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ViewIds;
import com.mimeno.jcross.dungen.DungameView;
import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import drawables.ResDrawable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class GuildDlg extends BaseActivity.BaseDialog implements DialogHost.DialogHostListener {

    // ===== Expand/Collapse animation state =====
    private View rootView;              // content panel
    private View emptyView;
    private View bottomBar;
    private View anchorView;
    private WeakReference popupRef;

    private LinearLayout contentLayout;
    private Runnable onCancel;
    public float density;

    private ValueAnimator animator = null;

    public BaseActivity ctx;

    private static Guild.Building selectedBuilding;
    private static LinearLayout sharedRowLayout;

    private ViewGroup expandedGroup;

    private Guild guild;

    RelativeLayout rootLayout2;
    DungameView dungeonView;

    boolean busy;

    private void refreshPlayerSkills() {
        TextView skillsText = (TextView) rootLayout2.findViewById(ViewIds.Lg);
        fillSkillsText(ctx, Guild.inst.playerSkills, skillsText);
    }

    private Runnable notifyAdapterTask = new Runnable() {
        @Override
        public void run() {
            buildingAdapter.notifyDataSetChanged();
        }
    };

    private BuildingCallback buildingChangeListener = new BuildingCallback() {
        @Override
        public void apply(final Guild.Building b, final int changeType, final boolean skipState) {
            // The building arguments are ignored. Any change triggers the same full refresh of
            // experience text, list, view and loot.
            updateExpText(false);
            buildingAdapter.notifyDataSetChanged();
            refresh(false);
            refreshAfterLoot();
        }
    };

    private static void setCountLabel(TextView tv, int count) {
        tv.setText("x" + count);
    }

    private static void setCountAndPercent(TextView tv, int count, int prod) {
        final SpannableStringBuilder s = new SpannableStringBuilder("x" + count);
        // The production figure is appended dimmed (alpha 0xB0) and at 0.8 size after the count.
        Spanut.appendColored(s, " ("+prod+")", 0xB0181818, 0.8f);
        tv.setText(s);
    }

    public static void initProgrLvl(Context ctx, ProgrBarCircle pb, int direction, int progr_clr, int txt_color) {
        pb.setMode(direction);
        pb.bgColor = 0xff202020;
        pb.trackColor = 0xff505050;
        pb.progressColor = progr_clr;
        pb.setTextColor(txt_color);
    }

    public static void initProgrShip(Context ctx, ProgrBarCircle pb) {
        initProgrLvl(ctx, pb, 4, 0xFF5CA0EB, ctx.getResources().getColor(ColorRes.k));
    }

    public static Drawable instRoundRectGradient(Context ctx) {
        ResDrawable border = new ResDrawable(ctx, DrawableRes.f1, false, 10.f, 0.f, 0);
        border.setOverlay(ctx.getResources().getDrawable(DrawableRes.g1));
        return border;
    };

    private static void setBuildingLevelText(TextView tv, Guild.Building b) {
        // Custom-production buildings show no count at all.
        if (b.hasCustomProduction()) {
            tv.setText("");
            return;
        }
        // During a worker shortage the upkeep cost is shown in place of the production time.
        setCountLabel(tv, b.isWorkerShortage() ? b.getUpkeepCost() : b.productionTime);
    }

    private void animateExpand(boolean expand) {
        // Cancel in-flight animation if any
        if (animator != null) {
            // cancel() also fires onAnimationEnd of the old animator. That resets heights and
            // translation before this run reads them, so two animators never write the same layout
            // params.
            animator.cancel();
            animator = null;
        }

        setStatusIcon(expand);

        // Make content visible before measurements & layout
        setInfoVisible(true);

        // Measure target height for content
        final int targetH;
        if (expand) {
            // The content is measured at the empty view's inner width with a height cap of 4000dp
            // (12000px at density 3). Without the cap an AT_MOST spec could not bound a very tall
            // panel.
            int w = emptyView.getWidth()
                    - emptyView.getPaddingLeft()
                    - emptyView.getPaddingRight();
            int wSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec((int) (4000 * density), View.MeasureSpec.AT_MOST);
            rootView.measure(wSpec, hSpec);
            targetH = rootView.getMeasuredHeight();
            // ensure rootView has final bounds before the animation starts
            rootView.layout(0, 0, rootView.getMeasuredWidth(), targetH);
        } else {
            // When collapsing, the panel's current height is the starting size, so no re-measure
            // is needed.
            targetH = rootView.getHeight(); // current height
        }

        // Compute start/end values
        final int fullH = bottomBar.getTop();
        final int btnH = bottomBar.getHeight();
        // The content is never shorter than the bottom bar, so the collapsed end height never
        // exceeds the expanded one.
        final int contentH = Math.max(btnH, targetH);
        ViewGroup.MarginLayoutParams rootLp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        // Margins are included: top 8 + content 300 + bottom 8 gives 316.
        final int outerH = rootLp.topMargin + contentH + rootLp.bottomMargin;

        final int startH_empty = expand ? btnH : outerH;
        final int endH_empty = expand ? outerH : btnH;
        final int startY = expand ? -fullH : 0;
        final int endY = expand ? 0 : -fullH;

        // Keep layout from fighting animation
        rootLp.height = contentH;
        rootView.requestLayout();
        ((ViewGroup.MarginLayoutParams) emptyView.getLayoutParams()).height = startH_empty;
        emptyView.requestLayout();

        // Animate
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float t = (float) a.getAnimatedValue();
                // Y shift
                float y = Util.lerp(startY, endY, t);
                rootView.setTranslationY(y);
                // emptyView height
                int eh = (int) Util.lerp(startH_empty, endH_empty, t);
                // Height is set and re-laid out every frame, in step with the translation.
                emptyView.getLayoutParams().height = eh;
                emptyView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restore sane params after animation
                rootView.setTranslationY(0f);
                // WRAP_CONTENT is restored for both views so later content changes resize them
                // normally.
                rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootView.requestLayout();
                emptyView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                emptyView.requestLayout();

                // This runs after both expand and collapse, so with the preference on the info
                // part is hidden again once the motion ends.
                if (UApp.app.getPrefBool("GU_COLLAPSE_LVL", false))
                    setInfoVisible(false);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    private static void fillSkillsText(final Context ctx, final Guild.SKILL[] playerSkills, TextView skillsText) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (Guild.SKILL sk : playerSkills) {
            // Skills at level 0 or below are left out entirely.
            if (sk.curLevel <= 0)
                continue;
            if (sb.length() > 0) {
                // The blank-line separator is shrunk to 3dp so entries are only slightly spaced
                // apart.
                sb.append("\n\n");
                sb.setSpan(new AbsoluteSizeSpan(3, true), sb.length()-2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(ctx.getString(sk.nameId));
            // Level 1 shows the bare name. The number appears only from level 2.
            if (sk.curLevel > 1)
                sb.append(" (" + sk.curLevel + ")");
        }
        skillsText.setText(sb);
        // The view is hidden when no skill has a level.
        skillsText.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindGroupToggle(final View toggle, View altToggle, final ViewGroup group, final Runnable onDone) {
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Direction comes from the group's current visibility, so repeated clicks
                // alternate.
                boolean expand = group.getVisibility() != View.VISIBLE;
                animateGroupScrollToggle(toggle, group, expand, onDone);
            }
        });
        if (altToggle != null) {
            // the second toggle only expands; on an open group it scrolls to it
            altToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean expand = group.getVisibility() != View.VISIBLE;
                    if (expand)
                        animateGroupScrollToggle(toggle, group, expand, onDone);
                    else
                        scrollToView(toggle, group);
                }
            });
        }
    }

    private void fillStatsText() {
        final String idx_c = UApp.getSeparator(true), idx_c2 = UApp.getSeparator(false);
        TextView statsText = (TextView) rootLayout2.findViewById(ViewIds.Og);

        int iconSize = (int)(20 * this.density), iconSizeSm = (int)(16 * this.density);
        int subBlgIndent = (int)(34 * this.density), subPanelIndent = (int)(16 * this.density);
        int sublvlIndent = (int)(70 * this.density);
        SpannableStringBuilder sb = new SpannableStringBuilder();

        Spanut.appendIcon(ctx, sb, DrawableRes.j8, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.v9) + idx_c + guild.getLvl());
        sb.append("\n");

        Spanut.appendIcon(ctx, sb, DrawableRes.Fa, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.p4) + idx_c + guild.getExp());
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.P1, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.Ob) + idx_c + guild.stats.questOfDay);
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.Aa, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.p) + idx_c + guild.stats.questWanted);
        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.Z6, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.o4) + idx_c + guild.stats.expeditions);
        // Index i is shown as level i+1, and index 4 gets its own label. An icon is added only
        // where iconIds has an entry, so a longer counts array still renders.
        for (int i = 0; i < guild.stats.levelCounts.length; ++i)
            if (guild.stats.levelCounts[i] > 0) {
                sb.append("\n");
                int start2 = sb.length();
                if (i < Guild.iconIds.length) {
                    Spanut.appendIcon(ctx, sb, Guild.iconIds[i], iconSize, 0);
                    sb.append(" ");
                }
                if (i == 4)
                    sb.append(ctx.getString(StringIds.D1));
                else
                    sb.append(ctx.getString(StringIds.v9) + " " + (i+1));
                sb.append(idx_c + guild.stats.levelCounts[i]);
                sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.x5, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.Kd) + idx_c + guild.stats.shipTaskSum());
        if (guild.stats.shipTaskQuarters > 0) {
            sb.append(" (");
            Spanut.appendIcon(ctx, sb, DrawableRes.Pa, iconSizeSm, 0);
            // Quarters are shown as a whole number plus a fraction glyph: 7 gives "1 ¾", 2 gives
            // "½", 4 gives "1".
            int whole = guild.stats.shipTaskQuarters / 4,  rem = guild.stats.shipTaskQuarters % 4;
            if (whole > 0) sb.append(String.valueOf(whole));
            if (whole > 0 && rem > 0) sb.append(" ");
            if (rem > 0) sb.append(rem == 1 ? "\u00bc" : (rem == 2 ? "\u00bd" : "\u00be"));
            sb.append(")");
        }
        for (int i = 0; i < guild.stats.shipTaskCounts.length; ++i) {
            // SORT_ORDER maps display position to slot index, so it must be at least as long as
            // shipTaskCounts.
            int ci = Guild.SORT_ORDER[i];
            if (guild.stats.shipTaskCounts[ci] > 0) {
                sb.append("\n");
                int start2 = sb.length();
                Spanut.appendIcon(ctx, sb, Guild.inst.shipTaskSlots[ci].iconId, iconSize, 0);
                sb.append(" ");
                sb.append(ctx.getString(guild.shipTaskSlots[ci].nameId) + idx_c + guild.stats.shipTaskCounts[ci]);
                sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        int expeditionsTotal = guild.stats.caravanCitySum(false);
        if (expeditionsTotal > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.Z5, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.y1) + idx_c + expeditionsTotal);
            for (int i = 0; i < guild.stats.caravanCityCounts.length; ++i) {
                if (guild.stats.caravanCityCounts[i] > 0) {
                    sb.append("\n");
                    int start2 = sb.length();
                    Spanut.appendIcon(ctx, sb, Guild.inst.caravanCities[i].getIconId(), iconSize, 0);
                    sb.append(" ");
                    sb.append(ctx.getString(guild.caravanCities[i].nameId) + idx_c + guild.stats.caravanCityCounts[i]);
                    sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
        }

        int airshipsTotal = guild.stats.airshipCitiesSum();
        if (airshipsTotal > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.s5, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.d0) + idx_c + airshipsTotal);
            for (int i = 0; i < guild.stats.airshipCityCounts.length; ++i) {
                if (guild.stats.airshipCityCounts[i] > 0) {
                    sb.append("\n");
                    int start2 = sb.length();
                    Spanut.appendIcon(ctx, sb, Guild.inst.airshipCities[i].getIconId(), iconSize, 0);
                    sb.append(" ");
                    sb.append(ctx.getString(guild.airshipCities[i].nameId) + idx_c + guild.stats.airshipCityCounts[i]);
                    sb.setSpan(new LeadingMarginSpan.Standard(subBlgIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        sb.append("\n");
        Spanut.appendIcon(ctx, sb, DrawableRes.d6, iconSize, 0);
        sb.append(" " + ctx.getString(StringIds.H1) + idx_c + guild.stats.cauldronUsed);

        if (guild.stats.scriptoriumCount > 0) {
            sb.append("\n");
            appendStatsText(ctx, sb, iconSize, iconSize, false, false);
        }

        int seedsSum = guild.stats.magicSeedSum();
        if (seedsSum > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.s7, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.R1) + idx_c + seedsSum);
        }

        if (guild.stats.cometCount > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.e7, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.f7) + idx_c + guild.stats.cometCount);
        }
        // Unlocked technologies
        int tech_count = 0;
        // Buildings with a null technologies list contribute nothing.
        for (Guild.Building b : guild.buildings)
            if (b.technologies != null)
                for (Guild.Technology tech : b.technologies)
                    if (b.isTechUnlocked(tech.id))
                        ++tech_count;
        if (tech_count > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.X9, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.Yf) + idx_c + tech_count);
        }
        int sumProjectLvl = guild.getProjectLevelSum();
        if (sumProjectLvl > 0) {
            sb.append("\n");
            Spanut.appendIcon(ctx, sb, DrawableRes.n9, iconSize, 0);
            sb.append(" " + ctx.getString(StringIds.Ab) + idx_c + sumProjectLvl);
        }

        if (!guild.stats.itemsInvested.items.isEmpty()) {
            sb.append("\n\n" + ctx.getString(StringIds.m6) + idx_c2);
            appendInventoryItems(sb, guild.stats.itemsInvested, idx_c, iconSize, subPanelIndent);
        }
        // Dungeon (section)
        Guild.Building bLevel = Guild.inst.getBuilding(22);
        // The whole dungeon section appears only once building 22 is built.
        if (bLevel.builtLvl > 0) {
            sb.append("\n\n");
            sb.append(" " + ctx.getString(StringIds.Q3) + idx_c2);
            int sectionStart = sb.length();
            {
                // Row -1 is the extra row for levels 15 and up. Rows 0..4 show three levels each
                // (i*3+x), e.g. row 2 shows levels 6, 7, 8, covering 0..14.
                for (int i = -1; i < 5; ++i) {
                    int lineStart;
                    if (i == -1) {
                        // The extra row appears only if level 15 is revealed. Within it, levels
                        // 15..18 stop at the first unrevealed one.
                        if (!guild.isForestLvlRevealed(15))
                            continue;

                        sb.append("\n");
                        lineStart = sb.length();

                        // special line: levels from 15 on, while revealed
                        for (int lvl = 0; lvl < 4; ++lvl) {
                            int curTierLvl = 15 + lvl;
                            if (!guild.isForestLvlRevealed(curTierLvl))
                                break;
                            if (lvl > 0)
                                sb.append(" \t");
                            Spanut.appendFilteredIcon(ctx, sb, DrawableRes.i7, iconSize, 0, Guild.filterForTier(curTierLvl));
                            sb.append(" " + guild.stats.getDngLevel(curTierLvl));
                        }
                    } else {
                        // highest level in tier
                        sb.append("\n");
                        lineStart = sb.length();
                        for (int x = 0; x < 3; ++x) {
                            if (x > 0)
                                sb.append(" \t");
                            Spanut.appendFilteredIcon(ctx, sb, DrawableRes.I6, iconSize, 0, Guild.filterForTier(x));
                            sb.append(" " + guild.stats.getDngLevel(i * 3 + x));
                        }
                    }
                    // Tab stops at 1×, 2× and 3× sublvlIndent line up the " \t"-separated entries
                    // as columns of up to four.
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent * 2), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new TabStopSpan.Standard(sublvlIndent * 3), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new LeadingMarginSpan.Standard(subPanelIndent), lineStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The 17sp size applies only to the tier rows. The summary lines appended below keep
            // the default size.
            sb.setSpan(new AbsoluteSizeSpan(17, true), sectionStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.Bg) + idx_c + guild.stats.totalDngLevels(false), iconSize, subPanelIndent);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.u3) + idx_c + guild.stats.dngRunCount, iconSize, subPanelIndent);
            appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.i4) + idx_c + guild.stats.dngWinCount, iconSize, subPanelIndent);
            if (guild.stats.dngPersonsRescued > 0)
                appendIconLine(ctx, sb, 0, null, ctx.getString(StringIds.ib) + idx_c + guild.stats.dngPersonsRescued, iconSize, subPanelIndent);
            appendIconLine(ctx, sb, DrawableRes.E8, null, ctx.getString(StringIds.da) + idx_c + guild.stats.dngTotalMP, iconSize, subPanelIndent);
            int xpSum = 0;
            // This sums the experience of every hero in the global instance.
            for (int i = 0; i < Guild.inst.heroes.length; ++i)
                xpSum += Guild.inst.heroes[i].getExp();
            appendIconLine(ctx, sb, DrawableRes.U7, null, ctx.getString(StringIds.p4) + idx_c + xpSum, iconSize, subPanelIndent);

            int valor = guild.getValor();
            if (valor > 0)
                appendIconLine(ctx, sb, DrawableRes.xa, null, ctx.getString(StringIds.Zj) + idx_c + valor, iconSize, subPanelIndent);
        }

        // Items Looted:
        sb.append("\n\n" + UApp.formatHeading(ctx.getString(StringIds.I9)) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsLooted, idx_c, iconSize, subPanelIndent);

        // Items Crafted:
        sb.append("\n\n" + ctx.getString(StringIds.C4) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsCrafted, idx_c, iconSize, subPanelIndent, 22, 23);

        sb.append("\n\n" + ctx.getString(StringIds.e3) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsCrafted, idx_c, iconSize, subPanelIndent,
                4, 5, 17, 24, 15);

        // Items Used:
        sb.append("\n\n" + ctx.getString(StringIds.p6) + idx_c2);
        appendInventoryItems(sb, guild.stats.itemsUsed, idx_c, iconSize, subPanelIndent);

        sb.append("\n\n");
        // Dates follow the app's chosen language rather than the device locale.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, new Locale(UApp.app.getLangCode()));
        sb.append(ctx.getString(StringIds.w5) + idx_c2 + "\n");
        int start2 = sb.length();
        // stored as unsigned seconds
        sb.append(dateFormatter.format(new Date((guild.bonusPoints2 & 0xffffffffL) * 1000L)));
        sb.setSpan(new LeadingMarginSpan.Standard(subPanelIndent), start2, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        statsText.setText(sb);
    }

    static PopupWindow showPopupAt(BaseActivity a, View target, View container, boolean bldExchange, View container2, GuildDlg dlg) {
        PopupWindow bldBuffPopup = new PopupWindow(container2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measure to know exact size
        container2.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The popup is not focusable but dismisses on outside touches, so the dialog beneath keeps
        // input focus.
        bldBuffPopup.setFocusable(false);
        bldBuffPopup.setTouchable(true);
        bldBuffPopup.setOutsideTouchable(true);
        bldBuffPopup.setAnimationStyle(Styles.h);
        float d = a.getResources().getDisplayMetrics().density;

        int grandHeight = container.getRootView().getHeight();
        int[] tloc = new int[2];
        int[] rloc = new int[2];
        target.getLocationOnScreen(tloc);
        if (bldExchange)
            container.getLocationOnScreen(rloc);

        int gap = (int)(20 * d);
        int vgap = (int)(8 * d);

        // The popup's left edge starts gap pixels left of the target.
        int x = tloc[0] - rloc[0] - gap;
        // With Gravity.BOTTOM, y is measured up from the bottom edge, which puts the popup's
        // bottom vgap above the target's top. Example: root height 2000, target top 1200, density
        // 2 (vgap 16) gives y = 2000 - 1184 = 816. rloc stays {0,0} unless bldExchange, so
        // otherwise raw screen coordinates are used.
        int y = grandHeight - (tloc[1] - rloc[1] - vgap); // just above the target
        bldBuffPopup.showAtLocation(container, Gravity.BOTTOM | Gravity.LEFT, x, y);
        // Both references are weak, so holding the popup here does not keep it alive after it is
        // dismissed.
        if (dlg != null)
            dlg.popupRef = new WeakReference<>(bldBuffPopup);
        a.activePopup = new WeakReference<>(bldBuffPopup);
        return bldBuffPopup;
    }

    static void updateBuildingSlot(BaseActivity a, GuildDlg dlg, View container, boolean bldExchange, ProgrBarrel talentBarrel, Guild.Building b, boolean alwaysShowBuffIcon, boolean skipState, Runnable onDone) {
        final boolean isActive = !skipState && b.hasActiveItem();
        final boolean isExchange = !skipState && !isActive && alwaysShowBuffIcon && b.hasExchangeOffer();
        final boolean viisble = isActive || isExchange;
        float prof = isActive ? b.getProgress() : 0.f;
        // Dedupe tag: item id and progress step, or a fixed state code
        final int state = isActive ? (((int)(50.f * prof) << 16) | b.itemId) : (isExchange ? -3 : -2);
        final Object o = talentBarrel.getTag();
        // A missing or non-Integer tag reads as -1, which matches neither -2 nor -3, so the first
        // call after a slot is created always draws it.
        final int s = o instanceof Integer ? (Integer)o : -1;
        // This runs before the dedupe return, so the selected building's shared row keeps updating
        // even when this slot has nothing new to show.
        if (sharedRowLayout != null && selectedBuilding != null)
            bindBuildingProgress(sharedRowLayout, selectedBuilding);
        if (state == s) {
            return; // no visual change needed
        }
        // Update tag
        talentBarrel.setTag(state);
        // INVISIBLE rather than GONE keeps the slot's space, so neighbouring views do not shift as
        // buffs come and go.
        talentBarrel.setVisibility(viisble ? View.VISIBLE : View.INVISIBLE);
        if (!viisble)
            return;
        if (isExchange) {
            // An exchange offer shows a full icon (progress 1). Type 24 uses a different icon from
            // every other building type.
            talentBarrel.setIconProgress((b.typeId == 24) ? DrawableRes.h6 : DrawableRes.O5, 1.f);
        } else {
            Guild.ITM_DESC idc = Guild.itmDescMap.get(b.itemId);
            // An item id with no descriptor entry falls back to icon id 0 instead of failing.
            talentBarrel.setIconProgress(idc != null ? idc.icoId : 0, prof);
        }
        talentBarrel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor2) {
                showBldBuffPopup(a, dlg, talentBarrel, container, bldExchange, b, onDone);
            }
        });
    }

}
