package rallenex.config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

//Builds 8-byte packet fingerprints from a CRC32 checksum and converts them to and from
//unpadded Base64 strings.
public final class ChecksumEncoder {
	/**
	 * Every call overwrites these shared buffers, so concurrent calls on one instance interfere.
	 */
	private CRC32 crc = new CRC32();
	private byte[] headerBytes = new byte[12];
	private ByteBuffer header = ByteBuffer.wrap(headerBytes);
	private ByteBuffer scratch = ByteBuffer.wrap(new byte[12]);
	
	public ChecksumEncoder() {
		// Marks position 2, so reset() in checksum writes after bytes 0 and 1, which hold the
		// middle and last byte.
		header.putShort((short)0);
		header.mark();
		scratch.mark();
	}

	//Feed in packet contents and the number of bytes that we should hash.
	//The result is the middle byte, the last byte, the length (2 bytes) and the low 4 bytes of the CRC.
	public final byte[] checksum(byte[] packet, int length) {
		crc.reset();
		// length must be between 1 and packet.length. With 0, packet[-1] throws.
		crc.update(packet, 0, length);

		headerBytes[0] = packet[length / 2]; //Middle byte.
		headerBytes[1] = packet[length - 1]; //Last byte.
		header.reset();
		// Example: 70000 is stored as 4465 and 65535 as 0.
		header.putShort((short)(length % 65535)); //Length modulo 65535
		// putLong writes big-endian into indices 4 to 11. A CRC32 value fits in 32 bits, so
		// indices 8 to 11 hold the whole CRC.
		header.putLong(crc.getValue()); //Full CRC value; only its low 4 bytes are returned
		return new byte[] {headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3], headerBytes[8],
				headerBytes[9], headerBytes[10], headerBytes[11]};
	}
	
	//Encode bytes as a Base64 string without "=" padding
	public static String encode(byte[] bytes) {
		return new String(Base64.encode(bytes)).replace("=", "");
	}
	
	//Convert string back to the original bytes.
	public static byte[] decode(String str) {
		//Restore one "=" of padding before decoding.
		String padding = str + "=";
		return Arrays.copyOf(Base64.decode(padding.getBytes()),8);
	}
}
