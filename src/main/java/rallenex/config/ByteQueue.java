/*
 * a fixed-capacity byte buffer whose first size bytes are valid. setRange replaces the contents,
 * append adds to the end, and discard drops bytes from the front by shifting the rest down. The
 * array never grows, so callers must leave room for what they append.
 */
package rallenex.config;

public final class ByteQueue {
    public byte[] data;
    public int size;

    public ByteQueue(int size) {
        this.data = new byte[size];
        this.size = 0;
    }

    public final ByteQueue setRange(byte[] source, int from, int to) {
        int n = 0;
        for (int j = from; j < to; j++) {
            this.data[n] = source[j];
            n++;
        }
        this.size = n;
        return this;
    }

    public final ByteQueue append(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            this.data[this.size] = bytes[i];
            this.size++;
        }
        return this;
    }

    /**
     * e.g. size 10 and discard(4): bytes 4..9 move to 0..5 and size becomes 6
     */
    public final void discard(int count) {
        int src = count;
        int dst = 0;
        while (dst < this.size - count) {
            this.data[dst] = this.data[src];
            dst++;
            src++;
        }
        this.size -= count;
    }

    /**
     * reads data[start] through data[start + 7] regardless of size
     */
    public final byte[] copyEightBytes(int start, int ignored) {
        byte[] bytes = new byte[8];
        for (int k = 0; k < 8; k++) {
            bytes[k] = this.data[start];
            start++;
        }
        return bytes;
    }
}
