package com.gartanex;

import android.app.Activity;

import com.gartanex.AD.AdMobHelper;
import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.FireStoreSaver;
import com.gartanex.host.ShadowCredentialManager;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.JKLogger;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Starts the plug-in as the host example does, on a device where nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCredentialManager.class)
public abstract class DeviceTest {
    protected Activity activity;

    @Before
    public void startPlugin() throws Exception {
        // The plug-in's singletons outlive a test; each test starts from a new process's state.
        set(AdMobHelper.class, "instance", null);
        set(AuthHelper.class, "service", null);
        FirebaseAuth.getInstance().signOut();
        activity = UnityHost.start();
        FireStoreSaver.cleanup();
        JKLogger.SetLogLevel(true, true, true, false);
    }

    protected static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The messages Unity got so far, as method(message). */
    protected static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg.replace("PlatformManager.", "")).collect(Collectors.toList());
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
