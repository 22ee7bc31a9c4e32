/*
 * Immutable value object holding the threads, exception, exit info, signal and binaries of one
 * execution, with field-by-field equality, a hash built from the same fields and a labelled
 * toString.
 */
package unnamed;

import java.util.List;

public final class ExecutionReport extends AbstractExecution {

   public final List threads;
   public final ExceptionInfo exception;
   public final ExitInfo appExitInfo;
   public final SignalInfo signal;
   public final List binaries;

   public ExecutionReport( List threads,  ExceptionDetails exception, ExitInfo appExitInfo, SignalInfo signal,  List binaries) {
      this.threads = threads;
      this.exception = exception;
      this.appExitInfo = appExitInfo;
      this.signal = signal;
      this.binaries = binaries;
   }

   @Override
   public final boolean equals( Object other) {
      boolean result;
      // threads, exception and appExitInfo may be null and then match only another null; signal
      // and binaries are compared by calling equals on this object's values. Objects that are not
      // an AbstractExecution give false.
      if (other == this) {
         result = true;
      } else {
         if (other instanceof AbstractExecution) {
            AbstractExecution execution = (AbstractExecution)other;
            ExecutionReport report = (ExecutionReport)execution;
            if ((this.threads == null ? report.threads == null : this.threads.equals(report.threads))
                  && (this.exception == null ? report.exception == null : this.exception.equals(report.exception))
                  && (this.appExitInfo == null ? report.appExitInfo == null : this.appExitInfo.equals(report.appExitInfo))) {
               SignalInfo otherSignal = report.signal;
               if (this.signal.equals(otherSignal) && this.binaries.equals(report.binaries)) {
                  return true;
               }
            }
         }

         result = false;
      }

      return result;
   }

   @Override
   public final int hashCode() {
      int threadsHash;
      if (this.threads == null) {
         threadsHash = 0;
      } else {
         threadsHash = this.threads.hashCode();
      }

      // Each field is folded in by multiplying the running value by 1000003 and XOR-ing in the
      // field's hash, starting from threadsHash ^ 1000003 and counting null fields as 0; with
      // threads null, the value after this step is 1000003. Fields are combined in the same order
      // equals compares them, so equal reports hash equally.
      int hash = threadsHash ^ 1000003;
      int exceptionHash;
      if (this.exception == null) {
         exceptionHash = 0;
      } else {
         exceptionHash = this.exception.hashCode();
      }
      int withException = (hash * 1000003 ^ exceptionHash) * 1000003;
      ExitInfo exitInfo = this.appExitInfo;
      int exitHash;
      if (exitInfo == null) {
         exitHash = 0;
      } else {
         exitHash = exitInfo.hashCode();
      }

      int withExit = withException ^ exitHash;
      int signalHash = this.signal.hashCode();
      int withSignal = (withExit * 1000003 ^ signalHash) * 1000003;
      int binariesHash = this.binaries.hashCode();
      return withSignal ^ binariesHash;
   }

   @Override
   public final String toString() {
      // Prints each field through string concatenation, so a null field appears as "null".
      return "Execution{threads="
            + this.threads
            + ", exception="
            + this.exception
            + ", appExitInfo="
            + this.appExitInfo
            + ", signal="
            + this.signal
            + ", binaries="
            + this.binaries
            + "}";
   }
}
