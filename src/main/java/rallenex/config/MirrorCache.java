package rallenex.config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;

//The mirror's file share (active flash list): finds and hashes the shared files, serves their
//data through the EntryCache, builds the share list for the server and keeps the auto-mirror state.
public final class MirrorCache {
	public boolean fileServerMode = MirrorState.config.getBoolean(700); //File server mode
	public boolean ready = false; //True once the share is hashed
	public byte[] imageBytes, smallImageBytes; //PNG bytes of the icon and the small icon
	public String imageHash;
	public PacketSender sender = null; //Tells the server when a rehash starts

	private EntryCache cache;
	private ChecksumEncoder hasher = new ChecksumEncoder();
	private File downloadHistory, savedHashes;
	private String[] shareDirs; //Absolute share folders with '/' separators and a trailing '/'
	private ArrayList files; //Shared files found by the last listing
	private FileEntry[] entries = new FileEntry[0];
	private HashMap byHash = new HashMap(); //ByteKey -> FileEntry
	private HashMap saved = new HashMap(); //Absolute path -> {hash text, length, last modified}
	private HashSet downloaded = new HashSet(); //Hash texts of every file received from the server
	private Vector pending = new Vector(); //Hash texts to ask the server for, one at a time
	private TransferStats listStats = null; //The share list, the cache's active entry
	private String versionTag = "new";

