package unnamed;

import com.mimeno.views.TypeWriteTextView;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class TypewriterHost {
    public CharSequence text;
    public TypeWriteTextView textView;
}
