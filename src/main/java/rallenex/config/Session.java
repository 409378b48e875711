/*
 * holds the last message sequence seen from one address and port.
 */
package rallenex.config;

import java.net.InetAddress;

public final class Session {
    /**
     * -1 so that the first message, with any other sequence, is handled
     */
    public int lastSeq = -1;
    private long hash;

    public Session(InetAddress address, int port, SessionTable owner, String key) {
        this.hash = new String(new StringBuilder().append(address).append(":").append(port).toString()).hashCode();
        this.hash += 2147483647L;
        this.hash += 1000001000;
    }
}
