package unnamed;

import android.view.View;

/**
 * The learn button of a perk in the hero's skills dialog (ComponentHolder.bindSkills): the perk's next level is paid
 * from the guild's goods, the hero's level of it goes up and the list is bound again.
 */
public final class PerkClickListener implements View.OnClickListener {
    public final int kind;
    public final ComponentHolder dialog;
    public final Perk perk;
    public final boolean isMyGuild;

    public PerkClickListener(int kind, ComponentHolder dialog, Perk perk, boolean isMyGuild) {
        this.kind = kind;
        this.dialog = dialog;
        this.perk = perk;
        this.isMyGuild = isMyGuild;
    }

    @Override
    public void onClick(View view) {
        FamiliarGroup hero = (FamiliarGroup) dialog.dependencyProviders;
        int level = hero.attributes[perk.kind];
        if (hero.isComplete(perk.kind) || level >= perk.levels.length) {
            return;
        }
        LevelSet next = perk.levels[level];
        if (hero.availablePoints(true) < next.requiredPoints || !BoardState.instance.applyIfValid(next.costs, 1)) {
            return;
        }
        hero.attributes[perk.kind]++;
        BoardState.instance.markChanged(true);
        dialog.bindSkills(false, isMyGuild);
    }
}
