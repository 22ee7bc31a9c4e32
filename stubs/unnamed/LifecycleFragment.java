package unnamed;

import android.app.Fragment;

// Stand-in for renamed library internals (unidentified library) used by stand-ins ResolutionHelper; members as their callers use them.
public class LifecycleFragment extends Fragment implements LifecycleHost {
}
