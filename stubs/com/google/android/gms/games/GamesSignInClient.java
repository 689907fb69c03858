// Stand-in for the Play Games sign-in client (see PlayGames): signed out until signIn, which signs
// the device's player in; a server auth code is issued only to a signed-in player, for an OAuth 2.0
// web client ID.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private boolean authenticated;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(authenticated));
    }

    public Task<AuthenticationResult> signIn() {
        // Always succeeds with no player prompt, whereas Play Games sign-in can be declined or
        // fail.
        authenticated = true;
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!authenticated) return Tasks.forException(new IllegalStateException("Player is not signed in"));
        if (!serverClientId.endsWith(".apps.googleusercontent.com")) return Tasks.forException(new IllegalArgumentException("Not an OAuth 2.0 web client ID: " + serverClientId));
        return Tasks.forResult(serverClientId + "-" + UUID.randomUUID());
    }
}
