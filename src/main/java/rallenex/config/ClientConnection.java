/*
 * Serves one TCP connection per pooled thread. attach binds a socket, applies a per-host
 * connection delay, and either starts the thread or wakes it. run then reads the request header
 * into a pooled buffer and dispatches it through handleRequest. GET requests are answered with a
 * paced file download from sendFile, an index page, an image, a share list or an HTML 404 page; a
 * server-offer request instead makes the connection send its own GET back and collect the peer's
 * reply body into pendingRequests. Static maps shared by every connection hold per-host
 * ClientGuard records and recently used download links. When a connection ends, run marks the
 * object finished and hands it to BufferPool, so a later attach must reuse the running thread
 * rather than start it again.
 */
package rallenex.config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serves one HTTP client connection of the mirror.
 */
public final class ClientConnection extends Thread {

    /**
     * Monitor for recentRequests only; hostRecords is guarded by synchronizing on the map itself.
     */
    private static final Object lock = new Object();
    /**
     * Maps a link number joined with its hash text to the TimestampedMessage of the host address
     * that last used it; read and written only in isRepeatedRequest under lock.
     */
    private static final HashMap recentRequests = new HashMap();
    /**
     * Public queue to which run adds one HostEntry per completed server-offer reply, holding the
     * offer text and the received body buffer.
     */
    public static final Vector pendingRequests = new Vector();
    /**
     * One ClientGuard per remote host, shared across sockets so the connection delay and serial
     * apply to every connection from that host.
     */
    private static final HashMap hostRecords = new HashMap();

    /**
     * Shared by every connection; while it is null, handleRequest skips every mirror feature and
     * disconnect logs nothing.
     */
    private static MirrorCache mirror = null;

    public static void setMirror(MirrorCache mirrorCache) {
        mirror = mirrorCache;
    }

    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    private ByteQueue buffer;

    /**
     * Expected size of a peer's reply after sendRequest; a reply whose Content-Length is zero or
     * larger than this is dropped.
     */
    private int responseLength;
    private boolean connected;
    private String requestHeader;
    /**
     * Body length parsed from a non-GET header; zero means no body is awaited.
     */
    private int contentLength;
    /**
     * Set while a fully received body is being handed over; run waits for it to clear before
     * recycling the object.
     */
    private boolean bodyQueued;

    private int bytesSent;
    private Flow transferStats;
    private String fileHash;
    private long startTime;
    private long endTime;
    /**
     * Starts at 1 so progressPercent cannot divide by zero before a file is chosen.
     */
    private int fileSize;
    private String fileName;
    /**
     * Set when the link number is a whole multiple of 5302.5 and the link was not repeated; passed
     * on to the stats recorders.
     */
    private boolean swfchanLink;
    private String unusedText;
    private byte[] scratchA;
    private byte[] scratchB;
    private byte[] scratchC;

    private String serverOffer;
    private TransferStats sharedFile = null;

    private ClientGuard hostRecord;
    private boolean allowed;
    /**
     * Bytes to write per pass in sendFile, adjusted after each pass toward a write that takes
     * about one second.
     */
    private long chunkSize;

    /**
     * Returns every per-connection field to its starting state so a pooled object can serve a new
     * socket, and ends by releasing any file still held; called by the constructor and by each
     * attach.
     */
    private void reset() {
        socket = null;

        input = null;
        output = null;
        buffer = null;

        responseLength = 0;
        connected = true;
        requestHeader = null;
        contentLength = 0;
        bodyQueued = false;

        bytesSent = 0;
        transferStats = null;
        fileHash = null;
        startTime = 0L;
        endTime = 0L;
        fileSize = 1;
        fileName = "";
        swfchanLink = false;
        unusedText = null;

        scratchA = null;
        scratchB = null;
        scratchC = null;

        serverOffer = null;
        hostRecord = null;
        allowed = false;
        chunkSize = 0L;

        releaseSharedFile();
    }

    public ClientConnection() {
        reset();
    }

