package rallenex.config;

import java.awt.Font;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Owns the redirected output and error streams and runs as a thread that flushes them and rotates
 * the log file once it grows past the configured size.
 */
public final class LogRotator extends Thread {
	
	public JScrollPane logPane = null;
	public LogStream outLog;
	private LogStream errLog;
	private File logFile = null;
	private long maxSize;
	private int maxFiles;
	
	
	public LogRotator(boolean echoToConsole, boolean useTextArea, String logfile) throws UnsupportedEncodingException {
		JTextArea textArea = null;
		if (useTextArea) {
			textArea = new JTextArea();
			textArea.setEditable(false);
			textArea.setFont(new Font(MirrorState.config.getString(300), Font.PLAIN, MirrorState.config.getInt(301)));
			logPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
		if (logfile != null) {
			if (logfile.equalsIgnoreCase("off")) {
				logfile = null; // note: this prevents log rotation
			} else {
				// Made absolute so that getParentFile below is not null for a bare file name.
				logFile = new File(logfile).getAbsoluteFile();
				// The configured value is scaled to bytes, so 1.5 gives 1572864.
				maxSize = (long) (MirrorState.config.getDouble(104) * 1024 * 1024);
				maxFiles = MirrorState.config.getInt(105);
			}
		}
		// Only the output stream skips formatting on its first flush, so the banner below appears
		// without a date prefix.
		outLog = new LogStream(100, echoToConsole, textArea, logPane, logfile, true);
		errLog = new LogStream(200, echoToConsole, textArea, logPane, logfile, false);
		System.out.println("--------------------------------------------------------------------------------");
		System.out.println("                    " + MirrorState.version);
		outLog.flush();
		// Started last, because run reads outLog and errLog.
		start(); // start the flush and rotation loop
	}

	@Override
	public final void run() {
		while (true) {
			try {

				try {
					sleep(200); // use a non-busy loop --> don't eat up all CPU
				} catch (Exception e) {
				}
				
				// Rotation is checked only once the output stream has flushed or had nothing
				// pending.
				if (outLog.shouldFlush()) {
					
					errLog.shouldFlush();
					
					if (logFile != null) {
						if (logFile.length() > maxSize) { // check log size
							// delete always the oldest log files if the number of log files has exceeded a limit
							
							String filename = logFile.getName();
							String suffix;
							String basename;
							if (filename.contains(".")) {
								suffix = filename.substring(filename.lastIndexOf("."));
								basename = filename.substring(0, filename.lastIndexOf("."));
							} else {
								suffix = "";
								basename = filename;
							}
							
							File logDir;
							// Rotated files are named basename.N plus suffix. With test.log over
							// the limit and test.1.log and test.2.log present, the log becomes
							// test.3.log.
							if((logDir = logFile.getParentFile()).isDirectory()) {
								
								// find the oldest old log file
								File[] files = logDir.listFiles();
								int oldestLogVersion = Integer.MAX_VALUE;
								int latestLogVersion = 0;
								int logCount = 0;
								File deleteFile = null;
								for (int i = 0; i < files.length; i++) {
									if (files[i].isFile() && !files[i].equals(logFile)) { // find all log files (except the current log)
										filename = files[i].getName();
										if (filename.startsWith(basename) && (filename.endsWith(suffix))) { // get the version number
											String version = filename.substring(basename.length()); // exclude basename
											version = version.substring(0, version.length() - suffix.length()); // exclude suffix
											if (version.startsWith(".")) { // example: test.1.txt leaves ".1" between basename and suffix
												version = version.substring(1); // exclude '.'
												try {
													int ver = Integer.parseInt(version);
													logCount++;
													if (ver > latestLogVersion) {
														latestLogVersion = ver;
													}
													if (ver < oldestLogVersion) {
														oldestLogVersion = ver;
														deleteFile = files[i];
													}
												} catch (Exception e) { // not a log file, the version number is not numeric
												}
											}
										}
									}
								}
								
								// find the latest unused log file name
								File newName = null;
								File testName;
								int testVersion = latestLogVersion;
								// Numbers above the highest one found are tried until a free name
								// turns up.
								do {
									testName = new File(logDir, basename + "." + (++testVersion) + suffix);
								} while (testName.exists());
								newName = testName;
								// LogStream reopens its file by path in append mode on every
								// flush, so the next flush starts a fresh file under the old name.
								logFile.renameTo(newName);
								
								// This count includes the file just renamed. At most the
								// lowest-numbered file is deleted per rotation: with maxFiles 2
								// and three old files, test.1.log goes.
								logCount++;
								// too many old log files? => delete the oldest
								if (logCount > maxFiles) {
									if (deleteFile != null) {
										deleteFile.delete();
									}
								}
								
							}
							
						}
					}
					
				}
				
			} catch (Exception e) {
				// A failure is printed and the loop goes on, so flushing keeps running.
				e.printStackTrace();
			}
		}
	}
	
}
