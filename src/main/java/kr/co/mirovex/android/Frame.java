package kr.co.mirovex.android;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * One video or audio frame from the DVR, or a 4-byte playback marker.
 */
final class Frame
{
	int channel;
	int subChannel;
	int flags;
	int attributes;
	int streamId;
	// milliseconds, wrapping at 1036800000
	int timestamp;
	// recording time in epoch seconds
	int time;
	int length;
	ByteArrayOutputStream data;

	Date getDate()
	{
		return new Date(time * 1000L);
	}
}
