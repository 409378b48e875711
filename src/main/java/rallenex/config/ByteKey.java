/*
 * wraps a byte array as a map key compared by content. The hash is computed once, so the array
 * must not change afterwards, and the flash flag plays no part in equality.
 */
package rallenex.config;

import java.util.Arrays;

public final class ByteKey {
    public final byte[] bytes;
    private final int hash;
    public boolean flash;

    public ByteKey(byte[] bytes, boolean flash) {
        this.bytes = bytes;
        this.flash = flash;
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
