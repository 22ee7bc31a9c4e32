package unnamed;

import android.content.DialogInterface;

/**
 * Dismiss listener of the guild screen's dialog (the screen closed), and of the loot dialog that
 * ends a dungeon battle (the dungeon closes and a level gained in the battle is shown).
 */
public final class GuildDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final GuildScreen screen;
    public final boolean battleEnd;
    public final boolean guildCombat;

    public GuildDismissListener(GuildScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
        this.battleEnd = false;
        this.guildCombat = false;
    }

    public GuildDismissListener(GuildScreen screen, boolean guildCombat, int kind) {
        this.screen = screen;
        this.kind = kind;
        this.battleEnd = true;
        this.guildCombat = guildCombat;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!battleEnd) {
            screen.onDismissed(dialog);
            return;
        }
        screen.closeDungeon(false);
        screen.checkLevelUp(guildCombat);
    }
}
