/*
 * Streams queued audio frames to an AudioTrack on a background thread, polling the view's
 * pendingFrames while view.playing holds and stopping when the queue is gone.
 */
package kr.co.mirovex.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import java.util.Vector;

/**
 * Plays the audio frames that the view queues in pendingFrames (8 kHz, mono, 16-bit PCM) while
 * the view is playing, then releases the track.
 */
class StreamTask extends AsyncTask<Void, Void, Void>
{
	private final LiveView view;

	StreamTask(LiveView view)
	{
		this.view = view;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// At least four 640-byte frames: 2560 bytes, or 160 ms of 8 kHz 16-bit mono.
		int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4 * 640);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
				AudioTrack.MODE_STREAM);
		track.play();
		try
		{
			while (view.playing)
			{
				// Re-read on each turn, so setting pendingFrames to null ends the loop.
				Vector frames = view.pendingFrames;
				if (frames == null)
				{
					break;
				}
				Frame frame = null;
				// Locked on the vector so that the emptiness check and the remove happen as one
				// step.
				synchronized (frames)
				{
					if (!frames.isEmpty())
					{
						frame = (Frame) frames.remove(0);
					}
				}
				if (frame == null)
				{
					// Waits 10 ms between polls of an empty queue.
					Thread.sleep(10L);
				}
				else
				{
					byte[] data = frame.data.toByteArray();
					track.write(data, 0, data.length);
				}
			}
		}
		catch (InterruptedException e)
		{
			System.out.println("audio:" + e);
		}
		// Reached both on normal exit and after an interrupt.
		track.stop();
		track.release();
		return null;
	}
}
