package rallenex.config;

import java.util.Arrays;

public final class ByteKey {
    public final byte[] bytes;
    private final int hash;
    public boolean active;

    public ByteKey(byte[] bytes, boolean active) {
        this.bytes = bytes;
        this.active = active;
        this.hash = Arrays.hashCode(bytes);
    }

    @Override
    public final boolean equals(Object other) {
        return Arrays.equals(this.bytes, ((ByteKey) other).bytes);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
