package rallenex.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Entry {
    public long lastSeen;
    public String host;
    public int port;
    public boolean primary;
    public int time;
    public int bytes;

    public Entry(String host, int port, boolean primary, int time, int bytes) {
        this.lastSeen = System.currentTimeMillis();
        this.host = host;
        this.port = port;
        this.primary = primary;
        this.time = time;
        this.bytes = bytes;
    }

    public Entry(int format, DataInputStream in) throws IOException {
        Entry entry = this;
        entry.lastSeen = in.readLong();
        entry.host = in.readUTF();
        entry.port = in.readInt();
        entry.primary = in.readBoolean();
        entry.time = in.readInt();
        entry.bytes = in.readInt();
    }

    public final boolean isExpired(long now) {
        return now - this.lastSeen > 86400000;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeLong(this.lastSeen);
        out.writeUTF(this.host);
        out.writeInt(this.port);
        out.writeBoolean(this.primary);
        out.writeInt(this.time);
        out.writeInt(this.bytes);
    }
}
