/*
 * Base class for the device tests. Before each test it clears the plug-in's and Firebase's static
 * state by reflection, signs out, starts the plug-in through UnityHost.start and sets JKLogger's
 * levels, keeping the activity for subclasses. field, unity and logs are the helpers subclasses
 * use to reach private members and to read what was logged under a tag.
 */
package com.gartanex;

import android.app.Activity;

import com.gartanex.AD.AdMobHelper;
import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.FireStoreSaver;
import com.gartanex.host.ShadowCredentialManager;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.JKLogger;
import com.gartanex.Utils.JKSP;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Starts the plug-in as the host example does, on a device where nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public abstract class DeviceTest {
    protected Activity activity;

    @Before
    public void startPlugin() throws Exception {
        // The plug-in's singletons outlive a test; each test starts from a new process's state.
        field(AdMobHelper.class, "instance").set(null, null);
        field(AuthHelper.class, "service").set(null, null);
        field(JKSP.class, "sharedPreferences").set(null, null);
        ((Map<?, ?>) field(FirebaseDatabase.class, "instances").get(null)).clear();
        ((Map<?, ?>) field(FirebaseFirestore.class, "documents").get(FirebaseFirestore.getInstance())).clear();
        FirebaseAuth.getInstance().signOut();
        activity = UnityHost.start();
        FireStoreSaver.cleanup();
        JKLogger.SetLogLevel(true, true, true, false);
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields the class itself declares, not inherited ones;
        // setAccessible lets private fields be read and set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The messages Unity got so far, as method(message). */
    protected static List<String> unity() {
        // The PlatformManager. prefix is dropped, so a message reads like
        // LoginStateFormJava(UUID).
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg.replace("PlatformManager.", "")).collect(Collectors.toList());
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
