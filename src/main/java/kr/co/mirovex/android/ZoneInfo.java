package kr.co.mirovex.android;

/**
 * The private (masked) zones of one channel. Each zone is x, y, width and height in percent of
 * the picture.
 */
final class ZoneInfo
{
	int channel;
	int[][] rectangles;

	ZoneInfo(int channel, int[][] rectangles)
	{
		this.channel = channel;
		this.rectangles = rectangles;
	}

	/**
	 * Fills every zone of an ARGB picture of width x height with the opaque RGB colour.
	 */
	void apply(int[] pixels, int width, int height, int color)
	{
		for (int[] zone : rectangles)
		{
			int right = Math.min(width, (zone[0] + zone[2]) * width / 100);
			int bottom = Math.min(height, (zone[1] + zone[3]) * height / 100);
			for (int y = zone[1] * height / 100; y < bottom; y++)
			{
				for (int x = zone[0] * width / 100; x < right; x++)
				{
					pixels[y * width + x] = 0xFF000000 | color;
				}
			}
		}
	}
}
