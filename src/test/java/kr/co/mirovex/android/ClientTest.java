/*
 * Drives DvrClient against DvrStandIn through LiveRig, which runs the activity and its main
 * looper, and checks the requests logged on the DVR side against the view's state. One test uses
 * DvrClient alone, with a counting proxy listener, to check that close stops callbacks.
 */
package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class ClientTest
{
	@Test
	public void openingWalksTheDvrInfoThenStreams() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			// The 16th channel name, under the key "15".
			assertEquals("CAM 16", rig.view.camInfo.get("15"));
			assertEquals("PTZ", rig.view.ptzInfo.get("0"));
			assertEquals("NONE", rig.view.ptzInfo.get("16"));
			assertEquals(1, rig.view.zones[2].rectangles.length);
			// 0xF000 has bits 12 to 15 set.
			assertEquals(0xF000, rig.view.videoLossMask);
			// The zone request for channel 16 is sent exactly once.
			assertEquals(1, rig.logged("private zone \\[16]"));
			// The fields after the stream id are mode 0, media 3, mask 65535 (all 16 channel bits)
			// and rate 1.
			assertEquals(1, rig.logged("video \\[\\d+, 0, 3, 65535, 1]"));
		}
	}

	@Test
	public void aRefusedLoginOrUnsupportedModelClosesTheApp() throws Exception
	{
		// The app logs in as admin/admin, so the password "secret" is refused, and the app must
		// close before asking for model info.
		try (LiveRig rig = new LiveRig("secret", 0x73))
		{
			rig.waitFor("closing", () -> rig.activity.isFinishing());
			assertTrue(ShadowToast.showedToast(rig.activity.getString(R.string.str_dvrliveview_error_cl)
					+ "wrong user id or password"));
			assertEquals(0, rig.logged("model info"));
		}
		try (LiveRig rig = new LiveRig("admin", 0x83))
		{
			rig.waitFor("closing", () -> rig.activity.isFinishing());
			assertTrue(ShadowToast.showedToast(rig.activity.getString(R.string.str_dvrliveview_not_support)));
			assertEquals(0, rig.logged("camera info"));
		}
	}

	@Test
	public void liveFramesOfAnEarlierStreamAreDroppedAndKeepalivesGoOut() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			Frame stale = new Frame();
			// One below the current stream id, so the frame counts as belonging to an earlier
			// stream.
			stale.streamId = rig.view.client.getStreamId() - 1;
			Frame current = new Frame();
			current.streamId = rig.view.client.getStreamId();
			for (Frame frame : new Frame[] {stale, current})
			{
				frame.length = 10;
				frame.data = new ByteArrayOutputStream();
				rig.view.onFrame(rig.view.client, frame);
			}
			assertFalse(rig.view.frameQueue.contains(stale));
			assertTrue(rig.view.frameQueue.contains(current));
			rig.waitForRequest("alive");
		}
	}

	@Test
	public void ptzCommandsReachTheDvr() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.doubleTap(10, 10);
			rig.view.sendPtzAction(4, 3);
			rig.view.sendPtzParam(2, 1, 5);
			rig.waitForRequest("ptz \\[0, 4, 3]");
			rig.waitForRequest("ptz menu \\[0, 2, 1, 5]");
			rig.waitForRequest("ptz \\[0, 1, 0]");
		}
	}

	@Test
	public void playbackFlowsWithinItsCreditAndStops() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_playback);
			rig.waitFor("playback clock", () -> rig.view.playbackTime != null);
			LiveView view = rig.view;
			String day = new SimpleDateFormat("yyyyMMdd").format(view.playStart);
			int time = Integer.parseInt(new SimpleDateFormat("HHmmss").format(view.playStart));
			// The fields after the stream id follow requestPlayback: type 2, the day as yyyyMMdd,
			// the time as HHmmss, mask 65535, mode 16, arg 0, len 30 and channel -1.
			assertEquals(1, rig.logged("playback \\[\\d+, 2, " + day + ", " + time + ", 65535, 16, 0, 30, -1]"));
			assertFalse(view.playbackTime.before(view.playStart));
			rig.menu(R.id.menu_play_pause);
			// While paused, the client grants no frames, so the queue must hold its size over 300
			// ms.
			rig.waitForRequest("playback data \\[0]");
			rig.run(300);
			int held = view.frameQueue.size();
			rig.run(300);
			assertEquals(held, view.frameQueue.size());
			rig.menu(R.id.menu_play_pause);
			// Once resumed, a credit of 1000 is granted more than once.
			rig.waitFor("more frames", () -> rig.logged("playback data \\[1000]") > 1);
			rig.menu(R.id.menu_live);
			rig.waitForRequest("stop playback");
			// A second video request shows that live has restarted.
			rig.waitFor("live again", () -> rig.logged("video \\[") > 1);
		}
	}

	@Test
	public void noCallbackComesAfterClose() throws Exception
	{
		try (DvrStandIn dvr = new DvrStandIn(0, "admin", "admin", 0x73))
		{
			AtomicInteger calls = new AtomicInteger();
			// Every listener call bumps the counter; the returned Integer is ignored, since every
			// ClientListener method is void.
			ClientListener counter = (ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {ClientListener.class}, (proxy, method, args) -> calls.incrementAndGet());
			DvrClient client = new DvrClient(counter, RuntimeEnvironment.getApplication());
			client.connect(InetAddress.getLoopbackAddress().getHostAddress(), dvr.getPort());
			// Waits for onLogin first, so the request below finds a stream.
			await(() -> calls.get() > 0);
			client.requestVideo(0, 3, 1, 30);
			await(() -> calls.get() > 5);
			client.close();
			int seen = calls.get();
			// The DVR sees the socket close only after close's queued task runs; the extra 200 ms
			// allows any late callback to show.
			await(() -> dvr.requests.contains("closed"));
			Thread.sleep(200);
			assertEquals(seen, calls.get());
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 1000 times, 10 ms apart (about 10 s), then fails if the condition still does
		// not hold.
		for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
