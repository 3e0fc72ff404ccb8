package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DVR stand-in: a small TCP server on the loopback address that speaks the viewer's wire
 * protocol, so that the app, its start command and its tests have a DVR to open. It is not a
 * real DVR. It checks the user and password it was started with, reports a model (0x73 unless
 * told otherwise) with 16 channels, cameras on the first 12, one PTZ camera (channel 0) and one
 * private zone (channel 2). Each requested camera streams a 176x144 JCodec H.264 picture in
 * its own colour with a moving bar; audio is a tone per channel in 640-byte packets. Playback
 * covers the hour before the last playback info request. Every request is printed and kept in {@link #requests}.
 * Start it with: port [user password [model]].
 */
public final class DvrStandIn implements Closeable
{
	public static final int CHANNELS = 16;
	public static final int CAMERAS = 12;
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private static final String[] NAMES = {"", "login", "model info", "camera info", "ptz info",
		"private zone", "video info", "video", "stop live", "audio channel", "close audio", "ptz",
		"ptz menu", "alive", "playback info", "playback", "playback data", "stop playback"};

	/** Each request as "name [values]", and "closed" when a connection ends. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket server;
	private final String user;
	private final String password;
	private final int model;
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

	public DvrStandIn(int port, String user, String password, int model) throws IOException
	{
		this.user = user;
		this.password = password;
		this.model = model;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						Socket socket = server.accept();
						sockets.add(socket);
						new Session(socket).start();
					}
				}
				catch (IOException e)
				{
					// closed
				}
			}
		}, "DVR stand-in").start();
		System.out.println("DVR stand-in on " + server.getInetAddress().getHostAddress() + ":" + getPort());
	}

	public static void main(String[] args) throws IOException
	{
		new DvrStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "admin",
				args.length > 2 ? args[2] : "admin", args.length > 3 ? Integer.decode(args[3]) : 0x73);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The RGB colour of a camera's picture. */
	public static int color(int channel)
	{
		return Color.HSBtoRGB(channel / (float) CAMERAS, 0.8f, 0.9f) & 0xFFFFFF;
	}

	@Override
	public void close() throws IOException
	{
		server.close();
		synchronized (sockets)
		{
			for (Socket socket : sockets)
			{
				socket.close();
			}
		}
	}

	private static byte[] message(int code, Object... values)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (Object value : values)
		{
			if (value instanceof Integer)
			{
				payload.writeBytes(littleEndian((Integer) value));
			}
			else if (value instanceof String)
			{
				byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
				payload.writeBytes(littleEndian(bytes.length));
				payload.writeBytes(bytes);
			}
			else
			{
				payload.writeBytes((byte[]) value);
			}
		}
		ByteBuffer buffer = ByteBuffer.allocate(8 + payload.size()).order(ByteOrder.LITTLE_ENDIAN);
		return buffer.putInt(code).putInt(payload.size()).put(payload.toByteArray()).array();
	}

	private static byte[] littleEndian(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] encode(H264Encoder encoder, int channel, int step, boolean[] key)
	{
		Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		int rgb = color(channel);
		int r = rgb >> 16;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		Arrays.fill(picture.getPlaneData(0), (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128));
		Arrays.fill(picture.getPlaneData(1), (byte) ((-169 * r - 331 * g + 500 * b) / 1000));
		Arrays.fill(picture.getPlaneData(2), (byte) ((500 * r - 419 * g - 81 * b) / 1000));
		// a white bar moving along the bottom rows
		int left = (step * 8) % (WIDTH - 16);
		for (int y = HEIGHT - 16; y < HEIGHT; y++)
		{
			Arrays.fill(picture.getPlaneData(0), y * WIDTH + left, y * WIDTH + left + 16, (byte) 127);
		}
		VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
				ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
		key[0] = frame.isKeyFrame();
		ByteBuffer data = frame.getData();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return bytes;
	}

	/** A tone of 400 Hz plus 50 Hz a channel: 320 samples of 16-bit PCM at 8 kHz. */
	private static byte[] tone(int channel, int packet)
	{
		ByteBuffer buffer = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 320; i++)
		{
			double t = (packet * 320 + i) / 8000.0;
			buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * (400 + 50 * channel) * t)));
		}
		return buffer.array();
	}

	private final class Session extends Thread
	{
		private final Socket socket;
		private final OutputStream out;
		private int streamId = 0;
		private volatile int credit = 0;
		// the end of the recording, in epoch seconds: the time of the last playback info
		private int recordingEnd = 0;
		private Thread live = null;
		private Thread audio = null;
		private Thread playback = null;

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true)
				{
					byte[] head = new byte[8];
					in.readFully(head);
					ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
					int code = header.getInt();
					byte[] payload = new byte[header.getInt()];
					in.readFully(payload);
					handle(code, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
				}
			}
			catch (IOException e)
			{
				stop(live);
				stop(audio);
				stop(playback);
				log("closed");
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
					// already closed
				}
			}
		}

		private void log(String line)
		{
			System.out.println("DVR stand-in: " + line);
			requests.add(line);
		}

		private String string(ByteBuffer payload)
		{
			byte[] bytes = new byte[payload.getInt()];
			payload.get(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}

		private void handle(int code, ByteBuffer payload) throws IOException
		{
			if ((code < 1) || (code >= NAMES.length))
			{
				log("unknown request " + code);
				return;
			}
			if (code == 1)
			{
				String givenUser = string(payload);
				boolean ok = givenUser.equals(user) && string(payload).equals(password);
				log("login [" + givenUser + "]");
				send(null, message(101, ok ? 0 : 1, 1, 0, 0));
				if (!ok)
				{
					send(null, message(199, "wrong user id or password"));
				}
				return;
			}
			int[] v = new int[payload.remaining() / 4];
			payload.asIntBuffer().get(v);
			log(NAMES[code] + " " + Arrays.toString(v));
			switch (code)
			{
				case 2:
					// caps: 0x40 sub streams with sound, 0x400000 private zones
					send(null, message(102, model, CHANNELS, 1, 0x400040, 0, 0));
					break;
				case 3:
					Object[] names = new Object[CHANNELS + 1];
					names[0] = CHANNELS;
					for (int i = 0; i < CHANNELS; i++)
					{
						names[i + 1] = "CAM " + (i + 1);
					}
					send(null, message(103, names));
					break;
				case 4:
					send(null, message(104, v[0], v[0] == 0 ? "PTZ" : "NONE"));
					break;
				case 5:
					send(null, (v[0] == 2) ? message(105, 2, 1, 60, 10, 30, 30) : message(105, v[0], 0));
					break;
				case 6:
					// the mask marks the channels without video
					send(null, message(106, 0xFFFF & ~((1 << CAMERAS) - 1), 1));
					break;
				case 7:
					live = restart(live, v[0], new Live(v[3], Math.max(1, v[4])));
					break;
				case 8:
					stop(live);
					break;
				case 9:
					audio = restart(audio, v[0], new Audio(v[1]));
					break;
				case 10:
					stop(audio);
					break;
				case 13:
					send(null, message(111, 0));
					break;
				case 14:
					recordingEnd = (int) (System.currentTimeMillis() / 1000);
					send(null, message(110, recordingEnd - 3600, recordingEnd, 0));
					break;
				case 15:
					credit = 0;
					playback = restart(playback, v[0], new Playback(v));
					break;
				case 16:
					// the viewer asks for a batch when its queue runs low and sends 0 once it
					// holds a full one, so frames flow while the last count was above 0
					credit = v[0];
					break;
				case 17:
					stop(playback);
					break;
				default:
					break;
			}
		}

		private Thread restart(Thread old, int id, Runnable stream)
		{
			synchronized (out)
			{
				stop(old);
				streamId = id;
			}
			Thread thread = new Thread(stream, "DVR stand-in stream");
			thread.start();
			return thread;
		}

		private void stop(Thread stream)
		{
			synchronized (out)
			{
				if (stream != null)
				{
					stream.interrupt();
				}
			}
		}

		/** Writes a message unless the stream that made it was stopped. */
		private void send(Thread stream, byte[] message) throws IOException
		{
			synchronized (out)
			{
				if ((stream == null) || !stream.isInterrupted())
				{
					out.write(message);
					out.flush();
				}
			}
		}

		private void frame(int code, int channel, int flags, int attributes, long clock, byte[] data)
				throws IOException
		{
			synchronized (out)
			{
				send(Thread.currentThread(), message(code, channel, 0, flags, attributes, streamId,
						(int) (clock % 1036800000L), (int) (clock / 1000), data.length, data));
			}
		}

		private final class Live implements Runnable
		{
			private final int mask;
			private final int fps;

			Live(int mask, int fps)
			{
				this.mask = mask;
				this.fps = fps;
			}

			@Override
			public void run()
			{
				H264Encoder[] encoders = new H264Encoder[CAMERAS];
				boolean[] key = new boolean[1];
				try
				{
					for (int step = 0; !Thread.currentThread().isInterrupted(); step++)
					{
						for (int channel = 0; channel < CAMERAS; channel++)
						{
							if ((mask & (1 << channel)) == 0)
							{
								continue;
							}
							if (encoders[channel] == null)
							{
								encoders[channel] = H264Encoder.createH264Encoder();
								encoders[channel].setKeyInterval(fps);
							}
							byte[] data = encode(encoders[channel], channel, step, key);
							frame(107, channel, 0, key[0] ? 0 : 2, System.currentTimeMillis(), data);
						}
						Thread.sleep(1000 / fps);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// stopped
				}
			}
		}

		private final class Audio implements Runnable
		{
			private final int channel;

			Audio(int channel)
			{
				this.channel = channel;
			}

			@Override
			public void run()
			{
				try
				{
					for (int packet = 0; (channel >= 0) && (channel < CAMERAS); packet++)
					{
						frame(108, channel, 0, 0, System.currentTimeMillis(), tone(channel, packet));
						Thread.sleep(40);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// stopped
				}
			}
		}

		/**
		 * Plays the hour before the request from the requested day and time: each step is a
		 * frame of every requested camera, the audio of the shown (or first) camera, and a
		 * 4-byte marker, 0, or 2 once the recording ends. Modes 16 and 32 play forward, 256
		 * and 512 back, and modes 32 and 512 at x2 to x16 for args 130 to 133.
		 */
		private final class Playback implements Runnable
		{
			private final int mask;
			private final int audioChannel;
			private final int speed;
			private long clock;

			Playback(int[] v)
			{
				int day = v[2];
				int time = v[3];
				mask = v[4];
				int mode = v[5];
				int arg = v[6];
				audioChannel = (v[8] >= 0) ? v[8] : Integer.numberOfTrailingZeros(mask);
				int times = ((mode == 32) || (mode == 512)) && (arg >= 130) && (arg <= 133) ? 1 << (arg - 129) : 1;
				speed = ((mode == 256) || (mode == 512)) ? -times : times;
				clock = LocalDateTime.of(day / 10000, day / 100 % 100, day % 100, time / 10000,
						time / 100 % 100, time % 100).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			}

			@Override
			public void run()
			{
				long end = (recordingEnd != 0) ? recordingEnd * 1000L : System.currentTimeMillis();
				H264Encoder[] encoders = new H264Encoder[CAMERAS];
				boolean[] key = new boolean[1];
				try
				{
					for (int step = 0; ; step++)
					{
						boolean over = (clock > end) || (clock < end - 3600000L);
						for (int channel = 0; (channel < CAMERAS) && !over; channel++)
						{
							if ((mask & (1 << channel)) == 0)
							{
								continue;
							}
							if (encoders[channel] == null)
							{
								encoders[channel] = H264Encoder.createH264Encoder();
							}
							byte[] data = encode(encoders[channel], channel, step, key);
							awaitCredit();
							frame(107, channel, 0x8000, key[0] ? 0 : 2, clock, data);
						}
						if (!over && (audioChannel < CAMERAS))
						{
							frame(109, audioChannel, 0x8000, 0, clock, tone(audioChannel, step));
						}
						awaitCredit();
						frame(107, 0, 0x8000, 0, clock, littleEndian(over ? 2 : 0));
						if (over)
						{
							return;
						}
						clock += speed * 1000L / 30;
					}
				}
				catch (IOException | InterruptedException e)
				{
					// stopped
				}
			}

			private void awaitCredit() throws InterruptedException
			{
				while (credit <= 0)
				{
					Thread.sleep(5);
				}
			}
		}
	}
}
