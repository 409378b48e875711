package rallenex.client;

import java.net.DatagramPacket;

import rallenex.config.MirrorCache;
import rallenex.config.MirrorState;

/** Class that runs and operates the client and its various threads. */
public final class MirrorRunner extends Thread {   
    // Network handlers
    private rallenex.config.UdpListener server;  
    /**
     * This stays null in file server mode, and the packet loop is never started there.
     */
    private TcpHandler tcpHandler;
    /**
     * This is null in file server mode, and that null is what MainCLIENT hands to the shutdown
     * hook.
     */
    public ConnectionKeeper udpSender = null;
        
    /** State of the client, used to sync the various threads. */
    public int state = 500;
    
    /** Active flash list. */
    public MirrorCache share;
    
    /** Time the server was last heard from, used to detect timeouts. */
    public long lastActivity = System.currentTimeMillis() - 180000 + 12000;
    
    /** Last reported number of flashes reflected on swfchan. */
    public int reflectedFlashes = Integer.MIN_VALUE;
    
    /**
     * Constructor to set up a new client and start its threads. 
     * @param share The active flash list.
     */
    public MirrorRunner(MirrorCache share) {
        // Store flash list
        this.share = share;
        
        // Create session table
        rallenex.config.SessionTable sessionTable = new rallenex.config.SessionTable();
        
        // Determine port numbers
        int portUDP = MirrorState.config.getInt(200);
        // Both ports go to the UDP listener. The TCP port is also announced in message 100.
        int portTCP = MirrorState.config.getInt(201);
        
        // Create UDP server (just receiving)
        this.server = new rallenex.config.UdpListener(portUDP, portTCP, this, share);
        
        // In file server mode, skip the mirror part
        if (!share.fileServerMode) {
            // Create UDP sender
            this.udpSender = new ConnectionKeeper(this.server, this);
            // The file share needs the sender so it can reach the server itself.
            share.setSender(this.udpSender);       
            
            // Create TCP handler
            this.tcpHandler = new TcpHandler(this.udpSender, sessionTable, this);
            
            // Start the packet loop
            this.start();
        } else System.out.println("Note: File server mode, mirroring is off.");
    }
    
    /** As thread, just keeps the client running and passes received UDP packets to the handler. */
    @Override
    public final void run() {
        // Start listening
        this.server.start();
        
        // Give any received packets to the handler, then wait
        while (true) {
            // Received packets are only dispatched once every 60 s, so a reply can wait up to a
            // minute.
            try {
                // Wait a while
                try { Thread.sleep(60000); } catch (Exception exc) {}              
                
                // Give packets (if any) to the handlers
                while (!server.packets.isEmpty()) {                 
                    // Taking from index 0 handles packets in the order they were received.
                    tcpHandler.dispatch((DatagramPacket)server.packets.remove(0));
                }
            } catch (Exception exc) { exc.printStackTrace(); }
        }
    }
}
