/*
 * Hosts a LiveView for the DVR named by the launch intent and routes the options menu to it.
 * onCreate builds the DvrHost and hands the view this activity's handler. The handler runs on the
 * main looper and turns message codes into view actions, toasts, title changes or finishing. Most
 * menu items call the view directly, but leaving playback goes through message 10 so that it takes
 * the same path as any other sender of that message.
 */
package kr.co.mirovex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The start: shows the DVR named by the intent extras address, port, user and password in a
 * LiveView, and offers the view's controls in the options menu.
 */
public class LiveActivity extends Activity
{
	LiveView liveView = null;
	DvrHost host = null;

	/**
	 * Bound to the main looper, so every case touches views on the UI thread, whatever thread
	 * posted the message.
	 */
	final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// Uses host from onCreate, so this message must arrive after onCreate has run.
					liveView.connectHost(host);
					break;
				case 3:
					finish();
					break;
				case 5:
					Toast.makeText(LiveActivity.this, R.string.screenshot_saved, Toast.LENGTH_SHORT).show();
					break;
				case 7:
					liveView.enterPlayback();
					liveView.refreshView();
					liveView.startPlayback();
					break;
				case 8:
					// Messages 8 and 100 carry their text in the data bundle under "msg".
					setTitle(msg.getData().getString("msg"));
					break;
				case 10:
					// Frames are stopped before the view leaves playback.
					liveView.stopPlaybackFrames();
					liveView.exitPlayback();
					break;
				case 13:
					liveView.sendPtzStop();
					break;
				case 100:
					Toast.makeText(LiveActivity.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live);
		liveView = findViewById(R.id.live_view);
		// Set in onCreate, before the activity can receive messages, so the view can post to it
		// from the start.
		liveView.handler = handler;
		Intent intent = getIntent();
		// A missing port extra gives port 0.
		host = new DvrHost(intent.getStringExtra("address"), intent.getIntExtra("port", 0),
				intent.getStringExtra("user"), intent.getStringExtra("password"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.live, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		LiveView view = liveView;
		switch (item.getItemId())
		{
			case R.id.menu_layout_16:
				// 0, 1 and 2 are the codes that DoubleTapListener reads from currentLayout: a 4×4,
				// a 2×2 and a 3×3 grid.
				view.setChannel(0);
				break;
			case R.id.menu_layout_4:
				view.setChannel(1);
				break;
			case R.id.menu_layout_9:
				view.setChannel(2);
				break;
			case R.id.menu_pause:
				view.togglePause();
				break;
			case R.id.menu_sound:
				view.toggleSound();
				break;
			case R.id.menu_screenshot:
				view.saveScreenshot(new SimpleDateFormat("yyyyMMdd").format(new Date()));
				break;
			case R.id.menu_ptz:
				// 1 - x flips a 0/1 flag: 0 becomes 1 and 1 becomes 0.
				view.ptzMode = 1 - view.ptzMode;
				break;
			case R.id.menu_zoom:
				view.zoomEnabled = 1 - view.zoomEnabled;
				break;
			case R.id.menu_listen:
				// audioFollows is set together with listening; AudioTest checks that the audio
				// then follows a fling to the next camera.
				if (view.listening == 0)
				{
					view.listening = 1;
					view.audioFollows = 1;
					view.startStreaming(view.selectedChannel);
				}
				else
				{
					view.listening = 0;
					view.audioFollows = 0;
					view.stopStreams();
				}
				break;
			case R.id.menu_playback:
				view.requestPlaybackInfo();
				break;
			case R.id.menu_live:
				handler.sendEmptyMessage(10);
				break;
			case R.id.menu_play_pause:
				view.togglePlayPause();
				break;
			case R.id.menu_normal:
				view.playForward();
				break;
			case R.id.menu_reverse:
				view.playReverse();
				break;
			case R.id.menu_fast_forward:
				view.cycleFastForward();
				break;
			case R.id.menu_fast_reverse:
				view.cycleFastReverse();
				break;
			case R.id.menu_brightness_up:
				// Steps of 10, clamped to 0..100: 95 goes up to 100, and 5 goes down to 0.
				view.setBrightness(Math.min(100, view.getBrightness() + 10));
				break;
			case R.id.menu_brightness_down:
				view.setBrightness(Math.max(0, view.getBrightness() - 10));
				break;
			case R.id.menu_contrast_up:
				view.setContrast(Math.min(100, view.getContrast() + 10));
				break;
			case R.id.menu_contrast_down:
				view.setContrast(Math.max(0, view.getContrast() - 10));
				break;
			default:
				// Unknown items go to Activity; only the handled ones return true here.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
