/*
 * Static logger that writes to Android Log under one tag, with per-level switches set by
 * SetLogLevel. Log and LogWarning pass through printLog, which checks the level flag and then
 * calls PrintNativeLog. While the wtf switch is on, PrintNativeLog sends every level through
 * Log.wtf; otherwise it maps each level to d, w or e.
 */
package com.gartanex.Utils;

import android.util.Log;

public class JKLogger {
    private static boolean m_info = true;
    private static boolean m_warning = true;
    private static boolean m_error = true;
    private static String TAG = "AndroidNative_gartaNex";
    private static boolean m_enableWTFLogging = true;

    public static void SetLogLevel(boolean _info, boolean _warning, boolean _error, boolean isAndroid) {
        m_info = _info;
        m_warning = _warning;
        m_error = _error;
        m_enableWTFLogging = isAndroid;
    }

    public static void Log(String msg) {
        printLog(msg, JK_LoggerLogType.Info);
    }

    public static void LogWarning(String msg) {
        printLog(msg, JK_LoggerLogType.Warning);
    }

    public static void LogError(String msg) {
        if (m_error) printLog(msg, JK_LoggerLogType.Error);
    }


    /**
     * This overload ignores the level flags and the wtf switch. It always logs at error level with
     * the exception's stack trace.
     */
    public static void LogError(String msg, Exception ex) {
        Log.e(TAG, msg, ex);
    }

    private static void printLog(String msg, JK_LoggerLogType logType) {
        boolean result = true;
        if (logType == JK_LoggerLogType.Info) {
            result = m_info;
        }
        if (logType == JK_LoggerLogType.Warning) {
            result = m_warning;
        }
        if (logType == JK_LoggerLogType.Error) {
            result = m_error;
        }
        if (result) {
            int loop_max = 1000;
            // A message over 1000 characters gets an extra notice line first, but the full message
            // is still passed on unsplit.
            if (msg.length() > loop_max) {
                PrintNativeLog("Communication log to big to print it, we need to do something about it", logType);
                PrintNativeLog(msg, logType);
                return;
            }
            PrintNativeLog(msg, logType);
        }
    }

    private static void PrintNativeLog(String msg, JK_LoggerLogType logType) {
        // The wtf switch starts as true, so every level goes through Log.wtf until SetLogLevel
        // passes false for isAndroid.
        if (m_enableWTFLogging) {
            Log.wtf(TAG, msg);
            return;
        }
        switch (logType) {
            case Error:
                Log.e(TAG, msg);
                break;
            case Info:
                Log.d(TAG, msg);
                break;
            case Warning:
                Log.w(TAG, msg);
                break;
            default:
                break;
        }
    }

    public enum JK_LoggerLogType {Info, Warning, Error}
}
