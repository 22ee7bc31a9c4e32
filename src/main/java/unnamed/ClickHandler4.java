package unnamed;

/** A posted close of the guild screen's dialog (SwitchRunnable 9). */
public final class ClickHandler4 {
    public final GuildScreen owner;

    public ClickHandler4(GuildScreen owner) {
        this.owner = owner;
    }
}
