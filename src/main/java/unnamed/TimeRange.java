/*
 * Immutable holder of a start and end time, an enabled flag and the settings message they belong
 * to.
 */
package unnamed;

public final class TimeRange {

    public TimeRange(long startTime, long endTime, boolean enabled, SettingsMessage5 settings) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
        this.settings = settings;
    }

    public final long startTime;
    public final long endTime;
    public final boolean enabled;
    public final SettingsMessage5 settings;

}
