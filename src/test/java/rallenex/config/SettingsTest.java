/*
 * Writes an ini of edited values and reads them through Settings. It then checks the rewritten
 * file (CRLF line ends, the absent key 0804 filled in, a ralleNex.bat beside it) and that a reload
 * gives the same values.
 */
package rallenex.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

// Job 3: edited settings are used, sanitized, cut at 75 characters (not paths) and written back.
public class SettingsTest {
	@Test
	public void editedValuesAreSanitizedCutAndWrittenBack() throws Exception {
		File dir = Files.createTempDirectory("rallenex").toFile();
		File ini = new File(dir, "ralleNex.ini");
		// Over 100 characters with spaces and å, yet it must come back whole.
		String path = "/a long/p\u00e5th " + "p".repeat(100);
		Files.write(ini.toPath(), Arrays.asList(
				"0400) Mirror name (your nickname): My   nick\u00e9 <b>" + "x".repeat(100),
				"0500) Path to folder(s): " + path,
				"0201) Listen for incoming TCP traffic on this port: 4444",
				"0302) Show window upon program start: maybe",
				"0203) The swfchan server port: none"));
		Settings settings = new Settings(ini.getPath());
		// The three spaces become one, é is dropped, <b> stays, and then the first 75 characters
		// are kept.
		String name = ("My nick <b>" + "x".repeat(100)).substring(0, 75);
		assertEquals(name, settings.getString(400));
		assertEquals(path, settings.getString(500));
		assertEquals(4444, settings.getInt(201));
		// "maybe" reads as true.
		assertTrue(settings.getBoolean(302));
		// "none" is not a number, so 53135 is used.
		assertEquals(53135, settings.getInt(203));

		// Read as UTF-8 because the path holds å.
		String written = new String(Files.readAllBytes(ini.toPath()), "UTF8");
		assertTrue(written.contains("0400) Mirror name (your nickname): " + name + "\r\n"));
		assertTrue(written.contains("0201) Listen for incoming TCP traffic on this port: 4444\r\n"));
		assertTrue(written.contains("0804) Consider a flash file \"old\" on the main list if its ID is at least this far away from the highest ID on swfchan (age): 75\r\n"));
		assertTrue(new File(dir, "ralleNex.bat").isFile());
		assertEquals(name, new Settings(ini.getPath()).getString(400));
		assertEquals(path, new Settings(ini.getPath()).getString(500));
	}
}
