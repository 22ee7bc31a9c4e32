package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class uz {
    public uz(String a, String b, String c, String d, unnamed.JsonObj e, unnamed.JsonObj f, rt g, String h,
            unnamed.JsonObj i, boolean j, long k, int l, java.util.List<android.net.Uri> m, long n, long o, int p,
            unnamed.JsonObj q, String r, boolean s, unnamed.JsonObj t, boolean u, tz v, String w) {
    }
}
