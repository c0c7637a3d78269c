/*
 * Routes log messages either to the Android log or to standard output and error, as sLogMethod
 * selects, and gates each level with a flag. Errors, warnings and info are also appended through
 * FileLogger when file logging is on, while debug and verbose messages go only to the console or
 * Android log. SHOW_DEBUG is public so callers can skip building a message when debug output is
 * off.
 */
package com.sytatec.au.foundation.tool;

import android.util.Log;

/**
 * Platform specific logging implementation. This implementation uses the Android log if this is the target environment.
 * 
 * 
 */

public class LogIncoming {

	private static final String TAG = "IncomingPVN";
	private static boolean sDevBuild = true;
	private static final boolean SHOW_ERROR = true;
	private static boolean SHOW_WARNING = sDevBuild;
	private static final boolean SHOW_INFO = sDevBuild;
	public static final boolean SHOW_DEBUG = sDevBuild;
	private static final boolean USE_FILELOGGER = sDevBuild;

	public enum LogMethod {
		ANDROID, SYSOUT
	}

	/**
	 * ANDROID by default; SYSOUT prints to System.out or System.err instead.
	 */
	private static LogMethod sLogMethod = LogMethod.ANDROID;

	public static void setLogMethod(LogMethod logMethod) {
		sLogMethod = logMethod;
	}

	public static void setDevBuild(boolean showDevInfo) {
		sDevBuild = showDevInfo;
	}

	public static void e(String className, String message, Exception exception) {
		if (SHOW_ERROR) {
			switch (sLogMethod) {
			case ANDROID:
				// The Android line appends the exception message after the text, as "Sync - failed
				// timeout" for class Sync, message failed and exception message timeout; the
				// SYSOUT form leaves it out.
				if (exception != null) {
					Log.e(TAG, className + " - " + message + " "
							+ exception.getMessage());
				} else {
					Log.e(TAG, className + " - " + message);
				}
				break;
			case SYSOUT:
				System.err.print(className + " | " + message + "\n");
				break;
			}
			// The stack trace is printed whichever method is selected.
			if (exception != null) {
				exception.printStackTrace();
			}
			if (USE_FILELOGGER) {
				FileLogger.log(className, message, exception);
			}
		}
	}

	public static void e(String className, String message) {
		// Passes the log tag as the class name and folds className into the message, so the
		// Android line reads "IncomingPVN - Sync - failed" for class Sync and message failed.
		LogIncoming.e(TAG, className + " - " + message, null);
		if (USE_FILELOGGER) {
			FileLogger.log(className, message, null);
		}

	}

	public static void w(String className, String message, Exception exception) {
		if (SHOW_WARNING) {
			switch (sLogMethod) {
			case ANDROID:
				if (exception != null) {
					Log.w(TAG, className + " - " + message + " "
							+ exception.getMessage());
				} else {
					Log.w(TAG, className + " - " + message);
				}
				break;
			case SYSOUT:
				System.err.print(className + " | " + message + "\n");
				break;
			}
			if (exception != null) {
				exception.printStackTrace();
			}
			if (USE_FILELOGGER) {
				FileLogger.log(className, message, exception);
			}
		}
	}

	public static void w(String className, String message) {
		// Same delegation as the two-argument e, at warning level.
		LogIncoming.w(TAG, className + " - " + message, null);
		if (USE_FILELOGGER) {
			FileLogger.log(className, message, null);
		}
	}

	public static void i(String className, String message) {
		if (SHOW_INFO) {
			switch (sLogMethod) {
			case ANDROID:
				Log.i(TAG, className + " - " + message);
				break;
			case SYSOUT:
				System.out.print(className + " | " + message + "\n");
				break;
			}
			if (USE_FILELOGGER) {
				FileLogger.log(className, message, null);
			}
		}
	}

	/**
	 * Debug and verbose output never reaches FileLogger, unlike the other levels.
	 */
	public static void d(String className, String message) {
		if (SHOW_DEBUG) {
			switch (sLogMethod) {
			case ANDROID:
				Log.d(TAG, className + " - " + message);
				break;
			case SYSOUT:
				System.out.print(className + " | " + message + "\n");
				break;
			}
		}
	}

	public static void v(String className, String message) {
		if (SHOW_DEBUG) {
			switch (sLogMethod) {
			case ANDROID:
				Log.v(TAG, className + " - " + message);
				break;
			case SYSOUT:
				System.out.print(className + " | " + message + "\n");
				break;
			}
		}
	}
}
