/* STAND-IN: plays an M200 and an M250 reader on loopback for runs and tests; not part of the program. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.M200.arg;
import static standin.M200.nz;

/**
 * The M250: REST commands over HTTP/HTTPS, the same commands as "!" lines over serial, and UDP
 * attributes. Interface and netconfig changes are pending until netconfigapply (or a UDP
 * reboot); everything else takes effect at once.
 */
class M250
{
    static final byte[] MAC = { 0x00, 0x50, (byte)0xc2, 0x00, 0x00, 0x02 };
    private static final String BUILD = "450";
    private static final Set<String> BOOLEANS = Set.of("enabled", "dhcp", "wepsharedauth", "join");
    private static final Set<String> NUMBERS = Set.of("port", "httpport", "httpsport", "priority", "noisefloorA", "noisefloorB", "range");
    private static final Set<String> SECURITY = Set.of("none", "wep", "wpa", "wpa-eap");
    private static final String[] IFACE_KEYS = { "ipaddress", "subnet", "gateway", "dhcp", "enabled" };
    private static final String[] UPCONN_KEYS = { "enabled", "hostname", "port", "rdrid", "pwd" };
    private static final String[] WIFI_KEYS = { "enabled", "ssid", "priority", "security", "psk", "wepkey", "wepsharedauth", "username", "password" };
    /** The wireless networks in range of the reader, with their signal in dBm. */
    private static final Map<String, String> AIR = map("office", "-61", "lab", "-70", "guest", "-80");
    /** UDP attribute -> table.key */
    private static final Map<String, String> UDP_KEYS = Map.of("ip", "eth0.ipaddress", "subnet", "eth0.subnet",
        "gw", "eth0.gateway", "dhcp", "eth0.dhcp", "enable", "eth0.enabled", "httpport", "netconfig.httpport",
        "httpsport", "netconfig.httpsport", "hostname", "netconfig.hostname", "dnsdomain", "netconfig.dnsdomain");

    /** A refused request: the HTTP status (serial: 400 gives E,3, anything else E,2). */
    static final class Fail extends Exception
    {
        final int status;

