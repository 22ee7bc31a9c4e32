package unnamed;

import android.content.Context;

// Stand-in for a renamed ads SDK internal (the SDK's application context holder) that VariantHolder's library side reads.
// (The app's comment renderer of the same name is com.mimeno.jcross.CommentDialogs.)
public class MarkupRenderer {
    public static Context appContext;
}
