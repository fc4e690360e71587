package com.telrelia.readerconfig.reader;

import com.telrelia.readerconfig.utilities.NetCommandRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Runs reader commands over a serial line: the same lines as on the M200 command port, or the
 * "!" commands of an M250.
 */
public class CommPortChannel extends NetCommandRunner
{
    private CommPortIdentifier _comm;
    private SerialPort _port;

    public CommPortChannel(CommPortIdentifier comm)
    {
        _comm = comm;
    }

    /** The serial ports of this machine, as CommPortIdentifier elements. */
    public static Enumeration enumeratePorts()
    {
        return CommPortIdentifier.getPortIdentifiers();
    }

    /** Opens the port at baudRate, 8 data bits, 1 stop bit, no parity. */
    public void open(int baudRate) throws IOException, PortInUseException, UnsupportedCommOperationException
    {
        _port = (SerialPort)_comm.open("ReaderConfig", 2000);
        try {
            _port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            close();
            throw e;
        }
        _in = _port.getInputStream();
        _out = _port.getOutputStream();
    }

    public boolean isConnected()
    {
        return _port != null;
    }

    /** Sends an empty command, which a reader answers with "E,2". */
    public void sendCR() throws IOException
    {
        _out.write('\r');
        _out.flush();
    }

    public String readLine() throws IOException
    {
        return readLine(DEFAULT_TIMEOUT);
    }

    /**
     * Runs each command in turn, reading up to maxLines reply lines for each (all of them when
     * maxLines is negative), and returns the replies in order.
     */
    public String[] runCommandsList(List<String> commands, int timeout, String userId, String password, int maxLines) throws ReaderException
    {
        List<String> replies = new ArrayList<String>();
        for (String command : commands) {
            for (String line : runCommandList(command, timeout, maxLines)) {
                replies.add(line);
            }
        }
        return replies.toArray(new String[replies.size()]);
    }

    public void close()
    {
        if (_port != null) {
            awaitLateReply();
            _port.close();
            _port = null;
        }
    }
}
