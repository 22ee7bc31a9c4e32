package unnamed;

import android.app.Fragment;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class LifecycleFragment extends Fragment implements LifecycleHost {
}
