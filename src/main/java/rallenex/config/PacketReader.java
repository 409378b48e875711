/*
 * Copies whatever the given stream still holds into its own buffer, then reads the three-int
 * header that PacketWriter.writeHeader writes; readString and readInt must follow in the order the
 * fields were written.
 */
package rallenex.config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {
	
	public int version;
	public int sequence;
	public int messageType;
	private DataInputStream input;
	
	
	public PacketReader(DataInputStream in) throws IOException {
		byte[] data = new byte[in.available()];
		in.readFully(data);
		input = new DataInputStream(new ByteArrayInputStream(data));
		version = input.readInt();
		sequence = input.readInt();
		messageType = input.readInt();
	}
	
	public final String readString() throws IOException {
		return input.readUTF();
	}
	
	public final int readInt() throws IOException {
		return input.readInt();
	}
	
}
