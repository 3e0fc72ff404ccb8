package kr.co.mirovex.android;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the app against the DVR stand-in for -Dseconds (8 unless
 * given), then what the surface shows goes to target/live.png, with each title and toast shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLive
{
	@Test
	public void start() throws Exception
	{
		try (LiveRig rig = new LiveRig())
		{
			rig.run(Integer.getInteger("seconds", 8) * 1000L);
			try (FileOutputStream out = new FileOutputStream("target/live.png"))
			{
				rig.surface.shown.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			rig.titles.forEach(title -> System.out.println("title: " + title));
			rig.toasts.forEach(toast -> System.out.println("toast: " + toast));
		}
	}
}
