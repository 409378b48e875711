/*
 * builds command datagrams and sends them to the server named by config keys 202 (host) and 203
 * (port). The command's header goes into the shared sendBuffer, the subclass's prepare writes the
 * body, and the packet goes out through the UdpListener, twice when repeat is set.
 */
package rallenex.config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class PacketSender {
    protected PacketWriter sendBuffer;
    private UdpListener transport;
    public static InetAddress serverAddress = null;

    protected abstract void prepare(int messageType) throws IOException;

    public PacketSender(UdpListener transport) {
        this.transport = transport;
        this.sendBuffer = new PacketWriter();
    }

    /**
     * synchronized because every call shares sendBuffer; without it, two commands could be written
     * into the same buffer at once
     */
    private synchronized void sendPacket(int command, boolean repeat, InetAddress destination, int port) throws IOException {
        this.sendBuffer.writeHeader(command);
        prepare(command);
        DatagramPacket packetToSend = this.sendBuffer.toPacket(destination, port);
        this.transport.send(packetToSend);
        if (repeat) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            this.transport.send(packetToSend);
        }
    }

    public final void send(int command, boolean repeat) throws IOException {
        if (serverAddress == null) {
            resolveServer();
        }
        sendPacket(command, repeat, serverAddress, MirrorState.config.getInt(203));
    }

    /**
     * the address is kept in the static field for all senders, and send resolves it only while the
     * field is null; the port is read from config on each send
     */
    protected static void resolveServer() {
        serverAddress = new InetSocketAddress(MirrorState.config.getString(202), MirrorState.config.getInt(203)).getAddress();
    }
}
