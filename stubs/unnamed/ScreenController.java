package unnamed;

import com.mimeno.jcross.UApp;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class ScreenController {
    public UApp host;
}
