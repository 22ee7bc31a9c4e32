package unnamed;

import com.mimeno.views.TypeWriteTextView;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class TypewriterHost {
    public CharSequence text;
    public TypeWriteTextView textView;
}
