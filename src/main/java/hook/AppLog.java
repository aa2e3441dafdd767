/*
 * Writes messages to Android's log at info, warning or error level, all under one fixed tag.
 */
package hook;

import android.util.Log;

/** The app's log, under one tag. */
public final class AppLog {
	private static final String TAG = "jyandroid";

	private AppLog() {}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
