package unnamed;

/** The puzzle screen's state of the "show answer" reward: whether it is open, bought, or earned by an ad. */
public final class AdState {
    public boolean premium;
    public boolean enabled;
    public boolean rewardActive;
    public long rewardTime;
    public boolean rewarded;
    public boolean unlocked;
    public boolean adReady;
    public long lastAdTime;
    public boolean rewardAvailable;
}
