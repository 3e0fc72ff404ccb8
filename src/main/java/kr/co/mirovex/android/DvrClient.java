/*
 * Speaks the DVR's framed request and reply protocol over one socket. connect opens the socket on
 * a thread of its own, and that thread stays on as the reader: it cuts each reply into a code and
 * a whole payload, and dispatch parses the payload and calls the listener. The request methods
 * encode their values through send, which queues each complete message on a single-thread
 * executor, so messages go out whole and in call order. close sets the shared closed flag, which
 * both silences callbacks through target() and makes later sends throw, and it queues the socket
 * close behind the pending writes.
 */
package kr.co.mirovex.android;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DVR protocol client. Every message is an int code, an int length and that many bytes of
 * payload; ints are little-endian and a string is an int count and its UTF-8 bytes. One reader
 * thread parses the replies and calls the listener. Requests may come from any thread; they are
 * written in order by one writer thread, so none touches the network on the caller's thread.
 */
final class DvrClient
{
	/**
	 * Read afresh by target() for each callback rather than copied once.
	 */
	ClientListener listener;

	private volatile Socket socket = null;
	private volatile OutputStream out = null;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	/**
	 * Set only by close and never cleared: once true, target() yields null and send refuses, so a
	 * closed client cannot be reused.
	 */
	private volatile boolean closed = false;
	/**
	 * The id of the latest video, channel or playback request; it is only bumped inside the
	 * synchronized request methods, because ++ on a volatile is not atomic.
	 */
	private volatile int streamId = 0;

	DvrClient(ClientListener listener, Context context)
	{
		this.listener = listener;
	}

