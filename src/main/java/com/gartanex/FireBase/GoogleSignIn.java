/*
 * Signs the user in with a Google ID token from the Credential Manager, exchanges it for a
 * Firebase Auth session, then downloads the user's Firestore save into the local bind cache. Each
 * stage is reported to one static GoogleAuthCallback. The chain runs SignInGoogle, then
 * handleSignInGoogle, then firebaseAuthWithGoogle, then TryDownloadFireStore. Credential results
 * run on a private single-thread executor, while Firebase Auth and download completions run on the
 * main thread. TryDownloadFireStore reads the same users/<uid> document and "d" field that
 * FireStoreSaverWorker writes. With no callback set, every outcome is dropped without notice.
 */
package com.gartanex.FireBase;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.gartanex.Utils.JKLogger;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

public class GoogleSignIn {
    /**
     * May be null; every report checks it first, and a later setCallback replaces the receiver for
     * any flow already in progress.
     */
    private static GoogleAuthCallback callback;

    public static void setCallback(GoogleAuthCallback cb) { callback = cb; }

    /**
     * Created on the first SignInGoogle using the current activity, then reused by later calls.
     */
    private static CredentialManager credentialManager;
    /**
     * A single background thread that lives for the whole process, shared by every credential
     * request.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static void SignInGoogle() {
        try {
            if (credentialManager == null) {
                credentialManager = CredentialManager.create(UnityPlayer.currentActivity);
            }

            // Not filtering by authorized accounts lists every Google account on the device, and
            // the server client ID sets the token audience that Firebase checks.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(UnityPlayer.currentActivity.getString(R.string.default_web_client_id))
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            JKLogger.Log("开始请求 Google 凭证...");

            // All calls share one single-thread executor. onResult and onError run on that
            // thread, not the main thread.
            credentialManager.getCredentialAsync(
                    UnityPlayer.currentActivity,
                    request,
                    new CancellationSignal(),
                    executor,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // A null response is reported as EMPTY_CREDENTIAL, and the chain stops
                            // here.
                            if (result != null) {
                                JKLogger.Log("成功获取 Google 凭证");
                                if(callback != null) {
                                    // A successful run delivers onBindStart up to three times:
                                    // here, in handleSignInGoogle, and after Firebase sign-in.
                                    callback.onBindStart();
                                }
                                handleSignInGoogle(result.getCredential());
                            } else {
                                if(callback != null) {
                                    callback.onSignInFail("EMPTY_CREDENTIAL");
                                }
                            }
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            JKLogger.LogError("获取 Google 凭证失败", error);
                            if(callback != null) {
                                callback.onSignInFail("GET_CREDENTIAL_ERROR");
                            }
                        }
                    });
        } catch (Exception e) {
            // Only synchronous exceptions thrown while building or sending the request reach this
            // catch; asynchronous failures arrive through onError.
            JKLogger.LogError("SignInGoogle 异常", e);
            if(callback != null) {
                callback.onSignInFail("EXCEPTION");
            }
        }
    }

    /**
     * Only a CustomCredential of the Google ID token type continues the chain; any other
     * credential ends with INVALID_CREDENTIAL_TYPE.
     */
    private static void handleSignInGoogle(Credential credential) {
        if (credential instanceof CustomCredential && credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            String idToken = googleIdTokenCredential.getIdToken();
            if(callback != null) {
                callback.onBindStart();
            }
            firebaseAuthWithGoogle(idToken);
        } else {
            if(callback != null) {
                callback.onSignInFail("INVALID_CREDENTIAL_TYPE");
            }
        }
    }