	public MirrorCache(BufferedImage image, BufferedImage smallImage, String downloadHistoryPath, String savedHashesPath) throws Exception {
		this.imageBytes = toPng(image);
		this.smallImageBytes = toPng(smallImage);
		// The icon hash is taken over the PNG bytes, so it follows the encoded image and not the
		// raw pixels.
		this.imageHash = ChecksumEncoder.encode(hash(this.imageBytes, this.imageBytes.length));
		ClientConnection.setMirror(this);
		this.cache = new EntryCache(this);
		MirrorState.refreshToken();
		
		//Load the saved hashes and the download history
		this.savedHashes = new File(savedHashesPath);
		this.downloadHistory = new File(downloadHistoryPath);
		if (this.savedHashes.isFile()) {
			for (String line : Files.readAllLines(this.savedHashes.toPath(), StandardCharsets.UTF_8)) {
				// Records are "hash length modified path". The limit of 4 keeps spaces in the path
				// inside parts[3], and shorter lines are dropped.
				String[] parts = line.split(" ", 4);
				if (parts.length == 4) this.saved.put(parts[3], parts);
			}
		}
		if (this.downloadHistory.isFile()) {
			this.downloaded.addAll(Files.readAllLines(this.downloadHistory.toPath(), StandardCharsets.UTF_8));
		}
		
		ArrayList dirs = folders(500);
		this.shareDirs = new String[dirs.size()];
		for (int i = 0; i < this.shareDirs.length; ++i) {
			// Kept absolute with '/' separators and a trailing '/', the form FileEntry is given
			// with every entry.
			this.shareDirs[i] = ((File)dirs.get(i)).getAbsolutePath().replace("\\", "/") + "/";
		}
		this.files = listFiles(dirs, MirrorState.config.getBoolean(501));
		
		//Hash in the background, then look through the watched folders every two minutes
		new Thread() {
			@Override
			public void run() {
				hashShare(MirrorCache.this.files);
				while (true) {
					try {
						Thread.sleep(120000);
						MirrorState.refreshToken();
						// No look while a rehash is running, since startRehash would ignore it
						// anyway.
						if (ready) {
							ArrayList found = listFiles(folders(503), MirrorState.config.getBoolean(504));
							for (int i = 0; i < found.size(); ++i) {
								File file = (File)found.get(i);
								// Only the first unknown file starts a rehash. The rehash lists
								// and hashes everything, which also takes in any other new files.
								if (!saved.containsKey(file.getAbsolutePath())) {
									startRehash(file);
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	private static byte[] toPng(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
	
	/**
	 * One ChecksumEncoder serves every thread, so calls are serialized on it.
	 */
	private byte[] hash(byte[] data, int length) {
		synchronized (this.hasher) {
			return this.hasher.checksum(data, length);
		}
	}
	
	//The folders of a setting (separated by '?') plus the download folder unless it is "off"
	private static ArrayList folders(int setting) {
		ArrayList dirs = new ArrayList();
		for (String path : MirrorState.config.getString(setting).split("\\?")) {
			if (path.trim().length() > 0) dirs.add(new File(path.trim()).getAbsoluteFile());
		}
		// The download folder is shared too, so received files stay shared after a restart. "off"
		// matches in any case.
		if (!MirrorState.config.getString(505).equalsIgnoreCase("off")) {
			dirs.add(new File(MirrorState.config.getString(505)).getAbsoluteFile());
		}
		return dirs;
	}
	
	//Files to share in these folders, sorted by path: not empty and flash unless 0706 is true
	private static ArrayList listFiles(ArrayList dirs, boolean subfolders) {
		// Keyed by absolute path, so a file reached through overlapping folders is listed once, in
		// path order.
		TreeMap found = new TreeMap();
		for (int i = 0; i < dirs.size(); ++i) collect((File)dirs.get(i), subfolders, found);
		return new ArrayList(found.values());
	}
	
	private static void collect(File dir, boolean subfolders, TreeMap found) {
		File[] list = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder.
		if (list == null) return; //Missing folder
		for (File file : list) {
			if (file.isDirectory()) {
				if (subfolders) collect(file, true, found);
			} else if (file.length() > 0 && (MirrorState.config.getBoolean(706) || isFlash(file))) {
				found.put(file.getAbsolutePath(), file);
			}
		}
	}
	
	private static boolean isFlash(File file) {
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(file)) {
			// A file shorter than the three header bytes is not flash.
			if (in.readNBytes(head, 0, 3) < 3) return false;
		} catch (Exception e) {
			return false;
		}
		// ISO_8859_1 maps each byte to one char, so the header compares byte for byte.
		String text = new String(head, StandardCharsets.ISO_8859_1);
		return text.equals("FWS") || text.equals("CWS") || text.equals("ZWS");
	}
	
	//Whether the file is gone, or its length or time differ from the saved hash's
	private static boolean changed(File file, String[] record) {
		// record[1] and record[2] are the length and time as decimal text, compared as text.
		return record == null || !file.isFile() || !record[1].equals("" + file.length()) || !record[2].equals("" + file.lastModified());
	}
	
	private FileEntry entry(File file, String hashText, ByteKey key) {
		return new FileEntry(file, hashText, this.shareDirs, MirrorState.config.getBoolean(702), MirrorState.config.getBoolean(703), key, true);
	}
	
	//Hashes what the saved hashes don't cover, rewrites them and builds the share list
	private synchronized void hashShare(ArrayList found) {
		HashMap newSaved = new HashMap();
		HashMap newByHash = new HashMap();
		ArrayList list = new ArrayList();
		for (int i = 0; i < found.size(); ++i) {
			File file = (File)found.get(i);
			String path = file.getAbsolutePath();
			try {
				String[] record = (String[])this.saved.get(path);
				if (changed(file, record)) {
					// The time is read before the data. If the file changes during the read, the
					// saved time is older than the file's and the next check hashes it again.
					long modified = file.lastModified();
					byte[] data = Files.readAllBytes(file.toPath());
					record = new String[] {ChecksumEncoder.encode(hash(data, data.length)), "" + data.length, "" + modified, path};
				}
				// Saved even for a duplicate, so duplicates are not rehashed on the next pass
				// either.
				newSaved.put(path, record);
				// Entries are keyed by hash plus the flash flag. Of several files with the same
				// key, the first in path order is shared.
				ByteKey key = new ByteKey(ChecksumEncoder.decode(record[0]), isFlash(file));
				FileEntry first = (FileEntry)newByHash.get(key);
				if (first != null) {
					if (MirrorState.config.getBoolean(303)) {
						System.out.println("Duplicate files: \"" + first.file.getPath() + "\" and \"" + file.getPath() + "\"");
					}
					continue;
				}
				FileEntry entry = entry(file, record[0], key);
				newByHash.put(key, entry);
				list.add(entry);
			} catch (Exception e) {
				// A failed file goes into neither the saved hashes nor the share, so the next pass
				// tries it again.
				System.out.println("Failed to hash \"" + file.getPath() + "\": " + e);
			}
		}
		// The new maps replace the old ones only once every file is done.
		this.files = found;
		this.saved = newSaved;
		this.byHash = newByHash;
		this.entries = (FileEntry[])list.toArray(new FileEntry[0]);
		writeSavedHashes();
		buildList();
		// Set only after the share list exists, so waiters on ready can serve the list at once.
		this.ready = true;
		System.out.println("Sharing " + this.entries.length + " files.");
	}
	
	private synchronized void writeSavedHashes() {
		try (FileWriter out = new FileWriter(this.savedHashes, StandardCharsets.UTF_8)) {
			for (Object record : this.saved.values()) {
				out.write(String.join(" ", (String[])record) + MirrorState.lineSeparator);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Puts the 8-byte hashes of all shared files into the cache as its active entry
	private synchronized void buildList() {
		FileEntry[] list = this.entries;
		// With no entries no list is built, and any earlier list and version tag stay as they
		// were.
		if (list.length == 0) return;
		// Eight bytes per file, e.g. two files give a 16-byte list.
		ByteQueue bytes = BufferPool.borrowBuffer(list.length * 8);
		for (int i = 0; i < list.length; ++i) bytes.append(list[i].content.bytes);
		// The list is keyed by its own hash, so an unchanged list yields the same key and the same
		// version tag.
		byte[] key = hash(bytes.data, bytes.size);
		synchronized (BufferPool.LOCK) {
			// At most one list is active: the previous one is deactivated before the switch.
			if (this.listStats != null) this.listStats.active = false;
			if (this.cache.contains(key)) {
				// An identical list is already cached, so the fresh copy goes back to the pool.
				BufferPool.returnBuffer(bytes);
				(this.listStats = this.cache.find(key)).addUsers(-1);
				this.listStats.active = true;
			} else {
				this.cache.add(key, bytes, true, "share list", true);
				// The entry just added is taken as the last of the cache's entries.
				this.listStats = (TransferStats)this.cache.entries.lastElement();
			}
		}
		this.versionTag = ChecksumEncoder.encode(key);
	}
	
	//The EntryCache dropped the share list
	public void listEvicted() {
		this.listStats = null;
	}
	
	//A pooled copy of the share list, for the server's SHARELOAD request
	public synchronized ByteQueue copyShareList() {
		TransferStats list;
		synchronized (BufferPool.LOCK) {
			if (this.listStats == null) buildList();
			(list = this.listStats).addUsers(1);
		}
		try {
			return BufferPool.borrowBuffer(list.buffer.size).setRange(list.buffer.data, 0, list.buffer.size);
		} finally {
			list.addUsers(-1);
		}
	}
	
	public String getVersionTag() {
		return this.versionTag;
	}
	
	public void setSender(PacketSender sender) {
		this.sender = sender;
	}
	
	public boolean isNoEntries() {
		return this.files.isEmpty();
	}
	
	public FileEntry[] getEntries() {
		// A copy, so callers cannot change the share's array.
		return (FileEntry[])this.entries.clone();
	}
	
	public boolean downloadsEnabled() {
		return !MirrorState.config.getString(505).equalsIgnoreCase("off");
	}
	
	//The cached data of a shared file, read into the cache when needed; null when not shared
	public synchronized TransferStats findFile(byte[] hash) {
		FileEntry entry = (FileEntry)this.byHash.get(new ByteKey(hash, true));
		if (entry == null) return null;
		TransferStats cached = this.cache.find(hash);
		if (cached != null) return cached;
		File file = entry.file;
		String[] record = (String[])this.saved.get(file.getAbsolutePath());
		// A file that changed since hashing is never served under its old hash. The share is
		// rehashed instead.
		if (changed(file, record)) {
			startRehash(file);
			return null;
		}
		ByteQueue buffer = BufferPool.borrowBuffer((int)file.length());
		try (FileInputStream in = new FileInputStream(file)) {
			// size holds the bytes actually read, which is fewer if the file shrank meanwhile.
			buffer.size = in.readNBytes(buffer.data, 0, (int)file.length());
		} catch (Exception e) {
			BufferPool.returnBuffer(buffer);
			return null;
		}
		this.cache.add(hash, buffer, entry.content.flash, file.getName(), false);
		return this.cache.find(hash);
	}
	
	//Takes the server's lists, items "HASH,VIEWS,ID", and picks the wanted hashes per 0801-0804
	public synchronized void setPendingHashes(String[] newcomers, String[] main) {
		int highest = 0;
		// Items without three fields, such as "", are skipped here and in addPending.
		for (String item : main) {
			String[] parts = item.split(",");
			if (parts.length == 3) highest = Math.max(highest, Integer.parseInt(parts[2].trim()));
		}
		// Each call replaces the whole pending list.
		this.pending.clear();
		addPending(newcomers, MirrorState.config.getDouble(801), MirrorState.config.getDouble(801), 0);
		// Main items with an ID at most highest minus 0804 count as old and need 0803 views. E.g.
		// highest 200 and 0804 75 make 125 old and 126 new.
		addPending(main, MirrorState.config.getDouble(802), MirrorState.config.getDouble(803), highest - MirrorState.config.getInt(804));
	}
	
	private void addPending(String[] items, double views, double oldViews, int oldFrom) {
		for (String item : items) {
			String[] parts = item.split(",");
			if (parts.length != 3) continue;
			double perDay = Double.parseDouble(parts[1].trim());
			boolean old = Integer.parseInt(parts[2].trim()) <= oldFrom;
			String hash = parts[0].trim();
			// A hash is asked for once, never again after a download (even if the file was deleted
			// since), and not while it is shared.
			if (perDay >= (old ? oldViews : views) && !this.pending.contains(hash) && !this.downloaded.contains(hash)
					&& !this.byHash.containsKey(new ByteKey(ChecksumEncoder.decode(hash), true))) {
				this.pending.add(hash);
			}
		}
	}
	
	public synchronized String nextPendingHash() {
		// "" means nothing is pending.
		return this.pending.isEmpty() ? "" : (String)this.pending.get(0);
	}
	
	//The server has no file for the first pending hash
	public synchronized void removePending() {
		if (!this.pending.isEmpty()) this.pending.remove(0);
	}
	
	//Saves a file received from the server into 0505 and shares it at once
	public void saveDownload(String fileName, ByteQueue bytes) throws Exception {
		File dir = new File(MirrorState.config.getString(505)).getAbsoluteFile();
		dir.mkdirs();
		// Only the last path part is kept, split at either separator: "folder/new.swf" is saved as
		// "new.swf".
		File file = new File(dir, fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes.data, 0, bytes.size);
		}
		// The hash is taken from the received bytes, so the file is not read back.
		byte[] hash = hash(bytes.data, bytes.size);
		String hashText = ChecksumEncoder.encode(hash);
		String[] record = {hashText, "" + file.length(), "" + file.lastModified(), file.getAbsolutePath()};
		ByteKey key = new ByteKey(hash, isFlash(file));
		FileEntry entry = entry(file, hashText, key);
		// Writing and hashing happen outside the lock, and only the maps are changed under it.
		synchronized (this) {
			this.saved.put(record[3], record);
			ArrayList list = new ArrayList(Arrays.asList(this.entries));
			for (FileEntry old : this.entries) {
				if (old.file.equals(file)) { //Overwritten: its old hash is gone
					list.remove(old);
					this.byHash.values().remove(old);
				}
			}
			// Content already shared under another path is not added twice, but it still counts as
			// downloaded.
			if (!this.byHash.containsKey(key)) {
				this.byHash.put(key, entry);
				list.add(entry);
			}
			this.entries = (FileEntry[])list.toArray(new FileEntry[0]);
			this.downloaded.add(hashText);
			this.pending.remove(hashText);
		}
		// The history is appended to, one hash text per line.
		try (FileWriter out = new FileWriter(this.downloadHistory, StandardCharsets.UTF_8, true)) {
			out.write(hashText + MirrorState.lineSeparator);
		}
		writeSavedHashes();
		buildList();
		BufferPool.returnBuffer(bytes);
		System.out.println("Received \"" + file.getName() + "\" (" + MirrorState.formatSize(file.length()) + ") from swfchan, now sharing it.");
	}
	
	//Starts one RehashTask at a time; the share is not ready until it is done
	private synchronized void startRehash(File file) {
		// While not ready a rehash is already running, so further calls are ignored.
		if (this.ready) {
			this.ready = false;
			new Thread(new RehashTask(this, file)).start();
		}
	}
	
	//RehashTask's work: lists and hashes the share anew, reusing the saved hashes of unchanged files
	public synchronized void rebuild(File file) {
		this.ready = false;
		// Dropping the file's record forces it to be hashed again, even if its length and time
		// still match.
		this.saved.remove(file.getAbsolutePath());
		hashShare(listFiles(folders(500), MirrorState.config.getBoolean(501)));
	}
}
