/* STAND-IN: plays an M200 and an M250 reader on loopback for runs and tests; not part of the program. */
package standin;

import com.telrelia.readerconfig.utilities.UbicomFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The M200: text commands (TCP and serial), UDP attributes, and either an attribute store or
 * (legacy) a file system image with /network.txt, /A.bin and /Bcom.bin served over TFTP.
 * Saved settings take effect at the next reboot (K, UDP reboot, TFTP write).
 */
class M200
{
    static final byte[] MAC = { 0x00, 0x50, (byte)0xc2, 0x00, 0x00, 0x01 };
    private static final String BUILD = "1234";
    private static final int MAX_FIRMWARE = 16 << 20;

    /** Network settings: what the reader runs with, or what network.txt holds. */
    static final class Net
    {
        String ip = "127.0.0.1", mask = "255.255.255.0", gw = "0.0.0.0";
        int ka = 2, kaTimeout = 1000, bufSize = 1400, timeout = 500, port = 6500;

        /** network.txt: 8 hex ip, 8 mask, 8 gateway, 2 keep-alive, 4+4+4 timing, 2 reserved. */
        static Net fromHex(byte[] text)
        {
            try {
                String s = new String(text, StandardCharsets.ISO_8859_1).trim();
                Net n = new Net();
                n.ip = ipOf(s.substring(0, 8));
                n.mask = ipOf(s.substring(8, 16));
                n.gw = ipOf(s.substring(16, 24));
                n.ka = Integer.parseInt(s.substring(24, 26), 16);
                n.kaTimeout = Integer.parseInt(s.substring(26, 30), 16);
                n.bufSize = Integer.parseInt(s.substring(30, 34), 16);
                n.timeout = Integer.parseInt(s.substring(34, 38), 16);
                return n;
            } catch (RuntimeException e) {
                return null;
            }
        }

        byte[] toHex()
        {
            boolean dhcp = ip.equals("0.0.0.0");
            String s = (dhcp ? "000000000000000000000000" : hexOf(ip) + hexOf(mask) + hexOf(gw))
                + String.format("%02X%04X%04X%04X%02X", ka & 0xff, kaTimeout & 0xffff, bufSize & 0xffff, timeout & 0xffff, 0);
            return s.getBytes(StandardCharsets.ISO_8859_1);
        }

        private static String ipOf(String hex)
        {
            return Integer.parseInt(hex.substring(0, 2), 16) + "." + Integer.parseInt(hex.substring(2, 4), 16) + "."
                + Integer.parseInt(hex.substring(4, 6), 16) + "." + Integer.parseInt(hex.substring(6, 8), 16);
        }

        private static String hexOf(String ip)
        {
            String[] f = ip.trim().split("\\.");
            if (f.length != 4) {
                throw new NumberFormatException("not an address: " + ip);
            }
            StringBuilder sb = new StringBuilder();
            for (String x : f) {
                int v = Integer.parseInt(x);
                if (v < 0 || v > 255) {
                    throw new NumberFormatException("not an address: " + ip);
                }
                sb.append(String.format("%02X", v));
            }
            return sb.toString();
        }
    }

    private final ReaderStandIn _owner;
    private final boolean _legacy;
    private final Map<String, String> _store = new LinkedHashMap<String, String>();
    private byte[] _fs;            // legacy: the file system image
    private Net _run;              // running config
    private String _runUid;        // credentials in force since the last reboot
    private String _runPwd;
    private String _version = "2.5.0";
    private byte[] _fw;            // firmware image being received by :fw
    private int _fwLength;
    private boolean _fwDone;
    private int _boot;             // reboot count: logins last until the next reboot

    M200(ReaderStandIn owner, boolean legacy, int port, String uid, String pwd) throws IOException
    {
        _owner = owner;
        _legacy = legacy;
        _run = new Net();
        _run.port = port;
        if (legacy) {
            UbicomFileSystem fs = new UbicomFileSystem();
            fs.addReplaceFile("/network.txt", _run.toHex());
            fs.addReplaceFile("/A.bin", "STAND-IN A image\0VERSION=2.5.0\0".getBytes(StandardCharsets.ISO_8859_1));
            fs.addReplaceFile("/Bcom.bin", "STAND-IN network module image, 433 MHz\0".getBytes(StandardCharsets.ISO_8859_1));
            _fs = toBytes(fs);
        } else {
            String[] initial = { "ip", _run.ip, "port", Integer.toString(port), "subnet", _run.mask, "gw", _run.gw, "ka", "2",
                "kaintv", "1000", "pktlen", "1400", "pktintv", "500", "model", "M200", "outport", "6503" };
            for (int i = 0; i < initial.length; i += 2) {
                _store.put(initial[i], initial[i + 1]);
            }
            if (uid != null) {
                _store.put("uid", uid);
                _store.put("_pwd", pwd);
            }
            _runUid = uid;
            _runPwd = pwd;
        }
    }

