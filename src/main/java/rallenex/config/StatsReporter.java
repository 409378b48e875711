/*
 * tracks sent and aborted transfers as two lists of Entry records, keyed by hash and client.
 * recordSent and recordAborted merge a record into a list or add one, then push per-category
 * summaries to the Reporter listener. A thread started in the constructor runs prune every 30
 * seconds; prune drops records older than 24 hours and, if anything changed since the last prune,
 * reports again and saves MirrorState.idFile. serialize and deserialize store both lists as a
 * version, then the sent count and records, then the aborted count and records. Most public
 * methods lock the instance, and the pruning thread takes the same lock through prune.
 */
package rallenex.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StatsReporter extends Thread {
    private Vector aborted = new Vector();
    private Vector sent = new Vector();
    private boolean dirty = false;
    private int version = 1;
    private Reporter listener = null;

    public StatsReporter() {
        start();
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // an interrupted sleep is swallowed, so the loop still prunes and never ends
                try {
                    Thread.sleep(30000);
                } catch (Exception e) {
                }
                prune();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * the primary argument decides which category this record counts towards; with a listener set,
     * every call reports at once
     */
    public final synchronized void recordAborted(String hash, int client, int speed, boolean primary, int bytes) {
        Entry entry = findEntry(this.aborted, hash, client);
        upsertEntry(this.aborted, entry, hash, client, primary, speed, bytes);
        this.dirty = true;
        notifyListener();
    }

    public final synchronized void recordSent(String hash, int client, int speed, boolean primary, int bytes) {
        Entry entry = findEntry(this.sent, hash, client);
        upsertEntry(this.sent, entry, hash, client, primary, speed, bytes);
        this.dirty = true;
        notifyListener();
    }

    /**
     * for primary and non-primary records it reports the average speed, maximum speed and count of
     * sent records, the number of aborted records and the bytes sent
     */
    public final synchronized void notifyListener() {
        if (this.listener != null) {
            int[] primaryStats = summarize(true);
            int[] altStats = summarize(false);
            int primaryCount = countAborted(true);
            int altCount = countAborted(false);
            long primaryBytes = 0;
            long altBytes = 0;
            for (int i = 0; i < this.sent.size(); i++) {
                if (((Entry) this.sent.get(i)).primary) {
                    primaryBytes += ((Entry) this.sent.get(i)).bytes;
                } else {
                    altBytes += ((Entry) this.sent.get(i)).bytes;
                }
            }
            this.listener.report(primaryStats[0], primaryStats[1], primaryStats[2], primaryCount, primaryBytes, altStats[0], altStats[1], altStats[2], altCount, altBytes);
        }
    }

    private static void upsertEntry(Vector vector, Entry entry, String hash, int client, boolean primary, int speed, int bytes) {
        // a new record starts with the given bytes and lastSeen set to now; an existing one is
        // refreshed, takes the new speed and primary flag, and adds the bytes
        if (entry == null) {
            vector.add(new Entry(hash, client, primary, speed, bytes));
            return;
        }
        entry.lastSeen = System.currentTimeMillis();
        entry.primary = primary;
        entry.speed = speed;
        // bytes accumulate across calls; e.g. 2000000000 + 500000000 wraps to a negative int and
        // is capped to Integer.MAX_VALUE below
        entry.bytes += bytes;
        // saturate on overflow
        if (entry.bytes < 0) {
            entry.bytes = Integer.MAX_VALUE;
        }
    }

    private static Entry findEntry(Vector vector, String hash, int client) {
        long now = System.currentTimeMillis();
        // scans newest first, and only records seen within the last 30 minutes (1800000 ms) match;
        // an older record for the same hash and client is left to expire, and the caller adds a
        // fresh one beside it
        for (int i = vector.size() - 1; i >= 0; i--) {
            Entry entry = (Entry) vector.get(i);
            if (now - entry.lastSeen < 1800000) {
                if (entry.hash.equals(hash) && entry.client == client) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * counts sent records only; e.g. speeds 100 and 250 give {175, 250, 2}, and no matching
     * records give an all-zero array
     */
    public final synchronized int[] summarize(boolean primary) {
        long sum = 0;
        int count = 0;
        int max = 0;
        int i = 0;
        while (i < this.sent.size()) {
            Entry entry = (Entry) this.sent.get(i);
            if (entry.primary == primary) {
                count++;
                sum += entry.speed;
                if (entry.speed > max) {
                    max = entry.speed;
                }
            }
            i++;
        }
        if (count == 0) {
            return new int[3];
        }
        // sum / count is integer division, so the average is truncated before Math.round sees it:
        // speeds 3 and 4 give 3
        return new int[]{Math.round(sum / count), max, count};
    }

    private int countAborted(boolean primary) {
        int count = 0;
        for (int i = 0; i < this.aborted.size(); i++) {
            if (((Entry) this.aborted.get(i)).primary == primary) {
                count++;
            }
        }
        return count;
    }

    /**
     * the layout must match readEntries field for field
     */
    public final synchronized byte[] serialize() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        out.writeInt(this.version);
        int sentCount = this.sent.size();
        out.writeInt(sentCount);
        for (int i = 0; i < sentCount; i++) {
            ((Entry) this.sent.get(i)).write(out);
        }
        int abortedCount = this.aborted.size();
        out.writeInt(abortedCount);
        for (int i = 0; i < abortedCount; i++) {
            ((Entry) this.aborted.get(i)).write(out);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public final void deserialize(byte[] data) {
        DataInputStream in;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            // data of any other version is skipped, and the lists stay as they were
            if (in.readInt() == 1) {
                readEntries(in);
            }
            in.close();
        } catch (Throwable th) {
            // read errors, such as an EOFException on cut-off data, escape unchecked; by then
            // readEntries may have cleared the lists and filled them in part
            throw rethrow(th);
        }
    }

    private void readEntries(DataInputStream in) throws IOException {
        // both lists are emptied first, so loaded data replaces the current records rather than
        // merging with them
        this.aborted.clear();
        this.sent.clear();
        int sentCount = in.readInt();
        for (int i = 0; i < sentCount; i++) {
            this.sent.add(new Entry(1, in));
        }
        int abortedCount = in.readInt();
        for (int i = 0; i < abortedCount; i++) {
            this.aborted.add(new Entry(1, in));
        }
    }

    public final synchronized void prune() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.sent.size(); i++) {
            if (((Entry) this.sent.get(i)).isExpired(now)) {
                // the index steps back after a removal so the record that moved into this slot is
                // checked too
                this.sent.remove(i);
                i--;
                this.dirty = true;
            }
        }
        for (int i = 0; i < this.aborted.size(); i++) {
            if (((Entry) this.aborted.get(i)).isExpired(now)) {
                this.aborted.remove(i);
                i--;
                this.dirty = true;
            }
        }
        if (this.dirty) {
            // cleared before reporting, so the listener and the save run once per batch of changes
            this.dirty = false;
            notifyListener();
            if (MirrorState.idFile != null) {
                MirrorState.idFile.save();
            }
        }
    }

    public final void setListener(Reporter listener) {
        this.listener = listener;
    }

    /**
     * averages over every sent record, primary or not, with the same truncating division as
     * summarize
     */
    public final synchronized int getAverageSpeed() {
        if (this.sent.size() == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < this.sent.size(); i++) {
            sum += ((Entry) this.sent.get(i)).speed;
        }
        return Math.round(sum / this.sent.size());
    }

    /**
     * lets deserialize pass on an IOException without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
