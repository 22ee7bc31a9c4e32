package unnamed;

import com.mimeno.jcross.UApp;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class ScreenController {
    public UApp host;
}
