/*
 * Checks decoded pictures on the view's surface: each grid cell's colour, the masking of private
 * zones, black for lost video, and brightness changes.
 */
package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest
{
	@Test
	public void eachCellShowsItsCameraWithZonesMaskedAndNoVideoBlack() throws Exception
	{
		try (LiveRig rig = new LiveRig())
		{
			int width = rig.view.getWidth() / 4;
			int height = rig.view.getHeight() / 4;
			for (int channel : new int[] {0, 6, 11})
			{
				// Channel 6 is at column 6 % 4 = 2 and row 6 / 4 = 1; the point is the centre of
				// that cell.
				int x = channel % 4 * width + width / 2;
				int y = channel / 4 * height + height / 2;
				rig.waitFor("camera " + channel, () -> rig.shows(x, y, DvrStandIn.color(channel)));
			}
			// the private zone of channel 2 covers 60..90 % across and 10..40 % down
			assertEquals(0xFF303030, rig.pixel(2 * width + width * 3 / 4, height / 4));
			// Channel 12's cell, at the bottom left; bit 12 is in the loss mask 0xF000.
			assertEquals(Color.BLACK, rig.pixel(width / 2, 3 * height + height / 2));
		}
	}

	@Test
	public void brightnessUpLightensTheShownCamera() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			rig.doubleTap(10, 10);
			int x = rig.view.getWidth() / 2;
			int y = rig.view.getHeight() / 2;
			rig.waitFor("camera 0", () -> rig.shows(x, y, DvrStandIn.color(0)));
			int before = Color.green(rig.pixel(x, y));
			rig.menu(R.id.menu_brightness_up);
			// Brightness starts at 50, and one step adds 10.
			assertEquals(60, rig.view.getBrightness());
			rig.waitFor("a lighter picture", () -> Color.green(rig.surface.shown.getPixel(x, y)) >= before + 15);
			// 0x141414 adds 20 to each colour channel, and shows allows 24 either way.
			assertTrue(rig.shows(x, y, DvrStandIn.color(0) + 0x141414));
		}
	}
}
