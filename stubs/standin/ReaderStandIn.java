/* STAND-IN: plays an M200 and an M250 reader on loopback for runs and tests; not part of the program. */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plays two readers on 127.0.0.1: an M200 (text commands on a TCP port and optionally a serial
 * device, TFTP in legacy mode) and an M250 (REST over HTTP/HTTPS, "!" commands on a serial
 * device). Both answer UDP discovery/get/set/reboot on one socket. All state is in memory.
 *
 * Options: --m200-port N (6500), --http-port N (8080), --https-port N (8443), --keystore FILE
 * --storepass PW (HTTPS only with these), --udp-port N (6500), --tftp-port N (69), --legacy,
 * --udp-only, --serial-m200 PATH, --serial-m250 PATH, --user ID --password PW.
 */
public final class ReaderStandIn
{
    static final InetAddress LOOPBACK = loopback();
    private static final byte[] ALL_READERS = { -1, -1, -1, -1, -1, -1 };
    private static final Pattern VERSION = Pattern.compile("VERSION=(\\d+(?:\\.\\d+)+)");
    private static final Set<String> FLAGS = Set.of("--legacy", "--udp-only");
    private static final Set<String> OPTIONS = Set.of("--m200-port", "--http-port", "--https-port", "--keystore", "--storepass",
        "--udp-port", "--tftp-port", "--serial-m200", "--serial-m250", "--user", "--password");

    /** One conversation with a reader: a command line in, reply lines out. */
    interface Session
    {
        List<String> handle(String line);

        /** True once the reader has dropped the connection (M200 reboot). */
        default boolean hangUp() { return false; }
    }

    /** A UDP answer: return code and the NUL-terminated strings. */
    record Reply(int code, List<String> values) { }

    private final Map<String, String> _opt = new HashMap<String, String>();
    private final boolean _udpOnly;
    private final M200 _m200;
    private final M250 _m250;
    private ServerSocket _m200Server;
    private Socket _m200Client;
    private HttpServer _http;
    private HttpServer _https;
    private SSLContext _ssl;
    private final Set<Closeable> _open = ConcurrentHashMap.newKeySet();
    private final Set<Thread> _threads = ConcurrentHashMap.newKeySet();
    private final CountDownLatch _done = new CountDownLatch(1);
    private volatile boolean _closed;

    private ReaderStandIn(String[] args) throws IOException
    {
        for (int i = 0; i < args.length; i++) {
            if (!FLAGS.contains(args[i]) && (!OPTIONS.contains(args[i]) || i + 1 == args.length)) {
                throw new IllegalArgumentException("bad option " + args[i] + "; options: " + FLAGS + " " + OPTIONS);
            }
            _opt.put(args[i], FLAGS.contains(args[i]) ? "" : args[++i]);
        }
        String user = _opt.get("--user");
        String password = _opt.get("--password");
        if (user != null || password != null) {
            user = M200.nz(user);
            password = M200.nz(password);
        }
        _udpOnly = _opt.containsKey("--udp-only");
        _m200 = new M200(this, _opt.containsKey("--legacy"), port("--m200-port", 6500), user, password);
        _m250 = new M250(this, port("--http-port", 8080), port("--https-port", 8443), user, password);
    }

