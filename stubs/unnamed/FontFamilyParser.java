package unnamed;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class FontFamilyParser {
    public static String lenientFormat(String template, Object... args) {
        return String.valueOf(template);
    }

    public static String lenientFormat(String p0, ListenableFutureLite p1) {
        return null;
    }

    public static FontFamily2 parse(XmlResourceParser p0, Resources p1) {
        return null;
    }
}
