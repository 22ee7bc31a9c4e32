package unnamed;

// Stand-in for renamed library internals (androidx.webkit feature flags) that the mixed classes reach: no WebView compat feature is supported here.
public class WebFeature {
    public final String name;

    public WebFeature(String name) {
        this.name = name;
    }

    public boolean isSupported() {
        return false;
    }
}
