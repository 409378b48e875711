package rallenex.config;

//Splits a colon-separated entry into its parts and keeps the associated buffer.
public final class HostEntry {
	public String[] parts;
	public ByteQueue body;
	
	public HostEntry(String source, ByteQueue body) {
		// split drops trailing empty parts, so "a:b::" yields two parts.
		this.parts = source.split(":");
		this.body = body;
	}
}
