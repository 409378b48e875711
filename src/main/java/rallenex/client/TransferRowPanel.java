package rallenex.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Class that shows a row with information about the state of a transfer. */
public final class TransferRowPanel extends JPanel {
    // Declare components
    private rallenex.config.Flow transfer;
    /**
     * The label text is rebuilt from the flow's current fields on each update.
     */
    private javax.swing.JLabel label;
    
    /**
     * Creates a new row panel.
     * @param transfer Transfer that this row corresponds to.
     */
    public TransferRowPanel(rallenex.config.Flow transfer) {
        // Store params
        this.transfer = transfer;
        
        // Create layout
        this.setLayout(new java.awt.BorderLayout());
        // The vertical separator sits on the left edge of each row.
        this.add(new javax.swing.JSeparator(SwingConstants.VERTICAL), BorderLayout.WEST);
        // Add label and request initial update
        this.add(this.label = new javax.swing.JLabel(), BorderLayout.CENTER);
        // This fills the label right away so a new row is never blank.
        this.updateLabel();
    }
    
    /** Updates the transfer label. */
    public final void updateLabel() {
        // Create label text
        StringBuilder text = new StringBuilder();
        
        // Show info about the transfer and its speed
        text.append("   ");
        text.append(this.transfer.label);
        text.append(")   ");
        text.append(this.transfer.percent);
        text.append("%   ");
        // The speed is formatted the same way as the upload total in TransferListPanel.
        text.append(rallenex.config.MirrorState.formatSize(this.transfer.speed));
        text.append("/s ");
        
        // Set text
        this.label.setText(text.toString());
        
        // Don't call owner from here, done in TransferListPanel already
    }
}
