package rallenex.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StatsReporter extends Thread {
    private Vector entries = new Vector();
    private Vector altEntries = new Vector();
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
                try {
                    Thread.sleep(30000);
                } catch (Exception e) {
                }
                prune();
            } catch (Exception e2) {
                Exception e3 = e2;
                e2.printStackTrace();
            }
        }
    }

    public final synchronized void record(String host, int port, int time, boolean primary, int bytes) {
        Entry entry = findEntry(this.entries, host, port);
        upsertEntry(this.entries, entry, host, port, primary, time, bytes);
        this.dirty = true;
        notifyListener();
    }

    public final synchronized void recordAlt(String host, int port, int time, boolean primary, int bytes) {
        Entry entry = findEntry(this.altEntries, host, port);
        upsertEntry(this.altEntries, entry, host, port, primary, time, bytes);
        this.dirty = true;
        notifyListener();
    }

    public final synchronized void notifyListener() {
        if (this.listener != null) {
            int[] primaryStats = summarize(true);
            int[] altStats = summarize(false);
            int primaryCount = countEntries(true);
            int altCount = countEntries(false);
            StatsReporter report = this;
            long primaryBytes = 0;
            long altBytes = 0;
            for (int i = 0; i < report.altEntries.size(); i++) {
                if (((Entry) report.altEntries.get(i)).primary) {
                    primaryBytes += (long) ((Entry) report.altEntries.get(i)).bytes;
                } else {
                    altBytes += (long) ((Entry) report.altEntries.get(i)).bytes;
                }
            }
            long[] bytes = {primaryBytes, altBytes};
            this.listener.report(primaryStats[0], primaryStats[1], primaryStats[2], primaryCount, bytes[0], altStats[0], altStats[1], altStats[2], altCount, bytes[1]);
        }
    }

    private static void upsertEntry(Vector vector, Entry entry, String host, int port, boolean primary, int time, int bytes) {
        if (entry == null) {
            vector.add(new Entry(host, port, primary, time, bytes));
            return;
        }
        entry.lastSeen = System.currentTimeMillis();
        entry.primary = primary;
        entry.time = time;
        entry.bytes += bytes;
        // saturate on overflow
        if (entry.bytes < 0) {
            entry.bytes = Integer.MAX_VALUE;
        }
    }

    private static Entry findEntry(Vector vector, String host, int port) {
        long now = System.currentTimeMillis();
        for (int i = vector.size() - 1; i >= 0; i--) {
            Entry entry = (Entry) vector.get(i);
            if (now - entry.lastSeen < 1800000) {
                if (entry.host.equals(host) && entry.port == port) {
                    return entry;
                }
            }
        }
        return null;
    }

    public final synchronized int[] summarize(boolean primary) {
        long sum = 0;
        int count = 0;
        int max = 0;
        int i = 0;
        while (i < this.altEntries.size()) {
            Entry entry = (Entry) this.altEntries.get(i);
            if (entry.primary == primary) {
                count++;
                sum += (long) entry.time;
                if (entry.time > max) {
                    max = entry.time;
                }
            }
            i++;
        }
        if (count == 0) {
            return new int[3];
        }
        return new int[]{Math.round(sum / ((long) count)), max, count};
    }

    private int countEntries(boolean primary) {
        int count = 0;
        for (int i = 0; i < this.entries.size(); i++) {
            if (((Entry) this.entries.get(i)).primary == primary) {
                count++;
            }
        }
        return count;
    }

    public final synchronized byte[] serialize() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        out.writeInt(this.version);
        int size = this.altEntries.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            ((Entry) this.altEntries.get(i)).write(out);
        }
        int size2 = this.entries.size();
        out.writeInt(size2);
        for (int i2 = 0; i2 < size2; i2++) {
            ((Entry) this.entries.get(i2)).write(out);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public final void deserialize(byte[] data) {
        DataInputStream in;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() == 1) {
                readEntries(in);
            }
            in.close();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private void readEntries(DataInputStream in) throws IOException {
        this.entries.clear();
        this.altEntries.clear();
        int altCount = in.readInt();
        for (int i = 0; i < altCount; i++) {
            this.altEntries.add(new Entry(1, in));
        }
        int count = in.readInt();
        for (int i2 = 0; i2 < count; i2++) {
            this.entries.add(new Entry(1, in));
        }
    }

    public final synchronized void prune() {
        StatsReporter stats = this;
        long now = System.currentTimeMillis();
        for (int i = 0; i < stats.altEntries.size(); i++) {
            if (((Entry) stats.altEntries.get(i)).isExpired(now)) {
                stats.altEntries.remove(i);
                i--;
                stats.dirty = true;
            }
        }
        for (int i2 = 0; i2 < stats.entries.size(); i2++) {
            if (((Entry) stats.entries.get(i2)).isExpired(now)) {
                stats.entries.remove(i2);
                i2--;
                stats.dirty = true;
            }
        }
        if (this.dirty) {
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

    public final synchronized int getAverageTime() {
        if (this.altEntries.size() == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < this.altEntries.size(); i++) {
            sum += (long) ((Entry) this.altEntries.get(i)).time;
        }
        return Math.round(sum / ((long) this.altEntries.size()));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
