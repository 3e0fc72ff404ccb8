package kr.co.mirovex.android;

import java.util.Date;
import java.util.Hashtable;

/**
 * What DvrClient reports from the DVR. Each call comes from the client's reader thread, except
 * onLogin and onError, which may also come from its connecting thread.
 */
interface ClientListener
{
	void onLogin(DvrClient source);

	void onOldModel(DvrClient source);

	void onModelInfo(DvrClient source, int value1, int value2, int state);

	void onCameraInfo(DvrClient source, int model, int channels, int level, int caps, int sub, int rev);

	void onChannelInfo(DvrClient source, Hashtable info);

	void onPtzInfo(DvrClient source, int channel, String name);

	void onZoneInfo(DvrClient source, ZoneInfo zone);

	void onVideoReady(DvrClient source, int mask, int state);

	void onStatus(DvrClient source, int value);

	void onProgress(DvrClient source, int value);

	void onPlaybackRange(DvrClient source, Date start, Date end, int code);

	void onFrame(DvrClient source, Frame frame);

	void onPreviewFrame(DvrClient source, Frame frame);

	void onPlaybackFrame(DvrClient source, Frame frame);

	void onError(DvrClient source, String message);
}
