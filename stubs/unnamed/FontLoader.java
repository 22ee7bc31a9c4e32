package unnamed;

// Stand-in for a renamed androidx internal (ResourcesCompat): the per-thread TypedValue cache of font loading.
public class FontLoader {
    public static final ThreadLocal typedValueCache = new ThreadLocal();
}
