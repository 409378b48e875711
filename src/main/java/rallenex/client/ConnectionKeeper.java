package rallenex.client;

import java.io.IOException;

import rallenex.config.MirrorState;
import rallenex.config.UdpListener;

/** Class that sends out UDP messages and keeps the connection with the server going. */
public final class ConnectionKeeper extends rallenex.config.PacketSender implements Runnable {   
    /** Time when sending message 100 started, or -1 if not started. */
    private long stateStart = -1L;
    
    /** The delay between repeated 100 messages (in milliseconds). */
    private long retryDelay = 1000;
    
    /** Whether a timeout warning may still be printed. */
    private boolean timeoutWarningPending = true;
    
    /** Client that this connection is for (used to set state). */
    private MirrorRunner mirror;
    
    /** Whether the server's list hashes differ from the last received lists. */
    public boolean listsChanged = false, filesChanged = false;
    
    /**
     * Primary method that automatically sends the various messages need to keep the client synchronized
     * in times of need. Then sleeps a while. This method never returns in order to keep running.
     */
    @Override
    public final void run() {
        // The loop never exits. Each pass acts on the current mirror state, then checks for a
        // server timeout.
        while (true) {
            // An unexpected exception is printed and followed by a 1 s pause, so a repeating error
            // cannot spin the CPU.
            try {     
                // Stop here while serving is paused
                if (this.mirror.state == 600) {
                    // Clearing stateStart means the next round of message 100 records a fresh
                    // start time.
                    this.stateStart = -1L;
                    
                    // Just wait a few seconds
                    try { Thread.sleep(2000); } catch (Exception exc) {} continue;
                }
                
                // Wait while idle or while the share isn't ready
                if ((this.mirror.state == 300) || (!this.mirror.share.ready)) {
                    // Keeping lastActivity current while idle or not ready stops the 3-minute
                    // timeout from firing for a wait the client chose itself.
                    this.mirror.lastActivity = System.currentTimeMillis();
                    
                    try { Thread.sleep(1000); } catch (Exception exc) {} continue;
                }
                
                if (this.mirror.state == 500) {
                    // Send the "?" message between two pauses
                    this.stateStart = -1L;
                    try { Thread.sleep(1500); } catch (Exception exc) {}
                    // Message 1000 carries only "?", sent with a 1.5 s pause on each side, about
                    // once every 3 s.
                    this.send(1000, true);
                    try { Thread.sleep(1500); } catch (Exception exc) {}
                } else if (this.mirror.state == 400) {
                    // Reset and wait a while
                    this.stateStart = -1L; this.retryDelay = 1000;
                    // The state is set before the 5 s sleep, so the next pass starts sending
                    // message 100 again.
                    this.mirror.state = 100;
                    
                    try { Thread.sleep(5000); } catch (Exception exc) {}
                } else if (this.mirror.state == 200) {
                    // Send status message
                    this.stateStart = -1L;
                    // Message 200 is sent about every 5 s: 2 × 2.5 s sleeps per pass.
                    this.send(200, true);
                    
                    // Wait a while
                    try { Thread.sleep(2500); } catch (Exception exc) {}
                    try { Thread.sleep(2500); } catch (Exception exc) {}
                } else if (this.mirror.state == 100) {
                    // Remember when sending message 100 started
                    if (this.stateStart == -1L) this.stateStart = System.currentTimeMillis();              
                    // Resetting the count makes TcpHandler print "Reflecting ..." again on the
                    // next status message after reconnecting.
                    this.mirror.reflectedFlashes = Integer.MIN_VALUE;
                    // Message 100 is the only one sent with false as the second argument here.
                    this.send(100, false); 
                    
                    // Wait before sending more (giving the server enough time to respond)
                    try { Thread.sleep(retryDelay); } catch (Exception exc) {}
                    // The two sleeps make the wait 2 × retryDelay. It starts at 2 s, grows 0.2 s
                    // per round and stops at 10 s once retryDelay reaches 5000.
                    try { Thread.sleep(retryDelay); } catch (Exception exc) {}
                    
                    // Increase retry delay a little
                    if (retryDelay < 5000) retryDelay += 100;
                }
                                
                // Has it been more than 3 minutes since we last heard from the server?
                if (System.currentTimeMillis() - this.mirror.lastActivity > 180000) {      
                    // Print warning only once
                    if (this.timeoutWarningPending) {
                        // MirrorRunner starts lastActivity 168 s in the past, so if the server has
                        // never replied this hint can appear about 12 s after start.
                        if (this.mirror.state == 500) {                
                            System.out.println("Either the swfchan mirror server is down at the moment or it can't respond to your client via UDP.");
                            System.out.println("Please double check to make sure port "+MirrorState.config.getInt(200)+" is open for UDP traffic in both your firewall and router.");
                        } else {
                            // Looks like our connection timed out
                            System.out.println("Looks like swfchan might be down... Will keep trying.");
                            // In any state other than 500, a timeout forces the client back to
                            // sending message 100.
                            this.mirror.state = 100;
                        }
                        // The warning stays off until the server is heard from within 3 minutes
                        // again.
                        this.timeoutWarningPending = false;
                    }
                } else this.timeoutWarningPending = true;
            } catch (Exception exc) { exc.printStackTrace(); try { Thread.sleep(1000); } catch (Exception exc2) {} }
        }
    }
    