        Fail(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    private final ReaderStandIn _owner;
    private final String _user;      // null when no credentials are required
    private final String _password;
    private String _version = "1.2.0";
    private final Map<String, Map<String, String>> _ifaces = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> _net;
    private final Map<String, Map<String, String>> _pending = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> _rdr;
    private final Map<String, Map<String, String>> _upconns = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> _wifi = new LinkedHashMap<String, Map<String, String>>();

    M250(ReaderStandIn owner, int httpPort, int httpsPort, String user, String password)
    {
        _owner = owner;
        _user = user;
        _password = password;
        _ifaces.put("eth0", map("enabled", "true", "dhcp", "false", "ipaddress", "127.0.0.1", "subnet", "255.255.255.0", "gateway", "127.0.0.1"));
        _ifaces.put("eth1", map("enabled", "true", "dhcp", "true", "ipaddress", "192.168.5.20", "subnet", "255.255.255.0", "gateway", "192.168.5.1"));
        _net = map("hostname", "m250-test", "dnsdomain", "example.local", "httpport", Integer.toString(httpPort), "httpsport", Integer.toString(httpsPort));
        _rdr = map("join", "true", "noisefloorA", "-90", "noisefloorB", "-91", "range", "250");
        _upconns.put("u0", map("enabled", "true", "hostname", "10.0.0.221", "port", "5228", "rdrid", "AUTO", "pwd", ""));
        _wifi.put("WIFI_1", map("enabled", "true", "ssid", "office", "security", "wpa", "priority", "1", "wepsharedauth", "false", "psk", "office-key"));
        _wifi.put("WIFI_2", map("enabled", "true", "ssid", "lab", "security", "none", "priority", "0", "wepsharedauth", "false"));
    }

    synchronized int httpPort()
    {
        return Integer.parseInt(_net.get("httpport"));
    }

    synchronized int httpsPort()
    {
        return Integer.parseInt(_net.get("httpsport"));
    }

    // ---- the commands, shared by HTTP and serial ----

    synchronized List<String> exec(String cmd, Map<String, String> a, String user) throws Fail
    {
        List<String> out = new ArrayList<String>();
        switch (cmd) {
            case "whoami":
                out.add(user + ": role=admin");
                return out;
            case "version":
                out.add("release=" + _version + ", build=" + BUILD);
                return out;
            case "interfacelist":
                for (Map.Entry<String, Map<String, String>> e : _ifaces.entrySet()) {
                    Map<String, String> m = e.getValue();
                    out.add(e.getKey() + ":  enabled=" + m.get("enabled") + ", dhcp=" + m.get("dhcp") + ", ipaddress=" + q(m.get("ipaddress"))
                        + ", subnet=" + q(m.get("subnet")) + ", gateway=" + q(m.get("gateway")));
                }
                return out;
            case "netconfigget":
                out.add("netconfig:  hostname=" + q(_net.get("hostname")) + ", dnsdomain=" + q(_net.get("dnsdomain"))
                    + ", httpport=" + _net.get("httpport") + ", httpsport=" + _net.get("httpsport"));
                return out;
            case "interfaceset":
                copy(a, pending(id(_ifaces, a)), IFACE_KEYS);
                break;
            case "netconfigset":
                copy(a, pending("netconfig"), "hostname", "dnsdomain", "httpport", "httpsport");
                break;
            case "netconfigapply":
                apply();
                break;
            case "interfacestatus": {
                String id = id(_ifaces, a);
                Map<String, String> m = _ifaces.get(id);
                String joined = id.equals("eth1") ? joined() : null;
                boolean up = m.get("enabled").equals("true") && (id.equals("eth0") || joined != null);
                out.add(id + ":  up=" + up + "," + (id.equals("eth1") ? " ssid=" + q(joined) + ", rssi="
                    + (joined == null ? "0" : AIR.get(joined)) + ", speed=" + (joined == null ? "0" : "54") + "," : "")
                    + " ipaddress=" + q(m.get("ipaddress")) + ", subnet=" + q(m.get("subnet")));
                return out;
            }
            case "rdrconfigget":
                out.add("readerconfig:  antenna=0, codingscheme=mO, join=" + (_rdr.get("join").equals("true") ? "True" : "False")
                    + ", noisefloorA=" + _rdr.get("noisefloorA") + ", noisefloorB=" + _rdr.get("noisefloorB") + ", power=0, range=" + _rdr.get("range"));
                return out;
            case "rdrconfigset":
                copy(a, _rdr, "join", "noisefloorA", "noisefloorB", "range");
                break;
            case "upconnlist":
                for (Map.Entry<String, Map<String, String>> e : _upconns.entrySet()) {
                    Map<String, String> m = e.getValue();
                    out.add(e.getKey() + ":  enabled=" + m.get("enabled") + ", hostname=" + q(m.get("hostname")) + ", port=" + m.get("port")
                        + ", rdrid=" + q(m.get("rdrid")) + ", pwd=" + (m.get("pwd").isEmpty() ? "None" : "Set"));
                }
                return out;
            case "upconncreate":
                create(_upconns, a, map("enabled", "true", "hostname", "", "port", "5228", "rdrid", "AUTO", "pwd", ""), UPCONN_KEYS);
                break;
            case "upconnset":
                copy(a, _upconns.get(id(_upconns, a)), UPCONN_KEYS);
                break;
            case "upconndelete":
                _upconns.remove(id(_upconns, a));
                break;
            case "upconnstatus": {
                String id = id(_upconns, a);
                out.add(id + (_upconns.get(id).get("enabled").equals("true") ? ": status=Connecting, desc=Trying to connect."
                    : ": status=Disabled, desc=Upconnect is disabled."));
                return out;
            }
            case "wifinetlist":
                for (Map.Entry<String, Map<String, String>> e : _wifi.entrySet()) {
                    Map<String, String> m = e.getValue();
                    out.add(e.getKey() + ":  enabled=" + m.get("enabled") + ", ssid=" + q(m.get("ssid")) + ", security=" + m.get("security")
                        + ", priority=" + m.get("priority") + ", wepsharedauth=" + m.get("wepsharedauth")
                        + (m.get("security").equals("wpa-eap") ? ", username=" + q(m.getOrDefault("username", "")) : ""));
                }
                return out;
            case "wifinetcreate":
                create(_wifi, a, map("enabled", "true", "ssid", "", "priority", "0", "security", "none", "wepsharedauth", "false"), WIFI_KEYS);
                break;
            case "wifinetset":
                copy(a, _wifi.get(id(_wifi, a)), WIFI_KEYS);
                break;
            case "wifinetdelete":
                _wifi.remove(id(_wifi, a));
                break;
            case "wifinetscan":
                for (Map.Entry<String, String> e : AIR.entrySet()) {
                    out.add("net" + out.size() + ":  ssid=" + q(e.getKey()) + ", rssi=" + e.getValue());
                }
                return out;
            default:
                throw new Fail(404, "no such command: " + cmd);
        }
        out.add("OK");
        return out;
    }

    /** A firmware image: accepted when it carries VERSION=x.y.z, which the reader then reboots into. */
    synchronized boolean upgrade(byte[] image)
    {
        String v = ReaderStandIn.versionIn(image);
        if (v != null) {
            _version = v;
        }
        return v != null;
    }

    /** The enabled network of highest priority that is in range, which eth1 joins; null when none is. */
    private String joined()
    {
        String best = null;
        int priority = Integer.MIN_VALUE;
        for (Map<String, String> m : _wifi.values()) {
            int p = Integer.parseInt(m.get("priority"));
            if (m.get("enabled").equals("true") && AIR.containsKey(m.get("ssid")) && p > priority) {
                best = m.get("ssid");
                priority = p;
            }
        }
        return best;
    }

    private void apply()
    {
        for (Map.Entry<String, Map<String, String>> e : _pending.entrySet()) {
            (e.getKey().equals("netconfig") ? _net : _ifaces.get(e.getKey())).putAll(e.getValue());
        }
        _pending.clear();
    }

    private Map<String, String> pending(String table)
    {
        return _pending.computeIfAbsent(table, k -> new LinkedHashMap<String, String>());
    }

    private static void create(Map<String, Map<String, String>> table, Map<String, String> a, Map<String, String> entry, String... keys) throws Fail
    {
        String id = a.get("id");
        if (id == null || id.isEmpty() || table.containsKey(id)) {
            throw new Fail(400, id == null || id.isEmpty() ? "id missing" : id + " exists");
        }
        copy(a, entry, keys);
        table.put(id, entry);
    }

    /** The id argument, which must name an entry of table. */
    private static String id(Map<String, ?> table, Map<String, String> a) throws Fail
    {
        String id = a.get("id");
        if (id == null || id.isEmpty()) {
            throw new Fail(400, "id missing");
        }
        if (!table.containsKey(id)) {
            throw new Fail(404, "no such id: " + id);
        }
        return id;
    }

    /** Copies the given keys present in a into target, all or none. */
    private static void copy(Map<String, String> a, Map<String, String> target, String... keys) throws Fail
    {
        Map<String, String> checked = new LinkedHashMap<String, String>();
        for (String k : keys) {
            if (a.containsKey(k)) {
                checked.put(k, check(k, a.get(k)));
            }
        }
        target.putAll(checked);
    }

    private static String check(String key, String v) throws Fail
    {
        if (BOOLEANS.contains(key)) {
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
                return v.toLowerCase();
            }
        } else if (NUMBERS.contains(key)) {
            try {
                int n = Integer.parseInt(v.trim());
                if (!key.endsWith("port") || (n > 0 && n < 65536)) {
                    return Integer.toString(n);
                }
            } catch (NumberFormatException e) {
                // refused below
            }
        } else if (!key.equals("security") || SECURITY.contains(v)) {
            return v;
        }
        throw new Fail(400, "bad value for " + key + ": " + v);
    }

