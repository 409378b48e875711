package rallenex.config;

import java.util.HashMap;
import java.util.Vector;

//In-memory cache of file data keyed by fingerprint. Entries can be evicted so that their
//buffers go back to the BufferPool.
public class EntryCache {
	private MirrorCache owner; //Notified when an active entry is dropped
	private HashMap index = new HashMap();
	/**
	 * entries keeps insertion order and is scanned from the front during eviction. index and
	 * entries must always hold the same entries.
	 */
	public Vector entries = new Vector();

	//Chooses an idle entry, drops it and returns its buffer to the BufferPool. Returns true on
	//success, false if no entry could be dropped. The first pass skips active entries.
	public boolean evictOne() {
		// Uses the pool's lock, so BufferPool can call this while already holding it.
		synchronized(BufferPool.LOCK) {
			if (this.entries.isEmpty()) {
				return false; //Nothing to drop
			}
			boolean first = true;
			while (true) {
				//Find the first entry that is not in use
				TransferStats bestPickSoFar = (TransferStats)this.entries.get(0);
				int tries = 0;
				// Skips busy entries, and in the first pass active ones too. If all are skipped,
				// the last entry remains and the check below decides.
				while (bestPickSoFar.getUsers() > 0 || (first && bestPickSoFar.active)) {
					//Entry is busy. Try another.
					++tries;
					if (tries < this.entries.size()) {
						bestPickSoFar = (TransferStats)this.entries.get(tries);
					}
					else {
						break;
					}
				}
				//Look through the rest of the first 70% of the list for a less used entry
				int searchEnd = (int)Math.round(this.entries.size()*0.7);
				for (int i = tries + 1; i < searchEnd && i < this.entries.size(); ++i) {
					if (((TransferStats)this.entries.get(i)).count < (bestPickSoFar).count
							&& ((TransferStats)this.entries.get(i)).getUsers() <= 0
							&& (!first || !((TransferStats)this.entries.get(i)).active)) {
						bestPickSoFar = (TransferStats)this.entries.get(i);
					}
				}
				// If the first pass finds only busy entries, the loop repeats with active entries
				// allowed. A second failure gives up.
				if (bestPickSoFar.getUsers() > 0) {
					if (first) { //second pass
						first = false;
					}
					else { //already did second pass, give up
						return false;
					}
				}
				else {
					//Discard and return the buffer.
					if (bestPickSoFar.active) {
						owner.listEvicted();
					}
					this.entries.remove(bestPickSoFar);
					this.index.remove(bestPickSoFar.key);
					//Discard & cleanup.
					bestPickSoFar.buffer = BufferPool.returnBuffer(bestPickSoFar.buffer);
					BufferPool.returnStats(bestPickSoFar);
					return true;
				}
				
			}
		}
	}
	
	//Finds the smallest idle entry whose buffer holds at least the needed bytes, removes it and
	//returns its buffer. Returns null on failure.
	public ByteQueue takeBufferFor(int needed) {
		// Attempt n accepts entries idle for more than n minutes that were used at most n times or
		// not in the last 30 minutes. Among these the smallest buffer that is large enough wins.
		synchronized(BufferPool.LOCK) {
			TransferStats bestPickSoFar = null;
			
			//Each attempt accepts entries that were used more recently or more often
			for (int attempt = 1; attempt < 6 && bestPickSoFar == null; ++attempt) {
	
				//The first pass skips active entries, the second pass allows them.
				boolean prejudiced = true;
				// The second pass runs only if the first found nothing. It flips prejudiced back
				// to true, which ends the loop.
				do {
					long viewedAfter = System.currentTimeMillis() - 1000l*60*30; //30m
					long viewedBefore = System.currentTimeMillis() - 1000l*60*1*attempt;
					for (int i = 0; i < this.entries.size(); ++i) {
						if (((TransferStats)this.entries.get(i)).buffer.data.length >= needed) {
							//Not used within the last "attempt" minutes
							if ( ((TransferStats)this.entries.get(i)).lastTime < viewedBefore) {
								//Used at most "attempt" times, or not within the last 30 minutes
								if ((((TransferStats)this.entries.get(i)).count <= attempt
										|| ((TransferStats)this.entries.get(i)).lastTime < viewedAfter)) {
									//If it's in use, don't choose it.
									if (((TransferStats)this.entries.get(i)).getUsers() <= 0
											&& (!prejudiced || !((TransferStats)this.entries.get(i)).active)) {
										if (bestPickSoFar == null
											|| ((TransferStats)this.entries.get(i)).buffer.data.length < bestPickSoFar.buffer.data.length)
										{
											bestPickSoFar = (TransferStats)this.entries.get(i);
										}
									}
								}
							}
						}
					}
					prejudiced = !prejudiced;
					//Secondly allow active entries if nothing was found
				} while (bestPickSoFar == null && !prejudiced);
			}
			if (bestPickSoFar == null || bestPickSoFar.getUsers() > 0) {
				return null;
			}
			else {
				//Discard and return the buffer.
				if (bestPickSoFar.active) {
					owner.listEvicted();
				}
				this.entries.remove(bestPickSoFar);
				this.index.remove(bestPickSoFar.key);
				ByteQueue buffer = bestPickSoFar.buffer;
				bestPickSoFar.buffer = null; //avoid handing out same array next time
				BufferPool.returnStats(bestPickSoFar);
				return buffer;
			}
		}
	}

	public EntryCache(MirrorCache obj) {
		this.owner = obj;
		// Registering lets BufferPool evict entries from this cache when memory runs low.
		BufferPool.registerCache(this);
	}

	//Check if data is cached, and if so, mark it as "used"
	public TransferStats find(byte[] data) {
		synchronized(BufferPool.LOCK) {
			// A hit adds a user, and entries with users are never evicted. Lookups always build
			// the key with the flag set to true.
			TransferStats entry = (TransferStats)this.index.get(new ByteKey(data, true));
			if (entry != null) entry.addUsers(1);
			return entry;
		}
	}

	public boolean contains(byte[] data) {
		synchronized(BufferPool.LOCK) {
			return (this.index.get(new ByteKey(data, true)) != null);
		}
	}

	public void add(byte[] data, ByteQueue buffer, boolean flash, String label, boolean active) {
		synchronized(BufferPool.LOCK) {
			ByteKey key = new ByteKey(data, flash);
			// If an equal key exists, index maps it to the new entry while entries keeps both.
			TransferStats entry = BufferPool.borrowStats().reset(buffer, key, label, active);
			this.index.put(key, entry);
			this.entries.add(entry);
		}
	}
}