    /**
     * The 72 s read timeout makes a silent client's read throw, which ends the connection. On the
     * first call the thread is started; on later calls for a recycled object only finished is
     * cleared, and the idle loop in run notices this within 75 ms. Any failure closes the
     * connection, and the object is returned either way.
     */
    public final ClientConnection attach(Socket socket) {
        reset();
        try {
            socket.setKeepAlive(true);
            socket.setSoTimeout(72000);
            this.socket = socket;
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
            String address;
            // The remote address text ends with ":port", so cutting at the last colon keys host
            // records by host alone, and two sockets from one host share a record.
            if ((address = socket.getRemoteSocketAddress().toString()).contains(":")) {
                address = address.substring(0, address.lastIndexOf(":"));
            }
            // Lookup and insert happen under the map's monitor, so concurrent attaches from the
            // same host get the same record.
            synchronized (hostRecords) {
                hostRecord = (ClientGuard) hostRecords.get(address);
                if (hostRecord == null) {
                    hostRecord = new ClientGuard(address);
                    hostRecords.put(address, hostRecord);
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Hosts for which isFromSwfchan(false) holds skip the delay. Others are allowed on
            // their first connection, or once MirrorState.connectionDelay ms have passed since the
            // last one. Example: delay 2000, previous at 10000, now 11500; 1500 < 2000, so the
            // client gets the 403 page.
            if (!hostRecord.isFromSwfchan(false)) {
                allowed = hostRecord.lastConnection == 0 || (currentTimeMillis - hostRecord.lastConnection) >= MirrorState.connectionDelay;
            } else {
                allowed = true;
            }
            // Updated even for refused connections, so a client that retries too soon restarts its
            // wait each time.
            hostRecord.lastConnection = currentTimeMillis;
            if (finished) {
                finished = false;
            } else {
                start();
            }
        } catch (Exception ex) {
            disconnect();
        }
        return this;
    }

    /**
     * Closes the socket only once per connection, guarded by connected; later calls only release
     * the shared file. A non-null fileHash means a transfer stopped before its last byte, since
     * sendFile clears it on completion, so the abort is recorded and logged.
     */
    private void disconnect() {
        if (connected) {
            try {
                if (transferStats != null) {
                    MirrorState.flows.removeFlow(transferStats.id);
                }
                if (fileHash != null) {
                    int rate = currentRate();
                    if (MirrorState.idFile != null) {
                        MirrorState.idFile.stats.recordAborted(fileHash, hostRecord.address.hashCode(), rate, swfchanLink, bytesSent);
                    }
                    if (mirror != null) {
                        // The abort is labelled a timeout when the last chunk finished writing
                        // more than 30 s ago, and a disconnect otherwise.
                        if (endTime != 0 && (System.currentTimeMillis() - endTime) > 30000) {
                            System.out.println((hostRecord.encodeSerial()) + ")   Aborted \"" + fileName + "\" at " + progressPercent()
                                    + "% (" + MirrorState.formatSize(rate) + "/s timeout).");
                        } else {
                            System.out.println((hostRecord.encodeSerial()) + ")   Aborted \"" + fileName + "\" at " + progressPercent()
                                    + "% (" + MirrorState.formatSize(rate) + "/s disconnect).");
                        }
                    }
                }
                connected = false;
                // Counts every close made here, including the normal end after a full send.
                abortCount++;
                socket.close();
            } catch (Exception ex) {
            }
        }
        releaseSharedFile();
    }

    /**
     * Gives back this connection's use of a shared file by adding -1 to its user count; clearing
     * the field makes repeated calls do nothing.
     */
    private void releaseSharedFile() {
        try {
            if (sharedFile == null) {
                return;
            }
            sharedFile.addUsers(-1);
            sharedFile = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bytes per second for the current transfer. Under half a second of sending, the rate is
     * bytesSent doubled, or the recorded average speed if that is larger; for example, 20000 bytes
     * in 0.2 s gives 40000 unless the average exceeds it. Otherwise it is bytesSent divided by the
     * elapsed seconds, so 3000000 bytes in 2.5 s gives 1200000.
     */
    private int currentRate() {
        double seconds;
        if ((seconds = (endTime - startTime) / 1000.0) < 0.5) {
            int average = 0;
            if (MirrorState.idFile != null) {
                average = MirrorState.idFile.stats.getAverageSpeed();
            }
            if (average > bytesSent << 1) {
                return average;
            }
            return bytesSent << 1;
        }
        return (int) Math.round(bytesSent / seconds);
    }

    /**
     * Percentage with one decimal: 1234 of 5000 bytes gives round(246.8) / 10 = 24.7.
     */
    private double progressPercent() {
        return Math.round((double) bytesSent / fileSize * 1000.0) / 10.0;
    }

    /**
     * Loops for the thread's whole life. Each pass serves the attached socket if finished is
     * false, recycles the object, and idles in 75 ms steps until the next attach clears finished.
     * Unexpected errors are printed and followed by a one-second pause.
     */
    @Override
    public final void run() {
        while (running) {
            try {
                if (!finished) {
                    ClientConnection conn = this;
                    try {
                        // Names the thread after the host serial, so thread listings show which
                        // client it serves.
                        conn.setName(conn.baseName + " TCPConnection " + conn.hostRecord.encodeSerial());
                        if (conn.allowed) {
                            if (conn.buffer == null) {
                                conn.buffer = BufferPool.borrowBuffer(102400);
                            }
                            // Reads until the connection closes, the buffer fills, or the buffer
                            // is handed off; a full 102400-byte buffer without a finished exchange
                            // ends the connection.
                            while (conn.connected && conn.buffer != null && conn.buffer.size < conn.buffer.data.length) {
                                int read = conn.input.read(conn.buffer.data, conn.buffer.size, conn.buffer.data.length - conn.buffer.size);
                                if (read == -1) break; // the client closed the connection
                                conn.buffer.size += read;
                                if (conn.requestHeader == null) {
                                    int headerEnd;
                                    // A result of -2 means no header end appeared within 4096
                                    // bytes, so the client is dropped; -1 means the header is
                                    // still incomplete and more must be read.
                                    if ((headerEnd = conn.findHeaderEnd()) == -2) {
                                        conn.disconnect();
                                    } else if (headerEnd != -1) {
                                        conn.requestHeader = new String(conn.buffer.data, 0, headerEnd);
                                        // Drops the header bytes, so buffer.size afterwards counts
                                        // only body bytes for the Content-Length check below.
                                        conn.buffer.discard(headerEnd);
                                        conn.handleRequest();
                                    }
                                }
                                // Only a peer reply to sendRequest sets contentLength. Once at
                                // least that many body bytes are in, an exact match is queued, and
                                // any excess ends the connection without queueing.
                                if (conn.requestHeader != null && conn.contentLength != 0 && conn.connected && conn.buffer.size >= conn.contentLength) {
                                    if (conn.buffer.size == conn.contentLength) {
                                        conn.bodyQueued = true;
                                        if (conn.serverOffer != null) {
                                            // takeBufferedBody detaches the buffer, so the queued
                                            // entry owns it and the read loop stops because buffer
                                            // is now null.
                                            pendingRequests.add(new HostEntry(conn.serverOffer, !conn.bodyQueued ? null : conn.takeBufferedBody()));
                                        }
                                        conn.disconnect();
                                    } else {
                                        conn.disconnect();
                                    }
                                }
                            }
                            conn.disconnect();
                        } else {
                            // Refused hosts get a 403 page with Connection: close, and nothing is
                            // read from them.
                            String message = "You are creating multiple connections too fast.";
                            String body = new String("<html><head><title>" + serverName() + "</title></head><body link=\"#0000ff\" alink=\"#0000ff\" vlink=\"#0000ff\"><font face=\"arial\"><b><font color=\"#cc7700\">" + serverName() + " - 403 Forbidden</font></b><p>" + message + "</font></body></html>");
                            String response = new String("HTTP/1.1 403 Forbidden\r\nContent-Length: " + body.length() + "\r\nContent-Type: text/html\r\nServer: ralleNex\r\nConnection: close\r\n\r\n" + body);
                            conn.output.write(response.getBytes());
                            conn.output.flush();
                            conn.disconnect();
                        }
                    } catch (Exception ex) {
                        conn.disconnect();
                    }
                    // Waits until any body hand-off has cleared bodyQueued before the buffer and
                    // object are recycled.
                    while (bodyQueued) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception ex) {
                        }
                    }
                    // finished is set before the object goes back to the pool, so that attach
                    // takes the reuse path instead of calling start again.
                    finished = true;
                    ClientConnection self = this;
                    socket = null;
                    self.input = null;
                    self.output = null;
                    self.sharedFile = null;
                    // Stores whatever returnBuffer gives back in place of the borrowed buffer
                    // before the object is pooled.
                    self.buffer = BufferPool.returnBuffer(self.buffer);
                    BufferPool.returnConnection(self);
                    releaseSharedFile();
                }
                try {
                    Thread.sleep(75L);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Thread.sleep(1000L);
                } catch (Exception sleepError) {
                }
            }
        }
    }

    /**
     * Dispatches one parsed header. A GET whose " HTTP" token lies on the first line is routed by
     * its path; any other header is treated as the peer's reply to sendRequest, and only its
     * Content-Length is read.
     */
    private void handleRequest() throws IOException {
        contentLength = 0;
        if (requestHeader.startsWith("GET ") && requestHeader.indexOf(" HTTP") < requestHeader.indexOf("\r\n")) {
            ClientConnection conn = this;
            String path;
            // The path is the text between "GET " and " HTTP" with every slash removed; for
            // example, "GET /a/b.swf?x HTTP/1.1" gives "ab.swf?x".
            if ((path = requestHeader.substring(4, conn.requestHeader.indexOf(" HTTP")).replace("/", "")).startsWith("SWFCHANSERVEROFFER---") && mirror != null) {
                if (conn.hostRecord.isFromSwfchan(true)) {
                    // The offer text after "---" is either UNAVAILABLE, which drops a pending
                    // entry from the mirror, or colon-separated fields whose second and third
                    // numbers add up to the expected reply size.
                    conn.serverOffer = path.substring(path.indexOf("---") + 3);
                    if (conn.serverOffer.equals("UNAVAILABLE")) {
                        conn.serverOffer = null;
                        mirror.removePending();
                        conn.disconnect();
                    } else {
                        // Clearing the header lets run parse the peer's reply on this same socket
                        // as a fresh header.
                        conn.requestHeader = null;
                        String[] parts;
                        if ((parts = conn.serverOffer.split(":"))[0].equals("FILE")) {
                            conn.sendRequest("SWFCHANMIRRORREQ---", Integer.parseInt(parts[1]) + Integer.parseInt(parts[2]));
                        } else {
                            conn.sendRequest("SWFCHANMIRRORREQ---", Integer.parseInt(parts[1]) + Integer.parseInt(parts[2]));
                        }
                    }
                } else {
                    conn.sendNotFound("Doesn't work.");
                }
            } else if (mirror != null && path.indexOf("?") != -1) {
                if (!mirror.ready) {
                    conn.sendNotFound("The mirror is preparing files to be shared, please try again in a moment.");
                } else {
                    String query;
                    // A download query is 29 to 31 characters long: 9 characters carrying the link
                    // number, 10 characters of session token, then 10 to 12 characters of hash
                    // text.
                    if ((query = path.substring(path.indexOf("?") + 1)).length() >= 29 && query.length() <= 31) {
                        String tokenPart = query.substring(9, 19);
                        // With config flag 502 set, the token must match the current or the
                        // previous session token.
                        if (MirrorState.config.getBoolean(502) && !tokenPart.equals(MirrorState.sessionToken) && !tokenPart.equals(MirrorState.previousToken)) {
                            conn.sendNotFound("This link has expired, please go to <a href=\"http://eye.swfchan.com/search.asp\">http://eye.swfchan.com/search.asp</a> to find the file you are after.");
                        } else {
                            String hashText = query.substring(19);
                            int linkNumber = parseNumericPrefix(query);
                            int valid = 0;
                            // The link number picks the rule. Exact multiples of 5302.5 are
                            // checked first; a link repeated from another address is refused only
                            // when flag 508 is set, and a fresh one sets swfchanLink. Multiples of
                            // 1153, as built by buildFileList, are checked for repeats only when
                            // flag 508 is set. Any other number is treated as expired. A prefix
                            // with no digits parses to 0, which counts as a multiple of 5302.5.
                            if (Double.compare(linkNumber / 5302.5, Math.round(linkNumber / 5302.5)) == 0) {
                                if (isRepeatedRequest(linkNumber, hashText, conn.hostRecord.address)) {
                                    valid = MirrorState.config.getBoolean(508) ? 0 : 1;
                                } else {
                                    conn.swfchanLink = true;
                                    valid = 1;
                                }
                            } else if (Double.compare(linkNumber / 1153.0, Math.round(linkNumber / 1153.0)) == 0) {
                                if (MirrorState.config.getBoolean(508)) {
                                    valid = isRepeatedRequest(linkNumber, hashText, conn.hostRecord.address) ? 0 : 1;
                                } else {
                                    valid = 1;
                                }
                            }
                            if (valid != 0) {
                                // The hash text is decoded and looked up in the mirror; a found
                                // file stays in sharedFile until releaseSharedFile.
                                byte[] hashBytes = ChecksumEncoder.decode(hashText);
                                TransferStats file;
                                if ((file = mirror.findFile(hashBytes)) != null) {
                                    conn.sharedFile = file;
                                    ByteQueue bytes = file.buffer;
                                    String name = file.label;
                                    boolean isSwf = file.key.flash;
                                    String hashValue = hashText;
                                    ClientConnection other = conn;
                                    // fileSize and startTime feed progressPercent and currentRate
                                    // during and after sendFile.
                                    conn.fileSize = bytes.size;
                                    other.fileName = name;
                                    System.out.println(other.hostRecord.encodeSerial() + ") Sending \"" + other.fileName + "\" (" + MirrorState.formatSize(other.fileSize) + ")...");
                                    other.fileHash = hashValue;
                                    other.startTime = System.currentTimeMillis();
                                    other.sendFile(bytes, other.fileName, isSwf);
                                    // Reached when sendFile returns after the last byte; sendFile
                                    // has already cleared fileHash, so its disconnect logged no
                                    // abort.
                                    int rate = other.currentRate();
                                    if (MirrorState.idFile != null) {
                                        MirrorState.idFile.stats.recordSent(hashValue, other.hostRecord.address.hashCode(), rate, other.swfchanLink, other.bytesSent);
                                    }
                                    System.out.println(other.hostRecord.encodeSerial() + ")   Sent \"" + other.fileName + "\" ~" + MirrorState.formatSize(rate) + "/s.");
                                } else {
                                    conn.sendNotFound("This mirror does not carry a flash file by that hash.<p>Please go to <a href=\"http://eye.swfchan.com/search.asp\">http://eye.swfchan.com/search.asp</a> to find the file you are after.");
                                }
                            } else {
                                conn.sendNotFound("This link has expired, please go to <a href=\"http://eye.swfchan.com/search.asp\">http://eye.swfchan.com/search.asp</a> to find the file you are after.");
                            }
                        }
                    } else {
                        conn.sendNotFound("Faulty link was given.<p><a href=\"http://swfchan.com/\">swfchan.com</a>");
                    }
                }
            } else if (mirror != null) {
                // Without a query string, the path selects a fixed resource: an icon image, the
                // share list, or the index page.
                if (path.equalsIgnoreCase("icon.png")) {
                    conn.sendPng(mirror.imageBytes);
                } else if (path.equalsIgnoreCase("favicon.ico")) {
                    conn.sendPng(mirror.smallImageBytes);
                } else if (path.startsWith("SHARELOAD") && mirror.ready && path.endsWith(mirror.getVersionTag()) && !mirror.getVersionTag().equals("new")) {
                    ClientConnection self = conn;
                    ByteQueue data = mirror.copyShareList();
                    String header = new String("HTTP/1.1 200 OK\r\nContent-Length: " + data.size + "\r\nContent-Type: application/octet-stream\r\nServer: ralleNex\r\nConnection: close\r\n\r\n");
                    self.output.write(header.getBytes());
                    self.output.write(data.data, 0, data.size);
                    self.output.flush();
                    self.disconnect();
                    // The copied share list is returned to the pool after it has been written.
                    BufferPool.returnBuffer(data);
                } else if (path.length() == 0) {
                    // The bare root shows the index, with the file list only when config string
                    // 701 is "open". Requesting that exact string as the path, unless it is "off",
                    // always includes the list.
                    conn.sendIndex(MirrorState.config.getString(701).equals("open"));
                    // The index is sent with Keep-Alive and the connection stays open, so the
                    // header is cleared to let run parse the next request.
                    conn.requestHeader = null;
                } else if (!path.equals("off") && path.equals(MirrorState.config.getString(701))) {
                    conn.sendIndex(true);
                    conn.requestHeader = null;
                } else if (path.equalsIgnoreCase("secret")) {
                    conn.sendNotFound("You found the secret 404 message!<p>Have an awesome day. =)");
                } else {
                    conn.sendNotFound("Missing file hash.<p><a href=\"http://swfchan.com/\">swfchan.com</a>");
                }
            } else if (path.equals("SWFCHANMIRRORREQ---")) {
            } else {
                conn.sendNotFound("The server is listening...<p>Please visit <a href=\"http://swfchan.com/\">http://swfchan.com/</a>");
            }
        } else {
            int headerIndex;
            String rest;
            int valueIndex;
            // Finds "content-length:" in any letter case and parses the text up to the next CRLF;
            // an unparsable value leaves contentLength at 0.
            if ((headerIndex = requestHeader.toLowerCase().indexOf("content-length:")) != -1 && (valueIndex = (rest = requestHeader.substring(headerIndex + 15)).indexOf("\r\n")) != -1) {
                String lengthText = rest.substring(0, valueIndex).trim();
                try {
                    contentLength = Integer.parseInt(lengthText);
                } catch (Exception ex) {
                }
            }
            // A reply with no length, or longer than the size announced in the offer, is dropped.
            // Since responseLength stays 0 unless sendRequest ran, this also closes any connection
            // that opened with a non-GET request.
            if (contentLength == 0 || contentLength > responseLength) {
                disconnect();
            }
        }
    }

    /**
     * Returns the index just past the first CR LF CR LF in the buffer, -1 if none is present yet,
     * or -2 once the scan passes 4096 bytes without finding one.
     */
    private int findHeaderEnd() {
        for (int i = 0; i < buffer.size; i++) {
            if (buffer.data[i] == 13) {
                i++;
                if (i < buffer.size && buffer.data[i] == 10) {
                    i++;
                    if (i < buffer.size && buffer.data[i] == 13) {
                        i++;
                        if (i < buffer.size && buffer.data[i] == 10) {
                            return i + 1;
                        }
                    }
                }
            }
            if (i > 4096) {
                return -2;
            }
        }
        return -1;
    }

    /**
     * Tracks which host address last used a link key. The same address refreshes the timestamp and
     * is not a repeat. A different address is a repeat unless the entry is more than 1500000 ms
     * (25 minutes) old, in which case it takes the entry over. An unseen key is stored and is not
     * a repeat.
     */
    private static boolean isRepeatedRequest(int number, String suffix, String token) {
        String key = number + suffix;
        synchronized (lock) {
            TimestampedMessage entry;
            if ((entry = (TimestampedMessage) recentRequests.get(key)) != null) {
                if (entry.text.equals(token)) {
                    entry.timestamp = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - entry.timestamp > 1500000) {
                        entry.timestamp = System.currentTimeMillis();
                        entry.text = token;
                        return false;
                    }
                    return true;
                }
            } else {
                recentRequests.put(key, new TimestampedMessage(token));
            }
            return false;
        }
    }

    /**
     * Builds a number from the digits among the first 9 characters, skipping everything else:
     * "10a08b050" gives 1008050. With no digits the parse fails and 0 is returned; nine digits
     * always fit an int.
     */
    private static int parseNumericPrefix(String text) {
        String prefix = text.substring(0, 9);
        String digits = "";
        for (int i = 0; i < prefix.length(); i++) {
            if ("0987654321".indexOf(prefix.charAt(i)) != -1) {
                digits += prefix.charAt(i);
            }
        }
        try {
            return Integer.parseInt(digits);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Writes the header, then sends the file in chunks, each capped by the flow allocation and by
     * chunkSize, and pads each pass to about a second. The loop ends when disconnect clears
     * connected after the last byte; write errors propagate to the caller.
     */
    private void sendFile(ByteQueue file, String name, boolean flash) throws IOException {
        int length = file.size;
        StringBuilder builder = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Length: ").append(length).append("\r\nContent-Type: ");
        String contentType;
        // Files marked flash get the flash type. Other names use URLConnection's guess from the
        // name, falling back to application/octet-stream when there is no dot or no guess.
        String header = new String(builder.append(flash ? "application/x-shockwave-flash" : name.indexOf('.') == -1 ? "application/octet-stream" : (contentType = URLConnection.guessContentTypeFromName(name)) == null ? "application/octet-stream" : contentType).append("\r\nServer: ralleNex\r\nConnection: close\r\n\r\n").toString());
        output.write(header.getBytes());
        bytesSent = 0;
        transferStats = MirrorState.flows.createFlow(fileHash, hostRecord.encodeSerial());
        chunkSize = 51200L;
        while (connected) {
            ByteQueue source = file;
            ClientConnection conn = this;
            // The flow registry decides how many bytes this pass may use; if it grants 0, nothing
            // is written and the pass just waits out its second.
            int available = MirrorState.flows.allocate(conn.transferStats);
            int remaining;
            int sendable = (remaining = source.size - conn.bytesSent) < available ? remaining : available;
            long now = System.currentTimeMillis();
            int chunk = (int) (sendable < conn.chunkSize ? sendable : conn.chunkSize);
            conn.output.write(source.data, conn.bytesSent, chunk);
            conn.bytesSent += chunk;
            long sent = chunk;
            conn.output.flush();
            conn.endTime = System.currentTimeMillis();
            long elapsed;
            // Elapsed is at least 1 ms, so the rate calculations below never divide by zero.
            if ((elapsed = conn.endTime - now) == 0L) {
                elapsed = 1L;
            }
            long elapsedMs = elapsed;
            ClientConnection other = conn;
            // Resizes chunkSize toward a write time of about one second. Writes under 975 ms grow
            // it by a factor between 1.25 and 12, writes over 1025 ms shrink it by a factor
            // between 0.54 and 0.9, and anything in between leaves it alone. Example: 51200 bytes
            // written in 8 ms gives 614400; written in 1300 ms it gives 42675.
            if (elapsedMs < 975L) {
                if (elapsedMs < 10L) {
                    other.chunkSize = other.chunkSize * 12L;
                } else if (elapsedMs < 25L) {
                    other.chunkSize = other.chunkSize << 3;
                } else if (elapsedMs < 75L) {
                    other.chunkSize = other.chunkSize * 6L;
                } else if (elapsedMs < 150L) {
                    other.chunkSize = other.chunkSize << 2;
                } else if (elapsedMs < 250L) {
                    other.chunkSize = other.chunkSize * 3L;
                } else if (elapsedMs < 500L) {
                    other.chunkSize = other.chunkSize << 1;
                } else if (elapsedMs < 750L) {
                    other.chunkSize = (long) (other.chunkSize * 1.5);
                } else {
                    other.chunkSize = (long) (other.chunkSize * 1.25);
                }
                // Growth past the int range, or wrap-around to a non-positive value, is clamped to
                // Integer.MAX_VALUE so the later int cast still holds.
                if (other.chunkSize <= 0L || other.chunkSize > Integer.MAX_VALUE) {
                    other.chunkSize = Integer.MAX_VALUE;
                }
            } else if (elapsedMs > 1025L) {
                if (elapsedMs > 1990L) {
                    other.chunkSize = (int) (other.chunkSize * 0.54166575);
                } else if (elapsedMs > 1975L) {
                    other.chunkSize = (int) (other.chunkSize * 0.5625);
                } else if (elapsedMs > 1925L) {
                    other.chunkSize = (int) (other.chunkSize * 0.5835);
                } else if (elapsedMs > 1850L) {
                    other.chunkSize = (int) (other.chunkSize * 0.625);
                } else if (elapsedMs > 1750L) {
                    other.chunkSize = (int) (other.chunkSize * 0.66666666);
                } else if (elapsedMs > 1500L) {
                    other.chunkSize = (int) (other.chunkSize * 0.75);
                } else if (elapsedMs > 1250L) {
                    other.chunkSize = (int) (other.chunkSize * 0.8335);
                } else {
                    other.chunkSize = (int) (other.chunkSize * 0.9);
                }
            }
            // A floor of 1024 bytes keeps a run of slow passes from shrinking the chunk to
            // nothing.
            if (other.chunkSize < 1024L) {
                other.chunkSize = 1024L;
            }
            int done = conn.bytesSent >= source.size ? 1 : 0;
            // The final, usually short, chunk updates the reported rate only if it is larger than
            // the previous chunk, so the tail does not pull the figure down.
            if (done == 0 || sent > conn.transferStats.allowance) {
                conn.transferStats.rate = Math.round(sent * (1000.0 / elapsed));
                conn.transferStats.allowance = sent;
            }
            // Since each pass is padded to a second, a pass within a second reports the chunk
            // itself as the per-second speed; longer passes are scaled down.
            if (elapsed <= 1000) {
                conn.transferStats.speed = sent;
            } else {
                conn.transferStats.speed = (long) (sent * (1000.0 / elapsed));
            }
            conn.transferStats.percent = conn.progressPercent();
            // fileHash is cleared before disconnect so the finished transfer is not logged and
            // recorded as aborted.
            if (done != 0) {
                conn.fileHash = null;
                conn.disconnect();
            }
            try {
                // Sleeps the rest of the second so at most one chunk goes out per second; passes
                // longer than a second only yield.
                if (elapsed <= 1000L && connected) {
                    Thread.sleep(1000L - elapsed);
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Server name for page titles, with a marker added when the mirror runs in file server mode.
     */
    private static String serverName() {
        if (mirror != null && mirror.fileServerMode) {
            return "ralleNex (file server mode)";
        }
        return "ralleNex";
    }

    /**
     * Sends a 404 HTML page with message inserted as HTML without escaping, then closes the
     * connection.
     */
    private void sendNotFound(String message) throws IOException {
        String body = new String("<html><head><title>" + serverName() + "</title></head><body link=\"#0000ff\" alink=\"#0000ff\" vlink=\"#0000ff\"><font face=\"arial\"><b><font color=\"#cc7700\">" + serverName() + " - 404 Not Found</font></b><p>" + message + "</font></body></html>");
        String response = new String("HTTP/1.1 404 Not Found\r\nContent-Length: " + body.length() + "\r\nContent-Type: text/html\r\nServer: ralleNex\r\nConnection: close\r\n\r\n" + body);
        output.write(response.getBytes());
        output.flush();
        disconnect();
    }

    /**
     * Sends the bytes as image/png and closes the connection; used for both icon paths.
     */
    private void sendPng(byte[] bytes) throws IOException {
        String header = new String("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nContent-Type: image/png\r\nServer: ralleNex\r\nConnection: close\r\n\r\n");
        output.write(header.getBytes());
        output.write(bytes);
        output.flush();
        disconnect();
    }

    /**
     * Builds the index from config string 400, with angle brackets escaped, plus the file list
     * when listAll is set. Content-Length counts the page's UTF-8 bytes because the write uses the
     * same encoding, and the connection is left open.
     */
    private void sendIndex(boolean listAll) throws IOException {
        String message;
        String page = new String("<html><head><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=UTF-8\"><title>" + serverName() + "</title></head><body link=\"#0000ff\" alink=\"#0000ff\" vlink=\"#0000ff\"><style>td {font-family:arial;padding:5px;vertical-align:top;}table table table td {padding:0;}</style><table cellspacing=\"0\"><tr><td valign=\"top\"><img src=\"icon.png\"> &#160;</td><td valign=\"top\"><b><font color=\"#cc7700\">" + serverName() + "</font></b><p>" + (message = MirrorState.config.getString(400)).replace("<", "&lt;").replace(">", "&gt;") + buildFileList(listAll) + "</td></tr></table></body></html>");
        String response = new String("HTTP/1.1 200 OK\r\nContent-Length: " + page.getBytes("UTF8").length + "\r\nContent-Type: text/html\r\nServer: ralleNex\r\nConnection: Keep-Alive\r\n\r\n" + page);
        output.write(response.getBytes("UTF8"));
        output.flush();
    }

    /**
     * Swaps the read buffer for one that holds the announced reply plus 102400 bytes of headroom,
     * records the expected size, and sends a GET for path back over this socket.
     */
    private void sendRequest(String path, int size) throws IOException {
        buffer = BufferPool.returnBuffer(buffer);
        buffer = BufferPool.borrowBuffer(size + 102400);
        this.responseLength = size;
        String request = new String("GET " + path + " HTTP/1.0\r\nConnection: close\r\n\r\n");
        output.write(request.getBytes());
        output.flush();
    }

    /**
     * Builds the file table for the index, or a hashing notice while the mirror is not ready. All
     * links on one page share a suffix: a random multiple of 1153 that is not a multiple of
     * 5302.5, so handleRequest applies the second rule. Two random characters are inserted into
     * it, and the session token is appended.
     */
    private static String buildFileList(boolean listAll) {
        if (mirror != null && listAll) {
            if (!mirror.ready) {
                return "<p>Cannot list files at the moment, the mirror is hashing. Please try again soon.";
            }
            FileEntry[] entries = mirror.getEntries();
            // sortOrder is a static setting read by FileEntry's ordering, so it must be set before
            // the sort.
            FileEntry.sortOrder = 200;
            Arrays.sort(entries);
            StringBuilder builder;
            (builder = new StringBuilder()).append("<p><table cellspacing=\"0\">");
            int candidate;
            // candidate is 1153 times a number from 868 to 8673, so it has 7 digits (1000804 to
            // 9999969); the two inserted letters make up the 9 characters that parseNumericPrefix
            // reads back.
            while (Double.compare((candidate = (int) (1153.0 * (Math.floor(Math.random() * 7806.0) + 868.0))) / 5302.5, Math.round(candidate / 5302.5)) == 0) {
            }
            String digits = new StringBuilder().append(candidate).toString();
            // Insert positions cover every gap, including both ends, so a letter may lead or trail
            // the digits.
            int pos1 = (int) Math.floor(Math.random() * (digits.length() + 1));
            String withChar1 = new StringBuilder(String.valueOf(digits.substring(0, pos1))).append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXY_-".charAt((int) Math.floor(Math.random() * 53))).append(digits.substring(pos1)).toString();
            int pos2 = (int) Math.floor(Math.random() * (withChar1.length() + 1));
            String withChar2 = new StringBuilder(String.valueOf(withChar1.substring(0, pos2))).append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXY_-".charAt((int) Math.floor(Math.random() * 53))).append(withChar1.substring(pos2)).toString();
            String suffix = new StringBuilder(String.valueOf(withChar2)).append(MirrorState.sessionToken).toString();
            // Each row shows the 1-based index and the directory, then a link built from
            // directory, name, '?', the shared suffix and the hash text.
            for (int index = 0; index < entries.length; index++) {
                FileEntry entry = entries[index];
                builder.append("<tr><td>");
                builder.append(index + 1);
                builder.append('.');
                builder.append("</td><td><table cellspacing=\"0\"><tr><td>");
                builder.append('/');
                builder.append(entry.dirPath);
                builder.append("&#160;</td><td>");
                builder.append("<a href=\"");
                builder.append(entry.dirPath);
                builder.append(entry.htmlName);
                builder.append('?');
                builder.append(suffix);
                builder.append(entry.hashText);
                builder.append("\">");
                builder.append(entry.htmlName);
                builder.append("</a> (");
                builder.append(entry.getSizeText());
                builder.append(")</td></tr></table></td></tr>");
            }
            builder.append("</table>");
            return builder.toString();
        }
        return "";
    }

    // Hands the received body buffer over to the caller and clears the queued flag.
    private ByteQueue takeBufferedBody() {
        ByteQueue taken = buffer;
        buffer = null;
        bodyQueued = false;
        return taken;
    }

    /**
     * Public switch for the run loop; the thread keeps idling between connections while it is
     * true.
     */
    public boolean running;
    /**
     * Volatile because attach clears it on the caller's thread while run polls it on this one;
     * true means idle and pooled.
     */
    private volatile boolean finished;
    private int abortCount;
    private String baseName;

    {
        // Runs before the constructor's reset, so baseName captures the thread's default name for
        // the names set in run.
        finished = false;
        abortCount = 0;
        baseName = getName();
        running = true;
    }
}
