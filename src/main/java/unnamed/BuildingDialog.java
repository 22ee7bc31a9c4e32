/*
 * Builds and keeps current a modal dialog for one building. The dialog shows its name, level and
 * description, plus either an upgrade screen with resource sliders, a crafting panel, or one of
 * four transport panels (ship, caravan, airship, train). show is the entry point: it stores the
 * activity, screen, building and callbacks, derives the has* flags that decide which sections
 * appear, inflates the layout and wires views to listener objects created with small integer
 * codes. The transport panels keep their selections and trade slots in the BoardState singleton,
 * which the refresh methods read, adjust and redraw from. refreshAll re-posts refreshTask every
 * 990 ms while something is still ticking, and onRelease cancels it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.PageHall;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.util.Util;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.LimitedLinearLayout;

import java.util.HashMap;

public final class BuildingDialog extends BaseFragment
{
    /**
     * When the recipe grants experience, showUpgrade assigns this array as the progress bar's
     * stops and resets stopIndex to 0.
     */
    public static final float[] PROGRESS_STEPS = new float[]{0.25f, 0.5f, 0.75f, 1};

    public ImageView levelsInfoButton;
    public ProgrBarrel buffBarrel;
    public TextView nameText;
    public TextView levelText;
    public TextView descText;
    public ProgrBarRRect progBar;
    public TextView timeRemainText;
    public boolean hasTransport;
    public boolean hasCraft;
    public boolean hasSubCraft;
    public boolean hasEnter;
    public boolean hasAuxAction;
    public boolean hasUpgrade;
    public boolean hasTech;
    public boolean hasExtensions;
    /**
     * Set once by showLastTouch when it swaps the build button for the last-touch button, so later
     * refreshAll calls do not repeat the swap; showUpgrade also skips wiring the build button once
     * it is set.
     */
    public boolean lastTouchShown;
    /**
     * Copied from hasNoRecipe at the start of showUpgrade, while recipe is still null. When true
     * the upgrade screen is informational: sliders, the time bar and both build buttons are hidden
     * and the product being made is shown instead.
     */
    public boolean isProducing;
    public boolean locked;
    public boolean closing;
    public boolean buffExpanded;
    public int selection;
    /**
     * Row views of whichever list the open panel shows: caravan cities, airship routes, train
     * groups or ship types. Their Integer tags hold the index into the matching BoardState array;
     * for caravan rows that index is also the row position.
     */
    public View[] cityViews;
    /**
     * Three sail-duration buttons of the ship panel; button i is locked unless i is below the
     * building stage.
     */
    public View[] timeButtons;
    public ImageView[] timeIcons;
    /**
     * Labels under the three time buttons, filled by updateSailTimes with durations 1, 2 and 4.
     */
    public TextView[] countTexts;
    public TextView odysseyTimeText;
    public BaseActivity act;
    public TextView typeDescText;
    public Dialog dialog;
    public TextView expensesText;
    public GuildScreen screen;
    public View sendButton;
    /**
     * The building the dialog was opened for; set in show and read throughout, so none of the
     * refresh methods may run before show.
     */
    public Building building;
    public View[] buyHolders;
    public Runnable onChangeListener;
    public ToolbarItem[] buyItems;
    public Object upgradeListener;
    public View[] sellHolders;
    public Object buildingListener;
    public ToolbarItem[] sellItems;
    public Runnable onUpgradeCallback;
    public TextView buyText;
    public Runnable onCloseCallback;
    public TextView sellText;
    public Object deposit;
    public TextView totalText;
    public LimitedLinearLayout contentView;
    public TextView cityInfoText;
    /**
     * Building stage captured in show; refreshAll dismisses the dialog as soon as the live stage
     * differs, since the views were built for the old stage.
     */
    public int buildingLevel;
    public SliderController sliderPanel;
    /**
     * Recipe of the open upgrade screen. Null while no upgrade screen is open or when its
     * requirements failed; canStartUpgrade, hasNoRecipe, showLastTouch, updateResourceCount and
     * the progress part of refreshAll all branch on it.
     */
    public BuildingRecipe recipe;
    public TextView freightButton;
    /**
     * Tech id of the open upgrade screen, 0 for a level upgrade; showUpgrade sets it and passes it
     * to the requirement check and to getTechRecipe.
     */
    public int selectedTech;
    public TextView passengerButton;
    /**
     * True while an upgrade screen is shown; refreshBuffBarrel draws the buff barrel expanded in
     * this mode and resetButtons clears it.
     */
    public boolean upgradeMode;
    public CorrectGridView inventoryGrid;
    /**
     * Per-resource amounts currently picked on the sliders, indexed like recipe.resources and
     * recreated by showUpgrade. updateResourceCount adds them to the deposited amount and
     * updateRemainingTime turns them into a time bonus.
     */
    public int[] chosenCrewCount;
    public GuildListAdapter inv;
    /**
     * Per-resource slider limit: the smaller of what is still needed and what the inventory holds,
     * e.g. need 10, deposited 4, owned 3 gives 3. A value above 0 marks a row the slider hint may
     * point at.
     */
    public int[] maxCounts;
    public ToolbarItem amazakeButton;
    public SeekBar[] sliders;
    /**
     * Whether the amazake toggle is on; refreshAmazakeButton draws from it and refreshShipType
     * forces it off for a mastered ship. It is also passed to the caravan slot count and to
     * computeCaravan.
     */
    public boolean amazakeOn;
    public TextView[] countViews;
    public ToolbarItem mummyHoneyButton;
    public ViewGroup craftHolder;
    public ToolbarItem mummyHoneyReturnIcon;
    /**
     * Crafting rows: index 0 is bound to the building itself, index 1 (only with hasSubCraft) to
     * its pairedBuilding. showUpgrade sets this to null so refreshAll stops binding product rows.
     */
    public ViewGroup[] craftRows;
    public View mummyHoneyReturnHolder;
    public View nextLevelHolder;
    /**
     * True when the inventory holds item 289; controls whether the honey toggle and its return
     * slot are shown and styled.
     */
    public boolean hasMummyHoneyTech;
    public View btnsHolder;
    /**
     * Read from the GU_SHOW_BLD_WAREHOUSE preference in showUpgrade; when set, unfinished resource
     * rows also show the owned stock.
     */
    public boolean showWarehouse;
    public TextView upgradeButton;
    public ToolbarActionListener sellClick;
    public TextView techButton;
    public ToolbarActionListener buyClick;
    public TextView extensionsButton;
    public ToolbarActionListener hullClick;
    /**
     * The listener objects below are created with this dialog and an integer code; the crafting
     * icon listener uses 29 and the TimerTask instances use 1 to 4.
     */
    public final ToolbarActionListener craftClick = new ToolbarActionListener(this, 29);
    /**
     * craftListener1, craftListener2, pickRes and pickRes2 are handed to PageOffice.bindProductRow
     * for every crafting row in refreshAll.
     */
    public final TimerTask craftListener1 = new TimerTask(this, 1);
    public final TimerTask craftListener2 = new TimerTask(this, 2);
    public final PickListener pickRes = new PickListener(1, this);
    public final PickListener2 pickRes2 = new PickListener2(1, this);
    /**
     * Posted by refreshAll with a 990 ms delay while construction or crafting is running;
     * refreshAll removes any pending copy before re-posting and onRelease removes it on teardown.
     */
    public final TimerTask refreshTask = new TimerTask(this, 3);
    /**
     * Passed to GuildScreen.bindBuffBarrel on every refreshBuffBarrel call.
     */
    public final TimerTask buffListener = new TimerTask(this, 4);

    /**
     * Fills the time label of each caravan city row. cityViews[i] is paired with
     * BoardState.cities[i], which lines up because the caravan panel creates one row per city in
     * array order. The text is the formatted profitFor result for the first recipe and the city's
     * travel time, green while the building is boosted.
     */
    public final void updateAirTimes()
    {
        for(int i = 0; i < cityViews.length; i++)
        {
            City c = BoardState.instance.cities[i];
            TextView time = (TextView)cityViews[i].findViewById(R.id.tvTime);

            time.setText(GuildScreen.formatMinutes(building.profitFor(building.recipes[0], c.travelTime)));
            time.setTextColor(act.getResources().getColor(building.isBoosted() ? R.color.dark_green_text : R.color.guild_static_text));
        }
    }

    /**
     * Writes the three ship duration labels and optionally the sail display. Button index 0, 1 and
     * 2 map to durations 1, 2 and 4, the same mapping refreshShipSails uses for cost and
     * affordability.
     */
    public final void updateSailTimes(boolean refreshCities)
    {
        for(int i = 0; i < countTexts.length; i++)
        {
            int diff;
            switch (i)
            {
                case 0: diff = 1; break;
                case 1: diff = 2; break;
                default: diff = 4;
            }

            setTimeText(countTexts[i], diff);
        }

        // show passes false because refreshShipType, called right after, already runs
        // refreshShipSails.
        if(refreshCities)
        {
            refreshShipSails();
        }
    }

    /**
     * Sets each train row's goods icon and marker. In passenger mode every row shows item 1's icon
     * and the marker is hidden; in freight mode the row shows its group's item and the marker
     * appears while group.pending is above 0. Rows are read against BoardState.groups by position
     * i. Item2.sortOrder is passed to setImageResource, so it serves as the drawable id throughout
     * this class.
     */
    public final void updateAirIcons()
    {
        boolean passengerMode = BoardState.instance.isModeOne();
        for(int i = 0; i < cityViews.length; i++)
        {
            SpecialItem group = BoardState.instance.groups[i];

            ImageView icon = (ImageView)cityViews[i].findViewById(R.id.ico);
            Item2 it1 = (Item2) BoardState.activeItemsById.get(passengerMode ? 1 : group.itemId);

            icon.setImageResource(it1.sortOrder);

            View marker = cityViews[i].findViewById(R.id.icoMP);
            marker.setVisibility(!passengerMode && group.pending > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Train counterpart of updateAirTimes: each row's time comes from profitFor with the group's
     * kind as the duration argument, reading groups by row position.
     */
    public final void updateTrainTimes()
    {
        for(int i = 0; i < cityViews.length; i++)
        {
            SpecialItem group = BoardState.instance.groups[i];
            TextView time = (TextView)cityViews[i].findViewById(R.id.tvTime);

            time.setText(GuildScreen.formatMinutes(building.profitFor(building.recipes[0], group.kind)));
            time.setTextColor(act.getResources().getColor(building.isBoosted() ? R.color.dark_green_text : R.color.guild_static_text));
        }
    }

    /**
     * Shows how long the upgrade still takes. The bonus is what the current slider amounts are
     * worth, in the same unit as progressMs, and getRemainingTime accounts for it. The label
     * switches to a literal colour when a bonus is chosen but progress plus bonus still falls
     * short of the full duration.
     */
    public final void updateRemainingTime()
    {
        int bonus = recipe.getTimeBonus(null, chosenCrewCount);
        int remaining = building.getRemainingTime(recipe, bonus);

        timeRemainText.setText(GuildScreen.formatTime(remaining));
        // Example: a 60 s recipe is 60000; with progressMs 50000 and bonus 5000, 55001 < 60000 so
        // the alternative colour is used; with bonus 10000 the sum reaches 60001 and the normal
        // colour stays.
        boolean imminent = bonus != 0 && building.progressMs + bonus + 1 < recipe.duration * 1000;
        timeRemainText.setTextColor(imminent ? -15714208 : act.getResources().getColor(R.color.guild_static_text));
    }

    /**
     * Enables the level, tech and extension buttons. All three need either an upgrade that can
     * start (no recipe open and building.canUpgrade) or the state hasNoRecipe reports. A stage-1
     * train station further enables the upgrade button only when some learned tech has its bit set
     * in techMask, or research is running.
     */
    public final void updateButtonStates()
    {
        boolean hasRecipe = canStartUpgrade() || hasNoRecipe();
        boolean enabled1 = hasRecipe;
        if (hasRecipe && building.isTrainStation())
        {
            if (building.stage == 1)
            {
                int learned;
                if (building.techs != null && building.techMask != 0)
                {
                    learned = 0;
                    // Counts techs that are learned and whose index bit is set in techMask.
                    // Example: techMask 0b101 with techs[0] learned and techs[2] not gives 1,
                    // which is enough to enable the button.
                    for (int i = 0; i < building.techs.length; i++)
                    {
                        if (building.techs[i].learned && (building.techMask & 1 << i) != 0)
                        {
                            learned++;
                        }
                    }
                }
                else
                    learned = 0;

                enabled1 = learned != 0 || building.hasResearch();
            }
        }

        upgradeButton.setEnabled(enabled1);
        techButton.setEnabled(hasRecipe);
        extensionsButton.setEnabled(hasRecipe);
    }

    /**
     * Rebinds the buff barrel, drawn expanded in upgrade mode or when buffExpanded is set. The
     * availability flag asks hasItemOfType(24) for a type-24 building and hasItemOfType(0) for any
     * other.
     */
    public final void refreshBuffBarrel()
    {
        boolean expanded = upgradeMode || buffExpanded;
        GuildScreen.bindBuffBarrel(act, null, contentView, true, buffBarrel, building, BoardState.instance.hasItemOfType(building.typeId == 24 ? 24 : 0), expanded, buffListener);
    }

    /**
     * Periodic refresh driven by refreshTask and onUpdate; does nothing once dialog or act is
     * missing. Order: validate the board, dismiss on a stage change, try the last-touch swap,
     * redraw upgrade progress, rebind crafting rows, redraw the buff barrel, then re-post itself
     * if anything is still ticking.
     */
    public final void refreshAll()
    {
        if (dialog != null && act != null)
        {
            BoardState.instance.validate();

            // A stage change means the layout no longer fits the building, so the dialog is closed
            // instead of patched and nothing else runs.
            if(buildingLevel != building.stage)
            {
                dialog.dismiss();
                return;
            }

            showLastTouch();

            boolean needTimer;
            // Only an open upgrade screen has a progress bar; progBar and timeRemainText are
            // assigned in showUpgrade after recipe is set.
            if (dialog != null && act != null && recipe != null)
            {
                ProgrBarRRect prog = progBar;
                float value = building.getProgress();
                BuildingRecipe activeRecipe = building.getActiveRecipe();
                // Secondary progress is elapsed time over the active recipe's duration, capped at
                // 0.999 so it never reads as full. Example: progressMs 30000 on a 60 s recipe
                // gives 0.5; with no active recipe it is 0.
                float secondary = activeRecipe == null ? 0 : CommonUtils.clampFloat((float)building.progressMs / (activeRecipe.duration * 1000), 0, 0.999f);
                // animDuration 0 makes the bar jump to the new values instead of animating on each
                // tick.
                prog.animDuration = 0;
                prog.progress = CommonUtils.clampFloat(value, 0, 1);
                prog.secondaryProgress = CommonUtils.clampFloat(secondary, 0, 1);
                prog.invalidate();
                updateRemainingTime();

                // Construction in progress keeps the refresh timer running.
                needTimer = building.isUnderConstruction();
            }
            else
                needTimer = false;

            boolean craftTimer;
            if (dialog != null && act != null && building.recipes != null && craftRows != null)
            {
                craftTimer = false;
                for (int i = 0; i < craftRows.length; i++)
                {
                    Building target = building;
                    // The second row, present only with hasSubCraft, shows the paired building.
                    if (i != 0)
                    {
                        target = target.pairedBuilding;
                    }
                    ViewGroup row = craftRows[i];
                    // The row title is hidden when the building has no title resource, there is no
                    // second row, and it is crafting or has progress.
                    row.findViewById(R.id.titleHolder)
                            .setVisibility(target.titleRes == 0 && !hasSubCraft && (target.isCrafting() || target.hasProgress()) ? View.GONE : View.VISIBLE);

                    // bindProductRow reports whether that row needs a timer; OR-ing keeps polling
                    // while any row does.
                    craftTimer |= PageOffice.bindProductRow(act, screen, true, null, this, row, target, false, false, false, false, craftListener1, craftListener2, pickRes, pickRes2, null, null, true);
                }
            }
            else
                craftTimer = false;

            boolean post = needTimer | craftTimer;
            refreshBuffBarrel();

            Handler handler = act.getHandler();
            // Removing first keeps at most one refreshTask queued, even when refreshAll is also
            // triggered through onUpdate while a tick is pending.
            handler.removeCallbacks(refreshTask);
            if(post)
            {
                // Re-posted only while construction or crafting needs it; otherwise the chain of
                // ticks ends here.
                act.getHandler().postDelayed(refreshTask, 990L);
            }
        }
    }

    /**
     * Draws one airship route row. changeText is true on first bind: it sets title and icon and
     * hides the dot image. On every call a locked route gets a dimmed icon, a lock badge at half
     * alpha and no time label.
     */
    public final void bindAirRouteView(View e, AirshipRoute k, boolean changeText)
    {
        ImageView imgBck = (ImageView)e.findViewById(R.id.imgDot);
        ImageView icoItem = (ImageView)e.findViewById(R.id.ico);
        ImageView imgUpgrade = (ImageView)e.findViewById(R.id.imgUpgrade);
        TextView tvTime = (TextView)e.findViewById(R.id.tvTime);

        if(changeText)
        {
            TextView title = (TextView)e.findViewById(R.id.text);

            title.setText(act.getString(k.titleRes));
            imgBck.setVisibility(View.GONE);
            icoItem.setImageResource(k.getIcon());
        }

        icoItem.setAlpha(k.unlocked ? 1 : 0.5647059f);
        if(!k.unlocked)
        {
            imgUpgrade.setAlpha(0.5f);
            imgUpgrade.setImageResource(R.drawable.ic_lock);
        }

        imgUpgrade.setVisibility(k.unlocked ? View.GONE : View.VISIBLE);
        tvTime.setVisibility(k.unlocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs the airship panel with BoardState. needRefresh recomputes how many airships are sent;
     * current redraws the selection-dependent widgets (slider, headers, slot icons, honey toggle,
     * row selection). Totals, bar colour and the send button are updated on every call.
     */
    public final void refreshAirshipSlots(boolean needRefresh, boolean current)
    {
        BoardState state = BoardState.instance;

        state.validateAirship();
        int routeIndex = state.selectedIndex;
        // No route selected (-1): the panel is blanked with a one-step slider, empty slot icons, a
        // coin thumb and no expenses, and sending is disabled.
        if(routeIndex == -1)
        {
            sliderPanel.setRange(1, 1, false);
            buyItems[0].setImageResource(0);
            sellItems[0].setImageResource(0);

            sliderPanel.seekBar.setThumb(act.getResources().getDrawable(R.drawable.itm_coin));
            expensesText.setText("");

            sendButton.setEnabled(false);
            return;
        }

        AirshipRoute route = state.routes[routeIndex];

        int sellItem = route.sellItem;
        int buyItem = route.buyItem;

        // A route with sellItem 0 carries passengers: nothing is sold, the sell header hides and
        // the sell slot is not clickable.
        boolean passengers = sellItem == 0;

        if(current)
        {
            boolean has = sellItem != 0;
            if(!has)
            {
                state.airshipHoney = false;
                setMummyHoneyState(false);
            }

            mummyHoneyButton.setEnabled(has);
            mummyHoneyButton.setAlpha(has ? 1 : 0.5f);
        }

        if (needRefresh)
        {
            // Capacity is two per stage plus one with tech 1, capped at 5. Example: stage 2 with
            // tech 1 gives 5, stage 3 gives min(6, 5) = 5, stage 1 without the tech gives 2.
            int count = building.stage * 2;
            state.airshipCount = Math.min(building.hasTech(1) ? count + 1 : count, 5);

            state.validateAirshipCount();
            // Lowers the count one at a time until the sell side is affordable or only one airship
            // remains; validateAirshipCount runs after every change and the count is re-read each
            // pass. Example: from 4, affordable at 2, the loop passes 4, 3, 2 and stops.
            while(true)
            {
                state = BoardState.instance;
                int currentCount = state.getAirshipCount(true, false);
                if (currentCount <= 1 || state.canAffordAirship(building, false, true, false))
                {
                    break;
                }

                state.airshipCount = currentCount - 1;
                state.validateAirshipCount();
            }
        }

        if (current)
        {
            int available = state.getAirshipCount(true, false);

            // The range is the available count; the slider is interactive only for more than one
            // airship and never for passengers.
            sliderPanel.setRange(available, available, available > 1 && !passengers);

            TextView header = (TextView)contentView.findViewById(R.id.tvAirshipSlotHdrBuy);
            header.setText(passengers ? R.string.passengers : R.string.vip_buy);
            contentView.findViewById(R.id.tvAirshipSlotHdrSell).setVisibility(passengers ? View.GONE : View.VISIBLE);
            GuildScreen.styleShortcut(act, sellItems[0], screen.density, false, false, -1, false, false, false);
            int dp = (int)(screen.density * 5.0f);
            sellItems[0].setPadding(dp);

            if(passengers)
            {
                // Passenger icons get a top offset of 0 (density times 0).
                sellItems[0].setOfsTop((int)(screen.density * 0.0f));
            }
        }

        boolean can = state.canAffordAirship(building, true, false, false);
        boolean can2 = state.canAffordAirship(building, false, true, false);

        int num = state.getAirshipCount(true, false);
        int sellNum = state.getAirshipCount(false, true);

        // Buy total is route.buyPrice times the count from getAirshipCount(false, true), sell
        // total is route.sellPrice times the count from getAirshipCount(true, false). Example:
        // buyPrice 12 with a count of 3 shows 36.
        buyItems[0].setBarText(0, String.valueOf(route.buyPrice * sellNum));
        sellItems[0].setBarText(0, !passengers ? String.valueOf(route.sellPrice * num) : "");
        // The bar colour switches between two literal colours on whether the sell side is
        // affordable.
        sellItems[0].setBarColor(0, can2 ? -15198184 : -8126464, true);

        if (current)
        {
            // Route rows are tagged with route indexes, so selection compares the tag rather than
            // the row position.
            for(int i2 = 0; i2 < cityViews.length; i2++)
            {
                View view = cityViews[i2];

                view.setSelected(((Integer)view.getTag()).intValue() == routeIndex);
            }

            // The item ids are stored as tags on the slot views that carry the slot click listener
            // (code 22).
            buyItems[0].setTag(Integer.valueOf(buyItem));
            sellItems[0].setTag(Integer.valueOf(sellItem));

            HashMap items = BoardState.activeItemsById;
            int iconId = ((Item2)items.get(buyItem)).sortOrder;
            buyItems[0].setImageResource(iconId);
            sellItems[0].setImageResource(passengers ? R.drawable.itm_passengers : ((Item2)items.get(Integer.valueOf(sellItem))).sortOrder);
            sellItems[0].setClickable(!passengers);

            sliderPanel.seekBar.setThumb(act.getResources().getDrawable(iconId));
            // Expenses show the first resource count of recipes[0] unscaled, red when the buy side
            // cannot be afforded.
            int cost = building.recipes[0].resources[0].getCount();
            expensesText.setText(String.valueOf(cost));
            expensesText.setTextColor(act.getResources().getColor(can ? R.color.guild_static_text : R.color.dark_red_text));
        }

        // Sending needs both checks: buy side (true, false, false) and sell side (false, true,
        // false).
        sendButton.setEnabled(can && can2);
    }

    /**
     * Draws the amazake toggle: on shows the plain icon, selected, with empty bar text; off shows
     * the plus icon and the number of item 273 in the inventory.
     */
    public final void refreshAmazakeButton()
    {
        amazakeButton.setImageResource(amazakeOn ? R.drawable.itm_amazake : R.drawable.itm_amazake_plus);
        amazakeButton.setSelected(amazakeOn);
        amazakeButton.setBarText(0, amazakeOn ? "" : String.valueOf(BoardState.instance.inventory.count(273)));
    }

    /**
     * Draws one caravan city row. On first bind it sets title and icon and alternates the dot
     * image and its side padding by index parity: even rows get right padding and the dot_odd
     * drawable, odd rows left padding and dot_even. Example at density 2: the pad is 6 px.
     */
    public final void bindCityView(View e, City k, boolean changeText, int index)
    {
        ImageView imgBck = (ImageView)e.findViewById(R.id.imgDot);
        ImageView icoItem = (ImageView)e.findViewById(R.id.ico);
        ImageView imgUpgrade = (ImageView)e.findViewById(R.id.imgUpgrade);
        TextView tvTime = (TextView)e.findViewById(R.id.tvTime);

        if(changeText)
        {
            TextView title = (TextView)e.findViewById(R.id.text);
            title.setText(act.getString(k.titleRes));

            boolean even = (index % 2) == 0;
            int pad = (int)(screen.density * 3.0f);
            imgBck.setPadding(even ? 0 : pad, 0, even ? pad : 0, 0);
            imgBck.setImageResource(even ? R.drawable.itm_city_dot_odd : R.drawable.itm_city_dot_even);
            icoItem.setImageResource(k.getIcon());
        }

        // A city that is unlocked but closed to trade counts as in crisis and shows the crisis
        // badge at full alpha; a locked city shows the lock at half alpha. Both are dimmed and
        // hide the time label.
        boolean crisis = k.unlocked && k.noTrade;
        boolean enabled = k.unlocked && !crisis;
        imgBck.setAlpha(enabled ? 1 : 0.5647059f);
        icoItem.setAlpha(enabled ? 1 : 0.5647059f);
        if(!enabled)
        {
            imgUpgrade.setAlpha(crisis ? 1 : 0.5f);
            imgUpgrade.setImageResource(crisis ? R.drawable.itm_crisis : R.drawable.ic_lock);
        }

        imgUpgrade.setVisibility(enabled ? View.GONE : View.VISIBLE);
        tvTime.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the selected city to the caravan panel: marks its row, removes goods it will not
     * accept from the trade slots, points the goods grid at it, writes the city info text, gates
     * the honey toggle, then recomputes and redraws the trade through refreshTrainSelection. Row i
     * is compared with selectedCity directly because caravan rows follow the cities array.
     */
    public final void refreshCaravanSlots()
    {
        BoardState state = BoardState.instance;
        state.validateCaravan();

        int selected = state.selectedCity;
        City selectedCity = state.cities[selected];
        for(int i = 0; i < cityViews.length; i++)
        {
            cityViews[i].setSelected(i == selected);
        }

        // Drop goods the selected city does not accept and move the rest to the front
        int last = BoardState.cappedCount(building, amazakeOn) - 1;
        int free = -1;
        // Example with last = 3 and slots [5, 9, 7, 0] where 9 is rejected: i = 1 clears it and
        // sets free = 1; i = 2 moves 7 into slot 1; the result is [5, 7, 0, 0]. Only gaps opened
        // by rejected goods are closed. With a capped count of 0 the loop does not run.
        for (int i = 0; i <= last; i++)
        {
            int[] slots = (int[]) BoardState.instance.caravanTrade.slots;
            if (!selectedCity.accepts(slots[i]))
            {
                slots[i] = 0;
                if (free == -1)
                {
                    free = i;
                }
            }
            else if (free != -1)
            {
                slots[free] = slots[i];
                slots[i] = 0;
                free++;
            }
        }

        // allowTouch is 0 here; the train panel passes the group's sellBonus instead.
        GuildListAdapter adapter = inv;
        adapter.source = selectedCity;
        adapter.allowTouch = 0;
        adapter.notifyDataSetChanged();

        SpannableStringBuilder info = new SpannableStringBuilder();
        if(selectedCity.noTrade)
        {
            SpanTextUtils.appendBlock(info, new StringBuilder(act.getString(R.string.city_does_not_trade)), false, 0.0f);
        }
        else
        {
            // The robbery chance from getSlotOffset replaces %d in the string; 30 or more is drawn
            // in red. Example: 35 gives a red line, 20 the static colour.
            int n = BoardState.instance.getSlotOffset(selectedCity);
            SpanTextUtils.appendBlock(info, null, false, 0.0f);
            SpanTextUtils.appendColoredText(info, act.getString(R.string.chance_of_robbery).replace("%d", String.valueOf(n)),
                    act.getResources().getColor(n >= 30 ? R.color.dark_red_text : R.color.guild_static_text)
            );
        }

        // appendInfo adds the city's own lines after the no-trade or robbery line.
        selectedCity.appendInfo(act, info);

        cityInfoText.setText(info);

        // A blocked city or one with an active event disables the honey toggle and clears the
        // caravan's honey choice.
        boolean enabled = !selectedCity.blocked && selectedCity.event == null;
        if(!enabled)
        {
            BoardState.instance.caravanTrade.mummyHoney = false;
            setMummyHoneyState(false);
        }

        mummyHoneyButton.setEnabled(enabled);
        mummyHoneyButton.setAlpha(enabled ? 1 : 0.5f);

        // Recomputes the caravan trade with update set to true.
        refreshTrainSelection(true);
    }

    /**
     * Sets one caravan slot pair to unlocked or locked. Unlocked: the holders are inert and the
     * buy and sell icons get buyClick and sellClick, the sell icon tagged with its index. Locked:
     * the icons lose their listeners and the holders get hullClick, tagged with the index. show
     * unlocks slot i when i is below the building stage.
     */
    public final void setSlotUnlocked(int i, boolean unlocked)
    {
        buyHolders[i].setBackgroundResource(unlocked ? R.drawable.btn_ship : R.drawable.btn_caravan_locked);
        sellHolders[i].setBackgroundResource(unlocked ? R.drawable.btn_ship : R.drawable.btn_caravan_locked);
        if (unlocked)
        {
            buyHolders[i].setOnClickListener(null);
            sellHolders[i].setOnClickListener(null);
            buyHolders[i].setClickable(false);
            sellHolders[i].setClickable(false);
            buyItems[i].setOnClickListener(buyClick);
            sellItems[i].setTag(Integer.valueOf(i));
            sellItems[i].setOnClickListener(sellClick);
            return;
        }
        buyItems[i].setOnClickListener(null);
        sellItems[i].setOnClickListener(null);
        buyItems[i].setClickable(false);
        sellItems[i].setClickable(false);
        buyHolders[i].setTag(Integer.valueOf(i));
        sellHolders[i].setTag(Integer.valueOf(i));
        buyHolders[i].setOnClickListener(hullClick);
        sellHolders[i].setOnClickListener(hullClick);
    }

    /**
     * Recomputes and redraws the caravan trade, for the caravan panel despite its name.
     * computeCaravan fills caravanTrade; five buy slots, five sell slots, the honey return icon,
     * the three summary lines and the send button are then drawn from it.
     */
    public final void refreshTrainSelection(boolean update)
    {
        BoardState state = BoardState.instance;
        state.computeCaravan(building, amazakeOn, update);
        City city = state.getSelectedCity();
        TradeState trade = state.caravanTrade;
        HashMap items = BoardState.activeItemsById;
        Item2 tradeItem = (Item2) items.get(trade.itemId);
        Item2 coin = (Item2) items.get(100);
        for (int i = 0; i < 5; i++)
        {
            // Slot 0 is always clickable and filled; the others follow unlockedSlots and
            // slotCount. Example: unlockedSlots 3 and slotCount 2 make slots 0 to 2 clickable and
            // slots 0 and 1 filled.
            boolean clickable = i == 0 || i < trade.unlockedSlots;
            boolean filled = i == 0 || i < trade.slotCount;
            buyItems[i].setImageResource(filled ? tradeItem.sortOrder : 0);
            buyItems[i].setTag(clickable ? Integer.valueOf(i) : null);
            buyItems[i].setClickable(clickable);
            // Filled buy slots show the city's price with the coin icon of item 100; iconSize 100
            // shows the bar icon and 0 hides it.
            buyItems[i].setBarText(0, filled ? String.valueOf(city.price) : null);
            buyItems[i].setBarIcon(0, filled ? coin.sortOrder : 0);
            buyItems[i].bars[0].iconSize = filled ? 100 : 0;
        }
        for (int i = 0; i < 5; i++)
        {
            // Sell slots show whatever item id caravanTrade.slots holds, 0 meaning empty, priced
            // at that item's sellPrice.
            int itemId = ((int[]) trade.slots)[i];
            Item2 item = itemId == 0 ? null : (Item2) BoardState.activeItemsById.get(itemId);
            sellItems[i].setImageResource(item == null ? 0 : item.sortOrder);
            sellItems[i].setBarText(0, item != null ? String.valueOf(item.sellPrice) : null);
            sellItems[i].setBarIcon(0, item != null ? coin.sortOrder : 0);
            sellItems[i].bars[0].iconSize = item != null ? 100 : 0;
        }
        // The return icon is redrawn only when honey is possible for this city; otherwise it keeps
        // its previous image.
        if (hasMummyHoneyTech && !city.blocked && city.event == null)
        {
            mummyHoneyReturnIcon.setImageResource(tradeItem.sortOrder);
        }
        boolean canAfford = BoardState.instance.canAffordCaravan(amazakeOn, false);
        int iconSize = (int) (screen.density * 24.0f);
        String colon = UApp.colon(true);
        SpannableStringBuilder buy = new SpannableStringBuilder(act.getString(R.string.vip_buy) + colon);
        SpannableStringBuilder sell = new SpannableStringBuilder(act.getString(R.string.sell) + colon);
        SpannableStringBuilder saldo = new SpannableStringBuilder(act.getString(R.string.saldo) + colon);
        int coinIcon = coin.sortOrder;
        SpanTextUtils.appendDrawable(act, buy, coinIcon, iconSize, 0);
        // Cost is shown with a minus sign and income with a plus when positive; zero has no sign.
        // Example: cost 40 shows -40, income 25 shows +25.
        buy.append(" " + (trade.cost > 0 ? "-" : "") + String.valueOf(trade.cost));
        SpanTextUtils.appendDrawable(act, sell, coinIcon, iconSize, 0);
        sell.append(" " + (trade.income > 0 ? "+" : "") + String.valueOf(trade.income));
        SpanTextUtils.appendDrawable(act, saldo, coinIcon, iconSize, 0);
        saldo.append(" ");
        // A negative balance is drawn red only when the caravan cannot be afforded; otherwise it
        // is plain, with + for positive values.
        if (!canAfford && trade.balance < 0)
        {
            SpanTextUtils.appendColorResText(R.color.dark_red_text, act, saldo, String.valueOf(trade.balance));
        }
        else
        {
            saldo.append((trade.balance > 0 ? "+" : "") + String.valueOf(trade.balance));
        }
        buyText.setText(buy);
        sellText.setText(sell);
        totalText.setText(saldo);
        // Sending needs affordability and a city that trades.
        sendButton.setEnabled(canAfford && !city.noTrade);
    }

    /**
     * Draws the cooking progress circle and description. Levels from 1 up to below the maximum
     * show progress toward cookingLevels[level - 1]: the count of its item in stats.primaryWindow
     * times 100 over its required count, clamped to 0..99. Example: 10 of 40 gives 25. Level 0 and
     * the top level show 0, and the top level hides the description.
     */
    public final void updateCooking()
    {
        TextView desc = (TextView) contentView.findViewById(R.id.tvCookingDesc);
        ProgrBarCircle circle = (ProgrBarCircle) contentView.findViewById(R.id.progrCooking);
        BoardState state = BoardState.instance;
        int level = state.getCookingLevel();
        boolean maxed = level >= state.getMaxCookingLevel();
        GuildScreen.styleProgress(act, circle);
        circle.setLvl(level);
        circle.setColorBk(maxed ? -10462024 : -11513776);
        int progress;
        if (level >= 1 && level < state.getMaxCookingLevel())
        {
            ResourceAmount next = BoardState.cookingLevels[level - 1];
            progress = CommonUtils.clampInt(state.stats.primaryWindow.count(next.itemId) * 100 / next.getCount(), 0, 99);
        }
        else
        {
            progress = 0;
        }
        circle.setProgressInstant(progress, true, false);
        desc.setVisibility(maxed ? View.GONE : View.VISIBLE);
        if (!maxed)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            GuildScreen.appendCookingInfo(act, screen.density, builder, level);
            desc.setText(builder);
        }
    }

    /**
     * Draws the farming circle. Level 5 and above counts as maxed with progress 0. Otherwise
     * progress is the share of experience between this level's threshold and the next, clamped to
     * 0..99. Example: thresholds 100 and 300 with exp 250 give 150 * 100 / 200 = 75.
     */
    public final void updateFarming()
    {
        ProgrBarCircle circle = (ProgrBarCircle) contentView.findViewById(R.id.progrCooking);
        int exp = BoardState.instance.getFarmingExp();
        int level = BoardState.farmingLevel(exp);
        boolean maxed = level >= 5;
        GuildScreen.styleProgress(act, circle);
        circle.setLvl(level);
        circle.setColorBk(maxed ? -10462024 : -11513776);
        int progress;
        if (level >= 5)
        {
            progress = 0;
        }
        else
        {
            int from = BoardState.farmingThreshold(level);
            progress = CommonUtils.clampInt((exp - from) * 100 / (BoardState.farmingThreshold(level + 1) - from), 0, 99);
        }
        circle.setProgressInstant(progress, true, false);
    }

    /**
     * Writes "placed / needed" for one recipe resource, where placed is the deposited amount plus
     * the amount chosen on its slider. Example: 3 deposited, 2 chosen, 10 needed shows "5 / 10".
     * Green once the deposit alone meets the need, red when none is owned, otherwise the static
     * colour.
     */
    public final void updateResourceCount(TextView view, int index)
    {
        if (recipe == null)
        {
            return;
        }
        DepositState stored = building.deposit;
        int deposited;
        // The deposit may be missing or shorter than the recipe; such resources count as 0
        // deposited.
        if (stored != null && index < ((Integer[]) stored.values).length)
        {
            deposited = stored.get(index);
        }
        else
        {
            deposited = 0;
        }
        ResourceAmount res = recipe.resources[index];
        int owned = BoardState.instance.inventory.count(res.itemId);
        boolean complete = deposited >= res.getCount();
        String text = String.valueOf(deposited + chosenCrewCount[index]) + " / " + res.getCount();
        int color = act.getResources()
                .getColor(complete ? R.color.dark_green_text
                : owned == 0 ? R.color.dark_red_text : R.color.guild_static_text);
        // With the warehouse option and an unfinished resource, the colour goes into a span, the
        // owned stock is appended below and the line spacing is tightened by 5 dp; this path
        // returns before setTextColor.
        if (showWarehouse && !complete)
        {
            view.setLineSpacing(screen.density * -5.0f, 1.0f);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpanTextUtils.appendColoredText(builder, text, color);
            GuildScreen.appendStock(builder, owned, 0, true, true);
            view.setText(builder);
            return;
        }
        view.setText(text);
        view.setTextColor(color);
    }

    /**
     * Draws the honey toggle: on shows the plain icon, selected, with empty bar text; off shows
     * the plus icon and the count of item 289. The return holder is visible only while on and
     * INVISIBLE, keeping its space, while off; it is skipped when null, as in the airship panel,
     * which does not assign it.
     */
    public final void setMummyHoneyState(boolean on)
    {
        mummyHoneyButton.setImageResource(on ? R.drawable.itm_mummy_honey : R.drawable.itm_mummy_honey_plus);
        mummyHoneyButton.setSelected(on);
        mummyHoneyButton.setBarText(0, on ? "" : String.valueOf(BoardState.instance.inventory.count(289)));
        if (hasMummyHoneyTech && mummyHoneyReturnHolder != null)
        {
            mummyHoneyReturnHolder.setVisibility(!on ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Redraws the ship sails, the fixed-duration label, the expenses and the send button. A ship
     * type with non-zero fixedTime fills all three sails, disables the time buttons and shows that
     * fixed time; otherwise sails up to selectedTime are filled and that button is selected.
     */
    public final void refreshShipSails()
    {
        BoardState state = BoardState.instance;
        ShipType[] types = state.shipTypes;
        state.validateShip();
        ShipType type = types[state.selectedShip];
        boolean fixedTime = type.fixedTime != 0;
        int selectedTime;
        if (fixedTime)
        {
            selectedTime = timeIcons.length - 1;
        }
        else
        {
            state.validateShipTime();
            selectedTime = state.selectedTime;
        }
        for (int i = 0; i < timeIcons.length; i++)
        {
            timeIcons[i].setImageResource(i <= selectedTime ? R.drawable.itm_sail : R.drawable.itm_sail_collapse);
            timeIcons[i].setBackgroundResource(i <= selectedTime ? R.color.guild_ship_blue : 0);
            timeButtons[i].setSelected(i == selectedTime && !fixedTime);
            timeButtons[i].setEnabled(!fixedTime);
        }
        if (fixedTime)
        {
            setTimeText(odysseyTimeText, type.fixedTime);
            odysseyTimeText.setSelected(true);
        }
        odysseyTimeText.setVisibility(fixedTime ? View.VISIBLE : View.GONE);

        BoardState current = BoardState.instance;
        ResourceAmount[] costs = building.recipes[0].resources;
        int ship = current.selectedShip;
        int time = current.selectedTime;
        int duration;
        // Duration for the affordability check: a selected ship's fixedTime when non-zero,
        // otherwise 1, 2 or 4 for time index 0, 1 or anything else. The assignment inside the
        // condition only runs when ship is not -1.
        if (ship == -1 || (duration = current.shipTypes[ship].fixedTime) == 0)
        {
            if (time == 0)
            {
                duration = 1;
            }
            else if (time == 1)
            {
                duration = 2;
            }
            else
            {
                duration = 4;
            }
        }
        boolean canAfford = current.canAffordShip(costs, duration);
        int cost = building.recipes[0].resources[0].getCount();
        int ship2 = current.selectedShip;
        int time2 = current.selectedTime;
        // The expense multiplier follows the same rule. Example: first resource count 30 with time
        // index 1 shows 60; a ship with fixedTime 6 shows 180.
        int multiplier = 1;
        int fixed;
        if (ship2 != -1 && (fixed = current.shipTypes[ship2].fixedTime) != 0)
        {
            multiplier = fixed;
        }
        else if (time2 != 0)
        {
            multiplier = time2 == 1 ? 2 : 4;
        }
        expensesText.setText(String.valueOf(multiplier * cost));
        expensesText.setTextColor(act.getResources()
                .getColor(canAfford ? R.color.guild_static_text : R.color.dark_red_text));
        sendButton.setEnabled(canAfford);
    }

    /**
     * Draws one ship type row. A locked type gets the locked background, a dimmed icon, a lock
     * badge and no circle; a mastered type keeps the circle INVISIBLE. Others show the level from
     * ShipType.levelFor(exp) and getProgress(0), with the alternate background colour from level
     * 10.
     */
    public final void bindShipTypeView(View view, ShipType type, boolean changeText)
    {
        boolean mastered = type.mastered;
        boolean typeLocked = type.isLocked();
        view.setBackgroundResource(!typeLocked ? R.drawable.btn_ship_type : R.drawable.btn_ship_locked);
        ImageView icon = (ImageView) view.findViewById(R.id.ico);
        ProgrBarCircle circle = (ProgrBarCircle) view.findViewById(R.id.progr);
        if (changeText)
        {
            ((TextView) view.findViewById(R.id.text)).setText(act.getString(type.nameRes));
            icon.setImageResource(type.iconRes);
            GuildScreen.styleProgress(act, circle);
        }
        icon.setAlpha(!typeLocked ? 1.0f : 0.5647059f);
        circle.setVisibility(!typeLocked ? mastered ? View.INVISIBLE : View.VISIBLE : View.GONE);
        view.findViewById(R.id.imgUpgrade).setVisibility(typeLocked ? View.VISIBLE : View.GONE);
        if (!mastered && !typeLocked)
        {
            int level = ShipType.levelFor(type.exp);
            circle.setLvl(level);
            circle.setColorBk(level >= 10 ? -10462024 : -11513776);
            circle.setProgressInstant(type.getProgress(0), true, false);
        }
    }

    /**
     * Applies the selected ship type: marks the row whose tag equals selectedShip (tags are type
     * indexes taken through shipOrder, not row positions), shows the type description, refreshes
     * sails and cost, and for a mastered ship turns amazake off and disables its toggle.
     */
    public final void refreshShipType()
    {
        BoardState state = BoardState.instance;
        state.validateShip();
        int selected = state.selectedShip;
        for (int i = 0; i < cityViews.length; i++)
        {
            View view = cityViews[i];
            Object tag = view.getTag();
            view.setSelected(tag instanceof Integer && ((Integer) tag).intValue() == selected);
        }
        BoardState current = BoardState.instance;
        typeDescText.setText(current.shipTypes[selected].descRes);
        refreshShipSails();
        boolean mastered = current.shipTypes[selected].mastered;
        if (mastered)
        {
            amazakeOn = false;
            refreshAmazakeButton();
        }
        amazakeButton.setEnabled(!mastered);
        amazakeButton.setAlpha(!mastered ? 1.0f : 0.5f);
    }

    /**
     * Applies freight or passenger mode to the train panel; passenger mode (isModeOne) hides the
     * honey and sell sections and the goods grid and clears the train's honey choice.
     */
    public final void refreshTrainMode()
    {
        BoardState state = BoardState.instance;
        boolean passengers = state.isModeOne();
        GuildScreen.setTypeSelected(freightButton, !passengers, true, true);
        GuildScreen.setTypeSelected(passengerButton, passengers, true, true);
        contentView.findViewById(R.id.mummyHoneyAndTextSellHolder).setVisibility(passengers ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.sellSlotsHolder).setVisibility(passengers ? View.GONE : View.VISIBLE);
        inventoryGrid.setVisibility(!passengers ? View.VISIBLE : View.GONE);
        if (passengers)
        {
            state.trainTrade.mummyHoney = false;
            setMummyHoneyState(false);
        }
    }

    /**
     * Draws one train group row: on first bind the title; on every call a locked group dims the
     * dot, icon and marker, shows the lock badge at half alpha and hides the time.
     */
    public final void bindTrainCityView(View view, SpecialItem group, boolean changeText)
    {
        View imgBck = view.findViewById(R.id.imgDot);
        View icoItem = view.findViewById(R.id.ico);
        ImageView imgUpgrade = (ImageView) view.findViewById(R.id.imgUpgrade);
        View tvTime = view.findViewById(R.id.tvTime);
        View icoMP = view.findViewById(R.id.icoMP);
        if (changeText)
        {
            ((TextView) view.findViewById(R.id.text)).setText(act.getString(group.titleRes));
        }
        boolean groupLocked = group.isLocked();
        imgBck.setAlpha(!groupLocked ? 1.0f : 0.5647059f);
        icoItem.setAlpha(!groupLocked ? 1.0f : 0.5647059f);
        icoMP.setAlpha(!groupLocked ? 1.0f : 0.5647059f);
        if (groupLocked)
        {
            imgUpgrade.setAlpha(0.5f);
            imgUpgrade.setImageResource(R.drawable.ic_lock);
        }
        imgUpgrade.setVisibility(!groupLocked ? View.GONE : View.VISIBLE);
        tvTime.setVisibility(groupLocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Applies the selected train group: marks its row by position, compacts freight slots against
     * what the group accepts, points the goods grid at the group with its sellBonus, gates the
     * honey toggle on group.pending being 0, then recomputes the trade.
     */
    public final void refreshTrainSlots()
    {
        BoardState state = BoardState.instance;
        state.validateTrain();
        int selected = state.selectedGroup;
        SpecialItem group = state.groups[selected];
        for (int i = 0; i < cityViews.length; i++)
        {
            cityViews[i].setSelected(i == selected);
        }
        BoardState current = BoardState.instance;
        if (!current.isModeOne())
        {
            // Drop goods the selected station does not accept and move the rest to the front
            int last = current.getCarriageCount() - 1;
            // Same compaction as in refreshCaravanSlots, bounded by the carriage count; with no
            // carriages last is -1 and the slots are left as they are.
            if (last >= 0)
            {
                int free = -1;
                for (int i = 0; i <= last; i++)
                {
                    int[] slots = (int[]) BoardState.instance.trainTrade.slots;
                    if (!group.accepts(slots[i]))
                    {
                        slots[i] = 0;
                        if (free == -1)
                        {
                            free = i;
                        }
                    }
                    else if (free != -1)
                    {
                        slots[free] = slots[i];
                        slots[i] = 0;
                        free++;
                    }
                }
            }
        }
        GuildListAdapter adapter = inv;
        // The grid adapter receives the group's sellBonus as allowTouch.
        int bonus = group.sellBonus;
        adapter.source = group;
        adapter.allowTouch = bonus;
        adapter.notifyDataSetChanged();
        // A group with pending demand disables honey and clears the train's honey choice.
        boolean enabled = group.pending == 0;
        if (!enabled)
        {
            BoardState.instance.trainTrade.mummyHoney = false;
            setMummyHoneyState(false);
        }
        mummyHoneyButton.setEnabled(enabled);
        mummyHoneyButton.setAlpha(enabled ? 1.0f : 0.5f);
        refreshTrainTrade(true);
    }

    /**
     * Recomputes the train trade and redraws the four buy and sell slots, the expenses line, the
     * summary lines and the send button.
     */
    public final void refreshTrainTrade(boolean update)
    {
        BoardState state = BoardState.instance;
        state.computeTrain(building, update);
        SpecialItem group = state.getSelectedGroup();
        boolean passengers = state.isModeOne();
        TradeState trade = state.trainTrade;
        Item2 tradeItem;
        if (passengers)
        {
            tradeItem = null;
        }
        else
        {
            tradeItem = (Item2) BoardState.activeItemsById.get(trade.itemId);
        }
        Item2 coin = (Item2) BoardState.activeItemsById.get(1);
        int carriages = state.getCarriageCount();
        // In passenger mode two slots share one carriage (carriage = i / 2) and only the odd slot
        // of each pair carries the price label; in freight mode each slot is its own carriage.
        // Example: one passenger carriage unlocks slots 0 and 1, labelled on slot 1 only, and
        // leaves 2 and 3 locked.
        for (int i = 0; i < 4; i++)
        {
            int carriage = passengers ? i / 2 : i;
            boolean unlocked = carriage < carriages;
            // Buy slots are clickable only in freight mode and below unlockedSlots.
            boolean clickable = !passengers && i < trade.unlockedSlots;
            boolean filled = carriage < trade.slotCount;
            boolean labeled = filled && (!passengers || i % 2 != 0);
            buyItems[i].setTag(clickable ? Integer.valueOf(i) : null);
            buyItems[i].setClickable(clickable);
            buyItems[i].setImageResource(filled ? passengers ? R.drawable.itm_passengers : tradeItem.sortOrder : 0);
            buyItems[i].setBarText(0, labeled ? String.valueOf(passengers ? group.passengerPrice : group.buyPrice) : null);
            buyItems[i].setBarIcon(0, labeled ? coin.sortOrder : 0);
            buyItems[i].bars[0].iconSize = labeled ? 100 : 0;
            if (labeled)
            {
                ToolbarItem item = buyItems[i];
                // The label bar colour is one of two literal values depending on whether the
                // carriage is unlocked.
                int color = unlocked ? -1057625385 : -1064469146;
                item.bars[0].barColor = color;
            }
            buyHolders[i].setBackgroundResource(unlocked ? R.drawable.btn_ship : R.drawable.btn_caravan_locked);
            // Locked holders are clickable and tagged with their slot index; unlocked ones are
            // tagged 0 and not clickable.
            buyHolders[i].setTag(Integer.valueOf(unlocked ? 0 : i));
            buyHolders[i].setClickable(!unlocked);
            if (!passengers)
            {
                sellItems[i].setTag(Integer.valueOf(unlocked ? i : 0));
                sellItems[i].setClickable(unlocked);
                int itemId = ((int[]) trade.slots)[i];
                Item2 item = itemId == 0 ? null : (Item2) BoardState.activeItemsById.get(itemId);
                sellItems[i].setImageResource(item == null ? 0 : item.sortOrder);
                // Freight sell price is the item's trainSellPrice plus the group's sellBonus.
                // Example: 20 with bonus 5 shows 25.
                sellItems[i].setBarText(0, item != null ? String.valueOf(item.trainSellPrice + group.sellBonus) : null);
                sellItems[i].setBarIcon(0, item != null ? coin.sortOrder : 0);
                sellItems[i].bars[0].iconSize = item != null ? 100 : 0;
                sellHolders[i].setBackgroundResource(unlocked ? R.drawable.btn_ship : R.drawable.btn_caravan_locked);
                sellHolders[i].setTag(Integer.valueOf(unlocked ? 0 : i));
                sellHolders[i].setClickable(!unlocked);
            }
        }
        // Only in freight mode, where tradeItem is set.
        if (hasMummyHoneyTech && !passengers && group.pending == 0)
        {
            mummyHoneyReturnIcon.setImageResource(tradeItem.sortOrder);
        }
        boolean hasCarriages = carriages > 0;
        BoardState current = BoardState.instance;
        boolean canAfford = current.canAffordTrain(building, true, false, false);
        Inventory inventory = current.inventory;
        boolean canSell = current.canAffordTrain(building, false, true, false);
        int strokeColor = act.getResources().getColor(R.color.engineman_stroke_beige);
        TextView expensesLabel = (TextView) contentView.findViewById(R.id.tvExpensesStr);
        SpannableStringBuilder label = new SpannableStringBuilder();
        Context context = act;
        // Without carriages the label reads "required" followed by the passenger or freight
        // carriage name, and the count and its icon are hidden.
        String title = hasCarriages ? context.getString(R.string.expenses)
                : context.getString(R.string.required) + UApp.colon(true)
                + act.getString(current.isModeOne() ? R.string.passenger_carriage : R.string.freight_carriage);
        SpanTextUtils.appendDashedText(screen.density * 5.0f, strokeColor, label, title);
        expensesLabel.setText(label);
        contentView.findViewById(R.id.icoTrainExpense).setVisibility(hasCarriages ? View.VISIBLE : View.GONE);
        expensesText.setVisibility(hasCarriages ? View.VISIBLE : View.GONE);
        if (hasCarriages)
        {
            SpannableStringBuilder count = new SpannableStringBuilder();
            SpanTextUtils.appendDashedText(screen.density * 5.0f, strokeColor, count, String.valueOf(current.getTrainExpenses()));
            expensesText.setText(count);
            expensesText.setTextColor(act.getResources()
                    .getColor(canAfford ? R.color.guild_static_text : R.color.dark_red_text));
        }
        int iconSize = (int) (screen.density * 24.0f);
        String colon = UApp.colon(true);
        if (passengers)
        {
            buyText.setText(R.string.passengers);
        }
        else
        {
            SpannableStringBuilder buy = new SpannableStringBuilder(act.getString(R.string.vip_buy) + colon);
            SpanTextUtils.appendDrawable(act, buy, coin.sortOrder, iconSize, 0);
            buy.append(" " + (trade.cost > 0 ? "-" : "") + String.valueOf(trade.cost));
            // Groups with pending demand add a second figure: pending times slotCount of item 192,
            // shown negative. Example: pending 2 and slotCount 3 shows -6.
            if (group.pending > 0)
            {
                buy.append("  ");
                SpanTextUtils.appendDrawable(act, buy, R.drawable.itm_mp_on, iconSize, 0);
                buy.append(" ");
                int needed = group.pending * trade.slotCount;
                boolean lacking;
                // That figure is red only when the sell side fails and the inventory count of item
                // 192, plus market.getAmount(0) when a market exists, is below the need.
                if (!canSell)
                {
                    int owned = inventory.count(192);
                    Market market = current.market;
                    lacking = needed > (market != null ? owned + market.getAmount(0) : owned);
                }
                else
                {
                    lacking = false;
                }
                String text = String.valueOf(-needed);
                if (lacking)
                {
                    SpanTextUtils.appendColorResText(R.color.dark_red_text, act, buy, text);
                }
                else
                {
                    buy.append(text);
                }
            }
            buyText.setText(buy);
        }
        SpannableStringBuilder sell = new SpannableStringBuilder(act.getString(R.string.sell) + colon);
        SpannableStringBuilder saldo = new SpannableStringBuilder(act.getString(R.string.saldo) + colon);
        SpanTextUtils.appendDrawable(act, sell, coin.sortOrder, iconSize, 0);
        sell.append(" " + (trade.income > 0 ? "+" : "") + String.valueOf(trade.income));
        SpanTextUtils.appendDrawable(act, saldo, coin.sortOrder, iconSize, 0);
        saldo.append(" ");
        // The balance is red only when the sell side fails, the balance is negative and the coins
        // (item 1) do not cover it. Example: balance -50 with 30 coins is red; with 60 coins it is
        // plain. Both branches end with the same sell text, total text and send-button rule.
        if (!canSell && trade.balance < 0)
        {
            int coins = inventory.count(1);
            int balance = trade.balance;
            if (coins < -balance)
            {
                SpanTextUtils.appendColorResText(R.color.dark_red_text, act, saldo, String.valueOf(balance));
                sellText.setText(sell);
                totalText.setText(saldo);
                sendButton.setEnabled(hasCarriages && canSell && canAfford);
                return;
            }
        }
        saldo.append((trade.balance > 0 ? "+" : "") + String.valueOf(trade.balance));
        sellText.setText(sell);
        totalText.setText(saldo);
        // Sending needs at least one carriage and both affordability checks.
        sendButton.setEnabled(hasCarriages && canSell && canAfford);
    }

    /**
     * Cancels a pending refreshTask.
     */
    public final void onRelease()
    {
        act.getHandler().removeCallbacks(refreshTask);
    }

    /**
     * Delegates to refreshAll, which also re-arms the timer when something is still ticking.
     */
    public final void onUpdate()
    {
        refreshAll();
    }

    /**
     * Sets 7 dp vertical padding and a 5 dp top margin on the button row and a 7 dp top margin on
     * the craft holder, converted with screen.density. Each transport setup calls this before
     * inflating its panel.
     */
    public final void adjustCraftMargins()
    {
        int pad = (int) (screen.density * 7.0f);
        View holder = btnsHolder;
        holder.setPadding(holder.getPaddingLeft(), pad, btnsHolder.getPaddingRight(), pad);
        ((ViewGroup.MarginLayoutParams) btnsHolder.getLayoutParams()).topMargin = (int) (screen.density * 5.0f);
        btnsHolder.requestLayout();
        ((ViewGroup.MarginLayoutParams) craftHolder.getLayoutParams()).topMargin = (int) (screen.density * 7.0f);
        craftHolder.requestLayout();
    }

    /**
     * Swaps the build button for the last-touch button once the upgrade is ready. Needs an open
     * recipe and a non-producing screen, and runs only once per dialog because lastTouchShown
     * stays set; refreshAll calls it on every tick so the swap happens as soon as readiness is
     * reached.
     */
    public final void showLastTouch()
    {
        if (recipe != null && !lastTouchShown && !isProducing && building.isUpgradeReady())
        {
            lastTouchShown = true;
            contentView.findViewById(R.id.btnBuild).setVisibility(View.GONE);
            View view = contentView.findViewById(R.id.btnLastTouch);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new ClickAction(this, 0));
        }
    }

    /**
     * Returns a second building type for the enter section: 15 for a built type 14 when
     * buildings[15] is also built, 28 for a built type 27 with buildings[28] built, otherwise 0.
     * show treats any non-zero result as enough for hasEnter.
     */
    public final int getPairedBuildingType()
    {
        Building b = building;
        int type = b.typeId;
        if (type == 14 && b.stage > 0 && BoardState.instance.buildings[15].stage > 0)
        {
            return 15;
        }
        if (type == 27 && b.stage > 0 && BoardState.instance.buildings[28].stage > 0)
        {
            return 28;
        }
        return 0;
    }

    /**
     * Styles a toggle icon (honey, amazake, honey return) with a right-aligned bar label. Screens
     * at least 411 dp wide use text size 16 and offset 22 times density, narrower ones 14 and 20.
     * Example at density 2 on a wide screen: text 32, horizontal offset 44 px, vertical 4 px.
     */
    public final void styleCheckItem(ToolbarItem item)
    {
        boolean wide = UApp.instance.getScreenWidthDp() >= 411;
        item.setPadding((int) act.getResources().getDimension(R.dimen.std_btn_height2_img_padv));
        item.setOfsTop(0);
        item.setBarTypeface(UApp.instance.getTypeface(act), 0);
        item.setBarColor(0, -1340598248, true);
        item.setBarTextAlign(0, Paint.Align.RIGHT);
        item.setBarTextSize(0, (wide ? 16 : 14) * screen.density);
        float offset = wide ? 22 : 20;
        float scale = screen.density;
        item.setBarOffset(0, (int) (offset * scale), (int) (scale * 2.0f));
    }

    /**
     * One half of the button-enabling rule in updateButtonStates, also checked inside hasNoRecipe.
     */
    public final boolean canStartUpgrade()
    {
        // A null recipe means no upgrade screen is open yet.
        return recipe == null && building.canUpgrade();
    }

    /**
     * True when no upgrade screen is open, no upgrade can start, and the building is built, not
     * under construction and not ready to finish an upgrade. showUpgrade copies it into
     * isProducing.
     */
    public final boolean hasNoRecipe()
    {
        if (recipe == null && !canStartUpgrade())
        {
            Building b = building;
            if (b.stage != 0 && !b.isUnderConstruction() && !building.isUpgradeReady())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the train between freight and passenger. Ignored when the type is unchanged or the
     * building has progress. Otherwise stores the type, re-applies the mode, redraws the row icons
     * and trade, and notifies onChangeListener when one is set.
     */
    public final void setTrainType(int type)
    {
        BoardState state = BoardState.instance;
        if (state.trainType != type && !building.hasProgress())
        {
            state.setTrainType(type);
            refreshTrainMode();
            updateAirIcons();
            refreshTrainTrade(true);
            Runnable listener = onChangeListener;
            if (listener != null)
            {
                listener.run();
            }
        }
    }

    /**
     * Converts dp to px and applies it as the content holder's bottom padding.
     */
    public final void setBottomPadding(int dp)
    {
        int pad = (int) (dp * screen.density);
        contentView.findViewById(R.id.contentHolder).setPadding(0, 0, 0, pad);
    }

    /**
     * Writes a formatted duration from profitFor for the first recipe, green while the building is
     * boosted.
     */
    public final void setTimeText(TextView view, int duration)
    {
        Building b = building;
        view.setText(GuildScreen.formatMinutes(b.profitFor(b.recipes[0], duration)));
        view.setTextColor(act.getResources()
                .getColor(building.isBoosted() ? R.color.dark_green_text : R.color.guild_static_text));
    }

    /**
     * Title, level and description get a 5 dp top margin, or 0 when compact is requested and a
     * transport panel is shown.
     */
    public final void setTopMargins(boolean compact)
    {
        int margin = (int) ((hasTransport && compact ? 0 : 5) * screen.density);
        ((ViewGroup.MarginLayoutParams) nameText.getLayoutParams()).topMargin = margin;
        nameText.requestLayout();
        ((ViewGroup.MarginLayoutParams) levelText.getLayoutParams()).topMargin = margin;
        levelText.requestLayout();
        ((ViewGroup.MarginLayoutParams) descText.getLayoutParams()).topMargin = margin;
        descText.requestLayout();
    }

    /**
     * Builds the airship panel: resets the honey choice, inflates the layout with a scrolling
     * cloud drawable, creates one row per visible route, a single buy and sell slot, the airship
     * count slider and the honey toggle, then syncs everything with refreshAirshipSlots(true,
     * true).
     */
    public final void setupAirship(LayoutInflater inflater)
    {
        BoardState state = BoardState.instance;
        state.airshipHoney = false;
        adjustCraftMargins();
        View view = inflater.inflate(R.layout.guild_incl_airship, null);
        ((ImageView) view.findViewById(R.id.imgDecor))
                .setImageDrawable(new ScrollingDrawable(act, R.drawable.airship_clouds, false, 10.0f, 0.0f, 0));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
        craftHolder.addView(view, params);
        ViewGroup citiesHolder = (ViewGroup) view.findViewById(R.id.citiesHolder);
        sendButton = view.findViewById(R.id.btnSend);
        expensesText = (TextView) view.findViewById(R.id.tvExpensesCount);
        // Starts from one airship; refreshAirshipSlots later raises the count to the building's
        // capacity and lowers it until affordable.
        state.airshipCount = 1;
        state.validateAirshipCount();
        int visible = 0;
        for (int i = 0; i < BoardState.instance.routes.length; i++)
        {
            if (!BoardState.instance.routes[i].isHidden())
            {
                visible++;
            }
        }
        BoardState current = BoardState.instance;
        // cityViews is sized to the visible routes only, so rows are tagged with the route's array
        // index rather than relying on position.
        cityViews = new View[visible];
        buyHolders = new View[1];
        buyItems = new ToolbarItem[1];
        sellHolders = new View[1];
        sellItems = new ToolbarItem[1];
        ToolbarActionListener itemClick = new ToolbarActionListener(this, 20);
        ToolbarActionListener slotClick = new ToolbarActionListener(this, 22);
        inventoryGrid = (CorrectGridView) view.findViewById(R.id.gridInventory);
        // The goods grid is built on the inventory with 14 as its third argument and listener code
        // 20.
        GuildListAdapter adapter = inv = new GuildListAdapter(act, current.inventory, 14, itemClick);
        inventoryGrid.setAdapter(adapter);
        GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
        ToolbarActionListener routeClick = new ToolbarActionListener(this, 23);
        int index = 0;
        for (int i = 0; i < BoardState.instance.routes.length; i++)
        {
            AirshipRoute route = BoardState.instance.routes[i];
            if (!route.isHidden())
            {
                View row = inflater.inflate(R.layout.guild_itm_city_caravan, null);
                citiesHolder.addView(row, new ViewGroup.MarginLayoutParams(-1, -2));
                cityViews[index] = row;
                row.setTag(Integer.valueOf(i));
                row.setOnClickListener(routeClick);
                bindAirRouteView(row, route, true);
                index++;
            }
        }
        BoardState last = BoardState.instance;
        updateRouteTimes();
        buyHolders[0] = view.findViewById(R.id.hB0);
        buyItems[0] = (ToolbarItem) view.findViewById(R.id.icoB0);
        sellHolders[0] = view.findViewById(R.id.hS0);
        sellItems[0] = (ToolbarItem) view.findViewById(R.id.icoS0);
        View buyHolder = buyHolders[0];
        View sellHolder = sellHolders[0];
        GuildScreen.styleShortcut(act, buyItems[0], screen.density, false, false, -1, false, false, false);
        GuildScreen.styleShortcut(act, sellItems[0], screen.density, false, false, -1, false, false, false);
        int pad = (int) (screen.density * 5.0f);
        buyItems[0].setPadding(pad);
        sellItems[0].setPadding(pad);
        buyHolder.setBackgroundResource(R.drawable.btn_ship);
        sellHolder.setBackgroundResource(R.drawable.btn_ship);
        buyItems[0].setOnClickListener(slotClick);
        sellItems[0].setOnClickListener(slotClick);
        (sliderPanel = new SliderController(act, view)).bind(false, 1, 1, 1, false, new TimerTask(this, 0));
        mummyHoneyButton = (ToolbarItem) view.findViewById(R.id.chkMummyHoney);
        hasMummyHoneyTech = last.inventory.has(289);
        view.findViewById(R.id.mummyHoneyHolder).setVisibility(hasMummyHoneyTech ? View.VISIBLE : View.GONE);
        if (hasMummyHoneyTech)
        {
            styleCheckItem(mummyHoneyButton);
            setMummyHoneyState(last.airshipHoney);
            mummyHoneyButton.setOnClickListener(new ToolbarActionListener(this, 24));
        }
        refreshAirshipSlots(true, true);
        screen.playSound(R.raw.airship, false);
        sendButton.setOnClickListener(new ToolbarActionListener(this, 25));
    }

    /**
     * Switches the dialog to the upgrade layout: regular margins, hides the buttons, craft area,
     * ship sprite, cooking and charity holders, and shows the building sprite for the tech or the
     * next level.
     */
    public final void showUpgradeSprite(int techId, boolean nextLevel)
    {
        setTopMargins(false);
        btnsHolder.setVisibility(View.GONE);
        craftHolder.setVisibility(View.GONE);
        contentView.findViewById(R.id.spriteShip).setVisibility(View.GONE);
        contentView.findViewById(R.id.cookingHolder).setVisibility(View.GONE);
        contentView.findViewById(R.id.charityHolder).setVisibility(View.GONE);
        bindSprite(R.id.spriteBld, techId, nextLevel);
    }

    /**
     * Fills the info view: "Level N" for a built building, the description when non-empty, the
     * button row when any of the five button flags is set, the craft area for crafting or
     * transport, and 10 dp bottom padding when nothing follows, else 5 dp.
     */
    public final void showInfo()
    {
        boolean hasButtons = true;
        setTopMargins(true);
        if (building.stage > 0)
        {
            TextView view = levelText;
            StringBuilder builder = new StringBuilder();
            TextBuilders.appendResource(act, R.string.level, builder, " ");
            view.setText(builder.append(building.stage).toString());
        }
        levelText.setVisibility(building.stage > 0 ? View.VISIBLE : View.GONE);
        SpannableStringBuilder desc = building.getDescription(0, act, false, false);
        if (desc.length() > 0)
        {
            descText.setText(desc);
        }
        descText.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        if (!hasUpgrade && !hasTech && !hasExtensions && !hasEnter && !hasAuxAction)
        {
            hasButtons = false;
        }
        btnsHolder.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
        craftHolder.setVisibility(hasCraft || hasTransport ? View.VISIBLE : View.GONE);
        setBottomPadding(!hasButtons && !hasCraft && !hasTransport ? 10 : 5);
    }

    /**
     * Loads a sprite into the given view. The base sprite is a learned train-station tech's sprite
     * when techId maps to one, else the building's custom sprite, else its sprite for the current
     * stage, or the next one when nextLevel. Overlay and tech part frames are then added in back
     * and front layers.
     */
    public final void bindSprite(int viewId, int techId, boolean nextLevel)
    {
        USpriteView view = (USpriteView) contentView.findViewById(viewId);
        view.fitFrames = true;
        view.frameIndex = -1;
        SpriteSheet sprite = screen.mapView.getSprite();
        Building b = building;
        TechSprite techSprite = null;
        view.frontFrames = null;
        view.backFrames = null;
        int spriteId;
        if (techId != 0 && b.isTrainStation() && b.getTech(techId).learned)
        {
            // techSpriteIndex returns -1 for techs without a sprite, which falls back to the
            // building's own sprite.
            int index = BoardState.techSpriteIndex(techId);
            if (index != -1)
            {
                techSprite = BoardState.techSprites[index];
                spriteId = ((SpriteInfo) techSprite.base).spriteId;
            }
            else
            {
                spriteId = 0;
            }
        }
        else
        {
            spriteId = 0;
        }
        if (spriteId == 0)
        {
            if (b.useCustomSprite)
            {
                SpriteInfo custom = b.customSprite;
                if (custom != null)
                {
                    spriteId = custom.spriteId;
                }
                else
                {
                    spriteId = b.getSpriteId(b.stage + (nextLevel ? 1 : 0));
                }
            }
            else
            {
                spriteId = b.getSpriteId(b.stage + (nextLevel ? 1 : 0));
            }
        }
        view.setAsset(sprite, spriteId);
        boolean hasLayers;
        if (techSprite == null)
        {
            // Stage, plus one for the next level, is capped at the number of levels. At stage 0
            // without nextLevel levelIndex is -1 and no level offset is applied.
            int level = b.stage + (nextLevel ? 1 : 0);
            BuildingLevel[] levels = b.levels;
            if (level > levels.length)
            {
                level = levels.length;
            }
            int levelIndex = level - 1;
            SpriteInfo overlay = b.overlay;
            if (overlay != null)
            {
                SpriteInfo overlay2 = b.overlay2;
                // The second overlay replaces the first from level 2 on; the overlay position is
                // shifted back by the level sprite's offset, and flatOverlay forces a zero angle.
                if (overlay2 != null && level >= 2)
                {
                    overlay = overlay2;
                }
                float x = overlay.x;
                float y = overlay.y;
                if (levelIndex >= 0 && levelIndex < levels.length)
                {
                    BuildingLevel levelSprite = levels[levelIndex];
                    x -= levelSprite.offsetX;
                    y -= levelSprite.offsetY;
                }
                int overlayId = overlay.spriteId;
                float angle = b.flatOverlay ? 0.0f : overlay.angle;
                view.addFrame(true, new SpriteFrame(overlayId, x, y, 0.0f, angle));
                hasLayers = true;
            }
            else
            {
                hasLayers = false;
            }
            // Without a chosen tech sprite, the building's own techSprite parts are still layered
            // in below.
            techSprite = b.techSprite;
        }
        else
        {
            hasLayers = false;
        }
        float alpha = 1.0f;
        if (techSprite != null)
        {
            Util.Point point = new Util.Point();
            // Pass 0 adds backParts and pass 1 frontParts. A scale of 0 means 1. Each part is
            // placed relative to the base point and raised by half its frame height times scale.
            // Example: frame height 40, scale 0, part.y 10, base.y 4 gives y = 20 + 10 - 4 = 26.
            for (int pass = 0; pass < 2; pass++)
            {
                SpriteInfo[] parts = (SpriteInfo[]) (pass == 0 ? techSprite.backParts : techSprite.frontParts);
                if (parts != null)
                {
                    for (SpriteInfo part : parts)
                    {
                        sprite.getFrameSize(part.spriteId, point);
                        float scale = part.scale;
                        if (scale == 0.0f)
                        {
                            scale = 1.0f;
                        }
                        boolean front = pass == 1;
                        int partId = part.spriteId;
                        float partX = part.x;
                        SpritePoint base = (SpriteInfo) techSprite.base;
                        float x = partX - base.x;
                        float partY = part.y;
                        float y = point.y * 0.5f * scale + partY - base.y;
                        view.addFrame(front, new SpriteFrame(partId, x, y, scale, 0.0f));
                        hasLayers = true;
                    }
                }
            }
        }
        // With any layer added the sprite alpha is 255 and the view alpha the small literal value;
        // without layers the sprite alpha is 32 and the view alpha 1.
        view.setSpriteAlpha(hasLayers ? 255 : 32);
        view.setAlpha(hasLayers ? 0.1254902f : alpha);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the train panel: resets the train trade, inflates the layout with a mirrored
     * scrolling cab drawable, wires the freight and passenger tabs, creates one row per visible
     * group tagged with its group index, four buy and sell slots, the honey toggle and return
     * slot, and the engine-man skill circle. Its views use listener codes 11 to 19.
     */
    public final void setupTrain(LayoutInflater inflater)
    {
        BoardState.instance.trainTrade.reset();
        adjustCraftMargins();
        View view = inflater.inflate(R.layout.guild_incl_train, null);
        ImageView backDecor = (ImageView) view.findViewById(R.id.imgBackDecor);
        ScrollingDrawable drawable = new ScrollingDrawable(act, R.drawable.train_cab, false, 10.0f, 0.0f, 0);
        drawable.mirrored = true;
        backDecor.setImageDrawable(drawable);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
        craftHolder.addView(view, params);
        freightButton = (TextView) view.findViewById(R.id.btnTypeFreight);
        passengerButton = (TextView) view.findViewById(R.id.btnTypePassenger);
        GuildScreen.setTypeIcon(freightButton, act, R.drawable.itm_carr_fr);
        GuildScreen.setTypeIcon(passengerButton, act, R.drawable.itm_carr_ps);
        freightButton.setOnClickListener(new ToolbarActionListener(this, 11));
        passengerButton.setOnClickListener(new ToolbarActionListener(this, 12));
        ViewGroup citiesHolder = (ViewGroup) view.findViewById(R.id.citiesHolder);
        buyText = (TextView) view.findViewById(R.id.tvBuy);
        sellText = (TextView) view.findViewById(R.id.tvSell);
        totalText = (TextView) view.findViewById(R.id.tvTotal);
        sendButton = view.findViewById(R.id.btnSend);
        expensesText = (TextView) view.findViewById(R.id.tvExpensesCount);
        int visible = 0;
        for (int i = 0; i < BoardState.instance.groups.length; i++)
        {
            if (!BoardState.instance.groups[i].isHidden())
            {
                visible++;
            }
        }
        BoardState state = BoardState.instance;
        cityViews = new View[visible];
        buyHolders = new View[4];
        buyItems = new ToolbarItem[4];
        sellHolders = new View[4];
        sellItems = new ToolbarItem[4];
        ToolbarActionListener itemClick = new ToolbarActionListener(this, 13);
        inventoryGrid = (CorrectGridView) view.findViewById(R.id.gridInventory);
        GuildListAdapter adapter = inv = new GuildListAdapter(act, state.inventory, 13, itemClick);
        inventoryGrid.setAdapter(adapter);
        GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
        ToolbarActionListener cityClick = new ToolbarActionListener(this, 14);
        ToolbarActionListener sellSlotClick = new ToolbarActionListener(this, 15);
        ToolbarActionListener buySlotClick = new ToolbarActionListener(this, 16);
        ToolbarActionListener holderClick = new ToolbarActionListener(this, 17);
        int index = 0;
        for (int i = 0; i < BoardState.instance.groups.length; i++)
        {
            SpecialItem group = BoardState.instance.groups[i];
            if (!group.isHidden())
            {
                View row = inflater.inflate(R.layout.guild_itm_city_train, null);
                citiesHolder.addView(row, new ViewGroup.MarginLayoutParams(-1, -2));
                cityViews[index] = row;
                row.setTag(Integer.valueOf(i));
                row.setOnClickListener(cityClick);
                bindTrainCityView(row, group, true);
                index++;
            }
        }
        // Icons and times are filled once all rows exist; both read groups by row position.
        updateAirIcons();
        updateTrainTimes();
        buyHolders[0] = view.findViewById(R.id.hB0);
        buyHolders[1] = view.findViewById(R.id.hB1);
        buyHolders[2] = view.findViewById(R.id.hB2);
        buyHolders[3] = view.findViewById(R.id.hB3);
        buyItems[0] = (ToolbarItem) view.findViewById(R.id.icoB0);
        buyItems[1] = (ToolbarItem) view.findViewById(R.id.icoB1);
        buyItems[2] = (ToolbarItem) view.findViewById(R.id.icoB2);
        buyItems[3] = (ToolbarItem) view.findViewById(R.id.icoB3);
        sellHolders[0] = view.findViewById(R.id.hS0);
        sellHolders[1] = view.findViewById(R.id.hS1);
        sellHolders[2] = view.findViewById(R.id.hS2);
        sellHolders[3] = view.findViewById(R.id.hS3);
        sellItems[0] = (ToolbarItem) view.findViewById(R.id.icoS0);
        sellItems[1] = (ToolbarItem) view.findViewById(R.id.icoS1);
        sellItems[2] = (ToolbarItem) view.findViewById(R.id.icoS2);
        sellItems[3] = (ToolbarItem) view.findViewById(R.id.icoS3);
        int pad = (int) (screen.density * 5.0f);
        for (int i = 0; i < buyHolders.length; i++)
        {
            buyItems[i].setPadding(pad);
            sellItems[i].setPadding(pad);
            GuildScreen.styleSlot(act, buyItems[i], screen.density);
            GuildScreen.styleSlot(act, sellItems[i], screen.density);
            buyItems[i].setOnClickListener(buySlotClick);
            sellItems[i].setOnClickListener(sellSlotClick);
            buyHolders[i].setOnClickListener(holderClick);
            sellHolders[i].setOnClickListener(holderClick);
        }
        mummyHoneyButton = (ToolbarItem) view.findViewById(R.id.chkMummyHoney);
        mummyHoneyReturnIcon = (ToolbarItem) view.findViewById(R.id.slotMummyHoneyReturn);
        mummyHoneyReturnHolder = view.findViewById(R.id.mummyHoneyReturnHolder);
        BoardState current = BoardState.instance;
        hasMummyHoneyTech = current.inventory.has(289);
        view.findViewById(R.id.mummyHoneyHolder).setVisibility(hasMummyHoneyTech ? View.VISIBLE : View.GONE);
        // The return holder is INVISIBLE until honey is switched on, and GONE without the honey
        // item.
        mummyHoneyReturnHolder.setVisibility(hasMummyHoneyTech ? View.INVISIBLE : View.GONE);
        if (hasMummyHoneyTech)
        {
            styleCheckItem(mummyHoneyButton);
            styleCheckItem(mummyHoneyReturnIcon);
            mummyHoneyReturnIcon.setClickable(false);
            setMummyHoneyState(current.trainTrade.mummyHoney);
            mummyHoneyButton.setOnClickListener(new ToolbarActionListener(this, 18));
        }
        refreshTrainMode();
        refreshTrainSlots();
        screen.playSound(R.raw.train, false);
        sendButton.setOnClickListener(new ToolbarActionListener(this, 19));
        int strokeColor = act.getResources().getColor(R.color.engineman_stroke_beige);
        TextView engineman = (TextView) contentView.findViewById(R.id.tvEngineman);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String title = act.getString(R.string.engineman);
        SpanTextUtils.appendDashedText(screen.density * 5.0f, strokeColor, builder, title);
        engineman.setText(builder);
        ProgrBarCircle circle = (ProgrBarCircle) contentView.findViewById(R.id.progrTrainSkill);
        // Skill level comes from trainExp; 10 and above counts as maxed and uses the alternate
        // background colour.
        int skill = BoardState.trainSkillLevel(current.trainExp);
        boolean maxed = skill >= 10;
        GuildScreen.styleProgress(act, circle);
        circle.trackColor = strokeColor;
        circle.setColorInk(-2147055);
        circle.setColorBk(maxed ? -10462024 : -11513776);
        circle.setLvl(skill);
        circle.setProgressInstant(current.getTrainSkillProgress(0), true, false);
    }

    /**
     * Opens the dialog for a building. Returns without showing anything when viewOnly is set and
     * the building would open in its upgrade view (upgradable and either unbuilt, under
     * construction or ready to upgrade). Otherwise it registers this object as an activity
     * listener, builds the dialog and content view, derives the section flags, fills the info or
     * upgrade view, builds the matching transport, crafting or extra section, and shows the
     * dialog.
     */
    public final void show(BaseActivity act, GuildScreen screen, Building building, boolean viewOnly, Runnable onChangeListener,
            Object upgradeListener, Object buildingListener, Runnable onUpgradeCallback,
            Runnable onCloseCallback, Object deposit)
    {
        BoardState state = BoardState.instance;
        state.validate();
        this.act = act;
        this.screen = screen;
        this.building = building;
        buildingLevel = building.stage;
        this.onChangeListener = onChangeListener;
        this.upgradeListener = upgradeListener;
        this.buildingListener = buildingListener;
        this.onUpgradeCallback = onUpgradeCallback;
        this.onCloseCallback = onCloseCallback;
        this.deposit = deposit;
        boolean upgradable = building.isUpgradable();
        boolean upgradeView;
        if (upgradable)
        {
            Building current = this.building;
            upgradeView = current.stage == 0 || current.isUnderConstruction() || this.building.isUpgradeReady();
        }
        else
        {
            upgradeView = false;
        }
        if (viewOnly && upgradeView)
        {
            return;
        }
        this.act.listeners.add(this);
        CustomDialog.setupDialog(dialog = new Dialog(this.act), true, true);
        LayoutInflater inflater = (LayoutInflater) this.act.getSystemService("layout_inflater");
        UApp.applyFont(this.contentView = (LimitedLinearLayout) inflater.inflate(R.layout.guild_dlg_building,
                null), false);
        CustomDialog.limitHeight(this.act, this.contentView);
        btnsHolder = this.contentView.findViewById(R.id.btnsHolder);
        upgradeButton = (TextView) this.contentView.findViewById(R.id.btnUpgrade);
        techButton = (TextView) this.contentView.findViewById(R.id.btnTech);
        extensionsButton = (TextView) this.contentView.findViewById(R.id.btnExtensions);
        craftHolder = (ViewGroup) this.contentView.findViewById(R.id.craftHolder);
        (nextLevelHolder = this.contentView.findViewById(R.id.nextLvlHolder)).setVisibility(View.GONE);
        // Transport panels are only offered while the building has no progress; with progress it
        // falls through to the crafting section if it can craft.
        boolean shipyard = this.building.hasShipyard() && !this.building.hasProgress();
        boolean caravan = this.building.hasCaravan() && !this.building.hasProgress();
        boolean airship = this.building.hasAirship() && !this.building.hasProgress();
        boolean train = this.building.isTrainStation() && !this.building.hasProgress();
        hasTransport = shipyard || caravan || airship || train;
        // Crafting is shown only when no transport panel and no upgrade view apply; a second
        // crafting row needs a paired building that can craft too.
        hasCraft = !hasTransport && !upgradeView && this.building.hasCraft();
        Building paired;
        hasSubCraft = hasCraft && (paired = this.building.pairedBuilding) != null && paired.hasCraft();
        // Research counts as done when the researched tech id is non-zero and that tech is
        // learned.
        boolean researching = this.building.hasResearch();
        boolean researchDone;
        if (researching)
        {
            Building current = this.building;
            int techId = current.researchTechId;
            researchDone = techId != 0 && current.getTech(techId).learned;
        }
        else
        {
            researchDone = false;
        }
        // The level or tech button appears when the building is upgradable, research is not
        // finished and it can level up or has techs; hasUpgrade takes the level-up case and
        // hasTech the rest, so at most one is set. Extensions need classes and no unfinished
        // research.
        boolean showLevels = upgradable && !upgradeView && !viewOnly && !researchDone
                && (this.building.canLevelUp() || this.building.hasTechsOrClasses(false, true));
        boolean levelUp = showLevels && this.building.canLevelUp();
        hasUpgrade = levelUp;
        hasTech = showLevels && !levelUp;
        hasExtensions = upgradable && !upgradeView && !viewOnly && (!researching || researchDone)
                && this.building.hasTechsOrClasses(true, false);
        // The enter button needs a page class for the type or a non-zero paired building type.
        hasEnter = !upgradeView && !viewOnly
                && (GuildScreen.pageClassFor(this.building.typeId) != null || getPairedBuildingType() != 0);
        Building owner = this.building;
        int buildingType = owner.typeId;
        boolean office = buildingType == 1;
        // The auxiliary button is for type 1, or for a built type 6 while feature 16 is active.
        hasAuxAction = !upgradeView && !viewOnly
                && (office || buildingType == 6 && owner.stage > 0 && state.getFeature(16).isActive());
        this.contentView.findViewById(R.id.enterHolder).setVisibility(hasEnter ? View.VISIBLE : View.GONE);
        this.contentView.findViewById(R.id.auxActHolder).setVisibility(hasAuxAction ? View.VISIBLE : View.GONE);
        this.contentView.findViewById(R.id.upgradeHolder).setVisibility(hasUpgrade ? View.VISIBLE : View.GONE);
        this.contentView.findViewById(R.id.techHolder).setVisibility(hasTech ? View.VISIBLE : View.GONE);
        this.contentView.findViewById(R.id.extensionsHolder).setVisibility(hasExtensions ? View.VISIBLE : View.GONE);
        levelsInfoButton = (ImageView) this.contentView.findViewById(R.id.btnLevelsInfo);
        buffBarrel = (ProgrBarrel) this.contentView.findViewById(R.id.progrBuffBld);
        nameText = (TextView) this.contentView.findViewById(R.id.tvName);
        levelText = (TextView) this.contentView.findViewById(R.id.tvLvl);
        descText = (TextView) this.contentView.findViewById(R.id.tvDesc);
        String name = this.building.getName(this.act, true);
        nameText.setText(name);
        levelsInfoButton.setImageResource(R.drawable.ic_info_appbar);
        levelsInfoButton.setOnClickListener(new ToolbarActionListener(this, 26));
        if (upgradeView)
        {
            // The upgrade view opens straight onto the current research tech, or the level upgrade
            // when that id is 0.
            showUpgrade(this.building.researchTechId);
        }
        else
        {
            showInfo();
            if (hasEnter)
            {
                ImageView enterIcon = (ImageView) this.contentView.findViewById(R.id.imgEnter);
                TextView enterButton = (TextView) this.contentView.findViewById(R.id.btnEnter);
                int type = this.building.typeId;
                EnterAction found = null;
                // The first enter action for this type supplies icon and text; the button is
                // enabled when any action for this type has a minLevel at or below the stage.
                // Example: a single action with minLevel 2 at stage 1 leaves it disabled.
                for (EnterAction action : BoardState.enterActions)
                {
                    if (action.buildingType == type)
                    {
                        found = action;
                        break;
                    }
                }
                if (found != null)
                {
                    enterIcon.setImageResource(found.iconRes);
                    enterButton.setText(found.textRes);
                }
                Building target = this.building;
                enterCheck:
                {
                    for (EnterAction action : BoardState.enterActions)
                    {
                        if (target.typeId == action.buildingType && target.stage >= action.minLevel)
                        {
                            enterButton.setOnClickListener(new ToolbarActionListener(this, 10));
                            break enterCheck;
                        }
                    }
                    enterButton.setEnabled(false);
                }
            }
            if (hasAuxAction)
            {
                ImageView auxIcon = (ImageView) this.contentView.findViewById(R.id.imgAuxAct);
                TextView auxButton = (TextView) this.contentView.findViewById(R.id.btnAuxAct);
                // Type 1 uses enter action 4, enabled only when isEnterUnlocked(4); the other case
                // uses action 15 and is always clickable.
                if (office)
                {
                    EnterAction action = BoardState.enterActions[4];
                    if (action != null)
                    {
                        auxIcon.setImageResource(action.iconRes);
                        auxButton.setText(action.textRes);
                    }
                    if (BoardState.instance.isEnterUnlocked(4))
                    {
                        auxButton.setOnClickListener(new ToolbarActionListener(this, 21));
                    }
                    else
                    {
                        auxButton.setEnabled(false);
                    }
                }
                else
                {
                    EnterAction action = BoardState.enterActions[15];
                    if (action != null)
                    {
                        auxIcon.setImageResource(action.iconRes);
                        auxButton.setText(action.textRes);
                    }
                    auxButton.setOnClickListener(new ToolbarActionListener(this, 28));
                }
            }
            boolean upgrade = hasUpgrade;
            // Level and tech buttons share ClickAction code 1; only the one that is shown gets it.
            if (upgrade || hasTech)
            {
                (upgrade ? upgradeButton : techButton).setOnClickListener(new ClickAction(this, 1));
            }
            if (hasExtensions)
            {
                extensionsButton.setText(this.building.getExtensionsTitle(this.act));
                extensionsButton.setOnClickListener(new ClickAction(this, 2));
            }
            // Button states are evaluated only when one of these buttons exists.
            if (hasUpgrade || hasTech || hasExtensions)
            {
                updateButtonStates();
            }
            if (hasTransport)
            {
                // Every transport panel first shows the current building sprite.
                bindSprite(R.id.spriteShip, 0, false);
                if (shipyard)
                {
                    adjustCraftMargins();
                    View view = inflater.inflate(R.layout.guild_incl_ship, null);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
                    craftHolder.addView(view, params);
                    typeDescText = (TextView) view.findViewById(R.id.typeDesc);
                    odysseyTimeText = (TextView) view.findViewById(R.id.tvTimeOdyssey);
                    ViewGroup sailTypesHolder = (ViewGroup) view.findViewById(R.id.sailTypesHolder);
                    expensesText = (TextView) view.findViewById(R.id.tvExpensesCount);
                    sendButton = view.findViewById(R.id.btnSend);
                    int visible = 0;
                    // Visible ship types are counted first to size cityViews; rows are then built
                    // in shipOrder order and tagged with the type index.
                    for (int i = 0; i < BoardState.instance.shipTypes.length; i++)
                    {
                        if (!BoardState.instance.shipTypes[i].isHidden(this.building))
                        {
                            visible++;
                        }
                    }
                    cityViews = new View[visible];
                    timeButtons = new View[3];
                    timeIcons = new ImageView[3];
                    countTexts = new TextView[3];
                    ClickAction typeClick = new ClickAction(this, 4);
                    ClickAction timeClick = new ClickAction(this, 5);
                    int index = 0;
                    for (int i = 0; i < BoardState.instance.shipTypes.length; i++)
                    {
                        ShipType[] types = BoardState.instance.shipTypes;
                        int typeIndex = BoardState.shipOrder[i];
                        ShipType shipType = types[typeIndex];
                        if (!shipType.isHidden(this.building))
                        {
                            View row = inflater.inflate(R.layout.guild_itm_ship_sail_type, null);
                            sailTypesHolder.addView(row, new ViewGroup.MarginLayoutParams(-1, -2));
                            // Rows after the first get a 5 dp top margin.
                            if (index > 0)
                            {
                                ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).topMargin = (int) (this.screen.density
                                        * 5.0f);
                            }
                            cityViews[index] = row;
                            row.setTag(Integer.valueOf(typeIndex));
                            row.setOnClickListener(typeClick);
                            bindShipTypeView(row, shipType, true);
                            index++;
                        }
                    }
                    timeButtons[0] = view.findViewById(R.id.btnTime0);
                    timeButtons[1] = view.findViewById(R.id.btnTime1);
                    timeButtons[2] = view.findViewById(R.id.btnTime2);
                    timeIcons[0] = (ImageView) view.findViewById(R.id.icoTime0);
                    timeIcons[1] = (ImageView) view.findViewById(R.id.icoTime1);
                    timeIcons[2] = (ImageView) view.findViewById(R.id.icoTime2);
                    countTexts[0] = (TextView) view.findViewById(R.id.tvTime0);
                    countTexts[1] = (TextView) view.findViewById(R.id.tvTime1);
                    countTexts[2] = (TextView) view.findViewById(R.id.tvTime2);
                    // Time option i is unlocked while i is below the building stage. Example:
                    // stage 2 unlocks the first two durations and dims the third.
                    for (int i = 0; i < timeButtons.length; i++)
                    {
                        View button = timeButtons[i];
                        button.setBackgroundResource(i < this.building.stage ? R.drawable.btn_ship
                                : R.drawable.btn_ship_locked);
                        timeIcons[i].setAlpha(i < this.building.stage ? 1.0f : 0.5647059f);
                        button.setTag(Integer.valueOf(i));
                        button.setOnClickListener(timeClick);
                    }
                    amazakeButton = (ToolbarItem) view.findViewById(R.id.chkAmazake);
                    // The amazake toggle keeps its space (INVISIBLE) when item 273 is not owned.
                    boolean hasAmazake = BoardState.instance.inventory.has(273);
                    amazakeButton.setVisibility(hasAmazake ? View.VISIBLE : View.INVISIBLE);
                    if (hasAmazake)
                    {
                        styleCheckItem(amazakeButton);
                        refreshAmazakeButton();
                        amazakeButton.setOnClickListener(new ToolbarActionListener(this, 0));
                    }
                    // Labels are filled without the sails; refreshShipType then selects the type
                    // and draws sails and cost.
                    updateSailTimes(false);
                    refreshShipType();
                    this.screen.playSound(R.raw.ship, false);
                    sendButton.setOnClickListener(new ToolbarActionListener(this, 1));
                }
                else if (caravan)
                {
                    // refreshCities runs first, then every city's noTrade flag is cleared before
                    // the daily closures are rolled.
                    BoardState current = BoardState.instance;
                    current.refreshCities();
                    Building caravanBuilding = current.caravanBuilding;
                    City[] cities = current.cities;
                    int cityCount = cities.length;
                    for (int i = 0; i < cityCount; i++)
                    {
                        cities[i].noTrade = false;
                    }
                    // Daily seeded choice of cities that refuse to trade
                    if (!caravanBuilding.hasTech(5))
                    {
                        // Closures are skipped entirely with tech 5 on the caravan building. The
                        // seed mixes the board seed, the turn and the day, so the same seed, turn
                        // and day always close the same cities. Example: seed 7, turn 2, day 3
                        // gives 2 * 69069 + 7 = 138145, then 3 * 1331 + 138145 = 142138 before
                        // hashing.
                        int seed = current.seed;
                        int mixed = current.turn * 69069 + seed;
                        int daySeed = BoardState.getDay() * 1331 + mixed;
                        SeededRandom random = new SeededRandom(CommonUtils.hashSeed(daySeed));
                        // Three draws are discarded before the roll; changing that count changes
                        // which cities close.
                        random.next();
                        random.next();
                        random.next();
                        int roll = random.nextInt(100);
                        int closed;
                        // Tech 4 or a roll below 50 closes one city, otherwise two. Each closure
                        // picks a random city not already closed, so the loop needs at least that
                        // many cities to finish.
                        if (caravanBuilding.hasTech(4) || roll < 50)
                        {
                            closed = 1;
                        }
                        else
                        {
                            closed = 2;
                        }
                        while (closed > 0)
                        {
                            City city = cities[random.nextInt(cities.length)];
                            if (city.noTrade)
                            {
                                continue;
                            }
                            city.noTrade = true;
                            closed--;
                        }
                        // At least one unlocked city must stay open; random unlocked closed cities
                        // are reopened until that holds, which needs some unlocked city to exist.
                        int open = 0;
                        for (City city : cities)
                        {
                            if (city.unlocked && !city.noTrade)
                            {
                                open++;
                            }
                        }
                        while (open < 1)
                        {
                            City city = cities[random.nextInt(cities.length)];
                            if (city.unlocked && city.noTrade)
                            {
                                city.noTrade = false;
                                open++;
                            }
                        }
                    }
                    BoardState tradeState = BoardState.instance;
                    tradeState.caravanTrade.reset();
                    adjustCraftMargins();
                    View view = inflater.inflate(R.layout.guild_incl_caravan, null);
                    ((ImageView) view.findViewById(R.id.imgBarchan))
                            .setImageDrawable(new ScrollingDrawable(this.act, R.drawable.barchan, false, 10.0f, 0.0f,
                            0));
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
                    craftHolder.addView(view, params);
                    ViewGroup citiesHolder = (ViewGroup) view.findViewById(R.id.citiesHolder);
                    buyText = (TextView) view.findViewById(R.id.tvBuy);
                    sellText = (TextView) view.findViewById(R.id.tvSell);
                    totalText = (TextView) view.findViewById(R.id.tvTotal);
                    sendButton = view.findViewById(R.id.btnSend);
                    cityInfoText = (TextView) view.findViewById(R.id.tvCityInfo);
                    // Every city gets a row in array order, so row position equals city index
                    // here.
                    int count = tradeState.cities.length;
                    cityViews = new View[count];
                    buyHolders = new View[5];
                    buyItems = new ToolbarItem[5];
                    sellHolders = new View[5];
                    sellItems = new ToolbarItem[5];
                    ToolbarActionListener itemClick = new ToolbarActionListener(this, 2);
                    inventoryGrid = (CorrectGridView) view.findViewById(R.id.gridInventory);
                    GuildListAdapter adapter = inv = new GuildListAdapter(this.act, tradeState.inventory, 12, itemClick);
                    inventoryGrid.setAdapter(adapter);
                    GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
                    ToolbarActionListener cityClick = new ToolbarActionListener(this, 3);
                    // sellClick, buyClick and hullClick are kept in fields because setSlotUnlocked
                    // attaches them.
                    sellClick = new ToolbarActionListener(this, 4);
                    buyClick = new ToolbarActionListener(this, 5);
                    hullClick = new ToolbarActionListener(this, 6);
                    for (int i = 0; i < count; i++)
                    {
                        City city = BoardState.instance.cities[i];
                        View row = inflater.inflate(R.layout.guild_itm_city_caravan, null);
                        citiesHolder.addView(row, new ViewGroup.MarginLayoutParams(-1, -2));
                        cityViews[i] = row;
                        row.setTag(Integer.valueOf(i));
                        row.setOnClickListener(cityClick);
                        bindCityView(row, city, true, i);
                    }
                    updateAirTimes();
                    buyHolders[0] = view.findViewById(R.id.hB0);
                    buyHolders[1] = view.findViewById(R.id.hB1);
                    buyHolders[2] = view.findViewById(R.id.hB2);
                    buyHolders[3] = view.findViewById(R.id.hB3);
                    buyHolders[4] = view.findViewById(R.id.hB4);
                    buyItems[0] = (ToolbarItem) view.findViewById(R.id.icoB0);
                    buyItems[1] = (ToolbarItem) view.findViewById(R.id.icoB1);
                    buyItems[2] = (ToolbarItem) view.findViewById(R.id.icoB2);
                    buyItems[3] = (ToolbarItem) view.findViewById(R.id.icoB3);
                    buyItems[4] = (ToolbarItem) view.findViewById(R.id.icoB4);
                    sellHolders[0] = view.findViewById(R.id.hS0);
                    sellHolders[1] = view.findViewById(R.id.hS1);
                    sellHolders[2] = view.findViewById(R.id.hS2);
                    sellHolders[3] = view.findViewById(R.id.hS3);
                    sellHolders[4] = view.findViewById(R.id.hS4);
                    sellItems[0] = (ToolbarItem) view.findViewById(R.id.icoS0);
                    sellItems[1] = (ToolbarItem) view.findViewById(R.id.icoS1);
                    sellItems[2] = (ToolbarItem) view.findViewById(R.id.icoS2);
                    sellItems[3] = (ToolbarItem) view.findViewById(R.id.icoS3);
                    sellItems[4] = (ToolbarItem) view.findViewById(R.id.icoS4);
                    int pad = (int) (this.screen.density * 5.0f);
                    for (int i = 0; i < buyHolders.length; i++)
                    {
                        buyItems[i].setPadding(pad);
                        sellItems[i].setPadding(pad);
                        GuildScreen.styleSlot(this.act, buyItems[i], this.screen.density);
                        GuildScreen.styleSlot(this.act, sellItems[i], this.screen.density);
                        setSlotUnlocked(i, i < this.building.stage);
                    }
                    amazakeButton = (ToolbarItem) view.findViewById(R.id.chkAmazake);
                    BoardState amazakeState = BoardState.instance;
                    Building[] buildings = amazakeState.buildings;
                    Inventory inventory = amazakeState.inventory;
                    // Amazake needs tech 1 on buildings[31] and item 273 in the inventory;
                    // otherwise the holder and its spacer are removed.
                    boolean hasAmazake = buildings[31].hasTech(1) && inventory.has(273);
                    view.findViewById(R.id.amazakeHolder).setVisibility(hasAmazake ? View.VISIBLE : View.GONE);
                    view.findViewById(R.id.amazakeSymmetry).setVisibility(hasAmazake ? View.VISIBLE : View.GONE);
                    if (hasAmazake)
                    {
                        styleCheckItem(amazakeButton);
                        refreshAmazakeButton();
                        amazakeButton.setOnClickListener(new ToolbarActionListener(this, 7));
                    }
                    mummyHoneyButton = (ToolbarItem) view.findViewById(R.id.chkMummyHoney);
                    mummyHoneyReturnIcon = (ToolbarItem) view.findViewById(R.id.slotMummyHoneyReturn);
                    mummyHoneyReturnHolder = view.findViewById(R.id.mummyHoneyReturnHolder);
                    hasMummyHoneyTech = inventory.has(289);
                    view.findViewById(R.id.mummyHoneyHolder).setVisibility(hasMummyHoneyTech ? View.VISIBLE : View.GONE);
                    mummyHoneyReturnHolder.setVisibility(!hasMummyHoneyTech ? View.GONE : View.INVISIBLE);
                    if (hasMummyHoneyTech)
                    {
                        styleCheckItem(mummyHoneyButton);
                        styleCheckItem(mummyHoneyReturnIcon);
                        mummyHoneyReturnIcon.setClickable(false);
                        setMummyHoneyState(amazakeState.caravanTrade.mummyHoney);
                        mummyHoneyButton.setOnClickListener(new ToolbarActionListener(this, 8));
                    }
                    // First full draw of the caravan trade for the stored selected city.
                    refreshCaravanSlots();
                    this.screen.playSound(R.raw.caravan, false);
                    sendButton.setOnClickListener(new ToolbarActionListener(this, 9));
                }
                else if (airship)
                {
                    setupAirship(inflater);
                }
                else if (train)
                {
                    setupTrain(inflater);
                }
            }
            else if (hasCraft)
            {
                // One crafting row, or two with a paired crafting building; the second row gets
                // the category separator size as top margin.
                int rows = hasSubCraft ? 2 : 1;
                this.craftRows = new ViewGroup[rows];
                for (int i = 0; i < rows; i++)
                {
                    Building target = this.building;
                    if (i != 0)
                    {
                        target = target.pairedBuilding;
                    }
                    ViewGroup[] groups = this.craftRows;
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.guild_itm_craft, null);
                    groups[i] = row;
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                    craftHolder.addView(row, params);
                    if (i > 0)
                    {
                        ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).topMargin = (int) this.act.getResources()
                                .getDimension(R.dimen.guild_cat_sep_sz_office);
                    }
                    TextView title = (TextView) row.findViewById(R.id.title);
                    int titleRes = target.titleRes;
                    String text;
                    // Title: the building's title resource capitalized; otherwise its name when
                    // two rows need telling apart, or to_sow for type 24 and to_craft for others.
                    if (titleRes != 0)
                    {
                        text = BoardState.capitalize(this.act.getString(titleRes));
                    }
                    else
                    {
                        boolean sub = hasSubCraft;
                        Context context = this.act;
                        text = sub ? BoardState.capitalize(target.getName(context, true))
                                : context.getString(target.typeId == 24 ? R.string.to_sow : R.string.to_craft);
                    }
                    title.setText(text);
                }
                // With two rows the buff barrel field is pointed at the barrel inside the first
                // row, which refreshBuffBarrel then binds.
                if (hasSubCraft)
                {
                    buffBarrel = (ProgrBarrel) this.craftRows[0].findViewById(R.id.progrBuffItm);
                }
                // Starts the refresh cycle for the crafting rows.
                refreshAll();
            }
            // Extra holders are made visible before the type-specific content is filled.
            showExtraHolders();
            int iconSize = (int) (this.screen.density * 25.0f);
            int extraType = this.building.typeId;
            // Type 16 fills cooking, 24 farming, 2 the charity line with the donate button, 17
            // glory (only when above 0) and 22 valor; the last two share the tvGlory view.
            if (extraType == 16)
            {
                updateCooking();
            }
            else if (extraType == 24)
            {
                updateFarming();
            }
            else if (extraType == 2)
            {
                TextView charity = (TextView) this.contentView.findViewById(R.id.tvCharity);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpanTextUtils.appendDrawable(this.act, builder, R.drawable.itm_gold_ingot, iconSize, 0);
                builder.append(StringJoin.startFrom(builder, " ").append(this.act.getString(R.string.charity))
                        .append(UApp.colon(true)).append(BoardState.instance.charity).toString());
                charity.setText(builder);
                this.contentView.findViewById(R.id.btnDonate).setOnClickListener(new ClickAction(this, 3));
            }
            else if (extraType == 17)
            {
                if (BoardState.instance.glory > 0)
                {
                    TextView glory = (TextView) this.contentView.findViewById(R.id.tvGlory);
                    int largeSize = (int) (this.screen.density * 30.0f);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    GuildScreen.appendGlory(this.act, builder, iconSize, largeSize, true, true);
                    glory.setText(builder);
                    glory.setVisibility(View.VISIBLE);
                }
            }
            else if (extraType == 22)
            {
                TextView valor = (TextView) this.contentView.findViewById(R.id.tvGlory);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpanTextUtils.appendDrawable(this.act, builder, R.drawable.itm_valor, iconSize, 0);
                builder.append(StringJoin.startFrom(builder, " ").append(this.act.getString(R.string.valor))
                        .append(UApp.colon(true)).append(BoardState.instance.getValor()).toString());
                valor.setText(builder);
                valor.setVisibility(View.VISIBLE);
            }
        }
        // Final setup for every path that got this far: buff barrel, dialog-open hook, dismiss
        // listener with code 12, sound effects, then the content is set and shown.
        refreshBuffBarrel();
        UApp.instance.onDialogOpen(this.act);
        dialog.setOnDismissListener(new DismissListener(12, this));
        BaseActivity.enableSoundFxReqByPref(this.contentView);
        dialog.setContentView(this.contentView);
        dialog.show();
    }

    /**
     * Unhides the holder for type-specific content: types 16 and 24 share the cooking holder, with
     * type 24 retitled to farming and its description hidden; type 2 shows the charity holder.
     */
    public final void showExtraHolders()
    {
        int type = building.typeId;
        if (type != 16 && type != 24)
        {
            if (type == 2)
            {
                contentView.findViewById(R.id.charityHolder).setVisibility(View.VISIBLE);
                return;
            }
        }
        else
        {
            contentView.findViewById(R.id.cookingHolder).setVisibility(View.VISIBLE);
            if (building.typeId == 24)
            {
                ((TextView) contentView.findViewById(R.id.tvCookingTitle)).setText(R.string.farming);
                contentView.findViewById(R.id.tvCookingDesc).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the upgrade screen for a level (techId 0) or a tech. It replaces the info view with
     * the sprite and texts, checks requirements and, when they pass, builds one slider row per
     * recipe resource, the time bar, experience stages and build button, then runs refreshAll.
     */
    public final void showUpgrade(int techId)
    {
        // A non-null recipe means the upgrade screen is already built. It stays null when the
        // requirements fail below, so refreshAll skips the progress bar.
        if (recipe != null || !building.isUpgradable())
        {
            return;
        }
        // Computed while recipe is still null; hasNoRecipe depends on that.
        isProducing = hasNoRecipe();
        // upgradeMode makes the buff barrel expand; resetButtons clears it together with recipe.
        upgradeMode = true;
        selectedTech = techId;
        boolean isTech = techId != 0;
        Tech tech;
        if (isTech)
        {
            tech = building.getTech(techId);
        }
        else
        {
            tech = null;
        }
        // A learned tech's screen shows only the tech name as title; an unlearned one prefixes the
        // technology label.
        boolean learned = isTech && tech.learned;
        // The sprite shows the next level for a level upgrade and the tech sprite for a tech.
        showUpgradeSprite(selectedTech, !isTech);
        // Dropping the crafting rows stops refreshAll from binding product rows while this screen
        // is open.
        craftRows = null;
        SpannableStringBuilder desc;
        if (isTech)
        {
            String techName = tech.getName(act);
            String title = !learned ? act.getString(R.string.technology) + UApp.colon(false) + "\n" + techName : techName;
            levelText.setText(title);
            desc = new SpannableStringBuilder();
            building.appendTechInfo(selectedTech, act, desc, false);
        }
        else
        {
            // Level upgrades of a built building are titled "upgrade to" with the next level's
            // name; first builds get no level line.
            if (building.stage > 0)
            {
                String title = act.getString(R.string.upgrade_to)
                        .replace("%s", BoardState.levelName(act, building.stage + 1));
                levelText.setText(title);
            }
            desc = building.getDescription(0, act, true, true);
        }
        levelText.setVisibility(!isTech && building.stage <= 0 ? View.GONE : View.VISIBLE);
        StringBuilder missing = new StringBuilder();
        BoardState state = BoardState.instance;
        // On failure the missing requirements are appended and the method returns with recipe
        // still null, so no sliders or build button are set up.
        if (!state.checkRequirements(building, selectedTech, act, missing))
        {
            SpanTextUtils.appendBlock(desc, missing, true, 0.0f);
            descText.setText(desc);
            descText.setVisibility(View.VISIBLE);
            setBottomPadding(15);
            return;
        }
        showWarehouse = UApp.instance.getBool("GU_SHOW_BLD_WAREHOUSE", false);
        recipe = building.getTechRecipe(selectedTech);
        setBottomPadding(5);
        // A first build also lists the bonuses it brings, in green.
        if (building.stage == 0)
        {
            StringBuilder bonuses = new StringBuilder();
            state.appendBonuses(building, act, bonuses, true);
            if (bonuses.length() > 0)
            {
                SpanTextUtils.appendLineBreakWithSize(desc, 0.5f);
                SpanTextUtils.appendColorResText(R.color.dark_green_text, act, desc, bonuses.toString());
            }
        }
        if (!isProducing)
        {
            boolean firstBuild = building.stage == 0;
            if (firstBuild)
            {
                SpanTextUtils.appendBlock(desc, null, true, 0.0f);
                SpanTextUtils.appendRelSizeText(desc, act.getString(R.string.gather_and_build), 0.9f, true);
            }
            SpanTextUtils.appendBlock(desc, null, !firstBuild, 0.5f);
            Context context = act;
            SpanTextUtils.appendDrawable(context, desc, R.drawable.ic_info,
                    (int) (context.getResources().getDisplayMetrics().density * 22.0f), 0);
            desc.append(" ");
            // For an unlearned tech, remaining counts techs still to go: all techs minus unlearned
            // ones that are hidden, already held or not researchable. Example: 5 techs, 2 learned,
            // 1 hidden and 2 researchable gives 4, so the until-research-complete hint is used; 1
            // or fewer uses the partial-resources hint.
            int remaining = 0;
            if (isTech && !learned)
            {
                Building b = building;
                Tech[] techs = b.techs;
                if (techs != null)
                {
                    remaining = techs.length;
                    for (int i = 0; i < b.techs.length; i++)
                    {
                        Tech other = b.techs[i];
                        if (!other.learned && (other.isHidden() || b.hasTech(other.id) || !BoardState.instance.canResearch(b, other, null, null)))
                        {
                            remaining--;
                        }
                    }
                }
            }
            SpanTextUtils.appendRelSizeText(desc,
                    act.getString(isTech && !learned && remaining > 1 ? R.string.until_complete_research
                    : R.string.provide_resources_partially), 0.85f, false);
        }
        if (desc.length() > 0)
        {
            descText.setText(desc);
        }
        descText.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        nextLevelHolder.setVisibility(View.VISIBLE);
        progBar = (ProgrBarRRect) nextLevelHolder.findViewById(R.id.progrRR);
        timeRemainText = (TextView) nextLevelHolder.findViewById(R.id.tvTimeRemain);
        // The remaining-time label gets the width of the full-duration text plus 5 px, so its
        // width does not follow the shrinking text.
        Rect bounds = new Rect();
        String maxTime = GuildScreen.formatTime(recipe.duration * 1000);
        Paint paint = new Paint();
        paint.setTextSize(timeRemainText.getTextSize());
        paint.getTextBounds(maxTime, 0, maxTime.length(), bounds);
        timeRemainText.setMinWidth(bounds.width() + 5);
        // Experience stages appear when the recipe grants experience and the exp stage is below 4.
        // The mid label is blank from stage 3; the end label shows double. Example: exp 250 shows
        // +250 and +500; 1000 or more shrinks both labels to 12.
        boolean showStages = recipe.exp > 0;
        int stage = building.getExpStage();
        if (stage >= 4)
        {
            showStages = false;
        }
        nextLevelHolder.findViewById(R.id.expStagesSymmetry).setVisibility(showStages ? View.INVISIBLE : View.GONE);
        nextLevelHolder.findViewById(R.id.expStagesHolder).setVisibility(showStages ? View.VISIBLE : View.GONE);
        if (showStages)
        {
            TextView midStage = (TextView) nextLevelHolder.findViewById(R.id.expStageMid);
            TextView endStage = (TextView) nextLevelHolder.findViewById(R.id.expStageEnd);
            if (recipe.exp >= 1000)
            {
                midStage.setTextSize(1, 12.0f);
                endStage.setTextSize(1, 12.0f);
            }
            midStage.setText(stage < 3 ? "+" + recipe.exp : "");
            endStage.setText("+" + recipe.exp * 2);
            ProgrBarRRect bar = progBar;
            bar.stops = PROGRESS_STEPS;
            bar.stopIndex = 0;
            bar.invalidate();
        }
        TextView buildButton = (TextView) contentView.findViewById(R.id.btnBuild);
        // Informational screen while producing: margins collapse, the time bar and both build
        // buttons are hidden, the producing notice is shown, and the current product's icon is
        // added unless hidden.
        if (isProducing)
        {
            ((ViewGroup.MarginLayoutParams) nextLevelHolder.getLayoutParams()).topMargin = 0;
            nextLevelHolder.requestLayout();
            View bottomButtons = contentView.findViewById(R.id.bottomBtnsHolder);
            ((ViewGroup.MarginLayoutParams) bottomButtons.getLayoutParams()).topMargin = 0;
            bottomButtons.requestLayout();
            contentView.findViewById(R.id.timeBarHolder).setVisibility(View.GONE);
            buildButton.setVisibility(View.GONE);
            contentView.findViewById(R.id.btnLastTouch).setVisibility(View.GONE);
            contentView.findViewById(R.id.icoUpgradeInfoModeProducing).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.tvUpgradeInfoModeProducing).setVisibility(View.VISIBLE);
            Building b = building;
            if (!b.productHidden)
            {
                boolean producing = b.hasProgress();
                Building source = building;
                // If this building has no progress, the paired building's product is shown instead
                // when it has progress.
                if (!producing)
                {
                    Building paired = source.pairedBuilding;
                    if (paired != null && paired.hasProgress())
                    {
                        source = building.pairedBuilding;
                    }
                    else
                    {
                        source = null;
                    }
                }
                if (source != null)
                {
                    BuildingProduct production = source.current;
                    if (production != null)
                    {
                        Item2 item = (Item2) BoardState.activeItemsById.get(production.itemId);
                        ImageView productIcon = (ImageView) contentView.findViewById(R.id.icoUpgradeInfoModeProduct);
                        productIcon.setImageResource(item.sortOrder);
                        productIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else if (isTech && !learned)
        {
            // Unlearned techs use the learn label and a padded tech icon on the progress bar.
            buildButton.setText(R.string.learn);
            ImageView progressIcon = (ImageView) nextLevelHolder.findViewById(R.id.imgUpgradeProgr);
            progressIcon.setImageResource(R.drawable.itm_tech);
            int pad = (int) (screen.density * 4.0f);
            progressIcon.setPadding(pad, pad, pad, pad);
        }
        View fingerHint = contentView.findViewById(R.id.fingerHint);
        // An upgrade that is already ready replaces the build button here, before the rows are
        // built.
        showLastTouch();
        boolean anyAvailable;
        if (recipe.resources != null)
        {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService("layout_inflater");
            ViewGroup holder = (LinearLayout) contentView.findViewById(R.id.resourcesHolder);
            holder.removeAllViews();
            ResourceAmount[] resources = recipe.resources;
            // Per-resource arrays are recreated with the recipe length on every screen.
            chosenCrewCount = new int[resources.length];
            maxCounts = new int[resources.length];
            sliders = new SeekBar[resources.length];
            countViews = new TextView[resources.length];
            int count = resources.length;
            View[] rows = new View[count];
            anyAvailable = false;
            for (int i = 0; i < recipe.resources.length; i++)
            {
                ResourceAmount res = recipe.resources[i];
                View row = inflater.inflate(R.layout.guild_itm_building, null);
                ToolbarItem item = (ToolbarItem) row.findViewById(R.id.itm);
                TextView countView = (TextView) row.findViewById(R.id.tvCount);
                SeekBar slider = (SeekBar) row.findViewById(R.id.sliderCount);
                countViews[i] = countView;
                sliders[i] = slider;
                countView.setTypeface(UApp.instance.getTypeface(act));
                Item2 info = (Item2) BoardState.activeItemsById.get(res.itemId);
                if (info != null)
                {
                    int icon = info.sortOrder;
                    item.setImageResource(icon);
                    item.setTag(info);
                    item.setOnClickListener(craftClick);
                    slider.setThumb(act.getResources().getDrawable(icon));
                }
                // The label is written first, while chosenCrewCount is still all 0.
                updateResourceCount(countView, i);
                DepositState stored = building.deposit;
                int deposited;
                // Deposited is clamped to the need so the remaining amount cannot go negative.
                if (stored != null && i < ((Integer[]) stored.values).length)
                {
                    deposited = stored.get(i);
                    if (deposited > res.getCount())
                    {
                        deposited = res.getCount();
                    }
                }
                else
                {
                    deposited = 0;
                }
                int owned = BoardState.instance.inventory.count(res.itemId);
                // A slider is usable only with something still needed and owned. Example: need 10
                // with 10 deposited leaves 0 and disables it.
                int max = Math.min(res.getCount() - deposited, owned);
                maxCounts[i] = max;
                boolean available = max > 0;
                if (!available)
                {
                    max = 0;
                }
                slider.setMax(max);
                slider.setEnabled(available);
                slider.setProgress(0);
                if (available)
                {
                    anyAvailable = true;
                }
                boolean complete = deposited >= res.getCount();
                // Sliders are gone on producing screens, invisible for finished resources and
                // shown otherwise; only usable, unfinished rows get a SliderListener.
                slider.setVisibility(isProducing ? View.GONE : complete ? View.INVISIBLE : View.VISIBLE);
                if (available && !complete && !isProducing)
                {
                    slider.setOnSeekBarChangeListener(new SliderListener(this, i, countView));
                }
                rows[i] = row;
            }
            // Rows are added in recipe.order when one is given. The hint points at the first usable
            // row in that display order, not in recipe order.
            int firstAvailable = -1;
            for (int i = 0; i < count; i++)
            {
                int[] order = recipe.order;
                int index;
                if (order != null)
                {
                    index = order[i];
                }
                else
                {
                    index = i;
                }
                // Example: order [2, 0, 1] with only resource 0 usable adds rows 2, 0, 1 and sets
                // firstAvailable to 0.
                holder.addView(rows[index], new LinearLayout.LayoutParams(-1, -2));
                if (maxCounts[index] > 0 && firstAvailable == -1)
                {
                    firstAvailable = index;
                }
            }
            // The warehouse toggle reflects showWarehouse and uses TaggedClickListener code 26.
            View warehouse = contentView.findViewById(R.id.chkWarehouse);
            warehouse.setSelected(showWarehouse);
            warehouse.setOnClickListener(new TaggedClickListener(this, 26, warehouse));
            // The slider hint is shown while the BUILD_SLIDER_HINT_SHOWN preference is false and a
            // usable row exists, posted after 500 ms for that row.
            if (!UApp.instance.getBool("BUILD_SLIDER_HINT_SHOWN", false) && firstAvailable != -1)
            {
                fingerHint.setVisibility(View.INVISIBLE);
                contentView.postDelayed(new DelayedAction(this, firstAvailable, fingerHint, 6), 500L);
            }
        }
        else
        {
            anyAvailable = false;
        }
        // Build wiring is skipped when the last-touch button already replaced it or the screen is
        // informational; the button is enabled only when some slider is usable.
        if (!lastTouchShown && !isProducing)
        {
            screen.playSound(isTech && !learned ? R.raw.fireball_short : R.raw.saw, false);
            buildButton.setEnabled(anyAvailable);
            buildButton.setOnClickListener(new SliderClickListener(this, isTech, learned));
        }
        // Draws progress and starts the refresh timer for the new screen.
        refreshAll();
    }

    /**
     * Entry for the tech and extension buttons. Running research reopens its upgrade screen. For
     * classes, an unbuilt building or one below classLevelLimit gets the level upgrade instead;
     * for techs, a building that can level up does. Otherwise it builds and shows a classes or
     * techs dialog listing the candidates.
     */
    public final void openClassesOrTechs(boolean classes)
    {
        boolean researching = building.hasResearch();
        Building b = building;
        if (researching)
        {
            showUpgrade(b.researchTechId);
            return;
        }
        if (classes)
        {
            int level = b.stage;
            if (level == 0 || level < b.classLevelLimit)
            {
                showUpgrade(0);
                return;
            }
        }
        else if (b.canLevelUp())
        {
            showUpgrade(0);
            return;
        }
        Building current = building;
        boolean techs = !classes;
        // The list only opens when hasTechsOrClasses(classes, !classes) is true.
        if (current.hasTechsOrClasses(classes, techs))
        {
            ClassesDialog dlg = new ClassesDialog();
            dlg.itemClick = new ItemInfoListener(6, dlg);
            BaseActivity activity = act;
            GuildScreen screen = this.screen;
            Building target = building;
            ActionCallback callback = new ActionCallback(15, this);
            dlg.building = target;
            dlg.classes = classes;
            if (target.hasTechsOrClasses(classes, techs))
            {
                dlg.activity = activity;
                dlg.callback = callback;
                dlg.screen = screen;
                Dialog classesDialog = new Dialog((BaseActivity) dlg.activity);
                dlg.dialog = classesDialog;
                CustomDialog.setupDialog(classesDialog, true, true);
                LimitedLinearLayout layout = (LimitedLinearLayout) ((GuildScreen) dlg.screen).inflater
                        .inflate(R.layout.guild_dlg_classes, null);
                dlg.layout = layout;
                UApp.applyFont(layout, false);
                CustomDialog.limitHeight((BaseActivity) dlg.activity, (LimitedLinearLayout) dlg.layout);
                ((TextView) ((LimitedLinearLayout) dlg.layout).findViewById(R.id.tvName))
                        .setText(dlg.classes ? ((Building) dlg.building).getExtensionsTitle((BaseActivity) dlg.activity)
                        : ((BaseActivity) dlg.activity).getString(R.string.technologies));
                ViewGroup classesHolder = (ViewGroup) ((LimitedLinearLayout) dlg.layout)
                        .findViewById(R.id.classesHolder);
                int shown = -1;
                // A row is listed when the tech's learned flag equals classes, it is not hidden,
                // the building does not already hold it and its required tech is 0 or held. shown
                // counts rows so only rows after the first get the separator margin.
                for (int i = 0; i < ((Building) dlg.building).allTechs.length; i++)
                {
                    Tech tech = ((Building) dlg.building).allTechs[i];
                    boolean learned = tech.learned;
                    int techId = tech.id;
                    if (learned == dlg.classes && !tech.isHidden() && !((Building) dlg.building).hasTech(techId))
                    {
                        int required = tech.requiredTech;
                        if (required == 0 || ((Building) dlg.building).hasTech(required))
                        {
                            shown++;
                            View row = (ViewGroup) ((GuildScreen) dlg.screen).inflater
                                    .inflate(R.layout.guild_itm_class_tech, null);
                            classesHolder.addView(row, new ViewGroup.MarginLayoutParams(-1, -2));
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
                            layoutParams.leftMargin = layoutParams.rightMargin = (int) (((GuildScreen) dlg.screen).density * 10.0f);
                            if (shown > 0)
                            {
                                layoutParams.topMargin = (int) ((BaseActivity) dlg.activity).getResources()
                                        .getDimension(R.dimen.guild_cat_sep_sz);
                            }
                            SpannableStringBuilder text = new SpannableStringBuilder();
                            ((Building) dlg.building).appendTechInfo(techId, (BaseActivity) dlg.activity, text, true);
                            // A trailing newline from appendTechInfo is removed so the next line
                            // follows directly.
                            if (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
                            {
                                text.delete(text.length() - 1, text.length());
                            }
                            StringBuilder missing = new StringBuilder();
                            boolean canLearn = BoardState.instance.checkRequirements((Building) dlg.building, techId, (BaseActivity) dlg.activity, missing);
                            // When requirements pass, the recipe's resources are listed as icons
                            // in display order; any resource not in the inventory is dimmed and
                            // hides the learn button. When they fail, the missing text is shown
                            // instead.
                            if (canLearn)
                            {
                                text.append("\n" + ((BaseActivity) dlg.activity).getString(R.string.required)
                                        + UApp.colon(false));
                                ViewGroup reqHolder = (ViewGroup) row.findViewById(R.id.reqResHolder);
                                reqHolder.setVisibility(View.VISIBLE);
                                int size = (int) (((GuildScreen) dlg.screen).density * 28.0f);
                                BuildingRecipe recipe = ((Building) dlg.building).getTechRecipe(techId);
                                for (int j = 0; j < recipe.resources.length; j++)
                                {
                                    int[] order = recipe.order;
                                    ResourceAmount res = recipe.resources[order != null ? order[j] : j];
                                    Item2 item = (Item2) BoardState.activeItemsById.get(res.itemId);
                                    BaseActivity context = (BaseActivity) dlg.activity;
                                    int icon = item.sortOrder;
                                    ImageView iconView = new ImageView(context);
                                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    iconView.setImageResource(icon);
                                    iconView.setPadding(0, 0, 0, 0);
                                    reqHolder.addView(iconView, new ViewGroup.LayoutParams(size, size));
                                    if (!BoardState.instance.inventory.has(res.itemId))
                                    {
                                        iconView.setAlpha(0.5f);
                                        canLearn = false;
                                    }
                                    iconView.setTag(item);
                                    iconView.setOnClickListener((ItemInfoListener) dlg.itemClick);
                                }
                            }
                            else
                            {
                                text.append("\n");
                                text.append(missing);
                            }
                            ((TextView) row.findViewById(R.id.desc)).setText(text);
                            TextView learnButton = (TextView) row.findViewById(R.id.btnLearn);
                            learnButton.setVisibility(canLearn ? View.VISIBLE : View.GONE);
                            // Classes mode labels the button "build"; the listener carries the
                            // tech as its tag.
                            if (canLearn)
                            {
                                if (dlg.classes)
                                {
                                    learnButton.setText(R.string.build);
                                }
                                learnButton.setOnClickListener(new TaggedClickListener(dlg, 25, tech));
                            }
                        }
                    }
                }
                // The list dialog is shown with dismiss listener code 9.
                UApp.instance.onDialogOpen((BaseActivity) dlg.activity);
                ((Dialog) dlg.dialog).setOnDismissListener(new DismissListener(9, dlg));
                BaseActivity.enableSoundFxReqByPref((LimitedLinearLayout) dlg.layout);
                ((Dialog) dlg.dialog).setContentView((LimitedLinearLayout) dlg.layout);
                ((Dialog) dlg.dialog).show();
            }
        }
    }

    /**
     * Airship counterpart of updateAirTimes: each row's tag is a route index, and its time comes
     * from profitFor with that route's travelTime.
     */
    public final void updateRouteTimes()
    {
        for (int i = 0; i < cityViews.length; i++)
        {
            View view = cityViews[i];
            int routeIndex = (Integer) view.getTag();
            AirshipRoute route = BoardState.instance.routes[routeIndex];
            TextView time = (TextView) view.findViewById(R.id.tvTime);
            Building b = building;
            time.setText(GuildScreen.formatMinutes(b.profitFor(b.recipes[0], route.travelTime)));
            time.setTextColor(act.getResources()
                    .getColor(building.isBoosted() ? R.color.dark_green_text : R.color.guild_static_text));
        }
    }

    /** The goods-list filter toggle of the transport panels. */
    public View filterToggle;
    /** The levels info shows techs (true) or the building's levels; savedTech is the tech shown before it. */
    public boolean techMode;
    public int savedTech;
    public boolean infoShown;
    public boolean hintShown;
    /** The ship panel was open when the info was opened. */
    public boolean showShip;

    /** The toggle buttons (honey, amazake) show their state. */
    public final void applyToggleState()
    {
        // The honey toggle is redrawn from its own selected flag rather than from the trade state.
        if (mummyHoneyButton != null)
        {
            setMummyHoneyState(mummyHoneyButton.isSelected());
        }
        // Called without a null check, so amazakeButton must already be assigned.
        refreshAmazakeButton();
    }

    /** The goods list shows all goods, or only those the transport takes (on). */
    public final void updateFilter(boolean on)
    {
        // Both views are optional; the on/off value is kept only as the toggle's selected flag.
        if (filterToggle != null)
        {
            filterToggle.setSelected(on);
        }
        if (inv != null)
        {
            inv.notifyDataSetChanged();
        }
    }

    /** The train's freight (0) or passenger (1) tab. */
    public final void selectTab(int tab)
    {
        // setTrainType may ignore the change (same type or building in progress), but the tab
        // selection and slots are redrawn either way.
        setTrainType(tab);
        freightButton.setSelected(tab == 0);
        passengerButton.setSelected(tab == 1);
        refreshTrainSlots();
    }

    public final void refreshLayout()
    {
        contentView.requestLayout();
    }

    /** Shows the building's levels (or its techs with tech) in the info panel. */
    public final void showBuilding(int level, boolean tech)
    {
        // recipe is cleared first because showUpgrade returns early while one is set.
        showShip = hasTransport;
        recipe = null;
        showUpgrade(tech ? selectedTech : 0);
    }

    /** Shows a tech's upgrade screen. */
    public final void showTech(int techId)
    {
        // Clearing recipe lets showUpgrade rebuild the screen for the new tech.
        recipe = null;
        showUpgrade(techId);
    }

    /** Marks the tech slot chosen in the info panel. */
    public final void updateTechSlot(int techId)
    {
        // Stores the tech and re-evaluates the button states.
        selectedTech = techId;
        updateButtonStates();
    }

    public final void hidePanels()
    {
        nextLevelHolder.setVisibility(View.GONE);
        craftHolder.setVisibility(View.GONE);
    }

    public final void resetButtons()
    {
        // Leaves upgrade mode: recipe is cleared so canStartUpgrade and hasNoRecipe can become
        // true again, the info sections are shown and the buttons re-evaluated.
        upgradeMode = false;
        recipe = null;
        btnsHolder.setVisibility(View.VISIBLE);
        craftHolder.setVisibility(View.VISIBLE);
        updateButtonStates();
    }
}
