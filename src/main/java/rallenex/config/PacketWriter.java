/*
 * Builds one outgoing datagram at a time: writeHeader clears the buffer and writes a version
 * constant, the next id from MirrorState.nextId and the type, the write methods append fields, and
 * toPacket prefixes a flag byte and gzips payloads of 100 bytes or more when that makes them
 * smaller.
 */
package rallenex.config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.zip.GZIPOutputStream;

public final class PacketWriter {
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ByteArrayOutputStream compressBuffer = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(buffer);
	
	
	public final void writeHeader(int type) throws IOException {
		buffer.reset();
		out.writeInt(1004000);
		out.writeInt(MirrorState.nextId());
		out.writeInt(type);
	}
	
	public final void writeString(String s) throws IOException {
		out.writeUTF(s);
	}
	
	public final void writeInt(int i) throws IOException {
		out.writeInt(i);
	}
	
	public final void writeLong(long l) throws IOException {
		out.writeLong(l);
	}
	
	public final void writeBoolean(boolean b) throws IOException {
		out.writeBoolean(b);
	}
	
	public final void writeBytes(byte[] b) throws IOException {
		// The length goes first so a reader can tell how many bytes follow.
		out.writeInt(b.length);
		out.write(b);
	}
	
	public final DatagramPacket toPacket(InetAddress address, int port) {
		DatagramPacket p = null;
		try {
			byte[] data = buffer.toByteArray();
			// The same buffer now holds the flag and payload, so writeHeader must be called again
			// before new fields are written.
			buffer.reset();
			if (data.length < 100) { // small payloads are sent uncompressed
				buffer.write(0); // flag: uncompressed
				buffer.write(data);
				p = new DatagramPacket(buffer.toByteArray(), buffer.size(), address, port);
			} else {
				// gzip compress data
				compressBuffer.reset(); // reuse a buffer for compression
				GZIPOutputStream gzip = new GZIPOutputStream(compressBuffer);
				gzip.write(data);
				gzip.finish();
				gzip.close();
				byte[] compressed = compressBuffer.toByteArray();
				// For example, a 300-byte payload that compresses to 120 bytes is sent as flag 1
				// plus 120 bytes, 121 in all.
				if (compressed.length < data.length) {
					buffer.write(1); // flag: compressed
					buffer.write(compressed);
				} else { // gzip overhead can make the data larger, then send it uncompressed
					buffer.write(0); // flag: uncompressed
					buffer.write(data);
				}
				// The limit includes the flag byte.
				if (buffer.size() > 16384) { // packets larger than 16 KiB are refused
					System.err.println("Trying to send a Datagram that is too big, can't send it...");
					throw new Exception();
				}
				p = new DatagramPacket(buffer.toByteArray(), buffer.size(), address, port);
			}
		} catch (Exception e) {
			// Passes the original exception on unchanged even though toPacket declares none.
			throw rethrow(e);
		}
		return p;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so any Throwable is thrown as is; the RuntimeException return
		// type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
	
}
