/*
 * Writes one process description into an encoder sink as its name, pid, importance and whether it
 * is the default process, using one shared encoder instance and fixed keys.
 */
package unnamed;

import java.io.IOException;

public final class ProcessInfoEncoder implements EventEncoder {

   public static final ProcessInfoEncoder instance = new ProcessInfoEncoder();
   public static final EncodedValueContext processNameKey = EncodedValueContext.of("processName");
   public static final EncodedValueContext pidKey = EncodedValueContext.of("pid");
   public static final EncodedValueContext importanceKey = EncodedValueContext.of("importance");
   public static final EncodedValueContext defaultProcessKey = EncodedValueContext.of("defaultProcess");

   @Override
   public final void encode(Object value, Object context) throws IOException {
      ProcessDetails details = (ProcessDetails)value;
      EncoderSink sink = (EncoderSink)context;
      sink.add(processNameKey, details.processName);
      // pid and importance go through addInt and the default-process flag through addBoolean, so
      // the sink keeps their primitive types.
      sink.addInt(pidKey, details.pid);
      sink.addInt(importanceKey, details.importance);
      sink.addBoolean(defaultProcessKey, details.isDefaultProcess);
   }
}
