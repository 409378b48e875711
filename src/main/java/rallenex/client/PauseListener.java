package rallenex.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import rallenex.config.MirrorState;

/**
 * Listener that processes the "pause upload" tray menu option being clicked.
 * See TrayMenu for how this class fits into the big picture.
 */
final class PauseListener implements ActionListener {
    /** Menu that is displayed when clicking the tray icon. */
    private TrayMenu tray;
    
    /**
     * Creates a new listener to detect and process tray icon clicks.
     * @param tray Menu that is shown after the user has clicked the tray icon once.
     */
    PauseListener(TrayMenu tray) {
        // Store trays
        this.tray = tray;
    }
    
    /**
     * Method automatically invoked when the pause menu item has been clicked.
     * @param ev Information about the detected action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        // An exception here is printed and the click is otherwise ignored.
        try {
            // Pause unless already paused
            boolean pause;
            // Pausing happens whenever the state is not 600. Sending message 1200 then sets state
            // 600 inside ConnectionKeeper.prepare.
            if (pause = (this.tray.mirror.state != 600)) {
                // Stop serving
                if (this.tray.mirror.state != 600) {
                    // Send stop message
                    this.tray.mirror.udpSender.send(1200, true);
                    
                    // Print out notice
                    System.out.println("Stopped serving files.");
                    
                    // Update menu
                    this.tray.pauseItem.setText("Resume");
                }
            } else {
                // Enable serving
                if (this.tray.mirror.state == 600) {
                    // Update state
                    this.tray.mirror.state = 100;
                    
                    // Setting state 100 above makes ConnectionKeeper start the hello sequence
                    // again.
                    System.out.println("Resumed serving files.");
                                       
                    // Resuming also cancels a pending exit by restoring the "Exit" label. The
                    // exiting flag below is derived from that label.
                    if (!this.tray.exitItem.getText().equals("Exit")) {
                        // Not exiting anymore
                        System.out.println("No longer exiting.");
                        
                        // Update menu
                        this.tray.exitItem.setText("Exit");
                    }
                    
                    // Update the items
                    this.tray.pauseItem.setText("Pause");
                }
            }
            // Update active and ready states
            MirrorState.paused = pause;
            // The exiting flag always follows the exit item's label, "Exit" meaning not exiting.
            MirrorState.exiting = !this.tray.exitItem.getText().equals("Exit");
            
            // Update status
            this.tray.mainWindow.statusPanel.updateStatus();           
        } catch (Exception exc) { exc.printStackTrace(); }
    }    
}
