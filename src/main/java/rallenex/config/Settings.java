/*
 * Keeps a fixed table of numbered program settings with built-in defaults. The constructor reads a
 * settings text file and merges its values into that table, then rewrites the file so that it
 * lists every setting. Each line of the file has the form "id) description: value", and setValue
 * stores the value for that id. setValue filters and shortens the value unless the setting holds a
 * file path. The typed getters look a setting up by its numeric id and return the default when no
 * value was configured or the configured value does not parse.
 */
package rallenex.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

public final class Settings {

	// Groups of four entries: id, description, configured value (null until set), default value
	private String settings[];
	
	/**
	 * Any exception in reading or writing is printed and otherwise ignored, so the settings read
	 * before the failure, or else the defaults, remain in effect.
	 */
	public Settings(String settinsFilePath) {
		// Ids are compared through Integer.parseInt, so "0100" is requested as 100. The value id /
		// 100 gives the section, for example 3 for "0301".
		settings = new String[]{"0100", "Print messages to sysout and syserr", null, "true",
								"0101", "Print messages to textarea", null, "true",
								"0102", "Log messages to this file path (\"off\" to disable logging)", null, "ralleNex.log",
								"0103", "Keep this many MiB of text in the textarea", null, "1.0",
								"0104", "Start logging to a new file after the log passes this many MiB", null, "1.0",
								"0105", "Keep this many old log files (deletes oldest when too many)", null, "10",
								"0200", "Listen for incoming UDP traffic on this port", null, "12345",
								"0201", "Listen for incoming TCP traffic on this port", null, "54321",
								"0202", "The swfchan server address", null, "mirror.flashboard.example",
								"0203", "The swfchan server port", null, "53135",
								"0300", "Textarea font name", null, "Lucida Console",
								"0301", "Textarea font size", null, "13",
								"0302", "Show window upon program start", null, "true",

								"0303", "Print paths of duplicate files", null, "true",
								"0400", "Mirror name (your nickname)", null, "Anonymous",
								"0401", "Mirror icon file path (your avatar)", null, "icon.png",
								"0402", "Mirror URL (domain name that must resolve to your IP, if blank your IP will be used)", null, "",
								"0500", "Path to folder(s) containing flash files (separate with a question mark)", null, "share",
								"0501", "Check subfolders for flash files as well", null, "true",
								"0502", "Make URLs time out after 45-90 minutes (prevents hotlinking)", null, "true",
								"0503", "Path to folder(s) that should be checked every two minutes for new files (path(s) must also be in 0500, separate with a question mark)", null, "share",
								"0504", "Check subfolders for new flash files as well", null, "true",
								"0505", "Path to folder where new flash files will be downloaded from the swfchan server, this path is appended to 0500 and 0503 (set to \"off\" to never download new files automatically)", null, "share_new",
								"0506", "UNIMPLEMENTED Path to folder where new flash files will be moved after a while, this path is appended to 0500 and 0503 (set to \"off\" to never automatically move downloaded files)", null, "off",
								"0507", "UNIMPLEMENTED Hours to wait before moving new flash files from folder 0505 to folder 0506", null, "36.0",
								"0508", "Make URLs private for 25 minutes (only works for one IP address, prevents link sharing)", null, "true",
								"0600", "Limit total upload speed to this many MiB/s (minimum 0.25)", null, "1000.0",
								"0601", "Limit total upload speed to this many MiB/s when \"slow mode\" is enabled (minimum 0.25)", null, "1.0",
								"0602", "Require this many milliseconds to pass before an IP address is allowed to make a new connection (max 1000)", null, "500",
								"0700", "Act only as file server (set to true to not communicate with swfchan, disables mirroring)", null, "false",
								"0701", "Password for listing your shared files by going to \"http://<your ip>:<your tcp port>/<password>\" in a browser (case sensitive, \"off\" disables, \"open\" lists without password)", null, "off",
								"0702", "When listing shared files, show subfolder names", null, "true",
								"0703", "When listing shared files, show root folder names", null, "true",
								"0704", "UNIMPLEMENTED List this many flash files per page", null, "500",
								"0705", "UNIMPLEMENTED By default, order listed files by name (set to false to order by date last modified)", null, "true",
								"0706", "Share files even though they don't appear to be flash files (keep this as false to only share actual swf files)", null, "false",
								"0801", "Auto-mirror new swf-files with at least this many views/day (from newcommer list)", null, "5",
								"0802", "Auto-mirror popular swf-files with at least this many views/day (from main list)", null, "5",
								"0803", "Auto-mirror popular old swf-files with at least this many views/day (from main list)", null, "30",
								"0804", "Consider a flash file \"old\" on the main list if its ID is at least this far away from the highest ID on swfchan (age)", null, "75"
								};
		try {
			File settinsFile = new File(settinsFilePath);
			// The server configuration gets no start script
			if (!settinsFile.getName().equals("ralleNexServer.ini")) {
				// Builds the script path by replacing the extension, so "dir/ralleNex.ini" becomes
				// "dir/ralleNex.bat".
				String batchFilePath = settinsFile.getAbsolutePath();
				if (batchFilePath.contains(".")) {
					batchFilePath = batchFilePath.substring(0, batchFilePath.lastIndexOf("."));
				}
				batchFilePath += ".bat";
				File batchFile = new File(batchFilePath);
				// An existing script is never overwritten, and errors while writing a new one are
				// swallowed.
				if (!batchFile.exists()) {
					try {
						FileWriter batchWriter = new FileWriter(batchFile);
						batchWriter.write("@echo off\r\n\r\n");
						batchWriter.write("REM This batch file can be used on Windows to start ralleNex with 500 MB max memory (it won't necessarily always take 500 MB of RAM, it is just allowed to do so by the Java Virual Machine). You may increase or decrease this value as you wish, however a 250 is the minimum required amount.\r\n");
						batchWriter.write("start javaw -Xmx500m -jar ralleNex.jar\r\n\r\n");
						batchWriter.write("REM To run ralleNex from the console (without a window), comment above (add \"REM \" to the beginning of the line and uncomment this next line (remove \"REM \").\r\n");
						batchWriter.write("REM java -Xmx500m -jar ralleNex.jar console\r\n\r\n");
						batchWriter.write("REM To see a small manual of ralleNex, uncomment the lines below.\r\n");
						batchWriter.write("REM java -jar ralleNex.jar manual\r\n");
						batchWriter.write("REM pause");
						batchWriter.flush();
						batchWriter.close();
					} catch (Exception e) {
					}
				}
			}
			if (settinsFile.isFile()) {
				// Reads the whole file one byte at a time before decoding, so multi-byte UTF-8
				// characters are not split.
				FileInputStream fileReader = new FileInputStream(settinsFile); // bytes, decoded as UTF8 below
				ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
				int readInt;
				while ((readInt = fileReader.read()) != -1) {
					fileStream.write(readInt);
				}
				// Line endings are normalised to "\n", and two passes remove runs of blank lines:
				// four newlines in a row become two after the first pass and one after the second.
				String lines[] = new String(fileStream.toByteArray(), "UTF8").replace("\r\n", "\n").replace("\n\n", "\n").replace("\n\n", "\n").split("\n");
				for (String l : lines) {
					// The placeholder in the 0701 description contains a colon. Removing it makes
					// the first ":" on that line the one that ends the description.
					l = l.replace("http://<your ip>:<your tcp port>/<password>", "");
					// The id is the text before the first ")" and the value is everything after
					// the first ":". For example, "0301) Textarea font size: 15" gives
					// setValue(301, "15").
					int separatorA = l.indexOf(")");
					int separatorB = l.indexOf(":");
					if (separatorA > 0 && separatorB > 0) {
						try {
							// Header lines such as the list of valid characters also contain ")"
							// and ":", but their id text fails to parse and the exception is
							// discarded.
							setValue(Integer.parseInt(l.substring(0, separatorA).trim()), l.substring(separatorB + 1).trim());
						} catch (Exception e) {
						}
					}
				}
				fileReader.close();
			}
			// The file is always rewritten with the merged values. Settings that are unknown or
			// malformed in the old file therefore disappear, and missing ones reappear with their
			// defaults.
			FileWriter fileWriter = new FileWriter(settinsFile, java.nio.charset.StandardCharsets.UTF_8);
			fileWriter.write("ralleNex configuration file. Changes are applied upon restart. Delete this file to use defaults.\r\n" +
					"\r\n" +
					"Max 75 characters per value, no double spaces (file paths has no restrictions). Valid characters:\r\n" +
					"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0987654321 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\r\n" +
					"\r\n" +
					"A couple of requirements must be met before files can be received from the swfchan server.\r\n" +
					"See http://mirror.flashboard.example/ for auto-mirror details and more.\r\n" +
					"\r\n");
			// Starting at section 1 puts no blank line before the first 01xx group. A blank line
			// then separates each change of section, such as 0105 to 0200.
			int lastSection = 1;
			for (int i = 0; i < settings.length; i += 4) {
				int currentSection = Integer.parseInt(settings[i]) / 100;
				if (currentSection != lastSection) {
					fileWriter.write("\r\n");
				}
				lastSection = currentSection;
				// Unset entries are written with their default, so after the first run the file
				// lists every setting.
				if (settings[i + 2] == null) {
					fileWriter.write(settings[i] + ") " + settings[i + 1] + ": " + settings[i + 3] + "\r\n");
				} else {
					fileWriter.write(settings[i] + ") " + settings[i + 1] + ": " + settings[i + 2] + "\r\n");
				}
			}
			fileWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores value as the configured value of the entry whose id equals name. Ids not in the table
	 * are ignored.
	 */
	private void setValue(int name, String value) {
		if (isSanitized(name)) {
			// Repeats the replacement because a single pass turns three spaces into two.
			while (value.indexOf("  ") != -1) {
				value = value.replace("  ", " ");
			}
			// Characters outside this list are dropped, for example tabs and letters outside A-Z.
			String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0987654321 !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
			String sanitized = "";
			for (int i = 0; i < value.length(); i++) {
				if (allowedChars.indexOf(value.charAt(i)) != -1) {
					sanitized += value.charAt(i);
				}
			}
			value = sanitized;
		}
		// A value that is empty, or that becomes empty after filtering, leaves the entry
		// untouched, so the default still applies.
		if (value.length() > 0) {
			for (int i = 0; i < settings.length; i += 4) {
				if (Integer.parseInt(settings[i]) == name) {
					// Only values that are filtered are cut to their first 75 characters. Path
					// values keep their full length.
					if (value.length() > 75 && isSanitized(name)) {
						settings[i + 2] = value.substring(0, 75);
					} else {
						settings[i + 2] = value;
					}
				}
			}
		}
	}
	
	// File path settings are exempt from character filtering and the length limit
	private static boolean isSanitized(int name) {
		// These ids are the log file, icon and folder path settings.
		if (name == 102 || name == 401 || name == 500 || name == 503 || name == 505 || name == 506) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the configured value or the default, or "" for an id that is not in the table.
	 */
	public final String getString(int name) {
		for (int i = 0; i < settings.length; i += 4) {
			if (Integer.parseInt(settings[i]) == name) {
				if (settings[i + 2] == null) {
					return settings[i + 3];
				} else {
					return settings[i + 2];
				}
			}
		}
		return "";
	}
	
	/**
	 * A configured value is accepted only if it is "true" or "false" in any case. Any other text,
	 * such as "yes", falls back to the default. Unknown ids give false.
	 */
	public final boolean getBoolean(int name) {
		for (int i = 0; i < settings.length; i += 4) {
			if (Integer.parseInt(settings[i]) == name) {
				if (settings[i + 2] == null) {
					return Boolean.parseBoolean(settings[i + 3]);
				} else {
					if (settings[i + 2].equalsIgnoreCase("true")) {
						return true;
					} else if (settings[i + 2].equalsIgnoreCase("false")) {
						return false;
					} else {
						return Boolean.parseBoolean(settings[i + 3]);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A configured value that is not an integer, such as "abc", falls back to the parsed default.
	 * Unknown ids give 0.
	 */
	public final int getInt(int name) {
		for (int i = 0; i < settings.length; i += 4) {
			if (Integer.parseInt(settings[i]) == name) {
				if (settings[i + 2] == null) {
					return Integer.parseInt(settings[i + 3]);
				} else {
					try {
						return Integer.parseInt(settings[i + 2]);
					} catch (Exception e) {
						return Integer.parseInt(settings[i + 3]);
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Works like getInt: "2" gives 2.0, an unparsable value falls back to the default, and unknown
	 * ids give 0.0.
	 */
	public final double getDouble(int name) {
		for (int i = 0; i < settings.length; i += 4) {
			if (Integer.parseInt(settings[i]) == name) {
				if (settings[i + 2] == null) {
					return Double.parseDouble(settings[i + 3]);
				} else {
					try {
						return Double.parseDouble(settings[i + 2]);
					} catch (Exception e) {
						return Double.parseDouble(settings[i + 3]);
					}
				}
			}
		}
		return 0.0;
	}
	
}
