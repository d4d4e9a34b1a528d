/*
 * Robolectric tests that launch AppActivity to drive WJARCameraDialog and check its views, camera
 * use and results. start registers cameras through ShadowCamera, launches the activity with params
 * and an optional image URI, and keeps the newest dialog; helpers look up views by id and read the
 * dialog's private fields "camera", "popImagePanel" and "bgImagePanel" by reflection, so renaming
 * those fields breaks the tests. Camera failures come from swapping the camera shadow with
 * @Config, and closeDialog runs after each test so no dialog carries over.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvabex.supergirl.AppActivity;

import device.DeviceCamera;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import wj.utils.base.R;

@RunWith(RobolectricTestRunner.class)
public class WJARCameraDialogTest {
	/**
	 * Pop image path, used as the first pipe-separated field of params; tests expect its bitmap to
	 * be 48 pixels wide.
	 */
	private static final String POP = "src/main/assets/frame/icons/teal.png";
	/**
	 * Absolute file URI passed as the intent data; its bitmap is expected to be 160 pixels wide.
	 */
	private static final Uri IMAGE = Uri.fromFile(new File("src/main/assets/frame/frames/orange.png").getAbsoluteFile());

	private Activity activity;
	private Dialog dialog;

	//相机：0后置，1前置
	private void start(int cameras, String params, Uri image) {
		// Clearing first drops cameras from an earlier start in the same test; a count of 0 leaves
		// none registered.
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < cameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
		// setup runs onCreate, so the dialog is already shown when this returns; dialog stays null
		// when no dialog was created.
		activity = Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("params", params).setData(image)).setup().get();
		dialog = ShadowDialog.getLatestDialog();
	}

	@After
	public void closeDialog() {
		WJARCameraDialog.close();
	}

	private <T extends View> T view(int id) {
		return dialog.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id) {
		view(id).performClick();
		idleMainLooper();
	}

	/**
	 * Null when no camera was opened, which several tests assert.
	 */
	private Camera camera() {
		return ReflectionHelpers.getField(dialog, "camera");
	}

	private WJImageViewPanel panel(String name) {
		return ReflectionHelpers.getField(dialog, name);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Matches the whole message exactly, so any change in wording fails the test.
	 */
	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag(WJLog.TAG).stream().anyMatch(log -> log.msg.equals(msg));
	}

	/**
	 * With one camera, a second show replaces the first dialog, fills the screen height, previews
	 * camera 0 centred vertically and offers only Take, with the pop panel stacked above the
	 * preview.
	 */
	@Test
	public void showDismissesTheEarlierDialogAndPreviewsCameraZeroUnderThePopImage() {
		start(1, POP, null);
		Dialog earlier = dialog;
		assertTrue(WJARCameraDialog.show(activity, null, POP + "|1|0|0|0"));
		dialog = ShadowDialog.getLatestDialog();
		idleMainLooper();
		assertFalse(earlier.isShowing());
		assertTrue(dialog.isShowing());
		assertEquals(WJUtils.getScreenSize().y, dialog.getWindow().getAttributes().height);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		ViewGroup previewPanel = view(R.id.cameraPreviewPanel);
		View preview = previewPanel.getChildAt(0);
		// Equal margins: a 600-pixel preview in an 800-pixel panel must sit at top 100, within one
		// pixel.
		assertEquals(previewPanel.getHeight() - preview.getHeight(), 2 * preview.getTop(), 1);
		assertTrue(shown(R.id.btnCameraTake));
		assertFalse(shown(R.id.btnCameraDone) || shown(R.id.btnCameraSwitch) || shown(R.id.btnCameraFrame));
		ViewGroup layer = view(R.id.cameraContent);
		// A higher child index draws later, so the pop image lies on top.
		assertTrue(layer.indexOfChild(panel("popImagePanel")) > layer.indexOfChild(previewPanel));
		assertEquals(48, bitmap(panel("popImagePanel")).getWidth());
	}

	/**
	 * Null params create no dialog and log the reason; an empty string returns false, and the
	 * dialog shown before is no longer showing.
	 */
	@Test
	public void emptyParamsAreRefused() {
		start(1, null, null);
		assertNull(dialog);
		assertTrue(logged("show arcamera: params is null."));
		start(1, POP, null);
		assertFalse(WJARCameraDialog.show(activity, null, ""));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Builds an event with pointer ids 0, 1 and so on from x,y pairs; for ACTION_POINTER_DOWN the
	 * caller shifts the pointer index into the action.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The pop is untouchable and an image is given, so drags reach the background panel beneath.
	 */
	@Test
	public void touchesPassAnUntouchablePopToATouchableBackgroundThatMovesAndScales() {
		start(1, POP + "|0|0|1|0", IMAGE);
		ViewGroup layer = view(R.id.cameraContent);
		float[] before = new float[9], moved = new float[9], scaled = new float[9];
		panel("bgImagePanel").getImageMatrix().getValues(before);
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 70));
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 70));
		panel("bgImagePanel").getImageMatrix().getValues(moved);
		// The drag from (50,50) to (80,70) shifts the image by (30,20).
		assertEquals(before[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 20, moved[Matrix.MTRANS_Y], 0.01);
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		// The second finger is pointer index 1, giving two pointers 100 apart with midpoint
		// (100,50).
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 150, 50));
		layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 50, 200, 50));
		panel("bgImagePanel").getImageMatrix().getValues(scaled);
		// Moving them to 200 apart gives scale 200/100 = 2 about that midpoint.
		assertEquals(2 * moved[Matrix.MSCALE_X], scaled[Matrix.MSCALE_X], 0.01);
		// The pop kept CENTER because it never handled ACTION_DOWN, which is where a panel
		// switches to MATRIX.
		assertEquals(ImageView.ScaleType.CENTER, panel("popImagePanel").getScaleType());
	}

	/**
	 * Checks which panel gets CENTER_CROP and which is enabled for two params strings, the second
	 * with only three fields after the path.
	 */
	@Test
	public void fullscreenCountsOnlyWhenNotTouchableAndShortParamsKeepTheDefaults() {
		start(1, POP + "|1|1|0|1", null);
		assertNotEquals(ImageView.ScaleType.CENTER_CROP, panel("popImagePanel").getScaleType());
		assertEquals(ImageView.ScaleType.CENTER_CROP, panel("bgImagePanel").getScaleType());
		assertFalse(panel("bgImagePanel").isEnabled());
		start(1, POP + "|0|1|1", null);
		assertTrue(panel("popImagePanel").isEnabled());
		assertNotEquals(ImageView.ScaleType.CENTER_CROP, panel("popImagePanel").getScaleType());
		assertFalse(panel("bgImagePanel").isEnabled());
	}

	/**
	 * Sums the per-channel differences, loose enough to allow for JPEG compression.
	 */
	private static boolean near(int color, int pixel) {
		return Math.abs(Color.red(color) - Color.red(pixel)) + Math.abs(Color.green(color) - Color.green(pixel))
				+ Math.abs(Color.blue(color) - Color.blue(pixel)) < 60;
	}

	/**
	 * DeviceCamera returns a picture with its long side across, red on the left and blue on the
	 * right; after Take it must cover the screen with red at the top middle, the camera released
	 * and only Done left.
	 */
	@Test
	public void takeCoversTheScreenWithThePictureTurnedForPortrait() {
		start(2, POP, null);
		Camera camera = camera();
		tap(R.id.btnCameraTake);
		Bitmap picture = bitmap(panel("bgImagePanel"));
		// Covering means neither side is short of the screen and one side fits within a pixel, as
		// when scaled to fill while keeping aspect.
		int overWidth = picture.getWidth() - WJUtils.getScreenSize().x, overHeight = picture.getHeight() - WJUtils.getScreenSize().y;
		assertTrue(overWidth >= 0 && overHeight >= 0 && Math.min(overWidth, overHeight) <= 1);
		// Red at the top centre shows the picture was turned a quarter, putting its left half on
		// top.
		assertTrue(near(Color.RED, picture.getPixel(picture.getWidth() / 2, 5)));
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shown(R.id.btnCameraTake) || shown(R.id.btnCameraSwitch));
		assertTrue(shown(R.id.btnCameraDone));
	}

	/**
	 * Switch alternates between cameras 1 and 0, releasing the one it leaves; with a single camera
	 * it reopens camera 0 as a new object.
	 */
	@Test
	public void switchPreviewsTheOtherCameraAndFallsBackToCameraZero() {
		start(2, POP, null);
		Camera back = camera();
		assertTrue(shown(R.id.btnCameraSwitch));
		tap(R.id.btnCameraSwitch);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		tap(R.id.btnCameraSwitch);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		tap(R.id.btnCameraSwitch);
		tap(R.id.btnCameraTake);
		Bitmap mirrored = bitmap(panel("bgImagePanel"));
		// A front-camera picture also comes out mirrored, so blue, not red, is at the top centre.
		assertTrue(near(Color.BLUE, mirrored.getPixel(mirrored.getWidth() / 2, 5)));
		start(1, POP, null);
		Camera only = camera();
		// performClick fires even though Switch is hidden with one camera, so the fallback is
		// tested directly.
		tap(R.id.btnCameraSwitch);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertNotSame(only, camera());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	/**
	 * An image URI skips the camera: the preview panel stays empty and Done is offered at once.
	 */
	@Test
	public void givenImageIsShownWithoutOpeningACamera() {
		start(2, POP, IMAGE);
		assertTrue(shown(R.id.btnCameraDone));
		assertFalse(shown(R.id.btnCameraTake));
		assertEquals(160, bitmap(panel("bgImagePanel")).getWidth());
		assertTrue(panel("bgImagePanel").getVisibility() == View.VISIBLE);
		assertNull(camera());
		assertEquals(0, ((ViewGroup) view(R.id.cameraPreviewPanel)).getChildCount());
	}

	private void assertDoneWithoutCamera() {
		assertTrue(shown(R.id.btnCameraDone));
		assertFalse(shown(R.id.btnCameraTake));
		assertNull(camera());
	}

	/**
	 * With no camera registered, and with the model set to KFOT, no camera opens and Done replaces
	 * Take.
	 */
	@Test
	public void withoutACameraOrOnAKindleFireDoneIsOffered() {
		start(0, POP, null);
		assertDoneWithoutCamera();
		ShadowBuild.setModel("KFOT");
		start(2, POP, null);
		assertDoneWithoutCamera();
	}

	/**
	 * Opening any camera throws; extending DeviceCamera keeps its other behaviour.
	 */
	@Implements(Camera.class)
	public static class BrokenCamera extends DeviceCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BrokenCamera.class)
	public void whenTheCameraFailsToOpenDoneIsOffered() {
		start(1, POP, null);
		assertDoneWithoutCamera();
		// The dialog logs the exception message after "open camera:".
		assertTrue(logged("open camera:Fail to connect to camera service"));
	}

	/**
	 * Every setParameters call throws, so the camera opens but cannot be configured.
	 */
	@Implements(Camera.class)
	public static class RefusingCamera extends DeviceCamera {
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			throw new RuntimeException("setParameters failed");
		}
	}

	/**
	 * The unconfigured camera is still held, and Back must release it.
	 */
	@Test
	@Config(shadows = RefusingCamera.class)
	public void whenTheCameraRefusesItsParametersDoneIsOfferedAndBackReleasesIt() {
		start(1, POP, null);
		Camera camera = camera();
		assertTrue(shown(R.id.btnCameraDone));
		assertFalse(shown(R.id.btnCameraTake));
		tap(R.id.btnCameraBack);
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * Tapping Frame opens a 100 dp strip with one icon per file in frame/icons; clicking an icon
	 * shows a 160-pixel frame whose top-left pixel matches the icon, and a second tap closes the
	 * strip to height 0.
	 */
	@Test
	public void frameStripListsTheIconsAndLaysTheFrameOfTheSameNameOver() throws Exception {
		// Only the trailing field set to 1 differs from the params that left Frame hidden.
		start(1, POP + "|1|0|0|0|1", null);
		View strip = view(R.id.camera_frame_scrollview);
		tap(R.id.btnCameraFrame);
		assertTrue(strip.getVisibility() == View.VISIBLE);
		assertEquals(WJUtils.dip2px(activity, 100), strip.getLayoutParams().height);
		ViewGroup icons = view(R.id.camera_frame_layout);
		assertEquals(activity.getAssets().list("frame/icons").length, icons.getChildCount());
		ImageView icon = (ImageView) icons.getChildAt(1);
		icon.performClick();
		ImageView frame = view(R.id.camera_frame_image);
		assertTrue(frame.getVisibility() == View.VISIBLE);
		assertEquals(160, bitmap(frame).getWidth());
		assertEquals(bitmap(icon).getPixel(0, 0), bitmap(frame).getPixel(0, 0));
		tap(R.id.btnCameraFrame);
		assertTrue(strip.getVisibility() == View.INVISIBLE);
		assertEquals(0, strip.getLayoutParams().height);
	}

	/**
	 * Done writes the content view, at its full width, to screenshot2cpp.jpg in the writable path,
	 * closes the dialog and passes that path to the listener.
	 */
	@Test
	public void doneSavesTheContentWithoutToolbarAndHandsThePathBack() {
		start(1, POP, null);
		tap(R.id.btnCameraTake);
		int width = view(R.id.cameraContent).getWidth();
		tap(R.id.btnCameraDone);
		assertFalse(dialog.isShowing());
		String path = WJUtils.getWriteablePath() + "screenshot2cpp.jpg";
		assertTrue(logged("ardialog result: " + path));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(width, saved.getWidth());
		// Blue at the bottom left is the turned picture's right half.
		assertTrue(near(Color.BLUE, saved.getPixel(10, saved.getHeight() - 10)));
		assertTrue(near(0xff00897b, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
		// A directory in place of the file makes the save fail, so the listener receives null.
		new File(path).delete();
		new File(path).mkdir();
		start(1, POP, null);
		tap(R.id.btnCameraTake);
		tap(R.id.btnCameraDone);
		assertTrue(logged("ardialog result: null"));
	}

	/**
	 * Back dismisses the dialog and releases the open camera.
	 */
	@Test
	public void backDismissesAndReleasesTheCamera() {
		start(1, POP, null);
		Camera camera = camera();
		tap(R.id.btnCameraBack);
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * close dismisses the dialog; a later show builds a new one in its starting state with Take
	 * shown.
	 */
	@Test
	public void closeDismissesAndALaterShowStartsFresh() {
		start(1, POP, null);
		Dialog closed = dialog;
		WJARCameraDialog.close();
		assertFalse(closed.isShowing());
		assertTrue(WJARCameraDialog.show(activity, null, POP));
		dialog = ShadowDialog.getLatestDialog();
		assertNotSame(closed, dialog);
		assertTrue(dialog.isShowing() && shown(R.id.btnCameraTake));
	}
}