    synchronized int port()
    {
        return _run.port;
    }

    /** One connection (TCP) or the serial line: remembers its login. */
    class Session implements ReaderStandIn.Session
    {
        private int _loginBoot = -1;
        private boolean _hangUp;

        public List<String> handle(String line)
        {
            synchronized (M200.this) {
                return command(this, line);
            }
        }

        public boolean hangUp()
        {
            return _hangUp;
        }
    }

    private List<String> command(Session s, String line)
    {
        String[] f = line.split(",", 3);
        switch (f[0]) {
            case "VV":
                return List.of("VV," + _version + "F," + BUILD);
            case "J":
                return List.of("J,M200," + _version + "F,UBI433");
            case ":ver":
                return List.of("=,ver,2.3,UBI433");
            case "M":
                return f.length == 2 ? List.of("=,M," + f[1]) : List.of("E,2");
            case ":login":
                if (_legacy) {
                    return List.of("E,2");
                }
                if (!credentialsOk(f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "")) {
                    return List.of("E,8");
                }
                s._loginBoot = _boot;
                return List.of("=,login");
            case "K":
                break;
            case ":ip":
            case ":get":
            case ":set":
            case ":fw":
                if (_legacy) {
                    return List.of("E,2");
                }
                break;
            default:
                return List.of("E,2"); // also the empty line
        }
        if (locked() && s._loginBoot != _boot) {
            return List.of("E,8");
        }
        switch (f[0]) {
            case ":ip":
                return List.of("MAC 0050C2000001",
                    "IP Address " + (_run.ip.equals("0.0.0.0") ? "127.0.0.1 (DHCP)" : _run.ip),
                    "IP SubMask " + _run.mask,
                    "IP Gateway " + _run.gw,
                    String.format("Keep Alive %02X", _run.ka & 0xff),
                    "Port " + _run.port,
                    "=,ip");
            case "K":
                reboot();
                s._hangUp = true;
                return List.of();
            case ":get":
                if (f.length != 2 || f[1].isEmpty()) {
                    return List.of("E,2");
                }
                String v = _store.get(f[1]);
                return List.of("=,get," + f[1] + "," + (v == null ? "<null>" : v));
            case ":set":
                if (f.length < 2 || f[1].isEmpty()) {
                    return List.of("E,2");
                }
                if (f.length == 2 || f[2].isEmpty()) {
                    _store.remove(f[1]);
                } else {
                    _store.put(f[1], f[2]);
                }
                return List.of("=,set");
            default:
                String r = firmwareLine(f);
                return r == null ? List.of() : List.of(r);
        }
    }

    /** ":fw,address,base64" writes 54 bytes at address; ":fw,done" completes the image. */
    private String firmwareLine(String[] f)
    {
        if (f.length == 2 && f[1].equals("done")) {
            _fwDone = _fw != null;
            return null; // the client does not wait for an answer
        }
        try {
            int address = Integer.parseInt(f[1]);
            byte[] data = Base64.getDecoder().decode(f[2].trim());
            if (address < 0 || data.length == 0 || address + data.length > MAX_FIRMWARE) {
                return "E,3";
            }
            if (_fw == null || _fwDone) {
                _fw = new byte[Math.max(4096, address + data.length)];
                _fwLength = 0;
                _fwDone = false;
            }
            if (address + data.length > _fw.length) {
                _fw = java.util.Arrays.copyOf(_fw, Math.max(_fw.length * 2, address + data.length));
            }
            System.arraycopy(data, 0, _fw, address, data.length);
            _fwLength = Math.max(_fwLength, address + data.length);
            return "=,fw";
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return "E,3";
        }
    }

    /** The running config becomes the saved one; a completed firmware image is installed. */
    private void reboot()
    {
        _boot++;
        if (_legacy) {
            Net n = legacyNet();
            if (n != null) {
                n.port = _run.port;
                _run = n;
            }
            String v = ReaderStandIn.versionIn(file(_fs, "/A.bin"));
            if (v != null) {
                _version = v;
            }
        } else {
            Net n = new Net();
            n.ip = _store.getOrDefault("ip", n.ip);
            n.mask = _store.getOrDefault("subnet", n.mask);
            n.gw = _store.getOrDefault("gw", n.gw);
            n.ka = number(_store.get("ka"), n.ka, 0, 255);
            n.port = number(_store.get("port"), _run.port, 1, 65535);
            _run = n;
            _runUid = _store.get("uid");
            _runPwd = _store.get("_pwd");
            if (_fwDone) {
                byte[] image = java.util.Arrays.copyOf(_fw, _fwLength);
                byte[] a = file(image, "/A.bin");
                String v = ReaderStandIn.versionIn(a != null ? a : image);
                if (v != null) {
                    _version = v;
                }
            }
            _fw = null;
            _fwDone = false;
        }
        _owner.m200Rebooted(_run.port);
    }

