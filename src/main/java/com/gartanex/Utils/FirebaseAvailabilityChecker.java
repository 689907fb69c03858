/*
 * Checks whether a static Firebase-hosted URL can be reached and reports the answer as a boolean
 * on the main thread. check() starts a background thread. That thread skips the probe when
 * LocationUtils reports a Chinese network country code. Otherwise it sends one GET with 5-second
 * connect and read timeouts, and only a 200 or 204 reply counts as available. Any exception or
 * other status leaves the result false.
 */
package com.gartanex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class FirebaseAvailabilityChecker {

    public interface Callback {
        void onResult(boolean available);
    }

    private static final String TEST_URL = "https://www.gstatic.com/firebasejs/";
    private static final int TIMEOUT_MS = 5000;

    public static void check(Context context, Callback callback) {
        // Each call to check starts its own thread, so the network wait never blocks the caller.
        new Thread(() -> {
            boolean available = false;

            boolean isChina = LocationUtils.isChina(context);

            if (isChina)
            {
                Log.w("FirebaseChecker", "User is in China, Firebase likely unavailable.");
            }
            else
            {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(TEST_URL);
                    // The connection is wrapped by Firebase Performance so that this request is
                    // recorded like other instrumented traffic.
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    int code = conn.getResponseCode();
                    Log.d("FirebaseChecker", "HTTP response: " + code);

                    // 允许 200 或 204 状态认为可用
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                        available = true;
                    }
                } catch (Exception e) {
                    Log.w("FirebaseChecker", "Firebase not reachable: " + e.getMessage());
                } finally {
                    // The connection is closed on every outcome, so no socket is left open.
                    if (conn != null) conn.disconnect();
                }
            }

            // 回调在主线程执行
            boolean finalAvailable = available;
            // Posting to the main looper lets the callback touch UI. A null callback means the
            // result is simply dropped.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onResult(finalAvailable);
                }
            });
        }).start();
    }
}
