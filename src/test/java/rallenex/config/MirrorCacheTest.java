/*
 * Each test gets a new folder from Fixture.start, where share is the share folder and share_new
 * the download folder. It builds a MirrorCache there and waits until hashing has finished before
 * checking entries, saved hashes, pending hashes or served data. The tests cover which files are
 * listed, the reuse of saved hashes, the auto-mirror choice of hashes, files received from the
 * server, and rehashing after a file changes.
 */
package rallenex.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

// Job 4 (share and hashing) and the auto-mirror rules the share rests on.
public class MirrorCacheTest {
	private static String names(MirrorCache share) {
		String[] names = new String[share.getEntries().length];
		for (int i = 0; i < names.length; ++i) names[i] = share.getEntries()[i].file.getName();
		// Sorted, so the order of the entries doesn't matter.
		Arrays.sort(names);
		return String.join(",", names);
	}

	@Test
	public void sharesFlashFilesOnceHashedAndReusesSavedHashes() throws Exception {
		File dir = Fixture.start();
		File a = Fixture.swf(dir, "share/a.swf", 3000);
		Fixture.swf(dir, "share/sub/cb.swf", 5000);
		// copy.swf has a.swf's content and hash; since listing is sorted by path, share/a.swf
		// comes first and the copy is left out as a duplicate.
		Files.copy(a.toPath(), new File(dir, "share/sub/copy.swf").toPath());
		Fixture.swf(dir, "share_new/d.swf", 700);
		Files.write(new File(dir, "share/readme.txt").toPath(), "not flash".getBytes());
		// readme.txt is not flash and empty.swf has length 0, so neither is shared; d.swf comes
		// from the download folder.
		new File(dir, "share/empty.swf").createNewFile();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the duplicate message, which names both files.
		System.setOut(new PrintStream(printed, true));
		MirrorCache share;
		try {
			share = new MirrorCache(Fixture.ICON, Fixture.ICON, new File(dir, "ralleNex.dlh").getPath(), new File(dir, "ralleNex.hsh").getPath());
			// True before hashing ends, because the constructor lists the files itself and only
			// the hashing runs in the background.
			assertFalse(share.isNoEntries());
			Fixture.waitReady(share);
		} finally {
			System.setOut(out);
		}
		assertEquals("a.swf,cb.swf,d.swf", names(share));
		assertTrue(printed.toString(), printed.toString().contains("a.swf") && printed.toString().contains("copy.swf"));
		List<String> saved = Files.readAllLines(new File(dir, "ralleNex.hsh").toPath());
		// Four records (a, cb, copy and d): the copy's hash is saved before it is found to be a
		// duplicate.
		assertEquals(4, saved.size());
		assertTrue(saved.contains(Fixture.hash(a) + " 3000 " + a.lastModified() + " " + a.getAbsolutePath()));
		assertEquals(11, share.getVersionTag().length());

		// A saved hash whose length and time still match is taken as it stands
		String fake = ChecksumEncoder.encode("fakehash".getBytes());
		// The length and time match a.swf, so changed() is false and the fake hash is served
		// without rereading the file; the cached data carries the file name as its label.
		Files.write(new File(dir, "ralleNex.hsh").toPath(), Arrays.asList(fake + " 3000 " + a.lastModified() + " " + a.getAbsolutePath()));
		MirrorCache again = Fixture.share(dir);
		assertEquals("a.swf", again.findFile(ChecksumEncoder.decode(fake)).label);
	}

	@Test
	public void subfolderAndNonFlashSettings() throws Exception {
		File dir = Fixture.start("0501) : false", "0706) : true", "0505) : off");
		Fixture.swf(dir, "share/a.swf", 100);
		Fixture.swf(dir, "share/sub/b.swf", 100);
		Files.write(new File(dir, "share/readme.txt").toPath(), "not flash".getBytes());
		MirrorCache share = Fixture.share(dir);
		assertEquals("a.swf,readme.txt", names(share));
		assertFalse(share.downloadsEnabled());
	}

	@Test
	public void pendingHashesFollowViewThresholdsAndSkipKnownFiles() throws Exception {
		// Newcomers need 5 views, main items 10, and old main items 30; an item is old when its ID
		// is at most the highest ID minus 75.
		File dir = Fixture.start("0801) : 5", "0802) : 10", "0803) : 30", "0804) : 75");
		File a = Fixture.swf(dir, "share/a.swf", 100);
		Files.write(new File(dir, "ralleNex.dlh").toPath(), Arrays.asList("dddddddddd0"));
		MirrorCache share = Fixture.share(dir);
		// The highest ID is 200: ID 125 is old, 126 is not
		share.setPendingHashes(new String[] {"nnnnnnnnnn1,5,190", "nnnnnnnnnn2,4,191", Fixture.hash(a) + ",99,192"},
				new String[] {"mmmmmmmmmm1,10,200", "mmmmmmmmmm2,29,125", "mmmmmmmmmm3,30,125", "mmmmmmmmmm4,9,126", "dddddddddd0,50,150", ""});
		for (String wanted : new String[] {"nnnnnnnnnn1", "mmmmmmmmmm1", "mmmmmmmmmm3", ""}) {
			// Newcomers come first, then main items; once the list is empty the result is "" and
			// removePending does nothing.
			assertEquals(wanted, share.nextPendingHash());
			share.removePending();
		}
	}