    /**
     * Creates a new connection keeper and starts its thread.
     * 
     * @param listener UDP server that will be used for sending messages
     * @param mirror Client that this connection keeper is for
     */
    public ConnectionKeeper(UdpListener listener, MirrorRunner mirror) {
        // Create as per normal and start the thread
        super(listener); this.resolveServer(); this.mirror = mirror; new Thread(this).start();
    }

    /**
     * Fills a buffer with the information specific to this message type. 
     * This method overrides the one of PacketSender.
     */
    @Override
    protected final void prepare(int messageType) throws IOException {
        // Check which type of message is to be prepared and do so
        if (messageType == 100) {
            // The field order is the message format for type 100. stateStart is -1 when message
            // 100 is sent outside state 100, such as in reply to the server's message 600.
            this.sendBuffer.writeString("Hello!"); this.sendBuffer.writeLong(this.stateStart);
            
            // Include TCP port
            this.sendBuffer.writeInt(MirrorState.config.getInt(201));
            
            // Include setting 400
            this.sendBuffer.writeString(MirrorState.config.getString(400));
            
            // Include ID
            this.sendBuffer.writeString(MirrorState.idFile.encodeId());
            
            // Include setting 402
            this.sendBuffer.writeString(MirrorState.config.getString(402));
            
            // Include image hash
            this.sendBuffer.writeString(this.mirror.share.imageHash);
        } else if (messageType == 200) {
            // The field order is the message format for type 200. Only one pending flash hash is
            // sent per message.
            this.sendBuffer.writeString(MirrorState.sessionToken);
            
            // Include version tag
            this.sendBuffer.writeString(this.mirror.share.getVersionTag());
            
            // Include number of transfers
            this.sendBuffer.writeInt(MirrorState.transferCount);
            
            // Include the three values of the identity file
            int[] stats = MirrorState.idFile.stats.summarize(true);
            
            // summarize(true) is expected to return at least three values. Only the first three
            // are sent.
            this.sendBuffer.writeInt(stats[0]);
            this.sendBuffer.writeInt(stats[1]);
            this.sendBuffer.writeInt(stats[2]);
            
            // Include flash hash (one at a time)
            this.sendBuffer.writeString(this.mirror.share.nextPendingHash());
            
            // Tell the server if the list and file hash have changed
            this.sendBuffer.writeBoolean(this.listsChanged);
            // Both flags are set by TcpHandler from the hashes in the server's last message 300.
            this.sendBuffer.writeBoolean(this.filesChanged);
        } else if (messageType == 400) {
            // Just say bye
            this.sendBuffer.writeString("Bye!");
            
            // Sending "Bye!" also moves the state to 400, which run() turns into a 5 s pause and
            // then message 100.
            this.mirror.state = 400;
        } else if (messageType == 1200) {
            // Notify the server that we aren't serving files, quite simple
            this.sendBuffer.writeString("Later!");
            // Sending message 1200 is what puts the client in state 600. The pause and exit
            // listeners rely on this rather than setting 600 themselves.
            this.mirror.state = 600;
        } else if (messageType == 1000) this.sendBuffer.writeString("?");
    }
}
