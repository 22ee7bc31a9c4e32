/*
 * A long-press listener whose target type and branch are chosen by kind. Kind 0 only consumes the
 * press. Kind 1 starts dragging a toolbar item on a DungameView, and kind 2 shows an item tip on a
 * PageDungeon. Kind 3 shows a toolbar button's hint as a tooltip, and any other kind asks for
 * confirmation in a dialog.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageDungeon;

public final class LongClickHandler implements View.OnLongClickListener {
   public final int kind;
   public final Object target;

   public LongClickHandler(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean onLongClick(View view) {
      int kind = this.kind;
      boolean handled = false;
      Object target = this.target;
      switch(kind) {
         case 0:
            return true;
         case 1: {
            DungameView gameView = (DungameView)target;
            if (view instanceof ToolbarItem) {
               // Selects the pressed item, records it as the drag item and marks the drag as
               // started. Stopping the parent from intercepting touches keeps the following move
               // events with this view during the drag.
               if (gameView.controller != null) {
                  ToolbarItem item = (ToolbarItem)view;
                  gameView.selectItem(true, true, item.getUserInd(), item);
                  gameView.dragItem = item;
                  gameView.dragStarted = true;
                  ViewParent parent = item.getParent();
                  if (parent != null) {
                     parent.requestDisallowInterceptTouchEvent(true);
                  }
               }
               // A press on any ToolbarItem is consumed even without a controller; other views
               // return false.
               handled = true;
            }
            return handled;
         }
         case 2: {
            PageDungeon page = (PageDungeon)target;
            // an item of the page's inventory grid (its tag is the ItemEntry): its tip, unless a popup is open
            if (!page.isBusy() && (page.activity.popupRef == null || page.activity.popupRef.get() == null)) {
               Object tag = view.getTag();
               if (!(tag instanceof ItemEntry)) {
                  // A view whose tag is not an ItemEntry leaves the press unconsumed.
                  return handled;
               }
               Item2 item = ((ItemEntry)tag).item;
               GuildScreen.showItemTip(page.activity, page.screen, view, page.root, true, item, false, false, false, 2);
            }
            // A busy page or an open popup still consumes the press but shows nothing.
            return true;
         }
         case 3: {
            // the game screen's toolbar buttons: a long press shows the button's hint
            GA activity = (GA)target;
            if (view instanceof ToolbarItem) {
               ToolbarItem button = (ToolbarItem)view;
               // A hintRes of 0 means no tooltip is shown, though the press is still consumed.
               if (button.hintRes != 0) {
                  float density = activity.getResources().getDisplayMetrics().density;
                  int[] location = new int[2];
                  view.getLocationOnScreen(location);
                  // Example at density 2, with the button at x 300 and topMargin 40: x is 200, and
                  // y is 50, or 0 in the compact layout.
                  int x = location[0] - (int)(50.0F * density);
                  int y = (int)(5.0F * density + activity.topMargin);
                  int shiftedY = activity.compactLayout ? y - (int)(density * 25.0F) : y;
                  // 51 is Gravity.TOP | Gravity.LEFT
                  UApp.showTooltip(activity, activity.getString(button.hintRes), false, 51, x, shiftedY);
               }
            }
            return true;
         }
         default: {
            // the avatar of the account dialog (EmailSyncDialog): removing it is confirmed first
            EmailSyncDialog page = (EmailSyncDialog)target;
            CustomDialog builder = new CustomDialog(page.activity);
            builder.setMessage(UApp.formatText(page.context2.getString(R.string.delete), false));
            builder.addButton(R.string.Cancel, null);
            // Cancel gets no action; OK gets a DialogAction of kind 1 that holds this handler.
            builder.addButton(R.string.Ok, new DialogAction(1, this));
            builder.show(true);
            return true;
         }
      }
   }
}
