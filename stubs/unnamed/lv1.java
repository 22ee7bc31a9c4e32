package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface lv1 {
    void m(Bundle p0);
}
