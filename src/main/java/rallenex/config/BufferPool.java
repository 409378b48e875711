package rallenex.config;

import java.util.ArrayList;

//Pool of objects which are not used currently but can be recycled, to reduce the amount of
//allocations. Also frees memory on demand by dropping pooled buffers and evicting cache entries.
public final class BufferPool {
	public static Object LOCK = new Object(); //Shared lock for the pool and the caches
	private static ArrayList freeConnections = new ArrayList(); //Unused ClientConnection objects
	private static ArrayList freeEntries = new ArrayList(); //Byte queues ready to use for storing file contents
	private static ArrayList freeStats = new ArrayList(); //Unused TransferStats objects
	private static Runtime runtime = Runtime.getRuntime();
	private static long releasedBytes = 0; //Bytes released by the pool that don't show as free memory yet
	private static long lastFreeMemory = 0; //Byte count seen last time free memory was checked
	private static ArrayList caches = new ArrayList(); //Existing file data caches
	private static long lastCleanup = System.currentTimeMillis();
	private static long lastMemoryCheck = lastCleanup - 10000; //force it the first time
	private static long availableMemory = 0; //Last measured available memory
	private static int evictionRound = 4; //Every fourth eviction drops the largest free buffer instead of the smallest
	
	/**
	 * Hands out the oldest pooled connection first, or a new one when the pool is empty. At most
	 * every 30 s it also frees memory until 10 MiB counts as available.
	 */
	public static ClientConnection borrowConnection() {
		synchronized(LOCK) {
			//Release some memory every 30s even if there's enough free memory
			if (System.currentTimeMillis() - lastCleanup > 1000l * 30) {
				ensureCapacity(1024l * 1024 * 10l);
				lastCleanup = System.currentTimeMillis();
			}

			if (!freeConnections.isEmpty()) {
				//Re-use freed object.
				return (ClientConnection) freeConnections.remove(0);
			} else {
				//Create new object.
				return new ClientConnection();
			}
		}
	}

	//Store these connection objects in memory for later use
	public static ClientConnection returnConnection(ClientConnection obj) {
		// Null is ignored. The method always returns null so a caller can return and clear its
		// reference in one assignment.
		if (obj == null) return null;

		synchronized(LOCK) {
			freeConnections.add(obj);
		}
		return null;
	}
	
	//Take the smallest free byte queue that holds at least minimumLength bytes, or allocate a new one
	public static ByteQueue borrowBuffer(int minimumLength) {
		synchronized(LOCK) {
			if (freeEntries.isEmpty()) {
				return allocateBuffer(minimumLength);
			}
			// Best fit: keep the smallest buffer whose array holds at least minimumLength bytes.
			// On equal lengths the first one found wins.
			ByteQueue bestBet = null;
			for (int i = 0; i < freeEntries.size(); ++i) {
				if (((ByteQueue)freeEntries.get(i)).data.length >= minimumLength
						&& (bestBet == null || ((ByteQueue)freeEntries.get(i)).data.length < bestBet.data.length)) {
					bestBet = (ByteQueue)freeEntries.get(i);
				}
			}
			if (bestBet == null) {
				return allocateBuffer(minimumLength);
			}
			freeEntries.remove(bestBet);
			// Clears the pooled marker that returnBuffer set.
			bestBet.size = 0;
			return bestBet;
		}
	}
	
	//Get a byte queue for N bytes, taking one from a cache when memory is low
	private static ByteQueue allocateBuffer(int minimumLength) {
		//Take a cache entry's buffer when less than 30 MiB plus 1.5 times the length is available
		if (availableMemory != 0
				&& availableMemory < 1024*1024*30 + (1.5 * minimumLength)) {
			// availableMemory stays 0 until ensureCapacity has measured it, so caches are only
			// drained after a measurement. Example: a 4 MiB request drains a cache below 30 + 6 =
			// 36 MiB. The buffer returned may be larger than requested.
			for (int i = 0; i < caches.size(); ++i) {
				ByteQueue cacheEntry = ((EntryCache)caches.get(i)).takeBufferFor(minimumLength);
				if (cacheEntry != null) {
					// The buffer still holds the evicted entry's data, so it is handed out empty.
					cacheEntry.size = 0;
					return cacheEntry;
				}
			}
		}
		//If that is not possible then create a new one in memory instead
		return createBuffer(minimumLength);
	}
	
