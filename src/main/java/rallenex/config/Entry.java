/*
 * one transfer record per hash and client, holding when it was last seen, whether it was primary,
 * its speed and its byte count. write and the stream constructor use the same field order, so a
 * change to one must be made to the other.
 */
package rallenex.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Entry {
    public long lastSeen;
    public String hash;
    public int client;
    public boolean primary;
    public int speed;
    public int bytes;

    public Entry(String hash, int client, boolean primary, int speed, int bytes) {
        // a new record counts as seen now, which starts its expiry clock
        this.lastSeen = System.currentTimeMillis();
        this.hash = hash;
        this.client = client;
        this.primary = primary;
        this.speed = speed;
        this.bytes = bytes;
    }

    public Entry(int format, DataInputStream in) throws IOException {
        this.lastSeen = in.readLong();
        this.hash = in.readUTF();
        this.client = in.readInt();
        this.primary = in.readBoolean();
        this.speed = in.readInt();
        this.bytes = in.readInt();
    }

    /**
     * 86400000 ms is 24 hours since lastSeen
     */
    public final boolean isExpired(long now) {
        return now - this.lastSeen > 86400000;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeLong(this.lastSeen);
        out.writeUTF(this.hash);
        out.writeInt(this.client);
        out.writeBoolean(this.primary);
        out.writeInt(this.speed);
        out.writeInt(this.bytes);
    }
}
