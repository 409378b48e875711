/*
 * Hides the tray popup menu about 3.5 seconds after it opened, unless a change in toggleCount
 * shows it was reopened meanwhile.
 */
package rallenex.client;

final class PopupHideThread extends Thread {
	private PopupMouseListener listener;

	PopupHideThread(final PopupMouseListener p) {
		super();
		listener = p;
	}

	@Override
	public final void run() {
		int topToggleCount = listener.owner.toggleCount;
		try {
			// Three sleeps of 1166 ms make about 3.5 s; an interrupt cuts short only one.
			sleep(1166);
		} catch (final Exception e) {}
		try {
			sleep(1166);
		} catch (final Exception e) {}
		try {
			sleep(1166);
		} catch (final Exception e) {}
		if (listener.owner.menu.isVisible()
				&& topToggleCount == listener.owner.toggleCount) {
			listener.owner.menu.setVisible(false);
		}
	}
}
