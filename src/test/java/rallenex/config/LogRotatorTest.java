package rallenex.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

// Job 15: log lines are time-stamped into the log file, which is rotated past 0104 MiB keeping 0105 old files.
public class LogRotatorTest {
	@Test
	public void logLinesAreTimeStampedAndRotated() throws Exception {
		File dir = Fixture.start("0104) : 0.0005", "0105) : 2");
		File log = new File(dir, "ralleNex.log");
		PrintStream out = System.out, err = System.err;
		try {
			new LogRotator(false, false, log.getPath());
			for (int i = 0; i < 5; ++i) {
				System.out.println("line " + i + " " + "x".repeat(600));
				Thread.sleep(800);
			}
		} finally {
			// Restored because the rotator takes over System.out and System.err.
			System.setOut(out);
			System.setErr(err);
		}
		String[] old = dir.list((folder, name) -> name.matches("ralleNex\\.\\d+\\.log"));
		assertEquals(2, old.length);
		String last = new String(Files.readAllBytes(new File(dir, "ralleNex.5.log").toPath()));
		assertTrue(last, last.matches(" [ 1-3]\\d[a-z]{3}\\d{4} \\d\\d:\\d\\d:\\d\\d line 4 x+\\s+"));
	}
}
