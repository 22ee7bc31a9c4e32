/*
 * Builds the shared LOGGER once, during class initialisation. Without a logging configuration, a
 * DeferredLogger gets a delegate chosen by static flags and is queued in
 * RecycleQueue.pendingUploads. If a configuration has appeared by then, the queue is drained and
 * each queued logger gets a ConfiguredLogger. With a configuration already present, a
 * ConfiguredLogger is built directly. Either result is wrapped in MultiRoleAdapter.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

public abstract class LoggerHolder {
  public static final MultiRoleAdapter LOGGER;

  static {
    ((LoggingBackend) LoggingBackends.current).getClass();
    AtomicReference atomicReference = DeferredLogger.config;
    Object currentConfig = atomicReference.get();
    FlagsBase logger;
    if (currentConfig == null) {
      String str = "Phlogger";
      // Scanning backward from the last index, a '$' met before any '.' turns every '$' into '.';
      // "Phlogger" has neither, so the name stays unchanged.
      int i = 7;
      // A nested class name is turned into its dotted form.
      for (int i2 = i; i2 >= 0; i2--) {
        char charAt = "Phlogger".charAt(i2);
        if (charAt == '$') {
          str = "Phlogger".replace('$', '.');
          break;
        }
        if (charAt == '.') {
          break;
        }
      }
      DeferredLogger deferredLogger = new DeferredLogger(str);
      logger = deferredLogger;
      if (DeferredLogger.useSimpleLogger || DeferredLogger.forceSimpleLogger) {
        deferredLogger.delegate = new SimpleLogger(str);
      } else if (DeferredLogger.useDefaultConfig) {
        LoggerConfig defaultConfig = ConfiguredLogger.DEFAULT_CONFIG;
        ConfiguredLogger configuredLogger =
            new ConfiguredLogger(str, Level.OFF, defaultConfig.names, defaultConfig.handler);
        deferredLogger.delegate = configuredLogger;
      } else {
        deferredLogger.delegate = null;
      }
      RecycleQueue.pendingUploads.offer(logger);
      // A configuration set after the first read is applied here to this logger and to any others
      // still queued.
      if (atomicReference.get() != null) {
        while (true) {
          DeferredLogger queuedLogger = (DeferredLogger) RecycleQueue.pendingUploads.poll();
          if (queuedLogger == null) {
            break;
          }
          LoggerConfig config = (LoggerConfig) atomicReference.get();
          ConfiguredLogger configuredLogger =
              new ConfiguredLogger((String) queuedLogger.name, config.level, config.names, config.handler);
          queuedLogger.delegate = configuredLogger;
        }
        DeferredLogger.onConfigured();
      }
    } else {
      LoggerConfig config = (LoggerConfig) atomicReference.get();
      logger = new ConfiguredLogger("Phlogger", config.level, config.names, config.handler);
    }
    LOGGER = new MultiRoleAdapter(3, logger);
  }
}