    private boolean credentialsOk(String uid, String pwd)
    {
        return _user == null || (nz(_user).equals(uid) && nz(_password).equals(pwd));
    }

    // ---- HTTP and HTTPS ----

    void http(HttpExchange ex) throws IOException
    {
        String cmd = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        String body;
        try {
            String user = httpUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (cmd.equals("softwareupgrade")) {
                if (!ex.getRequestMethod().equals("POST")) {
                    throw new Fail(400, "POST the image");
                }
                body = "accepted=" + upgrade(ex.getRequestBody().readAllBytes());
            } else {
                body = String.join("\n", exec(cmd, query(ex.getRequestURI().getRawQuery()), user));
            }
        } catch (Fail f) {
            status = f.status;
            body = f.getMessage();
            if (status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"M250\"");
            }
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        if (status == 200 && cmd.equals("netconfigapply")) {
            _owner.spawn("standin-m250-ports", _owner::syncM250Ports); // after the reply is out
        }
    }

    /** The user of a Basic Authorization header; 401 when credentials are required and do not match. */
    private String httpUser(String header) throws Fail
    {
        String user = null;
        String pwd = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int i = s.indexOf(':');
                user = i < 0 ? s : s.substring(0, i);
                pwd = i < 0 ? "" : s.substring(i + 1);
            } catch (IllegalArgumentException e) {
                // not Base64: no credentials
            }
        }
        if (_user != null && (user == null || !credentialsOk(user, pwd))) {
            throw new Fail(401, "Unauthorized");
        }
        return user != null ? user : _user != null ? _user : "admin";
    }

    private static Map<String, String> query(String raw) throws Fail
    {
        Map<String, String> a = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                if (!part.isEmpty()) {
                    int i = part.indexOf('=');
                    try {
                        a.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
                    } catch (IllegalArgumentException e) {
                        throw new Fail(400, "bad query: " + part);
                    }
                }
            }
        }
        return a;
    }

    // ---- serial ----

    /** The serial line: ":login", "!" commands, and a firmware upgrade in "!" base64 lines. */
    class SerialSession implements ReaderStandIn.Session
    {
        private String _login;
        private ByteArrayOutputStream _image; // while an upgrade is being received

        public List<String> handle(String line)
        {
            if (_image != null) {
                if (line.equals("!")) {
                    byte[] image = _image.toByteArray();
                    _image = null;
                    return List.of("accepted=" + upgrade(image));
                }
                if (!line.startsWith("!")) {
                    return List.of("E,2");
                }
                try {
                    _image.writeBytes(Base64.getDecoder().decode(line.substring(1).trim()));
                    return List.of("OK");
                } catch (IllegalArgumentException e) {
                    return List.of("E,3");
                }
            }
            if (line.startsWith(":login")) {
                String[] f = line.split(",", 3);
                String uid = f.length > 1 ? f[1] : "";
                synchronized (M250.this) {
                    if (!credentialsOk(uid, f.length > 2 ? f[2] : "")) {
                        return List.of("E,8");
                    }
                }
                _login = uid;
                return List.of("=,login");
            }
            if (!line.startsWith("!")) {
                return List.of("E,2"); // also the empty line
            }
            List<String[]> t = tokens(line.substring(1));
            if (t.isEmpty() || t.get(0)[0] != null) {
                return List.of("E,2");
            }
            String cmd = t.get(0)[1];
            if (cmd.equals("softwareupgrade")) {
                _image = new ByteArrayOutputStream();
                return List.of("OK");
            }
            // Positional arguments: the id, then (wifinetcreate) the ssid.
            Map<String, String> a = new LinkedHashMap<String, String>();
            String[] positional = { "id", "ssid" };
            int p = 0;
            for (String[] kv : t.subList(1, t.size())) {
                if (kv[0] != null) {
                    a.put(kv[0], kv[1]);
                } else if (p < positional.length) {
                    a.put(positional[p++], kv[1]);
                } else {
                    return List.of("E,3");
                }
            }
            try {
                List<String> out = exec(cmd, a, _login != null ? _login : _user != null ? _user : "admin");
                if (cmd.equals("netconfigapply")) {
                    _owner.syncM250Ports();
                }
                return out;
            } catch (Fail f) {
                return List.of(f.status == 400 ? "E,3" : "E,2");
            }
        }
    }

    /**
     * Splits on spaces into {key or null, value}; \"...\" (backslash-quote) wraps text that may
     * hold spaces and is dropped.
     */
    static List<String[]> tokens(String s)
    {
        List<String[]> out = new ArrayList<String[]>();
        StringBuilder sb = new StringBuilder();
        String key = null;
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                quoted = !quoted;
                any = true;
                i++;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    out.add(new String[] { key, sb.toString() });
                }
                sb.setLength(0);
                key = null;
                any = false;
            } else if (c == '=' && !quoted && key == null) {
                key = sb.toString();
                sb.setLength(0);
                any = true;
            } else {
                sb.append(c);
                any = true;
            }
        }
        if (any) {
            out.add(new String[] { key, sb.toString() });
        }
        return out;
    }

    // ---- UDP ----

    synchronized ReaderStandIn.Reply udp(int cmd, List<String> s)
    {
        if (cmd == 0x80) {
            return new ReaderStandIn.Reply(0, List.of("M250 " + _version, _net.get("hostname"), _net.get("httpport"), _net.get("httpsport")));
        }
        if (cmd < 0x81 || cmd > 0x83) {
            return null;
        }
        String attr = arg(s, 2);
        if (!credentialsOk(arg(s, 0), arg(s, 1))) {
            return new ReaderStandIn.Reply(8, cmd == 0x83 ? List.of() : List.of(attr));
        }
        if (cmd == 0x83) {
            apply(); // the caller moves the listeners
            return new ReaderStandIn.Reply(0, List.of());
        }
        String target = UDP_KEYS.get(attr);
        if (target == null) {
            return new ReaderStandIn.Reply(2, List.of(attr));
        }
        String table = target.substring(0, target.indexOf('.'));
        String key = target.substring(table.length() + 1);
        String v = arg(s, 3);
        if (cmd == 0x82 && !(v.isEmpty() && NUMBERS.contains(key))) { // an empty port keeps the old one
            try {
                v = check(key, v);
            } catch (Fail f) {
                return new ReaderStandIn.Reply(3, List.of(attr));
            }
            pending(table).put(key, v);
            return new ReaderStandIn.Reply(0, List.of(attr, v));
        }
        return new ReaderStandIn.Reply(0, List.of(attr, (table.equals("eth0") ? _ifaces.get("eth0") : _net).get(key)));
    }

    // ---- helpers ----

    private static String q(String s)
    {
        return "\"" + (s == null ? "" : s) + "\"";
    }

    private static Map<String, String> map(String... kv)
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
