package unnamed;

import android.view.View;

import com.mimeno.jcross.R;

/**
 * The complete button of a quest card whose quest asks for no items (an item quest hands its items over through
 * ActionClickListener3 0 and ActionClickListener 17 instead): once its conditions hold, the quest is done, its
 * reward comes in and shows, and the quests it opens start, as ActionClickListener 17 does.
 */
public final class QuestCompleteListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final Quest quest;

    public QuestCompleteListener(GuildScreen screen, Quest quest) {
        this.screen = screen;
        this.quest = quest;
    }

    /** Completes the quest when its conditions hold; returns the reward, or null. */
    public static Dialog2 complete(Quest quest) {
        if (!quest.isEnabled() || !quest.isSatisfied(0L)) {
            return null;
        }
        BoardState board = BoardState.instance;
        Dialog2 reward = new Dialog2();
        BoardState.completeQuest(reward, quest);
        board.processPending(reward);
        board.applyTurnEffects(reward, true);
        return reward;
    }

    @Override
    public void onClick(View v) {
        if (!screen.isClickAllowed(this, true)) {
            return;
        }
        Dialog2 reward = complete(quest);
        if (reward == null) {
            screen.playSound(R.raw.combat, false);
            return;
        }
        screen.runRewardDialog(reward, false, true, true);
        screen.refreshQuestPage(true);
    }
}
