/*
 * Starts one mirror in file server mode, captures its startup output, and fetches from it over
 * loopback. The tests use distinct source addresses because the server keeps rules per address: a
 * list link belongs to the first address that uses it, and a reconnection that comes too early is
 * refused. A test that changes shared static state restores it in a finally block.
 */
package rallenex.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import rallenex.client.MirrorRunner;

// Jobs 5 (serve a file), 6 (list the share) and 11 (file server mode), over TCP on loopback.
public class ServeTest {
	static final int PORT = 54411;
	static File dir, swf;
	static String printed;

	@BeforeClass
	public static void startFileServer() throws Exception {
		dir = Fixture.start("0700) : true", "0200) : 54410", "0201) : " + PORT, "0701) : letmein", "0706) : true", "0602) : 0");
		swf = Fixture.swf(dir, "share/a.swf", 3000);
		Files.write(new File(dir, "share/notes.txt").toPath(), "plain notes".getBytes());
		// Restored in finally, so a failed start leaves no other test's output redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			new MirrorRunner(Fixture.share(dir));
		} finally {
			System.setOut(out);
		}
		printed = bytes.toString();
	}

	static String body(String response) {
		// Without a blank line, indexOf gives -1 and the body starts at index 3.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void fileServerModeListensOnTcpOnly() throws Exception {
		assertTrue(printed, printed.contains("Listening on " + PORT + " (TCP)."));
		// This bind would throw if the mirror held 54410, so success shows it opened no UDP port.
		new DatagramSocket(54410).close();
		assertTrue(Fixture.get("127.0.0.1", PORT, "/nothing").contains("ralleNex (file server mode) - 404 Not Found"));
	}

	@Test
	public void listedLinksServeTheFilesAndCountThem() throws Exception {
		assertFalse(Fixture.get("127.0.0.1", PORT, "/").contains("a.swf"));
		// Uses the same address as the links below, since a list link is private to its first
		// user.
		String list = Fixture.get("127.0.0.10", PORT, "/letmein");
		assertTrue(list.contains("ralleNex (file server mode)"));
		int sent = MirrorState.idFile.stats.summarize(false)[2];
		for (String[] file : new String[][] {{"a.swf", "application/x-shockwave-flash"}, {"notes.txt", "text/plain"}}) {
			int at = list.indexOf("href=\"share/" + file[0] + "?");
			assertTrue(list, at > 0);
			// at + 6 skips href=" and the path runs to the closing quote, query included.
			String response = Fixture.get("127.0.0.10", PORT, "/" + list.substring(at + 6, list.indexOf('"', at + 6)));
			assertTrue(response, response.startsWith("HTTP/1.1 200 OK") && response.contains("Content-Type: " + file[1]));
			assertEquals(new String(Files.readAllBytes(new File(dir, "share/" + file[0]).toPath()), "ISO-8859-1"), body(response));
		}
		Fixture.await(() -> MirrorState.idFile.stats.summarize(false)[2] == sent + 2); // recorded after sending
		assertTrue(Fixture.get("127.0.0.1", PORT, "/icon.png").contains("Content-Type: image/png"));
		assertTrue(Fixture.get("127.0.0.1", PORT, "/favicon.ico").contains("Content-Type: image/png"));
	}

	@Test
	public void linkRules() throws Exception {
		String token = MirrorState.sessionToken, hash = Fixture.hash(swf);
		// A link of the share list (a multiple of 1153) is private to the first address using it
		String link = "/a.swf?1154153xy" + token + hash;
		assertTrue(Fixture.get("127.0.0.6", PORT, link).startsWith("HTTP/1.1 200 OK"));
		assertTrue(Fixture.get("127.0.0.7", PORT, link).contains("This link has expired"));
		// A swfchan link (a multiple of 5302.5) counts as sent to a swfchan user
		int swfchanSent = MirrorState.idFile.stats.summarize(true)[2];
		// 0010605 = 5302.5 × 2.
		assertTrue(Fixture.get("127.0.0.8", PORT, "/a.swf?0010605ab" + token + hash).startsWith("HTTP/1.1 200 OK"));
		Fixture.await(() -> MirrorState.idFile.stats.summarize(true)[2] == swfchanSent + 1);
		// Any other number, an old token, a short query or an unknown hash
		assertTrue(Fixture.get("127.0.0.1", PORT, "/a.swf?1154154xy" + token + hash).contains("This link has expired"));
		String expired = "/a.swf?1155306xy" + "abcdefghij" + hash;
		assertTrue(Fixture.get("127.0.0.1", PORT, expired).contains("This link has expired"));
		assertTrue(Fixture.get("127.0.0.1", PORT, "/a.swf?123").contains("Faulty link was given."));
		// 1156459 = 1153 × 1003 with the current token, so only the hash is wrong.
		assertTrue(Fixture.get("127.0.0.1", PORT, "/a.swf?1156459xy" + token + "AAAAAAAAAAA").contains("does not carry a flash file"));
		// With 0502 false links don't expire; with 0701 "open" the list is at "/"
		Settings settings = MirrorState.config;
		Files.write(new File(dir, "other.ini").toPath(), Arrays.asList("0502) : false", "0701) : open"));
		// config is static and read by the running server; the finally restores it for the other
		// tests.
		MirrorState.config = new Settings(new File(dir, "other.ini").getPath());
		try {
			assertTrue(Fixture.get("127.0.0.1", PORT, expired).startsWith("HTTP/1.1 200 OK"));
			assertTrue(Fixture.get("127.0.0.1", PORT, "/").contains(hash));
		} finally {
			MirrorState.config = settings;
		}
	}

	@Test
	public void secondConnectionTooSoonIsForbidden() throws Exception {
		MirrorState.connectionDelay = 1000;
		try {
			assertTrue(Fixture.get("127.0.0.9", PORT, "/").startsWith("HTTP/1.1 200 OK"));
			assertTrue(Fixture.get("127.0.0.9", PORT, "/").startsWith("HTTP/1.1 403 Forbidden"));
		} finally {
			MirrorState.connectionDelay = 0;
		}
	}
}
