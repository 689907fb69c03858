/*
 * Static Android helpers that take an activity. They copy text to the clipboard with a toast,
 * vibrate, read the app's version name or code, launch the Play in-app review flow, and hash a
 * string to Base62 SHA-256. Each review method requests a ReviewInfo asynchronously, launches the
 * flow on success and reports to Unity through JKSDK.NoticeUnity. requestReview also reports
 * failures to Unity, while appReview only logs them.
 */
package com.gartanex.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.widget.Toast;

import com.gartanex.JKSDK;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
     public static void Clipboard(String content, Activity activity) {
        // Copying replaces the primary clip with a plain-text item labelled "text", then shows a
        // short toast on the application context.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", content);
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(activity.getApplicationContext(), "Text Copied", Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void Vibrate(long milliseconds, Activity activity) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // The device vibrates for the given milliseconds. Any exception, including a null
            // vibrator service, is swallowed without logging.
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the version name, or an empty string when the package lookup fails.
     */
    public static String getVersion(Activity activity) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = activity
                    .getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Activity activity) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = activity
                    .getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android P the long version code is read and cast to int, which keeps only its
            // low 32 bits. Earlier versions read the int field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A result of 0 means the package lookup failed.
        return versionCode;
    }

    public static void appReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener runs asynchronously after appReview has already returned.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // task2's outcome is never checked, so APP_REVIEW_OK is sent whenever the flow
                // task completes, whether it succeeded or failed.
                flow.addOnCompleteListener(task2 -> {

                    JKSDK.NoticeUnity("OnExecuteEvent", "APP_REVIEW_OK");
                    JKLogger.Log("Rating: launchReviewFlow() success ");
                    // The flow has finished; continue regardless of the result.
                });
                // This line runs right after the flow is launched, before it completes, so it is
                // logged before the success line.
                JKLogger.Log("We can get the ReviewInfo object");

            } else {
                // There was some problem, log or handle the error code.
                // Only a ReviewException has an error code; any other failure logs the exception.
                Exception exception = task.getException();
                // When getException() is null, errorCode is null and is logged as the text "null".
                Object errorCode = exception instanceof ReviewException ? ((ReviewException) exception).getErrorCode() : exception;
                JKLogger.Log("There was some problem, log or handle the error code." + errorCode);
            }
        });
    }

     public static void requestReview(Activity activity) {
        // A null activity is logged as an error and the call returns without notifying Unity.
        if (activity == null) {
            JKLogger.LogError("Activity is null, cannot start review flow.");
            return;
        }

        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(r -> {
                    JKSDK.NoticeUnity("OnExecuteEvent", "APP_REVIEW_FINISHED");
                    JKLogger.Log("launchReviewFlow finished.");
                });
            } else {
                Exception exception = task.getException();
                // Every failure branch sends APP_REVIEW_ERROR to Unity. The branches differ only
                // in what they log: the review error code, the exception message or a generic
                // line.
                if (exception instanceof ReviewException) {
                    int errorCode = ((ReviewException) exception).getErrorCode();
                    JKLogger.LogError("Review failed, code: " + errorCode);
                    JKSDK.NoticeUnity("OnExecuteEvent", "APP_REVIEW_ERROR");
                } else if (exception != null) {
                    JKLogger.LogError("Review failed: " + exception.getMessage());
                    JKSDK.NoticeUnity("OnExecuteEvent", "APP_REVIEW_ERROR");
                } else {
                    JKLogger.LogError("Review failed: unknown error.");
                    JKSDK.NoticeUnity("OnExecuteEvent", "APP_REVIEW_ERROR");
                }
            }
        });
    }


    /**
     * Digit values run 0–9 for digits, 10–35 for uppercase and 36–61 for lowercase, so the
     * encoding is case-sensitive.
     */
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Hashes the UTF-8 bytes of input, reads the hash as an unsigned 256-bit integer and writes it
     * in base 62. A null input throws a NullPointerException, which the catch does not handle.
     */
    public static String getSHA256Base62(String input) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            // 转为BigInteger
            BigInteger num = new BigInteger(1, hash); // 1为正数，无补码负数问题

            StringBuilder sb = new StringBuilder();
            BigInteger base = BigInteger.valueOf(62);

            // Base62 编码
            while (num.compareTo(BigInteger.ZERO) > 0) {
                // Each remainder is the next least significant digit, so digits come out backwards
                // and are reversed at the end. Example: 125 = 2 * 62 + 1 gives remainders 1 then
                // 2, which produces "21".
                BigInteger[] divmod = num.divideAndRemainder(base);
                int index = divmod[1].intValue();
                sb.append(BASE62.charAt(index));
                num = divmod[0];
            }

            return sb.reverse().toString(); // 反转顺序
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // null is returned only when the platform has no SHA-256 provider.
            return null;
        }
    }
}
