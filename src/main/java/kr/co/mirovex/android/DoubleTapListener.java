package kr.co.mirovex.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap on a grid cell shows that cell's camera alone, fitted to the screen; a double
 * tap on the single camera goes back to the grid. The view's next draw applies the change.
 */
final class DoubleTapListener implements GestureDetector.OnDoubleTapListener
{
	private final LiveView view;

	DoubleTapListener(LiveView view)
	{
		this.view = view;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if (view.selectedChannel >= 0)
		{
			view.pendingChannel = -1;
			return true;
		}
		// the same cells and channels as LiveView.drawLayout
		int columns = 4;
		int offset = 0;
		if (view.currentLayout == 1)
		{
			columns = 2;
			offset = view.pageOffset;
		}
		else if (view.currentLayout == 2)
		{
			columns = 3;
			offset = view.pageOffset;
		}
		int cellWidth = view.dstRect.width() / columns;
		int cellHeight = view.dstRect.height() / columns;
		if ((cellWidth <= 0) || (cellHeight <= 0))
		{
			return false;
		}
		int column = Math.min(columns - 1, (int) event.getX() / cellWidth);
		int row = Math.min(columns - 1, (int) event.getY() / cellHeight);
		view.pendingChannel = (offset + row * columns + column) % LiveView.channelCount;
		view.zoomFlag = 0;
		view.fitFlag = 1;
		LiveView.displayMatrix.reset();
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event)
	{
		return false;
	}
}