	/**
	 * Connects on a thread of its own, reports onLogin, then reads replies on that thread until
	 * the stream ends.
	 */
	void connect(final String address, final int port)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					socket = new Socket(address, port);
					// out is set before onLogin so that requests sent from within onLogin find a
					// stream; until then send throws "not connected".
					out = socket.getOutputStream();
					ClientListener target = target();
					if (target != null)
					{
						target.onLogin(DvrClient.this);
					}
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Each reply is read whole into its own buffer before parsing, so a handler
					// that reads fewer fields than were sent still leaves the socket at the next
					// message. Reading past the payload throws EOFException, which ends this loop
					// and reports onError. Closing the socket also lands in the catch, but then
					// target() is null and nothing is reported.
					while (!closed)
					{
						int code = readInt(in);
						byte[] payload = new byte[readInt(in)];
						in.readFully(payload);
						dispatch(code, new DataInputStream(new ByteArrayInputStream(payload)));
					}
				}
				catch (IOException e)
				{
					ClientListener target = target();
					if (target != null)
					{
						target.onError(DvrClient.this, e.getMessage());
					}
				}
			}
		}, "DvrClient reader").start();
	}

	private ClientListener target()
	{
		return closed ? null : listener;
	}

	private void dispatch(int code, DataInputStream in) throws IOException
	{
		// Checked once per message, so a reply parsed after close reaches no listener.
		ClientListener target = target();
		if (target == null)
		{
			return;
		}
		switch (code)
		{
			case 101:
				// a refused login is followed by a 199 message
				if (readInt(in) == 0)
				{
					// Java evaluates arguments left to right, so these readInt calls, and those in
					// the cases below, take the fields in wire order.
					target.onModelInfo(this, readInt(in), readInt(in), readInt(in));
				}
				break;
			case 102:
				target.onCameraInfo(this, readInt(in), readInt(in), readInt(in), readInt(in),
						readInt(in), readInt(in));
				break;
			case 103:
				// Keys are the decimal indices "0", "1" and so on, so the 16th name is under "15".
				Hashtable names = new Hashtable();
				int count = readInt(in);
				for (int i = 0; i < count; i++)
				{
					names.put("" + i, readString(in));
				}
				target.onChannelInfo(this, names);
				break;
			case 104:
				target.onPtzInfo(this, readInt(in), readString(in));
				break;
			case 105:
				int channel = readInt(in);
				// Each zone is four ints in ZoneInfo's order: x, y, width and height.
				int[][] zones = new int[readInt(in)][4];
				for (int[] zone : zones)
				{
					for (int i = 0; i < 4; i++)
					{
						zone[i] = readInt(in);
					}
				}
				target.onZoneInfo(this, new ZoneInfo(channel, zones));
				break;
			case 106:
				target.onVideoReady(this, readInt(in), readInt(in));
				break;
			case 107:
				target.onFrame(this, readFrame(in));
				break;
			case 108:
				target.onPreviewFrame(this, readFrame(in));
				break;
			case 109:
				target.onPlaybackFrame(this, readFrame(in));
				break;
			case 110:
				// Seconds times 1000L is done in long arithmetic; 2,000,000,000 seconds times 1000
				// would overflow an int.
				target.onPlaybackRange(this, new Date(readInt(in) * 1000L), new Date(readInt(in) * 1000L),
						readInt(in));
				break;
			case 111:
				target.onStatus(this, readInt(in));
				break;
			case 199:
				target.onError(this, readString(in));
				break;
			// An unknown code is skipped; its payload was already consumed, so the stream stays
			// aligned.
			default:
				break;
		}
	}

	private static int readInt(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[4];
		in.readFully(bytes);
		// ByteBuffer reads big-endian, so the four little-endian wire bytes are reversed first: 01
		// 00 00 00 reads as 1.
		return ByteBuffer.wrap(LiveView.swapByteOrder(bytes, 4)).getInt();
	}

	private static String readString(DataInputStream in) throws IOException
	{
		// The count is in bytes, not characters: "é" has a count of 2.
		byte[] bytes = new byte[readInt(in)];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static Frame readFrame(DataInputStream in) throws IOException
	{
		Frame frame = new Frame();
		frame.channel = readInt(in);
		frame.subChannel = readInt(in);
		frame.flags = readInt(in);
		frame.attributes = readInt(in);
		frame.streamId = readInt(in);
		frame.timestamp = readInt(in);
		frame.time = readInt(in);
		frame.length = readInt(in);
		// The fields above are read in wire order, and exactly length bytes of data follow them.
		byte[] data = new byte[frame.length];
		in.readFully(data);
		frame.data = new ByteArrayOutputStream(frame.length);
		frame.data.write(data);
		return frame;
	}

	private static void writeInt(ByteArrayOutputStream buffer, int value)
	{
		// ByteBuffer writes big-endian; reversing gives the wire order, so 1 goes out as 01 00 00
		// 00.
		byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
		buffer.write(LiveView.swapByteOrder(bytes, 4), 0, 4);
	}

	/**
	 * Queues one request; each value is an Integer or a String.
	 */
	private void send(int code, Object... values) throws IOException
	{
		// The stream is taken once here, so the queued write uses the stream that was current when
		// the request was made.
		final OutputStream stream = out;
		if ((stream == null) || closed)
		{
			throw new IOException("not connected");
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (Object value : values)
		{
			// Any value that is not a String is cast to Integer; another type throws
			// ClassCastException before anything is queued.
			if (value instanceof String)
			{
				byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
				writeInt(payload, bytes.length);
				payload.write(bytes, 0, bytes.length);
			}
			else
			{
				writeInt(payload, (Integer) value);
			}
		}
		// The whole message is built here so the writer emits it in one write; with a single
		// writer thread, messages never interleave. For example, send(4, 2) becomes code 4, length
		// 4 and then the int 2, twelve bytes in all.
		final ByteArrayOutputStream message = new ByteArrayOutputStream();
		writeInt(message, code);
		writeInt(message, payload.size());
		payload.writeTo(message);
		writer.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					message.writeTo(stream);
					stream.flush();
				}
				catch (IOException e)
				{
					// the reader thread sees the broken stream and reports it
					System.out.println("DvrClient write:" + e);
				}
			}
		});
	}

	/**
	 * Sends what was queued before it, then closes the socket. No callback comes after this.
	 */
	void close()
	{
		// Set before the close is queued, so callbacks stop at once even though earlier writes
		// still go out.
		closed = true;
		writer.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (socket != null)
					{
						socket.close();
					}
				}
				catch (IOException e)
				{
					System.out.println("DvrClient close:" + e);
				}
			}
		});
		// shutdown still runs every task already queued, this close included; sends after this are
		// refused by the closed check.
		writer.shutdown();
	}

	int getStreamId()
	{
		return streamId;
	}

	/**
	 * The channel number the DVR uses in playback, which is the live one.
	 */
	int mapChannel(int channel)
	{
		return channel;
	}

	void login(String userId, String password) throws IOException
	{
		send(1, userId, password);
	}

	void requestModelInfo() throws IOException
	{
		send(2);
	}

	void requestCameraInfo() throws IOException
	{
		send(3);
	}

	void requestPtzInfo(int channel) throws IOException
	{
		send(4, channel);
	}

	void requestPrivateZone(int channel) throws IOException
	{
		send(5, channel);
	}

	void requestVideoInfo() throws IOException
	{
		send(6);
	}

	synchronized void requestVideo(int mode, int media, int channelMask, int fps) throws IOException
	{
		// The id is bumped and the message queued inside the lock, so ids leave in increasing
		// order and getStreamId matches the latest request sent.
		send(7, ++streamId, mode, media, channelMask, fps);
	}

	void stopLive(int channelMask) throws IOException
	{
		send(8, channelMask);
	}

	synchronized void requestChannel(int channel) throws IOException
	{
		send(9, ++streamId, channel);
	}

	void closeStream() throws IOException
	{
		send(10);
	}

	void ptzControl(int channel, int action, int arg) throws IOException
	{
		send(11, channel, action, arg);
	}

	void ptzMenu(int channel, int menu, int direction, int value) throws IOException
	{
		send(12, channel, menu, direction, value);
	}

	void sendAlive() throws IOException
	{
		send(13);
	}

	void requestPlaybackInfo() throws IOException
	{
		send(14);
	}

	synchronized void requestPlayback(int type, int day, int time, int channelMask, int mode, int arg, int len,
			int channel) throws IOException
	{
		send(15, ++streamId, type, day, time, channelMask, mode, arg, len, channel);
	}

	void requestPlaybackData(int count) throws IOException
	{
		send(16, count);
	}

	void stopPlayback() throws IOException
	{
		send(17);
	}
}
