package unnamed;

// Stand-in for a renamed androidx internal (ColorUtils.compositeColors, as AppCompat's button tint uses it): the colour of
// foreground drawn over background.
public class ColorUtils2 {
    public static int setAlpha(int foreground, int background) {
        int fa = foreground >>> 24;
        int ba = background >>> 24;
        int a = 0xFF - (0xFF - ba) * (0xFF - fa) / 0xFF;
        if (a == 0) {
            return 0;
        }
        int r = mix((foreground >> 16) & 0xFF, fa, (background >> 16) & 0xFF, ba, a);
        int g = mix((foreground >> 8) & 0xFF, fa, (background >> 8) & 0xFF, ba, a);
        int b = mix(foreground & 0xFF, fa, background & 0xFF, ba, a);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int mix(int fc, int fa, int bc, int ba, int a) {
        return (0xFF * fc * fa + bc * ba * (0xFF - fa)) / (a * 0xFF);
    }
}
