/*
 * Writes an execution report into an encoder sink as five named fields: threads, exception,
 * appExitInfo, signal and binaries. One shared instance and the static field keys are reused for
 * every call.
 */
package unnamed;

import java.io.IOException;

public final class ExecutionEncoder implements EventEncoder {

   public static final ExecutionEncoder instance = new ExecutionEncoder();
   public static final EncodedValueContext threadsKey = EncodedValueContext.of("threads");
   public static final EncodedValueContext exceptionKey = EncodedValueContext.of("exception");
   public static final EncodedValueContext appExitInfoKey = EncodedValueContext.of("appExitInfo");
   public static final EncodedValueContext signalKey = EncodedValueContext.of("signal");
   public static final EncodedValueContext binariesKey = EncodedValueContext.of("binaries");

   @Override
   public final void encode(Object value, Object context) throws IOException {
      // The value must be an ExecutionReport, since every field is read through that cast; null
      // fields are passed to the sink as they are.
      AbstractExecution execution = (AbstractExecution)value;
      EncoderSink sink = (EncoderSink)context;
      sink.add(threadsKey, ((ExecutionReport)execution).threads);
      sink.add(exceptionKey, ((ExecutionReport)execution).exception);
      sink.add(appExitInfoKey, ((ExecutionReport)execution).appExitInfo);
      sink.add(signalKey, ((ExecutionReport)execution).signal);
      sink.add(binariesKey, ((ExecutionReport)execution).binaries);
   }
}
