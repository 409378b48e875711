package rallenex.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * Collects bytes written through System.out or System.err. On flush it writes them with a date
 * prefix to the console, a text area and a file.
 */
public final class LogStream extends OutputStream {
	
	private PrintStream stdout;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private JTextArea textArea;
	private JScrollBar scrollBar;
	private Document document = null;
	private File file = null;
	private boolean echoToConsole;
	private PrintStream redirect;
	private long lastWriteTime = 0;
	private long lastFlushTime = 0;
	private boolean atLineStart = true;
	private boolean skipFirst;
	private int maxChars;
	
	
	// shared by all log streams, so output and error do not interleave
	private static Object lock = new Object();
	
	
	public LogStream(int type, boolean echoToConsole, JTextArea textArea, JScrollPane scrollPane, String logfile, boolean skipFirst) throws UnsupportedEncodingException {
		this.skipFirst = skipFirst;
		this.textArea = textArea;
		if (textArea != null) {
			document = textArea.getDocument();
			maxChars = (int) (MirrorState.config.getDouble(103) * 1024 * 1024); // configured in megabytes
			scrollBar = scrollPane.getVerticalScrollBar();
		}
		if (logfile != null) {
			file = new File(logfile);
		}
		this.echoToConsole = echoToConsole;
		if (type == 100) {
			stdout = System.out;
			// Autoflush is off, so text stays buffered until shouldFlush or flush runs.
			redirect = new PrintStream(this, false, "UTF8");
			System.setOut(redirect);
		} else {
			stdout = System.err;
			redirect = new PrintStream(this, false, "UTF8");
			System.setErr(redirect);
		}
	}
	
	
	/**
	 * Returns true when it flushed or nothing was pending. While writes keep coming, output is
	 * held back for up to 1 s.
	 */
	public final boolean shouldFlush() {
		boolean flush = false;
		if (lastWriteTime != 0) {
			if (System.currentTimeMillis() - lastWriteTime > 250) { // no more writes after 250ms --> flush
				redirect.flush();
				flush = true;
			} else if (System.currentTimeMillis() - lastFlushTime > 1000) { // every 1s --> flush
				redirect.flush();
				flush = true;
			}
		} else { // buffer already empty --> nothing to flush
			flush = true;
		}
		return flush;
	}
	
	@Override
	public final void write(int b) {
		synchronized (lock) {
			try {
				buffer.write(b);
				lastWriteTime = System.currentTimeMillis();
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	@Override
	public final void flush() {
		synchronized (lock) {
			lastWriteTime = 0;
			lastFlushTime = System.currentTimeMillis();
			String s = null;
			try {
				String text = new String(buffer.toByteArray(), "UTF8");
				if (skipFirst) {
					skipFirst = false;
				} else {
					String nicePrefix = " " + MirrorState.currentDate();
					// The prefix must be at most 33 characters, or substring throws.
					String niceSpace = "                                 ".substring(0, nicePrefix.length()); // blanks as wide as the prefix, used to indent continuation lines
					if (atLineStart) {
						text = (nicePrefix + " " + text); // prefix the start of a new line
						nicePrefix = niceSpace; // prefix already applied
					} 
					atLineStart = text.endsWith(MirrorState.lineSeparator);
					if (atLineStart) {
						text = text.substring(0, text.length() - MirrorState.lineSeparator.length()); // remove trailing line break so the replace below does not indent an empty line
					}
					// At line start, "a" sep "b" sep becomes prefix " a", sep, blanks " b", sep.
					text = text.replace(MirrorState.lineSeparator, MirrorState.lineSeparator + niceSpace + " "); // indent continuation lines
					// If the chunk began mid-line, the first blank indent is swapped for the date
					// prefix so the new line gets its timestamp. Otherwise nicePrefix equals
					// niceSpace and nothing changes.
					text = text.replaceFirst(niceSpace, nicePrefix);
					if (atLineStart) {
						text += MirrorState.lineSeparator;
					}
				}
				s = text;
				buffer.reset();
			} catch (Exception e) {
				logException(e);
			}
			if (echoToConsole) {
				try {
					stdout.print(s);
					stdout.flush();
				} catch (Exception e) {
					logException(e);
				}
			}
			if (textArea != null) {
				try {
					int maxY = scrollBar.getMaximum();
					int v = scrollBar.getValue();
					int y = v + scrollBar.getVisibleAmount();
					// Measured before the append, so the view follows new text only if the user
					// had not scrolled up.
					boolean atEnd = y >= maxY - 50; // if scrolled near the end (50 pixels tolerance is needed since we might be only almost at the end)
					textArea.append(s);
					int chars = document.getLength();
					if (atEnd) {
						textArea.setCaretPosition(chars);
					}
					// Oldest text is cut from the front, so the area keeps at most maxChars
					// characters.
					int removeChars = chars - maxChars;
					if (removeChars > 0) {
						document.remove(0, removeChars);
					}
				} catch (Exception e) {
					logException(e);
				}
			}
			if (file != null) {
				try (FileOutputStream out = new FileOutputStream(file, true)) { // closed on errors too
					out.write(s.getBytes("UTF8"));
					out.flush();
				} catch (Exception e) {
					logException(e);
				}
			}
		}
	}
	
	/**
	 * Writes to the original stream rather than the redirect, so a failure here does not loop back
	 * into this logger.
	 */
	private void logException(Exception e) {
		String msg = "Exception in Logger! Warning: This error is not logged!";
		stdout.println(msg);
		stdout.flush();
		e.printStackTrace(stdout);
		stdout.flush();
	}
	
	public final void onExit() {
		try {
			// detach the text area before the final message
			textArea = null;
			redirect.println("Program exited.");
		} catch (Exception e) {
		}
		redirect.flush();
	}
	
}
