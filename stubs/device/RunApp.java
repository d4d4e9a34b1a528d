// Launcher of README's start command, in place of a device: registers the cameras (-Dcameras,
// default 2: 0 back, 1 front), starts AppActivity with -Dparams and -Dimage, taps the dialog's
// views named in -Dtap in order, writes what the window shows to target/screen.png and prints
// which of the dialog's buttons are visible; a picture that Done saved is copied to target/.
// Not a test: a plain `mvn test` leaves it.
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.fenvabex.supergirl.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import wj.utils.base.R;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		for (int i = 0; i < Integer.getInteger("cameras", 2); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(i, info);
		}
		Intent intent = new Intent().putExtra("params", System.getProperty("params"));
		if (System.getProperty("image") != null) {
			intent.setData(Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile()));
		}
		Activity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (String name : System.getProperty("tap", "").split(",")) {
			if (!name.isEmpty() && dialog != null && dialog.isShowing()) {
				System.out.println("tap " + name);
				dialog.findViewById(R.id.class.getField(name).getInt(null)).performClick();
				ShadowLooper.idleMainLooper();
			}
		}
		File saved = new File(activity.getFilesDir(), "screenshot2cpp.jpg");
		if (saved.exists()) {
			Files.copy(saved.toPath(), Paths.get("target/screenshot2cpp.jpg"), StandardCopyOption.REPLACE_EXISTING);
		}
		boolean open = dialog != null && dialog.isShowing();
		View screen = (open ? dialog.getWindow() : activity.getWindow()).getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(open ? "dialog open" : "no dialog open");
		for (String name : new String[] {"btnCameraBack", "btnCameraTake", "btnCameraDone", "btnCameraSwitch", "btnCameraFrame"}) {
			if (open && dialog.findViewById(R.id.class.getField(name).getInt(null)).getVisibility() == View.VISIBLE) {
				System.out.println("visible: " + name);
			}
		}
	}
}
