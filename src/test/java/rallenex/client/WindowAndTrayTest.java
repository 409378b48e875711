/*
 * Builds the log rotator, icon loader, main window, tray menu and mirror runner in the order
 * MainCLIENT builds them, then drives the widgets directly. The static fields hold one set of
 * these objects, created once in start(), which both tests share. A DatagramSocket bound to the
 * 0202 address and the 0203 port receives what the mirror sends to its server. Job 12 covers the
 * window title, log font, transfer rows, 24-hour summary and the hidden start. Job 13 covers tray
 * clicks, the menu items, slow mode, pause and the deferred exit.
 */
package rallenex.client;

import static org.junit.Assert.*;

import java.awt.SystemTray;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import rallenex.config.Fixture;
import rallenex.config.Flow;
import rallenex.config.LogRotator;
import rallenex.config.MirrorState;
import rallenex.config.PacketDecoder;
import rallenex.config.Settings;

// Jobs 12 (window) and 13 (tray menu), built as MainCLIENT builds them; needs a display with a system tray.
public class WindowAndTrayTest {
	static File dir;
	static DatagramSocket server;
	static LogRotator log;
	static IconLoader icons;
	static MainFrame window;
	static TrayMenu tray;
	static MirrorRunner runner;

	@BeforeClass
	public static void start() throws Exception {
		// Checks only the DISPLAY variable, so the class is skipped anywhere that variable is
		// unset.
		Assume.assumeTrue("needs a display with a system tray", System.getenv("DISPLAY") != null);
		// 0203 is the port the server socket below binds to; 0301 sets the log font size checked
		// in job 12.
		dir = Fixture.start("0200) : 54440", "0201) : 54441", "0203) : 54442", "0301) : 15");
		server = new DatagramSocket(new InetSocketAddress("127.0.0.2", 54442));
		// A 10 s timeout makes receive fail instead of hanging if no message comes.
		server.setSoTimeout(10000);
		log = new LogRotator(true, true, new File(dir, "ralleNex.log").getPath());
		icons = new IconLoader();
		window = new MainFrame(icons, log.logPane);
		tray = new TrayMenu(icons, window);
		// The flash file is written before the runner is built, so the share has one entry;
		// Fixture.share waits until it is hashed.
		Fixture.swf(dir, "share/a.swf", 100);
		runner = new MirrorRunner(Fixture.share(dir));
		// The tray needs the runner so that pause and exit can change runner.state.
		tray.setMirror(runner);
	}

	static String status() {
		// The status text is the panel's first component; transfer rows follow it.
		return ((JLabel)window.statusPanel.getComponent(0)).getText();
	}

	@Test
	public void job12_windowShowsLogTransfersAndSummary() throws Exception {
		assertEquals("Anonymous - ralleNex 1.4.0 (8jul2012) r10", window.getTitle());
		assertTrue(window.isVisible());
		JTextArea text = (JTextArea)log.logPane.getViewport().getView();
		assertEquals(15, text.getFont().getSize());
		// The line is expected to reach the log pane through System.out with a time stamp; await
		// allows up to 10 s for the pane to update.
		System.out.println("Hello window");
		Fixture.await(() -> text.getText().matches("(?s).*\\d\\d:\\d\\d:\\d\\d .*Hello window.*"));

		// A row per active transfer, gone when it ends
		Flow flow = MirrorState.flows.createFlow("hash", "AB");
		MirrorState.flows.allocate(flow);
		// The status label plus one row for the allocated flow.
		assertEquals(2, window.statusPanel.getComponentCount());
		assertTrue(status(), status().startsWith("Transfers: 1   Upload: "));
		// The row's second label shows the flow's "AB" name, 0.0% and 0 b/s.
		assertEquals("   AB)   0.0%   0 b/s ", ((JLabel)((JPanel)window.statusPanel.getComponent(1)).getComponent(1)).getText());
		MirrorState.flows.removeFlow(flow.id);
		// Removing the flow takes its row away and resets the status to zero.
		assertEquals(1, window.statusPanel.getComponentCount());
		assertEquals("Transfers: 0   Upload: 0 b/s", status());

		// The summary: no activity, one line, then both lines
		JLabel summary = (JLabel)((JPanel)window.getContentPane().getComponent(0)).getComponent(2);
		assertEquals("Last 24 hours: No activity.", summary.getText());
		MirrorState.idFile.stats.recordSent("h1", 1, 2048, false, 4096);
		// One sent record of 2048 and 4096 gives 2.0 KiB/s average and top and a 4.0 KiB total, on
		// a single plain line.
		assertEquals("Last 24 hours: 1 files sent to outside users (2.0 KiB/s average, 2.0 KiB/s top). 0 abortions. Total 4.0 KiB.", summary.getText());
		MirrorState.idFile.stats.recordAborted("h2", 2, 100, true, 10);
		// An aborted record for the other user group adds a second line, so the label switches to
		// HTML.
		assertTrue(summary.getText(), summary.getText().startsWith("<HTML>") && summary.getText().contains("0 files sent to swfchan users (0 b/s average, 0 b/s top). 1 abortions.")
				&& summary.getText().contains("1 files sent to outside users"));

		// With 0302 false the window starts hidden
		Settings settings = MirrorState.config;
		Files.write(new File(dir, "hidden.ini").toPath(), Arrays.asList("0302) : false"));
		// A separate Settings with 0302 false is used only for the hidden window; finally puts the
		// original back so the shared objects keep their settings.
		MirrorState.config = new Settings(new File(dir, "hidden.ini").getPath());
		try {
			MainFrame hidden = new MainFrame(icons, null);
			assertFalse(hidden.isVisible());
			hidden.dispose();
		} finally {
			MirrorState.config = settings;
		}
	}

