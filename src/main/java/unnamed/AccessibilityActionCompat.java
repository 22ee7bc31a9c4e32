/*
 * Wraps Android accessibility actions by pairing an integer action id with a platform
 * AccessibilityAction object. The static initializer builds one instance per standard action. The
 * first ids are single-bit values from 1 up to 2097152. Later ones take their ids from
 * android.R.id resources and, where the running SDK is new enough, the matching platform constant.
 * Four scroll actions are kept in static fields for callers. Equality and hashing rest on the
 * platform object alone, and toString prefers a symbolic name looked up by id.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat
{
    /**
     * Never null once constructed: the constructor either keeps the object it is given or builds
     * one from the action id.
     */
    public final Object platformAction;
    public final int actionId;
    
    /**
     * The only instances from the initializer that are reachable afterwards: scroll forward and
     * backward by bit id, and scroll up and down by resource id.
     */
    public static final AccessibilityActionCompat scrollForwardAction;
    public static final AccessibilityActionCompat scrollBackwardAction;
    public static final AccessibilityActionCompat scrollUpAction;
    public static final AccessibilityActionCompat scrollDownAction;
    
    static {
        // Each id in this run doubles the previous one, so every action id is a distinct single
        // bit.
        new AccessibilityActionCompat(null, 1, null);
        new AccessibilityActionCompat(null, 2, null);
        new AccessibilityActionCompat(null, 4, null);
        new AccessibilityActionCompat(null, 8, null);
        new AccessibilityActionCompat(null, 16, null);
        new AccessibilityActionCompat(null, 32, null);
        new AccessibilityActionCompat(null, 64, null);
        new AccessibilityActionCompat(null, 128, null);
        // Cursor-movement, selection and text actions pass an argument class as the third
        // parameter; the rest pass null.
        new AccessibilityActionCompat(null, 256, GranularityMoveArguments.class);
        new AccessibilityActionCompat(null, 512, GranularityMoveArguments.class);
        new AccessibilityActionCompat(null, 1024, HtmlMoveArguments.class);
        new AccessibilityActionCompat(null, 2048, HtmlMoveArguments.class);
        // Ids 4096 and 8192 are the scroll forward and backward actions kept in static fields.
        scrollForwardAction = new AccessibilityActionCompat(null, 4096, null);
        scrollBackwardAction = new AccessibilityActionCompat(null, 8192, null);
        new AccessibilityActionCompat(null, 16384, null);
        new AccessibilityActionCompat(null, 32768, null);
        new AccessibilityActionCompat(null, 65536, null);
        new AccessibilityActionCompat(null, 131072, SelectionArguments.class);
        new AccessibilityActionCompat(null, 262144, null);
        new AccessibilityActionCompat(null, 524288, null);
        new AccessibilityActionCompat(null, 1048576, null);
        new AccessibilityActionCompat(null, 2097152, TextArguments.class);
        // From here on, ids are android.R.id resource values and the platform object is an
        // AccessibilityAction constant where one is used.
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, ScrollPositionArguments.class);
        scrollUpAction = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null);
        scrollDownAction = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null);
        // The SDK level is read once. Below the level in each check, null is passed and the
        // constructor builds an action from the resource id instead; for example, on SDK 28
        // page-up becomes new AccessibilityAction(android.R.id.accessibilityActionPageUp, null).
        final int sdk = Build.VERSION.SDK_INT;
        new AccessibilityActionCompat((sdk >= 29) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null);
        new AccessibilityActionCompat((sdk >= 29) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null);
        new AccessibilityActionCompat((sdk >= 29) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null);
        new AccessibilityActionCompat((sdk >= 29) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, ProgressArguments.class);
        new AccessibilityActionCompat((sdk >= 26) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW : null, android.R.id.accessibilityActionMoveWindow, WindowMoveArguments.class);
        new AccessibilityActionCompat((sdk >= 28) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null);
        new AccessibilityActionCompat((sdk >= 28) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null);
        new AccessibilityActionCompat((sdk >= 30) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null);
        new AccessibilityActionCompat((sdk >= 30) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null);
        new AccessibilityActionCompat((sdk >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null);
        new AccessibilityActionCompat((sdk >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null);
        new AccessibilityActionCompat((sdk >= 32) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null);
        new AccessibilityActionCompat((sdk >= 33) ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null);
        // The ternary evaluates the API 34 helper only when the SDK is 34 or higher.
        new AccessibilityActionCompat((sdk >= 34) ? AccessibilityActionsApi34.scrollInDirection() : null, android.R.id.accessibilityActionScrollInDirection, null);
    }
    
    /**
     * Only the first two arguments affect the new instance; the class argument is not stored.
     */
    public AccessibilityActionCompat(final Object object, final int actionId, final Class clazz) {
        this.actionId = actionId;
        if (object == null) {
            // A null object means no platform constant was supplied, so an action with this id and
            // no label is built in its place.
            this.platformAction = new AccessibilityNodeInfo.AccessibilityAction(actionId, null);
        }
        else {
            this.platformAction = object;
        }
    }
    
    /**
     * Two wrappers are equal when their platform objects are equal; actionId is not compared.
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof AccessibilityActionCompat)) {
            return false;
        }
        // The other instance's platform object is compared through this instance's equals, with
        // the null case handled first.
        final Object platformAction = ((AccessibilityActionCompat)o).platformAction;
        final Object platformAction2 = this.platformAction;
        if (platformAction2 == null) {
            if (platformAction != null) {
                return false;
            }
        }
        else if (!platformAction2.equals(platformAction)) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the platform object, the same field equals compares, so equal wrappers get equal
     * hashes.
     */
    @Override
    public final int hashCode() {
        final Object platformAction = this.platformAction;
        int hashCode;
        if (platformAction != null) {
            hashCode = platformAction.hashCode();
        }
        else {
            hashCode = 0;
        }
        return hashCode;
    }
    
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        // The id is looked up first; a known id gives a result such as "AccessibilityActionCompat:
        // " followed by the action's symbolic name.
        String s = ActionNames.symbolicName(this.actionId);
        // For ids without a symbolic name, the platform action's label is used if it has one;
        // otherwise "ACTION_UNKNOWN" stays.
        if (s.equals("ACTION_UNKNOWN")) {
            final Object platformAction = this.platformAction;
            // This cast requires platformAction to be an AccessibilityAction.
            if (((AccessibilityNodeInfo.AccessibilityAction)platformAction).getLabel() != null) {
                s = ((AccessibilityNodeInfo.AccessibilityAction)platformAction).getLabel().toString();
            }
        }
        sb.append(s);
        return sb.toString();
    }
}
