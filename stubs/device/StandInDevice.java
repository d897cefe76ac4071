// Stand-in for an Android phone, which cannot be had here. It is no emulator: it speaks the device
// side of adb's transport over TCP on 127.0.0.1 so that the real adb server and ddmlib reach it as
// they reach a phone on the network, and keeps a drawn screen and an in-memory storage of files.
//
//   java stubs/device/StandInDevice.java [PORT [WIDTHxHEIGHT]]     (6520 and 480x800 by default)
//   adb connect 127.0.0.1:PORT
//
// Services: shell:CMD and sync: (STAT, RECV, QUIT). The shell answers getprop, screencap PATH and
// the helper /data/local/mobot/ctrl (state, get Display.Resolution, keypress HOME|RETURN|MENU,
// touchtap X Y, touch swipe X1 Y1 X2 Y2 MS, display capture png 0 X Y W H, display mach2Image A B
// RATE); anything else gets a shell's "not found" line.
// A tap leaves a dot on the screen, a swipe a line, a swipe on one point a ring; HOME clears the
// marks, RETURN takes the last one away, MENU shows or hides a menu panel.
// mach2Image looks for picture A inside picture B: RATE is the share of A's pixels, in tenths,
// that must match at one place (8: 80%); a pixel matches when no colour channel differs by more
// than 16. It answers "found at X Y" for the place that matches best, or "not found".

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class StandInDevice {
	static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257,
			CLSE = 0x45534c43;
	static final int VERSION = 0x01000001, MAX_PAYLOAD = 262144, SYNC_DATA = 65536;
	static final String CTRL = "/data/local/mobot/ctrl";
	static final String[][] PROPERTIES = { { "ro.product.name", "standin" },
			{ "ro.product.model", "StandIn" }, { "ro.product.device", "standin" },
			{ "ro.build.version.release", "7.1.2" }, { "ro.build.version.sdk", "25" } };

	record Message(int command, int arg0, int arg1, byte[] data) {
	}

	record StoredFile(byte[] data, int mtime) {
	}

	/** A mark on the screen: a dot (tap), a line (swipe) or a ring (swipe on one point). */
	record Mark(String kind, int x1, int y1, int x2, int y2) {
	}

	final int width, height;
	final Map<String, StoredFile> storage = new ConcurrentHashMap<>();
	final List<Mark> marks = new ArrayList<>();
	boolean menu;
	int captures;

	StandInDevice(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6520;
		String[] size = (args.length > 1 ? args[1] : "480x800").split("x");
		StandInDevice device = new StandInDevice(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("stand-in device listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				new Thread(device.new Connection(socket)::run).start();
			}
		}
	}

	// ---- the transport ----

	class Connection {
		final Socket socket;
		final OutputStream out;
		final Map<Integer, BlockingQueue<Message>> streams = new ConcurrentHashMap<>();
		int maxPayload = MAX_PAYLOAD;
		int nextId = 1;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte[] header = new byte[24];
					in.readFully(header);
					ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
					// Only command, arg0, arg1 and the data length are used; the checksum and
					// magic words are ignored, while a real adbd drops a header whose magic does
					// not match.
					int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt();
					byte[] data = new byte[b.getInt()];
					in.readFully(data);
					// Answers CNXN at once with its own CNXN, whereas a real adbd with
					// authentication on first sends AUTH; this banner carries three properties and
					// no features list, which a real adbd includes.
					if (command == CNXN) {
						maxPayload = Math.min(MAX_PAYLOAD, arg1);
						StringBuilder banner = new StringBuilder("device::");
						for (String[] p : Arrays.copyOf(PROPERTIES, 3))
							banner.append(p[0]).append('=').append(p[1]).append(';');
						send(CNXN, VERSION, MAX_PAYLOAD, banner.toString().getBytes(StandardCharsets.UTF_8));
					} else if (command == OPEN) {
						open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
					} else {
						BlockingQueue<Message> stream = streams.get(arg1);
						if (stream != null)
							stream.add(new Message(command, arg0, arg1, data));
					}
				}
			} catch (IOException e) {
				for (BlockingQueue<Message> stream : streams.values())
					stream.add(new Message(CLSE, 0, 0, new byte[0]));
			}
		}

		void open(int remote, String service) throws IOException {
			// Any other service, such as tcp: or reboot:, is refused with CLSE, whereas a real
			// adbd would open it.
			if (!service.startsWith("shell:") && !service.equals("sync:")) {
				send(CLSE, 0, remote, new byte[0]);
				return;
			}
			Stream stream = new Stream(nextId++, remote);
			streams.put(stream.local, stream.queue);
			send(OKAY, stream.local, remote, new byte[0]);
			new Thread(() -> stream.serve(service)).start();
		}

		synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(0)
					.putInt(command ^ 0xffffffff).put(data);
			out.write(b.array());
			out.flush();
		}

		/** One stream of the connection: a shell command or a sync session. */
		class Stream {
			final int local, remote;
			final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
			final ByteArrayOutputStream received = new ByteArrayOutputStream();

			Stream(int local, int remote) {
				this.local = local;
				this.remote = remote;
			}

			void serve(String service) {
				try {
					if (service.equals("sync:"))
						sync();
					else
						write(shell(service.substring("shell:".length())).getBytes(StandardCharsets.UTF_8));
					send(CLSE, local, remote, new byte[0]);
				} catch (EOFException e) {
					// the server closed the stream
				} catch (IOException | InterruptedException e) {
					System.err.println("stream " + local + ": " + e);
				} finally {
					streams.remove(local);
				}
			}

			/** Takes the next message; data is acknowledged and kept for read. */
			Message next() throws IOException, InterruptedException {
				Message m = queue.take();
				if (m.command() == CLSE)
					throw new EOFException();
				if (m.command() == WRTE) {
					received.write(m.data());
					send(OKAY, local, remote, new byte[0]);
				}
				return m;
			}

			byte[] read(int length) throws IOException, InterruptedException {
				while (received.size() < length)
					next();
				byte[] all = received.toByteArray();
				received.reset();
				received.write(all, length, all.length - length);
				return Arrays.copyOf(all, length);
			}

			void write(byte[] data) throws IOException, InterruptedException {
				for (int offset = 0; offset < data.length; offset += maxPayload) {
					send(WRTE, local, remote, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxPayload)));
					while (next().command() != OKAY)
						;
				}
			}

			void sync() throws IOException, InterruptedException {
				while (true) {
					ByteBuffer request = ByteBuffer.wrap(read(8)).order(ByteOrder.LITTLE_ENDIAN);
					String id = new String(request.array(), 0, 4, StandardCharsets.US_ASCII);
					if (id.equals("QUIT"))
						return;
					String path = new String(read(request.getInt(4)), StandardCharsets.UTF_8);
					StoredFile file = storage.get(path);
					if (id.equals("STAT")) {
						// Every stored path reports a regular file with mode 0100644, and no path
						// is ever a directory, unlike a real device's file system.
						write(syncReply("STAT", file == null ? 0 : 0100644, file == null ? 0 : file.data().length,
								file == null ? 0 : file.mtime()));
					} else if (!id.equals("RECV")) {
						write(syncFail("unsupported request " + id));
					} else if (file == null) {
						write(syncFail("No such file or directory"));
					} else {
						for (int offset = 0; offset < file.data().length; offset += SYNC_DATA) {
							int length = Math.min(SYNC_DATA, file.data().length - offset);
							ByteArrayOutputStream data = new ByteArrayOutputStream();
							data.write(syncReply("DATA", length));
							data.write(file.data(), offset, length);
							write(data.toByteArray());
						}
						write(syncReply("DONE", 0));
					}
				}
			}
		}
	}

	static byte[] syncReply(String id, int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(id.getBytes(StandardCharsets.US_ASCII));
		for (int value : values)
			b.putInt(value);
		return b.array();
	}

	static byte[] syncFail(String message) {
		byte[] text = message.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(syncReply("FAIL", text.length), 8 + text.length));
		return b.position(8).put(text).array();
	}

	// ---- the shell ----

	String shell(String command) {
		String[] words = command.trim().split("\\s+");
		switch (words[0]) {
		case "getprop":
			StringBuilder properties = new StringBuilder();
			// Lists all five properties whatever follows getprop, whereas the real getprop given a
			// name prints only that property's value.
			for (String[] p : PROPERTIES)
				properties.append('[').append(p[0]).append("]: [").append(p[1]).append("]\n");
			return properties.toString();
		case "screencap":
			// Always stores a PNG, while Android's screencap writes raw pixels unless -p is given
			// or the name ends in .png; any path is accepted, with no folder needing to exist.
			if (words.length < 2 || words[words.length - 1].startsWith("-"))
				return "usage: screencap [-p] FILENAME\n";
			store(words[words.length - 1], screen());
			return "";
		case CTRL:
			try {
				return ctrl(Arrays.copyOfRange(words, 1, words.length)) + "\r\n";
			} catch (RuntimeException | IOException e) {
				return "error: " + e.getMessage() + "\r\n";
			}
		default:
			return "/system/bin/sh: " + words[0] + ": not found\n";
		}
	}

	synchronized String ctrl(String[] a) throws IOException {
		String command = String.join(" ", a);
		if (command.equals("state"))
			return "running";
		if (command.equals("get Display.Resolution"))
			return width + "x" + height;
		if (a.length == 2 && a[0].equals("keypress"))
			return keypress(a[1]);
		if (a.length == 3 && a[0].equals("touchtap")) {
			marks.add(new Mark("dot", number(a[1]), number(a[2]), 0, 0));
			return "tap " + a[1] + " " + a[2];
		}
		if (a.length == 7 && command.startsWith("touch swipe ")) {
			Mark mark = new Mark(a[2].equals(a[4]) && a[3].equals(a[5]) ? "ring" : "line", number(a[2]),
					number(a[3]), number(a[4]), number(a[5]));
			marks.add(mark);
			return (mark.kind().equals("ring") ? "long press " + a[2] + " " + a[3]
					: "swipe " + a[2] + " " + a[3] + " " + a[4] + " " + a[5]) + " " + number(a[6]) + "ms";
		}
		if (a.length == 8 && command.startsWith("display capture png ")) {
			int x = Math.max(0, number(a[4])), y = Math.max(0, number(a[5]));
			int w = Math.min(width, number(a[4]) + number(a[6])) - x;
			int h = Math.min(height, number(a[5]) + number(a[7])) - y;
			if (w <= 0 || h <= 0)
				return "error: empty region";
			String path = "/data/local/mobot/capture" + (++captures) + ".png";
			store(path, screen().getSubimage(x, y, w, h));
			return path;
		}
		if (a.length == 5 && command.startsWith("display mach2Image "))
			return match(picture(a[2]), picture(a[3]), number(a[4]));
		return "unknown command: " + command;
	}

	String keypress(String key) {
		switch (key) {
		case "HOME":
			int count = marks.size();
			marks.clear();
			return "HOME: cleared " + count + " marks";
		case "RETURN":
			if (marks.isEmpty())
				return "RETURN: nothing to take back";
			return "RETURN: took back the " + marks.remove(marks.size() - 1).kind();
		case "MENU":
			menu = !menu;
			return "MENU: menu " + (menu ? "shown" : "hidden");
		default:
			return "unknown key " + key;
		}
	}

	static int number(String text) {
		return Integer.parseInt(text);
	}

	void store(String path, BufferedImage image) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		storage.put(path, new StoredFile(png.toByteArray(), (int) (System.currentTimeMillis() / 1000)));
	}

	BufferedImage picture(String path) throws IOException {
		StoredFile file = storage.get(path);
		if (file == null)
			throw new IOException("no picture " + path);
		return ImageIO.read(new ByteArrayInputStream(file.data()));
	}

	/** The screen, drawn with shapes only: a home screen of icons, the marks and the menu. */
	synchronized BufferedImage screen() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(24, 48, 80));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, height / 32);
		int cell = width / 4, icon = cell * 2 / 3;
		for (int i = 0; i < 16; i++) {
			g.setColor(Color.getHSBColor(i / 16f, 0.7f, 0.9f));
			g.fillRoundRect(i % 4 * cell + (cell - icon) / 2, height / 16 + i / 4 * cell, icon, icon, icon / 4, icon / 4);
		}
		for (Mark m : marks) {
			if (m.kind().equals("dot")) {
				g.setColor(Color.RED);
				g.fillOval(m.x1() - 10, m.y1() - 10, 20, 20);
			} else if (m.kind().equals("ring")) {
				g.setColor(Color.YELLOW);
				g.setStroke(new BasicStroke(4));
				g.drawOval(m.x1() - 24, m.y1() - 24, 48, 48);
			} else {
				g.setColor(Color.ORANGE);
				g.setStroke(new BasicStroke(6));
				g.drawLine(m.x1(), m.y1(), m.x2(), m.y2());
			}
		}
		if (menu) {
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, height * 2 / 3, width, height / 3);
			g.setColor(Color.GRAY);
			for (int i = 0; i < 4; i++)
				g.fillRect(width / 10, height * 2 / 3 + height / 24 + i * height / 14, width * 4 / 5, height / 40);
		}
		g.dispose();
		return image;
	}

	/**
	 * A first pass compares every fourth pixel each way at every place; the best place found and
	 * its neighbours are then compared pixel by pixel.
	 */
	static String match(BufferedImage a, BufferedImage b, int rate) {
		int w = a.getWidth(), h = a.getHeight(), bw = b.getWidth(), bh = b.getHeight();
		if (w > bw || h > bh)
			return "not found";
		int[] ap = a.getRGB(0, 0, w, h, null, 0, w), bp = b.getRGB(0, 0, bw, bh, null, 0, bw);
		int bestX = 0, bestY = 0;
		long best = Long.MAX_VALUE;
		for (int y = 0; y + h <= bh; y++)
			for (int x = 0; x + w <= bw; x++) {
				long misses = misses(ap, w, h, bp, bw, x, y, 4, best);
				if (misses < best) {
					best = misses;
					bestX = x;
					bestY = y;
				}
			}
		int foundX = bestX, foundY = bestY;
		best = Long.MAX_VALUE;
		for (int y = Math.max(0, bestY - 4); y <= Math.min(bh - h, bestY + 4); y++)
			for (int x = Math.max(0, bestX - 4); x <= Math.min(bw - w, bestX + 4); x++) {
				long misses = misses(ap, w, h, bp, bw, x, y, 1, best);
				if (misses < best) {
					best = misses;
					foundX = x;
					foundY = y;
				}
			}
		return best * 10 <= (long) w * h * (10 - rate) ? "found at " + foundX + " " + foundY : "not found";
	}

	/** Pixels of a (w x h) that do not match b at (x, y), counting every step-th pixel, up to limit. */
	static long misses(int[] a, int w, int h, int[] b, int bw, int x, int y, int step, long limit) {
		long misses = 0;
		for (int j = 0; j < h && misses < limit; j += step)
			for (int i = 0; i < w; i += step) {
				int p = a[j * w + i], q = b[(y + j) * bw + x + i];
				for (int shift = 0; shift < 24; shift += 8)
					if (Math.abs((p >> shift & 0xff) - (q >> shift & 0xff)) > 16) {
						misses++;
						break;
					}
			}
		return misses;
	}
}
