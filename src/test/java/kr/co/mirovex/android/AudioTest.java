/*
 * Checks audio output through Robolectric's AudioTrack shadow. The byte count of each write is
 * recorded, and a test passes when sound starts, follows the shown camera and then stops.
 */
package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	private final List<Integer> writes = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Stores only the length of each write; frames of 640 bytes are expected.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> writes.add(data.length);

	@Before
	public void listen()
	{
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stopListening()
	{
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/** Waits until the audio stops, and checks that nothing more is written. */
	private void assertSilent(LiveRig rig) throws InterruptedException
	{
		// The first run lets any write already under way finish; the count must then stay put for
		// another 300 ms.
		rig.run(200);
		int written = writes.size();
		rig.run(300);
		assertEquals(written, writes.size());
	}

	@Test
	public void listeningPlaysTheShownCameraAndFollowsItsFling() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			// The top-left cell of the 16-channel grid is channel 0.
			rig.doubleTap(10, 10);
			rig.menu(R.id.menu_listen);
			rig.waitForRequest("audio channel \\[\\d+, 0]");
			rig.waitFor("sound", () -> writes.size() > 3);
			assertEquals(640, (int) writes.get(0));
			// A leftward drag of 300 points moves to channel 1, and a new audio request for that
			// channel is expected.
			rig.fling(400, 200, -300, 0);
			rig.waitForRequest("audio channel \\[\\d+, 1]");
			rig.waitFor("the next camera", () -> rig.view.selectedChannel == 1);
			rig.menu(R.id.menu_listen);
			rig.waitForRequest("close audio");
			assertSilent(rig);
		}
	}

	@Test
	public void playbackPlaysTheRecordingsAudioUntilLive() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.menu(R.id.menu_playback);
			rig.waitFor("recorded sound", () -> writes.size() > 3);
			// Going back to live must stop playback and its audio.
			rig.menu(R.id.menu_live);
			rig.waitForRequest("stop playback");
			assertSilent(rig);
		}
	}
}
