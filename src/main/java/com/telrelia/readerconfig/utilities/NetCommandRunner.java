package com.telrelia.readerconfig.utilities;

import com.telrelia.readerconfig.reader.CommandRunner;
import com.telrelia.readerconfig.reader.ConnectionInUseException;
import com.telrelia.readerconfig.reader.ReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs text commands on the M200 command port over TCP. Each command is a line ending in a
 * carriage return; the reader answers with lines ending in CR and/or LF. The reader serves one
 * client at a time and closes any other connection at once.
 */
public class NetCommandRunner implements CommandRunner
{
    protected static final int DEFAULT_TIMEOUT = 2000;

    // How long the next command waits for the late reply to one that did not wait for it.
    private static final int LATE_REPLY_TIMEOUT = 250;

    private Socket _socket;
    private boolean _replyPending;
    protected InputStream _in;
    protected OutputStream _out;

    /** For channels that set their own streams. */
    protected NetCommandRunner()
    {
    }

    public NetCommandRunner(String hostname, int port) throws ReaderException
    {
        this(hostname, port, false);
    }

    /**
     * @param failFast true when another way to the reader is known (the UDP channel), so a reader
     *        that does not accept the connection is given up on sooner
     */
    public NetCommandRunner(String hostname, int port, boolean failFast) throws ReaderException
    {
        try {
            _socket = new Socket();
            _socket.connect(new InetSocketAddress(hostname, port), failFast ? 3000 : 10000);
            // A reader busy with another client closes the connection straight away.
            _socket.setSoTimeout(300);
            _in = _socket.getInputStream();
            _out = _socket.getOutputStream();
            try {
                if (_in.read() == -1) {
                    close();
                    throw new ConnectionInUseException("The reader at " + hostname + ":" + port + " is in use by another client.");
                }
            } catch (SocketTimeoutException stillOpen) {
                // Nothing was said and the connection stays: the reader is ours.
            }
        } catch (IOException e) {
            close();
            throw new ReaderException("Unable to connect to " + hostname + ":" + port + ": " + e.getMessage(), e);
        }
    }

    public String runCommand(String command) throws ReaderException
    {
        return runCommand(command, DEFAULT_TIMEOUT);
    }

    public String runCommand(String command, boolean waitForResponse) throws ReaderException
    {
        if (waitForResponse) {
            return runCommand(command);
        }
        send(command);
        _replyPending = true;
        return null;
    }

    public String runCommand(String command, int timeout) throws ReaderException
    {
        String[] lines = runCommandList(command, timeout, 1);
        return (lines.length > 0) ? lines[0] : null;
    }

    /** Reads reply lines until maxLines have come (if positive) or none comes for timeout ms. */
    public String[] runCommandList(String command, int timeout, int maxLines) throws ReaderException
    {
        send(command);
        List<String> lines = new ArrayList<String>();
        try {
            String line;
            while ((maxLines < 0 || lines.size() < maxLines) && (line = readLine(timeout)) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new ReaderException(e.getMessage(), e);
        }
        return lines.toArray(new String[lines.size()]);
    }

    /** A command line carries no credentials: the channel is logged in by :login. */
    public String[] runCommandList(String command, int timeout, String userId, String password) throws ReaderException
    {
        return runCommandList(command, timeout, -1);
    }

    public void close()
    {
        awaitLateReply();
        try {
            if (_socket != null) {
                _socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Drops whatever the reader said unasked, and the reply to a command that did not wait for
     * one, so the next reply belongs to the next command.
     */
    protected void send(String command) throws ReaderException
    {
        awaitLateReply();
        try {
            while (_in.available() > 0) {
                _in.skip(_in.available());
            }
            _out.write(command.getBytes("ISO-8859-1"));
            _out.flush();
        } catch (IOException e) {
            throw new ReaderException(e.getMessage(), e);
        }
    }

    /**
     * After a command that did not wait for its reply, gives the reader the time to take it and
     * answer before the next command or the end of the connection.
     */
    protected void awaitLateReply()
    {
        if (_replyPending) {
            _replyPending = false;
            try {
                readLine(LATE_REPLY_TIMEOUT);
            } catch (IOException e) {
                // Nothing more will come.
            }
        }
    }

    /** The next non-empty line, or null when none is complete within timeout ms. */
    protected String readLine(int timeout) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        long deadline = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            if (_in.available() > 0) {
                int c = _in.read();
                if (c != '\r' && c != '\n') {
                    sb.append((char)c);
                } else if (sb.length() > 0) {
                    return sb.toString();
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
        }
        return null;
    }
}
