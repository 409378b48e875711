/*
 * Plays the server side of the mirror's UDP talk: the socket bound at the mirror's configured
 * server port waits for packets by type, and each reply goes back to the sender of the last packet
 * received. The tests run in name order and share static state, so the greeting in job07 is what
 * the later jobs build on. offer() plays the server's TCP side.
 */
package rallenex.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rallenex.client.MirrorRunner;

// Jobs 7-10: the mirror's talk with the server, which this test plays on 127.0.0.2 in the mirror's own packet format.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MirrorTalkTest {
	static final int UDP = 54430, TCP = 54431, SERVER = 54432;
	static File dir;
	static MirrorCache share;
	static MirrorRunner runner;
	static DatagramSocket server;
	/**
	 * Set by receive(); reply() needs at least one receive first, because it answers that packet's
	 * sender.
	 */
	static DatagramPacket last;

	@BeforeClass
	public static void startMirror() throws Exception {
		dir = Fixture.start("0200) : " + UDP, "0201) : " + TCP, "0203) : " + SERVER, "0602) : 0");
		Fixture.swf(dir, "share/a.swf", 100);
		server = new DatagramSocket(new InetSocketAddress("127.0.0.2", SERVER));
		// A missing message then fails the test instead of hanging it.
		server.setSoTimeout(20000);
		share = Fixture.share(dir);
		// The socket is bound before the mirror starts, so its first packets don't go to an
		// unbound port.
		runner = new MirrorRunner(share);
	}

	// The next message of this type from the mirror
	static PacketReader receive(int type) throws Exception {
		return new PacketDecoder().decode(last = Fixture.receive(server, type));
	}

	/**
	 * Fields are written in order: an Integer as an int, and anything else cast to String.
	 */
	static DatagramPacket message(int type, Object... fields) throws Exception {
		PacketWriter writer = new PacketWriter();
		writer.writeHeader(type);
		for (Object field : fields) {
			if (field instanceof Integer) writer.writeInt((Integer)field);
			else writer.writeString((String)field);
		}
		return writer.toPacket(last.getAddress(), last.getPort());
	}

	static void reply(int type, Object... fields) throws Exception {
		server.send(message(type, fields));
	}

	// Offers something to the mirror as the server does: GET, the mirror's request, then the body
	static String offer(String from, String offer, byte[] body) throws Exception {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", TCP));
			socket.getOutputStream().write(("GET /SWFCHANSERVEROFFER---" + offer + " HTTP/1.0\r\n\r\n").getBytes());
			String request = Fixture.header(socket.getInputStream());
			// The body is written only if the mirror asks for it, so null is passed only where no
			// request follows.
			if (request.startsWith("GET SWFCHANMIRRORREQ--- ")) {
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(body);
			}
			return request + new String(socket.getInputStream().readAllBytes());
		}
	}

	@Test
	public void job07_greetsTheServerThenSendsStatus() throws Exception {
		assertEquals("?", receive(1000).readString());
		reply(1100);
		PacketReader hello = receive(100);
		assertEquals("Hello!", hello.readString());
		hello.readInt();
		hello.readInt();
		assertEquals(TCP, hello.readInt());
		assertEquals("Anonymous", hello.readString());
		assertEquals(MirrorState.idFile.encodeId(), hello.readString());
		assertEquals("", hello.readString());
		assertEquals(share.imageHash, hello.readString());
		reply(900, "Welcome!");
		PacketReader status = receive(200);
		assertEquals(MirrorState.sessionToken, status.readString());
		assertEquals(share.getVersionTag(), status.readString());
		// The mirror then shows 7 as its count of reflected flashes.
		reply(300, "status", 7, "", "");
		Fixture.await(() -> runner.reflectedFlashes == 7);
	}

	@Test
	public void job07_serverMessagesSetTheMirrorsState() throws Exception {
		// A repeated packet counts once: only the third distinct 500 makes the mirror idle
		DatagramPacket busy = message(500, "Busy");
		// These three sends are one packet; the next reply is the second distinct one, so the
		// state stays 200.
		for (int i = 0; i < 3; ++i) server.send(busy);
		reply(500, "Busy");
		// No change is expected, so there is nothing to await; the pause lets the mirror process
		// the packets first.
		Thread.sleep(500);
		assertEquals(200, runner.state);
		reply(500, "Busy");
		Fixture.await(() -> runner.state == 300);
		reply(1100);
		Fixture.await(() -> runner.state == 100);
		reply(600);
		assertEquals("Hello!", receive(100).readString());
		reply(900, "Welcome back");
		Fixture.await(() -> runner.state == 200);
	}

	@Test
	public void job08_serverReadsTheShareList() throws Exception {
		String response = Fixture.get("127.0.0.2", TCP, "/SHARELOAD" + share.getVersionTag());
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK"));
		String body = response.substring(response.indexOf("\r\n\r\n") + 4);
		// With only a.swf shared, the body is that file's hash bytes; ISO-8859-1 keeps each char
		// to one byte.
		assertEquals(Fixture.hash(new File(dir, "share/a.swf")), ChecksumEncoder.encode(body.getBytes("ISO-8859-1")));
		assertTrue(Fixture.get("127.0.0.2", TCP, "/SHARELOADAAAAAAAAAAA").contains("404 Not Found"));
	}

	@Test
	public void job09_autoMirrorTakesOffersFromTheServerOnly() throws Exception {
		File wanted = Fixture.swf(dir, "archive/w.swf", 500);
		String hash = Fixture.hash(wanted);
		byte[] lists = (hash + ",9,100*AAAAAAAAAAA,9,101*BBBBBBBBBBB,1,102").getBytes();
		assertTrue(offer("127.0.0.1", "LISTS:" + lists.length + ":0", lists).contains("Doesn't work."));
		offer("127.0.0.2", "LISTS:" + lists.length + ":0", lists);
		Fixture.await(() -> share.nextPendingHash().equals(hash));

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A FILE body is the name followed by the file's bytes; 5 is the length of "w.swf".
		file.write("w.swf".getBytes());
		file.write(Files.readAllBytes(wanted.toPath()));
		offer("127.0.0.2", "FILE:5:" + wanted.length(), file.toByteArray());
		Fixture.await(() -> share.nextPendingHash().equals("AAAAAAAAAAA"));
		assertArrayEquals(Files.readAllBytes(wanted.toPath()), Files.readAllBytes(new File(dir, "share_new/w.swf").toPath()));
		assertNotNull(share.findFile(ChecksumEncoder.decode(hash)));
		assertTrue(Files.readAllLines(new File(dir, "ralleNex.dlh").toPath()).contains(hash));

		// A null body works here because after UNAVAILABLE the mirror requests no body.
		offer("127.0.0.2", "UNAVAILABLE", null);
		Fixture.await(() -> share.nextPendingHash().equals(""));
	}

	@Test
	public void job10_newFileBringsByeAndNewTag() throws Exception {
		File dropped = Fixture.swf(dir, "share/dropped.swf", 300);
		String tag = share.getVersionTag();
		// Runs on the test thread, so its effects can be checked at once.
		new RehashTask(share, dropped).run();
		assertEquals("Bye!", receive(400).readString());
		assertNotEquals(tag, share.getVersionTag());
		assertNotNull(share.findFile(ChecksumEncoder.decode(Fixture.hash(dropped))));
		assertEquals("Hello!", receive(100).readString());
	}
}