    /** Starts every listener and returns at once. */
    public static ReaderStandIn start(String... args) throws IOException
    {
        ReaderStandIn s = new ReaderStandIn(args);
        try {
            s.open();
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        return s;
    }

    public static void main(String[] args) throws Exception
    {
        ReaderStandIn s = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("STAND-IN readers running on 127.0.0.1 " + String.join(" ", args));
        s._done.await();
    }

    private void open() throws IOException
    {
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, port("--udp-port", 6500)));
        _open.add(udp);
        spawn("standin-udp", () -> udpLoop(udp));
        if (_opt.containsKey("--legacy")) {
            DatagramSocket tftp = new DatagramSocket(new InetSocketAddress(LOOPBACK, port("--tftp-port", 69)));
            _open.add(tftp);
            spawn("standin-tftp", () -> tftpLoop(tftp));
        }
        if (!_udpOnly) {
            synchronized (this) {
                listenM200(_m200.port());
            }
            if (_opt.containsKey("--keystore")) {
                _ssl = sslContext(_opt.get("--keystore"), _opt.getOrDefault("--storepass", ""));
            }
            syncM250Ports();
        }
        if (_opt.containsKey("--serial-m200")) {
            serveSerial(_opt.get("--serial-m200"), _m200.new Session());
        }
        if (_opt.containsKey("--serial-m250")) {
            serveSerial(_opt.get("--serial-m250"), _m250.new SerialSession());
        }
    }

    /** Stops every listener and thread and frees every port. */
    public void close()
    {
        synchronized (this) {
            if (_closed) {
                return;
            }
            _closed = true;
            for (HttpServer h : new HttpServer[] { _http, _https }) {
                if (h != null) {
                    h.stop(0);
                }
            }
            quietly(_m200Server);
            quietly(_m200Client);
            notifyAll();
        }
        _open.forEach(ReaderStandIn::quietly);
        _threads.forEach(Thread::interrupt);
        for (Thread t : _threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                break;
            }
        }
        _done.countDown();
    }

    // ---- M200 command port ----

    /** Opens the M200 command port on port, closing the previous one. Caller holds this lock. */
    private void listenM200(int port) throws IOException
    {
        if (_udpOnly || _closed) {
            return;
        }
        quietly(_m200Server);
        _m200Server = null;
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(LOOPBACK, port));
        _m200Server = ss;
        spawn("standin-m200-accept", () -> acceptLoop(ss));
    }

    /** Called by the M200 after every reboot: drop the client, move the port if it changed. */
    synchronized void m200Rebooted(int port)
    {
        quietly(_m200Client);
        if (_m200Server != null && _m200Server.getLocalPort() != port) {
            try {
                listenM200(port);
            } catch (IOException e) {
                log("M200 cannot listen on port " + port + ": " + e.getMessage());
            }
        }
    }

    private void acceptLoop(ServerSocket ss)
    {
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                // A client that just hung up may not have been noticed yet: give it a moment.
                long deadline = System.currentTimeMillis() + 100;
                while (_m200Client != null && !_closed && System.currentTimeMillis() < deadline) {
                    try {
                        wait(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (_m200Client != null || _closed) {
                    quietly(s); // one client at a time: the other side reads this as "in use"
                    continue;
                }
                _m200Client = s;
            }
            spawn("standin-m200-client", () -> serveM200Client(s));
        }
    }

    private void serveM200Client(Socket s)
    {
        try {
            s.setSoTimeout(200); // lets close() end the conversation
            converse(s.getInputStream(), s.getOutputStream(), _m200.new Session(), null);
        } catch (IOException | InterruptedException e) {
            // the client went away or the reader rebooted
        } finally {
            quietly(s);
            synchronized (this) {
                if (_m200Client == s) {
                    _m200Client = null;
                }
                notifyAll();
            }
        }
    }

    // ---- serial faces ----

    private void serveSerial(String path, Session session) throws IOException
    {
        FileInputStream in = new FileInputStream(path);
        _open.add(in);
        FileOutputStream out = new FileOutputStream(path);
        _open.add(out);
        spawn("standin-serial " + path, () -> {
            try {
                converse(in, out, session, in);
            } catch (IOException | InterruptedException e) {
                if (!_closed) {
                    log("serial " + path + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads '\r'-terminated command lines and writes each reply line ending "\r\n". A polled
     * stream (serial) is read only when bytes are available, so close() never waits on a read.
     */
    private void converse(InputStream in, OutputStream out, Session session, FileInputStream polled) throws IOException, InterruptedException
    {
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[4096];
        while (!_closed) {
            int n;
            try {
                if (polled != null && polled.available() <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (n < 0) {
                return;
            }
            for (int i = 0; i < n; i++) {
                char c = (char)(buf[i] & 0xff);
                if (c == '\r') {
                    List<String> reply = session.handle(line.toString());
                    line.setLength(0);
                    if (!reply.isEmpty()) {
                        write(out, String.join("\r\n", reply) + "\r\n");
                    }
                    if (session.hangUp() && polled == null) {
                        return; // a reboot drops a TCP client; a serial line stays
                    }
                } else if (c != '\n' && line.length() < 65536) {
                    line.append(c);
                }
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    // ---- M250 HTTP/HTTPS ----

    /** Opens (or moves) the M250 listeners to the ports in its applied network config. */
    synchronized void syncM250Ports()
    {
        if (!_udpOnly && !_closed) {
            _http = listenM250(_http, _m250.httpPort(), null);
            if (_ssl != null) {
                _https = listenM250(_https, _m250.httpsPort(), _ssl);
            }
        }
    }

    private HttpServer listenM250(HttpServer old, int port, SSLContext ssl)
    {
        if (old != null && old.getAddress().getPort() == port) {
            return old;
        }
        if (old != null) {
            old.stop(0);
        }
        try {
            InetSocketAddress address = new InetSocketAddress(LOOPBACK, port);
            HttpServer server = ssl == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
            if (ssl != null) {
                ((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(ssl));
            }
            server.createContext("/", _m250::http);
            server.start();
            return server;
        } catch (IOException e) {
            log("M250 cannot listen on port " + port + ": " + e.getMessage());
            return null;
        }
    }

    private static SSLContext sslContext(String file, String password) throws IOException
    {
        char[] pw = password.toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore " + file + ": " + e.getMessage(), e);
        }
    }

    // ---- UDP ----

    private void udpLoop(DatagramSocket sock)
    {
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
                answerUdp(sock, p);
            } catch (IOException | RuntimeException e) {
                if (!sock.isClosed()) {
                    log("udp: " + e);
                }
            }
        }
    }

    private void answerUdp(DatagramSocket sock, DatagramPacket p) throws IOException
    {
        if (p.getLength() < 9) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
        int cmd = bb.get() & 0xff;
        short seq = bb.getShort();
        byte[] mac = new byte[6];
        bb.get(mac);
        String text = new String(p.getData(), p.getOffset() + 9, p.getLength() - 9, StandardCharsets.UTF_8);
        List<String> strings = new ArrayList<String>(Arrays.asList(text.split("\0", -1)));
        if (strings.get(strings.size() - 1).isEmpty()) {
            strings.remove(strings.size() - 1); // after the last NUL
        }
        boolean all = Arrays.equals(mac, ALL_READERS);
        if (all || Arrays.equals(mac, M200.MAC)) {
            sendUdp(sock, p.getSocketAddress(), seq, M200.MAC, _m200.udp(cmd, strings));
        }
        if (all || Arrays.equals(mac, M250.MAC)) {
            sendUdp(sock, p.getSocketAddress(), seq, M250.MAC, _m250.udp(cmd, strings));
            if (cmd == 0x83) {
                syncM250Ports();
            }
        }
    }

    private static void sendUdp(DatagramSocket sock, SocketAddress to, short seq, byte[] mac, Reply r) throws IOException
    {
        if (r == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(r.code());
        out.write(seq >> 8);
        out.write(seq);
        out.write(mac);
        for (String v : r.values()) {
            out.write((v == null ? "" : v).getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        sock.send(new DatagramPacket(out.toByteArray(), out.size(), to));
    }

    // ---- TFTP (RFC 1350, octet mode, legacy M200 only; the only file is "/") ----

    private void tftpLoop(DatagramSocket sock)
    {
        byte[] buf = new byte[1024];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                continue;
            }
            if (p.getLength() < 4) {
                continue;
            }
            int op = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
            String[] fields = new String(buf, 2, p.getLength() - 2, StandardCharsets.ISO_8859_1).split("\0", -1);
            String name = fields[0];
            String mode = fields.length > 1 ? fields[1] : "";
            SocketAddress peer = p.getSocketAddress();
            spawn("standin-tftp-transfer", () -> tftpTransfer(op, name, mode, peer));
        }
    }

    private void tftpTransfer(int op, String name, String mode, SocketAddress peer)
    {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0)); // a new TID
            _open.add(s);
            s.connect(peer);
            s.setSoTimeout(1000);
            String error = op != 1 && op != 2 ? "Illegal TFTP operation" : !mode.equalsIgnoreCase("octet") ? "Only octet mode"
                : !name.equals("/") ? "File not found" : null;
            if (error != null) {
                byte[] text = error.getBytes(StandardCharsets.ISO_8859_1);
                s.send(new DatagramPacket(ByteBuffer.allocate(5 + text.length).putShort((short)5)
                    .putShort((short)(error.startsWith("File") ? 1 : error.startsWith("Only") ? 0 : 4)).put(text).array(), 5 + text.length));
            } else if (op == 1) {
                byte[] data = _m200.image();
                for (int block = 1, off = 0; ; block++, off += 512) {
                    int n = Math.min(512, data.length - off);
                    byte[] pkt = ByteBuffer.allocate(4 + n).putShort((short)3).putShort((short)block).put(data, off, n).array();
                    if (tftpExchange(s, pkt, 4, block) == null || n < 512) {
                        break;
                    }
                }
            } else {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                for (int block = 1; ; block++) {
                    byte[] data = tftpExchange(s, tftpAck(block - 1), 3, block);
                    if (data == null || image.size() > (64 << 20)) {
                        return;
                    }
                    image.write(data, 4, data.length - 4);
                    if (data.length < 516) {
                        s.send(new DatagramPacket(tftpAck(block), 4));
                        break;
                    }
                }
                if (!_m200.replaceImage(image.toByteArray())) {
                    log("TFTP: the image written is not a file system image; kept the old one");
                }
            }
        } catch (IOException e) {
            if (!_closed) {
                log("TFTP: " + e.getMessage());
            }
        } finally {
            if (s != null) {
                _open.remove(s);
                s.close();
            }
        }
    }

    /** Sends pkt until a packet of opcode op for block comes back (5 tries); null on error or silence. */
    private static byte[] tftpExchange(DatagramSocket s, byte[] pkt, int op, int block) throws IOException
    {
        byte[] buf = new byte[516];
        for (int tries = 0; tries < 5; tries++) {
            s.send(new DatagramPacket(pkt, pkt.length));
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    ByteBuffer bb = ByteBuffer.wrap(buf, 0, p.getLength());
                    int got = p.getLength() >= 4 ? bb.getShort() : -1;
                    if (got == 5) {
                        return null;
                    }
                    if (got == op && (bb.getShort() & 0xffff) == (block & 0xffff)) {
                        return Arrays.copyOf(buf, p.getLength());
                    }
                }
            } catch (SocketTimeoutException e) {
                // send it again
            }
        }
        return null;
    }

    private static byte[] tftpAck(int block)
    {
        return new byte[] { 0, 4, (byte)(block >> 8), (byte)block };
    }

    // ---- helpers ----

    /** The x.y.z of the first "VERSION=x.y.z" in data, or null. */
    static String versionIn(byte[] data)
    {
        if (data == null) {
            return null;
        }
        Matcher m = VERSION.matcher(new String(data, StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : null;
    }

    void spawn(String name, Runnable r)
    {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } finally {
                _threads.remove(Thread.currentThread());
            }
        }, name);
        t.setDaemon(true);
        _threads.add(t);
        t.start();
    }

    static void log(String message)
    {
        System.err.println("standin: " + message);
    }

    private static void quietly(Closeable c)
    {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    private int port(String option, int fallback)
    {
        int p = Integer.parseInt(_opt.getOrDefault(option, Integer.toString(fallback)));
        if (p < 1 || p > 65535) {
            throw new IllegalArgumentException("bad port for " + option + ": " + p);
        }
        return p;
    }

    private static InetAddress loopback()
    {
        try {
            return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
