// Stand-in for Play in-app review's internal context holder that the review manager is built on.
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public final class ReviewContext extends ContextWrapper {
    public ReviewContext(Context context) { super(context); }
}
