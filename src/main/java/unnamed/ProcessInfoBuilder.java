/*
 * Mutable builder for ProcessInfo that records in initBits which primitive fields were set and
 * builds only once all of them and a name are present.
 */
package unnamed;

public final class ProcessInfoBuilder {
    public String processName;
    public int pid;
    public int importance;
    public boolean defaultProcess;
    public byte initBits;

    public final ProcessInfo build() {
        // Bits 1, 2 and 4 mark pid, importance and defaultProcess; e.g. initBits 5 with a name set
        // lists only importance as missing.
        if (this.initBits == 7 && this.processName != null) {
            return new ProcessInfo(this.processName, this.pid, this.importance, this.defaultProcess);
        }
        StringBuilder sb = new StringBuilder();
        if (this.processName == null) {
            sb.append(" processName");
        }
        if ((this.initBits & 1) == 0) {
            sb.append(" pid");
        }
        if ((this.initBits & 2) == 0) {
            sb.append(" importance");
        }
        if ((this.initBits & 4) == 0) {
            sb.append(" defaultProcess");
        }
        Check.fail(StringHelper.concat("Missing required properties:", sb));
        return null;
    }
}
