package ads_mobile_sdk;

import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.Map;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class z52 {
    public Object a() {
        return null;
    }

    public Object a(FrameLayout p0) {
        return null;
    }

    public Object a(FrameLayout p0, ImageView.ScaleType p1, Map p2) {
        return null;
    }

    public Object b(FrameLayout p0) {
        return null;
    }

    public Object c(FrameLayout p0) {
        return null;
    }
}
