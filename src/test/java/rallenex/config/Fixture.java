package rallenex.config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

// Test folders, settings, flash files and HTTP requests on loopback.
public final class Fixture {
	public static final BufferedImage ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	// A new folder with a ralleNex.ini of these lines (after the defaults below), loaded as MirrorState
	public static File start(String... lines) throws Exception {
		File dir = Files.createTempDirectory("rallenex").toFile();
		// The share comes from 0500 and 0503 alike, and downloads go to share_new, which is also
		// shared.
		StringBuilder ini = new StringBuilder("0102) : " + new File(dir, "ralleNex.log") + "\n0202) : 127.0.0.2\n0500) : "
				+ new File(dir, "share") + "\n0503) : " + new File(dir, "share") + "\n0505) : " + new File(dir, "share_new") + "\n");
		for (String line : lines) ini.append(line).append('\n');
		Files.write(new File(dir, "ralleNex.ini").toPath(), ini.toString().getBytes(StandardCharsets.UTF_8));
		// MirrorState is global, so each start replaces the previous test's state.
		MirrorState.initialize(new File(dir, "ralleNex.id").getPath(), new File(dir, "ralleNex.ini").getPath());
		return dir;
	}

	// Writes a flash file ("FWS" or "CWS" header, random content) and returns it
	public static File swf(File dir, String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		// The header overwrites the first three random bytes, so size must be at least 3. Names
		// starting with "c" get "CWS".
		System.arraycopy((name.startsWith("c") ? "CWS" : "FWS").getBytes(), 0, data, 0, 3);
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) { out.write(data); }
		return file;
	}

	// Waits up to 10 s for the condition, then asserts it
	public static void await(BooleanSupplier condition) throws Exception {
		// 200 tries of 50 ms make the 10 s.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) Thread.sleep(50);
		if (!condition.getAsBoolean()) throw new AssertionError("condition not met in 10 s");
	}

	// A file's hash text, as the mirror names it in links
	public static String hash(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		// A fresh ChecksumEncoder gives the same hash text the mirror computes.
		return ChecksumEncoder.encode(new ChecksumEncoder().checksum(data, data.length));
	}

	// The share of this folder, once hashed
	public static MirrorCache share(File dir) throws Exception {
		MirrorCache share = new MirrorCache(ICON, ICON, new File(dir, "ralleNex.dlh").getPath(), new File(dir, "ralleNex.hsh").getPath());
		return waitReady(share);
	}

	public static MirrorCache waitReady(MirrorCache share) throws Exception {
		await(() -> share.ready);
		return share;
	}

	// The next message of this type that the mirror sends to the server's socket
	public static DatagramPacket receive(DatagramSocket server, int type) throws Exception {
		while (true) {
			// Datagrams over 16384 bytes would be cut short. Messages of other types are dropped.
			DatagramPacket packet = new DatagramPacket(new byte[16384], 16384);
			server.receive(packet);
			if (new PacketDecoder().decode(packet).messageType == type) return packet;
		}
	}

	// GET path from the given loopback address; the whole response as text
	public static String get(String from, int port, String path) throws Exception {
		try (Socket socket = new Socket()) {
			// Binding to the given loopback address lets a test choose the client address the
			// mirror sees.
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			return read(socket.getInputStream());
		}
	}

	// Reads an HTTP message: its header, then Content-Length bytes (or all until closed)
	public static String read(InputStream in) throws Exception {
		String text = header(in);
		int at = text.indexOf("Content-Length: ");
		// 16 is the length of "Content-Length: ". Without that header, the body is read until the
		// stream ends.
		byte[] body = at < 0 ? in.readAllBytes() : in.readNBytes(Integer.parseInt(text.substring(at + 16, text.indexOf('\r', at))));
		return text + new String(body, StandardCharsets.ISO_8859_1);
	}

	public static String header(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) != -1) head.write(b);
		return head.toString(StandardCharsets.ISO_8859_1);
	}
}
