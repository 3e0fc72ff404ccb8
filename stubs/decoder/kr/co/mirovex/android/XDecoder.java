package kr.co.mirovex.android;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the native decoder library, which can't be had here. It hands the decoding to
 * JCodec: one decoder per channel (H.264 for decode_h264, MPEG-4 for decode), the picture
 * written as ARGB into the caller's buffer row by row, with each channel's brightness and
 * contrast (0..100, 50 leaves the picture as it is).
 */
final class XDecoder
{
	private static final int CHANNELS = 16;
	private static final VideoDecoder[][] decoders = new VideoDecoder[2][CHANNELS];
	private static final int[] brightness = new int[CHANNELS];
	private static final int[] contrast = new int[CHANNELS];
	private static final byte[][] planes = new byte[3][1920 * 1088];

	static
	{
		clean();
	}

	private XDecoder()
	{
	}

	/**
	 * Returns width * 10000 + height of the picture written into pixels, or 0 when this data
	 * gave no picture.
	 */
	static int decode_h264(int channel, byte[] data, int length, int[] pixels, int mode, int reset)
	{
		return decodeWith(1, channel, data, length, pixels);
	}

	static int decode(int channel, byte[] data, int length, int[] pixels, int mode)
	{
		return decodeWith(0, channel, data, length, pixels);
	}

	private static synchronized int decodeWith(int type, int channel, byte[] data, int length, int[] pixels)
	{
		if ((channel < 0) || (channel >= CHANNELS))
		{
			return 0;
		}
		if (decoders[type][channel] == null)
		{
			decoders[type][channel] = (type == 1) ? new H264Decoder() : new MPEG4Decoder();
		}
		Picture picture;
		try
		{
			picture = decoders[type][channel].decodeFrame(ByteBuffer.wrap(data, 0, length), planes);
		}
		catch (RuntimeException e)
		{
			// data that does not decode, such as a P frame without its key frame
			return 0;
		}
		if (picture == null)
		{
			return 0;
		}
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		byte[] luma = picture.getPlaneData(0);
		byte[] blue = picture.getPlaneData(1);
		byte[] red = picture.getPlaneData(2);
		int stride = picture.getPlaneWidth(0);
		int chromaStride = picture.getPlaneWidth(1);
		int offset = (brightness[channel] - 50) * 2;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int l = luma[y * stride + x] * contrast[channel] / 50 + 128 + offset;
				int c = (y >> 1) * chromaStride + (x >> 1);
				int u = blue[c];
				int v = red[c];
				pixels[y * width + x] = 0xFF000000
						| (clamp(l + ((359 * v) >> 8)) << 16)
						| (clamp(l - ((88 * u + 183 * v) >> 8)) << 8)
						| clamp(l + ((454 * u) >> 8));
			}
		}
		return width * 10000 + height;
	}

	private static int clamp(int value)
	{
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * With get 1 this returns the channel's brightness and changes nothing; otherwise it sets it.
	 */
	static synchronized int setBrightness(int channel, int value, int get)
	{
		if (get != 1)
		{
			brightness[channel] = value;
		}
		return brightness[channel];
	}

	static synchronized int setContrast(int channel, int value, int get)
	{
		if (get != 1)
		{
			contrast[channel] = value;
		}
		return contrast[channel];
	}

	/**
	 * Drops every channel's decoder and settings.
	 */
	static synchronized void clean()
	{
		Arrays.fill(decoders[0], null);
		Arrays.fill(decoders[1], null);
		Arrays.fill(brightness, 50);
		Arrays.fill(contrast, 50);
	}
}
