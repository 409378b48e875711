package rallenex.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Class that handles incoming messages and queued TCP data from the server.
 */
public final class TcpHandler extends rallenex.config.PacketDispatcher implements Runnable {   
    /** Hasher, used for hashing incoming file lists. */
    private rallenex.config.ChecksumEncoder hasher; 
    
    /** Current last known list hash, used for detecting changes in lists. */
    private String listsHash = "", fileListHash = "";
    
    /** Parts of the current list, used for hashing. */
    private String listsPart = "", filesPart = "";
    
    /** Number of 500 messages received from the server. */
    private int serverBusyCount = 0;
    
    /** Client that this handler is for, used to set the state. */
    private MirrorRunner client;
    
    /** Has a connection with the server been established at least once? (used to notify the user of success) */
    private boolean communicating = false;
    
    /**
     * Primary method in a separate thread to process queued TCP data. This method never
     * returns in order to keep processing new ones.
     */
    @Override
    public final void run() {       
        // The loop never exits. It takes at most one queued entry every 1.5 s.
        while (true) {
            // Any failure, including a bad length field, is logged and the loop carries on with
            // the next entry.
            try {
                // Take the next queued entry, if any
                if (rallenex.config.ClientConnection.pendingRequests.size() > 0) {
                    // Get next entry
                    rallenex.config.HostEntry next = (rallenex.config.HostEntry)rallenex.config.ClientConnection.pendingRequests.remove(0);
                    // Process it
                    if ((next.parts[0].equals("LISTS")) && (next.parts.length == 3)) {
                        // Read the lengths of the two file lists this entry represents
                        int sizeFirst = Integer.parseInt(next.parts[1]);
                        // The body holds the lists part followed directly by the files part. For
                        // example, "LISTS 10 20" means bytes 0–9 and 10–29.
                        int sizeFinal = Integer.parseInt(next.parts[2]);
                        // Keep the previous list when its size is zero
                        if (sizeFirst != 0) this.listsPart = new String(next.body.data, 0, sizeFirst);              
                        // A size of zero keeps the previously received part, so the server can
                        // resend only one of the two.
                        if (sizeFinal != 0) this.filesPart = new String(next.body.data, sizeFirst, sizeFinal);               
                        // Build hashes if the lists aren't empty                
                        if (this.listsPart.length() > 0) { 
                            // The hash is taken of the re-encoded text. Message 300 compares it
                            // with the server's hash to decide whether to ask for the lists again.
                            byte[] lists = this.listsPart.getBytes(); 
                            this.listsHash = rallenex.config.ChecksumEncoder.encode(this.hasher.checksum(lists, lists.length));
                        }
                        if (this.filesPart.length() > 0) {
                            byte[] files = this.filesPart.getBytes();
                            // This hash is taken the same way as the lists hash and is compared
                            // with the server's second hash in message 300.
                            this.fileListHash = rallenex.config.ChecksumEncoder.encode(this.hasher.checksum(files, files.length));
                        }
                        // Hand the lists to the file share
                        this.client.share.setPendingHashes(this.listsPart.split("\\*"), this.filesPart.split("\\*"));                
                    } else if ((next.parts[0].equals("FILE")) && (next.parts.length == 3)) {
                        // The first sizeName bytes are the UTF-8 file name and the rest of the
                        // body is the file content.
                        int sizeName = Integer.parseInt(next.parts[1]);
                        try {
                            // Copy the file bytes into a pooled buffer
                            rallenex.config.ByteQueue file = rallenex.config.BufferPool.borrowBuffer(next.body.size - sizeName).setRange(next.body.data, sizeName, next.body.size);

                            // Determine filename
                            String filename = new String(next.body.data, 0, sizeName, "UTF8");

                            // Let the file share handle saving              
                            this.client.share.saveDownload(filename, file);
                        } catch (UnsupportedEncodingException exc) {}
                    }
                    // Return buffer to global connection buffer pool
                    rallenex.config.BufferPool.returnBuffer(next.body);             
                }

                // Wait a moment before checking the queue again
                try { Thread.sleep(1500); } catch (Exception exc) {}     
            } catch (Exception exc) {
                // This runs for each failed entry. That entry is already removed from the queue,
                // so it is not retried.
                exc.printStackTrace(); System.err.println("Failed to deal with TCP data from the swfchan server.");
            }
        }
    }
    
