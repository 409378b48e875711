package rallenex.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import rallenex.config.MirrorState;

/**
 * Listener that processes the "toggle slow mode" tray menu option being clicked.
 * See TrayMenu for how this class fits into the big picture.
 */
final class SlowModeListener implements ActionListener {
    /** Menu that is displayed when clicking the tray icon. */
    private TrayMenu tray;
    
    /** Component to update with the new text. */
    private final javax.swing.JMenuItem slowItem;
    
    /**
     * Creates a new listener to detect and process tray icon clicks.
     * @param tray Menu that is shown after the user has clicked the tray icon once.
     * @param slowItem Component to update with the text indicating the action to the user.
     */
    SlowModeListener(TrayMenu tray, javax.swing.JMenuItem slowItem) {
        // Store parameter
        this.tray = tray; this.slowItem = slowItem;
    }
    
    /**
     * Method automatically invoked when the slow mode menu item has been clicked.
     * @param ev Information about the detected action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {     
        // Toggle slow mode
        MirrorState.slowMode = !MirrorState.slowMode;
        
        // Display toggle
        System.out.println((MirrorState.slowMode) ? "Slow mode ON" : "Slow mode OFF");
        
        // Update text
        this.slowItem.setText((MirrorState.slowMode) ? "Disable slow mode" : "Enable slow mode");
        
        // Update status panel
        this.tray.mainWindow.statusPanel.updateStatus();
   }    
}
