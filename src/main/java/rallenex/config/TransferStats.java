package rallenex.config;

public final class TransferStats {
    public ByteQueue buffer;
    public String label;
    public ByteKey key;
    public int count;
    public long lastTime;
    public boolean active;
    private int total;

    public final TransferStats reset(ByteQueue buffer, ByteKey key, String label, boolean active) {
        this.buffer = buffer;
        this.key = key;
        this.label = label;
        this.count = 0;
        this.lastTime = System.currentTimeMillis();
        this.active = active;
        this.total = 0;
        return this;
    }

    public final void addBytes(int bytes) {
        synchronized (BufferPool.LOCK) {
            this.total += bytes;
            if (bytes > 0) {
                this.count++;
                this.lastTime = System.currentTimeMillis();
            }
        }
    }

    public final int getTotal() {
        int i;
        synchronized (BufferPool.LOCK) {
            i = this.total;
        }
        return i;
    }
}
