/*
 * Builds, once at class load, an unmodifiable table that maps logger class and package names to
 * the names used for logging. It also keeps a concurrent set of listeners.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LoggingNames {
    public static final Map NAMES;
    public static final CopyOnWriteArraySet listeners;

    static {
        CopyOnWriteArraySet listenerSet = new CopyOnWriteArraySet();
        listeners = listenerSet;
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Package clientPackage = HttpClientCore.class.getPackage();
        String str = clientPackage == null ? null : clientPackage.getName();
        // getPackage can return null, so the package entry is added only when the name is known.
        if (str != null) {
            linkedHashMap.put(str, "OkHttp");
        }
        linkedHashMap.put(HttpClientCore.class.getName(), "");
        linkedHashMap.put(HttpFrameLogger.class.getName(), "");
        linkedHashMap.put(BackgroundTaskRunner.class.getName(), "okhttp.TaskRunner");
        // The mock server is listed by its class name as a string, so that class does not need to
        // be present.
        linkedHashMap.put("okhttp3.mockwebserver.MockWebServer", "okhttp.MockWebServer");
        NAMES = MapUtils.toUnmodifiableMap(linkedHashMap);
    }
}
