package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
import java.util.Map;

public class jr2 {
    public final boolean a;
    public final String b;
    public final boolean c;
    public final boolean d;
    public final String e;
    public final int f;
    public final String g;
    public final Map<String, String> h;

    public jr2(boolean a, String b, boolean c, boolean d, String e, int f, String g, Map<String, String> h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
