/*
 * Writes debug and error lines under one tag, which tests filter on.
 */
package wj.utils;

import android.util.Log;

//日志
public class WJLog {
	public static final String TAG = "WJLog";

	public static void LOGD(String msg) {
		Log.d(TAG, msg);
	}

	public static void LOGE(String msg) {
		Log.e(TAG, msg);
	}
}
