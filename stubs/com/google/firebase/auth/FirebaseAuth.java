// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): no user at first;
// signing in with a credential gives a non-anonymous user whose uid is derived from its token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given credential has no token"));
        }
        // Each new token, such as each fresh Play Games server auth code, gives a new uid, whereas
        // Firebase keeps one uid per account.
        String uid = credential.provider + "_" + Integer.toHexString(credential.token.hashCode());
        String name = null, email = null;
        // A Google ID token is a JWT: its payload names the account.
        String[] parts = credential.token.split("\\.");
        if (parts.length == 3) {
            try {
                org.json.JSONObject claims = new org.json.JSONObject(new String(Base64.getUrlDecoder().decode(parts[1])));
                name = claims.optString("name", null);
                email = claims.optString("email", null);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        currentUser = new FirebaseUser(uid, name, email);
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }
}
