package kr.co.mirovex.android;

/**
 * Plays the recording's audio: the frames that onPlaybackFrame queues, in the same way as the
 * live audio of StreamTask.
 */
final class PlaybackTask extends StreamTask
{
	PlaybackTask(LiveView view)
	{
		super(view);
	}
}
