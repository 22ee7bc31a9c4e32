package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter, DelegatingHolder; members as their callers use them.
public class EditTextHost {
}
