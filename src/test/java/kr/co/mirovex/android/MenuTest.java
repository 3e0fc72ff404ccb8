package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	@Test
	public void layoutsRequestTheirChannelsAndRate() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_layout_4);
			// A logged video request lists its values; the fourth is the channel mask and the
			// fifth the frame rate, so 15 asks for channels 0 to 3 at 7 per second.
			rig.waitForRequest("video \\[\\d+, 0, 3, 15, 7]");
			rig.menu(R.id.menu_layout_9);
			rig.waitForRequest("video \\[\\d+, 0, 3, 511, 2]");
			rig.menu(R.id.menu_layout_16);
			// An equal all-channel request is already logged, so the count must reach two.
			rig.waitFor("16 grid", () -> rig.logged("video \\[\\d+, 0, 3, 65535, 1]") == 2);
		}
	}

	@Test
	public void pauseStopsTheStreamAndResumeAsksAgain() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_pause);
			rig.waitFor("stop", () -> rig.logged("stop live") == 2);
			rig.run(300);
			Date paused = rig.view.liveTime;
			// While paused, no frame may move the live clock over 1.5 s.
			rig.run(1500);
			assertEquals(paused, rig.view.liveTime);
			rig.menu(R.id.menu_pause);
			rig.waitFor("live again", () -> rig.view.liveTime.after(paused));
			assertEquals(2, rig.logged("video \\["));
		}
	}

	@Test
	public void soundSwitchesTheStreamsMedia() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_sound);
			// The third field goes from 3 to 1 and back to 3.
			rig.waitForRequest("video \\[\\d+, 0, 1, 65535, 1]");
			rig.menu(R.id.menu_sound);
			rig.waitFor("media 3", () -> rig.logged("video \\[\\d+, 0, 3, 65535, 1]") == 2);
		}
	}

	@Test
	public void screenshotSavesTheShownCameraOnly() throws Exception
	{
		File folder = new File("/sdcard/Dvr/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		try (LiveRig rig = new LiveRig())
		{
			// before any picture or live time there is nothing to save
			rig.menu(R.id.menu_screenshot);
			rig.waitFor("camera 1", () -> rig.view.liveTime != null
					&& rig.view.channelBitmaps != null && rig.view.channelBitmaps[0] != null);
			// In the grid no single camera is shown, so nothing is written yet.
			rig.menu(R.id.menu_screenshot);
			assertFalse(folder.exists() && folder.list((dir, name) -> name.startsWith("ScreenShot_")).length > 0);
			rig.doubleTap(10, 10);
			rig.run(1100);
			rig.menu(R.id.menu_screenshot);
			rig.run(0);
			assertTrue(ShadowToast.showedToast(rig.activity.getString(R.string.screenshot_saved)));
			// The tap at 10,10 picks channel 0, saved with a name ending _1.jpg and starting with
			// the JPEG marker FF D8.
			File[] shots = folder.listFiles((dir, name) -> name.endsWith("_1.jpg"));
			assertEquals(1, shots.length);
			byte[] jpeg = Files.readAllBytes(shots[0].toPath());
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
		}
		finally
		{
			for (File file : folder.listFiles())
			{
				file.delete();
			}
			folder.delete();
		}
	}

	@Test
	public void playbackControlsSendTheirModesAndTheEndIsShown() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_playback);
			rig.waitFor("playback clock", () -> rig.view.playbackTime != null);
			int[][] controls = {{R.id.menu_fast_forward, 32, 130}, {R.id.menu_fast_forward, 32, 131},
				{R.id.menu_fast_reverse, 512, 130}, {R.id.menu_reverse, 256, 0}, {R.id.menu_normal, 16, 0}};
			for (int[] control : controls)
			{
				rig.menu(control[0]);
				rig.waitForRequest("playback \\[\\d+, 2, \\d+, \\d+, 65535, " + control[1] + ", " + control[2] + ",");
			}
			rig.menu(R.id.menu_play_pause);
			assertEquals(2, rig.view.playMode);
			rig.menu(R.id.menu_play_pause);
			assertEquals(16, rig.view.playMode);
			rig.view.seekDate = new Date(rig.view.playEnd.getTime() - 1000);
			rig.menu(R.id.menu_fast_forward);
			String end = rig.activity.getString(R.string.str_dvrliveview_playback_end_stream);
			rig.waitFor("the end", () -> rig.toasts.contains(end));
			rig.menu(R.id.menu_live);
			rig.waitFor("live again", () -> rig.logged("video \\[") == 2 && rig.view.playbackMode == 0);
		}
	}

	@Test
	public void brightnessAndContrastChangeOnlyTheShownCamera() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			// With no camera picked, these presses leave both values at 50; each later press moves
			// one by 10.
			rig.menu(R.id.menu_brightness_down);
			rig.menu(R.id.menu_contrast_up);
			rig.doubleTap(10, 10);
			assertEquals(50, rig.view.getBrightness());
			assertEquals(50, rig.view.getContrast());
			rig.menu(R.id.menu_contrast_up);
			rig.menu(R.id.menu_brightness_down);
			assertEquals(60, rig.view.getContrast());
			assertEquals(40, rig.view.getBrightness());
			rig.menu(R.id.menu_contrast_down);
			assertEquals(50, rig.view.getContrast());
		}
	}
}
