package unnamed;

import android.view.View;
import android.view.ViewParent;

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
               if (gameView.game != null) {
                  ToolbarItem item = (ToolbarItem)view;
                  gameView.selectItem(true, true, item.getUserInd(), item);
                  gameView.dragItem = item;
                  gameView.dragStarted = true;
                  ViewParent parent = item.getParent();
                  if (parent != null) {
                     parent.requestDisallowInterceptTouchEvent(true);
                  }
               }
               handled = true;
            }
            return handled;
         }
         case 2: {
            PageDungeon page = (PageDungeon)target;
            if (!page.isLocked() && page.popup == null) {
               Object tag = view.getTag();
               if (!(tag instanceof ItemTag)) {
                  return handled;
               }
               DungeonItem item = ((ItemTag)tag).item;
               page.showItemInfo(GameData.current.dungeonState(), item);
            }
            return true;
         }
         case 3: {
            HostActivity activity = (HostActivity)target;
            if (view instanceof ToolButton) {
               ToolButton button = (ToolButton)view;
               if (button.hintRes != 0) {
                  float density = activity.getResources().getDisplayMetrics().density;
                  int[] location = new int[2];
                  view.getLocationOnScreen(location);
                  int x = location[0] - (int)(50.0F * density);
                  int y = (int)(5.0F * density + activity.topOffset);
                  int shiftedY = HostActivity.isCompactLayout() ? y - (int)(density * 25.0F) : y;
                  // 51 is Gravity.TOP | Gravity.LEFT
                  UApp.showTooltip(activity, activity.getString(button.hintRes), false, 51, x, shiftedY);
               }
            }
            return true;
         }
         default: {
            ListPage page = (ListPage)target;
            DialogBuilder builder = new DialogBuilder(page.activity);
            builder.setMessage(UApp.formatText(page.context.getString(R.string.delete), false));
            builder.addButton(R.string.Cancel, null);
            builder.addButton(R.string.Ok, new DialogAction(1, this));
            builder.show(true);
            return true;
         }
      }
   }
}
