/*
 * Reacts to edits of a text field according to kind, which is fixed at construction. Kind 0 reads
 * the text as a hex color and passes it, with full alpha, to setColor on field b of the target
 * (cast to class a). Any other kind hands the edited text to CommentDialogs.linkifyReferences.
 * Only afterTextChanged does work; the other callbacks just read kind.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class ColorHexWatcher implements TextWatcher {
   public final int kind;
   public final Object target;

   @Override
   public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      int kind = this.kind;
   }

   @Override
   public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      int kind = this.kind;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      int kind = this.kind;
      Object target = this.target;
      switch(kind) {
         case 0:
            int updating = ((net.margaritov.preference.colorpicker.a)target).j;
            // Runs only while the target's counter j is 0 or less. Because j is raised around
            // setColor, a call that leads back into this watcher finds j above 0 and skips.
            if (updating <= 0) {
               int color = 0;

               try {
                  color = Integer.parseInt(editable.toString(), 16);
               } catch (NumberFormatException e) {
                  // text that is not a hex number counts as 0
               }

               // Keeps the low 24 bits and sets alpha to 0xFF. For example, "80FF00" gives
               // 0xFF80FF00, while "FFFFFFFF" overflows parseInt, so it becomes 0 and then opaque
               // black, 0xFF000000.
               color = color & 16777215 | -16777216;
               net.margaritov.preference.colorpicker.a dialog = (net.margaritov.preference.colorpicker.a)target;
               dialog.j = updating + 1;
               dialog.b.setColor(color, true);
               dialog.j--;
            }
            break;
         default:
            // the comment input's references as links (CommentDialogs is the comments panel)
            com.mimeno.jcross.CommentDialogs.linkifyReferences(editable, (com.mimeno.jcross.CommentDialogs.CommentDialog)target, true, false, null, null);
      }

   }

   private void beforeColorTextChanged(int start, int count, int after, CharSequence sequence) {
   }

   private void onColorTextChanged(int start, int before, int count, CharSequence sequence) {
   }

   private void beforeMarkupTextChanged(int start, int count, int after, CharSequence sequence) {
   }

   private void onMarkupTextChanged(int start, int before, int count, CharSequence sequence) {
   }

   public ColorHexWatcher(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }
}