	static MouseEvent click(int id, int button, boolean popupTrigger) {
		// A single click at (1000, 700) from a throwaway label; popupTrigger decides whether it
		// counts as a menu gesture.
		return new MouseEvent(new JLabel(), id, System.currentTimeMillis(), 0, 1000, 700, 1, popupTrigger, button);
	}

	@Test
	public void job13_trayIconAndMenu() throws Exception {
		// Exactly one tray icon is expected, the one TrayMenu added; its first mouse listener is
		// driven directly.
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		MouseListener mouse = SystemTray.getSystemTray().getTrayIcons()[0].getMouseListeners()[0];
		boolean visible = window.isVisible();
		// A left press toggles the window, whatever state job 12 left it in.
		mouse.mousePressed(click(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, false));
		assertEquals(!visible, window.isVisible());
		// The popup trigger comes with the press under X11, with the release on Windows
		mouse.mousePressed(click(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, true));
		assertTrue(tray.menu.isVisible());
		// The menu is hidden again so the release check shows that it reopens.
		tray.menu.setVisible(false);
		mouse.mouseReleased(click(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, true));
		assertTrue(tray.menu.isVisible());
		tray.menu.setVisible(false);

		JMenuItem toggle = (JMenuItem)tray.menu.getComponent(0), slow = (JMenuItem)tray.menu.getComponent(1);
		// The toggle item flips the window back to its state at the start of this test.
		toggle.doClick();
		assertEquals(visible, window.isVisible());
		slow.doClick();
		assertTrue(MirrorState.slowMode);
		assertEquals("Disable slow mode", slow.getText());
		assertTrue(status(), status().startsWith("[SLOW]"));
		slow.doClick();
		assertFalse(MirrorState.slowMode || status().contains("[SLOW]"));

		tray.pauseItem.doClick();
		// Pausing sends "Later!" as message type 1200; receive skips any other types first. The
		// runner state goes to 600 until resume sets it back to 100.
		assertEquals("Later!", new PacketDecoder().decode(Fixture.receive(server, 1200)).readString());
		assertEquals(600, runner.state);
		assertEquals("Resume", tray.pauseItem.getText());
		assertTrue(status(), status().startsWith("[PAUSE]"));
		tray.pauseItem.doClick();
		assertEquals(100, runner.state);
		assertEquals("Pause", tray.pauseItem.getText());
		assertFalse(status().contains("[PAUSE]"));

		// Exit waits for a running transfer, then quits; when idle it quits at once
		List<Integer> exits = new Vector<>();
		// Allows every permission but records each exit status and throws, so System.exit doesn't
		// end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Flow flow = MirrorState.flows.createFlow("hash", "AC");
			// With a transfer running, exit is put off: the item text changes, the runner stops at
			// 600 and the status shows [EXIT].
			MirrorState.flows.allocate(flow);
			tray.exitItem.doClick();
			assertEquals("(Exiting ASAP...)", tray.exitItem.getText());
			assertEquals(600, runner.state);
			assertTrue(status(), status().startsWith("[EXIT]"));
			// 3.5 s with the transfer still running must bring no exit call.
			Thread.sleep(3500);
			assertTrue(exits.isEmpty());
			MirrorState.flows.removeFlow(flow.id);
			// Once the flow is removed, the pending exit happens with status 0 within 10 s.
			Fixture.await(() -> exits.equals(Arrays.asList(0)));
			tray.exitItem.doClick();
			// When idle, exit is called at once, during the click itself.
			assertEquals(Arrays.asList(0, 0), exits);
		} finally {
			// Removes the manager so nothing after this test has its exits blocked.
			System.setSecurityManager(null);
		}
	}
}
