package unnamed;

import com.mimeno.views.TypeWriteTextView;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class TypewriterHost {
    public CharSequence text;
    public TypeWriteTextView textView;
}
