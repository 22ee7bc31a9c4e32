package unnamed;

/**
 * A donation to the guild's treasury as ActionClickListener 24 makes it: the amount chosen (at most maxAmount), the
 * building whose reward is shown and who shows it, what runs after it and the screen that plays its sound.
 */
public final class DonateHolder {
    public int amount;
    public int maxAmount;
    public Building building;
    public RewardPresenter resultSink;
    public SwitchRunnable onDone;
    public GuildScreen guildScreen;
}
