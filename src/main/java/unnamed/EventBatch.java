/*
 * Accumulates events and their timestamps into one batch, with limits taken from the owner's
 * settings. addEvent accepts an event only while it shares the first event's start hour and keeps
 * totalDuration under MAX_SESSION_EVENTS. Its result says whether the batch still has room for
 * another event.
 */
package unnamed;

import java.util.ArrayList;

public final class EventBatch
{
    public Session session;
    public ArrayList timestamps;
    public ArrayList events;
    public long totalDuration;
    public final EventOwner owner;

    public EventBatch(final EventOwner owner) {
        this.owner = owner;
    }

    public final boolean addEvent(long timestamp, SettingsMessage5 event) {
        if (this.events == null) {
            this.events = new ArrayList();
        }

        if (this.timestamps == null) {
            this.timestamps = new ArrayList();
        }

        // Only events that start in the same hour as the first one go into a batch
        if (this.events.isEmpty() || ((SettingsMessage5) this.events.get(0)).getStartTime() / 1000L / 60L / 60L == event.getStartTime() / 1000L / 60L / 60L) {
            long durationSum = this.totalDuration + event.getDuration();
            SettingsStore settings = this.owner.getSettings();
            FlagCache flag = FlagRegistry.FLAG_ENABLE_LIMIT;
            // With FLAG_ENABLE_LIMIT on, the first event is taken even if it alone exceeds the
            // duration limit; with the flag off, the limit applies to every event.
            if (settings.getBoolean(null, flag)) {
                if (!this.events.isEmpty()) {
                    this.owner.getSettings();
                    if (durationSum >= Math.max(0, ((Integer) FlagRegistry.MAX_SESSION_EVENTS.get(null)).intValue())) {
                        return false;
                    }
                }
            } else {
                this.owner.getSettings();
                if (durationSum >= Math.max(0, ((Integer) FlagRegistry.MAX_SESSION_EVENTS.get(null)).intValue())) {
                    return false;
                }
            }

            this.totalDuration = durationSum;
            this.events.add(event);
            this.timestamps.add(Long.valueOf(timestamp));
            String key = this.session != null ? this.session.getKey() : null;
            // A false here still means the event was stored: the batch has just reached max(1,
            // EVENTS_PER_BATCH) events. Example with 3 per batch: the third add stores its event
            // and returns false.
            if (this.events.size() < Math.max(1, this.owner.getSettings().getInt(key, FlagRegistry.EVENTS_PER_BATCH))) {
                return true;
            }
        }
        return false;
    }
}
