// Stand-in for Play Games (v1 API): the player is always signed out and Play Games screens do not exist here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Games {
    public static final Api<GamesOptions> API = new Api<GamesOptions>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() { }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.j);
    }

    public static final class GamesOptions {
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public GamesOptions build() { return new GamesOptions(); }
        }
    }

    /** Achievements: no screen to show and nothing is recorded. */
    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) { return null; }

        public static void unlock(GoogleApiClient client, String id) { }
    }

    /** Leaderboards: no screen to show and nothing is recorded. */
    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) { return null; }

        public static void submitScore(GoogleApiClient client, String id, long score) { }
    }
}
