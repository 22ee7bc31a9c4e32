package unnamed;

import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.jcross.g.Pages;

/**
 * A quest card's complete button: when the quest's conditions hold, its items are handed over (Quest.items from the
 * warehouse), the quest is done, its reward comes in (BoardState.completeQuest) and the next quests start; the
 * reward shows in the loot dialog and the quest page refreshes. (The original reached the same through the mixed
 * ActionClickListener 17 behind a confirm dialog; that chain's classes are other screens' too.)
 */
public final class QuestCompleteListener implements View.OnClickListener {
    public final GuildScreen screen;
    public final Quest quest;
    public final Object page;

    public QuestCompleteListener(GuildScreen screen, Object page, Quest quest) {
        this.screen = screen;
        this.page = page;
        this.quest = quest;
    }

    /** Completes the quest when it may; returns the reward, or null when its conditions or items are missing. */
    public static Dialog2 complete(Quest quest) {
        BoardState board = BoardState.instance;
        if (!quest.isEnabled() || !quest.isSatisfied(0L)) {
            return null;
        }
        if (quest.items != null && !board.applyIfValid(quest.items, 1)) {
            return null;
        }
        Dialog2 reward = new Dialog2();
        BoardState.completeQuest(reward, quest);
        board.processPending(reward);
        board.startReadyQuests(false);
        board.persist();
        return reward;
    }

    @Override
    public void onClick(View v) {
        if (screen != null && !screen.isTooSoon(this, true)) {
            return;
        }
        Dialog2 reward = complete(quest);
        if (reward == null) {
            if (screen != null) {
                screen.playSound(R.raw.combat, false);
            }
            return;
        }
        if (screen != null) {
            screen.playSound(R.raw.fanfare, true);
            new GuildLootDialog().show(screen.activity, 1, null, reward, null);
            screen.refresh(true, false, true, false);
        }
        if (page instanceof Pages.PageQuest) {
            ((Pages.PageQuest) page).refreshQuests(false);
        }
    }
}