    // ---- UDP ----

    synchronized ReaderStandIn.Reply udp(int cmd, List<String> s)
    {
        if (cmd == 0x80) {
            return new ReaderStandIn.Reply(0, List.of(_version, Integer.toString(_run.port)));
        }
        if (cmd < 0x81 || cmd > 0x83) {
            return null;
        }
        String attr = arg(s, 2);
        if (!credentialsOk(arg(s, 0), arg(s, 1))) {
            return new ReaderStandIn.Reply(8, cmd == 0x83 ? List.of() : List.of(attr));
        }
        if (cmd == 0x83) {
            reboot();
            return new ReaderStandIn.Reply(0, List.of());
        }
        if (!List.of("ip", "port", "subnet", "gw").contains(attr)) {
            return new ReaderStandIn.Reply(2, List.of(attr));
        }
        if (_legacy) {
            if (attr.equals("port")) {
                return new ReaderStandIn.Reply(0, List.of(attr)); // network.txt has no port
            }
            Net n = legacyNet();
            if (n == null) {
                return new ReaderStandIn.Reply(2, List.of(attr));
            }
            if (cmd == 0x82) {
                String v = arg(s, 3);
                try {
                    Net.hexOf(v); // an address, or refused
                    n.ip = attr.equals("ip") ? v : n.ip;
                    n.mask = attr.equals("subnet") ? v : n.mask;
                    n.gw = attr.equals("gw") ? v : n.gw;
                    UbicomFileSystem fs = fileSystem(_fs);
                    fs.addReplaceFile("/network.txt", n.toHex());
                    _fs = toBytes(fs);
                } catch (IOException | RuntimeException e) {
                    return new ReaderStandIn.Reply(3, List.of(attr));
                }
                n = legacyNet();
            }
            return new ReaderStandIn.Reply(0, List.of(attr, attr.equals("ip") ? n.ip : attr.equals("subnet") ? n.mask : n.gw));
        }
        if (cmd == 0x82) {
            _store.put(attr, arg(s, 3));
        }
        return new ReaderStandIn.Reply(0, List.of(attr, _store.getOrDefault(attr, "")));
    }

    // ---- legacy file system over TFTP ----

    synchronized byte[] image()
    {
        return _fs.clone();
    }

    /** A TFTP write of "/": the image replaces the file system and the reader reboots. */
    synchronized boolean replaceImage(byte[] image)
    {
        try {
            fileSystem(image);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        _fs = image.clone();
        reboot();
        return true;
    }

    private Net legacyNet()
    {
        byte[] text = file(_fs, "/network.txt");
        return text == null ? null : Net.fromHex(text);
    }

    // ---- helpers ----

    private boolean locked()
    {
        return !_legacy && (!nz(_runUid).isEmpty() || !nz(_runPwd).isEmpty());
    }

    private boolean credentialsOk(String uid, String pwd)
    {
        return !locked() || (uid.equals(nz(_runUid)) && pwd.equals(nz(_runPwd)));
    }

    /** The contents of name in a file system image, or null. */
    private static byte[] file(byte[] image, String name)
    {
        try {
            UbicomFileSystem fs = fileSystem(image);
            for (int i = 0; i < fs.getFileCount(); i++) {
                if (fs.getFileName(i).equals(name)) {
                    return fs.getFileContents(i);
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a file system image
        }
        return null;
    }

    private static UbicomFileSystem fileSystem(byte[] image) throws IOException
    {
        File f = File.createTempFile("standin", ".ufs");
        try {
            Files.write(f.toPath(), image);
            return new UbicomFileSystem(f);
        } finally {
            f.delete();
        }
    }

    private static byte[] toBytes(UbicomFileSystem fs) throws IOException
    {
        File f = File.createTempFile("standin", ".ufs");
        try {
            fs.writeFileSystem(f);
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }

    private static int number(String s, int fallback, int min, int max)
    {
        try {
            int v = Integer.parseInt(s.trim());
            return v < min || v > max ? fallback : v;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String arg(List<String> s, int i)
    {
        return i < s.size() ? s.get(i) : "";
    }

    static String nz(String s)
    {
        return s == null ? "" : s;
    }
}
