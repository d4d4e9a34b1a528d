/*
 * Static helpers that read screen size, orientation and the files directory through the activity
 * stored by setActivity, which must be called first or those calls throw NullPointerException. The
 * AR camera result flows back through ardialogCallback to whichever listener was set last.
 */
package wj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;

import java.util.function.Consumer;

//工具：屏幕、机型、可写路径，以及把AR相机的结果交给调用者
public class WJUtils {
	private static Activity activity;
	private static Consumer<String> ardialogListener;

	public static void setActivity(Activity a) {
		activity = a;
	}

	public static void setArdialogListener(Consumer<String> listener) {
		ardialogListener = listener;
	}

	public static Point getScreenSize() {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static boolean isLandscape() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	//Kindle Fire HD 8.9
	public static boolean isFire89() {
		return isFireKFJWI() || "KFJWA".equals(Build.MODEL);
	}

	public static boolean isFireKFJWI() {
		return "KFJWI".equals(Build.MODEL);
	}

	public static String getWriteablePath() {
		// Ends with a slash so callers can append a file name directly.
		return activity.getFilesDir().getAbsolutePath() + "/";
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0,
		// so 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	//AR相机的照片路径，保存失败时为null
	public static void ardialogCallback(String path) {
		if (ardialogListener != null) {
			ardialogListener.accept(path);
		}
	}
}
