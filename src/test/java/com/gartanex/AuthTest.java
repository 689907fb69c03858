/*
 * Exercises AuthHelper's Google bind and sign-in flows on the device, with ShadowCredentialManager
 * supplying the Google credential and DeviceTest resetting the database and Firestore state before
 * each test. bind points FireBaseUtils' cache at a per-test temporary folder and then signs in.
 * mark reaches a user's u/<uid>/d node, which the tests expect to hold this device's ID once it is
 * online. cloudSave writes a Base64 d field into users/<uid>. Tests change that state from
 * outside, as another device would, and then check what AuthHelper sends to Unity.
 */
package com.gartanex;

import android.util.Base64;

import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.FireBaseUtils;
import com.gartanex.FireBase.RealtimeDatabaseManager;
import com.gartanex.host.ShadowCredentialManager;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.DeviceIdHelper;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AuthTest extends DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String bind() throws Exception {
        // Set before signing in, because the bind flow caches a cloud save under this path, as
        // bindWithCloudSaveCachesIt checks.
        FireBaseUtils.InitPersistentDataPath(folder.getRoot().getPath());
        AuthHelper.SignInGoogleToBind();
        UnityHost.settle();
        return AuthHelper.getUid();
    }

    private static DatabaseReference mark(String uid) {
        return RealtimeDatabaseManager.database.getReference("u").child(uid).child("d");
    }

    private static void cloudSave(String uid, String data) {
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .set(Collections.singletonMap("d", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP)), SetOptions.merge());
    }

    @Test
    public void accountInfoWithNobodySignedIn() {
        AuthHelper.CheckLogin();
        // Only the last message is checked, since start may already have sent others.
        assertEquals("LoginStateFormJava(UUID)", unity().get(unity().size() - 1));
        assertEquals("", AuthHelper.GetShowName());
        assertEquals("", AuthHelper.getUid());
        assertTrue(AuthHelper.isAnonymous());
        assertNull(AuthHelper.getValidUser());
    }

    @Test
    public void bindWithoutCloudSave() throws Exception {
        String uid = bind();
        assertTrue(unity().contains("LoginStateFormJava(BIND_GOOGLE)"));
        assertTrue(AuthHelper.InBind());
        assertEquals("Stand-in Player", AuthHelper.GetShowName());
        assertEquals(uid, AuthHelper.getValidUser().getUid());
    }

    @Test
    public void bindWithCloudSaveCachesIt() throws Exception {
        String uid = bind();
        // Leaving the first bind lets the second bind run from the start, this time finding the
        // document.
        AuthHelper.CancelBind();
        cloudSave(uid, "cloud save");
        bind();
        assertTrue(unity().contains("LoginStateFormJava(BIND_DOC_EXISTS)"));
        assertArrayEquals("cloud save".getBytes(), FireBaseUtils.ReadCacheBindBase64Bytes(uid));
    }

    @Test
    public void bindFailsWhenNoCredentialComes() throws Exception {
        ShadowCredentialManager.answerWithError(true);
        try {
            bind();
        } finally {
            // The flag is static in the shadow and outlives this test, so it is cleared in finally
            // even if bind throws; otherwise later tests would get no credential.
            ShadowCredentialManager.answerWithError(false);
        }
        assertTrue(unity().contains("LoginStateFormJava(SIGN_IN_FAIL)"));
        assertFalse(AuthHelper.InBind());
    }

    @Test
    public void bindFinishMarksThisDeviceOnlineAndSaves() throws Exception {
        String uid = bind();
        AuthHelper.BindFinish("ok");
        UnityHost.settle();
        assertFalse(AuthHelper.InBind());
        assertFalse(FireBaseUtils.isLockResolved(activity));
        assertEquals(DeviceIdHelper.getOrCreateUUID(activity), (long) mark(uid).get().getResult().getValue(Long.class));
        // With no local cache file, the save ends in a logged failure message rather than an
        // exception.
        assertTrue(logs("AndroidNative_gartaNex").contains("Save onFailureNo latest cache file"));
    }

    @Test
    public void anotherDeviceKicksThisOne() throws Exception {
        String uid = bind();
        AuthHelper.ConflictCompleteFormUnity();
        UnityHost.settle();
        // Nothing is sent yet, because the node still holds this device's own ID.
        assertFalse(unity().contains("AuthKick()"));
        // Any ID other than this device's counts as another device, so adding 1 is enough.
        mark(uid).setValue(DeviceIdHelper.getOrCreateUUID(activity) + 1);
        UnityHost.settle();
        assertTrue(unity().contains("AuthKick()"));
    }

    @Test
    public void checkLoginOnThisDeviceGoesOnline() throws Exception {
        String uid = bind();
        AuthHelper.CheckLogin();
        UnityHost.settle();
        assertTrue(unity().contains("LoginStateFormJava(Firebase)"));
        assertEquals(DeviceIdHelper.getOrCreateUUID(activity), (long) mark(uid).get().getResult().getValue(Long.class));
        assertFalse(FireBaseUtils.isLockResolved(activity));
        // onResume marks the user online again once the link is down.
        mark(uid).removeValue();
        // onResume runs without a settle, so the read that follows expects the mark to be written
        // already.
        AuthHelper.service.dataConnected = false;
        JKSDK.onResume();
        assertEquals(DeviceIdHelper.getOrCreateUUID(activity), (long) mark(uid).get().getResult().getValue(Long.class));
    }

    @Test
    public void checkLoginAfterAnotherDeviceDownloadsItsSaveOncePer30Seconds() throws Exception {
        String uid = bind();
        FireBaseUtils.StopBind(activity);
        // StopBind comes first, so CheckLogin runs as a plain login and finds the mark naming
        // another device while that device's save sits in Firestore.
        mark(uid).setValue(DeviceIdHelper.getOrCreateUUID(activity) + 1);
        cloudSave(uid, "other device's save");
        AuthHelper.CheckLogin();
        UnityHost.settle();
        assertTrue(unity().contains("StartCheckDocFormJava(" + uid + ")"));
        assertTrue(FireBaseUtils.isLockResolved(activity));
        // The download lands as <uid>_CheckData in the folder that bind set.
        assertEquals("other device's save", new String(Files.readAllBytes(new File(folder.getRoot(), uid + "_CheckData").toPath())));
        AuthHelper.CheckLogin();
        UnityHost.settle();
        // A second CheckLogin within 30 seconds starts no new check, and the lock reads as
        // unresolved again.
        assertEquals(1, unity().stream().filter(m -> m.startsWith("StartCheckDocFormJava")).count());
        assertFalse(FireBaseUtils.isLockResolved(activity));
    }

    @Test
    public void serverTimeIsTheDatabaseClock() {
        AuthHelper.getDBServerTime();
        UnityHost.settle();
        Long stamped = RealtimeDatabaseManager.database.getReference("st").get().getResult().getValue(Long.class);
        // What Unity receives must equal the value stored at st, read back after settle.
        assertEquals("SetServerTime(" + stamped + ")", unity().get(unity().size() - 1));
    }
}
