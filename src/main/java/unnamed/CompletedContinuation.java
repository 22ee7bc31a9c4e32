/*
 * Holds a completed result together with an optional cancel handler, a cancellation callback, an
 * idempotent-resume value and a cancel cause, all final. The second constructor and copy take a
 * bit mask that chooses, field by field, between a default and a given value. equals, hashCode and
 * toString each cover all five fields in declaration order.
 */
package unnamed;

public final class CompletedContinuation {
   public final Object result;
   public final ErrorCallback cancelHandler;
   public final TriFunction onCancellation;
   public final Object idempotentResume;
   public final Throwable cancelCause;

   public CompletedContinuation(Object result, ErrorCallback cancelHandler, TriFunction onCancellation, Object idempotentResume, Throwable cancelCause) {
      this.result = result;
      this.cancelHandler = cancelHandler;
      this.onCancellation = onCancellation;
      this.idempotentResume = idempotentResume;
      this.cancelCause = cancelCause;
   }

   // bits set in mask replace the matching argument with null
   public CompletedContinuation(Object result, ErrorCallback cancelHandler, TriFunction onCancellation, Throwable cancelCause, int mask) {
      // Example: mask 6 nulls the handler and the callback but keeps the cause. idempotentResume
      // is null for every mask, since no bit selects it.
      this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, null, (mask & 16) != 0 ? null : cancelCause);
   }

   // bits set in mask keep the original's value instead of the given one
   public static CompletedContinuation copy(CompletedContinuation original, ErrorCallback cancelHandler, Throwable cancelCause, int mask) {
      // Result, callback and idempotentResume always come from the original; only the handler (bit
      // 2) and the cause (bit 16) can change. So mask 18 yields a copy equal to the original.
      Object result = original.result;
      ErrorCallback handler = (mask & 2) != 0 ? original.cancelHandler : cancelHandler;
      TriFunction onCancellation = original.onCancellation;
      Object idempotentResume = original.idempotentResume;
      Throwable cause = (mask & 16) != 0 ? original.cancelCause : cancelCause;
      return new CompletedContinuation(result, handler, onCancellation, idempotentResume, cause);
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CompletedContinuation)) {
         return false;
      } else {
         CompletedContinuation other = (CompletedContinuation)obj;
         // Fields are compared in the same order in which they are hashed, stopping at the first
         // one that differs.
         if (!Strings.equal(this.result, other.result)) {
            return false;
         } else if (!Strings.equal(this.cancelHandler, other.cancelHandler)) {
            return false;
         } else if (!Strings.equal(this.onCancellation, other.onCancellation)) {
            return false;
         } else if (!Strings.equal(this.idempotentResume, other.idempotentResume)) {
            return false;
         } else {
            return Strings.equal(this.cancelCause, other.cancelCause);
         }
      }
   }

   @Override
   public final int hashCode() {
      Object result = this.result;
      // Each field's hash (0 for null) is added, and the running sum is multiplied by 31 between
      // fields. A result hash h with all other fields null therefore gives h * 31^4.
      int hash = (result == null ? 0 : result.hashCode()) * 31;
      ErrorCallback cancelHandler = this.cancelHandler;
      hash = (hash + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
      TriFunction onCancellation = this.onCancellation;
      hash = (hash + (onCancellation == null ? 0 : onCancellation.hashCode())) * 31;
      Object idempotentResume = this.idempotentResume;
      hash = (hash + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31;
      Throwable cancelCause = this.cancelCause;
      return hash + (cancelCause != null ? cancelCause.hashCode() : 0);
   }

   @Override
   public final String toString() {
      Object result = this.result;
      ErrorCallback cancelHandler = this.cancelHandler;
      TriFunction onCancellation = this.onCancellation;
      Object idempotentResume = this.idempotentResume;
      Throwable cancelCause = this.cancelCause;
      // Prints the fields in the order used by equals and hashCode, writing null for absent ones.
      StringBuilder builder = new StringBuilder();
      builder.append("CompletedContinuation(result=");
      builder.append(result);
      builder.append(", cancelHandler=");
      builder.append(cancelHandler);
      builder.append(", onCancellation=");
      builder.append(onCancellation);
      builder.append(", idempotentResume=");
      builder.append(idempotentResume);
      builder.append(", cancelCause=");
      builder.append(cancelCause);
      builder.append(")");
      return builder.toString();
   }
}
