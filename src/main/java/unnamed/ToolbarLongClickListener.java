/*
 * Long-click handler whose fixed mode picks the action: switching the draw mode from a toolbar
 * item, toggling one of several toolbars, switching to erase and opening a color picker, or
 * showing an item tip. The return value tells Android whether the long click was consumed.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.util.Spanut;

public final class ToolbarLongClickListener implements View.OnLongClickListener {
    public final int mode;

    public final GA activity;

    public ToolbarLongClickListener(GA activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Modes 0 to 4 have their own actions; any other value takes the item-tip path.
        switch (this.mode) {
            case 0:
                if (view instanceof ToolbarItem) {
                    // The item's user index selects an entry from the array returned by
                    // modeValues(18), and the mode is then saved and the buttons redrawn. Views
                    // that are not toolbar items still consume the click.
                    this.activity.currentMode2 = MathUtil2.modeValues(18)[((ToolbarItem) view).getUserInd()];
                    this.activity.saveDrawMode(false, true, true, false);
                    this.activity.refreshModeButtons();
                    return true;
                }
                return true;
            case 1:
                // With at most one element the toggle is skipped, and returning false leaves the
                // click unconsumed.
                if (this.activity.bottomToolbar.getElementsCount() > 1) {
                    this.activity.setToolbarVisible(view, !this.activity.blockToolbarExpanded);
                    return true;
                }
                return false;
            case 2:
                this.activity.setToolbarsVisible(view, !this.activity.busy);
                return true;
            case 3:
                this.activity.setSecondaryToolbarVisible(view, !this.activity.drawToolbarExpanded);
                return true;
            case 4:
                this.activity.callClickSetModeErase(this.activity.checkItem6);
                this.activity.showColorPicker(null, true);
                return true;
            default:
                if (view instanceof ToolbarItem) {
                    GA ga = this.activity;
                    int userInd = ((ToolbarItem) view).getUserInd();
                    Item2 item = (Item2) BoardState.activeItemsById.get(userInd);
                    SpannableStringBuilder text = null;
                    // Only item ids 182, 150 and 212 get extra tip text, and only while a snapshot
                    // or a trade is available; otherwise text stays null.
                    if (CommonUtils.equalsAny(item.itemId, 182, 150, 212)) {
                        BoardState state = BoardState.instance;
                        if (state.hasActiveSnapshot(true) || state.hasAvailableTrade()) {
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                            // The icon is scaled by display density: 30 at density 2.0 gives 60
                            // pixels.
                            SpanTextUtils.appendDrawable(ga, spannableStringBuilder, R.drawable.itm_mp_on, (int) (ga.density * 30.0f), 0);
                            spannableStringBuilder.append(" ");
                            // Marks where the status text starts, so the typeface span covers only
                            // that text and not the icon or the space.
                            int length = spannableStringBuilder.length();
                            if (!GA.isPuzzleNearlyFull()) {
                                SpanTextUtils.appendColorResText(R.color.dark_red_text, ga, spannableStringBuilder, GA.getStatusText());
                            } else {
                                spannableStringBuilder.append(GA.getStatusText());
                            }
                            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted later at
                            // either edge does not inherit the typeface.
                            spannableStringBuilder.setSpan(new Spanut.TypefaceSpanComp(UApp.instance.getTypeface(ga)), length, spannableStringBuilder.length(), 33);
                            text = spannableStringBuilder;
                        }
                    }
                    // The tip is shown for every item view, with the extra text when it was built
                    // and with a flag set only for item id 99.
                    GuildScreen.showItemTipFull(false, ga, null, view, ga.rootView, false, item, false, false, text, item.itemId == 99, null, null, null, 0, false, 2, null, 0);
                    return true;
                }
                return false;
        }
    }
}
