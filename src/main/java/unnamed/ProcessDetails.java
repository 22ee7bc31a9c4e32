/*
 * Value class describing one process by name, pid, importance and whether it is the default
 * process. equals compares all four fields, hashCode folds them with the multiplier 31, and
 * toString lists them by name.
 */
package unnamed;

public final class ProcessDetails {
    public final String processName;
    public final int pid;
    public final int importance;
    public final boolean isDefaultProcess;

    public ProcessDetails(String processName, int pid, int importance, boolean isDefaultProcess) {
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
        this.isDefaultProcess = isDefaultProcess;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProcessDetails)) {
            return false;
        }
        ProcessDetails details = (ProcessDetails) other;
        // equals is called on this object's processName, so that name must not be null.
        return this.processName.equals(details.processName) && this.pid == details.pid && this.importance == details.importance && this.isDefaultProcess == details.isDefaultProcess;
    }

    @Override
    public final int hashCode() {
        int nameHash = processName.hashCode();
        int pidHash = Integer.hashCode(pid);
        int importanceHash = Integer.hashCode(importance);
        int defaultHash = Boolean.hashCode(isDefaultProcess);
        // Example: with every field hash equal to 1, the result is ((1*31+1)*31+1)*31+1 = 30784.
        return (((((nameHash * 31) + pidHash) * 31) + importanceHash) * 31) + defaultHash;
    }

    public final String toString() {
        return "ProcessDetails(processName=" + processName + ", pid=" + pid + ", importance=" + importance + ", isDefaultProcess=" + isDefaultProcess + ")";
    }
}
