/*
 * STAND-IN for javax.comm (Java Communications API), which no package registry serves.
 * Only the members this program calls; the serial I/O is handed to jSerialComm.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A serial port of this machine: those jSerialComm finds, and the device paths named in the
 * setting readerconfig.serial.ports (comma separated), such as pseudo-terminals.
 */
public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private SerialPort _port;
    private String _name;

    private CommPortIdentifier(SerialPort port, String name)
    {
        _port = port;
        _name = name;
    }

    public static Enumeration getPortIdentifiers()
    {
        Map<String, CommPortIdentifier> ports = new LinkedHashMap<String, CommPortIdentifier>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.put(port.getSystemPortPath(), new CommPortIdentifier(port, port.getSystemPortPath()));
        }
        String named = System.getProperty("readerconfig.serial.ports", "");
        for (String path : named.split(",")) {
            path = path.trim();
            if (path.length() > 0 && !ports.containsKey(path)) {
                try {
                    ports.put(path, new CommPortIdentifier(SerialPort.getCommPort(path), path));
                } catch (SerialPortInvalidPortException e) {
                    // A path that is no port, such as a closed pty, is not listed.
                }
            }
        }
        return java.util.Collections.enumeration(ports.values());
    }

    public String getName() { return _name; }

    public int getPortType() { return PORT_SERIAL; }

    /** Opens the port for this program alone; a port another program holds is in use. */
    public CommPort open(String appName, int timeout) throws PortInUseException
    {
        if (!_port.openPort()) {
            throw new PortInUseException(_name + " is in use (error " + _port.getLastErrorCode() + ")");
        }
        return new javax.comm.SerialPort(_port);
    }
}
