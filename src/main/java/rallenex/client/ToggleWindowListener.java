package rallenex.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that processes the "toggle window" tray menu option being clicked.
 * See TrayMenu for how this class fits into the big picture.
 */
final class ToggleWindowListener implements ActionListener {
    /** Menu that is displayed when clicking the tray icon. */
    private TrayMenu tray;
    
    /**
     * Creates a new listener to detect and process tray icon clicks.
     * @param tray Menu that is shown after the user has clicked the tray icon once.
     */
    ToggleWindowListener(TrayMenu tray) {
        // Store parameter
        this.tray = tray;
    }
    
    /**
     * Method automatically invoked when the toggle window menu item has been clicked.
     * @param ev Information about the detected action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        // Toggle the visibility of the main window
        this.tray.mainWindow.setVisible(!this.tray.mainWindow.isVisible());
    }    
}
