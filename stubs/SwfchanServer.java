// Stand-in for the swfchan mirror server, which commands the mirrors and can't be had here: just enough
// of it for a ralleNex mirror to run against on this machine. JDK only, started as
//   java stubs/SwfchanServer.java ADDRESS PORT ARCHIVE_DIR
// with the mirror's 0202/0203 pointing at ADDRESS/PORT (a loopback address other than 127.0.0.1).
// ARCHIVE_DIR holds the files it can send and catalog.txt, a line per file: new|main ID VIEWS FILENAME
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class SwfchanServer {
    private final InetAddress address;
    private final DatagramSocket socket;
    private final File archive;
    private final Map<String, File> files = new HashMap<>(); // hash text -> archived file
    private final Map<String, Mirror> mirrors = new HashMap<>(); // UDP source -> mirror
    private int sequence = 0;
    private String newcomers = "", main = "";

    // What the server knows of one mirror
    static class Mirror {
        InetAddress host;
        int tcpPort;
        String name;
        boolean greeted;
        int lastSequence = Integer.MIN_VALUE;
        String fetchedTag = "";
        int reflected = Integer.MIN_VALUE;
        boolean pushing;
        String lastOffer = "";
        long lastOfferTime;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("Usage: java stubs/SwfchanServer.java ADDRESS PORT ARCHIVE_DIR");
            System.exit(1);
        }
        new SwfchanServer(args[0], Integer.parseInt(args[1]), new File(args[2])).run();
    }

    SwfchanServer(String address, int port, File archive) throws Exception {
        this.address = InetAddress.getByName(address);
        this.archive = archive;
        this.socket = new DatagramSocket(new InetSocketAddress(this.address, port));
        readCatalog();
        System.out.println("swfchan stand-in listening on " + address + ":" + port + " (UDP), " + this.files.size() + " files in the archive.");
    }

    // Builds the newcomer and main lists, items HASH,VIEWS,ID joined with '*'
    private void readCatalog() throws Exception {
        File catalog = new File(this.archive, "catalog.txt");
        if (!catalog.isFile()) return;
        for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" +", 4);
            if (parts.length < 4) continue;
            File file = new File(this.archive, parts[3]);
            if (!file.isFile()) {
                System.out.println("Not in the archive, left out: " + parts[3]);
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String hash = hash(data);
            this.files.put(hash, file);
            String item = hash + "," + parts[2] + "," + parts[1];
            if (parts[0].equals("new")) this.newcomers += (this.newcomers.isEmpty() ? "" : "*") + item;
            else this.main += (this.main.isEmpty() ? "" : "*") + item;
        }
    }

    // The mirror's 8-byte file hash: middle byte, last byte, length modulo 65535, low 4 bytes of the CRC32; as URL-safe base64
    static String hash(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        ByteBuffer bytes = ByteBuffer.allocate(8);
        bytes.put(data[data.length / 2]).put(data[data.length - 1]).putShort((short)(data.length % 65535)).putInt((int)crc.getValue());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
    }

    private static String listHash(String list) {
        return list.isEmpty() ? "" : hash(list.getBytes(StandardCharsets.UTF_8));
    }

    void run() throws Exception {
        byte[] buffer = new byte[16384];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            this.socket.receive(packet);
            try {
                handle(packet);
            } catch (Exception e) {
                System.out.println("Could not handle a packet from " + packet.getSocketAddress() + ": " + e);
            }
        }
    }

    private synchronized void handle(DatagramPacket packet) throws Exception {
        // A flag byte (1: gzip), then version, sequence, message type and the fields
        InputStream body = new ByteArrayInputStream(packet.getData(), 1, packet.getLength() - 1);
        DataInputStream in = new DataInputStream(packet.getData()[0] == 1 ? new GZIPInputStream(body) : body);
        int version = in.readInt(), seq = in.readInt(), type = in.readInt();
        String source = packet.getSocketAddress().toString();
        Mirror mirror = this.mirrors.computeIfAbsent(source, key -> new Mirror());
        if (seq == mirror.lastSequence) return; // the mirror sends some messages twice
        mirror.lastSequence = seq;

        if (type == 1000) {
            System.out.println("<- " + source + " 1000 " + in.readUTF());
            reply(packet, 1100);
        } else if (type == 100) {
            String hello = in.readUTF();
            long since = in.readLong();
            mirror.tcpPort = in.readInt();
            mirror.name = in.readUTF();
            String id = in.readUTF(), url = in.readUTF(), imageHash = in.readUTF();
            mirror.host = url.isEmpty() ? packet.getAddress() : InetAddress.getByName(url);
            mirror.greeted = true;
            mirror.fetchedTag = "";
            mirror.lastOffer = "";
            System.out.println("<- " + source + " 100 " + hello + " name=" + mirror.name + " id=" + id + " tcp=" + mirror.tcpPort + " url=" + url + " image=" + imageHash + " trying since " + since);
            reply(packet, 900, "Welcome " + mirror.name + ", your mirror at " + mirror.host.getHostAddress() + ":" + mirror.tcpPort + " is known to swfchan.");
        } else if (type == 200) {
            String token = in.readUTF(), tag = in.readUTF();
            int transfers = in.readInt(), average = in.readInt(), top = in.readInt(), sent = in.readInt();
            String pending = in.readUTF();
            boolean listsChanged = in.readBoolean(), filesChanged = in.readBoolean();
            System.out.println("<- " + source + " 200 token=" + token + " tag=" + tag + " transfers=" + transfers + " speed=" + average + "/" + top + " sent=" + sent
                    + " pending=" + pending + " listsChanged=" + listsChanged + " filesChanged=" + filesChanged);
            if (!mirror.greeted) {
                reply(packet, 600);
                return;
            }
            if (!tag.equals("new") && !tag.equals(mirror.fetchedTag)) fetchShareList(mirror, tag);
            reply(packet, 300, "status", mirror.reflected, listHash(this.newcomers), listHash(this.main));
            if (listsChanged || filesChanged) {
                byte[] lists = (this.newcomers + this.main).getBytes(StandardCharsets.UTF_8);
                push(mirror, "LISTS:" + this.newcomers.getBytes(StandardCharsets.UTF_8).length + ":" + this.main.getBytes(StandardCharsets.UTF_8).length, lists);
            } else if (!pending.isEmpty()) {
                File file = this.files.get(pending);
                if (file == null || !file.isFile()) {
                    push(mirror, "UNAVAILABLE", new byte[0]);
                } else {
                    byte[] name = file.getName().getBytes(StandardCharsets.UTF_8), data = Files.readAllBytes(file.toPath());
                    ByteArrayOutputStream both = new ByteArrayOutputStream();
                    both.write(name);
                    both.write(data);
                    push(mirror, "FILE:" + name.length + ":" + data.length, both.toByteArray());
                }
            }
        } else if (type == 400 || type == 1200) {
            System.out.println("<- " + source + " " + type + " " + in.readUTF());
            mirror.greeted = false;
        } else {
            System.out.println("<- " + source + " " + type + " (not handled), version " + version);
        }
    }

    // Sends a message: flag 0, version, a new sequence, the type and the fields
    private void reply(DatagramPacket to, int type, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(1004000);
        out.writeInt(++this.sequence);
        out.writeInt(type);
        StringBuilder text = new StringBuilder();
        for (Object field : fields) {
            if (field instanceof Integer) out.writeInt((Integer)field);
            else out.writeUTF((String)field);
            text.append(' ').append(field);
        }
        this.socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), to.getSocketAddress()));
        System.out.println("-> " + to.getSocketAddress() + " " + type + text);
    }

    private Socket connect(Mirror mirror) throws Exception {
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(this.address, 0));
        socket.connect(new InetSocketAddress(mirror.host, mirror.tcpPort), 10000);
        socket.setSoTimeout(30000);
        return socket;
    }

    // GET /SHARELOAD<tag>: the body is the 8-byte hashes of the mirror's shared files
    private void fetchShareList(Mirror mirror, String tag) {
        try (Socket socket = connect(mirror)) {
            socket.getOutputStream().write(("GET /SHARELOAD" + tag + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String header = readHeader(socket.getInputStream());
            byte[] body = socket.getInputStream().readAllBytes();
            if (header.startsWith("HTTP/1.1 200")) {
                mirror.reflected = body.length / 8;
                mirror.fetchedTag = tag;
            }
            System.out.println("<- " + mirror.host.getHostAddress() + ":" + mirror.tcpPort + " /SHARELOAD" + tag + ": " + header.split("\r\n")[0] + ", " + body.length / 8 + " hashes");
        } catch (Exception e) {
            System.out.println("Could not fetch the share list of " + mirror.name + ": " + e);
        }
    }

    private static String readHeader(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        while (!header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) break;
            header.write(b);
        }
        return header.toString(StandardCharsets.ISO_8859_1);
    }

    // Offers something to the mirror over TCP, one push at a time; the same offer is not repeated within 15 s
    private void push(Mirror mirror, String offer, byte[] body) {
        if (mirror.pushing || (offer.equals(mirror.lastOffer) && System.currentTimeMillis() - mirror.lastOfferTime < 15000)) return;
        mirror.pushing = true;
        mirror.lastOffer = offer;
        new Thread(() -> {
            try (Socket socket = connect(mirror)) {
                socket.getOutputStream().write(("GET /SWFCHANSERVEROFFER---" + offer + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("-> " + mirror.host.getHostAddress() + ":" + mirror.tcpPort + " offer " + offer);
                if (!offer.equals("UNAVAILABLE")) {
                    String request = readHeader(socket.getInputStream());
                    System.out.println("<- " + mirror.host.getHostAddress() + ":" + mirror.tcpPort + " " + request.split("\r\n")[0]);
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    socket.getOutputStream().write(body);
                    socket.getOutputStream().flush();
                    System.out.println("-> " + body.length + " bytes sent");
                }
                socket.getInputStream().readAllBytes(); // until the mirror closes
            } catch (Exception e) {
                System.out.println("Push of " + offer + " to " + mirror.name + " failed: " + e);
            }
            synchronized (this) {
                mirror.pushing = false;
                mirror.lastOfferTime = System.currentTimeMillis();
            }
        }).start();
    }
}
