package kr.co.mirovex.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands each touch to the view's gesture detector, then lets LiveView.onTouchEvent handle the
 * same event for dragging and pinching.
 */
final class TouchListener implements View.OnTouchListener
{
	private final LiveView view;

	TouchListener(LiveView view)
	{
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		view.gestureDetector.onTouchEvent(event);
		// not consumed, so the view's own onTouchEvent runs next
		return false;
	}
}
