package com.mimeno.jcross.g;

// Second callback passed to openComments(); remembers the selection and closes the result dialog.
class GuildCallback implements GameRenderer.GuildSession {

    final CommentClick commentClick;

    GuildCallback(CommentClick commentClick) {
        this.commentClick = commentClick;
    }

    /**
     * Updates are ignored; only a selection has any effect.
     */
    @Override
    public void onUpdate(String username, boolean premium, boolean guild, boolean inviteMode) {
    }

    @Override
    public void onSelected(String guildName) {
        // The guild name goes to a static field, then the result dialog is closed.
        GameListActivity.selectedGuild = guildName;
        commentClick.dialog.dismiss();
    }
}
