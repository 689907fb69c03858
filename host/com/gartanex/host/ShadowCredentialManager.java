// Stand-in for the device's credential service (a sign-in service, not rebuilt here). Robolectric's
// framework CredentialManager never answers, so the host example and the tests shadow it: it answers
// with a Google ID token credential, built by the real googleid library, for a stand-in Google
// account, or with an error once answerWithError(true) is called.
package com.gartanex.host;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = android.credentials.CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialManager {
    private static final String ACCOUNT_EMAIL = "player@example.com";
    private static final String ACCOUNT_NAME = "Stand-in Player";
    private static boolean error;

    public static void answerWithError(boolean answerWithError) {
        error = answerWithError;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (error) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
            return;
        }
        // The token names the client that asked, as a Google ID token's audience does.
        String audience = "";
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                audience = GetGoogleIdOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
            }
        }
        String claims = "{\"sub\":\"" + Integer.toHexString(ACCOUNT_EMAIL.hashCode()) + "\",\"aud\":\"" + audience
                + "\",\"email\":\"" + ACCOUNT_EMAIL + "\",\"name\":\"" + ACCOUNT_NAME + "\"}";
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(ACCOUNT_EMAIL).setDisplayName(ACCOUNT_NAME).setIdToken(idToken).build();
        Credential credential = new Credential(google.getType(), google.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }
}
