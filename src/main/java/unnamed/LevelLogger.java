/*
 * Wraps android.util.Log with a level filter, and also acts as a linear congruential random
 * generator and a reader of framed, optionally packed, checksummed data blocks. The single level
 * field drives all three: it is the minimum log priority, the generator state and an argument to
 * the checksum. Calling nextRandom or nextInt therefore changes later log filtering and the
 * checksums readBlock expects.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class LevelLogger implements StatusQuery {
    public int level;
    public static LevelLogger instance;

    public LevelLogger() {
        level = 1;
    }

    public LevelLogger(int level) {
        this.level = level;
    }

    /**
     * Leaves level at 0, which lets every log method print.
     */
    public LevelLogger(int value, int extra) {
    }

    /**
     * Synchronized so concurrent first calls share one instance; it starts at level 3, so debug
     * output is shown.
     */
    public static synchronized LevelLogger getInstance() {
        LevelLogger inst = instance;
        if (inst == null) {
            inst = new LevelLogger(3);
            instance = inst;
        }
        return inst;
    }

    public static String makeTag(String tag) {
        int len = tag.length();
        // A 25-character tag becomes WM- plus its first 20 characters, 23 in all, which fits the
        // builder's initial capacity.
        StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        if (len < 20) {
            sb.append(tag);
        } else {
            sb.append(tag.substring(0, 20));
        }
        return sb.toString();
    }

    public void logDebug(String tag, String message, Throwable... varargs) {
        // Prints only while level is at most 3; info, warning and error use 4, 5 and 6, matching
        // Log's priority numbers.
        if (level > 3) {
            return;
        }
        if (varargs.length < 1) {
            Log.d(tag, message);
            return;
        }
        Log.d(tag, message, varargs[0]);
    }

    public void logError(String tag, String message, Throwable... varargs) {
        if (level > 6) {
            return;
        }
        if (varargs.length < 1) {
            Log.e(tag, message);
            return;
        }
        Log.e(tag, message, varargs[0]);
    }

    public void logInfo(String tag, String message, Throwable... varargs) {
        if (level > 4) {
            return;
        }
        if (varargs.length < 1) {
            Log.i(tag, message);
            return;
        }
        Log.i(tag, message, varargs[0]);
    }

    public int nextRandom() {
        int next = level;
        // Linear congruential step with multiplier 0x10DCD and increment 1, wrapping on int
        // overflow; level 1 becomes 69070.
        next = next * 0x10DCD + 1;
        level = next;
        return next;
    }

    public int nextInt(int bound) {
        int next = level;
        next = next * 0x10DCD + 1;
        level = next;
        // Scales the low 15 bits (0 to 32767) into 0 to bound-1, e.g. bound 10 and low bits 16384
        // give 10*16384>>>15 = 5.
        return bound * (next & 0x7FFF) >>> 15;
    }

    public int nextIntInRange(int min, int max) {
        // The range is inclusive: min 1 and max 6 call nextInt(6) and yield 1 to 6. A range with
        // min at or above max returns min without advancing the state.
        if (min >= max) {
            return min;
        }
        return min + nextInt(max - min + 1);
    }

    @Override
    public int queryStatus(Context context, String name, boolean flag) {
        return 0;
    }

    @Override
    public int getLevel(Context context, String name) {
        return level;
    }

    /**
     * 读取并解压数据块
     */
    public byte[] readBlock(RandomAccessFile input, byte[] temp) {
        try {
            try {
                int cryptMode = VariantHolder.readLeInt(input, temp); // 块标识与标志位
                int unpackedSize = VariantHolder.readLeInt(input, temp); // 解压后的大小
                int chkSum = VariantHolder.readLeInt(input, temp); // checkSum
                if ((cryptMode & 0xFFFF) != 10206) {
                    throw new IOException("dl block id error: " + cryptMode);
                }
                // A negative size or one above 4 MiB (4194304 bytes) is rejected before the output
                // is allocated.
                if (unpackedSize < 0 || unpackedSize > (1024 * 1024) * 4) {
                    throw new IOException("invalid unpack size :" + unpackedSize);
                }
                byte[] out = new byte[unpackedSize];
                // A zero size returns the empty array without reading a payload or checking the
                // checksum.
                if (unpackedSize != 0) {
                    // 压缩过的数据
                    if ((cryptMode & 0x80000000) != 0) {
                        // The packed bytes are read into the unpacker's buffer first, and the
                        // checksum, computed with level as an argument, covers those packed bytes.
                        BlockUnpacker comp = new BlockUnpacker(2);
                        comp.read(input, temp);
                        // 使用了checkSum，对解压前的数据进行校验
                        if ((cryptMode & 0x40000000) != 0
                                && VariantHolder.mixBytes((byte[]) comp.buffer, comp.length, level) != chkSum) {
                            throw new IOException("crc error");
                        }

                        // 使用comp解压，unpackedSize为最终的输出数据的长度
                        if (!comp.unpack(unpackedSize, out)) {
                            throw new IOException("unpack error");
                        }
                    }
                    // 没使用压缩
                    else {
                        // Raw blocks are read straight into the output, so the checksum covers the
                        // final bytes.
                        input.readFully(out, 0, unpackedSize);
                        // 使用了checkSum，对打包后的数据进行校验
                        if ((cryptMode & 0x40000000) != 0 && VariantHolder.mixBytes(out, unpackedSize, level) != chkSum) {
                            throw new IOException("crc error");
                        }
                    }
                }
                return out;
            } catch (IOException e) {
                // IOExceptions pass through unchanged; any other exception is wrapped with its
                // text.
                throw e;
            } catch (Exception e2) {
                throw new IOException("unpack exception: " + e2.toString());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void logWarning(String tag, String msg, Throwable... throwables) {
        if (level > 5) {
            return;
        }
        if (throwables.length < 1) {
            Log.w(tag, msg);
        }
        else {
            Log.w(tag, msg, throwables[0]);
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