    /**
     * Creates a new handler, creates the hash generator and starts its thread.
     * 
     * @param sender UDP sender which this class uses to reply to the server
     * @param table Table of sessions
     * @param client Client that this handler is for, used to set the state
     */
    public TcpHandler(rallenex.config.PacketSender sender, rallenex.config.SessionTable table, MirrorRunner client) {
        // The processing thread starts as soon as the handler is constructed.
        super(sender, table); this.client = client; this.hasher = new rallenex.config.ChecksumEncoder(); new Thread(this).start();      
    }

    /**
     * Processes incoming messages from the server. This method overrides PacketDispatcher.
     * @param p Packet to handle.
     * @throws IOException
     */
    @Override
    protected final void handleMessage(rallenex.config.PacketReader p) throws IOException {       
        // Message 500: count it, show it the third time and stop sending after three
        if (p.messageType == 500) {
            // This count is only ever increased in this class.
            this.serverBusyCount++;
            
            if (this.serverBusyCount >= 3) {
                // Only the third busy message is printed. Later ones just keep the state at 300.
                if (this.serverBusyCount == 3) System.out.println("Server: "+p.readString());
                
                // In state 300 ConnectionKeeper only sleeps, and it keeps lastActivity fresh so no
                // timeout warning appears.
                this.client.state = 300;
            }
        }
        
        // Message 700: just show it
        else if (p.messageType == 700) {
            System.out.println("Server: "+p.readString());
        }
        
        // Check if the server is asking for ID
        else if (p.messageType == 600) {
            // Yes, send ID to resynchronize the client
            System.out.println("The server is asking for ID, sending it...");
            // This sends message 100 at once from whatever state the client is in, so its start
            // time may be -1.
            this.sink.send(100, true);
            
            // Reset client state to sending message 100
            this.client.state = 100;       
        }
        
        // Message 300: status from the server
        else if (p.messageType == 300) {
            // Skip the first string
            p.readString();
            
            // Read reflected flash count
            int flashes = p.readInt();
            // Integer.MIN_VALUE means no count. The count is printed only when it changes, or
            // after a reset in ConnectionKeeper.
            if ((flashes != Integer.MIN_VALUE) && (flashes != this.client.reflectedFlashes)) {
                System.out.println("Reflecting "+flashes+" flashes on swfchan.");
                this.client.reflectedFlashes = flashes;
            }
            
            // Read server hashes
            String a = p.readString();
            // The first string is the lists hash and the second the files hash. A hash of length 0
            // or 1 is treated as absent.
            String b = p.readString();
            
            // Do we have a reason to ask for file lists?
            if ((this.client.share.downloadsEnabled()) && (a.length() > 1) && !a.equals(this.listsHash)) {
                // Yes, set flag to ask for file list as soon as the client state is ready
                ((ConnectionKeeper)this.sink).listsChanged = true;
            } else ((ConnectionKeeper)this.sink).listsChanged = false;
            
            // Both flags are recomputed on every status message, so they go back to false once the
            // hashes match.
            if ((this.client.share.downloadsEnabled()) && (b.length() > 1) && !b.equals(this.fileListHash)) {
                // Yes, set flag to ask for file list as soon as the client state is ready
                ((ConnectionKeeper)this.sink).filesChanged = true;
            } else ((ConnectionKeeper)this.sink).filesChanged = false;
        }
        
        // Message 900: show it and move on to sending message 200
        else if (p.messageType == 900) {
            System.out.println("Server: "+p.readString());
            // State 200 makes ConnectionKeeper send a status message every 5 s.
            this.client.state = 200;
        }
        
        // Message 800: just show it
        else if (p.messageType == 800) {
            System.out.println("Server: "+p.readString());
        }
        
        // Message 1100: notify the user once and go back to sending message 100
        else if (p.messageType == 1100) {
            // The success message is printed only on the first message 1100 since startup.
            if (!this.communicating) {
                System.out.println("Communicating with swfchan...");
                this.communicating = true;
            }
            // The client goes back to sending message 100.
            this.client.state = 100;
        }
        
        // Remember when the server was last heard from
        this.client.lastActivity = System.currentTimeMillis();
    }   
}
