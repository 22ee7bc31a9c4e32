package unnamed;

import android.util.Log;

/**
 * A small seeded random generator (the one of Util.LcgRandom) whose whole state is the int level, so it can be saved and
 * restored (the same seed gives the same rolls); also used as a plain int holder. The static part
 * is the debug log of the background work.
 */
public final class Logger2 {
    /** the generator state, or the held value */
    public int level;
    public int seed;

    public Logger2() {
        this(0);
    }

    public Logger2(int seed) {
        this.level = seed;
        this.seed = seed;
    }

    public Logger2(int level, int seed) {
        this.level = level;
        this.seed = seed;
    }

    /** Advances the state (the linear congruential step of Util.LcgRandom) and returns it. */
    public int nextRandom() {
        level = level * 69069 + 1;
        return level;
    }

    /** 0 <= result < bound, from the low 15 bits of the new state */
    public int nextInt(int bound) {
        return ((nextRandom() & 0x7FFF) * bound) >>> 15;
    }

    /** min <= result <= max; an empty range gives min without a step */
    public int nextIntInRange(int min, int max) {
        return min >= max ? min : min + nextInt(max - min + 1);
    }

    public int nextInRange(int min, int max) {
        return nextIntInRange(min, max);
    }

    // debug log ---------------------------------------------------------------------------------
    private static final Logger2 log = new Logger2();

    public static Logger2 getInstance() {
        return log;
    }

    public static String makeTag(String name) {
        return "jcross." + name;
    }

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public void logDebug(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }

    // ---- library role: the work-manager logger and an archive block reader -----------------------------------
    /** The key of the scrambled blocks read by readBlock (callers' name). */
    public int segmentSize;

    public byte[] readBlock(java.io.RandomAccessFile reader, byte[] aux) {
        return app.gfx.ArchiveReader.readBlock(reader, aux, segmentSize);
    }

    public void logError(String tag, String message, Throwable... errors) {
        android.util.Log.e(tag, message, errors.length > 0 ? errors[0] : null);
    }

    public void logWarning(String tag, String message, Throwable... errors) {
        android.util.Log.w(tag, message, errors.length > 0 ? errors[0] : null);
    }

    public void logInfo(String tag, String message, Throwable... errors) {
        android.util.Log.i(tag, message, errors.length > 0 ? errors[0] : null);
    }
}
