// Stand-in for the device's camera: a shadow of android.hardware.Camera whose takePicture hands
// the JPEG callback a real JPEG at the picture size set in the parameters, long side across as a
// sensor gives it, its left half red and its right half blue so that turning and mirroring show.
// Like a device, it refuses parameters whose preview or picture size is not among those it lists.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	@RealObject private Camera camera;

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters parameters) {
		if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())
				|| !parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(parameters);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		int width = size.width, height = size.height;
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Canvas canvas = new Canvas(picture);
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
