package rallenex.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import rallenex.config.MirrorState;

/**
 * Listener that processes the "exit client" tray menu option being clicked.
 * See TrayMenu for how this class fits into the big picture.
 */
final class ExitListener implements ActionListener {
    /** Menu that is displayed when clicking the tray icon. */
    private TrayMenu tray;
    
    /**
     * Creates a new listener to detect and process tray icon clicks.
     * @param tray Menu that is shown after the user has clicked the tray icon once.
     */
    ExitListener(TrayMenu tray) {
        // Store parameter
        this.tray = tray;
    }
    
    /**
     * Method automatically invoked when the exit menu item has been clicked.
     * @param ev Information about the detected action event.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        // The identity file is saved first, so it is stored even when the program exits
        // immediately below.
        try {
            // Let the identity file store its data
            try { MirrorState.idFile.save(); } catch (Exception exc) { exc.printStackTrace(); }

            // If there aren't any active transfers, immediately exit
            if ((this.tray.mirror == null) || (MirrorState.transferCount == 0)) System.exit(0);         
            else if (!this.tray.exitItem.getText().equals("Exit")) return;
            else {
                // Update text
                this.tray.exitItem.setText("(Exiting ASAP...)");
                
                // Stop serving
                if (this.tray.mirror.state != 600) {
                    // Send stop message
                    this.tray.mirror.udpSender.send(1200, true);

                    // Print out notice
                    System.out.println("Stopped serving files.");

                    // Update menu
                    this.tray.pauseItem.setText("Resume");
                }
                // Update active and ready states
                MirrorState.paused = true;
                // On this path the label was just changed, so this is true. Resuming in
                // PauseListener restores "Exit" and clears it.
                MirrorState.exiting = !this.tray.exitItem.getText().equals("Exit");

                // Update status
                this.tray.mainWindow.statusPanel.updateStatus();           
            }
            
            // Print delayed exit message
            System.out.println("Exiting... Current active transfers gets 10 minutes to finish.");
            
            // Count the exit request and start the exit thread
            this.tray.exitAttempts++; new ExitWatchdogThread(this.tray).start();         
        } catch (Exception exc) { exc.printStackTrace(); }
    }    
}
