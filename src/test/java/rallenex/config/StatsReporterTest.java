package rallenex.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

// Job 16: the 24-hour stats are kept in the ID file, restored at the next start and pruned after 24 hours.
public class StatsReporterTest {
	@Test
	public void statsAreKeptInTheIdFileAndPrunedAfter24Hours() throws Exception {
		String path = new File(Fixture.start(), "ralleNex.id").getPath();
		StatsReporter stats = MirrorState.idFile.stats;
		stats.recordSent("hashA", 1, 1000, true, 5000);
		stats.recordSent("hashB", 2, 3000, true, 7000);
		stats.recordSent("hashC", 3, 500, false, 100);
		stats.recordAborted("hashD", 4, 10, false, 50);
		MirrorState.idFile.save();

		PersistentId again = new PersistentId(path);
		assertEquals(MirrorState.idFile.encodeId(), again.encodeId());
		// The swfchan sends of 1000 and 3000 give an average of 2000, a top of 3000 and a count of
		// 2.
		assertArrayEquals(new int[] {2000, 3000, 2}, again.stats.summarize(true));
		final long[] shown = new long[10];
		again.stats.setListener((a, b, c, d, e, f, g, h, i, j) -> {
			long[] values = {a, b, c, d, e, f, g, h, i, j};
			System.arraycopy(values, 0, shown, 0, 10);
		});
		again.stats.notifyListener();
		// The 12000 is 5000 + 7000 from the two swfchan sends.
		assertArrayEquals(new long[] {2000, 3000, 2, 0, 12000, 500, 500, 1, 1, 100}, shown);

		// An entry last seen more than 24 hours ago is dropped, and the ID file written again
		Entry old = new Entry("hashE", 5, true, 100, 1);
		// 86400001 ms is 24 hours and 1 ms, just past the cut-off.
		old.lastSeen -= 86400001;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This is a hand-built stats block whose only entry is the old one. deserialize replaces
		// the three entries above, so the count below is 1.
		out.writeInt(1);
		out.writeInt(1);
		old.write(out);
		out.writeInt(0);
		again.stats.deserialize(bytes.toByteArray());
		assertEquals(1, again.stats.summarize(true)[2]);
		// Installing again here makes the ID file read back below hold again's pruned stats.
		MirrorState.idFile = again;
		again.stats.prune();
		// Pruning drops the only entry and notifies the listener with all zeros.
		assertArrayEquals(new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, shown);
		assertEquals(0, new PersistentId(path).stats.summarize(true)[2]);
	}
}