    //登录Firebase
    private static void firebaseAuthWithGoogle(String idToken) {
        if (idToken == null || idToken.isEmpty()) {
            if(callback != null) {
                callback.onSignInFail("EMPTY_ID_TOKEN");
            }
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The access token is null, so Firebase authenticates from the ID token alone.
        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);

        JKLogger.Log("开始 FirebaseAuth signInWithCredential...");

        // 使用 Activity 绑定确保回调在主线程
        auth.signInWithCredential(firebaseCredential)
            .addOnCompleteListener(UnityPlayer.currentActivity, task -> {
                if (task.isSuccessful()) {
                    JKLogger.Log("Google 登录成功 -> Firebase 登录完成");
                    if(callback != null) {
                        callback.onBindStart();
                    }
                    // 进入下载云端存档流程
                    TryDownloadFireStore();
                } else {
                    JKLogger.LogError("Google 登录失败", task.getException());
                    if(callback != null) {
                        callback.onSignInFail("FIREBASE_AUTH_FAILED");
                    }
                }
            });
    }

    /**
     * 下载云端存档并写入本地缓存；本地已有缓存时直接回调，下载超时为 15 秒。
     */
    public static void TryDownloadFireStore() {
        // An empty uid ends the flow with NO_UID before any cache or network access.
        String uid = AuthHelper.getUid();
        if (uid.isEmpty()) {
            if (callback != null) {
                callback.onBindFail("NO_UID");
            }
            return;
        }
        // Any cached data for this uid ends the flow with onDocumentExists(true) and no Firestore
        // read, so an existing local copy is not refreshed from the server here.
        if (FireBaseUtils.ReadCacheBindBase64Bytes(uid) != null) {
            // 本地已有缓存
            if (callback != null) callback.onDocumentExists(true);
            return;
        }

        DocumentReference documentRef = FirebaseFirestore.getInstance().collection("users").document(uid);
        // The timeout and the real read race on one source. trySet* accepts only the first
        // outcome, so the task completes once. If the timeout wins, the receiver gets TIMEOUT here
        // and nothing more from the listener below.
        TaskCompletionSource<DocumentSnapshot> tcs = new TaskCompletionSource<>();
        // The handler posts to the main looper, so the timeout runs on the main thread, as the
        // completion listener does.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = () ->
        {
            if (tcs.trySetException(new TimeoutException("FireStore get() 超时"))) {
                if (callback != null) callback.onBindFail("TIMEOUT");
            }
        };
        // Gives the read 15000 ms before the timeout tries to fail the shared task.
        handler.postDelayed(timeout, 15000L);

        // Both outcomes are forwarded with trySet, so a result arriving after the timeout is
        // ignored.
        documentRef.get()
                .addOnSuccessListener(tcs::trySetResult)
                .addOnFailureListener(tcs::trySetException);

        tcs.getTask().addOnCompleteListener(task -> {
            // Cancels the pending timeout when the read finishes first; if the timeout already
            // ran, this has no effect.
            handler.removeCallbacks(timeout);
            if (task.isSuccessful()) {
                DocumentSnapshot doc = task.getResult();
                // Three cases count as no save: a missing document, no "d" field, or a null "d"
                // value.
                if (doc == null || !doc.exists()) {
                    if (callback != null) callback.onNoDocument();
                    return;
                }
                Map<String, Object> map = doc.getData();
                if (map == null || !map.containsKey("d")) {
                    if (callback != null) callback.onNoDocument();
                    return;
                }
                String base64 = (String) map.get("d");
                if (base64 == null) {
                    if (callback != null) callback.onNoDocument();
                    return;
                }
                // The cache is written before the callback, so the receiver reading it in
                // onDocumentExists(false) sees the downloaded data.
                FireBaseUtils.WriteCacheBindBase64(uid, base64);
                if (callback != null) callback.onDocumentExists(false);
            } else if (!(task.getException() instanceof TimeoutException)) {
                if (callback != null) callback.onBindFail("DOWNLOAD_FAILED");
            }
        });
    }

    /**
     * Does nothing when no user is signed in; it neither clears local caches nor notifies the
     * callback.
     */
    public static void SignOut() {
        JKLogger.Log("执行 Firebase signOut");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) return;
        auth.signOut();
    }
}
