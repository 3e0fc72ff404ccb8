/*
 * Checks the start: the login title, then the loading title last, then camera 1's colour in the
 * top-left cell.
 */
package kr.co.mirovex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startLogsInAndShowsTheGrid() throws Exception
	{
		try (LiveRig rig = LiveRig.live())
		{
			assertEquals(rig.activity.getString(R.string.str_dvrliveview_msg_login), rig.titles.get(1));
			assertEquals(rig.activity.getString(R.string.str_dvrliveview_msg_loading_video),
					rig.titles.get(rig.titles.size() - 1));
			int cellWidth = rig.view.getWidth() / 4;
			int cellHeight = rig.view.getHeight() / 4;
			// The middle of the top-left cell of the 4x4 grid must show channel 0's colour.
			rig.waitFor("camera 1", () -> rig.shows(cellWidth / 2, cellHeight / 2, DvrStandIn.color(0)));
		}
	}
}
