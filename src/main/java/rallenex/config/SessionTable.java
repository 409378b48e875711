/*
 * finds the Session for a datagram's sender by its "address:port" text and creates one on first
 * contact. Sessions are kept in both the map and the list and are not removed here, so each sender
 * keeps its sequence state across messages.
 */
package rallenex.config;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Vector;

public final class SessionTable {
    private HashMap sessionsByAddress;
    private Vector sessionList = new Vector();

    public SessionTable() {
        this.sessionsByAddress = new HashMap();
    }

    public final Session getSession(DatagramPacket packet) {
        String key = new StringBuilder().append(packet.getAddress()).append(":").append(packet.getPort()).toString();
        Session session = (Session) this.sessionsByAddress.get(key);
        if (session == null) {
            session = new Session(packet.getAddress(), packet.getPort(), this, key);
            this.sessionList.add(session);
            this.sessionsByAddress.put(key, session);
        }
        return session;
    }
}
