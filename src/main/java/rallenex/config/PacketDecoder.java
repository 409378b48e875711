/*
 * Turns a received datagram into a PacketReader. The first byte is a flag: 1 means the remaining
 * bytes are gzip data, inflated into a buffer kept between calls; any other value means the
 * remaining bytes are read as they are.
 */
package rallenex.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.zip.GZIPInputStream;

public final class PacketDecoder {
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	
	public final PacketReader decode(DatagramPacket packet) throws IOException {
		// Reset first so bytes from the previous packet are not prepended to this one.
		buffer.reset();
		byte[] data = packet.getData();
		DataInputStream in;
		if (data[0] == 1) { // gzipped
			// The length minus one skips the flag byte, and packet.getLength bounds the read
			// because getData returns the whole backing array.
			ByteArrayInputStream bufIn = new ByteArrayInputStream(data, 1, packet.getLength() - 1);
			try (GZIPInputStream gzip = new GZIPInputStream(bufIn)) { // closed on errors too
				int d;
				while ((d = gzip.read()) != -1) {
					buffer.write(d);
				}
			}
			in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
		} else { // not gzipped
			in = new DataInputStream(new ByteArrayInputStream(data, 1, packet.getLength() - 1));
		}
		return new PacketReader(in);
	}
	
}
