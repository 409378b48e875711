/*
 * Polls every three seconds while the mirror state stays 600, and exits the JVM once no transfers
 * remain or ten minutes have passed.
 */
package rallenex.client;

import rallenex.config.MirrorState;

final class ExitWatchdogThread extends Thread {
	private TrayMenu app;

	ExitWatchdogThread(final TrayMenu m) {
		super();
		app = m;
	}

	@Override
	public final void run() {
		// Any newer exit attempt changes this counter and ends the loop.
		final int currentExitAttempt = app.exitAttempts;
		final long curTime = System.currentTimeMillis();
		while (app.mirror.state == 600
				&& currentExitAttempt == app.exitAttempts) {
			try {
				sleep(3000);
			} catch (final Exception e) {}
			if (MirrorState.transferCount == 0
					|| System.currentTimeMillis() - curTime >= 600000)
				System.exit(0);
		}
	}
}
