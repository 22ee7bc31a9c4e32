/*
 * Receives a log entry made of a string, an int, a throwable, bytes and a map.
 */
package unnamed;

import java.util.Map;

public interface LogCallback {
    void onLog(String str, int i, Throwable th, byte[] bArr, Map map);
}
