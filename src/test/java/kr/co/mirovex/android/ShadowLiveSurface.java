/*
 * Stands in for SurfaceView so that the view's drawing lands in a bitmap the tests can read.
 */
package kr.co.mirovex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a surface: a holder whose canvas draws into a bitmap; each posted frame
 * is kept in shown.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurface extends ShadowSurfaceView
{
	@RealObject
	SurfaceView view;
	volatile Bitmap shown = null;
	private Bitmap drawing = null;

	final FakeSurfaceHolder holder = new FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			if (drawing == null)
			{
				// Created once, at the view's size at first lock, and reused for every later
				// frame.
				drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// An immutable copy, so readers of shown get a whole frame while the next one is
			// drawn.
			shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}
}
