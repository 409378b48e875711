/*
 * Pairs a text with the system time at construction.
 */
package rallenex.config;

public final class TimestampedMessage {
	
	public String text;
	public long timestamp;
	
	
	public TimestampedMessage(String text) {
		this.text = text;
		timestamp = System.currentTimeMillis();
	}
	
}
