package rallenex.client;

import javax.swing.JPanel;

/** Class that shows the currently active transfers. */
public final class TransferListPanel extends JPanel implements rallenex.config.EntryListener {
    /**
     * This shows the flags, the transfer count and the upload speed.
     */
    private javax.swing.JLabel statusLabel;
    /**
     * This is keyed by flow id. It is kept in step with the child rows by onAdded and onRemoved.
     */
    private java.util.HashMap rows = new java.util.HashMap(); // Used for updating labels of contained row panels
    private javax.swing.JComponent window;
    
    /**
     * Creates a new list of transfers.
     * @param window Client window that this list is part of.
     */
    public TransferListPanel(javax.swing.JComponent window) {
        // Store parameters and initialize
        this.window = window; 
        // The panel registers as the listener before any rows exist, so onAdded builds them as
        // flows appear.
        rallenex.config.MirrorState.flows.setListener(this); // Add self to set of global listeners
        
        // Determine settings
        this.setLayout(new net.miginfocom.swing.MigLayout("wrap 1"));
    
        // Create status label with current transfer count
        this.add(this.statusLabel = new javax.swing.JLabel());
        // window is assigned above, and must be, because updateStatus revalidates it.
        this.updateStatus();
    }
    
    /**
     * Updates the status label to reflect the current number of active transfers and current bandwidth usage.
     */
    public final void updateStatus() {
        // Build label text
        StringBuilder text = new StringBuilder();
        
        // Exiting takes precedence over paused. Slow mode is shown alongside either one.
        if (rallenex.config.MirrorState.exiting) text.append("[EXIT]   ");
        else if (rallenex.config.MirrorState.paused) text.append("[PAUSE]   ");
        if (rallenex.config.MirrorState.slowMode) text.append("[SLOW]   ");
        
        text.append("Transfers: ");
        text.append(rallenex.config.MirrorState.transferCount);
        text.append("   Upload: ");
        text.append(rallenex.config.MirrorState.formatSize(rallenex.config.MirrorState.uploadSpeed));
        text.append("/s");
        
        // The whole label is rebuilt on every change to a flow, not only when the count changes.
        this.statusLabel.setText(text.toString());
        
        // Notify owner that something changed. Force the owner to relayout and repaint
        this.window.revalidate(); this.window.repaint();
    }
    
    /**
     * One of the update methods of EntryListener. Creates a row representing
     * the newly added flow and adds it to this panel. It's important to notice that we therefore keep an
     * internal list of entries for item updates.
     * @param added Flow to add to the panel.
     */
    @Override
    public final void onAdded(rallenex.config.Flow added) {
        // Create row panel for the item
        TransferRowPanel item = new TransferRowPanel(added);
        
        // Store it in the table of entries and add the panel to this panel
        this.rows.put(added.id, item); this.add(item);
        
        // Update status of this panel
        this.updateStatus();
    }
    
    /**
     * One of the update methods of EntryListener. 
     * Updates the row panel corresponding to the changed item, or in this case, the flow.
     * @param changed Changed flow.
     */
    @Override
    public final void onChanged(rallenex.config.Flow changed) {
        // Try to find the row panel that matches the item, then update its label
        TransferRowPanel item = null;
        // Changes for ids that have no row are ignored, apart from refreshing the status.
        if ((item = (TransferRowPanel)this.rows.get(changed.id)) != null) item.updateLabel();
        
        // Update status of this panel
        this.updateStatus();
    }
    
    /**
     * One of the update methods of EntryListener. 
     * Removes the row panel corresponding to the change item, or in this case, the flow.
     * @param removed Removed entry.
     */
    @Override
    public final void onRemoved(rallenex.config.Flow removed) {
        // Try to find the row panel that matches the item then remove it
        TransferRowPanel item = null;
        // The row is removed from both the map and the panel, so a repeated removal does nothing.
        if ((item = (TransferRowPanel)this.rows.remove(removed.id)) != null) this.remove(item);
        
        // Update status of this panel
        this.updateStatus();
    }
}