	@Test
	public void receivedFileIsSavedSharedAndNeverAskedForAgain() throws Exception {
		File dir = Fixture.start();
		File a = Fixture.swf(dir, "share/a.swf", 100);
		// Shared under its old hash until the received file of the same name overwrites it.
		String older = Fixture.hash(Fixture.swf(dir, "share_new/new.swf", 900)); // overwritten by the received file
		MirrorCache share = Fixture.share(dir);
		String tag = share.getVersionTag();
		File source = Fixture.swf(dir, "elsewhere/new.swf", 2000);
		byte[] data = Files.readAllBytes(source.toPath());
		String hash = Fixture.hash(source);
		String[] offer = {hash + ",50,10"};
		share.setPendingHashes(offer, new String[] {""});
		assertEquals(hash, share.nextPendingHash());

		// Only the part after the last slash is kept, so the file goes straight into share_new.
		share.saveDownload("folder/new.swf", BufferPool.borrowBuffer(data.length).append(data));
		File saved = new File(dir, "share_new/new.swf");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		assertEquals("", share.nextPendingHash());
		assertEquals(Arrays.asList(hash), Files.readAllLines(new File(dir, "ralleNex.dlh").toPath()));
		assertNotNull(share.findFile(ChecksumEncoder.decode(hash)));
		// The overwritten file's entry is dropped, so its old hash is no longer served.
		assertNull(share.findFile(ChecksumEncoder.decode(older)));
		assertNotEquals(tag, share.getVersionTag());
		ByteQueue list = share.copyShareList();
		// Two entries (a.swf and new.swf) of 8 bytes each.
		assertEquals(16, list.size);
		String listed = ChecksumEncoder.encode(list.copyEightBytes(0, 0)) + ChecksumEncoder.encode(list.copyEightBytes(8, 0));
		assertTrue(listed.contains(hash) && listed.contains(Fixture.hash(a)));

		saved.delete();
		MirrorCache next = Fixture.share(dir);
		next.setPendingHashes(offer, new String[] {""});
		// The file is gone, but the download history still lists its hash, so it is not asked for
		// again.
		assertEquals("", next.nextPendingHash());
	}

	@Test
	public void fileReceivedWhileTheShareIsHashedIsShared() throws Exception {
		File dir = Fixture.start();
		// Twenty files of 500000 bytes make hashing last long enough for the download to arrive
		// during it.
		for (int i = 0; i < 20; ++i) Fixture.swf(dir, "share/" + i + ".swf", 500000);
		File source = Fixture.swf(dir, "elsewhere/new.swf", 2000);
		byte[] data = Files.readAllBytes(source.toPath());
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		MirrorCache share = new MirrorCache(Fixture.ICON, Fixture.ICON, new File(dir, "ralleNex.dlh").getPath(), new File(dir, "ralleNex.hsh").getPath());
		// As in the program, the file arrives once the share's hashing thread is at work, not before it starts
		Fixture.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> !before.contains(thread.getKey())
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("hashShare"))) || share.ready);
		// hashShare holds the lock, so saveDownload's update waits until the finished list is in
		// place and then adds its entry, giving 21 entries.
		share.saveDownload("new.swf", BufferPool.borrowBuffer(data.length).append(data));
		Fixture.waitReady(share);
		assertNotNull(share.findFile(ChecksumEncoder.decode(Fixture.hash(source))));
		assertEquals(21, share.getEntries().length);
	}

	@Test
	public void changedFileIsNotServedAndTheShareIsRehashed() throws Exception {
		File dir = Fixture.start();
		File a = Fixture.swf(dir, "share/a.swf", 100);
		MirrorCache share = Fixture.share(dir);
		byte[] old = ChecksumEncoder.decode(Fixture.hash(a));
		// Rewriting a.swf with 200 bytes changes its length, so findFile returns null and starts a
		// rehash, which sets ready to false before returning.
		Fixture.swf(dir, "share/a.swf", 200);
		assertNull(share.findFile(old));
		// Waits for the rehash, after which the new hash is served and the old one is not.
		Fixture.waitReady(share);
		assertNotNull(share.findFile(ChecksumEncoder.decode(Fixture.hash(a))));
		assertNull(share.findFile(old));
	}
}
