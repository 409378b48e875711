package rallenex.config;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

//Global program state shared by the whole mirror.
public final class MirrorState {
	public static final String version;
	public static final String lineSeparator;
	static {
		String versionDate = "8jul2012";
		int revision = 10;
		
		// The last three digits are minor, the three before them major and the rest release.
		// parseInt drops leading zeros, so this gives "1.4.0".
		String versionRaw = "000001004000";
		int minor = Integer.parseInt(versionRaw.substring(versionRaw.length() - 3));
		int major = Integer.parseInt(versionRaw.substring(versionRaw.length() - 6, versionRaw.length() - 3));
		int release = Integer.parseInt(versionRaw.substring(0, versionRaw.length() - 6));
		versionRaw = release + "." + major + "." + minor;
		version = "ralleNex " + versionRaw + " (" + versionDate + ") r" + revision;
		
		lineSeparator = System.getProperty("line.separator");
	}
	
	//"Global" variables
	public static Settings config = null;  //Current configuration
	public static PersistentId idFile = null;
	public static String sessionToken = ""; //Current session token
	public static String previousToken = ""; //Previous session token
	public static FlowController flows = null;
	public static boolean slowMode = false;
	public static boolean paused = false;
	public static boolean exiting = false;
	public static long uploadSpeed = 0;
	public static int transferCount = 0;
	private static long lastRefresh = 0;
	private static final String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul",
			"aug", "sep", "okt", "nov", "dec"};
	private static final SecureRandom random = new SecureRandom();
	public static long connectionDelay; //Set in initialize(), capped at 1000

	//Returns the next sequential ID.
	private static int lastIndex = -1;
	/**
	 * The first ID is 0.
	 */
	public static int nextId() {
		return ++lastIndex;
	}
	
	//Current date and time, e.g. " 5jul2012 13:45:00"
	public static String currentDate() {
		GregorianCalendar now = new GregorianCalendar();
		String date = "";
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Pads single-digit days with a space so the text keeps a fixed width.
		if (day < 10) {
			date += " "; //e.g. " 5jul2012"
		}
		date += day;
		
		// Calendar.MONTH starts at 0 for January, matching the array index.
		date += monthNames[now.get(Calendar.MONTH)];
		date += now.get(Calendar.YEAR);
		
		String time = new SimpleDateFormat("HH:mm:ss").format(now.getTime());
		date += " " + time;
		return date;
	}
	
	//Replace the session token at most every 45 minutes, keeping the previous one
	public static void refreshToken() {
		// The first call always creates a token. Because previousToken is then shorter than 10
		// characters, it is set equal to the new token.
		if (lastRefresh == 0 || System.currentTimeMillis() - lastRefresh > 1000*60*45) {
			previousToken = sessionToken;
			sessionToken = "";
			String lib = "abcdefghijklmnopqrstuvwxyz0987654321";
			for (int i = 0; i < 10; ++i) sessionToken += lib.charAt(random.nextInt(lib.length()));
			if (previousToken.length() < 10) previousToken = sessionToken;
			lastRefresh = System.currentTimeMillis();
		}
	}
	
	//Format a byte count as b, KiB, MiB or GiB.
	public static String formatSize(long bytes) {
		// Examples: 1536 gives "1.5 KiB", 1536000 gives "1.5 MiB" and 1073741824 gives "1.0 GiB".
		// GiB keeps two decimals.
		if (bytes < 1000) { //Less than 1000 bytes, use whole bytes.
			return bytes + " b";
		}
		else if (bytes < 1024000) {
			double kibi = Math.round(bytes / 102.4) / 10.0;
			return formatDouble(kibi) + " KiB";
		}
		else if (bytes < 1048576000) {
			double mibi = Math.round(bytes / 1024.0 / 102.4) / 10.0;
			return formatDouble(mibi) + " MiB";
		}
		else {
			double gibi = Math.round(bytes / 1024.0 / 1024.0 / 10.24) / 100.0;
			return formatDouble(gibi) + " GiB";
		}
	}
	private static String formatDouble(double in) {
		String out = in + "";
		if (!out.contains(".")) {
			out += ".0";
		}
		return out;
	}
	
	/**
	 * Returns false only if the id file fails. A failing Settings constructor propagates.
	 */
	public static boolean initialize(String idFilePath, String cfgPath) {
		boolean outcome = true;
		
		//Load the configuration "config".
		config = new Settings(cfgPath);
		
		// With a null path no id file is used and idFile stays null.
		if (idFilePath != null) {
			try {
				//Load or create the id file.
				idFile = new PersistentId(idFilePath);
			}
			catch(Exception e) {
				e.printStackTrace();
				outcome = false;
			}
		}
		
		connectionDelay = config.getInt(602);
		// Only the upper bound is capped. Values at or below 1000 are kept as read.
		if (connectionDelay > 1000l) connectionDelay = 1000l; //Cap at 1000
		
		flows = new FlowController();
		return outcome;
	}
}
