// Stand-in for the device's screen: a shadow of android.view.SurfaceView that creates the surface
// when the view is attached to a window, as the display does, and tells the holder's callbacks.
package device;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	@Implementation
	@Override
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(getFakeSurfaceHolder());
		}
	}
}
