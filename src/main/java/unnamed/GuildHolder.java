package unnamed;

/** Hands the guild screen to a TaskRunnable2 or SwitchRunnable task. */
public final class GuildHolder {
    public final GuildScreen screen;

    public GuildHolder(GuildScreen screen) {
        this.screen = screen;
    }
}
