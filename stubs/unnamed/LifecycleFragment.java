package unnamed;

import android.app.Fragment;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by stand-ins ResolutionHelper; members as their callers use them.
public class LifecycleFragment extends Fragment implements LifecycleHost {
}
