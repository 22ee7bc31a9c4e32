/*
 * Click handler for views in an author dialog whose tag holds a login string; kind chooses what a
 * tap does.
 */
package unnamed;

import android.view.View;

public final class DialogItemClickListener implements View.OnClickListener {
   public final int kind;
   public final AuthorAdapter adapter;

   public DialogItemClickListener(AuthorAdapter adapter, int kind) {
      this.kind = kind;
      this.adapter = adapter;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         Object w = view.getTag();
         // The instanceof check already rejects null, and views whose tag is not a String are
         // ignored.
         if (w != null && w instanceof String) {
            String login = (String)w;
            AuthorAdapter owner = this.adapter;
            owner.dialog.dismiss();
            owner.listener.notifyUser(login);
         }

         return;
      default:
         Object w1 = view.getTag();
         if (w1 != null && w1 instanceof String) {
            String login = (String)w1;
            // Tapping the current author's own login does nothing; any other login closes this
            // dialog and opens a new author dialog for that login.
            if (!login.equals(this.adapter.authorName)) {
               AuthorAdapter owner = this.adapter;
               owner.dialog.dismiss();
               TraceHelper.showAuthorDialog(owner.activity, false, login, owner.listener, owner.clickHandler, null, null);
            }
         }

      }
   }
}
