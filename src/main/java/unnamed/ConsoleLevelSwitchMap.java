/*
 * Lookup table from console message level ordinals to switch case numbers: ERROR maps to 1,
 * WARNING to 2, DEBUG to 3, and every other level to 0.
 */
package unnamed;

import android.webkit.ConsoleMessage;

public abstract class ConsoleLevelSwitchMap {
    public static final int[] $SwitchMap$android$webkit$ConsoleMessage$MessageLevel;

    static {
        int[] is = new int[ConsoleMessage.MessageLevel.values().length];
        // Each entry has its own try, so an enum constant missing at runtime skips only that entry
        // and the rest are still filled.
        try {
            is[ConsoleMessage.MessageLevel.ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[ConsoleMessage.MessageLevel.WARNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[ConsoleMessage.MessageLevel.DEBUG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$android$webkit$ConsoleMessage$MessageLevel = is;
    }
}
