package app.imaging;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi ultrasound probe (the device can't be had here). It listens on this
 * machine on the ports the app connects to: 5002 (image stream out; the app's keepalives in),
 * 5003 (control frames in, status frames out) and 80 (DeviceLink's third socket, held open).
 * Each 5A A5 control frame is answered with a 5A A5 status frame that mirrors its mode (low two
 * bits of byte 2), gain (byte 3) and power bit (0x80; the probe starts powered; frames with 0x20
 * are the app following the probe, and the first frame without 0x20 after them carries the app's
 * power request, as freeze sends it; the frames the app sends while it connects are not taken);
 * the status also goes out every 100 ms. While powered it streams a synthetic echo frame of
 * scanLines x sampleCount bytes (bright layers at set depths) ten times a second, in 525-byte
 * packets: 5A A5 FF 00 5A A5 FF 00, frame id, block number, 512 bytes, 3 padding bytes. lastPacket(first byte) gives the last 5A,
 * 5C, 5E or 5F packet received.
 */
public class ProbeStandIn
{
	public final byte[] frame;
	public volatile boolean powered = true;
	private volatile int mode, gain;
	private final Map<Integer, byte[]> received = new ConcurrentHashMap<>();
	private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile boolean running;

	public ProbeStandIn(int scanLines, int sampleCount)
	{
		frame = new byte[scanLines * sampleCount];
		for (int line = 0; line < scanLines; line++)
		{
			for (int s = 0; s < sampleCount; s++)
			{
				int depth = s * 100 / sampleCount;
				boolean layer = (depth >= 20 && depth < 23) || (depth >= 45 && depth < 48) || (depth >= 70 && depth < 73);
				frame[line * sampleCount + s] = (byte) (layer ? 230 : 16 + (line * 7 + s * 13) % 24);
			}
		}
	}

	public byte[] lastPacket(int firstByte)
	{
		return received.get(firstByte);
	}

	public void start() throws IOException
	{
		running = true;
		for (int port : new int[]{5002, 5003, 80})
		{
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(DriverLink.host), port));
			servers.add(server);
			thread(() -> accept(server, port));
		}
	}

	public void stop()
	{
		running = false;
		for (ServerSocket server : servers)
		{
			close(server);
		}
		for (Socket client : clients)
		{
			close(client);
		}
		servers.clear();
		clients.clear();
	}

	private void accept(ServerSocket server, int port)
	{
		while (running)
		{
			try
			{
				Socket client = server.accept();
				client.setTcpNoDelay(true);
				clients.add(client);
				thread(() -> serve(client, port));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket client, int port)
	{
		try
		{
			InputStream raw = client.getInputStream();
			if (port != 5003)
			{
				if (port == 5002)
				{
					thread(() -> stream(client));
				}
				// keepalives on 5002, nothing on 80: read until the app closes
				while (raw.read(new byte[64]) >= 0)
				{
				}
				close(client);
				return;
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
			OutputStream out = client.getOutputStream();
			thread(() -> statusLoop(client, out));
			boolean following = false;
			while (true)
			{
				int first = in.readUnsignedByte();
				int length = (first == 0x5A || first == 0x5C) ? 4 : (first == 0x5E || first == 0x5F) ? 16 : 0;
				if (length == 0)
				{
					continue;
				}
				byte[] packet = new byte[length];
				packet[0] = (byte) first;
				in.readFully(packet, 1, length - 1);
				received.put(first, packet);
				if (first == 0x5A)
				{
					if ((packet[2] & 0x20) != 0)
					{
						following = true;
					}
					else if (following)
					{
						powered = (packet[2] & 0x80) != 0;
						following = false;
					}
					mode = packet[2] & 0x03;
					gain = packet[3] & 0x7F;
					sendStatus(out);
				}
			}
		}
		catch (IOException e)
		{
			close(client);
		}
	}

	private void sendStatus(OutputStream out) throws IOException
	{
		synchronized (out)
		{
			out.write(new byte[]{0x5A, (byte) 0xA5, (byte) ((powered ? 0x80 : 0) | mode), (byte) gain});
		}
	}

	// the app reads and writes its status link on one thread, so a status also goes out every 100 ms
	private void statusLoop(Socket client, OutputStream out)
	{
		try
		{
			while (running)
			{
				sendStatus(out);
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			close(client);
		}
	}

	// one frame every 100 ms to one image-stream client while powered, until it goes away
	private void stream(Socket client)
	{
		int blocks = frame.length / 512;
		byte[] packets = new byte[blocks * 525];
		for (int b = 0; b < blocks; b++)
		{
			System.arraycopy(new byte[]{0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0}, 0, packets, b * 525, 8);
			packets[b * 525 + 9] = (byte) b;
			System.arraycopy(frame, b * 512, packets, b * 525 + 10, 512);
		}
		try
		{
			OutputStream out = client.getOutputStream();
			for (int id = 1; running; id = id % 255 + 1)
			{
				if (powered)
				{
					for (int b = 0; b < blocks; b++)
					{
						packets[b * 525 + 8] = (byte) id;
					}
					out.write(packets);
				}
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			close(client);
		}
	}

	private static void thread(Runnable body)
	{
		Thread t = new Thread(body, "ProbeStandIn");
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
		}
	}
}
