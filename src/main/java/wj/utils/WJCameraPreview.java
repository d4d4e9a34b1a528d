/*
 * Shows a camera's live preview on a SurfaceView: the preview can only start once the surface
 * exists, so surfaceCreated binds the holder and starts it, logging an IOException rather than
 * throwing it.
 */
package wj.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

//相机预览
public class WJCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;

	public WJCameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			WJLog.LOGE("camera preview:" + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	//相机已释放，不再使用
	public void stopPreview() {
		// Once cleared, a later surfaceCreated returns early instead of touching the camera.
		camera = null;
	}
}
