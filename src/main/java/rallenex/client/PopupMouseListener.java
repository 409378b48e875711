package rallenex.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class PopupMouseListener implements MouseListener {
	TrayMenu owner;
	private long lastClickTime;

	PopupMouseListener(final TrayMenu o) {
		owner = o;
		lastClickTime = 0;
	}

	@Override
	public final void mouseClicked(final MouseEvent e) {}
	@Override
	public final void mouseEntered(final MouseEvent e) {}
	@Override
	public final void mouseExited(final MouseEvent e) {}

	@Override
	public final void mousePressed(final MouseEvent e) {
		// Under X11 the popup trigger comes with the press, elsewhere with the release
		if (e.isPopupTrigger()) mouseReleased(e);
		if (e.getButton() == MouseEvent.BUTTON1) {
			long curTime;
			// A press within 300 ms of a toggle does not toggle again, so a double click does not
			// show and then hide the window.
			if ((curTime = System.currentTimeMillis()) > lastClickTime) {
				owner.mainWindow.setVisible(!owner.mainWindow.isVisible());
				lastClickTime = curTime + 300;
			} else if (owner.mainWindow.isVisible())
				owner.mainWindow.setVisible(true);
		}
	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			owner.toggleCount++;
			owner.menu.setInvoker(owner.menu);
			owner.menu.setVisible(true);
			// Placed after showing so the size is known; the menu's bottom-right corner lands at
			// the click point.
			owner.menu.setLocation(e.getX() - owner.menu.getWidth(), e.getY() - owner.menu.getHeight());
			// Hide the menu again after a few seconds unless it was reopened.
			new PopupHideThread(this).start();
		}
	}
}