	//Allocate a new byte queue rounded up to a standard size, freeing memory first
	private static ByteQueue createBuffer(int minimumLength) {
		// Sizes are rounded up so that pooled buffers fit later requests. For example, 150 KiB
		// becomes 500 KiB and exactly 1000 KiB becomes 2000 KiB, because the upper two limits are
		// exclusive. From 2000 KiB up the exact length is kept.
		int targetSize = 0;
		if (minimumLength <= 100*1024) {
			targetSize = 100*1024;
		} else if (minimumLength <= 500*1024) {
			targetSize = 500*1024;
		} else if (minimumLength < 1000*1024) {
			targetSize = 1000*1024;
		} else if (minimumLength < 2000*1024) {
			targetSize = 2000*1024;
		} else {
			targetSize = minimumLength;
		}
		// Example: a 500 KiB buffer needs 512000 + 10485760 bytes to count as available.
		ensureCapacity(targetSize + 1024*1024 * 10l); //Keep 10 MiB headroom
		ByteQueue createdObj = null;
		try {
			createdObj = new ByteQueue(targetSize);
		} catch (OutOfMemoryError outOfMemoryEx) {
			//Not enough memory. Reset the freed byte count and free more
			//before trying again.
			releasedBytes = 0;
			ensureCapacity(targetSize + 1024*1024 * 20l); //Yes, +20 MB, no typo
			try {
				// The pauses give dropped arrays time to be collected and to show as free memory.
				Thread.sleep(1000);
			} catch (Exception e3) {}
			ensureCapacity(targetSize + 1024*1024 * 20l);
			try {
				Thread.sleep(1000);
			} catch (Exception e2) {}
			ensureCapacity(targetSize + 1024*1024 * 20l);
			try {
				createdObj = new ByteQueue(targetSize);
			} catch (OutOfMemoryError outOfMemoryEx2) {
				ensureCapacity(targetSize + 1024*1024 * 40l);
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {}
				ensureCapacity(targetSize + 1024*1024 * 40l);
				// This third attempt has no handler, so another OutOfMemoryError reaches the
				// caller.
				createdObj = new ByteQueue(targetSize);
			}
		}
		return createdObj;
	}
	//Return an old byte queue into the pool so it can be re-used later if necessary
	public static ByteQueue returnBuffer(ByteQueue obj) {
		if (obj == null) return null;
		synchronized (LOCK) {
			obj.size = -1234567890; //Marker value for a pooled buffer
			freeEntries.add(obj);
		}
		return null;
	}

	//For the TransferStats active list
	public static TransferStats borrowStats() {
		// Takes the oldest pooled TransferStats first.
		synchronized(LOCK) {
			if (!freeStats.isEmpty()) {
				//Re-use freed object.
				return (TransferStats) freeStats.remove(0);
			} else {
				//Create new object.
				return new TransferStats();
			}
		}
	}

	//Store TransferStats objects in memory for later use
	public static TransferStats returnStats(TransferStats obj) {
		if (obj == null) return null;

		synchronized(LOCK) {
			freeStats.add(obj);
		}
		return null;
	}
	
	//Free pooled and cached buffers until available memory plus freed bytes reach the required amount
	private static void ensureCapacity(long required) {
		// Available memory is free heap plus heap not yet reserved. Example: with max 512 MiB,
		// total 256 MiB and free 40 MiB, it is 296 MiB.
		if (System.currentTimeMillis() - lastMemoryCheck > 1000) {
			//Assess the amount of memory available
			availableMemory = runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory());
			// Example: with 8 MiB released and 5 MiB more now available, 3 MiB still counts as
			// released. The value never goes below 0.
			if (availableMemory > lastFreeMemory) {
				//Memory that shows as free again no longer counts as released by us
				if ((releasedBytes -= (availableMemory - lastFreeMemory)) < 0) releasedBytes = 0;
			}
			lastFreeMemory = availableMemory;
		}
		if (availableMemory + releasedBytes >= required) {
			//Enough memory.
			return;
		}
		//Otherwise, free old objects.
		synchronized(LOCK) {
			boolean deleteFirst = false;
			// At most 15 connections and 15 stats stay pooled. The rest are removed from both ends
			// in turn.
			while (freeConnections.size() > 15) {
				//Alternate between removing the first and the last element
				deleteFirst = !deleteFirst;
				ClientConnection obj = (ClientConnection)freeConnections.remove((deleteFirst?0:freeConnections.size()-1));
				obj.running = false;
			}
			while (freeStats.size() > 15) {
				deleteFirst = !deleteFirst;
				freeStats.remove((deleteFirst?0:freeStats.size()-1));
			}
			boolean continueSearching = true;
			do {
				long freed = 0;
				if (!freeEntries.isEmpty()) {

					// The counter runs 3, 2, 1, 0. At 0 the largest buffer is chosen and the
					// counter is set back to 4.
					evictionRound--;
					ByteQueue bestPickSoFar = (ByteQueue)freeEntries.get(0);
					//Usually pick the smallest free buffer, every fourth round the largest
					for (int i = 1; i < freeEntries.size(); ++i) {
						boolean withinRange = (evictionRound != 0 && ((ByteQueue)freeEntries.get(i)).data.length < bestPickSoFar.data.length);
						if (!withinRange) withinRange = (evictionRound == 0 && ((ByteQueue)freeEntries.get(i)).data.length > bestPickSoFar.data.length);
						if (withinRange) {
							bestPickSoFar = (ByteQueue)freeEntries.get(i);
						}
					}
					if (evictionRound <= 0) evictionRound = 4;
					//Count the freed bytes instead of querying the runtime again
					freed = bestPickSoFar.data.length;
					
					freeEntries.remove(bestPickSoFar);
					// Dropping the array lets it be collected even if the queue object is still
					// referenced.
					bestPickSoFar.data = null;
					
				}
				// When the pool has no buffer left, one cache entry is evicted. Its buffer goes
				// into freeEntries and is freed on the next round. If no cache can evict anything,
				// the next empty round returns.
				if (freed == 0) {
					//Give up once no cache could evict an entry
					if (!continueSearching) return;
					//Let a cache evict an entry; its buffer is returned to freeEntries
					continueSearching = false;
					for (int i = 0; i < caches.size(); ++i) {
						if (((EntryCache)caches.get(i)).evictOne()) {
							continueSearching = true;
							break;
						}
					}
				}		
				// availableMemory is not measured again in this loop, so progress is counted only
				// in releasedBytes.
				releasedBytes += freed;
			} while (availableMemory + releasedBytes < required);
		}
	}
	
	//Register a cache that can give up buffers when memory runs low
	public static void registerCache(EntryCache obj) {
		synchronized(LOCK) {
			caches.add(obj);
		}
	}
}
