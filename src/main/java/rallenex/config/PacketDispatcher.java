/*
 * decodes each received datagram into a PacketReader and passes it to the subclass's
 * handleMessage, whichever version the packet reports. The SessionTable supplies a Session per
 * sender address, and its last sequence decides whether the message counts as new.
 */
package rallenex.config;

import java.io.IOException;
import java.net.DatagramPacket;

public abstract class PacketDispatcher {
    protected PacketSender sink;
    private PacketDecoder parser;
    private SessionTable sessions;

    protected abstract void handleMessage(PacketReader packetReader) throws IOException;

    public PacketDispatcher(PacketSender sink, SessionTable sessions) {
        this.sink = sink;
        this.sessions = sessions;
        this.parser = new PacketDecoder();
    }

    public final void dispatch(DatagramPacket packet) throws IOException {
        PacketReader reader = this.parser.decode(packet);
        if (reader.version != 1004000) {
            handleRequest(reader, packet);
            return;
        }
        handleRequest(reader, packet);
    }

    // handles a message only when its session id differs from the last one seen from that address
    private void handleRequest(PacketReader request, DatagramPacket packet) {
        Session session = this.sessions.getSession(packet);
        // a datagram repeated with the same sequence is handled once, but only back-to-back
        // repeats are caught; an older sequence arriving after a newer one is handled again
        if (session.lastSeq != request.sequence) {
            // stored before handling, so a message whose handler throws is not handled again when
            // the same sequence is resent
            session.lastSeq = request.sequence;
            try {
                handleMessage(request);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Error: Couldn't understand received message or failed to send a reply.");
            }
        }
    }
}
