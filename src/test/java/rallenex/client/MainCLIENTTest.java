/*
 * Starts MainCLIENT as a separate JVM in a new temporary folder, using the test's own classpath
 * and headless AWT, and checks what it prints and which files it leaves behind. The run helper
 * gathers the merged output on a reader thread until a marker appears, the process ends or 20
 * seconds pass. It then destroys the process and appends the exit status. Every help alias must
 * print the usage and exit with status 0, writing nothing. The other two tests check the files
 * written on a first start and in console mode with custom file names.
 */
package rallenex.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rallenex.config.Fixture;

// Jobs 1 (manual), 2 (first start) and 14 (console mode), started as a user starts the jar.
public class MainCLIENTTest {
	// Runs MainCLIENT in the folder without a display until it prints the marker (or exits); its output
	static String run(File dir, String marker, String... args) throws Exception {
		// Uses the java binary of the running JVM and the same classpath, so MainCLIENT and the
		// Fixture classes resolve as they do in the test.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "rallenex.client.MainCLIENT");
		builder.command().addAll(Arrays.asList(args));
		// The temporary folder is the working directory, so relative file names land there; stderr
		// is merged so stack traces also reach the output.
		Process process = builder.directory(dir).redirectErrorStream(true).start();
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try {
				// Reads one byte at a time and widens each to a char, so only ASCII output
				// compares reliably; a StringBuffer is used because the polling loop reads it from
				// another thread.
				for (int b; (b = process.getInputStream().read()) != -1;) output.append((char)b);
			} catch (Exception e) {
			}
		});
		reader.start();
		long end = System.currentTimeMillis() + 20000;
		while (process.isAlive() && !output.toString().contains(marker) && System.currentTimeMillis() < end) Thread.sleep(20);
		// Needed when the marker shows up while the process still runs; a process that has already
		// ended is left as it was.
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
		reader.join(5000);
		// The exit line comes last so tests can check it with endsWith.
		return output + "\nexit " + process.exitValue();
	}

	@Test
	public void manualIsPrintedForEachAlias() throws Exception {
		File dir = Files.createTempDirectory("rallenex").toFile();
		for (String alias : new String[] {"help", "man", "manual", "?", "-help", "/?"}) {
			// The loop may stop on this text before the process quits, so "exit 0" holds only if
			// the manual run ends by itself before destroy.
			String output = run(dir, "(runs until it exits)", alias);
			assertTrue(output, output.contains("ralleNex 1.4.0 (8jul2012) r10") && output.contains("Usage (all arguments are optional)"));
			assertTrue(output, output.endsWith("exit 0"));
		}
		// Printing the manual must create no file in the working folder.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void firstStartWritesItsFilesAndInstructions() throws Exception {
		File dir = Files.createTempDirectory("rallenex").toFile();
		String output = run(dir, "auto-start", "console");
		assertTrue(output, output.contains("No files are set to be mirrored"));
		for (String name : new String[] {"ralleNex.ini", "ralleNex.bat", "ralleNex.id", "ralleNex.log"}) {
			assertTrue(name, new File(dir, name).isFile());
		}
		assertTrue(new String(Files.readAllBytes(new File(dir, "ralleNex.ini").toPath())).contains("0500) Path to folder(s) containing flash files (separate with a question mark): share\r\n"));
	}

	@Test
	public void consoleModeRunsWithoutDisplayAndLogsToStdout() throws Exception {
		File dir = Files.createTempDirectory("rallenex").toFile();
		// Moves the UDP and TCP ports and the log file away from the other tests' values.
		Files.write(new File(dir, "my.ini").toPath(), Arrays.asList("0200) : 54420", "0201) : 54421", "0202) : 127.0.0.2", "0102) : my.log"));
		Fixture.swf(dir, "share/a.swf", 100);
		// After "console" come the ini, id, download history and saved hashes file names; my.dlh
		// is not checked below because MirrorCache only reads it if it exists.
		String output = run(dir, "Initialization complete.", "console", "my.ini", "my.id", "my.dlh", "my.hsh");
		assertTrue(output, output.matches("(?s).*\\d\\d:\\d\\d:\\d\\d Starting client\\.\\.\\..*Listening on 54420 \\(UDP\\) and 54421 \\(TCP\\)\\..*Initialization complete\\..*"));
		for (String name : new String[] {"my.id", "my.hsh", "my.log"}) assertTrue(name, new File(dir, name).isFile());
		assertTrue(new String(Files.readAllBytes(new File(dir, "my.log").toPath())).contains("Starting client..."));
	}
}
