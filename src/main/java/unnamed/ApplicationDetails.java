/*
 * Immutable value object that groups an execution report with optional attribute lists, a
 * background flag, process details and a UI orientation. It defines field-by-field equals,
 * hashCode and toString. Every field except execution and uiOrientation may be null and is
 * compared null-safely. Execution must be non-null, because equals and hashCode call its methods
 * directly.
 */
package unnamed;

import java.util.List;

public final class ApplicationDetails extends EventApplication {
    public final ExecutionReport execution;
    public final List customAttributes;
    public final List internalKeys;
    public final Boolean background;
    public final ProcessInfo currentProcessDetails;
    public final List appProcessDetails;
    /**
     * A primitive int, so it needs no null handling in equals or hashCode.
     */
    public final int uiOrientation;

    public ApplicationDetails(ExecutionReport execution, List customAttributes,
                              List internalKeys, Boolean background,
                              ProcessInfo currentProcessDetails, List appProcessDetails,
                              int uiOrientation) {
        this.execution = execution;
        this.customAttributes = customAttributes;
        this.internalKeys = internalKeys;
        this.background = background;
        this.currentProcessDetails = currentProcessDetails;
        this.appProcessDetails = appProcessDetails;
        this.uiOrientation = uiOrientation;
    }

    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventApplication)) return false;
        ApplicationDetails app = (ApplicationDetails) (EventApplication) o;
        // Fields are compared in declaration order, and the && chain stops at the first mismatch.
        return this.execution.equals(app.execution) &&
                (this.customAttributes == null ? app.customAttributes == null : this.customAttributes.equals(app.customAttributes)) &&
                (this.internalKeys == null ? app.internalKeys == null : this.internalKeys.equals(app.internalKeys)) &&
                (this.background == null ? app.background == null : this.background.equals(app.background)) &&
                (this.currentProcessDetails == null ? app.currentProcessDetails == null : this.currentProcessDetails.equals(app.currentProcessDetails)) &&
                (this.appProcessDetails == null ? app.appProcessDetails == null : this.appProcessDetails.equals(app.appProcessDetails)) &&
                this.uiOrientation == app.uiOrientation;
    }

    public final int hashCode() {
        int i = this.execution.hashCode();
        // Each step XORs the running value with one field's hash and multiplies by the prime
        // 1000003, in field order, with null fields adding 0. The orientation is XORed in last,
        // without a final multiply. Six multiplications happen in all, and int overflow simply
        // wraps. Fields that compare equal produce equal hashes, which keeps the result consistent
        // with equals.
        return ((((((i ^ 1000003) * 1000003 ^
                (this.customAttributes == null ? 0 : this.customAttributes.hashCode())) * 1000003 ^
                (this.internalKeys == null ? 0 : this.internalKeys.hashCode())) * 1000003 ^
                (this.background == null ? 0 : this.background.hashCode())) * 1000003 ^
                (this.currentProcessDetails == null ? 0 : this.currentProcessDetails.hashCode())) * 1000003 ^
                (this.appProcessDetails == null ? 0 : this.appProcessDetails.hashCode())) * 1000003
                ^ this.uiOrientation;
    }

    public final String toString() {
        // Prints all seven fields under the label Application; string concatenation renders null
        // fields as the text null.
        return "Application{" +
                "execution=" + this.execution +
                ", customAttributes=" + this.customAttributes +
                ", internalKeys=" + this.internalKeys +
                ", background=" + this.background +
                ", currentProcessDetails=" + this.currentProcessDetails +
                ", appProcessDetails=" + this.appProcessDetails +
                ", uiOrientation=" + this.uiOrientation +
                "}";
    }
}
