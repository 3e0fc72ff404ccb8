package kr.co.mirovex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.DvrStandIn;

/**
 * Starts the DVR stand-in on a free loopback port and LiveActivity pointed at it, and does the
 * host's part: the view's surface, its callbacks and the main looper.
 */
final class LiveRig implements AutoCloseable
{
	final DvrStandIn dvr;
	final LiveActivity activity;
	final LiveView view;
	final ShadowLiveSurface surface;
	final List<String> titles = new ArrayList<>();
	final List<String> toasts = new ArrayList<>();

	LiveRig() throws Exception
	{
		this("admin", 0x73);
	}

	/** A stand-in started with this password and model; the app logs in as admin/admin. */
	LiveRig(String password, int model) throws Exception
	{
		dvr = new DvrStandIn(0, "admin", password, model);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
				.putExtra("address", InetAddress.getLoopbackAddress().getHostAddress())
				.putExtra("port", dvr.getPort()).putExtra("user", "admin").putExtra("password", "admin");
		activity = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
		view = activity.liveView;
		surface = Shadow.extract(view);
		view.surfaceCreated(surface.holder);
		view.surfaceChanged(surface.holder, 0, view.getWidth(), view.getHeight());
	}

	/** A rig whose live video has started. */
	static LiveRig live() throws Exception
	{
		LiveRig rig = new LiveRig();
		rig.waitFor("live video", () -> rig.view.liveTime != null);
		return rig;
	}

	/** Runs the main looper for a while, noting each title and toast shown. */
	void run(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			while (!looper.isIdle())
			{
				looper.runOneTask();
				String title = String.valueOf(activity.getTitle());
				if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title))
				{
					titles.add(title);
				}
				if (ShadowToast.shownToastCount() > toasts.size())
				{
					toasts.add(ShadowToast.getTextOfLatestToast());
				}
			}
			// the clock moves on alone, so that each task due then runs above, one at a time
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; )
		{
			run(0);
			if (done.getAsBoolean())
			{
				return;
			}
		}
		fail("no " + what + "; requests " + dvr.requests + "; titles " + titles + "; toasts " + toasts);
	}

	/** How many requests the stand-in got that start with this pattern. */
	long logged(String pattern)
	{
		Pattern start = Pattern.compile(pattern);
		return new ArrayList<>(dvr.requests).stream().filter(line -> start.matcher(line).lookingAt()).count();
	}

	void waitForRequest(String pattern) throws InterruptedException
	{
		waitFor("request " + pattern, () -> logged(pattern) > 0);
	}

	/** Waits for a first posted frame and returns its pixel at x, y. */
	int pixel(int x, int y) throws InterruptedException
	{
		waitFor("picture", () -> surface.shown != null);
		return surface.shown.getPixel(x, y);
	}

	void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
	}

	/** Sends a touch through the view's own listener: one pointer per x, y pair. */
	void touch(int action, long time, float... xy)
	{
		view.dispatchTouchEvent(event(action, time, xy));
	}

	/**
	 * A drag through the activity's window, as a finger on the screen gives it: the points are in
	 * the view's coordinates, and the window hands the view its own.
	 */
	void dragOnScreen(float x, float y, float dx, float dy)
	{
		int[] origin = new int[2];
		view.getLocationOnScreen(origin);
		x += origin[0];
		y += origin[1];
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, x, y));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, x + dx, y + dy));
		activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, x + dx, y + dy));
	}

	private static MotionEvent event(int action, long time, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A double tap at x, y, then the draw that applies it. */
	void doubleTap(float x, float y) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		touch(MotionEvent.ACTION_UP, 50, x, y);
		touch(MotionEvent.ACTION_DOWN, 150, x, y);
		touch(MotionEvent.ACTION_UP, 200, x, y);
		waitFor("camera change", () -> view.selectedChannel == view.pendingChannel);
	}

	/** A fling from x, y by dx, dy in 60 ms. */
	void fling(float x, float y, float dx, float dy)
	{
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		for (int i = 1; i <= 5; i++)
		{
			touch(MotionEvent.ACTION_MOVE, i * 10, x + dx * i / 5, y + dy * i / 5);
		}
		touch(MotionEvent.ACTION_UP, 60, x + dx, y + dy);
	}

	/** Whether the surface shows this colour, give or take a little, at x, y. */
	boolean shows(int x, int y, int rgb)
	{
		Bitmap shown = surface.shown;
		for (int shift = 0; (shown != null) && (shift < 24); shift += 8)
		{
			if (Math.abs(((shown.getPixel(x, y) >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 24)
			{
				return false;
			}
		}
		return shown != null;
	}

	@Override
	public void close() throws Exception
	{
		if (view.client != null)
		{
			view.surfaceDestroyed(surface.holder);
		}
		dvr.close();
	}
}
