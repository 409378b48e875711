/*
 * a reusable record for one transfer buffer; reset refills it and returns it for chaining. users
 * is changed and read under the shared BufferPool.LOCK, and each positive addition also increments
 * count and stamps lastTime.
 */
package rallenex.config;

public final class TransferStats {
    public ByteQueue buffer;
    public String label;
    public ByteKey key;
    public int count;
    public long lastTime;
    public boolean active;
    private int users;

    public final TransferStats reset(ByteQueue buffer, ByteKey key, String label, boolean active) {
        this.buffer = buffer;
        this.key = key;
        this.label = label;
        this.count = 0;
        this.lastTime = System.currentTimeMillis();
        this.active = active;
        this.users = 0;
        return this;
    }

    public final void addUsers(int users) {
        synchronized (BufferPool.LOCK) {
            this.users += users;
            // a negative count lowers users without counting as a use or moving lastTime
            if (users > 0) {
                this.count++;
                this.lastTime = System.currentTimeMillis();
            }
        }
    }

    public final int getUsers() {
        synchronized (BufferPool.LOCK) {
            return this.users;
        }
    }
}
