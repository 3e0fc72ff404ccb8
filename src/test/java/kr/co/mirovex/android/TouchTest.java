package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
	/**
	 * The pointer index 1 is packed into the action, so these mark the second finger going down
	 * and up.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Two fingers from span to span * scale about the middle of the view. */
	private static void pinch(LiveRig rig, float span, float scale)
	{
		float x = rig.view.getWidth() / 2f;
		float y = rig.view.getHeight() / 2f;
		rig.touch(MotionEvent.ACTION_DOWN, 0, x - span / 2, y);
		// The fingers start span apart, and the move spreads them to span times scale about the
		// same middle.
		rig.touch(SECOND_DOWN, 10, x - span / 2, y, x + span / 2, y);
		rig.touch(MotionEvent.ACTION_MOVE, 20, x - span * scale / 2, y, x + span * scale / 2, y);
		rig.touch(SECOND_UP, 30, x - span * scale / 2, y, x + span * scale / 2, y);
		rig.touch(MotionEvent.ACTION_UP, 40, x - span * scale / 2, y);
	}

	@Test
	public void doubleTapShowsTheCellsCameraAndGoesBack() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			int width = rig.view.getWidth();
			int height = rig.view.getHeight();
			// This is column 1, row 1 of the 4x4 grid: channel 4 + 1 = 5, requested alone with
			// mask 32, that is 1 << 5.
			rig.doubleTap(width * 3 / 8, height * 3 / 8);
			assertEquals(5, rig.view.selectedChannel);
			assertEquals(1, rig.view.fitFlag);
			rig.waitForRequest("video \\[\\d+, 0, 3, 32, 7]");
			rig.doubleTap(10, 10);
			assertEquals(-1, rig.view.selectedChannel);
			rig.menu(R.id.menu_layout_4);
			rig.waitFor("2x2", () -> rig.view.currentLayout == 1);
			// In 2x2 this is column 1, row 0: channel 1.
			rig.doubleTap(width * 3 / 4, height / 4);
			assertEquals(1, rig.view.selectedChannel);
			rig.doubleTap(10, 10);
			rig.menu(R.id.menu_layout_9);
			rig.waitFor("3x3", () -> rig.view.currentLayout == 2);
			rig.fling(width / 2, height / 2, -300, 0);
			rig.waitFor("page 2", () -> rig.view.pageOffset == 9);
			rig.doubleTap(width / 2, height / 2);
			// Page 2 of 3x3 starts at 9, and the middle cell is index 4, so 13.
			assertEquals(13, rig.view.selectedChannel);
		}
	}

	@Test
	public void flingsChangeTheCameraOrPage() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.doubleTap(10, 10);
			rig.fling(400, 200, -300, 0);
			rig.waitFor("next camera", () -> rig.view.selectedChannel == 1);
			// A downward fling goes back one camera.
			rig.fling(400, 100, 0, 300);
			rig.waitFor("previous camera", () -> rig.view.selectedChannel == 0);
			// A rightward fling from channel 0 wraps round to 15.
			rig.fling(400, 200, 300, 0);
			rig.waitFor("last camera", () -> rig.view.selectedChannel == 15);
			rig.doubleTap(10, 10);
			rig.menu(R.id.menu_layout_4);
			rig.waitFor("2x2", () -> rig.view.currentLayout == 1);
			rig.fling(400, 200, -300, 0);
			rig.waitFor("page 2", () -> rig.view.pageOffset == 4);
			// Page 2 of 2x2 is channels 4 to 7, mask 240.
			rig.waitForRequest("video \\[\\d+, 0, 3, 240, 7]");
		}
	}

	@Test
	public void pinchAndDragZoomWithinBounds() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.doubleTap(10, 10);
			rig.menu(R.id.menu_zoom);
			pinch(rig, 50, 6);
			assertEquals(1, rig.view.zoomFlag);
			float[] values = new float[9];
			rig.run(100);
			// Entry 0 is the x scale; entries 2 and 5 are the x and y offsets.
			LiveView.displayMatrix.getValues(values);
			assertEquals(6, values[0], 0.01);
			// the picture is 176 x 144: 1056 x 864 at this scale
			assertTrue(values[2] <= 0 && values[2] >= rig.view.getWidth() - 1056);
			// Dragging 1000 down and right would push the picture past its top-left corner, so the
			// offsets stop at 0.
			rig.touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
			rig.touch(MotionEvent.ACTION_MOVE, 10, 1100, 1100);
			rig.touch(MotionEvent.ACTION_UP, 20, 1100, 1100);
			rig.run(100);
			LiveView.displayMatrix.getValues(values);
			assertEquals(0, values[2], 0.01);
			assertEquals(0, values[5], 0.01);
			// the view sits below the action bar: a drag moves the picture by the drag alone
			rig.dragOnScreen(300, 300, -20, -10);
			rig.run(100);
			LiveView.displayMatrix.getValues(values);
			assertEquals(-20, values[2], 0.01);
			assertEquals(-10, values[5], 0.01);
		}
	}

	@Test
	public void ptzGesturesMoveAndZoomTheCamera() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.doubleTap(10, 10);
			rig.menu(R.id.menu_ptz);
			rig.menu(R.id.menu_zoom);
			rig.fling(400, 200, -300, 0);
			// The fling becomes pan requests for channel 0 rather than a camera change.
			rig.waitForRequest("ptz \\[0, 5, 6]");
			rig.waitForRequest("ptz \\[0, 1, 0]");
			pinch(rig, 100, 2);
			// A pinch to twice the span becomes a zoom request.
			rig.waitForRequest("ptz \\[0, 14, 1]");
			assertEquals(0, rig.view.selectedChannel);
		}
	}
}
