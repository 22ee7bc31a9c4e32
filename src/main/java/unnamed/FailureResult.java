/*
 * Wraps the Throwable of a failed result. Equality goes by that Throwable, and the text form is
 * "Failure(...)".
 */
package unnamed;

import java.io.Serializable;
import java.util.Objects;

/** Holds the exception of a failed result. */
public final class FailureResult implements Serializable {
    /** The exception describing the failure. */
    public final Throwable exception;

    public FailureResult() {
        this.exception = null;
    }

    public FailureResult(Throwable exception) {
        // Calling getClass() makes a null argument throw NullPointerException here.
        exception.getClass();
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        // Two failures are equal when their exceptions are equal or both are null.
        return (other instanceof FailureResult) && Objects.equals(exception, ((FailureResult) other).exception);
    }

    @Override
    public int hashCode() {
        return exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
