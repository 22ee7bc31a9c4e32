package unnamed;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers, DispatchRunnable, VariantHolder and by 3 library files that nothing calls; members as their callers use them.
public class FontFamilyParser {
    public static String lenientFormat(String template, Object... args) {
        return String.valueOf(template);
    }

    public static String lenientFormat(String p0, ListenableFutureLite p1) {
        return null;
    }

    public static FontFamily2 parse(XmlResourceParser p0, Resources p1) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException {
        return null;
    }
}
