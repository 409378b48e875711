package rallenex.config;

//Splits a colon-separated entry into its parts and keeps the associated buffer.
public final class HostEntry {
	public String[] parts;
	public ByteQueue target;
	
	public HostEntry(String source, ByteQueue sendTo) {
		this.parts = source.split(":");
		this.target = sendTo;
	}
}
