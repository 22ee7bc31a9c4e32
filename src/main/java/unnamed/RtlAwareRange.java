/*
 * Keeps a start and end pair, storing both the raw values and a copy adjusted for direction.
 */
package unnamed;

public final class RtlAwareRange {
    public boolean isRtl;
    public int explicitStart, explicitEnd;
    public int start, end, rawStart, rawEnd;
    public boolean hasRange;

    public void setRange(int start, int end) {
        this.rawStart = start;
        this.rawEnd = end;
        hasRange = true;

        // In right-to-left mode the ends swap, so setRange(10, 40) gives start 40 and end 10.
        // Integer.MIN_VALUE for either end leaves the matching field unchanged.
        if (this.isRtl) {
            if (end != Integer.MIN_VALUE) {
                this.start = end;
            }
            if (start != Integer.MIN_VALUE) {
                this.end = start;
            }
        } else {
            if (start != Integer.MIN_VALUE) {
                this.start = start;
            }
            if (end != Integer.MIN_VALUE) {
                this.end = end;
            }
        }
    }
}
