package rallenex.config;

//Per-client record with a short serial; checks whether a call comes from the server's address.
public final class ClientGuard {
	public long lastConnection = 0; //Time of this client's last connection
	public String address;
	/**
	 * Shared by all instances. The first serial is 0.
	 */
	private static int counter = -1;
	private int serial;
	
	public ClientGuard(String addr) {
		address = addr;
		serial = ++counter;
	}
	
	public final boolean isFromSwfchan(final boolean sayIfInvalid) {
		String serverHost = (PacketSender.serverAddress == null ? "" : PacketSender.serverAddress.toString());
		serverHost = serverHost.substring(serverHost.indexOf("/")+1);
		//Compare the caller's address with the server's address.
		if (serverHost.length() > 1 && serverHost.equals(address.substring(address.indexOf("/")+1))) {
			return true;
		}
		else if (sayIfInvalid) {
			System.err.println("(Bug?) Just received a server call from a IP that isn't swfchan."
					+ " The call was blocked as a security measure."
					+ " However please report this if it happens frequently"
					+ " since there's a chance it's a bug and the IP actually"
					+ " does belong to swfchan.");
			return false;
		}
		return false;
	}
	
	//Gets a 2 character base-36 ID for shorter log lines.
	public final String encodeSerial() {
		// Example: serial 37 gives "BB" and serial 1296 gives "AA" again.
		String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		//Starts over after 36*36 clients
		return charSet.charAt((serial/charSet.length())%charSet.length()) + ("" + charSet.charAt(serial%charSet.length()));
	}
}
