/*
 * Image view whose pan and pinch gestures edit its image matrix. Each gesture is measured from a
 * snapshot taken by begin (the matrix, the pointer count and an anchor point), and every move
 * rebuilds the matrix from that snapshot, so offsets replace each other rather than add up. When
 * disabled it returns false, so the touch can reach a view beneath it.
 */
package wj.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

//图片面板：可用时单指移动、双指缩放，不可用时不接收触摸
public class WJImageViewPanel extends ImageView {
	private final Matrix startMatrix = new Matrix();
	private int startPointers;
	private float startX, startY, startSpacing;

	public WJImageViewPanel(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setScaleType(ScaleType.CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The first touch switches from CENTER to MATRIX, copying the centring matrix first so
			// the image does not jump.
			if (getScaleType() != ScaleType.MATRIX) {
				Matrix m = new Matrix(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(m);
			}
			//继续：记下起点
		case MotionEvent.ACTION_POINTER_DOWN:
			begin(event);
			break;
		case MotionEvent.ACTION_MOVE:
			//抬起一指后从剩下的手指重新开始
			if (event.getPointerCount() != startPointers) {
				begin(event);
				break;
			}
			// Example: a start at (50,50) with the finger now at (80,70) shifts the snapshot by
			// (30,20).
			Matrix m = new Matrix(startMatrix);
			if (startPointers == 1) {
				m.postTranslate(event.getX() - startX, event.getY() - startY);
			} else {
				float scale = spacing(event) / startSpacing;
				m.postScale(scale, scale, startX, startY);
			}
			setImageMatrix(m);
			break;
		}
		return true;
	}

	private void begin(MotionEvent event) {
		startMatrix.set(getImageMatrix());
		startPointers = event.getPointerCount();
		startX = event.getX();
		startY = event.getY();
		if (startPointers > 1) {
			startX = (startX + event.getX(1)) / 2;
			startY = (startY + event.getY(1)) / 2;
			startSpacing = spacing(event);
		}
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
