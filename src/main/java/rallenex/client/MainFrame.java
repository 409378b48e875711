/*
 * Builds the main window: a log area, a transfer status panel docked east and a summary label
 * docked south, all inside one MigLayout panel. The window takes its size from the default
 * screen's display mode, hides rather than disposes on close, and is shown at start only if config
 * option 302 is true. The frame registers itself as the listener on MirrorState.idFile.stats, and
 * each report call rewrites the summary label from the two groups' 24-hour figures.
 */
package rallenex.client;

import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import rallenex.config.MirrorState;
import rallenex.config.Reporter;

/**
 * Main user interface. Shows the log area, the status panel and a summary of
 * the last 24 hours.
 */
public final class MainFrame extends JFrame implements Reporter {

	// Variables
	public TransferListPanel statusPanel;
	private JLabel summaryLabel;

	public MainFrame(final IconLoader iconSet, final JScrollPane logPanel) {

		super();

		setIconImage(iconSet.getSizedImage(64, 64));
		setTitle(MirrorState.config.getString(400) + " - "
				+ MirrorState.version);

		// Define size of the window.
		final GraphicsDevice device;
		// Width left free beside the window on wide screens, and also the whole window width on
		// screens 400 pixels wide or less.
		final int upside = 200;
		int optimumHeight = 500;
		final int deviceWidth = (device = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice())
				.getDisplayMode().getWidth();
		final int deviceHeight = device.getDisplayMode().getHeight();
		// On short screens the height is the screen height minus 100, but never under 200; for
		// example 550 gives 450 and 250 gives 200.
		if (deviceHeight < 600) {
			optimumHeight = deviceHeight - 100;
			if (optimumHeight < 200) optimumHeight = 200;
		}
		// For example, a 1920-pixel-wide screen gives a 1720-pixel-wide window, while a screen 400
		// or less wide gets a fixed 200.
		if (deviceWidth > 400) {
			setSize(device.getDisplayMode().getWidth() - upside, optimumHeight);
		} else
			setSize(upside, optimumHeight);
		// Set options.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Must follow setSize, since centering uses the window's current size.
		setLocationRelativeTo(null); // set location to center of screen
		final Container content = getContentPane();
		// Create new TransferListPanel on the content pane.
		statusPanel = new TransferListPanel((JComponent) content);
		// Create JScrollPane to hold the status panel.
		final JScrollPane statusPanelSW = new JScrollPane(statusPanel,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		summaryLabel = new JLabel(" ");
		final JPanel p;
		// Container.add returns its argument, so the cast yields the new panel itself.
		p = (JPanel) content.add(new JPanel());
		p.setLayout(new net.miginfocom.swing.MigLayout("insets 10 10 10 10, fill"));
		if (logPanel != null)
			p.add(logPanel, "grow");
		else {
			// With no log panel, a fixed text area showing the start time takes the log's place in
			// the layout.
			p.add(new JScrollPane(new JTextArea("Start: "
					+ MirrorState.currentDate() + "\r\n"
					+ "Log messages will not be printed to this textarea."),
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), "grow");
		}
		// Its scroll bars are disabled, so wmin pref keeps the status panel from being squeezed
		// below its preferred width.
		p.add(statusPanelSW, "dock east, gap 0 10 10 10, wmin pref");
		p.add(summaryLabel, "dock south, gap 10 10 0 10, wmin 0");
		// Register first so that the notify call that follows can reach this frame.
		MirrorState.idFile.stats.setListener(this);
		MirrorState.idFile.stats.notifyListener();
		// Done adding elements.

		// Display window if configured.
		setVisible(MirrorState.config.getBoolean(302));

	}

	@Override
	public final void report(final int swfchanSpeedAverage,
			final int swfchanSpeedTop, final int swfchanTransfered,
			final int swfchanAbortions, final long swfchanTotal,
			final int outsideSpeedAverage, final int outsideSpeedTop,
			final int outsideTransfered, final int outsideAbortions,
			final long outsideTotal) {
		// A group gets a line only if it had at least one transfer or abortion; zero for both
		// leaves it out.
		final boolean doSwfchanLine = (swfchanTransfered > 0 || swfchanAbortions > 0);
		final boolean doOutsideLine = (outsideTransfered > 0 || outsideAbortions > 0);
		// With both groups active, a two-row HTML table leaves the second row's first cell empty,
		// so the outside line starts under the swfchan figures; with one group active the text is
		// plain, and with neither it reads No activity.
		if (doSwfchanLine && doOutsideLine)
			summaryLabel
					.setText("<HTML><TABLE CELLSPACING=\"0\" CELLPADDING=\"0\"><TR><TD>"
							+ "Last 24 hours:&#160;</TD><TD>"
							+ swfchanTransfered
							+ " files sent to swfchan users ("
							+ MirrorState.formatSize(swfchanSpeedAverage)
							+ "/s average, "
							+ MirrorState.formatSize(swfchanSpeedTop)
							+ "/s top). "
							+ swfchanAbortions
							+ " abortions. "
							+ "Total "
							+ MirrorState.formatSize(swfchanTotal)
							+ ".</TD></TR><TR><TD></TD><TD>"
							+ outsideTransfered
							+ " files sent to outside users ("
							+ MirrorState.formatSize(outsideSpeedAverage)
							+ "/s average, "
							+ MirrorState.formatSize(outsideSpeedTop)
							+ "/s top). "
							+ outsideAbortions
							+ " abortions. "
							+ "Total "
							+ MirrorState.formatSize(outsideTotal)
							+ ".</TD></TR></TABLE></HTML>");
		else if (doSwfchanLine)
			summaryLabel.setText("Last 24 hours: " + swfchanTransfered
					+ " files sent to swfchan users ("
					+ MirrorState.formatSize(swfchanSpeedAverage)
					+ "/s average, " + MirrorState.formatSize(swfchanSpeedTop)
					+ "/s top). " + swfchanAbortions + " abortions. "
					+ "Total " + MirrorState.formatSize(swfchanTotal) + ".");
		else if (doOutsideLine)
			summaryLabel.setText("Last 24 hours: " + outsideTransfered
					+ " files sent to outside users ("
					+ MirrorState.formatSize(outsideSpeedAverage)
					+ "/s average, " + MirrorState.formatSize(outsideSpeedTop)
					+ "/s top). " + outsideAbortions + " abortions. "
					+ "Total " + MirrorState.formatSize(outsideTotal) + ".");
		else
			summaryLabel.setText("Last 24 hours: No activity.");
	}
}
