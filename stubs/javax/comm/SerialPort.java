/*
 * STAND-IN for javax.comm (Java Communications API), which no package registry serves.
 * Only the members this program calls; the serial I/O is handed to jSerialComm.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

/** An open serial port, backed by a jSerialComm port. */
public class SerialPort extends CommPort
{
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private com.fazecast.jSerialComm.SerialPort _port;

    SerialPort(com.fazecast.jSerialComm.SerialPort port)
    {
        _port = port;
        _port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
            | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
    {
        if (!_port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException(_port.getSystemPortPath() + " does not take " + baudRate + " baud");
        }
    }

    public InputStream getInputStream() { return _port.getInputStream(); }

    public OutputStream getOutputStream() { return _port.getOutputStream(); }

    public void close() { _port.closePort(); }
}
