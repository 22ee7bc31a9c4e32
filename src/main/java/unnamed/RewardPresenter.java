package unnamed;

/** Shows the reward a building gave (ActionClickListener 24: a donation's coins). */
public interface RewardPresenter {
    void showReward(Building building, int amount, boolean animate, boolean silent);
}
