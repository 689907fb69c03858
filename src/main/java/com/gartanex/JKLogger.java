package com.gartanex;

import android.util.Log;

/**
 * Logger with separate on/off switches for info, warning and error. All three are on by default.
 */
public class JKLogger {
	private static String TAG = "AndroidNative";
	private static boolean m_info = true;
	private static boolean m_warning = true;
	private static boolean m_error = true;
	private static boolean m_enableWTFLogging = true;

	public static void SetLogLevel(final boolean shouldLogInfo, final boolean shouldLogWarning,
								   final boolean shouldLogError, final boolean enableWTFLogging) {
		m_info = shouldLogInfo;
		m_warning = shouldLogWarning;
		m_error = shouldLogError;
		m_enableWTFLogging = enableWTFLogging;
	}

	/**
	 * Writes a string to the log using "info" log level
	 *
	 * @param message The message to write to the log.
	 */
	public static void Log(final String message) {
		printLog(message, JK_LoggerLogType.Info);
	}

	/**
	 * Writes a string to the log using "warning" log level
	 *
	 * @param message The message to write to the log.
	 */
	public static void LogWarning(final String message) {
		printLog(message, JK_LoggerLogType.Warning);
	}

	/**
	 * Writes a string to the log using "Error" log level
	 *
	 * @param message The message to write to the log.
	 */
	public static void LogError(final String message) {
		printLog(message, JK_LoggerLogType.Error);
	}

	/**
	 * A level switched off through SetLogLevel drops the message before anything is printed.
	 */
	private static void printLog(final String message, final JK_LoggerLogType logType) {
		boolean shouldNotifyMessage = true;
		if (logType == JK_LoggerLogType.Info && !m_info) {
			shouldNotifyMessage = false;
		} else if (logType == JK_LoggerLogType.Warning && !m_warning) {
			shouldNotifyMessage = false;
		} else if (logType == JK_LoggerLogType.Error && !m_error) {
			shouldNotifyMessage = false;
		}

		if (shouldNotifyMessage) {
			// Messages over 1000 characters get a notice line first, then are still printed in
			// full. Logcat itself may cut very long entries.
			if (message.length() > 1000) {
				PrintNativeLog("Communication log to big to print it, we need to do something about it", logType);
				PrintNativeLog(message, logType);
			} else {
				PrintNativeLog(message, logType);
			}
		}
	}

	private static void PrintNativeLog(final String message, final JK_LoggerLogType logType) {
		// When on (the default), every level goes out as wtf and the per-level mapping below is
		// bypassed.
		if (m_enableWTFLogging) {
			Log.wtf(TAG, message);
		} else {
			switch (logType) {
				case Info:
					// Info is written at debug level, not info level.
					Log.d(TAG, message);
					break;
				case Warning:
					Log.w(TAG, message);
					break;
				case Error:
					Log.e(TAG, message);
					break;
			}
		}
	}

	public enum JK_LoggerLogType {
		Info,
		Warning,
		Error
	}
}
