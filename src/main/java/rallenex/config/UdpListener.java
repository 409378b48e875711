package rallenex.config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

//Receives UDP packets into a queue and wakes the processing thread; can also start a TCP listener.
public final class UdpListener extends Thread {
	//Storage
	private DatagramSocket socket;
	private byte[] buffer;
	private Thread notifyThread = null;
	public Vector packets = new Vector();
	//Misc
	private boolean listening;

	public UdpListener(int udpPort, int tcpPort, final Thread notifyThread, final MirrorCache share) {
		try {
			// In file server mode no UDP socket is opened and listening stays false, so run()
			// returns at once.
			if (share != null && share.fileServerMode) {
				//Listen on TCP only
				if (tcpPort > 0) {
					new ConnectionListener(tcpPort); //Start up the background thread.
					System.out.println("Listening on " + tcpPort + " (TCP).");
					this.listening = false;
					return;
				}
				throw new Exception("TCP port must be over 0.");
			}
			//Setup storage objects
			if (udpPort <= 0) {
				// Invalid ports throw a checked Exception, rethrown unchanged through sneakyThrow.
				throw new Exception("UDP port must be over 0.");
			}
			this.notifyThread = notifyThread;
			socket = new DatagramSocket(udpPort); //Open UDP
			// Only this array's length is used. Datagrams over 16384 bytes are truncated on
			// receive.
			buffer = new byte[16384];
			//Setup connection listener
			if (share != null && tcpPort > 0) {
				new ConnectionListener(tcpPort); //Start up the background thread.
				System.out.println("Listening on " + udpPort + " (UDP) and " + tcpPort + " (TCP).");
			} else {
				System.out.println("Listening on " + udpPort + " (UDP).");
			}
			this.listening = true;
		}
		catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	@Override
	public final void run() {
		while (this.listening) {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[this.buffer.length], this.buffer.length); // a new array each time: queued packets keep their own data
				this.socket.receive(packet);
				packets.add(packet);
				try {
					// Wakes the processing thread so it drains the packets queue.
					this.notifyThread.interrupt();
				} catch (Exception e) {}
			} catch (Exception e) {
				// Receive errors are dropped and the loop keeps listening.
				e.getStackTrace();
			}
		}
	}
	
	public final void send(DatagramPacket pk) throws IOException {
		this.socket.send(pk);
	}

	//Rethrows any throwable unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
